/*
 * Passes one shape to every handler registered for this type on the shared bus, stored by
 * reference and returned by getShape.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Event carrying a shape.
 */
public class ShapeEvent extends EventSource<ShapeEvent.Handler> {

    public static Type<Handler> type = new Type<>();

    private Shape shape;

    public ShapeEvent(Shape shape) {
        this.shape = shape;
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
        // Called by the bus for each registered handler; there is no null check, so a null handler
        // throws NullPointerException.
        handler.onShape(this);
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onShape(ShapeEvent event);
    }
}
