/*
 * Runs after the charges for an arrest are settled. It first fires the sequence's own completion
 * callback. Then, when the local human was the suspect or a witness, it either sends a mission
 * update or has the map screen reopen. Finally it hands off to ArrestCompleteDelay to run the
 * sequence's next step. All arrest data is reached through the ArrestStart it holds.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class ArrestCompleteCallback implements Callback {
	final ArrestStart start;
	
	ArrestCompleteCallback(ArrestStart start) {
		this.start = start;
	}
	
	@Override
	public void perform() {
		// onComplete is optional; when it is null, the method goes straight to the log and the
		// human check.
		if (start.overlay.sequence.onComplete != null) {
			start.overlay.sequence.onComplete.perform();
		}
		
		Log.debug(new String(new char[]{'S', (char) (int) Math.abs(97.0F), 'v', (char) (int) Math.abs(105.0F), 'n',
			(char) (int) Math.abs(103.0F), ' ', 'a', 'r', (char) (int) Math.abs(114.0F),
			(char) (int) Math.abs(101L), 's', 't', ' ', (char) (int) Math.abs(114L), (char) Math.abs(101),
			(char) Math.abs(115), 'u', 'l', 't', (char) Math.abs(115), (char) (int) Math.abs(32.0F),
			(char) (int) Math.abs(116L), 'o', (char) Math.abs(32), (char) (int) Math.abs(103.0), 'a',
			(char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0), (char) Math.abs(32),
			(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101L)}));
		
		// The update runs only when the human is the suspect or is in the witness list; an arrest
		// involving nobody local skips it.
		if (start.overlay.sequence.suspect.equals(
				start.overlay.sequence.human ) ||
			start.overlay.sequence.witnesses.contains(
				start.overlay.sequence.human
			)
		) {
			// In a multiplayer game the mission update is sent. Otherwise
			// the map screen saves the local game.
			if (MultiplayerManager.getInstance().getCurrentSession(
			) != null) {
				MultiplayerManager.getInstance(
				).sendMissionUpdate(
					MultiplayerManager.getInstance(
					).getCurrentSession(
					),
					null,
					null,
					true
				);
			} else {
				MapScreen.getInstance().openScreen(null, false, true);
			}
		}
		
		// The next step is deferred by 500 through ArrestCompleteDelay, whether or not the human
		// was involved.
		new ArrestCompleteDelay(this).scheduleIn(500);
	}
}
