/*
 * Loop task that starts loading assets for the game state held by the LoadResultHandler, which it
 * reaches through the DialogLoadAction that created it.
 */
package privabex.engine.client;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog.ProgressDialog;

class AssetLoadStarter implements GameLoop.LoopTask {

    final DialogLoadAction dialogLoadAction;
    final ProgressDialog dialog;

    AssetLoadStarter(DialogLoadAction action, ProgressDialog dialog) {
        this.dialogLoadAction = action;
        this.dialog = dialog;
    }

    @Override
    public void run(GameLoop loop) {
        AssetLoader.GameState state = dialogLoadAction.loadResultHandler.gameState;
        // Each run call reads the state at that moment and starts a load with a new listener that
        // can reach this starter's dialog.
        AssetLoader.instance.loadForState(state, new AssetLoadListener(this), false);
    }
}
