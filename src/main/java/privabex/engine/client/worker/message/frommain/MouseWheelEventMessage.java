/*
 * Carries the vertical wheel delta of one wheel event, stored with its sign as passed. It needs no
 * correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.worker.message.WorkerMessage;

public class MouseWheelEventMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private int deltaY;

    @Deprecated
    public MouseWheelEventMessage() {
    }

    public MouseWheelEventMessage(final int deltaY) {
        super(null);
        this.deltaY = deltaY;
    }

    public int getDeltaY() {
        return deltaY;
    }

}
