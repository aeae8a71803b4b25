/*
 * Click action for the buy-offer gossip. It sizes a random batch from the gang's member count,
 * prices it, stores the transaction on the dealer as the open offer, and starts it at once.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

class BuyOfferTipAction implements VoidCallback {
    final BuyOfferGossipAction gossipAction;
    
    BuyOfferTipAction(BuyOfferGossipAction gossipAction) {
        this.gossipAction = gossipAction;
    }
    
    @Override
    public void perform() {
        Stats.trackDetail(Stats.StatsResource.GOSSIP_CLICKED, "Gang dealer purchase offer");
        
        // Packs = max(1, round(members × 0.2)) × max(1, round(random × 5)). For example, 12
        // members gives round(2.4) = 2, and a random value of 0.7 gives round(3.5) = 4, so the
        // batch is 8 packs. The second factor ranges from 1 to 5.
        int amount = (int) (Math.max(1, Math.round((float) gossipAction.gang.getMembers(false).length
                * 20.0F / 100f))
                * Math.max(1L, Math.round(Math.random() * 5.0)));
        int cash = amount * GameConstants.GANG_ENEMY_DEALER_BUYOFFER_VALUE_EACH;
        int amountCharlie = amount * 100;
        
        VoidCallback transaction = new BuyOfferTransactionAction(this, cash, amount,
                amountCharlie);
        // The transaction is stored before it runs so that the deal popup can detect a taken or
        // expired offer by finding this field null.
        gossipAction.dealer.setGangDealerBuyOffer(transaction);
        transaction.perform();
    }
}
