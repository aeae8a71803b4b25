/*
 * Loop task that renders the marker of the dialog reached through the renderer again; it is
 * scheduled only when that marker is non-null.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.platform.GameLoop;

class SpriteReleaseCallback implements GameLoop.LoopTask {
    final PortraitRenderer renderer;

    SpriteReleaseCallback(PortraitRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run(GameLoop loop) {
        renderer.loader.base.marker.render();
    }
}
