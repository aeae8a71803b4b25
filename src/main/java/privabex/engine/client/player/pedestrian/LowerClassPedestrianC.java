/*
 * Supplies the fixed data of one lower-class pedestrian variant on top of Pedestrian. Routes,
 * vehicle instance and map go unchanged to the superclass, and every getter returns a constant or
 * a static field.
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

public class LowerClassPedestrianC extends Pedestrian {
	
	/**
	 * Computed once from numeric char codes. The long, float and double literals all narrow to int
	 * and then char, and abs has no effect on these non-negative inputs.
	 */
	public static String typeName = new String(new char[]{'p', 'e', (char) (int) Math.abs(100L), 'e',
			(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
			(char) (int) Math.abs(48.0), (char) Math.abs(51)});
	
	public LowerClassPedestrianC(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// The factor 3*0.25f equals 0.75f.
		return new IdleSpriteDecorator(SpriteFactory.createThemeSprites(filename, 3*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		return IdleSpriteDecorator.walkBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.LOWERCLASS;
	}

	@Override
	public Rectangle getBounds2() {
		// Shared static rectangle, the same for every instance.
		return IdleSpriteDecorator.idleBounds;
	}
}
