/*
 * Builds a single composite image and makes it bob up and down. The constructor starts an
 * asynchronous image load. Its callback fetches a second image with getReady and turns it upside
 * down. The first image is scaled to the second's width and stacked above the flipped copy on one
 * canvas, which is then centred on (xc, yc) before the then callback runs. Independently, a
 * self-renewing transition swings a vertical offset between 0 and -50. update() advances it, and
 * getY() and getDepth() follow it.
 */
package privabex.engine.client.effects;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class BounceImage implements Drawable {
	
	/**
	 * Null until the load callback runs, so getWidth, getHeight, draw and release depend on that
	 * callback having finished.
	 */
	private ICanvas image;
	private float posX;
	private float posY;
	private int offsetY;
	private Transition bounce; //repeating
	
	public BounceImage(int xc, int yc, int offsetY, final CallbackParam<BounceImage> then) {
		this.offsetY = offsetY;
		
		MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102L),
				(char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(103), 'f', (char) (int) Math.abs(120L),
				(char) Math.abs(95), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F), 'e', 'd',
				'/', (char) Math.abs(117), 'n', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), 'c',
				(char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(45L),
				(char) (int) Math.abs(117.0F), 'i', '/', 'i', (char) (int) Math.abs(110L), 't', 'e', 'r',
				(char) (int) Math.abs(102L), (char) (int) Math.abs(97L), (char) Math.abs(99), (char) Math.abs(101),
				(char) (int) Math.abs(47L), 'd', 'a', 's', (char) (int) Math.abs(104L), (char) (int) Math.abs(98L), 'o',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(47.0), 'j', 'o',
				'b', (char) (int) Math.abs(45.0F), (char) (int) Math.abs(105.0), (char) Math.abs(99), 'o',
				(char) Math.abs(110), (char) (int) Math.abs(45L), (char) (int) Math.abs(110L), 'o',
				(char) (int) Math.abs(103.0), 'l', 'o', (char) (int) Math.abs(119.0F), '.', 'p', (char) Math.abs(110),
				'g'}), new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap boppaImage) {
				PlatformBitmap hg = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103), 'f',
						(char) Math.abs(120), (char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L),
						(char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0), (char) Math.abs(117),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99.0F),
						(char) Math.abs(107), 'e', (char) (int) Math.abs(100.0), (char) Math.abs(47),
						(char) Math.abs(117), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), 'a',
						(char) Math.abs(99), (char) (int) Math.abs(107.0), 'e', (char) Math.abs(100),
						(char) Math.abs(45), 'u', (char) (int) Math.abs(105.0), '/', 'n', (char) (int) Math.abs(97.0F),
						'v', 'i', (char) Math.abs(103), (char) (int) Math.abs(97.0F), 't', 'e', '_',
						(char) (int) Math.abs(117L), (char) Math.abs(112), '_', (char) (int) Math.abs(52.0F),
						(char) (int) Math.abs(56.0F), '.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F),
						'g'}));
				// second image turned upside down and drawn below the first one
				ICanvas flippedImage = CanvasDrawer.createCanvas(hg.getWidth(), hg.getHeight());
				// Rotating by PI about the canvas centre: translate to the centre, rotate, then
				// draw at minus half the size so the image's centre lands on the pivot.
				flippedImage.translate(hg.getWidth() / 2, hg.getHeight() / 2);
				flippedImage.rotate(Math.PI);
				flippedImage.drawImage(hg, (-hg.getWidth()) / 2, (-hg.getHeight()) / 2);
				// Scale factor that widens the loaded image to the fetched one's width; for
				// example a width of 200 against 100 gives 2.
				float ratio = (float)hg.getWidth() / (float)boppaImage.getWidth();
				// Canvas height is the flipped image's height plus the loaded image's scaled
				// height; with ratio 2 and a height of 50 that adds 100.
				image = CanvasDrawer.createCanvas(hg.getWidth(), (int)(hg.getHeight() + boppaImage.getHeight() * ratio));
				// The scale is passed as 100 * ratio, the same convention PulseSpinner uses for
				// its scale values.
				CanvasDrawer.drawBitmapScaledWithOpacity(boppaImage, image, 0, 0, null, 100 * ratio, 1.0);
				// The flipped copy starts exactly where the scaled top image ends.
				CanvasDrawer.drawCanvasAt(flippedImage, image, 0, (int)(boppaImage.getHeight() * ratio), null);
				// The temporary flipped canvas is only needed for compositing and is released once
				// it has been drawn into image.
				MapScreen.getGameEngine().getImageManager().clearCanvas(flippedImage);
				// Centres the composite on the given point; posX and posY stay fixed and the
				// bounce is added only in getY.
				posX = xc - image.getWidth() / 2;
				posY = yc - image.getHeight() / 2;
				// Hands over the finished object only once image and position are set.
				then.perform(BounceImage.this);
			}
		});

		// Created in the constructor, not in the load callback, so update() can tick it even
		// before the image arrives.
		bounce = new Transition(0.0, -50.0, 20, 0, Easing.CUBIC_OUT);
		bounce.setOnFinished(new Callback() {
			@Override
			public void perform() {
				// Picks the next leg from where the last one ended: at 0 it rises again to -50
				// with CUBIC_OUT, otherwise it falls back to 0 with CUBIC_IN.
				bounce = bounce.getValue() == 0 ? new Transition(0.0, -50.0, 20, 0, Easing.CUBIC_OUT) : new Transition(-50.0, 0.0, 20, 0, Easing.CUBIC_IN);
				// Re-attaching this same callback to each new transition keeps the cycle going;
				// without it the bounce would stop after one leg.
				bounce.setOnFinished(this);
			}
		});
	}
	
	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getDepth() {
		// Depth follows the bouncing y, shifted by offsetY.
		return getY() - offsetY;
	}

	public void release() {
		MapScreen.getGameEngine().getImageManager().clearCanvas(image);
	}
	
	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getX() {
		return (int)posX;
	}

	@Override
	public int getY() {
		// A negative bounce value lifts the image above posY; the sum is truncated to int.
		return (int)(posY + bounce.getValue());
	}

	public void update() {
		// Must be called every frame, or the bounce stays still.
		bounce.tick();
	}
	
	@Override
	public void appendIdentity(StringBuilder sb) {}

	@Override
	public void draw(ICanvas tmp, int tagX, int tagY, Rectangle canvasBounds, int xTrans, int yTrans) {
		// Only the tag position is used; xTrans and yTrans are ignored.
		CanvasDrawer.drawCanvasAt(image, tmp, tagX, tagY, canvasBounds);
	}
}
