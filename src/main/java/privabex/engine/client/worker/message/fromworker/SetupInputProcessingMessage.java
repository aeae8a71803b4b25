/*
 * Carries a width and height, stored without range checks, for setting up input processing. It
 * needs no correlation id, so its correlation id stays null. It repeats Serializable, which
 * WorkerMessage already implements.
 */
package privabex.engine.client.worker.message.fromworker;

import java.io.Serializable;

import privabex.engine.client.worker.message.WorkerMessage;

public class SetupInputProcessingMessage extends WorkerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;

    @Deprecated
    public SetupInputProcessingMessage() {
    }

    public SetupInputProcessingMessage(int width, int height) {
        super(null);
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
