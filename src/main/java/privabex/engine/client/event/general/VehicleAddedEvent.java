/*
 * Carries a VehicleInstance to handlers when a vehicle is added; bindHandler keys handlers under
 * TYPE, getAssociatedType exposes the same key for matching, and dispatch passes this event to
 * each handler's handle.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.player.vehicle.VehicleInstance;

public class VehicleAddedEvent extends EventBus<VehicleAddedEvent.VehicleAddedEventHandler> {
    /**
     * One Type per class, shared by all instances.
     */
    public static Event.Type<VehicleAddedEvent.VehicleAddedEventHandler> TYPE = new Event.Type<>();

    private VehicleInstance vehicle;

    public VehicleAddedEvent(VehicleInstance vehicle) {
        // Kept as given, with no null check, so getVehicle returns this same reference to every
        // handler.
        this.vehicle = vehicle;
    }

    public interface VehicleAddedEventHandler extends EventHandler {
        void handle(VehicleAddedEvent event);
    }

    public static Command bindHandler(VehicleAddedEventHandler handler, boolean fireCurrentEvent) {
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<VehicleAddedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(VehicleAddedEventHandler handler) {
        handler.handle(this);
    }

    public VehicleInstance getVehicle() {
        return this.vehicle;
    }
}
