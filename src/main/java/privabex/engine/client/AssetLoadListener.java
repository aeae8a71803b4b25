/*
 * Relays asset-loading progress to the progress dialog owned by its AssetLoadStarter. When loading
 * completes, it logs a debug message and starts a new game loop running PostLoadRunner, which
 * closes that dialog and runs the onLoaded callback. The listener holds only the starter and
 * reaches the dialog and the handler through it.
 */
package privabex.engine.client;

import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Log;

class AssetLoadListener implements AssetLoader.ProgressCallback {

    final AssetLoadStarter assetLoadStarter;

    AssetLoadListener(AssetLoadStarter assetLoadStarter) {
        this.assetLoadStarter = assetLoadStarter;
    }

    @Override
    public void onProgress(float progress) {
        // Math.round turns the float progress into the dialog's integer value, e.g. 42.5 becomes
        // 43 and 42.4 becomes 42.
        assetLoadStarter.dialog.setProgress(Math.round(progress));
    }

    @Override
    public void onDone() {
        Log.debug(new String(new char[]{(char) Math.abs(76), (char) Math.abs(111), (char) Math.abs(97), (char) Math.abs(100),
                (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g', ' ', 'o', (char) Math.abs(102),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(110L), (char) Math.abs(101), 'w', (char) Math.abs(32),
                'a', (char) Math.abs(115), (char) Math.abs(115), 'e', (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(116.0), 'e'}));
        // The follow-up work is handed to a fresh loop at speed 500 rather than done inside this
        // callback; PostLoadRunner reads the dialog and onLoaded back through this listener.
        PrivabexEngineCoreLoader.getInstance().getPlatformBridge().createGameLoop(new PostLoadRunner(this)).setSpeed(500);
    }
}
