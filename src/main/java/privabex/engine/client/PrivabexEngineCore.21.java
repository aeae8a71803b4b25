/*
 * Central client-side game engine object that owns the current map, the human player, the physics
 * world, the dashboard and the dialogs, and exposes the calls that other game code makes on it. UI
 * updates such as cash, drugs, respect, deformations and talker popups are not done on the
 * caller's thread but handed to the loader's engine thread with runOnEngineThread. Popups that
 * must appear inside the game loop go through queueAction as AdhocEngineAction objects.
 * Multiplayer traffic leaves through sendPlayerMessageTo, and arrests and loot are kept here so
 * players and sprites can look them up.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.ajax.comet.CometClient;
import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Platform;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.LootDrop;
import privabex.engine.client.sprite.LootDropWithCash;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.SpriteSelector;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.ui.MapCamera;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.GearSelector;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatDialogFixed;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.job.JobTracker;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;

public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    private List<Drawable.DrawableAnimatedAndRemovable> animatedDrawables2 = new ArrayList<Drawable.DrawableAnimatedAndRemovable>();
    private boolean readyFlag;
    private Throttle throttle = new Throttle(200);
    private long lastEventTime;
    private long lastCycleTimestamp;
    private long lastSyncTimestamp;
    /**
     * A Set, so adding an outline that is equal to one already held leaves a single entry.
     */
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();
    private Throttle refreshThrottle = new Throttle(1000);
    private int frameCounter;
    private Throttle dealerThrottle = new Throttle(1000);
    private MapCamera viewport;
    private long cooldownEnd;
    DashboardPanel dashboardPanel;
    private MiniMap miniMap;
    private ICanvas canvas;
    private SpriteSelector cursorSprite;
    private GearSelector gearSelector;
    private CharacterPopup characterPopup;
    private boolean active;

    private MessagePopup messagePopup;
    private JobTracker jobTracker = new JobTracker();
    private JobEngine jobEngine = new JobEngine();
    boolean firstFrame = true;
    private int hoveredIndex = -1;
    private ICanvas overlayCanvas2;
    private PauseDialog pauseDialog;
    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private boolean cancelled;
    private boolean ready;
    private ChatDialogFixed chatDialog;
    private long lastUpdateTime;
    private boolean joypadEnabled;
    private boolean active3;
    private boolean paused;
    /**
     * Animated drawables grouped by their animated type, each type holding its own list.
     */
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>>();
    private Position lastPosition;
    private Position tempPosition = new Position(0, 0);
    private int countB;
    private boolean active2;

    private static final Integer ONE = 1;
    /**
     * Pending one-off actions queued by queueAction; both actions built in this class finish in a
     * single cycle.
     */
    private List<AdhocEngineAction> adhocActions = new ArrayList<AdhocEngineAction>();
    /**
     * Replaced in full on each setOnlineDealers call, not merged with earlier lists.
     */
    private List<TargetInfo> onlineDealers = new ArrayList<TargetInfo>();
    private List<Rectangle> rectangles = new ArrayList<Rectangle>();
    List<MapArea> mapAreas = new ArrayList<MapArea>();
    private Box2D physicsWorld;
    /**
     * Scanned in list order by findArrestOf and findArrestByAccomplice, so the first matching
     * arrest wins.
     */
    private List<Police.Arrest> arrests = new ArrayList<Police.Arrest>();
    private boolean enabled = true;
    private DialogManager dialogManager;
    private EngineAction[] engineActions;
    private static Boolean cachedBoolean;
    private DashboardV4 dashboard;
    private Tutorial tutorial;
    private boolean loaded;
    private TutorialHitTarget.TutorialTarget tutorialTarget;
    private MapInstanceAbstract map;
    private Platform platform;
    private HumanPlayer player;

    public boolean isEnabled() {
        return enabled;
    }

    public void saveGameState() {
        // Passes true as the first argument, no callback, and false for both flags, which is the
        // only difference from saveGamestate.
        storeGameState(true, null, false, false);
    }

    boolean isReady() {
        return firstFrame;
    }

    /**
     * Only appends; the action runs later, when the engine cycles the queue, not during this call.
     */
    public void queueAction(AdhocEngineAction action) {
        adhocActions.add(action);
    }

    /**
     * Linear scan comparing the suspect's multiplayer ID with the player's using ==; returns the
     * first match or null when no arrest names this player as suspect.
     */
    public Police.Arrest findArrestOf(AbstractPlayer player) {
        for (Police.Arrest arrest : arrests) {
            Police.Arrest.ArrestTarget suspect = arrest.getSuspect();
            if (suspect.getCharacter().getMultiplayerId() == player.getMultiplayerId()) {
                return arrest;
            }
        }
        return null;
    }

    public void sendPlayerMessage(CometMessagePlayer player) {
        sendPlayerMessageTo(player, null);
    }

    @Override
    public void loadAssetsForNewGameState() {
        // Same as the callback version, with no completion callback.
        loadAssetsForNewGameState(null);
    }

    public void showAreaClearPopup() {
        Logger2.log("Setting up area clear popup");
        // The dialog is built only once the lock image is available, so nothing shows if the image
        // never becomes ready.
        getPlatform().getImageManager().onReady("/gfx/lock_unlocked_64.png", new ImageManager.ImageCallback() {

            @Override
            public void perform(final LoadedImage image) {
                final HorizontalContainer content = new HorizontalContainer(new Element.ImageElement(image), new Element.SpacerElement(10, -1), new TextElement("Area unlocked!"));
                final BaseDialog areaClearMessage = new BaseDialog(content, (short) 50, (short) 50, 40);
                areaClearMessage.setOnShow(new VoidCallback() {
                    @Override
                    public void perform() {
                        // Every running sound is stopped first so the level-clear effect plays
                        // alone.
                        PrivabexEngineCore.getSoundManager().stopAllSounds();
                        PrivabexEngineCore.getSoundManager().playSound("sound/fx/levelclear.mp3");
                        new DelayedTask() {

                            @Override
                            public void doRun() {
                                // Closes the popup 2000 ms after it appears, and only then asks
                                // the map to unlock the territory, so the unlock follows the
                                // visible message.
                                DialogManager.getInstance().close(areaClearMessage);
                                getMap().tryUnlockTerritory();
                            }
                        }.schedule(2000);
                    }
                });
                areaClearMessage.setModalWithDarkness();
                areaClearMessage.setDarkness(false);
                areaClearMessage.setManualRelease(true);
                DialogManager.getInstance().show(areaClearMessage);
            }
        });
    }

    /**
     * Unlike findArrestOf, this matches players listed among an arrest's accomplices, not its
     * suspect; returns the first arrest containing the player, or null.
     */
    public Police.Arrest findArrestByAccomplice(AbstractPlayer player) {
        for (Police.Arrest arrest : arrests) {
            List<Police.Arrest.ArrestTarget> accomplices = arrest.getAccomplices();
            for (Police.Arrest.ArrestTarget target : accomplices) {
                if (target.getCharacter().getMultiplayerId() == player.getMultiplayerId()) {
                    return arrest;
                }
            }
        }
        return null;
    }

    public void sendPlayerMessageTo(CometMessagePlayer player, Enemy enemy) {
        MultiplayerManager multiplayerManager = MultiplayerManager.getInstance();
        // Messages are sent only while a multiplayer session exists, except a Join message, which
        // goes out even without a session.
        if (multiplayerManager.getSession() != null || player instanceof CometMessagePlayer.Join) {
            // When an enemy is given, its player info is copied into the message before sending;
            // with null the message goes out unchanged.
            if (enemy != null) {
                player.populatePlayerInfo(enemy.getCometPlayerInfoProvider());
            }
            CometClient.getInstance().sendMessage(player);
        }
    }

    public void addChalkOutline(CometMessagePlayer.AddChalkOutline outline) {
        chalkOutlines.add(outline);
    }

    public Box2D getBox2D() {
        // Fails with IllegalStateException instead of returning null, so callers must not ask
        // before the physics world has been set.
        if (physicsWorld != null) {
            return physicsWorld;
        }
        throw new IllegalStateException("Box2D is not initialized");
    }

    public boolean isMapLoaded() {
        return joypadEnabled;
    }

    void setCharacterPopup(CharacterPopup characterPopup) {
        this.characterPopup = characterPopup;
    }

    public void showPlayerPopup(String message, RemotePlayer player) {
        // The popup sits at height 63 while the chat dialog is open or an invite is pending, and
        // at 85 otherwise; chatDialog must already exist or this line fails.
        boolean chatVisible = chatDialog.isShowing() || MultiplayerManager.getInstance().getPendingInvite() != null;
        message = StringUtil.truncate(message, 140);
        new MessagePopup("/gfx/dialog/profile/avatar_nopicture.png", message, player.getProfile().getName(), true, (short) (chatVisible ? 63 : 85),
                new CallbackParam<MessagePopup>() {

                    @Override
                    public void perform(final MessagePopup param) {
                        param.show();
                        // Each popup hides itself 3000 ms after being shown, using a platform
                        // timer.
                        PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
                            @Override
                            public void run(Timer timer) {
                                param.hideDialog();
                            }
                        }).schedule(3000);
                    }
                });
    }

    public CharacterPopup getCharacterPopup() {
        return characterPopup;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addDeformation(final Deformation2 deformation) {
        // Deferred to the engine thread; the deformation is redrawn only after the map reports it
        // has been added.
        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {
            @Override
            public void perform() {
                map.addDeformation(deformation, new VoidCallback() {
                    @Override
                    public void perform() {
                        PrivabexEngineCoreLoader.getInstance().redraw(deformation);
                    }
                });
            }
        });
    }

    public ChatDialogFixed getChatDialog() {
        return chatDialog;
    }

    public void setInteractionAllowed(boolean interactionAllowed) {
        // While the tutorial is enabled and its control step is neither current nor completed, the
        // call is ignored and the flag keeps its old value.
        if (!getParameters().noTutorial && tutorial != null && !tutorial.getControlStep().isCurrentOrCompleted()) {
            return;
        }
        this.paused = interactionAllowed;
        // setInteractionAllowed and setShopVisible set cancelled when disabling and schedule
        // velocityResetTask only if ready is still false; setMovementAllowed and setDrawEnabled do
        // the mirror image, so the task is scheduled once, 100 ms later, by whichever pair
        // disables first.
        if (!interactionAllowed) {
            cancelled = true;
            if (!ready) {
                velocityResetTask.schedule(100);
            }
        }
    }

    public void addDeadBodyDeformation(AbstractPlayer player) {
        Logger2.log("Adding dead body deformation for character [" + player + "]");

        // No sprite means nothing to leave behind, so no deformation is made.
        if (player.getCurrentSprite() == null) return;
        final Deformation deformation = new Deformation(
                player.getCurrentSprite(),
                player.getX(), player.getY(), player.getElevation());
        deformation.setInFront(true);
        // The body stays for 60000 ms, one minute from now by the platform clock.
        deformation.setExpiryTimestampMS(platform.currentTimeMillis() + 60000);
        addDeformation(deformation);
    }

    public PauseDialog getPauseDialog() {
        return pauseDialog;
    }

    public void setMovementAllowed(boolean movementAllowed) {
        if (!getParameters().noTutorial && tutorial != null && !tutorial.getControlStep().isCurrentOrCompleted()) {
            return;
        }
        this.active3 = movementAllowed;
        if (!movementAllowed) {
            ready = true;
            if (!cancelled) {
                velocityResetTask.schedule(100);
            }
        }
    }

    public void showNavigationPopup(final String message, String content, final NavigationPointer.PositionProvider provider) {
        // The popup is kept in messagePopup; when its callback fires, showing is pushed into the
        // action queue so it happens on the next engine cycle.
        messagePopup = new MessagePopup(message, null, provider, null, MessagePopup.okOnly, (short) 80, true, new CallbackParam<MessagePopup>() {
            @Override
            public void perform(final MessagePopup param) {
                PrivabexEngineCore.this.queueAction(new AdhocEngineAction() {
                    boolean complete;

                    @Override
                    public void cycle() {
                        param.show();
                        // Marks the action complete after its first cycle, so the popup is shown
                        // once.
                        complete = true;
                    }

                    @Override
                    public boolean isComplete() {
                        return complete;
                    }
                });
            }
        }, new HorizontalContainer(new TextElement(content)));
    }

    public void setDrawEnabled(boolean drawEnabled) {
        if (!getParameters().noTutorial && tutorial != null && !tutorial.getControlStep().isCurrentOrCompleted()) {
            return;
        }
        this.active = drawEnabled;
        if (!drawEnabled) {
            ready = true;
            if (!cancelled) {
                velocityResetTask.schedule(100);
            }
        }
    }

    @Override
    public void refreshShopItemsPanel() {
        // The shop refresh runs on the engine thread against the current player.
        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {
            @Override
            public void perform() {
                pauseDialog.ensureShopLoaded(getPlayer());
            }
        });
    }

    public void showEnemyMessage(privabex.engine.client.domain.entity.Enemy enemy, String message) {
        // Same as showEnemyMessageThen with no callback after the popup hides.
        showTalkerMessage(enemy, new TextElement(message), null);
    }

    public boolean isLoaderReady2() {
        return PrivabexEngineCoreLoader.getInstance().isLoaded();
    }

    public void setShopVisible(boolean shopVisible) {
        if (!getParameters().noTutorial && tutorial != null && !tutorial.getControlStep().isCurrentOrCompleted()) {
            return;
        }
        this.active2 = shopVisible;
        if (!shopVisible) {
            cancelled = true;
            if (!ready) {
                velocityResetTask.schedule(100);
            }
        }
    }

    @Override
    public void saveGamestate(VoidCallback callback, boolean clearRetry, boolean persistOutposts) {
        storeGameState(false, callback, clearRetry, persistOutposts);
    }

    @Override
    public void setOnlineDealers(boolean experimentalMultiplayer, List<TargetInfo> onlineDealers) {
        // Records the time of this update with the system clock before the list is replaced.
        PrivabexEngineCore.this.lastUpdateTime = System.currentTimeMillis();
        this.onlineDealers.clear();
        this.onlineDealers.addAll(onlineDealers);
        // Refreshes only when the flag equals the list's emptiness: with experimentalMultiplayer
        // false, a non-empty list refreshes; with it true, only an empty list does.
        if (experimentalMultiplayer == onlineDealers.isEmpty()) {
            Logger2.log(onlineDealers.size() + " dealer(s) online, refreshing product item panel (pause dialog = [" + pauseDialog + "])");
            refreshPauseDialog();
            // The dealer hint is released only outside the tutorial, when dealers are online, the
            // player owns at least one product and the hint has not been shown yet.
            if (!onlineDealers.isEmpty() && !shouldShowTutorial() && getPlayer().getOwnProfile().getProductCount() > 0 && !getPlayer().getOwnProfile().isDealerHintShown()) {
                releaseNotification();
            }
        }
    }

    public void showEnemyMessageThen(privabex.engine.client.domain.entity.Enemy enemy, String message, VoidCallback callback) {
        showTalkerMessage(enemy, new TextElement(message), callback);
    }

    String describeState() {
        String position = "[" + getPlayer().getX() + "/" + getPlayer().getY() + "]";
        boolean isUnlocked = map.getTerritory().isUnlocked();
        String area = isUnlocked ? String.valueOf(map.getTerritory().getUnlockedArea()) : "-";
        // Gives null with no session, "incoming" when a session exists but no game yet, otherwise
        // the game ID; null is printed below as "-".
        String multiplayer = (MultiplayerManager.getInstance().getSession() == null ? null : (MultiplayerManager.getInstance().getGame() == null ? "incoming" : MultiplayerManager.getInstance().getGame().getGameId().toString()));
        return "map name = " + map.getMapName() +
                (shouldShowTutorial() ? ", tutorial mode" : "") +
                ", multiplayer game = " + (multiplayer == null ? "-" : multiplayer) +
                ", profile = " + getProfile().getName() +
                ", workers = " + getProfile().getDealers().size() + " dealer(s) / " + getProfile().getSoldiers().size() + " soldier(s)" +
                ", player position = " + position +
                ", unlocked area = " + area;
    }

    public void markPendingSave() {
        readyFlag = true;
    }

    public void showTalkerMessage(privabex.engine.client.domain.entity.Enemy talker, final TextElement message, final VoidCallback callback) {
        // The popup is built on the engine thread; its callback routes it through
        // showMessagePopup, so it enters the dialog queue on a later engine cycle.
        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {
            @Override
            public void perform() {
                new MessagePopup(talker, new CallbackParam<MessagePopup>() {
                    @Override
                    public void perform(MessagePopup param) {
                        showMessagePopup(param);
                    }
                }, message).setOnHide(new VoidCallback() {
                    @Override
                    public void perform() {
                        // A null callback is allowed; hiding the popup then does nothing extra.
                        if (callback != null) {
                            callback.perform();
                        }
                    }
                });
            }
        });
    }

    public GearSelector getGearSelector() {
        return gearSelector;
    }

    public void setLastTimestamp(long lastPlayerTimestamp) {
        this.cooldownEnd = lastPlayerTimestamp;
    }

    @Override
    public void updateCash() {
        // Runs on the engine thread and returns early while no dashboard exists, so cash changes
        // made before it is built update nothing here.
        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {
            @Override
            public void perform() {
                if (dashboard == null) {
                    return;
                }

                // Cash is formatted by StringUtil.formatMoney for the dashboard, while the pause
                // dialog gets the raw number.
                String proc = StringUtil.formatMoney(player.getOwnProfile().getCash());
                dashboard.updateCash(String.valueOf(proc));
                PrivabexEngineCoreLoader.getInstance().redraw(dashboard);
                pauseDialog.updateProfileCash(player.getOwnProfile().getCash());
            }
        });
    }

    @Override
    public void updateDrugs() {
        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {

            @Override
            public void perform() {
                if (dashboard == null) {
                    return;
                }
                dashboard.updateDrugs(String.valueOf(player.getOwnProfile().getDrugs()));
                PrivabexEngineCoreLoader.getInstance().redraw(dashboard);
                pauseDialog.updateProfileDrugs(player.getOwnProfile().getDrugs());
                // Unlike the cash and respect updates, a drugs change also goes on to
                // showPauseDialogForPlayer.
                showPauseDialogForPlayer();
            }
        });

    }

    @Override
    public void updateRespect() {
        // The recruiting hint cookie is set on the calling thread as soon as respect reaches the
        // threshold, even if the dashboard is not built yet.
        if (player.getOwnProfile().getRespect() >= GameConstants.RECRUITING_RESPECT_THRESHOLD) {
            PrivabexEngineCoreLoader.getInstance().getCookies().set(CookiesUtil.EngineCookie.COOKIE_HINT_RECRUITING);
        }

        PrivabexEngineCoreLoader.getInstance().runOnEngineThread(new VoidCallback() {
            @Override
            public void perform() {
                if (dashboard == null) {
                    return;
                }

                dashboard.updateRespect(String.valueOf(player.getOwnProfile().getRespect()));
                PrivabexEngineCoreLoader.getInstance().redraw(dashboard);
                pauseDialog.updateProfileRespect(player.getOwnProfile().getRespect());
            }
        });
    }

    public void showMessagePopup(MessagePopup messagePopup) {
        // The field is set at once, but the dialog manager receives the popup only when the queued
        // action runs.
        this.messagePopup = messagePopup;
        queueAction(new AdhocEngineAction() {
            boolean complete;

            @Override
            public void cycle() {
                dialogManager.enqueueDialog(messagePopup);
                complete = true;
            }

            @Override
            public boolean isComplete() {
                return complete;
            }
        });
    }

    public GraphForMap getPathGraph() {
        return map.getGraph();
    }

    public void setRetryCount(int retryCount) {
        frameCounter = retryCount;
    }

    public Loot dropLoot(AbstractPlayer player, int x, int y) {
        // Drops the player's whole current cash as the loot amount.
        return dropLootAt(player, player.getCash(), x, y, false);
    }

    public void setTutorialTarget(TutorialHitTarget.TutorialTarget lastTutorialTarget) {
        this.tutorialTarget = lastTutorialTarget;
    }

    public Loot dropLootAt(AbstractPlayer player, int amount, int x, int y, boolean turnRed) {
        Logger2.log("Dropping loot for dead character [" + player + "], amount = " + amount);
        // Uses LootDrop and logs; dropLootSprite does the same with LootDropWithCash and no log
        // entry.
        Loot loot = new LootDrop(x, y, player.getElevation(), turnRed, amount);
        addLoot(loot);
        return loot;
    }

    public void centerViewOn(int targetX, int targetY) {
        // Always the scrolling path, never the immediate jump.
        scrollViewTo(targetX, targetY, false);
    }

    public JobEngine getJobEngine() {
        return jobEngine;
    }

    public void loadRemoteGameState(Collection<Profile> profiles, RemoteMapState remoteMapState, VoidCallback callback) {

        // Builds a game state from the remote profiles and map state, then loads it like any other
        // state.
        loadGameState(createRemoteGameState(profiles, remoteMapState), callback);
    }

    public void scrollViewTo(int targetX, int targetY, boolean immediate) {
        if (immediate) {
            // center on the target, but keep the view within the map edges
            int targetX2 = Math.min(map.getWidth() - viewport.getWidth(),
                    Math.max(0, targetX - viewport.getWidth() / 2));
            int targetY2 = Math.min(map.getHeight() - viewport.getHeight(),
                    Math.max(0, targetY - viewport.getHeight() / 2));

            viewport.setPosition(new Position(targetX2, targetY2));
        } else {
            // The non-immediate path hands the target to the camera together with the map and
            // minimap.
            viewport.scrollTo(map, miniMap, targetX, targetY);
        }
    }

    public Loot dropLootSprite(AbstractPlayer player, int amount, int x, int y, boolean turnRed) {
        Loot loot = new LootDropWithCash(x, y, player.getElevation(), turnRed, amount);
        addLoot(loot);
        return loot;
    }

    public JobTracker getJobTracker() {
        return jobTracker;
    }

    @Override
    public void loadAssetsForNewGameState(final VoidCallback onComplete) {
        Profile profile = getPlayer().getOwnProfile();
        MapInstanceAbstract map = this.map;
        // The state is built from the player's own profile, the current map and whether the
        // tutorial applies, and then loaded.
        AssetLoader.GameState gameState = buildAssetLoaderState(profile, map, shouldShowTutorial());
        loadGameState(gameState, onComplete);
    }

    private boolean isAutoSaveDisabled(boolean forceSave) {
        return false;
    }

    /**
     * facing1 is the centre of the arc and facing2 its full width, in degrees; both ends are
     * excluded.
     */
    private boolean isAngleInArc(double delta, float facing1, float facing2) {
        // normalize to 360
        float f1 = ((facing1 - facing2 / 2) % 360 + 360) % 360;
        float f2 = ((facing1 + facing2 / 2) % 360 + 360) % 360;
        if (f1 < f2) {
            return delta > f1 && delta < f2;
        } else {
            return delta > f1 || delta < f2;
        }
    }

    @Override
    public boolean isFacebookPublishingShouldAsk() {
        return false;
    }

    /**
     * Polled by the engine loop: cycle does the work, and isComplete reports whether the action
     * has finished.
     */
    public interface AdhocEngineAction {

        void cycle();

        boolean isComplete();
    }

    /**
     * Values remembered from the last sync round; cash and drugs start at -1 rather than 0.
     */
    private static class LastSentUpdateValues {
        /**
         * Timestamp the values were sent for the last time. In millis.
         */
        private long sentTimestamp;

        /**
         * Amount of cash that was sent for syncing for the last time.
         */
        private int sentTotal;

        /**
         * Cash on the last sync iteration.
         */
        private int cash = -1;


        /**
         * Drugs on the last sync iteration.
         */
        private int drugs = -1;

        /**
         * X-position on the last sync iteration
         */
        private int x;

        /**
         * Y-position on the last sync iteration
         */
        private int y;

        /**
         * Orientation on the last sync iteration
         */
        private Orientation orientation;
    }

    /**
     * Wraps a MapArea so it can be handed to the character popup as a clickable drawable: geometry
     * is forwarded from the area's shape, draw does nothing and swap returns false.
     */
    private static class MockVehicleArea implements CharacterPopup.DrawableWithPopupMenu {

        MapArea area;

        public MockVehicleArea(MapArea area) {
            this.area = area;

        }

        @Override
        public Shape getClickableArea() {
            return area.getShape();
        }

        @Override
        public int getHeight() {
            return area.getShapeHeight();
        }

        @Override
        public int getWidth() {
            return area.getShapeWidth();
        }

        @Override
        public int getX() {
            return area.getShapeX();
        }

        @Override
        public int getY() {
            return area.getShapeY();
        }

        @Override
        public int getYWithElevation() {
            // Elevation raises the point on screen: shape Y 300 with elevation 20 gives 280.
            return getY() - area.getElevation();
        }

        @Override
        public void draw(ICanvas canvas, int x, int y, Rectangle clip, int co2, int co3) {}

        @Override
        public boolean swap() {
            return false;
        }

        @Override
        public void getCurrentFrameSignature(StringBuilder builder) {}
    }
}
