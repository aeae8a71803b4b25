package privabex.engine.client.eventbus;

/**
 * Base class for events that can be fired through an event bus such as {@link SimpleEventBus}.
 *
 * @param <H> the handler that this event can fire on
 */
public abstract class Event<H> {
    /**
     * Type used to register event handlers.
     *
     * @param <H> handler type
     */
    public static class Type<H> {
        /**
         * Shared by every Type; the first Type created gets 1, the second 2, and so on.
         */
        private static int nextHashCode;

        /**
         * Unique index of this type, counted from 1; used as its hash code.
         */
        private final int index = ++nextHashCode;

        /**
         * equals is not overridden, so two types match only when they are the same instance; the
         * index only spreads them in hash maps.
         */
        @Override
        public final int hashCode() {
            return index;
        }

        /**
         * @return a string representation of the type.
         */
        @Override
        public String toString() {
            // Same text for every type, so it cannot tell types apart.
            return "Event type";
        }
    }

    /**
     * Event source: the object that fired the event.
     */
    private Object source;

    /**
     * Sets the source of the event.
     *
     * @param source the source
     */
    protected void setSource(Object source) {
        this.source = source;
    }

    protected Event() {

    }

    /**
     * Gets the {@link Type} associated with this event.
     *
     * @return the event type
     */
    public abstract Type<H> getAssociatedType();

    /**
     * Delivers this event to the given handler.
     *
     * @param handler the handler
     */
    protected abstract void dispatch(H handler);

    @Override
    public String toString() {
        return "An event type";
    }
}
