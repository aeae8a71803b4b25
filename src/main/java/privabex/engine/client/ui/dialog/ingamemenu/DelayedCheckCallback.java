/*
 * Game-loop task created by ScheduledCheckAction that removes the promotion window if it is still
 * showing. It logs the window's active state for debugging and acts only when the window is
 * active.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Log;

class DelayedCheckCallback implements GameLoop.LoopTask {
    /**
     * Gives access to the FramedWindow held by ScheduledCheckAction; the task keeps no window of
     * its own.
     */
    final ScheduledCheckAction scheduled;

    DelayedCheckCallback(ScheduledCheckAction scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public void run(GameLoop loop) {
        Log.debug(new String(new char[]{'E', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(105.0), 't', ' ', 'p',
                (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(109), 'o', (char) Math.abs(116), 'i',
                (char) (int) Math.abs(111.0F), 'n', ' ', 't', (char) Math.abs(105), 'm', 'e', 'r',
                (char) (int) Math.abs(32.0), 'e', 'x', 'p', (char) (int) Math.abs(105.0), (char) Math.abs(114), 'e',
                'd', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), (char) Math.abs(100), 'i',
                (char) (int) Math.abs(97.0), 'l', 'o', (char) Math.abs(103), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                (char) Math.abs(115), (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(119L),
                (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), '=', ' '})
                + scheduled.window.isActive());
        // The isActive check skips removal when the window is already off screen, for instance
        // after the player dismissed it first.
        if (scheduled.window.isActive()) {
            scheduled.window.removeFromScreen();
        }
    }
}
