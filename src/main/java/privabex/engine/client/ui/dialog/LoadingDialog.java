/*
 * Shows a progress bar that fills itself over time and closes when full, pausing the map while it
 * is visible. onShow records the suspension state, pauses the map, then schedules a one-shot task
 * that after 100 ms replaces itself in progressTimer with a repeating 50 ms task. onHide cancels
 * whichever task progressTimer holds at that moment and resumes the map only if the game was not
 * already suspended when shown.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.w.ScheduledTask;

public class LoadingDialog extends ProgressDialog {

	private ScheduledTask progressTimer;
	/**
	 * Holds whether the game was already suspended at show time; onHide leaves the pause in place
	 * in that case.
	 */
	private boolean wasMusicEnabled;

	public LoadingDialog() {
		super(null);
	}

	@Override
	protected boolean isDismissOnComplete() {
		return true;
	}

	@Override
	public void onHide() {
		// Within the first 100 ms the timer holds the pending startup delay.
		ScheduledTask progressTimer = this.progressTimer;
		if (progressTimer != null) {
			progressTimer.cancel();
		}
		if (!wasMusicEnabled) {
			MapScreen.getInstance().setPaused(false);
		}
		super.onHide();
		setHideCallback(null);
	}
	
	@Override
	public void onShow() {
		wasMusicEnabled = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
		MapScreen.getInstance().applyPause(true, true);
		progressTimer = new ScheduledTask() {
			@Override
			public void onTick() {
				// Reassigning the field lets onHide cancel the repeating task instead of the
				// finished one-shot.
				progressTimer = new ScheduledTask() {
					private int progress;

					@Override
					public void onTick() {
						if (progress == 100) {
							cancel();
							LoadingDialog.this.removeFromScreen();
						} else {
							// Each tick adds 10 to 20, capped at 100, e.g. 95 + 13 = 108 becomes
							// 100; the next tick then sees exactly 100 and closes the dialog.
							progress = Math.min(100, (int) (progress + (Math.random() * 10 + 10)));
							LoadingDialog.this.setProgress(progress);
						}
					}
				};
				progressTimer.scheduleRepeating(50);
			}
		};
		progressTimer.scheduleIn(100);
	}
}
