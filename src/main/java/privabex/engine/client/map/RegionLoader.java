/*
 * Redraws the map tiles that cover one rectangle. It collects the tile slices under the area,
 * drops slices whose tile is in the excluded set, and starts one drawMapArea render per slice.
 * Each render reports back through a ProgressTrackingCallback that shares a per-call counter, so
 * done runs after the last render finishes. An empty result logs a fixed message and calls done at
 * once.
 */
package privabex.engine.client.map;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

class RegionLoader implements CallbackParam<Callback> {

    final MapRenderer parent;
    final Rectangle area;
    /**
     * May be null, in which case no slice is dropped.
     */
    final Set excluded;
    /**
     * These hold the progress state: total grows by the slice count of each call, and completed
     * grows by one per finished render.
     */
    final ValueHolder<Integer> total;
    final ValueHolder<Integer> completed;
    final CallbackParam<Integer> progress;

    RegionLoader(//
            MapRenderer parent,//
            Rectangle area,//
            Set<MapTile> excluded,//
            ValueHolder<Integer> total,//
            ValueHolder<Integer> completed,//
            CallbackParam<Integer> progress//
    ) {
        this.parent = parent;
        this.area = area;
        this.excluded = excluded;
        this.total = total;
        this.completed = completed;
        this.progress = progress;
    }

    @Override
    public void perform(Callback done) {
        // Collect the tile slices covering the area
        final List<CanvasDrawer.TileSlice<MapTile>> tiles = CanvasDrawer.collectTilesBounded(//
                this.parent.view.getTileGrid(),//
                this.parent.view.getSubSectorWidth(),
                this.parent.view.getSubSectorHeight(),//
                this.area.getMinX2(),//
                this.area.getMinY2(),//
                this.area.getWidth(),//
                this.area.getHeight()//
        );

        // Drop the slices whose tile is excluded
        if (this.excluded != null) {
            // An explicit iterator is used so slices can be removed while the list is walked.
            for (Iterator<CanvasDrawer.TileSlice<MapTile>> iterator = tiles.iterator(); iterator.hasNext(); ) {
                final CanvasDrawer.TileSlice<MapTile> tileSlice = iterator.next();
                if (this.excluded.contains(tileSlice.value)) {
                    iterator.remove();
                }
            }
        }

        // With nothing to draw, no render would ever call back, so without this call done would
        // never run.
        if (tiles.isEmpty()) {
            Log.info(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(107L), (char) Math.abs(105),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0), 'm', (char) (int) Math.abs(97.0),
                    'p', (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F), 'a', (char) (int) Math.abs(99L), 'k',
                    (char) Math.abs(103), 'r', (char) (int) Math.abs(111L), 'u', (char) Math.abs(110),
                    (char) Math.abs(100), (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(108L), (char) Math.abs(108), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(115), (char) Math.abs(101), 'c', 't', 'i', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(110.0), 's', ' ', (char) (int) Math.abs(101.0F), (char) Math.abs(120), 'c',
                    'l', (char) (int) Math.abs(117.0), 'd', (char) (int) Math.abs(101L), 'd'}));
            done.perform();
            return;
        }

        // The counter is local to this call, so regions loaded at the same time each track their
        // own renders.
        final ValueHolder<Integer> counter = new ValueHolder<>(0);
        // Total is raised before any render starts, so the percentage from the first finished
        // render already counts every slice of this call.
        this.total.value += tiles.size();
        for (CanvasDrawer.TileSlice<MapTile> slice : tiles) {
            // The source point is the area's corner plus the slice offset. For example, a min x of
            // 200 and a srcX of 64 read from 264. The slice lands at dstX, dstY on its tile
            // canvas.
            this.parent.drawMapArea(//
                    slice.value.getCanvas(),//
                    this.area.getMinX2() + slice.srcX,//
                    this.area.getMinY2() + slice.srcY,//
                    slice.width,//
                    slice.height,//
                    slice.dstX,//
                    slice.dstY,//
                    new ProgressTrackingCallback(this, counter, tiles, done)//
            );
        }
    }
}
