package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Wanted change event without payload.
 */
public class WantedChangeEvent extends EventSource<WantedChangeEvent.Handler> {

    /**
     * Bus key shared by subscribe and getAssociatedType.
     */
    public static Type<Handler> type = new Type<>();

    /**
     * Public method to subscribe to the event using the desired handler.
     */
    public static Command subscribe(Handler handler, boolean unmanaged) {
        // Managed handlers are released by unsubscribeAll; keep the returned command for unmanaged
        // ones.
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        // No payload, so the handler learns only that the event fired.
        handler.onWantedChange(this);
    }

    public interface Handler extends EventHandler {
        /**
         * Handler for {@link WantedChangeEvent}.
         */
        void onWantedChange(WantedChangeEvent event);
    }
}
