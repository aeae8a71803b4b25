/*
 * Staggers a fine's notices. The cash icon shows at startDelay and the product icon 1200 later, or
 * at startDelay when there is no cash; e.g. startDelay 300 gives 300 and 1500. Amounts of zero or
 * below show no icon.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.w.ScheduledTask;

class FineSchedule extends ScheduledTask {
	final FineCharge charge;
	
	FineSchedule(FineCharge charges) {
		this.charge = charges;
	}
	
	@Override
	public void onTick() {
		int totalDelay = charge.startDelay;
		
		if (charge.cashAmount > 0) {
			new CashFineNotice(this).scheduleIn(totalDelay);
			totalDelay += 1200;
		}
		
		if (charge.productAmount > 0) {
			new ProductFineNotice(this).scheduleIn(totalDelay);
		}
	}
}
