/*
 * Defines a lower-class pedestrian variant that passes its routes, vehicle and map straight to
 * Pedestrian and answers the base getters with constants: a sprite key, the pedestrian adapter's
 * shared FOOTPRINT and TARGETABLEAREA rectangles, and LOWERCLASS. Sprite sets are built apart from
 * instances by the static createSprites factory.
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

public class Pedestrian01 extends Pedestrian {

  /**
   * Non-final static, read by getSpriteName on every call, so reassigning it renames every
   * instance at once.
   */
  public static String spriteKey = "pedestrian01";

  /**
   * Looks sprites up by the spriteName argument, not spriteKey, always with the fixed factor
   * 0.75f; the caller's scale goes only to the adapter.
   */
  public static PlayerSprites createSprites(String spriteName, float scale) {
    return new PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian(Sprites.getPlayerSprites(spriteName, 0.75f), scale) {
    };
  }

  /**
   * Two-argument form, without the remote route and vehicle that the constructor below takes.
   */
  public Pedestrian01(Route playerRoute, MapInstanceAbstract mapInstance) {
    super(playerRoute, mapInstance);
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

  public Pedestrian01(Route route, Route remoteRoute, VehicleInstance player,
      MapInstanceAbstract mapInstance) {
    super(route, remoteRoute, player, mapInstance);
  }
}
