/*
 * Carries a single enable flag for mouse-move listening: true turns it on and false turns it off.
 * It needs no correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class MouseMoveListenerEnableMessage extends WorkerMessage {
    private static final long serialVersionUID = 1L;

    private boolean enable;

    @Deprecated
    public MouseMoveListenerEnableMessage() {
    }

    public MouseMoveListenerEnableMessage(final boolean enable) {
        super(null);
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
