/*
 * Core game-client logic for pausing and resuming, framing the camera around an arrest, gating
 * autosaves, switching map sectors, turning clicks into moves and drawing or holstering the
 * player's weapon. The boolean firstFrame doubles as the engine's own paused flag: setPausedState
 * sets it, togglePaused reads it to choose a direction, and performEngineActions skips all
 * per-frame actions while it is true. Since firstFrame starts true, nothing in engineActions runs
 * until the first unpause. Most methods work on the shared map, viewport and player, and several
 * check MultiplayerManager to behave differently inside a session or while online. Sector changes
 * and click-to-move finish asynchronously through timers and pathfinder callbacks rather than
 * within the call.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.general.GamePausedEvent;
import privabex.engine.client.event.general.GameUnpausedEvent;
import privabex.engine.client.event.general.SectorChangedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinder.PathFinderThrottled;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.sprite.CursorSprite;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpeechBubbleNew;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.BasicLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.TestFunctions;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GameTimers;
import privabex.engine.client.util.timer.GametimeTracker;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {
    private static final Integer ONE = 1;
    private int frameCounter;
    private GameUi joypad;
    private boolean joypadEnabled;
    private Position lastPosition;
    private boolean loaded;
    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    DashboardPanel dashboardPanel;
    private EngineAction[] engineActions;
    private QuickMessageDialog quickMessageDialog;
    private Tutorial tutorial;
    private TutorialHitTarget.TutorialTarget tutorialTarget;
    private DashboardV4 dashboard;
    private MiniMap miniMap;
    private WeaponSelector weaponSelector;
    private LoadedImage loadedImage;
    private FontDrawable fontDrawable;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private PauseDialog pauseDialog;
    private boolean active2;
    private boolean active3;
    /**
     * Animated drawables grouped by type; the SPEECHBUBBLE list is iterated under its own monitor,
     * so other code touching these lists is expected to synchronize on the list too.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    private List<AdhocEngineAction> adhocActions = new ArrayList<>();
    private JobEngine jobEngine = new JobEngine();
    /**
     * Measures game time for the 30000 threshold in tryAutoSave unless bypassTimer is set.
     */
    private GametimeTracker gametimeTracker = new GametimeTracker(false);
    boolean firstFrame = true;
    private int selectedIndex = -1;
    private int hoveredIndex = -1;
    /**
     * Cache reused and returned by getRemotePlayersNear; callers receive this same list object,
     * which is cleared and refilled on the next refresh.
     */
    List<RemotePlayer> remotePlayers = new ArrayList<>();
    /**
     * Limits how often getRemotePlayersNear rebuilds its cache; between refreshes the previous
     * result is returned unchanged.
     */
    private Throttle dealerThrottle = new Throttle(1000);
    private Position lastPosition2 = new Position(0, 0);
    List<MapArea> mapAreas = new ArrayList<>();
    private MapInstanceAbstract map;
    private MapCamera viewport;
    private DialogManager dialogManager;
    private HumanPlayer player;
    private CursorSprite cursorSprite;
    private boolean assetsLoading;
    /**
     * Time the game was last paused; stays 0 until the first pause, so no GameUnpausedEvent fires
     * before that.
     */
    long startTime;
    private boolean loadingComplete;

    public void refreshPauseDialogCount() {
        // The update runs later on the game thread, not within this call; it passes the number of
        // inventory items to the pause dialog.
        PrivabexEngineCoreLoader.getInstance().runOnGameThread(new VoidCallback() {
            @Override
            public void perform() {
                pauseDialog.updateProfileLevel(player.getInventory().getItems().size());
            }
        });
    }

    /**
     * Moves the camera so the officer and the farthest suspect are both framed. The viewport is
     * moved only when the computed rectangle contains the officer and either the player is the
     * target or the rectangle also contains the player.
     */
    public void adjustViewportForArrest(AbstractPlayer officer, AbstractPlayer target, List<AbstractPlayer> accomplices) {
        AbstractPlayer farthest;
        // A lone arrest of the player needs no distance search: the player is the only suspect.
        if (accomplices.isEmpty() && target.equals(getPlayer())) {
            farthest = target;
        } else {
            /// frame the officer together with whichever suspect is farthest away
            int maxDistance = GeometryUtil.distance(officer.getX(), officer.getY(), target.getX(), target.getY());
            farthest = target;
            for (AbstractPlayer accomplice : accomplices) {
                int distance = GeometryUtil.distance(officer.getX(), officer.getY(), accomplice.getX(), accomplice.getY());
                if (distance > maxDistance) {
                    farthest = accomplice;
                    maxDistance = distance;
                }
            }
            // A player who is neither target nor accomplice but stands farther from the officer
            // than every suspect is framed instead.
            if (!target.equals(getPlayer()) && GeometryUtil.distance(officer.getX(), officer.getY(), getPlayer().getX(), getPlayer().getY()) > maxDistance) {
                farthest = getPlayer();
            }
        }
        int xDistance = farthest.getX() - officer.getX();
        int yDistance = farthest.getY() - officer.getY();
        // Centre halfway between officer and suspect, measured from the officer's anchor. Integer
        // division truncates toward zero, so a distance of -490 gives a half of -245.
        int centerX = officer.getAnchorX() + xDistance / 2;
        int centerY = officer.getAnchorY() + yDistance / 2;
        int viewportX = centerX - viewport.getWidth() / 2;
        int viewportY = centerY - viewport.getHeight() / 2;
        // For distances over 400, one viewport edge is aligned with the suspect instead of
        // centring. Example going right: width 800, officer anchor 1000 and x 990, suspect x 1500
        // and width 40 give centerX 1255 and viewportX 855; the gap 855+800-1540 = 115 makes
        // centerX 1140, so the new viewport runs from 740 to 1540 and ends at the suspect's right
        // edge.
        if (Math.abs(xDistance) > 400) {
            Logger2.info("Adjusting new viewport X position to center police officer");
            if (farthest.getAnchorX() > officer.getAnchorX()) {
                Logger2.info("Suspect is right of officer");
                centerX -= viewportX + viewport.getWidth() - (farthest.getX() + farthest.getWidth());
            } else {
                Logger2.info("Suspect is left of officer");
                // Going left, the viewport's left edge lands on the suspect's x: a suspect at 500
                // with the same officer gives centerX 755 and viewportX 355, and adding 145 yields
                // 900, so the new viewport starts at 500.
                centerX += farthest.getX() - viewportX;
            }
        }
        int newViewportX = centerX - viewport.getWidth() / 2;
        // Same edge alignment vertically, with a threshold of 280 instead of 400.
        if (Math.abs(yDistance) > 280) {
            Logger2.info("Adjusting new viewport Y position to center police officer");
            int newCenterY;
            if (farthest.getAnchorY() > officer.getAnchorY()) {
                Logger2.info("Suspect is below officer");
                newCenterY = centerY - (viewportY + viewport.getHeight() - (farthest.getY() + farthest.getHeight()));
            } else {
                Logger2.info("Suspect is above officer");
                newCenterY = centerY + (farthest.getY() - viewportY);
                // Space between the officer's bottom edge and the bottom of the unadjusted
                // viewport; when positive, the centre is lowered by that amount capped at the
                // dashboard height.
                int overlap = viewportY + viewport.getHeight() - (officer.getY() + officer.getHeight());
                if (overlap > 0) {
                    Logger2.info("Subtracting " + overlap + " from new viewport position to keep clear of dashboard");
                    newCenterY -= Math.min(overlap, dashboard.getHeight());
                }
            }
            viewportY = newCenterY - viewport.getHeight() / 2;
        }
        Rectangle newViewport = new Rectangle(newViewportX, viewportY, viewport.getWidth(), viewport.getHeight());
        // If the officer would fall outside the frame the camera stays put; an error is reported
        // only when the player is involved in the arrest.
        if (!newViewport.contains(officer.getPositionRectangle())) {
            if (target.equals(getPlayer()) || accomplices.contains(getPlayer())) {
                reportError("Calculated viewport for arrest [" + newViewportX + "/" + viewportY + ", " + viewport.getWidth() + "x" + viewport.getHeight()
                        + "] does not contain the police officer [" + officer + "], target = [" + target
                        + "] (accomplices = " + accomplices.size() + ")");
            }
        } else {
            Logger2.info("New viewport calculated, from " + viewport.getX() + "/" + viewport.getY() + " to " + newViewportX + "/" + viewportY + " (xdistance = "
                    + xDistance + ", ydistance = " + yDistance + ")");
            // Reported but not blocking: when the player is the target, the viewport below is
            // still repositioned.
            if (!newViewport.contains(getPlayer().getPositionRectangle()) && target.equals(getPlayer())) {
                reportError("Calculated viewport for arrest [" + newViewportX + "/" + viewportY + ", " + viewport.getWidth() + "x" + viewport.getHeight()
                        + "] does not contain the player [" + officer + "], target = [" + target + "] (accomplices = "
                        + accomplices.size() + ")");
            }
            // Bystander arrests move the camera only if the player stays visible.
            if (target.equals(getPlayer()) || newViewport.contains(getPlayer().getPositionRectangle())) {
                Logger2.info("Repositioning viewport");
                viewport.setPosition(new Position(newViewportX, viewportY));
                // Speech of everyone except police is dropped so only the arrest dialogue remains
                // on screen.
                List<Drawable.DrawableAnimatedAndRemovable> bubbles = animatedDrawables.get(Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType.SPEECHBUBBLE);
                if (bubbles != null) {
                    List<Drawable.DrawableAnimatedAndRemovable> toRemove = new ArrayList<>();
                    synchronized (bubbles) {
                        // The unchecked cast assumes every SPEECHBUBBLE entry is a
                        // SpeechBubbleNew; any other type would throw ClassCastException here.
                        for (SpeechBubbleNew bubble : (List<SpeechBubbleNew>) (List) bubbles) {
                            // A speaker is kept if it is a Police instance or its sprite name
                            // contains police.
                            if (!(bubble.getAnchorPlayer() instanceof Police) && !bubble.getAnchorPlayer().getSpriteName().contains("police")) {
                                Logger2.info("Removing other speech on arrest: " + bubble.getText());
                                toRemove.add(bubble);
                            }
                        }
                    }
                    // Bubbles are collected first and removed after the loop, outside the lock, so
                    // the list is not modified while it is being iterated.
                    for (Drawable.DrawableAnimatedAndRemovable removable : toRemove) {
                        removeAnimatedDrawable(removable);
                    }
                }
            }
        }
    }

    public int getRoundCounter() {
        return frameCounter;
    }

    /**
     * Each guard returns silently, so the caller cannot tell whether anything ran. Offline nothing
     * happens at all; the work is handed to reloadGameState only when online.
     */
    public void tryAutoSave(boolean forced, boolean bypassTimer) {
        if (!getPlatform().isActive()) {
            return;
        }
        if (PrivabexEngineCoreLoader.getInstance().isInMenu()) {
            return;
        }
        if (MultiplayerManager.getInstance().getSession() != null) {
            return;
        }
        if (MultiplayerManager.getInstance().isOnline()) {
            // forced lifts only the paused restriction; all later guards still apply.
            if (!forced && PrivabexEngineCoreLoader.getInstance().isPaused()) {
                return;
            }
            if (!player.getFights().isEmpty()) {
                return;
            }
            if (player.getPosition().hasVelocity()) {
                return;
            }
            // Needs 45000 of play time, 10000 milliseconds since the player's last combat and,
            // unless bypassTimer is set, 30000 on the game-time tracker.
            if (PrivabexEngineCoreLoader.getInstance().getPlayTime() < 45000) {
                return;
            }
            if (PrivabexEngineCoreLoader.getClock().currentTimeMillis() - player.getLastCombatTime() < 10000) {
                return;
            }
            if (!bypassTimer && gametimeTracker.getElapsedTime() < 30000) return;
            reloadGameState();
        }
    }

    /**
     * Only the arguments given on a refreshing call matter; a call with different coordinates
     * before the throttle is ready again gets the list built for the earlier position.
     */
    public List<RemotePlayer> getRemotePlayersNear(int x, int y) {
        if (dealerThrottle.isReady()) {
            remotePlayers.clear();
            for (RemotePlayerAbstract p : map.getRemotePlayers().values()) {
                if (p instanceof RemotePlayer) {
                    RemotePlayer t = (RemotePlayer) p;
                    // Remote players whose worker status is set are left out, as are remote
                    // entries that are not RemotePlayer instances.
                    if (t.getWorkerStatus() == null && p.isInVicinityOf(x, y)) {
                        remotePlayers.add(t);
                    }
                }
            }
        }
        return remotePlayers;
    }

    /**
     * Pauses without the pause dialog, shows an Entering area dialog, and after 500 first saves
     * the game when not in a session, then switches sector, reloads the map and, after another
     * 500, unpauses and announces the change. The whole sequence completes asynchronously after
     * this method returns.
     */
    public void changeMapSector(final Rectangle newSector) {
        Logger2.info("Changing map sector");
        // Switching to the same bounds is rejected with IllegalStateException before anything is
        // paused or shown.
        if (map.getBounds2().equals(newSector)) {
            throw new IllegalStateException("Trying to change map sector but new sector is same as old one [" + newSector + "]");
        }
        // Passing true here keeps the pause dialog hidden, because setPausedState shows it only
        // when that flag is false.
        setPausedState(true, true);
        final BaseDialog dialog = new BaseDialog(new BasicLayout(new TextElement("Entering area...")));
        dialog.setDarkness(true);
        dialog.show();
        final VoidCallback callback = new VoidCallback() {
            @Override
            public void perform() {
                // The old bounds must be read before switchSector replaces them, since
                // SectorChangedEvent reports both.
                final Rectangle currentSector = map.getBounds2();
                map.switchSector(newSector);
                PrivabexEngineCoreLoader.getInstance().loadMap(map, new VoidCallback() {
                    @Override
                    public void perform() {
                        getPlatform().newTimer(new Timer.TimerRunnable() {
                            @Override
                            public void run(Timer timer) {
                                setPaused(false);
                                dialog.hideDialog();
                                EventBus.fire(new SectorChangedEvent(currentSector, newSector));
                            }
                        }).schedule(500);
                    }
                });
            }
        };
        getPlatform().newTimer(new Timer.TimerRunnable() {
            @Override
            public void run(Timer timer) {
                if (MultiplayerManager.getInstance().getSession() == null) {
                    // Single player saves first and continues through the callback; in a session
                    // there is no save and the sector switch starts at once.
                    saveGameState(false, callback, false, true);
                } else {
                    callback.perform();
                }
            }
        }).schedule(500);
    }

    void refreshDashboard() {
        // The field is read once so the null check and the update act on the same reference.
        DashboardPanel panel = dashboardPanel;
        if (panel != null) {
            panel.update();
        }
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public void setPaused(boolean paused) {
        setPausedState(paused, false);
    }

    /**
     * Converts a screen click into a move. Success adds a marker at once when the outcome is
     * known; when the pathfinder is needed success stays null and the marker is added by its
     * callback instead.
     */
    void handleMoveClick(int eventX, int eventY) {
        int pathofs = getElevationOffsetAt(eventX, eventY);
        // Vertical gap between the elevation-adjusted path y and the clicked map y, passed on to
        // the move marker.
        int elevationDiff = pathofs - (eventY + viewport.getY());
        Boolean success;
        // A result of -1 from getElevationOffsetAt means no walkable spot, so a failed marker is
        // shown.
        if (pathofs == -1) {
            success = Boolean.FALSE;
        } else {
            // Shifts from the centre of the player's footprint to the clicked point; the footprint
            // moved by these shifts is the proposed target.
            int shiftx = viewport.getX() + eventX - (getPlayer().getFootprint().getX() + getPlayer().getFootprint().getWidth() / 2);
            int shiftyFoot2 = pathofs - (getPlayer().getFootprint().getY() + getPlayer().getFootprint().getHeight() / 2);
            Rectangle footprint = getPlayer().getFootprint();
            Rectangle proposedRoundedTarget = new Rectangle(footprint.getX() + shiftx, shiftyFoot2 + footprint.getY(), getPlayer().getFootprint().getWidth(), getPlayer().getFootprint().getHeight());
            final MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
            if (!query.isOffAccessibleMapOrOutofBounds(proposedRoundedTarget.getX(), proposedRoundedTarget.getY(), getPlayer().getFootprint().getWidth(), getPlayer().getFootprint().getHeight(), getPlayer(), null)) {
                // Online moves are sent as a relative shift; the marker reflects only whether the
                // request was accepted.
                if (getPlayer().isOnline()) {
                    success = (getPlayer().requestMove(new Position(shiftx, shiftyFoot2)) ? Boolean.TRUE : Boolean.FALSE);
                } else {
                    // Any pending multiplayer request is cancelled before the player moves
                    // locally.
                    if (MultiplayerManager.getInstance().getPendingRequest() != null) {
                        MultiplayerManager.getInstance().cancelPending();
                    }
                    // A clear straight line becomes a two-waypoint route from the footprint to the
                    // target, with no pathfinding.
                    boolean obstructed = query.isPathObstructedCurrently(getPlayer().getFootLocationX(), getPlayer().getFootLocationY(), getPlayer().getElevation(), proposedRoundedTarget.getX(), proposedRoundedTarget.getY(), query.getElevationAbsoluteForPoint(proposedRoundedTarget.getX(), proposedRoundedTarget.getY()), getPlayer().getFootprint().getWidth(), getPlayer().getFootprint().getHeight(), true, getPlayer());
                    if (!obstructed) {
                        success = Boolean.TRUE;
                        List<Route.WayPoint> wlist = new ArrayList<Route.WayPoint>();
                        wlist.add(new Route.WayPoint(getPlayer().getX() + getPlayer().getFootprint().getX(), getPlayer().getY() + getPlayer().getFootprint().getY()));
                        wlist.add(new Route.WayPoint(proposedRoundedTarget.getX(), proposedRoundedTarget.getY()));
                        final Route route = new Route(wlist);
                        getPlayer().setCurrentRoute(route);
                    } else {
                        Logger2.info("Obstructed path, using route finder");
                        success = null;
                        final int pathofs2 = pathofs;
                        PathFinderThrottled.getInstance().findPath(footprint.getX() + getPlayer().getX(), getPlayer().getY() + footprint.getY(), proposedRoundedTarget.getX(), proposedRoundedTarget.getY(), getPlayer(), true, new CallbackParam<PathFinderThrottled.RouteResult>() {
                            @Override
                            public void perform(final PathFinderThrottled.RouteResult rr) {
                                // A busy pathfinder is treated like no route: the current route is
                                // cleared and a failed marker shown.
                                List<Route.WayPoint> wa = rr.isPathfinderBusy() ? null : rr.getRoute();
                                final Route routeFound = wa != null ? new Route(wa) : null;
                                getPlayer().setCurrentRoute(routeFound);
                                if (routeFound != null) {
                                    // Marker y is offset by 7 from the path position, matching the
                                    // synchronous marker below.
                                    addMoveMarker(eventX + viewport.getX(), pathofs2 + 7, elevationDiff, true);
                                } else {
                                    addMoveMarker(eventX + viewport.getX(), pathofs2 + 7, elevationDiff, false);
                                }
                            }
                        }, false);
                    }
                    // Movement tutorial steps are marked done only for offline moves, whether or
                    // not the path was clear.
                    tutorial.getMouseMovementPopup().setCompleted();
                    tutorial.getTouchMovementPopup().setCompleted();
                }
            } else {
                success = Boolean.FALSE;
            }
        }
        if (success != null) {
            addMoveMarker(eventX + viewport.getX(), pathofs + 7, elevationDiff, success);
        }
    }

    public TutorialHitTarget.TutorialTarget getTutorialTarget() {
        return tutorialTarget;
    }

    /**
     * Both branches check the loader's paused state, so repeating the current state does nothing.
     * The pause dialog is shown only when showPauseDialog is false.
     */
    public void setPausedState(boolean paused, boolean showPauseDialog) {
        // In an active multiplayer session the game is never actually paused; only the pause
        // dialog is shown or hidden and timers keep running.
        if (MultiplayerManager.getInstance().getActiveSession() != null && !PrivabexEngineCoreLoader.getInstance().isPaused()) {
            if (paused) {
                if (pauseDialog != null && !showPauseDialog) {
                    pauseDialog.show();
                }
            } else if (!paused) {
                if (pauseDialog != null) {
                    pauseDialog.hideDialog();
                }
            }
            return;
        }
        if (paused && !PrivabexEngineCoreLoader.getInstance().isPaused()) {
            GameTimers.pause();
            firstFrame = true;
            // Recorded so resuming can report how long the pause lasted.
            startTime = System.currentTimeMillis();
            EventBus.fire(new GamePausedEvent());
            if (pauseDialog != null && !showPauseDialog) {
                pauseDialog.show();
            }
            if (!isTouchScreen()) {
                PrivabexEngineCoreLoader.getInstance().setCursor(PrivabexEngineCoreLoader.MouseCursor.NORMAL);
            }
            // Queued dialogs are shown only once the game is paused.
            dialogManager.showNextQueued();
        } else if (!paused && PrivabexEngineCoreLoader.getInstance().isPaused()) {
            GameTimers.resume();
            firstFrame = false;
            if (startTime > 0) {
                EventBus.fire(new GameUnpausedEvent(System.currentTimeMillis() - startTime));
            }
            if (pauseDialog != null) {
                DialogManager.getInstance().close(pauseDialog);
            }
            if (getPlayer() != null) {
                Logger2.info("player position x=" + getPlayer().getX() + ", y=" + getPlayer().getY() + ", state = " + getPlayer().getState());
                if (!isTouchScreen()) {
                    // Restores the cursor to match the weapon state: progress while drawing or
                    // holstering, crosshairs when drawn, otherwise unchanged.
                    if (getPlayer().isWeaponDrawing() || getPlayer().isWeaponHolstering()) {
                        PrivabexEngineCoreLoader.getInstance().setCursor(PrivabexEngineCoreLoader.MouseCursor.PROGRESS);
                    } else if (getPlayer().isWeaponDrawn()) {
                        PrivabexEngineCoreLoader.getInstance().setCursor(PrivabexEngineCoreLoader.MouseCursor.CROSSHAIRS);
                    }
                }
            }

            if (TestFunctions.getTestContext() != null) {
                TestFunctions.getTestContext().resumeRendering();
            }
        }
    }

    public void toggleWeaponDrawn() {
        toggleWeaponDrawnFor(null);
    }

    public void togglePaused() {
        // firstFrame is true while paused, so this flips the current state; it starts true, so the
        // first toggle unpauses.
        if (firstFrame) {
            setPaused(false);
        } else {
            setPaused(true);
        }
    }

    /**
     * Holsters if drawn and allowed, draws if holstered and allowed, and otherwise does nothing. A
     * non-null target skips the search for characters in sight, and startAttack then receives a
     * null list.
     */
    public void toggleWeaponDrawnFor(AbstractPlayer target) {
        // The map query is cached on first use and reused afterwards.
        if (mapQuery2 == null) mapQuery2 = map.getQuery();

        boolean playerWasWeaponDrawn = getPlayer().isWeaponDrawn();
        List<AbstractPlayer> charactersInSight = null;
        int sum = 0;
        if (playerWasWeaponDrawn && getPlayer().canHolsterWeapon()) {
            Logger2.info("Player holstering weapon");
            getPlayer().setTarget(null);
            setWeaponDrawn(false);

            weaponSelector.setHighlighted(false);
            if (joypadEnabled) {
                this.joypad.setVisible(false, ONE);
            }
        } else if (!getPlayer().isWeaponDrawn() && getPlayer().canDrawWeapon()) {
            Logger2.info("Player drawing weapon");
            if (MultiplayerManager.getInstance().getPendingRequest() != null) {
                MultiplayerManager.getInstance().cancelPending();
            }
            if (target == null) {
                charactersInSight = getPlayer().getCharactersInSight(true);
            }
            // sum is never changed, so 0 is logged when no sight list was built.
            Logger2.info("Characters in sight = " + (charactersInSight != null ? charactersInSight.size() : sum));
            if (charactersInSight != null) {
                for (Iterator<AbstractPlayer> iterator = charactersInSight.iterator(); iterator.hasNext(); ) {
                    final AbstractPlayer candidate = iterator.next();
                    // Keeps only living characters within fighting range that are potential
                    // enemies or friendly.
                    if (candidate.isDead() || (!getPlayer().isPotentialEnemy(candidate) && !getPlayer().isFriendly(candidate)) || !candidate.isInFightingRange(getPlayer())) {
                        iterator.remove();
                    }
                }
            }

            // Removes from the viewport character list every non-enemy, every human player, each
            // character already in sight, and each AI that is in the group of an Enemy in sight.
            for (Iterator<AbstractPlayer> iterator = mapQuery2.getCharactersIntersectingViewport().iterator(); iterator.hasNext(); ) {
                AbstractPlayer candidate = iterator.next();
                if (!getPlayer().isPotentialEnemy(candidate) || candidate instanceof HumanPlayer
                        || (charactersInSight != null && charactersInSight.contains(candidate))) {
                    iterator.remove();
                } else if (charactersInSight != null && candidate instanceof AI) {
                    boolean inSight = false;
                    for (AbstractPlayer candidate2 : charactersInSight) {
                        if (candidate2 instanceof Enemy) {
                            Enemy enemy = (Enemy) candidate2;
                            if (enemy.getGroup() != null && enemy.getGroup().contains((AI) candidate)) {
                                inSight = true;
                                break;
                            }
                        }
                    }
                    if (inSight) {
                        iterator.remove();
                    }
                }
            }
            getPlayer().startAttack(charactersInSight, target);
            setWeaponDrawn(true);

            if (joypadEnabled) {
                this.joypad.setVisible(true, ONE);
                if (lastPosition == null) {
                    // The default joypad spot is bottom left: a 200x200 joypad in a 600-high
                    // viewport sits at 130/450. The first value is kept and reused on later draws.
                    lastPosition = new Position(joypad.getWidth() / 2 + 30, viewport.getHeight() - 50 - joypad.getHeight() / 2);
                }
                joypad.setPosition(lastPosition.getX(), lastPosition.getY());
            }
        }
    }

    public boolean hasPendingAction() {
        return cursorSprite.getSelected() != null;
    }

    void performEngineActions() {
        // No actions run while paused, including before the first unpause.
        if (firstFrame) return;
        // Actions run in array order; the first exception is wrapped with that action's
        // description and stops the rest for this call.
        for (int i = 0; i < engineActions.length; i++) {
            try {
                engineActions[i].perform();
            } catch (Exception ex) {
                throw new RuntimeException("Error executing engine action '" + engineActions[i].description + "'", ex);
            }
        }
    }

    public void setRendering(boolean renderMode) {
        getPlatform().setRenderingEnabled(renderMode);
    }

    public void hideContinueButton() {
        Logger2.info("Hiding continue button (text = [" + fontDrawable + "])");
        // The overlay is removed once and the field cleared, so later calls only log.
        if (fontDrawable != null) {
            PrivabexEngineCoreLoader.getInstance().removeOverlay(fontDrawable);
            fontDrawable = null;
        }
    }

    void saveCurrentPlayer() {
        // Runs only outside a multiplayer session and when no tutorial is due.
        if (MultiplayerManager.getInstance().getSession() == null && !shouldShowTutorial()) {
            map.populateVehicles(player);
        }
    }

    /**
     * Drawing or holstering is applied through toggleDashboard with no extra argument.
     */
    public void setWeaponDrawn(boolean drawWeapon) {
        toggleDashboard(drawWeapon, null);
    }
}
