/*
 * Leaves placement mode, asking the core to show the dashboard again only if it was visible before
 * placement began.
 */
package privabex.engine.client;

import privabex.engine.client.util.VoidCallback;

class PlacementDashboardRestorer implements VoidCallback {
  final PlacementActivator activator;

  PlacementDashboardRestorer (PlacementActivator activator) {
    this.activator = activator;
  }

  @Override
  public void perform () {
    activator.creator.core.exitPlacementMode(!activator.creator.wasDashboardHidden);
  }
}
