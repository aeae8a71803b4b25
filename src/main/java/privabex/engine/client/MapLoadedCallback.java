/*
 * Last step of a sector switch, run by the game loop that MapRestoreAction creates: unpauses the
 * map, removes the transition window and fires an AreaEvent from the view rectangle saved before
 * the switch to the target one.
 */
package privabex.engine.client;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.AreaEvent;
import privabex.engine.client.platform.GameLoop;

class MapLoadedCallback
  implements GameLoop.LoopTask
{
  MapLoadedCallback(MapRestoreAction restoreAction)
  {
    this.restoreAction = restoreAction;
  }
  
  @Override
  public void run(GameLoop gameLoop)
  {
    this.restoreAction.transition.mapScreen.setPaused(false);
    this.restoreAction.transition.window.removeFromScreen();
    EventSource.fire(new AreaEvent(this.restoreAction.previousViewRect, this.restoreAction.transition.targetViewRect));
  }
  
  MapRestoreAction restoreAction;
}
