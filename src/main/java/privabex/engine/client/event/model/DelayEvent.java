/*
 * Carries a single delay value from the code that fires it to every handler registered under its
 * type on the shared bus.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Event carrying a delay value.
 */
public class DelayEvent extends EventSource<DelayEvent.Handler> {

    public static Type<Handler> type = new Type<>();

    private long delay;

    public DelayEvent(long delay) {
        this.delay = delay;
    }

    /**
     * With unmanaged false the subscription is also recorded, so EventSource.unsubscribeAll
     * releases it; with true, only executing the returned command releases it.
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
        handler.onDelay(this);
    }

    public long getDelay() {
        return delay;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onDelay(DelayEvent event);
    }
}
