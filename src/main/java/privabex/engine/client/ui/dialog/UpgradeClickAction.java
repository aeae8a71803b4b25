/*
 * Runs when the offered weapon sprite or buy button is hit. With less cash than the cost it shows
 * a timed notice; otherwise it opens the confirmation dialog.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.Callback;

class UpgradeClickAction implements Callback {

	final WeaponChoiceCallback choice;
	
	UpgradeClickAction(WeaponChoiceCallback choice) {
		this.choice = choice;
	}

	@Override
	public void perform() {
        // Cash equal to the cost passes; for example, cash 500 and cost 500 opens the
        // confirmation.
        if (choice.profile.getCash() < choice.cost) {
        	new TimedDialog(
                    new String(new char[]{'N', 'o', 't', ' ', 'e', 'n', 'o', 'u', 'g', 'h', ' ', 'c', 'a', 's', 'h', '!'})
                    , true).addToScreen();
        } else {
            new ConfirmUpgradeDialog(UpgradeClickAction.this, null, (short)50, (short)50).addToScreen();
        }
	}
	
}
