/*
 * A PlatformInfo that must be loaded and then reports readiness through isReady.
 */
package privabex.engine.client.platform;

public interface Loadable extends PlatformInfo
{
	void load();

	boolean isReady();
}
