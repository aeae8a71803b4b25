package privabex.engine.client.dispatch;

import privabex.engine.client.physics.MapPhysics;

/**
 * Holds a reference to the MapPhysics class.
 */
public class WorkerProxyRef {
	/**
	 * Typed as Object, so callers must cast before using it as a Class.
	 */
	public static Object proxyClass = MapPhysics.class;
}
