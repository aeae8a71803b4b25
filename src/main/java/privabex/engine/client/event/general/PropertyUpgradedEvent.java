/*
 * Carries one PropertyInstance in an event keyed by the static TYPE. register subscribes a
 * PropertyUpgradedEventHandler under that key, and getAssociatedType reports it. dispatch hands
 * the event to the handler, which reads the instance via getProperty.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.sprite.PropertyInstance;

public class PropertyUpgradedEvent extends EventBus<PropertyUpgradedEvent.PropertyUpgradedEventHandler> {

    public static Event.Type<PropertyUpgradedEventHandler> TYPE = new Event.Type<>();

    /**
     * Keeps the caller's reference as is, not a copy, so later changes to that PropertyInstance
     * are visible to handlers; null is accepted.
     */
    private PropertyInstance property;

    public PropertyUpgradedEvent(PropertyInstance property) {
        this.property = property;
    }

    /**
     * Delegates to addHandler under TYPE; the threading flag and the Command pass through
     * unchanged.
     */
    public static Command register(PropertyUpgradedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<PropertyUpgradedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * A null handler throws NullPointerException at the handle call.
     */
    @Override
    protected void dispatch(PropertyUpgradedEventHandler handler) {

        handler.handle(this);

    }

    public PropertyInstance getProperty() {
        return property;
    }

    public interface PropertyUpgradedEventHandler extends EventHandler {

        void handle(PropertyUpgradedEvent event);

    }

}
