package privabex.engine.client.player;

/**
 * A character that can drive a vehicle along a route, as seen by its driving state: whether the
 * route is done and whether the vehicle got stuck on the way.
 */
public interface PlayerState {

	/** The character itself, the one sitting at the wheel. */
	AbstractPlayer getVehicleRouteDriverSelf();

	boolean isVehicleRouteCompleted();

	void setVehicleRouteCompleted(boolean completed);

	boolean isVehicleStranded();

	void setVehicleStranded(boolean stranded);
}
