/*
 * Wraps one Gangster in an event keyed by the static TYPE. Subscribers attach an
 * EnemyDealerTookPositionEventHandler through register, which uses that TYPE. getAssociatedType
 * returns the same key. dispatch gives the handler this object, and the handler reads the Gangster
 * with getDealer.
 */
package privabex.engine.client.event.general;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Gangster;

public class EnemyDealerTookPositionEvent extends EventBus<EnemyDealerTookPositionEvent.EnemyDealerTookPositionEventHandler> {

    public static Event.Type<EnemyDealerTookPositionEventHandler> TYPE = new Event.Type<>();

    /**
     * Keeps the exact reference given to the constructor; a null dealer is accepted and returned
     * as null.
     */
    private Gangster dealer;

    public EnemyDealerTookPositionEvent(Gangster dealer) {
        this.dealer = dealer;
    }

    /**
     * Fixes the key to TYPE and forwards to addHandler; the flag and the Command are unchanged.
     */
    public static Command register(EnemyDealerTookPositionEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<EnemyDealerTookPositionEventHandler> getAssociatedType() {

        return TYPE;

    }

    /**
     * Calls handle without a null check, so a null handler throws NullPointerException.
     */
    @Override
    protected void dispatch(EnemyDealerTookPositionEventHandler handler) {

        handler.handle(this);

    }

    public Gangster getDealer() {
        return dealer;
    }

    public interface EnemyDealerTookPositionEventHandler extends EventHandler {

        void handle(EnemyDealerTookPositionEvent event);

    }

}
