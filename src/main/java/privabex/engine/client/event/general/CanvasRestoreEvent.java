/*
 * Defines a payload-free event keyed by the static TYPE. register subscribes a
 * CanvasRestoreEventHandler under that key, getAssociatedType returns it, and dispatch calls the
 * handler when one is supplied.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class CanvasRestoreEvent extends EventBus<CanvasRestoreEvent.CanvasRestoreEventHandler> {

    public static Event.Type<CanvasRestoreEventHandler> TYPE = new Event.Type<>();

    /**
     * Thin pass-through to addHandler with TYPE; the Command is returned as produced.
     */
    public static Command register(CanvasRestoreEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<CanvasRestoreEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(CanvasRestoreEventHandler handler) {

        // Guarding against null makes dispatch(null) a no-op rather than a NullPointerException.
        if (handler != null) {
            handler.handle(this);
        }

    }

    public interface CanvasRestoreEventHandler extends EventHandler {

        void handle(CanvasRestoreEvent event);

    }

}
