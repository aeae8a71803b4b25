/*
 * Applies a chosen purchase quantity. It records a stats entry, credits the player's drugs,
 * updates the gangster and its gang, schedules a floating bonus and updates hint cookies, then
 * runs the follow-up callback last.
 */
package privabex.engine.client;

import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPurchaseDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;

class PurchaseResultListener
  implements ItemPurchaseDialog.QuantityCallback
{
  PurchaseResultListener(PurchaseDialogCallback dialogCallback, Callback callback)
  {
    this.dialogCallback = dialogCallback;
    this.callback = callback;
  }
  
  @Override
  public void onQuantitySelected(int quantity)
  {
    // The detail string is attached only while the player has a vehicle; otherwise null is passed.
    Stats.logResourceDetail(this.dialogCallback.statsResource, this.dialogCallback.buyAction.mapScreen.player.getVehicle() != null ? new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(45.0), ' ',
                (char) (int) Math.abs(102.0), (char) Math.abs(114), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L), 'i',
                'c', (char) (int) Math.abs(108.0F), 'e'}) : null);
    
    // Total cost is unit price times quantity, e.g. 40 units at 10 each gives 400.
    int i = ((Integer)this.dialogCallback.buyAction.unitPrice.value).intValue() * quantity;
    this.dialogCallback.buyAction.mapScreen.player.getCharacter().setDrugs(this.dialogCallback.buyAction.mapScreen.player.getCharacter().getDrugs() + quantity);
    
    this.dialogCallback.buyAction.gangster.setSuspended(true);
    // Hostility changes only when the gangster belongs to an enemy gang instance; big dealers use
    // the batch action and others the single action, each with the bought quantity.
    if (this.dialogCallback.buyAction.gangster.getEnemyGangInstance() != null)
    {
      EnemyGangInstance.EnemyGangRelationshipAction relationshipAction = this.dialogCallback.buyAction.gangster.getCharacter().isGangBigDealer() ? EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_BATCH : EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_BUY_PRODUCT_SINGLE;
      this.dialogCallback.buyAction.mapScreen.map.changeGangHostility(this.dialogCallback.buyAction.gangster.getEnemyGangInstance(), relationshipAction, quantity);
    }
    if (this.dialogCallback.buyAction.gangster.getCharacter().isGangBigDealer()) {
      // A big-dealer sale lowers the gang's stock, so the next BuyProductAction computes a smaller
      // batch ceiling, e.g. 67 minus 40 leaves 27, which allows at most 20.
      this.dialogCallback.buyAction.gangster.getEnemyGangInstance().getGang().setProductAvailableForSale(this.dialogCallback.buyAction.gangster.getEnemyGangInstance().getGang().getProductAvailableForSale() - quantity);
    }
    // The gangster drops the total cost computed above as cash.
    this.dialogCallback.buyAction.gangster.dropCash(i);
    
    // The product bonus appears only after a delay of 1500, through FloatingBonusTask.
    new FloatingBonusTask(this, quantity).scheduleIn(1500);
    
    // Marks the buy-from-dealer hint as seen and clears the drug panel hint cookie.
    CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_BUYPRODUCTFROMDEALER, Boolean.TRUE.toString());
    CookiesUtil.clearCookie(CookiesUtil.EngineCookie.COOKIE_HINT_DRUGPANEL);
    
    this.callback.perform();
  }
  
  PurchaseDialogCallback dialogCallback;
  Callback callback;
}
