/*
 * Handles the first page-liked answer from FacebookLikePromptAction. Null continues straight to
 * the next step, true stores the liked cookie and then continues, and false shows the like prompt
 * instead.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

class FacebookLikeCheckCallback implements CallbackParam<Boolean> {
    final String pageId;

    final FacebookLikePromptAction prompt;

    FacebookLikeCheckCallback(FacebookLikePromptAction prompt, String pageId) {
        this.prompt = prompt;
        this.pageId = pageId;
    }

    @Override
    public void perform(Boolean liked) {
        if (liked != null) {
            if (!liked) {
                MapScreen.getGameEngine().getFacebook().showLikePrompt(new FacebookLikeRequestAction(this));
                // Returning here keeps next from running now; the rest of the path goes through
                // FacebookLikeRequestAction and FacebookLikeResultCallback.
                return;
            }
            else {
                CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE,
                        new String(new char[]{(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(117.0F), 'e'}));
            }
        }
        prompt.next.perform();
    }
}
