/*
 * Draws one frame of the game view onto a canvas, and repaints only the area that changed unless
 * the camera moved or a full redraw was forced. A frame runs as prepare on the RenderBatch, then
 * render, which calls renderFrame and then clears the batch. renderFrame collects drawables
 * against a per-drawable cache of camera-relative bounds and identity text, adds the clipping
 * areas and cover occluders that touch players or objects, and paints map tiles or a background
 * into the cull rectangle. It then refreshes the cache, sorts by depth and draws each drawable,
 * either directly or through a scratch canvas when occluders overlap it. The cache, the batch and
 * the work rectangles are instance fields that every frame reuses, while the scratch canvas and
 * its rectangle are static and shared by all renderers.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.FadingOverlay;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.camera.StatusLabel;
import privabex.engine.client.bonus.FloatingSprite;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.effects.BounceImage;
import privabex.engine.client.effects.ObjectiveBadge;
import privabex.engine.client.effects.PulseSpinner;
import privabex.engine.client.progress.HomeScreen;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.transition.ColumnWipe;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapTile;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.ClippedAreaDrawable;
import privabex.engine.client.sprite.Completable;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.MoveMarker;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.PoofEffect;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.PropertySprite;
import privabex.engine.client.sprite.RectangleSprite;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.ShellCasing;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.StreakSprite;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.ui.dialog.CallbackDialog;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.HighscoreDialog;
import privabex.engine.client.ui.dialog.ProgressDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CharBuilderUtils;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.util.collection.HashSetNoNull;

/**
 * Every frame overwrites the per-frame work kept in this instance's fields, so a frame must finish
 * before the next one starts on the same instance.
 */
public class SpriteRenderer {
   
    /**
     * The camera view origin at the last frame that painted a background. prepare compares the
     * camera against it to decide on a full refresh, and it is updated only when the cull
     * rectangle is non-null.
     */
    private int lastCameraX;
    private int lastCameraY;
    /**
     * Counts frames for the cache sweep at the end of renderFrame. It resets to 0 only when a
     * sweep actually runs.
     */
    private int frameCounter;
    
    /**
     * Created from the first non-null map that renderFrame sees, and reassigned only while it is
     * null, so once created it is kept for this renderer's life.
     */
    private MapInstanceAbstract.MapQueryAbstract mapQuery;

    private ICanvas canvas;
    /**
     * Maps each drawn drawable to its bounds relative to the camera view origin, and to its
     * identity text, as of the frame that last updated it. collectDrawable treats any mismatch as
     * a change that needs redrawing.
     */
    private Map<Drawable, CachedBounds> entryCache = new HashMap<>();
    /**
     * Rebuilt every frame from the changed drawables and from the unchanged ones that fall in the
     * repaint area. Only these get their cache entries refreshed after drawing.
     */
    private List<Drawable> visibleDrawables = new ArrayList<>();
    
    /**
     * A single painter reused for every tile slice. set must be called before each perform.
     */
    private HighlightPainter highlighter = new HighlightPainter();

    /**
     * Used twice per frame: first for the candidate cover sprites from the map query plus the
     * background layer, then for the occluders actually in the batch, sorted. In the second use,
     * each occluder is removed once the draw loop reaches it.
     */
    private List<Occluder> occluders = new ArrayList<>();
    
    /**
     * Orders cover-area occluders by weight, highest first. Weight is the link count plus 1000 for
     * priority, so 3 links with priority gives 1003 and ranks above 40 links without it. Non-cover
     * occluders rank after every cover-area occluder and equal to each other.
     */
    private Comparator<Occluder> occluderOrder = new Comparator<Occluder>() {
         @Override
         public int compare(Occluder o1, Occluder o2) {
             // For example, a cover sprite against a non-cover occluder gives -1, which keeps the
             // cover sprite first.
             if (o1 instanceof CoverAreaSprite == false) return o2 instanceof CoverAreaSprite ? 1 : 0;
             if (o2 instanceof CoverAreaSprite == false) return -1;
        
             CoverAreaSprite sp1 = (CoverAreaSprite)o1;
             CoverAreaSprite sp2 = (CoverAreaSprite)o2;
             
             // The extra 1000 comes from the cover area's shadow flag. A null list of smaller
             // intersecting areas counts as zero links.
             int order1 = (sp1.getCoverArea().getSmallerIntersectingCoverAreas() != null? sp1.getCoverArea().getSmallerIntersectingCoverAreas().size() : 0) + (sp1.getCoverArea().isShadow()? 1000 : 0);
             int order2 = (sp2.getCoverArea().getSmallerIntersectingCoverAreas() != null? sp2.getCoverArea().getSmallerIntersectingCoverAreas().size() : 0) + (sp2.getCoverArea().isShadow()? 1000 : 0);             
  
             // Arguments are swapped so the larger weight sorts first.
             return Integer.compare(order2, order1); 
         }
    };
    
    /**
     * Shared by every renderer and created once, at 256 by 256, by the first constructor that
     * finds it null. drawWithOccluders composites into it.
     */
    private static ICanvas scratchCanvas;
    /**
     * Passed as the clip when occluders are drawn into the scratch canvas. Because it is static,
     * it is shared like the scratch canvas.
     */
    private static RectangleMutable scratchRect = new RectangleMutable();
    
    /**
     * The given canvas receives every draw that does not go through the scratch canvas.
     */
    public SpriteRenderer(ICanvas canvas) {
        this.canvas = canvas;
        
        if (scratchCanvas == null) {
            scratchCanvas = CanvasDrawer.createCanvas(256, 256);
        }
    }
    
    /**
     * The x and y are relative to the camera view origin at the time of update, so a drawable that
     * moves with the camera keeps the same cached values. The signature holds whatever the
     * drawable appends as its identity, so a change in that text counts as a change even at the
     * same bounds.
     */
    private static class CachedBounds {
        private int cachedX;
        private int cachedY;
        private int cachedWidth;
        private int cachedHeight;
        private StringBuilder signature = new StringBuilder();
        
        /**
         * Called only from updateCache, with the position already made camera-relative.
         */
        private void update(int x, int y, int w, int h, Drawable drawable) {
            cachedX = x;
            cachedY = y;
            cachedWidth = w;
            cachedHeight = h;
            
            // The builder is emptied first so each update replaces the old identity instead of
            // adding to it.
            signature.delete(0, signature.length());
            drawable.appendIdentity(signature);
        }
        
        @Override
        public String toString() {
            // Joins the four cached numbers and the signature with fixed text between them.
            return cachedX + new String(new char[]{(char) (int) Math.abs(47L)}) + cachedY
                    + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F)}) + cachedWidth
                    + new String(new char[]{(char) (int) Math.abs(120L)}) + cachedHeight
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32),
                    (char) (int) Math.abs(102L), (char) Math.abs(114), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(109), (char) (int) Math.abs(101.0), ' ', (char) Math.abs(61), ' '}) + signature;
        }
    }
    
    /**
     * One builder is reused for every identity check, which avoids an allocation per drawable per
     * frame.
     */
    private StringBuilder nameBuffer = new StringBuilder(1024);

    /**
     * Rebuilds the drawable's identity text and compares it char by char with the stored
     * signature. True means the identity is unchanged since the last update.
     */
    private boolean isCacheValid(CachedBounds cached, Drawable drawable) {
        nameBuffer.delete(0, nameBuffer.length());
        drawable.appendIdentity(nameBuffer);
        return CharBuilderUtils.equalsChars(nameBuffer, cached.signature);
    }

    /**
     * unionRect is the rectangle that computeBounds returns, so its value holds only until the
     * next call. viewRect is the full-view cull.
     */
    private RectangleMutable unionRect = new RectangleMutable();
    private RectangleMutable drawableRect = new RectangleMutable();
    private RectangleMutable viewRect = new RectangleMutable();
    /**
     * clipRect is the cull rectangle in map coordinates. It is used to pull in unchanged drawables
     * and as the starting area for the map tiles.
     */
    private RectangleMutable clipRect = new RectangleMutable();
    /**
     * playerRect is a 20-pixel-wide strip at a player's feet for the solid-occluder test, and
     * probeRect is a player or effect box tested against clipping shapes.
     */
    private RectangleMutable playerRect = new RectangleMutable();
    private RectangleMutable probeRect = new RectangleMutable();
    /**
     * tileRect is one slice in map coordinates, tileClipRect is the map area whose tiles are
     * painted, and tileDrawRect is that same area in view coordinates.
     */
    private RectangleMutable tileRect = new RectangleMutable();
    private RectangleMutable tileClipRect = new RectangleMutable();
    private RectangleMutable tileDrawRect = new RectangleMutable();
    
    /**
     * The tiles in view that are not covered by the tile clip area. They are sent to the map as
     * one load request.
     */
    private List<MapTile> pendingTiles = new ArrayList<>();

    /**
     * Goes through the loader singleton on every call, so camera values always reflect the
     * camera's current state.
     */
    private Camera getCamera() {
        return PrivabexEngineCoreLoader.getInstance().getCamera();
    }

    private PlatformBridge getEngine() {
        return MapScreen.getGameEngine();
    }
    
    /**
     * Works in two modes: as a fixed rectangle, which marks an area a drawable used to occupy, or
     * as a wrapper that forwards the live bounds of another drawable. It draws nothing and appends
     * an empty identity, so it only adds area to the repaint region.
     */
    static class DrawableProxy implements Drawable {
        private int offsetX;
        private int offsetY;
        private int width;
        private int height;
        private Drawable wrapped;
        
        /**
         * The fixed mode. wrapped stays null, so every getter returns these values.
         */
        public DrawableProxy(int x, int y, int w, int h) {
            offsetX = x;
            offsetY = y;
            width = w;
            height = h;
        }
        
        /**
         * The wrapper mode. Size and position come from the wrapped drawable on each call.
         */
        public DrawableProxy(Drawable d) {
            wrapped = d;
        }
        
        @Override
        public boolean isLoading() {
            // A proxy never holds up a frame, even when the drawable it wraps is still loading.
            return false;
        }
    
        @Override
        public int getDepth() {
            // DrawableUtil computes the depth from this proxy's own getters, so in wrapper mode it
            // follows the wrapped drawable.
            return DrawableUtil.getDrawableY(this);
        }
    
        @Override
        public int getHeight() {
            return wrapped == null? height : wrapped.getHeight();
        }
    
        @Override
        public int getWidth() {
            return wrapped == null? width : wrapped.getWidth();
        }
    
        @Override
        public int getX() {
            return wrapped == null? offsetX : wrapped.getX();
        }
    
        @Override
        public int getY() {
            return wrapped == null? offsetY : wrapped.getY();
        }
    
        /**
         * Appends nothing, so the cached signature of a proxy is always empty.
         */
        @Override
        public void appendIdentity(StringBuilder builder) {
        }
    
        /**
         * Drawing a proxy does nothing, and renderFrame also skips it when updating the cache.
         */
        @Override
        public void draw(ICanvas canvas, int canvasOffsetX, int canvasOffsetY, Rectangle clip, int squareX, int squareY) {
        }
    }

    /**
     * An inner class, so prepare can read the renderer's last camera position. forceRender and
     * needsRefresh are Boolean and are null between clear and prepare. Calling addVisible or
     * renderFrame in that window unboxes null and throws NullPointerException, so prepare must
     * come first.
     */
    class RenderBatch {
        private Boolean forceRender;
        /**
         * The forceRender value of the previous frame, copied in renderFrame. prepare uses it to
         * force a full refresh on the frame after a forced one.
         */
        private boolean lastFlag;
        private Boolean needsRefresh;
        /**
         * drawables is what this frame will sort and draw. unchanged holds drawables in view whose
         * cached bounds and identity matched, and these are pulled back in only when the repaint
         * area touches them.
         */
        private List<Drawable> drawables = new ArrayList<>();
        private Set<Drawable> unchanged = new HashSet<>();
        /**
         * Hittable drawables seen by collectTracked. clear leaves this list alone and only prepare
         * empties it, so it stays readable after render until the next prepare.
         */
        private List<Drawable.Hittable> trackedDrawables = new ArrayList<>();
        
        private RenderBatch() {
        }
        
        /**
         * Tests the drawable against the given map rectangle instead of the viewport.
         */
        private boolean tryAdd(Drawable drawable, Rectangle clip, boolean add) {
            return collectDrawable(drawable, clip, drawables, unchanged, add);
        }
        
        /**
         * Tests against the camera viewport and also records Hittable drawables.
         */
        private boolean addDrawable(Drawable drawable, boolean add) {
            return collectTracked(drawable, drawables, unchanged, add);
        }
        
        /**
         * Resets per-frame contents after render. Nulling the two flags forces the next frame to
         * call prepare first.
         */
        private void clear() {
            drawables.clear();
            unchanged.clear();
            needsRefresh = null;
            forceRender = null;
        }
        
        /**
         * Passes needsRefresh as the add flag. On a refresh frame the cache is bypassed, so the
         * drawable goes in even if nothing about it changed.
         */
        boolean addVisible(Drawable drawable) {
            return addDrawable(drawable, needsRefresh);
        }
        
        /**
         * Sets the mode for the coming frame. A forced frame only collects, and the next frame
         * repaints everything.
         */
        void prepare(boolean force) {
            forceRender = force;

            // True when this frame is forced, when the previous frame was forced, or when the
            // camera view origin differs from the one stored at the last background paint. For
            // example, a camera that moved from x 100 to x 104 makes this frame a full refresh.
            needsRefresh = force
                    || !force && lastFlag 
                    || lastCameraX != getCamera().getViewX()
                    || lastCameraY != getCamera().getViewY();
            
            // Cleared here rather than in clear, so the hit list builds up from prepare through
            // render.
            trackedDrawables.clear();
        }
    }
    
    /**
     * The single batch that every frame fills and that getBatch hands out.
     */
    private RenderBatch batch = new RenderBatch();
    
    /**
     * Returns true only when d was newly appended to target. A drawable outside the clip is
     * neither added nor marked unchanged. A null clip or d throws a RuntimeException whose message
     * carries the clip, drawableRect and d.
     */
    private boolean collectDrawable(Drawable d, Rectangle clip, List<Drawable> target, Set<Drawable> unchanged, boolean add) {
        if (clip == null || drawableRect == null || d == null) {
            throw new RuntimeException(new String(new char[]{(char) Math.abs(110), 'p', (char) (int) Math.abs(101.0F), ':',
                    (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(101L), (char) (int) Math.abs(116L), 'R',
                    (char) Math.abs(101), 'c', (char) (int) Math.abs(116.0), (char) Math.abs(97),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(101.0), ' ', (char) Math.abs(61), (char) Math.abs(32)}) + clip
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(119.0F),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(101L), 'P', (char) Math.abs(111), (char) Math.abs(115),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L),
                    (char) Math.abs(110), (char) Math.abs(82), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0F),
                    't', (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0), (char) Math.abs(103),
                    (char) Math.abs(108), (char) (int) Math.abs(101.0F), ' ', '=', ' '}) + drawableRect
                    + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(100.0), 'r', (char) (int) Math.abs(97.0), (char) (int) Math.abs(119L), 'a',
                    (char) (int) Math.abs(98L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(32), (char) Math.abs(61), ' '}) + d);
        }
        
        // The vertical position comes from getDepth and not getY, here and in the cached values.
        drawableRect.setBounds(d.getX(), d.getDepth(), d.getWidth(), d.getHeight());
        
        if (!clip.intersects(drawableRect)) return false;

        // The same camera-relative position that updateCache stores, so the two can be compared
        // directly.
        int diffX = d.getX() - getCamera().getViewX();
        int diffY = d.getDepth() - getCamera().getViewY();
        
        // With add set, the cache lookup is skipped and the drawable counts as changed. For
        // example, an entry cached at (40,60) 32x48 against a drawable now at relative (44,60)
        // fails the x test and is appended.
        CachedBounds cached = add? null : entryCache.get(d);
        if (cached == null || cached.cachedX != diffX || cached.cachedY != diffY 
                || cached.cachedWidth != d.getWidth() || cached.cachedHeight != d.getHeight()
                || !isCacheValid(cached, d)) {

            // The contains check keeps one entry per drawable, at the cost of a linear scan of the
            // list.
            if (!target.contains(d)) {
               target.add(d);
               return true;
            }
        }     
        else if (unchanged != null) {
            // A drawable whose bounds and identity match its cache is only remembered here, for
            // the partial-repaint pass. A null set skips that record.
            unchanged.add(d);
        }
        return false;
    }

    /**
     * The Hittable record happens before the viewport and cache tests, so a hittable drawable is
     * tracked even when it is off screen or unchanged.
     */
    private boolean collectTracked(Drawable d, List<Drawable> target, Set<Drawable> unchanged, boolean add) {
        if (d instanceof Drawable.Hittable && !batch.trackedDrawables.contains(d)) {
            batch.trackedDrawables.add((Drawable.Hittable)d);
        }
        
        return collectDrawable(d, getCamera().getViewport(), target, unchanged, add);
    }
    
    /**
     * Returns the live list, not a copy. While an input dialog is open, it holds only that dialog.
     */
    public List<Drawable.Hittable> getTrackedDrawables() {
        return batch.trackedDrawables;
    }
    
    RenderBatch getBatch() {
        return batch;
    }
    
    /**
     * clear runs after renderFrame returns, including the early returns for an input dialog or a
     * loading drawable, so every frame must be preceded by a new prepare.
     */
    void render(RenderBatch batch, List<AbstractPlayer> players, MapInstanceAbstract map, HumanPlayer player, Drawable[] attackDrawables) {
        renderFrame(batch, players, map, player, attackDrawables);
        batch.clear();
    }
    
    /**
     * Setting x to -1 makes the next collectDrawable comparison see a differing x for any vehicle
     * whose relative x is not -1, so the vehicle is treated as changed.
     */
    void invalidateVehicle(VehicleInstance vi) {
        CachedBounds cached = entryCache.get(vi);
        if (cached != null) {
            cached.cachedX = -1;
        }
    }
    
    /**
     * Copies one tile slice from a tile's own canvas into the target canvas. It stores its
     * arguments in set so it can serve as a CallbackParam with perform taking only the tile
     * canvas.
     */
    private class HighlightPainter implements CallbackParam<ICanvas> {
        private CanvasDrawer.TileSlice<MapTile> te;
        private Rectangle clip;
        private boolean highlight;

        @Override
        public void perform(ICanvas tile) {
            // The source is the slice's region of the tile canvas. The destination is the slice
            // offset moved by the clip rectangle's origin, so the clip rectangle must be in view
            // coordinates.
            canvas.drawCanvasRegion(tile, te.srcX, te.srcY, te.width, te.height, clip.getMinX2() + te.dstX, clip.getMinY2() + te.dstY, te.width, te.height);
    
            if (highlight) {
                // Lays a fill at 0.2 alpha over the slice, then sets alpha back to 1 so later
                // draws on the shared canvas are not faded.
                canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(48.0), '0',
                        (char) Math.abs(48), (char) (int) Math.abs(48.0), (char) (int) Math.abs(102.0),
                        (char) Math.abs(102)}));
                canvas.setGlobalAlpha(0.2);
                canvas.fillRect(te.dstX + clip.getMinX2(), te.dstY + clip.getMinY2(), te.width, te.height);
                canvas.setGlobalAlpha(1.0);
            }
        }
        
        /**
         * Must be called before each perform, because perform reads only these stored fields.
         */
        public void set(CanvasDrawer.TileSlice<MapTile> te, Rectangle clip, boolean highlight) {
            this.te = te;
            this.clip = clip;
            this.highlight = highlight;
        }
    }

    /**
     * Builds one clip path from the cull rectangle plus the outline of every unfinished
     * ClippedAreaDrawable's clip shape, raised by its elevation. The canvas is saved once before
     * the first path, so a true result means the caller owes exactly one restore.
     */
    private static boolean drawPaths(List<Drawable> drawables, ICanvas canvas, Rectangle c, Rectangle clip) {
        boolean render = false;
        
        for (Drawable d : drawables) {
            // Any unfinished Completable starts the path, even one that is not a
            // ClippedAreaDrawable and so adds no outline.
            if (d instanceof Completable && !((Completable)d).isDone()) {           
                if (!render) {
                    canvas.save();
                    canvas.beginPath();
                    canvas.rect(clip.getMinX2(), clip.getMinY2(), clip.getWidth(), clip.getHeight());
                    render = true;
                }
                
                if (d instanceof ClippedAreaDrawable) {
                    ClippedAreaDrawable cad = (ClippedAreaDrawable)d;
                    
                    Shape.Point[] path = cad.getClipArea().getShape().getPoints();
    
                    // Converts map points to view coordinates and lifts them by the elevation. For
                    // example, point (300,200) with elevation 16 and viewport origin (256,128)
                    // moves to (44,56).
                    canvas.moveTo(path[0].getX() - c.getMinX2(), path[0].getY() - cad.getClipArea().getElevation().intValue() - c.getMinY2());
                    
                    // Walks the points in reverse order and ends back at the first point.
                    for (int i=path.length - 1; i >= 0; i--) {
                        canvas.lineTo(path[i].getX() - c.getMinX2(), path[i].getY() - cad.getClipArea().getElevation().intValue() - c.getMinY2());
                    }
                } 
            }
        }   
    
        // The path is closed and applied as the clip only if something was added. Otherwise the
        // canvas is neither saved nor clipped.
        if (render) {
            canvas.closePath();
            canvas.clip();
        }
        return render;
    }
    
    /**
     * overlapsRect tests a map rectangle against the occluder. blocksPoint is used on a player's
     * feet, isBlocking decides whether effects, loot and move markers count as covered, and
     * isSolidOnGround adds the foot or depth test before an occluder is shown.
     */
    public interface Occluder extends Drawable {
        boolean blocksPoint(int x, int y);
        boolean isBlocking();
        boolean overlapsRect(int x, int y, int w, int h);
        boolean isSolidOnGround();
        void load(Callback callback);
    }

    /**
     * Turns an external drawable into up to two proxies: one for its old cached area and one that
     * wraps its live bounds. Both are forced into the batch, so both the area it left and the area
     * it now covers are repainted. The drawable itself is not added here, and with add false and
     * no cache entry nothing is added.
     */
    private void addToBatch(Drawable drawable, Rectangle viewport, RenderBatch batch, boolean add) {
        if (drawable instanceof DrawableProxy) {
            // A proxy passed in directly skips the cache and always joins the batch.
            batch.addDrawable(drawable, true);
            return;
        }
        
        CachedBounds cached = entryCache.get(drawable);
        if (cached != null || add) {
            if (cached != null) {
                // Rebuilds map coordinates from the camera-relative cache. For example, viewport
                // origin (512,256) with a cached (30,40) 16x16 area gives a proxy at (542,296).
                DrawableProxy proxy = new DrawableProxy(viewport.getMinX2() + cached.cachedX, 
                        viewport.getMinY2() + cached.cachedY, cached.cachedWidth, cached.cachedHeight);

                batch.addDrawable(proxy, true);
            }
            
            DrawableProxy proxy = new DrawableProxy(drawable);
            batch.addDrawable(proxy, true);
        }
    }

    /**
     * Returns the union of the old cached area and the current area of every given drawable, in
     * view coordinates, or null when that union is empty. The result is the shared unionRect.
     */
    private Rectangle computeBounds(List<Drawable> drawables) {
        // Mins start above the view size and maxes start at -1, so an empty list leaves min above
        // max and returns null.
        int minX = getCamera().getViewWidth() + 1;
        int minY = getCamera().getViewHeight() + 1;
        int maxX = -1;
        int maxY = -1;

        for (Drawable d : drawables) {
            CachedBounds cached = entryCache.get(d);
            if (cached != null) {
                minX = Math.min(cached.cachedX, minX);
                maxX = Math.max(cached.cachedX + cached.cachedWidth, maxX);
                minY = Math.min(cached.cachedY, minY);
                maxY = Math.max(cached.cachedY + cached.cachedHeight, maxY);
            }
            // The minimum is clamped at 0 after each drawable, so areas left of or above the view
            // start at the edge. For example, a drawable cached at (100,50) 32x32 and now at
            // (110,50) gives minX 100, maxX 142, minY 50 and maxY 82.
            minX = Math.max(0, Math.min(d.getX() - getCamera().getViewX(), minX));
            maxX = Math.max(d.getX() + d.getWidth() - getCamera().getViewX(), maxX);
            minY = Math.max(0, Math.min(d.getDepth() - getCamera().getViewY(), minY));
            maxY = Math.max(d.getDepth() + d.getHeight() - getCamera().getViewY(), maxY);
        }

        Rectangle cull = null;

        if (minX < maxX && minY < maxY) {
            cull = unionRect;
            // Width and height are capped at the view size, so the example above becomes (100,50)
            // 42x32.
            unionRect.setBounds(minX, minY, 
                    Math.min(getCamera().getViewWidth(), maxX - minX), 
                    Math.min(getCamera().getViewHeight(), maxY - minY));
        }

        return cull;
    }

    private void renderFrame(RenderBatch batch, List<AbstractPlayer> players, MapInstanceAbstract map,
            HumanPlayer human, Drawable[] drawables) {
        
        // an overlay of the input device replaces the whole frame
        if (getEngine().getInputDevice().getDialog() != null) {
            // The overlay is drawn at the canvas origin when there is one. Otherwise the canvas is
            // cleared before the dialog is drawn.
            if (getEngine().getInputDevice().getOverlay() != null) {
                canvas.drawCanvas(getEngine().getInputDevice().getOverlay(), 0.0, 0.0);
            }
            else {
                CanvasDrawer.clearCanvas(canvas);
            }
            
            // The dialog is drawn at its own position minus the camera origin, with no clip.
            getEngine().getInputDevice().getDialog().draw(canvas, 
                    getEngine().getInputDevice().getDialog().getX() - getCamera().getViewX(),  
                    getEngine().getInputDevice().getDialog().getY() - getCamera().getViewY(), null, -1, -1);
            
            // The dialog becomes the only hit target. The method returns before lastFlag, the
            // caches or the camera are touched.
            batch.trackedDrawables.clear();
            batch.trackedDrawables.add(getEngine().getInputDevice().getDialog());
            
            return;
        }

        // The query is created from the first non-null map only.
        if (map != null && mapQuery == null) mapQuery = map.createQuery();
        
        // The array is treated as null-terminated, so the first null ends the loop and entries
        // after it are ignored.
        for (Drawable d : drawables) {
            if (d == null) break;
            
            // add is false, so an external drawable with no cache entry adds nothing this frame.
            addToBatch(d, getCamera().getViewport(), batch, false);
        }

        // Unboxes forceRender, which throws if prepare was not called.
        batch.lastFlag = batch.forceRender;
        
        // A forced frame does nothing beyond collecting. The lastFlag just set makes the next
        // frame a full refresh.
        if (!batch.forceRender) {
            final boolean needsRefresh = batch.needsRefresh;
            visibleDrawables.clear();
            
            // === cull drawables ===
            
            Rectangle cull;
            // Set when any drawable or occluder reports loading. It stops the frame before
            // anything is painted.
            boolean loading = false;
            try {
                // A partial frame repaints only the union of changed areas, while a refresh frame
                // repaints the whole view.
                if (!needsRefresh) {
                    cull = computeBounds(batch.drawables);
                }
                else {
                    cull = viewRect;
                    viewRect.setBounds(0, 0, getCamera().getViewWidth(), getCamera().getViewHeight());
                }

                if (cull != null) {
                    // Moves the cull rectangle into map coordinates. For example, cull (100,50)
                    // 42x32 with the camera at (512,256) gives (612,306) 42x32. When cull is null,
                    // clipRect keeps its previous value and is not read below.
                    clipRect.setBounds(cull.getMinX2() + getCamera().getViewX(), cull.getMinY2() + getCamera().getViewY(), cull.getWidth(), cull.getHeight());
                }
                
                // Every changed drawable is visible by definition, and each one can hold the frame
                // back while it loads.
                for (Drawable p : batch.drawables) {
                    visibleDrawables.add(p);
                    if (p.isLoading()) loading = true;
                }
                
                // Unchanged drawables that intersect the repaint area must be drawn again over the
                // repainted background. tryAdd forces them in with add true and appends them to
                // batch.drawables. On a refresh frame this pass is skipped.
                if (!needsRefresh && cull != null) {
                    for (Drawable p : batch.unchanged) {
                        if (batch.tryAdd(p, clipRect, true)) {  
                            visibleDrawables.add(p);
                            if (p.isLoading()) loading = true;
                        }
                    }
                }
            }
            catch (Exception t) {
                // Any failure while culling is rethrown as a RuntimeException with a fixed message
                // and the original as its cause.
                throw new RuntimeException(new String(new char[]{'E', (char) Math.abs(114), (char) (int) Math.abs(114L),
                        (char) Math.abs(111), 'r', ' ', 'c', (char) Math.abs(97), (char) Math.abs(108),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117.0), (char) Math.abs(108), 'a',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(100.0), 'i', 'r', 't',
                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), (char) Math.abs(114), 'e',
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103L), 'l', (char) (int) Math.abs(101.0F)}), t);
            }
            
            if (map != null) {
                // A clipping sprite is added only if a player, animated effect or vehicle in view
                // reaches into its shape. It goes into batch.drawables but not visibleDrawables,
                // so updateCache does not record it.
                for (final ClippedAreaDrawable sd : mapQuery.findClippingSprites(getCamera().getViewport(), true)) {
                    final Shape clipper = sd.getClipArea().getShape();

                    boolean clip = false;
                    for (Drawable d : visibleDrawables) {
                        if (d instanceof AbstractPlayer || d instanceof AnimatedEffect || d instanceof VehicleInstance) {
                            // The probe box is moved down by the sprite's clip top before the
                            // shape test.
                            probeRect.setBounds(d.getX(), d.getDepth() + sd.getClipTop(), d.getWidth(), d.getHeight());
                            if (clipper.intersects(probeRect)) {
                                clip = true; break;
                            }
                        }
                    }
                    
                    if (clip)
                        batch.addVisible(sd);
                }
            }
         
            // === occluders covering players and objects ===

            boolean occludersVisible = false;
            
            if (map != null) {   
                occluders.clear();
                
                // The candidates are the cover sprites in the viewport plus, below, the background
                // layer if it overlaps the view.
                occluders.addAll(mapQuery.findCoverSprites(getCamera().getViewport(), true));

                ShapeTileLayer layer = MapScreen.getInstance().getBackgroundSprite();
                
                if (layer != null && layer.overlapsRect(getCamera().getViewX(), getCamera().getViewY(), getCamera().getViewWidth(), getCamera().getViewHeight())) {
                    occluders.add(layer);
                }
                
                for (Occluder occluder : occluders) {
                    boolean show = false;
                    for (Drawable p : batch.drawables) {
                        // Effects, loot and move markers count only under non-blocking occluders,
                        // while players, vehicles, props and placed sprites count under any
                        // occluder.
                        if (p instanceof AbstractPlayer || p instanceof VehicleInstance || p instanceof PropSprite 
                            || p instanceof PlacedSprite || (p instanceof AnimatedEffect && !occluder.isBlocking()) 
                            || (p instanceof Loot && !occluder.isBlocking()) || (p instanceof MoveMarker && !occluder.isBlocking())) {
                            if (p instanceof AbstractPlayer) {
                                AbstractPlayer pl = (AbstractPlayer)p;
                                // The player's hit bounds are raised by its elevation for the
                                // first overlap test.
                                if (occluder.overlapsRect(pl.getHitBounds().getMinX2(), pl.getHitBounds().getMinY2() - pl.getElevation(), pl.getHitBounds().getWidth(), pl.getHitBounds().getHeight())) {
                                    // A non-solid occluder is shown as soon as the raised hit
                                    // bounds overlap it.
                                    if (!occluder.isSolidOnGround()) {
                                        show = true;
                                        break;
                                    }
                                    // For a solid occluder, the test narrows to a 20-pixel-wide
                                    // strip centred on the hit bounds. For example, hit bounds at
                                    // x 200 and 30 wide give a strip from 205 to 225.
                                    playerRect.setBounds(pl.getHitBounds().getMinX2() + (pl.getHitBounds().getWidth()/2 - 10), pl.getHitBounds().getMinY2(), 20, pl.getHitBounds().getHeight());
                                    
                                    // The occluder shows if it blocks either bottom corner of the
                                    // strip, or overlaps a one-pixel row at the strip's bottom
                                    // raised by the elevation.
                                    if (occluder.blocksPoint(playerRect.getMinX2(), playerRect.getMinY2() + playerRect.getHeight()) 
                                        || occluder.blocksPoint(playerRect.getMinX2() + playerRect.getWidth(), playerRect.getMinY2() + playerRect.getHeight())
                                        || occluder.overlapsRect(playerRect.getMinX2(), playerRect.getMinY2() + playerRect.getHeight() - pl.getElevation(), playerRect.getWidth(), 1)) {
                                        show = true;
                                        break;
                                    }
                                }
                            }
                            else if (occluder.overlapsRect(p.getX(), p.getDepth(), p.getWidth(), p.getHeight()) && (!occluder.isSolidOnGround() || p.getDepth() < occluder.getY() + occluder.getHeight() + 1)) {
                                show = true;
                                break;
                            }
                        }
                    }
                    if (show) {
                        // A shown occluder joins the batch, and its loading state can hold the
                        // frame like any drawable.
                        batch.addVisible(occluder);
                        occludersVisible = true;
                        if (occluder.isLoading()) loading = true;
                    }
                }
            }
            
            // A loading drawable or occluder ends the frame here: no background, no drawing, no
            // cache or camera update and no endFrame.
            if (loading) 
                return;
            
            // === render map ===
            
            if (cull != null) {
                
                // On the home screen, the cull area is repainted from a background image loaded by
                // fixed path, or cleared when solid backgrounds are configured.
                if (PrivabexEngineCoreLoader.getInstance().isHomeScreenVisible()) {
                    if (!PrivabexEngineCoreLoader.getInstance().getConfig().solidBackground) {
                        
                        // clip is the same rectangle object as cull, and the callback reads it
                        // when it runs.
                        final Rectangle clip = cull;
                        MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47.0), 'g', 'f', 'x',
                                (char) (int) Math.abs(47.0F), (char) Math.abs(109), (char) (int) Math.abs(101.0), 'n',
                                'u', (char) (int) Math.abs(115L), (char) (int) Math.abs(47.0F),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110.0), (char) Math.abs(115), 'c', (char) (int) Math.abs(114.0F),
                                (char) Math.abs(101), (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(95L),
                                'w', (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) (int) Math.abs(108.0),
                                '_', (char) (int) Math.abs(98L), (char) (int) Math.abs(108L), (char) Math.abs(117),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(46L), (char) Math.abs(106), 'p',
                                'g'}), new ImageManager.ImageLoadCallback() {
                            @Override
                            public void onImageLoaded(PlatformBitmap bitmap) {
                                // When the cull area extends past the bitmap, it is cleared first
                                // so the part the bitmap does not cover is blank. The copy is then
                                // limited to the bitmap's size.
                                if (clip.getMinX2() + clip.getWidth() > bitmap.getWidth() || clip.getMinY2() + clip.getHeight() > bitmap.getHeight()) {
                                    canvas.clearRect(clip.getMinX2(), clip.getMinY2(), clip.getWidth(), clip.getHeight());
                                }
                                canvas.drawImageRegion(bitmap, clip.getMinX2(), clip.getMinY2(), 
                                        Math.min(bitmap.getWidth(), clip.getWidth()), Math.min(bitmap.getHeight(), clip.getHeight()), 
                                        clip.getMinX2(), clip.getMinY2(), 
                                        Math.min(bitmap.getWidth(), clip.getWidth()), Math.min(bitmap.getHeight(), clip.getHeight()));
                            }
                        });
                    
                    }
                    else {
                        canvas.clearRect(cull.getMinX2(), cull.getMinY2(), cull.getWidth(), cull.getHeight());
                    }
                }
                else if ((PrivabexEngineCoreLoader.getInstance().getMapInstance() != null) && map != null) {
                    // A suspended game paints nothing here, but the camera position below is still
                    // stored.
                    if (map != null && !PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                        // The tile area starts as the map-space cull. Unless the map is unclipped,
                        // it is intersected with the accessible area's bounds.
                        int x = clipRect.getMinX2();
                        int y = clipRect.getMinY2();
                        int w = clipRect.getWidth();
                        int h = clipRect.getHeight();
                        
                        if (!MapScreen.getEngineConfig().isMapUnclipped()) {
                            x = Math.max(x, map.getAccessibleArea().getBounds().getMinX2());
                            y = Math.max(y, map.getAccessibleArea().getBounds().getMinY2());
                            // For example, clipRect x 612 and width 42 against bounds starting at
                            // 620 give x 620 and w min(612+42-620, bounds end - 620), which is 34
                            // for bounds 1000 wide.
                            w = Math.min(clipRect.getMinX2() + w - x, map.getAccessibleArea().getBounds().getMinX2() + map.getAccessibleArea().getBounds().getWidth() - x);
                            h = Math.min(clipRect.getMinY2() + h - y, map.getAccessibleArea().getBounds().getMinY2() + map.getAccessibleArea().getBounds().getHeight() - y);
                        }
                        
                        tileClipRect.setBounds(x, y, w, h);
                        // The same area in view coordinates: the cull origin plus the amount x and
                        // y moved inward. In the example, 100 + 620 - 612 gives 108.
                        tileDrawRect.setBounds(cull.getMinX2() + x - clipRect.getMinX2(), cull.getMinY2() + y - clipRect.getMinY2(), w, h);
                
                        // Returns the tile slices of the grid that fall inside the tile clip area,
                        // as a raw list of TileSlice.
                        List slices = CanvasDrawer.collectTilesList(map.getTileGrid(), map.getSubSectorWidth(), 
                                map.getSubSectorHeight(), tileClipRect.getMinX2(), tileClipRect.getMinY2(), tileClipRect.getWidth(), tileClipRect.getHeight());

                        if (!MapScreen.getEngineConfig().isMapUnclipped()) {
                            pendingTiles.clear();
                            for (Iterator iter = slices.iterator(); iter.hasNext();) {
                                CanvasDrawer.TileSlice slice = (CanvasDrawer.TileSlice) iter.next();
                                
                                Shape clipper = map.getAccessibleArea();
                                // The slice's map rectangle is its tile's origin plus the slice's
                                // source offset.
                                tileRect.setBounds(((MapTile)slice.value).getBounds().getMinX2() + slice.srcX, ((MapTile)slice.value).getBounds().getMinY2() + slice.srcY, slice.width, slice.height);                
  
                                // slices outside the map shape are not drawn
                                if (!clipper.intersects(tileRect)) {
                                    iter.remove();
                                    continue;
                                }

                                // Tiles for which isCoveredBy returns false are queued, and the
                                // whole queue is loaded in one call when the map is not already
                                // loading.
                                if (!((MapTile)slice.value).isCoveredBy(tileClipRect)) {
                                    pendingTiles.add((MapTile)slice.value);
                                }

                            }

                            if (!pendingTiles.isEmpty() && !map.isLoading()) map.loadTileArea(pendingTiles);
                        }
                        
                        for (CanvasDrawer.TileSlice te : (List<CanvasDrawer.TileSlice>) slices) {
                            // Tiles that are not yet cached are skipped, which leaves the canvas
                            // as it was in their area for this frame.
                            if (!((MapTile)te.value).isCached()) {
                                continue;
                            }
                            
                            // Slices are placed relative to tileDrawRect, so each one lands at its
                            // view position.
                            highlighter.set(te, tileDrawRect, false);
                            highlighter.perform(((MapTile)te.value).getCanvas());
                        }
                    }
                }
                else {
                    canvas.clearRect(cull.getMinX2(), cull.getMinY2(), cull.getWidth(), cull.getHeight());
                }
                
                // Stored only when something was painted, so a frame with a null cull leaves the
                // comparison for the next prepare unchanged.
                lastCameraX = getCamera().getViewX();
                lastCameraY = getCamera().getViewY();
            }

            for (Drawable p : visibleDrawables) {
                // Records the current camera-relative bounds and identity of each visible drawable
                // for the next frame's comparison. Proxies are skipped.
                if (!(p instanceof DrawableProxy)) updateCache(p);
            }

            sortByDepth(batch.drawables);
            
            // Rebuilt from the batch, so only occluders that passed the show test mask other
            // drawables. With none visible it stays empty and every drawable is drawn directly.
            occluders.clear();
            if (occludersVisible) {
                for (Drawable p : batch.drawables) {
                    if (p instanceof Occluder) 
                        occluders.add((Occluder)p);
                }
                
                Collections.sort(occluders, occluderOrder);
            }
            
            // Unfinished clipped areas at the head of the sorted list are removed. They neither
            // clip nor draw this frame.
            while (!batch.drawables.isEmpty() && batch.drawables.get(0) instanceof ClippedAreaDrawable && !((ClippedAreaDrawable)batch.drawables.get(0)).isDone()) {
                batch.drawables.remove(0);
            }
                      
            if (cull != null) {
              
                boolean renderedPaths = false;
                
                if (map != null) {
                    // The initial clip covers every unfinished clipped area left in the list.
                    renderedPaths = drawPaths(batch.drawables, canvas, getCamera().getViewport(), cull);
                }
                
                for (Iterator<Drawable> iter = batch.drawables.iterator(); iter.hasNext();) {
                    Drawable drawable = iter.next();
                    
                    int x = drawable.getX() - getCamera().getViewX();
                    int y = drawable.getDepth() - getCamera().getViewY();
                    
                    // When the loop reaches an unfinished clipped area, it is removed and the clip
                    // is rebuilt from the rest of the list. Its outline stops applying to
                    // everything drawn after it, and the area itself is not drawn.
                    if (drawable instanceof ClippedAreaDrawable && !((ClippedAreaDrawable)drawable).isDone()) {
                        iter.remove();
                        if (renderedPaths) canvas.restore();
                        renderedPaths = drawPaths(batch.drawables, canvas, getCamera().getViewport(), cull);
                    }
                    else if (drawable instanceof Occluder) {
                        // Reaching an occluder in depth order removes it from the mask list, so
                        // drawables sorted after it are no longer masked by it. The occluder
                        // itself is not drawn in this loop.
                        occluders.remove((Occluder)drawable);
                    }
                    else if (!occluders.isEmpty()) {
                        // Drawables are masked by every occluder still waiting to be reached.
                        drawWithOccluders(canvas, drawable, x, y, occluders, cull);
                    }
                    else {
                        try {
                            // Drawn at the view-relative position, with the map x and depth passed
                            // as the last two arguments.
                            drawable.draw(canvas, x, y, cull, drawable.getX(), drawable.getDepth());
                        }
                        catch (Exception e) {
                            // The failure is ignored only when not on mobile, the user agent
                            // contains one fixed substring and the formatted exception contains
                            // another fixed text. Otherwise it is rethrown with the position,
                            // cull, map coordinates, camera view and drawable in the message.
                            if (!PrivabexEngineCoreLoader.isMobile()
                                && (MapScreen.getEngineConfig().userAgent.toLowerCase().indexOf(new String(new char[]{(char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(102L), (char) Math.abs(111), (char) Math.abs(120)})) >= 0 
                                        && new ThrowableFormatter().format(e).indexOf(new String(new char[]{'N', (char) (int) Math.abs(83.0),
                                    (char) (int) Math.abs(95.0F), 'E', (char) (int) Math.abs(82.0F),
                                    (char) Math.abs(82), 'O', 'R', (char) (int) Math.abs(95.0F), (char) Math.abs(78),
                                    (char) Math.abs(79), (char) (int) Math.abs(84.0), (char) (int) Math.abs(95.0),
                                    (char) (int) Math.abs(65.0F), (char) (int) Math.abs(86.0),
                                    (char) (int) Math.abs(65.0F), (char) (int) Math.abs(73L),
                                    (char) (int) Math.abs(76.0F), (char) (int) Math.abs(65L),
                                    (char) (int) Math.abs(66.0), (char) (int) Math.abs(76.0),
                                    (char) (int) Math.abs(69.0)})) > 0)) {
                                // this failure is ignored
                            }
                            else {
                                throw new RuntimeException(new String(new char[]{(char) Math.abs(69), 'r', 'r',
                                        (char) (int) Math.abs(111.0), (char) Math.abs(114),
                                        (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(97.0F), 'w', (char) Math.abs(105),
                                        (char) (int) Math.abs(110L), (char) Math.abs(103), ' ',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(119.0F),
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(98L),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'c',
                                        (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(118), (char) Math.abs(97),
                                        's', ' ', (char) Math.abs(120), (char) (int) Math.abs(61L)}) + x
                                        + new String(new char[]{',', ' ', (char) (int) Math.abs(99.0F), 'a',
                                        (char) (int) Math.abs(110.0), 'v', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(121.0F), '='}) + y + new String(new char[]{',',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(116.0), 'y', (char) (int) Math.abs(32L), 'r', 'e',
                                        (char) Math.abs(99), (char) (int) Math.abs(116.0), 'a',
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                                        (char) (int) Math.abs(108L), 'e', '='}) + cull
                                        + new String(new char[]{(char) (int) Math.abs(44L), ' ', 'm', 'a',
                                        (char) (int) Math.abs(112L), (char) (int) Math.abs(32L), 'x', '='})
                                        + drawable.getX() + new String(new char[]{(char) (int) Math.abs(44.0),
                                        (char) Math.abs(32), 'm', 'a', (char) (int) Math.abs(112.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(121L), (char) Math.abs(61)})
                                        + drawable.getY() + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
                                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(101L), (char) Math.abs(119),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L),
                                        (char) Math.abs(114), (char) (int) Math.abs(116.0), ' ',
                                        (char) (int) Math.abs(120L), '='}) + getCamera().getViewX()
                                        + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                                        (char) (int) Math.abs(118L), 'i', (char) (int) Math.abs(101.0F),
                                        (char) Math.abs(119), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(61.0F)}) + getCamera().getViewY()
                                        + new String(new char[]{(char) (int) Math.abs(44.0F),
                                        (char) (int) Math.abs(32L), (char) Math.abs(118), (char) (int) Math.abs(105.0),
                                        'e', (char) Math.abs(119), 'p', (char) Math.abs(111), 'r',
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(119.0), 'i', (char) Math.abs(100),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F),
                                        (char) Math.abs(61)}) + getCamera().getViewWidth() + new String(new char[]{(char) Math.abs(44),
                                        (char) (int) Math.abs(32L), (char) Math.abs(118), (char) (int) Math.abs(105L),
                                        'e', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(112.0),
                                        (char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(104),
                                        (char) (int) Math.abs(101.0), 'i', (char) (int) Math.abs(103.0F),
                                        (char) (int) Math.abs(104L), 't', (char) (int) Math.abs(61.0F)}) + getCamera().getViewHeight()
                                        + new String(new char[]{(char) Math.abs(44), ' ', (char) Math.abs(100),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), 'w',
                                        (char) Math.abs(97), 'b', (char) Math.abs(108), 'e',
                                        (char) (int) Math.abs(61.0F)}) + drawable, e);
                            }
                        }
                    }
                }
                
                 // Pairs with the most recent save made in drawPaths.
                 if (renderedPaths) canvas.restore();
            }
            
            // collect the assets in use while the player stands still
            if (getCamera().isPreloadPending() && human != null && !human.getVelocity().isMoving()) {
                // Collects each asset path once.
                final HashSetNoNull assets = new HashSetNoNull();
                if (players != null) {
                    for (AbstractPlayer p : players) {
                        if (p.getCurrentSprite() != null) {
                            String s = p.getCurrentSprite().getSprite().getAsset().getPath();
                            // the whole path, as the image manager keys its assets (the file
                            // name alone, "/c.png" of "a/b/c.png", named none and threw)
                            assets.add(s);
                        }

                        // an enemy's idle animation: its frame in use is the current sprite above
                        // (its sprite name with "_idle" named no asset and threw)
                    }
                }
                
                if (map != null && human != null) {
                    // Adds the paths of every sprite that the human player's preload callback
                    // reports.
                    human.preloadSprites(new CallbackParam<Sprite>() {
                        @Override
                        public void perform(Sprite s) {
                            String assetPath = s.getAsset().getPath();
                            assets.add(assetPath);
                        }
                    });
                    
                    // Each worker in the player's profile preloads through the map's AI for that
                    // character, adding to the same set.
                    for (WorkerStatus ws : human.getProfile().getWorkers()) {
                        map.getAIForCharacter(ws.getWorker()).preloadSprites(new CallbackParam<Sprite>() {
                            @Override
                            public void perform(Sprite s) {
                                String assetPath = s.getAsset().getPath();
                                assets.add(assetPath);
                            }
                        });                                
                    }
                }
                
                for (Object asset : assets) {
                    // Each collected asset is handed to the image manager's onReady with a null
                    // callback.
                    MapScreen.getGameEngine().getImageManager().onReady((String) asset, null);
                }
                // Clearing the flag means the collection runs once per preload request.
                getCamera().clearPreloadPending();
            }
            
            try {
                // === remove cached bounds that are no longer in use ===
                
                if (++frameCounter > 10000 && human != null && !human.isTransacting() && !human.isDyingOrDead()) {
                    // The counter keeps counting while the player is trading or dying, so the sweep
                    // runs on the first idle frame after 10000.
                    frameCounter = 0;

                    // Works on an array copy of the entries, so removing from the map inside the
                    // loop does not break the iteration.
                    Object[] entries = entryCache.entrySet().toArray(new Object[entryCache.size()]);

                    for (int i=0; i < entries.length; i++) {
                        Map.Entry e = (Map.Entry)entries[i];
                        // The cached view-relative position is shifted back by the current camera
                        // but paired with the drawable's current size. Entries whose rectangle
                        // misses the viewport are dropped.
                        if (!getCamera().getViewport().intersectsRectangle(((CachedBounds)e.getValue()).cachedX + getCamera().getViewX(), ((CachedBounds)e.getValue()).cachedY + getCamera().getViewY(), ((Drawable)e.getKey()).getWidth(), ((Drawable)e.getKey()).getHeight())) {
                            entryCache.remove(e.getKey());
                        }
                    } 
                }
            }
            catch (Exception t) {
                // A failure in the sweep is rethrown with a fixed message and the original as its
                // cause.
                throw new RuntimeException(new String(new char[]{'E', (char) (int) Math.abs(114.0), 'r',
                        (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32.0), 'c', (char) Math.abs(108),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L), (char) Math.abs(110),
                        (char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                        (char) (int) Math.abs(117L), 't', ' ', (char) (int) Math.abs(39.0F), 'l',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
                        (char) Math.abs(32), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), 'n',
                        (char) (int) Math.abs(100.0F), 'e', (char) Math.abs(114), (char) (int) Math.abs(101.0F), 'd',
                        (char) (int) Math.abs(39L), (char) (int) Math.abs(32.0F), 'm', 'a', (char) Math.abs(112)}), t);
            }
        }

    }

    /**
     * Creates the entry on first sight, then updates it in place. For example, a drawable at
     * (700,400) with the camera at (512,256) is stored as (188,144).
     */
    private void updateCache(Drawable drawable) {
        CachedBounds cached = entryCache.get(drawable);
        if (cached == null) {
            cached = new CachedBounds();
            entryCache.put(drawable, cached);
        }
        cached.update(drawable.getX() - getCamera().getViewX(), drawable.getDepth() - getCamera().getViewY(), drawable.getWidth(), drawable.getHeight(), drawable);
    }

    /**
     * Sorts in place by a key computed per drawable, lowest first, so low keys are drawn
     * underneath. Collections.sort is stable, so drawables with equal keys keep their insertion
     * order, and keys are recomputed on every comparison.
     */
    public static void sortByDepth(List<? extends Drawable> drawables) {
        
        Collections.sort(drawables, new Comparator<Drawable>() {
            
            private int depthOf(Drawable p) {
                
                // Elevation above the depth line is scaled by 1000. For example, getY 310 with
                // depth 300 adds 10000, and getY equal to depth adds nothing.
                int baseDepth = (p.getY() - p.getDepth()) * 1000;
                
                boolean isClippedArea = p instanceof ClippedAreaDrawable;
                // Elevated clipped areas that are not at ground level keep only the elevation part
                // of the key.
                if (isClippedArea && ((ClippedAreaDrawable)p).getClipArea().isElevationSurface() 
                        && !((ClippedAreaDrawable)p).getClipArea().isGroundLevel()) {
                    return baseDepth;
                }
                
                boolean isPlaced = p instanceof PlacedSprite;
                int bonus = 0;
                // Unselected placed sprites, and a selected human player, get +10, plus 1 for a
                // highlighted placed sprite or any human player here. bonus is still 0 at this
                // point.
                if (isPlaced && !((PlacedSprite)p).isSelected() 
                        || p instanceof HumanPlayer && ((HumanPlayer)p).isSelected()) {
                    baseDepth += 10;
                    return baseDepth + (isPlaced && ((PlacedSprite)p).isHighlighted() ||
                            p instanceof HumanPlayer? 1 : bonus);
                }
                
                boolean isMoveMarker = p instanceof MoveMarker;
                // Fixed small offsets order unhighlighted move markers, then spinners, then
                // progress sprites, each on top of the elevation part.
                if (isMoveMarker && !((MoveMarker)p).isHighlighted()) {
                    baseDepth += 20;
                    return baseDepth;
                }

                if (p instanceof PulseSpinner) {
                    baseDepth += 21;
                    return baseDepth;
                }

                if (p instanceof ProgressSprite) {
                    baseDepth += 22;
                    return baseDepth;
                }
                
                boolean isPlayer = p instanceof AbstractPlayer; 
                // Ground-level objects sort by depth plus a bottom extent, so anything whose lower
                // edge is further down the screen is drawn later and in front.
                if (isPlayer || p instanceof VehicleInstance || p instanceof VehicleInstance.MovingVehicleDrawable || p instanceof PropSprite || p instanceof ShellCasing || 
                        p instanceof CoverAreaSprite && ((CoverAreaSprite)p).getCoverArea().isGroundLevel() ||
                        isClippedArea && ((ClippedAreaDrawable)p).getClipArea().isGroundLevel() ||
                        p instanceof AnimatedEffect && !(p instanceof AnimatedEffect.SpriteEffect) || p instanceof Effect && !(p instanceof Effect.EffectOnCoverArea) || p instanceof VehicleInstance.DustPuff || p instanceof PropertyInstance) {
                    
                    int y = p.getDepth();
                    int height = p.getHeight();
                    if (isPlayer) {
                        AbstractPlayer player = ((AbstractPlayer)p);
                        // For a player, the height is the feet offset plus the bounds height. For
                        // example, depth 400 with bounds min y 10 and height 50 gives 400 + 60.
                        int footY = player.getBounds2().getMinY2();
                        height = player.getBounds2().getHeight() + footY;
                    }
                    else if (p instanceof VehicleInstance || p instanceof VehicleInstance.MovingVehicleDrawable) {
                        VehicleInstance vi = p instanceof VehicleInstance? (VehicleInstance)p :
                            ((VehicleInstance.MovingVehicleDrawable)p).getVehicle();
                        
                        Shape b = vi.getMetaData().outOfBounds.get(vi.getOrientation());
                        // A vehicle's bottom is the max y of its out-of-bounds shape for its
                        // current orientation, plus that shape's min x. For example, max y 40 and
                        // min x 20 give 60, and a diagonal orientation brings this down to 50.
                        int bottom = b.getMaxY() + b.getMinX();
                        
                        // diagonal vehicles reach only half their extent into the depth
                        if (vi.getOrientation().equals(Orientation.NORTHEAST)
                                || vi.getOrientation().equals(Orientation.NORTHWEST)
                                || vi.getOrientation().equals(Orientation.SOUTHWEST)
                                || vi.getOrientation().equals(Orientation.SOUTHEAST)) {
                            
                            bottom -= b.getMinX() / 2;
                        }
                        
                        height = bottom;
                    }
                    else if (p instanceof PropertyInstance) {
                        PropertyInstance prop = (PropertyInstance)p;
                        
                        int footY = prop.getMetadata().footprint.getMinY2();
                        // Adds the footprint's y to the footprint height.
                        height = prop.getMetadata().footprint.getHeight() + footY;
                    }
                    
                    if (p instanceof AnimatedEffect && ((AnimatedEffect)p).isBehindCharacter()) {
                        // Cancels y and height, so an effect marked behind keeps only the base key
                        // and sorts with flat ground.
                        bonus = (p.getDepth() + p.getHeight()) * -1;
                    }
                    if (p instanceof Effect) {
                        Effect ae = (Effect)p;
                        if (ae.isInFront()) {
                            // In-front effects jump 100000 ahead, while in-back effects cancel
                            // depth and height like the behind-character case.
                            bonus = 100000;
                        }
                        else if (ae.isInBack()) {
                            bonus = (p.getDepth() + p.getHeight()) * -1;
                        }
                    }
                    
                    // A player in a vehicle gets 300 more, so it sorts over the vehicle it rides.
                    return baseDepth + y + height + (isPlayer && ((AbstractPlayer)p).getVehicle() != null? bonus + 300 : bonus);
                }
    
                // From here on, keys are fixed bands far above any ground-level key, so these
                // kinds always draw over the world in the order of their bands.
                if (p instanceof StreakSprite) {
                    return 90000000;
                }
                else if (isPlaced && ((PlacedSprite)p).isSelected()) {
                    return 95000000;
                }
    
                if (p instanceof CoverAreaSprite || isClippedArea) {
                    // Cover and clipped areas that reach this point share one band, with no depth
                    // inside it.
                    return 100000000;
                }
                else if (p instanceof ShapeTileLayer) {
                    return 110000200;
                }
                else if (p instanceof Powerline) {
                    return 110000300;
                }
                else if (p instanceof RectangleSprite) {
                    return 110000400;
                }
                else if (p instanceof PlayerMarker) {
                    return 110000500;
                }
                else if (p instanceof PlayerNameplate) {
                    // Nameplates stay in their band but are ordered among themselves by their
                    // player's depth relative to the viewport top.
                    return 111000000 + ((PlayerNameplate)p).getPlayer().getDepth() - PrivabexEngineCoreLoader.getInstance().getViewportBounds().getMinY2();
                }
                else if (p instanceof BounceImage) {
                    return 111200000;
                }
                else if (p instanceof AnimatedEffect.SpriteEffect) {
                    return 111500000;
                }
                else if (p instanceof MapCurtainSprite) {
                    return 112000000;
                }
                else if (p instanceof VehicleArrowSprite) {
                    return 115000000;
                }
                else if (p instanceof RotatingSprite) {
                    return 115200000;
                }
                else if (p instanceof Loot) {
                    return 173000000;
                }
                else if (p instanceof TapArrowDialog.TapArrowDrawable) {
                    return 173000000;
                }
                else if (p instanceof PropertySprite) {
                    return 174000000;
                }
                else if (p instanceof SpeechBubble) {
                    // Speech bubbles are ordered among themselves by id.
                    return 175000000 + ((SpeechBubble)p).getId();
                }
                else if (p instanceof FloatingSprite) {
                    return 176000000;
                }
                else if (isMoveMarker && ((MoveMarker)p).isHighlighted()) {
                    return 177000000;
                }
                
                else if (p instanceof PoofEffect) {
                    return 185000000;
                }
                
                else if (p instanceof FontDrawable) {
                    return 190000000;
                }
                
                
                else if (p instanceof GangPlacer) {
                    return 205000000;   
                }
                else if (p instanceof GangPlacer.PlacedSprite) {
                    return 207000000;   
                }
                
                else if (p instanceof DistanceMarker) {
                    return 208000000;   
                }
                
                
                else if (p instanceof TimedNotice) {
                    return 210000000;
                }
                else if (p instanceof MissionCountdown) {
                    return 210250000;
                }
                else if (p instanceof OffscreenArrow) {
                    return 210350000;
                }
                else if (p instanceof ChatInputDialog) {
                    return 210500000;
                }
                else if (p instanceof ObjectiveBadge) {
                    return 210600000;
                }
                else if (p instanceof GearSelector) {
                    return 210700000;
                }
                else if (p instanceof BannerPanel || p instanceof BottomToggleBar
                        || p instanceof WeaponSelectPanel) {
                    return 211000000;
                }
                else if (p instanceof MiniMap) {
                    return 211500000;
                }
                else if (p instanceof FadingOverlay) {
                    // Overlays within this band are ordered by their alpha.
                    return 222000000 + ((FadingOverlay)p).getAlpha();
                }
                else if (p instanceof Widget && !(p instanceof CallbackDialog) 
                        && !((Widget)p).isModal()) {
                    // Non-modal widgets, other than callback dialogs, sit in this band and are
                    // ordered by layer. Modal widgets fall through to the 250000000 band.
                    return 222000000 + ((Widget)p).getLayer();
                }
                
                else if (p instanceof HomeScreen.BackgroundDrawable) {
                    return 230000000;
                }
                else if (p instanceof HomeScreen.LogoDrawable) {
                    return 231000000;
                }
                else if (p instanceof HomeScreen.BannerDrawable) {
                    return 232000000;
                }
                else if (p instanceof HighscoreDialog) {
                    return 233000000;
                }
                
                
                else if (p instanceof FadingOverlay) {
                    return 250000000 + ((FadingOverlay)p).getAlpha();
                }
                else if (p instanceof Widget && !(p instanceof CallbackDialog) && !(p instanceof ProgressDialog)) {
                    return 250000000 + ((Widget)p).getLayer();
                }
                else if (p instanceof ColumnWipe) {
                    return 270000000;
                }
                else if (p instanceof ProgressDialog) {
                    return 275000000 + ((ProgressDialog)p).getLayer();
                }
                else if (p instanceof CallbackDialog) {
                    return 280000000 + ((CallbackDialog)p).getLayer();
                }
                else if (p instanceof StatusLabel) {
                    return 290000000;
                }
                
                // Any kind not matched above sorts between the highscore dialog and the modal
                // widgets.
                return 245000000;
            }
            
            @Override
            public int compare(Drawable p1, Drawable p2) {
               // A plain difference of the keys gives ascending order.
               return depthOf(p1) - depthOf(p2);
            }
        } );
        
    }

	/**
	 * If any occluder overlaps the drawable, the drawable is drawn once into the scratch canvas.
	 * Then SOURCE_ATOP is switched on, so each overlapping occluder painted afterwards lands only
	 * on the drawable's pixels, and the result is copied to the target canvas. With no overlap, or
	 * a null list, the drawable is drawn directly.
	 */
	public static void drawWithOccluders(ICanvas canvas, Drawable drawable, int x, int y, List<? extends Occluder> occluders, Rectangle clip) {
		boolean occlude = false;
		
		for (Iterator<? extends Occluder> occluderIter = occluders == null? null : occluders.iterator(); occluderIter != null && occluderIter.hasNext();) {
		    Occluder occluder = occluderIter.next();
		    // The overlap test uses getY, while renderFrame places the drawable by its depth.
		    if (occluder.overlapsRect(drawable.getX(), drawable.getY(), drawable.getWidth(), drawable.getHeight())) {
		        if (!occlude) {
		            occlude = true;
		            
		            CanvasDrawer.clearCanvas(scratchCanvas);
		            // Drawing at min(0, x) cuts off the part left of or above the view, so the
		            // scratch origin matches where the copy is placed at max(0, x). For example, x
		            // -12 draws at -12 in the scratch canvas and is copied to 0.
		            drawable.draw(scratchCanvas, Math.min(0, x), Math.min(0, y), null, 0, 0);
		            scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_ATOP);
                }

		        // The occluder's offset from the drawable in scratch coordinates. For example,
		        // occluder x 500, drawable x 480 and x 30 give subX 20.
		        int subX = occluder.getX() - drawable.getX() + Math.min(0, x), subY = occluder.getY() - drawable.getY() + Math.min(0, y);

                // Occluders are clipped to the drawable's size in the scratch canvas.
                scratchRect.setBounds(0, 0, drawable.getWidth(), drawable.getHeight());
		        occluder.draw(scratchCanvas, subX, subY, scratchRect, 0, 0);
		        
		        if (occluder instanceof CoverAreaSprite && ((CoverAreaSprite)occluder).getChildren() != null) {
		            for (CoverAreaSprite subArea : ((CoverAreaSprite)occluder).getChildren()) {
		                // A child area counts only if it is itself in the occluder list.
		                if (occluders.contains(subArea)) {
                            subX = subArea.getX() - drawable.getX() + Math.min(0, x);
                            subY = subArea.getY() - drawable.getY() + Math.min(0, y);

                            // sub areas that are occluders themselves show the drawable again
                            scratchCanvas.save();
                            scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
                            scratchCanvas.beginPath();
                            scratchCanvas.rect(subX, subY, subArea.getWidth(), subArea.getHeight());
		                    scratchCanvas.clip();
                            // Redrawing with SOURCE_OVER inside the child's rectangle makes the
                            // drawable show again there. The save and restore pair keeps this clip
                            // to the one pass.
                            drawable.draw(scratchCanvas, Math.min(0, x), Math.min(0, y), null, 0, 0);
                            scratchCanvas.restore();
		                }
		            }
		        }
		    }
		}
		
		if (occlude) {
		    // Copies the composite onto the target at the drawable's on-screen position, within
		    // the given clip.
		    CanvasDrawer.drawCanvasAt(scratchCanvas, canvas, Math.max(0, x), Math.max(0, y), clip);
		    // The composite mode is reset and the scratch canvas cleared, so the next call starts
		    // from a blank canvas in normal mode.
		    scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
		    CanvasDrawer.clearCanvas(scratchCanvas);
		}
		else {
		    // Passes getY as the last argument, while the direct draw in renderFrame passes the
		    // depth.
		    drawable.draw(canvas, x, y, clip, drawable.getX(), drawable.getY());
		}
	}
}
