/*
 * Base class for tutorial step dialogs. It tracks whether a step is completed and whether it is
 * "sleeping", meaning recently shown or dismissed. Showing sets sleeping. Hiding an unfinished
 * step keeps it sleeping for getSleepTime() ms. setCompleted cancels that wait and marks the step
 * done after getLingerTime(), then hides the dialog if it is open. Subclasses adjust this through
 * beforeHide, the timing getters and unpauseOnHide.
 */
package privabex.engine.client.ui.dialog.tutorial;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.timer.DelayedTask;

public abstract class TutorialPopup extends BaseDialog {

	private boolean completed;
	private boolean sleeping;
	private DelayedTask sleepTimer;

	public TutorialPopup(PlatformBitmap iconImage, String text) {
		super(QuickMessageDialog.buildImageMessageContainer(iconImage, text),
				(short) 50, (short) 80);
		// When the tutorial should not be shown, every step starts completed, so getActivePopup
		// falls through to null.
		if (!PrivabexEngineCore.shouldShowTutorial())
			completed = true;
	}

	TutorialPopup(Element.ElementContainer container) {
		super(container, (short) 50, (short) 80);
		if (!PrivabexEngineCore.shouldShowTutorial())
			completed = true;
	}

	protected void beforeHide() {
		;
	}

	public int getLingerTime() {
		return 1000;
	}

	public abstract int getSleepTime();

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Also true when there is no active step at all, for example when the tutorial is disabled or
	 * finished.
	 */
	public boolean isCurrentOrCompleted() {
		return completed
				|| (PrivabexEngineCore.getInstance().getTutorial().getActivePopup() == this)
				|| (PrivabexEngineCore.getInstance().getTutorial().getActivePopup() == null);
	}

	public boolean isSleeping() {
		return sleeping;
	}

	@Override
	public final void onHide() {
		// beforeHide runs first, so a subclass that completes itself there is seen as completed by
		// the check below.
		beforeHide();
		if (!completed) {
			sleeping = true;
			// The wake-up timer is created once and reused by later hides. A sleep time of 0
			// schedules nothing, so the flag is left set.
			if (sleepTimer == null) {
				sleepTimer = new DelayedTask() {

					@Override
					public void doRun() {
						sleeping = false;
					}
				};
			}
			if (getSleepTime() > 0)
				sleepTimer.schedule(getSleepTime());
		}
		if (unpauseOnHide()) {
			PrivabexEngineCore.getInstance().setPaused(false);
		}
		super.onHide();
	}

	@Override
	public void onShow() {
		sleeping = true;
	}

	/** Marks this step as completed after the linger time and hides the popup if it is open */
	public void setCompleted() {
		if (completed)
			return;
		if (sleepTimer != null)
			sleepTimer.cancel();
		// Sleeping stays set for the linger period, and the sleep timer is cancelled so it cannot
		// clear the flag early.
		sleeping = true;
		DelayedTask completeTimer = new DelayedTask() {
			@Override
			public void doRun() {
				completed = true;
				if (DialogManager.getInstance().isOpen(TutorialPopup.this))
					hideDialog();
			}
		};
		// The default linger of 1000 completes the step one second later. A linger of 1 or less
		// runs at once, on this call.
		if (getLingerTime() > 1)
			completeTimer.schedule(getLingerTime());
		else
			completeTimer.run(null);
	}

	boolean unpauseOnHide() {
		return true;
	}

}
