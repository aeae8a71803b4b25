/*
 * This is the first link of the image-loading chain for the placement dialog. It stores the three
 * StringPair rows, position, orientation, candidate list and final callback, and when its own
 * image arrives it starts the next load. ResourceLoadCallback and LayoutDialogCallback later read
 * these final fields through their loadLocation reference.
 */
package privabex.engine.client.camera;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;

class LoadLocationCallback implements ImageManager.ImageLoadCallback {
    final GangPlacer gangPlacer;

    /**
     * These are the values for the traffic, competition and security rows, in that order;
     * LayoutDialogCallback reads count and points from each.
     */
    final GangPlacer.StringPair first;

    final GangPlacer.StringPair second;

    final GangPlacer.StringPair third;

    final Position position;

    final Orientation orientation;

    final List candidates;

    /**
     * Receives the finished FramedWindow from LayoutDialogCallback.
     */
    final CallbackParam callback;

    LoadLocationCallback(final GangPlacer gangPlacer, final GangPlacer.StringPair first,
            final GangPlacer.StringPair second, final GangPlacer.StringPair third, final Position position,
            final Orientation orientation, final List candidates, final CallbackParam callback) {
        this.gangPlacer = gangPlacer;
        this.first = first;
        this.second = second;
        this.third = third;
        this.position = position;
        this.orientation = orientation;
        this.candidates = candidates;
        this.callback = callback;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap image) {
        // load the competition icon, then the safety icon, before the dialog is built
        final String resourcePath = "/gfx/dialog/dealerplacement/competition.png";
        // The received image is passed along so it can become the traffic row's icon.
        MapScreen.getGameEngine().getImageManager().loadImage(resourcePath, new ResourceLoadCallback(this, image));
    }
}
