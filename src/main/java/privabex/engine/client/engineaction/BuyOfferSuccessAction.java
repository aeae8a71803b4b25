/*
 * Success step passed to runUpAndDoTransaction. It plays the money sound and makes the dealer say
 * a thank-you line. It floats the sale's cash amount over the player and refreshes the product and
 * cash displays.
 */
package privabex.engine.client.engineaction;

import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.VoidCallback;

class BuyOfferSuccessAction implements VoidCallback {
    final BuyOfferTransactionAction transaction;
    
    BuyOfferSuccessAction(BuyOfferTransactionAction transaction) {
        this.transaction = transaction;
    }
    
    @Override
    public void perform() {
        SoundPlayer.play("sound/fx/money.mp3");
        transaction.tipAction.gossipAction.scheduler.occurrences.engine.showSpeech(
                Utterances.pickUtterance(Utterances.dealThanks),
                transaction.tipAction.gossipAction.dealer);
        transaction.tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().addFloat(
                FloatingBonusType.CASH, transaction.cash);
        transaction.tipAction.gossipAction.scheduler.occurrences.engine.updateDrugs();
        transaction.tipAction.gossipAction.scheduler.occurrences.engine.updateCash();
    }
}
