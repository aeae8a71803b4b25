/*
 * Represents a mark left on the map that draws, sizes and loads itself from a sprite instance or a
 * deformation graphic. The sprite takes precedence whenever it is set. Each public constructor
 * supplies one source, leaves the other null and delegates to the private constructor, which
 * passes position and elevation to Deformation2. onReady and isLoading let callers wait for the
 * chosen source's image before drawing. The inFront and onCoverArea flags are only stored here.
 */
package privabex.engine.client.sprite.damage;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.TextUtils;

/**
 * A deformation is a drawable left on the map, drawn either from a sprite or
 * from a deformation graphic.
 * @see Deformation2
 *
 */
public class Deformation extends Deformation2 implements Drawable {

    /**
     * Built only from a graphic; it adds nothing beyond its type.
     */
    public static class DeformationCustom extends Deformation {

        public DeformationCustom(MapInstanceAbstract.DeformationGraphic graphic, int x, int y, int elevation) {
            super(graphic, x, y, elevation);
        }
    }

    /**
     * Leaves both sources null, while draw and the size getters expect a sprite or a graphic.
     */
    @Deprecated
    public Deformation() {
    }

    public Deformation(MapInstanceAbstract.DeformationGraphic graphic, int x, int y, int elevation) {
        this(null, graphic, x, y, elevation);
    }

    public Deformation(SpriteInstance sprite, int x, int y, int elevation) {
        this(sprite, null, x, y, elevation);
    }

    private SpriteInstance sprite;
    private MapInstanceAbstract.DeformationGraphic graphic;
    private boolean inFront;
    private boolean onCoverArea;

    /**
     * When both are given the sprite wins, because draw, the sizes and onReady check it first.
     */
    private Deformation(SpriteInstance sprite, MapInstanceAbstract.DeformationGraphic graphic, int x, int y, int elevation) {
        super(x, y, elevation);
        this.sprite = sprite;
        this.graphic = graphic;
    }

    @Override
    public void draw(ICanvas context, int cx, int cy, Rectangle irvWorld, int iWorldScale, int iDPIScale) {
        if (sprite != null) {
            sprite.draw(context, cx, cy, irvWorld);
        } else {
            graphic.draw(context, cx, cy, irvWorld);
        }
    }

    @Override
    public int getHeight() {
        // A sprite reports the size of one frame.
        return sprite != null ? sprite.getSprite().getFrameHeight() : graphic.getHeight();
    }

    @Override
    public int getWidth() {
        return sprite != null ? sprite.getSprite().getFrameWidth() : graphic.getWidth();
    }

    public boolean isInFront() {
        return inFront;
    }

    /**
     * Sorted like the other marks on the map: elevation raises it, e.g. y 300 at elevation 40
     * gives 260.
     */
    @Override
    public int getDepth() {
        return getY() - getElevation();
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
    }

    public boolean isOnCoverArea() {
        return onCoverArea;
    }

    @Override
    public void onReady(final Callback callback) {

        // Only one branch runs; the callback, when given, fires once the sprite or image is ready.
        if (sprite != null) {
            sprite.getSprite().loadWithCallback(callback);
        } else if (!TextUtils.isBlank(graphic.getImage())) {
            // A null callback is passed on as a null listener rather than wrapped.
            MapScreen.getImageManager().onReady(graphic.getImage(), callback == null ? null : new ImageManager.ImageLoadCallback() {

                @Override
                public void onImageLoaded(PlatformBitmap image) {
                    callback.perform();
                }
            });
        } else if (callback != null) {
            // Nothing to wait for, so the callback runs straight away.
            callback.perform();
        }
    }

    public void setInFront(boolean inFront) {
        this.inFront = inFront;
    }

    public void setOnCoverArea(boolean onCoverArea) {
        this.onCoverArea = onCoverArea;
    }

    @Override
    public boolean isLoading() {
        // Both are evaluated before being combined, so each one gets its load check even when the
        // first returns true.
        boolean spriteLoading = sprite != null ? sprite.getSprite().isLoading() : false;
        boolean graphicLoading = graphic != null ? graphic.isLoading() : false;

        return spriteLoading || graphicLoading;
    }

    @Override
    public String toString() {
        return "[deformation, x=" + getX() + ", y=" + getY() + ", width=" + getWidth() + ", height=" + getHeight() + ", image=" + graphic + ", sprite = " + sprite + "]";
    }

}
