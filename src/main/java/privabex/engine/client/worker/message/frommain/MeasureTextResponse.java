/*
 * Reply to a MeasureTextRequest holding the measured width. Passing the request to the super
 * constructor copies its correlation id so the waiting caller can match this answer.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.message.fromworker.MeasureTextRequest;

public class MeasureTextResponse extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private int width;

    @Deprecated
    public MeasureTextResponse() {
    }

    public MeasureTextResponse(final MeasureTextRequest request, int width) {
        super(request);
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

}
