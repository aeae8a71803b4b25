/*
 * Defines a payload-free event keyed by the static TYPE. register subscribes a
 * GameSavedEventHandler under that key, getAssociatedType returns it, and dispatch calls the
 * handler with the event.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class GameSavedEvent extends EventBus<GameSavedEvent.GameSavedEventHandler> {

    public static Event.Type<GameSavedEventHandler> TYPE = new Event.Type<>();

    /**
     * Forwards to addHandler with TYPE and returns its Command unchanged.
     */
    public static Command register(GameSavedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<GameSavedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * A null handler causes NullPointerException, since there is no guard.
     */
    @Override
    protected void dispatch(GameSavedEventHandler handler) {

        handler.handle(this);

    }

    public interface GameSavedEventHandler extends EventHandler {

        void handle(GameSavedEvent event);

    }

}
