/*
 * Signals user logout with no payload; handlers bound through bindHandler under TYPE receive the
 * event when dispatch calls their handle method.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;

public class UserLoggedOutEvent extends EventBus<UserLoggedOutEvent.UserLoggedOutEventHandler> {
    public static Event.Type<UserLoggedOutEvent.UserLoggedOutEventHandler> TYPE = new Event.Type<>();

    public interface UserLoggedOutEventHandler extends EventHandler {
        void handle(UserLoggedOutEvent event);
    }

    /**
     * Uses the same TYPE that getAssociatedType returns, which is what pairs this handler with
     * fired instances.
     */
    public static Command bindHandler(UserLoggedOutEventHandler handler, boolean fireCurrentEvent) {
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<UserLoggedOutEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(UserLoggedOutEventHandler handler) {
        // Lets code holding only a generic handler reach the typed handle method.
        handler.handle(this);
    }
}
