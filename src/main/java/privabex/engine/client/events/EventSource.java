package privabex.engine.client.events;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.eventbus.Command;
import privabex.engine.client.eventbus.Event2;
import privabex.engine.client.eventbus.EventHandler;
import privabex.engine.client.eventbus.SimpleEventBus;
import privabex.engine.client.util.Log;

/**
 * Base class for events fired on a shared bus. Managed subscriptions are tracked
 * so they can all be released together.
 */
public abstract class EventSource<H extends EventHandler> extends Event2<H> {
    /**
     * Static, so every event class shares this one bus and one list of tracked subscriptions.
     */
    private static SimpleEventBus bus = new SimpleEventBus();
    private static List<Command> subscriptions = new ArrayList<>();

    /**
     * Subscribes to the given event type using the given handler; unmanaged
     * subscriptions are not released by {@link #unsubscribeAll()}.
     */
    protected static <T extends EventHandler> Command subscribe(Type<T> type, T handler, boolean unmanaged) {
        Command command = bus.addHandler(type, handler);
        // Unmanaged commands are not tracked, so the returned command is the caller's only way to
        // release them.
        if (!unmanaged) subscriptions.add(command);
        return command;
    }

    public static void unsubscribeAll() {
        // A null preserve list keeps nothing, so every tracked subscription is released.
        releaseSubscriptions(null);
    }

    /**
     * Unsubscribes from all except the given
     */
    private static void releaseSubscriptions(List<Command> subscriptions) {
        // The parameter shadows the static list, which is why the field is always reached through
        // EventSource.
        Log.debug("Clearing " + EventSource.subscriptions.size() + " event handler(s)" + (subscriptions == null || subscriptions.isEmpty() ? "" : " (preserving " + subscriptions.size() + ")"));
        Iterator<Command> it = EventSource.subscriptions.iterator();
        while (it.hasNext()) {
            Command c = it.next();
            if (c != null) {
                // Commands in the preserve list stay tracked; null entries are skipped and also
                // stay in the list.
                if (subscriptions == null || !subscriptions.contains(c)) {
                    c.execute();
                    // Removal goes through the iterator so the list is not changed behind the
                    // loop.
                    it.remove();
                }
            }
        }
    }

    /**
     * Generic method to fire any event class
     */
    public static void fire(EventSource<? extends EventHandler> event) {
        bus.fireEvent(event);
    }
}
