package privabex.engine.client.resource;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.android.LibgdxPlatform;

/**
 * Reads and writes long settings on the current game engine's player.
 */
public class SettingsStore
{
    public static long readLong(final String s) {
        return ((LibgdxPlatform) MapScreen.getGameEngine()).getPreferences2().getLong(s);
    }
    
    /**
     * Writes zero through writeLong rather than removing the key.
     */
    public static void reset(final String s) {
        writeLong(s, 0L);
    }
    
    public static void writeLong(final String s, final long n) {
        ((LibgdxPlatform) MapScreen.getGameEngine()).getPreferences2().putLong(s, n);
        ((LibgdxPlatform) MapScreen.getGameEngine()).getPreferences2().flush();
    }
}
