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
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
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
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }
    static final String ENTITY = "privabex.engine.client.domain.entity.";

    @Before
    public void host() throws Exception {
        start();
        reset();
        CookiesUtil.clearCookie(EngineCookie.COOKIE_MESSAGES_SUPPRESSED);
    }

    /** The announcement shown by a start with the server's messages, as GameStartupTask runs it. */
    private static AnnouncementDialog startWithMessages() throws Exception {
        String json = "[\"" + CMD + "ConfigurationGetResponse\",{\"messages\":[\"java.util.ArrayList\",["
                + "[\"" + ENTITY + "MessageEvent\",{\"id\":1,\"text\":\"an event\"}],"
                + "[\"" + ENTITY + "MessageAnnouncement\",{\"id\":2,\"text\":\"first news\"}],"
                + "[\"" + ENTITY + "MessageAnnouncement\",{\"id\":3,\"text\":\"second news\"}]]],"
                + "\"metadata\":[\"privabex.engine.client.domain.map.MapMetadata\",{\"mapName\":\"elsewhere\"}]}]";
        ConfigurationGetResponse response = platform.getJsonMapper().readValue(json, ConfigurationGetResponse.class);
        GameStartupTask startup = new GameStartupTask(new ConfigLoadTask(null, null, response));
        List<String> suppressed = CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED);
        ValueHolder holder = new ValueHolder();
        MessageFilterTask filter = new MessageFilterTask(startup, suppressed, holder);
        holder.value = filter;
        filter.perform();
        return (AnnouncementDialog) WindowManager.getInstance().getTop();
    }

    private static AnnouncementDismissAction okOf(AnnouncementDialog dialog) throws Exception {
        TextButton ok = (TextButton) buttons(dialog.getLayout()).get(0).getDrawable();
        Field listeners = TextButton.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (AnnouncementDismissAction) ((List<?>) listeners.get(ok)).get(0);
    }

    @Test(timeout = 60000)
    public void j03OneAnnouncementAtATimeAndDontShowAgainIsKept() throws Exception {
        AnnouncementDialog first = startWithMessages();
        assertEquals(2L, first.announcement.getId());

        AnnouncementDismissAction ok = okOf(first);
        ok.toggle.onClick(0, 0); // don't show again
        ok.perform();
        assertFalse(isShown(first));
        assertEquals("2", CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED).get(0));
        AnnouncementDialog second = (AnnouncementDialog) WindowManager.getInstance().getTop();
        assertEquals(3L, second.announcement.getId());
        okOf(second).perform(); // closed without the tick: shown again next time
        assertEquals(1, CookiesUtil.getCookieList(EngineCookie.COOKIE_MESSAGES_SUPPRESSED).size());

        AnnouncementDialog next = startWithMessages();
        assertEquals(3L, next.announcement.getId());
        assertTrue(isShown(next));
        assertSame(next, WindowManager.getInstance().getTop());
        okOf(next).perform();
    }
}
