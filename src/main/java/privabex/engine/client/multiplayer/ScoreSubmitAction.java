/*
 * Scheduled task that, on firing, adds a floating bonus icon over the reward task's player. The
 * icon type comes from the mission state, and the amount is the mission index, scaled for one
 * product type.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.util.w.ScheduledTask;

class ScoreSubmitAction extends ScheduledTask
{
	public void onTick()
	{
		//Amounts of the productBonus type are shown multiplied by 100
		final int originalProductAmount = task.mission.getIndex() * (task.mission.getState().equals(ProductType.productBonus)?100:1);

		// For example, an index of 3 with productBonus state shows 300, and any other state shows
		// 3.
		MapScreen.getInstance().addDrawable(new FloatingBonusIcon(task.player, task.mission.getState().getBonusType(),
				originalProductAmount));
	}

	ScoreSubmitAction(BonusRewardTask task)
	{
		this.task = task;
	}

	private final BonusRewardTask task;
}
