/*
 * Steps through the task's pending objects and hands each one to the placement consumer. Once the
 * index passes the end, it draws a powerpole sprite for every placement and calls the task's
 * onDone. ProgressStepCallback calls it again after each object, advancing the shared index first.
 */
package privabex.engine.client.map;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.ScalableSprite;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ValueHolder;

class PlacePowerpolesStep implements Callback {

    final PowerpoleLayoutTask task;
    final ValueHolder<Integer> index;
    final ValueHolder<CallbackParam<MapInstanceAbstract.MapObject>> consumer;
    final List items;

    PlacePowerpolesStep(PowerpoleLayoutTask task, ValueHolder<Integer> index,
            ValueHolder<CallbackParam<MapInstanceAbstract.MapObject>> consumer, List list) {
        this.task = task;
        this.index = index;
        this.consumer = consumer;
        this.items = list;
    }

    @Override
    public void perform() {
        if (this.index.value < this.task.pending.size()) {
            // About one call in five goes through a new game loop at speed 10 instead of a direct
            // call, which breaks up the chain of direct calls.
            if (Math.random() < 0.2D) {
                // Now and then pass the next object on through the game loop
                MapScreen.getGameEngine()//
                        .createGameLoop(new MapItemRetryCallback(this))//
                        .setSpeed(10);
            } else {
                // Pass the next object on right away
                this.consumer.value.perform(this.task.pending.get(this.index.value));
            }
            // Returning here means the powerpoles are placed only after every pending object has
            // been handled.
            return;
        }

        // All objects handled: place the powerpoles
        for (PropertyInstance placement : this.task.placements) {
            // The sprite's corner is the property's image position plus the placement footprint
            // offset, minus the powerpole type's own footprint offset. For example, 100 + 12 - 4 =
            // 108.
            int x = placement.getProperty().getPositionImageArea().getRoundedX() + placement.getMetadata().powerpoleFootprint.getRoundedX()
                    - placement.getMetadata().powerpoleType.getFootprint().getRoundedX();
            int y = placement.getProperty().getPositionImageArea().getRoundedY() + placement.getMetadata().powerpoleFootprint.getRoundedY()
                    - placement.getMetadata().powerpoleType.getFootprint().getRoundedY();

            // These sprites are drawn with no occluders and no callback, so they add nothing to
            // the progress counts.
            this.task.parent.drawSpriteLayer(//
                    this.task.area,//
                    new ScalableSprite(placement.getMetadata().powerpoleType.getImage()),//
                    x,//
                    y,//
                    this.task.occupied,//
                    this.items,//
                    true,//
                    null,//
                    null//
            );
        }
        if (this.task.onDone != null) {
            this.task.onDone.perform();
        }
    }
}
