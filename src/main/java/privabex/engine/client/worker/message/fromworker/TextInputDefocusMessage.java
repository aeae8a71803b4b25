/*
 * Names, by webworkerId, the text input that should lose focus; the value is stored as passed. It
 * needs no correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputDefocusMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;

    @Deprecated
    public TextInputDefocusMessage() {
    }

    public TextInputDefocusMessage(String webworkerId) {
        super(null);
        this.webworkerId = webworkerId;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

}
