/*
 * Describes one rectangular map tile and tracks which part of it needs redrawing. Its drawing
 * surface is not held here: every canvas request goes to the shared TileCache, which may hand out
 * a recycled canvas and call invalidate on the tile that lost it. addDirty grows the dirty region,
 * isCoveredBy tests it against a clip, and invalidate resets it.
 */
package privabex.engine.client.map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.platform.ICanvas;

public class MapTile {
    private int x;
    private int y;
    private int width;
    private int height;
    private Rectangle bounds;
    private Rectangle clip;
    private RectangleMutable dirtyRegion;
    /**
     * Reused output for the union in isCoveredBy, so that check allocates nothing per call.
     */
    private RectangleMutable scratchRegion = new RectangleMutable();


    public MapTile(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.bounds = new Rectangle(x,y,width,height);
        this.dirtyRegion = new RectangleMutable();
    }

    public ICanvas getCanvas() {
        // Non-required lookup: on a miss the cache assigns a free or least recently used canvas
        // instead of throwing.
        return TileCache.getInstance().getCanvas(this, false);
    }

    public void invalidate() {
        // Drops the whole dirty region by swapping in a new object; while a screen action is
        // pending, game-state rectangles inside this tile's area are also removed.
        dirtyRegion = new RectangleMutable();
        if (MapScreen.getInstance().hasPendingAction()) {
            MapScreen.getInstance().getGameState().removeRectanglesIn(x,y,width,height);
        }
    }

    int getHeight() {
        return height;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public ICanvas getCanvasRequired() {
        // Throws IllegalStateException if the cache has no canvas for this tile, rather than
        // allocating one.
        return TileCache.getInstance().getCanvas(this, true);
    }

    public Rectangle getClip() {
        return clip;
    }

    int getWidth() {
        return width;
    }

    public boolean isCached() {
        return TileCache.getInstance().contains(this);
    }

    public boolean isCoveredBy(Rectangle clip) {
        if (dirtyRegion.isEmpty()) {
            return false;
        }
        // A dirty region equal to the full bounds covers any clip, so the union is skipped.
        if (bounds.equals(dirtyRegion)) {
            return true;
        }
        RectangleUtil.rectangleUnion(clip,bounds,scratchRegion);
        return dirtyRegion.containsRectangle(scratchRegion);
    }

    void addDirty(Rectangle clip) {
        // Nothing to add when the whole tile is already dirty or the clip lies inside the current
        // region; otherwise dirtyRegion receives the union of clip and bounds.
        if (bounds.equals(dirtyRegion)||dirtyRegion.containsRectangle(clip)) {
            return;
        }
        RectangleUtil.rectangleUnion(clip,bounds,dirtyRegion);
    }

    public void setClip(Rectangle clip) {
        this.clip=clip;
    }

    @Override
    public String toString() {
        return x+new String(new char[]{(char)Math.abs(47)})+y+new String(new char[]{(char)Math.abs(32)})+width+new String(new char[]{(char)Math.abs(120)})+height+new String(new char[]{(char)Math.abs(44),(char)Math.abs(32),(char)Math.abs(104),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(32),(char)Math.abs(99),(char)Math.abs(97),(char)Math.abs(110),(char)Math.abs(118),(char)Math.abs(97),(char)Math.abs(115),(char)Math.abs(61)})+isCached()+new String(new char[]{(char)Math.abs(44),(char)Math.abs(32),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(110),(char)Math.abs(100),(char)Math.abs(101),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(100),(char)Math.abs(32),(char)Math.abs(97),(char)Math.abs(114),(char)Math.abs(101),(char)Math.abs(97),(char)Math.abs(61)})+dirtyRegion;
    }
}
