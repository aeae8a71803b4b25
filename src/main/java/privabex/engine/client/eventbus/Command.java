package privabex.engine.client.eventbus;

/**
 * <p>
 * Something that can be executed.
 * </p>
 * 
 */
public interface Command {

  /**
   * This method should be used to execute the command.
   */
  void execute();
}
