/*
 * Runs after the startup dialog. It first runs the login callback stored in LoginCompletion, if
 * there is one. It then turns the configuration reply's force-applied results into dialogs and
 * shows them one after another. Mission info dialogs go into the list before arrest dialogs, so
 * they are shown first, and SequentialRunner shows each next dialog once the previous one is
 * hidden.
 */
package privabex.engine.client.ui.dialog.registration;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.ui.dialog.CrimeListDialog;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class MissionLoad implements Callback {
    final StartupLoad startupLoad;

    MissionLoad(StartupLoad loadProgressDialog) {
        startupLoad = loadProgressDialog;
    }

    @Override
    public void perform() {
        // Execute any pending callback:
        Callback callback = this.startupLoad.configurationFetch.loginCompletion.callback;
        // A null callback is allowed and skipped. When the chain started from LoginDialog, this
        // callback releases the dialog lock and closes the login dialog before any forced dialog
        // appears.
        if (callback != null) {
            callback.perform();
        }

        // Force any pending missions that the player has:

        List forceDialogs = new ArrayList();
        for (MissionInfoResults result : this.startupLoad.response.getForceAppliedResults().getMissionInfoResults()) {
            Stats.logResource(Stats.StatsResource.MISSION_FORCED_RECEIVEDONSTARTUP);
            forceDialogs.add(new MissionInfoDialog(result));
        }

        // Arrests occurred:

        for (ForceAppliedResults.ForceAppliedArrest arrest : this.startupLoad.response.getForceAppliedResults().getArrests()) {
            forceDialogs.add(new CrimeListDialog(arrest.getCashHeld(),
                                                 arrest.getProductHeld(),
                                                 arrest.getCrimes(),
                                                 null));
        }

        // Execute now:
        SequentialRunner runner = new SequentialRunner(this, forceDialogs);
        // With no mission results and no arrests the list is empty, nothing is shown and the chain
        // ends here.
        runner.perform();
    }
}
