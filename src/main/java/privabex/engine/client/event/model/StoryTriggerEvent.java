/*
 * Carries a story event to handlers subscribed under its type; the reference is stored as given
 * and read back through getStoryEvent.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Event carrying a story event.
 */
public class StoryTriggerEvent extends EventSource<StoryTriggerEvent.Handler> {

    public static Type<Handler> type = new Type<>();

    private StoryEvent storyEvent;

    public StoryTriggerEvent(StoryEvent storyEvent) {
        this.storyEvent = storyEvent;
    }

    /**
     * Registers on the shared bus; unless unmanaged is true, the command is also kept so
     * EventSource.unsubscribeAll can release it later.
     */
    public static Command subscribe(Handler handler, boolean unmanaged) {
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onStoryTrigger(this);
    }

    public StoryEvent getStoryEvent() {
        return storyEvent;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onStoryTrigger(StoryTriggerEvent event);
    }
}
