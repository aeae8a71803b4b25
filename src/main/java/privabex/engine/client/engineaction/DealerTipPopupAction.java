package privabex.engine.client.engineaction;

import privabex.engine.client.player.Gangster;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

/**
 * Click action for the new-dealer tip gossip. It records the click and builds an Accept/Decline
 * popup anchored to the dealer, with a message naming him. Accepting hands the same position
 * provider and message to AddDealerPointerAction, which adds the pointer and speech bubble.
 */
class DealerTipPopupAction implements VoidCallback {
    final DealerTipCallback tipCallback;
    final Gangster talker;
    
    DealerTipPopupAction(DealerTipCallback tipCallback, Gangster talker) {
        this.tipCallback = tipCallback;
        this.talker = talker;
    }
    
    @Override
    public void perform() {
        Stats.trackDetail(Stats.StatsResource.GOSSIP_CLICKED, "New gang dealer tip");
        
        DealerPositionProvider positionProvider = new DealerPositionProvider(this);
        String message = Utterances.getUtteranceGossipConnectWithGangDealer(tipCallback.dealer.getDTO().getName());
        // Decline has a null callback, so declining adds no pointer and no gossip on the dealer.
        MessagePopup.Buttons buttons = new MessagePopup.Buttons(true, true, "Accept", "Decline",
                new AddDealerPointerAction(this, positionProvider, message), null);
        HorizontalContainer content = new HorizontalContainer(new TextElement(message));
        new MessagePopup(tipCallback.dealer.getDTO().getImage(), tipCallback.dealer.getDTO().getName(),
                positionProvider, null, buttons, (short) 50, false,
                new DealerTipPopupShow(this), content);
    }
}
