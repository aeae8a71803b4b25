/*
 * One upper-class pedestrian variant. Its code returns only constants and static rectangles,
 * builds its sprite sheet through ReloadSpriteDecorator with a fixed theme factor, and leaves
 * construction and behavior to Pedestrian.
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

public class UpperClassPedestrianD extends Pedestrian {
	
	/**
	 * Formed once at class load from char literals and cast numbers. Each Math.abs input is
	 * non-negative and so returned as is, and non-int ones narrow to int before char.
	 */
	public static String typeName = new String(new char[]{'p', 'e', (char) (int) Math.abs(100.0), (char) Math.abs(101),
			(char) (int) Math.abs(115L), 't', 'r', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0F),
			(char) Math.abs(110), 'u', (char) Math.abs(112), (char) (int) Math.abs(112L), (char) (int) Math.abs(101L),
			(char) Math.abs(114), (char) (int) Math.abs(99.0), 'l', (char) Math.abs(97), 's', 's',
			(char) (int) Math.abs(52.0F)});
	
	public UpperClassPedestrianD(Route eRoute, Route dRoute, VehicleInstance instance, MapInstanceAbstract map) {
		// The routes named eRoute and dRoute go to super in the order given, so the names do not
		// change which slot each fills.
		super(eRoute, dRoute, instance, map);
	}
	
	public static SpriteSheet createResource(String filename, float scale) {
		// Factor 4*0.25f equals 1.0f, and the braces create an anonymous subclass.
		return new ReloadSpriteDecorator(SpriteFactory.createThemeSprites(filename, 4*0.25f), scale){};
	}
	
	@Override
	public String getResourceName() {
		return typeName;
	}

	@Override
	public Rectangle getBoundingBox() {
		// Returns the static field itself, one object for every instance.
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
