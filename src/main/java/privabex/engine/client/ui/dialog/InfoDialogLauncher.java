/*
 * Builds an instruction dialog from five images and five captions, then hands the finished window
 * to the caller. The five images are loaded one after another through the platform image manager,
 * and each load starts inside the success callback of the previous one. Only the fifth callback
 * has all five bitmaps in scope, so it alone builds the layout: a title, a gap, five
 * image-and-text rows and a closing gap. Rows switch the image between the left and right side,
 * and a blank spacer as wide as the image sits on the other side so the text stays centred. The
 * nested window class closes itself when its action fires.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;

/**
 * Holds no state. Each call to showInfoDialog starts its own chain of loads and builds a new
 * window, so calling it twice produces two independent dialogs.
 */
public class InfoDialogLauncher {
    /**
     * The callback is invoked in one place only, at the end of the fifth load's onImageLoaded. It
     * therefore runs asynchronously, and only after all five loads have reported success. No other
     * path in this method calls it.
     */
    public static void showInfoDialog(final CallbackParam<Widget> callback) {
        // The first load, with its path assembled from a char array at run time. Its result is
        // captured as bitmap1 by the nested anonymous classes, which is why every callback
        // parameter is declared final.
        PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
                (char) Math.abs(102), 'x', (char) (int) Math.abs(47L), (char) (int) Math.abs(105.0F), 'n', 's', 't',
                (char) (int) Math.abs(114L), (char) (int) Math.abs(117.0), 'c', (char) Math.abs(116),
                (char) (int) Math.abs(105.0), 'o', 'n', 's', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(110.0F), (char) Math.abs(115), (char) (int) Math.abs(116L), 'r',
                (char) Math.abs(117), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), 'i',
                (char) (int) Math.abs(111.0), 'n', 's', '_', (char) Math.abs(115), (char) (int) Math.abs(101.0F), 'l',
                (char) (int) Math.abs(108.0), (char) Math.abs(46), 'p', 'n', (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {

            @Override
            public void onImageLoaded(final PlatformBitmap bitmap1) {
                // The second load starts only after the first bitmap has arrived. The loads are
                // strictly sequential, so bitmap1 to bitmap5 always match the row order used
                // below.
                PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), (char) Math.abs(47),
                        (char) Math.abs(105), 'n', (char) (int) Math.abs(115.0F), 't', 'r', (char) (int) Math.abs(117L),
                        (char) Math.abs(99), (char) (int) Math.abs(116L), 'i', (char) Math.abs(111), 'n', 's',
                        (char) (int) Math.abs(47.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                        (char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
                        (char) Math.abs(117), 'c', 't', (char) Math.abs(105), (char) (int) Math.abs(111L), 'n', 's',
                        (char) (int) Math.abs(95.0F), 'k', 'i', (char) Math.abs(108), 'l', (char) (int) Math.abs(46.0),
                        (char) (int) Math.abs(112.0F), 'n', (char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {

                    @Override
                    public void onImageLoaded(final PlatformBitmap bitmap2) {
                        // The third load, again started from inside the previous callback, so
                        // bitmap1 and bitmap2 are already available here.
                        PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0),
                                (char) (int) Math.abs(120.0F), '/', 'i', (char) (int) Math.abs(110L), 's',
                                (char) Math.abs(116), (char) Math.abs(114), (char) (int) Math.abs(117.0),
                                (char) Math.abs(99), 't', 'i', (char) Math.abs(111), 'n', (char) (int) Math.abs(115.0F),
                                '/', 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) Math.abs(105),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), 's',
                                (char) (int) Math.abs(95.0F), (char) Math.abs(119), 'e', 'a', (char) Math.abs(108),
                                (char) (int) Math.abs(116.0), 'h', (char) (int) Math.abs(46L),
                                (char) (int) Math.abs(112L), 'n', (char) (int) Math.abs(103.0F)}), new ImageManager.ImageLoadCallback() {

                            @Override
                            public void onImageLoaded(final PlatformBitmap bitmap3) {
                                // The fourth load. Each step adds one more level of nesting
                                // because every bitmap must stay reachable from the last callback.
                                PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), 'x',
                                        (char) Math.abs(47), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                        's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0), 'u',
                                        (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(105.0F), 'o',
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0),
                                        (char) Math.abs(110), (char) (int) Math.abs(115.0F), (char) Math.abs(116),
                                        (char) Math.abs(114), (char) (int) Math.abs(117L), (char) (int) Math.abs(99.0F),
                                        (char) (int) Math.abs(116.0), (char) Math.abs(105), 'o', 'n',
                                        (char) Math.abs(115), (char) (int) Math.abs(95.0), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), 'r',
                                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(116L), (char) Math.abs(46), (char) (int) Math.abs(112.0),
                                        (char) Math.abs(110), (char) Math.abs(103)}), new ImageManager.ImageLoadCallback() {

                                    @Override
                                    public void onImageLoaded(final PlatformBitmap bitmap4) {
                                        // The fifth and final load. Its callback is the only place
                                        // where all five bitmaps exist together, so the layout can
                                        // be built only there.
                                        PrivabexEngineCoreLoader.getPlatform().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L),
                                                (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), 'x',
                                                (char) (int) Math.abs(47.0), 'i', (char) (int) Math.abs(110.0), 's',
                                                (char) (int) Math.abs(116.0F), 'r', (char) (int) Math.abs(117.0F),
                                                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0), 'i',
                                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                                (char) (int) Math.abs(115L), (char) (int) Math.abs(47.0F), 'i',
                                                (char) Math.abs(110), (char) (int) Math.abs(115L), 't',
                                                (char) (int) Math.abs(114.0F), 'u', (char) (int) Math.abs(99.0F),
                                                (char) (int) Math.abs(116L), (char) Math.abs(105),
                                                (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                                (char) (int) Math.abs(115.0), (char) Math.abs(95), (char) Math.abs(116),
                                                (char) (int) Math.abs(101L), (char) Math.abs(114), 'r',
                                                (char) (int) Math.abs(105.0), 't', (char) Math.abs(111),
                                                (char) (int) Math.abs(114.0), 'y', (char) (int) Math.abs(46L),
                                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F), 'g'}), new ImageManager.ImageLoadCallback() {

                                            @Override
                                            public void onImageLoaded(final PlatformBitmap bitmap5) {
                                                // The whole dialog has a fixed size of 700 by 350.
                                                // Children are stacked top to bottom in the order
                                                // they are added, so the order of the add calls
                                                // below is the visual order.
                                                StackLayout dialogLayout = new StackLayout(new Size(700, 350));
                                                dialogLayout.setStretchWidth(20);

                                                // The title caption is built from a char array. It
                                                // is added before anything else so it appears at the
                                                // top of the stack.
                                                LayoutElement title = new TextElement(new String(new char[]{'I',
                                                        (char) (int) Math.abs(78.0F), (char) Math.abs(83), 'T',
                                                        (char) (int) Math.abs(82.0), (char) (int) Math.abs(85.0), 'C',
                                                        'T', (char) (int) Math.abs(73.0), 'O',
                                                        (char) (int) Math.abs(78.0F), 'S'}));
                                                // Uses the same alignment value, 110, that buildRow
                                                // gives every row, so the title and the rows line up
                                                // the same way.
                                                title.setHAlign(110);
                                                dialogLayout.add(title);

                                                // The spacer passes -1 for its first size argument
                                                // and 15 for its second, the same pattern buildRow
                                                // uses with its dimensions reversed, so this one
                                                // adds a 15-unit gap between the title and the first
                                                // row.
                                                dialogLayout.add(new Spacer(-1, 15));

                                                // The imageRight flags run false, true, false, true,
                                                // false across the five rows. The images therefore
                                                // zig-zag left, right, left, right, left down the
                                                // dialog.
                                                buildRow(dialogLayout, bitmap1, new String(new char[]{'M', 'o', (char) Math.abs(118),
                                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'p',
                                                        (char) Math.abs(114), 'o', (char) (int) Math.abs(100.0F), 'u',
                                                        (char) Math.abs(99), 't', (char) (int) Math.abs(32.0), 'f',
                                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(113L),
                                                        (char) Math.abs(117), (char) (int) Math.abs(105.0F), 'c',
                                                        (char) Math.abs(107), ' ', 'm', (char) (int) Math.abs(111L),
                                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
                                                        (char) Math.abs(121), (char) (int) Math.abs(33L)}), false);
                                                // The second row passes true, so its image goes in
                                                // the last slot of the row and the balancing blank
                                                // spacer goes first.
                                                buildRow(dialogLayout, bitmap2, new String(new char[]{(char) (int) Math.abs(69L),
                                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                                                        'm', 'i', 'n', (char) Math.abs(97), 't',
                                                        (char) (int) Math.abs(101.0F), ' ',
                                                        (char) (int) Math.abs(116.0F), 'h', 'e', ' ',
                                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F),
                                                        (char) (int) Math.abs(109L), (char) Math.abs(112), 'e', 't',
                                                        (char) (int) Math.abs(105.0F), 't', 'i', 'o',
                                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(33.0F)}), true);
                                                // The third row returns the image to the left side.
                                                // Its caption is the longest of the five, and it
                                                // sits between the same fixed 25-unit gaps as the
                                                // others.
                                                buildRow(dialogLayout, bitmap3, new String(new char[]{(char) (int) Math.abs(65.0F), 'c',
                                                        (char) (int) Math.abs(113.0), (char) (int) Math.abs(117.0F),
                                                        (char) Math.abs(105), 'r', (char) (int) Math.abs(101.0F), ' ',
                                                        (char) Math.abs(119), 'e', (char) (int) Math.abs(97L), 'l',
                                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
                                                        (char) (int) Math.abs(111.0), (char) Math.abs(32),
                                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0),
                                                        (char) Math.abs(105), (char) (int) Math.abs(115.0F), 'e',
                                                        (char) Math.abs(32), 'y', (char) (int) Math.abs(111.0),
                                                        (char) (int) Math.abs(117L), (char) Math.abs(114),
                                                        (char) (int) Math.abs(32.0), 's', 't',
                                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F),
                                                        (char) Math.abs(117), (char) (int) Math.abs(115.0),
                                                        (char) Math.abs(33)}), false);
                                                // The fourth row has its image on the right again,
                                                // paired with bitmap4 from the fourth load.
                                                buildRow(dialogLayout, bitmap4, new String(new char[]{(char) (int) Math.abs(82.0F),
                                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F),
                                                        (char) (int) Math.abs(114.0), 'u', (char) (int) Math.abs(105L),
                                                        (char) (int) Math.abs(116L), ' ', 'w', 'o',
                                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107.0F),
                                                        'e', 'r', 's', (char) (int) Math.abs(32.0), 't', 'o',
                                                        (char) (int) Math.abs(32.0F), 'h', (char) Math.abs(101),
                                                        (char) Math.abs(108), (char) Math.abs(112),
                                                        (char) (int) Math.abs(32.0), (char) Math.abs(121),
                                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
                                                        ' ', 'o', (char) (int) Math.abs(117.0), 't',
                                                        (char) (int) Math.abs(33L)}), true);
                                                // The last row has its image on the left, so the
                                                // first and last rows share the same arrangement.
                                                buildRow(dialogLayout, bitmap5, new String(new char[]{(char) (int) Math.abs(84.0),
                                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(107.0F),
                                                        'e', ' ', (char) (int) Math.abs(111L), 'v',
                                                        (char) Math.abs(101), 'r', (char) Math.abs(32),
                                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0),
                                                        'e', (char) Math.abs(32), (char) (int) Math.abs(99L),
                                                        (char) (int) Math.abs(105.0F), 't',
                                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(33.0F)}), false);

                                                // Matches the 15-unit spacer under the title, giving
                                                // the rows equal padding above and below.
                                                dialogLayout.add(new Spacer(-1, 15));

                                                // Wraps the layout in DialogScreen so that the
                                                // window's action callback removes it from the
                                                // screen.
                                                DialogScreen cover = new DialogScreen(dialogLayout);
                                                // Opacity 0.8 leaves the screen behind slightly
                                                // visible, unlike the fully opaque 1.0 used by
                                                // MapPreviewDialog.
                                                cover.setShadeOpacity(0.8d);
                                                cover.setDismissOnTouch(true);
                                                // The blocking flag is read once, when the dialog is
                                                // built. If the suspend state changes later, this
                                                // window keeps the value it had at this moment.
                                                cover.setBlocking(PrivabexEngineCoreLoader.getInstance().isGameSuspended());
                                                // The window is passed out but not added to the
                                                // screen here. The caller decides when, and whether,
                                                // to show it.
                                                callback.perform(cover);
                                            }

                                            // Always fills a five-slot horizontal row: image,
                                            // 25-unit gap, text, 25-unit gap, and a blank spacer
                                            // as wide as the image. When imageRight is true the
                                            // order is mirrored. Example: with a bitmap 60 wide on
                                            // the left, the text has 60 + 25 = 85 units before it
                                            // and 25 + 60 = 85 after it. The text is flanked
                                            // equally on either side, whichever side the image is
                                            // on.
                                            private void buildRow(StackLayout dialogLayout, PlatformBitmap image, String text, boolean imageRight) {
                                                LayoutElement row;
                                                // Both branches assign all five slots. The array
                                                // never reaches HorizontalLayout with a null entry.
                                                LayoutElement[] children = new LayoutElement[5];
                                                if (imageRight == false) {
                                                    LayoutElement.ImageButton imageElement = new LayoutElement.ImageButton(image);
                                                    // The image element's height is fixed at 60,
                                                    // whatever the bitmap's own height.
                                                    imageElement.setExplicitHeight(60);
                                                    children[0] = imageElement;
                                                    children[1] = new Spacer(25, -1);
                                                    children[2] = new TextElement(text);
                                                    children[3] = new Spacer(25, -1);
                                                    // The balancing spacer takes its width from
                                                    // image.getWidth(), the bitmap's own width, so rows
                                                    // with different images get different padding.
                                                    children[4] = new Spacer(image.getWidth(), -1);
                                                    row = new HorizontalLayout(children);
                                                } else {
                                                    // This is the mirror branch: the blank spacer comes
                                                    // first and the image goes last, with the gaps and
                                                    // text in the same middle slots.
                                                    children[0] = new Spacer(image.getWidth(), -1);
                                                    children[1] = new Spacer(25, -1);
                                                    children[2] = new TextElement(text);
                                                    children[3] = new Spacer(25, -1);
                                                    LayoutElement.ImageButton imageElement2 = new LayoutElement.ImageButton(image);
                                                    imageElement2.setExplicitHeight(60);
                                                    children[4] = imageElement2;
                                                    row = new HorizontalLayout(children);
                                                }
                                                // Uses the same alignment value as the title, so
                                                // every row is positioned consistently within the
                                                // stack.
                                                row.setHAlign(110);
                                                dialogLayout.add(row);
                                            }
                                        });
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
     * A minimal window used only by showInfoDialog. It implements ActionCallback so that its own
     * action closes it; it holds no state beyond what FramedWindow keeps.
     */
    private static class DialogScreen extends FramedWindow implements Widget.ActionCallback {
        public DialogScreen(StackLayout layout) {
            super(layout);
        }

        @Override
        public void execute() {
            // Closing does nothing but remove the window from the screen. Nothing is reported back
            // to the code that built the dialog.
            removeFromScreen();
        }
    }
}
