/*
 * Second step of the portrait chain: once the overlay image has loaded, it schedules a
 * PortraitRenderer on a new game loop at speed 100. It passes itself along so the renderer can
 * reach the first bitmap and the BaseImageLoader state.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class PortraitLoader implements ImageManager.ImageLoadCallback {
    final BaseImageLoader base;
    final PlatformBitmap baseImage;

    PortraitLoader(BaseImageLoader base, PlatformBitmap baseImage) {
        this.base = base;
        this.baseImage = baseImage;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap preparedImage) {
        // Drawing happens in a loop task rather than inside the load callback.
        MapScreen.getGameEngine().createGameLoop(new PortraitRenderer(this, preparedImage)).setSpeed(100);
    }
}
