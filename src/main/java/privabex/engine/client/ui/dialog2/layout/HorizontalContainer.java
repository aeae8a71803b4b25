package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;

/**
 * A container that places its elements side by side, left to right, each in a slot as wide as
 * the element and as high as the container. It grows in width as elements are added; given a
 * size, it grows in height only with overflow-y 10.
 */
public class HorizontalContainer extends Element.ElementContainer {

	public HorizontalContainer() {
		this((Size) null);
	}

	public HorizontalContainer(Element... elements) {
		this(null, elements);
	}

	public HorizontalContainer(Size size, Element... elements) {
		super(size);
		this.elements = new ArrayList<Element>();
		// The size grows with the elements along the main axis; without a given size, along both.
		overflowX = 10;
		if (size == null) {
			overflowY = 10;
		}
		if (elements.length > 0) {
			add(elements);
		}
	}

	public HorizontalContainer setOverflowY(int overflowY) {
		this.overflowY = overflowY;
		calculateSize();
		return this;
	}

	@Override
	protected int calculateTotalHeight() {
		int height = 0;
		for (Element element : elements) {
			height = Math.max(height, element.getHeight());
		}
		return height;
	}

	@Override
	protected int calculateTotalWidth() {
		int width = 0;
		for (Element element : elements) {
			if (element.getWidth() > 0) {
				width += element.getWidth();
			}
		}
		return width;
	}

	/**
	 * An element of width -1 gets an equal share of the width the others leave.
	 */
	@Override
	List<ElementSlot> getElementRenderSlots() {
		List<ElementSlot> slots = new ArrayList<ElementSlot>();
		int fixedWidth = 0;
		int stretched = 0;
		for (Element element : elements) {
			if (element.getWidth() < 0) {
				stretched++;
			} else {
				fixedWidth += element.getWidth();
			}
		}
		int share = stretched == 0 ? 0 : Math.max(0, getWidth() - fixedWidth) / stretched;
		int x = 0;
		for (Element element : elements) {
			int width = element.getWidth() < 0 ? share : element.getWidth();
			slots.add(new ElementSlot(element, new Rectangle(x, 0, width, getHeight())));
			x += width;
		}
		return slots;
	}

	@Override
	public void render(ICanvas g, Rectangle slot) {
		renderSlots(this, getElementRenderSlots(), g, slot);
	}

	/**
	 * Draws CONTAINER's background and its elements in their slots, with its opacity.
	 */
	static void renderSlots(Element.ElementContainer container, List<ElementSlot> slots, ICanvas g, Rectangle slot) {
		Rectangle content = container.getContentPosition(slot);
		int x = slot.getMinX2() + content.getMinX2();
		int y = slot.getMinY2() + content.getMinY2();
		double alpha = g.getGlobalAlpha();
		if (container.getOpacity() < 1f) {
			g.setGlobalAlpha(container.getOpacity());
		}
		try {
			if (container.getBackgroundColor() != null) {
				g.setFillStyle(container.getBackgroundColor());
				g.fillRect(x, y, content.getWidth(), content.getHeight());
			}
			for (ElementSlot elementSlot : slots) {
				elementSlot.element.render(g, new Rectangle(x + elementSlot.slot.getMinX2(), y + elementSlot.slot.getMinY2(),
						elementSlot.slot.getWidth(), elementSlot.slot.getHeight()));
			}
		} finally {
			if (container.getOpacity() < 1f) {
				g.setGlobalAlpha(alpha);
			}
		}
	}
}
