/*
 * Starts one image load per distinct source image in a batch of tile slices and counts each into
 * the total. The load callbacks later draw the image onto its tiles and add to the completed
 * count.
 */
package privabex.engine.client.map;

import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.BiCallback;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.ValueHolder;

class ImageBatchLoader implements BiCallback<Callback, Map<CanvasDrawer.TileSlice<String>, List<CanvasDrawer.TileSlice<MapTile>>>> {

    /**
     * These holders are read by the draw callbacks, which add to completed and divide it by total
     * to report progress.
     */
    final ValueHolder<Integer> total;
    final ValueHolder<Integer> completed;
    final CallbackParam<Integer> progress;

    ImageBatchLoader(MapRenderer renderer, ValueHolder<Integer> total, ValueHolder<Integer> completed,
            CallbackParam<Integer> progress) {
        this.total = total;
        this.completed = completed;
        this.progress = progress;
    }

    @Override
    public void perform(//
            Callback done,//
            Map<CanvasDrawer.TileSlice<String>, List<CanvasDrawer.TileSlice<MapTile>>> tiles//
    ) {
        // Total grows by the number of distinct images, not by slices. A map with 3 keys holding
        // 10 slices adds 3, which matches the one completed step that each image's callback adds.
        this.total.value += tiles.size();
        for (Map.Entry<CanvasDrawer.TileSlice<String>, List<CanvasDrawer.TileSlice<MapTile>>> entry : tiles.entrySet()) {
            final CanvasDrawer.TileSlice<String> key = entry.getKey();
            final List<CanvasDrawer.TileSlice<MapTile>> list = entry.getValue();

            // Load the image, then draw it onto its tiles
            MapScreen.getGameEngine().getImageManager().loadImage(key.value, new TileDrawCallback(this, list, key));
        }

        // Go on without waiting for the images
        done.perform();
    }
}
