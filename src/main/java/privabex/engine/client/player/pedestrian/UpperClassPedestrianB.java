/*
 * Supplies one upper-class pedestrian's fixed data. Pedestrian does the work, this class answers
 * with a constant resource name, static rectangles from ReloadSpriteDecorator and the UPPERCLASS
 * level, and the constructor passes routes, vehicle instance and map straight up.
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

public class UpperClassPedestrianB extends Pedestrian {
	
	/**
	 * Fixed once the class loads, from char literals and numbers cast to char. Math.abs returns
	 * each non-negative argument unchanged, and non-int values narrow to int first.
	 */
	public static String typeName = new String(new char[]{(char) (int) Math.abs(112.0), (char) (int) Math.abs(101.0F), 'd',
			'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0F),
			(char) Math.abs(105), (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(117L), (char) Math.abs(112),
			(char) Math.abs(112), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
			(char) (int) Math.abs(99.0), 'l', 'a', (char) (int) Math.abs(115.0), (char) Math.abs(115),
			(char) Math.abs(50)});
	
	/**
	 * Despite the eRoute-then-dRoute naming, the arguments travel to super in the order received,
	 * so position, not name, decides their role.
	 */
	public UpperClassPedestrianB(Route eRoute, Route dRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(eRoute, dRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// 4*0.25f is 1.0f, and the trailing braces declare an anonymous subclass.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// A static Rectangle, so every instance gets the same object.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.UPPERCLASS;
	}

	@Override
	public Rectangle getBounds2() {
		// Also static and shared.
		return ReloadSpriteDecorator.smallBounds;
	}
}
