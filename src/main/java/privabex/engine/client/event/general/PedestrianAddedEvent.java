/*
 * Wraps one Pedestrian in an event keyed by the static TYPE. register subscribes a
 * PedestrianAddedEventHandler under that key, and getAssociatedType reports the same key for every
 * instance. dispatch forwards the event to the handler, which reads the Pedestrian through
 * getPedestrian.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Pedestrian;

public class PedestrianAddedEvent extends EventBus<PedestrianAddedEvent.PedestrianAddedEventHandler> {

    public static Event.Type<PedestrianAddedEventHandler> TYPE = new Event.Type<>();

    /**
     * Holds the reference given to the constructor without a null check, so getPedestrian may
     * return null.
     */
    private Pedestrian pedestrian;

    public PedestrianAddedEvent(Pedestrian pedestrian) {
        this.pedestrian = pedestrian;
    }

    /**
     * Pins the key to TYPE and forwards to addHandler, returning its Command.
     */
    public static Command register(PedestrianAddedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<PedestrianAddedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Calls handle with this event; a null handler throws NullPointerException.
     */
    @Override
    protected void dispatch(PedestrianAddedEventHandler handler) {

        handler.handle(this);

    }

    public Pedestrian getPedestrian() {
        return pedestrian;
    }

    public interface PedestrianAddedEventHandler extends EventHandler {

        void handle(PedestrianAddedEvent event);

    }

}
