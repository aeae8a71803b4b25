/*
 * Indexed counterpart of the property bundle: strings and nested bundles by integer position.
 */
package privabex.engine.client.platform;

public interface PlatformStringTable {

	String getString(int index);

	PlatformPropertyBundle getSection(int index);

}
