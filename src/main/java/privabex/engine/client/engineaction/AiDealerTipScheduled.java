/*
 * Deferred step for the buy-offer occurrence, which the scheduler runs with whichever candidate
 * gangster came into view. It logs how long the occurrence waited and resets its tracker. It then
 * either opens the offer on the dealer directly, or gives the visible gangster a tip gossip that
 * leads, through AiDealerTipAction and its popup, to the same offer.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineCoreLoader.RandomOccurrenceTracker;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.sprite.Gossip;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

class AiDealerTipScheduled implements CallbackParam<Gangster> {
    final OccurrenceScheduler scheduler;
    final RandomOccurrenceTracker tracker;
    final Gangster dealer;
    final VoidCallback addGossipToDealer;
    
    AiDealerTipScheduled(OccurrenceScheduler scheduler, RandomOccurrenceTracker tracker, Gangster dealer,
            VoidCallback addGossipToDealer) {
        this.scheduler = scheduler;
        this.tracker = tracker;
        this.dealer = dealer;
        this.addGossipToDealer = addGossipToDealer;
    }
    
    @Override
    public void perform(Gangster gangster) {
        PrivabexEngineCoreLoader.logEvent("Adding random occurrence '" + tracker.getRandomOccurrence().getDescription()
                + "' after " + StringUtil.formatDuration(tracker.getTracker().getElapsedTime()) + " play time");
        tracker.reset();
        
        // If the visible gangster is the dealer himself, no tip is needed. Otherwise the tipster
        // gets a plain Gossip, which the scheduler may still expire by its usual viewport rules.
        if (gangster.equals(dealer)) {
            addGossipToDealer.perform();
        } else {
            gangster.setGossip(new Gossip(gangster, new AiDealerTipAction(this)));
        }
    }
}
