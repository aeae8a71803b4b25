/*
 * Click action for the gossip on the newly found dealer. It marks the character as a dealer,
 * adjusts the gang's relationship by 20 and fades out the navigation pointer. It then shows a
 * popup explaining the dealer, and closing that popup opens the dealer's context menu.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

class DealerRevealedGossip implements VoidCallback {
    final AddDealerPointerAction addPointerAction;
    final NavigationPointer pointer;
    
    DealerRevealedGossip(AddDealerPointerAction addPointerAction, NavigationPointer pointer) {
        this.addPointerAction = addPointerAction;
        this.pointer = pointer;
    }
    
    @Override
    public void perform() {
        Stats.trackDetail(Stats.StatsResource.GOSSIP_CLICKED, "New gang dealer revealed");

        // The scheduler checks this flag. Afterwards it no longer counts the gang as lacking a
        // dealer, and it can choose this gangster for buy offers.
        addPointerAction.tipAction.tipCallback.dealer.getDTO().setDealer(true);
        addPointerAction.tipAction.tipCallback.dealer.getGang().getRelationship().adjust(20f);
        addPointerAction.tipAction.tipCallback.scheduler.occurrences.engine.fadeOutNavigationPointer(pointer);
        VerticalContainer container = new VerticalContainer();
        container.add(new TextElement("Buy and sell larger quantities from this dealer."));
        container.setAlignmentVertical(20);
        // The third argument, a position provider in the tip popups, is null here. The last flag
        // is true here, while both tip popups pass false.
        new MessagePopup(addPointerAction.tipAction.tipCallback.dealer.getDTO().getImage(),
                addPointerAction.tipAction.tipCallback.dealer.getDTO().getName(), null, null,
                MessagePopup.okOnly, (short) 50, true, new DealerRevealedPopupShow(this), container);
    }
}
