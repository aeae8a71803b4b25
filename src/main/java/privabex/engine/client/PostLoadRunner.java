/*
 * Final loop task of the asset-loading chain: closes the progress dialog and runs onLoaded.
 */
package privabex.engine.client;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Callback;

class PostLoadRunner implements GameLoop.LoopTask {

    final AssetLoadListener assetLoadListener;

    PostLoadRunner(AssetLoadListener assetLoadListener) {
        this.assetLoadListener = assetLoadListener;
    }

    @Override
    public void run(GameLoop loop) {
        // The dialog and callback are reached back through the listener, its starter, the
        // DialogLoadAction and the LoadResultHandler. onLoaded may be null and is then skipped.
        WindowManager.getInstance().close(assetLoadListener.assetLoadStarter.dialog);
        Callback onLoaded = assetLoadListener.assetLoadStarter.dialogLoadAction.loadResultHandler.onLoaded;
        if (onLoaded != null) {
            onLoaded.perform();
        }
    }
}
