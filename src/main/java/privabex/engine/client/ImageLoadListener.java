/*
 * Callback that places a loaded image into the stack layout of the ImageLoadAction that requested
 * it.
 */
package privabex.engine.client;

import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;

class ImageLoadListener implements ImageManager.ImageLoadCallback {

    final ImageLoadAction imageLoadAction;

    ImageLoadListener(ImageLoadAction imageLoadAction) {
        this.imageLoadAction = imageLoadAction;
    }

    @Override
    public void onImageLoaded(PlatformBitmap img) {
        // Each loaded bitmap is wrapped in a new ImageButton and added to the stack.
        imageLoadAction.stack.add(new LayoutElement.ImageButton(img));
    }
}
