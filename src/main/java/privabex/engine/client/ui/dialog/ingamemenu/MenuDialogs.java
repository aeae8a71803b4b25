/*
 * Serves as the entry point for in-game product menus. Each open method queues a ShowMenuTask on
 * the core loader, so nothing is built while the caller waits. When the task runs, it asks
 * loadImageByPath to complete the sprite path. loadAndComposeImages then loads three images in a
 * chain and draws them onto one canvas. A MenuContentBuilder turns that canvas into a MenuContent
 * for the caller's callback. textColor is the label colour shared with the builder.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

public class MenuDialogs {

    /**
     * This is a fixed colour string, read directly by MenuContentBuilder for its price, badge and
     * amount labels.
     */
    final static String textColor = new String(new char[]{(char) (int) Math.abs(35.0F), 'c', (char) (int) Math.abs(55.0F),
            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(101.0), (char) Math.abs(55),
            (char) (int) Math.abs(51.0F)});

    /**
     * Argument order differs between this method and the ShowMenuTask constructor. The task takes
     * item before cost and count last, so a call that reorders either list must keep them matched.
     */
    private static void openDialog(ProductType productName, int count, int badgeValue, MenuItem action, int cost, int kiloCost, CallbackParam<MenuContent> contentBuilt) {
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new ShowMenuTask(productName, action, cost, kiloCost, badgeValue, count, contentBuilt));
    }

    /**
     * The null item sends the builder into its no-item branch. There it shows count and the badge,
     * and cost and kiloCost, both -1, are ignored.
     */
    public static void openSimpleDialog(ProductType product, int count, int badgeValue, CallbackParam<MenuContent> menuContentCallback) {
        openDialog(product, count, badgeValue, null, -1, -1, menuContentCallback);
    }

    /**
     * Item dialogs always pass a count of -1, and the builder's item branch never reads count.
     */
    static void openItemDialog(ProductType product, MenuItem clickAction, int badgeValue, int cost, int kiloCost, CallbackParam<MenuContent> contentBuilt) {
        openDialog(product, -1, badgeValue, clickAction, cost, kiloCost, contentBuilt);
    }

    /**
     * The cost of -1 makes the builder show a price taken from the product's type id, not from a
     * cost.
     */
    public static void openItemDialogSimple(ProductType product, MenuItem clickAction, int badgeValue, CallbackParam<MenuContent> contentBuilt) {
        openItemDialog(product, clickAction, badgeValue, -1, -1, contentBuilt);
    }

    /**
     * The fields are public and not final. Whoever receives the content may read or replace the
     * top stack, the canvas element and the bottom stack.
     */
    public static class MenuContent {
        public StackLayout top;
        public CanvasElement buttons;
        public StackLayout bottom;

        public MenuContent(StackLayout top, CanvasElement buttons, StackLayout bottom) {
            this.top = top;
            this.buttons = buttons;
            this.bottom = bottom;
        }
    }

    // Draws the loaded images into a rounded, clipped canvas and hands a copy of it to the callback.
    private static void loadAndComposeImages(String path, MenuItem menuItem, CallbackParam<ICanvas> contentBuilt) {
        // The work runs as a queued task. Each image load starts only inside the callback of the
        // previous one, in the order product image at path, fixed frame image, fixed background
        // image. All three bitmaps are therefore available when the drawing code runs.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
            @Override
            public void perform() {
                MapScreen.getImageManager().loadImage(path, new ImageManager.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(final PlatformBitmap product) {
                        MapScreen.getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), '/', 'd', 'i',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(111.0F), 'g', '/', 'i', (char) (int) Math.abs(116L), 'e',
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(47.0F), 'i', 't', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(95.0F), 'f',
                                (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), '_', 's',
                                (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(46.0), (char) Math.abs(112),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)}), new ImageManager.ImageLoadCallback() {

                            public void onImageLoaded(final PlatformBitmap overlay) {

                                MapScreen.getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(102.0), 'x', (char) (int) Math.abs(47.0), 'd',
                                        (char) (int) Math.abs(105.0F), 'a', 'l', 'o', (char) (int) Math.abs(103.0F),
                                        (char) (int) Math.abs(47.0), 'i', 't', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(47L), 'i', (char) (int) Math.abs(116L), 'e',
                                        (char) (int) Math.abs(109L), '_', (char) (int) Math.abs(102L),
                                        (char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e',
                                        (char) (int) Math.abs(98.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(99),
                                        'k', 'g', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), 'u', 'n',
                                        'd', (char) Math.abs(95), (char) (int) Math.abs(115.0), 'm',
                                        (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(108L), '.',
                                        (char) (int) Math.abs(112.0F), (char) Math.abs(110), (char) Math.abs(103)}), new ImageManager.ImageLoadCallback() {


                                    public void onImageLoaded(final PlatformBitmap underlay) {
                                        // The canvas takes the frame's size, so the frame decides
                                        // the size of the result.
                                        ICanvas cnv = CanvasDrawer.createCanvas(overlay.getWidth(), overlay.getHeight());
                                        // The rectangle covers the whole canvas. The value 10 is
                                        // passed straight to CanvasDrawer.
                                        CanvasDrawer.fillRectangle(cnv, 0, 0, overlay.getWidth(), overlay.getHeight(), 10);
                                        // Saving before clip lets restore below remove the clip
                                        // again. Without that, the frame would be clipped as well.
                                        cnv.save();

                                        cnv.clip();
                                        int xOff = 0, yOff = 0;
                                        // The background and the product are each centred on the
                                        // frame with integer division. With a frame 100 wide, a
                                        // product 60 wide is drawn at x = (100 - 60) / 2 = 20. A
                                        // product 120 wide is drawn at x = -10, and its edges fall
                                        // outside the canvas.
                                        cnv.drawImage(underlay, xOff + (overlay.getWidth() - underlay.getWidth()) / 2, yOff + (overlay.getHeight() - underlay.getHeight()) / 2);
                                        cnv.drawImage(product, xOff + (overlay.getWidth() - product.getWidth()) / 2, yOff + (overlay.getHeight() - product.getHeight()) / 2);
                                        cnv.restore();

                                        // The frame is drawn last, after restore, so it lies
                                        // unclipped on top of the background and the product.
                                        cnv.drawImage(overlay, 0, 0);


                                        // The result is copied into a second canvas because the
                                        // working canvas is handed to the image manager's
                                        // clearCanvas right after. Only the copy goes to the
                                        // callback.
                                        ICanvas res = CanvasDrawer.createCanvas(overlay.getWidth(), overlay.getHeight());
                                        res.drawCanvas(cnv, 0, 0);

                                        MapScreen.getImageManager().clearCanvas(cnv);
                                        contentBuilt.perform(res);

                                    }
                                });


                            }
                        });


                    }
                });
            }
        });
    }


    /**
     * This path is used exactly as given. No directory prefix is added, unlike loadImageByPath.
     */
    public static void loadImage(String path, CallbackParam<ICanvas> contentBuilt) {
        loadAndComposeImages(path, null, contentBuilt);
    }

    // Paths without one of the known prefixes get the default prefix.
    public static void loadImageByPath(String path, MenuItem menuItem, CallbackParam<ICanvas> contentBuilt) {
        // Two fixed prefixes are accepted, one with a leading slash and one without. A path
        // starting with either is used as it is, and any other path gets a fixed directory put in
        // front of it. A null path throws a NullPointerException at the first startsWith.
        if (!path.startsWith(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), '/'})) &&
                (!path.startsWith(new String(new char[]{'g', 'f', (char) (int) Math.abs(120L), (char) Math.abs(47)})))) {

            path = new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), 'x', '/', 'd',
                    (char) (int) Math.abs(105L), 'a', 'l', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), 's', (char) (int) Math.abs(47L)}) + path;
        }

        loadAndComposeImages(path, menuItem, contentBuilt);
    }


}
