/*
 * Defines a middle-class pedestrian variant whose constructor forwards routes, vehicle and map to
 * Pedestrian and whose getters return constants: its sprite key, the middle-and-upper-class
 * adapter's shared FOOTPRINT and TARGETABLEAREA, and MIDDLECLASS. Sprites come from the static
 * createSprites factory, separate from instances.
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

public class PedestrianMiddleclass01 extends Pedestrian {

  /**
   * Non-final static; reassigning it changes what getSpriteName returns for every instance.
   */
  public static String spriteKey = "pedestrianmiddleclass1";

  /**
   * Looks sprites up by the spriteName argument, not spriteKey, with the fixed factor 1.0f, unlike
   * the 0.75f of the lower-class variants; the caller's scale reaches only the adapter.
   */
  public static PlayerSprites createSprites(String spriteName, float scale) {
    return new PlayerSpritesAdapter.PlayerSpritesAdapterPedestrianMiddleAndUpperClass(Sprites.getPlayerSprites(spriteName, 1.0f), scale) {
    };
  }

  public PedestrianMiddleclass01(Route playerRoute, Route remoteRoute, VehicleInstance player,
      MapInstanceAbstract mapInstance) {
    super(playerRoute, remoteRoute, player, mapInstance);
  }

  @Override
  public Rectangle getFootprint() {
    return PlayerSpritesAdapter.PlayerSpritesAdapterPedestrianMiddleAndUpperClass.FOOTPRINT;
  }

  @Override
  public String getSpriteName() {
    return spriteKey;
  }

  @Override
  public Rectangle getTargetableAreaForSprite() {
    return PlayerSpritesAdapter.PlayerSpritesAdapterPedestrianMiddleAndUpperClass.TARGETABLEAREA;
  }

  @Override
  public PropertyType.PropertyLevel getPropertyLevel() {
    return PropertyType.PropertyLevel.MIDDLECLASS;
  }
}
