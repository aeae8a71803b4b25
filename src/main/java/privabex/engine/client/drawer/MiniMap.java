/*
 * Renders a scaled-down map panel. Terrain, buildings and territories are painted at a scale of
 * 0.08 into an offscreen map canvas. Each render copies a 157 by 105 window of that canvas into a
 * background canvas, adds markers for players, vehicles and the current objective, and draws a
 * frame sprite over the result. Marker shapes are painted on first use into a small label canvas
 * that acts as a tile atlas, and each tile origin is remembered so the tile is painted only once.
 * The view is held both in map units (viewX, viewY) and in minimap pixels (scrollX, scrollY), and
 * centerOn, panTo and setViewPosition keep the two in step. Player-state, area and signal events
 * queue a fresh paint of the map canvas, and slideIn and slideOut animate the vertical offset that
 * getY adds.
 */
package privabex.engine.client.drawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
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
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.domain2.PolygonTerritory;
import privabex.engine.client.event.model.AreaEvent;
import privabex.engine.client.event.model.SignalEvent;
import privabex.engine.client.event.player.PlayerStateEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Assignable;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.ui.dialog.MapPreviewDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * A minimap for the game.
 */
public class MiniMap implements Drawable.Hittable {

	/**
	 * Math.round(1962.5f) gives 1963, and 1962.5 is 157 / 0.08. This is the view width in map
	 * units that matches the 157-pixel window drawn at scale 0.08.
	 */
	public static final int PANEL_WIDTH = Math.round(1962.5f);
	/**
	 * Math.round(1312.5f) gives 1313, and 1312.5 is 105 / 0.08. This is the view height in map
	 * units that matches the 105-pixel window.
	 */
	public static final int PANEL_HEIGHT = Math.round(1312.5f);
	/**
	 * Default player marker fill style. drawMarker also uses it as a lookup key and maps it to
	 * atlas column 0.
	 */
	private static final String PLAYER_MARKER_DEFAULT = new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(56.0F), '0', '8',
			(char) (int) Math.abs(48.0F), (char) Math.abs(56), (char) Math.abs(48)});
	private static final String HUMAN_MARKER = new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(56.0F),
			'0', (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(56L),
			(char) (int) Math.abs(48.0)});
	private static final String GANG_MARKER = new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(48.0), '0',
			(char) (int) Math.abs(57.0F), (char) (int) Math.abs(102.0), '2', (char) (int) Math.abs(53.0F)});
	private static final String GANGSTER_MARKER = new String(new char[]{(char) (int) Math.abs(35L), (char) Math.abs(48),
			(char) (int) Math.abs(98L), '5', (char) (int) Math.abs(98.0F), '8', '0'});
	private static final String ENEMY_MARKER = new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(102L),
			(char) (int) Math.abs(102.0), '8', (char) (int) Math.abs(48.0F), '8', '0'});
	private static final String DISTRIBUTOR_MARKER = new String(new char[]{'#', (char) Math.abs(102), (char) (int) Math.abs(48.0), '9',
			'f', (char) (int) Math.abs(48.0F), (char) Math.abs(48)});
	/**
	 * drawMarker tells the vehicle markers apart with equals, so constants that alias the same
	 * string match the earliest branch that tests that string.
	 */
	private static final String VEHICLE_MARKER = PLAYER_MARKER_DEFAULT;
	private static final String VEHICLE_ALLY_MARKER = HUMAN_MARKER;
	private static final String VEHICLE_OWN_MARKER = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f',
			(char) (int) Math.abs(56L), '0', '8', (char) (int) Math.abs(48L)});
	private static final String VEHICLE_OTHER_MARKER = VEHICLE_MARKER;
	/**
	 * Scratch rectangle reused by updateClipRect so that no new rectangle is allocated per call.
	 */
	private RectangleMutable viewRect = new RectangleMutable();
	private PlatformBitmap miniMapSprite;
	/**
	 * Set at the end of each render. appendIdentity reports it, so the drawable's identity changes
	 * after every render.
	 */
	private long lastRenderTime;
	private TransitionOld slideTransition;
	private ICanvas backgroundCanvas;
	/**
	 * The area handler replaces this canvas while draws may be waiting in the task queue.
	 * drawMapContents checks isReleased before painting into it.
	 */
	private volatile ICanvas mapCanvas;
	/**
	 * Map bounds minimum multiplied by 0.08. It translates scaled map coordinates into pixels of
	 * the map canvas.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Top-left corner of the view in map units. getViewport and updateClipRect read it.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Top-left corner of the view in scaled minimap pixels, capped so that the 157 by 105 window
	 * stays inside the map canvas.
	 */
	private float scrollX;
	private float scrollY;
	/**
	 * Stays null until updateClipRect first runs, which happens on the first setViewPosition or
	 * centerOn call.
	 */
	private RectangleMutable clipRect;
	/**
	 * Set by requestRedraw and cleared at the start of drawEntities. isRedrawNeeded exposes it.
	 */
	private boolean needsRedraw;
	/**
	 * Held true by PanAnimation while a pan is running and set back to false when the pan
	 * finishes.
	 */
	private boolean transitioning;
	/**
	 * Atlas tile origins that have already been painted into labelCanvas. A marker tile is painted
	 * only when its origin is missing from this set.
	 */
	private Set<Position> drawnIcons = new HashSet<>();
	/**
	 * Reused key for the lookups in drawnIcons. drawMarker stores a copy in the set because this
	 * object changes on every call.
	 */
	private Position scratchPosition = new Position(0, 0);
	/**
	 * Snapshot of the players from the last drawEntities call, refilled on each call.
	 */
	List<AbstractPlayer> players = new ArrayList<>();
	/**
	 * Window of the minimap on the target canvas. drawMarker and the objective icon use it as the
	 * output clip rectangle.
	 */
	private RectangleMutable markerRect = new RectangleMutable();
	/**
	 * Shared return value of getViewport. Callers must copy it if they keep it, because the next
	 * call overwrites it.
	 */
	private RectangleMutable viewportRect = new RectangleMutable();
	/**
	 * Shared return value of getBounds, overwritten on each call.
	 */
	private RectangleMutable boundsRect = new RectangleMutable();
	private MapInstanceAbstract mapInstance;
	private HumanPlayer humanPlayer;
	private BannerPanel mapLayout;
	/**
	 * Marker atlas. Player markers are 6 by 6 tiles in row 0 at columns 0 to 30, and vehicle
	 * markers are 20 by 20 tiles at x 0 to 140 and y 6 to 66.
	 */
	private volatile ICanvas labelCanvas;

	/**
	 * Allocates the three canvases, queues the first map paint and subscribes to the events that
	 * trigger a repaint. The frame sprite must be loaded first because getWidth and getHeight read
	 * it.
	 */
	public MiniMap(final MapInstanceAbstract mapInstance, HumanPlayer humanPlayer, BannerPanel mapLayout) {
		this.mapInstance = mapInstance;
		this.humanPlayer = humanPlayer;
		this.mapLayout = mapLayout;
		// Frame sprite drawn over the minimap. Its size defines getWidth, getHeight and the size
		// of the background canvas.
		miniMapSprite = MapScreen.getGameEngine().getImageManager()
				.getReady(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102L), (char) Math.abs(120), (char) Math.abs(47), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95.0F),
				(char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F),
				(char) Math.abs(99), 'k', 'e', 'd', (char) Math.abs(47), (char) (int) Math.abs(117L), 'n', 'p',
				(char) Math.abs(97), (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(101L), 'd', '-',
				(char) Math.abs(117), 'i', '/', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
				(char) Math.abs(116), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) Math.abs(102),
				(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(47.0), 'd', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(104.0F), 'b', (char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), 'd',
				(char) Math.abs(97), (char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(95.0F), 'n', 'a', 'v',
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(97L), 't',
				(char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), (char) Math.abs(95), 'p', 'a', 'n',
				(char) (int) Math.abs(101L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(46.0F),
				(char) (int) Math.abs(112.0), 'n', (char) (int) Math.abs(103L)}));
		// The background canvas matches the frame sprite. render draws the map window and markers
		// into it, and draw copies it to the screen.
		backgroundCanvas = CanvasDrawer.createCanvasWithFlags(getWidth(), getHeight(), true, false);
		// Must run before scheduleDraw and before any view update, since both read mapCanvas and
		// offsetX/offsetY.
		initMapCanvas();
		// ceil(163.84) gives 164 and ceil(81.92) + 6 gives 88. The atlas needs at least 160 pixels
		// of width (vehicle column 140 plus 20) and 86 of height (vehicle row 66 plus 20).
		int labelWidth = (int) Math.ceil(163.83999633789062);
		int labelHeight = (int) Math.ceil(81.91999816894531) + 6;
		Log.debug(new String(new char[]{(char) (int) Math.abs(77.0F), (char) (int) Math.abs(105.0), 'n',
				(char) (int) Math.abs(105.0F), 'm', (char) (int) Math.abs(97.0), 'p', ' ', (char) (int) Math.abs(115L),
				(char) (int) Math.abs(104.0F), 'a', (char) (int) Math.abs(112.0), (char) Math.abs(101), ' ',
				(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) Math.abs(105),
				(char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0),
				(char) Math.abs(32)}) + labelWidth + new String(new char[]{(char) (int) Math.abs(47.0F)}) + labelHeight
				+ new String(new char[0]));
		// Holds the marker tiles cached by drawMarker. Markers are painted here once and then
		// copied out on each frame.
		labelCanvas = CanvasDrawer.createCanvasWithFlags(labelWidth, labelHeight, true, false);
		// Map painting is queued rather than done inline, so it runs later on the engine's task
		// queue.
		scheduleDraw(mapInstance);
		// Each player-state event queues a full repaint of the map canvas, so anything drawn in
		// drawMapContents picks up the new state.
		PlayerStateEvent.subscribe(new PlayerStateEvent.PlayerStateListener() {
			@Override
			public void onPlayerState(PlayerStateEvent event) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), (char) (int) Math.abs(101L), 'r',
						(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0),
						(char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(121.0), ' ',
						(char) Math.abs(117), (char) (int) Math.abs(112.0F), 'd', (char) Math.abs(97),
						(char) (int) Math.abs(116.0), 'e', (char) Math.abs(100), (char) (int) Math.abs(44.0), ' ', 'u',
						(char) (int) Math.abs(112L), (char) (int) Math.abs(100L), (char) Math.abs(97),
						(char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(110),
						(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) (int) Math.abs(109.0F),
						(char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(105L),
						(char) Math.abs(109), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0F)}));
				MiniMap.this.scheduleDraw(mapInstance);
			}
		}, false);
		// the map canvas is released and created again at the new size
		AreaEvent.subscribe(new AreaEvent.Handler() {
			@Override
			public void onArea(AreaEvent event) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101L), 'c',
						(char) Math.abs(116), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
						(char) Math.abs(32), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0), 'a',
						(char) Math.abs(110), 'g', (char) (int) Math.abs(101.0F), (char) Math.abs(100), ',',
						(char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(112L), 'd', 'a',
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
						(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) (int) Math.abs(109L),
						(char) (int) Math.abs(105.0), (char) Math.abs(110), 'i', (char) (int) Math.abs(109L), 'a',
						(char) (int) Math.abs(112.0F)}));
				// The old canvas is cleared before initMapCanvas replaces the field, because the
				// new map bounds can change both the size and offsetX/offsetY.
				PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(mapCanvas);
				initMapCanvas();
				MiniMap.this.scheduleDraw(mapInstance);
			}
		}, false);
		// A signal event only queues a repaint. The map canvas is kept at its current size.
		SignalEvent.subscribe(new SignalEvent.Handler() {
			@Override
			public void onSignal(SignalEvent event) {
				Log.debug(new String(new char[]{'C', 'a', (char) Math.abs(110), 'v', (char) (int) Math.abs(97.0),
						(char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
						's', 't', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), 'e',
						(char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(117.0F), (char) (int) Math.abs(112L), (char) Math.abs(100), 'a',
						(char) (int) Math.abs(116L), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ', 'm',
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(105L),
						(char) Math.abs(109), (char) Math.abs(97), 'p'}));
				MiniMap.this.scheduleDraw(mapInstance);
			}
		}, false);
	}

	/**
	 * Sizes the map canvas to the map bounds at scale 0.08 and sets a translation, so that points
	 * scaled by 0.08 land on the canvas. For example, bounds 5000 wide starting at x 1000 give a
	 * canvas 400 wide with offsetX 80.
	 */
	private void initMapCanvas() {
		Rectangle mapBounds = mapInstance.getBounds();
		int mapWidth = (int) (mapBounds.getWidth() * 0.08f);
		int mapHeight = (int) (mapBounds.getHeight() * 0.08f);
		Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'a', 't',
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(32L), 'm', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
				(char) Math.abs(105), (char) (int) Math.abs(109.0), 'a', 'p', (char) Math.abs(32),
				(char) (int) Math.abs(98L), 'u', 'f', (char) (int) Math.abs(102L), 'e', (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0), 'a', (char) (int) Math.abs(110.0F), 'v',
				(char) (int) Math.abs(97L), (char) Math.abs(115), ',', ' ', (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(105.0), 'z', (char) Math.abs(101), ' '}) + mapWidth
				+ new String(new char[]{(char) (int) Math.abs(47.0F)}) + mapHeight + new String(new char[0]));
		mapCanvas = CanvasDrawer.createCanvasWithFlags(mapWidth, mapHeight, true, false);
		// Continuing the example, a map point at x 1500 scales to 120 and, after the translation
		// by -80, lands at canvas pixel 40.
		offsetX = (int) (mapBounds.getMinX2() * 0.08f);
		offsetY = (int) (mapBounds.getMinY2() * 0.08f);
		// Only the translation is set here. Every drawing call in drawMapContents and drawPath
		// multiplies coordinates by 0.08 itself.
		mapCanvas.setTransform(1.0, 0.0, 0.0, 1.0, -offsetX, -offsetY);
	}

	/**
	 * Paints the static minimap layers in order: accessible area, terrain areas clipped to it,
	 * buildings, territories, mock vehicles, then a backdrop behind all of them. It ends by
	 * flagging a redraw so the next render copies the new picture.
	 */
	private void drawMapContents(MapInstanceAbstract mapInstance) {
		// The canvas may have been cleared by releaseCanvases or by an area event before this
		// queued task ran, so painting stops here.
		if (mapCanvas.isReleased()) {
			return;
		}
		// Paired with the restore at the end. This resets the composite operation and fill style
		// that this method changes.
		mapCanvas.save();
		// Clearing first keeps shapes from an earlier paint, such as an old territory, from
		// staying under the new layers.
		CanvasDrawer.clearCanvas(mapCanvas);
		// Fill style for the accessible area polygon, which the composite steps below use as the
		// base shape.
		mapCanvas.setFillStyle(new String(new char[]{'#', (char) Math.abs(48), (char) (int) Math.abs(48.0F), (char) Math.abs(48), '0',
				(char) (int) Math.abs(48.0), (char) (int) Math.abs(48L)}));
		// draw the main terrain
		Shape.Point[] mainPolygonPoints = mapInstance.getAccessibleArea().getPoints();
		// The polygon is traced from its first point, so the accessible area must have at least
		// one point.
		mapCanvas.beginPath();
		mapCanvas.moveTo(mainPolygonPoints[0].getX() * 0.08f, mainPolygonPoints[0].getY() * 0.08f);
		for (int i = 1; i < mainPolygonPoints.length; i++) {
			mapCanvas.lineTo(mainPolygonPoints[i].getX() * 0.08f, mainPolygonPoints[i].getY() * 0.08f);
		}
		// close the polygon
		mapCanvas.lineTo(mainPolygonPoints[0].getX() * 0.08f, mainPolygonPoints[0].getY() * 0.08f);
		mapCanvas.closePath();
		mapCanvas.fill();
		// draw the terrain areas on top of the main terrain; SOURCE_ATOP keeps them inside it
		mapCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_ATOP);
		mapCanvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(50.0), (char) (int) Math.abs(50.0F),
				'2', (char) Math.abs(50), (char) (int) Math.abs(50L), (char) (int) Math.abs(50.0)}));
		// Terrain-type areas are tinted inside the accessible area. Rectangles use fillRect, and
		// any other shape is traced point by point.
		for (MapArea underlay : mapInstance.getSectorData().metadataObjects.terrainTypeAreas) {
			if (underlay.getShape() instanceof Rectangle) {
				mapCanvas.fillRect(underlay.getX3() * 0.08f, underlay.getY3() * 0.08f,
						underlay.getWidth2() * 0.08f, underlay.getHeight2() * 0.08f);
			} else {
				Shape.Point[] terrainElementPoints = underlay.getShape().getPoints();
				mapCanvas.beginPath();
				mapCanvas.moveTo(terrainElementPoints[0].getX() * 0.08f, terrainElementPoints[0].getY() * 0.08f);
				for (int i = 1; i < terrainElementPoints.length; i++) {
					mapCanvas.lineTo(terrainElementPoints[i].getX() * 0.08f, terrainElementPoints[i].getY() * 0.08f);
				}
				// close the polygon
				mapCanvas.lineTo(terrainElementPoints[0].getX() * 0.08f, terrainElementPoints[0].getY() * 0.08f);
				mapCanvas.closePath();
				mapCanvas.fill();
			}
		}
		// draw the building(s)
		mapCanvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(52.0), '4', '4', '4',
				(char) Math.abs(52), (char) Math.abs(52)}));
		// Each blocking footprint goes through the size filter below. Areas that pass are drawn
		// with the building fill, or with the highlight when they hold a matching property.
		for (MapArea ground : mapInstance.getSectorData().metadataObjects.blockingFootprintAreas) {
			// skip small areas and large areas that are not thin strips
			if ((ground.getShape().getBounds().getWidth() + ground.getShape().getBounds().getHeight()) >= 100) {
				// For example, an area 60 by 30 is skipped by the outer test (sum 90). An area at
				// least PLOT_SIZE_WIDTH_PX wide and more than 20 high is also skipped, while one
				// just as wide but only 10 high is drawn.
				if (!(ground.getShape().getBounds().getWidth() >= MapArea.Plot.PLOT_SIZE_WIDTH_PX && ground.getShape().getBounds().getHeight() > 20
						|| ground.getShape().getBounds().getHeight() >= MapArea.Plot.PLOT_SIZE_HEIGHT_PX
								&& ground.getShape().getBounds().getWidth() > 20)) {
					// buildings holding a matching property are filled differently
					if (isPlotInArea(mapInstance, ground)) {
						// Highlight fill for this area only. The fill style is set back after the
						// shape is drawn.
						mapCanvas.setFillStyle(new String(new char[]{(char) Math.abs(35), '4', '9', (char) (int) Math.abs(57.0F), '3', '4',
								(char) (int) Math.abs(57.0)}));
					}
					if (ground.getShape() instanceof Rectangle) {
						// Math.max keeps each side at least 1 pixel, so a building 5 units wide
						// (0.4 pixels at scale) still shows as a 1-pixel strip.
						mapCanvas.fillRect(ground.getX3() * 0.08f, ground.getY3() * 0.08f,
								Math.max(1.0f, ground.getWidth2() * 0.08f), Math.max(1.0f, ground.getHeight2() * 0.08f));
					} else {
						Shape.Point[] buildingPoints = ground.getShape().getPoints();
						mapCanvas.beginPath();
						mapCanvas.moveTo(buildingPoints[0].getX() * 0.08f, buildingPoints[0].getY() * 0.08f);
						for (int i = 1; i < buildingPoints.length; i++) {
							mapCanvas.lineTo(buildingPoints[i].getX() * 0.08f, buildingPoints[i].getY() * 0.08f);
						}
						// close the polygon
						mapCanvas.lineTo(buildingPoints[0].getX() * 0.08f, buildingPoints[0].getY() * 0.08f);
						mapCanvas.closePath();
						mapCanvas.fill();
					}
					// Resets to the normal building fill, so a highlight never carries over to the
					// next area.
					mapCanvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L), (char) Math.abs(52), (char) (int) Math.abs(52.0F),
							'4', (char) (int) Math.abs(52.0F), '4', '4'}));
				}
			}
		}
		// draw the territories of the player and the enemy gangs
		if (MultiplayerManager.getInstance().getCurrentSession() != null) {
			if (MultiplayerManager.getInstance().getCurrentSession().getTerritory() != null) {
				// Each inner list is the outline of one shape of the territory. drawPath draws all
				// of them in one fill.
				List<List<Shape.Point>> path = MultiplayerManager.getInstance().getCurrentSession().getTerritory().getOutlines();
				if (!path.isEmpty()) {
					Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), (char) Math.abs(110),
							(char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F), 'r',
							(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0), (char) Math.abs(32),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
							'r', 'i', (char) Math.abs(116), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
							(char) Math.abs(110), ' ', (char) Math.abs(109), 'i', (char) Math.abs(110), 'i', 'm',
							(char) Math.abs(97), (char) Math.abs(112), ' ', (char) (int) Math.abs(40.0)}) + path.size()
							+ new String(new char[]{(char) (int) Math.abs(32.0), 's', (char) Math.abs(104),
							(char) (int) Math.abs(97.0), 'p', (char) Math.abs(101), '(', (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(41L), (char) (int) Math.abs(41.0)}));
					drawPath(path, new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(56.0F), '0',
							(char) Math.abs(102), (char) (int) Math.abs(102.0F), '8', '0'}));
				} else {
					Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0F),
							(char) Math.abs(32), 't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(114.0F), (char) Math.abs(105), (char) Math.abs(116),
							(char) Math.abs(111), 'r', (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), 't',
							'o', ' ', (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(114.0)}));
				}
			}
			// Each gang territory is coloured by the status derived from that gang's hostility
			// percentage.
			if (MultiplayerManager.getInstance().getCurrentSession().getGangTerritories() != null) {
				for (Map.Entry<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> entry : MultiplayerManager.getInstance()
						.getCurrentSession().getGangTerritories().entrySet()) {
					List<List<Shape.Point>> path = entry.getValue().getOutlines();
					Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'n', (char) (int) Math.abs(100L),
							(char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(105.0), 'n',
							(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 'g', 'a', (char) Math.abs(110),
							(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(114.0F), 'i',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), 'r', 'y',
							(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
							' ', 'g', 'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + entry.getKey()
							+ new String(new char[]{']', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(110L), (char) Math.abs(32), 'm', (char) Math.abs(105),
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0), 'm', (char) (int) Math.abs(97L),
							'p', (char) (int) Math.abs(32L), '('}) + path.size()
							+ new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 'h', 'a',
							(char) Math.abs(112), 'e', (char) Math.abs(40), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(41.0), ')'}));
					if (!path.isEmpty()) {
						drawPath(path, EnemyGangInstance.statusForScore(entry.getKey().enemyGang.getHostilityPercent()).getMinimapColor());
					} else {
						Log.debug(new String(new char[]{(char) (int) Math.abs(78L), 'o', (char) (int) Math.abs(32.0), 't',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0),
								'i', (char) Math.abs(116), 'o', (char) Math.abs(114), 'y', ' ', 't', (char) Math.abs(111),
								' ', 'r', (char) (int) Math.abs(101.0F), (char) Math.abs(110), 'd',
								(char) (int) Math.abs(101.0F), (char) Math.abs(114)}));
					}
				}
			}
		} else if (mapInstance != null && mapInstance.getTerritory() != null) {
			// Without a session, the map's own territory is drawn first, then each enemy gang's
			// territory in its relationship colour.
			List<List<Shape.Point>> path = mapInstance.getTerritory().getOutlines();
			if (!path.isEmpty()) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) Math.abs(101),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(114.0),
						(char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
						(char) Math.abs(32), (char) (int) Math.abs(116L), (char) Math.abs(101),
						(char) (int) Math.abs(114.0), 'r', 'i', 't', (char) (int) Math.abs(111L), (char) Math.abs(114),
						(char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(110.0F), (char) Math.abs(32), 'm', 'i', (char) (int) Math.abs(110L), 'i',
						'm', 'a', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(40)})
						+ path.size() + new String(new char[]{(char) (int) Math.abs(32.0), (char) Math.abs(115), 'h',
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0F), (char) Math.abs(101),
						(char) (int) Math.abs(40.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(41.0F),
						(char) (int) Math.abs(41L)}));
				drawPath(path, new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(56L), '0', 'f', 'f',
						(char) (int) Math.abs(56.0), '0'}));
			} else {
				Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0F),
						(char) Math.abs(32), (char) Math.abs(116), 'e', 'r', (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), 'r',
						'y', (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), 'o', (char) Math.abs(32), 'r',
						(char) Math.abs(101), (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0), 'e',
						(char) (int) Math.abs(114.0F)}));
			}
			// Every gang from the map instance is visited. Gangs with an empty outline list are
			// only logged.
			for (EnemyGangInstance territory : mapInstance.getEnemyGangs()) {
				List<List<Shape.Point>> gangTerritoryPath = territory.getTerritory().getOutlines();
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F), 'e', (char) (int) Math.abs(114.0F),
						'i', 'n', (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(103L), 'a',
						'n', (char) (int) Math.abs(103.0F), (char) Math.abs(32), (char) (int) Math.abs(116.0),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(105.0),
						't', (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(121.0),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(111),
						(char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(103.0F),
						(char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0),
						(char) Math.abs(32), (char) (int) Math.abs(91L)}) + territory
						+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0F), 'o', 'n',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0), 'i', (char) (int) Math.abs(110L),
						'i', 'm', 'a', (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L), '('}) + gangTerritoryPath.size()
						+ new String(new char[]{' ', (char) (int) Math.abs(115L), 'h', (char) (int) Math.abs(97.0F),
						'p', 'e', (char) Math.abs(40), 's', ')', (char) (int) Math.abs(41L)}));
				if (!gangTerritoryPath.isEmpty()) {
					drawPath(gangTerritoryPath, territory.getRelationshipStatus().getMinimapColor());
				} else {
					Log.debug(new String(new char[]{'N', 'o', (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(114L), 'r', 'i', 't', (char) Math.abs(111), (char) Math.abs(114),
							(char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(32L), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(110),
							(char) (int) Math.abs(100L), 'e', (char) Math.abs(114)}));
				}
			}
		}
		// draw the mock vehicles
		mapCanvas.setFillStyle(VEHICLE_MARKER);
		// Mock vehicles are drawn over the territories. Rectangles use fillRect, and any other
		// shape is traced point by point.
		for (MapArea mockVehicle : mapInstance.getSectorData().metadataObjects.mockVehicles) {
			if (mockVehicle.getShape() instanceof Rectangle) {
				// A copy is made so that inflate does not change the vehicle's own shape.
				RectangleMutable vehicleBounds = new RectangleMutable((Rectangle) mockVehicle.getShape());
				vehicleBounds.inflate(5);

				mapCanvas.fillRect(vehicleBounds.getMaxX() * 0.08f, vehicleBounds.getMaxY() * 0.08f,
						Math.max(1.0f, vehicleBounds.getMinY() * 0.08f), Math.max(1.0f, vehicleBounds.getMinX() * 0.08f));
			} else {
				Shape.Point[] vehiclePoints = mockVehicle.getShape().getPoints();
				mapCanvas.beginPath();
				mapCanvas.moveTo(vehiclePoints[0].getX() * 0.08f, vehiclePoints[0].getY() * 0.08f);
				for (int i = 1; i < vehiclePoints.length; i++) {
					mapCanvas.lineTo(vehiclePoints[i].getX() * 0.08f, vehiclePoints[i].getY() * 0.08f);
				}
				// close the polygon
				mapCanvas.lineTo(vehiclePoints[0].getX() * 0.08f, vehiclePoints[0].getY() * 0.08f);
				mapCanvas.closePath();
				mapCanvas.fill();
			}
		}
		// With DESTINATION_ATOP, new paint goes beneath what is already drawn. Because this
		// rectangle spans the whole translated canvas, it lays a backdrop behind every shape drawn
		// so far.
		mapCanvas.setCompositeOperation(ICanvas.Composite.DESTINATION_ATOP);
		mapCanvas.setFillStyle(new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(50.0), (char) (int) Math.abs(53L),
				(char) (int) Math.abs(48.0), (char) (int) Math.abs(51.0), (char) (int) Math.abs(48.0),
				(char) Math.abs(48)}));
		// The rectangle starts at offsetX/offsetY because of the canvas translation, so it covers
		// pixel 0,0 to the full width and height.
		mapCanvas.fillRect(offsetX, offsetY, mapCanvas.getWidth(), mapCanvas.getHeight());
		mapCanvas.restore();
		// The map buffer changed, so the next frame must copy it again.
		requestRedraw();
	}

	/**
	 * Checks whether the area contains the entrance or one of the icon positions of a property on it that is
	 * free or owned by the player's profile.
	 */
	private boolean isPlotInArea(MapInstanceAbstract mapInstance, MapArea area) {
		// The entrance and each icon position are relative to the property's first plot. Each is
		// tested as a 1 by 1 rectangle against the area shape, and the first hit ends the search.
		boolean flag = false;
		PropertyInstance property = (PropertyInstance) area.getPropertyInstance();
		// Property metadata is only looked at when the property has plots and is either owned or
		// has sale time left.
		if (property != null && !property.getPlots().isEmpty() && ((property.getProperty().getOwnership() != null)
				|| (property.getProperty().getForSaleTimeLeftMS() > 0))) {
			// highlight if the property is free or its owner's profile is the player's
			if ((property.getProperty().getForSaleTimeLeftMS() > 0)
					|| (property.getProperty().getOwnership().getOwner().getId() == MapScreen.getInstance().getProfile()
							.getId())) {
				// For example, entrance (3, 4) on a first plot at (100, 200) tests the point (103,
				// 204) against the area.
				if (area.getShape().intersectsRectangle(
						property.getMetadata().entrance.getRoundedX() + property.getPlots().get(0).getX3(),
						property.getMetadata().entrance.getRoundedY() + property.getPlots().get(0).getY3(), 1,
						1)) {
					flag = true;
				} else {
					// Reached only when the entrance misses. Any icon position inside the area is
					// enough.
					for (Position iconPosition : property.getMetadata().iconPositions) {
						if (area.getShape().intersectsRectangle(
								iconPosition.getRoundedX() + property.getPlots().get(0).getX3(),
								iconPosition.getRoundedY() + property.getPlots().get(0).getY3(), 1, 1)) {
							flag = true;
							break;
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * Draws the visible part of the map and the markers of players, vehicles and the current objective onto
	 * the given canvas.
	 * 
	 * @param originX The x position to draw at.
	 * @param originY The y position to draw at.
	 */
	private void drawEntities(ICanvas canvas, int originX, int originY, MapInstanceAbstract mapInstance,
			List<AbstractPlayer> players, List<VehicleInstance> vehicles) {
		// Cleared at the start, so any redraw requested while drawing sets the flag again for the
		// next frame.
		needsRedraw = false;
		// Copies the list into the shared field, so the caller's list is not kept.
		this.players.clear();
		this.players.addAll(players);
		// Sets the output window once. It is then reused as the clip rectangle for every marker
		// and for the objective icon.
		markerRect.setBounds(originX, originY, 157, 105);

		// scrollX minus offsetX turns minimap pixels into map canvas pixels. For example, scrollX
		// 100 with offsetX 80 reads source x 20. A failed copy is logged with the sizes involved,
		// and the markers are still drawn.
		try {
			// copy the part of the map that is visible at this scroll position into the canvas
			canvas.drawCanvasRegion(mapCanvas, scrollX - offsetX, scrollY - offsetY,
					157.0, 105.0, originX, originY,
					157.0, 105.0);
		} catch (RuntimeException e) {
			MapScreen.logException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(114.0F),
					' ', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114L), (char) Math.abs(97), 'w',
					(char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) Math.abs(103), ' ', 'm',
					(char) Math.abs(105), 'n', 'i', 'm', (char) (int) Math.abs(97.0), 'p', (char) (int) Math.abs(32L),
					(char) Math.abs(98), 'u', 'f', (char) (int) Math.abs(102L), 'e', (char) Math.abs(114),
					(char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0), (char) Math.abs(103),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
					(char) (int) Math.abs(97L), 'n', 'v', 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(32L),
					's', 'i', (char) (int) Math.abs(122.0), (char) (int) Math.abs(101.0F), ' ',
					(char) (int) Math.abs(61L), (char) Math.abs(32)}) + canvas.getWidth()
					+ new String(new char[]{(char) Math.abs(47)}) + canvas.getHeight()
					+ new String(new char[]{(char) (int) Math.abs(44.0), ' ', 'b', (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(102L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(32.0), (char) Math.abs(61), (char) (int) Math.abs(32L)}) + mapCanvas.getWidth()
					+ new String(new char[]{(char) Math.abs(47)}) + mapCanvas.getHeight()
					+ new String(new char[]{(char) Math.abs(44), ' ', (char) Math.abs(118),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0), 'p',
					(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(116L), 'X', 'S',
					(char) (int) Math.abs(99.0), (char) Math.abs(97), 'l', (char) Math.abs(101),
					(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), '=', ' '}) + scrollX
					+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
					(char) Math.abs(118), 'i', (char) (int) Math.abs(101.0), 'w', 'p', (char) (int) Math.abs(111L), 'r',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(89.0), (char) (int) Math.abs(83.0F),
					(char) Math.abs(99), (char) Math.abs(97), 'l', (char) (int) Math.abs(101.0F), 'd', ' ',
					(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F)}) + scrollY
					+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(119.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(61L), (char) Math.abs(32)}) + "157"
					+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L), (char) Math.abs(104), 'e',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), 'h', (char) Math.abs(116),
					(char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32.0)}) + "105"
					+ new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(120.0), ' ',
					(char) (int) Math.abs(61.0), ' '}) + originX + new String(new char[]{',', (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(121.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), ' '}) + originY,
					e));
		}

		// The accessible area decides which players and vehicles get a marker.
		Shape mainPolygon = mapInstance.getAccessibleArea();

		// draw players
		if (this.players != null) {
			// Iterates over the snapshot, not over the caller's list.
			for (AbstractPlayer player : this.players) {
				// Players in a vehicle are skipped because the vehicle marker stands for them.
				// Dying and dead players get no marker (as in the other version's minimap).
				if (player.isDyingOrDead() || player.getVehicle() != null) {
					continue;
				}
				// The player's whole bounds must lie inside the accessible area. A player standing
				// partly outside gets no marker.
				if (mainPolygon.containsShape(player.getBounds2())) {
					String color = PLAYER_MARKER_DEFAULT;
					boolean isGangster = player instanceof Gangster && ((Gangster) player).isLeaderGangster(); // has a WorkerStatus: a recruited worker
					// Gives a remote player the gang colour when a session exists and the
					// session's mission type is not timed.
					boolean isRemotePlayer = MultiplayerManager.getInstance().getCurrentSession() != null
							&& player instanceof MultiplayerRemotePlayer && (MultiplayerManager.getInstance().getCurrentSession() != null
									? !MissionDefinition.forType(MultiplayerManager.getInstance().getCurrentSession().getMissionType()).isTimed()
									: !MissionDefinition
											.forType(((MultiplayerRemotePlayer) player).getMission().getMissionType())
											.isTimed());
					// A remote enemy counts as an enemy when it has a target position or belongs
					// to an enemy gang.
					boolean isEnemy = player instanceof RemoteEnemy && (((RemoteEnemy) player).getTargetPositionValue() != null
							|| ((RemoteEnemy) player).getEnemyGang() != null);
					// Branches are checked in this order, and the first match decides the colour.
					// An Assignable player that is not assigned keeps the default colour and is
					// never checked for the enemy or distributor colours.
					if (player instanceof HumanPlayer) {
						color = HUMAN_MARKER;
					} else if (isGangster || isRemotePlayer) {
						color = GANG_MARKER;
					} else if (player instanceof Assignable) {
						if (player.isAssigned()) {
							color = GANGSTER_MARKER;
						}
					} else if (player instanceof Enemy || isEnemy) {
						color = ENEMY_MARKER;
					} else {
						if (player instanceof Distributor) {
							color = DISTRIBUTOR_MARKER;
						}
					}
					// Map units are scaled, moved by the scroll and placed at the origin. For
					// example, with origin 41, player x 2000 (scaled to 160) and scrollX 100, the
					// marker goes at x 101.
					drawMarker(color, null, canvas, (int) ((float) originX + (player.getX() * 0.08f - scrollX)),
							(int) ((float) originY + (player.getY() * 0.08f - scrollY)), markerRect);
				}
			}
		}

		// drawing vehicles
		if (vehicles != null) {
			// A vehicle is placed by its centre point, unlike players, which need their whole
			// bounds inside the accessible area.
			for (VehicleInstance vehicle : vehicles) {
				if (!mainPolygon.containsPoint(vehicle.getCenterX(), vehicle.getCenterY())) {
					continue;
				}
				String vehicleMarker;
				// A vehicle the human player can enter always gets the ally marker, whoever is
				// driving it.
				if (humanPlayer.canEnterVehicle(vehicle, true)) {
					vehicleMarker = VEHICLE_ALLY_MARKER;
				} else if (vehicle.getDriver() == null) {
					vehicleMarker = VEHICLE_MARKER;
				} else if (vehicle.getDriver() instanceof MultiplayerRemotePlayer) {
					// For a remote driver, the session mission is used, or the driver's own
					// mission when there is no session. Timed missions get the own marker, the
					// rest get the ally marker.
					MultiplayerMission currentMission = MultiplayerManager.getInstance().getCurrentSession();
					if (currentMission == null) {
						currentMission = ((MultiplayerRemotePlayer) vehicle.getDriver()).getMission();
					}
					if (currentMission != null) {
						vehicleMarker = MissionDefinition.forType(currentMission.getMissionType())
								.isTimed() ? VEHICLE_OWN_MARKER : VEHICLE_ALLY_MARKER;
					} else {
						vehicleMarker = VEHICLE_OTHER_MARKER;
					}
				} else {
					vehicleMarker = VEHICLE_OTHER_MARKER;
				}
				// The vehicle marker is positioned with the same scaling and scroll as player
				// markers.
				drawMarker(vehicleMarker, vehicle, canvas, (int) ((float) originX + (vehicle.getX() * 0.08f - scrollX)),
						(int) ((float) originY + (vehicle.getY() * 0.08f - scrollY)), markerRect);
			}
		}
		// The objective icon is drawn only when MapScreen exists and a quest objective is set.
		if ((MapScreen.getInstance() == null ? null : MapScreen.getInstance().getQuestController().getObjective()) != null) {
			Position missionPosition = MapScreen.getInstance().getQuestController().getPosition();
			// A 15 by 15 box around the objective, in map units, is tested against the clip
			// rectangle before the icon is loaded.
			if (missionPosition != null && getClipRect().intersectsRectangle(missionPosition.getRoundedX() - 7,
					missionPosition.getRoundedY() - 7, 15, 15)) {
				// Copied into final locals so the load callback draws at the position computed
				// now, even if the view scrolls before the image arrives.
				final ICanvas memoCanvas = canvas;
				final int memoOriginX = (int) ((float) originX + (missionPosition.getRoundedX() * 0.08f - scrollX));
				final int memoOriginY = (int) ((float) originY + (missionPosition.getRoundedY() * 0.08f - scrollY));
				// The image loads asynchronously, so the icon may be drawn after this method has
				// returned, over whatever the canvas holds at that moment.
				MapScreen.getGameEngine().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L),
						(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0F), 'g', (char) Math.abs(102),
						(char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0), 'u', (char) Math.abs(110),
						(char) Math.abs(112), 'a', 'c', 'k', (char) Math.abs(101), 'd', (char) (int) Math.abs(47.0F),
						(char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(112.0), 'a', 'c',
						(char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100.0F), '-', 'u', (char) Math.abs(105),
						'/', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 't',
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), 'f', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(99.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(47L),
						(char) (int) Math.abs(100L), (char) (int) Math.abs(97.0F), (char) Math.abs(115),
						(char) Math.abs(104), (char) (int) Math.abs(98L), (char) (int) Math.abs(111L),
						(char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0),
						(char) (int) Math.abs(47.0F), (char) (int) Math.abs(106.0), 'o', (char) (int) Math.abs(98L),
						'-', (char) Math.abs(105), (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(45L), (char) (int) Math.abs(110.0), 'o',
						(char) Math.abs(103), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(119.0F), '.', 'p', (char) (int) Math.abs(110.0F), (char) Math.abs(103)}),
						new ImageManager.ImageLoadCallback() {
					@Override
					public void onImageLoaded(PlatformBitmap image) {
						// The icon is centred by moving it up and left by 7 and scaled to 15
						// pixels. An image 30 pixels wide gets 15 / 30 * 100 = 50 percent.
						CanvasDrawer.drawBitmapScaledWithOpacity(image, memoCanvas, memoOriginX - 7, memoOriginY - 7,
								markerRect, (float) 15 / image.getWidth() * 100f, 1.0);
					}
				});
			}
		}
	}

	/**
	 * Sets the top-left map position of the minimap view.
	 * 
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	private void setViewPosition(int x, int y) {
		// Takes the top-left corner in map units. PanAnimation calls it on each step.
		this.viewX = x;
		this.viewY = y;
		// For example, x 4000 scales to 320. With a 400-pixel canvas and offsetX 0 the cap is 243,
		// so scrollX becomes 243 and the window keeps its full width on the canvas.
		scrollX = Math.min(x * 0.08f, offsetX + (mapCanvas.getWidth() - 157));
		scrollY = Math.min(y * 0.08f, offsetY + (mapCanvas.getHeight() - 105));
		requestRedraw();
		updateClipRect();
	}

	/**
	 * Draws the marker of the given colour to the minimap, rendering it into the label canvas cache first if it
	 * is not there yet.
	 */
	private void drawMarker(String color, VehicleInstance vehicle, ICanvas canvas, int x, int y, Rectangle outputRect) {
		// Each known colour maps to an atlas tile. A player tile is 6 by 6 and its column comes
		// from the colour. A vehicle tile is 20 by 20, its row comes from the colour and its
		// column from the orientation. Any other colour or orientation throws
		// IllegalArgumentException.
		int offsetX = 0;
		int offsetY = 0;
		int tileWidth, tileHeight;
		// A null vehicle selects the player marker row. A non-null vehicle selects the vehicle
		// rows.
		if (vehicle == null) {
			// Columns are 6 pixels apart, from 0 for the default colour to 30 for the distributor
			// colour.
			if (color.equals(PLAYER_MARKER_DEFAULT)) {
				offsetX = 0;
			} else if (color.equals(HUMAN_MARKER)) {
				offsetX = 6;
			} else if (color.equals(GANG_MARKER)) {
				offsetX = 12;
			} else if (color.equals(GANGSTER_MARKER)) {
				offsetX = 18;
			} else if (color.equals(ENEMY_MARKER)) {
				offsetX = 24;
			} else if (color.equals(DISTRIBUTOR_MARKER)) {
				offsetX = 30;
			} else {
				throw new IllegalArgumentException(color);
			}
			offsetY = 0;
			tileWidth = 6;
			tileHeight = 6;
			// The player tile key is (column, 0). It is tested against the set of tiles already
			// painted.
			scratchPosition.setIntegerCoordinates(offsetX, 0);
			if (!drawnIcons.contains(scratchPosition)) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101.0F), 'n',
						(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
						(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0),
						(char) Math.abs(97), 'r', (char) (int) Math.abs(97.0), 'c', 't', 'e',
						(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
						' ', (char) (int) Math.abs(115.0F), 'h', 'a', (char) (int) Math.abs(112.0F),
						(char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(98.0),
						(char) (int) Math.abs(117.0F), (char) (int) Math.abs(102.0), 'f', (char) (int) Math.abs(101.0),
						'r', ' ', 'c', (char) Math.abs(97), (char) (int) Math.abs(110.0), (char) (int) Math.abs(118.0F),
						(char) (int) Math.abs(97L), 's', ' ', (char) Math.abs(97), 't', ' '}) + offsetX
						+ new String(new char[]{(char) (int) Math.abs(47L)}) + "0"
						+ new String(new char[]{',', (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(108L), (char) Math.abs(111), 'r', (char) (int) Math.abs(32.0F), '=',
						(char) (int) Math.abs(32.0F)}) + color);
				// The marker is a filled circle of radius 3 in the middle of its 6 by 6 tile,
				// drawn at 75 percent alpha.
				labelCanvas.setGlobalAlpha(0.75);
				labelCanvas.beginPath();
				labelCanvas.arc(offsetX + 3, offsetY + 3, 3, 0, 2 * Math.PI);
				labelCanvas.setFillStyle(color);
				labelCanvas.fill();
				// Nine smaller circles at 25 percent alpha, offset by -1 to 1 on each axis, build
				// up a soft core inside the tile.
				labelCanvas.setGlobalAlpha(0.25);
				for (int fillStrokeX = -1; fillStrokeX <= 1; fillStrokeX++) {
					for (int fillStrokeY = -1; fillStrokeY <= 1; fillStrokeY++) {
						labelCanvas.beginPath();
						labelCanvas.arc(offsetX + 2 + fillStrokeX, offsetY + 2 + fillStrokeY, 2, 0, 2 * Math.PI);
						labelCanvas.setFillStyle(color);
						labelCanvas.fill();
					}
				}
				// Global alpha is reset so that later atlas painting is not faded.
				labelCanvas.setGlobalAlpha(1.0);
				// A copy of the key is stored, since scratchPosition changes on the next call.
				drawnIcons.add(new Position(scratchPosition));
			}
		} else {
			// Rows are 20 pixels apart, starting at 6 so they lie below the 6-pixel player row.
			if (color.equals(VEHICLE_MARKER)) {
				offsetY = 6;
			} else if (color.equals(VEHICLE_ALLY_MARKER)) {
				offsetY = 26;
			} else if (color.equals(VEHICLE_OWN_MARKER)) {
				offsetY = 46;
			} else if (color.equals(VEHICLE_OTHER_MARKER)) {
				offsetY = 66;
			} else {
				throw new IllegalArgumentException(color);
			}
			// Each of the eight orientations has its own 20-pixel column, from 0 for EAST to 140
			// for WEST.
			if (vehicle.getOrientation().equals(Orientation.EAST)) {
				offsetX = 0;
			} else if (vehicle.getOrientation().equals(Orientation.NORTH)) {
				offsetX = 20;
			} else if (vehicle.getOrientation().equals(Orientation.NORTHEAST)) {
				offsetX = 40;
			} else if (vehicle.getOrientation().equals(Orientation.NORTHWEST)) {
				offsetX = 60;
			} else if (vehicle.getOrientation().equals(Orientation.SOUTH)) {
				offsetX = 80;
			} else if (vehicle.getOrientation().equals(Orientation.SOUTHEAST)) {
				offsetX = 100;
			} else if (vehicle.getOrientation().equals(Orientation.SOUTHWEST)) {
				offsetX = 120;
			} else if (vehicle.getOrientation().equals(Orientation.WEST)) {
				offsetX = 140;
			} else {
				throw new IllegalArgumentException(vehicle.getOrientation().toString());
			}
			tileWidth = 20;
			tileHeight = 20;
			// The vehicle tile key combines the orientation column and the colour row.
			scratchPosition.setIntegerCoordinates(offsetX, offsetY);
			if (!drawnIcons.contains(scratchPosition)) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0), 'n', (char) Math.abs(100), 'e',
						(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
						(char) Math.abs(103), ' ', 'v', 'e', (char) (int) Math.abs(104.0F),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), (char) Math.abs(108), 'e',
						(char) Math.abs(32), 'o', 'n', (char) Math.abs(32), 's', 'h', 'a', (char) (int) Math.abs(112L),
						(char) Math.abs(101), ' ', 'b', (char) Math.abs(117), (char) Math.abs(102),
						(char) Math.abs(102), 'e', (char) (int) Math.abs(114.0F), ' ', 'c', 'a',
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(97L), 's',
						' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) Math.abs(32)}) + offsetX
						+ new String(new char[]{(char) (int) Math.abs(47L)}) + offsetY
						+ new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), 'o', 'l',
						(char) Math.abs(111), 'r', (char) Math.abs(32), '=', (char) (int) Math.abs(32.0F)}) + color
						+ new String(new char[]{(char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(111.0), 'r',
						(char) Math.abs(105), (char) (int) Math.abs(101.0), 'n', 't', 'a', (char) (int) Math.abs(116.0),
						'i', 'o', (char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(61L),
						(char) (int) Math.abs(32L)}) + vehicle.getOrientation());
				// The atlas tile is filled with the vehicle's outline for its current orientation,
				// scaled by 0.08 and moved to the tile origin.
				labelCanvas.setFillStyle(color);
				// the vehicle's outline for its current orientation
				Shape.Point[] vehiclePoly = vehicle.getMetaData().outOfBounds.get(vehicle.getOrientation()).getPoints();
				labelCanvas.beginPath();
				labelCanvas.moveTo(offsetX + vehiclePoly[0].getRawX() * 0.08f, offsetY + vehiclePoly[0].getRawY() * 0.08f);
				for (int i = 1; i < vehiclePoly.length; i++) {
					labelCanvas.lineTo(offsetX + vehiclePoly[i].getRawX() * 0.08f, offsetY + vehiclePoly[i].getRawY() * 0.08f);
				}
				// close the path
				labelCanvas.lineTo(offsetX + vehiclePoly[0].getRawX() * 0.08f, offsetY
						+ vehiclePoly[0].getRawY() * 0.08f);
				labelCanvas.closePath();
				labelCanvas.fill();
				// As with player tiles, a copy of the reused key is stored.
				drawnIcons.add(new Position(scratchPosition));
			}
		}
		// Copies the cached tile at 100 percent scale and full opacity to the target position,
		// clipped to the output rectangle.
		CanvasDrawer.drawCanvasRegionScaled(labelCanvas, canvas, x, y, offsetX, offsetY, tileWidth, tileHeight, outputRect, 100, 1.0);
	}

	/**
	 * Draws the given paths onto the map canvas in the given colour. Each path is copied, closed if needed,
	 * smoothed and scaled to the minimap first; the passed paths are not modified.
	 * 
	 * @param path A List of List of Points, one list per shape.
	 * @param color A String containing the colour to draw the paths in.
	 */
	private void drawPath(List<List<Shape.Point>> path, String color) {
		// copy into a new list
		List<List<Shape.Point>> points = new ArrayList<>();
		// Deep copy, so that closing and scaling below never change the caller's outlines.
		for (List<Shape.Point> list : path) {
			List<Shape.Point> copy = new ArrayList<Shape.Point>();
			for (Shape.Point originalPoint : list) {
				copy.add(new Shape.Point(originalPoint));
			}
			points.add(copy);
		}
		List<List<Shape.Point>> smoothedPoints = new ArrayList<>();
		for (List<Shape.Point> iterate : points) {
			// An outline whose last point differs from its first gets the first point added again,
			// so the smoothing sees a closed ring.
			if (!iterate.get(0).equals(iterate.get(iterate.size() - 1))) {
				iterate.add(new Shape.Point(iterate.get(0)));
			}
			// Each closed outline is replaced by its smoothed form before scaling.
			smoothedPoints.add(new ArrayList<>(Arrays.asList(GeometryUtil
					.smoothPolyline(iterate.toArray(new Shape.Point[iterate.size()]), 300))));
		}
		Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(97.0F), 'l', 'i', (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(114), 'i',
				(char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(114L), 'y', ' ', (char) (int) Math.abs(115.0F),
				(char) Math.abs(104), (char) (int) Math.abs(97L), (char) Math.abs(112), 'e'}));
		// The smoothed points are scaled by 0.08 and rounded. For example, (1234, 567) becomes
		// (99, 45). Each list is refilled in place.
		for (List<Shape.Point> list : smoothedPoints) {
			List<Shape.Point> scaledPoints = new ArrayList<>(list.size());
			for (Shape.Point point : list) {
				scaledPoints.add(new Shape.Point(Math.round(point.getX() * 0.08f), Math.round(point.getY() * 0.08f)));
			}
			list.clear();
			list.addAll(scaledPoints);
		}
		Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0F), 'n',
				(char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), 'n',
				(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L),
				(char) Math.abs(101), 'r', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105L), 't',
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), 'y'}));
		// Saved so that the 0.15 alpha and the colour styles stop affecting later map drawing once
		// restore runs.
		mapCanvas.save();
		mapCanvas.setGlobalAlpha(0.15);
		mapCanvas.setStrokeStyle(color);
		mapCanvas.setLineWidth(20);
		mapCanvas.setFillStyle(color);
		// Every outline is added to one path, so one fill covers all the shapes of the territory.
		mapCanvas.beginPath();
		for (List<Shape.Point> list : smoothedPoints) {
			for (int i = 0; i < list.size(); i++) {
				Shape.Point currentPoint = list.get(i);
				// Indices wrap around, so the first point's previous point is the last one and the
				// last point's next point is the first.
				Shape.Point previousPoint = list.get(i > 0 ? i - 1 : list.size() - 1);
				Shape.Point nextPoint = (i < list.size() - 1 ? list.get(i + 1) : list.get(0));
				// mid point between previous and current point
				int midUpX = previousPoint.getX() + ((currentPoint.getX() - previousPoint.getX()) / 2);
				int midUpY = previousPoint.getY() + ((currentPoint.getY() - previousPoint.getY()) / 2);
				Position midUpPosition = new Position(midUpX, midUpY);
				// mid point between current and next point
				int midDownX = currentPoint.getX() + ((nextPoint.getX() - currentPoint.getX()) / 2);
				int midDownY = currentPoint.getY() + ((nextPoint.getY() - currentPoint.getY()) / 2);
				Position midDownPosition = new Position(midDownX, midDownY);
				// Each outline starts a new subpath at the midpoint before its first point.
				if (i == 0) {
					mapCanvas.moveTo(midUpPosition.getRoundedX(), midUpPosition.getRoundedY());
				}
				double angleUp = GeometryUtil.angleDegrees(currentPoint.getX(), currentPoint.getY(),
						previousPoint.getX(), previousPoint.getY());
				double angleDown = GeometryUtil.angleDegrees(nextPoint.getX(), nextPoint.getY(),
						currentPoint.getX(), currentPoint.getY());
				double diff = GeometryUtil.angularDistance(angleUp, angleDown);
				// A turn between 5 and 150 degrees is rounded with a quadratic curve through the
				// corner point. Near-straight runs and sharp turns use a straight line to the next
				// midpoint.
				if (diff > 5 && diff < 150) {
					mapCanvas.quadraticCurveTo(currentPoint.getX(), currentPoint.getY(),
							midDownPosition.getRoundedX(), midDownPosition.getRoundedY());
				} else {
					mapCanvas.lineTo(midDownPosition.getRoundedX(), midDownPosition.getRoundedY());
				}
			}
		}
		// One close and one fill after all outlines. The restore that follows undoes the alpha and
		// styles.
		mapCanvas.closePath();
		mapCanvas.fill();
		mapCanvas.restore();
	}

	/**
	 * Centres the view on a map position. The view origin is clamped between the map's fixed
	 * minimum and its maximum minus the panel size, and scrollX and scrollY are recomputed from
	 * it.
	 */
	public void centerOn(Position position) {
		Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'e', (char) (int) Math.abs(116L),
				(char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110L), 'g', ' ', (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0), 'a',
				'p', (char) Math.abs(32), 'v', (char) (int) Math.abs(105.0F), 'e', (char) (int) Math.abs(119.0),
				(char) (int) Math.abs(112L), (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(32.0), 'c', (char) Math.abs(101), (char) (int) Math.abs(110L), 't',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(116L),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + position
				+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		// Math.max applies the lower bound and Math.min the upper one, so on a map narrower than
		// the panel the upper bound wins. For example, x 1000 with bounds 0 and 10000 gives 1000 -
		// 981 = 19.
		viewX = Math.min(mapInstance.getMetadata().getMaxX() - PANEL_WIDTH, Math.max(mapInstance.getMetadata().getXFixed(),
				position.getRoundedX() - (PANEL_WIDTH / 2)));
		viewY = Math.min(mapInstance.getMetadata().getMaxY() - PANEL_HEIGHT, Math.max(mapInstance.getMetadata().getYFixed(),
				position.getRoundedY() - (PANEL_HEIGHT / 2)));
		// Same cap as in setViewPosition, applied to the clamped view origin.
		scrollX = Math.min(viewX * 0.08f, offsetX + (mapCanvas.getWidth() - 157));
		scrollY = Math.min(viewY * 0.08f, offsetY + (mapCanvas.getHeight() - 105));
		requestRedraw();
		updateClipRect();
	}

	/**
	 * Animates the mini map to slide up above the top of the viewport.
	 * 
	 * @param callback A callback to run when the animation completes.
	 */
	public void slideIn(Callback callback) {
		// The animation starts from the current offset when one exists, so a slide that is cut
		// short carries on from where it stopped. 1000 / 18 is 55 in integer arithmetic.
		double from = slideTransition == null ? 5 : slideTransition.getValue();
		// The target is the full sprite height plus 5 above the resting line.
		double to = -(getHeight() + 5);
		slideTransition = new TransitionOld(from, to, 1000 / 18, 0, Easing.QUINT_OUT);
		slideTransition.start(callback);
	}

	/**
	 * Flag a 'lazy' repaint to update player markers.
	 */
	public void requestRedraw() {
		// Only sets a flag. Drawing happens when the owner sees isRedrawNeeded and calls render.
		needsRedraw = true;
	}

	/**
	 * Animates the minimap to slide back down to its resting position.
	 * 
	 * @param callback A callback to run when the animation completes.
	 */
	public void slideOut(Callback callback) {
		// Slides back to offset 5 from the current offset, or starts at 5 when no transition has
		// run yet.
		double from = slideTransition == null ? 5 : slideTransition.getValue();
		double to = 5;
		slideTransition = new TransitionOld(from, to, 1000 / 18, 0, Easing.QUINT_OUT);
		slideTransition.start(callback);
	}

	@Override
	public boolean isLoading() {
		// Always false here, since the frame sprite was already loaded in the constructor.
		return false;
	}

	/**
	 * Draws the minimap graphic (and items on it) onto the background canvas.
	 * 
	 * @param mapInstance The Map object being drawn.
	 * @param players A List of the players; only those that should be shown are drawn.
	 * @param vehicles A List of the vehicles.
	 */
	public void render(MapInstanceAbstract mapInstance, List<AbstractPlayer> players,
			List<VehicleInstance> vehicles) {
		// draw entities first
		drawEntities(backgroundCanvas, 41, 6, mapInstance, players, vehicles);
		// The frame sprite is drawn after the map window and markers, so it sits on top of them.
		// The window at 41, 6 matches getBounds.
		backgroundCanvas.drawImage(miniMapSprite, 0, 0);
		// Changing this value changes the identity from appendIdentity, which marks the drawable
		// as changed.
		lastRenderTime = System.currentTimeMillis();
	}

	/**
	 * Queues drawMapContents for the given map instance. The event handlers pass the instance
	 * given to the constructor.
	 */
	public void scheduleDraw(final MapInstanceAbstract mapInstance) {
		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
			@Override
			public void perform() {
				drawMapContents(mapInstance);
			}
		});
	}

	@Override
	public int getDepth() {
		// Depth is derived from the drawable's y position through DrawableUtil.
		return DrawableUtil.getDrawableY(this);
	}

	/**
	 * Clears all three canvases. A draw that was queued earlier then finds the map canvas released
	 * and skips painting.
	 */
	public void releaseCanvases() {
		PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(backgroundCanvas);
		PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(mapCanvas);
		PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(labelCanvas);
	}

	@Override
	public Rectangle getBounds() {
		// Matches the map window used by render. The returned rectangle is shared and is
		// overwritten on each call.
		boundsRect.setBounds(41, 6, 157, 105);
		return boundsRect;
	}

	@Override
	public int getHeight() {
		// Size follows the frame sprite, which also sized the background canvas.
		return miniMapSprite.getHeight();
	}

	@Override
	public int getWidth() {
		return miniMapSprite.getWidth();
	}

	@Override
	public int getX() {
		// Placed just to the right of the layout's content width within the viewport.
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + mapLayout.getContentWidth();
	}

	@Override
	public int getY() {
		// The viewport y plus 5 plus the current slide offset. At rest after slideOut the offset
		// is 5, so y sits 10 below the viewport top.
		return (int) (PrivabexEngineCoreLoader.getInstance().getViewportY() + 5.0
				+ (slideTransition == null ? 0.0 : slideTransition.getValue()));
	}

	/**
	 * Can be null before the first view update.
	 */
	public Rectangle getClipRect() {
		return clipRect;
	}

	/**
	 * Calls advance on the current transition, if there is one.
	 */
	public void stopTransition() {
		if (slideTransition != null) {
			slideTransition.advance();
		}
	}

	public Rectangle getViewport() {
		// Returns the view area in map units, using the panel size.
		viewportRect.setBounds(viewX, viewY, PANEL_WIDTH, PANEL_HEIGHT);
		return viewportRect;
	}

	public boolean isRedrawNeeded() {
		return this.needsRedraw;
	}

	/**
	 * The clip rectangle is reused as the output of rectangleSubtract of the view rectangle and
	 * the bounds of the accessible area.
	 */
	public void updateClipRect() {
		Shape viewport = mapInstance.getAccessibleArea();
		Rectangle display = viewport.getBounds();
		if (clipRect == null) {
			clipRect = new RectangleMutable();
		}
		viewRect.setBounds(viewX, viewY, PANEL_WIDTH, PANEL_HEIGHT);
		clipRect = RectangleUtil.rectangleSubtract(viewRect, display, clipRect);
	}

	@Override
	public void appendIdentity(StringBuilder bld) {
		// While a slide is in progress, a random value makes every frame look new. Otherwise the
		// last render time is used.
		if (slideTransition == null || slideTransition.isFinished()) {
			bld.append(lastRenderTime + "");
		} else {
			// currently transitioning, just give it a random number to trigger redraw
			bld.append(Math.random());
		}
	}

	@Override
	public void draw(ICanvas g, int x, int y, Rectangle bounds, int xOffset, int yOffset) {
		// Copies the prepared background canvas. The parameters xOffset and yOffset are not used.
		CanvasDrawer.drawCanvasAt(backgroundCanvas, g, x, y, bounds);
	}

	@Override
	public boolean onClick(int x, int y) {
		// Uses the map currently held by MapScreen, not the one given to the constructor. Without
		// a map or map model the click is not handled and false is returned.
		MapInstanceAbstract mapInstance = MapScreen.getInstance().getMap();
		if (mapInstance == null || mapInstance.getMetadata().mapModel == null) {
			return false;
		}
		new MapPreviewDialog(mapInstance, PrivabexEngineCoreLoader.getInstance().getViewportWidth(),
				PrivabexEngineCoreLoader.getInstance().getViewportHeight()).addToScreen();
		return true;
	}

	public void panTo(int x, int y) {
		// The target is clamped the same way as in centerOn. The move is then queued as a
		// PanAnimation starting from the current view.
		int newX = Math.min(mapInstance.getMetadata().getMaxX() - PANEL_WIDTH, Math.max(mapInstance.getMetadata().getXFixed(),
				x - (PANEL_WIDTH / 2)));
		int newY = Math.min(mapInstance.getMetadata().getMaxY() - PANEL_HEIGHT, Math.max(mapInstance.getMetadata().getYFixed(),
				y - (PANEL_HEIGHT / 2)));
		// The constructor takes y before x. The arguments here follow that order.
		PanAnimation pan = new PanAnimation(this, viewY, viewX, newY, newX);
		MapScreen.getInstance().addPendingAction(pan);
	}

	/**
	 * Pan task run through MapScreen's pending actions. Each execute moves one step of ten toward
	 * the target through setViewPosition.
	 */
	private static class PanAnimation implements MapScreen.Task {

		private boolean finished;
		private int startX;
		private int startY;
		private int targetX;
		private int targetY;
		private int step;
		private MiniMap owner;

		public PanAnimation(MiniMap owner, int startY, int startX, int targetY, int targetX) {
			this.owner = owner;
			this.startY = startY;
			this.startX = startX;
			this.targetY = targetY;
			this.targetX = targetX;
		}

		@Override
		public void execute() {
			// Once finished, further calls change nothing.
			if (finished) {
				return;
			}
			step++;
			// Marks the minimap as panning until the tenth step.
			owner.transitioning = true;
			// Each step moves by one tenth of the distance, computed with integer division. A
			// delta of 250 moves 25 per call, over ten calls, and the tenth call reaches the target.
			owner.setViewPosition(startX + ((targetX - startX) * step) / 10, startY
					+ ((targetY - startY) * step) / 10);
			// The tenth step has reached the target exactly, so the task reports done and clears
			// the flag.
			if (step >= 10) {
				finished = true;
				owner.transitioning = false;
			}
		}

		@Override
		public boolean isDone() {
			return finished;
		}

	}
}
