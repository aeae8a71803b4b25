/*
 * An edge between two RouteGraphNodes, with a distance and the set of properties next to it.
 */
package privabex.engine.client.domain.map;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Jackson writes each connection in full once and later refers to it by an integer id, which lets
 * the node and connection cycle serialize without endless recursion.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class RouteGraphConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private RouteGraphNode p1;
    private RouteGraphNode p2;

    private int distance;

    /**
     * Being a HashSet, it keeps only one of any properties that InitialProperty's equals treats as
     * equal.
     */
    private Set<InitialProperty> adjacentProperties = new HashSet<>();

    @Deprecated
    public RouteGraphConnection() {
    }

    /**
     * p1 is returned as the start and p2 as the end.
     */
    public RouteGraphNode getStartNode() {
        return p1;
    }

    public RouteGraphNode getEndNode() {
        return p2;
    }

    /**
     * Prints the rounded coordinates of both nodes with separators, then the number of adjacent
     * properties, counting a null set as 0. A null node throws NullPointerException.
     */
    @Override
    public String toString() {
        return p1.getX() + new String(new char[] { (char) (Math.abs(47)) }) + p1.getY()
                + new String(new char[] { (char) (Math.abs(32)), (char) (Math.abs(45)), (char) (Math.abs(62)), (char) (Math.abs(32)) })
                + p2.getX() + new String(new char[] { (char) (Math.abs(47)) }) + p2.getY()
                + new String(new char[] { (char) (Math.abs(44)), (char) (Math.abs(32)) })
                + (adjacentProperties != null ? adjacentProperties.size() : 0)
                + new String(new char[] { (char) (Math.abs(32)), (char) (Math.abs(97)), (char) (Math.abs(100)),
                        (char) (Math.abs(106)), (char) (Math.abs(97)), (char) (Math.abs(99)), (char) (Math.abs(101)),
                        (char) (Math.abs(110)), (char) (Math.abs(116)), (char) (Math.abs(32)), (char) (Math.abs(112)),
                        (char) (Math.abs(114)), (char) (Math.abs(111)), (char) (Math.abs(112)), (char) (Math.abs(101)),
                        (char) (Math.abs(114)), (char) (Math.abs(116)), (char) (Math.abs(105)), (char) (Math.abs(101)),
                        (char) (Math.abs(115)) });
    }

}
