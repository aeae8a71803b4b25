/*
 * Signals that the initial assets finished loading, with no payload; handlers bind under TYPE and
 * dispatch delivers the event by calling their handle method.
 */
package privabex.engine.client.event.worker;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;

public class InitialAssetsLoadedEvent extends EventBus<InitialAssetsLoadedEvent.InitialAssetsLoadedEventHandler> {
    public static Event.Type<InitialAssetsLoadedEvent.InitialAssetsLoadedEventHandler> TYPE = new Event.Type<>();

    public interface InitialAssetsLoadedEventHandler extends EventHandler {
        void handle(InitialAssetsLoadedEvent event);
    }

    public static Command bindHandler(InitialAssetsLoadedEventHandler handler, boolean fireCurrentEvent) {
        // The fireCurrentEvent flag is passed through unchanged, and addHandler decides what it
        // does.
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<InitialAssetsLoadedEventHandler> getAssociatedType() {
        // Returns the same key bindHandler registers under, which pairs fired instances with those
        // handlers.
        return TYPE;
    }

    @Override
    protected void dispatch(InitialAssetsLoadedEventHandler handler) {
        handler.handle(this);
    }
}
