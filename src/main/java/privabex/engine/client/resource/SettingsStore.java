package privabex.engine.client.resource;

import privabex.engine.client.MapScreen;

/**
 * Reads and writes long settings on the current game engine's player.
 */
public class SettingsStore
{
    public static long readLong(final String s) {
        return MapScreen.getGameEngine().getPlayer().getLong(s);
    }
    
    /**
     * Writes zero through writeLong rather than removing the key.
     */
    public static void reset(final String s) {
        writeLong(s, 0L);
    }
    
    public static void writeLong(final String s, final long n) {
        MapScreen.getGameEngine().getPlayer().setLong(s, n);
    }
}
