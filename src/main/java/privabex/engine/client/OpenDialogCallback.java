package privabex.engine.client;

import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.EnemyDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

/**
 * Opens the enemy dialog for the gangster and hands the callback it receives to the dialog's hide
 * handler.
 */
class OpenDialogCallback
  implements CallbackParam<Callback>
{
  OpenDialogCallback(GangsterActionHandler actionHandler)
  {
    this.actionHandler = actionHandler;
  }
  
  @Override
  public void perform(Callback callback)
  {
    this.actionHandler.gangster.faceTowards(this.actionHandler.mapScreen.getPlayer());
    this.actionHandler.mapScreen.getPlayer().faceTowards(this.actionHandler.gangster);
    // Drugs (count) and cash (level) are captured before the dialog appears so the hide handler can detect a
    // change. The constructor takes them in (level, count) order.
    int i = this.actionHandler.gangster.getCharacter().getDrugs();
    int j = this.actionHandler.gangster.getCharacter().getCash();
    Widget widget = new EnemyDialog(this.actionHandler.gangster);
    widget.setHideCallback(new PositionMismatchAction(this, j, i, callback));
    widget.addToScreen();
  }
  
  GangsterActionHandler actionHandler;
}
