/*
 * Extends a map dealer spot with a set of pedestrian routes. Position, elevation, orientation and
 * the leaning-idle flag go straight to the parent constructor.
 */
package privabex.engine.client.domain2;

import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;

public class DealerSpotInstance extends DealerSpot {
	
	private Set<Route> pedestrianRoutes = new HashSet<Route>();

	public DealerSpotInstance(Position position, int elevation, Orientation orientation, boolean leaningIdleSupported) {
		super(position, elevation, orientation, leaningIdleSupported);
	}

	/**
	 * Returns the live set, not a copy, so callers add and remove routes on it directly.
	 */
	public Set<Route> getPedestrianRoutes() {
		return pedestrianRoutes;
	}

}
