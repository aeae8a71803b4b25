/*
 * Sends a police arrest record, kept in the field named notice, to search handlers on the shared
 * bus, unchanged from what the caller passed.
 */
package privabex.engine.client.events.police;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Police;

/**
 * Police search event carrying its record.
 */
public class PoliceSearchEvent extends EventSource<PoliceSearchEvent.Handler> {
    public static Type<Handler> type = new Type<>();
    private Police.ArrestRecord notice;

    public PoliceSearchEvent(Police.ArrestRecord notice) {
        this.notice = notice;
    }

    /**
     * Unless unmanaged is true, the command is also kept in the list that
     * EventSource.unsubscribeAll executes and clears.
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
        handler.onPoliceSearch(this);
    }

    public Police.ArrestRecord getNotice() {
        return notice;
    }

    public interface Handler extends EventHandler {
        void onPoliceSearch(PoliceSearchEvent event);

    }
}
