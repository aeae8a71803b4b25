/*
 * Confirms the dealer placement. It removes the window and the placement dialog, runs the placer's
 * completion callback, and then schedules a DeployDealerTask with a delay of 500, which reads the
 * layout chain and the query kept here.
 */
package privabex.engine.client.camera;

import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Callback;

class DeployDealerDelayed implements Callback {

    DeployDealerDelayed(final LayoutDialogCallback playout, final FramedWindow pwindow, final MapInstanceAbstract.MapQueryAbstract pquery) {
        layout = playout;
        window = pwindow;
        query = pquery;
    }

    @Override
    public void perform() {
        window.removeFromScreen();
        layout.resourceLoad.loadLocation.gangPlacer.dialog.removeFromScreen();
        layout.resourceLoad.loadLocation.gangPlacer.completionCallback.perform();
        new DeployDealerTask(this).scheduleIn(500);
    }

    /**
     * Kept for DealerRouteCompletion, which asks it for the pedestrians on the candidate routes.
     */
    final MapInstanceAbstract.MapQueryAbstract query;
    final LayoutDialogCallback layout;

    final FramedWindow window;

}
