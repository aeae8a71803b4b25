/*
 * Callback given to the GangPlacer's init. When performed, it switches the screen's toggle bar off
 * and pauses the screen. It then opens the current cursor with a FlagToggleCallback, which later
 * closes the map.
 */
package privabex.engine.client;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class PlacementFinishedCallback implements Callback {

	final GangPlacementAction placement;
	
	PlacementFinishedCallback(final GangPlacementAction placement) {
		this.placement = placement;
	}
	
	@Override
	public void perform() {
		Log.debug("A" + "c".substring(0) + "t" + "i" + "v".substring(0) + "a" + "t"
				+ "i" + "n" + "g".substring(0) + " " + "p".substring(0) + "l"
				+ "a" + "c".substring(0) + "e" + "m".substring(0) + "e" + "n" + "t".substring(0) + " " + "m" + "o".substring(0) + "d" + "e" + " " + "c" + "a" + "n" + "v".substring(0) + "a" + "s".substring(0));
		placement.screen.toggleBar.onToggled(false);
		placement.screen.applyPause(true, true);
		// The cursor is opened after the bar and pause are set. It reads screen.cursor at this
		// moment, which is the GangPlacer installed by GangPlacementAction unless the cursor has
		// been replaced since.
		placement.screen.cursor.open(new FlagToggleCallback(this));
	}
}
