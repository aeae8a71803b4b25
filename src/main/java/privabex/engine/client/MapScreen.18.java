package privabex.engine.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.camera.OffscreenArrow;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.hud.HudLayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformBridge;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.w.ScheduledTask;

public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private boolean pausedByChat;
    private boolean paused3;
    private boolean closing;
    private boolean paused2;
    private ShapeTileLayer cursorSprite;
    private OffscreenArrow spriteNorthEast;
    private boolean ready;
    private boolean paused4;
    BottomToggleBar mapRenderer;
    private HudLayer[] hudLayers;
    private AssetLoadDialog menuDialog;
    private TapArrowDialog.TapArrowDrawable dialogContent;
    private ICanvas canvas;
    private DrawerWidget cameraState;
    private CharacterPopup characterPopup;
    private EntityDialog currentDialog;
    private PrivabexEngineCoreLoader.CachedClick pendingTap;
    private long elapsedTime;
    private boolean dirty;
    private long lastUpdateTime3;
    private int frameCount;
    GangPlacer cursor;
    private long lastSpawnTime;
    private InGameMenuDialog ingameMenu;
    /**
     * Volatile, so a read from another thread sees the latest write.
     */
    private volatile float zoom;
    private ChatInputDialog currentDialog2;
    private boolean pausedByMenu;
    private MapPhysics fogOfWar;
    private boolean paused;
    private boolean pausedByPopup;
    private List<Task> listeners = new ArrayList<Task>();
    private boolean active = true;
    private List<Police.ArrestRecord> policeUnits = new ArrayList<Police.ArrestRecord>();
    private Map<Property, Long> propertyTimers = new HashMap<Property, Long>();
    private List<Drawable> drawables = new ArrayList<Drawable>();
    boolean active2 = true;
    private int selectedIndex2 = -1;
    private int attackIndex = -1;
    private Map<Long, Enemy> enemiesById = new HashMap<Long, Enemy>();
    private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new HashSet<CometMessagePlayer.AddChalkOutline>();
    private PlatformBridge clock;
    private boolean downHeld;

    public interface Task {
        public void execute();

        public boolean isDone();
    }

    private static class MoveState {
        private int tileX;
        private int tileY;
        private Orientation orientation;
        private long startTime;
        private int attempts;
        /**
         * -1 marks that no previous tile has been recorded yet.
         */
        private int lastTileX = -1;
        private int lastTileY = -1;
    }

    /**
     * Returns true only when the first test clears result and, for a Gangster, the second test
     * does not set it again. The first test needs all of these: the enemy is dead, not engaged,
     * has no state or a finished one, and has either no map restriction or one whose area the map
     * does not allow.
     */
    private boolean isCatchable(Enemy enemy) {
        boolean result = true;

        if (enemy.isDead() && !enemy.isEngaged() && (enemy.getState() == null || enemy.getState().isDone())
                && (enemy.getMapRestriction() == null || !getMap().isAreaAllowed(enemy.getMapRestriction().getAreaId()))) {
            result = false;
        }

        // The result || part means this only matters once result is false. A gangster who is its
        // own enemy gang instance's gangster, on a map that contains that gang, is put back to
        // true.
        if (enemy instanceof Gangster) {
            Gangster gangster = (Gangster) enemy;
            if (result || (gangster.getEnemyGangInstance() != null && gangster.getEnemyGangInstance().getGangster().equals(gangster) && getMap().containsGang(gangster.getEnemyGangInstance()))) {
                result = true;
            }
        }

        return !result;
    }

    void startGangsterAction(Gangster npc) {
        Log.debug(new String(new char[]{(char) Math.abs(69), 'n', (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
                'r', ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99L), 'e', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(110.0), 't', ' ', (char) (int) Math.abs(109.0), (char) Math.abs(111),
                (char) (int) Math.abs(100L), 'e'}));
        // When the flag is already set, the placement runs at once. Otherwise it waits until
        // setPausedThen has applied the paused state.
        boolean locked = MapScreen.getInstance().isReadyFlag();
        Callback finish = new GangPlacementAction(this, npc, locked);
        if (locked) {
            finish.perform();
        } else {
            setPausedThen(true, finish);
        }
    }

    public boolean isFinished() {
        return paused4;
    }

    public void resetView() {
        updateView(true, null, false, false);
    }

    /**
     * The order matters: busy and paused are cleared and the renderer is toggled before the
     * optional follow-up pause call. The cursor is handed to the core loader's drawables and then
     * cleared here, so a second call passes null to addDrawable.
     */
    void closeMap(boolean showMenu) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(69L), (char) Math.abs(120), (char) (int) Math.abs(105.0), 't',
                ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L), 'a', 'c', 'e', (char) Math.abs(109),
                'e', (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                (char) Math.abs(109), 'o', 'd', (char) (int) Math.abs(101.0)}));
        setBusy(false);
        setPaused(false);
        mapRenderer.onToggled(true);
        if (showMenu) {
            setPausedThen(false, null);
        }
        PrivabexEngineCoreLoader.getInstance().addDrawable(cursor);
        cursor = null;
    }

    public boolean isEnabled() {
        return active;
    }

    /**
     * Tasks are only appended, so the same task can be queued twice. Whoever drains the list
     * decides when isDone removes one.
     */
    public void addPendingAction(Task task) {
        listeners.add(task);
    }

    boolean isActive() {
        return active2;
    }

    public void sendMessage(CometMessagePlayer message) {
        sendCometMessage(message, null);
    }

    public void showPromoDialog() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'e', (char) Math.abs(116), (char) (int) Math.abs(116L),
                (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(117.0F), (char) Math.abs(112), ' ', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(99.0), (char) Math.abs(108), (char) (int) Math.abs(101L), (char) Math.abs(97),
                'r', ' ', 'p', (char) Math.abs(111), 'p', (char) Math.abs(117), 'p'}));
        MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
                (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), 'f', (char) (int) Math.abs(120.0),
                (char) (int) Math.abs(95.0), (char) (int) Math.abs(117L), (char) Math.abs(110),
                (char) (int) Math.abs(112L), 'a', 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100.0F), (char) Math.abs(47), (char) (int) Math.abs(117.0), (char) Math.abs(110),
                (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), (char) Math.abs(99), 'k',
                (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(45L), (char) Math.abs(117),
                (char) Math.abs(105), '/', 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(99L),
                (char) Math.abs(107), (char) (int) Math.abs(95L), 'u', 'n', 'l', (char) Math.abs(111),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F), 'e', (char) (int) Math.abs(100L), '_', '6',
                (char) Math.abs(52), (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F)}),
                new ImageManager.ImageListener() {
                    @Override
                    public void onLoaded(PlatformBitmap image) {
                        HorizontalLayout layout = new HorizontalLayout(new LayoutElement.ImageButton(image),
                                new LayoutElement.Spacer(10, -1),
                                new TextElement(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(110L), 'l', (char) Math.abs(111), (char) (int) Math.abs(99.0), 'k',
                                        (char) Math.abs(101), 'd', '!'})));
                        // The window is full screen but non-blocking and interactive, so input
                        // still reaches the map behind it.
                        final FramedWindow dialog = new FramedWindow(layout, (short) 50, (short) 50, 40);
                        dialog.setCloseCallback(new Callback() {
                            @Override
                            public void perform() {
                                // On close, every track is stopped before the shared track is
                                // played. The window itself stays up for 2000 ms more, then is
                                // removed and the map refreshed.
                                getPlatform().stopAllTracks();
                                getPlatform().playSound(SoundManager.sharedTrackZeta);
                                //Close after some more time
                                new ScheduledTask() {
                                    @Override
                                    public void onTick() {
                                        WindowManager.getInstance().removeWindow(dialog);
                                        MapScreen.this.getMap().refreshMap();
                                    }
                                }.scheduleIn(2000);
                            }
                        });
                        dialog.enableFullScreen();
                        dialog.setBlocking(false);
                        dialog.setInteractive(true);
                        WindowManager.getInstance().addWindow(dialog);
                    }
                });
    }

    /**
     * Matches the arrest record's main suspect by entity id and returns the first hit. Returns
     * null when no record matches.
     */
    public Police.ArrestRecord findPoliceForPlayer(AbstractPlayer player) {
        Police.ArrestRecord result = null;
        for (Police.ArrestRecord police : policeUnits) {
            if (police.getSuspect().getPlayer().getEntityId() == player.getEntityId()) {
                result = police;
                break;
            }
        }
        return result;
    }

    /**
     * With no multiplayer session, every message except Join is dropped without notice. This lets
     * Join go out before a session exists.
     */
    public void sendCometMessage(CometMessagePlayer message, Enemy enemy) {
        if (MultiplayerManager.getInstance().getSession() != null || message instanceof CometMessagePlayer.Join) {
            // When an enemy is given, its remote player info is applied to the message before
            // sending.
            if (enemy != null) {
                message.applyPlayerInfo(enemy.getRemotePlayerInfo());
            }
            CometMessageSender.getInstance().sendMessage(message);
        }
    }

    public void addChalkOutline(CometMessagePlayer.AddChalkOutline outline) {
        chalkOutlines.add(outline);
    }

    /**
     * Only accomplices are searched, not each record's main suspect. Returns null when nothing
     * matches.
     */
    public Police.ArrestRecord findPoliceWithTarget(AbstractPlayer target) {
        for (Police.ArrestRecord police : policeUnits) {
            for (Police.ArrestRecord.Suspect suspect : police.getAccomplices()) {
                if (suspect.getPlayer().getEntityId() == target.getEntityId()) {
                    return police;
                }
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    void setCharacterPopup(CharacterPopup overlay) {
        this.characterPopup = overlay;
    }

    public void showMessageDialog(String message, MultiplayerRemotePlayer remotePlayer) {
        // Expects currentDialog2 and remotePlayer to be non-null, since both are dereferenced. The
        // close option is offered only while the chat panel is hidden and no lobby is open, and it
        // picks size 85 over 63.
        boolean allowClose = !currentDialog2.isShowing() && MultiplayerManager.getInstance().getLobby() == null;

        // Long messages are cut to 140 characters with an ellipsis before they reach the dialog.
        String truncated = TextUtils.truncateWithEllipsis(message, 140);

        new EntityDialog(new String(new char[]{'/', (char) (int) Math.abs(103.0F),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(100L), 'i',
                (char) (int) Math.abs(97.0F), 'l', 'o', (char) Math.abs(103), '/', (char) Math.abs(112), 'r', 'o',
                (char) (int) Math.abs(102.0), (char) (int) Math.abs(105L), (char) Math.abs(108),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(47.0), 'a', 'v', (char) (int) Math.abs(97L), 't',
                (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0), (char) Math.abs(112), 'i',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), (char) Math.abs(117),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), '.', 'p', 'n', (char) (int) Math.abs(103L)}),
                truncated, remotePlayer.getProfile().getName(),
                true, (short) (allowClose ? 85 : 63),
                new CallbackParam<EntityDialog>() {

                    @Override
                    public void perform(final EntityDialog entityDialog) {
                        entityDialog.addToScreen();
                        // The dialog is put on screen here, but taking it off is left to a
                        // separate game loop set to speed 3000.
                        getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                entityDialog.removeFromScreen();
                            }
                        }).setSpeed(3000);
                    }
                });
    }

    public MapPhysics getGameState() {
        // The field is read once, so the value that was null-checked is the same one returned.
        // Callers get an IllegalStateException instead of null before the field is set.
        final MapPhysics state = fogOfWar;
        if (state != null) {
            return state;
        } else {
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(66), 'o', 'x', '2',
                    (char) (int) Math.abs(68.0), ' ', 'i', 's', (char) (int) Math.abs(32L), (char) Math.abs(110),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(105), 'n', (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                    (char) (int) Math.abs(97L), 'l', (char) Math.abs(105), (char) (int) Math.abs(122.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
        }
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public void addEffect(PositionedObject positionedObject) {
        dismissSprite(positionedObject, false);
    }

    public CharacterPopup getCharacterPopup() {
        return characterPopup;
    }

    /**
     * Unless skipLoadCheck is set, this call is ignored without notice while menuDialog exists and
     * its fourth asset cannot show. That check is the same in all four lock setters.
     */
    public void setDialogLocked(boolean paused) {
        if (!MapScreen.getAudioManager().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.paused = paused;
        // Dialog and menu unlocks set paused2 and check paused3, while popup and chat unlocks do
        // the reverse. resetTask is scheduled 100 ms out only while the other group's flag is
        // still clear, so once both groups have unlocked, no more schedules happen.
        if (!paused) {
            this.paused2 = true;
            if (!paused3) {
                this.resetTask.scheduleIn(100);
            }
        }
    }

    public ChatInputDialog getInfoPanel() {
        return currentDialog2;
    }

    /**
     * Same guard and scheduling as setDialogLocked, but this one marks paused3 and waits on
     * paused2.
     */
    public void setPopupLocked(boolean locked) {
        if (!MapScreen.getAudioManager().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.pausedByPopup = locked;
        if (!locked) {
            this.paused3 = true;
            if (!paused2) {
                this.resetTask.scheduleIn(100);
            }
        }
    }

    public void addPlayerEffect(AbstractPlayer self) {
        Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100L), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) (int) Math.abs(111L),
                (char) Math.abs(100), (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(100L),
                (char) (int) Math.abs(101.0F), 'f', 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(109.0F),
                'a', 't', (char) (int) Math.abs(105.0), 'o', (char) Math.abs(110), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
                (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), '['}) + self
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
        // A player with no current sprite gets no effect, and the method returns quietly.
        if (self.getCurrentSprite() == null) {
            return;
        }
        PlacedSprite sprite = new PlacedSprite(self.getCurrentSprite(), self.getX(), self.getY(), self.getElevation());
        sprite.setSelected(true);
        // Depth is the clock's cache size plus 60000. For example, a cache size of 500 gives depth
        // 60500.
        sprite.setDepth(clock.getCacheSize() + (60 * 1000));
        addEffect(sprite);
    }

    public InGameMenuDialog getIngameMenu() {
        return ingameMenu;
    }

    /**
     * Same guard and flags as setPopupLocked. Chat and popup share paused3.
     */
    public void setChatLocked(boolean locked) {
        if (!MapScreen.getAudioManager().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.pausedByChat = locked;
        if (!locked) {
            this.paused3 = true;
            if (!paused2) {
                this.resetTask.scheduleIn(100);
            }
        }
    }

    public void showPrompt(String question, String content, final DistanceMarker.Locatable playerInfo) {
        currentDialog = new EntityDialog(question, null, playerInfo, null,
                EntityDialog.DEFAULT_OPTIONS, (short) 80, true, new CallbackParam<EntityDialog>() {
            @Override
            public void perform(final EntityDialog dialog) {
                // The dialog is not shown here but queued as a pending task. It reports done after
                // its first execute, so it is added to the screen once.
                MapScreen.this.addPendingAction(new Task() {
                    boolean done;

                    @Override
                    public void execute() {
                        dialog.addToScreen();
                        done = true;
                    }

                    @Override
                    public boolean isDone() {
                        return done;
                    }
                });
            }
        }, new HorizontalLayout(new TextElement(content)));
    }

    public boolean isLoaded() {
        return PrivabexEngineCoreLoader.getInstance().hasNineLives();
    }

    /**
     * Same guard and flags as setDialogLocked. Menu and dialog share paused2.
     */
    public void setMenuLocked(boolean locked) {
        if (!MapScreen.getAudioManager().skipLoadCheck) {
            if (menuDialog != null &&
                    !menuDialog.getFourthAsset().canShow()) {
                return;
            }
        }
        this.pausedByMenu = locked;
        if (!locked) {
            this.paused2 = true;
            if (!paused3) {
                this.resetTask.scheduleIn(100);
            }
        }
    }

    public void showEnemyMessage(privabex.engine.client.domain.entity.Enemy enemy, String message) {
        showEnemyDialog(enemy, new TextElement(message), null);
    }

    public void markClosing() {
        this.closing = true;
    }

    public void showEnemyMessageWithCallback(final privabex.engine.client.domain.entity.Enemy enemy, String content, final Callback callback) {
        showEnemyDialog(enemy, new TextElement(content), callback);
    }
}
