/*
 * Starts the quit-to-menu sequence from the in-game menu: it logs the quit, marks the dialog busy
 * and closes it. It then chains an optional invite dialog, the Facebook like prompt, the
 * registration prompt and finally the promotion window. Each step passes control to the next
 * through callbacks, and the busy flag stays set until ClearQuitFlagAction resets it at the end.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;

class QuitToMenuAction implements Callback {
    final InGameMenuDialog dialog;

    QuitToMenuAction(InGameMenuDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void perform() {
        Stats.StatsResource resource = Stats.StatsResource.QUIT_TO_MENU;
        Stats.logResource(resource);

        dialog.busy = true;
        MapScreen.getInstance().clearFontDrawable();
        WindowManager.getInstance().close(dialog);
        // The chain is built back to front because FacebookLikePromptAction needs its next step
        // when it is constructed.
        final Callback registerPrompt = new RegisterPromptAction(this);
        final Callback facebookPrompt = new FacebookLikePromptAction(this, registerPrompt);
        if (MapScreen.getInstance().isMultiplayer() && PrivabexEngineCoreLoader.getInstance().getUserId() > 0L && CookiesUtil.getCookie(CookiesUtil.EngineCookie.COOKIE_INVITES_DIALOG_COMPLETE) == null && dialog.host.getPlayer().getPlayerScore() < 150 && !MapScreen.isSessionActive() && !MapScreen.isFlagSet() && MapScreen.getGameEngine().getFacebook() != null) {
            // prompt for invites
            MapScreen.getGameEngine().getFacebook().showInviteDialog(new Callback() {
                @Override
                public void perform() {
                    facebookPrompt.perform();
                }
            });
        }
        else {
            facebookPrompt.perform();
        }
    }
}
