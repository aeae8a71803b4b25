/*
 * Declares a single query that reports whether some piece of work has finished.
 */
package privabex.engine.client.sprite;

public interface Completable {

    public boolean isDone();
}
