/*
 * Handles one loaded source image for an ImageBatchLoader. It copies regions of the image onto
 * each tile slice that uses it, frees the bitmap, and counts one completed image toward progress.
 */
package privabex.engine.client.map;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CanvasDrawer;

class TileDrawCallback implements ImageManager.ImageLoadCallback {

    final ImageBatchLoader owner;
    final List tiles;
    final CanvasDrawer.TileSlice key;

    TileDrawCallback(ImageBatchLoader owner, List list, CanvasDrawer.TileSlice key) {
        this.owner = owner;
        this.tiles = list;
        this.key = key;
    }

    @Override
    public void onImageLoaded(PlatformBitmap bitmap) {
        // A new bitmap was loaded
        for (CanvasDrawer.TileSlice<MapTile> slice : (List<CanvasDrawer.TileSlice<MapTile>>) this.tiles) {
            // The source point is the key slice's position plus the slice offset, for example 512
            // + 64 = 576. The region is copied at the same size to dstX, dstY on the tile's
            // canvas.
            slice.value.getCanvas().drawImageRegion(bitmap,//
                    this.key.dstX + slice.srcX,//
                    this.key.dstY + slice.srcY,//
                    slice.width,//
                    slice.height,//
                    slice.dstX,//
                    slice.dstY,//
                    slice.width,//
                    slice.height//
            );
        }
        // The bitmap is disposed only after the loop, because every slice reads from it.
        MapScreen.getGameEngine().getImageManager().disposeImage(bitmap);

        ImageBatchLoader imageBatchLoader = this.owner;
        imageBatchLoader.completed.value += 1;
        if (imageBatchLoader.progress != null) {
            this.owner.progress.perform(
                    (int) ((float) this.owner.completed.value / this.owner.total.value * 100.0F));
        }

    }
}
