/*
 * Shows an arrow frame for an arbitrary rotation set by the caller, at a fixed origin, using the
 * 32x32 frames that VehicleArrowSprite builds on a shared sheet. Until some VehicleArrowSprite has
 * been constructed the sheet is null, so the buffer stays blank.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.util.CanvasDrawer;

public class RotatingSprite implements Drawable {

	private Position frame;
	private ICanvas buffer;
	private double rotation;
	private int originX, originY;

	public RotatingSprite() {
		this.buffer = CanvasDrawer.createCanvas(32, 32);
	}
	
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		return DrawableUtil.getDrawableY(this);
	}

	/**
	 * Set the rotation of the marker in degrees
	 */
	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
	}
	
	@Override
	public int getHeight() {
		return buffer.getHeight();
	}

	@Override
	public int getWidth() {
		return buffer.getWidth();
	}

	@Override
	public int getX() {
		return originX;
	}

	@Override
	public int getY() {
		return originY;
	}

	@Override
	public void appendIdentity(StringBuilder identity) {
		// frame is null until the first draw, and afterwards it is the sheet cell last chosen.
		identity.append(frame);
	}

	@Override
	public void draw(ICanvas canvas, int x, int y,
			Rectangle clip, int offX,
			int offY) {
		// Passing the previous frame back lets selectFrame skip the copy when the rotation still
		// maps to the same cell.
		frame = VehicleArrowSprite.selectFrame(buffer, rotation, frame);
		CanvasDrawer.drawCanvasWithOpacity(buffer, canvas, x, y, clip, 1.0);
	}

}
