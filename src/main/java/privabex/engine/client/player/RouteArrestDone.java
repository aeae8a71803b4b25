/*
 * Runs when the officer reaches the spot near the suspect. It marks the route attempt as over and
 * starts the arrest itself only if the overlay timeout has already ticked; otherwise the timeout
 * sees the flag and starts it.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class RouteArrestDone implements Callback {
	final RouteArrestCallback routeCallback;

	RouteArrestDone(RouteArrestCallback routeCallback) {
		this.routeCallback = routeCallback;
	}
	
	@Override
	public void perform() {
		Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0), 'a', 'c', (char) (int) Math.abs(104.0F), 'e',
			(char) (int) Math.abs(100.0), (char) Math.abs(32), (char) (int) Math.abs(108.0F),
			(char) (int) Math.abs(111L), (char) (int) Math.abs(99.0F), 'a', 't', (char) (int) Math.abs(105.0), 'o',
			(char) (int) Math.abs(110.0F), ' ', 'n', (char) (int) Math.abs(101.0), 'a', (char) Math.abs(114), ' ',
			's', 'u', (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(101L), 'c', 't'}));
		
		routeCallback.pathFailed.value = Boolean.TRUE;
		// waiting still TRUE means the timeout is pending, e.g. arrival at 3000 before a 5000
		// timeout leaves the start to the timeout.
		if ( (Boolean)(routeCallback.waiting.value) == false) {
			routeCallback.onFinish.perform();
		}
	}
}
