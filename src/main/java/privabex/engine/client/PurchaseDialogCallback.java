/*
 * Opens the quantity dialog for a dealer purchase, carrying the product type, stats key and
 * quantity bounds chosen by BuyProductAction. The player's remaining health is compared with the
 * unit price first; if it is lower, a hint is shown and no dialog opens. Otherwise an
 * ItemPurchaseDialog with an overridden header is shown and pauses the game. Its
 * PurchaseResultListener receives the chosen quantity together with the callback passed in here.
 */
package privabex.engine.client;

import privabex.engine.client.domain.ProductType;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;

class PurchaseDialogCallback
  implements CallbackParam<Callback>
{
  PurchaseDialogCallback(BuyProductAction buyAction, ProductType productType, Stats.StatsResource statsResource, int minQuantity, int maxQuantity)
  {
    this.buyAction = buyAction;
    this.productType = productType;
    this.statsResource = statsResource;
    this.minQuantity = minQuantity;
    this.maxQuantity = maxQuantity;
  }
  
  @Override
  public void perform(Callback callback)
  {
    // The unit price was put into the shared holder by BuyProductAction and is unboxed here as an
    // Integer.
    if (this.buyAction.mapScreen.player.getRemainingHealth() < ((Integer)this.buyAction.unitPrice.value).intValue())
    {
      ItemPurchaseDialog.showKillForMoneyHint();
      return;
    }
    // minQuantity and maxQuantity bound the selectable amount, e.g. 20 and 60 for a big dealer
    // whose gang holds 67 units.
    Widget widget = new ItemPurchaseDialog(this.productType, new PurchaseResultListener(this, callback), null, -1, this.minQuantity, this.maxQuantity, null)
    {
      @Override
      protected String getHeaderText()
      {
        return new String(new char[]{(char) (int) Math.abs(77L), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(120.0), (char) (int) Math.abs(46.0F), ' ', (char) Math.abs(97),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F), (char) Math.abs(117),
                        (char) (int) Math.abs(110.0F), (char) Math.abs(116), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), 'a', 'c', 'h', (char) Math.abs(101), 'd',
                        (char) (int) Math.abs(46.0F), ' ', (char) (int) Math.abs(84.0), (char) (int) Math.abs(114L),
                        (char) Math.abs(121), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'g', 'a',
                        (char) (int) Math.abs(105L), 'n', (char) Math.abs(32), (char) (int) Math.abs(108.0), 'a',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114), '.'});
      }
    };
    widget.setPausesGame(true);
    widget.addToScreen();
  }
  
  BuyProductAction buyAction;
  ProductType productType;
  Stats.StatsResource statsResource;
  int minQuantity;
  int maxQuantity;
}
