/*
 * Engine action that drives gossip and random occurrences. Each perform call goes through guards:
 * tutorial, active fights, busy vehicle, multiplayer session, a 1000 throttle, and a suspended or
 * blocked game. Only then does it submit the OccurrenceScheduler task to the worker pool, where at
 * most one occurrence is queued per run. The two static RandomOccurrence instances are the keys
 * the scheduler uses to look up occurrence trackers.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.Gossip;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.worker.WorkerTask;

public class RandomOccurrences extends EngineAction {
    /**
     * Returns 0 in 90% of cases, otherwise a value in [0, 0.5). The scheduler multiplies the
     * reveal interval by any nonzero value, with a floor of 300000. For example, a factor of 0.3
     * turns an interval of 3000000 into 900000.
     */
    public static RandomOccurrence dealerRevealOccurrence = new RandomOccurrence() {
        @Override
        public float randomizeTimerShorteningFactor() {
            return (float) (Math.random() >= 0.1 ? 0 : Math.random() * 0.5);
        }

        @Override
        public String getDescription() {
            return "AI gang dealer reveal";
        }
    };
    
    /**
     * Returns 0 half the time, otherwise a value in [0, 0.75). For buy offers, the shortened
     * interval has a floor of 1.2E06 until the player has dealt with an enemy dealer, and no floor
     * afterwards.
     */
    public static RandomOccurrence dealerBuyOfferOccurrence = new RandomOccurrence() {
        @Override
        public float randomizeTimerShorteningFactor() {
            return (float) (Math.random() >= 0.5 ? 0 : Math.random() * 0.75);
        }

        @Override
        public String getDescription() {
            return "AI gang dealer buy offer (100)";
        }
    };
    
    /**
     * Limits how often the scheduler task is submitted. The scheduler applies its own 5000
     * throttle on top of this.
     */
    private Throttle occurrenceThrottle = new Throttle(1000);
    private WorkerTask gossipAction;
    PrivabexEngineCore engine;

    public RandomOccurrences(PrivabexEngineCore engine) {
        super("Manage gossip/random occurrences");
        // The scheduler is wrapped once into a worker task and reused on every submission. Its
        // perform is synchronized, so overlapping runs of the task wait for one another.
        gossipAction = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new OccurrenceScheduler(this));
        this.engine = engine;
    }

    @Override
    public void perform() {
        if (PrivabexEngineCore.shouldShowTutorial()) {
            return;
        }

        if (!engine.getPlayer().getFights().isEmpty()) {
            return;
        }

        if (engine.getPlayer().getVehicle() != null && engine.getPlayer().getVehicle().isBusy()) {
            return;
        }

        // Checked before the throttle, so none of these early exits reach the throttle check.
        if (MultiplayerManager.getInstance().getCurrentSession() != null) {
            // don't show gossip in multiplayer
            return;
        }

        if (!occurrenceThrottle.isElapsed()) {
            return;
        }

        if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !PrivabexEngineCoreLoader.getInstance().isBlocked()) {
            PrivabexEngineCoreLoader.getInstance().getEnvironment().getWorkers().execute(gossipAction);
        }
    }

    /**
     * Gossip that is not expired when its owner leaves the minimap or viewport.
     */
    static class GossipDontExpireOutsideViewport extends Gossip {
        /**
         * The scheduler's expiry pass skips any gossip of this type through an instanceof check.
         * It stays until code such as BuyOfferTimeout or DealerConnectTimeout clears it.
         */
        public GossipDontExpireOutsideViewport(AbstractPlayer gossiper, VoidCallback callback) {
            super(gossiper, callback);
        }
    }
    
    public static abstract class RandomOccurrence {
        /**
         * The private constructor means only code inside RandomOccurrences, such as the two
         * anonymous instances above, can create occurrences.
         */
        private RandomOccurrence() {
            
        }
        
        /**
         * The scheduler treats 0 as "no shortening" and applies only values above 0.
         */
        public abstract float randomizeTimerShorteningFactor();
        
        public abstract String getDescription();
    }
}
