/*
 * Defines a lower-class pedestrian variant whose constructor forwards routes, vehicle and map to
 * Pedestrian and whose getters return constants: its sprite key, the pedestrian adapter's shared
 * FOOTPRINT and TARGETABLEAREA, and LOWERCLASS. Sprites come from the static createSprites
 * factory, separate from instances.
 */
package privabex.engine.client.player.pedestrian;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.PlayerSprites;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.resource.Sprites;

public class Pedestrian02 extends Pedestrian {

  /**
   * Non-final static; reassigning it changes what getSpriteName returns for every instance.
   */
  public static String spriteKey = "pedestrian02";

  /**
   * Uses the spriteName argument rather than spriteKey, with the fixed factor 0.75f in the lookup;
   * the caller's scale reaches only the adapter.
   */
  public static PlayerSprites createSprites(String spriteName, float scale) {
    return new PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian(Sprites.getPlayerSprites(spriteName, 0.75f), scale) {
    };
  }

  public Pedestrian02(Route playerRoute, Route remoteRoute, VehicleInstance player,
      MapInstanceAbstract mapInstance) {
    super(playerRoute, remoteRoute, player, mapInstance);
  }

  @Override
  public Rectangle getFootprint() {
    return PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.FOOTPRINT;
  }

  @Override
  public String getSpriteName() {
    return spriteKey;
  }

  @Override
  public Rectangle getTargetableAreaForSprite() {
    return PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.TARGETABLEAREA;
  }

  @Override
  public PropertyType.PropertyLevel getPropertyLevel() {
    return PropertyType.PropertyLevel.LOWERCLASS;
  }
}
