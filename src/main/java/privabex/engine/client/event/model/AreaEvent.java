/*
 * Payload-free event fired on the shared bus: the constructor ignores both rectangles, so handlers
 * learn only that it fired.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Area event; the rectangles passed in are not kept.
 */
public class AreaEvent extends EventSource<AreaEvent.Handler> {

    /**
     * Routing key for the bus: subscribe registers handlers under it and getAssociatedType returns
     * it, so fired instances reach them.
     */
    public static Type<Handler> type = new Type<>();

    public AreaEvent(Rectangle area, Rectangle otherArea) {

    }

    public static Command subscribe(Handler handler, boolean unmanaged) {
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onArea(this);
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onArea(AreaEvent event);
    }
}
