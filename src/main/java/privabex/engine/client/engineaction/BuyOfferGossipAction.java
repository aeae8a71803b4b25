/*
 * Opens a buy offer on an enemy dealer. The dealer gets a clickable gossip that stays even when
 * off screen, and clicking it runs BuyOfferTipAction. BuyOfferTimeout is queued so the offer is
 * withdrawn if nobody acts on it.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.engineaction.RandomOccurrences.GossipDontExpireOutsideViewport;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.VoidCallback;

class BuyOfferGossipAction implements VoidCallback {
    final OccurrenceScheduler scheduler;
    final Gangster dealer;
    final EnemyGangInstance gang;
    
    BuyOfferGossipAction(OccurrenceScheduler scheduler, Gangster dealer, EnemyGangInstance gang) {
        this.scheduler = scheduler;
        this.dealer = dealer;
        this.gang = gang;
    }
    
    @Override
    public void perform() {
        // add tip action
        dealer.setGossip(new GossipDontExpireOutsideViewport(dealer,
                new BuyOfferTipAction(this)));
        
        // Queued after the gossip is set, because the timeout treats the offer as finished once
        // the gossip and the buy offer are both null.
        scheduler.occurrences.engine.queueAction(new BuyOfferTimeout(this));
    }
}
