/*
 * Draws an EntityDialog's portrait onto an 85-pixel-wide canvas and adds it to the portrait
 * container, then notifies the caller's callback with the dialog. When a marker exists, it renders
 * the marker into its holder and schedules a further render through SpriteReleaseCallback. The
 * base image is scaled to 50 pixels wide and clipped to a shape at y 15. A non-compact dialog also
 * gets a stroked border and an overlay image.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.WideDistanceMarker;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CanvasDrawer;

class PortraitRenderer implements GameLoop.LoopTask {
    final PortraitLoader loader;
    final PlatformBitmap portrait;

    PortraitRenderer(PortraitLoader loader, PlatformBitmap portrait) {
        this.loader = loader;
        this.portrait = portrait;
    }

    @Override
    public void run(GameLoop loop) {
        // Base height 80, plus 20 for the label row; with a label the canvas is 85 by 100.
        int canvasHeight = (loader.base.label != null ? 20 : 0) + 80;
        ICanvas graphics = CanvasDrawer.createCanvas(85, canvasHeight);
        graphics.setStrokeStyle(new String(new char[]{'#', (char) Math.abs(52), 'b', (char) (int) Math.abs(52.0), '7',
                (char) (int) Math.abs(51.0), (char) (int) Math.abs(100L)}));
        graphics.setLineWidth(2.0);
        // If the base image path contains the fixed marker text after index 0, only its top 125
        // pixels are drawn; otherwise the full height is drawn.
        int portHeight = loader.baseImage.getPath().indexOf(new String(new char[]{(char) (int) Math.abs(115.0), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(101L),
                (char) Math.abs(115), '_', 'm', 'u', (char) (int) Math.abs(103.0), 's'})) > 0 ? 125 : loader.baseImage.getHeight();
        // Example: a 100 by 160 image gives scale 0.5 and drawHeight 80.
        float scale = 50 / (float) loader.baseImage.getWidth();
        float drawHeight = portHeight * scale;
        // The shape is both the border, stroked only when not compact, and the clip for the image.
        CanvasDrawer.fillRectangle(graphics, 0, 15, 50, (int) drawHeight, 5);
        if (!loader.base.compact) {
            graphics.stroke();
        }
        // save and restore keep the clip limited to the image draw, so the overlay and label are
        // not clipped.
        graphics.save();
        graphics.clip();
        graphics.drawImageRegion(loader.baseImage, 0, 0, loader.baseImage.getWidth(), portHeight, 0, 15, 50, drawHeight);
        graphics.restore();
        // frame overlay in the top-right corner
        if (!loader.base.compact) {
            graphics.drawImage(portrait, graphics.getWidth() - portrait.getWidth(), 0);
        }
        String name = loader.base.label;
        if (name != null) {
            // Centred on the base image's width, not the canvas: width 100 gives x 0; y sits 30
            // below the image height.
            int midpoint = loader.baseImage.getWidth() / 2;
            PlayerNameplate.drawLabel(graphics, name, midpoint - 50, (int) (drawHeight + 15.0F + 15.0F), PlayerNameplate.labelStyle);
        }
        loader.base.portrait.add(new LayoutElement.CanvasElement(graphics));
        // Called only after the canvas is added, so the caller receives a dialog with its portrait
        // in place.
        loader.base.callback.perform(loader.base.dialog);
        WideDistanceMarker marker = loader.base.marker;
        if (marker != null) {
            marker.render();
            loader.base.markerHolder.add(new LayoutElement.CanvasElement(loader.base.marker.getCanvas()));
            MapScreen.getGameEngine().createGameLoop(new SpriteReleaseCallback(this)).setSpeed(100);
        }
    }
}
