/*
 * Wraps one image asset as a libGDX Texture that is created on demand and can be disposed again,
 * while the dimensions from the first texture are kept. load() either starts a download for images
 * found neither in the internal files nor in local storage, or calls loadAndNotify. loadAndNotify
 * queues callbacks under a shared lock and submits the prepared worker task. The task decodes the
 * file, then posts texture creation to the render thread, which runs the queued callbacks one by
 * one. Swappable managed images load with a callback that disposes the texture right after
 * loading, unless another caller joins while loading.
 */
package privabex.engine.client.platform.libgdx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FileTextureData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.libgdx.util.GDXUtil;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.worker.WorkerManager;
import privabex.engine.client.worker.WorkerTask;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;

public class ImageGDX extends PlatformBitmap {

    /**
     * Null before the first load and again after release; assigned only in the runnable posted by
     * InitializeCallback.
     */
    private Texture texture;
    /**
     * Set from the first texture and never cleared, so width, height and isLoaded keep answering
     * after the texture is released.
     */
    private ImageManager.ImageDimensions dimensions;
    // number of images currently being loaded
    static int loadingCount = 0;
    /**
     * True from submitting loadTask until the texture is built; loadAndNotify queues callbacks
     * instead of loading twice while it is set.
     */
    private boolean loading;
    private boolean downloading;
    /**
     * Set by the download callback and read by finishDownload under the lock; the texture is not
     * built until finishDownload sees it.
     */
    private boolean downloadComplete;
    /**
     * Unmanaged images keep their texture after loading instead of getting the releasing callback.
     */
    private boolean unmanaged;
    /**
     * True when the path is not among the internal files; such images are read from, and
     * downloaded into, local storage.
     */
    private boolean nonBundled;
    /**
     * Limits exception logging for "Couldn't load file" errors to one per 10 seconds for this
     * image.
     */
    long lastErrorLogTime;
    int loadCount;
    /**
     * Prepared once in the constructor and submitted again on every load, so each load reuses the
     * same InitializeCallback.
     */
    private WorkerTask loadTask;
    /**
     * FIFO queue guarded by lock: the first entry runs right after the texture is built, and the
     * rest are drained through loadAndNotify.
     */
    private List<ImageManager.ImageCallback> callbacks = new ArrayList<>();
    private Object lock = new Object();
    /**
     * Error texts already reported for this image, so an identical failure is reported once.
     */
    Set<String> reportedErrors = new HashSet<>();

    public ImageGDX(AssetLoader.AssetDefinition definition) {
        this(definition, false);
    }

    @Override
    public int getHeight() {
        // Returns 0 until the first texture has been created.
        return dimensions == null ? 0 : dimensions.height;
    }

    @Override
    public int getWidth() {
        return dimensions == null ? 0 : dimensions.width;
    }

    @Override
    public boolean isLoaded() {
        // True once dimensions are known, even if the texture has since been released.
        return dimensions != null;
    }

    public ImageManager.ImageDimensions getDimensions() {
        return dimensions;
    }

    public Texture getTexture() {
        if (texture == null) {
            throw new IllegalStateException("Image texture is not initialized, call onReady before using (image " + getPath() + ")");
        }
        return texture;
    }

    boolean hasTexture() {
        return texture != null;
    }

    @Override
    public void load() {

        // Because isLoaded stays true after release, load() does nothing for a released image; the
        // texture comes back through loadAndNotify, for example from the manager's onReadyInternal
        // or swap.
        if (isLoaded()
            || downloading
            || loading
            || texture != null) {
            return;
        }

        if (nonBundled && !Gdx.files.local(getPath()).exists()) {

            downloading = true;

            ((ImageManagerGDX)PrivabexEngineCore.getPlatform().getImageManager()).trackImage(this);

            String url = "https://cdn." + GameConstants.DOMAIN + "/play/" + getPath();

            GDXUtil.download(getPath(), url, new CallbackParam<FileHandle>() {

                @Override
                public void perform(FileHandle param) {
                    downloadComplete = true;
                }
            });

        } else {

            // Unmanaged and not-swappable images keep their texture; all others get a callback
            // that disposes it once loading is done.
            if (unmanaged || isNotSwappable()) {
                loadAndNotify(null);
            } else {
                loadAndNotify(new ImageCallbackLoadAndRelease());
            }
        }
    }

    @Override
    public void forceCompleteLoading() {

    }

    @Override
    public void jogLoadingHack() {

    }

    /**
     * A present texture runs the callback at once, and a dimensions-only callback is answered from
     * cached dimensions without a texture. During a load the callback is queued; otherwise a new
     * load starts. A null callback only makes sure a load happens.
     */
    void loadAndNotify(ImageManager.ImageCallback callback) {

        synchronized (lock) {

            if (texture != null) {

                try {
                    if (callback != null) {
                        callback.perform(this);
                    }
                } finally {
                    // Each call hands one queued callback to a recursive call, so the whole queue
                    // drains even when a callback throws; the lock is reentrant, so the recursion
                    // does not block.
                    if (!callbacks.isEmpty()) {
                        loadAndNotify(callbacks.remove(0));
                    }
                }

                return;
            }

            // A released image with known dimensions can answer here without decoding the file
            // again.
            if (dimensions != null && callback instanceof ImageManagerGDX.ImageDimensionsOnlyCallback) {
                try {
                    ((ImageManagerGDX.ImageDimensionsOnlyCallback)callback).getDimensions(dimensions);
                } finally {
                    if (!callbacks.isEmpty()) {
                        loadAndNotify(callbacks.remove(0));
                    }
                }
                return;
            }

            if (loading) {
                if (callback != null) {
                    callbacks.add(callback);
                }
                return;
            }

            loading = true;
            loadingCount++;

            if (callback != null) {
                callbacks.add(callback);
            }

            ((TaskExecutorGDX)PrivabexEngineCoreLoader.getPlatform().getWorkerHost()).loadImage(loadTask);
        }
    }

    boolean isDownloading() {
        return downloading;
    }

    boolean isLoading() {
        return loading;
    }

    public boolean isNotSwappable() {
        return getAssetDefinition().isNotSwappable();
    }

    /**
     * Precondition: the image is downloading or loading, or already has a texture; otherwise
     * IllegalStateException is thrown.
     */
    void addCallbackWhileLoading(ImageManager.ImageCallback callback) {

        synchronized (lock) {

            if (texture != null) {
                callback.perform(this);
                return;
            } else if (!downloading && !loading) {
                throw new IllegalStateException();
            }

            // Without this the releasing callback, which sits earlier in the queue, would dispose
            // the texture before the new callback ran.
            for (ImageManager.ImageCallback cb : callbacks) {
                if (cb instanceof ImageCallbackLoadAndRelease) {
                    ((ImageCallbackLoadAndRelease)cb).releaseOverride = true;
                }
            }

            callbacks.add(callback);
        }
    }

    /**
     * Frees only the GPU texture; dimensions stay, and loadAndNotify can build the texture again.
     */
    public void release() {

        synchronized (lock) {

            if (texture != null) {

                // Pending sprite batches that still draw this texture are flushed first, so they
                // run before it is disposed.
                if (((PlatformLibGDX)PrivabexEngineCore.getPlatform()).isTextureWaitingFlush(texture)) {
                    ((PlatformLibGDX)PrivabexEngineCore.getPlatform()).flushPendingBatches();
                }

                try {
                    texture.dispose();
                } catch (Exception e) {
                    PrivabexEngineCore.sendRemoteLog("Error releasing image '" + getPath() + "': " + e);
                }

                // Cleared even when dispose threw, so the next load creates a fresh texture.
                texture = null;
            }
        }
    }

    /**
     * Returns false while the download is still running, so the manager keeps polling; true once
     * the image has been handed to loadAndNotify, after which the manager stops tracking it.
     */
    boolean finishDownload() {

        synchronized (lock) {

            if (!downloadComplete) {
                return false;
            }

            Logger2.log("Image '" + getPath() + "' download complete, initializing image, " + (callbacks == null ? 0 : callbacks.size()) + " callback(s) waiting");

            downloading = false;

            if (texture != null) {
                throw new IllegalStateException("Image already initialized on download complete");
            }

            // Same rule as load(): only swappable managed images get the releasing callback.
            if (unmanaged || isNotSwappable()) {
                loadAndNotify(null);
                return true;
            }

            loadAndNotify(new ImageManager.ImageCallback() {

                @Override
                public void perform(PlatformBitmap image) {
                    release();
                }
            });

            return true;
        }
    }

    @Override
    public String toString() {
        return getAssetDefinition().getPath() + "(loaded = " + isLoaded() + ", loading = " + loading + ", downloading = " + downloading + ", texture = " + texture + ")";
    }

    /**
     * nonBundled is derived once here from the internal files, so a later local download does not
     * change which file handle InitializeCallback reads.
     */
    ImageGDX(AssetLoader.AssetDefinition asset, boolean unmanaged) {

        super(asset);

        loadTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().prepare(new InitializeCallback(this));
        this.unmanaged = unmanaged;
        this.nonBundled = !Gdx.files.internal(getPath()).exists();

        // Not-swappable images that are available start loading at once and report their size to
        // the worker in an ImageLoadResponse once the texture exists.
        if (isNotSwappable() && (!nonBundled || Gdx.files.local(getPath()).exists())) {
            loadAndNotify(new ImageManager.ImageCallback() {

                @Override
                public void perform(PlatformBitmap image) {

                    WorkerManager m = WorkerManager.getInstance();
                    m.sendMessageWithCallback(new ImageLoadResponse(null, image.getPath(), getWidth(), getHeight()), null);
                }
            });
        }
    }

    /**
     * Runs as the worker task: decodes the file into a Pixmap off the render thread, then posts
     * Texture creation to the render thread via Gdx.app.postRunnable.
     */
    private static class InitializeCallback implements VoidCallback {

        private ImageGDX image;

        public InitializeCallback(ImageGDX image) {
            this.image = image;
        }

        @Override
        public void perform() {

            synchronized (image.lock) {

                FileTextureData data = null;

                try {

                    data = new FileTextureData(image.nonBundled ? Gdx.files.local(image.getPath()) : Gdx.files.internal(image.getPath()), null, null, false);
                    data.prepare();

                } catch (Exception e) {

                    FileHandle file = data.getFileHandle();

                    String info = "";

                    // A local copy that exists but failed to decode is deleted, and its size is
                    // recorded for the report.
                    if (image.nonBundled && file.exists()) {
                        long fileSize = file.length();
                        String status = "unknown";
                        try {
                            status = file.delete() ? "success" : "failed";
                        } catch (Exception de) {
                            status = "failed: " + de;
                        }
                        // Example: a 2048-byte file is reported as "2.0kb".
                        info = " (deleted = " + status + ", file size = " + (fileSize / 1024f) + "kb)";
                    }

                    String error = "Error initializing image (exists = " + file.exists() + ", size = " + (!file.exists() ? "-" : (file.length() + " bytes")) + ", non-bundled = " + image.nonBundled + ")" + info + ", using placeholder: '" + image.getPath() + "': " + e;

                    if (!image.reportedErrors.contains(error)) {

                        // Example: a "Couldn't load file" failure at time t is logged as an
                        // exception; a different failure 5000 ms later only goes to sendRemoteLog.
                        if (e.toString().contains("Couldn't load file") && image.lastErrorLogTime < System.currentTimeMillis() - 10000) {
                            PrivabexEngineCore.logException(new RuntimeException(error + " (total images currently loading = " + loadingCount + ", number of times this image loaded = " + image.loadCount + ")", e));
                            image.lastErrorLogTime = System.currentTimeMillis();
                        } else {
                            PrivabexEngineCore.sendRemoteLog(error);
                        }

                        image.reportedErrors.add(error);
                    }

                    // fall back to a blank placeholder image
                    String imagePath = PrivabexEngineCore.getImageManager().getImagesPath() + "/blank.png";
                    // The placeholder goes through the same path as a real image: its size becomes
                    // the dimensions if none were known, and the queued callbacks still run.
                    data = new FileTextureData(Gdx.files.internal(imagePath), null, null, false);
                    data.prepare();
                }

                // The AtomicReference carries the decoded Pixmap into the posted runnable.
                final AtomicReference<Pixmap> pixmapRef = new AtomicReference<>(data.consumePixmap());

                Gdx.app.postRunnable(new Runnable() {

                    @Override
                    public void run() {

                        synchronized (image.lock) {

                            try {

                                image.texture = new Texture(pixmapRef.get());

                                // Later reloads leave the dimensions from the first texture
                                // untouched.
                                if (image.dimensions == null) {
                                    image.dimensions = new ImageManager.ImageDimensions(image.texture.getWidth(), image.texture.getHeight());
                                }

                                image.loading = false;
                                loadingCount--;
                                image.loadCount++;

                                // only notify callbacks once the image is completely initialized
                                try {
                                    // If this first callback released the texture, the following
                                    // loadAndNotify finds no texture and starts another load for
                                    // the next callback.
                                    if (!image.callbacks.isEmpty()) {
                                        image.callbacks.remove(0).perform(image);
                                    }
                                } finally {
                                    if (!image.callbacks.isEmpty()) {
                                        image.loadAndNotify(image.callbacks.remove(0));
                                    }
                                }

                            } finally {
                                // Disposed whether or not texture creation succeeded.
                                pixmapRef.get().dispose();
                            }

                        } // end synchronized
                    }
                });
            }
        }
    }

    /**
     * Runs performBeforeRelease and then disposes the texture, unless releaseOverride was set
     * because another caller still needs it.
     */
    private class ImageCallbackLoadAndRelease implements ImageManager.ImageCallback {

        boolean releaseOverride;

        @Override
        public void perform(PlatformBitmap image) {

            ImageGDX e = (ImageGDX)image;

            try {
                performBeforeRelease(e);
            } finally {
                if (!releaseOverride) {
                    e.release();
                }
            }
        }

        /**
         * Empty hook that runs before the texture is released.
         */
        void performBeforeRelease(ImageGDX image) {

        }
    }
}
