/*
 * Holds a boolean that falls back to false durationMs milliseconds after it was last set to true.
 */
package privabex.engine.client.util;

import privabex.engine.client.util.timer.DelayedTask;

public class ExpiringBoolean {

    private boolean value;
    private int durationMs;
    private DelayedTask expiryTimer;

    public ExpiringBoolean(int durationMs) {
        this.durationMs = durationMs;
    }

    public boolean getValue() {
        return value;
    }

    public ExpiringBoolean setValueExpiring(boolean value) {
        this.value = value;
        if (value) {
            if (expiryTimer == null) {
                expiryTimer = new DelayedTask() {

                    @Override
                    public void doRun() {
                        ExpiringBoolean.this.value = false;
                    }
                };
            }
            // Cancelling before rescheduling makes each true restart the full duration, while
            // setting false leaves any pending timer running.
            expiryTimer.cancel();
            expiryTimer.schedule(durationMs);
        }

        return this;
    }
}
