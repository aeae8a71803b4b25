package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Signal event without payload.
 */
public class SignalEvent extends EventSource<SignalEvent.Handler> {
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
        // Null handlers are skipped rather than called, as in CrowdEvent.
        if (handler != null) handler.onSignal(this);
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link SignalEvent}.
         */
        void onSignal(SignalEvent event);
    }
}
