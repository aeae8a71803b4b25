/*
 * Paints a sector's streets onto a canvas: asphalt tiles, edge and centre markings, sidewalk
 * edges, zebra crossings, patches, manholes and litter. Each layer method walks the road (or
 * crossing) rectangles in the map instance's sector metadata and clips each one to the requested
 * area. Most layers then call the static drawBrushPattern, which repeats a BrushPattern along one
 * axis and drops placements that a per-road isBlocked predicate rejects. Patterns are built lazily
 * on first use and cached in fields, and the images they use are fetched in the constructor.
 * renderAll runs the layers in a fixed order through nested callbacks, while drawBaseLayer and
 * drawStreetLayer each paint a single layer.
 */
package privabex.engine.client.map.rendering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.MapAreaUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.map.MapImageUtil;
import privabex.engine.client.map.MapInstance;
import privabex.engine.client.map.MapRenderer;
import privabex.engine.client.map.rendering.BrushPatterns.BrushPattern;
import privabex.engine.client.map.rendering.BrushPatterns.BrushPattern.Brush;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.JsonNode;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;

/**
 * Holds one MapInstance, and its cached patterns and registered manhole keys last as long as the
 * renderer does.
 */
public class StreetRenderer {

	/**
	 * Repeats pattern along one axis across area and draws every brush that passes the bounds
	 * check and is not rejected by isBlocked. With rotate false the pattern runs along X; with
	 * rotate true the axes are swapped so it runs along Y. brushOffsetFn2 is the cross-axis map
	 * coordinate of the line the brushes sit on. canvasOffset is the map point that maps to canvas
	 * origin. A null isBlocked disables blocking. With absolutePlacement false each brush is
	 * centred on the line instead of starting at it.
	 */
	static void drawBrushPattern(BrushPattern pattern, Rectangle area, ICanvas canvas,
	                                     Position canvasOffset, boolean rotate,
	                                     int brushOffsetFn2,
	                                     Transformer<Rectangle, Boolean> isBlocked,
	                                     boolean absolutePlacement) {
		// Moves the clip rectangle from map coordinates into canvas coordinates by subtracting the
		// map point at canvas origin.
		Rectangle relativeArea = new Rectangle(area);
		relativeArea.offset(-canvasOffset.getX(), -canvasOffset.getY()); // placing on sector

		RectangleMutable placement = new RectangleMutable();

		// Gives where the area starts inside one pattern repetition. For example, an area starting
		// at 250 with a pattern length of 100 gives 50.
		int offsetY = ((rotate ? area.getY() : area.getX()) % pattern.getPatternLength(rotate));

		// skip the brushes that end before the area's start within the first pattern repetition
		int brush = 0;
		// Uses offsetY 50 and brushes at offsets 0, 20 and 60, each 10 long. The check passes for
		// brush 1 (20 + 10 = 30 ≤ 50) but fails for brush 2 (70 > 50), so drawing starts at brush
		// 1. This skip applies only to the first repetition.
		while (brush < pattern.brushPositions.length - 1
				&& pattern.brushPositions[brush + 1].offset1 + (rotate ? pattern.brushPositions[brush + 1].getHeight() :
				pattern.brushPositions[brush + 1].getWidth()) <= offsetY) {
			brush++;
		}

		// Cancelling the start on both sides leaves patternLength * patternCount - offsetY <
		// length. For a length of 120, a pattern length of 100 and offsetY 50, counts 0 (-50) and
		// 1 (50) run, and count 2 (150) stops.
		for (int patternCount = 0; MapAreaUtil.getStart(area, rotate) + pattern.getPatternLength(rotate) * patternCount
				- offsetY
				< MapAreaUtil.getStart(area, rotate) + MapAreaUtil.getLength(area, rotate); patternCount++) {
			// Draws the brushes of one repetition in order. brush must advance on every path, or
			// this loop never ends.
			while (brush < pattern.brushPositions.length) {

				final Brush tile = pattern.brushPositions[brush];
				// Aligns to the repetition that contains the area's start, then adds the brush
				// offset and subtracts half its length. For example, a start of 250 with a length
				// of 100 gives base 200, so a brush at offset 20 that is 10 long lands at 215.
				int ypos = ((int) Math.floor(MapAreaUtil.getStart(area, rotate) / pattern.getPatternLength(rotate))
						+ patternCount) * pattern.getPatternLength(rotate)
						+ tile.offset1 - (rotate ? tile.getHeight() / 2 : tile.getWidth() / 2);
				// Subtracting half the brush's cross size centres it on the line. The cross size
				// is the height when the pattern runs along X and the width when it runs along Y.
				int xpos = brushOffsetFn2 + tile.offset2
						- (absolutePlacement ? 0 : (!rotate ? tile.getHeight() / 2 : tile.getWidth() / 2));

				// Tests only the far edges of the area on both axes. A brush before the start is
				// passed on together with the clip rectangle.
				if (ypos <= MapAreaUtil.getStart(area, rotate) + MapAreaUtil.getLength(area, rotate)
						&& xpos <= MapAreaUtil.getCrossStart(area, rotate) + MapAreaUtil.getCrossLength(area, rotate)) {
					if (isBlocked != null) {
						// Builds the brush rectangle in map coordinates, with the along and cross
						// values swapped back to x/y when rotated. The same mutable rectangle is
						// reused for every brush.
						placement.setBounds(rotate ? xpos : ypos, rotate ? ypos : xpos,
								tile.getWidth(), tile.getHeight());
						if (isBlocked.perform(placement)) {
							// Increments before continue so that a blocked brush is skipped rather
							// than retested forever.
							brush++;
							continue;
						}
					}

					// Turns the map positions into canvas positions, still in along/cross order,
					// and swaps them back for the draw call below.
					int drawX = (ypos - MapAreaUtil.getCoordinate(canvasOffset, rotate));
					int drawY = (xpos - MapAreaUtil.getCrossCoordinate(canvasOffset, rotate));
					double opacity = tile.opacity;
					PlatformBitmap image = tile.image;
					// Passes the tile's scale factors multiplied by 100.
					ICanvasUtil
							.drawSourceTransformedFull(image, canvas, rotate ? drawY : drawX, (rotate ? drawX : drawY),
									relativeArea, tile.scaleX * 100, tile.scaleY * 100, opacity,
									tile.flipX, tile.flipY);
				}
				brush++;
			}
			// Every repetition after the first begins again at the first brush.
			brush = 0;
		}
	}

	/**
	 * Built together on the first sidewalk that is drawn, so a null north pattern means all four
	 * are null.
	 */
	private BrushPattern northSidewalkPattern;
	private BrushPattern southSidewalkPattern;
	private BrushPattern westSidewalkPattern;
	private BrushPattern eastSidewalkPattern;

	/**
	 * Used by drawCracks: the first runs along the four road edges and the second along the centre
	 * line.
	 */
	private BrushPattern markingPattern;
	private BrushPattern secondMarkingPattern;

	/**
	 * Built from crackImage but drawn by drawRoadEdges along road centre lines. patchPattern and
	 * manholePattern are drawn by drawPatches and drawManholes.
	 */
	private BrushPattern crackPattern;
	private BrushPattern patchPattern;
	private BrushPattern manholePattern;

	/**
	 * Litter patterns for drawLitter: A and B scatter patterns, C and D stripe patterns. Each pair
	 * differs only in a boolean flag.
	 */
	private BrushPattern litterPatternA;
	private BrushPattern litterPatternB;
	private BrushPattern litterPatternC;
	private BrushPattern litterPatternD;

	/**
	 * Keys of the form "x_y" for manhole placements already added as damagable areas. The set is
	 * never cleared, so redrawing the same area adds no duplicates.
	 */
	private Set<String> placedDamageKeys = new HashSet<>();

	private final MapInstance mapInstance;

	/**
	 * Fetches every bitmap and the asphalt tile map once, so the draw methods only read fields.
	 */
	public StreetRenderer(MapInstance mapInstance) {
		this.mapInstance = mapInstance;
		litterImages = new HashMap<>();
		// Runs i from 1 to 27, so it loads 27 litter images keyed by their own path.
		for (int i = 1; i < 28; i++)
			litterImages.put("/gfx/maps/roadmarkings/litter" + i + ".png",
					PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/maps/roadmarkings/litter" + i + ".png"));

		asphaltEdgeHorizontalImage = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/maps/roadmarkings/asphalt-edge-horizontal-south.png");
		asphaltEdgeVerticalImage = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/maps/roadmarkings/asphalt-edge-vertical-west.png");
		crackImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/maps/roadmarkings/crack0.png");
		patchImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/maps/roadmarkings/patch1.png");
		manholeImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/maps/roadmarkings/manhole.png");
		zebraStripeHorizontalImage = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/maps/roadmarkings/zebra_stripe_horizontal.png");
		zebraStripeVerticalImage = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/maps/roadmarkings/zebra_stripe_vertical.png");

		// The asphalt tile map JSON and its tile image are passed together to
		// MapRenderer.drawTiles by both asphalt methods.
		asphaltTileMap = PrivabexEngineCore.getPlatform().getImageManager().getTileMapAsphalt().getJSON();
		asphaltTileImage = PrivabexEngineCore.getPlatform().getImageManager()
				.getReady("/gfx/maps/tiles/asphalt-tileimages.jpg");
	}

	private Map<String, PlatformBitmap> litterImages;
	private PlatformBitmap asphaltEdgeHorizontalImage;
	private PlatformBitmap asphaltEdgeVerticalImage;
	private PlatformBitmap crackImage;
	private PlatformBitmap patchImage;
	private PlatformBitmap manholeImage;
	private PlatformBitmap zebraStripeHorizontalImage;
	private PlatformBitmap zebraStripeVerticalImage;

	private JsonNode asphaltTileMap;
	private PlatformBitmap asphaltTileImage;

	/**
	 * Paints asphalt tiles only where a road rectangle overlaps the requested area. Each road is
	 * handled separately, so overlapping roads paint their shared part twice.
	 */
	private void drawAsphaltRoads(final ICanvas canvas, final int x, final int y, final int width, final int height, final int canvasOffsetX,
								  final int canvasOffsetY, final VoidCallback onLoad) {

		Rectangle areaToDraw = new Rectangle(x, y, width, height);

		RectangleMutable intersection = new RectangleMutable();
		for (MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {
				// Puts map point (x, y) at canvas (canvasOffsetX, canvasOffsetY), the same mapping
				// drawingOffset gives elsewhere. For example, with x 500 and canvasOffsetX 20, map
				// x 530 draws at 50.
				int drawX = intersection.getX() - areaToDraw.getX() + canvasOffsetX;
				int drawY = intersection.getY() - areaToDraw.getY() + canvasOffsetY;
				MapRenderer.drawTiles(canvas, intersection.getX(), intersection.getY(), intersection.getWidth(),
						intersection.getHeight(), drawX, drawY, asphaltTileMap, asphaltTileImage);
			}
		}

		// The callback runs synchronously once every road is drawn.
		onLoad.perform();
	}

	/**
	 * Tiles asphalt over the whole requested area whether or not there are roads. Unlike the other
	 * layers, it tolerates a null onLoad.
	 */
	private void drawAsphaltBase(final ICanvas canvas, final int x, final int y, final int width, final int height,
								 final int canvasOffsetX, final int canvasOffsetY, final VoidCallback onLoad) {

		MapRenderer.drawTiles(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, asphaltTileMap,
				asphaltTileImage);
		if (onLoad != null)
			onLoad.perform();
	}

	/**
	 * Draws one crack pattern line along each road's centre.
	 */
	final void drawRoadEdges(final ICanvas canvas, final int x, final int y, final int width, final int height,
							 final int canvasOffsetX, final int canvasOffsetY, final VoidCallback onLoad) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		// The map point that lands on canvas origin, which drawBrushPattern subtracts from map
		// positions.
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		RectangleMutable intersection = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {

				if (crackPattern == null) {
					crackPattern = BrushPatterns.createFadingPattern(crackImage);
				}

				// Blocks placements only on vertical roads, and only where they touch another
				// road. As a result, a horizontal road's pattern runs straight through junctions
				// while a vertical road's pattern stops at them.
				Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {

						if (roadArea.getShapeWidth() < roadArea.getShapeHeight()) {
							for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
									.roadAreas) {
								if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
									return true;
								}
							}
						}

						return false;
					}
				};

				int yValue;
				// Roads wider than tall run along X at their centre Y. All others, including
				// squares, run along Y at their centre X.
				if (roadArea.getShapeHeight() < roadArea.getShapeWidth()) {
					yValue = roadArea.getShapeY() + roadArea.getShapeHeight() / 2;
					drawBrushPattern(crackPattern, intersection, canvas, drawingOffset, false,
							yValue, isBlocked, false);
				} else {
					yValue = roadArea.getShapeX() + roadArea.getShapeWidth() / 2;
					drawBrushPattern(crackPattern, intersection, canvas, drawingOffset, true, yValue,
							isBlocked, false);
				}
			}
		}
		onLoad.perform();
	}

	/**
	 * Draws an asphalt edge pattern along each side listed for a road in roadAreasWithNoSidewalk.
	 * Roads without a non-empty entry get nothing.
	 */
	final void drawSidewalks(final ICanvas canvas, final int x, final int y, final int width, final int height,
							 final int canvasOffsetX, final int canvasOffsetY, final VoidCallback onLoad) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		final RectangleMutable intersection = new RectangleMutable();
		final RectangleMutable inflatedRoad = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			// The map is keyed by the road shape's toString, so a key must match that string
			// exactly.
			final List<PositionAndOrientation> noSidewalk = mapInstance.getSectorData().metadataObjects.roadAreasWithNoSidewalk
					.get(roadArea.getShape().toString());

			// The road is grown by 10 before clipping, so edges lying just outside the road still
			// fall inside the clip.
			inflatedRoad.copyFrom((Rectangle) roadArea.getShape());
			inflatedRoad.inflate(10);

			if (noSidewalk != null && !noSidewalk.isEmpty() && RectangleUtil.intersect(areaToDraw,
					inflatedRoad, intersection) != null) {

				// The four patterns differ in image and the three flags passed to
				// createProgressivePattern: the horizontal image is used for north and south, and
				// the vertical image for west and east.
				if (northSidewalkPattern == null) {
					northSidewalkPattern = BrushPatterns
							.createProgressivePattern(asphaltEdgeHorizontalImage, false, true, true);
					southSidewalkPattern = BrushPatterns
							.createProgressivePattern(asphaltEdgeHorizontalImage, false, false, false);
					westSidewalkPattern = BrushPatterns
							.createProgressivePattern(asphaltEdgeVerticalImage, false, false, true);
					eastSidewalkPattern = BrushPatterns
							.createProgressivePattern(asphaltEdgeVerticalImage, true, false, false);
				}
				// Any other road touching the placement blocks it, whatever this road's
				// orientation.
				final Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
								.roadAreas) {
							if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
								return true;
							}
						}
						return false;
					}
				};

				int yValue;

				// North and south use the road's top and bottom Y along X. West and east use its
				// left and right X along Y. East adds an extra 2 past the right edge.
				for (PositionAndOrientation direction : noSidewalk) {
					if (direction.getOrientation().equals(Orientation.NORTH)) {
						yValue = roadArea.getShapeY();
						drawBrushPattern(northSidewalkPattern, intersection, canvas, drawingOffset,
								false, yValue, isBlocked, false);
					} else if (direction.getOrientation().equals(Orientation.SOUTH)) {
						yValue = roadArea.getShapeY() + roadArea.getShapeHeight();
						drawBrushPattern(southSidewalkPattern, intersection, canvas, drawingOffset,
								false, yValue, isBlocked, false);
					} else if (direction.getOrientation().equals(Orientation.WEST)) {
						yValue = roadArea.getShapeX();
						drawBrushPattern(westSidewalkPattern, intersection, canvas, drawingOffset, true,
								yValue, isBlocked, false);
					} else if (direction.getOrientation().equals(Orientation.EAST)) {
						yValue = roadArea.getShapeX() + roadArea.getShapeWidth() + 2;
						drawBrushPattern(eastSidewalkPattern, intersection, canvas, drawingOffset, true,
								yValue, isBlocked, false);
					}
				}
			}
		}
		onLoad.perform();
	}

	/**
	 * Scatters litter along all four edges of every road that overlaps the area. Near junctions,
	 * placement is decided by the predicate below.
	 */
	private void drawLitter(final ICanvas canvas, final int x, final int y, final int width, final int height,
							final int canvasOffsetX, final int canvasOffsetY, final VoidCallback onLoad) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		final RectangleMutable intersection = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {

				// Builds all four litter patterns at once from the same image map.
				if (litterPatternA == null) {
					litterPatternA = BrushPatterns.createMapScatterPattern(litterImages, false);
					litterPatternB = BrushPatterns.createMapScatterPattern(litterImages, true);
					litterPatternC = BrushPatterns.createMapStripePattern(litterImages, false);
					litterPatternD = BrushPatterns.createMapStripePattern(litterImages, true);
				}
				// Runs only when a placement touches another road, and then decides whether the
				// junction is one-sided. Rejection returns true. Acceptance goes on to the next
				// road with a grown rectangle.
				Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
								.roadAreas) {
							if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
								// Grows the placement by 100 on every side. For example, (500,
								// 300, 20, 20) becomes (400, 200, 220, 220).
								Rectangle next = new Rectangle(placement.getX() - 100, placement.getY() - 100,
										placement.getWidth() + 200, placement.getHeight() + 200);

								// Horizontal means the grown rectangle leaves this road's X range.
								// With a road spanning X 480 to 540, x 400 < 480 makes it
								// horizontal.
								boolean horizontal = next.getX() < roadArea.getShapeX()
										|| next.getX()
										+ next.getWidth() > roadArea
										.getShapeX() + roadArea.getShapeWidth();

								// Shifts a copy one full width toward the nearer end of the road.
								// In the example, 400 < 510 moves it left by 220 to x 180. The
								// vertical shift also uses the width.
								Rectangle same = new Rectangle(next);
								if (horizontal) {
									if (next.getX() < roadArea.getShapeX() + roadArea.getShapeWidth() / 2) {
										same.offset(-same.getWidth(), 0);
									} else {
										same.offset(same.getWidth(), 0);
									}
								} else {
									if (next.getY() < roadArea.getShapeY() + roadArea.getShapeHeight() / 2) {
										same.offset(0, -same.getWidth());
									} else {
										same.offset(0, same.getWidth());
									}
								}

								// Accepts only if the other road misses the shifted copy, and the
								// overflow direction suits the road's shape. X overflow needs
								// height ≥ width, and Y overflow needs height ≤ width.
								if (!road.getShape().intersects(same) && (!horizontal ||
										roadArea.getShapeHeight() >= roadArea.getShapeWidth()) && (horizontal || roadArea.getShapeHeight() <= roadArea.getShapeWidth())) {
									// Reassigning the parameter changes only what later roads are
									// tested against. The rectangle that drawBrushPattern draws
									// keeps its original size.
									placement = next;
								} else {
									return true;
								}
							}
						}

						return false;
					}
				};

				int yValue;

				// Top and left edges use C then A, and bottom and right edges use D then B. Each
				// edge is drawn both along X and along Y.
				yValue = roadArea.getShapeY();
				drawBrushPattern(litterPatternC, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				drawBrushPattern(litterPatternA, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeY() + roadArea.getShapeHeight();
				drawBrushPattern(litterPatternD, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				drawBrushPattern(litterPatternB, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeX();
				drawBrushPattern(litterPatternC, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);
				drawBrushPattern(litterPatternA, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeX() + roadArea.getShapeWidth();
				drawBrushPattern(litterPatternD, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);
				drawBrushPattern(litterPatternB, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);
			}
		}
		onLoad.perform();
	}

	/**
	 * Draws manholes along each road's centre line. Each placement that is not blocked is also
	 * registered as a metal damagable area in the sector metadata.
	 */
	final void drawManholes(final ICanvas canvas, final int x, final int y, final int width, final int height,
							final int canvasOffsetX,
							final int canvasOffsetY, final VoidCallback onLoad) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		RectangleMutable intersection = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {
				if (manholePattern == null) {
					manholePattern = BrushPatterns.createWidePattern(manholeImage);
				}

				// Zebra crossings block placements on every road, while other roads block them
				// only on vertical roads. Registration below happens only when neither check
				// returns.
				Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea zebra : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
							if (zebra.getShape().intersects(placement)) {
								return true;
							}
						}

						if (roadArea.getShapeWidth() < roadArea.getShapeHeight()) {
							for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
									.roadAreas) {
								if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
									return true;
								}
							}
						}

						// Looks up the elevation at the placement's centre point. When no area
						// covers that point, null is used as the elevation.
						MapArea.ElevationArea elevation = MapMetadata.getElevationAreaForPosition(mapInstance.getCustomSectorData()
								.customMetadataObjects.elevationAreas, placement.getX() + placement.getWidth() / 2,
								placement.getY() + placement.getHeight() / 2);

						// each manhole is registered as a damagable metal area only once
						String damageKey = placement.getX() + "_" + placement.getY();
						// The key uses only the origin, so two placements with the same x and y
						// but different sizes register once.
						if (!placedDamageKeys.contains(damageKey)) {
							Integer elevationValue = elevation == null ? null : elevation.getElevationAbsolute();
							mapInstance.getSectorData().metadataObjects.damagableAreas.add(MapArea.TerrainTypeArea.TerrainType.METAL.createDamagableArea(placement, elevationValue).duplicate(0, 0, elevationValue));
							placedDamageKeys.add(damageKey);
						}

						return false;
					}
				};

				int yValue;
				// The same orientation rule as in drawRoadEdges: squares run along Y.
				if (roadArea.getShapeHeight() < roadArea.getShapeWidth()) {
					yValue = roadArea.getShapeY() + roadArea.getShapeHeight() / 2;
					drawBrushPattern(manholePattern, intersection, canvas, drawingOffset, false,
							yValue, isBlocked, false);
				} else {
					yValue = roadArea.getShapeX() + roadArea.getShapeWidth() / 2;
					drawBrushPattern(manholePattern, intersection, canvas, drawingOffset, true,
							yValue, isBlocked, false);
				}
			}
		}

		onLoad.perform();
	}

	/**
	 * Draws randomly scaled patches along each road's centre line, using the same blocking as
	 * drawManholes but without registering anything.
	 */
	final void drawPatches(final ICanvas canvas, final int x, final int y, final int width, final int height,
						   final int canvasOffsetX,
						   final int canvasOffsetY, final VoidCallback onLoad) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		final RectangleMutable intersection = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {
				if (patchPattern == null) {
					patchPattern = BrushPatterns.createRandomScalePattern(patchImage);
				}

				// Placements are rejected if they touch a zebra crossing, or, on vertical roads,
				// another road.
				final Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea zebra : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
							if (zebra.getShape().intersects(placement)) {
								return true;
							}
						}

						if (roadArea.getShapeWidth() < roadArea.getShapeHeight()) {
							for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
									.roadAreas) {
								if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
									return true;
								}
							}
						}
						return false;
					}
				};

				int yValue;
				if (roadArea.getShapeHeight() < roadArea.getShapeWidth()) {
					yValue = roadArea.getShapeY() + roadArea.getShapeHeight() / 2;
					drawBrushPattern(patchPattern, intersection, canvas, drawingOffset, false,
							yValue, isBlocked, false);
				} else {
					yValue = roadArea.getShapeX() + roadArea.getShapeWidth() / 2;
					drawBrushPattern(patchPattern, intersection, canvas, drawingOffset, true, yValue,
							isBlocked, false);
				}
			}
		}

		onLoad.perform();
	}

	/**
	 * Draws the transition pattern along a road's four edges and the transition row along its
	 * centre. It takes no callback, so renderAll calls it inline before the sidewalks.
	 */
	final void drawCracks(final ICanvas canvas, final int x, final int y, final int width, final int height,
						  final int canvasOffsetX,
						  final int canvasOffsetY) {

		final Rectangle areaToDraw = new Rectangle(x, y, width, height);
		final Position drawingOffset = new Position(x - canvasOffsetX, y - canvasOffsetY);

		RectangleMutable intersection = new RectangleMutable();
		for (final MapArea roadArea : mapInstance.getSectorData().metadataObjects.roadAreas) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) roadArea.getShape(), intersection) != null) {

				if (markingPattern == null) {
					markingPattern = BrushPatterns.createTransitionPattern();
				}

				// Has the same one-sided junction test as drawLitter, but applies it to the
				// placement itself with no growth. When the test passes it simply moves on to the
				// next road.
				Transformer<Rectangle, Boolean> isBlocked = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
								.roadAreas) {
							if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
								// Horizontal means the placement leaves this road's X range.
								boolean horizontal = placement.getX() < roadArea.getShapeX()
										|| placement.getX()
										+ placement.getWidth() > roadArea
										.getShapeX() + roadArea.getShapeWidth();

								Rectangle next = new Rectangle(placement);
								if (horizontal) {
									if (placement.getX() < roadArea.getShapeX() + roadArea.getShapeWidth() / 2) {
										next.offset(-next.getWidth(), 0);
									} else {
										next.offset(next.getWidth(), 0);
									}
								} else {
									if (placement.getY() < roadArea.getShapeY() + roadArea.getShapeHeight() / 2) {
										next.offset(0, -next.getWidth());
									} else {
										next.offset(0, next.getWidth());
									}
								}

								// Passing this test only skips this road, and any later road can
								// still reject the placement.
								if (!road.getShape().intersects(next) && (!horizontal ||
										roadArea.getShapeHeight() >= roadArea.getShapeWidth()) && (horizontal || roadArea.getShapeHeight() <= roadArea.getShapeWidth())) {
									continue;
								}
								return true;
							}
						}

						return false;
					}
				};

				int yValue;

				// The four edge lines: top and bottom along X, then left and right along Y.
				yValue = roadArea.getShapeY();
				drawBrushPattern(markingPattern, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeY() + roadArea.getShapeHeight();
				drawBrushPattern(markingPattern, intersection, canvas, drawingOffset, false, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeX();
				drawBrushPattern(markingPattern, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);
				yValue = roadArea.getShapeX() + roadArea.getShapeWidth();
				drawBrushPattern(markingPattern, intersection, canvas, drawingOffset, true, yValue,
						isBlocked, false);

				if (secondMarkingPattern == null) {
					secondMarkingPattern = BrushPatterns.createTransitionRowPattern();
				}

				// Any other road touching the centre-line placement blocks it.
				Transformer<Rectangle, Boolean> isBlockedByRoadSimple = new Transformer<Rectangle, Boolean>() {
					@Override
					public Boolean perform(Rectangle placement) {
						for (MapArea road : StreetRenderer.this.mapInstance.getSectorData().metadataObjects
								.roadAreas) {
							if (!road.equals(roadArea) && road.getShape().intersects(placement)) {
								return true;
							}
						}
						return false;
					}
				};

				// Squares again run along Y.
				if (roadArea.getShapeHeight() < roadArea.getShapeWidth()) {
					yValue = roadArea.getShapeY() + roadArea.getShapeHeight() / 2;
					drawBrushPattern(secondMarkingPattern, intersection, canvas, drawingOffset, false,
							yValue, isBlockedByRoadSimple, false);
				} else {
					yValue = roadArea.getShapeX() + roadArea.getShapeWidth() / 2;
					drawBrushPattern(secondMarkingPattern, intersection, canvas, drawingOffset, true,
							yValue, isBlockedByRoadSimple, false);
				}
			}
		}
	}

	/**
	 * Paints evenly spaced stripes across each zebra crossing that overlaps the area. Each stripe
	 * is stretched across the crossing's width and drawn at its own seeded opacity.
	 */
	final void drawZebraCrossings(final ICanvas canvas, final int x, final int y, final int width, final int height,
								  final int canvasOffsetX,
								  final int canvasOffsetY, final VoidCallback onLoad) {

		Rectangle areaToDraw = new Rectangle(x, y, width, height);

		RectangleMutable intersection = new RectangleMutable();
		for (MapArea.ZebraCrossing crossing : mapInstance.getSectorData().metadataObjects.zebraCrossings) {
			if (RectangleUtil.intersect(areaToDraw,
					(Rectangle) crossing.getShape(), intersection) != null) {

				// The gap between stripes in map units.
				int interval = 30;

				PlatformBitmap zebraCrossingTile;
				int zebraDrawOffset;
				int zebraDrawOffsetCross;
				if (crossing.isVertical()) {
					zebraCrossingTile = zebraStripeHorizontalImage;
					// The compound assignment narrows back to int, so vertical crossings use 26
					// instead of 30.
					interval *= 0.88f;
					zebraDrawOffset = x - canvasOffsetX;
					zebraDrawOffsetCross = y - canvasOffsetY;
				} else {
					zebraCrossingTile = zebraStripeVerticalImage;
					zebraDrawOffset = y - canvasOffsetY;
					zebraDrawOffsetCross = x - canvasOffsetX;
				}

				// Counts whole stripe-plus-gap steps. For example, a length of 200, a stripe of 20
				// and a gap of 30 give 200 / 50 = 4.
				int patterns = MapAreaUtil.getAreaLength(crossing, !crossing.isVertical()) /
						(MapImageUtil.getLength(zebraCrossingTile, !crossing.isVertical()) + interval);
				// Uses half a gap per stripe, so with the numbers above it gives (200 - 35 * 4) /
				// 2 = 30. Stripes then start jitter / 2 = 15 in.
				int jitter = (MapAreaUtil.getAreaLength(crossing, !crossing.isVertical())
						- (MapImageUtil.getLength(zebraCrossingTile, !crossing.isVertical()) + interval / 2) * patterns) / 2;

				// seeded by position so a crossing's stripe opacities stay the same between redraws
				SeededRandom random = new SeededRandom(crossing.getShapeX() + crossing.getShapeY());

				for (int i = 0; i < patterns; i++) {
					// Each stripe shares the cross position and steps by stripe plus gap. In the
					// example, stripes sit at start + 15 + 50 * i.
					int drawX = MapAreaUtil.getAreaCrossStart(crossing, !crossing.isVertical()) - zebraDrawOffset;
					int drawY = MapAreaUtil.getAreaStart(crossing, !crossing.isVertical()) - zebraDrawOffsetCross
							+ jitter / 2 + (MapImageUtil.getLength(zebraCrossingTile, !crossing.isVertical()) + interval) * i;
					// Both branches shift by (-(x - canvasOffsetX), -(y - canvasOffsetY)), so the
					// clip is the intersection in canvas coordinates.
					Rectangle crossingClip = new Rectangle(intersection);
					crossingClip
							.offset(crossing.isVertical() ? -zebraDrawOffset : -zebraDrawOffsetCross,
									crossing.isVertical() ? -zebraDrawOffsetCross : -zebraDrawOffset);

					// Stretches the stripe to the crossing's cross length. For example, a crossing
					// 60 across with a 40-long stripe gives 150.
					double scale = (double) MapAreaUtil.getAreaCrossLength(crossing, !crossing.isVertical())
							/ MapImageUtil.getCrossLength(zebraCrossingTile, !crossing.isVertical()) * 100;
					// Opacity is 0.2 plus a fifth of the next seeded value. Crossings whose x + y
					// sums match get the same sequence.
					double opacity = 0.2 + random.next() * .2;
					// Vertical crossings take the positions as they are, and others take them
					// swapped.
					ICanvasUtil.drawSourceStretched(zebraCrossingTile, canvas,
							crossing.isVertical() ? drawX : drawY, crossing.isVertical() ? drawY : drawX, crossingClip,
							scale, 100, opacity);
				}
			}
		}
		onLoad.perform();
	}

	/**
	 * Draws only the litter layer. The wrapper makes a null onLoad harmless.
	 */
	public void drawStreetLayer(final ICanvas canvas, final int x, final int y, final int width, final int height,
								final int canvasOffsetX,
								final int canvasOffsetY, final VoidCallback onLoad) {
		drawLitter(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
			@Override
			public void perform() {
				if (onLoad != null)
					onLoad.perform();
			}
		});
	}

	/**
	 * Draws only the full-area asphalt base.
	 */
	public void drawBaseLayer(final ICanvas canvas, final int x, final int y, final int width, final int height,
							  final int canvasOffsetX,
							  final int canvasOffsetY, final VoidCallback onLoad) {
		drawAsphaltBase(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, onLoad);
	}

	/**
	 * Draws every street layer except litter and the full-area base, in a fixed order. Later
	 * layers paint over earlier ones.
	 */
	public void renderAll(final ICanvas canvas, final int x, final int y, final int width, final int height,
						  final int canvasOffsetX,
						  final int canvasOffsetY, final VoidCallback onLoad) {
		// Order: road asphalt, markings, sidewalk edges, zebra crossings, centre cracks, patches,
		// manholes. Each shown step calls its callback at the end, so the whole chain completes
		// within this call.
		drawAsphaltRoads(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
			@Override
			public void perform() {
				// drawCracks returns before drawSidewalks starts, which keeps the markings beneath
				// the edges.
				drawCracks(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY);
				drawSidewalks(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
					@Override
					public void perform() {
						drawZebraCrossings(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
							@Override
							public void perform() {
								drawRoadEdges(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
									@Override
									public void perform() {
										drawPatches(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
											@Override
											public void perform() {
												// Manholes run last, so their placement registers
												// damagable areas only after every other layer has
												// been painted.
												drawManholes(canvas, x, y, width, height, canvasOffsetX, canvasOffsetY, new VoidCallback() {
													@Override
													public void perform() {
														onLoad.perform();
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
