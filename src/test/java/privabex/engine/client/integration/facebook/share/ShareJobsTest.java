package privabex.engine.client.integration.facebook.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PlayWorld;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.integration.facebook.FacebookLoginFlow;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.hints.HintManager;
import privabex.engine.client.util.CookiesUtil;

/**
 * J67 the share popup, as its triggers build it (a worker milestone: FacebookShareDialog with the
 * crew's size): it shows, Cancel closes it, Share starts the Facebook login
 * (ShareAcceptedAction), which waits in its window (no Facebook answers here) until cancelled. No trigger
 * opens it on this platform, as written: the area, dealer, soldier-upgrade and mission triggers
 * ask MapScreen.isMultiplayer(), which always answers false, and the soldier milestone asks for
 * the platform's Facebook, which LibgdxPlatform.getFacebook() never gives.
 */
public class ShareJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "1"); // a returning player
        enterMap();
        Field hints = PrivabexEngineCoreLoader.class.getDeclaredField("hintManager");
        hints.setAccessible(true);
        hints.set(PrivabexEngineCoreLoader.getInstance(), new HintManager());
        MapScreen.getInstance().setPaused(false);
    }

    private static FacebookShareDialog show() throws Exception {
        FacebookShareDialog dialog = new FacebookShareDialog(new FacebookPromptMessage.IndexedMessage(2), MapScreen.getInstance().getPlayer());
        dialog.addToScreen();
        PlayWorld.runFrames(50);
        assertTrue(isShown(dialog));
        return dialog;
    }

    private static TextButton button(FacebookShareDialog dialog, int index) throws Exception {
        return (TextButton) buttons(dialog.getLayout()).get(index).getDrawable();
    }

    @Test(timeout = 60000)
    public void j67TheShareOfferShowsAndCancelClosesIt() throws Exception {
        FacebookShareDialog dialog = show();
        button(dialog, 1).onClick(0, 0); // Cancel
        assertFalse(isShown(dialog)); // closing
    }

    @Test(timeout = 60000)
    public void shareStartsTheFacebookLoginWhichWaitsInItsWindowUntilCancelled() throws Exception {
        // the login flow's waiting picture, as the map's asset list (MapOverlay.buildAssetList) has it
        Method add = ImageManager.class.getDeclaredMethod("addImageAsset", AssetLoader.AssetEntry.class);
        add.setAccessible(true);
        add.invoke(PrivabexEngineCoreLoader.getImageManager(), new AssetLoader.AssetEntry("gfx/progress_bar.gif", (String) null));
        FacebookShareDialog dialog = show();
        button(dialog, 0).onClick(0, 0); // Share
        PlayWorld.runFrames(50);
        Widget waiting = WindowManager.getInstance().getTop();
        assertEquals("the login's waiting window", FacebookLoginFlow.class, waiting.getClass().getEnclosingClass());
        ((TextButton) buttons(waiting.getLayout()).get(0).getDrawable()).onClick(0, 0); // Cancel
        PlayWorld.runFrames(50);
        assertFalse(isShown(waiting));
    }
}
