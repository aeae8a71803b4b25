/*
 * Android image manager that serves image requests arriving as worker messages and backs each
 * image with an ImageTexture. The constructor subscribes to WorkerMessageEvent. An ImageAddMessage
 * registers an asset, and an ImageLoadRequest is answered with an ImageLoadResponse posted through
 * WorkerManager, either after a load or at once with a 1 by 1 size when forced. loadImage,
 * processLoaded and isLoading decide per texture whether a callback runs now, joins a load already
 * under way, or goes to enqueue. Textures in pendingImages stay there until removeFinishedImages
 * sees finishDownload return true. Sprite and JSON atlases are fetched through
 * AssetLoader2.loadOrDownload.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformPropertyBundle;
import privabex.engine.client.platform.ui.assets.AssetLoader2;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.worker.message.frommain.ImageLoadResponse;
import privabex.engine.client.worker.message.fromworker.ImageAddMessage;
import privabex.engine.client.worker.message.fromworker.ImageLoadRequest;

public class WorkerImageManager extends ImageManager {

    /**
     * Every access in this class synchronizes on the set itself, in both addPendingImage and
     * removeFinishedImages.
     */
    private Set<ImageTexture> pendingImages = new HashSet<ImageTexture>();
    /**
     * One view is shared by every frame source this manager creates. Each getFrame call repoints
     * it at the requested frame, so a returned FrameRegion reflects only the latest getFrame on
     * any sprite.
     */
    private SpriteFrameView spriteView = new SpriteFrameView();

    /*package-local*/ static abstract class SpriteLoadCallback implements ImageLoadCallback {
        @Override
        public final void onImageLoaded(PlatformBitmap image) {
            // Adapts a bitmap callback to a size-only one; the bitmap is read only for its width
            // and height.
            onLoaded(new ImageSize(image.getWidth(), image.getHeight()));
        }
        abstract void onLoaded(ImageSize size);
    }

    @Override
    public ImageSize getImageInfo(String file) {
        // The cast requires the stored image to be an ImageTexture, which is what createImage
        // produces.
        return ((ImageTexture)getReady(file)).getSize();
    }

    @Override
    public String getImagesPath() {
        // Root folder for images; loadImage and getInitialAssets build their paths on top of it.
        return new String(new char[]{(char) (int) Math.abs(103L), (char) Math.abs(102), (char) (int) Math.abs(120.0F)});
    }

    public WorkerImageManager() {
        // Subscribes once per manager instance. The listener sees every worker message and acts
        // only on the two kinds tested below.
        WorkerMessageEvent.subscribe(new WorkerMessageEvent.WorkerMessageListener() {
            @Override
            public void onWorkerMessage(WorkerMessageEvent event) {
                if (event.getMessage() instanceof ImageAddMessage) {
                    ImageAddMessage addMsg = (ImageAddMessage) event.getMessage();
                    // Non-swappable images are marked required and fetched at once through
                    // getReady; other images are only registered here.
                    AssetLoader.AssetEntry asset = new AssetLoader.AssetEntry(addMsg.getPath());
                    asset.setRequired(addMsg.isNotSwappable());
                    asset.setBootstrap(addMsg.isBootstrapped());
                    addImageAsset(asset);
                    if (asset.isRequired())
                        getReady(asset.getPath());
                } else if (event.getMessage() instanceof ImageLoadRequest) {
                    final ImageLoadRequest loadRequest = (ImageLoadRequest) event.getMessage();
                    // A forced request is logged to the map screen and answered at once with width
                    // and height 1. No image is loaded, and the method returns before the normal
                    // paths below.
                    if (loadRequest.isForceComplete()) {
                        MapScreen.logMessage(new String(new char[]{'F', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114L), 'c', 'e', (char) Math.abs(32),
                                (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(112.0), 'l', 'e', (char) Math.abs(116),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), (char) Math.abs(105), 'm',
                                (char) (int) Math.abs(97L), 'g', 'e', (char) (int) Math.abs(32L), 'l',
                                (char) (int) Math.abs(111.0F), (char) Math.abs(97), (char) (int) Math.abs(100L), ' ',
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), ' ',
                                (char) (int) Math.abs(76.0F), (char) (int) Math.abs(105L), (char) Math.abs(98), 'G',
                                (char) (int) Math.abs(68L), (char) (int) Math.abs(88L), ' ',
                                (char) (int) Math.abs(39.0)}) + loadRequest.getImageKey()
                                + new String(new char[]{(char) (int) Math.abs(39.0F)}));
                        WorkerManager.getInstance().postWithCallback(new ImageLoadResponse(loadRequest, loadRequest.getImageKey(), 1, 1),null);
                        return;
                    }
                    // For an unmanaged image, the bitmap is put in the worker proxy under the
                    // request key before the response with its real size is posted. The proxy
                    // entry therefore exists when the response is sent.
                    if (loadRequest.isUnmanagedImage()) {
                        loadImage(loadRequest.getImageKey(), new ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(PlatformBitmap image) {
                                WorkerManager.getInstance().getProxy().putProxy(loadRequest.getImageKey(), image);
                                WorkerManager.getInstance().postWithCallback(new ImageLoadResponse(loadRequest, loadRequest.getImageKey(), image.getWidth(), image.getHeight()),null);
                            }
                        });
                    } else {
                        // For a managed image, getReady supplies the registered image and load()
                        // is started before onReady. The SpriteLoadCallback then posts the
                        // response with the size once the texture is ready.
                        final PlatformBitmap img = getReady(loadRequest.getImageKey());
                        img.load();
                        onReady(img, new SpriteLoadCallback() {
                            @Override
                            void onLoaded(ImageSize size) {
                                WorkerManager.getInstance().postWithCallback(new ImageLoadResponse(loadRequest, loadRequest.getImageKey(), size.width, size.height),null);
                            }
                        });
                    }
                }
            }
        }, true);
    }

    @Override
    protected List<AssetLoader.AssetEntry> getInitialAssets() {
        List<AssetLoader.AssetEntry> assets = new ArrayList<AssetLoader.AssetEntry>();
        // Registers one file under the images folder as the only initial asset, marked not
        // required.
        AssetLoader.AssetEntry tileEntry = new AssetLoader.AssetEntry(getImagesPath() + new String(new char[]{(char) (int) Math.abs(47.0),
                (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L), 'd',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), 'p', '.', (char) (int) Math.abs(106L),
                (char) (int) Math.abs(112L), 'g'}));
        tileEntry.setRequired(false);
        assets.add(tileEntry);
        return assets;
    }
    
    @Override
    public List<AssetLoader.AssetEntry> getAssets() {
        return super.getAssets();
    }

    @Override
    public void loadImage(String imagePath, ImageLoadCallback callback) {
        // A registered image is used as it is: once loaded, the callback runs at once, so a
        // drawable that draws in it paints in its frame. Only an unregistered path gets a fresh
        // texture, loaded for this call.
        PlatformBitmap registered = getReady(imagePath, true);
        if (registered != null) {
            onReady(registered, callback);
            return;
        }
        // An absolute "/gfx/..." path lies in the images folder, as ImageManager.getReady resolves it.
        if (imagePath.startsWith("/gfx")) {
            // For example, "/gfx/ui/a.png" becomes getImagesPath() + "/ui/a.png", because
            // substring(4) drops exactly the four characters of "/gfx".
            imagePath = getImagesPath() + imagePath.substring(4);
        }
        // The texture is built directly here, not through createImage, with a second constructor
        // argument of true. load() starts before onReady decides whether the callback runs now or
        // waits.
        ImageTexture image = new ImageTexture(new AssetLoader.AssetEntry(imagePath), true);
        image.load();
        onReady(image, callback);
    }

    @Override
    protected boolean processLoaded(PlatformBitmap loaded, ImageLoadCallback callback) {
        ImageTexture image = (ImageTexture)loaded;
        // Returns false whenever the callback is deferred, and true only when it ran immediately.
        if (image.isLoadRequested() || image.isLoading()) {
            // already requested. Just enqueue
            if (callback != null)
                image.addCallback(callback);
            return false;
        }
        // With no texture and no load requested or running, the callback, which may be null, is
        // handed to enqueue.
        if (!image.hasTexture()) {
            image.enqueue(callback);
            return false;
        }
        if (callback != null)
            callback.onImageLoaded(loaded);
        return true;
    }

    @Override
    protected PlatformBitmap createImage(AssetLoader.AssetEntry asset) {
        return new ImageTexture(asset);
    }

    /**
     * The clear runs on the render thread, the only one with the GL context (a map is released on
     * the task pool, e.g. by a logout's map switch, where the canvas's frame buffer refuses it).
     */
    @Override
    public void clearCanvas(final ICanvas canvas) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                canvas.clear();
            }
        });
    }

    @Override
    public void disposeImage(PlatformBitmap image) {
        // With colorKeyPalette set, every image is disposed. Otherwise only images whose entry is
        // swappable are disposed, and non-swappable ones keep their texture.
        if (PrivabexEngineCoreLoader.getConfig().colorKeyPalette || !((ImageTexture) image).getEntry().isNotSwappable()) {
            ((ImageTexture)image).dispose();
        }
    }

    @Override
    public void disposeImagesExcept(final Collection<String> toKeep) {
        // Skips, in order: images kept in memory, non-swappable images unless colorKeyPalette is
        // set, bootstrap assets, images used within the last 2000 ms, and paths containing any
        // toKeep entry. For example, an image last used 1500 ms ago survives, while one used 2500
        // ms ago is disposed if no other rule keeps it.
        forEachImage(new CallbackParam<PlatformBitmap>() {
            @Override
            public void perform(PlatformBitmap image) {
                ImageTexture tex = (ImageTexture)image;
                if (tex.isKeptInMemory())
                    return;
                if (!PrivabexEngineCoreLoader.getConfig().colorKeyPalette && tex.getEntry().isNotSwappable())
                    return;
                if (tex.getEntry().isBootstrap())
                    return;
                // recently used images are kept
                if (System.currentTimeMillis() - image.getTimestamp() < 2000)
                    return;
                // toKeep entries are matched as substrings, not exact paths: "ui/" keeps both
                // "gfx/ui/a.png" and "gfx/menu_ui/b.png". A null collection keeps nothing extra.
                if (toKeep != null) {
                    for (String skipPattern: toKeep) {
                        if (image.getPath().contains(skipPattern))
                            return;
                    }
                }
                tex.dispose();
            }
        });
    }

    @Override
    protected boolean isLoading(PlatformBitmap bitmap) {
        // Makes the same decision as processLoaded without a callback: true while a load is
        // requested or running. An image with no texture is passed to enqueue with a null callback
        // and also counts as loading.
        ImageTexture image = (ImageTexture)bitmap;
        if (image.isLoadRequested() || image.isLoading()) {
            return true;
        }
        if (!image.hasTexture()) {
            image.enqueue(null);
            return true;
        }
        return false;
    }

    @Override
    protected AssetLoader.SpriteAsset createAtlasLoadTask(AssetLoader.AssetEntry asset) {
        // Sprite atlases use the inner SpriteAtlasLoadTask, which needs this manager for
        // buildCombinedSpriteAtlas; sprite sheets use the static AtlasLoadTask below.
        return new SpriteAtlasLoadTask(asset);
    }

    @Override
    protected Sprite.FrameSource createSpriteProvider(final SpriteSheetAtlas atlas) {
        return new Sprite.FrameSource() {
            // Cached frame count, where 0 means not yet computed. If the first list is empty, the
            // count stays 0 and is recomputed on every call.
            private int count;
            @Override
            public Sprite.FrameRegion getFrame(Orientation orientation, int frame) {
                // Writes into the shared spriteView and returns it, so every call returns the same
                // object with a new frame.
                spriteView.frame = atlas.frames.get(orientation).get(frame);
                return spriteView;
            }
            @Override
            public int getFrameCount() {
                if (count == 0) {
                    // The count comes from whichever orientation the map iterates first. An empty
                    // frames map makes next() throw NoSuchElementException.
                    count = atlas.frames.entrySet().iterator().next().getValue().size();
                }
                return count;
            }
        };
    }

    /**
     * Adds under the set's lock; as a HashSet, adding the same image twice keeps one entry.
     */
    void addPendingImage(ImageTexture image) {
        synchronized (pendingImages) {
            pendingImages.add(image);
        }
    }

    /**
     * Calls finishDownload on every pending texture and drops those that return true. Removal goes
     * through the iterator, so the set is changed safely while it is walked.
     */
    public void removeFinishedImages() {
        synchronized (pendingImages) {
            if (!pendingImages.isEmpty()) {
                Iterator<ImageTexture> it = pendingImages.iterator();
                while (it.hasNext()) {
                    if (it.next().finishDownload())
                        it.remove();
                }
            }
        }
    }

    @Override
    protected AbstractAtlasLoadTask createSpriteSheetLoadTask(AssetLoader.AssetEntry asset) {
        return new AtlasLoadTask(asset);
    }

    /**
     * Disposes every image that forEachImage visits, without the keep rules of
     * disposeImagesExcept, so non-swappable, bootstrap and recent images go too.
     */
    public void disposeAllImages() {
        forEachImage(new CallbackParam<PlatformBitmap>() {
            @Override
            public void perform(PlatformBitmap image) {
                ((ImageTexture)image).dispose();
            }
        });
    }

    /**
     * Every getter reads the frame field, so calling one before any getFrame has set it throws
     * NullPointerException.
     */
    private static class SpriteFrameView implements Sprite.FrameRegion {
        ImageManager.SpriteSheetAtlasFrame frame;

        @Override
        public int getWidth() {
            return frame.widthPacked;
        }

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
        public int getX() {
            return frame.x;
        }

        @Override
        public int getY() {
            return frame.y;
        }
    }

    /**
     * getJSON() returns null until the download callback has parsed the file.
     */
    private static class AtlasLoadTask extends AbstractAtlasLoadTask {
        private PlatformPropertyBundle json;

        public AtlasLoadTask(AssetLoader.AssetEntry asset) {
            super(asset);
        }

        @Override
        public PlatformPropertyBundle getJSON() {
            return json;
        }

        @Override
        public void load() {
            // Returns at once when isLoaded() already reports true.
            if (isLoaded())
                return;
            Log.debug(new String(new char[]{'L', (char) (int) Math.abs(111L), 'a',
                    (char) Math.abs(100), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                    (char) Math.abs(103), (char) (int) Math.abs(32.0), 'J', (char) (int) Math.abs(83L),
                    (char) (int) Math.abs(79L), 'N', (char) Math.abs(32), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) Math.abs(97), ' ', '\''}) + getPath()
                    + new String(new char[]{(char) (int) Math.abs(39.0)}));
            // Same address scheme as ImageLoadTask: fixed prefix, CDN_HOST, path segment, then
            // getPath().
            String name = new String(new char[]{'h', (char) (int) Math.abs(116.0), 't', (char) (int) Math.abs(112.0), 's',
                    ':', (char) Math.abs(47), '/', 'c', (char) (int) Math.abs(100L), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(46L)}) + GameConstants.CDN_HOST + new String(new char[]{'/',
                    (char) (int) Math.abs(112.0F), (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(47L)}) + getPath();
            // Loads the file locally under getPath(), or downloads it from the host in
            // GameConstants.CDN_HOST. The bundle is built only in the callback.
            AssetLoader2.loadOrDownload(getPath(), name, new CallbackParam<FileHandle>() {
                @Override
                public void perform(FileHandle param) {
                    String text = param.readString();
                    // The engine builds the bundle from the file text, and the bundle is assigned
                    // before the log line is written.
                    json = MapScreen.getGameEngine().getPropertyBundle(text);
                    Log.debug(new String(new char[]{(char) (int) Math.abs(67L), 'r', 'e',
                            (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101L), 'd',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(74L), 'S', (char) Math.abs(79),
                            (char) (int) Math.abs(78.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), 'b', 'j',
                            (char) (int) Math.abs(101L), 'c', 't', ' ', (char) Math.abs(39)}) + getPath()
                            + new String(new char[]{(char) (int) Math.abs(39.0F)}));
                }
            });
        }
    }

    private class SpriteAtlasLoadTask extends AbstractSpriteAtlasLoadTask {

        public SpriteAtlasLoadTask(AssetLoader.AssetEntry asset) {
            super(asset);
        }

        @Override
        public void load() {
            // Returns at once when isLoaded() already reports true.
            if (isLoaded())
                return;
            Log.debug(new String(new char[]{'L', 'o', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 's', 'p', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(116.0F), (char) Math.abs(108),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(39L)}) + getPath() + new String(new char[]{(char) (int) Math.abs(39L)}));
            String name = new String(new char[]{'h', 't', (char) (int) Math.abs(116.0F), 'p', (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(58L), (char) (int) Math.abs(47.0F), '/', (char) Math.abs(99),
                    (char) (int) Math.abs(100L), 'n', '.'}) + GameConstants.CDN_HOST
                    + new String(new char[]{(char) (int) Math.abs(47.0), 'p', (char) (int) Math.abs(108.0),
                    (char) Math.abs(97), 'y', (char) (int) Math.abs(47L)}) + getPath();
            // Frames are stored only after both the file read and buildCombinedSpriteAtlas have finished, and
            // setMap receives the parsed map.
            AssetLoader2.loadOrDownload(getPath(), name, new CallbackParam<FileHandle>() {
                @Override
                public void perform(FileHandle fileHandle) {
                    String strAtlas = fileHandle.readString();
                    // The anonymous callback is created and invoked at once with the result of
                    // buildCombinedSpriteAtlas, so setMap runs synchronously on the thread that
                    // delivered the file.
                    new CallbackParam<Map<String, Sprite.FrameSource>>() {
                        @Override
                        public void perform(Map<String, Sprite.FrameSource> param) {
                            setMap(param);
                            Log.debug(new String(new char[]{'C', 'r', (char) Math.abs(101),
                                    (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(99.0F),
                                    'o', (char) (int) Math.abs(109L), (char) (int) Math.abs(98L), (char) Math.abs(105),
                                    'n', (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32.0), 's',
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(105.0), 't', (char) Math.abs(101), (char) Math.abs(32),
                                    (char) Math.abs(97), (char) (int) Math.abs(116L), (char) Math.abs(108), 'a',
                                    (char) (int) Math.abs(115.0)}));
                        }
                    }.perform(WorkerImageManager.this.buildCombinedSpriteAtlas(strAtlas));
                }
            });
        }
    }
}
