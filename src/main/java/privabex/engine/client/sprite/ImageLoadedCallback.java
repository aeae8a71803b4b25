package privabex.engine.client.sprite;

import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Sets up the progress sprite's image and canvas once the image has loaded, then notifies the caller.
 */
class ImageLoadedCallback implements ImageManager.ImageLoadCallback {
	final ImageLoader loader;

	ImageLoadedCallback(ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onImageLoaded(PlatformBitmap image) {
		loader.progress.image = image;
		loader.progress.width = image.getWidth();
		loader.progress.height = image.getHeight();
		// The canvas matches the image size, and it must exist before registerRenderer, which
		// draws into it.
		loader.progress.canvas = CanvasDrawer.createCanvas(loader.progress.width, loader.progress.height);
		loader.progress.registerRenderer();
		// The caller receives the sprite only after its setup is complete; a null param is
		// skipped.
		if (loader.param != null) {
			loader.param.perform(loader.progress);
		}
	}

}
