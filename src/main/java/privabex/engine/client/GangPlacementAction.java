/*
 * Starts gang placement on a map screen. Performing the action installs a fresh GangPlacer as the
 * screen's cursor and initialises it with the gangster and a PlacementFinishedCallback. That
 * callback, and the FlagToggleCallback it creates, reach the screen and flag through this object's
 * fields.
 */
package privabex.engine.client;

import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class GangPlacementAction implements Callback {

	final MapScreen screen;
	final boolean flag;
	final Gangster gangster;
	
	GangPlacementAction(final MapScreen screen, final Gangster gangster,
			final boolean flag) {
		this.screen = screen;
		this.gangster = gangster;
		this.flag = flag;
	}

	@Override
	public void perform() {
		Log.debug("C" + "r".substring(0) + "e" + "a".substring(0) + "t"
				+ "i" + "n" + "g".substring(0) + " " + "p".substring(0) + "l"
				+ "a" + "c".substring(0) + "e" + "m".substring(0) + "e" + "n" + "t".substring(0) + " " + "m" + "o".substring(0) + "d" + "e" + " " + "c" + "a" + "n" + "v".substring(0) + "a" + "s".substring(0));
		// The cursor is replaced before init, so later callbacks that read screen.cursor act on
		// this new GangPlacer, not on any earlier cursor.
		screen.cursor = new GangPlacer();
		screen.cursor.init(gangster, new PlacementFinishedCallback(this));
	}
}
