package privabex.engine.client.eventbus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A simple event bus that dispatches events to the handlers registered for
 * their event type.
 * </p>
 *
 * <p>
 * Handlers added or removed while the bus is firing events are only added or
 * removed after all firing is complete.
 * </p>
 */
public class SimpleEventBus extends EventUtil {

  /**
   * Queued add or remove, run once the outermost fire finishes.
   */
  private interface DeferredCommand {
    void execute();
  }

  /**
   * Null while nothing is queued; created on the first deferral and reset to null by
   * flushDeferred.
   */
  private List<DeferredCommand> deferredCommands;

  /**
   * Number of fires in progress, counting nested fires made by handlers. While it is above zero,
   * adds and removes are queued.
   */
  private int firingDepth = 0;

  /**
   * Event type to source to handlers. The null source key holds handlers added through addHandler.
   * Emptied lists and maps are removed by cleanupHandlers.
   */
  private final Map<Event2.Type<?>, Map<Object, List<?>>> handlersByType = new HashMap<Event2.Type<?>, Map<Object, List<?>>>();
  private final boolean reverseOrder;

  public SimpleEventBus() {
    // Default order is registration order.
    this(false);
  }

  /**
   * @param reverseOrder fires the events in reverse registration order.
   */
  @Deprecated
  protected SimpleEventBus(boolean reverseOrder) {
    this.reverseOrder = reverseOrder;
  }

  private synchronized void addDeferredCommand(DeferredCommand command) {
    if (deferredCommands == null) {
      deferredCommands = new ArrayList<DeferredCommand>();
    }
    deferredCommands.add(command);
  }

    /**
     * The returned Command removes the same handler. Running it while firing queues the removal.
     */
    private synchronized <H> Command addHandlerWithRegistration(
        final Event2.Type<H> type, final Object source, final H handler) {
        if (type == null) {
            throw new NullPointerException(
                    new String(new char[]{(char) Math.abs(67), (char) Math.abs(97), (char) (int) Math.abs(110.0F), 'n', 'o', (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) Math.abs(97), 'd', (char) (int) Math.abs(100L), ' ', (char) Math.abs(97), ' ', (char) (int) Math.abs(104L), 'a', 'n', (char) (int) Math.abs(100.0), (char) (int) Math.abs(108L), 'e', 'r', (char) Math.abs(32), (char) (int) Math.abs(119L), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), (char) (int) Math.abs(32.0F), (char) Math.abs(97), ' ', (char) (int) Math.abs(110.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(108L), 'l', ' ', (char) Math.abs(116), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(112L), (char) Math.abs(101)}));
        }
        if (handler == null) {
            throw new NullPointerException(
                    new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F), 't', (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(100L), (char) Math.abs(100), (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), ' ', 'n', (char) Math.abs(117), (char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0), 'n', (char) Math.abs(100), (char) Math.abs(108), 'e', 'r'}));
        }

        // A handler added during dispatch is queued, so the event being fired does not reach it.
        if (firingDepth > 0) {
            deferAddHandler(type, source, handler);
        } else {
            registerHandler(type, source, handler);
        }
        return new Command() {
            public void execute() {
                removeHandler(type, source, handler);
            }
        };

    }

    private synchronized <H> void registerHandler(Event2.Type<H> type, Object source, H handler) {
        List<H> handlers = getOrCreateHandlers(type, source);
        handlers.add(handler);
    }

    /**
     * The lock is reentrant, so a handler that fires again on the same thread nests here and
     * raises firingDepth further.
     */
    private synchronized <H> void fireEventWithSource(Event2<H> event, Object source) {
        if (event == null) {
            throw new NullPointerException(new String(new char[]{(char) Math.abs(67), 'a', (char) Math.abs(110), 'n', (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'f', (char) (int) Math.abs(105.0F), 'r', (char) (int) Math.abs(101.0), ' ', 'n', (char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(108.0F), (char) Math.abs(32), 'e', 'v', 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L)}));
        }
        try {
            ++firingDepth;
            if (source != null) {
                EventUtil.attachSource(event, source);
            }
            /*
             * Operate on a copy of the list so add/removes during
             * fireEvent do not cause problems.
             */
            List<H> dispatchList = new ArrayList<H>(getDispatchList(event.getAssociatedType(), source));
            // Failures are collected so one throwing handler does not stop the others. A HashSet
            // keeps equal throwables once and does not keep dispatch order.
            Set<Throwable> causes = null;
            ListIterator<H> li;
            if (reverseOrder) {
                li = dispatchList.listIterator(dispatchList.size());
            } else {
                li = dispatchList.listIterator();
            }
            while (reverseOrder ? li.hasPrevious() : li.hasNext()) {
                H h = reverseOrder ? li.previous() : li.next();
                try {
                    EventUtil.dispatchEvent(event, h);
                } catch (Throwable x) {
                    if (causes == null) {
                        causes = new HashSet<Throwable>();
                    }
                    causes.add(x);
                }
            }
            if (causes != null) {
                // Every handler has run by this point; the first throwable in set order becomes
                // the cause.
                throw new UmbrellaException(causes);
            }
        } finally {
            // In finally so the depth is restored and the queue flushed even when a handler or the
            // UmbrellaException throws.
            --firingDepth;

            // Only the outermost fire flushes; nested fires leave the queue to it.
            if (firingDepth == 0) {
                flushDeferred();
            }
        }

    }

    private synchronized <H> void removeHandlerNow(Event2.Type<H> type, Object source, H handler) {
        // For an unregistered pair this is an immutable empty list whose remove returns false, so
        // nothing changes.
        List<H> l = getHandlers(type, source);

        // remove drops one equal occurrence only, so a handler added twice needs two removals.
        if (l.remove(handler) && l.isEmpty()) {
            cleanupHandlers(type, source);
        }
    }

    private <H> void deferAddHandler(
            final Event2.Type<H> type, final Object source, final H handler) {
        addDeferredCommand(new DeferredCommand() {
            public void execute() {
                registerHandler(type, source, handler);
            }
        });
    }

    private <H> void deferRemoveHandler(
            final Event2.Type<H> type, final Object source, final H handler) {
        addDeferredCommand(new DeferredCommand() {
            public void execute() {
                removeHandlerNow(type, source, handler);
            }
        });
    }

  /**
   * Returns a list of handlers for the given event and source, creating it if
   * it does not exist yet.
   *
   * @param <H>
   * @param type   the event type
   * @param source the event source
   * @return the list of handlers
   */
  private synchronized <H> List<H> getOrCreateHandlers(
      Event2.Type<H> type, Object source) {
    Map<Object, List<?>> sourceToHandler = handlersByType.get(type);
    if (sourceToHandler == null) {
      sourceToHandler = new HashMap<Object, List<?>>();
      handlersByType.put(type, sourceToHandler);
    }

    List<?> l = sourceToHandler.get(source);
    if (l == null) {
      l = new ArrayList<Object>();
      sourceToHandler.put(source, l);
    }

    @SuppressWarnings("unchecked")
    List<H> ll = (List<H>) l;
    return ll;
  }

    /**
     * Get the list of handlers that will fire for this event and source.
     *
     * @param <H>
     * @param type   the event type
     * @param source the event source
     * @return the list of handlers
     */
    @SuppressWarnings("unchecked")
    private <H> List<H> getDispatchList(Event2.Type<H> type, Object source) {
        List<H> l = getHandlers(type, source);

        // With no source the stored list itself is returned; fireEventWithSource copies it before
        // iterating.
        if (source == null) {
            return l;
        }

        // Include source-less handlers.
        List<H> defaultHandlers = getHandlers(type, null);
        // Handlers for the source come first, then the source-less ones.
        List<H> both = new ArrayList<H>(l);
        both.addAll(defaultHandlers);
        return both;
    }

  /**
   * Returns a list of handlers for the given event and source.
   *
   * @param <H>
   * @param type   the event type
   * @param source the event source
   * @return the list of handlers
   */
  private synchronized <H> List<H> getHandlers(Event2.Type<H> type,
      Object source) {
    Map<Object, List<?>> sourceToHandler = handlersByType.get(type);
    if (sourceToHandler == null) {
      // Shared immutable empty list: callers must not add to it, which is why registerHandler uses
      // getOrCreateHandlers.
      return Collections.emptyList();
    }

    List<?> l = sourceToHandler.get(source);
    if (l == null) {
      return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    List<H> ll = (List<H>) l;
    return ll;
  }

  /**
   * Execute and then clear the list of deferred commands.
   *
   */
  private synchronized void flushDeferred() {
    if (deferredCommands != null) {
      try {
        // Commands run in queue order, so adding then removing the same handler ends with it
        // removed. firingDepth is zero here, so each command acts at once. If one throws, the rest
        // are dropped when the queue is reset.
        for (DeferredCommand c : deferredCommands) {
          c.execute();
        }
      } finally {
        deferredCommands = null;
      }
    }
  }

    /**
     * Removes the handler list specified by type and source, and the type's
     * entry once it has no handler lists left.
     *
     * @param type   Event type.
     * @param source Event source.
     */
    private synchronized void cleanupHandlers(Event2.Type<?> type, Object source) {
        Map<Object, List<?>> sourceToHandler = handlersByType.get(type);
        // Reached only after a list for this type emptied, so the type entry exists.
        List<?> l = sourceToHandler.remove(source);
        if (sourceToHandler.isEmpty()) {
            handlersByType.remove(type);
        }
    }

    /**
     * Register a handler to handle events of a certain type. Handlers are fired
     * in the order they are registered.
     *
     * <p>
     * Please see the note in the class doc about removing handlers on fire.
     * </p>
     *
     * @param <H> the handler type
     * @param type the event type
     * @param handler the handler
     * @return a command that removes the handler again
     */
    public <H> Command addHandler(Event2.Type<H> type, H handler) {
        return addHandlerWithRegistration(type, null, handler);
    }

    /**
     * Remove a handler from the bus. Only the handler registered with the given
     * event type will be affected. Does nothing if passed a handler that is not
     * registered.
     *
     * <p>
     * Removals made while events are firing are deferred until firing is
     * complete, so an event that is being fired still reaches the handler.
     * </p>
     *
     * @param <H> the handler type
     * @param type the event type
     * @param source the event source
     * @param handler the handler
     */
    @Deprecated
    protected synchronized <H> void removeHandler(Event2.Type<H> type, Object source, H handler) {
        if (firingDepth > 0) {
            deferRemoveHandler(type, source, handler);
        } else {
            removeHandlerNow(type, source, handler);
        }
    }

    /**
     * Fires the given event instance to all handlers that have been registered
     * for it.
     *
     * @param event the event to be fired
     */
    public void fireEvent(Event2<?> event) {
        // No source is attached, so only handlers stored under the null source key receive the
        // event.
        fireEventWithSource(event, null);
    }
}
