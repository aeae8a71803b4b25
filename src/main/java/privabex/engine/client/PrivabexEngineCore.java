/*
 * Holds the state of one running game client: timing counters, flags for the menu, pause and
 * game-over, the canvases and images it draws to, and the map queries it reads from. It also keeps
 * UI parts such as the dashboard, selectors, dialogs and tutorial, a Box2D physics world, and
 * collections of enemies, targets, arrests and drawables. The class only declares fields, so
 * fields without an initializer start as null, false or zero until other code assigns them.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Police;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.SpriteElement;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dashboard.NotificationOnline;
import privabex.engine.client.ui.dashboard.WeaponSelector;
import privabex.engine.client.ui.dialog.AssetsLoadingDialogSimulated;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * Implements PauseDialog.GameInstanceInterface, so a PauseDialog can be handed this engine through
 * that interface.
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    /**
     * An action with a per-cycle step and a completion check; adhocActions holds instances of it.
     */
    public interface AdhocEngineAction {
        void cycle();

        boolean isComplete();
    }

    /**
     * A boxed static Boolean shared by every engine instance, so it starts as null rather than
     * false and must be null-checked before unboxing.
     */
    private static Boolean sharedFlag;
    /**
     * Autoboxing 1 goes through Integer.valueOf, which returns the cached Integer for small
     * values, so this is that shared instance.
     */
    private static final Integer INTEGER_ONE = 1;
    private boolean running;
    private int cycleCount;
    private boolean initialized;
    private boolean menuOpen;
    private boolean started;
    private SpriteElement spriteElement;
    private long lastCycleTime;
    private long lastDrawTime;
    private int frameCount;
    private boolean refreshPending;
    private long lastHeartbeatTime;
    private GameUi gameUi;
    private boolean assetsLoading;
    private Position lastPosition;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private boolean paused;
    private boolean gameOver;
    private int queueIndex;
    private AssetsLoadingDialogSimulated assetsLoadingDialog;
    /**
     * Package-private, unlike most fields, so other classes in privabex.engine.client can reach it
     * directly.
     */
    MapInstanceAbstract.MapQueryAbstract visibleMapQuery;
    /**
     * Package-private like visibleMapQuery, so other classes in this package can reach the
     * dashboard panel directly.
     */
    privabex.engine.client.ui.dashboard.DashboardPanel dashboardPanel;
    private privabex.engine.client.engineaction.EngineAction[] engineActions;
    private QuickMessageDialog quickMessageDialog;
    private Tutorial tutorial;
    private TutorialHitTarget.TutorialTarget tutorialTarget;
    private DashboardV4 dashboard;
    private MiniMap miniMap;
    private WeaponSelector weaponSelector;
    private privabex.engine.client.platform.LoadedImage primaryImage;
    private ICanvas canvas;
    private GearSelector gearSelector;
    /**
     * Has no initializer, so it stays null until assigned, and synchronizing on it while null
     * throws NullPointerException.
     */
    private Object syncLock;
    private CharacterPopup characterPopup;
    private ICanvas secondaryCanvas;
    private MessagePopup messagePopup;
    private privabex.engine.client.platform.LoadedImage secondaryImage;
    private FontDrawable fontDrawable;
    private long cooldownEnd;
    private privabex.engine.client.util.Tracker tracker;
    private ICanvas overlayCanvas;
    private boolean joypadEnabled;
    private MapInstanceAbstract.MapQueryAbstract overlayMapQuery;
    private PrivabexEngineCoreLoader.ClickInfo clickInfo;
    private OnlineDealerRankings onlineDealerRankings;
    private PrivabexEngineCoreLoader.ClickInfo previousClick;
    private long lastUpdateTime;
    private boolean extendedHeartbeatPending;
    private long lastRefreshTime;
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Package-private, so same-package code can use the placement canvas directly.
     */
    PlacementCanvas placementCanvas;
    private long lastEventTime;
    private long inactivityTicks;
    private NotificationOnline notificationOnline;
    private PauseDialog pauseDialog;
    /**
     * Volatile, so a write from one thread is seen by reads on others without a lock, though a
     * read-modify-write such as multiplying the zoom is still not atomic.
     */
    private volatile float zoom;
    private ChatDialogFixed chatDialog;
    private boolean mouseDown;
    private Box2D physicsWorld;
    private boolean keyboardEnabled;
    private privabex.engine.client.sprite.SpriteLayer spriteLayer;
    private boolean tutorialActive;
    private AbstractPlayer activePlayer;
    /**
     * Lists are keyed by animated type; the map starts empty, so a list has to be created before
     * the first drawable of a type is added.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    private List<AdhocEngineAction> adhocActions = new ArrayList<>();
    private List<TargetInfo> targets = new ArrayList<>();
    /**
     * Starts true, unlike the other boolean flags, which default to false.
     */
    private boolean readyFlag = true;
    private List<Police.Arrest> arrests = new ArrayList<>();
    private Map<Property, Long> propertyTimestamps = new HashMap<>();
    private Throttle throttle = new Throttle(200);
    private JobTracker jobTracker = new JobTracker();
    private JobEngine jobEngine = new JobEngine();
    private GametimeTracker gametimeTracker = new GametimeTracker(false);
    private GametimeTracker pauseTimeTracker = new GametimeTracker(false);
    private List<Drawable> drawables = new ArrayList<>();
    /**
     * Package-private and starts true.
     */
    boolean renderEnabled = true;
    /**
     * These four coordinates and selectedSlot below start at -1 instead of Java's default 0, so
     * the initial value differs from the real coordinate or slot 0.
     */
    private int hoverX = -1;
    private int hoverY = -1;
    private int lastMouseX = -1;
    private int lastMouseY = -1;
    private int selectedSlot = -1;
    /**
     * Keyed by a Long id; a second put with the same id replaces the earlier Enemy.
     */
    private Map<Long, Enemy> enemies = new HashMap<>();
    /**
     * A HashSet, so outlines that are equal under equals and hashCode are kept only once.
     */
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<>();
    private List<NavigationPointer> navigationPointers = new ArrayList<>();
}
