/*
 * Draws a 32x32 arrow centred on a vehicle and turned to match its heading. The first construction
 * renders the arrow image into a 4x4 sheet of frames 22.5 degrees apart, and the sheet is static
 * and shared with RotatingSprite. Each draw reads the vehicle heading, and selectFrame copies the
 * matching cell into the per-instance buffer only when the cell changes.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.CanvasDrawer;

public class VehicleArrowSprite implements Drawable {

	/**
	 * Static, so it is built once for all instances; it stays null until the first constructor
	 * runs.
	 */
	private static ICanvas arrowSheet;
	
	private Position spriteFrame;
	
	private Position position = new Position(0,0);
	private double heading;
	private ICanvas buffer;
	private double scale = 1;
	private VehicleInstance vehicle;
	
	public VehicleArrowSprite(VehicleInstance vehicle) {
		this.vehicle = vehicle;
		this.buffer = CanvasDrawer.createCanvas(32, 32);
		if (arrowSheet == null) {
			PlatformBitmap arrow = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) Math.abs(120), '/', 'g',
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120L), '_', (char) (int) Math.abs(117L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
					(char) Math.abs(99), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L), 'd',
					(char) (int) Math.abs(47.0F), (char) Math.abs(117), (char) Math.abs(110),
					(char) (int) Math.abs(112.0F), (char) Math.abs(97), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), '-',
					(char) (int) Math.abs(117L), 'i', (char) Math.abs(47), 'n', (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(118.0), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(97),
					(char) (int) Math.abs(116L), 'e', '_', (char) (int) Math.abs(117L), (char) (int) Math.abs(112L),
					'_', (char) (int) Math.abs(52.0F), (char) Math.abs(56), (char) (int) Math.abs(46.0), 'p', 'n', 'g'}));
			arrowSheet = CanvasDrawer.createCanvas(128, 128);
			float r = 0;
			// x is the outer loop, so column x, row y holds the rotation (4x + y) * 22.5 degrees;
			// that layout is what selectFrame's arithmetic relies on.
			for (int x = 0 ; x < 4; ++x) {				
				for (int y = 0 ; y < 4; ++y) {					
					// The instance buffer is used as scratch and ends holding the last frame.
					// spriteFrame starts null, so the first selectFrame still repaints it.
					buffer.clear();
					buffer.save();
					buffer.translate(buffer.getWidth() / 2, buffer.getHeight() / 2);
					buffer.rotate(Math.toRadians(r % 360));
					buffer.drawImage(arrow, 0 - arrow.getWidth() / 2, 0 -arrow.getHeight() / 2);
					buffer.restore();
					CanvasDrawer.drawCanvasAt(buffer, arrowSheet, x * 32, y * 32, null);
					r += 22.5f;
				}
			}
		}
	}

	/**
	 * Update the specified canvas so that it displays the sprite frame for the specified heading.
	 * Relies on arrowSheet. If arrowSheet not loaded then nothing happens.
	 */
	static Position selectFrame(ICanvas canvas, double heading, Position spriteFrame) {
		if (arrowSheet != null) {
			heading += 90;
			// With h = heading + 90 and n = floor(h / 22.5), the row is n % 4 and the column is n
			// / 4. Heading 0 gives h = 90 and n = 4, so the cell is (32, 0), which holds the 90
			// degree frame. Because Java's % keeps the sign, the cells stay within 0..96 only
			// while h is not negative; values of 360 and above wrap.
			int spriteY = (int)(Math.floor(heading / 22.5) % 4 * 32); 
			int spriteX = (int)(Math.floor(heading / 90) % 4 * 32);
			// The copy is skipped when the cell is unchanged, so the returned Position can be
			// stored and passed back as the cache.
			if (spriteFrame == null || spriteFrame.getRoundedX() != spriteX || spriteFrame.getRoundedY() != spriteY) {
				CanvasDrawer.clearCanvas(canvas);
				canvas.drawCanvasRegion(arrowSheet, spriteX, spriteY, 32, 32, 0, 0, 32, 32);
				spriteFrame = new Position(spriteX, spriteY);
			}			
		}
		return spriteFrame;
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
	public int getHeight() {
		return 32;
	}

	@Override
	public int getWidth() {
		return 32;
	}

	@Override
	public int getX() {
		// The vehicle's centre is the arrow's centre; 16 is half the 32 px frame.
		return vehicle.getCenterX() - 16;
	}

	@Override
	public int getY() {
		return vehicle.getCenterY() - 16;
	}

	@Override
	public void appendIdentity(StringBuilder identity) {
		identity.append(spriteFrame);
		identity.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
		identity.append(scale);
	}
	
	@Override
	public void draw(ICanvas canvas, int x, int y, Rectangle clip, int offX, int offY) {
		// The heading is read at draw time, so the arrow follows the vehicle without being
		// notified.
		heading = vehicle.getHeadingDegrees();
		spriteFrame = selectFrame(buffer, heading, spriteFrame);
		CanvasDrawer.drawCanvasScaled(buffer, canvas, x, y, clip, 100, scale);
	}
	

}
