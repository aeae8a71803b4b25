/*
 * Sets the font colour of the text input named by webworkerId to value, a string passed on
 * unchanged and not validated here. It needs no correlation id, so its correlation id stays null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputSetFontColorMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;
    private String value;

    @Deprecated
    public TextInputSetFontColorMessage() {
    }

    public TextInputSetFontColorMessage(String webworkerId, String value) {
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
