/*
 * Names, by webworkerId, the text input to focus with its whole content selected. It needs no
 * correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputFocusAndSelectAllMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;

    @Deprecated
    public TextInputFocusAndSelectAllMessage() {
    }

    public TextInputFocusAndSelectAllMessage(String webworkerId) {
        super(null);
        this.webworkerId = webworkerId;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

}
