/*
 * Asks for the image with a given key to be loaded; the answer is an ImageLoadResponse. It
 * requires a correlation id, which the super constructor generates when called with null, and it
 * reports itself as async.
 */
package privabex.engine.client.worker.message.fromworker;

import privabex.engine.client.worker.message.WorkerMessage;

public class ImageLoadRequest extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private boolean forceComplete;
    private boolean unmanagedImage;

    @Deprecated
    public ImageLoadRequest() {
    }

    public ImageLoadRequest(String imageKey, boolean unmanagedImage) {
        super(null);
        this.imageKey = imageKey;
        this.unmanagedImage = unmanagedImage;
    }

    @Override
    public boolean isCorrelationIdRequired() {
        return true;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    public String getImageKey() {
        return imageKey;
    }

    public boolean isForceComplete() {
        return forceComplete;
    }

    public boolean isUnmanagedImage() {
        return unmanagedImage;
    }

    /**
     * Sets the flag on this same instance and returns it, so it chains after construction, as in
     * new ImageLoadRequest(key, false).withForceComplete(). Nothing clears the flag again.
     */
    public ImageLoadRequest withForceComplete() {
        this.forceComplete = true;
        return this;
    }

}
