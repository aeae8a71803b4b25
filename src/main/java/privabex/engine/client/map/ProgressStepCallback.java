/*
 * Finishes one object step: adds to the task's completed count, reports the percentage (3 of 8
 * gives 37), then calls the next step.
 */
package privabex.engine.client.map;

import privabex.engine.client.util.Callback;

class ProgressStepCallback implements Callback {

    final ObjectPlacementCallback owner;

    ProgressStepCallback(ObjectPlacementCallback owner) {
        this.owner = owner;
    }

    @Override
    public void perform() {
        this.owner.task.completed.value += 1;
        if (this.owner.task.progress != null) {
            this.owner.task.progress.perform(
                    (int) ((float) this.owner.task.completed.value / this.owner.task.total.value * 100.0F));
        }

        // The index must move before done runs, or the step would hand out the same object again.
        this.owner.counter.value += 1;
        this.owner.done.perform();
    }
}
