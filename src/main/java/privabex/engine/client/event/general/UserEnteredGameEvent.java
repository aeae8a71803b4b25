/*
 * Carries a Profile to handlers of user entry into the game: bindHandler registers under TYPE,
 * getAssociatedType returns the same TYPE so fired instances can be matched to those handlers, and
 * dispatch calls each handler's handle with this event.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.Command;

public class UserEnteredGameEvent extends EventBus<UserEnteredGameEvent.UserEnteredGameEventHandler> {
    /**
     * Built once at class load, so every instance and every binding share one key whose hash index
     * no other Type has.
     */
    public static Event.Type<UserEnteredGameEvent.UserEnteredGameEventHandler> TYPE = new Event.Type<>();

    private Profile profile;

    public UserEnteredGameEvent(Profile profile) {
        // Stored with no null check, so getProfile returns exactly what was passed here.
        this.profile = profile;
    }

    public interface UserEnteredGameEventHandler extends EventHandler {
        void handle(UserEnteredGameEvent event);
    }

    public static Command bindHandler(UserEnteredGameEventHandler handler, boolean fireCurrentEvent) {
        return addHandler(TYPE, handler, fireCurrentEvent);
    }

    @Override
    public Event.Type<UserEnteredGameEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(UserEnteredGameEventHandler handler) {
        handler.handle(this);
    }

    public Profile getProfile() {
        return this.profile;
    }
}
