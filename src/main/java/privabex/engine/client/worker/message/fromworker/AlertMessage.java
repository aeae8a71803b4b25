/*
 * Carries a single text string. It needs no correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class AlertMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String text;

    @Deprecated
    public AlertMessage() {
    }

    public AlertMessage(final String text) {
        super(null);
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
