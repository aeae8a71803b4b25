/*
 * Completion callback for entering a vehicle; it spawns a sprite at the vehicle's centre using its
 * sync frame, e.g. x 100 and width 50 put the sprite at x 125.
 */
package privabex.engine.client;

import privabex.engine.client.util.Callback;

class VehicleCenterAction
  implements Callback
{
  VehicleCenterAction(VehicleEnterAction enterAction)
  {
    this.enterAction = enterAction;
  }
  
  @Override
  public void perform()
  {
    this.enterAction.mapScreen.spawnSprite(this.enterAction.vehicle.getX() + this.enterAction.vehicle.getWidth() / 2, this.enterAction.vehicle.getY() + this.enterAction.vehicle.getHeight() / 2, this.enterAction.vehicle.getSyncFrame(), false);
  }
  
  VehicleEnterAction enterAction;
}
