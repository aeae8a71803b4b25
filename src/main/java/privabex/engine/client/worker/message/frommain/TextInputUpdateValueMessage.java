/*
 * Reports the current value of the text input named by webworkerId, together with flags for enter,
 * escape and focus changes that came with this update. It needs no correlation id, so its
 * correlation id stays null.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputUpdateValueMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String webworkerId;
    private String value;
    private boolean enterKeyPressed;
    private boolean escapeKeyPressed;
    /**
     * The two focus flags are stored independently. The constructor does not stop both from being
     * true at once.
     */
    private boolean focusChangedToFocused;
    private boolean focusChangedToUnfocused;

    @Deprecated
    public TextInputUpdateValueMessage() {
    }

    public TextInputUpdateValueMessage(final String webworkerId, final String value, boolean enterKeyPressed,
            boolean escapeKeyPressed, boolean focusChangedToFocused, boolean focusChangedToUnfocused) {
        super(null);
        this.webworkerId = webworkerId;
        this.value = value;
        this.enterKeyPressed = enterKeyPressed;
        this.escapeKeyPressed = escapeKeyPressed;
        this.focusChangedToFocused = focusChangedToFocused;
        this.focusChangedToUnfocused = focusChangedToUnfocused;
    }

    public String getValue() {
        return value;
    }

    public String getWebworkerId() {
        return webworkerId;
    }

    public boolean isEnterKeyPressed() {
        return enterKeyPressed;
    }

    public boolean isEscapeKeyPressed() {
        return escapeKeyPressed;
    }

    public boolean isFocusChangedToFocused() {
        return focusChangedToFocused;
    }

    public boolean isFocusChangedToUnfocused() {
        return focusChangedToUnfocused;
    }

}
