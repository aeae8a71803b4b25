/*
 * Shows a promotion window on the way out of the in-game menu, then runs ClearQuitFlagAction to
 * release the menu's busy flag and clear speech bubbles. When a session is active, no window is
 * built and the flag is released at once. Otherwise offline access picks one of two layouts, which
 * goes into a FramedWindow, and the release waits for that window's hide callback. The window's
 * show callback starts ScheduledCheckAction, whose timed task removes the window if it is still
 * active.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class BuildCrossPromoDialogAction implements Callback {
    /**
     * Kept so ClearQuitFlagAction can reach back through RegisterPromptAction and QuitToMenuAction
     * to the menu dialog whose busy flag it resets.
     */
    final RegisterPromptAction registerPrompt;

    BuildCrossPromoDialogAction(RegisterPromptAction registerPrompt) {
        this.registerPrompt = registerPrompt;
    }

    @Override
    public void perform() {
        // Built once up front because both branches end in it: at once when a session is active,
        // or from the window's hide callback otherwise.
        final Callback clearQuit = new ClearQuitFlagAction(this);
        if (!MapScreen.isSessionActive()) {
            LayoutElement.LayoutContainer layout;
            // Offline-access branch: one row holding an image, a spacer and a two-line text stack,
            // with no click handler on the image.
            if (MapScreen.hasOfflineAccess()) {
                LayoutElement.LayoutContainer row = new HorizontalLayout();
                // loadLayoutImage takes the path and its result is added to the row as it is,
                // unlike the asynchronous load in the other branch.
                row.add(MapScreen.getGameEngine().getImageManager()
                        .loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), (char) Math.abs(47),
                        (char) Math.abs(111), (char) (int) Math.abs(110.0F), 'l', (char) (int) Math.abs(105.0), 'n',
                        (char) (int) Math.abs(101.0F), (char) Math.abs(46), 'p', 'n', (char) Math.abs(103)})));
                // A fixed 30 by 1 spacer keeps the image and the text stack apart in the row.
                row.add(new LayoutElement.Spacer(30, 1));
                // The lower TextElement wraps a TextLink rather than a plain string, and the
                // link's second argument is passed as null.
                row.add(new StackLayout(new TextElement(new String(new char[]{(char) (int) Math.abs(67L),
                        (char) Math.abs(111), (char) (int) Math.abs(110.0), 't', 'i', (char) (int) Math.abs(110.0F),
                        'u', (char) (int) Math.abs(101.0), ' ', 'p', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(97L), 'y', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                        (char) Math.abs(103), (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(101.0F),
                        ' ', (char) Math.abs(97), (char) (int) Math.abs(116.0)})),
                        new TextElement(new TextElement.TextLink(new String(new char[]{'f', (char) Math.abs(97), 'c',
                        (char) (int) Math.abs(101.0F), 'b', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111L),
                        'k', (char) (int) Math.abs(46.0), (char) Math.abs(99), (char) (int) Math.abs(111L), 'm', '/',
                        (char) Math.abs(103), 'a', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), 's',
                        (char) Math.abs(116), 'a', (char) Math.abs(103), 'a', (char) Math.abs(110),
                        (char) Math.abs(103), (char) (int) Math.abs(115L), 't', (char) Math.abs(97),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F), 'e'}),
                        null))));
                // The finished row is stacked under a 1 by 15 spacer inside the outer StackLayout.
                layout = new StackLayout(new LayoutElement.Spacer(1, 15), row);
            }
            else {
                // Default branch: a vertical stack of a centred title, a 1 by 10 spacer and a row
                // of two images.
                layout = new StackLayout();
                LayoutElement title = new TextElement(new String(new char[]{'C',
                        (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(117.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), (char) Math.abs(108),
                        (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(105.0), 'n',
                        (char) (int) Math.abs(103L), ' ', (char) Math.abs(111), 'n', (char) (int) Math.abs(32.0F), 'y',
                        (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(114.0F), ' ', 'm',
                        (char) (int) Math.abs(111L), 'b', 'i', 'l', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32.0), 'd', (char) Math.abs(101), (char) Math.abs(118),
                        (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(101L), (char) (int) Math.abs(33L)}));
                title.centerHorizontally();
                layout.add(title);
                layout.add(new LayoutElement.Spacer(1, 10));

                LayoutElement.LayoutContainer row = new HorizontalLayout();
                // The first image loads asynchronously, so loadLayoutAsync's return value goes
                // into the row now and onLoaded later receives a StackLayout container to fill.
                row.add(MapScreen.getGameEngine().getImageManager()
                        .loadLayoutAsync(new String(new char[]{'/', (char) Math.abs(103), 'f', (char) Math.abs(120), '/',
                        (char) Math.abs(98), (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), 'g',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(95L), (char) (int) Math.abs(97L), 'p',
                        (char) (int) Math.abs(112.0F), (char) Math.abs(109), 'a', 'r', (char) Math.abs(107),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(116), '.', (char) (int) Math.abs(112L), 'n',
                        (char) (int) Math.abs(103.0)}), new ImageManager.ImageLayoutCallback() {
                    @Override
                    public void onLoaded(PlatformBitmap bitmap, StackLayout container) {
                        // Emptying the container first means the button replaces its earlier
                        // contents instead of being added beside them.
                        container.clearChildren();
                        LayoutElement.ImageButton button = new LayoutElement.ImageButton(bitmap);
                        // A click logs the CROSSPROMOTION_ANDROID stat before opening
                        // ANDROID_APP_LINK, so the stat is written before the link call runs.
                        button.setHitAction(new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CROSSPROMOTION_ANDROID);
                                MapScreen.getGameEngine().openLink(GameConstants.ANDROID_APP_LINK);
                            }
                        }, true);
                        container.add(button);
                    }
                }));
                // The second image loads synchronously and gets no hit action, so only the first
                // image reacts to clicks.
                row.add(MapScreen.getGameEngine().getImageManager()
                        .loadLayoutImage(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F),
                        (char) Math.abs(98), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(103L), (char) Math.abs(101), (char) Math.abs(95),
                        (char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(112L), 's',
                        (char) (int) Math.abs(116.0F), 'o', (char) Math.abs(114), 'e', (char) (int) Math.abs(95.0F),
                        (char) (int) Math.abs(115L), 'o', 'o', 'n', (char) (int) Math.abs(46.0), 'p',
                        (char) (int) Math.abs(110.0), 'g'})));

                layout.add(row);
            }

            // Whichever layout was built is wrapped in one FramedWindow; from here both branches
            // share the same path.
            final FramedWindow window = new FramedWindow(layout, (short)50, (short)50);
            // The show callback starts the timed check that removes the window if it is still
            // active.
            window.setShowCallback(new ScheduledCheckAction(this, window));
            // In this branch, hiding the window is what releases the menu's busy flag: after a
            // debug log the callback runs clearQuit.
            window.setHideCallback(new Callback() {
				@Override
				public void perform() { Log.debug(new String(new char[]{'E', 'x', 'i', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                            (char) Math.abs(112), (char) Math.abs(114), 'o', (char) (int) Math.abs(109.0),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), 'i',
                            (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32.0), (char) Math.abs(100),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), ' ',
                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), 'd', (char) Math.abs(101)})); clearQuit.perform(); }
            });
            // Called only after both callbacks are set, so the show callback is already in place
            // when the window appears.
            window.addToScreen();
        }
        else {
            // With a session active the promotion is skipped and the flag is released directly.
            clearQuit.perform();
        }
    }
}
