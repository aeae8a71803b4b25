package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.event.model.PropertyEvent;
import privabex.engine.client.event.model.ShapeEvent;
import privabex.engine.client.event.model.SpriteEvent;
import privabex.engine.client.event.model.StoryTriggerEvent;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.events.police.PoliceArrestEvent;
import privabex.engine.client.events.police.PoliceChaseEvent;
import privabex.engine.client.events.police.PoliceSearchEvent;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.MapTile;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.MapOverlay;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.tasks.Widget;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    /**
     * This boxed constant is the second argument to the overlay's setActive call.
     */
    private static final Integer ONE = 1;

    List<MultiplayerRemotePlayer> players = new ArrayList<MultiplayerRemotePlayer>();

    MapInstanceAbstract map;

    private EngineConfig gameSettings;

    private PlatformBridge clock;

    private Camera camera;

    private ICanvas backBuffer;

    private WindowManager dialogController;

    HumanPlayer player;

    private boolean dirty;

    private int focusIndex = -1;

    private boolean paused;


    private boolean paused2;

    private boolean paused3;

    private ShapeTileLayer cursorSprite;

    private List<Task> listeners = new ArrayList<Task>();

    private boolean areaDialogOpen;

    long lastUpdateTime;
    private long lastSyncTime;


    private boolean isClosing;

    private OffscreenArrow overlay;

    private boolean paused4;
    private GameLoop textRenderer;

    /**
     * These are arrests still in progress: records are added by arrest events and removed by
     * search events.
     */
    private List<Police.ArrestRecord> policeUnits = new ArrayList<Police.ArrestRecord>();
    private Map<Property, Long> propertyTimers = new HashMap<Property, Long>();

    private MapCurtainSprite areaHighlight;

    private List<Drawable> drawables = new ArrayList<Drawable>();

    private int selectedIndex2 = -1;

    private AssetLoadDialog menuDialog;

    private int lastTileY = -1;

    private long lastUpdateTime3;

    private int lastIndex = -1;

    private TapArrowDialog dialogContent;

    private TimedDialog dialog2;

    private boolean downHeld;


    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();

    private long lastTime;

    BannerPanel playerState;

    private BottomToggleBar bottomBar;

    private Widget[] widgets;

    private long lastSpawnTime;

    private long lastCheckTime;

    /**
     * This task is created during field initialization, which runs before the constructor body.
     * The dispatcher therefore receives this screen while map, player, camera and the other
     * constructor-assigned fields are still unset.
     */
    private WorkerTask eventBus = PrivabexEngineCoreLoader.getEngineRoot().getWorkerPool().createTask(new RouteGangDispatcher(this));

    private ICanvas canvas;

    private CharacterPopup characterPopup;
    private long elapsedTime;
    private boolean paused5;
    private List<VehicleInstance.DustPuff> vehicleEffects = new ArrayList<VehicleInstance.DustPuff>();
    private TimedNotice activeMenu;
    /**
     * The field is volatile so that a write from one thread is seen by readers on other threads
     * without locking.
     */
    private volatile float zoom;

    private boolean active4;
    private ChatInputDialog currentDialog2;

    private boolean busy;





    List<MapArea> mapAreas = new ArrayList<MapArea>();


    /**
     * Wraps a map area so that it can be used as a {@link CharacterPopup.Anchor}.
     */
    private static class MapAreaPopupTarget implements CharacterPopup.Anchor {

        MapArea area;

        public MapAreaPopupTarget(MapArea pArea) {
            this.area = pArea;
        }

        @Override
        public boolean isFlipped() {
            // Map areas are never drawn mirrored.
            return false;
        }

        @Override
        public int getDepth() {
            // The depth is the anchor's Y minus the area's elevation. With Y2 of 100 and an
            // elevation of 20, the depth is 80.
            return this.getY() - this.area.getElevation().intValue();
        }

        @Override
        public Shape getShape() {
            return this.area.getShape();
        }

        @Override
        public int getHeight() {
            return this.area.getHeight();
        }

        @Override
        public int getWidth() {
            return this.area.getWidth();
        }

        @Override
        public int getX() {
            // The popup anchors at the area's X2/Y2 corner, not at its minimum corner.
            return area.getX2();
        }

        @Override
        public int getY() {
            return area.getY2();
        }

        /**
         * Drawing does nothing because this wrapper only supplies geometry for positioning the
         * popup.
         */
        @Override
        public void draw(ICanvas pCanvas, int pOffsetX, int pOffsetY, Rectangle pClip, int pCurtainPadX, int pCurtainPadY) {
        }

        @Override
        public void appendIdentity(StringBuilder pStringBuilder) {
        }
    }

    private static Boolean cachedDebugFlag = (Boolean) null;

    MapScreen(MapInstanceAbstract map, Profile profile) {
        this.map = map;

        this.gameSettings = PrivabexEngineCoreLoader.getInstance().getPlatformSettings();
        this.clock = PrivabexEngineCoreLoader.getEngineRoot();
        this.camera = PrivabexEngineCoreLoader.getInstance().getViewportObject();
        this.backBuffer = PrivabexEngineCoreLoader.getInstance().getCanvas();
        this.dialogController = PrivabexEngineCoreLoader.getInstance().getPlayerInstanceMap();
        // The human player comes from the map instance, not from the profile passed in.
        this.player = map.getHumanPlayer();

        // The provider goes into a static field, so the most recently constructed screen supplies
        // player info for all messages. Every method reads through getPlayer() at call time, so
        // the values are current when the message is built rather than frozen at construction.
        CometMessagePlayer.playerInfoProvider = new CometMessagePlayer.PlayerInfoProvider() {

            @Override
            public long getProfileId() {
                return getPlayer().getProfile().getId();
            }


            @Override
            public long getMultiplayerId() {
                long id = MapScreen.this.getPlayer().getProfile().getId();
                Persistable profile = getPlayer().getProfile();
                // A positive server id is used directly. Any id of zero or below falls back to the
                // local id, so a profile with id 0 and local id 7 reports 7.
                return id > 0 ? profile.getId() : profile.getLocalId();
            }

            @Override
            public CometMessagePlayer.RemotePlayerState getPlayerState() {

                Route route = getPlayer().getRoute4();
                // A player with no route sends a null waypoint instead of failing.
                Route.WayPoint point = route == null ? null : route.getLastWaypoint();

                // The weapon id is null when the player is unarmed. The vehicle id is 0 when the
                // player is not in a vehicle.
                CometMessagePlayer.RemotePlayerState state = new CometMessagePlayer.RemotePlayerState(
                        getPlayer().getCounter(),
                        getPlayer().getX(),
                        getPlayer().getY(),
                        getPlayer().getOrientation(),
                        getPlayer().getCharacterHeight(),
                        getPlayer().isArmed() ? Long.valueOf(getPlayer().getWeaponType().getId()) : null,
                        getPlayer().getRemainingHealth(),
                        getPlayer().getCharacter().getDrugs(),
                        point,
                        false,
                        getPlayer().getVehicle2() == null ? 0L : getPlayer().getVehicle2().getVehicleEntity().getVehicleId(),
                        getPlayer().getSeat());

                return state;
            }

            @Override
            public String getGameId() {
                return MultiplayerManager.getInstance().getGameId();
            }

            @Override
            public long getBossId() {
                // This screen never reports a boss, so the id is always -1.
                return -1;
            }
        };

        // The actions are built before any event handler is registered, so a handler that fires
        // immediately finds them in place.
        this.buildActions();

        Log.debug(new String(new char[]{'I', 'n', 'i', (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(122.0F), (char) Math.abs(101), ' ',
                (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(119.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(103L), (char) Math.abs(97), (char) (int) Math.abs(109.0F), 'e',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(97.0F), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F),
                (char) Math.abs(32), (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), ' ',
                (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(115), 't',
                (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(99), (char) (int) Math.abs(101.0F), ' ',
                (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0),
                (char) Math.abs(116), (char) (int) Math.abs(114L), 'u', 'c', (char) (int) Math.abs(116.0F),
                (char) Math.abs(105), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F)}));

        if (this.paused4) this.overlay.setActive(false, ONE);

        // This needs the camera assigned above, so it must stay after the camera lookup.
        this.areaHighlight = new MapCurtainSprite(camera);

        // The per-map state is reset before onMapLoaded runs, so that call sees an empty listener
        // list and a closed area dialog.
        listeners = new ArrayList<Task>();
        areaDialogOpen = false;
        lastUpdateTime = System.currentTimeMillis();
        onMapLoaded(map);

        // Subscribe the game screen to the engine's events
        PropertyEvent.addHandler(new PropertyEvent.Handler() {
            @Override
            public void onPropertyEvent(PropertyEvent k4) {
                Log.debug(new String(new char[]{'H', 'a', 'n', (char) Math.abs(100), (char) Math.abs(108),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32L), 'p',
                        (char) Math.abs(114), (char) (int) Math.abs(111.0), 'p', (char) (int) Math.abs(101L), 'r',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), 'p',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(99),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) Math.abs(115), 'e',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0)}));
                // A property change closes any area dialog state and refreshes the HUD from the
                // current map.
                areaDialogOpen = false;
                getHud().refresh(getMap());
                // The in-game menu is rebuilt only in single player. No current game means there
                // is no multiplayer session.
                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    refreshIngameMenu();
                }
            }

        }, false);

        SpriteEvent.addHandler(new SpriteEvent.Handler() {

            @Override
            public void onSpriteEvent(SpriteEvent l4) {
                Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103L), ' ', (char) Math.abs(112), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(112L), 'e', (char) Math.abs(114),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(117L), 'p', 'g', (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ',
                        'e', (char) (int) Math.abs(118.0), (char) Math.abs(101), 'n', 't'}));
                areaDialogOpen = false;

                getHud().refresh(getMap());
                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    refreshIngameMenu();
                }

                // The player's own menu is refreshed only when the changed sprite belongs to the
                // player.
                if (l4.getSubject().getOwner().isPlayer()) {
                    refreshMenuForPlayer();
                }
                // The viewport rectangle is added only after the HUD and menus have been refreshed
                // for this event.
                privabex.engine.client.PrivabexEngineCoreLoader.getInstance().addViewportRect();
            }

        }, false);

        PoliceArrestEvent.addHandler(new PoliceArrestEvent.Handler() {
            @Override
            public void onPoliceArrest(PoliceArrestEvent event) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), 't', 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103L), ' ', 'a', (char) (int) Math.abs(114L), (char) (int) Math.abs(114L),
                        'e', 's', 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), 'n',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'r', 'o',
                        (char) (int) Math.abs(103.0), 'r', (char) Math.abs(101), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)})
                        + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                // Each arrest stays in this list until a matching search event removes it.
                policeUnits.add(event.getNotice());
            }
        }, false);

        PoliceSearchEvent.addHandler(new PoliceSearchEvent.Handler() {
            @Override
            public void onPoliceSearch(PoliceSearchEvent event) {
                Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(111L), 'v', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(97L), (char) Math.abs(114), 'r', 'e',
                        's', (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'f', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L), 'i',
                        (char) (int) Math.abs(115L), 't', (char) (int) Math.abs(32.0), 'o', 'f',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'r', 'r', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(32L), 'i', (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'p', 'r',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0F), 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(32L), '['}) + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0)}));

                // remove returns false when the record was never added or was already removed.
                // That case only logs a warning with the remaining count and is otherwise ignored.
                if (!policeUnits.remove(event.getNotice())) {
                    Log.warn(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(114L),
                            (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'b',
                            'j', (char) (int) Math.abs(101.0), 'c', 't', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(91L)}) + event.getNotice() + new String(new char[]{(char) (int) Math.abs(93.0),
                            (char) Math.abs(32), 'w', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L), ' ',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), 't',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                            'm', (char) (int) Math.abs(111L), (char) Math.abs(118), (char) (int) Math.abs(101L), 'd',
                            (char) (int) Math.abs(32.0F), (char) Math.abs(102), (char) (int) Math.abs(114.0), 'o',
                            (char) Math.abs(109), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(114), 'r', (char) Math.abs(101), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115L), (char) Math.abs(32), 'i', 'n',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(111L), 'g', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32L), '('}) + policeUnits.size()
                            + new String(new char[]{(char) (int) Math.abs(41.0F)}));
                }
            }
        }, false);

        PoliceChaseEvent.addHandler(new PoliceChaseEvent.Handler() {
            @Override
            public void onPoliceChase(PoliceChaseEvent event) {
                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(114L), 'r',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), ' ',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'r',
                        (char) Math.abs(101), (char) (int) Math.abs(99.0), (char) Math.abs(101), 'i',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), ',',
                        (char) (int) Math.abs(32L), (char) Math.abs(117), 'p', 'd', (char) (int) Math.abs(97.0), 't',
                        (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) Math.abs(32), 'v',
                        (char) Math.abs(105), (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0),
                        (char) Math.abs(112), (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) Math.abs(111),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), (char) Math.abs(116),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n'}));

                Police.ArrestRecord record = event.getNotice();
                // The chasing flag is set before the bubble is placed, so repeated chase events
                // for the same record place the bubble only once.
                if (!record.isChasing()) {
                    record.setChasing(true);
                    // The accomplices are unwrapped from their suspect records into plain players
                    // for the speech bubble.
                    List<AbstractPlayer> accomplices = new ArrayList<AbstractPlayer>();
                    for (Police.ArrestRecord.Suspect s : record.getAccomplices())
                        accomplices.add(s.getPlayer());
                    placeSpeechBubble(record.getOfficer(), record.getSuspect().getPlayer(), accomplices);
                } else {
                    Log.debug(new String(new char[]{'V', 'i', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119L),
                            (char) Math.abs(112), 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(116L),
                            (char) (int) Math.abs(32.0F), 'a', 'l', (char) Math.abs(114), (char) (int) Math.abs(101.0),
                            'a', (char) Math.abs(100), 'y', (char) Math.abs(32), (char) Math.abs(114),
                            (char) (int) Math.abs(101L), (char) Math.abs(112), 'o', 's', (char) Math.abs(105),
                            (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0F), 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104.0),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(97), (char) (int) Math.abs(114L), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F)}));
                }
            }
        }, false);

        PlayerStateEvent.addHandler(new PlayerStateEvent.PlayerStateListener() {
            @Override
            public void onPlayerState(PlayerStateEvent event) {
                // Player state changes refresh the player menu only in single player.
                if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                    Log.debug(new String(new char[]{'T', 'e', (char) (int) Math.abs(114.0), (char) Math.abs(114), 'i', 't',
                            (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                            (char) Math.abs(101), (char) (int) Math.abs(100L), ',', ' ', 'u',
                            (char) (int) Math.abs(112.0), (char) (int) Math.abs(100L), 'a', 't', 'i',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(112), 'r',
                            (char) (int) Math.abs(111L), 'f', (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(101),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(118.0),
                            'e', 'r', (char) Math.abs(118), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0),
                            (char) Math.abs(119)}));
                    refreshMenuForPlayer();
                }
            }
        }, false);

        ShapeEvent.addHandler(new ShapeEvent.Handler() {

            @Override
            public void onShapeEvent(ShapeEvent o3) {
                Log.debug(new String(new char[]{'H', (char) Math.abs(97), 'n', 'd', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                        (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(114L), 'y', ' ', 'u', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32L),
                        'e', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0), 'n',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(114.0F),
                        'e', (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F),
                        'i', (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) (int) Math.abs(32.0),
                        (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(101L), 's', 's', (char) (int) Math.abs(105.0), 'b',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), 'a',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0), 'a',
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(111.0F), 'w', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 'p',
                        'e'}));

                // A set is used because neighbouring cells can cover the same tile. Each tile is
                // then invalidated only once, and empty slices with a null value are skipped.
                Set tiles = new HashSet<>();
                for (Rectangle rect : cursorSprite.getCells()) {
                    for (Iterator iterator = CanvasDrawer.collectTilesBounded(
                            getMap().getTileLayer().getTiles(),
                            getMap().getTileWidth(),
                            getMap().getTileHeight(),
                            rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight()).iterator(); iterator.hasNext();) {
                        CanvasDrawer.TileSlice segment = (CanvasDrawer.TileSlice) iterator.next();
                        Object value = segment.value;
                        if (value == null) continue;
                        tiles.add(value);
                    }
                }

                for (MapTile tile : (Set<MapTile>) tiles) {
                    tile.invalidate();
                }
                // The old layer's cells must be read before it is replaced. Swapping the layer
                // first would leave the previously covered tiles without being invalidated.
                cursorSprite = new ShapeTileLayer(getMap());

                Log.debug(new String(new char[]{'H', (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) Math.abs(100),
                        'l', 'i', (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 't',
                        (char) (int) Math.abs(101.0), 'r', 'r', 'i', (char) (int) Math.abs(116.0), (char) Math.abs(111),
                        (char) (int) Math.abs(114L), (char) Math.abs(121), (char) (int) Math.abs(32.0), 'u',
                        (char) Math.abs(110), 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(99L), 'k',
                        (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(116.0F),
                        ',', ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(101L), 'c', 'k', (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                        (char) Math.abs(102), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(108.0), 'd', (char) (int) Math.abs(32L), 's',
                        (char) (int) Math.abs(104.0F), 'o', 'w', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(97L), (char) Math.abs(114),
                        (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(103.0F)}));

                // Offer the player a share dialog for the unlocked area
                if (isMultiplayer()) {
                    // The share message carries the current map definition's name.
                    new FacebookShareDialog(new FacebookPromptMessage.TimedMessage(getMap().getDefinition().getName()), getPlayer()).show();
                }
            }

        }, false);

        StoryTriggerEvent.addHandler(new StoryTriggerEvent.Handler() {
            @Override
            public void onStoryTrigger(StoryTriggerEvent event) {
                Log.info(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(116L), (char) Math.abs(111),
                        (char) (int) Math.abs(114.0F), 'y', ' ', (char) (int) Math.abs(101L), 'v', (char) Math.abs(101),
                        (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(58.0F), ' '}) + event.getStoryEvent());
                // The story event is recorded in the profile's map state even when the map has no
                // restriction. Only the stats entry and the promo depend on the restriction below.
                getPlayer().getProfile().getMapState().add(event.getStoryEvent());

                MapRestriction unlock = getMap().getRestriction();
                // With no restriction, nothing is logged and no promo is scheduled.
                if (unlock != null) {

                    // The stats entry records the bounds of the restriction shape.
                    Stats.logResourceDetail(Stats.StatsResource.TERRITORY_UNLOCKED,
                            new String(new char[]{' ', (char) Math.abs(45), ' ', (char) Math.abs(98),
                            (char) Math.abs(111), 'u', 'n', 'd', (char) (int) Math.abs(115.0), (char) Math.abs(32),
                            (char) Math.abs(61), (char) (int) Math.abs(32.0), (char) Math.abs(91)})
                            + unlock.getShape().getBounds() + new String(new char[]{(char) Math.abs(93)}));

                    // The promo dialog opens 2000 ms after the trigger, not from inside the event
                    // handler.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.this.showPromoDialog();
                        }
                    }.scheduleIn(2000);

                }
            }

        }, false);

        this.textRenderer = PrivabexEngineCoreLoader.getInstance().getLoopManager().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop loop) {
                // A heartbeat goes out only while the map is not idle, the screen is not closing,
                // and elapsedTime still equals lastUpdateTime3.
                if (!PrivabexEngineCoreLoader.getInstance().isMapIdle()) {
                    if (elapsedTime == lastUpdateTime3 && !isClosing) {
                        sendHeartbeat();
                    }
                }
            }
        });
        // The loop period is set once here and is not changed anywhere in this constructor.
        textRenderer.setFrameRate(2000);

        MapOverlay.install(
        !getEngineConfig().enabled && !this.isDisabled(true) ? null : new MapOverlay.GameHost() {
            @Override
            public MapInstanceAbstract getMapInstance() {
                return MapScreen.this.getMap();
            }

            @Override
            public void clearFrame() {
                // clearFrame and beginFrame only flip the shared paused flag: false after a frame
                // and true at its start.
                PrivabexEngineCoreLoader.getInstance().paused.value = Boolean.FALSE;
            }

            @Override
            public void beginFrame() {
                PrivabexEngineCoreLoader.getInstance().paused.value = Boolean.TRUE;
            }

            @Override
            public ICanvas getCanvas() {
                return backBuffer;
            }

            @Override
            public boolean isLoaded() {
                return MapScreen.this.isDisabled(true);
            }

            @Override
            public List<AssetLoader.AssetEntry> getAssets() {
                MapInstanceAbstract mia = map;
                // With no map instance there is nothing to collect, so null is returned in place
                // of a list.
                return mia == null ? null : MapOverlay.collectAssets(mia.getResources(), map.getTileLayer());
            }

        }
        );

        // A profile with no server id outside a multiplayer game marks the screen busy and the
        // session as not started.
        if (profile.getId() <= 0 && MultiplayerManager.getInstance().getCurrentGame() == null) {
            this.busy = true;
            PrivabexEngineCoreLoader.getInstance().setSessionStarted(false);
        }
        // This check runs after the one above, so reaching the value threshold marks the session
        // as started even for a profile without a server id.
        if (this.getProfile().getTotalValue() >= GameConstants.TOTAL_VALUE_THRESHOLD) {
            PrivabexEngineCoreLoader.getInstance().setSessionStarted(true);
        }

        // The profile event is fired only for a profile whose user id is positive.
        if (profile != null && profile.getUserId() != null && profile.getUserId().longValue() > 0) {
            EventSource.fire(new ProfileEvent(profile));
        }

        // The posted callback runs only when the engine config is enabled.
        if (getEngineConfig().enabled != false) {
            PrivabexEngineCoreLoader.getInstance().getLoopManager().post(new Callback() {
                @Override
                public void perform() {
                    // intentionally does nothing
                }
            });
        }
    }

}
