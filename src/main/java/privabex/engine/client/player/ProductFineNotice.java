/*
 * Shows the product part of a fine as a floating PRODUCT icon over the fined player, negated so a
 * fine of 2 shows -2; FineSchedule runs it after any cash notice and only for amounts above zero.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.util.w.ScheduledTask;

class ProductFineNotice extends ScheduledTask {
	final FineSchedule schedule;
	
	ProductFineNotice(FineSchedule schedule) {
		this.schedule = schedule;
	}
	
	@Override
	public void onTick() {
		MapScreen.getInstance().addDrawable(
			new FloatingBonusIcon(
				schedule.charge.player,
				FloatingBonusType.PRODUCT,
				-schedule.charge.productAmount
			)
		);
	}
}
