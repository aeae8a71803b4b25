package privabex.engine.client.util;

import java.io.Serializable;

import privabex.engine.client.MapScreen;

/**
 * Reports whether a time interval has passed since timing started.
 * A single-run Throttle keeps reporting elapsed once the interval has passed for the first time.
 */
public class Throttle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves interval 0 in repeating mode, so any later time counts as elapsed.
	 */
	@Deprecated
	public Throttle(){};
	
	public Throttle(int intervalMS){
		this(intervalMS,false);
	}
	public Throttle(int intervalMS, boolean singleUseOnly){
		this.intervalMS = intervalMS;
		this.singleRun = singleUseOnly;
	}
	
	/**
	 * Starts timing on the first call; returns true once more than the interval has passed since then.
	 */
	public boolean isElapsed(){
		// Zero means not started; the first call only records the start and returns false.
		if (startTimestamp == 0){
			startTimestamp = MapScreen.getGameEngine().getCurrentTick();
			return false;
		} else {
			// Strictly greater: started at 1000 with interval 100, true from time 1101.
			if (MapScreen.getGameEngine().getCurrentTick()-startTimestamp > intervalMS){
				// A repeating throttle restarts, so the call after a true result returns false
				// again.
				if (!singleRun) startTimestamp = 0;
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Reset the Throttle back to initial state.
	 */
	public void reset(){
		startTimestamp = 0;
	}
	
	
	private int startTimestamp;
	private int intervalMS;
	private boolean singleRun;
}
