package privabex.engine.client;

import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * Runs when an enemy gang instance is created and nudges eligible map gangsters to start checking
 * their route.
 */
class EnemyGangSpawnListener implements CallbackParam<EnemyGangInstance> {

	final RouteGangDispatcher dispatcher;

	EnemyGangSpawnListener(RouteGangDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void perform(EnemyGangInstance object) {
		Log.debug("C" + "r".substring(0) + "e" + "a".substring(0) + "t"
				+ "e".substring(0) + "d".substring(0) + " " + "g".substring(0)
				+ "a" + "n".substring(0) + "g" + " " + "[" + object + "]");

		Stats.logResource(Stats.StatsResource.ENEMYGANG_CREATED);
		
		// Initiate eligible gangsters to "check route".
		for (AI ai : dispatcher.mapScreen.map.getAis()) {
			// Only gangsters pass, and only those not yet in a gang instance, not leaders, with a
			// state and an anchor position, and aggressive.
			if (!(ai instanceof Gangster)) {
				continue;
			}
			
			final Gangster gangster = (Gangster) ai;
			if (gangster.getEnemyGangInstance() != null) {
				continue;
			}
			if (gangster.isLeaderGangster()) {
				continue;
			}
			if (gangster.getState() == null) {
				continue;
			}
			if (gangster.getAnchorPosition() == null) {
				continue;
			}
			if (!gangster.isAggressive()) {
				continue;
			}
			
			// The held-at-home time is zeroed before the route check, so checkRouteStart restarts
			// the gangster's timer from now (as B's gang creation reset its reached-home time).
			gangster.getCharacter().setPositionHomeHeldSeconds(0L);
			gangster.checkRouteStart();
		}
	}
}
