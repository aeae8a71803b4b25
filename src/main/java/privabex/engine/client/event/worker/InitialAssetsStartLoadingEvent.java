/*
 * Signals that loading of the initial assets has begun, with no payload; like the other event
 * classes here, it keys handlers under its own TYPE and delivers through dispatch.
 */
package privabex.engine.client.event.worker;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;

public class InitialAssetsStartLoadingEvent extends EventBus<InitialAssetsStartLoadingEvent.InitialAssetsStartLoadingEventHandler> {
    /**
     * Distinct from the loaded event's TYPE, since each new Type instance takes the next counter
     * index as its hash code.
     */
    public static Event.Type<InitialAssetsStartLoadingEvent.InitialAssetsStartLoadingEventHandler> TYPE = new Event.Type<>();

    public interface InitialAssetsStartLoadingEventHandler extends EventHandler {
        void handle(InitialAssetsStartLoadingEvent event);
    }

    public static Command bindHandler(InitialAssetsStartLoadingEventHandler handler, boolean fireCurrentEvent) {
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<InitialAssetsStartLoadingEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(InitialAssetsStartLoadingEventHandler handler) {
        handler.handle(this);
    }
}
