package privabex.engine.client.engineaction;

import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.util.VoidCallback;

/**
 * Walks the player up to the dealer and opens the deal dialog; the far-away case only shows a
 * hint.
 */
class BuyOfferTransactionAction implements VoidCallback {
    final BuyOfferTipAction tipAction;
    final int cash;
    final int amountHundredPacks;
    final int amount;

    /**
     * @param cash cash received
     * @param amountHundredPacks amount of product sold, in packs of 100
     * @param amount amount of product sold, in single units
     */
    BuyOfferTransactionAction(BuyOfferTipAction tipAction, int cash, int amountHundredPacks, int amount) {
        this.tipAction = tipAction;
        this.cash = cash;
        this.amountHundredPacks = amountHundredPacks;
        this.amount = amount;
    }

    @Override
    public void perform() {
        tipAction.gossipAction.scheduler.occurrences.engine.getPlayer().runUpAndDoTransaction(tipAction.gossipAction.dealer,
                true, null,
                new BuyOfferSuccessAction(this),
                null,
                true,
                null,
                new BuyOfferDealShow(this),
                // callback for situation where player is far from the character
                new VoidCallback() {

                    @Override
                    public void perform() {
                        new QuickMessageDialog("Move closer.").show();
                    }

            });
    }
}
