package privabex.engine.client;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.jobs.QuestController;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.JackingLoot;
import privabex.engine.client.sprite.Loot;
import privabex.engine.client.sprite.ProductLoot;
import privabex.engine.client.ui.dialog.EntityDialog;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.drawer.BannerPanel;
import privabex.engine.client.drawer.BottomToggleBar;
import privabex.engine.client.drawer.DrawerWidget;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.effects.EffectSet;
import privabex.engine.client.tasks.WindowManager;

 public class MapScreen implements InGameMenuDialog.InGameMenuHost {
    private DrawerWidget cameraState;
    private Camera camera;
    MapInstanceAbstract map;

    private BannerPanel bannerPanel;

    BottomToggleBar bottomToggleBar;
    private MiniMap collisionGrid;

    private WindowManager dialogController;

    public ObstacleGrid getMapSettings() {
        // This requires map to be set. It returns the map's obstacle grid directly.
        return map.getObstacleGrid();
    }

    /**
     * A unit of deferred work run through addPendingAction. execute may be called until isDone
     * returns true.
     */
    public interface Task {
        void execute();

        boolean isDone();
    }

    private List<DistanceMarker> sprites = new ArrayList<>();

    private long lastTime;

    private TapArrowDialog.TapArrowDrawable dialogContent;
    private EntityDialog currentDialog;

    private long lastSyncTime;

    private int actionCount;

    private boolean paused5;

    private boolean dirty;

    private EffectSet effectSet = new EffectSet();
    private QuestController statistics = new QuestController();

    public void setStartTime(long startTime) {
        this.lastSyncTime = startTime;
    }

    public void setSlotIndex(int slotIndex) {
        actionCount = slotIndex;
    }

    // Debug summary of the current map, multiplayer game and profile.
    String describe() {
        // The position is wrapped in fixed separator characters around the player's x and y.
        String positionDesc = new String(new char[]{(char) (int) Math.abs(91.0F)}) + getPlayer().getX()
                + new String(new char[]{(char) (int) Math.abs(47.0F)}) + getPlayer().getY()
                + new String(new char[]{(char) (int) Math.abs(93.0)});

        // The progress value appears only when progress is enabled. Otherwise a fixed
        // one-character placeholder is shown.
        String playerCountDesc = map.getProgress().isEnabled() ? String.valueOf(map.getProgress().getValue())
                : new String(new char[]{(char) (int) Math.abs(45L)});

        // This is null when there is no multiplayer connection, and the append below turns null
        // into a placeholder. With a connection but no game yet, a fixed label is used instead of
        // the game id.
        String multiplayerDesc =
                MultiplayerManager.getInstance().getConnection() == null ? null : (MultiplayerManager.getInstance()
                        .getGame() == null
                        ? new String(new char[]{'i', 'n', 'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), 'n', 'g'})
                        : MultiplayerManager.getInstance().getGame().getId().toString());

        StringBuilder result = new StringBuilder();
        // The tutorial fragment is appended only when shouldShowTutorial() is true; otherwise an
        // empty string is added.
        result.append(new String(new char[]{(char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(112L),
                        (char) Math.abs(32), 'n', 'a', (char) Math.abs(109), 'e', (char) (int) Math.abs(32.0), '=',
                        (char) (int) Math.abs(32.0)})).append(map.getName())
                .append(!shouldShowTutorial() ? new String(new char[0])
                        : new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), 't',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                        (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) Math.abs(97), (char) (int) Math.abs(108L),
                        ' ', (char) (int) Math.abs(109.0F), 'o', (char) Math.abs(100), 'e'}))
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(109L), 'u', (char) (int) Math.abs(108L), 't', 'i', (char) Math.abs(112),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0),
                        (char) Math.abs(97), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), ' ', '=', ' '}))
                .append(multiplayerDesc == null ? new String(new char[]{(char) Math.abs(45)}) : multiplayerDesc)
                .append(new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(102.0F), (char) Math.abs(105), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(61),
                        (char) (int) Math.abs(32.0)})).append(getProfile().getName())
                .append(new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(119.0),
                        (char) (int) Math.abs(111L), 'r', 'k', 'e', (char) (int) Math.abs(114L), (char) Math.abs(115), ' ', '=',
                        ' '})).append(getProfile().getFreeWorkers().size())
                .append(new String(new char[]{(char) (int) Math.abs(32.0F), 'd', 'e', (char) Math.abs(97), 'l',
                        (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(40), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F), '/', (char) Math.abs(32)}))
                .append(getProfile().getSoldiers().size())
                .append(new String(new char[]{(char) (int) Math.abs(32.0), (char) Math.abs(115), (char) Math.abs(111),
                        (char) (int) Math.abs(108L), 'd', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(40L), (char) (int) Math.abs(115L), (char) Math.abs(41),
                        (char) (int) Math.abs(44.0F), (char) Math.abs(32), (char) Math.abs(112), (char) (int) Math.abs(108L),
                        (char) Math.abs(97), (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                        (char) Math.abs(112), (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(111L), 'n',
                        (char) Math.abs(32), (char) (int) Math.abs(61.0F), ' '})).append(positionDesc)
                .append(new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(111L), 'c', 'k', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32L), 'a', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), ' ',
                        '=', (char) Math.abs(32)})).append(playerCountDesc);

        return result.toString();
    }

    public QuestController getStatistics() {
        return statistics;
    }



    public void showDialog(EntityDialog dialog) {
        currentDialog = dialog;
        // currentDialog is set at once, but the dialog only appears when the pending action runs.
        // The task reports done after its single execute, so it shows the dialog exactly once.
        addPendingAction(new Task() {

            boolean done;

            @Override
            public void execute() {
                dialogController.show(dialog);
                done = true;
            }

            @Override
            public boolean isDone() {
                return done;
            }
        });
    }

    public void showEnemyDialog(final Enemy enemy, final TextElement element, final Callback callback) {
        // Dialog construction is queued on the core loader rather than done inline. The dialog
        // reaches showDialog only when its creation callback fires.
        PrivabexEngineCoreLoader.getInstance().queueTask(new Callback() {
            @Override
            public void perform() {
                EntityDialog dialog = new EntityDialog(enemy,
                        new CallbackParam<EntityDialog>() {
                            @Override
                            public void perform(EntityDialog created) {
                                showDialog(created);
                            }
                        }, element);

                dialog.setOnClose(new Callback() {
                    @Override
                    public void perform() {
                        // The caller's callback is optional; closing the dialog with a null
                        // callback does nothing more.
                        if (callback != null) {
                            callback.perform();
                        }
                    }
                });
            }
        });
    }

    public void setMenuDialog(TapArrowDialog.TapArrowDrawable menuDialog) {
        this.dialogContent = menuDialog;
    }

    public EffectSet getInputState() {
        return effectSet;
    }

    public Loot spawnLootFor(AbstractPlayer source, int amount, int diff, int dist, boolean fromEnemy) {
        // Unlike spawnLootAt, this path logs nothing. Both use the source's elevation and hand the
        // loot to collectLoot before returning it.
        Loot loot = new ProductLoot(diff, dist, source.getElevation(),
                        fromEnemy, amount);
        collectLoot(loot);
        return loot;
    }

    public Loot spawnLoot(AbstractPlayer source, int diff, int dist) {
        // The dropped amount is the source's remaining health, and the drop never counts as from
        // an enemy. It produces a JackingLoot, not the ProductLoot made by spawnLootFor.
        return spawnLootAt(source, source.getRemainingHealth(), diff, dist, false);
    }

    public Loot spawnLootAt(AbstractPlayer source, int amount, int diff, int dist, boolean fromEnemy) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(68.0), (char) Math.abs(114), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110L), (char) Math.abs(103), ' ', 'l', 'o', (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F),
                (char) (int) Math.abs(111L), 'r', ' ', (char) Math.abs(100), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'c',
                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), 'e',
                (char) (int) Math.abs(114L), ' ', '['}) + source + new String(new char[]{(char) (int) Math.abs(93L),
                (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(97.0), (char) Math.abs(109),
                (char) Math.abs(111), 'u', (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(32.0), '=',
                (char) Math.abs(32)}) + amount);
        // The loot takes the source's elevation, so it appears on the same level as the character
        // it came from.
        Loot loot = new JackingLoot(diff, dist, source.getElevation(),
                fromEnemy, amount);

        collectLoot(loot);

        return loot;
    }

    public DrawerWidget getMapView() {
        return cameraState;
    }

    public void scrollCameraTo(int diff, int dist) {
        moveCamera(diff, dist, false);
    }

    public void moveCamera(int diff, int dist, boolean centered) {
        if (centered) {
            // Clamping order matters: max keeps the left edge at or above 0, then min keeps the
            // right edge inside the map. With map width 2000 and camera width 800, a target of 100
            // gives x = 0, and 1900 gives 1500, clamped to 1200. Because min runs last, a map
            // narrower than the camera yields a negative x.
            int x = Math.min(map.getWidth() - camera.getWidth(), Math.max(0, diff - camera.getWidth() / 2));
            int y = Math.min(map.getHeight() - camera.getHeight(), Math.max(0, dist - camera.getHeight() / 2));
            camera.setPosition(new Position(x, y));
        } else {
            // Non-centered moves go through the camera's own scroll, which also receives the map
            // and the minimap.
            camera.scrollTo(map, collisionGrid, diff, dist);
        }
    }

    public void applyMapState(Collection<Profile> profiles, RemoteMapState state, Callback callback) {
        AssetLoader.GameState gameState = buildGameState(profiles, state);

        // The callback is passed straight to loadGameState, so it follows that method's completion
        // rules.
        loadGameState(gameState, callback);
    }
}
