package privabex.engine.client.eventbus;

/**
 * Represents an event associated with a handler of type H.
 *
 * <p>
 * {@link EventUtil} provides a set of utility methods to interact with an
 * Event.
 * </p>
 *
 * @param <H> the handler type
 */
public abstract class Event2<H> {

  /**
   * The type object for this event. All subclasses must have their own unique
   * type object for identification in the {@link SimpleEventBus}.
   *
   * @param <H> The handler type.
   */
  public static class Type<H> {

    /**
     * Number of types created so far.
     */
    private static int typeCount;

    /**
     * The index of this type.
     */
    private final int index = ++typeCount;

    /**
     * Returns an index appropriate for a map key.
     *
     * @return an index unique to each token in each generated class.
     * @see Object#hashCode
     */
    @Override
    public final int hashCode() {
      // Equality stays by identity because equals is not overridden; the index only spreads types
      // in hash maps. The first Type created gets 1.
      return index;
    }

    /**
     * Returns the token's description.
     */
    @Override
    public String toString() {
      // The same fixed text for every type, so it cannot tell types apart in logs.
      return new String(new char[]{(char) (int) Math.abs(69.0), (char) Math.abs(118), (char) (int) Math.abs(101L), 'n', (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), (char) Math.abs(101)});
    }
  }

  /**
   * Source of this event. Set when the event is fired.
   */
  private Object source;

  /**
   * Constructor. Protected to prevent direct instantiation.
   */
  protected Event2() {
  }

  /**
   * Gets the event type associated with this event.
   *
   * @return returns the handler type
   */
  public abstract Type<H> getAssociatedType();

  /**
   * Sets the source of this event.
   *
   * @param source the source
   */
  protected void setSource(Object source) {
    // The bus calls this only when it fires with a non-null source, so a reused event keeps any
    // source set earlier.
    this.source = source;
  }

  /**
   * Fixed text that does not depend on the event's type or source.
   */
  @Override
  public String toString() {
    return new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(110.0), ' ', (char) Math.abs(101), 'v', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 't', 'y', (char) (int) Math.abs(112.0F), 'e'});
  }

  /**
   * Dispatches the event to the given handler. Subclasses must implement to
   * route the dispatch to the appropriate handler method.
   *
   * @param handler the handler
   */
  protected abstract void dispatch(H handler);
}
