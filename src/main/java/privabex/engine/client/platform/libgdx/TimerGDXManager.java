/*
 * Keeps a list of pending TimerGDX callbacks and fires the due ones each time runDueTimers is
 * polled. A TimerGDX registers itself through schedule, which stamps an absolute due time and adds
 * it to the manager held by the libGDX platform. The manager then runs each due timer, moves
 * repeating ones on by their interval, and drops finished, cancelled or failing ones. Both manager
 * methods lock on the manager, so adding and polling never overlap.
 */
package privabex.engine.client.platform.libgdx;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.util.Logger2;

public class TimerGDXManager {

    private List<TimerGDX> timers = new ArrayList<TimerGDX>();
    /**
     * Scratch list of timers to drop after a pass; removing them only after the loop keeps the
     * index walk over timers from skipping entries.
     */
    private List<TimerGDX> tmp = new ArrayList<TimerGDX>();
    
    synchronized void addTimer(TimerGDX timer) {
        // nextRun is an absolute epoch time in ms, so it must have been set by schedule and be
        // positive before the timer can be queued.
        if (timer.nextRun <= 0) {
            throw new IllegalArgumentException();
        }
        timers.add(timer);
    }

    public synchronized void runDueTimers() {
        // size() is read on every step, so a timer scheduled on this thread from inside a callback
        // is appended and checked in the same pass.
        for (int i = 0; i < timers.size(); i++) {
            TimerGDX t = timers.get(i);
            // cancel only sets a flag; the timer leaves the list here, on the next poll.
            if (t.cancelled) {
                tmp.add(t);
                continue;
            }
            if (System.currentTimeMillis() >= t.nextRun) {
                try {
                    t.run();
                }
                catch (Exception e) {
                    Logger2.error("Error executing timer ["+t+"], skipping: "+e);
                    PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException("Error executing timer ["+t+"]", e));
                    // A timer that throws is dropped even when it is repeating.
                    tmp.add(t);
                }
                if (!t.repeating) {
                    tmp.add(t);
                }
                else {
                    // Advances from the old due time rather than from now: with a 100 ms interval,
                    // a poll 250 ms after a due time of 100 leaves nextRun at 200, still due, so
                    // it fires again on the next poll.
                    t.nextRun += t.repeatingInterval;
                }
            }
        }

        int size = tmp.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                TimerGDX t = tmp.get(i);
                timers.remove(t);
            }
            tmp.clear();
        }
    }
    

    public static class TimerGDX implements Timer {

        private boolean cancelled;
        private long nextRun;
        private boolean repeating;
        private TimerRunnable runnable;
        private long repeatingInterval;

        public TimerGDX(TimerRunnable r) {
            this.runnable = r;
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            this.runnable.run(this);
        }

        @Override
        public void schedule(int delayMs) {
            schedule(delayMs, false, 0);
        }

        @Override
        public void scheduleRepeating(int delayMs) {
            schedule(delayMs, true, delayMs);
        }

        private void schedule(int delayMs, boolean repeating, long interval) {
            this.repeating = repeating;
            this.repeatingInterval = interval;

            cancelled = false;
            nextRun = System.currentTimeMillis() + delayMs;

            PlatformLibGDX gdxp = (PlatformLibGDX) PrivabexEngineCore.getPlatform();
            gdxp.getTimerManager().addTimer(this);
        }

    }
}
