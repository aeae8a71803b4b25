package privabex.engine.client.event.model;

import privabex.engine.client.events.EventSource;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.vehicle.VehicleInstance;

/**
 * Event carrying a VehicleInstance. All instances share the static listeners type, so every
 * subscriber receives every VehicleEvent.
 */
public class VehicleEvent extends EventSource<VehicleEvent.VehicleListener> {

	/** Listeners for this event type */
	public static Event2.Type<VehicleListener> listeners = new Event2.Type<VehicleListener>();

	/** The vehicle associated with the event */
	private VehicleInstance vehicle;

	public VehicleEvent(VehicleInstance vehicle) {
		this.vehicle = vehicle;
	}

	/**
	 * Register an event listener and return a {@Link Command} object to invoke
	 * to cancel the subscription.
	 * 
	 * @param listener
	 *            the listener
	 * @param once
	 *            True if the listener will be invoked at most once, then
	 *            automatically unsubscribe.
	 */
	public static Command subscribe(VehicleListener listener, boolean once) {
		return EventSource.subscribe(listeners, listener, once);
	}

	@Override
	public Event2.Type<VehicleListener> getAssociatedType() {
		// The shared static type links each instance to the listeners registered through
		// subscribe.
		return listeners;
	}

	@Override
	protected void dispatch(VehicleListener listener) {
		// Passes this event to one subscriber, which reads the vehicle through getVehicle.
		listener.onVehicle(this);
	}

	/**
	 * Interface that must be implemented by subscribers
	 * 
	 */
	public interface VehicleListener extends EventHandler {
		public void onVehicle(VehicleEvent event);
	}

	/** Get the vehicle associated with the event */
	public VehicleInstance getVehicle() {
		return vehicle;
	}
}
