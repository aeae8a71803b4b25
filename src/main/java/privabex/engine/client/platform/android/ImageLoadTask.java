/*
 * Loads one image atlas description. load() fetches the file named by getName(), either locally or
 * from the content host. The chain ImageFileReadHandler, then ImageTextReadTask, then
 * ImageLogCallback carries the file through a worker task to parseText and then to a log line.
 */
package privabex.engine.client.platform.android;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.ui.assets.AssetLoader2;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;

class ImageLoadTask extends ImageManager.ImageTask {
    /**
     * The constructor's entry argument goes to the superclass together with manager. asset is
     * stored separately, and it is the value that ImageLogCallback prints.
     */
    final AssetLoader.AssetEntry asset;
    ImageLoadTask(final WorkerImageManager workerImageManager, AssetLoader.AssetEntry entry, ImageManager manager, AssetLoader.AssetEntry asset) {
        super(entry, manager);
        this.asset = asset;
    }

    @Override
    public void load() {
        // Once isDone() reports true, load returns at once and nothing is fetched again.
        if (isDone())
            return;
        Log.debug(new String(new char[]{'L', 'o', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(100.0), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) Math.abs(32), 'i', 'm', 'a', (char) Math.abs(103), 'e', (char) (int) Math.abs(32L), 'a',
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(115.0), ' ',
                '\''}) + getName() + new String(new char[]{(char) (int) Math.abs(39.0)}));
        // The remote address is a fixed prefix, then GameConstants.CDN_HOST, then a fixed path
        // segment, then getName(). The same name is therefore both the local key and the tail of
        // the remote path.
        String name = new String(new char[]{(char) (int) Math.abs(104L), (char) (int) Math.abs(116L), 't',
                (char) Math.abs(112), (char) (int) Math.abs(115.0), (char) Math.abs(58), (char) (int) Math.abs(47.0F),
                (char) Math.abs(47), (char) (int) Math.abs(99.0), 'd', 'n', (char) (int) Math.abs(46L)})
                + GameConstants.CDN_HOST + new String(new char[]{(char) Math.abs(47),
                (char) (int) Math.abs(112.0F), (char) Math.abs(108), 'a', 'y', '/'}) + getName();
        // Returns before the file arrives; the handler continues the chain when loadOrDownload
        // supplies the FileHandle.
        AssetLoader2.loadOrDownload(getName(), name, new ImageFileReadHandler(this));
    }
}
