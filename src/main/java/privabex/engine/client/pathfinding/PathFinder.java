package privabex.engine.client.pathfinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.pathfinding.SpatialGrid.CellGrid;
import privabex.engine.client.pathfinding.SpatialGrid.CellRef;
import privabex.engine.client.pathfinding.SpatialGrid.CellVisitor;
import privabex.engine.client.pathfinding.SpatialGrid.PackedCell;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

/**
 * A path finding engine that enable to find the shortest path from a starting point to an ending point
 * 
 */
class PathFinder {

    private GridPoint start;
    private GridPoint goal;
    private HashSet<SearchNode> open; // set of nodes to be evaluated
    private Set<GridPoint> closed; // set of nodes already evaluated
    private boolean keepCollinear;
    private int maxIterations = 500;
    private boolean ignoreBlocked; // whether obstacle values on cells are ignored
    private CellGrid region;
    final int cellSize;
    private PackedCell scratchTile;

    /**
     * Construct a path finder on the cells of the given grid.
     * 
     * @param grid the grid to search
     * @param ignoreBlocked whether obstacle values on cells are ignored
     */
    PathFinder(SpatialGrid grid, boolean ignoreBlocked) {
        this.ignoreBlocked = ignoreBlocked;
        region = grid.getCells();
        // Must be positive, because pixel coordinates are divided by it in findNearestFree and
        // isStraightRouteClear.
        cellSize = grid.getCellSize();
        scratchTile = grid.getCells().getMutableCell();
    }

    /**
     * Path is a diagonal line and avoids corner cutting the adjacent tiles that
     * might block the way
     * 
     * @param current Node
     * @param neighbour Node
     * @return whether diagonal corner cutting occurs
     */
    private boolean cutsCorner(GridPoint current, GridPoint neighbour) {
        int currentX = current.getGridX();
        int nabourX = neighbour.getGridX();
        int currentY = current.getGridY();
        int neighbourY = neighbour.getGridY();
        // if diagonal
        if (currentX - nabourX != 0 && currentY - neighbourY != 0) {
            if (currentX < nabourX)
                if (currentY < neighbourY) {
                    // SE
                    return isBlocked(currentX + 1, currentY) || isBlocked(currentX, currentY + 1) ? true : false;
                } else {
                    // NE
                    return isBlocked(currentX + 1, currentY) || isBlocked(currentX, currentY - 1) ? true : false;
                }
            if (currentY < neighbourY) {
                // SW
                return isBlocked(currentX - 1, currentY) || isBlocked(currentX, currentY + 1) ? true : false;
            } else {
                // NW
                return isBlocked(currentX - 1, currentY) || isBlocked(currentX, currentY - 1) ? true : false;
            }
        }
        return false;
    }

    /**
     * Relaxes the neighbouring nodes to the reached node for an optimal path searching if the calculated value is better.
     *
     * @param node
     * @param neighbourX
     * @param neighbourY
     */
    private void relax(SearchNode node, int neighbourX, int neighbourY) {

        // scratchTile is one shared buffer. Every selectCell overwrites it, including the calls
        // inside isBlocked made from cutsCorner, so any read of refTile reflects the most recent
        // selectCell.
        PackedCell refTile = scratchTile;
        region.selectCell(neighbourX, neighbourY, refTile);

        // not passable
        if (refTile.isFlag()) {
            return;
        }

        GridPoint neighbour = new GridPoint(neighbourX, neighbourY, cellSize);

        // would cut a corner
        if (cutsCorner(node.getPoint(), neighbour)) {
            return;
        }
        region.selectCell(neighbourX, neighbourY, refTile);

        // already evaluated
        if (closed.contains(neighbour)) {
            return;
        }

        if (!refTile.hasLevel() && (ignoreBlocked || !isObstructed(refTile, neighbourX, neighbourY))) {
            // add to open set
            SearchNode neighbourNode = new SearchNode(neighbour, node, goal);
            if (open.contains(neighbourNode)) {
                // HashSet has no lookup by key, so the stored node with the same grid point is
                // found by a linear scan. The new node is dropped once its path and cost are
                // copied over.
                for (SearchNode otropic : open) {
                    if (otropic.getPoint().equals(neighbourNode.getPoint())) {
                        // Both costs add the same heuristic for this point, so this compares only
                        // the path cost so far. The cheaper route wins and a tie keeps the
                        // existing node.
                        if (neighbourNode.getCost() < otropic.getCost()) {
                            if (MapScreen.getEngineConfig().debugVerbose) {
                                Log.debug("Updating node in open list at coords " + neighbourNode.getPoint().getX() + "/" + neighbourNode.getPoint().getY());

                                List<WayPoint> list = new ArrayList<WayPoint>();
                                for (int i = 0; otropic.getPath() != null && i < otropic.getPath().length; i++) {
                                    GridPoint wp = otropic.getPath()[i].getPoint();
                                    list.add(new WayPoint(wp.getX(), wp.getY()));
                                }
                                Log.debug("Existing node's parents: " + list);

                                list = new ArrayList<WayPoint>();
                                for (int i = 0; node.getPath() != null && i < node.getPath().length; i++) {
                                    GridPoint wp = node.getPath()[i].getPoint();
                                    list.add(new WayPoint(wp.getX(), wp.getY()));
                                }
                                Log.debug("Parent of new node's parents: " + list);

                                list = new ArrayList<WayPoint>();
                                for (int i = 0; neighbourNode.getPath() != null && i < neighbourNode.getPath().length; i++) {
                                    GridPoint wp = neighbourNode.getPath()[i].getPoint();
                                    list.add(new WayPoint(wp.getX(), wp.getY()));
                                }
                                Log.debug("New node object's parents: " + list);
                            }

                            // This assigns the array reference, so both nodes share one parent
                            // array.
                            otropic.inheritPath(neighbourNode);
                            otropic.setCost(neighbourNode.getCost());

                            if (MapScreen.getEngineConfig().debugVerbose) {
                                List<WayPoint> list = new ArrayList<WayPoint>();
                                for (int i = 0; otropic.getPath() != null && i < otropic.getPath().length; i++) {
                                    GridPoint wp = otropic.getPath()[i].getPoint();
                                    list.add(new WayPoint(wp.getX(), wp.getY()));
                                }

                                Log.debug("Existing node's parents after update: " + list);
                            }
                        }
                        break; // end the for since we already found an entry
                    }
                }
            } else {
                open.add(neighbourNode);
            }
        } else {
            // add to closed set
            closed.add(neighbour);
        }
    }

    /**
     * Path search algorithm until exhausts all possible moves or until a maximum number of iterations to prevent searching forever
     * This can improve for safety (detection of abnormal conditions) as well as performance
     * 
     * @return final route created
     */
    private List<GridPoint> search() {
        int iteration = 0;
        // The post-increment caps expansions at maxIterations (500 by default). A value of zero or
        // less makes every search return null without expanding the start.
        while (!open.isEmpty() && iteration++ < maxIterations) {
            // Look for the shortest distance(one with least cost)
            SearchNode currentNode = null;
            // Each expansion scans the whole open set; among equal costs the first in HashSet
            // iteration order wins.
            for (SearchNode e : open) {
                if (currentNode == null || e.getCost() < currentNode.getCost()) {
                    currentNode = e;
                }
            }

            // remove from open before we continue
            open.remove(currentNode);
            if (!closed.contains(currentNode.getPoint())) {
                closed.add(currentNode.getPoint());
            }

            // log nodes whose path does not lead back to the start node
            if (MapScreen.getEngineConfig().debugVerbose && !currentNode.getPoint().equals(start) && (currentNode.getPath() == null || currentNode.getPath().length == 0 || !currentNode.getPath()[0].getPoint().equals(start))) {
                Log.debug("Processing node that does not have a chain back to start node at coords [" + currentNode.getPoint().getX() + "/" + currentNode.getPoint().getY() + "], index [" + currentNode.getPoint().getGridX() + ", " + currentNode.getPoint().getGridY() + "]");
                List<WayPoint> list = new ArrayList<WayPoint>();
                for (int i = 0; currentNode.getPath() != null && i < currentNode.getPath().length; i++) {
                    GridPoint node = currentNode.getPath()[i].getPoint();
                    list.add(new WayPoint(node.getX(), node.getY()));
                }
                Log.debug("Node parents = " + list);
            }

            // reached the goal
            if (currentNode.getPoint().equals(goal)) {
                SearchNode[] path = currentNode.getPath();
                if (path == null) {
                    path = new SearchNode[] {};
                }
                SearchNode[] finalPath = new SearchNode[path.length + 1];
                for (int i = 0; i < path.length; i++) {
                    finalPath[i] = path[i];
                }
                // The finished chain runs from the start node to the goal node inclusive.
                finalPath[path.length] = currentNode;

                if (MapScreen.getEngineConfig().debugVerbose) {
                    List<WayPoint> list = new ArrayList<WayPoint>();
                    for (int i = 0; i < finalPath.length; i++) {
                        GridPoint node = finalPath[i].getPoint();
                        list.add(new WayPoint(node.getX(), node.getY()));
                    }
                    Log.debug("Raw path before processing: " + list);
                }

                // remove redundant collinear points by comparing slopes
                List<GridPoint> simplifiedPath = new ArrayList<GridPoint>();
                SearchNode prev = null; // dereferenced 1 move bakcward
                SearchNode prevPrev = null; // dereferenced 2 moves backward
                // A middle point is dropped when the segments before and after it have equal
                // slopes. For (0,0),(32,32),(64,64) both slopes are 1, so (32,32) is dropped. A
                // vertical step divides by zero and gives an infinite slope, which still compares
                // equal for two steps in the same direction.
                for (int i = 0; i < finalPath.length; i++) {
                    SearchNode current = finalPath[i]; // dereferenced current
                    // Only the first point is added here and the last one by the check below, so a
                    // two-point path gets no extra waypoint at the goal cell (a one-point path holds
                    // its point twice, which findPath turns into the destination alone).
                    if (i == 0) {
                        simplifiedPath.add(current.getPoint());
                    } else {
                        // Comparison starts at i == 2 and decides whether prev, the point before
                        // current, is kept.
                        if (prevPrev != null && prev != null) { // have enough data to compare the slopes
                            float aDer = ((float) current.getPoint().getY() - prev.getPoint().getY()) / ((float) current.getPoint().getX() - prev.getPoint().getX());
                            float bDer = ((float) prev.getPoint().getY() - prevPrev.getPoint().getY()) / ((float) prev.getPoint().getX() - prevPrev.getPoint().getX());
                            if (aDer != bDer || keepCollinear) {
                                simplifiedPath.add(prev.getPoint());
                            }
                        }
                    }
                    if (i == finalPath.length - 1) {
                        simplifiedPath.add(current.getPoint());
                    }

                    prevPrev = prev;
                    prev = current;
                }

                if (MapScreen.getEngineConfig().debugVerbose) {
                    List<WayPoint> list = new ArrayList<WayPoint>();
                    for (int i = 0; i < simplifiedPath.size(); i++) {
                        GridPoint node = simplifiedPath.get(i);
                        list.add(new WayPoint(node.getX(), node.getY()));
                    }
                    Log.debug("Raw path after processing: " + list);
                }

                return simplifiedPath;
            }

            // relax left top corner
            if (currentNode.getPoint().getGridX() > 0 && currentNode.getPoint().getGridY() > 0) {
                relax(currentNode, currentNode.getPoint().getGridX() - 1, currentNode.getPoint().getGridY() - 1);
            }
            // relax up
            if (currentNode.getPoint().getGridY() > 0) {
                relax(currentNode, currentNode.getPoint().getGridX(), currentNode.getPoint().getGridY() - 1);
            }
            // relax up-right corner
            if (currentNode.getPoint().getGridX() < region.getWidth() - 1 && currentNode.getPoint().getGridY() > 0) {
                relax(currentNode, currentNode.getPoint().getGridX() + 1, currentNode.getPoint().getGridY() - 1);
            }
            // left
            if (currentNode.getPoint().getGridX() > 0) {
                relax(currentNode, currentNode.getPoint().getGridX() - 1, currentNode.getPoint().getGridY());
            }
            // right
            if (currentNode.getPoint().getGridX() < region.getWidth() - 1) {
                relax(currentNode, currentNode.getPoint().getGridX() + 1, currentNode.getPoint().getGridY());
            }
            // left-down corner
            if (currentNode.getPoint().getGridX() > 0 && currentNode.getPoint().getGridY() < region.getHeight() - 1) {
                relax(currentNode, currentNode.getPoint().getGridX() - 1, currentNode.getPoint().getGridY() + 1);
            }
            // down
            if (currentNode.getPoint().getGridY() < region.getHeight() - 1) {
                relax(currentNode, currentNode.getPoint().getGridX(), currentNode.getPoint().getGridY() + 1);
            }
            // down-right corner
            if (currentNode.getPoint().getGridX() < region.getWidth() - 1 && currentNode.getPoint().getGridY() < region.getHeight() - 1) {
                relax(currentNode, currentNode.getPoint().getGridX() + 1, currentNode.getPoint().getGridY() + 1);
            }
        }
        if (MapScreen.getEngineConfig().debug) {
            Log.debug("Pathfinder: Path not found");
        }
        return null;
    }

    /**
     * Search for a free place in the vicinity of the specified location
     * 
     * @param x (pixels)
     * @param y (pixels)
     * @return point (in grid)
     */
    private GridPoint findNearestFree(final int x, final int y) {
        final int startX = Math.max(x / cellSize - 3, 0);
        final int startY = Math.max(y / cellSize - 3, 0);
        final ValueHolder<GridPoint> freePoint = new ValueHolder<GridPoint>();
        // The window starts three cells left of and above the query cell, clamped at 0, and ends
        // at column startX + 6 or the last column, and at row startY + 6 or the last row. With cellSize
        // 32 and x = 100, 100 / 32 = 3, so columns start at 0.
        region.forEachCell(startX, startY, Math.min(startX + 6, region.getWidth() - 1) - startX + 1, Math.min(startY + 6, region.getHeight() - 1) - startY + 1, new CellVisitor() {

            @Override
            public void visit(CellRef refTile, int nX, int nY) {
                if (refTile.isFlag()) {
                    return;
                }

                // A candidate replaces the best point only when strictly closer, so the first free
                // cell visited wins ties.
                if (freePoint.value != null && !isCloserTo(x, y, nX * cellSize, nY * cellSize, freePoint.value)) {
                    return;
                }

                if (!refTile.hasLevel() && (ignoreBlocked || !isObstructed(refTile, nX, nY))) {
                    freePoint.value = new GridPoint(nX, nY, cellSize);
                }
            }
        }, scratchTile);
        // Null when no usable cell lies in the window.
        return freePoint.value;
    }

    /**
     * @param x
     * @param y
     * @return whether the location is considered obstructed
     */
    private boolean isBlocked(int x, int y) {
        PackedCell refTile = scratchTile;
        region.selectCell(x, y, refTile);
        // Flag and level always block here; ignoreBlocked only drops the obstacle-value test.
        return refTile.isFlag() || refTile.hasLevel() || (!ignoreBlocked && isObstructed(refTile, x, y));
    }

    /**
     * Compares Manhattan distances to the current location
     * 
     * @param withinX (pixels)
     * @param withinY (pixels)
     * @return whether the location is closer to the current location than the best point found so far
     */
    private boolean isCloserTo(int currentX, int currentY, int withinX, int withinY, GridPoint bestPoint) {
        // Manhattan distance in pixels from the query point to each cell's top-left corner; strict
        // less-than keeps the earlier point on a tie.
        return Math.abs(withinX - currentX) + Math.abs(withinY - currentY) < Math.abs(currentX - bestPoint.getX()) + Math.abs(currentY - bestPoint.getY());
    }

    /**
     * A reference tile value of 0 is free, a value greater than 1 is an obstacle,
     * and a value of exactly 1 is decided by its neighbourhood
     * 
     * @param refTile
     * @return whether this tiles has a collision
     */
    private boolean isObstructed(CellRef refTile, int nX, int nY) {
        // Zero is free and anything above 1 blocks. Exactly 1, or any negative value, is left to
        // hasBlockingNeighbor.
        int value = refTile.getValue();
        if (value == 0) {
            return false;
        } else if (value > 1) {
            return true;
        }
        return hasBlockingNeighbor(refTile, nX, nY);

    }

    /**
     * Determine the shortest path around the specified obstacles to move from one locations to another
     * 
     * @param currX current location
     * @param currY current location
     * @param destX destination location
     * @param destY destination location
     * @return points in relative-to-map location (pixels), not grid location (including the destination point)
     */
    public List<WayPoint> findPath(int currX, int currY, int destX, int destY) {
        // Identical start and end give null, the same value as when no path is found.
        if (currX == destX && currY == destY) {
            if (MapScreen.getEngineConfig().debugVerbose) {
                Log.debug("Skipping path finding, from/to are the same [" + currX + '/' + currY + " -> " + destX + '/' + destY + ']');
            }
            return null;
        }

        // find the nearest free spot around those locations

        start = findNearestFree(currX, currY);
        goal = findNearestFree(destX, destY);

        if (start == null || goal == null) {
            if (MapScreen.getEngineConfig().debug) {
                Log.debug("Pathfinder: To- (" + goal + ") or from-node (" + start + ") is null");
            }
            return null;
        }

        // Only when debugVerbose is on, a clear straight line also returns null before any search.
        if (MapScreen.getEngineConfig().debugVerbose) {
            // shortcircuit the pathfinding if there's no obstacles between the start and end points
            if (isStraightRouteClear(currX, currY, destX, destY, start.getX(), start.getY())) {
                return null;
            }
        }

        // Fresh sets per call let one PathFinder serve repeated calls. The search state lives in
        // fields, so calls must not overlap.
        open = new HashSet<SearchNode>();
        closed = new HashSet<GridPoint>();

        SearchNode s = new SearchNode(start, null, goal);
        open.add(s);

        List<WayPoint> result;
        List<GridPoint> nodes = search();
        if (nodes != null && nodes.size() > 1) {
            result = new ArrayList<WayPoint>();
            // skip first node as this is the one we already occupy
            int lastX = -1;
            int lastY = -1;
            // if we have found a path
            for (int i = 1; i < nodes.size() - 1; i++) {
                GridPoint p = nodes.get(i);
                if (lastX != p.getX() || lastY != p.getY()) {
                    result.add(new WayPoint(p.getX(), p.getY()));
                    lastX = p.getX();
                    lastY = p.getY();
                }
            }
            // The destination is appended unless the last interior point already equals it.
            if (lastX != destX || lastY != destY) {
                result.add(new WayPoint(destX, destY));
            }

            if (result.isEmpty()) {
                // empty result can not be used
                result = null;
            }

            if (MapScreen.getEngineConfig().debugVerbose) {
                debugDump(s, nodes, result);
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Prints a message to debug log reporting the current closed list and the path solution
     *
     * @param s root search node
     * @param nodes solution path
     * @param result the way points
     */
    void debugDump(SearchNode s, List<GridPoint> nodes, List<WayPoint> result) {
        List<WayPoint> list;

        StringBuffer sBuffer = new StringBuffer();
        Iterator<GridPoint> it = closed.iterator();
        while (it.hasNext()) {
            if (sBuffer.length() > 0) {
                sBuffer.append(", ");
            }
            GridPoint p = it.next();
            sBuffer.append('[');
            sBuffer.append(p.getGridX());
            sBuffer.append('/');
            sBuffer.append(p.getGridY());
            sBuffer.append(']');
        }
        if (MapScreen.getEngineConfig().debugVerbose) {
            Log.debug("Nodes processed = " + sBuffer.toString());

            list = new ArrayList<WayPoint>();
            for (int i = 0; s.getPath() != null && i < s.getPath().length; i++) {
                GridPoint node = s.getPath()[i].getPoint();
                list.add(new WayPoint(node.getX(), node.getY()));
            }
            Log.debug("path points : " + list);

            list = new ArrayList<WayPoint>();
            for (int i = 0; i < nodes.size(); i++) {
                GridPoint node = nodes.get(i);
                list.add(new WayPoint(node.getX(), node.getY()));
            }
            Log.debug("solution points : " + list);
        }

    }

    /**
     * Determines whether the grid cells on a straight line from the free start point to the destination are all passable.
     *
     * @param currX current location (pixels)
     * @param currY current location (pixels)
     * @param destX destination location (pixels)
     * @param destY destination location (pixels)
     * @param freeX free start point (pixels)
     * @param freeY free start point (pixels)
     * @return whether the straight line is clear
     */
    boolean isStraightRouteClear(int currX, int currY, int destX, int destY, int freeX, int freeY) {
        // Convert the locations to respective grid positions
        int startX = freeX / cellSize;
        // The line starts from the free start point, not from currX/currY.
        int startY = freeY / cellSize;
        int endX = destX / cellSize;
        int endY = destY / cellSize;

        // walk the line one cell at a time along the longer axis
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
        for (int step = 0; step <= steps; step++) {
            // Walks one cell per step along the longer axis, rounding the other. From (0,0) to
            // (4,2) there are 4 steps, checking (0,0),(1,1),(2,1),(3,2),(4,2). With zero steps
            // only the start cell is tested.
            int x = steps == 0 ? startX : startX + Math.round((float) (endX - startX) * step / steps);
            int y = steps == 0 ? startY : startY + Math.round((float) (endY - startY) * step / steps);
            if (isBlocked(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a cell with value 1 blocks the way, based on its neighbourhood.
     *
     * @param refTile the cell at the position
     * @param x X position to probe collision
     * @param y Y position to probe collision
     * @return whether this location blocks the way
     */
    boolean hasBlockingNeighbor(CellRef refTile, int x, int y) {
        // Returns false for every cell, so those values count as free.
        return false;
    }

    static class GridPoint {
        private int x;
        private int y;
        private int gridX;
        private int gridY;

        public GridPoint(int gridX, int gridY, int cellSize) {
            this.gridX = gridX;
            this.gridY = gridY;
            // Pixel position is the cell's top-left corner; gridX 3 with cellSize 32 gives x = 96.
            this.x = gridX * cellSize;
            this.y = gridY * cellSize;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getGridX() {
            return gridX;
        }

        public int getGridY() {
            return gridY;
        }

        @Override
        public boolean equals(Object o) {
            GridPoint go = (GridPoint) o;
            return this.gridX == go.gridX && this.gridY == go.gridY;
        }

        @Override
        public int hashCode() {
            // Consistent with equals; every point on one anti-diagonal, with the same gridX +
            // gridY, shares a bucket.
            return gridX + gridY;
        }
    }

    /**
     * Holds a grid point, the chain of ancestors from the start node (start first, immediate
     * parent last) and the total cost including the heuristic.
     */
    static class SearchNode {
        // grid point of this node
        private GridPoint point;

        // previous parent points
        private SearchNode[] path;

        // degree of efficiency/cost
        private int cost;

        public SearchNode(GridPoint p, SearchNode root, GridPoint goal) {
            this.point = p;
            if (root != null) {
                if (root.path != null) {
                    // Copies the parent's chain and appends the parent, so each node gets a new
                    // array; building it is linear in path length.
                    this.path = new SearchNode[root.path.length + 1];
                    for (int i = 0; i < root.path.length; i++) {
                        path[i] = root.path[i];
                    }
                    path[root.path.length] = root;
                } else {
                    this.path = new SearchNode[] { root };
                }
            }
            this.cost = computeCost(goal);

        }

        /**
         * @param goal the goal point used for the heuristic
         * @return the path cost plus the estimated distance to the goal
         */
        private int computeCost(GridPoint goal) {
            // calculate new cost
            int total = 0;
            // The start node has no chain and costs 0.
            if (path == null) {
                return 0;
            }

            // The path cost is 10 per orthogonal and 14 per diagonal step; the Manhattan distance
            // to the goal times 10 is added on top. For chain (0,0),(1,1), point (2,1) and goal
            // (5,1) the total is 14 + 10 + 30 = 54.
            SearchNode prev = null;
            for (SearchNode prevNode : path) {
                if (prev != null) {
                    boolean oblique = prev.point.getGridX() - prevNode.point.getGridX() != 0 && prev.point.getGridY() - prevNode.point.getGridY() != 0;
                    total += oblique ? 14 : 10; // 1.4 = square root of 2 (1.414) simplified to 14
                }
                prev = prevNode;
            }
            // add the cost from the last referenced point to the current one
            total += (point.getGridX() - prev.point.getGridX() != 0 && point.getGridY() - prev.point.getGridY() != 0 ? 14 : 10);

            // and now, finally, add the heuristic info to the end
            total += (Math.abs(point.getGridX() - goal.getGridX()) + Math.abs(point.getGridY() - goal.getGridY())) * 10;

            return total;
        }

        public int getCost() {
            return cost;
        }

        public GridPoint getPoint() {
            return point;
        }

        public SearchNode[] getPath() {
            return path;
        }

        public void setCost(int cost) {
            this.cost = cost;
        }

        @Override
        public boolean equals(Object o) {
            return this.point.equals(((SearchNode) o).point);
        }

        public void inheritPath(SearchNode alter) {
            this.path = alter.path;
        }

        @Override
        public int hashCode() {
            return point.hashCode();
        }
    }

    /**
     * Caps expansions per search; zero or less makes every search return null.
     */
    public void setMaxIterations(int maxIt) {
        this.maxIterations = maxIt;
    }
}
