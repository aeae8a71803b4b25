/*
 * Signals a territory update that carries no data beyond its type; handlers bound with bindHandler
 * under TYPE receive it when dispatch calls their handle method.
 */
package privabex.engine.client.event.ui;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;

public class TerritoryUpdatedEvent extends EventBus<TerritoryUpdatedEvent.TerritoryUpdatedEventHandler> {
    /**
     * Its index comes from Event.Type's static counter and is also its hash code, which keeps this
     * key distinct from other event types.
     */
    public static Event.Type<TerritoryUpdatedEvent.TerritoryUpdatedEventHandler> TYPE = new Event.Type<>();

    public interface TerritoryUpdatedEventHandler extends EventHandler {
        void handle(TerritoryUpdatedEvent event);
    }

    public static Command bindHandler(TerritoryUpdatedEventHandler handler, boolean fireCurrentEvent) {
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<TerritoryUpdatedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(TerritoryUpdatedEventHandler handler) {
        handler.handle(this);
    }
}
