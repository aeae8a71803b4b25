package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Crowd event without payload.
 */
public class CrowdEvent extends EventSource<CrowdEvent.Handler> {
    /**
     * Handlers registered under this instance receive the event.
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
        // A null handler is skipped here, whereas TrafficEvent calls its handler without a check.
        if (handler != null) handler.onCrowd(this);
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link CrowdEvent}.
         */
        void onCrowd(CrowdEvent event);
    }
}
