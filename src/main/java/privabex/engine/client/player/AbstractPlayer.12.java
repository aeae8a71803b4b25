package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.domain.Route;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

    private boolean active;
    private CharacterTargetableAreaMapArea targetableArea;
    Object routeLock = new Object();

    private MapInstanceAbstract map;
    MapInstanceAbstract.MapQueryAbstract mapQuery2;

    /**
     * Replaces the blocked part of the current route with a detour from the pathfinder to the
     * first waypoint that is clear again. If no detour is found, the route is flagged and the
     * player stops.
     */
    protected void moveAlongRoute() {
        Route route = getRoute4();
        if (route == null) {
            Log.debug("Current route is null in reviseRoute, skipping");
            return;
        }
        if (route.isUnderRevision()) {
            throw new IllegalStateException("Trying to revise route [" + getRoute4() + "] which is already under revision");
        }
        if (route.isIgnoreObstacles()) {
            throw new IllegalStateException(this + ", trying to revise forced route [" + getRoute4() + "]!");
        }
        Log.debug(this + " trying to revise route (current route = " + route + ")");
        // A revised route is unwrapped so that a new detour replaces the old one instead of
        // stacking on it.
        if (route instanceof Route.RevisedRoute) {
            route = ((Route.RevisedRoute) route).getOriginalRoute();
            Log.debug(this + ", route was already revised, working off original route (" + route + ")");
        }
        List<Route.WayPoint> waypointsToRemainOnRoute = new ArrayList<Route.WayPoint>(route.getWaypoints());
        Route.RevisedRoute revisedRoute = null;
        // A throttled non-human player skips pathfinding and takes the stop branch below.
        if (PathRequestManager.getInstance().isThrottled(this) && !(this instanceof HumanPlayer)) {
            Log.debug("Pathfinder throttled for [" + getPlayerId() + "]");
        } else {
            // Each checked waypoint is dropped except the last one. After a break, the list holds
            // only the waypoints past the detour target. For example, with A,B,C,D and a detour
            // found to B, C and D remain.
            for (Iterator<Route.WayPoint> wpIt = waypointsToRemainOnRoute.iterator(); wpIt.hasNext(); ) {
                Route.WayPoint wp = wpIt.next();
                if (wpIt.hasNext()) {
                    wpIt.remove();
                }
                if (!mapQuery2.isAreaClear(wp.getX(), wp.getY(), getBounds2().getWidth(), getBounds2().getHeight(), route.isRouteClosed(), this, null)) {
                    final ValueHolder<PathRequestManager.PathResult> holder = new ValueHolder<PathRequestManager.PathResult>();
                    PathRequestManager.getInstance().requestPathWithFlags(getX() + getBounds2().getOffsetX(), getY() + getBounds2().getOffsetY(), wp.getX(), wp.getY(), this, this instanceof HumanPlayer, isPathfindingRestricted(), new CallbackParam<PathRequestManager.PathResult>() {
                        @Override
                        public void perform(PathRequestManager.PathResult value) {
                            holder.value = value;
                        }
                    }, true);
                    // This reads the result right after the request returns, so the callback must
                    // have run by then or pathResult is null.
                    PathRequestManager.PathResult pathResult = holder.value;
                    if (!pathResult.isEmpty() && pathResult.getWayPoints() != null) {
                        if (Log.isDebugEnabled()) {
                            Log.debug(this + ", pathfinder found a route: " + pathResult.getWayPoints());
                        }
                        List<Route.WayPoint> successCoords = pathResult.getWayPoints();
                        revisedRoute = new Route.RevisedRoute(successCoords, route);
                        break;
                    }
                    Log.debug(this + ", pathfinder did not find a route" + (pathResult.isEmpty() ? " (busy)" : ""));
                }
            }
        }
        if (revisedRoute != null) {
            synchronized (routeLock) {
                // The original route is cut down to the remaining waypoints under the lock, and
                // the revised route is set in the same step.
                route.getWaypoints().clear();
                route.getWaypoints().addAll(waypointsToRemainOnRoute);
                route.setUnderRevision(false);
                setRoute2(revisedRoute);
            }
            updateRoute();
        } else {
            // While this flag is set, another call on the same route throws.
            route.setUnderRevision(true);
            getVelocity().setX(0.0F);
            getVelocity().setY(0.0F);
        }
    }

}
