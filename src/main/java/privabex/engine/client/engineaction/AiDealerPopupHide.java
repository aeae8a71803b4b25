/*
 * When the buy-offer tip popup is closed, runs the scheduled callback that puts the buy-offer
 * gossip on the dealer.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.util.VoidCallback;

class AiDealerPopupHide implements VoidCallback {
    final AiDealerPopupShow popupShow;
    
    AiDealerPopupHide(AiDealerPopupShow popupShow) {
        this.popupShow = popupShow;
    }
    
    @Override
    public void perform() {
        popupShow.tipAction.scheduled.addGossipToDealer.perform();
    }
}
