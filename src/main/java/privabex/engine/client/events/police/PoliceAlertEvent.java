/*
 * Payload-free police event: the arrest record passed to the constructor is dropped, and the class
 * declares no subscribe helper, so handlers are registered through EventSource's protected
 * subscribe with this type.
 */
package privabex.engine.client.events.police;

import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Police;

/**
 * Police alert event; the record passed in is not kept.
 */
public class PoliceAlertEvent extends EventSource<PoliceAlertEvent.Handler> {
    public static Type<Handler> type = new Type<>();

    public PoliceAlertEvent(Police.ArrestRecord arrest) {
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onPoliceAlert(this);
    }

    public interface Handler extends EventHandler {
        void onPoliceAlert(PoliceAlertEvent event);
    }
}
