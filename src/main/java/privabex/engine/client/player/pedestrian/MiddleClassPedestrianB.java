/*
 * One middle-class pedestrian variant. Behavior lives in Pedestrian, and this class only names its
 * resource, builds its sprite sheet through ReloadSpriteDecorator and reports fixed rectangles and
 * the MIDDLECLASS level, with the constructor forwarding everything to the superclass.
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

public class MiddleClassPedestrianB extends Pedestrian {
	
	/**
	 * Fixed when the class loads from a mix of char literals and cast numbers. No argument to
	 * Math.abs is negative, so abs returns it unchanged before narrowing to char.
	 */
	public static String typeName = new String(new char[]{(char) (int) Math.abs(112L), (char) Math.abs(101), 'd',
			(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'm', 'i', 'd',
			(char) (int) Math.abs(100L), (char) (int) Math.abs(108L), (char) Math.abs(101), (char) (int) Math.abs(99L),
			(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F),
			(char) Math.abs(115), '2'});
	
	public MiddleClassPedestrianB(Route dRoute, Route eRoute, VehicleInstance instance, MapInstanceAbstract map) {
		super(dRoute, eRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// 4*0.25f folds to 1.0f before the call, and the separate scale goes to the decorator.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// The same static Rectangle is handed to every caller and instance.
		return ReloadSpriteDecorator.tallBounds;
	}

	@Override
	public PropertyType.PropertyLevel getPropertyLevel() {
		return PropertyType.PropertyLevel.MIDDLECLASS;
	}

	@Override
	public Rectangle getBounds2() {
		// Also a static field, so it is shared across instances.
		return ReloadSpriteDecorator.smallBounds;
	}
}
