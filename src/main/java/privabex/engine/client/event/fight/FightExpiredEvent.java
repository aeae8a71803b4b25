/*
 * Defines an event keyed by the static TYPE with no getters, so a FightExpiredEventHandler learns
 * only that the event fired. register subscribes a handler under TYPE, getAssociatedType reports
 * that TYPE, and dispatch calls handle with the instance.
 */
package privabex.engine.client.event.fight;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.AbstractPlayer;

public class FightExpiredEvent extends EventBus<FightExpiredEvent.FightExpiredEventHandler> {

    public static Event.Type<FightExpiredEventHandler> TYPE = new Event.Type<>();

    public FightExpiredEvent(AbstractPlayer player, AbstractPlayer otherPlayer) {
    }

    /**
     * Forwards to addHandler with TYPE, passing backgroundThread through and returning the
     * resulting Command.
     */
    public static Command register(FightExpiredEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<FightExpiredEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * A null handler throws NullPointerException, since handle is called without a check.
     */
    @Override
    protected void dispatch(FightExpiredEventHandler handler) {

        handler.handle(this);

    }

    public interface FightExpiredEventHandler extends EventHandler {

        void handle(FightExpiredEvent event);

    }

}
