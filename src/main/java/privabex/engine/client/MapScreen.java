package privabex.engine.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.event.model.PedestrianEvent;
import privabex.engine.client.event.model.ProfileEvent;
import privabex.engine.client.event.model.VehicleEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.Walker;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ProgressSprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.StreakSprite;
import privabex.engine.client.sprite.JackingLoot;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.SellOnlineDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.ui.dialog.PropertyDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.RecruitDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.dispatch.WorkerTask;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    /**
     * A unit of work that reports through isDone whether it has finished.
     */
    public interface Task {
        void execute();

        boolean isDone();
    }
    /**
     * Boxed, so it starts as null rather than false, and readers have to handle null.
     */
    private static Boolean cachedDebugFlag;
    private static final Integer ONE = 1;

    private boolean paused;
    private int lastTargetTime;
    private boolean paused2;
    private boolean closing;
    private boolean paused3;
    private ShapeTileLayer cursorSprite;
    private long lastUpdateTime;
    private long lastSyncTime;
    private int actionCount;
    private boolean isClosing;
    private long deadline;
    private OffscreenArrow overlay;
    private boolean paused4;
    private Position lastPosition;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private boolean initialized;
    private boolean ready;
    private int selectedIndex;
    private LoadingDialog dialog;
    MapInstanceAbstract.MapQueryAbstract mapQuery2;
    BottomToggleBar mapRenderer;
    private privabex.engine.client.ambush.NamedTask[] entities;
    private AssetLoadDialog menuDialog;
    private TapArrowDrawable dialogContent;
    private TimedDialog dialog2;
    private BannerPanel playerState;
    private MiniMap collisionGrid;
    private WeaponSelectPanel activeRenderState;
    private DrawerWidget cameraState;
    private ICanvas canvas;
    private Object lock;
    private CharacterPopup characterPopup;
    private EntityDialog currentDialog;
    private SpriteInstance cursorSprite2;
    private FontDrawable drawableText;
    private long lastSaveTime;
    private SpriteInstance lightSkidSprite;
    private Callback messageCallback;
    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private boolean active3;
    private PrivabexEngineCoreLoader.CachedClick pendingTap;
    private OnlineDealerRankings dealerRankings;
    private PrivabexEngineCoreLoader.CachedClick lastTap;
    private long elapsedTime;
    private boolean paused5;
    private long lastUpdateTime3;
    private int frameCount;
    private int colCount;
    GangPlacer cursor;
    private long lastTime;
    private long lastSpawnTime;
    private TimedNotice activeMenu;
    private InGameMenuDialog ingameMenu;
    /**
     * Volatile makes each write visible to other threads, but a read-then-write such as scaling
     * the current zoom is not atomic.
     */
    private volatile float zoom;
    private ChatInputDialog currentDialog2;
    private boolean pending;
    private MapPhysics fogOfWar;
    private boolean downHeld;
    private ProgressSprite animation;
    private boolean active4;
    private AbstractPlayer avatarSprite;
    /**
     * A type that was never added has no list, so a lookup returns null rather than an empty list.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animationsByType = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
    private List<Task> listeners = new ArrayList<Task>();

    private List<TargetInfo> targets = new ArrayList<TargetInfo>();
    /**
     * Starts true, unlike most flags here, which take Java's default of false.
     */
    private boolean active = true;

    private List<Police.ArrestRecord> policeUnits = new ArrayList<Police.ArrestRecord>();

    /**
     * Keys match by Property equality, so a Property equal to a stored one reads and overwrites
     * that entry's timer.
     */
    private Map<Property, Long> propertyTimers = new HashMap<Property, Long>();
    private Throttle queryThrottle = new Throttle(200);

    private EffectSet effectSet = new EffectSet();
    private QuestController questController = new QuestController();

    private Stopwatch frameTimer = new privabex.engine.client.util.w.Stopwatch(false);
    private Stopwatch renderTimer = new privabex.engine.client.util.w.Stopwatch(false);

    private List<Drawable> drawables = new ArrayList<Drawable>();

    /**
     * Also starts true, and is package-visible rather than private.
     */
    boolean active2 = true;

    /**
     * Starts at -1, which no list position can take, so the screen starts with no valid index
     * here.
     */
    private int selectedIndex2 = -1;
    private int lastTileY = -1;

    /**
     * Same -1 starting value as above for these three indices.
     */
    private int attackIndex = -1;
    private int lastIndex = -1;
    private int focusIndex = -1;
    /**
     * Putting an enemy under an existing id replaces the earlier entry.
     */
    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();
    /**
     * Duplicates collapse according to the message class's equals and hashCode; without overrides,
     * only the same instance counts as a duplicate.
     */
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();
    private List<DistanceMarker> sprites = new ArrayList<DistanceMarker>();
    /**
     * Built by a field initializer, so the loader instance must already exist whenever a MapScreen
     * is constructed. Initializers run in declaration order, so every field above is already set
     * when `this` is handed to the callback, but the constructor body has not run yet.
     */
    private WorkerTask workerTask = PrivabexEngineCoreLoader.getInstance().getWorkerManager().createTask(new WorkerCallback(this));
}
