/*
 * Scheduled task that, when it fires, drops a floating PRODUCT bonus of the bought quantity on the
 * player, reaching the map screen through the listener, dialog callback and buy action chain.
 */
package privabex.engine.client;

import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.util.w.ScheduledTask;

class FloatingBonusTask
  extends ScheduledTask
{
  FloatingBonusTask(PurchaseResultListener resultListener, int quantity)
  {
    this.resultListener = resultListener;
    this.quantity = quantity;
  }
  
  @Override
  public void onTick()
  {
    this.resultListener.dialogCallback.buyAction.mapScreen.getPlayer().dropBonus(FloatingBonusType.PRODUCT, this.quantity);
  }
  
  PurchaseResultListener resultListener;
  int quantity;
}
