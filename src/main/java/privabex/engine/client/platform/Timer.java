/*
 * Declares a timer interface for one-shot or repeating scheduling, cancellation, and callbacks
 * that receive the timer.
 */
package privabex.engine.client.platform;

public interface Timer {

    interface TimerRunnable {

        void run(Timer timer);

    }

    void schedule(int delayMs);

    void scheduleRepeating(int delayMs);

    void cancel();

    void run();

}
