/*
 * Defines a payload-free event keyed by the static TYPE; dispatch passes the instance to a
 * GamePausedEventHandler.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;

public class GamePausedEvent extends EventBus<GamePausedEvent.GamePausedEventHandler> {

    public static Event.Type<GamePausedEventHandler> TYPE = new Event.Type<>();

    @Override
    public Event.Type<GamePausedEventHandler> getAssociatedType() {
        return TYPE;
    }

    /**
     * The handler receives this instance directly; passing null throws NullPointerException.
     */
    @Override
    protected void dispatch(GamePausedEventHandler handler) {

        handler.handle(this);

    }

    public interface GamePausedEventHandler extends EventHandler {

        void handle(GamePausedEvent event);

    }

}
