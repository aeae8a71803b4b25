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
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.MissionStartRequest;
import privabex.engine.client.domain.message.command.MissionStartResponse;
import privabex.engine.client.domain.message.command.MissionCreateRequest;
import privabex.engine.client.domain.message.command.MissionCreateResponse;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.messaging.RequestHandler;
import java.util.Collections;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemoteEnemyPolice;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianC;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.Pausable;
import privabex.engine.client.util.Callback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.player.AI;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealAbort;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealAbortBusy;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealBuyFinalize;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealBuyRequestFromBuyer;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealCompletedUpdateTradeBalances;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealParticipantMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealSellResponseFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartAcceptFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartPositionReached;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartRejectFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartRequestFromBuyer;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Stats;
import java.util.Iterator;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.message.command.MissionUpdateRequest;
import privabex.engine.client.domain.message.command.MissionUpdateResponse;
import java.util.Collection;
import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.player.RemoteGangster;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.player.Walker;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.message.command.ArrestSavePendingRequest;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.player.PlayerEvent;
import privabex.engine.client.player.RemotePlayerInfo;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.util.timer.DelayedTask;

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

    private volatile boolean cleanupPending;

    private volatile MissionCountdown dialog;

    private volatile FramedWindow framedWindow;

    private long lastUpdateTime;

    private volatile long requestTime;

    private volatile long responseTime;

    private volatile long syncTime;

    private volatile PlayerRouteState routeState;

    private volatile DealKey dealKey;

    private AcceptDeclineDialog acceptDeclineDialog;

    private AcceptDeclineDialog confirmDialog;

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
                        if(pedestrian.canSpawnRemote()) {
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
                        HashSet<RemotePedestrianInfo> pedInfo = new HashSet<>();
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
                        RemoteVehicleInfo vehInfo = vehicleEvent.getVehicle().toRemoteInfo(false);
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
                                        .addToScreen();
                            }
                        }

                        // Only linked players whose mission definition has type ASSIST are
                        // counted. Every linked player must have a mission with a definition for
                        // this check to run.
                        List<MultiplayerRemotePlayer> validInvolvements = new ArrayList<>();
                        for(MultiplayerRemotePlayer mrp : event.getPlayer().getLinkedPlayers()) {
                            if(mrp.getMission().getMission().getType().equals(MissionType.ASSIST)) {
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
                            sendTerritoryUpdate(MapScreen.getInstance().getMap());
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

    /**
     * The minimum gap in milliseconds between unforced partial pedestrian updates.
     */
    private static final long PEDESTRIAN_SYNC_DELAY = 5000;

    private MapInstanceAbstract.MapQueryAbstract mapQuery;

    private volatile FramedWindow connection;

    private volatile long lastFullPedestrianSync;

    private volatile long lastPedestrianSync;

    private volatile long lastPedestriansRequestTime;

    final void clearMissionFlag() {
        // cleanupPending is always false afterwards. A warning is logged when it was already false.
        if (!cleanupPending) {
            Log.warn(new String(new char[] {'O', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'c', 'l', 'e',
                    'a', 'n', 'u', 'p', ' ', 'f', 'l', 'a', 'g', ' ', 'b', 'e', 'i', 'n', 'g', ' ', 's', 'e', 't', ' ', 't', 'o', ' ', 'f', 'a', 'l',
                    's', 'e', ' ', 'b', 'u', 't', ' ', 'w', 'a', 's', ' ', 'a', 'l', 'r', 'e', 'a', 'd', 'y', ' ', 'f', 'a', 'l', 's', 'e'}));
        }
        cleanupPending = false;
    }

    private void setSessionKey(String s) {
        this.sessionId = s;
    }

    private void setCurrentSession(MultiplayerMission m) {
        this.activeGame = m;
        // A null mission clears activeGame but leaves cleanupPending as it was. Only a non-null
        // mission sets it true.
        if (m != null) cleanupPending = true;
    }

    public static void applyMissionState(MultiplayerMission m) {
        Log.debug(new String(new char[] {'R', 'e', 's', (char)Math.abs('t'), 'o', (char)Math.abs('r'), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('g'), ' ', (char)Math.abs('p'), (char)Math.abs('r'), 'e', (char)Math.abs('-'), (char)Math.abs('m'), 'i', 's', (char)Math.abs('s'), (char)Math.abs('i'), (char)Math.abs('o'), 'n', (char)Math.abs(' '), (char)Math.abs('g'), (char)Math.abs('a'), (char)Math.abs('m'), (char)Math.abs('e'), (char)Math.abs('s'), (char)Math.abs('t'), 'a', (char)Math.abs('t'), (char)Math.abs('e')}));
        // prepare() runs before any status field is read below.
        m.getStatus().restore();
        // Each collection is cleared before addAll, so the profile ends up with exactly the saved
        // contents rather than a merge.
        MapScreen.getInstance().getProfile().getMapState().getEnemies().clear();
        MapScreen.getInstance().getProfile().getMapState().getEnemies().addAll(m.getStatus().enemies);
        MapScreen.getInstance().getProfile().setPosition(m.getStatus().position);
        MapScreen.getInstance().getProfile().setOrientation(m.getStatus().orientation);
        MapScreen.getInstance().getProfile().getMapState().setAccessibleCharacters(m.getStatus().accessibleCharacters);
        MapScreen.getInstance().getProfile().getMapState().getProperties().clear();
        MapScreen.getInstance().getProfile().getMapState().getProperties().addAll(m.getStatus().properties);
        MapScreen.getInstance().getProfile().getMapState().getMapRestrictions().clear();
        MapScreen.getInstance().getProfile().getMapState().getMapRestrictions().addAll(m.getStatus().mapRestrictions);
        MapScreen.getInstance().getProfile().getWorkers().clear();
        MapScreen.getInstance().getProfile().getWorkers().addAll(m.getStatus().workers);
        // The vehicle is restored only when its id is non-null and the profile's current holdings
        // still contain it. Otherwise the profile's vehicle and its condition stay unchanged.
        if (m.getStatus().vehicleSeat.vehicle != null) {
            if (MapScreen.getInstance().getProfile().getMapState().getVehicles().contains(m.getStatus().vehicleSeat.vehicle)) {
                MapScreen.getInstance().getProfile().setVehicle(m.getStatus().vehicleSeat.vehicle);
                MapScreen.getInstance().getProfile().setVehicleSeat(m.getStatus().vehicleSeat.seat);
            } else {
                Log.warn(new String(new char[] {'P', 'l', 'a', 'y', 'e', 'r', '\'', 's', ' ', 'p', 'r', 'e', '-', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'v', 'e', 'h', 'i', 'c', 'l', 'e', ' ', 'w', 'a', 's', ' ', 'r', 'e', 'm', 'o', 'v', 'e', 'd', ' ', 'f', 'r', 'o', 'm', ' ', 't', 'h', 'e', ' ', 'm', 'a', 'p', ' ', 's', 't', 'a', 't', 'e', ',', ' ', 'r', 'e', 'm', 'o', 'v', 'i', 'n', 'g', ' ', 'f', 'r', 'o', 'm', ' ', 'p', 'l', 'a', 'y', 'e', 'r', ' ', 'D', 'T', 'O', ' ', '['})
                        + m.getStatus().vehicleSeat.vehicle + new String(new char[] {']'}));
            }
            
        } 
        // For DEAL and ASSIST, cash and drugs keep their current values. Every other type first
        // restores the saved values.
        if (!m.getMissionType().equals(MissionType.DEAL) && !m.getMissionType().equals(MissionType.ASSIST)) {
            MapScreen.getInstance().getProfile().setCash(m.getStatus().cash);
            MapScreen.getInstance().getProfile().setDrugs(m.getStatus().product);
            if (m.isActionable()) {
                Log.debug(new String(new char[] {'O', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 's', 'u', 'c',
                        'c', 'e', 'e', 'd', 'e', 'd', ',', ' ', 'c', 'a', 'r', 'r', 'y', 'i', 'n', 'g', ' ', 'o', 'v', 'e', 'r', ' ', 'e', 'a', 'r',
                        'n', 'i', 'n', 'g', 's', ' ', '(', 'c', 'a', 's', 'h', '='}) + m.getMissionProgress().getJackedCash() + new String(new char[] {',', ' ', 'p', 'r', 'o', 'd',
                                'u', 'c', 't', '='}) + m.getMissionProgress().getJackedProduct() + new String(new char[] {',', ' ', 'r', 'e', 's', 'p', 'e', 'c', 't', '='}) + m.getMissionProgress().getRespectEarned() + new String(new char[] {')'}));
                // Earnings are added on top of the value just restored. For example, saved cash
                // 100 plus progress cash 50 gives 150.
                MapScreen.getInstance().getProfile().setCash(MapScreen.getInstance().getProfile().getCash() + m.getMissionProgress().getJackedCash());
                MapScreen.getInstance().getProfile().setDrugs(MapScreen.getInstance().getProfile().getDrugs() + m.getMissionProgress().getJackedProduct());
            }
        } 
        Log.debug(new String(new char[] {'R', 'e', 's', 't', 'o', 'r', 'e', 'd', ' ', 'o', 'u', 't', 'g', 'o', 'i', 'n', 'g', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ',
                'p', 'r', 'e', '-', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'g', 'a', 'm', 'e', 's', 't', 'a', 't', 'e', ',', ' ', 'd', 'r', 'u', 'g', 's', ' ', '=', ' '}) + m.getStatus().product);
    }

    private void startMission(MultiplayerMission p, String s) {
        MissionStartRequest request = new MissionStartRequest(p.getMissionId(), s);
        // Only an explicit FALSE marks assistance as declined. A null acceptance is sent as a
        // normal start.
        if (Boolean.FALSE.equals(p.getMission().getApprovedByHost())) {
            request.setAssistanceDeclinedByHost(true);
        }
        MapScreen.getConnection().send(request, new RequestHandler<MissionStartResponse, MissionStartRequest>(request) {
            @Override
            public void raiseError(Throwable t) {
                // The mission id is removed from handledIds on error as well as on response, so
                // the id is never left there after the request completes.
                handledIds.remove(p.getMissionId());
                super.raiseError(t);
            }
            @Override
            public String describeResponse(MissionStartResponse msgObjResp) {
                handledIds.remove(p.getMissionId());
                if (Boolean.FALSE.equals(p.getMission().getApprovedByHost())) {
                    // A declined mission is dropped from sessions and returns before its elapsed
                    // time is set.
                    sessions.remove(p);
                    return new String(new char[] {'A', 's', 's', 'i', 's', 't', 'a', 'n', 'c', 'e', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' ', 'd', 'e', 'c', 'l', 'i', 'n', 'e', 'd', ' ', 's', 'e', 'n', 't', ' ', 't', 'o', ' ', 's', 'e', 'r', 'v', 'e', 'r'});
                }
                // Stamped with the time the start response arrived.
                p.setElapsedTime(System.currentTimeMillis());
                return new String(new char[] {'M', 'i', 's', 's', 'i', 'o', 'n', ' ', 's', 't', 'a', 'r', 't', ' ', 'm', 'e', 's', 's', 'a', 'g', 'e', ' ',
                        's', 'e', 'n', 't', ' ', 'f', 'o', 'r', ' ', 'm', 'i', 's', 's', 'i', 'o', 'n', ' '}) + p.getMissionId() + new String(new char[] {'.'});
            }
        });
    }

    /**
     * Sends the full pedestrian set every 45 seconds; otherwise sends a partial update,
     * at most every 5 seconds unless forced.
     */
    private void sendPedestrianUpdate(boolean isForce) {
        // Pedestrian updates go out only while a session key is set and there is no current
        // session.
        if (getSessionId() == null || getCurrentSession() != null) return;
        // The full set goes out when more than 45 seconds (45000 ms) have passed since the last
        // full send. The field starts at 0, so the first call always sends the full set.
        if ((System.currentTimeMillis() - lastFullPedestrianSync) > 45000L) {
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(collectNearbyPedestrians(true)));
            lastFullPedestrianSync = System.currentTimeMillis();
        } else if (isForce || (System.currentTimeMillis() - lastPedestrianSync) > PEDESTRIAN_SYNC_DELAY) {
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(collectNearbyPedestrians(false)));
        } else {
            // Nothing was sent, so the partial timer is left alone. The 5-second interval is
            // measured from the last real send, not the last call.
            return;
        }
        // Both send branches reach this line. A full send also resets the partial timer, so no
        // partial update follows right after a full one.
        lastPedestrianSync = System.currentTimeMillis();
    }

    private void sendTerritoryUpdate(MapInstanceAbstract m) {
        List<CometMessagePlayer.RemoteEnemyGangInfo> rInfoList = new ArrayList<CometMessagePlayer.RemoteEnemyGangInfo>();
        for (EnemyGangInstance inst : m.getEnemyGangs()) {
            // The member count is the length of getMembers(false).
            rInfoList.add(new CometMessagePlayer.RemoteEnemyGangInfo(inst.getGang(), inst.getTerritory().getOutlines(), inst.getTerritory().getCoveragePercent(), inst.getGangsters(false).length));
        }
        // One message per call carries every gang on the map. It goes out with an empty list when
        // there are none.
        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateTerritory(m.getTerritory().getOutlines(), rInfoList));
    }

	private ConfirmDialog							dialog2;

	/**
	 * Creates the remote placeholders for new pedestrians and updates the position, state and route of known ones.
	 * 
	 * @param pedestrians_st
	 * @param first
	 * @param mapScreen
	 */
	private void updateRemotePedestrians(Set<RemotePedestrianInfo> pedestrians_st, boolean first, MapScreen mapScreen)
	{
		MapInstanceAbstract mapInstance_st = mapScreen.getMap();
		Rectangle screenRect = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
		AbstractPlayer player = mapScreen.getPlayer();
		// The map query is taken once from the first map instance seen. This method never replaces
		// it afterwards.
		if (mapQuery == null)
		{
			mapQuery = mapInstance_st.getMapQuery();
		}
		// Only the first batch of an update can set this flag. It is set when the gap to
		// lastUpdateTime is over 2000 ms in either direction, or when the local player is moving
		// or in a vehicle. While it is set, stationary placeholders are not snapped, and on-screen
		// placeholders that already have a route keep it.
		boolean longTimeWarning = first && (Math.abs(lastUpdateTime - System.currentTimeMillis()) > 2000L || player.getVelocity().isMoving() || player.getVehicle() != null);
		//make/reset placeholder remote players and/or update movements
		for (RemotePedestrianInfo pedestrian : pedestrians_st)
		{
			// A rounded position of 0/0 counts as no position, so a value such as (0.4, 0.3) is
			// also skipped. The pedestrian gets no creation, move or route in this pass, only a
			// warning.
			if (pedestrian.getPedestrian().getPosition().getRoundedX() == 0 && pedestrian.getPedestrian().getPosition().getRoundedY() == 0)
			{
				char[] skipPrefixChars = {(char) Math.abs(83), (char) Math.abs(107), (char) Math.abs(105), 'p', (char) Math.abs(112),
						'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), ' ', 'p',
						(char) (int) Math.abs(101.0), 'd', 'e', (char) Math.abs(115), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(114L), 'i', (char) Math.abs(97), (char) Math.abs(110),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'd', 'd', '/',
						(char) (int) Math.abs(117L), (char) (int) Math.abs(112.0), (char) Math.abs(100),
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(101),
						(char) Math.abs(100), 'e', (char) Math.abs(115), (char) (int) Math.abs(116L),
						(char) Math.abs(114), 'i', 'a', (char) (int) Math.abs(110.0), ' ', '['};
				char[] skipSuffixChars = {(char) (int) Math.abs(93L), (char) Math.abs(32), (char) (int) Math.abs(98L), 'e', 'c',
						(char) Math.abs(97), (char) (int) Math.abs(117.0F), (char) Math.abs(115), 'e', ' ',
						(char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 's', (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(116L), 'i', 'o', 'n', (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(105.0F), 's', ' ', (char) Math.abs(48), (char) (int) Math.abs(47.0F), '0'};
				Log.warn(new String(skipPrefixChars) + String.valueOf(pedestrian.getPedestrian()) + new String(skipSuffixChars));
				continue;
			}
			RemotePlayerAbstract remotePlayerAbstract = mapInstance_st.getRemotePlayers().get(pedestrian.getPedestrianId());
			// This uses the placeholder's bounds from before this pass moves it. A pedestrian seen
			// for the first time always counts as off screen.
			boolean onScreen = remotePlayerAbstract != null && screenRect.intersectsRectangle(remotePlayerAbstract.getBounds());
			boolean added = false;
			if (remotePlayerAbstract == null)
			{
				try
				{
					char[] markerChars = {(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), 'd',
							(char) (int) Math.abs(101.0), 's', (char) Math.abs(116), (char) Math.abs(114),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F)};
					// A skin containing this marker makes a RemotePedestrian. Every other skin
					// goes to the enemy or police branch below.
					if (pedestrian.getPedestrian().getSpriteName().indexOf(new String(markerChars)) >= 0)
					{
						// With offline access, a skin outside its skin group's list is swapped for
						// a random member of that list. A skin group without an entry in the map
						// fails on the contains call and ends up in the catch below.
						if (MapScreen.hasOfflineAccess() && pedestrian.getLevel() != null)
						{
							List<String> lowerClassSkins = mapInstance_st.getPedestriansByPropertyLevel().get(pedestrian.getLevel());
							if (!lowerClassSkins.contains(pedestrian.getPedestrian().getSpriteName()))
							{
								pedestrian.getPedestrian().setSpriteName((new RandomPicker<String>().randomItem(lowerClassSkins)));
							}
						}
						// This check runs after the swap. A skin still equal to
						// LowerClassPedestrianA's type is reported along with its group data and
						// then replaced by LowerClassPedestrianC's type.
						if (MapScreen.hasOfflineAccess() && pedestrian.getPedestrian().getSpriteName().equals(LowerClassPedestrianA.typeName))
						{
							StringBuilder builder = new StringBuilder();
							char[] introChars = {'T', 'r', (char) (int) Math.abs(121.0), 'i', 'n',
									(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(116L), (char) Math.abs(111), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(101.0), ' ', 'p', (char) Math.abs(101), (char) Math.abs(100),
									'e', 's', (char) (int) Math.abs(116.0), 'r', 'i', 'a', (char) (int) Math.abs(110.0),
									(char) Math.abs(49), (char) (int) Math.abs(32L), (char) Math.abs(115), 'p',
									(char) Math.abs(114), (char) Math.abs(105), 't', (char) (int) Math.abs(101.0F), ' ',
									(char) (int) Math.abs(111.0), 'n', ' ', (char) (int) Math.abs(109L),
									(char) (int) Math.abs(111L), (char) Math.abs(98), (char) Math.abs(105), 'l',
									(char) Math.abs(101), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(118),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L), ' ', '=', ' '};
							builder.append(new String(introChars)).append(pedestrian.getLevel());
							char[] middleChars = new char[32];
							middleChars[0] = ',';
							middleChars[1] = (char) Math.abs(32);
							middleChars[2] = (char) (int) Math.abs(108L);
							middleChars[3] = (char) (int) Math.abs(111L);
							middleChars[4] = (char) (int) Math.abs(97L);
							middleChars[5] = (char) (int) Math.abs(100L);
							middleChars[6] = (char) (int) Math.abs(101.0F);
							middleChars[7] = (char) (int) Math.abs(100.0F);
							middleChars[8] = (char) Math.abs(32);
							middleChars[9] = (char) (int) Math.abs(99.0);
							middleChars[10] = (char) (int) Math.abs(111L);
							middleChars[11] = (char) Math.abs(110);
							middleChars[12] = 't';
							middleChars[13] = 'a';
							middleChars[14] = (char) (int) Math.abs(105.0F);
							middleChars[15] = (char) (int) Math.abs(110.0F);
							middleChars[16] = (char) (int) Math.abs(115.0F);
							middleChars[17] = ' ';
							middleChars[18] = (char) (int) Math.abs(112.0);
							middleChars[19] = (char) (int) Math.abs(101.0);
							middleChars[20] = (char) (int) Math.abs(100L);
							middleChars[21] = 'e';
							middleChars[22] = 's';
							middleChars[23] = (char) Math.abs(116);
							middleChars[24] = 'r';
							middleChars[25] = 'i';
							middleChars[26] = (char) (int) Math.abs(97.0);
							middleChars[27] = (char) (int) Math.abs(110L);
							middleChars[28] = (char) (int) Math.abs(49L);
							middleChars[29] = (char) (int) Math.abs(32.0F);
							middleChars[30] = '=';
							middleChars[31] = ' ';
							builder.append(new String(middleChars));
							Object containsValue;
							// With no skin group there is nothing to look up, so a fixed
							// placeholder is written into the report instead.
							if (pedestrian.getLevel() != null)
							{
								containsValue = mapInstance_st.getPedestriansByPropertyLevel().get(pedestrian.getLevel()).contains(LowerClassPedestrianA.typeName);
							}
							else
							{
								char[] dashChars = {(char) Math.abs(45)};
								containsValue = new String(dashChars);
							}
							builder.append(containsValue);
							char[] tailChars = new char[11];
							tailChars[0] = (char) (int) Math.abs(44L);
							tailChars[1] = ' ';
							tailChars[2] = 'l';
							tailChars[3] = (char) Math.abs(111);
							tailChars[4] = 'a';
							tailChars[5] = (char) Math.abs(100);
							tailChars[6] = 'e';
							tailChars[7] = (char) (int) Math.abs(100L);
							tailChars[8] = ' ';
							tailChars[9] = (char) (int) Math.abs(61.0F);
							tailChars[10] = ' ';
							builder.append(new String(tailChars));
							Object skinsValue;
							if (pedestrian.getLevel() != null)
							{
								skinsValue = mapInstance_st.getPedestriansByPropertyLevel().get(pedestrian.getLevel());
							}
							else
							{
								char[] dashChars = {(char) Math.abs(45)};
								skinsValue = new String(dashChars);
							}
							String message = builder.append(skinsValue).toString();
							MapScreen.logException(new RuntimeException(message));
							pedestrian.getPedestrian().setSpriteName(LowerClassPedestrianC.typeName);
						}
						remotePlayerAbstract = new RemotePedestrian(pedestrian.getPedestrian(), pedestrian.getSpeedWalking(), pedestrian.getSpeedRunning(), pedestrian.getLevel(), mapInstance_st);
					}
					else
					{
						char[] otherMarkerChars = {(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), 'l',
								(char) Math.abs(105), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L), 'f', 'i', 'c',
								(char) (int) Math.abs(101.0F), 'r'};
						// Every non-pedestrian character must be an Enemy, because both
						// constructors below cast to it. This flag picks between the police and
						// plain enemy placeholder.
						boolean createPolice = pedestrian.getPedestrian().getSpriteName().indexOf(new String(otherMarkerChars)) >= 0;
						if (createPolice && MapScreen.hasOfflineAccess())
						{
							Map<WeaponType, ArrayList<String>> policeModelToUse = mapInstance_st.getAccessibleWeaponSprites();
							// With offline access, a police skin missing from the list for its
							// weapon type is logged with the number of known weapon types. It is
							// then replaced by a random skin from that weapon type's list, or kept
							// when the map has no list for that weapon type.
							if (policeModelToUse.get(pedestrian.getPedestrian().getWeapon()) == null || !policeModelToUse.get(pedestrian.getPedestrian().getWeapon()).contains(pedestrian.getPedestrian().getSpriteName()))
							{
								char[] introChars = {(char) (int) Math.abs(67.0F), (char) (int) Math.abs(108.0),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) Math.abs(32),
										(char) Math.abs(100), (char) (int) Math.abs(111.0F), 'e', 's', ' ',
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L),
										(char) (int) Math.abs(116L), (char) Math.abs(32), (char) Math.abs(104), 'a',
										'v', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
										(char) Math.abs(111), (char) (int) Math.abs(108.0), 'i', (char) Math.abs(99),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 's', 'p', 'r',
										(char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), 'e',
										(char) (int) Math.abs(32.0), '('};
								String skin = pedestrian.getPedestrian().getSpriteName();
								char[] separatorChars = {(char) (int) Math.abs(47.0F)};
								String weaponType = String.valueOf(pedestrian.getPedestrian().getWeapon());
								char[] middleChars = {')', (char) Math.abs(32), (char) (int) Math.abs(102L),
										(char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(109.0), ' ',
										(char) Math.abs(114), (char) (int) Math.abs(101L), (char) Math.abs(109),
										(char) (int) Math.abs(111L), (char) Math.abs(116), 'e', ' ', 'p',
										(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(121.0F), (char) Math.abs(101), 'r',
										(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 's',
										(char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), 'p',
										(char) Math.abs(112), (char) (int) Math.abs(105L), (char) Math.abs(110),
										(char) Math.abs(103), (char) (int) Math.abs(32.0F), 'f',
										(char) (int) Math.abs(111.0F), 'r', ' ', (char) (int) Math.abs(111L),
										(char) (int) Math.abs(110L), 'e', (char) (int) Math.abs(32.0F), 'o',
										(char) (int) Math.abs(102L), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
										(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
										(char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), 'a',
										(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), (char) Math.abs(100),
										(char) (int) Math.abs(32L), (char) Math.abs(111), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(101.0F), (char) Math.abs(115),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L)};
								int size = policeModelToUse.size();
								char[] closingChars = {(char) (int) Math.abs(41.0F)};
								Log.error(new String(introChars) + skin + new String(separatorChars) + weaponType + new String(middleChars) + size + new String(closingChars));
								if (policeModelToUse.get(pedestrian.getPedestrian().getWeapon()) != null)
									pedestrian.getPedestrian().setSpriteName((new RandomPicker<String>().randomItem(policeModelToUse.get(pedestrian.getPedestrian().getWeapon()))));
							}
						}
						if (!createPolice)
							remotePlayerAbstract = new RemoteEnemy(mapInstance_st, (privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian(), pedestrian.getSpeedWalking(), pedestrian.getSpeedRunning(), ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getPositionHome(), ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getIdleOrientation());
						else
							remotePlayerAbstract = new RemoteEnemyPolice(mapInstance_st, (privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian(), pedestrian.getSpeedWalking(), pedestrian.getSpeedRunning(), ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getPositionHome(), ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getIdleOrientation());
					}
					mapInstance_st.addRemotePlayer(remotePlayerAbstract);
					// A newly added placeholder skips the vehicle seating step below for this
					// pass.
					added = true;
				}
				catch (Exception e)
				{
					char[] prefixChars = {'E', (char) (int) Math.abs(114L), 'r', 'o', 'r', (char) Math.abs(32),
							(char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(100.0F), 'i',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
							'p', (char) Math.abs(101), (char) Math.abs(100), 'e', 's', 't',
							(char) (int) Math.abs(114.0), 'i', (char) Math.abs(97), (char) (int) Math.abs(110.0F), ' ',
							'['};
					char[] middleChars = {']', ',', ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(32.0F), 'c', 'h',
							(char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(97.0), 'c',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
							(char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0)};
					char[] suffixChars = new char[0];
					// Any creation failure, including a failed Enemy cast, is rethrown with the
					// pedestrian and character attached. This ends the whole call, so the
					// remaining pedestrians in the set are not processed.
					throw new RuntimeException(new String(prefixChars) + String.valueOf(pedestrian) + new String(middleChars) + String.valueOf(pedestrian.getPedestrian()) + new String(suffixChars), e);
				}
			}
			else if (pedestrian.getPedestrian().getVehicle() == null) //if place holder in car - no manual movement
			{
				try
				{
					if (remotePlayerAbstract instanceof RemoteEnemy)
					{
						Position enemyHome = ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getPositionHome();
						((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).setPositionHome(enemyHome);
						Position homeBecauseNewInfoReceivedPos = ((privabex.engine.client.domain.entity.Enemy) pedestrian.getPedestrian()).getPositionHome();
						//pretty much means if they're AT home.
						if (homeBecauseNewInfoReceivedPos.equals(new Position(remotePlayerAbstract.getX(), remotePlayerAbstract.getY())))
						{
							remotePlayerAbstract.turnTo(pedestrian.getPedestrian().getOrientation());
						}
						// The enemy's health and weapon follow the host's latest state.
						remotePlayerAbstract.getCharacter().setHealth(pedestrian.getPedestrian().getHealth());
						remotePlayerAbstract.getCharacter().setWeapon(pedestrian.getPedestrian().getWeapon());
					}
					char[] prefixChars = {'p', 'o', (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(99L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(111L), 'f',
							(char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(101L), (char) Math.abs(114)};
					// A police-skinned placeholder with no targets, not finishing an arrest, and
					// more than 250 away from the reported position jumps straight there. This
					// only happens while the local player is not arrested. Otherwise it would have
					// to walk that distance.
					if (remotePlayerAbstract.getResourceName().startsWith(new String(prefixChars)) && remotePlayerAbstract.getCompanions().isEmpty() && !(remotePlayerAbstract.getRoute() instanceof Police.RouteArrestCompleting) && !player.isAssigned() && remotePlayerAbstract.distanceTo(pedestrian.getPedestrian().getPosition()) > 250)
					{
						remotePlayerAbstract.setX(pedestrian.getPedestrian().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getPedestrian().getPosition().getRoundedY());
					}
					//off screen and the new position is off screen as well: jump there directly
					else if (!onScreen && !screenRect.intersectsRectangle(new Rectangle(pedestrian.getPedestrian().getPosition().getRoundedX(), pedestrian.getPedestrian().getPosition().getRoundedY(), remotePlayerAbstract.getWidth(), remotePlayerAbstract.getHeight())))
					{
						remotePlayerAbstract.setX(pedestrian.getPedestrian().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getPedestrian().getPosition().getRoundedY());
					}
					else if (!longTimeWarning && !remotePlayerAbstract.isMoving())
					{
						remotePlayerAbstract.setX(pedestrian.getPedestrian().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getPedestrian().getPosition().getRoundedY());
					}
					// Manual control is on while the pedestrian walks no pedestrian route of its
					// own, so it is set again on every update.
					remotePlayerAbstract.setManualControl(pedestrian.getPedestrianRouteId() == null);
				}
				catch (Exception e)
				{
					char[] prefixChars = {(char) (int) Math.abs(69.0), 'r', (char) (int) Math.abs(114L),
							(char) Math.abs(111), 'r', (char) (int) Math.abs(32.0F), 'u', 'p',
							(char) (int) Math.abs(100.0), (char) (int) Math.abs(97L), 't',
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
							(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F), 's',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), 'n', (char) Math.abs(32),
							'['};
					char[] suffixChars = {(char) (int) Math.abs(93.0F)};
					throw new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars), e);
				}
			}
			// These fields are copied on every pass, including the one that creates the
			// placeholder.
			if (remotePlayerAbstract instanceof RemotePedestrian)
			{
				((RemotePedestrian) remotePlayerAbstract).setKills(pedestrian.getDrugbuyAmount());
				((RemotePedestrian) remotePlayerAbstract).setHidden(!pedestrian.isRunning());
				((RemotePedestrian) remotePlayerAbstract).setWantsDrive(pedestrian.isDrugbuyer());
				((RemotePedestrian) remotePlayerAbstract).setTargetId(pedestrian.getDrugbuyerPreferredDealerId());
				((RemotePedestrian) remotePlayerAbstract).setFinished(pedestrian.isDrugbuyCompleted());
				((RemotePedestrian) remotePlayerAbstract).setPayout(pedestrian.getDrugbuyAmount());
			}
			if (!added)
			{
				// Seating is only synced for placeholders that already existed. 0L is passed when
				// the pedestrian has no vehicle.
				seatPlayerInVehicle(pedestrian.getPedestrian().getVehicle() != null ? pedestrian.getPedestrian().getVehicle().getId() : 0L, null, pedestrian.getPedestrianId(), pedestrian.getPedestrian().getVehicleSeat(), new ValueHolder<>(remotePlayerAbstract));
			}
			// Routes are only applied to placeholders on foot. A placeholder completing an arrest
			// keeps its current route.
			if (pedestrian.getPedestrian().getVehicle() == null && !(remotePlayerAbstract.getRoute() instanceof Police.RouteArrestCompleting))
			{
				//server sent a route to follow
				if (pedestrian.getPedestrianRouteId() != null && pedestrian.getPedestrianRouteWaypointsLeft() > 0)
				{
					try
					{
						// A route is skipped only when the placeholder is on screen, this is a
						// long-gap first batch and it already has a route. In every other case the
						// server route is applied.
						if (!onScreen || !longTimeWarning || remotePlayerAbstract.getRoute() == null)
						{
							List<Route.WayPoint> waypoints = mapScreen.getMap().getPedestrianRouteById(pedestrian.getPedestrianRouteId()).getWaypoints();
							Route curRoute = new Route(waypoints);
							if (pedestrian.isRouteReversed())
								Collections.reverse(curRoute.getWaypoints());
							// The viewport is passed only after a long gap, and null otherwise. A
							// null result leaves the current route in place.
							Route modifiedRoute = createTrailingRoute(remotePlayerAbstract, curRoute, pedestrian.getPedestrianRouteId(), pedestrian.getPedestrian().getPosition().getRoundedX(), pedestrian.getPedestrian().getPosition().getRoundedY(),
									pedestrian.getPedestrianRouteWaypointsLeft(), longTimeWarning ? screenRect : null);
							if (modifiedRoute != null)
								remotePlayerAbstract.setRouteTarget(modifiedRoute);
						}
					}
					catch (Exception e)
					{
						char[] prefixChars = {(char) (int) Math.abs(69L), 'r', 'r', (char) (int) Math.abs(111L), 'r',
								(char) Math.abs(32), (char) Math.abs(117), (char) (int) Math.abs(112.0F),
								(char) Math.abs(100), (char) (int) Math.abs(97.0), (char) Math.abs(116), 'i',
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), 'e',
								(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 's', 't',
								(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'a', 'n',
								(char) Math.abs(32), 'r', 'o', (char) (int) Math.abs(117L),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
								(char) (int) Math.abs(102.0), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(114.0F), ' ', (char) Math.abs(91)};
						char[] suffixChars = {(char) (int) Math.abs(93L)};
						// Like the creation errors, a failed route lookup or adjustment ends the
						// whole call for the rest of the set.
						throw new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars), e);
					}
				}
				else if (pedestrian.getOverridingRoute() != null)
				{
					remotePlayerAbstract.setRoute(pedestrian.getOverridingRoute());
				}
				else if (!remotePlayerAbstract.isPaused())
				{
					// Only RouteFollower placeholders can pick their own route. Others are
					// reported without throwing, so the loop continues.
					if (remotePlayerAbstract instanceof RemotePlayerAbstract.RouteFollower)
					{
						((RemotePlayerAbstract.RouteFollower) remotePlayerAbstract).followRoute();
					}
					else
					{
						char[] prefixChars = {(char) (int) Math.abs(112L), (char) Math.abs(101), (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) Math.abs(116), 'r',
								'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(32.0), (char) Math.abs(117), 'p', 'd', 'a', (char) Math.abs(116),
								'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(110.0F), 'o', 't',
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(111), 'r',
								(char) (int) Math.abs(32.0), 'a', ' ', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
								(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(108.0F), 'k', 'e', 'r',
								(char) Math.abs(32), (char) (int) Math.abs(91.0F)};
						char[] suffixChars = {(char) (int) Math.abs(93L)};
						MapScreen.logException(new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars)));
					}
				}
			}
		}
	}

    private MapInstanceAbstract.MapQueryAbstract mapQuery2;

    private synchronized void updateVehicles(CometMessagePlayer.UpdateVehicles p_message) {
        final Set<RemoteVehicleInfo> updateInfos=p_message.getVehicles();
        final MapInstanceAbstract map=MapScreen.getInstance().getMap();
        final Rectangle viewport=PrivabexEngineCoreLoader.getInstance().getViewportBounds();
        // The query is created once and reused on every later update. It stays bound to the map
        // that was current at the first call.
        if (mapQuery2==null) {
            mapQuery2=map.getMapQuery();
        }
        for (RemoteVehicleInfo updateInfo:updateInfos) {
            VehicleInstance currInstance=null;
            // Each update entry scans all vehicle instances and takes the first whose effective id
            // equals the multiplayer id.
            for (VehicleInstance tmpInstance:mapQuery2.getVehicles()) {
                if (tmpInstance.getVehicleEntity().getEffectiveId()==updateInfo.getMultiplayerId()) {
                    currInstance=tmpInstance;
                    break;
                }
            }
            if (updateInfo.isRemove()) {
                if (currInstance==null) {
                    // A removal for an unknown vehicle is only logged and the batch continues.
                    Log.warn("Vehicle to be removed not found ["+updateInfo+"]");
                } else {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Removing vehicle ["+currInstance+"]");
                    }
                    MapScreen.getInstance().addVehicle(currInstance);
                }
            } else {
                if (currInstance==null) {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Adding remote vehicle ["+updateInfo+"]");
                    }
                    // A newly created vehicle gets no route in this pass. Its occupants and lock
                    // state are still applied below.
                    currInstance=map.addVehicle(new Vehicle(updateInfo.getMultiplayerId(),
                            	updateInfo.getType(),
                            	updateInfo.getPosition(),
                            	updateInfo.getOrientation(),
                            	updateInfo.getColor()));
                } else {
                    if (Log.isDebugEnabled()) {
                        Log.debug("Updating remote vehicle ["+updateInfo+"] / ["+currInstance+"]");
                    }
                    // Only RemotePedestrian or RemoteEnemy drivers receive the computed route.
                    Route routeFromPosToPlayer=computeRemoteRoute(map, updateInfo, currInstance, viewport);
                    if (currInstance.getDriver() instanceof RemotePedestrian || currInstance.getDriver() instanceof RemoteEnemy) {
                        try {
                            ((RemotePlayerAbstract)currInstance.getDriver()).setOffscreenRoute(routeFromPosToPlayer);
                        } catch (AbstractPlayer.NotValidStateTransition e) {
                            // The exception is swallowed so that one driver in an invalid state
                            // does not abort the rest of the batch.
                            Log.debug("Ignoring not valid state when updating vehicle route: "+e);
                        }
                    }
                }
                // A non-null but empty occupant set means the vehicle is now empty, so any driver
                // or passenger is vacated. A null set means occupants are not part of this update,
                // and the seats are left as they are.
                if (updateInfo.getOccupants()!=null && updateInfo.getOccupants().isEmpty()) {
                    if (currInstance.getDriver()!=null || currInstance.hasAnyPassenger()) {
                        Log.debug("Vehicle update indicates no occupants, vacating vehicle ["+currInstance+"]");
                        // Each of the four seat positions is cleared in turn by seating id 0 with
                        // a null value.
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                        	new ValueHolder<VehicleInstance>(currInstance),
                            0,
                            SeatPosition.FRONT_LEFT,
                            null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                                SeatPosition.FRONT_RIGHT,
                            	null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                            	SeatPosition.BACK_LEFT,
                            	null);
                        seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                                new ValueHolder<VehicleInstance>(currInstance),
                            	0,
                            	SeatPosition.BACK_RIGHT,
                            	null);
                    }
                }
                // Occupants that carry pedestrian info are collected and passed to
                // updatePedestrians in one batch after the loop. The others are seated directly by
                // their human-or-worker id. The set is only created if at least one such occupant
                // exists.
                if (updateInfo.getOccupants()!=null && !updateInfo.getOccupants().isEmpty()) {
                    Set<RemotePedestrianInfo> occupantsToUpdate=null;
                    for (RemoteVehicleInfo.RemoteVehicleOccupantInfo occupant:updateInfo.getOccupants()) {
                        if (occupant.getPedestrianInfo()!=null) {
                            if (occupantsToUpdate==null) {
                                occupantsToUpdate=new HashSet<RemotePedestrianInfo>();
                            }
                            occupantsToUpdate.add(occupant.getPedestrianInfo());
                        } else {
                            seatPlayerInVehicle(updateInfo.getMultiplayerId(),
                            	new ValueHolder<VehicleInstance>(currInstance),
                                occupant.getMultiplayerIdHumanOrWorker(),
                                occupant.getSeat(),
                                null);
                        }
                    }
                    if (occupantsToUpdate!=null) {
                        updatePedestrians(occupantsToUpdate, MapScreen.getInstance());
                    }
                }
                if (currInstance.getDriver() instanceof Navigable && ((Navigable)currInstance.getDriver()).hasRoute()) {
                    // A panicked update only restarts movement when the driver is Navigable and
                    // already has a route.
                    if (updateInfo.isPanicked()) {
                        ((Navigable)currInstance.getDriver()).followRoute();
                    }
                }
                currInstance.setInitialized(updateInfo.isLocked());
            }
        }
    }

    /**
     * Adds a remote player and its workers to the current map
     *
     * @param  profile The remote player profile
     * @param  session  The session in which this player exists
     * @return The MultiplayerRemotePlayer created or null if the player was already present
     */
    private MultiplayerRemotePlayer addPlayer(Profile profile, MultiplayerMission session) {

        MapInstanceAbstract currentMap = MapScreen.getInstance().getMap();
        // The local player's own profile and a profile already on the map by id are both skipped.
        // null is returned and nothing is added to the map.
        if(profile.getId() == MapScreen.getInstance().getProfile().getId() || currentMap.getRemotePlayers().get(profile.getId()) != null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'k', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(112.0F), 'i', 'n', (char) Math.abs(103),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), 'r', (char) (int) Math.abs(111L),
                    (char) Math.abs(102), (char) Math.abs(105), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0F), '['}) + profile + new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
                    'a', (char) (int) Math.abs(115.0), (char) Math.abs(32), 'a', (char) (int) Math.abs(108.0),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(121), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), 'd', ' ',
                    (char) Math.abs(40), 'o', (char) Math.abs(114), ' ', (char) (int) Math.abs(105L), 's',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112.0F), (char) Math.abs(108), (char) (int) Math.abs(97.0F), (char) Math.abs(121),
                    'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(41.0F)}));
            return null;
        }

        // When a current or pending session exists, the given session is used as passed and the
        // player keeps its constructed position. Only otherwise must the session be found among
        // the stored sessions.
        boolean isPending = getCurrentSession() != null || pendingSession != null;
        MultiplayerMission localSession = session;

        // Make sure we got set the right object, not an equal object just in case
        if(!isPending) {
            boolean found = false;
            // The lookup uses equals, so the instance kept in the set replaces an equal one passed
            // in. State stored on the session, such as the start time, then lands on the kept
            // object.
            for(MultiplayerMission s : sessions) {
                if(s.equals(session)) {
                    localSession = s;
                    found = true;
                    break;
                }
            }
            if(!found) {
                // Log the known sessions before failing
                Log.error(new String(new char[]{(char) (int) Math.abs(68.0), (char) Math.abs(117),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F), 'i', 'n', 'g',
                        (char) Math.abs(32), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) Math.abs(103),
                        (char) Math.abs(32), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0),
                        (char) Math.abs(115), 's', (char) Math.abs(105), 'o', (char) Math.abs(110), 's',
                        (char) (int) Math.abs(32.0F), 'l', (char) (int) Math.abs(105.0), 's', 't', ':'}));
                for(MultiplayerMission s : sessions) {
                    Log.error(new String(new char[]{(char) (int) Math.abs(77.0), 'i', (char) (int) Math.abs(115.0),
                            (char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(110.0), (char) Math.abs(58), ' '}) + s);
                }
                // With no stored match the player is never created. Every known session is logged
                // first so the mismatch can be traced.
                throw new IllegalStateException(new String(new char[]{'D', 'i', (char) (int) Math.abs(100L),
                        ' ', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0), 't',
                        (char) (int) Math.abs(32.0), 'f', 'i', 'n', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'r',
                        (char) (int) Math.abs(101.0), (char) Math.abs(118), (char) Math.abs(105),
                        (char) (int) Math.abs(111L), 'u', 's', (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(121.0F), (char) Math.abs(32), 's', (char) (int) Math.abs(116L),
                        (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(105.0F), 'n',
                        (char) Math.abs(99), (char) Math.abs(111), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(115.0F), 's', (char) Math.abs(105), (char) (int) Math.abs(111.0F),
                        (char) Math.abs(110), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + localSession
                        + new String(new char[]{']', (char) (int) Math.abs(32.0), '(',
                        (char) (int) Math.abs(108L), 'i', 's', (char) (int) Math.abs(116.0F), ' ',
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 'z',
                        (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0),
                        (char) (int) Math.abs(32.0)}) + sessions.size() + new String(new char[]{(char) Math.abs(41),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0),
                        'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), 'e',
                        (char) Math.abs(119), (char) Math.abs(108), (char) Math.abs(121), ' ',
                        (char) (int) Math.abs(106.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), (char) Math.abs(32), 'r',
                        (char) Math.abs(101), 'm', (char) Math.abs(111), (char) (int) Math.abs(116.0), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(108.0F), (char) Math.abs(97), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), (char) Math.abs(32),
                        (char) (int) Math.abs(91.0)}) + profile
                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }

        Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103L),
                (char) Math.abs(32), (char) Math.abs(112), 'l', (char) (int) Math.abs(97.0), 'y', 'e', 'r',
                (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + profile + new String(new char[]{']', ' ',
                'w', (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(104.0), ' ', 'm',
                (char) (int) Math.abs(105.0F), (char) Math.abs(115), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + localSession
                + new String(new char[]{(char) (int) Math.abs(93.0F)}));

        MultiplayerRemotePlayer remotePlayer = new MultiplayerRemotePlayer(profile, localSession, currentMap);

        // An idle limit of the largest int value keeps remote characters from reaching it in
        // practice.
        remotePlayer.setMaxIdleTime(Integer.MAX_VALUE);

        if(!isPending) {
            // Without a pending session, the remote player starts at the origin.
            remotePlayer.setX(0);
            remotePlayer.setY(0);

            // The sprite image is replaced only when the mission definition names an image, and is
            // otherwise left unchanged.
            if(MissionDefinition.forType(localSession.getMissionType()).getResourcePath() != null) {
                PlatformBitmap cachedImage = MapScreen.getGameEngine().getImageManager().getReady(
                                MissionDefinition.forType(localSession.getMissionType()).getResourcePath());
                remotePlayer.getSprite().setImage(cachedImage);
            }
        }

        // The remote player is added before its workers, and all of them share localSession.
        currentMap.addRemotePlayer(remotePlayer);

        for(WorkerStatus s : profile.getWorkers()) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100L), 'd', 'i', 'n',
                    (char) (int) Math.abs(103L), ' ', (char) Math.abs(119), 'o', (char) Math.abs(114),
                    (char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(114.0F), ' ', '['})
                    + s + new String(new char[]{(char) Math.abs(93)}));
            MultiplayerRemotePlayer worker = new MultiplayerRemotePlayer(s, localSession, currentMap);
            Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(119.0), (char) Math.abs(111),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'r',
                    ' ', 's', (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), 'i', 't',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
                    + worker.getDisplayName()
                    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40L),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(116), (char) Math.abs(111),
                    (char) (int) Math.abs(32L), '=', ' '}) + worker.getWorkerStatus().getEffectiveId()
                    + new String(new char[]{(char) (int) Math.abs(41.0)}));
            // Workers get the same idle limit and origin placement as the remote player. They are
            // made unselectable before they are added to the map.
            worker.setMaxIdleTime(Integer.MAX_VALUE);

            if(!isPending) {
                worker.setX(0);
                worker.setY(0);
            }
            
            worker.setSelectable(false);
            currentMap.addRemotePlayer(worker);
        }

        if(localSession != null) {
            // The start time is reset on every added player. It is set after all of the player's
            // characters are on the map.
            localSession.setStartTime(System.currentTimeMillis());
        }

        // The remote player is made unselectable after it is added, unlike its workers.
        remotePlayer.setSelectable(false);

        if(MapScreen.getInstance().getMultiplayerSession() != null && MapScreen.getInstance().getMultiplayerSession().getType().equals(MissionType.ASSIST) && getDialogState() == null) {
            // The dialog is opened only when the ASSIST session this client takes part in (its own,
            // or the one it hosts as the assisted target) is active and no dialog state is set (the
            // other missions' countdown is their own, MapScreen's startCountdown). This keeps a
            // second player join from opening another dialog.
            showWaitDialog(MissionDefinition.ASSIST.getDurationMs() / 1000);
        }

        // The HUD is refreshed last so it reflects every character added above.
        MapScreen.getInstance().refresh();

        return remotePlayer;
    }

    /**
     * Builds a route from the last trailLength points of the given route and assigns it to the remote player.
     * The remote player's speed is adjusted when it is more than 150 away from the given position, and the
     * player is moved to that position unless the area to avoid covers it.
     *
     * @param  remotePlayer The remote player to move
     * @param  mainPlayerRoute  The route to trail
     * @param  missionName  The name of the mission
     * @param remotePlayerStartX  The X value the remote player is placed at
     * @param remotePlayerStartY  The Y value the remote player is placed at
     * @param trailLength The number of route points to keep from the end of the route
     * @param preventPassages Area in which the remote player is not repositioned, may be null
     * @return The new route, or null if trailLength is larger than the route
     */
    public static Route createTrailingRoute(RemotePlayerAbstract remotePlayer, Route mainPlayerRoute, String missionName, int remotePlayerStartX, int remotePlayerStartY,
                                            int trailLength, Rectangle preventPassages) {

        // Asking for more points than the route has changes nothing. The player keeps its route,
        // speed and position, and null is returned. A trailLength equal to the size trails the
        // whole route.
        if(trailLength > mainPlayerRoute.getWaypoints().size()) {
            Log.warn(new String(new char[]{(char) Math.abs(87), 'a', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(105L), 'n',
                    (char) Math.abs(116), (char) Math.abs(115), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(108.0), 'e', 'f', (char) (int) Math.abs(116L), ' ', '('}) + trailLength
                    + new String(new char[]{(char) (int) Math.abs(41.0F), (char) Math.abs(32), 'i', 's', ' ',
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(103L), (char) Math.abs(101), 'r', ' ', 't', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(112L), (char) Math.abs(101), (char) (int) Math.abs(100L), 'e',
                    (char) Math.abs(115), 't', 'r', 'i', (char) Math.abs(97), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(117), 't', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0F)})
                    + mainPlayerRoute.getWaypoints().size() + new String(new char[]{')', (char) (int) Math.abs(32.0F), 'f', 'o',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(99),
                    (char) (int) Math.abs(104.0), (char) Math.abs(97), 'r', (char) (int) Math.abs(97.0F), 'c',
                    (char) (int) Math.abs(116.0), 'e', 'r', (char) (int) Math.abs(32L)}) + remotePlayer
                    + new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115L),
                    (char) Math.abs(107), 'i', (char) Math.abs(112), (char) Math.abs(112),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) Math.abs(103),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(117.0F),
                    (char) (int) Math.abs(116L), (char) Math.abs(101), ' ', 'u', 'p', (char) Math.abs(100),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0)}));
            return null;
        }

        // This is decided before the route or position changes. The player is moved only if its
        // current bounds and a box of its size at the start point both stay clear of the area. A
        // null area always allows the move.
        boolean shouldSetPosition = preventPassages == null
                        || !(preventPassages.intersectsRectangle(remotePlayer.getBounds())
                             || preventPassages.intersectsRectangle(remotePlayerStartX, remotePlayerStartY,
                                                  remotePlayer.getWidth(), remotePlayer.getHeight()));

        // This keeps the last trailLength points. For example, 10 points with a trailLength of 4
        // keep indices 6 to 9, and a trailLength of 0 keeps none. subList returns a view backed by
        // the main route's list, not a copy. A negative trailLength makes subList throw
        // IndexOutOfBoundsException.
        final Route routePart = new Route(mainPlayerRoute.getWaypoints().subList(
                                        mainPlayerRoute.getWaypoints().size() - trailLength,
                                        mainPlayerRoute.getWaypoints().size()));
        // remotePlayer must also implement Pausable, or this cast throws ClassCastException. When
        // the trailing route is finished, the player is paused rather than left idle.
        final Pausable designPausable = (Pausable)remotePlayer;
        routePart.setCompletionCallback(new Callback() {
            @Override
            public void perform() {
              designPausable.setPaused(true);
            }
        });

        remotePlayer.setRoute(routePart);


        // The route is read back from the player instead of using routePart, so a player that kept
        // no route counts as 0 points. The speed changes only when this count differs from
        // trailLength and the player is more than 150 from the start point. An equal count leaves
        // the speed as it is.
        final int trailingRemainingPath = remotePlayer.getRoute() == null ? 0 : 
            remotePlayer.getRoute().getWaypoints().size();

        // The distance is measured from the start point to the player's current position before it
        // is moved. After the move at the end it would be 0, and the speed would never change.
        if(trailingRemainingPath > trailLength && GeometryUtil.distance(remotePlayerStartX, remotePlayerStartY, remotePlayer.getX(), remotePlayer.getY()) > 150) {
            remotePlayer.triggerStrongEffect();
        }
        else if(trailingRemainingPath < trailLength && GeometryUtil.distance(remotePlayerStartX, remotePlayerStartY, remotePlayer.getX(), remotePlayer.getY()) > 150) {
            remotePlayer.triggerWeakEffect();
        }
        if(shouldSetPosition) {
            remotePlayer.setX(remotePlayerStartX);
            remotePlayer.setY(remotePlayerStartY);
        }
        return routePart;
    }

    /**
     * Set lazily by seatPlayerInVehicle. It stays null until the first call.
     */
    private MapInstanceAbstract.MapQueryAbstract mapQuery3 = null;

    /**
     * Three modes, chosen by which ids are positive. With both ids above zero, the player is
     * seated in the vehicle at position. With only playerId above zero, the player is taken out of
     * whatever vehicle it is in. With only vehicleId above zero, every occupant listed at position
     * is taken out. With neither, nothing happens beyond caching the map query. A null holder
     * means "look it up by id". A holder whose value is null counts as already looked up and not
     * found, and it is never looked up again. Failures are only logged; the caller gets no result
     * or exception back.
     */
    private void seatPlayerInVehicle(long vehicleId, ValueHolder<VehicleInstance> vehicle, long playerId, SeatPosition position, ValueHolder<AbstractPlayer> player) {
 // The map query is fetched on the first call and then kept in the field. It is only used for
 // vehicle lookups; players are looked up through the map screen on every call.
 if (this.mapQuery3 == null) {
        this.mapQuery3 = MapScreen.getInstance().getMap().getMapQuery();
    }
    // nothing to do when the player already occupies the requested seat
    if (vehicleId > 0 && playerId > 0) {
        // The vehicle is fetched this early only when both holders are null, so the occupant check
        // below can still run. If the caller passed a player holder but no vehicle holder, only
        // the player-side check below decides the early return. The repeated id tests are already
        // known to be true here.
        if (vehicle == null && vehicleId > 0 && player == null && playerId > 0) {
            vehicle = new ValueHolder<VehicleInstance>(mapQuery3.getVehicle(vehicleId));
        }

        // When neither holder was passed, only the vehicle's own occupant record can trigger this
        // return. The player-side check below is skipped because the player is not fetched until
        // later.
        if (vehicle != null && vehicle.value != null) {
            if (vehicle.value.findOccupant(playerId, position) != null) {
                // already in the vehicle
                return;
            }
        }
        if (player != null && player.value != null) {
            // This catches the case where the player records itself in this vehicle and seat even
            // though no vehicle holder was available. position is only dereferenced after the
            // vehicle id matches, so a null position still passes this point.
            if (player.value.getVehicle() != null && player.value.getVehicle().getVehicleEntity().getId() == vehicleId && position.equals(player.value.getSeat())) {
                // already in the vehicle
                return;
            }
        }

    }
    // get the vehicle/player if they were not provided
    if (vehicle == null && vehicleId > 0) {
        // This runs only if the early lookup above did not happen, so findVehicle is called at
        // most once per call.
        vehicle = new ValueHolder<VehicleInstance>(mapQuery3.getVehicle(vehicleId));
    }
    if (player == null && playerId > 0) {
        player = new ValueHolder<AbstractPlayer>();
        // The first lookup is tried before the plain id-keyed player map. The map is consulted
        // only when that lookup returns null. If both miss, the holder stays non-null with a null
        // value, which the branches below treat as "player not present locally".
        player.value = MapScreen.getInstance().getMap().findAIById(playerId, true);
        if (player.value == null) {
            player.value = MapScreen.getInstance().getMap().getRemotePlayers().get(playerId);
        }
    }
    // Seat mode. The missing-player case is tested before the missing-vehicle case, so when both
    // are missing only the player warning is logged. No seat change is made on any warning path.
    if (playerId > 0 && vehicleId > 0) {
        // From here on, player is never null: playerId > 0 guarantees the holder was created above
        // if the caller passed none. The same holds for vehicle with vehicleId > 0.
        if (player.value == null) {
            {
                // The vehicle is logged as the object when it was found, and as the bare id
                // otherwise.
                Log.warn(new String(new char[]{'C', 'a', (char) Math.abs(110), 'n',
                        (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(97L), 'd', 'd', ' ',
                        (char) Math.abs(111), 'c', (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(112.0),
                        (char) Math.abs(97), (char) Math.abs(110), 't', (char) (int) Math.abs(32.0F), 't',
                        (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(118.0F), 'e', 'h', 'i',
                        (char) Math.abs(99), (char) (int) Math.abs(108L), (char) Math.abs(101), ' ',
                        (char) (int) Math.abs(98L), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(97L),
                        'u', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), ' ',
                        (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(99L), (char) Math.abs(104), (char) (int) Math.abs(97.0), 'r', 'a',
                        (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
                        (char) Math.abs(100), (char) (int) Math.abs(111.0), 'e', (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111L), 't',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), (char) Math.abs(120),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F), 't', ' ', 'l',
                        (char) (int) Math.abs(111.0), (char) Math.abs(99), (char) (int) Math.abs(97.0), 'l', 'l',
                        'y', (char) Math.abs(32), '(', (char) (int) Math.abs(109.0), 'i',
                        (char) (int) Math.abs(103L), (char) Math.abs(104), 't', (char) (int) Math.abs(32L),
                        (char) Math.abs(110), (char) (int) Math.abs(111.0F), 't', ' ', (char) (int) Math.abs(104L),
                        (char) Math.abs(97), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'b',
                        (char) Math.abs(101), (char) (int) Math.abs(101L), (char) Math.abs(110), ' ',
                        (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(101.0F), 'd', ' ', 'y', (char) (int) Math.abs(101.0), 't',
                        (char) (int) Math.abs(41L), ',', (char) (int) Math.abs(32L), 'o', (char) Math.abs(99),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(112L),
                        (char) Math.abs(97), 'n', (char) Math.abs(116), ' ', 'I', (char) (int) Math.abs(68L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + playerId + new String(new char[]{']', (char) Math.abs(44), (char) (int) Math.abs(32.0F), 'v',
                        (char) Math.abs(101), (char) (int) Math.abs(104.0), (char) Math.abs(105), 'c', 'l', 'e',
                        (char) (int) Math.abs(32L), (char) Math.abs(91)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0F)}));
            }
        } else if (vehicle.value == null) {
            {
                // A player who is present while the vehicle is missing ends the call here, without
                // leaving any current vehicle.
                Log.warn(new String(new char[]{'C', 'a', (char) (int) Math.abs(110L), 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(100L), 'd', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(99.0), (char) Math.abs(99),
                        (char) (int) Math.abs(117L), (char) Math.abs(112), (char) Math.abs(97),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 't',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', 'h',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                        (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0),
                        (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(97), 'u',
                        (char) (int) Math.abs(115L), (char) Math.abs(101), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', 'c',
                        'l', (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'o',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(101), 'x', (char) (int) Math.abs(105.0F),
                        (char) Math.abs(115), 't', (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(111.0F), 'c', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(108.0), 'l', 'y', (char) (int) Math.abs(32.0F), (char) Math.abs(40),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(104.0F), 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L), 't', ' ', 'h',
                        (char) Math.abs(97), (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0),
                        (char) Math.abs(32), (char) Math.abs(98), 'e', (char) Math.abs(101), 'n',
                        (char) (int) Math.abs(32.0), 'a', 'd', (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(101.0F), 'd', ' ', (char) Math.abs(121), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(116.0F), (char) Math.abs(44), (char) (int) Math.abs(32L), 'o', 'c',
                        'c', (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0), (char) Math.abs(97), 'n',
                        't', ' ', (char) Math.abs(91)}) + player.value + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0F),
                        (char) Math.abs(32), 'v', (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), 'i',
                        'c', (char) Math.abs(108), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(73), 'D',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + vehicleId + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41.0)}));
            }
        } else if (!player.value.isDyingOrDead()) {
            // the player sits in another vehicle or in another seat of this one: leave it first
            if (player.value.getVehicle() != null && player.value.getVehicle().getVehicleEntity().getId() != vehicleId) {
                // The player sits in a different vehicle. It is taken out first, so the enter call
                // below starts from a player with no vehicle.
                Log.info(new String(new char[]{'V', (char) Math.abs(101), (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(105L), (char) Math.abs(99), 'l',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(99L), (char) Math.abs(117), 'p',
                        (char) (int) Math.abs(97L), 'n', 't', ' ', (char) (int) Math.abs(105L), 's',
                        ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) Math.abs(105),
                        'f', (char) (int) Math.abs(102.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(114L), (char) Math.abs(101), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) Math.abs(118),
                        (char) Math.abs(101), (char) (int) Math.abs(104L), 'i',
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'e', ' ',
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), (char) Math.abs(109), 'o', 't', 'e',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0), (char) Math.abs(111),
                        's', (char) (int) Math.abs(116.0), (char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), 'e', 'x', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116L), 'i', 'n', (char) (int) Math.abs(103.0F), ' ',
                        (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), 'c', 'l', 'e',
                        (char) (int) Math.abs(32L), '('}) + player.value.getSeat() + new String(new char[]{' ', (char) (int) Math.abs(45.0F), '>', ' '}) + position + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32L), 'c', 'h', (char) (int) Math.abs(97L), 'r', 'a',
                        (char) Math.abs(99), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), '['}) + player.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                // A failure to leave the old vehicle is swallowed and only logged at debug level.
                // The enter attempt below still runs in that case.
                try {
                    player.value.setIdle(false);
                } catch (Exception e) {
                    Log.debug(new String(new char[]{'E', (char) Math.abs(120), (char) (int) Math.abs(99.0F),
                            'e', 'p', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                            (char) Math.abs(119), (char) (int) Math.abs(104L), 'i', 'l',
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(117), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(100L), 'a', (char) (int) Math.abs(116.0),
                            (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(118.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(104L),
                            (char) (int) Math.abs(105L), (char) Math.abs(99), (char) Math.abs(108),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(111L), 'c', 'c', (char) Math.abs(117),
                            (char) Math.abs(112), (char) (int) Math.abs(97.0), 'n',
                            (char) (int) Math.abs(99.0F), (char) Math.abs(121),
                            (char) (int) Math.abs(44.0F), ' ', 'p', 'r', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(98L), 'a', (char) (int) Math.abs(98.0),
                            (char) (int) Math.abs(108.0F), 'y', ' ', (char) (int) Math.abs(111.0F), 'u',
                            (char) (int) Math.abs(116.0), ' ', 'o', 'f', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(101), 'r',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(112L), (char) (int) Math.abs(100L),
                            (char) Math.abs(97), 't', (char) (int) Math.abs(101.0),
                            (char) Math.abs(115), ' ', 'c', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(108L), 'l', (char) Math.abs(105), 'd',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103L), ':', (char) (int) Math.abs(32.0)}) + e);
                }
            } else if (vehicle.value.findOccupant(playerId, null) != null && vehicle.value.findOccupant(playerId, position) == null) {
                // This branch covers a player in the same vehicle at a different seat. The vehicle
                // reports the player as an occupant when asked without a position, but not at the
                // requested one. The player leaves and then re-enters at the new seat below. When
                // neither exit branch applies, for example a player listed in no vehicle, the code
                // goes straight to entering.
                Log.info(new String(new char[]{(char) (int) Math.abs(86.0), 'e', (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), (char) Math.abs(111), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L), 'p',
                        (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0), (char) Math.abs(115), (char) (int) Math.abs(32.0),
                        'c', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't',
                        (char) Math.abs(32), 'p', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(110.0F), ',', (char) Math.abs(32), 'e', 'x', 'i',
                        (char) Math.abs(116), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                        (char) (int) Math.abs(103L), ' ', 'v', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(104L), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                        (char) Math.abs(108), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32.0), '('}) + player.value.getSeat() + new String(new char[]{(char) Math.abs(32), '-', (char) (int) Math.abs(62.0),
                        ' '}) + position + new String(new char[]{(char) (int) Math.abs(41L),
                        (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(97.0F), 'r', 'a',
                        (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(101.0), 'r', ' ',
                        (char) (int) Math.abs(91.0F)}) + player.value + new String(new char[]{(char) (int) Math.abs(93L)}));
                // As above, an exit failure is only logged, and the re-entry still follows.
                try {
                    player.value.setIdle(false);
                } catch (Exception e) {
                    Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(120L),
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), 'p',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ',
                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(104L),
                            (char) (int) Math.abs(105L), (char) Math.abs(108),
                            (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(117L),
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103),
                            ' ', 'v', (char) Math.abs(101), 'h', 'i', (char) (int) Math.abs(99L), 'l',
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(111), (char) (int) Math.abs(99.0), 'c',
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(99.0), 'y', ',', (char) (int) Math.abs(32.0), 'p',
                            (char) (int) Math.abs(114.0), 'o', 'b', (char) (int) Math.abs(97.0F), 'b',
                            (char) Math.abs(108), (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(117.0), 't', ' ', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(102.0), ' ', (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0F), 'e',
                            (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(117.0F), 'p', 'd',
                            (char) (int) Math.abs(97L), (char) Math.abs(116),
                            (char) (int) Math.abs(101L), 's', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0F),
                            (char) Math.abs(100), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(58.0), ' '}) + e);
                }
            }
            // Example for seat mode: seatPlayerInVehicle(7, null, 3, SeatPosition.FRONT_LEFT,
            // null) with player 3 currently in vehicle 9. The player leaves vehicle 9 first and
            // then enters vehicle 7 as its driver.
            Log.debug(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F), 't', 'e',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(104L),
                    (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F), 'c',
                    't', 'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                    (char) Math.abs(101), (char) (int) Math.abs(110.0), 't', (char) Math.abs(101),
                    (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110.0F), 'g',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i', 'c',
                    (char) (int) Math.abs(108L), (char) Math.abs(101), ' ', '['}) + player.value + new String(new char[]{(char) (int) Math.abs(93L), ' ', (char) Math.abs(45),
                    (char) (int) Math.abs(62L), (char) (int) Math.abs(32.0F), '['}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
            // An exception while entering is logged at debug level only. The player may then be
            // left outside any vehicle if one of the exits above succeeded.
            try {
                // FRONT_LEFT is the driver's seat and goes through enterAsDriver, which gets no
                // seat argument. Every other position is entered as a passenger seat. position
                // must be non-null in seat mode, because equals is called on it here.
                if (position.equals(SeatPosition.FRONT_LEFT)) {
                    player.value.enterVehicleAsDriver(vehicle.value, null);
                } else {
                    player.value.enterVehicleAsPassenger(vehicle.value, position, null);
                }
            } catch (Exception e) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), 'x', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                        (char) (int) Math.abs(119.0), (char) (int) Math.abs(104L), 'i', 'l',
                        (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(117.0), 'p',
                        (char) (int) Math.abs(100.0), 'a', (char) (int) Math.abs(116L),
                        (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
                        ' ', 'v', (char) (int) Math.abs(101.0), 'h', (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(99L), 'c',
                        (char) (int) Math.abs(117.0F), 'p', (char) (int) Math.abs(97.0), 'n',
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) Math.abs(98),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(121L), (char) Math.abs(32), 'o',
                        'u', (char) (int) Math.abs(116L), ' ', (char) Math.abs(111), 'f', ' ',
                        (char) (int) Math.abs(111.0F), 'r', 'd', 'e', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(112.0F), 'd', 'a', 't', (char) Math.abs(101), 's',
                        (char) Math.abs(32), 'c', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(108L), 'i',
                        (char) (int) Math.abs(100.0), (char) Math.abs(105), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(58.0F), (char) Math.abs(32)}) + e);
            }
        } else {
            // The player is unavailable, so no exit or enter is attempted; only this warning is
            // logged.
            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'a', 'n', 'n',
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(100.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(111.0F), 'c', (char) Math.abs(99), 'u',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F),
                    (char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                    (char) (int) Math.abs(111L), ' ', 'v', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                    (char) (int) Math.abs(101.0), 'c', (char) Math.abs(97), (char) (int) Math.abs(117.0),
                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(32.0), 't', 'h', 'e',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), 'h', (char) Math.abs(97),
                    (char) (int) Math.abs(114L), (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), 'e',
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), (char) Math.abs(100),
                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) Math.abs(111), 'c',
                    (char) (int) Math.abs(99.0F), 'u', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(110.0), (char) Math.abs(116), (char) Math.abs(32),
                    (char) Math.abs(91)}) + player.value + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(101.0F), (char) Math.abs(104),
                    (char) Math.abs(105), (char) Math.abs(99), (char) (int) Math.abs(108.0), 'e',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93L)}));
        }
    }
    // Removal mode. vehicleId is zero or negative, so the vehicle was never looked up here. The
    // vehicle holder is null unless the caller passed one, which is why the log below also guards
    // against a null holder.
    if(playerId > 0&&vehicleId <=0)

    {
        // player is non-null here for the same reason as in seat mode: playerId > 0 made sure a
        // holder exists.
        if (player.value == null) {
            {
                // The player could not be found locally, so nothing is removed.
                Log.warn(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0), 'n',
                        'n', (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(111L), 'c', (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) Math.abs(97), 'n',
                        (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                        (char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(109.0), ' ',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105), 'c',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(98.0), (char) Math.abs(101), 'c', (char) Math.abs(97), 'u',
                        (char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(116), 'h',
                        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) Math.abs(99), 'h',
                        (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(99.0), 't', 'e', (char) (int) Math.abs(114.0F), ' ',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(111), (char) Math.abs(101), 's', ' ', 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120L), (char) Math.abs(105),
                        (char) (int) Math.abs(115.0), 't', (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(111L), 'c', (char) Math.abs(97), 'l', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(40.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), 'g', 'h', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(111L),
                        (char) Math.abs(116), (char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(32.0), 'b',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 'd', (char) Math.abs(100),
                        (char) Math.abs(101), (char) (int) Math.abs(100L), (char) Math.abs(32),
                        (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(116.0), ')',
                        (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                        'r', (char) (int) Math.abs(105.0), (char) Math.abs(118), (char) Math.abs(101),
                        (char) (int) Math.abs(114L), ' ', (char) Math.abs(73), 'D', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(91L)}) + playerId + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        } else if (player.value.getVehicle() == null) {
            // not in a vehicle, nothing to remove
        } else if (!player.value.isDyingOrDead()) {
            // The available player leaves its current vehicle. Which vehicle that is comes from
            // the player, not from vehicleId.
            Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), (char) Math.abs(109), 'o', 't',
                    (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(104L), 'a', (char) Math.abs(114), (char) (int) Math.abs(97.0),
                    (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(120.0), 'i', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(105.0), 'n', 'g', (char) Math.abs(32),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), 'h',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) Math.abs(108),
                    (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(91.0)}) + player.value + new String(new char[]{']', ' ', (char) (int) Math.abs(60.0F),
                    (char) (int) Math.abs(45.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + vehicleId + new String(new char[]{(char) Math.abs(93)}));
            // An exit failure is logged at debug level and otherwise ignored.
            try {
                player.value.setIdle(false);
            } catch (Exception e) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(69L), 'x', 'c', (char) Math.abs(101),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(105L), 'o', (char) Math.abs(110), (char) (int) Math.abs(32L),
                        (char) Math.abs(119), 'h', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) Math.abs(32),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0F), 'i', 'n', 'g', (char) Math.abs(32), 'v', 'e', 'h',
                        (char) (int) Math.abs(105.0F), 'c', (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'o',
                        (char) (int) Math.abs(99.0), 'c', (char) (int) Math.abs(117.0), 'p',
                        (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(121L), (char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), 'p', 'r', 'o', (char) (int) Math.abs(98.0),
                        (char) (int) Math.abs(97.0), (char) Math.abs(98), (char) Math.abs(108),
                        (char) Math.abs(121), ' ', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(117.0F), (char) Math.abs(116), (char) (int) Math.abs(32L),
                        (char) Math.abs(111), (char) Math.abs(102), (char) Math.abs(32),
                        (char) (int) Math.abs(111.0F), 'r', 'd', 'e', (char) Math.abs(114),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(112.0F), (char) Math.abs(100), (char) Math.abs(97), 't', 'e',
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'c',
                        (char) (int) Math.abs(111.0F), 'l', (char) (int) Math.abs(108.0F), 'i',
                        (char) Math.abs(100), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(58L), ' '}) + e);
            }
        } else {
            // An unavailable player is left in its vehicle, and only a warning is logged.
            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'a', 'n', (char) Math.abs(110),
                    (char) (int) Math.abs(111L), (char) Math.abs(116), ' ', (char) (int) Math.abs(114.0F),
                    (char) Math.abs(101), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0), 'u',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104L), (char) Math.abs(105),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0F), 'e', ' ', (char) Math.abs(98),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(101.0), (char) Math.abs(32),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F),
                    ' ', (char) Math.abs(99), 'h', 'a', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(116.0),
                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115.0F),
                    (char) Math.abs(32), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L), 'a', 'd',
                    (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(111), 'c', (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), 'a',
                    (char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(32.0F), '['}) + player.value + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(118), 'e', (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(99.0F),
                    'l', (char) (int) Math.abs(101.0), ' ', '['}) + (vehicle == null || vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0)}));
        }
    }

    // Seat-clearing mode, with no player given. The vehicle holder is non-null here, because
    // vehicleId > 0 made sure it was created above.
    if(
    playerId<=0&&vehicleId>0)
    {
        // A missing vehicle ends this mode with a warning, and no occupant is touched.
        if (vehicle.value == null) {
            Log.warn(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), (char) Math.abs(111), 't', ' ',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'm', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(118.0), 'e', ' ', (char) (int) Math.abs(111L), 'c',
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L), 'p', 'a',
                    (char) (int) Math.abs(110.0), 't', ' ', (char) (int) Math.abs(102L), (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i', 'c',
                    (char) Math.abs(108), (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(98.0),
                    (char) Math.abs(101), (char) Math.abs(99), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(117L), 's', (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104.0), 'i',
                    (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(101.0), (char) Math.abs(32), 'd',
                    (char) (int) Math.abs(111L), (char) Math.abs(101), (char) Math.abs(115),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F), 'o', 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) Math.abs(120),
                    (char) Math.abs(105), 's', 't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F),
                    (char) Math.abs(111), (char) (int) Math.abs(99.0F), (char) Math.abs(97), 'l',
                    (char) (int) Math.abs(108L), 'y', ' ', (char) Math.abs(40), 'm', 'i',
                    (char) (int) Math.abs(103.0), (char) Math.abs(104), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116L), (char) Math.abs(32), 'h', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                    (char) Math.abs(98), 'e', (char) (int) Math.abs(101.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(100.0), 'e', 'd', ' ', (char) (int) Math.abs(121L), 'e',
                    (char) (int) Math.abs(116.0F), ',', ' ', (char) (int) Math.abs(118L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), 'c', 'l',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) Math.abs(73),
                    (char) (int) Math.abs(68L), (char) (int) Math.abs(32.0), '['}) + vehicleId + new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41.0)}));
        } else {
            // Occupants are selected by position. Example: seatPlayerInVehicle(7, null, 0,
            // SeatPosition.FRONT_LEFT, null) takes out everyone that vehicle 7 lists at
            // FRONT_LEFT.
            List<AbstractPlayer> p = vehicle.value.getOccupantsAt(position);
            // A null list only produces a debug log; nothing is removed.
            if (p == null) {
                {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(109.0F), (char) Math.abs(111), (char) (int) Math.abs(118.0F),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g', (char) Math.abs(32),
                            (char) (int) Math.abs(111.0F), 'c', 'c', 'u', (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(97.0F), 'n', 't', (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(32L), (char) Math.abs(102), 'r', 'o', (char) Math.abs(109),
                            (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(101L), 'h', 'i', (char) Math.abs(99),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), 'b',
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                            (char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), 'e',
                            (char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(101.0), 'r',
                            (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
                            (char) Math.abs(111), (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), 'd', ' ',
                            (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), 's', 'p',
                            (char) Math.abs(101), (char) Math.abs(99), (char) Math.abs(105), (char) Math.abs(102), 'i',
                            (char) Math.abs(101), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 's', 'e',
                            (char) (int) Math.abs(97L), (char) Math.abs(116), ' ', 'p', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0), 'i',
                            (char) Math.abs(111), 'n', ' ', (char) (int) Math.abs(91.0F)}) + position + new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'v',
                            (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', 'c', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(91.0)}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }
            } else {
                for (AbstractPlayer pl : p) {
                    // Unavailable occupants stay seated and are reported one at a time. The loop
                    // carries on with the rest of the list.
                    if (pl.isDyingOrDead()) {
                        {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(67.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(109.0), 'o', 'v',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(111L), 'c', (char) Math.abs(99), (char) Math.abs(117),
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110L), 't', ' ', (char) Math.abs(102),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'm',
                                    (char) Math.abs(32), 'v', 'e', (char) Math.abs(104), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0), ' ',
                                    (char) Math.abs(98), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(97L), 'u', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(116.0F), 'h',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'c',
                                    (char) (int) Math.abs(104L), 'a', (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) Math.abs(116),
                                    (char) (int) Math.abs(101L), (char) Math.abs(114), (char) (int) Math.abs(32L), 'i',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(100),
                                    (char) Math.abs(101), (char) Math.abs(97), 'd', ',', (char) (int) Math.abs(32L),
                                    'o', 'c', (char) Math.abs(99), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(112.0), 'a', 'n', (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)}) + pl + new String(new char[]{']', ',', ' ', (char) Math.abs(118), 'e',
                                    (char) Math.abs(104), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), ' ',
                                    (char) (int) Math.abs(91L)}) + (vehicle.value == null ? vehicleId : vehicle.value) + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        }
                    } else {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), 'e', (char) (int) Math.abs(109.0F), 'o',
                                't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(99),
                                (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(114.0F), 'a',
                                (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) Math.abs(101),
                                (char) (int) Math.abs(120.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(116.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                (char) Math.abs(32), 'v', 'e', (char) (int) Math.abs(104.0), 'i',
                                (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32.0), '['}) + pl + new String(new char[]{']',
                                (char) (int) Math.abs(32.0F), (char) Math.abs(60), (char) (int) Math.abs(45L),
                                (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + vehicle.value + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                        // Each exit failure is logged and skipped, so one failing occupant does
                        // not stop the others from being removed.
                        try {
                            pl.setIdle(false);
                        } catch (Exception e) {
                            Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(120L),
                                    (char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(112L),
                                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(119),
                                    (char) (int) Math.abs(104.0F), 'i', 'l', (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(112),
                                    'd', (char) Math.abs(97), (char) Math.abs(116), (char) (int) Math.abs(105L),
                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'v', 'e',
                                    (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(99.0F),
                                    'l', 'e', (char) (int) Math.abs(32.0F), 'o', 'c', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(112L), 'a', (char) Math.abs(110),
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(121.0F), (char) Math.abs(44),
                                    ' ', 'p', (char) (int) Math.abs(114L), 'o', 'b', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0), 'y', ' ',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't', ' ',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                                    (char) Math.abs(100), (char) (int) Math.abs(101L), (char) Math.abs(114),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(100.0), 'a', 't',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(99), (char) Math.abs(111), 'l',
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), 'n',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(58.0),
                                    (char) (int) Math.abs(32.0)}) + e);
                        }
                    }
                }
            }
        }
    }

}

    private volatile PlayerRouteState activeDeal;

    /**
     * Only when the vehicle or its remote position is on screen is a softer strategy chosen;
     * otherwise it is teleported instantly.
     */
    private Route computeRemoteRoute(MapInstanceAbstract map, RemoteVehicleInfo vehicleInfo, VehicleInstance vehicle, Rectangle screenBounds) {
        VehicleInstance.RemotePositioningSyncStrategy strategy = VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_INSTANT;
        if (screenBounds != null
                && (screenBounds.intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight())
                || screenBounds.intersectsRectangle(vehicleInfo.getPosition().getRoundedX(), vehicleInfo.getPosition().getRoundedY(), vehicle.getWidth(), vehicle.getHeight()))) {
            // An override route must match the remote position far more closely (25 versus 250)
            // before the local route is kept.
            int maxDistance = vehicleInfo.isOverrideRoute() ? 25 : 250;

            if (vehicleInfo.getVehicleRouteId() != null && GeometryUtil.distance(vehicle.getX(), vehicle.getY(), vehicleInfo.getPosition().getX(), vehicleInfo.getPosition().getY()) < maxDistance) {
                //close to the remote position on a route: keep the driver's current route
                if (vehicle.getDriver() instanceof Navigable) {
                    // This return skips applyRemoteUpdate, so the vehicle is not moved towards the
                    // remote position at all.
                    return ((Navigable) vehicle.getDriver()).getRoute2();
                }
                return null;
            } else if (vehicleInfo.getPosition().getX() == vehicle.getX() && vehicleInfo.getPosition().getY() == vehicle.getY()
                    || !vehicle.isOnScreen()
                    || GeometryUtil.distance(vehicleInfo.getPosition().getX(), vehicleInfo.getPosition().getY(), vehicle.getX(), vehicle.getY()) < 300) {
                //no sync within 50 pixels on both axes, otherwise push towards the remote position
                strategy = Math.abs(vehicleInfo.getPosition().getX() - vehicle.getX()) <= 50 && Math.abs(vehicleInfo.getPosition().getY() - vehicle.getY()) <= 50 ? VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_NONE : VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_PUSH;
            } else {
                Log.debug("Using image repositioning for vehicle [" + vehicle + "]");
                //send animated positioning
                strategy = VehicleInstance.RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE;
            }
        }
        vehicle.applyRemoteUpdate(vehicleInfo, strategy);

        Route remoteRoute = null;
        if (vehicleInfo.getVehicleRouteId() != null) {
            Route mapRoute = map.getVehicleRoute(vehicleInfo.getVehicleRouteId());
            if (mapRoute != null) {
                int waypointCount = mapRoute.getWaypoints().size();
                int waypointsLeft = vehicleInfo.getVehicleRouteWaypointsLeft();
                // The range check keeps subList in bounds; 0 left gives an empty route.
                if (waypointsLeft >= 0 && waypointsLeft <= waypointCount) {
                    //only the waypoints the remote vehicle has left to drive
                    remoteRoute = new Route(mapRoute.getWaypoints().subList(waypointCount - waypointsLeft, waypointCount));
                    remoteRoute.setPedestrianRouteId(vehicleInfo.getVehicleRouteId());
                    remoteRoute.setPedestrianRouteReversed(Boolean.FALSE);
                } else {
                    Log.debug("Waypoints left [" + waypointsLeft + "] out of range for vehicle route [" + vehicleInfo.getVehicleRouteId() + "]");
                }
            } else {
                Log.debug("Unknown vehicle route [" + vehicleInfo.getVehicleRouteId() + "]");
            }
        }
        // Null when there is no route id, the id is unknown or the waypoint count is out of range.
        return remoteRoute;
    }

    private void settleTransfer(PlayerRouteState playerInfo, MultiplayerRemotePlayer remotePlayer, boolean silent) {
        // An amount of -1 means unset; these checks throw even on a deal that is already flagged.
        if (playerInfo.getIndex() == -1) {
            throw new IllegalStateException("No amount set on deal");
        }
        if (playerInfo.getState() == null) {
            throw new IllegalStateException("No item set on deal");
        }

        AbstractPlayer localPlayer = MapScreen.getInstance().getPlayer();

        // A flagged deal has already been completed, so it is only logged and nothing is
        // transferred twice.
        if (playerInfo.isFlagged()) {
            MapScreen.logException(new RuntimeException("Deal was already completed when finalizing deal"));
            return;
        }

        // Unit price times amount, e.g. 20 x 3 = 60.
        int remoteItemPrice = playerInfo.getState().getTypeId() * playerInfo.getIndex();

        // When the deal is active the local player is the sender.
        final AbstractPlayer sender = playerInfo.isActive() ? localPlayer : remotePlayer;
        final AbstractPlayer receiver = playerInfo.isActive() ? remotePlayer : localPlayer;

        playerInfo.getState().increaseStat(sender.getCharacter(), playerInfo.getIndex());

        sender.adjustStat(-remoteItemPrice);
        // Silent settlement skips both the session update and the local mission refresh.
        if (!silent) {
            if (getCurrentSession() != null) {
                sendMissionUpdate(getCurrentSession(), null, null, true);
            } else {
                //local update only
                MapScreen.getInstance().openScreen(null, false, true);
            }
        }
    }

    private void settleTransferAmount(PlayerRouteState playerInfo, MultiplayerRemotePlayer remotePlayer, int myPrice) {
        if (playerInfo.getIndex() == -1) {
            throw new IllegalStateException("No amount set on deal");
        }
        if (playerInfo.getState() == null) {
            throw new IllegalStateException("No item set on deal");
        }

        HumanPlayer localPlayer = MapScreen.getInstance().getPlayer();

        if (playerInfo.isFlagged()) {
            MapScreen.logException(new RuntimeException("Deal was already completed when finalizing deal"));
            return;
        }

        // Cleared only after validation passes; a throw or a flagged deal leaves activeDeal set.
        activeDeal = null;

        // Floored, e.g. 100 x 0.15 gives 15; no respect when myPrice is zero or negative.
        int respectReward = myPrice > 0 ? (int) Math.floor((myPrice * playerInfo.getState().getMultiplier())) : 0;
        int remoteItemPrice = playerInfo.getState().getTypeId() * playerInfo.getIndex();

        final AbstractPlayer sender = playerInfo.isActive() ? localPlayer : remotePlayer;
        final AbstractPlayer receiver = playerInfo.isActive() ? remotePlayer : localPlayer;

        // Respect goes to the remote profile when the deal is active, otherwise to the local
        // profile.
        final Profile playerProfile = playerInfo.isActive() ? remotePlayer.getProfile() : localPlayer.getProfile();

        // Taken before items and cash move, so netChange covers this whole settlement and the
        // mission update.
        int gcash = localPlayer.getProfile().getCash();
        playerInfo.getState().reduceStat(receiver.getCharacter(), playerInfo.getIndex());
        receiver.adjustStat(remoteItemPrice);

        playerProfile.setRespect(playerProfile.getRespect() + respectReward);

        if (!playerInfo.isActive()) {
            MapScreen.logMessage("Deal: [" + receiver + "] -> [" + sender + "], item [" + playerInfo.getState().getName() + "], amount = " + playerInfo.getIndex() + ", price = " + remoteItemPrice + ", respect earned by seller = " + respectReward);
        }

        // The same 1500 is the schedule delay and the holder passed to the task.
        final ValueHolder<Integer> finalRespectReward = new ValueHolder<>(Integer.valueOf(1500));
        new BonusRewardTask(this, receiver, playerInfo, finalRespectReward, sender, respectReward).scheduleIn(finalRespectReward.value);

        if (getCurrentSession() != null) {
            sendMissionUpdate(getCurrentSession(), null, null, true);
        } else {
            //local update only
            MapScreen.getInstance().openScreen(null, false, true);
        }

        int netChange = localPlayer.getProfile().getCash() - gcash;
        if (!playerInfo.isActive()) {
            if (localPlayer.getProfile().isOnlineDealer()) {
                // A drop in local cash is logged as the amount sold, then the local player is
                // cancelled.
                if (netChange < 0) {
                    MapScreen.logMessage("Product sold = " + (netChange * -1));
                    localPlayer.cancel();
                }
            }
        }
    }

    private volatile DealKey dealWatcher;

    private MessageDialog waitDialog;

    private MessageDialog alertDialog;

    private ChoiceDialog statusDialog;

    private QuantityDialog dealQuantityDialog;

    private ActionPanel notificationDialog;

    private MapInstanceAbstract.MapQueryAbstract mapQuery4;

    private void showDealDialog(final long dealId, final MultiplayerRemotePlayer player, TextElement.TextProfileLink profileLink, final Map<String, Integer> counts) {

        HumanPlayer localPlayer = MapScreen.getInstance().getPlayer();

        // The watcher captures both players' positions only when the deal is already active at
        // call time.
        if (activeDeal.isActive()) {
            dealWatcher = new DealKey(localPlayer.getX(), localPlayer.getY(), player.getX(), player.getY(), player.getEntityId());
        }

        /* Brief delay before showing the dialog. */

        new ScheduledTask() {

            @Override
            public void onTick() {

                // The deal may be cleared during the 500 ms delay; if so, the tick does nothing
                // and no dialog appears.
                if (activeDeal == null) {
                    return;
                }

                // Both players turn to face each other before either dialog is shown.
                MapScreen.getInstance().getPlayer().faceTowards(player);
                player.faceTowards(MapScreen.getInstance().getPlayer());

                // Activity is read again at tick time, so the branch follows the deal's state
                // after the delay, not at scheduling.
                if (activeDeal.isActive()) {

                    // hasProducts is true only when the bonus kilo entry exists and is above zero.
                    // A missing key counts as none.
                    final boolean hasProducts = counts.get(privabex.engine.client.domain.ProductType.productKiloBonus.getName()) != null
                            && counts.get(privabex.engine.client.domain.ProductType.productKiloBonus.getName()) > 0;

                    statusDialog = new ChoiceDialog(localPlayer, hasProducts, new CallbackParam<ProductType.BonusProduct>() {

                        @Override
                        public void perform(final ProductType.BonusProduct p) {

                            // This guard must run before the unboxing below. Unboxing a null
                            // Integer would throw a bare NullPointerException; this throws
                            // IllegalStateException carrying the counts map instead.
                            if (counts == null || counts.get(p.getName()) == null) {
                                throw new IllegalStateException(new String(new char[]{'E', 'r', 'r',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ',
                                        (char) (int) Math.abs(97.0F), (char) Math.abs(102), (char) Math.abs(116), 'e',
                                        (char) (int) Math.abs(114.0F), ' ', 'b', (char) (int) Math.abs(117.0), 'y',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) Math.abs(32),
                                        (char) Math.abs(99), 'h', (char) (int) Math.abs(111.0), 'o',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), 't',
                                        (char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(44.0),
                                        (char) (int) Math.abs(32.0), (char) Math.abs(97), (char) (int) Math.abs(118.0),
                                        (char) (int) Math.abs(97.0), 'i', 'l', (char) (int) Math.abs(97.0), 'b', 'l',
                                        (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(40.0)})
                                        + String.valueOf(counts) + new String(new char[]{(char) Math.abs(41), ' ',
                                        (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(97L), 'v', (char) Math.abs(97), 'i', 'l',
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(98L), (char) Math.abs(108),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) Math.abs(97),
                                        (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(117.0), 'n',
                                        (char) (int) Math.abs(116.0), ' ', (char) Math.abs(40)})
                                        + String.valueOf((Object) counts.get(p.getName()))
                                        + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(105.0), 's', ' ', 'n', (char) (int) Math.abs(117.0), 'l',
                                        (char) Math.abs(108)}));
                            }

                            int count = counts.get(p.getName());

                            // A positive deal limit caps the offered quantity; zero or below means
                            // no cap. For example, 12 held with limit 5 offers 5, and 12 held with
                            // limit 0 offers all 12.
                            final int amount = p.getPriority() > 0 ? Math.min(count, p.getPriority()) : count;

                            dealQuantityDialog = new QuantityDialog(p, amount, new CallbackParam<Integer>() {

                                @Override
                                public void perform(final Integer index) {

                                    // The chosen product and quantity are stored on the deal
                                    // before the request goes out. The request's total is index ×
                                    // unit amount, e.g. 4 × 25 = 100.
                                    activeDeal.setState(p);
                                    activeDeal.setIndex(index);

                                    // send deal request
                                    CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.DealBuyRequestFromBuyer(player.getEntityId(), dealId, p.getName(), index, index.intValue() * p.getAmount()));

                                    // The quantity dialog is removed before the wait dialog is
                                    // shown, so the two are never on screen together.
                                    dealQuantityDialog.removeFromScreen();

                                    waitDialog.addToScreen();
                                }
                            }) {

                                TimedDialog waitingNotice = new TimedDialog(new String(new char[]{'Y', (char) (int) Math.abs(111.0F), 'u',
                                        (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 'c',
                                        (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) Math.abs(114),
                                        (char) (int) Math.abs(121L), (char) Math.abs(32), (char) (int) Math.abs(109.0F),
                                        (char) Math.abs(97), (char) (int) Math.abs(120L), '.', ' '})
                                        + GameConstants.maxCarryAmount
                                        + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                                        'r', (char) Math.abs(111), (char) Math.abs(100), (char) Math.abs(117),
                                        (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) Math.abs(33)}),
                                        true);

                                @Override
                                protected void onCancel() {
                                    // Cancelling quantity selection aborts the whole deal, not
                                    // just this dialog.
                                    MultiplayerManager.this.abortDeal();
                                }

                                @Override
                                protected boolean canIncreaseTo(int index) {

                                    // Only consumable products count toward the carry limit. The
                                    // check is index × unit amount + amount already carried. For
                                    // example, 3 × 10 + 5 = 35 is refused whenever maxCarryAmount
                                    // is below 35.
                                    if (p.isConsumable() && index * p.getAmount() + MapScreen.getInstance().getPlayer().getProfile().getDrugs() > GameConstants.maxCarryAmount) {

                                        // The notice is added only if it is not already showing,
                                        // so repeated refused amounts do not stack copies.
                                        if (!waitingNotice.isActive()) {
                                            waitingNotice.addToScreen();
                                        }

                                        return false;
                                    }

                                    return true;
                                }

                            };

                            dealQuantityDialog.addToScreen();
                        }
                    });

                    statusDialog.addToScreen();

                } else {

                    // Any earlier waiting dialog is dismissed first, so only the latest one is
                    // kept in alertDialog.
                    if (alertDialog != null) {
                        alertDialog.removeFromScreen();
                    }

                    MessageDialog dialog = new MessageDialog(new StackLayout(new TextElement(
                            TextElement.component(new String(new char[]{(char) (int) Math.abs(87L),
                            'a', (char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) Math.abs(102),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), ' '})), profileLink,
                            TextElement.component(new String(new char[]{(char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(46.0), '.', (char) (int) Math.abs(46.0F)})))),
                            true, new Callback() {

                        @Override
                        public void perform() {
                            // Closing the waiting dialog aborts the deal.
                            MultiplayerManager.this.abortDeal();
                        }
                    });
                    dialog.setInteractive(true);

                    alertDialog = dialog;

                    alertDialog.addToScreen();
                }
            }
        }.scheduleIn(500);
    }

    public static MultiplayerManager getInstance() {
        return instance;
    }

    /**
     * Resolution order is local player, then AI players, then remote players. At each step either
     * the id or the alternate id may match, and the first match wins. An id of zero or below
     * returns null without logging. An unmatched positive id logs a warning and returns null.
     */
    public static AbstractPlayer findPlayerById(final long playerId) {

        AbstractPlayer player = MapScreen.getInstance().getPlayer();

        MapInstanceAbstract map = MapScreen.getInstance().getMap();

        if (playerId > 0) {

            // Only when the local player matches neither id is it replaced by a search result.
            if (player.getCharacter().getId() != playerId && player.getCharacter().getUnpersistedId() != playerId) {

                player = null;

                for (AI item : map.getAis()) {
                    if (item.getCharacter().getId() == playerId || item.getCharacter().getUnpersistedId() == playerId) {
                        player = item;
                        break;
                    }
                }

                if (player == null) {
                    for (RemotePlayerAbstract item : map.getRemotePlayers().values()) {
                        if (item.getCharacter().getId() == playerId || item.getCharacter().getUnpersistedId() == playerId) {
                            player = item;
                            break;
                        }
                    }
                }
            }

            if (player == null) {

                Log.warn(new String(new char[]{(char) Math.abs(67), 'h', (char) (int) Math.abs(97.0F), 'r',
                        (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114L), ' ', 'n', 'o', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), (char) Math.abs(111),
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F), 's', 'i',
                        (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F)}) + playerId + new String(new char[]{' ',
                        '(', 'h', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0),
                        'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), ' ', 'i', 'd', (char) Math.abs(32), (char) (int) Math.abs(61.0),
                        (char) Math.abs(32)}) + MapScreen.getInstance().getPlayer().getCharacter().getId()
                        + new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0), 'e', 'r', 's',
                        (char) (int) Math.abs(105L), 's', 't', 'e', (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0), 'i', (char) Math.abs(100), '='})
                        + MapScreen.getInstance().getPlayer().getCharacter().getUnpersistedId()
                        + new String(new char[]{(char) (int) Math.abs(41.0F)}));
            }
        } else {
            player = null;
        }

        return player;
    }

    /**
     * The local player is matched on getPlayerId only, and remote players by map key. Anything
     * else goes to the map's own lookup with true as its second argument.
     */
    final AbstractPlayer resolvePlayer(final long id, final HumanPlayer player, final MapInstanceAbstract map) {

        if (id == player.getEntityId()) {
            return player;
        }

        if (map.getRemotePlayers().keySet().contains(id)) {
            return map.getRemotePlayers().get(id);
        }

        return map.findAIById(id, true);
    }

    /**
     * When checkView is false, only AI inside some human player's viewport box is collected. When
     * it is true, every AI passes the viewport test. In both cases the type and state filters
     * below still apply.
     */
    private HashSet<RemotePedestrianInfo> collectNearbyPedestrians(final boolean checkView) {

        MapInstanceAbstract map = MapScreen.getInstance().getMap();

        // A HashSet keeps only one entry per equal RemotePedestrianInfo.
        HashSet<RemotePedestrianInfo> nearbyPedestrians = new HashSet<RemotePedestrianInfo>();

        List<Rectangle> playerViewports = null;

        /* Assemble list of player viewports. */
        if (!checkView) {

            playerViewports = new ArrayList<Rectangle>();

            // The box is 1600 × 1120 with offsets 800 and 560, which are half its width and
            // height. For example, a centre at 2000/1000 gives a box starting at 1200/440.
            int playerX = MapScreen.getInstance().getPlayer().getCenterX2() - 800;
            int playerY = MapScreen.getInstance().getPlayer().getCenterY2() - 560;

            playerViewports.add(new Rectangle(playerX, playerY, 1600, 1120));

            for (RemotePlayerAbstract player : map.getRemotePlayers().values()) {

                // Remote humans without a remote profile contribute no viewport. Other remote
                // player types are never considered.
                if (player instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) player).getProfile() != null) {

                    playerX = player.getCenterX2() - 800;
                    playerY = player.getCenterY2() - 560;

                    playerViewports.add(new Rectangle(playerX, playerY, 1600, 1120));
                }
            }
        }

        /* Include pedestrians in player viewport. */
        nextAi:
        for (AI ai : map.getAis()) {

            // AI in a vehicle is never collected.
            if (ai.getVehicle() != null) {
                continue;
            }

            if (!checkView) {

                boolean visible = false;

                for (Rectangle view : playerViewports) {

                    if (view.containsRectangle(ai.getBounds())) {
                        visible = true;
                        break;
                    }
                }

                if (!visible) {
                    continue nextAi;
                }
            }

            if (ai instanceof Pedestrian) {

                Pedestrian pedestrian = (Pedestrian) ai;

                // Pedestrians are sent only if they may spawn remotely and are not occupied.
                if (pedestrian.canSpawnRemote() && !pedestrian.isHidden()) {
                    nearbyPedestrians.add(createRemotePedestrianInfo(pedestrian));
                }
            }

            if (ai instanceof Enemy) {

                // Leader and dismissed gangsters are always skipped, as is any engaged enemy.
                if (ai instanceof Gangster && (((Gangster) ai).isLeaderGangster() || ((Gangster) ai).isDismissed())) {
                    continue;
                }

                if (((Enemy) ai).isEngaged()) {
                    continue;
                }

                /* Busy anchored gangsters are always included, others only when free or anchored. */
                boolean isBusyAnchoredGangster = ai instanceof Gangster && ((Gangster) ai).getAnchorPosition() != null && ((Gangster) ai).isInHomePosition();

                // An occupied enemy is still included when it is a gangster with an anchor
                // position. An unoccupied enemy is always included.
                if (isBusyAnchoredGangster
                        || !((Enemy) ai).isOccupied() || (ai instanceof Gangster && ((Gangster) ai).getAnchorPosition() != null)) {
                    nearbyPedestrians.add(createRemotePedestrianInfo((Enemy) ai));
                }

            }

        }

        // The count is logged only in viewport mode.
        if (!checkView) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), 'n', (char) Math.abs(99),
                    (char) (int) Math.abs(108.0), 'u', (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L), 'n',
                    'g', (char) (int) Math.abs(32.0)}) + nearbyPedestrians.size()
                    + new String(new char[]{(char) (int) Math.abs(32.0F), 'A', 'I', (char) Math.abs(32),
                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(97L), 't', (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(40.0), (char) (int) Math.abs(111.0F), 'u',
                    (char) (int) Math.abs(116L), (char) Math.abs(32), 'o', 'f', ' '}) + map.getAis().size()
                    + new String(new char[]{(char) Math.abs(41)}));
        }

        return nearbyPedestrians;
    }

	private String localName;

	// Handles one incoming message from the other party of a player-to-player deal.
	private void handleDealMessage(final DealParticipantMessage message)
	{	
		Log.debug(new String(new char[]{(char) (int) Math.abs(72L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(110.0), (char) Math.abs(100), 'l', (char) Math.abs(105), (char) Math.abs(110),
                (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), (char) Math.abs(101),
                (char) Math.abs(97), (char) Math.abs(108), ' ', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F), 't', 'e',
                'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                (char) (int) Math.abs(115L), (char) Math.abs(115), 'a', 'g', 'e', (char) Math.abs(58),
                (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + message
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
		
		
		HumanPlayer player = MapScreen.getInstance().getPlayer();
		MapInstanceAbstract mapInstance = MapScreen.getInstance().getMap();

		
		// Messages naming a different other party than the local player are dropped without reply.
		if(message.getOtherPartyId() != player.getEntityId())
		{
			return;
		}
		
		
		// With no open deal, only DealStartRequestFromBuyer can open one. Any other deal message
		// is logged and dropped.
		if(activeDeal == null && !(message instanceof DealStartRequestFromBuyer))
		{
			Log.debug(new String(new char[]{'G', (char) (int) Math.abs(111.0), 't', (char) Math.abs(32), 'd', 'e',
                    (char) Math.abs(97), 'l', (char) (int) Math.abs(32L), (char) Math.abs(114), 'e',
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), 'e', 'd',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(115),
                    (char) (int) Math.abs(115L), 'a', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), ' ',
                    (char) (int) Math.abs(98.0), (char) Math.abs(117), (char) (int) Math.abs(116.0F), ' ',
                    (char) (int) Math.abs(110L), (char) Math.abs(111), ' ', (char) Math.abs(100),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(114L), 'e', (char) Math.abs(115),
                    (char) (int) Math.abs(115L), (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                    (char) (int) Math.abs(103L), 'n', (char) (int) Math.abs(111L), 'r', 'i',
                    (char) (int) Math.abs(110.0F), 'g'}));
			return;
		}
		else if(activeDeal != null && message.getDealId() != activeDeal.getCreatedTime())
		{
			// A message for a different deal arrived while one is open. If its sender matches the
			// open deal's getExpiryTime() value, the open deal is cancelled and the new message is
			// handled as a fresh start. Any other sender gets a DealAbortBusy for its own deal id,
			// and the open deal is left untouched.
			if(activeDeal.getExpiryTime() == ((CometMessagePlayer) message).getMultiplayerId())
			{
				cancelDeal(true);
			}
			else
			{
				CometMessageSender.getInstance().sendMessage(new DealAbortBusy(((CometMessagePlayer) message).getMultiplayerId(),message.getDealId()));
				return;
			}
		}else
		{
			// This branch covers a start request with no open deal and every message of the open
			// deal. Each time, the deal ends if the local player is drawing or armed. If the map
			// is idle, the sender is told this side is busy.
			if(player.isDrawing() || player.isArmed())
			{
				abortDeal();
				return;
			}
			if(PrivabexEngineCoreLoader.getInstance().isGameSuspended())
			{
				CometMessageSender.getInstance().sendMessage(new DealAbortBusy(((CometMessagePlayer) message).getMultiplayerId(),message.getDealId()));
				return;				
			}
		}
		
		// The remote player is looked up by the sender's multiplayer id, and the handler cannot
		// continue without it.
		final MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) mapInstance.getRemotePlayers().get(((CometMessagePlayer) message).getMultiplayerId());
				
		if(remotePlayer == null)
		{
			throw new IllegalStateException(new String(new char[]{'O', (char) Math.abs(116),
                    (char) (int) Math.abs(104.0F), (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
                    (char) Math.abs(112), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), 't',
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'e', 'a', 'l',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(102), 'o', (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), 'a', 'm',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'm', 'o', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101L), ' ', 'p', (char) (int) Math.abs(108.0F), 'a', (char) Math.abs(121),
                    (char) (int) Math.abs(101.0), (char) Math.abs(114), 's', (char) Math.abs(32),
                    (char) (int) Math.abs(40.0)}) + activeDeal.getExpiryTime() + new String(new char[]{(char) (int) Math.abs(41L)})); 
		}
		
		TargetInfo target;
		// The profile link points at the current session's end target only when that target is
		// this remote player. Otherwise it points at the remote player's own mission start target.
		if(getCurrentSession() == null || getCurrentSession().getEndTarget().getProfileId() != remotePlayer.getEntityId())
		{
			target = remotePlayer.getMission().getStartTarget();
		}
		else
		{
			target = getCurrentSession().getEndTarget();
		}
		
		final TextElement.TextProfileLink profileLink = new TextElement.TextProfileLink(target);
		
		if(activeDeal != null)
		{
			// Each message of an open deal stamps the deal's departure time with the current time.
			activeDeal.setDepartureTime(System.currentTimeMillis());
		}
		
		if(message instanceof DealStartRequestFromBuyer)
		{
		    final long dealId = ((DealStartRequestFromBuyer) message).getDealId();

		    final Position requestedPosition = ((DealStartRequestFromBuyer) message).getRequestedSellerPosition();
		    
		    if(player.getProfile().getCash() < 100)
		    {
	            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(101.0), (char) Math.abs(115), (char) (int) Math.abs(32L), 'n',
                        (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(104.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(32.0), 'e',
                        (char) (int) Math.abs(110.0F), (char) Math.abs(111), (char) (int) Math.abs(117.0F), 'g',
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(117L), 'c', 't', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'e', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), (char) Math.abs(114), 'm', 'i',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(114), 'u', (char) (int) Math.abs(103.0), ' ',
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(114.0), (char) Math.abs(101),
                        (char) (int) Math.abs(106L), (char) (int) Math.abs(101.0F), 'c', (char) Math.abs(116),
                        (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103L)}));
			    CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, DealStartRejectFromSeller.REASON_UNREADY));
			    new TimedDialog(new TextElement(profileLink,
                        TextElement.component(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(105L), 's',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                        ' ', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), 'a', ' ', (char) Math.abs(100), (char) Math.abs(101),
                        (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(32.0F), 'b', 'u', 't',
                        (char) (int) Math.abs(32L), 'y', (char) Math.abs(111), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'o', (char) Math.abs(32),
                        (char) Math.abs(110), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 'e',
                        'n', 'o', (char) Math.abs(117), (char) Math.abs(103), 'h', (char) (int) Math.abs(32.0), 'p',
                        'r', (char) (int) Math.abs(111.0F), 'd', 'u', (char) Math.abs(99), 't',
                        (char) (int) Math.abs(46.0)}))), true).addToScreen();
		    }
		    else if(GeometryUtil.distance(player.getX(), player.getY(), requestedPosition.getRoundedX(), requestedPosition.getRoundedY()) > 300)
		    {
		        // Requests farther than 300 units from the seller's current position are rejected
		        // with code 200.
		        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                            (char) (int) Math.abs(108.0), 'l', (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(32),
                            (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(32L), 'f', 'a', (char) (int) Math.abs(114.0F), ' ', 'f',
                            (char) Math.abs(114), 'o', (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(104.0), (char) Math.abs(101), (char) (int) Math.abs(32L),
                            (char) Math.abs(112), (char) (int) Math.abs(111L), 's', 'i', 't',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n', ' ',
                            (char) (int) Math.abs(116.0F), 'h', (char) (int) Math.abs(101L), ' ',
                            (char) (int) Math.abs(98L), 'u', 'y', (char) Math.abs(101), 'r', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), (char) Math.abs(105),
                            (char) (int) Math.abs(110L), 'k', (char) (int) Math.abs(115L), (char) Math.abs(32), 'h',
                            'e', ' ', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'f', 'o', 'r',
                            (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                            'f', 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(109.0),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(103.0), (char) Math.abs(32),
                            (char) Math.abs(100), (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0), (char) Math.abs(114),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(106.0F), 'e',
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
                            'n', (char) (int) Math.abs(103L)}));
    	        CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, DealStartRejectFromSeller.REASON_UNREADY));
		    }
            else if(!MapScreen.getInstance().getMap().getMapQuery().isInOutOfBoundsArea(requestedPosition.getRoundedX()+player.getBoundingBox().getMinX2(), requestedPosition.getRoundedY()+player.getBoundingBox().getMinY2(), player.getBoundingBox().getWidth(), player.getBoundingBox().getHeight(), true, player, null)
                    && !mapInstance.isOutsideBounds(requestedPosition.getRoundedX()+player.getBoundingBox().getMinX2(), requestedPosition.getRoundedY()+player.getBoundingBox().getMinY2(), player.getBoundingBox().getWidth(), player.getBoundingBox().getHeight()))
		    {
	            // Reached only when the requested spot is neither path-blocked nor area-blocked
	            // for the player's bounding box. The deal opens in the unpaused state.
	            activeDeal = new PlayerRouteState(dealId, ((DealStartRequestFromBuyer) message).getMultiplayerId(), false);
	            	            
			    notificationDialog = new ActionPanel(profileLink, new Callback(){

					@Override
					public void perform()
					{
						// The panel can be answered after the deal was cancelled elsewhere. A null
						// activeDeal means there is nothing left to accept.
						if(activeDeal == null)
						{
							return;
						}
						Log.debug(new String(new char[]{(char) (int) Math.abs(66.0), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(121.0), 'e', 'r', ' ', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F),
                                    (char) (int) Math.abs(117.0), 'e', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(100.0F), ' ',
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'l',
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(114), ' ',
                                    (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ', 'm',
                                    (char) (int) Math.abs(111L), (char) Math.abs(118), 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(32), 'p',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105L), 't', (char) Math.abs(105),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                    '['}) + String.valueOf(requestedPosition) + new String(new char[]{']', (char) (int) Math.abs(44.0F),
                                    ' ', (char) (int) Math.abs(99.0F), 'u', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(114L), 'e', 'n', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0), 'p', (char) Math.abs(111),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 't',
                                    (char) (int) Math.abs(105L), (char) Math.abs(111), 'n', (char) Math.abs(32),
                                    (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(91L)}) + MapScreen.getInstance().getPlayer().getX()
                                    + new String(new char[]{(char) (int) Math.abs(47.0)})
                                    + MapScreen.getInstance().getPlayer().getY()
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
		                // Walking starts only when both coordinates differ from the requested
		                // position. If either coordinate already matches, the player turns in
		                // place and reports the position at once.
		                if(MapScreen.getInstance().getPlayer().getX() != requestedPosition.getRoundedX() && MapScreen.getInstance().getPlayer().getY() != requestedPosition.getRoundedY())
		                {
	                        // The waypoint is the requested position offset by the player's center
	                        // values. Obstacles are ignored because the spot was already checked
	                        // as reachable when the request arrived.
	                        final Route route = new Route(Arrays.asList(new WayPoint(requestedPosition.getRoundedX() + MapScreen.getInstance().getPlayer().getBoundsCenterX(), requestedPosition.getRoundedY() + MapScreen.getInstance().getPlayer().getCenterOffsetY())));
	                        route.setIgnoreObstacles(true);
	                        route.setCompletionCallback(new Callback(){
								@Override
								public void perform()
								{
									// The walk can finish after the deal was cancelled. In that
									// case no arrival is reported.
									if(activeDeal != null)
									{ 
										MapScreen.getInstance().getPlayer().turnTo(((DealStartRequestFromBuyer) message).getRequestedSellerOrientation());
										
										// Paused marks this side as standing at its deal spot. The
										// buyer's DealStartPositionReached handler reads this flag
										// to decide whether both sides are ready.
										activeDeal.setPaused(true);
										CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), dealId));
						               
							        }
								}});
	                        MapScreen.getInstance().getPlayer().setRoute(route);
		                }
		                else
		                {
							MapScreen.getInstance().getPlayer().turnTo(((DealStartRequestFromBuyer) message).getRequestedSellerOrientation());
							
		                    
		                    activeDeal.setPaused(true);
		                    
							CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), dealId));
		               
		                }
						
						
						// Item counts come from the seller's cash at the moment of accepting,
						// using integer division. For example, cash 2,350 offers 23 of
						// productBonus and 2 of productKiloBonus. Cash of 100 to 999 offers 0 of
						// productKiloBonus.
						Map<String,Integer> counts=new HashMap<String,Integer>();
		                counts.put(ProductType.productBonus.getName(), MapScreen.getInstance().getPlayer().getProfile().getCash() / 100);
		                counts.put(ProductType.productKiloBonus.getName(), MapScreen.getInstance().getPlayer().getProfile().getCash() / 1000);
		                // In the walking branch this accept is sent right after the route starts,
		                // before arrival. In the turn-in-place branch it follows
		                // DealStartPositionReached.
		                CometMessageSender.getInstance().sendMessage(new DealStartAcceptFromSeller(remotePlayer.getEntityId(), dealId, counts));
		                
					}
	        	
	            }, new Callback(){

					@Override
					public void perform()
					{

				        // Code 100 tells the buyer the seller declined. The local deal ends right
				        // after.
				        CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, DealStartRejectFromSeller.REASON_DECLINED));
						cancelDeal(true);
					}
	            	
	            });
		        notificationDialog.addToScreen();
		    }
		    else
		    {
                Log.debug(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(104L), 'e',
                            (char) Math.abs(32), (char) Math.abs(98), (char) (int) Math.abs(117L), 'y',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ',
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(113L),
                            (char) Math.abs(117), (char) Math.abs(101), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116.0), 'e', (char) Math.abs(100), ' ', (char) Math.abs(100),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), 'l', (char) Math.abs(32), 'w',
                            (char) Math.abs(105), (char) Math.abs(116), (char) (int) Math.abs(104L), ' ',
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
                            (char) Math.abs(32), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), ' ', 'i',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0F), 'a',
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F),
                            ' ', (char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), 'o',
                            (char) Math.abs(110), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(106.0), 'e', 'c',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103.0)}));
                // A blocked requested spot is rejected with code 200, like the cash and distance
                // cases.
                CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, DealStartRejectFromSeller.REASON_UNREADY));
            }
		}
		else if(message instanceof DealStartAcceptFromSeller)
		{
			waitDialog.removeFromScreen();
		    // The seller's offered counts are kept on the deal for the dialog that opens once both
		    // sides are in position.
		    activeDeal.setCounts(((DealStartAcceptFromSeller) message).getAvailableItems());
		    Log.debug(new String(new char[]{'S', 'e', 'l', (char) Math.abs(108), (char) Math.abs(101), 'r',
                    (char) Math.abs(32), 'a', (char) (int) Math.abs(99L), 'c', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(112.0F), 't', (char) Math.abs(101), 'd', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(100), 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), ',', ' ',
                    (char) (int) Math.abs(109L), 'o', 'v', 'i', (char) (int) Math.abs(110.0), 'g',
                    (char) (int) Math.abs(32L), 'i', 'n', (char) (int) Math.abs(116.0), 'o', (char) (int) Math.abs(32L),
                    (char) Math.abs(112), (char) (int) Math.abs(111.0), 's', 'i', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                    (char) Math.abs(44), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'u',
                    (char) (int) Math.abs(114.0), 'r', 'e', (char) (int) Math.abs(110.0), 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91L)})
                    + player.getX() + new String(new char[]{(char) Math.abs(47)}) + player.getY()
                    + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(44L), ' ',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' ', '['})
                    + activeDeal.getRoute() + new String(new char[]{(char) (int) Math.abs(93L)}));
		    activeDeal.getRoute().setCompletionCallback(new Callback(){
				@Override
				public void perform()
				{
					if(activeDeal == null)
					{
						return;
					}
			        // The buyer turns from its own position toward the deal's stored position
			        // before reporting arrival.
			        MapScreen.getInstance().getPlayer().turnTo(Orientation.between(MapScreen.getInstance().getPlayer().getX(), MapScreen.getInstance().getPlayer().getY(), activeDeal.getPosition().getRoundedX(), activeDeal.getPosition().getRoundedY(),MapScreen.getInstance().getPlayer().getOrientation()));
			        CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), activeDeal.getCreatedTime()));
			        activeDeal.setPaused(true);
			        
		        	// the other party already reported reaching its position
		        	if(activeDeal.isEngaged())
			        {
			        	showDealDialog(activeDeal.getCreatedTime(), remotePlayer, profileLink, activeDeal.getCounts());
			        }
		        	
				}});
	        player.setRoute(activeDeal.getRoute());
		   				    
		}
		else if(message instanceof DealStartRejectFromSeller)
		{
		    // Code 200 is sent by the seller when the deal cannot start: too little cash, too far
		    // away, or a blocked spot. Code 100 is sent when the seller declines. Any other code
		    // throws.
		    final int rejectCode = ((DealStartRejectFromSeller) message).getReason();
		    Widget widget;
		    if(rejectCode==DealStartRejectFromSeller.REASON_UNREADY)
		    {
		        widget = new TimedDialog(new TextElement(profileLink,
                            TextElement.component(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119.0F), 'a',
                            (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L), ' ', 'r',
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(121L), (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                            (char) Math.abs(119), (char) Math.abs(97), 'i', (char) Math.abs(116), ' ',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(116), '.'}))),true, new Callback(){

					@Override
					public void perform()
					{
						// The deal is cancelled only when the timed dialog closes, so activeDeal
						// stays set while it is on screen.
						cancelDeal(true);			
					}});
		    }
		    else if(rejectCode==DealStartRejectFromSeller.REASON_DECLINED)
		    {
		        widget=new TimedDialog(new TextElement(TextElement.component(new String(new char[]{'D', 'e',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(106L),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) Math.abs(121), ' '})),
                            profileLink, TextElement.component(new String(new char[]{(char) Math.abs(33)}))),true, new Callback(){

					@Override
					public void perform()
					{
						cancelDeal(true);			
					}});
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(85.0),
                                (char) (int) Math.abs(110.0), 'r', 'e', (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(111.0), (char) Math.abs(103), 'n', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(100.0), (char) Math.abs(32),
                                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(111L), 'n', ' ',
                                (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(32L),
                                (char) Math.abs(115), 'e', (char) (int) Math.abs(108.0F), (char) Math.abs(108),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), (char) Math.abs(32), 'r',
                                (char) (int) Math.abs(101L), 'j', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), 'i', 'o',
                                (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(91L)}) + rejectCode
                                + new String(new char[]{(char) Math.abs(93)}));
		    }
	        widget.addToScreen();
		    
		}
		else if(message instanceof DealStartPositionReached)
		{
			activeDeal.setEngaged(true);
			// this side has already reached its own position
			if(activeDeal.isPaused())
			{
				showDealDialog(activeDeal.getCreatedTime(), remotePlayer, profileLink, activeDeal.getCounts());
			}
		}
		else if(message instanceof DealBuyRequestFromBuyer)
		{
		    String itemName = ((DealBuyRequestFromBuyer)message).getItemName();
		    ProductType.BonusProduct product;
		    // Only productBonus and productKiloBonus can be bought. Any other item name throws.
		    if(itemName.equals(ProductType.productBonus.getName()))
		    {
		        product = ProductType.productBonus;
		    }
		    else if(itemName.equals(ProductType.productKiloBonus.getName()))
		    {
		        product = ProductType.productKiloBonus;
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(85.0F),
                                    (char) (int) Math.abs(110.0), 'r', 'e', (char) (int) Math.abs(99.0F), 'o',
                                    (char) (int) Math.abs(103.0), 'n', (char) (int) Math.abs(105.0F), 'z',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), ' ',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(32.0), 'n', 'a',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), ' ', (char) Math.abs(91)})
                                    + itemName + new String(new char[]{(char) Math.abs(93)}));
		    }
		    final int units = ((DealBuyRequestFromBuyer)message).getUnits();
		    // Units must be positive, and units times the product amount must fit in an int. The
		    // product is computed in long so the test cannot overflow itself. For example, an
		    // amount of 1,000 with 3,000,000 units gives 3,000,000,000, which is above
		    // Integer.MAX_VALUE and is rejected. Later products of index and amount for this deal
		    // rely on this bound.
		    if(units <= 0 || (long) units * product.getAmount() > Integer.MAX_VALUE)
		    {
		        throw new IllegalArgumentException("Invalid unit count [" + units + "]");
		    }
		    // The deal state keeps the product in state, the unit count in index, and the seller's
		    // spot (where it stands for the deal) in position. The accept callback and DealBuyFinalize read them
		    // back from there.
		    activeDeal.setState(product);
		    activeDeal.setIndex(units);
		    activeDeal.setPosition(player.getPosition());
			// alertDialog is registered here and shown once the seller accepts. It is removed when
			// DealBuyFinalize arrives.
			WindowManager.getInstance().open( alertDialog);
			dialog2=new ConfirmDialog(target, null, product, units, product.getTypeId(), product.getName()){

				@Override
				protected void onAccept()
				{
					settleTransfer(activeDeal, remotePlayer, false);
					Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101), 'l',
                                    (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 'c',
                                    (char) (int) Math.abs(99.0), 'e', 'p', (char) (int) Math.abs(116L), 'i', 'n', 'g',
                                    (char) (int) Math.abs(32.0F), 'd', 'e', (char) (int) Math.abs(97.0F), 'l', ',',
                                    (char) Math.abs(32), (char) (int) Math.abs(115.0), (char) Math.abs(101), 'n',
                                    (char) (int) Math.abs(100.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(115.0F), 'p', 'o', 'n', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(101.0)}));
					removeFromScreen();
					alertDialog.addToScreen();

			        // Response code 100 means accepted and 200 means declined. Both carry the unit
			        // count and units times product amount; for example, 3 units of amount 100
			        // send 300.
			        CometMessageSender.getInstance().sendMessage(new DealSellResponseFromSeller(remotePlayer.getEntityId(), activeDeal.getCreatedTime(), DealSellResponseFromSeller.ACCEPTED, units, activeDeal.getState().getAmount() * units));
				}
				
				@Override
				protected void onDecline()
				{
					// The decline still carries units and amount so both responses share one
					// message shape.
					CometMessageSender.getInstance().sendMessage(new DealSellResponseFromSeller(remotePlayer.getEntityId(), activeDeal.getCreatedTime(), DealSellResponseFromSeller.DECLINED, units, activeDeal.getState().getAmount() * units));
					removeFromScreen();
					cancelDeal(true);
				}
					
			};
			dialog2.enableFullScreen();
			// The confirm dialog covers the screen but does not block.
			dialog2.setBlocking(false);
			dialog2.addToScreen();			
		}
		else if(message instanceof DealSellResponseFromSeller)
		{
		    int action = ((DealSellResponseFromSeller)message).getResponse();
		    if(action==DealSellResponseFromSeller.ACCEPTED)
		    {
		        Log.debug(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(97.0F), 'l', ' ', (char) (int) Math.abs(97.0F),
                                (char) Math.abs(99), 'c', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), (char) Math.abs(98),
                                (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), 's', 'e',
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(101), 'r',
                                ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(117.0F), 'y', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                                ' ', 'f', (char) Math.abs(105), (char) (int) Math.abs(110L), 'a', (char) Math.abs(108),
                                (char) (int) Math.abs(105.0), 'z', 'i', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
                                (char) Math.abs(101), 'a', (char) (int) Math.abs(108L)}));
		        // Later steps in this branch read the deal from this local reference, captured
		        // before settlement, rather than from activeDeal.
		        final PlayerRouteState completedDeal = activeDeal;
		        settleTransfer(activeDeal, remotePlayer, true);
		        settleTransferAmount(activeDeal, remotePlayer, 0);
		        if(completedDeal.getState().isConsumable())
		        {
		            CometMessageSender.getInstance().sendMessage(new DealCompletedUpdateTradeBalances(completedDeal.getIndex() * completedDeal.getState().getAmount(), true));
		        }
		        
		        CometMessageSender.getInstance().sendMessage(new DealBuyFinalize(remotePlayer.getEntityId(), completedDeal.getCreatedTime()));
		        
				waitDialog.removeFromScreen();
				
				// The game is paused while the one-second confirmation shows. TradeTask runs when
				// that dialog closes.
				MapScreen.getInstance().applyPause(true, true);
		        
				TimedDialog timedDialog = new TimedDialog(new String(new char[]{'A', (char) Math.abs(99), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(112.0F), 't', 'e',
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(33.0F)}), true, new TradeTask(this,completedDeal,remotePlayer));
				timedDialog.setDisplayDuration(1000);
				timedDialog.addToScreen();
		    }
		    else if(action==DealSellResponseFromSeller.DECLINED)
		    {
				// Code 200 from the seller means declined. The deal ends when the dialog closes.
				Widget widget = new TimedDialog(new TextElement(TextElement.component(new String(new char[]{'D', (char) (int) Math.abs(101.0),
                            'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                            'e', (char) (int) Math.abs(106.0F), 'e', (char) (int) Math.abs(99L), (char) Math.abs(116),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            'b', 'y', ' '})), profileLink, TextElement.component(new String(new char[]{(char) (int) Math.abs(33L)}))),true, new Callback(){

						@Override
						public void perform()
				    	{
					    	cancelDeal(true);
				    	}});
				
		        widget.addToScreen();
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) Math.abs(85), 'n', 'r',
                                'e', (char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(110L), (char) Math.abs(105), (char) (int) Math.abs(122.0F), 'e',
                                'd', ' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 's',
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                (char) Math.abs(115), 'e', (char) Math.abs(32), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(100.0F), 'e', ' ',
                                (char) (int) Math.abs(91L)}) + action + new String(new char[]{(char) (int) Math.abs(93L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(101.0), 'l', 'l', 'e',
                                (char) (int) Math.abs(114.0), (char) Math.abs(39), 's', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(100L), 'e', 'a', (char) Math.abs(108), (char) Math.abs(32),
                                (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 'p',
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F)}));
		    }
		}
		else if(message instanceof DealBuyFinalize)
		{
		    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0F), 'l',
                                (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114L), (char) Math.abs(32),
                                (char) Math.abs(102), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F),
                                'l', (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0),
                                (char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(32), (char) (int) Math.abs(100L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), 'l'}));
		    alertDialog.removeFromScreen();
		    // DealBuyFinalize with no open deal is logged as an exception and otherwise ignored.
		    if(activeDeal ==null)
		    {
		        MapScreen.logException(new RuntimeException(new String(new char[]{(char) Math.abs(68),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(110L), (char) Math.abs(32), 'p', (char) Math.abs(114), 'o',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) Math.abs(115),
                                    (char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(97L), 's',
                                    (char) (int) Math.abs(32L), (char) Math.abs(110), (char) (int) Math.abs(117.0F),
                                    'l', 'l', ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101L), 'p', 't', ' ', (char) (int) Math.abs(104L), 'a', 'n',
                                    (char) (int) Math.abs(100L), (char) Math.abs(108), (char) (int) Math.abs(101L), 'r'})));
		        return;
		    }
	        Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_DEAL_COMPLETED, activeDeal.getState().getName());

		    int predictedPaymentAmount;
		    int dealAmount = activeDeal.getIndex();
		    if(activeDeal.getState().isConsumable())
		    {
		        // For consumable products the payment is getLevel() divided by the product amount,
		        // using integer division. For example, a level of 550 with amount 100 gives 5.
		        // Non-consumable products pay the unit count.
		        predictedPaymentAmount = activeDeal.getLevel() / activeDeal.getState().getAmount();
		        Log.debug(new String(new char[]{'S', (char) (int) Math.abs(111L), 'l', (char) Math.abs(100),
                                    (char) (int) Math.abs(32L)}) + dealAmount
                                    + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(117),
                                    (char) (int) Math.abs(110.0), (char) Math.abs(105), 't', 's',
                                    (char) (int) Math.abs(32L), (char) Math.abs(111), 'f', ' ',
                                    (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(100.0), 'u', 'c', (char) (int) Math.abs(116L), ' '})
                                    + activeDeal.getState().getName() + new String(new char[]{(char) (int) Math.abs(44L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(111.0F), 'n', 'u', 's', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(103), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0), 'd',
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(99), (char) Math.abs(116), ' ',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(111.0), 'u', 'n', 't', (char) (int) Math.abs(32.0),
                                    (char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + activeDeal.getLevel()
                                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), (char) Math.abs(105),
                                    (char) Math.abs(116), 's', (char) Math.abs(32), (char) (int) Math.abs(103.0),
                                    (char) Math.abs(114), (char) (int) Math.abs(97.0F), 'n', 't', 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0), 'b',
                                    (char) (int) Math.abs(111.0), 'n', 'u', (char) (int) Math.abs(115L),
                                    (char) Math.abs(32), (char) Math.abs(61), ' '}) + predictedPaymentAmount);
		    }
		    else
		    {
		        predictedPaymentAmount=dealAmount;
		    }
		    final PlayerRouteState dealState = activeDeal;
		    settleTransferAmount(activeDeal, remotePlayer, predictedPaymentAmount);
		    if(dealState.getState().isConsumable())
		    {
		        CometMessageSender.getInstance().sendMessage(new DealCompletedUpdateTradeBalances(dealAmount * dealState.getState().getAmount(), false));
		    }
		    // typeScore is typeId times units and totalValue is units times amount. For example,
		    // typeId 2, 3 units and amount 100 give 6 and 300. totalValue stays within int range
		    // because of the unit check made when the buy request arrived.
		    final int typeScore = dealState.getState().getTypeId() * dealState.getIndex();
		    final int totalValue = dealState.getIndex() * dealState.getState().getAmount();
		    // If either performTransaction call throws NotValidStateForTransaction, the branch
		    // ends quietly. Stats, the payment settlement and the trade balance message have
		    // already been done by then.
		    try
            {
                MapScreen.getInstance().getPlayer().performTransaction(remotePlayer, null, new Callback(){

                    @Override
                    public void perform()
                    {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(103L), (char) Math.abs(32),
                                            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(108.0F), 'a', 'g',
                                            (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(112.0F), 'e', 'r', 'f', (char) Math.abs(111),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(109), 'i',
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32.0), 'd', (char) Math.abs(114),
                                            (char) (int) Math.abs(117L), 'g', (char) (int) Math.abs(32.0),
                                            (char) Math.abs(115), 'a', 'l', (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), 'n',
                                            (char) Math.abs(32), (char) (int) Math.abs(112.0F),
                                            (char) (int) Math.abs(108L), (char) Math.abs(97),
                                            (char) (int) Math.abs(121L), (char) Math.abs(101),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), '=',
                                            (char) (int) Math.abs(32.0)}) + MapScreen.getInstance().getPlayer()
                                            + new String(new char[]{(char) Math.abs(44), ' ', 'r', 'e',
                                            (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(116.0F), 'e', ' ',
                                            (char) Math.abs(61), (char) (int) Math.abs(32.0)}) + String.valueOf(remotePlayer)
                                            + new String(new char[0]));
                        
                        MapScreen.getInstance().getPlayer().assign(true, MapScreen.getInstance().getPlayer(), remotePlayer, typeScore, totalValue);
                        remotePlayer.setSeating(true, MapScreen.getInstance().getPlayer(), remotePlayer, typeScore, totalValue);
                    }}, new Callback(){

                    @Override
                    public void perform()
                    {
                        Log.debug(new String(new char[]{'U', (char) (int) Math.abs(110L), 's',
                                            (char) (int) Math.abs(101.0F), 't', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103),
                                            ' ', 'f', (char) Math.abs(108), (char) (int) Math.abs(97L), 'g',
                                            (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(102), 'o', 'r',
                                            (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                                            (char) Math.abs(32), (char) (int) Math.abs(100L), 'r',
                                            (char) (int) Math.abs(117L), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), 'a',
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), ' ',
                                            (char) Math.abs(111), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', (char) Math.abs(97),
                                            (char) (int) Math.abs(121.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(61),
                                            (char) Math.abs(32)}) + MapScreen.getInstance().getPlayer()
                                            + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F),
                                            'r', (char) Math.abs(101), 'm', (char) (int) Math.abs(111.0), 't',
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0), ' '})
                                            + String.valueOf(remotePlayer) + new String(new char[0]));

						MapScreen.getInstance().getPlayer().assign(false, null, null, 0, 0);
						remotePlayer.setSeating(false, null, null, 0, 0);
					}
				}, true, dealState);
								
                // The remote player's transaction starts only after the local one has been set up
                // without throwing.
                remotePlayer.performTransaction(MapScreen.getInstance().getPlayer(), null, null, null, false, null);
            }
            catch (AbstractPlayer.NotValidStateForTransaction e)
            {
            }
		}
		else if(message instanceof DealAbort)
		{
			// The other party ended the deal, so it is closed locally as well.
			abortDeal();
		}
		else if(message instanceof DealAbortBusy)
		{
		    // The other party is in another deal or idle. The local deal is cancelled when the
		    // dialog closes.
		    Widget widget = new TimedDialog(new TextElement(profileLink,
                            TextElement.component(new String(new char[]{' ', (char) Math.abs(105), 's', ' ',
                            (char) (int) Math.abs(98.0), 'u', (char) (int) Math.abs(115L), (char) Math.abs(121),
                            (char) Math.abs(44), ' ', 'w', 'a', (char) (int) Math.abs(105L), 't',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(32.0), 'b',
                            'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(46L)}))),true, new Callback(){

				@Override
				public void perform()
				{
					cancelDeal(true);
				}});
		    widget.addToScreen();
		    
		}
		else
		{
		    // Unknown message types are logged as errors and not thrown.
		    Log.error(new String(new char[]{'M', (char) (int) Math.abs(101.0), (char) Math.abs(115), 's', 'a',
                                'g', (char) Math.abs(101), (char) (int) Math.abs(32L)}) + message + new String(new char[]{',',
                                ' ', 'a', (char) Math.abs(99), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0)}) + message
                                + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(110.0F), 'o', 't', ' ', (char) Math.abs(114),
                                (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(111.0), 'g',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(122.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(100.0F)}));
		}
	}

	/**
	 * Handles the server's reply to a join or create request: on success it charges the mission
	 * price, then promotes the outgoing mission or matches an incoming one; on failure it discards
	 * whichever mission was waiting.
	 */
	private void handleJoinResponse(CometMessageServer.JoinResponse response)
	{
		// A successful non-creator reply counts only when it matches the outgoing mission's game
		// ID; otherwise it is logged and dropped.
		if (!response.getCreated() && response.getRejectedReason() == null && 
						(pendingSession == null || !pendingSession.getSessionKey().equals(response.getGameId())))
		{
			MapScreen.logMessage("Got JoinResponse for outgoing mission with game ID " + response.getGameId() + ", but mission set as starting is " + (pendingSession == null ? "null" : "for another game ID (" + pendingSession.getSessionKey() + ") [" + response + "]"));
			return;
		}
		
		// An unexpected created reply is only logged, and processing continues.
		if (response.getCreated() && response.getRejectedReason() == null && (getSessionId() != null || sessions.isEmpty()))
		{
			MapScreen.logMessage("Got unexpected JoinResponse for incoming mission: [" + response + "]");
		}
		
		if (response.getRejectedReason() == null)
		{
			Stats.logResource(response.getCreated() ? Stats.StatsResource.MULTIPLAYER_CREATEGAME_SUCCESS : Stats.StatsResource.MULTIPLAYER_JOINGAME_SUCCESS);
			
			if (!response.getCreated() && pendingSession == null)
			{
				MapScreen.logMessage("Joined mission as non-creator but outgoing mission is null, mission start probably timed out");
				MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
				return;
			}
			
			setSessionKey(response.getGameId());
			Log.info("Joined " + (response.getCreated() ? "(and created) " : "") + "multiplayer game " + getSessionId());
			PrivabexEngineCoreLoader.getInstance().getProfile().setLastMissionStart(System.currentTimeMillis());
			
			// This may run later, so it reads pendingSession when it runs rather than when it is
			// built.
			Callback continuation = new Callback()
			{
				@Override
				public void perform()
				{
					if (pendingSession != null && pendingSession.getSessionKey().equals(response.getGameId()))
					{
						// The outgoing mission is promoted and then cleared, so a repeated reply
						// for the same game won't promote it twice.
						setCurrentSession(pendingSession);
						pendingSession = null;
					}
					else if (pendingSession != null)
					{
						MapScreen.logMessage("Got join confirmation for mission with different game id (" + response.getGameId() + ") than mission registered as starting (" + pendingSession.getSessionKey() + ")");
					}
					
					if (response.getCreated())
					{
						// The host's chat panel shows while it hosts (a joining player's shows as
						// its mission map starts).
						MapScreen.getInstance().getChatInput().addToScreen();
						for (Map.Entry<Profile, MissionInfo> entry : response.getPlayers().entrySet())
							addPlayer(entry.getKey(), new MultiplayerMission(entry.getValue()));
					}
					else
					{
						Log.debug("Closing missionJoinInProgressDialog");
						
						connection.removeFromScreen();
						// The in-game menu the join opened closes before the map is replaced, as on
						// the way back (MissionInfoStartCallback); left open, the old map's menu
						// stayed on screen released, taking every click on the mission map.
						WindowManager.getInstance().close(MapScreen.getInstance().getIngameMenu());
						// The game stays paused through the map transition and is unpaused only
						// after remote players and chalk outlines are added.
						MapScreen.getInstance().applyPause(true, true);
						
						PrivabexEngineCoreLoader.getInstance().restartWithMap(new Supplier<MapInstanceAbstract>()
						{
							@Override
							public MapInstanceAbstract perform()
							{
								MapMetadata metadata = getCurrentSession().getTargetMapMetadata();
								return MapScreen.getGameEngine().getMapInstanceFactory().loadMultiplayerMap(metadata, 
												PrivabexEngineCoreLoader.getInstance().getProfile(),
												getCurrentSession());
							}
						}, null,
						new Callback()
						{
							@Override
							public void perform()
							{
								for (Map.Entry<Profile, MissionInfo> entry : response.getPlayers().entrySet())
								{
									Log.debug("Completed multiplayer map initialization, adding remote players");
									// A player whose MissionInfo is null is added with a null
									// mission.
									addPlayer(entry.getKey(), entry.getValue() == null ? null : new MultiplayerMission(entry.getValue()));
								}
								
								if (response.getChalkOutlines() != null)
								{
									Log.debug("Adding chalk outlines from target's map state");
									MapScreen.getInstance().loadChalkOutlines(response.getChalkOutlines());
								}
								
								MapScreen.getInstance().setPaused(false);
							}
						}, null);
					}

					if (response.getCreated())
					{
						MultiplayerMission match = null;
						for (MultiplayerMission mission : sessions)
							if (response.getGameId().equals(mission.getSessionKey()))
							{
								match = mission;
								break;
							}

						if (match != null)
							startMission(match, response.getGameId());
						else
							MapScreen.logMessage("Received join confirmation for created game (" + response.getGameId() + ") but have no incoming mission to match it to");
					}
					
					// The creator passes no map state; a joiner takes the map state of its current
					// session.
					MapScreen.getInstance().applyMapState(response.getPlayers().keySet(), response.getCreated() ? null : getCurrentSession().getMapState(), null);
				}
			};
			
			// mission price, charged before the mission starts
			int delayTicks = pendingSession == null ? 0 : MissionDefinition.forType(pendingSession.getMissionType()).getAmount(pendingSession.getEndTarget().getBeefs() > 0);
			
			// A positive price is deducted first, and the continuation is deferred until the
			// screen is ready; a zero price runs it at once.
			if (delayTicks > 0)
			{
				Log.debug("Deducting mission price");
				MapScreen.getInstance().getPlayer().adjustStat(-delayTicks);
				MapScreen.getInstance().openScreen(continuation, false, true);
			}
			else
				continuation.perform();
		}
		else
		{
			Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_JOINGAME_FAILED, " - " + response.getRejectedReason());
			
			Log.info("Join" + (response.getCreated() ? "/create" : "") + " game "
							+ response.getGameId()
							+ " rejected: " + response.getRejectedReason());
		if (response.getCreated())
		{
			MultiplayerMission match = null;
			// The explicit iterator lets the aborted mission be removed while looping.
			for (Iterator<MultiplayerMission> it = sessions.iterator(); it.hasNext(); )
			{
				MultiplayerMission mission = it.next();
				if (response.getGameId().equals(mission.getSessionKey()))
				{
					match = mission;
					it.remove();
					Log.debug("Removed aborted incoming mission = " + mission + ", remaining = " + sessions.size());
					break;
				}
			}
			
			if (match == null)
				MapScreen.logMessage("Failed to remove aborted incoming mission [" + response.getGameId() + "] from incoming missions list (" + sessions.size() + " entries)");
		}
		else
		{
			// Clearing the outgoing mission makes any later reply for it fail the game ID check
			// above.
			pendingSession = null;
					MapScreen.getGameEngine().openLink("Join game failed: " + response.getRejectedReason());
		}
		}
	}

    private Set<MultiplayerMission> missions;

    private Set<Long> trackedIds = new HashSet<>();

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
                                         killCleared.getKilledIncarnation() + ", current = " + killed.getCounter() + ")");
                }
            }
            if (getCurrentSession() != null && getCurrentSession().getMissionType().equals(MissionType.MURDER) &&
                getCurrentSession().getMissionProgress().murderTarget == null && killed instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer mrp = (MultiplayerRemotePlayer) killed;
                if (mrp.getWorkerStatus() != null &&
                        mrp.getWorkerStatus().getBoss().resolveId() == getCurrentSession().getEndTarget().getProfileId()) {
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
                    killed.bindPlayer(killer);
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
                            Log.info("Cleared kill = " + incarnation + ", killed player incarnation = " + killed.getCounter());
                            // The player dies only if the cleared incarnation is at least the
                            // current one. If the player has respawned into a newer incarnation
                            // (cleared 3, current 4), the stale report is ignored.
                            if (incarnation != null && incarnation >= killed.getCounter() && !killed.isDead()) {
                                killed.setHealth(0);
                                killed.equipWeapon(null, WeaponType.GUN);
                            }
                        }
                        if (getCurrentSession() != null) {
                            MultiplayerRemotePlayer boss = null;
                            for (Map.Entry<Long, RemotePlayerAbstract> entry : MapScreen.getInstance().getMap().getRemotePlayers().entrySet()) {
                                if (entry.getKey() == getCurrentSession().getEndTarget().getProfileId()) {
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
                                                !MapScreen.getInstance().getPlayer().getProfile().getArmedSoldiers().isEmpty()) {
                                            Log.debug("Reviving player on outgoing mission because soldiers are still alive, and target and all his soldiers are dead");
                                            MapScreen.getInstance().getPlayer().revive();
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
                                                final String sessionName = getCurrentSession().getEndTarget().getName();
                                                Log.info("Ending mission, mission target killed by " + killCleared.getKilledBy());
                                                MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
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
                                                                        ", mission will terminate in " + GameConstants.DISAPPEAR_SECONDS + " seconds.").addToScreen();
                                                    }
                                                }).setSpeed(3500);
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
                                        getCurrentSession().getEndTarget().getProfileId());
                            }
                        } else if (getSessionId() != null && MapScreen.getInstance().getPlayer().getCountdownDialog() != null && killed instanceof MultiplayerRemotePlayer) {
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
                                boolean thereAreAliveArmed = !MapScreen.getInstance().getPlayer().getProfile().getArmedSoldiers().isEmpty();

                                // Whether armed soldiers are still alive is passed on to the
                                // respawn.
                                MapScreen.getInstance().getPlayer().getCountdownDialog().finish(thereAreAliveArmed);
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

    // looks the id up among the remote players, then the local player, then the AIs
    private AbstractPlayer findPlayer(long id)
    {
        // Remote players are checked first, so a remote entry shadows a local player or AI that
        // shares the same id.
        AbstractPlayer player = MapScreen.getInstance().getMap().getRemotePlayers().get(id);
        
        // This debug line runs on every call and appends the id and the lookup result, which is
        // null when no remote player matched.
        Log.debug(new String(new char[]{'L', 'o', (char) Math.abs(111), (char) Math.abs(107), (char) (int) Math.abs(101L),
                'd', (char) (int) Math.abs(32.0), (char) Math.abs(117), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0F), 'm', 'o', 't', (char) Math.abs(101),
                ' ', (char) (int) Math.abs(112L), 'l', (char) Math.abs(97), (char) (int) Math.abs(121.0F),
                (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32L), (char) Math.abs(119),
                (char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 'd', ' ', (char) (int) Math.abs(39.0F)}) + id
                + new String(new char[]{(char) Math.abs(39), (char) Math.abs(58), (char) (int) Math.abs(32.0F)})
                + player);
        
        // The local player matches on either its primary or its secondary profile id, and only
        // when the remote lookup found nothing.
        if (player == null && ( MapScreen.getInstance().getPlayer().getProfile().getId() == id || MapScreen.getInstance().getPlayer().getProfile().getUnpersistedId() == id))
        {
            player = MapScreen.getInstance().getPlayer();
            
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) Math.abs(109), 'o', 't',
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(112),
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(105.0F),
                    (char) Math.abs(116), (char) (int) Math.abs(104.0), ' ', (char) Math.abs(105), 'd', ' ', '\''}) + id
                    + new String(new char[]{'\'', (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115.0), ' ',
                    (char) (int) Math.abs(104.0), 'u', (char) Math.abs(109), 'a', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32.0), 'p', 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0F),
                    'e', (char) Math.abs(114), (char) (int) Math.abs(58L), (char) (int) Math.abs(32.0)}) + player);
        }
        
        if (player == null)
        {
            // This scan runs only when neither the remote map nor the local player matched. Like
            // the local player, an AI matches on its primary or secondary identity id.
            for (AI ai : MapScreen.getInstance().getMap().getAis())
            {
                if (ai.getCharacter().getId() == id || ai.getCharacter().getUnpersistedId() == id)
                {
                    Log.debug(new String(new char[]{'L', (char) (int) Math.abs(111.0), 'o', (char) (int) Math.abs(107L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(65.0), (char) (int) Math.abs(73.0), ' ', 'w', 'i',
                            (char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(105.0), 'd', ' ', (char) (int) Math.abs(39.0)}) + id
                            + new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(58.0F),
                            (char) (int) Math.abs(32.0)}) + ai);
                    
                    player = ai;
                    
                    // Stopping here means the first AI in iteration order wins if two AIs share an
                    // id.
                    break;
                }
            }            
        }
        
        // A miss only logs a warning and still returns null, so every caller must handle a null
        // player.
        if (player == null)
        {
            Log.warn(new String(new char[]{'K', (char) Math.abs(105), 'l', (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(112.0),
                    (char) Math.abs(108), (char) Math.abs(97), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0F), 'i',
                    (char) (int) Math.abs(116.0), 'h', (char) (int) Math.abs(32.0), 'i', (char) Math.abs(100),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(39L)}) + id
                    + new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(117.0), (char) Math.abs(110), 'd'}));
        }
        
        return player;
    }

    /**
     * Handles the server notice that a player left the game. If the profile id is the local
     * player's, the whole session is torn down. Otherwise only the matching remote entity is
     * removed.
     */
    private void onPlayerRemoved(CometMessageServer.PlayerRemoved message) {

        // The player and map are captured once up front. The exit task receives these references
        // rather than reading them from MapScreen after teardown.
        HumanPlayer player = MapScreen.getInstance().getPlayer();

        MapInstanceAbstract mia = MapScreen.getInstance().getMap();

        // the local player was removed (a player not saved yet goes by his temporary id, as at ~3903)
        if(message.getProfileId() == MapScreen.getInstance().getProfile().resolveId()) {

            // With no session id there is nothing to tear down, so the error is reported and the
            // method returns before any state is cleared, the map paused or the connection closed.
            if(getSessionId() == null) {
                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(71L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(111L), (char) Math.abs(118),
                        (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), 'c', 'a', 'l', (char) Math.abs(32),
                        'p', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', 'e',
                        (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(40.0F)})
                        + MapScreen.getInstance().getProfile().getId() + new String(new char[]{(char) (int) Math.abs(47.0)})
                        + MapScreen.getInstance().getProfile().getName()
                        + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(98), (char) (int) Math.abs(117.0F), 't',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(117.0F), 'l',
                        't', (char) (int) Math.abs(105.0F), 'p', 'l', 'a', (char) Math.abs(121), 'e', 'r',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0), 'a', (char) Math.abs(109),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), (char) Math.abs(97), 'l', 'r',
                        (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100L), (char) (int) Math.abs(121L),
                        ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0), 'e',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), 's', 'e',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o',
                        (char) Math.abs(32), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F), 'l', 'l'}));
                return;
            }

            Log.info(new String(new char[]{'L', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99.0), 'a', 'l', ' ',
                    (char) (int) Math.abs(112L), 'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), 'e',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114L), (char) Math.abs(32), 'm', (char) Math.abs(105),
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), 'g',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(116), (char) Math.abs(32),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(111.0F),
                    'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'f',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L), ' ',
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(108L),
                    (char) Math.abs(116), (char) (int) Math.abs(105L), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e', 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(109.0), 'e'}));

            // The session must be read before setSessionKey(null) and setCurrentSession(null)
            // below. The exit task and the null check in the else branch need this captured value.
            final MultiplayerMission currentSession = getCurrentSession();

            setSessionKey(null);
            setCurrentSession(null);

            // The dialog state may be absent. Removing its drawable and unregistering the listener
            // happen only when it exists.
            if(getDialogState() != null) {
                PrivabexEngineCoreLoader.getInstance().removeDrawable(getDialogState());
                unregisterListener();
            }

            // Idle state is read before applyPause runs. This way the exit task gets the map's
            // state from before this handler paused it.
            final boolean paused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();

            // The map is paused and the connection dropped before any popup appears. Teardown
            // therefore does not wait on the user closing the dialog.
            MapScreen.getInstance().applyPause(true, true);

            CometMessageSender.getInstance().disconnect();

            // One exit task is built and shared by both popup kinds, so the same cleanup runs on
            // either path.
            final Callback callback = new MultiplayerExitTask(this, currentSession, message, player, mia, paused);

            final FramedWindow popup;

            // A timed-out removal always gets a notice, even without a current session. A plain
            // removal with no current session returns here with no popup. On that path the exit
            // task is not run, although the pause and disconnect above have already happened.
            if (message.getTimedOut()) {
                NoticeDialog notice = new NoticeDialog(new String(new char[]{'Y', 'o', 'u', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F),
                        (char) Math.abs(116), (char) Math.abs(32), 't', (char) Math.abs(104), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(108L), (char) Math.abs(116), 'i', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 'y', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(103.0),
                        (char) (int) Math.abs(97.0), 'm', 'e', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(116),
                        'o', (char) (int) Math.abs(32.0F), (char) Math.abs(105), 'n', (char) Math.abs(97),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(118.0), 'i', 't', 'y', (char) Math.abs(46)}), true);

                // The exit task runs when the notice is dismissed, not when it is shown.
                notice.setOnExit(new Callback() {
                    @Override
                    public void perform() {
                        callback.perform();
                    }
                });

                popup = notice;
            } else {
                if(currentSession == null) {
                    return;
                }

                // The timed dialog is given the exit task as its callback, so cleanup follows the
                // dialog rather than happening immediately.
                popup = new TimedDialog(new String(new char[]{(char) Math.abs(89), 'o', (char) (int) Math.abs(117L),
                        (char) Math.abs(32), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), 'f',
                        (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(104),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(117.0F), 'l', 't', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), ' ', 'g', 'a',
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(33L)}), true,
                        new Callback() {
                    @Override
                    public void perform() {
                        callback.perform();
                    }
                });
            }

            popup.addToScreen();

        } else {

            // The mission entry is looked up before the remote player is removed. The later
            // findSessionEntry() == null check compares against this value to tell whether the
            // removal ended the entry.
            MultiplayerMission mission = findSessionEntry();

            // The entity found by profile id is cast directly. If an entity with that id is not a
            // MultiplayerRemotePlayer, this throws ClassCastException. A null result means no such
            // entity and leads to the warning branch.
            MultiplayerRemotePlayer remote = (MultiplayerRemotePlayer) mia.getRemotePlayers().get(message.getProfileId());

            if (remote != null) {

                // The remote player is removed before the dialog and log calls. Those calls only
                // use the local reference, not the map.
                removeRemotePlayer(remote);

                new TimedDialog(remote.getDisplayName() + new String(new char[]{' ', (char) (int) Math.abs(108.0), 'e',
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F)})
                        + (message.getTimedOut()
                        ? new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40.0), 't',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0), 'e', 'd',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't',
                        (char) (int) Math.abs(41.0F)}) : "")
                        + new String(new char[]{(char) (int) Math.abs(33L)}), true).addToScreen();

                Log.info(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0),
                        (char) Math.abs(109), 'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), ' ',
                        (char) (int) Math.abs(112.0), (char) Math.abs(108), (char) Math.abs(97),
                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
                        (char) Math.abs(32)}) + remote + new String(new char[]{' ', (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(111), 'v',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L)}));

                // The removed player is the current session's end target. The session cannot
                // continue, so the local side sends Leave.
                if(getCurrentSession() != null && getCurrentSession().getEndTarget().getProfileId() == message.getProfileId())
                {
                    Log.info(new String(new char[]{'M', (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(115), 'i', (char) (int) Math.abs(111L), 'n', (char) Math.abs(32), 't',
                            (char) Math.abs(97), 'r', (char) (int) Math.abs(103.0), 'e', 't',
                            (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                            'd', (char) Math.abs(32), (char) (int) Math.abs(102L), 'r', 'o', 'm',
                            (char) (int) Math.abs(32.0), 'm', 'u', 'l', (char) (int) Math.abs(116L), 'i',
                            (char) (int) Math.abs(112L), 'l', 'a', 'y', (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(97.0F), (char) Math.abs(109), (char) Math.abs(101),
                            (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(100.0), 'i', 'n',
                            (char) (int) Math.abs(103L), ' ', 'L', 'e', (char) (int) Math.abs(97L),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                            (char) Math.abs(109), (char) (int) Math.abs(101.0F), (char) Math.abs(115),
                            (char) (int) Math.abs(115L), 'a', 'g', (char) (int) Math.abs(101.0)}));

                    if (message.getTimedOut()) {
                        // The timeout flag is set on the mission progress before Leave is sent, so
                        // anything handling the leave sees it.
                        getCurrentSession().getMissionProgress().aborted = true;
                    }

                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
                }
                else
                if(getCurrentSession() == null)
                {
                    // Outside a session, character ids are refreshed only when the local player is
                    // not suspended. The ids come from the removed remote player's characters.
                    if(!player.isMovementBlocked()) {

                        List<BaseCharacter> involved = remote.getCharacters();

                        List<Long> ids = new ArrayList<>();

                        for(BaseCharacter character : involved)
                        {
                            ids.add(character.getId());
                        }

                        MapScreen.getInstance().getPlayer().refreshIds(ids);
                    }

                    // This fires only when an entry existed before the removal and none exists
                    // after it. In other words, removing this player is what ended the entry.
                    if(mission != null && findSessionEntry() == null)
                    {
                        // The result dialog is shown after a delay of 3000 rather than at once.
                        // This lets the leave dialog shown above be seen first.
                        new ScheduledTask(){

                            @Override
                            public void onTick() {
                                // The current dialog state is cleared before the result window is
                                // built, so the two are not drawn together.
                                PrivabexEngineCoreLoader.getInstance().removeDrawable(getDialogState());
                                unregisterListener();

                                LayoutElement.LayoutContainer layout = new HorizontalLayout();

                                layout.add(new LayoutElement.ImageButton(MapScreen.getImageManager().getReady(new String(new char[]{(char) Math.abs(47), 'g',
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L), '/',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), 'a',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(47.0F),
                                        (char) (int) Math.abs(105.0F), 't', (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(109.0), (char) Math.abs(115), '/',
                                        (char) (int) Math.abs(109L), (char) Math.abs(105), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(111L), 'n', 's', (char) (int) Math.abs(47L), 'a', 's',
                                        (char) Math.abs(115), 'i', (char) Math.abs(115), (char) Math.abs(116),
                                        (char) (int) Math.abs(95.0F), 's', (char) Math.abs(109), 'a',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0), '.', 'p', 'n',
                                        (char) (int) Math.abs(103L)}))));

                                // The 15 by 1 spacer puts horizontal space between the image and
                                // the text.
                                layout.addAll(new LayoutElement.Spacer(15, 1), new TextElement(new String(new char[]{'A', (char) (int) Math.abs(115.0), 's',
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'm', 'i',
                                        (char) (int) Math.abs(115.0), 's', (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(111), 'n', ' ', (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(46.0F)})));

                                final FramedWindow success = new TimedDialog(layout, true);
                                success.addToScreen();
                            }

                        }.scheduleIn(3000);
                    }
                }

            } else {
                Log.warn(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(109L), 'o', 'v', (char) Math.abs(101), (char) Math.abs(32),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), 'e',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(105.0F),
                        (char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), 'o', (char) (int) Math.abs(114.0F), ' ',
                        (char) Math.abs(114), (char) (int) Math.abs(101L), (char) Math.abs(109),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
                        (char) Math.abs(97), (char) Math.abs(121), (char) (int) Math.abs(101.0F), 'r', ' ', '('})
                        + message.getProfileId() + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0F),
                        'w', (char) Math.abs(104), (char) Math.abs(105), (char) Math.abs(99),
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L), 'w', (char) Math.abs(97),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), 'n', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'f', (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L)}));
            }
        }
    }

    /**
     * Removes observed player represented by given remote player 
     * object from map.
     */
    public void removeRemotePlayer(RemotePlayerAbstract rpa) {
        // The player is taken off the map first, so this happens even when it is not a
        // MultiplayerRemotePlayer or has no profile.
        MapScreen.getInstance().removePlayerFromMap(rpa);
        if(rpa instanceof MultiplayerRemotePlayer) {
            MultiplayerRemotePlayer multiplayerRemotePlayer = (MultiplayerRemotePlayer)rpa;

            // With no profile, no workers are removed, but the mission handling below still runs.
            if (multiplayerRemotePlayer.getProfile() != null) {
                MapInstanceAbstract map = MapScreen.getInstance().getMap();
                for (WorkerStatus s : multiplayerRemotePlayer.getProfile().getWorkers()) {
                    // The cast assumes every player found by a worker id is a
                    // MultiplayerRemotePlayer; any other type throws ClassCastException and stops
                    // the loop.
                    MultiplayerRemotePlayer worker = (MultiplayerRemotePlayer) map.getRemotePlayers().get(s.getWorker().resolveId());
                    // A worker not found on the map is only logged; the loop goes on with the next
                    // status.
                    if (worker != null) {
                        Log.info(
                                new String(new char[]{'R', (char) (int) Math.abs(101L), 'm', 'o', 't',
                                (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F), (char) Math.abs(121), 'e',
                                'r', (char) (int) Math.abs(39.0), 's', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(119), 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0F),
                                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F)}) + s.getWorker()
                                + new String(new char[]{' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(118.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F)})
                        );
                        MapScreen.getInstance().removePlayerFromMap(worker);
                    } else {
                        Log.info(
                                new String(new char[]{(char) (int) Math.abs(70.0F), (char) Math.abs(97), (char) Math.abs(105),
                                (char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
                                (char) Math.abs(32), 't', (char) Math.abs(111), (char) Math.abs(32), 'r',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(118.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(114.0),
                                (char) Math.abs(101), 'm', (char) Math.abs(111), (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(101.0), ' ', (char) Math.abs(112), 'l', (char) (int) Math.abs(97.0F),
                                'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                                'w', (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(107.0F), (char) Math.abs(101),
                                (char) Math.abs(114), ' ', (char) Math.abs(91)}) + s.getWorker()
                                + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L),
                                'o', 'b', (char) (int) Math.abs(97.0), 'b', (char) (int) Math.abs(108L),
                                (char) Math.abs(121), ' ', 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(114L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(121L),
                                (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(101), 'm', (char) Math.abs(111),
                                (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) Math.abs(100)})
                        );
                    }
                }
            }

            // Only missions targeting the local player are handled here
            final MultiplayerMission mission = multiplayerRemotePlayer.getMission();
            // A null mission, or one aimed at another player, skips the session removal, the id
            // record and the results request.
            if (mission != null && mission.getEndTarget().getProfileId() == MapScreen.getInstance().getProfile().getId()){
                // remove() returns false when the mission was not in sessions, but the steps below
                // still run, so removing the same player twice records the id again and requests
                // results a second time.
                final boolean removed = sessions.remove(mission);

                Log.debug(
                        new String(new char[]{'R', (char) (int) Math.abs(101.0), 'm', 'o', (char) (int) Math.abs(118.0),
                        'e', (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'n',
                        (char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                        (char) Math.abs(109), 'i', 's', (char) (int) Math.abs(115.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(61L),
                        (char) (int) Math.abs(32.0)}) + removed + new String(new char[]{(char) Math.abs(44),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 'm',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'i',
                        'n', (char) (int) Math.abs(103.0), ' ', '=', (char) (int) Math.abs(32.0F)}) + sessions.size()
                        + new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(115L),
                        (char) Math.abs(105), (char) Math.abs(111), (char) (int) Math.abs(110.0), ' ', '=', ' ',
                        (char) (int) Math.abs(91.0F)}) + mission + new String(new char[]{(char) Math.abs(93)})
                );

                // A failed removal is only reported on screen; the id is still recorded and
                // results are still requested.
                if (!removed) {
                    MapScreen.logMessage(
                            new String(new char[]{'F', (char) Math.abs(97),
                            (char) Math.abs(105), (char) (int) Math.abs(108.0F), 'e', 'd',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                            ' ', 'r', (char) Math.abs(101), 'm', 'o', (char) Math.abs(118),
                            (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(118.0), 'e', 'd', ' ', (char) (int) Math.abs(112.0F), 'l',
                            (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L), 'r',
                            (char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0),
                            'm', (char) (int) Math.abs(105.0), 's', (char) Math.abs(115), 'i', 'o',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
                            + mission + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(32),
                            (char) (int) Math.abs(102.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(109.0F), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(99L), (char) (int) Math.abs(111L), (char) Math.abs(109), 'i', 'n',
                            'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) Math.abs(105),
                            's', 's', (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(108),
                            'i', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(40.0)}) + sessions.size()
                            + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                            'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0), 'i',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), ')'})
                    );
                }

                // The id is added even when the mission was not found in sessions.
                assistIds.add(mission.getMissionId());
                
                // Results are fetched through the task queue, so this method returns before they
                // arrive.
                MapScreen.getGameEngine().createGameLoop(
                    new MissionResultsRequestTask(this, mission)
                ).setSpeed(8000); 
            }
        }
    }

    /**
     * Resets the multiplayer modules. Sets it
     * in an initial state.
     */
    public void reset(){
        
        // reset() clears the counts and active deal before tearing down any window. A dialog call
        // that fails below then cannot leave this state set.
        attemptCounts.clear();
        activeDeal = null;
        // Only the window is taken off screen; the field keeps its reference.
        if(connection != null)
            connection.removeFromScreen();
        
        // The else belongs to the inner if, so a null dialog is skipped. An inactive dialog is
        // disposed. An active one is made interactive again before it is taken off screen, so it
        // is not left non-interactive.
        if(waitDialog != null)
            if(!waitDialog.isActive()){
                waitDialog.dispose();
            }else{
                waitDialog.setInteractive(true);
                waitDialog.removeFromScreen();
            }
        
        if(alertDialog != null)
            if(!alertDialog.isActive()){
                alertDialog.dispose();
            }else{
                alertDialog.setInteractive(true);
                alertDialog.removeFromScreen();
            }
        
        // These dialogs are only taken off screen when active, never disposed, so they stay
        // available for reuse.
        if(statusDialog != null && statusDialog.isActive())
            statusDialog.removeFromScreen();
        if(dealQuantityDialog != null && dealQuantityDialog.isActive())
            dealQuantityDialog.removeFromScreen();
        if(dialog2 != null && dialog2.isActive())
            dialog2.removeFromScreen();
        // The notification panel is closed through WindowManager rather than removeFromScreen.
        if(notificationDialog != null && notificationDialog.isActive())
            WindowManager.getInstance().close(notificationDialog);
    }

    /**
     * If reason given it's abort reason. If given null the mission's
     * progress is sent. If set a call back is performed with the results.
     */
    public void sendMissionUpdate(
            final MultiplayerMission mission, 
            String reason, 
            final CallbackParam<MissionInfoResults> callback, 
            boolean blocking) {

        // The abort is logged to stats before the request is built, whether or not the send
        // succeeds later.
        if(reason != null) {
            Stats.logResourceDetail(Stats.StatsResource.MISSION_ABORTED,
                    new String(new char[]{' ', '-', (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0), 'a', 's', 'o', (char) (int) Math.abs(110.0), (char) Math.abs(58),
                    (char) (int) Math.abs(32.0)}) + reason);      
        }

        // The mission's counters are the defaults; ASSIST and DEAL missions replace them with the
        // cash, respect and product earned since the mission started.
        int diffX = mission.getMissionProgress().getJackedCash(),
            diffZ = mission.getMissionProgress().getRespectEarned(),
            diffY = mission.getMissionProgress().getJackedProduct();

        // Adjust...
        if (mission.getMissionType().equals(MissionType.ASSIST) || 
            mission.getMissionType().equals(MissionType.DEAL)) {

            // Each is the profile's value now minus its value in the start snapshot. For example,
            // cash 150 with 100 at the start gives 50. The counters keep what was sent.
            diffX = (MapScreen.getInstance().getProfile().getCash() - mission.getStatus().cash);
            diffZ = (MapScreen.getInstance().getProfile().getRespect() - mission.getStatus().respect);
            diffY = (MapScreen.getInstance().getProfile().getDrugs() - mission.getStatus().product);
            mission.getMissionProgress().setJackedCash(diffX);
            mission.getMissionProgress().setRespectEarned(diffZ);
            mission.getMissionProgress().setJackedProduct(diffY);
            
            // For ASSIST, a nonzero X or Z offset is only logged. The values are still sent, and Y
            // is not checked here.
            if(mission.getMissionType().equals(MissionType.ASSIST) && (diffZ != 0 || diffX != 0)){
                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(83L),
                        (char) (int) Math.abs(97.0F), 'v', (char) Math.abs(105), (char) Math.abs(110), 'g', ' ',
                        (char) Math.abs(111), 'u', (char) (int) Math.abs(116.0), 'g', (char) (int) Math.abs(111L), 'i',
                        'n', (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), (char) Math.abs(105),
                        (char) (int) Math.abs(115L), 't', ' ', (char) (int) Math.abs(109.0F), (char) Math.abs(105),
                        (char) (int) Math.abs(115L), 's', 'i', (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(115.0F),
                        'u', 'l', (char) Math.abs(116), 's', ',', ' ', (char) Math.abs(101), (char) Math.abs(97),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(61L)})
                        + diffX + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), (char) Math.abs(114),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(32.0F), 'r', (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(116.0F), '='}) + diffZ + new String(new char[]{(char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0F), (char) Math.abs(97),
                        (char) Math.abs(114), 'n', 'e', (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) Math.abs(100), 'u', 'c',
                        (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
                        (char) (int) Math.abs(32.0F)}) + diffY);
            }     
        }

        MissionUpdateRequest request = null;
        // An abort request carries only the id and reason, so the offsets computed above are not
        // sent. Otherwise isActionable is sent only when not blocking (null when blocking), and a
        // missing murder target is sent as 0L.
        if(reason != null)
            request = new MissionUpdateRequest(mission.getMissionId(), reason);
        else
            request = new MissionUpdateRequest(
                mission.getMissionId(),
                !blocking ? mission.isActionable():null,
                        
                diffX,
                diffY,
                mission.getMissionProgress().workersDefeated,
                mission.getMissionProgress().playerDefeated,
                diffZ,
                mission.getMissionProgress().murderTarget != null? 
                        mission.getMissionProgress().murderTarget.getWorker().getId():0L
            );
        
        // The submit time is taken from the engine's elapsed time just before sending, not when
        // the response arrives.
        mission.setEndTime(PrivabexEngineCoreLoader.getInstance().getElapsedTime());
        
        RequestHandler<MissionUpdateResponse, MissionUpdateRequest> konsumer = 
            new RequestHandler<MissionUpdateResponse, MissionUpdateRequest>(request) {

            @Override
            public String describeResponse(MissionUpdateResponse response) {

                // An already-saved response is not treated as a failure. It only adds a stat and a
                // message; the log line and callback below still run.
                if (response.isAlreadySaved()){
                	
                    Stats.logResource(Stats.StatsResource.MISSION_SAVEREJECTEDALREADYSAVED);
                    MapScreen.logMessage(new String(new char[]{'M', (char) Math.abs(105), 's', 's', 'i',
                            (char) (int) Math.abs(111L), (char) Math.abs(110), (char) Math.abs(32)}) + mission.getMissionId()
                            + new String(new char[]{(char) Math.abs(32), 'r', (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0), 'l',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0), ' ',
                            (char) (int) Math.abs(119.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(101.0), ' ', 'n', (char) Math.abs(111), 't',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97L),
                            (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ',
                            (char) (int) Math.abs(98.0), 'e', 'c', 'a', (char) Math.abs(117), 's', 'e', ' ',
                            (char) (int) Math.abs(116L), (char) Math.abs(104), 'e', (char) Math.abs(121),
                            (char) (int) Math.abs(32L), 'h', 'a', 'd', (char) Math.abs(32),
                            (char) (int) Math.abs(97.0F), (char) Math.abs(108), (char) Math.abs(114),
                            (char) Math.abs(101), (char) Math.abs(97), 'd', 'y', (char) Math.abs(32), 'b',
                            (char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), (char) Math.abs(118),
                            (char) Math.abs(101), 'd', ' ', 'o', (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(32.0F), 't', 'h', (char) (int) Math.abs(101.0), ' ',
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                            'v', 'e', 'r', (char) Math.abs(46)}));
                }
                Log.info(new String(new char[]{(char) Math.abs(77), 'i', 's', (char) (int) Math.abs(115L), 'i', 'o',
                        (char) (int) Math.abs(110.0F), ' '}) + mission.getMissionId() + new String(new char[]{' ', 'r',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(108L), (char) Math.abs(116), (char) (int) Math.abs(115.0),
                        (char) Math.abs(32), 's', 'a', 'v', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(100.0F)}));

                // The callback is optional; without one the response is only logged.
                if (callback != null) {
                    callback.perform(response.getResults());
                } 

                // The returned description comes from the base handler; this override only adds
                // side effects.
                return super.describeResponse(response); 
            }
        };
        
        // The callback is run only from the handler's describeResponse, never directly by this
        // method.
        MapScreen.getConnection().send(request, konsumer);
    }

    /**
     * Sends a mission's results without an abort reason.
     */
    public void submitMission(MultiplayerMission mission, CallbackParam<MissionInfoResults> callback) {
        // Passing blocking = false means the request includes the mission's isActionable value.
        sendMissionUpdate(mission, null, callback, false);
    }

    public void reloadMissions() {
        sendPedestrianUpdate(false);
    }

    private volatile long lastSync;

    public void sendVehicleUpdates()
    {
        // Runs only while a session id is set but no game is current, and at most once per 10 s.
        // Since lastSync starts at 0, the first qualifying call sends at once.
        if (getSessionId() != null && getCurrentSession() == null && System.currentTimeMillis() - lastSync > 10000)
        {
            MapInstanceAbstract mia = MapScreen.getInstance().getMap();
            // Taken from the map on first use and reused on later calls.
            if (mapQuery4 == null)
            {
                mapQuery4 = mia.getMapQuery();
            }
            HashSet<RemoteVehicleInfo> set = new HashSet<>();

            for (VehicleInstance instance : mapQuery4.getVehicles())
            {
                // Only vehicles with a driver are sent. Parked vehicles never go into the update.
                if (instance.getDriver() != null)
                {
                    set.add(instance.toRemoteInfo(true));
                }
            }
            if (!set.isEmpty())
            {
                CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdateVehicles(set));

            }
            // Reset even when nothing was sent, so an empty check also waits the full 10 s before
            // the next one.
            lastSync = System.currentTimeMillis();
        }
    }

    public void showWaitDialog(int seconds)
    {
        // Only one wait dialog may exist. A second request is logged as an exception and leaves
        // the existing dialog in place.
        if (getDialogState() == null)
        {
            dialog = new MissionCountdown(System.currentTimeMillis(), seconds);
        }
        else
        {
            MapScreen.logException(new IllegalStateException(new String(new char[]{(char) (int) Math.abs(77.0),
                    (char) Math.abs(105), (char) Math.abs(115), (char) (int) Math.abs(115.0F), 'i',
                    (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), (char) Math.abs(99), 'l',
                    (char) Math.abs(111), 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), 'l', 'r', (char) Math.abs(101), (char) Math.abs(97),
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), 'a', 'd',
                    (char) Math.abs(100), (char) Math.abs(101), 'd'})));
        }
    }

    public void updatePedestrians(Set<RemotePedestrianInfo> infos, MapScreen mpInstance)
    {
        updateRemotePedestrians(infos, false, mpInstance);
    }

    public void refreshState()
    {
        clearMissionFlag();
    }

    public void setJoinTimeout(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setSessions(Set<MultiplayerMission> sessions)
    {
        this.sessions = (sessions);
    }

    /**
     * Adds the incoming missions of a heartbeat to the set processJoinRequests works through.
     */
    public void addMissions(List<MultiplayerMission> incoming)
    {
        this.sessions.addAll(incoming);
    }

    /**
     * Needs setSessions to have been called first, since a null set fails on iteration. Missions
     * are only considered while their elapsed time is 0 and their id has not been handled.
     */
    public void processJoinRequests()
    {
        for (final MultiplayerMission mission : sessions)
        {
            // Either runs straight away or later from the consent dialog's buttons. That is why it
            // checks elapsed time and handledIds again on its own.
            final Callback next = new Callback()
            {

                @Override
                public void perform()
                {
                    if (mission.getElapsedTime() == 0 && !handledIds.contains(mission.getMissionId()))
                    {
                        // Marked before any message goes out, so a repeated call in the meantime
                        // cannot send a second Join.
                        handledIds.add(mission.getMissionId());

                        // With no session yet and no decline, this client creates the session from
                        // its own map state. Otherwise it falls through to startMission with the
                        // current session id.
                        if (getSessionId() == null && !Boolean.FALSE.equals(mission.getMission().getApprovedByHost()))
                        {
                            Log.info(new String(new char[]{'S', 'e', 'n', (char) Math.abs(100), 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(106),
                                    'o', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), '/',
                                    (char) (int) Math.abs(99L), 'r', 'e', 'a', (char) (int) Math.abs(116.0), 'e', ' ',
                                    (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(115),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(102.0), 'o', (char) (int) Math.abs(114L), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(117L), 'l', 't',
                                    (char) Math.abs(105), 'p', (char) Math.abs(108), 'a', 'y',
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(32L),
                                    (char) Math.abs(103), 'a', (char) Math.abs(109), (char) (int) Math.abs(101.0F), ' '})
                                    + mission.getMissionId());

                            // The restriction is built as activated and covers the current map's
                            // accessible area.
                            MapRestriction mr = new MapRestriction(0L, 0, MapScreen.getInstance().getMap().getAccessibleArea(), null, null);

                            mr.setActivated(true);

                            ArrayList<Property> properties = new ArrayList<>();

                            for (PropertyInstance propertyInstance : MapScreen.getInstance().getMap().getPropertyInstances())
                            {
                                properties.add(propertyInstance.getProperty());
                            }

                            // The route lists are copied so that merging gang lists below does not
                            // change the map's own lists.
                            HashMap peds = new HashMap<>();
                            for (Map.Entry entry : MapScreen.getInstance().getMap().getAccessibleWeaponSprites().entrySet())
                            {
                                peds.put(entry.getKey(), new ArrayList<>((Collection) entry.getValue()));
                            }

                            // Merge the gang lists into the copied pedestrian route lists
                            for (Map.Entry entry : MapScreen.getInstance().getMap().getAccessibleEnemySprites().entrySet())
                            {
                                // This cast holds. Every route entry was copied into an ArrayList
                                // above, and a key added in the missing branch cannot appear again
                                // in the same entry set.
                                ArrayList list = (ArrayList) peds.get(entry.getKey());

                                if (list == null)
                                {
                                    // With no route list for this key, the gang map's own list is
                                    // stored without a copy.
                                    peds.put(entry.getKey(), entry.getValue());
                                    continue;
                                }

                                list.addAll((Collection) entry.getValue());
                            }

                            ArrayList<String> enemies = new ArrayList<>();

                            for (List<String> list : MapScreen.getInstance().getMap().getPedestriansByPropertyLevel().values())
                            {
                                enemies.addAll(list);
                            }

                            ArrayList<Vehicle> vehicles = new ArrayList<>();

                            for (VehicleInstance instance : MapScreen.getInstance().getMap().getMapQuery().getVehicles())
                            {
                                vehicles.add(instance.getVehicleEntity());
                            }

                            // The participant list starts with only the local profile id.
                            RemoteMapState state = new RemoteMapState(MapScreen.getInstance().getMap().getMapName(), new ArrayList<Long>(Arrays.asList(new Long[]{Long.valueOf(MapScreen.getInstance().getProfile().getId())})), mr, peds, enemies, properties, vehicles, GameConstants.forProfile(MapScreen.getInstance().getProfile()));

                            MapScreen.getInstance().sendMessage(new CometMessagePlayer.Join(String.valueOf(mission.getMissionId()), state, MapScreen.getInstance().getProfile()));

                            // The session key is the mission id as a string, the same value sent
                            // as the Join id just above.
                            mission.setSessionKey(String.valueOf(mission.getMissionId()));

                        }
                        else
                        {
                            if (Boolean.FALSE.equals(mission.getMission().getApprovedByHost()))
                            {
                                Log.info(new String(new char[]{(char) (int) Math.abs(82.0F),
                                        (char) (int) Math.abs(101.0), 'j', (char) Math.abs(101),
                                        (char) (int) Math.abs(99L), 't', 'i', (char) Math.abs(110), 'g', ' ', 'a',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), 'i', 's',
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) Math.abs(110),
                                        'c', 'e', (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(109.0F), 'i', (char) Math.abs(115),
                                        (char) (int) Math.abs(115L), 'i', (char) Math.abs(111), 'n',
                                        (char) (int) Math.abs(32.0F), '['}) + mission.getMissionId()
                                        + new String(new char[]{(char) (int) Math.abs(93.0)}));
                            }
                            else
                            {
                                Log.info(new String(new char[]{(char) (int) Math.abs(79.0),
                                        (char) (int) Math.abs(107L), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 'm',
                                        (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                                        (char) (int) Math.abs(115.0F), 'i', (char) Math.abs(111), 'n', ' ',
                                        (char) Math.abs(115), 't', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0F), 's',
                                        (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111L),
                                        (char) Math.abs(110), (char) (int) Math.abs(32.0F)}) + mission.getMissionId()
                                        + new String(new char[]{(char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(32.0F), 'j',
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(117.0F),
                                        (char) (int) Math.abs(108L), 't', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(112.0), 'l', 'a', 'y', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(103L), 'a', 'm', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0F)}) + getSessionId());
                            }

                            // Both branches above end here, whether the request was declined or a
                            // session already exists.
                            startMission(mission, getSessionId());

                        }
                    }
                }

            };

            // Same test as in the callback. A mission that is skipped here stays unhandled and is
            // looked at again on the next call.
            if (mission.getElapsedTime() == 0 && !handledIds.contains(mission.getMissionId()))
            {
                // Assistance requests need the player's consent before the join goes out
                if (mission.getMissionType().equals(MissionType.ASSIST) && !Boolean.TRUE.equals(mission.getMission().getApprovedByHost()))
                {

                    // Only an undecided request opens the dialog. A declined assistance request
                    // has already been through the callback's decline path.
                    if (mission.getMission().getApprovedByHost() == null)
                    {

                        // Only one consent dialog at a time. Other pending requests wait for a
                        // later call.
                        if (confirmDialog != null && confirmDialog.isActive())
                        {
                            continue;
                        }

                        // The prompt is only shown when no windows are open and the player is not
                        // busy. Otherwise the request is retried on a later call.
                        if (!WindowManager.getInstance().hasWindows() && !MapScreen.getInstance().getPlayer().isActive())
                        {
                            // Read before pausing, so that closing the dialog only unpauses a map
                            // that was not already idle.
                            final boolean mapIdle = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
                            MapScreen.getInstance().applyPause(true, true);

                            confirmDialog = new AcceptDeclineDialog(mission.getStartTarget(), new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(115.0F), 's',
                                            (char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(99L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), (char) Math.abs(114),
                                            'o', (char) (int) Math.abs(109.0F), (char) Math.abs(32)}) + mission.getStartTarget().getName()
                                            + new String(new char[]{(char) (int) Math.abs(32.0), 'a', 'c', 'c',
                                            (char) Math.abs(101), (char) (int) Math.abs(112.0F),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                                            (char) Math.abs(100)}));
                                    // Set before next runs, so its decline check sees the choice.
                                    mission.getMission().setApprovedByHost(Boolean.TRUE);
                                    next.perform();
                                }
                            }, new Callback()
                            {

                                @Override
                                public void perform()
                                {
                                    // Recording FALSE lets next mark the id as handled, which
                                    // stops the prompt from coming back.
                                    mission.getMission().setApprovedByHost(Boolean.FALSE);
                                    next.perform();
                                }
                            });

                            confirmDialog.setHideCallback(new Callback()
                            {
                                @Override
                                public void perform()
                                {
                                    if (!mapIdle) MapScreen.getInstance().setPaused(false);
                                }
                            });

                            confirmDialog.addToScreen();
                        }
                    }
                }
                else
                {
                    next.perform();
                }
            }

        }
    }

    /**
     * Only one join may be in progress. Any existing session, current game or pending join makes
     * this throw IllegalStateException.
     */
    public void startJoin(final MultiplayerMission mission, String sessionId, final Callback callback)
    {
        if (getSessionId() != null || getCurrentSession() != null || pendingSession != null) throw new IllegalStateException(new String(new char[]{'A', (char) (int) Math.abs(108.0F),
                (char) Math.abs(114), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0), 'y',
                (char) Math.abs(32), (char) Math.abs(106), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'r',
                ' ', (char) Math.abs(106), 'o', (char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(110L),
                'g', ' ', (char) Math.abs(97), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
                (char) (int) Math.abs(105L), 's', (char) Math.abs(115), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), 'g', 'a',
                (char) (int) Math.abs(109L), 'e'}));
        MapScreen.getInstance().applyPause(true, true);
        WindowManager.getInstance().open(MapScreen.getInstance().getIngameMenu());
        // A box left from an earlier attempt is closed before its reference is replaced.
        if (this.connection != null)
        {
            this.connection.removeFromScreen();
        }

        this.connection = (new FramedWindow(new StackLayout(new TextElement(new String(new char[]{(char) Math.abs(74),
                (char) (int) Math.abs(111.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'g', 'a',
                (char) Math.abs(109), 'e', ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'l', 'e',
                (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(101.0F), ' ', 'w', (char) (int) Math.abs(97.0F),
                'i', 't', (char) Math.abs(46), (char) (int) Math.abs(46.0), (char) (int) Math.abs(46L)})))));
        // Time the box was opened, or -1 once it has been closed
        final ValueHolder<Long> holder = new ValueHolder<Long>(0L);
        connection.setShowCallback(new Callback()
        {
            @Override
            public void perform()
            {
                // A positive value shows the box opened and has not closed since. Closing sets it
                // to -1, which disables the timeout below.
                holder.value = System.currentTimeMillis();

                // A one-shot check 10 s after the box opens (10 * 1000 ms).
                MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
                {
                    @Override
                    public void run(GameLoop loop)
                    {
                        // Give up if the join has not gone through by the time this runs
                        if (connection.isActive() && holder.value > 0 && getSessionId() == null)
                        {
                            if (pendingSession != null) MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(74L),
                                    (char) Math.abs(111), 'i', (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(32.0F), 'm', 'i', (char) Math.abs(115), 's',
                                    (char) Math.abs(105), 'o', 'n', (char) Math.abs(32), 'm',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(32.0), 'd',
                                    (char) Math.abs(105), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                    (char) (int) Math.abs(111.0), 'g', (char) (int) Math.abs(32.0), 'n',
                                    (char) (int) Math.abs(111.0), (char) Math.abs(116), ' ', 'c',
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F), 'd',
                                    (char) Math.abs(44), ' ', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(111.0), 'l', (char) (int) Math.abs(108.0), 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(98.0), (char) (int) Math.abs(97L), 'c', 'k',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), 'i',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(115), 'i', (char) Math.abs(111),
                                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0F)}));
                            connection.removeFromScreen();
                            // Clearing the pending mission allows startJoin to be called again.
                            MultiplayerManager.this.pendingSession = null;
                            MapScreen.getInstance().getIngameMenu().addToScreen();

                            // The callback runs only on this timeout path and may be null.
                            if (callback != null)
                            {
                                callback.perform();
                            }
                        }
                    }
                }).setSpeed(10 * 1000);
            }
        });

        connection.setHideCallback(new Callback()
        {
            @Override
            public void perform()
            {
                holder.value = -1L;
            }
        });

        connection.enableFullScreen();
        connection.addToScreen();
        // Set before the Join is sent, so the precondition above rejects any overlapping call from
        // then on.
        this.pendingSession = mission;

        ArrayList<WorkerStatus> enemies = new ArrayList<WorkerStatus>();
        // Only each enemy's worker status is sent with the Join.
        for (privabex.engine.client.domain.entity.Enemy enemy : mission.getEnemies())
        {
            enemies.add(enemy.getWorkerStatus());
        }
        MapScreen.getInstance().sendMessage(new CometMessagePlayer.Join(sessionId, MapScreen.getInstance().getProfile(), enemies, mission.getMission()));
    }

    /**
     * Marker {@link Route} set on the player for a deal position.
     */
    public static class DealPositionRoute extends Route {
        private static final long serialVersionUID = 1L;

        @Deprecated
        public DealPositionRoute() {

        }

        /**
         * cancelDeal recognises this type by instanceof and clears only routes of this kind from
         * the player.
         */
        public DealPositionRoute(final List<WayPoint> routeDescriptor) {
            super(routeDescriptor);
        }
    }

    /**
     * Does nothing unless the map has no remote players. It first drops stale sessions that never
     * started. Then, if a session id is set and no sessions remain, it tears the match down.
     */
    public void endEmptyMatch() {
        final MapInstanceAbstract mia = MapScreen.getInstance().getMap();
        if (mia.getRemotePlayers().isEmpty()) {
            // An explicit iterator is used so sessions can be removed while looping without a
            // ConcurrentModificationException.
            Iterator<MultiplayerMission> sessionIt = sessions.iterator();
            while (sessionIt.hasNext()) {
                final MultiplayerMission m = sessionIt.next();
                // A start time of 0 marks a session that has not started; started sessions are
                // never dropped here.
                if (m.getStartTime() == 0L) {
                    // Drop sessions that have not started within a minute
                    if (System.currentTimeMillis() - m.getMission().getTimeCreated() > 60000L
                            && System.currentTimeMillis() - m.getLastUpdate() > 60000L) {
                        Log.warn(new String(new char[]{'I', (char) Math.abs(110), (char) (int) Math.abs(99L), 'o', 'm', 'i',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
                                's', (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), '['}) + m
                                + new String(new char[]{(char) Math.abs(93), ' ', 's', (char) (int) Math.abs(101.0), 'e',
                                (char) (int) Math.abs(109L), (char) Math.abs(115), ' ', (char) (int) Math.abs(116L),
                                (char) Math.abs(111), (char) (int) Math.abs(32L), (char) Math.abs(110),
                                (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', 'b', 'e',
                                (char) (int) Math.abs(32.0), 'j', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(101),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F), 'y',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
                                (char) Math.abs(107), 'e', (char) (int) Math.abs(114L), ',', (char) (int) Math.abs(32.0),
                                'r', (char) (int) Math.abs(101.0), 'm', (char) Math.abs(111), (char) (int) Math.abs(118L),
                                'i', (char) (int) Math.abs(110.0F), 'g'}));
                        sessionIt.remove();
                    }
                }
            }
        }


        // Runs after the pruning above, so dropping the last stale session can trigger the
        // teardown in the same call.
        if (this.getSessionId() != null && mia.getRemotePlayers().isEmpty()
                && sessions.isEmpty()) {

            Log.info(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(32L), (char) Math.abs(109), 'o', 'r', (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) (int) Math.abs(109L), 'o', 't', (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(115.0F), ',', ' ', (char) (int) Math.abs(115L), 'h', 'u',
                    (char) Math.abs(116), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'd', 'o',
                    (char) Math.abs(119), (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(104),
                    (char) Math.abs(111), 's', (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(100),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(103L), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L), ' '}) + getSessionId());

            // Issued before the disconnect and the session-key reset below.
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.EndMultiplayerGame());

            CometMessageSender.getInstance().disconnect();
            setSessionKey(null);

            MapScreen.getInstance().refresh();

            attemptCounts.clear();
            unregisterListener();
            // The host's chat bar (shown at its Join, handleJoinResponse) goes with its game, as
            // SessionResetTask takes the joining player's off: an open window holds back every
            // later ASSIST offer (processJoinRequests)
            MapScreen.getInstance().getChatInput().removeFromScreen();

            // Re-show the info panel two seconds later if it is on screen
            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                @Override
                public void run(GameLoop loop) {
                    if (MapScreen.getInstance().getChatInput().isActive()) {
                        MapScreen.getInstance().getChatInput().removeFromScreen();
                        MapScreen.getInstance().getChatInput().addToScreen();
                    }
                }
            }).setSpeed(2000);

            // Respawn local gang members that are away from their anchor position
            for (AI ai : mia.getAis()) {
                if (ai instanceof Gangster) {
                    final Gangster g = (Gangster) ai;
                    if (!g.isLeaderGangster() && g.getAnchorPosition() != null && g.shouldRespawn()) {
                        new ScheduledTask() {
                            @Override
                            public void onTick() {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', 'v',
                                        (char) (int) Math.abs(105.0F), 'v', 'i', 'n', (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(65.0F),
                                        (char) (int) Math.abs(73.0F), ' ', (char) Math.abs(101), 'n', 'e',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(121L), (char) Math.abs(32),
                                        (char) (int) Math.abs(97L), (char) Math.abs(102), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) Math.abs(109),
                                        'u', 'l', (char) Math.abs(116), 'i', (char) (int) Math.abs(112.0F), 'l', 'a',
                                        (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                                        (char) (int) Math.abs(32L), 'g', 'a', 'm', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + String.valueOf(g)
                                        + new String(new char[]{(char) Math.abs(93)}));
                                // Respawn comes first, then the position is set to the anchor and
                                // the facing is reset.
                                g.revive();
                                g.setY(g.getAnchorPosition().getRoundedY());
                                g.setX(g.getAnchorPosition().getRoundedX());
                                g.turnTo(g.getOrientation2());
                                // Zero velocity leaves it standing on the anchor position.
                                g.getVelocity().setX(0f);
                                g.getVelocity().setY(0f);
                            }
                        }.scheduleIn(3000);
                    }
                }
            }
        }

    }

    /**
     * Does nothing without a current session. True replaces living, on-screen remote enemies with
     * remote AI gangsters. False removes living remote AI gangsters; nothing is added back in that
     * branch.
     */
    public void setRemoteAiMode(boolean enableRemoteAi) {
        if (getCurrentSession() != null) {
            Log.debug(new String(new char[]{(char) Math.abs(83), 'w', (char) Math.abs(105), (char) Math.abs(116), 'c',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L), ' ',
                    'b', 'e', (char) (int) Math.abs(116.0F), (char) Math.abs(119), (char) Math.abs(101),
                    (char) Math.abs(101), (char) (int) Math.abs(110L), (char) Math.abs(32),
                    (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(109.0), 'o', (char) Math.abs(116),
                    (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(101), (char) Math.abs(110),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), (char) Math.abs(105),
                    (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
                    (char) Math.abs(110), 'd', (char) Math.abs(32), 'l', (char) (int) Math.abs(111.0), 'c',
                    (char) (int) Math.abs(97.0F), 'l', ' ', (char) Math.abs(115), 't', (char) (int) Math.abs(97L), 'n',
                    (char) Math.abs(100), '-', 'i', (char) (int) Math.abs(110L), 's'}));

            final MapInstanceAbstract mia = MapScreen.getInstance().getMap();
            if (enableRemoteAi) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'w', 'i', (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e',
                        (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), 'e',
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 'e',
                        (char) (int) Math.abs(109L), 'i', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), 'o', (char) Math.abs(32),
                        (char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99.0F), 'a', 'l',
                        '!'}));

                // Removal is deferred until after the loop so the remote-player map is not changed
                // while its entry set is being iterated.
                final List<RemoteEnemy> enemiesToRemove = new ArrayList<>();
                for (Map.Entry<Long, RemotePlayerAbstract> e : mia.getRemotePlayers().entrySet()) {
                    if (e.getValue() instanceof RemoteEnemy) {
                        final RemoteEnemy re = (RemoteEnemy) e.getValue();
                        // Only replace enemies that are within the viewport
                        if (!re.isDead() && PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsPoint(re.getPosition().getRoundedX(), re.getPosition().getRoundedY())) {
                            RemoteGangster ai = new RemoteGangster(re, MapScreen.getInstance().getMap());
                            // The replacement is added before the original enemy is removed below.
                            mia.addAi(ai);
                            enemiesToRemove.add(re);
                            Log.debug(new String(new char[]{'S', 'w', (char) (int) Math.abs(105.0F), 't', 'c',
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                                    (char) Math.abs(103), ' ', (char) (int) Math.abs(91L)}) + re
                                    + new String(new char[]{(char) (int) Math.abs(93L), ' ',
                                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0), ' ', '['}) + ai
                                    + new String(new char[]{(char) Math.abs(93)}));
                        }
                    }
                }
                for (RemoteEnemy re : enemiesToRemove) {
                    mia.removeRemotePlayer(re.getEntityId());
                }
                // Marked loaded even when no enemy was replaced.
                getCurrentSession().setLoaded(true);
            } else if (!enableRemoteAi) {

                Log.debug(new String(new char[]{(char) Math.abs(83), 'w', (char) (int) Math.abs(105.0), (char) Math.abs(116),
                        'c', (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                        (char) (int) Math.abs(32.0), 'l', 'o', 'c', (char) (int) Math.abs(97L), (char) Math.abs(108),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), 'i', 'e', 's',
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), ' ',
                        (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(111),
                        't', (char) (int) Math.abs(101L), (char) (int) Math.abs(33.0)}));

                // Removal is deferred for the same reason as above: the AI list is not changed
                // while it is being iterated.
                final List<RemoteGangster> enemiesToRemove = new ArrayList<>();
                for (AI ai : mia.getAis()) {
                    if (ai instanceof RemoteGangster) {
                        final RemoteGangster rg = (RemoteGangster) ai;
                        // Dead gangsters are left on the map.
                        if (!rg.isDead()) {
                            Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109L), (char) (int) Math.abs(111L),
                                    'v', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(32.0), 'l', (char) Math.abs(111), (char) (int) Math.abs(99.0),
                                    'a', 'l', (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L), 'm',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), 'e',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L),
                                    'e', 'm', (char) (int) Math.abs(121.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), 'a', (char) Math.abs(110),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(45.0), (char) (int) Math.abs(105.0F),
                                    'n', ' ', '['}) + rg + new String(new char[]{(char) Math.abs(93)}));
                            enemiesToRemove.add(rg);
                        }
                    }
                }
                for (RemoteGangster re : enemiesToRemove) {
                    mia.removeAi(re);
                }
                getCurrentSession().setLoaded(false);
            }

        }
    }

    /**
     * Not interrupted, so the abort message is sent when a session exists, and the abort is
     * counted in stats.
     */
    public void abortDeal() {
        cancelDeal(false);
    }

    /**
     * With interrupted set, the abort message and the stats entry are skipped, but dialogs and the
     * deal route are still cleaned up. Every step after the deal block runs even when no deal is
     * active.
     */
    public void cancelDeal(final boolean interrupted) {
        if (activeDeal != null) {
            // The message reads its times from activeDeal, so it must be built before the field is
            // nulled below.
            if (getSessionId() != null && !interrupted) {
                CometMessageSender.getInstance()
                        .sendMessage(new CometMessagePlayer.DealAbort(activeDeal.getExpiryTime(), activeDeal.getCreatedTime()));
            }
            activeDeal = null;

            new TimedDialog(new String(new char[]{'D', (char) Math.abs(101), 'a', 'l', ' ', (char) (int) Math.abs(97.0F), 'b',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), (char) (int) Math.abs(116L), 'e', 'd',
                    '.'})).addToScreen();
        }
        // An inactive dialog is disposed. An active one is made interactive again and then taken
        // off screen. The field keeps its reference in both cases.
        if (waitDialog != null) {
            if (!waitDialog.isActive()) {
                waitDialog.dispose();
            } else {
                waitDialog.setInteractive(true);
                waitDialog.removeFromScreen();
            }
        }
        if (alertDialog != null) {
            if (!alertDialog.isActive()) {
                alertDialog.dispose();
            } else {
                alertDialog.setInteractive(true);
                alertDialog.removeFromScreen();
            }
        }
        // These dialogs are only removed when active, and they are never disposed here.
        if (statusDialog != null && statusDialog.isActive()) {
            statusDialog.removeFromScreen();
        }
        if (dealQuantityDialog != null && dealQuantityDialog.isActive()) {
            dealQuantityDialog.removeFromScreen();
        }
        if (dialog2 != null && dialog2.isActive()) {
            dialog2.removeFromScreen();
        }
        if (notificationDialog != null && notificationDialog.isActive()) {
            // This panel is closed through the WindowManager rather than removed directly.
            WindowManager.getInstance().close(notificationDialog);
        }
        // Only a deal-position route is cleared, so any other route the player is following is
        // kept.
        if (MapScreen.getInstance().getPlayer().getRoute() instanceof DealPositionRoute) {
            MapScreen.getInstance().getPlayer().setRoute(null);
        }
        // Logged even when no deal was active, as long as the cancel was not interrupted.
        if (!interrupted) {
            Stats.logResource(Stats.StatsResource.MULTIPLAYER_DEAL_ABORTED);
        }
    }

    public void updateLocalName() {
        // Takes the session id from the shared instance returned by getInstance(), not from this
        // object.
        this.localName = MultiplayerManager.getInstance().getSessionId();
    }

    /**
     * True while in the game the server flagged (updateLocalName); each message sent then carries the flag.
     */
    public boolean isFlaggedSuspect() {
        return localName != null && localName.equals(getSessionId());
    }

    public PlayerRouteState getDeal() {
        return activeDeal;
    }

    public int getAssistBonus() {
        // The bonus is computed only while a session id is set but no mission is running; in every
        // other state the method returns 0.
        if (getSessionId() != null && getCurrentSession() == null) {
            int sum = 0;
            // Only ASSIST missions with a count above zero add to the bonus, each one adding its
            // host's remote reputation.
            for (MultiplayerMission mission : sessions) {
                if (mission.getMissionType().equals(MissionType.ASSIST) && mission.getActionCount() > 0) {
                    // The host must be in the map's player table as a MultiplayerRemotePlayer, or
                    // the cast or the lookup fails.
                    final MultiplayerRemotePlayer offender =
                            (MultiplayerRemotePlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(mission.getStartTarget().getProfileId());
                    sum += offender.getProfile().getRespect();
                    Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(101.0F), 'd', ' ', 'r',
                            (char) Math.abs(101), (char) Math.abs(109), (char) (int) Math.abs(111.0F), 't', 'e',
                            (char) (int) Math.abs(32.0), 'p', (char) Math.abs(108), (char) (int) Math.abs(97L), 'y',
                            (char) (int) Math.abs(101L), 'r', '\'', (char) (int) Math.abs(115.0F), (char) Math.abs(32),
                            's', (char) Math.abs(116), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(110.0), (char) Math.abs(103), 't', (char) (int) Math.abs(104.0F), ' ',
                            (char) (int) Math.abs(116.0), 'o', (char) (int) Math.abs(32L), 'c',
                            (char) (int) Math.abs(97.0), (char) Math.abs(108), (char) Math.abs(99),
                            (char) Math.abs(117), 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(101), 'd', ' ', (char) Math.abs(97), (char) (int) Math.abs(115L),
                            (char) Math.abs(115), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0), 't',
                            (char) Math.abs(101), (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(116L), 'r', (char) (int) Math.abs(101.0F), 'n',
                            (char) (int) Math.abs(103L), (char) Math.abs(116), 'h', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(91L)}) + offender + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                }
            }

            // The local player's reputation is added only when at least one assist contributed.
            // With no assists the result stays 0 rather than the player's own reputation.
            if (sum > 0) {
                final int reputation = MapScreen.getInstance().getPlayer().getProfile().getRespect();
                // The final addition to sum happens inside this log call, so removing or rewriting
                // the log changes the return value. Example: hosts with 30 and 20 give 50, and own
                // reputation 40 makes the result 90.
                Log.debug(new String(new char[]{'A', (char) Math.abs(100), (char) (int) Math.abs(100L),
                        (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0), (char) Math.abs(112), 'l',
                        (char) (int) Math.abs(97L), 'y', (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(39L), (char) Math.abs(115), ' ', (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(114L), (char) Math.abs(101),
                        (char) Math.abs(110), 'g', (char) (int) Math.abs(116.0), 'h', ' ', (char) (int) Math.abs(40.0F)})
                        + reputation
                        + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(116.0), (char) Math.abs(111), (char) (int) Math.abs(32.0),
                        (char) Math.abs(99), 'a', (char) Math.abs(108), (char) Math.abs(99),
                        (char) (int) Math.abs(117L), 'l', (char) Math.abs(97), (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101L), 'd', (char) Math.abs(32), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), 's',
                        't', 'e', (char) Math.abs(100), ' ', (char) Math.abs(115), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), 't',
                        (char) (int) Math.abs(104L), ',', (char) Math.abs(32), (char) (int) Math.abs(116.0F),
                        (char) Math.abs(111), (char) Math.abs(116), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                        ' ', (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)})
                        + (sum += reputation));
            }

            return sum;
        }
        return 0;
    }

    public String getSessionId() {
        return sessionId;
    }

    public MultiplayerMission findSessionEntry() {
        // Either argument may be null here when no session id or no running mission is set.
        return MapScreen.getInstance().getMap().findAssistSession(getSessionId(), getCurrentSession());
    }

    /**
     * @return current multiplayer session
     */
    public MultiplayerMission getCurrentSession() {
        return activeGame;
    }

    /**
     * @return the mission a join was sent for and not yet confirmed, or null
     */
    public MultiplayerMission getPendingSession() {
        return pendingSession;
    }

    /**
     * @return the player hosting the current mission's map (its target), or null when there is no
     *         current mission or that player is not on the map
     */
    public AbstractPlayer getHost() {
        final MultiplayerMission mission = getCurrentSession();
        return mission == null ? null : mission.getHostPlayer();
    }

    /**
     * Records the game id the map screen joins once the mission map is built; the Join itself went
     * out from startJoin.
     */
    public void joinSession(String gameId, MapScreen mapScreen) {
        setSessionKey(gameId);
    }

    /**
     * Asks the host for the mission map's state again: pedestrians, and territory for ASSIST.
     * Unless forced, a request still unanswered is not repeated.
     */
    public void requestSync(boolean force) {
        final MultiplayerMission mission = getCurrentSession();
        if (mission == null || (!force && mission.isSyncRequested())) {
            return;
        }
        mission.setSyncRequested(true);
        CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetPedestrians());
        if (mission.getMissionType().equals(MissionType.ASSIST)) {
            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetTerritory());
        }
    }

    /**
     * @return false while a game is joined but the comet connection is known to be down
     */
    public boolean isSynchronized() {
        return getSessionId() == null || CometMessageSender.getInstance().isConnected();
    }

    /**
     * Tests the comet connection again, even when the last test failed.
     */
    public void resynchronize() {
        CometMessageSender.getInstance().connect(new CallbackParam<Boolean>() {
            @Override
            public void perform(Boolean connected) {
                Log.info("Multiplayer connection after resync: " + connected);
            }
        }, true);
    }

    /**
     * @return the incoming mission's consent dialog while it is on screen, or null
     */
    public AcceptDeclineDialog getPendingInvite() {
        return confirmDialog != null && confirmDialog.isActive() ? confirmDialog : null;
    }

    /**
     * Takes the consent dialog off screen unanswered; the invite comes back on the next pass.
     */
    public void cancelPendingInvite() {
        if (confirmDialog != null) {
            confirmDialog.removeFromScreen();
        }
    }

    /**
     * Leaves the joined game, if any, unless it is the game of the player's own mission.
     */
    public void leaveGame() {
        // a game joined for an own mission is not left: its map is the one being entered
        if (getSessionId() != null && getCurrentSession() == null) {
            MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
        }
    }

    public void disconnect() {
        CometMessageSender.getInstance().disconnect();
    }

    /**
     * Sends the local player's state to the other players at once.
     */
    public void sendPlayerPosition() {
        MapScreen.getInstance().sendMessage(new CometMessagePlayer.Update());
    }

    public void flush() {
        sendPlayerPosition();
    }

    /**
     * Shows the mission countdown for the given duration, unless a countdown is already set (a
     * remote player's arrival may have started it).
     */
    public void startCountdown(int seconds) {
        if (getDialogState() == null) {
            // MissionDefinition's durations are seconds (jacking 180, deal 300), as showWaitDialog
            // takes them
            showWaitDialog(seconds);
        }
        PrivabexEngineCoreLoader.getInstance().addDrawable(getDialogState());
    }

    /**
     * Starts an outgoing mission from the briefing dialog: the server creates it, and its game is
     * then joined through startJoin. The player's state is kept on the mission before it starts,
     * so applyMissionState can put it back afterwards. The price is charged once the join is
     * confirmed.
     */
    public void startMission(final HumanPlayer player, TargetInfo target, MissionDefinition definition, List<Enemy> soldiers, boolean hasBeefs) {
        final List<Long> soldierIds = new ArrayList<>();
        final List<privabex.engine.client.domain.entity.Enemy> enemies = new ArrayList<>();
        for (Enemy soldier : soldiers) {
            soldierIds.add(soldier.getCharacter().getId());
            enemies.add(soldier.getCharacter());
        }
        final MapInstanceAbstract map = MapScreen.getInstance().getMap();
        // A profile that already has an id is not sent along.
        final MissionCreateRequest request = new MissionCreateRequest(player.getProfile().getId() > 0L ? null : player.getProfile(),
                target.getProfileId(), definition.getMissionType(), soldierIds, map.getMapName());
        MapScreen.getConnection().send(request, new RequestHandler<MissionCreateResponse, MissionCreateRequest>(request) {
            @Override
            public String describeResponse(MissionCreateResponse response) {
                if (response.getNotCreatedReason() != null) {
                    Stats.logResource(Stats.StatsResource.MISSION_NOTCREATED);
                    new NoticeDialog("Mission not created: " + response.getNotCreatedReason(), false).addToScreen();
                    return "Mission not created: " + response.getNotCreatedReason();
                }
                final Profile profile = player.getProfile();
                final MultiplayerMission mission = new MultiplayerMission(response.getMission());
                mission.setEnemies(enemies);
                mission.setSessionKey(response.getGameId());
                mission.setMapMetadata(map.getMetadata());
                // The mission stays on the current map unless the response names another one.
                mission.setTargetMapMetadata(response.getNewMapMetadata() != null ? response.getNewMapMetadata() : map.getMetadata());
                mission.setMapState(response.getTargetMapState());
                if (response.getPedestrians() != null) {
                    mission.setPedestrians(new HashSet<RemotePedestrianInfo>(response.getPedestrians()));
                }
                // Collections are copied, so later changes to the live ones leave the snapshot as
                // it was at the start.
                mission.setStatus(new MissionInfo.MissionSnapshot(new ArrayList<WorkerStatus>(profile.getWorkers()), profile.getPosition(),
                        profile.getOrientation(), new HashSet<privabex.engine.client.domain.entity.Enemy>(profile.getMapState().getEnemies()),
                        profile.getCash(), profile.getDrugs(), profile.getRespect(),
                        new HashSet<Property>(profile.getMapState().getProperties()), new ArrayList<MapRestriction>(map.getMapRestrictions()),
                        new MissionInfo.VehicleSeat(profile.getVehicle(), profile.getVehicleSeat()), null));
                startJoin(mission, response.getGameId(), null);
                return "Mission " + mission.getMissionId() + " created, joining game " + response.getGameId();
            }
        });
    }

    /**
     * Opens a deal with a remote online dealer, this player buying: the seller is asked to stay
     * where it stands, and once it accepts this player walks to a free spot beside it (the
     * DealStartAcceptFromSeller handler starts the deal's route). The wait dialog's button aborts.
     */
    public void buyDeal(final MultiplayerRemotePlayer seller) {
        final HumanPlayer player = MapScreen.getInstance().getPlayer();
        final MapInstanceAbstract map = MapScreen.getInstance().getMap();
        final long dealId = System.currentTimeMillis();
        final Position sellerPosition = new Position(seller.getPosition());
        Position buyerPosition = AbstractPlayer.findFreePosition(map, sellerPosition, 40, 10, 0, true, false,
                player.getBoundingBox(), null, -1, -1, false, false, map.createQuery());
        // Without a free spot the buyer stays where it is; the seller rejects it if that is too far.
        if (buyerPosition == null) {
            buyerPosition = new Position(player.getPosition());
        }
        final Orientation buyerOrientation = Orientation.between(buyerPosition.getRoundedX(), buyerPosition.getRoundedY(),
                sellerPosition.getRoundedX(), sellerPosition.getRoundedY(), player.getOrientation());
        final Orientation sellerOrientation = Orientation.between(sellerPosition.getRoundedX(), sellerPosition.getRoundedY(),
                buyerPosition.getRoundedX(), buyerPosition.getRoundedY(), seller.getOrientation());

        activeDeal = new PlayerRouteState(dealId, seller.getEntityId(), true);
        activeDeal.setPosition(sellerPosition);
        activeDeal.setRoute(new DealPositionRoute(Arrays.asList(new WayPoint(buyerPosition.getRoundedX() + player.getBoundsCenterX(),
                buyerPosition.getRoundedY() + player.getCenterOffsetY()))));

        waitDialog = new MessageDialog(new StackLayout(new TextElement(TextElement.component("Waiting for the dealer..."))), true,
                new Callback() {
                    @Override
                    public void perform() {
                        abortDeal();
                    }
                });
        waitDialog.setInteractive(true); // kept for the buy request's wait (the seller's accept takes it off)
        waitDialog.addToScreen();
        CometMessageSender.getInstance().sendMessage(new DealStartRequestFromBuyer(seller.getEntityId(), dealId, buyerPosition,
                buyerOrientation, sellerPosition, sellerOrientation));
    }

    /**
     * The local player died on a mission: the mission ends as defeated and the game is left; the
     * server's PlayerRemoved then runs the exit.
     */
    public void abortMission() {
        getCurrentSession().getMissionProgress().playerDefeated = true;
        MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
    }

    /**
     * @return false while the outgoing mission cleanup flag (cleanupPending) is set
     */
    public boolean isCleanupComplete() {
        return !cleanupPending;
    }

    public MissionCountdown getDialogState() {
        return dialog;
    }

    /**
     * Drops the mission countdown once it is off the screen, so a later mission can show its own
     * (showWaitDialog makes one only while none is set).
     */
    private void unregisterListener() {
        dialog = null;
    }

    boolean isLocalSession() {
        return localSession;
    }

    /**
     * Records when a GetPedestrians request last went out.
     */
    public void setLastPedestriansRequestTime(long time) {
        this.lastPedestriansRequestTime = time;
    }

    public Set<MultiplayerMission> getSessions() {
        return sessions;
    }

    public Set<Long> getAssistIds() {
        return assistIds;
    }

    public Set<Long> getPendingIds() {
        return killedIds;
    }

    public RemotePedestrianInfo createRemotePedestrianInfo(AI pedestrian) {
        // Only Walker instances can be described, and a busy Gangster is refused too.
        if (!(pedestrian instanceof Walker)) {
            throw new IllegalArgumentException(pedestrian + new String(new char[]{(char) Math.abs(32),
                    (char) (int) Math.abs(105.0), 's', (char) Math.abs(32), 'n', 'o', (char) (int) Math.abs(116L), ' ',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'i',
                    (char) (int) Math.abs(110L), 's', 't', (char) Math.abs(97), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), ' ', 'o', 'f',
                    (char) (int) Math.abs(32.0)}) + Walker.class.getName());
        } else if (pedestrian instanceof Gangster && ((Gangster) pedestrian).isLeaderGangster()) {
            throw new IllegalArgumentException(pedestrian + new String(new char[]{' ', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), ' ',
                    (char) (int) Math.abs(119.0F), (char) Math.abs(111), 'r', 'k', (char) Math.abs(101),
                    (char) Math.abs(114), (char) (int) Math.abs(44.0F), (char) Math.abs(32), 'n',
                    (char) (int) Math.abs(111L), 't', (char) Math.abs(32), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(112), 'e', (char) (int) Math.abs(100L), 'e', 's',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0), 'n'}));
        }

        final int targetWalkStep;

        Route route = null;

        // A targetWalkStep of -1 means no step count is sent. The route, if any, describes the
        // movement instead.
        if (pedestrian.getRoute() == null || pedestrian.getRoute().getWaypoints().isEmpty()) {
            targetWalkStep = -1;
        } else if (pedestrian.getRoute3() != null
                        && pedestrian.getRoute().getLastWaypoint().equals(pedestrian.getRoute3().getLastWaypoint())) {
            // A waiting Pedestrian with no interaction sends its full route even though it is
            // heading for its target. Any other walker on its target path sends only the step
            // count.
            if (pedestrian instanceof Pedestrian && ((Pedestrian) pedestrian).isHidden()
                    && ((Pedestrian) pedestrian).getTarget2() == null) {
                route = new Route(pedestrian.getRoute().getWaypoints());
                targetWalkStep = -1;
            } else {
                // only the number of steps is passed on, not the route itself
                targetWalkStep = pedestrian.getRoute().getWaypoints().size();
            }
        } else {
            // The walk path leads somewhere other than the target path, so the whole route is
            // sent.
            route = new Route(pedestrian.getRoute().getWaypoints());
            targetWalkStep = -1;
        }

        float moveSpeed = pedestrian.getMoveSpeed();
        float baseMoveSpeed = pedestrian.getBaseSpeed();

        final AbstractPlayer.Cooldown slow = pedestrian.getActiveSpeedBoost();
        if (slow != null) {
            moveSpeed *= (1 - slow.elevation + 1);
            baseMoveSpeed *= (1 - slow.elevation + 1);
        }

        // The pedestrian route is named only while the walker is on it (a step count is sent).
        final Route pedestrianRoute = targetWalkStep >= 0 ? pedestrian.getRoute3() : null;
        final RemotePedestrianInfo remotePedestrianInfo = new RemotePedestrianInfo(
                pedestrian.getCharacter(), pedestrianRoute == null ? null : pedestrianRoute.getPedestrianRouteId(), targetWalkStep,
                pedestrianRoute != null && Boolean.TRUE.equals(pedestrianRoute.getPedestrianRouteReversed()), route, moveSpeed, baseMoveSpeed, !pedestrian.isHidden(),
                pedestrian instanceof Pedestrian ? ((Pedestrian) pedestrian).getPropertyLevel() : null);
        // The drug-buy state exists only on Pedestrian, so other walkers leave it unset.
        if (pedestrian instanceof Pedestrian) {
            Pedestrian walker = (Pedestrian) pedestrian;
            remotePedestrianInfo.setDrugbuyer(walker.isHostile());
            // 0 stands for no dealer.
            remotePedestrianInfo.setDrugbuyerPreferredDealerId(walker.getTarget2() == null ? 0 : walker.getTarget2().getEntityId());
            remotePedestrianInfo.setDrugbuyAmount(walker.getPayout());
            remotePedestrianInfo.setDrugbuyCompleted(walker.isFinished2());
        }

        return remotePedestrianInfo;
    }

    public Map<Long, Integer> getAttemptCounts() {
        return attemptCounts;
    }

    public void handleCometMessage(CometMessage message) {
        // Without a map screen the message is dropped. A ProtocolCheckResponse is dropped without
        // a log entry, and every other message is logged first.
        if (MapScreen.getInstance() == null) {
            if (!(message instanceof CometMessageServer.ProtocolCheckResponse)) {
                PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(107), 'i',
                        'p', (char) Math.abs(112), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(109),
                        (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(103L), 'e', (char) Math.abs(32), 'b', 'e', 'c',
                        (char) (int) Math.abs(97.0F), 'u', 's', (char) (int) Math.abs(101L), ' ', 'g',
                        (char) (int) Math.abs(97.0F), (char) Math.abs(109), (char) (int) Math.abs(101L), ' ',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(115L), 't',
                        'a', (char) (int) Math.abs(110L), 'c', (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(32L), (char) Math.abs(105), 's', (char) (int) Math.abs(32.0), 'n', 'o',
                        (char) (int) Math.abs(116.0), ' ', (char) Math.abs(114), 'e', 'a', 'd', (char) Math.abs(121),
                        ':', (char) (int) Math.abs(32.0F)}) + message);
            }
            return;
        }

        // Handling is deferred to the engine task queue instead of running on the caller's thread.
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new MessageCallback(this, message));
    }

    private MapInstanceAbstract.MapQueryAbstract primaryMapQuery;

    private MapInstanceAbstract.MapQueryAbstract secondaryMapQuery;

    private MapInstanceAbstract.MapQueryAbstract tertiaryMapQuery;

    private volatile MultiplayerMission currentSession;

    private volatile boolean localSession;

    private volatile MissionCountdown missionCountdown;

    private volatile Widget widget;

    private volatile MissionDefinition missionDefinition;

    private MessageDialog messageDialog;

    private MessageDialog otherMessageDialog;

    private String sessionName;

    private MapInstanceAbstract.MapQueryAbstract extraMapQuery;

    /**
     * Plain HashSets with no synchronization of their own.
     */
    private Set<Long> playerIds = new HashSet<>();

    Set<Long> pendingPlayerIds = new HashSet<>();

    // Handles one incoming comet message, either from the server or from a remote player.
    static class MessageCallback implements Callback {

        /**
         * manager and message must be set before perform runs. A null message matches neither
         * message type and ends in the final else branch, where it is only logged.
         */
        private MultiplayerManager manager;
        private CometMessage message;

        MessageCallback(MultiplayerManager manager, CometMessage message) {
            this.manager = manager;
            this.message = message;
        }

        @Override
        public void perform() {
            // The field is read once into a local, and the rest of perform, including the rethrow
            // at the end, uses this one reference.
            CometMessage message = this.message;
            // Any RuntimeException raised while handling is caught at the end and rethrown
            // wrapped, with the message text appended. The arrest warning branch catches its own
            // errors and never reaches this handler.
            try {
                if (message instanceof CometMessageServer) {
                    // The log text is built only when debug logging is enabled.
                    if (Log.isDebugEnabled()) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101.0F), 'c', 'e',
                                (char) (int) Math.abs(105.0F), 'v', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
                                (char) Math.abs(111), (char) (int) Math.abs(109L), (char) Math.abs(101), 't',
                                (char) (int) Math.abs(32L), 'm', (char) Math.abs(101), (char) Math.abs(115),
                                (char) Math.abs(115), (char) (int) Math.abs(97.0), 'g', 'e',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0), 'r',
                                (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(32.0F), 's',
                                (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(118L), (char) Math.abs(101),
                                'r', ':', ' '}) + message);
                    }
                    // A JoinResponse is applied only while no session id is set. A later one
                    // matches none of these branches and is dropped without a log, as is a server
                    // message of any other type.
                    if (message instanceof CometMessageServer.JoinResponse && manager.getSessionId() == null) {
                        manager.handleJoinResponse((CometMessageServer.JoinResponse) message);
                    } else if (message instanceof CometMessageServer.PlayerAdded) {
                        CometMessageServer.PlayerAdded playerAdded = (CometMessageServer.PlayerAdded) message;
                        // The mission is wrapped in a MultiplayerMission only when one is present.
                        // When addPlayer returns null, nothing is logged and no dialog appears.
                        MultiplayerRemotePlayer player = manager.addPlayer(playerAdded.getPlayerInfo(),
                                playerAdded.getMission() != null ? new MultiplayerMission(playerAdded.getMission()) :
                                        null);
                        if (player != null) {
                            Log.info(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) Math.abs(109),
                                    (char) (int) Math.abs(111.0F), (char) Math.abs(116),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), (char) Math.abs(121),
                                    'e', (char) Math.abs(114), ' '}) + player
                                    + new String(new char[]{(char) (int) Math.abs(32.0), (char) Math.abs(97), 'd',
                                    (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32.0), 'w', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F),
                                    (char) Math.abs(32), 'm', 'i', (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(115.0), (char) Math.abs(105),
                                    (char) (int) Math.abs(111.0), (char) Math.abs(110), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(91.0F)}) + playerAdded.getMission()
                                    + new String(new char[]{(char) Math.abs(93)}));
                            // The dialog's callback applies only this player's profile to the map
                            // state. It passes null for the other two arguments.
                            new TimedDialog(player.getDisplayName() + new String(new char[]{' ', (char) (int) Math.abs(101.0),
                                    (char) Math.abs(110), 't', (char) Math.abs(101), (char) Math.abs(114),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32L), 'y', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(117.0), 'r', ' ', 't', (char) (int) Math.abs(101L), 'r',
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0), (char) Math.abs(111),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(121.0), '.'}), true, new Callback() {
                                @Override
                                public void perform() {
                                    MapScreen.getInstance().applyMapState(Arrays.asList(new Profile[]{playerAdded.getPlayerInfo()}), null, null);
                                }
                            }).addToScreen();
                        }
                    } else if (message instanceof CometMessageServer.PlayerRemoved) {
                        manager.onPlayerRemoved((CometMessageServer.PlayerRemoved) message);
                    } else if (message instanceof CometMessageServer.KillCleared) {
                        manager.onKillCleared((CometMessageServer.KillCleared) message);
                    }
                } else if (message instanceof CometMessagePlayer) {
                    CometMessagePlayer playerMessage = (CometMessagePlayer) message;
                    HumanPlayer self = MapScreen.getInstance().getPlayer();
                    // Echoes of the local player's own messages are dropped, matched on either the
                    // multiplayer id or the boss id. This check comes before the lookup, so such
                    // messages are never logged as coming from an unknown sender.
                    if (playerMessage.getMultiplayerId() == self.getEntityId() || playerMessage.getBossId() == self.getEntityId()) {
                        // ignore my own messages
                        return;
                    }

                    MapInstanceAbstract map = MapScreen.getInstance().getMap();
                    // The sender is looked up by multiplayer id among the map's remote players.
                    // The cast to RemotePlayerAbstract throws ClassCastException for any other
                    // entry type, and the outer catch rethrows it wrapped.
                    RemotePlayerAbstract remotePlayer = (RemotePlayerAbstract) map.getRemotePlayers().get(playerMessage.getMultiplayerId());
                    // player and remotePlayer refer to the same object. AbstractPlayer calls go
                    // through player, and remote-only calls go through remotePlayer. Only the
                    // Speech branch rebinds player to someone else.
                    AbstractPlayer player = remotePlayer;
                    // An unknown sender ends handling. The error is logged only while a session is
                    // current, and outside a session the message is dropped silently.
                    if (player == null) {
                        if (manager.getCurrentSession() != null) {
                            Log.error(new String(new char[]{(char) (int) Math.abs(82L), (char) Math.abs(101), 'm',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(101.0F), ' ', (char) Math.abs(112), (char) Math.abs(108),
                                    'a', 'y', (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(111),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(119.0F),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(104.0F), (char) Math.abs(32), (char) Math.abs(105),
                                    (char) (int) Math.abs(100L), (char) Math.abs(32), (char) (int) Math.abs(39.0F)})
                                    + playerMessage.getMultiplayerId() + new String(new char[]{(char) (int) Math.abs(39L), ',',
                                    (char) Math.abs(32), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101.0F), 'm', 'o', (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(112L),
                                    (char) Math.abs(108), (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L),
                                    'e', 'r', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(40L)}) + map.getRemotePlayers().size()
                                    + new String(new char[]{(char) (int) Math.abs(41.0F),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), ' '}) + map.getRemotePlayers()
                                    + new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(109.0F),
                                    (char) (int) Math.abs(101L), (char) Math.abs(115), (char) (int) Math.abs(115L),
                                    'a', (char) (int) Math.abs(103L), (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L),
                                    (char) (int) Math.abs(32L)}) + message);
                        }
                        return;
                    }
                    // In a timed mission, all messages are dropped from a remote player who is
                    // dead and whose mission status is disabled. Every part of the condition must
                    // hold, so a null mission status lets the message through.
                    if (manager.getCurrentSession() != null
                            && MissionDefinition.forType(manager.getCurrentSession().getMissionType()).isTimed()
                            && player.isDead() && player instanceof MultiplayerRemotePlayer
                            && ((MultiplayerRemotePlayer) player).getWorkerStatus() != null
                            && ((MultiplayerRemotePlayer) player).getWorkerStatus().isActive()) {
                        Log.info(new String(new char[]{(char) (int) Math.abs(73L), 'g', (char) Math.abs(110),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), (char) Math.abs(105),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0), (char) Math.abs(103),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(102L), 'o', (char) Math.abs(114), ' ', 't',
                                (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(101L), 'd',
                                (char) Math.abs(32), (char) Math.abs(114), (char) (int) Math.abs(101L),
                                (char) Math.abs(109), 'o', (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'd', 'e',
                                (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(116.0), 'h',
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), (char) Math.abs(32),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), 's',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 'd', 'y',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L), 'e',
                                (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(107L), 'i', (char) (int) Math.abs(108L),
                                (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(100.0F), ':',
                                (char) (int) Math.abs(32L)}) + playerMessage);
                        return;
                    }

                    // A suspect flag in a non-local session is reported with the session id, and
                    // the local name is updated. Handling then carries on as usual.
                    if (!manager.isLocalSession() && playerMessage.isFlaggedSuspect()) {
                        PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(71.0F),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(116), (char) (int) Math.abs(32L),
                                (char) Math.abs(109), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
                                's', 'a', (char) Math.abs(103), (char) (int) Math.abs(101L), ' ',
                                (char) (int) Math.abs(102.0), 'r', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                'e', 'r', (char) Math.abs(118), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(116),
                                (char) Math.abs(111), (char) (int) Math.abs(32L), (char) Math.abs(102),
                                (char) Math.abs(108), 'a', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(117.0),
                                (char) (int) Math.abs(108L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(105.0), (char) Math.abs(112), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(97.0), (char) Math.abs(121), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114L), ' ', (char) Math.abs(103), (char) (int) Math.abs(97L),
                                (char) Math.abs(109), 'e', (char) (int) Math.abs(32.0F)}) + manager.getSessionId());
                        manager.updateLocalName();
                    }

                    // In a local session no player message is applied beyond this point. The
                    // checks above still run, but the suspect report never fires here because it
                    // requires a non-local session.
                    if (manager.isLocalSession()) {
                        Log.debug(new String(new char[]{'J', 'o', 'i', (char) (int) Math.abs(110L), (char) Math.abs(101),
                                (char) Math.abs(100), ' ', (char) Math.abs(103), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(108.0), 'a', 'g', 'g',
                                (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(112.0F), 'p', (char) (int) Math.abs(105.0F), 'n', 'g',
                                (char) (int) Math.abs(32L), 'i', 'n', (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                                ' ', 'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
                                (char) Math.abs(115), 'a', (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(91.0F)}) + playerMessage
                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                        return;
                    }

                    // A TARGET_EXITED change from the current session's end target shows a timed
                    // dialog, and the dialog text includes GameConstants.damagableAreas. Other
                    // modes, or this mode from any other sender, show nothing.
                    if (playerMessage instanceof CometMessagePlayer.ChangeMode) {
                        if (((CometMessagePlayer.ChangeMode) playerMessage).getMode()
                                .equals(CometMessagePlayer.ChangeMode.Mode.TARGET_EXITED) && manager.getCurrentSession() != null
                                && playerMessage.getMultiplayerId() == manager.getCurrentSession().getEndTarget().getProfileId()) {
                            Log.info(new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(115L), 's', 'o', (char) (int) Math.abs(110.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0),
                                    'r', (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(120L), 'i', 't', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L), 'g', 'a',
                                    (char) (int) Math.abs(109L), 'e'}));
                            FramedWindow dialog = new TimedDialog(manager.getCurrentSession().getEndTarget().getName()
                                    + new String(new char[]{' ', (char) (int) Math.abs(101.0F), 'x', 'i',
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'd', ',',
                                    (char) Math.abs(32), (char) (int) Math.abs(109L), (char) Math.abs(105),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F), 'i',
                                    (char) (int) Math.abs(111.0), (char) Math.abs(110), (char) Math.abs(32),
                                    (char) Math.abs(119), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(116L), 'e', 'r', 'm', (char) (int) Math.abs(105.0), 'n',
                                    'a', 't', (char) Math.abs(101), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), (char) Math.abs(32)})
                                    + GameConstants.damagableAreas
                                    + new String(new char[]{(char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(46L)}));
                            dialog.addToScreen();
                        }
                        // A ChangeMode without player state stops here, because everything below
                        // reads getPlayerState() without a null check. With a state, it falls
                        // through to the common sync, and its own branch near the end is empty.
                        if (playerMessage.getPlayerState() == null) {
                            return;
                        }
                    }
                    // Every message from the current session's end target passes the current time
                    // to setTimeLimit, so each one refreshes it. Once the session is loaded, each
                    // such message also turns remote AI mode off and requests pedestrians again.
                    if (manager.getCurrentSession() != null && playerMessage.getMultiplayerId() == manager.getCurrentSession().getEndTarget().getProfileId()) {
                        manager.getCurrentSession().setTimeLimit(System.currentTimeMillis());
                        manager.getCurrentSession().setSyncRequested(false);
                        if (manager.getCurrentSession().isLoaded()) {
                            manager.setRemoteAiMode(false);
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.GetPedestrians());
                        }
                    }
                    // A remote player's departure time tells its incarnations apart. When the
                    // message's state carries a larger value, the message is from a newer
                    // incarnation. An equal value means the same incarnation, and a smaller value
                    // means an older one. Equal times enter this branch but change nothing inside
                    // it, so routine updates skip the revive and health handling.
                    if (player.getCounter() <= playerMessage.getPlayerState().getIncarnation()) {
                        // Only a strictly newer incarnation is synced here. A Revive for a player
                        // who is currently dead is excluded, because the Revive branch further
                        // down sets position and orientation first and then revives. Handling it
                        // here as well would revive the player before the position is set.
                        if (player.getCounter() < playerMessage.getPlayerState().getIncarnation()
                                && (!player.isDead() || !(playerMessage instanceof CometMessagePlayer.Revive))) {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0), 'c',
                                    (char) (int) Math.abs(101.0), 'i', (char) (int) Math.abs(118.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(110L), '-', (char) (int) Math.abs(114.0F),
                                    (char) Math.abs(101), (char) Math.abs(118), (char) Math.abs(105), 'v',
                                    (char) (int) Math.abs(101.0), ')', ' ', 'm', (char) Math.abs(101),
                                    (char) (int) Math.abs(115.0), 's', 'a', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) Math.abs(97),
                                    ' ', 'n', (char) (int) Math.abs(101.0F), 'w', 'e', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(105), (char) Math.abs(110), 'c',
                                    'a', (char) (int) Math.abs(114.0), 'n', (char) (int) Math.abs(97.0), 't',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
                                    (char) Math.abs(32), '('}) + playerMessage.getPlayerState().getIncarnation() + new String(new char[]{')',
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'f', ' ',
                                    (char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(97L), 'y', 'e',
                                    (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)})
                                    + player + new String(new char[]{']', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(116L), (char) Math.abs(104), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(117.0), 'r',
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) Math.abs(110),
                                    't', 'l', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), 'a',
                                    (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(32.0F), '('})
                                    + player.getCounter() + new String(new char[]{(char) (int) Math.abs(41.0F), ',',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(107.0F),
                                    (char) (int) Math.abs(105.0), 'l', (char) Math.abs(108), 'i',
                                    (char) Math.abs(110), 'g', (char) (int) Math.abs(47.0F), 'r',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(118.0F),
                                    (char) (int) Math.abs(105.0F), 'v', (char) Math.abs(105), (char) Math.abs(110),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 't', 'o', ' ',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(121.0),
                                    (char) Math.abs(110), (char) (int) Math.abs(99L), ' ',
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), 'a', 't', 'e'}));
                            // Revive runs before the health update so that the test two lines down
                            // sees the player as alive. Example: a dead player with a getRoute()
                            // value of 40 is revived. The player is then alive with a positive
                            // value, so updateHealth(40) runs.
                            if (player.isDead() && playerMessage.getPlayerState().getHealth() > 0) {
                                player.revive();
                            }
                            // The stored departure time is raised to the message's value. Later
                            // messages of this incarnation then compare as equal and skip this
                            // block.
                            remotePlayer.setCounter(playerMessage.getPlayerState().getIncarnation());
                            // && binds tighter than ||. Health is updated only when the value
                            // agrees with the current life state: dead with a value of 0 or less,
                            // or alive with a value above 0. An alive player receiving 0 is not
                            // killed through this path. A dead player receiving a positive value
                            // is not revived through updateHealth.
                            if (player.isDead() && playerMessage.getPlayerState().getHealth() <= 0 || !player.isDead() && playerMessage.getPlayerState().getHealth() > 0) {
                                player.setHealth(playerMessage.getPlayerState().getHealth());
                            }
                        }
                    } else {
                        // The message is from an older incarnation than the one currently shown,
                        // and its state still wins. The player is revived if needed. The stored
                        // departure time is then set to the message's smaller value, so further
                        // messages of that incarnation compare as equal.
                        Log.warn(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) Math.abs(99), 'e',
                                (char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), 'd',
                                (char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) (int) Math.abs(101L),
                                's', 's', (char) (int) Math.abs(97L), (char) (int) Math.abs(103L), 'e',
                                (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) (int) Math.abs(32L),
                                (char) Math.abs(111), (char) (int) Math.abs(108.0), (char) Math.abs(100), 'e',
                                (char) Math.abs(114), (char) (int) Math.abs(32L), (char) Math.abs(105), 'n',
                                (char) Math.abs(99), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(110.0), (char) Math.abs(32), '('}) + playerMessage.getPlayerState().getIncarnation()
                                + new String(new char[]{')', ' ', (char) Math.abs(111), 'f', ' ', 'p',
                                (char) Math.abs(108), (char) (int) Math.abs(97.0), 'y',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + player
                                + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0),
                                't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0),
                                (char) Math.abs(110), (char) (int) Math.abs(32.0), 'i', 's',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(117.0), (char) Math.abs(114), 'r', 'e',
                                (char) (int) Math.abs(110.0F), 't', (char) Math.abs(108),
                                (char) (int) Math.abs(121L), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), 'i', (char) Math.abs(118),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), '('}) + player.getCounter()
                                + new String(new char[]{')', (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                (char) Math.abs(115), 'e', (char) Math.abs(116), 't', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', 'i', 'n',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), 'r',
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), 'o',
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0), 'c', (char) Math.abs(107)}));
                        // Unlike the newer-incarnation path, this path does not revive a player
                        // who is already reviving. A Revive message is not excluded here.
                        if (player.isDead() && playerMessage.getPlayerState().getHealth() > 0 && !remotePlayer.isReviving()) {
                            player.revive();
                        }
                        // The departure time moves down to the message's value here, the opposite
                        // direction from the newer-incarnation path.
                        remotePlayer.setCounter(playerMessage.getPlayerState().getIncarnation());
                        // The same agreement rule as above: a value of 0 or less only reaches a
                        // dead player, and a positive value only reaches a living one.
                        if (player.isDead() && playerMessage.getPlayerState().getHealth() <= 0 || !player.isDead() && playerMessage.getPlayerState().getHealth() > 0) {
                            player.setHealth(playerMessage.getPlayerState().getHealth());
                        }
                    }
                    // A player that is hidden and not yet shown is shown before the rest of the
                    // state is applied.
                    if (!player.isVisible() && !player.isInLineOfSight()) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'w', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(103L), ' ', (char) Math.abs(114),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(111.0), 't', (char) Math.abs(101), (char) Math.abs(32),
                                (char) (int) Math.abs(99L), 'h', (char) Math.abs(97), (char) (int) Math.abs(114L),
                                'a', (char) (int) Math.abs(99.0), 't', 'e', 'r', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'r', 'o', 'm',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0), (char) Math.abs(115),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(101L), (char) Math.abs(101), 'n', (char) Math.abs(32),
                                (char) Math.abs(115), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + player
                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                        remotePlayer.setVisible(true);
                    }
                    // Seating runs for every message that gets this far, before weapon and
                    // movement sync. It uses the state value and position from the message, and
                    // the holder wraps the sender found above.
                    manager.seatPlayerInVehicle(playerMessage.getPlayerState().getVehicleId(), null, playerMessage.getMultiplayerId(),
                            playerMessage.getPlayerState().getVehicleSeat(), new ValueHolder<>(player));
                    // The state's level value is compared with the local weapon type id, and a
                    // null level leaves the weapon type alone. Example: a level of 3 against a
                    // local weapon type id of 2 logs a warning and switches to
                    // WeaponType.findById(3).
                    if (playerMessage.getPlayerState().getWeaponDrawnTypeId() != null && player.getWeaponType().getId() != playerMessage.getPlayerState().getWeaponDrawnTypeId().longValue()) {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(77L), (char) Math.abs(101), 's',
                                (char) (int) Math.abs(115L), 'a', 'g', (char) Math.abs(101), ' ', 's', 'a',
                                (char) (int) Math.abs(121L), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(32L), (char) Math.abs(114), 'e', (char) Math.abs(109),
                                (char) Math.abs(111), 't', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'l',
                                (char) (int) Math.abs(97.0F), 'y', 'e', (char) Math.abs(114),
                                (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(32.0), '['}) + playerMessage.getMultiplayerId() + new String(new char[]{']',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0),
                                (char) (int) Math.abs(101.0), (char) Math.abs(97), 'p', 'o', 'n',
                                (char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(121L), 'p', 'e',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L)}) + playerMessage.getPlayerState().getWeaponDrawnTypeId()
                                + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(32L),
                                (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), 'h', 'e',
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), 't', 'h',
                                (char) (int) Math.abs(97L), 'n', (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(99), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(108.0F), ' ', (char) (int) Math.abs(40.0)})
                                + player.getWeaponType().getId() + new String(new char[]{(char) (int) Math.abs(41.0F), ',',
                                ' ', (char) (int) Math.abs(105.0), (char) Math.abs(110),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) Math.abs(97),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) Math.abs(32),
                                (char) Math.abs(115), (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(99L), (char) Math.abs(104), 'i',
                                (char) (int) Math.abs(110.0), 'g'}));
                        remotePlayer.setWeapon(WeaponType.findById(playerMessage.getPlayerState().getWeaponDrawnTypeId()));
                    }
                    // Weapon state comes from the state's level value: null stands for holstered
                    // and non-null for drawn. A mismatch is corrected at once with holster(true)
                    // or draw(true), with two exceptions. No correction happens while the change
                    // is already under way, or when this message is itself the Holster or Draw for
                    // a visible player. Those messages are left to their own branches below, which
                    // choose the flag themselves. A drawn weapon with a non-null level needs
                    // nothing.
                    if (playerMessage.getPlayerState().getWeaponDrawnTypeId() == null || player.isArmed()) {
                        if (playerMessage.getPlayerState().getWeaponDrawnTypeId() == null && player.isArmed() && !player.isHolstering()
                                && (!(playerMessage instanceof CometMessagePlayer.Holster) || !player.isVisible())) {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(77L), 'e', 's',
                                    (char) (int) Math.abs(115.0), (char) Math.abs(97),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0F), 's', 'a', (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) (int) Math.abs(109L),
                                    'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(112), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(39.0), (char) (int) Math.abs(115.0), ' ', '['})
                                    + playerMessage.getMultiplayerId() + new String(new char[]{']', (char) (int) Math.abs(32.0), 'w',
                                    (char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L),
                                    (char) Math.abs(111), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0),
                                    (char) (int) Math.abs(111.0F), (char) Math.abs(108), 's', 't',
                                    (char) (int) Math.abs(101.0), 'r', 'e', 'd', (char) (int) Math.abs(44L), ' ',
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), 'a',
                                    (char) Math.abs(110), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(101.0),
                                    (char) Math.abs(114)}));
                            remotePlayer.holsterWeapon(true);
                        }
                    } else if (!player.isDrawing() && (!(playerMessage instanceof CometMessagePlayer.Draw) || !player.isVisible())) {
                        Log.warn(new String(new char[]{(char) (int) Math.abs(77.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F), 'a', 'g',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(121.0F), 's', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'm',
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), 'l',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L), 'e',
                                (char) (int) Math.abs(114.0), '\'', (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(91L)}) + playerMessage.getMultiplayerId()
                                + new String(new char[]{']', (char) Math.abs(32), (char) (int) Math.abs(119L),
                                (char) Math.abs(101), 'a', (char) Math.abs(112), 'o', (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(100.0F), (char) Math.abs(114), 'a',
                                (char) (int) Math.abs(119.0), (char) (int) Math.abs(110.0), ',',
                                (char) (int) Math.abs(32.0), (char) Math.abs(105), 'n',
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) Math.abs(97),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), 'r',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(119L),
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g'}));
                        remotePlayer.drawWeapon(true);
                    }
                    player.getCharacter().setCash(playerMessage.getPlayerState().getCash());
                    player.getCharacter().setDrugs(playerMessage.getPlayerState().getDrugs());
                    // Health is only ever lowered here, and only to a positive value. Example:
                    // health 80 with a value of 50 becomes 50, while a value of 90 or of 0 leaves
                    // 80 in place. Raising health and death are handled only by the updateHealth
                    // paths above.
                    if (player.getCharacterHeight() > playerMessage.getPlayerState().getHealth() && playerMessage.getPlayerState().getHealth() > 0) {
                        player.getCharacter().setHealth(playerMessage.getPlayerState().getHealth());
                    }
                    // Movement and the walking flag are applied only when the state value is 0.
                    // Other values take part only in seatPlayerInVehicle above.
                    if (playerMessage.getPlayerState().getVehicleId() == 0L) {
                        Route.WayPoint index = playerMessage.getPlayerState().getRouteDestination();
                        // A non-null waypoint is copied into a new WayPoint with the same x and y,
                        // so the remote player does not hold the object from the message. A null
                        // waypoint passes through as null.
                        Route.WayPoint wayPoint = index == null ? index : new Route.WayPoint(index.getX(), index.getY());
                        // The fourth argument is true only for UpdateMovementStopped messages.
                        remotePlayer.moveTo(playerMessage.getPlayerState().getX(), playerMessage.getPlayerState().getY(),
                                playerMessage.getPlayerState().getOrientation(),
                                playerMessage instanceof CometMessagePlayer.UpdateMovementStopped, wayPoint);
                        remotePlayer.setMoving(playerMessage.getPlayerState().isWalking());
                    }
                    if (playerMessage instanceof CometMessagePlayer.Update) {
                        // state already applied above
                    } else if (playerMessage instanceof CometMessagePlayer.Draw) {
                        Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(110.0F), (char) Math.abs(100), (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(105.0F), 'n', 'g', ' ', (char) (int) Math.abs(99.0), 'o',
                                (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(116.0F), ' ',
                                (char) Math.abs(109), (char) Math.abs(101), 's', 's', (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F), (char) Math.abs(58),
                                ' '}) + playerMessage);
                        // The message's weapon and orientation are set before drawing. The draw
                        // flag is true when the map is idle or the player's bounds lie outside the
                        // viewport. The state sync above passes true unconditionally.
                        CometMessagePlayer.Draw draw = (CometMessagePlayer.Draw) playerMessage;
                        player.getCharacter().setWeapon(draw.getWeapon());
                        player.turnTo(draw.getOrientation());
                        remotePlayer.drawWeapon(PrivabexEngineCoreLoader.getInstance().isGameSuspended()
                                || !PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(player.getBounds()));
                    } else if (playerMessage instanceof CometMessagePlayer.Holster) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72.0F), (char) Math.abs(97), 'n',
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(108.0),
                                (char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(32), 'c',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), 'e', 't',
                                (char) (int) Math.abs(32.0), 'm', (char) Math.abs(101), 's',
                                (char) (int) Math.abs(115.0), 'a', 'g', 'e', (char) (int) Math.abs(58.0), ' '})
                                + playerMessage);
                        // The holster flag follows the same rule as Draw: true when the map is
                        // idle or the player is outside the viewport.
                        remotePlayer.holsterWeapon(PrivabexEngineCoreLoader.getInstance().isGameSuspended()
                                || !PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(player.getBounds()));
                    } else if (playerMessage instanceof CometMessagePlayer.Shoot) {
                        Log.debug(new String(new char[]{(char) Math.abs(72), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(110.0F), 'd', 'l', (char) (int) Math.abs(105.0), 'n',
                                (char) Math.abs(103), ' ', (char) Math.abs(99), 'o', (char) Math.abs(109), 'e',
                                (char) Math.abs(116), ' ', (char) (int) Math.abs(109.0), (char) Math.abs(101),
                                (char) (int) Math.abs(115.0F), (char) Math.abs(115), (char) (int) Math.abs(97L),
                                'g', (char) Math.abs(101), ':', ' '}) + playerMessage);
                        // Shots from a player who is dead locally are ignored.
                        if (player.isDead()) {
                            return;
                        }
                        remotePlayer.shoot((CometMessagePlayer.Shoot) playerMessage);
                    } else if (playerMessage instanceof CometMessagePlayer.Revive) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72L), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F), (char) Math.abs(108),
                                'i', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                                (char) Math.abs(99), (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0),
                                (char) Math.abs(101), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'm',
                                (char) (int) Math.abs(101.0), 's', (char) Math.abs(115), 'a', 'g',
                                (char) Math.abs(101), (char) (int) Math.abs(58.0F), ' '}) + playerMessage);
                        CometMessagePlayer.Revive revive = (CometMessagePlayer.Revive) playerMessage;
                        // Position and orientation are set before revive, and revive runs only for
                        // a dead player. This is the Revive that the newer-incarnation check above
                        // leaves out.
                        remotePlayer.setX(revive.getX());
                        remotePlayer.setY(revive.getY());
                        player.turnTo(revive.getOrientation());
                        if (player.isDead()) {
                            player.revive();
                        }
                    } else if (playerMessage instanceof CometMessagePlayer.Blink) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72.0F), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(110.0F), 'd', (char) (int) Math.abs(108L),
                                (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                (char) (int) Math.abs(32.0F), 'c', 'o', (char) Math.abs(109),
                                (char) (int) Math.abs(101L), 't', (char) (int) Math.abs(32.0), (char) Math.abs(109),
                                'e', (char) Math.abs(115), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(97.0), (char) (int) Math.abs(103L), 'e',
                                (char) (int) Math.abs(58.0), ' '}) + playerMessage);
                        CometMessagePlayer.Blink blink = (CometMessagePlayer.Blink) playerMessage;
                        // The blinking player is looked up by the id in the message and can differ
                        // from the sender. An unknown id ends handling.
                        AbstractPlayer blinker = MultiplayerManager.findPlayerById(blink.getBlinkingMultiplayerId());
                        if (blinker == null) {
                            return;
                        }
                        blinker.startBlinking();
                        // Health follows the same agreement rule as the state sync, dead with 0 or
                        // less or alive with more than 0. The update is skipped entirely when
                        // isDontRestoreHealth() is set.
                        if (!blink.isDontRestoreHealth() && (blinker.isDead() && blink.getHealth() <= 0 || !blinker.isDead() && blink.getHealth() > 0)) {
                            blinker.setHealth(blink.getHealth());
                        }
                    } else if (playerMessage instanceof CometMessagePlayer.Speech) {
                        Log.debug(new String(new char[]{'H', (char) Math.abs(97), (char) Math.abs(110), 'd',
                                (char) (int) Math.abs(108L), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                ' ', (char) (int) Math.abs(99.0F), 'o', (char) Math.abs(109), 'e',
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(109.0F), (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(115L), 'a', (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(101.0F), ':', ' '}) + playerMessage);
                        CometMessagePlayer.Speech speech = (CometMessagePlayer.Speech) playerMessage;
                        // A positive pedestrian id makes the remote pedestrian with that id the
                        // speaker instead of the sender, while 0 or less keeps the sender. The
                        // cast yields null when no remote player has that id.
                        if (speech.getPedestrianId() > 0L) {
                            player = (AbstractPlayer) map.getRemotePlayers().get(speech.getPedestrianId());
                        }
                        Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) Math.abs(97),
                                (char) (int) Math.abs(108L), 'k', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)}) + player
                                + new String(new char[]{',', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F), (char) Math.abs(115),
                                'i', (char) (int) Math.abs(103L), 'h', 't', ' ', (char) (int) Math.abs(61.0),
                                (char) Math.abs(32)})
                                + (player == null
                                ? new String(new char[]{(char) (int) Math.abs(45.0)})
                                : Boolean.valueOf(player.isVisible())));
                        // A speaker that is not on the map ends handling, with only a debug log.
                        if (player == null) {
                            return;
                        }
                        boolean canSpeakAsClick;
                        if (player.isVisible()) {
                            SpeechBubble speechBubble;
                            // Jagged speech becomes a BoardGraphSprite that is added to the screen
                            // here. Other speech goes through createSpeechBubble.
                            if (speech.isJagged()) {
                                // isLanguageFilterEnabled() (the language filter) false selects the uncensored text, and true
                                // selects the censored one. The dialog below makes the same
                                // choice.
                                speechBubble = new BoardGraphSprite(!PrivabexEngineCoreLoader.getInstance().isLanguageFilterEnabled()
                                        ? speech.getUncensored() : speech.getCensored(), player);
                                MapScreen.getInstance().addSpeechBubble(speechBubble);
                            } else {
                                speechBubble = MapScreen.getInstance()
                                        .createSpeechBubble(!PrivabexEngineCoreLoader.getInstance().isLanguageFilterEnabled() ? speech.getUncensored() : speech.getCensored(), player);
                            }
                            // Only remote human players can get the chat dialog. A visible speaker
                            // gets it when the bubble lies outside the viewport or the local
                            // player is in an active interaction. A speaker who is not visible
                            // gets it always.
                            boolean playerTalking = self.isSpeechBubbleVisible();
                            canSpeakAsClick = player instanceof MultiplayerRemotePlayer
                                    && (!PrivabexEngineCoreLoader.getInstance().getViewportBounds()
                                    .intersectsRectangle(new Rectangle(speechBubble.getX(), speechBubble.getY(), speechBubble.getWidth(), speechBubble.getHeight()))
                                    || playerTalking);
                        } else {
                            canSpeakAsClick = player instanceof MultiplayerRemotePlayer;
                        }
                        // Only chat speech opens the dialog. The cast is safe because
                        // canSpeakAsClick is true only for a MultiplayerRemotePlayer.
                        if (speech.isChat() && canSpeakAsClick) {
                            MapScreen.getInstance()
                                    .showMessageDialog(!PrivabexEngineCoreLoader.getInstance().isLanguageFilterEnabled() ? speech.getUncensored() : speech.getCensored(),
                                    (MultiplayerRemotePlayer) player);
                        }
                    } else if (playerMessage instanceof CometMessagePlayer.TransactSell) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72L), 'a',
                                (char) (int) Math.abs(110L), 'd', 'l', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), (char) Math.abs(111), 'm',
                                (char) (int) Math.abs(101L), (char) Math.abs(116), ' ', 'm', (char) Math.abs(101),
                                's', (char) Math.abs(115), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(58L), ' '}) + playerMessage);
                        CometMessagePlayer.TransactSell transaction = (CometMessagePlayer.TransactSell) playerMessage;
                        // Inside a session without a pedestrian list, remote sales are not shown.
                        // Outside a session this check does not apply. The pedestrian and vehicle
                        // updates below use the opposite test and need the list.
                        if (manager.getCurrentSession() != null && manager.getCurrentSession().getPedestrians() == null) {
                            Log.debug(new String(new char[]{'S', 'k', (char) Math.abs(105), (char) (int) Math.abs(112L),
                                    (char) Math.abs(112), (char) (int) Math.abs(105.0F), 'n', 'g',
                                    (char) (int) Math.abs(32.0F), 'r', 'e', 'm', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(108.0F), 'a',
                                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                                    'r', (char) (int) Math.abs(97L), (char) Math.abs(110), (char) Math.abs(115),
                                    (char) (int) Math.abs(97.0F), 'c', 't', 'i', (char) Math.abs(111), 'n',
                                    (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                    ' ', 'o', 'u', (char) (int) Math.abs(116.0F), (char) Math.abs(103),
                                    (char) Math.abs(111), (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g',
                                    (char) (int) Math.abs(32L), (char) Math.abs(109), 'i', 's', (char) Math.abs(115),
                                    'i', (char) Math.abs(111), 'n', (char) Math.abs(32), (char) (int) Math.abs(97L),
                                    (char) Math.abs(115), ' ', (char) (int) Math.abs(119.0),
                                    (char) (int) Math.abs(101.0F), ' ', 'a', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0), 'o', (char) Math.abs(99),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(45.0F), (char) (int) Math.abs(111L), (char) Math.abs(110),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(121), ' ',
                                    (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(101.0F), 's', 't', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(97), (char) Math.abs(110), 's'}));
                            return;
                        }
                        // The seller is looked up by the id in the message, not taken from the
                        // sender. An unknown seller drops the message.
                        AbstractPlayer seller = MultiplayerManager.findPlayerById(transaction.getSellerId());
                        if (seller == null) {
                            Log.warn(new String(new char[]{'G', (char) (int) Math.abs(111.0F), (char) Math.abs(116),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(97L), (char) Math.abs(110),
                                    's', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(101), 's',
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0), 'g',
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(102.0), 'o', 'r',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), 'o', 'n',
                                    (char) (int) Math.abs(45L), (char) (int) Math.abs(101L), (char) Math.abs(120),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F), 't', 'i',
                                    (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) Math.abs(32),
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), 'a',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(99L), 't', (char) Math.abs(101),
                                    (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(40)})
                                    + transaction.getSellerId() + new String(new char[]{(char) (int) Math.abs(41.0F)}));
                            return;
                        }
                        // An unknown buyer is replaced by a LowerClassPedestrianA at the buyer's
                        // position, so the sale can still be shown.
                        AbstractPlayer foundBuyer = MultiplayerManager.findPlayerById(transaction.getBuyerId());
                        AbstractPlayer buyer;
                        if (foundBuyer != null) {
                            buyer = foundBuyer;
                        } else {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(71.0F),
                                    (char) (int) Math.abs(111L), 't', (char) (int) Math.abs(32.0F), 't',
                                    'r', 'a', (char) Math.abs(110), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ', 'm',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L),
                                    (char) Math.abs(32), (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(110), (char) Math.abs(111),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(45.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(120L),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0),
                                    (char) Math.abs(116), (char) Math.abs(105),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ',
                                    (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
                                    (char) Math.abs(32), 'c', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), 'a',
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F),
                                    (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(40.0)}) + transaction.getBuyerId()
                                    + new String(new char[]{')', ',', ' ',
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F), 'i', 'n',
                                    (char) (int) Math.abs(103.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(109L), 'p',
                                    'o', (char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(114.0),
                                    (char) Math.abs(121), (char) Math.abs(32), (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0F), ' ',
                                    (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(100L), 'e',
                                    's', 't', (char) Math.abs(114), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(97.0), 'n'}));
                            Rectangle idleBounds = EngineHolder.IdleSpriteDecorator.idleBounds;
                            // The single waypoint is the buyer position shifted by the idle sprite
                            // bounds' minimum offsets. Example: position (300, 200) with offsets
                            // (-10, -20) gives the waypoint (290, 180). The pedestrian itself is
                            // placed at (300, 200).
                            Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(
                                    transaction.getBuyerPosition().getRoundedX() + idleBounds.getMinX2(),
                                    transaction.getBuyerPosition().getRoundedY() + idleBounds.getMinY2())}));
                            route.setPedestrianRouteId(new String(new char[]{(char) (int) Math.abs(98.0F), 'l',
                                    (char) Math.abs(97), 'h'}));
                            // The one-point route runs forward under the fixed route id set above.
                            route.setPedestrianRouteReversed(Boolean.FALSE);
                            // stand-in buyer so the transaction can still be shown
                            AbstractPlayer placeholderBuyer = new LowerClassPedestrianA(route, map);
                            placeholderBuyer.setX(transaction.getBuyerPosition().getRoundedX());
                            placeholderBuyer.setY(transaction.getBuyerPosition().getRoundedY());
                            buyer = placeholderBuyer;
                        }
                        // A sale is not replayed from this message when the local human player
                        // takes part, whether as seller or as buyer.
                        if (seller instanceof HumanPlayer || buyer instanceof HumanPlayer) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(83.0),
                                    (char) (int) Math.abs(107.0), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(112.0F), (char) Math.abs(112),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(116L), 'r', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(32.0F), 'm',
                                    (char) Math.abs(101), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F),
                                    (char) (int) Math.abs(101.0), 'c', 'a', 'u',
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(105),
                                    (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(105.0F), 's',
                                    (char) (int) Math.abs(32.0), (char) Math.abs(102),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(32L), 't', 'r', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ', 'i',
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0F),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0),
                                    (char) Math.abs(118), 'i', 'n', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(116), (char) Math.abs(104),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                    (char) Math.abs(104), 'u', 'm', (char) (int) Math.abs(97.0), 'n',
                                    (char) Math.abs(32), 'p', (char) (int) Math.abs(108L), 'a', 'y', 'e',
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), '(',
                                    (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(99),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(111L), 'n', ' ', (char) (int) Math.abs(119.0),
                                    (char) Math.abs(105), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(98.0F), 'e', ' ', (char) Math.abs(104),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'd',
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(98.0F), 'y', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0), 'a',
                                    (char) Math.abs(108), (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(109), (char) (int) Math.abs(101.0), 's',
                                    (char) (int) Math.abs(115.0F), 'a', (char) Math.abs(103),
                                    (char) Math.abs(101), 's', ')'}));
                            return;
                        }
                        // A dead seller gets nothing but a debug log.
                        if (!seller.isDead()) {
                            // A buyer that is a RemotePlayerInfo is set remote-controlled before
                            // the view check, so this happens even when the sale is later skipped.
                            if (buyer instanceof RemotePlayerInfo) {
                                ((RemotePlayerInfo) buyer).setHidden(true);
                            }
                            // The full animation runs only when both parties' collision bounds are
                            // in view. Otherwise the part below sets transaction state without the
                            // animation.
                            if (buyer != null && MapScreen.getInstance().isRectInView(seller.getCollisionBounds())
                                    && MapScreen.getInstance().isRectInView(buyer.getCollisionBounds())) {
                                // onDone and onCancel are passed only to the seller's
                                // performTransaction; the buyer gets no callbacks.
                                Callback onDone = new SellTransactionTask(this, seller, buyer, transaction);
                                AbstractPlayer buyerRef = buyer;
                                // onCancel clears the busy flag and both transaction states, but
                                // only when the seller is a MultiplayerRemotePlayer. For any other
                                // seller it does nothing.
                                Callback onCancel = new Callback() {
                                    @Override
                                    public void perform() {
                                        AbstractPlayer sellerRef = seller;
                                        if (sellerRef instanceof MultiplayerRemotePlayer) {
                                            ((MultiplayerRemotePlayer) sellerRef).setBusy(false);
                                            Log.debug(new String(new char[]{(char) Math.abs(85),
                                                    (char) (int) Math.abs(110L), 's', 'e',
                                                    (char) (int) Math.abs(116.0F),
                                                    (char) (int) Math.abs(116.0F), 'i', 'n',
                                                    (char) (int) Math.abs(103L), ' ',
                                                    (char) (int) Math.abs(102.0), 'l', (char) Math.abs(97),
                                                    (char) (int) Math.abs(103.0), ' ', 'f', 'o',
                                                    (char) (int) Math.abs(114.0), ' ', 'p',
                                                    (char) Math.abs(101), (char) Math.abs(114),
                                                    (char) (int) Math.abs(102.0), 'o',
                                                    (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(109L), (char) Math.abs(105), 'n',
                                                    'g', ' ', (char) (int) Math.abs(100L), 'r', 'u', 'g',
                                                    (char) (int) Math.abs(32L), (char) Math.abs(115),
                                                    (char) (int) Math.abs(97L),
                                                    (char) (int) Math.abs(108.0), 'e',
                                                    (char) (int) Math.abs(32L),
                                                    (char) (int) Math.abs(111.0),
                                                    (char) (int) Math.abs(110.0), (char) Math.abs(32), 'b',
                                                    (char) (int) Math.abs(117.0F),
                                                    (char) (int) Math.abs(121.0F),
                                                    (char) (int) Math.abs(101.0),
                                                    (char) (int) Math.abs(114L), ' ',
                                                    (char) (int) Math.abs(61.0), ' '}) + String.valueOf(buyerRef)
                                                    + new String(new char[]{(char) (int) Math.abs(44.0F),
                                                    ' ', (char) (int) Math.abs(115.0),
                                                    (char) (int) Math.abs(101.0F),
                                                    (char) (int) Math.abs(108.0),
                                                    (char) (int) Math.abs(108.0F),
                                                    (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                                                    ' ', (char) (int) Math.abs(61.0), ' '})
                                                    + String.valueOf(seller) + new String(new char[0]));
                                            if (buyerRef instanceof MultiplayerRemotePlayer) {
                                                ((MultiplayerRemotePlayer) buyerRef).setSeating(false, null, null, 0, 0);
                                            }
                                            if (seller instanceof MultiplayerRemotePlayer) {
                                                ((MultiplayerRemotePlayer) seller).setSeating(false, null, null, 0, 0);
                                            }
                                        }
                                    }
                                };
                                Callback distanceCheck = new Callback() {
                                    @Override
                                    public void perform() {
                                        // The sale runs only while the two are closer than 150. A
                                        // distance of exactly 150 counts as too far and is only
                                        // logged.
                                        if (GeometryUtil.distance(seller.getX(), seller.getY(),
                                                buyer.getX(), buyer.getY()) < 150) {
                                            // The seller goes first, then the buyer. If either
                                            // throws NotValidStateForTransaction, the sale is not
                                            // shown. When only the buyer throws, the seller's
                                            // performTransaction has already run.
                                            try {
                                                seller.performTransaction(buyer, null, onDone, onCancel, false, null);
                                                buyer.performTransaction(seller, null, null, null, false, null);
                                            } catch (AbstractPlayer.NotValidStateForTransaction e) {
                                                // a participant cannot take part right now, the transaction is not shown
                                            }
                                        } else {
                                            Log.debug(new String(new char[]{'S', 'k', 'i',
                                                    (char) (int) Math.abs(112.0F),
                                                    (char) (int) Math.abs(112.0), (char) Math.abs(105),
                                                    (char) (int) Math.abs(110L), 'g',
                                                    (char) (int) Math.abs(32L), 't',
                                                    (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(115),
                                                    'a', (char) (int) Math.abs(99L),
                                                    (char) (int) Math.abs(116.0),
                                                    (char) (int) Math.abs(105.0),
                                                    (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(110.0),
                                                    (char) (int) Math.abs(32.0F), 'a', (char) Math.abs(110),
                                                    (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(109L), 'a',
                                                    (char) (int) Math.abs(116L),
                                                    (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                                    (char) Math.abs(110), (char) Math.abs(32),
                                                    (char) (int) Math.abs(98.0), 'e',
                                                    (char) (int) Math.abs(99L), (char) Math.abs(97),
                                                    (char) Math.abs(117), (char) (int) Math.abs(115L), 'e',
                                                    ' ', (char) (int) Math.abs(112L),
                                                    (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(114.0F), (char) Math.abs(116),
                                                    'i', 'e', 's', (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
                                                    'e', (char) Math.abs(32), (char) Math.abs(116),
                                                    (char) (int) Math.abs(111.0), (char) Math.abs(111),
                                                    (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(102.0), (char) Math.abs(97), 'r',
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
                                                    (char) (int) Math.abs(114.0F),
                                                    (char) (int) Math.abs(111L), (char) Math.abs(109), ' ',
                                                    (char) Math.abs(101), (char) (int) Math.abs(97L),
                                                    (char) (int) Math.abs(99L),
                                                    (char) (int) Math.abs(104.0),
                                                    (char) (int) Math.abs(111.0F), (char) Math.abs(116),
                                                    (char) (int) Math.abs(104.0),
                                                    (char) (int) Math.abs(101.0), (char) Math.abs(114)}));
                                        }
                                    }
                                };
                                // A seller that is not a remote human player with a profile skips
                                // the offer and goes straight to the distance check.
                                if (!(seller instanceof MultiplayerRemotePlayer)
                                        || ((MultiplayerRemotePlayer) seller).getProfile() == null) {
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(80.0),
                                            (char) (int) Math.abs(108.0), 'a', 'y', 'i',
                                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(108.0), (char) Math.abs(108), ' ',
                                            (char) (int) Math.abs(116.0F), 'r', (char) Math.abs(97),
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(115),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
                                            (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                                            (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(32.0F),
                                            'f', (char) Math.abs(111), 'r', (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(109L), (char) (int) Math.abs(111.0F), 't',
                                            'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(65L),
                                            (char) (int) Math.abs(73.0F)}));
                                    distanceCheck.perform();
                                    return;
                                }
                                String logMessage;
                                // An offer is made only when the buyer is not an alarmed
                                // pedestrian and is not in an unfinished transaction. The start
                                // callback marks the seller busy, and the cast there holds because
                                // non-remote sellers returned above. distanceCheck is handed over
                                // as the last argument.
                                if (!(buyer instanceof Pedestrian) || !((Pedestrian) buyer).isPanicked()) {
                                    if (!buyer.isTransacting() || buyer.isWaitingForTransaction()) {
                                        Log.debug(new String(new char[]{(char) Math.abs(80),
                                                (char) (int) Math.abs(108.0F), (char) Math.abs(97),
                                                (char) Math.abs(121), (char) (int) Math.abs(105.0),
                                                (char) (int) Math.abs(110.0F), 'g',
                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                                                'e', (char) Math.abs(108), 'l', ' ',
                                                (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0),
                                                (char) (int) Math.abs(97L), 'n',
                                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97L),
                                                'c', (char) Math.abs(116), (char) Math.abs(105),
                                                (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                                                (char) (int) Math.abs(32.0), 'f',
                                                (char) (int) Math.abs(111.0F), 'r',
                                                (char) (int) Math.abs(32L), 'r',
                                                (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F),
                                                (char) Math.abs(111), 't', (char) Math.abs(101),
                                                (char) (int) Math.abs(32L), 'h',
                                                (char) (int) Math.abs(117.0F), 'm',
                                                (char) (int) Math.abs(97L), 'n',
                                                (char) (int) Math.abs(32.0), 'p', 'l', 'a',
                                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
                                                (char) Math.abs(114)}));
                                        seller.approachAndTransact(buyer, false, new Callback() {
                                            @Override
                                            public void perform() {
                                                ((MultiplayerRemotePlayer) seller).setBusy(true);
                                            }
                                        }, onDone, onCancel, false, null, null, distanceCheck);
                                        return;
                                    }
                                    // Both refusal cases only log at debug level and then return.
                                    logMessage = new String(new char[]{(char) (int) Math.abs(68.0),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(117.0F),
                                            (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(98L), 'u', 'y',
                                            (char) (int) Math.abs(101L), 'r', (char) Math.abs(32), 'i',
                                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
                                            (char) (int) Math.abs(114.0F), 'e', (char) Math.abs(97),
                                            (char) (int) Math.abs(100L), 'y', ' ',
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(104.0), 'e', (char) Math.abs(32),
                                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(100.0F), 'd', (char) Math.abs(108),
                                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0F),
                                            ' ', 'a', (char) Math.abs(32), 't', (char) (int) Math.abs(114L),
                                            'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0),
                                            'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116L),
                                            (char) Math.abs(105), (char) (int) Math.abs(111.0), 'n', ',',
                                            (char) Math.abs(32), (char) Math.abs(115),
                                            (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(112L), 'i',
                                            (char) Math.abs(110), (char) (int) Math.abs(103.0), ' ',
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 's',
                                            'a', 'c', (char) (int) Math.abs(116.0),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), 'n'});
                                } else {
                                    logMessage = new String(new char[]{(char) (int) Math.abs(68.0),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(117.0), 'g',
                                            ' ', (char) Math.abs(98), (char) (int) Math.abs(117.0F),
                                            (char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114L),
                                            ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0),
                                            ' ', 'p', (char) Math.abs(97), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F), 'k',
                                            'e', (char) (int) Math.abs(100.0), ' ',
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), 'u',
                                            (char) Math.abs(108), (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(105.0), 'p', (char) (int) Math.abs(108L),
                                            (char) Math.abs(97), (char) Math.abs(121),
                                            (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0),
                                            (char) Math.abs(103), (char) (int) Math.abs(97.0),
                                            (char) Math.abs(109), (char) Math.abs(101), ',',
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                                            (char) Math.abs(112), 'p', (char) (int) Math.abs(105.0),
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                            (char) (int) Math.abs(32L), 't', 'r', 'a',
                                            (char) (int) Math.abs(110.0F), 's', (char) (int) Math.abs(97.0),
                                            'c', 't', (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L)});
                                }
                                Log.debug(logMessage);
                                return;
                            }
                            Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(111.0), (char) Math.abs(116),
                                    (char) (int) Math.abs(101.0), ' ', 'p', 'l', (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39.0), 's', ' ',
                                    (char) (int) Math.abs(116L), (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(99.0F), 't', 'i', (char) (int) Math.abs(111L),
                                    'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), 's',
                                    (char) Math.abs(32), (char) (int) Math.abs(111L), (char) Math.abs(117),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(115L), 'i', 'd', 'e',
                                    (char) Math.abs(32), (char) Math.abs(118), (char) Math.abs(105), 'e',
                                    (char) (int) Math.abs(119.0), (char) Math.abs(112),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                    (char) Math.abs(116)}));
                            // Out of view, only a remote human seller gets a transaction state.
                            // For any other seller nothing more happens.
                            if (!(seller instanceof MultiplayerRemotePlayer)) {
                                return;
                            }
                            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                                    (char) Math.abs(116), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103),
                                    ' ', (char) (int) Math.abs(116.0F), 'r', 'a',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0),
                                    (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(116L),
                                    (char) Math.abs(105), 'n', (char) (int) Math.abs(103L),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(102),
                                    (char) (int) Math.abs(108.0), (char) Math.abs(97),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
                                    (char) Math.abs(102), 'o', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(109), 'o',
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                                    (char) Math.abs(32), 'p', 'l', (char) (int) Math.abs(97L), 'y',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), 'u',
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F), 'e',
                                    (char) Math.abs(32), (char) (int) Math.abs(118.0F),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(119.0), 'p', (char) (int) Math.abs(111L), 'r',
                                    (char) (int) Math.abs(116.0)}));
                            // The seller always gets the amount and price. The buyer gets them
                            // only when it is a remote human player.
                            if (buyer instanceof MultiplayerRemotePlayer) {
                                ((MultiplayerRemotePlayer) buyer)
                                        .setSeating(true, seller, buyer, transaction.getDealCash(), transaction.getDealProduct());
                            }
                            ((MultiplayerRemotePlayer) seller).setSeating(true, seller, buyer, transaction.getDealCash(), transaction.getDealProduct());
                            // After 2500 ms only the seller's transaction state is cleared. The
                            // buyer's state set above is not reset by this task.
                            new DelayedTask() {
                                @Override
                                public void doRun() {
                                    ((MultiplayerRemotePlayer) seller).setSeating(false, null, null, 0, 0);
                                }
                            }.schedule(2500);
                        } else {
                            Log.debug(new String(new char[]{'S', (char) Math.abs(107), (char) Math.abs(105),
                                    (char) (int) Math.abs(112.0F), 'p', 'i', 'n', (char) (int) Math.abs(103.0F),
                                    ' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(97L), 'n', 's', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), ' ', 'm',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0), ' ', 'b',
                                    (char) Math.abs(101), (char) (int) Math.abs(99L),
                                    (char) (int) Math.abs(97L), 'u', (char) Math.abs(115),
                                    (char) (int) Math.abs(101.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'l', 'l',
                                    (char) Math.abs(101), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
                                    (char) Math.abs(115), ' ', (char) Math.abs(100),
                                    (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(100.0F),
                                    (char) Math.abs(32), '['}) + seller
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                        }
                    } else if (playerMessage instanceof CometMessagePlayer.GetTerritory) {
                        Log.debug(new String(new char[]{'H', 'a', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0F), (char) Math.abs(105),
                                (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(99L), (char) Math.abs(111), (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(101L), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(115L),
                                (char) Math.abs(115), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(58.0F), ' '}) + playerMessage);
                        // A territory request is answered only by a client that has joined, so the
                        // session id is set, and that has neither a current nor a pending session.
                        if (manager.getSessionId() == null || manager.getCurrentSession() != null || manager.pendingSession != null) {
                            return;
                        }
                        manager.sendTerritoryUpdate(map);
                    } else if (playerMessage instanceof CometMessagePlayer.UpdateTerritory) {
                        Log.debug(new String(new char[]{'H', 'a', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(108.0), 'i', 'n', 'g',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(111),
                                (char) (int) Math.abs(109.0), (char) Math.abs(101), 't',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0), 'e', 's', 's',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(103.0), 'e',
                                (char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0F)}) + playerMessage);
                        CometMessagePlayer.UpdateTerritory updateTerritory = (CometMessagePlayer.UpdateTerritory) playerMessage;
                        // Territory updates are applied only during an ASSIST mission. The map
                        // screen is then marked closing.
                        if (manager.getCurrentSession() == null || !manager.getCurrentSession().getMissionType().equals(MissionType.ASSIST)) {
                            return;
                        }
                        map.updateTerritories(updateTerritory);
                        MapScreen.getInstance().markClosing();
                    } else if (playerMessage instanceof CometMessagePlayer.GetPedestrians) {
                        Log.debug(new String(new char[]{'H', (char) Math.abs(97), (char) Math.abs(110), 'd', 'l',
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) Math.abs(103),
                                (char) Math.abs(32), (char) Math.abs(99), 'o', (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(115.0F),
                                (char) Math.abs(97), (char) (int) Math.abs(103.0), (char) Math.abs(101),
                                (char) (int) Math.abs(58.0F), ' '}) + playerMessage);
                        // A pedestrian request is answered under the same three conditions as a
                        // territory request.
                        if (manager.getSessionId() == null || manager.getCurrentSession() != null || manager.pendingSession != null) {
                            return;
                        }
                        manager.sendPedestrianUpdate(true);
                    } else if (playerMessage instanceof CometMessagePlayer.UpdatePedestrians) {
                        CometMessagePlayer.UpdatePedestrians updatePedestrians = (CometMessagePlayer.UpdatePedestrians) playerMessage;
                        // Pedestrian updates need a current session with a pedestrian list, and
                        // are dropped otherwise.
                        if (manager.getCurrentSession() == null || manager.getCurrentSession().getPedestrians() == null) {
                            return;
                        }
                        manager.updateRemotePedestrians(updatePedestrians.getPedestrians(), true, MapScreen.getInstance());
                    } else if (playerMessage instanceof CometMessagePlayer.UpdateVehicles) {
                        CometMessagePlayer.UpdateVehicles updateVehicles = (CometMessagePlayer.UpdateVehicles) playerMessage;
                        // Vehicle updates need the same pedestrian list as pedestrian updates.
                        if (manager.getCurrentSession() == null || manager.getCurrentSession().getPedestrians() == null) {
                            return;
                        }
                        manager.updateVehicles(updateVehicles);
                    } else if (playerMessage instanceof CometMessagePlayer.MissionUpdateMurderSucceeded) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72L), 'a', 'n', 'd',
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ',
                                (char) Math.abs(99), (char) Math.abs(111), (char) (int) Math.abs(109.0F), 'e',
                                (char) Math.abs(116), (char) (int) Math.abs(32L), 'm', (char) (int) Math.abs(101L),
                                's', (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F), 'g',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(58.0), (char) Math.abs(32)})
                                + playerMessage);
                        CometMessagePlayer.MissionUpdateMurderSucceeded missionUpdate = (CometMessagePlayer.MissionUpdateMurderSucceeded) playerMessage;
                        String logMessage;
                        // With neither a current nor a pending session, the killed id is looked
                        // for among the local player's own workers, matched on their reference id.
                        if (manager.getCurrentSession() == null && manager.pendingSession == null) {
                            boolean found = false;
                            for (WorkerStatus status : self.getPlayerProfile().getWorkers()) {
                                if (status.getWorker().getId() != missionUpdate.getKilled()) {
                                    continue;
                                }
                                Gangster worker = (Gangster) map.findAI(status.getWorker().resolveId());
                                Log.info(new String(new char[]{(char) (int) Math.abs(87.0F), 'o',
                                        (char) (int) Math.abs(114.0), 'k', (char) (int) Math.abs(101L),
                                        (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(117L),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(100.0F), 'e',
                                        (char) Math.abs(114), 'e', 'd', (char) (int) Math.abs(32.0), '=',
                                        (char) (int) Math.abs(32.0F)}) + worker);
                                // markKilled runs for every matched worker. kill also runs, with
                                // no killer and WeaponType.GUN, only when the worker is still
                                // alive and allowedInstances() is null.
                                worker.markWorkerKilled();
                                if (!worker.isDead() && worker.allowedInstances() == null) {
                                    MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(77L),
                                            'u', (char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0), 'e',
                                            'r', 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0),
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107L), 'e',
                                            (char) (int) Math.abs(114.0F), ' ', '('}) + worker
                                            + new String(new char[]{(char) (int) Math.abs(41L),
                                            (char) (int) Math.abs(32L), 's', 't', (char) (int) Math.abs(105.0F),
                                            'l', (char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(97.0F),
                                            'l', (char) (int) Math.abs(105.0), 'v', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(40), 'r',
                                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(105.0F), (char) Math.abs(118),
                                            (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(63.0),
                                            (char) (int) Math.abs(41L), (char) (int) Math.abs(32.0F), 'o',
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(116.0F), 'a', 'r', (char) Math.abs(103),
                                            (char) (int) Math.abs(101.0), (char) Math.abs(116), (char) Math.abs(32),
                                            (char) Math.abs(99), 'l', (char) Math.abs(105), 'e',
                                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
                                            (char) Math.abs(105), 'n', (char) (int) Math.abs(115.0),
                                            (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(45.0),
                                            (char) (int) Math.abs(107.0), 'i', (char) (int) Math.abs(108.0F),
                                            (char) Math.abs(108), (char) (int) Math.abs(105.0), 'n',
                                            (char) (int) Math.abs(103L)}));
                                    worker.equipWeapon(null, WeaponType.GUN);
                                }
                                found = true;
                                break;
                            }
                            // A match ends handling. No match falls through to the log at the end
                            // of the branch.
                            if (found) {
                                return;
                            }
                            logMessage = new String(new char[]{(char) (int) Math.abs(68.0F), 'i', 'd', ' ',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0), 't',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0), 'i',
                                    (char) Math.abs(110), (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0F), (char) Math.abs(117), 'r', 'd', 'e',
                                    (char) Math.abs(114), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(119.0), 'o', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(114.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(40.0F)}) + missionUpdate.getKilled()
                                    + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(111L), 'n', 'g', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(103.0), 'e',
                                    (char) Math.abs(116), ' ', 'p', (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), 'e', 'r', '\'',
                                    (char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(40.0)}) + self.getEntityId()
                                    + new String(new char[]{')', (char) Math.abs(32), 'w',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) Math.abs(107),
                                    (char) (int) Math.abs(101L), 'r', (char) Math.abs(115),
                                    (char) (int) Math.abs(33.0F)});
                        } else {
                            if (missionUpdate.getMultiplayerId() == self.getEntityId()) {
                                return;
                            }
                            // Inside a session, the killed player is looked up among the remote
                            // players. The cast throws for any other entry type.
                            AbstractPlayer killed = (RemotePlayerAbstract) map.getRemotePlayers().get(missionUpdate.getKilled());
                            if (killed == null) {
                                logMessage = new String(new char[]{'D', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), 'n',
                                        (char) Math.abs(111), 't', (char) Math.abs(32), (char) Math.abs(102),
                                        (char) (int) Math.abs(105.0), 'n', 'd', ' ', (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(103.0),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'l',
                                        (char) Math.abs(97), (char) Math.abs(121), 'e',
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(39L), 's',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), 'u', 'r',
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                                        (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(119.0F),
                                        (char) (int) Math.abs(111L), (char) Math.abs(114), 'k', 'e', 'r',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F)}) + missionUpdate.getKilled()
                                        + new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32L),
                                        (char) Math.abs(119), (char) (int) Math.abs(104.0F), 'o',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(119L), 'a', 's',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0),
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(114.0), 'd',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), 'e',
                                        (char) Math.abs(100), ' ', (char) (int) Math.abs(98L), 'y',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'n',
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0),
                                        (char) Math.abs(104), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L)}) + self.getEntityId()
                                        + new String(new char[]{(char) (int) Math.abs(41L), (char) Math.abs(33)});
                            } else {
                                // die() is called only for a player for whom isDead() is true and
                                // isDying() is false. Every other case, including a player who is
                                // still alive, is only logged.
                                if (killed.isDead() && !killed.isDyingOrDead()) {
                                    Log.debug(new String(new char[]{(char) Math.abs(65), 'd', (char) Math.abs(100),
                                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'c',
                                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0),
                                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(107.0F),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111L),
                                            (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), 'l', 'i',
                                            (char) (int) Math.abs(110.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                                            (char) Math.abs(111), (char) Math.abs(32), 't',
                                            (char) (int) Math.abs(97L), (char) Math.abs(114),
                                            (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(116.0F), '\'', (char) (int) Math.abs(115.0F),
                                            (char) (int) Math.abs(32.0), 'm', (char) Math.abs(117),
                                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0),
                                            (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(101),
                                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L), 'w',
                                            (char) Math.abs(111), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(107L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(44.0),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(107L), 'i',
                                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0),
                                            (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L),
                                            (char) Math.abs(98), (char) (int) Math.abs(121.0F),
                                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L),
                                            (char) (int) Math.abs(116.0), (char) Math.abs(104), 'e',
                                            (char) Math.abs(114), (char) (int) Math.abs(32L), 'p', 'l',
                                            (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0F), 'e',
                                            (char) (int) Math.abs(114.0)}));
                                    killed.equipWeapon(null, WeaponType.GUN);
                                    return;
                                }
                                logMessage = new String(new char[]{'C', (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), 'd', ' ',
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0), 'd', ' ', 'c',
                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F),
                                        (char) Math.abs(108), (char) (int) Math.abs(107.0), ' ',
                                        (char) Math.abs(111), 'u', 't', (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'e',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'o', ' ',
                                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(100L), 'e',
                                        (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(119.0), 'o', 'r',
                                        (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), '('})
                                        + missionUpdate.getKilled()
                                        + new String(new char[]{(char) (int) Math.abs(41L),
                                        (char) (int) Math.abs(32.0), 'w', 'h', 'o', (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(119.0), 'a', 's', (char) Math.abs(32),
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(117L), 'r',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(114.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'b', 'y', ' ',
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), 'o',
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), 'e', 'r',
                                        (char) (int) Math.abs(32.0), (char) Math.abs(112), 'l', 'a',
                                        (char) (int) Math.abs(121.0), (char) Math.abs(101), 'r',
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0)})
                                        + self.getEntityId()
                                        + new String(new char[]{(char) (int) Math.abs(41.0),
                                        (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0),
                                        (char) Math.abs(99), 'h', (char) (int) Math.abs(97L), 'r',
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
                                        (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(104.0F), (char) Math.abs(101),
                                        (char) (int) Math.abs(114L), (char) Math.abs(32),
                                        (char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32L), 'n',
                                        (char) (int) Math.abs(111L), 't', (char) Math.abs(32),
                                        (char) (int) Math.abs(100L), (char) Math.abs(101), 'a',
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
                                        (char) Math.abs(40)}) + !killed.isDead()
                                        + new String(new char[]{(char) (int) Math.abs(41.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(121.0F),
                                        (char) (int) Math.abs(105L), 'n', 'g', ' ', (char) (int) Math.abs(40.0F)})
                                        + killed.isDyingOrDead()
                                        + new String(new char[]{(char) Math.abs(41),
                                        (char) (int) Math.abs(33.0F)});
                            }
                        }
                        // Every path that did not return above has set logMessage.
                        MapScreen.logMessage(logMessage);
                    } else if (playerMessage instanceof CometMessagePlayer.DealParticipantMessage) {
                        manager.handleDealMessage((CometMessagePlayer.DealParticipantMessage) playerMessage);
                    } else if (playerMessage instanceof CometMessagePlayer.KickPlayer) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(72.0), (char) Math.abs(97),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100.0), (char) Math.abs(108),
                                (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o', 'm', 'e',
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), 'm', 'e', 's',
                                (char) (int) Math.abs(115.0F), 'a', (char) Math.abs(103),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(58.0), ' '}) + playerMessage);
                        CometMessagePlayer.KickPlayer kickMessage = (CometMessagePlayer.KickPlayer) playerMessage;
                        // Only a kick aimed at the local player during a session is acted on.
                        if (manager.getCurrentSession() == null || kickMessage.getKickedMultiplayerId() != self.getEntityId()) {
                            return;
                        }
                        // The idle state is read before applyPause. Closing the dialog therefore
                        // unpauses only a map that was not idle before the kick.
                        boolean wasMapIdle = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
                        MapScreen.getInstance().applyPause(true, true);
                        FramedWindow timedDialog = new TimedDialog(new TextElement(new TextElement.TextProfileLink(manager.getCurrentSession()
                                .getEndTarget()),
                                TextElement.component(new String(new char[]{(char) (int) Math.abs(32L),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'r',
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(116),
                                'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), 't', 'h', 'e',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 's', 's', 'i',
                                (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
                                (char) Math.abs(109), 'i', 's', 's', (char) Math.abs(105),
                                (char) (int) Math.abs(111.0F), (char) Math.abs(110), '.'}))), true,
                                new Callback() {
                            @Override
                            public void perform() {
                                if (!wasMapIdle) {
                                    MapScreen.getInstance().setPaused(false);
                                }
                                // Leave is sent when the dialog closes, not when the kick arrives.
                                MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
                            }
                        });
                        timedDialog.setBlocking(true);
                        timedDialog.addToScreen();
                    } else if (playerMessage instanceof CometMessagePlayer.WorkerRecruited) {
                        // Recruitment is applied only during a session.
                        if (manager.getCurrentSession() == null) {
                            return;
                        }
                        CometMessagePlayer.WorkerRecruited recruit = (CometMessagePlayer.WorkerRecruited) playerMessage;
                        // The recruiter is the sender, and the new worker joins with the
                        // recruiter's mission.
                        MultiplayerRemotePlayer recruiter = (MultiplayerRemotePlayer) map.getRemotePlayers().get(playerMessage.getMultiplayerId());
                        MultiplayerMission mission = recruiter.getMission();
                        // The worker is added to the recruiter's profile before the map check. A
                        // missing map worker is only warned about, and the remote worker is still
                        // created and added.
                        recruiter.getProfile().getWorkers().add(recruit.getWorker());
                        if (map.findAI(recruit.getWorker().getWorker().resolveId()) == null) {
                            Log.warn(new String(new char[]{(char) (int) Math.abs(78.0F), (char) Math.abs(111), ' ',
                                    (char) (int) Math.abs(65.0F), 'I', ' ', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o', 'v',
                                    (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(102L), (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(109L), (char) Math.abs(97), (char) Math.abs(112),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o',
                                    (char) Math.abs(114), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(119.0), 'l', (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), 'e', 'c', 'r',
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(105), 't', 'e',
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'm', 'o', 't',
                                    (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) Math.abs(119), 'o',
                                    (char) Math.abs(114), 'k', (char) Math.abs(101), 'r'}));
                        }
                        MultiplayerRemotePlayer worker = new MultiplayerRemotePlayer(recruit.getWorker(), mission, map);
                        Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(100), 'd', 'i',
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), ' ',
                                (char) (int) Math.abs(110L), (char) Math.abs(101), (char) Math.abs(119),
                                (char) (int) Math.abs(108L), 'y', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'c',
                                (char) Math.abs(114), 'u', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(100.0), ' ', 'r',
                                (char) Math.abs(101), (char) (int) Math.abs(109.0F), 'o',
                                (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(32.0), (char) Math.abs(119), 'o', (char) Math.abs(114),
                                (char) (int) Math.abs(107L), (char) (int) Math.abs(101L), 'r', ',',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), ' ',
                                (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)}) + worker.getResourceName()
                                + new String(new char[]{' ', '(', 'd', (char) (int) Math.abs(116L),
                                (char) Math.abs(111), ' ', (char) (int) Math.abs(61.0), (char) (int) Math.abs(32L)})
                                + worker.getCharacter() + new String(new char[]{(char) Math.abs(41)}));
                        map.addRemotePlayer(worker);
                        new TimedDialog(new TextElement(new TextElement.TextProfileLink(manager.getCurrentSession().getEndTarget()),
                                TextElement.component(new String(new char[]{(char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(99L), 'r', (char) (int) Math.abs(117.0F), 'i',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'd', ' ', 'a',
                                (char) Math.abs(32), (char) Math.abs(119), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0), (char) Math.abs(101),
                                (char) Math.abs(114), (char) (int) Math.abs(46.0)}))), true).addToScreen();
                    } else if (playerMessage instanceof CometMessagePlayer.PropertyUpgraded) {
                        CometMessagePlayer.PropertyUpgraded propertyUpgraded = (CometMessagePlayer.PropertyUpgraded) playerMessage;
                        if (manager.getCurrentSession() == null) {
                            return;
                        }
                        Log.debug(new String(new char[]{'U', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(114L), (char) Math.abs(97), (char) (int) Math.abs(100.0), 'i',
                                (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) Math.abs(32),
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(111.0), 'p', 'e', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(121.0), ' ',
                                (char) (int) Math.abs(105.0), 'n', ' ', (char) (int) Math.abs(111L),
                                (char) Math.abs(117), 't', (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0), 'i',
                                (char) (int) Math.abs(115.0), 's', 'i', (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(58L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + propertyUpgraded.getProperty()
                                + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        // The dialog is shown from upgradeProperty's callback. It reads the
                        // current session when that callback runs, not when the message arrived.
                        MapScreen.getInstance().getMap().upgradeProperty(propertyUpgraded.getProperty(),
                                new Callback() {
                            @Override
                            public void perform() {
                                new TimedDialog(new TextElement(new TextElement.TextProfileLink(manager.getCurrentSession().getEndTarget()),
                                        TextElement.component(new String(new char[]{(char) (int) Math.abs(32.0), 'u',
                                        (char) (int) Math.abs(112.0), (char) Math.abs(103), 'r',
                                        (char) Math.abs(97), (char) Math.abs(100), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(100.0F), (char) Math.abs(32),
                                        (char) (int) Math.abs(97.0), (char) Math.abs(32),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L),
                                        (char) Math.abs(111), 'p', (char) (int) Math.abs(101.0F), 'r',
                                        (char) Math.abs(116), (char) Math.abs(121), '.'}))), true).addToScreen();
                            }
                        });
                    } else if (playerMessage instanceof CometMessagePlayer.ArrestWarningGiven) {
                        Log.debug(new String(new char[]{'A', (char) (int) Math.abs(114L), 'r',
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), 't',
                                (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(32.0), (char) Math.abs(112), 'r', (char) (int) Math.abs(111L),
                                'g', (char) (int) Math.abs(114.0), 'e', (char) Math.abs(115), (char) Math.abs(115),
                                ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), ' ', 'o',
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F), 'g', 'o',
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), 'i',
                                (char) (int) Math.abs(115L), 's', (char) (int) Math.abs(105.0), 'o', 'n'}));
                        CometMessagePlayer.ArrestWarningGiven arrestWarning = (CometMessagePlayer.ArrestWarningGiven) playerMessage;
                        // Errors in this branch go to MapScreen.logException and are not rethrown.
                        // That includes the exceptions thrown on purpose below for an unknown
                        // suspect or accomplice. The rest of perform rethrows instead.
                        try {
                            RemoteEnemy officer = (RemoteEnemy) map.getRemotePlayers().get(arrestWarning.getOfficerId());
                            // A missing officer is only logged, and handling goes on.
                            if (officer == null) {
                                MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(67.0),
                                        (char) (int) Math.abs(111.0F), 'u', (char) Math.abs(108), 'd', ' ', 'n',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), ' ',
                                        (char) (int) Math.abs(108L), (char) (int) Math.abs(111.0F), 'o',
                                        (char) Math.abs(107), ' ', (char) Math.abs(117),
                                        (char) (int) Math.abs(112L), (char) Math.abs(32), 'a', 'r',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), 's', 't',
                                        (char) Math.abs(105), 'n', 'g', (char) Math.abs(32), '(',
                                        (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(41), ' ', 'p', 'o',
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0), 'c', 'e',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), 'i', 'c',
                                        (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0), 'i', 'n',
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(103.0F),
                                        (char) (int) Math.abs(111.0), 'i', (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(115.0F), 's', 'i', (char) (int) Math.abs(111L),
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0F),
                                        (char) Math.abs(105), (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), 'I',
                                        (char) Math.abs(68), ' '}) + arrestWarning.getOfficerId() + new String(new char[0]));
                            }
                            // A suspect id that resolvePlayer cannot resolve aborts the whole
                            // warning through the catch below. The same applies to each accomplice
                            // id in the loop.
                            AbstractPlayer suspect = manager.resolvePlayer(arrestWarning.getSuspectId(), self, map);
                            if (suspect == null) {
                                throw new IllegalStateException(new String(new char[]{'N',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
                                        (char) Math.abs(97), (char) (int) Math.abs(114L), 'r',
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
                                        (char) Math.abs(116), ' ', 's', (char) (int) Math.abs(117.0), 's',
                                        (char) (int) Math.abs(112.0), 'e', 'c', (char) (int) Math.abs(116.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
                                        (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(110L), 'd',
                                        (char) (int) Math.abs(32L), (char) Math.abs(119),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'h',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(73.0F),
                                        (char) (int) Math.abs(68L), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(39.0F)}) + arrestWarning.getSuspectId()
                                        + new String(new char[]{(char) (int) Math.abs(39.0)}));
                            }
                            List<AbstractPlayer> partyMembers = new ArrayList<>();
                            for (Long partyMember : arrestWarning.getAccomplicesIds()) {
                                AbstractPlayer partyMemberCheck = manager.resolvePlayer(partyMember, self, map);
                                if (partyMemberCheck == null) {
                                    throw new IllegalStateException(new String(new char[]{'N', (char) Math.abs(111),
                                            (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(114.0),
                                            (char) Math.abs(114), (char) Math.abs(101), 's', (char) Math.abs(116),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                                            (char) (int) Math.abs(99.0F), 'c', 'o', 'm', (char) Math.abs(112),
                                            (char) (int) Math.abs(108L), (char) Math.abs(105),
                                            (char) (int) Math.abs(99L), 'e', (char) (int) Math.abs(32L), 'f',
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0),
                                            (char) (int) Math.abs(110L), 'd', ' ', 'w', (char) Math.abs(105),
                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L),
                                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(73L), 'D', ' ',
                                            (char) Math.abs(39)}) + partyMember + new String(new char[]{(char) Math.abs(39)}));
                                }
                                Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(100L), 'i', 'n', 'g', (char) Math.abs(32),
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99L),
                                        (char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(109L),
                                        (char) (int) Math.abs(112.0), (char) Math.abs(108),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), 'e', ' ', '['})
                                        + partyMemberCheck + new String(new char[]{(char) Math.abs(93)}));
                                partyMembers.add(partyMemberCheck);
                            }
                            // When the local player is the suspect, the encounter data is stored
                            // on the current session. ArrestComplete requires this data later, and
                            // ArrestRemove clears it. A null current session here fails into the
                            // catch below.
                            if (suspect.equals(self)) {
                                manager.getCurrentSession()
                                        .setEncounter(new GangEncounterData(arrestWarning.getUid(), officer, suspect, partyMembers,
                                        arrestWarning.getCrimes(), arrestWarning.getDealCash(), arrestWarning.getDealProduct()));
                            }
                            // When both texts are null, the warning only records the encounter. No
                            // arrest is started and no warning is shown.
                            if (arrestWarning.getSpeechCensored() == null && arrestWarning.getSpeechUncensored() == null) {
                                return;
                            }
                            Map<AbstractPlayer, List<Crime>> convertedCrimes = new HashMap<>();
                            // Crimes are re-keyed from ids to players. Ids that do not resolve are
                            // dropped instead of aborting the message.
                            for (Map.Entry<Long, List<Crime>> crimes : arrestWarning.getCrimes().entrySet()) {
                                AbstractPlayer crimeVictim = manager.resolvePlayer(crimes.getKey(), self, map);
                                if (crimeVictim == null) {
                                    continue;
                                }
                                convertedCrimes.put(crimeVictim, crimes.getValue());
                            }
                            // && binds tighter than ||. The condition holds when the officer is
                            // more than 200 from the warning position, and one of two things is
                            // also true. Either the local player is neither the suspect nor an
                            // accomplice, or neither the officer's collision bounds nor an
                            // officer-sized rectangle at the warning position is in view. Example:
                            // for a warning aimed at the local player, an officer 250 away is
                            // moved only when both places are off screen. For a warning the local
                            // player only watches, the same officer is always moved.
                            if (officer.distanceTo(arrestWarning.getOfficerPosition()) > 200 && (!suspect.equals(self) && !partyMembers.contains(self)
                                    || !MapScreen.getInstance().isRectInView(officer.getCollisionBounds())
                                    && !MapScreen.getInstance()
                                    .isRectInView(new Rectangle(arrestWarning.getOfficerPosition().getRoundedX(), arrestWarning.getOfficerPosition().getRoundedY(), officer.getWidth(),
                                    officer.getHeight())))) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) Math.abs(110),
                                        (char) (int) Math.abs(97.0), 'p', 'p', (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                        (char) Math.abs(32), (char) (int) Math.abs(111L), (char) Math.abs(102), 'f',
                                        'i', (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                                        't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'p',
                                        (char) Math.abs(111), (char) Math.abs(115), (char) (int) Math.abs(105L),
                                        (char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110.0), ' ',
                                        (char) (int) Math.abs(91L)}) + arrestWarning.getOfficerPosition()
                                        + new String(new char[]{(char) (int) Math.abs(93.0F),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0),
                                        (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 's',
                                        (char) (int) Math.abs(116.0), (char) Math.abs(32), 'w',
                                        (char) (int) Math.abs(97L), 'r', 'n', (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));
                                // The officer jumps straight to the warning position, with no
                                // walk.
                                officer.setX(arrestWarning.getOfficerPosition().getRoundedX());
                                officer.setY(arrestWarning.getOfficerPosition().getRoundedY());
                            }
                            // beginArrest runs for every warning that gets this far. The text
                            // follows the same isLanguageFilterEnabled() choice as speech: uncensored
                            // text when it is false, censored text when it is true.
                            Police.beginArrest(officer, !PrivabexEngineCoreLoader.getInstance().isLanguageFilterEnabled()
                                    ? arrestWarning.getSpeechUncensored() : arrestWarning.getSpeechCensored(), suspect,
                                    partyMembers, arrestWarning.getUid(), convertedCrimes, arrestWarning.getDealCash(), arrestWarning.getDealProduct(), null);
                            // When the local player is involved, placeSpeechBubble is used and
                            // warnSuspects is not called.
                            if (suspect.equals(self) || partyMembers.contains(self)) {
                                Log.debug(new String(new char[]{'P', (char) Math.abs(108), (char) (int) Math.abs(97.0F),
                                        (char) Math.abs(121), (char) (int) Math.abs(101L), (char) Math.abs(114),
                                        (char) Math.abs(32), (char) Math.abs(105), (char) (int) Math.abs(115.0),
                                        ' ', (char) Math.abs(97), (char) (int) Math.abs(109.0F),
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(114.0F), (char) Math.abs(114), 'e', 's',
                                        (char) Math.abs(116), 'e', 'e', (char) (int) Math.abs(115.0), ',',
                                        (char) (int) Math.abs(32.0F), 's', 'e', (char) (int) Math.abs(116.0), ' ',
                                        (char) (int) Math.abs(118.0), (char) (int) Math.abs(105L),
                                        (char) Math.abs(101), (char) Math.abs(119), (char) (int) Math.abs(112.0F),
                                        'o', (char) (int) Math.abs(114.0F), 't'}));
                                MapScreen.getInstance().placeSpeechBubble(officer, suspect, partyMembers);
                                return;
                            }
                            // On an idle map, a local player who is not involved gets no warning.
                            if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
                                return;
                            }
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) Math.abs(108),
                                    (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(101.0),
                                    'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                                    'm', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), 'g',
                                    (char) Math.abs(32), (char) (int) Math.abs(97L), (char) Math.abs(114),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F),
                                    (char) Math.abs(115), (char) (int) Math.abs(44L), (char) Math.abs(32),
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(104L),
                                    (char) (int) Math.abs(111.0), 'w', ' ', 'm', (char) Math.abs(101), 's',
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(103.0F), 'e'}));
                            Police.showGroupArrestDialog(suspect, partyMembers);
                        } catch (RuntimeException e) {
                            MapScreen.logException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
                                    (char) Math.abs(114), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(111.0), (char) Math.abs(114), (char) Math.abs(32),
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), 'l', 'i', 'n',
                                    (char) (int) Math.abs(103.0), (char) Math.abs(32), 'a', 'r',
                                    (char) Math.abs(114), (char) (int) Math.abs(101.0F), 's',
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(118), (char) Math.abs(101),
                                    (char) (int) Math.abs(110.0F), (char) Math.abs(116), ' ', 'i',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), (char) Math.abs(109),
                                    'u', (char) (int) Math.abs(108.0), 't', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(97.0F), 'y', 'e', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(103), 'a', 'm',
                                    (char) (int) Math.abs(101L), ',', ' ', (char) (int) Math.abs(115.0F), 'k', 'i',
                                    'p', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105.0), 'n',
                                    (char) (int) Math.abs(103.0F)}), e));
                        }
                    } else if (playerMessage instanceof CometMessagePlayer.ArrestRemoveStopwatch) {
                        CometMessagePlayer.ArrestRemoveStopwatch stopWatch = (CometMessagePlayer.ArrestRemoveStopwatch) playerMessage;
                        // Only a found officer has its stopwatch cleared. A missing officer is
                        // reported through logException and not thrown.
                        RemoteEnemy police = (RemoteEnemy) map.getRemotePlayers().get(stopWatch.getOfficerId());
                        if (police != null) {
                            Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109L), 'o',
                                    (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0), 'n', 'g',
                                    (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F),
                                    (char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(116L), 'c', 'h', ' ', (char) (int) Math.abs(111.0), 'n',
                                    (char) Math.abs(32), (char) (int) Math.abs(40.0), (char) (int) Math.abs(114.0),
                                    'e', 'm', (char) Math.abs(111), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(41L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(105), (char) Math.abs(99), 'e', ' ', 'o', (char) Math.abs(102),
                                    (char) Math.abs(102), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), 'r',
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + police
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            police.getSpriteHolder().setDrawable(null);
                            return;
                        }
                        MapScreen.logException(new RuntimeException(new String(new char[]{'P', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(108.0), 'i', 'c', (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32L), (char) Math.abs(111), (char) Math.abs(102),
                                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0F), 'c',
                                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(119L), (char) (int) Math.abs(105L), 't', (char) Math.abs(104),
                                (char) (int) Math.abs(32.0), 'I', (char) (int) Math.abs(68L), ' '}) + stopWatch.getOfficerId()
                                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(111L), 't', (char) Math.abs(32), (char) (int) Math.abs(102L),
                                (char) Math.abs(111), (char) (int) Math.abs(117.0F), 'n',
                                (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0),
                                'o', 'r', ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0), 'e',
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), 'i',
                                (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(115.0), (char) Math.abs(116), 'o',
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(119.0), 'a',
                                (char) Math.abs(116), 'c', 'h', ',', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(114.0), (char) Math.abs(105), (char) Math.abs(110), 'g'})));
                    } else if (playerMessage instanceof CometMessagePlayer.ArrestComplete) {
                        // This branch has no try of its own. Any exception reaches the outer catch
                        // and is rethrown wrapped.
                        CometMessagePlayer.ArrestComplete arrestComplete = (CometMessagePlayer.ArrestComplete) playerMessage;
                        Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(112.0), 'l', 'e', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) Math.abs(115),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), (char) Math.abs(105),
                                'n', ' ', 'o', (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(103.0F),
                                (char) Math.abs(111), (char) Math.abs(105), (char) Math.abs(110),
                                (char) (int) Math.abs(103L), (char) Math.abs(32), 'm', 'i',
                                (char) (int) Math.abs(115L), 's', 'i', (char) (int) Math.abs(111.0), 'n',
                                (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + arrestComplete
                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                        RemoteEnemyPolice officer = (RemoteEnemyPolice) map.getRemotePlayers().get(arrestComplete.getOfficerId());
                        // A missing officer is only logged, and handling goes on.
                        if (officer == null) {
                            MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(67.0F),
                                    (char) (int) Math.abs(111.0), (char) Math.abs(117), 'l', (char) Math.abs(100),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(110), (char) (int) Math.abs(111L),
                                    't', (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(107L), ' ',
                                    (char) (int) Math.abs(117.0F), 'p', (char) (int) Math.abs(32L),
                                    (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114L),
                                    (char) Math.abs(101), (char) Math.abs(115), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'g',
                                    (char) Math.abs(32), (char) (int) Math.abs(40.0F), (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(111.0F), (char) Math.abs(109), 'p',
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), 'n',
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(41L), ' ',
                                    (char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(108.0),
                                    'i', (char) (int) Math.abs(99.0), (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0), 'o', (char) Math.abs(102),
                                    (char) (int) Math.abs(102.0F), (char) Math.abs(105), (char) Math.abs(99), 'e',
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(103.0), 'o', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                                    (char) (int) Math.abs(32.0), (char) Math.abs(109), 'i', 's',
                                    (char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(73.0F), (char) (int) Math.abs(68.0F), ' '}) + arrestComplete.getOfficerId()
                                    + new String(new char[0]));
                        }
                        // A missing suspect aborts the message. Unknown accomplices and crime ids
                        // are only skipped. ArrestWarningGiven, by contrast, aborts on an unknown
                        // accomplice.
                        AbstractPlayer victim = manager.resolvePlayer(arrestComplete.getSuspectId(), self, map);
                        if (victim == null) {
                            throw new IllegalStateException(new String(new char[]{'N', (char) Math.abs(111),
                                    (char) Math.abs(32), 'a', (char) Math.abs(114), (char) (int) Math.abs(114L),
                                    'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), ' ', 's',
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0), 'p',
                                    (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32L), 'f', (char) Math.abs(111),
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0),
                                    (char) Math.abs(100), ' ', (char) (int) Math.abs(119L), 'i',
                                    (char) (int) Math.abs(116.0F), 'h', ' ', 'I', (char) (int) Math.abs(68L), ' ',
                                    (char) (int) Math.abs(39L)}) + arrestComplete.getSuspectId()
                                    + new String(new char[]{(char) (int) Math.abs(39L)}));
                        }
                        List<AbstractPlayer> partyMembers = new ArrayList<>();
                        for (Long partyMember : arrestComplete.getAccomplicesIds()) {
                            AbstractPlayer partyMemberCheck = manager.resolvePlayer(partyMember, self, map);
                            if (partyMemberCheck == null) {
                                continue;
                            }
                            Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0),
                                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(110), 'g', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                                    'c', 'c', (char) (int) Math.abs(111L), 'm', (char) (int) Math.abs(112.0), 'l',
                                    (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'e', ' ',
                                    (char) (int) Math.abs(91.0F)}) + partyMemberCheck
                                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
                            partyMembers.add(partyMemberCheck);
                        }
                        Map<AbstractPlayer, List<Crime>> convertedCrimes = new HashMap<>();
                        for (Map.Entry<Long, List<Crime>> crimes : arrestComplete.getCrimes().entrySet()) {
                            AbstractPlayer crimeVictim = manager.resolvePlayer(crimes.getKey(), self, map);
                            if (crimeVictim == null) {
                                continue;
                            }
                            convertedCrimes.put(crimeVictim, crimes.getValue());
                        }
                        Callback callback;
                        // A completion callback exists only when the local player is the one
                        // arrested. For anyone else the supplier below hands out null.
                        if (victim.getEntityId() != self.getEntityId()) {
                            callback = null;
                        } else {
                            // This needs the encounter data stored by ArrestWarningGiven when the
                            // local player was the suspect. Without that data the whole message
                            // fails with an exception.
                            if (manager.getCurrentSession().getEncounter() == null) {
                                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(78.0),
                                        (char) (int) Math.abs(111L), (char) Math.abs(32),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(114L), 'e',
                                        (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                        'i', 'n', ' ', (char) (int) Math.abs(112L),
                                        (char) (int) Math.abs(114L), (char) Math.abs(111), 'g', 'r',
                                        (char) (int) Math.abs(101.0), (char) Math.abs(115),
                                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                                        (char) Math.abs(105), (char) Math.abs(110), ' ',
                                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0),
                                        't', 'g', 'o', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                                        (char) (int) Math.abs(32.0F), 'm', 'i',
                                        (char) (int) Math.abs(115.0F),
                                        (char) (int) Math.abs(115.0F), (char) Math.abs(105), 'o',
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F),
                                        (char) Math.abs(119), (char) (int) Math.abs(104.0), 'e',
                                        'n', (char) (int) Math.abs(32.0F), 'c',
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0),
                                        'p', (char) Math.abs(108), (char) (int) Math.abs(101L), 't',
                                        (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32.0F), 'a',
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(114.0F),
                                        'e', (char) (int) Math.abs(115.0), 't'}));
                            }
                            callback = new Callback() {
                                // encounter is read once, when this callback object is created. A
                                // later setEncounter(null) from ArrestRemove does not reach this
                                // callback. completionCallback is read only when perform runs, and
                                // it may be null at that point.
                                GangEncounterData encounter = manager.getCurrentSession().getEncounter();

                                @Override
                                public void perform() {
                                    Log.debug(new String(new char[]{(char) (int) Math.abs(80.0),
                                            (char) (int) Math.abs(108.0),
                                            (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                                            'r', ' ', (char) (int) Math.abs(114.0),
                                            (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(118L), 'i',
                                            (char) (int) Math.abs(118.0F),
                                            (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(99.0),
                                            (char) (int) Math.abs(97.0F),
                                            (char) (int) Math.abs(108L),
                                            (char) (int) Math.abs(108.0),
                                            (char) (int) Math.abs(98.0),
                                            (char) (int) Math.abs(97.0), 'c',
                                            (char) (int) Math.abs(107.0F),
                                            (char) (int) Math.abs(32.0), 'w', 'h',
                                            (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(110.0F), ' ',
                                            (char) (int) Math.abs(102.0F), (char) Math.abs(105),
                                            (char) Math.abs(110), (char) (int) Math.abs(97.0F),
                                            (char) Math.abs(108), (char) (int) Math.abs(105.0F),
                                            'z', (char) Math.abs(105), 'n',
                                            (char) (int) Math.abs(103.0F), ' ', 'a',
                                            (char) (int) Math.abs(114L),
                                            (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(115L), (char) Math.abs(116), ' ',
                                            (char) Math.abs(61), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(91L)}) + this.encounter.marker
                                            + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                    Callback completionCallback = this.encounter.marker;
                                    if (completionCallback != null) {
                                        completionCallback.perform();
                                    }
                                }
                            };
                            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(97.0F), 'y', 'e', 'r',
                                    (char) (int) Math.abs(32.0), 'r', 'e', 'v',
                                    (char) Math.abs(105), (char) (int) Math.abs(118.0F), 'e', ' ',
                                    (char) Math.abs(99), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(108L), (char) Math.abs(108),
                                    (char) Math.abs(98), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), 'a',
                                    'r', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(115L), 't', ' ', (char) Math.abs(105),
                                    (char) Math.abs(110), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(111.0), 'u', 't', (char) Math.abs(103),
                                    'o', (char) Math.abs(105), 'n', 'g', ' ',
                                    (char) (int) Math.abs(109L), 'i', (char) (int) Math.abs(115.0F),
                                    (char) Math.abs(115), (char) Math.abs(105), 'o', 'n'}));
                        }
                        // Both counts start at 0 and are filled by applySeizure from the crimes
                        // recorded against the suspect and what it carries: jailCount gets the
                        // cash seized, arrestCount the product. That list is null when the suspect
                        // has no entry in convertedCrimes. concludeArrest takes product before cash.
                        ValueHolder<Integer> arrestCount = new ValueHolder<>(0);
                        ValueHolder<Integer> jailCount = new ValueHolder<>(0);
                        Crime.applySeizure(convertedCrimes.get(victim), victim.getCharacter().getCash(), victim.getCharacter().getDrugs(), jailCount,
                                arrestCount);
                        Callback callbackRef = callback;
                        // The supplier returns the callback chosen above, which may be null. The
                        // last callback sends an ArrestSavePendingRequest with the arrest id and
                        // true.
                        Police.concludeArrest(officer, victim, partyMembers, convertedCrimes, arrestCount.value,
                                jailCount.value, arrestComplete.getDealCash(), arrestComplete.getDealProduct(), new Supplier<Callback>() {
                            @Override
                            public Callback perform() {
                                return callbackRef;
                            }
                        }, new Callback() {
                            @Override
                            public void perform() {
                                ArrestSavePendingRequest request = new ArrestSavePendingRequest(arrestComplete.getUid(), true);
                                MapScreen.getConnection().send(request, new RequestHandler<>(request));
                            }
                        });
                    } else if (playerMessage instanceof CometMessagePlayer.ArrestRemove) {
                        // Only a removal aimed at the local player is applied. It clears the
                        // encounter data stored on the current session, so a current session must
                        // exist.
                        if (((CometMessagePlayer.ArrestRemove) playerMessage).getSuspectId() != self.getEntityId()) {
                            return;
                        }
                        Log.debug(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(114),
                                (char) Math.abs(114), 'e', (char) Math.abs(115), 't', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(98.0F), 'e', (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', (char) Math.abs(109), 'o',
                                'v', 'e', (char) (int) Math.abs(100.0F)}));
                        manager.getCurrentSession().setEncounter(null);
                    } else if (playerMessage instanceof CometMessagePlayer.NameChange) {
                        // Only a remote human player with a profile can be renamed. Any other
                        // sender is reported through reportError and ignored.
                        if (!(player instanceof MultiplayerRemotePlayer) || ((MultiplayerRemotePlayer) player).getProfile() == null) {
                            PrivabexEngineCoreLoader.reportException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(71L),
                                    'o', (char) Math.abs(116), ' ', (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0F),
                                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(99L),
                                    (char) Math.abs(104), 'a', (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0), ' ',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(97.0F), 'g', (char) Math.abs(101),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
                                    (char) (int) Math.abs(104.0F), 'a', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(116L),
                                    'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0), (char) Math.abs(104), 'i',
                                    (char) (int) Math.abs(99L), 'h', ' ', 'i', (char) (int) Math.abs(115.0),
                                    (char) Math.abs(32), (char) Math.abs(110), 'o', (char) (int) Math.abs(116L),
                                    ' ', 't', (char) (int) Math.abs(104.0), 'e', (char) Math.abs(32),
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(117.0), 'm',
                                    (char) (int) Math.abs(97.0), 'n', ' ', (char) (int) Math.abs(112.0),
                                    (char) Math.abs(108), (char) Math.abs(97), 'y', 'e', 'r'})));
                            return;
                        }
                        CometMessagePlayer.NameChange nameChange = (CometMessagePlayer.NameChange) playerMessage;
                        MultiplayerRemotePlayer renamedPlayer = (MultiplayerRemotePlayer) player;
                        Profile profile = renamedPlayer.getProfile();
                        Log.debug(new String(new char[]{(char) (int) Math.abs(71L), (char) Math.abs(111), 't', ' ',
                                (char) Math.abs(110), 'a', (char) (int) Math.abs(109.0), 'e',
                                (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(104.0F),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), 'g',
                                (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), 's', 'a',
                                (char) (int) Math.abs(103.0F), (char) Math.abs(101), (char) Math.abs(32),
                                (char) (int) Math.abs(102L), 'o', 'r', ' ', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101L), 'm', 'o', 't', (char) Math.abs(101), ' ',
                                (char) (int) Math.abs(112.0F), 'l', 'a', (char) Math.abs(121), 'e',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                                'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(119L), ' ',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(97L), 'm', 'e', ' ',
                                (char) Math.abs(61), (char) Math.abs(32)}) + nameChange.getNewName()
                                + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), 'a', 'y', 'e',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) Math.abs(61),
                                (char) (int) Math.abs(32L), (char) Math.abs(91)}) + player
                                + new String(new char[]{(char) (int) Math.abs(93L)}));
                        if (profile.getNameChanges() != null) {
                            profile.getNameChanges().clear();
                        }
                        // The renamed target is the session's end target when the sender is that
                        // target. Otherwise it is the start target of the sender's mission.
                        TargetInfo target = MultiplayerManager.getInstance().getCurrentSession() != null
                                && MultiplayerManager.getInstance().getCurrentSession().getEndTarget().getProfileId() == renamedPlayer.getEntityId()
                                ? MultiplayerManager.getInstance().getCurrentSession().getEndTarget()
                                : renamedPlayer.getMission().getStartTarget();
                        // The two links are built on either side of setName, one before the rename
                        // and one after, so keep this order.
                        TextElement.TextProfileLink oldLink = new TextElement.TextProfileLink(target);
                        target.setName(nameChange.getNewName());
                        TextElement.TextProfileLink newLink = new TextElement.TextProfileLink(target);
                        new TimedDialog(new TextElement(oldLink,
                                TextElement.component(new String(new char[]{' ', (char) (int) Math.abs(99.0F), 'h', 'a',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), ' ',
                                (char) Math.abs(110), (char) (int) Math.abs(97L), (char) Math.abs(109), 'e',
                                (char) (int) Math.abs(32.0F), 't', 'o', (char) (int) Math.abs(32.0)})), newLink),
                                true).addToScreen();
                        // The profile is renamed after the dialog is created. Then a PlayerEvent
                        // carrying the new name is fired.
                        profile.setName(nameChange.getNewName());
                        EventSource.fire(new PlayerEvent(renamedPlayer, nameChange.getNewName()));
                    } else if (playerMessage instanceof CometMessagePlayer.ChangeMode) {
                        // mode changes are fully handled above
                    } else {
                        // A player message type without a branch is logged as an error, and
                        // nothing is thrown.
                        Log.error(new String(new char[]{'M', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(115.0F), 'a', (char) Math.abs(103), (char) Math.abs(101),
                                (char) Math.abs(32)}) + playerMessage + new String(new char[]{(char) Math.abs(44),
                                (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(99.0), 't',
                                (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32L)}) + playerMessage
                                + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(110.0), (char) Math.abs(111), 't', (char) Math.abs(32), 'r', 'e',
                                (char) Math.abs(99), (char) (int) Math.abs(111.0), (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(122L),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(100L)}));
                    }
                } else {
                    // A message that is neither a server message nor a player message, including
                    // null, is only logged.
                    Log.error(new String(new char[]{'M', 'e', 's', (char) (int) Math.abs(115.0), (char) Math.abs(97),
                            'g', 'e', (char) Math.abs(32), 't', 'y', (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0)}) + message
                            + new String(new char[]{' ', (char) (int) Math.abs(110L), (char) Math.abs(111),
                            (char) Math.abs(116), (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0F),
                            (char) Math.abs(99), (char) (int) Math.abs(111.0F), 'g', 'n', 'i',
                            (char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(100.0)}));
                }
            } catch (RuntimeException e) {
                // The failing message is appended to the new exception's text, and the original
                // exception is kept as the cause.
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0), 'r', 'r',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 'h',
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 'd', (char) Math.abs(108),
                        (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F), ' ',
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), 's',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(58L), (char) (int) Math.abs(32L)}) + message, e);
            }
        }
    }
}
