/*
 * Carries a vehicle and its driver to handlers on the shared bus. The constructor takes the
 * vehicle first and then the driver, and both are stored by reference for the two getters.
 */
package privabex.engine.client.events.player;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;

/**
 * Event carrying a vehicle and its driver.
 */
public class VehicleOccupancyEvent extends EventSource<VehicleOccupancyEvent.Handler> {
    public static Type<Handler> type = new Type<>();
    private VehicleInstance vehicle;
    private AbstractPlayer driver;

    /**
     * Neither argument is checked, so a null driver or vehicle passes straight through to
     * handlers.
     */
    public VehicleOccupancyEvent(VehicleInstance vehicle, AbstractPlayer driver) {
        this.vehicle = vehicle;
        this.driver = driver;
    }

    /**
     * Unless unmanaged is true, the returned command is also kept so EventSource.unsubscribeAll
     * can release it.
     */
    public static Command subscribe(Handler handler, boolean unmanaged) {
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onVehicleOccupancy(this);
    }


    public AbstractPlayer getDriver() {
        return driver;
    }

    public VehicleInstance getVehicle() {
        return vehicle;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onVehicleOccupancy(VehicleOccupancyEvent event);
    }
}
