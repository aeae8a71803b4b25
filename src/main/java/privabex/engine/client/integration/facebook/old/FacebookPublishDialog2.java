/*
 * A modal dialog that offers to share a Story to Facebook for a 10 respect bonus. The Share button
 * takes one of three paths. Under CocoonJS it posts through CocoonJS.postStory. On other
 * platforms, with no Facebook login info, it only starts a login and returns, so the player must
 * press Share again once logged in. Otherwise it runs FacebookPublishFlow. Every successful post
 * goes through one shared onSuccess callback, which closes the dialog, reinitializes the engine,
 * grants the bonus and confirms. The dialog pauses the game while it is shown unless the game was
 * already suspended.
 */
package privabex.engine.client.integration.facebook.old;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.integration.facebook.old.directurl.FacebookPublishFlow;
import privabex.engine.client.mobile.CocoonJS;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.floats.FloatIncrease;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public class FacebookPublishDialog2 extends BaseDialog {

    /**
     * Set in onShow and read in onHide, so only a pause caused by this dialog is undone.
     */
    private boolean wasPaused;

    public FacebookPublishDialog2(final Story story, final HumanPlayer player) {
        super((Element.ElementContainer)null);

        VerticalContainer vc = new VerticalContainer();

        HorizontalContainer hc = new HorizontalContainer();
        hc.setAlignmentHorizontalCenter();
        hc.add(PrivabexEngineCore.getImageManager().onReadyHolder("/gfx/fb/fb_logo_35.png"));
        hc.add(new Element.SpacerElement(15, 1));
        hc.add(new TextElement(story.getHeadline()));
        vc.add(hc);

        vc.add(new Element.SpacerElement(1, 20));

        Element el = new TextElement("Would you like to share your progress?");
        el.setAlignmentHorizontalCenter();
        vc.add(el);

        // The "10 respect" text must stay in step with the amounts passed to addRespect and
        // FloatIncrease in onSuccess.
        el = new HorizontalContainer(new TextElement("Sharing earns a "), PrivabexEngineCore.getImageManager().onReadyHolder("/gfx/respect_25.png"), new TextElement("10 respect bonus."));
        el.setAlignmentHorizontalCenter();
        vc.add(el);

        vc.add(new Element.SpacerElement(1, 20));

        hc = new HorizontalContainer();
        hc.setAlignmentHorizontalCenter();

        hc.add(new Element.ButtonElement(new ButtonV2("Share", 100, new VoidCallback() {

            @Override
            public void perform() {
                Stats.record(Stats.StatsResource.FACEBOOK_SHARE_ACCEPTED);

                // Built once for each Share press and shared by the CocoonJS and publish-flow
                // paths.
                final VoidCallback onSuccess = new VoidCallback() {

                    // Guards against a second perform on the same callback instance granting the
                    // bonus twice.
                    boolean respectAdded;

                    @Override
                    public void perform() {
                        Stats.record(Stats.StatsResource.FACEBOOK_SHARE_SUCCESS);
                        Stats.recordWithDetail(Stats.StatsResource.FACEBOOK_SHARE_SUCCESS, " - " + story.getHeadline());

                        // Reads the display name from the Facebook login info, so that info must
                        // be present when a share succeeds. The CocoonJS path checks this up
                        // front, and the other path only publishes when it is set.
                        PrivabexEngineCore.sendRemoteLog(
                            "Facebook sharing succeeded for user [" + PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getDisplayName() + "], "
                            + "player = [" + player.getProfile().getName() + "/" + player.getProfile().getId() + "], "
                                + "story = [" + story + "]");
                        hideDialog();
                        // Runs after the dialog is hidden and before the bonus is added.
                        PrivabexEngineCore.getInstance().reinitialize();

                        if (!respectAdded) {
                            respectAdded = true;
                            player.addRespect(10);
                            PrivabexEngineCore.getInstance().addAnimatedDrawable(new FloatIncrease(player, FloatingBonusType.RESPECT, 10));
                        }

                        new QuickMessageDialog("Progress shared!", true).show();
                    }

                };

                if (PrivabexEngineCore.isCocoonJs()) {

                    // Fails before posting rather than later inside onSuccess, where the display
                    // name is read for the remote log.
                    if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() == null) {
                        throw new IllegalStateException("User facebook info must not be null when calling publish dialog in CocoonJS");
                    }

                    Logger2.log("CocoonJS Facebook sharing");
                    CocoonJS.postStory(story, new CocoonJS.CallbackString() {

                        @Override
                        public void perform(String result) {
                            // Only the exact string "CANCELED" counts as a cancel; any other
                            // result string runs onSuccess.
                            if (result.equals("CANCELED")) {
                                Stats.record(Stats.StatsResource.FACEBOOK_SHARE_CANCELED);
                            } else {
                                onSuccess.perform();
                            }
                        }

                    });

                } else {

                    // If the player is not logged into facebook, get them to do so.

                    if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() == null) {
                        Stats.recordWithDetail(Stats.StatsResource.FACEBOOK_LOGIN_STARTED, " - from share dialog");
                        // On a successful login only a message is shown; the story is not posted
                        // and the dialog stays open.
                        PrivabexEngineCore.getPlatform().getFacebook().login(new CallbackParam<FacebookLoginFlowAbstract.FacebookLoginInfo>() {

                            @Override
                            public void perform(FacebookLoginFlowAbstract.FacebookLoginInfo info) {
                                Stats.recordWithDetail(Stats.StatsResource.FACEBOOK_LOGIN_SUCCESS, " - from share dialog");
                                Logger2.logInfo("Facebook login success, email=" + info.getEmail());
                                PrivabexEngineCore.getPlatform().showMessage("Logged into Facebook, sharing is now enabled!");

                            }

                        }, null, null, true);

                        // Leaves the Share handler without publishing.
                        return;

                    } else {
                        // On failure only an error message is shown and the dialog stays open, so
                        // the player can try Share again or press Cancel.
                        new FacebookPublishFlow().publish(story, onSuccess, null, new VoidCallback() {

                            @Override
                            public void perform() {
                                new QuickMessageDialog("There was a problem connecting to Facebook.", true).show();
                            }

                        });

                    }

                }

            }

        })));

        hc.add(new Element.SpacerElement(10, 1));

        hc.add(new Element.ButtonElement(new ButtonV2("Cancel", 100, new VoidCallback() {

            @Override
            public void perform() {
                // Records the rejection and closes the dialog without posting or granting the
                // bonus.
                Stats.record(Stats.StatsResource.FACEBOOK_SHARE_REJECTED);
                hideDialog();
            }

        })));
        vc.add(hc);

        setElementLayout(vc);

    }

    @Override
    public void onHide() {
        if (!wasPaused) {
            PrivabexEngineCore.getInstance().setPausedState(false, true);
        }
    }

    @Override
    public void onShow() {
        // Reads the suspended state before pausing, so a game that was already suspended stays
        // that way when the dialog hides.
        wasPaused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
        if (!wasPaused) {
            PrivabexEngineCore.getInstance().setPausedState(true, true);
        }
    }

}
