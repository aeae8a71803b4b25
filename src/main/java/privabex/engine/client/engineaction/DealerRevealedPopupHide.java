/*
 * When the dealer-revealed popup closes, opens the engine's context menu for that dealer so the
 * player can deal with him right away.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.util.VoidCallback;

class DealerRevealedPopupHide implements VoidCallback {
    final DealerRevealedPopupShow popupShow;
    
    DealerRevealedPopupHide(DealerRevealedPopupShow popupShow) {
        this.popupShow = popupShow;
    }
    
    @Override
    public void perform() {
        popupShow.revealed.addPointerAction.tipAction.tipCallback.scheduler.occurrences.engine.showContextMenu(
                popupShow.revealed.addPointerAction.tipAction.tipCallback.dealer);
    }
}
