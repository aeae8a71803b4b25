/*
 * Carries a player and an opponent to handlers on the shared bus, both stored in the order given.
 * Handlers read them back through getPlayer and getOpponent, so swapping the constructor arguments
 * swaps the roles they see.
 */
package privabex.engine.client.events.player;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.AbstractPlayer;

/**
 * Event involving a player and an opponent.
 */
public class PlayerClashEvent extends EventSource<PlayerClashEvent.Handler> {
    public static Type<Handler> type = new Type<>();
    private AbstractPlayer player;
    private AbstractPlayer opponent;

    public PlayerClashEvent(AbstractPlayer player, AbstractPlayer opponent) {
        this.player = player;
        this.opponent = opponent;
    }

    /**
     * A managed subscription, with unmanaged false, is released by EventSource.unsubscribeAll; an
     * unmanaged one is released only by executing the returned command.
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
        handler.onPlayerClash(this);
    }

    public AbstractPlayer getPlayer() {
        return player;
    }

    public AbstractPlayer getOpponent() {
        return opponent;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onPlayerClash(PlayerClashEvent event);
    }
}
