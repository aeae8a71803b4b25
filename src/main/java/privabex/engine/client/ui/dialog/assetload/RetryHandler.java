/*
 * Second-stage check, run from the game loop LoadFailureHandler creates, that ends the wait for
 * the tutorial images. It reads and updates the shared done holder and reaches the callback
 * through the LoadFailureHandler it was given.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;

class RetryHandler implements GameLoop.LoopTask {
	/**
	 * Source of the shared done holder and of the callback.
	 */
	final LoadFailureHandler owner;

	RetryHandler(final LoadFailureHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run(final GameLoop loop) {
		// Images still missing: log it and run the callback anyway, so the caller continues with
		// the placeholder steps. The done flag is set, so images arriving later are ignored.
		if (!owner.holder.getValue()) {
			owner.holder.setValue(true);
			MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(84L), 'u',
					(char) (int) Math.abs(116.0), (char) Math.abs(111), (char) Math.abs(114), 'i', (char) Math.abs(97),
					'l', (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(106.0F),
					(char) Math.abs(111), (char) Math.abs(103), (char) (int) Math.abs(32.0), 'l', 'o',
					(char) Math.abs(97), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(110.0), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
					(char) Math.abs(102), 'a', (char) Math.abs(105), 'l', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0F), '(', 'n', 'o',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(45L), 'C', 'o', (char) (int) Math.abs(99L),
					(char) Math.abs(111), (char) (int) Math.abs(111L), 'n', (char) Math.abs(74), 'S',
					(char) (int) Math.abs(41.0F)}));
			// The flag is already set at this point, as on the onReady path. A late onReady
			// callback therefore returns early and neither applies the images nor runs callback a
			// second time.
			if (owner.callback != null) {
				owner.callback.perform();
			}
			return;
		}
		// Reached when done was already set, either by the onReady callback or by an earlier run
		// of the branch above. Only a message is logged here, and callback is not called again.
		MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(84.0F), (char) Math.abs(117),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(105L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), ' ',
				(char) (int) Math.abs(105L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97L),
				(char) Math.abs(103), 'e', 's', (char) (int) Math.abs(32.0F), (char) Math.abs(108),
				(char) (int) Math.abs(111L), 'a', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(110.0), 'g', ' ', 'r', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(111.0), 'l', (char) (int) Math.abs(118.0F),
				(char) Math.abs(101), (char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(105.0), 't', 's', (char) (int) Math.abs(101.0), 'l',
				(char) (int) Math.abs(102L)}));
	}
}
