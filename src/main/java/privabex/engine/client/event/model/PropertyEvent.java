package privabex.engine.client.event.model;

import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Property event; carries the property passed in.
 */
public class PropertyEvent extends EventSource<PropertyEvent.Handler> {
    public static Type<Handler> type = new Type<>();

    private final Property property;

    /**
     * Handlers can tell which property fired the event through {@link #getProperty()}.
     */
    public PropertyEvent(Property property) {
        this.property = property;
    }

    public Property getProperty() {
        return property;
    }

    /**
     * Public method to subscribe to the event using the desired handler.
     */
    public static Command subscribe(Handler handler, boolean unmanaged) {
        // Managed handlers go with unsubscribeAll; an unmanaged one is released only through the
        // returned command.
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onProperty(this);
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link PropertyEvent}.
         */
        void onProperty(PropertyEvent event);
    }
}
