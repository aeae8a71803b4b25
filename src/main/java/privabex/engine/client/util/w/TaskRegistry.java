/*
 * Holds every scheduled ScheduledTask in a static set so all can be paused, resumed or cancelled
 * together. register and unregister are package-private and called by ScheduledTask itself as
 * tasks are scheduled, finish or are cancelled.
 */
package privabex.engine.client.util.w;

import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.util.Log;

public class TaskRegistry
{   
    private static Set<ScheduledTask> tasks = new HashSet<ScheduledTask>();
    
    static void register(ScheduledTask task)
    {
        synchronized(tasks)
        {
            tasks.add(task);
        }
    }
    
    public static void cancelAll()
    {
        synchronized(tasks)
        {
            // The set is copied first because cancel calls unregister, which removes from this
            // set; the lock is reentrant, so that nested call on the same thread does not block.
            ScheduledTask[] scheduledTasks = tasks.toArray(new ScheduledTask[tasks.size()]);
            for(int i = 0; i < scheduledTasks.length; i++)
            {
                ScheduledTask task = scheduledTasks[i];
                
                task.cancel();
            }
        }

        Log.debug("cleared, timers=" + tasks.size());
        // Clearing afterwards also drops tasks whose cancel returned early because they were
        // caught mid-reschedule.
        tasks.clear();
    }
    
    public static void pauseAll()
    {
        synchronized(tasks)
        {
            ScheduledTask[] scheduledTasks = tasks.toArray(new ScheduledTask[tasks.size()]);
            for(int i = 0; i < scheduledTasks.length; i++)
            {
                ScheduledTask task = scheduledTasks[i];
                
                // pause leaves tasks registered, so the set is unchanged and resumeAll can find
                // them later.
                task.pause();
            }
        }

        Log.debug("paused, timers=" + tasks.size());
    }
    
    static void unregister(ScheduledTask task)
    {
        synchronized(tasks)
        {
            tasks.remove(task);
        }
    }
    
    public static void resumeAll()
    {
        synchronized(tasks)
        {
            ScheduledTask[] scheduledTasks = tasks.toArray(new ScheduledTask[tasks.size()]);
            for(int i = 0; i < scheduledTasks.length; i++)
            {
                ScheduledTask task = scheduledTasks[i];
                
                task.resume();
            }
        }

        Log.debug("resumed, timers=" + tasks.size());
    }
}
