/*
 * Polls the login and completion flags that subclasses expose, every 500 ms, to drive an external
 * login window to one outcome, and can show a modal waiting dialog with a Cancel button. startFlow
 * creates the repeating poll timer and, unless headless, the dialog. Every path that ends the flow
 * goes through finish, which stops polling, hides the dialog and calls onFlowFinished. A completed
 * flow then picks the success, cancel or failure callback on a separate one-shot timer. The dialog
 * pauses the game while shown unless the game was already suspended.
 */
package privabex.engine.client.integration.facebook;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public abstract class FacebookFlowAbstract {

    /**
     * Set on the first poll that sees a logged-in state; until then, a logged-out state means the
     * window has not opened yet rather than that it was closed.
     */
    private boolean windowOpened;
    /**
     * Created only by startFlow; finish cancels it, so finish must not run before startFlow.
     */
    private Timer pollTimer;

    /**
     * Stays null in headless mode, which is why finish checks it before hiding.
     */
    private BaseDialog dialog;

    protected abstract boolean isLoggedIn();

    protected abstract String getLoginValue(String key);

    protected abstract void revokeAccess();

    protected abstract void onFlowFinished();

    protected abstract void onFlowCancelled();

    /**
     * Stops polling before notifying, so no later tick can fire a second outcome after
     * onFlowFinished.
     */
    private void finish() {
        pollTimer.cancel();
        if (dialog != null) {
            dialog.hideDialog();
        }
        onFlowFinished();
    }

    /**
     * onSuccess is called without a null check, while onCancel and onFailure may be null.
     */
    void startFlow(final VoidCallback onSuccess, final VoidCallback onCancel, final VoidCallback onFailure, boolean headless) {
        pollTimer = PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

            @Override
            public void run(Timer timer) {
                try {
                    // Example over ticks: not logged in, so nothing happens; logged in, so
                    // windowOpened becomes true; logged out with no completion flag, so the flow
                    // is treated as closed. A tick that takes this first branch does not check the
                    // completion flag, so it is picked up on the next tick.
                    if (!windowOpened && isLoggedIn()) {
                        windowOpened = true;
                    } else if (windowOpened && !isLoggedIn() && !"true".equals(getLoginValue(GameConstants.FLOW_COMPLETE_KEY))) { // Window was closed before flow completed, so send callback
                        Logger2.log("User closed facebook window without completing flow");
                        Stats.record(Stats.StatsResource.FACEBOOK_FLOW_CLOSED);
                        finish();
                        if (onCancel != null) {
                            onCancel.perform();
                        }
                    } else if ("true".equals(getLoginValue(GameConstants.FLOW_COMPLETE_KEY))) {
                        Logger2.log("Facebook flow complete");
                        finish();

                        // The result flags are read 500 ms after polling stops. Success wins over
                        // cancelled, and anything else counts as failure.
                        PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

                            @Override
                            public void run(Timer timer) {
                                Logger2.log("Invoking flow callbacks");
                                boolean success = "true".equals(getLoginValue(GameConstants.SUCCESS_KEY));
                                Logger2.log("Success = " + success);
                                if (success) {
                                    onSuccess.perform();
                                } else if ("true".equals(getLoginValue(GameConstants.CANCELLED_KEY))) {
                                    if (onCancel != null) {
                                        onCancel.perform();
                                    }
                                } else {
                                    if (onFailure != null) {
                                        onFailure.perform();
                                    }
                                }
                                Logger2.log("Done");
                            }

                        }).schedule(500);
                    }
                } catch (Throwable t) {
                    // Cancels this poll timer, so a throwing hook stops the polling instead of
                    // failing again every 500 ms.
                    timer.cancel();
                    throw new RuntimeException("Error polling for Facebook flow completion, terminating polling", t);
                }
            }

        });
        pollTimer.scheduleRepeating(500);

        if (!headless) {
            dialog = new BaseDialog(null, (short)50, (short)50) {

                // Records whether the game was already suspended at show time, so hiding only
                // unpauses a pause this dialog caused.
                private boolean wasPaused;

                {

                    setModalWithDarkness();

                    VerticalContainer vc = new VerticalContainer();
                    vc.setAlignmentHorizontalCenter();
                    vc.add(new TextElement("Waiting for Facebook ...<br/>(Opens in a new window)"));
                    vc.add(new TextElement("<br/>"));
                    vc.add(PrivabexEngineCore.getImageManager().onReadyHolder("/gfx/progress_bar.gif"));
                    vc.add(new TextElement("<br/>"));
                    vc.add(new Element.ButtonElement(new ButtonV2("Cancel", 100, new VoidCallback() {
                        @Override
                        public void perform() {
                            // Access is revoked only if the login already went through, then
                            // finish stops polling, so no later tick reports another outcome.
                            if (isLoggedIn()) {
                                revokeAccess();
                            }
                            finish();
                            if (onCancel != null) {
                                onCancel.perform();
                            }
                        }
                    })));
                    vc.add(new TextElement("<br/>"));

                    setElementLayout(vc);
                }

                @Override
                public void hideDialog() {
                    super.hideDialog();
                    if (!wasPaused) {
                        PrivabexEngineCore.getInstance().setPausedState(false, true);
                    }
                }

                @Override
                public void show() {
                    wasPaused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
                    if (!wasPaused) {
                        PrivabexEngineCore.getInstance().setPausedState(true, true);
                    }
                    super.show();
                }

            };

            // Showing runs the overridden show, which pauses the game before the dialog appears.
            dialog.show();

        }
    }

}
