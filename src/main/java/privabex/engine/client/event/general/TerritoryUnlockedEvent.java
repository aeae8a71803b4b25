/*
 * Carries one Shape in an event keyed by the static TYPE. register subscribes a
 * TerritoryUnlockedEventHandler under that key, and getAssociatedType reports the key. dispatch
 * forwards the event to the handler, which reads the Shape via getTerritory.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class TerritoryUnlockedEvent extends EventBus<TerritoryUnlockedEvent.TerritoryUnlockedEventHandler> {

    public static Event.Type<TerritoryUnlockedEventHandler> TYPE = new Event.Type<>();

    /**
     * The same Shape reference passed to the constructor, uncopied and unchecked, so null is
     * possible.
     */
    private Shape territory;

    public TerritoryUnlockedEvent(Shape territory) {
        this.territory = territory;
    }

    /**
     * Delegates to addHandler under TYPE; the backgroundThread flag and the Command pass through.
     */
    public static Command register(TerritoryUnlockedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<TerritoryUnlockedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Without a null check, a null handler throws NullPointerException here.
     */
    @Override
    protected void dispatch(TerritoryUnlockedEventHandler handler) {

        handler.handle(this);

    }

    public Shape getTerritory() {
        return territory;
    }

    public interface TerritoryUnlockedEventHandler extends EventHandler {

        void handle(TerritoryUnlockedEvent event);

    }

}
