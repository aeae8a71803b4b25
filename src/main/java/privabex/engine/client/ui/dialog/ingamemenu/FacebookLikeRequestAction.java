/*
 * Passed to the like prompt as its callback. It stamps lastActionTime, which makes
 * FacebookLikePromptAction skip the prompt for 15 minutes, then checks the page again and hands
 * the answer to FacebookLikeResultCallback.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;

class FacebookLikeRequestAction implements Callback {
    final FacebookLikeCheckCallback checkCallback;

    FacebookLikeRequestAction(FacebookLikeCheckCallback checkCallback) {
        this.checkCallback = checkCallback;
    }

    @Override
    public void perform() {
        checkCallback.prompt.quitAction.dialog.lastActionTime = System.currentTimeMillis();
        MapScreen.getGameEngine().getFacebook().checkPageLiked(checkCallback.pageId, new FacebookLikeResultCallback(this));
    }
}
