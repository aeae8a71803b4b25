/*
 * Click action for a tip gossip placed on a gang member other than the dealer. It records the
 * click and builds an OK-only message popup with the dealer's image, name and a "connect with
 * dealer" line, anchored to the dealer's position.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.MessagePopup;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

class AiDealerTipAction implements VoidCallback {
    final AiDealerTipScheduled scheduled;
    
    AiDealerTipAction(AiDealerTipScheduled scheduled) {
        this.scheduled = scheduled;
    }
    
    @Override
    public void perform() {
        Stats.trackDetail(Stats.StatsResource.GOSSIP_CLICKED, "AI gang dealer buy offer tip");
        
        AiDealerPositionProvider positionProvider = new AiDealerPositionProvider(this);
        String message = Utterances.getUtteranceGossipConnectWithGangDealer(scheduled.dealer.getDTO().getName());
        HorizontalContainer content = new HorizontalContainer(new TextElement(message));
        // The popup is not stored here. It is shown through the AiDealerPopupShow callback, and
        // closing it adds the buy-offer gossip to the dealer.
        new MessagePopup(scheduled.dealer.getDTO().getImage(), scheduled.dealer.getDTO().getName(),
                positionProvider, null, MessagePopup.okOnly, (short) 50, false,
                new AiDealerPopupShow(this), content);
    }
}
