/*
 * Defines an event keyed by the static TYPE that exposes no getters, so a
 * SectorChangedEventHandler learns only that it fired. register subscribes a handler under TYPE,
 * getAssociatedType returns the same TYPE, and dispatch calls handle with the instance.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class SectorChangedEvent extends EventBus<SectorChangedEvent.SectorChangedEventHandler> {

    public static Event.Type<SectorChangedEventHandler> TYPE = new Event.Type<>();

    public SectorChangedEvent(Rectangle oldSector, Rectangle newSector) {
    }

    /**
     * Forwards to addHandler with TYPE and returns its Command unchanged, along with the
     * backgroundThread choice.
     */
    public static Command register(SectorChangedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<SectorChangedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * There is no null guard, so a null handler throws NullPointerException.
     */
    @Override
    protected void dispatch(SectorChangedEventHandler handler) {

        handler.handle(this);

    }

    public interface SectorChangedEventHandler extends EventHandler {

        void handle(SectorChangedEvent event);

    }

}
