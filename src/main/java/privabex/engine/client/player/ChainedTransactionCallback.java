/*
 * Passed to the counterpart's performTransaction as its callback; when run, it starts this
 * player's side of the transaction against the counterpart if the player has no vehicle, and then
 * runs the afterwards callback.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;

class ChainedTransactionCallback implements Callback {
	
	final TransactionStartCallback start;
	
	ChainedTransactionCallback(TransactionStartCallback onSuccess) {
		this.start = onSuccess;
	}
	
	@Override
	public void perform() {
		if (start.deferred.self.getVehicle() == null) {
			try {
				start.deferred.self.performTransaction(start.deferred.other, null, null, null, 
						start.deferred.forced, null);
				
			} catch (AbstractPlayer.NotValidStateForTransaction e) {
				
			}
		}
		// afterwards runs in every case: when the player is in a vehicle, and when its transaction
		// throws NotValidStateForTransaction.
		if (start.deferred.afterwards != null) {
			start.deferred.afterwards.perform();
		}
	}
}
