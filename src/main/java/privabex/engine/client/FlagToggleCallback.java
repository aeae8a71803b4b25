/*
 * Callback handed to the placement cursor's open call; when performed, it closes the map screen,
 * passing the inverse of the placement action's flag.
 */
package privabex.engine.client;

import privabex.engine.client.util.Callback;

class FlagToggleCallback implements Callback {

	final PlacementFinishedCallback callback;

	FlagToggleCallback(PlacementFinishedCallback callback) {
		this.callback = callback;
	}

	@Override
	public void perform() {
		this.callback.placement.screen.closeMap(!this.callback.placement.flag);
	}
}
