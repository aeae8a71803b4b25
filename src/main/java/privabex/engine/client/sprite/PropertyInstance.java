/*
 * Wraps one map property together with its display metadata and the plots it covers, giving the
 * map the position, size and depth it needs to place and draw the property image. Every position
 * and rectangle is worked out from the property's image-area position and the metadata's image
 * area or footprint. The getters reuse two mutable rectangles, so each call overwrites what an
 * earlier call returned. Loading and drawing go through the game engine's image manager, keyed by
 * the metadata image path. The plots are sorted once, when the object is built, and are never
 * re-sorted afterwards.
 */
package privabex.engine.client.sprite;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;

public class PropertyInstance implements MapInstanceAbstract.MapObject {
    /**
     * Source of the map position and elevation that every bounds and depth calculation reads.
     */
    private Property property;
    private RectangleMutable imageBounds
            = new RectangleMutable();
    private RectangleMutable footprintBounds
            = new RectangleMutable();
    private PropertyMetadata metadata;
    private PropSprite owner;
    /**
     * Fixed-size list from Arrays.asList, backed by the constructor's varargs array; adding or
     * removing throws UnsupportedOperationException.
     */
    private List<MapArea.Plot> plots;

    public PropertyInstance(
            Property property,
            PropertyMetadata metadataById,
            MapArea.Plot... prePlots
    ) {
        this.property = property;
        this.metadata = metadataById;
        this.plots = Arrays.asList(prePlots);
        // Sorting in place works on the Arrays.asList view because it supports set. The order is
        // ascending X3, then ascending Y3, so (2,5), (1,9), (2,3) become (1,9), (2,3), (2,5). No
        // plots gives an empty list.
        Collections.sort(this.plots, new Comparator<MapArea.Plot>() {
            @Override
            public int compare(MapArea.Plot a, MapArea.Plot b) {
                int x = a.getX3()
                        - b.getX3();
                if(0
                        == x) {
                    x
                            = a.getY3()
                            - b.getY3();
                }
                return x;
            }
        });
    }

    /**
     * True while the property image is still loading (its load is queued when none is pending).
     */
    @Override
    public boolean isLoading() {
        return MapScreen.getGameEngine().getImageManager().swap(getMetadata().getImagePath());
    }

    public boolean isLoaded() {
        // Both lookups pass true and must return a non-null bitmap that reports itself loaded
        // before this is true.
        return MapScreen.getGameEngine().getImageManager().getReady(getMetadata().getImagePath(), true) != null
                && MapScreen.getGameEngine().getImageManager().getReady(getMetadata().getImagePath(), true).isLoaded();
    }

    @Override
    public int getDepth() {
        // Subtracting elevation lifts raised properties. For example, a top edge of 200 with
        // elevation 15 gives depth 185.
        return getY() - property.getElevation();
    }

    public PropertyMetadata getMetadata() {
        return metadata;
    }

    public List<MapArea.Plot> getPlots() {
        return plots;
    }

    @Override
    public void load(final Callback callback) {
        // Null is passed on when no callback is given, so the load is requested without any
        // completion notice.
        MapScreen.getImageManager().loadImage(getMetadata().getImagePath(),
                (callback != null ? new ImageManager.ImageLoadCallback() {
                    @Override
                    public void onImageLoaded(PlatformBitmap b) {
                        callback.perform();
                    }
                } : null
                )
        );
    }

    @Override
    public int getHeight() {
        return getImageBounds().getHeight();
    }

    @Override
    public int getWidth() {
        return getImageBounds().getWidth();
    }

    @Override
    public int getX() {
        return getImageBounds().getMinX2();
    }

    @Override
    public int getY() {
        return getImageBounds().getMinY2();
    }

    public Rectangle getFootprint() {
        // Footprint offsets are relative to the image-area corner. Position (100,50) with
        // footprint min (10,30) and size 20x10 gives (110,80,20,10).
        footprintBounds.setBounds(property.getPositionImageArea().getRoundedX() + metadata.footprint.getMinX2(),
                property.getPositionImageArea().getRoundedY() + metadata.footprint.getMinY2(),
                metadata.footprint.getWidth(), metadata.footprint.getHeight()
        );
        return footprintBounds;
    }

    public Rectangle getImageBounds() {
        // The width and height come only from the metadata image area, so every instance with the
        // same metadata has the same size.
        imageBounds.setBounds(property.getPositionImageArea().getRoundedX(),
                property.getPositionImageArea().getRoundedY(),
                metadata.imagearea.getWidth(),
                metadata.imagearea.getHeight()
        );
        return imageBounds;
    }

    public Rectangle getAdjustedImageBounds() {
        // Writes into the same rectangle as getImageBounds, moving the top up by the elevation.
        // Calling getX, getY, getWidth or getHeight afterwards resets it to the unadjusted bounds.
        imageBounds.setBounds(property.getPositionImageArea().getRoundedX(),
                property.getPositionImageArea().getRoundedY() - property.getElevation(),
                metadata.imagearea.getWidth(),
                metadata.imagearea.getHeight()
        );
        return imageBounds;
    }

    @Override
    public void appendIdentity(StringBuilder sb) {
        // no identity, nothing stochastic.
    }

    @Override
    public void draw(ICanvas display, int screenX, int screenY,
                     Rectangle viewportBounds, int gwx, int gwy) {
        // Draws whatever bitmap the image manager has ready for the image path at the given screen
        // point, clipped to the viewport. gwx and gwy are not used.
        CanvasDrawer.drawBitmap(
                MapScreen.getGameEngine().getImageManager().getReady(getMetadata().getImagePath()),
                display, screenX, screenY, viewportBounds
        );
    }

    public Property getProperty() {
        return property;
    }

    /**
     * The property's position on the map: the corner of its image area.
     */
    public Position getPosition() {
        return property.getPositionImageArea();
    }

    public PropSprite getOwner() {
        return owner;
    }

    public void setOwner(PropSprite owner) {
        // Set from outside. This class only stores it and hands it back through getOwner.
        this.owner = owner;
    }

    @Override
    public String toString() {
        return new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(111.0), 'p', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                (char) Math.abs(116), (char) Math.abs(121), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
                (char) (int) Math.abs(32.0), '['}) + property + new String(new char[]{(char) (int) Math.abs(93.0),
                (char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F),
                (char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32.0), '['}) + metadata
                + new String(new char[]{(char) (int) Math.abs(93L)});
    }
}
