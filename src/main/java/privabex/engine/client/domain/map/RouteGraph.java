/*
 * Holds a route network as routes and connections, together with route-length limits and a flag
 * for properties as end points; only the route list has a getter.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.util.SeededRandom;

public class RouteGraph implements Serializable {

    private static final int MINIMUM_USES_PER_CONNECTION = 3;

    private static final long serialVersionUID = 1L;

    private int minimumRouteLength;
    private int maximumRouteLength;

    private boolean allowPropertiesAsTerminalPoints;

    private List<RouteGraphRoute> graphRoutes;
    private List<RouteGraphConnection> graphConnections;

    /**
     * Marked transient, so Java deserialization leaves it null: field initializers do not rerun
     * for a Serializable class. A fresh instance starts with seed 0.
     */
    private transient SeededRandom randomizer = new SeededRandom(0);

    @Deprecated
    public RouteGraph() {
    }

    public List<RouteGraphRoute> getGraphRoutes() {
        return graphRoutes;
    }

}
