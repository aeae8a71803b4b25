/*
 * Draws one frame of the game onto a canvas and, where it can, repaints only the part that
 * changed. A caller calls DrawablesList.prepare, adds drawables, then calls render. renderFrame
 * builds a dirty rectangle from where queued drawables were last drawn and where they are now,
 * repaints the background under it, pulls in unchanged drawables that overlap it, and adds
 * clipping and cover areas that touch players or similar items. It then sorts everything by
 * z-index and draws it, cutting clipping shapes out of the canvas and blending cover areas in
 * through a scratch canvas. lastRenderedStates carries each drawable's last canvas position, size
 * and frame signature from one frame to the next: addIfDirty and computeDirtyRectangle read it,
 * and renderFrame rewrites it.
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

import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapRenderable;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.CameraCover;
import privabex.engine.client.sprite.Cartridge;
import privabex.engine.client.sprite.Clippable;
import privabex.engine.client.sprite.ClippingArea;
import privabex.engine.client.sprite.CoverAreaInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Gossip;
import privabex.engine.client.sprite.IndicatorSprite;
import privabex.engine.client.sprite.LockedMarker;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.MoveMarker;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.OverheadInfo;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyIcon;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpeechBubbleNew;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.sprite.SpriteOverlay;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.sprite.Streak;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.ui.DarknessOverlay;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.ScreenOverlay;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.AssetsLoadingDialog;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.DialogMarker2;
import privabex.engine.client.ui.dialog.HighscorePanel;
import privabex.engine.client.ui.dialog.mission.MissionClockV2;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.floats.FloatSprite;
import privabex.engine.client.ui.job.JobIcon;
import privabex.engine.client.ui.job.JobMarker;
import privabex.engine.client.ui.job.JobMarkerArrow;
import privabex.engine.client.ui.menu.MainMenu;
import privabex.engine.client.ui.wipe.Wipe;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.StringBuilderUtil;
import privabex.engine.client.util.collection.HashSetNoNull;

public class PrivabexEngineRenderer {
    /**
     * One scratch canvas shared by every renderer instance, created at 256 by 256 by the first
     * constructor call. drawWithCoverAreas draws into it, blends cover areas over it, copies it
     * out and clears it again, so two of those calls must not run at the same time.
     */
    private static ICanvas scratchCanvas;
    /**
     * Shared rectangle that drawWithCoverAreas passes as the dirty rectangle to a cover area's
     * draw. It is set each time to span the whole drawable from the scratch origin.
     */
    private static RectangleMutable scratchRectangle = new RectangleMutable();
    /**
     * Last recorded canvas position (relative to the viewport at record time), size and frame
     * signature for each drawable. An entry is created once and then updated in place. Entries are
     * dropped only by the periodic cleanup in renderFrame, and invalidateVehicle spoils one on
     * purpose.
     */
    private Map<Drawable, DrawableLastRenderedState> lastRenderedStates = new HashMap<Drawable, DrawableLastRenderedState>();
    /**
     * Camera position at the last frame that repainted a background; prepare compares it with the
     * camera to decide whether the whole viewport must be redrawn.
     */
    private int lastViewportX;
    private int lastViewportY;
    /**
     * Per-frame list of the drawables queued by the caller plus any excluded ones pulled back in
     * because they overlap the dirty rectangle. Only these get their rendered state recorded.
     */
    private List<Drawable> drawablesToRender = new ArrayList<Drawable>();
    /**
     * Counts non-simulation frames. It is reset only when the cleanup of lastRenderedStates
     * actually runs, so after 10000 frames the check repeats every frame until the player
     * conditions allow it.
     */
    private int frameCounter;
    /**
     * Created from the first non-null map instance seen and kept from then on. Later frames reuse
     * it for clipping and cover-area lookups even when they pass another map instance.
     */
    private MapInstanceAbstract.MapQueryAbstract clippingMapQuery;
    /**
     * An area that may be drawn over parts of other drawables. renderFrame uses coverIntersects
     * and coverContains to decide whether the area matters this frame, isGroundLevel to narrow
     * that test, and isShadow to rank the area and decide which drawable types it can cover.
     */
    public interface ICoverArea extends MapInstanceAbstract.DrawableLoadable {
        boolean coverContains(int x, int y);

        boolean coverIntersects(int x, int y, int width, int height);

        boolean isGroundLevel();

        boolean isShadow();
    }
    /**
     * Orders cover areas by rank, highest first. A shadow area ranks 1000, plus one for each
     * smaller cover area intersecting it. For example, a shadow with 3 smaller areas (1003) sorts
     * before a non-shadow with 5 (5). Areas that are not CoverAreaInstance rank by shadow only.
     */
    private Comparator<ICoverArea> coverAreaComparator = new Comparator<ICoverArea>() {
        private int rank(ICoverArea area) {
            if (!(area instanceof CoverAreaInstance)) {
                return area.isShadow() ? 1000 : 0;
            }
            // For a CoverAreaInstance the shadow flag is read from its cover area definition, not
            // from the instance's own isShadow().
            int rank = ((CoverAreaInstance) area).getCoverArea().isShadow() ? 1000 : 0;
            // A null list of smaller intersecting areas adds nothing, so such an area ranks 0 or
            // 1000.
            rank+=((CoverAreaInstance) area).getCoverArea().getSmallerIntersectingCoverAreas() != null ? ((CoverAreaInstance) area).getCoverArea().getSmallerIntersectingCoverAreas().size() : 0;
            return rank;
        }

        @Override
        public int compare(ICoverArea a, ICoverArea b) {
            int rankA = rank(a);
            int rankB = rank(b);
            // Returns a positive value when b outranks a, so sorting puts the highest rank first.
            // Equal ranks keep their list order because Collections.sort is stable.
            return rankB > rankA ? 1 : (rankB < rankA ? -1 : 0);
        }
    };
    /**
     * Placeholder whose draw does nothing. Queued among the drawables, it widens the dirty
     * rectangle, so the background is repainted over its bounds and nothing is drawn there. It
     * either follows a wrapped drawable's current bounds or keeps fixed map bounds. It uses
     * identity equality, so every new instance counts as a distinct list entry.
     */
    static class ClearingDrawable implements Drawable {
        private int x;
        private int y;
        private int width;
        private int height;
        private Drawable drawable;

        public ClearingDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void draw(ICanvas brush, int drawableCanvasX, int drawableCanvasY, Rectangle dirtyRectangle, int mapX, int mapY) {
        }

        @Override
        public int getYWithElevation() {
            return SpriteElevation.getYWithElevation(this);
        }

        @Override
        public boolean swap() {
            // Never requests a swap, so a clearing entry never makes renderFrame abandon the
            // frame.
            return false;
        }

        @Override
        public int getHeight() {
            // With a wrapped drawable, all four bounds are read live from it, so the entry covers
            // where that drawable is now; the stored fields are used only by the fixed-bounds
            // constructor.
            return this.drawable == null ? height : this.drawable.getHeight();
        }

        @Override
        public int getWidth() {
            return this.drawable == null ? width : this.drawable.getWidth();
        }

        @Override
        public int getX() {
            return this.drawable == null ? x : this.drawable.getX();
        }

        @Override
        public int getY() {
            return this.drawable == null ? y : this.drawable.getY();
        }

        /**
         * Left empty because a clearing entry is always queued with the rendered-state lookup
         * skipped and is never recorded, so its signature is never compared.
         */
        @Override
        public void getCurrentFrameSignature(StringBuilder frameSignature) {

        }

        /**
         * Takes map coordinates. addClearingDrawables passes a past canvas position with the
         * viewport origin added back.
         */
        public ClearingDrawable(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
    /**
     * Target of all final drawing, including tile copies made by RenderCallbackClearDirtyRectangle
     * and the main-menu background callback.
     */
    private ICanvas canvas;

    /**
     * Draws a drawable with every intersecting cover area blended over it. On the first hit, the
     * drawable is drawn into the scratch canvas at min(0, canvas x/y). Each hit area is then drawn
     * with SOURCE_ATOP, and the result is copied to the real canvas at max(0, canvas x/y) through
     * the dirty rectangle. Example: a drawable at canvas x -30 is drawn at scratch x -30 and
     * copied to canvas x 0. A cover area at map x 120 over a drawable at map x 100 lands at
     * scratch x 120 - 100 - 30 = -10. With no hit, the drawable is drawn straight onto the canvas.
     */
    public static void drawWithCoverAreas(ICanvas canvas, Drawable drawable, int drawableCanvasX, int drawableCanvasY, List<? extends ICoverArea> coverAreas, Rectangle dirtyRectangle) {
        boolean hasCoverAreas = false;
        Iterator<? extends ICoverArea> iterator = coverAreas == null ? null : coverAreas.iterator();
        while (iterator != null && iterator.hasNext()) {
            ICoverArea coverArea = iterator.next();
            if (coverArea.coverIntersects(drawable.getX(), drawable.getY(), drawable.getWidth(), drawable.getHeight())) {
                // Only the first intersecting area clears the scratch canvas and draws the
                // drawable into it, with no dirty rectangle and map position 0,0. Later areas draw
                // over that same image.
                if (!hasCoverAreas) {
                    ICanvasUtil.clearCanvas(scratchCanvas);
                    drawable.draw(scratchCanvas, Math.min(0, drawableCanvasX), Math.min(0, drawableCanvasY), null,
                            0, 0);
                    // With SOURCE_ATOP, the cover areas that follow paint only where the drawable
                    // already has pixels, so the drawable's outline and transparency are kept.
                    scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_ATOP);
                }
                // Turns the cover area's map position into scratch coordinates relative to the
                // drawable's top-left, shifted by the same negative offset the drawable was drawn
                // with.
                int x = coverArea.getX() - drawable.getX() + Math.min(0, drawableCanvasX);
                int y = coverArea.getY() - drawable.getY() + Math.min(0, drawableCanvasY);
                scratchRectangle.set(0, 0, drawable.getWidth(), drawable.getHeight());
                coverArea.draw(scratchCanvas, x, y, scratchRectangle, 0, 0);
                // When a child of this area is itself one of the active cover areas, the drawable
                // is drawn again inside the child's bounds so it shows above this parent's paint
                // there. Being in the list is enough; the child does not have to intersect the
                // drawable.
                if (coverArea instanceof CoverAreaInstance && ((CoverAreaInstance) coverArea).getChildAreas() != null) {
                    for (CoverAreaInstance childArea : ((CoverAreaInstance) coverArea).getChildAreas()) {
                        if (coverAreas.contains(childArea)) {
                            int childX = childArea.getX() - drawable.getX() + Math.min(0, drawableCanvasX);
                            int childY = childArea.getY() - drawable.getY() + Math.min(0, drawableCanvasY);
                            // Redraw the drawable over child areas that are themselves cover areas
                            scratchCanvas.save();
                            // This composite setting and the clip below apply only until restore,
                            // so the SOURCE_ATOP mode is back in force for the next cover area.
                            scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
                            scratchCanvas.beginPath();
                            scratchCanvas.rect(childX, childY, childArea.getWidth(), childArea.getHeight());
                            scratchCanvas.clip();
                            drawable.draw(scratchCanvas, Math.min(0, drawableCanvasX), Math.min(0, drawableCanvasY),
                                    null, 0, 0);
                            scratchCanvas.restore();
                        }
                    }
                }
                // Set after the first hit, so later areas skip the clear-and-draw step and paint
                // over the same scratch image.
                hasCoverAreas = true;
            }
        }
        // After the copy, the composite mode goes back to SOURCE_OVER and the scratch canvas is
        // cleared, so the next call starts from a blank image.
        if (hasCoverAreas) {
            ICanvasUtil.drawCanvasClipped(scratchCanvas, canvas, Math.max(0, drawableCanvasX),
                    Math.max(0, drawableCanvasY), dirtyRectangle);
            scratchCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
            ICanvasUtil.clearCanvas(scratchCanvas);
        } else {
            // No cover area touched the drawable, so it is drawn as usual with its map x and plain
            // map y.
            drawable.draw(canvas, drawableCanvasX, drawableCanvasY, dirtyRectangle, drawable.getX(),
                    drawable.getY());
        }
    }

    /**
     * Per-frame set of drawables to draw. prepare fixes simulationOnly and viewportMoved, add
     * fills the queue, and render calls clear afterwards. clear resets the two flags to null, so
     * add cannot be used again until prepare runs.
     */
    class DrawablesList {
        /**
         * Null between clear and prepare; renderFrame unboxes it, so prepare must run before each
         * frame.
         */
        private Boolean simulationOnly;
        /**
         * Copied from simulationOnly at the end of each renderFrame. prepare reads it, so the
         * first normal frame after a simulation-only frame redraws the whole viewport.
         */
        private boolean simulationOnlyLastRun;
        private Boolean viewportMoved;
        private List<Drawable> drawables = new ArrayList<Drawable>();
        /**
         * Drawables inside the viewport that addIfDirty found unchanged since their last recorded
         * state. renderFrame pulls back only those that overlap the dirty rectangle.
         */
        private Set<Drawable> drawablesExcluded = new HashSet<Drawable>();
        /**
         * Rebuilt on every frame: prepare clears it and addDrawable refills it. clear leaves it
         * alone, so between frames it still holds the last frame's clickables.
         */
        private List<Drawable.DrawableClickable> clickableDrawables = new ArrayList<Drawable.DrawableClickable>();

        private DrawablesList() {
        }

        /**
         * Empties the queue and the excluded set and nulls both flags.
         */
        private void clear() {
            drawables.clear();
            drawablesExcluded.clear();
            viewportMoved = null;
            simulationOnly = null;
        }

        /**
         * Passes viewportMoved as the flag that skips the rendered-state lookup. When the viewport
         * moved, every drawable intersecting the viewport is queued; otherwise unchanged ones go
         * to drawablesExcluded.
         */
        boolean add(Drawable drawable) {
            return add(drawable, viewportMoved.booleanValue());
        }

        /**
         * Example: lastViewportX 296 and camera x 300 make viewportMoved true, so this frame
         * repaints the whole viewport and queues everything visible.
         */
        void prepare(boolean simulationOnly) {
            this.simulationOnly = simulationOnly;
            this.viewportMoved = simulationOnly || (!simulationOnly && this.simulationOnlyLastRun)
                || PrivabexEngineCoreLoader.getInstance().isFullRedrawRequested()
                || lastViewportX != PrivabexEngineCoreLoader.getInstance().getCamera().getX()
                || lastViewportY != PrivabexEngineCoreLoader.getInstance().getCamera().getY();
            // Clickables are cleared here rather than in clear, so they are rebuilt by the adds
            // that follow each prepare.
            clickableDrawables.clear();
        }

        /**
         * With recordRenderedState true, the drawable is queued whenever it intersects the
         * viewport and is not already queued.
         */
        private boolean add(Drawable drawable, boolean recordRenderedState) {
            return addDrawable(drawable, drawables, drawablesExcluded, recordRenderedState);
        }

        /**
         * Same test as add, but against a given rectangle in map coordinates; renderFrame uses it
         * to pull excluded drawables back in against the dirty rectangle.
         */
        private boolean add(Drawable drawable, Rectangle targetRectangle, boolean recordRenderedState) {
            return addIfDirty(drawable, targetRectangle, drawables, drawablesExcluded, recordRenderedState);
        }
    }
    /**
     * Snapshot of how a drawable looked when last recorded. Position is in canvas coordinates
     * relative to the viewport at that time.
     */
    private static class DrawableLastRenderedState {
        private int xCanvas;
        private int yCanvas;
        private int width;
        private int height;
        private StringBuilder frameSignature = new StringBuilder();

        private void set(int xCanvas, int yCanvas, int width, int height, Drawable drawable) {
            this.xCanvas = xCanvas;
            this.yCanvas = yCanvas;
            this.width = width;
            this.height = height;
            // The builder is emptied and refilled in place, so one StringBuilder serves every
            // update of this entry.
            this.frameSignature.delete(0, this.frameSignature.length());
            drawable.getCurrentFrameSignature(this.frameSignature);
        }

        @Override
        public String toString() {
            return xCanvas + "/" + yCanvas + ", " + width + "x" + height + ", frame = " + frameSignature;
        }
    }

    /**
     * The scratch canvas is created only on the first construction; later renderers share it.
     */
    public PrivabexEngineRenderer(ICanvas canvas) {
        this.canvas = canvas;
        if (scratchCanvas == null) {
            scratchCanvas = ICanvasUtil.createCanvas(256, 256);
        }
    }

    /**
     * Fills the shared frameSignatureBuffer with the drawable's current signature and compares it
     * with the stored text. The buffer is overwritten on every call, so the result must be used at
     * once.
     */
    private boolean isFrameUnchanged(DrawableLastRenderedState state, Drawable drawable) {
        StringBuilder oldSignature = state.frameSignature;
        frameSignatureBuffer.delete(0, frameSignatureBuffer.length());
        drawable.getCurrentFrameSignature(frameSignatureBuffer);
        return StringBuilderUtil.contentEquals(frameSignatureBuffer, oldSignature);
    }
    /**
     * Reused list. In renderFrame it first holds candidate cover areas from the map query and the
     * camera cover, then the queued cover areas, ranked, that are still ahead in the draw loop.
     */
    private List<ICoverArea> coverAreas = new ArrayList<ICoverArea>();
    /**
     * A single callback reused for every tile; setParameters must be called before each perform.
     */
    private RenderCallbackClearDirtyRectangle clearDirtyRectangleCallback = new RenderCallbackClearDirtyRectangle();
    /**
     * Holds the result of computeDirtyRectangle, in canvas coordinates.
     */
    private RectangleMutable dirtyRectangle = new RectangleMutable();
    /**
     * Scratch bounds that addIfDirty uses for its intersection test, in map coordinates.
     */
    private RectangleMutable drawablePositionRectangle = new RectangleMutable();
    /**
     * The whole viewport in canvas coordinates (origin 0,0), used as the dirty rectangle when the
     * viewport moved.
     */
    private RectangleMutable viewportRectangle = new RectangleMutable();
    /**
     * The dirty rectangle moved into map coordinates by adding the camera position. It keeps its
     * old value on frames with no dirty rectangle, but is read only when one exists.
     */
    private RectangleMutable candidateRectangle = new RectangleMutable();
    /**
     * Bottom strip of a player's footprint, used to test ground-level cover areas.
     */
    private RectangleMutable footprintRectangle = new RectangleMutable();
    private RectangleMutable playerRectangle = new RectangleMutable();
    private RectangleMutable renderPositionRectangle = new RectangleMutable();
    private RectangleMutable clipRectangle = new RectangleMutable();
    /**
     * Tiles in the clip rectangle that are not yet rendered for it; handed to
     * mapInstance.setCells.
     */
    private List<MapRenderable> mapRenderables = new ArrayList<MapRenderable>();
    private DrawablesList drawablesList = new DrawablesList();
    private StringBuilder frameSignatureBuffer = new StringBuilder(1024);
    /**
     * The camera is looked up again on every call, so each read reflects its current position and
     * size.
     */
    private MapCamera getViewport() {
        return PrivabexEngineCoreLoader.getInstance().getCamera();
    }
    private Platform getEngineCore() {
        return PrivabexEngineCore.getPlatform();
    }

    /**
     * Queues what is needed to erase a map drawable's old image. A ClearingDrawable is queued as
     * is. A drawable with a recorded state gets one fixed entry over its last canvas area and one
     * that follows its current bounds. A drawable with no state gets nothing unless force is set,
     * and renderFrame always passes false.
     */
    private void addClearingDrawables(Drawable drawable, Rectangle dirtyRectangle, DrawablesList drawables, boolean force) {
        if (drawable instanceof ClearingDrawable) {
            drawables.add(drawable, true);
        } else {
            DrawableLastRenderedState lastRenderedState = lastRenderedStates.get(drawable);
            if (lastRenderedState != null || force) {
                // Clear the area where this drawable was last rendered
                if (lastRenderedState != null) {
                    // Puts the old canvas position back into map coordinates. Example: viewport at
                    // map (1000,400) and last canvas (120,60) give a clearing entry at (1120,460)
                    // with the old width and height.
                    drawables.add(new ClearingDrawable(dirtyRectangle.getX() + lastRenderedState.xCanvas,
                            dirtyRectangle.getY() + lastRenderedState.yCanvas,
                            lastRenderedState.width, lastRenderedState.height), true);
                }
                // Also clears where the drawable is now, so that area is repainted even if the
                // drawable itself ends up excluded as unchanged.
                drawables.add(new ClearingDrawable(drawable), true);
            }

        }
    }

    /**
     * Returns the union, in canvas coordinates, of each queued drawable's last recorded area and
     * its current area, or null when nothing is queued. The minimums start above the viewport size
     * and the maximums at -1, so an empty list fails the final test. Example: a drawable last at
     * (50,80) 40x60 and now at (70,80) gives x 50..110 and y 80..140, so the rectangle is
     * (50,80,60,60).
     */
    private Rectangle computeDirtyRectangle(List<Drawable> drawables) {
        int dirtyRectangleXmin = getViewport().getWidth() + 1;
        int dirtyRectangleYmin = getViewport().getHeight() + 1;
        int dirtyRectangleXmax = -1;
        int dirtyRectangleYmax = -1;

        for (Drawable drawable : drawables) {
            DrawableLastRenderedState renderedState = lastRenderedStates.get(drawable);
            // Drawables with no recorded state add only their current area.
            if (renderedState != null) {
                dirtyRectangleXmin = Math.min(renderedState.xCanvas, dirtyRectangleXmin);
                dirtyRectangleXmax = Math.max(renderedState.xCanvas + renderedState.width, dirtyRectangleXmax);
                dirtyRectangleYmin = Math.min(renderedState.yCanvas, dirtyRectangleYmin);
                dirtyRectangleYmax = Math.max(renderedState.yCanvas + renderedState.height, dirtyRectangleYmax);
            }
            // The minimum is clamped at 0 here, which also clamps a negative minimum that came
            // from an old state. Width and height are capped at the viewport size further down.
            dirtyRectangleXmin = Math.max(0, Math.min(drawable.getX() - getViewport().getX(), dirtyRectangleXmin));
            dirtyRectangleXmax = Math.max(drawable.getX() + drawable.getWidth() -
                    getViewport().getX(), dirtyRectangleXmax);
            dirtyRectangleYmin = Math.max(0, Math.min(drawable.getYWithElevation() -
                    getViewport().getY(), dirtyRectangleYmin));
            dirtyRectangleYmax = Math.max(drawable.getYWithElevation() + drawable.getHeight() -
                    getViewport().getY(), dirtyRectangleYmax);
        }

        RectangleMutable rectangle;
        // A degenerate or empty union gives null, and renderFrame then neither repaints nor draws
        // anything.
        if (dirtyRectangleXmin < dirtyRectangleXmax && dirtyRectangleYmin < dirtyRectangleYmax) {
            rectangle = dirtyRectangle;
            rectangle.set(dirtyRectangleXmin, dirtyRectangleYmin, Math.min(getViewport().getWidth(),
                    dirtyRectangleXmax - dirtyRectangleXmin), Math.min(getViewport().getHeight(),
                    dirtyRectangleYmax - dirtyRectangleYmin));
        } else {
            rectangle = null;
        }
        return rectangle;
    }

    /**
     * Runs one frame. An error dialog takes over the frame when present. Otherwise clearing
     * entries are queued and, unless the frame is simulation-only, the dirty area is found. Next
     * come excluded drawables, clipping areas and cover areas; the frame is abandoned if anything
     * asks to swap. Then the background is repainted, states are recorded, drawables are sorted
     * and drawn, images may be released, and old states are pruned.
     */
    private void renderFrame(DrawablesList drawables, List<AbstractPlayer> players,
                             MapInstanceAbstract mapInstance, HumanPlayer player, Drawable[] drawablesFromMap) {
        // While an error dialog exists, it alone is rendered. If it is not animating, the frame
        // returns with nothing drawn. Either way, no drawable state is touched.
        if (getEngineCore().getErrorDisplay().getErrorDialog() != null) {
            if (!getEngineCore().getErrorDisplay().getErrorDialog().isAnimating()) {
                return;
            }
            if (getEngineCore().getErrorDisplay().getErrorDialogBackground() != null) {
                canvas.drawImage(getEngineCore().getErrorDisplay().getErrorDialogBackground(), 0.0, 0.0);
            } else {
                ICanvasUtil.clearCanvas(canvas);
            }
            // The dialog is read again after animate() and drawn only if it is still present.
            getEngineCore().getErrorDisplay().getErrorDialog().animate();
            if (getEngineCore().getErrorDisplay().getErrorDialog() != null) {
                // Drawn at its canvas position with no dirty rectangle and map position -1,-1.
                getEngineCore().getErrorDisplay().getErrorDialog().draw(canvas, getEngineCore().getErrorDisplay().getErrorDialog().getX() -
                        getViewport().getX(), getEngineCore().getErrorDisplay().getErrorDialog().getY() -
                        getViewport().getY(), null, -1, -1);
                // Only the error dialog stays clickable
                drawables.clickableDrawables.clear();
                // Replaces the clickable list, so input reaches only the error dialog while it
                // shows.
                drawables.clickableDrawables.add(getEngineCore().getErrorDisplay().getErrorDialog());
            }
            return;
        }
        // The query is built lazily because a frame may arrive with no map instance.
        if (mapInstance != null && clippingMapQuery == null) {
            clippingMapQuery = mapInstance.createQuery();
        }
        // The array is read up to its first null; any entries after it are ignored.
        for (Drawable drawable : drawablesFromMap) {
            if (drawable == null) {
                break;
            }
            addClearingDrawables(drawable, getViewport().getRectangle(), drawables, false);
        }
        // Remembered for the next prepare, which then treats the first normal frame after a
        // simulation-only frame as a moved viewport.
        drawables.simulationOnlyLastRun = drawables.simulationOnly;
        // Simulation-only frames stop here: the clearing entries queued above are dropped by
        // render's clear, and nothing is drawn or recorded.
        if (!drawables.simulationOnly) {
            // When the viewport moved, the whole viewport is redrawn
            boolean viewportMoved = drawables.viewportMoved;
            drawablesToRender.clear();
            // Set when any queued or pulled-back drawable, or any added cover area, returns true
            // from swap(). The frame then returns before the background repaint, drawing, state
            // recording and the frame-complete marker.
            boolean doNotCache = false;
            // Dirty rectangle of what has changed within the viewport
            Rectangle dirtyRectangle = null;
            try {
                if (!viewportMoved) {
                    dirtyRectangle = computeDirtyRectangle(drawables.drawables);
                } else {
                    // Example: an 800x600 viewport gives a dirty rectangle of (0,0,800,600).
                    viewportRectangle.set(0, 0, getViewport().getWidth(), getViewport().getHeight());
                    dirtyRectangle = viewportRectangle;
                }
                if (dirtyRectangle != null) {
                    // Example: dirty (50,80,60,60) with the camera at (1000,400) gives a candidate
                    // rectangle of (1050,480,60,60) in map coordinates.
                    candidateRectangle.set(dirtyRectangle.getX() +
                            getViewport().getX(),  dirtyRectangle.getY() + getViewport().getY(),
                            dirtyRectangle.getWidth(), dirtyRectangle.getHeight());
                }
                for (Drawable drawable : drawables.drawables) {
                    drawablesToRender.add(drawable);
                    // swap() is called on each drawable here; any true result makes doNotCache cut
                    // the frame short.
                    if (drawable.swap()) {
                        doNotCache = true;
                    }
                }
                // If the viewport was not moved, check 'excluded' items to see if they appear in this 'dirty rectangle'
                if (!viewportMoved && dirtyRectangle != null) {
                    for (Drawable drawable : drawables.drawablesExcluded) {
                        // Queued, and then recorded, only when it intersects the candidate
                        // rectangle and is not already queued. Those that stay excluded keep their
                        // earlier pixels on the canvas.
                        if (!drawables.add(drawable, candidateRectangle, true)) {
                            continue;
                        }
                        drawablesToRender.add(drawable);
                        if (drawable.swap()) {
                            doNotCache = true;
                        }
                    }
                }
            } catch (Exception e) {
                // Wraps any failure above, and the message states the stage.
                throw new RuntimeException("Error calculating dirty rectangle", e);
            }
            // Add clipping areas that intersect players, effects or vehicles
            if (mapInstance != null) {
                // A clipping area in the viewport is queued only when some player, effect or
                // vehicle in drawablesToRender overlaps its shape. It goes through the normal add,
                // so the viewportMoved rule decides whether it is queued or set aside as
                // unchanged.
                for (ClippingArea clippingArea : clippingMapQuery.getClippingAreas(getViewport().getRectangle(), true)) {
                    Shape clippingShape = clippingArea.getDefinition().getShape();
                    boolean playerToClip = false;
                    for (Drawable drawable : drawablesToRender) {
                        if (!(drawable instanceof AbstractPlayer || drawable instanceof Effect || drawable instanceof VehicleInstance)) {
                            continue;
                        }
                        // The drawable's bounds at its elevated y, moved down by the clipping
                        // area's y offset, are what must intersect the shape.
                        playerRectangle.set(drawable.getX(), drawable.getYWithElevation() + clippingArea.getYOffset(), drawable.getWidth(), drawable.getHeight());
                        if (!clippingShape.intersects(playerRectangle)) {
                            continue;
                        }
                        playerToClip = true;
                        break;
                    }
                    if (!playerToClip) {
                        continue;
                    }
                    drawables.add(clippingArea);
                }
            }
            // True once any cover area has been added, even if add set it aside as unchanged. The
            // draw loop still uses only the cover areas actually queued.
            boolean coverAreasRendered = false;
            // Add cover areas that hide parts of players, vehicles, props and other drawables
            if (mapInstance != null) {
                coverAreas.clear();
                coverAreas.addAll(clippingMapQuery.getCoverAreas(getViewport().getRectangle(),
                    true));
                // The map screen's camera cover is considered only when it overlaps the current
                // viewport.
                CameraCover camera = PrivabexEngineCoreLoader.getInstance().getMapScreen().getCamera();
                if (camera != null && camera.coverIntersects(getViewport().getX(), getViewport().getY(), getViewport().getWidth(), getViewport().getHeight())) {
                    coverAreas.add(camera);
                }
                // A cover area is queued only if some queued drawable needs it. Players, vehicles,
                // props and deformations always qualify. By the code, effects, loot and move
                // markers qualify only for areas whose isShadow() is false.
                for (ICoverArea coverArea : coverAreas) {
                    boolean foundReason = false;
                    for (Drawable drawable : drawables.drawables) {
                        if (!(drawable instanceof AbstractPlayer || (drawable instanceof VehicleInstance) || (drawable instanceof PropInstance) ||
                                (drawable instanceof Deformation) ||
                                // Effects, loot and move markers are only covered by shadow areas
                                ((drawable instanceof Effect) && !coverArea.isShadow()) ||
                                ((drawable instanceof Loot) && !coverArea.isShadow()) ||
                                ((drawable instanceof MoveMarker) && !coverArea.isShadow()))) {
                            continue;
                        }
                        // A player counts when its position rectangle, raised by its elevation,
                        // intersects the area.
                        if (drawable instanceof AbstractPlayer) {
                            AbstractPlayer player1 = (AbstractPlayer) drawable;
                            if (!coverArea.coverIntersects(player1.getPositionRectangle().getX(),
                                    player1.getPositionRectangle().getY() -
                                    player1.getElevation(), player1.getPositionRectangle().getWidth(),
                                    player1.getPositionRectangle().getHeight())) {
                                continue;
                            }
                            // Ground-level areas only cover a player whose footprint touches them
                            if (coverArea.isGroundLevel()) {
                                // Builds a 20-pixel strip centred on the footprint. Example:
                                // footprint shapeX 200 and width 30 give a strip from x 205 to 225
                                // at the footprint's y and height.
                                footprintRectangle.set(player1.getPositionRectangleFootprint().getShapeX() +
                                        player1.getPositionRectangleFootprint().getWidth() / 2 - 10,
                                        player1.getPositionRectangleFootprint().getY(), 20,
                                        player1.getPositionRectangleFootprint().getHeight());
                                // Passes if the strip's bottom-left or bottom-right corner lies
                                // inside the area, or a 1-pixel-high strip at the bottom, raised
                                // by the elevation, touches it.
                                if (!coverArea.coverContains(footprintRectangle.getX(), footprintRectangle.getY() + footprintRectangle.getHeight()) &&
                                        !coverArea.coverContains(footprintRectangle.getX() + footprintRectangle.getWidth(), footprintRectangle.getY() + footprintRectangle.getHeight()) &&
                                        !coverArea.coverIntersects(footprintRectangle.getX(), footprintRectangle.getY() + footprintRectangle.getHeight() -
                                                player1.getElevation(), footprintRectangle.getWidth(), 1)) {
                                    continue;
                                }
                            }
                        } else if (coverArea.coverIntersects(drawable.getX(), drawable.getYWithElevation(),
                                drawable.getWidth(), drawable.getHeight())) {
                            // Ground-level areas don't cover drawables below their bottom edge
                            if (coverArea.isGroundLevel()) {
                                // Example: an area at y 300 with height 50 skips a drawable whose
                                // elevated y is 351 or more, and keeps one at 350.
                                if (drawable.getYWithElevation() >= coverArea.getY() + coverArea.getHeight() + 1) {
                                    continue;
                                }
                            }
                        } else {
                            continue;
                        }
                        // One qualifying drawable is enough, so the search stops at the first.
                        foundReason = true;
                        break;
                    }
                    if (!foundReason) {
                        continue;
                    }
                    // Added after the dirty rectangle and drawablesToRender were built, so cover
                    // areas neither widen the dirty area nor get a recorded state here.
                    drawables.add(coverArea);
                    coverAreasRendered = true;
                    if (coverArea.swap()) {
                        doNotCache = true;
                    }
                }
            }
            // Nothing was repainted or drawn, and lastViewportX/Y stay as they were.
            if (doNotCache) {
                return;
            }
            // The background under the dirty rectangle is repainted in one of three ways: the
            // main-menu image, map tiles, or a plain clear.
            if (dirtyRectangle != null) {
                // If skipMainMenu is set, the menu branch only clears the dirty rectangle.
                if (PrivabexEngineCoreLoader.getInstance().isMainMenuShowing()) {
                    if (!PrivabexEngineCoreLoader.getConfig().skipMainMenu) {
                        // Captured in a final local for the callback. onReady may run it only once
                        // the image is available.
                        final Rectangle dirtyRect = dirtyRectangle;
                        PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/menus/mainscreen_wall_blue.jpg", new ImageManager.ImageCallback() {
                            @Override
                            public void perform(PlatformBitmap backgroundImage) {
                                // If the dirty rectangle reaches past the image's right or bottom
                                // edge, the whole rectangle is cleared first, then the image
                                // region is copied with its size capped at the image size.
                                if ((dirtyRect.getX() + dirtyRect.getWidth()) > backgroundImage.getWidth() ||
                                    (dirtyRect.getY() + dirtyRect.getHeight()) > backgroundImage.getHeight()) {
                                    canvas.clearRect(dirtyRect.getX(), dirtyRect.getY(), dirtyRect.getWidth(), dirtyRect.getHeight());
                                }
                                canvas.drawImageRegion(backgroundImage, dirtyRect.getX(), dirtyRect.getY(),
                                        Math.min(backgroundImage.getWidth(), dirtyRect.getWidth()),
                                        Math.min(backgroundImage.getHeight(), dirtyRect.getHeight()), dirtyRect.getX(),
                                        dirtyRect.getY(), Math.min(backgroundImage.getWidth(), dirtyRect.getWidth()),
                                        Math.min(backgroundImage.getHeight(), dirtyRect.getHeight()));
                            }
                        });
                    } else {
                        // Plain clear for a menu drawn without a background image.
                        canvas.clearRect(dirtyRectangle.getX(), dirtyRectangle.getY(), dirtyRectangle.getWidth(), dirtyRectangle.getHeight());
                    }
                } else if (PrivabexEngineCoreLoader.getInstance().isMapShowing() && mapInstance != null) {
                    // Redraw the map tiles under the dirty rectangle
                    if (mapInstance != null && !PrivabexEngineCoreLoader.getInstance().isTileRenderingSuspended()) {
                        // Tiles are cut to the candidate rectangle in map coordinates. When tile
                        // rendering is suspended, nothing in the dirty rectangle is repainted at
                        // all.
                        int clipX = candidateRectangle.getX();
                        int clipY = candidateRectangle.getY();
                        int clipWidth = candidateRectangle.getWidth();
                        int clipHeight = candidateRectangle.getHeight();
                        // Without a pending action the clip is narrowed to the map's bounding box.
                        // Example: candidate x 1900 and width 300 with a box from 0 to 2000 give a
                        // clip width of min(300, 2000 - 1900) = 100.
                        if (!PrivabexEngineCore.getInstance().hasPendingAction()) {
                            clipX = Math.max(clipX, mapInstance.getBounds().getBoundingBox().getX());
                            clipY = Math.max(clipY, mapInstance.getBounds().getBoundingBox().getY());
                            clipWidth = Math.min(clipWidth, mapInstance.getBounds().getBoundingBox().getX() + mapInstance.getBounds().getBoundingBox().getWidth() - clipX);
                            clipHeight = Math.min(clipHeight, mapInstance.getBounds().getBoundingBox().getY() + mapInstance.getBounds().getBoundingBox().getHeight() - clipY);
                        }
                        clipRectangle.set(clipX, clipY, clipWidth, clipHeight);
                        // Each returned RenderPosition's sx/sy give the source offset in the
                        // tile's canvas, and dx/dy give the target offset from the dirty
                        // rectangle's origin.
                        List renderPositions = ICanvasUtil.computeTilesBuffered(mapInstance.getTileGrid(), mapInstance.getSubSectorHeight(),
                                mapInstance.getSubSectorWidth(), clipRectangle.getX(), clipRectangle.getY(), clipRectangle.getWidth(), clipRectangle.getHeight());
                        if (!PrivabexEngineCore.getInstance().hasPendingAction()) {
                            // Drop tiles outside the map bounds and collect the tiles not rendered for the clip rectangle
                            mapRenderables.clear();
                            // Entries are removed through the iterator, so the draw loop below
                            // skips tiles that miss the map shape. While an action is pending, no
                            // tile is filtered or requested.
                            for (Iterator iterator = renderPositions.iterator(); iterator.hasNext(); ) {
                                ICanvasUtil.RenderPosition renderPosition = (ICanvasUtil.RenderPosition) iterator.next();
                                Shape bounds = mapInstance.getBounds();
                                RectangleMutable renderPositionRectangle = this.renderPositionRectangle;
                                // A tile's map rectangle is its position plus the source offset,
                                // with the copy's width and height.
                                renderPositionRectangle.set(((MapRenderable) renderPosition.renderable).getPosition().getX() + renderPosition.sx,
                                        ((MapRenderable) renderPosition.renderable).getPosition().getY() + renderPosition.sy,
                                        renderPosition.width,
                                        renderPosition.height);
                                if (!bounds.intersects(renderPositionRectangle)) {
                                    iterator.remove();
                                    continue;
                                }
                                if (!((MapRenderable) renderPosition.renderable).isRenderedFor(clipRectangle)) {
                                    mapRenderables.add((MapRenderable) renderPosition.renderable);
                                }
                            }
                            // Missing tiles are requested only when there are some and the map is
                            // not already loading.
                            if (!mapRenderables.isEmpty() && !mapInstance.isLoading()) {
                                mapInstance.setCells(mapRenderables);
                            }
                        }
                        // Only loaded tiles are copied. Where a tile is not loaded, the canvas
                        // keeps whatever it showed before.
                        for (ICanvasUtil.RenderPosition renderPosition : (List<ICanvasUtil.RenderPosition>) renderPositions) {
                            if (!((MapRenderable) renderPosition.renderable).isLoaded()
                                    || (PrivabexEngineCoreLoader.getInstance().isTileRenderingStrict() && !((MapRenderable) renderPosition.renderable).isLoaded())) {
                                continue;
                            }
                            // Tint visualization is always off here.
                            clearDirtyRectangleCallback.setParameters(renderPosition, dirtyRectangle, false);
                            clearDirtyRectangleCallback.perform(((MapRenderable) renderPosition.renderable).getCanvas());
                        }
                     }
                } else {
                    // Neither menu nor map is showing, so the dirty rectangle is just cleared.
                    canvas.clearRect(dirtyRectangle.getX(), dirtyRectangle.getY(), dirtyRectangle.getWidth(), dirtyRectangle.getHeight());
                }
                // Stored only after a repaint, so prepare compares the camera with the position
                // the background was last painted for.
                lastViewportX = getViewport().getX();
                lastViewportY = getViewport().getY();
            }
            // States are recorded before drawing and only for drawablesToRender: queued drawables
            // and re-added excluded ones, not clearing drawables. Clipping and cover areas added after
            // that list was built are not recorded here.
            for (Drawable drawable : drawablesToRender) {
                // Clearing entries are skipped; they draw nothing and are created anew each frame.
                if (!(drawable instanceof ClearingDrawable)) {
                    recordRenderedState(drawable);
                }
            }
            // Sorts the queue itself, so the draw loop and the collection of cover areas below
            // both follow z-order.
            sortByZIndex(drawables.drawables);
            // Cover areas to draw over the following drawables, in comparator order
            coverAreas.clear();
            // Only queued cover areas are collected. The comparator then puts shadows and areas
            // with more smaller intersecting areas first.
            if (coverAreasRendered) {
                for (Drawable drawable : drawables.drawables) {
                    if (drawable instanceof ICoverArea) {
                        coverAreas.add((ICoverArea) drawable);
                    }
                }
                Collections.sort(coverAreas, coverAreaComparator);
            }
            // Drop leading clipping areas that are not visible
            while (!drawables.drawables.isEmpty() && (drawables.drawables.get(0) instanceof ClippingArea && !((ClippingArea) drawables.drawables.get(0)).isVisible())) {
                drawables.drawables.remove(0);
            }
            if (dirtyRectangle != null) {
                // Sets a clip covering the dirty rectangle minus every invisible clippable still
                // in the list. The save inside clipToClippingAreas is paired with a restore when a
                // clipping area is passed or drawing ends.
                boolean clipRendered = mapInstance == null ? false : clipToClippingAreas(drawables.drawables, canvas, getViewport().getRectangle(), dirtyRectangle);
                // Drawing goes in z-order; each entry's canvas position is its map position minus
                // the camera, with elevation applied to y.
                for (Iterator<Drawable> iterator = drawables.drawables.iterator(); iterator.hasNext(); ) {
                    Drawable drawable = iterator.next();
                    int drawableCanvasX = drawable.getX() - getViewport().getX();
                    int drawableCanvasY = drawable.getYWithElevation() - getViewport().getY();
                    // Once the loop reaches an invisible clipping area, it is removed, the old
                    // clip is undone and a new one is built from the rest. Drawables after it are
                    // then no longer cut by its shape.
                    if (drawable instanceof ClippingArea && !((ClippingArea) drawable).isVisible()) {
                        iterator.remove();
                        if (clipRendered) {
                            canvas.restore();
                        }
                        clipRendered = clipToClippingAreas(drawables.drawables, canvas,
                            getViewport().getRectangle(), dirtyRectangle);
                    } else if (drawable instanceof ICoverArea) {
                        // A cover area is not drawn itself. Reaching it in z-order removes it from
                        // the active list, so it stops blending over the drawables that come after
                        // it.
                        coverAreas.remove((ICoverArea) drawable);
                    } else if (!coverAreas.isEmpty()) {
                        // Drawables behind a still-active cover area go through the scratch
                        // canvas; drawWithCoverAreas applies only the areas that actually
                        // intersect them.
                        drawWithCoverAreas(canvas, drawable, drawableCanvasX, drawableCanvasY, coverAreas,
                                    dirtyRectangle);
                    } else {
                        // Drawn at its elevated map y with the dirty rectangle. Any failure other
                        // than the ignored case is rethrown with the canvas, map and viewport
                        // positions.
                        try {
                            drawable.draw(canvas, drawableCanvasX,
                                    drawableCanvasY, dirtyRectangle,
                                    drawable.getX(), drawable.getYWithElevation());
                        } catch (Exception e) {
                            // NS_ERROR_NOT_AVAILABLE from Firefox on non-touch devices is ignored
                            boolean ignoreError = !PrivabexEngineCore.isTouchScreen() &&
                                    PrivabexEngineCore.getParameters().userAgent.toLowerCase().indexOf(
                                            "firefox") >= 0 && new StackTraceFormatter().format(
                                    e).indexOf("NS_ERROR_NOT_AVAILABLE") > 0;
                            // Only the described browser error is swallowed, and the drawable is
                            // then skipped for this frame.
                            if (!ignoreError) {
                                throw new RuntimeException("Error drawing drawable at canvas x=" + drawableCanvasX + ", canvas y=" +
                                    drawableCanvasY + ", dirty rectangle=" + dirtyRectangle +
                                    ", map x=" + drawable.getX() + ", map y=" + drawable.getY() + ", viewport x=" +
                                    getViewport().getX() + ", viewport y=" +
                                    getViewport().getY() + ", viewport width=" + getViewport().getWidth() + ", viewport height=" +
                                    getViewport().getHeight() + ", drawable=" + drawable, e);
                            }
                        }
                    }
                }
                // Undoes the last clip that was set, leaving the canvas state as it was before
                // drawing.
                if (clipRendered) {
                    canvas.restore();
                }
            }
            // Marks the end of this frame's drawing in the render batch, even when the dirty
            // rectangle was null.
            getEngineCore().getRenderBatch().addFrameCompleteMarkerToBatch();
            // Images are released only when the camera says it is due and a player exists and
            // stands still in both axes.
            if (getViewport().isReleaseImagesDue() && player != null && player.getPosition().getxVelocity() == 0 &&
                    player.getPosition().getyVelocity() == 0) {
                // Release images that are not in use by the visible players
                final HashSetNoNull<String> exclude = new HashSetNoNull<String>();
                if (players != null) {
                    for (AbstractPlayer npc : players) {
                        if (npc.getCurrentSprite() != null) {
                            // For players, the part of the sprite image path from the last slash
                            // onward is excluded, slash included; for example "a/b/c.png" gives
                            // "/c.png".
                            String path = npc.getCurrentSprite().getSprite().getImage().getPath();
                            exclude.add(path.substring(path.lastIndexOf('/')));
                        }
                        // An enemy playing its idle animation also keeps its sprite name with an
                        // "_idle" suffix.
                        if (npc instanceof Enemy && ((Enemy) npc).isIdlePlaying()) {
                            exclude.add(npc.getSpriteName() + "_idle");
                        }
                    }
                }
                // The full image paths of the player's weapon sprites and of each organization
                // worker's AI weapon sprites are kept too.
                if (mapInstance != null && player != null) {
                    player.withWeaponSprites(new CallbackParam<Sprite>() {
                        @Override
                        public void perform(Sprite sprite) {
                            String path = sprite.getImage().getPath();
                            exclude.add(path);
                        }
                    });
                    for (WorkerStatus worker : player.getOrganization().getWorkers()) {
                        mapInstance.getAIForCharacter(worker.getCharacterId()).withWeaponSprites(new CallbackParam<Sprite>() {
                            @Override
                            public void perform(Sprite sprite) {
                                String path = sprite.getImage().getPath();
                                exclude.add(path);
                            }
                        });
                    }
                }
                // Releases every image not matched by the exclude set, then clears the due flag so
                // release waits for the camera to ask again.
                PrivabexEngineCore.getPlatform().getImageManager().releaseImages(exclude);
                getViewport().resetReleaseImagesDue();
            }
            // Every so often drop the last rendered states of drawables outside the viewport
            try {
                frameCounter++;
                // Pruning waits until the counter passes 10000 and the player is neither drawing
                // nor holding a weapon.
                if (frameCounter > 10000 && player != null && !player.isWeaponDrawn() && !player.isWeaponDrawing()) {
                    frameCounter = 0;
                    // The entries are copied to an array first so they can be removed from the map
                    // during the loop.
                    Object[] states = lastRenderedStates.entrySet().toArray(new Object[this.lastRenderedStates.size()]);
                    for (int i = 0; i < states.length; i++) {
                        Map.Entry<Drawable, DrawableLastRenderedState> entry = (Map.Entry<Drawable, DrawableLastRenderedState>) states[i];
                        // The stored canvas position is turned back into map coordinates with the
                        // current camera and tested against the viewport using the drawable's
                        // current size. Example: stored x -900 with the camera at 1000 gives map x
                        // 100, outside a viewport starting at 1000 unless the width reaches 900.
                        if (!getViewport().getRectangle().intersects(entry.getValue().xCanvas + getViewport().getX(),
                            entry.getValue().yCanvas + getViewport().getY(),
                                entry.getKey().getWidth(), entry.getKey().getHeight())) {
                            lastRenderedStates.remove(entry.getKey());
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Error cleaning out 'last rendered' map", e);
            }
        }
        // Runs after normal and simulation-only frames, but not after the error-dialog or swap
        // early returns.
        getEngineCore().getErrorDisplay().resetErrorDialogBackground();
    }

    /**
     * Creates the entry on first use, then overwrites it with the canvas position relative to the
     * current camera, the current size and a fresh frame signature.
     */
    private void recordRenderedState(Drawable drawable) {
        DrawableLastRenderedState lastRenderedState = lastRenderedStates.get(drawable);
        if (lastRenderedState == null) {
            lastRenderedState = new DrawableLastRenderedState();
            lastRenderedStates.put(drawable, lastRenderedState);
        }
        lastRenderedState.set(drawable.getX() - getViewport().getX(),
                drawable.getYWithElevation() - getViewport().getY(), drawable.getWidth(),
                drawable.getHeight(), drawable);
    }

    /**
     * Builds one path from the dirty rectangle plus the outline of every invisible ClippingArea,
     * raised by its elevation, and clips to it once. Returns whether a save was made, which the
     * caller must pair with restore.
     */
    private static boolean clipToClippingAreas(List<Drawable> drawables, ICanvas canvas, Rectangle viewportRectangle,
                                               Rectangle rectangleDirty) {
        boolean clipActiveCanvasRendered = false;
        for (Drawable drawable : drawables) {
            if (drawable instanceof Clippable) {
                if (!((Clippable) drawable).isVisible()) {
                    // save, beginPath and the dirty rectangle are issued only for the first
                    // invisible clippable, so all shapes share one path.
                    if (!clipActiveCanvasRendered) {
                        canvas.save();
                        canvas.beginPath();
                        canvas.rect(rectangleDirty.getX(), rectangleDirty.getY(), rectangleDirty.getWidth(), rectangleDirty.getHeight());
                        clipActiveCanvasRendered = true;
                    }
                    // Invisible Clippables that are not ClippingAreas start the clip but add no
                    // shape.
                    if (drawable instanceof ClippingArea) {
                        ClippingArea clippingArea = (ClippingArea) drawable;
                        final Shape.Point[] points = clippingArea.getDefinition().getShape().getPoints();
                        // Cut the clipping shape out of the dirty rectangle, tracing it in reverse
                        canvas.moveTo(points[0].getX() - viewportRectangle.getX(),
                                points[0].getY() - clippingArea.getDefinition().getElevation() - viewportRectangle.getY());
                        // Starts at the first point and walks back from the last point to the
                        // first, which closes the outline.
                        for (int i = points.length - 1; i >= 0; i--) {
                            Shape.Point corner = points[i];
                            canvas.lineTo(corner.getX() - viewportRectangle.getX(), corner.getY() -
                                    clippingArea.getDefinition().getElevation() - viewportRectangle.getY());
                        }
                    }
                }
            }
        }
        if (clipActiveCanvasRendered) {
            canvas.closePath();
            canvas.clip();
        }
        return clipActiveCanvasRendered;
    }


    /**
     * Sorts ascending, so lower keys are drawn first. Elevation adds a multiple of 1000; ground
     * items sort by the bottom of their footprint; overlays and UI take fixed bands from
     * 90,000,000 to 290,000,000. Unlisted types get 245,000,000. Equal keys keep list order, since
     * Collections.sort is stable.
     */
    public static void sortByZIndex(List<? extends Drawable> list) {
        Collections.sort(list, new Comparator<Drawable>() {
            private int getZIndex(Drawable drawable) {
                int extra = 0;
                // Example: y 500 with elevated y 480 gives 20 * 1000 = 20000.
                int drawOrder = (drawable.getY() - drawable.getYWithElevation()) * 1000;
                if (drawable instanceof ClippingArea) {
                    ClippingArea drawableClippingArea = (ClippingArea) drawable;
                    // Elevated, non-ground clipping surfaces use only the elevation term.
                    if (drawableClippingArea.getDefinition().isElevationSurface() && !drawableClippingArea.getDefinition().isGroundLevel()) {
                        return drawOrder;
                    }
                }
                // Deformations off cover areas and dead human players get +10, and +11 for
                // in-front deformations and human players. That places them just below ground move
                // markers (+20), job markers (+21) and sprite layers (+22).
                if ((drawable instanceof Deformation && !((Deformation) drawable).isOnCoverArea())
                        || (drawable instanceof HumanPlayer && ((HumanPlayer) drawable).isDead())) {
                    drawOrder += 10;
                    extra = (drawable instanceof Deformation && ((Deformation) drawable).isInFront())
                        || (drawable instanceof HumanPlayer)
                            ? 1 : 0;
                    return drawOrder + extra;
                } else if (drawable instanceof MoveMarker && ((MoveMarker) drawable).isOnGround()) {
                    drawOrder += 20;
                    return drawOrder;
                } else if (drawable instanceof JobMarker) {
                    drawOrder += 21;
                    return drawOrder;
                } else if (drawable instanceof SpriteLayer) {
                    drawOrder += 22;
                    return drawOrder;
                } else if (drawable instanceof AbstractPlayer || drawable instanceof VehicleInstance ||
                        drawable instanceof VehicleInstance.VehicleInstancePositioningImage ||
                        drawable instanceof PropInstance || drawable instanceof Cartridge ||
                        (drawable instanceof CoverAreaInstance && ((CoverAreaInstance) drawable).getCoverArea().isGroundLevel()) ||
                        (drawable instanceof ClippingArea && ((ClippingArea) drawable).getDefinition().isGroundLevel()) ||
                        (drawable instanceof Effect && !(drawable instanceof Effect.EffectOnCoverArea)) ||
                        (drawable instanceof VehicleInstance.VehicleDamageSmoke) ||
                        (drawable instanceof PropertyInstance)) {
                    // Sorted by the bottom of their footprint
                    int yWithElevation = drawable.getYWithElevation();
                    int height = drawable.getHeight();
                    // For players, the height used is the footprint's bottom offset; example:
                    // footprint y 40 and height 20 give 60, so a player at elevated y 500 sorts at
                    // 560 plus the elevation term.
                    if (drawable instanceof AbstractPlayer) {
                        AbstractPlayer abstractPlayer = (AbstractPlayer) drawable;
                        height = abstractPlayer.getFootprint().getHeight() + abstractPlayer.getFootprint().getY();
                    } else if (drawable instanceof VehicleInstance || drawable instanceof VehicleInstance.VehicleInstancePositioningImage) {
                        VehicleInstance vehicle = (drawable instanceof VehicleInstance) ? (VehicleInstance) drawable :
                                ((VehicleInstance.VehicleInstancePositioningImage) drawable).getVehicle();
                        // Example: a shape with y 10 and height 40 gives fullY 50. For NORTHEAST,
                        // NORTHWEST, SOUTHWEST and SOUTHEAST the height used is 50 - 20 = 30, and
                        // for other orientations it is 50.
                        Shape shape = vehicle.getVehicleType().outOfBounds.get(vehicle.getOrientation());
                        int fullY = shape.getShapeY() + shape.getShapeHeight();
                        height = vehicle.getOrientation().equals(Orientation.NORTHEAST) ||
                                vehicle.getOrientation().equals(Orientation.NORTHWEST) ||
                                vehicle.getOrientation().equals(Orientation.SOUTHWEST) ||
                                vehicle.getOrientation().equals(Orientation.SOUTHEAST) ? fullY - shape.getShapeHeight() / 2 : fullY;
                    } else if (drawable instanceof PropertyInstance) {
                        height = ((PropertyInstance) drawable).getMetadata().footprint.getHeight() +
                                ((PropertyInstance) drawable).getMetadata().footprint.getY();
                    }
                    // In-front effects add 100000, which puts them after every ground item at
                    // ordinary y values.
                    if (drawable instanceof Effect) {
                        if (((Effect) drawable).isInFront()) {
                            extra = 100000;
                        } else if (((Effect) drawable).isInBack()) {
                            // Cancels the effect's own y and height. Example: an effect at
                            // elevated y 500 with height 80 gets extra -580, so its key becomes
                            // just the elevation term.
                            extra = (drawable.getYWithElevation() + drawable.getHeight()) * -1;
                        }
                    }
                    // A player inside a vehicle gets another +300 so it sorts after nearby ground
                    // items.
                    return drawOrder + yWithElevation + height + ((drawable instanceof AbstractPlayer &&
                            ((AbstractPlayer) drawable).getVehicle() != null) ? extra + 300 : extra);
                } else if (drawable instanceof Streak) {
                    // Fixed bands start here and rise through the branches that follow, each above
                    // any ground key at ordinary y values.
                    return 90000000;
                } else if ((drawable instanceof Deformation && ((Deformation) drawable).isOnCoverArea())) {
                    return 95000000;
                } else if (drawable instanceof CoverAreaInstance || drawable instanceof ClippingArea) {
                    // Cover and clipping areas that are not ground-level share this band, after
                    // all ground items.
                    return 100000000;
                } else if (drawable instanceof CameraCover) {
                    return 110000200;
                } else if (drawable instanceof Powerline) {
                    return 110000300;
                } else if (drawable instanceof SpriteOverlay) {
                    return 110000400;
                } else if (drawable instanceof Gossip) {
                    return 110000500;
                } else if (drawable instanceof OverheadInfo) {
                    // Overhead info is ordered by its player's elevated y relative to the focus,
                    // within this band.
                    return 111000000 +
                            (((OverheadInfo) drawable).getPlayer().getYWithElevation() - PrivabexEngineCoreLoader.getInstance().getFocus().getY());
                } else if (drawable instanceof JobMarkerArrow) {
                    return 111200000;
                } else if (drawable instanceof Effect.EffectOnCoverArea) {
                    return 111500000;
                } else if (drawable instanceof SpriteSelector) {
                    return 112000000;
                } else if (drawable instanceof IndicatorSprite) {
                    return 115000000;
                } else if (drawable instanceof Sprite2) {
                    return 115200000;
                } else if (drawable instanceof Loot) {
                    // Loot and tutorial targets share this key and keep their list order between
                    // themselves.
                    return 173000000;
                } else if (drawable instanceof TutorialHitTarget.TutorialTarget) {
                    return 173000000;
                } else if (drawable instanceof PropertyIcon) {
                    return 174000000;
                } else if (drawable instanceof SpeechBubbleNew) {
                    // Bubbles are ordered by stack offset within this band.
                    return ((SpeechBubbleNew) drawable).getStackOffset() + 175000000;
                } else if (drawable instanceof FloatSprite) {
                    return 176000000;
                } else if (drawable instanceof MoveMarker && !((MoveMarker) drawable).isOnGround()) {
                    return 177000000;
                } else if (drawable instanceof LockedMarker) {
                    return 185000000;
                } else if (drawable instanceof FontDrawable) {
                    return 190000000;
                } else if (drawable instanceof PlacementCanvas) {
                    return 205000000;
                } else if (drawable instanceof PlacementCanvas.PlacementMarker) {
                    return 207000000;
                } else if (drawable instanceof NavigationPointer) {
                    return 208000000;
                } else if (drawable instanceof NotificationOnline) {
                    return 210000000;
                } else if (drawable instanceof MissionClockV2) {
                    return 210250000;
                } else if (drawable instanceof GameUi) {
                    return 210350000;
                } else if (drawable instanceof ChatDialogFixed) {
                    return 210500000;
                } else if (drawable instanceof JobIcon) {
                    return 210600000;
                } else if (drawable instanceof GearSelector) {
                    return 210700000;
                } else if (drawable instanceof DashboardV4 ||
                        drawable instanceof MiniMap ||
                        drawable instanceof DashboardPanel ||
                        drawable instanceof WeaponSelector) {
                    return 211000000;
                } else if (drawable instanceof DarknessOverlay && !((DarknessOverlay) drawable).isInMainMenu()) {
                    // A darkness overlay outside the main menu ranks with in-game dialogs; inside
                    // the menu it falls to the 250,000,000 band below.
                    return ((DarknessOverlay) drawable).getzIndex() + 222000000;
                } else if (drawable instanceof Dialog && !(drawable instanceof DialogMarker2) &&
                        !((Dialog) drawable).isInMainMenu()) {
                    // Dialogs other than DialogMarker2 that are outside the main menu use their
                    // own z-index above 222,000,000.
                    return ((Dialog) drawable).getzIndex() + 222000000;
                } else if (drawable instanceof MainMenu.Background) {
                    return 230000000;
                } else if (drawable instanceof MainMenu.Logo) {
                    return 231000000;
                } else if (drawable instanceof MainMenu.Ribbon) {
                    return 232000000;
                } else if (drawable instanceof HighscorePanel) {
                    return 233000000;
                } else if (drawable instanceof DarknessOverlay) {
                    // Reached only by darkness overlays shown in the main menu.
                    return ((DarknessOverlay) drawable).getzIndex() + 250000000;
                } else if (drawable instanceof Dialog && !(drawable instanceof DialogMarker2) &&
                        !(drawable instanceof AssetsLoadingDialog)) {
                    return ((Dialog) drawable).getzIndex() + 250000000;
                } else if (drawable instanceof Wipe) {
                    return 270000000;
                } else if (drawable instanceof AssetsLoadingDialog) {
                    return ((AssetsLoadingDialog) drawable).getzIndex() + 275000000;
                } else if (drawable instanceof DialogMarker2) {
                    return ((DialogMarker2) drawable).getzIndex() + 280000000;
                } else if (drawable instanceof ScreenOverlay) {
                    return 290000000;
                } else {
                    // Unlisted drawables land between the main-menu layers and the top dialogs.
                    return 245000000;
                }
            }

            @Override
            public int compare(Drawable o1, Drawable o2) {
                // Subtraction does not overflow because every key here stays well under half the
                // int range.
                return getZIndex(o1) - getZIndex(o2);
            }
        });
    }

    /**
     * Draws one frame, then empties the queue and flags, so the caller must call prepare and add
     * again before the next render.
     */
    void render(DrawablesList drawables, List<AbstractPlayer> players, MapInstanceAbstract mapInstance, HumanPlayer player, Drawable[] drawablesFromMap) {
        renderFrame(drawables, players, mapInstance, player, drawablesFromMap);
        drawables.clear();
    }

    /**
     * Copies one tile's region onto the main canvas at the dirty rectangle origin plus the tile's
     * dx/dy. It can tint that area translucent blue for debugging.
     */
    private class RenderCallbackClearDirtyRectangle implements CallbackParam<ICanvas> {
        private boolean visualizeDirtyRectangle;
        private ICanvasUtil.RenderPosition<MapRenderable> renderPosition;
        private Rectangle dirtyRectangle;

        /**
         * The third argument turns the tint on or off.
         */
        public void setParameters(ICanvasUtil.RenderPosition<MapRenderable> renderPosition, Rectangle rectangle, boolean b) {
            this.renderPosition = renderPosition;
            this.dirtyRectangle = rectangle;
            this.visualizeDirtyRectangle = b;
        }

        @Override
        public void perform(ICanvas tileCanvas) {
            // Copies the tile's source region at the same size; no scaling takes place.
            canvas.drawCanvas(tileCanvas, renderPosition.sx, renderPosition.sy, renderPosition.width,
                    renderPosition.height,
                    dirtyRectangle.getX() + renderPosition.dx,
                    dirtyRectangle.getY() + renderPosition.dy,
                    renderPosition.width, renderPosition.height);
            // The tint is drawn at alpha 0.2, then alpha is reset to 1; the blue fill style is
            // left set.
            if (visualizeDirtyRectangle) {
                canvas.setFillStyle("#0000ff");
                canvas.setGlobalAlpha(0.2);
                canvas.fillRect(renderPosition.dx + dirtyRectangle.getX(),
                        renderPosition.dy + dirtyRectangle.getY(),
                        renderPosition.width, renderPosition.height);
                canvas.setGlobalAlpha(1.0);
            }
        }
    }

    /**
     * Registers clickable drawables once each, by contains check, into the renderer's own
     * drawablesList. Every drawable, clickable or not, is then tested against the viewport
     * rectangle in map coordinates.
     */
    private boolean addDrawable(Drawable drawable, List<Drawable> drawables, Set<Drawable> excludedDrawables, boolean checkLastRenderedState) {
        if (drawable instanceof Drawable.DrawableClickable) {
            if (!drawablesList.clickableDrawables.contains(drawable)) {
                drawablesList.clickableDrawables.add((Drawable.DrawableClickable) drawable);
            }
        }
        return addIfDirty(drawable, getViewport().getRectangle(), drawables, excludedDrawables, checkLastRenderedState);
    }

    /**
     * Outcomes: outside the rectangle it returns false and the drawable is neither queued nor
     * excluded. Inside and unchanged, it goes to excludedDrawables and returns false. Otherwise it
     * is queued and returns true, or returns false if it was already queued. A null rectangle or
     * drawable throws a RuntimeException that names them.
     */
    private boolean addIfDirty(Drawable drawable, Rectangle dirtyRectangle,
                       List<Drawable> drawables, Set<Drawable> excludedDrawables, boolean checkLastRenderedState) {
        if (dirtyRectangle == null || drawablePositionRectangle == null || drawable == null) {
            throw new RuntimeException("npe: targetRectangle = " + dirtyRectangle + ", drawablePositionRectangle = " + drawablePositionRectangle + ", drawable = " + drawable);
        }
        // Tested at the elevated y, the same y used for drawing and recording.
        drawablePositionRectangle.set(drawable.getX(), drawable.getYWithElevation(), drawable.getWidth(),
                drawable.getHeight());
        if (dirtyRectangle.intersectsWith(drawablePositionRectangle)) {
            int drawableCanvasX = drawable.getX() - getViewport().getX();
            int drawableCanvasY = drawable.getYWithElevation() - getViewport().getY();
            // With the flag true, no lookup is done, so a drawable in the rectangle is always
            // queued; with false, it is compared with its recorded state. Example: map x 1120 with
            // the camera at 1000 gives canvas x 120, equal to a stored 120; with the same size and
            // signature it is excluded.
            DrawableLastRenderedState lastRenderedState = checkLastRenderedState ? null :
                    lastRenderedStates.get(drawable);
            // Unchanged since the last frame: only remember it as excluded
            if (lastRenderedState != null && lastRenderedState.xCanvas == drawableCanvasX &&
                    lastRenderedState.yCanvas == drawableCanvasY
                    && lastRenderedState.width == drawable.getWidth()
                    && lastRenderedState.height == drawable.getHeight() &&
                    isFrameUnchanged(lastRenderedState, drawable)) {
                // A null set lets the drawable be skipped as unchanged without remembering it.
                if (excludedDrawables != null) {
                    excludedDrawables.add(drawable);
                }
            } else {
                // The contains check keeps a drawable from being queued twice, so it is drawn once
                // per frame.
                if (!drawables.contains(drawable)) {
                    drawables.add(drawable);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live list, rebuilt each frame from prepare onward, or holding only the error
     * dialog while one shows.
     */
    public List<Drawable.DrawableClickable> getClickableDrawables() {
        return this.drawablesList.clickableDrawables;
    }

    DrawablesList getDrawablesList() {
        return drawablesList;
    }

    /**
     * Spoils a vehicle's recorded x so its next comparison fails and it is queued again. As the
     * old x becomes -1, computeDirtyRectangle's clamping also starts the dirty area at canvas x 0.
     * A vehicle with no recorded state is left alone.
     */
    void invalidateVehicle(VehicleInstance registeredVehicle) {
        DrawableLastRenderedState lastRenderedState = lastRenderedStates.get(registeredVehicle);
        if (lastRenderedState != null) {
            lastRenderedState.xCanvas = -1;
        }
    }

}
