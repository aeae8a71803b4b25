package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.camera.drawer.OverlayPanel;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.effects.BounceImage;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.effects.PulseSpinner;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.layers.Layer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.AreaHighlightSprite;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertySprite;
import privabex.engine.client.sprite.RectangleSprite;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.PropertyDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.VehicleOwnerDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    private boolean dirty;
    private boolean busy;
    private boolean initialized;
    private ShapeTileLayer cursorSprite;
    private long lastSaveTime;
    private OffscreenArrow indicatorSprite;
    private boolean paused4;
    private boolean paused;
    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    BottomToggleBar mapRenderer;
    private Layer[] layers;
    private AssetLoadDialog menuDialog;
    private TapArrowDrawable dialogContent;
    private TimedDialog dialog2;
    private BannerPanel playerState;
    private MiniMap collisionGrid;
    private WeaponSelectPanel activeRenderState;
    private ICanvas canvas;
    private DrawerWidget cameraState;
    private CharacterPopup characterPopup;
    private FontDrawable drawableText;
    private long lastUpdateTime;
    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private long lastUpdateTime2;
    private boolean active;
    private long lastUpdateTime3;
    private int frameCount;
    private int colCount;
    GangPlacer cursor;
    private long lastTime;
    private long elapsedTime;
    private OverlayPanel overlay;
    private volatile float renderScale;
    private boolean active3;
    private ProgressSprite animation;
    private boolean active4;
    private AbstractPlayer avatarSprite;
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<>();
    private List<Task> listeners = new ArrayList<>();
    private List<Police.ArrestRecord> arrestRecords = new ArrayList<>();
    private EffectSet effects = new EffectSet();
    private QuestController statistics = new QuestController();
    private ValueHolder valueHolder = new ValueHolder(false);
    private List<Drawable> drawables = new ArrayList<>();
    boolean active2 = true;
    private int lastResetCounter = -1;
    private int lastRefreshCounter = -1;
    private int lastSelectionCounter = -1;
    private int lastInfoPanel = -1;
    private int lastPlayerScore = -1;
    private List<DistanceMarker> sprites = new ArrayList<>();
    private Position position = new Position(0, 0);
    private List<VehicleInstance> vehicles = new ArrayList<>();
    private List<DistanceMarker> overlays = new ArrayList<>();
    private Position cameraPosition2 = new Position(0, 0);
    private Position lastScroll = new Position(0, 0);
    private List<Drawable.DrawableAnimatedAndRemovable> removedAnimations = new ArrayList<>();
    private Throttle redrawThrottle = new Throttle(1000);
    private List<Rectangle> dirtyRects = new ArrayList<>();
    private List<VehicleInstance.DustPuff> vehicleEffects = new ArrayList<>();
    List<MapArea> mapAreas = new ArrayList<>();
    MapInstanceAbstract map;
    private Camera camera;
    private WindowManager windowManager;
    HumanPlayer player;
    private AreaHighlightSprite areaHighlight;
    private boolean areaDialogOpen;
    long deadline;
    private boolean suspended;

    public interface Task {

        void execute();

        boolean isDone();
    }

    /**
     * Builds one frame's draw list. Drawables go into batch. Remote players visible to the map
     * query are appended to remotePlayers, and later sections read that list. Some items are
     * recorded in visibleDrawables instead of, or as well as, being drawn. While paused, only the
     * screen's registered extra drawables are added.
     */
    void collectDrawables(SpriteRenderer.RenderBatch batch, List<AbstractPlayer> remotePlayers, List<Drawable> visibleDrawables) {
        // The query is created on the first call and then reused for every later frame.
        if (mapQuery3 == null) {
            mapQuery3 = map.createMapQuery();
        }

        // Add extra drawables registered on the screen.
        for (Drawable d : drawables) {
            batch.addVisible(d);
        }

        if (!paused) {
            // Section reached so far, reported if collecting fails.
            int stage = 0;
            try {

                if (playerState != null) {
                    // Refresh HUD parts whose source values changed since the last frame.
                    if (lastResetCounter != getPlayer().getProfile().getResetCounter()) {
                        reset();
                        lastResetCounter = getPlayer().getProfile().getResetCounter();
                    }

                    if (lastRefreshCounter != getPlayer().getProfile().getRefreshCounter()) {
                        refresh();
                        lastRefreshCounter = getPlayer().getProfile().getRefreshCounter();
                    }

                    // A selection change is acted on only when the throttle (1000) has elapsed.
                    // The cached counter is not updated until then, so the change is handled on a
                    // later frame rather than lost.
                    if (redrawThrottle.isElapsed() && lastSelectionCounter != getPlayer().getProfile().getSelectionCounter()) {
                        clearSelection();
                        lastSelectionCounter = getPlayer().getProfile().getSelectionCounter();
                    }
                    if (lastInfoPanel != getPlayer().getInfoPanel()) {
                        clearPendingTask();
                        lastInfoPanel = getPlayer().getInfoPanel();
                    }

                    if (lastPlayerScore != getPlayer().getPlayerScore()) {
                        scheduleMapRefresh();
                        lastPlayerScore = getPlayer().getPlayerScore();
                    }

                    // The HUD panels are drawn only while the audio manager is not muted. Their
                    // transitions below are advanced either way.
                    if (!getAudioManager().muted) {
                        batch.addVisible(playerState);
                        batch.addVisible(activeRenderState);
                        batch.addVisible(mapRenderer);

                        batch.addVisible(collisionGrid);
                        // This panel is shown and advanced only while the player has a vehicle and
                        // the map is not idle.
                        if (getPlayer().getVehicle2() != null && !PrivabexEngineCoreLoader.getInstance().isMapIdle()) {
                            batch.addVisible(cameraState);
                            cameraState.updateTransition();
                        }
                    }
                    playerState.finishTransition();
                    activeRenderState.updateTransition();
                    collisionGrid.stopTransition();
                }
                stage = 1;

                GangPlacer cursor = this.cursor;
                if (cursor != null) {
                    batch.addVisible(cursor);
                    if (this.cursor.getSouthSprite() != null) {
                        batch.addVisible(this.cursor.getSouthSprite());
                    }
                    if (this.cursor.getCursorSprite() != null) {
                        batch.addVisible(this.cursor.getCursorSprite());
                    }
                }
                stage = 2;

                // This must run before the prop and player sections, which read remotePlayers to
                // decide what to show.
                remotePlayers.addAll(mapQuery3.getVisibleEntities());

                if (drawableText != null) {
                    // While active2 is true (its initial value), items are still drawn but not
                    // updated, ticked or advanced, so their frame stays frozen.
                    if (!active2) {
                        drawableText.update();
                    }
                    batch.addVisible(drawableText);
                }
                stage = 3;

                if (getMultiplayerState() != null) {
                    batch.addVisible(getMultiplayerState());
                }
                stage = 4;

                if (overlay != null && overlay.isAnimating()) {
                    batch.addVisible(overlay);
                    if (!active2) {
                        overlay.update();
                    }

                }
                stage = 5;

                if (paused4 && indicatorSprite.isActive()) {
                    indicatorSprite.update();
                    batch.addVisible(indicatorSprite);
                }
                stage = 6;

                // Vehicles in the camera view are handled unless their driver is offscreen. A
                // vehicle with no driver is always handled.
                for (VehicleInstance vehicle : mapQuery3.queryVehicles(camera.getViewX(), camera.getViewY(), camera.getViewWidth(), camera.getViewHeight())) {
                    AbstractPlayer driver = vehicle.getDriver();
                    if (driver == null || !driver.isOffscreen()) {
                        // With a live renderer, the renderer is ticked and drawn, and the vehicle
                        // is only recorded in visibleDrawables. If the renderer is removed or
                        // absent, the vehicle itself is drawn. Only in the removed case is it also
                        // recorded.
                        if (vehicle.getRenderer() != null && !vehicle.getRenderer().isRemoved()) {
                            vehicle.getRenderer().tick();
                            batch.addVisible(vehicle.getRenderer());
                            visibleDrawables.add(vehicle);
                        } else {
                            if (vehicle.getRenderer() != null && vehicle.getRenderer().isRemoved()) {
                                visibleDrawables.add(vehicle);
                            }
                            batch.addVisible(vehicle);
                        }
                        // For the player's own vehicle only: refresh its physics. When it is not
                        // reversing, zero both offsets and draw whichever of the four orientation
                        // sprites exist.
                        if (vehicle.equals(getPlayer().getVehicle2())) {
                            vehicle.refreshPhysics();
                            if (!vehicle.isInReverse()) {
                                cameraPosition2.setIntegerCoordinates(0, 0);
                                lastScroll.setIntegerCoordinates(0, 0);
                                RotatingSprite northSprite = getVehicleSprite(vehicle, Orientation.NORTH);
                                if (northSprite != null) {
                                    batch.addVisible(northSprite);
                                }
                                RotatingSprite eastSprite = getVehicleSprite(vehicle, Orientation.EAST);
                                if (eastSprite != null) {
                                    batch.addVisible(eastSprite);
                                }
                                RotatingSprite southSprite = getVehicleSprite(vehicle, Orientation.SOUTH);
                                if (southSprite != null) {
                                    batch.addVisible(southSprite);
                                }
                                RotatingSprite westSprite = getVehicleSprite(vehicle, Orientation.WEST);
                                if (westSprite != null) {
                                    batch.addVisible(westSprite);
                                }
                            }
                        }
                        // Add the vehicle's effect drawables.
                        vehicle.copyDrawables(vehicleEffects);
                        for (VehicleInstance.DustPuff p : vehicleEffects) {
                            batch.addVisible(p);
                        }
                    }
                }
                stage = 7;

                // The popup is removed once its centre drifts more than twice the anchor width
                // from the anchor's centre. For example, with an anchor 40 wide, a distance over
                // 80 closes it.
                if (WindowManager.getInstance().contains(characterPopup) && !characterPopup.isRemoved()) {
                    int anchorCenterX = characterPopup.getAnchor().getX() + characterPopup.getAnchor().getWidth() / 2;
                    int anchorCenterY = characterPopup.getAnchor().getY() + characterPopup.getAnchor().getHeight() / 2;
                    if (GeometryUtil.distance(characterPopup.getScreenX() + characterPopup.getWidth() / 2,
                            characterPopup.getScreenY() + characterPopup.getHeight() / 2, anchorCenterX, anchorCenterY) > characterPopup.getAnchor().getWidth() * 2) {

                        Log.debug(new String(new char[]{'S', (char) (int) Math.abs(117.0F), 'b', 'j',
                                (char) Math.abs(101), 'c', (char) Math.abs(116), (char) Math.abs(32),
                                (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(99), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(99L), 't', (char) (int) Math.abs(101.0F), 'r', ' ',
                                (char) Math.abs(112), 'o', (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(117.0F), 'p', ' ', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(116.0F), ' ', 'o', (char) (int) Math.abs(102.0F),
                                (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(97), (char) (int) Math.abs(110L),
                                (char) Math.abs(103), (char) Math.abs(101), (char) (int) Math.abs(32L),
                                (char) Math.abs(111), 'f', (char) Math.abs(32), 'p', (char) Math.abs(111),
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(112),
                                (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(104.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(105),
                                (char) (int) Math.abs(110.0), 'g', ' ', 'p', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(112.0F), 'u', (char) (int) Math.abs(112L), ' ',
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(117L)}));
                        WindowManager.getInstance().remove(characterPopup);
                    }

                    // The pointer is still drawn in the frame where the popup is removed.
                    if (!active2) {
                        characterPopup.getPointer().refresh();
                    }
                    batch.addVisible(characterPopup.getPointer());
                }
                stage = 8;

                // Draw the positioned objects whose bounds are in view.
                List<PositionedObject> areas = mapQuery3.getPositionedObjects();
                for (int i = 0; i < areas.size(); i++) {
                    PositionedObject layer = areas.get(i);
                    // The test uses the draw Y, not the logical Y, so objects drawn offset from
                    // their position are culled by where they appear.
                    if (intersectsBounds(layer.getX(), layer.getDrawY(), layer.getWidth(), layer.getHeight())) {
                        batch.addVisible(layer);
                    }
                }
                stage = 9;

                for (PropSprite prop : mapQuery3.queryProps(camera.getViewport(), false, true)) {
                    boolean visible = prop.isActive();
                    // Show the prop when a player overlaps its bounds.
                    if (!visible) {
                        Rectangle bounds = prop.getBounds();
                        for (AbstractPlayer player : remotePlayers) {
                            if (bounds.intersectsRectangle(player.getCollisionBounds())) {
                                visible = true;
                                break;
                            }
                        }
                    }
                    if (visible) {
                        if (!active2) {
                            prop.update();
                        }
                        batch.addVisible(prop);
                    }
                }
                stage = 10;

                if (getHumanPlayer() != null) {
                    batch.addVisible(getPlayer());
                }
                stage = 11;

                for (AbstractPlayer p : remotePlayers) {
                    // The local player is skipped because it was already added above. Other
                    // players are drawn only if their bounds meet the viewport.
                    if (!p.equals(getPlayer()) && camera.getViewport().intersectsRectangle(p.getBounds())) {
                        batch.addVisible(p);
                    }
                }
                stage = 12;

                if (avatarSprite != null) {
                    animation.setCenter(avatarSprite.getCenterX3(), avatarSprite.getCenterY());
                    batch.addVisible(animation);
                    if (!active2) {
                        animation.update();
                    }
                }

                if (!camera.getPointer().isDimmed()) {
                    if (!active2) {
                        camera.getPointer().clearPressed();
                    }
                    // The pointer goes into visibleDrawables instead of the batch when the feature
                    // is enabled and the player is armed or drawing.
                    if (!camera.getPointer().isDimmed() && (!isFeatureEnabled() || !getPlayer().isArmed() && !getPlayer().isDrawing())) {
                        batch.addVisible(camera.getPointer());
                    } else {
                        visibleDrawables.add(camera.getPointer());
                    }
                }
                stage = 13;

                boolean tutorial = shouldShowTutorial();
                // Area entries are processed only outside the tutorial, outside a multiplayer
                // mission, and on a map type other than MAP_NONE.
                if (!tutorial && MultiplayerManager.getInstance().getCurrentMission() == null && !getMap().getMapType().equals(GameConstants.MAP_NONE)) {
                    for (final MapInstanceAbstract.MapEntry entry : map.getAreaEntries()) {
                        // An entry qualifies if its property is owned, blocked, owned by this
                        // player's profile, or has an assignment.
                        boolean eligible =
                                entry.getEntity().getProperty().isOwned()
                                        || (map.isBlocked(entry.getEntity().getProperty()))
                                        || (entry.getEntity().getProperty().getOwner() != null && entry.getEntity().getProperty().getOwner().getProfile().equals(getPlayer().getProfile()))
                                        || entry.getEntity().getAssignment() != null;

                        // Entries are kept within 64 of the view on every side. For example, with
                        // view X 1000 and width 800, rounded X from 936 to 1864 passes.
                        if (entry.getPosition().getRoundedX() + 64 >= camera.getViewX()
                                && entry.getPosition().getRoundedX() - 64 <= camera.getViewX() + camera.getViewWidth()
                                && entry.getPosition().getRoundedY() + 64 >= camera.getViewY()
                                && entry.getPosition().getRoundedY() - 64 <= camera.getViewY() + camera.getViewHeight()) {
                            PropertySprite area = entry.getSprite();
                            final MapInstanceAbstract.MapEntry entry2 = entry;
                            // While a dialog has been scheduled and the entry has no sprite yet,
                            // the entry counts as out of range. This stops a second dialog from
                            // being scheduled on the following frames.
                            boolean areaInRange = (areaDialogOpen && area == null) ? false : entry.isInside(getPlayer());

                            if (area != null) {
                                if (!active2) {
                                    // A sprite fades in only after a previous fade-out has
                                    // completed. Leaving the area, or arming or drawing, starts a
                                    // fade-out unless one has already completed.
                                    if (eligible && areaInRange && !getPlayer().isArmed() && !getPlayer().isDrawing() && area.isFadeOutComplete()) {
                                        area.fadeIn();
                                    } else if ((!areaInRange || getPlayer().isArmed() || getPlayer().isDrawing()) && !area.isFadeOutComplete()) {
                                        area.fadeOut(new Callback() {
                                            @Override
                                            public void perform() {
                                                // The end of the fade-out reopens scheduling for all
                                                // entries and marks this entry done.
                                                areaDialogOpen = false;
                                                entry2.markDone();
                                            }
                                        });
                                    }
                                    area.update();
                                }
                                batch.addVisible(area);
                            } else if (eligible && areaInRange && !getPlayer().isArmed() && !getPlayer().isDrawing()) {
                                if (!active2) {
                                    // The flag is set before scheduling, so the check above blocks
                                    // further schedules until a fade-out clears it.
                                    areaDialogOpen = true;
                                    entry.scheduleAction(new Callback() {
                                        @Override
                                        public void perform() {
                                            // Villas open a property dialog. Vehicle properties
                                            // open an owner dialog, which is added to the screen
                                            // from its callback. Other types open nothing.
                                            if (entry.getEntity().getProperty().getType().getCategory().equals(PropertyType.PropertyCategory.RESIDENTIAL_VILLA)) {
                                                new PropertyDialog(entry.getEntity()).addToScreen();
                                            } else if (entry.getEntity() instanceof VehicleProperty) {
                                                new VehicleOwnerDialog((VehicleProperty) entry.getEntity(), player, map, new CallbackParam<VehicleOwnerDialog>(){
                                                            @Override
                                                            public void perform(VehicleOwnerDialog dialog) {
                                                                dialog.addToScreen();
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    }, null);
                                }
                            }

                        }
                    }
                }
                if (dialogContent != null) {
                    // Once hidden, the content is handed to the core loader and no longer drawn or
                    // updated here.
                    if (dialogContent.isHidden()) {
                        PrivabexEngineCoreLoader.getInstance().addDrawable(dialogContent);
                        dialogContent = null;
                    } else {
                        if (!active2) {
                            dialogContent.update();
                        }
                        batch.addVisible(dialogContent);
                    }
                }

                // Removed animations are gathered first and removed after the loops, so the lists
                // are not changed while being iterated.
                removedAnimations.clear();
                // The map is locked before each of its lists. Code taking both locks should use
                // the same order.
                synchronized (animationsByType) {
                    for (List<Drawable.DrawableAnimatedAndRemovable> list : animationsByType.values()) {
                        synchronized (list) {
                            for (Drawable.DrawableAnimatedAndRemovable animation : list) {
                                if (animation.isRemoved()) {
                                    removedAnimations.add(animation);
                                } else {
                                    if (!active2) {
                                        animation.tick();
                                    }
                                    batch.addVisible(animation);
                                }
                            }
                        }
                    }
                }
                for (Drawable.DrawableAnimatedAndRemovable removed : removedAnimations) {
                    removeAnimation(removed);
                }
                for (AbstractPlayer player : remotePlayers) {
                    // A player's sprite holder is drawn only once that player's animation is done.
                    if (player.isAnimationDone()) {
                        if (!active2) {
                            player.getSpriteHolder().reset();
                        }
                        batch.addVisible(player.getSpriteHolder());
                    }
                }
                stage = 14;

                for (AbstractPlayer player : remotePlayers) {
                    if (player.getSequencer() != null) {
                        batch.addVisible(player.getSequencer());
                        if (!active2) {
                            player.getSequencer().advance();
                        }
                    }
                }
                stage = 15;

                // Powerlines in view.
                for (Powerline cable : mapQuery3.queryPowerlines(camera.getViewport())) {
                    batch.addVisible(cable);
                }
                stage = 16;

                // Unlike the items above, these effects are neither drawn nor updated while
                // active2 is true.
                if (!active2) {
                    if (effects.getOverlay() != null) {
                        batch.addVisible(effects.getOverlay());
                        effects.getOverlay().update();
                    }
                    BounceImage bounceSprite = effects.getBounce();
                    if (bounceSprite != null) {
                        batch.addVisible(bounceSprite);
                        bounceSprite.update();
                    }
                    PulseSpinner spinnerSprite = effects.getSpinner();
                    if (spinnerSprite != null) {
                        batch.addVisible(spinnerSprite);
                        spinnerSprite.update();
                    }
                }
                // The marker list is rebuilt every frame from the fixed sprites plus the remote
                // name tags chosen below.
                overlays.clear();
                overlays.addAll(sprites);
                if (MultiplayerManager.getInstance().getConnection() != null) {
                    for (RemotePlayerAbstract p : getMap().getRemotePlayers().values()) {
                        if (p instanceof MultiplayerRemotePlayer) {
                            MultiplayerRemotePlayer remote = (MultiplayerRemotePlayer) p;
                            // Remote players without a profile, or at exactly (0, 0), get no name
                            // tag.
                            if (remote.getProfile() == null) {
                                continue;
                            }
                            if (remote.getX() == 0 && remote.getY() == 0) {
                                continue;
                            }
                            // Show remote name tags only for compatible mission types.
                            if (MultiplayerManager.getInstance().getCurrentMission() != null) {
                                if (MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.ASSIST)) {

                                    if (remote.getMission() == null || remote.getMission().getType().equals(MissionType.ASSIST)) {
                                        overlays.add(remote.getNameTag());
                                    }

                                } else if (MultiplayerManager.getInstance().getCurrentMission().getType().equals(MissionType.DEAL) && remote.getMission() == null) {
                                    overlays.add(remote.getNameTag());
                                }

                            } else if (MultiplayerManager.getInstance().getCurrentMission() == null && remote.getMission() != null && remote.getMission().getType().equals(MissionType.ASSIST)) {
                                overlays.add(remote.getNameTag());
                            }
                        }

                    }
                }
                for (DistanceMarker sprite : overlays) {
                    if (!active2) {
                        sprite.render();

                        // Fades start only when no transition is running. Markers fade out when
                        // close, and fade in when far unless the player is armed or drawing.
                        if (!sprite.isTransitioning()) {
                            if (sprite.isFadingIn() && sprite.isClose()) {
                                sprite.fadeOut(null);
                            } else if (!sprite.isFadingIn() && !sprite.isClose()) {
                                if (!player.isArmed() && !player.isDrawing()) {
                                    sprite.fadeIn();
                                }

                            }

                        }
                    }
                    // Markers stay drawn while faded in or mid-transition, so a fade-out finishes
                    // on screen.
                    if (sprite.isFadingIn() || sprite.isTransitioning()) {
                        batch.addVisible(sprite);
                    }


                }
                // The highlight is laid out while the vehicle reverses. It also keeps being drawn
                // while its transition runs, and then the area passed is null.
                boolean reversingTruck = player.getVehicle2() != null && player.getVehicle2().isInReverse();
                if (getMap().getMapData().mapModel != null && (reversingTruck || areaHighlight.isTransitioning()) ) {
                    MapArea area = null;
                    mapAreas.clear();
                    if (reversingTruck) {
                        List<MapArea> candidateAreas = mapQuery3.queryAreas(player.getBounds());
                        if (!candidateAreas.isEmpty()) {
                            int size = candidateAreas.size();
                            if (size == 1) {
                                area = candidateAreas.get(0);
                            } else {
                                // The first candidate is the fallback. The loop prefers an area
                                // whose long side follows the vehicle. North or south picks one
                                // taller than wide, and east or west one wider than tall. A square
                                // area is never preferred.
                                area = candidateAreas.get(0);
                                // Prefer an area running along the vehicle's direction.
                                if (player.getVehicle2() != null &&
                                        (player.getVehicle2().getOrientation().equals(Orientation.NORTH)
                                                || player.getVehicle2().getOrientation().equals(Orientation.SOUTH)
                                                || player.getVehicle2().getOrientation().equals(Orientation.EAST)
                                                || player.getVehicle2().getOrientation().equals(Orientation.WEST))) {
                                    for (MapArea area2 : candidateAreas) {
                                        if (((player.getVehicle2().getOrientation().equals(Orientation.NORTH)
                                                || player.getVehicle2().getOrientation().equals(Orientation.SOUTH)) && area2.getWidth2() < area2.getHeight2())
                                                || ((player.getVehicle2().getOrientation().equals(Orientation.EAST)
                                                || player.getVehicle2().getOrientation().equals(Orientation.WEST)) && area2.getWidth2() > area2.getHeight2())) {
                                            area = area2;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!active2) {
                        areaHighlight.updateLayout(area, mapAreas);
                    }
                    batch.addVisible(areaHighlight);
                }

                // The dirty rectangles in view are drawn as outlines, with a new sprite for each
                // rectangle on each frame.
                map.collectDirtyRects(camera.getViewport(), true, dirtyRects);

                for (int i = 0; i < dirtyRects.size(); i++) {
                    Rectangle dr = dirtyRects.get(i);
                    batch.addVisible(new RectangleSprite(dr));
                }

            } catch (Exception ex) {
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r', (char) Math.abs(114), 'o',
                        'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), 'h', 'i',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99.0), 'r',
                        (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116.0), (char) Math.abs(105),
                        (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(114.0), 'a', (char) Math.abs(119), 'a', 'b', (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32L), 'l', 'i',
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) Math.abs(32),
                        (char) (int) Math.abs(40.0), (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(111L), 'r', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(107L), 'i',
                        (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0), '=', ' '}) + stage
                        + new String(new char[]{(char) Math.abs(41)}), ex);
            }
        }
    }

}
