/*
 * Completes the purchase when OK is pressed in the upgrade confirmation. Cash is checked a second
 * time here, and too little shows a timed notice while the confirmation stays open. Otherwise the
 * enemy's character gets the new weapon and that weapon's worker accuracy, the cost is charged, a
 * stats entry is logged and UpgradeDoneAction is queued to run after load.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

class ConfirmYesAction implements Callback {

	final ConfirmUpgradeDialog confirmUpgrade;
	
	ConfirmYesAction(ConfirmUpgradeDialog confirmUpgrade) {
		this.confirmUpgrade = confirmUpgrade;
	}
	
	@Override
	public void perform() {

		int cash = confirmUpgrade.upgradeClick.choice.profile.getCash();
		if (cash < confirmUpgrade.upgradeClick.choice.cost) {
			new TimedDialog(
                    new String(new char[]{'N', 'o', 't', ' ', 'e', 'n', 'o', 'u', 'g', 'h', ' ', 'c', 'a', 's', 'h', '!'})
                    , true).addToScreen();
		} else {
            confirmUpgrade.upgradeClick.choice.enemyInfo.enemy.getCharacter().setWeapon(confirmUpgrade.upgradeClick.choice.type);
            // adjustStat gets the negated cost; for example, an upgrade costing 500 passes -500.
            MapScreen.getInstance().getPlayer().adjustStat(-confirmUpgrade.upgradeClick.choice.cost);
            
            confirmUpgrade.upgradeClick.choice.enemyInfo.enemy.getCharacter().setAccuracyPercent(confirmUpgrade.upgradeClick.choice.type.
                    getAccuracyWorker());

            Stats.logResourceDetail(Stats.StatsResource.WORKER_SOLDIER_UPGRADED, " - " + confirmUpgrade.upgradeClick.choice.type.getName());
            MapScreen.getInstance().runAfterLoad(new UpgradeDoneAction(ConfirmYesAction.this));
		}
	}
	
}
