package privabex.engine.client.multiplayer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.Walker;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.util.Log;

/**
 * Coordinates multiplayer sessions.
 */
public class MultiplayerManager {

    /**
     * The session fields are volatile, so a read on any thread sees the latest write.
     */
    private volatile String sessionId;

    private volatile MultiplayerMission activeGame;

    private volatile MissionCountdown dialog;


    private Set<MultiplayerMission> sessions;

    public int getAssistBonus() {
        // The bonus is computed only while a session id is set but no mission is running; in every
        // other state the method returns 0.
        if (getSessionId() != null && getCurrentSession() == null) {
            int sum = 0;
            // Only ASSIST missions with a count above zero add to the bonus, each one adding its
            // host's remote reputation.
            for (MultiplayerMission mission : sessions) {
                if (mission.getMissionType().equals(MissionType.ASSIST) && mission.getCount() > 0) {
                    // The host must be in the map's player table as a MultiplayerRemotePlayer, or
                    // the cast or the lookup fails.
                    final MultiplayerRemotePlayer offender =
                            (MultiplayerRemotePlayer) MapScreen.getInstance().getMap().getPlayersById().get(mission.getHost().getId());
                    sum += offender.getRemoteReputation().getValue();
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
                final int reputation = MapScreen.getInstance().getPlayer().getReputation().getValue();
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
        return MapScreen.getInstance().getMap().findMission(getSessionId(), getCurrentSession());
    }

    /**
     * @return current multiplayer session
     */
    public MultiplayerMission getCurrentSession() {
        return activeGame;
    }

    public MissionCountdown getDialogState() {
        return dialog;
    }

    public Set<MultiplayerMission> getSessions() {
        return sessions;
    }

    Map<Long, Integer> attemptCounts = new HashMap<>();

    private Set<Long> assistIds = new HashSet<>();

    Set<Long> killedIds = new HashSet<>();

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
        } else if (pedestrian instanceof Gangster && ((Gangster) pedestrian).isBusy()) {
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
        if (pedestrian.getWalkPath() == null || pedestrian.getWalkPath().getSteps().isEmpty()) {
            targetWalkStep = -1;
        } else if (pedestrian.getTargetPath() != null
                        && pedestrian.getWalkPath().getDestination().equals(pedestrian.getTargetPath().getDestination())) {
            // A waiting Pedestrian with no interaction sends its full route even though it is
            // heading for its target. Any other walker on its target path sends only the step
            // count.
            if (pedestrian instanceof Pedestrian && ((Pedestrian) pedestrian).isWaiting()
                    && pedestrian.getInteraction() == null) {
                route = new Route(pedestrian.getWalkPath().getSteps());
                targetWalkStep = -1;
            } else {
                // only the number of steps is passed on, not the route itself
                targetWalkStep = pedestrian.getWalkPath().getSteps().size();
            }
        } else {
            // The walk path leads somewhere other than the target path, so the whole route is
            // sent.
            route = new Route(pedestrian.getWalkPath().getSteps());
            targetWalkStep = -1;
        }

        float moveSpeed = pedestrian.getMoveSpeed();
        float baseMoveSpeed = pedestrian.getBaseMoveSpeed();

        final AbstractPlayer.Cooldown slow = pedestrian.getSlowdown();
        if (slow != null) {
            moveSpeed *= (1 - slow.factor + 1);
            baseMoveSpeed *= (1 - slow.factor + 1);
        }

        final RemotePedestrianInfo remotePedestrianInfo = new RemotePedestrianInfo(
                pedestrian.getEntityId(), pedestrian.getPosition(), targetWalkStep,
                pedestrian.getDirection(), route, moveSpeed, baseMoveSpeed, !pedestrian.isHidden(),
                pedestrian instanceof Pedestrian ? ((Pedestrian) pedestrian).getAppearance() : null);
        // Style, kind, state, linked entity and level exist only on Pedestrian, so other walkers
        // leave them unset.
        if (pedestrian instanceof Pedestrian) {
            Pedestrian walker = (Pedestrian) pedestrian;
            remotePedestrianInfo.setStyle(walker.getStyle());
            remotePedestrianInfo.setKind(walker.getKind());
            remotePedestrianInfo.setState(walker.getState());
            // 0 stands for no linked entity.
            remotePedestrianInfo.setLinkedEntityId(walker.getLinkedEntity() == null ? 0 : walker.getLinkedEntity().getId());
            remotePedestrianInfo.setLevel(walker.getLevel());
        }

        return remotePedestrianInfo;
    }

    public Map<Long, Integer> getScores() {
        return attemptCounts;
    }

    public void handleCometMessage(CometMessage message) {
        // Without a map screen the message is dropped. A ProtocolCheckResponse is dropped without
        // a log entry, and every other message is logged first.
        if (MapScreen.getInstance() == null) {
            if (!(message instanceof CometMessageServer.ProtocolCheckResponse)) {
                PrivabexEngineCoreLoader.logMessage(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(107), 'i',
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
        PrivabexEngineCoreLoader.getEngineRoot().getTaskQueue().enqueue(new MessageCallback(this, message));
    }
}
