/*
 * Looks up string values, and nested string tables, by string key.
 */
package privabex.engine.client.platform;

public interface PlatformPropertyBundle {
	
	String getValue(String key);
	
	PlatformStringTable getGroup(String key);
	
}
