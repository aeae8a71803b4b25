/*
 * Runs the click-to-place flow for one gangster. A full-viewport drawable shades the map and takes
 * clicks. Each click is checked against out-of-bounds areas, nearby gangsters, hostile gangs and
 * pedestrian routes, and the result is a timed message, a route window or a delayed reposition
 * order. Call init before open, and open before any click: loadSprite reads the sprite cache that
 * init creates, and onClick uses the dialog that open builds. The overlay, the cached sprites and
 * the cursor and south copies are shared between the methods. clearCursor passes two of them to
 * the engine, and dispose releases whatever the placer still owns.
 */
package privabex.engine.client.camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.prompt.LoadingSpinner;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Acts as a hittable drawable whose bounds cover the whole viewport, so it draws the translucent
 * shade and receives placement clicks. The PlacementDialog it opens, and the route window it
 * stores, decide whether later clicks are handled or swallowed.
 */
public class GangPlacer implements Drawable.Hittable {

    /**
     * Static, so every placer shares one frame image. The constructor creates it only while it is
     * still null, and loadSprite draws it behind every orientation sprite it builds.
     */
    private static Sprite frameSprite;
    /**
     * One of five fixed text pairs that onClick passes to startRouteSearch. This one is the count
     * pair for exactly one nearby route, and also the spawnPoints pair when three or more routes
     * are nearby.
     */
    public static final StringPair routeOneMarker = new StringPair(new String(new char[]{(char) (int) Math.abs(76.0F), (char) (int) Math.abs(111L),
            (char) Math.abs(119)}),
            new String(new char[]{(char) Math.abs(35), 'd', 'c', '4', (char) (int) Math.abs(54L), (char) Math.abs(52),
            (char) (int) Math.abs(54.0)}));
    /**
     * Chosen only as the points pair, when at most one gangster is counted near the nearby routes;
     * that includes a count of zero.
     */
    public static final StringPair gangOneMarker = new StringPair(new String(new char[]{(char) (int) Math.abs(76.0), (char) (int) Math.abs(111L),
            (char) Math.abs(119)}),
            new String(new char[]{(char) Math.abs(35), (char) Math.abs(53), (char) (int) Math.abs(99.0),
            (char) (int) Math.abs(100L), (char) (int) Math.abs(49.0F), (char) (int) Math.abs(52.0F),
            (char) (int) Math.abs(53.0F)}));
    /**
     * Shared by three choices: the count pair for exactly two routes, the spawnPoints pair for
     * exactly two routes, and the points pair for exactly two counted gangsters.
     */
    public static final StringPair routeTwoMarker = new StringPair(new String(new char[]{(char) (int) Math.abs(77.0), 'e', 'd',
            (char) (int) Math.abs(105.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(109L)}),
            new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102.0F),
            'e', 'b', (char) Math.abs(54), (char) (int) Math.abs(51L)}));
    /**
     * The count pair when three or more routes are nearby, and the spawnPoints pair when exactly
     * one route is nearby.
     */
    public static final StringPair routeManyMarker = new StringPair(new String(new char[]{'H', (char) (int) Math.abs(105L), (char) (int) Math.abs(103L),
            (char) (int) Math.abs(104.0)}),
            new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(53.0),
            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(49.0F),
            (char) Math.abs(52), (char) (int) Math.abs(53.0F)}));
    /**
     * Chosen only as the points pair, when three or more gangsters are counted near the nearby
     * routes.
     */
    public static final StringPair gangManyMarker = new StringPair(new String(new char[]{(char) (int) Math.abs(72.0), 'i', 'g', 'h'}),
            new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(100L), 'c', (char) Math.abs(52),
            '6', (char) Math.abs(52), (char) (int) Math.abs(54.0)}));
    /**
     * The gangster being placed, stored by init. open reads its default sprite, loadSprite reads
     * its orientation sprites, and onClick reads its targeting flag, collision bounds and
     * orientation, so it must be set before any of these run.
     */
    Gangster gangster;
    /**
     * Cache of framed sprite canvases keyed by orientation, filled by loadSprite. It is null until
     * init runs, so calling loadSprite or dispose before init throws NullPointerException.
     */
    private Map<Orientation, PlacedSprite> spritesByOrientation;

    /**
     * Built by open. onClick removes it from the screen on each accepted click, and the close
     * callback of each timed message puts it back.
     */
    PlacementDialog dialog;
    /**
     * The route window delivered by startRouteSearch. While it is active, onClick swallows clicks
     * and the timed-message callbacks leave the placement dialog hidden.
     */
    private FramedWindow pendingDialog;

    /**
     * Sized to the viewport once, when the placer is constructed. setupCanvas repaints it and draw
     * copies it to the screen each frame.
     */
    private ICanvas mapCanvas = CanvasDrawer.createCanvasWithFlags(
            PrivabexEngineCoreLoader.getInstance().getViewportWidth(),
            PrivabexEngineCoreLoader.getInstance().getViewportHeight(),
            true, false);
    /**
     * Glowing copy of an orientation sprite, centred on the last accepted click. Each showCursor
     * replaces it, disposing the old one first; clearCursor hands it to the engine and sets the
     * field to null.
     */
    private PlacedSprite cursorSprite;
    /**
     * Copy of the SOUTH sprite made by init. It stays owned here until clearCursor hands it to the
     * engine, or dispose releases it.
     */
    private PlacedSprite southSprite;
    /**
     * Set by open. onClick runs it at once when a targeting gangster's spot is accepted; the
     * PlacementDialog button runs its own copy.
     */
    Callback completionCallback;

    /**
     * The check runs on every construction, but the field is static, so only the first placer
     * loads the frame image and later placers reuse it.
     */
    public GangPlacer() {
        if (this.frameSprite == null) {
            this.frameSprite = SpriteFactory.createMoveTargetValid();
        }
    }

    /**
     * Returns true as soon as one gangster other than a leader has an anchor closer than 200 to
     * the position; gangsters without an anchor are skipped. For example, a distanceBetween result
     * of 199 counts as near, while 200 does not. onClick uses this only for gangsters that are not
     * targeting.
     */
    public static boolean isGangsterNear(Position position, MapInstanceAbstract mapInstance) {
        List<AI> aiList = mapInstance.getAis();
        for (AI ai : aiList) {
            if (ai instanceof Gangster) {
                Gangster gangster = (Gangster) ai;
                Position gangsterAnchorPosition = gangster.getAnchorPosition();
                if (gangsterAnchorPosition != null) {
                    if (!gangster.isLeaderGangster() && GeometryUtil.distanceBetween(gangsterAnchorPosition, position) < 200) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Repaints the shade from scratch. open calls it before the dialog is built, and showCursor's
     * callback calls it after each cursor change, so the overlay never keeps stale pixels.
     */
    private void setupCanvas() {
        CanvasDrawer.clearCanvas(this.mapCanvas);
        CanvasDrawer.applyDefaultStyle(this.mapCanvas);
        // At alpha 0.35 the fill covers only part of the map, so the map stays visible beneath the
        // shade.
        this.mapCanvas.setGlobalAlpha(0.35);
        this.mapCanvas.setFillStyle(new String(new char[]{'#', '0', (char) Math.abs(48), (char) (int) Math.abs(48.0F),
                (char) (int) Math.abs(48.0), '0', (char) (int) Math.abs(48.0F)}));
        // The rectangle starts at the canvas origin and uses the current viewport width and height
        // from getWidth and getHeight.
        this.mapCanvas.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Starts an image load and gives LoadLocationCallback everything the window needs: this
     * placer, the three marker pairs, the position, the orientation, the routes and the callback.
     * The callback from onClick then stores and shows the FramedWindow it receives.
     */
    private void startRouteSearch(final Position position, final Orientation orientation, final List<Route> routes, StringPair count, StringPair points, StringPair spawnPoints, final CallbackParam<FramedWindow> callback) {
        MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L), (char) Math.abs(103), 'f', (char) Math.abs(120),
                (char) (int) Math.abs(47L), (char) (int) Math.abs(100.0), 'i', 'a', (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(103L), '/', 'd', 'e', (char) (int) Math.abs(97.0F),
                'l', 'e', (char) (int) Math.abs(114.0F), 'p', (char) (int) Math.abs(108L), 'a', 'c', 'e',
                (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0),
                (char) Math.abs(47), 't', (char) Math.abs(114), (char) (int) Math.abs(97.0), 'f', (char) Math.abs(102),
                (char) (int) Math.abs(105.0F), 'c', '.', 'p', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F)}), new LoadLocationCallback(this, count, points, spawnPoints, position, orientation, routes, callback));
    }

    /**
     * Null until init's SOUTH load has finished, and null again after clearCursor hands the sprite
     * to the engine.
     */
    public PlacedSprite getSouthSprite() {
        return this.southSprite;
    }

    /**
     * Null before the first accepted click and after each clearCursor.
     */
    public PlacedSprite getCursorSprite() {
        return this.cursorSprite;
    }

    /**
     * Goes through loadSprite, so the glow is built at once when the orientation is already
     * cached, or after the sprite loads. The offsets are relative to the viewport, because
     * PlacedSprite adds them to the viewport origin.
     */
    public void showCursor(Orientation orientation, final int offsetX, final int offsetY) {
        loadSprite(orientation, new CallbackParam<PlacedSprite>() {
            @Override
            public void perform(PlacedSprite param) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80.0),
                        (char) (int) Math.abs(117L), (char) Math.abs(116), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', 'p', 'l',
                        (char) (int) Math.abs(97.0F), 'c', 'e', 'm', (char) (int) Math.abs(101.0F),
                        (char) Math.abs(110), (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0), 'r', 'k', 'e',
                        (char) (int) Math.abs(114.0)}));
                // Draws onto a new canvas instead of the cached one, so the cached sprite never
                // gets the glow and each canvas can be disposed on its own.
                ICanvas cursorCanvas = CanvasDrawer.createCanvas(param.canvas.getWidth(), param.canvas.getHeight());
                cursorCanvas.setGlobalAlpha(1);
                cursorCanvas.setShadowColor(new String(new char[]{(char) (int) Math.abs(35.0), 'f', (char) (int) Math.abs(102.0F),
                        (char) (int) Math.abs(102.0), 'f', (char) (int) Math.abs(102.0F), 'f'}));
                // A shadow blur of 30 with the shadow colour set above draws a halo around the
                // sprite's opaque pixels when it is copied in.
                cursorCanvas.setShadowBlur(30);
                cursorCanvas.drawCanvas(param.canvas , 0, 0);
                // Releases the previous cursor before the new one replaces it. After clearCursor
                // the field is null, so a cursor the engine now draws is not disposed.
                if (GangPlacer.this.cursorSprite != null) {
                    GangPlacer.this.cursorSprite.dispose();
                }
                GangPlacer.this.cursorSprite = new PlacedSprite(cursorCanvas);
                GangPlacer.this.cursorSprite.setOffsetX(offsetX);
                GangPlacer.this.cursorSprite.setOffsetY(offsetY);
                // Repaints the shade once the new cursor is in place.
                GangPlacer.this.setupCanvas();
            }
        });
    }

    @Override
    public boolean isLoading() {
        // Always returns false; the placer never reports itself as loading.
        return false;
    }

    /**
     * Replaces the sprite cache with an empty map, so the SOUTH load below always goes through the
     * asynchronous path of loadSprite. The callback runs only after southSprite has been set.
     */
    public void init(Gangster gangster, final Callback callback) {
        this.gangster = gangster;
        this.spritesByOrientation = new HashMap<Orientation, PlacedSprite>();
        loadSprite(Orientation.SOUTH, new CallbackParam<PlacedSprite>() {
            @Override
            public void perform(PlacedSprite param) {
                // Makes a separate canvas from the cached SOUTH one, so disposing southSprite does
                // not touch the cache entry, and the reverse.
                ICanvas copy = CanvasDrawer.copyCanvas(param.canvas, 0.5, false, true);
                GangPlacer.this.southSprite = new PlacedSprite(copy);
                if (callback != null) {
                    callback.perform();
                }
            }
        });
    }

    @Override
    public int getDepth() {
        // Depth comes from DrawableUtil, so it is ordered among other drawables by its own
        // position.
        return DrawableUtil.getDrawableY(this);
    }

    /**
     * Releases the shade canvas and every cached orientation canvas, plus the cursor and south
     * copies if the placer still owns them. It reads the cache without a null check, so init must
     * have run. The ScheduledTask in onClick calls this from its finally block.
     */
    public void dispose() {
        MapScreen.getGameEngine().getImageManager().clearCanvas(this.mapCanvas);
        for (Map.Entry<Orientation, PlacedSprite> e : this.spritesByOrientation.entrySet()) {
            e.getValue().dispose();
        }
        if (this.cursorSprite != null) {
            this.cursorSprite.dispose();
        }
        if (this.southSprite != null) {
            this.southSprite.dispose();
        }
        // dialog is null when open was never called, and then only the canvases are released.
        if (this.dialog != null) {
            // An inactive dialog can be released at once. An active one gets a hide callback
            // instead, so it is disposed only after it leaves the screen; that callback replaces
            // any hide callback set earlier.
            if (!this.dialog.isActive()) {
                this.dialog.dispose();
            } else {
                this.dialog.setHideCallback(new Callback() {
                    @Override
                    public void perform() {
                        MapScreen.logMessage(new String(new char[]{'=', (char) (int) Math.abs(61L), '=',
                                (char) Math.abs(61), '=', '=', (char) (int) Math.abs(61.0F),
                                (char) (int) Math.abs(61.0F), '=', (char) (int) Math.abs(32.0), (char) Math.abs(80),
                                (char) Math.abs(108), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(99.0), 'a',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0F), 'a',
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), 'p',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(112.0F),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0), ' ',
                                (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
                                (char) (int) Math.abs(32.0), 'w', 'h', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(100L),
                                (char) (int) Math.abs(111L), 'n', (char) Math.abs(101), (char) Math.abs(32), 'h',
                                (char) Math.abs(105), (char) Math.abs(100), 'i', (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(103.0F)}));
                        GangPlacer.this.dialog.dispose();
                    }
                });
            }
        }
    }

    @Override
    public Rectangle getBounds() {
        // Starts at (0,0) with the viewport's size, unlike getX and getY, which report the
        // viewport origin.
        return new Rectangle(0 , 0, getWidth(), getHeight());
    }

    @Override
    public int getHeight() {
        // Height, width and position are read from the loader on every call, so they follow any
        // change to the viewport.
        return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
    }

    @Override
    public int getWidth() {
        return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
    }

    @Override
    public int getX() {
        return PrivabexEngineCoreLoader.getInstance().getViewportX();
    }

    @Override
    public int getY() {
        return PrivabexEngineCoreLoader.getInstance().getViewportY();
    }

    /**
     * Hands the SOUTH sprite and the cursor to the engine's drawables. Both fields are cleared so
     * that a later showCursor or dispose does not release a canvas the engine now draws.
     */
    public void clearCursor() {
        if (this.southSprite != null) {
            Log.debug(new String(new char[]{'C', 'l', (char) (int) Math.abs(101L),
                    (char) Math.abs(97), 'r', (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                    (char) Math.abs(32), (char) Math.abs(112), (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(109L), 'e', 'n', (char) (int) Math.abs(116.0), ' ',
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(115.0), (char) Math.abs(111), 'r'}));
            // The engine takes over drawing. PlacedSprite.getX and getY add the offsets to the
            // viewport origin, so the sprite keeps its place on screen as the viewport moves.
            PrivabexEngineCoreLoader.getInstance().addDrawable(this.southSprite);
            this.southSprite = null;
        }
        if (this.cursorSprite != null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(114.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(112), (char) (int) Math.abs(108.0), 'a',
                    (char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(109L), 'e', 'n', 't',
                    (char) (int) Math.abs(32L), 'm', (char) (int) Math.abs(97L), 'r', 'k', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(114L)}));
            // Same handover for the glowing cursor, which keeps the offsets set by showCursor.
            PrivabexEngineCoreLoader.getInstance().addDrawable(this.cursorSprite);
            this.cursorSprite = null;
        }
    }

    @Override
    public void appendIdentity(StringBuilder builder) {
    }

    @Override
    public void draw(ICanvas canvas, int screenX, int screenY, Rectangle screenBounds, int canvasX, int canvasY) {
        // Copies the prepared shade to the screen; the canvas is only repainted by setupCanvas,
        // not here.
        CanvasDrawer.drawCanvasAt(this.mapCanvas, canvas, screenX, screenY, screenBounds);
    }

    @Override
    public boolean onClick(final int x, final int y) {
        // While the route window is open, further clicks are consumed without starting another
        // check.
        if (this.pendingDialog != null && this.pendingDialog.isActive()) {
            return true;
        }
        // SOUTH is loaded to get the sprite's canvas size, which is needed to centre the placement
        // on the click.
        loadSprite(Orientation.SOUTH, new CallbackParam<PlacedSprite>() {
            @Override
            public void perform(PlacedSprite param) {
                // Hides the placement dialog for the time the result is shown. The callbacks of
                // the timed messages below put it back, unless a route window has opened in the
                // meantime.
                GangPlacer.this.dialog.removeFromScreen();
                // Moves the click to the sprite's top-left corner. For a click at (400,300) and an
                // 80x120 canvas, xNew is 360 and yNew is 240. With the viewport at (1000,500), the
                // map position becomes (1360,740).
                int xNew = x - param.canvas.getWidth() / 2;
                int yNew = y - param.canvas.getHeight() / 2;
                final Position position = new Position(PrivabexEngineCoreLoader.getInstance().getViewportX() + xNew,
                        PrivabexEngineCoreLoader.getInstance().getViewportY() + yNew);
                List<Route> nearbyRoutes = new ArrayList<Route>();
                MapInstanceAbstract map = MapScreen.getInstance().getMap();
                MapInstanceAbstract.MapQueryAbstract mq = map.createQuery();
                // The HumanPlayer.bounds6 rectangle serves as the footprint for the out-of-bounds
                // test and for the route distances; its min corner is added to the rounded
                // position.
                Rectangle bounds = HumanPlayer.bounds6;
                Widget resultDialog;
                // The spot is rejected if the footprint falls in any out-of-bounds area returned
                // by the query, or if the map reports a 100x100 box at the position as outside its
                // bounds.
                if (!mq.getContainingOutOfBoundsAreas(
                        position.getRoundedX() + bounds.getMinX2(),
                        position.getRoundedY() + bounds.getMinY2(),
                        bounds.getWidth(),
                        bounds.getHeight(),
                        true, null, null, false).isEmpty()
                        || map.isOutsideBounds(position.getRoundedX(), position.getRoundedY(), 100, 100)) {
                    // Each timed message takes a close callback that re-adds the placement dialog,
                    // unless a route window is active.
                    resultDialog = new TimedDialog(
                            new String(new char[]{(char) Math.abs(84), 'h', (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(115.0), ' ', (char) Math.abs(115), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), ' ', 'n', 'o',
                            (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(97L), 'c',
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), '!'})
                            , new Callback() {
                        @Override
                        public void perform() {
                            if (GangPlacer.this.pendingDialog != null && GangPlacer.this.pendingDialog.isActive()) {
                                return;
                            }
                            GangPlacer.this.dialog.addToScreen();
                        }
                    });
                } else {
                    // Gangsters that are not targeting go through the full placement checks;
                    // targeting ones go to the reposition path in the else branch.
                    if (!GangPlacer.this.gangster.isTargetingGangster()) {
                        // A non-leader gangster anchored within 200 of the spot blocks placement
                        // there.
                        boolean gangsterNear = isGangsterNear(position, map);
                        if (gangsterNear) {
                            resultDialog = new TimedDialog(
                                    new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(111.0F),
                                    'o', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(115.0F), 'e', ' ', 't',
                                    (char) (int) Math.abs(111L), ' ', 'e', 'n', (char) Math.abs(101),
                                    (char) Math.abs(109), (char) Math.abs(121), ' ', 'd', 'e',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), (char) Math.abs(101),
                                    (char) (int) Math.abs(114.0F), '!'}),
                                    new Callback() {
                                        @Override
                                        public void perform() {
                                            if (GangPlacer.this.pendingDialog != null && GangPlacer.this.pendingDialog.isActive()) {
                                                return;
                                            }
                                            GangPlacer.this.dialog.addToScreen();
                                        }
                                    });
                        } else {
                            // Only gangs whose relationship status is hostile or war block the
                            // spot; any other gang at the position is ignored.
                            List<EnemyGangInstance> enemies = map.getGangsAtPosition(position);
                            for (final EnemyGangInstance enemy : enemies) {
                                if (enemy.getRelationshipStatus().isHostileOrWar()) {
                                    resultDialog = new TimedDialog(
                                            new TextElement(TextElement.component(new String(new char[]{'T',
                                            (char) (int) Math.abs(101L), 'r', 'r', (char) Math.abs(105), 't', 'o',
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(121.0),
                                            (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'f', ' '}))
                                                    , new TextElement.TextLink(new String(new char[]{(char) Math.abs(102),
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0),
                                            (char) Math.abs(101), 'n', 'd', (char) (int) Math.abs(108.0),
                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), 'g',
                                            (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103L), '!'}), new TextElement.ClickHandler() {
                                                @Override
                                                public void onClick(Position parentLoc, Position clickedLoc) {
                                                    // The text link opens a separate EnemyGangDialog for
                                                    // the gang captured by this loop pass.
                                                    EnemyGangDialog dialog = new EnemyGangDialog(enemy);
                                                    dialog.addToScreen();
                                                }
                                            })), false, new Callback() {
                                        @Override
                                        public void perform() {
                                            if (GangPlacer.this.pendingDialog != null && GangPlacer.this.pendingDialog.isActive()) {
                                                return;
                                            }
                                            GangPlacer.this.dialog.addToScreen();
                                        }
                                    });
                                    // The message is shown here, and return leaves both the loop
                                    // and the method. Only the first hostile gang produces a
                                    // message, and the route search never runs.
                                    resultDialog.addToScreen();
                                    return;
                                }
                            }

                            // A route is kept once when any of its waypoints is closer than
                            // Pedestrian.sightRange to the footprint corner; break stops after the
                            // first match, so a route is never added twice.
                            List<Route> routes = map.getPedestrianRoutes();
                            for (Route r : routes) {
                                for (Route.WayPoint p : r.getWaypoints()) {
                                    int distance = GeometryUtil.distance(
                                            p.getX(),
                                            p.getY(),
                                            position.getRoundedX() + bounds.getMinX2(),
                                            position.getRoundedY() + bounds.getMinY2()
                                    );
                                    if (distance < Pedestrian.sightRange) {
                                        nearbyRoutes.add(r);
                                        break;
                                    }
                                }
                            }

                            // Routes in range lead to the route window; with none in range, a
                            // timed message is shown instead.
                            if (!nearbyRoutes.isEmpty()) {
                                StringPair count;
                                StringPair spawnPoints;
                                StringPair points;
                                // For the count pair: one route gives routeOneMarker, two give
                                // routeTwoMarker, three or more give routeManyMarker.
                                if (nearbyRoutes.size() == 1) {
                                    count = routeOneMarker;
                                } else if (nearbyRoutes.size() == 2) {
                                    count = routeTwoMarker;
                                } else {
                                    count = routeManyMarker;
                                }

                                // The spawnPoints pair runs the other way: one route gives
                                // routeManyMarker, two give routeTwoMarker, three or more give
                                // routeOneMarker.
                                if (nearbyRoutes.size() == 1) {
                                    spawnPoints = routeManyMarker;
                                } else if (nearbyRoutes.size() == 2) {
                                    spawnPoints = routeTwoMarker;
                                } else {
                                    spawnPoints = routeOneMarker;
                                }

                                // Counts, per nearby route, each gangster that stands near that route
                                int gangCount = 0;
                                // A gangster adds one for each nearby route it is within sight
                                // range of, so a gangster near two routes adds two. Gangsters
                                // without an anchor are skipped, and the distance uses getX and
                                // getY offset by the placed gangster's collision bounds.
                                List<AI> ais = map.getAis();
                                for (AI ai : ais) {
                                    if (ai instanceof Gangster) {
                                        Gangster gangster = (Gangster) ai;
                                        Position gangsterLoc = gangster.getAnchorPosition();
                                        if (gangsterLoc != null) {
                                            for (Route r : nearbyRoutes) {
                                                for (Route.WayPoint p : r.getWaypoints()) {
                                                    int distance = GeometryUtil.distance(
                                                            p.getX(),
                                                            p.getY(),
                                                            gangster.getX() + GangPlacer.this.gangster.getCollisionBounds().getMinX2(),
                                                            gangster.getY() + GangPlacer.this.gangster.getCollisionBounds().getMinY2()
                                                    );
                                                    if (distance < Pedestrian.sightRange) {
                                                        gangCount += 1;
                                                        // Stops checking this route's waypoints after a
                                                        // match; the loop still moves on to the next route.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Worked values: a count of 0 or 1 gives gangOneMarker, 2 gives
                                // routeTwoMarker, and 4 gives gangManyMarker.
                                if (gangCount <= 1) {
                                    points = gangOneMarker;
                                } else if (gangCount == 2) {
                                    points = routeTwoMarker;
                                } else {
                                    points = gangManyMarker;
                                }

                                Orientation cursorOrientation;
                                // Scans every waypoint of the nearby routes, keeping the closest
                                // one and the one that was closest before the last improvement.
                                // For distances 50, 30, 40, the closest is the second waypoint and
                                // the previous is the first. For distances 20, 30, the first
                                // waypoint stays closest and previous stays null.
                                int targetDistance = Integer.MAX_VALUE;
                                Route.WayPoint targetClosest = null;
                                Route.WayPoint targetPrevious = null;
                                for (Route r : nearbyRoutes) {
                                    for (Route.WayPoint p : r.getWaypoints()) {
                                        int distance = GeometryUtil.distance(
                                                p.getX(),
                                                p.getY(),
                                                position.getRoundedX() + GangPlacer.this.gangster.getCollisionBounds().getMinX2(),
                                                position.getRoundedY() + GangPlacer.this.gangster.getCollisionBounds().getMinY2()
                                        );
                                        // The first waypoint scanned is always taken, because the
                                        // closest is still null; ties keep the earlier waypoint.
                                        if (targetClosest == null || distance < targetDistance) {
                                            targetDistance = distance;
                                            targetPrevious = targetClosest;
                                            targetClosest = p;
                                        }
                                    }
                                }

                                // The window opens at the clicked position itself, not at a
                                // waypoint.
                                Position dialogSpawnPoint = position;
                                // Without two waypoints there is no direction to derive, so an
                                // error stat is logged and the cursor faces SOUTH.
                                if (targetClosest == null || targetPrevious == null) {
                                    Stats.logResourceDetail(Stats.StatsResource.ERROR,
                                            new String(new char[]{(char) (int) Math.abs(32.0F), '-',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(69L),
                                            (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(111.0), 'r',
                                            (char) Math.abs(32), (char) Math.abs(105), 'n', ' ',
                                            (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F),
                                            (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(101),
                                            (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(110.0F), 't', ' ', (char) (int) Math.abs(100L),
                                            (char) (int) Math.abs(105L), (char) Math.abs(97), 'l',
                                            (char) (int) Math.abs(111L), 'g', ' ', (char) (int) Math.abs(99L), 'a',
                                            (char) (int) Math.abs(108.0F), (char) Math.abs(99),
                                            (char) (int) Math.abs(117L), 'l', (char) (int) Math.abs(97L),
                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32.0), (char) Math.abs(111),
                                            (char) (int) Math.abs(114L), (char) Math.abs(105), 'e',
                                            (char) Math.abs(110), (char) (int) Math.abs(116.0),
                                            (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F)})
                                    );
                                    cursorOrientation = Orientation.SOUTH;
                                } else {
                                    // Derive the cursor orientation from the two nearest waypoints
                                    double angleDegrees = Math.toDegrees(
                                            Math.atan2((targetClosest.getX() - targetPrevious.getX()),
                                                    (targetClosest.getY() - targetPrevious.getY())));
                                    // atan2 gets the x difference first, so the angle is measured
                                    // from the y axis. From (0,0) to (10,0): atan2 gives 90, and
                                    // adding 90 gives 180. Java's % keeps the sign, so atan2 of
                                    // -135 becomes -45 here and then 315 in the next step.
                                    angleDegrees = (angleDegrees + 90) % 360;
                                    if (angleDegrees < 0) {
                                        angleDegrees += 360;
                                    }
                                    // The slope uses float division, so equal x values give an
                                    // infinite or NaN slope rather than an exception.
                                    float angleSlope = ((float) (targetClosest.getY() - targetPrevious.getY()))
                                            / (targetClosest.getX() - targetPrevious.getX());
                                    // Gives the y of a line through the click position with the
                                    // route's slope, taken at the closest waypoint's x. With slope
                                    // 0.5, the position at (100,100) and the waypoint's x at 120,
                                    // the result is 110.
                                    float centerSlopeYAtTargetX = position.getRoundedY()
                                            + (targetClosest.getX() - position.getRoundedX()) * angleSlope;

                                    double orientationDegrees;
                                    // Compares that y with the waypoint's y to tell which side of
                                    // the route the click is on. With angle 180, slope 0.5, a
                                    // computed y of 110 and a waypoint y of 105, the result is
                                    // 270. Otherwise it is 180 minus 90, which is 90. A zero slope
                                    // always takes the minus 90 branch.
                                    if ((angleSlope < 0 && centerSlopeYAtTargetX < targetClosest.getY())
                                            || (angleSlope > 0 && centerSlopeYAtTargetX > targetClosest.getY())) {
                                        orientationDegrees = (angleDegrees + 90) % 360;
                                    } else {
                                        orientationDegrees = angleDegrees - 90;
                                        if (orientationDegrees < 0) {
                                            orientationDegrees += 360;
                                        }
                                    }

                                    Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F),
                                            (char) (int) Math.abs(104.0F), 'o', 's', 'e', (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), 'o',
                                            (char) (int) Math.abs(115L), (char) Math.abs(105),
                                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
                                            (char) (int) Math.abs(111L), (char) Math.abs(110), '='}) + position
                                            + new String(new char[]{',',
                                            (char) (int) Math.abs(32L), 'n', (char) (int) Math.abs(101.0), 'a',
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(101), 's',
                                            (char) (int) Math.abs(116L), ' ', 'w', (char) (int) Math.abs(97.0F),
                                            (char) (int) Math.abs(121.0F), (char) Math.abs(112),
                                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(105.0),
                                            (char) (int) Math.abs(110L), 't', (char) Math.abs(115),
                                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
                                            (char) (int) Math.abs(32L)}) + targetClosest
                                            + new String(new char[]{(char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(43.0), (char) Math.abs(32)}) + targetPrevious
                                            + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32),
                                            'd', 'e', (char) Math.abs(103), (char) Math.abs(114), 'e',
                                            (char) Math.abs(101), 's', (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)}) + angleDegrees
                                            + new String(new char[]{',', (char) Math.abs(32), 's',
                                            (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0),
                                            (char) Math.abs(112), (char) (int) Math.abs(101.0), (char) Math.abs(61),
                                            (char) (int) Math.abs(32L)}) + angleSlope
                                            + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                                            (char) (int) Math.abs(111L), 'r', 'i', (char) (int) Math.abs(101.0F), 'n',
                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                                            (char) (int) Math.abs(101L), (char) (int) Math.abs(103.0),
                                            (char) Math.abs(114), 'e', (char) (int) Math.abs(101.0), 's',
                                            (char) (int) Math.abs(32L), (char) Math.abs(61),
                                            (char) (int) Math.abs(32.0)}) + orientationDegrees);
                                    // Turns the degrees into the direction vector (100, tan*100);
                                    // the gangster's current orientation is passed along as well.
                                    // The x part is always +100, so 45 gives (100,100), while 135
                                    // and 315 both give (100,-100). Near 90 or 270 the product
                                    // overflows, and Java's cast to int saturates it.
                                    cursorOrientation = Orientation.between(0, 0, 100, (int) (Math.tan(Math.toRadians(orientationDegrees)) * 100), GangPlacer.this.gangster.getOrientation());
                                }
                                // The cursor uses the viewport-relative corner, not the map
                                // position, because PlacedSprite adds the viewport origin itself.
                                showCursor(cursorOrientation, xNew, yNew);
                                // Storing the window in pendingDialog before showing it lets the
                                // next click, and the timed-message callbacks, see that it is
                                // active.
                                startRouteSearch(dialogSpawnPoint, cursorOrientation, nearbyRoutes, count, points, spawnPoints, new CallbackParam<FramedWindow>() {
                                    @Override
                                    public void perform(FramedWindow param) {
                                        GangPlacer.this.pendingDialog = param;
                                        GangPlacer.this.pendingDialog.addToScreen();
                                    }
                                });
                                // This path assigns no resultDialog, so it must return before the
                                // shared addToScreen call below.
                                return;
                            } else {
                                resultDialog = new TimedDialog(
                                        new String(new char[]{(char) (int) Math.abs(84.0F), 'h',
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115L), (char) Math.abs(32),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(32L), 'f', 'o', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(116L), 'r', 'a', 'f', (char) (int) Math.abs(102.0F),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), ' ', 'n', 'e',
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
                                        (char) Math.abs(116), 'h', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(115.0), ' ', (char) Math.abs(115),
                                        (char) (int) Math.abs(112.0), (char) Math.abs(111), (char) (int) Math.abs(116.0),
                                        '!'}),
                                        new Callback() {
                                            @Override
                                            public void perform() {
                                                if (GangPlacer.this.pendingDialog != null && GangPlacer.this.pendingDialog.isActive()) {
                                                    return;
                                                }
                                                GangPlacer.this.dialog.addToScreen();
                                            }
                                        });
                            }
                        }
                    } else {
                        // For a targeting gangster the spot only has to pass isNearPlayer; the
                        // route and gang checks do not apply.
                        if (GangPlacer.this.gangster.isNearPlayer(position)) {
                            // Completion runs at once; the order is applied later by the task
                            // below.
                            GangPlacer.this.completionCallback.perform();
                            // After scheduleIn(500), the task checks the spot again, because the
                            // gangster may have died or moved while it waited.
                            new ScheduledTask() {
                                @Override
                                public void onTick() {
                                    try {
                                        // A dead gangster gets no order, but the finally block
                                        // still disposes the placer.
                                        if (GangPlacer.this.gangster.isDead()) {
                                            return;
                                        }

                                        // Sets the ordered position, logs a stat and shows an
                                        // agreement speech bubble only if the spot is still near
                                        // the player; otherwise it only writes a debug message.
                                        if (GangPlacer.this.gangster.isNearPlayer(position)) {
                                            Stats.logResource(Stats.StatsResource.WORKER_SOLDIER_REPOSITIONED);
                                            GangPlacer.this.gangster.setOrderedPosition(position);
                                            MapScreen.getInstance().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), GangPlacer.this.gangster);
                                        } else {
                                            Log.debug(new String(new char[]{(char) Math.abs(80),
                                                    'o', 's', (char) (int) Math.abs(105.0F),
                                                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111L), 'n',
                                                    'i', 'n', (char) (int) Math.abs(103.0F), ' ',
                                                    (char) (int) Math.abs(115L), 'o', 'l', 'd', (char) Math.abs(105),
                                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), ',',
                                                    ' ', 'b', (char) Math.abs(117), (char) (int) Math.abs(116.0),
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'a',
                                                    'r', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
                                                    't', ' ', 'p', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(115L), 'i', (char) Math.abs(116),
                                                    (char) (int) Math.abs(105L), 'o', 'n', ' ',
                                                    (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32.0), 'n',
                                                    (char) Math.abs(111), (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(110.0F),
                                                    'g', (char) Math.abs(101), 'r', (char) Math.abs(32),
                                                    (char) (int) Math.abs(118L), 'a', (char) (int) Math.abs(108.0F),
                                                    'i', (char) (int) Math.abs(100.0), (char) Math.abs(44),
                                                    (char) (int) Math.abs(32.0F), 's', (char) Math.abs(107), 'i',
                                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(112L),
                                                    (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                                                    (char) (int) Math.abs(103L)}));
                                        }
                                    } finally {
                                        // Runs on every exit, including the early return and any
                                        // exception, so the placer's canvases and dialog are
                                        // always released after the delayed order.
                                        GangPlacer.this.dispose();
                                    }
                                }
                            }.scheduleIn(500);
                            // Skips the shared addToScreen call, because this path assigns no
                            // resultDialog.
                            return;
                        } else {
                            resultDialog = new TimedDialog(
                                    new String(new char[]{(char) (int) Math.abs(83.0), 'o', (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(101L),
                                    (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L),
                                    (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110.0), (char) Math.abs(32), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(115.0), (char) Math.abs(32), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(32.0), 'f', 'a',
                                    (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(97), (char) Math.abs(119),
                                    (char) Math.abs(97), (char) Math.abs(121), '.'}),
                                    new Callback() {
                                        @Override
                                        public void perform() {
                                            if (GangPlacer.this.pendingDialog != null && GangPlacer.this.pendingDialog.isActive()) {
                                                return;
                                            }
                                            GangPlacer.this.dialog.addToScreen();
                                        }
                                    });
                        }
                    }
                }
                // Shows whichever timed message the branches above assigned; the route,
                // hostile-gang and reposition paths return before this point.
                resultDialog.addToScreen();
            }
        });
        // Returns true even when the SOUTH load is still pending and the check has not run yet.
        return true;
    }

    /**
     * Needs init first, because the dialog reads the gangster's default sprite. onLoadCallback is
     * handed to the dialog, so it appears only once that sprite has finished loading.
     */
    public void open(final Callback completionCallback) {
        setupCanvas();
        this.completionCallback = completionCallback;

        CallbackParam<PlacementDialog> onLoadCallback = new CallbackParam<PlacementDialog>() {
            @Override
            public void perform(PlacementDialog param) {
                param.addToScreen();
            }
        };
        this.dialog = new PlacementDialog(this, completionCallback, this.gangster.getDefaultSprite(), onLoadCallback) {
            // Once the dialog is disposed, late calls to addToScreen, such as those from
            // timed-message callbacks, do nothing instead of showing a released window.
            @Override
            public void addToScreen() {
                if (isDisposed()) {
                    return;
                }
                super.addToScreen();
            }
        };
        // Makes the dialog interactive, so its button can be pressed while placement is open.
        this.dialog.setInteractive(true);
    }

    /**
     * Returns true when the orientation is cached; the callback then runs before the method
     * returns. Returns false when a load was started; the callback then runs when it finishes, and
     * the result is cached for later calls.
     */
    public boolean loadSprite(final Orientation orientation, final CallbackParam<PlacedSprite> callback) {
        PlacedSprite placedSprite = this.spritesByOrientation.get(orientation);
        if (placedSprite == null) {
            // The cached frame sprite must exist, which the constructor ensures, because the load
            // callback draws it on every new canvas.
            final Sprite sprite = this.gangster.getSpriteFor(orientation);
            sprite.loadWithCallback(new Callback(){
                @Override
                public void perform() {
                    // The canvas has the sprite's frame size. With a width of 100 and a frame
                    // image 60 wide, the frame lands at x 50-30-5 = 15 and a fixed y of 53.
                    ICanvas canvas = CanvasDrawer.createCanvas(sprite.getFrameWidth(), sprite.getFrameHeight());
                    canvas.drawImage(GangPlacer.this.frameSprite.getAsset(),
                            (canvas.getWidth() / 2) - (GangPlacer.this.frameSprite.getFrameWidth() / 2) - 5,
                            53);

                    // Because the canvas equals the sprite's frame size, the centring terms are 0.
                    // Only SOUTH moves, drawn at x -10; every other orientation is drawn at (0,0).
                    sprite.draw(canvas,
                            ((canvas.getWidth() - sprite.getFrameWidth()) / 2) - (orientation.equals(Orientation.SOUTH) ? 10 : 0),
                            (canvas.getHeight() - sprite.getFrameHeight()) / 2,
                            null);
                    PlacedSprite placedSprite = new PlacedSprite(canvas);
                    // Cached before the callback runs, so a nested loadSprite call for the same
                    // orientation finds the entry.
                    GangPlacer.this.spritesByOrientation.put(orientation, placedSprite);
                    if (callback != null) {
                        callback.perform(placedSprite);
                    }
                }
            });
            return false;
        } else {
            if (callback != null) {
                callback.perform(placedSprite);
            }
            return true;
        }
    }

    /**
     * Draws an owned canvas at a fixed offset from the viewport origin, so it stays in place on
     * screen as the viewport moves. Offsets default to 0 until they are set.
     */
    public static class PlacedSprite implements Drawable {
        private ICanvas canvas;
        private int offsetX;
        private int offsetY;

        public PlacedSprite(ICanvas canvas) {
            this.canvas = canvas;
        }

        public void setOffsetY(int offsetY) {
            this.offsetY = offsetY;
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        public void setOffsetX(int offsetX) {
            this.offsetX = offsetX;
        }

        @Override
        public int getDepth() {
            return DrawableUtil.getDrawableY(this);
        }

        public void dispose() {
            // Releases the canvas through the image manager; the sprite should not be drawn after
            // this.
            MapScreen.getGameEngine().getImageManager().clearCanvas(this.canvas);
        }

        @Override
        public int getHeight() {
            return this.canvas.getHeight();
        }

        @Override
        public int getWidth() {
            return this.canvas.getWidth();
        }

        @Override
        public int getX() {
            // For the cursor, offsetX is the click x minus half the canvas width, so the sprite is
            // centred on the click.
            return PrivabexEngineCoreLoader.getInstance().getViewportX() + this.offsetX;
        }

        @Override
        public int getY() {
            return PrivabexEngineCoreLoader.getInstance().getViewportY() + this.offsetY;
        }

        @Override
        public void appendIdentity(StringBuilder builder) {
        }

        @Override
        public void draw(ICanvas canvas, int screenX, int screenY, Rectangle screenBounds, int canvasX, int canvasY) {
            // Copies the owned canvas to the target at the screen position the engine passes in.
            CanvasDrawer.drawCanvasAt(this.canvas, canvas, screenX, screenY, screenBounds);
        }
    }

    /**
     * Holder for two strings. onClick passes three of these, as count, points and spawnPoints, on
     * to the route window.
     */
    static class StringPair {
        String count;
        String points;

        public StringPair(String count, String points) {
            this.count = count;
            this.points = points;
        }
    }

    /**
     * Placement window with a sprite preview, help text and a button. Its constructor builds the
     * layout and starts loading the sprite; onShow runs each time it appears, including each
     * return after a timed message.
     */
    static class PlacementDialog extends FramedWindow {
        /**
         * Back reference used to reach the placer's gangster from the button, and clearCursor from
         * onShow.
         */
        private GangPlacer owner;

        public PlacementDialog(final GangPlacer gangPlacer, final Callback completionCallback, Sprite sprite, final CallbackParam<PlacementDialog> onLoadDialog) {
            super(null, (short) 50, (short) 80);
            this.owner = gangPlacer;
            // With dismiss-on-touch off, the window closes only through its button, onClick or
            // dispose.
            setDismissOnTouch(false);
            LayoutElement.LayoutContainer wrapper = new StackLayout();
            LayoutElement.LayoutContainer layout = new HorizontalLayout();
            // Holds the loading spinner at first. ConditionalLoadTask receives this wrapper,
            // together with the sprite and onLoadDialog, when the load finishes.
            final StackLayout tmpWrapper = new StackLayout();
            layout.add(tmpWrapper);
            layout.add(new LayoutElement.Spacer(20, 1));
            // The first word of the help text depends on MapScreen.hasOfflineAccess; the rest of
            // the sentence is the same in both cases.
            TextElement helpText = new TextElement(new StringBuilder()
                    .append(MapScreen.hasOfflineAccess()
                    ? new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(111.0F), 'u',
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F)})
                    : new String(new char[]{'C', (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(99.0F), (char) Math.abs(107), ' '}))
                    .append(new String(new char[]{' ', (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(99), 'h', 'o', (char) (int) Math.abs(111.0), (char) Math.abs(115),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), 'w', 'o', (char) (int) Math.abs(114.0F), 'k',
                    'e', (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(112.0F), 'o',
                    (char) (int) Math.abs(115.0F), 'i', 't', 'i', (char) (int) Math.abs(111.0F), 'n',
                    (char) (int) Math.abs(46L)})).toString());
            layout.add(helpText);
            wrapper.add(layout);
            TextButton okButton = new TextButton(new String(new char[]{(char) Math.abs(67),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), (char) Math.abs(99), 'e',
                    (char) Math.abs(108)}), 100, null);
            wrapper.add(new LayoutElement.Spacer(1, 10));
            // The button is wrapped and aligned on its own row, below a 10-pixel spacer.
            LayoutElement okWrapper = new LayoutElement.DialogWrapper(okButton);
            okWrapper.setHAlign(110);
            wrapper.add(okWrapper);
            setLayout(wrapper);
            okButton.setListener(new Callback() {
                @Override
                public void perform() {
                    // The hide callback is set before removeFromScreen, so the window is disposed
                    // once it has hidden and not while it is still shown.
                    PlacementDialog.this.setHideCallback(new Callback() {
                        @Override
                        public void perform() {
                            PlacementDialog.this.dispose();
                        }
                    });
                    PlacementDialog.this.removeFromScreen();
                    // completionCallback is called without a null check, so open must be given a
                    // non-null callback.
                    completionCallback.perform();
                    // Drops any position ordered earlier, so closing the window leaves the
                    // gangster without a pending target.
                    if (PlacementDialog.this.owner.gangster.hasOrderedPosition()) {
                        PlacementDialog.this.owner.gangster.clearOrderedPosition();
                    }
                }
            });

            // The spinner fills the preview slot until the sprite load completes.
            tmpWrapper.add(LoadingSpinner.getInstance());
            sprite.loadWithCallback(new ConditionalLoadTask(this, sprite, tmpWrapper, onLoadDialog));
        }

        @Override
        public void onShow() {
            // Each time the window appears, the previous cursor and south copies go to the engine,
            // and the map screen is marked busy.
            this.owner.clearCursor();
            MapScreen.getInstance().setBusy(true);
        }
    }
}
