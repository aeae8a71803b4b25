package privabex.engine.client.map;

import java.util.List;
import java.util.Set;

import privabex.engine.client.SpriteRenderer;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ValueHolder;

/**
 * Shared state for one layout pass. The pending list and occluders list are read, and occluders is
 * also changed, by every step.
 */
class PowerpoleLayoutTask implements Callback {

    final MapRenderer parent;
    final List<MapInstanceAbstract.MapObject> pending;
    final Callback onDone;
    final LoadedMapInstance.LoadedMapQuery query;
    final Rectangle area;
    final List<PropertyInstance> placements;
    final Set occupied;
    final ValueHolder<Integer> completed;
    final CallbackParam<Integer> progress;
    final ValueHolder<Integer> total;
    final List<SpriteRenderer.Occluder> occluders;

    PowerpoleLayoutTask(//
            MapRenderer parent,//
            List<MapInstanceAbstract.MapObject> pending,//
            Callback onDone,//
            LoadedMapInstance.LoadedMapQuery query,//
            Rectangle area,//
            List<PropertyInstance> placements,//
            Set occupied,//
            ValueHolder<Integer> completed,//
            CallbackParam<Integer> progress,//
            ValueHolder<Integer> total,//
            List<SpriteRenderer.Occluder> occluders//
    ) {
        this.parent = parent;
        this.pending = pending;
        this.onDone = onDone;
        this.query = query;
        this.area = area;
        this.placements = placements;
        this.occupied = occupied;
        this.completed = completed;
        this.progress = progress;
        this.total = total;
        this.occluders = occluders;
    }

    @Override
    public void perform() {
        // With nothing pending, only onDone runs. No powerpoles are drawn, even when placements is
        // not empty.
        if (this.pending.isEmpty()) {
            if (this.onDone != null) {
                this.onDone.perform();
            }
            return;
        }

        // Hand the pending objects to the consumer one by one
        List items = this.query.findClippingSprites(this.area, true);
        // The step and the consumer refer to each other. The step is built first, so it reaches
        // the consumer through this holder, which is filled before the first step runs.
        ValueHolder<CallbackParam<MapInstanceAbstract.MapObject>> consumerHolder = new ValueHolder<>();
        // Starts at 0. ProgressStepCallback advances it after each object.
        ValueHolder<Integer> index = new ValueHolder<>(0);

        // Create our step callback: passes on the next object, or places the powerpoles once all are done
        Callback finishCallback = new PlacePowerpolesStep(this, index, consumerHolder, items);

        // Create our object placement consumer
        ObjectPlacementCallback consumer = new ObjectPlacementCallback(this, index, finishCallback, items);
        // Assign the object placement consumer to the ValueHolder for use in finishCallback
        consumerHolder.value = consumer;

        // Call the step callback to run the first iteration of the chained placements
        finishCallback.perform();
    }
}
