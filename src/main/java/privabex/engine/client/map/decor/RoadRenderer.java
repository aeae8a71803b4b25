/*
 * Draws the road layers of one map tile onto a canvas, using the road areas, zebra crossings and
 * sidewalk data in the loaded map's sector metadata. Each public entry point takes a tile
 * rectangle in map coordinates (x1, y1, w1, h1) and an x2offset/y2offset giving where that tile
 * starts in the canvas, and turns them into an offset that drawTileRow subtracts from sprite
 * positions. drawTileRow does most of the work: it repeats a pre-generated sprite Layer along one
 * axis of a road and asks a per-road filter to veto each sprite before drawing it. drawRoadSurface
 * runs the passes in a fixed order through nested callbacks, so later passes paint over earlier
 * ones. State lives across calls: sprite layers are built lazily on first use and reused, and the
 * barrier pass also adds damagable areas to the sector data, once per sprite position.
 */
package privabex.engine.client.map.decor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.AxisSelector;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapArea.ElevationArea;
import privabex.engine.client.domain.map.MapArea.ZebraCrossing;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.map.LoadedMapInstance;
import privabex.engine.client.map.MapAxisUtil;
import privabex.engine.client.map.MapRenderer;
import privabex.engine.client.map.decor.BackgroundGenerator.Layer;
import privabex.engine.client.map.decor.BackgroundGenerator.Layer.Sprite2;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.PlatformPropertyBundle;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.Mapper;

/**
 * Holds one map instance plus its cached textures and layers; every draw method reads road data
 * from that instance at call time, so changes to its sector data show up on the next draw.
 */
public class RoadRenderer {
	
	/**
	 * Sprite layers stay null until the first road that needs them is drawn, then are reused for
	 * every later tile and road, so one generated pattern repeats across the whole map.
	 */
	private Layer sidewalkLayerA;
	private Layer sidewalkLayerB;
	private Layer sidewalkLayerC;
	private Layer sidewalkLayerD;
	private Layer roadMarkingLayer;
	private Layer roadMarkingEdgeLayer;
	private Layer curbLayer;
	private Layer curbEdgeLayer;
	private Layer zebraLayer;
	private Layer shoulderLayerA;
	private Layer shoulderLayerB;
	private Layer shoulderLayerC;
	private Layer shoulderLayerD;

	/**
	 * Keys of the form "minX_minY" for barrier sprites that already registered a damagable area,
	 * so redrawing the same tile does not add the same area again.
	 */
	private Set<String> damagedSpots = new HashSet<String>();
	private final LoadedMapInstance mapInstance;
	/**
	 * Maps each assembled texture path to its bitmap; the shoulder layers are generated from the
	 * whole map.
	 */
	private Map<String, PlatformBitmap> tileTextures;
	private PlatformBitmap sidewalkTextureA;
	private PlatformBitmap sidewalkTextureB;
	private PlatformBitmap curbTexture;
	private PlatformBitmap roadEdgeTexture;
	private PlatformBitmap zebraTexture;
	private PlatformBitmap zebraTextureH;
	private PlatformBitmap zebraTextureV;
	/**
	 * Tile-map description and tiled image used together by MapRenderer.drawTiledTexture for the
	 * asphalt fill.
	 */
	private PlatformPropertyBundle asphaltTile;
	private PlatformBitmap asphaltTileImage;
	
	/**
	 * Takes every texture from the engine's image manager up front, so the draw methods below
	 * never load anything themselves.
	 */
	public RoadRenderer(LoadedMapInstance mapInstance) {
		this.mapInstance = mapInstance;
		
		this.tileTextures = new HashMap<String, PlatformBitmap>();
		// Loads the indexed textures 1 through 27; each key is the base path with the index and
		// extension appended, so index 12 gets its own entry distinct from index 1.
		for (int i = 1;i < 28;i++) {
			String path = new String(new char[] {'/' , 'g' , 'f' , 'x' , '/','g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'l' , 'i' , 't' , 't' , 'e' , 'r' }) + i + new String(new char[] {'.' , 'p' , 'n' , 'g'});
			PlatformBitmap tile = MapScreen.getGameEngine().getImageManager().getReady(path);
			tileTextures.put(path, tile);
		}
		
		sidewalkTextureA = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'a' , 's' , 'p' , 'h' , 'a' , 'l' , 't' , '-' , 'e' , 'd' , 'g' , 'e' , '-' , 'h' , 'o' , 'r' , 'i' , 'z' , 'o' , 'n' , 't' , 'a' , 'l' , '-' , 's' , 'o' , 'u' , 't' , 'h' , '.' , 'p' , 'n' , 'g'}));
		sidewalkTextureB = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'a' , 's' , 'p' , 'h' , 'a' , 'l' , 't' , '-' , 'e' , 'd' , 'g' , 'e' , '-' , 'v' , 'e' , 'r' , 't' , 'i' , 'c' , 'a' , 'l' , '-' , 'w' , 'e' , 's' , 't' , '.' , 'p' , 'n' , 'g'}));
		
		curbTexture = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'c' , 'r' , 'a' , 'c' , 'k' , '0' , '.' , 'p' , 'n' , 'g'}));
		roadEdgeTexture = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'p' , 'a' , 't' , 'c' , 'h' , '1' , '.' , 'p' , 'n' , 'g'}));
		zebraTexture = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'm' , 'a' , 'n' , 'h' , 'o' , 'l' , 'e' , '.' , 'p' , 'n' , 'g'}));
		zebraTextureH = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'z' , 'e' , 'b' , 'r' , 'a' , '_' , 's' , 't' , 'r' , 'i' , 'p' , 'e' , '_' , 'h' , 'o' , 'r' , 'i' , 'z' , 'o' , 'n' , 't' , 'a' , 'l' , '.' , 'p' , 'n' , 'g'}));
		zebraTextureV = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 'r' , 'o' , 'a' , 'd' , 'm' , 'a' , 'r' , 'k' , 'i' , 'n' , 'g' , 's' , '/' , 'z' , 'e' , 'b' , 'r' , 'a' , '_' , 's' , 't' , 'r' , 'i' , 'p' , 'e' , '_' , 'v' , 'e' , 'r' , 't' , 'i' , 'c' , 'a' , 'l' , '.' , 'p' , 'n' , 'g'}));
		
		// The asphalt description and its image are fetched separately but must stay paired,
		// because drawTiledTexture reads tile positions from the first and pixels from the second.
		asphaltTile = MapScreen.getGameEngine().getImageManager().getTileMapAsphalt().getJSON();
		asphaltTileImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[] {'/' , 'g' , 'f' , 'x' , '/' , 'g' , 'f' , 'x' , '_' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '/' , 'u' , 'n' , 'p' , 'a' , 'c' , 'k' , 'e' , 'd' , '-' , 'm' , 'a' , 'p' , 's' , '/' , 't' , 'i' , 'l' , 'e' , 's' , '/'}) + "asphalt-tileimages.jpg");
	}

	/**
	 * Repeats the sprites of one layer along a line through tilesBounds and draws those in range.
	 * With horizontal true the sprites step along y and otherPos is an x position; with false they
	 * step along x and otherPos is a y position. Positions are computed in map coordinates,
	 * checked against the range and the filter, and only then shifted by offset into canvas
	 * coordinates. A filter returning true skips that sprite. Every caller shown passes
	 * exactPosition false, which centres each sprite across the line.
	 */
	static void drawTileRow(Layer layer, Rectangle tilesBounds, ICanvas canvas, Position offset, boolean horizontal, int otherPos, Mapper<Rectangle, Boolean> filter, boolean exactPosition) {
		// The clip rectangle handed to the draw call is the tile bounds moved by the negated
		// rounded offset, the same shift applied to sprite positions below.
		Rectangle boundsActual = new Rectangle(tilesBounds);
		boundsActual.moveTo(-offset.getRoundedX(), -offset.getRoundedY());

		RectangleMutable candidate = new RectangleMutable();
		// Phase of the tile start within one repeat of the layer. For example, a start of 450 with
		// an end position of 200 gives 50.
		int tileOffset = (horizontal ? tilesBounds.getMinY2() : tilesBounds.getMinX2()) % layer.getEndPosition(horizontal);
		// Skips sprites that end at or before the phase, keeping the one just before the first
		// sprite that reaches past it. For example, sprites at 0, 20 and 70, each 20 long, with
		// phase 50 give firstSprite 1, because the sprite at 20 ends at 40 and the one at 70 ends
		// at 90.
		int firstSprite = 0;
		while (firstSprite < layer.sprites.length-1) {
			Sprite2 spr = layer.sprites[firstSprite+1];
			if (spr.position + (horizontal ? spr.getScaledWidth() : spr.getScaledHeight()) > tileOffset) {
				break;
			}
			firstSprite++;
		}
		// The span term appears on both sides of the condition and cancels, so the loop runs while
		// endPosition*cycle < origin + phase. For example, origin 500, phase 50 and end 200 give
		// cycles 0, 1 and 2.
		int cycle = 0;
		while (AxisSelector.selectRectangleSpan(tilesBounds, horizontal) + layer.getEndPosition(horizontal)*cycle - tileOffset < AxisSelector.selectRectangleSpan(tilesBounds, horizontal) + AxisSelector.selectRectangleOrigin(tilesBounds, horizontal)) {
			for (int i = firstSprite;i < layer.sprites.length;i++) {
				Sprite2 s = layer.sprites[i];
				// Places the sprite in repeat number cycle and centres it on its own position by
				// subtracting half its length along the row.
				int posParallel = layer.getEndPosition(horizontal)*(((int) Math.floor(AxisSelector.selectRectangleSpan(tilesBounds, horizontal)/layer.getEndPosition(horizontal)) + cycle)) + s.position - (horizontal ? s.getScaledWidth() : s.getScaledHeight())/2;
				// Places the sprite across the row at the line plus the sprite's own offset,
				// centred unless exactPosition is set.
				int posOrtho = otherPos + s.offset - (exactPosition ? 0 : (horizontal ? s.getScaledHeight() : s.getScaledWidth())/2);
				// Sprites starting beyond the far edge on either axis are skipped without
				// consulting the filter. Because of this, the barrier filter's side effects apply
				// only to in-range sprites.
				boolean outOfRangeStart = posParallel > AxisSelector.selectRectangleSpan(tilesBounds, horizontal) + AxisSelector.selectRectangleOrigin(tilesBounds, horizontal);
				boolean outOfRangeEnd = posOrtho > AxisSelector.selectRectangleOtherSpan(tilesBounds, horizontal) + AxisSelector.selectRectangleExtent(tilesBounds, horizontal);
				if (outOfRangeStart || outOfRangeEnd) {
					continue;
				}
				// The filter gets one reused rectangle holding the sprite's bounds in map
				// coordinates. A filter that keeps the shape beyond the call sees it overwritten
				// by the next sprite.
				if (filter != null) {
					candidate.setBounds(0+(horizontal ? posOrtho : posParallel), 0+(horizontal ? posParallel : posOrtho), s.getScaledHeight(), s.getScaledWidth());
					if (filter.perform(candidate)) {
						continue;
					}
				}
				
				// From here on the positions are in canvas coordinates. The filter above had to
				// run before this shift because road shapes are in map coordinates.
				posParallel -= AxisSelector.selectPositionComponent(offset, horizontal);
				posOrtho -= AxisSelector.selectPositionOtherComponent(offset, horizontal);
				
				double alpha = s.alpha;
				PlatformBitmap tile = s.tile;
				// Scale factors are passed as percentages, so a sprite scale of 1.5 becomes 150.
				CanvasDrawer.drawBitmapScaledFlipped(tile, canvas, 0+(horizontal ? posOrtho : posParallel), 0+(horizontal ? posParallel : posOrtho), boundsActual, s.scaleX*100, s.scaleY*100, alpha, s.flipped, s.foreground);
			}
			cycle++;
			firstSprite = 0;
		}
	}
	
	/**
	 * Fills only the parts of the tile covered by road areas with tiled asphalt, then calls c; c
	 * must not be null.
	 */
	private void drawAsphaltRoads(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		RectangleMutable candidate = new RectangleMutable();
		for (MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			// Road shapes must be Rectangles or the cast throws ClassCastException. After a
			// non-null result, the code reads the overlap from candidate.
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap != null) {
				// The texture source position follows the overlap's distance from the tile corner,
				// so the asphalt pattern lines up across neighbouring road pieces in the same
				// tile.
				int sourceX = candidate.getMinX2()-tilesBounds.getMinX2()+x2offset;
				int sourceY = candidate.getMinY2()-tilesBounds.getMinY2()+y2offset;
				MapRenderer.drawTiledTexture(canvas, candidate.getMinX2(), candidate.getMinY2(), candidate.getWidth(), candidate.getHeight(), sourceX, sourceY, this.asphaltTile, this.asphaltTileImage);
			}
		}
		// Called once after all roads, even when no road touches the tile.
		c.perform();
	}
	
	/**
	 * Unlike drawAsphaltRoads, this fills the whole rectangle regardless of roads and tolerates a
	 * null callback.
	 */
	private void drawAsphaltRect(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		MapRenderer.drawTiledTexture(canvas, x1, y1, w1, h1, x2offset, y2offset, this.asphaltTile, this.asphaltTileImage);
		if (c != null) {
			c.perform();
		}
	}
	
	/**
	 * Draws the curb layer along the centre line of each road that overlaps the tile, clipped to
	 * that overlap, then calls c, which must not be null.
	 */
	final void drawCurbs(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		// Map-to-canvas shift. For example, a tile at x1 512 with x2offset 0 gives 512, so a
		// sprite at map x 530 lands at canvas x 18.
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			// Built on the first overlapping road and kept for all later calls.
			if (this.curbLayer == null) {
				this.curbLayer = BackgroundGenerator.generateRain(this.curbTexture);
			}
			// Only roads at least as tall as wide veto sprites that touch another road; wider
			// roads never veto, so their rows run straight through junctions.
			Mapper<Rectangle, Boolean> collision = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					if (m.getWidth2() < m.getHeight2()) {
						for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
							if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			// A road wider than tall gets a row stepping along x at its vertical middle;
			// otherwise, including square roads, the row steps along y at its horizontal middle.
			if (m.getHeight2() < m.getWidth2()) {
				drawTileRow(this.curbLayer, candidate, canvas, offset, false, m.getY3() + m.getHeight2()/2, collision, false);
			} else {
				drawTileRow(this.curbLayer, candidate, canvas, offset, true, m.getX3() + m.getWidth2()/2, collision, false);
			}
		}
		c.perform();
	}
	
	/**
	 * Draws sidewalk-edge rows only on the sides listed for a road in roadAreasWithNoSidewalk,
	 * then calls c, which must not be null.
	 */
	final void drawSidewalkEdges(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		RectangleMutable expander = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			// The lookup is keyed by the shape's toString(), so the metadata must store keys in
			// exactly that form for a road to match.
			List<PositionAndOrientation> nosw = this.mapInstance.getSectorData().metadataObjects.roadAreasWithNoSidewalk.get(m.getShape().toString());
			expander.copyBounds((Rectangle) m.getShape());
			expander.inflate(10);
			// Roads with no list, or an empty one, get no edges at all.
			if (nosw == null || nosw.isEmpty()) {
				continue;
			}
			// The tile is tested against the road inflated by 10, so edges drawn just outside the
			// road still count as overlapping.
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, expander, candidate);
			if (overlap != null) {
				// All four layers are created together, so checking sidewalkLayerA alone is enough
				// to know the others exist.
				if (sidewalkLayerA == null) {
					sidewalkLayerA = BackgroundGenerator.generateTrail(sidewalkTextureA, false, true, true);
					sidewalkLayerB = BackgroundGenerator.generateTrail(sidewalkTextureA, false, false, false);
					sidewalkLayerC = BackgroundGenerator.generateTrail(sidewalkTextureB, false, false, true);
					sidewalkLayerD = BackgroundGenerator.generateTrail(sidewalkTextureB, true, false, false);
				}
				// Sprites that touch any other road are vetoed, whatever the road's orientation,
				// so edges stop at junctions.
				Mapper<Rectangle, Boolean> collision = new Mapper<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle shape) {
						for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
							if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
								return true;
							}
						}
						return false;
					}
				};
				for (PositionAndOrientation lane : nosw) {
					int mainOffset;
					boolean horizontal;
					Layer spriteSet;
					// Each side picks its line and layer: NORTH and SOUTH step along x at the top
					// or bottom edge, WEST and EAST step along y at the left or right edge. Other
					// orientations are skipped. Each entry draws a row, so a side listed twice is
					// drawn twice.
					if (lane.getOrientation().equals(Orientation.NORTH)) {
						mainOffset = m.getY3();
						horizontal = false;
						spriteSet = sidewalkLayerA;
					} else if (lane.getOrientation().equals(Orientation.SOUTH)) {
						mainOffset = m.getY3()+m.getHeight2();
						horizontal = false;
						spriteSet = sidewalkLayerB;
					} else if (lane.getOrientation().equals(Orientation.WEST)) {
						mainOffset = m.getX3();
						horizontal = true;
						spriteSet = sidewalkLayerC;
					} else if (lane.getOrientation().equals(Orientation.EAST)) {
						// The east line sits 2 past the right edge.
						mainOffset = m.getX3()+m.getWidth2()+2;
						horizontal = true;
						spriteSet = sidewalkLayerD;
					} else {
						continue;
					}
					drawTileRow(spriteSet, candidate, canvas, offset, horizontal, mainOffset, collision, false);
				}
			}
		}
		c.perform();
	}
	
	/**
	 * Draws scattered shoulder sprites along all four edges of each road that overlaps the tile,
	 * then calls c, which must not be null.
	 */
	private void drawShoulders(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			// As with the sidewalk layers, all four are created together, guarded by the first.
			if (shoulderLayerA == null) {
				shoulderLayerA = BackgroundGenerator.generateScatter(tileTextures, false);
				shoulderLayerB = BackgroundGenerator.generateScatter(tileTextures, true);
				shoulderLayerC = BackgroundGenerator.generateDust(tileTextures, false);
				shoulderLayerD = BackgroundGenerator.generateDust(tileTextures, true);
			}
			// For each other road touching the sprite, the sprite is vetoed if that road also
			// meets a copy of the box shifted one box-width outward, or if the side being tested
			// runs across the road's long axis. Otherwise the check continues with the enlarged
			// box, so each further match widens the test area by another 100 on every side.
			Mapper<Rectangle, Boolean> roadClearance = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
						if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
							// Grows the box by 100 on each side. For example, a 20 by 20 box at
							// (100,100) becomes 220 by 220 at (0,0).
							Rectangle expanded = new Rectangle(shape.getMinX2() - 100, shape.getMinY2() - 100, shape.getWidth() + 200, shape.getHeight() + 200);
							// The enlarged box counts as horizontal when it sticks out past the
							// road's left or right edge.
							boolean horizontal = expanded.getMinX2() < m.getX3() || expanded.getMinX2() + expanded.getWidth() > m.getX3() + m.getWidth2();
							// The copy is shifted away from the road's centre: left or right for
							// the horizontal case, up or down otherwise, in both cases by the box
							// width.
							Rectangle nearby = new Rectangle(expanded);
							if (horizontal) {
								nearby.moveTo((expanded.getMinX2() < m.getX3()+m.getWidth2()/2 ? -nearby.getWidth() : nearby.getWidth()), 0);
							} else {
								nearby.moveTo(0, (expanded.getMinY2() < m.getY3()+m.getHeight2()/2 ? -nearby.getWidth() : nearby.getWidth()));
							}
							if (otherRoad.getShape().intersects(nearby) || (horizontal && m.getHeight2() < m.getWidth2()) || (!horizontal && m.getHeight2() > m.getWidth2())) {
								// two roads close or at right angle to the one we're checking
								return true;
							}
							// the remaining roads are checked against the enlarged shape
							shape = expanded;
						}
					}
					return false;
				}
			};
			// On each edge the C or D layer is drawn before the A or B layer, so the latter paints
			// over it. Top and bottom rows step along x, left and right rows along y.
			drawTileRow(shoulderLayerC, candidate, canvas, offset, false, m.getY3(), roadClearance, false);
			drawTileRow(shoulderLayerA, candidate, canvas, offset, false, m.getY3(), roadClearance, false);
			drawTileRow(shoulderLayerD, candidate, canvas, offset, false, m.getY3() + m.getHeight2(), roadClearance, false);
			drawTileRow(shoulderLayerB, candidate, canvas, offset, false, m.getY3() + m.getHeight2(), roadClearance, false);
			drawTileRow(shoulderLayerC, candidate, canvas, offset, true, m.getX3(), roadClearance, false);
			drawTileRow(shoulderLayerA, candidate, canvas, offset, true, m.getX3(), roadClearance, false);
			drawTileRow(shoulderLayerD, candidate, canvas, offset, true, m.getX3() + m.getWidth2(), roadClearance, false);
			drawTileRow(shoulderLayerB, candidate, canvas, offset, true, m.getX3() + m.getWidth2(), roadClearance, false);
		}
		c.perform();
	}
	
	/**
	 * Draws the sprite row built from the zebra texture along each overlapping road's centre line
	 * and registers each drawn sprite's box as a metal damagable area. Calls c at the end, which
	 * must not be null.
	 */
	final void drawMetalBarriers(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			// This pass reuses the field named zebraLayer for its own generated layer.
			if (zebraLayer == null) {
				zebraLayer = BackgroundGenerator.generateClouds(zebraTexture);
			}
			// Vetoes sprites over any zebra crossing and, for roads at least as tall as wide,
			// sprites touching another road. Every sprite that passes also registers a damagable
			// area before the filter returns false.
			Mapper<Rectangle, Boolean> collision = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					for (MapArea zebra : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
						if (zebra.getShape().intersects(shape)) {
							return true;
						}
					}
					if (m.getWidth2() < m.getHeight2()) {
						for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
							if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
								return true;
							}
						}
					}
					// The elevation is looked up at the sprite's centre; with no matching area,
					// null elevation is passed on.
					ElevationArea elevArea = MapMetadata.findElevationArea(mapInstance.getMetadata().customMetadataObjects.elevationAreas, shape.getMinX2()+shape.getWidth()/2, shape.getMinY2()+shape.getHeight()/2);
					// The key uses only the top-left corner, so sprites from different roads at
					// the same corner register once.
					String key = shape.getMinX2() + new String(new char[] {'_'}) + shape.getMinY2();
					// The set lives on this renderer, so redrawing a tile adds nothing new, while
					// a new RoadRenderer for the same map would add the areas again.
					if (!damagedSpots.contains(key)) {
						mapInstance.getSectorData().metadataObjects.damagableAreas.add(MapArea.TerrainTypeArea.TerrainType.METAL.createDamagableArea(shape, elevArea == null ? null : elevArea.getElevationAbsolute()).copyOffset(0, 0, elevArea == null ? null : elevArea.getElevationAbsolute()));
						damagedSpots.add(key);
					}
					return false;
				}
			};
			if (m.getHeight2() < m.getWidth2()) {
				drawTileRow(zebraLayer, candidate, canvas, offset, false, m.getY3() + m.getHeight2()/2, collision, false);
			} else {
				drawTileRow(zebraLayer, candidate, canvas, offset, true, m.getX3() + m.getWidth2()/2, collision, false);
			}
		}
		c.perform();
	}
	
	/**
	 * Same row placement and zebra and junction veto as the barrier pass, using the layer
	 * generated from the road edge texture, with no side effects. Calls c at the end, which must
	 * not be null.
	 */
	final void drawRoadEdges(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			if (curbEdgeLayer == null) {
				curbEdgeLayer = BackgroundGenerator.generateLeaves(roadEdgeTexture);
			}
			Mapper<Rectangle, Boolean> collision = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					for (MapArea zebra : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
						if (zebra.getShape().intersects(shape)) {
							return true;
						}
					}
					if (m.getWidth2() < m.getHeight2()) {
						for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
							if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
								return true;
							}
						}
					}
					return false;
				}
			};
			if (m.getHeight2() < m.getWidth2()) {
				drawTileRow(curbEdgeLayer, candidate, canvas, offset, false, m.getY3() + m.getHeight2()/2, collision, false);
			} else {
				drawTileRow(curbEdgeLayer, candidate, canvas, offset, true, m.getX3() + m.getWidth2()/2, collision, false);
			}
		}
		c.perform();
	}
	
	/**
	 * Takes no callback and returns when done; drawRoadSurface relies on this and continues
	 * straight after the call.
	 */
	final void drawRoadMarkings(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		final Position offset = new Position(x1-x2offset, y1-y2offset);
		RectangleMutable candidate = new RectangleMutable();
		for (final MapArea m : this.mapInstance.getSectorData().metadataObjects.roadAreas) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) m.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			if (roadMarkingLayer == null) {
				roadMarkingLayer = BackgroundGenerator.generateStreamers();
			}
			// Like the shoulder clearance check but without enlarging the box, so only the first
			// road that triggers a veto matters; a sprite touching roads without triggering one is
			// kept.
			Mapper<Rectangle, Boolean> roadClearance = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
						if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
							// Horizontal when the sprite box extends past the road's left or right
							// edge.
							boolean horizontal = shape.getMinX2() < m.getX3() || shape.getMinX2() + shape.getWidth() > m.getX3() + m.getWidth2();
							Rectangle nearby = new Rectangle(shape);
							if (horizontal) {
								nearby.moveTo((shape.getMinX2() < m.getX3()+m.getWidth2()/2 ? -nearby.getWidth() : nearby.getWidth()), 0);
							} else {
								nearby.moveTo(0, (shape.getMinY2() < m.getY3()+m.getHeight2()/2 ? -nearby.getWidth() : nearby.getWidth()));
							}
							if (otherRoad.getShape().intersects(nearby) || (horizontal && m.getHeight2() < m.getWidth2()) || (!horizontal && m.getHeight2() > m.getWidth2())) {
								// two roads close or at right angle to the one we're checking
								return true;
							}
						}
					}
					return false;
				}
			};
			// The marking layer is drawn on all four edges, top and bottom stepping along x, left
			// and right along y, then the centre line is drawn on top.
			drawTileRow(roadMarkingLayer, candidate, canvas, offset, false, m.getY3(), roadClearance, false);
			drawTileRow(roadMarkingLayer, candidate, canvas, offset, false, m.getY3() + m.getHeight2(), roadClearance, false);
			drawTileRow(roadMarkingLayer, candidate, canvas, offset, true, m.getX3(), roadClearance, false);
			drawTileRow(roadMarkingLayer, candidate, canvas, offset, true, m.getX3() + m.getWidth2(), roadClearance, false);
			if (roadMarkingEdgeLayer == null) {
				roadMarkingEdgeLayer = BackgroundGenerator.generateSmoke();
			}
			// Unlike the curb and edge filters, this vetoes contact with other roads for roads of
			// any orientation.
			Mapper<Rectangle, Boolean> collision = new Mapper<Rectangle, Boolean>() {
				@Override
				public Boolean perform(Rectangle shape) {
					for (MapArea otherRoad : mapInstance.getSectorData().metadataObjects.roadAreas) {
						if (!otherRoad.equals(m) && otherRoad.getShape().intersects(shape)) {
							return true;
						}
					}
					return false;
				}
			};
			// Same centre-line choice as drawCurbs: wider-than-tall roads step along x, others
			// along y.
			if (m.getHeight2() < m.getWidth2()) {
				drawTileRow(roadMarkingEdgeLayer, candidate, canvas, offset, false, m.getY3() + m.getHeight2()/2, collision, false);
			} else {
				drawTileRow(roadMarkingEdgeLayer, candidate, canvas, offset, true, m.getX3() + m.getWidth2()/2, collision, false);
			}
		}
	}
	
	/**
	 * Draws evenly spaced stripes across each zebra crossing that overlaps the tile, each
	 * stretched over the crossing's size along one axis and clipped to the overlap. Calls c at the
	 * end, which must not be null.
	 */
	final void drawZebraCrossings(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, Callback c) {
		Rectangle tilesBounds = new Rectangle(x1, y1, w1, h1);
		RectangleMutable candidate = new RectangleMutable();
		for (final ZebraCrossing crossing : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
			Rectangle overlap = RectangleUtil.rectangleIntersection(tilesBounds, (Rectangle) crossing.getShape(), candidate);
			if (overlap == null) {
				continue;
			}
			PlatformBitmap texture;
			int offsetA;
			int offsetB;
			// Vertical crossings pack stripes tighter: the padding becomes (int)(30*0.88) = 26
			// instead of 30.
			float compressFactor = 0.88f;
			int padding = 30;
			// The two offsets are swapped with the orientation so the same axis arithmetic below
			// serves both cases.
			if (crossing.isVertical()) {
				texture = this.zebraTextureH;
				padding = (int) (30 * compressFactor);
				offsetA = x1-x2offset;
				offsetB = y1-y2offset;
			} else {
				texture = this.zebraTextureV;
				offsetA = y1-y2offset;
				offsetB = x1-x2offset;
			}
			boolean horizontal = !crossing.isVertical();
			// Counts how many stripe-plus-padding slots fit. For example, an extent of 300 with a
			// stripe 40 wide and padding 30 fits 300/70 = 4 stripes.
			int count = AxisSelector.selectAreaExtent(crossing, horizontal)/(MapAxisUtil.pickOtherDimension(texture, horizontal)+padding);
			// Leftover space, counting only half the padding per stripe. For the example above,
			// (300 - 55*4)/2 = 40, and half of that, 20, is added before the first stripe.
			int spacer = (AxisSelector.selectAreaExtent(crossing, horizontal)-(MapAxisUtil.pickOtherDimension(texture, horizontal)+padding/2)*count)/2;
			// The seed depends only on the crossing's position, so crossings whose x and y sum to
			// the same value share one seed.
			SeededRandom randomNumbers = new SeededRandom(crossing.getX3()+crossing.getY3());
			for (int i = 0;i < count;i++) {
				int posX = AxisSelector.selectAreaBoundary(crossing, horizontal) - offsetA;
				int posY = AxisSelector.selectAreaOtherBoundary(crossing, horizontal) - offsetB+spacer/2 + (MapAxisUtil.pickOtherDimension(texture, horizontal)+padding)*i;
				PlatformBitmap tex = texture;
				Rectangle region = new Rectangle(candidate);
				region.moveTo(horizontal ? -offsetB : -offsetA, horizontal ? -offsetA : -offsetB);
				// Scale in percent that stretches the texture to the crossing's size on that axis.
				// For example, 120 over a 60 pixel texture gives 200. The cast to double keeps the
				// fraction.
				double factor = (double) AxisSelector.selectAreaOrigin(crossing, horizontal)/MapAxisUtil.pickDimension(tex, horizontal)*100;
				// Each stripe gets its own opacity from the seeded sequence, offset from a base of
				// 0.2.
				double alpha = 0.2 + randomNumbers.next()*0.2;
				CanvasDrawer.drawBitmapScaledXY(tex, canvas, horizontal ? posY : posX, horizontal ? posX : posY, region, factor, 100.0, alpha);
			}
		}
		c.perform();
	}
	
	/**
	 * drawShoulders calls its callback without a null check, so this wrapper is what lets callers
	 * pass null.
	 */
	public void drawShouldersChained(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, final Callback c) {
		this.drawShoulders(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
			@Override
			public void perform() {
				if (c != null) {
					c.perform();
				}
			}
		});
	}
	
	/**
	 * Public wrapper for the plain asphalt fill; a null callback is allowed here.
	 */
	public void drawAsphalt(ICanvas canvas, final int x1, final int y1, final int w1, final int h1, int x2offset, int y2offset, final Callback c) {
		drawAsphaltRect(canvas, x1, y1, w1, h1, x2offset, y2offset, c);
	}
	
	/**
	 * Runs the road passes in a fixed order: asphalt, markings, sidewalk edges, zebra stripes,
	 * curbs, road edges and barriers. Later passes paint over earlier ones. The parameters are
	 * final so the nested callbacks can capture them, and c is called at the end, so it must not
	 * be null.
	 */
	public void drawRoadSurface(final ICanvas canvas, final int x1, final int y1, final int w1, final int h1, final int x2offset, final int y2offset, final Callback c) {
		this.drawAsphaltRoads(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
			@Override
			public void perform() {
				// Runs synchronously with no callback, so the sidewalk pass that follows always
				// draws on top of it.
				drawRoadMarkings(canvas, x1, y1, w1, h1, x2offset, y2offset);
				drawSidewalkEdges(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
					@Override
					public void perform() {
						drawZebraCrossings(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
							@Override
							public void perform() {
								drawCurbs(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
									@Override
									public void perform() {
										drawRoadEdges(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
											@Override
											public void perform() {
												drawMetalBarriers(canvas, x1, y1, w1, h1, x2offset, y2offset, new Callback() {
													@Override
													public void perform() {
														c.perform();
													}
												});
											}
										});
									}
								});
							}
						});
					}
				});
			}
		});
	}
}
