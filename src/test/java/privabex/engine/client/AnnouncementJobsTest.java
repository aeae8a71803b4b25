/*
 * Builds a configuration response from hand-written type-tagged JSON, runs a GameStartupTask's
 * MessageFilterTask on it against the suppressed-message cookie, and inspects the window it leaves
 * on top. The tests then drive each announcement's OK action through reflection on the dialog's
 * layout and button listeners. The cookie links the steps: a ticked OK adds the announcement's id,
 * and the next start reads the list back and skips that id. Each test starts from a fresh host
 * with the cookie cleared.
 */
package privabex.engine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.CookiesUtil.EngineCookie;
import privabex.engine.client.util.ValueHolder;

/**
 * J03 server announcements at start: GameStartupTask's MessageFilterTask shows one announcement
 * from the configuration response; its OK button with "don't show again" ticked keeps the id in a
 * cookie, and the next start skips it.
 */
public class AnnouncementJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        // Stops the shared account host and clears libGDX's static GL and graphics, so later test
        // classes do not see this host's.
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
        com.badlogic.gdx.Gdx.gl = null;
        com.badlogic.gdx.Gdx.graphics = null;
    }
    /**
     * Prefix of the entity class names used as type tags in the JSON below.
     */
    static final String ENTITY = "privabex.engine.client.domain.entity.";

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
        PlayWorld.pictures();
        // Without this, the id kept by one test's "don't show again" would hide that announcement
        // in the next test.
        CookiesUtil.clearCookie(EngineCookie.COOKIE_MESSAGES_SUPPRESSED);
    }

    /**
     * One event (id 1) and two announcements (ids 2 and 3); the first dialog shown is expected to
     * be id 2, not the event.
     */
    static final String NEWS = "[\"" + ENTITY + "MessageEvent\",{\"id\":1,\"text\":\"an event\"}],"
            + "[\"" + ENTITY + "MessageAnnouncement\",{\"id\":2,\"text\":\"first news\"}],"
            + "[\"" + ENTITY + "MessageAnnouncement\",{\"id\":3,\"text\":\"second news\"}]";

    /** The window on top after a start with the server's messages on a map, as GameStartupTask runs it. */
    private static Widget startWith(String messages, String mapName) throws Exception {
        // Each value is a two-element array of class name and fields, and the message list is
        // wrapped as a java.util.ArrayList in the same way.
        String json = "[\"" + CMD + "ConfigurationGetResponse\",{\"messages\":[\"java.util.ArrayList\",[" + messages + "]],"
                + "\"metadata\":[\"privabex.engine.client.domain.map.MapMetadata\",{\"mapName\":\"" + mapName + "\"}]}]";
        ConfigurationGetResponse response = platform.getJsonMapper().readValue(json, ConfigurationGetResponse.class);
        GameStartupTask startup = new GameStartupTask(new ConfigLoadTask(null, null, response));
        // The ids read here are the ones the filter skips, which is how the next start skips id 2.
        List<String> suppressed = CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED);
        ValueHolder holder = new ValueHolder();
        MessageFilterTask filter = new MessageFilterTask(startup, suppressed, holder);
        // The filter is itself the holder's value, so the holder can only be filled after
        // construction, and it must be filled before perform runs.
        holder.value = filter;
        filter.perform();
        return WindowManager.getInstance().getTop();
    }

    /** The announcement shown by a start on the client's own map. */
    private static AnnouncementDialog startWithMessages() throws Exception {
        return (AnnouncementDialog) startWith(NEWS, GameConstants.DEFAULT_MAP_NAME);
    }

    private static AnnouncementDismissAction okOf(AnnouncementDialog dialog) throws Exception {
        // The first button in the dialog's layout is taken as OK, and its first listener as the
        // dismiss action.
        TextButton ok = (TextButton) buttons(dialog.getLayout()).get(0).getDrawable();
        Field listeners = TextButton.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (AnnouncementDismissAction) ((List<?>) listeners.get(ok)).get(0);
    }

    @Test(timeout = 60000)
    public void j03OneAnnouncementAtATimeAndDontShowAgainIsKept() throws Exception {
        AnnouncementDialog first = startWithMessages();
        assertEquals(2L, first.announcement.getId());
        // the start's asset loading has the icon in: the window is then ready to draw (the
        // renderer skips every frame while a window is not)
        Field image = LayoutElement.ImageButton.class.getDeclaredField("image");
        image.setAccessible(true);
        // The icon is the first child of the layout's second child.
        Object icon = children((LayoutElement.LayoutContainer) children(first.getLayout()).get(1)).get(0);
        MapScreen.getGameEngine().getImageManager().onReady((PlatformBitmap) image.get(icon), null);
        PlayWorld.runUntil(() -> !first.isLoading(), 20000);

        AnnouncementDismissAction ok = okOf(first);
        // Ticking the toggle before perform is what makes perform keep id 2 in the cookie.
        ok.toggle.onClick(0, 0); // don't show again
        ok.perform();
        assertFalse(isShown(first));
        assertEquals("2", CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED).get(0));
        AnnouncementDialog second = (AnnouncementDialog) WindowManager.getInstance().getTop();
        assertEquals(3L, second.announcement.getId());
        okOf(second).perform(); // closed without the tick: shown again next time
        // The list still holds one entry, so an OK without the tick adds nothing.
        assertEquals(1, CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED).size());

        // With id 2 suppressed, the same messages now open id 3 first.
        AnnouncementDialog next = startWithMessages();
        assertEquals(3L, next.announcement.getId());
        assertTrue(isShown(next));
        assertSame(next, WindowManager.getInstance().getTop());
        okOf(next).perform();
    }

    @Test(timeout = 60000)
    public void j03TheOlderProfileNoticeIsForTheOldMapOnly() throws Exception {
        // With no messages, a start on the old map still shows a NoticeDialog and a start on the
        // default map does not.
        assertFalse(startWith("", GameConstants.DEFAULT_MAP_NAME) instanceof NoticeDialog);
        assertTrue(startWith("", GameConstants.OLD_MAP_NAME) instanceof NoticeDialog);
    }
}
