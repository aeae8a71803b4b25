/*
 * Prepares the dealer-revealed popup before display. It makes the popup modal with darkness and
 * game-pausing, attaches DealerRevealedPopupHide as the close handler, and asks the engine to show
 * it.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.util.CallbackParam;

class DealerRevealedPopupShow implements CallbackParam<MessagePopup> {
    final DealerRevealedGossip revealed;
    
    DealerRevealedPopupShow(DealerRevealedGossip revealed) {
        this.revealed = revealed;
    }
    
    @Override
    public void perform(MessagePopup popup) {
        popup.setModalWithDarkness();
        popup.setShouldPause(true);
        popup.setOnHide(new DealerRevealedPopupHide(this));
        revealed.addPointerAction.tipAction.tipCallback.scheduler.occurrences.engine.showMessagePopup(popup);
    }
}
