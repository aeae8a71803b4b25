package privabex.engine.client;

import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.ambient.AmbientEffect;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.hud.HudLayer;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.TimedNotice;
import privabex.engine.client.drawer.WeaponSelectPanel;
import privabex.engine.client.hud.window.Window;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundEffect;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Civilian;
import privabex.engine.client.player.DealContact;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.MapCurtainSprite;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.RecruitDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDrawable;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.Stopwatch;

/**
 * Map screen state and the context menu for whatever the player taps on the map.
 * showCharacterPopup chooses the menu options from the runtime type of the tapped anchor.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean paused;
    private int lastDragDx;
    private boolean initialized;
    private ShapeTileLayer tileLayer;
    private HudLayer hudLayer;
    private boolean busy;
    private boolean areaDialogOpen;
    private int frameCount;
    BannerPanel bannerPanel;
    private AmbientEffect[] ambientEffects;
    private AssetLoadDialog assetLoadDialog;
    private TapArrowDrawable tapArrow;
    private TimedDialog attackDialog;
    private DrawerWidget drawerWidget;
    private WeaponSelectPanel weaponSelectPanel;
    private ICanvas canvas;
    private BottomToggleBar bottomToggleBar;
    private EntityDialog entityDialog;
    private long lastSpawnTime;
    private SpriteInstance lightSkidSprite;
    private MapInstanceAbstract.MapQueryAbstract mapQuery;
    private PrivabexEngineCoreLoader.CachedClick locationCache;
    private long lastEventTime;
    private boolean suspended;
    private int width;
    private int height;
    private long elapsedTime;
    private long lastTime;
    private TimedNotice timedNotice;
    private boolean stopped;
    private OffscreenArrow offscreenArrow;
    private boolean frozen;
    private List<Listener> listeners = new ArrayList<>();
    private QuestController questController = new QuestController();
    private Stopwatch playTimeStopwatch = new Stopwatch(false);
    private List<Drawable> drawables = new ArrayList<>();
    private int lastTileX = -1;
    private int lastTileY = -1;
    private int lastSelectedX = -1;
    private int lastSelectedY = -1;
    private List<DistanceMarker> distanceMarkers = new ArrayList<>();
    /**
     * This runs while fields are still being initialized. The dispatcher gets this before later
     * fields such as vehicles, animations and vehicleEntries are assigned, so anything it reads
     * from them straight away is still null. The engine root and its dispatcher must already exist
     * when a MapScreen is constructed.
     */
    private WorkerTask eventBus = PrivabexEngineCoreLoader.getEngineRoot().getDispatcher()
            .schedule(new RouteGangDispatcher(this));
    private List<VehicleInstance> vehicles = new ArrayList<>();
    private List<Drawable.DrawableAnimatedAndRemovable> animations = new ArrayList<>();
    private List<VehicleInstance.Entry> vehicleEntries = new ArrayList<>();
    MapInstanceAbstract map;
    private WindowManager windowManager;
    HumanPlayer player;
    private MapCurtainSprite darknessSprite;
    private boolean loaded;
    long lastUpdateTime;
    private boolean dirty;

    /**
     * Lets a MapArea act as a popup anchor. Geometry comes from the area, it never flips, adds no
     * identity text and draws nothing, so it only gives the popup a place and a depth.
     */
    private static class MapAreaPopupTarget implements CharacterPopup.Anchor {

        MapArea area;

        public MapAreaPopupTarget(MapArea mapArea) {
            area = mapArea;
        }

        @Override
        public boolean isFlipped() {
            return false;
        }

        @Override
        public int getDepth() {
            // Elevation lowers the depth below the area's Y. For example, Y 300 with elevation 20
            // gives depth 280.
            return getY() - area.getElevation();
        }

        @Override
        public void appendIdentity(StringBuilder builder) {}

        @Override
        public Shape getShape2() {
            return area.getShape();
        }

        @Override
        public int getHeight() {
            return area.getHeight2();
        }

        @Override
        public int getWidth() {
            return area.getWidth2();
        }

        @Override
        public int getX() {
            return area.getX3();
        }

        @Override
        public int getY() {
            return area.getY3();
        }

        @Override
        public void draw(ICanvas canvas, int x, int y, Rectangle rectangle, int offsetX, int offsetY) {
            // Intentionally empty: this anchor is placed but never painted.
            return;
        }

    }

    /**
     * Builds and shows the context menu for an anchor. Any open popup is closed first. A
     * knocked-out player gets no menu. Some taps act straight away and show no menu: meeting the
     * current objective's character, a pending interaction, and the pedestrian shortcut near the
     * end. An option with a null action is still listed, and code further down relies on that when
     * it checks getAction().
     */
    public void showCharacterPopup(CharacterPopup.Anchor anchor) {
        // The old popup is hidden before any early return below, so returning never leaves a stale
        // popup for another anchor on screen.
        if (getCharacterPopup() != null && WindowManager.getInstance().isShowing(getCharacterPopup())) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(104.0), 'a',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(97), (char) (int) Math.abs(99L), 't', 'e',
                    (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(112L), 'u', 'p', (char) (int) Math.abs(32L), (char) (int) Math.abs(109L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), (char) Math.abs(117), ' ',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), 'y', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111.0F), (char) Math.abs(119),
                    (char) Math.abs(105), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(44L),
                    (char) Math.abs(32), (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(100L),
                    (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0)}));
            WindowManager.getInstance().hide(getCharacterPopup());
        }
        // Checked after the hide, so a knockout also closes a popup that was already open.
        if (getPlayer().isKnockedOut()) {
            return;
        }
        // Captured once here and used later by the attack callback, which may run long after the
        // popup opened.
        MapInstanceAbstract.MapQueryAbstract query = getMap().getQuery();
        List<CharacterPopup.Option> options = new ArrayList<>();
        // Tapping the player gives two weapon toggles that both call useWeapon on the player. The
        // first is enabled only when unarmed, not knocked out and not dead. The second is enabled
        // only when armed and not dead. For a living player exactly one of them has an action.
        if (anchor.equals(getPlayer())) {
            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L), 'r',
                    (char) Math.abs(97), (char) (int) Math.abs(119.0F)}),
                    !getPlayer().isArmed() && !getPlayer().isKnockedOut() && !getPlayer().isDead() ? new Callback() {
                @Override
                public void perform() {
                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_DRAW);
                    MapScreen.this.useWeapon(MapScreen.this.getPlayer());
                }
            } : null));
            options.add(new CharacterPopup.Option(new String(new char[]{'H', (char) (int) Math.abs(111L), 'l',
                    (char) Math.abs(115), (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(114.0F)}),
                    getPlayer().isArmed() && !getPlayer().isDead() ? new Callback() {
                @Override
                public void perform() {
                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_HOLSTER);
                    MapScreen.this.useWeapon(MapScreen.this.getPlayer());
                }
            } : null));
        } else if (anchor instanceof AbstractPlayer) {
            // Meeting the objective's character completes the objective and opens no menu. This is
            // checked before pending interactions, so the objective wins when both apply.
            Objective objective = questController.getCurrentObjective();
            if (objective instanceof Objective.MeetCharacter
                    && ((Objective.MeetCharacter) objective).getCharacter().equals(((AbstractPlayer) anchor).getCharacter())) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) Math.abs(108),
                        (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(100.0F), ' ', 'c', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(97.0F), (char) Math.abs(114), 'a', (char) Math.abs(99),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'r', ' ', 'a',
                        (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'o',
                        (char) (int) Math.abs(102.0), ' ', (char) (int) Math.abs(106.0F), 'o', 'b',
                        (char) (int) Math.abs(32.0F), 'o', 'b', (char) (int) Math.abs(106.0), 'e',
                        (char) (int) Math.abs(99.0F), 't', 'i', (char) (int) Math.abs(118.0), 'e', (char) Math.abs(32),
                        '['}) + anchor + new String(new char[]{(char) Math.abs(93)}));
                questController.completeCurrentObjective();
                return;
            }
            AbstractPlayer target = (AbstractPlayer) anchor;
            // A pending interaction is used up by this tap. Its action runs, its overlay is
            // removed and the reference is cleared, so the next tap on the same character opens
            // the normal menu.
            if (target.getPendingInteraction() != null) {
                target.getPendingInteraction().getAction().perform();
                PrivabexEngineCoreLoader.getOverlayManager().remove(target.getPendingInteraction());
                target.setPendingInteraction(null);
                return;
            }
            // Decides whether the generic attack option is added after the type-specific ones.
            // Distributors and the player's own workers never get it.
            boolean attackable;
            if (anchor instanceof Distributor) {
                Distributor distributor = (Distributor) anchor;
                // Buying is enabled only while the distributor still has stock and the player is
                // on foot.
                options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(66.0F),
                        (char) Math.abs(117), (char) (int) Math.abs(121.0F)}),
                        !distributor.isSoldOut() && getPlayer().getVehicle() == null ? new Callback() {
                    @Override
                    public void perform() {
                        Stats.logResource(Stats.StatsResource.CONTEXTMENU_BUYKILO);
                        MapScreen.this.getPlayer().buyFrom(distributor);
                    }
                } : null));
                attackable = false;
            } else if (anchor instanceof RemotePedestrian) {
                RemotePedestrian pedestrian = (RemotePedestrian) anchor;
                // Unselectable pedestrians get no options of their own but can still be attacked.
                if (pedestrian.isSelectable()) {
                    addPedestrianOptions(options, pedestrian);
                }
                attackable = true;
            } else if (anchor instanceof Pedestrian) {
                Pedestrian pedestrian = (Pedestrian) anchor;
                if (pedestrian.isSelectable()) {
                    addPedestrianOptions(options, pedestrian);
                }
                attackable = true;
            } else if (anchor instanceof Gangster) {
                Gangster gangster = (Gangster) anchor;
                // Own workers fall into two groups. Those that are neither dealer nor soldier get
                // a deploy submenu with two choices. Those already assigned get collect, equip,
                // reposition and dismiss.
                if (gangster.isOwnWorker()) {
                    if (!gangster.isDealer() && !gangster.isSoldier()) {
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68.0),
                                (char) Math.abs(101), 'p', (char) (int) Math.abs(108.0), 'o',
                                (char) (int) Math.abs(121.0F)}),
                                new CharacterPopup.Option[]{new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                (char) (int) Math.abs(101.0F), 'r'}), new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_DEPLOY_DEALER);
                                // The count is read when the option is tapped, not when the menu
                                // opens.
                                int dealerCount = MapScreen.this.getPlayer().getProfile().getDealers().size();
                                int maxDealers = GameConstants.MAX_DEALERS;
                                // Uses >= so the dealer count never goes past the cap. When the
                                // count already equals the cap, the next deployment is refused.
                                if (dealerCount >= maxDealers) {
                                    new TimedDialog(new String(new char[]{(char) Math.abs(89),
                                            (char) (int) Math.abs(111L), 'u', ' ', (char) (int) Math.abs(99.0),
                                            'a', (char) (int) Math.abs(110.0F), ' ',
                                            (char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101.0), ' ', 'm', 'a',
                                            (char) (int) Math.abs(120.0), (char) (int) Math.abs(46.0),
                                            (char) Math.abs(32)}) + maxDealers
                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                            (char) Math.abs(100), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(101.0),
                                            'r', 's', ' ', (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(110.0), (char) Math.abs(32),
                                            (char) (int) Math.abs(121.0F), (char) (int) Math.abs(111.0),
                                            (char) Math.abs(117), (char) Math.abs(114),
                                            (char) (int) Math.abs(32L), (char) Math.abs(99),
                                            (char) (int) Math.abs(117.0F), (char) Math.abs(114),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'n',
                                            (char) Math.abs(116), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(114.0F), 'i', 't',
                                            (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(121.0),
                                            '!'})).addToScreen();
                                } else {
                                    MapScreen.this.positionWorker(gangster);
                                }
                            }
                        }), new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(83.0F),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0), 'd',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0)}), new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_DEPLOY_SOLDIER);
                                ImageManager imageManager;
                                String imagePath;
                                ImageManager.ImageListener listener;
                                // Soldier deployment has three gates in order: the fixed minimum
                                // respect, the respect needed for the next soldier, then the
                                // soldier cap. The cap is checked only once the respect
                                // requirement is met.
                                if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.SOLDIER_MIN_RESPECT) {
                                    imageManager = MapScreen.getGameEngine().getImageManager();
                                    imagePath = new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f',
                                            (char) Math.abs(120), (char) (int) Math.abs(47L), 'o', 'u',
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                                            (char) (int) Math.abs(102L), (char) Math.abs(114),
                                            (char) (int) Math.abs(101.0), (char) Math.abs(115), 'p',
                                            (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116L), '.',
                                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(103.0F)});
                                    listener = new ImageManager.ImageListener() {
                                        @Override
                                        public void onLoaded(PlatformBitmap bitmap) {
                                            new TimedDialog(bitmap,
                                                    new String(new char[]{'Y', (char) Math.abs(111), 'u', ' ',
                                                    (char) Math.abs(110), (char) (int) Math.abs(101L),
                                                    (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32)})
                                                    + GameConstants.SOLDIER_MIN_RESPECT
                                                    + new String(new char[]{(char) (int) Math.abs(32.0F), 'r',
                                                    'e', 's', (char) (int) Math.abs(112L), 'e',
                                                    (char) Math.abs(99), 't', (char) (int) Math.abs(32.0), 't',
                                                    (char) (int) Math.abs(111.0F), ' ', 'd', 'e',
                                                    (char) (int) Math.abs(112.0), 'l', 'o',
                                                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(115.0F), (char) Math.abs(111), 'l',
                                                    (char) (int) Math.abs(100.0), (char) Math.abs(105),
                                                    (char) (int) Math.abs(101L), 'r', 's',
                                                    (char) (int) Math.abs(33.0)}),
                                                    new Callback() {
                                                @Override
                                                public void perform() {
                                                    MapScreen.this.getHintManager().showHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                }
                                            }).addToScreen();
                                        }
                                    };
                                } else {
                                    // The requirement depends on how many soldiers would exist
                                    // afterwards. With 2 soldiers the player needs
                                    // soldierRespect(3).
                                    if (MapScreen.this.getPlayer().getProfile().getRespect()
                                            >= GameConstants.soldierRespect(MapScreen.this.getPlayer().getProfile().getSoldiers().size() + 1)) {
                                        if (MapScreen.this.getPlayer().getProfile().getSoldiers().size() >= GameConstants.MAX_SOLDIERS) {
                                            new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0),
                                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
                                                    ' ', (char) Math.abs(99), (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L),
                                                    (char) (int) Math.abs(120L), (char) Math.abs(46),
                                                    (char) (int) Math.abs(32.0), '4', (char) Math.abs(32),
                                                    (char) (int) Math.abs(115.0), 'o', (char) Math.abs(108),
                                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0),
                                                    (char) Math.abs(101), 'r', (char) Math.abs(115), ' ',
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F),
                                                    ' ', (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
                                                    'i', (char) (int) Math.abs(109.0F), 'e', '!'})).addToScreen();
                                            return;
                                        }
                                        Stats.logResource(Stats.StatsResource.WORKER_DEPLOYED_SOLDIER);
                                        // The worker becomes a soldier by changing its status type
                                        // and weapon directly. No respect or cash is taken here.
                                        gangster.getCharacter().getWorkerStatus().setType(WorkerType.SOLDIER);
                                        gangster.getCharacter().setWeapon(WeaponType.GUN);
                                        new TimedDialog(new String(new char[]{'W', 'o', (char) (int) Math.abs(114.0F),
                                                (char) Math.abs(107), (char) (int) Math.abs(101L),
                                                (char) (int) Math.abs(114L), (char) Math.abs(32),
                                                (char) (int) Math.abs(100.0F), (char) Math.abs(101),
                                                (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(111L),
                                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
                                                'd', (char) (int) Math.abs(32L), 'a',
                                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                                                (char) Math.abs(115), (char) (int) Math.abs(111.0),
                                                (char) (int) Math.abs(108L), 'd', 'i', 'e',
                                                (char) (int) Math.abs(114L), (char) (int) Math.abs(33L)}), true)
                                                .addToScreen();
                                        // The acknowledgement line and the share prompt wait until
                                        // loading has finished. Nothing else in this deployment
                                        // waits.
                                        MapScreen.this.runAfterLoad(new Callback() {
                                            @Override
                                            public void perform() {
                                                MapScreen.this.speak(Utterances.pickRandom(Utterances.ACKNOWLEDGE), gangster);
                                                // The milestone carries the total worker count at
                                                // the time the deferred callback runs.
                                                if (MapScreen.this.isFacebookConnected()) {
                                                    new FacebookShareDialog(new FacebookPromptMessage.WorkerMilestone(MapScreen.this.getPlayer()
                                                            .getProfile().getWorkers().size()), MapScreen.this.getPlayer()).addToScreen();
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    // Reached only when respect is above the fixed minimum but
                                    // below the next-soldier requirement. Both refusal branches
                                    // just pick an image path and a listener, and the single load
                                    // further down shows the message.
                                    imageManager = MapScreen.getGameEngine().getImageManager();
                                    imagePath = new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102),
                                            (char) (int) Math.abs(120L), '/', (char) (int) Math.abs(111.0),
                                            (char) Math.abs(117), (char) (int) Math.abs(116.0F), 'o', 'f',
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L),
                                            (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(46L), (char) Math.abs(112),
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103L)});
                                    listener = new ImageManager.ImageListener() {
                                        @Override
                                        public void onLoaded(PlatformBitmap bitmap) {
                                            // The requirement is worked out again when the image
                                            // arrives, so the message reflects the soldier count
                                            // at that moment.
                                            new TimedDialog(bitmap,
                                                    new String(new char[]{(char) (int) Math.abs(89.0F), 'o',
                                                    (char) (int) Math.abs(117.0F), ' ', (char) Math.abs(110),
                                                    (char) (int) Math.abs(101.0F), 'e', 'd',
                                                    (char) (int) Math.abs(32.0)})
                                                    + GameConstants.soldierRespect(MapScreen.this.getPlayer().getProfile().getSoldiers()
                                                    .size() + 1) + new String(new char[]{' ',
                                                    (char) (int) Math.abs(114.0F), 'e',
                                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
                                                    (char) (int) Math.abs(101.0F), 'c',
                                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(116.0), 'o',
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                                                    'e', 'p', 'l', (char) (int) Math.abs(111.0), 'y',
                                                    (char) (int) Math.abs(32.0F), 'm',
                                                    (char) (int) Math.abs(111.0), (char) Math.abs(114),
                                                    (char) (int) Math.abs(101.0F), ' ',
                                                    (char) (int) Math.abs(115L), 'o', 'l',
                                                    (char) (int) Math.abs(100.0), 'i', (char) Math.abs(101),
                                                    'r', 's', (char) (int) Math.abs(33.0)}),
                                                    new Callback() {
                                                @Override
                                                public void perform() {
                                                    MapScreen.this.getHintManager().showHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                }
                                            }).addToScreen();
                                        }
                                    };
                                }
                                // The refusal dialog is created inside the load listener, so it
                                // appears only once the image has loaded.
                                imageManager.loadImage(imagePath, listener);
                            }
                        })}));
                        attackable = false;
                    } else {
                        if (gangster.isDealer()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{'C',
                                    (char) (int) Math.abs(111.0), 'l', 'l', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F)}),
                                    !gangster.isBusy() && !gangster.isFighting() && !gangster.isTravelling() ? new Callback() {
                                @Override
                                public void perform() {
                                    // The CallbackParam below acts as a gate: the interaction goes
                                    // on only if it calls proceed. The first callback does the
                                    // payout.
                                    MapScreen.this.player.interactWith(gangster, true, null, new Callback() {
                                        @Override
                                        public void perform() {
                                            Stats.logResourceWithDetail(Stats.StatsResource.WORKER_COLLECTED,
                                                    new StringBuilder()
                                                    .append(new String(new char[]{(char) Math.abs(32), '(',
                                                    (char) (int) Math.abs(99.0), (char) Math.abs(111),
                                                    (char) Math.abs(110), (char) (int) Math.abs(116L),
                                                    (char) Math.abs(101), (char) (int) Math.abs(120L),
                                                    (char) Math.abs(116), (char) Math.abs(32), 'm', 'e',
                                                    (char) (int) Math.abs(110L), 'u', (char) Math.abs(41)}))
                                                    .append(MapScreen.this.player.getVehicle() != null
                                                    ? new String(new char[]{(char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(45.0), (char) (int) Math.abs(32.0),
                                                    'f', (char) Math.abs(114), (char) Math.abs(111),
                                                    (char) Math.abs(109), (char) (int) Math.abs(32.0F),
                                                    (char) Math.abs(118), (char) Math.abs(101), 'h',
                                                    (char) Math.abs(105), (char) (int) Math.abs(99.0),
                                                    (char) (int) Math.abs(108.0), 'e'})
                                                    : new String(new char[0])).toString());
                                            SoundPlayer.play(SoundEffect.CASH);
                                            // Reads the cash before it is zeroed further down, so
                                            // the hint reflects the amount collected.
                                            if (gangster.getCash() > GameConstants.COLLECT_HINT_THRESHOLD) {
                                                MapScreen.this.getHintManager().queueHint(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT);
                                            }
                                            MapScreen.this.speak(Utterances.pickRandom(Utterances.ACKNOWLEDGE), gangster);
                                            // The worker's cash is added to both balance and
                                            // earnings before it is reset. Zeroing it first would
                                            // add nothing to either.
                                            MapScreen.this.getPlayer().addCash(gangster.getCash());
                                            MapScreen.this.getPlayer().addEarnings(gangster.getCash());
                                            gangster.getCharacter().setCash(0);
                                            // Restarts the worker's timestamp at the moment of
                                            // collection.
                                            gangster.getCharacter().getWorkerStatus().setTimestamp(System.currentTimeMillis());
                                            MapScreen.this.refreshStatus();
                                        }
                                    }, null, true, null, new CallbackParam<Callback>() {
                                        @Override
                                        public void perform(Callback proceed) {
                                            // Zero or negative cash stops the interaction before
                                            // proceed, so an empty collection never reaches the
                                            // payout.
                                            if (gangster.getCash() <= 0) {
                                                new TimedDialog(new String(new char[]{'D', (char) (int) Math.abs(101.0),
                                                        (char) (int) Math.abs(97L), 'l',
                                                        (char) (int) Math.abs(101.0F),
                                                        (char) (int) Math.abs(114.0F),
                                                        (char) (int) Math.abs(32.0),
                                                        (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(97L),
                                                        (char) (int) Math.abs(115.0),
                                                        (char) (int) Math.abs(32.0), (char) Math.abs(110), 'o',
                                                        ' ', (char) (int) Math.abs(99.0F),
                                                        (char) (int) Math.abs(97.0),
                                                        (char) (int) Math.abs(115L),
                                                        (char) (int) Math.abs(104.0),
                                                        (char) (int) Math.abs(32.0F),
                                                        (char) (int) Math.abs(116L), 'o', ' ',
                                                        (char) (int) Math.abs(99.0), 'o', (char) Math.abs(108),
                                                        (char) Math.abs(108), (char) Math.abs(101),
                                                        (char) (int) Math.abs(99.0),
                                                        (char) (int) Math.abs(116.0F),
                                                        (char) (int) Math.abs(46.0)})).addToScreen();
                                                return;
                                            }
                                            proceed.perform();
                                        }
                                    }, new Callback() {
                                        @Override
                                        public void perform() {
                                            new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0F), 'o',
                                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                                    ' ', (char) Math.abs(99), 'l', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
                                                    'r', (char) (int) Math.abs(46L)})).addToScreen();
                                        }
                                    });
                                }
                            } : null));
                        }
                        // Equipping is disabled while the worker is fighting or travelling, or
                        // while a multiplayer mission is active.
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(69), 'q',
                                (char) (int) Math.abs(117.0), 'i', (char) (int) Math.abs(112.0F)}),
                                !gangster.isFighting() && !gangster.isTravelling() && MultiplayerManager.getInstance().getActiveMission() == null
                                ? new WorkerAction(this, gangster) : null));
                        if (gangster.isDealer()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(80.0F),
                                    (char) (int) Math.abs(111L), 's', (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(111L), 'n'}), new Callback() {
                                @Override
                                public void perform() {
                                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_REPOSITION_DEALER);
                                    MapScreen.this.positionWorker(gangster);
                                }
                            }));
                        }
                        if (gangster.isSoldier()) {
                            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(80L),
                                    (char) (int) Math.abs(111.0F), 's', 'i', 't', (char) (int) Math.abs(105L),
                                    (char) Math.abs(111), (char) (int) Math.abs(110.0)}),
                                    new Callback() {
                                @Override
                                public void perform() {
                                    Stats.logResource(Stats.StatsResource.CONTEXTMENU_REPOSITION_SOLDIER);
                                    MapScreen.this.positionWorker(gangster);
                                }
                            }));
                        }
                        // Dismissal needs an assigned worker type, no active mission and a player
                        // who is not in combat. Confirmation is required, and dismissWorker runs
                        // only from the confirm callback.
                        boolean dismissable = !gangster.getCharacter().getWorkerStatus().getType().equals(WorkerType.UNASSIGNED)
                                && MultiplayerManager.getInstance().getActiveMission() == null && !getPlayer().isInCombat();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(68L),
                                (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) Math.abs(109),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                                (char) (int) Math.abs(115.0F)}),
                                !dismissable ? null : new Callback() {
                            @Override
                            public void perform() {
                                new ConfirmDialog2(new String(new char[]{(char) Math.abs(65),
                                        (char) Math.abs(114), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32.0), (char) Math.abs(121),
                                        (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(63L), '<',
                                        (char) (int) Math.abs(98L), (char) (int) Math.abs(114L), '/',
                                        (char) Math.abs(62), (char) (int) Math.abs(32.0), (char) Math.abs(84),
                                        (char) (int) Math.abs(104L), (char) Math.abs(105), 's',
                                        (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0F),
                                        (char) Math.abs(114), (char) (int) Math.abs(107L),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F),
                                        (char) (int) Math.abs(105.0), (char) Math.abs(108),
                                        (char) Math.abs(108), ' ', 'b', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32.0F), 'p', (char) Math.abs(101),
                                        (char) Math.abs(114), 'm', 'a', (char) (int) Math.abs(110L), 'e',
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F),
                                        (char) Math.abs(108), 'y', ' ', (char) (int) Math.abs(108.0), 'o', 's',
                                        (char) Math.abs(116), '.'}), new Callback() {
                                    @Override
                                    public void perform() {
                                        MapScreen.this.getPlayer().dismissWorker(gangster);
                                    }
                                }, null).addToScreen();
                            }
                        }));
                        attackable = false;
                    }
                } else {
                    // The buy option appears only for members of a hostile gang. It is enabled
                    // only when the gangster is alive, calm, not afraid of the player, and not
                    // tied to a deal whose mission is active.
                    if (gangster.getGang() != null && gangster.isHostile()) {
                        boolean buyable = !gangster.isDead() && !gangster.isFighting() && !gangster.isFleeing()
                                && !gangster.isAfraidOf(player)
                                && (gangster.getDeal() == null || !gangster.getDeal().getMission().isActive());
                        // A new holder is made for each popup, so RivalGangsterAction never shares
                        // state between menus.
                        ValueHolder holder = new ValueHolder<>();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(66L),
                                (char) Math.abs(117), (char) (int) Math.abs(121L)}),
                                !buyable ? null : new RivalGangsterAction(this, gangster, holder)));
                    }
                    // The sell action is fetched again when tapped, so the current action runs
                    // rather than one captured when the menu opened.
                    options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(83),
                            (char) Math.abs(101), 'l', (char) Math.abs(108)}),
                            gangster.getSellAction() == null ? null : new Callback() {
                        @Override
                        public void perform() {
                            gangster.getSellAction().perform();
                        }
                    }));
                    // Recruiting is offered only outside multiplayer missions, to gangsters who
                    // are not hostile gang members and have no followers and no deal.
                    boolean recruitable = MultiplayerManager.getInstance().getActiveMission() == null
                            && (gangster.getGang() == null || !gangster.isHostile())
                            && gangster.getFollowers().isEmpty() && gangster.getDeal() == null;
                    options.add(new CharacterPopup.Option(new String(new char[]{'R', 'e', (char) Math.abs(99),
                            (char) (int) Math.abs(114L), 'u', 'i', (char) (int) Math.abs(116L)}),
                            !recruitable ? null : new Callback() {
                        @Override
                        public void perform() {
                            Stats.logResource(Stats.StatsResource.CONTEXTMENU_RECRUIT);
                            // The cost is based on the current worker count and is passed to
                            // RecruitDialog only if every check below passes.
                            int workerCount = MapScreen.this.getPlayer().getProfile().getWorkers().size();
                            int cost = GameConstants.recruitCost(workerCount);
                            boolean hasUnassigned = false;
                            // If any worker is still unassigned, recruiting is refused until that
                            // worker is deployed.
                            for (WorkerStatus status : MapScreen.this.getPlayer().getProfile().getWorkers()) {
                                if (status.getType().equals(WorkerType.UNASSIGNED)) {
                                    hasUnassigned = true;
                                    break;
                                }
                            }
                            Window dialog;
                            // Refusals are checked in this order: territory, worker cap,
                            // unassigned worker, minimum respect, next-worker respect. Then an
                            // utterance may replace the dialog. The territory test uses the
                            // gangster's position when the option is tapped.
                            if (!MapScreen.this.map.getTerritory().contains(gangster.getPosition())) {
                                dialog = new TimedDialog(new String(new char[]{(char) (int) Math.abs(89.0),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(117),
                                        (char) Math.abs(32), 'c', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                        (char) Math.abs(108), (char) (int) Math.abs(121L), ' ',
                                        (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(99.0F), 'r', (char) (int) Math.abs(117L), 'i',
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(115.0F), 'i', 'd', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(32L), (char) Math.abs(121),
                                        (char) (int) Math.abs(111L), 'u', (char) Math.abs(114), ' ', 'o', 'w',
                                        (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(116.0),
                                        (char) Math.abs(101), (char) Math.abs(114),
                                        (char) (int) Math.abs(114.0F), 'i', 't', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(114.0), 'y', (char) Math.abs(46)}));
                            } else {
                                int maxWorkers = GameConstants.MAX_WORKERS;
                                // Uses >= so the worker count never goes past the cap.
                                if (workerCount >= maxWorkers) {
                                    dialog = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111.0F), 'u',
                                            (char) Math.abs(32), 'c', 'a', 'n', (char) Math.abs(32),
                                            (char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(118L),
                                            (char) Math.abs(101), ' ', (char) (int) Math.abs(109.0),
                                            (char) (int) Math.abs(97L), (char) Math.abs(120),
                                            (char) (int) Math.abs(46.0), ' '}) + maxWorkers
                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
                                            (char) Math.abs(114), (char) (int) Math.abs(107.0F), 'e',
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0F), ' ',
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(32.0), 'y', 'o',
                                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0), ' ',
                                            (char) Math.abs(99), 'u', 'r', (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), 't',
                                            ' ', 't', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
                                            (char) Math.abs(105), (char) Math.abs(116),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(121.0), (char) Math.abs(46)}));
                                } else {
                                    if (!hasUnassigned) {
                                        if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.RECRUIT_MIN_RESPECT) {
                                            MapScreen.getGameEngine().getImageManager()
                                                    .loadImage(new String(new char[]{'/', 'g',
                                                    (char) (int) Math.abs(102L), (char) Math.abs(120),
                                                    (char) (int) Math.abs(47.0), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
                                                    'o', (char) (int) Math.abs(102.0F),
                                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                                                    (char) Math.abs(115), (char) (int) Math.abs(112L),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0F),
                                                    (char) (int) Math.abs(116L), '.', 'p', (char) Math.abs(110),
                                                    (char) (int) Math.abs(103.0)}), new ImageManager.ImageListener() {
                                                @Override
                                                public void onLoaded(PlatformBitmap bitmap) {
                                                    new TimedDialog(bitmap,
                                                            new String(new char[]{(char) (int) Math.abs(89.0F),
                                                            (char) (int) Math.abs(111.0F),
                                                            (char) (int) Math.abs(117L),
                                                            (char) (int) Math.abs(32.0F), 'n', 'e',
                                                            (char) (int) Math.abs(101L),
                                                            (char) (int) Math.abs(100.0F), ' '})
                                                            + GameConstants.RECRUIT_MIN_RESPECT
                                                            + new String(new char[]{(char) (int) Math.abs(32.0),
                                                            (char) (int) Math.abs(114.0),
                                                            (char) (int) Math.abs(101.0),
                                                            (char) (int) Math.abs(115.0F),
                                                            (char) (int) Math.abs(112.0),
                                                            (char) (int) Math.abs(101.0F), 'c',
                                                            (char) Math.abs(116), (char) Math.abs(32),
                                                            (char) (int) Math.abs(116.0),
                                                            (char) (int) Math.abs(111.0),
                                                            (char) (int) Math.abs(32.0F),
                                                            (char) (int) Math.abs(114.0F),
                                                            (char) (int) Math.abs(101L), 'c', 'r',
                                                            (char) (int) Math.abs(117.0),
                                                            (char) (int) Math.abs(105.0F),
                                                            (char) (int) Math.abs(116.0F),
                                                            (char) (int) Math.abs(46.0)}),
                                                            new Callback() {
                                                        @Override
                                                        public void perform() {
                                                            MapScreen.this.getHintManager()
                                                                    .showHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                        }
                                                    }).addToScreen();
                                                }
                                            });
                                            return;
                                        }
                                        // Respect needed for the worker after the current ones.
                                        // With 3 workers the player needs recruitRespect(4).
                                        if (MapScreen.this.getPlayer().getProfile().getRespect() < GameConstants.recruitRespect(workerCount + 1)) {
                                            MapScreen.getGameEngine().getImageManager()
                                                    .loadImage(new String(new char[]{(char) (int) Math.abs(47.0),
                                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
                                                    (char) Math.abs(120), (char) (int) Math.abs(47.0F), 'o',
                                                    (char) (int) Math.abs(117.0), 't',
                                                    (char) (int) Math.abs(111.0), 'f',
                                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                                    's', 'p', 'e', (char) Math.abs(99), (char) Math.abs(116),
                                                    (char) Math.abs(46), (char) (int) Math.abs(112.0),
                                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F)}),
                                                    new ImageManager.ImageListener() {
                                                @Override
                                                public void onLoaded(PlatformBitmap bitmap) {
                                                    new TimedDialog(bitmap,
                                                            new String(new char[]{(char) Math.abs(89), 'o',
                                                            (char) (int) Math.abs(117.0), (char) Math.abs(32),
                                                            (char) (int) Math.abs(110.0), (char) Math.abs(101),
                                                            'e', (char) (int) Math.abs(100.0F), ' '})
                                                            + GameConstants.recruitRespect(workerCount + 1)
                                                            + new String(new char[]{' ', 'r',
                                                            (char) (int) Math.abs(101.0F),
                                                            (char) (int) Math.abs(115.0F),
                                                            (char) (int) Math.abs(112.0F), (char) Math.abs(101),
                                                            (char) Math.abs(99), 't', ' ',
                                                            (char) (int) Math.abs(116L), 'o', ' ',
                                                            (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                                            'c', 'r', (char) (int) Math.abs(117.0),
                                                            (char) (int) Math.abs(105L), 't',
                                                            (char) (int) Math.abs(32.0F), (char) Math.abs(109),
                                                            'o', 'r', (char) (int) Math.abs(101.0),
                                                            (char) Math.abs(32), 'w', 'o',
                                                            (char) (int) Math.abs(114.0F), 'k', 'e',
                                                            (char) Math.abs(114), (char) (int) Math.abs(115L),
                                                            '.'}), new Callback() {
                                                        @Override
                                                        public void perform() {
                                                            MapScreen.this.getHintManager()
                                                                    .showHint(CookiesUtil.EngineCookie.COOKIE_HINT_RESPECT);
                                                        }
                                                    }).addToScreen();
                                                }
                                            });
                                            return;
                                        }
                                        // A gangster with an utterance speaks it instead of
                                        // offering recruitment.
                                        if (gangster.getUtterance() != null) {
                                            MapScreen.this.speak(gangster.getUtterance(), gangster);
                                            return;
                                        }
                                        // RecruitDialog hands itself to the callback, which puts
                                        // it on screen once it is ready.
                                        new RecruitDialog(gangster, cost, new CallbackParam<RecruitDialog>() {
                                            @Override
                                            public void perform(RecruitDialog recruitDialog) {
                                                recruitDialog.addToScreen();
                                            }
                                        });
                                        // This return is required because dialog is still
                                        // unassigned on this path. Every path that reaches
                                        // dialog.addToScreen has assigned it, and the respect and
                                        // recruit paths return before it.
                                        return;
                                    }
                                    dialog = new TimedDialog(new String(new char[]{'Y', 'o', (char) (int) Math.abs(117L),
                                            ' ', 'a', 'l', (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                            (char) (int) Math.abs(97L), 'd', (char) (int) Math.abs(121.0),
                                            (char) Math.abs(32), (char) (int) Math.abs(104.0),
                                            (char) Math.abs(97), (char) Math.abs(118),
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(97.0F),
                                            (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'u',
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(117L),
                                            (char) (int) Math.abs(115.0F), 'e', 'd', (char) (int) Math.abs(32L),
                                            'w', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(46.0F)}));
                                }
                            }
                            dialog.addToScreen();
                        }
                    }));
                    // Any gangster who is not the player's own worker can be attacked, hostile or
                    // not.
                    attackable = true;
                }
            } else {
                if (anchor instanceof DealContact) {
                    DealContact contact = (DealContact) anchor;
                    if (contact.getOffer() != null) {
                        // Buying is allowed when the active mission is DEAL or ASSIST, or when
                        // there is no active mission and the contact's own mission is DEAL or
                        // ASSIST. The offer must also be available. While a mission is active, the
                        // contact's mission type is not checked.
                        boolean buyable = (MultiplayerManager.getInstance().getActiveMission() != null
                                && (MultiplayerManager.getInstance().getActiveMission().getType().equals(MissionType.DEAL)
                                || MultiplayerManager.getInstance().getActiveMission().getType().equals(MissionType.ASSIST))
                                || MultiplayerManager.getInstance().getActiveMission() == null
                                && (contact.getMission().getType().equals(MissionType.ASSIST)
                                || contact.getMission().getType().equals(MissionType.DEAL)))
                                && contact.getOffer().isAvailable();
                        options.add(new CharacterPopup.Option(new String(new char[]{(char) Math.abs(66),
                                (char) Math.abs(117), (char) Math.abs(121)}),
                                !buyable ? null : new Callback() {
                            @Override
                            public void perform() {
                                Stats.logResource(Stats.StatsResource.CONTEXTMENU_BUYDEAL);
                                MultiplayerManager.getInstance().buyDeal(contact);
                            }
                        }));
                    }
                }
                // Every other AbstractPlayer, including deal contacts with or without an offer,
                // can be attacked.
                attackable = true;
            }
            if (attackable) {
                options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(65.0),
                        (char) (int) Math.abs(116.0), (char) Math.abs(116), 'a', 'c', 'k'}),
                        new Callback() {
                    @Override
                    public void perform() {
                        Stats.logResource(Stats.StatsResource.CONTEXTMENU_ATTACK);
                        AbstractPlayer attackTarget;
                        // While the player is in a vehicle and the target is out of range,
                        // passengers in the same vehicle attack instead. If none of them is in
                        // range, the shared attack dialog is shown and nothing attacks.
                        if (anchor instanceof AbstractPlayer && MapScreen.this.getPlayer().getVehicle() != null
                                && !MapScreen.this.getPlayer().isInRange((AbstractPlayer) anchor)) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), 'l', 'a', (char) Math.abs(121),
                                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                                    'h', (char) (int) Math.abs(111.0), 's', 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(97L), (char) Math.abs(116), 't', 'a',
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), ' ',
                                    (char) Math.abs(102), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(109.0), ' ', (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(117.0),
                                    ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32L), 'n',
                                    (char) (int) Math.abs(111.0F), 't', ' ', 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), 'e', ' ',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), ' ', 't',
                                    (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(103.0),
                                    'e', 't'}));
                            // attacked records whether any passenger acted. acknowledged keeps the
                            // voice line to one per tap, however many passengers attack.
                            boolean attacked = false;
                            boolean acknowledged = false;
                            // Passengers sharing the player's vehicle attack in the player's place
                            for (Gangster gangster : query.getGangstersFor(MapScreen.this.getPlayer())) {
                                // The player's vehicle is known to be non-null here because the
                                // enclosing condition checked it.
                                if (MapScreen.this.getPlayer().getVehicle().equals(gangster.getVehicle())
                                        && gangster.isInRange((AbstractPlayer) anchor)) {
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'o', 'l', 'd',
                                            (char) Math.abs(105), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 'i', 'n',
                                            (char) (int) Math.abs(32.0), 'v', (char) Math.abs(101), 'h',
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(32L), 'i', 's', ' ', (char) Math.abs(105), 'n', ' ',
                                            (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
                                            (char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                                            (char) Math.abs(116), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107), 'i', 'n', 'g',
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + gangster
                                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                    if (!acknowledged) {
                                        MapScreen.this.speak(Utterances.pickRandom(Utterances.ACKNOWLEDGE), gangster);
                                        acknowledged = true;
                                    }
                                    // A gangster sitting idle in the vehicle is asked through its
                                    // state. Any other gangster is told to attack directly.
                                    if (gangster.getState() instanceof AbstractPlayer.StateIdleInVehicle) {
                                        ((AbstractPlayer.StateIdleInVehicle) gangster.getState())
                                                .requestAttack((AbstractPlayer) anchor);
                                    } else {
                                        gangster.attack((AbstractPlayer) anchor);
                                    }
                                    attacked = true;
                                }
                            }
                            if (!attacked) {
                                // Created on first use and reused afterwards. It is persistent and
                                // not suspendable, and each failed attempt adds the same instance
                                // to the screen again.
                                if (MapScreen.this.attackDialog == null) {
                                    MapScreen.this.attackDialog = new TimedDialog(new String(new char[]{(char) (int) Math.abs(79.0), 'u', 't',
                                            ' ', (char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(32.0), 'r',
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101L), '!'}));
                                    MapScreen.this.attackDialog.setPersistent(true);
                                    MapScreen.this.attackDialog.setSuspendable(false);
                                }
                                MapScreen.this.attackDialog.addToScreen();
                                return;
                            }
                            // After passengers have attacked, useWeapon still runs, with a null
                            // target.
                            attackTarget = null;
                        } else {
                            if (anchor instanceof AbstractPlayer) {
                                attackTarget = (AbstractPlayer) anchor;
                            } else {
                                attackTarget = null;
                            }
                        }
                        MapScreen.this.useWeapon(attackTarget);
                    }
                }));
            }
        } else if (anchor instanceof VehicleInstance) {
            VehicleInstance vehicle = (VehicleInstance) anchor;
            // Entering is enabled only for a vehicle that is not the player's and whose speed is
            // not above zero.
            options.add(new CharacterPopup.Option(new String(new char[]{'E', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0F)}),
                    !vehicle.equals(getPlayer().getVehicle()) && !(vehicle.getSpeed() > 0.0F) ? new IdleVehicleAction(this, vehicle) : null));
            // Exiting is enabled only for a living player inside this vehicle while its speed is
            // at most 1.
            options.add(new CharacterPopup.Option(new String(new char[]{'E', 'x', 'i', (char) (int) Math.abs(116.0F)}),
                    !getPlayer().isDead() && vehicle.equals(getPlayer().getVehicle()) && !(vehicle.getSpeed() > 1.0F) ? new Callback() {
                @Override
                public void perform() {
                    // Speed is checked again on tap because the vehicle may have sped up after the
                    // menu opened.
                    if (vehicle.getSpeed() > 1.0F) {
                        return;
                    }
                    // Shared exit step: makes the player idle while keeping the armed state, moves
                    // the camera to the player's head and logs the new orientation. It counts a
                    // remote-map exit only during an active mission.
                    Callback exit = new Callback() {
                        @Override
                        public void perform() {
                            MapScreen.this.getPlayer().setIdle(MapScreen.this.getPlayer().isArmed());
                            MapScreen.this.scrollCameraTo(MapScreen.this.player.getCenterX2(), MapScreen.this.player.getHeadY());
                            Log.debug(new String(new char[]{'E', 'x', 'i', (char) (int) Math.abs(116.0F), 'e',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), (char) Math.abs(118),
                                    (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) (int) Math.abs(44.0),
                                    ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(101),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'o', 'r', 'i',
                                    (char) Math.abs(101), (char) (int) Math.abs(110.0F), (char) Math.abs(116), 'a', 't',
                                    'i', (char) Math.abs(111), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o',
                                    (char) (int) Math.abs(32L)}) + MapScreen.this.getPlayer().getOrientation());
                            if (MultiplayerManager.getInstance().getActiveMission() != null) {
                                Stats.logResource(Stats.StatsResource.VEHICLE_EXIT_REMOTEMAP);
                            }
                        }
                    };
                    // Relocation is considered only for a vehicle with entrances and a player with
                    // no followers. Otherwise the player exits where the vehicle stands.
                    if (vehicle.getEntranceCount() > 0 && MapScreen.this.getPlayer().getFollowers().isEmpty()) {
                        MapInstanceAbstract.MapQueryAbstract mqa = MapScreen.this.map.getQuery();
                        // Only the driver entrance is tested. Each point of its shape is queried
                        // as a 1×1 rectangle, and one empty point is enough to count as a free
                        // entrance.
                        Shape.Point[] points = ((MapArea) vehicle.getEntrances().get(vehicle.getDriverEntrance())).getShape().getPoints();
                        boolean hasFreeEntrance = false;
                        for (Shape.Point point : points) {
                            if (mqa.queryArea(new Rectangle(point.getX(), point.getY(), 1, 1)).isEmpty()) {
                                hasFreeEntrance = true;
                                break;
                            }
                        }
                        PositionAndOrientation spot;
                        if (hasFreeEntrance) {
                            spot = null;
                        } else {
                            // A vehicle spot is searched for only when every entrance point is
                            // occupied.
                            spot = mqa.findVehicleSpot(vehicle, null, null);
                        }
                        // No free entrance and not already parked: move the vehicle to a parking spot first
                        if (!hasFreeEntrance && (spot == null || !new Position(vehicle.getCenterX(), vehicle.getCenterY()).equals(spot.getPosition()))) {
                            // The rest of this block runs only when the entrance is blocked and
                            // the vehicle is not already on its spot.
                            PositionAndOrientation relocationSpot = mqa.findPlacement(vehicle, vehicle.getBounds());
                            if (relocationSpot != null) {
                                Log.info(new String(new char[]{(char) (int) Math.abs(78.0), 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0F),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(112.0), 'o',
                                        (char) (int) Math.abs(116.0F), ' ', 'f', (char) (int) Math.abs(111.0F), 'u',
                                        (char) Math.abs(110), 'd', (char) (int) Math.abs(32L), 'f',
                                        (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(32), 'p',
                                        (char) (int) Math.abs(97.0F), (char) Math.abs(114),
                                        (char) (int) Math.abs(107.0), 'i', 'n', 'g', (char) Math.abs(32),
                                        (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(117L), 't',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(44L),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), 'e',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 'r',
                                        (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) (int) Math.abs(32L),
                                        's', (char) (int) Math.abs(112.0), 'o', 't', (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(91L)}) + relocationSpot
                                        + new String(new char[]{(char) (int) Math.abs(93L)}));
                                // Vehicle placement and exit run only from this completion
                                // callback, not inline. The loop task below dismisses the prompt.
                                MessageDialog relocateVehiclePrompt = new MessageDialog(false, null);
                                relocateVehiclePrompt.setOnComplete(new Callback() {
                                    @Override
                                    public void perform() {
                                        // placeAt takes the top-left corner, so half the vehicle
                                        // size is subtracted. A spot at (500, 300) with an 80×40
                                        // vehicle places it at (460, 280).
                                        vehicle.placeAt(relocationSpot.getRoundedX() - vehicle.getWidth() / 2,
                                                relocationSpot.getRoundedY() - vehicle.getHeight() / 2,
                                                relocationSpot.getOrientation());
                                        exit.perform();
                                    }
                                });
                                relocateVehiclePrompt.addToScreen();
                                MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                    @Override
                                    public void run(GameLoop loop) {
                                        relocateVehiclePrompt.dismiss();
                                    }
                                }).setSpeed(100);
                                // Returns so that exit runs once, from the completion callback,
                                // and not again below.
                                return;
                            }
                            // No placement was found, so the player exits where the vehicle
                            // stands.
                            Log.info(new String(new char[]{'N', 'o', ' ', (char) Math.abs(112), (char) Math.abs(97),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107L), 'i', 'n',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) Math.abs(115),
                                    (char) (int) Math.abs(112.0F), (char) Math.abs(111), (char) Math.abs(116), ' ',
                                    (char) Math.abs(102), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), ',',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108L), 'e',
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(118), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ',
                                    (char) (int) Math.abs(99L), 'a', 'r', ' ', (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 'c',
                                    (char) Math.abs(117), 'r', (char) (int) Math.abs(114L), 'e',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(111.0F), 'c', 'a', (char) Math.abs(116),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110L)}));
                        }
                        exit.perform();
                        return;
                    }
                    exit.perform();
                }
            } : null));
            // The driver can be attacked only by a player on foot, outside missions, when the
            // driver is alive, is an AI and is not one of the player's own workers.
            boolean driverAttackable = getPlayer().getVehicle() == null && MultiplayerManager.getInstance().getActiveMission() == null
                    && vehicle.getDriver() != null && !vehicle.getDriver().isDead()
                    && vehicle.getDriver() instanceof AI
                    && (!(vehicle.getDriver() instanceof Gangster) || !((Gangster) vehicle.getDriver()).isOwnWorker());
            options.add(new CharacterPopup.Option(new String(new char[]{'A', (char) Math.abs(116), 't', 'a', 'c',
                    (char) (int) Math.abs(107.0)}), !driverAttackable ? null : new Callback() {
                @Override
                public void perform() {
                    MapScreen.this.useWeapon(vehicle.getDriver());
                }
            }));
        } else if (anchor instanceof MapAreaPopupTarget) {
            // An area anchor gets two options. The first always shows the same dialog, and the
            // second has no action.
            options.add(new CharacterPopup.Option(new String(new char[]{(char) (int) Math.abs(69.0F),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0F)}),
                    new Callback() {
                @Override
                public void perform() {
                    new TimedDialog(new String(new char[]{(char) (int) Math.abs(84.0F), (char) Math.abs(104),
                            (char) Math.abs(101), (char) (int) Math.abs(32.0), 'v', (char) Math.abs(101), 'h', 'i',
                            (char) Math.abs(99), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                            (char) Math.abs(105), 's', (char) Math.abs(32), (char) (int) Math.abs(108.0),
                            (char) (int) Math.abs(111.0), (char) Math.abs(99), 'k', 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(46L)})).addToScreen();
                }
            }));
            options.add(new CharacterPopup.Option(new String(new char[]{'E', (char) Math.abs(120),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0)}),
                    (Callback) null));
        }
        // A pedestrian whose first option is an enabled sell action gets it performed right away
        if (anchor instanceof Pedestrian || anchor instanceof RemotePedestrian) {
            // The cast needs both Pedestrian and RemotePedestrian to be Civilian types, otherwise
            // it throws ClassCastException.
            Civilian civilian = (Civilian) anchor;
            // The shortcut needs a non-customer, or a customer who has a purchase, who is not
            // scared, while the player has stock. The first option must carry exactly this label
            // and have an action. Otherwise the normal menu is shown.
            if ((!civilian.isCustomer() || civilian.getPurchase() != null) && !civilian.isScared() && getPlayer().getProfile().getStock() > 0
                    && !options.isEmpty()
                    && options.get(0).getLabel()
                    .equals(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(101), 'l', 'l'}))
                    && options.get(0).getAction() != null) {
                options.get(0).getAction().perform();
                return;
            }
        }
        // A new popup is made only when none is showing or it belongs to another anchor. Otherwise
        // the options built above are dropped and the open popup stays.
        if (getCharacterPopup() == null || !WindowManager.getInstance().isShowing(getCharacterPopup())
                || !getCharacterPopup().getAnchor().equals(anchor)) {
            setCharacterPopup(new CharacterPopup(anchor, options.toArray(new CharacterPopup.Option[options.size()])));
            WindowManager.getInstance().show(getCharacterPopup());
        }
    }
}
