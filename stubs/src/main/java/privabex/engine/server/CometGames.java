package privabex.engine.server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.platform.android.CometSocketClient;
import privabex.engine.client.platform.android.DesktopPlatform;

/**
 * Part of the stand-in for the game server (not the real server): the comet games, kept in memory
 * from what the clients send. A Join opens or enters a game and is answered with a JoinResponse and
 * a PlayerAdded to the others; every other player message but a deal's report to the server goes on to the others in its game; a Leave
 * or a connection dropped and not made anew within ten seconds removes the player (PlayerRemoved); a killing shot is cleared once per
 * victim's incarnation (KillCleared). A mission's owner dropped from its game ends the mission
 * (StandInState.droppedFromGame) with what the game recorded of it. Messages are read and written with the client's own JSON mapper
 * and end with the client's own message delimiter, both taken from the client's classes.
 */
class CometGames {
    /** a player in a game, as its Join told */
    private static class Player {
        CometSocket socket;
        Profile profile;
        MissionInfo mission;
        List<WorkerStatus> soldiers;
    }

    private static class Game {
        final Map<Long, Player> players = new LinkedHashMap<>();
        final Set<CometMessagePlayer.AddChalkOutline> chalkOutlines = new LinkedHashSet<>();
        /** the last incarnation each character was seen in, from its own messages */
        final Map<Long, Integer> incarnations = new HashMap<>();
        /** the last incarnation of each character whose kill was cleared */
        final Map<Long, Integer> killsCleared = new HashMap<>();
    }

    /** how long a closed connection's player is kept for a new connection */
    private static final long GRACE_MS = 10000L;
    /** how long a client waits for its Join to go through (MultiplayerManager.startJoin) */
    private static final long JOIN_WAIT_MS = 10000L;
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "comet drops");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, Game> games = new HashMap<>();
    /** Joins to games not made yet, by game id, and where each came from */
    private final Map<String, List<CometMessagePlayer.Join>> waiting = new HashMap<>();
    private final Map<CometMessagePlayer.Join, CometSocket> waitingSockets = new java.util.IdentityHashMap<>();
    private final StandInState state;
    private final ObjectMapper json = new DesktopPlatform(false).getJsonMapper();
    private final String delimiter = (String) get(null, CometSocketClient.class, "messageDelimiter");

    CometGames(StandInState state) {
        this.state = state;
    }

    synchronized void received(CometSocket from, String text) {
        CometMessage message;
        try {
            message = json.readValue(text, CometMessage.class);
        } catch (Exception e) {
            System.out.println("comet: unreadable message: " + e);
            return;
        }
        if (!(message instanceof CometMessagePlayer)) {
            return;
        }
        CometMessagePlayer m = (CometMessagePlayer) message;
        if (m instanceof CometMessagePlayer.ProtocolCheck) {
            send(from, new CometMessageServer.ProtocolCheckResponse());
            return;
        }
        if (m instanceof CometMessagePlayer.Join) {
            join(from, (CometMessagePlayer.Join) m);
            return;
        }
        String gameId = m.getGameId() != null ? m.getGameId() : from.addressGameId;
        Game game = games.get(gameId);
        if (game == null) {
            System.out.println("comet: no game " + gameId + " for " + m.getClass().getSimpleName());
            return;
        }
        Player sender = find(game, from, m);
        if (sender != null) {
            // a connection made anew after a failure takes the player's place
            sender.socket = from;
        }
        if (m.getPlayerState() != null) {
            game.incarnations.put(m.getMultiplayerId(), m.getPlayerState().getIncarnation());
        }
        if (m instanceof CometMessagePlayer.Leave) {
            if (sender != null) {
                remove(gameId, game, sender, false);
            }
            return;
        }
        if (m instanceof CometMessagePlayer.AddChalkOutline) {
            game.chalkOutlines.add((CometMessagePlayer.AddChalkOutline) m);
        }
        if (m instanceof CometMessagePlayer.DealCompletedUpdateTradeBalances) {
            // a deal's report to the server (sent as one, CometMessageSender; no client reads it)
            System.out.println("comet: " + m.getMultiplayerId() + (Boolean.TRUE.equals(get(m, m.getClass(), "isBuy")) ? " bought " : " sold ")
                    + get(m, m.getClass(), "amount") + " in a deal");
            return;
        }
        for (Player other : game.players.values()) {
            if (other.socket != from) {
                other.socket.send(text + delimiter);
            }
        }
        if (m instanceof CometMessagePlayer.Shoot && ((CometMessagePlayer.Shoot) m).isHitKilled()) {
            clearKill(game, sender, m, (CometMessagePlayer.Shoot) m);
        }
    }

    synchronized void closed(CometSocket socket) {
        // a player whose connection closed is dropped unless a new connection took its place
        // within the grace time (the client reconnects, e.g. when it changes maps)
        LATER.schedule(() -> dropIfGone(socket), GRACE_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void dropIfGone(CometSocket socket) {
        // a Join still waiting for its game goes with its connection
        for (List<CometMessagePlayer.Join> joins : waiting.values()) {
            joins.removeIf(join -> waitingSockets.get(join) == socket);
        }
        waitingSockets.values().removeIf(waiter -> waiter == socket);
        for (Map.Entry<String, Game> entry : new ArrayList<>(games.entrySet())) {
            for (Player player : new ArrayList<>(entry.getValue().players.values())) {
                if (player.socket == socket) {
                    remove(entry.getKey(), entry.getValue(), player, true);
                }
            }
        }
    }

    /** a Join still waiting after its client's wait: dropped, its mission ended as a lost connection ends it */
    private synchronized void givenUp(String gameId, CometMessagePlayer.Join join) {
        List<CometMessagePlayer.Join> joins = waiting.get(gameId);
        MissionInfo mission = (MissionInfo) get(join, CometMessagePlayer.Join.class, "mission");
        if (joins != null && joins.remove(join) && waitingSockets.remove(join) != null && mission != null) {
            state.droppedFromGame(gameId, mission.getId(), false, 0);
        }
    }

    private void join(CometSocket from, CometMessagePlayer.Join join) {
        String gameId = join.getGameId();
        boolean create = (Boolean) get(join, CometMessagePlayer.Join.class, "create");
        Player player = new Player();
        player.socket = from;
        player.profile = (Profile) get(join, CometMessagePlayer.Join.class, "profile");
        player.mission = (MissionInfo) get(join, CometMessagePlayer.Join.class, "mission");
        @SuppressWarnings("unchecked")
        List<WorkerStatus> soldiers = (List<WorkerStatus>) get(join, CometMessagePlayer.Join.class, "missionSoldiers");
        player.soldiers = soldiers;
        CometMessageServer.JoinResponse response = new CometMessageServer.JoinResponse();
        set(response, "gameId", gameId);
        set(response, "created", create);
        // the mission's target makes the game when its heartbeat tells it of the mission; the
        // owner's Join waits for it (the owner's client, alone in a game, ends it at once)
        Game game = games.get(gameId);
        long id = player.profile == null ? 0 : player.profile.resolveId();
        // whether he deals online is the server's word: his stored state, marked by his heartbeat
        if (player.profile != null) player.profile.setOnlineDealer(state.onlineDealer(id));
        // a game made for a mission already ended (its owner's Join given up, givenUp) has no one to
        // wait for: the create is refused, and the target's client drops that incoming mission
        // (MultiplayerManager.handleJoinResponse's rejected branch) instead of hosting alone
        if (game == null && create && state.gameEnded(gameId)) {
            set(response, "rejectedReason", "mission " + gameId + " has ended");
            send(from, response);
            System.out.println("comet: " + name(player) + " refused game " + gameId + ": its mission has ended");
            return;
        }
        // a player is in one game at a time: a Join of his still waiting, or a game he is in, is
        // given up without a Leave (his client dropped it, MultiplayerManager.startJoin's timeout)
        for (Map.Entry<String, List<CometMessagePlayer.Join>> entry : waiting.entrySet()) {
            for (CometMessagePlayer.Join earlier : new ArrayList<>(entry.getValue())) {
                Profile profile = (Profile) get(earlier, CometMessagePlayer.Join.class, "profile");
                MissionInfo mission = (MissionInfo) get(earlier, CometMessagePlayer.Join.class, "mission");
                if (profile != null && profile.resolveId() == id && entry.getValue().remove(earlier) && waitingSockets.remove(earlier) != null && mission != null) {
                    state.droppedFromGame(entry.getKey(), mission.getId(), false, 0);
                }
            }
        }
        for (Map.Entry<String, Game> entry : new ArrayList<>(games.entrySet())) {
            Player earlier = entry.getValue().players.get(id);
            if (earlier != null && entry.getValue() != game) {
                remove(entry.getKey(), entry.getValue(), earlier, true);
            }
        }
        if (game == null && !create) {
            waiting.computeIfAbsent(gameId, k -> new ArrayList<>()).add(join);
            waitingSockets.put(join, from);
            System.out.println("comet: " + name(player) + " waits for game " + gameId);
            // its client gives the Join its wait and then drops it without a Leave
            // (MultiplayerManager.startJoin's timeout): a game made later does not take it in
            LATER.schedule(() -> givenUp(gameId, join), JOIN_WAIT_MS, TimeUnit.MILLISECONDS);
            return;
        }
        if (game == null) {
            games.put(gameId, game = new Game());
        }
        Map<Profile, MissionInfo> others = new LinkedHashMap<>();
        for (Player other : game.players.values()) {
            if (other.profile != null && other.profile.resolveId() != id) {
                others.put(other.profile, other.mission);
            }
        }
        set(response, "players", others);
        set(response, "chalkOutlines", new LinkedHashSet<>(game.chalkOutlines));
        game.players.put(id, player);
        send(from, response);
        CometMessageServer.PlayerAdded added = new CometMessageServer.PlayerAdded();
        set(added, "playerInfo", player.profile);
        set(added, "mission", player.mission);
        for (Player other : game.players.values()) {
            if (other != player) {
                send(other.socket, added);
            }
        }
        System.out.println("comet: " + name(player) + (create ? " created " : " joined ") + "game " + gameId + " ("
                + game.players.size() + " in it)");
        for (CometMessagePlayer.Join waiter : create && waiting.containsKey(gameId) ? waiting.remove(gameId) : new ArrayList<CometMessagePlayer.Join>()) {
            join(waitingSockets.remove(waiter), waiter);
        }
    }

    /** the player leaves: all in the game, the player too, are told; an empty game ends */
    private void remove(String gameId, Game game, Player player, boolean timedOut) {
        CometMessageServer.PlayerRemoved removed = new CometMessageServer.PlayerRemoved();
        set(removed, "profileId", player.profile == null ? 0L : player.profile.resolveId());
        set(removed, "timedOut", timedOut);
        for (Player other : game.players.values()) {
            send(other.socket, removed);
        }
        game.players.values().remove(player);
        if (game.players.isEmpty()) {
            games.remove(gameId);
        }
        System.out.println("comet: " + name(player) + (timedOut ? " dropped from " : " left ") + "game " + gameId);
        if (timedOut && player.mission != null) {
            // what the game recorded of the dropped player: its own kill and those of its soldiers
            int workersKilled = 0;
            for (WorkerStatus soldier : player.soldiers != null ? player.soldiers : new ArrayList<WorkerStatus>()) {
                if (soldier != null && soldier.getWorker() != null && game.killsCleared.containsKey(soldier.getWorker().resolveId())) {
                    workersKilled++;
                }
            }
            state.droppedFromGame(gameId, player.mission.getId(), player.profile != null && game.killsCleared.containsKey(player.profile.resolveId()), workersKilled);
        }
    }

    /** a killing shot: the kill is cleared to all in the game, once for each incarnation of the victim */
    private void clearKill(Game game, Player shooter, CometMessagePlayer m, CometMessagePlayer.Shoot shot) {
        long killed = shot.getHitId();
        Integer incarnation = game.incarnations.get(killed);
        if (incarnation == null) {
            incarnation = (Integer) get(shot, CometMessagePlayer.Shoot.class, "hitIncarnation");
        }
        Integer last = game.killsCleared.get(killed);
        if (last != null && last >= incarnation) {
            return;
        }
        game.killsCleared.put(killed, incarnation);
        CometMessageServer.KillCleared cleared = new CometMessageServer.KillCleared();
        set(cleared, "killedProfileId", killed);
        set(cleared, "killedIncarnation", incarnation);
        set(cleared, "killedBy", character(game, m.getMultiplayerId(), shooter));
        for (Player player : game.players.values()) {
            send(player.socket, cleared);
        }
        System.out.println("comet: kill of " + killed + " (incarnation " + incarnation + ") by " + m.getMultiplayerId() + " cleared");
    }

    /** the character with this id among the game's players and their mission soldiers */
    private BaseCharacter character(Game game, long id, Player fallback) {
        for (Player player : game.players.values()) {
            if (player.profile != null && player.profile.resolveId() == id) {
                return player.profile;
            }
            if (player.soldiers != null) {
                for (WorkerStatus soldier : player.soldiers) {
                    if (soldier != null && soldier.getWorker() != null && soldier.getWorker().resolveId() == id) {
                        return soldier.getWorker();
                    }
                }
            }
        }
        return fallback == null ? null : fallback.profile;
    }

    /** the sender's place in the game: by its connection, else by its id (a connection made anew) */
    private static Player find(Game game, CometSocket from, CometMessagePlayer m) {
        for (Player player : game.players.values()) {
            if (player.socket == from) {
                return player;
            }
        }
        Player player = game.players.get(m.getMultiplayerId());
        return player != null ? player : game.players.get(m.getBossId());
    }

    private void send(CometSocket to, CometMessageServer message) {
        try {
            // a reply with no fields (ProtocolCheckResponse) is its type alone
            to.send(json.writer().without(SerializationFeature.FAIL_ON_EMPTY_BEANS).writeValueAsString(message) + delimiter);
        } catch (Exception e) {
            System.out.println("comet: writing " + message.getClass().getSimpleName() + " failed: " + e);
        }
    }

    private static String name(Player player) {
        return player.profile == null ? "a player" : player.profile.getName() + " (" + player.profile.getId() + ")";
    }

    private static Object get(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
