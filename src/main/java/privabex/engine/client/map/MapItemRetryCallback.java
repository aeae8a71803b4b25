/*
 * Runs inside a game loop and hands the powerpole step's current pending object to its consumer.
 * The index is read when the loop runs, not when the task was scheduled.
 */
package privabex.engine.client.map;

import privabex.engine.client.platform.GameLoop;

class MapItemRetryCallback implements GameLoop.LoopTask {
    final PlacePowerpolesStep step;

    MapItemRetryCallback(PlacePowerpolesStep step1) {
        this.step = step1;
    }

    @Override
    public void run(GameLoop loop) {
        this.step.consumer.value.perform(this.step.task.pending.get(this.step.index.value));
    }
}
