/*
 * Decides how a batch of tile images, grouped by source image, gets loaded. If the metadata has a
 * map model or asks for the tiles renderer, onLoaded runs first and a MapModelCheckCallback
 * decides afterwards. Otherwise the batch goes straight to the loader, which is told to call
 * onReady.
 */
package privabex.engine.client.map;

import java.util.List;
import java.util.Map;

import privabex.engine.client.util.BiCallback;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;

/**
 * Hands the tile images to the loader; when the map has a model or uses the tiles renderer, the given step runs first.
 */
class MapLoadGate implements CallbackParam<Map<CanvasDrawer.TileSlice<String>, List<CanvasDrawer.TileSlice<MapTile>>>> {

    final MapRenderer parent;
    final CallbackParam<Callback> onLoaded;
    final BiCallback loader;
    final Callback onReady;

    MapLoadGate(//
            MapRenderer parent,//
            CallbackParam<Callback> onLoaded,//
            BiCallback loader,//
            Callback onReady//
    ) {
        this.parent = parent;
        this.onLoaded = onLoaded;
        this.loader = loader;
        this.onReady = onReady;
    }

    @Override
    public void perform(//
            Map<CanvasDrawer.TileSlice<String>, List<CanvasDrawer.TileSlice<MapTile>>> tiles//
    ) {
        // Both flags are read now, and the model is checked again after onLoaded finishes.
        if (this.parent.view.getMetadata().mapModel != null || this.parent.view.getMetadata().useTilesRenderer) {
            this.onLoaded.perform(new MapModelCheckCallback(this, tiles));
        } else {
            this.loader.perform(this.onReady, tiles);
        }
    }
}
