/*
 * Runs a popup flow through native calls and reports the outcome through three callbacks. start
 * opens the popup at the subclass's getPath with the sizes from getWidth and getHeight. Unless
 * blocking is set, it also shows a full-screen waiting dialog with a Cancel button. A polling loop
 * watches whether the popup is open and reads the parameters the native side exposes; a second
 * loop then picks a callback from those parameters. A separate slower loop checks whether the
 * popup ever opened and, if not, shows a dialog whose link reopens it from a click. cancel stops
 * polling, removes the dialog and clears the native parameters.
 */
package privabex.engine.client.integration.facebook.old.directurl;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.QueryParameters;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.UrlEncoder;

abstract class FacebookFlow {
    /**
     * Cache of the native name/value pairs. It stays null until getParameterCount returns a
     * positive count, so until then each read asks the native side again. Once filled, this class
     * never rebuilds it, so later native changes are not seen here.
     */
    private Map<String, String> parameters;
    /**
     * Set to true by the polling loop the first time the native side reports the popup open. It is
     * never set back to false in this class. The close check, the blocked-popup check and the
     * click follow-up all depend on it.
     */
    boolean windowOpened;
    /**
     * The polling loop created by start. cancel pauses it, so start must run before cancel.
     */
    private GameLoop loader;
    /**
     * The waiting dialog, created only when start is called with blocking false. Otherwise it
     * stays null, which cancel checks for.
     */
    private FramedWindow dialog;

    private static native void closeWindow();

    /**
     * Lets the Cancel button handler close the popup through the native closeWindow.
     */
    static void closeFacebookWindow() {
        closeWindow();
    }

    /**
     * Pausing the loop first means the branch that called cancel does not run again on the next
     * tick. Only the native parameters are cleared; the cached map is kept, which the callback
     * loop in start relies on. The popup itself is not closed here.
     */
    final void cancel() {
        loader.pause();
        if (null != dialog) {
            dialog.removeFromScreen();
        }
        removeParameters();
    }

    /**
     * Number of parameters the native side holds; getParameterName is read for indexes 0 to count
     * - 1.
     */
    private static native int getParameterCount();

    private static native String getParameterName(int index);

    private static native String getParameterValue(final String name);

    /**
     * Polled on every tick of the polling loop, and checked again by the Cancel button before
     * closing.
     */
    private static native boolean isFacebookWindowOpen();

    /**
     * Height comes before width here, matching the call in start's openWindow callback.
     */
    private static native void openFacebookWindow(final String url, final int height, final int width);

    private static native void removeParameters();

    /**
     * Joins the current protocol, a fixed host-and-path literal and GameConstants.URL_SUFFIX. The
     * whole joined link, protocol included, is passed to UrlEncoder.encode.
     */
    String getUrl() {
        final String fullLink = QueryParameters.getProtocol() + new String(new char[]{'/', '/', 'w', (char) (int) Math.abs(119.0F),
                (char) Math.abs(119), (char) Math.abs(46), (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) Math.abs(115),
                (char) (int) Math.abs(116.0), (char) Math.abs(97), (char) Math.abs(103), 'a',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) Math.abs(115),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(46.0), 'c',
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0), (char) Math.abs(47),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), 'y',
                (char) (int) Math.abs(47L)}) + GameConstants.URL_SUFFIX;
        return UrlEncoder.encode(fullLink);
    }

    /**
     * Subclasses supply the address handed to openFacebookWindow.
     */
    abstract String getPath();

    /**
     * Default popup width passed to openFacebookWindow; subclasses may override it together with
     * getHeight.
     */
    int getWidth() {
        return 430;
    }

    int getHeight() {
        return 800;
    }

    /**
     * The first call that finds a positive native count copies every pair into the map and then
     * closes the popup. Calls made while the count is 0 return null and leave the map null, so a
     * later call tries again. For example, a count of 2 stores the names at indexes 0 and 1, logs
     * both pairs and closes the popup once. After that, every lookup is served from the map.
     */
    String getParameter(final String name) {
        if (null == parameters) {
            final int count = getParameterCount();
            if (count > 0) {
                parameters = new HashMap<String, String>();
                for (int i = 0; i < count; ++i) {
                    final String n = getParameterName(i);
                    String v = getParameterValue(n);
                    // Logs each pair with its value in single quotes, so an empty value can be
                    // told apart in the log.
                    Log.debug(n + new String(new char[]{' ', '=', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(39.0)}) + v + new String(new char[]{(char) Math.abs(39)}));
                    // An empty value and one fixed literal value are both stored as null. Callers
                    // that compare a fixed literal against the result with equals therefore treat
                    // these the same as a missing name.
                    if (new String(new char[0]).equals(v)
                            || new String(new char[]{(char) (int) Math.abs(110L), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(108L), 'l'}).equals(v)) {
                        v = null;
                    }
                    // If the native side reports the same name twice, the later index overwrites
                    // the earlier one.
                    parameters.put(n, v);
                }
                // Closing is tied to the first successful read, so any caller that first finds
                // parameters, including the polling loop checking the cancelled flag, also closes
                // the popup.
                FacebookFlow.closeWindow();
            }
        }
        if (null != parameters) {
            return parameters.get(name);
        }
        return null;
    }

    /**
     * blocking only controls whether the waiting dialog is shown; the polling and blocked-popup
     * loops are created either way. onSuccess is called without a null check, so it must not be
     * null if a success can occur. onCancel and onFailure may be null.
     */
    void start(final Callback onSuccess, final Callback onCancel, final Callback onFailure, final boolean blocking) {
        // Polls the popup state until the flow completes or the user closes the window
        loader = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(final GameLoop loop) {
                try {
                    // This branch only records the opening, so the close and cancelled checks
                    // start on the following ticks.
                    if (!windowOpened && isFacebookWindowOpen()) {
                        FacebookFlow.this.windowOpened = true;
                    } else if (FacebookFlow.this.windowOpened && !isFacebookWindowOpen()
                            && !new String(new char[]{'t', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(101L)}).equals(getParameter(GameConstants.PARAM_CANCELLED))) {
                        // Reached when the popup had been seen open, is now closed, and the
                        // cancelled parameter does not match the fixed literal, including when it
                        // is missing. The stat is logged and cancel pauses this loop, so onCancel
                        // runs once for this case.
                        Log.debug(new String(new char[]{(char) (int) Math.abs(85.0), 's', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(99.0F), 'l', 'o', (char) (int) Math.abs(115.0),
                                (char) Math.abs(101), 'd', (char) (int) Math.abs(32.0), 'f',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(101),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(111.0), 'k', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(119.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(100.0),
                                (char) (int) Math.abs(111L), (char) Math.abs(119), ' ', (char) (int) Math.abs(119.0),
                                'i', (char) Math.abs(116), (char) (int) Math.abs(104.0F), (char) Math.abs(111),
                                (char) Math.abs(117), (char) (int) Math.abs(116L), ' ', 'c', (char) Math.abs(111),
                                (char) (int) Math.abs(109L), (char) Math.abs(112), 'l', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), (char) Math.abs(119)}));
                        Stats.logResource(Stats.StatsResource.FACEBOOK_FLOW_CLOSED);
                        cancel();
                        if (null != onCancel) {
                            onCancel.perform();
                        }

                    } else if (new String(new char[]{'t', (char) (int) Math.abs(114.0), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(101.0)}).equals(getParameter(GameConstants.PARAM_CANCELLED))) {
                        // Reached when the cancelled parameter matches the literal, whether or not
                        // the popup is still open. If the popup was seen open and has closed, the
                        // branch above is skipped because its literal check fails, and control
                        // falls through to here.
                        Log.debug(new String(new char[]{(char) (int) Math.abs(70.0), 'a', 'c', (char) (int) Math.abs(101.0),
                                'b', 'o', (char) Math.abs(111), 'k', (char) Math.abs(32), (char) (int) Math.abs(102L),
                                'l', 'o', 'w', (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(111L), 'm',
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), (char) Math.abs(101), 't',
                                'e'}));
                        // cancel runs before the callbacks are chosen. The success and retry
                        // lookups below still work because the map was filled by the getParameter
                        // call in the condition above, and cancel only clears the native copy.
                        cancel();

                        // The callbacks are chosen and run from a separate loop created with speed
                        // 500, not from inside this polling tick.
                        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(final GameLoop loop) {
                                Log.debug(new String(new char[]{(char) Math.abs(73), (char) Math.abs(110),
                                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(107.0), 'i', (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) Math.abs(102), 'l',
                                        (char) (int) Math.abs(111L), (char) Math.abs(119), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(99.0F), 'a', (char) Math.abs(108),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98.0), (char) Math.abs(97),
                                        'c', 'k', (char) (int) Math.abs(115L)}));
                                // A missing or nulled success parameter compares unequal, so it
                                // counts as false.
                                final boolean success = new String(new char[]{(char) Math.abs(116), (char) Math.abs(114),
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(101.0F)})
                                        .equals(getParameter(GameConstants.PARAM_SUCCESS));
                                Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(117L),
                                        (char) Math.abs(99), 'c', 'e', 's', (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), (char) Math.abs(32)})
                                        + success);
                                // Success takes priority over retry. For example, with success
                                // missing and retry matching the literal, onCancel runs; with
                                // neither matching, onFailure runs when it is not null.
                                if (success) {
                                    onSuccess.perform();
                                } else if (new String(new char[]{(char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(114.0F), 'u', (char) Math.abs(101)})
                                        .equals(getParameter(GameConstants.PARAM_RETRY))) {
                                    if (null != onCancel) {
                                        onCancel.perform();
                                    }
                                } else if (null != onFailure) {
                                    onFailure.perform();
                                }
                                Log.debug(new String(new char[]{'D', (char) (int) Math.abs(111L), (char) Math.abs(110),
                                        (char) (int) Math.abs(101.0)}));
                            }
                        }).setSpeed(500);
                    }
                } catch (Throwable e) {
                    // The loop is paused before rethrowing so the failing tick is not repeated.
                    // The original throwable is kept as the cause.
                    loop.pause();
                    throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r',
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(32L), 'p', 'o', (char) (int) Math.abs(108L), 'l',
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'o', 'r',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(70.0), (char) Math.abs(97), 'c', 'e',
                            (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0),
                            (char) Math.abs(107), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0),
                            (char) Math.abs(108), (char) (int) Math.abs(111.0), (char) (int) Math.abs(119.0F),
                            (char) (int) Math.abs(32.0), 'c', (char) Math.abs(111), (char) (int) Math.abs(109.0), 'p',
                            'l', (char) (int) Math.abs(101L), (char) Math.abs(116), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(44.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                            'r', (char) Math.abs(109), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), (char) Math.abs(110),
                            (char) (int) Math.abs(103.0), ' ', 'p', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(108.0), 'l', 'i', 'n', (char) Math.abs(103)}), e);
                }
            }
        });
        // Rate of the polling loop; its unit is whatever GameLoop.setFrameRate uses.
        loader.setFrameRate(500);

        if (!blocking) {
            // Full-screen waiting dialog shown only for non-blocking flows; the two shorts are
            // passed straight to FramedWindow.
            dialog = new FramedWindow(null, (short) 50, (short) 50) {
                // Records whether the game was already suspended when the dialog was shown, so
                // removing the dialog only unpauses a game that this dialog paused.
                private boolean frozen;

                {
                    enableFullScreen();
                    final StackLayout stackLayout = new StackLayout();
                    stackLayout.centerHorizontally();
                    stackLayout.add(new TextElement(new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(97L),
                            'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), 'n', 'g',
                            (char) (int) Math.abs(32.0F), 'f', 'o', 'r', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(70L), 'a', 'c', 'e', (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0), 'k',
                            (char) (int) Math.abs(32.0F), '.', (char) Math.abs(46), (char) (int) Math.abs(46.0F),
                            (char) Math.abs(60), (char) Math.abs(98), (char) Math.abs(114), '/',
                            (char) (int) Math.abs(62.0F), '(', (char) Math.abs(79), 'p', (char) (int) Math.abs(101.0F),
                            'n', (char) Math.abs(115), ' ', (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                            (char) Math.abs(32), 'a', ' ', 'n', (char) Math.abs(101), (char) (int) Math.abs(119.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F), 'i',
                            (char) (int) Math.abs(110.0F), (char) Math.abs(100), (char) (int) Math.abs(111L),
                            (char) Math.abs(119), ')'})));

                    stackLayout.add(new TextElement(new String(new char[]{(char) Math.abs(60), 'b', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(47.0), (char) (int) Math.abs(62.0F)})));
                    // Image loaded from a fixed resource path through the image manager and placed
                    // between the text elements.
                    stackLayout.add(MapScreen.getImageManager().loadLayoutImage(new String(new char[]{'/', (char) (int) Math.abs(103L), 'f', 'x', (char) Math.abs(47),
                            (char) Math.abs(112), (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(114L), 'e', (char) Math.abs(115), (char) (int) Math.abs(115L), '_',
                            (char) (int) Math.abs(98.0F), 'a', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(46L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(102.0)})));

                    stackLayout.add(new TextElement(new String(new char[]{(char) (int) Math.abs(60L), (char) (int) Math.abs(98L),
                            (char) (int) Math.abs(114.0), '/', (char) (int) Math.abs(62.0F)})));
                    // Cancel button with width 100. Its handler mirrors the user-closed path but
                    // runs on demand.
                    stackLayout.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{'C',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0), 'c', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(108.0)}), 100, new Callback() {
                        @Override
                        public void perform() {
                            // The popup is closed only if the native side reports it open. cancel
                            // then removes this dialog, which runs the overridden removeFromScreen
                            // and undoes the pause.
                            if (isFacebookWindowOpen()) {
                                FacebookFlow.closeFacebookWindow();
                            }
                            FacebookFlow.this.cancel();
                            if (null != onCancel) {
                                onCancel.perform();
                            }
                        }
                    })));
                    stackLayout.add(new TextElement(new String(new char[]{(char) (int) Math.abs(60.0F),
                            (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0F), '/', (char) Math.abs(62)})));
                    setLayout(stackLayout);
                }

                @Override
                public void addToScreen() {
                    // The assignment inside the condition stores the suspended state before
                    // deciding whether to apply the pause.
                    if (!(frozen = PrivabexEngineCoreLoader.getInstance().isGameSuspended())) {
                        MapScreen.getInstance().applyPause(true, true);
                    }
                    super.addToScreen();
                }

                @Override
                public void removeFromScreen() {
                    // The dialog is removed first; the game is then unpaused only if addToScreen
                    // was the one that paused it.
                    super.removeFromScreen();
                    if (!frozen) {
                        MapScreen.getInstance().applyPause(false, true);
                    }
                }
            };
            // Showing the dialog goes through the overridden addToScreen, which pauses the game
            // when it is not already suspended.
            dialog.addToScreen();
        }

        // Held in a variable so the click handler in the blocked-popup dialog can reopen the popup
        // with the same path and size.
        final Callback openWindow = new Callback() {
            @Override
            public void perform() {
                openFacebookWindow(getPath(), getHeight(), getWidth());
            }
        };
        // The first attempt to open the popup happens right away, before the blocked-popup check
        // below has had a chance to run.
        openWindow.perform();

        // If the popup never opened it was most likely blocked, so offer a link that opens it from a click
        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(final GameLoop loop) {
                // windowOpened is only set by the polling loop, so this check relies on the
                // polling loop having seen the popup open within this loop's slower speed of 2000.
                if (!windowOpened) {
                    Stats.logResource(Stats.StatsResource.FACEBOOK_FLOW_BLOCKED);

                    // Unlike the waiting dialog, this dialog does not pause or unpause the game.
                    new FramedWindow(null, (short) 50, (short) 50) {
                        {
                            enableFullScreen();
                            final StackLayout sl = new StackLayout();
                            sl.centerHorizontally();
                            sl.add(new TextElement(new String(new char[]{'F', 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(98.0), 'o', (char) (int) Math.abs(111.0), (char) (int) Math.abs(107.0), ' ',
                                    (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(112L), 'u', 'p', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), ' ',
                                    (char) Math.abs(98), 'l', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99.0), 'k', 'e',
                                    (char) (int) Math.abs(100.0), ',', (char) (int) Math.abs(32L), 'p', (char) Math.abs(108),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(101.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0), 'i',
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), ' ', 't', (char) Math.abs(104), 'e',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(105), (char) Math.abs(110),
                                    'k', (char) Math.abs(32), 'b', (char) (int) Math.abs(101L), (char) Math.abs(108), 'o',
                                    (char) (int) Math.abs(119.0), (char) (int) Math.abs(58.0)})));
                            sl.add(new TextElement(new String(new char[]{'<', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(47.0F), (char) (int) Math.abs(62.0)})));
                            // The link's handler reopens the popup from a user click.
                            TextElement.TextLink link = new TextElement.TextLink(new String(new char[]{(char) (int) Math.abs(65L),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L),
                                    (char) Math.abs(119), (char) Math.abs(32), 'F', 'a', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(98.0), (char) Math.abs(111), 'o',
                                    (char) Math.abs(107), (char) Math.abs(32), 'p', (char) (int) Math.abs(111L), 'p',
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(112L)}), new TextElement.ClickHandler() {
                                // Guards against repeated clicks, so only one reopen and one
                                // follow-up loop are started per dialog.
                                boolean clicked;

                                @Override
                                public void onClick(final Position cellHit, final Position pointHit) {
                                    if (clicked) {
                                        return;
                                    }
                                    clicked = true;
                                    // The dialog is removed before reopening so it does not stay
                                    // on screen over the new popup.
                                    removeFromScreen();

                                    openWindow.perform();
                                    // Follow-up check for the reopened popup. If it still has not
                                    // been seen open, the flow is cancelled and onCancel runs. If
                                    // the cancelled parameter matches the literal, only the stat
                                    // is logged, because the polling loop still handles the
                                    // callbacks.
                                    MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                        @Override
                                        public void run(final GameLoop loop) {
                                            if (!windowOpened) {
                                                // This pauses the main polling loop and removes the
                                                // waiting dialog, so no later tick can call
                                                // onSuccess or onFailure for this flow.
                                                cancel();
                                                if (null != onCancel) {
                                                    onCancel.perform();
                                                }
                                            } else if (new String(new char[]{(char) Math.abs(116), 'r', (char) Math.abs(117), (char) (int) Math.abs(101L)})
                                                    .equals(getParameter(GameConstants.PARAM_CANCELLED))) {
                                                Stats.logResource(Stats.StatsResource.FACEBOOK_FLOW_COMPLETE_AFTER_BLOCKED);
                                            }
                                        }
                                    }).setSpeed(2000);

                                }
                            });
                            sl.add(new TextElement(link));
                            setLayout(sl);
                        }
                    }.addToScreen();
                }
            }
        }).setSpeed(2000);
    }
}
