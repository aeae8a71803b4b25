/*
 * Scheduled task that, on firing, adds a floating respect icon to the map screen over the reward
 * task's player, using the respect amount stored on that task.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Shows a floating respect bonus for the recipient.
 */
class RespectBonusAction extends ScheduledTask
{
	public void onTick()
	{
		MapScreen.getInstance().addDrawable(new FloatingBonusIcon(task.player, FloatingBonusType.RESPECT,
				task.respect));
	}

	RespectBonusAction(BonusRewardTask task)
	{
		this.task = task;
	}

	private final BonusRewardTask task;
}
