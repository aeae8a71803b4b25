/*
 * Delivers one gangster to every handler subscribed under its type; EventSource.fire posts it on
 * the shared bus.
 */
package privabex.engine.client.event.model;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Gangster;

/**
 * Event carrying a gangster.
 */
public class GangsterEvent extends EventSource<GangsterEvent.Handler> {

    /**
     * Shared static key: subscribe registers under it and getAssociatedType returns it, which is
     * how the bus matches a fired event to its handlers.
     */
    public static Type<Handler> type = new Type<>();

    private Gangster gangster;

    public GangsterEvent(Gangster gangster) {
        this.gangster = gangster;
    }

    public static Command subscribe(Handler handler, boolean unmanaged) {
        return EventSource.subscribe(type, handler, unmanaged);
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return type;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.onGangster(this);
    }

    public Gangster getGangster() {
        return gangster;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onGangster(GangsterEvent event);
    }
}
