/*
 * Retries a transaction start that found the counterpart busy. On each tick it compares the
 * player's current centre with the position recorded when the retry was scheduled, and it reruns
 * the start only when the two are equal.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

class PositionMatchCallback extends ScheduledTask {
	final TransactionStartCallback start;
	final Position target;
	
	PositionMatchCallback(TransactionStartCallback start, Position target) {
		this.start = start;
		this.target = target;
	}
		
	@Override
	public void onTick() {
		// When the positions differ, this method does nothing and schedules nothing, so the
		// pending transaction is dropped from this path.
		if (start.deferred.self.getCenterPosition().equals(target)) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(121.0), (char) (int) Math.abs(105.0F), 'n', 'g', (char) (int) Math.abs(32.0),
					't', (char) (int) Math.abs(114L), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), 'i',
					'o', 'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 'g',
					(char) (int) Math.abs(97.0F), 'i', (char) (int) Math.abs(110.0F)}));
			// Rerunning the start checks the counterpart's state again, and it may schedule
			// another PositionMatchCallback if the counterpart is still transacting.
			start.perform();
		}
	}
}
