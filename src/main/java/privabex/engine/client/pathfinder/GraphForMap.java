/*
 * Builds the path grid for one map and keeps it current as players, vehicles and objects move. At
 * construction it blocks nodes under the map's out-of-bounds areas and elevation bodies, then
 * records which blocked nodes lie in or next to plots. A GraphQuery from createQuery then adjusts
 * node counts: a player adds or removes a character over its footprint, and an object adds or
 * removes a vehicle, either through a cached per-shape signature of covered nodes for polygons or
 * over a widened bounding box for other shapes. The query also reopens property plots and closes
 * safe havens.
 */
package privabex.engine.client.pathfinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import privabex.engine.client.box2d.Box2D;
import privabex.engine.client.domain.geometry.ElevationBody;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadataObjects;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.clipper.Point;

public class GraphForMap extends Graph {
	/**
	 * This width and height grow out-of-bounds areas and safe havens, and they size the rectangle
	 * tested at each node's top-left corner.
	 */
	private int footprintWidth;
	private int footprintHeight;
	/**
	 * This is the default human footprint shifted left and up by its own size and doubled: a
	 * default at x 0 with width 20 becomes x -20, width 40. Players are counted over it, and
	 * object bounds are grown by its width and height.
	 */
	final Rectangle playerFootprint;
	/**
	 * Holds the node indices found blocked in or next to any plot after the construction passes.
	 * Reopening a property's plots keeps these nodes blocked.
	 */
	private HashSet<Position> inaccessiblePlotNodes;
	/**
	 * Records the node coverage of a grown polygon. nodeIncluded[i][j] tells whether the node i
	 * columns and j rows from the node holding the footprint's top-left corner is covered.
	 * footprintRectangle gives the grown shape's bounds relative to the object's position.
	 */
	private static class CachedGraphSignature {
		boolean[][] nodeIncluded;
		Rectangle footprintRectangle;
		public CachedGraphSignature(Rectangle footprintRectangle, boolean[][] nodeIncluded) {
			this.footprintRectangle = footprintRectangle;
			this.nodeIncluded = nodeIncluded;
		}
	}
	
	/**
	 * Objects that return the same cache key share one signature, so the key has to change
	 * whenever the shape does.
	 */
	public static interface GraphObject {
		public Shape getGraphObjectShape();
		public String getGraphObjectShapeCacheKey();
	}
	
	/**
	 * Records where an object was last added and with which shape and signature, so it can be
	 * removed exactly as it was placed.
	 */
	private static class GraphObjectPosition {
		private int x;
		private int y;
		private Shape shape;
		private CachedGraphSignature graphSignature;
		public GraphObjectPosition(int x, int y, Shape shape, CachedGraphSignature graphSignature) {
			this.x = x;
			this.y = y;
			this.shape = shape;
			this.graphSignature = graphSignature;
		}
	};
	private Map<String, CachedGraphSignature> signatureCache;
	/**
	 * Holds one entry for each object currently counted in the grid; updateObjectPosition keeps it
	 * in step.
	 */
	private Map<GraphObject, GraphObjectPosition> objectPositions;
	
	/**
	 * Each query owns its view and callback state. The mode, signature and scan-index fields are
	 * set right before each visitRegion call and read by the callbacks, so the calls on one query
	 * must run one at a time.
	 */
	public class GraphQuery {
		private NodeCallback updatePlayerPosition;
		private NodeCallback updateObjectPosition;
		private boolean[][] updateObjectPositionGraphSignature;
		private boolean updateObjectPositionRemoveMode;
		private boolean updatePlayerPositionRemoveMode;
		private int updateObjectPositionScanIndexX;
		private int updateObjectPositionScanIndexY;
		private Position _nodePosition = new Position(0, 0);
		private GraphNodeByteView singletonNodeView;
		
		public void updateObjectPosition(GraphObject object, Position position) {
			GraphObjectPosition currentPosition = objectPositions.get(object);
			// At an unchanged position nothing is redone, so a changed shape at the same position
			// is not applied.
			if (currentPosition != null && position != null && currentPosition.x == position.getX() && currentPosition.y == position.getY()) {
				return;
			}
			CachedGraphSignature graphSignature = null;
			// Removal replays the stored shape and signature from the time the object was added,
			// not the object's current shape, so it undoes exactly what was counted.
			if (currentPosition != null) {
				Shape shape = currentPosition.shape;
				updateObjectPositionRemoveMode = true;
				if (shape instanceof Polygon) {
					updateObjectPositionGraphSignature = currentPosition.graphSignature.nodeIncluded;
					int areaX = currentPosition.x + currentPosition.graphSignature.footprintRectangle.getShapeX();
					int areaY = currentPosition.y + currentPosition.graphSignature.footprintRectangle.getShapeY();
					// This uses the same floor as visitRegion but no clamp, so signature index [0][0]
					// stays at the footprint's origin even when it starts off the map.
					updateObjectPositionScanIndexX = (int) Math.floor(areaX/(float)getNodeSize());
					updateObjectPositionScanIndexY = (int) Math.floor(areaY/(float)getNodeSize());
					GraphForMap.super.visitRegion(areaX, areaY, currentPosition.graphSignature.footprintRectangle.getShapeWidth(), currentPosition.graphSignature.footprintRectangle.getShapeHeight(), updateObjectPosition, singletonNodeView);
				}
				else {
					updateObjectPositionGraphSignature = null;
					// A non-polygon covers its bounding box grown left and up by the player
					// footprint. For example, a 30-wide shape at x 0 with a 40-wide footprint
					// scans from x -40 over 70 pixels. With no signature, every accessible node in
					// range is counted.
					int areaX = shape.getShapeX() - playerFootprint.getWidth();
					int areaY = shape.getShapeY() - playerFootprint.getHeight();
					int areaWidth = shape.getShapeWidth() + playerFootprint.getWidth();
					int areaHeight = shape.getShapeHeight() + playerFootprint.getHeight();
					GraphForMap.super.visitRegion(currentPosition.x + areaX, currentPosition.y + areaY, areaWidth, areaHeight, updateObjectPosition, singletonNodeView);
				}
			}
			if (position != null) {
				Shape shape = object.getGraphObjectShape();
				updateObjectPositionRemoveMode = false;
				if (shape instanceof Polygon) {
					// The signature is computed once per cache key and reused for every placement
					// of that key.
					graphSignature = getOrCreateSignature(object);
					updateObjectPositionGraphSignature = graphSignature.nodeIncluded;
					int areaX = position.getX() + graphSignature.footprintRectangle.getShapeX();
					int areaY = position.getY() + graphSignature.footprintRectangle.getShapeY();
					updateObjectPositionScanIndexX = (int) Math.floor(areaX/(float)getNodeSize());
					updateObjectPositionScanIndexY = (int) Math.floor(areaY/(float)getNodeSize());
					GraphForMap.super.visitRegion(areaX, areaY, graphSignature.footprintRectangle.getShapeWidth(), graphSignature.footprintRectangle.getShapeHeight(), updateObjectPosition, singletonNodeView);
				}
				else {
					updateObjectPositionGraphSignature = null;
					int areaX = shape.getShapeX() - playerFootprint.getWidth();
					int areaY = shape.getShapeY() - playerFootprint.getHeight();
					int areaWidth = shape.getShapeWidth() + playerFootprint.getWidth();
					int areaHeight = shape.getShapeHeight() + playerFootprint.getHeight();
					GraphForMap.super.visitRegion(position.getX() + areaX, position.getY() + areaY, areaWidth, areaHeight, updateObjectPosition, singletonNodeView);
				}
				// The record is written only after the add pass. A null position instead drops the
				// record once the old counts are removed, which takes the object out of the grid.
				objectPositions.put(object, new GraphObjectPosition(position.getX(), position.getY(), shape, graphSignature));
			}
			else {
				objectPositions.remove(object);
			}
 		}
		
		/**
		 * Plot nodes are made accessible again; their character and vehicle counts are kept, since
		 * the players and objects counted there stay tracked. Nodes blocked by map metadata are
		 * kept. Safe havens, grown by the footprint, are then marked inaccessible.
		 */
		public void updateOutOfBoundsAreasForProperty(PropertyInstance propertyInstance, List<MapArea> safeHavens) {
			for (MapArea oob : propertyInstance.getPlots()) {
				GraphForMap.super.visitRegion(oob.getShapeX(), oob.getShapeY(), oob.getShapeWidth(), oob.getShapeHeight(), new NodeCallback() {
					public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
						if (node.isInaccessible()) {
							// One Position is reused for every lookup, so nothing is allocated per
							// visited node. The snapshot is consulted only for nodes that are
							// blocked now.
							Position nodePosition = _nodePosition;
							nodePosition.set(indexX, indexY);
							if (inaccessiblePlotNodes.contains(nodePosition)) {
								return;
							}
						}
						node.setInaccessible(false);
					}
				}, singletonNodeView);
			}
			for (MapArea safeHaven : safeHavens) {
				// As in markInaccessibleAreas, the region starts a footprint earlier on the left
				// and top but keeps each haven's right and bottom edges.
				GraphForMap.super.visitRegion(safeHaven.getShapeX() - footprintWidth, safeHaven.getShapeY() - footprintHeight, safeHaven.getShapeWidth() + footprintWidth, safeHaven.getShapeHeight() + footprintHeight, new NodeCallback() {
					public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
						node.setInaccessible(true);
					}
				}, singletonNodeView);
			}
		}

		/**
		 * Takes the player's new pixel position. The old one comes from the player's last graph
		 * position, which this method keeps in step.
		 */
		public void updatePlayerPosition(AbstractPlayer abstractPlayer, int xChanged, int yChanged) {
			final Position lastGraphPosition = abstractPlayer.getLastGraphPosition();
			int oldXChange = lastGraphPosition.getX();
			int oldYChange = lastGraphPosition.getY();
			// Both coordinates at 0 or below mean no footprint is counted, so nothing is removed.
			// Otherwise the old footprint is removed and the record is reset to 0,0.
			if (oldXChange > 0 || oldYChange > 0) {
				updatePlayerPositionRemoveMode = true;
				GraphForMap.super.visitRegion(oldXChange + playerFootprint.getShapeX(), oldYChange + playerFootprint.getShapeY(), playerFootprint.getShapeWidth(), playerFootprint.getShapeHeight(), updatePlayerPosition, singletonNodeView);
				abstractPlayer.setLastGraphPosition(0, 0);
			}
			// A new position of exactly 0,0 is not placed and leaves the record at 0,0, so the
			// player is counted nowhere.
			if (xChanged != 0 || yChanged != 0) {
				updatePlayerPositionRemoveMode = false;
				GraphForMap.super.visitRegion(xChanged + playerFootprint.getShapeX(), yChanged + playerFootprint.getShapeY(), playerFootprint.getShapeWidth(), playerFootprint.getShapeHeight(), updatePlayerPosition, singletonNodeView);
				abstractPlayer.setLastGraphPosition(xChanged, yChanged);
			}
		}
		/**
		 * Both callbacks are built once per query and read the mode fields when called, so one
		 * instance serves both adding and removing.
		 */
		private GraphQuery(GraphNodeByteView reusableByteView) {
			this.singletonNodeView = reusableByteView;
			this.updatePlayerPosition = new NodeCallback() {
				public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
					if (updatePlayerPositionRemoveMode) {
						node.removeCharacter();
					}
					else {
						node.addCharacter();
					}
				}
			};
			this.updateObjectPosition = new NodeCallback() {
				public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
					// Blocked nodes are left alone on both add and remove, so vehicle counts
					// change only on accessible nodes. Index differences from the scan index are
					// never negative, because visitRegion starts at or after it, so only the upper
					// ends need checking.
					if (node.isInaccessible()) {	
					}
					// With the footprint starting off the map, visitRegion starts at node 0 but keeps
					// the node count, so the last nodes it visits lie past the signature.
					else if (updateObjectPositionGraphSignature == null || indexX - updateObjectPositionScanIndexX < updateObjectPositionGraphSignature.length
							&& indexY - updateObjectPositionScanIndexY < updateObjectPositionGraphSignature[0].length
							&& updateObjectPositionGraphSignature[indexX - updateObjectPositionScanIndexX][indexY - updateObjectPositionScanIndexY]) {
						if (updateObjectPositionRemoveMode) {
							node.removeVehicle();
						}
						else {
							node.addVehicle();
						}
					}
				}
			};
 		}
	}
	
	/**
	 * Builds a signature on the first use of a cache key. The shape's points form one clipper
	 * path, which is offset through PolygonOps by half the player footprint width, shifted back,
	 * and then sampled once per node.
	 */
	private CachedGraphSignature getOrCreateSignature(GraphObject shapeObject) {
		CachedGraphSignature cachedSignature = signatureCache.get(shapeObject.getGraphObjectShapeCacheKey());
		if (cachedSignature == null) {
			Logger2.log("Calculating graph signature for object [" + shapeObject.getGraphObjectShapeCacheKey() + "]");
			Logger2.log("Creating array of points");
			Shape rawShape = shapeObject.getGraphObjectShape();
			Paths paths = new Paths();
			Path path = new Path();
			for (Shape.Point point : rawShape.getPoints()) {
				path.add(new Point.LongPoint(point.getX(), point.getY()));
			}
			paths.add(path);
			Logger2.log("Adding line buffer");
			paths = PolygonOps.offsetPaths(paths, playerFootprint.getWidth()/2, true);
			// Only the first path of the offset result is used.
			path = paths.get(0);
			Shape.Point[] finalShapePoints = new Shape.Point[path.size()];
			for (int k = 0; k < path.size(); k++) {
				Point.LongPoint pathPoint = path.get(k);
				int x = Math.round(pathPoint.getX() - (playerFootprint.getWidth()/2));
				int y = Math.round(pathPoint.getY() - (playerFootprint.getWidth()/2));
				finalShapePoints[k] = new Shape.Point(x,y);
			}
			Shape finalShape = new Polygon(finalShapePoints);
			// Two extra columns and rows cover the remainder and the far edge: a 45-wide grown
			// shape with nodeSize 10 gives 4 + 2 = 6 columns.
			int xLimit = finalShape.getShapeWidth()/getNodeSize() + 2;
			int yLimit = finalShape.getShapeHeight()/getNodeSize() + 2;
			boolean[][] nodeIncluded = new boolean[xLimit][yLimit];
			for (int i = 0; i < nodeIncluded.length; i++) {
				for (int j = 0; j < nodeIncluded[i].length; j++) {
					// Each cell samples one point, a whole number of nodes right and down from the
					// shape's top-left corner. The cell counts as covered when that point lies
					// inside the shape.
					nodeIncluded[i][j] = finalShape.contains(finalShape.getShapeX() + i*getNodeSize(), finalShape.getShapeY() + j*getNodeSize());
				}
			}
			cachedSignature = new CachedGraphSignature(new Rectangle(finalShape.getShapeX(), finalShape.getShapeY(), finalShape.getShapeWidth(), finalShape.getShapeHeight()), nodeIncluded);
			signatureCache.put(shapeObject.getGraphObjectShapeCacheKey(), cachedSignature);	
		}
		return cachedSignature;
	}

	/**
	 * Each caller needs its own query, because a query's view and callback fields are shared by
	 * all of its calls.
	 */
	public GraphQuery createQuery() {
		return new GraphQuery(getNodesStore().createSingletonNodeView());
	}
	public GraphForMap(MapInstanceAbstract _currentMap, int _footPrintWidth, int _footprintHeight) {
		// Node size is fixed at 10 here, and markInaccessibleAreas multiplies indices by a literal
		// 10, so the two have to change together.
		super(_currentMap.getWidth(), _currentMap.getHeight(), 10);
		Rectangle defaultFootprint = HumanPlayer.defaultFootprint;
		playerFootprint = new Rectangle(defaultFootprint.getX() - defaultFootprint.getWidth(), defaultFootprint.getY() - defaultFootprint.getHeight(), defaultFootprint.getWidth() + defaultFootprint.getWidth(), defaultFootprint.getHeight() + defaultFootprint.getHeight());
		this.signatureCache = new HashMap<String, CachedGraphSignature>();
		this.objectPositions = new HashMap<GraphObject, GraphObjectPosition>();
		footprintWidth = _footPrintWidth;
		footprintHeight = _footprintHeight;
		inaccessiblePlotNodes = new HashSet<Position>();
		// This runs last because it fills both the node store and the plot set created above.
		markInaccessibleAreas(_currentMap.getSectorData().metadataObjects);
	}

	/**
	 * Runs once at construction in this order: out-of-bounds areas, then elevation bodies, then
	 * the plot snapshot.
	 */
	private void markInaccessibleAreas(MapMetadataObjects metadata) {
		final RectangleMutable footprint = new RectangleMutable();
		GraphNodeByteView singletonView = getNodesStore().createSingletonNodeView();
		for (final MapArea blockedOut : metadata.outOfBoundsAreas) {
			// The region starts a footprint width and height left of and above the area but ends
			// at its right and bottom edge. This is because the rectangle tested at each node
			// extends right and down from the node's corner.
			GraphForMap.super.visitRegion(blockedOut.getShapeX() - footprintWidth, blockedOut.getShapeY() - footprintHeight, blockedOut.getShapeWidth() + footprintWidth, blockedOut.getShapeHeight() + footprintHeight, new NodeCallback() {
				public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
					footprint.setBounds(indexX * 10, indexY * 10, footprintWidth, footprintHeight);
					// A polygon is tested exactly, after a cheaper bounding-box check. Any other
					// shape blocks every node in its grown region.
					if (blockedOut.getShape() instanceof Polygon) {
						if (blockedOut.getShape().getBoundingBox().intersects(footprint) && blockedOut.getShape().intersects(footprint)) {
							node.setInaccessible(true);
						}
					}
					else {
						node.setInaccessible(true);
					}
				}
			}, singletonView);
		}
		final RectangleMutable footprint2 = new RectangleMutable();
		final RectangleMutable elevationRect = new RectangleMutable();

		// final pass for elevation areas
		Map<MapArea.ElevationArea, List<ElevationBody>> elevationMap = Box2D.createElevationBodies(metadata.elevationAreas);
		for (Map.Entry<MapArea.ElevationArea, List<ElevationBody>> elevationEntry : elevationMap.entrySet()) {
			for (final ElevationBody elevationBody : elevationEntry.getValue()) {
				// Each elevation body is rasterized once into points. Every node inside the body's
				// bounds whose footprint rectangle intersects those points is then blocked.
				final int[][] points = ElevationBody.rasterize(elevationBody.getStart().getX() - 5, elevationBody.getStart().getY() - 5, elevationBody.getEnd().getX() - 5, elevationBody.getEnd().getY() - 5, 10, 10);
				elevationBody.fillBounds(footprint2);
				GraphForMap.super.visitRegion(footprint2.getX(), footprint2.getY(), footprint2.getWidth(), footprint2.getHeight(), new NodeCallback() {
					public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
						footprint.setBounds(indexX * 10, indexY * 10, footprintWidth, footprintHeight);
						if (footprint.getIntersections(points, elevationRect) != null) {
							node.setInaccessible(true);
						}
					}
				}, singletonView);
			}
		}
		// This snapshot is taken after the out-of-bounds and elevation passes, so it records
		// nodes blocked by either. Each plot is scanned with a one-node margin on every side.
		inaccessiblePlotNodes.clear();
		for (final MapArea plot : metadata.plots) {
			GraphForMap.super.visitRegion(plot.getShapeX() - 10, plot.getShapeY() - 10, plot.getShapeWidth() + 20, plot.getShapeHeight() + 20, new NodeCallback() {
				public void visit(GraphNodesStore.INode node, int indexX, int indexY) {
					if (node.isInaccessible()) {
						inaccessiblePlotNodes.add(new Position(indexX, indexY));
					}
				}
			}, singletonView);
		}
	}
}
