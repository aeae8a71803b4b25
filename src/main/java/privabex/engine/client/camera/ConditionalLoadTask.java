/*
 * Holds the dialog, sprite, stack layout and callback for one placement preview. When run, it
 * starts loading one of two prompt images, and the CanvasDrawCallback it hands itself to reads
 * these fields once the image arrives.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

class ConditionalLoadTask implements Callback {
    final GangPlacer.PlacementDialog owner;

    final Sprite sprite;

    final StackLayout stackLayout;

    final CallbackParam callback;

    ConditionalLoadTask(final GangPlacer.PlacementDialog owner, final Sprite sprite, final StackLayout stackLayout,
            final CallbackParam callback) {
        this.owner = owner;
        this.sprite = sprite;
        this.stackLayout = stackLayout;
        this.callback = callback;
    }

    @Override
    public void perform() {
        // When hasOfflineAccess() is true the touch variant is used; otherwise the mouse variant
        // is used.
        final String resourcePath = MapScreen.hasOfflineAccess()
                ? "/gfx/dialog/dealerplacement/place_touch.png"
                : "/gfx/dialog/dealerplacement/place_mouse.png";
        MapScreen.getGameEngine().getImageManager().loadImage(resourcePath, new CanvasDrawCallback(this));
    }
}
