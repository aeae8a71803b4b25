/*
 * Final step of a buy. It first puts the pedestrian back on the original route, even if no payment
 * follows. If the gangster is not a leader, or is a leader with positive cash, the gangster drops
 * cash with PAYMENT_BONUS, and a leader also has its payment collected by the pedestrian.
 */
package privabex.engine.client.player;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.util.Callback;

class DrugBuyPaymentTask implements Callback {
	final DrugBuyTransactionTask task;

	DrugBuyPaymentTask(DrugBuyTransactionTask task) {
		this.task = task;
	}

	@Override
	public void perform() {
		task.action.callback.pedestrian.setRoute(task.action.route.originalRoute);

		if (task.action.callback.gangster
				.isLeaderGangster() == false
				|| task.action.callback.gangster
						.getCharacter()
						.getCash() > 0) {
			// A leader pays at most its cash: with cash 30 and payout 50 it drops 30. A non-leader
			// drops the full payout.
			task.action.callback.gangster.dropCash(
					GameConstants.PAYMENT_BONUS,
					task.action.callback.gangster
							.isLeaderGangster() ? Math
							.min(task.action.callback.gangster
									.getCharacter()
									.getCash(),
									task.action.callback.pedestrian.payout)
							: task.action.callback.pedestrian.payout);

			if (task.action.callback.gangster
					.isLeaderGangster()) {
				task.action.callback.pedestrian
						.collectDrugPayment(task.action.callback.gangster);
			}
		}
	}
}
