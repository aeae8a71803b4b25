/*
 * Scheduled task that, when it ticks, adds a FloatingBonusIcon of type RESPECT above the player it
 * was built with, showing the amount from its RespectBonusCallback.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.util.w.ScheduledTask;

class RespectBonusTask extends ScheduledTask {

	final AbstractPlayer player;
	/**
	 * Read only for its amount.
	 */
	final RespectBonusCallback callback;

	RespectBonusTask(RespectBonusCallback callback, AbstractPlayer player) {
		this.callback = callback;
		this.player = player;
	}

	@Override
	public void onTick() {
		MapScreen
				.getInstance()
				.addDrawable(
						new FloatingBonusIcon(player,
								FloatingBonusType.RESPECT, callback.amount));

	}

}
