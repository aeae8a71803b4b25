package privabex.engine.client.eventbus;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.events.EventSource;

/**
 * Base class for events keyed by an {@link Event.Type}. Handlers are added and events fired
 * through the shared bus of {@link EventSource}.
 *
 * @param <H> the handler that this event can fire on
 */
public abstract class EventBus<H extends EventHandler> extends Event<H> {

    /**
     * The bus key that stands for each event type.
     */
    private static final Map<Event.Type<?>, Event2.Type<?>> busTypes = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized <H> Event2.Type<H> busType(Event.Type<H> type) {
        Event2.Type<?> busType = busTypes.get(type);
        if (busType == null) {
            busType = new Event2.Type<H>();
            busTypes.put(type, busType);
        }
        return (Event2.Type<H>) busType;
    }

    /**
     * Adds a handler for the given type.
     *
     * @param unmanaged true keeps the handler through {@link EventSource#unsubscribeAll()}
     * @return the command that removes the handler
     */
    protected static <H extends EventHandler> Command addHandler(Event.Type<H> type, H handler, boolean unmanaged) {
        return Delivery.register(busType(type), handler, unmanaged);
    }

    /**
     * Fires the event to every handler of its type.
     */
    public static void fire(EventBus<?> event) {
        deliver(event);
    }

    private static <H extends EventHandler> void deliver(EventBus<H> event) {
        EventSource.fire(new Delivery<H>(event));
    }

    /**
     * Carries an event over the shared bus.
     */
    private static class Delivery<H extends EventHandler> extends EventSource<H> {
        private final EventBus<H> event;

        Delivery(EventBus<H> event) {
            this.event = event;
        }

        static <H extends EventHandler> Command register(Event2.Type<H> type, H handler, boolean unmanaged) {
            return EventSource.subscribe(type, handler, unmanaged);
        }

        @Override
        public Event2.Type<H> getAssociatedType() {
            return busType(event.getAssociatedType());
        }

        @Override
        protected void dispatch(H handler) {
            event.dispatch(handler);
        }
    }
}
