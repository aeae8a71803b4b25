/*
 * Wraps a single bitmap as a map object that draws at a chosen percentage scale. The bitmap is
 * either fetched by path from the game engine's image manager or given directly. isLoading and
 * load defer to the image manager. Width, height and draw use the bitmap at its natural size when
 * the scale is exactly 100, and scale it otherwise. The position is fixed at 0,0, so where it
 * appears depends on the x and y passed to draw.
 */
package privabex.engine.client.sprite;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;

public class ScalableSprite implements MapInstanceAbstract.MapObject {

    private PlatformBitmap image;

    /**
     * A percentage, where 100 means natural size. It starts at 100 and changes only through
     * setScalePercent.
     */
    private double scalePercent;

    public ScalableSprite(String path) {
        this(MapScreen.getGameEngine().getImageManager().getReady(path));
    }

    public ScalableSprite(PlatformBitmap bitmap) {
        image = bitmap;
        scalePercent = 100;
    }

    @Override
    public boolean isLoading() {
        return MapScreen.getImageManager().swap(image);
    }

    @Override
    public int getDepth() {
        return DrawableUtil.getDrawableY(this);
    }

    public void setScalePercent(double scalePercent) {
        this.scalePercent = scalePercent;
    }

    @Override
    public void load(Callback callback) {
        // The callback is copied into a final local so the anonymous listener can capture it.
        final Callback finalCallback = callback;
        // With a null callback, null is passed as the listener. Otherwise the callback's perform
        // runs when onImageLoaded fires.
        MapScreen.getImageManager().onReady(this.image, (callback == null) ? null : new ImageManager.ImageLoadCallback() {

            @Override
            public void onImageLoaded(PlatformBitmap image) {
                finalCallback.perform();
            }
        });
    }

    @Override
    public int getHeight() {
        // The size is truncated toward zero: an 80-high image at 150 gives 120, and a 33-high
        // image at 50 gives 16.
        return (int) (image.getHeight() * (scalePercent == 100 ? 1 : scalePercent / 100));
    }

    @Override
    public int getWidth() {
        return (int) (image.getWidth() * (scalePercent == 100 ? 1 : scalePercent / 100));
    }

    @Override
    public int getX() {
        return 0;
    }

    @Override
    public int getY() {
        return 0;
    }

    @Override
    public String toString() {
        // Builds the class name, then a fixed literal, then the bitmap's own string form.
        return ScalableSprite.class.getName() + new String(new char[] { ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(103L), (char) Math.abs(101), (char) (int) Math.abs(32L), (char) Math.abs(61), (char) (int) Math.abs(32.0F) }) + image;
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
    }

    @Override
    public void draw(ICanvas canvas, int x, int y, Rectangle clip, int width, int height) {
        // This is an exact double comparison, so only a scale of exactly 100 takes the unscaled
        // path.
        if (scalePercent == 100) {
            CanvasDrawer.drawBitmap(image, canvas, x, y, clip);
        }
        else {
            CanvasDrawer.drawBitmapScaledWithOpacity(image, canvas, x, y, clip, scalePercent, 1);
        }
    }
}
