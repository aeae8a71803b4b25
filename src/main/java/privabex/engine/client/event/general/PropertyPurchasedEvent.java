/*
 * Defines an event keyed by the static TYPE that exposes no getters, so a
 * PropertyPurchasedEventHandler learns only that it fired. register subscribes a handler under
 * TYPE, getAssociatedType returns that key, and dispatch calls the handler with this instance.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class PropertyPurchasedEvent extends EventBus<PropertyPurchasedEvent.PropertyPurchasedEventHandler> {

    public static Event.Type<PropertyPurchasedEventHandler> TYPE = new Event.Type<>();

    public PropertyPurchasedEvent(Property property) {
    }

    /**
     * Forwards to addHandler with TYPE, passing backgroundThread through and returning the
     * resulting Command.
     */
    public static Command register(PropertyPurchasedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<PropertyPurchasedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * The handler is called without a null check, so null throws NullPointerException.
     */
    @Override
    protected void dispatch(PropertyPurchasedEventHandler handler) {

        handler.handle(this);

    }

    public interface PropertyPurchasedEventHandler extends EventHandler {

        void handle(PropertyPurchasedEvent event);

    }

}
