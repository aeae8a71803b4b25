/*
 * Carries one pedestrian to handlers on the shared bus; the reference is stored as passed and
 * returned unchanged by getPedestrian.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Pedestrian;

/**
 * Event carrying a pedestrian.
 */
public class PedestrianEvent extends EventSource<PedestrianEvent.Handler> {

    public static Type<Handler> type = new Type<>();

    private Pedestrian pedestrian;

    public PedestrianEvent(Pedestrian pedestrian) {
        this.pedestrian = pedestrian;
    }

    /**
     * Managed subscriptions, with unmanaged false, go into the list that
     * EventSource.unsubscribeAll clears; unmanaged ones stay until their returned command is
     * executed.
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
        handler.onPedestrian(this);
    }

    public Pedestrian getPedestrian() {
        return pedestrian;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onPedestrian(PedestrianEvent event);
    }
}
