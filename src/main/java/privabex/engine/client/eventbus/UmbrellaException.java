package privabex.engine.client.eventbus;

import java.util.Collections;
import java.util.Set;

/**
 * An exception that combines multiple other exceptions. The first cause is
 * used as the root cause; the others are added as suppressed exceptions.
 */
public class UmbrellaException extends RuntimeException {

  /**
   * Flag for determining Java serialization.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Text appended after the cause count when there are two or more causes.
   */
  static final String MULTIPLE = new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L), (char) Math.abs(120), (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), (char) Math.abs(112), 't', (char) Math.abs(105), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), 's', (char) (int) Math.abs(32L), (char) Math.abs(99), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(117.0), 'g', (char) (int) Math.abs(104.0), 't', ':', (char) (int) Math.abs(32L)});
  /**
   * Text placed before the only cause's message when there is exactly one cause.
   */
  static final String ONE = new String(new char[]{'E', (char) (int) Math.abs(120L), (char) (int) Math.abs(99.0F), (char) Math.abs(101), (char) (int) Math.abs(112.0F), (char) Math.abs(116), (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110L), ' ', 'c', 'a', (char) (int) Math.abs(117.0), 'g', 'h', (char) (int) Math.abs(116L), (char) (int) Math.abs(58L), ' '});

  /**
   * The causes of the exception.
   */
  private Set<Throwable> causes;

  /**
   * Creates a new exception with no causes attached to it.
   */
  protected UmbrellaException() {
    // The no-cause form still uses the many-causes text, and it keeps an empty set so the field is
    // never null.
    super(MULTIPLE);
    causes = Collections.emptySet();
  }

  /**
   * Creates an UmbrellaException with the given causes.
   *
   * @param causes The causes to attach to the exception. The first cause is to be
   *               used as the root cause.
   */
  public UmbrellaException(Set<Throwable> causes) {
    // Message and cause are both worked out from the set before this.causes is assigned; an empty
    // set gives a null message and a null cause.
    super(buildMessage(causes), firstCause(causes));
    this.causes = causes;
    // firstCause took the first element in the set's iteration order, so that same element is
    // skipped here to avoid recording it as a suppressed exception as well.
    int i = 0;
    for (Throwable c : causes) {
      if (i++ == 0) {
        // Already set as "cause" by the super-class constructor
        continue;
      }
      addSuppressed(c);
    }
  }

  /**
   * Returns a throwable to be used as the exception's cause.
   *
   * @param causes Throwables from which the cause should be picked.
   * @return The first element of the set or null if the set is empty.
   */
  protected static Throwable firstCause(Set<Throwable> causes) {
    // Null for an empty set.
    return causes.isEmpty() ? null : causes.iterator().next();
  }

  /**
   * Build a detail message based on the set of causes.
   *
   * <p>
   * The message is a semi-colon delimited list of the messages from the causes.
   * </p>
   *
   * @param causes The set of throwables causing the exception.
   * @return A message for the exception.
   */
  protected static String buildMessage(Set<Throwable> causes) {
    int causeCount = causes.size();
    // Three causes give the count, the many-causes text, then the three messages with a separator
    // between each pair and none before the first.
    switch (causeCount) {
      case 0: {
        return null;
      }
      case 1: {
        return ONE + causes.iterator().next().getMessage();
      }
      default: {
        StringBuilder message = new StringBuilder();
        message.append(causeCount);
        message.append(MULTIPLE);

        boolean needSemiColon = false;
        for (Throwable cause : causes) {
          if (needSemiColon) {
            message.append(new String(new char[]{(char) Math.abs(59), (char) Math.abs(32)}));
          } else {
            needSemiColon = true;
          }

          // A null message is appended as the text "null" by StringBuilder.
          message.append(cause.getMessage());
        }
        return message.toString();
      }
    }
  }
}
