package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;

/**
 * Mission event without payload.
 */
public class MissionEvent extends EventSource<MissionEvent.Handler> {
    /**
     * Handlers are added through the base class, since there is no subscribe helper here.
     */
    public static Type<Handler> type = new Type<>();

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        // Carries no data; handlers learn only that it fired.
        handler.onMission(this);
    }

    public interface Handler extends EventHandler {
        void onMission(MissionEvent event);
    }
}
