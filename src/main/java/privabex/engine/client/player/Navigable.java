/*
 * Declares movement toward a target player: idle, blocked, moving and at-target flags, a target
 * getter and setter, route access and route following.
 */
package privabex.engine.client.player;

import privabex.engine.client.domain.Route;

public interface Navigable {
    boolean isIdle();

    boolean isBlocked();

    boolean isAtTarget();

    AbstractPlayer getTarget();

    void setTarget(AbstractPlayer abstractPlayer);

    boolean hasRoute();

    Route getRoute2();

    void setMoving(boolean moving);

    boolean isMoving();

    void setBlocked(boolean blocked);

    void followRoute();
}
