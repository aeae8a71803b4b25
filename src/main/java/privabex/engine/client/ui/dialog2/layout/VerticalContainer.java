package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;

/**
 * A container that stacks its elements top to bottom, each in a slot as wide as the container's
 * inside and as high as the element, with optional spacing between them and padding and margin
 * around them. It grows in height as elements are added; given a size, it keeps its width.
 */
public class VerticalContainer extends Element.ElementContainer {

	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;
	private int margin;
	private int spacing;

	public VerticalContainer() {
		this((Size) null);
	}

	public VerticalContainer(Element... elements) {
		this(null, elements);
	}

	public VerticalContainer(Size size, Element... elements) {
		super(size);
		this.elements = new ArrayList<Element>();
		// The size grows with the elements along the main axis; without a given size, along both.
		overflowY = 10;
		if (size == null) {
			overflowX = 10;
		}
		if (elements.length > 0) {
			add(elements);
		}
	}

	public VerticalContainer setPadding(int padding) {
		paddingTop = padding;
		paddingBottom = padding;
		paddingLeft = padding;
		paddingRight = padding;
		return changed();
	}

	public VerticalContainer setPaddingX(int padding) {
		paddingLeft = padding;
		paddingRight = padding;
		return changed();
	}

	public VerticalContainer setPaddingY(int padding) {
		paddingTop = padding;
		paddingBottom = padding;
		return changed();
	}

	public VerticalContainer setPaddingLeft(int padding) {
		paddingLeft = padding;
		return changed();
	}

	public VerticalContainer setPaddingRight(int padding) {
		paddingRight = padding;
		return changed();
	}

	/** Space kept free on every side, outside the padding. */
	public VerticalContainer setMargin(int margin) {
		this.margin = margin;
		return changed();
	}

	/** Space between two elements. */
	public VerticalContainer setSpacing(int spacing) {
		this.spacing = spacing;
		return changed();
	}

	private VerticalContainer changed() {
		calculateSize();
		setLastUpdated();
		return this;
	}

	@Override
	protected int calculateTotalHeight() {
		int height = 0;
		for (Element element : elements) {
			if (element.getHeight() > 0) {
				height += element.getHeight();
			}
		}
		if (elements.size() > 1) {
			height += spacing * (elements.size() - 1);
		}
		return height + paddingTop + paddingBottom + 2 * margin;
	}

	@Override
	protected int calculateTotalWidth() {
		int width = 0;
		for (Element element : elements) {
			width = Math.max(width, element.getWidth());
		}
		return width + paddingLeft + paddingRight + 2 * margin;
	}

	/**
	 * An element of height -1 gets an equal share of the height the others leave.
	 */
	@Override
	List<ElementSlot> getElementRenderSlots() {
		List<ElementSlot> slots = new ArrayList<ElementSlot>();
		int innerWidth = Math.max(0, getWidth() - paddingLeft - paddingRight - 2 * margin);
		int innerHeight = Math.max(0, getHeight() - paddingTop - paddingBottom - 2 * margin);
		int fixedHeight = elements.size() > 1 ? spacing * (elements.size() - 1) : 0;
		int stretched = 0;
		for (Element element : elements) {
			if (element.getHeight() < 0) {
				stretched++;
			} else {
				fixedHeight += element.getHeight();
			}
		}
		int share = stretched == 0 ? 0 : Math.max(0, innerHeight - fixedHeight) / stretched;
		int x = margin + paddingLeft;
		int y = margin + paddingTop;
		for (Element element : elements) {
			int height = element.getHeight() < 0 ? share : element.getHeight();
			slots.add(new ElementSlot(element, new Rectangle(x, y, innerWidth, height)));
			y += height + spacing;
		}
		return slots;
	}

	@Override
	public void render(ICanvas g, Rectangle slot) {
		HorizontalContainer.renderSlots(this, getElementRenderSlots(), g, slot);
	}
}
