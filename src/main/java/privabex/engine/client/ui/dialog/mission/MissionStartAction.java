/*
 * Runs as the callback given to MapScreen.switchMap once the server has created the mission. It
 * closes every dialog, records a purchase stat that names the selected deal, shows a timed notice
 * and logs how many peers the reply lists. It then joins the mission through the reply's host
 * peer, passing an AbortMissionAction built from this action for rollback. The mission dialog is
 * closed last.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.domain.message.command.MissionCreateResponse;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

class MissionStartAction implements Callback {

    /**
     * Leads back to the send and confirm actions, which hold the dialog and the selected deal.
     */
    final MissionCreateHandler handler;
    /**
     * The successful create reply; its peers and host peer are read here.
     */
    final MissionCreateResponse response;
    /**
     * The mission built by the handler; it is joined here and removed by AbortMissionAction on
     * abort.
     */
    final MultiplayerMission mission;

    MissionStartAction(MissionCreateHandler handler, MissionCreateResponse response, MultiplayerMission mission){
        this.handler = handler;
        this.response = response;
        this.mission = mission;
    }

    @Override
    public void perform() {
        DialogManager.getInstance().closeAll();

        // The stat detail places the selected deal's name between two fixed strings.
        Stats.logResourceDetail(Stats.StatsResource.BUY,
                new String(new char[]{(char) Math.abs(32), '-', ' ', (char) (int) Math.abs(77L),
                (char) (int) Math.abs(105L), (char) Math.abs(115), 's', (char) Math.abs(105), 'o',
                (char) (int) Math.abs(110.0F), ' ', '\''}) + handler.action.confirm.dialog.selectedDeal.getName()
                + new String(new char[]{(char) Math.abs(39)}));

        TimedDialog timedDialog = new TimedDialog(new String(new char[]{'M', (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(110.0F), ' ', 's', (char) Math.abs(116), (char) Math.abs(97),
                (char) Math.abs(114), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                'g', (char) (int) Math.abs(33L)}), true);
        timedDialog.addToScreen();

        // A null peer list is logged as fixed text instead of a size, so this debug line cannot
        // throw when the reply has no peers.
        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L), 'd',
                (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0)})
                + (response.getPeers() != null ? "" + response.getPeers().size()
                : new String(new char[]{(char) (int) Math.abs(40L), 'n', (char) Math.abs(117),
                (char) (int) Math.abs(108.0F), (char) Math.abs(108), ')'}))
                + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(101.0), (char) Math.abs(109), (char) Math.abs(111), (char) Math.abs(116),
                (char) Math.abs(101), (char) (int) Math.abs(32L), 'p', (char) Math.abs(101),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F), 's', 't', (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(105L), (char) Math.abs(97), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(115.0)}));

        // AbortMissionAction receives this action so it can reach both the mission to remove and
        // the confirm action to restore from.
        MultiplayerManager.getInstance().joinMission(mission, response.getHostPeer(), new AbortMissionAction(this));
        // The mission dialog is closed only after the join call has been made.
        WindowManager.getInstance().close(handler.action.confirm.dialog);
    }
}
