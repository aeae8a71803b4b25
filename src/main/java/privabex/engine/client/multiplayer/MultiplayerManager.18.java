package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Crime;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.command.ArrestSavePendingRequest;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.domain2.MapMissionDefinition;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.player.PlayerEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemoteEnemyPolice;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.RemotePlayerInfo;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.resource.SpriteDecorator;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.ui.dialog.AcceptDeclineDialog;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;

/**
 * Client-side state for multiplayer: the session id, the current and pending missions, player id
 * sets, dialogs and map queries. One instance is created when the class loads, and MessageCallback
 * works through it.
 */
public class MultiplayerManager {
    private static MultiplayerManager instance = new MultiplayerManager();
    private MapInstanceAbstract.MapQueryAbstract primaryMapQuery;
    private MapInstanceAbstract.MapQueryAbstract secondaryMapQuery;
    private MapInstanceAbstract.MapQueryAbstract tertiaryMapQuery;
    /**
     * volatile makes each write to these references visible to other threads. Each getter call
     * reads the field again, so two calls in a row can return different values.
     */
    private volatile String sessionId;
    private volatile MultiplayerMission currentSession;
    private volatile boolean localSession;
    private volatile MissionCountdown missionCountdown;
    private volatile Widget widget;
    private long lastUpdateTime;
    private volatile MissionDefinition missionDefinition;
    private volatile DealKey dealKey;
    private ConfirmDialog confirmDialog;
    private MessageDialog messageDialog;
    private MessageDialog otherMessageDialog;
    private ActionPanel actionPanel;
    private AcceptDeclineDialog acceptDeclineDialog;
    private ChoiceDialog choiceDialog;
    private String sessionName;
    private volatile MultiplayerMission pendingSession;
    private Set<MultiplayerMission> missions;
    private MapInstanceAbstract.MapQueryAbstract extraMapQuery;
    /**
     * Plain HashSets with no synchronization of their own.
     */
    private Set<Long> playerIds = new HashSet<>();
    Set<Long> pendingPlayerIds = new HashSet<>();

    /**
     * A value holder for two positions and a timestamp. It overrides neither equals nor hashCode,
     * so two keys with equal fields count as different keys in a map or set.
     */
    private static class DealKey {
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

    // Handles one incoming comet message, either from the server or from a remote player.
    static class MessageCallback implements Callback {

        /**
         * manager and message must be set before perform runs. A null message matches neither
         * message type and ends in the final else branch, where it is only logged.
         */
        private MultiplayerManager manager;
        private CometMessage message;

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
                            && MapMissionDefinition.forType(manager.getCurrentSession().getMissionType()).isTimed()
                            && player.isDead() && player instanceof MultiplayerRemotePlayer
                            && ((MultiplayerRemotePlayer) player).getMissionStatus() != null
                            && ((MultiplayerRemotePlayer) player).getMissionStatus().isDisabled()) {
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
                        PrivabexEngineCoreLoader.logMessage(new String(new char[]{(char) (int) Math.abs(71.0F),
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
                                && playerMessage.getMultiplayerId() == manager.getCurrentSession().getEndTarget().getId()) {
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
                    if (manager.getCurrentSession() != null && playerMessage.getMultiplayerId() == manager.getCurrentSession().getEndTarget().getId()) {
                        manager.getCurrentSession().setTimeLimit(System.currentTimeMillis());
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
                    if (player.getDepartureTime() <= playerMessage.getPlayerState().getDepartureTime()) {
                        // Only a strictly newer incarnation is synced here. A Revive for a player
                        // who is currently dead is excluded, because the Revive branch further
                        // down sets position and orientation first and then revives. Handling it
                        // here as well would revive the player before the position is set.
                        if (player.getDepartureTime() < playerMessage.getPlayerState().getDepartureTime()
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
                                    (char) Math.abs(32), '('}) + playerMessage.getPlayerState().getDepartureTime() + new String(new char[]{')',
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
                                    + player.getDepartureTime() + new String(new char[]{(char) (int) Math.abs(41.0F), ',',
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
                            if (player.isDead() && playerMessage.getPlayerState().getRoute() > 0) {
                                player.revive();
                            }
                            // The stored departure time is raised to the message's value. Later
                            // messages of this incarnation then compare as equal and skip this
                            // block.
                            remotePlayer.setDepartureTime(playerMessage.getPlayerState().getDepartureTime());
                            // && binds tighter than ||. Health is updated only when the value
                            // agrees with the current life state: dead with a value of 0 or less,
                            // or alive with a value above 0. An alive player receiving 0 is not
                            // killed through this path. A dead player receiving a positive value
                            // is not revived through updateHealth.
                            if (player.isDead() && playerMessage.getPlayerState().getRoute() <= 0 || !player.isDead() && playerMessage.getPlayerState().getRoute() > 0) {
                                player.updateHealth(playerMessage.getPlayerState().getRoute());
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
                                (char) (int) Math.abs(110.0), (char) Math.abs(32), '('}) + playerMessage.getPlayerState().getDepartureTime()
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
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), '('}) + player.getDepartureTime()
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
                        if (player.isDead() && playerMessage.getPlayerState().getRoute() > 0 && !remotePlayer.isReviving()) {
                            player.revive();
                        }
                        // The departure time moves down to the message's value here, the opposite
                        // direction from the newer-incarnation path.
                        remotePlayer.setDepartureTime(playerMessage.getPlayerState().getDepartureTime());
                        // The same agreement rule as above: a value of 0 or less only reaches a
                        // dead player, and a positive value only reaches a living one.
                        if (player.isDead() && playerMessage.getPlayerState().getRoute() <= 0 || !player.isDead() && playerMessage.getPlayerState().getRoute() > 0) {
                            player.updateHealth(playerMessage.getPlayerState().getRoute());
                        }
                    }
                    // A player that is hidden and not yet shown is shown before the rest of the
                    // state is applied.
                    if (player.isHidden() && !player.isShown()) {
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
                        remotePlayer.show();
                    }
                    // Seating runs for every message that gets this far, before weapon and
                    // movement sync. It uses the state value and position from the message, and
                    // the holder wraps the sender found above.
                    manager.seatPlayerInVehicle(playerMessage.getPlayerState().getState(), null, playerMessage.getMultiplayerId(),
                            playerMessage.getPlayerState().getPosition(), new ValueHolder<>(player));
                    // The state's level value is compared with the local weapon type id, and a
                    // null level leaves the weapon type alone. Example: a level of 3 against a
                    // local weapon type id of 2 logs a warning and switches to
                    // WeaponType.fromId(3).
                    if (playerMessage.getPlayerState().getLevel() != null && player.getWeaponType().getId() != playerMessage.getPlayerState().getLevel().longValue()) {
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
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L)}) + playerMessage.getPlayerState().getLevel()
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
                        remotePlayer.setWeaponType(WeaponType.fromId(playerMessage.getPlayerState().getLevel()));
                    }
                    // Weapon state comes from the state's level value: null stands for holstered
                    // and non-null for drawn. A mismatch is corrected at once with holster(true)
                    // or draw(true), with two exceptions. No correction happens while the change
                    // is already under way, or when this message is itself the Holster or Draw for
                    // a visible player. Those messages are left to their own branches below, which
                    // choose the flag themselves. A drawn weapon with a non-null level needs
                    // nothing.
                    if (playerMessage.getPlayerState().getLevel() == null || player.isWeaponDrawn()) {
                        if (playerMessage.getPlayerState().getLevel() == null && player.isWeaponDrawn() && !player.isHolstering()
                                && (!(playerMessage instanceof CometMessagePlayer.Holster) || player.isHidden())) {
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
                            remotePlayer.holster(true);
                        }
                    } else if (!player.isDrawing() && (!(playerMessage instanceof CometMessagePlayer.Draw) || player.isHidden())) {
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
                        remotePlayer.draw(true);
                    }
                    player.getAttributes().setCounts(playerMessage.getPlayerState().getCounts());
                    player.getAttributes().setCreatedTime(playerMessage.getPlayerState().getCreatedTime());
                    // Health is only ever lowered here, and only to a positive value. Example:
                    // health 80 with a value of 50 becomes 50, while a value of 90 or of 0 leaves
                    // 80 in place. Raising health and death are handled only by the updateHealth
                    // paths above.
                    if (player.getHealth() > playerMessage.getPlayerState().getRoute() && playerMessage.getPlayerState().getRoute() > 0) {
                        player.getAttributes().setHealth(playerMessage.getPlayerState().getRoute());
                    }
                    // Movement and the engaged flag are applied only when the state value is 0.
                    // Other values take part only in seatPlayerInVehicle above.
                    if (playerMessage.getPlayerState().getState() == 0L) {
                        Route.WayPoint index = playerMessage.getPlayerState().getIndex();
                        // A non-null waypoint is copied into a new WayPoint with the same x and y,
                        // so the remote player does not hold the object from the message. A null
                        // waypoint passes through as null.
                        Route.WayPoint wayPoint = index == null ? index : new Route.WayPoint(index.getX(), index.getY());
                        // The fourth argument is true only for UpdateMovementStopped messages.
                        remotePlayer.applyMovement(playerMessage.getPlayerState().isActive(), playerMessage.getPlayerState().isFlagged(),
                                playerMessage.getPlayerState().getExpiryTime(),
                                playerMessage instanceof CometMessagePlayer.UpdateMovementStopped, wayPoint);
                        remotePlayer.setEngaged(playerMessage.getPlayerState().isEngaged());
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
                        player.getAttributes().setWeapon(draw.getWeapon());
                        player.setOrientation(draw.getOrientation());
                        remotePlayer.draw(PrivabexEngineCoreLoader.getInstance().isMapIdle()
                                || !PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersectsRectangle(player.getBounds()));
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
                        remotePlayer.holster(PrivabexEngineCoreLoader.getInstance().isMapIdle()
                                || !PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersectsRectangle(player.getBounds()));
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
                        remotePlayer.shoot(((CometMessagePlayer.Shoot) playerMessage).getShot());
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
                        player.setOrientation(revive.getOrientation());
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
                        blinker.blink();
                        // Health follows the same agreement rule as the state sync, dead with 0 or
                        // less or alive with more than 0. The update is skipped entirely when
                        // isDontRestoreHealth() is set.
                        if (!blink.isDontRestoreHealth() && (blinker.isDead() && blink.getHealth() <= 0 || !blinker.isDead() && blink.getHealth() > 0)) {
                            blinker.updateHealth(blink.getHealth());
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
                                // isJamaicanAccent() false selects the uncensored text, and true
                                // selects the censored one. The dialog below makes the same
                                // choice.
                                speechBubble = new BoardGraphSprite(!PrivabexEngineCoreLoader.getInstance().isJamaicanAccent()
                                        ? speech.getUncensored() : speech.getCensored(), player);
                                MapScreen.getInstance().addSpeechBubble(speechBubble);
                            } else {
                                speechBubble = MapScreen.getInstance()
                                        .createSpeechBubble(!PrivabexEngineCoreLoader.getInstance().isJamaicanAccent() ? speech.getUncensored() : speech.getCensored(), player);
                            }
                            // Only remote human players can get the chat dialog. A visible speaker
                            // gets it when the bubble lies outside the viewport or the local
                            // player is in an active interaction. A speaker who is not visible
                            // gets it always.
                            boolean playerTalking = self.getInteraction() != null && self.getInteraction().isActive();
                            canSpeakAsClick = player instanceof MultiplayerRemotePlayer
                                    && (!PrivabexEngineCoreLoader.getInstance().getViewportRectangle()
                                    .intersectsRectangle(new Rectangle(speechBubble.getX(), speechBubble.getY(), speechBubble.getWidth(), speechBubble.getHeight()))
                                    || playerTalking);
                        } else {
                            canSpeakAsClick = player instanceof MultiplayerRemotePlayer;
                        }
                        // Only chat speech opens the dialog. The cast is safe because
                        // canSpeakAsClick is true only for a MultiplayerRemotePlayer.
                        if (speech.isChat() && canSpeakAsClick) {
                            MapScreen.getInstance()
                                    .showMessageDialog(!PrivabexEngineCoreLoader.getInstance().isJamaicanAccent() ? speech.getUncensored() : speech.getCensored(),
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
                            Rectangle idleBounds = SpriteDecorator.IdleSpriteDecorator.idleBounds;
                            // The single waypoint is the buyer position shifted by the idle sprite
                            // bounds' minimum offsets. Example: position (300, 200) with offsets
                            // (-10, -20) gives the waypoint (290, 180). The pedestrian itself is
                            // placed at (300, 200).
                            Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(
                                    transaction.getBuyerPosition().getX() + idleBounds.getMinX2(),
                                    transaction.getBuyerPosition().getY() + idleBounds.getMinY2())}));
                            route.setPedestrianRouteId(new String(new char[]{(char) (int) Math.abs(98.0F), 'l',
                                    (char) Math.abs(97), 'h'}));
                            // The one-point route runs forward under the fixed route id set above.
                            route.setPedestrianRouteReversed(Boolean.FALSE);
                            // stand-in buyer so the transaction can still be shown
                            AbstractPlayer placeholderBuyer = new LowerClassPedestrianA(route, map);
                            placeholderBuyer.setX(transaction.getBuyerPosition().getX());
                            placeholderBuyer.setY(transaction.getBuyerPosition().getY());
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
                                ((RemotePlayerInfo) buyer).setRemoteControlled(true);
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
                                                ((MultiplayerRemotePlayer) buyerRef).setTransactionState(false, null, null, 0, 0);
                                            }
                                            if (seller instanceof MultiplayerRemotePlayer) {
                                                ((MultiplayerRemotePlayer) seller).setTransactionState(false, null, null, 0, 0);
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
                                if (!(buyer instanceof Pedestrian) || !((Pedestrian) buyer).isAlarmed()) {
                                    if (!buyer.isInTransaction() || buyer.isTransactionComplete()) {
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
                                        seller.offerTransaction(buyer, false, new Callback() {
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
                                        .setTransactionState(true, seller, buyer, transaction.getAmount(), transaction.getPrice());
                            }
                            ((MultiplayerRemotePlayer) seller).setTransactionState(true, seller, buyer, transaction.getAmount(), transaction.getPrice());
                            // After 2500 ms only the seller's transaction state is cleared. The
                            // buyer's state set above is not reset by this task.
                            new DelayedTask() {
                                @Override
                                public void run() {
                                    ((MultiplayerRemotePlayer) seller).setTransactionState(false, null, null, 0, 0);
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
                        map.updateTerritory(updateTerritory);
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
                                if (status.getReference().getId() != missionUpdate.getKilled()) {
                                    continue;
                                }
                                Gangster worker = (Gangster) map.getWorkerPlayer(status.getReference());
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
                                worker.markKilled();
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
                                    worker.kill(null, WeaponType.GUN);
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
                                if (killed.isDead() && !killed.isDying()) {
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
                                    killed.die();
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
                                        + killed.isDying()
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
                        boolean wasMapIdle = PrivabexEngineCoreLoader.getInstance().isMapIdle();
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
                        if (map.findWorker(recruit.getWorker().getReference().getId()) == null) {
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
                                + worker.getAttributes().getData() + new String(new char[]{(char) Math.abs(41)}));
                        map.addPlayer(worker);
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
                            for (Long partyMember : arrestWarning.getAccompliceIds()) {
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
                                        .setSessionInfo(new GangEncounterData(arrestWarning.getArrestId(), officer, suspect, partyMembers,
                                        arrestWarning.getCrimes(), arrestWarning.getFine(), arrestWarning.getSentence()));
                            }
                            // When both texts are null, the warning only records the encounter. No
                            // arrest is started and no warning is shown.
                            if (arrestWarning.getCensoredText() == null && arrestWarning.getUncensoredText() == null) {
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
                            if (officer.distanceTo(arrestWarning.getPosition()) > 200 && (!suspect.equals(self) && !partyMembers.contains(self)
                                    || !MapScreen.getInstance().isRectInView(officer.getCollisionBounds())
                                    && !MapScreen.getInstance()
                                    .isRectInView(new Rectangle(arrestWarning.getPosition().getX(), arrestWarning.getPosition().getY(), officer.getWidth(),
                                    officer.getHeight())))) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) Math.abs(110),
                                        (char) (int) Math.abs(97.0), 'p', 'p', (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                        (char) Math.abs(32), (char) (int) Math.abs(111L), (char) Math.abs(102), 'f',
                                        'i', (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                                        't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'p',
                                        (char) Math.abs(111), (char) Math.abs(115), (char) (int) Math.abs(105L),
                                        (char) Math.abs(116), 'i', 'o', (char) (int) Math.abs(110.0), ' ',
                                        (char) (int) Math.abs(91L)}) + arrestWarning.getPosition()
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
                                officer.setX(arrestWarning.getPosition().getX());
                                officer.setY(arrestWarning.getPosition().getY());
                            }
                            // beginArrest runs for every warning that gets this far. The text
                            // follows the same isJamaicanAccent() choice as speech: uncensored
                            // text when it is false, censored text when it is true.
                            Police.beginArrest(officer, !PrivabexEngineCoreLoader.getInstance().isJamaicanAccent()
                                    ? arrestWarning.getUncensoredText() : arrestWarning.getCensoredText(), suspect,
                                    partyMembers, arrestWarning.getArrestId(), convertedCrimes, arrestWarning.getFine(), arrestWarning.getSentence(), null);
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
                            if (PrivabexEngineCoreLoader.getInstance().isMapIdle()) {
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
                            Police.warnSuspects(suspect, partyMembers);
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
                            police.getIndicators().setStopwatch(null);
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
                            if (manager.getCurrentSession().getSessionInfo() == null) {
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
                                // later setSessionInfo(null) from ArrestRemove does not reach this
                                // callback. completionCallback is read only when perform runs, and
                                // it may be null at that point.
                                GangEncounterData encounter = manager.getCurrentSession().getSessionInfo();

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
                                            (char) (int) Math.abs(91L)}) + this.encounter.completionCallback
                                            + new String(new char[]{(char) (int) Math.abs(93.0)}));
                                    Callback completionCallback = this.encounter.completionCallback;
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
                        // Both counts start at 0 and are filled by calculatePenalty from the
                        // crimes recorded against the suspect. That list is null when the suspect
                        // has no entry in convertedCrimes. calculatePenalty takes jailCount before
                        // arrestCount, while completeArrest takes arrestCount before jailCount.
                        ValueHolder<Integer> arrestCount = new ValueHolder<>(0);
                        ValueHolder<Integer> jailCount = new ValueHolder<>(0);
                        Crime.calculatePenalty(convertedCrimes.get(victim), victim.getAction(), victim.getAttributes().getLevel(), jailCount,
                                arrestCount);
                        Callback callbackRef = callback;
                        // The supplier returns the callback chosen above, which may be null. The
                        // last callback sends an ArrestSavePendingRequest with the arrest id and
                        // true.
                        Police.completeArrest(officer, victim, partyMembers, convertedCrimes, arrestCount.value,
                                jailCount.value, arrestComplete.getFine(), arrestComplete.getSentence(), new Supplier<Callback>() {
                            @Override
                            public Callback perform() {
                                return callbackRef;
                            }
                        }, new Callback() {
                            @Override
                            public void perform() {
                                ArrestSavePendingRequest request = new ArrestSavePendingRequest(arrestComplete.getArrestId(), true);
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
                        manager.getCurrentSession().setSessionInfo(null);
                    } else if (playerMessage instanceof CometMessagePlayer.NameChange) {
                        // Only a remote human player with a profile can be renamed. Any other
                        // sender is reported through reportError and ignored.
                        if (!(player instanceof MultiplayerRemotePlayer) || ((MultiplayerRemotePlayer) player).getProfile() == null) {
                            PrivabexEngineCoreLoader.reportError(new RuntimeException(new String(new char[]{(char) (int) Math.abs(71L),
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
                        if (profile.getNameChanges() == null) {
                            profile.getNameChanges().clear();
                        }
                        // The renamed target is the session's end target when the sender is that
                        // target. Otherwise it is the start target of the sender's mission.
                        TargetInfo target = MultiplayerManager.getInstance().getCurrentSession() != null
                                && MultiplayerManager.getInstance().getCurrentSession().getEndTarget().getId() == renamedPlayer.getEntityId()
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
