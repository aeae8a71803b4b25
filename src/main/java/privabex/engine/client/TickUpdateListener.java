/*
 * Shifts game timestamps forward by the length of a reported delay so that the delayed time is not
 * counted. It moves a positive loader start time, the last collection time of every property in
 * the profile, and the ambush time of each aggressive gangster on the map. All of these are
 * reached through the startup task's chain to the loader. If the profile was saved during the
 * delay, only the time since that save is applied to properties and gangsters.
 */
package privabex.engine.client;

import java.util.Iterator;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.Log;

class TickUpdateListener implements DelayEvent.Handler
{
    /**
     * Startup task whose configTask.loadCallback.outer.loader chain gives access to the start
     * time, profile and map screen adjusted here.
     */
    final GameStartupTask task;

    TickUpdateListener(GameStartupTask task)
    {
        this.task = task;
    }

    // Moves property collection times and gangster timers forward by the delay, counting only the part after the profile timestamp
    @Override
    public void onDelay(DelayEvent event)
    {
        // Only a positive start time is shifted; zero or a negative value stays unchanged. The
        // start time always moves by the full delay, with no cut-off at the last save.
        if (this.task.configTask.loadCallback.outer.loader.startTime > 0L)
        {
            this.task.configTask.loadCallback.outer.loader.startTime += event.getDelay();
        }

        // Properties are skipped when no profile is loaded or the profile owns none.
        if (this.task.configTask.loadCallback.outer.loader.getProfile() != null && !this.task.configTask.loadCallback.outer.loader.getProfile().getProperties().isEmpty())
        {
            // By default the whole delay counts as elapsed time.
            long elapsed = event.getDelay();

            // This is true when the last save falls inside the delay window. For example, with a
            // 60000 ms delay and a save made 20000 ms ago, the window starts 60000 ms ago, the
            // save is later, and elapsed becomes 20000 ms.
            if (this.task.configTask.loadCallback.outer.loader.getProfile().getLastSaved() > System.currentTimeMillis() - event.getDelay())
            {
                // Only the span after the save is applied, since the time before it is treated as
                // already settled by the save.
                elapsed = System.currentTimeMillis() - this.task.configTask.loadCallback.outer.loader.getProfile().getLastSaved();
                // Elapsed is reported in whole seconds by integer division, so 20500 ms is logged
                // as 20.
                Log.debug((new StringBuilder()).append(new String(new char[] {(char)Math.abs(71L), (char)Math.abs(97.0D), (char)Math.abs(109.0D), (char)Math.abs((char)101), (char)Math.abs(32L), (char)Math.abs(119.0D), (char)Math.abs(97.0D), (char)Math.abs(115.0D), (char)Math.abs(32L), (char)Math.abs(115L), (char)Math.abs(97.0D), (char)Math.abs(118L), (char)Math.abs(101.0D), (char)Math.abs(100L), (char)Math.abs((char)32), (char)Math.abs(100L), (char)Math.abs(117L), (char)Math.abs((char)114), (char)Math.abs(105L), (char)Math.abs((char)110), (char)Math.abs(103L), (char)Math.abs((char)32), (char)Math.abs(112.0F), (char)Math.abs(97L), (char)Math.abs(117L), (char)Math.abs(115L), (char)Math.abs(101.0D), (char)Math.abs((char)44), (char)Math.abs(32.0D), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs(108L), (char)Math.abs(121L), (char)Math.abs(32), (char)Math.abs(97.0D), (char)Math.abs(100.0F), (char)Math.abs(100L), (char)Math.abs(105L), (char)Math.abs(110.0F), (char)Math.abs(103L), (char)Math.abs((char)32)})).append(elapsed / 1000L).append((new String(new char[] {(char)Math.abs(32.0F), (char)Math.abs((char)115), (char)Math.abs(101.0D), (char)Math.abs(99L), (char)Math.abs((char)111), (char)Math.abs(110.0D), (char)Math.abs((char)100), (char)Math.abs(40.0F), (char)Math.abs((char)115), (char)Math.abs((char)41), (char)Math.abs(32L), (char)Math.abs((char)115), (char)Math.abs((char)105), (char)Math.abs(110.0F), (char)Math.abs(99L), (char)Math.abs((char)101), (char)Math.abs(32.0D), (char)Math.abs(115.0D), (char)Math.abs(97L), (char)Math.abs(118L), (char)Math.abs((char)101), (char)Math.abs(32L), (char)Math.abs((char)116), (char)Math.abs((char)111), (char)Math.abs((char)32), (char)Math.abs(99.0D), (char)Math.abs((char)111), (char)Math.abs((char)108), (char)Math.abs(108L), (char)Math.abs(101.0D), (char)Math.abs(99L), (char)Math.abs(116.0F), (char)Math.abs(105.0D), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs((char)32), (char)Math.abs(116.0D), (char)Math.abs(105.0F), (char)Math.abs(109L), (char)Math.abs(101.0D), (char)Math.abs(114.0F), (char)Math.abs((char)115)}))).toString());
            }
            else
            {
                // Logs the full delay in whole seconds together with the number of properties
                // about to be adjusted.
                Log.debug((new StringBuilder()).append((new String(new char[] {(char)Math.abs((char)65), (char)Math.abs(100.0D), (char)Math.abs((char)100), (char)Math.abs(105.0F), (char)Math.abs(110.0F), (char)Math.abs(103.0F), (char)Math.abs((char)32)}))).append(elapsed / 1000L).append((new String(new char[] {(char)Math.abs(32L), (char)Math.abs((char)115), (char)Math.abs(101.0D), (char)Math.abs(99L), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs(100.0F), (char)Math.abs((char)115), (char)Math.abs(32L), (char)Math.abs((char)116), (char)Math.abs((char)111), (char)Math.abs(32.0D)}))).append(this.task.configTask.loadCallback.outer.loader.getProfile().getProperties().size()).append(
                    (new String(new char[] {(char)Math.abs(32.0D), (char)Math.abs((char)112), (char)Math.abs((char)114), (char)Math.abs((char)111), (char)Math.abs(112.0F), (char)Math.abs(101.0D), (char)Math.abs((char)114), (char)Math.abs((char)116), (char)Math.abs(121L), (char)Math.abs((char)32), (char)Math.abs(99L), (char)Math.abs((char)111), (char)Math.abs((char)108), (char)Math.abs((char)108), (char)Math.abs(101.0D), (char)Math.abs(99L), (char)Math.abs((char)116), (char)Math.abs(105.0F), (char)Math.abs((char)111), (char)Math.abs((char)110), (char)Math.abs(32L), (char)Math.abs((char)116), (char)Math.abs(105.0D), (char)Math.abs((char)109), (char)Math.abs(101.0F), (char)Math.abs((char)115), (char)Math.abs((char)116), (char)Math.abs((char)97), (char)Math.abs((char)109), (char)Math.abs((char)112), (char)Math.abs(40L), (char)Math.abs((char)115), (char)Math.abs(41L)}))).toString());
            }

            PropertyOwnership ownership;

            // The loop's update clause adds elapsed to each ownership's last collection time right
            // after the body fetches it. Every property moves by the same amount, so its next
            // collection comes that much later.
            for (Iterator iterator = this.task.configTask.loadCallback.outer.loader.getProfile().getProperties().iterator(); iterator.hasNext();
                    ownership.setLastCollection(ownership.getLastCollection() + elapsed))
            {
                ownership = (PropertyOwnership)iterator.next();
            }
        }

        // Runs independently of the property block. It reads the profile without a null check of
        // its own, so it expects a profile to be loaded whenever a map screen exists.
        if (this.task.configTask.loadCallback.outer.loader.getMapScreen() != null)
        {
            // Elapsed is worked out again with the same save-window rule. The clock is read
            // afresh, so the result can differ by a few milliseconds from the value used for
            // properties.
            long elapsed = event.getDelay();

            if (this.task.configTask.loadCallback.outer.loader.getProfile().getLastSaved() > System.currentTimeMillis() - event.getDelay())
            {
                elapsed = System.currentTimeMillis() - this.task.configTask.loadCallback.outer.loader.getProfile().getLastSaved();
                Log.debug((new StringBuilder()).append(new String(new char[] {'G', (char)Math.abs(97.0D), (char)Math.abs(109.0D), (char)Math.abs((char)101), (char)Math.abs(32.0D), (char)Math.abs(119L), (char)Math.abs(97.0F), (char)Math.abs(115.0D), (char)Math.abs(32), (char)Math.abs((char)115), (char)Math.abs((char)97), (char)Math.abs(118L), (char)Math.abs((char)101), (char)Math.abs(100.0F), (char)Math.abs(32), (char)Math.abs(100.0D), (char)Math.abs(117.0D), (char)Math.abs((char)114), (char)Math.abs((char)105), (char)Math.abs((char)110), (char)Math.abs(103.0F), (char)Math.abs(32.0D), (char)Math.abs((char)112), (char)Math.abs((char)97), (char)Math.abs(117.0D), (char)Math.abs(115L), (char)Math.abs((char)101), (char)Math.abs(44.0F), (char)Math.abs(32), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs(108L), (char)Math.abs(121L), (char)Math.abs(32L), (char)Math.abs((char)97), (char)Math.abs(100.0F), (char)Math.abs(100L), (char)Math.abs(105.0D), (char)Math.abs((char)110), (char)Math.abs(103.0F), (char)Math.abs(32L)})).append(elapsed / 1000L).append((new String(new char[] {(char)Math.abs(32), (char)Math.abs((char)115), (char)Math.abs(101.0D), (char)Math.abs(99L), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs(100.0D), (char)Math.abs(40), (char)Math.abs((char)115), (char)Math.abs(41L), (char)Math.abs(32), (char)Math.abs((char)115), (char)Math.abs(105.0F), (char)Math.abs(110.0D), (char)Math.abs(99L), (char)Math.abs((char)101), (char)Math.abs(32.0F), (char)Math.abs((char)115), (char)Math.abs(97L), (char)Math.abs(118L), (char)Math.abs((char)101), (char)Math.abs(32.0D), (char)Math.abs((char)116), (char)Math.abs(111L), (char)Math.abs(32.0F), (char)Math.abs(100.0D), (char)Math.abs((char)101), (char)Math.abs(97L), (char)Math.abs(108L), (char)Math.abs((char)101), (char)Math.abs((char)114), (char)Math.abs(32), (char)Math.abs((char)112), (char)Math.abs((char)111), (char)Math.abs((char)115), (char)Math.abs((char)105), (char)Math.abs((char)116), (char)Math.abs((char)105), (char)Math.abs((char)111), (char)Math.abs((char)110), (char)Math.abs(32.0F), (char)Math.abs((char)104L), (char)Math.abs(101.0D), (char)Math.abs((char)108), (char)Math.abs((char)100), (char)Math.abs(32), (char)Math.abs(116.0F), (char)Math.abs(105.0F), (char)Math.abs(109.0D), (char)Math.abs(101.0F), (char)Math.abs(115)}))).toString());
            }
            else
            {
                Log.debug((new StringBuilder()).append((new String(new char[] {(char)Math.abs((char)65), (char)Math.abs(100.0F), (char)Math.abs((char)100), (char)Math.abs((char)105), (char)Math.abs(110.0D), (char)Math.abs(103L), (char)Math.abs(32.0D)}))).append(elapsed / 1000L).append((new String(new char[] {(char)Math.abs(32.0D), (char)Math.abs((char)115), (char)Math.abs((char)101), (char)Math.abs(99L), (char)Math.abs((char)111), (char)Math.abs(110.0F), (char)Math.abs(100.0D), (char)Math.abs(115.0F), (char)Math.abs(32L), (char)Math.abs((char)116), (char)Math.abs((char)111), (char)Math.abs(32.0D), (char)Math.abs((char)100.0F), (char)Math.abs(101.0D), (char)Math.abs(97L), (char)Math.abs(108L), (char)Math.abs(101.0D), (char)Math.abs((char)114), (char)Math.abs(32), (char)Math.abs((char)112), (char)Math.abs(111L), (char)Math.abs((char)115), (char)Math.abs((char)105), (char)Math.abs(116.0F), (char)Math.abs((char)105), (char)Math.abs((char)111), (char)Math.abs((char)110), (char)Math.abs(32), (char)Math.abs((char)104L), (char)Math.abs((char)101), (char)Math.abs(108L), (char)Math.abs((char)100), (char)Math.abs((char)32L), (char)Math.abs(116.0F), (char)Math.abs((char)105), (char)Math.abs(109.0D), (char)Math.abs((char)101.0F), (char)Math.abs(115.0D), (char)Math.abs((char)116), (char)Math.abs(97L), (char)Math.abs(109L), (char)Math.abs((char)112), (char)Math.abs((char)115)}))).toString());
            }

            AI ai;

            // Walks every AI on the map screen's current map.
            for (Iterator iterator = this.task.configTask.loadCallback.outer.loader.getMapScreen().getMap().getAis().iterator(); iterator.hasNext();)
            {
                ai = (AI)iterator.next();

                // Only Gangster instances that report isAggressive are extended. Other AI types
                // and non-aggressive gangsters keep their timers.
                if (ai instanceof Gangster && ((Gangster)ai).isAggressive())
                {
                    ((Gangster)ai).extendAmbushTime(elapsed);
                }
            }
        }
    }
}
