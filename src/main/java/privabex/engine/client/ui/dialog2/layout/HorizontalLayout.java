/*
 * Lays its children side by side in one row. getPlacements gives each child an x offset and a
 * width, and computeBounds and paint call it again on every use instead of caching the result. A
 * child with a positive preferred width gets exactly that width, other children get the width left
 * after the fixed ones, and the last child takes whatever is still unplaced. getContentWidth and
 * getContentHeight report the sum of the positive child widths and the tallest positive child
 * height, and they lock the children list just as getPlacements does.
 */
package privabex.engine.client.ui.dialog2.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;

public class HorizontalLayout extends LayoutElement.LayoutContainer {

	private int paddingTop;
	private int paddingBottom;

	public HorizontalLayout(Size size, LayoutElement... child) {
		super(size, child);
		stretchWidth = 20;
		stretchHeight = 20;
		updateSize();
	}

	public HorizontalLayout(LayoutElement... child) {
		this(null, child);
		stretchWidth = 10;
		stretchHeight = 10;
	}

	@Override
	List<Placement> getPlacements() {
		List<Placement> placements = new ArrayList<Placement>();
		synchronized (getChildren()) {
			int unplacedWidth = getPreferredWidth();
			int remainingWidth = unplacedWidth;
			// Children with zero or negative preferred width are flexible and do not reduce the
			// remainder.
			for (LayoutElement c : getChildren())
				if (c.getPreferredWidth() > 0)
					remainingWidth -= c.getPreferredWidth();
			int x = 0;
			int y = paddingTop;
			for (Iterator<LayoutElement> iterator = getChildren().iterator(); iterator.hasNext();) {
				LayoutElement c = iterator.next();
				int width;
				if (iterator.hasNext()) {
					if (c.getPreferredWidth() > 0)
						width = c.getPreferredWidth();
					else
						width = remainingWidth;
				} else
					// the last child takes whatever width is left
					width = unplacedWidth;
				// Every child gets the full preferred height of the row, which includes the
				// padding.
				placements.add(new Placement(c, new Rectangle(x, y, width, getPreferredHeight())));
				unplacedWidth -= width;
				x += width;
			}
		}
		return placements;
	}

	public HorizontalLayout setStretchHeight(int stretchHeight) {
		this.stretchHeight = stretchHeight;
		return this;
	}

	@Override
	protected Rectangle computeBounds(Rectangle container) {
		Rectangle bounds = super.computeBounds(container);
		int w = 0;
		int h = 0;
		for (Placement placement : getPlacements()) {
			// Width and height are the largest extent reached by any placement, while the origin
			// is kept from the superclass bounds.
			w = Math.max(w, placement.bounds.getMinX2() + placement.bounds.getWidth());
			h = Math.max(h, placement.bounds.getMinY2() + placement.bounds.getHeight());
		}
		return new Rectangle(bounds.getMinX2(), bounds.getMinY2(), w, h);
	}

	@Override
	public int getPreferredHeight() {
		// A zero height stays zero, so an empty row does not grow to the size of its padding
		// alone.
		if (super.getPreferredHeight() == 0)
			return 0;
		return super.getPreferredHeight() + paddingTop + paddingBottom;
	}

	@Override
	public void paint(ICanvas g, Rectangle container) {
		Rectangle compound = computeBounds(container);
		List<Placement> placements = getPlacements();
		// The previous alpha is restored in the finally block so a failing child paint cannot
		// leave the canvas at this element's alpha.
		double prevAlpha = g.getGlobalAlpha();
		g.setGlobalAlpha(getScale());
		try {
			if (getLabel() != null) {
				g.setFillStyle(getLabel());
				g.fillRect(container.getMinX2(), container.getMinY2(), container.getWidth(), container.getHeight());
			}
			for (Placement placement : placements) {

				// Each child is offset by the container origin, the compound bounds origin and its
				// own placement offset, and it gets its placement width but the full compound
				// height.
				placement.element.paint(g, new Rectangle(container.getMinX2() + compound.getMinX2() + placement.bounds.getMinX2(), container.getMinY2() + compound.getMinY2() + placement.bounds.getMinY2(),
						placement.bounds.getWidth(), compound.getHeight()));
			}

		} finally {
			g.setGlobalAlpha(prevAlpha);
		}
	}

	@Override
	protected int getContentHeight() {
		if (getChildren().isEmpty())
			return 0;
		synchronized (getChildren()) {
			int h = 0;
			for (LayoutElement c : getChildren())
				if (c.getPreferredHeight() > 0)
					h = Math.max(h, c.getPreferredHeight());
			return h;
		}
	}

	@Override
	protected int getContentWidth() {
		if (getChildren().isEmpty())
			return 0;
		synchronized (getChildren()) {
			int w = 0;
			for (final LayoutElement c : getChildren())
				if (c.getPreferredWidth() > 0)
					w += c.getPreferredWidth();
			return w;
		}
	}

}
