/*
 * First step of the progress bar's loading chain. Once the background image arrives, it requests
 * the fill image and passes itself and the background to a FillLoadStep.
 */
package privabex.engine.client.progress;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class ImageLoadStep implements ImageManager.ImageLoadCallback {
	final ProgressBar bar;
	
	ImageLoadStep(ProgressBar bar) {
		this.bar = bar;
	}
	
	@Override
	public void onImageLoaded(final PlatformBitmap background) {
		MapScreen.getGameEngine().getImageManager().loadImage(bar.getFillPath(), new FillLoadStep(this, background));
	}
}
