/*
 * Second step of the progress bar's image loading chain, holding the ImageLoadStep and the
 * background already loaded. With no tip path it draws the bar at once, unless the canvas was
 * released meanwhile. Otherwise it loads the tip and passes the fill on to TipLoadStep.
 */
package privabex.engine.client.progress;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class FillLoadStep implements ImageManager.ImageLoadCallback {
	final ImageLoadStep step;
	final PlatformBitmap background;
	
	FillLoadStep(ImageLoadStep step, PlatformBitmap background) {
		this.step = step;
		this.background = background;
	}

	@Override
	public void onImageLoaded(final PlatformBitmap fill) {
		if(step.bar.getTipPath() == null) {
			if(step.bar.getCanvas().isReleased()) {
				return;
			}
			
			step.bar.drawProgress(background, fill, null);
		} else {
			// The release check is not made here; TipLoadStep repeats it once the tip has arrived.
			MapScreen.getGameEngine().getImageManager().loadImage(step.bar.getTipPath(), new TipLoadStep(this, fill));
		}
	}
}
