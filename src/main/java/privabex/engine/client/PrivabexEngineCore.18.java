/*
 * Builds, once per frame, the list of everything the renderer should draw, and advances most
 * animations as it goes. collectDrawables reads players, vehicles, props and powerlines through a
 * cached map query for the current viewport. It refreshes dashboard readouts only when the
 * player's values differ from cached copies, and it decides which property icons, navigation
 * pointers and road cursor are visible. Items that must be held back are put into a separate
 * deferred list supplied by the caller. The remaining methods are small accessors and delegations
 * over the same state.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyIcon;
import privabex.engine.client.sprite.RectangleDrawable;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.sprite.SpriteLayer;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.PropertyDialog;
import privabex.engine.client.ui.dialog.hints.Hints;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobMarker;
import privabex.engine.client.ui.job.JobMarkerArrow;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * Core engine logic of the client: holds the game state and collects what is drawn each frame.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    private static final Integer ONE = Integer.valueOf(1);
    private boolean cancelled;
    private boolean awaitingResponse;
    private long lastFrame;
    private GameUi joypad;
    private boolean joypadEnabled;
    private Position lastPosition;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private boolean assetsLoading;
    DashboardPanel dashboardPanel;
    private EngineAction[] engineActions;
    private Tutorial tutorial;
    private TutorialHitTarget.TutorialTarget tutorialTarget;
    private DashboardV4 dashboard;
    private MiniMap miniMap;
    private WeaponSelector weaponSelector;
    private ICanvas canvas;
    private GearSelector gearSelector;
    private CharacterPopup characterPopup;
    private ICanvas overlayCanvas;
    private MessagePopup messagePopup;
    private FontDrawable fontDrawable;
    private long inactivityTicks;
    private ICanvas overlayCanvas2;
    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private long lastEventTime;
    private long currentTick;
    private int countA;
    private int countB;
    PlacementCanvas placementCanvas;
    private NotificationOnline notificationOnline;
    private PauseDialog pauseDialog;
    private Box2D physicsWorld;
    private boolean paused;
    private SpriteLayer effectsManager;
    private boolean active3;
    private AbstractPlayer activePlayer;
    /**
     * Maps each animation type to its live drawables. collectDrawables locks this map and then
     * each list while it iterates, so code that changes them must take the same locks.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    private List<AdhocEngineAction> adhocActions = new ArrayList<>();
    private List<TargetInfo> onlineDealers = new ArrayList<>();
    private List<Police.Arrest> arrests = new ArrayList<>();
    private Map<Property, Long> propertyValues = new HashMap<>();
    private JobTracker jobTracker = new JobTracker();
    private GametimeTracker gametimeTracker = new GametimeTracker(false);
    private GametimeTracker gametimeTracker2 = new GametimeTracker(false);
    private List<Drawable> drawables = new ArrayList<>();
    /**
     * While true, most animate, advance and frameCycle calls in collectDrawables are skipped,
     * though items are still added. The dashboard, weapon selector, gear selector and vehicle
     * overlays are advanced regardless.
     */
    boolean firstFrame = true;
    /**
     * Holds the last cash value pushed to the dashboard. Starting at -1 makes the first comparison
     * differ unless the live value is itself -1.
     */
    private int cachedCash = -1;
    /**
     * Holds the last drugs value pushed to the dashboard, not a selection index. It is compared
     * and refreshed like cachedCash.
     */
    private int selectedIndex = -1;
    private int cachedRespect = -1;
    private int cachedHealth = -1;
    /**
     * Holds the last player status counter seen; a change triggers queueDashboardRefresh.
     */
    private int hoveredIndex = -1;
    /**
     * Persistent pointers; collectDrawables copies them into navigationPointers each frame before
     * adding remote-player pointers.
     */
    private List<NavigationPointer> navigationPointers2 = new ArrayList<>();
    private RectangleMutable viewportRectangle = new RectangleMutable();
    /**
     * Rebuilt on every call from navigationPointers2 plus the remote players that qualify.
     */
    private List<NavigationPointer> navigationPointers = new ArrayList<>();
    private Map<Orientation, Sprite2> orientationSprites = new HashMap<>();
    /**
     * Both this and targetPosition are reset to (0, 0) while the player's own vehicle is not
     * driving.
     */
    private Position lastPosition2 = new Position(0, 0);
    private Position targetPosition = new Position(0, 0);
    /**
     * Scratch list of finished animated drawables. They are removed only after iteration over the
     * locked lists has ended, not while those lists are being walked.
     */
    private List<Drawable.DrawableAnimatedAndRemovable> animatedDrawables2 = new ArrayList<>();
    /**
     * Gates respect refreshes. A change seen while it is not ready is kept, because the cache
     * stays stale and the comparison repeats on the next frame.
     */
    private Throttle refreshThrottle = new Throttle(1000);
    /**
     * Refilled by map.collectOverlapping for the viewport on each call and drawn as rectangles.
     */
    private List<Rectangle> blockedAreas = new ArrayList<>();
    List<MapArea> mapAreas = new ArrayList<>();
    private MapInstanceAbstract map;
    private MapCamera viewport;
    private HumanPlayer player;
    private SpriteSelector cursorSprite;
    /**
     * Set when a property icon is requested and cleared when any icon finishes hiding. While it is
     * set, holders without an icon are treated as out of range, so no further icon is requested
     * until a hide completes.
     */
    private boolean cameraMoved;
    long startTime;
    private Timer gameTimer;
    private boolean loaded;

    /**
     * Appends to all three caller-owned lists. players receives the characters in the viewport and
     * is then read by later sections, and deferredDrawables receives items held back from the main
     * list. The errorTracking value marks the section reached; any exception is rethrown as a
     * RuntimeException carrying that number.
     */
    void collectDrawables(PrivabexEngineRenderer.DrawablesList drawablesList, List<AbstractPlayer> players, List<Drawable> deferredDrawables) {
        int showIcon;
        int intersecting;
        // Starts at 1 and is cleared further down unless the player has a vehicle that is driving.
        int driving = 1;
        // identifies the section that failed, reported with the exception
        int errorTracking = 0;
        // The query is created lazily on the first call and reused afterwards, so a later change
        // of map does not replace it here.
        if (this.mapQuery3 == null) {
            this.mapQuery3 = this.map.getQuery();
        }
        for (Drawable drawable : this.drawables) {
            drawablesList.add(drawable);
        }
        // While assets load, only the fixed drawables are returned; nothing is animated or
        // queried.
        if (this.assetsLoading) {
            return;
        }
        try {
            // Each readout is refreshed only when its live value differs from the cached one, and
            // the cache is updated right after. This keeps dashboard work to frames with real
            // changes.
            if (this.dashboard != null) {
                if (this.cachedCash != getPlayer().getCharacter().getCash()) {
                    updateCash();
                    this.cachedCash = getPlayer().getCharacter().getCash();
                }
                if (this.selectedIndex != getPlayer().getCharacter().getDrugs()) {
                    updateDrugs();
                    this.selectedIndex = getPlayer().getCharacter().getDrugs();
                }
                if (this.refreshThrottle.isReady() && this.cachedRespect != getPlayer().getCharacter().getRespect()) {
                    updateRespect();
                    this.cachedRespect = getPlayer().getCharacter().getRespect();
                }
                if (this.cachedHealth != getPlayer().getHealth()) {
                    // A health change triggers queueInput rather than an update method.
                    queueInput();
                    this.cachedHealth = getPlayer().getHealth();
                }
                if (this.hoveredIndex != getPlayer().getStatusCounter()) {
                    queueDashboardRefresh();
                    this.hoveredIndex = getPlayer().getStatusCounter();
                }
                drawablesList.add(this.dashboard);
                drawablesList.add(this.weaponSelector);
                drawablesList.add(this.dashboardPanel);
                // The gear selector is shown only while the player has a vehicle and the loader
                // does not hide it.
                if (!(getPlayer().getVehicle() == null || PrivabexEngineCoreLoader.getInstance().isGearSelectorHidden())) {
                    drawablesList.add(this.gearSelector);
                    this.gearSelector.animate();
                }
                this.dashboard.animate();
                this.weaponSelector.animate();
            }
            errorTracking = 1;
            if (this.placementCanvas != null) {
                drawablesList.add(this.placementCanvas);
                if (this.placementCanvas.getCursorMarker() != null) {
                    drawablesList.add(this.placementCanvas.getCursorMarker());
                }
                if (this.placementCanvas.getPlacementMarker() != null) {
                    drawablesList.add(this.placementCanvas.getPlacementMarker());
                }
            }
            errorTracking = 2;
            // This must come before the prop, player, overhead-info and gossip sections, which all
            // read players.
            players.addAll(this.mapQuery3.getCharactersIntersectingViewport());
            if (this.fontDrawable != null) {
                if (!this.firstFrame) {
                    this.fontDrawable.animate();
                }
                drawablesList.add(this.fontDrawable);
            }
            errorTracking = 3;
            if (getMissionClock() != null) {
                drawablesList.add(getMissionClock());
            }
            errorTracking = 4;
            if (!(this.notificationOnline == null || !this.notificationOnline.isShowing())) {
                drawablesList.add(this.notificationOnline);
                if (!this.firstFrame) {
                    this.notificationOnline.animate();
                }
            }
            errorTracking = 5;
            if (this.joypadEnabled && this.joypad.isShown()) {
                drawablesList.add(this.joypad);
            }
            errorTracking = 6;
            for (VehicleInstance vehicle : this.mapQuery3.getVehiclesIncludePositioningImages(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth(), this.viewport.getHeight())) {
                // Three cases. With no overlay, the vehicle goes only into the main list. With a
                // finished overlay, it goes into both lists. With a running overlay, the overlay
                // is animated and drawn, and the vehicle is deferred only.
                if (vehicle.getOverlayAnimation() == null || vehicle.getOverlayAnimation().isFinished()) {
                    if (!(vehicle.getOverlayAnimation() == null || !vehicle.getOverlayAnimation().isFinished())) {
                        deferredDrawables.add(vehicle);
                    }
                    drawablesList.add(vehicle);
                } else {
                    vehicle.getOverlayAnimation().animate();
                    drawablesList.add(vehicle.getOverlayAnimation());
                    deferredDrawables.add(vehicle);
                }
                // For the player's own vehicle, refresh runs every frame. While it is parked, up
                // to four orientation markers are added, and a null marker for any direction is
                // skipped.
                if (vehicle.equals(getPlayer().getVehicle())) {
                    vehicle.refresh();
                    if (!vehicle.isDriving()) {
                        this.lastPosition2.set(0, 0);
                        this.targetPosition.set(0, 0);
                        Sprite2 northMarker = getVehicleMarker(vehicle, Orientation.NORTH);
                        if (northMarker != null) {
                            drawablesList.add(northMarker);
                        }
                        Sprite2 eastMarker = getVehicleMarker(vehicle, Orientation.EAST);
                        if (eastMarker != null) {
                            drawablesList.add(eastMarker);
                        }
                        Sprite2 southMarker = getVehicleMarker(vehicle, Orientation.SOUTH);
                        if (southMarker != null) {
                            drawablesList.add(southMarker);
                        }
                        Sprite2 westMarker = getVehicleMarker(vehicle, Orientation.WEST);
                        if (westMarker != null) {
                            drawablesList.add(westMarker);
                        }
                    }
                }
                for (VehicleInstance.VehicleDamageSmoke vehicleDamageSmoke : vehicle.getDamageSmoke()) {
                    drawablesList.add(vehicleDamageSmoke);
                }
            }
            errorTracking = 7;
            // Closes the popup once the distance from its centre to the subject's centre exceeds
            // twice the subject's width; for example, a subject 32 wide allows a distance of 64.
            // The menu is still cycled and added for this frame.
            if (DialogManager.getInstance().isOpen(this.characterPopup) && !this.characterPopup.isAnimating()) {
                int x = this.characterPopup.getSubject().getX() + (this.characterPopup.getSubject().getWidth() / 2);
                int y = this.characterPopup.getSubject().getY() + (this.characterPopup.getSubject().getHeight() / 2);
                if (GeometryUtil.distance(this.characterPopup.getLeft() + (this.characterPopup.getWidth() / 2), this.characterPopup.getTop() + (this.characterPopup.getHeight() / 2), x, y) > this.characterPopup.getSubject().getWidth() * 2) {
                    Logger2.log("Subject of character popup is out of range of popup, hiding popup menu");
                    DialogManager.getInstance().close(this.characterPopup);
                }
                if (!this.firstFrame) {
                    this.characterPopup.getMenu().frameCycle();
                }
                drawablesList.add(this.characterPopup.getMenu());
            }
            errorTracking = 8;
            // Moving props are always drawn. A stationary prop is drawn only if its bounds
            // intersect the footprint of some player gathered above.
            for (PropInstance propInstance : this.mapQuery3.getProps(this.viewport.getRectangle(), false, true)) {
                if (!propInstance.isMoving()) {
                    Rectangle clone = propInstance.getBounds();
                    Iterator<AbstractPlayer> it = players.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (clone.intersectsWith(it.next().getPositionRectangleFootprint())) {
                                intersecting = 1;
                                break;
                            }
                        } else {
                            intersecting = 0;
                            break;
                        }
                    }
                    if (intersecting == 0) {
                        continue;
                    }
                }
                if (!this.firstFrame) {
                    propInstance.updateAnimation();
                }
                drawablesList.add(propInstance);
            }
            errorTracking = 9;
            // The player is added here, and the loop below skips it so that it appears only once.
            if (getHumanPlayer() != null) {
                drawablesList.add(getPlayer());
            }
            errorTracking = 10;
            for (AbstractPlayer abstractPlayer : players) {
                // Other characters need a position rectangle inside the viewport, not just a place
                // in the viewport query.
                if (!abstractPlayer.equals(getPlayer()) && this.viewport.getRectangle().intersectsWith(abstractPlayer.getPositionRectangle())) {
                    drawablesList.add(abstractPlayer);
                }
            }
            errorTracking = 11;
            if (this.activePlayer != null) {
                // The effects layer is anchored each frame to the active player's foot location.
                this.effectsManager.setPosition(this.activePlayer.getFootLocationX(), this.activePlayer.getFootLocationY());
                drawablesList.add(this.effectsManager);
                if (!this.firstFrame) {
                    this.effectsManager.animate();
                }
            }
            // An unfinished marker is advanced first, so it may finish within this call. It is
            // deferred when finished, or on iOS touch screens while a weapon is drawn or being
            // drawn; otherwise it goes into the main list.
            if (!this.viewport.getTargetMarker().isFinished()) {
                if (!this.firstFrame) {
                    this.viewport.getTargetMarker().advance();
                }
                if (this.viewport.getTargetMarker().isFinished() || (isTouchScreenIos() && (getPlayer().isWeaponDrawn() || getPlayer().isWeaponDrawing()))) {
                    deferredDrawables.add(this.viewport.getTargetMarker());
                } else {
                    drawablesList.add(this.viewport.getTargetMarker());
                }
            }
            errorTracking = 12;
            // Property icons appear only outside the tutorial, outside a multiplayer mission, and
            // on maps other than the one without properties.
            if (!shouldShowTutorial() && MultiplayerManager.getInstance().getMission() == null && !getMap().getMapName().equals(GameConstants.MAP_WITHOUT_PROPERTIES)) {
                for (MapInstanceAbstract.PropertyIconHolder propertyIconHolder : this.map.getPropertyIconHolders()) {
                    // A property qualifies when it is for sale, owned by the player's character,
                    // or has a pending action.
                    if (propertyIconHolder.getPropertyInstance().getProperty().isForSale() || ((propertyIconHolder.getPropertyInstance().getProperty().getOwner() != null && propertyIconHolder.getPropertyInstance().getProperty().getOwner().getCharacter().equals(getPlayer().getCharacter())) || propertyIconHolder.getPropertyInstance().getPendingAction() != null)) {
                        showIcon = 1;
                    } else {
                        showIcon = 0;
                    }
                    // Holders within 64 units of the viewport on every side are processed. For a
                    // viewport at x=100 with width 200, positions from x=36 to x=364 pass the
                    // horizontal test.
                    if (propertyIconHolder.getPosition().getX() + 64 >= this.viewport.getX() && propertyIconHolder.getPosition().getX() - 64 <= this.viewport.getX() + this.viewport.getWidth() && propertyIconHolder.getPosition().getY() + 64 >= this.viewport.getY() && propertyIconHolder.getPosition().getY() - 64 <= this.viewport.getY() + this.viewport.getHeight()) {
                        PropertyIcon icon = propertyIconHolder.getIcon();
                        // When an icon request is pending and this holder has no icon yet, it
                        // counts as out of range.
                        boolean isInRange = (!this.cameraMoved || icon != null) ? propertyIconHolder.isInRange(getPlayer()) : false;
                        if (icon != null) {
                            if (!this.firstFrame) {
                                // A hidden icon is shown when it qualifies, is in range and no
                                // weapon is out. It is hidden when out of range or while a weapon
                                // is out, and the hide callback clears the pending flag and drops
                                // the icon from its holder.
                                if (showIcon != 0 && isInRange && !getPlayer().isWeaponDrawn() && !getPlayer().isWeaponDrawing() && icon.isHidden()) {
                                    icon.show();
                                } else if ((!isInRange || getPlayer().isWeaponDrawn() || getPlayer().isWeaponDrawing()) && !icon.isHidden()) {
                                    final MapInstanceAbstract.PropertyIconHolder propertyIconHolder2 = propertyIconHolder;
                                    icon.hide(new VoidCallback() {
                                        @Override
                                        public void perform() {
                                            PrivabexEngineCore.this.cameraMoved = false;
                                            propertyIconHolder2.clearIcon();
                                        }
                                    });
                                }
                                icon.stepAnimation();
                            }
                            drawablesList.add(icon);
                        } else if (showIcon != 0 && isInRange && !getPlayer().isWeaponDrawn() && !getPlayer().isWeaponDrawing() && !this.firstFrame) {
                            this.cameraMoved = true;
                            propertyIconHolder.addIcon(new VoidCallback() {
                                @Override
                                public void perform() {
                                    new PropertyDialog(propertyIconHolder.getPropertyInstance()).show();
                                }
                            }, null);
                        }
                    }
                }
            }
            // A hit target is unregistered from the loader and dropped; otherwise it is animated
            // and drawn.
            if (this.tutorialTarget != null) {
                if (this.tutorialTarget.isHit()) {
                    PrivabexEngineCoreLoader.getInstance().removeTutorialTarget(this.tutorialTarget);
                    this.tutorialTarget = null;
                } else {
                    if (!this.firstFrame) {
                        this.tutorialTarget.animate();
                    }
                    drawablesList.add(this.tutorialTarget);
                }
            }
            this.animatedDrawables2.clear();
            synchronized (this.animatedDrawables) {
                for (List<Drawable.DrawableAnimatedAndRemovable> list : this.animatedDrawables.values()) {
                    synchronized (list) {
                        for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable : list) {
                            if (drawableAnimatedAndRemovable.isFinished()) {
                                this.animatedDrawables2.add(drawableAnimatedAndRemovable);
                            } else {
                                if (!this.firstFrame) {
                                    drawableAnimatedAndRemovable.animate();
                                }
                                drawablesList.add(drawableAnimatedAndRemovable);
                            }
                        }
                    }
                }
            }
            // Finished drawables are removed here, after both locks have been released.
            for (Drawable.DrawableAnimatedAndRemovable drawableAnimatedAndRemovable2 : this.animatedDrawables2) {
                removeDrawable(drawableAnimatedAndRemovable2);
            }
            // Overhead info and gossip are shown for every character gathered above, including the
            // player.
            for (AbstractPlayer abstractPlayer2 : players) {
                if (abstractPlayer2.isShowOverheadInfo()) {
                    if (!this.firstFrame) {
                        abstractPlayer2.getOverheadInfo().frameCycle();
                    }
                    drawablesList.add(abstractPlayer2.getOverheadInfo());
                }
            }
            errorTracking = 13;
            for (AbstractPlayer abstractPlayer3 : players) {
                if (abstractPlayer3.getGossip() != null) {
                    drawablesList.add(abstractPlayer3.getGossip());
                    if (!this.firstFrame) {
                        abstractPlayer3.getGossip().frameCycle();
                    }
                }
            }
            errorTracking = 14;
            for (Powerline powerline : this.mapQuery3.getPowerlines(this.viewport.getRectangle())) {
                drawablesList.add(powerline);
            }
            errorTracking = 15;
            // Job tracker items are neither drawn nor animated on the first frame.
            if (!this.firstFrame) {
                if (this.jobTracker.getHighlight() != null) {
                    drawablesList.add(this.jobTracker.getHighlight());
                    this.jobTracker.getHighlight().animate();
                }
                JobMarkerArrow arrow = this.jobTracker.getArrow();
                if (arrow != null) {
                    drawablesList.add(arrow);
                    arrow.animate();
                }
                JobMarker marker = this.jobTracker.getMarker();
                if (marker != null) {
                    drawablesList.add(marker);
                    marker.animate();
                }
            }
            // Pointers are rebuilt from the persistent list each frame so that remote-player
            // pointers never accumulate.
            this.navigationPointers.clear();
            this.navigationPointers.addAll(this.navigationPointers2);
            if (MultiplayerManager.getInstance().getSession() != null) {
                for (RemotePlayerAbstract remotePlayerAbstract : getMap().getRemotePlayers().values()) {
                    if (remotePlayerAbstract instanceof RemotePlayer) {
                        RemotePlayer remotePlayer = (RemotePlayer) remotePlayerAbstract;
                        // Only remote players that have a profile and a position other than (0, 0)
                        // are considered.
                        if (remotePlayer.getProfile() != null && (remotePlayer.getX() != 0 || remotePlayer.getY() != 0)) {
                            // If the player's mission is ASSIST, remote players with no mission or
                            // an ASSIST mission get pointers. If it is DEAL, only those with no
                            // mission do. With no mission of its own, only remote players on
                            // ASSIST do, and any other mission type adds none.
                            if (MultiplayerManager.getInstance().getMission() != null) {
                                if (MultiplayerManager.getInstance().getMission().getType().equals(MissionType.ASSIST)) {
                                    if (remotePlayer.getMission() != null && !remotePlayer.getMission().getType().equals(MissionType.ASSIST)) {
                                        continue;
                                    }
                                    this.navigationPointers.add(remotePlayer.getNavigationPointer());
                                } else if (MultiplayerManager.getInstance().getMission().getType().equals(MissionType.DEAL) && remotePlayer.getMission() == null) {
                                    this.navigationPointers.add(remotePlayer.getNavigationPointer());
                                }
                            } else if (MultiplayerManager.getInstance().getMission() == null && remotePlayer.getMission() != null && remotePlayer.getMission().getType().equals(MissionType.ASSIST)) {
                                this.navigationPointers.add(remotePlayer.getNavigationPointer());
                            }
                        }
                    }
                }
            }
            for (NavigationPointer navigationPointer : this.navigationPointers) {
                if (!this.firstFrame) {
                    navigationPointer.update();
                    // Pointers already fading are left alone. A visible pointer inside its
                    // fade-out distance fades out, and a hidden one outside it fades in unless a
                    // weapon is out.
                    if (!navigationPointer.isFading()) {
                        if (navigationPointer.isVisible() && navigationPointer.isInFadeOutDistance()) {
                            navigationPointer.fadeOut(null);
                        } else if (!navigationPointer.isVisible() && !navigationPointer.isInFadeOutDistance() && !this.player.isWeaponDrawn() && !this.player.isWeaponDrawing()) {
                            navigationPointer.fadeIn();
                        }
                    }
                }
                // A pointer is drawn while visible or fading, so fade-outs stay on screen until
                // they finish.
                if (navigationPointer.isVisible() || navigationPointer.isFading()) {
                    drawablesList.add(navigationPointer);
                }
            }
            if (this.player.getVehicle() == null || !this.player.getVehicle().isDriving()) {
                driving = 0;
            }
            // The road cursor needs a map model, plus either driving or an active cursor. When not
            // driving, it is updated with a null road area.
            if (getMap().getMapMetadata().mapModel != null && (driving != 0 || this.cursorSprite.isActive())) {
                MapArea head = null;
                this.mapAreas.clear();
                if (driving != 0) {
                    List<MapArea> roadAreas = this.mapQuery3.getRoadAreas(this.player.getPositionRectangle());
                    if (!roadAreas.isEmpty()) {
                        // With one road area, that area is used. With several, the first is the
                        // default, but a cardinal heading picks the first area stretched along it.
                        // Heading NORTH with areas 100x20 and 20x100 picks the second, because it
                        // is taller than wide.
                        if (roadAreas.size() == 1) {
                            head = roadAreas.get(0);
                        } else if (roadAreas.size() > 1) {
                            head = roadAreas.get(0);
                            if (this.player.getVehicle() != null && (this.player.getVehicle().getHeading().equals(Orientation.NORTH) || this.player.getVehicle().getHeading().equals(Orientation.SOUTH) || this.player.getVehicle().getHeading().equals(Orientation.EAST) || this.player.getVehicle().getHeading().equals(Orientation.WEST))) {
                                for (MapArea mapArea : roadAreas) {
                                    if (((this.player.getVehicle().getHeading().equals(Orientation.NORTH) || this.player.getVehicle().getHeading().equals(Orientation.SOUTH)) && mapArea.getShapeWidth() < mapArea.getShapeHeight()) || ((this.player.getVehicle().getHeading().equals(Orientation.EAST) || this.player.getVehicle().getHeading().equals(Orientation.WEST)) && mapArea.getShapeWidth() > mapArea.getShapeHeight())) {
                                        head = mapArea;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!this.firstFrame) {
                    this.cursorSprite.update(head, this.mapAreas);
                }
                drawablesList.add(this.cursorSprite);
            }
            // Overlapping areas in the viewport are each wrapped in a new RectangleDrawable on
            // every call.
            this.map.collectOverlapping(this.viewport.getRectangle(), true, this.blockedAreas);
            for (int index = 0; index < this.blockedAreas.size(); index++) {
                Rectangle rectangle = this.blockedAreas.get(index);
                drawablesList.add(new RectangleDrawable(rectangle));
            }
        } catch (Exception e) {
            throw new RuntimeException("Error while creating drawables list (error tracking = " + errorTracking + ")", e);
        }
    }

    /**
     * True when findArrestOf returns an arrest for this player.
     */
    public boolean hasArrest(AbstractPlayer player) {
        return findArrestOf(player) != null;
    }

    public boolean hasPhysicsWorld() {
        return this.physicsWorld != null;
    }

    /**
     * Zeroes the inactivity tick count.
     */
    public void resetLastCheckTime() {
        this.inactivityTicks = 0;
    }

    /**
     * Reports the dashboard's hidden state, and the dashboard must already be set, since it is
     * dereferenced without a check.
     */
    public boolean isMapReady() {
        return this.dashboard.isHidden();
    }

    /**
     * Calls saveGameState with fixed arguments: false, null, false, false.
     */
    public void reinitialize() {
        saveGameState(false, null, false, false);
    }

    /**
     * Delegates to the loader singleton's hints.
     */
    @Override
    public Hints getHints() {
        return PrivabexEngineCoreLoader.getInstance().getHints();
    }

    /**
     * Returns the map that collectDrawables queries and uses for property icons and remote
     * players.
     */
    @Override
    public MapInstanceAbstract getMap() {
        return this.map;
    }
}
