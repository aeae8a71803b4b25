/*
 * Draws the sidewalks, sidewalk corners, end-of-street pieces and driveways listed in the loaded
 * map's sector metadata onto a canvas, one viewport per render call. The constructor resolves
 * every bitmap it needs once into imageCache. On its first call, render builds the twelve
 * BackgroundGenerator layers, then runs drawSidewalks, drawCorners and drawDriveways in that
 * order, so later passes paint over earlier ones. The draw methods share the scratch rectangles
 * cornerBounds and scratchBounds. While drawing, drawEdgeLayer also adds damagable metal areas to
 * the sector metadata and remembers each tile position in damagedAreaKeys.
 */
package privabex.engine.client.map.decor;

import java.util.ArrayList;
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
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.LoadedMapInstance;
import privabex.engine.client.map.MapAxisUtil;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.SeededRandom;
import privabex.engine.client.util.Mapper;

/**
 * One instance serves one LoadedMapInstance. Its image cache, its lazily built layers and the
 * damagedAreaKeys set last as long as the instance. All draw methods write to the same
 * cornerBounds and scratchBounds objects, so two render calls on one instance must not overlap.
 */
public class SidewalkRenderer {
	/**
	 * Texture for the stain overlay in drawDecoratedTiles. It is fetched through the game engine's
	 * image manager, not from imageCache, the first time a stain is drawn. It is then kept for
	 * every later tile and frame.
	 */
	private PlatformBitmap tileImage;
	/**
	 * Percentage scale that makes tileImage 300 pixels wide. It is computed while it is still 0.
	 * Example: a texture 256 pixels wide gives (300/256)*100 = 117.19, which the int cast
	 * truncates to 117.
	 */
	private int tileScale;
	
	/**
	 * The twelve layer fields stay null until the first render call creates them in one block.
	 * drawSidewalks reads them through drawEdgeLayer and drawOuterLayers, so it only works after
	 * that block has run. The four plain direction layers feed drawEdgeLayer, and the End and Cap
	 * layers feed drawOuterLayers.
	 */
	private BackgroundGenerator.Layer southTiles;
	private BackgroundGenerator.Layer westTiles;
	private BackgroundGenerator.Layer northTiles;
	private BackgroundGenerator.Layer eastTiles;
	/**
	 * End layers come from generateTrees and Cap layers from generateBushes, all built from the
	 * same list of four numbered images. The west and east versions pass true and the north and
	 * south versions pass false.
	 */
	private BackgroundGenerator.Layer northEndTiles;
	private BackgroundGenerator.Layer northCapTiles;
	private BackgroundGenerator.Layer eastEndTiles;
	private BackgroundGenerator.Layer eastCapTiles;
	private BackgroundGenerator.Layer southEndTiles;
	private BackgroundGenerator.Layer southCapTiles;
	private BackgroundGenerator.Layer westEndTiles;
	private BackgroundGenerator.Layer westCapTiles;
	
	//keys of areas already registered as damagable
	private Set<String> damagedAreaKeys = new HashSet<String>();

	//scratch area
	private RectangleMutable cornerBounds = new RectangleMutable();
	/**
	 * Shared scratch rectangle used by drawSidewalks, drawEdgeLayer, drawOuterLayers and
	 * drawDecoratedTiles. Every user first overwrites it with copyBounds or setBounds, so it
	 * carries nothing from one step to the next. drawSidewalks fills it and intersects it into its
	 * own roundRect, and only then calls drawEdgeLayer or drawOuterLayers, which overwrite it
	 * again from that clip.
	 */
	private RectangleMutable scratchBounds = new RectangleMutable();

	/**
	 * Source of the sector metadata (sidewalks, driveways and the damagableAreas list this class
	 * appends to) and of the map metadata searched for elevation areas.
	 */
	private final LoadedMapInstance map;
	/**
	 * Query object taken once from the map. Both tile mappers call findProps on it to keep tiles
	 * that overlap map objects out of the drawn rows.
	 */
	private MapInstanceAbstract.MapQueryAbstract mapQuery;

	//cached images
	private Map<String, PlatformBitmap> imageCache;

	//children
	private RoadRenderer fillPainter;
	
	/**
	 * Resolves all bitmaps up front. It builds the list of image keys, asks the screen's image
	 * manager for each one with getReady, and stores each result in imageCache under the same
	 * string. The draw methods later rebuild equal key strings and look them up. A key used there
	 * must be added here, or imageCache.get returns null for it. It also creates the RoadRenderer
	 * used for asphalt under corners.
	 */
	public SidewalkRenderer(LoadedMapInstance loadedMap){
		map = loadedMap;
		mapQuery = map.getMapQuery();
		
		// The list only sets the order in which keys are put into imageCache, which is a HashMap.
		// Order has no other effect, and a repeated key would overwrite its own entry.
		List<String> uris = new ArrayList<String>();

		// Each add builds one image key from a character array. The draw methods build equal
		// strings when they look images up, so a key edited here must be edited in the same way
		// wherever it is rebuilt.
		uris.add(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), (char) Math.abs(102),
				(char) Math.abs(120), '/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102L), 'x',
				(char) (int) Math.abs(95L), 'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(100.0F), '/', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) Math.abs(99),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L), (char) Math.abs(100),
				(char) (int) Math.abs(45L), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(112.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(47L),
				(char) Math.abs(115), (char) (int) Math.abs(105.0), (char) Math.abs(100), (char) (int) Math.abs(101.0F),
				'w', (char) Math.abs(97), 'l', (char) (int) Math.abs(107L), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(115.0), (char) Math.abs(105), (char) (int) Math.abs(100.0F), 'e',
				(char) (int) Math.abs(119.0F), 'a', 'l', 'k', (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0), 'o', (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(116.0F), (char) Math.abs(97), 'l', (char) (int) Math.abs(46.0F),
				(char) Math.abs(112), 'n', (char) Math.abs(103)}));
		uris.add(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120L),
				'/', 'g', 'f', (char) Math.abs(120), (char) Math.abs(95), (char) (int) Math.abs(117L), 'n',
				(char) Math.abs(112), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), 'k', 'e',
				(char) Math.abs(100), '/', (char) (int) Math.abs(117.0F), (char) Math.abs(110), (char) Math.abs(112),
				'a', 'c', (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0), '-',
				(char) (int) Math.abs(109.0), 'a', 'p', 's', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(115.0F), 'i', 'd', (char) (int) Math.abs(101L), 'w', 'a', 'l',
				(char) Math.abs(107), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(117L), (char) Math.abs(114), (char) Math.abs(98), (char) (int) Math.abs(95L),
				(char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), 'z', 'o',
				'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0), 'l', '_', (char) Math.abs(110), 'o',
				'r', (char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(46.0F), 'p', (char) Math.abs(110),
				(char) Math.abs(103)}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) Math.abs(102), (char) Math.abs(120),
				'/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(95L),
				(char) (int) Math.abs(117L), (char) (int) Math.abs(110L), 'p', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99.0), (char) Math.abs(107), 'e', (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(47L), 'u', (char) (int) Math.abs(110.0F), 'p', 'a', (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), 'd', '-', (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(97.0F), (char) Math.abs(112), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(47.0), 's', (char) (int) Math.abs(105.0F), (char) Math.abs(100),
				(char) (int) Math.abs(101L), 'w', 'a', (char) Math.abs(108), (char) (int) Math.abs(107.0F),
				(char) (int) Math.abs(47L), (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(114.0), 'b',
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(104L), 'o', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(105.0), (char) Math.abs(122), 'o', 'n', 't', (char) (int) Math.abs(97.0), 'l',
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(115.0), 'o', (char) (int) Math.abs(117L),
				(char) Math.abs(116), (char) (int) Math.abs(104.0), '.', 'p', (char) (int) Math.abs(110.0),
				(char) Math.abs(103)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), (char) (int) Math.abs(102L),
				(char) Math.abs(120), '/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120.0), '_',
				(char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'p', (char) Math.abs(97),
				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F),
				(char) Math.abs(100), '/', (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0), 'a',
				(char) Math.abs(99), 'k', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(45.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(112L), (char) Math.abs(115), (char) (int) Math.abs(47.0F), 's',
				(char) (int) Math.abs(105L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(119L), 'a', 'l', (char) Math.abs(107), '/', (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(110.0), (char) Math.abs(101), 'r', '_',
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(117L), (char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(119.0),
				(char) Math.abs(101), 's', (char) (int) Math.abs(116.0F), '.', 'p', 'n', (char) Math.abs(103)}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102L),
				(char) Math.abs(120), '/', 'g', (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), '_', 'u',
				(char) Math.abs(110), (char) Math.abs(112), 'a', (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(47L), (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(101L), 'd', '-',
				(char) (int) Math.abs(109.0F), (char) Math.abs(97), (char) (int) Math.abs(112.0F), 's', '/', 's',
				(char) (int) Math.abs(105L), (char) (int) Math.abs(100L), (char) Math.abs(101),
				(char) (int) Math.abs(119.0F), (char) Math.abs(97), (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(107L), '/', (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(114L), 'n', (char) Math.abs(101), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(95L), (char) (int) Math.abs(105L), (char) Math.abs(110),
				(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(100L), 'e', '_', 'n', (char) Math.abs(111),
				(char) Math.abs(114), (char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(119L),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(46L), (char) (int) Math.abs(112L), (char) (int) Math.abs(110L), 'g'}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103L), 'f', (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0), 'x', '_',
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(100.0), '/', (char) (int) Math.abs(117L), (char) Math.abs(110),
				(char) Math.abs(112), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), (char) Math.abs(100),
				(char) (int) Math.abs(45L), 'm', 'a', (char) Math.abs(112), 's', '/', 's', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), 'w', 'a', (char) Math.abs(108),
				(char) Math.abs(107), '/', (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(114.0), 'n', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(115L), 'o', 'u', 't', (char) (int) Math.abs(104.0),
				(char) (int) Math.abs(119L), (char) (int) Math.abs(101L), (char) Math.abs(115), (char) Math.abs(116),
				(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), 'g'}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(103.0F), (char) Math.abs(102),
				(char) Math.abs(120), '_', 'u', (char) Math.abs(110), (char) (int) Math.abs(112.0), 'a',
				(char) (int) Math.abs(99L), (char) (int) Math.abs(107L), 'e', 'd', (char) Math.abs(47), 'u',
				(char) Math.abs(110), 'p', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
				(char) Math.abs(107), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(45.0), 'm', 'a', 'p',
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(115.0),
				(char) Math.abs(105), (char) Math.abs(100), (char) (int) Math.abs(101.0F), (char) Math.abs(119),
				(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(107.0), '/', (char) Math.abs(99), 'o',
				(char) (int) Math.abs(114L), 'n', 'e', 'r', (char) Math.abs(95), 'n', (char) (int) Math.abs(111.0F),
				(char) Math.abs(114), 't', 'h', (char) Math.abs(119), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
				(char) Math.abs(110), 'g'}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103), 'f', (char) Math.abs(120),
				(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0F), (char) Math.abs(120), '_',
				(char) (int) Math.abs(117L), 'n', (char) Math.abs(112), (char) (int) Math.abs(97L), 'c',
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), 'k', 'e',
				(char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0F), '/',
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(101.0F), 'w', 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(107.0F),
				'/', (char) Math.abs(115), (char) (int) Math.abs(105L), 'd', 'e', 'w', (char) Math.abs(97), 'l', 'k',
				'_', (char) Math.abs(118), (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
				(char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(108L), (char) Math.abs(46), 'p', 'n', 'g'}));
		uris.add(new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120L), '/', (char) Math.abs(103), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120.0), (char) (int) Math.abs(95L), 'u', (char) (int) Math.abs(110L), 'p',
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0),
				(char) (int) Math.abs(101.0F), 'd', '/', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F),
				(char) Math.abs(112), (char) Math.abs(97), 'c', (char) (int) Math.abs(107L), 'e',
				(char) (int) Math.abs(100.0F), '-', 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(47.0), 's', (char) (int) Math.abs(105L),
				(char) Math.abs(100), (char) Math.abs(101), 'w', 'a', (char) (int) Math.abs(108L), (char) Math.abs(107),
				(char) Math.abs(47), (char) Math.abs(99), (char) (int) Math.abs(117L), (char) Math.abs(114), 'b', '_',
				(char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(114.0F), 't', 'i',
				(char) (int) Math.abs(99.0F), 'a', (char) (int) Math.abs(108.0F), (char) Math.abs(95),
				(char) Math.abs(119), 'e', (char) Math.abs(115), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(46.0F), (char) Math.abs(112), (char) Math.abs(110), 'g'}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(103.0F), 'f',
				'x', '_', (char) (int) Math.abs(117.0F), 'n', 'p', (char) (int) Math.abs(97L), 'c',
				(char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100.0F), '/', (char) Math.abs(117),
				(char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), 'k',
				(char) Math.abs(101), (char) (int) Math.abs(100L), '-', (char) (int) Math.abs(109.0F), 'a', 'p',
				(char) (int) Math.abs(115L), (char) Math.abs(47), (char) (int) Math.abs(115.0F), (char) Math.abs(105),
				'd', (char) (int) Math.abs(101.0), (char) Math.abs(119), (char) Math.abs(97), 'l',
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(114.0F), (char) Math.abs(105), (char) (int) Math.abs(118.0F), 'e',
				(char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0),
				(char) Math.abs(95), 'c', (char) (int) Math.abs(101.0), 'm', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(46L), 'p', 'n',
				(char) Math.abs(103)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102.0), (char) Math.abs(120), '/', 'g', (char) (int) Math.abs(102L),
				(char) (int) Math.abs(120L), (char) Math.abs(95), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) Math.abs(97), 'c',
				(char) (int) Math.abs(107.0), (char) Math.abs(101), (char) (int) Math.abs(100L), '/', 'u',
				(char) (int) Math.abs(110.0F), 'p', 'a', (char) (int) Math.abs(99L), (char) Math.abs(107), 'e',
				(char) (int) Math.abs(100.0), '-', 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(115.0), (char) Math.abs(47), (char) (int) Math.abs(115.0F), 'i',
				(char) Math.abs(100), 'e', (char) Math.abs(119), (char) Math.abs(97), (char) (int) Math.abs(108.0F),
				'k', (char) (int) Math.abs(47.0F), 'd', (char) (int) Math.abs(114.0), 'i', (char) Math.abs(118), 'e',
				'w', (char) Math.abs(97), (char) (int) Math.abs(121.0), (char) (int) Math.abs(95.0), 'n',
				(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(116.0F), 'h', (char) (int) Math.abs(95L), 's',
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(101.0), 'a', (char) Math.abs(115), 't', (char) (int) Math.abs(46L),
				(char) Math.abs(112), 'n', (char) (int) Math.abs(103.0)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0F), 'g', 'f', (char) (int) Math.abs(120.0),
				'_', (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(117.0F), 'n', (char) Math.abs(112), (char) Math.abs(97), 'c', 'k', 'e',
				(char) (int) Math.abs(100L), (char) (int) Math.abs(45L), (char) (int) Math.abs(109L), 'a',
				(char) (int) Math.abs(112.0), (char) Math.abs(115), (char) (int) Math.abs(47L), (char) Math.abs(115),
				'i', (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0), (char) Math.abs(119), 'a', 'l', 'k',
				(char) Math.abs(47), 'd', (char) (int) Math.abs(114.0), 'i', (char) Math.abs(118), (char) Math.abs(101),
				'w', (char) (int) Math.abs(97L), (char) (int) Math.abs(121.0F), '_', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), 't', 'h', (char) (int) Math.abs(95L),
				(char) Math.abs(115), (char) Math.abs(105), (char) (int) Math.abs(100L), (char) Math.abs(101),
				(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(116.0), '.', 'p', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120.0F), '/',
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0), 'x', (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(117L), (char) Math.abs(110), (char) Math.abs(112), (char) (int) Math.abs(97.0),
				'c', (char) Math.abs(107), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0),
				(char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(107L), (char) Math.abs(101),
				(char) (int) Math.abs(100.0F), '-', 'm', (char) Math.abs(97), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(119.0F), (char) Math.abs(97), (char) (int) Math.abs(108.0), 'k', '/', 'd',
				(char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(119L),
				(char) (int) Math.abs(97L), (char) Math.abs(121), (char) (int) Math.abs(95.0F), 's',
				(char) (int) Math.abs(111.0), (char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(104),
				(char) Math.abs(95), 's', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0),
				(char) Math.abs(101), 'e', (char) Math.abs(97), (char) Math.abs(115), (char) Math.abs(116), '.',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0F), (char) Math.abs(47), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102.0F), (char) Math.abs(120), '_', (char) (int) Math.abs(117L),
				(char) Math.abs(110), 'p', (char) (int) Math.abs(97.0F), 'c', 'k', (char) (int) Math.abs(101L),
				(char) Math.abs(100), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117L), 'n', 'p', 'a',
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0F), '-',
				(char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0F), '/',
				(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(100L), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(119L), (char) Math.abs(97), (char) Math.abs(108), (char) (int) Math.abs(107L),
				'/', (char) Math.abs(100), (char) (int) Math.abs(114.0F), (char) Math.abs(105),
				(char) (int) Math.abs(118L), (char) Math.abs(101), 'w', (char) (int) Math.abs(97L), 'y',
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(117.0F), (char) Math.abs(116), (char) (int) Math.abs(104.0), '_', 's',
				(char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F), 'e',
				's', (char) (int) Math.abs(116.0), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120L), (char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0),
				(char) Math.abs(120), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0), 'n', 'p',
				(char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107.0), (char) Math.abs(101), 'd',
				(char) (int) Math.abs(47.0), (char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99L), 'k', (char) Math.abs(101), (char) Math.abs(100),
				(char) (int) Math.abs(45.0F), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97L),
				(char) Math.abs(112), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0F), 'a', 'l', 'k', (char) (int) Math.abs(47L),
				(char) (int) Math.abs(100.0), 'r', 'i', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), (char) Math.abs(121), '_',
				(char) (int) Math.abs(119L), 'e', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), '_',
				(char) Math.abs(115), (char) Math.abs(105), 'd', (char) (int) Math.abs(101.0F), 'n',
				(char) (int) Math.abs(111.0F), 'r', 't', 'h', (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), 'f',
				(char) (int) Math.abs(120L), '/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(95.0F), (char) Math.abs(117), 'n', 'p',
				(char) (int) Math.abs(97.0), (char) Math.abs(99), (char) Math.abs(107), 'e', 'd',
				(char) (int) Math.abs(47L), 'u', 'n', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(100.0), (char) Math.abs(45), 'm', (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(112L), (char) Math.abs(115), (char) (int) Math.abs(47.0F), 's', 'i',
				(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0), 'a',
				(char) (int) Math.abs(108.0), 'k', (char) (int) Math.abs(47.0F), 'd', (char) Math.abs(114), 'i',
				(char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(97.0), (char) Math.abs(121), '_', (char) (int) Math.abs(119.0F), 'e',
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) (int) Math.abs(111.0), 'u', 't',
				(char) (int) Math.abs(104L), (char) (int) Math.abs(46L), 'p', (char) Math.abs(110),
				(char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(103.0F), 'f', (char) Math.abs(120), (char) (int) Math.abs(95.0), 'u',
				(char) (int) Math.abs(110L), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99.0F), 'k', (char) Math.abs(101), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(47.0), 'u', 'n', (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F),
				(char) Math.abs(99), 'k', (char) (int) Math.abs(101L), (char) Math.abs(100), '-',
				(char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(112L), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(47L), (char) (int) Math.abs(115L), (char) Math.abs(105), 'd', 'e',
				(char) (int) Math.abs(119.0), (char) Math.abs(97), (char) (int) Math.abs(108.0F), (char) Math.abs(107),
				'/', (char) (int) Math.abs(115.0F), 't', 'o', (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(109.0), 'd', (char) Math.abs(114), (char) Math.abs(97), 'i',
				(char) (int) Math.abs(110.0), '_', (char) (int) Math.abs(110L), (char) (int) Math.abs(111L),
				(char) Math.abs(114), (char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(46.0),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(110L), 'g'}));
		uris.add(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) Math.abs(102), 'x',
				(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L), 'x', '_', (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99.0), 'k',
				'e', (char) Math.abs(100), (char) (int) Math.abs(47.0F), (char) Math.abs(117),
				(char) (int) Math.abs(110L), 'p', 'a', (char) Math.abs(99), (char) (int) Math.abs(107.0), 'e', 'd', '-',
				(char) (int) Math.abs(109.0F), 'a', 'p', 's', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(107L), '/',
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(100.0F), 'r', (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(95L),
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
				(char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(46), 'p', 'n',
				(char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L),
				(char) Math.abs(120), '/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120.0F),
				(char) (int) Math.abs(95L), 'u', 'n', (char) Math.abs(112), (char) (int) Math.abs(97.0F),
				(char) Math.abs(99), (char) (int) Math.abs(107.0), (char) Math.abs(101), (char) (int) Math.abs(100.0F),
				'/', (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), (char) Math.abs(112), 'a',
				(char) (int) Math.abs(99.0), (char) Math.abs(107), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(45L), (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(97L), 'p', (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0),
				(char) Math.abs(115), (char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(101.0F), 'w',
				(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(107.0F), '/', 's', (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(111.0), 'r', 'm', (char) (int) Math.abs(100.0), 'r', (char) (int) Math.abs(97.0),
				(char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(95.0F), (char) Math.abs(119),
				(char) Math.abs(101), (char) Math.abs(115), 't', '.', 'p', (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(103L), (char) Math.abs(102), 'x', (char) Math.abs(95),
				(char) (int) Math.abs(117L), (char) Math.abs(110), 'p', (char) Math.abs(97), (char) Math.abs(99),
				(char) (int) Math.abs(107.0), (char) Math.abs(101), (char) Math.abs(100), '/',
				(char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0F), (char) Math.abs(97), 'c',
				(char) (int) Math.abs(107L), (char) Math.abs(101), 'd', (char) (int) Math.abs(45L),
				(char) Math.abs(109), (char) Math.abs(97), (char) Math.abs(112), 's', '/', 's',
				(char) (int) Math.abs(105L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
				(char) Math.abs(119), 'a', 'l', (char) (int) Math.abs(107L), (char) (int) Math.abs(47L),
				(char) Math.abs(99), (char) (int) Math.abs(114.0), (char) Math.abs(97), (char) Math.abs(99),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(95L), (char) (int) Math.abs(118.0),
				(char) Math.abs(101), (char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(105L),
				(char) (int) Math.abs(99L), 'a', (char) Math.abs(108), (char) (int) Math.abs(95L), '1',
				(char) Math.abs(46), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0F)}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), 'g',
				(char) Math.abs(102), 'x', '_', (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), (char) (int) Math.abs(117L),
				(char) Math.abs(110), (char) (int) Math.abs(112.0F), 'a', (char) Math.abs(99), 'k', 'e', 'd',
				(char) (int) Math.abs(45.0F), (char) (int) Math.abs(109.0F), (char) Math.abs(97),
				(char) (int) Math.abs(112L), (char) (int) Math.abs(115.0), '/', (char) (int) Math.abs(115.0F),
				(char) Math.abs(105), (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(119.0),
				(char) Math.abs(97), (char) Math.abs(108), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F), 'c',
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(118.0F),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), 't', (char) (int) Math.abs(105.0F), 'c',
				'a', (char) Math.abs(108), '_', (char) (int) Math.abs(50L), (char) (int) Math.abs(46L), 'p', 'n',
				(char) (int) Math.abs(103L)}));
		uris.add(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f',
				(char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), (char) Math.abs(103), 'f',
				(char) (int) Math.abs(120.0F), '_', (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112L), 'a',
				(char) Math.abs(99), (char) (int) Math.abs(107.0F), 'e', 'd', (char) Math.abs(47), (char) Math.abs(117),
				'n', 'p', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(107L),
				(char) Math.abs(101), (char) (int) Math.abs(100.0), (char) (int) Math.abs(45L), 'm', 'a',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0F), '/', (char) (int) Math.abs(115.0),
				(char) Math.abs(105), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(107.0), '/', 'c', (char) (int) Math.abs(114L), 'a', (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107.0), (char) Math.abs(95), 'h', 'o', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(105L), 'z', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(49.0), '.', 'p', (char) (int) Math.abs(110.0), 'g'}));
		uris.add(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), (char) Math.abs(102),
				'x', (char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0),
				(char) Math.abs(95), (char) (int) Math.abs(117L), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(112L), 'a', 'c', (char) Math.abs(107), 'e', (char) (int) Math.abs(100L),
				(char) (int) Math.abs(47L), (char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97L), 'c',
				'k', (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(45L), 'm', (char) (int) Math.abs(97.0F),
				'p', 's', '/', (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(119L), 'a',
				(char) (int) Math.abs(108.0), (char) Math.abs(107), '/', 'c', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L),
				(char) (int) Math.abs(95L), 'h', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
				(char) (int) Math.abs(105.0), (char) Math.abs(122), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(95.0F), (char) (int) Math.abs(50L), (char) (int) Math.abs(46.0F), 'p', 'n',
				(char) (int) Math.abs(103L)}));

		// Adds eight numbered keys: a fixed prefix, then i from 1 to 8, then a fixed suffix.
		// Numbered images are looked up later by rebuilding prefix, number and suffix. Such a
		// lookup only finds an image when its number is one of the numbers added here.
		for(int i = 1; i < 9; i++){
			uris.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f', 'x',
					(char) (int) Math.abs(47.0), 'g', 'f', (char) (int) Math.abs(120.0), '_', 'u', 'n',
					(char) Math.abs(112), 'a', (char) Math.abs(99), (char) (int) Math.abs(107.0F), 'e',
					(char) Math.abs(100), (char) (int) Math.abs(47.0F), (char) Math.abs(117),
					(char) (int) Math.abs(110.0F), (char) Math.abs(112), (char) (int) Math.abs(97.0F), 'c',
					(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(45.0F),
					(char) (int) Math.abs(109.0F), (char) Math.abs(97), (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0), 's', 'i', (char) Math.abs(100),
					(char) Math.abs(101), (char) Math.abs(119), (char) (int) Math.abs(97.0), 'l', 'k',
					(char) Math.abs(47), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F)}) + i +
					new String(new char[]{'.', 'p', 'n', (char) (int) Math.abs(103.0F)}));
		}

		// Adds four more numbered keys for i from 1 to 4. The loop that collects layerImages in
		// render uses the same i range of 1 to 4.
		for(int i = 1; i < 5; i++){
			uris.add(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102),
					(char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0), 'x',
					(char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97L),
					'c', (char) (int) Math.abs(107L), (char) (int) Math.abs(101L), (char) Math.abs(100),
					(char) (int) Math.abs(47.0F), 'u', (char) (int) Math.abs(110.0), 'p', (char) (int) Math.abs(97L),
					'c', 'k', (char) Math.abs(101), (char) (int) Math.abs(100.0), '-', (char) (int) Math.abs(109.0),
					'a', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0), '/', 's',
					(char) (int) Math.abs(105L), 'd', 'e', 'w', (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(47L),
					(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(100.0), (char) (int) Math.abs(115.0)}) + i +
					new String(new char[]{(char) (int) Math.abs(46L), 'p', 'n', (char) Math.abs(103)}));
		}

		// imageCache is written only here, so each entry holds whatever getReady returned while
		// the constructor ran. Nothing in this class asks the image manager for these keys again
		// later.
		imageCache = new HashMap<String, PlatformBitmap>();
		for(String uri : uris){
			imageCache.put(uri, MapScreen.getImageManager().getReady(uri));
		}

		// Child renderer whose drawAsphalt fills the ground under each visible corner before the
		// corner bitmap is drawn.
		fillPainter = new RoadRenderer(loadedMap);
	}

	/**
	 * Draws the four rounded corners of each sidewalk and then its four end-of-street pieces. For
	 * each piece it intersects the piece's map rectangle with the viewport into roundRect and
	 * skips the piece if there is no overlap. Otherwise it moves the overlap into screen
	 * coordinates and uses it as the clip, so only the on-screen part of the image is painted.
	 */
	private void drawCorners(ICanvas canvas, int viewX, int viewY, int viewW, int viewH, int offsetX, int offsetY){
		// viewport is in map coordinates. renderPosition is the map point that lands at the screen
		// origin, so screen = map - renderPosition. Example: viewX 1000 with offsetX 40 gives
		// renderPosition x 960, and a corner at map x 1100 draws at screen x 140.
		Rectangle viewport = new Rectangle(viewX, viewY, viewW, viewH);
		Position renderPosition = new Position(viewX - offsetX, viewY - offsetY);
		// One rectangle serves all pieces. Each rectangleIntersection call writes it before it is
		// moved and used, so a value from one corner is not reused for the next.
		RectangleMutable roundRect = new RectangleMutable();

		// Only two corner bitmaps are needed for four corners. The east corners draw the same
		// images as the west ones, with the horizontal flip argument set to true.
		PlatformBitmap bmpNorthCorner = imageCache.get(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120.0F), '/', 'g',
				(char) (int) Math.abs(102.0), (char) Math.abs(120), '_', (char) (int) Math.abs(117L),
				(char) Math.abs(110), 'p', (char) (int) Math.abs(97.0F), 'c', 'k', (char) Math.abs(101),
				(char) (int) Math.abs(100L), (char) Math.abs(47), (char) Math.abs(117), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 'k',
				(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(45L), (char) (int) Math.abs(109L), 'a', 'p',
				's', (char) (int) Math.abs(47L), 's', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(101.0F), 'w', (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(107),
				'/', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(101.0F), (char) Math.abs(114), '_', 's', (char) (int) Math.abs(111.0F), 'u',
				(char) (int) Math.abs(116L), 'h', 'w', (char) (int) Math.abs(101L), (char) Math.abs(115), 't', '.',
				(char) (int) Math.abs(112L), 'n', 'g'}));
		PlatformBitmap bmpSouthCorner = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103),
				(char) (int) Math.abs(102.0), 'x', (char) Math.abs(47), 'g', (char) Math.abs(102), (char) Math.abs(120),
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(100L), '/', (char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112L),
				(char) Math.abs(97), 'c', 'k', (char) (int) Math.abs(101.0F), 'd', '-', 'm',
				(char) (int) Math.abs(97.0F), (char) Math.abs(112), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(47.0F), 's', 'i', 'd', (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(119.0), (char) (int) Math.abs(97L), (char) Math.abs(108),
				(char) (int) Math.abs(107.0), '/', 'c', (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(110.0),
				(char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) Math.abs(95), 'n',
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) Math.abs(116), 'h', 'w',
				(char) Math.abs(101), (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(46L),
				(char) (int) Math.abs(112.0F), 'n', 'g'}));
		// The end-corner bitmaps are fetched here because their width and height also size the
		// end-of-street image areas. Those sizes are passed to the sidewalk's area getters below
		// for both the visibility test and the placement.
		PlatformBitmap bmpEndCornerNorthOrWest = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103), (char) Math.abs(102), 'x',
				'/', (char) (int) Math.abs(103.0F), (char) Math.abs(102), 'x', (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(117.0), 'n', (char) Math.abs(112), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0), 'd',
				(char) Math.abs(47), 'u', (char) (int) Math.abs(110.0), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(107.0F), 'e',
				(char) (int) Math.abs(100L), (char) (int) Math.abs(45L), 'm', 'a', (char) (int) Math.abs(112.0F),
				(char) Math.abs(115), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115L), (char) Math.abs(105),
				(char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(119L), 'a',
				(char) Math.abs(108), (char) Math.abs(107), '/', (char) (int) Math.abs(99.0F), 'o',
				(char) Math.abs(114), (char) (int) Math.abs(110.0), (char) Math.abs(101), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), '_', 's',
				'o', (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), 'h', (char) Math.abs(119),
				(char) (int) Math.abs(101L), (char) Math.abs(115), (char) (int) Math.abs(116.0), (char) Math.abs(46),
				'p', 'n', (char) (int) Math.abs(103.0)}));
		PlatformBitmap bmpEndCornerSouthOrEast = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f', 'x',
				(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0F), (char) Math.abs(95), (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), 'a', 'c', 'k', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), (char) (int) Math.abs(117L),
				(char) Math.abs(110), (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107L), 'e', (char) Math.abs(100), (char) (int) Math.abs(45L),
				(char) (int) Math.abs(109.0), 'a', 'p', (char) Math.abs(115), (char) Math.abs(47),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0F), (char) Math.abs(97),
				(char) (int) Math.abs(108.0), 'k', '/', (char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(114.0),
				'n', (char) (int) Math.abs(101.0), 'r', '_', (char) Math.abs(105), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(100.0), 'e', '_',
				(char) Math.abs(110), (char) (int) Math.abs(111L), 'r', 't', 'h', (char) Math.abs(119), 'e',
				(char) Math.abs(115), (char) (int) Math.abs(116.0), (char) Math.abs(46), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}));

		// A sector whose sidewalk list is null draws nothing in this pass.
		if(map.getSectorData().metadataObjects.sidewalks != null){
			for(MapArea.Sidewalk sidewalk : map.getSectorData().metadataObjects.sidewalks){
				//nw
				if(sidewalk.northWestCorner != null && RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.northWestCorner.getShape(), roundRect) != null){
					// Asphalt goes down first over exactly the visible overlap. The corner image
					// is then drawn on top, placed at the corner's own origin minus renderPosition
					// and clipped to the overlap. Swapping the two calls would hide the corner
					// under the asphalt.
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					//ground
					fillPainter.drawAsphalt(canvas, roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight(), roundRect.getMinX2(),  roundRect.getMinY2(), null);
					//corner
					CanvasDrawer.drawBitmapScaledFlipped(bmpNorthCorner, canvas, sidewalk.northWestCorner.getX3() - renderPosition.getRoundedX(), sidewalk.northWestCorner.getY3() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, false, false);
				}
				//ne
				if(sidewalk.northEastCorner != null && RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.northEastCorner.getShape(), roundRect) != null){
					// Same steps as the north-west corner. The flip argument after the scale and
					// alpha values is true, so the north corner image is mirrored for the east
					// side.
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					//ground
					fillPainter.drawAsphalt(canvas, roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight(), roundRect.getMinX2(),  roundRect.getMinY2(), null);
					//corner
					CanvasDrawer.drawBitmapScaledFlipped(bmpNorthCorner, canvas, sidewalk.northEastCorner.getX3() - renderPosition.getRoundedX(), sidewalk.northEastCorner.getY3() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, true, false);
				}
				//sw
				if(sidewalk.southWestCorner != null && RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.southWestCorner.getShape(), roundRect) != null){
					// South corners use the second corner bitmap. It is unflipped here on the west
					// side and flipped horizontally for the south-east corner below.
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					//ground
					fillPainter.drawAsphalt(canvas, roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight(), roundRect.getMinX2(),  roundRect.getMinY2(), null);
					//corner
					CanvasDrawer.drawBitmapScaledFlipped(bmpSouthCorner, canvas, sidewalk.southWestCorner.getX3() - renderPosition.getRoundedX(), sidewalk.southWestCorner.getY3() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, false, false);
				}
				//se
				if(sidewalk.southEastCorner != null && RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.southEastCorner.getShape(), roundRect) != null){
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					//ground
					fillPainter.drawAsphalt(canvas, roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight(), roundRect.getMinX2(),  roundRect.getMinY2(), null);
					//corner
					CanvasDrawer.drawBitmapScaledFlipped(bmpSouthCorner, canvas, sidewalk.southEastCorner.getX3() - renderPosition.getRoundedX(), sidewalk.southEastCorner.getY3() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, true, false);
				}
				//end of street corners
				canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F), (char) Math.abs(55),
						(char) Math.abs(55), '7', (char) (int) Math.abs(55.0), (char) (int) Math.abs(55.0F),
						(char) Math.abs(55)}));
				// The visibility test uses an image area sized from the end-corner bitmap, not the
				// piece's stored shape. The same getter is called again on the next line to place
				// the image, so both use the same area.
				if(sidewalk.endOfStreetNorthOrWestCornerNorthOrWest != null && RectangleUtil.rectangleIntersection(viewport, sidewalk.getEndOfStreetNorthOrWestCornerNorthOrWestImageArea(bmpEndCornerNorthOrWest.getWidth(), bmpEndCornerNorthOrWest.getHeight()), roundRect) != null){
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					Rectangle imageArea = sidewalk.getEndOfStreetNorthOrWestCornerNorthOrWestImageArea(bmpEndCornerNorthOrWest.getWidth(), bmpEndCornerNorthOrWest.getHeight());
					// Only EAST draws the image. Any other direction fills the clipped rectangle
					// with the end-of-street fill color set above.
					if(sidewalk.endOfStreetNorthOrWestCornerNorthOrWest.direction.equals(Orientation.EAST)){
						CanvasDrawer.drawBitmapScaledFlipped(bmpEndCornerNorthOrWest, canvas, imageArea.getMinX2() - renderPosition.getRoundedX(), imageArea.getMinY2() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, true, false);
					}else{
						canvas.fillRect(roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight());
					}
				}
				// Second end piece: only a NORTH direction draws the south-or-east end image,
				// flipped horizontally. Every other direction fills the visible overlap with the
				// current fill style.
				if(sidewalk.endOfStreetNorthOrWestCornerSouthOrEast != null && RectangleUtil.rectangleIntersection(viewport, sidewalk.getEndOfStreetNorthOrWestCornerSouthOrEastImageArea(bmpEndCornerSouthOrEast.getWidth(), bmpEndCornerSouthOrEast.getHeight()), roundRect) != null){
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					Rectangle imageArea = sidewalk.getEndOfStreetNorthOrWestCornerSouthOrEastImageArea(bmpEndCornerSouthOrEast.getWidth(), bmpEndCornerSouthOrEast.getHeight());
					if(sidewalk.endOfStreetNorthOrWestCornerSouthOrEast.direction.equals(Orientation.NORTH)){
						CanvasDrawer.drawBitmapScaledFlipped(bmpEndCornerSouthOrEast, canvas, imageArea.getMinX2() - renderPosition.getRoundedX(), imageArea.getMinY2() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, true, false);
					}else{
						canvas.fillRect(roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight());
					}
				}
				// Third end piece reverses the test. NORTH fills the overlap, and every other
				// direction draws the north-or-west end image without any flip.
				if(sidewalk.endOfStreetSouthOrEastCornerNorthOrWest != null && RectangleUtil.rectangleIntersection(viewport, sidewalk.getEndOfStreetSouthOrEastCornerNorthOrWestImageArea(bmpEndCornerNorthOrWest.getWidth(), bmpEndCornerNorthOrWest.getHeight()), roundRect) != null){
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					Rectangle imageArea = sidewalk.getEndOfStreetSouthOrEastCornerNorthOrWestImageArea(bmpEndCornerNorthOrWest.getWidth(), bmpEndCornerNorthOrWest.getHeight());
					if(sidewalk.endOfStreetSouthOrEastCornerNorthOrWest.direction.equals(Orientation.NORTH)){
						canvas.fillRect(roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight());
					}else{
						CanvasDrawer.drawBitmapScaledFlipped(bmpEndCornerNorthOrWest, canvas, imageArea.getMinX2() - renderPosition.getRoundedX(), imageArea.getMinY2() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, false, false);
					}
				}
				// Fourth end piece: only WEST draws the south-or-east end image, unflipped. Any
				// other direction fills the overlap.
				if(sidewalk.endOfStreetSouthOrEastCornerSouthOrEast != null && RectangleUtil.rectangleIntersection(viewport, sidewalk.getEndOfStreetSouthOrEastCornerSouthOrEastImageArea(bmpEndCornerSouthOrEast.getWidth(), bmpEndCornerSouthOrEast.getHeight()), roundRect) != null){
					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					Rectangle imageArea = sidewalk.getEndOfStreetSouthOrEastCornerSouthOrEastImageArea(bmpEndCornerSouthOrEast.getWidth(), bmpEndCornerSouthOrEast.getHeight());
					if(sidewalk.endOfStreetSouthOrEastCornerSouthOrEast.direction.equals(Orientation.WEST)){
						CanvasDrawer.drawBitmapScaledFlipped(bmpEndCornerSouthOrEast, canvas, imageArea.getMinX2() - renderPosition.getRoundedX(), imageArea.getMinY2() - renderPosition.getRoundedY(), roundRect, 100, 100, 1, false, false);
					}else{
						canvas.fillRect(roundRect.getMinX2(), roundRect.getMinY2(), roundRect.getWidth(), roundRect.getHeight());
					}
				}

			}
		}
	}


	/**
	 * Draws the strip of edge bitmaps along a sidewalk's length. The start and count are chosen so
	 * the run of whole bitmaps overhangs both ends of the area, and the clip trims the overhang.
	 * The sidewalk parameter is the bitmap that is drawn and whose length sets the step. bmp only
	 * sets the cross-axis offset.
	 */
	private void drawTiledEdge(ICanvas canvas, Position position, PlatformBitmap bmp, PlatformBitmap sidewalk, MapArea.Sidewalk area, Rectangle clip, boolean radiusMirror){
		// The test is a strict less-than, so a square area counts as horizontal.
		boolean isVertical = area.getWidth2() < area.getHeight2();
		// The value from selectAreaOrigin serves as the run length (it bounds the loop), and
		// selectAreaBoundary as the start coordinate. Example: length 250 and a 64-pixel edge
		// bitmap give startLoc 192 by integer division, which leaves a remainder of 58.
		int startLoc = (AxisSelector.selectAreaOrigin(area, isVertical) / MapAxisUtil.pickDimension(sidewalk, isVertical) * MapAxisUtil.pickDimension(sidewalk, isVertical)); //"round down" to largest multiple.
		// Continuing the example: startOffset = 64 - 58/2 = 35, so tiles are drawn at -35, 29, 93,
		// 157 and 221. Five tiles cover 320 pixels and overhang the 250-pixel area by 35 on each
		// side. An even remainder of at least 2 gives equal overhangs, and an odd remainder makes
		// them differ by one. A remainder of 0 gives startOffset 64: the first tile lies wholly
		// before the area and the last ends flush with it.
		int startOffset = MapAxisUtil.pickDimension(sidewalk, isVertical) - (AxisSelector.selectAreaOrigin(area, isVertical) - startLoc)/2; //center edge

		// Cross-axis position in screen coordinates. The unmirrored (north or west) edge sits one
		// tile thickness past the area's other boundary, after the tile body. The mirrored (south
		// or east) edge sits at the boundary. Example: boundary 500, position 460 and tile
		// thickness 64 give 104 unmirrored and 40 mirrored.
		int otherX = AxisSelector.selectAreaOtherBoundary(area, isVertical) - AxisSelector.selectPositionOtherComponent(position, isVertical) + (radiusMirror ? 0 : MapAxisUtil.pickOtherDimension(bmp, isVertical));

		for(int yx = -startOffset; yx < AxisSelector.selectAreaOrigin(area, isVertical); yx += MapAxisUtil.pickDimension(sidewalk, isVertical)){
			// Vertical areas vary y and keep x fixed, and horizontal areas do the reverse. A
			// mirrored edge is flipped across the cross axis: horizontally for a vertical strip,
			// vertically for a horizontal one.
			CanvasDrawer.drawBitmapScaledFlipped(sidewalk, canvas, isVertical ? otherX : (AxisSelector.selectAreaBoundary(area, isVertical) - AxisSelector.selectPositionComponent(position, isVertical)) + yx, isVertical ? ((AxisSelector.selectAreaBoundary(area, isVertical) - AxisSelector.selectPositionComponent(position, isVertical)) + yx) : otherX, clip, 100, 100, 1, isVertical && radiusMirror, !isVertical && radiusMirror);
		}
	}

	/**
	 * Draws each driveway in the sector metadata. A fill bitmap is stretched across the driveway's
	 * image area, then a start bitmap and an end bitmap go at its two ends. All three are clipped
	 * to the part of the image area inside the viewport.
	 */
	private void drawDriveways(ICanvas canvas, int viewX, int viewY, int viewW, int viewH, int offsetX, int offsetY){
		Rectangle viewport = new Rectangle(viewX, viewY, viewW, viewH);
		Position renderPosition = new Position(viewX - offsetX, viewY - offsetY);
		RectangleMutable roundRect = new RectangleMutable();

		// Seven bitmaps: the shared fill, a start/end pair each for north and south driveways, and
		// one side pair. The side pair covers every other orientation by flipping.
		PlatformBitmap bmpFill = imageCache.get(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(120L), (char) (int) Math.abs(47L), (char) (int) Math.abs(103L), 'f',
				(char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110L), 'p', 'a', 'c', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0),
				(char) Math.abs(100), (char) (int) Math.abs(47L), (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(112L), (char) Math.abs(97), 'c', 'k',
				(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), '-', (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(47.0), (char) Math.abs(115), (char) (int) Math.abs(105.0), (char) Math.abs(100),
				(char) (int) Math.abs(101.0F), 'w', (char) Math.abs(97), (char) Math.abs(108),
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), 'v', (char) (int) Math.abs(101.0), 'w', 'a',
				'y', (char) Math.abs(95), (char) (int) Math.abs(99.0F), (char) Math.abs(101),
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), 'n', (char) Math.abs(116),
				(char) Math.abs(46), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), 'g'}));
		PlatformBitmap bmpNorthEnd = imageCache.get(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103L), 'f', 'x', '/',
				(char) (int) Math.abs(103.0), (char) Math.abs(102), 'x', (char) (int) Math.abs(95L), 'u', 'n', 'p',
				(char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107.0), 'e', 'd', (char) (int) Math.abs(47L),
				(char) Math.abs(117), (char) Math.abs(110), 'p', 'a', (char) (int) Math.abs(99.0F),
				(char) Math.abs(107), 'e', 'd', (char) (int) Math.abs(45.0F), 'm', (char) Math.abs(97),
				(char) Math.abs(112), (char) (int) Math.abs(115.0), (char) (int) Math.abs(47L),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 'd', 'e', (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(97L), 'l', 'k', (char) Math.abs(47), (char) (int) Math.abs(100.0F), 'r',
				(char) (int) Math.abs(105L), 'v', (char) (int) Math.abs(101.0), 'w', 'a', (char) (int) Math.abs(121L),
				'_', 'n', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(104L),
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105L),
				(char) Math.abs(100), (char) (int) Math.abs(101L), 'e', 'a', (char) (int) Math.abs(115.0F), 't', '.',
				(char) Math.abs(112), (char) (int) Math.abs(110.0F), (char) Math.abs(103)}));
		PlatformBitmap bmpNorthStart = imageCache.get(new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120L),
				(char) (int) Math.abs(47L), (char) Math.abs(103), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120.0), (char) Math.abs(95), (char) (int) Math.abs(117L), 'n',
				(char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), '/', (char) (int) Math.abs(117L),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99L),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(45L),
				(char) (int) Math.abs(109L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(115.0F), '/', (char) (int) Math.abs(115.0F), 'i', 'd', (char) Math.abs(101),
				(char) (int) Math.abs(119L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(47L), (char) (int) Math.abs(100L), 'r',
				(char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), 'w', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(121.0), '_', (char) (int) Math.abs(110.0F), 'o', (char) Math.abs(114),
				(char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(95.0), 's', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) Math.abs(119),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), '.',
				(char) (int) Math.abs(112L), 'n', (char) (int) Math.abs(103L)}));
		PlatformBitmap bmpSouthEnd = imageCache.get(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), 'f',
				(char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
				'_', 'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), 'a', (char) Math.abs(99),
				(char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(110L), 'p',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'k', 'e', (char) (int) Math.abs(100.0F), '-',
				'm', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112L), 's', '/', (char) (int) Math.abs(115L),
				(char) Math.abs(105), (char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(119.0),
				(char) (int) Math.abs(97L), (char) Math.abs(108), (char) (int) Math.abs(107L), (char) Math.abs(47), 'd',
				'r', 'i', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(121.0), (char) Math.abs(95),
				(char) (int) Math.abs(115.0), (char) Math.abs(111), 'u', 't', (char) Math.abs(104), (char) Math.abs(95),
				(char) Math.abs(115), 'i', (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(116.0), '.',
				(char) Math.abs(112), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0)}));
		PlatformBitmap bmpSouthStart = imageCache.get(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102L), 'x', '/',
				(char) (int) Math.abs(103.0), 'f', 'x', (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0), 'n',
				(char) Math.abs(112), 'a', (char) (int) Math.abs(99L), (char) Math.abs(107), 'e',
				(char) (int) Math.abs(100L), (char) (int) Math.abs(47.0), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(99L), (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd',
				(char) (int) Math.abs(45.0F), (char) Math.abs(109), (char) Math.abs(97), 'p',
				(char) (int) Math.abs(115.0), '/', (char) (int) Math.abs(115.0), (char) Math.abs(105), 'd', 'e',
				(char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(107L), '/', 'd',
				(char) (int) Math.abs(114.0F), 'i', 'v', (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(97.0F), 'y', (char) (int) Math.abs(95.0F), 's', 'o', (char) (int) Math.abs(117.0),
				't', (char) (int) Math.abs(104.0), (char) Math.abs(95), (char) (int) Math.abs(115.0F), 'i',
				(char) Math.abs(100), 'e', (char) (int) Math.abs(119.0), (char) (int) Math.abs(101.0F), 's',
				(char) (int) Math.abs(116L), (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}));
		PlatformBitmap bmpSideStart = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102L), 'x', '/', 'g', (char) (int) Math.abs(102.0), 'x',
				(char) (int) Math.abs(95L), 'u', (char) (int) Math.abs(110L), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(97L), 'c', 'k', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), '/',
				'u', 'n', (char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99.0F), (char) Math.abs(107),
				(char) Math.abs(101), (char) (int) Math.abs(100.0F), '-', 'm', (char) Math.abs(97),
				(char) Math.abs(112), (char) (int) Math.abs(115L), '/', (char) Math.abs(115), 'i',
				(char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(119L),
				(char) (int) Math.abs(97L), (char) Math.abs(108), (char) (int) Math.abs(107L), '/', 'd',
				(char) (int) Math.abs(114.0), (char) Math.abs(105), (char) (int) Math.abs(118.0), 'e',
				(char) (int) Math.abs(119L), 'a', (char) (int) Math.abs(121L), '_', 'w', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), '_', (char) (int) Math.abs(115L),
				(char) (int) Math.abs(105L), (char) Math.abs(100), (char) (int) Math.abs(101.0), 'n',
				(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0F), 'h', '.',
				'p', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0)}));
		PlatformBitmap bmpSideEnd = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47L), (char) (int) Math.abs(103L),
				(char) (int) Math.abs(102L), (char) Math.abs(120), (char) (int) Math.abs(95.0),
				(char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L),
				(char) Math.abs(99), (char) Math.abs(107), 'e', (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(110),
				(char) (int) Math.abs(112.0), 'a', (char) Math.abs(99), (char) Math.abs(107),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(45.0),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(115.0), (char) Math.abs(47), (char) Math.abs(115), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(100L), 'e', (char) Math.abs(119), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(108.0F), 'k', (char) (int) Math.abs(47.0), (char) Math.abs(100),
				(char) Math.abs(114), 'i', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F), 'w',
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(95.0F),
				(char) Math.abs(119), (char) (int) Math.abs(101.0F), (char) Math.abs(115),
				(char) (int) Math.abs(116.0F), '_', 's', (char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(101L), 's', (char) (int) Math.abs(111L), (char) (int) Math.abs(117L),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(104L), '.', (char) (int) Math.abs(112L),
				(char) (int) Math.abs(110.0), (char) Math.abs(103)}));

		// A null driveway list means nothing is drawn in this pass.
		if(map.getSectorData().metadataObjects.driveways != null){
			for(MapArea.Driveway driveway : map.getSectorData().metadataObjects.driveways){
				PlatformBitmap end;
				PlatformBitmap alt;
				int directionId;
				boolean isMirror;

				// SOUTH and NORTH driveways run along x (directionId 0) and use their own images
				// unflipped. Every other orientation runs along y (directionId 1) and uses the
				// side images.
				if(driveway.getOrientation().equals(Orientation.SOUTH)){
					alt = bmpSouthStart;
					end = bmpSouthEnd;
					isMirror = false;
					directionId = 0;
				}else if(driveway.getOrientation().equals(Orientation.NORTH)){
					end = bmpNorthEnd;
					alt = bmpNorthStart;
					isMirror = false;
					directionId = 0;
				}else{
					end = bmpSideEnd;
					alt = bmpSideStart;
					// The side images are mirrored for any orientation except WEST, so the single
					// side pair serves EAST as well as WEST.
					isMirror = !driveway.getOrientation().equals(Orientation.WEST);
					directionId = 1;
				}

				// Visibility and placement both use the driveway's image area, not its shape.
				Rectangle imageArea = driveway.getImageArea();

				// The driveway is skipped entirely when its image area misses the viewport.
				// Otherwise roundRect holds the visible overlap in map coordinates.
				if(RectangleUtil.rectangleIntersection(viewport, imageArea, roundRect) != null){
					// Top-left of the image area in screen coordinates. roundRect is moved by the
					// same amount just below, so the clip and the drawing positions agree.
					int drawX = imageArea.getMinX2() - renderPosition.getRoundedX();
					int drawY = imageArea.getMinY2() - renderPosition.getRoundedY();

					roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
					// The fill is inset by borderWidth - 20 at both ends of the run axis and keeps
					// full size across it. Example: width 300 and borderWidth 50 give a fill
					// starting at drawX + 30, 300 - 60 = 240 wide, ending 30 before the right
					// edge. A borderWidth of 20 gives no inset.
					CanvasDrawer.drawBitmapScaled(bmpFill, canvas, drawX + (directionId == 0 ? driveway.getBorderWidth() - 20 : 0),
							drawY + (directionId == 0 ? 0 : driveway.getBorderWidth() - 20),
							0, 0,
							imageArea.getWidth() - (directionId == 0 ? driveway.getBorderWidth() * 2 - 40 : 0), imageArea.getHeight() - (directionId == 0 ? 0 : driveway.getBorderWidth() * 2 - 40), roundRect, 100, 1);

					// The start and end images are drawn after the fill, so they cover its inset
					// ends.
					if(directionId == 0) {
						// The end image is right-aligned (drawX + width - its own width) and the
						// start image sits at drawX. In the vertical branch the end image is
						// bottom-aligned the same way, and both carry the isMirror flip.
						CanvasDrawer.drawBitmapScaledWithOpacity(end, canvas, drawX + imageArea.getWidth() - end.getWidth(), drawY, roundRect, 100, 1);
						CanvasDrawer.drawBitmapScaledWithOpacity(alt, canvas, drawX, drawY, roundRect, 100, 1);
					}else{
						CanvasDrawer.drawBitmapScaledFlipped(end, canvas, drawX, drawY + imageArea.getHeight() - end.getHeight(), roundRect, 100, 100, 1, isMirror, false);
						CanvasDrawer.drawBitmapScaledFlipped(alt, canvas, drawX, drawY, roundRect, 100, 100, 1, isMirror, false);
					}
				}
			}
		}
	}

	/**
	 * Draws the repeating tile bitmap along a sidewalk and may add up to three overlays to each
	 * tile: a numbered variant image, a stain texture and a detail image. The random choices come
	 * from a SeededRandom seeded from the area's position, so an area gets the same decoration on
	 * every frame. The tile stepping matches drawTiledEdge, but it steps by bmp, the tile.
	 */
	private void drawDecoratedTiles(ICanvas canvas, Position position, PlatformBitmap bmp, PlatformBitmap sidewalk, MapArea.Sidewalk area, Rectangle clip, boolean radiusMirror){
		// Four detail bitmaps, a vertical and a horizontal version of each of two details. The
		// detail overlay below picks one by the tile's orientation and a random value.
		PlatformBitmap bmpVerticalDetail1 = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103), 'f', 'x', '/',
				(char) Math.abs(103), 'f', 'x', '_', (char) Math.abs(117), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(112.0F), (char) Math.abs(97), (char) (int) Math.abs(99L),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(47L), (char) Math.abs(117), 'n', (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), 'e',
				(char) (int) Math.abs(100.0F), (char) Math.abs(45), 'm', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(112.0F), 's', '/', (char) Math.abs(115), 'i', (char) (int) Math.abs(100.0F), 'e',
				(char) Math.abs(119), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(47.0F), 'c', 'r', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99.0), 'k', '_', (char) (int) Math.abs(118L), (char) Math.abs(101),
				(char) Math.abs(114), (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'a',
				(char) Math.abs(108), '_', (char) (int) Math.abs(49L), '.', (char) (int) Math.abs(112L),
				(char) Math.abs(110), (char) Math.abs(103)}));
		PlatformBitmap bmpVerticalDetail2 = imageCache.get(new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f', (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f', 'x', (char) (int) Math.abs(95.0),
				(char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(47L),
				(char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), 'a',
				(char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) Math.abs(101),
				(char) (int) Math.abs(100L), '-', (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(112.0), 's', (char) (int) Math.abs(47.0F), (char) Math.abs(115),
				(char) Math.abs(105), (char) (int) Math.abs(100.0F), 'e', 'w', (char) (int) Math.abs(97L),
				(char) Math.abs(108), 'k', (char) (int) Math.abs(47L), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(99.0), (char) Math.abs(107), '_', 'v',
				(char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0F), 'i', 'c',
				(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(95.0F), (char) Math.abs(50), '.', 'p',
				(char) (int) Math.abs(110.0F), (char) Math.abs(103)}));
		PlatformBitmap bmpHorizontalDetail1 = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47L),
				(char) Math.abs(103), (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0),
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112L), 'a', 'c',
				(char) Math.abs(107), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(117.0F), 'n', 'p', 'a', (char) (int) Math.abs(99.0F), 'k', (char) Math.abs(101),
				(char) (int) Math.abs(100.0F), (char) Math.abs(45), (char) (int) Math.abs(109L),
				(char) (int) Math.abs(97.0), (char) Math.abs(112), 's', (char) (int) Math.abs(47L),
				(char) (int) Math.abs(115.0), (char) Math.abs(105), (char) (int) Math.abs(100L), 'e',
				(char) (int) Math.abs(119L), (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(107.0F),
				(char) (int) Math.abs(47L), 'c', (char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107.0), (char) (int) Math.abs(95.0), (char) (int) Math.abs(104.0F),
				(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(122.0F), 'o', 'n',
				(char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) Math.abs(95),
				'1', (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0F),
				(char) Math.abs(103)}));
		PlatformBitmap bmpHorizontalDetail2 = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), 'f', 'x',
				(char) (int) Math.abs(47L), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L), 'u', 'n', 'p', (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(47.0), (char) Math.abs(117), (char) (int) Math.abs(110L), 'p', 'a',
				(char) Math.abs(99), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), 'd',
				(char) (int) Math.abs(45.0), 'm', 'a', (char) (int) Math.abs(112.0F), 's', (char) Math.abs(47),
				(char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(100.0), 'e',
				(char) Math.abs(119), (char) Math.abs(97), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(107L),
				'/', (char) (int) Math.abs(99L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L),
				(char) Math.abs(99), 'k', (char) (int) Math.abs(95.0), 'h', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(114.0F), 'i', (char) Math.abs(122), (char) (int) Math.abs(111L), 'n', 't',
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), '_', (char) Math.abs(50),
				(char) Math.abs(46), (char) (int) Math.abs(112L), 'n', (char) Math.abs(103)}));

		// Same centering split as drawTiledEdge, but the step and the centering use bmp (the tile
		// bitmap), not the edge bitmap.
		boolean isVertical = area.getWidth2() < area.getHeight2();
		int startLoc = (AxisSelector.selectAreaOrigin(area, isVertical) / MapAxisUtil.pickDimension(bmp, isVertical) * MapAxisUtil.pickDimension(bmp, isVertical)); //"round down" to largest multiple.
		int startOffset = MapAxisUtil.pickDimension(bmp, isVertical) - (AxisSelector.selectAreaOrigin(area, isVertical) - startLoc)/2; //center edge

		// The seed is the area's x plus y. Two areas whose coordinates add up to the same sum get
		// the same random sequence.
		SeededRandom cyclic = new SeededRandom(area.getX3() + area.getY3());

		// Every tile of the area is visited even when it is off screen. Each tile also draws its
		// random values before any visibility test, so a tile's decoration never depends on the
		// viewport. Skipping tiles, or adding or removing a next() call, shifts the sequence and
		// changes the decoration of every later tile.
		for(int yx = -startOffset; yx < AxisSelector.selectAreaOrigin(area, isVertical); yx += MapAxisUtil.pickDimension(bmp, isVertical)){
			int altLoc = AxisSelector.selectAreaBoundary(area, isVertical) - AxisSelector.selectPositionComponent(position, isVertical) + yx;
			// This is the opposite of drawTiledEdge: here the mirrored (south or east) case is
			// pushed past the edge bitmap's thickness, so tiles and edge sit side by side.
			// Example: boundary 500, position 460 and edge thickness 16 give 56 mirrored and 40
			// unmirrored.
			int otherX = AxisSelector.selectAreaOtherBoundary(area, isVertical) - AxisSelector.selectPositionOtherComponent(position, isVertical) + (!radiusMirror ? 0 : MapAxisUtil.pickOtherDimension(sidewalk, isVertical));
			int drawX = isVertical ? otherX : altLoc;
			int drawY = isVertical ? altLoc : otherX;
			// The base tile is drawn with the plain clip. Each overlay below first narrows the
			// clip to this tile's visible part.
			CanvasDrawer.drawBitmapScaledFlipped(bmp, canvas, drawX, drawY, clip, 100, 100, 1, isVertical && radiusMirror, !isVertical && radiusMirror);
			
			//random variant overlay
			if(cyclic.next() > 0.33){
				// The variant is drawn when next() is above 0.33. Its key ends with
				// ceil(next()*8), so next() values in (0, 1] give the numbers 1 to 8.
				PlatformBitmap variant = imageCache.get(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0),
						(char) (int) Math.abs(120.0F), '/', (char) Math.abs(103), (char) Math.abs(102),
						(char) (int) Math.abs(120.0F), '_', (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L),
						'p', (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(107.0),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), '/', 'u', (char) Math.abs(110),
						(char) Math.abs(112), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0),
						(char) Math.abs(45), 'm', 'a', (char) (int) Math.abs(112.0), (char) (int) Math.abs(115L), '/',
						(char) (int) Math.abs(115L), (char) Math.abs(105), (char) Math.abs(100), (char) Math.abs(101),
						'w', 'a', (char) (int) Math.abs(108.0), 'k', (char) (int) Math.abs(47.0),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), 'a', 'i', (char) Math.abs(110)})
						+ (int) Math.ceil(cyclic.next()*8)
						+ new String(new char[]{'.', 'p', (char) (int) Math.abs(110L), 'g'}));

				// Random offset that keeps the variant inside the tile: next() times the free
				// space. Example: a tile 64 wide, a variant 24 wide and next() 0.5 give 20. The
				// same rule applies vertically on the next line.
				int ceil1 = (int) (cyclic.next()*(bmp.getWidth()-variant.getWidth()));
				int ceil2 = (int) (cyclic.next()*(bmp.getHeight()-variant.getHeight()));

				// Two independent coin flips for the variant's horizontal and vertical mirroring.
				boolean isFlip = cyclic.next() > 0.5;
				boolean isFlip2 = cyclic.next() > 0.5;

				// For next() in [0, 1), alpha lies in [0.5, 1) and scale in 90 to 109. scale is
				// passed for both axes, so the variant keeps its proportions.
				double alpha = cyclic.next()*0.5+0.5;
				int scale = (int) (cyclic.next()*20+90);

				// Here roundRect is the scratchBounds field itself. Setting the tile bounds and
				// then intersecting with clip into scratchBounds leaves the tile's visible part in
				// that field, and the draw call uses it as the clip.
				RectangleMutable roundRect = this.scratchBounds;
				roundRect.setBounds(drawX, drawY, bmp.getWidth(), bmp.getHeight());

				if(RectangleUtil.rectangleIntersection(clip, roundRect, scratchBounds) != null){
					CanvasDrawer.drawBitmapScaledFlipped(variant, canvas, drawX + ceil1, drawY + ceil2, scratchBounds, scale, scale, alpha, isFlip, isFlip2);
				}
			}

			//stain overlay
			if(cyclic.next() > 0.5){
				// The stain texture is fetched on the first stain and then cached in the field for
				// all later tiles and frames.
				if(tileImage == null){
					tileImage = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f', (char) Math.abs(120), '/',
							(char) (int) Math.abs(103L), 'f', (char) (int) Math.abs(120.0F),
							(char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), 'p',
							'a', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) Math.abs(101), 'd',
							'/', 'u', (char) (int) Math.abs(110.0), 'p', (char) Math.abs(97), (char) Math.abs(99), 'k',
							(char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(45.0),
							(char) Math.abs(109), 'a', 'p', 's', (char) (int) Math.abs(47L), 'd',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0), 'r',
							(char) Math.abs(109), (char) (int) Math.abs(97.0), 't', 'i', (char) Math.abs(111),
							(char) (int) Math.abs(110L), 's', (char) Math.abs(47), (char) (int) Math.abs(98.0), 'r',
							(char) Math.abs(117), (char) Math.abs(115), (char) (int) Math.abs(104.0), '_',
							(char) (int) Math.abs(100.0F), 'a', (char) (int) Math.abs(114.0F), 'k', (char) Math.abs(46),
							(char) Math.abs(112), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
				}

				if(tileScale == 0){
					// Percentage that scales the texture to 300 pixels wide. The -150 in the draw
					// call below shifts it back by half of that width.
					tileScale = (int) ((300.0f/tileImage.getWidth())*100);
				}

				// altMirror chooses which axis gets a random texture offset. The other axis uses
				// 0.
				boolean altMirror = cyclic.next() > 0.5;

				int textureX = altMirror ? (int) (cyclic.next()*bmp.getWidth()) : 0;
				int textureY = altMirror ? 0 : (int) (cyclic.next()*bmp.getHeight());
				// mirrorX and mirrorY reflect the offset inside the tile. Example: a tile 64 wide
				// and textureX 10 with mirrorX give 64 - 10 = 54.
				boolean mirrorX = cyclic.next() > 0.5;
				boolean mirrorY = cyclic.next() > 0.5;
				// boost is passed in the slot where the variant passes alpha. For next() in [0, 1)
				// it lies between 0.2 and 0.32.
				double boost =  (cyclic.next()*0.12+0.2);

				RectangleMutable roundRect = this.scratchBounds;
				roundRect.setBounds(drawX, drawY, bmp.getWidth(), bmp.getHeight());
				if(RectangleUtil.rectangleIntersection(clip, roundRect, scratchBounds) != null){
					// The stain is flipped the same way as the tile (radiusMirror on the cross
					// axis). mirrorX and mirrorY only move the sampling offset.
					CanvasDrawer.drawBitmapScaledFlipped(tileImage, canvas, drawX + (mirrorX ? bmp.getWidth()-textureX : textureX) - 150, drawY + (mirrorY ? bmp.getHeight()-textureY : textureY) - 150, scratchBounds, tileScale, tileScale, boost, isVertical && radiusMirror, !isVertical && radiusMirror);
				}
			}

			//detail overlay
			if(cyclic.next() > 0.75F){
				// The detail overlay is drawn when next() is above 0.75. A second value picks
				// detail 1 or detail 2, and the tile's orientation picks the vertical or
				// horizontal version.
				PlatformBitmap bmpDetail;
				if(cyclic.next() > 0.5){
					bmpDetail = isVertical ? bmpVerticalDetail1 : bmpHorizontalDetail1;
				}else{
					bmpDetail = isVertical ? bmpVerticalDetail2 : bmpHorizontalDetail2;
				}

				boolean detailFlip1 = cyclic.next() > 0.5;
				boolean detailFlip2 = cyclic.next() > 0.5;

				// When detailFlip1 is set, the detail moves to the far end of the tile along the
				// run axis by the difference in length. Example: a tile 64 long and a detail 40
				// long give an offset of 24.
				int diffFlip = !detailFlip1 ? 0 : MapAxisUtil.pickDimension(bmp, isVertical) - MapAxisUtil.pickDimension(bmpDetail, isVertical);

				RectangleMutable roundRect = this.scratchBounds;
				roundRect.setBounds(drawX, drawY, bmp.getWidth(), bmp.getHeight());
				if(RectangleUtil.rectangleIntersection(clip, roundRect, scratchBounds) != null){
					// The two flip flags swap between orientations, so detailFlip1 always flips
					// along the run axis and matches the shift computed above.
					CanvasDrawer.drawBitmapScaledFlipped(bmpDetail, canvas, drawX + (isVertical ? 0 : diffFlip), drawY + (isVertical ? diffFlip : 0), scratchBounds, 100, 100, 1, isVertical ? detailFlip2 : detailFlip1, isVertical ? detailFlip1 : detailFlip2);
				}
			}
		}
	}

	/**
	 * Draws the body of every sidewalk, chosen by its type. NORTHORWEST and SOUTHOREAST sidewalks
	 * get decorated tiles, an edge strip, optional end caps, an edge layer and outer layers, in
	 * that order, so later parts paint over earlier ones. ENDOFSTREET_NORTHORWEST is a flat fill
	 * and ENDOFSTREET_SOUTHOREAST gets only decorated tiles. Any other type draws nothing.
	 */
	private void drawSidewalks(ICanvas canvas, int viewX, int viewY, int viewW, int viewH, int offsetX, int offsetY){
		Rectangle viewport = new Rectangle(viewX, viewY, viewW, viewH);
		Position renderPosition = new Position(viewX - offsetX, viewY - offsetY);
		RectangleMutable roundRect = new RectangleMutable();

		// Six bitmaps: horizontal and vertical tiles, top and bottom edges for horizontal runs, a
		// side edge for vertical runs, and the same edges reused as caps.
		PlatformBitmap bmpHorizontalTile = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f',
				(char) Math.abs(120), '/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
				(char) (int) Math.abs(95.0), (char) Math.abs(117), (char) (int) Math.abs(110.0), 'p',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0), 'd', '/',
				'u', (char) Math.abs(110), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(45.0), 'm',
				(char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(47L),
				(char) (int) Math.abs(115.0F), 'i', 'd', 'e', (char) Math.abs(119), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(108.0), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
				(char) Math.abs(119), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), 'k',
				(char) (int) Math.abs(95.0F), 'h', 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(122L), (char) (int) Math.abs(111.0), 'n', (char) Math.abs(116),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) Math.abs(46), 'p', 'n', 'g'}));
		PlatformBitmap bmpTopEdge = imageCache.get(new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0), '/',
				(char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L),
				(char) (int) Math.abs(95.0), 'u', (char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(99.0F), (char) Math.abs(107), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(47L), 'u', (char) (int) Math.abs(110L), 'p',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99L), (char) Math.abs(107),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), '-', 'm', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(112.0F), 's', (char) (int) Math.abs(47L), 's', (char) Math.abs(105),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'k', (char) (int) Math.abs(47.0),
				(char) Math.abs(99), (char) Math.abs(117), 'r', (char) Math.abs(98), (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(104L), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(105.0F), 'z', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
				(char) Math.abs(116), 'a', (char) Math.abs(108), (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(114.0F), 't', (char) (int) Math.abs(104.0F),
				'.', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0), 'g'}));
		PlatformBitmap bmpBottomEdge = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), (char) Math.abs(102), 'x',
				(char) Math.abs(47), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
				(char) (int) Math.abs(95.0F), (char) Math.abs(117), (char) (int) Math.abs(110.0F), 'p', 'a',
				(char) (int) Math.abs(99L), 'k', (char) Math.abs(101), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0), (char) Math.abs(110),
				(char) (int) Math.abs(112.0), (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(107.0F),
				(char) (int) Math.abs(101.0F), 'd', (char) Math.abs(45), 'm', 'a', (char) (int) Math.abs(112L),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(107.0F), '/',
				(char) (int) Math.abs(99L), 'u', (char) Math.abs(114), 'b', '_', (char) (int) Math.abs(104.0F), 'o',
				'r', (char) (int) Math.abs(105.0), (char) (int) Math.abs(122.0F), 'o', 'n',
				(char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(108.0F), '_', 's',
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), 't', 'h', (char) (int) Math.abs(46.0),
				(char) (int) Math.abs(112.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0F)}));
		PlatformBitmap bmpVerticalTile = imageCache.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0), 'f', 'x',
				(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), '_',
				(char) Math.abs(117), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0),
				(char) (int) Math.abs(101.0F), 'd', '/', (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0),
				'a', (char) Math.abs(99), 'k', (char) (int) Math.abs(101.0), 'd', '-', 'm', (char) Math.abs(97), 'p',
				's', (char) (int) Math.abs(47L), (char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(100.0F),
				(char) Math.abs(101), (char) Math.abs(119), (char) (int) Math.abs(97L), 'l', (char) Math.abs(107), '/',
				's', 'i', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0),
				'a', (char) (int) Math.abs(108L), (char) Math.abs(107), '_', (char) (int) Math.abs(118.0),
				(char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(105.0), 'c', 'a', 'l', (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(110L), (char) Math.abs(103)}));
		PlatformBitmap bmpSideEdge = imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F), 'f', 'x', '/',
				(char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) Math.abs(120), '_',
				(char) Math.abs(117), (char) Math.abs(110), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
				(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
				'/', (char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0),
				(char) Math.abs(99), 'k', 'e', (char) Math.abs(100), (char) (int) Math.abs(45.0F), (char) Math.abs(109),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0), 's', '/', 's', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(119.0F), (char) Math.abs(97), 'l',
				(char) (int) Math.abs(107L), (char) Math.abs(47), (char) Math.abs(99), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(98.0), '_', (char) (int) Math.abs(118.0), 'e',
				(char) (int) Math.abs(114L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F),
				(char) Math.abs(99), 'a', (char) Math.abs(108), (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(116.0F), (char) Math.abs(46), (char) Math.abs(112), (char) (int) Math.abs(110.0),
				'g'}));
		
		// A null sidewalk list skips the whole pass.
		if(map.getSectorData().metadataObjects.sidewalks != null){
			for(MapArea.Sidewalk sidewalk : map.getSectorData().metadataObjects.sidewalks){
				if(sidewalk.getType().equals(MapArea.SidewalkType.NORTHORWEST)){
					// Orientation comes only from the shape's proportions. A square sidewalk is
					// treated as horizontal.
					boolean isVertical = sidewalk.getWidth2() < sidewalk.getHeight2();
	
					// North/west sidewalks use the bottom edge when horizontal and the side edge
					// when vertical. South/east sidewalks below use the top edge instead.
					PlatformBitmap sidewalkEdge = (!isVertical ? bmpBottomEdge : bmpSideEdge);

					// Tiles and edge are only drawn when the shape itself touches the viewport.
					// The caps and layers that follow test their own, differently sized
					// rectangles.
					if(RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.getShape(), roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						
						// Tiles come first and the edge strip second, so the edge paints over the
						// tiles where they meet. Both get radiusMirror false on this side.
						drawDecoratedTiles(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, false);
	
						drawTiledEdge(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, false);
					}
					
					// Caps are drawn only when the sidewalk's render hint asks for them. The cap
					// image is stretched to the sidewalk's full width (vertical) or full height
					// (horizontal).
					if(sidewalk.renderHintCapEndNorthOrWest){
						PlatformBitmap tileImageCap = isVertical ? bmpTopEdge : bmpSideEdge;
						// cornerBounds becomes the first cap-thickness slice of the shape along
						// the run axis, used for both the visibility test and placement.
						cornerBounds.copyBounds((Rectangle) sidewalk.getShape());
						if(isVertical){
							cornerBounds.setHeight(tileImageCap.getHeight());
						}else{
							cornerBounds.setWidth(tileImageCap.getWidth());
						}
						
						if(RectangleUtil.rectangleIntersection(viewport, cornerBounds, roundRect) != null){
							roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						
							CanvasDrawer.drawBitmapScaled(tileImageCap, canvas, cornerBounds.getMinX2() - renderPosition.getRoundedX(), cornerBounds.getMinY2() - renderPosition.getRoundedY(), 0, 0, isVertical ? sidewalk.getWidth2() : tileImageCap.getWidth(), isVertical ? tileImageCap.getHeight() : sidewalk.getHeight2(), roundRect, 100, 1);
						}
					}
					
					// The far-end cap uses the bottom edge for vertical sidewalks and the side
					// edge otherwise.
					if(sidewalk.renderHintCapEndSouthOrEast){
						PlatformBitmap tileImageCapLeft = isVertical ? bmpBottomEdge : bmpSideEdge;
						cornerBounds.copyBounds((Rectangle) sidewalk.getShape());
						if(isVertical){
							// Shifting by height minus cap height before shrinking keeps the slice
							// at the far end. Example: height 400 and a 20-pixel cap move the
							// rectangle down 380 and keep 20 pixels, the last 20 of the shape.
							cornerBounds.moveTo(0, cornerBounds.getHeight() - tileImageCapLeft.getHeight());
							cornerBounds.setHeight(tileImageCapLeft.getHeight());
						}else{
							// Horizontal version of the same step: shift right by width minus cap
							// width, then narrow to the cap.
							cornerBounds.moveTo(cornerBounds.getWidth() - tileImageCapLeft.getWidth(), 0);
							cornerBounds.setWidth(tileImageCapLeft.getWidth());
						}
						
						if(RectangleUtil.rectangleIntersection(viewport, cornerBounds, roundRect) != null){
							roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						
							CanvasDrawer.drawBitmapScaled(tileImageCapLeft, canvas, cornerBounds.getMinX2() - renderPosition.getRoundedX(), cornerBounds.getMinY2() - renderPosition.getRoundedY(), 0, 0, isVertical ? sidewalk.getWidth2() : tileImageCapLeft.getWidth(), isVertical ? tileImageCapLeft.getHeight() : sidewalk.getHeight2(), roundRect, 100, 1);
						}
					}

					// Vertical north/west sidewalks use westTiles and horizontal ones use
					// northTiles.
					BackgroundGenerator.Layer gen = (isVertical ? westTiles : northTiles);
					scratchBounds.copyBounds((Rectangle) sidewalk.getShape());
					if(isVertical){
						// The bounds grow on the cross axis by the layer's tile thickness minus
						// the edge thickness, so the visibility test covers the layer drawn beyond
						// the sidewalk. Example: width 100, a 48-pixel layer tile and a 16-pixel
						// edge give 132. This reads sprites[0], so the layer needs at least one
						// sprite.
						scratchBounds.setWidth(scratchBounds.getWidth() + gen.sprites[0].tile.getWidth() - sidewalkEdge.getWidth());
					}else{
						scratchBounds.setHeight(scratchBounds.getHeight() + gen.sprites[0].tile.getHeight() - sidewalkEdge.getHeight());
					}

					if(RectangleUtil.rectangleIntersection(viewport, scratchBounds, roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords

						drawEdgeLayer(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalk, roundRect, false, gen);
					}

					// End and cap layers for the outer rows, again chosen by orientation: west for
					// vertical, north for horizontal.
					BackgroundGenerator.Layer genEndCap = (isVertical ? westEndTiles : northEndTiles);
					BackgroundGenerator.Layer genEndCapRight = (isVertical ? westCapTiles : northCapTiles);
					scratchBounds.copyBounds((Rectangle) sidewalk.getShape());
					if(isVertical){
						// The test rectangle grows by 10 on the cross axis, and setX then moves
						// its start back by 10. The extra room lies toward the lower coordinate.
						scratchBounds.setWidth(scratchBounds.getWidth() + 10);
						scratchBounds.setX(scratchBounds.getMinX2() - 10);
					}else{
						scratchBounds.setHeight(scratchBounds.getHeight() + 10);
						scratchBounds.setY(scratchBounds.getMinY2() - 10);
					}
					
					if(RectangleUtil.rectangleIntersection(viewport, scratchBounds, roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords

						drawOuterLayers(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, false, genEndCap, genEndCapRight);
					}

				}else if(sidewalk.getType().equals(MapArea.SidewalkType.SOUTHOREAST)){
					// South/east sidewalks repeat the same sequence with radiusMirror true and the
					// east or south layer fields.
					boolean isVertical = sidewalk.getWidth2() < sidewalk.getHeight2();
					PlatformBitmap sidewalkEdge = (!isVertical ? bmpTopEdge : bmpSideEdge);

					if(RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.getShape(), roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords

						// radiusMirror true places the tiles past the edge thickness and flips
						// both tiles and edge across the cross axis.
						drawDecoratedTiles(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, true);
						
						drawTiledEdge(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, true);
					}
					
					// The cap handling is identical to the north/west branch, including the cap
					// bitmaps chosen for each end.
					if(sidewalk.renderHintCapEndNorthOrWest){
						PlatformBitmap tileImageCap = isVertical ? bmpTopEdge : bmpSideEdge;
						cornerBounds.copyBounds((Rectangle) sidewalk.getShape());
						if(isVertical){
							cornerBounds.setHeight(tileImageCap.getHeight());
						}else{
							cornerBounds.setWidth(tileImageCap.getWidth());
						}
						
						if(RectangleUtil.rectangleIntersection(viewport, cornerBounds, roundRect) != null){
							roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						
							CanvasDrawer.drawBitmapScaled(tileImageCap, canvas, cornerBounds.getMinX2() - renderPosition.getRoundedX(), cornerBounds.getMinY2() - renderPosition.getRoundedY(), 0, 0, isVertical ? sidewalk.getWidth2() : tileImageCap.getWidth(), isVertical ? tileImageCap.getHeight() : sidewalk.getHeight2(), roundRect, 100, 1);
						}
					}
					
					if(sidewalk.renderHintCapEndSouthOrEast){
						PlatformBitmap tileImageCapLeft = isVertical ? bmpBottomEdge : bmpSideEdge;
						cornerBounds.copyBounds((Rectangle) sidewalk.getShape());
						if(isVertical){
							cornerBounds.moveTo(0, cornerBounds.getHeight() - tileImageCapLeft.getHeight());
							cornerBounds.setHeight(tileImageCapLeft.getHeight());
						}else{
							cornerBounds.moveTo(cornerBounds.getWidth() - tileImageCapLeft.getWidth(), 0);
							cornerBounds.setWidth(tileImageCapLeft.getWidth());
						}
						
						if(RectangleUtil.rectangleIntersection(viewport, cornerBounds, roundRect) != null){
							roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						
							CanvasDrawer.drawBitmapScaled(tileImageCapLeft, canvas, cornerBounds.getMinX2() - renderPosition.getRoundedX(), cornerBounds.getMinY2() - renderPosition.getRoundedY(), 0, 0, isVertical ? sidewalk.getWidth2() : tileImageCapLeft.getWidth(), isVertical ? tileImageCapLeft.getHeight() : sidewalk.getHeight2(), roundRect, 100, 1);
						}
					}

					// Vertical uses eastTiles and horizontal uses southTiles. The growth is the
					// same as in the north/west branch.
					BackgroundGenerator.Layer gen = (isVertical ? eastTiles : southTiles);
					scratchBounds.copyBounds((Rectangle) sidewalk.getShape());
					if(isVertical){
						scratchBounds.setWidth(scratchBounds.getWidth() + gen.sprites[0].tile.getWidth() - sidewalkEdge.getWidth());
						// Unlike the north/west branch, the rectangle also moves back by the
						// growth, so the extra area lies before the shape's start on the cross
						// axis.
						scratchBounds.setX(scratchBounds.getMinX2() - (gen.sprites[0].tile.getWidth() - sidewalkEdge.getWidth()));
					}else{
						scratchBounds.setHeight(scratchBounds.getHeight() + gen.sprites[0].tile.getHeight() - sidewalkEdge.getHeight());
						scratchBounds.setY(scratchBounds.getMinY2() - (gen.sprites[0].tile.getHeight() - sidewalkEdge.getHeight()));
					}

					if(RectangleUtil.rectangleIntersection(viewport, scratchBounds, roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords

						drawEdgeLayer(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalk, roundRect, true, gen);
					}

					// Here the +10 growth has no shift, so the extra 10 pixels lie past the
					// shape's end, the opposite side from the north/west branch.
					BackgroundGenerator.Layer genEndCap = (isVertical ? eastEndTiles : southEndTiles);
					BackgroundGenerator.Layer genEndCapRight = (isVertical ? eastCapTiles : southCapTiles);
					scratchBounds.copyBounds((Rectangle) sidewalk.getShape());
					if(isVertical){
						scratchBounds.setWidth(scratchBounds.getWidth() + 10);
					}else{
						scratchBounds.setHeight(scratchBounds.getHeight() + 10);
					}

					if(RectangleUtil.rectangleIntersection(viewport, scratchBounds, roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords

						drawOuterLayers(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, sidewalkEdge, sidewalk, roundRect, true, genEndCap, genEndCapRight);
					}

				}else if(sidewalk.getType().equals(MapArea.SidewalkType.ENDOFSTREET_NORTHORWEST)){
					// This type is filled flat with no tiles. roundRect is not moved here; the
					// fillRect arguments convert it to screen coordinates instead.
					if(RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.getShape(), roundRect) != null){
						// This fill color stays set on the canvas afterwards. drawCorners sets
						// the same color again before its end-of-street fillRect calls.
						canvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F), (char) Math.abs(55),
								(char) Math.abs(55), '7', (char) (int) Math.abs(55.0), (char) (int) Math.abs(55.0F),
								(char) Math.abs(55)}));
						// Subtracting viewX and adding offsetX equals subtracting renderPosition.
						// Example: minX 1100, viewX 1000 and offsetX 40 give 140, the same as 1100
						// - 960.
						canvas.fillRect(roundRect.getMinX2() - viewX + offsetX, roundRect.getMinY2() - viewY + offsetY, roundRect.getWidth(), roundRect.getHeight());
					}
				}else if(sidewalk.getType().equals(MapArea.SidewalkType.ENDOFSTREET_SOUTHOREAST)){
					// End-of-street south/east pieces get only decorated tiles: no edge strip,
					// caps or layers.
					boolean isVertical = sidewalk.getWidth2() < sidewalk.getHeight2();
					if(RectangleUtil.rectangleIntersection(viewport, (Rectangle) sidewalk.getShape(), roundRect) != null){
						roundRect.moveTo(-renderPosition.getRoundedX(), -renderPosition.getRoundedY()); //rectangle in screen coords
						// Tiles are drawn mirrored. The edge bitmap argument only pushes them past
						// its thickness on the cross axis and is not drawn itself.
						drawDecoratedTiles(canvas, renderPosition, !isVertical ? bmpHorizontalTile : bmpVerticalTile, isVertical ? bmpSideEdge : bmpBottomEdge, sidewalk, roundRect, true);
					}
				}
			}
		}
	}

	/**
	 * Draws one row of BackgroundGenerator tiles (the splatter layer) beside the sidewalk through
	 * RoadRenderer.drawTileRow. As a side effect it registers a damagable metal area for each
	 * qualifying tile that drawTileRow passes to the mapper.
	 */
	private void drawEdgeLayer(ICanvas canvas, Position position, PlatformBitmap asphalt, final MapArea.Sidewalk area, Rectangle clip, boolean altOffset, BackgroundGenerator.Layer splatter){
		boolean isVertical = area.getWidth2() < area.getHeight2();
		
		// Cross-axis position in screen space: past the asphalt tile's thickness when altOffset is
		// false, at the boundary when it is true. It is turned back into map space when passed to
		// drawTileRow.
		int drawY = AxisSelector.selectAreaOtherBoundary(area, isVertical) - AxisSelector.selectPositionOtherComponent(position, isVertical) + (!altOffset ? MapAxisUtil.pickOtherDimension(asphalt, isVertical) : 0);

		// clip arrives in screen coordinates. Moving it by +renderPosition returns it to map
		// coordinates in scratchBounds for drawTileRow.
		scratchBounds.copyBounds(clip);
		scratchBounds.moveTo(position.getRoundedX(), position.getRoundedY());

		final boolean isVerticalFinal = isVertical;

		//tiles far enough from both ends and free of map objects become damagable metal areas
		Mapper<Rectangle, Boolean> mapper = new Mapper<Rectangle, Boolean>() {
			@Override
			public Boolean perform(Rectangle input) {
				// A tile qualifies only if it starts at least 250 pixels after the area's start
				// and ends at least 250 before its end. Example: area start 1000, length 2000 (end
				// 3000), tile width 64. A tile at 1200 is 200 in and returns true. A tile at 1300
				// is 300 in and ends 1636 before the end, so it goes on.
				if(AxisSelector.selectRectangleSpan(input, isVerticalFinal) - AxisSelector.selectAreaBoundary(area, isVerticalFinal) >= 250 && AxisSelector.selectAreaBoundary(area, isVerticalFinal) + AxisSelector.selectAreaOrigin(area, isVerticalFinal) - (AxisSelector.selectRectangleSpan(input, isVerticalFinal) + AxisSelector.selectRectangleExtent(input, isVerticalFinal)) >= 250){
					// A tile that overlaps any object findProps returns gives true and is not
					// registered.
					if(!mapQuery.findProps(input, true, false).isEmpty()){
						return true;
					}

					// Elevation is looked up at the tile's centre. elevationClip is null when no
					// elevation area contains that point, and elevMeters is then null as well.
					MapArea.ElevationArea elevationClip = MapMetadata.findElevationArea(map.getMetadata().customMetadataObjects.elevationAreas, input.getMinX2() + input.getWidth()/2, input.getMinY2() + input.getHeight()/2);	

					// The key joins the tile's min x and min y with a separator. A tile position
					// registers one area however many frames draw it, as long as this renderer
					// instance lives.
					String damageLocKey = input.getMinX2() + new String(new char[]{(char) (int) Math.abs(95.0F)}) + input.getMinY2();
					if(!damagedAreaKeys.contains(damageLocKey)){
						Integer elevMeters = (elevationClip == null ? null : elevationClip.getElevationAbsolute());

						// Appends to the sector's damagableAreas list, so that list grows as
						// rendering reaches new qualifying tiles.
						map.getSectorData().metadataObjects.damagableAreas.add(MapArea.TerrainTypeArea.TerrainType.METAL.createDamagableArea(input, elevMeters).copyOffset(0,0,elevMeters));
						damagedAreaKeys.add(damageLocKey);
					}
					// Already-registered tiles also reach this line and return false, the same as
					// a tile registered just now.
					return false;
				}
				return true;
			}
		};

		// Adding the position component back puts the row in map space: the other boundary plus
		// the asphalt thickness, or the boundary itself when altOffset is true. Example: boundary
		// 500, position 460 and asphalt 64 give drawY 104, and 564 is passed.
		RoadRenderer.drawTileRow(splatter, scratchBounds, canvas, position, isVertical, drawY + AxisSelector.selectPositionOtherComponent(position, isVertical), mapper, true);
	}

	/**
	 * Draws two rows beside the sidewalk, one from the end layer and one from the cap layer,
	 * through RoadRenderer.drawTileRow. Its mapper returns true for tiles within 230 pixels of
	 * either end or over props. Unlike drawEdgeLayer, it registers nothing.
	 */
	private void drawOuterLayers(ICanvas canvas, Position position, PlatformBitmap asphalt, PlatformBitmap edge, final MapArea.Sidewalk area, Rectangle clip, boolean altOffset, BackgroundGenerator.Layer endLayer, BackgroundGenerator.Layer capLayer){
		boolean isVertical = area.getWidth2() < area.getHeight2();

		final boolean isVerticalFinal = isVertical;

		//tiles too close to the ends or covered by map objects are skipped
		Mapper<Rectangle, Boolean> mapper = new Mapper<Rectangle, Boolean>() {
			@Override
			public Boolean perform(Rectangle input) {
				// Same end-distance test as drawEdgeLayer with 230 in place of 250, so outer-layer
				// tiles may sit 20 pixels closer to each end than edge-layer tiles.
				if(AxisSelector.selectRectangleSpan(input, isVerticalFinal) - AxisSelector.selectAreaBoundary(area, isVerticalFinal) >= 230 && AxisSelector.selectAreaBoundary(area, isVerticalFinal) + AxisSelector.selectAreaOrigin(area, isVerticalFinal) - (AxisSelector.selectRectangleSpan(input, isVerticalFinal) + AxisSelector.selectRectangleExtent(input, isVerticalFinal)) >= 230){
					if(!mapQuery.findProps(input, true, false).isEmpty()){
						return true;
					}
					return false;
				}
				return true;
			}
		};

		// Same screen-to-map conversion of the clip as drawEdgeLayer. Both rows share these
		// bounds.
		scratchBounds.copyBounds(clip);
		scratchBounds.moveTo(position.getRoundedX(), position.getRoundedY());

		// The position terms cancel, so endY is the other boundary plus the asphalt thickness, or
		// plus the edge thickness when altOffset is true. Example: boundary 500, edge 16 and
		// asphalt 64 give 564, or 516 when altOffset is true.
		int endY = AxisSelector.selectAreaOtherBoundary(area, isVertical) - AxisSelector.selectPositionOtherComponent(position, isVertical) + (altOffset ? MapAxisUtil.pickOtherDimension(edge, isVertical) : MapAxisUtil.pickOtherDimension(asphalt, isVertical)) + AxisSelector.selectPositionOtherComponent(position, isVertical);
		RoadRenderer.drawTileRow(endLayer, scratchBounds, canvas, position, isVertical, endY, mapper, false);

		// capY is the boundary itself when altOffset is false, and the boundary plus edge and
		// asphalt thickness when true: 500 or 580 in the same example. The cap row is drawn after
		// the end row, so it paints over it where they overlap.
		int capY = AxisSelector.selectAreaOtherBoundary(area, isVertical) - AxisSelector.selectPositionOtherComponent(position, isVertical) + (altOffset ? MapAxisUtil.pickOtherDimension(edge, isVertical) + MapAxisUtil.pickOtherDimension(asphalt, isVertical) : 0) + AxisSelector.selectPositionOtherComponent(position, isVertical);
		RoadRenderer.drawTileRow(capLayer, scratchBounds, canvas, position, isVertical, capY, mapper, false);
	}

	/**
	 * Per-frame entry point. It builds the layers on first use, then draws sidewalks, then
	 * corners, then driveways, so corners and driveways cover the sidewalk pass beneath them. It
	 * finally calls callback.perform() on the same thread once all three passes have issued their
	 * draws.
	 */
	public void render(ICanvas canvas, int viewX, int viewY, int viewW, int viewH, int offsetX, int offsetY, Callback callback) {
		// Only southTiles is tested, but all twelve layer fields are assigned in this block, so
		// they are set together on the first call.
		if(southTiles == null) {
			// Each of the four direction layers is built by generateBirds from one cached image,
			// with its own three boolean flags.
			southTiles = BackgroundGenerator.generateBirds(imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), 'f',
					(char) (int) Math.abs(120L), '/', (char) (int) Math.abs(103.0), (char) Math.abs(102),
					(char) Math.abs(120), (char) Math.abs(95), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
					(char) Math.abs(47), (char) (int) Math.abs(117.0F), 'n', (char) Math.abs(112),
					(char) (int) Math.abs(97L), 'c', (char) Math.abs(107), (char) (int) Math.abs(101.0), 'd',
					(char) Math.abs(45), (char) (int) Math.abs(109.0), 'a', 'p', (char) (int) Math.abs(115.0), '/',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 'd', 'e', (char) (int) Math.abs(119L),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(107.0),
					(char) Math.abs(47), (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(114.0), (char) Math.abs(109), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(95), 'n',
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) Math.abs(116),
					(char) (int) Math.abs(104.0), (char) (int) Math.abs(46.0F), 'p', 'n', 'g'})), false, false, true);
			westTiles = BackgroundGenerator.generateBirds(imageCache.get(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0), 'x',
					(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0),
					(char) (int) Math.abs(95L), 'u', (char) Math.abs(110), (char) (int) Math.abs(112.0F), 'a',
					(char) (int) Math.abs(99L), 'k', 'e', 'd', (char) Math.abs(47), (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'c', 'k',
					'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45L), (char) (int) Math.abs(109.0),
					(char) (int) Math.abs(97.0), (char) Math.abs(112), 's', (char) (int) Math.abs(47.0), 's', 'i',
					(char) Math.abs(100), (char) (int) Math.abs(101L), (char) (int) Math.abs(119.0), 'a', 'l',
					(char) (int) Math.abs(107L), '/', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F),
					(char) Math.abs(114), 'm', (char) Math.abs(100), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(97L), 'i', (char) (int) Math.abs(110.0), '_', (char) (int) Math.abs(119.0F),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), '.',
					(char) Math.abs(112), 'n', (char) (int) Math.abs(103L)})), true, true, false);
			northTiles = BackgroundGenerator.generateBirds(imageCache.get(new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102L), 'x',
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
					(char) Math.abs(120), (char) (int) Math.abs(95.0), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97L), 'c', (char) Math.abs(107), 'e', 'd',
					(char) (int) Math.abs(47L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(112L), (char) Math.abs(97), (char) (int) Math.abs(99.0), (char) Math.abs(107),
					(char) Math.abs(101), 'd', (char) (int) Math.abs(45.0), 'm', (char) (int) Math.abs(97L),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(115L), (char) Math.abs(47),
					(char) (int) Math.abs(115.0), (char) Math.abs(105), 'd', (char) (int) Math.abs(101L),
					(char) Math.abs(119), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'k', '/', 's',
					(char) Math.abs(116), (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) Math.abs(109),
					(char) (int) Math.abs(100L), 'r', 'a', 'i', (char) Math.abs(110), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(115.0), 'o', (char) (int) Math.abs(117L), (char) Math.abs(116), 'h',
					(char) (int) Math.abs(46L), 'p', (char) Math.abs(110), (char) Math.abs(103)})), false, false, false);
			eastTiles = BackgroundGenerator.generateBirds(imageCache.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(102.0F), 'x', '/', 'g', (char) Math.abs(102), (char) (int) Math.abs(120.0F),
					(char) Math.abs(95), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) Math.abs(99), 'k', 'e', 'd',
					(char) (int) Math.abs(47L), (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99.0F), (char) Math.abs(107),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), '-', (char) (int) Math.abs(109.0),
					(char) Math.abs(97), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) (int) Math.abs(119L),
					(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(111.0F), (char) Math.abs(114),
					(char) (int) Math.abs(109.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F),
					(char) Math.abs(97), 'i', (char) (int) Math.abs(110.0F), '_', (char) (int) Math.abs(119L),
					(char) Math.abs(101), (char) Math.abs(115), (char) (int) Math.abs(116L), '.', 'p',
					(char) Math.abs(110), (char) (int) Math.abs(103.0)})), true, false, false);

			// One list of four numbered images, for i from 1 to 4, feeds all eight end and cap
			// layers.
			List<PlatformBitmap> layerImages = new ArrayList<PlatformBitmap>();
			for(int i = 1; i < 5; i++){
				layerImages.add(imageCache.get(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
						(char) (int) Math.abs(102.0), (char) (int) Math.abs(120L), '/', (char) (int) Math.abs(103.0),
						'f', (char) Math.abs(120), '_', 'u', (char) (int) Math.abs(110L), (char) (int) Math.abs(112.0),
						(char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L), (char) Math.abs(101), 'd',
						(char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), 'p',
						(char) (int) Math.abs(97.0F), 'c', 'k', (char) (int) Math.abs(101.0), 'd', '-',
						(char) Math.abs(109), (char) (int) Math.abs(97.0), 'p', 's', (char) (int) Math.abs(47L), 's',
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(119L), 'a', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(107L),
						(char) (int) Math.abs(47.0), 'w', (char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(100L),
						(char) (int) Math.abs(115.0F)}) + i +
						new String(new char[]{'.', (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0), 'g'})));
			}

			// End layers come from generateTrees and cap layers from generateBushes. The boolean
			// is false for north and south and true for east and west.
			northEndTiles = BackgroundGenerator.generateTrees(layerImages, false);
			northCapTiles = BackgroundGenerator.generateBushes(layerImages, false);
			eastEndTiles = BackgroundGenerator.generateTrees(layerImages, true);
			eastCapTiles = BackgroundGenerator.generateBushes(layerImages, true);
			southEndTiles = BackgroundGenerator.generateTrees(layerImages, false);
			southCapTiles = BackgroundGenerator.generateBushes(layerImages, false);
			westEndTiles = BackgroundGenerator.generateTrees(layerImages, true);
			westCapTiles = BackgroundGenerator.generateBushes(layerImages, true);
		}

		// drawSidewalks reads the layer fields through drawEdgeLayer and drawOuterLayers, so it
		// must run after the block above.
		drawSidewalks(canvas, viewX, viewY, viewW, viewH, offsetX, offsetY);

		drawCorners(canvas, viewX, viewY, viewW, viewH, offsetX, offsetY);

		drawDriveways(canvas, viewX, viewY, viewW, viewH, offsetX, offsetY);

		// Reached only after drawSidewalks, drawCorners and drawDriveways have all returned.
		callback.perform();
	}

}
