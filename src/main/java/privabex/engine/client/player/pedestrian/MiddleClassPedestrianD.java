/*
 * A middle-class pedestrian variant whose own code is only constants: a resource name fixed at
 * class load, a sprite-sheet factory and two static rectangles from ReloadSpriteDecorator.
 * Construction and behavior come from Pedestrian.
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

public class MiddleClassPedestrianD extends Pedestrian {
	
	/**
	 * Assembled once from char codes. Math.abs sees only non-negative literals, so values are
	 * kept, and float, double and long ones narrow to int before char.
	 */
	public static String typeName = new String(new char[]{(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0), 'd',
			(char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(116.0F), 'r', (char) (int) Math.abs(105.0),
			(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(109L),
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0), (char) Math.abs(100),
			(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0),
			(char) (int) Math.abs(108L), 'a', 's', 's', (char) (int) Math.abs(52L)});
	
	/**
	 * The parameters are named path0 and path1 here, but they reach the superclass by position,
	 * first to first.
	 */
	public MiddleClassPedestrianD(Route path0, Route path1, VehicleInstance instance, MapInstanceAbstract map) {
		super(path0, path1, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// 4*0.25f evaluates to 1.0f, and the braces create an anonymous subclass.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Static and shared, so the same Rectangle is returned for every instance.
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
