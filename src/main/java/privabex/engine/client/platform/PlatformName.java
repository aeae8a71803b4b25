/*
 * Lists the two platform choices the engine can name.
 */
package privabex.engine.client.platform;

public enum PlatformName
{
	GWT, LIBGDX
}
