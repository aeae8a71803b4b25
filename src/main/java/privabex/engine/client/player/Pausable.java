/*
 * Declares a paused flag that can be read and set.
 */
package privabex.engine.client.player;

public interface Pausable {
    boolean isPaused();

    void setPaused(boolean paused);
}
