/*
 * Shows the cash part of a fine as a floating CASH icon over the fined player, with the amount
 * negated, e.g. a fine of 50 shows -50; FineSchedule schedules it only for amounts above zero.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.util.w.ScheduledTask;

class CashFineNotice extends ScheduledTask {
	final FineSchedule schedule;
	
	CashFineNotice(FineSchedule schedule) {
		this.schedule = schedule;
	}
	
	@Override
	public void onTick() {
		MapScreen.getInstance().addDrawable(
			new FloatingBonusIcon(
				schedule.charge.player,
				FloatingBonusType.CASH,
				-schedule.charge.cashAmount
			)
		);
	}
}
