/*
 * Runs with a start callback once the transaction flow reaches the deal step. It turns the dealer
 * and the player to face each other, then opens a game-pausing BuyOfferDealPopup for this offer.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

class BuyOfferDealShow implements CallbackParam<VoidCallback> {
    final BuyOfferTransactionAction transaction;
    
    BuyOfferDealShow(BuyOfferTransactionAction transaction) {
        this.transaction = transaction;
    }
    
    @Override
    public void perform(VoidCallback startCallback) {
        BuyOfferGossipAction gossipAction = transaction.tipAction.gossipAction;
        
        // make the dealer and the player face each other
        gossipAction.dealer.setOrientation(gossipAction.scheduler.occurrences.engine.getPlayer());
        transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().setOrientation(gossipAction.dealer);
        
        // The dialog uses the pack count and GANG_ENEMY_DEALER_BUYOFFER_VALUE_EACH per pack, the
        // same factors BuyOfferTipAction multiplied to get the cash. The start callback is passed
        // on and runs only after a successful accept.
        Dialog dialog = new BuyOfferDealPopup(this, null, gossipAction.dealer.getDTO().getName(), Buyable.PRODUCT_DEAL,
                transaction.amountHundredPacks, GameConstants.GANG_ENEMY_DEALER_BUYOFFER_VALUE_EACH,
                Buyable.PRODUCT_DEAL.getName(), startCallback);
        dialog.setShouldPause(true);
        dialog.show();
    }
}
