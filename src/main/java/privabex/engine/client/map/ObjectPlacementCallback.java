/*
 * Draws one pending map object for a powerpole layout task, then moves the chain on through a
 * ProgressStepCallback. Occluders already on the task's list are dropped from it instead of being
 * drawn. Property instances are drawn against only the cover areas of other properties.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.SpriteRenderer;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ValueHolder;

class ObjectPlacementCallback implements CallbackParam<MapInstanceAbstract.MapObject> {

    final PowerpoleLayoutTask task;
    final ValueHolder<Integer> counter;
    final Callback done;
    final List items;
    /**
     * One list is reused for every property instance. It is cleared and refilled on each call
     * before being passed to drawSpriteLayer.
     */
    List<SpriteRenderer.Occluder> filteredSprites;

    ObjectPlacementCallback(PowerpoleLayoutTask task, ValueHolder<Integer> counter, Callback done, List list) {
        this.task = task;
        this.counter = counter;
        this.done = done;
        this.items = list;
        this.filteredSprites = new ArrayList<>();
    }

    @Override
    public void perform(MapInstanceAbstract.MapObject mapObject) {
        ProgressStepCallback progressStepCallback = new ProgressStepCallback(this);

        // An occluder already on the list is not drawn. Once it is removed, objects handled later
        // are no longer drawn against it.
        if (mapObject instanceof SpriteRenderer.Occluder
                && this.task.occluders.contains(mapObject)) {
            // Listed occluder: drop it from the list and move on
            this.task.occluders.remove(mapObject);
            // The skipped object still counts toward progress and advances the index, so the chain
            // goes on.
            progressStepCallback.perform();
            return;
        }

        boolean map_object_is_power_pole = mapObject instanceof PropertyInstance;

        if (map_object_is_power_pole) {
            this.filteredSprites.clear();
            for (SpriteRenderer.Occluder occluder : this.task.occluders) {
                // Only cover-area sprites are kept, and only those whose cover area belongs to a
                // different property instance, so an instance's own cover area never occludes it.
                if (!(occluder instanceof CoverAreaSprite)) {
                    continue;
                }

                PropertyInstance owner = (PropertyInstance) ((CoverAreaSprite) occluder).getCoverArea().getPropertyInstance();
                if (!((PropertyInstance) mapObject).equals(owner)) {
                    this.filteredSprites.add(occluder);
                }
            }
        }

        this.task.parent.drawSpriteLayer(//
                this.task.area,//
                mapObject,//
                mapObject.getX(), mapObject.getY(), //
                this.task.occupied,//
                this.items,//
                map_object_is_power_pole,//
                map_object_is_power_pole ? this.filteredSprites : this.task.occluders,//
                progressStepCallback);
    }
}
