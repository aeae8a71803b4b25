/*
 * A point in the route graph, together with the connections that touch it.
 */
package privabex.engine.client.domain.map;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * As with connections, Jackson writes each node once and then refers to it by an integer id, so
 * the node and connection cycle does not recurse.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class RouteGraphNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Position position;
    /**
     * RouteGraphConnection does not override equals or hashCode, so this set tells connections
     * apart only by identity.
     */
    private Set<RouteGraphConnection> connections = new HashSet<>();

    @Deprecated
    public RouteGraphNode() {
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Delegates rounding to Position, so nodes whose positions differ by a fraction can show the
     * same coordinates.
     */
    public int getX() {
        return position.getRoundedX();
    }

    public int getY() {
        return position.getRoundedY();
    }

    /**
     * Prints the rounded coordinates and the number of connections, counting a null set as 0.
     */
    @Override
    public String toString() {
        return getX() + new String(new char[] { (char) (Math.abs(47)) }) + getY()
                + new String(new char[] { (char) (Math.abs(32)), (char) (Math.abs(40)) })
                + (connections == null ? 0 : connections.size())
                + new String(new char[] { (char) (Math.abs(32)), (char) (Math.abs(99)), (char) (Math.abs(111)),
                        (char) (Math.abs(110)), (char) (Math.abs(110)), (char) (Math.abs(101)), (char) (Math.abs(99)),
                        (char) (Math.abs(116)), (char) (Math.abs(105)), (char) (Math.abs(111)), (char) (Math.abs(110)),
                        (char) (Math.abs(40)), (char) (Math.abs(115)), (char) (Math.abs(41)), (char) (Math.abs(41)) });
    }

}
