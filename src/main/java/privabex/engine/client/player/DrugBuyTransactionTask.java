/*
 * Transaction step of a buy. It asks the pedestrian to perform the transaction with the gangster,
 * passing DrugBuyPaymentTask as the follow-up that pays out. If performTransaction throws
 * NotValidStateForTransaction, it logs the pedestrian's current state and the exception. A
 * pedestrian that is not panicked then gets a speech bubble and its original route, and it
 * switches to route following unless it is already doing so.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class DrugBuyTransactionTask implements Callback {
	final DrugBuyAction action;

	DrugBuyTransactionTask(DrugBuyAction action) {
		this.action = action;
	}

	@Override
	public void perform() {
		try {
			// The two nulls and the false flag are passed as they are; only the payment callback
			// is supplied.
			action.callback.pedestrian
					.performTransaction(action.callback.gangster,
							null, null,
							new DrugBuyPaymentTask(this), false, null);
		} catch (AbstractPlayer.NotValidStateForTransaction e) {
			Log.debug(new String(new char[] {'P', 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), 's', 't',
				'r', (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F),
				(char) Math.abs(32), 'n', (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(32), 'v', 'a',
				(char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(115.0F),
				(char) Math.abs(116), 'a', (char) Math.abs(116), 'e', (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), ' ', (char) (int) Math.abs(115.0F),
				(char) Math.abs(116), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(116.0F), ' ', 't', (char) (int) Math.abs(114.0), 'a',
				(char) (int) Math.abs(110.0), 's', 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(105L), (char) Math.abs(111), (char) (int) Math.abs(110L), ' ',
				(char) Math.abs(115), (char) (int) Math.abs(101.0F), 'q', 'u', (char) (int) Math.abs(101.0), 'n',
				'c', 'e', (char) Math.abs(44), (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(114L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'n',
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), (char) Math.abs(115),
				(char) Math.abs(116), (char) (int) Math.abs(97L), (char) Math.abs(116), (char) (int) Math.abs(101L),
				' ', '=', ' ' })
					+ action.callback.pedestrian.getCurrentState()
					+ new String(new char[] {(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0) })
					+ e);
			// Same recovery as the failure branch of DrugBuyAction: panicked pedestrians are left
			// alone.
			if (action.callback.pedestrian.isPanicked() == false) {
				MapScreen.getInstance().createSpeechBubble(new String(
						new char[] {(char) (int) Math.abs(63.0) }), action.callback.pedestrian);

				action.callback.pedestrian
						.setRoute(action.route.originalRoute);


				// move on to original route if not already set
				if (!(action.callback.pedestrian.getCurrentState() instanceof AI.AIStateFollowingPedestrianRoute)) {
					// Checking the state first keeps a pedestrian already following its route from
					// being moved into a fresh route-following state.
					action.callback.pedestrian
							.transitionTo(new AI.AIStateFollowingPedestrianRoute(
									action.callback.pedestrian));
				}
			}
		}
	}
}
