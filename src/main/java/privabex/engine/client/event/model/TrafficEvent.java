package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Traffic event without payload.
 */
public class TrafficEvent extends EventSource<TrafficEvent.Handler> {
    /**
     * Bus key shared by subscribe and getAssociatedType.
     */
    public static Type<Handler> type = new Type<>();

    /**
     * Public method to subscribe to the event using the desired handler.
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
        // The handler is called without a null check, so registered handlers must be non-null.
        handler.onTraffic(this);
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link TrafficEvent}.
         */
        void onTraffic(TrafficEvent event);
    }
}
