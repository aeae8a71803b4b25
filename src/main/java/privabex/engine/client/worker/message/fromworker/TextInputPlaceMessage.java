/*
 * Places the text input named by webworkerId at top and left offsets. The constructor takes top
 * before left, so new TextInputPlaceMessage(id, 10, 20) means 10 from the top and 20 from the
 * left. It needs no correlation id.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputPlaceMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;
    private int top;
    private int left;

    @Deprecated
    public TextInputPlaceMessage() {
    }

    public TextInputPlaceMessage(String webworkerId, int top, int left) {
        super(null);
        this.webworkerId = webworkerId;
        this.top = top;
        this.left = left;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

}
