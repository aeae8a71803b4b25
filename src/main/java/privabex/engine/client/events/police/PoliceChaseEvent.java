/*
 * Delivers a police arrest record, stored as notice, to chase handlers on the shared bus; the
 * record is returned by reference through getNotice.
 */
package privabex.engine.client.events.police;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Police;

/**
 * Police chase event carrying its record.
 */
public class PoliceChaseEvent extends EventSource<PoliceChaseEvent.Handler> {
    public static Type<Handler> type = new Type<>();
    private Police.ArrestRecord notice;

    public PoliceChaseEvent(Police.ArrestRecord notice) {
        this.notice = notice;
    }

    /**
     * A managed registration, with unmanaged false, is cleared by EventSource.unsubscribeAll; an
     * unmanaged one lasts until its returned command is executed.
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
        handler.onPoliceChase(this);
    }

    public Police.ArrestRecord getNotice() {
        return notice;
    }

    public interface Handler extends EventHandler {
        void onPoliceChase(PoliceChaseEvent event);
    }
}
