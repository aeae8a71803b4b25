/*
 * Records the outcome of the like prompt and then always continues to the next step of the quit
 * chain. True logs a success stat and stores the liked cookie, false logs a cancel, and null logs
 * a failure.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;

class FacebookLikeResultCallback implements CallbackParam<Boolean> {
    final FacebookLikeRequestAction request;

    FacebookLikeResultCallback(FacebookLikeRequestAction request) {
        this.request = request;
    }

    @Override
    public void perform(Boolean liked) {
        Stats.StatsResource resource;
        if (liked != null) {
            if (liked) {
                Stats.logResource(Stats.StatsResource.FACEBOOK_BECOMEFAN_SUCCESS);
                // The cookie lets later quits skip the prompt through the cookie check in
                // FacebookLikePromptAction.
                CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE,
                        new String(new char[]{(char) (int) Math.abs(116L), (char) Math.abs(114),
                        (char) (int) Math.abs(117.0), 'e'}));

            }
            else {
                resource = Stats.StatsResource.FACEBOOK_BECOMEFAN_CANCELLED;
                Stats.logResource(resource);
            }
        }
        else {
            resource = Stats.StatsResource.FACEBOOK_BECOMEFAN_FAILED;
            Stats.logResource(resource);
        }

        request.checkCallback.prompt.next.perform();
    }
}
