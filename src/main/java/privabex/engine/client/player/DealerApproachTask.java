/*
 * Callback that adds the buying pedestrian to the gangster's players and turns the pedestrian to
 * face the gangster, passing both positions and the pedestrian's current orientation to
 * Orientation.between.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.util.Callback;

class DealerApproachTask implements Callback {
	final DrugBuyAction action;

	DealerApproachTask(DrugBuyAction action) {
		this.action = action;
	}

	@Override
	public void perform() {
		// DrugBuyAction hands this to startTransaction as the approach step.
		action.callback.gangster
				.addPlayer(action.callback.pedestrian);
		AbstractPlayer pedestrian = action.callback.pedestrian;
		pedestrian.turnTo(Orientation.between(pedestrian.getX(),
				action.callback.pedestrian.getY(),
				action.callback.gangster
						.getX(),
				action.callback.gangster
						.getY(),
				action.callback.pedestrian
						.getOrientation()));
	}
}
