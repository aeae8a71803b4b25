/*
 * Draws the sidewalk layer of a map sector onto a canvas for one visible map rectangle: paved
 * strips with curbs, stains, cracks, end caps, storm drains and weeds, then the outer and inside
 * corner pieces, then driveways on top. render is the entry point. It builds the brush patterns on
 * its first call and then runs three passes in a fixed order. Each pass walks the sector's
 * sidewalk or driveway metadata, clips each piece to the visible rectangle and shifts that clip
 * from map to canvas coordinates before drawing. Images are loaded once, by resource path, into a
 * shared map, and decoration comes from a generator seeded by each sidewalk's position so it
 * repeats identically from frame to frame. The storm drain pass also adds METAL damagable areas to
 * the sector metadata, at most once per position.
 */
package privabex.engine.client.map.rendering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.AxisUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapImageUtil;
import privabex.engine.client.map.MapInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.map.rendering.BrushPatterns.BrushPattern;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;

public class SidewalkRenderer {
	
	/**
	 * Source of the sector metadata (sidewalks, driveways, damagable areas) and custom elevation
	 * areas; it is read again on every pass, so metadata changes show on the next render.
	 */
	private final MapInstance mapInstance;
	/**
	 * Used only inside the removal predicates, to test whether a brush or weed rectangle overlaps
	 * a driveway.
	 */
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	/**
	 * Bitmaps keyed by the exact resource path they were loaded from; a lookup with a path the
	 * constructor did not add returns null.
	 */
	private Map<String, PlatformBitmap> images;
	/**
	 * Used only to paint the street base layer beneath the outer corner images.
	 */
	private StreetRenderer streetRenderer;
	
	/**
	 * Loaded lazily the first time renderCracksAndStains picks a dark brush smear; null until
	 * then.
	 */
	private PlatformBitmap darkBrushImage;
	/**
	 * Scale percentage that makes the dark brush 300 px wide; 0 means it has not been computed
	 * yet.
	 */
	private int darkBrushSize;
	
	/**
	 * All twelve patterns stay null until the first render call, which tests only this field and
	 * then builds every one of them together.
	 */
	private BrushPattern northStormdrainPattern;
	private BrushPattern westStormdrainPatternNorthWest;
	private BrushPattern southStormdrainPattern;
	private BrushPattern westStormdrainPatternSouthEast;
	private BrushPattern weedsPatternNorthWestA;
	private BrushPattern weedsPatternNorthWestB;
	private BrushPattern weedsPatternSouthEastA;
	private BrushPattern weedsPatternSouthEastB;
	private BrushPattern weedsPatternVerticalA;
	private BrushPattern weedsPatternVerticalB;
	private BrushPattern weedsPatternVerticalEndA;
	private BrushPattern weedsPatternVerticalEndB;
	/**
	 * Keys of the form x_y for brush rectangles already registered as damagable areas; never
	 * cleared, so each position is registered at most once for the life of this renderer.
	 */
	private Set<String> damagedAreaKeys = new HashSet<String>();
	/**
	 * Scratch rectangle for end caps, overwritten for each cap; sharing it means one renderer must
	 * not serve two renders at once.
	 */
	private RectangleMutable capRectangle = new RectangleMutable();
	/**
	 * Scratch rectangle shared by renderSidewalks, renderCracksAndStains, renderBrushRow and
	 * renderWeedRows; each of them overwrites it, so its contents never survive a call into
	 * another helper.
	 */
	private RectangleMutable workingRectangle = new RectangleMutable();
	
	public SidewalkRenderer(MapInstance mapInstance) {
		this.mapInstance = mapInstance;
		// The query object is fetched once here and kept, rather than fetched again for each
		// render.
		mapQuery = mapInstance.getQuery();
		
		// Every path listed here must match, character for character, the literal used by the
		// later images.get calls.
		List<String> imagePaths = new ArrayList<String>();
		imagePaths.add("/gfx/maps/sidewalk/sidewalk_horizontal.png");
		imagePaths.add("/gfx/maps/sidewalk/curb_horizontal_north.png");
		imagePaths.add("/gfx/maps/sidewalk/curb_horizontal_south.png");
		imagePaths.add("/gfx/maps/sidewalk/corner_inside_southwest.png");
		imagePaths.add("/gfx/maps/sidewalk/corner_inside_northwest.png");
		imagePaths.add("/gfx/maps/sidewalk/corner_southwest.png");
		imagePaths.add("/gfx/maps/sidewalk/corner_northwest.png");
		imagePaths.add("/gfx/maps/sidewalk/sidewalk_vertical.png");
		imagePaths.add("/gfx/maps/sidewalk/curb_vertical_west.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_cement.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_north_sideeast.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_north_sidewest.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_south_sideeast.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_south_sidewest.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_west_sidenorth.png");
		imagePaths.add("/gfx/maps/sidewalk/driveway_west_sidesouth.png");
		imagePaths.add("/gfx/maps/sidewalk/stormdrain_north.png");
		imagePaths.add("/gfx/maps/sidewalk/stormdrain_south.png");
		imagePaths.add("/gfx/maps/sidewalk/stormdrain_west.png");
		imagePaths.add("/gfx/maps/sidewalk/crack_vertical_1.png");
		imagePaths.add("/gfx/maps/sidewalk/crack_vertical_2.png");
		imagePaths.add("/gfx/maps/sidewalk/crack_horizontal_1.png");
		imagePaths.add("/gfx/maps/sidewalk/crack_horizontal_2.png");
		
		// Adds stain1 through stain8; renderCracksAndStains builds the same names from a random
		// number.
		for(int i=1; i<9; i++) {
			imagePaths.add("/gfx/maps/sidewalk/stain" + i + ".png");
		}

		// Adds weeds1 through weeds4, which render later collects into the weed brush patterns.
		for(int i=1; i<5; i++) {
			imagePaths.add("/gfx/maps/sidewalk/weeds" + i + ".png");
		}

		images = new HashMap<String, PlatformBitmap>();
		// Each bitmap is stored exactly as the image manager returns it, keyed by its path.
		for(String imagePath : imagePaths) {
			images.put(imagePath, PrivabexEngineCore.getImageManager().getReady(imagePath));
		}
		
		// A renderer of its own for the same map instance, used by renderCorners for
		// drawBaseLayer.
		streetRenderer = new StreetRenderer(mapInstance);
	}
	
	/**
	 * Draws the four outer corner pieces and the four inside end-of-street pieces of every
	 * sidewalk that reaches the visible rectangle. It runs after renderSidewalks, so these pieces
	 * paint over the strips.
	 */
	private void renderCorners(final ICanvas canvas, int x, int y, int width, int height, int viewPositionX, int viewPositionY) {
		Rectangle visibleArea = new Rectangle(x, y, width, height);
		// Subtracting viewPosition turns a map coordinate into a canvas coordinate. For example, x
		// = 1000 and viewPositionX = 200 give 800, so map x 1050 lands at canvas x 250 and the
		// visible area's left edge lands at canvas x 200.
		Position viewPosition = new Position(x - viewPositionX, y - viewPositionY);
		// Reused for every corner; each intersection call overwrites it with the new overlap
		// before it is used.
		RectangleMutable workingArea = new RectangleMutable();
		MapArea iterationArea;
		
		PlatformBitmap cornerSouthwestImage = images.get("/gfx/maps/sidewalk/corner_southwest.png");
		PlatformBitmap cornerNorthwestImage = images.get("/gfx/maps/sidewalk/corner_northwest.png");
		PlatformBitmap cornerInsideSouthwestImage = images.get("/gfx/maps/sidewalk/corner_inside_southwest.png");
		PlatformBitmap cornerInsideNorthwestImage = images.get("/gfx/maps/sidewalk/corner_inside_northwest.png");
		
		// With no sidewalk list in the sector metadata, nothing is drawn.
		if(mapInstance.getSectorData().metadataObjects.sidewalks != null) {
			for(MapArea.Sidewalk sidewalk : mapInstance.getSectorData().metadataObjects.sidewalks) {
				iterationArea = sidewalk.northWestCorner;
				// Each outer corner follows the same steps: the overlap with the visible area is
				// written into workingArea and shifted to canvas space, the street base layer is
				// painted under it, and then the corner image is drawn clipped to it.
				if(iterationArea != null && GeometryUtil.intersection(visibleArea, (Rectangle) iterationArea.getShape(), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					// The base layer goes down first so that the street shows through wherever the
					// corner image is transparent.
					streetRenderer.drawBaseLayer(canvas, workingArea.getShapeX(), workingArea.getShapeY(), workingArea.getShapeWidth(), workingArea.getShapeHeight(),
							workingArea.getX(), workingArea.getY(), null);
					// The image is placed at the corner's own origin, not at the clip origin, so a
					// partly visible corner still lines up; arguments are 100 percent scale on
					// both axes, full opacity and no flip.
					ICanvasUtil.drawSourceTransformedFull(cornerSouthwestImage, canvas, iterationArea.getShapeX() - viewPosition.getX(), iterationArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, false, false);
				}
	
				iterationArea = sidewalk.northEastCorner;
				if(iterationArea != null && GeometryUtil.intersection(visibleArea, (Rectangle) iterationArea.getShape(), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					streetRenderer.drawBaseLayer(canvas, workingArea.getShapeX(), workingArea.getShapeY(), workingArea.getShapeWidth(), workingArea.getShapeHeight(),
							workingArea.getX(), workingArea.getY(), null);
					// The northeast corner reuses the southwest image, mirrored on x.
					ICanvasUtil.drawSourceTransformedFull(cornerSouthwestImage, canvas, iterationArea.getShapeX() - viewPosition.getX(), iterationArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, true, false);
				}
	
				iterationArea = sidewalk.southWestCorner;
				if(iterationArea != null && GeometryUtil.intersection(visibleArea, (Rectangle) iterationArea.getShape(), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					streetRenderer.drawBaseLayer(canvas, workingArea.getShapeX(), workingArea.getShapeY(), workingArea.getShapeWidth(), workingArea.getShapeHeight(),
							workingArea.getX(), workingArea.getY(), null);
					// The southwest corner draws the northwest image unflipped.
					ICanvasUtil.drawSourceTransformedFull(cornerNorthwestImage, canvas, iterationArea.getShapeX() - viewPosition.getX(), iterationArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, false, false);
				}
	
				iterationArea = sidewalk.southEastCorner;
				if(iterationArea != null && GeometryUtil.intersection(visibleArea, (Rectangle) iterationArea.getShape(), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					streetRenderer.drawBaseLayer(canvas, workingArea.getShapeX(), workingArea.getShapeY(), workingArea.getShapeWidth(), workingArea.getShapeHeight(),
							workingArea.getX(), workingArea.getY(), null);
	
					// The southeast corner is the northwest image mirrored on x.
					ICanvasUtil.drawSourceTransformedFull(cornerNorthwestImage, canvas, iterationArea.getShapeX() - viewPosition.getX(), iterationArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, true, false);
				}
				
				// The inside-corner area is derived from the image size. Depending on which way
				// this end faces, either the mirrored image is drawn or the area is filled flat.
				// The flat fill uses #777777, the same grey renderSidewalks uses when it fills a
				// visible ENDOFSTREET_NORTHORWEST sidewalk.
				canvas.setFillStyle("#777777");
				// The image area getter is called twice, once for clipping and once for the draw
				// origin, and both calls use the same image size. At this end the mirrored image
				// is drawn when the direction is EAST; any other direction gets the flat fill.
				if(sidewalk.endOfStreetNorthOrWestCornerNorthOrWest != null && GeometryUtil.intersection(visibleArea, sidewalk.getEndOfStreetNorthOrWestCornerNorthOrWestImageArea(cornerInsideSouthwestImage.getWidth(), cornerInsideSouthwestImage.getHeight()), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					final Rectangle endOfStreetNorthOrWestCornerNorthOrWestImageArea = sidewalk.getEndOfStreetNorthOrWestCornerNorthOrWestImageArea(cornerInsideSouthwestImage.getWidth(), cornerInsideSouthwestImage.getHeight());
					
					if(sidewalk.endOfStreetNorthOrWestCornerNorthOrWest.direction.equals(Orientation.EAST)) {
						ICanvasUtil.drawSourceTransformedFull(cornerInsideSouthwestImage, canvas, endOfStreetNorthOrWestCornerNorthOrWestImageArea.getShapeX() - viewPosition.getX(), endOfStreetNorthOrWestCornerNorthOrWestImageArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, true, false);
					}
					else {
						canvas.fillRect(workingArea.getX(), workingArea.getY(), workingArea.getWidth(), workingArea.getHeight());
					}
				}
					
				// Here the mirrored inside northwest image is drawn only when the direction is
				// NORTH.
				if(sidewalk.endOfStreetNorthOrWestCornerSouthOrEast != null && GeometryUtil.intersection(visibleArea, sidewalk.getEndOfStreetNorthOrWestCornerSouthOrEastImageArea(cornerInsideNorthwestImage.getWidth(), cornerInsideNorthwestImage.getHeight()), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					final Rectangle endOfStreetNorthOrWestCornerSouthOrEastImageArea = sidewalk.getEndOfStreetNorthOrWestCornerSouthOrEastImageArea(cornerInsideNorthwestImage.getWidth(), cornerInsideNorthwestImage.getHeight());
					
					if(sidewalk.endOfStreetNorthOrWestCornerSouthOrEast.direction.equals(Orientation.NORTH)) {
						ICanvasUtil.drawSourceTransformedFull(cornerInsideNorthwestImage, canvas, endOfStreetNorthOrWestCornerSouthOrEastImageArea.getShapeX() - viewPosition.getX(), endOfStreetNorthOrWestCornerSouthOrEastImageArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, true, false);
					}
					else {
						canvas.fillRect(workingArea.getX(), workingArea.getY(), workingArea.getWidth(), workingArea.getHeight());
					}
				}
				
				// This end works the other way round: NORTH gets the flat fill and every other
				// direction gets the unflipped inside southwest image.
				if(sidewalk.endOfStreetSouthOrEastCornerNorthOrWest != null && GeometryUtil.intersection(visibleArea, sidewalk.getEndOfStreetSouthOrEastCornerNorthOrWestImageArea(cornerInsideSouthwestImage.getWidth(), cornerInsideSouthwestImage.getHeight()), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					final Rectangle endOfStreetSouthOrEastCornerNorthOrWestImageArea = sidewalk.getEndOfStreetSouthOrEastCornerNorthOrWestImageArea(cornerInsideSouthwestImage.getWidth(), cornerInsideSouthwestImage.getHeight());
					
					if(sidewalk.endOfStreetSouthOrEastCornerNorthOrWest.direction.equals(Orientation.NORTH)) {
						canvas.fillRect(workingArea.getX(), workingArea.getY(), workingArea.getWidth(), workingArea.getHeight());
					}
					else {
						ICanvasUtil.drawSourceTransformedFull(cornerInsideSouthwestImage, canvas, endOfStreetSouthOrEastCornerNorthOrWestImageArea.getShapeX() - viewPosition.getX(), endOfStreetSouthOrEastCornerNorthOrWestImageArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, false, false);
					}
				}
				
				// The unflipped inside northwest image is drawn for WEST; other directions get the
				// flat fill.
				if(sidewalk.endOfStreetSouthOrEastCornerSouthOrEast != null && GeometryUtil.intersection(visibleArea, sidewalk.getEndOfStreetSouthOrEastCornerSouthOrEastImageArea(cornerInsideNorthwestImage.getWidth(), cornerInsideNorthwestImage.getHeight()), workingArea) != null) {
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					final Rectangle endOfStreetSouthOrEastCornerSouthOrEastImageArea = sidewalk.getEndOfStreetSouthOrEastCornerSouthOrEastImageArea(cornerInsideNorthwestImage.getWidth(), cornerInsideNorthwestImage.getHeight());
					
					if(sidewalk.endOfStreetSouthOrEastCornerSouthOrEast.direction.equals(Orientation.WEST)) {
						ICanvasUtil.drawSourceTransformedFull(cornerInsideNorthwestImage, canvas, endOfStreetSouthOrEastCornerSouthOrEastImageArea.getShapeX() - viewPosition.getX(), endOfStreetSouthOrEastCornerSouthOrEastImageArea.getShapeY() - viewPosition.getY(), workingArea, 100, 100, 1, false, false);
					}
					else {
						canvas.fillRect(workingArea.getX(), workingArea.getY(), workingArea.getWidth(), workingArea.getHeight());
					}
				}
			}
		}
	}
	
	/**
	 * Lays a row of curb tiles along one sidewalk, beside the paving tiles that
	 * renderCracksAndStains draws. mirror puts the curb before the paving across the axis, and
	 * without mirror it goes after it.
	 */
	private void renderEdgeTiles(final ICanvas canvas, final Position viewPosition, PlatformBitmap tile, PlatformBitmap edgeTile, MapArea.Sidewalk sidewalk, final Rectangle visibleArea, boolean mirror) {
		// A square sidewalk counts as horizontal, since only a strictly greater height makes it
		// vertical.
		boolean vertical =sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
		// padding is the sidewalk length rounded down to a whole number of tiles, and offset
		// starts the row early by half the remainder. For example, length 1000 and tile 300 give
		// padding 900, remainder 100 and offset 250, so tiles start at -250, 50, 350, 650 and 950.
		// The tiles are centred, and the clip trims the partial ones at each end.
		int padding = AxisUtil.areaLength(sidewalk, vertical) / MapImageUtil.getSizeAlongAxis(edgeTile, vertical) * MapImageUtil.getSizeAlongAxis(edgeTile, vertical);
		int offset = MapImageUtil.getSizeAlongAxis(edgeTile, vertical) - (AxisUtil.areaLength(sidewalk, vertical) - padding) / 2;
	
		// Runs until a tile would start at or past the sidewalk's far end; a tile still counts if
		// it starts before that end and overhangs it.
		for(int i=-offset; i<AxisUtil.areaLength(sidewalk, vertical); i+=MapImageUtil.getSizeAlongAxis(edgeTile, vertical)) {
			// Along the axis, the position steps with i; across it, the curb sits after the paving
			// tile's width unless mirrored, when it sits at the sidewalk's cross start.
			int edgeX = !vertical ? AxisUtil.areaStart(sidewalk, vertical) - AxisUtil.positionAlong(viewPosition, vertical) + i : 
					AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(viewPosition, vertical) + (mirror ? 0 : MapImageUtil.getSizeAcrossAxis(tile, vertical));
			int edgeY = vertical ? AxisUtil.areaStart(sidewalk, vertical) - AxisUtil.positionAlong(viewPosition, vertical) + i :
					AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(viewPosition, vertical) + (mirror ? 0 : MapImageUtil.getSizeAcrossAxis(tile, vertical));
			// Mirroring flips the curb tile across the axis: on x for vertical sidewalks and on y
			// for horizontal ones.
			ICanvasUtil.drawSourceTransformedFull(edgeTile, canvas, edgeX, edgeY, visibleArea, 100, 100, 1, vertical && mirror, !vertical && mirror);
		}
	}
	

	/**
	 * Draws each visible driveway as cement with a side image at both edges, picking the side
	 * images and the axis from the driveway's orientation. It runs last, so driveways cover the
	 * sidewalk and corners beneath them.
	 */
	private void renderDriveways(final ICanvas canvas, int x, int y, int width, int height, int viewPositionX, int viewPositionY) {
		Rectangle visibleArea = new Rectangle(x, y, width, height);
		Position viewPosition = new Position(x - viewPositionX, y - viewPositionY);
		RectangleMutable workingArea = new RectangleMutable();

		PlatformBitmap cementImage = images.get("/gfx/maps/sidewalk/driveway_cement.png");
		PlatformBitmap northSideEastImage = images.get("/gfx/maps/sidewalk/driveway_north_sideeast.png");
		PlatformBitmap northSideWestImage = images.get("/gfx/maps/sidewalk/driveway_north_sidewest.png");
		PlatformBitmap southSideEastImage = images.get("/gfx/maps/sidewalk/driveway_south_sideeast.png");
		PlatformBitmap southSideWestImage = images.get("/gfx/maps/sidewalk/driveway_south_sidewest.png");
		PlatformBitmap westSideNorthImage = images.get("/gfx/maps/sidewalk/driveway_west_sidenorth.png");
		PlatformBitmap westSideSouthImage = images.get("/gfx/maps/sidewalk/driveway_west_sidesouth.png");
		
		PlatformBitmap iterationSideA;
		PlatformBitmap iterationSideB;
		// west/east driveways have their sides on the north and south
		boolean eastWestDriveway;
		boolean flipX;
		// Number of pixels by which the cement reaches under each side image, so that no gap shows
		// between them.
		int adjacentSureDistance = 20;
		
		if(mapInstance.getSectorData().metadataObjects.driveways != null) {
			for(MapArea.Driveway driveway : mapInstance.getSectorData().metadataObjects.driveways) {
				// SOUTH and NORTH use their own east and west side images; WEST, and any other
				// orientation through the final branch, uses the west images, which that branch
				// mirrors on x.
				if(driveway.getOrientation().equals(Orientation.SOUTH)) {
					iterationSideA = southSideEastImage;
					iterationSideB = southSideWestImage;
					eastWestDriveway = false;
					flipX = false;
				}	
				else if(driveway.getOrientation().equals(Orientation.NORTH)) {
					iterationSideA = northSideEastImage;
					iterationSideB = northSideWestImage;
					eastWestDriveway = false;
					flipX = false;
				}				
				else if(driveway.getOrientation().equals(Orientation.WEST)) {
					iterationSideA = westSideSouthImage;
					iterationSideB = westSideNorthImage;
					eastWestDriveway = true;
					flipX = false;
				}
				else {
					iterationSideA = westSideSouthImage;
					iterationSideB = westSideNorthImage;
					eastWestDriveway = true;
					flipX = true;			
				}
				// The whole driveway is skipped when this image area misses the visible rectangle.
				Rectangle boundingBox = driveway.getImageArea();
				
				if(GeometryUtil.intersection(visibleArea, boundingBox, workingArea) != null) {
					// Canvas position of the bounding box; everything for this driveway is drawn
					// relative to it and clipped to workingArea.
					int renderX = boundingBox.getShapeX() - viewPosition.getX();
					int renderY = boundingBox.getShapeY() - viewPosition.getY();
					
					workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
					// Across the driveway, the cement is inset by sideGirth less 20 on each side.
					// For a north or south driveway 400 wide with sideGirth 60, it starts 40 in
					// and is 320 wide, so it spans 40 to 360 and overlaps 20 px into each 60 px
					// side strip.
					ICanvasUtil.drawSourceUniform(cementImage, canvas, renderX + (eastWestDriveway ? 0 : driveway.getSideGirth() - adjacentSureDistance), renderY + (eastWestDriveway ? driveway.getSideGirth() - adjacentSureDistance : 0), 0, 0, boundingBox.getShapeWidth() - (eastWestDriveway ? 0 : driveway.getSideGirth() * 2 - adjacentSureDistance * 2), boundingBox.getShapeHeight() - (eastWestDriveway ? driveway.getSideGirth() * 2 - adjacentSureDistance * 2 : 0), workingArea, 100, 1);
	
					// North and south driveways get side A flush with the right edge and side B at
					// the left edge; both are drawn after the cement so they cover its overlap.
					if(!eastWestDriveway) {
						ICanvasUtil.drawSourceScaled(iterationSideA, canvas, renderX + boundingBox.getWidth() - iterationSideA.getWidth(), renderY, workingArea, 100, 1);
						ICanvasUtil.drawSourceScaled(iterationSideB, canvas, renderX, renderY, workingArea, 100, 1);
					}
					else {
						// West and east driveways get side A flush with the bottom and side B at
						// the top, both flipped on x for east.
						ICanvasUtil.drawSourceTransformedFull(iterationSideA, canvas, renderX, renderY + boundingBox.getHeight() - iterationSideA.getHeight(), workingArea, 100, 100, 1, flipX, false);
						ICanvasUtil.drawSourceTransformedFull(iterationSideB, canvas, renderX, renderY, workingArea, 100, 100, 1, flipX, false);
					}
				}
			}
		}
	}
	
	/**
	 * Draws the paving tiles of one sidewalk and, tile by tile, adds random stains, dark smears
	 * and cracks. edgeTile only sets how far the paving is shifted across the axis when mirror is
	 * true.
	 */
	private void renderCracksAndStains(final ICanvas canvas, final Position viewPosition, PlatformBitmap tile, PlatformBitmap edgeTile, MapArea.Sidewalk sidewalk, final Rectangle visibleArea, boolean mirror) {
		PlatformBitmap crackVerticalImage1 = images.get("/gfx/maps/sidewalk/crack_vertical_1.png");
		PlatformBitmap crackVerticalImage2 = images.get("/gfx/maps/sidewalk/crack_vertical_2.png");
		PlatformBitmap crackHorizontalImage1 = images.get("/gfx/maps/sidewalk/crack_horizontal_1.png");
		PlatformBitmap crackHorizontalImage2 = images.get("/gfx/maps/sidewalk/crack_horizontal_2.png");

		// Same centring as renderEdgeTiles, but measured with the paving tile's size rather than
		// the curb's.
		boolean vertical =sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
		int padding = AxisUtil.areaLength(sidewalk, vertical) / MapImageUtil.getSizeAlongAxis(tile, vertical) * MapImageUtil.getSizeAlongAxis(tile, vertical);
		int offset = MapImageUtil.getSizeAlongAxis(tile, vertical) - (AxisUtil.areaLength(sidewalk, vertical) - padding) / 2;

		// seeded by the sidewalk's position so the decoration is the same on every render
		SeededRandom r = new SeededRandom(sidewalk.getShapeX() + sidewalk.getShapeY());
		int tileX;
		int tileY;
		
		// Each step draws one paving tile and then makes up to three independent random choices
		// for it.
		for(int i=-offset; i<AxisUtil.areaLength(sidewalk, vertical); i+=MapImageUtil.getSizeAlongAxis(tile, vertical)) {
			int iterationEnd = AxisUtil.areaStart(sidewalk, vertical) - AxisUtil.positionAlong(viewPosition, vertical) + i;
			// When mirrored, the paving is pushed past the curb tile's width across the axis,
			// leaving room for the curb at the sidewalk's cross start.
			tileX = !vertical ? iterationEnd : 
				AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(viewPosition, vertical) + (!mirror ? 0 : MapImageUtil.getSizeAcrossAxis(edgeTile, vertical));
			tileY = vertical ? iterationEnd : 
				AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(viewPosition, vertical) + (!mirror ? 0 : MapImageUtil.getSizeAcrossAxis(edgeTile, vertical));
			ICanvasUtil.drawSourceTransformedFull(tile, canvas, tileX, tileY, visibleArea, 100, 100, 1, vertical && mirror, !vertical && mirror);
			
			// About two tiles in three get a stain. Every random draw below happens before the
			// visibility test, so the sequence does not depend on which part of the map is in
			// view; adding, removing or reordering any nextDouble call changes every later
			// decoration of this sidewalk.
			if(r.nextDouble() > 0.33) {
				// A draw of 0.4 gives ceil(3.2) = 4, which selects stain4.
				PlatformBitmap stainImage = images.get("/gfx/maps/sidewalk/stain" + (int)Math.ceil(r.nextDouble() * 8) + ".png");
				// The offset is scaled by the tile size less the stain size, so a smaller stain
				// falls wholly within the tile before scaling.
				int minX = (int)(r.nextDouble() * (tile.getWidth() - stainImage.getWidth()));
				int minY = (int)(r.nextDouble() * (tile.getHeight() - stainImage.getHeight()));
				boolean flipX = r.nextDouble() > 0.5;
				boolean flipY = r.nextDouble() > 0.5;
				// Opacity ranges from 0.5 up to just under 1.0, and scale from 90 to 109 percent.
				double stainOpacity = 0.5 + (r.nextDouble() * 0.5);
				int stainScalePercentInt = (int)(90 + (r.nextDouble() * 20));
				
				// The clip is the tile's bounds cut down to the visible area in place, so a stain
				// never spills past its own tile.
				workingRectangle.setBounds(tileX, tileY, tile.getWidth(), tile.getHeight());
				if(GeometryUtil.intersection(visibleArea, workingRectangle, workingRectangle) != null) {
					ICanvasUtil.drawSourceTransformedFull(stainImage, canvas, tileX + minX, tileY + minY, workingRectangle, stainScalePercentInt, stainScalePercentInt, stainOpacity, flipX, flipY);
				}
			}
			
			// About half the tiles also get a translucent dark brush smear.
			if(r.nextDouble() > 0.50) {
				if(darkBrushImage == null) {
					//DARK BRUSH
					darkBrushImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/brush_dark.png");
				}
				if(darkBrushSize == 0) {
					// The percentage scales the brush to 300 px wide; a 600 px brush gives 50.
					darkBrushSize = (int)((300F / darkBrushImage.getWidth()) * 100F);
				}
				
				// The smear sits on the tile's left or top edge: one coordinate is random and the
				// other is 0, or, after the flip below, the opposite edge.
				boolean spawnRandomX = r.nextDouble() > 0.5;
				int minX = !spawnRandomX ? 0 : (int)(r.nextDouble() * tile.getWidth());
				boolean spawnRandomY = !spawnRandomX;
				int minY = !spawnRandomY ? 0 : (int)(r.nextDouble() * tile.getHeight());
				
				boolean flipX = r.nextDouble() > 0.5;
				boolean flipY = r.nextDouble() > 0.5;
				double stainOpacity = 0.2 + (r.nextDouble() * 0.12);
				
				workingRectangle.setBounds(tileX, tileY, tile.getWidth(), tile.getHeight());
				if(GeometryUtil.intersection(visibleArea, workingRectangle, workingRectangle) != null) {
					// Subtracting 150, half of the 300 px scaled width, centres the smear on the
					// chosen point; opacity runs from 0.2 to 0.32.
					ICanvasUtil.drawSourceTransformedFull(darkBrushImage, canvas, tileX + (!flipX ? minX : tile.getWidth() - minX)  - 150, tileY + (!flipY ? minY : tile.getHeight() - minY) - 150, workingRectangle, darkBrushSize, darkBrushSize, stainOpacity, vertical && mirror, !vertical && mirror);
				}
			}

			// About one tile in four gets a crack, drawn with one of the two images for this axis.
			if(r.nextDouble() > 0.75F) {
				PlatformBitmap iterationImage = r.nextDouble() > 0.5 ? (vertical ? crackVerticalImage1 : crackHorizontalImage1) : (vertical ? crackVerticalImage2 : crackHorizontalImage2);
				boolean flipX = r.nextDouble() > 0.5;
				boolean flipY = r.nextDouble() > 0.5;
				// A flipped crack is moved to the far end of the tile along the axis. For example,
				// a tile 300 long and a crack 120 long give an offset of 180.
				int flippedOffset = !flipX ? 0 : MapImageUtil.getSizeAlongAxis(tile, vertical) - MapImageUtil.getSizeAlongAxis(iterationImage, vertical);
				
				workingRectangle.setBounds(tileX, tileY, tile.getWidth(), tile.getHeight());
				if(GeometryUtil.intersection(visibleArea, workingRectangle, workingRectangle) != null) {
					// The flip flags are swapped for vertical sidewalks, so flipX always mirrors
					// along the sidewalk's length and flipY across it.
					ICanvasUtil.drawSourceTransformedFull(iterationImage, canvas, tileX + (vertical ? 0 : flippedOffset), tileY + (vertical ? flippedOffset : 0), workingRectangle, 100, 100, 1, !vertical ? flipX : flipY, !vertical ? flipY : flipX);
				}
			}
		}
	}
	
	/**
	 * Draws every sidewalk according to its type. NORTHORWEST and SOUTHOREAST get paving, curbs,
	 * end caps, storm drains and weeds; the two end-of-street types get a flat fill or plain
	 * paving. Any other type is skipped.
	 */
	private void renderSidewalks(final ICanvas canvas, int x, int y, int width, int height, int viewPositionX, int viewPositionY) {
		Rectangle visibleArea = new Rectangle(x, y, width, height);
		// Same map-to-canvas offset as renderCorners; workingArea holds each successive clip.
		Position viewPosition = new Position(x - viewPositionX, y - viewPositionY);
		RectangleMutable workingArea = new RectangleMutable();

		PlatformBitmap horizontalTile = images.get("/gfx/maps/sidewalk/sidewalk_horizontal.png");
		PlatformBitmap northEdgeTile = images.get("/gfx/maps/sidewalk/curb_horizontal_north.png");
		PlatformBitmap southEdgeTile = images.get("/gfx/maps/sidewalk/curb_horizontal_south.png");
		PlatformBitmap verticalTile = images.get("/gfx/maps/sidewalk/sidewalk_vertical.png");
		PlatformBitmap westEdgeTile = images.get("/gfx/maps/sidewalk/curb_vertical_west.png");
	
		if(mapInstance.getSectorData().metadataObjects.sidewalks != null) {
			for(MapArea.Sidewalk sidewalk : mapInstance.getSectorData().metadataObjects.sidewalks) {
				// Unmirrored, the paving comes first across the axis and the curb after it: south
				// for horizontal strips, west for vertical ones.
				if(sidewalk.getType().equals(MapArea.SidewalkType.NORTHORWEST)) {
					boolean vertical = sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
					PlatformBitmap edgeTile = !vertical ? southEdgeTile : westEdgeTile;
					
					// Paving and curbs are drawn only if the sidewalk itself is visible; the caps,
					// drains and weeds below each test their own rectangle.
					if(GeometryUtil.intersection(visibleArea, (Rectangle) sidewalk.getShape(), workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderCracksAndStains(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, false);
						renderEdgeTiles(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, false);
					}
					
					// The near cap covers the first cap-image length of the sidewalk at its north
					// or west end, across the whole width.
					if(sidewalk.renderHintCapEndNorthOrWest) {
						PlatformBitmap capImage = vertical ? northEdgeTile : westEdgeTile;
						capRectangle.copyFrom((Rectangle) sidewalk.getShape());
						if(vertical) {
							capRectangle.setHeight(capImage.getHeight());
						}
						else {
							capRectangle.setWidth(capImage.getWidth());
						}
						if(GeometryUtil.intersection(visibleArea, capRectangle, workingArea) != null) {
							workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
							// The cap image is stretched to the cap strip: for a horizontal
							// sidewalk it is the image width by the sidewalk height, and for a
							// vertical one the sidewalk width by the image height.
							ICanvasUtil.drawSourceUniform(capImage, canvas, capRectangle.getX() - viewPosition.getX(), capRectangle.getY() - viewPosition.getY(), 0, 0, !vertical ? capImage.getWidth() : sidewalk.getShapeWidth(), !vertical ? sidewalk.getShapeHeight() : capImage.getHeight(), workingArea, 100, 1);
						}
					}
					
					// The far cap is shifted to the other end. For a horizontal sidewalk at x 0
					// that is 1000 wide, with a cap 40 wide, it covers x 960 to 1000.
					if(sidewalk.renderHintCapEndSouthOrEast) {
						PlatformBitmap capImage = vertical ? southEdgeTile : westEdgeTile;
						capRectangle.copyFrom((Rectangle) sidewalk.getShape());
						if(vertical) {
							capRectangle.offset(0, capRectangle.getHeight() - capImage.getHeight());
							capRectangle.setHeight(capImage.getHeight());
						}
						else {
							capRectangle.offset(capRectangle.getWidth() - capImage.getWidth(), 0);
							capRectangle.setWidth(capImage.getWidth());
						}
						if(GeometryUtil.intersection(visibleArea, capRectangle, workingArea) != null) {
							workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
							ICanvasUtil.drawSourceUniform(capImage, canvas, capRectangle.getX() - viewPosition.getX(), capRectangle.getY() - viewPosition.getY(), 0, 0, !vertical ? capImage.getWidth() : sidewalk.getShapeWidth(), !vertical ? sidewalk.getShapeHeight() : capImage.getHeight(), workingArea, 100, 1);
						}
					}
					
					// The test rectangle is widened across the axis by however much the storm
					// drain image is larger than the curb, so drains that stick out past the
					// sidewalk are still drawn when only that overhang is visible.
					final BrushPattern stormdrainPattern = !vertical ? southStormdrainPattern : westStormdrainPatternNorthWest;
					workingRectangle.copyFrom((Rectangle) sidewalk.getShape());
					if(vertical) {
						workingRectangle.setWidth(workingRectangle.getWidth() + stormdrainPattern.brushPositions[0].image.getWidth() - edgeTile.getWidth());
					}
					else {
						workingRectangle.setHeight(workingRectangle.getHeight() + stormdrainPattern.brushPositions[0].image.getHeight() - edgeTile.getHeight());
					}
					if(GeometryUtil.intersection(visibleArea, workingRectangle, workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderBrushRow(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, sidewalk, workingArea, false, stormdrainPattern);
					}
					
					// For each type, the vertical case uses patterns that render built with the
					// flag true, and the horizontal case uses patterns built with false.
					final BrushPattern weedsPatternA = !vertical ? weedsPatternNorthWestA : weedsPatternVerticalEndA;
					final BrushPattern weedsPatternB = !vertical ? weedsPatternNorthWestB : weedsPatternVerticalEndB;
					workingRectangle.copyFrom((Rectangle) sidewalk.getShape());
					// Here the test rectangle grows by 10 px on the north or west side, by moving
					// its start back as much as it widens.
					if(vertical) {
						workingRectangle.setWidth(workingRectangle.getWidth() + 10);
						workingRectangle.setX(workingRectangle.getX() - 10);
					}
					else {
						workingRectangle.setHeight(workingRectangle.getHeight() + 10);
						workingRectangle.setY(workingRectangle.getY() - 10);
					}
					if(GeometryUtil.intersection(visibleArea, workingRectangle, workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderWeedRows(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, false, weedsPatternA, weedsPatternB);
					}
				}
				else if(sidewalk.getType().equals(MapArea.SidewalkType.SOUTHOREAST)) {
					boolean vertical = sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
					// This type uses the north curb for horizontal strips and the west curb for
					// vertical ones, and every call below passes mirror as true.
					PlatformBitmap edgeTile = !vertical ? northEdgeTile : westEdgeTile;
					
					if(GeometryUtil.intersection(visibleArea, (Rectangle) sidewalk.getShape(), workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderCracksAndStains(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, true);
						renderEdgeTiles(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, true);
					}
					
					if(sidewalk.renderHintCapEndNorthOrWest) {
						PlatformBitmap capImage = vertical ? northEdgeTile : westEdgeTile;
						capRectangle.copyFrom((Rectangle) sidewalk.getShape());
						if(vertical) {
							capRectangle.setHeight(capImage.getHeight());
						}
						else {
							capRectangle.setWidth(capImage.getWidth());
						}
						if(GeometryUtil.intersection(visibleArea, capRectangle, workingArea) != null) {
							workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
							ICanvasUtil.drawSourceUniform(capImage, canvas, capRectangle.getX() - viewPosition.getX(), capRectangle.getY() - viewPosition.getY(), 0, 0, !vertical ? capImage.getWidth() : sidewalk.getShapeWidth(), !vertical ? sidewalk.getShapeHeight() : capImage.getHeight(), workingArea, 100, 1);
						}
					}
					
					if(sidewalk.renderHintCapEndSouthOrEast) {
						PlatformBitmap capImage = vertical ? southEdgeTile : westEdgeTile;
						capRectangle.copyFrom((Rectangle) sidewalk.getShape());
						if(vertical) {
							capRectangle.offset(0, capRectangle.getHeight() - capImage.getHeight());
							capRectangle.setHeight(capImage.getHeight());
						}
						else {
							capRectangle.offset(capRectangle.getWidth() - capImage.getWidth(), 0);
							capRectangle.setWidth(capImage.getWidth());
						}
						if(GeometryUtil.intersection(visibleArea, capRectangle, workingArea) != null) {
							workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
							ICanvasUtil.drawSourceUniform(capImage, canvas, capRectangle.getX() - viewPosition.getX(), capRectangle.getY() - viewPosition.getY(), 0, 0, !vertical ? capImage.getWidth() : sidewalk.getShapeWidth(), !vertical ? sidewalk.getShapeHeight() : capImage.getHeight(), workingArea, 100, 1);
						}
					}

					final BrushPattern stormdrainPattern = !vertical ? northStormdrainPattern : westStormdrainPatternSouthEast;
					workingRectangle.copyFrom((Rectangle) sidewalk.getShape());
					if(vertical) {
						// The extra size is added on the north or west side by moving the start
						// back. For example, a 30 px curb and a 50 px drain give 20 px, so x moves
						// back 20 and the width grows by 20.
						int edgeNarrowness = stormdrainPattern.brushPositions[0].image.getWidth() - edgeTile.getWidth();
						workingRectangle.setWidth(workingRectangle.getWidth() + edgeNarrowness);
						workingRectangle.setX(workingRectangle.getX() - edgeNarrowness);
					}
					else {
						int edgeNarrowness = stormdrainPattern.brushPositions[0].image.getHeight() - edgeTile.getHeight();
						workingRectangle.setHeight(workingRectangle.getHeight() + edgeNarrowness);
						workingRectangle.setY(workingRectangle.getY() - edgeNarrowness);
					}
					
					if(GeometryUtil.intersection(visibleArea, workingRectangle, workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderBrushRow(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, sidewalk, workingArea, true, stormdrainPattern);
					}
					
					final BrushPattern weedsPatternA = !vertical ? weedsPatternVerticalA : weedsPatternSouthEastA;
					final BrushPattern weedsPatternB = !vertical ? weedsPatternVerticalB : weedsPatternSouthEastB;
					workingRectangle.copyFrom((Rectangle) sidewalk.getShape());
					// For this type the 10 px margin goes on the far side only, so the start stays
					// where it is.
					if(vertical) {
						workingRectangle.setWidth(workingRectangle.getWidth() + 10);
					}
					else {
						workingRectangle.setHeight(workingRectangle.getHeight() + 10);
					}
					if(GeometryUtil.intersection(visibleArea, workingRectangle, workingArea) != null) {
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderWeedRows(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, edgeTile, sidewalk, workingArea, true, weedsPatternA, weedsPatternB);
					}
				}
				else if(sidewalk.getType().equals(MapArea.SidewalkType.ENDOFSTREET_NORTHORWEST)) {
					// Only a flat grey block is drawn, with no tiles, curbs or decoration.
					if(GeometryUtil.intersection(visibleArea, (Rectangle) sidewalk.getShape(), workingArea) != null) {
						// This is the same grey that renderCorners uses for its flat fills.
						canvas.setFillStyle("#777777");
						// Subtracting x and adding viewPositionX equals subtracting
						// viewPosition.getX(); this converts to canvas space without offsetting
						// workingArea.
						canvas.fillRect(workingArea.getX() - x + viewPositionX, workingArea.getY() - y + viewPositionY, workingArea.getWidth(), workingArea.getHeight());
					}
				}
				else if(sidewalk.getType().equals(MapArea.SidewalkType.ENDOFSTREET_SOUTHOREAST)) {
					// Gets paving tiles and random decoration, mirrored, but no curb row, caps,
					// storm drains or weeds.
					if(GeometryUtil.intersection(visibleArea, (Rectangle) sidewalk.getShape(), workingArea) != null) {
						boolean vertical = (sidewalk.getShapeWidth() < sidewalk.getShapeHeight());
						workingArea.offset(-viewPosition.getX(), -viewPosition.getY());
						renderCracksAndStains(canvas, viewPosition, !vertical ? horizontalTile : verticalTile, !vertical ? southEdgeTile : westEdgeTile, sidewalk, workingArea, true);
					}
				}
			}
		}
	}
	
	/**
	 * Draws one storm drain row along a sidewalk through StreetRenderer.drawBrushPattern. Its
	 * removal predicate drops brushes near either end or over a driveway, and registers every
	 * brush it keeps as a METAL damagable area.
	 */
	private void renderBrushRow(final ICanvas canvas, final Position position, PlatformBitmap tile, final MapArea.Sidewalk sidewalk, final Rectangle renderRectangle, boolean mirror, final BrushPattern pattern) {
		final boolean vertical = sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
		// Cross position of the row in canvas space: after the paving tile unless mirrored, and at
		// the sidewalk's cross start when mirrored.
		final int y = AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(position, vertical) + (!mirror ? MapImageUtil.getSizeAcrossAxis(tile, vertical) : 0);

		// The clip is moved back into map coordinates, because drawBrushPattern receives the map
		// position together with the view offset.
		workingRectangle.copyFrom(renderRectangle);
		workingRectangle.offset(position.getX(), position.getY());
		
		// skips brushes near either end of the sidewalk or over a driveway; each placed brush registers a metal damagable area once
		Transformer<Rectangle, Boolean> removalPredicate = new Transformer<Rectangle, Boolean>() {
			
			@Override
			public Boolean perform(Rectangle newRectangle) {
				// The predicate returns true to remove a brush. With a sidewalk starting at 1000
				// and 2000 long, a brush starting at 1200 is removed (200 < 250), and so is one
				// ending at 2800 (3000 - 2800 = 200).
				if(AxisUtil.rectangleStart(newRectangle, vertical) - AxisUtil.areaStart(sidewalk, vertical) < 250 ||
						AxisUtil.areaStart(sidewalk, vertical) + AxisUtil.areaLength(sidewalk, vertical) - (AxisUtil.rectangleStart(newRectangle, vertical) + AxisUtil.rectangleLength(newRectangle, vertical)) < 250) {
					return true;
				}
				else {
					// Brushes that overlap any driveway are removed as well.
					if(!mapQuery.getDriveways(newRectangle).isEmpty()) {
						return true;
					}
					
					// Elevation is taken at the brush's centre point; with no elevation area
					// there, e is null and is passed on as null.
					MapArea.ElevationArea elevationArea = MapMetadata.getElevationAreaForPosition(mapInstance.getCustomMapData().customMetadataObjects.elevationAreas, newRectangle.getX() + newRectangle.getWidth() / 2, newRectangle.getY() + newRectangle.getHeight() / 2);

					// The key is the brush's map x and y, so the damagable area is added only the
					// first time a brush at that position is kept, not on every frame.
					String dynamicElevationKey = newRectangle.getX() + "_" + newRectangle.getY();
					if(!damagedAreaKeys.contains(dynamicElevationKey)) {
						Integer e = elevationArea == null ? null : elevationArea.getElevationAbsolute();
						mapInstance.getSectorData().metadataObjects.damagableAreas.add(MapArea.TerrainTypeArea.TerrainType.METAL.createDamagableArea(newRectangle, e).duplicate(0, 0, e));
						damagedAreaKeys.add(dynamicElevationKey);
					}
					return false;
				}
			}
		};
	
		// Adding positionAcross converts the canvas-space y back to a map coordinate, the same way
		// the clip was converted above.
		StreetRenderer.drawBrushPattern(pattern, workingRectangle, canvas, position, vertical, y + AxisUtil.positionAcross(position, vertical), removalPredicate, true);
	}
	
	/**
	 * Draws two weed rows along a sidewalk with patterns A and B, using the same end and driveway
	 * rules as the storm drains but a 230 px margin and no damagable areas. tileA and tileB
	 * receive the paving tile and the curb tile.
	 */
	private void renderWeedRows(final ICanvas canvas, Position position, PlatformBitmap tileA, PlatformBitmap tileB, final MapArea.Sidewalk sidewalk, final Rectangle renderRectangle, boolean mirror, BrushPattern patternA, BrushPattern patternB) {
		final boolean vertical = sidewalk.getShapeWidth() < sidewalk.getShapeHeight();
		
		// skips weeds near either end of the sidewalk or over a driveway
		Transformer<Rectangle, Boolean> removalPredicate = new Transformer<Rectangle, Boolean>() {
			
			@Override
			public Boolean perform(Rectangle newRectangle) {
				if(AxisUtil.rectangleStart(newRectangle, vertical) - AxisUtil.areaStart(sidewalk, vertical) < 230 ||
						AxisUtil.areaStart(sidewalk, vertical) + AxisUtil.areaLength(sidewalk, vertical) - (AxisUtil.rectangleStart(newRectangle, vertical) + AxisUtil.rectangleLength(newRectangle, vertical)) < 230) {
					return true;
				}
				else {
					if(!mapQuery.getDriveways(newRectangle).isEmpty()) {
						return true;
					}
					return false;
				}
			}
		};

		// As in renderBrushRow, the clip is turned back into map coordinates for drawBrushPattern.
		workingRectangle.copyFrom(renderRectangle);
		workingRectangle.offset(position.getX(), position.getY());
		
		// Take cross start 500, paving 100 and curb 30. Unmirrored, row A is at 600, where the
		// paving ends and the curb begins; mirrored, it is at 530, where the curb ends and the
		// paving begins.
		int rowA = AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(position, vertical) + (mirror ? MapImageUtil.getSizeAcrossAxis(tileB, vertical) : MapImageUtil.getSizeAcrossAxis(tileA, vertical));
		StreetRenderer.drawBrushPattern(patternA, workingRectangle, canvas, position, vertical, rowA + AxisUtil.positionAcross(position, vertical), removalPredicate, false);

		// With the same numbers, row B is at 500 unmirrored, the sidewalk's cross start, and at
		// 630 mirrored, past both the curb and the paving.
		int rowB = AxisUtil.areaCrossStart(sidewalk, vertical) - AxisUtil.positionAcross(position, vertical) + (!mirror ? 0 : MapImageUtil.getSizeAcrossAxis(tileB, vertical) + MapImageUtil.getSizeAcrossAxis(tileA, vertical));
		StreetRenderer.drawBrushPattern(patternB, workingRectangle, canvas, position, vertical, rowB + AxisUtil.positionAcross(position, vertical), removalPredicate, false);
	}
	
	/**
	 * Entry point. x, y, width and height are the visible map rectangle, and viewPositionX and
	 * viewPositionY are where that rectangle's top-left corner lands on the canvas. Drawing
	 * happens synchronously, and finishCallback runs afterwards; a null callback throws
	 * NullPointerException once drawing is done.
	 */
	public void render(final ICanvas canvas, int x, int y, int width, int height, int viewPositionX, int viewPositionY, VoidCallback finishCallback) {
		// The patterns are built on the first call, once the images are in the map; later calls
		// skip this block.
		if(northStormdrainPattern == null) {
			northStormdrainPattern = BrushPatterns.createScatteredPattern(images.get("/gfx/maps/sidewalk/stormdrain_north.png"), false, false, true);
			westStormdrainPatternNorthWest = BrushPatterns.createScatteredPattern(images.get("/gfx/maps/sidewalk/stormdrain_west.png"), true, true, false);
			southStormdrainPattern = BrushPatterns.createScatteredPattern(images.get("/gfx/maps/sidewalk/stormdrain_south.png"), false, false, false);
			westStormdrainPatternSouthEast = BrushPatterns.createScatteredPattern(images.get("/gfx/maps/sidewalk/stormdrain_west.png"), true, false, false);
			
			List<PlatformBitmap> weedImages = new ArrayList<PlatformBitmap>();
			for(int i = 1;i<5;i++) {
				weedImages.add(images.get("/gfx/maps/sidewalk/weeds" + i + ".png"));
			}
			
			// The flag is false for the NorthWest and Vertical pairs and true for the SouthEast
			// and VerticalEnd pairs; otherwise the pairs are built from the same four weed images.
			weedsPatternNorthWestA = BrushPatterns.createClusterPattern(weedImages, false);
			weedsPatternNorthWestB = BrushPatterns.createDensePattern(weedImages, false);
			weedsPatternSouthEastA = BrushPatterns.createClusterPattern(weedImages, true);
			weedsPatternSouthEastB = BrushPatterns.createDensePattern(weedImages, true);
			weedsPatternVerticalA = BrushPatterns.createClusterPattern(weedImages, false);
			weedsPatternVerticalB = BrushPatterns.createDensePattern(weedImages, false);
			weedsPatternVerticalEndA = BrushPatterns.createClusterPattern(weedImages, true);
			weedsPatternVerticalEndB = BrushPatterns.createDensePattern(weedImages, true);
		}
		
		// The order sets the layering: strips first, then corners over them, then driveways over
		// both.
		renderSidewalks(canvas, x, y, width, height, viewPositionX, viewPositionY);
		renderCorners(canvas, x, y, width, height, viewPositionX, viewPositionY);
		renderDriveways(canvas, x, y, width, height, viewPositionX, viewPositionY);
		
		// Runs only after all three passes have finished drawing.
		finishCallback.perform();
    }
}
