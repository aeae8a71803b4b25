/*
 * Carries a single long timestamp in an event keyed by the static TYPE. register subscribes a
 * GameUnpausedEventHandler under that key, and getAssociatedType returns it. dispatch hands the
 * event to the handler, which reads the value via getTimestamp.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class GameUnpausedEvent extends EventBus<GameUnpausedEvent.GameUnpausedEventHandler> {

    public static Event.Type<GameUnpausedEventHandler> TYPE = new Event.Type<>();

    /**
     * Stored exactly as passed, with no range check, so zero or negative values reach handlers
     * unchanged.
     */
    private long timestamp;

    public GameUnpausedEvent(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Delegates to addHandler with TYPE; backgroundThread and the Command pass through.
     */
    public static Command register(GameUnpausedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<GameUnpausedEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(GameUnpausedEventHandler handler) {

        handler.handle(this);

    }

    public long getTimestamp() {
        return timestamp;
    }

    public interface GameUnpausedEventHandler extends EventHandler {

        void handle(GameUnpausedEvent event);

    }

}
