package privabex.engine.client.event.general;

import privabex.engine.client.core.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.HandlerRegistration;
import privabex.engine.client.eventbus.PathedAsset;

public class ApplicationShutdownEvent extends EventBus<ApplicationShutdownEvent.ApplicationShutdownEventHandler> {

    /**
     * register and getAssociatedType share this instance, so handlers added through register match
     * this event.
     */
    public static Event.Type<ApplicationShutdownEventHandler> TYPE = new Event.Type<>();

    /**
     * backgroundThread is passed to addHandler unchanged.
     */
    public static HandlerRegistration register(ApplicationShutdownEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ApplicationShutdownEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(ApplicationShutdownEventHandler handler) {

        // A null handler is skipped here instead of throwing NullPointerException.
        if (handler != null) {
            handler.handle(this);
        }

    }

    public interface ApplicationShutdownEventHandler extends PathedAsset {

        void handle(ApplicationShutdownEvent event);

    }
}
