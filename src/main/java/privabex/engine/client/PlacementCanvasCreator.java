/*
 * Builds a new placement canvas for one gangster and starts placement on it, passing an activator
 * that keeps a reference back to this creator. The core, gangster and dashboard flag are final so
 * that the activator and restorer can read them later through that reference.
 */
package privabex.engine.client;

import privabex.engine.client.player.Gangster;
import privabex.engine.client.ui.PlacementCanvas;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.Logger2;

class PlacementCanvasCreator implements VoidCallback {
  final PrivabexEngineCore core;
  final Gangster gangster;
  final boolean wasDashboardHidden;

  PlacementCanvasCreator (PrivabexEngineCore core, Gangster gangster, boolean wasDashboardHidden) {
    this.core = core;
    this.gangster = gangster;
    this.wasDashboardHidden = wasDashboardHidden;
  }

  @Override
  public void perform () {
    Logger2.debug("Creating placement mode canvas");
    // The canvas is stored on the core before placement starts because the activator reaches it
    // through core.placementCanvas.
    core.placementCanvas = new PlacementCanvas();
    core.placementCanvas.startPlacement(gangster, new PlacementActivator(this));
  }
}
