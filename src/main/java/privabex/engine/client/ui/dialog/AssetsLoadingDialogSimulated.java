/*
 * Fakes an asset-loading run. On show it records whether the game was suspended, pauses it, waits
 * 100 ms, and then raises progress every 50 ms until it reaches 100 and the dialog hides itself.
 * Hiding cancels whichever timer is current and unpauses the game only if it was not suspended
 * before the dialog opened.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.timer.DelayedTask;

public class AssetsLoadingDialogSimulated extends AssetsLoadingDialog {

    private DelayedTask simulationTimer;
    private boolean previouslyEnabled;

    public AssetsLoadingDialogSimulated() {
        super(null);
    }

    @Override
    public void onHide() {
        // Within the first 100 ms the timer holds the pending startup delay.
        if (simulationTimer != null) simulationTimer.cancel();
        // The game is resumed only when it was not suspended at show time, so an earlier
        // suspension is kept.
        if (!previouslyEnabled) PrivabexEngineCore.getInstance().setPaused(false);
        super.onHide();
        setOnHide(null);
    }

    @Override
    public void onShow() {
        previouslyEnabled = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
        PrivabexEngineCore.getInstance().setPausedState(true, true);

        simulationTimer = new DelayedTask() {
            @Override
            public void doRun() {
                // The startup task replaces simulationTimer with the repeating task, so onHide
                // cancels the timer that is actually running.
                simulationTimer = new DelayedTask() {
                    private int progress;

                    @Override
                    public void doRun() {
                        if (progress == 100) {
                            cancel();
                            hideDialog();
                        }
                        else {
                            // Each step adds 10 to 19 because Math.random is in [0,1). For example
                            // 95 + 12.4 truncates to 107 and is capped to 100, so the next tick
                            // hides the dialog.
                            progress = Math.min(100, (int) (progress + Math.random() * 10 + 10));
                            setProgress(progress);
                        }
                    }
                };
                simulationTimer.scheduleRepeating(50);
            }
        };
        simulationTimer.schedule(100);
    }

    @Override
	protected boolean isSimulated() {
        return true;
    }
}
