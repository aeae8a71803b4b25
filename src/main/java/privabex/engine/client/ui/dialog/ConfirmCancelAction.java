/*
 * Cancel-button callback for the upgrade confirmation: it only removes that confirmation dialog,
 * so no cash or weapon is changed.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.Callback;

class ConfirmCancelAction implements Callback {

	final ConfirmUpgradeDialog confirmUpgrade;
	
	ConfirmCancelAction(ConfirmUpgradeDialog confirmUpgrade) {
		this.confirmUpgrade = confirmUpgrade;
	}

	@Override
	public void perform() {
		confirmUpgrade.removeFromScreen();
	}
	
}
