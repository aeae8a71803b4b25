/*
 * Scheduled task that, on each tick, logs its route and has the dispatcher send a gang along that
 * route, passing true as the second argument. The dispatcher and route are fixed at construction,
 * so every tick dispatches to the same route.
 */
package privabex.engine.client;

import privabex.engine.client.domain.Route;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

class RouteActivationTask extends ScheduledTask {

	final RouteGangDispatcher dispatcher;
	final Route route;

	RouteActivationTask(RouteGangDispatcher dispatcher, Route route) {
		this.dispatcher = dispatcher;
		this.route = route;
	}

	@Override
	public void onTick() {
		Log.debug("A".substring(0) + "d".substring(0) + "d".substring(0)
				+ "i" + "n" + "g".substring(0) + " " + "a".substring(0) + "d"
				+ "d".substring(0) + "i".substring(0) + "t".substring(0)
				+ "i".substring(0) + "o".substring(0) + "n" + "a" + "l".substring(0)
				+ " " + "p".substring(0) + "o".substring(0) + "l".substring(0)
				+ "i".substring(0) + "c".substring(0) + "e".substring(0)
				+ " " + "t".substring(0) + "o".substring(0) + " " + "r" + "o".substring(0) + "u" + "t".substring(0) + "e" + " " + 
				"[" + route + "]");

		// Holding the map screen's monitor means this dispatch cannot run at the same time as any
		// other block synchronized on that same screen object.
		synchronized (dispatcher.mapScreen) {
			dispatcher.dispatchGang(route, true);
		}
	}
}
