/*
 * Decides how a deferred transaction starts, based on the counterpart's current state. If the
 * counterpart is already transacting, it records this player's centre and schedules a
 * PositionMatchCallback to call perform again. If the counterpart is idle or waiting, it starts
 * the counterpart's transaction first and chains this player's side through
 * ChainedTransactionCallback. Any other state is logged and the request is dropped.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class TransactionStartCallback implements Callback {

	/**
	 * Shared by reference with PositionMatchCallback and ChainedTransactionCallback, which read
	 * self, other, forced and afterwards through it.
	 */
	final DeferredTransaction deferred;
	
	TransactionStartCallback(DeferredTransaction deferred) {
		this.deferred = deferred;
	}

	@Override
	public void perform() {
		if (deferred.other.getCurrentState() instanceof AbstractPlayer.StateTransacting) {
			Log.debug(new String(new char[]{'C', 'o', 'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(101L), 'r', 'p', 'a', (char) (int) Math.abs(114.0), 't',
					(char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(115L), (char) Math.abs(32), 't',
					(char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(115.0), (char) Math.abs(97), 'c', (char) Math.abs(116), (char) Math.abs(105),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(44.0F), ' ',
					(char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(32.0F),
					'b', 'e', (char) (int) Math.abs(102.0F), (char) Math.abs(111), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0), ' ', 't', 'r', (char) (int) Math.abs(97L), 'n',
					(char) (int) Math.abs(115L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(116.0)}));
			
			// retried later only if this player has not moved in the meantime
			Position center = new Position(deferred.self.getCenterPosition());
			// Each retry that still finds the counterpart transacting records the centre again and
			// schedules another check 500 units later.
			new PositionMatchCallback(this, center).scheduleIn(500);
			
		} else if (deferred.other.getCurrentState() instanceof AbstractPlayer.StateIdle
				|| deferred.other.getCurrentState() instanceof AbstractPlayer.StateWaitingForTransaction) {
			Log.debug(new String(new char[]{'S', 't', (char) (int) Math.abs(97L), (char) Math.abs(114),
					(char) (int) Math.abs(116L), (char) Math.abs(105), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103.0), (char) Math.abs(32), 'r', (char) Math.abs(117), 'n',
					(char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0), (char) Math.abs(112),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), 'a',
					(char) Math.abs(110), 's', (char) (int) Math.abs(97.0), (char) Math.abs(99), 't',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n'}));
			
			// The counterpart's transaction is started with self as partner, receiving onSuccess
			// and onFailure and false as the forced flag. Self's own side, with deferred.forced,
			// is left to ChainedTransactionCallback, passed as the second argument.
			try {
				deferred.other.performTransaction(deferred.self, new ChainedTransactionCallback(this),
						deferred.onSuccess, deferred.onFailure, false, null);
				
			} catch (AbstractPlayer.NotValidStateForTransaction e) { }
			
		} else {
			// For any other state, only the state is logged: there is no retry, and none of the
			// deferred callbacks run.
			Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(111L), 'u',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), 'r',
					(char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(114.0F), 't', ' ',
					(char) (int) Math.abs(119L), 'a', 's', ' ', (char) (int) Math.abs(110.0F), (char) Math.abs(111),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
					(char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(114), 'i', (char) (int) Math.abs(103L),
					(char) (int) Math.abs(104.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), 't',
					(char) Math.abs(101), ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
					(char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), 'a',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0),
					(char) Math.abs(110), (char) (int) Math.abs(115.0), 'a', (char) Math.abs(99),
					(char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111L), 'n', ' ', '('})
					+ deferred.other.getCurrentState()
					+ new String(new char[]{(char) (int) Math.abs(41.0F), (char) Math.abs(44), ' ',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(98L), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(110.0F), 'g'}));
		}
	}
}
