package privabex.engine.client.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.command.GamestateUpdateResponse;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.CookiesUtil.EngineCookie;

/**
 * J11 log out: the account bar's logout link sends the player's locally kept game state to the
 * game server (the local server of AccountHost), then restarts on the default map as a guest (the
 * loader's logout: credentials cleared).
 */
public class LogoutJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
        enterMap();
    }

    @Test(timeout = 60000)
    public void j11LogoutSavesTheGameThenRestartsAsAGuest() throws Exception {
        PrivabexEngineCoreLoader loader = PrivabexEngineCoreLoader.getInstance();
        // signed in, as LoginDialog.completeLogin leaves it
        CookiesUtil.setCookie(EngineCookie.COOKIE_USERID, "42");
        CookiesUtil.setCookie(EngineCookie.COOKIE_USERNAME, "boss@example.com");
        answers.put("ConfigurationGet", "[\"" + CMD + "ConfigurationGetResponse\",{\"metadata\":"
                + "[\"privabex.engine.client.domain.map.MapMetadata\",{\"mapName\":\"" + GameConstants.DEFAULT_MAP_NAME + "\"}]}]");
        // the server keeps the profile under database id 77
        GamestateUpdateResponse saved = new GamestateUpdateResponse();
        Field ids = GamestateUpdateResponse.class.getDeclaredField("databaseIds");
        ids.setAccessible(true);
        ids.set(saved, Collections.singletonMap(loader.getProfile().getUnpersistedId(), 77L));
        answers.put("GamestateUpdate", platform.getJsonMapper().writer().writeValueAsString(saved));
        MapScreen.getInstance().refresh2(); // a save, as the game makes them: kept locally and sent
        pumpUntil(() -> sentOf("GamestateUpdate").size() == 1);
        Profile old = loader.getProfile();

        AccountDialog bar = new AccountDialog();
        List<TextElement.TextLink> links = links(bar.getLayout());
        links.get(links.size() - 1).getClickHandler().onClick(null, null);

        pumpUntil(() -> !sentOf("ConfigurationGet").isEmpty());
        assertEquals(2, sentOf("GamestateUpdate").size());
        assertTrue(sentOf("GamestateUpdate").get(1).contains("\"userId\":42"));
        assertNotSame(old, loader.getProfile());
        assertTrue(sentOf("ConfigurationGet").get(0).contains("\"userId\":-1"));
        assertEquals(0L, loader.getUserId());
        // the bar offers login and register again
        assertEquals(2, links(new AccountDialog().getLayout()).size());
    }
}
