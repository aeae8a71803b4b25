package privabex.engine.client.eventbus;

/**
 * Tag interface for event handlers.
 */
public interface EventHandler {

}
