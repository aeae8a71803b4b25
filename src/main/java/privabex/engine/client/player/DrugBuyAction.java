/*
 * Completion callback of a DrugBuyRoute that decides whether a buy can happen once the pedestrian
 * arrives. A buy needs a living gangster, a pedestrian within nearRange + 25 of it, and a gangster
 * that is either not a leader or has positive cash. If all hold and the pedestrian is not
 * panicked, it starts a transaction, with DealerApproachTask as the approach step and
 * DrugBuyTransactionTask as the next step. Both tasks keep this action to reach the callback and
 * route. If the checks fail, it logs, and a pedestrian that is not panicked shows a speech bubble
 * and goes back to its original route.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class DrugBuyAction implements Callback {
	/**
	 * Supplies the pedestrian and gangster that each later task in the chain reads through this
	 * action.
	 */
	final DrugPurchaseCallback callback;

	/**
	 * Its originalRoute is where the pedestrian is sent after a failed check, a failed transaction
	 * or a payment.
	 */
	final Pedestrian.DrugBuyRoute route;

	DrugBuyAction(DrugPurchaseCallback callback,
			Pedestrian.DrugBuyRoute route) {
		this.callback = callback;
		this.route = route;
	}

	@Override
	public void perform() {
		// If nearRange were 50, a pedestrian 70 units from the gangster would pass the range check
		// and one 80 units away would fail. A leader with zero cash fails even when in range.
		if (callback.gangster.isDead() == false
				&& GeometryUtil.distance(callback.pedestrian.getX(),
						callback.pedestrian.getY(),
						callback.gangster.getX(),
						callback.gangster.getY()) <= Pedestrian.nearRange
								+ 25
						&& (callback.gangster.isLeaderGangster() == false
								|| callback.gangster.getCharacter()
										.getCash() > 0)) {
			// A panicked pedestrian that passed the checks only logs here; no transaction, speech
			// bubble or route change follows.
			if (callback.pedestrian.getCurrentState() instanceof AI.AIStatePanicked) {
				Log.debug(new String(new char[] {'R', (char) Math.abs(101), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(101.0F), (char) Math.abs(100),
					(char) (int) Math.abs(32.0F), 'e', 'n', 'd', (char) Math.abs(32), (char) (int) Math.abs(111L),
					(char) Math.abs(102), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
					(char) Math.abs(114), 'u', 'g', (char) (int) Math.abs(32.0F), 'b', 'u', 'y',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
					'i', 'n', (char) Math.abs(32), (char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(110L),
					'i', (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(100.0F), ' ', 's', (char) (int) Math.abs(116L), 'a', 't',
					(char) (int) Math.abs(101.0F), (char) Math.abs(44), (char) (int) Math.abs(32.0), 's',
					(char) (int) Math.abs(107.0), 'i', 'p', (char) Math.abs(112), 'i', 'n',
					(char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
					(char) Math.abs(114), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110L) }));
			} else {

				Callback action =
						new DealerApproachTask(this);

				Callback transactionTask =
						new DrugBuyTransactionTask(this);
				// Only DrugBuyTransactionTask goes on to DrugBuyPaymentTask, so payment is reached
				// through this transaction callback.
				callback.pedestrian.startTransaction(
						callback.gangster, action,
						transactionTask, true, null);
			}
		} else {
			// Reached for a dead gangster, a pedestrian out of range, or a leader with no cash;
			// the log includes the pedestrian's coordinates.
			Log.debug(new String(new char[] {(char) (int) Math.abs(67.0F), (char) (int) Math.abs(111.0), (char) Math.abs(109),
				(char) Math.abs(112), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(100.0), (char) Math.abs(101), 'a', 'l', (char) (int) Math.abs(101.0F),
				(char) Math.abs(114), (char) (int) Math.abs(32.0F), '(' })
					+ callback.pedestrian.getX()
					+ new String(new char[] {(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0) })
					+ callback.pedestrian.getY()
					+ new String(new char[] {')', (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(98L), (char) (int) Math.abs(117L), (char) Math.abs(116), ' ',
				(char) (int) Math.abs(100L), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(108),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(105L), (char) Math.abs(115), ' ', 'e', 'i', (char) Math.abs(116),
				(char) (int) Math.abs(104.0), 'e', 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
				(char) Math.abs(117), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(111.0), (char) Math.abs(102), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0), (char) (int) Math.abs(101L), (char) Math.abs(32),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), (char) Math.abs(32),
				(char) Math.abs(100), 'e', (char) Math.abs(97), 'd', ',', (char) (int) Math.abs(32L), 's',
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(105L), 'p', 'p', (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110L), (char) Math.abs(103), (char) (int) Math.abs(32.0F),
				(char) Math.abs(116), 'r', (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), 's', 'a',
				(char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) Math.abs(111),
				(char) (int) Math.abs(110L) }));

			// A panicked pedestrian keeps whatever route and state it already has.
			if (callback.pedestrian.isPanicked() == false) {
				MapScreen.getInstance()
						.createSpeechBubble(new String(new char[] {(char) (int) Math.abs(63.0) }),
								callback.pedestrian);

				// no transaction was performed, move on to original route
				callback.pedestrian
						.setRoute(route.originalRoute);

				// move on to original route if not already set
				if (!(callback.pedestrian.getCurrentState() instanceof AI.AIStateFollowingPedestrianRoute)) {
					callback.pedestrian
							.transitionTo(new AI.AIStateFollowingPedestrianRoute(callback.pedestrian));
				}
			}
		}
	}
}
