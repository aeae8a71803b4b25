/*
 * Bundles a Police.ArrestRecord into an event keyed by the static TYPE. Subscribers attach an
 * ArrestRemoveEventHandler through register, which uses that TYPE. getAssociatedType reports the
 * same TYPE for every instance. dispatch then gives the handler this object so it can read the
 * record via getArrest.
 */
package privabex.engine.client.event.arrest;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Police;

public class ArrestRemoveEvent extends EventBus<ArrestRemoveEvent.ArrestRemoveEventHandler> {

    public static Event.Type<ArrestRemoveEventHandler> TYPE = new Event.Type<>();

    /**
     * Holds exactly the reference given to the constructor; a null argument is stored and later
     * returned as null.
     */
    private Police.ArrestRecord arrest;

    public ArrestRemoveEvent(Police.ArrestRecord arrest) {
        this.arrest = arrest;
    }

    /**
     * Thin wrapper over addHandler that pins the key to TYPE; the threading flag and returned
     * Command pass through unchanged.
     */
    public static Command register(ArrestRemoveEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ArrestRemoveEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(ArrestRemoveEventHandler handler) {

        handler.handle(this);

    }

    public Police.ArrestRecord getArrest() {
        return arrest;
    }

    public interface ArrestRemoveEventHandler extends EventHandler {

        void handle(ArrestRemoveEvent event);

    }

}
