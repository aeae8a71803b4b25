/*
 * Ends the quit-to-menu chain: it resets the busy flag that QuitToMenuAction set on the in-game
 * menu dialog, then clears speech bubbles on the map screen.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;

class ClearQuitFlagAction implements Callback {
    final BuildCrossPromoDialogAction promo;

    ClearQuitFlagAction(BuildCrossPromoDialogAction promo) {
        this.promo = promo;
    }

    @Override
    public void perform() {
        promo.registerPrompt.quitAction.dialog.busy = false;
        MapScreen.getInstance().clearSpeechBubbles(true);
    }
}
