/*
 * Checks that HintManager.tick permanently dismisses a hint once the live profile shows its lesson
 * is learned, and that the dismissal survives as a cookie. Each test runs against a map session
 * that AccountHost starts and enters. Fresh HintManager instances read the stored cookie back.
 * Before each test, cash is set to zero and every hint is reset to not dismissed. This way no test
 * inherits a dismissal that an earlier one stored.
 */
package privabex.engine.client.ui.dialog.hints;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static privabex.engine.client.ui.dialog.registration.AccountHost.enterMap;
import static privabex.engine.client.ui.dialog.registration.AccountHost.start;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.CookiesUtil.EngineCookie;

/**
 * J17 contextual hints: HintManager.tick (the periodic map task) drops a hint for good, through
 * its cookie, once the player's profile shows the lesson is learned; dismissal, restore and reset
 * go through the same cookies. (Showing a hint needs its picture loaded: no GL here.)
 */
public class HintJobsTest {

    @AfterClass
    public static void giveBackTheHost() throws Exception {
        // Runs once after every test in the class, releasing the host that each setup started.
        privabex.engine.client.ui.dialog.registration.AccountHost.stop();
    }
    private Profile profile;

    @Before
    public void host() throws Exception {
        start();
        enterMap();
        profile = MapScreen.getInstance().getProfile();
        // Zero cash keeps the selling hint unlearned, so only the first test's later cash change
        // can trigger its dismissal.
        profile.setCash(0);
        // Hint cookies outlive a test, so clearing them here is what lets the first test expect no
        // selling cookie after its ticks.
        new HintManager().resetHints(false);
    }

    @Test(timeout = 60000)
    public void j17TickDropsALearnedHintForGood() {
        HintManager hints = new HintManager();
        Object top = WindowManager.getInstance().getTop();
        // A hundred ticks at zero cash show that repeated ticking alone never drops the hint.
        for (int i = 0; i < 100; i++) {
            hints.tick();
        }
        assertFalse(hints.isHintDismissed(EngineCookie.COOKIE_HINT_SELL));
        assertNull(CookiesUtil.getCookie(EngineCookie.COOKIE_HINT_SELL));

        profile.setCash(50); // the player has sold: the selling hint is learned
        hints.tick();
        assertTrue(hints.isHintDismissed(EngineCookie.COOKIE_HINT_SELL));
        assertNotNull(CookiesUtil.getCookie(EngineCookie.COOKIE_HINT_SELL));
        assertTrue(new HintManager().isHintDismissed(EngineCookie.COOKIE_HINT_SELL)); // next start too
        // Only the hint whose condition was met is dropped; the respect hint is untouched by the
        // same tick.
        assertFalse(hints.isHintDismissed(EngineCookie.COOKIE_HINT_RESPECT));
        // A reference comparison showing the top window is still the same object, so no hint
        // window opened.
        assertTrue(WindowManager.getInstance().getTop() == top); // nothing was shown
    }

    @Test(timeout = 60000)
    public void j17TheBuyProductHintStaysUntilThePlayerHasProduct() {
        HintManager hints = new HintManager();
        // Ten million cash with zero drugs separates the two: the learned check looks at drugs,
        // not money.
        profile.setCash(10000000);
        profile.setDrugs(0);
        // The hint is enabled first, so the tick has an active hint to evaluate.
        hints.enableHint(EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER); // "You're out of product!"
        hints.tick();
        assertFalse("cash is no product", hints.isHintDismissed(EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER));

        profile.setDrugs(5); // bought from a street dealer: learned
        hints.tick();
        assertTrue(hints.isHintDismissed(EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER));
    }

    @Test(timeout = 60000)
    public void dismissRestoreAndResetKeepTheirCookies() {
        HintManager hints = new HintManager();
        hints.enableHint(EngineCookie.COOKIE_HINT_RECRUITING);
        // Dismissing writes the cookie, which a brand-new manager on the next line reads back as
        // dismissed.
        hints.dismissHint(EngineCookie.COOKIE_HINT_RECRUITING);
        assertTrue(new HintManager().isHintDismissed(EngineCookie.COOKIE_HINT_RECRUITING));

        hints.restoreHint(EngineCookie.COOKIE_HINT_RECRUITING);
        // Restoring deletes the cookie outright rather than storing a not-dismissed value.
        assertNull(CookiesUtil.getCookie(EngineCookie.COOKIE_HINT_RECRUITING));
        assertFalse(new HintManager().isHintDismissed(EngineCookie.COOKIE_HINT_RECRUITING));

        // resetHints(true) marks every hint dismissed, including the deploy hint, which no call
        // here touched on its own.
        hints.resetHints(true); // all learned
        assertTrue(new HintManager().isHintDismissed(EngineCookie.COOKIE_HINT_DEPLOY));
        hints.resetHints(false);
        assertFalse(new HintManager().isHintDismissed(EngineCookie.COOKIE_HINT_DEPLOY));
        // The clear shows on the existing manager too, not only on new instances.
        assertFalse(hints.isHintDismissed(EngineCookie.COOKIE_HINT_COLLECT));
    }
}
