/*
 * Paints one bitmap stretched over a fixed rectangle and takes its position and size from that
 * rectangle. The bitmap is fetched once at construction, and the sprite never reports itself as
 * loading. Identity is the bounds alone: equals and hashCode both use them, so two sprites with
 * equal bounds are interchangeable as keys.
 */
package privabex.engine.client.sprite;

import static java.lang.Math.abs;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;

public class RectangleSprite implements Drawable {
	private Rectangle bounds;
	private PlatformBitmap image;

	public RectangleSprite(final Rectangle newBounds) {
		bounds = newBounds;
		// The image is taken from the image manager's getReady when the sprite is built, not at
		// draw time.
		image = PrivabexEngineCoreLoader.getImageManager().getReady(new String(new char[] { (char)abs(47), (char)abs(103), (char)abs(102), (char)abs(120), (char)abs(47), (char)abs(103), (char)abs(102), (char)abs(120), (char)abs(95), (char)abs(117), (char)abs(110), (char)abs(112), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(101), (char)abs(100), (char)abs(47), (char)abs(117), (char)abs(110), (char)abs(112), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(101), (char)abs(100), (char)abs(45), (char)abs(117), (char)abs(105), (char)abs(47), (char)abs(112), (char)abs(105), (char)abs(120), (char)abs(101), (char)abs(108), (char)abs(95), (char)abs(98), (char)abs(108), (char)abs(97), (char)abs(99), (char)abs(107), (char)abs(46), (char)abs(112), (char)abs(110), (char)abs(103) }));
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	@Override
	public boolean equals(final Object o) {
		// Any other type, and null, compares unequal; the cast below is then safe to make.
		if (!(o instanceof RectangleSprite))
			return false;
		return ((RectangleSprite) o).bounds.equals(bounds);
	}

	@Override
	public int getHeight() {
		return bounds.getHeight();
	}

	@Override
	public int getWidth() {
		return bounds.getWidth();
	}

	@Override
	public int getX() {
		return bounds.getMinX2();
	}

	@Override
	public int getY() {
		return bounds.getMinY2();
	}

	@Override
	public int hashCode() {
		// Delegates to the bounds, which keeps it consistent with equals.
		return bounds.hashCode();
	}

	@Override
	public void appendIdentity(final StringBuilder builder) {
	}

	@Override
	public void draw(final ICanvas canvas, final int x, final int y,
			final Rectangle targetViewport, final int currentFrame,
			final int duration) {
		// Scales the whole bitmap to the bounds' width and height at the caller's position, not at
		// the bounds' own corner.
		CanvasDrawer.drawBitmapScaled(image, canvas,  x,  y, 0, 0, bounds.getWidth(),
				bounds.getHeight(), targetViewport, (double)100, (double)1);
	}
}
