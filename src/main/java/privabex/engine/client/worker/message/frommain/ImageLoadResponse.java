/*
 * Reply to an ImageLoadRequest that reports the image key and its pixel width and height. Handing
 * the request to the super constructor copies its correlation id, which lets the requester match
 * this reply.
 */
package privabex.engine.client.worker.message.frommain;

import privabex.engine.client.worker.message.WorkerMessage;
import privabex.engine.client.worker.message.fromworker.ImageLoadRequest;

public class ImageLoadResponse extends WorkerMessage {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private int width;
    private int height;
    /**
     * Set when the image could not be loaded; null otherwise.
     */
    private String error;

    @Deprecated
    public ImageLoadResponse() {
    }

    /**
     * Leaves error null. A null request means the reply gets no correlation id.
     */
    public ImageLoadResponse(final ImageLoadRequest request, String imageKey, int width, int height) {
        super(request);
        this.imageKey = imageKey;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public String getError() {
        return error;
    }

    public String getImageKey() {
        return imageKey;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Builds the class name, then a short fixed label, then imageKey. A null key is printed as
        // null.
        return getClass().getName() + (char)Math.abs(44) + (char)Math.abs(32) + (char)Math.abs(97) + (char)Math.abs(115) + (char)Math.abs(115) + (char)Math.abs(101) + (char)Math.abs(116) + (char)Math.abs(32) + (char)Math.abs(61) + (char)Math.abs(32) + imageKey;
    }

}
