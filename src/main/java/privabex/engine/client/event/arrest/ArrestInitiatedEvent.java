package privabex.engine.client.event.arrest;

import privabex.engine.client.core.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.HandlerRegistration;
import privabex.engine.client.eventbus.PathedAsset;
import privabex.engine.client.player.Police;

public class ArrestInitiatedEvent extends EventBus<ArrestInitiatedEvent.ArrestInitiatedEventHandler> {

    /**
     * register and getAssociatedType share this instance, so handlers added through register match
     * this event.
     */
    public static Event.Type<ArrestInitiatedEventHandler> TYPE = new Event.Type<>();

    private Police.Arrest arrest;

    public ArrestInitiatedEvent(Police.Arrest arrest) {
        this.arrest = arrest;
    }

    /**
     * backgroundThread is passed to addHandler unchanged, and its registration is returned as is.
     */
    public static HandlerRegistration register(ArrestInitiatedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ArrestInitiatedEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(ArrestInitiatedEventHandler handler) {

        handler.handle(this);

    }

    /**
     * Returns the arrest given to the constructor. It is null if null was passed, since nothing
     * checks it.
     */
    public Police.Arrest getArrest() {
        return arrest;
    }

    public interface ArrestInitiatedEventHandler extends PathedAsset{

        void handle(ArrestInitiatedEvent event);

    }

}
