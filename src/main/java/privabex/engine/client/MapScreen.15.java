package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.hud.panel.BottomPanel;
import privabex.engine.client.hud.panel.ControlPanel;
import privabex.engine.client.hud.panel.SidePanel;
import privabex.engine.client.job.Job;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.OverlaySprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.ui.dialog.GameDialog;
import privabex.engine.client.ui.dialog.MenuDialog;
import privabex.engine.client.ui.dialog.OptionsDialog;
import privabex.engine.client.ui.dialog.StatusDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.LoadingDialog;
import privabex.engine.client.ui.dialog.ProgressDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public class MapScreen implements InGameMenuDialog.Host {
    private boolean active;
    private OverlaySprite overlaySprite;
    private long lastUpdateTime;
    private long lastRenderTime;
    private Position targetPosition;
    private boolean loaded;
    private GameDialog gameDialog;
    ControlPanel controlPanel;
    private NamedTask[] tasks;
    private LoadingDialog loadingDialog;
    private ProgressDialog progressDialog;
    private StatusDialog statusDialog;
    private SidePanel sidePanel;
    private BottomPanel bottomPanel;
    private ICanvas canvas;
    private OptionsDialog optionsDialog;
    private SpriteInstance cursorSprite;
    private FontDrawable label;
    private long startTime;
    private boolean initialized;
    private long frameTime;
    private MenuDialog menuDialog;
    private boolean visible;
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();
    private List<Listener> listeners = new ArrayList<>();
    private List<Drawable> drawables = new ArrayList<>();
    boolean enabled = true;
    private int selectedIndex = -1;
    private int hoverIndex = -1;
    private int pressedIndex = -1;
    private Map<Long, Enemy> enemiesById = new HashMap<>();
    private Job offlineJob = PrivabexEngineCoreLoader.getPlatform().getJobQueue().createJob(new OfflineJobAction());
    private Position viewPosition = new Position(0, 0);
    Position cameraPosition = new Position(0, 0);
    private Position scrollPosition = new Position(0, 0);
    private List<Rectangle> regions = new ArrayList<>();
    MapInstanceAbstract map;
    HumanPlayer player;
    private boolean ready;

    /**
     * Last state sent for one entity. An update is sent when the current state differs from it.
     * lastTileX and lastTileY start at -1.
     */
    private static class MoveState {
        private int tileX, tileY;
        private Orientation orientation;
        private long startTime;
        private int attempts;
        private int lastTileX = -1, lastTileY = -1;
    }

    /**
     * Removes a drawable from its animated-type list and from the loader, then disposes it.
     */
    private void removeAnimatedDrawable(Drawable.DrawableAnimatedAndRemovable removable) {
        List<Drawable.DrawableAnimatedAndRemovable> list = animatedDrawables.get(removable.getAnimatedType());
        // The list is modified under its own lock. The drawable's type must already have a list in
        // animatedDrawables, because locking a null list throws NullPointerException.
        synchronized (list) {
            list.remove(removable);
        }
        PrivabexEngineCoreLoader.getInstance().removeDrawable(removable);
        // Disposed last, after it is out of both the type list and the loader, so nothing still
        // listed refers to a disposed drawable.
        removable.dispose();
    }

    /**
     * Builds a task that submits mapJob periodically.
     */
    private NamedTask createMapJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), 'e',
                (char) (int) Math.abs(32L), 'A', 'I', ' ', (char) (int) Math.abs(118.0), 'e', 'h', 'i',
                (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(115L)})) {
            int counter;

            @Override
            public synchronized void run() {
                // Does nothing without a map, during an active map event, or while suspended.
                if (MapScreen.this.map != null && MapScreen.this.map.getActiveEvent() == null && !MapScreen.isSuspended()) {
                    // Skipped whenever the current game has a host player.
                    if (MultiplayerManager.getInstance().getCurrentGame() != null
                            && MultiplayerManager.getInstance().getCurrentGame().getHostPlayer() != null) {
                        return;
                    }
                    // submit the job every 60 runs while the game is neither paused nor loading
                    if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                            && counter++ > 60) {
                        // Reached when counter read 61, so a submit happens on every 62nd
                        // qualifying run. Paused or loading runs leave counter unchanged because
                        // the && stops before counter++.
                        counter = 0;
                        PrivabexEngineCoreLoader.getInstance().getEngine().getJobQueue().submit(MapScreen.this.mapJob);
                    }
                }
            }
        };
    }

    /**
     * Builds a task that submits playerJob periodically.
     */
    private NamedTask createPlayerJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(97L),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F), 'g', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), 'd', 'e',
                (char) (int) Math.abs(115.0), 't', (char) Math.abs(114), (char) (int) Math.abs(105L),
                (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) (int) Math.abs(115.0)})) {
            int counter;

            @Override
            public void run() {
                if (MapScreen.isSuspended()) {
                    return;
                }
                // A busy player suppresses the submit and does not advance counter.
                if (MapScreen.this.getPlayer().isBusy()) {
                    return;
                }
                // Skipped whenever the current game has a host player.
                if (MultiplayerManager.getInstance().getCurrentGame() != null
                        && MultiplayerManager.getInstance().getCurrentGame().getHostPlayer() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                        && counter++ > 60) {
                    counter = 0;
                    PrivabexEngineCoreLoader.getInstance().getEngine().getJobQueue().submit(MapScreen.this.playerJob);
                }
            }
        };
    }

    /**
     * Builds a task that submits offlineJob periodically, only outside multiplayer games.
     */
    private NamedTask createOfflineJobTask() {
        return new NamedTask(new String(new char[]{(char) (int) Math.abs(77L), 'a',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(97L), 'g', (char) (int) Math.abs(101L),
                (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(97.0F), 'm',
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                (char) Math.abs(32), (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(101.0),
                (char) Math.abs(109), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115.0)})) {
            int counter;

            @Override
            public void run() {
                if (MapScreen.isSuspended()) {
                    return;
                }
                if (MapScreen.this.getPlayer().isBusy()) {
                    return;
                }
                // Skipped whenever any multiplayer game exists, hosted or not.
                if (MultiplayerManager.getInstance().getCurrentGame() != null) {
                    return;
                }
                if (!PrivabexEngineCoreLoader.getInstance().isPaused() && !PrivabexEngineCoreLoader.getInstance().isLoading()
                        && counter++ > 300) {
                    // Same pattern with 300, so the offline job is submitted on every 302nd run
                    // that is neither paused nor loading.
                    counter = 0;
                    PrivabexEngineCoreLoader.getInstance().getEngine().getJobQueue().submit(MapScreen.this.offlineJob);
                }
            }
        };
    }

    private NamedTask createUpdateJobTask() {
        return new NamedTask(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(114.0),
                'i', (char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(32L), 'p', 'r',
                (char) (int) Math.abs(111.0), 'p', '/', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
                'e', 'l', 'l', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(117), 'p',
                (char) Math.abs(100), (char) (int) Math.abs(97.0F), (char) Math.abs(116), 'e', 's'})) {
            @Override
            public void run() {
                // Submits on every run, with no pause, loading or multiplayer check.
                PrivabexEngineCoreLoader.getPlatform().getJobQueue().submit(MapScreen.this.updateJob);
            }
        };
    }

    /**
     * Builds the task that sends player, enemy and vehicle updates and triggers resync when out of
     * sync.
     */
    private NamedTask createSyncTask() {
        return new NamedTask(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(32L), (char) Math.abs(99),
                (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), (char) Math.abs(101),
                (char) (int) Math.abs(116.0F), ' ', 'm', (char) (int) Math.abs(101.0), 's',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F), 'g', (char) (int) Math.abs(101.0F),
                (char) Math.abs(115)})) {
            private long lastCheckTime;
            private long lastFastSync;
            private long lastSlowSync;
            private CometMessagePlayer.UpdateVehicles pendingVehicles;
            private int tickCounter;

            Throttle throttle = new Throttle(10000);

            // Last state sent for the local player.
            MoveState moveState = new MoveState();

            // Last state sent for each enemy, keyed by id. Entries are never removed.
            Map<Long, MoveState> candidates = new HashMap<Long, MoveState>();

            RectangleMutable searchBounds = new RectangleMutable();

            // Captured once when the task is built, so map must already be set when createSyncTask
            // is called.
            MapInstanceAbstract.MapQueryAbstract queryMap = MapScreen.this.map.query();

            CallbackParam<Enemy> enemyVisitor = new CallbackParam<Enemy>() {
                @Override
                public void perform(final Enemy e) {
                    // Enemies with a non-null getVehicle2() are skipped, as with the player.
                    if (e.getVehicle2() != null) {
                        return;
                    }
                    final int tileX = e.getX();
                    final int tileY = e.getY();
                    final Orientation orientation = e.getOrientation();
                    // Same key rule as the worker branch: the persisted id if positive, else the
                    // unpersisted id.
                    final long entityId = e.getCharacter().getId() > 0 ? e.getCharacter().getId() : e.getCharacter().getUnpersistedId();
                    MoveState candidate = candidates.get(entityId);
                    if (candidate == null) {
                        candidate = new MoveState();
                        candidates.put(entityId, candidate);
                    }
                    // Fires on a move of more than 10 on either axis, a new orientation, or a cash
                    // or drugs change. In this visitor lastTileX and lastTileY hold cash and
                    // drugs. The time-based resend applies only while attempts is 5 or less. Every
                    // send increments attempts, whatever caused it, so after six sends only
                    // changes trigger one.
                    if (Math.abs(tileX - candidate.tileX) > 10 || Math.abs(tileY - candidate.tileY) > 10 ||
                            !orientation.equals(candidate.orientation) || e.getCharacter().getCash() != candidate.lastTileX || e.getCharacter().getDrugs() != candidate.lastTileY
                            || (candidate.attempts <= 5 && System.currentTimeMillis() - candidate.startTime > 3000)) {
                        sendCometMessage(new CometMessagePlayer.Update(), e);
                        candidate.startTime = System.currentTimeMillis();
                        candidate.attempts++;
                        candidate.tileX = tileX;
                        candidate.tileY = tileY;
                        candidate.orientation = orientation;
                        candidate.lastTileX = e.getCharacter().getCash();
                        candidate.lastTileY = e.getCharacter().getDrugs();
                    }
                }
            };

            @Override
            public void run() {
                // Nothing syncs while the map is idle or there is no connection.
                if (!PrivabexEngineCoreLoader.getInstance().isMapIdle() && MultiplayerManager.getInstance().getConnection() != null) {

                    //player and enemy updates
                    if ((System.currentTimeMillis() - lastCheckTime) > 1000) {
                        // Player and enemy checks run at most once every 1000 ms.
                        lastCheckTime = System.currentTimeMillis();
                        // The player is skipped while getVehicle2() is non-null, because vehicle
                        // state goes through the vehicle pass.
                        if (MapScreen.this.getPlayer().getVehicle2() == null) {
                            final int tileX = MapScreen.this.getPlayer().getX();
                            final int tileY = MapScreen.this.getPlayer().getY();
                            final Orientation orientation = MapScreen.this.getPlayer().getOrientation();
                            // moveState starts with a null orientation, so the first check always
                            // sends if the player's orientation is non-null. Here lastTileX holds
                            // remaining health and lastTileY holds drugs, so a change in either
                            // also sends an update.
                            if (Math.abs(tileX - moveState.tileX) > 10 || Math.abs(tileY - moveState.tileY) > 10 ||
                                    !orientation.equals(moveState.orientation) || MapScreen.this.getPlayer().getRemainingHealth() != moveState.lastTileX
                                    || MapScreen.this.getPlayer().getCharacter().getDrugs() != moveState.lastTileY) {
                                sendMessage(new CometMessagePlayer.Update());
                                moveState.tileX = tileX;
                                moveState.tileY = tileY;
                                moveState.orientation = orientation;
                                moveState.lastTileX = MapScreen.this.getPlayer().getRemainingHealth();
                                moveState.lastTileY = MapScreen.this.getPlayer().getCharacter().getDrugs();
                            }
                        }
                        if (MultiplayerManager.getInstance().getCurrentGame() != null) {
                            if (MultiplayerManager.getInstance().getCurrentGame().getEnemies() != null) {
                                for (final BaseCharacter character : MultiplayerManager.getInstance().getCurrentGame().getEnemies()) {
                                    // Enemies listed by the current game but not found on the map
                                    // are logged and skipped.
                                    final Enemy enemy = (Enemy) MapScreen.this.map.findCharacter(character.resolveId(), true);
                                    if (enemy == null) {
                                        PrivabexEngineCoreLoader.logMessage(new String(new char[]{'N', 'o',
                                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                                                (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
                                                (char) Math.abs(110), (char) (int) Math.abs(100L),
                                                (char) (int) Math.abs(105L), (char) Math.abs(110), 'g',
                                                (char) Math.abs(32), (char) Math.abs(117),
                                                (char) (int) Math.abs(112.0F), (char) Math.abs(100),
                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e',
                                                (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(119.0),
                                                (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                                                (char) Math.abs(107), (char) (int) Math.abs(101.0),
                                                (char) (int) Math.abs(114.0F), (char) Math.abs(32), 'n',
                                                (char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(102), 'o',
                                                (char) Math.abs(117), (char) (int) Math.abs(110L),
                                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0),
                                                (char) Math.abs(32), (char) (int) Math.abs(109.0),
                                                (char) (int) Math.abs(97.0), (char) Math.abs(121),
                                                (char) (int) Math.abs(98.0F), (char) Math.abs(101), (char) Math.abs(32),
                                                (char) Math.abs(101), (char) Math.abs(110),
                                                (char) (int) Math.abs(100.0F), (char) Math.abs(105),
                                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ', 'm', 'u',
                                                (char) Math.abs(108), (char) (int) Math.abs(116L), 'i', 'p', 'l',
                                                (char) Math.abs(97), (char) (int) Math.abs(121.0F), 'e',
                                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                                (char) Math.abs(103), (char) (int) Math.abs(97.0F),
                                                (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(63.0), ' ',
                                                '['}) + character + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                        continue;
                                    }
                                    enemyVisitor.perform(enemy);
                                }
                            }
                        } else if (!MapScreen.this.getPlayer().getProfile().getWorkerStatuses().isEmpty()) {
                            // Single-player branch. Enemies are created lazily from worker
                            // statuses and cached in enemiesById under the same id rule. Entries
                            // are never removed here.
                            for (final WorkerStatus status : MapScreen.this.getPlayer().getProfile().getWorkerStatuses()) {
                                final long key = status.getId() > 0 ? status.getId() : status.getUnpersistedId();
                                Enemy enemy = MapScreen.this.enemiesById.get(key);
                                if (enemy == null) {
                                    enemy = (Enemy) MapScreen.this.getMap().addCharacter(status.getWorker());
                                    MapScreen.this.enemiesById.put(key, enemy);
                                }
                                enemyVisitor.perform(enemy);
                            }
                        }
                    }

                    //non-multiplayer vehicle updates
                    if (tickCounter++ > 5) {
                        // tickCounter++ > 5 passes when it read 6, so the vehicle pass runs on
                        // every 7th run of this task.
                        tickCounter = 0;
                        // The vehicle pass runs only outside a multiplayer game.
                        if (MultiplayerManager.getInstance().getCurrentGame() == null) {
                            if (pendingVehicles == null) {
                                pendingVehicles = new CometMessagePlayer.UpdateVehicles(new HashSet<RemoteVehicleInfo>());
                            }
                            // The message object is reused across passes, so its set is cleared
                            // before refilling.
                            pendingVehicles.getVehicles().clear();
                            // A width of 0 marks searchBounds as not yet computed in this pass.
                            // Resetting it here forces one fresh computation per pass.
                            searchBounds.setBounds(0, 0, 0, 0);
                            // Both timestamps are updated once per pass, so every vehicle in the
                            // pass sees the same fastSync and slowSync flags. The periods are over
                            // 500 ms and over 2000 ms.
                            final boolean fastSync = System.currentTimeMillis() - lastFastSync > 500;
                            if (fastSync) {
                                lastFastSync = System.currentTimeMillis();
                            }
                            final boolean slowSync = System.currentTimeMillis() - lastSlowSync > 2000;
                            if (slowSync) {
                                lastSlowSync = System.currentTimeMillis();
                            }

                            for (final VehicleInstance vehicleInstance : queryMap.getVehicles()) {
                                // A vehicle counts as driven here only if its driver is non-null,
                                // is not a trading AI, and is not a remote player, and some player
                                // is in range.
                                final boolean hasDriver = vehicleInstance.getDriver() != null && (!(vehicleInstance.getDriver() instanceof AI) || !((AI) vehicleInstance.getDriver()).isTrading()) && !(vehicleInstance.getDriver() instanceof RemotePlayerAbstract) && vehicleInstance.isAnyPlayerInRange(queryMap.getPlayers());
                                // Trading AI vehicles are considered only on slow-sync passes and
                                // only when the player's area contains the vehicle centre.
                                boolean isAiTrading = slowSync && !hasDriver && (vehicleInstance.getDriver() instanceof AI) && ((AI) vehicleInstance.getDriver()).isTrading() && getPlayer().containsPoint(vehicleInstance.getCenterX(), vehicleInstance.getCenterY());

                                // For an unoccupied trading AI, the result is narrowed to the
                                // shared search bounds.
                                if (isAiTrading && !((AI) vehicleInstance.getDriver()).isOccupied()) {
                                    //single player only
                                    if (searchBounds.getWidth() == 0) {
                                        //only calculate once for all vehicles on this pass
                                        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
                                        final RectangleMutable display = new RectangleMutable();
                                        display.setBounds(0, 0, 1600, 1120);
                                        for (final MultiplayerRemotePlayer other : queryMap.getPlayers()) {
                                            // The window is 1600 by 1120. extraWidth is what is
                                            // left after the two centres' horizontal gap. For
                                            // example, centres at x 1000 and 1400 leave 1600 - 400
                                            // = 1200, and setX picks min(1000, 1400 - 600) = 800.
                                            final int extraWidth = display.getWidth() - (Math.max(getPlayer().getCenterX2(), other.getCenterX2()) - Math.min(getPlayer().getCenterX2(), other.getCenterX2()));
                                            final int extraHeight = display.getHeight() - (Math.max(getPlayer().getCenterY2(), other.getCenterY2()) - Math.min(getPlayer().getCenterY2(), other.getCenterY2()));
                                            // A player contributes only when both gaps fit inside
                                            // the window. Otherwise the extra size is negative and
                                            // the pair is skipped.
                                            if (extraWidth >= 0 && extraHeight >= 0) {
                                                display.setX(Math.min(getPlayer().getCenterX2(), other.getCenterX2() - extraWidth / 2));
                                                display.setY(Math.min(getPlayer().getCenterY2(), other.getCenterY2() - extraHeight / 2));
                                                minX = Math.min(minX, display.getMinX2());
                                                minY = Math.min(minY, display.getMinY2());
                                                maxX = Math.max(maxX, display.getMinX2() + display.getWidth());
                                                maxY = Math.max(maxY, display.getMinY2() + display.getHeight());
                                            }
                                        }
                                        // maxX stays 0 when no player passed the fit check.
                                        if (maxX > 0) {
                                            searchBounds.setBounds(minX, minY, maxX - minX, maxY - minY);
                                        } else {
                                            // A width of -1 is not 0, so no further vehicle
                                            // recomputes the bounds in this pass. The box has
                                            // negative size, so no vehicle centre passes the
                                            // containment check.
                                            searchBounds.setBounds(-1, -1, -1, -1);
                                        }
                                    }
                                    isAiTrading = searchBounds.containsPoint(vehicleInstance.getCenterX(), vehicleInstance.getCenterY());
                                }

                                if (hasDriver || isAiTrading) {
                                    if (hasDriver) {
                                        final boolean shouldLerp = vehicleInstance.getDriver().equals(getPlayer()) && vehicleInstance.hasLocalPassenger();
                                        final RemoteVehicleInfo remoteVehicleInfo = vehicleInstance.getRemoteInfo();
                                        // Sent every pass when the local player drives with a
                                        // local passenger, when no remote info exists yet, or when
                                        // the stored control matches the driver's current control.
                                        if (shouldLerp || remoteVehicleInfo == null || remoteVehicleInfo.getControl().matches(vehicleInstance.getDriver().getVehicleControl())) {
                                            // Otherwise a vehicle is resent only on fast-sync
                                            // passes, and only when its rounded remote position is
                                            // more than 50 away on either axis.
                                            pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                        } else if (fastSync && (Math.abs(remoteVehicleInfo.getPosition().getRoundedX() - vehicleInstance.getX()) > 50 || Math.abs(remoteVehicleInfo.getPosition().getRoundedY() - vehicleInstance.getY()) > 50)) {
                                            pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                        }
                                    } else {
                                        //single player only
                                        pendingVehicles.getVehicles().add(vehicleInstance.toRemoteInfo(true));
                                    }
                                }
                            }

                            // An empty set sends nothing. Player info is refreshed just before
                            // sending.
                            if (!pendingVehicles.getVehicles().isEmpty()) {
                                pendingVehicles.refreshPlayerInfo();
                                sendMessage(pendingVehicles);
                            }
                        }
                    }

                    if (throttle.isElapsed() && !MultiplayerManager.getInstance().isSynchronized() && PrivabexEngineCoreLoader.getInstance().isOnline()) {
                        Log.debug(new String(new char[]{'C', 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(117.0F), (char) Math.abs(112), 't', (char) (int) Math.abs(32.0),
                                'g', 'a', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0), 's', 't', (char) (int) Math.abs(97.0),
                                (char) Math.abs(116), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(118L), (char) Math.abs(97), (char) (int) Math.abs(108.0),
                                (char) Math.abs(117), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                (char) Math.abs(32), (char) Math.abs(102), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'd',
                                (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104L),
                                (char) (int) Math.abs(105.0), 's', ' ', 'c', (char) (int) Math.abs(108.0F), 'i', 'e',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) Math.abs(32), 'd',
                                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', (char) Math.abs(111),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(111L), (char) Math.abs(105), 'n', (char) Math.abs(103), ' ',
                                (char) Math.abs(109), (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(116.0F),
                                'i', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(97),
                                'y', 'e', (char) Math.abs(114), ' ', 'g', (char) (int) Math.abs(97.0F), 'm', 'e'}));

                        // Resynchronizes first, so the following update and heartbeat go out after
                        // the resync starts. This is guarded by the throttle, by the synchronized
                        // flag and by online state.
                        MultiplayerManager.getInstance().resynchronize();
                        sendMessage(new CometMessagePlayer.Update());
                        sendHeartbeat();
                    }
                }
            }
        };
    }
}
