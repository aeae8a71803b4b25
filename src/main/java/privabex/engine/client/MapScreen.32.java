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
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.effects.OverlaySet;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformImage;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.Walker;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.Texts;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.StreakSprite;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.InfoDialogLauncher;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.bonus.FloatingLabel;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    private static final Integer ONE = Integer.valueOf(1);
    private boolean paused;
    private boolean paused2;
    private boolean paused3;
    private ShapeTileLayer cursorSprite;
    private long lastSyncTime;
    private long deadline;
    private int actionCount;
    private long lastCheckTime;
    private OffscreenArrow overlay;
    private boolean paused4;
    private Position lastPosition;
    private boolean initialized;
    private boolean ready;
    private int selectedIndex;
    BottomToggleBar mapRenderer;
    private NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private TapArrowDialog.TapArrowDrawable dialogContent;
    private BannerPanel playerState;
    private MiniMap collisionGrid;
    private WeaponSelectPanel activeRenderState;
    private DrawerWidget cameraState;
    private CharacterPopup characterPopup;
    private SpriteInstance selectedSprite;
    private long lastUpdateTime;
    private boolean startMessageShown;
    private boolean loaded;
    private long lastTickTime;
    private int gps;
    private long lastSaveTime;
    private long lastEventTime;
    private TimedNotice activeMenu;
    private InGameMenuDialog ingameMenu;
    private ChatInputDialog currentDialog2;
    private boolean active;
    private OverlaySet overlays;
    private boolean visible;
    private ProgressSprite animation;
    private boolean enabled;
    private List<Task> tasks = new ArrayList<>();
    private boolean autoScroll = true;
    private List<Police.Chase> chases = new ArrayList<>();
    private Map<Property, Long> propertyTimestamps = new HashMap<>();
    private Stopwatch firstStopwatch = new Stopwatch(false);
    private Stopwatch secondStopwatch = new Stopwatch(false);
    private List<Drawable> drawables = new ArrayList<>();
    boolean active2 = true;
    /**
     * -1 means no cursor or drag position is known.
     */
    private int cursorX = -1;
    private int cursorY = -1;
    private int dragX = -1;
    private int dragY = -1;
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();
    private Position scrollOffset = new Position(0, 0);
    List<Walker> walkers = new ArrayList<>();
    private RectangleMutable dirtyRect = new RectangleMutable();
    private List<StreakSprite> streaks = new ArrayList<>();
    MapInstanceAbstract map;
    private Camera camera;
    private WindowManager windowManager;
    HumanPlayer player;
    private boolean closing;
    long lastSpawnTime;

    @Override
    public WeaponSelectPanel getInventory() {
        // Null until startSession's deferred setup creates the panel.
        return this.activeRenderState;
    }

    /**
     * A rectangle that only touches the camera view still counts as in view.
     */
    public boolean isRectInView(privabex.engine.client.domain.geometry.Rectangle rectangle) {

        return RectangleUtil.rectanglesTouch(this.camera.getViewX(), this.camera.getViewY(), this.camera.getViewWidth(),
                this.camera.getViewHeight(), rectangle.getMinX2(), rectangle.getMinY2(), rectangle.getWidth(),
                rectangle.getHeight());
    }

    public boolean hasPlacedPlayer(AbstractPlayer abstractPlayer) {
        return this.findPoliceForPlayer(abstractPlayer) != null;
    }

    public void resetTimer() {
        this.lastUpdateTime = 0L;
    }

    public boolean hasPendingAction() {
        // A pending action means only that overlays is non-null.
        return this.overlays != null;
    }

    public void refresh2() {
        syncGamestate(false, null, false, false);
    }

    public boolean isReady2() {
        // playerState is assigned only by startSession's deferred setup, so this must not be
        // called before that has run.
        return this.playerState.isFinished();
    }

    /**
     * Sets up a play session in stages: the HUD and panels are built once loading finishes, then
     * the load dialog's callback runs beforeFadeOut, schedules a game-loop task with
     * schedule(100), prepares the viewport area and places the player. Last it hands sessionStart
     * a one-shot callback that runs finished. So the order is always beforeFadeOut, then
     * sessionStart, then finished.
     */
    void startSession(final Callback beforeFadeOut, final CallbackParam<Callback> sessionStart, final Callback finished) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(110.0), 't', (char) Math.abs(101),
                (char) Math.abs(114), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0), 'e'}));
        // Starting is refused with an IllegalStateException when the loader's start time equals
        // the profile's session time; the message carries the profile id, and nothing is built or
        // closed in that case.
        if (PrivabexEngineCoreLoader.getInstance().getStartTime() == this.getProfile().getSessionTime()) {
            StringBuilder builder = new StringBuilder();
            builder.append(new String(new char[]{'U', 's', (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0), 'p', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F), 'i', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32)}));
            builder.append(this.getProfile().getId());
            String message = builder.append(new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) Math.abs(115), ' ',
                    (char) Math.abs(98), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(98L), (char) Math.abs(117), (char) Math.abs(116), (char) (int) Math.abs(32L),
                    (char) Math.abs(101), (char) Math.abs(110), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), ' ',
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F), 'e'})).toString();
            throw new IllegalStateException(message);
        } else {
            this.getShopDialog().close();
            final Callback task = new Callback() {
                @Override
                public void perform() {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 'e', 't', (char) Math.abs(116),
                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32.0), 'u', (char) Math.abs(112), ' ', 'd', 'a',
                            (char) (int) Math.abs(115L), 'h', 'b', (char) Math.abs(111), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(114), (char) (int) Math.abs(100.0F)}));
                    // playerState must exist before collisionGrid, which takes it as an argument.
                    playerState = new BannerPanel(map, player);
                    collisionGrid = new MiniMap(map, player, playerState);
                    activeRenderState = new WeaponSelectPanel(player);
                    cameraState = new DrawerWidget();
                    mapRenderer = new BottomToggleBar();
                    animation = new ProgressSprite();
                    cursorSprite = new ShapeTileLayer(map);
                    activeMenu = new TimedNotice(new String(new char[]{'D',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
                            'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(40.0F),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F), 'o',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(108.0F), 'i', 'n',
                            (char) (int) Math.abs(101L)}), new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.this.onBuyOnlineChosen();
                        }
                    });

                    new FloatingLabel(null, AssetInfo.OPTION_ONE).show();
                    new FloatingLabel(null, AssetInfo.OPTION_TWO).show();

                    FloatingBonusType[] bonusTypes = FloatingBonusType.values();
                    // A canvas is loaded for every bonus type, whether or not it appears in this
                    // session.
                    for (FloatingBonusType bonusType : bonusTypes) {
                        FloatingBonusIcon.loadCanvas(bonusType, null);
                    }

                    currentDialog2 = new ChatInputDialog();
                    currentDialog2.setModal(true);
                    PlatformImage missionImage = null;
                    // Without an active mission, chalk outlines load only outside the tutorial,
                    // and the multiplayer manager is initialised here if nothing did it earlier.
                    if (MultiplayerManager.getInstance().getActiveMission() == null) {
                        if (!MapScreen.shouldShowTutorial()) {
                            MapScreen.this.loadChalkOutlines(MapScreen.this.chalkOutlines);
                        }

                        if (!MultiplayerManager.getInstance().isInitialized()) {
                            PrivabexEngineCoreLoader.logInfo(new String(new char[]{(char) (int) Math.abs(79.0F),
                                    (char) Math.abs(117), (char) (int) Math.abs(116.0), 'g', 'o', 'i',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0), 'i', 's', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n', ' ',
                                    (char) Math.abs(99), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                                    (char) Math.abs(97), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(112L), ' ', (char) Math.abs(102), 'l',
                                    (char) (int) Math.abs(97.0), 'g', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(115.0), ' ', 'n', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(116L), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'w', 'h',
                                    (char) (int) Math.abs(105.0), 'l', 'e', (char) Math.abs(32), (char) Math.abs(115),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), (char) Math.abs(114),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ', 'g',
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(111.0),
                                    (char) Math.abs(110), ' ', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(111.0), 'm', 'e', ' ', (char) (int) Math.abs(109.0F),
                                    (char) Math.abs(97), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(46.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(70.0F), 'i', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(117.0), 'r', (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(111), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119L), 'h', (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(46.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(70.0F), 'o', (char) Math.abs(114), 'c',
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(114.0F), 'e', 's',
                                    (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(116L), 'i',
                                    (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(102.0F),
                                    (char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(103L), '.'}));
                            MultiplayerManager.getInstance().initialize();
                        }
                    } else {
                        // During a mission the inventory panel is disabled. When the mission
                        // definition has an alternative resource path, that image replaces the
                        // player's sprite image.
                        MapScreen.this.getInventory().setDisabled(true);
                        if (MissionDefinition.forType(MultiplayerManager.getInstance().getActiveMission().getType()).getAltResourcePath() != null) {
                            missionImage = MapScreen.getGameEngine().getImageManager()
                                    .getImage(MissionDefinition.forType(MultiplayerManager.getInstance().getActiveMission().getType()).getAltResourcePath());
                        }
                    }

                    if (missionImage != null) {
                        MapScreen.this.player.getSpriteHolder().setImage(missionImage);
                    }

                    // The weapon panel is rebuilt before the mini map is centred on the player's
                    // rounded profile position.
                    MapScreen.this.activeRenderState.rebuild(false);
                    Position position = MapScreen.this.getPlayer().getProfile().getPosition();
                    MapScreen.this.collisionGrid.setCenter(new Position(position.getRoundedX(), position.getRoundedY()));
                    MapScreen.this.collisionGrid.update();
                    privabex.engine.client.domain.geometry.Rectangle bounds = MapScreen.this.collisionGrid.getBounds();
                    // The grid has no bounds to populate when getBounds returns null. In that case
                    // players, vehicles and the draw rectangle are all skipped.
                    if (bounds != null) {
                        // The human player is always first in the list, ahead of any AI.
                        List<AbstractPlayer> players = new ArrayList<>();
                        players.add(MapScreen.this.getPlayer());
                        Iterator<AI> aiIterator = MapScreen.this.map.getAIs().iterator();

                        while (aiIterator.hasNext()) {
                            AbstractPlayer ai = aiIterator.next();
                            // The AI hit box is offset by the AI's position, and the AI is only
                            // added when that box lies wholly inside the grid bounds. An AI that
                            // is only partly inside is left out.
                            if (RectangleUtil.rectangleContains(bounds, new privabex.engine.client.domain.geometry.Rectangle(ai.getX() + ai.getHitBox().getMinX2(), ai.getY() + ai.getHitBox().getMinY2(), ai.getHitBox().getWidth(), ai.getHitBox().getHeight()))) {
                                players.add(ai);
                            }
                        }

                        List<VehicleInstance> vehicles = MapScreen.this.map.getQuery().getVehiclesInArea(bounds.getMinX2(), bounds.getMinY2(), bounds.getWidth(), bounds.getHeight());
                        MapScreen.this.collisionGrid.populate(MapScreen.this.map, players, vehicles);
                        PrivabexEngineCoreLoader.getInstance().addDrawRect(MapScreen.this.collisionGrid.getX(), MapScreen.this.collisionGrid.getY(), MapScreen.this.collisionGrid.getWidth(), MapScreen.this.collisionGrid.getHeight());
                    }

                    Log.debug(new String(new char[]{'P', 'o', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(117L), 'l',
                            (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0),
                            (char) (int) Math.abs(32.0), (char) Math.abs(112), (char) Math.abs(97),
                            (char) Math.abs(117), 's', (char) (int) Math.abs(101L), (char) Math.abs(32),
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F),
                            (char) Math.abs(108), (char) Math.abs(111), (char) (int) Math.abs(103.0F)}));

                    MapScreen.this.ingameMenu.setup(new Callback() {
                        @Override
                        public void perform() {
                            // The item count is read on every pass, so items added while
                            // refreshing are also refreshed.
                            for (int index = 0; index < MapScreen.this.ingameMenu.getMenuPanel().getItemCount(); index++) {
                                MapScreen.this.ingameMenu.getMenuPanel().getItem(index).refresh();
                            }
                        }
                    });

                    Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', 't', (char) Math.abs(116),
                            (char) Math.abs(105), 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112L), (char) (int) Math.abs(32.0), 't',
                            (char) Math.abs(117), 't', (char) Math.abs(111), (char) (int) Math.abs(114L), 'i',
                            (char) Math.abs(97), (char) (int) Math.abs(108.0F)}));
                    MapScreen.this.menuDialog = new AssetLoadDialog(PrivabexEngineCoreLoader.hasPlatformName(), new Callback() {
                        @Override
                        public void perform() {
                            if (beforeFadeOut != null) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(120L),
                                        'e', (char) Math.abs(99), 'u', 't', (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(117.0), 'l',
                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0), (char) Math.abs(119),
                                        (char) Math.abs(105), (char) (int) Math.abs(112.0F),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(112),
                                        'o', (char) (int) Math.abs(115.0), 't', '-', 'i', (char) (int) Math.abs(110L),
                                        (char) Math.abs(105), (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(108.0F), 'i', (char) Math.abs(122), 'a', 't',
                                        (char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(99L),
                                        (char) Math.abs(97), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(98L), (char) Math.abs(97),
                                        'c', (char) (int) Math.abs(107L)}));
                                beforeFadeOut.perform();
                            }

                            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                @Override
                                public void run(final GameLoop gameLoop) {
                                    Log.debug(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0), 'n',
                                            (char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), 'h',
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(109L), 'a',
                                            (char) (int) Math.abs(112.0F), ' ', (char) (int) Math.abs(122.0), 'o',
                                            (char) Math.abs(110), (char) Math.abs(101)}));
                                    MapScreen.this.getMap().prepareArea(PrivabexEngineCoreLoader.getInstance().getViewportRectangle(), new Callback() {
                                        // Returns null when the player's footprint already lies on an area or a path to a
                                        // nearby area point exists; otherwise returns the map's start position.
                                        private Position findSpawnPosition(MapInstanceAbstract mia, final HumanPlayer humanPlayer) {
                                            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0), 'a', 'l',
                                                    (char) (int) Math.abs(105.0), 'd', (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(116.0), 'i', 'n', 'g',
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'l', 'a',
                                                    'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                                                    (char) (int) Math.abs(39L), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(32.0), 'p', 'o',
                                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(116), 'i', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), ' ', 's',
                                                    't', (char) (int) Math.abs(97L), (char) Math.abs(114),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(91L)}) + humanPlayer.getFootprint()
                                                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                            MapInstanceAbstract.MapQueryAbstract query = mia.getQuery();
                                            // A footprint that already overlaps an area needs no
                                            // move, and returning null tells the caller to leave
                                            // the player where it is.
                                            if (!query.getAreas(humanPlayer.getFootprint()).isEmpty()) {
                                                return null;
                                            }
                                            // The search square spans 1000 on each side of the
                                            // player's centre, for example centre (5000, 3000)
                                            // gives x 4000..6000 and y 2000..4000.
                                            List<MapArea> nearbyAreas = query.getAreas(new privabex.engine.client.domain.geometry.Rectangle(humanPlayer.getCenterX2() - 1000,
                                                    humanPlayer.getCenterY2() - 1000, 2000, 2000));
                                            List<Position> spawnPoints = new ArrayList<>();
                                            for (MapArea area : nearbyAreas) {
                                                List<Position> possibleSpawnPositions = new ArrayList<>();
                                                // Candidates run along the centre line of the area's
                                                // longer side. A square area (width equal to height)
                                                // takes the vertical branch.
                                                if (area.getWidth2() > area.getHeight2()) {
                                                    int centerY = area.getY3() + area.getHeight2() / 2;
                                                    // Steps of 150 that stop short of the last 150
                                                    // units. For example, x3 = 0 and width 700 give x =
                                                    // 0, 150, 300, 450, because 600 is not below 550. An
                                                    // area whose long side is 150 or less gives no
                                                    // candidates.
                                                    for (int x = area.getX3(); x < area.getX3() + area.getWidth2() - 150; x += 150) {
                                                        possibleSpawnPositions.add(new Position(x, centerY));
                                                    }
                                                } else {
                                                    int centerX = area.getX3() + area.getWidth2() / 2;
                                                    for (int y = area.getY3(); y < area.getY3() + area.getHeight2() - 150; y += 150) {
                                                        possibleSpawnPositions.add(new Position(centerX, y));
                                                    }
                                                }

                                                Collections.sort(possibleSpawnPositions, new Comparator<Position>() {
                                                    @Override
                                                    public int compare(Position flatPosition1, Position flatPosition2) {
                                                        // Manhattan distance from the player's centre. With
                                                        // map-scale coordinates the subtraction stays far
                                                        // from int overflow, so the sign of the result is
                                                        // reliable.
                                                        return Math.abs(flatPosition1.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition1.getRoundedY() - humanPlayer.getCenterY2()) - (Math.abs(flatPosition2.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition2.getRoundedY() - humanPlayer.getCenterY2()));
                                                    }
                                                });
                                                // Only the 10 nearest points of each area are kept,
                                                // so one long area cannot crowd out the others.
                                                if (possibleSpawnPositions.size() > 10) {
                                                    possibleSpawnPositions = possibleSpawnPositions.subList(0, 10);
                                                }

                                                spawnPoints.addAll(possibleSpawnPositions);
                                            }

                                            Iterator<Position> farIterator = spawnPoints.iterator();

                                            while (farIterator.hasNext()) {
                                                Position spawnPoint = farIterator.next();
                                                // The search square is 2000 by 2000, so its corners
                                                // can be up to 2000 away by Manhattan distance, and
                                                // areas that only overlap the square can add points
                                                // outside it. This drops everything more than 1000
                                                // away.
                                                if (Math.abs(spawnPoint.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(spawnPoint.getRoundedY() - humanPlayer.getCenterY2()) > 1000) {
                                                    farIterator.remove();
                                                }
                                            }

                                            // The points are sorted again across all areas, so
                                            // paths are tried nearest first and the limit below
                                            // keeps the closest 100.
                                            Collections.sort(spawnPoints, new Comparator<Position>() {
                                                @Override
                                                public int compare(Position flatPosition1, Position flatPosition2) {
                                                    return Math.abs(flatPosition1.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition1.getRoundedY() - humanPlayer.getCenterY2()) - (Math.abs(flatPosition2.getRoundedX() - humanPlayer.getCenterX2()) + Math.abs(flatPosition2.getRoundedY() - humanPlayer.getCenterY2()));
                                                }
                                            });
                                            if (spawnPoints.size() > 100) {
                                                spawnPoints = spawnPoints.subList(0, 100);
                                            }

                                            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0),
                                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0F),
                                                    (char) Math.abs(99), 'k', 'i', 'n', (char) (int) Math.abs(103.0),
                                                    (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(108.0F),
                                                    (char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(101.0),
                                                    'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), 'o',
                                                    'a', 'd', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(99.0), 'c', (char) (int) Math.abs(101L), 's',
                                                    (char) Math.abs(115), ' ', 'a', (char) Math.abs(103),
                                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F)})
                                                    + spawnPoints.size() + new String(new char[]{(char) (int) Math.abs(32L),
                                                    'p', (char) (int) Math.abs(111.0F), (char) Math.abs(115), 'i', 't',
                                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
                                                    '(', (char) Math.abs(115), ')'}));
                                            boolean pathFound = false;
                                            Iterator<Position> candidates = spawnPoints.iterator();

                                            while (candidates.hasNext()) {
                                                Position candidate = candidates.next();
                                                final ValueHolder<PathRequestManager.PathResult> pathHolder = new ValueHolder<>();
                                                // The result is read straight after this call, so
                                                // only a callback that runs before findPath returns
                                                // counts; if it fires later, pathHolder.value is
                                                // still null and the candidate is treated as having
                                                // no path.
                                                PathRequestManager.getInstance().findPath(humanPlayer.getCollisionBounds().getMinX2(), humanPlayer.getCollisionBounds().getMinY2(), candidate.getRoundedX(), candidate.getRoundedY(), humanPlayer, true, true, new CallbackParam<PathRequestManager.PathResult>() {
                                                    @Override
                                                    public void perform(PathRequestManager.PathResult path) {
                                                        pathHolder.value = path;
                                                    }
                                                }, true);

                                                // A result counts only when it carries a non-empty
                                                // path. A null result, a null path or an empty path
                                                // all move on to the next candidate.
                                                PathRequestManager.PathResult pathResult = pathHolder.value;
                                                if (pathResult != null && pathResult.getPath() != null && !pathResult.getPath().isEmpty()) {
                                                    pathFound = true;
                                                    break;
                                                }
                                            }

                                            // A single reachable candidate is enough. The player
                                            // is not moved to it, and null means "stay".
                                            if (pathFound) {
                                                Log.debug(new String(new char[]{(char) Math.abs(80), 'a', 't',
                                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0),
                                                        (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ',
                                                        (char) (int) Math.abs(114L), (char) Math.abs(111), 'a',
                                                        (char) (int) Math.abs(100.0F), ' ', (char) Math.abs(97),
                                                        (char) Math.abs(114), (char) (int) Math.abs(101L),
                                                        (char) Math.abs(97), (char) (int) Math.abs(32.0),
                                                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0),
                                                        (char) (int) Math.abs(117L), 'n', 'd'}));
                                                return null;
                                            }

                                            Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F),
                                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(112L), (char) Math.abs(97),
                                                    (char) Math.abs(116), (char) (int) Math.abs(104L), ' ', 't',
                                                    (char) (int) Math.abs(111.0F), (char) Math.abs(32),
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), ' ',
                                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0), 'u',
                                                    (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(44.0),
                                                    (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(117.0), 'r',
                                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(110), (char) (int) Math.abs(103.0),
                                                    (char) Math.abs(32), 'p', (char) Math.abs(108),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0), 'e',
                                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(116L),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0), 't', ' ',
                                                    (char) (int) Math.abs(112.0F), (char) Math.abs(111),
                                                    (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(116.0),
                                                    'i', 'o', 'n', (char) (int) Math.abs(32.0F), '['}) + mia.getStartPosition()
                                                    + new String(new char[]{(char) (int) Math.abs(93L)}));
                                            // A new Position is returned, so later changes to the
                                            // player cannot alter the map's start position.
                                            return new Position(mia.getStartPosition());
                                        }

                                        @Override
                                        public void perform() {
                                            Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F),
                                                    (char) Math.abs(110), (char) Math.abs(105), 't', 'i',
                                                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(111.0F), 'p', 's', ' ', (char) Math.abs(97),
                                                    (char) (int) Math.abs(110L), (char) Math.abs(100), ' ', 'p',
                                                    (char) Math.abs(114), (char) (int) Math.abs(111L), 'p',
                                                    (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                                                    (char) (int) Math.abs(116L), 'i', 'e', (char) (int) Math.abs(115.0)}));
                                            MapScreen.getPlatform().start();
                                            MapScreen.this.lastSpawnTime = System.currentTimeMillis();
                                            MapScreen.this.setPaused(false);
                                            if (PrivabexEngineCoreLoader.getInstance().hasSplash()) {
                                                PrivabexEngineCoreLoader.getInstance().hideSplash();
                                            }

                                            // Outside the tutorial the player is moved only when
                                            // findSpawnPosition returns a position, and the camera
                                            // then recentres on the new centre. refreshPosition
                                            // runs in both cases.
                                            if (!shouldShowTutorial()) {
                                                Position spawnPosition = findSpawnPosition(MapScreen.this.getMap(), MapScreen.this.getPlayer());
                                                if (spawnPosition != null) {
                                                    MapScreen.logWarning(new String(new char[]{(char) (int) Math.abs(80.0), 'l',
                                                            (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(101),
                                                            (char) Math.abs(114), (char) (int) Math.abs(32L),
                                                            (char) Math.abs(109), (char) (int) Math.abs(105L),
                                                            (char) (int) Math.abs(103.0), 'h',
                                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                                            'b', 'e', ' ', (char) (int) Math.abs(105L), 'n',
                                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
                                                            (char) (int) Math.abs(110L), (char) Math.abs(118),
                                                            (char) (int) Math.abs(97L), (char) Math.abs(108),
                                                            (char) Math.abs(105), 'd', (char) Math.abs(32),
                                                            (char) (int) Math.abs(112.0), 'o',
                                                            (char) (int) Math.abs(115L), 'i', 't', (char) Math.abs(105),
                                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
                                                            (char) Math.abs(32), '['}) + MapScreen.this.getPlayer().getCollisionBounds()
                                                            + new String(new char[]{']', (char) (int) Math.abs(44L),
                                                            ' ', (char) Math.abs(109), 'o', (char) (int) Math.abs(118L),
                                                            (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                                            (char) (int) Math.abs(32.0F), 't', (char) Math.abs(111),
                                                            ' ', (char) (int) Math.abs(112.0),
                                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0),
                                                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0),
                                                            (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                                            (char) Math.abs(110), (char) (int) Math.abs(32L), '['})
                                                            + spawnPosition
                                                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                                    MapScreen.this.getPlayer().setPosX(spawnPosition.getRoundedX());
                                                    MapScreen.this.getPlayer().setPosY(spawnPosition.getRoundedY());
                                                    MapScreen.this.centerOn(MapScreen.this.getPlayer().getCenterX2(), MapScreen.this.getPlayer().getCenterY2());
                                                }
                                                MapScreen.this.getPlayer().refreshPosition();
                                                Log.debug(new String(new char[]{(char) Math.abs(86),
                                                        (char) (int) Math.abs(97L), 'l', (char) Math.abs(105),
                                                        (char) Math.abs(100), (char) Math.abs(97),
                                                        (char) (int) Math.abs(116.0), (char) Math.abs(105), 'n', 'g',
                                                        (char) (int) Math.abs(32L), 'v', (char) Math.abs(101), 'h', 'i',
                                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
                                                        (char) Math.abs(101), ' ', (char) Math.abs(112), 'o', 's', 'i',
                                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                                                        (char) Math.abs(111), (char) (int) Math.abs(110L), 's'}));
                                                // Only parked vehicles are flagged for relocation:
                                                // no driver, not moving, and standing on a spot the
                                                // map reports as invalid.
                                                for (VehicleInstance vehicle : MapScreen.this.map.getQuery().getVehicles()) {
                                                    if (vehicle.getDriver() == null && !MapScreen.this.map.isValidSpot(vehicle.getArea())
                                                            && !vehicle.isMoving(true)) {
                                                        Log.debug(new String(new char[]{(char) (int) Math.abs(86L), 'e', 'h',
                                                                'i', (char) (int) Math.abs(99.0), (char) Math.abs(108),
                                                                (char) (int) Math.abs(101L),
                                                                (char) (int) Math.abs(32.0), 'i', (char) Math.abs(115),
                                                                ' ', 'n', (char) (int) Math.abs(111L), 't',
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(112), 'a',
                                                                (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(107.0F), 'e',
                                                                (char) (int) Math.abs(100.0F),
                                                                (char) (int) Math.abs(32.0F), 'a',
                                                                (char) (int) Math.abs(116.0),
                                                                (char) (int) Math.abs(32.0F), 'c', 'u',
                                                                (char) (int) Math.abs(114.0),
                                                                (char) (int) Math.abs(98L), ',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(109.0F), 'a', 'r',
                                                                (char) Math.abs(107), (char) (int) Math.abs(105.0),
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103L), ' ', 'f',
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(114.0F),
                                                                (char) (int) Math.abs(32L),
                                                                (char) (int) Math.abs(109.0F),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(118.0),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(91)})
                                                                + vehicle
                                                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                                                        vehicle.setRelocate(true);
                                                    }
                                                }
                                            }

                                            if (MapScreen.this.getMap() != null && MapScreen.this.getPlayer() != null) {
                                                MapScreen.this.getPlayer().runWhenSpritesReady(null);
                                            }

                                            for (AI ai : MapScreen.this.map.getAIs()) {
                                                if (ai instanceof Gangster) {
                                                    ((Gangster) ai).checkRouteStart();
                                                }
                                            }

                                            if (!MapScreen.this.getPlayer().getProfile().getOwnerships().isEmpty()) {
                                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), 'e',
                                                        (char) Math.abs(115), (char) (int) Math.abs(116.0F),
                                                        (char) Math.abs(111), 'r', 'i', 'n', (char) Math.abs(103),
                                                        (char) (int) Math.abs(32.0), (char) Math.abs(112),
                                                        (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(112L),
                                                        'e', 'r', (char) (int) Math.abs(116.0),
                                                        (char) (int) Math.abs(121.0F), (char) Math.abs(32),
                                                        (char) (int) Math.abs(99L), (char) Math.abs(111), 'l',
                                                        (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o',
                                                        (char) Math.abs(110), (char) (int) Math.abs(32L), 't', 'i',
                                                        (char) Math.abs(109), 'e', (char) Math.abs(114),
                                                        (char) (int) Math.abs(115.0)}));
                                                MapScreen.this.shiftPropertyOwnership(MapScreen.this.getProfile());
                                                // Ownership is shifted first, and only then is each
                                                // property's collection progress restored from its
                                                // last saved percentage.
                                                for (PropertyOwnership ownership : MapScreen.this.getPlayer().getProfile().getOwnerships()) {
                                                    ownership.getProperty().setCollectionProgress(ownership.getLastProgressPercent());
                                                }
                                            }

                                            // The loop runs over a copy, so changes
                                            // refreshProperty makes to the map's own list do not
                                            // disturb this pass. Only properties with a positive
                                            // timestamp and no attachment are refreshed.
                                            for (PropertyInstance propertyInstance : new ArrayList<>(MapScreen.this.map.getPropertyInstances())) {
                                                if (propertyInstance.getInfo().getTimestamp() > 0L && propertyInstance.getAttachment() == null) {
                                                    Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F),
                                                            (char) (int) Math.abs(100L), 'd',
                                                            (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                                                            (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                                                            's', (char) Math.abs(97), (char) (int) Math.abs(108.0),
                                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L),
                                                            (char) Math.abs(103), (char) (int) Math.abs(110.0),
                                                            (char) (int) Math.abs(32.0F), 't', (char) Math.abs(111),
                                                            (char) (int) Math.abs(32.0), 'p',
                                                            (char) (int) Math.abs(114.0F), 'o',
                                                            (char) (int) Math.abs(112.0), 'e',
                                                            (char) (int) Math.abs(114L), (char) Math.abs(116),
                                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L),
                                                            (char) (int) Math.abs(111.0), 'n', (char) Math.abs(32),
                                                            (char) (int) Math.abs(115.0), 'a',
                                                            (char) (int) Math.abs(108.0), 'e', (char) Math.abs(32),
                                                            (char) (int) Math.abs(91L)}) + propertyInstance
                                                            + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                                    MapScreen.this.map.refreshProperty(propertyInstance);
                                                }
                                            }

                                            // paused4 is set when offline access is available or
                                            // audio is muted.
                                            if (MapScreen.hasOfflineAccess() || MapScreen.getAudioManager().muted) {
                                                MapScreen.this.paused4 = true;
                                            }

                                            // The overlay exists before sessionStart runs, so
                                            // anything started from that callback can already use
                                            // it.
                                            MapScreen.this.overlay = OffscreenArrow.create();
                                            sessionStart.perform(new Callback() {
                                                // Guards against the callback being run more than once.
                                                boolean called;

                                                @Override
                                                public void perform() {
                                                    // A second call only logs an exception and returns,
                                                    // so the steps below run at most once.
                                                    if (this.called) {
                                                        MapScreen.logException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(87L),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(112.0F),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(32L), (char) Math.abs(99),
                                                                (char) (int) Math.abs(97L), 'l', 'l',
                                                                (char) (int) Math.abs(98.0F), 'a', (char) Math.abs(99),
                                                                'k', (char) (int) Math.abs(32.0F), 'a',
                                                                (char) (int) Math.abs(108.0F), (char) Math.abs(114),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
                                                                (char) Math.abs(121), ' ', (char) (int) Math.abs(99.0F),
                                                                (char) (int) Math.abs(97.0F), 'l', 'l',
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(100L), ',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(115.0),
                                                                (char) (int) Math.abs(107.0),
                                                                (char) (int) Math.abs(105L), 'p', 'p', 'i',
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103.0F),
                                                                (char) (int) Math.abs(33L)})));
                                                        return;
                                                    }

                                                    this.called = true;
                                                    // The first-time info dialog appears only for a
                                                    // profile with zero games played, outside the
                                                    // tutorial, with no active mission and no restart.
                                                    // Otherwise the start line is shown once per screen,
                                                    // guarded by startMessageShown.
                                                    if (!PrivabexEngineCoreLoader.getInstance().isRestarting() && !MapScreen.shouldShowTutorial()
                                                            && MultiplayerManager.getInstance().getActiveMission() == null
                                                            && MapScreen.this.player.getProfile().getGamesPlayed() == 0) {
                                                        InfoDialogLauncher.showInfoDialog(new CallbackParam<Widget>() {
                                                            @Override
                                                            public void perform(Widget widget) {
                                                                WindowManager.getInstance().show(widget);
                                                                PrivabexEngineCoreLoader.getInstance().setDialogOpen(true);
                                                            }
                                                        });
                                                    } else if (!MapScreen.this.startMessageShown && !MapScreen.shouldShowTutorial()
                                                            && MultiplayerManager.getInstance().getActiveMission() == null) {
                                                        MapScreen.this.createSprite(Texts.pick(Texts.START_LINES),
                                                                MapScreen.this.getPlayer());
                                                        MapScreen.this.startMessageShown = true;
                                                    }

                                                    if (finished != null) {
                                                        finished.perform();
                                                    }

                                                    // The mission countdown starts for any active
                                                    // mission except an ASSIST mission that already has
                                                    // an assist target.
                                                    if (MultiplayerManager.getInstance().getActiveMission() != null
                                                            && (!MultiplayerManager.getInstance().getActiveMission().getType()
                                                            .equals(MissionType.ASSIST)
                                                            || MultiplayerManager.getInstance().getAssistTarget() == null)) {
                                                        MultiplayerManager.getInstance()
                                                                .startCountdown(MissionDefinition.forType(MultiplayerManager.getInstance()
                                                                .getActiveMission().getType()).getDurationMs());
                                                    }

                                                    if (MultiplayerManager.getInstance().getPendingInvite() != null) {
                                                        MapScreen.this.getInfoPanel().close();
                                                    }

                                                    // ready is set last, after finished and the
                                                    // countdown, so it is true only once every start
                                                    // step has run.
                                                    MapScreen.this.ready = true;
                                                }
                                            });
                                        }
                                    }, true, false);
                                }
                            }).schedule(100);
                        }
                    }, !shouldShowTutorial());
                }
            };
            // initialized is true only while setup waits on runAfterLoad. It is cleared just
            // before the deferred task runs, not after, so the flag is already false while the HUD
            // is being built.
            this.initialized = true;
            this.runAfterLoad(new Callback() {
                @Override
                public void perform() {
                    MapScreen.this.initialized = false;
                    task.perform();
                }
            });
        }
    }

    public void refreshIfOpen() {
        if (MapScreen.getGameEngine().isConnected()) {
            // The game state is synced only while connected; unlike refresh2, the last flag is
            // true here.
            this.syncGamestate(false, null, false, true);
        }
    }

    private static class MapAreaPopupTarget implements CharacterPopup.Anchor {
        MapArea area;

        public MapAreaPopupTarget(MapArea area) {
            this.area = area;
        }

        @Override
        public boolean isFlipped() {
            return false;
        }

        @Override
        public int getDepth() {
            // Depth is the area's top edge minus its elevation, so a higher area with the same y
            // gets a smaller depth.
            return this.getY() - area.getElevation();
        }

        @Override
        public Shape getShape2() {
            return this.area.getShape();
        }

        @Override
        public int getHeight() {
            return this.area.getHeight2();
        }

        @Override
        public int getWidth() {
            return this.area.getWidth2();
        }

        @Override
        public int getX() {
            return this.area.getX3();
        }

        @Override
        public int getY() {
            return this.area.getY3();
        }

        /**
         * Contributes nothing to the identity, and draw below paints nothing; the anchor only
         * supplies position, size and shape.
         */
        @Override
        public void appendIdentity(StringBuilder identity) {}

        @Override
        public void draw(ICanvas g2, int x, int y, Rectangle oldClip, int i, int height) {
        }
    }

    /**
     * A unit of work with a completion flag; isDone is separate from execute, so a task can need
     * more than one call to finish.
     */
    public interface Task {
        boolean isDone();
        public void execute();
    }

    private static class MoveState {
        private int tileX;
        private int tileY;
        private Orientation orientation;
        private long startTime;
        private int attempts;
        /**
         * -1 means no tile has been recorded yet.
         */
        private int lastTileX = -1;
        private int lastTileY = -1;
    }
}
