/*
 * A route stored as an ordered list of connections, with optional start and end properties and a
 * commercial-area flag. forEachNode walks the connections and reports the nodes in travel order,
 * whichever way round each connection stores its two ends.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.util.CallbackParam;

public class RouteGraphRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RouteGraphConnection> connections;

    private boolean passesCommercialArea;

    private InitialProperty startProperty;
    private InitialProperty endProperty;

    @Deprecated
    public RouteGraphRoute() {
    }

    public List<RouteGraphConnection> getConnections() {
        return connections;
    }

    public InitialProperty getEndProperty() {
        return endProperty;
    }

    public InitialProperty getStartProperty() {
        return startProperty;
    }

    // Reports the nodes along the route in order; the outer end nodes only where no property ends the route there
    public void forEachNode(CallbackParam<RouteGraphNode> callback) {
        // Holds the last shared node, so the final connection can tell which of its ends is the
        // outer one.
        RouteGraphNode previousNode = null;
        // An empty list reports nothing. Example: for A-B, C-B and C-D, the shared nodes come out
        // as B, then C, then null, and with no properties the callback receives A, B, C and D.
        for (int index = 0; index < connections.size(); index++) {
            RouteGraphConnection connection = connections.get(index);
            // nextConnection is null only for the last connection, and that makes currentNode null
            // there.
            RouteGraphConnection nextConnection = index == connections.size() - 1 ? null : connections.get(index + 1);
            // the node this connection shares with the next one
            RouteGraphNode currentNode = nextConnection == null ? null
                    : connection.getStartNode().getPosition().equals(nextConnection.getStartNode().getPosition())
                            || connection.getStartNode().getPosition().equals(nextConnection.getEndNode().getPosition())
                                    ? connection.getStartNode()
                                    : connection.getEndNode();
            // For the outer start, it reports the end of the first connection that is not the
            // shared node; with a single connection, currentNode is null and the start node is
            // reported.
            if (index == 0 && startProperty == null)
                callback.perform(
                        currentNode == null || !connection.getStartNode().getPosition().equals(currentNode.getPosition()) ? connection.getStartNode()
                                : connection.getEndNode());
            // Positions are compared because RouteGraphNode has no equals override. On the last
            // connection, the outer end is the endpoint that does not match previousNode; with a
            // single connection, previousNode is null and the end node is reported.
            if (currentNode != null) {
                callback.perform(currentNode);
                previousNode = currentNode;
            } else if (endProperty == null)
                callback.perform(previousNode != null && !connection.getStartNode().getPosition().equals(previousNode.getPosition())
                        ? connection.getStartNode()
                        : connection.getEndNode());
        }
    }

}
