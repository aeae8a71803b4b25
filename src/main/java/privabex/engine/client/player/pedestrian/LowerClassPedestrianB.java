/*
 * A lower-class pedestrian type that relies on Pedestrian for behavior and supplies constant
 * per-type values: its resource name, sprite sheet, walking and idle rectangles, and LOWERCLASS as
 * property level.
 */
package privabex.engine.client.player.pedestrian;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.EngineHolder.IdleSpriteDecorator;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.SpriteFactory;

public class LowerClassPedestrianB extends Pedestrian {
	
	/**
	 * Each element is a non-negative literal cast to char, so Math.abs changes none of them. The
	 * string is fixed once the class loads and is what getResourceName returns.
	 */
	public static String typeName = new String(new char[]{(char) Math.abs(112), (char) (int) Math.abs(101L), 'd', 'e', 's',
			(char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F),
			(char) (int) Math.abs(110.0F), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(50L)});
	
	public LowerClassPedestrianB(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// Theme sprites are created with factor 0.75f (3*0.25f) and wrapped with the caller's
		// scale.
		return new IdleSpriteDecorator(SpriteFactory.createThemeSprites(filename, 3*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Static field, so every instance gets the same Rectangle object.
		return IdleSpriteDecorator.walkBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.LOWERCLASS;
	}

	@Override
	public Rectangle getBounds2() {
		return IdleSpriteDecorator.idleBounds;
	}
}
