/*
 * Draws a loaded map in three ways and prepares the sprites that go on it. drawMapArea splits a
 * map region by the elevation areas the query returns. For each area it clips the canvas and sets
 * a scale or shear for its slope, then calls drawRegion. drawRegion paints the tiled terrain
 * texture and hands the road surface and a RenderTask the completion callback. loadSprites gathers
 * and depth-sorts the drawables in a region, then loads its background image slices before a
 * PowerpoleLayoutTask lays them out, while drawSpriteLayer paints one sprite onto each map tile
 * canvas it covers, with optional clip shapes and occluders. drawMapModel paints a schematic of
 * the generated city model, and the scratch rectangles, path lists and cached tile table held in
 * fields are shared by these calls.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.SpriteRenderer;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.generation.model.CityBlock;
import privabex.engine.client.domain.map.generation.model.CityBlockCluster;
import privabex.engine.client.domain.map.generation.model.Index;
import privabex.engine.client.domain.map.generation.model.MapFeature;
import privabex.engine.client.domain.map.generation.model.MapModel;
import privabex.engine.client.domain.map.generation.model.StreetSection;
import privabex.engine.client.domain.map.generation.model.StreetType;
import privabex.engine.client.domain.map.generation.model.StructureCommercialSingle;
import privabex.engine.client.domain.map.generation.model.StructureHighrise;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesDoublePlot;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesSinglePlot;
import privabex.engine.client.domain.map.generation.model.StructureRowhousesTriplePlot;
import privabex.engine.client.domain.map.generation.model.Zoning;
import privabex.engine.client.map.decor.RoadRenderer;
import privabex.engine.client.map.decor.SidewalkRenderer;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformPropertyBundle;
import privabex.engine.client.platform.PlatformStringTable;
import privabex.engine.client.sprite.ClippedAreaDrawable;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.ShapeTileLayer;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.clipper.DefaultClipper;
import privabex.engine.client.util.clipper.Point.LongPoint;

public class MapRenderer {
	/**
	 * Background slice table filled by the first loadSprites call that takes the full path and
	 * reused afterwards, so the image type chosen on that first call stays for the life of this
	 * renderer.
	 */
	private String[][] tileTable;
	/**
	 * Scratch rectangles shared by every drawMapArea call and rewritten on each pass of its loop;
	 * their contents only mean something within one pass.
	 */
	private RectangleMutable clipRect = new RectangleMutable();
	private RectangleMutable tileRect = new RectangleMutable();
	/**
	 * Scratch path lists cleared and refilled for each east- or west-sloped area before the clip
	 * intersection.
	 */
	private Paths clipPaths = new Paths();
	private Paths maskPaths = new Paths();
	/**
	 * Feature switches for drawMapModel; nothing in this class changes them after construction.
	 */
	private RenderFlags options = new RenderFlags();
	LoadedMapInstance view;
	/**
	 * Created once in the constructor and used by drawMapArea; loadSprites creates its own query
	 * instead.
	 */
	private MapInstanceAbstract.MapQueryAbstract query;
	/**
	 * This and sidewalkRenderer, config and tileImage are assigned only when the map metadata
	 * enables the tiles renderer; otherwise they stay null and drawRegion cannot run.
	 */
	RoadRenderer roadRenderer;
	SidewalkRenderer sidewalkRenderer;
	private PlatformPropertyBundle config;
	private PlatformBitmap tileImage;
	
	/**
	 * Binds the renderer to one loaded map and creates the query it reuses for every elevation
	 * lookup.
	 */
	public MapRenderer(LoadedMapInstance v) {
		this.view = v;
		query = view.createQuery();
		if (view.getMetadata().useTilesRenderer) {
			roadRenderer = new RoadRenderer(view);
			sidewalkRenderer = new SidewalkRenderer(view);
			// Terrain tile-map configuration, later given to drawTiledTexture for the map width,
			// the tile size and the tile index table.
			config = MapScreen.getGameEngine().getImageManager().getTileMapTerrain().getJSON();
			
			// The tile sheet is taken through getReady from a directory path joined with the
			// terrain tile image file name; the same bitmap serves every drawRegion call.
			tileImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0F), 'x', '/',
					(char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L), 'x', (char) Math.abs(95),
					(char) Math.abs(117), (char) (int) Math.abs(110L), 'p', 'a', (char) (int) Math.abs(99L),
					(char) Math.abs(107), 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(47L),
					(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(112.0F),
					(char) Math.abs(97), (char) (int) Math.abs(99.0), 'k', 'e', 'd', (char) Math.abs(45), 'm', 'a',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0F), '/', (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(105L), 'l', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0), '/'})
					+ "terrain-tileimages.jpg");
		}
	}
	
	
	/**
	 * Fills a band along the edges of one cluster's bounding box, covering only the places where
	 * the cluster's blocks actually reach those edges. Each block becomes a cell-sized square in
	 * canvas pixels. The squares are merged and cut against four edge strips of thickness thickX
	 * or thickY. The pieces are then grown outward by half of thickY and filled and stroked as one
	 * path.
	 */
	private void drawClusterOutline(ICanvas graphics, int cellWidth, int cellHeight, int thickX, int thickY, CityBlockCluster cluster, String color) {
		Paths p = new Paths();
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		
		for (CityBlock cb : cluster.blocks) {
			Index i = cb.index;
			
			// Cell origin in canvas pixels; with 20 px cells, block index (3,2) covers x 60 to 80
			// and y 40 to 60.
			int x = cellWidth * i.x;
			int y = cellHeight * i.y;
			{
				Path path = new Path();
				
				path.add(new LongPoint(x, y));
				path.add(new LongPoint(x+cellWidth, y));
				path.add(new LongPoint(x+cellWidth, y+cellHeight));
				path.add(new LongPoint(x, y+cellHeight));
				p.add(path);
			}
			// The bounding box grows from each block's square; maxX and maxY start at 0, so the
			// box assumes non-negative grid indices.
			minX = Math.min(minX, x); minY = Math.min(minY, y); 
			maxX = Math.max(maxX, x + cellWidth); maxY = Math.max(maxY, y + cellHeight);
		}
		
		// Merges the adjoining block squares into one outline so the edges shared between blocks
		// disappear.
		p = DefaultClipper.simplifyPolygons(p);
		
		// Border strips along the four edges of the cluster's bounding box
		Paths t = new Paths();
		t.add(PolygonOps.rectanglePath(minX, minY, maxX-minX, thickY));
		t.add(PolygonOps.rectanglePath(minX, minY, thickX, maxY-minY));
		t.add(PolygonOps.rectanglePath(minX, maxY-thickY, maxX-minX, thickY));
		t.add(PolygonOps.rectanglePath(maxX-thickX, minY, thickX, maxY-minY));
		
		// Keeps only the parts of the merged cluster lying inside the edge strips, then grows them
		// by half the vertical thickness. With 20 px cells the thickness is 4, so the band starts
		// 4 px deep inside each box edge and then spreads 2 px further.
		p = PolygonOps.offsetPaths(PolygonOps.intersection(p, t), thickY/2, true);
		
		graphics.setFillStyle(color);
		// Every resulting path goes into one canvas path, so a single fill and stroke cover all
		// the pieces; the stroke uses whatever style and width the caller set beforehand.
		graphics.beginPath();
		for (Path path : p) {
			graphics.moveTo(path.get(0).getX(), path.get(0).getY());
			for (int i = 1; i < path.size(); i++) {
				LongPoint pt = path.get(i);
				graphics.lineTo(pt.getX(), pt.getY());
			}
		}
		graphics.closePath();
		graphics.fill();
		graphics.stroke();
	}
	
	
	/**
	 * Draws the map region (x, y, width, height) onto the canvas at (canvasX, canvasY). Each
	 * elevation area overlapping the region is drawn separately, with its own clip and transform.
	 * done is wrapped so it runs once, after every area has reported completion, and only then is
	 * the transform reset to identity.
	 */
	final void drawMapArea(final ICanvas canvas, final int x, final int y, int width, int height,
										   final int canvasX, final int canvasY, final Callback done) {
		final List<MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape> hits = query.getElevationAreasForRendering(x, y, width, height);
		
		// With no elevation area, the region is drawn with no transform and no completion
		// counting.
		if (hits.isEmpty()) {
			drawRegion(canvas, x, y, width, height, canvasX, canvasY, done);
			return;
		}
		
		// Resets the transform once every area has finished drawing
		Callback reason = null;
		if (done != null) {
			reason = new Callback() {
				int count;
				@Override
				public void perform() {
					// Every drawRegion call in the loop below receives this same callback, so the
					// count reaches hits.size() only after each area has reported through it; with
					// three areas, the third report resets the transform and runs done.
					if (++count >= hits.size()) {
						canvas.setTransform(1, 0, 0, 1, 0, 0);
						done.perform();
					}
				}
			};
		}
		
		for (MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape hit : hits) {
			// The requested region is reloaded on every pass because an east or west pass
			// stretches and moves clipRect further down.
			clipRect.setBounds(x, y, width, height);
			// Writes this area's rectangle into tileRect; its overlap with the requested region is
			// the part drawn for this area.
			MapMetadata.applyElevationArea(hit.elevationArea, hit.shape, tileRect);
			// Rectangle.intersection writes into clipRect and returns it; a null result means the
			// query returned an area that misses the region, and the exception text carries both
			// the region and the area shape.
			if ((clipRect = Rectangle.intersection(clipRect, tileRect, clipRect)) == null)
				throw new IllegalStateException(new String(new char[]{(char) Math.abs(78),
						(char) (int) Math.abs(111.0F), (char) Math.abs(32), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(110L), 't', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
						(char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(99L),
						(char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(32L), 'b', 'e', 't', (char) (int) Math.abs(119.0F),
						(char) (int) Math.abs(101.0F), 'e', 'n', ' ', (char) (int) Math.abs(97.0F),
						(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(97.0F), ' ', 'b',
						(char) (int) Math.abs(101.0), (char) Math.abs(105), (char) Math.abs(110),
						(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F),
						'e', (char) Math.abs(110), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F), 'r',
						(char) Math.abs(101), (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(91L)})
						+ new Rectangle(x, y, width, height) + new String(new char[]{']', (char) (int) Math.abs(32L),
						(char) Math.abs(97), (char) (int) Math.abs(110.0F), (char) Math.abs(100),
						(char) (int) Math.abs(32.0F), (char) Math.abs(101), (char) (int) Math.abs(108.0F), 'e',
						(char) Math.abs(118), 'a', (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'o', 'n',
						(char) Math.abs(32), 'a', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'a',
						(char) Math.abs(32), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0), 'a',
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0), (char) Math.abs(32),
						(char) (int) Math.abs(91L)}) + hit.shape + new String(new char[]{(char) (int) Math.abs(93.0)}));

			// Canvas position of the clipped part: the request origin plus how far the clip starts
			// inside the request. A request at map x 100 drawn at canvas 0, with a clip starting
			// at 130, gives drawX 30.
			int drawX = canvasX + (clipRect.getMinX2() - x);
			int drawY = canvasY + (clipRect.getMinY2() - y);
			
			MapArea.ElevationArea area = hit.elevationArea;
			// Offsets that turn map coordinates into canvas coordinates for the clip polygon
			// traced below.
			int ax = x - canvasX, ay = y - canvasY;
			
			boolean clipped = false;
			
			// Side slopes get a polygon clip: the slope's background polygon intersected with the
			// clip rectangle, so the sheared drawing further down is limited to the slope's
			// outline.
			if (Orientation.EAST.equals(area.getSlopeDirection()) || Orientation.WEST.equals(area.getSlopeDirection())) {
				Polygon bounds = area.getSlopeBackgroundPolygon();
				if (clipRect.intersects(bounds)) {
					clipPaths.clear(); maskPaths.clear();
					clipPaths.add(PolygonOps.shapeToPath(clipRect));
					maskPaths.add(PolygonOps.shapeToPath(bounds));
					Paths fin = PolygonOps.intersection(clipPaths, maskPaths);
					// save and beginPath run only before the first resulting path, so an empty
					// intersection leaves the canvas state untouched and no clip is applied.
					for (Path p : fin) {
						if (!clipped) {
							canvas.save();
							canvas.beginPath();
							clipped = true;
						}
						Shape.Point[] points = PolygonOps.toPoints(p, false);
						// Each path starts at its first point and is then traced from its last
						// point back to the first.
						canvas.moveTo(points[0].getX() - ax, points[0].getY() - ay);
						for (int j = points.length - 1; j >= 0; j--)
							canvas.lineTo(points[j].getX() - ax, points[j].getY() - ay);
					}
					
					canvas.closePath();
				}
			}
			
			// The clip stays active through this pass's drawRegion call and is removed by the
			// matching restore at the end of the pass.
			if (clipped)
				canvas.clip();
			
			if (Orientation.NORTH.equals(area.getSlopeDirection())
					|| Orientation.SOUTH.equals(area.getSlopeDirection())) {
				
				// ratio is how much the slope's map height is squashed on screen: a 50 px tile
				// rectangle for a 100 px area gives 0.5. The source start and height are divided
				// by it, so a clip 10 px below the tile top starts 20 map rows into the area and
				// reads twice the clip height.
				double ratio = (float)tileRect.getHeight() / area.getHeight2();
				int areaY = (int)Math.round(area.getY3()
						+ (clipRect.getMinY2() - tileRect.getMinY2()) / ratio);
				int areaH = (int)Math.round(clipRect.getHeight() / ratio);
				
				// Scales only y by ratio; dividing drawY by the same ratio makes the scaled
				// destination land back on drawY.
				canvas.setTransform(1, 0, 0, ratio, 0, 0);
				drawRegion(canvas, clipRect.getMinX2(), areaY, clipRect.getWidth(), areaH, drawX, (int)(drawY / ratio), reason);
			}
			else if (Orientation.EAST.equals(area.getSlopeDirection()) ||
					Orientation.WEST.equals(area.getSlopeDirection())) {
				
				int deltaY = area.getSlopeLength();
				// tn is the slope angle in degrees from the area width and its slope length; its
				// tangent gives both the shear factor and, multiplied by the area's
				// canvas-relative x, the vertical slide, negated for WEST.
				double tn = GeometryUtil.angleDegrees(area.getWidth2(), deltaY, 0.0F, 0.0F);
				
				// Slide image to line up on angle
				double slide = Math.tan(Math.toRadians(tn)) *
					(area.getX3() - ax) *
					(Orientation.WEST.equals(area.getSlopeDirection()) ? -1 : 1);
				
				if (Orientation.WEST.equals(area.getSlopeDirection()) || Orientation.EAST.equals(area.getSlopeDirection())) {
					if (Orientation.WEST.equals(area.getSlopeDirection())) {
						// The source strip becomes four times as tall, starting two heights higher
						// for WEST, so the sheared copy still fills the clip once its rows are
						// shifted; drawY moves up by the same amount to keep the image aligned. A
						// 30 px strip on a WEST slope starts 60 px higher and is 120 px tall.
						clipRect.setY(clipRect.getMinY2() - clipRect.getHeight() * 2);
						drawY -= clipRect.getHeight() * 2;
					}
					clipRect.setHeight(clipRect.getHeight() * 4);	
				}
				
				// The shear factor is the slope tangent, positive for WEST and negative for EAST,
				// and slide is passed as the final argument.
				canvas.setTransform(1, Math.tan(Math.toRadians(tn)) * (Orientation.WEST.equals(area.getSlopeDirection()) ? 1 : -1), 0, 1, 0, slide);	
				
				// shrinkBy moves the source rows down by an elevation: WEST uses the higher
				// neighbour's elevation, EAST uses whichever end of the slope is not the higher
				// neighbour.
				int shrinkBy = 0;
				if (Orientation.WEST.equals(area.getSlopeDirection()))
					shrinkBy = area.getHigherElevationNeighbor().getElevation();
				else if (Orientation.EAST.equals(area.getSlopeDirection()))
					shrinkBy = (area.getHigherElevationNeighbor() == area.getSlopeFrom() ? area.getSlopeDownTo() : area.getSlopeFrom()).getElevation();
				
				drawRegion(canvas, clipRect.getMinX2(), clipRect.getMinY2() + shrinkBy, clipRect.getWidth(), clipRect.getHeight(), drawX, drawY, reason);
			}
			else {
				// Flat areas use the identity transform and read source rows offset by the area's
				// own elevation.
				canvas.setTransform(1, 0, 0, 1, 0, 0);
				drawRegion(canvas, clipRect.getMinX2(), clipRect.getMinY2() + area.getElevation(), clipRect.getWidth(), clipRect.getHeight(), drawX, drawY, reason);
			}
			
			if (clipped)
				canvas.restore();
		} 
		
	}
	
	
	private void drawRegion(final ICanvas canvas, int x, int y, int width, int height,
						int canvasX, int canvasY, final Callback done) {
		// The texture is painted first and the road renderer draws over it. The RenderTask carries
		// done forward. This works only when useTilesRenderer was true at construction, because
		// config, tileImage and roadRenderer are set only then.
		drawTiledTexture(canvas, x, y, width, height, canvasX, canvasY, config, tileImage);
		roadRenderer.drawRoadSurface(canvas, x, y, width, height, canvasX, canvasY, new RenderTask(this, canvas, x, y, width,
				height, canvasX, canvasY, done));
	}
	
	/**
	 * Debug overlay, drawn only when drawGrid is set, that outlines each city-block cluster at
	 * quarter opacity in a random light colour. Cell size comes from the canvas size divided by
	 * the block grid's dimensions, and the band thickness is a fifth of a cell.
	 */
	private void drawBlockClusters(ICanvas graphics, MapModel model, int worldWidth, int worldHeight) {
		if (graphics == null || model == null)
			return;
		
		// A 400 px canvas over a 20-column grid gives 20 px cells and, below, a 4 px band.
		int cellWidth = graphics.getWidth() / model.blockGrid.length;
		int cellHeight = graphics.getHeight() / model.blockGrid[0].length;
		
		int thickX = Math.round(cellWidth * .2f);
		int thickY = Math.round(cellHeight * .2f);

		// Quarter alpha and the thin stroke apply to every cluster outline drawn in this loop.
		graphics.setGlobalAlpha(.25);
		graphics.setStrokeStyle(new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(53L), '5',
				(char) (int) Math.abs(53.0F), (char) (int) Math.abs(53.0F), (char) Math.abs(53), '5'}));
		graphics.setLineWidth(.5);
		for (CityBlockCluster cluster : model.blockClusters) {
			// Each channel is (int)(100 + random × 155), so it falls between 100 and 254 and
			// always has two hex digits; the padding only guards that width.
			drawClusterOutline(graphics, cellWidth, cellHeight, thickX, thickY, cluster, new String(new char[]{(char) Math.abs(35)}) + 
					TextUtils.padTo(Integer.toHexString((int)(100 + Math.random() * 155)), 2, '0', true) +
					TextUtils.padTo(Integer.toHexString((int)(100 + Math.random() * 155)), 2, '0', true) +
					TextUtils.padTo(Integer.toHexString((int)(100 + Math.random() * 155)), 2, '0', true));
		}
	}


	/**
	 * Draw a tiled texture to the canvas
	 *
	 * @param g          canvas to paint to
	 * @param srcX       the x value to start drawing at
	 * @param srcY       the y value to start drawing at
	 * @param width      the width to draw
	 * @param height     the height to draw
	 * @param dstX0      the left x-coordinate to begin drawing at
	 * @param dstY0      the top y-coordinate to begin drawing at
	 * @param mapConfig  the tile map configuration
	 * @param image      the tile sheet image
	 */
	public static void drawTiledTexture(final ICanvas g, int srcX, int srcY, int width, int height,
										int dstX0, int dstY0, PlatformPropertyBundle mapConfig, PlatformBitmap image) {
		// Map width in tiles; it is also the wrap count for both column and row indices below.
		int mapWidth = Integer.parseInt(mapConfig.getValue(new String(new char[]{
				(char) Math.abs(119), (char) (int) Math.abs(105L), (char) (int) Math.abs(100.0), 't', 'h'})));
		int tileSize = Integer.parseInt(mapConfig.getValue(new String(new char[]{
				't', 'i', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(119.0), (char) (int) Math.abs(105L), 'd', (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(104.0)})));
		// Tiles per row of the sheet, used to turn a tile number into sheet coordinates.
		int tilesAcross = image.getWidth() / tileSize;
		
		// Tile index table of the first layer
		PlatformStringTable tileTable = mapConfig.getGroup(new String(new char[]{
				'l', (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) Math.abs(101),
				(char) Math.abs(114), (char) (int) Math.abs(115.0F)}))
			.getSection(0).getGroup(new String(new char[]{
				(char) (int) Math.abs(100.0), (char) Math.abs(97), (char) (int) Math.abs(116L),
				(char) Math.abs(97)}));

		int maxWidth = mapWidth;
		int mMinX = srcX;
		int mMinY = srcY;
		// The drawn width is limited to what remains on the canvas right of dstX0; the height has
		// no such limit.
		int useWidth = Math.min(width, g.getWidth() - dstX0);
		// The tile map repeats every mapTileWidth pixels, and leftDiff and topDiff are the source
		// offsets within one repeat; the vertical offset uses this same period.
		int mapTileWidth = maxWidth * tileSize;
		int leftDiff = mMinX % mapTileWidth;
		int topDiff = mMinY % mapTileWidth;
		// leftOver is how far the start lies inside its first tile and rightOver how much of the
		// last tile lies past the end. Tile size 32 and map width 4 give a 128 px period; srcX 200
		// gives leftDiff 72 and leftOver 8, and useWidth 100 gives (72+100) % 32 = 12, so
		// rightOver is 20.
		int leftOver = (leftDiff % tileSize);
		int rightOver = ((leftDiff + useWidth) % tileSize);
		if (rightOver != 0) {
			rightOver = tileSize - rightOver;
		}
		
		int bottomOver = ((topDiff + height) % tileSize);
		if (bottomOver != 0) {
			bottomOver = tileSize - bottomOver;
		}
		
		int topOver = (topDiff % tileSize);
		// A partial first tile is counted separately from the whole tiles after it. Continuing the
		// example: ceil((100 − 24) / 32) + 1 = 4 columns, covering tiles 2 and 3 and then, after
		// wrapping, tiles 0 and 1.
		int columns = (int)Math.ceil((useWidth - (leftOver == 0 ? 0
				: (tileSize - leftOver))) / (float)tileSize)
				+ (leftOver > 0 ? 1 : 0);
		int rows = (int)Math.ceil((height - (topOver == 0 ? 0
				: (tileSize - topOver))) / (float)tileSize)
				+ (topOver > 0 ? 1 : 0);
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				// Column and row indices wrap at the map width, so the texture repeats; in the
				// example the last column is (3 + 2) % 4 = 1.
				int i = x + (leftDiff / tileSize);
				i = i % maxWidth;
				int j = y + (topDiff / tileSize);
				j = j % maxWidth;
				int index;
				try{
				// The table is row-major, one entry per tile, holding a tile number as a string.
				index = (i+(j*maxWidth));
				index = Integer.parseInt(tileTable.getString(index));
				}
				catch(RuntimeException e){
					throw e;
				}
				//adjust index for index 1 instead of 0
				index -= 1;
				// Tile numbers start at 1 in the table, so after the decrement tile 5 on a sheet 8
				// tiles wide maps to column 4, row 0, at sheet x 128.
				int toTileX = index % tilesAcross;
				int toTileY = index / tilesAcross;
				int offsetX = (toTileX * tileSize);
				int offsetY = (toTileY * tileSize);
				
				// Only the outer columns and rows are cut: the first column loses leftOver from
				// its left side and the last loses rightOver from its right side.
				int cutX1 = x == 0 ? leftOver : 0;
				int cutY1 = y == 0 ? topOver : 0;
				int cutX2 = x == columns - 1 ? rightOver : 0;
				int cutY2 = y == rows - 1 ? bottomOver : 0;
				
				offsetX += cutX1;
				offsetY += cutY1;
				// In the example the first column copies 32 − 8 = 24 px and the last 32 − 20 = 12
				// px; the min keeps a single narrow column within the request.
				int imageWidth = Math.min(useWidth, tileSize - cutX1 - cutX2);
				int imageHeight = Math.min(height, tileSize - cutY1 - cutY2);

				// Columns after the first are pulled left by leftOver so they butt against the
				// shortened first one: the second column lands at 24 and the fourth at 88, which
				// with 12 px ends exactly at 100.
				int drawX = Math.max(0, x * tileSize - leftOver) + dstX0; 
				int drawY = Math.max(0, y * tileSize - topOver) + dstY0;

				g.drawImageRegion(image, offsetX, offsetY, imageWidth, imageHeight, drawX, drawY, imageWidth, imageHeight);
			}
		}
	}
	
	/**
	 * Gathers every drawable in drawRegion, orders them by depth, then loads the background image
	 * slices the region needs before PowerpoleLayoutTask lays the sprites out. With self or
	 * qualifiedMove given, only props, cover areas, the background and self are gathered. In that
	 * case the slice loading is skipped and layout starts at once.
	 */
	void loadSprites(Rectangle drawRegion, Callback callback, MapInstanceAbstract.MapObject self, PropSprite qualifiedMove,
					List<PropSprite> playerSprites, Set<MapTile> debugExclude,
					CallbackParam<Integer> progress) {

		// A local query cast to the loaded type, which offers positioned objects and cover
		// sprites; it shadows the field of the same name.
		LoadedMapInstance.LoadedMapQuery query = (LoadedMapInstance.LoadedMapQuery)view.createQuery();
		
		// If the region is larger than the tile cache, the first map tiles up to the cache's
		// capacity are accepted and every later tile is added to debugExclude. A null debugExclude
		// is replaced by a new set, and because the loaders and layout task are built after this
		// point, they all receive that set.
		if (drawRegion.getWidth() > TileCache.getInstance().getPixelWidth()
				|| drawRegion.getHeight() > TileCache.getInstance().getPixelHeight()) {
			Log.warn(new String(new char[]{(char) (int) Math.abs(84.0F), 'r',
					(char) (int) Math.abs(121L), 'i', (char) (int) Math.abs(110.0), (char) Math.abs(103),
					(char) (int) Math.abs(32L), 't', (char) Math.abs(111), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(114.0), (char) Math.abs(101), (char) (int) Math.abs(110L), 'd',
					(char) Math.abs(101), (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(32L), (char) Math.abs(108), 'a', (char) (int) Math.abs(114L),
					(char) (int) Math.abs(103.0F), 'e', (char) Math.abs(114), ' ', (char) (int) Math.abs(109.0), 'a',
					(char) (int) Math.abs(112L), (char) Math.abs(32), (char) (int) Math.abs(97.0), 'r', 'e',
					(char) Math.abs(97), (char) (int) Math.abs(32L), (char) Math.abs(116), (char) Math.abs(104),
					(char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L), 'i',
					'e', (char) (int) Math.abs(119.0), 'p', 'o', (char) Math.abs(114), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(32.0), '('}) + drawRegion + new String(new char[]{(char) (int) Math.abs(41.0),
					(char) (int) Math.abs(44.0), (char) Math.abs(32), 'f', (char) Math.abs(111), 'r',
					(char) (int) Math.abs(99.0), 'i', 'n', 'g', (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(99.0), 'h', (char) Math.abs(101), (char) (int) Math.abs(99L), 'k',
					(char) (int) Math.abs(32L), 't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), 't',
					(char) (int) Math.abs(32.0), 'n', 'u', (char) (int) Math.abs(109.0), (char) Math.abs(98), 'e', 'r',
					' ', (char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(101.0F), 'c', 't', (char) (int) Math.abs(105L), (char) Math.abs(111), 'n',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(111.0),
					(char) Math.abs(101), (char) (int) Math.abs(115.0F), ' ', 'n', (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(101L), 'x', 'c',
					(char) Math.abs(101), (char) Math.abs(101), 'd', (char) Math.abs(32), (char) (int) Math.abs(99L),
					(char) Math.abs(97), (char) (int) Math.abs(110L), 'v', 'a', (char) (int) Math.abs(115L), ' ', 'p',
					(char) (int) Math.abs(111L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108L),
					(char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(105L), 'z', (char) Math.abs(101)}));
			
			List tiles = CanvasDrawer.collectTilesBounded(view.getTileGrid(), view.getSubSectorWidth(), view.getSubSectorHeight(), drawRegion.getMinX2(), drawRegion.getMinY2(), drawRegion.getWidth(), drawRegion.getHeight());
			Set<MapTile> acceptedTiles = new HashSet<MapTile>();

			for (CanvasDrawer.TileSlice<MapTile> tile : (List<CanvasDrawer.TileSlice<MapTile>>) tiles) {
				if (debugExclude != null && debugExclude.contains(tile.value))
					continue;
				if (acceptedTiles.size() >= TileCache.getInstance().getCapacity()) {
					Log.warn(new String(new char[]{'O', 'm', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F), 'i', 'n',
							(char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(115.0F), 'e',
							(char) (int) Math.abs(99L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
							(char) (int) Math.abs(102L), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F),
							'm', ' ', (char) Math.abs(114), 'e', (char) (int) Math.abs(110L), (char) Math.abs(100),
							(char) Math.abs(101), 'r', (char) (int) Math.abs(44L), ' ', (char) Math.abs(97),
							(char) (int) Math.abs(114.0F), (char) Math.abs(101), 'a', ' ',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(99L),
							(char) (int) Math.abs(101L), (char) Math.abs(101), (char) (int) Math.abs(100L),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'p',
							(char) (int) Math.abs(111.0F), (char) Math.abs(111), (char) (int) Math.abs(108L),
							(char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(105L),
							(char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(32.0F)}) + tile.value);
					if (debugExclude == null)
						debugExclude = new HashSet<MapTile>();
					debugExclude.add(tile.value);
				} else
					acceptedTiles.add(tile.value);
			}
		}
		
		List depths = new ArrayList();
		List<PropertyInstance> poles = new ArrayList<PropertyInstance>();
		
		// Only inactive props intersecting the region join the depth list here.
		for (PropSprite prop : view.getSectorData().props) 
			if (drawRegion.intersects(prop.getBounds()) && !prop.isActive())
				depths.add(prop);
		
		// A given self is the only moving object added; positioned objects and power poles are
		// gathered only when both self and qualifiedMove are null.
		if (self != null)
			depths.add(self);
		else if (qualifiedMove == null) {
			for (PositionedObject pos : query.getPositionedObjects())
				if (drawRegion.intersects(pos.getBounds(true)))
					depths.add(pos);
			// The pole's test rectangle starts at the property's image position, plus the
			// property's pole footprint, minus the pole type's own footprint. An image at (100,
			// 200), footprint (10, 20) and type footprint (4, 6) give (106, 214), sized as the
			// pole type's image.
			for (PropertyInstance p : view.getSectorData().properties)
				if (p.getMetadata().powerpoleType != null && drawRegion.intersectsRectangle(p.getProperty().getPositionImageArea().getRoundedX() + p.getMetadata().powerpoleFootprint.getRoundedX() - p.getMetadata().powerpoleType.getFootprint().getRoundedX(),
						p.getProperty().getPositionImageArea().getRoundedY() + p.getMetadata().powerpoleFootprint.getRoundedY() - p.getMetadata().powerpoleType.getFootprint().getRoundedY(),
						p.getMetadata().powerpoleType.getImageArea().getWidth(), p.getMetadata().powerpoleType.getImageArea().getHeight()))
					poles.add(p);
		}
		
		// Sorted by depth so that, in the loop below, index j < i always means a sprite earlier in
		// depth order.
		List<CoverAreaSprite> areaSprites = new ArrayList<CoverAreaSprite>(query.findCoverSprites(drawRegion, true));
		List notHidden = new ArrayList();
		SpriteRenderer.sortByDepth(areaSprites);

		// Cover-area sprites owned by a property leave the depth list; the ones that overlap
		// another owner's area or a drawable are also marked as not hidden
		List<CoverAreaSprite> toRemove = new ArrayList<CoverAreaSprite>();
		for (int i = 0; i < areaSprites.size(); i++) {
			CoverAreaSprite csp = areaSprites.get(i);
			PropertyInstance thisOwner = (PropertyInstance) csp.getCoverArea().getPropertyInstance();
			if (thisOwner == null) continue;
			
			// Compares with earlier sprites only; an earlier sprite without an owner also counts
			// as a different owner, since equals with null is false.
			for (int j = 0; j < i; j++) {
				CoverAreaSprite test = areaSprites.get(j);
				PropertyInstance otherOwner = (PropertyInstance) test.getCoverArea().getPropertyInstance();
				if (!thisOwner.equals(otherOwner)) {
					if (test.getCoverArea().getShape().intersects(csp.getCoverArea().getShape())) {
						notHidden.add(csp);
						break;
					}
				}
			}
			if (!notHidden.contains(csp)) {
				// A sprite not already marked is also kept visible when its shape overlaps the
				// bounding rectangle of any drawable gathered so far.
				for (Object obj : depths) {
					Drawable drawable = (MapInstanceAbstract.MapObject) obj;
					if (csp.getCoverArea().getShape().intersectsRectangle(drawable.getX(), drawable.getY(), drawable.getWidth(), drawable.getHeight())) {
						notHidden.add(csp);
						break;
					}
				}
			}
			
			toRemove.add(csp);
		}
		// Only cover sprites without an owner are left to join the depth list.
		areaSprites.removeAll(toRemove);
		depths.addAll(areaSprites);

		ShapeTileLayer background = MapScreen.getInstance().getBackgroundSprite();
		if (background != null && background.overlapsRect(drawRegion.getMinX2(), drawRegion.getMinY2(), drawRegion.getWidth(), drawRegion.getHeight())) {
			// The background always joins the depth list when it overlaps, but is marked not
			// hidden only for the self or qualifiedMove case.
			if (self != null || qualifiedMove != null)
				notHidden.add(background);
			depths.add(background);
		}
		
		SpriteRenderer.sortByDepth(depths);
		List<PropertyInstance> props = new ArrayList<PropertyInstance>(view.getSectorData().properties);
		SpriteRenderer.sortByDepth(props);
		
		// Properties are walked from last to first and each is inserted at the front, so they end
		// up before all other drawables in their sorted order: sorted A, B, C become A, B, C
		// followed by the rest.
		if (self == null && qualifiedMove == null)
		for (int i = props.size() - 1; i >= 0; i--) {
			PropertyInstance pp = props.get(i);
			if (drawRegion.intersects(pp.getImageBounds()))
				depths.add(0, pp);
		}

		// loadCount starts at the number of drawables, doneCount at zero; both holders are shared
		// by the tasks built below, so their progress counts add up across them.
		ValueHolder<Integer> loadCount = new ValueHolder<Integer>(depths.size()), doneCount = new ValueHolder<Integer>(0);
		Callback sprLayout = new PowerpoleLayoutTask(this, depths, callback, query, drawRegion, poles, debugExclude, doneCount, progress, loadCount, notHidden);

		
		// The full path loads background slices first; MapLoadGate chains the region loader, the
		// image batch loader and the layout task once every slice is done.
		if (self == null && qualifiedMove == null) {
			final CallbackParam finalStep =
					new MapLoadGate(this, new RegionLoader(this, drawRegion, debugExclude, loadCount, doneCount, progress),
					new ImageBatchLoader(this, loadCount, doneCount, progress), sprLayout);
			final Map tilesLinked = new HashMap();

			// The slice type depends on useTilesRenderer, but it is chosen only when the table is
			// first cached.
			if (tileTable == null) {
				String type = !view.getMetadata().useTilesRenderer
						? new String(new char[]{(char) Math.abs(106), (char) (int) Math.abs(112.0F),
						(char) (int) Math.abs(103.0)})
						: new String(new char[]{(char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(103.0)});
				tileTable = view.getBackgroundSlices(type);
			}
			// A region with no background slices is an error, because the completion count below
			// would then never fire.
			final List tiles = CanvasDrawer.collectTilesBounded(tileTable, MapInstanceAbstract.getChunkWidth(), MapInstanceAbstract.getChunkHeight(),
								drawRegion.getMinX2(), drawRegion.getMinY2(), drawRegion.getWidth(), drawRegion.getHeight());
			
			if (tiles.isEmpty()) {
				throw new IllegalArgumentException(new String(new char[]{'N', (char) (int) Math.abs(111.0F),
						(char) Math.abs(32), (char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(112L),
						(char) (int) Math.abs(32.0F), (char) Math.abs(105), (char) (int) Math.abs(109.0F),
						(char) (int) Math.abs(97.0F), 'g', (char) Math.abs(101), (char) Math.abs(115),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o', 'u', (char) Math.abs(110), 'd',
						' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(32), 'a',
						(char) Math.abs(114), 'e', (char) (int) Math.abs(97.0F), ' ', (char) (int) Math.abs(91.0)})
						+ drawRegion + new String(new char[]{(char) (int) Math.abs(93L)}));
			}

			// Counts the image tiles that are done, whether loaded or skipped
			final ValueHolder<Integer> ecount = new ValueHolder<Integer>(0);

			// Each slice increments ecount exactly once: a null slice at once, a slice with no
			// visible map tiles after logging, and a loaded slice when its image arrives.
			// finalStep therefore runs on the last slice, receiving tilesLinked, which maps each
			// loaded slice to the map tiles beneath it.
			for (final CanvasDrawer.TileSlice ti : (List<CanvasDrawer.TileSlice>) tiles) {
				boolean exceptionHandling = false;
				if (ti.value == null) {
					exceptionHandling = true;
					if (++ecount.value >= tiles.size())
						finalStep.perform(tilesLinked);
				}
				
				if (!exceptionHandling) {
					List actualFound = CanvasDrawer.collectTilesBounded(view.getTileGrid(), view.getSubSectorWidth(), view.getSubSectorHeight(),
							drawRegion.getMinX2() + ti.srcX, drawRegion.getMinY2() + ti.srcY, ti.width, ti.height);
					// Map tiles excluded earlier, by the caller or by the capacity cap above, are
					// dropped from the slice's list.
					if (debugExclude != null)
						for (Iterator it = actualFound.iterator(); it.hasNext();)
							if (debugExclude.contains(((CanvasDrawer.TileSlice) it.next()).value))
								it.remove();
					if (actualFound.isEmpty()) {
						Log.info(new String(new char[]{(char) (int) Math.abs(83.0),
								(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) Math.abs(112),
								(char) (int) Math.abs(112.0F), (char) (int) Math.abs(105.0), 'n', 'g', (char) Math.abs(32),
								(char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F),
								(char) (int) Math.abs(32.0), (char) Math.abs(98), 'a', (char) (int) Math.abs(99.0F),
								(char) (int) Math.abs(107.0F), (char) (int) Math.abs(103.0F), 'r', 'o',
								(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(100.0F), ' ', 'i',
								(char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(103L), 'e',
								(char) (int) Math.abs(32.0), '\''}) + (String) ti.value
								+ new String(new char[]{(char) Math.abs(39), ',', (char) Math.abs(32),
								(char) (int) Math.abs(97L), (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0),
								(char) Math.abs(32), (char) Math.abs(115), (char) (int) Math.abs(101.0F),
								(char) Math.abs(99), (char) (int) Math.abs(116L), (char) Math.abs(105), 'o',
								(char) (int) Math.abs(110L), 's', (char) (int) Math.abs(32.0F), (char) Math.abs(101), 'x',
								(char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(117.0F),
								(char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(100.0),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(39.0F)}) + (String) ti.value
								+ new String(new char[]{(char) Math.abs(39)}));
						if (++ecount.value >= tiles.size())
							finalStep.perform(tilesLinked);
					} else {
						tilesLinked.put(ti, actualFound);
						// The loaded bitmap is not used here; the callback only counts the slice
						// as done.
						MapScreen.getGameEngine().getImageManager().loadImage((String) ti.value, new ImageManager.ImageLoadCallback() {	
							
							@Override
							public void onImageLoaded(PlatformBitmap image) {
								ecount.value = ecount.value + 1;
								if (ecount.value >= tiles.size())
									finalStep.perform(tilesLinked);
							}
						});
	
					}
				}
			}
		} else
			sprLayout.perform();
	}
	
	/**
	 * Paints one sprite, placed at (fromX, fromY), onto each map tile canvas it covers inside
	 * drawRegion. Clip areas may carve the painted area on each tile, and occluders are drawn
	 * against it. Tiles in reuse are skipped, and when all covered tiles are in reuse nothing is
	 * drawn and only callback runs.
	 */
	void drawSpriteLayer(Rectangle drawRegion, final MapInstanceAbstract.MapObject sprite,
						 final int fromX, final int fromY,
						 final Collection<MapTile> reuse,
						 final List<ClippedAreaDrawable> clipArea,
						 final boolean clipArearOwnerWhiteList,
						 final List<? extends SpriteRenderer.Occluder> occluders, final Callback callback) {
		int widthSet = sprite.getWidth();
		int heightSet = sprite.getHeight();
		// The sprite's start is clamped into the region and its size cut at both the sprite's and
		// the region's right and bottom edges. Region x 100 to 300 with a 50 px sprite at x 80
		// gives useX 100 and useWidth min(30, 200, 200) = 30.
		final int useX = Math.max(fromX, drawRegion.getMinX2());
		final int useY = Math.max(fromY, drawRegion.getMinY2());
		int useWidth = Math.min(widthSet + fromX - useX, Math.min(
				(drawRegion.getMinX2() + drawRegion.getWidth()) - useX, drawRegion.getWidth()));
		int useHeight = Math.min(heightSet + fromY - useY, Math.min(
				(drawRegion.getMinY2() + drawRegion.getHeight()) - useY, drawRegion.getHeight()));
		
		final List tiles = CanvasDrawer.collectTilesBounded(view.getTileGrid(), view.getSubSectorWidth(), view.getSubSectorHeight(), useX, useY, useWidth, useHeight);
		
		if (!(reuse == null || reuse.isEmpty())) {
			boolean reusable = true;
			for (CanvasDrawer.TileSlice<MapTile> tile : (List<CanvasDrawer.TileSlice<MapTile>>) tiles)
				if (!reuse.contains(tile.value)) {
					reusable = false;
					break;
				}
			if (reusable) {
				if (callback != null)
					callback.perform();
				return;
			}
		}
		
		final Callback drawTask = new Callback() {

			private Position position = new Position(0, 0);
			// Converts a map point into the tile's own coordinates, clamped to the canvas size. It
			// reuses one Position, so each result must be read before the next call, as the loops
			// below do.
			private Position positionOnCanvas(Shape.Point point, CanvasDrawer.TileSlice<MapTile> tiles, ICanvas canvas) {
				position.setIntegerCoordinates(Math.max(0, Math.min(canvas.getWidth(), point.getX()-
						tiles.value.getBounds().getMinX2())),
						Math.max(0, Math.min(canvas.getHeight(),
				point.getY()-tiles.value.getBounds().getMinY2())));
				return position;
			}
			
			@Override
			public void perform() {
				for (CanvasDrawer.TileSlice<MapTile> tile : (List<CanvasDrawer.TileSlice<MapTile>>) tiles) {
					if (reuse != null && reuse.contains(tile.value))
						continue;
					
					ICanvas g = (tile.value).getCanvas();
					
					// How far the clamped start lies inside the sprite; subtracting it places the
					// sprite's own origin rather than the clamped start.
					int ax = useX - fromX, ay = useY - fromY;

					boolean clipped = false;
					
					if (clipArea != null) {
						for (ClippedAreaDrawable csp : clipArea) {
							// With the white-list flag set, clip areas that belong to a property
							// are ignored.
							if (clipArearOwnerWhiteList && csp.getClipArea().getPropertyInstance() != null)
								continue;//only apply if there is no tag
							if ((tile.value.getBounds() == null )||
									!csp.getClipArea().getShape().intersectsRectangle(
								tile.value.getBounds().getMinX2(),
								tile.value.getBounds().getMinY2(),
								tile.value.getBounds().getWidth(),
								tile.value.getBounds().getHeight()))
								continue;
							
							// The first applicable clip area opens one path holding the full
							// canvas rectangle; each area's shape is then added to that same path,
							// traced from its first point and then from its last point backwards,
							// and clip is applied to the whole path once.
							if (!clipped) {
								g.save();
								g.beginPath();
								g.rect(0, 0, g.getWidth(), g.getHeight());
								clipped = true;
							}

							Shape.Point[] fin = csp.getClipArea().getShape().getPoints();
							Position bPoint = positionOnCanvas(fin[0], tile, g);
							g.moveTo(bPoint.getX(), bPoint.getY());
							for (int j = fin.length-1; j >= 0; j--) {
								Position pPoint = positionOnCanvas(fin[j], tile, g);
								g.lineTo(pPoint.getX(), pPoint.getY());
							}
						}
						
						if (clipped) {
							g.clip();
						}
					}
					
					// Position of the sprite's origin on this tile's canvas, derived from where
					// the slice lands and where it starts in the covered range, shifted back by
					// the clamped offset.
					int localX = tile.dstX - tile.srcX - ax;
					int localY = tile.dstY - tile.srcY - ay;
					SpriteRenderer.drawWithOccluders(g, sprite, localX, localY, occluders, new Rectangle(tile.dstX, tile.dstY, tile.width, tile.height));

					if (clipped)
						g.restore();
				}
				// The dirty flag is cleared only after every covered tile has been painted.
				if (sprite instanceof PositionedObject)
					((PositionedObject)sprite).setDirty(false);
				if (callback != null)
					callback.perform();
			}
		};
		
		// Without occluders the sprite loads and draws directly; otherwise every occluder must
		// finish loading before the sprite loads.
		if (occluders == null || occluders.isEmpty())
			sprite.load(drawTask);
		else {
			final SpriteRenderer.Occluder[] occArr = occluders.toArray(new SpriteRenderer.Occluder[0]);
			// Draws the sprite once every occluder has loaded
			Callback occluderTask = new Callback() {
				
				int total = occArr.length, count = 0;
				
				@Override
				public void perform() {
					// With three occluders, the third load triggers the sprite load; the count
					// assumes each occluder reports once.
					if (++count >= total)
						sprite.load(drawTask);
				}
			};
			for (SpriteRenderer.Occluder occ : occArr)
				occ.load(occluderTask);
		}
	}
	
	/**
	 * Draws the city schematic for the whole map, clipped to the accessible area and with the
	 * player marked.
	 */
	void drawMap(ICanvas canvas, Position playerLoc) {
		drawMapModel(canvas, playerLoc, 
				view.getMetadata().mapModel,
				view.getMetadata().getMaxX(),
				view.getMetadata().getMaxY(),
				view.getAccessibleArea());
	}
	
	/**
	 * Paints a schematic of the generated city model scaled to the canvas. In order it paints the
	 * background, the features, the blocks and plots, the streets and cul-de-sacs, the structures
	 * and the player dot. All of that sits inside one save/restore, with the clip taken from when
	 * if drawBorder is set. The quest marker image is drawn after the restore, once it loads.
	 */
	public void drawMapModel(final ICanvas gra, Position playerLoc, MapModel mapModel, int worldWidth, int worldHeight, Shape when) {
		if (gra == null || mapModel == null)
			return;
		
		gra.save();

		
		if (when != null && options.drawBorder) {
			// The clip shape is in world units, so each point is scaled by canvas size over world
			// size.
			float scaleX = (float)(gra.getWidth())/worldWidth;
			float scaleY = (float)(gra.getHeight())/worldHeight;
			
			Shape.Point[] points = when.getPoints();
			gra.beginPath();
			gra.moveTo(points[0].getX()*scaleX, points[0].getY()*scaleY);
			for (int i = 1; i < points.length; i++) 
				gra.lineTo(points[i].getX()*scaleX, points[i].getY()*scaleY);
			gra.closePath();
			gra.clip();
		}
		
		int x = 0 + 0,
				y = 0 + 0;
		// Cells use integer division, so a few pixels may remain unused at the right and bottom
		// edges.
		int cellWidth = (gra.getWidth()-x) / mapModel.blockGrid.length;
		int cellHeight = (gra.getHeight()-y) / mapModel.blockGrid[0].length;
		
		// Plot height is also divided by plotsPerBlockAcross, so blocks are assumed to have the
		// same plot count in both directions.
		int plotWidth = cellWidth / mapModel.plotsPerBlockAcross;
		int plotHeight = cellHeight / mapModel.plotsPerBlockAcross;

		// World positions map to the area the grid actually covers, not the full canvas: a 250 px
		// canvas with 12 columns gives 20 px cells and a 240 px grid, so with a 4800 wide world
		// the scale is 0.05 and world x 2400 lands at canvas x 120.
		float gridScaleX = (float)(mapModel.blockGrid.length * cellWidth) / worldWidth;
		float gridScaleY = (float)(mapModel.blockGrid[0].length * cellHeight) / worldHeight;
		
		Position position = null;
		if (playerLoc != null)
			position = new Position(playerLoc.getX()*gridScaleX + 0f, 0f + playerLoc.getY()*gridScaleY);

		gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), '0', (char) Math.abs(48),
				(char) (int) Math.abs(48.0), '0', '0', (char) (int) Math.abs(48L)}));
		gra.fillRect(0.0, 0.0, gra.getWidth(), gra.getHeight());

         if (this.options.drawGrid) {
        	 this.drawBlockClusters(gra, mapModel, worldWidth, worldHeight);
         }

         //Draw map features
		gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), (char) Math.abs(48), (char) (int) Math.abs(48L), '0',
				(char) (int) Math.abs(48.0), (char) (int) Math.abs(102.0), 'f'}));
		
		for (MapFeature feat : mapModel.mapFeatures) {
			// A feature starts at its block's cell plus its plot offset, and its size in plots is
			// turned into pixels as a fraction of a cell.
			int xFeat = feat.index.x * cellWidth + x + feat.indexPlot.x * plotWidth;
			int yFeat = feat.index.y * cellHeight + y + feat.indexPlot.y * plotHeight;
			
			gra.fillRect(xFeat, yFeat, (int)((float)feat.sizePlotsX / mapModel.plotsPerBlockAcross * cellWidth), (int)((float)feat.sizePlotsY / mapModel.plotsPerBlockAcross * cellHeight));
		}
		gra.setGlobalAlpha(.25);
		gra.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(53.0F), (char) Math.abs(53), '5',
				(char) (int) Math.abs(53.0), '5', (char) (int) Math.abs(53L)}));
		//Draw blocks that are not part of a cluster
         for (int xx = 0; xx < mapModel.blockGrid.length; xx++) {
           for (int yy = 0; yy < mapModel.blockGrid[xx].length; yy++) {
             CityBlock b = mapModel.blockGrid[xx][yy];
             
             // Blocks that belong to a cluster are left out of this translucent fill.
             if (b != null && b.cluster == null) {
            	 int width = cellWidth;
            	 int height = cellHeight;
            	 int offsetX = b.index.x*width;
            	 int offsetY = b.index.y*height;

            	 gra.fillRect(x + offsetX, y + offsetY, width, height);
             }
           }
         }
         gra.setGlobalAlpha(.25);
         for (int xx = 0; xx < mapModel.blockGrid.length; xx++) {
           for (int yy = 0; yy < mapModel.blockGrid[xx].length; yy++) {
             CityBlock b = mapModel.blockGrid[xx][yy];
             
             if (b != null) {
            	 int offsetX = b.index.x*cellWidth;
            	 int offsetY = b.index.y*cellHeight;
            	 
            	 // Every non-empty plot is filled inset by 1 px on each side, leaving gaps between
            	 // neighbours.
            	 for (int xxx = 0; xxx < b.plots.length; xxx++) {
            		 for (int yyy = 0; yyy < b.plots[0].length; yyy++)
            			 if (b.plots[xxx][yyy] != null) {
            				 int drawX = x + offsetX + xxx * plotWidth;
            				 int drawY = y + offsetY + yyy * plotHeight;
            				 
            				 gra.setFillStyle(new String(new char[]{'#', (char) Math.abs(56), (char) (int) Math.abs(56.0F),
            						 (char) (int) Math.abs(56L), '8', (char) (int) Math.abs(56.0),
            						 (char) (int) Math.abs(56.0)}));
                   				
            				 gra.fillRect(drawX + 1, drawY + 1, plotWidth - 2, plotHeight -2);
            			 }
          	       }
            	 
             }
           }
         }
         
         gra.setGlobalAlpha(1.0);
         gra.setStrokeStyle(new String(new char[]{(char) (int) Math.abs(35.0), 'f', (char) Math.abs(102), 'f', 'f',
        		 (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0)}));
         gra.setLineWidth(2.0);

         for (int xx = 0; xx < mapModel.streetGrid.length; xx++) {
           for (int yy = 0; yy < mapModel.streetGrid[xx].length; yy++) {
        	   for (int d = 0; d < mapModel.streetGrid[xx][yy].length; d++) {
        		   StreetSection street = mapModel.streetGrid[xx][yy][d];

        		   if (street != null) {
						// Each street starts at width 2 for its cul-de-sac circle; the street type
						// then widens only the straight line drawn afterwards.
						gra.setLineWidth(2);

        				   int x1 = street.indexNorthOrWest.x*cellWidth + x;
	        				   int y1 = street.indexNorthOrWest.y*cellHeight + y;
	        				   int x2 = street.indexSouthOrEast.x*cellWidth + x;
	        				   int y2 = street.indexSouthOrEast.y*cellHeight + y;
	        				   // Circle radius is half a plot width less 2, but at least 2: a 40
	        				   // px cell with 4 plots gives 10 / 2 − 2 = 3.
	        				   float circleSize = (float)cellWidth / mapModel.plotsPerBlockAcross;
	        				   circleSize /= 2;
	        				   circleSize = Math.max(2, circleSize - 2);
	
	        				   Index culdesac = street.culdesac;
		        				   if (culdesac != null) {
		        					   float cx, cy;
		        					   
		        					   // Direction 0 streets run horizontally: the circle sits
		        					   // above or below the line, and the end nearest the
		        					   // cul-de-sac is pulled inward by (culdesacPlotOffset + 0.5)
		        					   // plots. The assignment also shortens the line drawn below,
		        					   // so it ends at the circle. Other directions do the same
		        					   // vertically.
		        					   if (d == 0) {
		        						   int offset = (int)(plotWidth * (mapModel.culdesacPlotOffset + .5f));
		        						   cy = street.culdesacIsNorthOrWestOfIndex ? y1 - circleSize : y1 + circleSize;
		        						   
	    		        					   if (street.indexNorthOrWest.equals(culdesac)) {
		    		        						   cx = (x1 += offset) + circleSize - 2;
		    		        					   } else {
		    		        						   cx = (x2 -= offset) - circleSize + 2;
		    		        					   }
		        					   } else {
		        						   int offset = (int)(plotHeight * (mapModel.culdesacPlotOffset + .5f));
		        						   cx = street.culdesacIsNorthOrWestOfIndex ? x1 - circleSize : x1 + circleSize;
		        						   
		        						   if (street.indexNorthOrWest.equals(culdesac)) {
		        							   cy = (y1 += offset) + circleSize;
		        						   } else {
		        							   cy = (y2 -= offset) - circleSize;
		        						   }
		        					   }

		        					   gra.beginPath();
			        					   gra.arc(cx, cy, circleSize, 0, Math.PI * 2);
			        					   gra.stroke();
			        					   gra.closePath();
	    	        			   }
	    	        			   
							// Types other than these three keep width 2.
							if (street.type.equals(StreetType.BOULEVARD))
								gra.setLineWidth(6.0);
							else if (street.type.equals(StreetType.AVENUE))
								gra.setLineWidth(4.0);
							else if (street.type.equals(StreetType.STRIPED))
								gra.setLineWidth(3.0);

							gra.beginPath();
								gra.moveTo(x1, y1);
								gra.lineTo(x2, y2);
							gra.stroke();
	    	        			   gra.closePath();
        		   }
        	   }
           }
         }
         gra.setGlobalAlpha(1.0);
         
         for (int xx = 0; xx < mapModel.blockGrid.length; xx++) {
           for (int yy = 0; yy < mapModel.blockGrid[xx].length; yy++) {
             CityBlock b = mapModel.blockGrid[xx][yy];
             
             if (b != null) {
            	 int offsetX = b.index.x*cellWidth;
            	 int offsetY = b.index.y*cellHeight;
            	 
            	 for (int xxx = 0; xxx < b.plots.length; xxx++) {
            		 for (int yyy = 0; yyy < b.plots[0].length; yyy++)
            			 if (b.plots[xxx][yyy] != null && b.plots[xxx][yyy].structure != null) {
									gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(102L),
											(char) (int) Math.abs(102.0F), 'f', (char) (int) Math.abs(102.0),
											(char) (int) Math.abs(48L), (char) (int) Math.abs(48.0)}));
	
									// The player's home overrides the structure colour set just
									// above.
									if (b.plots[xxx][yyy].equals(mapModel.playerHome))
										gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0),
												(char) (int) Math.abs(102.0F), 'f', '0', (char) (int) Math.abs(48L),
												(char) (int) Math.abs(48L), '0'}));
	    	        	 
			    	        		 int drawX = x + offsetX + xxx * plotWidth;
			    	        		 int drawY = y + offsetY + yyy * plotHeight;
			    	        		 
			    	        		 if (b.plots[xxx][yyy].structure instanceof StructureHighrise) {
			    	        			 // A highrise is drawn only from its first plot, as one
			    	        			 // shape spanning its first and second plots, so its other
			    	        			 // plot adds nothing.
			    	        			 if (b.plots[xxx][yyy].structure.plots.get(0).equals(b.plots[xxx][yyy])) {
											 Index secondIndex = b.plots[xxx][yyy].structure.plots.get(1).indexOnBlock;
											 int drawX2 = x + offsetX + secondIndex.x * plotWidth;
											 int drawY2 = y + offsetY + secondIndex.y * plotHeight;
											 int outlineSize = 3;

											 // top holds the larger y (the lower edge on screen)
											 // and bottom the smaller; the outline shape and the
											 // rectangle drawn after it are both shifted up and
											 // left by outlineSize.
											 int left = Math.min(drawX, drawX2) + 1;
											 int right = Math.max(drawX + plotWidth, drawX2 + plotWidth);
											 int top = Math.max(drawY + plotHeight, drawY2 + plotHeight) - 1;
											 int bottom = Math.min(drawY, drawY2);

											 int areaWidth = right - left;
											 int areaHeight = top - bottom;

		    	        					 gra.beginPath();
											 gra.moveTo(left, top);
											 gra.lineTo(left + areaWidth, top);
											 gra.lineTo(left + areaWidth, top - areaHeight);
											 gra.lineTo(left + areaWidth - outlineSize, top - areaHeight - outlineSize);
											 gra.lineTo(left - outlineSize, top - areaHeight - outlineSize);
											 gra.lineTo(left - outlineSize, top - outlineSize);
											 gra.lineTo(left, top);
		    	        					 gra.closePath();
		    	        					 gra.fill();
			        						 
			        						 gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L),
			        								 (char) (int) Math.abs(97.0F), (char) Math.abs(97),
			        								 (char) (int) Math.abs(97.0), (char) (int) Math.abs(97.0), '0',
			        								 (char) (int) Math.abs(48.0)}));
			    	        				 gra.fillRect(left - outlineSize, top - areaHeight - outlineSize, areaWidth, areaHeight);
			    	        			 }
			    	        		 }
			    	        		 else {
									 drawX += 1;
									 drawY += 1;
									 int useWidth = plotWidth - 2;
									 int useHeight = plotHeight - 2;

									 if (b.plots[xxx][yyy].zoning.equals(Zoning.COMMERCIAL_SINGLE)) {
										 gra.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(53.0),
												 (char) Math.abs(53), '5', (char) (int) Math.abs(53.0),
												 (char) (int) Math.abs(102L), (char) Math.abs(102)}));

										if (b.plots[xxx][yyy].structure instanceof StructureCommercialSingle) {
											gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), '9',
													(char) Math.abs(49), (char) (int) Math.abs(53L),
													(char) (int) Math.abs(53.0F), 'f', (char) (int) Math.abs(102L)}));
										}
									} else if (b.plots[xxx][yyy].structure instanceof StructureRowhousesSinglePlot) {
										 gra.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F),
												 (char) Math.abs(97), (char) (int) Math.abs(97.0F),
												 (char) Math.abs(97), (char) (int) Math.abs(97.0F), '0',
												 (char) (int) Math.abs(48L)}));
			    	        					 
									} else if (b.plots[xxx][yyy].structure instanceof StructureRowhousesDoublePlot) {
										 gra.setFillStyle(new String(new char[]{'#', (char) Math.abs(97),
												 (char) (int) Math.abs(97L), (char) (int) Math.abs(97.0),
												 (char) (int) Math.abs(97.0F), (char) (int) Math.abs(48.0),
												 (char) (int) Math.abs(48.0)}));
										 
										 // Multi-plot rowhouses are drawn from their first plot,
										 // so each of their plots repaints the same rectangle.
										 drawX = x + offsetX + b.plots[xxx][yyy].structure.plots.get(0).indexOnBlock.x*plotWidth + 1;
										 drawY = y + offsetY + b.plots[xxx][yyy].structure.plots.get(0).indexOnBlock.y*plotHeight + 1;
	    	        					 
										// EAST or WEST rowhouses extend downward across their
										// plots, others extend rightward: two plots at 10 px give
										// 18 px after the 1 px insets.
										if (b.plots[xxx][yyy].structure.orientation.equals(Orientation.EAST) || b.plots[xxx][yyy].structure.orientation.equals(Orientation.WEST))
											useHeight = plotHeight * b.plots[xxx][yyy].structure.plots.size() - 2;
										else
											 useWidth = plotWidth * b.plots[xxx][yyy].structure.plots.size() - 2;
									 }
									 else if (b.plots[xxx][yyy].structure instanceof StructureRowhousesTriplePlot) {
										 gra.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(97.0),
												 (char) (int) Math.abs(97.0), (char) Math.abs(97),
												 (char) Math.abs(97), (char) Math.abs(48),
												 (char) (int) Math.abs(48.0F)}));
													  
										 drawX = x + offsetX + b.plots[xxx][yyy].structure.plots.get(0).indexOnBlock.x*plotWidth + 1;
										 drawY = y + offsetY + b.plots[xxx][yyy].structure.plots.get(0).indexOnBlock.y*plotHeight + 1;
	    	        					 
										if (b.plots[xxx][yyy].structure.orientation.equals(Orientation.EAST) || b.plots[xxx][yyy].structure.orientation.equals(Orientation.WEST))
											useHeight = plotHeight * b.plots[xxx][yyy].structure.plots.size() - 2;
										else
											 useWidth = plotWidth * b.plots[xxx][yyy].structure.plots.size() - 2;
									 }
	        					 
			    	        		 	gra.fillRect(drawX, drawY, useWidth, useHeight); 
			    	        		 }
	    	        		 }
            		 }
            	 }
             }
         }

		if (position != null) {
			gra.setFillStyle(new String(new char[]{'#', (char) (int) Math.abs(48L), '0', 'f', (char) (int) Math.abs(102.0F),
					(char) Math.abs(48), (char) (int) Math.abs(48.0)}));
			gra.beginPath();
			// The player dot has a fixed 5 px radius, drawn in grid-scaled coordinates.
			gra.arc(position.getX(), position.getY(), 5, 0, Math.PI*2);
			gra.fill();
		}
        // Restored before the marker, so the border clip and any alpha or style changes made above
        // do not apply to it.
        gra.restore();
		
        // The marker needs drawMarker, a screen instance and a current objective, then a known
        // marker position.
        if (options.drawMarker && (MapScreen.getInstance() == null ? null : MapScreen.getInstance().getQuestController().getObjective()) != null) {
        	Position markerLoc = MapScreen.getInstance().getQuestController().getPosition();
        	if (markerLoc != null) {
        		final Position pos = new Position(markerLoc.getX()*gridScaleX + 0f, 0f + markerLoc.getY()*gridScaleY);

        		MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0),
        				(char) Math.abs(120), '/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0),
        				(char) Math.abs(120), (char) (int) Math.abs(95.0), 'u', 'n', 'p',
        				(char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0F), 'e', 'd', '/',
        				(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'p', (char) (int) Math.abs(97L),
        				'c', 'k', 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0),
        				(char) Math.abs(117), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(47L),
        				(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 't', 'e',
        				(char) (int) Math.abs(114.0), (char) Math.abs(102), 'a', 'c', 'e',
        				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(100L), (char) Math.abs(97), 's',
        				(char) (int) Math.abs(104.0), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
        				(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0),
        				'/', (char) (int) Math.abs(106.0), 'o', (char) Math.abs(98), (char) (int) Math.abs(45.0),
        				(char) Math.abs(105), (char) Math.abs(99), (char) Math.abs(111),
        				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(45.0), 'n',
        				(char) (int) Math.abs(111L), 'g', 'l', 'o', (char) Math.abs(119), (char) Math.abs(46),
        				(char) (int) Math.abs(112L), 'n', (char) (int) Math.abs(103.0F)}),
                                new ImageManager.ImageLoadCallback() {
                                    @Override
                                    public void onImageLoaded(PlatformBitmap image) {
                                        // The 26 px marker is centred on the position; the scale
                                        // is given in percent, so a 52 px wide image draws at 50.
                                        final int size = 26;
                                        CanvasDrawer.drawBitmapScaledWithOpacity(image, gra,
                                            pos.getRoundedX() - size/2, pos.getRoundedY() - size/2, 
                                            null, (float)size/image.getWidth()*100.0F, 1.0);
                                    }
                                });
        	}
        }

	}
	
	/**
	 * Defaults draw the border clip and the marker but not the cluster grid.
	 */
	private static class RenderFlags {
		public boolean drawBorder = true,
				drawGrid = false,
				drawMarker = true;
	}
	
}
