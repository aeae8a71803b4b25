/*
 * Callback given to the asset loader after a sector switch; it starts a game loop at speed 500
 * that runs MapLoadedCallback, keeping the pre-switch view rectangle for the area event.
 */
package privabex.engine.client;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.util.Callback;

class MapRestoreAction
  implements Callback
{
  MapRestoreAction(MapTransitionAction transition, Rectangle viewRect)
  {
    this.transition = transition;
    this.previousViewRect = viewRect;
  }
  
  @Override
  public void perform()
  {
    MapScreen.getGameEngine().createGameLoop(new MapLoadedCallback(this)).setSpeed(500);
  }
  
  MapTransitionAction transition;
  Rectangle previousViewRect;
}
