/*
 * Creates the libGDX image, JSON and sprite atlas assets and answers image messages from the
 * worker. The constructor's handler registers assets announced by ImageAddMessage. It answers each
 * ImageLoadRequest with an ImageLoadResponse: a fixed 1x1 for force-complete, the size of a fresh
 * unmanaged image, or the dimensions of a managed image, which may not need a texture.
 * onReadyInternal, swap and release redirect sheet sub-images to their sheet before acting on an
 * ImageGDX. The images set holds downloading images until finishDownloads sees each one finish.
 */
package privabex.engine.client.platform.libgdx;

import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.JsonNode;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.libgdx.util.GDXUtil;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.worker.WorkerManager;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;
import privabex.engine.client.worker.message.fromworker.ImageAddMessage;
import privabex.engine.client.worker.message.fromworker.ImageLoadRequest;

public class ImageManagerGDX extends ImageManager {

    private Set<ImageGDX> images = new HashSet<>();
    /**
     * One shared frame object: every get call on any atlas built here overwrites and returns it,
     * so a frame must be read before the next get.
     */
    private SpriteAtlasFrameTemp spriteFrame = new SpriteAtlasFrameTemp();

    @Override
    protected Sprite.SpriteAtlas buildSpriteAtlas(final SpriteSheetAtlas atlas) {

        return new Sprite.SpriteAtlas() {

            // Zero means not yet counted; the count is cached after the first call.
            private int frames;

            @Override
            public Sprite.SpriteAtlasFrame get(Orientation orientation, int i) {
                spriteFrame.frame = atlas.frames.get(orientation).get(i);
                return spriteFrame;
            }

            @Override
            public int getFramesPerOrientation() {

                if (frames == 0) {
                    // Uses the size of whichever orientation list the map iterates first.
                    frames = atlas.frames.entrySet().iterator().next().getValue().size();
                }
                return frames;
            }
        };
    }

    public ImageManagerGDX() {

        WorkerMessageEvent.bindHandler(new WorkerMessageEvent.WorkerMessageEventHandler() {

            @Override
            public void handle(WorkerMessageEvent event) {

                if (event.getMessage() instanceof ImageAddMessage) {

                    ImageAddMessage message = (ImageAddMessage)event.getMessage();

                    AssetLoader.AssetDefinition asset = new AssetLoader.AssetDefinition(message.getPath());
                    asset.asNotSwappable(message.isNotSwappable());
                    asset.asBootstrapped(message.isBootstrapped());

                    addImageAsset(asset);

                    // Not-swappable images are fetched with getReady as soon as they are announced
                    // rather than on first request.
                    if (asset.isNotSwappable()) {
                           getReady(asset.getPath());
                    }

                } else if (event.getMessage() instanceof ImageLoadRequest) {

                    final ImageLoadRequest message = (ImageLoadRequest)event.getMessage();

                    // Force-complete replies with a 1x1 size without loading anything.
                    if (message.isForceComplete()) {

                        PrivabexEngineCore.sendRemoteLog("Force completing image load in LibGDX '" + message.getPath() + "'");
                        WorkerManager m = WorkerManager.getInstance();
                        m.sendMessageWithCallback(new ImageLoadResponse(message, message.getPath(), 1, 1), null);

                    } else if (message.isUnmanaged()) {

                        // Each unmanaged request builds its own image, registers it with the
                        // canvas proxy manager under its path and replies with its real size.
                        loadUnmanagedImage(message.getPath(), new ImageCallback() {

                            @Override
                            public void perform(PlatformBitmap image) {

                                WorkerManager m = WorkerManager.getInstance();
                                m.getCanvasProxyManager().registerImage(message.getPath(), image);

                                m.sendMessageWithCallback(new ImageLoadResponse(message, message.getPath(), image.getWidth(), image.getHeight()), null);
                            }
                        });

                    } else {

                        PlatformBitmap image = getReady(message.getPath());

                        image.load();

                        // For a loaded image whose texture was released, the dimensions-only
                        // callback is answered from cached dimensions without a reload; during a
                        // load it sets releaseOverride, so the texture is kept.
                        onReady(image, new ImageDimensionsOnlyCallback() {

                            @Override
                            void getDimensions(ImageDimensions dimensions) {
                                WorkerManager m = WorkerManager.getInstance();
                                m.sendMessageWithCallback(new ImageLoadResponse(message, message.getPath(), dimensions.width, dimensions.height), null);
                            }
                        });
                    }
                }
            }
        }, true);
    }

    @Override
    protected PlatformBitmap createImage(AssetLoader.AssetDefinition asset) {
        return new ImageGDX(asset);
    }

    @Override
    protected JSONDataAsset createJSONDataAsset(AssetLoader.AssetDefinition asset) {
        return new JSONDataGDX(asset);
    }

    @Override
    protected AssetLoader.CombinedSpriteAtlas createSpriteAtlas(AssetLoader.AssetDefinition asset) {
        return new SpriteAtlasCombinedGDX(asset);
    }

    void trackImage(ImageGDX image) {
        synchronized (images) {
            images.add(image);
        }
    }

    /**
     * Images whose finishDownload returns true are dropped from the set; the others stay for the
     * next call. The set's lock is held throughout.
     */
    public void finishDownloads() {

        synchronized (images) {

            if (!images.isEmpty()) {

                Iterator<ImageGDX> imageIterator = images.iterator();

                while (imageIterator.hasNext()) {
                    if (imageIterator.next().finishDownload()) {
                        imageIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Disposes the texture of every image visited by visitImagesCreated; dimensions are kept.
     */
    public void releaseAllImages() {
        visitImagesCreated(new CallbackParam<PlatformBitmap>() {

            @Override
            public void perform(PlatformBitmap param) {
                ((ImageGDX)param).release();
            }
        });
    }

    @Override
    public ImageDimensions getDimensionsInternal(String path) {
        // Null until the image's first texture has been built.
        return ((ImageGDX)getReady(path)).getDimensions();
    }

    @Override
    protected List<AssetLoader.AssetDefinition> initializeAddAdditionalBootstrappedImages() {

        List<AssetLoader.AssetDefinition> list = new ArrayList<>();

        // The backdrop joins the bootstrapped images and stays swappable.
        AssetLoader.AssetDefinition load = new AssetLoader.AssetDefinition(getImagesPath() + "/backdrop.jpg");
        load.asNotSwappable(false);
        list.add(load);

        return list;
    }

    @Override
    public List<AssetLoader.AssetDefinition> initializeAddAdditionalImages() {
        return super.initializeAddAdditionalImages();
    }

    @Override
    public void loadUnmanagedImage(String path, ImageCallback callback) {
        // A new unmanaged image for each call, not shared; it keeps its texture after loading.
        ImageGDX image = new ImageGDX(new AssetLoader.AssetDefinition(path), true);
        image.load();
        onReady(image, callback);
    }

    @Override
    public boolean onReadyInternal(final PlatformBitmap image, final ImageCallback callback) {

        // A sheet sub-image waits on its sheet, but the callback receives the sub-image itself.
        if (image instanceof ImageSheetImage) {
            return onReadyInternal(((ImageSheetImage)image).getSheet(), callback == null ? null : new ImageCallback() {

                @Override
                public void perform(PlatformBitmap sprite) {
                    callback.perform(image);
                }
            });
        }

        ImageGDX instanced = ((ImageGDX)image);

        // Returns true only when the texture already exists and the callback has run
        // synchronously.
        if (instanced.isDownloading() || instanced.isLoading()) {
            if (callback != null) {
                instanced.addCallbackWhileLoading(callback);
            }
            return false;
        } else if (!instanced.hasTexture()) {
            instanced.loadAndNotify(callback);
            return false;
        } else {
            if (callback != null) {
                callback.perform(image);
            }
            return true;
        }
    }

    @Override
    public void release(ICanvas canvas) {
        canvas.release();
    }

    /**
     * Skips not-swappable images, images whose timestamp is less than 2000 ms old, and paths
     * containing any exclude entry. Example: exclude ["ui"] keeps "gfx/ui/button.png".
     */
    @Override
    public void releaseImages(final Collection<String> exclude) {

        visitImagesCreated(new CallbackParam<PlatformBitmap>() {

            @Override
            public void perform(PlatformBitmap param) {

                final ImageGDX image = ((ImageGDX)param);

                if (image.isNotSwappable()) {
                    return;
                }

                if (System.currentTimeMillis() - param.getTimestamp() < 2000) {
                    return;
                }

                if (exclude != null) {
                    for (String ex : exclude) {
                        if (param.getPath().contains(ex)) {
                            return;
                        }
                    }
                }

                image.release();
            }
        });
    }

    /**
     * Returns true when the texture is not ready, either because a load is already running or
     * because one is started here; returns false when it already exists.
     */
    @Override
    public boolean swap(final PlatformBitmap image) {

        if (image instanceof ImageSheetImage) {
            return swap(((ImageSheetImage)image).getSheet());
        }

        ImageGDX instanced = (ImageGDX)image;

        if (instanced.isDownloading() || instanced.isLoading()) {
            return true;
        } else if (!instanced.hasTexture()) {
            instanced.loadAndNotify(null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void release(PlatformBitmap image) {

        if (image instanceof ImageSheetImage) {
            release(((ImageSheetImage)image).getSheet());
            return;
        }

        ImageGDX instanced = ((ImageGDX)image);
        instanced.release();
    }

    @Override
    public String getImagesPath() {
        // Root folder for the image paths used above, such as the backdrop and the blank
        // placeholder.
        return "gfx";
    }

    /**
     * Maps the shared frame onto the atlas frame interface, reporting the packed width and height.
     */
    private static class SpriteAtlasFrameTemp implements Sprite.SpriteAtlasFrame {

        SpriteSheetAtlasFrame frame;

        @Override
        public int getHeight() {
            return frame.heightPacked;
        }

        @Override
        public int getOffsetX() {
            return frame.offsetX;
        }

        @Override
        public int getOffsetY() {
            return frame.offsetY;
        }

        @Override
        public int getWidth() {
            return frame.widthPacked;
        }

        @Override
        public int getX() {
            return frame.x;
        }

        @Override
        public int getY() {
            return frame.y;
        }
    }

    /**
     * getJSON returns null until the download callback has parsed the file.
     */
    private static class JSONDataGDX extends JSONDataAsset {

        private JsonNode json;

        public JSONDataGDX(AssetLoader.AssetDefinition asset) {
            super(asset);
        }

        @Override
        public JsonNode getJSON() {
            return json;
        }

        @Override
        public void load() {

            if (isLoaded()) {
                return;
            }

            Logger2.log("Loading JSON data '" + getPath() + "'");

            String url = "https://cdn." + GameConstants.DOMAIN + "/play/" + getPath();

            // The parse runs in the download callback, so the loaded state depends on that
            // callback completing.
            GDXUtil.download(getPath(), url, new CallbackParam<FileHandle>() {

                @Override
                public void perform(FileHandle param) {

                    String str = param.readString();

                    json = PrivabexEngineCore.getPlatform().parseJSON(str);

                    Logger2.log("Created JSON data object '" + getPath() + "'");
                }
            });
        }
    }

    private class SpriteAtlasCombinedGDX extends CombinedSpriteAtlasAbstract {

        public SpriteAtlasCombinedGDX(AssetLoader.AssetDefinition asset) {
            super(asset);
        }

        @Override
        public void load() {

            if (isLoaded()) {
                return;
            }

            Logger2.log("Loading sprite atlas '" + getPath() + "'");

            String url = "https://cdn." + GameConstants.DOMAIN + "/play/" + getPath();

            GDXUtil.download(getPath(), url, new CallbackParam<FileHandle>() {

                @Override
                public void perform(FileHandle param) {

                    String str = param.readString();
                    // The combined atlas is built from the downloaded text and stored with setMap.
                    final Map map = buildCombinedSpriteAtlas(str);

                    setMap(map);

                    Logger2.log("Created combined sprite atlas");
                }
            });
        }
    }

    /**
     * Recognized by loadAndNotify, which answers it from cached dimensions without needing a
     * texture; with a texture it reads the image's own width and height.
     */
    abstract static class ImageDimensionsOnlyCallback implements ImageCallback {

        @Override
        public final void perform(final PlatformBitmap image) {
            getDimensions(new ImageDimensions(image.getWidth(), image.getHeight()));
        }

        abstract void getDimensions(ImageDimensions dimensions);
    }
}
