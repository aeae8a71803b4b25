/*
 * Wraps one Police.ArrestRecord as an event. The constructor captures the record, and
 * getAssociatedType reports the static TYPE key. dispatch passes the event itself to an
 * ArrestCompletedEventHandler, which reads the record back through getArrest.
 */
package privabex.engine.client.event.arrest;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Police;

public class ArrestCompletedEvent extends EventBus<ArrestCompletedEvent.ArrestCompletedEventHandler> {

    /**
     * A single TYPE object is shared by every ArrestCompletedEvent, so all instances report the
     * same handler key.
     */
    public static Event.Type<ArrestCompletedEventHandler> TYPE = new Event.Type<>();

    private final Police.ArrestRecord arrest;

    public ArrestCompletedEvent(Police.ArrestRecord arrest) {
        this.arrest = arrest;
    }

    public Police.ArrestRecord getArrest() {
        return arrest;
    }

    @Override
    public Event.Type<ArrestCompletedEventHandler> getAssociatedType() {
        return TYPE;
    }

    /**
     * There is no null check on handler, so passing null throws NullPointerException at the handle
     * call.
     */
    @Override
    protected void dispatch(ArrestCompletedEventHandler handler) {
        handler.handle(this);
    }

    public interface ArrestCompletedEventHandler extends EventHandler {

        void handle(ArrestCompletedEvent event);

    }

}
