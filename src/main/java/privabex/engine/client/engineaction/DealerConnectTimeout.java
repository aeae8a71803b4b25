/*
 * Engine action queued alongside the new-dealer pointer. If the dealer still has his gossip once
 * the tracker passes 90000 elapsed, it removes that gossip, clears the dealer's overhead caption
 * and fades out the pointer. This undoes what AddDealerPointerAction set up.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.timer.GametimeTracker;

class DealerConnectTimeout implements PrivabexEngineCore.AdhocEngineAction {
    final AddDealerPointerAction addPointerAction;
    final NavigationPointer pointer;
    private GametimeTracker started;
    
    DealerConnectTimeout(AddDealerPointerAction addPointerAction, NavigationPointer pointer) {
        started = new GametimeTracker(false);
        this.addPointerAction = addPointerAction;
        this.pointer = pointer;
    }
    
    @Override
    public void cycle() {
        // Once past the limit, this block runs on every cycle until isComplete sees the gossip
        // cleared.
        if (started.getElapsedTime() > 90000L) {
            Logger2.debug("Enemy gang dealer connect timed out");
            PrivabexEngineCoreLoader.getInstance().removeGossip(
                    addPointerAction.tipAction.tipCallback.dealer.getGossip());
            addPointerAction.tipAction.tipCallback.dealer.setGossip(null);
            addPointerAction.tipAction.tipCallback.dealer.getOverheadInfo().setCaption(null);
            addPointerAction.tipAction.tipCallback.scheduler.occurrences.engine.fadeOutNavigationPointer(pointer);
        }
    }

    @Override
    public boolean isComplete() {
        // Depends only on the dealer's gossip. DealerRevealedGossip fades the pointer but does not
        // itself clear the gossip, so this action ends either on timeout or when something else
        // clears it.
        return addPointerAction.tipAction.tipCallback.dealer.getGossip() == null;
    }

}
