/*
 * Last step in drawing a property's progress bar, run once both images have loaded. It draws the
 * left part of the bar image, sized by the condition, onto the shared canvas. It then draws the
 * second image right after the bar and asks the canvas element to repaint. All of its state comes
 * from the ImageResultCallback it was built with and from the bitmap that callback received.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Log;

class ProgressDrawer implements ImageManager.ImageLoadCallback {
    final ImageResultCallback resultCallback;
    final PlatformBitmap bitmap;

    ProgressDrawer(final ImageResultCallback resultCallback, final PlatformBitmap bitmap) {
        this.resultCallback = resultCallback;
        this.bitmap = bitmap;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap bigBitmap) {
        // bar width proportional to the property's condition percentage
        final int awidth = Math.round(this.bitmap.getWidth() / 100.0F * resultCallback.condition);
        // Debug line built from the condition, the computed width and the full bar width.
        Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F),
                (char) (int) Math.abs(114.0F), 'a', (char) Math.abs(119), 'i', 'n', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L),
                (char) Math.abs(111), 'p', (char) Math.abs(101), (char) Math.abs(114), 't', 'y',
                (char) (int) Math.abs(32.0F), 't', 'i', 'm', (char) (int) Math.abs(101L), 'r', (char) Math.abs(32),
                (char) (int) Math.abs(98.0F), 'a', 'r', ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L),
                'r', (char) (int) Math.abs(111.0), 'g', (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(115L),
                's', (char) Math.abs(32), (char) (int) Math.abs(61L), ' '}) + resultCallback.condition
                + new String(new char[]{(char) (int) Math.abs(37L), ',', (char) (int) Math.abs(32L), 'w',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(100.0), (char) Math.abs(116),
                (char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
                (char) (int) Math.abs(32.0F)}) + awidth + new String(new char[]{'p', (char) (int) Math.abs(120L),
                (char) (int) Math.abs(32L), '(', (char) Math.abs(111), (char) (int) Math.abs(102.0),
                (char) (int) Math.abs(32L)}) + this.bitmap.getWidth()
                + new String(new char[]{(char) (int) Math.abs(112L), (char) Math.abs(120), (char) (int) Math.abs(41.0)}));
        // Copies the source region from x 0 to awidth, at full height, into an area of the same
        // size at offset (5, 7). The bar is therefore cropped, not scaled.
        resultCallback.canvas.drawImageRegion(this.bitmap, 0.0, 0.0, awidth, this.bitmap.getHeight(), 5.0, 7.0, awidth, this.bitmap.getHeight());
        // Placed at awidth + 5 so it starts right where the drawn bar ends, for example at x 73 in
        // the 68-px case.
        resultCallback.canvas.drawImage(bigBitmap, awidth + 5, 7.0);
        // The repaint is requested last so that it includes both draws on the canvas.
        resultCallback.canvasElement.invalidate();
    }
}
