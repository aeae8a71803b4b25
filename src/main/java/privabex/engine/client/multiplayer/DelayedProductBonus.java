/*
 * Scheduled task that, when it fires, shows the product amount of its sell transaction as a
 * floating bonus over that transaction's seller.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.util.w.ScheduledTask;

class DelayedProductBonus extends ScheduledTask
{
	public void onTick()
	{
		task.remotePlayer.dropBonus(FloatingBonusType.PRODUCT, task.transaction.getDealProduct());
	}

	DelayedProductBonus(SellTransactionTask task)
	{
		this.task = task;
	}

	private final SellTransactionTask task;
}
