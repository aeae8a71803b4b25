/*
 * Measures wall-clock milliseconds since construction or the last restart, excluding time reported
 * through DelayEvent.
 */
package privabex.engine.client.util.w;

import privabex.engine.client.event.model.DelayEvent;

public class Stopwatch
{
    private long startTime;
    private long pausedTotal;
    
    public Stopwatch(boolean stopOnPause)
    {
        restart();
        
        DelayEvent.subscribe(new DelayEvent.Handler()
        {
            @Override
            public void onDelay(DelayEvent e)
            {
                // Each delay event adds its length; the stopOnPause flag is only handed on to
                // subscribe.
                pausedTotal += e.getDelay();
            }
        }, stopOnPause);
    }
    
    public long elapsed()
    {
        long raw = System.currentTimeMillis();
        
        // Started at 1000 and read at 6000 with 1500 ms of delays, this returns 3500.
        return raw - (startTime + pausedTotal);
    }
    
    public void restart()
    {
        startTime = System.currentTimeMillis();
        pausedTotal = 0;
    }
}
