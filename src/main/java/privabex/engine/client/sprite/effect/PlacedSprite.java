package privabex.engine.client.sprite.effect;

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
 * A non-animated {@link SpriteInstance} or map element placed on the map.
 */
public class PlacedSprite extends PositionedObject implements Drawable {

    /**
     * Adds no behaviour of its own; it only fixes construction to the map-element form.
     */
    public static class MapPlacedSprite extends PlacedSprite {
        /**
         * @param map_element Map's element being placed.
         * @param x x-coordinate of the placed sprite
         * @param y y-coordinate of the placed sprite
         * @param elevation Depth modifier for the sprite.
         */
        public MapPlacedSprite(final MapInstanceAbstract.DeformationGraphic map_element, final int x, final int y, final int elevation) {
            super(map_element, x, y, elevation);
        }
    }

    /**
     * The public constructors set either element or sprite and leave the other null. Where sprite
     * is set, it wins in load, size and drawing.
     */
    private MapInstanceAbstract.DeformationGraphic element;
    private SpriteInstance sprite;
    private boolean highlighted;
    private boolean selected;
    /**
     * Starts at 1. Only sprite drawing reads this field; an element receives the scale through
     * setScale instead.
     */
    private float scale;

    @SuppressWarnings("unused")
    @Deprecated
    public PlacedSprite() {}

    /**
     * @param map_element Map's element being placed.
     * @param x x-coordinate of the placed sprite
     * @param y y-coordinate of the placed sprite
     * @param elevation Depth modifier for the sprite.
     */
    public PlacedSprite(final MapInstanceAbstract.DeformationGraphic map_element, final int x, final int y, final int elevation) {
        this(null, map_element, x, y, elevation);
    }

    /**
     * @param sprite_instance Sprite being placed.
     * @param x x-coordinate of the placed sprite
     * @param y y-coordinate of the placed sprite
     * @param elevation Depth modifier for the sprite.
     */
    public PlacedSprite(final SpriteInstance sprite_instance, final int x, final int y, final int elevation) {
        this(sprite_instance, null, x, y, elevation);
    }

    /**
     * @param sprite_instance Sprite being placed, or null.
     * @param map_element Map's element being placed, or null.
     * @param x x-coordinate of the placed sprite
     * @param y y-coordinate of the placed sprite
     * @param elevation Depth modifier for the sprite.
     */
    private PlacedSprite(final SpriteInstance sprite_instance, final MapInstanceAbstract.DeformationGraphic map_element, final int x, final int y, final int elevation) {
        super(x, y, elevation);

        sprite = sprite_instance;
        element = map_element;

        scale = 1f;
    }

    /**
     * Triggers the loading of the image. The callback is performed once the image has been loaded.
     *
     * @param complete_callback Callback over image load.
     */
    @Override
    public void load(final Callback complete_callback) {
        if (sprite != null) {
            sprite.getSprite().loadWithCallback(complete_callback);
        } else if (!TextUtils.isBlank(element.getImage())) {
            // With a null callback the image is still requested, just without a listener.
            MapScreen.getImageManager().loadImage(element.getImage(), complete_callback == null ? null : new ImageManager.ImageLoadCallback() {
                @Override
                public void onImageLoaded(final PlatformBitmap bitmap) {
                    complete_callback.perform();
                }
            });
        } else if (complete_callback != null) {
            complete_callback.perform();
        }
    }

    @Override
    public int getHeight() {
        return sprite != null ? sprite.getSprite().getFrameHeight() : element.getHeight();
    }

    @Override
    public int getWidth() {
        return sprite != null ? sprite.getSprite().getFrameWidth() : element.getWidth();
    }

    /**
     * Returns true if this object is highlighted.
     */
    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Returns true if this object is selected.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    /**
     * Sets the scale used when drawing; also passed on to the map element, if any.
     *
     * @param scale
     * @return This object
     */
    public PlacedSprite setScale(final float scale) {
        this.scale = scale;

        if (element != null) {
            // Element drawing takes no scale argument, so the element has to hold the scale
            // itself.
            element.setScale(scale);
        }

        return this;
    }

    @Override
    public String toString() {
        return "[deformation, x=" + getX() + ", y=" + getY() + ", width=" + getWidth() + ", height=" + getHeight() + ", image=" + element + ", sprite = " + sprite + "]";
    }

    @Override
    public boolean isLoading() {
        // A null side counts as not loading, so the result is true if either the sprite or the
        // element is loading.
        final boolean sprite_loading = sprite != null ? sprite.getSprite().isLoading() : false;
        final boolean element_loading = element != null ? element.isLoading() : false;

        return sprite_loading || element_loading;
    }

    @Override
    public void draw(final ICanvas canvas, final int off_x, final int off_y, final Rectangle clip, final int start_x, final int start_y) {
        if (sprite != null) {
            sprite.setScale(scale);
            sprite.draw(canvas, off_x, off_y, clip);
        } else {
            element.draw(canvas, off_x, off_y, clip);
        }
    }
}
