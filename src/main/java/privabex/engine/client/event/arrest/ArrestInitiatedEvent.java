/*
 * Carries a Police.ArrestRecord to ArrestInitiatedEventHandler subscribers. register files a
 * handler under the static TYPE, and getAssociatedType returns that same TYPE, which pairs
 * instances with those registrations. dispatch calls handle with the event, and the handler pulls
 * the record out through getArrest.
 */
package privabex.engine.client.event.arrest;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Police;

public class ArrestInitiatedEvent extends EventBus<ArrestInitiatedEvent.ArrestInitiatedEventHandler> {

    public static Event.Type<ArrestInitiatedEventHandler> TYPE = new Event.Type<>();

    private Police.ArrestRecord arrest;

    public ArrestInitiatedEvent(Police.ArrestRecord arrest) {
        this.arrest = arrest;
    }

    /**
     * The backgroundThread flag goes straight to EventBus.addHandler, and its Command is returned
     * to the caller untouched. This method only fixes the key to TYPE.
     */
    public static Command register(ArrestInitiatedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ArrestInitiatedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Calls handle on the given handler with this instance; a null handler would throw
     * NullPointerException.
     */
    @Override
    protected void dispatch(ArrestInitiatedEventHandler handler) {

        handler.handle(this);

    }

    public Police.ArrestRecord getArrest() {
        return arrest;
    }

    public interface ArrestInitiatedEventHandler extends EventHandler{

        void handle(ArrestInitiatedEvent event);

    }

}
