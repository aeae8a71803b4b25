/*
 * Tears down multiplayer state when the local player is removed from a session, running at most
 * once per instance. It clears the manager's attempt counts and removes every remote player from
 * both the manager and the map. With a mission present, it arms the mission if the removal timed
 * out, snapshots the map screen's loaded keys and chooses an encounter to carry forward, then
 * submits the mission with a MissionInfoStartCallback that continues the exit. The fields are
 * handed to that callback through this instance. With no mission and resume false, it only lifts
 * the pause.
 */
package privabex.engine.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.message.websocket.CometMessageServer;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class MultiplayerExitTask implements Callback {

    final MultiplayerManager manager;
    /**
     * May be null; a null mission sends the exit down the pause-only path at the end of perform.
     */
    final MultiplayerMission mission;
    /**
     * Read only when a mission exists, to decide whether the mission is armed.
     */
    final CometMessageServer.PlayerRemoved removed;
    final HumanPlayer player;
    final MapInstanceAbstract mapInstance;
    /**
     * Read only when there is no mission: true leaves the pause state untouched, false unpauses.
     */
    final boolean resume;

    MultiplayerExitTask(MultiplayerManager manager, MultiplayerMission mission, CometMessageServer.PlayerRemoved removed, HumanPlayer player, MapInstanceAbstract mapInstance, boolean resume) {
        this.manager = manager;
        this.mission = mission;
        this.removed = removed;
        this.player = player;
        this.mapInstance = mapInstance;
        this.resume = resume;
    }

    // Guards against running the exit more than once
    boolean performed;

    @Override
    public void perform() {
        if (performed) {
            return;
        }
        // Set before any other work, so an exception later in this method still prevents a second
        // run.
        performed = true;

        // Cleared on every exit whether or not a mission exists.
        manager.attemptCounts.clear();

        Log.debug(new String(new char[]{
                (char) Math.abs('R'),(char) Math.abs('e'),(char) Math.abs('m'),(char) Math.abs('o'),(char) Math.abs('v'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' ')
        }) + MapScreen.getInstance().getMap().getRemotePlayers().size() + new String(new char[]{
                (char) Math.abs(' '),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('m'),(char) Math.abs('o'),(char) Math.abs('t'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('p'),(char) Math.abs('l'),(char) Math.abs('a'),(char) Math.abs('y'),(char) Math.abs('e'),(char) Math.abs('r'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('f'),(char) Math.abs('r'),(char) Math.abs('o'),(char) Math.abs('m'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('a'),(char) Math.abs('p')
        }));
        // The values are copied into an array first because each pass removes entries from the
        // same map; iterating the live values view while removing would change the collection
        // under the loop.
        for (final RemotePlayerAbstract remotePlayer : MapScreen.getInstance().getMap().getRemotePlayers().values()
                .toArray(new RemotePlayerAbstract[MapScreen.getInstance().getMap().getRemotePlayers().size()])) {
            // The manager is told about the player before the map drops it by entity id.
            manager.removeRemotePlayer(remotePlayer);
            MapScreen.getInstance().getMap().removeRemotePlayer(remotePlayer.getEntityId());
        }

        if (mission != null) {
            // Arming happens only when the removal was reported as a timeout.
            if (removed.getTimedOut()) {
                mission.arm();
            }
            // A copy is taken so the callback sees the keys as they were at exit time, not the
            // live set.
            final Set loadedKeys = new HashSet(MapScreen.getInstance().getLoadedKeys());
            final GangEncounterData encounter;
            if (mission.getEncounter() != null) {
                Log.debug(new String(new char[]{
                        (char) Math.abs('P'),(char) Math.abs('l'),(char) Math.abs('a'),(char) Math.abs('y'),(char) Math.abs('e'),(char) Math.abs('r'),(char) Math.abs(' '),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('l'),(char) Math.abs('e'),(char) Math.abs('a'),(char) Math.abs('v'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs('g'),(char) Math.abs('o'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs('i'),(char) Math.abs('o'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('w'),(char) Math.abs('h'),(char) Math.abs('i'),(char) Math.abs('l'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('r'),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('s'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('p'),(char) Math.abs('r'),(char) Math.abs('o'),(char) Math.abs('g'),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('g'),(char) Math.abs('a'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('s'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('h'),(char) Math.abs('i'),(char) Math.abs('m'),(char) Math.abs(','),(char) Math.abs(' '),(char) Math.abs('c'),(char) Math.abs('a'),(char) Math.abs('r'),(char) Math.abs('r'),(char) Math.abs('y'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('v'),(char) Math.abs('e'),(char) Math.abs('r'),(char) Math.abs(' '),(char) Math.abs('f'),(char) Math.abs('o'),(char) Math.abs('r'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('p'),(char) Math.abs('p'),(char) Math.abs('l'),(char) Math.abs('y'),(char) Math.abs(' '),(char) Math.abs('w'),(char) Math.abs('h'),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('t'),(char) Math.abs('u'),(char) Math.abs('r'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('h'),(char) Math.abs('o'),(char) Math.abs('m'),(char) Math.abs('e')
                }));
                // Example: a mission with an encounter but zero loaded keys logs a warning and
                // passes a null encounter, while one with at least one key passes the encounter
                // on.
                if (loadedKeys.isEmpty()) {
                    Log.warn(new String(new char[]{
                            (char) Math.abs('I'),(char) Math.abs('n'),(char) Math.abs('c'),(char) Math.abs('o'),(char) Math.abs('m'),(char) Math.abs('p'),(char) Math.abs('l'),(char) Math.abs('e'),(char) Math.abs('t'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('r'),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('s'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('b'),(char) Math.abs('e'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('s'),(char) Math.abs('k'),(char) Math.abs('i'),(char) Math.abs('p'),(char) Math.abs('p'),(char) Math.abs('e'),(char) Math.abs('d'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs('d'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('f'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs('g'),(char) Math.abs('o'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs('i'),(char) Math.abs('o'),(char) Math.abs('n'),(char) Math.abs(','),(char) Math.abs(' '),(char) Math.abs('b'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('n'),(char) Math.abs('o'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('r'),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('s'),(char) Math.abs('t'),(char) Math.abs(' '),(char) Math.abs('U'),(char) Math.abs('I'),(char) Math.abs('D'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('p'),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs('d'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs('?')
                    }));
                    encounter = null;
                } else {
                    encounter = mission.getEncounter();
                }
            } else {
                encounter = null;
            }
            // This instance is passed on so the callback can reach the manager and mission after
            // submission completes.
            final MultiplayerExitTask task = this;
            // The rest of the exit, from the killed-id record through the map restart, continues
            // in the callback once the mission results arrive.
            manager.submitMission(mission, new MissionInfoStartCallback(task, encounter, loadedKeys));
        } else if (!resume) {
            // Reached only when there is no mission and resume is false; with resume true and no
            // mission, the pause is left as it is.
            MapScreen.getInstance().applyPause(false, true);
        }
    }
}
