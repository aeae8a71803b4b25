/*
 * Runs after a purchase, through MapScreen.runAfterLoad. It closes both the confirmation and the
 * enemy dialog, shows a timed success notice and sets the enemy's spoken reply to happen. In
 * multiplayer games it also opens a share dialog whose message depends on the weapon bought.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.integration.facebook.share.FacebookShareDialog;
import privabex.engine.client.util.Callback;

class UpgradeDoneAction implements Callback {

	final ConfirmYesAction confirmYes;
	
	UpgradeDoneAction(ConfirmYesAction confirmYes) {
		this.confirmYes = confirmYes;
	}
	
	@Override
	public void perform() {
		confirmYes.confirmUpgrade.removeFromScreen();
		confirmYes.confirmUpgrade.upgradeClick.choice.enemyInfo.enemyDialog.removeFromScreen();
		new TimedDialog(
            new String(new char[]{'S', 'o', 'l', 'd', 'i', 'e', 'r', ' ', 'u', 'p', 'g', 'r', 'a', 'd', 'e', 'd', '!'})
            , true).addToScreen();
		// EnemyDialog2.onHide reads this flag to make the enemy speak, then clears it.
		confirmYes.confirmUpgrade.upgradeClick.choice.enemyInfo.enemyDialog.rewardPending = true;
		
		if (MapScreen.getInstance().isMultiplayer()) {
			Widget dialog = null;
			if (confirmYes.confirmUpgrade.upgradeClick.choice.type.equals(WeaponType.SHOTGUN)) {
				dialog = new FacebookShareDialog(new FacebookPromptMessage.DefaultMessageC(), MapScreen.getInstance().getPlayer());
			} else if (confirmYes.confirmUpgrade.upgradeClick.choice.type.equals(WeaponType.MACHINEGUN)) {
				dialog = new FacebookShareDialog(new FacebookPromptMessage.DefaultMessageB(), MapScreen.getInstance().getPlayer());
			} else {
				// Any weapon other than a shotgun or machine gun gets no share prompt, and
				// returning here keeps addToScreen from being called on a null dialog.
				return;
			}
			dialog.addToScreen();
		}
	}
	
}
