/*
 * Puts the core into placement mode: it hides the dashboard panel, pauses the core, and opens the
 * placement canvas popup with a restorer that leads back to this activator.
 */
package privabex.engine.client;

import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.Logger2;

class PlacementActivator implements VoidCallback {
  /**
   * The restorer reads the core and the saved dashboard flag through this creator.
   */
  final PlacementCanvasCreator creator;

  PlacementActivator (PlacementCanvasCreator creator) {
    this.creator = creator;
  }

  @Override
  public void perform () {
    Logger2.debug("Activating placement mode canvas");
    creator.core.dashboardPanel.setShown(false);
    creator.core.setPausedState(true, true);
    creator.core.placementCanvas.showPopup(new PlacementDashboardRestorer(this));
  }
}
