/*
 * Defines a payload-free event keyed by the static TYPE. register subscribes a
 * ProfileChangedEventHandler under that key, getAssociatedType returns it, and dispatch invokes
 * the handler with the event.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class ProfileChangedEvent extends EventBus<ProfileChangedEvent.ProfileChangedEventHandler> {

    public static Event.Type<ProfileChangedEventHandler> TYPE = new Event.Type<>();

    /**
     * Pass-through to addHandler with TYPE; the flag and the Command are untouched.
     */
    public static Command register(ProfileChangedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<ProfileChangedEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * With no null check, a null handler raises NullPointerException.
     */
    @Override
    protected void dispatch(ProfileChangedEventHandler handler) {

        handler.handle(this);

    }

    public interface ProfileChangedEventHandler extends EventHandler {

        void handle(ProfileChangedEvent event);

    }

}
