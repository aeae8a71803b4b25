/*
 * Delayed task that BuyOfferDealPopup.onDecline schedules. When it runs, the dealer adds a refusal
 * line as speech and the engine sends the returned message to the player.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.timer.DelayedTask;

class BuyOfferDeclineDelay extends DelayedTask
{
    final BuyOfferDealPopup dealPopup;
    
    BuyOfferDeclineDelay(BuyOfferDealPopup dealPopup) {
        super();
        this.dealPopup = dealPopup;
    }
    
    public void doRun()
    {
        PrivabexEngineCore.getInstance().sendPlayerMessage(
                dealPopup.dealShow.transaction.tipAction.gossipAction.dealer.addSpeechAndGetCometMessage(
                        Utterances.refusals));
    }
}
