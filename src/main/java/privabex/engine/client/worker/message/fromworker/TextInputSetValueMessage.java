/*
 * Replaces the content of the text input named by webworkerId with value, passed on unchanged.
 * Unlike TextInputUpdateValueMessage, it carries no key or focus flags, and it needs no
 * correlation id.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputSetValueMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;
    private String value;

    @Deprecated
    public TextInputSetValueMessage() {
    }

    public TextInputSetValueMessage(String webworkerId, String value) {
        super(null);
        this.webworkerId = webworkerId;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

}
