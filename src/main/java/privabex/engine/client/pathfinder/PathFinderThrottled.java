/*
 * Gates path requests through one shared static instance. A request is refused, and answered at
 * once with a busy RouteResult, while the global throttle is on or when the same player made an
 * accepted request less than 500 active2 units earlier. Otherwise a PathFinder is built on the
 * engine's path graph and run either now or on the loader's task queue, and the callback receives
 * the route. The throttle turns on after ten finished searches and stays on until reset is called.
 */
package privabex.engine.client.pathfinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public class PathFinderThrottled {
	private static PathFinderThrottled instance = new PathFinderThrottled();
	/**
	 * This flag is set once ten searches have finished, and only reset clears it.
	 */
	private boolean throttled;
	private int pathRequestCount;
	/**
	 * Maps each multiplayer id to the active2 value of that player's last accepted request.
	 */
	private Map<Long, Integer> lastRequestTimes = new HashMap<Long, Integer>();
	/**
	 * This field is never reassigned, so every refused request gets the same busy result.
	 */
	private RouteResult lastRouteResult = new RouteResult();
	
	public static PathFinderThrottled getInstance() {
		return instance;
	}
	
	private PathFinderThrottled() {
	}
	
	/**
	 * A result is either busy with no route, from the no-argument constructor, or holds a finished
	 * route.
	 */
	public static class RouteResult {
		private boolean pathfinderBusy;
		private List<Route.WayPoint> route;
		public RouteResult() {
			pathfinderBusy = true;
		}
		public RouteResult(List<Route.WayPoint> route) {
			this.route = route;
		}
		public List<Route.WayPoint> getRoute() {
			// Callers must check isPathfinderBusy first, because reading a busy result throws.
			if (pathfinderBusy) {
				throw new RuntimeException("Attempting to get route result even though pathfinder is blocking");
			}
			return route;
		}

		public boolean isPathfinderBusy() {
			return pathfinderBusy;
		}
	}
	
	public void findPath(final int xFrom, final int yFrom, final int xTo, final int yTo, AbstractPlayer abstractPlayer, final CallbackParam<RouteResult> callback, boolean runSynchronously) {
		requestPath(xFrom, yFrom, xTo, yTo, abstractPlayer, false, false, false, callback, runSynchronously);
	}
	
	public void findPath(final int xFrom, final int yFrom, final int xTo, final int yTo, AbstractPlayer abstractPlayer, boolean ignoreThrottle, final CallbackParam<RouteResult> callback, boolean runSynchronously) {
		requestPath(xFrom, yFrom, xTo, yTo, abstractPlayer, ignoreThrottle, false, false, callback, runSynchronously);
	}
	
	public void findPath(final int xFrom, final int yFrom, final int xTo, final int yTo, AbstractPlayer abstractPlayer, boolean ignoreThrottle, boolean useOutsideGraph, final CallbackParam<RouteResult> callback, boolean runSynchronously) {
		requestPath(xFrom, yFrom, xTo, yTo, abstractPlayer, ignoreThrottle, useOutsideGraph, false, callback, runSynchronously);
	}
	
	public void requestPath(final int xFrom, final int yFrom, final int xTo, final int yTo, AbstractPlayer abstractPlayer, boolean ignoreThrottle, boolean requestOutsideBounds, boolean prepareAdded, final CallbackParam<RouteResult> callback, boolean runSynchronously) {
		Logger2.log(abstractPlayer + ", finding path");
		// ignoreThrottle skips both the global flag and the per-player interval, and it also
		// leaves the player's request time unrecorded.
		if (ignoreThrottle || !throttled) {
			if (!ignoreThrottle) {
				if (abstractPlayer != null) {
					Integer lastRequestTime = lastRequestTimes.get(abstractPlayer.getMultiplayerId());
					int currentTime = PrivabexEngineCore.getPlatform().active2();
					// Refused requests do not update the stored time, so the 500 window counts
					// from the last accepted request.
					if (lastRequestTime != null && currentTime - lastRequestTime < 500) {
						callback.perform(lastRouteResult);
						return;
					}
					lastRequestTimes.put(abstractPlayer.getMultiplayerId(), currentTime);
				}
			}
			// A non-human player outside the current map's bounds is searched with outside-bounds
			// allowed, whatever the caller passed.
			if (abstractPlayer != null && !(abstractPlayer instanceof HumanPlayer) && !PrivabexEngineCoreLoader.getCurrentMap().getBounds().intersectsWith(abstractPlayer.getPositionRectangle())) {
				requestOutsideBounds = true;
			}
			final PathFinder pathFinder = new PathFinder(PrivabexEngineCore.getInstance().getPathGraph(), abstractPlayer, requestOutsideBounds);
			// prepare runs on the caller's thread, before the search is queued or run.
			if (prepareAdded) {
				pathFinder.prepare();
			}
			
			VoidCallback task = new VoidCallback() {
				public void perform() {
 					List<Route.WayPoint> route = pathFinder.findPath(xFrom, yFrom, xTo, yTo);
 					// The count rises when a search finishes, not when it is requested, so
 					// searches queued before the tenth one finishes still run.
 					pathRequestCount++;
 					if (pathRequestCount >= 10) {
 						throttled = true;
 					}
 					callback.perform(new RouteResult(route));
				}
			};
			// When queued, the callback runs later from the task queue; when synchronous, it runs
			// before this method returns.
			if (!runSynchronously) {
				PrivabexEngineCoreLoader.getInstance().getTaskQueue().enqueue(task);
			}
			else {
				task.perform();
			}
		}
	 	else {
	 		callback.perform(lastRouteResult);
	 	}
	}
	
	public void requestPath(final Position from, final Position to, AbstractPlayer abstractPlayer, boolean ignoreThrottle, boolean requestOutsideBounds, boolean prepareAdded, final CallbackParam<RouteResult> callback, boolean runSynchronously) {
		requestPath(from.getX(), from.getY(), to.getX(), to.getY(), abstractPlayer, ignoreThrottle, requestOutsideBounds, prepareAdded, callback, runSynchronously);
	}

	/**
	 * Applies the same test as requestPath but records no time, so asking does not delay later
	 * requests.
	 */
	public boolean isThrottled(AbstractPlayer abstractPlayer) {
		if (throttled) {
			return true;
		}
		else {
			Integer lastRequestTime = lastRequestTimes.get(abstractPlayer.getMultiplayerId());
			int currentTime = PrivabexEngineCore.getPlatform().active2();
			if (lastRequestTime != null && currentTime - lastRequestTime < 500) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Clears the global throttle and the count but keeps per-player times, so the 500 window still
	 * applies.
	 */
	public void reset() {
		throttled = false;
		pathRequestCount = 0;
	}
}
