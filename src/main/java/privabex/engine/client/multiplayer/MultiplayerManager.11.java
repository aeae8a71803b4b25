package privabex.engine.client.multiplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ScheduledTask;

public class MultiplayerManager {
    private static class DealKey {
        private int playerX, playerY, targetX, targetY;
        private long timestamp;

        public DealKey(int playerX, int playerY, int targetX, int targetY, long timestamp) {
            this.playerX = playerX;
            this.playerY = playerY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.timestamp = timestamp;
        }
    }

    private volatile String sessionId;
    private volatile MultiplayerMission activeGame;
    private volatile boolean ready;
    private volatile MissionCountdown dialog;
    private volatile FramedWindow connection;
    private long lastUpdateTime;
    private volatile PlayerRouteState activeDeal;
    private ActionPanel actionPanel;
    private volatile MultiplayerMission pendingSession;
    private Set<MultiplayerMission> missions;
    private MapInstanceAbstract.MapQueryAbstract mapQuery4;
    Map<Long, Integer> attemptCounts = new HashMap<>();
    private Set<Long> trackedIds = new HashSet<>();
    Set<Long> killedIds = new HashSet<>();


    private void onKillCleared(CometMessageServer.KillCleared killCleared) {
        Log.info("Kill cleared: " + killCleared);
        AbstractPlayer player = MapScreen.getInstance().getPlayer();
        MapInstanceAbstract mia = MapScreen.getInstance().getMap();
        Integer lastCount = attemptCounts.get(killCleared.getKilledProfileId());
        Log.info("Last killed incarnation = " + lastCount);
        // The previous incarnation is read before this overwrite, so the check below compares
        // against the last report, while the deferred task reads the newest one. A repeated report
        // for the same incarnation is skipped.
        attemptCounts.put(killCleared.getKilledProfileId(), killCleared.getKilledIncarnation());

        // only a report for a newer incarnation than the last one seen is handled
        if (lastCount == null || lastCount < killCleared.getKilledIncarnation()) {
            Log.info("Initiating deferred death");
            AbstractPlayer killed = findPlayer(killCleared.getKilledProfileId());
            if (killed == null) {
                Log.warn("Kill cleared for player with id '" + killCleared.getKilledProfileId()
                        + "', player not found, remote players=" + mia.getRemotePlayers().keySet());
                return;
            }
            if (killed.isDead()) {
                // In a session, an armed remote worker that is already dead is expected, so no
                // message is logged for it.
                boolean soldierKilled = getInstance().getCurrentSession() != null && killed instanceof MultiplayerRemotePlayer &&
                                        ((MultiplayerRemotePlayer) killed).getWorkerStatus() != null &&
                                        ((MultiplayerRemotePlayer) killed).getWorkerStatus().hasAmmo();
                if (!(killed instanceof Pedestrian) && !(killed instanceof RemotePedestrian) && !soldierKilled) {
                    MapScreen.logMessage("Kill cleared for character (" + killed + ") with id '" +
                                         killCleared.getKilledProfileId() + "' but character is already dead (killed incarnation = " +
                                         killCleared.getKilledIncarnation() + ", current = " + killed.getIncarnation() + ")");
                }
            }
            if (getCurrentSession() != null && getCurrentSession().getMissionType().equals(MissionType.MURDER) &&
                getCurrentSession().getState().result == null && killed instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer) killed;
                if (mrp.getWorkerStatus() != null &&
                        mrp.getWorkerStatus().getBoss().resolveId() == getCurrentSession().getTarget().getProfileId()) {
                    // The kill counts as ours if the local player made it, or if any of our own
                    // workers did.
                    boolean killedByUs = killCleared.getKilledBy().resolveId() == player.getEntityId();
                    if (!killedByUs) {
                        // The labelled block ends the search at the first matching worker.
                        outer:
                        {
                            for (WorkerStatus myWorker : MapScreen.getInstance().getProfile().getWorkers()) {
                                if (myWorker.getWorker().resolveId() == killCleared.getKilledBy().resolveId()) {
                                    killedByUs = true;
                                    break outer;
                                }
                            }
                        }
                    }
                    MapScreen.logMessage("Kill cleared for remote player [" + killed + "] while on murder mission, killed by us = " +
                            killedByUs + ", killed by = " + killCleared.getKilledBy() +
                            ", first kill = " + getCurrentSession().getLastUpdate());

                    if (killedByUs) {
                        // A last-update value of 0 means no first kill is recorded yet. Otherwise
                        // it holds the entity id of the first kill.
                        if (getCurrentSession().getLastUpdate() > 0) {
                            MultiplayerRemotePlayer lastKilledBy = (MultiplayerRemotePlayer) mia.getRemotePlayers().get(getCurrentSession().getLastUpdate());
                            // An earlier first kill on a soldier is replaced by this kill on an
                            // armed worker. Any other earlier first kill is kept.
                            if (lastKilledBy != null &&
                                    lastKilledBy.getWorkerStatus().getType().equals(WorkerType.SOLDIER) &&
                                    mrp.getWorkerStatus().hasAmmo()) {
                                MapScreen.logMessage("Kill cleared on dealer on outgoing murder mission, marking as first kill (overriding earlier kill on soldier)");
                                getCurrentSession().setLastUpdate(killed.getEntityId());
                                getCurrentSession().setUnusedTime(System.currentTimeMillis());
                            }
                        } else {
                            Log.info("First kill cleared on worker (" + mrp.getWorkerStatus().getType() + ") on outgoing murder mission, marking as first kill");
                            getCurrentSession().setLastUpdate(killed.getEntityId());
                            getCurrentSession().setUnusedTime(System.currentTimeMillis());
                        }
                    }
                }
            }

            // Armed remote workers leave here, after the murder-mission bookkeeping above has run,
            // so no deferred death is scheduled for them.
            if (getCurrentSession() != null && killed instanceof MultiplayerRemotePlayer &&
                    ((MultiplayerRemotePlayer) killed).getWorkerStatus() != null &&
                    ((MultiplayerRemotePlayer) killed).getWorkerStatus().hasAmmo()) {
                Log.info("Kill cleared for targeted remote dealer, ignoring");
                return;
            }

            if (!(killed instanceof Pedestrian || killed instanceof RemotePedestrian)) {
                // With no killed-but-not-cleared time, the killer is looked up and assigned, even
                // when the lookup returns null.
                if (killed.getKilledButNotClearedTime() == null) {
                    Log.warn("Killed player = " + killed.getCharacter().getId() + ", killedButNotCleared timestamp was zero, setting now");
                    AbstractPlayer killer = findPlayer(killCleared.getKilledBy().resolveId());
                    if (killer == null) {
                        Log.warn("Killed by not found with id " + killCleared.getKilledBy().resolveId());
                    }
                    killed.setKilledBy(killer);
                }
                // Death is applied 2000 ms later, not at once. The task looks the player up again
                // by id because the player may have left the map in the meantime.
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        AbstractPlayer killed = findPlayer(killCleared.getKilledProfileId());
                        if (killed == null) {
                            Log.warn("Deferred death for player with id '" + killCleared.getKilledProfileId() + "', player not found, remote players=" +
                                     MapScreen.getInstance().getMap().getRemotePlayers().keySet());
                            return;
                        } else {
                            Log.info("Killed player = " + killed.getCharacter().getId() + ", killedButNotCleared timestamp = " + killed.getKilledButNotClearedTime());
                        }
                        // Without a killed-but-not-cleared time, no death is applied here, but the
                        // mission checks below still run.
                        if (killed.getKilledButNotClearedTime() != null) {
                            Integer incarnation = attemptCounts.get(killed.getCharacter().resolveId());
                            Log.info("Cleared kill = " + incarnation + ", killed player incarnation = " + killed.getIncarnation());
                            // The player dies only if the cleared incarnation is at least the
                            // current one. If the player has respawned into a newer incarnation
                            // (cleared 3, current 4), the stale report is ignored.
                            if (incarnation != null && incarnation >= killed.getIncarnation() && !killed.isDead()) {
                                killed.setHealth(0);
                                killed.die(null, WeaponType.GUN);
                            }
                        }
                        if (getCurrentSession() != null) {
                            MultiplayerRemotePlayer boss = null;
                            for (Map.Entry<Long, RemotePlayerAbstract> entry : MapScreen.getInstance().getMap().getRemotePlayers().entrySet()) {
                                if (entry.getKey() == getCurrentSession().getTarget().getProfileId()) {
                                    boss = (MultiplayerRemotePlayer) entry.getValue();
                                }
                            }
                            if (boss != null) {
                                if (boss.isDead()) {
                                    boolean noMoreSoldiers = true;
                                    // The soldier whose kill is being cleared is skipped, since
                                    // his health may not yet read zero. Any other soldier with
                                    // health above 0 keeps the target side alive.
                                    for (WorkerStatus workerStatus : boss.getProfile().getSoldiers()) {
                                        if (workerStatus.getWorker().getHealth() > 0 &&
                                                workerStatus.getWorker().resolveId() != killCleared.getKilledProfileId()) {
                                            noMoreSoldiers = false;
                                            break;
                                        }
                                    }
                                    Log.debug("Target and his soldiers dead = " + noMoreSoldiers);
                                    if (noMoreSoldiers) {
                                        // The local player is revived only if he is dead and still
                                        // has armed soldiers.
                                        if (MapScreen.getInstance().getPlayer().isDead() &&
                                                !MapScreen.getInstance().getPlayer().getIdleTimeout().getArmedSoldiers().isEmpty()) {
                                            Log.debug("Reviving player on outgoing mission because soldiers are still alive, and target and all his soldiers are dead");
                                            MapScreen.getInstance().getPlayer().respawn();
                                            MapScreen.getInstance().getPlayer().startBlinking();
                                        }
                                        // The end-of-mission dialog applies only when the killed
                                        // player has no mission of his own. Either way, processing
                                        // stops here.
                                        if (killed instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) killed).getMission() == null) {
                                            boolean killedByEnemy = killCleared.getKilledBy() instanceof privabex.engine.client.domain.entity.Enemy &&
                                                                    ((privabex.engine.client.domain.entity.Enemy) killCleared.getKilledBy()).getWorkerStatus() != null;
                                            // A killer that is neither a profile nor an enemy with
                                            // a worker status does not trigger the dialog.
                                            if (killCleared.getKilledBy() != null && (killCleared.getKilledBy() instanceof Profile || killedByEnemy)) {
                                                // The target name is captured now because the dialog
                                                // runs later, when the session may be gone.
                                                final String sessionName = getCurrentSession().getTarget().getName();
                                                Log.info("Ending mission, mission target killed by " + killCleared.getKilledBy());
                                                MapScreen.getGameEngine().addTask(new GameLoop.LoopTask() {
                                                    @Override
                                                    public void run(GameLoop gameLoop) {
                                                        String killerName = null;
                                                        // Only a profile killer has a name to show, and an
                                                        // enemy killer leaves it out.
                                                        if (killCleared.getKilledBy() instanceof Profile) {
                                                            killerName = ((Profile) killCleared.getKilledBy()).getName();
                                                        }
                                                        new TimedDialog(sessionName + " killed" +
                                                                        (killerName != null ? " by " + killerName : "") +
                                                                        ", mission will terminate in " + GameConstants.DISAPPEAR_SECONDS + " seconds.").show();
                                                    }
                                                }).startIn(3500);
                                            }
                                            return;
                                        }
                                    }
                                    // A dead target ends processing whether or not soldiers
                                    // remain. A live target falls through with nothing more to do.
                                    return;
                                }
                            } else {
                                MapScreen.logMessage("Failed to lookup mission target using id " +
                                        getCurrentSession().getTarget().getProfileId());
                            }
                        } else if (getSessionId() != null && MapScreen.getInstance().getPlayer().getRespawnTimer() != null && killed instanceof MultiplayerRemotePlayer) {
                            MultiplayerRemotePlayer deceased = (MultiplayerRemotePlayer) killed;
                            List<BaseCharacter> characters = deceased.getCharacters();
                            Log.debug("Killed remote player's group size = " + characters.size());
                            // An empty group counts as all dead and triggers the immediate
                            // respawn.
                            boolean noMoreLiving = true;
                            for (BaseCharacter character : characters) {
                                if (character.getHealth() > 0) {
                                    noMoreLiving = false;
                                    break;
                                }
                            }
                            Log.debug("allAttackersInFightDead = " + noMoreLiving);
                            if (noMoreLiving) {
                                Log.info("Overriding respawn timer and respawning immediately");
                                boolean thereAreAliveArmed = !MapScreen.getInstance().getPlayer().getIdleTimeout().getArmedSoldiers().isEmpty();

                                // Whether armed soldiers are still alive is passed on to the
                                // respawn.
                                MapScreen.getInstance().getPlayer().getRespawnTimer().respawnNow(thereAreAliveArmed);
                            }
                            return;
                        }
                    }
                }.scheduleIn(2000);
            } else {
                // Pedestrian kills are recorded in the incarnation map above but never scheduled
                // for death.
                Log.info("Kill cleared for pedestrian, ignoring");
            }
        }
    }


}
