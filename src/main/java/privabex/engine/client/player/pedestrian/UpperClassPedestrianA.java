/*
 * An upper-class pedestrian type built on Pedestrian. It fixes the resource name, builds a sprite
 * sheet through ReloadSpriteDecorator, returns static tall and small rectangles and reports
 * UPPERCLASS, while the constructor forwards its four arguments unchanged.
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

public class UpperClassPedestrianA extends Pedestrian {
	
	/**
	 * Built at class load from char codes. Each Math.abs argument is non-negative, so abs keeps
	 * it, and wider numeric literals narrow to int, then char.
	 */
	public static String typeName = new String(new char[]{'p', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
			(char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114L), 'i', 'a',
			(char) (int) Math.abs(110.0), (char) (int) Math.abs(117.0), 'p', 'p', 'e', (char) (int) Math.abs(114L),
			(char) Math.abs(99), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), 's', 's',
			(char) (int) Math.abs(49.0)});
	
	/**
	 * The parameter names list eRoute before dRoute, yet both routes are forwarded by position, so
	 * the first argument still fills the superclass's first route slot.
	 */
	public UpperClassPedestrianA(Route eRoute, Route dRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(eRoute, dRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// The factor 4*0.25f folds to 1.0f.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Returns a static field shared by every instance.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.UPPERCLASS;
	}

	@Override
	public Rectangle getBounds2() {
		return ReloadSpriteDecorator.smallBounds;
	}
}
