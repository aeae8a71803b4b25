/*
 * Applies the exit task's mission state through MultiplayerManager, then, if the chat input is
 * active, removes it from the screen and clears its text.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;

class SessionResetTask implements Callback {
	SessionResetTask(MissionInfoStartCallback outer) {
		this.outer = outer;
	}

	final MissionInfoStartCallback outer;

	@Override
	public void perform() {
		MultiplayerManager.applyMissionState(outer.exitTask.mission);

		if (MapScreen.getInstance().getChatInput().isActive()) {
			MapScreen.getInstance().getChatInput().removeFromScreen();
			MapScreen.getInstance().getChatInput().clearInput();
		}
	}
}
