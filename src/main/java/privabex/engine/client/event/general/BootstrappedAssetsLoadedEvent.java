/*
 * Defines a payload-free event keyed by the static TYPE and created with the default constructor.
 * register adds a BootstrappedAssetsLoadedEventHandler under that key, and getAssociatedType
 * reports the key. dispatch calls the handler with the event.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class BootstrappedAssetsLoadedEvent extends EventBus<BootstrappedAssetsLoadedEvent.BootstrappedAssetsLoadedEventHandler> {

    public static Event.Type<BootstrappedAssetsLoadedEventHandler> TYPE = new Event.Type<>();

    /**
     * Delegates to addHandler with TYPE; the backgroundThread flag and returned Command are
     * untouched.
     */
    public static Command register(BootstrappedAssetsLoadedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<BootstrappedAssetsLoadedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Without a null check, a null handler throws NullPointerException here.
     */
    @Override
    protected void dispatch(BootstrappedAssetsLoadedEventHandler handler) {

        handler.handle(this);

    }

    public interface BootstrappedAssetsLoadedEventHandler extends EventHandler {

        void handle(BootstrappedAssetsLoadedEvent event);

    }

}
