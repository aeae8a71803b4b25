/*
 * Provides constant per-type data for a middle-class pedestrian: resource name, sprite sheet, two
 * rectangles from ReloadSpriteDecorator and the MIDDLECLASS level. All movement and state handling
 * is inherited from Pedestrian, which receives the constructor's arguments unchanged.
 */
package privabex.engine.client.player.pedestrian;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.EngineHolder.ReloadSpriteDecorator;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.SpriteFactory;

public class MiddleClassPedestrianC extends Pedestrian {
	
	/**
	 * Each element comes from a char literal or a non-negative number that Math.abs leaves as is.
	 * Long, float and double inputs narrow to int, then char, once at class load.
	 */
	public static String typeName = new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0),
			(char) (int) Math.abs(100.0), (char) Math.abs(101), 's', (char) (int) Math.abs(116.0F),
			(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'a', (char) (int) Math.abs(110.0),
			(char) (int) Math.abs(109L), 'i', 'd', (char) (int) Math.abs(100.0F), 'l', (char) Math.abs(101), 'c',
			(char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(115L), (char) Math.abs(115), (char) Math.abs(51)});
	
	public MiddleClassPedestrianC(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// With 4*0.25f the theme factor is 1.0f, and an anonymous subclass of
		// ReloadSpriteDecorator wraps the result.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// A static field is returned, so all instances see one object.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.MIDDLECLASS;
	}

	@Override
	public Rectangle getBounds2() {
		// Shared static rectangle, identical for every instance.
		return ReloadSpriteDecorator.smallBounds;
	}
}
