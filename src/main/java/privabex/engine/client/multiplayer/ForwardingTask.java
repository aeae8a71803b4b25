/*
 * Holds one callback and runs it on perform; the MissionResultTask passed to the constructor is
 * not kept.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.util.Callback;

// Delegates to the wrapped callback
class ForwardingTask implements Callback {
	private final Callback task;

	ForwardingTask(MissionResultTask missionResultTask,
			Callback callback) {
		task = callback;
	}

	@Override
	public void perform() {
		task.perform();
	}
}
