/*
 * Deal dialog for selling a batch of product to an enemy gang dealer. Accepting checks stock and
 * whether the offer is still open, then clears the offer, moves product and cash, and shifts the
 * gang's hostility. It then closes the dialog and runs the start callback. Declining closes the
 * dialog and, after a short delay, makes the dealer voice a refusal.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.ui.dialog.DealPopup;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

class BuyOfferDealPopup extends DealPopup {
    final BuyOfferDealShow dealShow;
    final VoidCallback startCallback;
    
    BuyOfferDealPopup(BuyOfferDealShow dealShow, TargetInfo talkingTo, String title, Buyable item,
            int batchSize,
            int unitValue, String unitSingular, VoidCallback startCallback) {
        super(talkingTo, title, item, batchSize, unitValue, unitSingular);
        this.dealShow = dealShow;
        this.startCallback = startCallback;
    }
    
    @Override
    protected void onAccept() {
        int available = dealShow.transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().getState().getProduct();
        
        // transaction.amount is in single units, 100 per pack, so a 3-pack offer needs at least
        // 300 product on hand.
        if (available < dealShow.transaction.amount) {
            new QuickMessageDialog("Not enough product!", true).show();
            return;
        }
        
        // The offer stored on the dealer acts as a guard. Both this method and BuyOfferTimeout set
        // it to null, so an accept after either of those does nothing.
        if (dealShow.transaction.tipAction.gossipAction.dealer.getGangDealerBuyOffer() == null) {
            // offer already taken
            return;
        }
        dealShow.transaction.tipAction.gossipAction.dealer.setGangDealerBuyOffer(null);

        Stats.track(Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH);
        dealShow.transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().getState().setProduct(
                dealShow.transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().getState().getProduct() - dealShow.transaction.amount);
        dealShow.transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().addCash(dealShow.transaction.cash);
        // The gang passed is the dealer's own gang, so the relationship change applies to the gang
        // that made the offer.
        dealShow.transaction.tipAction.gossipAction.scheduler.occurrences.engine.getMap().changeGangHostility(
                dealShow.transaction.tipAction.gossipAction.dealer.getGang(), EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_SELL_PRODUCT_BATCH, 1);
        
        hideDialog();
        
        // startCallback comes from runUpAndDoTransaction via BuyOfferDealShow. It runs only after
        // product, cash and hostility have changed and the dialog is hidden.
        startCallback.perform();
    }

    @Override
    protected void onDecline() {
        Stats.track(Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH_DECLINE);
        
        hideDialog();
        
        // The decline reply is scheduled rather than spoken at once, so the refusal appears after
        // the dialog has been hidden.
        new BuyOfferDeclineDelay(this).schedule(200);

    }

}
