/*
 * Base class for tasks driven by a lazily created engine GameLoop, which calls the final run
 * method while subclasses supply onTick. scheduleIn sets a one-shot delay and scheduleRepeating a
 * fixed interval, both registering the task in TaskRegistry so its pauseAll, resumeAll and
 * cancelAll reach it. pause records how many ticks were left, resume restarts the loop for just
 * that remainder, and the next run of a repeating task restores the regular interval.
 */
package privabex.engine.client.util.w;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;

public abstract class ScheduledTask implements GameLoop.LoopTask
{
    private boolean paused;
    /**
     * While true, cancel does nothing, so a cancel arriving during an internal reschedule is
     * ignored.
     */
    private boolean rescheduling;
    private int dueTick;
    private int remainingTicks;
    private int interval;
    
    private GameLoop timer;
    
    public void cancel()
    {
        if(timer == null) return;
        
        if(!rescheduling)
        {
            TaskRegistry.unregister(this);
            timer.pause();
        }
    }
    
    public abstract void onTick();
    
    public void pause()
    {
        if(timer == null) return;
        
        if(!paused)
        {
            timer.pause();
            paused = true;

            // Remaining ticks are clamped to at least 1: due at tick 100 and paused at 97 leaves
            // 3, and an overdue task waits 1.
            remainingTicks = Math.max(1, dueTick - MapScreen.getGameEngine().getCurrentTick());
        }
    }
    
    public void resume()
    {
        if(timer == null) return;
        
        if(paused)
        {
            paused = false;
            
            rescheduling = true;
            timer.setSpeed(Math.max(1, remainingTicks));
            rescheduling = false;
        }
    }
    
    public void scheduleIn(int ticks)
    {
        if(timer == null)
        {
            timer = MapScreen.getGameEngine().createGameLoop(this);
        }
        dueTick = MapScreen.getGameEngine().getCurrentTick() + ticks;
        
        timer.setSpeed(ticks);
        TaskRegistry.register(this);
    }
    
    public void scheduleRepeating(int ticks)
    {
        if(timer == null)
        {
            timer = MapScreen.getGameEngine().createGameLoop(this);
        }
        
        interval = ticks;
        
        dueTick = MapScreen.getGameEngine().getCurrentTick() + interval;
        
        timer.setFrameRate(ticks);
        TaskRegistry.register(this);
    }
    
    @Override
    public final void run(GameLoop timer)
    {
        if(!paused)
        {
            if(interval > 0)
            {
                dueTick = MapScreen.getGameEngine().getCurrentTick() + interval;
                
                // A positive remainder means this run followed a resume with a shortened delay, so
                // the full interval is set up again and the remainder cleared.
                if(remainingTicks > 0)
                {
                    remainingTicks = 0;
                    rescheduling = true;
                    scheduleRepeating(interval);
                    rescheduling = false;
                }
            }

            onTick();

            // interval stays 0 unless scheduleRepeating set it, so one-shot tasks leave the
            // registry after their single tick.
            if(interval <= 0)
            {
                //stop since one-time task
                TaskRegistry.unregister(this);
            }
        }
    }
}
