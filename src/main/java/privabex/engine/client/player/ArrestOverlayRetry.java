/*
 * Runs the timeout's onComplete without checking any flag, so the arrest starts at the latest when
 * this retry fires.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.w.ScheduledTask;

class ArrestOverlayRetry extends ScheduledTask {
	final ArrestOverlayTimeout timeout;
	
	ArrestOverlayRetry(ArrestOverlayTimeout timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public void onTick() {
		timeout.onComplete.perform();
	}
}
