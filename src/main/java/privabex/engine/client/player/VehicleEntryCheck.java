/*
 * The last step of vehicle entry, run as a scheduled task. Holding the player's hitLock, it checks
 * that the player can still enter and then moves it into an in-vehicle state.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.w.ScheduledTask;

class VehicleEntryCheck extends ScheduledTask {
	final VehicleEntryTask task;
	
	VehicleEntryCheck(VehicleEntryTask task) {
		this.task = task;
	}
	
	@Override
	public void onTick() {
		synchronized (task.action.self.hitLock) {
			// The player must be alive, not drawing, not armed and without a route, and it must
			// either be stationary or hurt; because of the grouping, being hurt skips the
			// zero-velocity check.
			if (!task.action.self.isDead()
					&& !task.action.self.isDrawing()
					&& !task.action.self.isArmed()
					&& task.action.self.getRoute() == null
					&& (task.action.self.getVelocity().getX() == 0.0F
							&& task.action.self.getVelocity().getY() == 0.0F
							|| task.action.self.isHurt())) {
				// A player that is being hit by a vehicle or already has a vehicle is left alone.
				// When any check fails, the tick does nothing and schedules no retry.
				if (!(task.action.self.getCurrentState() instanceof AbstractPlayer.StateHitByVehicle)
						&& task.action.self.getVehicle() == null) {
					// A driver goes through enterVehicle(vehicle, false); a passenger gets a state
					// built from the vehicle and the requested seat.
					AbstractPlayer.StateIdleInVehicle state = (task.action.asDriver
						?  task.action.self.enterVehicle(task.action.vehicle, false)
								: task.action.self.createVehicleState(task.action.vehicle,
										task.action.seat));
					
					task.action.self.transitionTo(state);
				}
			}
		}
	}
}
