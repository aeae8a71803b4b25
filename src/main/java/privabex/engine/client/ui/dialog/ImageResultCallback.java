/*
 * Second step in drawing a property's progress bar. It receives the first loaded bitmap, asks the
 * image manager for one more image, and passes both to a ProgressDrawer. That drawer draws onto
 * the canvas this object carries. The condition, canvas and element are fixed at construction and
 * are only read later by the drawer.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;

class ImageResultCallback implements ImageManager.ImageLoadCallback {
    /**
     * Progress percentage taken from the property's collection progress. PropertyImageCallback
     * builds this object only when that value is non-zero.
     */
    final int condition;
    final ICanvas canvas;
    final CanvasElement canvasElement;

    ImageResultCallback(final PropertyImageCallback owner, final int condition, final ICanvas canvas, final CanvasElement canvasElement) {
        this.condition = condition;
        this.canvas = canvas;
        this.canvasElement = canvasElement;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap bitmap) {
        // The bitmap passed in here is kept by the drawer as the bar image. The image requested
        // here arrives later as the drawer's argument and is drawn just after the bar.
        MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L), 'x',
                (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0), 'a', 'l',
                'o', (char) Math.abs(103), '/', (char) Math.abs(112), (char) Math.abs(114), (char) Math.abs(111),
                (char) Math.abs(112), (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(121L), (char) (int) Math.abs(47.0), (char) (int) Math.abs(112.0F), 'r', 'o',
                (char) (int) Math.abs(112.0), 'e', (char) Math.abs(114), (char) Math.abs(116),
                (char) (int) Math.abs(121L), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(116.0F), 'i', 'm',
                (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(95.0F), (char) Math.abs(98), 'a',
                (char) (int) Math.abs(114L), (char) (int) Math.abs(95L), 'b', 'u', (char) (int) Math.abs(116L),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(46L), 'p', 'n', (char) (int) Math.abs(103.0)}),
                new ProgressDrawer(this, bitmap));
    }
}
