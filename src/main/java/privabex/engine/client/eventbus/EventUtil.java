package privabex.engine.client.eventbus;

/**
 * <p>
 * An EventUtil class that allows you to do interesting things with a
 * {@link Event2}.
 * </p>
 */
public abstract class EventUtil {

  /**
   * Static bridges that let subclasses such as SimpleEventBus reach Event2's protected dispatch
   * and setSource.
   */
  protected static <H> void dispatchEvent(Event2<H> event, H handler) {
    event.dispatch(handler);
  }


  /**
   * Sets the source of the event.
   *
   * @param event  the {@link Event2} to change
   * @param source the source of the event. Must be of the same type defined in the
   *               event's type, which must the same as the source defined for the
   *               handler to be fired.
   */
  protected static void attachSource(Event2<?> event, Object source) {
    event.setSource(source);
  }
}
