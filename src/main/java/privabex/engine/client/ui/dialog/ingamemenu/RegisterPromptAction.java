/*
 * Third step of the quit chain: it refreshes the map screen, may show a full-screen timed
 * registration prompt, and then builds the promotion window through BuildCrossPromoDialogAction.
 * When the prompt is shown, the promotion waits for the prompt's hide callback; otherwise it runs
 * at once.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;

class RegisterPromptAction implements Callback {
    /**
     * Kept so BuildCrossPromoDialogAction and ClearQuitFlagAction can reach the menu dialog
     * through it.
     */
    final QuitToMenuAction quitAction;

    RegisterPromptAction(QuitToMenuAction quitAction) {
        this.quitAction = quitAction;
    }

    @Override
    public void perform() {
        MapScreen.getInstance().refresh2();
        final Callback buildPromo = new BuildCrossPromoDialogAction(this);
        // Shows the prompt only to users without an account (id 0 or below), outside the tutorial.
        // Otherwise it goes straight to the promo.
        if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L && !MapScreen.shouldShowTutorial()) {
            TimedDialog prompt = new TimedDialog(new String(new char[]{'R', 'e', 'g', (char) (int) Math.abs(105L),
                    (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                    (char) Math.abs(114), ' ', (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(119.0), ' ', 't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0),
                    's', (char) Math.abs(97), (char) Math.abs(118), 'e', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(121.0), (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(114.0), ' ',
                    (char) Math.abs(112), (char) Math.abs(114), (char) (int) Math.abs(111.0), (char) Math.abs(103),
                    (char) Math.abs(114), 'e', (char) (int) Math.abs(115L), 's', (char) Math.abs(33)}), true);
            // Hooking the promotion to the hide callback means it is built only after this prompt
            // is hidden.
            prompt.setHideCallback(new Callback() {
                @Override
                public void perform() {
                    buildPromo.perform();
                }
            });
            // Full-screen mode is set before addToScreen, so it is already in effect when the
            // prompt is added.
            prompt.enableFullScreen();
            prompt.addToScreen();
        }
        else {
            buildPromo.perform();
        }
    }
}
