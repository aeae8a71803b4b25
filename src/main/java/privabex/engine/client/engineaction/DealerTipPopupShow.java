/*
 * Shows the new-dealer tip popup as modal with darkness and game-pausing. Unlike the other popup
 * setups, it adds no close handler, because what follows is decided by the Accept/Decline buttons.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.util.CallbackParam;

class DealerTipPopupShow implements CallbackParam<MessagePopup> {
    final DealerTipPopupAction tipAction;
    
    DealerTipPopupShow(DealerTipPopupAction tipAction) {
        this.tipAction = tipAction;
    }
    
    @Override
    public void perform(MessagePopup popup) {
        popup.setModalWithDarkness();
        popup.setShouldPause(true);
        tipAction.tipCallback.scheduler.occurrences.engine.showMessagePopup(popup);
    }
}
