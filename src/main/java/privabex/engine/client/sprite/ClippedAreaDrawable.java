/*
 * Wraps a map clipping area as a drawable whose position and size come from the area's shape;
 * while the visible flag is set, draw copies the matching map sections onto a canvas, cropped to
 * an optional clip rectangle.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.platform.ICanvas;

public class ClippedAreaDrawable implements Drawable, Completable {
	private MapArea.ClippingArea clipArea;
	private boolean visible;

	public ClippedAreaDrawable(MapArea.ClippingArea clipArea) {
		this.clipArea = clipArea;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public void appendIdentity(StringBuilder builder) {
	}

	@Override
	public int getDepth() {
		// Depth is this drawable's Y minus the area's elevation; for example, Y 200 with elevation
		// 30 gives depth 170.
		return getY() - clipArea.getElevation();
	}

	@Override
	public boolean isDone() {
		return visible;
	}

	public MapArea.ClippingArea getClipArea() {
		return clipArea;
	}

	@Override
	public int getHeight() {
		// Height and width come from the shape's min X and min Y, and X and Y come from its max X
		// and max Y; draw uses these same values.
		return clipArea.getShape().getMinX();
	}

	@Override
	public int getWidth() {
		return clipArea.getShape().getMinY();
	}

	@Override
	public int getX() {
		return clipArea.getShape().getMaxX();
	}

	@Override
	public int getY() {
		return clipArea.getShape().getMaxY();
	}

	public int getClipTop() {
		return clipArea.getElevation();
	}

	@Override
	public void draw(ICanvas canvas, int startX, int startY, Rectangle clipRect, int layerWidth, int layerHeight) {
		if (visible) {
			// Each crop is how far the drawable, placed at startX/startY, reaches past that side
			// of clipRect, and it is never below zero. For example, clipRect min X 10 and width
			// 50, with startX 0 and width 100, gives a left crop of 10 and a right crop of 40.
			// That leaves a 50-wide strip, read from the shape's max X + 10 and drawn at canvas X
			// 10.
			int selectionClip = clipRect == null ? 0 : Math.max(0, clipRect.getMinX2() - startX); // left
			int selectionCrop = clipRect == null ? 0 : Math.max(0, clipRect.getMinY2() - startY); // top
			int rightClip = clipRect == null ? 0 : Math.max(0, (startX + getWidth()) - (clipRect.getMinX2() + clipRect.getWidth())); // right crop
			int bottomClip = clipRect == null ? 0 : Math.max(0, (startY + getHeight()) - (clipRect.getMinY2() + clipRect.getHeight())); // bottom crop
			int spriteX = clipArea.getShape().getMaxX() + selectionClip;
			int spriteY = clipArea.getShape().getMaxY() + selectionCrop;
			int spriteWidth = (getWidth() - (rightClip + selectionClip));
			int spriteHeight = (getHeight() - (bottomClip + selectionCrop));
			// Nothing is drawn when the crops leave no area, such as a drawable lying wholly
			// outside clipRect.
			if (spriteWidth > 0 && spriteHeight > 0)
				MapScreen.getInstance().getMap().drawSections(canvas, spriteX, spriteY, spriteWidth, spriteHeight, startX + selectionClip, startY + selectionCrop, null);
		}
	}

}
