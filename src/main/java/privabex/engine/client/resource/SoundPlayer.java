package privabex.engine.client.resource;

import privabex.engine.client.PrivabexEngineCoreLoader;

/**
 * Plays a sound by its asset path through the platform's sound manager.
 */
public class SoundPlayer {

    public static void play(String path) {
        PrivabexEngineCoreLoader.getSoundManager().playSound(path);
    }
}
