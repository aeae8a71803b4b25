/*
 * Identifies a platform implementation by its name and version strings.
 */
package privabex.engine.client.platform;

public interface PlatformInfo
{
	String getName();

	String getVersion();
}
