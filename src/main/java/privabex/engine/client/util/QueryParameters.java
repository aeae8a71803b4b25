/*
 * Reads the browser window's location protocol through a GWT JSNI native method.
 */
package privabex.engine.client.util;

public class QueryParameters{

	public static native String getProtocol()
/*-{
	return $wnd.location.protocol;
}-*/;


}
