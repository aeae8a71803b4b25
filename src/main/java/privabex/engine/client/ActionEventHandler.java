/*
 * Reacts to a signal event by writing a debug log line and then asking the loader to redraw its
 * viewport. It reaches the loader through the startup task's configTask.loadCallback.outer chain
 * and keeps no other state.
 */
package privabex.engine.client;

import privabex.engine.client.event.model.SignalEvent;
import privabex.engine.client.util.Log;

class ActionEventHandler implements SignalEvent.Handler
{
    /**
     * Startup task whose configTask.loadCallback.outer.loader chain leads to the loader that is
     * redrawn on each signal.
     */
    final GameStartupTask task;

    ActionEventHandler(GameStartupTask task)
    {
        this.task = task;
    }

    @Override
    public void onSignal(SignalEvent event)
    {
        // The log line is written before the redraw, so it is already recorded even if the redraw
        // below throws.
        Log.debug((new String(new char[] {(char)Math.abs(67), (char)Math.abs(97), (char)Math.abs(110.0D), (char)Math.abs(118L), (char)Math.abs(97.0F), (char)Math.abs((char)115), (char)Math.abs(32L), (char)Math.abs((char)114), (char)Math.abs(101), (char)Math.abs((char)115), (char)Math.abs(116.0D), (char)Math.abs((char)111), (char)Math.abs(114.0F), (char)Math.abs(101.0D), (char)Math.abs((char)100), (char)Math.abs(44.0F), (char)Math.abs(32L), (char)Math.abs((char)117), (char)Math.abs(112.0F), (char)Math.abs(100L), (char)Math.abs(97.0F), (char)Math.abs((char)116), (char)Math.abs(105.0F), (char)Math.abs((char)110), (char)Math.abs(103L), (char)Math.abs(32.0F), (char)Math.abs(109.0F), (char)Math.abs((char)97), (char)Math.abs(105.0D), (char)Math.abs(110.0F), (char)Math.abs((char)32), (char)Math.abs((char)99), (char)Math.abs(97.0D), (char)Math.abs(110.0D), (char)Math.abs(118.0F), (char)Math.abs(97.0D), (char)Math.abs((char)115)})));
        this.task.configTask.loadCallback.outer.loader.redrawViewport();
    }
}
