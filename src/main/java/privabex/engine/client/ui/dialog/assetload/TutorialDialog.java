/*
 * Base for timed tutorial popups that tracks whether the popup counts as showing and whether it
 * has been dismissed, using two ScheduledTasks. onHide() runs the onShow2 hook and, if not
 * dismissed, starts a display timer that clears showing after getDisplayDuration(). dismiss()
 * cancels that timer and, after getDismissDelay(), marks the dialog dismissed and removes it if
 * WindowManager still has it open. A dialog built while MapScreen.shouldShowTutorial() is false
 * starts out dismissed, so dismiss() does nothing for it.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class TutorialDialog extends FramedWindow {

    /**
     * Created once in onHide() and reused on later calls; dismiss() cancels it.
     */
    private ScheduledTask hideTimer;
    private boolean showing;
    private boolean dismissed;
    /**
     * Set by the first dismiss() and never cleared, so isDismissRequested() stays true during the
     * delay and after it.
     */
    private boolean dismissPending;

    public TutorialDialog(PlatformBitmap explainerSprite, String explainerText) {
        super(TimedDialog.createContent(explainerSprite, explainerText), (short) 50, (short) 80);

        if (!MapScreen.shouldShowTutorial()) {
            dismissed = true;
        }
    }

    TutorialDialog(LayoutElement.LayoutContainer content) {
        super(content, (short) 50, (short) 80);

        if (!MapScreen.shouldShowTutorial()) {
            dismissed = true;
        }
    }

    protected void onShow2() {}

    public int getDismissDelay() {
        return 1000;
    }

    // values <= 0 keep the dialog marked as showing until it is dismissed
    public abstract int getDisplayDuration();

    public boolean isDismissed() {
        return dismissed;
    }

    // true from the first dismiss() on, while the dismiss task is still pending
    boolean isDismissRequested() {
        return dismissed || dismissPending;
    }

    public boolean canShow()
    {
        // A dismissed dialog may always show; otherwise it may show only when MapScreen's dialog
        // has no pending asset or has this one.
        return dismissed || MapScreen.getInstance().getDialog().getPendingAsset() == this || MapScreen.getInstance().getDialog().getPendingAsset() == null;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (dismissed || dismissPending) {
            return;
        }
        dismissPending = true;

        if (hideTimer != null) hideTimer.cancel();
        // showing is held true during the dismiss delay; the removal task clears it.
        showing = true;

        ScheduledTask dismissTimer = new ScheduledTask() {
            @Override
            public void onTick() {
                dismissed = true;
                showing = false;

                if (WindowManager.getInstance().isOpen(TutorialDialog.this))
                {
                    removeFromScreen();
                }
            }
        };
        // Delays of 1 or less run the removal task at once, inside this call; 2500 ms, for
        // example, defers it.
        if (getDismissDelay() > 1) {
            dismissTimer.scheduleIn(getDismissDelay());
        } else {
            dismissTimer.run(null);
        }
    }

    boolean pausesEngine() {
        return true;
    }

    @Override
    public final void onHide()
    {
        onShow2();
        if (!dismissed) {
            showing = true;
            if (hideTimer == null) {
                 hideTimer = new ScheduledTask() {
                    @Override
                    public void onTick() {
                        showing = false;
                    }
                };
            }
            if (getDisplayDuration() > 0) {
                hideTimer.scheduleIn(getDisplayDuration());
            }
        }
        // pausesEngine() is true here; TutorialFinishDialog overrides it to skip this unpause.
        if (pausesEngine())
            MapScreen.getInstance().setPaused(false);
        super.onHide();
    }

    @Override
    public void onShow() {
        showing = true;
    }
}
