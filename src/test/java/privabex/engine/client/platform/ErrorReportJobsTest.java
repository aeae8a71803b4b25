package privabex.engine.client.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.*;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.messaging.RequestHandler;

/**
 * J05 error reporting: an error reaches ExceptionReporter.handleError through the loader (as the
 * client and the request handlers hand it on); the first one is sent to the game server as an
 * ExceptionLogCommand and shown, repeats within 15 seconds stay quiet until the fifth.
 */
public class ErrorReportJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }

    @Before
    public void host() throws Exception {
        start();
        reset();
    }

    @Test(timeout = 60000)
    public void j05AnErrorIsReportedOnceAndTheFifthRepeatIsShownAgain() throws Exception {
        RuntimeException error = new IllegalStateException("broken in test " + System.nanoTime());
        PrivabexEngineCoreLoader.getInstance().handleException(error);
        pumpUntil(() -> sentOf("ExceptionLogCommand").size() == 1);
        assertTrue(sentOf("ExceptionLogCommand").get(0).contains(error.getMessage()));
        assertEquals(1, alerts.size()); // no game screen is up: the plain message

        for (int i = 2; i <= 4; i++) {
            PrivabexEngineCoreLoader.getInstance().handleException(error);
        }
        Thread.sleep(300);
        pumpUntil(() -> true);
        assertEquals(1, sentOf("ExceptionLogCommand").size());
        assertEquals(1, alerts.size());

        PrivabexEngineCoreLoader.getInstance().handleException(error);
        assertEquals(2, alerts.size());
    }

    @Test(timeout = 60000)
    public void aFailedServerCallIsReportedWithItsRequest() throws Exception {
        answers.put("Login", "500 server down");
        LoginRequest login = new LoginRequest("someone@example.com", "pw");
        PrivabexEngineCoreLoader.getRequestDispatcher().send(login, new RequestHandler<LoginResponse, LoginRequest>(login));
        pumpUntil(() -> !sentOf("ExceptionLogCommand").isEmpty());
        String report = sentOf("ExceptionLogCommand").get(0);
        assertTrue(report, report.contains("LoginRequest") && report.contains("500"));
    }
}
