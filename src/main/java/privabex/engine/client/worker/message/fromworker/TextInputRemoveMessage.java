/*
 * Names, by webworkerId, the text input to remove. It needs no correlation id, so its correlation
 * id stays null after construction.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputRemoveMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;

    @Deprecated
    public TextInputRemoveMessage() {
    }

    public TextInputRemoveMessage(String webworkerId) {
        super(null);
        this.webworkerId = webworkerId;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

}
