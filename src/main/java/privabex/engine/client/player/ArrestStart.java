/*
 * Starts the actual arrest, at most once per instance. It holsters a remote officer's weapon. It
 * then hands the suspect, witnesses, charges, fines, severity and level to Police.settleCharges,
 * together with an ArrestCompleteCallback for the next stage.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class ArrestStart implements Callback {
	final ArrestOverlay overlay;
	
	/**
	 * Guards against the several triggers that can call perform(): RouteArrestDone,
	 * ArrestOverlayTimeout and ArrestOverlayRetry. For example, a route that ends at 7000 starts
	 * the arrest then, and the retry at 10000 finds started set and returns.
	 */
	private boolean started;
	
	ArrestStart(ArrestOverlay overlay) {
		this.overlay = overlay;
	}
	
	@Override
	public void perform() {
		if (started) {
			return;
		}
		
		// Set before any other work, so a call made while settleCharges runs also returns early.
		started = true;
		
		Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', 'm', (char) (int) Math.abs(112.0F),
			(char) Math.abs(108), (char) (int) Math.abs(101.0), 't', 'i', (char) (int) Math.abs(110.0F), 'g',
			(char) Math.abs(32), 'a', (char) (int) Math.abs(114.0F), (char) Math.abs(114), 'e',
			(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'a', 'f',
			(char) (int) Math.abs(116L), 'e', (char) Math.abs(114), ' ', (char) (int) Math.abs(40.0),
			(char) Math.abs(97), (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(101.0F),
			(char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(116.0F), (char) Math.abs(105),
			(char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) Math.abs(116),
			(char) (int) Math.abs(111.0F), ')', ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(117.0F),
			(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), 'u', 'p', (char) Math.abs(32),
			(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0),
			(char) Math.abs(115), (char) (int) Math.abs(117.0F), 's', 'p', (char) Math.abs(101), 'c',
			(char) (int) Math.abs(116.0F)}));
		
		AbstractPlayer officer = overlay.sequence.officer;
		// Only a RemoteEnemy officer holsters; other officer types go straight to settlement.
		if (officer instanceof RemoteEnemy) {
			RemoteEnemy remote = (RemoteEnemy)officer;
			remote.holsterWeapon(false);
		}
		
		// The callback keeps this instance so later stages can reach the sequence through overlay.
		ArrestCompleteCallback cb = new ArrestCompleteCallback(this);
		
		Police.settleCharges(
			overlay.sequence.suspect,
			overlay.sequence.witnesses,
			overlay.sequence.charges,
			overlay.sequence.cashFine,
			overlay.sequence.productFine,
			overlay.sequence.severity,
			overlay.sequence.level,
			cb
		);
	}
}
