package privabex.engine.client.util.timer;

import privabex.engine.client.event.general.GameUnpausedEvent;

/**
 * Tracks the amount of ACTIVE game time that has passed since the last {@link #reset()},
 * leaving out the durations reported by {@link GameUnpausedEvent}.
 */
public class GametimeTracker {


	private long startTime;
	private long pausedDuration;

		
	public GametimeTracker(boolean global) {
		super();
		reset();
		// The reported pause length is added up, and subtracted from the elapsed time until the
		// next reset.
		GameUnpausedEvent.register(new GameUnpausedEvent.GameUnpausedEventHandler() {
			@Override
			public void handle(GameUnpausedEvent gameUnpausedEvent) {
				pausedDuration += gameUnpausedEvent.getTimestamp();
			}
		}, global);
	}

	
	public long getElapsedTime() {
		// E.g. start 1000, paused 300, now 2000 gives 700 ms of active time.
		return System.currentTimeMillis() - (startTime + pausedDuration);
	}	
	
	public void reset() {
		this.startTime = System.currentTimeMillis();
		this.pausedDuration = 0;
	}
	

}
