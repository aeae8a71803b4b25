/*
 * A middle-class pedestrian type. Pedestrian holds the behavior, while this class fixes its
 * resource name, its ReloadSpriteDecorator-based sprite sheet, tall and small rectangles, and
 * MIDDLECLASS as property level.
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

public class MiddleClassPedestrianA extends Pedestrian {
	
	/**
	 * Char codes are assembled at class load. Math.abs receives only non-negative literals, so
	 * each value passes through, and long, float and double ones narrow to int before char.
	 */
	public static String typeName = new String(new char[]{(char) Math.abs(112), (char) (int) Math.abs(101.0F),
			(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), 's', 't', (char) (int) Math.abs(114.0F), 'i',
			'a', 'n', (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(100.0), 'd',
			(char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99L),
			(char) (int) Math.abs(108.0), (char) (int) Math.abs(97L), 's', 's', (char) Math.abs(49)});
	
	public MiddleClassPedestrianA(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// The factor 4*0.25f folds to 1.0f, unlike the 0.75f the lower-class types pass, and the
		// braces make an anonymous subclass.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Returns the static field, which is shared by all instances.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.MIDDLECLASS;
	}

	@Override
	public Rectangle getBounds2() {
		return ReloadSpriteDecorator.smallBounds;
	}
}
