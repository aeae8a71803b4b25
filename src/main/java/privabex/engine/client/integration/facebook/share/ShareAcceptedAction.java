/*
 * Runs when the player accepts the share prompt and picks one of three routes based on a static
 * MapScreen flag and on whether login info is present. With the flag set it requires existing
 * login info, throwing an IllegalStateException otherwise, and passes the prompt to SocialBridge.
 * With the flag clear and no login info it starts a login and returns without sharing; with login
 * info it starts a direct-URL share, handing it a ShareSuccessAction and a callback that shows a
 * timed message. ShareSuccessAction reads the three fields back through its parent reference.
 */
package privabex.engine.client.integration.facebook.share;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.integration.facebook.old.directurl.FacebookDirectUrlShareFlow;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.social.SocialBridge;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * One instance is made per dialog, so repeated presses reuse the same dialog, prompt and player
 * but build a fresh ShareSuccessAction each time.
 */
class ShareAcceptedAction implements Callback {
    /**
     * Kept so ShareSuccessAction can close the dialog after a share; the fields are
     * package-private for that access.
     */
    final FacebookShareDialog dialog;
    final FacebookPromptMessage prompt;
    final HumanPlayer player;

    ShareAcceptedAction(FacebookShareDialog dialog, FacebookPromptMessage prompt, HumanPlayer player) {
        this.dialog = dialog;
        this.prompt = prompt;
        this.player = player;
    }

    @Override
    public void perform() {
        // The acceptance is counted on every press before any branch, so it is recorded even when
        // a later step throws or the press only starts a login.
        Stats.logResource(Stats.StatsResource.FACEBOOK_SHARE_ACCEPTED);
        // A new success action per press means its one-time bonus guard starts fresh on each
        // press; it only stops repeated calls of this same object.
        Callback successCallback = new ShareSuccessAction(this);

        // When the flag is set, the SocialBridge route is taken; when it is clear, the login or
        // direct-URL route below is taken.
        if (MapScreen.isFlagSet()) {
            // This route does not start a login itself, so missing login info is treated as a
            // broken precondition and raised as an unchecked exception that propagates out of the
            // button callback.
            if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() == null) {
                throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(85.0F),
                        (char) (int) Math.abs(115L), 'e', 'r', (char) Math.abs(32), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(98L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(107L), ' ',
                        'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(102L), 'o', ' ', 'm',
                        (char) Math.abs(117), 's', (char) (int) Math.abs(116L), (char) Math.abs(32), 'n', 'o',
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(110.0), 'u',
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(32.0), 'w',
                        (char) Math.abs(104), (char) (int) Math.abs(101L), (char) Math.abs(110),
                        (char) (int) Math.abs(32L), 'c', (char) Math.abs(97), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
                        (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(98.0F),
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), 'h',
                        (char) (int) Math.abs(32.0), (char) Math.abs(100), 'i', (char) (int) Math.abs(97.0F), 'l', 'o',
                        'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32L),
                        (char) Math.abs(67), (char) Math.abs(111), (char) (int) Math.abs(99L), 'o',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), 'J', 'S'}));
            }
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), 'J', 'S',
                    ' ', (char) (int) Math.abs(70.0F), (char) Math.abs(97), (char) Math.abs(99), 'e',
                    (char) (int) Math.abs(98.0), (char) Math.abs(111), (char) (int) Math.abs(111L), 'k', ' ', 's',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F), 'r', (char) Math.abs(105),
                    (char) (int) Math.abs(110L), (char) Math.abs(103)}));
            // The listener is an anonymous subclass that overrides nothing, so any result
            // SocialBridge reports is handled only by the listener's inherited behaviour.
            SocialBridge.request(prompt, new SocialBridge.SocialListener() {
            });
        } else {
            // Without login info, this press only requests a login: the share is not started here,
            // and the direct-URL branch is reached only on a later press made once login info is
            // present.
            if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() == null) {
                {
                    // The login-start statistic is logged before the login call, so it is counted
                    // even if the login never calls back.
                    Stats.logResourceDetail(Stats.StatsResource.FACEBOOK_LOGIN_STARTED,
                            new String(new char[]{' ', '-', (char) (int) Math.abs(32.0), 'f', 'r', 'o',
                            (char) (int) Math.abs(109L), ' ', 's', (char) (int) Math.abs(104.0),
                            (char) (int) Math.abs(97.0F), 'r', 'e', ' ', (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), 'o',
                            (char) (int) Math.abs(103L)}));
                }
                // The callback logs a success statistic and an info line and then calls openLink;
                // it does not start the share or touch this dialog. The remaining arguments are
                // passed as null, null and true.
                MapScreen.getGameEngine().getFacebookLogin().login(new CallbackParam<FacebookLoginFlowAbstract.FacebookLoginInfo>() {
                    @Override
                    public void perform(FacebookLoginFlowAbstract.FacebookLoginInfo facebookLoginInfo) {
                        {
                            Stats.logResourceDetail(Stats.StatsResource.FACEBOOK_LOGIN_SUCCESS,
                                    new String(new char[]{' ', (char) (int) Math.abs(45.0F), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(102.0), (char) Math.abs(114), (char) (int) Math.abs(111L), 'm',
                                    (char) (int) Math.abs(32.0F), 's', 'h', (char) (int) Math.abs(97L),
                                    (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(100L), (char) (int) Math.abs(105L), (char) Math.abs(97),
                                    (char) Math.abs(108), 'o', (char) (int) Math.abs(103L)}));
                        }
                        Log.info(new String(new char[]{(char) (int) Math.abs(70L), (char) Math.abs(97), (char) Math.abs(99),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(98.0),
                                (char) (int) Math.abs(111.0F), 'o', 'k', ' ', (char) Math.abs(108), 'o',
                                (char) Math.abs(103), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(117.0F), 'c',
                                (char) (int) Math.abs(99L), (char) Math.abs(101), 's', (char) Math.abs(115),
                                (char) (int) Math.abs(44.0), (char) Math.abs(32), (char) (int) Math.abs(101.0F), 'm',
                                (char) Math.abs(97), (char) Math.abs(105), (char) (int) Math.abs(108.0F), '='})
                                + new String(new char[]{(char) Math.abs(44), ' ', (char) Math.abs(116), 'o',
                                (char) Math.abs(107), 'e', 'n', (char) (int) Math.abs(61L)}));
                        MapScreen.getGameEngine().openLink(new String(new char[]{'L', (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(103.0F), 'g', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(100.0F), (char) Math.abs(32), 'i', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), ' ',
                                (char) (int) Math.abs(70.0F), 'a', 'c', (char) (int) Math.abs(101L), 'b',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0F), 'k', ',',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), 'h', 'a',
                                (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(110.0), 'g', ' ', 'i',
                                (char) (int) Math.abs(115L), (char) Math.abs(32), (char) (int) Math.abs(110L), 'o', 'w',
                                (char) (int) Math.abs(32L), 'e', 'n', (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(98.0F), 'l', 'e', (char) (int) Math.abs(100.0), '!'}));
                    }
                }, null, null, true);
                // The return ends this press right after the login request.
                return;
            } else {

                // Login info is known to be present here, which ShareSuccessAction relies on when
                // it reads the display name; the success action goes in as the second argument and
                // the third argument is null.
                new FacebookDirectUrlShareFlow().startShare(prompt, successCallback, null, new Callback() {
                    @Override
                    public void perform() {
                        // This callback only adds a timed dialog; the share window stays open, so
                        // the player can press either button again.
                        TimedDialog dialog = new TimedDialog(new String(new char[]{'T', 'h', (char) (int) Math.abs(101L), 'r',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'w', (char) Math.abs(97),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(114.0F),
                                'o', 'b', 'l', (char) (int) Math.abs(101.0F), 'm', ' ', (char) (int) Math.abs(99.0F),
                                (char) Math.abs(111), (char) (int) Math.abs(110.0), (char) (int) Math.abs(110.0), 'e',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
                                (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0), 't', 'o',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(70.0), (char) (int) Math.abs(97.0), 'c',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(98L), 'o', (char) (int) Math.abs(111L),
                                (char) Math.abs(107), '.'}), true);
                        dialog.addToScreen();
                    }
                });
            }
        }
    }
}
