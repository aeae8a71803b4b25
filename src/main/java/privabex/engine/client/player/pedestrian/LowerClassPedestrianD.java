/*
 * A lower-class pedestrian variant whose getters return only constants and static rectangles from
 * IdleSpriteDecorator. Its one constructor forwards two routes, a vehicle instance and the map to
 * Pedestrian in the order received.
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

public class LowerClassPedestrianD extends Pedestrian {
	
	/**
	 * Made from char codes at class load. Every Math.abs input is non-negative, so the value is
	 * kept, and non-int literals are narrowed to int before becoming char.
	 */
	public static String typeName = new String(new char[]{'p', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0),
			(char) (int) Math.abs(101.0), (char) Math.abs(115), (char) Math.abs(116), (char) (int) Math.abs(114L), 'i',
			(char) (int) Math.abs(97.0), (char) Math.abs(110), (char) (int) Math.abs(48L), (char) (int) Math.abs(52L)});
	
	public LowerClassPedestrianD(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// 3*0.25f is the constant 0.75f, and the braces declare an anonymous subclass.
		return new IdleSpriteDecorator(SpriteFactory.createThemeSprites(filename, 3*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// The static field itself is returned, so all instances share one object.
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
