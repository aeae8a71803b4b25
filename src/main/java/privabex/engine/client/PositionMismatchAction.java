/*
 * Hide handler for the enemy dialog that checks whether the gangster's cash or drugs changed while
 * the dialog was open; only then does it log a debug line and run the follow-up callback it was
 * given.
 */
package privabex.engine.client;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class PositionMismatchAction
  implements Callback
{
  /**
   * level holds the cash and count holds the drug amount that OpenDialogCallback captured just
   * before the dialog appeared.
   */
  PositionMismatchAction(OpenDialogCallback dialogCallback, int level, int count, Callback nextAction)
  {
    this.dialogCallback = dialogCallback;
    this.expectedLevel = level;
    this.expectedCount = count;
    this.nextAction = nextAction;
  }
  
  @Override
  public void perform()
  {
    // Either value differing counts as a change. E.g. captured cash 100 and drugs 5, then cash 80
    // afterwards, triggers the follow-up even though drugs are still 5. If both match, closing the
    // dialog does nothing further.
    if ((this.expectedLevel != this.dialogCallback.actionHandler.gangster.getCharacter().getCash()) || (this.expectedCount != this.dialogCallback.actionHandler.gangster.getCharacter().getDrugs()))
    {
      Log.debug(new String(new char[]{'P', (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(102L), 'o',
                    (char) (int) Math.abs(114L), 'm', 'i', 'n', (char) (int) Math.abs(103L), (char) Math.abs(32), 't',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(97), 'n', (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0), 'a', (char) Math.abs(110), (char) Math.abs(105), (char) Math.abs(109),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'o',
                    (char) (int) Math.abs(110.0F), ' ', 'a', (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(113.0F), (char) (int) Math.abs(117.0), 'i',
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(105.0F),
                    (char) Math.abs(97), 'l', (char) (int) Math.abs(111L), 'g', (char) Math.abs(32),
                    (char) Math.abs(99), (char) (int) Math.abs(108L), (char) Math.abs(111), (char) (int) Math.abs(115L),
                    'e'}));
      
      // nextAction is the callback that approachAndTransact handed to OpenDialogCallback.perform.
      this.nextAction.perform();
    }
  }
  
  OpenDialogCallback dialogCallback;
  int expectedLevel;
  int expectedCount;
  Callback nextAction;
}
