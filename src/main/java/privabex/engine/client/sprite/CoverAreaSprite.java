/*
 * Wraps a map cover area as a map object and occluder: hit, overlap and depth queries come from
 * the area's shape, and the area's cover image is loaded and drawn. The constructor builds a tree
 * of sprites from the area's smaller intersecting cover areas. draw clips the target rectangle. It
 * then maps that rectangle's offset into the image, through the cropping rectangle when there is
 * one, and paints only the region present in both. The two RectangleMutable fields are work state
 * shared by every draw call on an instance.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.SpriteRenderer.Occluder;
import privabex.engine.client.util.Callback;

public class CoverAreaSprite implements MapInstanceAbstract.MapObject, Occluder {

	private MapArea.CoverArea coverArea;
	private List<CoverAreaSprite> children;

	public CoverAreaSprite(MapArea.CoverArea coverArea) {
		this.coverArea = coverArea;
		// children stays null when the area has no smaller intersecting areas, so getChildren can
		// return null rather than an empty list.
		if (coverArea.getSmallerIntersectingCoverAreas() != null && !coverArea.getSmallerIntersectingCoverAreas().isEmpty()) {
			this.children = new ArrayList<CoverAreaSprite>();
			for (MapArea.CoverArea child : coverArea.getSmallerIntersectingCoverAreas()) {
				// Recursive: each child builds its own children, so the sprite tree mirrors the
				// nesting of the cover area data.
				this.children.add(new CoverAreaSprite(child));
			}
		}
	}

	@Override
	public boolean blocksPoint(int x, int y) {
		return coverArea.getShape().containsPoint(x, y);
	}

	/**
	 * getReady is called twice, once for the null check and once for the load state; a null result
	 * reports not loading.
	 */
	@Override
	public boolean isLoading() {
		// True while the cover image is not yet loaded in the engine's image manager.
		return MapScreen.getGameEngine().getImageManager().getReady(coverArea.getCoverImageFilename(), true) != null
				&& !MapScreen.getGameEngine().getImageManager().getReady(coverArea.getCoverImageFilename(), true).isLoaded();
	}

	@Override
	public boolean isBlocking() {
		return coverArea.isShadow();
	}

	@Override
	public boolean overlapsRect(int x, int y, int width, int height) {
		return coverArea.getShape().intersectsRectangle(x, y, width, height);
	}

	@Override
	public int getDepth() {
		// Elevation lowers the depth: a shape with getY 200 and elevation 30 gives depth 170.
		return getY() - coverArea.getElevation();
	}

	/**
	 * Appends nothing, so every cover sprite contributes the same identity text.
	 */
	@Override
	public void appendIdentity(StringBuilder identityString) {
	}

	public MapArea.CoverArea getCoverArea() {
		return coverArea;
	}

	@Override
	public int hashCode() {
		// constant hash; equality is decided by the cover area
		return 1;
	}

	@Override
	public int getHeight() {
		return coverArea.getShape().getMinX();
	}

	@Override
	public int getWidth() {
		return coverArea.getShape().getMinY();
	}

	@Override
	public int getX() {
		return coverArea.getShape().getMaxX();
	}

	@Override
	public int getY() {
		return coverArea.getShape().getMaxY();
	}

	@Override
	public boolean isSolidOnGround() {
		return coverArea.isGroundLevel();
	}

	@Override
	public void load(Callback callback) {
		// A null callback passes null through; otherwise the callback runs once the image has
		// loaded and the delivered bitmap is ignored.
		MapScreen.getImageManager().loadImage(coverArea.getCoverImageFilename(), callback == null ? null : new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap image) {
				callback.perform();
			}
		});
	}

	/**
	 * drawRectWork holds the unclipped bounds and drawRect the visible part; both are reused on
	 * each draw instead of being allocated.
	 */
	RectangleMutable drawRectWork = new RectangleMutable();
	RectangleMutable drawRect = new RectangleMutable();

	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle clip, int xOffset, int yOffset) {
		// With no clip the whole width by height box at (x, y) is drawn.
		if (clip == null) {
			drawRect.setBounds(x, y, getWidth(), getHeight());
		} else {
			RectangleMutable drawRectUnclipped = drawRectWork;
			drawRectUnclipped.setBounds(x, y, getWidth(), getHeight());
			// rectangleSubtract writes its result into drawRect; a null result means nothing of
			// the sprite is visible, so drawing stops.
			boolean hasDrawRect = RectangleUtil.rectangleSubtract(clip, drawRectUnclipped, drawRect) != null;
			if (!hasDrawRect) {
				return;
			}
		}
		// The incoming offsets are overwritten with the visible rectangle's distance from the
		// sprite origin: x 100 and a visible left edge of 130 give xOffset 30, so the image is
		// read from column 30.
		xOffset = drawRect.getMinX2() - x;
		yOffset = drawRect.getMinY2() - y;
		int width = drawRect.getWidth();
		int height = drawRect.getHeight();

		PlatformBitmap sourceImage = MapScreen.getGameEngine().getImageManager().getReady(coverArea.getCoverImageFilename());
		int sourceX, sourceY, sourceWidth, sourceHeight;
		// With cropping, the source starts at the crop origin plus the offset, and its size is
		// limited by the visible size, the rest of the crop and the rest of the bitmap. Example:
		// crop minX 40, crop width 100, xOffset 30, bitmap width 150 gives sourceX 70 and
		// sourceWidth min(width, 70, 80).
		if (coverArea.getCoverImageCropping() != null) {
			sourceX = coverArea.getCoverImageCropping().getMinX2() + xOffset;
			sourceY = coverArea.getCoverImageCropping().getMinY2() + yOffset;
			sourceWidth = Math.min(width, Math.min(coverArea.getCoverImageCropping().getWidth() - xOffset, sourceImage.getWidth() - sourceX));
			sourceHeight = Math.min(height, Math.min(coverArea.getCoverImageCropping().getHeight() - yOffset, sourceImage.getHeight() - sourceY));
		} else {
			// Without cropping, the bitmap is read at the offset and limited by its own remaining
			// width and height.
			sourceX = xOffset;
			sourceY = yOffset;
			sourceWidth = Math.min(width, sourceImage.getWidth() - xOffset);
			sourceHeight = Math.min(height, sourceImage.getHeight() - yOffset);
		}
		// A region that is empty or lies past the bitmap edge gives a size of zero or less, and
		// nothing is drawn.
		if (sourceWidth > 0 && sourceHeight > 0) {
			int destX, destY, destWidth, destHeight;
			// These reduce to the visible rectangle's left and top edges.
			destX = x + (drawRect.getMinX2() - x);
			destY = y + (drawRect.getMinY2() - y);
			destWidth = sourceWidth;
			destHeight = sourceHeight;
			// A canvas failure is rethrown with the image file name, its size and the source and
			// destination coordinates, wrapping the original exception.
			try {
				canvas.drawImageRegion(sourceImage, sourceX, sourceY, sourceWidth, sourceHeight, destX, destY, destWidth,
						destHeight);
			} catch (RuntimeException ex) {
				throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114L), 'r',
						(char) (int) Math.abs(111L), (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(100L),
						(char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(119.0),
						(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103L),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(118L),
						(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) Math.abs(105),
						(char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0), 'g', 'e',
						(char) (int) Math.abs(32.0), '\''}) + coverArea.getCoverImageFilename()
						+ new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(44L),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(110L), (char) Math.abs(115),
						(char) (int) Math.abs(105L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), 's', '=',
						(char) (int) Math.abs(91.0F)}) + sourceImage.getWidth()
						+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0)}) + sourceImage.getHeight()
						+ new String(new char[]{(char) (int) Math.abs(93L), ',', ' ', (char) (int) Math.abs(115.0F),
						(char) (int) Math.abs(120L), (char) (int) Math.abs(61L)}) + sourceX
						+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
						(char) Math.abs(115), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(61.0)}) + sourceY
						+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(119.0), (char) Math.abs(105), (char) (int) Math.abs(100L),
						(char) Math.abs(116), (char) (int) Math.abs(104.0F), '='}) + sourceWidth
						+ new String(new char[]{(char) Math.abs(44), ' ', 'h', (char) Math.abs(101), 'i',
						(char) (int) Math.abs(103.0), 'h', 't', '='}) + sourceHeight
						+ new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(100.0), 'x',
						(char) (int) Math.abs(61.0)}) + destX + new String(new char[]{',', (char) (int) Math.abs(32.0),
						'd', (char) (int) Math.abs(121.0F), '='}) + destY, ex);
			}
			// Fence cover areas that carry a debug string also get that text drawn 10 below the
			// destination's top-left corner.
			if (coverArea instanceof MapArea.CoverAreaFence && ((MapArea.CoverAreaFence) coverArea).fence.debugString != null) {
				canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F), 'f', (char) Math.abs(102),
						(char) Math.abs(102), (char) Math.abs(102), (char) (int) Math.abs(102.0F),
						(char) (int) Math.abs(102.0)}));
				canvas.setFont(new String(new char[]{'1', '0', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(116L),
						' ', (char) Math.abs(65), 'r', (char) (int) Math.abs(105.0), 'a', 'l'}));
				canvas.fillText(((MapArea.CoverAreaFence) coverArea).fence.debugString, destX, destY + 10);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Any two sprites built from equal cover areas are equal, which matches the constant hash
		// code.
		return (obj instanceof CoverAreaSprite) && ((CoverAreaSprite) obj).coverArea.equals(this.coverArea);
	}

	/**
	 * Null when the area had no smaller intersecting areas.
	 */
	public List<CoverAreaSprite> getChildren() {
		return children;
	}

}
