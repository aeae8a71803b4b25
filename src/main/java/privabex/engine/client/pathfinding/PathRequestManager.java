/*
 * Serves path requests through one shared instance. Each request is either answered at once with a
 * shared empty result or handed to a new PlayerPathChecker, whose search runs now or from the
 * engine's task queue. Two limits apply to requests without instantCheck. After 10 completed
 * searches, every such request gets the empty result until resetThrottle. A player's repeat within
 * 500 ticks of its last accepted request also gets it. The overloads all end in requestRoute.
 */
package privabex.engine.client.pathfinding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

public class PathRequestManager {

	
	/**
	 * The no-argument form marks a throttled answer and getWayPoints throws on it, so callers
	 * check isEmpty first.
	 */
	public static class PathResult {
		private List<WayPoint> wayPoints;
		private boolean empty;
	
		public PathResult() {
			this.empty = true;
		}
		
		/**
		 * A search result reports isEmpty false even when the route list is null or has no points.
		 */
		public PathResult(List<WayPoint> path) {
			this.wayPoints = path;		
		}
		
		public List<WayPoint> getWayPoints() {
			if (empty)
				  throw new RuntimeException(new String(new char[] {(char) Math.abs(0x00041), (char) Math.abs(0x00074), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(109), (char) Math.abs(112), (char) Math.abs(0x00074), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(0x00020), (char) Math.abs(116), (char) Math.abs(0x0006f), (char) Math.abs(0x00020), (char) Math.abs(0x00067), (char) Math.abs(101), (char) Math.abs(116), (char) Math.abs(0x00020), (char) Math.abs(0x00072), (char) Math.abs(0x0006f), (char) Math.abs(117), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(0x00020), (char) Math.abs(0x00072), (char) Math.abs(0x00065), (char) Math.abs(115), (char) Math.abs(117), (char) Math.abs(108), (char) Math.abs(116), (char) Math.abs(0x00020), (char) Math.abs(0x00065), (char) Math.abs(118), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(0x00020), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(111), (char) Math.abs(117), (char) Math.abs(103), (char) Math.abs(0x00068), (char) Math.abs(0x00020), (char) Math.abs(0x00070), (char) Math.abs(0x00061), (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(102), (char) Math.abs(0x00069), (char) Math.abs(110), (char) Math.abs(100), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(0x00020), (char) Math.abs(0x00069), (char) Math.abs(0x00073), (char) Math.abs(0x00020), (char) Math.abs(0x00062), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(0x00069), (char) Math.abs(110), (char) Math.abs(103)}));
			  return wayPoints;
		}
		
		public boolean isEmpty() {
			return empty;
		}
		
	}
	
	/**
	 * Set once requestCount reaches 10 and cleared only by resetThrottle.
	 */
	private boolean throttled;
	/**
	 * Counts searches that actually ran, so a queued task adds to it only when performed.
	 */
	private int requestCount;
	/**
	 * Tick of each player's last accepted request, keyed by entity id; entries are overwritten,
	 * not removed.
	 */
	private Map<Long, Integer> lastRequestTimes; 
	/**
	 * Single empty result shared by every throttled answer.
	 */
	private PathResult pathFinder;
	private static PathRequestManager INSTANCE = new PathRequestManager();
	
	{
		lastRequestTimes = new HashMap<Long, Integer>();
		pathFinder = new PathResult();
	}
	
	private PathRequestManager() {}
	
	public static PathRequestManager getInstance() {
		return INSTANCE;
	}
	
	public void requestPath(final int x, final int y, final int tx, final int ty, final AbstractPlayer player, final CallbackParam<PathResult> callback, boolean now) {
		requestRoute(x, y, tx, ty, player,  false, false, false, callback, now);		
	}
	
	/**
	 * The forceCheck argument goes into requestRoute's instantCheck position, so true skips both
	 * limits and the checker's forceCheck stays false.
	 */
	public void requestPathWithFlag(final int x, final int y, final int tx,
			final int ty, final AbstractPlayer player, final boolean forceCheck, final CallbackParam<PathResult> callback, boolean now) {
		requestRoute(x, y, tx, ty, player, forceCheck, false, false, callback, now);
	}

	public void requestPathWithFlags(final int x, final int y, final int tx,
			final int ty, final AbstractPlayer player,
			boolean instantCheck, final boolean forceCheck, final CallbackParam<PathResult> callback, boolean now) {
		requestRoute(x, y, tx, ty, player, instantCheck, forceCheck, false, callback, now);
	}
	
	/**
	 * keepChecker goes in as suppress, so true pauses the new checker before it searches; both
	 * positions are rounded.
	 */
	public void requestRouteBetween(final Position pos, final Position tpos, final AbstractPlayer player, 
	boolean instantCheck, final boolean forceCheck, boolean keepChecker, final CallbackParam<PathResult> callback, boolean now) {
		requestRoute(pos.getRoundedX(), pos.getRoundedY(), tpos.getRoundedX(), tpos.getRoundedY(), 
		player, instantCheck, forceCheck, keepChecker, callback, now);
	}
	
	public void requestRoute(final int x, final int y, final int tx, final int ty, final AbstractPlayer player, 
			boolean instantCheck, final boolean forceCheck, final boolean suppress, final CallbackParam<PathResult> callback, final boolean now) {
	    Log.debug(player + new String(new char[] {(char) Math.abs(0x0002c), (char) Math.abs(0x00020), (char) Math.abs(102.0), (char) Math.abs(0x00069), (char) Math.abs(0x0006e), (char) Math.abs(100), (char) Math.abs(105), (char) Math.abs(0x0006e), (char) Math.abs(103), (char) Math.abs(0x00020), (char) Math.abs(0x00070), (char) Math.abs(97), (char) Math.abs(0x00074), (char) Math.abs(0x00068)}));
	    // instantCheck skips both limits and records no tick; a null player skips the per-player
	    // limit.
	    if (!instantCheck && throttled) {
	    	callback.perform(pathFinder);
	    	return;
	    } else if (!instantCheck && player != null) {
	    	Integer lastRequestTime = lastRequestTimes.get(player.getEntityId());
	    	int currentTick = MapScreen.getGameEngine().getCurrentTick();
	    	// With a last accepted tick of 1000, a request at tick 1499 gets the empty result,
	    	// while one at 1500 proceeds and becomes the new mark.
	    	if (lastRequestTime != null && (currentTick - lastRequestTime < 500))	{
	    		callback.perform(pathFinder);
	    		return;
	    	}
			// The tick is recorded before any search runs, so a still-queued search has already
			// started the 500-tick window.
			lastRequestTimes.put(player.getEntityId(), currentTick);

	    }

	    
		// Players that are neither human nor on screen always get a forced check; a null player, a
		// human player or a visible one uses forceCheck as given.
		final boolean flag = (player == null || player instanceof HumanPlayer || MapScreen.getInstance().isRectangleVisible(player.getBounds())) ? forceCheck : true;
		final ObstacleGrid grid = MapScreen.getInstance().getMapSettings();
		final PlayerPathChecker checker = new PlayerPathChecker(grid, player, flag);
		if (suppress)
			checker.pause();
		
		Callback pathFindingTask = new Callback() {
			@Override
			public void perform() {
				List<WayPoint> route = checker.findPath(x, y, tx, ty);
				// The search that brings the count to 10 sets throttled but still delivers its own
				// result.
				requestCount ++;
				if (requestCount >= 10)
					throttled = true;
				callback.perform(new PathResult(route));		
			}
		};	
		
		// When now is true, the search and callback run on this call stack. Otherwise they run
		// once on the next pass of the main loop (the platform's setMainLoop slot holds the main
		// loop itself).
		if (!now) {
			PrivabexEngineCoreLoader.getInstance().enqueueTask(pathFindingTask);

		} else {
			pathFindingTask.perform();
		}
	}
	
	/**
	 * Repeats requestRoute's two limits without recording anything; player must not be null.
	 */
	public boolean isThrottled(AbstractPlayer player) {
		if (throttled)
			return true;
		Integer lastRequestTime = lastRequestTimes.get(player.getEntityId());
		int currentTick = MapScreen.getGameEngine().getCurrentTick();
		return (lastRequestTime != null && (currentTick - lastRequestTime < 500));
	}

	/**
	 * Lifts only the global limit; per-player ticks are kept.
	 */
	public void resetThrottle() {
		throttled = false;
		requestCount = 0;
	}
	
}
