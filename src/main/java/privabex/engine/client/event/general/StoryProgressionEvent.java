/*
 * Wraps one StoryEvent in an event keyed by the static TYPE. register subscribes a
 * StoryProgressionEventHandler under that key, and getAssociatedType returns the same key for all
 * instances. dispatch gives the handler this object, and the handler reads the StoryEvent through
 * getStoryEvent.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;

public class StoryProgressionEvent extends EventBus<StoryProgressionEvent.StoryProgressionEventHandler> {

    public static Event.Type<StoryProgressionEventHandler> TYPE = new Event.Type<>();

    /**
     * Stores the reference given to the constructor without a check, so a null StoryEvent reaches
     * handlers as null.
     */
    private StoryEvent storyEvent;

    public StoryProgressionEvent(StoryEvent storyEvent) {
        this.storyEvent = storyEvent;
    }

    /**
     * Pins the key to TYPE and delegates to addHandler, returning its Command.
     */
    public static Command register(StoryProgressionEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<StoryProgressionEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Calls handle directly; a null handler throws NullPointerException.
     */
    @Override
    protected void dispatch(StoryProgressionEventHandler handler) {

        handler.handle(this);

    }

    public StoryEvent getStoryEvent() {
        return storyEvent;
    }

    public interface StoryProgressionEventHandler extends EventHandler {

        void handle(StoryProgressionEvent event);

    }

}
