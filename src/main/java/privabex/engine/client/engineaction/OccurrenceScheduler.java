package privabex.engine.client.engineaction;

import static privabex.engine.client.engineaction.RandomOccurrences.dealerBuyOfferOccurrence;
import static privabex.engine.client.engineaction.RandomOccurrences.dealerRevealOccurrence;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineCoreLoader.RandomOccurrenceTracker;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.EnemyGangInstance.EnemyGangRelationshipAction;
import privabex.engine.client.engineaction.RandomOccurrences.GossipDontExpireOutsideViewport;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

/**
 * Worker callback that queues at most one random occurrence per run. On later runs it waits for
 * one of the chosen candidates to walk into view before attaching it.
 */
class OccurrenceScheduler implements VoidCallback {
    Throttle throttle;
    private List<AbstractPlayer> candidates;
    final RandomOccurrences occurrences;

    OccurrenceScheduler(RandomOccurrences occurrences) {
        this.occurrences = occurrences;
        throttle = new Throttle(5000);
        candidates = new ArrayList<AbstractPlayer>();
    }

    private CallbackParam<Gangster> gossipWaitingToShow;
    private List<AbstractPlayer> gossipWaitingToShowCandidates;
    private GametimeTracker gossipWaitingToShowStarted;
    /** When true, a random occurrence can expire but still get rescheduled immediately. */
    private boolean gossipQuickRequeue;

    /**
     * Synchronized because the same instance serves every worker run, and the pending fields are
     * always read and cleared together.
     */
    @Override
    public synchronized void perform() {
        // While a gossip is pending, nothing new is scheduled; each run shows it, expires it, or
        // returns and retries.
        if (gossipWaitingToShow != null) {
            // Don't wait around forever for a character to walk into view; discard it if too much time has elapsed:
            if (gossipWaitingToShowStarted.getElapsedTime() > 1000 * 60) {
                Logger2.debug("Expiring queued gossip");
                gossipWaitingToShow = null;
                gossipWaitingToShowStarted = null;
                gossipWaitingToShowCandidates = null;
                // Lets the next run bypass both the 5000 throttle and the occurrence intervals, so
                // the expired occurrence is tried again at once.
                gossipQuickRequeue = true;
            } else {
                // First pass: prefer gangsters without a home position that are inside the viewport rect:
                for (AbstractPlayer character : gossipWaitingToShowCandidates) {
                    if (character instanceof Gangster) {
                        Gangster gangster = ((Gangster) character);
                        
                        if (gangster.getHomePosition() == null) {
                            Rectangle viewportRect = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                            RectangleMutable characterRect = new RectangleMutable(character.getPositionRectangle());
                            // Expanding by the character's width means a character only qualifies
                            // when it sits inside the viewport with that much margin.
                            characterRect.expand(character.getWidth());
                            if (viewportRect.contains(characterRect)) {
                                Logger2.debug("Adding gossip for character [" + character + "]");
                                
                                gossipWaitingToShow.perform(gangster);
                                gossipWaitingToShow = null;
                                gossipWaitingToShowStarted = null;
                                gossipWaitingToShowCandidates = null;
                                // Shown successfully, so the next occurrence waits for the normal
                                // throttle and intervals again.
                                gossipQuickRequeue = false;
                                
                                // only do one gossip at a time
                                return;
                            }
                        }
                    }
                }
                
                // Second pass: now look for any character inside the viewport rect:
                for (AbstractPlayer character : gossipWaitingToShowCandidates) {
                    Rectangle viewportRect = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                    RectangleMutable characterRect = new RectangleMutable(character.getPositionRectangle());
                    characterRect.expand(character.getWidth());
                    if (viewportRect.contains(characterRect)) {
                        Logger2.debug("Adding gossip for character [" + character + "]");
                        // The cast holds because both candidate loops below add only Gangster
                        // members.
                        gossipWaitingToShow.perform((Gangster) character);
                        gossipWaitingToShow = null;
                        gossipWaitingToShowStarted = null;
                        gossipWaitingToShowCandidates = null;
                        gossipQuickRequeue = false;
                        
                        // only do one gossip at a time
                        return;
                    }
                }
                
                // Still no new gossip; retry on the next cycle
                return;
            }
        }

        // A normal run proceeds only when the 5000 throttle passes; a quick requeue proceeds
        // regardless.
        if (!throttle.isElapsed() && !gossipQuickRequeue) {
            return;
        }
        
        // Check for an existing gossip popup that needs to be removed
        
        AbstractPlayer existingGossiper = null;
        // Only one gossip is shown at a time, so find any AI or remote player that already carries
        // one.
        for (AI character : occurrences.engine.getMap().getAIs()) {
            if (character.getGossip() != null) {
                existingGossiper = character;
                break;
            }
        }

        if (existingGossiper == null) {
            search: for (RemotePlayerAbstract character : occurrences.engine.getMap().getRemotePlayers().values()) {
                if (character.getGossip() != null) {
                    existingGossiper = character;
                    break search;
                }
            }
        }
        
        // Gossip of the non-expiring type is left alone here; its own timeout action removes it.
        if (existingGossiper != null && !(existingGossiper.getGossip() instanceof GossipDontExpireOutsideViewport)) {
            // Expire when the owner is off the minimap, or is off the viewport and the gossip has
            // been shown for more than 60000.
            if (!occurrences.engine.intersectsMiniMapRect(existingGossiper.getPositionRectangle())
                    || (!occurrences.engine.intersectsViewportRect(existingGossiper.getPositionRectangle()) && existingGossiper.getGossip().getShownTimestamp().getElapsedTime() > 60000)) {
                Logger2.debug("Expiring gossip from character [" + existingGossiper + "]");
                
                // don't show conversation if outside view
                PrivabexEngineCoreLoader.getInstance().removeGossip(existingGossiper.getGossip());
                existingGossiper.setGossip(null);
                existingGossiper = null;
            }
        }
        
        if (existingGossiper != null) {
            // an existing gossip is still showing
            return;
        }

        // Emptied once per run. Each gang either returns after adding candidates or adds none, so
        // every gang starts with an empty list.
        candidates.clear();
        
        // *********************************************************************************************************
        // tracking for new enemy dealer
        // *********************************************************************************************************
        
        if (occurrences.engine.getPlayer().getState().getProgress() >= GameConstants.DISABLE_POLICE_UNTIL_TUTORIAL_COMPLETE) {
            
            // we look for an alert to add for each enemy gang
            for (EnemyGangInstance enemyGangInstance : occurrences.engine.getMap().getEnemyGangs()) {

                // The threshold is 50 once the player has dealt with an enemy dealer. Otherwise it
                // is 50 + 20 × the single-product buy effect percent; for example, an effect of
                // 0.5 gives 60.
                float disableMoneyAlertThreshold = (occurrences.engine.getPlayer().getState().hasDealtWithEnemyDealer() ? 50
                        : 50 - (-1
                                * EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_SINGLE.getEffectPercent()
                                * 20));
                if (enemyGangInstance.getRelationship().getValue() > disableMoneyAlertThreshold) {
                    // skip gangs whose relationship value is above the threshold
                    continue;
                }

                // A reveal is only offered for gangs that have no dealer among their members yet.
                boolean enemyFound = false;
                for (Gangster gangster : enemyGangInstance.getMembers(false)) {
                    if (gangster.getDTO().isDealer()) {
                        enemyFound = true;
                        break;
                    }
                }

                if (!enemyFound) {
                    // the higher the gang's relationship value, the longer the interval between
                    // "new enemy gang dealer" alerts
                    
                    RandomOccurrenceTracker randomOccurrenceTracker = PrivabexEngineCoreLoader.getInstance().getRandomOccurrenceTracker(dealerRevealOccurrence);
                    if (!gossipQuickRequeue) {
                        // 300000 + 6900000 × value / 50: a relationship of 0 gives 300000, 25
                        // gives 3750000, and 50 gives 7200000.
                        long interval = Math.round(300000L + 6900000L * (enemyGangInstance.getRelationship().getValue() / 50.0f));
                        if (randomOccurrenceTracker.getRandomShortening() > 0.0f) {
                            // Shortening scales the interval but never below 300000; for example,
                            // 7200000 × 0.4 = 2880000.
                            interval = Math.round(Math.max(300000.0f, interval * randomOccurrenceTracker.getRandomShortening()));
                        }
                        // A quick requeue skips the interval test entirely.
                        if (randomOccurrenceTracker.getTracker().getElapsedTime() < interval) {
                            continue;
                        }
                    }

                    Gangster dealer = null;
                    // The first member of the leader's group other than the leader becomes the
                    // dealer to reveal.
                    search2: for (AbstractPlayer candidate : enemyGangInstance.getLeader().getGroup().getPlayers()) {
                        if (candidate.equals(enemyGangInstance.getLeader())) {
                            // skip ringleader
                            continue;
                        }
                        
                        dealer = (Gangster) candidate;
                        break search2;
                    }
                    
                    // This is reached when the leader's group has no other members.
                    if (dealer == null) {
                        // no eligible dealer for this gang
                        continue;
                    }
                    
                    // Tip givers are members outside the dealer's group, at least 800 from him, on
                    // the minimap, yet currently off-screen.
                    for (Gangster gangster : enemyGangInstance.getMembers(true)) {
                        if (gangster.equals(dealer)) {
                            continue;
                        }
                        
                        if (StringUtil.nullSafeEquals(gangster.getGroup(), dealer.getGroup())
                                || GeometryUtil.distance(gangster.getFootPosition(), dealer.getFootPosition()) < 800) {
                            // don't consider adding extra dealers close to the selected dealer, or in his
                            // group right now:
                            continue;
                        }
                        
                        if (!occurrences.engine.intersectsMiniMapRect(gangster.getPositionRectangle())) {
                            // don't consider adding extra dealers outside the minimap rect at all
                            continue;
                        }

                        if (!occurrences.engine.intersectsViewportRect(gangster.getPositionRectangleTargetableArea())) {
                            // only consider characters not currently visible in the viewport
                            candidates.add(gangster);
                        }
                    }
                    
                    if (candidates.isEmpty()) {
                        // if no spawn candidates available, skip this occurrence
                        continue;
                    }
                    
                    Logger2.debug("Adding gossip for new gang dealer for gang [" + enemyGangInstance + "], candidates = " + candidates.size());
                    
                    // Copied because candidates is cleared and refilled on later runs.
                    gossipWaitingToShowCandidates = new ArrayList<>(candidates);

                    // Starts the 60000 window for a candidate to come into view.
                    gossipWaitingToShowStarted = new GametimeTracker(false);
                    gossipWaitingToShow = new DealerTipCallback(this, randomOccurrenceTracker, dealer);

                    // just add one new occurrence at a time
                    return;
                }
            }
        }

        // *********************************************************************************************************
        // tracking for enemy gang batch buyer
        // *********************************************************************************************************

        // only add "gang buys product batch" gossip if we are out of the tutorial:
        if (occurrences.engine.getPlayer().getState().getProgress() >= GameConstants.DISABLE_POLICE_UNTIL_TUTORIAL_COMPLETE) {
            // we look for an alert to add for each enemy gang
            for (EnemyGangInstance enemyGangInstance : occurrences.engine.getMap().getEnemyGangs()) {
                // A fixed threshold of 50 applies here, unlike the reveal threshold above.
                if (enemyGangInstance.getRelationship().getValue() > 50) {
                    // skip gangs whose relationship value is above the threshold
                    continue;
                }

                Gangster dealer = null;
                // A buy offer needs a gang member that is already marked as a dealer.
                for (Gangster gangster : enemyGangInstance.getMembers(false)) {
                    if (gangster.getDTO().isDealer()) {
                        dealer = gangster;
                        break;
                    }
                }

                if (dealer != null) {
                    // the higher the gang's relationship value, the longer the interval between
                    // "gang buys product" alerts

                    RandomOccurrenceTracker randomOccurrenceTracker = PrivabexEngineCoreLoader.getInstance().getRandomOccurrenceTracker(dealerBuyOfferOccurrence);

                    if (!gossipQuickRequeue) {
                        // With a past deal, max is 3600000 and min is 600000; without one, max is
                        // 7200000 and min is 1200000.
                        long intervalMax = Math.round(7.2E06 * (occurrences.engine.getPlayer().getState().hasDealtWithEnemyDealer() ? 0.5 : 1.0));
                        long intervalMin = Math.round(600000 * (occurrences.engine.getPlayer().getState().hasDealtWithEnemyDealer() ? 1 : 2));
                        // min + (max - min) × value / 50; for example, with no past deal and value
                        // 25: 1200000 + 6000000 × 0.5 = 4200000.
                        long interval = Math.round(intervalMin + (intervalMax - intervalMin) * (enemyGangInstance.getRelationship().getValue() / 50.0f));
                        if (randomOccurrenceTracker.getRandomShortening() > 0.0f) {
                            // The floor after shortening is 1200000 until the player has dealt
                            // with an enemy dealer, and 0 after that.
                            interval = Math.round(Math.max(occurrences.engine.getPlayer().getState().hasDealtWithEnemyDealer() ? 0.0f : 1.2E06f,
                                    interval * randomOccurrenceTracker.getRandomShortening()));
                        }
                        if (randomOccurrenceTracker.getTracker().getElapsedTime() < interval) {
                            continue;
                        }
                    }

                    for (Gangster gangster : enemyGangInstance.getMembers(true)) {
                        // Unlike the reveal, the dealer himself passes this test and can be a
                        // candidate; AiDealerTipScheduled then attaches the offer to him directly.
                        if (!gangster.equals(dealer)
                                && (StringUtil.nullSafeEquals(gangster.getGroup(), dealer.getGroup())
                                || GeometryUtil.distance(gangster.getFootPosition(), dealer.getFootPosition()) < 800)) {
                            // don't consider other gangsters close to the selected dealer, or in his group
                            continue;
                        }

                        if (!occurrences.engine.intersectsMiniMapRect(gangster.getPositionRectangle())) {
                            // don't consider adding extra dealers outside the minimap rect at all
                            continue;
                        }

                        if (!occurrences.engine.intersectsViewportRect(gangster.getPositionRectangleTargetableArea())) {
                            // only consider characters not currently visible in the viewport
                            candidates.add(gangster);
                        }
                    }
                    
                    if (candidates.isEmpty()) {
                        // if no spawn candidates available, skip this occurrence
                        continue;
                    }
                    
                    // Built now, but only run once a candidate is in view, directly or after the
                    // tip popup closes.
                    BuyOfferGossipAction gossipAction = new BuyOfferGossipAction(this, dealer, enemyGangInstance);
                    
                    gossipWaitingToShowCandidates = new ArrayList<>(candidates);

                    gossipWaitingToShowStarted = new GametimeTracker(false);
                    gossipWaitingToShow = new AiDealerTipScheduled(this, randomOccurrenceTracker, dealer, gossipAction);

                    // just add one new occurrence at a time
                    return;
                }
            }
        }
    }
}
