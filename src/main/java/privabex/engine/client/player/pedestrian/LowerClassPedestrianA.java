/*
 * A lower-class pedestrian that adds only fixed per-type data to Pedestrian: a resource name, a
 * sprite-sheet factory, two rectangles and a property level. Both constructors pass their
 * arguments straight to the superclass.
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

public class LowerClassPedestrianA extends Pedestrian {
	
	/**
	 * Built from char codes when the class loads. Each Math.abs argument is non-negative, so abs
	 * leaves it unchanged, and wider numeric values narrow to int, then to char.
	 */
	public static String typeName = new String(new char[]{(char) Math.abs(112), 'e', 'd', (char) Math.abs(101),
			(char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(114.0F),
			(char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(48),
			(char) (int) Math.abs(49.0)});
	
	public LowerClassPedestrianA(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	/**
	 * Single-route form, with no vehicle instance given.
	 */
	public LowerClassPedestrianA(Route route, MapInstanceAbstract map) {
		super(route, map);
	}

	public static SpriteSheet createResource(String filename, float scale) {
		// 3*0.25f folds to 0.75f, and the trailing braces create an anonymous subclass.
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
		return IdleSpriteDecorator.idleBounds;
	}
}
