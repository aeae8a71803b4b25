/*
 * Undoes a mission set-up when joining the mission fails or is cancelled. It removes the
 * multiplayer mission, restores the mission character from the selected deal's original, refreshes
 * the map and shows a timed notice. An instance is created only inside MissionStartAction.perform
 * and passed to MultiplayerManager.joinMission as its abort callback. It reaches the confirm
 * action, dialog and selection through start.handler.action.confirm, so every link in that chain
 * must still be set when perform runs.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.MapScreen;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class AbortMissionAction implements Callback {

    /**
     * The start action that built this callback; its mission is the one removed, and its handler
     * chain leads to the confirm action used for the restore.
     */
    final MissionStartAction start;

    AbortMissionAction(MissionStartAction start){
        this.start = start;
    }

    @Override
    public void perform() {
        // Writes a fixed debug message before any rollback step, so the log shows the abort even
        // if a later step throws.
        Log.debug(new String(new char[]{'J', (char) (int) Math.abs(111.0F), (char) Math.abs(105), 'n',
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0F), 'i', 's', (char) (int) Math.abs(115.0),
                (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
                (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F),
                (char) Math.abs(101), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'o', 'u',
                (char) (int) Math.abs(116.0), ',', ' ', 'r', (char) (int) Math.abs(111L), (char) (int) Math.abs(108.0F),
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                (char) Math.abs(103), ' ', 'b', (char) Math.abs(97), 'c', (char) (int) Math.abs(107.0), ' ',
                (char) Math.abs(109), (char) Math.abs(97), (char) (int) Math.abs(112L), ' ', 'a',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'p',
                (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102.0F), 'i', (char) (int) Math.abs(108.0),
                (char) Math.abs(101), (char) (int) Math.abs(32.0F), 'c', 'h', 'a', (char) Math.abs(110), 'g',
                (char) (int) Math.abs(101L), 's'}));

        // undo the changes made when the mission was set up
        MultiplayerManager.removeMission(start.mission);
        // The confirm action holds the mission, dialog and selection from when the player
        // confirmed the deal.
        ConfirmAction confirm = start.handler.action.confirm;
        // restore receives whatever the selected deal's getOriginal returns for that same
        // confirmed selection, so the lookup must use the stored selection and not a newer one.
        confirm.mission.restore(confirm.dialog.selectedDeal.getOriginal(confirm.selection));
        // The refresh comes after both the removal and the restore so the map draws the
        // rolled-back state.
        MapScreen.getInstance().refresh();

        TimedDialog timedDialog = new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0F), (char) (int) Math.abs(105.0F), 's',
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32L), 's',
                't', (char) (int) Math.abs(97L), (char) Math.abs(114), 't', ' ', (char) (int) Math.abs(116.0),
                (char) Math.abs(105), 'm', (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L), 'o', 'u', 't',
                (char) (int) Math.abs(46.0F)}), true);
        // The notice is shown only after the rollback and refresh are finished.
        timedDialog.addToScreen();
    }

}
