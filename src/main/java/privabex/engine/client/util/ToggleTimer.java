package privabex.engine.client.util;

import privabex.engine.client.util.w.ScheduledTask;

/**
 * A flag that, once set active, turns itself off again after a fixed interval.
 */
public class ToggleTimer {
	
	private boolean active;
	private ScheduledTask timer; 
	private int intervalMS;
	
	/**
	 * Construct a toggle that starts OFF.
	 */
	public ToggleTimer(int intervalMS){
		this.intervalMS = intervalMS;
	}
	
	/**
	 * After the specified time when set to active, active will return false.
	 */
	public boolean isActive(){
		return active;
	}
	
	/**
	 * When activating, restarts the timer so the toggle stays enabled for the given interval.
	 * @return This for chaining.
	 */
	public ToggleTimer setActive(boolean toggleActive){
		active = toggleActive;
		// Deactivating leaves any pending task scheduled; it will only set active to false again.
		if (toggleActive){
			// One task is created lazily and reused for every activation.
			if (timer==null){
				timer = new ScheduledTask(){
					@Override
					public void onTick() {
						active = false;
					}};
			}
			// Canceling first makes each activation restart the full interval, so an earlier
			// deadline cannot end it.
			timer.cancel();
			timer.scheduleIn(this.intervalMS);
		}
		return this;
	}
}
