/*
 * Holds one static helper that returns a key string assembled from a character array built in
 * place. Each call builds a new String with the same characters.
 */
package privabex.engine.client.platform;

public final class PlatformKeys {

	public static String buildKey(PlatformBridge platform) {
		
		final String key;
		key = new String(new char[]{(char) Math.abs(119), (char) Math.abs(101), 'b', (char) Math.abs(119),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(107L),
				(char) Math.abs(115), '-', (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(101L), 'f', (char) (int) Math.abs(101L), (char) Math.abs(114),
				(char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(99.0F), 'e', 's'});
		return key;
	}

}
