package privabex.engine.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import java.util.zip.Deflater;

import privabex.engine.client.config.BuildInfo;
import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.platform.android.DesktopPlatform;
import privabex.engine.client.platform.android.LibgdxPlatform;

/**
 * Desktop entry point: runs the game client in a 1024x768 window on libGDX's lwjgl3 backend.
 * The user agent contains "desktop", which is how GameClientApp tells a desktop run.
 * <p>
 * With the system property privabex.screenshot set to a file name, the window is saved there as
 * a PNG once privabex.screenshotDelay ms (default 30000) have passed since the start.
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
        // the setting privabex.usePlaceholderAssets (or PRIVABEX_USEPLACEHOLDERASSETS): the engine's
        // placeholder art, without which it draws no non-villa property
        String placeholders = System.getProperty("privabex.usePlaceholderAssets", System.getenv("PRIVABEX_USEPLACEHOLDERASSETS"));
        engineConfig.usePlaceholderAssets = Boolean.parseBoolean(placeholders);

        Lwjgl3ApplicationConfiguration appConfig = new Lwjgl3ApplicationConfiguration();
        appConfig.setTitle(engineConfig.title);
        appConfig.setWindowedMode(1024, 768);

        final String screenshot = System.getProperty("privabex.screenshot");
        final long screenshotAt = System.currentTimeMillis() + Long.getLong("privabex.screenshotDelay", 30000L);

        new Lwjgl3Application(new GameClientApp(platform, engineConfig) {
            private boolean saved;

            @Override
            public void render() {
                super.render();
                if (screenshot != null && !saved && System.currentTimeMillis() >= screenshotAt) {
                    saved = true;
                    Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
                    // the screen has no transparency: every pixel is saved opaque
                    java.nio.ByteBuffer pixels = pixmap.getPixels();
                    for (int i = 3; i < pixels.limit(); i += 4) {
                        pixels.put(i, (byte) 255);
                    }
                    PixmapIO.writePNG(Gdx.files.absolute(screenshot), pixmap, Deflater.DEFAULT_COMPRESSION, true);
                    pixmap.dispose();
                }
            }
        }, appConfig);
    }
}
