/*
 * Runs when the engine dequeues it. It asks the image manager for the progress image and passes
 * itself to ImageLoadedCallback, which fills in the sprite and then calls param.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

/**
 * Queued task that requests the progress image for a {@link ProgressSprite2}.
 */
class ImageLoader implements Callback {
	final ProgressSprite2 progress;
	final CallbackParam param;

	ImageLoader(ProgressSprite2 progress, CallbackParam param) {
		this.progress = progress;
		this.param = param;
	}

	@Override
	public void perform() {
		MapScreen.getGameEngine().getImageManager().loadImage(ProgressSprite2.getImageKey(), new ImageLoadedCallback(this));
	}

}
