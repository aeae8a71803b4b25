/*
 * Receives the path result for the officer's walk to the suspect. With waypoints, it gives the
 * officer a route whose completion runs RouteArrestDone. Without them, it marks the route attempt
 * as over, so the overlay timeout starts the arrest on its tick. pathFailed and waiting are the
 * same holders ArrestOverlay shares with ArrestOverlayTimeout, and onFinish is the ArrestStart to
 * run.
 */
package privabex.engine.client.player;

import java.util.List;

import privabex.engine.client.domain.Route;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

class RouteArrestCallback implements
		CallbackParam<PathRequestManager.PathResult> {
	final ArrestOverlay overlay;
	/**
	 * Set to TRUE when the route attempt is over, either by failure here or by arrival in
	 * RouteArrestDone.
	 */
	final ValueHolder pathFailed;
	/**
	 * FALSE once ArrestOverlayTimeout has ticked; it is read only through RouteArrestDone.
	 */
	final ValueHolder waiting;
	final Callback onFinish;
	
	RouteArrestCallback(ArrestOverlay overlay, ValueHolder pathFailed,
			ValueHolder waiting, Callback onFinish) {
		this.overlay = overlay;
		this.pathFailed = pathFailed;
		this.waiting = waiting;
		this.onFinish = onFinish;
	}
	
	@Override
	public void perform(PathRequestManager.PathResult result) {
		List<Route.WayPoint> wayPoints = result.getWayPoints();
		
		if (wayPoints != null) {
			// The completion callback is attached before setRoute hands the route to the officer.
			Route route = new Police.RouteArrestCompleting(wayPoints);
			route.setCompletionCallback(new RouteArrestDone(this));
			overlay.sequence.officer.setRoute(route);
		} else {
			Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(117.0), (char) Math.abs(108), (char) (int) Math.abs(100.0F),
				(char) Math.abs(32), 'n', (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(105),
				(char) Math.abs(110), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
				(char) Math.abs(97), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), 'a',
				(char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(32.0F), 't',
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0), (char) Math.abs(99),
				(char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99.0), 't', 'e', 'r', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32L), 'c', 'o',
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(101.0F), 't', (char) (int) Math.abs(101L), (char) Math.abs(32),
				(char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(114L), (char) Math.abs(101), 's', 't'}));
			
			// onFinish is not called here; the arrest starts when ArrestOverlayTimeout ticks and
			// finds this flag set.
			pathFailed.value = Boolean.TRUE;
		}
	}
}
