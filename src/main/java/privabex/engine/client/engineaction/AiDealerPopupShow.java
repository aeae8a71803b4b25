/*
 * Prepares the built buy-offer tip popup and hands it to the engine to display. The popup is modal
 * with a darkened background and pauses the game. Closing it continues to AiDealerPopupHide.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.util.CallbackParam;

class AiDealerPopupShow implements CallbackParam<MessagePopup> {
    final AiDealerTipAction tipAction;
    
    AiDealerPopupShow(AiDealerTipAction tipAction) {
        this.tipAction = tipAction;
    }
    
    @Override
    public void perform(MessagePopup popup) {
        popup.setModalWithDarkness();
        popup.setShouldPause(true);
        popup.setOnHide(new AiDealerPopupHide(this));
        tipAction.scheduled.scheduler.occurrences.engine.showMessagePopup(popup);
    }
}
