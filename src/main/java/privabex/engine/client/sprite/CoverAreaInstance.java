/*
 * Wraps a map cover area so the renderer can draw its image and test points or rectangles against
 * its shape. Position and size come from the area's shape. draw copies the part of the area's
 * image that falls inside the given bounds, applying the area's image cropping when present. The
 * constructor builds a tree in which each smaller intersecting cover area gets its own instance,
 * recursively; equality follows the wrapped area.
 */
package privabex.engine.client.sprite;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineRenderer;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.VoidCallback;

public class CoverAreaInstance implements MapInstanceAbstract.DrawableLoadable, PrivabexEngineRenderer.ICoverArea {
	private MapArea.CoverArea coverArea;
	/**
	 * Null rather than empty when the area has no smaller intersecting areas, so callers of
	 * getChildAreas must check for null.
	 */
	private List<CoverAreaInstance> childAreas;

	/**
	 * Scratch rectangles overwritten on every draw call; drawBounds holds the visible part in
	 * canvas coordinates.
	 */
	RectangleMutable drawBounds = new RectangleMutable();
	RectangleMutable clipBounds = new RectangleMutable();

	public CoverAreaInstance(MapArea.CoverArea coverArea) {
		this.coverArea = coverArea;
		if (coverArea.getSmallerIntersectingCoverAreas() != null && !coverArea.getSmallerIntersectingCoverAreas().isEmpty()) {
			childAreas = new ArrayList<CoverAreaInstance>();
			for (MapArea.CoverArea child : coverArea.getSmallerIntersectingCoverAreas())
				childAreas.add(new CoverAreaInstance(child));
		}
	}

	public MapArea.CoverArea getCoverArea() {
		return coverArea;
	}

	public List<CoverAreaInstance> getChildAreas() {
		return childAreas;
	}

	@Override
	public boolean coverContains(int x, int y) {
		return coverArea.getShape().contains(x, y);
	}

	@Override
	public boolean coverIntersects(int x, int y, int width, int height) {
		return coverArea.getShape().intersects(x, y, width, height);
	}

	@Override
	public void draw(ICanvas g, int x, int y, Rectangle bounds, int reflectionAboveY, int reflectionAlpha) {
		if (bounds == null) {
			drawBounds.set(x, y, getWidth(), getHeight());
		} else {
			clipBounds.set(x, y, getWidth(), getHeight());
			// With bounds given, only their overlap with the area's rectangle at (x, y) is drawn;
			// no overlap means nothing is drawn.
			if (RectangleUtil.intersection(bounds, clipBounds, drawBounds) == null)
				return;
		}

		// Offset of the visible part inside the area, which is also its source offset in the
		// image; x = 100 with bounds starting at 130 gives sx = 30.
		int sx = drawBounds.getX() - x;
		int sy = drawBounds.getY() - y;
		int width = drawBounds.getWidth();
		int height = drawBounds.getHeight();

		PlatformBitmap image = PrivabexEngineCore.getPlatform().getImageManager().getReady(coverArea.getImageFilename());

		if (coverArea.getCoverImageCropping() != null) {
			sx += coverArea.getCoverImageCropping().getX();
			sy += coverArea.getCoverImageCropping().getY();
			// Cropping shifts the source by the crop origin and limits the copy to what remains of
			// both the crop and the image. With a crop at x 200 and width 64, sx = 30 becomes 230,
			// and width is at most 34 and at most imageWidth - 230.
			width = Math.min(width, Math.min(coverArea.getCoverImageCropping().getWidth() - (drawBounds.getX() - x), image.getWidth() - sx));
			height = Math.min(height, Math.min(coverArea.getCoverImageCropping().getHeight() - (drawBounds.getY() - y), image.getHeight() - sy));
		} else {
			width = Math.min(width, image.getWidth() - sx);
			height = Math.min(height, image.getHeight() - sy);
		}

		if (width > 0 && height > 0) {
			// Equal to drawBounds' own X and Y, so the visible part is drawn where it lies on the
			// canvas.
			int dx = x + (drawBounds.getX() - x);
			int dy = y + (drawBounds.getY() - y);

			try {
				g.drawImageRegion(image, sx, sy, width, height, dx, dy, width, height);
			} catch (RuntimeException e) {
				// Rethrows with the image name and every coordinate, so a bad region can be
				// traced.
				throw new RuntimeException("Error drawing cover image '" + coverArea.getImageFilename()
				  + "', dimensions=[" + image.getWidth() + ", " + image.getHeight() + "], sx=" + sx + ", sy=" + sy
				  + ", width=" + width + ", height=" + height
				  + ", dx=" + dx + ", dy=" + dy, e);
			}

			if (coverArea instanceof MapArea.CoverAreaFence && ((MapArea.CoverAreaFence)coverArea).fence.debugString != null) {
				// DEBUG DRAW name of fence
				g.setFillStyle("#ffffff");
				g.setFont("10pt Arial");
				g.fillText(((MapArea.CoverAreaFence)coverArea).fence.debugString, dx, dy + 10);
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CoverAreaInstance && ((CoverAreaInstance)obj).coverArea.equals(coverArea);
	}

	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
	}

	@Override
	public int getHeight() {
		return coverArea.getShape().getShapeHeight();
	}

	@Override
	public int getWidth() {
		return coverArea.getShape().getShapeWidth();
	}

	@Override
	public int getX() {
		return coverArea.getShape().getShapeX();
	}

	@Override
	public int getY() {
		return coverArea.getShape().getShapeY();
	}

	@Override
	public int getYWithElevation() {
		return getY() - coverArea.getElevation().intValue();
	}

	@Override
	public boolean isGroundLevel() {
		return coverArea.isGroundLevel();
	}

	@Override
	public boolean isShadow() {
		return coverArea.isShadow();
	}

	@Override
	public void onReady(final VoidCallback callback) {
		// A null callback is passed on as null; otherwise the image argument is dropped.
		PrivabexEngineCore.getImageManager().onReady(coverArea.getImageFilename(), callback == null ? null : new ImageManager.ImageCallback() {
			@Override
			public void perform(PlatformBitmap image) {
				callback.perform();
			}
		});
	}

	@Override
	public boolean swap() {
		return PrivabexEngineCore.getPlatform().getImageManager().swap(coverArea.getImageFilename());
	}

	@Override
	public int hashCode() {
		// Every instance hashes to 1, so equal instances always share a hash code, as equals
		// requires.
		return 1;
	}
}
