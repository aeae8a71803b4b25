/*
 * Engine action polled on each cycle to withdraw an unanswered buy offer. Once its tracker reports
 * more than 360000 elapsed, it removes the dealer's gossip from the engine, clears it and drops
 * the pending offer.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.timer.GametimeTracker;

class BuyOfferTimeout implements PrivabexEngineCore.AdhocEngineAction {
    final BuyOfferGossipAction gossipAction;
    private GametimeTracker started;
    
    BuyOfferTimeout(BuyOfferGossipAction gossipAction) {
        // The tracker is created with the action, so elapsed time counts from when the buy-offer
        // gossip was set.
        started = new GametimeTracker(false);
        this.gossipAction = gossipAction;
    }
    
    @Override
    public void cycle() {
        if (started.getElapsedTime() > 360000L) {
            Logger2.debug("Enemy gang dealer buy offer timed out");
            Stats.track(Stats.StatsResource.PRODUCTSOLDTOENEMYDEALER_BATCH_TIMEDOUT);
            PrivabexEngineCoreLoader.getInstance().removeGossip(
                    gossipAction.dealer.getGossip());
            gossipAction.dealer.setGossip(null);
            gossipAction.dealer.setGangDealerBuyOffer(null);
        }
    }

    @Override
    public boolean isComplete() {
        // Both fields must be null. An accept clears only the offer, so after a sale the action
        // stays queued until the gossip is gone as well.
        return gossipAction.dealer.getGossip() == null && gossipAction.dealer.getGangDealerBuyOffer() == null;
    }

}
