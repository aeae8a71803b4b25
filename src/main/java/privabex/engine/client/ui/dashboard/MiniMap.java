/*
 * Renders a scaled-down image of the current map into an offscreen canvas, then copies a 157 by
 * 105 pixel window of it onto a target canvas. Character, vehicle and job markers are drawn on top
 * of that window. World coordinates are multiplied by 0.08 throughout, and the viewport is kept
 * both in world units and in scaled units for drawing. The full map image is rebuilt by refresh,
 * which queues renderMap as a task, at construction and whenever territory, sector or
 * canvas-restore events fire. Marker sprites are painted lazily into a small shape buffer and then
 * copied on each draw call. Scrolling is animated by a queued MinimapScroll action, while centerOn
 * snaps the viewport at once.
 */
package privabex.engine.client.ui.dashboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.GangTerritory;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.event.general.CanvasRestoreEvent;
import privabex.engine.client.event.general.SectorChangedEvent;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.GangMember;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

/**
 * Minimap state shared between the offscreen map canvas, the viewport position and the marker
 * sprite buffer; draw reads the scaled viewport that moveViewport and centerOn write.
 */
public class MiniMap {
	/**
	 * Math.round on 1962.5f gives 1963 world units, which integer division in scrollTo and
	 * centerOn halves to 981.
	 */
	public static final int VIEWPORT_WIDTH = Math.round(1962.5f);     // 157 pixel wide minimap view divided by the 0.08 minimap scale
	/**
	 * Math.round on 1312.5f gives 1313 world units, halved to 656 when centering.
	 */
	public static final int VIEWPORT_HEIGHT = Math.round(1312.5f);    // 105 pixel high minimap view divided by the 0.08 minimap scale

	/* Minimap canvas holding the rendered map */
	private volatile ICanvas mapCanvas;

	/* Placement/position fixtures */
	private int originX, originY;
	/**
	 * Top-left corner of the viewport in world units; the clip bounds and getViewportRect are
	 * derived from it.
	 */
	private int viewportX, viewportY;
	/**
	 * Viewport corner in minimap pixels including the canvas origin; draw subtracts
	 * originX/originY to find the source position inside mapCanvas, while marker positions
	 * subtract these values directly.
	 */
	private float viewportXScaled, viewportYScaled;

	/**
	 * Viewport clipped to the map bounding box in world units; it stays null until
	 * updateClipBounds first runs, through moveViewport or centerOn.
	 */
	private RectangleMutable clipBounds;
	/**
	 * Set by markDirty whenever the map image or viewport changes and cleared at the start of
	 * draw, so callers polling isDirty know a redraw is due.
	 */
	private boolean dirty;

	/**
	 * True while a MinimapScroll action is between its first and tenth cycle.
	 */
	private boolean scrolling;

	/**
	 * Reused input rectangle for updateClipBounds, so a viewport move needs no new allocation
	 * here.
	 */
	private RectangleMutable scratchBounds = new RectangleMutable();

	/**
	 * Top-left corners of shape buffer cells that have already been painted, so each sprite is
	 * rendered once and afterwards only copied.
	 */
	private Set<Position> drawnPositions = new HashSet<Position>();
	/**
	 * Reused lookup key for drawnPositions; a new Position copy is stored on insert because this
	 * instance is overwritten on every call.
	 */
	private Position scratchPosition = new Position(0, 0);
	/**
	 * Sprite sheet of marker shapes, sized 164 by 88 pixels by the constructor (ceil of 163.84,
	 * ceil of 81.92 plus 6). That leaves room for the 6-pixel character row and four 20-pixel
	 * vehicle rows below it, ending at 86, with eight 20-pixel columns ending at 160.
	 */
	private volatile ICanvas shapeCanvas;

	/**
	 * Copy of the character list from the latest draw call, cleared and refilled each time.
	 */
	List<AbstractPlayer> players = new ArrayList<AbstractPlayer>();

	/**
	 * Area of the minimap on the output canvas, passed to marker drawing as their clipping bounds.
	 */
	private RectangleMutable drawBounds = new RectangleMutable();
	/**
	 * Reused rectangle returned by getViewportRect.
	 */
	private RectangleMutable viewportRect = new RectangleMutable();
	
	private MapInstanceAbstract mapInstance;
	private HumanPlayer player;
	
	/**
	 * Creates the map canvas before the first refresh, since renderMap and the event handlers all
	 * draw into mapCanvas. The handlers bound here capture the map passed in, so each later
	 * rebuild renders that instance.
	 */
	protected MiniMap(MapInstanceAbstract map, HumanPlayer player) {

		this.mapInstance = map;
		this.player = player;
		
		this.initCanvas();

		/* Shape buffer holding the rendered character and vehicle marker sprites */
		int width = (int) Math.ceil(2048 * 0.08f);
		int height = (int) Math.ceil(1024 * 0.08f) + 6;

		Logger2.log("Minimap shape buffer size = " + width + "/" + height);
		this.shapeCanvas = ICanvasUtil.createCanvasWithOptions(width, height, true, false);

		// Goes through refresh, so the first render is handed to the loader's task queue rather
		// than run inline.
		this.refresh(map);

		/* Rebuild entire canvas when territory is updated */
		TerritoryUpdatedEvent.bindHandler(new TerritoryUpdatedEvent.TerritoryUpdatedEventHandler() {
			public void handle(TerritoryUpdatedEvent event) {
				Logger2.log("Territory updated, updating minimap");
				refresh(map);
			}
		}, false);

		/* Rebuild entire canvas when we change sectors */
		SectorChangedEvent.register(
				new SectorChangedEvent.SectorChangedEventHandler() {
					public void handle(SectorChangedEvent event) {
						Logger2.log("Sector changed, updating minimap");

						// The old canvas is released and a new one created because initCanvas
						// sizes and offsets the canvas from the current map bounds, which may
						// differ after the change.
						PrivabexEngineCoreLoader.getPlatform().getImageManager().release(mapCanvas);
						initCanvas();
						refresh(map);
					}
				}, false);

		/* Rebuild entire canvas when the canvas is restored */
		CanvasRestoreEvent.register(
				new CanvasRestoreEvent.CanvasRestoreEventHandler() {
					public void handle(CanvasRestoreEvent event) {
						Logger2.log("Canvas restored, updating minimap");
						// The canvas object is kept; only its content is redrawn.
						refresh(map);
					}
				}, false);
	}

	/**
	 * Returns true when the area overlaps the entrance or an icon of a property owned by the
	 * current player. Ownership holds if the property is player-owned or its owner's profile id
	 * equals the engine profile's id. The owner null check keeps the id comparison from running on
	 * an unowned property. Entrance and icon positions are relative to the first plot, so that
	 * plot's shape origin is added before each 1 by 1 intersection test.
	 */
	private boolean isOwnedPropertyArea(MapInstanceAbstract map, MapArea area) {
		PropertyInstance inst = (PropertyInstance) area.getPropertyInstance();

		if (inst != null && !inst.getPlots().isEmpty()			
				&& (inst.getProperty().getOwner() != null || inst.getProperty().isPlayerOwned())
				&& (inst.getProperty().isPlayerOwned() || inst.getProperty().getOwner().getProfile().getId() == PrivabexEngineCore.getInstance().getProfile().getId()))
		{
			/* Area contains the property entrance or one of its icons */
			if (area.getShape().intersects(
				inst.getMetadata().entrance.getX() + ((MapArea.Plot) inst.getPlots().get(0)).getShapeX(), 
				inst.getMetadata().entrance.getY() + ((MapArea.Plot) inst.getPlots().get(0)).getShapeY(),
				1, 
				1)
				)
			{
				return true;          			
			} else {
				// If the entrance misses, any icon position inside the area counts as well.
				for (Position pos : inst.getMetadata().iconPositions) {
					if (area.getShape().intersects(
						pos.getX() + ((MapArea.Plot) inst.getPlots().get(0)).getShapeX(),
						pos.getY() + ((MapArea.Plot) inst.getPlots().get(0)).getShapeY(), 1, 1))
					{
						return true;
					}
				}
			}
		}
		// Also false for areas without a property instance or without plots.
		return false;
	}

	/**
	 * Stores the new world-space corner and derives the scaled one. The scaled value is capped so
	 * the 157 by 105 source window ends at the canvas edge. With originX 80 and a 2000-pixel
	 * canvas, a request of 30000 world units gives 2400, capped to 80 + 1843 = 1923. No lower cap
	 * is applied here.
	 */
	private void moveViewport(int x, int y) {

		this.viewportX = x;
		this.viewportY = y;

		this.viewportXScaled = Math.min(x *  0.08f, this.originX + (this.mapCanvas.getWidth() - 157));
		this.viewportYScaled = Math.min(y *  0.08f, this.originY + (this.mapCanvas.getHeight() - 105));

		// Marks dirty and recomputes clip bounds so draw and getClipBounds see the move.
		this.markDirty();
		this.updateClipBounds();
	}

	/**
	 * Draw a marker onto the minimap (via the shape buffer)
	 */
	private void drawMarker(String color, VehicleInstance vhl, ICanvas canvas, int x, int y, Rectangle drawBounds) {

		// Character marker sprites in the shape buffer:
		// gray	(0/0) - normal npc
		// light green (6/0) - human player
		// dark green (12/0) - worker or mission npc
		// blue	(18/0) - police spotted
		// red	(24/0) - hostile npc
		// dark yellow (30/0) - drug distributor

		// Vehicle sprites are 20x20 cells, column by orientation, row by color

		int sx = 0, sy = 0, sw = 0, sh = 0;		

		// Character markers use 6 by 6 cells in the top row of the shape buffer; the color picks
		// the column.
		if (vhl  == null) {

			sw = sh = 6;

			if (color.equals("#808080")) {  // gray
				sx = 0;
			} else if (color.equals("#80ff80")) { // light green
				sx = 6;
			} else if (color.equals("#009f25")) { // dark green
				sx = 12;
			} else if (color.equals("#0b5b80")) { // blue
				sx = 18;
			} else if (color.equals("#ff8080")) { // red
				sx = 24;
			} else if (color.equals("#f09f00")) { // yellow
				sx = 30;
			} else {
				// Only the six listed strings map to a cell; any other value, including the same
				// hex in different letter case, throws.
				throw new IllegalArgumentException(color);
			}

			/* Render each marker sprite only once into the shape buffer */
			this.scratchPosition.set(sx, sy);
			// Checked before painting, so a cell is only drawn the first time its color is
			// requested.
			if (!this.drawnPositions.contains(this.scratchPosition)) {

				Logger2.log("Rendering character on shape buffer canvas at " + sx + "/" + sy + ", color = " + color);

				/* Render a filled circle with a soft, semi-transparent core */
				this.shapeCanvas.setGlobalAlpha(0.75f);
				this.shapeCanvas.beginPath();
				this.shapeCanvas.arc(sx + 3, sy + 3, 3, 0, Math.PI * 2);
				this.shapeCanvas.setFillStyle(color);
				this.shapeCanvas.fill();
				this.shapeCanvas.setGlobalAlpha(0.25f);
				for (int px = -1; px <=1; px++) {
					for (int py = -1; py <=1; py++) {

						this.shapeCanvas.beginPath();
						this.shapeCanvas.arc(sx + 2 + px, sy + 2 + py, 2, 0, Math.PI * 2);					
						this.shapeCanvas.setFillStyle(color);					

						this.shapeCanvas.fill();						
					}
				}
				// Alpha is put back to 1 so later buffer fills, such as vehicle shapes which set
				// no alpha, are drawn opaque.
				this.shapeCanvas.setGlobalAlpha(1);

				this.drawnPositions.add(new Position(this.scratchPosition));
			}
		} else {

			// Vehicle markers use 20 by 20 cells starting at y 6, below the character row; color
			// selects the row (6, 26, 46 or 66) and orientation the column in steps of 20.
			sw = sh = 20;

			if (color.equals("#444444")) {
				sy = 6;
			} else if (color.equals("#80ff80")) {				
				sy = 26;
			} else if (color.equals("#ff8080")) {
				sy = 46;
			} else if (color.equals("#808080")) {
				sy = 66;
			} else {
				throw new IllegalArgumentException(color);
			}						

			if (vhl.getOrientation().equals(Orientation.EAST)) {
				sx = 0;
			} else if (vhl.getOrientation().equals(Orientation.NORTH)) {
				sx = 20;        			
			} else if (vhl.getOrientation().equals(Orientation.NORTHEAST)) {
				sx = 40;          			
			} else if (vhl.getOrientation().equals(Orientation.NORTHWEST)) {
				sx = 60;        			
			} else if (vhl.getOrientation().equals(Orientation.SOUTH)) {
				sx = 80;        			
			} else if (vhl.getOrientation().equals(Orientation.SOUTHEAST)) {
				sx = 100;        			
			} else if (vhl.getOrientation().equals(Orientation.SOUTHWEST)) {
				sx = 120;        			
			} else if (vhl.getOrientation().equals(Orientation.WEST)) {
				sx = 140;        			
			} else {
				// Any orientation outside the eight listed throws, as does any vehicle color
				// outside the four listed above.
				throw new IllegalArgumentException(vhl.getOrientation().toString());
			}


			/* Render each marker sprite only once into the shape buffer */
			this.scratchPosition.set(sx, sy);
			if (!this.drawnPositions.contains(this.scratchPosition)) {

				Logger2.log("Rendering vehicle on shape buffer canvas at " + sx + "/" + sy + ", color = " + color + ", orientation = " + vhl.getOrientation());

				/* Render vehicle shape filled with the color */
				this.shapeCanvas.setFillStyle(color);

				/* Vehicle shape for its current orientation */
				MapArea area = (MapArea) vhl.getOrientationAreas().get(vhl.getOrientation());
				// The outline uses getXWithoutOffset/getYWithoutOffset values scaled by 0.08 and
				// added to the cell corner; a shape spanning 250 units becomes 20 pixels and fills
				// one cell.
				Shape.Point[] points = area.getShape().getPoints();
				this.shapeCanvas.beginPath();
				this.shapeCanvas.moveTo(sx + points[0].getXWithoutOffset() *  0.08f, sy + points[0].getYWithoutOffset() *  0.08f);
				for (int u = 1; u < points.length; u++) {
					this.shapeCanvas.lineTo(sx + points[u].getXWithoutOffset() *  0.08f, sy + points[u].getYWithoutOffset() *  0.08f);
				}
				// Repeats the first point before closePath so the outline is closed explicitly.
				this.shapeCanvas.lineTo(sx + points[0].getXWithoutOffset() *  0.08f, sy + points[0].getYWithoutOffset() *  0.08f);
				this.shapeCanvas.closePath();
				this.shapeCanvas.fill();	

				this.drawnPositions.add(new Position(this.scratchPosition));
			}
		}

		// Copies the cell from the buffer to the target at x/y, clipped to drawBounds; this runs
		// on every call, whether or not the sprite was just painted.
		ICanvasUtil.drawCanvasUniformScale(this.shapeCanvas, canvas, x, y, sx, sy, sw, sh, drawBounds, 100, 1.0f);	
	}

	/** 
	 * Draw a collection of rings onto the map canvas as a territory area
	 * 
	 * @param rings List of point lists
	 * @param color The color of the territory to render as
	 */
	private void drawTerritory(List<List<Shape.Point>> rings, String color) {

		/* Deep copy the incoming rings, so the caller's rings are not modified */
		List<List<Shape.Point>> deepCopy = new ArrayList<List<Shape.Point>>();
		for (List<Shape.Point> ring : rings) {
			List<Shape.Point> deepRing = new ArrayList<Shape.Point>();
			for (Shape.Point coord : ring) {
				deepRing.add(new Shape.Point(coord));
			}
			deepCopy.add(deepRing);
		}

		List<List<Shape.Point>> resampled = new ArrayList<List<Shape.Point>>();

		/* Resample each territory outline */
		for (List<Shape.Point> ring : deepCopy) {

			/* Not quite closed? Bring it home */
			if (!ring.get(0).equals(ring.get(ring.size() - 1))) {
				// Appends a copy of the first point so the ring is closed before resampling;
				// ring.get(0) requires each ring to hold at least one point.
				ring.add(new Shape.Point(ring.get(0)));
			}

			// Each closed ring is passed to GeometryUtil.resample with the value 300, and the
			// result is wrapped in a mutable list so the scaling step can replace its contents.
			Shape.Point[] resampledPoints = GeometryUtil.resample(ring.toArray(new Shape.Point[ring.size()]), 300);
			resampled.add(new ArrayList<Shape.Point>(Arrays.asList(resampledPoints)));
		}

		/* Scale territory to minimap scale */
		Logger2.log("Scaling territory shape");
		for (List<Shape.Point> ring : resampled) {
			List<Shape.Point> proxy = new ArrayList<Shape.Point>(ring.size());
			for (Shape.Point coord : ring) {
				// Rounds to whole minimap pixels: a point at (1250, 3106) becomes (100, 248).
				proxy.add(new Shape.Point(Math.round(coord.getX() * 0.08f), Math.round(coord.getY() * 0.08f)));
			}
			ring.clear();
			ring.addAll(proxy);
		}

		Logger2.log("Rendering territory");
		// save and restore bracket the alpha, stroke, width and fill settings so renderMap's later
		// drawing is unaffected.
		this.mapCanvas.save();
		this.mapCanvas.setGlobalAlpha(0.15);
		this.mapCanvas.setStrokeStyle(color);
		this.mapCanvas.setLineWidth(20);
		this.mapCanvas.setFillStyle(color);
		// All rings go into one path, which is filled once at the end.
		this.mapCanvas.beginPath();

		for (List<Shape.Point> ring : resampled) {

			for (int u = 0; u < ring.size(); u++) {
				Shape.Point coord = ring.get(u);
				// Neighbours wrap around: the first point's predecessor is the last point, and the
				// last point's successor is the first.
				Shape.Point coordPrev = ring.get(u > 0 ? u - 1 : ring.size() - 1);
				Shape.Point coordNext = u < ring.size() - 1 ? ring.get(u + 1) : ring.get(0);

				/* Midpoints of the edges before and after this point */
				int xPoint1 = coordPrev.getX() + ((coord.getX() - coordPrev.getX()) / 2);
				int yPoint1 = coordPrev.getY() + ((coord.getY() - coordPrev.getY()) / 2);
				Position point1 = new Position(xPoint1, yPoint1);

				int xPoint2 = coord.getX() + ((coordNext.getX() - coord.getX()) / 2);
				int yPoint2 = coord.getY() + ((coordNext.getY() - coord.getY()) / 2);
				Position point2 = new Position(xPoint2, yPoint2);				

				// Each ring starts a new subpath at the midpoint of its closing edge, so
				// consecutive segments join midpoint to midpoint.
				if (u == 0) {
					this.mapCanvas.moveTo(point1.getX(), point1.getY());	
				}

				// Turn between the incoming and outgoing edge directions, compared below against 5
				// and 150 in GeometryUtil's angle units.
				double angle = GeometryUtil.angleDifference(
						GeometryUtil.angle(coord.getX(), coord.getY(), coordPrev.getX(), coordPrev.getY()),
						GeometryUtil.angle(coordNext.getX(), coordNext.getY(), coord.getX(), coord.getY())
						);

				/* Round off corners within this angle range, draw straight otherwise */
				if (angle > 5 && angle < 150) {
					// The vertex acts as the control point, so the corner is rounded between the
					// two edge midpoints instead of passing through the vertex.
					this.mapCanvas.quadraticCurveTo(coord.getX(), coord.getY(), point2.getX(), point2.getY());                					
				} else {
					// Nearly straight runs and sharp turns both get a straight segment to the next
					// midpoint.
					this.mapCanvas.lineTo(point2.getX(), point2.getY());    					
				}                				
			}
		}		

		mapCanvas.closePath();
		mapCanvas.fill(); 
		mapCanvas.restore();  
	}

	/**
	 * Sizes mapCanvas from the map instance's getBounds2, truncating to whole pixels, and records
	 * the scaled bounds corner as the origin.
	 */
	private void initCanvas() {

		Rectangle bounds = mapInstance.getBounds2();

		/* Size minimap canvas */
		int width = (int) (bounds.getWidth() * 0.08f);
		int height = (int) (bounds.getHeight() * 0.08f);

		Logger2.log("Creating minimap canvas, size " + width + "/" + height);
		this.mapCanvas = ICanvasUtil.createCanvasWithOptions(width, height, true, false);

		/* Move canvas so that the minimap bounds sit at world origin */
		this.originX = (int) (bounds.getX() * 0.08f);
		this.originY = (int) (bounds.getY() * 0.08f);
		// The translation lets all drawing use scaled world coordinates directly: with bounds
		// starting at x 1000, originX is 80 and a point at world x 1000 lands on canvas column 0.
		this.mapCanvas.setTransform(1, 0, 0, 1, -this.originX, -this.originY);
	}

	/**
	 * Rebuilds the whole map image in this order: map bounds in black, then roads and features
	 * clipped to them, then territories, then a dark background filled in behind. Called through
	 * refresh.
	 */
	private void renderMap(MapInstanceAbstract map) {

		// With a lost context nothing is drawn and the dirty flag is not set; the canvas-restore
		// handler queues another render.
		if (this.mapCanvas.isContextLost()) {
			return;
		}

		this.mapCanvas.save();
		// Clearing matters because the composite steps below depend on which pixels are still
		// transparent.
		ICanvasUtil.clearCanvas(this.mapCanvas);

		/* Draw black background within the map bounds */
		this.mapCanvas.setFillStyle("#000000");			
		Shape.Point[] points = map.getBounds().getPoints();
		this.mapCanvas.beginPath();
		this.mapCanvas.moveTo(points[0].getX() * 0.08f, points[0].getY() * 0.08f);
		for (int u = 1; u < points.length; u++) {
			this.mapCanvas.lineTo(points[u].getX() * 0.08f, points[u].getY() * 0.08f);
		}
		this.mapCanvas.lineTo(points[0].getX() * 0.08f, points[0].getY() * 0.08f);
		this.mapCanvas.closePath();
		this.mapCanvas.fill();
		/* Only draw where the map background has been drawn */
		this.mapCanvas.setGlobalCompositeOperation(ICanvas.Composite.SOURCE_ATOP);

		/* Draw road areas */
		this.mapCanvas.setFillStyle("#222222");				
		for (MapArea area : map.createQuery().getRoadAreas(map.getBounds())) {
			if (area.getShape() instanceof Rectangle) {
				this.mapCanvas.fillRect(area.getShapeX() * 0.08f, area.getShapeY() * 0.08f, area.getShapeWidth() * 0.08f, area.getShapeHeight() * 0.08f);    				
			} else {

				Shape.Point[] shapePoints = area.getShape().getPoints();
				this.mapCanvas.beginPath();
				this.mapCanvas.moveTo(shapePoints[0].getX() * 0.08f, shapePoints[0].getY() * 0.08f);
				for (int u = 1; u < shapePoints.length; u++) {
					this.mapCanvas.lineTo(shapePoints[u].getX() * 0.08f, shapePoints[u].getY() * 0.08f);
				}
				this.mapCanvas.lineTo(shapePoints[0].getX() * 0.08f, shapePoints[0].getY() * 0.08f);
				this.mapCanvas.closePath();
				this.mapCanvas.fill();
			}
		}

		/* Draw map features */
		this.mapCanvas.setFillStyle("#444444");	
		for (MapArea area : map.getOutOfBoundsAreas()) {            		

			/* Drop tiny entities */
			if (area.getShape().getBoundingBox().getWidth() + area.getShape().getBoundingBox().getHeight() < 100) {
				continue;
			}

			/* Highlight areas of owned properties */			
			if (this.isOwnedPropertyArea(map, area)) {            			
				// Overrides the gray for this one area; it is reset at the bottom of the loop.
				this.mapCanvas.setFillStyle("#499349");    			
			} 

			if (area.getShape() instanceof Rectangle) {
				// Rectangles are widened to at least one pixel so thin features still show; roads
				// above get no such minimum.
				this.mapCanvas.fillRect(area.getShapeX() * 0.08f, area.getShapeY() * 0.08f, Math.max(1, area.getShapeWidth() * 0.08f), Math.max(1, area.getShapeHeight() * 0.08f));    				            			
			} else {
				Shape.Point[] shapePoints = area.getShape().getPoints();
				this.mapCanvas.beginPath();
				this.mapCanvas.moveTo(shapePoints[0].getX() * 0.08f, shapePoints[0].getY() * 0.08f);
				for (int u = 1; u < shapePoints.length; u++) {
					this.mapCanvas.lineTo(shapePoints[u].getX() * 0.08f, shapePoints[u].getY() * 0.08f);
				}
				this.mapCanvas.lineTo(shapePoints[0].getX() * 0.08f, shapePoints[0].getY() * 0.08f);
				this.mapCanvas.closePath();
				this.mapCanvas.fill();
			}

			/* Reset fill color before processing next area */
			this.mapCanvas.setFillStyle("#444444");
		}


		/* Draw territory shape, if available */
		if (MultiplayerManager.getInstance().getCurrentSession() != null) {

			if (MultiplayerManager.getInstance().getCurrentSession().getTerritory() != null) {

				List<List<Shape.Point>> coords = MultiplayerManager.getInstance().getCurrentSession().getTerritory().getRings();

				if (!coords.isEmpty()) {
					Logger2.log("Rendering territory on minimap (" + coords.size() + " shape(s))");
					this.drawTerritory(coords, "#80ff80");    				            				
				} else {
					Logger2.log("No territory to render");
				}
			}

			/* Draw gang territories, if any */
			if (MultiplayerManager.getInstance().getCurrentSession().getGangTerritories() != null) {
				for (Map.Entry<CometMessagePlayer.RemoteEnemyGangInfo, GangTerritory> entry : MultiplayerManager.getInstance().getCurrentSession().getGangTerritories().entrySet()) {
					List<List<Shape.Point>> coords = entry.getValue().getRings();

					Logger2.log("Rendering gang territory for gang [" + entry.getKey() + "] on minimap (" + coords.size() + " shape(s))");

					if (!coords.isEmpty()) {
						// Color looked up from the gang type id carried in the session's gang info
						// key.
						this.drawTerritory(coords, EnemyGangInstance.lookupGangType(entry.getKey().enemyGang.getTypeId()).getMinimapColor());    			
					} else {
						Logger2.log("No territory to render");
					}
				}
			}

		} else if (map != null && map.getTerritoryState() != null) {

			List<List<Shape.Point>> coords = map.getTerritory().getRings();

			if (!coords.isEmpty()) {
				Logger2.log("Rendering territory on minimap (" + coords.size() + " shape(s))");
				this.drawTerritory(coords, "#80ff80");    				            				
			} else {
				Logger2.log("No territory to render");
			}

			/* Draw gang territories, if any - for single player */
			for (EnemyGangInstance gang : map.getEnemyGangs()) {
				List<List<Shape.Point>> gangCoords = gang.getTerritory().getRings();

				Logger2.log("Rendering gang territory for gang [" + gang + "] on minimap (" + gangCoords.size() + " shape(s))");

				if (!gangCoords.isEmpty()) {
					this.drawTerritory(gangCoords, gang.getGangType().getMinimapColor());    			
				} else {
					Logger2.log("No territory to render");
				}
			}
		}

		/* Fill the background behind everything drawn so far */
		this.mapCanvas.setGlobalCompositeOperation(ICanvas.Composite.DESTINATION_ATOP);			
		this.mapCanvas.setFillStyle("#250300");
		// The rectangle starts at the origin because of the canvas transform, so it covers the
		// canvas from its own pixel 0/0.
		this.mapCanvas.fillRect(this.originX, this.originY, this.mapCanvas.getWidth(), this.mapCanvas.getHeight());

		// restore drops the composite mode again before the map is marked dirty.
		this.mapCanvas.restore();
		
		this.markDirty();
	}

	/**
	 * Draw the visible minimap region and its markers at x/y on the given canvas
	 */
	void draw(ICanvas canvas, int x, int y, MapInstanceAbstract map, List<AbstractPlayer> players, List<VehicleInstance> vhls) {

		// Reset here because this call draws the current state.
		this.dirty = false;

		// Copied into the reused field, so the loop works on the contents as passed in this call.
		this.players.clear();
		this.players.addAll(players);

		/* Draw visible portion of minimap canvas into view canvas */
		this.drawBounds.setBounds(x, y, 157, 105);

		// The source position converts scaled viewport values back to canvas pixels by subtracting
		// the origin. A failure is logged with sizes and offsets rather than thrown, and markers
		// are still drawn afterwards.
		try {
			canvas.drawImage(
				this.mapCanvas, 
				this.viewportXScaled - this.originX, 
				this.viewportYScaled - this.originY,
				157,
				105,
				x,
				y,
				157,
				105);
		} catch (RuntimeException exc) {
			PrivabexEngineCore.logException(new RuntimeException(
	            "Error drawing minimap buffer region, canvas size = " + canvas.getWidth() + "/" + canvas.getHeight() +
	            ", buffer size = " + this.mapCanvas.getWidth() + "/" + this.mapCanvas.getHeight() +
	            ", viewportXScaled = " + this.viewportXScaled + ", viewportYScaled = " + this.viewportYScaled +
	            ", width = " + 157 + ", height = " + 105 + ", x = " + x + ", y = " + y,
	            exc
	            ));
		}

		/**
		 * Draw markers
		 * RED - Hostile                        
		 * BLUE - Police spotted
		 * DARK GREEN - Worker or mission npc
		 * GRAY - Other 
		 */	            

		Shape shape = map.getBounds();

		/* Draw all characters */
		if (this.players != null) {

			for (AbstractPlayer player : this.players) {  		        		

				/* Skip dead characters and those in vehicles */
				if (player.isDead() || player.isDying() || player.getVehicle() != null) {
					continue;
				}

				/* Only draw characters in bounds */
				if (shape.contains(player.getPositionRectangleFootprint())) {

					// Worker flag: a Gangster whose isWorker returns true.
					boolean player_npc_worker_flag = (player instanceof Gangster && ((Gangster) player).isWorker());

					// With a live connection, a RemotePlayer counts as a friendly mission
					// character when the mission is not hostile. The session's mission type is
					// used if a session exists, otherwise the player's own mission; no mission
					// yields false.
					boolean missionNpc = (
							MultiplayerManager.getInstance().getConnection() != null && 
							player instanceof RemotePlayer && 
							(MultiplayerManager.getInstance().getCurrentSession() != null ? 
									!Mission.getByType(MultiplayerManager.getInstance().getCurrentSession().getMissionType()).isHostile() : 
										((RemotePlayer) player).getMission() != null && !Mission.getByType(((RemotePlayer) player).getMission().getMissionType()).isHostile()));

					boolean enemy_flag = false;
					if (player instanceof RemoteEnemy) {
						RemoteEnemy npc = ((RemoteEnemy) player);

						// A RemoteEnemy counts as hostile when it has a profile or a navigation
						// pointer.
						if (npc.getProfile() != null || npc.getNavigationPointer() != null) {
							enemy_flag = true;
						}
					}

					/* Pick marker color by role */
					String color = "";

					// Order decides ties: a HumanPlayer is light green first, and worker or
					// mission status wins over the GangMember, Enemy and Distributor checks.
					if (player instanceof HumanPlayer) {
						color = "#80ff80";
					} else if (player_npc_worker_flag || missionNpc) {
						color = "#009f25";
					} else if (player instanceof GangMember) {
						if (player.isPoliceSpotted()) {
							color = "#0b5b80";
						} else {
							color = "#808080";
						}
					} else if (player instanceof Enemy || enemy_flag) {
						color = "#ff8080";            			
					} else if (player instanceof Distributor) {
						color = "#f09f00";
					} else {
						/* Defaults to gray / normal character */
						color = "#808080";
					}


					// Marker offset is the scaled world position minus the scaled viewport, plus
					// the target origin; with viewportXScaled 200, a character at world x 3000 is
					// drawn 40 pixels right of x.
					this.drawMarker(
						color, 
						null,
						canvas,
						(int) (x + ((player.getX() * 0.08f) - this.viewportXScaled)),
						(int) (y + ((player.getY() * 0.08f) - this.viewportYScaled)),
						this.drawBounds
						);     
				}
			} 
		}

		/* Draw all vehicles */
		if (vhls != null) {

			for (VehicleInstance vhl : vhls) {

				/* Only vehicles within the map bounds */	
				if (shape.contains(vhl.getCenterX(), vhl.getCenterY())) {
					String color = "#444444";

					/* Highlight player vehicle */
					boolean playerVhl = vhl.equals(this.player.getVehicle());

					if (!playerVhl) {
						if (vhl.getDriver() == null) {
							color = "#444444";
						} else {
							// Remote drivers show red for a hostile mission and light green
							// otherwise; with no mission at all the initial #444444 is kept.
							if (vhl.getDriver() instanceof RemotePlayer) {
								MultiplayerSession teamMission = MultiplayerManager.getInstance().getCurrentSession();
								if (teamMission == null) {
									teamMission = ((RemotePlayer) vhl.getDriver()).getMission();
								}
								if (teamMission != null) {
									if (Mission.getByType(teamMission.getMissionType()).isHostile()) {
										color = "#ff8080";
									} else {
										color = "#80ff80";
									}
								} 
							} else {
								/* Vehicles driven by others than remote players show as gray */
								color = "#808080";
							}
						}
					} else {
						color = "#80ff80";
					}

					this.drawMarker(
						color, 
						vhl,
						canvas,
						(int) (x + ((vhl.getX() * 0.08f) - this.viewportXScaled)),
						(int) (y + ((vhl.getY() * 0.08f) - this.viewportYScaled)),
						this.drawBounds
						);     
				}    				   
			} 
		}
		
		/* Draw job icon, if available */
		if ((PrivabexEngineCore.getInstance() == null ? null : PrivabexEngineCore.getInstance().getJobEngine().getActiveJob()) != null) {
			
			// The job position is tested against the clip bounds, which are in world units, using
			// a 15 by 15 box around it.
			Position pos = PrivabexEngineCore.getInstance().getJobEngine().getJobPosition();
					
			if (pos != null && this.getClipBounds().intersects(pos.getX() - 7, pos.getY() - 7, 15, 15)) {	
			
				/* Draw job icon on minimap */
				final int canvasX = (int) (x + ((pos.getX() * 0.08f) - this.viewportXScaled));
				final int canvasY = (int) (y + ((pos.getY() * 0.08f) - this.viewportYScaled));
				
				final ICanvas canvas2 = canvas;
				
				final int width = 15;
				
				// The icon is drawn from an image-manager callback using the final locals captured
				// above, scaled toward 15 pixels and offset by 7 so it is centred on the job
				// position.
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/interface/dashboard/job-icon-noglow.png", new ImageManager.ImageCallback() {
					public void perform(PlatformBitmap image) {
						ICanvasUtil.drawSourceScaled(image, canvas2, canvasX - (width / 2), canvasY - (width / 2), drawBounds, (float) width / image.getWidth() * 100, 1);
					}
				});
			}
		}

	}	

	/**
	 * Returns the live clip rectangle, which is null before the first viewport update.
	 */
	public Rectangle getClipBounds() {
		return this.clipBounds;
	}
	
	/**
	 * Returns the same mutable instance on every call, refreshed from the current viewport corner
	 * and size in world units.
	 */
	public Rectangle getViewportRect() {
		this.viewportRect.setBounds(this.viewportX, this.viewportY, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
		return this.viewportRect;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Recomputes clipBounds as the intersection of the viewport and the map bounding box; the
	 * existing rectangle is passed to RectangleUtil.intersection, and the returned one is stored.
	 */
	public void updateClipBounds() {

		Rectangle mapRect = this.mapInstance.getBounds().getBoundingBox();	 

		if (this.clipBounds == null) {
			this.clipBounds = new RectangleMutable();		
		}

		/* Viewport limited to the map bounding box */
		this.scratchBounds.setBounds(this.viewportX, this.viewportY, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
		this.clipBounds = RectangleUtil.intersection(this.scratchBounds, mapRect, this.clipBounds);
	}

	/**
	 * Releases both the map canvas and the shape buffer through the platform image manager.
	 */
	public void dispose() {
		PrivabexEngineCoreLoader.getPlatform().getImageManager().release(this.mapCanvas);
		PrivabexEngineCoreLoader.getPlatform().getImageManager().release(this.shapeCanvas);
	}

	/**
	 * Scroll the viewport to center on a position in game world coordinates
	 */
	public void scrollTo(int x, int y) {

		// Centres the viewport on x, then clamps its corner between minX and maxX minus 1963; x
		// 1000 with minX 0 gives 1000 - 981 = 19. If the map is narrower than the viewport, the
		// upper limit wins.
		int finalViewportX = Math.min(this.mapInstance.getMaxX() - VIEWPORT_WIDTH, Math.max(this.mapInstance.getMinX(), x - VIEWPORT_WIDTH / 2));
		int finalViewportY = Math.min(this.mapInstance.getMaxY() - VIEWPORT_HEIGHT, Math.max(this.mapInstance.getMinY(), y - VIEWPORT_HEIGHT / 2));

		/* Create a queued scroll / pan action */
		MinimapScroll action = new MinimapScroll(this, this.viewportY, this.viewportX, finalViewportY, finalViewportX);
		// The engine's action queue drives the animation by calling cycle.
		PrivabexEngineCore.getInstance().queueAction(action);
	}

	public void centerOn(Position pos) {

		Logger2.log("Setting minimap viewport center to [" + pos + "]");

		int finalViewportX = Math.min(this.mapInstance.getMaxX() - VIEWPORT_WIDTH, Math.max(this.mapInstance.getMinX(), pos.getX() - VIEWPORT_WIDTH / 2));
		int finalViewportY = Math.min(this.mapInstance.getMaxY() - VIEWPORT_HEIGHT, Math.max(this.mapInstance.getMinY(), pos.getY() - VIEWPORT_HEIGHT / 2));

		/* Instantly snap viewport */
		this.viewportX = finalViewportX;
		this.viewportY = finalViewportY;

		/* Scaled viewport position, clamped to the minimap canvas */
		this.viewportXScaled = Math.min(this.viewportX *  0.08f, this.originX + (this.mapCanvas.getWidth() - 157));
		this.viewportYScaled = Math.min(this.viewportY *  0.08f, this.originY + (this.mapCanvas.getHeight() - 105));

		this.markDirty();
		this.updateClipBounds();
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Prefer this vs. direct call to renderMap(...)
	 */
	public void refresh(final MapInstanceAbstract map) {

		// Defers renderMap to the loader's task queue; the map argument is what gets rendered, not
		// the mapInstance field.
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
			public void perform() {
				renderMap(map);
			}
		});
	}  

	/**
	 * Queued scroll action that moves the viewport linearly from start to target over ten cycles.
	 */
	private static class MinimapScroll implements PrivabexEngineCore.AdhocEngineAction {

		private MiniMap minimap;

		private int viewportYStart;
		private int viewportXStart;

		private int viewportYTarget;
		private int viewportXTarget;

		/**
		 * Set on the tenth cycle; any later cycle call does nothing.
		 */
		private boolean complete;
		private int cycle;

		public MinimapScroll(MiniMap minimap, int viewportYStart, int viewportXStart, int viewportYTarget,  int viewportXTarget) {    	       
			this.minimap = minimap;

			this.viewportYStart = viewportYStart;
			this.viewportXStart = viewportXStart;
			this.viewportYTarget = viewportYTarget;
			this.viewportXTarget = viewportXTarget;
		}

		public void cycle() {

			if (!this.complete) {
				this.cycle++;	   		    	
				// The flag is set on every active cycle and cleared on the last.
				this.minimap.scrolling = true;

				/* Create a visual scroll effect over 10 cycles, as opposed to instant snap */
				int x = (this.viewportXTarget - this.viewportXStart) * this.cycle / 10;
				int y = (this.viewportYTarget - this.viewportYStart) * this.cycle / 10;

				this.minimap.moveViewport(this.viewportXStart + x, this.viewportYStart + y);

				if (cycle >= 10) {
					this.complete = true;
					this.minimap.scrolling = false;
				}
			}
		}

		public boolean isComplete() {
			return this.complete;
		}
	}
}
