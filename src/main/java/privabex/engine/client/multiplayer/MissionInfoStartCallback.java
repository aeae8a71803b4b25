/*
 * Handles the mission results that come back after an outgoing mission is submitted on multiplayer
 * exit. It first checks two screen states, the busy in-game menu and the visible home screen, and
 * reports a message and returns if either is found. Otherwise it pauses the map, records the
 * mission id in the manager's killed set and restarts with the map through four task objects. All
 * four tasks receive this callback so they can read the exit task, the chosen encounter and the
 * loaded-key snapshot, and the result task also gets the results. Any RuntimeException is rethrown
 * wrapped, with the original as its cause.
 */
package privabex.engine.client.multiplayer;

import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain2.GangEncounterData;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.CallbackParam;

class MissionInfoStartCallback implements CallbackParam<MissionInfoResults> {

    /**
     * Gives access to the manager and mission of the exit that created this callback; the
     * killed-id step reads both through it.
     */
    final MultiplayerExitTask exitTask;
    /**
     * May be null: the exit task passes null when the mission has no encounter or when the
     * loaded-key snapshot was empty.
     */
    final GangEncounterData encounter;
    /**
     * A HashSet copy that the exit task takes before submitting, so later changes to the map
     * screen's own key set do not reach it.
     */
    final Set<String> loadedKeys;

    MissionInfoStartCallback(MultiplayerExitTask exitTask, GangEncounterData encounter, Set<String> loadedKeys) {
        this.exitTask = exitTask;
        this.encounter = encounter;
        this.loadedKeys = loadedKeys;
    }

    @Override
    public void perform(final MissionInfoResults results) {
        try {
            // A busy menu aborts before any state changes, so the menu stays open, the map is not
            // paused and the mission id is not recorded.
            if (MapScreen.getInstance().getIngameMenu().isBusy()) {
                PrivabexEngineCoreLoader.reportMessage(new String(new char[]{
                        (char) Math.abs('P'),(char) Math.abs('a'),(char) Math.abs('u'),(char) Math.abs('s'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('d'),(char) Math.abs('i'),(char) Math.abs('a'),(char) Math.abs('l'),(char) Math.abs('o'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('a'),(char) Math.abs('r'),(char) Math.abs('k'),(char) Math.abs('e'),(char) Math.abs('d'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('e'),(char) Math.abs('x'),(char) Math.abs('i'),(char) Math.abs('t'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('w'),(char) Math.abs('h'),(char) Math.abs('i'),(char) Math.abs('l'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs('d'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs('g'),(char) Math.abs('o'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs('i'),(char) Math.abs('o'),(char) Math.abs('n'),(char) Math.abs(','),(char) Math.abs(' '),(char) Math.abs('s'),(char) Math.abs('k'),(char) Math.abs('i'),(char) Math.abs('p'),(char) Math.abs('p'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g')
                }));
                return;
            }

            // The menu is closed before the home-screen check, so on the early return below it is
            // already closed even though nothing else happens.
            WindowManager.getInstance().close(MapScreen.getInstance().getIngameMenu());
            if (PrivabexEngineCoreLoader.getInstance().isHomeScreenVisible()) {
                PrivabexEngineCoreLoader.reportMessage(new String(new char[]{
                        (char) Math.abs('M'),(char) Math.abs('a'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs('u'),(char) Math.abs(' '),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('c'),(char) Math.abs('t'),(char) Math.abs('i'),(char) Math.abs('v'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('w'),(char) Math.abs('h'),(char) Math.abs('i'),(char) Math.abs('l'),(char) Math.abs('e'),(char) Math.abs(' '),(char) Math.abs('e'),(char) Math.abs('n'),(char) Math.abs('d'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs('g'),(char) Math.abs('o'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs('i'),(char) Math.abs('o'),(char) Math.abs('n'),(char) Math.abs(','),(char) Math.abs(' '),(char) Math.abs('s'),(char) Math.abs('k'),(char) Math.abs('i'),(char) Math.abs('p'),(char) Math.abs('p'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g')
                }));
                return;
            }

            // The pause is applied before the mission id is recorded and before the restart
            // begins.
            MapScreen.getInstance().applyPause(true, true);

            // Recorded before the restart call, so if restartWithMap throws, the id stays in the
            // manager's set while the exception is wrapped below.
            exitTask.manager.killedIds.add(exitTask.mission.getMissionId());

            // Each of the four tasks holds this callback as shared context; only the result task
            // is also handed the mission results.
            PrivabexEngineCoreLoader.getInstance().restartWithMap(new MapInstanceLoader(this), new SessionResetTask(this),
                    new LeaveMapTask(this), new MissionResultTask(this, results));
        } catch (RuntimeException e) {
            // Wrapping keeps the original exception as the cause while adding a message that names
            // this callback's step.
            throw new RuntimeException(new String(new char[]{
                    (char) Math.abs('E'),(char) Math.abs('r'),(char) Math.abs('r'),(char) Math.abs('o'),(char) Math.abs('r'),(char) Math.abs(' '),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('c'),(char) Math.abs('a'),(char) Math.abs('l'),(char) Math.abs('l'),(char) Math.abs('b'),(char) Math.abs('a'),(char) Math.abs('c'),(char) Math.abs('k'),(char) Math.abs(' '),(char) Math.abs('a'),(char) Math.abs('f'),(char) Math.abs('t'),(char) Math.abs('e'),(char) Math.abs('r'),(char) Math.abs(' '),(char) Math.abs('s'),(char) Math.abs('a'),(char) Math.abs('v'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('o'),(char) Math.abs('u'),(char) Math.abs('t'),(char) Math.abs('g'),(char) Math.abs('o'),(char) Math.abs('i'),(char) Math.abs('n'),(char) Math.abs('g'),(char) Math.abs(' '),(char) Math.abs('m'),(char) Math.abs('i'),(char) Math.abs('s'),(char) Math.abs('s'),(char) Math.abs('i'),(char) Math.abs('o'),(char) Math.abs('n'),(char) Math.abs(' '),(char) Math.abs('r'),(char) Math.abs('e'),(char) Math.abs('s'),(char) Math.abs('u'),(char) Math.abs('l'),(char) Math.abs('t'),(char) Math.abs('s')
            }), e);
        }
    }
}
