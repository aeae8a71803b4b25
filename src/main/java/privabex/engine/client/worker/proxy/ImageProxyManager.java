package privabex.engine.client.worker.proxy;

import java.util.Collection;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;
import privabex.engine.client.worker.message.fromworker.ImageAddMessage;

/**
 * Manages the connection between the Webworker and the images loaded
 * on the main thread (i.e. Image elements from the DOM)
 */
public abstract class ImageProxyManager extends ImageManager {
    /**
     * Set from the gamePath constructor argument.
     */
    private String imagesPath;
    private StringBuilder _serializer = new StringBuilder();

    public ImageProxyManager(String gamePath) {
        super();
        imagesPath = gamePath;

        // Routes successful load responses to the ImageProxy registered for that path. Responses
        // with an error are ignored here. The cast relies on createImage building ImageProxy
        // instances.
        WorkerMessageEvent.bindHandler(new WorkerMessageEvent.WorkerMessageEventHandler() {
            @Override
            public void handle(WorkerMessageEvent event) {
                if (event.getMessage() instanceof ImageLoadResponse) {
                    ImageLoadResponse message = (ImageLoadResponse) event.getMessage();
                    if (message.getError() == null) {
                        ImageProxy image = ((ImageProxy)ImageProxyManager.this.getReady(message.getImagePath()));
                        image.handleLoadResponse(message);
                    }
                }
            }
        }, true);
    }

    @Override
    protected void addImageAsset(AssetLoader.AssetDefinition asset) {
        // Registers the image locally before the main thread learns of it, so a later load
        // response for this path can find it.
        super.addImageAsset(asset);

        // tell the main thread there is an image to load at this path
        PrivabexEngineCore.getPlatform().getWorkerManager()
                .postMessageToMain(new ImageAddMessage(asset.getPath(), asset.isNotSwappable(), asset.isBootstrapped()));
    }

    @Override
    protected PlatformBitmap createImage(AssetLoader.AssetDefinition assetDefinition) {
       return new ImageProxy(assetDefinition);
    }

    @Override
    public ImageManager.ImageDimensions getDimensionsInternal(String path) {
        PlatformBitmap image = getReady(path);
        // A width of 0 is treated as not yet loaded.
        if (image == null || image.getWidth() == 0) {
            throw new IllegalStateException("Dimensions not available for image '"+path+"'");
        }
        else {
            return new ImageDimensions(image.getWidth(), image.getHeight());
        }
    }

    @Override
    public String getImagesPath() {
        return imagesPath;
    }

    @Override
    public void loadUnmanagedImage(String path, ImageManager.ImageCallback callback) {
        // Not registered with the manager. Only the callback receives the result.
        ImageProxy proxy = new ImageProxy(new AssetLoader.AssetDefinition(path), true);
        proxy.addCallback(callback);
        proxy.load();
    }

    @Override
    public boolean onReadyInternal(PlatformBitmap image, ImageManager.ImageCallback callback) {
        // A loaded image calls back synchronously and returns true. Otherwise the load starts and
        // false is returned. processBuffer relies on false to hold back a batch.
        if (image.isLoaded()) {

           if (callback != null) {
              callback.perform(image);
           }
            return true;
        }
        else {
            // set the callback before starting the load
            if (callback != null) {
                ((ImageProxy)image).addCallback(callback);
            }
            image.load();

            return false;
        }
    }

    @Override
    public void release(ICanvas canvas) {
        canvas.release();
    }

    @Override
    public void releaseImages(final Collection<String> exclude) {
        visitImagesCreated(new CallbackParam<PlatformBitmap>() {
            @Override
            public void perform(PlatformBitmap image) {
                if (image.getEntry().isNotSwappable()) return;

                // keep images used in the last 5 seconds
                if ((System.currentTimeMillis() - image.getTimestamp()) < 5 * 1000) return;

                // keep images matching the "exclude" list
                if (exclude != null) {
                    for (String ex : exclude) {
                        // Substring match: an entry of "ui/" keeps every path containing it. A
                        // null list excludes nothing.
                        if (image.getPath().contains(ex)) return;
                    }
                }

                ImageProxyManager.this.release(image);
            }
        });


    }

    /**
     * Checks if the image has been loaded on the main thread, starting the load if not
     * @param image the image to check
     * @return true if the image is not loaded yet
     */
    @Override
    public boolean swap(PlatformBitmap image) {
        // ImageProxy ready check also loads the image
        return !onReady(image, null);
    }

    @Override
    public void release(PlatformBitmap image) {
        // Nothing is freed in the worker. The release is queued into the canvas batch, so it is
        // applied in sequence with the drawing commands already batched.
        PrivabexEngineCore.getPlatform().getWorkerManager()
                .addCanvasOperationToBatch(CanvasProxyOperation.RELEASEIMAGE.serialize(_serializer, "-1", ((ImageProxy)image).getImageId(true)));
    }
}
