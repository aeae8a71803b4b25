/*
 * Draws a rounded, shaded frame and paints a layout container inside it, inset by a fixed padding
 * on every side. The widget's size follows the layout's preferred size plus twice the padding. It
 * is recomputed when a layout is set and again in renderContent whenever the layout's timestamp
 * differs from the one recorded at the last paint. Child bounds and click positions are shifted by
 * the same padding so that they line up with the painted layout. getY may pull the widget up to
 * centre it above a bottom safe-area inset, and it records that shift in yOffset.
 */
package privabex.engine.client.tasks;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.util.CanvasDrawer;

/**
 * This is a widget based on a drawn frame around its layout.
 */
public class FramedWindow extends Widget implements LayoutHost {


	/**
	 * Null until a layout is set; every method that uses it checks for null first.
	 */
	private LayoutContainer layout;
	/**
	 * Layout timestamp recorded after the last paint with a layout; zero until then.
	 */
	private long lastLayoutStamp;
	/**
	 * Rewritten by every getY call: zero when there is no inset, otherwise the amount the returned
	 * y was moved up.
	 */
	private int yOffset;

	/**
	 * Added twice to each dimension by resizeToLayout, and once to child bounds, the paint origin
	 * and click offsets.
	 */
	private int padding;
	private double shadeOpacity;

	public FramedWindow(Size size) {
		// Size given directly and no layout, so the size stays as passed until setLayout is
		// called.
		this(size, (short) 50, (short) 50, -1, -1, 20, null);
	}


	private FramedWindow(final Size size, short xReference, short yReference, int xRelativePosition, int yRelativePosition, int padding, LayoutContainer layout) {
		super(size, xReference, yReference, xRelativePosition, yRelativePosition);

		// Every constructor leaves the widget hidden, including those that install a layout.
		setHidden(true);

		this.padding = padding;

		// The float literal is widened to double, so the stored value is 0.4000000059604645 rather
		// than exactly 0.4.
		this.shadeOpacity = 0.40f;

		// A null layout is skipped here because resizeToLayout would dereference it.
		if (layout != null) {
			setLayout(layout);
		}
	}


	public FramedWindow(LayoutContainer layout) {
		this(null, (short) 50, (short) 50, -1, -1, 20, layout);
	}


	/**
	 * This constructor passes -1 references and real relative positions, while the others pass
	 * references and -1 relative positions.
	 */
	public FramedWindow(LayoutContainer layout, int xRelativePosition, int yRelativePosition, int padding) {
		this(null, (short) -1, (short) -1, xRelativePosition, yRelativePosition, padding, layout);
	}


	public FramedWindow(LayoutContainer layout, short xReference, short yReference) {
		this(null, xReference, yReference, -1, -1, 20, layout);
	}


	public FramedWindow(LayoutContainer layout, short xReference, short yReference, int padding) {
		this(null, xReference, yReference, -1, -1, padding, layout);
	}


	public static void drawFrame(ICanvas canvas, double opacity) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// At zero or negative opacity nothing is drawn at all, not even the outline.
		if (opacity > 0.0f) {
			canvas.setFillStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(48.0), '0', '0',
					(char) (int) Math.abs(48L), '0', (char) (int) Math.abs(48.0F)}));
			canvas.setGlobalAlpha(opacity);
			CanvasDrawer.fillRectangle(canvas, 0, 0, width, height, 12);
			canvas.fill();

			// Alpha is reset before save(), so the outline below is drawn fully opaque whatever
			// the fill opacity was.
			canvas.setGlobalAlpha(1.0f);
			canvas.save();
			canvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(48.0F),
					(char) (int) Math.abs(48.0F), '0', (char) (int) Math.abs(48.0F), '0', (char) (int) Math.abs(48L)}));
			canvas.setShadowBlur(20.0f);
			canvas.setLineWidth(1.0f);
			CanvasDrawer.fillRectangle(canvas, 0, 0, width, height, 12);
			canvas.stroke();
			canvas.setLineWidth(2.0f);
			canvas.setStrokeStyle(new String(new char[]{(char) (int) Math.abs(35.0), '0', (char) (int) Math.abs(48L),
					(char) (int) Math.abs(48.0F), (char) (int) Math.abs(48L), '0', (char) (int) Math.abs(48.0F)}));
			// the same outline is stroked repeatedly to build up its darkness
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			// A final single stroke in a second style is laid over the built-up outline.
			canvas.setStrokeStyle(new String(new char[]{(char) Math.abs(35), '6', 'e', (char) (int) Math.abs(54.0F),
					(char) Math.abs(56), '5', (char) (int) Math.abs(56L)}));
			canvas.strokeRoundedRectangle(0, 0, width, height, 12);
			// Restoring drops the shadow, line width and stroke style set after save().
			canvas.restore();
		}
	}


	private void resizeToLayout(LayoutContainer layout) {
		// Example: a preferred size of 300 by 200 with padding 20 gives 340 by 240.
		int width = layout.getPreferredWidth() + padding * 2;
		int height = layout.getPreferredHeight() + padding * 2;

		setSize(new Size(width, height));
	}


	protected double getShadeOpacity() {
		return shadeOpacity;
	}


	public int getYOffset() {
		return yOffset;
	}


	/**
	 * Returns this so it can be chained after a constructor.
	 */
	public FramedWindow setShadeOpacity(double shadeOpacity) {
		this.shadeOpacity = shadeOpacity;
		return this;
	}


	@Override
	public boolean isLoading() {
		// True (the frame waits) while the layout still loads or measures; false while no layout
		// is set.
		return layout != null && layout.isLoading();
	}


	/**
	 * The layout must be non-null here, because the resize reads its preferred size straight away.
	 */
	public void setLayout(LayoutContainer layout) {
		this.layout = layout;
		resizeToLayout(layout);
	}


	@Override
	public void dispose() {
		// The widget is disposed before its layout is released.
		super.dispose();

		if (layout != null) {
			layout.release();
		}
	}


	/**
	 * Not supported.
	 */
	@Override
	public void setBounds(Position start, Position end) {
	}


	@Override
	public Rectangle getChildBounds(LayoutElement element) {
		// Example: an element at (10, 5) with padding 20 is reported at (30, 25) with its size
		// unchanged.
		if (layout != null) {
			Rectangle bounds = layout.getBoundsOf(element);
			return new Rectangle(
					bounds.getMinX2() + padding,
					bounds.getMinY2() + padding,
					bounds.getWidth(), bounds.getHeight());
		}

		return null;
	}


	@Override
	protected void renderContent() {
		// Stays 0 when there is no layout, and in that case lastLayoutStamp is left untouched.
		long stamp = 0L;

		if (layout != null) {
			stamp = layout.getTimestamp();

			if (lastLayoutStamp != stamp) {
				// The resize comes before the frame is drawn, so the frame and the canvas size
				// match the new layout on this frame.
				resizeToLayout(layout);
			}
		}

		ICanvas canvas = getCanvas();

		canvas.clear();
		// The getter is called rather than the field, so a subclass can override the shading.
		drawFrame(canvas, getShadeOpacity());

		if (layout != null) {
			canvas.save();
			layout.paint(canvas, new Rectangle(
					padding, padding,
					layout.getPreferredWidth(), layout.getPreferredHeight()));
			canvas.restore();

			// The stamp is saved only after painting, so a layout change made during paint
			// triggers another resize on the next render.
			lastLayoutStamp = stamp;
		}
	}


	@Override
	public int getY() {
		int ypos = super.getY();
		yOffset = 0;

		// Example: reserved height 100, viewport height 800, height 200 and viewport y 0 give a
		// target of 250. A super y of 300 then gives yOffset 50 and returns 250. The call also
		// updates yOffset.
		int vy = MapScreen.getGameEngine().getSafeAreaInset();
		// With no inset, yOffset stays 0 and the inherited y is returned unchanged.
		if (vy > 0) {
			yOffset = ypos -
				(((PrivabexEngineCoreLoader.getInstance().getViewportHeight() - vy - getHeight()) / 2 + PrivabexEngineCoreLoader.getInstance().getViewportY()));

			ypos -= yOffset;
		}

		return ypos;
	}


	@Override
	public LayoutContainer getLayout() {
		return layout;
	}


	@Override
	public void setOffset(int offset) {

	}


	@Override
	public void appendIdentity(StringBuilder buffer) {
		super.appendIdentity(buffer);

		// A separator followed by the opacity, so the identity changes whenever the opacity or the
		// layout timestamp changes.
		buffer.append(new String(new char[]{(char) (int) Math.abs(95L)}));
		buffer.append(shadeOpacity);

		if (layout != null) {
			buffer.append(new String(new char[]{(char) (int) Math.abs(95L)}));
			buffer.append(layout.getTimestamp());
		}
	}


	@Override
	public boolean onClick(int x0, int y0) {
		// Click coordinates are relative to the widget, and the layout starts padding pixels in on
		// each axis.
		int left = padding;
		int top = padding;

		if (layout != null) {
			int x1 = left;
			int y1 = top;

			// Passes the click both in layout coordinates and as the widget's viewport-relative
			// position plus the click; the getY call here also refreshes yOffset.
			if (layout.findHitElement(
					x0 - x1, y0 - y1,
					getX() - PrivabexEngineCoreLoader.getInstance().getViewportX() + x0,
					getY() - PrivabexEngineCoreLoader.getInstance().getViewportY() + y0) != null) {
				return true;
			}
		}

		// Clicks that hit no layout element fall through to the widget's own handling.
		return super.onClick(x0, y0);
	}


}
