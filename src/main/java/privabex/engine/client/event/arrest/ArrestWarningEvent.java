/*
 * Packages a Police.ArrestRecord for ArrestWarningEventHandler subscribers. register adds a
 * handler under the static TYPE key, and getAssociatedType hands back that same key. That shared
 * key is what links an instance to the handlers registered for it. dispatch forwards the event to
 * the handler, which fetches the record with getArrest.
 */
package privabex.engine.client.event.arrest;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Police;

public class ArrestWarningEvent extends EventBus<ArrestWarningEvent.ArrestWarningEventHandler> {

    public static Event.Type<ArrestWarningEventHandler> TYPE = new Event.Type<>();

    private Police.ArrestRecord arrest;

    public ArrestWarningEvent(Police.ArrestRecord arrest) {
        this.arrest = arrest;
    }

    /**
     * Delegates to addHandler with TYPE, forwarding backgroundThread and returning its Command as
     * is.
     */
    public static Command register(ArrestWarningEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ArrestWarningEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * With no null guard, a null handler throws NullPointerException here.
     */
    @Override
    protected void dispatch(ArrestWarningEventHandler handler) {

        handler.handle(this);

    }

    public Police.ArrestRecord getArrest() {
        return arrest;
    }

    public interface ArrestWarningEventHandler extends EventHandler {

        void handle(ArrestWarningEvent event);

    }

}
