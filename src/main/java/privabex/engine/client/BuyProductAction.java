/*
 * Starts a purchase from an enemy gangster. Whether the gangster is its gang's big dealer decides
 * the product, the unit price, the stats key and the allowed quantity range. These go to the
 * player's approachAndTransact call, along with a RefreshAfterPurchase, a PurchaseDialogCallback
 * carrying the values, and a fallback that shows a timed dialog. The unit price is written into
 * the shared ValueHolder, which the purchase dialog and result listener later read back as an
 * Integer, so it has to be set before approachAndTransact runs.
 */
package privabex.engine.client;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.ValueHolder;

class BuyProductAction
  implements Callback
{
  BuyProductAction(MapScreen mapScreen, Gangster gangster, ValueHolder unitPrice)
  {
    this.mapScreen = mapScreen;
    this.gangster = gangster;
    this.unitPrice = unitPrice;
  }
  
  @Override
  public void perform()
  {
    // i and j are the smallest and largest quantity the player may buy; a normal dealer keeps the
    // range 1 to 99.
    int i = 1;
    int j = 99;
    ProductType productType;
    Stats.StatsResource statsResource;
    if (this.gangster.getCharacter().isGangBigDealer())
    {
      productType = ProductType.secondProduct;
      this.unitPrice.value = GameConstants.BATCH_UNIT_PRICE;
      statsResource = Stats.StatsResource.PRODUCTBOUGHTFROMENEMYDEALER_BATCH;
      // Rounds the gang's stock down to whole 20-unit batches, e.g. 67 available gives 60 and 19
      // available gives 0.
      j = (int)Math.floor(this.gangster.getEnemyGangInstance().getGang().getProductAvailableForSale() / 20) * 20;
      i = 20;
    }
    else
    {
      productType = ProductType.firstProduct;
      this.unitPrice.value = GameConstants.SINGLE_UNIT_PRICE;
      statsResource = Stats.StatsResource.PRODUCTBOUGHTFROMENEMYDEALER;
    }
    MapScreen screen = this.mapScreen;
    // Only the big-dealer branch can get here, since 99 is never below 1; with fewer than 20 in
    // stock j is 0, so the gangster speaks an out-of-stock line and no trade starts.
    if (j < i)
    {
      screen.createSpeechBubble(Utterances.pickUtterance(Utterances.outOfStockLines), this.gangster);
      return;
    }
    screen.player.approachAndTransact(this.gangster, true, null, new RefreshAfterPurchase(this), null, true, null, new PurchaseDialogCallback(this, productType, statsResource, i, j), new Callback()
    {
      @Override
      public void perform()
      {
        new TimedDialog(new String(new char[]{(char) (int) Math.abs(77.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(118.0F), (char) Math.abs(101), (char) Math.abs(32),
                        (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(111.0), 's', (char) Math.abs(101),
                        (char) Math.abs(114), '.'})).addToScreen();
      }
    });
  }
  
  MapScreen mapScreen;
  Gangster gangster;
  ValueHolder unitPrice;
}
