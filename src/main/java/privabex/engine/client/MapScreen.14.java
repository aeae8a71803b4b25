package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.game.actions.ActionScheduler;
import privabex.engine.client.game.actions.ScheduledActionSet;
import privabex.engine.client.game.drawer.MapGameDrawer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.ui.dialog.assetload.AssetLoadDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Map screen that also hosts the in-game menu; enterMap prepares a map instance and the local
 * player for play.
 */
public class MapScreen implements InGameMenuDialog.InGameMenuHost {

    ScheduledActionSet gameLoopActionSet;
    private AssetLoadDialog menuDialog;
    private ActionScheduler actionScheduler;
    private int frameCount;
    private volatile float zoom;
    private boolean reportHUDSizes;
    private MapPhysics fogOfWar;
    MapInstanceAbstract map;
    HumanPlayer player;

    /**
     * The order of steps matters: health restore, single-player or multiplayer setup, camera,
     * atEnd, obstacle footprint, physics, then callbackWhenLoaded. atEnd receives the same map
     * that is stored in this.map.
     */
    private void enterMap(MapInstanceAbstract map, final CallbackParam<MapInstanceAbstract> atEnd, final Callback callbackWhenLoaded) {

        Log.debug("Initializing new game");
        MapGameDrawer.getInstance().stopBGM();
        Log.debug("profile = " + getPlayer().getProfile());
        Log.debug("profile.profile = " + getPlayer().getProfile());

        // A profile at zero or negative health is restored to DEFAULT_HEALTH, so the player never
        // enters a map already dead. Each worker gets the same treatment.
        if (getPlayer().getProfile().getHealth() <= 0) {
            getPlayer().getProfile().setHealth(GameConstants.DEFAULT_HEALTH);
        }
        for (WorkerStatus gangMember : getPlayer().getProfile().getWorkers()) {
            if (gangMember.getWorker().getHealth() <= 0) {
                gangMember.getWorker().setHealth(GameConstants.DEFAULT_HEALTH);
            }
        }

        Log.debug("Initializing map");
        this.map = map;

        String extraLabel;

        // A null session means single-player. In that case extraLabel stays null and no label is
        // set on the player.
        if (MultiplayerManager.getInstance().getSession() == null) {

            // While the tutorial is shown, the camera focus, group cleanup and menu dialog
            // creation are all skipped.
            if (!shouldShowTutorial()) {
                map.focusOn(player, zoom);

                // Disband groups whose members ended up in inconsistent positions
                if (getPlayer().getProfile().getGang() != null && getPlayer().getProfile().getGang().getId() > 0) {
                    Set<PlayerGroup> toReform = new HashSet<>();
                    MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
                    for (AbstractPlayer p : map.getPlayers()) {
                        // Characters flagged as initial are never considered for disbanding.
                        if (p instanceof Gangster && ((Gangster) p).getCharacter().isInitial()) {
                            continue;
                        }
                        Set<String> groupsChecked = new HashSet<>();
                        if (p instanceof Gangster && ((Gangster) p).getAnchorPosition() != null && ((Gangster) p).getGroup() != null && !groupsChecked.contains(((Gangster) p).getGroup().getId())) {
                            for (AbstractPlayer pp : ((Gangster) p).getGroup().getPlayers()) {
                                for (AbstractPlayer ppp : ((Gangster) p).getGroup().getPlayers()) {
                                    if (!pp.equals(ppp)) {
                                        if (query.areConnected(pp.getCenterX3(), pp.getCenterY(), pp.getElevation(),
                                                ppp.getCenterX3(), ppp.getCenterY(), ppp.getElevation(),
                                                pp.getBoundingBox().getWidth(), pp.getBoundingBox().getHeight(),
                                                true)) {
                                            toReform.add(((Gangster) p).getGroup());
                                            break;
                                        }
                                    }
                                }
                            }
                            groupsChecked.add(((Gangster) p).getGroup().getId());
                        }
                    }
                    for (PlayerGroup group : toReform) {
                        logMessage("Disbanding enemy group in inconsistent positions (" + group.getPlayers() + ")");
                        // A group only reaches toReform after two distinct members were compared,
                        // so it has at least one player to read. The cast assumes every group
                        // member is a Gangster.
                        EnemyGangInstance enemyGang = ((Gangster) group.getPlayers().iterator().next()).getEnemyGangInstance();
                        if (enemyGang != null) {
                            // If the gang's own gangster is in the group, the whole gang is
                            // disbanded through the map. Otherwise only these members lose their
                            // gang. With no enemy gang, only the group membership is dissolved.
                            if (group.getPlayers().contains(enemyGang.getGangster())) {
                                logMessage("Disbanding gang [" + enemyGang + "]");
                                getMap().disbandGang(enemyGang);
                            } else {
                                for (AbstractPlayer p : group.getPlayers()) {
                                    ((Gangster) p).clearGang();
                                }
                            }
                        }
                        // A copy is iterated because removePlayer changes the group's own
                        // collection while the loop runs.
                        ArrayList<AbstractPlayer> players = new ArrayList<>(group.getPlayers());
                        for (AbstractPlayer p : players) {
                            group.removePlayer(p);
                            ((Gangster) p).resetNavigation();
                        }
                    }
                }
                // The menu dialog is created only on the single-player, non-tutorial path.
                menuDialog = new AssetLoadDialog(false, null, true);
            }
            extraLabel = null;
        } else {

            extraLabel = getPlayer().getProfile().getName();

            MissionDefinition mission = MissionDefinition.forType(MultiplayerManager.getInstance().getSession().getMissionType());
            // Timed missions start with zero cash and zero drugs.
            if (mission.isTimed()) {
                getPlayer().getProfile().setCash(0);
                getPlayer().getProfile().setDrugs(0);
            }

            Log.debug("Workers before pruning for mission = " + getPlayer().getProfile().getWorkers().size() + ", mission workers = " + MultiplayerManager.getInstance().getSession().getEnemies().size());
            // Filter to only contain workers as on mission
            Iterator<WorkerStatus> workerIterator = getPlayer().getProfile().getWorkers().iterator();
            while (workerIterator.hasNext()) {
                WorkerStatus worker = workerIterator.next();

                boolean found = false;
                if (!MultiplayerManager.getInstance().getSession().getEnemies().isEmpty()) {
                    for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getSession().getEnemies()) {
                        if (worker.getWorker().equals(e)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    workerIterator.remove();
                }
            }

            Log.debug("Workers after pruning for mission = " + getPlayer().getProfile().getWorkers().size());
            // The player and every mission enemy start on foot, with vehicle and seat cleared.
            getPlayer().getProfile().setVehicle(null);
            getPlayer().getProfile().setVehicleSeat(null);
            for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getSession().getEnemies()) {
                e.setVehicle(null);
                e.setVehicleSeat(null);
            }
            List<PositionAndOrientation> spawnPoints = new ArrayList<>();
            for (PositionAndOrientation spawn : map.getSpawnPoints()) {
                if (!map.isAreaFree(spawn.getRoundedX(), spawn.getRoundedY(), 20, 20)) {
                    spawnPoints.add(spawn);
                }
            }
            // With no candidate spawn, this throws before the camera, atEnd or callbackWhenLoaded
            // run.
            if (spawnPoints.isEmpty()) {
                throw new IllegalStateException("Did not find any valid start position for multiplayer game " + MultiplayerManager.getInstance().getSession());
            }
            Log.debug("Finding multiplayer start position from " + spawnPoints.size() + " candidates out of " + map.getSpawnPoints().size() + " total positions");
            RandomPicker<PositionAndOrientation> randomPositionPicker = new RandomPicker<>();
            final PositionAndOrientation start = randomPositionPicker.randomItem(spawnPoints);
            Log.info("Starting multiplayer mission at " + start);

            // Place the player at the chosen start position
            getPlayer().getProfile().setPosition(new Position(start.getPosition()));
            getPlayer().getProfile().setOrientation(start.getOrientation());

            MapInstanceAbstract.MapQueryAbstract query = map.getQuery();
            for (privabex.engine.client.domain.entity.Enemy e : MultiplayerManager.getInstance().getSession().getEnemies()) {
                // Every session enemy must resolve to an Enemy already on the map. Otherwise the
                // cast or the bounding-box lookup fails.
                Enemy enemy = (Enemy) map.findPlayer(e.resolveId());
                Position located = null;
                // Rings widen from 35 to 100 in steps of 5, giving 14 attempts. The first free
                // position wins.
                for (int radius = 35; radius <= 100; radius += 5) {
                    located = AbstractPlayer.findFreePosition(map,
                            start.getPosition(),
                            radius, 10, 0, true, false, enemy.getBoundingBox(), null, -1, -1, false, false, query);
                    if (located != null) {
                        break;
                    }
                }
                // If all rings fail, the soldier is placed on the player's exact start position,
                // overlapping the player.
                if (located == null) {
                    String logLine = "No valid start position found for soldier near player's start position [" + start + "] (placing on top of player)";
                    Log.warn(logLine);
                    logMessage(logLine);
                    located = start.getPosition();
                }
                Log.debug("Setting soldier [" + enemy + "] position to [" + located + "]");
                enemy.getCharacter().setPosition(new Position(located));
                // Each soldier turns to face the player's new start position.
                enemy.turnTo(Orientation.between(enemy.getX(), enemy.getY(),
                        getPlayer().getProfile().getPosition().getRoundedX(),
                        getPlayer().getProfile().getPosition().getRoundedY(), enemy.getOrientation()));
                enemy.getSpriteHolder().setLabel("[" + getPlayer().getProfile().getName() + "]");
            }

            // Without a session id, nothing is joined and no server requests are scheduled; only
            // the camera is focused.
            if (MultiplayerManager.getInstance().getSession().getSessionId() != null) {
                MultiplayerManager.getInstance().joinSession(MultiplayerManager.getInstance().getSession().getSessionId(), MapScreen.this);

                // Pedestrians are requested 1500 ms after joining. ASSIST missions also request
                // territory after the same delay.
                getGameEngine().schedule(new GameLoop.LoopTask() {
                    @Override
                    public void run(GameLoop loop) {
                        Log.debug("Requesting initial pedestrians update");
                        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetPedestrians());
                    }
                }).withDelay(1500);

                if (MultiplayerManager.getInstance().getSession().getMissionType().equals(MissionType.ASSIST)) {
                    getGameEngine().schedule(new GameLoop.LoopTask() {
                        @Override
                        public void run(GameLoop loop) {
                            Log.debug("Requesting territory update");
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetTerritory());
                        }
                    }).withDelay(1500);
                }
            } else {
                map.focusOn(player, zoom);
            }
        }

        Log.debug("Initialized map");
        // In multiplayer this is the chosen spawn point, because the profile position was just
        // overwritten.
        Position startArea = getPlayer().getProfile().getPosition();
        scrollCameraTo(startArea.getRoundedX(), startArea.getRoundedY());
        if (extraLabel != null) {
            player.getSpriteHolder().setLabel(extraLabel);
        }

        // atEnd runs before the obstacle footprint and physics exist, so it cannot rely on either.
        if (atEnd != null) {
            atEnd.perform(map);
        }

        Log.debug("Adding AIs to graph");
        ObstacleGrid.AgentFootprint footprint = map.getObstacles().createFootprint();
        for (AbstractPlayer player : map.getPlayers()) {
            if (player instanceof Enemy) {
                // Only Enemy instances and the local player are added to the footprint. A player
                // whose death is complete is moved to (0, 0) instead of its current coordinates.
                footprint.moveBy(player, player.isDyingComplete() ? 0 : player.getX(), player.isDyingComplete() ? 0 : player.getY());
            }
        }
        footprint.moveBy(getPlayer(), getPlayer().isDyingComplete() ? 0 : getPlayer().getX(), getPlayer().isDyingComplete() ? 0 : getPlayer().getY());

        // A fresh MapPhysics is built on every entry. The player's body is created on it before
        // callbackWhenLoaded runs, so the callback already sees it.
        this.fogOfWar = new MapPhysics();
        this.fogOfWar.load(map);
        getPlayer().createPhysicsBody(fogOfWar);
        if (callbackWhenLoaded != null) {
            callbackWhenLoaded.perform();
        }

        // The dealer hint is enabled only above rank 20, and only if the player has not dismissed
        // it.
        if (getPlayer().getProfile().getRank() > 20) {
            if (!getHintManager().isHintDismissed(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER)) {
                getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER);
            }
        }
    }

}
