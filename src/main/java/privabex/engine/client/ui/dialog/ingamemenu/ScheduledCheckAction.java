/*
 * Show callback of the promotion window: it logs that the close timer is starting and creates a
 * game loop that runs DelayedCheckCallback. The window is kept in a field so that task can test
 * and remove it; the promo argument is accepted but not stored.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class ScheduledCheckAction implements Callback {
    /**
     * Read by DelayedCheckCallback through its reference to this action.
     */
    final FramedWindow window;

    ScheduledCheckAction(BuildCrossPromoDialogAction promo, FramedWindow window) {
        this.window = window;
    }

    @Override
    public void perform() {
        // Each call creates a new game loop, so showing the window more than once starts a
        // separate timer each time.
        Log.debug(new String(new char[]{'S', (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(114.0F), (char) Math.abs(116), 'i', 'n', (char) Math.abs(103),
                (char) (int) Math.abs(32L), 't', 'i', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(114.0F), ' ', 't', 'o', (char) (int) Math.abs(32.0), (char) Math.abs(99),
                (char) (int) Math.abs(108L), 'o', (char) Math.abs(115), (char) (int) Math.abs(101L),
                (char) Math.abs(32), (char) Math.abs(101), (char) (int) Math.abs(120.0), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(116L), ' ', 'p', 'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F)}));
        // close the window after five seconds if it is still showing
        MapScreen.getGameEngine().createGameLoop(new DelayedCheckCallback(this)).setSpeed(5000);
    }
}
