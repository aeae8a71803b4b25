/*
 * Decides whether to ask the player to like a Facebook page before the registration step, and
 * sends every outcome to FacebookLikeCheckCallback. The page id comes from the Facebook login
 * token, and any unmet precondition passes null, so the check callback simply continues.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;

class FacebookLikePromptAction implements Callback {
    final QuitToMenuAction quitAction;
    final Callback next;

    FacebookLikePromptAction(QuitToMenuAction quitAction, Callback next) {
        this.quitAction = quitAction;
        this.next = next;
    }

    @Override
    public void perform() {
        String pageId = null;
        if (PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null) {
            pageId = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getToken();
        }
        final CallbackParam check = new FacebookLikeCheckCallback(this, pageId);
        // Skipped when the flag is set, when there is no page id, when respect is under 20, when
        // less than 15 minutes (15*60*1000 = 900000 ms) have passed since lastActionTime, when a
        // session is active, or when Facebook is unavailable.
        if (MapScreen.isFlagSet() || pageId == null || MapScreen.getInstance().getProfile().getRespect() < 20 || System.currentTimeMillis() - quitAction.dialog.lastActionTime < 15*60*1000 || MapScreen.isSessionActive() || MapScreen.getGameEngine().getFacebook() == null) {
            check.perform(null);
        }
        else if (CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE) != null) {
            check.perform(Boolean.TRUE);
        }
        else {
            MapScreen.getGameEngine().getFacebook().checkPageLiked(pageId, check);
        }
    }
}
