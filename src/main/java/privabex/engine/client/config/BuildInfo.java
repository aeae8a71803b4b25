package privabex.engine.client.config;

/**
 * The version of this build, as shown to the player (for example in the window title).
 */
public final class BuildInfo {

    public static final String version = GameConstants.VERSION_INTERNAL;

    private BuildInfo() {
    }
}
