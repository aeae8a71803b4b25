/*
 * Declares a single no-argument action whose run method carries out the work.
 */
package privabex.engine.client.sprite;

public interface Action {

    public void run();

}
