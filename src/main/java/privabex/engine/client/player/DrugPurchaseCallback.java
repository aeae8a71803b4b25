/*
 * Run with a character state, it switches a pedestrian onto a buy route. It unpauses the given
 * route and wraps it with the stops in a DrugBuyRoute. A DrugBuyAction is set as that route's
 * completion callback, and the DrugBuyRoute is then made the pedestrian's route. It marks the
 * first waypoint of the DrugBuyRoute's originalRoute as a resume point and flags the pedestrian
 * engaged.
 */
package privabex.engine.client.player;

import java.util.List;

import privabex.engine.client.domain.Route;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

class DrugPurchaseCallback implements CallbackParam<AbstractPlayer.CharacterState> {
	final Pedestrian pedestrian;
	final Route route;
	final List stops;
	final Gangster gangster;

	DrugPurchaseCallback(final Pedestrian pedestrian,
			final Route route, final List stops,
			final Gangster gangster) {
		this.pedestrian = pedestrian;
		this.route = route;
		this.stops = stops;
		this.gangster = gangster;
	}

	@Override
	public void perform(AbstractPlayer.CharacterState state) {

		route.setPaused(false);


		Pedestrian.DrugBuyRoute drugBuyRoute = new Pedestrian.DrugBuyRoute(stops,
				route);

		Callback action =
				new DrugBuyAction(this,
						drugBuyRoute);
		drugBuyRoute.setCompletionCallback(action);

		pedestrian.setRoute(drugBuyRoute);


		drugBuyRoute.originalRoute.getWaypoints().get(0)
				.markResumePoint();

		pedestrian.engaged = true;
	}
}
