/*
 * Hands a list of enemies to handlers on the shared bus; the list reference is stored as given, so
 * handlers see any later changes made to that same list.
 */
package privabex.engine.client.event.model;

import java.util.List;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Enemy;

/**
 * Event carrying a list of enemies.
 */
public class EnemyListEvent extends EventSource<EnemyListEvent.Handler> {

    public static Type<Handler> type = new Type<>();

    private List<Enemy> enemies;

    public EnemyListEvent(List<Enemy> enemies) {
        this.enemies = enemies;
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
        // Runs once for each handler the bus holds for this type; unlike events that test for null
        // first, a null handler here throws NullPointerException.
        handler.onEnemyList(this);
    }

    public List<Enemy> getEnemies() {
        return enemies;
    }

    /**
     * A handler interface
     */
    public interface Handler extends EventHandler {
        void onEnemyList(EnemyListEvent event);
    }
}
