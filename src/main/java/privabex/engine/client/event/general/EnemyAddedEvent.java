/*
 * Carries a List of Enemy objects in an event keyed by the static TYPE. register subscribes an
 * EnemyAddedEventHandler under that key, and getAssociatedType reports it. dispatch hands this
 * event to the handler, which reads the list with getEnemies.
 */
package privabex.engine.client.event.general;

import java.util.List;

import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.eventbus.Event;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.player.Enemy;

public class EnemyAddedEvent extends EventBus<EnemyAddedEvent.EnemyAddedEventHandler> {

    public static Event.Type<EnemyAddedEventHandler> TYPE = new Event.Type<>();

    /**
     * Stores the caller's list reference without copying. Later changes to that list show through
     * getEnemies, and a handler that modifies the returned list changes the caller's list too.
     */
    private List<Enemy> enemies;

    public EnemyAddedEvent(List<Enemy> enemies) {
        this.enemies = enemies;
    }

    /**
     * Delegates to addHandler with TYPE, passing backgroundThread through and returning the
     * Command.
     */
    public static Command register(EnemyAddedEventHandler handler, boolean backgroundThread) {

        return addHandler(TYPE, handler, backgroundThread);

    }

    @Override
    public Event.Type<EnemyAddedEventHandler> getAssociatedType() {

        return TYPE;

    }

    @Override
    protected void dispatch(EnemyAddedEventHandler handler) {

        handler.handle(this);

    }

    public List<Enemy> getEnemies() {
        return enemies;
    }

    public interface EnemyAddedEventHandler extends EventHandler {

        void handle(EnemyAddedEvent event);

    }

}
