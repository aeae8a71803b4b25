/*
 * Wraps one bitmap as a map drawable that is drawn either at source size or scaled by a
 * percentage. The scale field drives both drawing and the reported size. Loading readiness and
 * swapping are handed to the engine's image manager for the same bitmap.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public class DrawableImage implements MapInstanceAbstract.DrawableLoadable {

	private PlatformBitmap image;

	/**
	 * Percentage of the bitmap's size; 100 means unscaled, and the constructor starts it there.
	 */
	private double scale;

	public void setScale(double scale) {
		this.scale = scale;
	}

	public DrawableImage(PlatformBitmap image) {
		this.image = image;
		this.scale = 100;
	}

	public DrawableImage(String imagePath) {
		this(PrivabexEngineCore.getPlatform().getImageManager().getReady(imagePath));
	}

	@Override
	public void draw(ICanvas ctx, int offsetX, int offsetY, Rectangle visRect, int currentGameTimeMs, int timeDiff) {
		
		// Only exactly 100 takes the plain path; any other value uses the scaled draw.
		if (scale == 100) {
			ICanvasUtil.drawSource(image, ctx, offsetX, offsetY, visRect);
		} else {
			ICanvasUtil.drawSourceScaled(image, ctx, offsetX, offsetY, visRect, scale, 1);	
		}
	}

	@Override
	public void getCurrentFrameSignature(StringBuilder sb) {
	}
	
	@Override
	public int getHeight() {
		// Scales by scale/100 and truncates: a 75 px tall image at scale 50 reports 37.
		return (int)(((double)image.getHeight()) * (scale == 100 ? 1 : scale / 100d));
	}

	@Override
	public int getWidth() {
		return (int)(((double)image.getWidth()) * (scale == 100 ? 1 : scale / 100d));
	}

	@Override
	public int getX() {
		return 0;
	}

	@Override
	public int getY() {
		return 0;
	}

	@Override
	public int getYWithElevation() {
		return SpriteElevation.elevate(this);
	}

	@Override
	public void onReady(final VoidCallback callback) {
		// Adapts the plain callback to the image manager's callback, ignoring the bitmap argument;
		// a null callback is passed on as null.
		PrivabexEngineCore.getImageManager().onReady(image, callback == null ? null : new ImageManager.ImageCallback() {
			@Override
			public void perform(PlatformBitmap img) {
				callback.perform();
			}
		});
	}

	@Override
	public boolean swap() {
		return PrivabexEngineCore.getImageManager().swap(image);
	}

	@Override
	public String toString() {
		return DrawableImage.class.getName() + ", image = " + image;
	}

}
