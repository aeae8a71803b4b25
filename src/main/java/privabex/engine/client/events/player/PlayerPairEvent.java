/*
 * Payload-free event on the shared bus: the constructor takes two players but stores neither, and
 * the class has no getters, so handlers learn only that it fired.
 */
package privabex.engine.client.events.player;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.AbstractPlayer;

/**
 * Event for a pair of players; the players passed in are not kept.
 */
public class PlayerPairEvent extends EventSource<PlayerPairEvent.Handler> {
    public static Type<Handler> type = new Type<>();

    public PlayerPairEvent(AbstractPlayer player, AbstractPlayer otherPlayer) {

    }

    /**
     * Registers the handler under this type; with unmanaged false it is also tracked for
     * EventSource.unsubscribeAll.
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
        handler.onPlayerPair(this);
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onPlayerPair(PlayerPairEvent event);
    }
}
