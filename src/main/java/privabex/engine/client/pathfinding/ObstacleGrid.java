/*
 * Tracks, on a grid of 10-unit cells sized to the map, which cells are static obstacles and a
 * per-cell count of movable shapes and of agents covering each cell. The constructor flags cells
 * from out-of-bounds areas and elevation edges, widened by the agent size, and records the flagged
 * cells beside plots. An AgentFootprint then raises and lowers each cell's level as keyed shapes
 * are placed, moved or removed, and raises and lowers each cell's value as a player moves. Both go
 * through visitCells, with the footprint's fields telling the shared visitors what to do. Polygon
 * shapes become cached boolean masks, so only the cells they cover change.
 */
package privabex.engine.client.pathfinding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Segment;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadataObjects;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.clipper.Point.LongPoint;

public class ObstacleGrid extends SpatialGrid {

	/**
	 * Records where a keyed shape was last applied: its rounded position, the shape as read at
	 * that time and, for polygons only, the mask used. place uses this to undo exactly those cells
	 * later; mask is null for other shapes.
	 */
	private static class PlacedShape {
		private int x;
		private int y;
		private Shape shape;
		private ShapeMask mask;
		public PlacedShape(int x, int y, Shape shape, ShapeMask mask) {
			this.x = x;
			this.y = y;
			this.shape = shape;
			this.mask = mask;
		}
		
		
	}
	
	/**
	 * Agent rectangle derived from HumanPlayer.bounds6 in the constructor. Its width sets the
	 * polygon outset in getShapeMask, and its origin and extents frame the footprint in moveBy and
	 * in the non-polygon case of place.
	 */
	final Rectangle bounds;
	/**
	 * Masks keyed by ShapeKey id, so keys with the same id share one mask even if their shapes
	 * differ; nothing in this class removes entries.
	 */
	private Map<String, ShapeMask> shapeCache;
	
	/**
	 * Sampled coverage of an outset polygon: cells[i][j] is true when the sample point i and j
	 * cells from the polygon's origin lies inside it.
	 */
	private static class ShapeMask {
		Rectangle bounds;
		boolean[][] cells;
		public ShapeMask(Rectangle bounds, boolean[][] cells) {
			this.bounds = bounds;
			this.cells = cells;
		}
	}
	
	
	/**
	 * getId keys the mask cache and the key object itself keys placements, so a key reused across
	 * calls needs consistent equals and hashCode.
	 */
	public interface ShapeKey {
			Shape getShape();
			String getId();
	}
	
	/**
	 * Last applied PlacedShape per key, shared by every footprint of this grid, so one footprint
	 * can undo a placement another made.
	 */
	private Map<ShapeKey, PlacedShape> placements;
	
	/**
	 * Applies shapes and agent movement to the grid through one PackedCell cursor. The fields
	 * narrow, blocked, mask, offsetX and offsetY are inputs to the stepIn and stepOut visitors and
	 * must be set before each visitCells call that uses them.
	 */
	public class AgentFootprint {

		
		/**
		 * Moves a player's footprint: lowers each visited cell's value when blocked is true and
		 * raises it otherwise, within 0 to 15; unlike stepIn it does not skip static-obstacle
		 * cells.
		 */
		private CellVisitor stepOut = new CellVisitor() {
				@Override
				public void visit(CellRef cell, int i, int j) {
					
					if (blocked) {
						cell.decreaseValue();
					} else {
						cell.increaseValue();
					}			
				
				}
		};
		
		/**
		 * Adds or removes one placement's coverage: lowers the level when narrow is true and
		 * raises it otherwise, within 0 to 7.
		 */
		private CellVisitor stepIn = new CellVisitor() {
			@Override
			public void visit(CellRef cell, int i, int j) {
				// Cells flagged as static obstacles are left alone. Mask indices are relative to
				// the cell offset computed just before the visit; those past the mask are cells
				// visitCells reaches when the shape starts off the map (it starts at cell 0 but
				// keeps the cell count).
				if (!cell.isFlag() && (mask == null || i - offsetX < mask.length && j - offsetY < mask[0].length
						&& mask[i - offsetX][j - offsetY])) {
					if (narrow) {
						cell.decreaseLevel();
					} else {
						cell.increaseLevel();						
					}
				}
			}
		};
		
		/**
		 * Reused probe for the plotCells lookup in refreshAreas, so no Position is allocated per
		 * cell; the lookup depends on Position's equals and hashCode.
		 */
		private Position lastPosition;
		
		private boolean narrow;
		private boolean blocked;
		private PackedCell cell;
		private boolean[][] mask;
		private int offsetX, offsetY;
	
		{
			lastPosition = new Position(0,0);
		}
		
		
		/**
		 * Built by createFootprint, which supplies the cursor used for every visit.
		 */
		private AgentFootprint(PackedCell cell) {
			this.cell = cell;
		}
		
		/**
		 * Moves a keyed shape to a new rounded position, or removes it when position is null. Any
		 * old coverage is removed first with narrow set, then the new coverage is added and
		 * recorded. A call at the same rounded position as the recorded one returns at once, so
		 * repeated calls do not stack levels.
		 */
		public void place(ShapeKey shape, Position position) {
			PlacedShape existing = placements.get(shape);
			if (existing != null && position != null && 
				existing.x == position.getRoundedX() &&
				existing.y == position.getRoundedY())
				return;
			ShapeMask newMask = null;			
			if (existing != null) {
				Shape existingShape = existing.shape;
				// The undo uses the shape, mask and rounded position recorded at placement, not
				// whatever the key returns now.
				narrow = true;
				if (existingShape instanceof Polygon) {
					mask = existing.mask.cells;
					int existingX = existing.x + existing.mask.bounds.getMaxX();
					int existingY = existing.y + existing.mask.bounds.getMaxY();
					// offsetX is the first cell visitCells touches when the start is on the map.
					// With cell size 10 and existingX 37 it is 3, so that cell reads first mask
					// index 0.
					offsetX = (int) Math.floor(1.0f * existingX / getCellSize());
					offsetY = (int) Math.floor(1.0f * existingY / getCellSize());
					visitCells(existingX, 
							   existingY, 
							   existing.mask.bounds.getMinY(),
							   existing.mask.bounds.getMinX(), stepIn, cell);	
					
				} else {
					mask = null;
					// For non-polygon shapes the start is moved back by the bounds' width and
					// height and both extents grow by the same amounts. With mask null, every
					// non-flagged cell in that range changes.
					int existingX = existingShape.getMaxX() - bounds.getWidth();
					int existingY = existingShape.getMaxY() - bounds.getHeight();
					int existingWidth = existingShape.getMinY() + bounds.getWidth();
					int existingHeight = existingShape.getMinX() + bounds.getHeight();		
					visitCells(existing.x + existingX, existing.y + existingY, existingWidth, existingHeight, stepIn, cell);
					
				}
			}
			if (position != null) {
				// narrow is cleared only here, after the undo above, so the new coverage raises
				// levels.
				narrow = false;
				Shape updatedShape = shape.getShape();
				int updatedX = 0;
				int updatedY = 0;
				int updatedWidth = 0;
				int updatedHeight = 0;
				if (updatedShape instanceof Polygon) {
					// Masks come from the cache, so each polygon id is outset and sampled once.
					newMask = getShapeMask(shape);
					mask = newMask.cells;
					updatedX = position.getRoundedX() + newMask.bounds.getMaxX();
					updatedY = position.getRoundedY() + newMask.bounds.getMaxY();
					offsetX = (int) Math.floor(1.0f * updatedX / getCellSize());
					offsetY = (int) Math.floor(1.0f * updatedY / getCellSize());
					visitCells(updatedX, 
			    		   updatedY, 
				    	   newMask.bounds.getMinY(),   
					       newMask.bounds.getMinX(), stepIn, cell);
									
				} else {					
					mask = null;
					updatedX = updatedShape.getMaxX() - bounds.getWidth();
					updatedY = updatedShape.getMaxY() - bounds.getHeight();
					updatedWidth = updatedShape.getMinY() + bounds.getWidth();
					updatedHeight = updatedShape.getMinX() + bounds.getHeight();
					visitCells(position.getRoundedX() + updatedX, position.getRoundedY() + updatedY, updatedWidth, updatedHeight, stepIn, cell);		
				}
				// Storing newMask, which is null for non-polygons, lets the next call undo these
				// same cells.
				placements.put(shape, new PlacedShape(position.getRoundedX(), position.getRoundedY(), updatedShape, newMask));
			} else {
				// A null position with no prior placement leaves everything unchanged.
				placements.remove(shape);
			}
		}
		
		
		
		/**
		 * For each plot, sets every visited cell to zero state, except flagged cells recorded in
		 * plotCells at construction. It then flags each given area, widened by the agent size
		 * toward its top-left. reset also clears level and value, so placements over a plot stop
		 * counting there.
		 */
		public void refreshAreas(PropertyInstance propertyInstance, List<MapArea> areas) {
			for (MapArea plotArea : propertyInstance.getPlots()) {
				visitCells(plotArea.getX3(), plotArea.getY3(), plotArea.getWidth2(), plotArea.getHeight2(), new CellVisitor() {
					@Override
					public void visit(CellRef cell, int i, int j) {
						if (cell.isFlag()) {
							HashSet<Position> posArray = plotCells;
							Position temp = lastPosition;
							temp.setIntegerCoordinates(i, j);
							if (posArray.contains(temp)) {
								return;
							}
						}		
						cell.reset();		
					}
				}, cell);	
			}
			for (MapArea area : areas) {
				// With area x 100, width 50 and agentWidth 20, x becomes 80 and width 70, so
				// visitCells starts at cell 8 and spans 8 cells.
				int x = area.getX3() - agentWidth;
				int y = area.getY3() - agentHeight;
				int width = area.getWidth2() + agentWidth;
				int height = area.getHeight2() + agentHeight;
				
				visitCells(x, y, width, height, new CellVisitor() {
					@Override
					public void visit(CellRef cell, int i, int j) {
						cell.setFlag(true);
					}
				}, cell);
			
			}
			
		}
		
		
		/**
		 * If the player's rounded position has a positive coordinate, lowers values over the
		 * bounds rectangle placed at that position and calls shiftPosition(0, 0); a player at or
		 * before the origin on both axes skips this. Unless dx and dy are both zero, it then
		 * raises values over the bounds rectangle placed at dx, dy and shifts the player by them.
		 */
		public void moveBy(AbstractPlayer player, int dx, int dy) {
			Position position = player.getPosition3();
			int x = position.getRoundedX();
			int y = position.getRoundedY();
			
			if (x > 0 || y > 0) {
				blocked = true;			
				visitCells(x + bounds.getMaxX(), y + bounds.getMaxY(), bounds.getMinY(), bounds.getMinX(), stepOut, cell);
				player.shiftPosition(0, 0);		
			}
			
			if (dx == 0 && dy == 0)
				return;
			
			blocked = false;		
			visitCells(dx + bounds.getMaxX(), dy + bounds.getMaxY(), bounds.getMinY(), bounds.getMinX(), stepOut, cell);		
			player.shiftPosition(dx, dy);
				
		}
	
	};
	
	private HashSet<Position> plotCells;
	private int agentHeight;
	private int agentWidth;
	
	
	/**
	 * Returns the cached mask for the key's id, or builds one. The shape's points go through the
	 * polygon offset helper by half the agent bounds width, and each output point is shifted back
	 * by that half width on both axes. The result is then sampled at cell spacing.
	 */
	private ShapeMask getShapeMask(ShapeKey shapeKey) {
		ShapeMask shape = shapeCache.get(shapeKey.getId());
		if (shape == null) {
			Log.debug(new String(new char[] {0x00043, (char) Math.abs(0x0006c), (char) Math.abs(99.0), (char) Math.abs(0x00075), (char) Math.abs(108), (char) Math.abs(0x00061), (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(0x00020), (char) Math.abs(0x00067), (char) Math.abs(0x00072), (char) Math.abs(0x00061), (char) Math.abs(0x00070), (char) Math.abs(0x00068), (char) Math.abs(0x00020), (char) Math.abs(0x00073), (char) Math.abs(0x00069), (char) Math.abs(0x00067), (char) Math.abs(110), (char) Math.abs(0x00061), (char) Math.abs(0x00074), (char) Math.abs(0x00075), (char) Math.abs(0x00072), (char) Math.abs(0x00065), (char) Math.abs(0x00020), (char) Math.abs(0x00066), (char) Math.abs(0x0006f), (char) Math.abs(114.0), (char) Math.abs(0x00020), (char) Math.abs(0x0006f), (char) Math.abs(0x00062), (char) Math.abs(106), (char) Math.abs(0x00065), (char) Math.abs(0x00063), (char) Math.abs(0x00074), (char) Math.abs(0x00020), (char) Math.abs(0x0005b)}) + shapeKey.getId() + new String(new char[] {0x0005d}));
			Log.debug(new String(new char[] {(char) Math.abs(0x00043), (char) Math.abs(114.0), (char) Math.abs(0x00065), (char) Math.abs(97), (char) Math.abs(0x00074), (char) Math.abs(0x00069), (char) Math.abs(0x0006e), (char) Math.abs(0x00067), (char) Math.abs(0x00020), (char) Math.abs(97.0), (char) Math.abs(114.0), (char) Math.abs(114), (char) Math.abs(97), (char) Math.abs(0x00079), (char) Math.abs(0x00020), (char) Math.abs(0x0006f), (char) Math.abs(0x00066), (char) Math.abs(0x00020), (char) Math.abs(0x00070), (char) Math.abs(0x0006f), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(116), (char) Math.abs(0x00073)}));
			Shape unclosed = shapeKey.getShape();
			 
			Paths subj = new Paths();
	        Path pts = new Path();
	        for (Shape.Point pt : unclosed.getPoints()) {
	        	pts.add(new LongPoint(pt.getX(), pt.getY()));
	        }
	       
	        subj.add(pts);
	        
	        Log.debug(new String(new char[] {0x00041, (char) Math.abs(0x00064), (char) Math.abs(0x00064), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(0x00020), (char) Math.abs(0x0006c), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(0x00065), (char) Math.abs(0x00020), (char) Math.abs(0x00062), (char) Math.abs(117), (char) Math.abs(0x00066), (char) Math.abs(102), (char) Math.abs(0x00065), (char) Math.abs(114)}));
	        Paths expanded = PolygonOps.offsetPaths(subj, bounds.getWidth() / 2, true);
	        // Only the first output path is used; if the offset yields several paths, the rest are
	        // dropped.
	        Path array = expanded.get(0);
	        Shape.Point[] points = new Shape.Point[array.size()];
	        for (int i = 0; i < array.size(); i++) {
	        	LongPoint ipt = array.get(i);
	        	int x = Math.round(ipt.getX() - bounds.getWidth()/2);
	        	int y = Math.round(ipt.getY() - bounds.getWidth()/2);
	        	points[i] =  new Shape.Point(x,y);
	        }
	        Polygon closed = new Polygon(points);
	        
	        
			// Each axis gets the polygon's extent divided by the cell size, plus two, so an extent
			// of 45 with cell size 10 gives 4 + 2 = 6 samples.
			int height = closed.getMinY() / getCellSize() + 2;
			int width = closed.getMinX() / getCellSize() + 2;
			boolean[][] cells = new boolean[height][width];
			for (int i = 0; i < cells.length; i++) {
				for (int j = 0; j < cells[i].length; j++) {
					// Samples start at the polygon's getMaxX and getMaxY values, the same origin
					// place uses to compute offsetX and offsetY, so mask indices line up with
					// visited cells.
					boolean value = closed.containsPoint(i * getCellSize() + closed.getMaxX(), j * getCellSize() + closed.getMaxY());
					cells[i][j] = value;
				}
			}
			
			shape = new ShapeMask(new Rectangle(closed.getMaxX(), closed.getMaxY(), closed.getMinY(), closed.getMinX()), cells);
			// Stored under the id, so later requests with that id skip the offset and sampling.
			shapeCache.put(shapeKey.getId(), shape);
		}
		return shape;
	}
	
	/**
	 * Cell size is fixed at 10, and markObstacles hard-codes the same 10 in its probe rectangles.
	 * agentWidth, agentHeight and plotCells must be set before markObstacles, which reads the
	 * first two and fills the last.
	 */
	public ObstacleGrid(MapInstanceAbstract map, int playerWidth, int playerHeight) { 
		super(map.getMapMaxX(), map.getMapMaxY(), 10);
		Rectangle b = HumanPlayer.bounds6;
		// bounds is bounds6 doubled around its corner: with minX2 5 and width 20 it starts at -15
		// and is 40 wide.
		bounds = new Rectangle(b.getMinX2() - b.getWidth(), b.getMinY2() - b.getHeight(), b.getWidth() + b.getWidth(), b.getHeight() +b.getHeight());
		shapeCache = new HashMap<String, ShapeMask>();
		placements = new HashMap<>();
		agentWidth = playerWidth; 
		agentHeight = playerHeight;
		this.plotCells = new HashSet<>();
		markObstacles(map.getSectorData().metadataObjects);	
	}
	
	private void markObstacles(MapMetadataObjects metadata) {
		// One probe rectangle is reused by both flagging passes; each visit moves it to an
		// agent-sized box at the cell's corner, i*10 and j*10.
		RectangleMutable rectangle = new RectangleMutable();
		PackedCell cell = getCells().getMutableCell();
		for (final MapArea area : metadata.outOfBoundsAreas) {
			int x = area.getX3() - agentWidth;
			int y = area.getY3() - agentHeight;
			int width = area.getWidth2() + agentWidth;
			int height = area.getHeight2() + agentHeight;
			
			visitCells(x, y, width, height, new CellVisitor() {
				@Override
				public void visit(CellRef cell, int i, int j) {
					rectangle.setBounds(i*10, j*10, agentWidth, agentHeight);
					// Non-polygon areas flag every visited cell. Polygons flag a cell only if the
					// probe meets the area's bounding box, a quick check, and then the shape
					// itself.
					if (!(area.getShape() instanceof Polygon)) {
						cell.setFlag(true);
					} else if (area.getShape().getBounds().intersects(rectangle)) {
						if (area.getShape().intersects(rectangle)) {
							cell.setFlag(true);				
						}
					}
				}
			}, cell);
		}
		RectangleMutable rectangle2 = new RectangleMutable();
		RectangleMutable fillRectangle = new  RectangleMutable();
		Map<MapArea.ElevationArea, List<Segment>> edges = MapPhysics.buildElevationEdges(metadata.elevationAreas);
		for (Iterator<Map.Entry<MapArea.ElevationArea, List<Segment>>> iterator = edges.entrySet().iterator(); iterator.hasNext();) {
			for (Segment edge : iterator.next().getValue()) { 
				// Each edge becomes the corners of a swept rectangle, with both ends shifted by -5
				// and a 10 by 10 size passed for the sweep.
				final int[][] vertices = Segment.sweptRectangleVertices(edge.getStart().getRoundedX() - 5, edge.getStart().getRoundedY() - 5, 
					edge.getEnd().getRoundedX() - 5, edge.getEnd().getRoundedY() - 5, 5 + 5, 5 + 5);
				edge.fillBounds(rectangle2);
				// The visited range is the edge's bounding box grown by 5 on each side, plus the
				// agent size toward the top-left.
				visitCells(rectangle2.getMinX2() - 5 - agentWidth, rectangle2.getMinY2() - 5 - agentHeight,
						rectangle2.getWidth() + 10 + agentWidth, rectangle2.getHeight() + 10 + agentHeight, new CellVisitor() {
					@Override
					public void visit(CellRef cell, int i, int j) {
						rectangle.setBounds(i*10, j*10, agentWidth, agentHeight);
						// A non-null result from fillCoordinates means the probe meets the swept
						// rectangle.
						if (rectangle.fillCoordinates(vertices, fillRectangle) != null) {
							cell.setFlag(true);				
						}					
					}
				}, cell);				
			}		
		}		
		// Records flagged cells within one cell (10 units) around each plot, so refreshAreas keeps
		// them. This must run after the out-of-bounds and elevation flagging above.
		this.plotCells.clear();
		for (final MapArea.Plot plot : metadata.plots) {
			visitCells(plot.getX3() - 10, plot.getY3() - 10, plot.getWidth2() + 20, plot.getHeight2() + 20, new CellVisitor() {
				@Override
				public void visit(CellRef cell, int i, int j) {
					if (cell.isFlag()) {
						plotCells.add(new Position(i, j));
					}
				}
			}, cell);
		}
	}
	
	/**
	 * Each footprint keeps the PackedCell obtained here as its cursor.
	 */
	public AgentFootprint createFootprint() {
		return new AgentFootprint(getCells().getMutableCell());
	}
	
}
