/*
 * Fills a property image's placeholder layout once its bitmap loads. It puts a canvas of the same
 * size into the layout, draws the bitmap on it and widens the shared spacer. Unless collection
 * progress is 0, it then starts the bar chain through ImageResultCallback and ProgressDrawer,
 * which draw onto this same canvas later. The canvas and its element are the state passed down
 * that chain.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.CanvasDrawer;

class PropertyImageCallback implements ImageManager.ImageLayoutCallback {
    final Spacer spacer;
    final PropertyInstance instance;

    PropertyImageCallback(final PropertyDialog dialog, final Spacer spacer, final PropertyInstance instance) {
        this.spacer = spacer;
        this.instance = instance;
    }

    @Override
    public void onLoaded(final PlatformBitmap bitmap, final StackLayout layout) {
        // Removes any earlier children so the canvas element becomes the layout's only child.
        layout.clearChildren();
        final ICanvas img = CanvasDrawer.createCanvas(bitmap.getWidth(), bitmap.getHeight());
        final CanvasElement element = new CanvasElement(img);
        layout.add(element);
        // Sized so the spacer in PropertyDialog's OK row covers this image plus the 15-px gap
        // beside it. For example, a 120-px image gives 135, lining the OK button up with the
        // collect button.
        this.spacer.setWidth(bitmap.getWidth() + 15);
        img.drawImage(bitmap, 0.0, 0.0);
        final int condition = this.instance.getProperty().getCollectionProgress();
        // At zero progress there is no bar to draw, so the element repaints now. Otherwise
        // ProgressDrawer repaints once the bar is on the canvas.
        if (condition == 0) {
            element.invalidate();
            return;
        }
        MapScreen.getGameEngine().getImageManager().onReady(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0), 'x', (char) (int) Math.abs(47.0),
                (char) (int) Math.abs(100.0F), 'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0), (char) Math.abs(47),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(112L),
                (char) (int) Math.abs(101.0F), 'r', 't', (char) (int) Math.abs(121L), '/',
                (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111L), 'p', 'e', (char) (int) Math.abs(114.0),
                't', (char) Math.abs(121), (char) (int) Math.abs(95.0), 't', (char) Math.abs(105), 'm',
                (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(95), (char) (int) Math.abs(98L),
                (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
                (char) (int) Math.abs(110.0), 'g'}), new ImageResultCallback(this, condition, img, element));
    }
}
