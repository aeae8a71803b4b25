/*
 * Drives the register, login and password recovery dialogs against the host's local server. Each
 * test sets the answer for a command before the action that sends it, fills private text fields
 * through type, triggers apply, a button or a link, and pumps the client loop until an alert, the
 * top window or a recorded request shows the outcome. Assertions then read the request bodies sent
 * and the loader's user id and name.
 */
package privabex.engine.client.ui.dialog.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import java.util.List;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;

/**
 * J08 register, J09 log in, J10 password recovery: the dialogs' own buttons and links, their
 * commands sent by the program's dispatcher to the local game server of {@link AccountHost}.
 */
public class AccountJobsTest {

    /**
     * Runs once after every test of the class. start returns early after the first test, so the
     * server lasts for the whole class.
     */
    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }

    /**
     * reset runs before each test, so alert counts and recorded requests start from zero.
     */
    @Before
    public void host() throws Exception {
        start();
        reset();
    }

    @Test(timeout = 60000)
    public void j09LoginSendsTheCredentialsThenLoadsTheAccount() throws Exception {
        LoginDialog dialog = new LoginDialog();
        dialog.addToScreen();
        dialog.apply(); // Enter with empty fields: a message, no request
        // Exactly one alert, and the assertion runs without pumping, so the check happens before
        // any request could be sent.
        assertEquals(1, alerts.size());

        // The address is mixed case and the password has a trailing space. The assertions below
        // show that the address is lowercased while the password is sent unchanged.
        type(dialog, "emailField", "Player@Example.com");
        type(dialog, "passwordField", "Secret ");
        // The server reads answers when the request arrives, so the answer must be set before
        // apply.
        answers.put("Login", "[\"" + CMD + "LoginResponse\",{\"success\":false}]");
        dialog.apply();
        pumpUntil(() -> alerts.size() == 2);
        String login = sentOf("Login").get(0);
        assertTrue(login, login.contains("\"loginUsername\":\"player@example.com\""));
        assertTrue(login, login.contains("\"loginPassword\":\"Secret \""));
        assertTrue(isShown(dialog));
        // A failed login leaves the dialog open and the user id at 0.
        assertEquals(0L, PrivabexEngineCoreLoader.getInstance().getUserId());

        answers.put("Login", "[\"" + CMD + "LoginResponse\",{\"success\":true,\"userId\":42}]");
        dialog.apply();
        // logged in: the success notice opens (the arrests and mission results queued behind it
        // follow once its opening transition is drawn)
        pumpUntil(() -> WindowManager.getInstance().getTop() instanceof TimedDialog);
        // The id 42 from the answer becomes the user id, and the next configuration request
        // carries it.
        assertEquals(42L, PrivabexEngineCoreLoader.getInstance().getUserId());
        assertTrue(sentOf("ConfigurationGet").get(0).contains("\"userId\":42"));
        assertEquals("player@example.com", PrivabexEngineCoreLoader.getInstance().getUsername());
        // Still two alerts: the success notice is a TimedDialog, not an opened link.
        assertEquals(2, alerts.size());
    }

    @Test(timeout = 60000)
    public void j08RegisterChecksTheFormThenConfirmsTheMailedCode() throws Exception {
        enterMap(); // registering is offered over the game's map
        RegistrationDialog dialog = new RegistrationDialog();
        dialog.addToScreen();
        type(dialog, "passwordField", "pw1");
        type(dialog, "repeatPasswordField", "pw2");
        dialog.apply(); // passwords differ
        type(dialog, "repeatPasswordField", "pw1");
        dialog.apply(); // no address
        type(dialog, "emailField", "nobody");
        dialog.apply(); // not an address
        // Each of the three invalid forms adds one alert, and no register command reaches the
        // server.
        assertEquals(3, alerts.size());
        assertTrue(sentOf("AccountRegister").isEmpty());

        // The leading and inner spaces are removed and the address is lowercased, giving the body
        // text checked below.
        type(dialog, "emailField", " New One@Example.com");
        answers.put("AccountRegister", "[\"" + CMD + "AccountRegisterResponse\",{\"usernameAvailable\":true,\"confirmationCode\":\"C0DE\"}]");
        dialog.apply();
        // The prompt is a popup other than the registration dialog itself.
        pumpUntil(() -> WindowManager.getInstance().getTop() instanceof PopupDialog && WindowManager.getInstance().getTop() != dialog);
        assertTrue(sentOf("AccountRegister").get(0).contains("\"newone@example.com\""));
        Widget prompt = WindowManager.getInstance().getTop();
        // The first button in the prompt's layout confirms, and its first attachment is the code
        // input.
        TextButton confirm = (TextButton) buttons(prompt.getLayout()).get(0).getDrawable();
        prompt.getAttachments().get(0).setValue("WRONG");
        confirm.onClick(0, 0);
        // The alert is counted right after the click without pumping, so a wrong code is refused
        // before any server reply.
        assertEquals(4, alerts.size());

        // The code padded with spaces is accepted, as the login that follows shows.
        prompt.getAttachments().get(0).setValue(" C0DE ");
        Thread.sleep(1100); // the button ignores a second click within a second
        answers.put("AccountRegisterConfirmed", "[\"" + CMD + "AccountRegisterConfirmedResponse\",{\"userId\":77}]");
        confirm.onClick(0, 0);
        // logged in as the new account: both dialogs close and a notice shows
        pumpUntil(() -> WindowManager.getInstance().getTop() instanceof TimedDialog);
        assertEquals(77L, PrivabexEngineCoreLoader.getInstance().getUserId());
        assertEquals("newone@example.com", PrivabexEngineCoreLoader.getInstance().getUsername());
        assertTrue(sentOf("AccountRegisterConfirmed").get(0).contains("newone@example.com"));
        assertFalse(isShown(dialog) || isShown(prompt));
        // No new alert: success is reported by the notice dialog.
        assertEquals(4, alerts.size());
    }

    @Test(timeout = 60000)
    public void j10PasswordRecoveryLinkMailsTheNormalisedAddress() throws Exception {
        LoginDialog dialog = new LoginDialog();
        dialog.addToScreen();
        List<TextElement.TextLink> links = links(dialog.getLayout());
        // The recovery link is the last text link in layout order.
        TextElement.TextLink forgotten = links.get(links.size() - 1);

        // no address: a message, no request
        forgotten.getClickHandler().onClick(null, null);
        assertEquals(1, alerts.size());

        type(dialog, "emailField", "  Some One@Example.COM ");
        answers.put("PasswordRecover", "[\"" + CMD + "PasswordRecoverResponse\",{\"emailSent\":false}]");
        forgotten.getClickHandler().onClick(null, null);
        pumpUntil(() -> alerts.size() == 2);
        assertTrue(sentOf("PasswordRecover").get(0).contains("\"email\":\"someone@example.com\""));
        // When no mail is sent, the message quotes the normalised address and the dialog stays
        // open.
        assertTrue(alerts.get(1).contains("'someone@example.com'"));
        assertTrue(isShown(dialog));

        answers.put("PasswordRecover", "[\"" + CMD + "PasswordRecoverResponse\",{\"emailSent\":true}]");
        forgotten.getClickHandler().onClick(null, null);
        pumpUntil(() -> alerts.size() == 3);
        // mail sent: another message, and the dialog closes
        assertFalse(alerts.get(2).equals(alerts.get(1)));
        assertFalse(isShown(dialog));
    }

    @Test(timeout = 60000)
    public void j09LoginWhileTheServerIsUnreachableSaysSoOnce() throws Exception {
        String port = System.getProperty("privabex.connectivityPort");
        // The time of the last connectivity check is set to zero here and again in finally, so
        // this test's check and any later one start from the same state.
        java.lang.reflect.Field checked = privabex.engine.client.platform.android.LibgdxPlatform.class.getDeclaredField("lastConnectivityCheck");
        checked.setAccessible(true);
        // nothing listens on port 1, so the online check fails
        System.setProperty("privabex.connectivityPort", "1");
        checked.set(platform, 0L);
        try {
            LoginDialog dialog = new LoginDialog();
            dialog.addToScreen();
            type(dialog, "emailField", "player@example.com");
            type(dialog, "passwordField", "Secret");
            dialog.apply();
            pumpUntil(() -> !alerts.isEmpty());
            // the request waits for the network; its message is not shown again on every check
            long end = System.currentTimeMillis() + 1000;
            // For one second only the scheduler runs, with no HTTP delivery, so repeated
            // connectivity checks would show whether the message repeats.
            while (System.currentTimeMillis() < end) {
                platform.getTaskScheduler().runDueTasks();
                Thread.sleep(10);
            }
            assertEquals(alerts.toString(), 1, alerts.size());
            assertTrue(alerts.get(0).startsWith("Server is unreachable."));
            // The login never reached the server.
            assertTrue(sentOf("Login").isEmpty());
        } finally {
            // Scheduled retries are cancelled and the real port is put back, so later tests reach
            // the local server.
            platform.getTaskScheduler().cancelAll();
            System.setProperty("privabex.connectivityPort", port);
            checked.set(platform, 0L);
        }
    }
}
