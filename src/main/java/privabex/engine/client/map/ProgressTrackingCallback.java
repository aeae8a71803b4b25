/*
 * Counts one finished slice render for a RegionLoader. It updates progress and calls done once
 * every slice of that call has reported.
 */
package privabex.engine.client.map;

import java.util.List;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.ValueHolder;

class ProgressTrackingCallback implements Callback {

    final RegionLoader owner;
    final ValueHolder<Integer> counter;
    final List tiles;
    final Callback done;

    ProgressTrackingCallback(RegionLoader owner, ValueHolder<Integer> counter, List list, Callback done) {
        this.owner = owner;
        this.counter = counter;
        this.tiles = list;
        this.done = done;
    }

    @Override
    public void perform() {
        this.owner.completed.value += 1;
        if (this.owner.progress != null) {
            // Float division keeps the fraction, so 3 of 8 gives 37.5, which is cast down to 37
            // percent.
            this.owner.progress.perform(
                    (int) ((float) this.owner.completed.value / this.owner.total.value * 100.0F));
        }

        // Check if this is the last async render completion,
        // If so perform the done callback.
        this.counter.value += 1;
        // tiles is the filtered list, so its size matches the number of renders that were started.
        if (this.counter.value >= this.tiles.size()) {
            this.done.perform();
        }
    }
}
