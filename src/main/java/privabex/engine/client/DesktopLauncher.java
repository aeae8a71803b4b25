package privabex.engine.client;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import privabex.engine.client.config.BuildInfo;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.LibgdxPlatform;

/**
 * Desktop entry point: runs the game client in a 1024x768 window on libGDX's lwjgl3 backend.
 * The user agent contains "desktop", which is how GameClientApp tells a desktop run.
 */
public class DesktopLauncher
{
    public static void main(String[] args)
    {
        LibgdxPlatform platform = new DesktopPlatform(false);

        EngineConfig engineConfig = new EngineConfig();
        engineConfig.platformTag = PrivabexEngineCoreLoader.platformTag;
        engineConfig.userAgent = "Desktop " + System.getProperty("os.name") + " " + System.getProperty("os.version");
        engineConfig.title = "Desktop (" + BuildInfo.version + ")";

        Lwjgl3ApplicationConfiguration appConfig = new Lwjgl3ApplicationConfiguration();
        appConfig.setTitle(engineConfig.title);
        appConfig.setWindowedMode(1024, 768);

        new Lwjgl3Application(new GameClientApp(platform, engineConfig), appConfig);
    }
}
