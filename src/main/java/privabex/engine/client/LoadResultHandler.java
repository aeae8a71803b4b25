/*
 * Decides from a boolean result whether new assets are loaded before the onLoaded callback runs.
 * On false it logs and runs onLoaded directly. On true it logs and queues a DialogLoadAction,
 * which opens a progress dialog and loads assets for gameState through AssetLoadStarter and
 * AssetLoadListener; PostLoadRunner then closes the dialog and runs onLoaded. The later classes
 * read onLoaded, beforeDialog and gameState back from this handler, so these fields are shared
 * state for the whole chain.
 */
package privabex.engine.client;

import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

class LoadResultHandler implements CallbackParam<Boolean> {
    /**
     * Run after loading, either directly here or by PostLoadRunner; may be null, and both places
     * that run it check for that.
     */
    final Callback onLoaded;
    /**
     * Run by DialogLoadAction before the progress dialog opens; used only on the true path, and
     * may be null.
     */
    final Callback beforeDialog;
    /**
     * Game state whose assets AssetLoadStarter asks the AssetLoader to load.
     */
    final AssetLoader.GameState gameState;

    /**
     * The loader argument is not stored; the queued task gets the loader through
     * PrivabexEngineCoreLoader.getInstance().
     */
    LoadResultHandler(PrivabexEngineCoreLoader loader, Callback onLoaded, Callback beforeDialog, AssetLoader.GameState gameState) {
        this.onLoaded = onLoaded;
        this.beforeDialog = beforeDialog;
        this.gameState = gameState;
    }

    @Override
    public void perform(Boolean ok) {
        // Unboxing ok throws a NullPointerException if the result is null. False skips the dialog
        // and asset loading entirely.
        if (!ok) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'k', 'i', (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(112.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L), 's',
                    (char) Math.abs(101), (char) (int) Math.abs(116L), (char) Math.abs(32), 'l',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(97L), (char) Math.abs(100),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                    (char) Math.abs(44), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'l',
                    (char) (int) Math.abs(108.0F), ' ', 'n', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(99.0F), 'e', 's', (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114.0), 'y', (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114.0), (char) Math.abs(101), ' ', 'l', (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), (char) Math.abs(101),
                    (char) (int) Math.abs(100.0)}));
            if (onLoaded != null) {
                onLoaded.perform();
            }
        } else {
            Log.debug(new String(new char[]{(char) (int) Math.abs(76.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(100L), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(101.0F), 't', 's', (char) (int) Math.abs(32L), 'i',
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(107.0F)}));
            // Opening the dialog is deferred to the core loader's task queue. The new action keeps
            // this handler so the chain can reach all three fields.
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new DialogLoadAction(this));
        }
    }
}
