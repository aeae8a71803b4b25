/*
 * When run for a gangster, it shows a FloatingLabel with AssetInfo.OPTION_ONE over that gangster.
 * It then schedules a RespectBonusTask with scheduleIn(1000), which later shows the respect icon
 * carrying this amount.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.AssetInfo;
import privabex.engine.client.bonus.FloatingLabel;
import privabex.engine.client.util.CallbackParam;

class RespectBonusCallback implements CallbackParam<AbstractPlayer> {
	final int amount;

	RespectBonusCallback(HumanPlayer player, int amount) {
		this.amount = amount;
	}

	@Override
	public void perform(final AbstractPlayer gangster) {
		MapScreen.getInstance().addDrawable(
				new FloatingLabel(gangster, AssetInfo.OPTION_ONE));
		new RespectBonusTask(RespectBonusCallback.this, gangster)
				.scheduleIn(1000);
	}
}
