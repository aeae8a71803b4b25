/*
 * Carries a police arrest record, held in the field named notice, to every handler registered
 * under its type on the shared bus.
 */
package privabex.engine.client.events.police;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Police;

/**
 * Police arrest event carrying its record.
 */
public class PoliceArrestEvent extends EventSource<PoliceArrestEvent.Handler> {
    public static Type<Handler> type = new Type<>();
    private Police.ArrestRecord notice;

    public PoliceArrestEvent(Police.ArrestRecord notice) {
        this.notice = notice;
    }

    /**
     * Passing false records the command for EventSource.unsubscribeAll; passing true leaves
     * release to whoever holds the returned command.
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
        handler.onPoliceArrest(this);
    }

    public Police.ArrestRecord getNotice() {
        return notice;
    }

    public interface Handler extends EventHandler {
        void onPoliceArrest(PoliceArrestEvent event);
    }
}
