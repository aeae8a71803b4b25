/*
 * Fires once the overlay delay ends: it removes the quip if it was shown, marks the wait as over,
 * and either starts the arrest now or schedules a retry.
 */
package privabex.engine.client.player;

import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

class ArrestOverlayTimeout extends ScheduledTask {
	/**
	 * TRUE only when ArrestOverlay added the drawable to the screen.
	 */
	final boolean finishDrawable;
	final FontDrawable drawable;
	final ValueHolder waiting;
	final ValueHolder pathFailed;
	final Callback onComplete;
	
	ArrestOverlayTimeout(ArrestOverlay overlay, boolean finishDrawable,
			FontDrawable drawable, ValueHolder waiting, ValueHolder pathFailed,
			Callback onComplete) {
		this.finishDrawable = finishDrawable;
		this.drawable = drawable;
		this.waiting = waiting;
		this.pathFailed = pathFailed;
		this.onComplete = onComplete;
	}
	
	@Override
	public void onTick() {
		if (finishDrawable) {
			drawable.finish();
		}
		// Clearing waiting lets a route that completes later start the arrest itself through
		// RouteArrestDone.
		waiting.value = Boolean.FALSE;
		
		// While the route is still in progress, waits 5000 more, e.g. a timeout at 5000 puts the
		// retry at 10000.
		if ((Boolean)pathFailed.value) {
			onComplete.perform();
		} else {
			new ArrestOverlayRetry(this).scheduleIn(5000);
		}
	}
}
