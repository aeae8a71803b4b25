/*
 * Holds a vehicle-entry request made of a player, a vehicle, a driver flag and a seat. When
 * performed, it hands a VehicleEntryTask to the player's runCallback together with the driver
 * flag.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.Callback;

class VehicleEntryAction implements Callback {
	final AbstractPlayer self;
	final VehicleInstance vehicle;
	final boolean asDriver;
	/**
	 * Read only when asDriver is false, where VehicleEntryCheck passes it to createVehicleState.
	 */
	final SeatPosition seat;
	
	VehicleEntryAction(AbstractPlayer self, VehicleInstance vehicle, 
			boolean asDriver, SeatPosition seat) {
		this.self = self;
		this.vehicle = vehicle;
		this.asDriver = asDriver;
		this.seat = seat;
	}

	@Override
	public void perform() {
		self.runCallback(new VehicleEntryTask(this), asDriver);
	}
}
