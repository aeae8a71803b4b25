/*
 * Couples a VehicleInstance with an AbstractPlayer in an event keyed by the static TYPE. register
 * subscribes a VehicleJackingEventHandler under that key, and getAssociatedType returns the same
 * key. dispatch gives the handler this event, from which it reads both references via getVehicle
 * and getPlayer.
 */
package privabex.engine.client.event.fight;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;

public class VehicleJackingEvent extends EventBus<VehicleJackingEvent.VehicleJackingEventHandler> {

    public static Event.Type<VehicleJackingEventHandler> TYPE = new Event.Type<>();

    /**
     * Both fields keep the references passed in, unchecked, so either may be null.
     */
    private VehicleInstance vehicle;
    private AbstractPlayer player;


    /**
     * The argument order is vehicle first, then player, which is the reverse of the getter order
     * below; swapping them at a call site fails to compile because the types differ.
     */
    public VehicleJackingEvent(VehicleInstance vehicle, AbstractPlayer player) {
        this.vehicle = vehicle;
        this.player = player;
    }

    /**
     * Registers under TYPE through addHandler; the flag and the Command go through unchanged.
     */
    public static Command register(VehicleJackingEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<VehicleJackingEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(VehicleJackingEventHandler handler) {

        handler.handle(this);

    }

    public AbstractPlayer getPlayer() {
        return player;
    }

    public VehicleInstance getVehicle() {
        return vehicle;
    }

    public interface VehicleJackingEventHandler extends EventHandler{

        void handle(VehicleJackingEvent event);

    }

}
