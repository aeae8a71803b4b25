package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static privabex.engine.client.ui.dialog.registration.AccountHost.platform;
import static privabex.engine.client.ui.dialog.registration.AccountHost.reset;
import static privabex.engine.client.ui.dialog.registration.AccountHost.start;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;

import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.platform.EngineConfig;
import privabex.engine.client.ui.dialog.ConfirmDialog2;

/**
 * J04 host lifecycle beyond onCreate (AndroidLauncherTest): the launcher's layout listener hands
 * the visible frame to GameClientApp.resize; a frame shorter than the window (the on-screen
 * keyboard) lifts open windows above it, and the full frame puts them back.
 */
public class HostLifecycleJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }

    @Test(timeout = 60000)
    public void j04AShorterVisibleFrameLiftsOpenWindowsAboveTheKeyboard() throws Exception {
        start();
        reset();
        Graphics before = Gdx.graphics;
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
                (p, m, a) -> m.getName().equals("getHeight") ? 560 : m.getName().equals("getWidth") ? 800
                        : m.getReturnType() == boolean.class ? false : m.getReturnType().isPrimitive() ? 0 : null);
        try {
            GameClientApp app = new GameClientApp(platform, new EngineConfig());
            ConfirmDialog2 dialog = new ConfirmDialog2("Leave the game?", null, null);
            dialog.addToScreen();
            app.resize(800f, 560f);
            int y = dialog.getY();

            app.resize(800f, 340f); // the keyboard covers the lower part of the window
            assertEquals(y - 110, dialog.getY());
            app.resize(800f, 700f); // taller than the window: left as it is
            assertEquals(y - 110, dialog.getY());
            app.resize(800f, 560f); // keyboard gone
            assertEquals(y, dialog.getY());
            dialog.removeFromScreen();
        } finally {
            Gdx.graphics = before;
        }
    }
}
