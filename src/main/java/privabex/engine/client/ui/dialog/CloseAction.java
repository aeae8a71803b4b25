/*
 * Button callback that closes the enemy dialog of the given EnemyInfoAction by removing it from
 * the screen.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.util.Callback;

class CloseAction implements Callback {

	final EnemyInfoAction enemyInfo;
	
	CloseAction(EnemyInfoAction enemyInfo) {
		this.enemyInfo = enemyInfo;
	}
	
	@Override
	public void perform() {
        enemyInfo.enemyDialog.removeFromScreen();
	}
	
}
