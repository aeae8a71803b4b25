/*
 * Handles a click on an enemy gangster. A targeting gangster opens EnemyDialog2 at once. A
 * flanking one makes the player approach and transact, with an OpenDialogCallback and a fallback
 * that shows a timed dialog. Any other gangster gets no response.
 */
package privabex.engine.client;

import privabex.engine.client.player.Gangster;
import privabex.engine.client.ui.dialog.EnemyDialog2;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;

class GangsterActionHandler
  implements Callback
{
  GangsterActionHandler(MapScreen mapScreen, Gangster gangster)
  {
    this.mapScreen = mapScreen;
    this.gangster = gangster;
  }
  
  @Override
  public void perform()
  {
    if (this.gangster.isTargetingGangster()) {
      new EnemyDialog2(this.gangster).addToScreen();
    } else if (this.gangster.isFlankingGangster()) {
      // Unlike the targeting branch, the dialog here opens through OpenDialogCallback, which turns
      // both characters to face each other and records cash and drugs before showing it.
      this.mapScreen.player.approachAndTransact(this.gangster, true, null, null, null, true, null, new OpenDialogCallback(this), new Callback()
      {
        @Override
        public void perform()
        {
          new TimedDialog(new String(new char[]{(char) (int) Math.abs(77L), (char) (int) Math.abs(111.0), 'v',
                            (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0),
                            (char) (int) Math.abs(108.0), (char) Math.abs(111), (char) (int) Math.abs(115.0), 'e',
                            (char) (int) Math.abs(114.0), '.'})).addToScreen();
        }
      });
    }
  }
  
  MapScreen mapScreen;
  Gangster gangster;
}
