/*
 * Carries an image path with the notSwappable and bootstrapped flags, each stored as passed. It
 * needs no correlation id, so its correlation id stays null. It repeats Serializable, which
 * WorkerMessage already implements.
 */
package privabex.engine.client.worker.message.fromworker;

import java.io.Serializable;

import privabex.engine.client.worker.message.WorkerMessage;

public class ImageAddMessage extends WorkerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private boolean notSwappable;
    private boolean bootstrapped;

    @Deprecated
    public ImageAddMessage() {
    }

    public ImageAddMessage(final String path, final boolean notSwappable, final boolean bootstrapped) {
        super(null);
        this.path = path;
        this.notSwappable = notSwappable;
        this.bootstrapped = bootstrapped;
    }

    public String getPath() {
        return path;
    }

    public boolean isBootstrapped() {
        return bootstrapped;
    }

    public boolean isNotSwappable() {
        return notSwappable;
    }

}
