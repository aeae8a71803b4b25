/*
 * Deferred step for the dealer-reveal occurrence, run by the scheduler with whichever candidate
 * gangster came into view. It logs how long the occurrence waited and resets its tracker. It then
 * gives the visible gangster a plain Gossip whose click opens the tip popup about the chosen
 * dealer.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineCoreLoader.RandomOccurrenceTracker;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.sprite.Gossip;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.StringUtil;

class DealerTipCallback implements CallbackParam<Gangster> {
    final OccurrenceScheduler scheduler;
    final RandomOccurrenceTracker tracker;
    final Gangster dealer;
    
    DealerTipCallback(OccurrenceScheduler scheduler, RandomOccurrenceTracker tracker, Gangster dealer) {
        this.scheduler = scheduler;
        this.tracker = tracker;
        this.dealer = dealer;
    }
    
    @Override
    public void perform(Gangster gangster) {
        PrivabexEngineCoreLoader.logEvent("Adding random occurrence '" + tracker.getRandomOccurrence().getDescription()
                 + "' after " + StringUtil.formatDuration(tracker.getTracker()
                          .getElapsedTime()) + " play time");
        tracker.reset();

        // The visible gangster becomes the talker, separate from the dealer field. The later
        // speech bubble therefore comes from the tipster while the pointer targets the dealer.
        gangster.setGossip(new Gossip(gangster, new DealerTipPopupAction(this, gangster)));
    }
}
