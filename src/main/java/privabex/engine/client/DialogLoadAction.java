/*
 * Runs the optional beforeDialog callback, opens a progress dialog, then starts a loop whose
 * AssetLoadStarter loads assets and feeds progress into that dialog.
 */
package privabex.engine.client;

import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ProgressDialog;
import privabex.engine.client.util.Callback;

class DialogLoadAction implements Callback {

    final LoadResultHandler loadResultHandler;

    DialogLoadAction(LoadResultHandler loader) {
        this.loadResultHandler = loader;
    }

    @Override
    public void perform() {
        // beforeDialog may be null, in which case the dialog opens directly.
        if (loadResultHandler.beforeDialog != null) {
            loadResultHandler.beforeDialog.perform();
        }
        ProgressDialog progressDialog = new ProgressDialog(null);
        WindowManager.getInstance().open(progressDialog);
        // The starter gets this action and the dialog, so it can reach the handler's game state,
        // and its listener can update and later close this same dialog.
        PrivabexEngineCoreLoader.getInstance().getPlatformBridge().createGameLoop(new AssetLoadStarter(this, progressDialog)).setSpeed(500);
    }
}
