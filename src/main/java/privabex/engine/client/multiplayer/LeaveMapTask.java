/*
 * Callback that clears the mission flag on the manager reached through the outer start callback,
 * then reopens the map screen and unpauses it.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;

class LeaveMapTask implements Callback {
	LeaveMapTask(MissionInfoStartCallback outer) {
		this.outer = outer;
	}

	final MissionInfoStartCallback outer;

	@Override
	public void perform() {
		outer.exitTask.manager
				.clearMissionFlag();

		// The unpause is handed to openScreen as a callback, so openScreen decides when it runs.
		MapScreen.getInstance().openScreen(new Callback() {
			@Override
			public void perform() {
				MapScreen.getInstance().setPaused(false);
			}
		}, false, false);

	}
}
