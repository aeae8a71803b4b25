/*
 * Follow-up after a dealer purchase: the gangster speaks a line from Utterances.dealThanks, then
 * the map screen is refreshed and then reset, in that order.
 */
package privabex.engine.client;

import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.Callback;

class RefreshAfterPurchase
  implements Callback
{
  RefreshAfterPurchase(BuyProductAction buyAction)
  {
    this.buyAction = buyAction;
  }
  
  @Override
  public void perform()
  {
    SettingsStore.readLong(SoundManager.ambientLoopTrack);
    
    this.buyAction.mapScreen.createSpeechBubble(Utterances.pickUtterance(Utterances.dealThanks), this.buyAction.gangster);
    
    this.buyAction.mapScreen.refresh();
    this.buyAction.mapScreen.reset();
  }
  
  BuyProductAction buyAction;
}
