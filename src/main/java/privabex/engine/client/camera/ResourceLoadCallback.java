/*
 * This is the middle link of the chain. It keeps the first image and the LoadLocationCallback, and
 * when the competition image arrives it requests the safety image, giving LayoutDialogCallback
 * both itself and the competition image.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;

class ResourceLoadCallback implements ImageManager.ImageLoadCallback {
    final LoadLocationCallback loadLocation;

    /**
     * The image received by LoadLocationCallback, used later as the traffic icon.
     */
    final PlatformBitmap bitmap;

    ResourceLoadCallback(final LoadLocationCallback loadLocationCallback, final PlatformBitmap bitmap) {
        this.loadLocation = loadLocationCallback;
        this.bitmap = bitmap;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap bmp) {
        final String resourcePath = "/gfx/dialog/dealerplacement/safety.png";
        MapScreen.getGameEngine().getImageManager().loadImage(resourcePath, new LayoutDialogCallback(this, bmp));
    }
}
