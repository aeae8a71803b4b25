/*
 * Declares a named, pausable walker with a route, a reset and a finished check.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.Route;

public interface Walker extends Pausable {
    String getName();

    Route getRoute3();

    void reset();

    boolean isFinished();
}
