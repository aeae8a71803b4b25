package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.RouteGraphConnection;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.CollectionUtil;

public abstract class MapInstanceAbstract {
	private boolean initialized;
	private Rectangle bounds;
	protected MapSectorData sectorData;
	private Gangster secondaryGangster;
	private HumanPlayer humanPlayer;
	private List<String> pedestrianRouteIds;
	private Set<EnemyGangInstance> enemyGangs = new HashSet<>();
	MultiplayerSession multiplayerSession;
	
	private MapQueryAbstract mapQuery;
	
	private MapMetadata mapMetadata;
	
	private static Map<Position, String[][]> deformationSlicesCache = new HashMap<>();
	private static Map<Position, String[][]> coverSlicesCache = new HashMap<>();
	
	private boolean isDamagableAreaBlocked(int x, int y, MapArea.DamagableArea area)
	{
		// check out of bounds area for need of custom deformation
		if (area instanceof MapArea.DamagableAreaCustomDeformation)
		{
			// A custom-deformation area with no image area never blocks.
			if (((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea() == null)
			{
				return false;
			}
			// The origin is snapped down to a sub-sector boundary before the image offset is
			// added. Shape coordinates up to and including getSubSectorHeight() snap to 0. With a
			// sub-sector size of 512, a shape X of 1300 gives 1300 - 276 = 1024. The X axis uses
			// getSubSectorHeight() and the Y axis uses getSubSectorWidth().
			int deformationX = area.getShapeX() - (area.getShapeX() <= getSubSectorHeight() ? area.getShapeX() : area.getShapeX() % getSubSectorHeight());
			int deformationY = area.getShapeY() - (area.getShapeY() <= getSubSectorWidth() ? area.getShapeY() : area.getShapeY() % getSubSectorWidth());
			deformationX += ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getShapeX();
			deformationY += ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getShapeY();
			if (hasDeformationAt(deformationX, deformationY, ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getShapeWidth(), ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getShapeHeight()))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean injureAndCheckDeath(AbstractPlayer shooter, AbstractPlayer injuredPlayer, Position gunPosition, int gunElevation)
	{
		// A player who is already dying only gets injury effects, and only when not in a vehicle.
		// Returning false keeps a further hit from counting as a new death.
		if (injuredPlayer.isDying())
		{
			if (injuredPlayer.getVehicle() == null)
			{
				injuredPlayer.injuredAddEffects(shooter, new PositionAndElevation(gunPosition, gunElevation), -1, null);
			}
			return false;
		}
		if (!injuredPlayer.isDead())
		{
			AbstractPlayer.CharacterState newState = injuredPlayer.injuredGetNewState(shooter, new PositionAndElevation(gunPosition, gunElevation));
			// Death is reported if the player is already dead or if the state produced by this hit
			// is a dead one.
			if (injuredPlayer.isDead() || injuredPlayer.isDead(newState))
			{
				return true;
			}
		}
		return false;
	}
	
	private void clearAccessibleEnemySprites()
	{
		sectorData._accessibleEnemySprites = null;
	}
	
	private SpriteInstance createAnimationSprite(MapArea.PropDamagableArea pda, PropInstance pi)
	{
		if(!StringUtil.isEmpty(pda.getAnimationFilename()))
		{
			// A positive frame count from the prop definition selects the animated sprite
			// constructor; otherwise a single-image sprite is built.
			return (pi.getProp().getDefinition().getAnimationFrameCount()>0)?new SpriteInstance(new Sprite(PrivabexEngineCore.getImageManager2().getReady("/gfx/props/propanimations/" + pda.getAnimationFilename()), pi.getProp().getDefinition().getAnimationFrameCount())):new SpriteInstance(new Sprite(PrivabexEngineCore.getImageManager2().getReady("/gfx/props/propanimations/" + pda.getAnimationFilename())));
		}
		return null;
	}
	
	private void addDeformationGraphic(MapArea.DamagableArea a, CallbackParam<DeformationGraphic> callback) {
		new DeformationGraphic(a.getDeformationFileNameFull(), callback);
	}
	
	private void addShotgunDeformationGraphic(MapArea.DamagableArea a, CallbackParam<DeformationGraphic> callback) {
		new DeformationGraphic(a.getDeformationShotgunFilename(), callback);
	}
	
	/**
	 * An empty list is treated as a setup error (IllegalStateException). A non-empty list with no
	 * match is treated as a bad argument (IllegalArgumentException).
	 */
	public static PropertyMetadata findPropertyMetadata(List<PropertyMetadata> propertyMetadatas, PropertyType envpropertyType, Orientation orientation) {
		if (propertyMetadatas.isEmpty()) {
			throw new IllegalStateException("Properties metadata not set on map object");
		}
		for (PropertyMetadata pm : propertyMetadatas) {
			if (pm.type.equals(envpropertyType) && orientation.equals(pm.orientation)) {
				return pm;
			}
		}
		throw new IllegalArgumentException("No property metadata found for property '" + envpropertyType + "'/" + orientation);
	}
	
	private void validateRouteWaypoints(List<Route> routes) {
		// Validation runs only in non-production-like setups. It reports all bad waypoints in one
		// logged exception rather than stopping at the first.
		if (!PrivabexEngineCore.getParameters().isProductionLike)
		{
			Rectangle footprint = PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.FOOTPRINT;
			StringBuffer debugMsg = new StringBuffer();
			MapQueryAbstract mq = createQuery(this);
			for (Route r : routes) {
				// The first and last waypoints are not checked. A route with fewer than three
				// waypoints is never flagged.
				for (int i = 1; i < r.getWaypoints().size() - 1; i++) {
					Route.WayPoint w = r.getWaypoints().get(i);
					List<MapArea> ooba = mq.getContainingOutOfBoundsAreas(w.getX(), w.getY(),
							footprint.getWidth(), footprint.getHeight(), true, null, null, true);
					if (!ooba.isEmpty()) {
						debugMsg.append("[" + w.getX() + "/" + w.getY() + "], ");
						Logger2.debug("Invalid route waypoint [" + w + "], index = " + i + " (out of " + r.getWaypoints().size() + "), oob areas = " + ooba);
					}
				}
			}
			if (!StringUtil.isEmpty(debugMsg.toString()))
			{
				PrivabexEngineCoreLoader.logException(new RuntimeException("Invalid route waypoints: " + debugMsg));
			}
		}
	}
	
	private List<Position> findSecondaryEnemyPositions(DealerSpotInstance drugSpot, MapQueryAbstract mapQuery) {
		List<Position> ret = new ArrayList<>();
		// Rings are searched from 60 up to 110 in steps of 10, so there are at most six attempts.
		// The search stops once three positions are found. Each iteration advances the distance by
		// 10, whether or not the ring was empty.
		int distance = 60;
		while (distance < 120 && ret.size() < 3) {
			List<Position> altPositions = AbstractPlayer.getPositionsNear(this, drugSpot.getPosition(), distance, 30, 0, false, HumanPlayer.FOOTPRINT, 0, 0, true, mapQuery);
			if (altPositions.isEmpty()) {
				Logger2.debug("Skipping secondary enemy position as no position found near [" + drugSpot.getPosition() + "] at target distance " + distance);
				distance += 10;
				continue;
			}
			// Shuffle
			new CollectionUtil<Position>().shuffle(altPositions);
			for (Position p : altPositions) {
				// Candidates are positions of the footprint's corner. Checks use the footprint
				// offset, which matches how the drug spot position is treated.
				int elevationAbsolute = mapQuery.getElevationAbsoluteForPoint(p.getX() + HumanPlayer.FOOTPRINT.getX(), p.getY() + HumanPlayer.FOOTPRINT.getY());
				if (mapQuery.isPathObstructed(drugSpot.getPosition().getX() + HumanPlayer.FOOTPRINT.getX(), drugSpot.getPosition().getY() + HumanPlayer.FOOTPRINT.getY(), drugSpot.getElevation(),
						p.getX() + HumanPlayer.FOOTPRINT.getX(), p.getY() + HumanPlayer.FOOTPRINT.getY(), elevationAbsolute, HumanPlayer.FOOTPRINT.getWidth(), HumanPlayer.FOOTPRINT.getHeight(), true)) {
					Logger2.debug("Skipping secondary enemy position [" + p + "] as it is not accessible");
					continue;
				}
				boolean hasRoute = false;
				for (Route r : drugSpot.getRoutes()) {
					for (Route.WayPoint wp : r.getWaypoints()) {
						// A candidate is kept only if some waypoint of some drug spot route lies
						// within Pedestrian.ROUTE_RANGE of it.
						if (GeometryUtil.distance(wp.getX(), wp.getY(), p.getX() + HumanPlayer.FOOTPRINT.getX(), p.getY() + HumanPlayer.FOOTPRINT.getY()) < Pedestrian.ROUTE_RANGE) {
							hasRoute = true;
							break;
						}
					}
					if (hasRoute) {
						break;
					}
				}
				if (!hasRoute) {
					Logger2.debug("Skipping secondary enemy position [" + p + "] as it is not in range of route");
					continue;
				}
				ret.add(p);
				if (ret.size() >= 3) {
					break;
				}
			}
			distance += 10;
		}
		// Fewer than three positions is allowed; it is logged and the shorter list is returned.
		if (ret.size() < 3) {
			PrivabexEngineCoreLoader.logWarning("Could not find additional positions around drug spot [" + drugSpot.getPosition() + "], wanted 3, found " + ret.size());
		}
		new CollectionUtil<Position>().shuffle(ret);
		return ret;
	}
	
	/**
	 * A null property means every property instance that owns an area is updated.
	 */
	private void addOutOfBoundsAreasToGraph(Property property) {
		if (getPropertyInstances() == null) {
			throw new IllegalStateException("Properties not set");
		}
		Map<PropertyInstance, List<MapArea>> ooba = new HashMap<>();
		for (MapArea a : getAreas()) {
			PropertyInstance p = a.getPropertyInstance() == null ? null : (PropertyInstance) a.getPropertyInstance();
			if (p != null) {
				if (property == null || property.equals(p.getProperty())) {
					List<MapArea> oobAreas = ooba.get(p);
					if (oobAreas == null) {
						oobAreas = new ArrayList<MapArea>();
						ooba.put(p, oobAreas);
					}
					oobAreas.add(a);
				}
			}
		}
		Logger2.debug("Adding out-of-bounds areas to graph for " + ooba.size() + " properties");
		// When no area belongs to a matching property, no graph query is created.
		if (ooba.isEmpty()) {
			return;
		}
		GraphForMap.GraphQuery gq = sectorData.graph.createQuery();
		for (Map.Entry<PropertyInstance, List<MapArea>> e : ooba.entrySet()) {
			gq.updateOutOfBoundsAreasForProperty(e.getKey(), e.getValue());
		}
	}
	
	private void addPropertyIconHolders(PropertyInstance p)
	{
		for(Position offset: p.getMetadata().iconPositions)
		{
			sectorData.propertyIconHolders.add(new PropertyIconHolder(p, new Position(p.getProperty().getPosition().getX() + offset.getX(), p.getProperty().getPosition().getY() + offset.getY())));
		}
	}
	
	static MapRestriction createRestriction(int x, int y, int width, int height)
	{
		// Restrictions built here always have id 0.
		return new MapRestriction(0L, 0, new Rectangle(x, y, width, height), null, null);
	}
	
	public static final String[][] buildCoverSliceUrls(int x, int y, int width, int height, String mapName)
	{
		// The cache is static and keyed only by (x, y). A later call with the same corner returns
		// the first grid built, even if width, height or mapName differ.
		String[][] urls = coverSlicesCache.get(new Position(x, y));
		if (urls == null)
		{
			// Grid size is rounded up, so a partial slice still gets a URL. A width of 1000 over a
			// chunk size of 256 gives ceil(3.9) = 4 columns. File names use 1-based indices for
			// the corner and the slice.
			urls = new String[(int)Math.ceil(width/(double)getChunkOffsetY())][(int)Math.ceil(height/(double)getChunkDepth())];
			for (int i=0; i<urls.length; i++)
			{
				for (int j=0; j<urls[i].length; j++)
				{
					urls[i][j] = "/gfx/maps/" + mapName + "/covers/" + mapName + "_" + (x+1) + "_" + (y+1) + "_covers_slice_" + (i+1) + "_" + (j+1) + ".png";
				}
			}
			coverSlicesCache.put(new Position(x, y), urls);
		}
		return urls;
	}
	
	public static final String[][] buildDeformationSliceUrls(int x, int y, int width, int height, String mapName)
	{
		String[][] urls = deformationSlicesCache.get(new Position(x, y));
		if (urls == null)
		{
			// Built the same way as the cover slices, but with its own static cache and chunk
			// sizes. A corner that is already cached is never rebuilt.
			urls = new String[(int)Math.ceil(width/(double)getChunkOffsetZ())][(int)Math.ceil(height/(double)getChunkOffsetX())];
			for (int i=0; i<urls.length; i++)
			{
				for (int j=0; j<urls[i].length; j++)
				{
					urls[i][j] = "/gfx/maps/" + mapName + "/customdeformations/" + mapName + "_" + (x+1) + "_" + (y+1) + "_damage_slice_" + (i+1) + "_" + (j+1) + ".png";
				}
			}
			deformationSlicesCache.put(new Position(x, y), urls);
		}
		return urls;
	}
	
	/**
	 * addInsideLast sets the order. When false, the staging point is added before the graph
	 * intersection; when true, it is added after it.
	 */
	private static void addPropertyEntrancePoints(List<Shape.Point> result, InitialProperty p, RouteGraphConnection gc, boolean addInsideLast, Transformer<InitialProperty, PropertyMetadata> findPropertyMetadata) {
		PropertyMetadata pm = findPropertyMetadata.perform(p);
		Shape.Point sp = new Shape.Point(p.getPosition().getX() + pm.entranceStagingPosition.getX(), p.getPosition().getY() + pm.entranceStagingPosition.getY());
		if (!addInsideLast) {
			result.add(sp);
		}
		// project a line from the entrance point, away from the property, onto the graph connection
		Position end = null;
		// The middle of the plot is used as a second projection origin if the line from the
		// entrance point misses the graph connection.
		int fartherX = p.getPosition().getX() + (pm.imagearea.getWidth() / 2);
		int fartherY = p.getPosition().getY() + (pm.imagearea.getHeight() / 2);
		Position fartherEnd = null;
		if (p.getOrientation().equals(Orientation.EAST)) {
			// The projection runs 2000 units from the entrance in the direction the property
			// faces.
			end = new Position(sp.getX() + 2000, sp.getY());
			fartherEnd = new Position(fartherX + 2000, fartherY);
		} else if (p.getOrientation().equals(Orientation.SOUTH)) {
			end = new Position(sp.getX(), sp.getY() + 2000);
			fartherEnd = new Position(fartherX, fartherY + 2000);
		} else if (p.getOrientation().equals(Orientation.WEST)) {
			end = new Position(sp.getX() - 2000, sp.getY());
			fartherEnd = new Position(fartherX - 2000, fartherY);
		} else if (p.getOrientation().equals(Orientation.NORTH)) {
			end = new Position(sp.getX(), sp.getY() - 2000);
			fartherEnd = new Position(fartherX, fartherY - 2000);
		}
		Position intersectionPoint = GeometryUtil.lineIntersection(sp.getX(), sp.getY(), end.getX(), end.getY(), gc.getFrom().getX(), gc.getFrom().getY(), gc.getTo().getX(), gc.getTo().getY());
		if (intersectionPoint == null) {
			// fall back to a line from the middle of the plot
			intersectionPoint = GeometryUtil.lineIntersection(fartherX, fartherY, fartherEnd.getX(), fartherEnd.getY(), gc.getFrom().getX(), gc.getFrom().getY(), gc.getTo().getX(), gc.getTo().getY());
			Logger2.warn("Did not find graph connection intersection from property entrance point (" + sp + "), used middle of the plot and got: " + intersectionPoint);
			if (intersectionPoint == null) {
				// If neither projection meets the connection, an exception is thrown rather than
				// adding a partial entrance path.
				throw new RuntimeException("Did not find graph connection intersection from property entrance point (" + sp + ") or middle of the plot");
			}
		}
		result.add(new Shape.Point(intersectionPoint.getX(), intersectionPoint.getY()));
		if (addInsideLast) {
			result.add(sp);
		}
	}
	
	public MultiplayerSession findAssistSession(String vehicleType, MultiplayerSession ignore) {
		MultiplayerSession playerToAssist = null;
		// A session is looked up only when a vehicle type is given and no session is being
		// ignored; otherwise null is returned.
		if (vehicleType != null && ignore == null) {
			for (RemotePlayerAbstract rp: getRemotePlayers().values()) {
				if (rp instanceof RemotePlayer) {
					RemotePlayer rp2 = (RemotePlayer) rp;
					// Remote players without a profile are skipped.
					if (rp2.getProfile() != null) {
						MultiplayerSession mp = rp2.getMission();
						if (mp.getMissionType().equals(MissionType.ASSIST)) {
							if (playerToAssist == null) {
								playerToAssist = mp;
							} else if (mp.getDetails().getStartTime() < playerToAssist.getDetails().getStartTime()) {
								playerToAssist = mp;
							}
						}
					}
				}
			}
		}
		return playerToAssist;
	}
	
	void enableRestriction(MapRestriction restriction)
	{
		restriction.setEnabled(true);
	}
	
	public void refreshRegion(Rectangle bounds)
	{
		updateRegion(bounds, null, null, null, null, null, null);
	}
	
	public final int getMapMaxX()
	{
		return getMetadata().getMapMaxX();
	}
	
	public boolean hasPedestrianRouteId(String id)
	{
		return pedestrianRouteIds.contains(id);
	}
	
	/**
	 * Draws a portion of this map.
	 * <p>
	 * The supplied callback is executed only once every chunk covering the supplied bounds has been drawn.
	 */
	public void drawSections(final ICanvas dest, final int originX, final int originY, final int viewportWidth, final int viewportHeight, int targetX, int targetY,
			VoidCallback onChunksRendered) {
		final List<ICanvasUtil.RenderPosition> cs = ICanvasUtil.computeTilesBuffered(getCells(), getSubSectorHeight(), getSubSectorWidth(), originX, originY, viewportWidth, viewportHeight);
		if (!cs.isEmpty()) {
			final Counter c = new Counter();
			for (ICanvasUtil.RenderPosition position : cs) {
				// Chunks that are not ready are skipped and not counted. If any chunk is skipped,
				// the counter never reaches cs.size() and onChunksRendered is not called in this
				// pass.
				if (((MapRenderable) position.renderable).isReady()) {
					ICanvas backingCanvas = ((MapRenderable) position.renderable).getCanvas();
					try {
						dest.drawImage(backingCanvas, position.sx, position.sy, position.width, position.height, targetX + position.dx, targetY + position.dy, position.width, position.height);
						c.increment();
						// The callback fires at most once, right after the last chunk is drawn.
						if (c.get() == cs.size() && onChunksRendered != null) {
							onChunksRendered.perform();
						}
					} catch (Exception e) {
						throw new RuntimeException("Error copying current map section, sx=" + position.sx + ", sy=" + position.sy + ", dx=" + position.dx + ", dy=" + position.dy + ", width=" + position.width + ", height=" + position.height
								+ ", merged image canvas width/height = " + dest.getWidth() + "/" + dest.getHeight(), e);
					}
				}
			}
		} else {
			// An empty tile list counts as fully rendered, so the callback runs at once.
			if (onChunksRendered != null) {
				onChunksRendered.perform();
			}
		}
	}

	public final int getMapMaxY()
	{
		return getMetadata().getMapMaxY();
	}

	public final int getMapMinX()
	{
		return getMetadata().getMapMinX();
	}

	public final int getMapMinY()
	{
		return getMetadata().getMapMinY();
	}
	
	/**
	 * Supplied bounds given in map coordinates.
	 */
	public boolean isOutsideBounds(int x, int y, int width, int height)
	{
		// This checks against getBounds(), whereas isOutOfBounds checks against the metadata min
		// and max values.
		return !getBounds().contains(x, y, width, height);
	}
	
	public String[][] getBackgroundSlices(String mapName)
	{
		return buildSliceUrls(getMapMinX(), getMapMinY(), getMapMaxX(), getMapMaxY(), getMapName(), mapName, mapMetadata.backgroundImageSlices);
	}

	public InitialMapRestriction findInitialRestriction(MapRestriction restriction) {
		for (InitialMapRestriction m : sectorData.metadataObjects.initialMapRestrictions) {
			// A restriction matches on equal id or on equal bounds. The first match in list order
			// is returned.
			if (m.getId() == restriction.getId() || restriction.getBounds().equals(m.getBounds())) {
				return m;
			}
		}
		return null;
	}
	
	public boolean isRectangleOutsideBounds(Rectangle rect)
	{
		return isOutsideBounds(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}
	
	public void addEnemyGang(List<Gangster> inOrderAroundGangster, Gangster gangster, CallbackParam<EnemyGangInstance> onTerritoryInitialized) {
		EnemyGang eg = createEnemyGang(inOrderAroundGangster, gangster);
		createEnemyGangInstance(eg, inOrderAroundGangster, gangster, new CallbackParam<EnemyGangInstance>() {
			@Override
			public void perform(EnemyGangInstance p) {
				// The gang is added only once its instance has been created through the callback.
				// Until then it is absent from enemyGangs.
				enemyGangs.add(p);
				if (onTerritoryInitialized != null) {
					onTerritoryInitialized.perform(p);
				}
			}});
	}
	
	/**
	 * Supplied bounds given in map coordinates.
	 */
	public boolean isOutOfBounds(int x, int y, int width, int height) {
		// A rectangle whose far edge lies exactly on the max coordinate still counts as in bounds.
		return x < getMapMinX() || x + width > getMapMaxX() || y < getMapMinY() || y + height > getMapMaxY();
	}

	public MapMetadata getMetadata() {
		return mapMetadata;
	}
	
	/**
	 * Whether a custom deformation intersecting the given bounds has its top left corner exactly at the given point.
	 */
	public boolean hasDeformationAt(int x, int y, int width, int height)
	{
		// Deformations are read under their lock so the list is not scanned while another thread
		// changes it.
		synchronized (sectorData.lockDeformations)
		{
			for (Deformation2 d : sectorData.deformations)
			{
				if (d instanceof Deformation.DeformationCustom)
				{
					if (RectangleUtil.intersects(d.getX(), d.getY(), d.getWidth(), d.getHeight(), x, y, width, height))
					{
						// Only custom deformations starting exactly at (x, y) count; an overlap
						// alone does not.
						if (d.getX() == x && d.getY() == y)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public MapArea findMockVehicleAt(int mouseClickX, int mouseClickY, boolean tryWithElevations) {
		for (MapArea a: sectorData.metadataObjects.mockVehicles) {
			// With tryWithElevations, the click's Y is shifted by the area's elevation before the
			// containment test.
			if (a.getShape().contains(mouseClickX, mouseClickY + (tryWithElevations ? a.getElevation().intValue() : 0))) {
				return a;
			}
		}
		return null;
	}
	
	protected boolean isInitialized()
	{
		return initialized;
	}
}
