/*
 * Runs when the player accepts the new-dealer tip popup. It puts a navigation pointer on the
 * tipped dealer, captions the dealer with his name, has the tipster speak the message and queues a
 * timeout. The dealer's new gossip leads to DealerRevealedGossip, which holds the same pointer so
 * it can fade it out. DealerConnectTimeout also holds that pointer and clears everything if the
 * gossip is still there when time runs out.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.engineaction.RandomOccurrences.GossipDontExpireOutsideViewport;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

class AddDealerPointerAction implements VoidCallback {
    final DealerTipPopupAction tipAction;
    final NavigationPointer.PositionProvider positionProvider;
    final String message;
    
    AddDealerPointerAction(DealerTipPopupAction tipAction, NavigationPointer.PositionProvider positionProvider, String message) {
        this.tipAction = tipAction;
        this.positionProvider = positionProvider;
        this.message = message;
    }
    
    @Override
    public void perform() {
        Logger2.debug("Adding pointer to new enemy gang dealer");
        
        // The pointer carries the dealer's name and follows whatever the position provider
        // returns, which is the dealer's anchor.
        final NavigationPointer pointer = new NavigationPointer(tipAction.tipCallback.dealer.getDTO().getName(), positionProvider);
        // GossipDontExpireOutsideViewport is used so the scheduler's expiry pass leaves this
        // gossip alone while the player walks toward a dealer who may be off screen.
        tipAction.tipCallback.dealer.setGossip(new GossipDontExpireOutsideViewport(tipAction.tipCallback.dealer, new DealerRevealedGossip(this, pointer)));
        
        tipAction.tipCallback.scheduler.occurrences.engine.addNavigationPointer(pointer);
        tipAction.tipCallback.dealer.getOverheadInfo().setCaption(tipAction.tipCallback.dealer.getDTO().getName());
        tipAction.tipCallback.scheduler.occurrences.engine.createSpeechBubble(message, tipAction.talker, tipAction.tipCallback.dealer);
        // Queued after the gossip is set, because the timeout counts as complete as soon as the
        // dealer's gossip is null.
        tipAction.tipCallback.scheduler.occurrences.engine.queueAction(new DealerConnectTimeout(this, pointer));
    }
}
