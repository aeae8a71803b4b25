package privabex.engine.client.resource;

import privabex.engine.client.MapScreen;

/**
 * Plays and stops sounds by asset path on the current game engine's sound manager
 * (the platform's getSoundManager()). readLong plays and returns the sound id, writeLong stops the
 * sound after the given delay, reset stops it at once.
 */
public class SettingsStore
{
    public static long readLong(final String s) {
        return MapScreen.getGameEngine().getSoundManager().playSound(s);
    }
    
    /**
     * Passes zero through writeLong, so the sound stops without delay.
     */
    public static void reset(final String s) {
        writeLong(s, 0L);
    }
    
    public static void writeLong(final String s, final long n) {
        MapScreen.getGameEngine().getSoundManager().stopTrackAfter(s, n);
    }
}
