/*
 * Describes a text input to create: its id, its Size, a character limit and whether it is a
 * password field. The Size is stored by reference, not copied, and maxCharacters is not checked
 * for zero or negative values. The message needs no correlation id, so its correlation id stays
 * null.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.domain.map.Size;
import privabex.engine.client.worker.message.WorkerMessage;

public class TextInputCreateMessage extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String id;
    private Size size;
    private int maxCharacters;
    private boolean password;

    @Deprecated
    public TextInputCreateMessage() {
    }

    public TextInputCreateMessage(String id, Size size, int maxCharacters, boolean password) {
        super(null);
        this.id = id;
        this.size = size;
        this.maxCharacters = maxCharacters;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public int getMaxCharacters() {
        return maxCharacters;
    }

    public Size getSize() {
        return size;
    }

    public boolean isPassword() {
        return password;
    }

}
