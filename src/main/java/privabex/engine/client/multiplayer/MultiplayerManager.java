package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.event.model.EnemyListEvent;
import privabex.engine.client.event.model.NoticeEvent;
import privabex.engine.client.event.model.PedestrianEvent;
import privabex.engine.client.event.model.VehicleEvent;
import privabex.engine.client.event.model.WantedChangeEvent;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.AcceptDeclineDialog;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog.mission.choice.QuantityDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.collection.HashSetNoNull;

/**
 * Manages the player's multiplayer session.
 */
public class MultiplayerManager {

    /**
     * Created eagerly when the class loads, so the constructor's event subscriptions are
     * registered once, before any caller can reach getInstance.
     */
    private static MultiplayerManager instance = new MultiplayerManager();

    private MapInstanceAbstract.MapQueryAbstract playerQuery;

    private MapInstanceAbstract.MapQueryAbstract pedestrianQuery;

    private MapInstanceAbstract.MapQueryAbstract vehicleQuery;

    /**
     * The ID of the active session
     */
    private volatile String sessionId;

    /**
     * The volatile fields are read and written from event handlers without locking; volatile makes
     * each single read see the latest write. It does not make a read followed by a write atomic.
     */
    private volatile MultiplayerMission activeGame;

    private volatile boolean ready;

    private volatile MissionCountdown dialog;

    private volatile FramedWindow framedWindow;

    private long lastUpdateTime;

    private volatile long requestTime;

    private volatile long responseTime;

    private volatile long syncTime;

    private volatile PlayerRouteState routeState;

    private volatile DealKey dealKey;

    private AcceptDeclineDialog acceptDeclineDialog;

    private ConfirmDialog confirmDialog;

    private ConfirmDialog cancelConfirmDialog;

    private ChoiceDialog choiceDialog;

    private ActionPanel actionPanel;

    private NoticeDialog noticeDialog;

    private QuantityDialog quantityDialog;

    private String statusText;

    private volatile MultiplayerMission pendingSession;

    private Set<MultiplayerMission> sessions;

    private MapInstanceAbstract.MapQueryAbstract territoryQuery;

    private HashSetNoNull<Long> handledIds = new HashSetNoNull<>();
    /**
     * attemptCounts and killedIds are package-private, so code elsewhere in this package can
     * change them directly.
     */
    Map<Long, Integer> attemptCounts = new HashMap<>();
    private Set<Long> assistIds = new HashSet<>();
    Set<Long> killedIds = new HashSet<>();

    private MultiplayerManager() {
        Log.debug(new String(new char[]{'I', (char) (int) Math.abs(110L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'a', (char) Math.abs(108), 'i',
                (char) Math.abs(122), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32),
                'm', (char) Math.abs(117), (char) Math.abs(108), (char) (int) Math.abs(116L), 'i',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
                (char) Math.abs(121), (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F), 'm',
                (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) Math.abs(97), 'g', 'e',
                (char) (int) Math.abs(114L)}));
        // reset runs before any handler is subscribed, so every handler only ever sees state that
        // reset has already set up.
        reset();

        NoticeEvent.subscribe(new NoticeEvent.Handler() {
            @Override
            public void onNotice(NoticeEvent event) {
                // A notice drops the pending session and sets sessions to null, so later readers
                // of sessions must handle null. assistIds gets a new set instead of being cleared,
                // so any holder of the old set keeps its contents. killedIds is not touched here.
                pendingSession = null;
                sessions = null;
                assistIds = new HashSet<>();
            }
        }, true);


        DelayEvent.subscribe(new DelayEvent.Handler() {
            @Override
            public void onDelay(DelayEvent event) {

                // With a session id but no current session, this client pushes its own pedestrian
                // state. Once a current session exists, it asks the server for pedestrians
                // instead.
                if (getSessionId()!=null) {
                    if (getCurrentSession()==null) {
                        sendPedestrianUpdate(true);
                    } else {
                        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetPedestrians());
                    }
                }
            }
        }, true);
        WantedChangeEvent.subscribe(new WantedChangeEvent.Handler() {
            @Override
            public void onWantedChange(WantedChangeEvent event) {
                // A wanted change resets only the assist and kill tracking; handledIds and
                // attemptCounts keep their entries.
                assistIds.clear();
                killedIds.clear();
            }
        }, true);
        PedestrianEvent.subscribe(new PedestrianEvent.Handler() {
            @Override
            public void onPedestrian(PedestrianEvent event) {
                Pedestrian pedestrian = event.getPedestrian();
                if (getSessionId()!=null) {
                    if (getCurrentSession() == null) {
                        // Only pedestrians that report shouldSync are sent, one per message,
                        // wrapped in a one-element set.
                        if(pedestrian.shouldSync()) {
                            RemotePedestrianInfo pedInfo = createRemotePedestrianInfo(pedestrian);
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<>(Arrays.asList(pedInfo))));
                        }
                    }
                }
            }
        }, true);


        EnemyListEvent.subscribe(new EnemyListEvent.Handler() {
            @Override
            public void onEnemyList(EnemyListEvent event) {
                if (getSessionId()!=null) {
                    if (getCurrentSession() == null) {
                        // All enemies go out in one message. An empty enemy list still sends an
                        // UpdatePedestrians message with an empty set.
                        List<Enemy> enemies = event.getEnemies();
                        Set<RemotePedestrianInfo> pedInfo = new HashSet<>();
                        for(Enemy enemy : enemies) {
                            pedInfo.add(createRemotePedestrianInfo(enemy));
                        }
                        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(pedInfo));
                    }
                }
            }
        }, true);
        VehicleEvent.subscribe(new VehicleEvent.VehicleListener() {
            @Override
            public void onVehicle(VehicleEvent vehicleEvent) {
                if (getSessionId()!=null) {
                    if (getCurrentSession() == null) {
                        // Each vehicle event sends its own one-vehicle update.
                        RemoteVehicleInfo vehInfo = vehicleEvent.getVehicle().toRemoteVehicleInfo(false);
                        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(new HashSet<>(Arrays.asList(vehInfo))));
                    }
                }
            }
        }, true);

        PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {
            @Override
            public void onPlayerClash(PlayerClashEvent event) {
                // Every handler below first checks for a session id and no current session;
                // without a session id the events are ignored.
                if (getSessionId()!=null) {
                    if (getCurrentSession() == null) {

                        if(event.getPlayer() instanceof MultiplayerRemotePlayer) {
                            boolean skip = false;
                            MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer)event.getPlayer();
                            // Returning here leaves the whole handler, so a remote player without
                            // a profile also skips the assist counting further down, not just the
                            // announcement.
                            if(mrp.getProfile()==null) return;
                            // announce only when every character was killed by a non-leader gangster
                            for(BaseCharacter bc : mrp.getCharacters()) {
                                // Each character is looked up among the map's remote players by
                                // its resolved id and cast to RemotePlayerAbstract, so every
                                // character must have an entry of that type there.
                                RemotePlayerAbstract rpa = (RemotePlayerAbstract) MapScreen.getInstance().getMap().getRemotePlayers().get(bc.resolveId());
                                // This branch is left empty on purpose: a character passes only
                                // when it is dead and its killer is a gangster that is not a
                                // leader gangster. Any other character sets skip and stops the
                                // loop. With no characters at all, skip stays false and the dialog
                                // is still shown.
                                if (rpa.isDead() && rpa.getKiller() != null && rpa.getKiller() instanceof Gangster && !((Gangster) rpa.getKiller()).isLeaderGangster()) {
                                }else{
                                    skip=true;
                                    break;
                                }

                            }

                            if(!skip) {
                                new TimedDialog(mrp.getProfile().getName() + new String(new char[]{(char) Math.abs(32), 'w',
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) Math.abs(32),
                                        (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(46.0)}))
                                        .show();
                            }
                        }

                        // Only linked players whose mission definition has type ASSIST are
                        // counted. Every linked player must have a mission with a definition for
                        // this check to run.
                        List<MultiplayerRemotePlayer> validInvolvements = new ArrayList<>();
                        for(MultiplayerRemotePlayer mrp : event.getPlayer().getLinkedPlayers()) {
                            if(mrp.getMission().getDefinition().getType().equals(MissionType.ASSIST)) {
                                validInvolvements.add(mrp);
                            }
                        }
                        boolean isValid = false;
                        // The first nearby human player or leader gangster is enough to make the
                        // clash count; other nearby types are ignored.
                        for(AbstractPlayer ap : event.getPlayer().getNearbyPlayers()) {
                            if(ap instanceof HumanPlayer) {
                                isValid = true;
                                break;
                            }else if(ap instanceof Gangster) {
                                if(((Gangster) ap).isLeaderGangster()) {
                                    isValid = true;
                                    break;
                                }
                            }
                        }
                        Log.debug(new String(new char[]{(char) (int) Math.abs(75.0F), 'i', (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(108.0), 'e', 'd', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(99.0), (char) Math.abs(104), 'a', 'r', (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), 'e', 'r',
                                (char) (int) Math.abs(32.0F), 'f', 'i', (char) (int) Math.abs(103L), 'h',
                                (char) (int) Math.abs(116.0), 's', (char) Math.abs(32), (char) (int) Math.abs(40.0)})
                                + event.getPlayer().getCompanions().size() + new String(new char[]{(char) Math.abs(41), ',',
                                (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(106.0F), (char) Math.abs(117), (char) Math.abs(114), 'e', 'd',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0), 'y',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'l',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' '})
                                + isValid + new String(new char[]{(char) (int) Math.abs(44.0F), ' ', 'i', (char) Math.abs(110),
                                'j', 'u', (char) Math.abs(114), 'e', (char) Math.abs(100), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(98.0), (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(97L),
                                's', 's', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), (char) Math.abs(116),
                                'i', (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(40.0F)}) + validInvolvements.size()
                                + new String(new char[]{(char) (int) Math.abs(41L)}));
                        // Assist stats change only when a human player or leader gangster is
                        // nearby and at least one linked player is on an ASSIST mission. Each
                        // qualifying mission's action count goes up by exactly one per clash
                        // event.
                        if (isValid && validInvolvements.size() > 0) {
                            Log.debug(new String(new char[]{'K', (char) (int) Math.abs(105.0F), 'l', 'l', 'e',
                                    (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), 'h',
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(114), 'a', (char) Math.abs(99),
                                    (char) (int) Math.abs(116L), (char) Math.abs(101), 'r', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(107L), 'i', 'l',
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L),
                                    (char) Math.abs(32), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(111), 'o',
                                    (char) Math.abs(112), 'e', (char) Math.abs(114), 'a', 't', 'i',
                                    (char) (int) Math.abs(111L), (char) Math.abs(110), (char) Math.abs(32),
                                    (char) (int) Math.abs(119L), (char) Math.abs(105), 't', (char) Math.abs(104), ' ',
                                    (char) Math.abs(97), (char) (int) Math.abs(115L), (char) Math.abs(115), 'i',
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), 'i', 'n', 'g',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F),
                                    'a', 'y', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(40L), (char) (int) Math.abs(115L), (char) (int) Math.abs(41L),
                                    (char) Math.abs(44), (char) (int) Math.abs(32.0F), 'u', (char) Math.abs(112), 'd', 'a',
                                    (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(110.0), 'g',
                                    (char) Math.abs(32), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F),
                                    (char) Math.abs(115), 'i', 's', (char) (int) Math.abs(116.0F), ' ',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'a',
                                    (char) (int) Math.abs(116.0), 's'}));
                            for(MultiplayerRemotePlayer mrp : validInvolvements) {
                                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) (int) Math.abs(32L), 'k',
                                        'i', 'l', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32.0F), 't',
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(115L), (char) Math.abs(116), 'a',
                                        (char) (int) Math.abs(116.0F), 's', ' ', (char) (int) Math.abs(102L),
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(32),
                                        (char) (int) Math.abs(105L), 'n', 'c', 'o', (char) (int) Math.abs(109.0F),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g', ' ', 'a',
                                        (char) Math.abs(115), (char) Math.abs(115), (char) (int) Math.abs(105.0), 's',
                                        (char) Math.abs(116), ' ', (char) Math.abs(109), (char) (int) Math.abs(105.0),
                                        (char) Math.abs(115), (char) (int) Math.abs(115L), 'i', (char) Math.abs(111), 'n',
                                        (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + mrp.getMission()
                                        + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                mrp.getMission().incrementActionCount();
                            }
                            // The slot index is set to the larger of the assist bonus and the
                            // current action count. For example, a bonus of 3 and an action count
                            // of 5 give 5.
                            MapScreen.getInstance().setSlotIndex(Math.max(getAssistBonus(), MapScreen.getInstance().getActionCount()));
                        }

                    }
                }

            }
        }, true);
        PlayerStateEvent.subscribe(new PlayerStateEvent.PlayerStateListener() {
            @Override
            public void onPlayerState(PlayerStateEvent event) {
                if (getSessionId()!=null) {
                    if (getCurrentSession() == null) {
                        // A territory update goes out only while there is a session id, no current
                        // session and no pending session.
                        if (pendingSession == null) {
                            MapInstanceAbstract map = MapScreen.getInstance().getMap();
                            sendTerritoryUpdate(map);
                        }
                    }
                }

            }
        }, true);
    }


    /**
     * An immutable record of the player and target positions together with a timestamp. Its fields
     * are set only in the constructor.
     */
    private static class DealKey{

        private int playerX;
        private int playerY;
        private int targetX;
        private int targetY;
        private long timestamp;

        public DealKey(int playerX, int playerY, int targetX, int targetY, long timestamp) {
            this.playerX = playerX;
            this.playerY = playerY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.timestamp = timestamp;
        }
    }
}
