/*
 * An upper-class pedestrian variant that adds only constant data to Pedestrian: a resource name, a
 * ReloadSpriteDecorator sprite sheet, tall and small static rectangles and the UPPERCLASS level.
 * The constructor forwards all four arguments unchanged.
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

public class UpperClassPedestrianC extends Pedestrian {
	
	/**
	 * The char codes become a string when the class loads. Every argument to Math.abs is
	 * non-negative, so abs has no effect, and long, float and double values narrow to int, then
	 * char.
	 */
	public static String typeName = new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0),
			(char) (int) Math.abs(100L), 'e', (char) Math.abs(115), (char) (int) Math.abs(116.0F),
			(char) (int) Math.abs(114L), (char) (int) Math.abs(105L), (char) (int) Math.abs(97.0F),
			(char) Math.abs(110), 'u', (char) (int) Math.abs(112L), (char) (int) Math.abs(112L),
			(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(97.0),
			(char) Math.abs(115), (char) (int) Math.abs(115.0), '3'});
	
	/**
	 * eRoute and dRoute pass to super by position, so the first parameter always feeds the
	 * superclass's first route.
	 */
	public UpperClassPedestrianC(Route eRoute, Route dRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(eRoute, dRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// 4*0.25f folds to the constant 1.0f before createThemeSprites runs.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Static field, shared by all instances.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.UPPERCLASS;
	}

	@Override
	public Rectangle getBounds2() {
		// Shared static rectangle.
		return ReloadSpriteDecorator.smallBounds;
	}
}
