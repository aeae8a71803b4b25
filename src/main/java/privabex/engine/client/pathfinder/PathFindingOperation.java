/*
 * Runs an A* search over a grid of nodes and returns the result as pixel-space waypoints. findPath
 * snaps both pixel positions to nearby free nodes through findNearestNode and seeds the open set
 * with the start node. search then repeatedly takes the cheapest open node, closes it and passes
 * up to eight neighbours to considerNeighbour, which rejects blocked cells and adds new entries or
 * improves existing ones. When the end node is taken, its ancestor chain is cut down to the nodes
 * where the direction changes. openList, closedNodes, startNode, endNode and the single shared
 * nodeView are fields that each findPath call overwrites, so one instance can run only one search
 * at a time.
 */
package privabex.engine.client.pathfinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.pathfinder.Graph.GraphNodeByteView;
import privabex.engine.client.pathfinder.Graph.GraphNodesStore;
import privabex.engine.client.pathfinder.Graph.GraphNodesStore.INode;
import privabex.engine.client.pathfinder.Graph.NodeCallback;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Holder;

class PathFindingOperation {

	/**
	 * A search node: one grid cell, the full chain of its ancestors (parents[0] is the start cell
	 * and the last entry is the direct parent), and a cost made of the path length so far plus the
	 * estimate to the end.
	 */
	static class PathNodeImpl {

		private NodeCopy node;

		private PathNodeImpl[] parents;

		private int cost;

		/**
		 * Each node gets its own array that copies the parent's chain and appends the parent. For
		 * example, start has null parents, its child holds [start] and a grandchild holds [start,
		 * child]. The cost is computed last because it reads that chain.
		 */
		public PathNodeImpl(NodeCopy node, PathNodeImpl parent, NodeCopy endNode) {
			this.node = node;

			if (parent != null) {

				if (parent.parents != null) {
					parents = new PathNodeImpl[parent.parents.length + 1];

					for (int i = 0; i < parent.parents.length; i++) {
						parents[i] = parent.parents[i];
					}

					parents[parent.parents.length] = parent;
				} else {
					parents = new PathNodeImpl[] { parent };
				}
			}

			cost = calculateCost(endNode);
		}

		/**
		 * Sums the step costs along the chain and the final step to this node: 10 for a straight
		 * step and 14 for a diagonal one (about 10 times the square root of 2). It then adds ten
		 * times the Manhattan index distance to endNode. Example: start (0,0), this node (1,1),
		 * end (3,1) gives a step cost of 14 plus (2+0)*10, so 34.
		 */
		private int calculateCost(NodeCopy endNode) {
			int cost = 0;

			// The start node costs 0, and its heuristic is left out because it is the only node at
			// that point.
			if (parents == null) {
				return 0;
			}

			PathNodeImpl prevNode = null;

			for (PathNodeImpl node: parents) {

				// The first ancestor has no predecessor, so it adds no step cost.
				if (prevNode != null) {
					boolean diagonal = prevNode.node.getxIndex() - node.node.getxIndex() != 0
							&& prevNode.node.getyIndex() - node.node.getyIndex() != 0;

					if (!diagonal) {
						cost += 10;
					} else {
						cost += 14;
					}
				}

				prevNode = node;
			}

			// Here prevNode is the direct parent. It cannot be null, because parents is non-empty
			// whenever it is non-null.
			boolean diagonal = this.node.getxIndex() - prevNode.node.getxIndex() != 0
					&& this.node.getyIndex() - prevNode.node.getyIndex() != 0;

			if (!diagonal) {
				cost += 10;
			} else {
				cost += 14;
			}

			cost += (Math.abs(this.node.getxIndex() - endNode.getxIndex())
					+ Math.abs(this.node.getyIndex() - endNode.getyIndex())) * 10;

			return cost;
		}

		/**
		 * Equality and hashCode use only the grid cell, so openList.contains finds an entry for
		 * the same cell whatever its path or cost. The cast expects another PathNodeImpl.
		 */
		@Override
		public boolean equals(Object obj) {
			return node.equals(((PathNodeImpl) obj).node);
		}

		public int getCost() {
			return cost;
		}

		public NodeCopy getNode() {
			return node;
		}

		public PathNodeImpl[] getParents() {
			return parents;
		}

		@Override
		public int hashCode() {
			return node.hashCode();
		}

		public void setCost(int cost) {
			this.cost = cost;
		}

		/**
		 * Takes over the other node's ancestor array by reference, which moves this entry onto the
		 * cheaper route. The cost must be updated separately through setCost.
		 */
		public void setParents(PathNodeImpl node) {
			this.parents = node.parents;
		}
	}

	/**
	 * Grid cell given by index, with its pixel origin derived from nodeSize. For example, nodeSize
	 * 16 and index (2,3) give pixel (32,48).
	 */
	static class NodeCopy {

		private int xIndex;

		private int x;

		private int y;

		private int yIndex;

		public NodeCopy(int xIndex, int yIndex, int nodeSize) {
			this.xIndex = xIndex;
			this.yIndex = yIndex;
			this.x = xIndex * nodeSize;
			this.y = yIndex * nodeSize;
		}

		@Override
		public boolean equals(Object obj) {
			// Cells are equal by index alone. The hash is the sum of the indices, so equal cells
			// always hash the same.
			return xIndex == ((NodeCopy) obj).xIndex && yIndex == ((NodeCopy) obj).yIndex;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		public int getxIndex() {
			return xIndex;
		}

		public int getyIndex() {
			return yIndex;
		}

		@Override
		public int hashCode() {
			return xIndex + yIndex;
		}
	}

	/**
	 * When true, characters standing on cells never block a move or the choice of start and end.
	 */
	private boolean ignoreCharacters;

	/**
	 * Upper bound on the nodes search expands. Reaching it ends the search with no path.
	 */
	private int maxIterations = 500;

	/**
	 * Candidate nodes. Because equality is by cell, the set holds at most one entry per cell.
	 */
	private HashSet<PathNodeImpl> openList;

	/**
	 * Cells that were expanded, or that were rejected as obstructed or occupied, and so are never
	 * opened again.
	 */
	private Set<NodeCopy> closedNodes;

	private GraphNodesStore nodesStore;

	private NodeCopy startNode;

	private NodeCopy endNode;

	final int nodeSize;

	/**
	 * One reused view that each nodesStore.get call refills. Any read must therefore follow the
	 * most recent get for the cell it means to read.
	 */
	private GraphNodeByteView nodeView;

	/**
	 * Force to place a waypoint on every node, ignoring the straight-line optimization.
	 */
	private boolean forceWaypoints;


	PathFindingOperation(Graph graph, boolean ignoreCharacters) {
		this.ignoreCharacters = ignoreCharacters;
		nodesStore = graph.getNodesStore();
		nodeSize = graph.getNodeSize();
		nodeView = graph.getNodesStore().createSingletonNodeView();
	}

	/**
	 * For a diagonal step, checks the two straight cells shared by both ends and refuses the step
	 * if either is blocked, so paths never cut a corner. The horizontalMovement flag is true only
	 * when both indices change, so straight steps always return false. Example: from (5,5) to
	 * (6,4), the cells checked are (6,5) and (5,4).
	 */
	private boolean isCornerBlocked(NodeCopy current, NodeCopy neighbour) {
		int currentX = current.getxIndex();
		int neighbourX = neighbour.getxIndex();
		int currentY = current.getyIndex();
		int neighbourY = neighbour.getyIndex();

		boolean horizontalMovement = currentX - neighbourX != 0 && currentY - neighbourY != 0;

		if (horizontalMovement) {
			if (currentX < neighbourX) {
				// Bottom-right
				if (currentY < neighbourY) {
					if (isBlocked(currentX + 1, currentY) || isBlocked(currentX, currentY + 1)) {
						return true;
					}
				} else {
					if (isBlocked(currentX + 1, currentY) || isBlocked(currentX, currentY - 1)) {
						return true;
					}
				}
			} else {
				if (currentY < neighbourY) {
					// Bottom-left
					if (isBlocked(currentX - 1, currentY) || isBlocked(currentX, currentY + 1)) {
						return true;
					}
				} else {
					if (isBlocked(currentX - 1, currentY) || isBlocked(currentX, currentY - 1)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Order of checks: inaccessible cells are skipped without being closed, then corner cuts are
	 * refused, then closed cells are ignored. Cells blocked by a vehicle or a character are closed
	 * so they are not tested again. A cell already open keeps a single entry, whose chain and cost
	 * are replaced only when the new route is strictly cheaper.
	 */
	private void considerNeighbour(PathNodeImpl current,
								   int neighborXIndex,
								   int neighborYIndex) {
		nodesStore.get(neighborXIndex, neighborYIndex, nodeView);

		if (nodeView.isInaccessible()) {
			return;
		}

		NodeCopy neighbor = new NodeCopy(neighborXIndex, neighborYIndex, nodeSize);

		if (isCornerBlocked(current.getNode(), neighbor)) {
			return;
		}

		// The corner check reuses the shared node view, so load the neighbour again
		nodesStore.get(neighborXIndex, neighborYIndex, nodeView);

		if (closedNodes.contains(neighbor)) {
			return;
		}

		// A vehicle always blocks. A character blocks only when ignoreCharacters is false.
		if (nodeView.isObstructedByVehicle() || !ignoreCharacters && isOccupied(nodeView, neighborXIndex, neighborYIndex)) {
			closedNodes.add(neighbor);
			return;
		}

		PathNodeImpl neighborNode = new PathNodeImpl(neighbor, current, endNode);

		// contains matches by cell. The loop then finds the stored instance, because a HashSet
		// cannot return the element it holds.
		if (openList.contains(neighborNode)) {
			for (PathNodeImpl item : openList) {
				if (item.getNode().equals(neighborNode.getNode())) {
					if (neighborNode.getCost() < item.getCost()) {
						if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
							Logger2.log(
									"Updating node in open list at coords " + neighborNode.getNode().getX() + "/" + neighborNode.getNode().getY());

							List<WayPoint> existingNodeParents = new ArrayList<>();

							for (int i = 0; item.getParents() != null && i < item.getParents().length; i++) {
								NodeCopy insertNode = item.getParents()[i].getNode();
								existingNodeParents.add(new WayPoint(insertNode.getX(), insertNode.getY()));
							}

							Logger2.log("Existing node's parents: " + existingNodeParents);

							List<WayPoint> currentNodeParents = new ArrayList<>();

							for (int i = 0; current.getParents() != null && i < current.getParents().length; i++) {
								NodeCopy insertNode = current.getParents()[i].getNode();
								currentNodeParents.add(new WayPoint(insertNode.getX(), insertNode.getY()));
							}

							Logger2.log("Parent of new node's parents: " + currentNodeParents);

							List<WayPoint> newNodeParents = new ArrayList<>();

							for (int i = 0; neighborNode.getParents() != null && i < neighborNode.getParents().length; i++) {
								NodeCopy insertNode = neighborNode.getParents()[i].getNode();
								newNodeParents.add(new WayPoint(insertNode.getX(), insertNode.getY()));
							}

							Logger2.log("New node object's parents: " + newNodeParents);
						}

						// The stored entry is changed in place. Its hash depends only on the cell,
						// so the set stays consistent without removing and re-adding it.
						item.setParents(neighborNode);
						item.setCost(neighborNode.getCost());

						if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
							List<WayPoint> existingNodeParents = new ArrayList<>();

							for (int i = 0; item.getParents() != null && i < item.getParents().length; i++) {
								NodeCopy insertNode = item.getParents()[i].getNode();
								existingNodeParents.add(new WayPoint(insertNode.getX(), insertNode.getY()));
							}

							Logger2.log("Existing node's parents after update: " + existingNodeParents);
						}
					}

					return;
				}
			}
		} else {
			openList.add(neighborNode);
		}
	}

	/**
	 * Each pass scans the whole open set for the lowest cost. On a tie, the first node met in the
	 * set's iteration order wins. The method returns start, the turning points and end, or null if
	 * the open set empties or maxIterations passes run first.
	 */
	private List<NodeCopy> search() {
		int iterationCount = 0;

		while (!openList.isEmpty() && iterationCount < maxIterations) {
			iterationCount++;

			PathNodeImpl currentNode = null;

			for (PathNodeImpl node : this.openList) {
				if (currentNode == null || node.getCost() < currentNode.getCost()) {
					currentNode = node;
				}
			}

			openList.remove(currentNode);

			if (!closedNodes.contains(currentNode.getNode())) {
				closedNodes.add(currentNode.getNode());
			}

			// Every node but the start should have the start as its first ancestor. This debug
			// branch reports any node that breaks that.
			if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
				if (!currentNode.getNode().equals(startNode) && (currentNode.getParents() == null
						|| currentNode.getParents().length == 0 || !currentNode.getParents()[0].getNode().equals(startNode))) {
					Logger2.log("Processing node that does not have a chain back to start node at coords ["
							+ currentNode.getNode().getX() + "/"
							+ currentNode.getNode().getY() + "], index ["
							+ currentNode.getNode().getxIndex() + ", " + currentNode.getNode().getyIndex()
							+ "]");
					List<WayPoint> currentNodeParents = new ArrayList<>();

					for (int i = 0; currentNode.getParents() != null && i < currentNode.getParents().length; i++) {
						NodeCopy insertNode = currentNode.getParents()[i].getNode();
						currentNodeParents.add(new WayPoint(insertNode.getX(), insertNode.getY()));
					}

					Logger2.log("Node parents = " + currentNodeParents);
				}
			}

			if (currentNode.getNode().equals(endNode)) {
				PathNodeImpl[] parents = currentNode.getParents();

				if (parents == null) {
					parents = new PathNodeImpl[] {};
				}

				// The full route is the ancestor chain followed by the end node itself.
				PathNodeImpl[] rawPath = new PathNodeImpl[parents.length + 1];

				for (int i = 0; i < parents.length; i++) {
					rawPath[i] = parents[i];
				}

				rawPath[parents.length] = currentNode;

				if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
					List<WayPoint> rawPathStrings = new ArrayList<>();

					for (int i = 0; i < rawPath.length; i++) {
						NodeCopy pathNode = rawPath[i].getNode();
						rawPathStrings.add(new WayPoint(pathNode.getX(), pathNode.getY()));
					}

					Logger2.log("Raw path before processing: " + rawPathStrings);
				}

				// Keeps the first and last nodes, plus each node where the slope of the step into
				// it differs from the slope of the step out of it. Example:
				// (0,0),(16,0),(32,0),(48,16) has slopes 0, 0 and 1, so the result is
				// (0,0),(32,0),(48,16). Vertical steps divide by zero and give an infinite float,
				// so two vertical steps in the same direction compare equal.
				List<NodeCopy> path = new ArrayList<>();

				PathNodeImpl previousPoint = null;
				PathNodeImpl super2Point = null;

				for (int i = 0; i < rawPath.length; i++) {
					PathNodeImpl checkPoint = rawPath[i];

					if (i == 0) {
						path.add(checkPoint.node);
					} else {
						// Needs two earlier points. This means the first comparison happens at
						// index 2, and it decides whether the point at index 1 is kept.
						if (previousPoint != null && super2Point != null) {
							float gradientNew = ((float) checkPoint.node.getY() - previousPoint.node.getY()) / ((float) checkPoint.node.getX()
									- previousPoint.node.getX());
							float gradientPrevious = ((float) previousPoint.node.getY() - super2Point.node.getY()) / ((float) previousPoint.node
									.getX() - super2Point.node.getX());

							if (gradientNew != gradientPrevious || forceWaypoints) {
								path.add(previousPoint.node);
							}
						}
					}

					if (i == rawPath.length - 1) {
						path.add(checkPoint.node);
					}

					// Shifts the window so the next pass compares the last two steps.
					super2Point = previousPoint;
					previousPoint = checkPoint;
				}

				if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
					List<WayPoint> rawPathStrings = new ArrayList<>();

					for (int i = 0; i < path.size(); i++) {
						NodeCopy pathNode = path.get(i);
						rawPathStrings.add(new WayPoint(pathNode.getX(), pathNode.getY()));
					}

					Logger2.log("Raw path after processing: " + rawPathStrings);
				}

				return path;
			}

			// The bounds checks keep every neighbour index between 0 and the store's horizontal or
			// vertical node count minus one.
			if (currentNode.getNode().getxIndex() > 0 && currentNode.getNode().getyIndex() > 0) {//Is there a map cell along the NW
				considerNeighbour(currentNode,
						currentNode.getNode().getxIndex() - 1,
						currentNode.getNode().getyIndex() - 1);
			}

			if (currentNode.getNode().getyIndex() > 0) {

				considerNeighbour(currentNode, currentNode.getNode().getxIndex(), currentNode.getNode().getyIndex() - 1);
			}

			if (currentNode.getNode().getxIndex() < nodesStore.getHorizontalNodes() - 1 && currentNode.getNode().getyIndex() > 0) {//Is there a map cell along the NE
				considerNeighbour(currentNode,
						currentNode.getNode().getxIndex() + 1,
						currentNode.getNode().getyIndex() - 1);
			}

			if (currentNode.getNode().getxIndex() > 0) {//Is there a map cell along the W
				considerNeighbour(currentNode, currentNode.getNode().getxIndex() - 1, currentNode.getNode().getyIndex());
			}

			if (currentNode.getNode().getxIndex() < nodesStore.getHorizontalNodes() - 1) {
				considerNeighbour(currentNode, currentNode.getNode().getxIndex() + 1, currentNode.getNode().getyIndex());
			}

			if (currentNode.getNode().getxIndex() > 0 && currentNode.getNode().getyIndex() < nodesStore.getVerticalNodes() - 1) {
				considerNeighbour(currentNode,
						currentNode.getNode().getxIndex() - 1,
						currentNode.getNode().getyIndex() + 1);
			}

			if (currentNode.getNode().getyIndex() < nodesStore.getVerticalNodes() - 1) {
				considerNeighbour(currentNode, currentNode.getNode().getxIndex(), currentNode.getNode().getyIndex() + 1);
			}

			if (currentNode.getNode().getxIndex() < nodesStore.getHorizontalNodes() - 1
					&& currentNode.getNode().getyIndex() < nodesStore.getVerticalNodes() - 1) {
				considerNeighbour(currentNode,
						currentNode.getNode().getxIndex() + 1,
						currentNode.getNode().getyIndex() + 1);
			}
		}

		// The open set emptied or the iteration cap was reached before the end node was taken.
		if (PrivabexEngineCoreLoader.getConfig().debugLogging) {
			Logger2.log("Pathfinder: Path not found");
		}

		return null;
	}

	/**
	 * Finds the nearest free node around the given coordinates.
	 */
	private NodeCopy findNearestNode(final int x, final int y) {
		// The window starts three nodes left of and above the node holding the point, clamped at
		// 0. For example, nodeSize 16 and x = 40 give 40/16 - 3 = -1, which becomes 0. The right
		// edge is six nodes further, clamped to the last column.
		int startX = Math.max(x / nodeSize - 3, 0);
		int startY = Math.max(y / nodeSize - 3, 0);

		final Holder<NodeCopy> nearest = new Holder<>();

		nodesStore.visit(startX, startY, Math.min(startX + 6, nodesStore.getHorizontalNodes() - 1), nodesStore.getVerticalNodes(),
				new NodeCallback() {

					@Override
					public void visit(INode node, int xIndex, int yIndex) {
						if (node.isInaccessible()) {
							return;
						}

						// If current nearest is closer, ignore current node.
						if (nearest.value != null && !isCloserThan(x, y, xIndex * nodeSize, yIndex * nodeSize, nearest.value)) {
							return;
						}

						if (node.isObstructedByVehicle()) {
							return;
						}

						if (ignoreCharacters || !isOccupied(node, xIndex, yIndex)) {
							nearest.value = new NodeCopy(xIndex, yIndex, nodeSize);
						}
					}
				}, nodeView);

		return nearest.value;
	}

	private boolean isBlocked(int xIndex, int yIndex) {
		nodesStore.get(xIndex, yIndex, nodeView);
		return nodeView.isInaccessible() || nodeView.isObstructedByVehicle() || (!ignoreCharacters && isOccupied(nodeView, xIndex, yIndex));
	}

	/**
	 * Compares Manhattan pixel distances from (x,y): the candidate origin (nx,ny) must be strictly
	 * nearer than the current node's pixel origin.
	 */
	private boolean isCloserThan(int x, int y, int nx, int ny, NodeCopy node) {
		return Math.abs(nx - x) + Math.abs(ny - y) < Math.abs(x - node.getX()) + Math.abs(y - node.getY());
	}

	/**
	 * No characters means free and more than one means occupied. Exactly one is decided by
	 * hasCharacterAt for that cell.
	 */
	private boolean isOccupied(INode node, int xIndex, int yIndex) {
		int charCount = node.getCharacterCount();

		if (charCount == 0) {
			return false;
		}

		if (charCount > 1) {
			return true;
		}

		return hasCharacterAt(node, xIndex, yIndex);
	}

	/**
	 * Returns null when the two points are equal, when either has no free node near it, when
	 * search finds nothing, or when the path has fewer than two nodes. Otherwise the waypoints are
	 * the pixel origins of the intermediate turning nodes, ending with the exact target.
	 */
	public List<WayPoint> findPath(int fromX, int fromY, int toX, int toY) {
		if (fromX == toX && fromY == toY) {
			if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
				Logger2.log("Skipping path finding, from/to are the same [" + fromX + "/" + fromY + " -> " + toX + "/" + toY + "]");
			}

			return null;
		}

		startNode = findNearestNode(fromX, fromY);
		endNode = findNearestNode(toX, toY);

		if (startNode == null || endNode == null) {
			if (PrivabexEngineCoreLoader.getConfig().debugLogging) {
				Logger2.log("Pathfinder: To- (" + endNode + ") or from-node (" + startNode + ") is null");
			}

			return null;
		}

		if (PrivabexEngineCoreLoader.getConfig().debugPathfinder && shouldSkipDebugPath(fromX, fromY, toX, toY, startNode.getX(), startNode.getY())) {
			return null;
		}

		// New sets for every call, so no opened or closed cells carry over from an earlier search.
		openList = new HashSet<>();
		closedNodes = new HashSet<>();

		PathNodeImpl startPathNode = new PathNodeImpl(startNode, null, endNode);

		openList.add(startPathNode);

		List<NodeCopy> path = search();

		List<WayPoint> paths = null;

		if (path != null && path.size() > 1) {
			int lastX = -1;
			int lastY = -1;

			List<WayPoint> processedPaths = new ArrayList<>();

			/*
			 * Note: only the intermediate nodes become waypoints, not the starting node or the
			 * end node; the exact target position is appended afterwards.
			 */
			for (int i = 1; i < path.size() - 1; i++) {
				NodeCopy pathNode = path.get(i);

				// Skips a waypoint equal to the one just added.
				if (lastX == pathNode.getX() && lastY == pathNode.getY()) {
					continue;
				}

				processedPaths.add(new WayPoint(pathNode.getX(), pathNode.getY()));

				lastX = pathNode.getX();
				lastY = pathNode.getY();
			}

			// Appends the exact target pixel unless the last waypoint already sits on it.
			if (lastX != toX || lastY != toY) {
				processedPaths.add(new WayPoint(toX, toY));
			}

			if (!processedPaths.isEmpty()) {
				paths = processedPaths;
			}

			if (PrivabexEngineCoreLoader.getConfig().debugPathfinder) {
				logDebugPath(startPathNode, path, paths);
			}
		}

		return paths;
	}

	/**
	 * Applies to later findPath calls; the default is 500.
	 */
	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	// ////////////////////////////////
	// ////// Debug methods only
	// ////////////////////////////////

	boolean shouldSkipDebugPath(int fromX, int fromY, int toX, int toY, int x, int y) {
		// findPath calls this only when debugPathfinder is on, and a true result makes findPath
		// return null before any search runs.
		throw new UnsupportedOperationException("This method should only be used when debugging the pathfinder is enabled");
	}

	void logDebugPath(PathNodeImpl startPathNode, List<NodeCopy> path, List<WayPoint> waypoints) {
		throw new UnsupportedOperationException("This method should only be used when debugging the pathfinder is enabled");
	}

	// Used when a node holds exactly one character
	boolean hasCharacterAt(INode node, int xIndex, int yIndex) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
