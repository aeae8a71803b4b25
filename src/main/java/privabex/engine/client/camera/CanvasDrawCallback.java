/*
 * Places a sprite frame and a loaded image side by side on a new canvas. It then makes that canvas
 * the only child of the task's stack layout and reports the owning dialog through the task's
 * callback. Every input comes from the ConditionalLoadTask passed in.
 */
package privabex.engine.client.camera;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CanvasDrawer;

class CanvasDrawCallback implements ImageManager.ImageLoadCallback {
    final ConditionalLoadTask conditionalTask;

    CanvasDrawCallback(final ConditionalLoadTask conditionalTask) {
        this.conditionalTask = conditionalTask;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap image) {
        // The width is the sum of both widths and the height is the taller of the two. For a
        // 100x80 frame and a 60x50 image, the canvas is 160x80.
        final ICanvas canvas = CanvasDrawer.createCanvas(conditionalTask.sprite.getFrameWidth() + image.getWidth(),
                Math.max(conditionalTask.sprite.getFrameHeight(), image.getHeight()));
        canvas.setShadowColor("#ffffff");
        canvas.setShadowBlur(30.0);
        // The sprite is drawn 20 pixels left of the edge, so its glow can spread and the image can
        // overlap its frame by 20.
        conditionalTask.sprite.draw(canvas, -20, 0, null);
        // The shadow is cleared before drawing the image, so only the sprite gets the white glow.
        canvas.setShadowColor("rgba(0,0,0,0)");
        canvas.setShadowBlur(0);
        // draw the loaded image beside the sprite, aligned to the bottom
        canvas.drawImage(image, conditionalTask.sprite.getFrameWidth() - 20, canvas.getHeight() - image.getHeight());
        conditionalTask.stackLayout.clearChildren();
        conditionalTask.stackLayout.add(new LayoutElement.CanvasElement(canvas));
        // inform callback
        conditionalTask.callback.perform(conditionalTask.owner);
    }
}
