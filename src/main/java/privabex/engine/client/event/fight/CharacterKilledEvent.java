/*
 * Pairs two AbstractPlayer references into one event keyed by the static TYPE. register subscribes
 * a CharacterKilledEventHandler under that key, and getAssociatedType returns it. dispatch hands
 * the whole event to the handler, which reads the two players through getPlayer and
 * getOtherPlayer.
 */
package privabex.engine.client.event.fight;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.AbstractPlayer;

public class CharacterKilledEvent extends EventBus<CharacterKilledEvent.CharacterKilledEventHandler> {

    public static Event.Type<CharacterKilledEventHandler> TYPE = new Event.Type<>();

    /**
     * The first constructor argument lands here and the second in otherPlayer. The class itself
     * does not say which party is which, so producers and handlers must keep the same order.
     */
    private AbstractPlayer player;
    private AbstractPlayer otherPlayer;

    public CharacterKilledEvent(AbstractPlayer player, AbstractPlayer otherPlayer) {
        this.player = player;
        this.otherPlayer = otherPlayer;
    }

    /**
     * Subscribes under TYPE via addHandler; backgroundThread and the returned Command pass through
     * unchanged.
     */
    public static Command register(CharacterKilledEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<CharacterKilledEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Calls handle with this event; a null handler throws NullPointerException.
     */
    @Override
    protected void dispatch(CharacterKilledEventHandler handler) {

        handler.handle(this);

    }

    public AbstractPlayer getPlayer() {
        return player;
    }

    public AbstractPlayer getOtherPlayer() {
        return otherPlayer;
    }

    public interface CharacterKilledEventHandler extends EventHandler {

        void handle(CharacterKilledEvent event);

    }

}
