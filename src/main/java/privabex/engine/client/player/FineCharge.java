/*
 * Applies one fine to a player. The cash and product amounts are taken from the human's stats only
 * when that player is the local human. The follow-up callback and the floating notices run for any
 * player. The notices go through FineSchedule 500 after the charge, which then staggers them from
 * startDelay.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

final class FineCharge implements Callback {
	final AbstractPlayer player;
	final HumanPlayer human;
	final int cashAmount;
	final int productAmount;
	final Callback onDone;
	/**
	 * Extra delay before the first notice, counted from when FineSchedule ticks.
	 */
	final int startDelay;
	
	FineCharge(AbstractPlayer player, HumanPlayer human, int cashAmount,
			int productAmount, Callback onDone, int startDelay) {
		this.player = player;
		this.human = human;
		this.cashAmount = cashAmount;
		this.productAmount = productAmount;
		this.onDone = onDone;
		this.startDelay = startDelay;
	}
	
	@Override
	public void perform() {
		// A fine on another player changes nothing locally; it only gets notices.
		if (player.equals(human)) {
			// Logs a char-array text followed by the human's remaining health and the profile's
			// drug count, taken before the deduction.
			Log.debug(
				new String(new char[]{(char) (int) Math.abs(68.0), (char) Math.abs(101), 'd', 'u', (char) Math.abs(99),
					't', 'i', 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), (char) Math.abs(115),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0), 'e',
					(char) (int) Math.abs(100L), (char) Math.abs(32), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(115.0), (char) Math.abs(115), 'e', (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0), 'c', 'u',
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(110.0),
					't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(121L), 'e', (char) (int) Math.abs(114L), ' ', 'c',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(47L),
					(char) (int) Math.abs(112.0F), (char) Math.abs(114), (char) (int) Math.abs(111.0), 'd', 'u', 'c',
					(char) (int) Math.abs(116L), ' ', '=', (char) (int) Math.abs(32.0F)}) +
				human.getRemainingHealth() +
				new String(new char[]{(char) (int) Math.abs(47.0)}) +
				human.getProfile().getDrugs() +
				new String(new char[]{(char) (int) Math.abs(41L)}));
			
			// adjustStat receives the negated cash amount, so a fine of 50 passes -50.
			human.adjustStat(-cashAmount);
			// The new count is the current count minus productAmount, e.g. 5 minus 2 gives 3; no
			// lower bound is applied in this line.
			human.getCharacter().setDrugs(
				human.getCharacter().getDrugs() - productAmount
			);
		}
		
		// onDone is optional and runs before the notices are scheduled.
		if (onDone != null) {
			onDone.perform();
		}
		
		new FineSchedule(this).scheduleIn(500);
	}
}
