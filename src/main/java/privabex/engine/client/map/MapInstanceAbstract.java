package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.map.RouteGraph;
import privabex.engine.client.domain.map.RouteGraphConnection;
import privabex.engine.client.domain.map.RouteGraphNode;
import privabex.engine.client.domain.map.RouteGraphRoute;
import privabex.engine.client.domain2.ProfileTerritory;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.timer.GametimeTracker;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain2.EnemyGangInstance.EnemyGangRelationshipAction;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.WeaponSprites;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.damage.Deformation;
import privabex.engine.client.sprite.damage.Deformation.DeformationCustom;
import privabex.engine.client.sprite.damage.Effect;
import privabex.engine.client.sprite.damage.Effect.EffectOnCoverArea;
import java.util.Iterator;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.ui.dialog.assetload.TapArrowDialog;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.util.Counter;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.domain.entity.AccessibleCharacter;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Neighborhood;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.event.general.TerritoryUnlockedEvent;
import privabex.engine.client.player.AI;
import java.util.Arrays;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.player.policeunits.PoliceUnitB;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianB;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianC;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianD;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianA;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianB;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianC;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianD;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianA;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianB;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianC;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianD;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.domain.map.PropType;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import java.util.Collection;
import java.util.Locale;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.GangTerritory;
import privabex.engine.client.domain2.PolygonTerritory;
import privabex.engine.client.event.general.PropertyUpgradedEvent;
import privabex.engine.client.event.model.SpriteEvent;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.resource.NameGenerator;
import privabex.engine.client.util.Stats;
import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.StoryCharacter;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.event.general.EnemyDealerTookPositionEvent;
import privabex.engine.client.event.general.GameUnpausedEvent;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.ui.dialog.NoticeDialog;
import java.util.Comparator;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.map.InitialEnemy;
import privabex.engine.client.domain.map.AxisSelector;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.RemoteMapState;
import org.jbox2d.dynamics.Body;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import java.io.Serializable;
import privabex.engine.client.domain.map.MapArea.BlockingFootprintArea;
import privabex.engine.client.domain.map.MapArea.ElevationArea;
import privabex.engine.client.domain.map.MapArea.ElevationProvider;
import privabex.engine.client.domain.geometry.LineUtil;
import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.sprite.ClippedAreaDrawable;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.domain.map.MapMetadataObjects;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.PropertyIcon;

public abstract class MapInstanceAbstract {
	
	private static int distributorSalesThreshold = 0;
	private static Map<Position, String[][]> mapDataCache = new HashMap<Position, String[][]>();   
	private static Map<Position, String[][]> blockedSliceCache = new HashMap<Position, String[][]>();
	private Gangster primaryGangster;
	private Gangster secondaryGangster;
	private ProfileTerritory cityHeat;
	private List<String> pedestrianRouteIds;
	
	@Deprecated
	private boolean distributorQuickReappear;
	
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationShapes;
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;
	private MapQueryAbstract mapQuery;
	
	private boolean outsideTutorialDeformationReported;
	 
	/**
	 * This map is unmodifiable, so updates must replace it rather than put into it.
	 */
	private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());
	private GametimeTracker distributorTimer = new GametimeTracker(false);
	
	private Set<EnemyGangInstance> enemyGangs = new HashSet<EnemyGangInstance>();
	private Map<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>> gangRelationships = new HashMap<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>>();
	
	private Object lock = new Object();
	
	private MapMetadata metadata;
	protected MapSectorData sectorData;
	MultiplayerMission multiplayerSession; 
	
	private boolean initialized;
	
	private HumanPlayer humanPlayer;
	
	private Rectangle bounds;
 
	public MapInstanceAbstract(MapMetadata metadata, MapSectorData sectorData, 
			Profile player, boolean initialized, MultiplayerMission multiplayerSession) {
		this.metadata = metadata;
		this.sectorData = sectorData;
		this.multiplayerSession = multiplayerSession;
		this.initialized = initialized;

		// HumanPlayer receives this before bounds is assigned.
		humanPlayer = new HumanPlayer(player, this);
		
		// The first sector is taken as the map bounds, so sectorData must hold at least one
		// sector.
		bounds = sectorData.sectors.get(0);
	}
	
	public static class PedestrianRouteStats {
		private float middleClassPercent;
		private float upperClassPercent;
		private float pedestriansPerMinuteOneDirection;
		
		public float getMiddleClassPercent() {
			return middleClassPercent;
		}
		public float getPedestriansPerMinuteOneDirection() {
			return pedestriansPerMinuteOneDirection;
		}
		public float getUpperClassPercent() {
			return upperClassPercent;
		}
		private PedestrianRouteStats(float middleClassPercent,
				float upperClassPercent, float pedestriansPerMinuteOneDirection) {
			this.middleClassPercent = middleClassPercent;
			this.upperClassPercent = upperClassPercent;
			this.pedestriansPerMinuteOneDirection = pedestriansPerMinuteOneDirection;
		}
	}
	
	/**
	 * Turns each graph route into a Route whose waypoints are subdivided by 100, and appends it to
	 * routes.
	 */
	private static void createPedestrianRoutes(List<Route> routes, RouteGraph graph, final Mapper<InitialProperty, PropertyMetadata> transformer) {
		int counter = 0;
		
		for (RouteGraphRoute graphRoute : graph.getGraphRoutes()) {
			final List<Shape.Point> points = new ArrayList<Shape.Point>();
			 
			// Start property points go ahead of the graph nodes and end property points after
			// them, using the first and last connection, so point order follows the route's
			// direction.
			if (graphRoute.getStartProperty() != null) {				
				addPropertyEntrancePoints(points, graphRoute.getStartProperty(), graphRoute.getConnections().get(0), false, transformer);
			}
			
			graphRoute.forEachNode(new CallbackParam<RouteGraphNode>() {
				@Override
				public void perform(RouteGraphNode p) {				 
					points.add(new Shape.Point(p.getX(), p.getY()));
				}
			});
			
			if (graphRoute.getEndProperty() != null) {
				addPropertyEntrancePoints(points, graphRoute.getEndProperty(), graphRoute.getConnections().get(graphRoute.getConnections().size() - 1), true, transformer);
			}
			
			Shape.Point points1[] = GeometryUtil.subdivide(points.toArray(new Shape.Point[points.size()]), 100);
			
			List<Route.WayPoint> wayPoints = new ArrayList<Route.WayPoint>();
			for (Shape.Point point : points1) {
				wayPoints.add(new Route.WayPoint(point.getX(), point.getY()));
			}

			//
			// Generate pedestrian route ID
			//
			
			String id = wayPoints.get(0).getPosition().toString() + " -> " + wayPoints.get(wayPoints.size() - 1).getPosition().toString();
			
			// Routes already in the list are checked too. A clash aborts the build, leaving
			// earlier routes from this call in the list.
			for (Route route : routes) {
				if (route.getPedestrianRouteId().equals(id)) {
					throw new RuntimeException("Creating route with existing ID '" + id + "'");
				}
			}
			
			Route route1 = new Route(wayPoints);			
			route1.setPedestrianRouteId(id);
			
			routes.add(route1);
			counter++;
		}
		
		Log.info("Created " + counter + " pedestrian route(s) from metadata");
	}	
	
	//Maps the route's middle and upper class share to two density levels.
	private void applyRouteDensity(Route route, ValueHolder<Integer> combatantsPrimary, ValueHolder<Integer> combatantsSecondary) {
		PedestrianRouteStats stats = getPedestrianRouteStats(route.getPedestrianRouteId());
		
		int length = Math.round(stats.middleClassPercent);
		int weight = Math.round(stats.upperClassPercent);

		// Upper-class share counts three times as much as middle-class share. For example, 40 and
		// 20 give 40 + 60 = 100, which falls in the one-and-one band.
		int rating = length + weight * 3;
		
		// A negative rating takes the "<= 50" branch. A rating above 300 matches no branch, so
		// both holders keep the values they had on entry.
		if (rating == 0) {
			combatantsPrimary.value = 0;
			combatantsSecondary.value = 0;
		} 
		else if (rating <= 50) {
			combatantsPrimary.value = 1;
			combatantsSecondary.value = 0;
		}
		else if (rating > 50 && rating <= 100) {
			combatantsPrimary.value = 1;
			combatantsSecondary.value = 1;
		}
		else if (rating > 100 && rating <= 200) {
			combatantsPrimary.value = 2;
			combatantsSecondary.value = 1;
		}
		else if (rating > 200 && rating <= 300) {
			combatantsPrimary.value = 2;
			combatantsSecondary.value = 2;
		}
	}
	
	private boolean canReachPlotEdge(Route.WayPoint waypoint1, MapArea.Plot plot, boolean gangster) {
		// Reach margin around the plot is 500 for gangsters and 200 otherwise. Outside the widened
		// rectangle no path check is made.
		int distance = gangster ? 500 : 200; 
		
		int mapCellWidth = 20;
		int mapCellHeight = 20;
		if (new Rectangle(plot.getX3() - distance, plot.getY3() - distance, plot.getWidth2() + distance * 2, plot.getHeight2() + distance * 2)
				.containsRectangle(waypoint1.getX(), waypoint1.getY(), mapCellWidth, mapCellHeight)) {
		
			List<Position> positions = new ArrayList<Position>();
			
			// Only the plot side facing the waypoint is sampled, one cell inside its edge. Above
			// and below are tested before left and right, so a diagonal waypoint samples the top
			// or bottom edge. A waypoint within the plot's extent on both axes gets no samples,
			// and the method returns false.
			if (waypoint1.getY() < plot.getY3()) {
				for (int iX = 0; iX < plot.getWidth2(); iX += mapCellWidth) {
					positions.add(new Position(plot.getX3() + iX, plot.getY3() + mapCellHeight));
				}
			}
			else if (waypoint1.getY() > plot.getY3() + plot.getHeight2()) {
				for (int iX = 0; iX < plot.getWidth2(); iX += mapCellWidth) {
					positions.add(new Position(plot.getX3() + iX, plot.getY3() + plot.getHeight2() - mapCellHeight));
				}
			}
			else if (waypoint1.getX() < plot.getX3()) {
				for (int iY = 0; iY < plot.getHeight2(); iY += mapCellHeight) {
					positions.add(new Position(plot.getX3() + mapCellWidth, plot.getY3() + iY));
				}
			}
			else if (waypoint1.getX() > plot.getX3() + plot.getWidth2()) {
				for (int iY = 0; iY < plot.getHeight2(); iY += mapCellHeight) {
					positions.add(new Position(plot.getX3() + plot.getWidth2() - mapCellWidth, plot.getY3() + iY));
				}
			}
			
			MapQueryAbstract path = createQueryFor(this);
						
			for (Position position : positions) {                                      
				int elevation1_1 = path.getElevationAbsoluteForPoint(position.getRoundedX(), position.getRoundedY());
				int elevation1_2 = path.getElevationAbsoluteForPoint(waypoint1.getX(), waypoint1.getY());
				
				// One unobstructed line from the waypoint to any sampled edge position, each at
				// its own elevation, is enough.
				if (path.getBlockedPosition(
						waypoint1.getX(), waypoint1.getY(), elevation1_2,
						position.getRoundedX(), position.getRoundedY(), elevation1_1,
						null
						) == null) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isNearArea(int x, int y, MapArea mapArea) {
		int distance = 120;
		
		int centerX = mapArea.getX3() + mapArea.getWidth2() / 2;
		int centerY = mapArea.getY3() + mapArea.getHeight2() / 2;
		
		// Distance is tested per axis against the area's center, so the near zone is a 240 by 240
		// square. With center 50, x = 169 is near and 170 is not.
		return Math.abs(x - centerX) < distance && Math.abs(y - centerY) < distance;
	}
	 
	public static String[][] buildSliceUrls(int minX, int minY, int maxX, int maxY, String mapName, String extension, Position[] exceptions) {
		final int sliceWidth = getChunkWidth();
		final int sliceHeight = getChunkHeight();		
		
		// Column and row counts are the far coordinates divided by 512 and rounded up, so
		// maxX 1100 gives 3 columns. Slices that are skipped stay null in the result.
		int maxXChunks = (int)Math.ceil(maxX / 512.0F);
		int maxYChunks = (int)Math.ceil(maxY / 512.0F);
		String result[][] = new String[maxXChunks][maxYChunks];
		
		for (int iX = 0; iX < maxXChunks; iX++) {
			for (int iY = 0; iY < maxYChunks; iY++) {
				int offsetX = iX * sliceWidth;
				int offsetY = iY * sliceHeight;
				
				//Do not load slice if it's totally out of map max bounds.
				if (offsetX + sliceWidth < minX || offsetY + sliceHeight < minY || offsetX > maxX || offsetY > maxY) {					
					continue;					
				}
				
				//When exceptions are given, only those slices are loaded
				if (exceptions != null) {
					boolean exclude = true;
					
					for (Position exception : exceptions) {						
						// Exception positions are 1-based, matching the slice numbers in the file
						// name, so (1,1) selects result[0][0].
						if (exception.getX() - 1 == iX && exception.getY() - 1 == iY) {							
							exclude = false;
							break;
						}
					}
					
					if (exclude) {					
						continue;
					}
				}
					
				result[iX][iY] = "/gfx/maps/" + mapName + "/mapslices/" + mapName + "_slice_" + (iX + 1) + "_" + (iY + 1) + "." + extension;
			}
		}
		
		return result;
	}
	
	public static String[][] buildPngSliceUrls(int minX, int minY, int maxX, int maxY, String mapName, Position[] exceptions) {
		return buildSliceUrls(minX, minY, maxX, maxY, mapName, "png", exceptions);
	}
	
	private EnemyGang createEnemyGang(List<Gangster> gangsters, Gangster captain) {
		// Creates the profile's enemy gang set on first use so the add below never meets null.
		if (humanPlayer.getProfile().getMapState().getGangs() == null) {
			humanPlayer.getProfile().getMapState().setGangs(new HashSet<EnemyGang>());
		}			 
		
		// The gang is named after the first gangster's foot location, so gangsters must not be
		// empty.
		EnemyGang gang = new EnemyGang(0L, generateGangName(gangsters.get(0).getCenterX3(), gangsters.get(0).getFootY()), captain.getCharacter());
		humanPlayer.getProfile().getMapState().getGangs().add(gang);		
		
		for (Gangster gangster : gangsters) {			
			gangster.getCharacter().setGang(gang);
		}
		 
		return gang;
	}
	
	private EnemyGangInstance createEnemyGangInstance(final EnemyGang gang, List<Gangster> gangsters, Gangster captain,
			final CallbackParam<EnemyGangInstance> onTerritoryInitialized
			) {
		final EnemyGangInstance gangInstance = new EnemyGangInstance(gang, this, captain);		

		for (Gangster gangster : gangsters) {			
			gangster.setGangInstance(gangInstance);
			// Each member's status timestamp is reset to 0 when it joins the gang.
			gangster.getCharacter().setPositionHomeHeldSeconds(0L);
			gangster.checkRouteStart();
		}
		
		gangInstance.getTerritory().rebuild(new Callback() {
			@Override
			public void perform() {
				// The callback is optional and runs before TerritoryUpdatedEvent is fired.
				if (onTerritoryInitialized != null) {
					onTerritoryInitialized.perform(gangInstance);
				}
				EventBus.fire(new TerritoryUpdatedEvent());
			}
		}, true);
		
		return gangInstance;
	}

    interface MapHitCallback {
        public void perform(DeformationGraphic deformationGraphic, Sprite effect, int deformationX, int deformationY, int deformationWidth, int deformationHeight, String effectAlignment, String customDeformationAlignment, DamagableArea area, String soundFile, int imageAreaX, int imageAreaY, int imageAreaWidth, int imageAreaHeight);
    }

    /**
     * Consolidates every damagable area at the hit point into one area, loads its deformation
     * graphic and damage effect asynchronously, and then places them. Nothing happens when no area
     * is found at the point.
     */
    private void applyHitDeformation(final AbstractPlayer player, final int xFinal, final int yFinal, final int yElevationIncludingMuzzleHeight) {
        final MapQueryAbstract query = createQuery();
        List<DamagableArea> possibleAreas = query.getDamagableAreaPreferCustomDamage(xFinal, yFinal);

        if (!possibleAreas.isEmpty()) {
            // Runs after the asynchronous loads and places the deformation, effect and sound.
            // Either graphic may be null.
            final MapHitCallback callback = new MapHitCallback() {
                public void perform(DeformationGraphic deformationGraphic, Sprite effect,
                        int deformationX, int deformationY, int deformationWidth, int deformationHeight,
                        String effectAlignment, String customDeformationAlignment, final DamagableArea areaConsolidatedFinal,
                        String soundFile, int imageAreaX, int imageAreaY, int imageAreaWidth, int imageAreaHeight) {

                    int effectX = xFinal;
                    int effectY = yFinal;
                    boolean coverArea = false;
                    
                    if (customDeformationAlignment != null) {
                        try {
                            if ((deformationGraphic != null && deformationGraphic.hasImage())) {
                                Log.debug("Applying custom deformation [" + deformationGraphic + "]");
                                // Without an explicit image area, align the graphic within the hit area
                                if (imageAreaX <= 0) {
                                    // North bottom-aligns the graphic in the hit area. With
                                    // deformationY 100, height 40 and a graphic 16 high,
                                    // imageAreaY becomes 124. West right-aligns it, and every
                                    // other alignment uses the top-left corner.
                                    if ("north".equals(customDeformationAlignment)) {
                                        imageAreaY = deformationY + deformationHeight - deformationGraphic.getHeight();
                                        imageAreaX = deformationX;
                                    } else {
                                        if ("west".equals(customDeformationAlignment)) {
                                            imageAreaX = deformationX + deformationWidth - deformationGraphic.getWidth();
                                        } else {
                                            imageAreaX = deformationX;
                                        }
                                        imageAreaY = deformationY;
                                    }
                                }
                                // Custom deformations take the map elevation at their top-left
                                // corner. Random deformations use the muzzle-height elevation
                                // instead.
                                int yAbsolute = createQuery().getElevationAbsoluteForPoint(imageAreaX, imageAreaY);
                                Deformation customDeformation = new DeformationCustom(deformationGraphic, imageAreaX,
                                        imageAreaY, yAbsolute);

                                List<CoverAreaSprite> coverAreas = query.findCoverSprites(new Rectangle(imageAreaX,
                                        imageAreaY, deformationGraphic.getWidth(), deformationGraphic.getHeight()),
                                        false);

                                // Only the first cover area found is checked, and a shadow cover
                                // area does not count. This path never sets coverArea, so the
                                // effect stays a plain Effect.
                                if (!coverAreas.isEmpty() && !coverAreas.get(0).getCoverArea().isShadow()) {
                                    customDeformation.setOnCoverArea(true);
                                }

                                MapScreen.getInstance().addDeformation(customDeformation);

                                // Built from the same shape x, y, width and height that are passed
                                // in, so it lines up with the bounding-box lookup before loading.
                                // Later hits on this area then get only an effect and a sound.
                                sectorData.customDamageAreasAlreadyHit.add(new Rectangle(deformationX,
                                        deformationY, deformationWidth, deformationHeight));
                            }

                            // The effect starts at the centre of the graphic, or of the image area
                            // when there is no graphic. North and west then pin it to the bottom
                            // or right edge of the hit area.
                            if (effect != null) {
                                effectX = deformationX
                                        + (deformationGraphic != null ? (deformationGraphic.getWidth() / 2) : (imageAreaWidth / 2));
                                effectY = deformationY
                                        + (deformationGraphic != null ? (deformationGraphic.getHeight() / 2) : (imageAreaHeight / 2));

                                if ("north".equals(customDeformationAlignment)) {
                                    effectY = deformationY + deformationHeight - effect.getFrameHeight();
                                } else if ("west".equals(customDeformationAlignment)) {
                                    effectX = deformationX + deformationWidth - effect.getFrameWidth();
                                }
                            }
                        } catch (IllegalStateException e) {
                            throw new RuntimeException("Error adding custom deformation, deformation graphic = " + deformationGraphic,
                                    e);
                        }
                    } else if (deformationGraphic != null) {
                        // Centred on the hit and clamped at 0. With xFinal 50 and a graphic 20
                        // wide, the graphic starts at 40.
                        int easyTopX = Math.max(0, xFinal - (deformationGraphic.getWidth() / 2));
                        int easyTopY = Math.max(0, yFinal - (deformationGraphic.getHeight() / 2));

                        // The offsets jitter the centred position: x moves by random * 20 - 10, so
                        // from -10 up to under +10, and y by random * 30 - 15, so from -15 up to
                        // under +15.
                        int minXOffset = 20;
                        int maxXOffset = 10;
                        int minYOffset = 30;
                        int maxYOffset = 15;

                        // Try random nearby positions until the whole graphic fits on a damagable area
                        for (int i = 0 ; i < 30 ; i++) {
                            int nextTopX = (int) (easyTopX + ((Math.random() * minXOffset) - maxXOffset));
                            int nextTopY = (int) (easyTopY + ((Math.random() * minYOffset) - maxYOffset));

                            // Only the top-left and bottom-right corners are tested. Each must lie
                            // in the hit area's shape or at a damagable area found for the same
                            // deformation filename.
                            boolean topLeftPointWithinDamagableArea = areaConsolidatedFinal.getShape().containsPoint(nextTopX, nextTopY) ||
                                    getDamagableAreaAt(nextTopX, nextTopY, areaConsolidatedFinal.getDeformationFilename()) != null
                                    ;
                            boolean bottomRightPointWithinDamagableArea = areaConsolidatedFinal.getShape().containsPoint(nextTopX
                                    + deformationGraphic.getWidth(), nextTopY + deformationGraphic.getHeight()) ||
                                    getDamagableAreaAt(nextTopX + deformationGraphic.getWidth(), nextTopY + deformationGraphic.getHeight(), areaConsolidatedFinal.getDeformationFilename()) != null
                                    ;
                            if (topLeftPointWithinDamagableArea && bottomRightPointWithinDamagableArea) {
                                easyTopX = nextTopX;
                                easyTopY = nextTopY;
                                break;
                            }
                        }

                        // Re-tested because the loop can run all 30 tries without a fit and leave
                        // the centred position. If that position fails too, no deformation is
                        // added, but the sound and the effect still play.
                        boolean topLeftPointWithinDamagableArea = areaConsolidatedFinal.getShape().containsPoint(easyTopX, easyTopY) ||
                                getDamagableAreaAt(easyTopX, easyTopY, areaConsolidatedFinal.getDeformationFilename()) != null
                                ;
                        boolean bottomRightPointWithinDamagableArea = areaConsolidatedFinal.getShape().containsPoint(easyTopX
                                + deformationGraphic.getWidth(), easyTopY + deformationGraphic.getHeight()) ||
                                getDamagableAreaAt(easyTopX + deformationGraphic.getWidth(), easyTopY + deformationGraphic.getHeight(), areaConsolidatedFinal.getDeformationFilename()) != null
                                ;

                        if (topLeftPointWithinDamagableArea && bottomRightPointWithinDamagableArea) {
                            Deformation deformation = new Deformation(deformationGraphic, easyTopX, easyTopY,
                                    yElevationIncludingMuzzleHeight);

                            List<CoverAreaSprite> coverAreas = query.findCoverSprites(new Rectangle(easyTopX, easyTopY,
                                    deformationGraphic.getWidth(), deformationGraphic.getHeight()),
                                    true);

                            // Any cover area counts here. It also switches the effect below to an
                            // EffectOnCoverArea with a null elevation.
                            if (!coverAreas.isEmpty()) {
                                deformation.setOnCoverArea(true);
                                coverArea = true;
                            }

                            MapScreen.getInstance().addDeformation(deformation);
                        }
                    }

                    // The sound is delayed by a random 100 up to under 250 ms.
                    if (soundFile != null) {
                        GameLoop.LoopTask runnable = new GameLoop.LoopTask() {
                            public void run(GameLoop timer) {
                                SoundPlayer.play(soundFile);
                            }
                        };
                        PrivabexEngineCoreLoader.getPlatform().createGameLoop(runnable).setSpeed(
                                (int) (100 + (Math.random() * 150)));
                    }

                    // East places the frame right of the point and vertically centred. West places
                    // it to the left, and north places it above and to the left. Any other value
                    // centres the frame. Every position is clamped at 0; for example, effectX 100
                    // with a 40-wide frame becomes 80 when centred.
                    if (effect != null) {
                        if ("east".equals(effectAlignment)) {
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        } else if ("west".equals(effectAlignment)) {
                            effectX = Math.max(0, effectX - effect.getFrameWidth());
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        } else if ("north".equals(effectAlignment)) {
                            effectX = Math.max(0, effectX - effect.getFrameWidth());
                            effectY = Math.max(0, effectY - effect.getFrameHeight());
                        } else {
                            effectX = Math.max(0, effectX - (effect.getFrameWidth() / 2));
                            effectY = Math.max(0, effectY - (effect.getFrameHeight() / 2));
                        }

                        Effect tempEffect = coverArea ? new EffectOnCoverArea(new SpriteInstance(effect),
                                effectX, effectY, null) : new Effect(new SpriteInstance(effect),
                                effectX, effectY, yElevationIncludingMuzzleHeight);
                        MapScreen.getInstance().addDrawable(tempEffect);
                    }
                }
            };

            DamagableArea areaConsolidated = null;
            DamagableArea anyDeformationFile = null;
            DamagableArea lastDeformationFile = null;
            DamagableArea shotgunDeformationFile = null;
            String customDeformationAlignment = null;
            if (possibleAreas.size() == 1) {
                // A blocked single area leaves areaConsolidated null, so the hit produces no
                // deformation, effect or sound.
                if (!isDamagableAreaBlocked(xFinal, yFinal, possibleAreas.get(0))) {
                    areaConsolidated = possibleAreas.get(0).copyOffset(0, 0, possibleAreas.get(0).getElevation());

                    if (areaConsolidated.getDeformationFilename() != null) {
                        anyDeformationFile = areaConsolidated;
                        lastDeformationFile = anyDeformationFile;
                        // With a single area, the shotgun deformation is used only when the area
                        // also has a normal deformation file.
                        if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                                && areaConsolidated.getDeformationShotgunFilename() != null) {
                            shotgunDeformationFile = anyDeformationFile;
                        }
                    }

                    // With a single area, a shotgun effect replaces the normal effect filename.
                    if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                            && areaConsolidated.getEffectShotgunFilename() != null) {
                        areaConsolidated.setEffectFilename(areaConsolidated.getEffectShotgunFilename());
                    }
                }
            } else {
                MapArea smallestArea = null;
                String smallestAreaEffectFile = null;
                String smallestAreaSoundFile = null;
                String shotgunEffectFile = null;
                // The strict > keeps the first area on a tie in size. The anyDeformationFile is
                // the first area with a deformation file, lastDeformationFile is the last one, and
                // the shotgun fields take the last area that has them.
                for (DamagableArea damagableArea : possibleAreas) {
                    if (smallestArea == null
                            || (smallestArea.getWidth2() * smallestArea.getHeight2()) 
                            > (damagableArea.getWidth2() * damagableArea.getHeight2())) {
                        // The smallest overlapping area supplies effect and sound
                        smallestArea = damagableArea;
                        smallestAreaEffectFile = damagableArea.getEffectFilename();
                        smallestAreaSoundFile = damagableArea.getSoundFilename();
                    }
                    if (damagableArea.getEffectShotgunFilename() != null 
                            && player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)) {
                        shotgunEffectFile = damagableArea.getEffectShotgunFilename();
                    }
                    if (damagableArea.getDeformationFilename() != null) {
                        if (anyDeformationFile == null) {
                            anyDeformationFile = damagableArea;
                        }
                        lastDeformationFile = damagableArea;
                    }
                    if (damagableArea.getDeformationShotgunFilename() != null) {
                        shotgunDeformationFile = damagableArea;
                    }
                }

                // The base is the first area with a deformation file, or the first possible area
                // when none has one. Its effect and sound are then replaced by the smallest area's
                // values, even when those are null.
                areaConsolidated = anyDeformationFile != null ? 
                        anyDeformationFile.copyOffset(0, 0, anyDeformationFile.getElevation()) : possibleAreas.get(0)
                                .copyOffset(0, 0, possibleAreas.get(0).getElevation());
                areaConsolidated.setEffectFilename(smallestAreaEffectFile);
                areaConsolidated.setSoundFilename(smallestAreaSoundFile);
                areaConsolidated.setSoundFilename(areaConsolidated.getSoundFilename() != null ? areaConsolidated.getSoundFilename()
                        : smallestAreaSoundFile);
                // The sound plays with roughly the occurrence percent as its chance. At 30, random
                // * 100 exceeds 30 about 70% of the time and the sound is dropped. A percent of 0
                // or less always keeps the sound.
                if (areaConsolidated.getSoundFilename() != null && areaConsolidated.getSoundOccurancePercent() > 0
                        && Math.random() * 100 > areaConsolidated.getSoundOccurancePercent()) {
                    areaConsolidated.setSoundFilename(null);
                }
                if (areaConsolidated.getDeformationFilename() != null) {
                    lastDeformationFile = areaConsolidated;
                }
                if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN)
                        && areaConsolidated.getDeformationShotgunFilename() != null && shotgunDeformationFile == null) {
                    shotgunDeformationFile = areaConsolidated;
                }

                areaConsolidated.setEffectFilename(areaConsolidated.getEffectFilename() != null ? areaConsolidated.getEffectFilename()
                        : smallestAreaEffectFile);
                if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN) && shotgunEffectFile != null) {
                    areaConsolidated.setEffectShotgunFilename(shotgunEffectFile);
                }
            }

            if (areaConsolidated != null) {
                final String effectAlignment = areaConsolidated.getEffectAlignment();

                // Only custom-deformation areas supply an alignment. A null alignment sends the
                // callback to the random-placement branch.
                customDeformationAlignment = areaConsolidated instanceof DamagableAreaCustomDeformation ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getAlignment() : customDeformationAlignment;

                // All four values are 0 when the area has no deformation image area.
                int imageAreaX = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getMaxX() : 0;
                int imageAreaY = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getMaxY() : 0;
                int imageAreaWidth = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getMinY() : 0;
                int imageAreaHeight = areaConsolidated instanceof DamagableAreaCustomDeformation
                        && ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea() != null ?
                        ((DamagableAreaCustomDeformation) areaConsolidated).getDeformationImageArea().getMinX() : 0;

                final DamagableArea areaConsolidatedFinal = areaConsolidated;
                final DamagableArea anyDeformationFileFinal = anyDeformationFile;
                final String customDeformationAlignmentFinal = customDeformationAlignment;
                final int newCustomDeformationImageAreaX = imageAreaX;
                final int newCustomDeformationImageAreaY = imageAreaY;
                final int newCustomDeformationImageAreaWidth = imageAreaWidth;
                final int newCustomDeformationImageAreaHeight = imageAreaHeight;

                // A deformation is loaded only if some area supplied a deformation file and this
                // area's bounding box has not already been hit. Otherwise the effect and sound are
                // loaded with no graphic, so neither placement branch in the callback runs.
                if ((lastDeformationFile != null || shotgunDeformationFile != null)
                        && !sectorData.customDamageAreasAlreadyHit.contains(areaConsolidated.getShape().getBounds())) {
                    // The outsideTutorialDeformationReported field makes this report log at most once per instance.
                    if (MapScreen.shouldShowTutorial()
                            && !getAccessibleArea().containsShape(lastDeformationFile.getShape())
                            && !outsideTutorialDeformationReported) {
                        MapScreen.logException(new RuntimeException("adding deformation outside tutorial area ("
                                + xFinal + "/" + yFinal + "), '" + lastDeformationFile.getDeformationFilename() + "', shape = "
                                + lastDeformationFile.getShape()));
                        outsideTutorialDeformationReported = true;
                    }
                    // Once the deformation graphic is loaded, load the effect and apply both
                    CallbackParam<DeformationGraphic> deformationLoaded = new CallbackParam<DeformationGraphic>() {
                        public void perform(final DeformationGraphic deformationGraphic) {
                            loadDamageEffect(areaConsolidatedFinal, player.getWeaponType(), new CallbackParam<Sprite>() {
                                public void perform(Sprite param) {
                                    callback.perform(deformationGraphic, param, areaConsolidatedFinal.getX3(),
                                            areaConsolidatedFinal.getY3(), areaConsolidatedFinal.getWidth2(),
                                            areaConsolidatedFinal.getHeight2(), effectAlignment,
                                            customDeformationAlignmentFinal, anyDeformationFileFinal,
                                            areaConsolidatedFinal.getSoundFilename(), newCustomDeformationImageAreaX,
                                            newCustomDeformationImageAreaY, newCustomDeformationImageAreaWidth,
                                            newCustomDeformationImageAreaHeight);
                                }
                            });
                        }
                    };
                    // A shotgun deformation takes precedence over the normal one only when the
                    // player holds the shotgun.
                    if (player.getWeaponSprites().equals(WeaponSprites.SHOTGUN) && shotgunDeformationFile != null) {
                        addShotgunDeformationGraphic(shotgunDeformationFile, deformationLoaded);
                    } else {
                        addDeformationGraphic(lastDeformationFile, deformationLoaded);
                    }
                } else {
                    loadDamageEffect(areaConsolidated, player.getWeaponType(), new CallbackParam<Sprite>() {
                        public void perform(Sprite param) {
                            callback.perform(null, param, areaConsolidatedFinal.getX3(), areaConsolidatedFinal.getY3(),
                                    areaConsolidatedFinal.getWidth2(), areaConsolidatedFinal.getHeight2(), effectAlignment,
                                    customDeformationAlignmentFinal, anyDeformationFileFinal, areaConsolidatedFinal.getSoundFilename(),
                                    newCustomDeformationImageAreaX, newCustomDeformationImageAreaY, newCustomDeformationImageAreaWidth,
                                    newCustomDeformationImageAreaHeight);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null enemy set is replaced by an empty one, and null spawns are allowed. Every Enemy
     * player from the spawns is added through its DTO, and other players are ignored.
     */
    public static MapRestriction createMapRestriction(long id, int status, Shape shape,
            Set<Enemy> enemies, PlayerGroup[] characterSpawns, List<StoryEvent> storyEvents) {
        MapRestriction mapRestriction = new MapRestriction(id, status, shape,
                enemies == null ? new HashSet<Enemy>() : enemies, storyEvents);
        for (int i = 0 ; characterSpawns != null && i < characterSpawns.length ; i++) {
            for (AbstractPlayer candidate : characterSpawns[i].getPlayers()) {
                if (candidate instanceof privabex.engine.client.player.Enemy) {
                    mapRestriction.getEnemies().add(((privabex.engine.client.player.Enemy) candidate).getCharacter());
                }
            }
        }
        return mapRestriction;
    }

    public static class OffsetRoute extends Route {
        private static final long serialVersionUID = 1L;

        public OffsetRoute(List<WayPoint> waypoints) {
            super(waypoints);
        }

        @Deprecated
        OffsetRoute() { }
    }

    private Route offsetRoute(Route route, List<String> directionCandidates) {
        // Math.round makes the first and last candidates half as likely as the others. With three
        // candidates, random * 2 rounds to 0, 1 and 2 about 25%, 50% and 25% of the time. The list
        // must not be empty.
        int index = (int) Math.round(Math.random() * (directionCandidates.size() - 1));
        String randomDirection = directionCandidates.get(index);
        // The chosen direction is removed from the caller's list, so repeated calls try other
        // directions. The last remaining direction is kept and reused, which means the list must
        // be modifiable while it holds more than one entry.
        if (directionCandidates.size() > 1) {
            directionCandidates.remove(index);
        }
        // The offset is 25 to 34 pixels on each moved axis, so diagonal directions shift about 1.4
        // times farther.
        int offset = (int) (Math.random() * 10 + 25);

        // Unrecognized directions keep a south-east offset
        int adjustmentX = offset;
        int adjustmentY = offset;

        if (randomDirection.equals("NORTH")) {
            adjustmentX = offset * 0;
            adjustmentY = offset * -1;
        } else if (randomDirection.equals("NORTHEAST")) {
            adjustmentX = offset;
            adjustmentY = offset * -1;
        } else if (randomDirection.equals("EAST")) {
            adjustmentX = offset;
            adjustmentY = offset * 0;
        } else if (randomDirection.equals("SOUTHEAST")) {
            adjustmentX = offset;
            adjustmentY = offset;
        } else if (randomDirection.equals("SOUTH")) {
            adjustmentX = offset * 0;
            adjustmentY = offset;
        } else if (randomDirection.equals("SOUTHWEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset;
        } else if (randomDirection.equals("WEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset * 0;
        } else if (randomDirection.equals("NORTHWEST")) {
            adjustmentX = offset * -1;
            adjustmentY = offset * -1;
        }

        List<WayPoint> offsetWaypoints = new ArrayList<WayPoint>();
        MapQueryAbstract query = createQueryFor(this);
        for (WayPoint wayPoint : route.getWaypoints()) {
            int newX = wayPoint.getX() + adjustmentX;
            int newY = wayPoint.getY() + adjustmentY;

            Rectangle playerRectangle = HumanPlayer.bounds6;

            // A shifted waypoint that puts the player's bounding rectangle out of bounds is moved
            // to a nearby position. If none is found, the unshifted waypoint is used.
            if (query.isInOutOfBoundsArea(newX, newY, playerRectangle.getWidth(), playerRectangle.getHeight(), true, null, null)) {
                Position nearestPosition = AbstractPlayer.findNearestPosition(MapScreen.getInstance().getMap(),
                        new Position(newX, newY), 25, 10, 0, true, false, playerRectangle, null, 0, 0, true, false, query, null);
                if (nearestPosition == null) {
                    Log.debug("Did not find a good offset position for waypoint, using unaltered waypoint");
                    newX = wayPoint.getX();
                    newY = wayPoint.getY();
                } else {
                    newX = nearestPosition.getRoundedX();
                    newY = nearestPosition.getRoundedY();
                }
            }

            offsetWaypoints.add(new WayPoint(newX, newY));
        }
        Log.debug("Offset route to '" + randomDirection + "'");
        // The first and last waypoints are restored so the route still starts and ends where the
        // original does. The route must not be empty.
        offsetWaypoints.set(0, route.getWaypoints().get(0));
        offsetWaypoints.set(offsetWaypoints.size() - 1, route.getWaypoints().get(route.getWaypoints().size() - 1));
        Route offsetRoute = new OffsetRoute(offsetWaypoints);
        // The pedestrian route id and direction carry over to the offset route.
        offsetRoute.setPedestrianRouteId(route.getPedestrianRouteId());
        offsetRoute.setPedestrianRouteReversed(route.getPedestrianRouteReversed());
        return offsetRoute;
    }

    /**
     * Result of one trajectory. On every return path at most one of ricochetPosition and
     * propOrCharacter is set, and edgeOfRange is always set.
     */
    private static class TrajectoryHit{
        private Position ricochetPosition;
        private Position propOrCharacter;
        private int elevation;

        /**
         * This is set only after construction, and only for a direct character hit.
         */
        private boolean characterHitWasKilled;
        private AbstractPlayer character;
        private Position edgeOfRange;
        private int edgeOfRangeElevation;
        private TrajectoryHit(Position ricochetPosition, Position propOrCharacter, int elevation, AbstractPlayer character, VehicleInstance vehicleWithCharacterInside, Position edgeOfRange, int edgeOfRangeElevation){
            this.ricochetPosition = ricochetPosition;
            this.propOrCharacter = propOrCharacter;
            this.elevation = elevation;
            this.character = character;
            this.edgeOfRange = edgeOfRange;
            this.edgeOfRangeElevation = edgeOfRangeElevation;
        }
    }

    /**
     * Strongly typed data type for area intersections
     * 
     */
    public static class AreaIntersection{
        public MapArea area;
        public Position intersection;
        public Integer elevation;
        public AreaIntersection(MapArea area, Position intersection, Integer elevation){
            this.area = area;
            this.intersection = intersection;
            this.elevation = elevation;
        }
    }

    /**
     * This class does not override equals, so instances compare by identity.
     */
    public static class CharacterAndHitPosition{
        private AbstractPlayer hit;
        private Position hitPositionMap;
        private int hitElevation;
        private CharacterAndHitPosition(AbstractPlayer hit, Position hitPositionMap, int hitElevation) {
            super();
            this.hit = hit;
            this.hitPositionMap = hitPositionMap;
            this.hitElevation = hitElevation;
        }
    }

    /**
     * Works out where one shot from the shooter toward the destination ends, and applies its
     * effects along the way: injury, vehicle damage, prop hits, wall deformation and tutorial
     * completion. The steps run in a fixed order. The path is clipped to the viewport, then
     * candidate targets are filtered, then a blocking area can shorten the path, then the tutorial
     * target is checked, then characters and shields, then ricochet areas. Each step uses the
     * endpoint left by the one before. The caller's target list is never modified, and a null list
     * disables character checks.
     */
    private TrajectoryHit calculateTrajectoryHit(final AbstractPlayer shooter, int destinationMapX, int destinationMapY, int shooterOriginalElevation, List<AbstractPlayer> potentialTargetsList ){
        Position relativeMuzzleFlashPoint = WeaponSpriteSet.getFirePosition(shooter.getWeaponType(), shooter.getOrLoadResource(), shooter.getOrientation());
        int originXAbsolute = shooter.getX() + relativeMuzzleFlashPoint.getRoundedX();
        int originYAbsolute = shooter.getY() + relativeMuzzleFlashPoint.getRoundedY();
        // The same 29 offset is added to Y for trajectory points and to Z for heights throughout
        // this method. Every +29 and −29 below relies on it staying the same.
        int originZAbsolute = shooterOriginalElevation + 29;

        Position rendererIntersectionProbeRecycled = new Position(0, 0);
        Position viewportLocalPlayerRecycled = new Position(0, 0);
        Position viewportIntersectionRecycled = new Position(0, 0);

        RectangleMutable viewportScratch = new RectangleMutable();

        // Round bullet at renderer's viewport first
        double angle = GeometryUtil.angleDegrees(destinationMapX, destinationMapY, originXAbsolute, originYAbsolute);
        // angleBetween takes the destination first and the origin second, and the probe starts at
        // the shifted origin Y.
        GeometryUtil.setPointOnCircle(originXAbsolute, originYAbsolute + 29, angle, 1600, rendererIntersectionProbeRecycled);
        //distance param is arbitrary, just want to force the
        //hit location beyond this viewport
        int rendererProbeEndXArbitrary = rendererIntersectionProbeRecycled.getRoundedX();
        int rendererProbeEndYArbitrary = rendererIntersectionProbeRecycled.getRoundedY();

        // Start hit detection with renderer's viewport so we
        // don't let the bullet hit characters not on the screen
        viewportScratch.copyBounds(PrivabexEngineCoreLoader.getInstance().getViewportBounds());
        // The viewport is shifted down by the same elevation + 29 that the origin Y is shifted by,
        // so both are compared in one coordinate space.
        viewportScratch.moveTo(0, shooter.getElevation() + 29);

        GeometryUtil.clipSegment(originXAbsolute, originYAbsolute + 29, rendererProbeEndXArbitrary, rendererProbeEndYArbitrary, viewportScratch, viewportLocalPlayerRecycled, viewportIntersectionRecycled);
        // clipSegmentToRectangle signals "no intersection" with Integer.MIN_VALUE in the X of its
        // output positions. The first output holds the first crossing and the second output holds
        // the second crossing.
        if(viewportLocalPlayerRecycled.getX() == Integer.MIN_VALUE){
            //none, or no valid ones because x/y is beyond the location of the source bullet,
            //simply project the point out 800px instead
            viewportScratch.copyBounds(viewportScratch);
            viewportScratch.shrink(1);
            // With the viewport shrunk by 1, an origin still inside it must produce a crossing, so
            // a missing one is a state error rather than something to recover from.
            if (viewportScratch.intersectsRectangle(originXAbsolute, originYAbsolute + 29, 1, 1)){
                throw new IllegalStateException("No intersections between trajectory and viewport, source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
            }
            // The fallback projects from the destination, not the origin, 800 px along the same
            // angle.
            GeometryUtil.setPointOnCircle(destinationMapX, destinationMapY + 29, angle, 800, viewportLocalPlayerRecycled);
        }else if (viewportIntersectionRecycled.getX() != Integer.MIN_VALUE){
            //we have two intersections, one in, one out
            //check for edge case, that we're not hitting something behind ourself
            viewportScratch.copyBounds(viewportScratch);
            viewportScratch.shrink(1);
            if (viewportScratch.intersectsRectangle(originXAbsolute, originYAbsolute + 29, 1, 1)){
                throw new IllegalStateException("Multiple intersections between trajectory and viewport ("+viewportLocalPlayerRecycled+", "+viewportIntersectionRecycled+"), source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
            }
            // Two crossings mean the path enters and leaves the viewport, and the farther crossing
            // is kept as the exit. Example: crossings 100 px and 500 px from the origin keep the
            // 500 px one.
            if (GeometryUtil.distanceTo(viewportLocalPlayerRecycled, originXAbsolute, originYAbsolute + 29) < GeometryUtil.distanceTo(viewportIntersectionRecycled, originXAbsolute, originYAbsolute + 29)){
                viewportLocalPlayerRecycled.setDecimalCoordinates(viewportIntersectionRecycled.getX(), viewportIntersectionRecycled.getY());
            }
        }
        int bulletPathEndpointCorrectedAbsoluteX = viewportLocalPlayerRecycled.getRoundedX();
        int bulletPathEndpointCorrectedAbsoluteY = viewportLocalPlayerRecycled.getRoundedY();

        // When the shooter's elevation changed since firing began, the viewport clip is redone
        // from an origin raised by the current elevation. The earlier endpoint is kept so the
        // correction below can measure how far X moved.
        if (shooter.getElevation() != shooterOriginalElevation) {
            // For localplayer changing vertical elevation in the air, we need to project the trajectory straight out
            // This is because the actual projection goes downwards with elevation and the final aim with the crosshair
            // becomes more and more offset
            int raisedOriginYAbsolute = originYAbsolute - shooter.getElevation();
            GeometryUtil.setPointOnCircle(originXAbsolute, raisedOriginYAbsolute + 29, GeometryUtil.angleDegrees(destinationMapX, destinationMapY - shooterOriginalElevation, originXAbsolute, raisedOriginYAbsolute), 1600, rendererIntersectionProbeRecycled);
            rendererProbeEndXArbitrary = rendererIntersectionProbeRecycled.getRoundedX();
            rendererProbeEndYArbitrary = rendererIntersectionProbeRecycled.getRoundedY();
            Rectangle viewportUnscaled = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
            GeometryUtil.clipSegment(originXAbsolute, raisedOriginYAbsolute + 29, rendererProbeEndXArbitrary, rendererProbeEndYArbitrary, viewportUnscaled, viewportLocalPlayerRecycled, viewportIntersectionRecycled);
            if(viewportLocalPlayerRecycled.getX() == Integer.MIN_VALUE){
                //none, or no valid ones because x/y is beyond the location of the source bullet,
                //simply project the point out 800px instead
                viewportScratch.copyBounds(viewportUnscaled);
                viewportScratch.shrink(1);
                if (viewportScratch.intersectsRectangle(originXAbsolute, originYAbsolute + 29, 1, 1)){
                    throw new IllegalStateException("No intersections between trajectory and viewport, source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
                }
                GeometryUtil.setPointOnCircle(destinationMapX, destinationMapY + 29, angle, 800, viewportLocalPlayerRecycled);
            }else if (viewportIntersectionRecycled.getX() != Integer.MIN_VALUE){
                //we have two intersections, one in, one out
                //check for edge case, that we're not hitting something behind ourself
                viewportScratch.copyBounds(viewportUnscaled);
                viewportScratch.shrink(1);
                if (viewportScratch.intersectsRectangle(originXAbsolute, originYAbsolute + 29, 1, 1)){
                    throw new IllegalStateException("Multiple intersections between trajectory and viewport ("+viewportLocalPlayerRecycled+", "+viewportIntersectionRecycled+"), source=" + originXAbsolute + "/" + originYAbsolute+", viewportReduced=["+viewportScratch+"], beyond="+rendererProbeEndXArbitrary+"/"+rendererProbeEndYArbitrary);
                }
                if (GeometryUtil.distanceTo(viewportLocalPlayerRecycled, originXAbsolute, originYAbsolute + 29) < GeometryUtil.distanceTo(viewportIntersectionRecycled, originXAbsolute, originYAbsolute + 29)){
                    viewportLocalPlayerRecycled.setDecimalCoordinates(viewportIntersectionRecycled.getX(), viewportIntersectionRecycled.getY());
                }
            }

            // If we are jumping up against terrain, estimate the new Y value manually to get some z-axis detection
            int deltaX = destinationMapX - originXAbsolute;
            // A vertical shot has no slope to follow, so the endpoint is left as it was.
            if (deltaX != 0){
                int deltaY = destinationMapY - originYAbsolute;
                int vpX = viewportLocalPlayerRecycled.getRoundedX() - bulletPathEndpointCorrectedAbsoluteX;
                int oldOriginY = bulletPathEndpointCorrectedAbsoluteY;
                // Extends the endpoint along the original aim slope by however far the raised
                // projection moved X. Example: deltaX 200, deltaY -100, vpX 40 gives round(40 *
                // -100 / 200) = -20, so Y moves up 20 and X moves by 40.
                int newOriginY = oldOriginY + Math.abs(Math.round((float)vpX * deltaY / deltaX)) * (deltaY < 0 ? -1 : 1);
                bulletPathEndpointCorrectedAbsoluteY = newOriginY;
                bulletPathEndpointCorrectedAbsoluteX += vpX;
            }
        }

        // Slope of the trajectory
        float trajSlope = Math.abs((destinationMapY - originYAbsolute) / (float)(destinationMapX - originXAbsolute));
        int shooterZAbsolute = shooter.getElevation() + 29;
        int edgeOfViewportAbsoluteZ = shooter.getElevation() + 29;

        // Adjust for trajectory elevation when elevating/descending and firing
        if (shooter.getElevation() != shooterOriginalElevation) {
            // The endpoint Z is interpolated along the trajectory only while elevation is
            // changing. Otherwise it stays at shooter elevation + 29.
            edgeOfViewportAbsoluteZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getCenterX3(), shooter.getFootY(),
                    shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY));
        }

        CharacterAndHitPosition characterAndHitPositionViaVehicle = null;
        if(potentialTargetsList != null){
            // Works on a copy so the removals below never touch the caller's list.
            potentialTargetsList = new ArrayList<>(potentialTargetsList);
        }
        if(potentialTargetsList != null){
            Iterator<AbstractPlayer>ii = potentialTargetsList.iterator();
            while(ii.hasNext()){
                AbstractPlayer potentialTarget = ii.next();

                //check for blinking on remote players
                if(potentialTarget instanceof MultiplayerRemotePlayer && potentialTarget.isBlinking()){
                    Log.info("Remote player is blinking so ignore shot collision check, remote = ["+potentialTarget+"]");
                    ii.remove();
                }else if ( //check for targettable 
                        shooter.findCompanionFor(potentialTarget) == null && 
                        !potentialTarget.getPositionRectangleTargetableArea().intersectsRectangle(new Rectangle(destinationMapX, destinationMapY, 1, 1))
                ){
                    if(shooter instanceof HumanPlayer){
                        if(potentialTarget instanceof Gangster && ((Gangster)potentialTarget).isLeaderGangster()){
                            // equalsOrBothNull treats two characters on foot as sharing a vehicle,
                            // so a worker near an on-foot player is skipped as well.
                            if(!shooter.getCompanions().isEmpty() || TextUtils.equalsNullSafe(shooter.getVehicle(), potentialTarget.getVehicle())){
                                //workers shouldn't jump in the middle of player's fights!
                                ii.remove();
                                continue;
                            }
                        }

                        if(potentialTarget instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer)potentialTarget).isAssistRole()){
                            ii.remove();
                            continue;
                        }
                    }

                    // A worker shooter never hits the human player or a remote player on a
                    // non-hostile mission.
                    if((shooter instanceof Gangster) && ((Gangster)shooter).isLeaderGangster()){
                        if(potentialTarget instanceof HumanPlayer){
                            ii.remove();
                            continue;
                        }
                        if(potentialTarget instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer)potentialTarget).isAssistRole()){
                            ii.remove();
                            continue;
                        }
                    }
                }
            }
            // While the shooter is in any fight, enemies not in a fight at all are dropped, unless
            // the noAggro setting is on.
            if(!shooter.getCompanions().isEmpty()){
                ii = potentialTargetsList.iterator();
                while(ii.hasNext()){
                    AbstractPlayer potentialTarget = ii.next();
                    if (potentialTarget instanceof privabex.engine.client.player.Enemy){
                        if(shooter.findCompanionFor(potentialTarget) == null && potentialTarget.getCompanions().isEmpty() && !PrivabexEngineCoreLoader.getConfig().noAggro){
                            ii.remove();
                        }
                    }
                }
            }
            ii = potentialTargetsList.iterator();
            while(ii.hasNext()){
                AbstractPlayer potentialTarget = ii.next();
                // Dead characters still inside a vehicle are never hit.
                if (potentialTarget.isDead() && potentialTarget.getVehicle() != null){
                    ii.remove();
                }
            }
        }

        MapQueryAbstract mqa = createQuery();

        // Check for blocking areas (buildings, walls, etc.)
        AreaIntersection blockingAreaHit = mqa.getBlockingArea(shooter.getCenterX3(),
                shooter.getFootY(), shooter.getElevation() + 29,
                bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ,
                shooter.getVehicle() == null ? null : new VehicleInstance[]{shooter.getVehicle()}, false, 1, 1);

        AreaIntersection impactingBlockingAreaIntersection = null;

        if(blockingAreaHit != null){
            Position blockingAreaCollisionPosition = blockingAreaHit.intersection;
            if(blockingAreaHit.area instanceof VehicleInstance.BlockingAreaVehicle){
                Log.info("Shot blocked by vehicle");
                VehicleInstance vehicle = ((VehicleInstance.BlockingAreaVehicle)blockingAreaHit.area).getVehicle();

                //a character inside the occupied vehicle is hit at the vehicle's blocking point
                CharacterAndHitPosition characterInVehicle;
                // The character is hit through the vehicle only when the vehicle is occupied and
                // the intersecting character is inside this same vehicle. The hit position and
                // elevation are the vehicle's blocking point, not the character's.
                if(
                        (vehicle.getDriver() != null || vehicle.hasAnyPassenger()) 
                        && (characterInVehicle = mqa.getIntersectingCharacter(shooter.getCenterX3(), shooter.getFootY(), shooter.getElevation() + 29, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, shooter, potentialTargetsList)) != null
                        && vehicle.equals(characterInVehicle.hit.getVehicle())
                ){
                    characterAndHitPositionViaVehicle = new CharacterAndHitPosition(characterInVehicle.hit, blockingAreaHit.intersection, blockingAreaHit.elevation);
                }else{
                    characterAndHitPositionViaVehicle = null;
                }

                // The spread divides by the slope, so vertical and horizontal trajectories keep
                // the exact blocking point.
                if(trajSlope != 0 && trajSlope != Float.NEGATIVE_INFINITY && trajSlope != Float.POSITIVE_INFINITY && trajSlope != Float.NaN){
                    // Ricochet from a random point near the impact, within the bullet's width along the trajectory
                    int rangeOfRandom = Math.min(blockingAreaHit.area.getWidth2(), Math.round(29 / trajSlope/*width of bullet*/));
                    if (rangeOfRandom != 0){
                        int newShotX;
                        int newShotY;

                        int counter = 0;
                        do{
                            //increment X first by random, then use calc to get Y
                            int randomPositionX = (int)Math.round(Math.random() * rangeOfRandom);
                            int randomPositionY = Math.min(blockingAreaHit.area.getHeight2(), Math.round(randomPositionX*trajSlope));
                            if (originXAbsolute > destinationMapX){
                                newShotX = blockingAreaCollisionPosition.getRoundedX() - randomPositionX;
                            }else{
                                newShotX = blockingAreaCollisionPosition.getRoundedX() + randomPositionX;
                            }
                            if (originYAbsolute > destinationMapY){
                                newShotY = blockingAreaCollisionPosition.getRoundedY() - randomPositionY;
                            }else{
                                newShotY = blockingAreaCollisionPosition.getRoundedY() + randomPositionY;
                            }
                            counter++;
                            // retry until the point differs from the origin and lies inside the blocking area
                        }while(counter <= 100 && !((newShotX != originXAbsolute || newShotY != originYAbsolute + 29) && blockingAreaHit.area.getShape().containsPoint(newShotX, newShotY)));

                        // The random point is taken only when found in fewer than 100 attempts;
                        // otherwise the original blocking intersection stays.
                        if (counter < 100){
                            Log.info("originalx="+originXAbsolute+", originaly="+(originYAbsolute + 29)+", newx="+newShotX+", newy="+newShotY+".");
                            blockingAreaCollisionPosition = new Position(newShotX, newShotY);
                        }else{
                            Log.warn("problem calculating ricochet trajectory");
                        }
                    }
                }
            }else if(blockingAreaHit.area.getShape() instanceof Rectangle && blockingAreaCollisionPosition.getY() >= ((blockingAreaHit.area.getY3() + blockingAreaHit.area.getHeight2()) - 2)){
                // Shot hit the south facade; find where it meets the top, left or right edge behind it
                Log.info("Shot blocked by southfacing facade, finding opposing edge");

                Rectangle southWall = (Rectangle)blockingAreaHit.area.getShape();
                blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                        bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, southWall.getMinX2(), southWall.getMinY2(),
                        southWall.getMinX2() + southWall.getWidth(), southWall.getMinY2());
                if(blockingAreaCollisionPosition != null){
                    Log.info("Blocked at top edge");
                }
                // The left edge is tested only when the shooter is right of it, and the right edge
                // only when the shooter is left of it.
                if(blockingAreaCollisionPosition == null && originXAbsolute > southWall.getMinX2()){
                    blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                            bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, southWall.getMinX2(), southWall.getMinY2(),
                            southWall.getMinX2(), southWall.getMinY2() + southWall.getHeight());

                    if(blockingAreaCollisionPosition != null){
                        Log.info("Blocked at left edge");
                    }
                }
                if(blockingAreaCollisionPosition == null && originXAbsolute < southWall.getMinX2() + southWall.getWidth()){
                    blockingAreaCollisionPosition = GeometryUtil.segmentIntersection(originXAbsolute, originYAbsolute + 29,
                            bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY,
                            southWall.getMinX2() + southWall.getWidth(), southWall.getMinY2(),
                            southWall.getMinX2() + southWall.getWidth(), southWall.getMinY2() + southWall.getHeight());

                    if(blockingAreaCollisionPosition != null){
                        Log.info("Blocked at right edge");
                    }
                }

                if(blockingAreaCollisionPosition == null && blockingAreaHit.area.getShape().containsPoint(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY)){
                    blockingAreaCollisionPosition = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);
                    Log.info("Blocked at viewport edge");
                }
                // Remembering the blocking area here lets the ricochet filter below drop areas
                // whose bottom edge is far from this one's.
                if(blockingAreaCollisionPosition != null){
                    //if this southern edge calculation worked, treat it as the intersecting
                    //blocking area due to needing to define trajectory height (flat ground)
                    impactingBlockingAreaIntersection = blockingAreaHit;
                }else{
                    Log.info("Could not let shot pass through southern edge of blocking area, no opposing edge found");
                    blockingAreaCollisionPosition = blockingAreaHit.intersection;
                }

            }

            Log.info("Shot blocked at " + blockingAreaCollisionPosition.getX() + ", " + blockingAreaCollisionPosition.getY());

            int collisionEndpointX, collisionEndpointY;
            collisionEndpointX = blockingAreaCollisionPosition.getRoundedX();
            collisionEndpointY = blockingAreaCollisionPosition.getRoundedY();
            // From here on the path ends at the blocking point, so later character and ricochet
            // checks only see what lies before it.
            bulletPathEndpointCorrectedAbsoluteX = collisionEndpointX;
            bulletPathEndpointCorrectedAbsoluteY = collisionEndpointY;

            if (shooter.getElevation() != shooterOriginalElevation) {
                // The Z value is recomputed for the shortened endpoint, under the same
                // elevation-change rule as above.
                edgeOfViewportAbsoluteZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getCenterX3(), shooter.getFootY(),
                        shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY));
            }
        }


        // This end is used in every result below and is changed afterwards only by a shield block.
        Position edgeOfRangeAtShotsEnd = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);

        /**
         * We know exactly where their gonna shoot on the map for the tutorial.
         * Ensure OK location for them to shoot in word
         */

        if(MapScreen.getInstance().getTapArrowDrawable() != null){
            final TapArrowDialog.TapArrowDrawable tutorialTarget = MapScreen.getInstance().getTapArrowDrawable();
            int bottomRightX = tutorialTarget.getX() + tutorialTarget.getWidth();
            int bottomRightY = tutorialTarget.getY() + tutorialTarget.getHeight();
            int topLeftX = tutorialTarget.getX();
            int topLeftY = tutorialTarget.getY();
            int actualFiringPositionY = originYAbsolute;
            int bulletPathX = bulletPathEndpointCorrectedAbsoluteX;
            int bulletPathY = bulletPathEndpointCorrectedAbsoluteY - 29;
            // The path is tested against both diagonals of the tutorial target. The test uses the
            // unshifted origin Y and an endpoint moved back by 29.
            if(
                    GeometryUtil.segmentIntersection(topLeftX, topLeftY, bottomRightX, bottomRightY, originXAbsolute, actualFiringPositionY, 
                            bulletPathX, bulletPathY) != null 
                    || GeometryUtil.segmentIntersection(topLeftX, topLeftY + tutorialTarget.getHeight(),
                            tutorialTarget.getX() + tutorialTarget.getWidth(), tutorialTarget.getY(), originXAbsolute, actualFiringPositionY, bulletPathX, bulletPathY) != null
            ){
                Log.info("Tutorial target hit by trajectory");

                final String pathImpactTile = (humanPlayer.getX() < tutorialTarget.getX()) ?
                        "/gfx/effects/glassbreaking_east___w70_h70_n15.png" 
                        : "/gfx/effects/glassbreaking_west___w70_h70_n15.png"; 

                // The sound, step completion, hit flag and effect run only once the impact image
                // is ready. The hit result itself is returned immediately.
                PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady(pathImpactTile, new ImageManager.ImageLoadCallback() {

                    @Override
                    public void onImageLoaded(PlatformBitmap image) {

                        SoundPlayer.play(SoundManager.assetPathSix);
                        MapScreen.getInstance().getDialog().getPendingAsset().dismiss();
                        tutorialTarget.hide();

                        int x = tutorialTarget.getX() + tutorialTarget.getWidth() / 2;
                        int y = tutorialTarget.getY() + tutorialTarget.getHeight() / 2;

                        Sprite impactSprite = new Sprite(image, 0.5f);

                        Effect e = new Effect(new SpriteInstance(impactSprite), x, y, null);

                        // When the player is right of the target, the effect is moved left by the
                        // sprite width.
                        if(humanPlayer.getX() > tutorialTarget.getX()){
                            e.setX((x - impactSprite.getFrameWidth()));
                        }

                        MapScreen.getInstance().addDrawable(e);
                    }
                });

                // The target centre is shifted by 29 to match the other shifted hit positions.
                Position tutorialTargetWithBoundingBoxAdjusted = new Position(tutorialTarget.getX() + tutorialTarget.getWidth()/2, 
                        tutorialTarget.getY() + tutorialTarget.getHeight()/2 + 29);
                
                // A tutorial hit ends the shot early, so no character, shield or ricochet checks
                // follow.
                return new TrajectoryHit(null, tutorialTargetWithBoundingBoxAdjusted, 
                        shooter.getElevation() == shooterOriginalElevation ? shooterZAbsolute : 
                            MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getCenterX3(), shooter.getFootY(),
                                shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, tutorialTargetWithBoundingBoxAdjusted),
                        null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
            }
        }

        CharacterAndHitPosition collisionAgainstHumanoidCenteredTarget = null;
        if (potentialTargetsList  != null && !potentialTargetsList.isEmpty()){
            // Character intersection runs only when candidates remain after filtering.
            collisionAgainstHumanoidCenteredTarget = mqa.getIntersectingCharacter(
                    originXAbsolute, originYAbsolute+29, shooterZAbsolute, 
                    bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, 
                    shooter, potentialTargetsList);
        }

        //did not hit a human, but may have hit something in the vehicle
        if (collisionAgainstHumanoidCenteredTarget == null && characterAndHitPositionViaVehicle != null){
            collisionAgainstHumanoidCenteredTarget = characterAndHitPositionViaVehicle;
        }

        if (collisionAgainstHumanoidCenteredTarget != null){
            AbstractPlayer targetHitViaBulletPath = collisionAgainstHumanoidCenteredTarget.hit;

            //check for a shield between the shooter and the target
            boolean blockedByShield = false;
            // The shield is searched between the shooter's feet and the character's hit point,
            // before the body is damaged.
            AreaIntersection hitShieldLocation = mqa.getShieldPosition(shooter.getCenterX3(), shooter.getFootY(), shooter.getElevation() + 29,
                    collisionAgainstHumanoidCenteredTarget.hitPositionMap.getRoundedX(), collisionAgainstHumanoidCenteredTarget.hitPositionMap.getRoundedY(), 
                    collisionAgainstHumanoidCenteredTarget.hitElevation);

            //test against shield before the body, if the shield is hit then the bullet will not hit the body
            if (hitShieldLocation != null){
                ShieldEfficiency shieldEfficiency = shooter.getShieldEfficiency(targetHitViaBulletPath, hitShieldLocation.area);
                int shieldEfficiencyPercent = shieldEfficiency.getEfficiencyPercent();
                Log.info("Shield in trajectory, efficiency = " + shieldEfficiencyPercent + ", target = " + targetHitViaBulletPath);

                // The efficiency is a block chance in percent. Example: 75 blocks about three
                // shots in four.
                if (Math.random() < shieldEfficiencyPercent / 100.0f){

                    blockedByShield = true;

                    Log.info("Shot blocked by shield at " + collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX() + ", " + collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY());
                    shieldEfficiency.addShot();

                    //"hit" the shield
                    int collisionEndpointX, collisionEndpointY;
                    collisionEndpointX = collisionAgainstHumanoidCenteredTarget.hitPositionMap.getRoundedX();
                    collisionEndpointY = collisionAgainstHumanoidCenteredTarget.hitPositionMap.getRoundedY();
                    bulletPathEndpointCorrectedAbsoluteX = collisionEndpointX;
                    bulletPathEndpointCorrectedAbsoluteY = collisionEndpointY;
                    // On a block the path ends at the hit point. With no early return, the shot
                    // then falls through to ricochet selection.
                    edgeOfViewportAbsoluteZ = collisionAgainstHumanoidCenteredTarget.hitElevation;
                    edgeOfRangeAtShotsEnd = new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY);
                    //aim the rest of the trajectory at the shield
                    destinationMapX = hitShieldLocation.area.getShape().getBounds().getCenterX();
                    destinationMapY = hitShieldLocation.area.getShape().getBounds().getCenterY();
                }
            }

            if(!blockedByShield){

                VehicleInstance hitVehicle = null;
                // CharacterAndHitPosition does not override equals, so this is an identity check.
                // It is true only when the hit came from the vehicle fallback just above, not from
                // a direct character intersection.
                if(collisionAgainstHumanoidCenteredTarget.equals(characterAndHitPositionViaVehicle)){
                    VehicleInstance vehicle = targetHitViaBulletPath.getVehicle();
                    List<AreaIntersection> areasIntersectingBulletTrajectory = new ArrayList<>();
                    // Damage areas are looked up under the vehicle's current damage key, and null
                    // means the vehicle has none. Only the first intersecting area is hit.
                    List<?> damageAreas = vehicle.getDamagableAreas().get(vehicle.getOrientation());
                    if(damageAreas != null){
                        mqa.getIntersectingAreas(damageAreas.toArray(new MapArea.DamagableArea[damageAreas.size()]),
                                originXAbsolute, originYAbsolute+29, shooterZAbsolute,
                                bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ,
                                1, 1, false, false, false, 
                                areasIntersectingBulletTrajectory, new RectangleMutable());

                        if(!areasIntersectingBulletTrajectory.isEmpty()){
                            AreaIntersection intersection = areasIntersectingBulletTrajectory.get(0);
                            VehicleInstance.DamagableAreaVehicle vehicleDamageAreaHit = (VehicleInstance.DamagableAreaVehicle) intersection.area;
                            vehicleDamageAreaHit.damageAt(intersection.intersection, shooter, true);
                        }
                    }

                    hitVehicle = vehicle;
                }

                boolean skipBulletForPedestrianWithVehicle = false;
                if(targetHitViaBulletPath instanceof Pedestrian){
                    if(((Pedestrian)targetHitViaBulletPath).getVehicle() != null){
                        // A pedestrian inside a vehicle takes a hit only once its hit count
                        // reaches its threshold. Each shot adds 1, or with a 33% chance a random 1
                        // up to the remaining gap. Example: threshold 10 and count 4 add 1 to 6.
                        int magicAddedIncrement = 1;

                        //33% of the time, increase the hit count by a random amount up to the remaining threshold;
                        //the pedestrian inside the vehicle takes no damage until the hit count is reached
                        if(Math.random() < 0.33){
                            magicAddedIncrement = 
                                    (int) Math.max(1, Math.round(Math.random() * (((Pedestrian)targetHitViaBulletPath).getHitThreshold() - ((Pedestrian)targetHitViaBulletPath).getHitCount())));
                        }

                        Log.info("Increasing pedestrian driver hit count by " + magicAddedIncrement + " (was " + ((Pedestrian)targetHitViaBulletPath).getHitCount() + "/"+((Pedestrian)targetHitViaBulletPath).getHitThreshold()+")");
                        for(int i = 0; i < magicAddedIncrement; i++){
                            ((Pedestrian)targetHitViaBulletPath).incrementHitCount();
                        }
                        // Below the threshold the shot passes on to the ricochet checks as if no
                        // character were hit.
                        if(((Pedestrian)targetHitViaBulletPath).getHitCount() < ((Pedestrian)targetHitViaBulletPath).getHitThreshold()){
                            skipBulletForPedestrianWithVehicle = true;
                            //treat as if no hit until hit threshold reached
                            Log.info("Skipping hit on pedestrian inside vehicle, below threshold");
                        }
                    }
                }

                boolean skipBecauseSliding = false;
                if(shooter instanceof HumanPlayer){
                    // When canTarget returns true for the human player, the shot returns a
                    // ricochet position 90% of the way to the hit point. No injury is applied.
                    skipBecauseSliding = ((HumanPlayer)shooter).canTarget(targetHitViaBulletPath);
                    if(skipBecauseSliding){
                        //deflect the bullet short of the target instead of hitting it
                        Position userSourcePosition = new Position(originXAbsolute, originYAbsolute + 29);
                        int distanceToTracer = GeometryUtil.distanceBetween(collisionAgainstHumanoidCenteredTarget.hitPositionMap, userSourcePosition);
                        float actualTracerDistance = GeometryUtil.distance(originXAbsolute, originYAbsolute + 29, collisionAgainstHumanoidCenteredTarget.hitPositionMap.getX(), collisionAgainstHumanoidCenteredTarget.hitPositionMap.getY()) * 0.9f;
                        Position relativeDestinationTracer = GeometryUtil.offsetPosition(userSourcePosition, GeometryUtil.angleBetween(collisionAgainstHumanoidCenteredTarget.hitPositionMap, userSourcePosition), actualTracerDistance);
                        int destinationTracerAbsZ;
                        if (shooter.getElevation() == shooterOriginalElevation) {
                            destinationTracerAbsZ = shooterZAbsolute;
                        } else {
                            destinationTracerAbsZ = MapQueryAbstract.getElevationAtTrajectoryPoint(shooter.getCenterX3(), shooter.getFootY(),
                                    shooter.getElevation() + 29, destinationMapX, destinationMapY + 29, originZAbsolute, relativeDestinationTracer);
                        }
                        return new TrajectoryHit(relativeDestinationTracer, null, destinationTracerAbsZ , null, hitVehicle, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);

                    }
                }
                if(!skipBulletForPedestrianWithVehicle && !skipBecauseSliding){
                    Position correctedAgainstPlayerCenteredCoordinates = collisionAgainstHumanoidCenteredTarget.hitPositionMap;
                    if(MapScreen.isCoreLoaded()){
                        Log.info("Adjusting hit position in worker to match renderer position");
                    }
                    // Injury is applied here, and its fatal flag is carried on the result.
                    boolean hitWasFatal = injureAndCheckDeath(shooter, targetHitViaBulletPath, collisionAgainstHumanoidCenteredTarget.hitPositionMap, collisionAgainstHumanoidCenteredTarget.hitElevation);

                    TrajectoryHit hit = new TrajectoryHit(null, correctedAgainstPlayerCenteredCoordinates, collisionAgainstHumanoidCenteredTarget.hitElevation,
                            targetHitViaBulletPath, hitVehicle, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                    hit.characterHitWasKilled = hitWasFatal;
                    return hit;
                }

            }

        }

        // Check for impacting ricochet areas (windows, vehicles, etc)
        List<AreaIntersection> impactingMixedRicochetIntersections = mqa._intersectingRicochetAreasMixedTrajectories;
        if(impactingMixedRicochetIntersections == null){
            mqa._intersectingRicochetAreasMixedTrajectories = new ArrayList<AreaIntersection>();
        }else{
            impactingMixedRicochetIntersections.clear();
        }

        List<AreaIntersection> mixedIntersections = mqa._intersectingRicochetAreasMixedTrajectories;
        mixedIntersections.addAll(mqa.getIntersectingRicochetAreas(originXAbsolute, originYAbsolute + 29, shooterZAbsolute, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY, edgeOfViewportAbsoluteZ, true, false));
        // The first query shifts both ends by 29 and the second leaves them unshifted, each with
        // its own flag pair. Results from both go into one list, so the same area can appear
        // twice.
        mixedIntersections.addAll(mqa.getIntersectingRicochetAreas(originXAbsolute, originYAbsolute, shooterZAbsolute, bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY - 29, edgeOfViewportAbsoluteZ, false, true));
        impactingMixedRicochetIntersections = mixedIntersections;

        //when in a fight, drop the areas lying in front of the fight enemy,
        //need to shoot through these walls sometimes to get their enemy
        if(impactingMixedRicochetIntersections != null && !impactingMixedRicochetIntersections.isEmpty() && shooter instanceof HumanPlayer){
            if(!((HumanPlayer)shooter).getCompanions().isEmpty()){
                Iterator<AreaIntersection> ii = impactingMixedRicochetIntersections.iterator();
                while(ii.hasNext()){
                    AreaIntersection aaai = ii.next();
                    if(!aaai.area.getShape().containsPoint(destinationMapX, destinationMapY)){
                        int distanceToBestFightEnemy = Integer.MAX_VALUE;
                        // The fight list is iterated under the shooter's fight lock.
                        synchronized(shooter.getEngagementLock()){
                            for(AbstractPlayer.Engagement f : ((HumanPlayer)shooter).getCompanions()){
                                if(GeometryUtil.segmentTouchesRect(originXAbsolute, originYAbsolute + 29, f.getPlayer().getAnchorX(), f.getPlayer().getAnchorY(), aaai.area.getShape().getBounds())
                                ){
                                    distanceToBestFightEnemy = Math.min(distanceToBestFightEnemy, GeometryUtil.distance(shooter.getX(), shooter.getY(), f.getPlayer().getX(), f.getPlayer().getY()));
                                }
                            }
                        }

                        if(distanceToBestFightEnemy < Integer.MAX_VALUE){
                            // The nearest corner is picked per axis independently. Example: origin
                            // X 50 and an area spanning 100..200 give X 100.
                            int closestX = Math.abs(originXAbsolute - aaai.area.getX3()) 
                                    < Math.abs(originXAbsolute - (aaai.area.getX3() + aaai.area.getWidth2())) ? 
                                            aaai.area.getX3() : aaai.area.getX3() + aaai.area.getWidth2();

                            int closestY = Math.abs(originYAbsolute + 29 - aaai.area.getY3()) 
                                    < Math.abs(originYAbsolute + 29 - (aaai.area.getY3() + aaai.area.getHeight2())) ? 
                                            aaai.area.getY3() : aaai.area.getY3() + aaai.area.getHeight2();

                            if(GeometryUtil.distance(shooter.getX(), shooter.getY(), closestX, closestY) < distanceToBestFightEnemy){
                                ii.remove();
                            }
                        }
                    }
                }
            }
        }

        int minRange = Integer.MAX_VALUE;

        if(impactingMixedRicochetIntersections != null){
            // The nearest area with an elevation height acts as a wall. Any area whose nearest
            // corner is farther than it is dropped.
            AreaIntersection closest = null;
            //find the closest area that has an elevation height
            for(AreaIntersection aai : impactingMixedRicochetIntersections){
                if(aai.area instanceof MapArea.ElevationProvider){
                    int distance = 
                            GeometryUtil.distance(originXAbsolute, originYAbsolute + 29,
                                    Math.abs(originXAbsolute - aai.area.getX3()) 
                                    < Math.abs(originXAbsolute - (aai.area.getX3() + aai.area.getWidth2())) ? 
                                            aai.area.getX3() : aai.area.getX3() + aai.area.getWidth2(),

                                            Math.abs(originYAbsolute + 29 - aai.area.getY3()) 
                                            < Math.abs(originYAbsolute + 29 - (aai.area.getY3() + aai.area.getHeight2())) ? 
                                                    aai.area.getY3() : aai.area.getY3() + aai.area.getHeight2());
                    if(distance < minRange){
                        closest = aai;
                        minRange = distance;
                    }
                }
            }
            Iterator<AreaIntersection> ii = impactingMixedRicochetIntersections.iterator();
            while(ii.hasNext()){
                AreaIntersection aai = ii.next();
                if(closest != null){
                    int distanceFromCurrentCollided = 
                            GeometryUtil.distance(originXAbsolute, originYAbsolute + 29,
                                    Math.abs(originXAbsolute - aai.area.getX3()) 
                                    < Math.abs(originXAbsolute - (aai.area.getX3() + aai.area.getWidth2())) ? 
                                            aai.area.getX3() : aai.area.getX3() + aai.area.getWidth2(),

                                            Math.abs(originYAbsolute + 29 - aai.area.getY3()) 
                                            < Math.abs(originYAbsolute + 29 - (aai.area.getY3() + aai.area.getHeight2())) ? 
                                                    aai.area.getY3() : aai.area.getY3() + aai.area.getHeight2());
                    if(distanceFromCurrentCollided > minRange){
                        //is past a colliding ricochet surface that has an elevation entry
                        ii.remove();
                        continue;
                    }
                }
                // Areas not containing the destination are dropped in three cases. One is when
                // they contain the origin. Another is when they lie within 100 px of the feet on
                // both axes, unless they are custom deformations. The last is when their bottom
                // edge differs from the south-facade blocking area's by more than half that area's
                // height.
                if (!aai.area.getShape().containsPoint(destinationMapX, destinationMapY)){
                    if(aai.area.getShape().containsPoint(originXAbsolute, originYAbsolute + 29)){
                        ii.remove();
                    }else{
                        int absX = shooter.getCenterX3() < aai.intersection.getRoundedX() ? aai.intersection.getRoundedX() : shooter.getCenterX3();
                        int oppositeFootX= shooter.getCenterX3() < aai.intersection.getRoundedX() ? shooter.getCenterX3() : aai.intersection.getRoundedX();

                        int absY = shooter.getFootY() < aai.intersection.getRoundedY() ? aai.intersection.getRoundedY() : shooter.getFootY();
                        int oppositeFootY = shooter.getFootY() < aai.intersection.getRoundedY() ? shooter.getFootY() : aai.intersection.getRoundedY();

                        if(absX - oppositeFootX < 100 && absY - oppositeFootY < 100 && !(aai.area instanceof MapArea.DamagableAreaCustomDeformation)){
                            ii.remove();
                        }else if(impactingBlockingAreaIntersection != null){
                            if(Math.abs((aai.area.getY3() + aai.area.getHeight2()) - (impactingBlockingAreaIntersection.area.getY3()  + impactingBlockingAreaIntersection.area.getHeight2())) > impactingBlockingAreaIntersection.area.getHeight2() / 2){
                                ii.remove();
                            }
                        }
                    }
                }
            }
        }

        if(impactingMixedRicochetIntersections != null && !impactingMixedRicochetIntersections.isEmpty()){
             //-- Pick ricochet target --
            Log.info("trajectory, picking between "+impactingMixedRicochetIntersections.size()+" target areas");

            // Choose something that has the player destination included
            AreaIntersection targetMatchingDestination = null;
            for (AreaIntersection entry : impactingMixedRicochetIntersections){
                if (entry.area.getShape().containsPoint(destinationMapX, destinationMapY)){
                    targetMatchingDestination = entry;
                    break;
                }
            }

            
            // Was nothing found that matches the player destination?
            // Choose a ricochet position on the custom deformations
            if(targetMatchingDestination == null){
                for(AreaIntersection shapeAndArea : impactingMixedRicochetIntersections){
                    if(shapeAndArea.area instanceof MapArea.DamagableAreaCustomDeformation){
                        if(!sectorData.customDamageAreasAlreadyHit.contains(shapeAndArea.area.getShape())){
                            targetMatchingDestination = shapeAndArea;
                            break;
                        }
                    }
                }
            }

            if(targetMatchingDestination == null){
               //pick randomly
                targetMatchingDestination =
                    impactingMixedRicochetIntersections.get((int) Math.round(Math.random() * (impactingMixedRicochetIntersections.size() - 1)));
            }

            if(targetMatchingDestination != null){
                Position hitPoint = new Position(targetMatchingDestination.intersection.getX(),targetMatchingDestination.intersection.getY());

                // Props and vehicle damage areas return a prop-or-character position. Other
                // surfaces return a ricochet position.
                if(targetMatchingDestination.area instanceof MapArea.PropDamagableArea){
                    hitProp((MapArea.PropDamagableArea)targetMatchingDestination.area, hitPoint, targetMatchingDestination.elevation);
                    return new TrajectoryHit(null, hitPoint, targetMatchingDestination.elevation, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }else if(targetMatchingDestination.area instanceof VehicleInstance.DamagableAreaVehicle){
                    ((VehicleInstance.DamagableAreaVehicle)targetMatchingDestination.area).damageAt(hitPoint, shooter, false);
                    return new TrajectoryHit(null, hitPoint, targetMatchingDestination.elevation, null, ((VehicleInstance.DamagableAreaVehicle)targetMatchingDestination.area).getVehicle(), edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }else{
                    //do hit right now
                    applyHitDeformation(shooter, targetMatchingDestination.intersection.getRoundedX(), targetMatchingDestination.intersection.getRoundedY(), targetMatchingDestination.elevation - 29);
                    //shift the destination to its render position
                    targetMatchingDestination.intersection.translate(0, 29);
                    return new TrajectoryHit(targetMatchingDestination.intersection, null, targetMatchingDestination.elevation, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }
            }
        }else{
            if(blockingAreaHit != null){
                // With no ricochet area, the blocking surface is hit only when the trajectory Z
                // equals the ground elevation at the endpoint.
                if(edgeOfViewportAbsoluteZ == mqa.getElevationAbsoluteForPoint(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY)){
                    // If no ricochet area was calculated, then hit the surface of the blocking area,
                    // but only when the calculated Z value matches the elevation at that point
                    applyHitDeformation(shooter, edgeOfRangeAtShotsEnd.getRoundedX(), edgeOfRangeAtShotsEnd.getRoundedY(), edgeOfViewportAbsoluteZ);
                    return new TrajectoryHit(new Position(bulletPathEndpointCorrectedAbsoluteX, bulletPathEndpointCorrectedAbsoluteY), null, edgeOfViewportAbsoluteZ, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
                }
            }
        }

        // Nothing was hit, so the result carries only the path end and its Z.
        return new TrajectoryHit(null, null, edgeOfViewportAbsoluteZ, null, null, edgeOfRangeAtShotsEnd, edgeOfViewportAbsoluteZ);
    }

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
			int deformationX = area.getX3() - (area.getX3() <= getSubSectorHeight() ? area.getX3() : area.getX3() % getSubSectorHeight());
			int deformationY = area.getY3() - (area.getY3() <= getSubSectorWidth() ? area.getY3() : area.getY3() % getSubSectorWidth());
			deformationX += ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getMaxX();
			deformationY += ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getMaxY();
			if (hasDeformationAt(deformationX, deformationY, ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getMinY(), ((MapArea.DamagableAreaCustomDeformation)area).getDeformationImageArea().getMinX()))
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
		if (injuredPlayer.isDyingOrDead())
		{
			if (injuredPlayer.getVehicle() == null)
			{
				injuredPlayer.spawnAttackEffects(shooter, new PositionAndElevation(gunPosition, gunElevation), -1, null);
			}
			return false;
		}
		if (!injuredPlayer.isDead())
		{
			AbstractPlayer.CharacterState newState = injuredPlayer.updateOffscreenState(shooter, new PositionAndElevation(gunPosition, gunElevation));
			// Death is reported if the player is already dead or if the state produced by this hit
			// is a dead one.
			if (injuredPlayer.isDead() || injuredPlayer.isDeadStateObject(newState))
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

	private SpriteInstance createAnimationSprite(MapArea.PropDamagableArea pda, PropSprite pi)
	{
		if(!TextUtils.isBlank(pda.getAnimationFilename()))
		{
			// A positive frame count from the prop definition selects the animated sprite
			// constructor; otherwise a single-image sprite is built.
			return (pi.getProp().getType().getSpriteFrameWidth()>0)?new SpriteInstance(new Sprite(PrivabexEngineCoreLoader.getImageManager().getReady("/gfx/props/propanimations/" + pda.getAnimationFilename()), pi.getProp().getType().getSpriteFrameWidth())):new SpriteInstance(new Sprite(PrivabexEngineCoreLoader.getImageManager().getReady("/gfx/props/propanimations/" + pda.getAnimationFilename())));
		}
		return null;
	}

	private void addDeformationGraphic(MapArea.DamagableArea a, CallbackParam<DeformationGraphic> callback) {
		new DeformationGraphic(a.getDeformationFilename(), callback);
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
		if (!PrivabexEngineCoreLoader.getConfig().isProductionLike)
		{
			Rectangle footprint = PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.FOOTPRINT;
			StringBuffer debugMsg = new StringBuffer();
			MapQueryAbstract mq = createQueryFor(this);
			for (Route r : routes) {
				// The first and last waypoints are not checked. A route with fewer than three
				// waypoints is never flagged.
				for (int i = 1; i < r.getWaypoints().size() - 1; i++) {
					Route.WayPoint w = r.getWaypoints().get(i);
					List<MapArea> ooba = mq.getContainingOutOfBoundsAreas(w.getX(), w.getY(),
							footprint.getWidth(), footprint.getHeight(), true, null, null, true);
					if (!ooba.isEmpty()) {
						debugMsg.append("[" + w.getX() + "/" + w.getY() + "], ");
						Log.debug("Invalid route waypoint [" + w + "], index = " + i + " (out of " + r.getWaypoints().size() + "), oob areas = " + ooba);
					}
				}
			}
			if (!TextUtils.isBlank(debugMsg.toString()))
			{
				PrivabexEngineCoreLoader.reportException(new RuntimeException("Invalid route waypoints: " + debugMsg));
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
			List<Position> altPositions = AbstractPlayer.findCandidatePositions(this, drugSpot.getPosition(), distance, 30, 0, false, HumanPlayer.bounds6, 0, 0, true, mapQuery);
			if (altPositions.isEmpty()) {
				Log.debug("Skipping secondary enemy position as no position found near [" + drugSpot.getPosition() + "] at target distance " + distance);
				distance += 10;
				continue;
			}
			// Shuffle
			new RandomPicker<Position>().shuffle(altPositions);
			for (Position p : altPositions) {
				// Candidates are positions of the footprint's corner. Checks use the footprint
				// offset, which matches how the drug spot position is treated.
				int elevationAbsolute = mapQuery.getElevationAbsoluteForPoint(p.getRoundedX() + HumanPlayer.bounds6.getMinX2(), p.getRoundedY() + HumanPlayer.bounds6.getMinY2());
				if (mapQuery.isPathObstructed(drugSpot.getPosition().getRoundedX() + HumanPlayer.bounds6.getMinX2(), drugSpot.getPosition().getRoundedY() + HumanPlayer.bounds6.getMinY2(), drugSpot.getElevation(),
						p.getRoundedX() + HumanPlayer.bounds6.getMinX2(), p.getRoundedY() + HumanPlayer.bounds6.getMinY2(), elevationAbsolute, HumanPlayer.bounds6.getWidth(), HumanPlayer.bounds6.getHeight(), true)) {
					Log.debug("Skipping secondary enemy position [" + p + "] as it is not accessible");
					continue;
				}
				boolean hasRoute = false;
				for (Route r : drugSpot.getPedestrianRoutes()) {
					for (Route.WayPoint wp : r.getWaypoints()) {
						// A candidate is kept only if some waypoint of some drug spot route lies
						// within Pedestrian.sightRange of it.
						if (GeometryUtil.distance(wp.getX(), wp.getY(), p.getX() + HumanPlayer.bounds6.getMinX2(), p.getY() + HumanPlayer.bounds6.getMinY2()) < Pedestrian.sightRange) {
							hasRoute = true;
							break;
						}
					}
					if (hasRoute) {
						break;
					}
				}
				if (!hasRoute) {
					Log.debug("Skipping secondary enemy position [" + p + "] as it is not in range of route");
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
			Log.warn("Could not find additional positions around drug spot [" + drugSpot.getPosition() + "], wanted 3, found " + ret.size());
		}
		new RandomPicker<Position>().shuffle(ret);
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
		for (MapArea a : getOutOfBoundsAreas()) {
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
		Log.debug("Adding out-of-bounds areas to graph for " + ooba.size() + " properties");
		// When no area belongs to a matching property, no graph query is created.
		if (ooba.isEmpty()) {
			return;
		}
		ObstacleGrid.AgentFootprint gq = sectorData.graph.createFootprint();
		for (Map.Entry<PropertyInstance, List<MapArea>> e : ooba.entrySet()) {
			gq.refreshAreas(e.getKey(), e.getValue());
		}
	}

	private void addPropertyIconHolders(PropertyInstance p)
	{
		for(Position offset: p.getMetadata().iconPositions)
		{
			sectorData.propertyIconHolders.add(new PropertyIconHolder(p, new Position(p.getProperty().getPositionImageArea().getX() + offset.getX(), p.getProperty().getPositionImageArea().getY() + offset.getY())));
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
	private static void addPropertyEntrancePoints(List<Shape.Point> result, InitialProperty p, RouteGraphConnection gc, boolean addInsideLast, Mapper<InitialProperty, PropertyMetadata> findPropertyMetadata) {
		PropertyMetadata pm = findPropertyMetadata.perform(p);
		Shape.Point sp = new Shape.Point(p.getPositionImageArea().getRoundedX() + pm.entranceStagingPosition.getRoundedX(), p.getPositionImageArea().getRoundedY() + pm.entranceStagingPosition.getRoundedY());
		if (!addInsideLast) {
			result.add(sp);
		}
		// project a line from the entrance point, away from the property, onto the graph connection
		Position end = null;
		// The middle of the plot is used as a second projection origin if the line from the
		// entrance point misses the graph connection.
		int fartherX = p.getPositionImageArea().getRoundedX() + (pm.imagearea.getWidth() / 2);
		int fartherY = p.getPositionImageArea().getRoundedY() + (pm.imagearea.getHeight() / 2);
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
		Position intersectionPoint = GeometryUtil.segmentIntersection(sp.getX(), sp.getY(), end.getRoundedX(), end.getRoundedY(), gc.getStartNode().getX(), gc.getStartNode().getY(), gc.getEndNode().getX(), gc.getEndNode().getY());
		if (intersectionPoint == null) {
			// fall back to a line from the middle of the plot
			intersectionPoint = GeometryUtil.segmentIntersection(fartherX, fartherY, fartherEnd.getRoundedX(), fartherEnd.getRoundedY(), gc.getStartNode().getX(), gc.getStartNode().getY(), gc.getEndNode().getX(), gc.getEndNode().getY());
			Log.warn("Did not find graph connection intersection from property entrance point (" + sp + "), used middle of the plot and got: " + intersectionPoint);
			if (intersectionPoint == null) {
				// If neither projection meets the connection, an exception is thrown rather than
				// adding a partial entrance path.
				throw new RuntimeException("Did not find graph connection intersection from property entrance point (" + sp + ") or middle of the plot");
			}
		}
		result.add(new Shape.Point(intersectionPoint.getRoundedX(), intersectionPoint.getRoundedY()));
		if (addInsideLast) {
			result.add(sp);
		}
	}

	public MultiplayerMission findAssistSession(String vehicleType, MultiplayerMission ignore) {
		MultiplayerMission playerToAssist = null;
		// A session is looked up only when a vehicle type is given and no session is being
		// ignored; otherwise null is returned.
		if (vehicleType != null && ignore == null) {
			for (RemotePlayerAbstract rp: getRemotePlayers().values()) {
				if (rp instanceof MultiplayerRemotePlayer) {
					MultiplayerRemotePlayer rp2 = (MultiplayerRemotePlayer) rp;
					// Remote players without a profile are skipped.
					if (rp2.getProfile() != null) {
						MultiplayerMission mp = rp2.getMission();
						if (mp.getMissionType().equals(MissionType.ASSIST)) {
							if (playerToAssist == null) {
								playerToAssist = mp;
							} else if (mp.getMission().getTimeCreated() < playerToAssist.getMission().getTimeCreated()) {
								playerToAssist = mp;
							}
						}
					}
				}
			}
		}
		return playerToAssist;
	}

	void applyMapRestriction(MapRestriction restriction)
	{
		restriction.setActivated(true);
	}

	public void refreshRegion(Rectangle bounds)
	{
		loadSections(bounds, null, null, null, null, null, null);
	}

	public final int getMapMaxX()
	{
		return getMetadata().getMaxX();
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
			Callback onChunksRendered) {
		final List<CanvasDrawer.TileSlice<MapTile>> cs = CanvasDrawer.collectTilesList(getTileGrid(), getSubSectorHeight(), getSubSectorWidth(), originX, originY, viewportWidth, viewportHeight);
		if (!cs.isEmpty()) {
			final Counter c = new Counter();
			for (CanvasDrawer.TileSlice<MapTile> position : cs) {
				// Chunks that are not ready are skipped and not counted. If any chunk is skipped,
				// the counter never reaches cs.size() and onChunksRendered is not called in this
				// pass.
				if (position.value.isCached()) {
					ICanvas backingCanvas = position.value.getCanvas();
					try {
						dest.drawCanvasRegion(backingCanvas, position.srcX, position.srcY, position.width, position.height, targetX + position.dstX, targetY + position.dstY, position.width, position.height);
						c.increment();
						// The callback fires at most once, right after the last chunk is drawn.
						if (c.getCount() == cs.size() && onChunksRendered != null) {
							onChunksRendered.perform();
						}
					} catch (Exception e) {
						throw new RuntimeException("Error copying current map section, sx=" + position.srcX + ", sy=" + position.srcY + ", dx=" + position.dstX + ", dy=" + position.dstY + ", width=" + position.width + ", height=" + position.height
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
		return getMetadata().getMaxY();
	}

	public final int getMapMinX()
	{
		return getMetadata().getXFixed();
	}

	public final int getMapMinY()
	{
		return getMetadata().getYFixed();
	}

	/**
	 * Supplied bounds given in map coordinates.
	 */
	public boolean isOutsideBounds(int x, int y, int width, int height)
	{
		// This checks against getAccessibleArea(), whereas isOutOfBounds checks against the metadata min
		// and max values.
		return !getAccessibleArea().containsRectangle(x, y, width, height);
	}

	public String[][] getBackgroundSlices(String mapName)
	{
		return buildSliceUrls(getMapMinX(), getMapMinY(), getMapMaxX(), getMapMaxY(), getMapName(), mapName, metadata.backgroundImageSlices);
	}

	public InitialMapRestriction findInitialRestriction(MapRestriction restriction) {
		for (InitialMapRestriction m : sectorData.metadataObjects.initialMapRestrictions) {
			// A restriction matches on equal id or on equal bounds. The first match in list order
			// is returned.
			if (m.getNumber() == restriction.getMetadataId() || restriction.getShape().equals(m.getArea())) {
				return m;
			}
		}
		return null;
	}

	public boolean isRectangleOutsideBounds(Rectangle rect)
	{
		return isOutsideBounds(rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight());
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
		return metadata;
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
					if (RectangleUtil.rectanglesIntersect(d.getX(), d.getY(), d.getWidth(), d.getHeight(), x, y, width, height))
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
			if (a.getShape().containsPoint(mouseClickX, mouseClickY + (tryWithElevations ? a.getElevation().intValue() : 0))) {
				return a;
			}
		}
		return null;
	}

	protected boolean isInitialized()
	{
		return initialized;
	}

  public static class RouteAndWaypoint
  {
    public Route route;
    public Route.WayPoint waypoint;

    public RouteAndWaypoint(Route route, Route.WayPoint waypoint)
    {
      this.route = route;
      this.waypoint = waypoint;
    }
  }

  /**
   * A point where a shot or trajectory ends, with the elevation at that point.
   */
  public static class HitPosition extends Position
  {
    // the character that was hit, if any
    public AbstractPlayer characterHit;
    // true if the character hit was killed, false if not
    public boolean characterHitWasKilled;
    // elevation of the hit position
    public int elevation;

    public HitPosition(Position r, int elevation)
    {
      super(r);
      this.elevation = elevation;
    }
  }

  /**
   * waypointIndexA and waypointIndexB are the endpoints of the route segment that was crossed,
   * with B always A+1.
   */
  public static class PositionOnRouteNearTarget
  {
    public Position position;
    public int waypointIndexA;
    public int waypointIndexB;
    public boolean targetIsLeftOfRoute;

    public PositionOnRouteNearTarget(Position position, int waypointIndexA, int waypointIndexB,
        boolean targetIsLeftOfRoute)
    {
      this.position = position;
      this.waypointIndexA = waypointIndexA;
      this.waypointIndexB = waypointIndexB;
      this.targetIsLeftOfRoute = targetIsLeftOfRoute;
    }
  }

  public List<PositionAndOrientation> getMultiplayerStartPositions()
  {
    // Returns a new list, so callers can change it without altering the map metadata list.
    return new ArrayList<PositionAndOrientation>(sectorData.metadataObjects.multiplayerStartPositions);
  }

  public String getMapName()
  {
    return getMetadata().mapName;
  }

  public MapQueryAbstract getMapQuery()
  {
    // Each call creates a new query. The cached mapQuery field is not used here.
    return createQueryFor(this);
  }

  public String getNeighborhoodName(int x, int y)
  {
    MapArea.NeighborhoodArea neighborhoodArea = null;
    // The first neighborhood area containing the point wins. Overlapping areas are resolved by
    // list order.
    for(MapArea.NeighborhoodArea n : sectorData.metadataObjects.neighborhoods)
    {
      if(n.getShape().containsPoint(x, y))
      {
        neighborhoodArea = n;
        break;
      }
    }
    if(neighborhoodArea==null)
    {
      throw new IllegalStateException("No neighborhood area found for position "+x+"/"+y);
    }
    String neighborhoodName = null;
    Neighborhood neighborhood;
    for(Iterator<Neighborhood> i=humanPlayer.getPlayerProfile().getMapState().getNeighborhoods().iterator(); i.hasNext();)
    {
      neighborhood = i.next();
      // The area's id must match a neighborhood in the player's game data, otherwise this throws.
      if(neighborhood.getNeighborhoodNumber()==neighborhoodArea.getNeighborhoodId())
      {
        neighborhoodName = neighborhood.getName();
        break;
      }
    }
    if(neighborhoodName==null)
    {
      throw new IllegalStateException("No neighborhood entity found for ID '"+
        neighborhoodArea.getNeighborhoodId()+"'");
    }
    return neighborhoodName;
  }

  public HitPosition getTrajectoryHitPosition(AbstractPlayer sourcePlayer, int fromElevation, int trajectory,
      int maxRange, List<AbstractPlayer> excludedAIs)
  {
    TrajectoryHit trajectoryHit = calculateTrajectoryHit(
      sourcePlayer, fromElevation, trajectory, maxRange, excludedAIs
    );
    HitPosition hitPosition;
    // Precedence is prop or character hit, then ricochet, then the edge of range with its own
    // elevation. The character and killed flag are copied in every case.
    if(trajectoryHit.propOrCharacter!=null)
    {
      hitPosition = new HitPosition(trajectoryHit.propOrCharacter, trajectoryHit.elevation);
    }
    else if(trajectoryHit.ricochetPosition!=null)
    {
      hitPosition = new HitPosition(trajectoryHit.ricochetPosition, trajectoryHit.elevation);
    }
    else
    {
      hitPosition = new HitPosition(trajectoryHit.edgeOfRange, trajectoryHit.edgeOfRangeElevation);
    }
    hitPosition.characterHit = trajectoryHit.character;
    hitPosition.characterHitWasKilled = trajectoryHit.characterHitWasKilled;
    return hitPosition;
  }

  public MultiplayerMission getMultiplayerSession()
  {
    return multiplayerSession;
  }

  public Route getPedestrianRouteById(String pedestrianRouteId)
  {
    Route route = null;
    String knownRouteIds = "";
    for(Route r : sectorData.metadataObjects.pedestrianRoutes)
    {
      if(r.getPedestrianRouteId().equals(pedestrianRouteId))
      {
        route = r;
        break;
      }
      // Only ids checked before a match are collected. When no match is found, the message lists
      // every route id.
      knownRouteIds += (!TextUtils.isBlank(knownRouteIds) ? ", " : "")+r.getPedestrianRouteId();
    }
    if(route==null)
    {
      throw new IllegalArgumentException("No pedestrian route found with route id '"+pedestrianRouteId+"' on map '"+
        getMetadata().mapName+"' (routes = "+knownRouteIds+")");
    }
    return route;
  }

  /**
   * Finds the position on the provided route that lies closest to the provided position
   * and can be reached from it without being blocked.
   */
  public PositionOnRouteNearTarget findPositionOnRouteNearTarget(Route routeToTarget, Position position,
      int positionRadius, int offsetLeftOfRoute, VehicleInstance[] vehicles)
  {
    Position closestCrossPosition = null;
    Position crossPosition;
    int crossDistance, closestCrossPositionDistance = Integer.MAX_VALUE;
    int lowestWaypointIndex = 0;
    Route.WayPoint waypointA, waypointB;
    double routeAngle;
    Position closestRouteVectorPositionA, closestRouteVectorPositionB;
    boolean crossIsLeftOfRoute = false;
    PositionOnRouteNearTarget returnValue = null;
    // Walks consecutive waypoint pairs. A route with fewer than two waypoints yields no segment,
    // and the method returns null.
    for(int i=1; i<routeToTarget.getWaypoints().size(); i++)
    {
      waypointA = routeToTarget.getWaypoints().get(i-1);
      waypointB = routeToTarget.getWaypoints().get(i);
      routeAngle = GeometryUtil.angleRadiansBetween(waypointA.getPosition(), waypointB.getPosition());
      // Both ends lie offsetLeftOfRoute away from the position, perpendicular to the segment. A
      // crossing is only found when the segment passes within that distance of the position.
      closestRouteVectorPositionA = GeometryUtil.offsetPosition(
        position, GeometryUtil.normalizeDegrees(routeAngle+90), offsetLeftOfRoute);
      closestRouteVectorPositionB = GeometryUtil.offsetPosition(
        position, GeometryUtil.normalizeDegrees(routeAngle-90), offsetLeftOfRoute);
      // crossing of the route segment with the line through the position perpendicular to it
      crossPosition = GeometryUtil.segmentIntersection(
        waypointA.getX(), waypointA.getY(), waypointB.getX(), waypointB.getY(),
        closestRouteVectorPositionA.getRoundedX(), closestRouteVectorPositionA.getRoundedY(),
        closestRouteVectorPositionB.getRoundedX(), closestRouteVectorPositionB.getRoundedY()
      );
      // The perpendicular line misses this segment, so the segment cannot supply a candidate.
      if(crossPosition==null)
      {
        continue;
      }
      crossDistance = GeometryUtil.distanceBetween(crossPosition, position);
      // A nearer crossing is accepted only if the straight path from the position to it is not
      // blocked. A blocked nearer crossing leaves the previous best in place.
      if(closestCrossPosition==null || crossDistance < closestCrossPositionDistance)
      {
        // The query is created on first need and kept in the field for later calls.
        if(mapQuery==null)
        {
          mapQuery = createQuery();
        }
        int elevation = mapQuery.getElevationAbsoluteForPoint(crossPosition.getRoundedX(), crossPosition.getRoundedY());
        if(mapQuery.getBlockedPosition(
            position.getRoundedX(),
            position.getRoundedY(),
            positionRadius,
            crossPosition.getRoundedX(),
            crossPosition.getRoundedY(),
            elevation,
            vehicles
        )==null)
        {
          closestCrossPosition = crossPosition;
          closestCrossPositionDistance = crossDistance;
          lowestWaypointIndex = i-1;
        }
      }
    }
    if(closestCrossPosition!=null)
    {
      // Only reached after some segment produced an unblocked crossing, so lowestWaypointIndex+1
      // is always a valid waypoint index.
      waypointA = routeToTarget.getWaypoints().get(lowestWaypointIndex+1);
      waypointB = routeToTarget.getWaypoints().get(lowestWaypointIndex);
      routeAngle = GeometryUtil.angleRadiansBetween(waypointA.getPosition(), waypointB.getPosition());
      // The angle is taken from the later waypoint back to the earlier one, so "left" here is
      // judged against that reversed direction. The cross counts as left when the direction from
      // the position to it lies within 90 degrees of that angle minus 90.
      crossIsLeftOfRoute = GeometryUtil.angularDistance(GeometryUtil.normalizeDegrees(routeAngle-90),
        GeometryUtil.angleRadiansBetween(position, closestCrossPosition))<90;
      returnValue = new PositionOnRouteNearTarget(
        closestCrossPosition, lowestWaypointIndex, lowestWaypointIndex+1, crossIsLeftOfRoute);
      return returnValue;
    }
    return returnValue;
  }

  /**
   * Finds a waypoint on any of the pedestrian routes that is closest to the provided position
   * @return null if no reachable waypoint lies within 500 of the requested position
   */
  public RouteAndWaypoint findNearestRouteWaypoint(Position position, int radius)
  {
    MapQueryAbstract mqa = createQuery();
    int d, shortestDistance = Integer.MAX_VALUE;
    int maxDistance = 500;
    int elevation;
    Route route = null;
    Route.WayPoint waypoint = null;
    for(Route r : sectorData.metadataObjects.pedestrianRoutes)
    {
      for(Route.WayPoint w : r.getWaypoints())
      {
        // A cheap per-axis check skips far waypoints before the exact distance is computed.
        if(Math.abs(w.getX()-position.getX())>maxDistance || Math.abs(w.getY()-position.getY())>maxDistance)
        {
          // waypoint not even close
          continue;
        }
        d = GeometryUtil.distanceBetween(w.getPosition(), position);
        // Ties keep the first waypoint found. A waypoint qualifies only if its own spot is free
        // and the path to it from the position is not obstructed.
        if(d<=maxDistance && d < shortestDistance)
        {
          elevation = mqa.getElevationAbsoluteForPoint(w.getX(), w.getY());
          if(!isOutsideBounds(w.getX(), w.getY(), 1, 1)
              && !mqa.isPathObstructed(
                 position.getRoundedX(), position.getRoundedY(), radius, w.getX(), w.getY(), elevation, 10, 10, true))
          {
            shortestDistance = d;
            route = r;
            waypoint = w;
          }
        }
      }
    }
    if(route!=null)
    {
      return new RouteAndWaypoint(route, waypoint);
    }
    return null;
  }

  public HitPosition getShotHitPosition(AbstractPlayer sourcePlayer, AbstractPlayer characterHit)
  {
    // The hit point is the middle of the targetable area moved down by 29, and the elevation is
    // raised by the same 29.
    Position hitPosition = new Position(characterHit.getPositionRectangleTargetableArea().getCenterX(),
        characterHit.getPositionRectangleTargetableArea().getCenterY()+29);
    int elevation = characterHit.getElevation()+29;
    boolean characterHitWasKilled = injureAndCheckDeath(sourcePlayer, characterHit, hitPosition, elevation);
    HitPosition hp = new HitPosition(hitPosition, elevation);
    hp.characterHit = characterHit;
    hp.characterHitWasKilled = characterHitWasKilled;
    return hp;
  }

  public AI findAI(long aiId)
  {
    return findAIById(aiId, false);
  }

  public PedestrianRouteStats getPedestrianRouteStats(String pedestrianRouteId)
  {
    if(pedestrianRouteId == null)
    {
      throw new IllegalArgumentException();
    }
    if(sectorData.pedestrianRouteStats == null)
    {
      sectorData.pedestrianRouteStats = new HashMap<String, MapInstanceAbstract.PedestrianRouteStats>();
    }
    // find plots along each pedestrian route
    if(sectorData.pedestrianRouteAccessiblePlots.isEmpty())
    {
      Log.debug("Finding plots along pedestrian routes");
      List<Route> routeList = new ArrayList<Route>(getPedestrianRoutes());
      routeList.addAll(getVehicleRoutes());
      for(Route route : routeList)
      {
        boolean routeIsVehicleRoute = getVehicleRoutes().contains(route);
        // A fresh copy per route, so the same plot can belong to several routes. Removing a found
        // plot only stops later waypoints of this same route from adding it twice.
        List<MapArea.Plot> allPlots = new ArrayList<MapArea.Plot>(getPlots());
        List<MapArea.Plot> accessiblePlots = new ArrayList<MapArea.Plot>();
        sectorData.pedestrianRouteAccessiblePlots.put(route.getPedestrianRouteId(), accessiblePlots);
        for(Iterator<Route.WayPoint> i2=route.getWaypoints().iterator(); i2.hasNext();)
        {
          final Route.WayPoint waypoint = i2.next();
          for(Iterator<MapArea.Plot> i3=allPlots.iterator(); i3.hasNext();)
          {
            MapArea.Plot plot = i3.next();
            if(canReachPlotEdge(waypoint, plot, routeIsVehicleRoute))
            {
              Log.debug("Plot ["+plot+"] found on route ["+route+"]");
              accessiblePlots.add(plot);
              i3.remove();
            }
          }
        }
        Log.debug(accessiblePlots.size()+" plots found along pedestrian route ["+route+"]");
      }
    }
    // check if the stats for the requested route are in our map
    PedestrianRouteStats stats = sectorData.pedestrianRouteStats.get(pedestrianRouteId);
    // Stats are computed once per route id and cached in sectorData.
    if(stats==null)
    {
      float lowerClassPercent, middleClassPercent, upperClassPercent;
      // find all accessible properties and determine their levels
      List<MapArea.Plot> plots = sectorData.pedestrianRouteAccessiblePlots.get(pedestrianRouteId);
      int totalNumberOfProperties = 0;
      int lowerClassProperties = 0;
      int middleClassProperties = 0;
      int upperClassProperties = 0;
      PropertyInstance propertyInstance;
      for(MapArea.Plot plot : plots)
      {
        propertyInstance = findPropertyOnPlot(plot);
        // Disabled properties count toward no class and no total.
        if(propertyInstance.getProperty().getType().getLevel() == null)
        {
          continue;
        }
        totalNumberOfProperties++;
        if(propertyInstance==null ||
            propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.LOWERCLASS))
        {
          lowerClassProperties++;
        }
        else if(propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS))
        {
          middleClassProperties++;
        }
        else if(propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS))
        {
          upperClassProperties++;
        }
      }
      if(totalNumberOfProperties>0)
      {
        // Dividing by one hundredth of the total gives percentages. For example, 8 properties with
        // 2 middle class give 2 / 0.08 = 25%.
        float totalNumberOfPropertiesSingle = (float)totalNumberOfProperties/100;
        lowerClassPercent = (float)lowerClassProperties/totalNumberOfPropertiesSingle;
        middleClassPercent = (float)middleClassProperties/totalNumberOfPropertiesSingle;
        upperClassPercent = (float)upperClassProperties/totalNumberOfPropertiesSingle;
      }
      else
      {
        // With no enabled properties all shares are 0, which avoids dividing by zero.
        lowerClassPercent = middleClassPercent = upperClassPercent = 0;
      }
      Log.debug("Found "+totalNumberOfProperties+" properties on the pedestrian route ["+
        pedestrianRouteId+"]: "+lowerClassProperties+" lower class ("+lowerClassPercent+"%), "+
          middleClassProperties+" middle class ("+middleClassPercent+"%), "+ upperClassProperties+
          " upper class ("+upperClassPercent+"%)");

      // find all accessible properties and determine how many pedestrians pass them,
      // for each route they could be accessible from, divide the number of pedestrians which pass
      // by the number of routes which they can be accessed from.
      float pedestriansPerSecond = 0f;
      for(MapArea.Plot plot : plots)
      {
        propertyInstance = findPropertyOnPlot(plot);
        if(propertyInstance!=null && propertyInstance.getProperty().getType().getPedestriansPerMinute()!=0)
        {
          // determine number of routes which can reach this property
          int numberOfRoutesToThisProperty = 1;
          for(Map.Entry<String, List<MapArea.Plot>> entry : sectorData.pedestrianRouteAccessiblePlots.entrySet())
          {
            if(entry.getKey().equals(pedestrianRouteId))
            {
              continue;
            }
            for(MapArea.Plot otherRoutePlot : entry.getValue())
            {
              if(otherRoutePlot.equals(plot))
              {
                numberOfRoutesToThisProperty++;
              }
            }
          }
          pedestriansPerSecond += propertyInstance.getProperty().getType().getPedestriansPerMinute()/numberOfRoutesToThisProperty;
        }
      }
      // The sum is stored as pedestriansPerMinuteOneDirection. The lower-class share is only
      // logged, not stored.
      stats = new PedestrianRouteStats(middleClassPercent, upperClassPercent, pedestriansPerSecond);
      sectorData.pedestrianRouteStats.put(pedestrianRouteId, stats);
    }
    return stats;
  }

  public AI findAIById(long aiId, boolean evenIfDead)
  {
    AI foundAI = null;
    for(Iterator<AI> i=getAis().iterator(); i.hasNext();)
    {
      final AI ai = i.next();
      if(ai.getCharacter().resolveId()==aiId)
      {
        foundAI = ai;
        break;
      }
    }
    // With evenIfDead set, a missing AI returns null instead of throwing.
    if(foundAI==null && !evenIfDead)
    {
      throw new IllegalArgumentException("No AI object found with id '"+aiId+"'");
    }
    return foundAI;
  }

  public List<Route> getPedestrianRoutes()
  {
    return sectorData.metadataObjects.pedestrianRoutes;
  }

  /**
   * Returns false and changes nothing when no restriction is currently active.
   */
  public boolean tryUnlockTerritory()
  {
    MapRestriction restriction = getActiveRestriction();
    if(restriction==null)
    {
      return false;
    }
    // Captured before applyRestriction changes the bounds, so the event receives the area as it
    // was before unlocking.
    final Shape oldMapAreaBounds = getAccessibleArea().translated(0, 0);
    applyMapRestriction(restriction);
    Set<AccessibleCharacter> accessibleCharacters = humanPlayer.getPlayerProfile().getMapState().getAccessibleCharacters();
    Shape newMapAreaBounds = getAccessibleArea();
    // Every enemy now standing inside the enlarged bounds becomes an accessible character, created
    // with id 0.
    for(AbstractPlayer ai : getAis())
    {
      if(ai instanceof privabex.engine.client.player.Enemy && newMapAreaBounds.containsShape(ai.getBounds()))
      {
        accessibleCharacters.add(new AccessibleCharacter(0L, ai.getResourceName(), ai.getWeaponType()));
      }
    }
    clearAccessibleEnemySprites();
    MapScreen.getInstance().runAfterLoad(new Callback()
    {
      @Override
      public void perform()
      {
        // Fired only after the assets for the new game state have loaded. The sector reload is
        // then scheduled with a delay of 500.
        EventBus.fire(new TerritoryUnlockedEvent(oldMapAreaBounds));
        // reload the map
        PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask()
        {
          @Override
          public void run(GameLoop timer)
          {
            PrivabexEngineCoreLoader.getInstance().redrawViewport();
            loadMapArea(
                PrivabexEngineCoreLoader.getInstance().getViewportBounds(), null, true, false
            );
          }
        }).setSpeed(500);
      }
    });
    return true;
  }

  public AI getAIForCharacter(BaseCharacter baseCharacter)
  {
    for(Iterator<AI> i=getAis().iterator(); i.hasNext();)
    {
      AI ai = i.next();
      // Matched by DTO equality. Throws when no AI wraps the given character.
      if(ai.getCharacter().equals(baseCharacter))
      {
        return ai;
      }
    }
    throw new IllegalArgumentException("No AI object found for DTO with id '"+baseCharacter.getId()+
      "': "+baseCharacter);
  }

  public HumanPlayer getHumanPlayer()
  {
    return humanPlayer;
  }

  public MapRestriction getActiveRestriction()
  {
    if(getMapRestrictions()==null || getMapRestrictions().isEmpty())
    {
      return null;
    }
    boolean restrictionConditionMet;
    MapRestriction restrictionFound = null;
    for(MapRestriction r : getMapRestrictions())
    {
      if(r.isActivated())
      {
        // restriction has already been applied
        continue;
      }
      // An unapplied blocking restriction ends the search, so no restriction after it can be
      // returned until it is applied.
      if(!r.isCleared() && !r.isActivated())
      {
        restrictionFound = null;
        break;
      }
      // A restriction with neither enemies nor story events also ends the search with null.
      if((r.getEnemies()==null || r.getEnemies().isEmpty()) &&
          r.getStoryEventsForUnlocking().isEmpty())
      {
        // restriction without enemies and without story events
        restrictionFound = null;
        break;
      }
      // The condition is met only when every listed enemy has health 0 or less and every listed
      // story event is completed. An unmet restriction that is not blocking lets the scan continue
      // to later ones.
      restrictionConditionMet = true;
      if(r.getEnemies()!=null && !r.getEnemies().isEmpty())
      {
        for(Iterator<Enemy> i3=r.getEnemies().iterator(); i3.hasNext();)
        {
          if(i3.next().getHealth()>0)
          {
            restrictionConditionMet = false;
            break;
          }
        }
      }
      for(Iterator<StoryEvent> i4=r.getStoryEventsForUnlocking().iterator(); i4.hasNext();)
      {
        StoryEvent storyEvent = i4.next();
        if(!humanPlayer.getPlayerProfile().getMapState().getStoryEventsCompleted().contains(storyEvent))
        {
          restrictionConditionMet = false;
          break;
        }
      }
      if(restrictionConditionMet)
      {
        restrictionFound = r;
        break;
      }
    }
    return restrictionFound;
  }

  /**
   * Synchronized lazy cache. It is built only while the field is null, so characters added
   * afterwards are not reflected until it is cleared.
   */
  public synchronized HashMap<WeaponType, ArrayList<String>> getAccessibleEnemySprites()
  {
    if(sectorData._accessibleEnemySprites==null)
    {
      sectorData._accessibleEnemySprites = new HashMap<WeaponType, ArrayList<String>>();
      ArrayList<String> gunSprites = new ArrayList<String>();
      ArrayList<String> shotgunSprites = new ArrayList<String>();
      ArrayList<String> machinegunSprites = new ArrayList<String>();
      sectorData._accessibleEnemySprites.put(WeaponType.GUN, gunSprites);
      sectorData._accessibleEnemySprites.put(WeaponType.SHOTGUN, shotgunSprites);
      sectorData._accessibleEnemySprites.put(WeaponType.MACHINEGUN, machinegunSprites);
      for(Iterator<AccessibleCharacter> i=getHumanPlayer().getPlayerProfile().getMapState().getAccessibleCharacters().iterator(); i.hasNext();)
      {
        AccessibleCharacter accessibleCharacter = i.next();
        // Only sprites with the gangster prefix are collected, each at most once per weapon type.
        if(!accessibleCharacter.getSpriteName().startsWith(Gangster.typeName))
        {
          continue;
        }
        ArrayList<String> sprites = sectorData._accessibleEnemySprites.get(accessibleCharacter.getWeapon());
        if(!sprites.contains(accessibleCharacter.getSpriteName()))
        {
          sprites.add(accessibleCharacter.getSpriteName());
        }
      }
    }
    return sectorData._accessibleEnemySprites;
  }

  public Orientation getPlayerStartOrientation()
  {
    return getMetadata().playerStartPosition.getOrientation();
  }

	/**
	 * Only the first prop whose damagable areas contain this area is hit. If no prop matches, a
	 * warning is logged and no sound, effect or sprite change follows.
	 */
	public void hitProp(final MapArea.PropDamagableArea area, final Position position, final int elevation) {
		MapQueryAbstract mqa = createQuery();
		PropSprite hitProp = null;
		for (PropSprite prop : mqa.findProps(null, false, false)) {
			if (prop.getDamagableAreas().contains(area)) {
				Log.info("Prop hit [" + this + "]");
				hitProp = prop;
				break;
			}
		}

		if (hitProp == null) {
			Log.warn("No prop found to hit for area [" + area + "], position [" + position + "]");
			return;
		}

		if (area.getSoundFilename() != null) {
			SoundPlayer.play(area.getSoundFilename());
		}
		if (area.getEffectFilename() != null || area.getEffectShotgunFilename() != null) {
			loadDamageEffect(area, WeaponType.GUN, new CallbackParam<Sprite>() {

				@Override
				public void perform(Sprite param) {
					// This centres the effect sprite on the hit. With x 300 and a sprite width of
					// 64, the sprite is drawn from x 268.
					int diffx = position.getRoundedX() - (param.getFrameWidth() / 2);
					int diffy = position.getRoundedY() - (param.getFrameHeight() / 2);
					Effect effect = new Effect(new SpriteInstance(param), diffx, diffy, Integer.valueOf(elevation));

					effect.setInFront();

					MapScreen.getInstance().addDrawable(effect);

				}
			});

		}

		SpriteInstance hitSprite = createAnimationSprite(area, hitProp);
		if (hitSprite != null) {
			hitProp.setOverrideSprite(hitSprite);
		}

	}

	/**
	 * Always reads the tutorial start orientation, whatever isTutorialActive returns.
	 */
	public Orientation getTutorialStartOrientation() {
		return getMetadata().playerStartPositionTutorial.getOrientation();
	}

	public Position getPlayerStartPosition() {
		if (MapScreen.shouldShowTutorial()) {
			return getMetadata().playerStartPositionTutorial.getPosition();
		} else {
			return getMetadata().playerStartPosition.getPosition();
		}
	}

	/**
	 * @param scale Use negative number to reduce hostility. 
	 */
	public boolean changeGangHostility(EnemyGangInstance gang, EnemyGangInstance.EnemyGangRelationshipAction action, int scale) {
		// Hostility is capped to 0..100. The same action counts again only after its grace period;
		// an earlier repeat returns false and changes nothing.
		Map<EnemyGangInstance.EnemyGangRelationshipAction, Long> gangEvents = gangRelationships.get(gang);
		if (gangEvents == null) {
			gangEvents = new HashMap<>();
			gangRelationships.put(gang, gangEvents);
		}
		synchronized (this) {
			Long lastEventTime = gangEvents.get(action);
			if (lastEventTime != null && System.currentTimeMillis() - lastEventTime <= action.getGracePeriodMS()) {
				return false;
			}
			gangEvents.put(action, System.currentTimeMillis());
			// With an effect of 10 percent and scale -2, the amount is -20, so hostility drops by
			// 20 before clamping.
			float effectAmount = action.getEffectPercent() * scale;
			float newHostilityPercent = Math.max(0, Math.min(100, gang.getGang().getHostilityPercent() + effectAmount));
			
			// Trend-towards-neutral actions can move hostility toward 50 but never past it.
			// Hostility 40 with +20 becomes 50, not 60, and hostility 55 with +20 stays 55. The
			// branch follows the sign of getEffectPercent alone, not of the scaled amount.
			if (action.isTrendTowardsNeutral()) {
				if (action.getEffectPercent() > 0) {
					if (gang.getGang().getHostilityPercent() >= 50) {
						newHostilityPercent = gang.getGang().getHostilityPercent();
					} else {
						newHostilityPercent = Math.min(50, newHostilityPercent);
					}
				}
				if (action.getEffectPercent() < 0) {
					if (gang.getGang().getHostilityPercent() <= 50) {
						newHostilityPercent = gang.getGang().getHostilityPercent();
					} else {
						newHostilityPercent = Math.max(50, newHostilityPercent);
					}
				}
			}
			
			Log.info("Changing enemy gang hostility percent for gang [" + gang.getGang().getName() + "] from " + gang.getGang().getHostilityPercent() + " to " + newHostilityPercent + " due to action [" + action + "]");
			EnemyGangInstance.EnemyGangRelationshipStatus oldStatus = gang.getRelationshipStatus();

			gang.getGang().setHostilityPercent(newHostilityPercent);

			EnemyGangInstance.EnemyGangRelationshipStatus newStatus = gang.getRelationshipStatus();
			// A save is scheduled 1.5 seconds later, and only when the relationship status
			// changes. Small shifts within one status are not marked for saving here.
			if (!oldStatus.equals(newStatus)) {
				Log.info("Enemy gang changed attitude level from " + oldStatus + " to " + gang.getRelationshipStatus());
				new DelayedTask() {
					
					@Override
					public void doRun() {
						MapScreen.getInstance().markPendingSave();						
					}
				}.schedule(1500);
			}
			return true;
		}
	}

	/**
	 * Touch screens get a single sprite per level. Otherwise each extra available property of a
	 * level adds one more sprite, up to four at four or more properties. A level with no available
	 * properties maps to an empty list.
	 */
	public Map<PropertyType.PropertyLevel, List<String>> getPedestriansByPropertyLevel() {
		Map<PropertyType.PropertyLevel, List<String>> map = new HashMap<>();

		if (!PrivabexEngineCoreLoader.isMobile()) {
			map.put(PropertyType.PropertyLevel.LOWERCLASS, Arrays.asList(
					LowerClassPedestrianA.typeName,
					LowerClassPedestrianB.typeName,
					LowerClassPedestrianC.typeName,
					LowerClassPedestrianD.typeName));
		} else {
			map.put(PropertyType.PropertyLevel.LOWERCLASS, Arrays.asList(
					LowerClassPedestrianC.typeName));
		}

		int middleClassProperties = 0;
		int upperClassProperties = 0;

		for (PropertyInstance propertyInstance : getPropertyInstances()) {
			// Ignore unavailable properties
			if (propertyInstance.getProperty().getType().getLevel() == null) {
				continue;
			}
			if (propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
				middleClassProperties++;
			} else if (propertyInstance.getProperty().getType().getLevel().equals(PropertyType.PropertyLevel.UPPERCLASS)) {
				upperClassProperties++;
			}
		}

		List<String> midSprites = new ArrayList<>();
		if (middleClassProperties > 0) {
			midSprites.add(MiddleClassPedestrianB.typeName);
		}
		if (middleClassProperties > 1 && !PrivabexEngineCoreLoader.isMobile()) {
			midSprites.add(MiddleClassPedestrianD.typeName);
		}
		if (middleClassProperties > 2 && !PrivabexEngineCoreLoader.isMobile()) {
			midSprites.add(MiddleClassPedestrianA.typeName);
		}
		if (middleClassProperties > 3 && !PrivabexEngineCoreLoader.isMobile()) {
			midSprites.add(MiddleClassPedestrianC.typeName);
		}
		map.put(PropertyType.PropertyLevel.MIDDLECLASS, midSprites);

		List<String> upperSprites = new ArrayList<>();
		if (upperClassProperties > 0) {
			upperSprites.add(UpperClassPedestrianC.typeName);
		}
		if (upperClassProperties > 1 && !PrivabexEngineCoreLoader.isMobile()) {
			upperSprites.add(UpperClassPedestrianA.typeName);
		}
		if (upperClassProperties > 2 && !PrivabexEngineCoreLoader.isMobile()) {
			upperSprites.add(UpperClassPedestrianD.typeName);
		}
		if (upperClassProperties > 3 && !PrivabexEngineCoreLoader.isMobile()) {
			upperSprites.add(UpperClassPedestrianB.typeName);
		}
		map.put(PropertyType.PropertyLevel.UPPERCLASS, upperSprites);

		return map;

	}

	public Position getTutorialStartPosition() {
		return getMetadata().playerStartPositionTutorial.getPosition();
	}

	public void releaseSectorData() {
		sectorData.release(this, null);
	}

	/**
	 * Police counts are the maximum over all pedestrian routes, not the sum. Shotgun sprites are
	 * added only inside the matching gun threshold. A weapon type with no sprites is left out of
	 * the map rather than mapped to an empty list. Touch screens get at most PoliceUnitA.
	 */
	public Map<WeaponType, ArrayList<String>> getAccessibleWeaponSprites() {
		Map<WeaponType, ArrayList<String>> map = new HashMap<>();

		int maxNumOfGunPolice = 0;
		int maxNumOfShotgunPolice = 0;
		for (Route route : getPedestrianRoutes()) {
			ValueHolder<Integer> numOfGunPolice = new ValueHolder<>(0);
			ValueHolder<Integer> numOfShotgunPolice = new ValueHolder<>(0);
			applyRouteDensity(route, numOfGunPolice, numOfShotgunPolice);
			maxNumOfGunPolice = Math.max(maxNumOfGunPolice, numOfGunPolice.value);
			maxNumOfShotgunPolice = Math.max(maxNumOfShotgunPolice, numOfShotgunPolice.value);
		}

		ArrayList<String> gunSprites = new ArrayList<>();
		ArrayList<String> shotgunSprites = new ArrayList<>();
		if (maxNumOfGunPolice >= 1) {
			gunSprites.add(PoliceUnitA.unitName);
			if (maxNumOfShotgunPolice >= 1) {
				shotgunSprites.add(PoliceUnitA.unitName);
			}
		}
		if (maxNumOfGunPolice >= 2 && !PrivabexEngineCoreLoader.isMobile()) {
			gunSprites.add(PoliceUnitB.unitName);
			if (maxNumOfShotgunPolice >= 2) {
				shotgunSprites.add(PoliceUnitB.unitName);
			}
		}
		if (!gunSprites.isEmpty()) {
			map.put(WeaponType.GUN, gunSprites);
		}
		if (!shotgunSprites.isEmpty()) {
			map.put(WeaponType.SHOTGUN, shotgunSprites);
		}

		Log.info("Accessible police sprites = [" + map + "]");
		return map;
	}

	public Gangster getPlayerGangster() {
		return primaryGangster;
	}

	public boolean removeAi(AI ai) {
		// The AI list is replaced, not edited in place, so a list obtained from getAis earlier
		// keeps its contents. The new list is installed only when the AI was present.
		List<AI> copy = new ArrayList<>(sectorData.ais);
		boolean isRemoved = copy.remove(ai);
		if (isRemoved) {
			sectorData.ais = Collections.unmodifiableList(copy);
		}
		return isRemoved;
	}

	public List<AI> getAis() {
		return sectorData.ais;
	}

	public void removeEnemyGang(EnemyGangInstance gang) {
		// Members are detached before the gang is dropped. Removal from the map and from the
		// profile is reported when it fails, but nothing is thrown.
		Gangster[] members = gang.getGangsters(true);
		for (Gangster member : members) {
			member.clearGang();
		}
		boolean removedFromMap = enemyGangs.remove(gang);
		boolean removedFromProfile = humanPlayer.getProfile().getMapState().getGangs().remove(gang.getGang());
		if (!removedFromMap || !removedFromProfile) {
			PrivabexEngineCoreLoader.reportException(new IllegalStateException("Gang removed inconsistently, [" + gang.getGang().getName() + "] (removed from map = " + removedFromMap + ", removed from profile = " + removedFromProfile + ") for profile [" + getHumanPlayer().getProfile() + "]"));
		}
	}

	public void removeSaleSign(final PropertyInstance property) {
		if (property.getOwner() == null) {
			Log.info("Property does not have a sale sign to remove, skipping [" + property + "]");
			return;
		}

		final PropSprite sign = property.getOwner();
		// The sign reference is cleared before removal is queued, so a second call logs and
		// returns instead of queueing the sign twice.
		property.setOwner(null);

		// Only a remote log; the removal is still queued.
		if (!removeProp(sign)) {
			MapScreen.logMessage("Property sale sign not removed!");
		}

		loadSections(sign.getBounds(), new Callback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().removeDrawable(sign);
			}
		}, null, null, null, null, null);

	}

	public MapArea.DamagableArea getDamagableAreaAt(int x, int y, String effectFilename) {
		for (MapArea.DamagableArea damagable : getDamagableAreas()) {
			// effectFilename must not be null. The first area containing the point with the same
			// deformation file wins.
			if (damagable.getShape().containsPoint(x, y) && effectFilename.equals(damagable.getDeformationFilename())) {
				return damagable;
			}
		}
		return null;

	}

	public RemotePlayerAbstract removeRemotePlayer(long id) {
		Map<Long, RemotePlayerAbstract> newMap = new HashMap<>(remotePlayers);
		RemotePlayerAbstract player = newMap.remove(id);
		if (player != null) {
			remotePlayers = Collections.unmodifiableMap(newMap);
		}
		return player;
	}

	public List<PropertyIconHolder> getPropertyIconHolders() {
		// Throws when no properties are set. The holder list is built once, cached in the sector
		// data, and returned as is on later calls.
		if (getPropertyInstances() == null || getPropertyInstances().isEmpty()) {
			throw new IllegalStateException("Properties not set on map object for getting property icon holders");
		}
		if (sectorData.propertyIconHolders == null) {
			sectorData.propertyIconHolders = new ArrayList<>();

			for (PropertyInstance propertyInstance : getPropertyInstances()) {
				addPropertyIconHolders(propertyInstance);
			}
			Log.info("Added " + sectorData.propertyIconHolders.size() + " property icon position(s)");
		}
		return sectorData.propertyIconHolders;
	}

	public void removeVehicle(final VehicleInstance vehicle) {
		// Removal from the list happens under the vehicle lock; release of the vehicle is
		// deferred.
		synchronized (sectorData.lockVehicles) {
			sectorData.vehicles.remove(vehicle);
		}

		PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

			@Override
			public void perform() {
				// its pictures; the caller (MapScreen.addVehicle) disposes of its bodies
				vehicle.disposeSprites();
			}
		});
	}

	List<Deformation2> getDeformations() {
		return sectorData.deformations;
	}

	public PropertyMetadata getPropertyMetadata(Property property) {
		return getPropertyMetadata(property.getType(), property.getOrientation());
	}

	protected void setDrugSpots(List<DealerSpot> dealerSpots) {
		Log.info("Setting drug spots");
		// Out-of-bounds areas and pedestrian routes must be set first. Routes are needed only when
		// there is at least one spot.
		if (!dealerSpots.isEmpty() && (getPedestrianRoutes() == null || getPedestrianRoutes().isEmpty())){
			throw new IllegalStateException("No pedestrians route set to match with drug spots");
		}
		
		if (getOutOfBoundsAreas().isEmpty()){
			throw new IllegalStateException("Out-of-bounds areas must be set before setting drug spots");
		}
		
		StringBuffer invalidDrugSpots = new StringBuffer();

		MapQueryAbstract mqa = createQueryFor(this);
		for (DealerSpot spot : dealerSpots) {
			DealerSpotInstance spotInstance = new DealerSpotInstance(spot.getPosition(), spot.getElevation(), spot.getOrientation(), spot.isLeaningIdleSupported());
			// Each spot is added before its route check, so when the check throws, spots already
			// processed stay in the sector data.
			sectorData.dealerSpots.add(spotInstance);
			
			// This placement check runs only outside production-like parameters. Invalid spots are
			// gathered and reported once after the loop rather than thrown.
			if (!PrivabexEngineCoreLoader.getConfig().isProductionLike) {
				
				Rectangle bounds1 = HumanPlayer.bounds6;
				int x = spotInstance.getPosition().getRoundedX() + bounds1.getMinX2();
				int y = spotInstance.getPosition().getRoundedY() + bounds1.getMinY2();
				// Vehicle areas are ignored; any other out-of-bounds area marks the spot as invalid
				List<MapArea> containingMapAreas = mqa.getContainingOutOfBoundsAreas(x, y, bounds1.getWidth(), bounds1.getHeight(), true, null, null, true);
				Iterator<MapArea> it = containingMapAreas.iterator();
				while (it.hasNext()) {
					MapArea area = it.next();
					if (area instanceof VehicleInstance.OutOfBoundsAreaVehicle) {
						it.remove();
						continue;
					}
				}
				
				if (!containingMapAreas.isEmpty()) {
					// Each entry is written as sub-sector index, then offset inside it. With x
					// 1250 and a sub-sector width of 500, this gives 2 and 250.
					invalidDrugSpots.append("[" + (spotInstance.getPosition().getX() / getSubSectorWidth()) + ", " + (spotInstance.getPosition().getY() / getSubSectorHeight()) + " / " + (spotInstance.getPosition().getX() % getSubSectorWidth()) + ", " + (spotInstance.getPosition().getY() % getSubSectorHeight()) + "], ");
				}
			}
			
			// A route is linked when any of its waypoints lies closer than Pedestrian.nearDistance
			// to the spot shifted by the player bounding box offset. Every spot needs at least one
			// such route or setup throws.
			for (Route route : getPedestrianRoutes()) {
				for (Route.WayPoint wayPoint : route.getWaypoints()) {
					float x1 = wayPoint.getX();
					float y1 = wayPoint.getY();
					Rectangle bounds = HumanPlayer.bounds6;
					float distance = GeometryUtil.distance(x1, y1, spotInstance.getPosition().getX() + bounds.getMinX2(), spotInstance.getPosition().getY() + bounds.getMinY2());
					if (distance < Pedestrian.sightRange) {
						spotInstance.getPedestrianRoutes().add(route);
						break;
					}
				}

			}
			if (spotInstance.getPedestrianRoutes().isEmpty()) {
				throw new IllegalStateException("No pedestrian route found near drug location [" + spotInstance.getPosition() + "]");
			}
		}
		
		if (!TextUtils.isBlank(invalidDrugSpots.toString())) {
			PrivabexEngineCoreLoader.reportException(new RuntimeException("Invalid drug spot: " + invalidDrugSpots));
		}

	}

	public DealerSpot getDealerSpotNearEnemy(privabex.engine.client.player.Enemy enemy) {
		// Searches the metadata spots, not the dealer spot instances. The first spot inside a 200
		// by 200 box centred on the enemy is returned. An enemy at 500, 400 covers x 400 to 600
		// and y 300 to 500.
		for (DealerSpot spot : sectorData.metadataObjects.dealerSpots) {
		
			Rectangle enemyBounds = new Rectangle(enemy.getX() - 100, enemy.getY() - 100, 200, 200);
			Rectangle spotBounds = new Rectangle(spot.getPosition().getRoundedX(), spot.getPosition().getRoundedY(), 1, 1);
			if (enemyBounds.intersectsRectangle(spotBounds)) {
				return spot;
			}
		}
		return null;

	}

	public List<Position> getDealerRoutePositions(DealerSpotInstance spot) {
		return findSecondaryEnemyPositions(spot, createQuery());

	}

    private MapQueryAbstract query;

    /**
     * Creates roaming enemies for the given route, optionally placed around a dealer spot and added to a gang.
     * Subsequent enemies follow an offset route. The total enemy level is balanced against the player's
     * strength, or against the assisted strength when assisting is active.
     */
    public List<privabex.engine.client.player.Enemy> spawnRoamingEnemies(DealerSpotInstance dealerSpot, Route route, boolean police, EnemyGangInstance gang, Integer maxEnemies, boolean noAssist) {
        // Police is replaced by a regular enemy where the route has no middle or upper class share
		if(police) {
			PedestrianRouteStats stats = getPedestrianRouteStats(route.getPedestrianRouteId());
			// Only both shares zero or both NaN count; one NaN with one zero keeps the police.
			if((stats.getMiddleClassPercent() == 0.0f && stats.getUpperClassPercent() == 0.0f)
					|| (Float.isNaN(stats.getMiddleClassPercent()) && Float.isNaN(stats.getUpperClassPercent()))) {
				Log.warn("Police being added but no properties are upgraded (route = " + route.getPedestrianRouteId() + ", middle class percent = " + stats.getMiddleClassPercent() + ", upper class percent = "+stats.getUpperClassPercent()+"), adding regular enemy instead");
				Log.info("Route stats object = ["+stats+"], middle percent = "+stats.getMiddleClassPercent()+", upper percent = "+stats.getUpperClassPercent());
				police = false;
			}
		}
		
		// Police shouldn't have a dealer spot
		if(police && dealerSpot != null) {
			Log.warn("Police being added with home spot specified, this is not supported, ignoring spot");
			dealerSpot = null;
		}
		
		List<privabex.engine.client.player.Enemy> result = new ArrayList<>();
        int playerLevel = humanPlayer.getProfile().getRespect();
        int heat = cityHeat.getCoveragePercent();
        int maxEnemyCount;
        int minEnemyLevel;
        if(PrivabexEngineCoreLoader.getConfig().getAssistedStrength() > 0 && !noAssist) {
            // Enemy count also covers remote players assisting in the mission
            int remoteAssists = 0;
            if(MultiplayerManager.getInstance().getCurrentSession() != null) {
                for(RemotePlayerAbstract rpa : getRemotePlayers().values()) {
                    // Only MultiplayerRemotePlayer instances on an ASSIST mission count.
                    if(rpa instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer)rpa).getMission().getMissionType().equals(MissionType.ASSIST)) {
                        remoteAssists++;
                    }
                }
            }
            // At least 4 enemies; otherwise one per crew member, one for the player and one per
            // assisting remote player. Crew 5 with one assist gives 7.
            maxEnemyCount = Math.max(4, humanPlayer.getProfile().getWorkers().size() + 1 + remoteAssists);
            // Assisted strength times a random factor in [0.55, 0.85): strength 100 gives a target
            // level of 55 to 85.
            minEnemyLevel = (int) Math.round(PrivabexEngineCoreLoader.getConfig().getAssistedStrength() * (Math.random() * 0.3 - 0.15 + 0.7f));
            Log.info("Adding new enemy/enemies adjusted to assisted strength (" + PrivabexEngineCoreLoader.getConfig().getAssistedStrength()+"), max. enemies = "+maxEnemyCount+", enemyLevel = "+minEnemyLevel+" (player level = "+playerLevel+")");
        } else {
            maxEnemyCount = 4;
            // Adjust maximum enemy number according to player configuration
            if(!humanPlayer.hasWeapon(WeaponType.MACHINEGUN) && humanPlayer.getProfile().getWorkers().size() <= 1) {
                if(heat <= 30 && humanPlayer.getProfile().getWeapons().size() <= 1) {
                    maxEnemyCount = 1;
                } else {
                    maxEnemyCount = 2;
                }
            } else if(heat <= 80) {
                maxEnemyCount = 3;
            }
            
            if(dealerSpot == null) {
            	// Lower probability of getting multiple enemies
            	double chance = Math.random();
            	if(chance < 0.25) {
            		maxEnemyCount = 1;
            	} else if(chance < 0.90) {
            		maxEnemyCount = Math.min(2, maxEnemyCount);
            	}
            }
            // Players without a shotgun face somewhat weaker enemies
            if(!humanPlayer.hasWeapon(WeaponType.SHOTGUN)) {
                // Player level 20 counts as 18 here.
                playerLevel = (int) Math.round(playerLevel*0.9);
            }
            double fiftiethLevel;
            double levelCandidate;
            if(humanPlayer.getProfile().getWorkers().size() > 3) {
                fiftiethLevel = Math.round(Math.random()*playerLevel);
                levelCandidate = playerLevel*0.8;
            } else if((humanPlayer.hasWeapon(WeaponType.MACHINEGUN) && humanPlayer.getProfile().getWorkers().size() > 1) || humanPlayer.getProfile().getWorkers().size() > 2) {
                fiftiethLevel = Math.round(Math.random()*(0.6*playerLevel));
                levelCandidate = playerLevel*0.7;
            } else {
                fiftiethLevel = Math.round(Math.random()*(playerLevel*0.65));
                levelCandidate = playerLevel*0.35;
            }
            // Random part plus fixed part. For player level 20 and a small crew: 0 to 13 plus 7,
            // giving a strength of 7 to 20.
            int enemyStrength = (int) (fiftiethLevel + levelCandidate);
            // Small chance of a "spiked" enemy level at dealer spots for stronger players
            if(dealerSpot != null && (heat > 80 || humanPlayer.getProfile().getWorkers().size() > 2 || humanPlayer.getProfile().getRespect() > GameConstants.REPUTATION_THRESHOLD) && Math.random() > 0.98) {
                // Reached with a 2% chance, and only at dealer spots for high heat, a crew over 2
                // or high reputation.
                minEnemyLevel = (int) (enemyStrength*1.5);
                Log.info("Adding spiked enemy level ("+enemyStrength+" => "+minEnemyLevel+")");
            } else {
                minEnemyLevel = enemyStrength;
            }
        }
        // Adjust maximum # of enemies to compensate for tendency to produce too high enemy levels
        if(maxEnemyCount >= 2 && Math.random() > 0.75) {
            // The reduction never takes the count below 1: above 3 it drops by 1 or 2, at 3 by 1
            // or 2, at 2 by 0 or 1.
            int diff = (maxEnemyCount > 3 ? (Math.random() > 0.5 ? 1 : 2) : (maxEnemyCount == 3 ? (Math.random() > 0.5 ? 1 : 2) : (Math.random() > 0.5 ? 1 : 0)));
            maxEnemyCount -= diff;
        }
        
        // For police, the enemy count and the shotgun limit come from the route
        int maxPoliceShotguns;
        if(police) {
        	ValueHolder<Integer> maxEnemyCountHolder = new ValueHolder<>(0);
        	ValueHolder<Integer> maxPoliceShotgunsHolder = new ValueHolder<>(0);
        	// For police the count computed above is discarded and replaced by the route's value.
        	applyRouteDensity(route, maxEnemyCountHolder, maxPoliceShotgunsHolder);
        	maxEnemyCount = maxEnemyCountHolder.value;
        	maxPoliceShotguns = maxPoliceShotgunsHolder.value;
        } else {
        	maxPoliceShotguns = 0;
        }
        
        // Respect max enemies requested by the caller
        maxEnemyCount = (maxEnemies != null?Math.max(maxEnemyCount, maxEnemies):maxEnemyCount);

        // One list is passed to every offsetRoute call of this invocation.
        ArrayList<String> directions = new ArrayList<String>(Arrays.asList("NORTHEAST", "SOUTHEAST", "SOUTHWEST", "NORTHWEST"));
        Set<Position> alreadyTakenDealerSpots = new HashSet<Position>();
        List<Position> availableDealerSpots = (dealerSpot == null ? null : getDealerRoutePositions(dealerSpot));
        MapQueryAbstract mapQuery = createQuery();
        
        int enemyLevel = 0;
        int policeShotgunCount = 0;
        // A do-while always yields at least one enemy, even when the target level is zero or below
        // or maxEnemies is zero.
        do {
            Route enemyRoute;
            DealerSpot spot;
            // Omit stronger weapons for weaker players
            boolean omitShotgun = heat < 30 && humanPlayer.getProfile().getWeapons().size() < 2 && Math.random() < 0.65;
            List<WeaponType> possibleWeapons = new ArrayList<>();
            // The pistol is left out only for the last slot within the count when the remaining
            // level can afford a shotgun, no shotgun is omitted and the police shotgun limit is
            // not reached.
            if(result.size() < (maxEnemyCount - 1) || (minEnemyLevel - enemyLevel) < BaseCharacter.calculateDamage(WeaponType.SHOTGUN, 75) || omitShotgun || (police && policeShotgunCount >= maxPoliceShotguns)) {
                possibleWeapons.add(WeaponType.GUN);
            }
            
            // Add shotgun if accessible for enemy
            if((minEnemyLevel - enemyLevel) >= BaseCharacter.calculateDamage(WeaponType.SHOTGUN, 70) && !omitShotgun && (!police || policeShotgunCount < maxPoliceShotguns) && (police || !getAccessibleEnemySprites().get(WeaponType.SHOTGUN).isEmpty())) {
            	possibleWeapons.add(WeaponType.SHOTGUN);
            }
            // Add machine gun if accessible for enemy
            if((minEnemyLevel - enemyLevel) >= BaseCharacter.calculateDamage(WeaponType.MACHINEGUN, 65) && !omitShotgun && !police && (police || !getAccessibleEnemySprites().get(WeaponType.MACHINEGUN).isEmpty())) {
                possibleWeapons.add(WeaponType.MACHINEGUN);
            }
            if(possibleWeapons.isEmpty()) {
            	Log.warn("Pool of applicable weapons is empty when adding new enemy, falling back to pistol. enemies size = "+result.size()+", maxenemies = "+maxEnemyCount+", enemyLevel = "+minEnemyLevel+", enemiesSum = "+enemyLevel+", omitharder = "+omitShotgun+", police = "+police+", policeshotguns = "+policeShotgunCount+", maxpoliceshotguns = "+maxPoliceShotguns);
            	possibleWeapons.add(WeaponType.GUN);
            }
            // Pick random weapon from applicable weapons
			WeaponType weapon = possibleWeapons.get((int) Math.round(Math.random() * (possibleWeapons.size() - 1)));
            if(weapon.equals(WeaponType.SHOTGUN) && police) {
            	policeShotgunCount++;
            }
            // Base accuracy is 65 to 89. A machine gun lowers it by 25, so 40 to 64. A shotgun
            // lowers it by 20, or by 10 for police.
            int accuracy = ((int) (65 + Math.random() * 25)) - (weapon.equals(WeaponType.MACHINEGUN) ? 25 : (weapon.equals(WeaponType.SHOTGUN) ? (police?10:20) : 0));
            // Decide on enemy character
            String enemySprite = null;
            if(police) {
            	// The first police officer is always the default type; later ones use the
            	// alternate type unless only one police type is set.
            	if(result.size() == 0 || PrivabexEngineCoreLoader.isMobile()) {
            		enemySprite = PoliceUnitA.unitName;
            	} else {
            		enemySprite = PoliceUnitB.unitName;
            	}
            } else {
	            // Without an accessible sprite for the weapon, one matching sprite from the sector
	            // metadata is added and an error is reported, but the enemy is still created.
	            if(getAccessibleEnemySprites().get(weapon).isEmpty()) {
	            	List<String> matches = new ArrayList<>();
	            	for(Map.Entry<String, List<WeaponType>> entry : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet()) {
	            		if(entry.getValue().contains(weapon)) {
	            			matches.add(entry.getKey());
	            		}
	            	}
	            	// No accessible sprite for this weapon: pick a random one from the sector metadata
					getAccessibleEnemySprites().get(weapon).add(matches.get((int)Math.round(Math.random()*(matches.size()-1))));
					PrivabexEngineCoreLoader.reportException(new IllegalStateException("Not expecting to have to load asset for adding enemy to map, weapon ="+weapon));
	            }
	            enemySprite = getAccessibleEnemySprites().get(weapon).get((int) Math.round(Math.random()*(getAccessibleEnemySprites().get(weapon).size()-1)));
            }
            Log.info("Adding roaming enemy '"+enemySprite+"' with weapon '"+weapon+"', spot = "+dealerSpot);

            // First enemy takes the given route, subsequent ones follow with offset
            if(result.isEmpty()) {
				enemyRoute = route;
				spot = dealerSpot;
            } else {
            	// Grab a free position near the dealer spot if one was specified
            	if(dealerSpot != null) {
            		Position availableSpot = null;
	                // Shuffled so followers take random free positions. availableSpot stays null
	                // only when the dealer route has no positions.
	                List<Position> randomized = new ArrayList<>(availableDealerSpots);
					new RandomPicker<Position>().shuffle(randomized);
	            	for(int i=0;i<randomized.size(); i++) {
	            		availableSpot = randomized.get(i);
	            		if(!alreadyTakenDealerSpots.contains(availableSpot)) {
	            			break;
	            		}
	            	}
	            	if(availableSpot == null) {
	            		PrivabexEngineCoreLoader.getInstance().reportException(new RuntimeException("Could not find spot for accompanying enemy for drug spot ["+dealerSpot.getPosition()+"], taken = ["+alreadyTakenDealerSpots+"]"));
	            	}
	            	// Turn the orientation to a random side
	                double orientationLeft = Math.random();
	                Orientation orientation = dealerSpot.getOrientation();
	                // Followers face 90 degrees to one side of the dealer spot, picked at random.
	                orientation = (orientationLeft > 0.5 ? orientation.rotateCounterClockwise() : orientation.rotateClockwise());
	            	
	                	spot = new DealerSpot(availableSpot, mapQuery.getElevationAbsoluteForPoint(availableSpot.getRoundedX(), availableSpot.getRoundedY()), orientation, false);
	                
	                // Marked as taken so later followers in this call choose another position.
	                alreadyTakenDealerSpots.add(availableSpot);
            	} else {
            		spot = null;
            	}
            	enemyRoute = offsetRoute(route, directions);
            }
			privabex.engine.client.player.Enemy newEnemy = null;
            // The sprite prefix selects the enemy class. Police types get no dealer spot; an
            // unknown prefix throws.
            if(enemySprite.startsWith("enemy02")) {
    			newEnemy = new SniperGangster(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy01")) {
    			newEnemy = new ThugGangster(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy03")) {
    			newEnemy = new BruteGangster(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy04")) {
    			newEnemy = new HeavyGangster(spot, enemyRoute, weapon, accuracy, enemySprite, this);
    		} else if(enemySprite.startsWith("enemy05")) {
    			newEnemy = new EnemyGangster(spot, enemyRoute, weapon, accuracy, enemySprite, this);
            } else if(enemySprite.startsWith(PoliceUnitA.unitName)) {
        		newEnemy = new PoliceUnitA(null, enemyRoute, weapon, accuracy, enemySprite, this);
        	} else if(enemySprite.startsWith(PoliceUnitB.unitName)) {
        		newEnemy = new PoliceUnitB(null, enemyRoute, weapon, accuracy, enemySprite, this);
        	} else {
                throw new UnsupportedOperationException("Enemy type '" + enemySprite + "' not recognized");
            }
			result.add(newEnemy);
			// Assign gang
			if(gang != null) {
				// Only Gangster types can join a gang. Any other type throws, with the accessible
				// characters of the profile and of the map in the message.
				if(newEnemy instanceof Gangster) {
					((Gangster)newEnemy).setGangInstance(gang);
				} else {
					String profileAccessible = "";
					for(AccessibleCharacter character : getHumanPlayer().getProfile().getMapState().getAccessibleCharacters()) {
						profileAccessible += "[weapon="+character.getWeapon().getName()+", sprite="+character.getSpriteName()+"]";
					}
					String mapAccessible ="";
					for(Map.Entry<WeaponType, ArrayList<String>> entry : getAccessibleEnemySprites().entrySet()) {
						for(String sprite : entry.getValue()) {
							mapAccessible += "[weapon="+entry.getKey().getName()+", sprite="+sprite+"], ";
						}
					}
					throw new IllegalStateException("Trying to add enemy with gang for wrong enemy type ["+newEnemy.getClass().getName()+"], sprite = "+enemySprite+", police flag = ["+police+"], object = ["+newEnemy+"]"
							+ ", accessible character in profile = ["+profileAccessible+"], accessible enemy types in map instance = ["+mapAccessible+"]");
				}
			}

            enemyLevel += newEnemy.getCharacter().getEffectiveAccuracy();
            // Above 120% of the target, every accuracy is divided by the overshoot ratio, plus 5,
            // capped at 100, and the sum is recomputed. For target 50 and sum 70 the ratio is 1.4,
            // so accuracy 80 becomes 62.
            if(enemyLevel > minEnemyLevel * 1.2) {
            	Log.info("Generated enemies level ("+enemyLevel+") is higher than target enemy level ("+minEnemyLevel+"), adjusting accuracies");
            	float difference = (float)enemyLevel / (float)minEnemyLevel;
            	enemyLevel = 0;
            	for(privabex.engine.client.player.Enemy enemy : result) {
            		enemy.getCharacter().setAccuracyPercent(Math.min(100, (int)(enemy.getCharacter().getAccuracyPercent() / difference) + 5));
            		enemyLevel += enemy.getCharacter().getEffectiveAccuracy();
            	}
            	Log.info("Adjusted enemies level = "+enemyLevel);
            }
            // Generate enemies until the target strength or the maximum count is reached
        } while(!(enemyLevel >= minEnemyLevel || result.size() >= maxEnemyCount) && (maxEnemies == null || result.size() < maxEnemies));
        // If the enemy level is below the target, raise the accuracies of the enemies
        if(enemyLevel < minEnemyLevel) {
        	Log.info("Generated enemies level ("+enemyLevel+") is lower than target enemy level ("+minEnemyLevel+"), adjusting accuracies");
        	// The ratio is below 1 here, so dividing raises accuracy, capped at 100. For sum 40
        	// and target 50 the ratio is 0.8, so accuracy 60 becomes 75.
        	float difference = (float)enemyLevel / (float)minEnemyLevel;
        	enemyLevel = 0;
        	for(privabex.engine.client.player.Enemy enemy : result) {
        		enemy.getCharacter().setAccuracyPercent(Math.min(100, (int)(enemy.getCharacter().getAccuracyPercent() / difference)));
        		enemyLevel += enemy.getCharacter().getEffectiveAccuracy();
        	}
        	Log.info("Adjusted enemies level = "+enemyLevel);
        }
		// Several enemies share one group
		if(result.size() > 1) {
	        PlayerGroup group = new PlayerGroup();
			for(privabex.engine.client.player.Enemy enemy : result) {
				enemy.setState(group);
			}
			Log.info("Adding "+result.size()+" member group of roaming enemies");
		}
		return result;
    }

    public void addSaleSignProp(PropertyInstance property) {
        if(property.getMetadata().saleSign == null) {
            throw new IllegalArgumentException("Property metadata does not have a sales sign position ["+property+"]");
        }
        Log.info("Adding sale sign prop to property ["+property+"] at position ["+property.getMetadata().saleSign+"]");
        // The sale sign position is relative to the property's position.
        int x = property.getPosition().getRoundedX() + property.getMetadata().saleSign.getRoundedX();
        int y = property.getPosition().getRoundedY() + property.getMetadata().saleSign.getRoundedY();
        // The prop keeps the property's elevation offset.
        int level = property.getY() - property.getDepth();
        final PropType type = PropType.PROPERTY_SALESIGN;
        // Create a prop that's centered at the sale sign location
        int propX = x - type.getFootprint().getMinX2() - type.getFootprint().getWidth()/2;
        int propY = y - type.getFootprint().getMinY2() - type.getFootprint().getHeight()/2;
        Prop prop = new Prop(type, propX, propY, level);
        final PropSprite sign = new PropSprite(prop);
        // The sign is attached and added to the map first; it is registered only in the callback
        // that runs after the area update.
        property.setOwner(sign);
        addProp(sign);
        loadSections(sign.getBounds(), new Callback() {
			@Override
			public void perform() {
				PrivabexEngineCoreLoader.getInstance().addDrawable(sign);
				
			}
		}, null, sign, null, null, null);
    }

    public Pedestrian createPedestrianOnFoot(Route route, Route secondRoute, HumanPlayer player, float speed) {
        return createPedestrian(route, secondRoute, null, player, speed);
    }

    void setSectorData(MapSectorData sectorData) {
    	this.sectorData = sectorData;
    }

    /**
     * Loads the damage effect of the area asynchronously; does nothing if the area has no effect.
     */
    public void loadDamageEffect(final MapArea.DamagableArea area, WeaponType weapon, final CallbackParam<Sprite> callback) {
		final String effectFilename;
		// A shotgun uses its own effect file only when the area sets one; otherwise the general
		// file is used.
		if(weapon.equals(WeaponType.SHOTGUN) && !TextUtils.isBlank(area.getEffectShotgunFilename())) {
			effectFilename = area.getEffectShotgunFilename();
		} else {
			effectFilename = area.getEffectFilename();
		}
    	// With no effect file the callback is never called.
    	if(!TextUtils.isBlank(effectFilename))
    	{
	        PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady(effectFilename, new ImageManager.ImageLoadCallback() {
	            @Override
	            public void onImageLoaded(PlatformBitmap img) {
	            	// Without a frame width, the frame's width/height ratio is taken from the filename
	            	float widthHeightRatio = 1.0f;
	        		if(effectFilename.indexOf("ricochet_") >= 0) {
	        			widthHeightRatio = 0.5f;
	        		}	else if(effectFilename.indexOf("glassbreaking") >= 0 || effectFilename.indexOf("shatter") >= 0) {
	        			widthHeightRatio = 0.75f;
	        		}
	        		// An explicit frame width from the area takes precedence over the ratio taken
	        		// from the filename.
	        		callback.perform(area.getEffectFrameWidth() > 0 ? new Sprite(img, area.getEffectFrameWidth()) : new Sprite(img, widthHeightRatio));
	            }
	        });
        }
	}

    public Pedestrian createPedestrian(Route route, Route walkPedestrianRoute, VehicleInstance parkingSpot, HumanPlayer player, float playerScore) {
        Pedestrian pedestrian = null;
        if (walkPedestrianRoute == null) {
            walkPedestrianRoute = route;
        }
        synchronized (lock) {
            if (player != null && GameConstants.isDistributorEnabled(player.getProfile()) && parkingSpot == null) {
                // A value of 0 means no threshold is pending, so it starts from 280 sales. It is
                // set back to 0 after a distributor is added, so the next one starts from 280
                // again.
                if (distributorSalesThreshold == 0) {
                    distributorSalesThreshold = 280;
                }
                if (distributorQuickReappear) {
                    // With distributorQuickReappear set the threshold drops to a fifth, for example 280 becomes
                    // 56 sales.
                    distributorSalesThreshold = distributorSalesThreshold / 5;
                } else {
                    // The threshold is scaled by the player's score. A score of 0.5 turns 280 into
                    // 140, and any score of 0 or below forces the threshold to 5 sales.
                    distributorSalesThreshold = playerScore > 0 ? (int) (distributorSalesThreshold * playerScore) : 5;
                }
                // The sales threshold is not enough alone. More than 300000 ms of game time must
                // also have passed since the last distributor, because distributorTimer is reset
                // only when one is added.
                if (player.syncAndGetCount() >= distributorSalesThreshold && distributorTimer.getElapsedTime() > 300000L) {
                    // Check that the pedestrian route has enough waypoints inside the accessible area of the map
                    int numWaypointsInside = 0;
                    for (Route.WayPoint wp : walkPedestrianRoute.getWaypoints()) {
                        if (!isOutsideBounds(wp.getX(), wp.getY(), player.getWidth(), player.getHeight())) {
                            numWaypointsInside++;
                            // Counting stops once more than half the waypoints are inside, because
                            // that already settles the check below. With 10 waypoints the loop
                            // breaks at the 6th inside point.
                            if (numWaypointsInside > walkPedestrianRoute.getWaypoints().size() / 2f) {
                                break;
                            }
                        }
                    }
                    // An empty route gives 0 / 0.0f = NaN, which fails this comparison, so a route
                    // without waypoints never gets a distributor. Exactly half the waypoints
                    // inside is enough.
                    if (numWaypointsInside / (float) walkPedestrianRoute.getWaypoints().size() >= 0.5) {
                        Log.info("Adding distributor, added after " + distributorSalesThreshold + " sales (quick reappear was: " + distributorQuickReappear + ")");
                        Stats.increment(Stats.StatsResource.DISTRIBUTOR_APPEARANCE);
                        distributorSalesThreshold = 0;
                        player.resetCounter();
                        distributorQuickReappear = false;
                        pedestrian = new Distributor(route, walkPedestrianRoute, this);
                        distributorTimer.reset();
                    } else {
                        Log.info("Don't add distributor to this route, is not in accessible area (accessible = " + numWaypointsInside + ", total waypoints = " + walkPedestrianRoute.getWaypoints().size() + ")");
                    }
                }
            }
            if (pedestrian == null) {
                String pedestrianType = null;
                PedestrianRouteStats routeStats = getPedestrianRouteStats(route.getPedestrianRouteId());
                double rand = Math.random() * 100;
                // The same roll in [0, 100) is compared against both percentages, so
                // middleClassPercent works as a cumulative upper bound. With upper 10 and middle
                // 40, rolls below 10 are upper class, rolls from 10 to 40 are middle class (30%),
                // and the remaining 60% are lower class.
                if (rand < routeStats.upperClassPercent) {
                    List<String> upperClassPedestrians = getPedestriansByPropertyLevel().get(PropertyType.PropertyLevel.UPPERCLASS);
                    pedestrianType = new RandomPicker<String>().randomItem(upperClassPedestrians);
                } else if (rand < routeStats.middleClassPercent) {
                    List<String> middleClassPedestrians = getPedestriansByPropertyLevel().get(PropertyType.PropertyLevel.MIDDLECLASS);
                    pedestrianType = new RandomPicker<String>().randomItem(middleClassPedestrians);
                } else {
                    List<String> lowerClassPedestrians = getPedestriansByPropertyLevel().get(PropertyType.PropertyLevel.LOWERCLASS);
                    pedestrianType = new RandomPicker<String>().randomItem(lowerClassPedestrians);
                }
                pedestrian = Pedestrian.create(pedestrianType, route, walkPedestrianRoute, parkingSpot, this);
                pedestrian.updateNearby(this);
            }
        }
        return pedestrian;
    }

    public boolean shouldAddPolice(Route route) {
        PedestrianRouteStats routeStats = getPedestrianRouteStats(route.getPedestrianRouteId());
        // Upper-class share weighs three times the middle-class share. For example, middle 40 and
        // upper 10 gives 40 + 30 = 70, which falls in the 0.25 band.
        int rstatsIndexer = Math.round(routeStats.middleClassPercent) + Math.round(routeStats.upperClassPercent) * 3;
        double probability;
        if (rstatsIndexer == 0) {
            // A negative probability can never be met by Math.random(), which is at least 0.
            // Routes with no middle or upper class therefore never get police.
            probability = -1;
        } else if (rstatsIndexer <= 25) {
            probability = 0.10;
        } else if (rstatsIndexer > 25 && rstatsIndexer <= 50) {
            probability = 0.20;
        } else if (rstatsIndexer > 50 && rstatsIndexer <= 100) {
            probability = 0.25;
        } else if (rstatsIndexer > 100 && rstatsIndexer <= 150) {
            probability = 0.35;
        } else if (rstatsIndexer > 150 && rstatsIndexer <= 200) {
            probability = 0.5;
        } else if (rstatsIndexer > 200 && rstatsIndexer <= 250) {
            probability = 0.70;
        } else {
            probability = 0.85;
        }
        Log.info("Probability of adding police to route [" + route + "] = " + 100.0 * probability + "%, route property score = " + rstatsIndexer);
        Log.info("Route stats object = [" + routeStats + "], middle percent = " + routeStats.middleClassPercent + ", upper percent = " + routeStats.upperClassPercent);
        double randomValue = Math.random();
        return randomValue <= probability;
    }

    public void addAi(AI ai) {
        // Copy-on-write: a new unmodifiable list is built and swapped in, so code already
        // iterating the old list keeps a stable snapshot.
        List<AI> list = new ArrayList<AI>(sectorData.ais);
        list.add(ai);
        sectorData.ais = Collections.unmodifiableList(list);
    }

    public Map<Long, RemotePlayerAbstract> getRemotePlayers() {
        return remotePlayers;
    }

    public void addAis(Collection<? extends AI> collection) {
        List<AI> list = new ArrayList<AI>(sectorData.ais);
        list.addAll(collection);
        sectorData.ais = Collections.unmodifiableList(list);
    }

    public Gangster[] getGangstersOfGang(EnemyGangInstance gangInstance, boolean includeAll) {
        List<Gangster> gangsters = new ArrayList<Gangster>();
        for (AI ai : getAis()) {
            if (ai instanceof Gangster) {
                Gangster gangster = (Gangster) ai;
                // The gang must match. Unless includeAll is set, only gangsters that have reached
                // their home location are returned.
                if (gangInstance.equals(gangster.getEnemyGangInstance()) &&
                        (includeAll || gangster.isAggressive())) {
                    gangsters.add(gangster);
                }
            }
        }
        return gangsters.toArray(new Gangster[gangsters.size()]);
    }

    /*
     * Updates the territories of the given gangs, then the city heat, and calls onReady when all are done.
     */
    public void updateGangs(final Collection<EnemyGangInstance> gangsToUpdate, final Callback onReady, final boolean dontRunAsTask) {
        final Callback updateCompleted = new Callback() {
            int complete;

            @Override
            public void perform() {
                // Each territory calls back once when its update is done. City heat is updated
                // only after the last gang reports, and onReady runs only after that.
                if (++complete >= gangsToUpdate.size()) {
                    if (cityHeat != null) {
                        cityHeat.rebuild(new Callback() {
                            @Override
                            public void perform() {
                                if (onReady != null) {
                                    onReady.perform();
                                }
                            }
                        }, dontRunAsTask);
                    } else {
                        if (onReady != null) {
                            onReady.perform();
                        }
                    }
                }
            }
        };
        if (!gangsToUpdate.isEmpty()) {
            for (EnemyGangInstance enemyGang : gangsToUpdate) {
                enemyGang.getTerritory().rebuild(updateCompleted, dontRunAsTask);
            }
        } else {
            // With no gangs there are no territory callbacks, so completion is triggered directly.
            // ++complete gives 1, which is at least 0, so the city heat update and onReady still
            // run.
            updateCompleted.perform();
        }
    }

    public void addDeformation(Deformation2 deformation, final Callback onDrawingFinished) {
        if (isOutsideBounds(deformation.getX(), deformation.getY(), deformation.getWidth(), deformation.getHeight())) {
            Log.warn("Trying to add deformation outside accessible area at " + deformation.getPositionRectangle(false) + ", skipping, deformation = [" + deformation + "]");
            return;
        }
        synchronized (sectorData.lockDeformations) {
            for (Deformation2 deformation2 : sectorData.deformations) {
                if (deformation2.getWidth() == deformation.getWidth() && deformation2.getHeight() == deformation.getHeight()) {
                    if (!deformation2.isAllowOverlappingOfSameType() &&
                            Rectangle.overlaps(deformation2.getX(), deformation2.getY(), deformation2.getWidth(), deformation2.getHeight(),
                                    deformation.getX(), deformation.getY(), deformation.getWidth(), deformation.getHeight())) {
                        // A new deformation of the same size that overlaps an existing one is
                        // dropped, unless the existing one allows overlapping. In that case
                        // onDrawingFinished is never called, and neither is it on the early return
                        // above.
                        return;
                    }
                }
            }
        }

        // An expiry of 0 means none was set. It then defaults to 300000 ms after the current
        // platform time.
        if (deformation.getExpiryTimestampMS() == 0) {
            deformation.setExpiryTimestampMS(PrivabexEngineCoreLoader.getPlatform().currentTimeMillis() + 300000);
        }
        synchronized (sectorData.lockDeformations) {
            sectorData.deformations.add(deformation);
        }

        try {
            Rectangle rect = deformation.getPositionRectangle(true);
            loadSections(rect, onDrawingFinished, deformation, null, null, null, null);
        } catch (Exception ex) {
            // Redraw failures are rethrown with the deformation's position and details attached.
            throw new RuntimeException("Error adding deformation at " + deformation.getPositionRectangle(false) + ", deformation = [" + deformation + "]", ex);
        }
    }

    public String generateGangName(int gangX, int gangY) {
        MapArea.NeighborhoodArea neighborhoodAreaFound = null;
        for (MapArea.NeighborhoodArea neighborhoodArea : sectorData.metadataObjects.neighborhoods) {
            if (neighborhoodArea.getShape().containsPoint(gangX, gangY)) {
                neighborhoodAreaFound = neighborhoodArea;
                break;
            }
        }
        if (neighborhoodAreaFound == null) {
            // A gang name can only be generated for a position inside some neighborhood area.
            throw new IllegalStateException("No neighborhood area found for position " + gangX + "/" + gangY);
        }
        int neighborhoodCentreX = neighborhoodAreaFound.getX3() + neighborhoodAreaFound.getWidth2() / 2;
        int neighborhoodCentreY = neighborhoodAreaFound.getY3() + neighborhoodAreaFound.getHeight2() / 2;
        int xDiff = Math.abs(gangX - neighborhoodCentreX);
        int yDiff = Math.abs(gangY - neighborhoodCentreY);
        Orientation neighborhoodSide;
        // The axis with the larger offset from the neighborhood centre decides the side, and ties
        // go to north or south. With the centre at (100,100), a gang at (130,90) has xDiff 30 and
        // yDiff 10, so it is on the EAST side.
        if (xDiff > yDiff) {
            if (gangX < neighborhoodCentreX) {
                neighborhoodSide = Orientation.WEST;
            } else {
                neighborhoodSide = Orientation.EAST;
            }
        } else {
            if (gangY < neighborhoodCentreY) {
                neighborhoodSide = Orientation.NORTH;
            } else {
                neighborhoodSide = Orientation.SOUTH;
            }
        }
        // Gangs are counted by whether their hideout position lies inside this neighborhood's
        // shape.
        int numGangsInNeighborhood = 0;
        for (EnemyGang enemyGang : humanPlayer.getProfile().getMapState().getGangs()) {
            if (neighborhoodAreaFound.getShape().containsPoint(enemyGang.getBoss().getPosition().getRoundedX(), enemyGang.getBoss().getPosition().getRoundedY())) {
                numGangsInNeighborhood++;
            }
        }
        String neighborhoodName = null;
        for (Neighborhood neighborhood : humanPlayer.getProfile().getMapState().getNeighborhoods()) {
            if (neighborhood.getNeighborhoodNumber() == neighborhoodAreaFound.getNeighborhoodId()) {
                neighborhoodName = neighborhood.getName();
                break;
            }
        }
        if (neighborhoodName == null) {
            throw new IllegalStateException("No neighborhood entity found for ID '" + neighborhoodAreaFound.getNeighborhoodId() + "'");
        }
        Log.info("New gang is in " + neighborhoodName + " neighborhood (" + neighborhoodSide + " side), " + numGangsInNeighborhood + " existing gang(s) in area");
        boolean repeatedNeighborhoodNames = true;
        String gangName = null;
        do {
            gangName = "";
            // A side prefix is only possible when the neighborhood already has gangs, and then
            // only half the time. In 15% of those cases "side" is appended, giving for example
            // "Eastside " plus the neighborhood name.
            if (numGangsInNeighborhood > 0 && Math.random() > 0.50) {
                String side = neighborhoodSide.toString();
                side = TextUtils.capitalize(side.toLowerCase(Locale.ENGLISH));
                gangName += side + (Math.random() > 0.85f ? "side" : "") + " ";
            }
            gangName += neighborhoodName;
            // The name is decorated with random words before the uniqueness check, so it is compared
            // against existing gang names in decorated form. The loop draws again until no existing gang
            // has the same name.
            gangName = NameGenerator.decorate(gangName);
            repeatedNeighborhoodNames = false;
            for (EnemyGang enemyGang : humanPlayer.getProfile().getMapState().getGangs()) {
                if (enemyGang.getName().equals(gangName)) {
                    repeatedNeighborhoodNames = true;
                    break;
                }
            }
        }
        while (repeatedNeighborhoodNames);
        Log.info("New gang name = " + gangName);
        return gangName;
    }

    /**
     * Update territories for this sector based on information provided in a multiplayer session
     */
    public void updateTerritories(CometMessagePlayer.UpdateTerritory message) {
        // Without shape points the player's territory is left unchanged.
        if (message.getCurrentTerritoryShapePoints() != null) {
            multiplayerSession.setTerritory(new PolygonTerritory(message.getCurrentTerritoryShapePoints(), null));
        }
        // Only replace enemy gangs etc. if enemy gang info is provided by the message
        if (message.getEnemyGangs() != null) {
            Map<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory> remoteGangTerritories = new HashMap<CometMessagePlayer.RemoteEnemyGangInfo, PolygonTerritory>();
            for (CometMessagePlayer.RemoteEnemyGangInfo gangInfo : message.getEnemyGangs()) {
                PolygonTerritory gangTerritory = new PolygonTerritory(gangInfo.currentTerritoryShapePoints, gangInfo);
                remoteGangTerritories.put(gangInfo, gangTerritory);
            }
            // The enemy gang territories are replaced as a whole by those in the message. Gangs
            // absent from the message are not kept.
            multiplayerSession.setGangTerritories(remoteGangTerritories);
        }
    }

    void addRestriction(MapRestriction mapRestriction) {
        Rectangle mapBounds = new Rectangle(this.getMapMinX(), this.getMapMinY(), (this.getMapMaxX() - this.getMapMinX()), (this.getMapMaxY() - this.getMapMinY()));
        // The restriction's bounding box must lie fully inside the map's min/max extent, or
        // nothing is added.
        if (!mapBounds.containsRectangle(mapRestriction.getShape().getBounds())) {
            throw new IllegalArgumentException("Cannot add map restriction with shape outside the defined map total area" +
                    ", map = [" + mapBounds + "]" +
                    ", restriction = [" + mapRestriction.getShape().getBounds() + "]"
            );
        }
        this.getMapRestrictions().add(mapRestriction);
    }

    /**
     * Territories may overlap, so several gangs can be returned for one point. The list is empty
     * if no territory contains it.
     */
    public List<EnemyGangInstance> getGangsAt(int x, int y) {
        List<EnemyGangInstance> gangInstances = new ArrayList<EnemyGangInstance>();
        for (EnemyGangInstance enemyGangInstance : this.enemyGangs) {
            if (enemyGangInstance.getTerritory().containsPoint(x, y)) {
                gangInstances.add(enemyGangInstance);
            }
        }
        return gangInstances;
    }

    public void upgradeProperty(final Property property, final Callback onComplete) {
        Log.info("Upgrading property [" + property + "] on map plots [" + findPlotsForProperty(property) + "]");
        // The current instance and its icon holders are removed before the type changes, so
        // nothing for the old type stays on the map.
        removeProperty(property);
        final List<PropertyIconHolder> iconList = sectorData.propertyIconHolders;
        if (iconList != null) {
            Iterator<PropertyIconHolder> it = iconList.iterator();
            while (it.hasNext()) {
                Property prop = it.next().propertyInstance.getProperty();
                if (prop.equals(property)) {
                    it.remove();
                }
            }
        }
        // The old metadata and image area must be captured before the type changes, because
        // getPropertyMetadata depends on the property's type.
        final PropertyMetadata oldPropertyMetadata = getPropertyMetadata(property);
        Rectangle oldElevatedImageArea = new Rectangle(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(),
                oldPropertyMetadata.imagearea.getWidth(),
                oldPropertyMetadata.imagearea.getHeight());

        Log.info("Metadata for old property = " + oldPropertyMetadata);
        property.setType(property.getType().getNextLevelType());
        if (property.getOwnership() != null) {
            property.getOwnership().setLastCollection(System.currentTimeMillis());
        }
        PropertyMetadata newMetadata = getPropertyMetadata(property);
        Log.info("Metadata for new property = " + newMetadata);
        // The location is shifted by the footprint difference so that the footprint stays on the
        // same map spot. If the old footprint x is 10 and the new one is 4, the location moves by
        // +6.
        property.getPositionImageArea().translate(
                oldPropertyMetadata.footprint.getMinX2() - newMetadata.footprint.getMinX2(),
                oldPropertyMetadata.footprint.getMinY2() - newMetadata.footprint.getMinY2());

        // Nullify map caches since property has upgraded
        if (property.getType().getPedestriansPerMinute() > 0) {
            Log.info("Property upgraded, flushing pedestrian route stats cache and adding pedestrian sprites");
            // Route stats are cleared so they are recomputed with the upgraded residential
            // property. Commercial properties leave them as they are.
            sectorData.pedestrianRouteStats = null;
        }

        // A temporary instance is shown while assets load. It must still be removable afterwards,
        // or the upgrade fails with an exception.
        final PropertyInstance tempInstance = addPropertyInstance(property, true);
        MapScreen.getInstance().runAfterLoad(new Callback() {
            @Override
            public void perform() {
                if (!removeProperty(property)) {
                    throw new IllegalStateException("Could not remove temporary property instance during upgrade [" + tempInstance + "]");
                }
                final PropertyInstance newInstance = addPropertyInstance(property, false);
                if (sectorData.propertyIconHolders != null) {
                    addPropertyIconHolders(newInstance);
                }
                int minX = Math.min(newInstance.getAdjustedImageBounds().getMinX2(), oldElevatedImageArea.getMinX2());
                int minY = Math.min(newInstance.getAdjustedImageBounds().getMinY2(), oldElevatedImageArea.getMinY2());
                int maxX = Math.max(
                        newInstance.getAdjustedImageBounds().getMinX2() + newInstance.getAdjustedImageBounds().getWidth(),
                        oldElevatedImageArea.getMinX2() + oldElevatedImageArea.getWidth());
                int maxY = Math.max(
                        newInstance.getAdjustedImageBounds().getMinY2() + newInstance.getAdjustedImageBounds().getHeight(),
                        oldElevatedImageArea.getMinY2() + oldElevatedImageArea.getHeight());
                // The redraw covers the union of the old and new image areas so that pixels of a
                // larger old image are cleared too. Old (0,0,100,80) and new (-10,0,90,120) give
                // (-10,0,110,120).
                Rectangle redrawArea = new Rectangle(minX, minY, maxX - minX, maxY - minY);
                loadSections(redrawArea, new Callback() {
                    @Override
                    public void perform() {
                        Log.info("Rendered property on map [" + property + "]");
                        // No pedestrian is spawned here while a multiplayer connection exists.
                        if (property.getType().getPedestriansPerMinute() > 0 && MultiplayerManager.getInstance().getSessionId() == null) { // don't spawn "fake" pedestrians if connected to a multiplayer server
                            Log.info("Adding pedestrian for upgraded property");
                            // determine the list of possible pedestrians for this property
                            final List<String> candidatePedestrians = getPedestriansByPropertyLevel().get(property.getType().getLevel());
                            String pedestrianType = new RandomPicker<String>().randomItem(candidatePedestrians);
                            Log.info("Adding pedestrian type '" + pedestrianType + "' in front of upgraded property");
                            List<MapArea.Plot> plots = findPlotsForProperty(property);
                            Route candidateRoute = null;
                            Route.WayPoint closestPointToPlayer = null;
                            // Only the first route with a waypoint that can reach a plot edge is
                            // used. Within that route, the reachable waypoint closest to the
                            // player becomes the starting point.
                            for (Route pedestrianRoute : sectorData.metadataObjects.pedestrianRoutes) {
                                for (Route.WayPoint waypoint : pedestrianRoute.getWaypoints()) {
                                    for (MapArea.Plot plot : plots) {
                                        if (canReachPlotEdge(waypoint, plot, false)) {
                                            candidateRoute = pedestrianRoute;
                                            if (closestPointToPlayer == null ||
                                                    GeometryUtil.distance(waypoint.getX(), waypoint.getY(), humanPlayer.getX(), humanPlayer.getY())
                                                            < GeometryUtil.distance(closestPointToPlayer.getX(), closestPointToPlayer.getY(), humanPlayer.getX(), humanPlayer.getY())) {
                                                closestPointToPlayer = waypoint;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (candidateRoute != null) {
                                    break;
                                }
                            }

                            if (candidateRoute != null) {
                                boolean reversedRoute = false;
                                if (Math.random() > 0.5) {
                                    Log.info("Reversing route");
                                    // The reversed list holds the same waypoint objects, so
                                    // closestPointToPlayer is still found when computing
                                    // startIndex. The route keeps its pedestrian route id.
                                    List<Route.WayPoint> reversedWaypoints = new ArrayList<Route.WayPoint>(candidateRoute.getWaypoints());
                                    Collections.reverse(reversedWaypoints);
                                    String routeOldId = candidateRoute.getPedestrianRouteId();
                                    candidateRoute = new Route(reversedWaypoints);
                                    candidateRoute.setPedestrianRouteId(routeOldId);
                                    reversedRoute = true;
                                }
                                candidateRoute.setPedestrianRouteReversed(reversedRoute);
                                Log.info("Route id = " + candidateRoute.getPedestrianRouteId() + ", reversed = " + candidateRoute.getPedestrianRouteReversed());
                                int startIndex = 0;
                                for (Route.WayPoint pedestrianRouteWaypoint : candidateRoute.getWaypoints()) {
                                    if (pedestrianRouteWaypoint.equals(closestPointToPlayer)) {
                                        break;
                                    }
                                    startIndex++;
                                }
                                // The full route is passed along with a walk route that starts at
                                // the waypoint closest to the player.
                                final Pedestrian pedestrian = Pedestrian.create(pedestrianType,
                                        candidateRoute,
                                        new Route(candidateRoute.getWaypoints().subList(startIndex, candidateRoute.getWaypoints().size())), null, MapInstanceAbstract.this);
                                // The pedestrian is placed right away but joins the AI list only
                                // after 2500 ms. It then stands still for another 2500 ms before
                                // walking.
                                pedestrian.updateBehaviour(MapInstanceAbstract.this, true);
                                // Add the pedestrian after a short delay
                                new DelayedTask() {
                                    @Override
                                    public void doRun() {
                                        addAi(pedestrian);
                                        // Pause the route so the pedestrian stands still for a moment
                                        final Route route = pedestrian.getRoute();
                                        route.setPaused(true);
                                        // Continue walking along new route after a short delay
                                        new DelayedTask() {
                                            @Override
                                            public void doRun() {
                                                route.setPaused(false);
                                            }
                                        }.schedule(2500);
                                    }
                                }.schedule(2500);
                            } else {
                                MapScreen.logMessage("Could not add new pedestrian in front of upgraded property [" + property + "], no route found");
                            }
                        }
                        // The events and onComplete run once rendering finishes, whether or not a
                        // pedestrian was added.
                        EventBus.fire(new PropertyUpgradedEvent(newInstance));
                        EventSource.fire(new SpriteEvent(newInstance));
                        if (onComplete != null) {
                            onComplete.perform();
                        }
                    }
                }, null, null, null, null, null);
            }
        });
    }

    /**
     * Adds the vehicle to this map.
     *
     * @param vehicle
     * @return VehicleInstance
     */
    public VehicleInstance addVehicle(final Vehicle vehicle) {
        final VehicleMetaData vmd = this.getMetadata().findVehicleMetadata(vehicle.getType());
        final VehicleInstance vehicleInstance = new VehicleInstance(vehicle, vmd, this);
        // Vehicles are added under lockVehicles. Other access to sectorData.vehicles has to hold
        // the same lock.
        synchronized (sectorData.lockVehicles) {
            this.sectorData.vehicles.add(vehicleInstance);
        }
        return vehicleInstance;
    }

    public List<InitialMapRestriction> getInitialMapRestrictions() {
        return this.sectorData.metadataObjects.initialMapRestrictions;
    }

    public Rectangle getBounds() {
        return this.bounds;
    }

    public List<EnemyGangInstance> getGangsAtPosition(final Position position) {
        return this.getGangsAt(position.getRoundedX(), position.getRoundedY());
    }

    public MapSectorData getSectorData() {
        return this.sectorData;
    }

    public void damageProp(final PropSprite prop) {
        this.loadSections(
            prop.getBoundsWithOffset(),
            null,
            null,
            prop,
            null,
            null,
            null);
    }

    public Set<EnemyGangInstance> getEnemyGangs() {
        return this.enemyGangs;
    }

    public ObstacleGrid getGraph() {
        return this.sectorData.graph;
    }

    public Territory getTerritory() {
        return this.cityHeat;
    }

    public List<privabex.engine.client.player.Enemy> addEnemies(final DealerSpotInstance dsi, final Route dealerSpot, final boolean layDown,
        final EnemyGangInstance ownerGang, final boolean maleOnly) {
        final List<privabex.engine.client.player.Enemy> enemies = this.spawnRoamingEnemies(dsi, dealerSpot, layDown, ownerGang, null, maleOnly);
        if (!enemies.isEmpty()) {
            this.addAis(enemies);
        }
        return enemies;
    }

    /**
     * @param routeId
     * @return the vehicle route with the specified route id
     * @throws IllegalArgumentException if no such route exists on this map
     */
    public Route getVehicleRoute(final String routeId) {
        // Matches on each route's own pedestrian route id rather than the map key, scanning all
        // vehicle routes.
        for (final Route route : this.sectorData.metadataObjects.vehicleRoutes.values()) {
            if (route.getPedestrianRouteId().equals(routeId)) {
                return route;
            }
        }
        throw new IllegalArgumentException("No vehicle route found with route id '" + routeId + "' on map '"
            + this.getMetadata().mapName + "'");
    }

    public void populatePedestrians(final HumanPlayer humanPlayer, final float likelihoodReverse) {
        if (MapScreen.shouldShowTutorial()) {
            return;
        }
        Log.debug("Populating map with random pedestrians");

        final Rectangle footprint = PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.FOOTPRINT;
        final MapQueryAbstract query = createQueryFor(this);
        for (Route route : getPedestrianRoutes()) {
            final String routeId = route.getPedestrianRouteId();
            // Spacing between pedestrians, scaled by the route's traffic where the route has its own stats
            int peopleAsteroidSpacing = 300;
            if (!hasPedestrianRouteId(routeId)) {
                // Example: 8 pedestrians per minute in one direction gives 2.0, so spacing is 300
                // / 2 = 150. A rate of 0 divides to infinity, and the int cast turns that into
                // Integer.MAX_VALUE.
                final float pedsPerMinuteForRoute = this.getPedestrianRouteStats(routeId).getPedestriansPerMinuteOneDirection() / 4.0f;
                peopleAsteroidSpacing = (int) (300 / pedsPerMinuteForRoute);
            }
            // route.getLength() / peopleAsteroidSpacing is integer division, floored to at least 1
            // before dividing by 15. Example: length 4500 at spacing 300 gives 15 / 15 = 1.0.
            final double likelihoodForRoute = Math.max(1, route.getLength() / peopleAsteroidSpacing) / 15.0f;
            // Every route asks for at least two pedestrians, however short it is or however low
            // the random roll.
            final int peopleAsteroidsOnRoute = Math.max(2,
                (int) Math.round(likelihoodForRoute * Math.random()));
            Set<Integer> used = new HashSet<>();
            // Also stops once every waypoint index is used, so a route never gets more pedestrians
            // than it has waypoints.
            for (int asteroidNumber = 0; asteroidNumber < peopleAsteroidsOnRoute && used.size() < route.getWaypoints().size(); asteroidNumber++) {
                int index;
                // Pick an unused waypoint that is not inside an out-of-bounds area
                do {
                    // Rounding maps to 0..size-1, with the first and last index drawn half as
                    // often as the others. The do-while needs at least one unused index outside an
                    // out-of-bounds area.
                    index = (int) Math.round(Math.random() * (route.getWaypoints().size() - 1));
                } while (used.contains(index) || query.isInOutOfBoundsArea(route.getWaypoints().get(index).getX(),
                    route.getWaypoints().get(index).getY(), footprint.getWidth(), footprint.getHeight(), true, null, null));
                // route is reassigned on each pass, so the next pass copies, and possibly
                // reverses, the previous pass's copy. The chosen index and the reversed flag refer
                // to that copy.
                if (Math.random() > 0.5) {
                    List<Route.WayPoint> reversedWayPoints = new ArrayList<>(route.getWaypoints());
                    Collections.reverse(reversedWayPoints);
                    route = new Route(reversedWayPoints);
                    route.setPedestrianRouteReversed(true);
                } else {
                    List<Route.WayPoint> reversedWayPoints = new ArrayList<>(route.getWaypoints());
                    route = new Route(reversedWayPoints);
                    route.setPedestrianRouteReversed(false);
                }
                // routeId was read before the loop, so every copy keeps the original route's id.
                route.setPedestrianRouteId(routeId);

                // The pedestrian starts at the chosen waypoint and follows the rest of the route;
                // the whole route is passed as well.
                final Route tail = new Route(route.getWaypoints().subList(index, route.getWaypoints().size()));
                this.addAi(this.createPedestrianOnFoot(route, tail, humanPlayer, likelihoodReverse));
                used.add(index);
            }
        }
    }

    public List<Route> getVehicleRoutes() {
        return new ArrayList<>(this.sectorData.metadataObjects.vehicleRoutes.values());
    }

    public VehicleInstance spawnVehicle(final Position position, final Orientation orientation) {
        final int initialVehicleIdx = 0;
        // Always uses the first initial vehicle's metadata, so every spawned vehicle has that
        // type. An empty initialVehicles list makes get(0) throw IndexOutOfBoundsException.
        final InitialVehicle intialVehicleDetails = this.sectorData.metadataObjects.initialVehicles.get(initialVehicleIdx);
        final VehicleMetaData vehicleMetaData = this.getMetadata().findVehicleMetadata(intialVehicleDetails.getType());
        return addVehicle(new Vehicle(0L, vehicleMetaData.type, position, orientation, (String) null));
    }

    public boolean hasEnemyGang(final EnemyGangInstance ownerGang) {
        for (final EnemyGangInstance gang : this.enemyGangs) {
            if (gang.equals(ownerGang)) {
                return true;
            }
        }
        return false;
    }

    public void populateVehicles(final HumanPlayer humanPlayer) {
        if (MapScreen.shouldShowTutorial()) {
            return;
        }
        Log.debug("Populating map with random vehicles");
        final List<Route> allVehicleRoutes = getVehicleRoutes();
        int totalRouteLength = 0;
        for (final Route route : allVehicleRoutes) {
            final int length = route.getLength();
            totalRouteLength += length;
        }
        // Integer division, about one vehicle per 50000 units of total route length. Example:
        // 260000 gives 5, and anything under 50000 gives 0.
        int estimateToAddVehicles = (totalRouteLength / 50000);
        int vehicleCounter = 0;
        for (int i = 0; i < allVehicleRoutes.size(); i++) {
            final Route route = allVehicleRoutes.get(i);
            // Spreads the remaining estimate over the remaining routes, weighted by this route's
            // length against the average. Example: estimate 5, 1 already added, 10 routes, i = 2,
            // length 30000 and average 20000: 4 / 8 * 1.5 = 0.75. A total length of 0 yields NaN,
            // so no vehicle is added.
            float likelihood = estimateToAddVehicles - vehicleCounter;
            likelihood /= (allVehicleRoutes.size() - i);
            likelihood *= route.getLength() / ((float) totalRouteLength / (float) allVehicleRoutes.size());
            boolean add = Math.random() < likelihood;
            // Retry with another position until one outside the viewport is found
            while (add) {
                final List<Route.WayPoint> positionWayPoints = new ArrayList<>(route.getWaypoints());
                final boolean reverse = Math.random() > 0.5;
                if (reverse) {
                    Collections.reverse(positionWayPoints);
                }
                // Pick a position along the route
                int distanceAlongPath = (int) (Math.random() * route.getLength());
                int currentPositionX = positionWayPoints.get(0).getX();
                int currentPositionY = positionWayPoints.get(0).getY();
                positionWayPoints.remove(0);
                int distance = 0;
                // Walks the route segment by segment until distanceAlongPath is used up. Example:
                // waypoints (0,0),(100,0),(100,100) with distanceAlongPath 150: the first segment
                // (100) is consumed whole and dropped, then the point lands at (100,50) with
                // (100,100) left in the list.
                do {
                    final int nextDistance = distanceAlongPath - distance;
                    // Needs at least two waypoints on every vehicle route, because the first one
                    // was removed above and index 0 is read here.
                    final Route.WayPoint nextWayPoint = positionWayPoints.get(0);
                    final int fullpathDistance =
                        GeometryUtil.distance(currentPositionX, currentPositionY, nextWayPoint.getX(), nextWayPoint.getY());
                    if (nextDistance < fullpathDistance) {
                        // The position lies on this segment
                        final Position nextPosition = new Position(0, 0);
                        GeometryUtil.setPointFromAngles(currentPositionX, currentPositionY, nextWayPoint.getX(),
                            nextWayPoint.getY(), nextDistance, nextPosition);
                        currentPositionX = nextPosition.getRoundedX();
                        currentPositionY = nextPosition.getRoundedY();
                        distance += nextDistance;
                    } else {
                        // Move on to the next waypoint and drop it from the list
                        currentPositionX = nextWayPoint.getX();
                        currentPositionY = nextWayPoint.getY();
                        distance += fullpathDistance;
                        positionWayPoints.remove(0);
                    }
                } while (distance < distanceAlongPath && !positionWayPoints.isEmpty());
                // Rejects a spawn whose 256 x 256 box around the point overlaps a minimap-sized
                // viewport centred on the human player, so vehicles never appear in view.
                if (Rectangle.overlaps(humanPlayer.getAnchorX() - MiniMap.PANEL_WIDTH / 2, humanPlayer.getAnchorY() - MiniMap.PANEL_HEIGHT / 2,
                    MiniMap.PANEL_WIDTH, MiniMap.PANEL_HEIGHT,
                    currentPositionX - 128,
                    currentPositionY - 128,
                    256, 256)) {
                    Log.debug("Skipping initial roaming vehicle position because it is inside the viewport [" + currentPositionX + "/" + currentPositionY
                        + "]");
                    continue;
                }
                // Puts the spawn point in front of the remaining waypoints, giving
                // [(100,50),(100,100)] in the example above. Line 319 reads index 1, so the walk
                // must leave at least one waypoint; that holds while distanceAlongPath is below
                // the summed segment lengths.
                positionWayPoints.add(0, new Route.WayPoint(currentPositionX, currentPositionY));
                // Create a second route - from the initial vehicle position to the end
                final Route secondHalf = new Route(positionWayPoints);
                secondHalf.setPedestrianRouteId(route.getPedestrianRouteId());
                secondHalf.setPedestrianRouteReversed(reverse);
                final Position position = positionWayPoints.get(0).getPosition();
                final Orientation orientation = Orientation.between(positionWayPoints.get(0).getX(), positionWayPoints.get(0).getY(),
                    positionWayPoints.get(1).getX(), positionWayPoints.get(1).getY(), Orientation.NORTH);
                // The driver gets the full route and the part from the spawn point onwards.
                // vehicleCounter counts only successful spawns, which lowers the likelihood for
                // later routes.
                this.addAi(createPedestrian(route, secondHalf, spawnVehicle(position, orientation), humanPlayer, 1.0f));
                vehicleCounter++;
                add = false;
            }
        }
        Log.debug("Estimate to add = " + estimateToAddVehicles + ", actually added = " + vehicleCounter);
    }

    public boolean isRestrictionActive(final long restrictionId) {
        for (final MapRestriction restriction : this.getMapRestrictions()) {
            if (restriction.getId() == restrictionId && !restriction.isCleared()) {
                return true;
            }
        }
        return false;
    }

    public void addRemotePlayer(final RemotePlayerAbstract player) {
        // Copy-on-write: a new map is built and swapped in whole, so a caller iterating an earlier
        // result of getRemotePlayers keeps a snapshot that this method never mutates.
        final Map<Long, RemotePlayerAbstract> remotePlayers = new HashMap<Long, RemotePlayerAbstract>(this.remotePlayers);
        remotePlayers.put(player.getEntityId(), player);
        this.remotePlayers = Collections.unmodifiableMap(remotePlayers);
        // Check that we have the necessary assets for this player
        final MultiplayerMission multiplayerSession = MultiplayerManager.getInstance().getCurrentSession();
        // Uses the manager's current session, not this map's multiplayerSession field. Nothing is
        // checked or reloaded while the loader is already loading.
        if (multiplayerSession != null && !PrivabexEngineCoreLoader.getInstance().isLoading()) {
            // The added player's sprites and weapon come in through the asset state built from its
            // profile and the mission's map state; the loader skips what is loaded already.
            final List<Profile> profiles = new ArrayList<Profile>();
            // a remote worker has no profile of its own (its boss's came with the boss)
            if (player instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) player).getProfile() != null) {
                profiles.add(((MultiplayerRemotePlayer) player).getProfile());
            }
            Log.info("Loading additional sprite assets during outgoing mission, for character ["
                + player + "]");
            MapScreen.getInstance().applyMapState(profiles, multiplayerSession.getMapState(), null);
        }
    }

    /**
     * Finds the boss and his right hand among the AIs of a map model's map and marks the right
     * hand; again after a sector switch, which builds both anew (regenerate).
     */
    void findStoryCharacters() {
        for (final AI ai : this.getAis()) {
            if (StoryCharacter.PLAYERSBOSS.equals(((Enemy) ai.getCharacter()).getStoryCharacterType())) {
                this.primaryGangster = (Gangster) ai;
            } else if (StoryCharacter.PLAYERSBOSSRIGHTHAND.equals(((Enemy) ai.getCharacter()).getStoryCharacterType())) {
                this.secondaryGangster = (Gangster) ai;
            }
        }
        // Talking to the right hand shows a dialog, and closing it starts the STORY_GO_TO_HQ
        // job: only while no job runs (a running one, kept through a restart or a sector switch,
        // makes QuestController.begin throw).
        if (this.humanPlayer.getProfile().getCurrentJob() != null) {
            return;
        }
        this.secondaryGangster.setMarker(new PlayerMarker(this.secondaryGangster, new Callback() {
            @Override
            public void perform() {
                final NoticeDialog dialog = new NoticeDialog("TODO: Cinematic", false);
                dialog.setOnExit(new Callback() {
                    @Override
                    public void perform() {
                        MapScreen.getInstance().getQuestController().begin(JobType.STORY_GO_TO_HQ);
                    }
                });
                dialog.addToScreen();

            }
        }));
    }

    void initialize(final boolean initializeObjectsAndAISQuickly) {
        final Profile profile = this.humanPlayer.getProfile();
        Log.debug("Initializing map '" + this.getMetadata().mapName + "' (tutorial = " + MapScreen.shouldShowTutorial() + ", outgoing mission = " + this.multiplayerSession + ") for profile [" + profile + "]");

        // Must run first: the boss lookup below iterates getAis, and the handlers use sectorData.
        this.initializeMap(initializeObjectsAndAISQuickly, null);

        // A map model requires quick initialization. Every AI's DTO is cast to Enemy and each
        // match to Gangster. The map must contain a PLAYERSBOSSRIGHTHAND character, or line 389
        // dereferences null. With duplicates, the last match wins. A tutorial's map comes
        // initialized and gets no AIs (initializeMap), so it has neither.
        if (this.metadata.mapModel != null && !this.isInitialized()) {
            if (!initializeObjectsAndAISQuickly) {
                throw new UnsupportedOperationException();
            }
            findStoryCharacters();
        }

        Log.debug("Initialize territories while initializing map instance");
        // cityHeat must exist before the handlers below log or use it.
        this.cityHeat = new ProfileTerritory(this, profile);
        this.updateGangs(this.getEnemyGangs(), null, true);

        // Territory events are only handled outside multiplayer sessions
        if (this.multiplayerSession == null) {
            // Each call to initialize registers these handlers again.
            PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {
                @Override
                public void onPlayerClash(final PlayerClashEvent event) {
                    // Only non-worker Gangsters with a home position count, and only once their
                    // whole group is eliminated or they have none.
                    if (event.getPlayer() instanceof Gangster) {
                        final Gangster player = (Gangster) event.getPlayer();
                        if (player.getCharacter().getPositionHome() != null) {
                            if (!player.isLeaderGangster()) {
                                if (player.getState() == null || player.getState().allDefeated()) {
                                    Log.debug("Enemy dealer(s) dead, updating territory [" + cityHeat + "]");
                                    final EnemyGangInstance ownerGang = player.getEnemyGangInstance();
                                    if (ownerGang != null) {
                                        final Set<AbstractPlayer> dealersToHandle = new HashSet<>();
                                        dealersToHandle.add(player);
                                        if (player.getState() != null) {
                                            dealersToHandle.addAll(player.getState().getPlayers());
                                        }
                                        // If the boss is among the dead, the whole gang is
                                        // removed. Otherwise only the dead leave the gang, and
                                        // each survivor's reached-home timestamp is zeroed and
                                        // then restored.
                                        if (dealersToHandle.contains(ownerGang.getGangster())) {
                                            Log.debug("Boss of gang [" + ownerGang + "] was killed, disbanding gang");
                                            removeEnemyGang(ownerGang);
                                        } else {
                                            for (final AbstractPlayer dealer : dealersToHandle) {
                                                ((Gangster) dealer).clearGang();
                                            }
                                            for (final Gangster dealer2 : ownerGang.getGangsters(false)) {
                                                dealer2.getCharacter().setPositionHomeHeldSeconds(0L);
                                                dealer2.checkRouteStart();
                                            }
                                        }
                                    }
                                    // The save is marked even when the dealer had no gang.
                                    MapScreen.getInstance().markPendingSave();
                                }
                            }
                        }
                    }
                }
            }, false);

            EnemyDealerTookPositionEvent.register(new EnemyDealerTookPositionEvent.EnemyDealerTookPositionEventHandler() {
                @Override
                public void handle(final EnemyDealerTookPositionEvent event) {
                    // Skips dealers whose group is relocating and dealers in a locked area of the
                    // core's current map, which is not necessarily this instance.
                    if (event.getDealer().getState() == null || !event.getDealer().getState().isLocked()) {
                        if (!MapScreen.getInstance().getMap().isOutsideBounds(
                            event.getDealer().getAnchorPosition().getRoundedX(),
                            event.getDealer().getAnchorPosition().getRoundedY(), 1, 1)) {
                            Log.debug("New enemy dealer took up position, updating territory");
                            final List<EnemyGangInstance> list = new ArrayList<>();
                            // A dealer with no gang still triggers an update with an empty list,
                            // so the callback still fires TerritoryUpdatedEvent.
                            if (event.getDealer().getEnemyGangInstance() != null) {
                                list.add(event.getDealer().getEnemyGangInstance());
                            }
                            updateGangs(list,
                                new Callback() {
                                    @Override
                                    public void perform() {
                                        EventBus.fire(new TerritoryUpdatedEvent());
                                        if (event.getDealer().getState() != null) {
                                            event.getDealer().getState().setLocked(true);
                                        }
                                    }
                                }, false);
                        }
                    }
                }
            }, false);

            TerritoryUnlockedEvent.register(new TerritoryUnlockedEvent.TerritoryUnlockedEventHandler() {
                @Override
                public void handle(final TerritoryUnlockedEvent event) {
                    Log.debug("Territory unlocked, updating territory");
                    final List<EnemyGangInstance> list = new ArrayList<>();
                    for (final EnemyGangInstance enemyGang : enemyGangs) {
                        // Only gangs whose territory overlaps the accessible area are updated.
                        if (enemyGang.getTerritory().getBounds().intersects(getAccessibleArea())) {
                            Log.debug("Updating gang [" + enemyGang + "] territory as it overlaps with unlocked area");
                            list.add(enemyGang);
                        }
                    }
                    updateGangs(list,
                        new Callback() {
                            @Override
                            public void perform() {
                                EventBus.fire(new TerritoryUpdatedEvent());
                                for (final AI dealer : getAis()) {
                                    if (dealer instanceof Gangster) {
                                        if (((Gangster) dealer).isAggressive()) {
                                            final EnemyGangInstance nearestGang = ((Gangster) dealer).getEnemyGangInstance();
                                            final boolean inNonUnlockedArea = (nearestGang == null && !event.getTerritory().containsShape(((Gangster) dealer).getBounds()))
                                                || (((Gangster) dealer).getEnemyGangInstance() != null && !event.getTerritory().containsShape(((Gangster) dealer).getEnemyGangInstance().getTerritory().getBounds()));
                                            final boolean inUnlockedArea = (nearestGang == null && getAccessibleArea().containsShape(((Gangster) dealer).getBounds()))
                                                || (((Gangster) dealer).getEnemyGangInstance() != null && getAccessibleArea().containsShape(((Gangster) dealer).getEnemyGangInstance().getTerritory().getBounds()));
                                            // Resets the timestamp only for a dealer, or its
                                            // gang's territory, that was outside the unlocked
                                            // territory but is now inside the accessible area.
                                            if (inNonUnlockedArea && inUnlockedArea) {
                                                Log.debug("Resetting position held timestamp for dealer that was previously not inside accessible area (in gang = "
                                                    + (((Gangster) dealer).getEnemyGangInstance() == null ? "-" : ((Gangster) dealer).getEnemyGangInstance()) + ") [" + ((Gangster) dealer) + "]");
                                                ((Gangster) dealer).checkRouteStart();
                                            }
                                        }
                                    }
                                }
                            }
                        }, false);
                }
            }, false);
        }

        PropertyUpgradedEvent.register(new PropertyUpgradedEvent.PropertyUpgradedEventHandler() {
            @Override
            public void handle(PropertyUpgradedEvent event) {
                Log.debug("Handling property upgraded event");
                applyPropertyUpgrade(event.getProperty().getProperty());
            }
        }, false);

        GameUnpausedEvent.register(new GameUnpausedEvent.GameUnpausedEventHandler() {
            @Override
            public void handle(final GameUnpausedEvent event) {
                // Shift timers by the paused duration
                synchronized (sectorData.lockDeformations) {
                    for (final Deformation2 deformationData : sectorData.deformations) {
                        deformationData.setExpiryTimestampMS((int) (deformationData.getExpiryTimestampMS() + event.getTimestamp()));
                    }
                }
                getHumanPlayer().updateTransactionTimers(event.getTimestamp());
                for (final AI ai : getAis()) {
                    ai.updateTransactionTimers(event.getTimestamp());
                }
                for (final RemotePlayerAbstract remotePlayer : getRemotePlayers().values()) {
                    remotePlayer.updateTransactionTimers(event.getTimestamp());
                }
            }
        }, false);
    }

	/**
	 * Carries the workers and vehicle that travel with the player into another sector. When
	 * present, the vehicle and the workers are taken from here rather than from the saved state,
	 * and no restrictions are created.
	 */
	static class CrossSectorSettings
	{
		List<Gangster> accompanyingWorkers;
		VehicleInstance playerVehicle;
		
		public CrossSectorSettings(List<Gangster> accompanyingWorkers, VehicleInstance playerVehicle)
		{
			this.accompanyingWorkers = accompanyingWorkers;
			this.playerVehicle = playerVehicle;
		}
	}

	{
		enemyGangs = new HashSet<EnemyGangInstance>();
		gangRelationships = new HashMap<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction,Long>>();
		
		lock = new Object();
	}

	/**
	 * Builds the sector. Spots and vehicle routes are derived only before initialization. Vehicles
	 * and AI come from the initial metadata on a first visit, from the saved profile otherwise, or
	 * from the multiplayer session. The pathfinding graph is rebuilt every time.
	 */
	final void initializeMap(boolean firstTime, final CrossSectorSettings crossSectorSettings)
	{
		MapQueryAbstract mapQuery = getMapQuery();
		
		if (!isInitialized())
		{
			pedestrianRouteIds = new ArrayList<String>();
			
			for (Route route : sectorData.metadataObjects.pedestrianRoutes)
			{
				pedestrianRouteIds.add(route.getPedestrianRouteId());
			}
			
			createPedestrianRoutes(sectorData.metadataObjects.pedestrianRoutes, sectorData.metadataObjects.pedestrianGraph,
					new Mapper<InitialProperty, PropertyMetadata>()
							{
								@Override
								public PropertyMetadata perform(InitialProperty ip)
								{
									return getPropertyMetadata(ip.getPropertyType(), ip.getOrientation());
								}
							});
			
			validateRouteWaypoints(sectorData.metadataObjects.pedestrianRoutes);
			
			// The existing spots are copied, then the list is cleared and refilled from the copy.
			// The proximity check below also sees spots generated earlier in this loop, so no two
			// spots come within 300 on both axes.
			List<DealerSpot> drugSpots = new ArrayList<DealerSpot>(sectorData.metadataObjects.dealerSpots);
			
			sectorData.metadataObjects.dealerSpots.clear();
			
			RectangleMutable rect = new RectangleMutable();
			for (Route route : getPedestrianRoutes())
			{
				if (hasPedestrianRouteId(route.getPedestrianRouteId())) continue;
				
				// The first and last waypoints are skipped. A route with fewer than three
				// waypoints gets no generated spots.
				for (int i=1; i<route.getWaypoints().size()-1; i++)
				{
					Route.WayPoint wp = route.getWaypoints().get(i);
					
					List<MapArea> sidewalkAreas = mapQuery.findSidewalkAreas(new Rectangle(wp.getX(), wp.getY(), 1, 1));
					
					if (!sidewalkAreas.isEmpty())
					{
						//First sidewalk found
						MapArea sidewalk = sidewalkAreas.get(0);
						
						boolean tooClose = false;
						
						for (DealerSpot drugSpot : drugSpots)
						{
							if (Math.abs(drugSpot.getPosition().getX()-wp.getX()) < 300 &&
									Math.abs(drugSpot.getPosition().getY()-wp.getY()) < 300)
							{
								tooClose = true;
								break;
							}
						}
						
						if (!tooClose)
						{
							// Grows the sidewalk rectangle by 20 on both sides across its narrow
							// dimension, so a road that touches it overlaps. For example x=100,
							// w=60 becomes x=80, w=100.
							boolean sidewalkIsHorizontal = (sidewalk.getHeight2() > sidewalk.getWidth2());
							
							// Sidewalk shapes must be Rectangle, or this cast throws
							// ClassCastException.
							rect.copyBounds((Rectangle) sidewalk.getShape());
							if (sidewalkIsHorizontal)
							{
								rect.setX(rect.getMinX2()-20);
								rect.setWidth(rect.getWidth()+40);
							}
							else
							{
								rect.setY(rect.getMinY2()-20);
								rect.setHeight(rect.getHeight()+40);
							}
							
							List<MapArea> roadAreas = mapQuery.findRoadAreas(rect);
							
							if (roadAreas.isEmpty())
							{
								Log.warn("No road found adjacent to sidewalk, skipping waypoint for dealer position ["+sidewalk+"]");
								// Skips only this waypoint; the rest of the route is still tried.
								continue;
							}
							
							MapArea road = roadAreas.get(0);
							
							Position pos = new Position(wp.getPosition());
							// This is the sidewalk depth left over once a character's bounds are
							// taken off. The spot is pushed away from the road by a random 0 to
							// half of it, and it faces the road. For example, with an area depth
							// of 80 and a character depth of 30, the offset is 0 to 25.
							int sidewalkDepth = AxisSelector.selectAreaOrigin(sidewalk, sidewalkIsHorizontal)
									-AxisSelector.selectRectangleOrigin(HumanPlayer.bounds6, sidewalkIsHorizontal);
							Orientation orientation;
							if (sidewalkIsHorizontal)
							{
								if (road.getX3() < sidewalk.getX3())
								{
									orientation = Orientation.WEST;
									pos.translate((int) Math.round(Math.random()*(sidewalkDepth/2.0f)), 0);
								}
								else
								{
									orientation = Orientation.EAST;
									pos.translate(-(int) Math.round(Math.random()*(sidewalkDepth/2.0f)), 0);
								}
							}
							else
							{
								if (road.getY3() < sidewalk.getY3())
								{
									orientation = Orientation.NORTH;
									pos.translate(0, (int) Math.round(Math.random()*(sidewalkDepth/2.0f)));
								}
								else
								{
									orientation = Orientation.SOUTH;
									pos.translate(0, -(int)Math.round(Math.random()*(sidewalkDepth/2.0f)));
								}
							}
							
							int elevation = mapQuery.getElevationAbsoluteForPoint(pos.getRoundedX(), pos.getRoundedY());
							
							drugSpots.add(new DealerSpot(pos, elevation, orientation, false));
						}
					}
				}
			}
			
			sectorData.metadataObjects.dealerSpots.addAll(drugSpots);
			
			Log.info(sectorData.metadataObjects.dealerSpots.size()+" dealer spots added");
			
			if (!sectorData.metadataObjects.dealerSpots.isEmpty()) setDrugSpots(sectorData.metadataObjects.dealerSpots);
			
			//Add vehicle routes
			
			for (Route route : sectorData.metadataObjects.vehicleRoutes.values())
			{
				// Only ids of vehicle routes already present are recorded here. The routes built
				// in the loop below are added afterwards.
				pedestrianRouteIds.add(route.getPedestrianRouteId());
			}
			
			for (final RouteGraphRoute routeGraphRoute : sectorData.metadataObjects.vehicleGraph.getGraphRoutes())
			{
				final List<Route.WayPoint> waypoints = new ArrayList<Route.WayPoint>();
				final ValueHolder<Route.WayPoint> hwp = new ValueHolder<Route.WayPoint>();
				final List<Route.WayPoint> wpsReverse = new ArrayList<Route.WayPoint>();
				final ValueHolder<Route.WayPoint> hwpReverse = new ValueHolder<Route.WayPoint>();
				routeGraphRoute.forEachNode(new CallbackParam<RouteGraphNode>()
				{
					RouteGraphNode n1;
					RouteGraphNode n2;
					
					// Offsets a node by 60 on the x axis and 45 on the y axis. The direction picks
					// which side each offset goes to, so a route and its reverse end up on
					// different lanes. reverse flips the offset along the axis of travel, which
					// moves a corner waypoint to the other side of the corner.
					private Route.WayPoint createWaypoint(RouteGraphNode n1, Orientation orientation, boolean reverse)
					{
						if (orientation.equals(Orientation.EAST))
						{
							return new Route.WayPoint(n1.getX()+(reverse?1:-1)*60, n1.getY()+45);
						}
						else if (orientation.equals(Orientation.NORTH))
						{
							return new Route.WayPoint(n1.getX()+60, n1.getY()-(reverse?1:-1)*45);
						}
						else if (orientation.equals(Orientation.SOUTH))
						{
							return new Route.WayPoint(n1.getX()-60, n1.getY()+(reverse?1:-1)*45);
						}
						else if (orientation.equals(Orientation.WEST))
						{
							return new Route.WayPoint(n1.getX()-(reverse?1:-1)*60, n1.getY()-45);
						}
						else
						{
							throw new UnsupportedOperationException("Unsupported orientation "+orientation);
						}
					}
					
					@Override
					public void perform(RouteGraphNode n3)
					{
						// n2, n1 and n3 slide over the graph nodes as oldest, middle and newest.
						// Nothing is produced until three nodes have been seen, so a graph route
						// needs at least three nodes to fill waypoints and hwp.
						if (n1 != null && n2 != null)
						{
							Orientation toN1  = Orientation.between(n2.getX(), n2.getY(), n1.getX(), n1.getY(), null);
							Orientation fromN3 = Orientation.between(n3.getX(), n3.getY(), n1.getX(), n1.getY(), null);
							
							boolean n1Special = false;
							boolean n3Special = false;

							if (waypoints.isEmpty())
							{
								waypoints.add(createWaypoint(n2, toN1, false));
								wpsReverse.add(createWaypoint(n2, toN1.rotate(4), false));
							}
							
							// Only straight runs (0) and right-angle turns (90 or 270) are
							// accepted, and the test is exact double equality. Routes must
							// therefore be axis-aligned with square corners. A U-turn, a diagonal
							// or any rounding in the angle throws and stops the whole map
							// initialization.
							double turnAngle = GeometryUtil.normalizeDegrees(GeometryUtil.angleBetween(n1.getPosition(), n2.getPosition())-GeometryUtil.angleBetween(n3.getPosition(), n1.getPosition()));
							
							if (turnAngle == 270.0)
							{
								n1Special = false;
								n3Special = true;
							}
							else if (turnAngle == 90.0)
							{
								n1Special = true;
								n3Special = false;
							}
							else if (turnAngle == 0.0)
							{
								n1Special = false;
								n3Special = false;
							}
							else
							{
								throw new RuntimeException("Unexpected angle ("+turnAngle+") between three points of vehicle route ["+n2.getPosition()+"], ["+n1.getPosition()+"], ["+n3.getPosition()+"]");
							}
							
							// At a 90 turn the middle waypoint of the forward route is shifted. At
							// a 270 turn the matching waypoint of the reverse route is shifted
							// instead. The reverse list is built by inserting at the front, so it
							// ends up in opposite order.
							waypoints.add(createWaypoint(n1, toN1, n1Special));
							wpsReverse.add(0, createWaypoint(n1, fromN3, n3Special));
							
							// Overwritten on every step, so after the traversal only the last
							// node's waypoints remain. They are then appended to close both
							// routes.
							hwp.value = createWaypoint(n3, Orientation.between(n1.getX(), n1.getY(), n3.getX(), n3.getY(), null), false);
							hwpReverse.value = createWaypoint(n3, Orientation.between(n3.getX(), n3.getY(), n1.getX(), n1.getY(), null), false);
						}
						
						n2 = n1;
						n1 = n3;
						
					}
				});
				
				waypoints.add(hwp.value);
				
				// The id is "first -> last" position. Map.put replaces an entry, so two graph
				// routes with the same endpoints keep only the later one.
				String routeId = waypoints.get(0).getPosition().toString()+" -> "+waypoints.get(waypoints.size()-1).getPosition().toString();
				Route route = new Route(waypoints);
				route.setPedestrianRouteId(routeId);
				
				sectorData.metadataObjects.vehicleRoutes.put(routeId, route);
				
				
				wpsReverse.add(0, hwpReverse.value);
				
				String routeIdReverse = wpsReverse.get(0).getPosition().toString()+" -> "+wpsReverse.get(wpsReverse.size()-1).getPosition().toString();
				Route routeReverse = new Route(wpsReverse);
				routeReverse.setPedestrianRouteId(routeIdReverse);
				
				sectorData.metadataObjects.vehicleRoutes.put(routeIdReverse, routeReverse);
			}
		}
		
		Profile profile = humanPlayer.getProfile(); 
		
		// Initial vehicles are placed on a first visit, or when the saved state holds none. Each
		// one is also written into the map state.
		if (firstTime || profile.getMapState().getVehicles().isEmpty())
		{
			Log.info("Adding initial vehicles for new map");
			for (InitialVehicle iv : sectorData.metadataObjects.initialVehicles)
			{
				VehicleMetaData vmd = getMetadata().findVehicleMetadata(iv.getType());
				
				Shape oobArea = vmd.outOfBounds.get(iv.getOrientation());

				// The stored position is where the out-of-bounds area begins, so the shape offset
				// is taken off. For example, (500, 300) with the shape at (20, 40) places the
				// vehicle at (480, 260).
				Position p = new Position(iv.getPositionBody().getX()-oobArea.getMaxX(), iv.getPositionBody().getY()-oobArea.getMaxY());
				
				Vehicle v = new Vehicle(0, iv.getType(), p, iv.getOrientation(), iv.getColorRGB());
				
				profile.getMapState().getVehicles().add(v);
				
				sectorData.vehicles.add(new VehicleInstance(v, vmd, this));
				
				Log.info("Added initial vehicle ["+iv+"]");
			}
		}
		
		if (!firstTime)
		{
			if (multiplayerSession == null)
			{
				for (Vehicle v : profile.getMapState().getVehicles())
				{
					// The vehicle the player arrives in is skipped here. The existing instance is
					// added after this block instead.
					if (crossSectorSettings != null && crossSectorSettings.playerVehicle != null
							&& v.getId() == crossSectorSettings.playerVehicle.getVehicleEntity().getId()) continue;
					
					VehicleInstance vi = new VehicleInstance(v, getMetadata().findVehicleMetadata(v.getType()), this);
					
					// Vehicles the profile does not own are restored to full health and no body
					// damage on each load. Owned ones are only unlocked.
					if (!profile.getCars().contains(v))
					{
						v.setHealth(v.getType().getStats().maxHealth);
						v.setDamageFront(VehicleBodyDamageLevel.NONE);
						v.setDamageRear(VehicleBodyDamageLevel.NONE);
						v.setDamageLeft(VehicleBodyDamageLevel.NONE);
						v.setDamageRight(VehicleBodyDamageLevel.NONE);
					}
					
					if (profile.getCars().contains(v))
					{
						vi.setInitialized(false);
					}
					
					Log.info("Adding vehicle from existing map state ["+vi+"]");
					
					sectorData.vehicles.add(vi);
				}
			}
			else
			{
				for (Vehicle v : multiplayerSession.getMapState().getVehicles())
				{
					sectorData.vehicles.add(new VehicleInstance(v, getMetadata().findVehicleMetadata(v.getType()), this));
				}
			}
		}
		
		if (crossSectorSettings != null && crossSectorSettings.playerVehicle != null)
		{
			sectorData.vehicles.add(crossSectorSettings.playerVehicle);
		}
		
		// the vehicles parked on a vehicle property's parking slots are that property's vehicles
		parkVehicles(sectorData.vehicles);
		
		// This setting unlocks every vehicle on the map, including the one brought from the
		// previous sector.
		if (PrivabexEngineCoreLoader.getConfig().initialVehiclesUnlocked)
		{
			Log.warn("Unlocking initial vehicles");
			for (VehicleInstance vi : sectorData.vehicles)
			{
				vi.setInitialized(false);
			}
		}
		
		Log.info(sectorData.vehicles.size()+" vehicle(s) on map, "+profile.getMapState().getVehicles().size()+" in map state");
		
		// On the peaceful map everything below is skipped: the sprite table, AI placement, cement
		// terrain and damagable areas.
		if (!getMetadata().mapName.equals(GameConstants.PEACEFUL_MAP_NAME))
		{
		
			// This table is rewritten on every call. Every weapon that can be drawn for an enemy,
			// including MACHINEGUN and SHOTGUN for leaders, needs at least one sprite here.
			// Otherwise the lookup by weapon finds no list.
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy01", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy02d", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy03a", Arrays.asList(WeaponType.GUN, WeaponType.MACHINEGUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy04d", Arrays.asList(WeaponType.GUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy05", Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN));
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy05b", Arrays.asList(WeaponType.GUN, WeaponType.SHOTGUN));
			// the player's boss on a map model's map (MetadataGenerator), registered with the others
			sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.put("enemy05a", Arrays.asList(WeaponType.GUN));
			PrivabexEngineCoreLoader.getImageManager().addMapDependentImages(getMetadata(), sectorData);
			
			if (!isInitialized())
			{
				if (multiplayerSession == null)
				{
					MapState mapState = profile.getMapState();
					
					if (firstTime)
					{
						Log.info("Populating new map state with initial AI positions");
						
						List<Gangster> gangsters = new ArrayList<Gangster>();
						Map<String, List<Gangster>> initialGangsters = new HashMap<String, List<Gangster>>();
						Map<String, Gangster> bossesMap = new HashMap<String, Gangster>();
						
						Map<Integer, List<Enemy>> dtoGroups = new HashMap<Integer, List<Enemy>>();
						
						List<WeaponType> availableWeapons = Arrays.asList(WeaponType.getAll());
						
						Map<WeaponType, List<String>> availableSpritesForWeapons = new HashMap<WeaponType, List<String>>();
						for (Map.Entry<String, List<WeaponType>> e : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet())
						{
							for (WeaponType w : e.getValue())
							{
								List<String> l = availableSpritesForWeapons.get(w);
								if (l == null)
								{
									l = new ArrayList<String>();
									availableSpritesForWeapons.put(w, l);
								}
								l.add(e.getKey());
							}
						}
						
						for (MapArea.NeighborhoodArea neighborhood : sectorData.metadataObjects.neighborhoods)
						{
							Log.info("Adding initial gang for neighborhood ["+neighborhood+"]");
							
							// A neighborhood that already holds any hand-placed initial enemy gets
							// no generated gang.
							boolean legacyArea = false;
							for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
							{
								if (neighborhood.getShape().containsPoint(ie.getPosition().getRoundedX(), ie.getPosition().getRoundedY()))
								{
									legacyArea = true;
									break;
								}
							}
							
							if (legacyArea)
							{
								Log.info("Neighborhood is a legacy area, skipping gang creation");
								continue;
							}
							
							List<DealerSpotInstance> dealerSpots = mapQuery.getDrugSpots(neighborhood.getShape());
							
							if (dealerSpots.isEmpty())
							{
								Log.warn("No spots found for neighborhood");
								continue;
							}
							
							List<DealerSpotInstance> remainingDealerSpots = new ArrayList<DealerSpotInstance>(dealerSpots);
							List<DealerSpotInstance> selectedDealerSpots = new ArrayList<DealerSpotInstance>();
							
							String gangKey = Math.random()+"";
							
							List<Gangster> gangMembers = new ArrayList<Gangster>();
							initialGangsters.put(gangKey, gangMembers);
							
							// Asks for 2 to 5 spots. Math.round(random*3) yields 0 to 3, and the
							// end values 0 and 3 are half as likely as 1 and 2.
							int specifiedNumberOfSpots = ((int)Math.round(Math.random()*3))+2;
							
							while (selectedDealerSpots.size() < specifiedNumberOfSpots && !remainingDealerSpots.isEmpty())
							{
								DealerSpotInstance ds = RandomPicker.randomOf(remainingDealerSpots);
								
								boolean candidateSpotOk = true;
								
								// A candidate must be at least 700 from every spot already chosen,
								// and its nearest chosen spot must be no farther than 1200. The
								// gang stays spread out but connected.
								if (!selectedDealerSpots.isEmpty())
								{
									int distanceToClosestSpot = Integer.MAX_VALUE;
									
									for (DealerSpot dsOther : selectedDealerSpots)
									{
										int distance = GeometryUtil.distanceBetween(ds.getPosition(), dsOther.getPosition());
										
										if (distance < 700)
										{
											candidateSpotOk = false;
											break;
										}
										
										distanceToClosestSpot = Math.min(distance, distanceToClosestSpot);
									}
									
									if (distanceToClosestSpot > 1200) candidateSpotOk = false;
								}

								// Each pass either rejects one spot or accepts one. Accepting
								// refills the pool with all spots not yet chosen, so earlier
								// rejects are tried again against the larger set. The loop ends
								// once the target is met or the pool runs out.
								remainingDealerSpots.remove(ds);
								
								if (candidateSpotOk)
								{
									selectedDealerSpots.add(ds);
									
									remainingDealerSpots.clear();
									remainingDealerSpots.addAll(dealerSpots);
									remainingDealerSpots.removeAll(selectedDealerSpots);
								}
							}
							
							// A gang needs at least two spots. Failing that throws, and the map is
							// not initialized.
							if (selectedDealerSpots.size()<2)
							{
								throw new IllegalStateException("Could not find enough gang dealer spots for neighborhood ["+neighborhood+"]");
							}
							
							Log.info("Found "+selectedDealerSpots.size()+" gang dealer spots (wanted "+specifiedNumberOfSpots+")");
							
							// After the shuffle, index 0 becomes the leading group: 3 to 4
							// members, each with a machine gun (33%) or a shotgun. Other groups
							// have 1 to 4 members with any enemy weapon.
							new RandomPicker<DealerSpotInstance>().shuffle(selectedDealerSpots);
							
							for (int i=0; i<selectedDealerSpots.size(); i++)
							{
								boolean isLeader = (i==0);
								
								DealerSpotInstance ds = selectedDealerSpots.get(i);
								
								// round(random*1) adds 0 or 1 and round(random*3) adds 0 to 3, so
								// the sizes are 3 to 4 or 1 to 4.
								int groupSize = isLeader?
										(int)(3+Math.round(Math.random()*1)):
										(int)(1+Math.round(Math.random()*3));
								
								PlayerGroup cs = (groupSize == 1)?null:new PlayerGroup();
								// A lone member gets no shared PlayerGroup and uses only the
								// spot itself. Larger groups put the spot first, ahead of the
								// extra positions.
								List<Position> npPositions = (groupSize == 1)?new ArrayList<Position>():findSecondaryEnemyPositions(ds, mapQuery);
								
								npPositions.add(0, ds.getPosition());
								
								for (int j=0; j<groupSize; j++)
								{
									boolean isLeaderOfGroup = (j==0);
									
									WeaponType weapon;
									if (isLeader)
									{
										if (Math.random() < 0.33)
										{
											weapon = WeaponType.MACHINEGUN;
										}
										else
										{
											weapon = WeaponType.SHOTGUN;
										}
									}
									else
									{
										weapon = RandomPicker.randomOf(availableWeapons);
									}
									
									int health;
									int weaponHealth;
									
									if (isLeader)
									{
										// Leaders start at 75 to 90 health and others at 65 to 90.
										// The weapon then costs 25 for a machine gun or 20 for a
										// shotgun. For example, a leader at 80 with a machine gun
										// ends at 55.
										health = (int) (75+Math.random()*15);
										
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
									}
									else
									{
										health = (int) (65+Math.random()*25);
										
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
									}
									
									health -= weaponHealth;
									
									String initialEnemySprite = RandomPicker.randomOf(availableSpritesForWeapons.get(weapon));
									
									// The modulo wraps when there are fewer positions than
									// members, so several members can share a position.
									Position pos = new Position(npPositions.get(j%npPositions.size()));
									// The stored position is the centre of the character bounds;
									// this turns it into the sprite origin. For example, bounds
									// x=10 and width 20 shift x by -20.
									pos.translate(-GameConstants.CHARACTER_BOUNDS.getMinX2()-(GameConstants.CHARACTER_BOUNDS.getWidth()/2), -GameConstants.CHARACTER_BOUNDS.getMinY2()-(GameConstants.CHARACTER_BOUNDS.getHeight()/2));
									Orientation orientation = ds.getOrientation();
									
									if (j > 0)
									{
										// Members other than the first face left or right a third
										// of the time each, and the spot's direction otherwise.
										double r = Math.random();
										if (r < 0.33) orientation = orientation.rotateCounterClockwise();
										else if (r < 0.66) orientation = orientation.rotateClockwise();
									}
									
									Gangster enemy = Gangster.createByType(initialEnemySprite, pos.getRoundedX(), pos.getRoundedY(), weapon, health, orientation, cs, this);
									enemy.setNeverIdle(false);
									enemy.getCharacter().setInitial(true);
									
									gangMembers.add(enemy);
									
									if (isLeaderOfGroup)
									{
										bossesMap.put(gangKey, enemy);
									}
									
								}
								
								Log.info("Created group with "+groupSize+" member(s) around spot ["+ds.getPosition()+"]");
							}
							
							Log.info("Added "+gangMembers.size()+" members for gang");
							
							gangsters.addAll(gangMembers);
						}
						
						//Now create the standalone drug spots
						
						for (Route route : getPedestrianRoutes())
						{
							// Routes for which containsKey holds get no independent dealers, the
							// same rule as when spots were generated.
							if (hasPedestrianRouteId(route.getPedestrianRouteId())) continue;
							
							List<DealerSpotInstance> dealerSpots = mapQuery.getDrugSpots(route);
							
							// This is (route length / 1000) spread over the route's candidate
							// spots, so each spot is taken with that chance. For example, length
							// 3000 with 6 spots gives 0.5. With no spots the float division throws
							// nothing, because the loop has nothing to visit.
							float spotChance = (float) (route.getLength() / 1000) / dealerSpots.size(); 
							
							int spotsAdded = 0;
							for (DealerSpotInstance dsi : dealerSpots)
							{
								if (Math.random() < spotChance)
								{
									if (!getGangsAtPosition(dsi.getPosition()).isEmpty()) continue;
									
									boolean canAdd = true;
									
									// Stays 700 away on both axes from every enemy placed so far,
									// including independent dealers added on earlier routes.
									for (AbstractPlayer p : gangsters)
									{
										if (Math.abs(p.getCenterX3()-dsi.getPosition().getX()) < 700 &&
												Math.abs(p.getFootY()-dsi.getPosition().getY()) < 700)
										{
											canAdd = false;
											break;
										}
									}
									
									if (!canAdd) continue;
									
									int groupSize = Math.random() < 0.2 ? 2 : 1;
									
									PlayerGroup cs = (groupSize == 1)?null:new PlayerGroup();
									
									List<Position> npPositions = (groupSize == 1)?new ArrayList<Position>():findSecondaryEnemyPositions(dsi, mapQuery);
									
									npPositions.add(0, dsi.getPosition());
									
									for (int i=0; i<groupSize; i++)
									{
										WeaponType weapon = RandomPicker.randomOf(availableWeapons);
										
										int health = (int) (65+Math.random()*25);
										
										int weaponHealth;
										if (weapon.equals(WeaponType.MACHINEGUN))
										{
											weaponHealth = 25;
										}
										else if (weapon.equals(WeaponType.SHOTGUN))
										{
											weaponHealth = 20;
										}
										else
										{
											weaponHealth = 0;
										}
										
										health -= weaponHealth;
										
										String initialEnemySprite = RandomPicker.randomOf(availableSpritesForWeapons.get(weapon));
										
										Position pos = new Position(npPositions.get(i%npPositions.size()));
										pos.translate(-GameConstants.CHARACTER_BOUNDS.getMinX2()-(GameConstants.CHARACTER_BOUNDS.getWidth()/2), -GameConstants.CHARACTER_BOUNDS.getMinY2()-(GameConstants.CHARACTER_BOUNDS.getHeight()/2));
										Orientation orientation = dsi.getOrientation();
										
										double r = Math.random();
										if (r < 0.2) orientation = orientation.rotateCounterClockwise();
										else if (r < 0.4) orientation = orientation.rotateClockwise();
										
										Gangster enemy = Gangster.createByType(initialEnemySprite, pos.getRoundedX(), pos.getRoundedY(), weapon, health, orientation, cs, this);
										enemy.setNeverIdle(false);
										enemy.getCharacter().setInitial(true);
										
										gangsters.add(enemy);
										
										// Counts enemies rather than spots, so a pair adds 2.
										spotsAdded++;
									}
								}
							}
							
							Log.info("Added "+spotsAdded+" auto-generated initial independent dealers");
						}
						
						for (InitialMapRestriction imp : sectorData.metadataObjects.initialMapRestrictions)
						{
							boolean set = true;
							for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
							{
								if (ie.getMapRestrictionId() == imp.getNumber())
								{
									set = false;
									break;
								}
							}
							
							if (set)
							{
								Log.info("Dynamically setting enemies for map restriction "+imp.getNumber());
							}
						}
						
						Map<String, List<InitialEnemy>> initialEnemyGroupings = new HashMap<String, List<InitialEnemy>>();
						
						for (InitialEnemy ie : sectorData.metadataObjects.initialEnemies)
						{
							List<InitialEnemy> enemies = initialEnemyGroupings.get(ie.getGroup());
							if (enemies == null)
							{
								enemies = new ArrayList<InitialEnemy>();
								
								initialEnemyGroupings.put(ie.getGroup(), enemies);
							}
							
							enemies.add(ie);
						}
						
						Log.info("Creating initial enemies list");
						
						for (Map.Entry<String, List<InitialEnemy>> e : initialEnemyGroupings.entrySet())
						{
							// A HashMap accepts a null group id. Enemies with no group id, or
							// alone in their group, get no shared spawn.
							PlayerGroup characterSpawn = (e.getKey() != null && e.getValue().size() > 1)?new PlayerGroup():null;
							
							for (InitialEnemy ie : e.getValue())
							{
								Gangster enemy = Gangster.createByType(ie.getSpriteName(), ie.getPosition().getRoundedX(), ie.getPosition().getRoundedY(), ie.getWeapon(), ie.getAccuracyPercent(), ie.getOrientation(), characterSpawn, this);
								enemy.setNeverIdle(false);
								
								enemy.getCharacter().setStoryCharacterType(ie.getStoryCharacterType());
								enemy.getCharacter().setInitial(true);
								
								gangsters.add(enemy);
								
								if (ie.getGang() != null)
								{
									List<Gangster> gang = initialGangsters.get(ie.getGang());
									
									if (gang == null)
									{
										gang = new ArrayList<Gangster>();
										initialGangsters.put(ie.getGang(), gang);
									}
									gang.add(enemy);
								}
								
								// Only positive restriction ids collect enemies. Their DTOs become
								// the enemy set of the matching restriction below.
								if (ie.getMapRestrictionId() > 0)
								{
									List<Enemy> dtoGroup = dtoGroups.get(ie.getMapRestrictionId());
									
									if (dtoGroup == null)
									{
										dtoGroup = new ArrayList<Enemy>();
										dtoGroups.put(ie.getMapRestrictionId(), dtoGroup);
									}
									
									dtoGroup.add(enemy.getCharacter());
								}
							}
						}
						
						// Restrictions are only created on a fresh entry; a sector crossing does
						// not create them. They are sorted so they are added in ascending id
						// order.
						if (crossSectorSettings == null)
						{
							Log.info("Creating initial map restrictions");
							
							Collections.sort(sectorData.metadataObjects.initialMapRestrictions, new Comparator<InitialMapRestriction>()
									{
										@Override
										public int compare(InitialMapRestriction imp1,
												InitialMapRestriction imp2)
										{
											return imp1.getNumber()-imp2.getNumber();
										}
									
									});
							
							for (InitialMapRestriction imp : sectorData.metadataObjects.initialMapRestrictions)
							{
								Log.info("Adding map restriction "+imp.getArea());
								
								List<Enemy> myDtoGroup = dtoGroups.get(imp.getNumber());
								
								MapRestriction restriction = createMapRestriction(0, imp.getNumber(),
										imp.getArea(),
										(imp.getNumber() < 0 || myDtoGroup == null)?null:new HashSet<Enemy>(myDtoGroup),
												null,
												imp.getStoryEvents());
								
								addRestriction(restriction);
							}
						}
						
						Set<AccessibleCharacter> accessibleCharacters = new HashSet<AccessibleCharacter>();
						
						Shape presidioSouth = getAccessibleArea();
						
						for (Gangster g : gangsters)
						{
							
							// Only gangsters whose position rectangle lies wholly inside the map
							// bounds count as accessible characters.
							if (presidioSouth.containsShape(g.getBounds()))
							{
								accessibleCharacters.add(new AccessibleCharacter(0, g.getResourceName(), g.getWeaponType()));
							}
							
						}
						
						mapState.setAccessibleCharacters(accessibleCharacters);

						addAis(gangsters);
						
						for (Gangster gangster : gangsters)
						{
							// The cast holds because every entry in gangsters was built by
							// Gangster.createEnemy.
							mapState.getEnemies().add(((privabex.engine.client.player.Enemy) gangster).getCharacter());
						}
						
						for (Map.Entry<String, List<Gangster>> e : initialGangsters.entrySet())
						{
							List<Gangster> gangsterGroup = e.getValue();
							
							Gangster boss = bossesMap.get(e.getKey());
							
							if (boss != null && !gangsterGroup.contains(boss))
							{
								throw new IllegalStateException("Gang boss is not in members list");
							}
							
							// With no recorded boss, the loop takes a member of higher level or
							// one whose current pick has no group. It also takes one whose group
							// is larger when both have groups. A non-empty list always yields a
							// boss.
							if (boss == null)
							{
								for (Gangster newBoss : gangsterGroup)
								{
									if (boss == null || boss.getCharacter().getEffectiveAccuracy() < newBoss.getCharacter().getEffectiveAccuracy() ||
											boss.getState() == null ||
											(newBoss.getState() != null && boss.getState().getPlayers().size() < newBoss.getState().getPlayers().size()))
									{
										boss = newBoss;
									}
								}
							}
							
							if (boss == null)
							{
								throw new IllegalStateException("Boss not found for new initial gang");
							}
							
							Log.info("Created initial enemy gang '"+createEnemyGang(gangsterGroup, boss).getName()+"' with "+gangsterGroup.size()+" members (boss = "+boss+")");
						}
						
						for (Enemy enemy : mapState.getEnemies())
						{
							// Enemies tied to a restriction that have no home position, or one at
							// (0, 0), also get a never-idle AI copy.
							if (privabex.engine.client.player.Enemy.findMapRestriction(enemy, getMapRestrictions()) != null &&
									(enemy.getPositionHome() == null || (enemy.getPositionHome().getX() == 0 && enemy.getPositionHome().getY() == 0)))
							{
								privabex.engine.client.player.Enemy aiEnemy = Gangster.fromEnemy(enemy, null, this);
								aiEnemy.setNeverIdle(true);
								addAi(aiEnemy);
							}
						}
						
					}
					else
					{
						Log.info("Restoring saved map state");
						
						Map<String, List<Enemy>> enemyGroups = new HashMap<String, List<Enemy>>();
						
						List<Enemy> singleEnemies = new ArrayList<Enemy>();
						
						Mapper<Enemy, Boolean> accompanyingThing = new Mapper<Enemy, Boolean>()
								{

									@Override
									public Boolean perform(Enemy e)
									{
										// Workers crossing with the player are matched by
										// multiplayer id against the saved enemy id. They are
										// skipped here and re-added as the existing instances
										// further down.
										if (crossSectorSettings == null) return false;
										
										for (Gangster _e : crossSectorSettings.accompanyingWorkers)
										{
											if (((privabex.engine.client.player.Enemy) _e).getEntityId() == e.getId())
											{
												return true;
											}
										}
										
										return false;
									}
							
								};
						
						for (Enemy enemy : mapState.getEnemies())
						{
							if (accompanyingThing.perform(enemy)) continue;
							
							// The home position is used only when its x is above 0. An
							// unrestricted enemy whose position is outside this sector, tested as
							// a 100 by 100 box, is not loaded.
							Position pos = (enemy.getPositionHome() != null && enemy.getPositionHome().getX() > 0)?enemy.getPositionHome():enemy.getPosition();
							
							if (privabex.engine.client.player.Enemy.findMapRestriction(enemy, getMapRestrictions()) == null &&
									!sectorData.intersectsWithSectors(pos.getRoundedX(), pos.getRoundedY(), 100, 100)) continue;
							
							if (!TextUtils.isBlank(enemy.getGroup()))
							{
								List<Enemy> groupEnemies = enemyGroups.get(enemy.getGroup());
								if (groupEnemies == null)
								{
									groupEnemies = new ArrayList<Enemy>();
									enemyGroups.put(enemy.getGroup(), groupEnemies);
								}
								
								groupEnemies.add(enemy);
							}
							else
							{
								singleEnemies.add(enemy);
							}
						}
						
						for (Enemy enemy : singleEnemies)
						{
							privabex.engine.client.player.Enemy aiEnemy = Gangster.fromEnemy(enemy, null, this);
							aiEnemy.setNeverIdle(!enemy.isInitial());
							
							addAi(aiEnemy);
						}
						
						for (Map.Entry<String, List<Enemy>> e : enemyGroups.entrySet())
						{
							List<Enemy> initialEnemies = e.getValue();
							
							PlayerGroup characterSpawn = new PlayerGroup();
							
							// Saved group ids are parsed as numbers. A group id that is not
							// numeric throws NumberFormatException.
							characterSpawn.setId(Double.valueOf(e.getKey()));
							
							for (Enemy enemy : initialEnemies)
							{
								privabex.engine.client.player.Enemy aiEnemy = Gangster.fromEnemy(enemy, characterSpawn, this);
								aiEnemy.setNeverIdle(!enemy.isInitial());
								addAi(aiEnemy);
							}
						}	
						
						if (crossSectorSettings != null)
						{
							for (Gangster enemy : crossSectorSettings.accompanyingWorkers)
							{
								addAi((privabex.engine.client.player.Enemy) enemy);
							}
						}
						
						// True when there are no restrictions, or when every restriction is
						// cleared.
						boolean missingRestrictions = getMapRestrictions() == null || getMapRestrictions().isEmpty();
						
						if (!missingRestrictions)
						{
							missingRestrictions = true;
							
							for (MapRestriction mr : getMapRestrictions())
							{
								if (!mr.isCleared())
								{
									missingRestrictions = false;
									break;
								}
							}
						}
						
						// The table above yields 9 entries (1+1+2+1+2+2). An empty set, or fewer
						// than 9 on a map with nothing left to clear, is replaced by every sprite
						// with each of its default weapons.
						if (mapState.getAccessibleCharacters() == null || mapState.getAccessibleCharacters().isEmpty() ||
								(missingRestrictions && mapState.getAccessibleCharacters().size()<9))
						{
							//No accessible characters yet, or a map without uncleared restrictions that has too few of them
							
							if (missingRestrictions)
							{
								Log.info("Correcting accessible characters for cleared map");
							}
							
							Log.info("Setting accessible enemies on legacy mapstate");
							
							Set<AccessibleCharacter> enemies = new HashSet<AccessibleCharacter>();
							
							for (Map.Entry<String, List<WeaponType>> e : sectorData.metadataObjects.initialEnemySpriteNamesAndDefaultWeapons.entrySet())
							{
								for (WeaponType w : e.getValue())
								{
									enemies.add(new AccessibleCharacter(0, e.getKey(), w));
								}
							}
							
							mapState.setAccessibleCharacters(enemies);
						}
					}
					
					Log.info("Added AI positions");
					
					// Clears and unlocks every restriction, including those just created.
					if (PrivabexEngineCoreLoader.getConfig().noMapRestrictions)
					{
						Log.info("====================");
						Log.info("No map restrictions!");
						Log.info("====================");
						for (MapRestriction restriction : getMapRestrictions())
						{
							restriction.setCleared(true);
							restriction.setCleared(true);
						}
					}
					
					if (profile.getMapState().getGangs() != null)
					{
						for (EnemyGang gangDTO : profile.getMapState().getGangs())
						{
							List<Gangster> gangMembers = new ArrayList<Gangster>();
							Gangster bossUncast = null;
							
							for (AI ai : getAis())
							{
								if (ai instanceof Gangster)
								{
									Gangster gangster = (Gangster) ai;
									
									if (gangster.getCharacter().getGang() != null && gangster.getCharacter().getGang().equals(gangDTO))
									{
										gangMembers.add(gangster);
										
										// Each saved gang's boss must be among the loaded AIs,
										// matched by DTO equality, or loading throws.
										if (gangDTO.getBoss().equals(gangster.getCharacter()))
										{
											bossUncast = gangster;
										}
									}
								}
							}
							
							if (bossUncast == null)
							{
								throw new IllegalStateException("No boss found for gang ["+gangDTO+"]");
							}
							
							EnemyGangInstance gangInstance =
									new EnemyGangInstance(gangDTO, this, bossUncast);
							
							for (Gangster gangster : gangMembers)
							{
								gangster.setGangInstance(gangInstance);
							}
							
							enemyGangs.add(gangInstance);
						}
					}
				}
				else
				{
					for (Enemy enemy : multiplayerSession.getEnemies())
					{
						addAi(Gangster.fromEnemy(enemy, null, this));
					}
					
					// In a multiplayer session the local restrictions and owned properties are
					// dropped. The remote state supplies the restriction and the accessible
					// characters instead.
					profile.getMapState().getMapRestrictions().clear();
					
					RemoteMapState rms = multiplayerSession.getMapState();
					
					if (rms.getMapRestriction() != null)
					{
						Log.info("Adding map restriction ["+rms.getMapRestriction()+"] to multiplayer map");
						addRestriction(rms.getMapRestriction());							
					}
					
					getHumanPlayer().getProfile().getMapState().getProperties().clear();
					
					Set<AccessibleCharacter> accessibleCharacters = new HashSet<AccessibleCharacter>();
					
					for (Map.Entry<WeaponType, ArrayList<String>> e : rms.getAccessibleEnemyTypes().entrySet())
					{
						for (String s : e.getValue())
						{
							accessibleCharacters.add(new AccessibleCharacter(0, s, e.getKey()));
						}
					}
					profile.getMapState().setAccessibleCharacters(accessibleCharacters);
				}
			}
			
		
			//Add cement terrain for roads and sidewalks
			
			for (MapArea roadArea : sectorData.metadataObjects.roadAreas)
			{
				sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(roadArea.getShape(), MapArea.TerrainTypeArea.TerrainType.CEMENT, roadArea.getElevation()));
			}
			
			for (MapArea.Sidewalk sidewalk : sectorData.metadataObjects.sidewalks)
			{
				// Only sidewalks of these two types become cement terrain.
				if (sidewalk.getType().equals(MapArea.SidewalkType.NORTHORWEST))
				{
					sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(sidewalk.getShape(),
							MapArea.TerrainTypeArea.TerrainType.CEMENT, sidewalk.getElevation()));
				}
				else if (sidewalk.getType().equals(MapArea.SidewalkType.SOUTHOREAST))
				{
					sectorData.metadataObjects.terrainTypeAreas.add(new MapArea.TerrainTypeArea(sidewalk.getShape(),
							MapArea.TerrainTypeArea.TerrainType.CEMENT, sidewalk.getElevation()));
				}
			}
			
			// Every terrain area, roads and sidewalks included, gets a damagable area built on a
			// copy of its shape.
			for (MapArea.TerrainTypeArea tt : sectorData.metadataObjects.terrainTypeAreas)
			{
				sectorData.metadataObjects.damagableAreas.add(tt.getTerrainType().createDamagableArea(tt.getShape().translated(0, 0), tt.getElevation()));
			}
		}
		
		// The graph is rebuilt on every call, after vehicles and AI have been placed.
		sectorData.graph = new ObstacleGrid(this, GameConstants.CHARACTER_BOUNDS.getWidth(), GameConstants.CHARACTER_BOUNDS.getHeight());
		addOutOfBoundsAreasToGraph(null);
	}

  private Gangster gangster;

  /**
   * Moves the human player into the sector covering currentRectangle. The steps run in a fixed
   * order: escorts are collected before the old sector is released, physics bodies are destroyed
   * before the new settings are applied, and Box2D is re-pointed at this map only after bounds are
   * updated.
   */
  public void switchSector(Rectangle currentRectangle) {

    // Only SOLDIER and UNASSIGNED workers follow the player across sectors. Workers with other
    // roles stay behind.
    List<Gangster> accompanyingWorkersOverScenes = new ArrayList<>();
    for (WorkerStatus workerStatus : humanPlayer.getProfile().getWorkers()) {
      if (workerStatus.getType().equals(WorkerType.SOLDIER) ||
          workerStatus.getType().equals(WorkerType.UNASSIGNED)) {
        accompanyingWorkersOverScenes.add((Gangster) getAIForCharacter(workerStatus.getWorker()));
      }
    }

    CrossSectorSettings settings = new CrossSectorSettings(accompanyingWorkersOverScenes,
        humanPlayer.getVehicle());
    sectorData.release(this, settings);
    List<Body> bodiesToDestroy = new ArrayList<>();
    bodiesToDestroy.add(humanPlayer.getPhysicsBody());
    // The vehicle is null when the player is on foot. In that case only the player and escort
    // bodies are destroyed.
    if (settings.playerVehicle != null) {
      settings.playerVehicle.addBodies(bodiesToDestroy);
    }
    for (Gangster gangster : settings.accompanyingWorkers) {
      bodiesToDestroy.add(gangster.getPhysicsBody());
    }

    // All collected bodies are destroyed in a single batch.
    MapScreen.getInstance().getGameState().destroyBodies(bodiesToDestroy);
    regenerate(currentRectangle, settings);
    if (metadata.mapModel != null) {
      findStoryCharacters();
    }
    // This requires applyCrossSectorSettings to leave at least one sector in the list, otherwise
    // get(0) throws. The first sector becomes the map bounds.
    bounds = sectorData.sectors.get(0);

    MapScreen.getInstance().getGameState().load(this);

  }

  /**
   * Builds a fresh list on each call. Every property starts with id 0, which means none of them
   * has been assigned an id yet.
   */
  List<Property> createInitialProperties() {
    List<Property> propertyList = new ArrayList<Property>();
    for (InitialProperty initialProperty : sectorData.metadataObjects.initialProperties) {
      propertyList.add(new Property(0L, initialProperty.getPropertyType(), initialProperty.getPositionImageArea(), initialProperty.getOrientation(),
          initialProperty.isPlayerHome(), initialProperty.getElevation()));
    }
    return propertyList;
  }

  public static final int getChunkWidth() {
    return 512;
  }

  public static final int getChunkHeight() {
    return 512;
  }

  public static final int getChunkDepth() {
    return 512;
  }

  public static final int getChunkOffsetX() {
    return 512;
  }

  public static final int getChunkOffsetY() {
    return 512;
  }

  public static final int getChunkOffsetZ() {
    return 512;
  }

  abstract void regenerate(Rectangle currentRectangle,
                                         CrossSectorSettings crossSectorSettings);

  public abstract boolean isLoading();

  public abstract List<MapRestriction> getMapRestrictions();

  /**
   * The part of the map the player may enter under the current restrictions.
   */
  public abstract Shape getAccessibleArea();

  public abstract MapQueryAbstract createQuery();

  public abstract void loadMapArea(Rectangle currentRectangle, Callback waterCallback,
                                   boolean removePlayer, boolean removeAIForWorkers);

  abstract MapQueryAbstract createQueryFor(MapInstanceAbstract mapInstance);

  public abstract void loadTileArea(List<MapTile> cells);

  public abstract List<MapArea> getOutOfBoundsAreas();

  public abstract void draw(ICanvas canvas);

  public abstract List<Rectangle> clipToAccessibleArea(Rectangle rectangle, boolean includeObjects,
                                                     List<Rectangle> result);

  public abstract List<MapArea.Plot> getPlots();

  abstract List<MapArea.Plot> findPlotsForProperty(Property metadata);

  public abstract boolean removeProp(PropSprite prop);

  abstract boolean removeProperty(Property property);

  public abstract List<MapArea.DamagableArea> getDamagableAreas();

  public abstract List<PropertyInstance> getPropertyInstances();

  public abstract PropertyInstance findPropertyOnPlot(MapArea.Plot plot);

  abstract void loadSections(Rectangle currentRectangle, Callback callback,
                            MapObject registration, PropSprite pigeon,
                            List<PropSprite> pigeons, Set<MapTile> cells,
                            CallbackParam<Integer> damageCallback);

  public abstract PropertyMetadata getPropertyMetadata(PropertyType propertyType, Orientation orientation);

  public abstract List<MapArea.ElevationArea> getElevationAreas();

  /**
   * Sub-sectors are 256 units, half of the 512 chunk width.
   */
  public final int getSubSectorWidth() {
    return 256;
  }

  public final int getSubSectorHeight() {
    return 256;
  }

  public abstract MapTile[][] getTileGrid();

  public abstract void addProp(PropSprite prop);

  public abstract void removeSprite(PositionedObject sprite, boolean redraw, Callback callback);

  abstract PropertyInstance addPropertyInstance(Property property, boolean isSaveGame);

  /** Puts each vehicle parked on a vehicle property's parking slot into that property's vehicles. */
  void parkVehicles(Set<VehicleInstance> vehicles) {
  }

  /**
   * Brings what the map derives from its properties up to date after the property was upgraded.
   */
  abstract void applyPropertyUpgrade(Property property);

  /**
   * Tracks how many recent shots a shield has absorbed. Its capacity depends on the weapon: 7 for
   * a gun, 4 for a shotgun and 20 for a machine gun.
   */
  public static class ShieldEfficiency {

    int shotsTakenRecent;
    MapArea shieldArea;
    private final int maxShots;
    GametimeTracker lastShot;

    public ShieldEfficiency(MapArea shield, WeaponType weaponType) {
      shieldArea = shield;
      if (weaponType.equals(WeaponType.GUN)) {
        maxShots = 7;
      } else if (weaponType.equals(WeaponType.SHOTGUN)) {
        maxShots = 4;
      } else if (weaponType.equals(WeaponType.MACHINEGUN)) {
        maxShots = 20;
      } else {
        Log.debug("Unrecognized weapon type for shield: " + weaponType);
        maxShots = 7;
      }
      lastShot = new GametimeTracker(false);
    }

    /**
     * Restarts the lastShot timer on every hit as well as counting it.
     */
    void addShot() {
      shotsTakenRecent++;
      lastShot.reset();
    }

    /**
     * This is all-or-nothing: the shield stays at 100 up to and including maxShots and drops to 0
     * after that. With a gun, the 7th shot still gives 100 and the 8th gives 0.
     */
    int getEfficiencyPercent() {
      if (shotsTakenRecent <= maxShots) {
        return 100;
      } else {
        return 0;
      }
    }

    public MapArea getShieldArea() {
      return shieldArea;
    }

    /**
     * Clears only the shot count. The lastShot timer keeps running.
     */
    public void reset() {
      shotsTakenRecent = 0;
    }

  }

  // Map query helper holding reusable result lists and temporaries
  public abstract static class MapQueryAbstract {

    public static class ElevationAreaAndShape {

      public MapArea.ElevationArea elevationArea;
      public Rectangle shape;

      public ElevationAreaAndShape(MapArea.ElevationArea elevationArea, Rectangle shape) {
        this.elevationArea = elevationArea;
        this.shape = shape;
      }

    }

    private MapInstanceAbstract mapInternal;

    MapQueryAbstract(MapInstanceAbstract mapInternal) {
      this.mapInternal = mapInternal;
    }

    private static Comparator<MapArea.ElevationArea> _elevationAreaRenderComparator =
        new Comparator<MapArea.ElevationArea>() {

          private float getSortOrder(MapArea.ElevationArea x) {
            // Stack number dominates the sort order, slopes come next, then size. For example,
            // stack 1 with a slope and a 200x100 shape gives 100000 + 50000 + 2 = 150002, so it
            // sorts after a flat stack-1 area of any size the 100000 weight keeps within that
            // stack.
            float areaSortOrder = x.getWidth2() * x.getHeight2() / 10000.0f;
            int slopeSortOrder = x.getSlopeFrom() != null ? 50000 : 0;
            return x.getStackNumber() * 100000 + slopeSortOrder + areaSortOrder;
          }

          @Override
          public int compare(MapArea.ElevationArea x, MapArea.ElevationArea y) {
            float xOrder = getSortOrder(x);
            float yOrder = getSortOrder(y);
            // On an exact tie the bottom edge (y2) decides, so lower-placed areas sort later. This
            // cast requires every elevation area shape to be a Rectangle.
            if (xOrder == yOrder) {
              xOrder += ((Rectangle) x.getShape()).getMaxY2();
              yOrder += ((Rectangle) y.getShape()).getMaxY2();
            }
            // Returns only the sign of the float difference, because casting a small fraction such
            // as 0.4 to int would wrongly report equality.
            float result = xOrder - yOrder;
            if (result > 0) {
              return 1;
            } else if (result < 0) {
              return -1;
            } else {
              return 0;
            }
          }
        };
    List<MapArea.BlockingFootprintArea> _containingPropAreas,
        _containingVehicleBlockingAreas;
    List<MapArea> _containingOutOfBoundsAreas;
    List<VehicleInstance.OutOfBoundsAreaVehicle> _containingVehicleOutOfBoundsAreas;
    List<MapArea.DamagableArea> _damageableAreasHardGround,
        _damageableAreasPreferCustomDamage, _intersectingRicochetAreas;

    List<MapArea.BlockingFootprintArea> _pathObstructedAreas, _pathObstructedAreasResult,
        _pathObstructedCurrentlyAreas, _pathObstructedCurrentlyAreasResult,
        _blockingAreas, _blockingAreasResult, _containingPlayerAreas;
    List<DealerSpotInstance> _drugspotsArea, _drugspotsRoute;
    List<AreaIntersection> _intersectingAreas1, _intersectingAreas2, _intersectingAreas3,
        _shieldPositionIntersecting, _blockingIntersecting, _pathObstructedIntersecting,
        _pathObstructedCurrentlyIntersecting;
    List<MapArea> _shieldAreas, _containingOutOfBoundsAreas3;
    List<AbstractPlayer.CharacterTargetableAreaMapArea> _intersectingCharacters;
    List<AbstractPlayer> _charactersInViewport;

    private List<MapArea.ElevationArea> _elevationAreas;

    RectangleMutable _pathObstructedCurrentlyTemp = new RectangleMutable();
    RectangleMutable _pathObstructedTemp = new RectangleMutable();
    RectangleMutable _shieldPositionTemp = new RectangleMutable();
    RectangleMutable _blockingTemp = new RectangleMutable();
    Position _getAreaIntersectionResult = new Position(0, 0);
    RectangleMutable _getAreaIntersectionRectangle = new RectangleMutable();
    List<MapArea.ElevationArea> _getAreaIntersectionAreas = new ArrayList<>();
    RectangleMutable _intersectingTemp = new RectangleMutable();
    private List<ElevationAreaAndShape> _elevationAreasIntersectingSlopes;
    private RectangleMutable _elevationAreasWithSurfaceIntersectingRectangle;
    private List<ElevationAreaAndShape> _elevationAreasForRendering;
    private List<Rectangle> _overlapping;
    MapQueryAbstract mapQuery;
    private RectangleMutable _rectangleIntersectingCharacters = new RectangleMutable();
    List<AreaIntersection> _intersectingRicochetAreasMixedTrajectories = new ArrayList<>();
    RectangleMutable _ricochetTemp = new RectangleMutable();
    MapQueryAbstract mapQuery2;
    private RectangleMutable _rectangleContainingPlayerAreas =
        new RectangleMutable();
    private List<MultiplayerRemotePlayer> _remotePlayersHuman;
    private List<Gangster> _soldiers;
    private List<VehicleInstance> _vehiclesInArea;
    private List<VehicleInstance> _vehiclesWithProjectedPosition;
    List<Pedestrian> _pedestrians;
    private List<VehicleInstance> _vehicles;
    private List<MapArea.Driveway> _driveways;
    private List<MapArea.ZebraCrossing> _zebraCrossings;

    /**
     * A null array counts as not containing the vehicle. vehicle1 must not be null.
     */
    private boolean contains(VehicleInstance[] vehicles, VehicleInstance vehicle1) {
      for (int i = 0; vehicles != null && i < vehicles.length; i++) {
        if (vehicle1.equals(vehicles[i])) {
          return true;
        }
      }
      return false;
    }

    /**
     * Clears out before filling it, so in and out must be different lists, or the input would be
     * emptied. The two corners may be given in either order, since the box is rebuilt from min and
     * abs. Null entries are skipped.
     */
    private void filterBlockingAreasWithElevation(List<MapArea.BlockingFootprintArea> in,
                                                  List<MapArea.BlockingFootprintArea> out, int x1, int y1, int z1, int x2, int y2, int z2) {
      out.clear();
      for (MapArea.BlockingFootprintArea blockingFootprintArea : in) {
        if (blockingFootprintArea != null) {
          if (RectangleUtil.rectanglesIntersect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2),
              Math.abs(y1 - y2), blockingFootprintArea.getX3(),
              blockingFootprintArea.getY3(),
              blockingFootprintArea.getWidth2(),
              blockingFootprintArea.getHeight2())) {
            out.add(blockingFootprintArea);
          }
        }
      }
    }

		/**
		 * Returns where a trajectory from the start point and elevation to the end point and
		 * elevation meets the area, with the elevation there, or null if it does not. Flat areas
		 * only count edge crossings. Areas with a height are also tested against their vertical
		 * span.
		 */
		private AreaIntersection getAreaIntersection(final MapArea[] allAreas, final MapArea area, final int fromX, final int fromY, final int fromElevationAtStart, final int toX, final int toY, final int toElevationAtEnd, final int objectWidth, final int objectHeight, final boolean isVehicle, final RectangleMutable rectangle1){
			final Position intersection = getIntersection(fromX, fromY, toX, toY, objectWidth, objectHeight, area, this._getAreaIntersectionRectangle);
			// No edge crossing and neither end inside means the trajectory misses the area
			// entirely.
			if (intersection == null && !area.getShape().containsPoint(fromX, fromY) && !area.getShape().containsPoint(toX, toY)){
				return null;
			}
			else{
				final boolean isElevationHeight = area instanceof ElevationProvider;
				if (!isElevationHeight){
					if (intersection != null){
						final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, intersection);
						return (new AreaIntersection(area, intersection, elevationAtIntersection));
					}
					else{
						return null;
					}
				}
				else{
					final ElevationArea slopingAreaToIgnore;
					// A footprint whose elevation area slopes down has a top that varies with
					// position, so its top is read off the slope at the point in question.
					if (area instanceof BlockingFootprintArea && ((BlockingFootprintArea)area).getSourceElevationArea() != null && ((BlockingFootprintArea)area).getSourceElevationArea().getSlopeDownTo() != null){
						slopingAreaToIgnore = ((BlockingFootprintArea)area).getSourceElevationArea();
					}
					else{
						slopingAreaToIgnore = null;
					}
					if (!area.getShape().containsPoint(fromX, fromY) && intersection != null){
						final int areaElevationTop;
						if (slopingAreaToIgnore != null){
							areaElevationTop = slopingAreaToIgnore.getElevationAt(intersection.getRoundedX(), intersection.getRoundedY());
						}
						else{
							areaElevationTop = ((ElevationProvider)area).getElevationHeight() + area.getElevation();
						}
						final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, intersection);
						// The top is exclusive, so an object exactly at the top height is not
						// blocked and can walk over the area.
						if ((elevationAtIntersection >= area.getElevation() && elevationAtIntersection < areaElevationTop)){
							final ElevationProvider heightArea = ((ElevationProvider)area);
							// The crossing counts only if the elevation area found in a 2x2 box
							// around the edge point is this area's own one. An area without an
							// elevation area always counts.
							if (heightArea.getSourceElevationArea() == null || heightArea.getSourceElevationArea().equals(MapMetadata.findElevationAreaScaled(getAreaIntersectionPopulateList(allAreas), intersection.getRoundedX() - 1, intersection.getRoundedY() - 1, 2, 2))){
								return (new AreaIntersection(area, intersection, elevationAtIntersection));
							}
						}
						if (slopingAreaToIgnore == null){
							// If a non-sloping area is passed over while rising or under while
							// falling from outside, it is not hit at all.
							final boolean areaHit = elevationAtIntersection >= areaElevationTop && fromElevationAtStart < toElevationAtEnd || elevationAtIntersection < area.getElevation() && fromElevationAtStart > toElevationAtEnd;
							if (areaHit && !area.getShape().containsPoint(fromX, fromY)){
								return null;
							}
						}
					}
					// The point where the object ends up inside the area: the destination if it
					// lies inside, otherwise the crossing nearest the destination, found by
					// tracing backwards.
					Position objectEnd;
					if (area.getShape().containsPoint(toX, toY)){
						objectEnd = new Position(toX, toY);
					}
					else{
						objectEnd = getIntersection(toX, toY, fromX, fromY, objectWidth, objectHeight, area, rectangle1);
						if (objectEnd == null){
							PrivabexEngineCoreLoader.reportException(new RuntimeException("Did not find trajectory end within area, from=" + fromX + "/" + fromY + ", to=" + toX + "/" + toY + ", area=[" + area + "] (w/h = " + objectWidth + "/" + objectHeight + "), logging stacktrace and trying again with synchronization"));
							// Falls back to the destination so that the elevation checks below
							// still have a point.
							objectEnd = new Position(toX, toY);
						}
					}
					
					final int areaElevationTop;
					if (slopingAreaToIgnore != null){
						areaElevationTop = slopingAreaToIgnore.getElevationAt(objectEnd.getRoundedX(), objectEnd.getRoundedY());
					}
					else{
						areaElevationTop = ((ElevationProvider)area).getElevationHeight() + area.getElevation();
					}
					
					final int elevationAtIntersection = getElevationAtTrajectoryPoint(fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, objectEnd);
					
					// isElevationHeight is always true in this branch, so a level trajectory only
					// reaches the vertical test for a sloping area.
					if (fromElevationAtStart != toElevationAtEnd && isElevationHeight || slopingAreaToIgnore != null){
						final boolean goingDown;
						if (slopingAreaToIgnore == null){
							// Falling from at or above the top to below it by the exit point means
							// the object drops onto or into the area from above.
							goingDown = fromElevationAtStart > toElevationAtEnd && fromElevationAtStart >= areaElevationTop && elevationAtIntersection < areaElevationTop;
						}
						else{
							goingDown = elevationAtIntersection < areaElevationTop;
						}
						
						// Rising from below the base to above it at the exit point means the area
						// is entered from underneath.
						final boolean goingUp = fromElevationAtStart < toElevationAtEnd && fromElevationAtStart < area.getElevation() && elevationAtIntersection > area.getElevation();
						if (goingUp || goingDown){
							if (slopingAreaToIgnore != null && !goingUp){
								// Intersect the trajectory with the slope along its axis, then interpolate the other coordinate along the trajectory
								if (slopingAreaToIgnore.getSlopeDirection().equals(Orientation.EAST) || slopingAreaToIgnore.getSlopeDirection().equals(Orientation.WEST)){
									final int fromX1 = area.getX3();
									final int fromElevation = slopingAreaToIgnore.getElevationAbsolute();
									final int toX1 = area.getX3() + area.getWidth2();
									final int toElevation = slopingAreaToIgnore.getSlopeDownTo().getElevationAbsolute();
									
									final int fromElevationUsed;
									final int toElevationUsed;
									// WEST means high at the east edge, so the elevations are
									// swapped to keep fromX1, the west edge, paired with the lower
									// end.
									if (slopingAreaToIgnore.getSlopeDirection().equals(Orientation.WEST)){
										fromElevationUsed = toElevation;
										toElevationUsed = fromElevation;
									}
									else{
										fromElevationUsed = fromElevation;
										toElevationUsed = toElevation;
									}
									// Works in a 2D plane of (axis coordinate, elevation): the
									// slope surface runs edge to edge, and the trajectory runs
									// from start to the exit point. The result's X is the axis
									// coordinate and its Y is the elevation.
									GeometryUtil.segmentIntersectionInto(fromX1, fromElevationUsed, toX1, toElevationUsed, fromX, fromElevationAtStart, toX, elevationAtIntersection, this._getAreaIntersectionResult);
									final int resultElevation = this._getAreaIntersectionResult.getRoundedY();
									final int resultX = this._getAreaIntersectionResult.getRoundedX();
									// Pairs the axis hit with the other coordinate by the
									// trajectory's slope dy/dx. For example, from (0,0) to (10,5)
									// with resultX 4, howFarAlong is 0.5 and resultY is round(4 *
									// 0.5) + 0 = 2.
									final float howFarAlong = ((float)toY - fromY) / (toX - fromX);
									final int resultY = Math.round((resultX - fromX) * howFarAlong) + fromY;
									return (new AreaIntersection(area, new Position(resultX, resultY), resultElevation));
								}
								else if (slopingAreaToIgnore.getSlopeDirection().equals(Orientation.SOUTH) || slopingAreaToIgnore.getSlopeDirection().equals(Orientation.NORTH)){
									final int fromX1 = area.getY3();
									final int fromElevation = slopingAreaToIgnore.getElevationAbsolute();
									final int toX1 = area.getY3() + area.getHeight2();
									final int toElevation = slopingAreaToIgnore.getSlopeDownTo().getElevationAbsolute();
									
									final int fromElevationUsed;
									final int toElevationUsed;
									if (slopingAreaToIgnore.getSlopeDirection().equals(Orientation.NORTH)){
										fromElevationUsed = toElevation;
										toElevationUsed = fromElevation;
									}
									else{
										fromElevationUsed = fromElevation;
										toElevationUsed = toElevation;
									}
									// Same as the east/west case with Y as the slope axis; the
									// returned Position's X therefore holds a Y coordinate.
									GeometryUtil.segmentIntersectionInto(fromX1, fromElevationUsed, toX1, toElevationUsed, fromY, fromElevationAtStart, toY, elevationAtIntersection, this._getAreaIntersectionResult);
									final int resultElevation = this._getAreaIntersectionResult.getRoundedY();
									final int resultY = this._getAreaIntersectionResult.getRoundedX();
									final float howFarAlong = ((float)toX - fromX) / (toY - fromY);
									final int resultX = Math.round((resultY - fromY) * howFarAlong) + fromX;
									return (new AreaIntersection(area, new Position(resultX, resultY), resultElevation));
								}
								else{
									throw new UnsupportedOperationException("TODO slope orientation " + slopingAreaToIgnore.getSlopeDirection());
								}
							}
							// The plane crossed is the base when rising and the top when falling.
							final int ceiling;
							if (fromElevationAtStart <= toElevationAtEnd){
								ceiling = area.getElevation();
							}
							else{
								ceiling = areaElevationTop;
							}
							// Fraction of the elevation change at which the ceiling is reached.
							// For example, 0 to 20 with ceiling 5 gives 0.25 of the ground
							// distance. The divisor is never zero here, because goingUp needs
							// rising and the non-slope goingDown needs falling.
							final float howFarUp = ((float)ceiling - fromElevationAtStart) / (toElevationAtEnd - fromElevationAtStart);
							final float distance = howFarUp * GeometryUtil.distance(fromX, fromY, toX, toY);
							final Position intersect = new Position(0, 0);
							final float angle = (float) GeometryUtil.angleDegrees(toX, toY, fromX, fromY);
							GeometryUtil.setPointOnCircle(fromX, fromY, angle, distance, intersect);
							final ElevationProvider heightArea = ((ElevationProvider)area);
							if (heightArea.getSourceElevationArea() != null && heightArea.getSourceElevationArea().equals(MapMetadata.findElevationArea(getAreaIntersectionPopulateList(allAreas), intersect.getRoundedX(), intersect.getRoundedY()))){
								return (new AreaIntersection(area, intersect, ceiling));
							}
							else{
								return (null);
							}
						}
					}
					final ElevationArea elevationArea = ((ElevationProvider)area).getSourceElevationArea();
					// Handles an area stacked above the base that the trajectory leaves. The
					// blocking is judged against the elevation area underneath the exit point.
					if (intersection != null && elevationArea != null && elevationArea.getStackNumber() != 0 && !area.getShape().containsPoint(toX, toY) && elevationArea.getSlopeFrom() == null){
						// This is the shared scratch list, refilled on every call, so removing an
						// element affects only this call.
						final List<ElevationArea> shapes = getAreaIntersectionPopulateList(allAreas);
						shapes.remove(elevationArea);
						final ElevationArea intersectingElevationArea = MapMetadata.findElevationArea(shapes, objectEnd.getRoundedX(), objectEnd.getRoundedY());
						if (intersectingElevationArea == null){
							throw new RuntimeException("No surrounding elevation area found for area [" + area + "] at intersection [" + objectEnd + "]");
						}
						else if (intersectingElevationArea.equals(area)){
							throw new RuntimeException("Intersection was not at edge for area [" + area + "] at intersection [" + intersection + "]");
						}
						else{
							// Leaving onto the top of a slope is never blocked.
							if (intersectingElevationArea.getSlopeDownTo() != null){
								return (null);
							}
							else{
								final BlockingFootprintArea footprintAreaForAreaThatStartedIn = intersectingElevationArea.getBlockingFootprintArea();
								// Blocked only if the elevation at the exit lies in the
								// surrounding area's footprint span, with the base inclusive and
								// the top exclusive.
								if (elevationAtIntersection < footprintAreaForAreaThatStartedIn.getElevation() + footprintAreaForAreaThatStartedIn.getElevationHeight() && elevationAtIntersection >= footprintAreaForAreaThatStartedIn.getElevation()){
									return (new AreaIntersection(area, new Position(objectEnd.getX(), objectEnd.getY()), elevationAtIntersection));
								}
								else{
									return (null);
								}
							}
						}
					}
					else{
						return (null);
					}
				}
			}
		}

		/**
		 * Returns the same list object every time. Each call clears it and overwrites the previous
		 * result.
		 */
		private List<MapArea.ElevationArea> getAreaIntersectionPopulateList(final MapArea[] allAreas){
			this._getAreaIntersectionAreas.clear();
			for (int a = 0; a < allAreas.length; a++){
				if (allAreas[a] instanceof ElevationProvider){
					final ElevationProvider area = (ElevationProvider)allAreas[a];
					if (area.getSourceElevationArea() != null){
						this._getAreaIntersectionAreas.add(area.getSourceElevationArea());
					}
				}
			}
			return this._getAreaIntersectionAreas;
		}

		/**
		 * Finds the nearest blocking area along the trajectory. Non-vehicles are checked against
		 * the static map footprints plus vehicles. Vehicles are checked against the static
		 * footprints only.
		 */
		public AreaIntersection getBlockingArea(final int fromX, final int fromY, final int fromElevationAtStart, final int toX, final int toY, final int toElevationAtEnd, final VehicleInstance[] ignoreVehicles, final boolean isVehicle, final int objectWidth, final int objectHeight){
			if (this._blockingIntersecting == null){
				this._blockingIntersecting = new ArrayList<>();
			}
			if (this._blockingAreasResult == null){
				this._blockingAreasResult = new ArrayList<>();
			}
			if (this._blockingAreas == null){
				this._blockingAreas = new ArrayList<>();
			}
			final MapArea.BlockingFootprintArea[] array;
			final List<MapArea.BlockingFootprintArea> allAreas = this._blockingAreas;
			synchronized (allAreas){
				this._blockingIntersecting.clear();
				this._blockingAreas.clear();
				this._blockingAreasResult.clear();
				this._blockingAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);
				if (!isVehicle){
					// This is the bounding box of the trajectory. Width or height is zero for a
					// move along one axis.
					final int x = Math.min(fromX, toX);
					final int y = Math.min(fromY, toY);
					final int width = Math.abs(fromX - toX);
					final int height = Math.abs(fromY - toY);
					final List<MapArea.BlockingFootprintArea> containingVehicles = getContainingVehicleBlockingAreas(x, y, width, height, false, ignoreVehicles);
					this._blockingAreas.addAll(containingVehicles);
				}
				filterBlockingAreasWithElevation(this._blockingAreas, this._blockingAreasResult, fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd);
				// Snapshots the filtered areas inside the lock, so the nearest-hit search below
				// runs on the copy without holding it.
				array = this._blockingAreasResult.toArray(new MapArea.BlockingFootprintArea[this._blockingAreasResult.size()]);
			}
			return (getIntersectingAreaNearest(array, fromX, fromY, fromElevationAtStart, toX, toY, toElevationAtEnd, objectWidth, objectHeight, false, this._blockingIntersecting, this._blockingTemp));
		}

		/**
		 * Collects the footprints of living players overlapping the rectangle, skipping
		 * ignorePlayer. With returnFirstFound set, it stops at the first hit in the order AIs,
		 * remote players, then the human player.
		 */
		private List<BlockingFootprintArea> getContainingPlayerAreas(final int x, final int y, final int width, final int height, final AbstractPlayer ignorePlayer, final boolean returnFirstFound){
			if (this._containingPlayerAreas == null){
				this._containingPlayerAreas = new ArrayList<>();
			}
			else{
				this._containingPlayerAreas.clear();
			}
			for (final AI ai : getMap().getAis()){
				if (!ai.equals(ignorePlayer) && !ai.isDead()){
					final Rectangle footprint = ai.getBounds2();
					this._rectangleContainingPlayerAreas.setBounds(x, y, width, height);
					if (footprint.intersectsRectangle(this._rectangleContainingPlayerAreas)){
						this._containingPlayerAreas.add(new MapAreaWithPlayer(ai.getX() + ai.getBounds2().getMinX2(), ai.getY() + ai.getBounds2().getMinY2(), ai.getBounds2().getWidth(), ai.getBounds2().getHeight(), ai));
						if (returnFirstFound){
							return (this._containingPlayerAreas);
						}
					}
				}
			}
			for (final RemotePlayerAbstract player : getMap().getRemotePlayers().values()){
				if (!player.equals(ignorePlayer) && !player.isDead()){
					final Rectangle footprint = player.getBounds2();
					this._rectangleContainingPlayerAreas.setBounds(x, y, width, height);
					if (footprint.intersectsRectangle(this._rectangleContainingPlayerAreas)){
						this._containingPlayerAreas.add(new MapAreaWithPlayer(player.getX() + player.getBounds2().getMinX2(), player.getY() + player.getBounds2().getMinY2(), player.getBounds2().getWidth(), player.getBounds2().getHeight(), player));
						if (returnFirstFound){
							return (this._containingPlayerAreas);
						}
					}
				}
			}
			// Any HumanPlayer passed as ignorePlayer excludes the map's human player.
			if (!(ignorePlayer instanceof HumanPlayer) && getMap().humanPlayer != null && !getMap().humanPlayer.isDead()){
				final Rectangle footprint = getMap().humanPlayer.getBounds2();
				this._rectangleContainingPlayerAreas.setBounds(x, y, width, height);
				if (footprint.intersectsRectangle(this._rectangleContainingPlayerAreas)){
					this._containingPlayerAreas.add(new MapAreaWithPlayer(footprint.getMinX2(), footprint.getMinY2(), footprint.getWidth(), footprint.getHeight(), getMap().humanPlayer));
				}
			}
			return (this._containingPlayerAreas);
		}

		private List<BlockingFootprintArea> getContainingPropAreas(final int x, final int y, final int width, final int height, final boolean returnFirstFound){
			if (this._containingPropAreas == null){
				this._containingPropAreas = new ArrayList<>();
			}
			else{
				this._containingPropAreas.clear();
			}
			for (final PropSprite prop : findProps(null, false, false)){
				if (RectangleUtil.rectanglesIntersect(prop.getX() + prop.getBounds().getMinX2(), prop.getY() + prop.getBounds().getMinY2(), prop.getBounds().getWidth(), prop.getBounds().getHeight(), x, y, width, height)){
					// The prop's elevation is the gap between its plain Y and its elevated Y.
					this._containingPropAreas.add(new BlockingFootprintArea(new Rectangle(prop.getX() + prop.getBounds().getMinX2(), prop.getY() + prop.getBounds().getMinY2(), prop.getBounds().getWidth(), prop.getBounds().getHeight()), prop.getY() - prop.getDepth()));
					if (returnFirstFound){
						return (this._containingPropAreas);
					}
				}
			}
			return (this._containingPropAreas);
		}

		private List<BlockingFootprintArea> getContainingVehicleBlockingAreas(final int x, final int y, final int width, final int height, final boolean returnFirstFound, final VehicleInstance[] ignoreVehicles){
			if (this._containingVehicleBlockingAreas == null){
				this._containingVehicleBlockingAreas = new ArrayList<>();
			}
			else{
				this._containingVehicleBlockingAreas.clear();
			}
			final Object lockVehicles = getMap().sectorData.lockVehicles;
			// The vehicle list is only walked while holding lockVehicles.
			synchronized (lockVehicles){
				for (final VehicleInstance vehicle : getMap().sectorData.vehicles){
					// A cheap bounding-box test comes first; the exact footprint shape for the
					// vehicle's current key is tested next.
					if (!contains(ignoreVehicles, vehicle) && RectangleUtil.rectanglesIntersect(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight(), x, y, width, height)){
						final MapArea.BlockingFootprintArea footprintArea = vehicle.getBlockingAreas().get(vehicle.getOrientation());
						if (footprintArea.getShape().intersectsRectangle(x, y, width, height)){
							this._containingVehicleBlockingAreas.add(footprintArea);
							if (returnFirstFound){
								return (this._containingVehicleBlockingAreas);
							}
						}
					}
				}
			}
			return (this._containingVehicleBlockingAreas);
		}

	/**
	 * The sections of elevation areas north of horizontal slopes "high" end (first render section)
	 */
	static class ElevationAreaSectionNorthOfHorizontalSlopeHighEnd extends Rectangle{
		public ElevationAreaSectionNorthOfHorizontalSlopeHighEnd(Rectangle rect) {
			super(rect);
		}
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Holds the vehicle lock while scanning. The vehicle's bounds are tested first, then only the
	 * shape of its current out-of-bounds area.
	 */
	/**
	 * The vehicle out-of-bounds areas touching the rectangle.
	 */
	public List<VehicleInstance.OutOfBoundsAreaVehicle> getContainingVehicleOutOfBoundsAreas(Rectangle rectangle, boolean firstOnly){
		return getContainingVehicleOutOfBoundsAreas(rectangle.getMinX2(), rectangle.getMinY2(), rectangle.getWidth(), rectangle.getHeight(), firstOnly);
	}

	private List<VehicleInstance.OutOfBoundsAreaVehicle> getContainingVehicleOutOfBoundsAreas(int x, int y, int width, int height, boolean firstOnly){
		if(_containingVehicleOutOfBoundsAreas == null){
			_containingVehicleOutOfBoundsAreas = new ArrayList<VehicleInstance.OutOfBoundsAreaVehicle>();
		}
		else{
			_containingVehicleOutOfBoundsAreas.clear();
		}
		synchronized (getMap().sectorData.lockVehicles) {
			for(VehicleInstance vehicle: getMap().sectorData.vehicles){
				if(RectangleUtil.rectanglesIntersect(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight(), x, y, width, height)){
					MapArea currentAreaRoad = vehicle.getAreasByOrientation().get(vehicle.getOrientation());
					if(currentAreaRoad.getShape().intersectsRectangle(x, y, width, height)){
						_containingVehicleOutOfBoundsAreas.add((VehicleInstance.OutOfBoundsAreaVehicle) currentAreaRoad);
						if(firstOnly){
							break;
						}
					}
				}
			}
		}
		return _containingVehicleOutOfBoundsAreas;
	}

	/**
	 * Linear elevation along the trajectory. For example, start (0,0) at 0, end (100,0) at 50, and
	 * a position at (40,0) give a factor of 0.4 and an elevation of 20.
	 */
	private static int getElevationAtTrajectoryPoint(int startX, int startY, int startElevation, int endX, int endY, int endElevation, Position position){	
		float x = startX;
		float y = startY;
		float distXY = GeometryUtil.distance(x, y, endX, endY);
		float distXYGrid = (float) GeometryUtil.distanceTo(position, x, y);
		float factor = distXYGrid / distXY;
		return (startElevation + Math.round(factor * (endElevation - startElevation)));
	}

	/**
	 * Appends to result without clearing it. A cheap bounding-box test, widened by the gun size,
	 * comes before the exact intersection.
	 */
	private List<AreaIntersection> getIntersectingAreas(MapArea[] areas, int startX, int startY, int startElevation, int endX, int endY, int endElevation, int machineGunWidth, int machineGunHeight, boolean proximityMode, boolean areaPropHeightMode, boolean nearestOnly, List<AreaIntersection> result, RectangleMutable ric1){
		AreaIntersection resultPrevious = null;
		int shortestDistance = Integer.MAX_VALUE;
		for(int i = 0; i < areas.length; i++){
			MapArea area = areas[i];
			AreaIntersection intersection = null;
			if(area.getShape().intersectsRectangle(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX - endX) + machineGunWidth, Math.abs(startY - endY) + machineGunHeight)){
				intersection = getAreaIntersection(areas, area, startX, startY, startElevation, endX, endY, endElevation, machineGunWidth, machineGunHeight, proximityMode, ric1);
				if(intersection != null){
					if(nearestOnly){
						int distance = GeometryUtil.distance(startX, startY, intersection.intersection.getX(), intersection.intersection.getY());
						// Strictly less, so on equal 2D distance the earlier area in the array
						// wins.
						if(distance < shortestDistance){
							shortestDistance = distance;
							resultPrevious = intersection;
						}
					}
					else{
						result.add(intersection);
					}
					// This returns the first hit in array order, not the nearest.
					if(areaPropHeightMode){ // stop at the first intersection found
						return result;
					}
				}
			}
		}
		if(nearestOnly && resultPrevious != null){
			result.add(resultPrevious); // just keep the nearest one on result
		}
		return result;
	}

	/**
	 * Index 0 is the nearest only if intersections was empty on entry.
	 */
	private AreaIntersection getIntersectingAreaNearest(MapArea[] areas, int startX, int startY, int startElevation, int endX, int endY, int endElevation, int machineGunWidth, int machineGunHeight, boolean proximityMode, List<AreaIntersection> intersections, RectangleMutable ric1){
		getIntersectingAreas(areas, startX, startY, startElevation, endX, endY, endElevation, machineGunWidth, machineGunHeight, proximityMode, false, true, intersections, ric1);
		if(!intersections.isEmpty()){
			return intersections.get(0);
		}
		return null;
	}

	private List<AreaIntersection> getIntersectingRicochetAreas(int startX, int startY, int startElevation, int endX, int endY, int endElevation, boolean damagableAreasRemoved, boolean propsRemoved){
		if(_intersectingAreas3 == null){
			_intersectingAreas3 = new ArrayList<AreaIntersection>();
		}
		else{
			_intersectingAreas3.clear();
		}
		if(_intersectingRicochetAreas == null){
			_intersectingRicochetAreas = new ArrayList<MapArea.DamagableArea>();
		}
		else{
			_intersectingRicochetAreas.clear();
		}		
		// An empty array lets the prop and vehicle steps just append.
		MapArea.DamagableArea[] areas = new MapArea.DamagableArea[]{};
		if(!damagableAreasRemoved){
			// prepare pool of areas to search
			areas = getMap().getDamagableAreas().toArray(new MapArea.DamagableArea[getMap().getDamagableAreas().size()]);
		}
		if(!propsRemoved){
			Rectangle bounds = new Rectangle(Math.min(startX, endX), Math.min(startY, endY), Math.abs(startX-endX), Math.abs(startY-endY));
			List<PropSprite> props = findProps(bounds, false, false);
			if(!props.isEmpty()){
				// Map areas are copied first, because areas is replaced by the combined list.
				_intersectingRicochetAreas.addAll(Arrays.asList(areas)); // copy damagable map areas
				for(PropSprite prop: props){
					_intersectingRicochetAreas.addAll(prop.getDamagableAreas());
				}
				areas = _intersectingRicochetAreas.toArray(new MapArea.DamagableArea[_intersectingRicochetAreas.size()]);
			}
			synchronized (getMap().sectorData.lockVehicles) {
				for(VehicleInstance vehicle: getMap().sectorData.vehicles){
					if(bounds.intersectsRectangle(vehicle.getX(), vehicle.getY(), vehicle.getWidth(), vehicle.getHeight())){
						List<VehicleInstance.DamagableAreaVehicle> damagableAreas = vehicle.getDamagableAreas().get(vehicle.getOrientation());
						if(damagableAreas != null){
							// The list is cleared before re-adding, because areas already holds
							// everything collected so far; this avoids duplicates.
							_intersectingRicochetAreas.clear();
							_intersectingRicochetAreas.addAll(Arrays.asList(areas)); // copy damagable map areas/props
							_intersectingRicochetAreas.addAll(damagableAreas);						
							areas = _intersectingRicochetAreas.toArray(new MapArea.DamagableArea[_intersectingRicochetAreas.size()]);
						}
					}
				}
			}
		}
		getIntersectingAreas(areas, startX, startY, startElevation, endX, endY, endElevation, 1, 1, false, false, false, _intersectingAreas3, _ricochetTemp);
		if(!_intersectingAreas3.isEmpty()){
			Iterator<AreaIntersection> iter = _intersectingAreas3.iterator();
			while(iter.hasNext()){
				// The cast holds because every area in the pool is a DamagableArea. Ground areas
				// are not ricochet targets.
				boolean isGround = ((MapArea.DamagableArea)iter.next().area).isGround();
				if(isGround){
					iter.remove();
				}	
			}
		}
		return _intersectingAreas3;
	}

	/**
	 * Returns the intersection nearest to (x0,y0) in 2D, or null when the line misses the shape.
	 * On a tie, the first point wins.
	 */
	private Position getIntersection(int x0, int y0, int x1, int y1, int width, int height, MapArea area, RectangleMutable ric1){
		int[][] vector = LineUtil.createLine(x0, y0, x1, y1, width, height);
		int[][] ric = area.getShape().fillCoordinates(vector, ric1);
		int[][] intersection = null;
		Position pos = null;
		if(ric != null){
			int shortestDistance = Integer.MAX_VALUE;
			for(int i = 0; i < ric.length; i++){
				int distance = GeometryUtil.distance(x0, y0, ric[i][0], ric[i][1]);
				if(distance < shortestDistance){
					intersection = new int[][]{{ric[i][0], ric[i][1]}};
					shortestDistance = distance;
				}
			}
			pos = new Position(intersection[0][0], intersection[0][1]);
		}
		return pos;
	}

	private List<Rectangle> getOverlappingHigherAreaForRendering(ElevationAreaAndShape elevationArea, ElevationAreaAndShape elevationAreaOverlap, List<ElevationAreaAndShape> allAreas, int currentIndex){
		if(_overlapping == null){
			_overlapping = new ArrayList<Rectangle>();
		}
		else{
			_overlapping.clear();
		}
		if(_elevationAreasIntersectingSlopes == null){
			_elevationAreasIntersectingSlopes = new ArrayList<ElevationAreaAndShape>();
		}
		else{
			_elevationAreasIntersectingSlopes.clear();
		}
		boolean slopesFlatOverlapping = elevationArea.elevationArea.getSlopeDirection() != null && elevationAreaOverlap.elevationArea.getElevationAbsolute() == elevationArea.elevationArea.getElevationAbsolute();
		// The areas must overlap on x, and on y after each is shifted up by its own elevation, as
		// it appears on screen.
		if(elevationArea.shape.getMinX2() < elevationAreaOverlap.shape.getMaxX2()
			&& elevationAreaOverlap.shape.getMinX2() < elevationArea.shape.getMaxX2()
			&& elevationAreaOverlap.shape.getMinY2()-elevationAreaOverlap.elevationArea.getElevationAbsolute() < ((Rectangle)elevationArea.elevationArea.getShape()).getMaxY2() - elevationArea.elevationArea.getElevationAbsolute()
			&& elevationAreaOverlap.shape.getMaxY2()-elevationAreaOverlap.elevationArea.getElevationAbsolute() > ((Rectangle)elevationArea.elevationArea.getShape()).getMinY2()-elevationArea.elevationArea.getElevationAbsolute()){
			// The wall is the height difference. For example, an overlap at 30 over an area at 10
			// gives 20.
			int elevationWall = elevationAreaOverlap.elevationArea.getElevationAbsolute() - elevationArea.elevationArea.getElevationAbsolute();
			if(slopesFlatOverlapping){
				// A ramp next to a flat area at its own elevation uses the ramp's own drop as the
				// wall.
				elevationWall = elevationArea.elevationArea.getSlopeLength();
			}
			Rectangle rectOverlap;
			RectangleMutable ric1 = new RectangleMutable();
			if(slopesFlatOverlapping && elevationAreaOverlap.elevationArea.getShape().containsShape(elevationArea.elevationArea.getShape())){
				rectOverlap = RectangleUtil.rectangleUnion((Rectangle)elevationArea.elevationArea.getShape(), (Rectangle)elevationArea.elevationArea.getSlopeDownTo().getShape(), ric1);
			}
			else{
				rectOverlap = RectangleUtil.rectangleIntersection((Rectangle)elevationArea.elevationArea.getShape(), elevationAreaOverlap.shape, ric1);						
			}
			int x = rectOverlap.getMinX2();
			int y = 0;
			int width = rectOverlap.getWidth();
			// Cap the strip at the wall height. For example, an overlap 50 high with a wall of 20
			// gives 20.
			int height = Math.min(rectOverlap.getHeight(), elevationWall);
			if(elevationAreaOverlap.shape.containsRectangle(elevationArea.shape) || slopesFlatOverlapping){
				y = ((Rectangle)elevationArea.elevationArea.getShape()).getMaxY2();
			}
			else{
				{
					// Push a strip shorter than the wall down by the difference. For example, a
					// wall of 20 and a height of 12 place it 8 below the overlap's top.
					y = elevationAreaOverlap.elevationArea.getShape().getMaxY() + (elevationWall - height);
				}
			}
			Rectangle rect = new Rectangle(x, y, width, height);
			boolean overlappingIntersections = false;
			_elevationAreasIntersectingSlopes.clear();
			// Look only at later areas that are ramps, other than the overlap itself, and that
			// cross the strip without lying wholly inside it.
			for(int i = currentIndex; i < allAreas.size(); i++){
				ElevationAreaAndShape elevationAreaNext = allAreas.get(i);
				if(elevationAreaNext.elevationArea.getSlopeDirection() == null){
					continue;
				} // not interested in non-ramps
				if(elevationAreaNext.elevationArea.equals(elevationAreaOverlap.elevationArea)){
					continue;
				} // not interested in itself
				if(elevationAreaNext.elevationArea.getShape().intersects(rect)){
					if(!rect.containsShape(elevationAreaNext.elevationArea.getShape())){
						_elevationAreasIntersectingSlopes.add(elevationAreaNext);
						overlappingIntersections = true;
					}
				}
			}
			if(overlappingIntersections){
				// the ramps intersecting the overlap are cut out of it
				int shapeResolution = 1;
				Paths pathsClip = new Paths();
				pathsClip.add(PolygonOps.shapeToPath(rect));
				Paths pathsSubject = new Paths();
				for(ElevationAreaAndShape elevationAreaNext: _elevationAreasIntersectingSlopes){
					// A ramp that covers the whole strip is not subtracted; otherwise nothing of
					// the strip would be left.
					if(elevationAreaNext.shape.containsRectangle(rect)){
						continue;
					}
					pathsSubject.add(PolygonOps.shapeToPath(elevationAreaNext.shape));
				}				
				Paths result = PolygonOps.subtractPaths(pathsClip, pathsSubject);
				for(Path path: result){
					Shape.Point[] pathSimplified = PolygonOps.toPoints(path, false);
					OrthogonalPolygon poly = new OrthogonalPolygon(pathSimplified);
					for(Rectangle rectResult: poly.getRectangles()){
						// The rectangles from getRectangles are shifted by the polygon's bounding
						// box origin before use.
						rectResult.moveTo(poly.getBounds().getMinX2(), poly.getBounds().getMinY2());
						for(ElevationAreaAndShape rampWithOverlap: _elevationAreasIntersectingSlopes){
							if(!rampWithOverlap.elevationArea.getSlopeDirection().equals(Orientation.EAST) && !rampWithOverlap.elevationArea.getSlopeDirection().equals(Orientation.WEST)){
								continue; // only horizontal slopes
							}
							// The piece ends at or above the ramp's top, and moved down one unit
							// it touches the ramp. Its bottom edge therefore meets a horizontal
							// ramp's top.
							if(rectResult.getMaxY2() <= rampWithOverlap.shape.getMinY2() && rampWithOverlap.shape.intersectsRectangle(rectResult.getMinX2(), rectResult.getMinY2()+shapeResolution, rectResult.getWidth(), rectResult.getHeight())){
								// The subclass acts as a tag for the first render section; its
								// geometry is unchanged.
								rectResult = new ElevationAreaSectionNorthOfHorizontalSlopeHighEnd(rectResult);
								break;
							}
						}
						_overlapping.add(rectResult);
					}
				}
			}
			else{
				_overlapping.add(rect);
			}
		}
		return _overlapping;
	}

	/**
	 * True when there is no current road, or when the next road reaches further in the heading.
	 * For example, heading EAST with a current right edge of 100 and a next right edge of 130
	 * gives true. A non-cardinal heading gives false.
	 */
	private boolean getVehiclesCurrentRoadSectionChooseRoad(MapArea currentRoad, MapArea nextRoad, Orientation heading){
		boolean startOfRoadSectionChange = true;
		if(currentRoad == null){
			return true;
		}
		if(heading.equals(Orientation.EAST)){
			int right = nextRoad.getX3() + nextRoad.getWidth2();
			int currentRight = currentRoad.getX3() + currentRoad.getWidth2();			
			if(right <= currentRight){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.SOUTH)){
			int bottom = nextRoad.getY3() + nextRoad.getHeight2();
			int currentBottom = currentRoad.getY3() + currentRoad.getHeight2();			
			if(bottom <= currentBottom){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.WEST)){
			int left = nextRoad.getX3();
			int currentLeft = currentRoad.getX3();			
			if(left >= currentLeft){
				startOfRoadSectionChange = false;
			}
		}
		else if(heading.equals(Orientation.NORTH)){		
			int top = nextRoad.getY3();
			int currentTop = currentRoad.getY3();			
			if(top >= currentTop){
				startOfRoadSectionChange = false;
			}
		}
		else{
			return false;
		}
		return startOfRoadSectionChange;
	}

	/**
	* @param mirrorOverlaps If true, the overlapping parts of the later areas are inserted as well,
	* and the entries holding an area's whole shape are removed from the result.
	*/
	private void populateElevationAreasForRendering(List<ElevationAreaAndShape> result, boolean mirrorOverlaps){
		Log.debug("Populating elevation areas for rendering");
		List<MapArea.ElevationArea> elevationAreas = getMap().getSectorData().metadataObjects.elevationAreas;
		// This sorts the sector's metadata list in place, so the shared list keeps the render
		// order afterwards.
		Collections.sort(elevationAreas, _elevationAreaRenderComparator);
		for(MapArea.ElevationArea elevationArea: elevationAreas){
			result.add(new ElevationAreaAndShape(elevationArea, (Rectangle)elevationArea.getShape()));
		}
		// Start at 1, because the first area has no earlier area to be overlapped by.
		for(int i = 1; i < result.size(); i++){
			ElevationAreaAndShape elevationArea = result.get(i);
			// North and south ramps are not segmented.
			if(elevationArea.elevationArea.getSlopeDirection() != null && !elevationArea.elevationArea.getSlopeDirection().equals(Orientation.EAST) && !elevationArea.elevationArea.getSlopeDirection().equals(Orientation.WEST)){
				continue; // only flat areas and horizontal slopes are segmented
			}
			int shiftLen = 0;
			for(int j = 0; j < i; j++){
				ElevationAreaAndShape elevationAreaCompareInner = result.get(j);
				// Disjoint x ranges cannot overlap, so the y test is not needed.
				if(elevationArea.shape.getMinX2() >= elevationAreaCompareInner.shape.getMaxX2()
					|| elevationAreaCompareInner.shape.getMinX2() >= elevationArea.shape.getMaxX2()){
					continue; // definitely no overlap
				}
				// Segment when j is higher than i, or when i is a slope at the same elevation as
				// j.
				if(elevationAreaCompareInner.elevationArea.getElevationAbsolute() > elevationArea.elevationArea.getElevationAbsolute() // j is higher than i
						|| (elevationArea.elevationArea.getSlopeDirection() != null 
						     && elevationAreaCompareInner.elevationArea.getElevationAbsolute() == elevationArea.elevationArea.getElevationAbsolute())){
					List<Rectangle> overlaps = getOverlappingHigherAreaForRendering(elevationArea, elevationAreaCompareInner, result, j);
					for(Rectangle r: overlaps){
						// Insert right after the current area; shiftLen counts the insertions, so
						// later pieces keep their order behind earlier ones.
						result.add(i+shiftLen+1, new ElevationAreaAndShape(elevationAreaCompareInner.elevationArea, r)); // insert overlapping part after the current area
						shiftLen++;
					}					
				}
				if(mirrorOverlaps){
					if(elevationAreaCompareInner.elevationArea.getElevationAbsolute() < elevationArea.elevationArea.getElevationAbsolute()){
						// Mirror case: when the earlier area is lower, this area's part over it is
						// inserted too.
						List<Rectangle> overlaps = getOverlappingHigherAreaForRendering(elevationAreaCompareInner, elevationArea, result, i+shiftLen);
						for(Rectangle r: overlaps){
							result.add(i+shiftLen+1, new ElevationAreaAndShape(elevationArea.elevationArea, r)); // insert overlapping part after the current area
							shiftLen++;
						}						
					}
				}
			}
			// Skip the entries just inserted after i, so overlap pieces are never treated as areas
			// of their own. The j loop is not affected, because every insertion lands after index
			// i.
			i+=shiftLen;
		}
		// Drop every entry whose shape is still the area's whole shape, so only the inserted
		// overlap pieces remain.
		if(mirrorOverlaps){
			Iterator<ElevationAreaAndShape> iter = result.iterator();
			while(iter.hasNext()){
				ElevationAreaAndShape next = iter.next();
				if(next.elevationArea.getShape().equals(next.shape)){
					iter.remove();
				}
			}
		}
	}

	/**
	* Gets the point where the input trajectory (vector3 formed from arguments with two points)
	* intersects an area with elevation greater than or equal to the interpolated trajectory point elevation
	* (barriers), if any.
	*/
	public AreaIntersection getBlockedPosition(int startX, int startY, int startElevation, int endX, int endY, int endElevation, VehicleInstance[] vehicles){
		// A 1x1 probe in non-proximity mode.
		return getBlockingArea(startX, startY, startElevation, endX, endY, endElevation, vehicles, false, 1, 1);
	}

	public List<AbstractPlayer> getCharactersIntersectingViewport(){
		if(_charactersInViewport == null){
			_charactersInViewport = new ArrayList<AbstractPlayer>();
		}
		else{
			_charactersInViewport.clear();
		}
		// Order: the local player, then AIs, then remote players.
		if(MapScreen.getInstance().isRectangleVisible(getMap().getHumanPlayer().getPositionRectangleTargetableArea())){
			_charactersInViewport.add(getMap().getHumanPlayer());
		}
		for(AI ai: getMap().getAis()){
			if(MapScreen.getInstance().isRectangleVisible(ai.getPositionRectangleTargetableArea())){
				_charactersInViewport.add(ai);
			}
		}
		for(RemotePlayerAbstract remotePlayer: getMap().getRemotePlayers().values()){
			if(MapScreen.getInstance().isRectangleVisible(remotePlayer.getPositionRectangleTargetableArea())){
				_charactersInViewport.add(remotePlayer);
			}
		}
		return _charactersInViewport;
	}

	public List<MapArea> getContainingOutOfBoundsAreas(int x, int y, int width, int height, boolean firstOnly, AbstractPlayer player, VehicleInstance vehicle, boolean vehicleEntering){
		if(_containingOutOfBoundsAreas == null){
			_containingOutOfBoundsAreas = new ArrayList<MapArea>();
		}
		else{
			_containingOutOfBoundsAreas.clear();
		}
		// The overload fills the shared list, which is reused on every call.
		List<MapArea> result = _containingOutOfBoundsAreas;
		getContainingOutOfBoundsAreas(x, y, width, height, firstOnly, player, vehicle, vehicleEntering, result);
		return result;
	}

		/**
		 * A spot fits when the area centred on (zX, zY) is neither blocked nor out of bounds.
		 * There must also be no road 50 pixels from the front right wheel after turning the
		 * orientation twice anticlockwise, or, if checkForRightSide is set, twice clockwise.
		 */
		public boolean getVehicleParkingSpotCheckSpot(VehicleInstance vehicleInstance, Orientation orientation,
				MapArea vehicleSpotArea, int zX, int zY, boolean checkForRightSide) {
			int rectX = zX - vehicleSpotArea.getWidth2() / 2;
			int rectY = zY - vehicleSpotArea.getHeight2() / 2;
			if (!getMap().isOutsideBounds(rectX, rectY, vehicleSpotArea.getWidth2(), vehicleSpotArea.getHeight2())
					&& !isInOutOfBoundsArea(rectX , rectY , vehicleSpotArea.getWidth2(), vehicleSpotArea.getHeight2(), true, null, vehicleInstance)
					) {
				Position rightSidePosition = vehicleInstance.getMetaData().doorPositions.get(orientation).wheelFrontRight;
				int vehicleRectY = zY - vehicleInstance.getHeight() / 2;
				int vehicleRectX = zX - vehicleInstance.getWidth() / 2;
				Position position = new Position(vehicleRectX + rightSidePosition.getX(), vehicleRectY + rightSidePosition.getY());
				Position posCheckLeft = GeometryUtil.offsetPosition(position, orientation.rotateCounterClockwise().rotateCounterClockwise().getDegrees(), 50.0);
				List<MapArea> fromPointC = findRoadAreas(new Rectangle(posCheckLeft.getRoundedX(), posCheckLeft.getRoundedY(), 1, 1));
				if (fromPointC.isEmpty()) {
					return true;
				} else if (checkForRightSide) {
					Position posCheckRight = GeometryUtil.offsetPosition(position, orientation.rotateClockwise().rotateClockwise().getDegrees(), 50.0);
					List<MapArea> fromPointCRight = findRoadAreas(new Rectangle(posCheckRight.getRoundedX(), posCheckRight.getRoundedY(), 1, 1));
					if (fromPointCRight.isEmpty()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Looks at a 2 by 2 box around the point. A custom deformation area wins on its own: the
		 * first one found is returned alone and any areas collected before it are dropped.
		 */
		public List<MapArea.DamagableArea> getDamagableAreaPreferCustomDamage(int damageXScreen, int damageYScreen) {
			List<MapArea.DamagableArea> _damageableAreas;
			if (_damageableAreasPreferCustomDamage == null) {
				_damageableAreasPreferCustomDamage = new ArrayList<>();
			} else {
				_damageableAreasPreferCustomDamage.clear();
			}
			_damageableAreas = _damageableAreasPreferCustomDamage;
			_damageableAreas.clear();
			for(MapArea.DamagableArea area : getMap().getDamagableAreas()) {
				if (area.getShape().intersectsRectangle(damageXScreen-1, damageYScreen-1, 2, 2)) {
					if (area instanceof MapArea.DamagableAreaCustomDeformation) {
						_damageableAreas.clear();
						_damageableAreas.add(area);
						return _damageableAreas;
					}
					_damageableAreas.add(area);
				}
			}
			return _damageableAreas;
		}

		/**
		 * Get damageable areas that are likely to produce a richochet (typically hard ground)
		 */
		public List<MapArea.DamagableArea> getDamagableAreasHardGround(int absoluteX, int absoluteY) {
			
			List<MapArea.DamagableArea> _damageableAreas;
			if (_damageableAreasHardGround == null) {
				_damageableAreasHardGround = new ArrayList<>();
			} else {
				_damageableAreasHardGround.clear();
			}
			_damageableAreas = _damageableAreasHardGround;
			_damageableAreas.clear();
			for(MapArea.DamagableArea area : getMap().getDamagableAreas()) {
				if (area.getShape().containsPoint(absoluteX, absoluteY)) {
					if (
							(area.getEffectFilename() != null && area.getEffectFilename().contains("ricochet_cement"))
							|| (area.getEffectShotgunFilename() != null && area.getEffectShotgunFilename().contains("ricochet_cement"))
							|| (area.getEffectFilename() != null && area.getEffectFilename().contains("ricochet_steel"))
							|| (area.getEffectShotgunFilename() != null && area.getEffectShotgunFilename().contains("ricochet_steel"))
							) {
						_damageableAreas.add(area);
					}
				}
			}
			return _damageableAreas;
		}

		/**
		 * The driveway list may be absent and may hold null entries; both yield no match.
		 */
		public List<MapArea.Driveway> getDriveways(Rectangle rectangle) {
			List<MapArea.Driveway> _driveways;
			if (this._driveways == null) {
				this._driveways = new ArrayList<>();
			} else {
				this._driveways.clear();
			}
			_driveways = this._driveways;
			
			if (getMap().getSectorData().metadataObjects.driveways != null) {
				for(MapArea.Driveway driveway : getMap().getSectorData().metadataObjects.driveways) {
					if (driveway == null) {
						continue;
					}
					
					if (Rectangle.intersects(rectangle, driveway.getImageArea())) {
						_driveways.add(driveway);
					}
				}
			}
			return _driveways;
		}

		public List<DealerSpotInstance> getDrugSpots(Route route) {
			List<DealerSpotInstance> _dealerSpotInstanceAreas;
			if (_drugspotsRoute == null) {
				_drugspotsRoute = new ArrayList<>();
			} else {
				_drugspotsRoute.clear();
			}
			_dealerSpotInstanceAreas = _drugspotsRoute;

			getDrugSpots(route,null, _dealerSpotInstanceAreas );
			return _dealerSpotInstanceAreas;
		}

		/**
		 * 0 is the elevation wherever no elevation area covers the point.
		 */
		public int getElevationAbsoluteForPoint(int gameXScreen, int gameYScreen) {
			List<MapArea.ElevationArea> elevationAreas = getElevationAreas(gameXScreen, gameYScreen );
			if (!elevationAreas.isEmpty()) {
				return MapMetadata.getElevationAt(elevationAreas, gameXScreen, gameYScreen);
			}
			return 0;
		}

		public List<MapArea.ElevationArea> getElevationAreas(int mapXScreen, int mapYScreen) {
			return getElevationAreas(mapXScreen, mapYScreen, 1, 1);
		}

		/**
		 * Built once per map and shared with every query; it is not rebuilt here if the map's
		 * elevation areas change.
		 */
		public List<ElevationAreaAndShape> getElevationAreasForClipping() {
			if (getMap().elevationShapes == null) {
				getMap().elevationShapes = new ArrayList<>();
				populateElevationAreasForRendering(getMap().elevationShapes, true);
			}
			return getMap().elevationShapes;
		}

		/**
		 * The elevation areas of the whole map are stored in the map once and reused
		 * @param left
		 * @param top
		 * @param right
		 * @param bottom
		 */
		public List<ElevationAreaAndShape> getElevationAreasForRendering(int left, int top, int right, int bottom ) {
			// Each cached area is converted to its visual rectangle before the test, reusing one
			// mutable rectangle, so the result reflects where the area is drawn.
			if (getMap().elevationAreas == null) {
				getMap().elevationAreas = new ArrayList<ElevationAreaAndShape>();
				// check whole map once, then we save this
				populateElevationAreasForRendering(getMap().elevationAreas, false);
			}

			if (_elevationAreasForRendering == null) {
				_elevationAreasForRendering = new ArrayList<>();
			} else {
				_elevationAreasForRendering.clear();
			}
			
			for (ElevationAreaAndShape elevationAreaAndShape : getMap().elevationAreas) {
				if (_elevationAreasWithSurfaceIntersectingRectangle == null) {
					_elevationAreasWithSurfaceIntersectingRectangle = new RectangleMutable();
				}
				
				MapMetadata.applyElevationArea(elevationAreaAndShape.elevationArea, elevationAreaAndShape.shape, _elevationAreasWithSurfaceIntersectingRectangle);
				
				if (_elevationAreasWithSurfaceIntersectingRectangle.intersectsRectangle(left, top, right, bottom )) {
					_elevationAreasForRendering.add(elevationAreaAndShape);
				}
			}
			return _elevationAreasForRendering;
		}

		/**
		 * Returns the first entry getIntersectingAreas produced, or null when none.
		 */
		public AreaIntersection getIntersectingAreaAny(MapArea[] areas, int x, int y, int zX, int zY, int areaCentreX,
				int areaCentreY, int width, int height) {
			List<AreaIntersection> _areas;
			if (_intersectingAreas1 == null) {
				_intersectingAreas1 = new ArrayList<AreaIntersection>();
			} else {
				_intersectingAreas1.clear();
			}
			_areas = _intersectingAreas1;
			
			getIntersectingAreas(areas, x, y, zX, zY, areaCentreX, areaCentreY, width, height, false, true, false, _areas, _intersectingTemp );
			if (!_areas.isEmpty()) {
				return _areas.get(0);
			}
			return null;
		}

		/**
		 * The candidates are the characters given, or all AIs when the list is null, and the
		 * shooting player is never one of them. Returns the character whose targetable area the
		 * line meets, with the hit point and elevation, or null.
		 */
		public CharacterAndHitPosition getIntersectingCharacter(int x, int y, int elevation, int targetX, int targetY,
				int targetElevation, AbstractPlayer player, List<AbstractPlayer> characters) {
			List<AreaIntersection> _areas;
			if (_intersectingAreas2 == null) {
				_intersectingAreas2 = new ArrayList<AreaIntersection>();
			} else {
				_intersectingAreas2.clear();
			}
			_areas = _intersectingAreas2;
			
			List<AbstractPlayer.CharacterTargetableAreaMapArea> targetableAreasFromCharactersNearRectangle;
			if (_intersectingCharacters == null) {
				targetableAreasFromCharactersNearRectangle = new ArrayList<>();
				_intersectingCharacters = targetableAreasFromCharactersNearRectangle;
			} else {
				targetableAreasFromCharactersNearRectangle = _intersectingCharacters;
				targetableAreasFromCharactersNearRectangle.clear();
			}
			{
				// This box spans the shot line only to pre-filter characters by bounding box. A
				// purely horizontal or vertical shot gives it zero width or height. It is then
				// handed to getIntersectingAreas like the scratch rectangle in
				// getIntersectingAreaAny, so the filter loop has to finish first.
				RectangleMutable line = _rectangleIntersectingCharacters;
				line.setBounds(
						Math.min(x, targetX),
						Math.min(y, targetY),
						Math.abs(targetX-x),
						Math.abs(targetY-y) );
				for(AbstractPlayer character : characters != null ? characters : getMap().getAis()) {
					AbstractPlayer.CharacterTargetableAreaMapArea mapArea = character.getTargetableArea();
					if (mapArea.getShape().getBounds().intersectsRectangle(line)) {
						if (!character.equals(player)) {
							targetableAreasFromCharactersNearRectangle.add(mapArea);
						}
					}
				}
			}
			
			AbstractPlayer.CharacterTargetableAreaMapArea[] areas = targetableAreasFromCharactersNearRectangle.toArray( new AbstractPlayer.CharacterTargetableAreaMapArea[ targetableAreasFromCharactersNearRectangle.size() ] );
			
			getIntersectingAreas(areas, x, y, elevation, targetX, targetY, targetElevation, 1, 1, false, true, false, _areas, _rectangleIntersectingCharacters );

			if (!_areas.isEmpty()) {
				Log.debug("Trajectory hit detected");
				AreaIntersection areaIntersection = _areas.get(0);
				// The cast holds because only character targetable areas were passed in as
				// candidates.
				return new CharacterAndHitPosition(
						((AbstractPlayer.CharacterTargetableAreaMapArea) areaIntersection.area).getPlayer(),
						areaIntersection.intersection, areaIntersection.elevation );
			}
			return null;
		}

		/**
		 * Prefers the map set on this query. Otherwise it uses the engine's current map and throws
		 * IllegalStateException if the engine or its map is not initialised.
		 */
		MapInstanceAbstract getMap() {

			if (mapInternal != null) {
				return mapInternal;
			}
			if (MapScreen.getInstance() == null) {
				throw new IllegalStateException("Game instance is not initialized");
			} else if (MapScreen.getInstance().getMap() == null) {
				throw new IllegalStateException("Game map is not initialized");
			}
			return MapScreen.getInstance().getMap();
			
		}

		/**
		 * This refills the list getPedestrians last returned.
		 */
		public int getPedestrianCount(Route route) {
			return getPedestrians(route).size();
		}

		public List<Pedestrian> getPedestrians(Route route) {
			List<Pedestrian> _pedestrians;
			if (this._pedestrians == null) {
				this._pedestrians = new ArrayList<>();
			} else {
				this._pedestrians.clear();
			}
			_pedestrians = this._pedestrians;
			
			for (AI npc : getMap().getAis()) {
				if (npc instanceof Pedestrian) {
					Pedestrian pedestrian = (Pedestrian)npc;
					// Pedestrians are matched by the route they started on, so route must not be
					// null.
					if (route.equals(pedestrian.getRoute3())) {
						_pedestrians.add(pedestrian);
					}
				}
			}
			return _pedestrians;
		}

		public List<MultiplayerRemotePlayer> getRemotePlayersHuman() {
			List<MultiplayerRemotePlayer> _remotePlayers;
			if (_remotePlayersHuman == null) {
				_remotePlayersHuman = new ArrayList<MultiplayerRemotePlayer>();
			} else {
				_remotePlayersHuman.clear();
			}
			_remotePlayers = _remotePlayersHuman;
			
			for(RemotePlayerAbstract rem : getMap().remotePlayers.values()) {
				if (rem instanceof MultiplayerRemotePlayer) {
					MultiplayerRemotePlayer remPlayer = (MultiplayerRemotePlayer)rem;
					if (remPlayer.getProfile() != null) // players without a profile aren't human
						_remotePlayers.add(remPlayer);
				}
			}
			return _remotePlayers;
		}

		/**
		 * Only waypoints within 500 on both axes, and with a clear path from the waypoint at its
		 * ground elevation to (x, y), are considered. Returns null if none qualify.
		 */
		public RouteAndWaypoint getRouteWaypointNearest(int x, int y, int elevation) {
			Route nearestRoute = null;
			Route.WayPoint nearestWaypoint = null;
			int minDistance = Integer.MAX_VALUE;
			for(Route route : getMap().getPedestrianRoutes()) {
				for(Route.WayPoint waypoint : route.getWaypoints()) {
					int distX = Math.abs(x - waypoint.getX());
					int distY = Math.abs(y - waypoint.getY());
					// A waypoint is skipped before the costlier distance and obstruction checks
					// only when both axis gaps already reach the best distance, since its
					// straight-line distance can then not beat it.
					if (distX < 500 && distY < 500 && (distX < minDistance || distY < minDistance)) {
						int distance = GeometryUtil.distance(x, y, waypoint.getX(), waypoint.getY());
						if (mapQuery2 == null) {
							mapQuery2 = getMap().getMapQuery();
						}
						if (distance < minDistance
								&& !isPathObstructed(waypoint.getX(), waypoint.getY(), mapQuery2.getElevationAbsoluteForPoint(waypoint.getX(), waypoint.getY()), x, y, elevation, 1, 1, true)
								) {
							minDistance = distance;
							nearestRoute = route;
							nearestWaypoint = waypoint;
						}
					}
				}
			}
			if (nearestRoute != null) {
				return new RouteAndWaypoint(nearestRoute, nearestWaypoint);
			}
			return null;
		}

		/**
		 * Collects the shield areas from the sector metadata plus the map areas of props inside
		 * the box spanned by the two points. It returns the nearest one the path from (x, y) to
		 * the target crosses, or null.
		 */
		public AreaIntersection getShieldPosition(int x, int y, int elevation, int targetX, int targetY,
				int targetElevation) {
			List<MapArea> _shieldAreas;
			if (this._shieldAreas == null) {
				this._shieldAreas = new ArrayList<>();
			} else {
				this._shieldAreas.clear();
			}
			_shieldAreas = this._shieldAreas;
			
			if (this._shieldPositionIntersecting == null) {
				this._shieldPositionIntersecting = new ArrayList<>();
			} else {
				this._shieldPositionIntersecting.clear();
			}
			

			_shieldAreas.addAll(getMap().sectorData.metadataObjects.shieldAreas);
			Rectangle rect = new Rectangle(Math.min(x, targetX), Math.min(y,  targetY), Math.abs(x-targetX), Math.abs(y-targetY));
			if (mapQuery == null) {
				mapQuery = getMap().getMapQuery();
			}
			List<PropSprite> props = mapQuery.findProps(rect, false, false);
			for(PropSprite prop : props) {
				MapArea mapArea = prop.getArea();
				if (mapArea != null) {
					_shieldAreas.add(mapArea);
				}
			}
			
			// Ignore shield areas near the starting position
			Iterator<MapArea> iterator = _shieldAreas.iterator();
			while (iterator.hasNext()) {
				MapArea shieldArea = iterator.next();
				if (MapInstanceAbstract.isNearArea(x, y, shieldArea)) {
					iterator.remove();
				}
			}

			AreaIntersection intersect = getIntersectingAreaNearest(_shieldAreas.toArray( new MapArea[ _shieldAreas.size() ] ), x, y, elevation, targetX, targetY, targetElevation, 1, 1, false, _shieldPositionIntersecting, _shieldPositionTemp );
			if (intersect != null) {
				// A new Position is built rather than moving the old one, and the returned
				// intersection is then 29 pixels higher on screen than the geometric hit point.
				intersect.intersection = new Position(intersect.intersection.getX(), intersect.intersection.getY() - 29);
			}
			return intersect;
		}

		/**
		 * Id 0 is rejected. The search holds the sector vehicle lock and returns null when no
		 * vehicle has the id.
		 */
		public VehicleInstance getVehicle(long vehicleId) {
			if (vehicleId == 0)
				throw new IllegalArgumentException();
			synchronized(getMap().sectorData.lockVehicles) {
				for(VehicleInstance vehicle : getMap().sectorData.vehicles) {
					if (vehicle.getVehicleEntity().getId() == vehicleId) {
						return vehicle;
					}
				}
			}
			return null;
		}

		/**
		 * The route needs at least one waypoint. Otherwise get(0) throws, while a single waypoint
		 * yields 0. Each leg must be axis-aligned within a margin of 60 for pedestrian routes and
		 * 1 otherwise; a leg off in both axes throws UnsupportedOperationException.
		 */
		public int getVehicleCount(Route route) {
			int carCount = 0;
			synchronized (route.getWaypointLock()) {
				
				Route.WayPoint prevWaypoint = route.getWaypoints().get(0);
				int margin;
				if (getMap().hasPedestrianRouteId(route.getPedestrianRouteId())) {
					margin = 60;
				} else {
					margin = 1;
				}

				for(int idx = 1;idx < route.getWaypoints().size(); idx++) {
					Route.WayPoint waypoint = route.getWaypoints().get(idx);
					if (Math.abs(waypoint.getX() - prevWaypoint.getX()) > margin && Math.abs(waypoint.getY() - prevWaypoint.getY()) > margin) {
						throw new UnsupportedOperationException("Expected route waypoints to be axis-aligned, were " + prevWaypoint.getPosition() + " and " + waypoint.getPosition() );
					}
					// Each leg becomes a box at least 1 wide. For example, (100,200) to (100,500)
					// gives left 100, top 200, 1 by 300.
					List<VehicleInstance> vehicles = getVehicles(
							Math.min(waypoint.getX(), prevWaypoint.getX() ),
							Math.min(waypoint.getY(), prevWaypoint.getY() ),
							Math.max(1, Math.abs(waypoint.getX() - prevWaypoint.getX() ) ),
							Math.max(1, Math.abs(waypoint.getY() - prevWaypoint.getY() ) ) 
							);
					carCount += vehicles.size();
					prevWaypoint = waypoint;
				}
			}

			return carCount;
		}

		public PositionAndOrientation getVehicleParkingSpot(VehicleInstance vehicleInstance, Rectangle sectionPlacement) {
			return getVehicleParkingSpot(vehicleInstance, sectionPlacement, null, 0);
		}

		/**
		 * A spot at the curb of the road section in the given direction.
		 */
		public PositionAndOrientation getVehicleParkingSpot(VehicleInstance vehicleInstance, Rectangle sectionPlacement, Orientation direction) {
			return getVehicleParkingSpot(vehicleInstance, sectionPlacement, direction, 0);
		}

		public PositionAndOrientation getVehicleParkingSpotForRoute(VehicleInstance vehicle) {
			return getVehicleParkingSpot(vehicle, vehicle.getBounds(), vehicle.getOrientation(), 25);
		}

		public List<VehicleInstance> getVehicles(int left, int top, int right, int bottom ) {
			return getVehicles(left, top, right, bottom, false);
		}

		/**
		 * Get the road area that the vehicle is on
		 */
		public MapArea getVehiclesCurrentRoadSection(Rectangle sectionPlacement,
				Orientation vehicleOrientation) {
			MapArea roadArea = null;
			for(MapArea roadMapArea : findRoadAreas(sectionPlacement)) {
				if (getVehiclesCurrentRoadSectionChooseRoad(roadArea,roadMapArea,vehicleOrientation)) {
					roadArea = roadMapArea;
				}
			}
			return roadArea;
		}

		/**
		 * Same as getVehicles, but with the flag for positioning images set.
		 */
		public List<VehicleInstance> getVehiclesIncludePositioningImages(int left, int top, int right, int bottom ) {
			return getVehicles(left, top, right, bottom, true);
		}

        public List<VehicleInstance> getVehiclesWithProjectedPositionsIntersecting(int x, int y, int width, int height) {
            if (_vehiclesWithProjectedPosition == null) {
                _vehiclesWithProjectedPosition = new ArrayList<VehicleInstance>();
            } else {
                _vehiclesWithProjectedPosition.clear();
            }

            // The vehicles lock is held while scanning, but the caller reads the returned list
            // after the lock is released.
            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    Rectangle projectedPosition = vehicle.getProjectedPosition();
                    // Vehicles without a projected position are skipped rather than matched.
                    if (projectedPosition == null) {
                        continue;
                    }
                    if (RectangleUtil.rectanglesIntersect(
                            projectedPosition.getMinX2(),
                            projectedPosition.getMinY2(),
                            projectedPosition.getWidth(),
                            projectedPosition.getHeight(),
                            x, y,
                            width, height)) {
                        _vehiclesWithProjectedPosition.add(vehicle);
                    }
                }
            }

            return _vehiclesWithProjectedPosition;
        }

        public List<Gangster> getWorkerSoldiers(HumanPlayer player) {
            if (_soldiers == null) {
                _soldiers = new ArrayList<Gangster>();
            } else {
                _soldiers.clear();
            }

            // There is one entry per worker status, in profile order. Each AI is cast to Gangster,
            // so an AI of another type throws ClassCastException.
            for (WorkerStatus workerStatus : player.getProfile().getWorkers()) {
                _soldiers.add((Gangster)getMap().getAIForCharacter(workerStatus.getWorker()));
            }
            return _soldiers;
        }

        public List<MapArea.ZebraCrossing> getZebraCrossings(Rectangle area, boolean firstMatchOnly) {
            if (_zebraCrossings == null) {
                _zebraCrossings = new ArrayList<MapArea.ZebraCrossing>();
            } else {
                _zebraCrossings.clear();
            }

            for (MapArea.ZebraCrossing zebraCrossing : getMap().sectorData.metadataObjects.zebraCrossings) {
                // A null area matches nothing, so the result is empty. With firstMatchOnly the
                // list holds at most one crossing.
                if (area != null && zebraCrossing.getShape().intersectsRectangle(
                        area.getMinX2(),
                        area.getMinY2(),
                        area.getWidth(),
                        area.getHeight())) {
                    _zebraCrossings.add(zebraCrossing);
                    if (firstMatchOnly) {
                        break;
                    }
                }
            }

            return _zebraCrossings;
        }

        public boolean isEnemyGangAmbushOngoing() {
            for (EnemyGangInstance enemyGang : getMap().getEnemyGangs()) {
                // This returns on the first gangster in an ongoing ambush. With no gangs it
                // returns false.
                for (Gangster gangster : enemyGang.getGangsters(true)) {
                    if (gangster.isGangActive()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isInOutOfBoundsArea(
                int x,
                int y,
                int width,
                int height,
                boolean includeShopAreas,
                AbstractPlayer player,
                VehicleInstance vehicle) {
            // Only emptiness matters, so the search stops at its first hit.
            if (_containingOutOfBoundsAreas3 == null) {
                _containingOutOfBoundsAreas3 = new ArrayList<MapArea>();
            } else {
                _containingOutOfBoundsAreas3.clear();
            }

            return !getContainingOutOfBoundsAreas(x, y, width, height, includeShopAreas, player, vehicle, true, _containingOutOfBoundsAreas3).isEmpty();
        }

        public boolean isOffAccessibleMapOrOutofBounds(
                int x,
                int y,
                int width,
                int height,
                AbstractPlayer player,
                VehicleInstance vehicle) {
            // The out-of-bounds search runs only when the accessible-map test is false. It passes
            // false for includeShopAreas, so player areas are part of that search.
            return getMap().isOutsideBounds(x, y, width, height) ||
                    isInOutOfBoundsArea(x, y, width, height, false, player, vehicle);
        }

        /**
         * Checks if the straight path between the given points is obstructed
         *
         * @return false if nothing in the path, true otherwise
         */
        public boolean isPathObstructed(int x1, int y1, int z1, int x2, int y2, int z2, int width, int height, boolean includePoint) {
            if (_pathObstructedAreas == null) {
                _pathObstructedAreas = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedAreas.clear();
            }
            if (_pathObstructedAreasResult == null) {
                _pathObstructedAreasResult = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedAreasResult.clear();
            }

            if (_pathObstructedIntersecting == null) {
                _pathObstructedIntersecting = new ArrayList<AreaIntersection>();
            } else {
                _pathObstructedIntersecting.clear();
            }

            // Only the sector's static blocking footprints are considered here. Props, players and
            // vehicles are ignored.
            _pathObstructedAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);

            // Elevation filtering runs before the nearest-intersection search, and only the
            // filtered list is passed on.
            filterBlockingAreasWithElevation(_pathObstructedAreas, _pathObstructedAreasResult, x1, y1, z1, x2, y2, z2);

            return getIntersectingAreaNearest(
                    _pathObstructedAreasResult.toArray(new MapArea[_pathObstructedAreasResult.size()]), x1, y1, z1, x2, y2, z2, width, height, includePoint, _pathObstructedIntersecting, _pathObstructedTemp) != null;
        }

        public boolean isPathObstructedCurrently(int x1, int y1, int z1, int x2, int y2, int z2, int width, int height, boolean includePoint, AbstractPlayer player) {
            if (_pathObstructedCurrentlyAreas == null) {
                _pathObstructedCurrentlyAreas = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedCurrentlyAreas.clear();
            }
            if (_pathObstructedCurrentlyAreasResult == null) {
                _pathObstructedCurrentlyAreasResult = new ArrayList<MapArea.BlockingFootprintArea>();
            } else {
                _pathObstructedCurrentlyAreasResult.clear();
            }
            if (_pathObstructedCurrentlyIntersecting == null) {
                _pathObstructedCurrentlyIntersecting = new ArrayList<AreaIntersection>();
            } else {
                _pathObstructedCurrentlyIntersecting.clear();
            }

            // Unlike isPathObstructed, this adds dynamic obstacles near the path on top of the
            // static blocking footprints.
            _pathObstructedCurrentlyAreas.addAll(getMap().sectorData.metadataObjects.blockingFootprintAreas);
            // Props, players and vehicles are collected only inside the box swept by the path,
            // widened by the mover's size. Example: x1 40, x2 10 and width 8 give x 10 and width
            // 38. The box reaches x 48, where the mover's far edge ends at the x1 end.
            _pathObstructedCurrentlyAreas.addAll(getContainingPropAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2),
                        false));

            _pathObstructedCurrentlyAreas.addAll(getContainingPlayerAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), player, false));

            _pathObstructedCurrentlyAreas.addAll(getContainingVehicleBlockingAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), false, null));

            _pathObstructedCurrentlyAreas.addAll(getContainingVehicleOutOfBoundsAreas(
                    Math.min(x1, x2),
                    Math.min(y1, y2),
                    width + Math.abs(x1 - x2),
                    height + Math.abs(y1 - y2), false));

            filterBlockingAreasWithElevation(_pathObstructedCurrentlyAreas, _pathObstructedCurrentlyAreasResult, x1, y1, z1, x2, y2, z2);

            return getIntersectingAreaNearest(
                    _pathObstructedCurrentlyAreasResult.toArray(new MapArea[_pathObstructedCurrentlyAreasResult.size()]), x1, y1, z1, x2, y2, z2, width, height, includePoint, _pathObstructedCurrentlyIntersecting, _pathObstructedCurrentlyTemp) != null;
        }

        /**
         * Looks at the current road section for the world rectangle and figures out where next to the curb the
         * vehicle can be parked, on the side given by the direction or, if the direction is null, the side nearest
         * to the rectangle's center.
         *
         * @return null if no parking position found
         */
        private PositionAndOrientation getVehicleParkingSpot(VehicleInstance vehicle, Rectangle worldArea, Orientation direction, int distanceFromCurb) {
            // When no direction is given, the vehicle's own orientation picks the road section.
            // The parking side is still chosen from the rectangle's center below.
            MapArea road = getVehiclesCurrentRoadSection(worldArea, direction == null ? vehicle.getOrientation() : direction);
            if (road == null) {
                return null; // road section not found
            }

            // the section has well defined width & height, so the road's direction follows from its shape
            boolean eastWest = road.getHeight2() > road.getWidth2();

            // determine which side of the road we'll be parking on
            Orientation parkingPositionOrientation;
            boolean northOrEast = false;
            if (eastWest) {
                // With no direction, the side follows the rectangle center compared with the road
                // center. Example: a road at x 100 with width 60 has its center at 130. A
                // rectangle centered at 140 parks NORTH, and one centered at 120 parks SOUTH.
                if ((direction == null && worldArea.getMinX2() + worldArea.getWidth() / 2 > road.getX3() + road.getWidth2() / 2) ||
                    (direction != null && direction.isNorthward())) {
                    northOrEast = true;
                    parkingPositionOrientation = Orientation.NORTH;
                } else {
                    parkingPositionOrientation = Orientation.SOUTH;
                }
            } else {
                if ((direction == null && worldArea.getMinY2() + worldArea.getHeight() / 2 > road.getY3() + road.getHeight2() / 2) ||
                        (direction != null && direction.isEastward())) {
                    northOrEast = true;
                    parkingPositionOrientation = Orientation.EAST;
                } else {
                    parkingPositionOrientation = Orientation.WEST;
                }
            }

            // The sprite for the parking orientation supplies the footprint used for curb
            // distances. The vehicle's current orientation is not used here.
            MapArea adjacentCarSprite = vehicle.getAreasByOrientation().get(parkingPositionOrientation);

            int vehicleX = worldArea.getMinX2() + worldArea.getWidth() / 2;
            int vehicleY = worldArea.getMinY2() + worldArea.getHeight() / 2;
            int nearestPositionOnRoadTouchingCurb;
            int nearestAdjacentVehicleEdgeToParkingSpotThirdVar;
            if (eastWest) {
                if (northOrEast) {
                    nearestPositionOnRoadTouchingCurb = vehicleX + adjacentCarSprite.getWidth2() / 2;
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = road.getX3() + road.getWidth2();
                } else {
                    nearestPositionOnRoadTouchingCurb = road.getX3();
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = vehicleX - adjacentCarSprite.getWidth2() / 2;
                }
            } else {
                if (northOrEast) {
                    nearestPositionOnRoadTouchingCurb = vehicleY + adjacentCarSprite.getHeight2() / 2;
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = road.getY3() + road.getHeight2();
                } else {
                    nearestPositionOnRoadTouchingCurb = road.getY3();
                    nearestAdjacentVehicleEdgeToParkingSpotThirdVar = vehicleY - adjacentCarSprite.getHeight2() / 2;
                }
            }

            // This is the gap between the vehicle edge and the curb across the road. Example:
            // center x 140, sprite width 20, road x 100 with width 60 gives |150 - 160| = 10.
            int distance = Math.abs(nearestPositionOnRoadTouchingCurb - nearestAdjacentVehicleEdgeToParkingSpotThirdVar);
            // Already within the requested distance: the current center is kept and only the
            // orientation changes. The spot is not checked for obstructions.
            if (distance < distanceFromCurb) {
                Log.debug("Preferred parking position already close to curb");
                return new PositionAndOrientation(vehicleX, vehicleY, parkingPositionOrientation);
            }

            int parkingSpotAdjustedX;
            int parkingSpotAdjustedY;
            if (eastWest) {
                if (northOrEast) {
                    parkingSpotAdjustedX = road.getX3() + road.getWidth2() - adjacentCarSprite.getWidth2() / 2;
                } else {
                    parkingSpotAdjustedX = road.getX3() + adjacentCarSprite.getWidth2() / 2;
                }
                // Along the road the spot is pushed by twice the curb gap. A zero distanceFromCurb
                // always uses the north/east direction here.
                if (northOrEast || distanceFromCurb == 0) {
                    parkingSpotAdjustedY = vehicleY - (distance * 2);
                } else {
                    parkingSpotAdjustedY = vehicleY + (distance * 2);
                }
            } else {
                if (northOrEast || distanceFromCurb == 0) {
                    parkingSpotAdjustedX = vehicleX + (distance * 2);
                } else {
                    parkingSpotAdjustedX = vehicleX - (distance * 2);
                }
                if (northOrEast) {
                    parkingSpotAdjustedY = road.getY3() + road.getHeight2() - adjacentCarSprite.getHeight2() / 2;
                } else {
                    parkingSpotAdjustedY = road.getY3() + adjacentCarSprite.getHeight2() / 2;
                }
            }

            // With zero distance, only the cross axis is snapped to the curb. The original
            // along-road coordinate is tried first, before the shifted candidates below.
            if (distanceFromCurb == 0) {
                if (eastWest) {
                    vehicleX = parkingSpotAdjustedX;
                } else {
                    vehicleY = parkingSpotAdjustedY;
                }
                if (getVehicleParkingSpotCheckSpot(vehicle, parkingPositionOrientation, adjacentCarSprite, vehicleX, vehicleY, false)) {
                    return new PositionAndOrientation(new Position(vehicleX, vehicleY), parkingPositionOrientation);
                }
            }

            // Up to four candidates step half a vehicle width further along the road, starting at
            // offset 0. Example: width 40 gives offsets 0, 20, 40 and 60. The first candidate that
            // passes the check wins; null is returned when all fail.
            int offsetAmount = vehicle.getWidth() / 2;
            int offset;
            for (int i = 0; i < 4; i++) {
                int x, y;
                if (eastWest) {
                    if (northOrEast) {
                        offset = i * offsetAmount;
                        y = parkingSpotAdjustedY - offset;
                    } else {
                        offset = i * offsetAmount;
                        y = parkingSpotAdjustedY + offset;
                    }
                    x = parkingSpotAdjustedX;
                } else {
                    if (northOrEast) {
                        offset = i * offsetAmount;
                        x = parkingSpotAdjustedX - offset;
                    } else {
                        offset = i * offsetAmount;
                        x = parkingSpotAdjustedX + offset;
                    }
                    y = parkingSpotAdjustedY;
                }

                if (getVehicleParkingSpotCheckSpot(vehicle, parkingPositionOrientation, adjacentCarSprite, x, y, false)) {
                    return new PositionAndOrientation(new Position(x, y), parkingPositionOrientation);
                }
            }
            
            return null;
        }

        private List<VehicleInstance> getVehicles(int worldX, int worldY, int width, int height, boolean includeProjectedPositions) {
            if (_vehiclesInArea == null) {
                _vehiclesInArea = new ArrayList<VehicleInstance>();
            } else {
                _vehiclesInArea.clear();
            }

            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    // A vehicle matches on its current rectangle or, when
                    // includeProjectedPositions is set, on its projected rectangle as well.
                    if (RectangleUtil.rectanglesTouch(
                            vehicle.getX(),
                            vehicle.getY(),
                            vehicle.getWidth(),
                            vehicle.getHeight(),
                            worldX, worldY,
                            width, height) ||
                            // optionally also match the projected position
                            (includeProjectedPositions &&
                                vehicle.getProjectedPosition() != null &&
                                RectangleUtil.rectanglesTouch(
                                        vehicle.getProjectedPosition().getX(),
                                        vehicle.getProjectedPosition().getY(),
                                        vehicle.getProjectedPosition().getWidth(),
                                        vehicle.getProjectedPosition().getHeight(),
                                        worldX, worldY,
                                        width, height))) {
                        _vehiclesInArea.add(vehicle);
                    }
                }
            }
            return _vehiclesInArea;
        }

        public abstract List<ClippedAreaDrawable> findClippingSprites(Rectangle bounds, boolean firstMatchOnly);

        public abstract List<Powerline> findPowerlines(Rectangle bounds);

        public abstract List<PositionedObject> getPositionedObjects();

        public abstract List<PropSprite> findProps(Rectangle bounds, boolean firstMatchOnly, boolean interior);

        public abstract List<MapArea> findRoadAreas(Shape search);

        public abstract List<MapArea> findSidewalkAreas(Shape search);

        public List<MapArea.ElevationArea> getElevationAreas(int x, int y, int width, int height) {
            if (_elevationAreas == null) {
                _elevationAreas = new ArrayList<MapArea.ElevationArea>();
            } else {
                _elevationAreas.clear();
            }

            // A sector without elevation data yields an empty list, and null entries are skipped.
            if (getMap().getSectorData().metadataObjects.elevationAreas == null) {
                return _elevationAreas;
            }
            for (int i = 0; i < getMap().getSectorData().metadataObjects.elevationAreas.size(); i++) {
                MapArea.ElevationArea area = getMap().getSectorData().metadataObjects.elevationAreas.get(i);
                if (area != null &&
                    area.getShape().intersectsRectangle(x, y, width, height)) {
                    _elevationAreas.add(area);
                }
            }
            return _elevationAreas;
        }

        public abstract List<CoverAreaSprite> findCoverSprites(Rectangle source, boolean firstTouchingOnly);

        /**
         * Sources are checked in a fixed order: map areas, then player areas unless
         * includeHiddenShopAreas is set, then vehicle out-of-bounds areas, then prop areas. With
         * stopAfterFirstResult the first non-empty source returns, so the list holds hits from at
         * most one source. Results are appended to the given list, which the caller must clear
         * beforehand.
         */
        private List<MapArea> getContainingOutOfBoundsAreas(int x, int y, int width, int height, boolean includeHiddenShopAreas, AbstractPlayer player, VehicleInstance vehicle, boolean stopAfterFirstResult, List<MapArea> result) {
            for (MapArea outOfBoundsArea : getMap().getOutOfBoundsAreas()) {
                if (outOfBoundsArea.getShape().intersectsRectangle(x, y, width, height)) {
                    result.add(outOfBoundsArea);
                    if (stopAfterFirstResult) {
                        return result;
                    }
                }
            }

            if (!includeHiddenShopAreas) {
                List<MapArea.BlockingFootprintArea> hiddenShopAreas = getContainingPlayerAreas(x, y, width, height, player, stopAfterFirstResult);
                result.addAll(hiddenShopAreas);
                if (stopAfterFirstResult && !hiddenShopAreas.isEmpty()) {
                    return result;
                }
            }

            List<VehicleInstance.OutOfBoundsAreaVehicle> offroadingAreas = getContainingVehicleOutOfBoundsAreas(x, y, width, height, stopAfterFirstResult);
            // The tested vehicle's own areas are removed before the emptiness check, so a vehicle
            // never counts as out of bounds because of itself. The comparison uses equals, so the
            // areas of every equal vehicle are dropped.
            if (vehicle != null) {
                for (Iterator<VehicleInstance.OutOfBoundsAreaVehicle> it = offroadingAreas.iterator(); it.hasNext();) {
                    VehicleInstance.OutOfBoundsAreaVehicle oaaV = it.next();
                    if (oaaV.getVehicle().equals(vehicle)) {
                        it.remove();
                    }
                }
            }
            result.addAll(offroadingAreas);
            if (stopAfterFirstResult && !offroadingAreas.isEmpty()) {
                return result;
            }

            List<MapArea.BlockingFootprintArea> footprintAreas = getContainingPropAreas(x, y, width, height, stopAfterFirstResult);
            result.addAll(footprintAreas);
            if (stopAfterFirstResult && !footprintAreas.isEmpty()) {
            }

            return result;
        }

        public List<DealerSpotInstance> getDrugSpots(Shape bounds) {
            if (_drugspotsArea == null) {
                _drugspotsArea = new ArrayList<DealerSpotInstance>();
            } else {
                _drugspotsArea.clear();
            }
            return getDrugSpots(null, bounds, _drugspotsArea);
        }

        private List<DealerSpotInstance> getDrugSpots(Route location, Shape bounds, List<DealerSpotInstance> list) {
            for (DealerSpotInstance dealerSpot : getMap().sectorData.dealerSpots) {
                // The public overload always passes a null location, so only the bounds filter
                // applies there. A null bounds keeps every dealer spot. The bounds test uses only
                // the spot's position point, not its extent.
                if (location != null && !dealerSpot.getPedestrianRoutes().contains(location)) {
                    continue;
                }
                if (bounds != null && !bounds.containsPoint(dealerSpot.getPosition().getRoundedX(), dealerSpot.getPosition().getRoundedY())) {
                    continue;
                }
                list.add(dealerSpot);
            }
            return list;
        }

        public VehicleInstance getVehicle(int worldX, int worldY, int width, int height, boolean checkBatteryChargingArea) {
            synchronized (getMap().sectorData.lockVehicles) {
                for (VehicleInstance vehicle : getMap().sectorData.vehicles) {
                    // With checkBatteryChargingArea, the vehicle rectangle is moved up by its
                    // elevation before the test. The first match in list order is returned, or
                    // null if none matches.
                    if (RectangleUtil.rectanglesIntersect(
                        vehicle.getX(),
                        vehicle.getY() + (checkBatteryChargingArea ? -vehicle.getSyncFrame() : 0),
                        vehicle.getWidth(),
                        vehicle.getHeight(),
                        worldX,
                            worldY,
                            width,
                            height)) {
                        return vehicle;
                    }
                }
                return null;
            }

        }

        public VehicleInstance getVehicle(int worldX, int worldY, boolean checkBatteryChargingArea) {
            // A 1x1 rectangle turns the area test into a point test.
            return getVehicle(worldX, worldY, 1, 1, checkBatteryChargingArea);
        }

        public List<VehicleInstance> getVehicles() {
            if (_vehicles == null) {
                _vehicles = new ArrayList<VehicleInstance>();
            } else {
                _vehicles.clear();
            }

            synchronized (getMap().sectorData.lockVehicles) {
                // The vehicles are copied under the lock so the caller can iterate without holding
                // it, but only until the next call clears this list.
                _vehicles.addAll(getMap().sectorData.vehicles);
            }

            return _vehicles;
        }
  }

	/**
	 * A blocking footprint that also records which player it came from. Its elevation is the
	 * player's elevation at construction.
	 */
	public static class MapAreaWithPlayer extends MapArea.BlockingFootprintArea implements Serializable{

		private static final long serialVersionUID = 1L;
		private AbstractPlayer player;

		public MapAreaWithPlayer(final int x, final int y, final int width, final int height, final AbstractPlayer player){
			super(new Rectangle(x, y, width, height), player.getElevation());
			this.player = player;
		}

	}

	/**
	 * Holds everything loaded for the current sectors. release frees it when those sectors are
	 * left.
	 */
	public static class MapSectorData {
		
		// Rendered map sections; entries may be null
		MapTile[][] renderedSections;

		public List<Rectangle> sectors = new ArrayList<Rectangle>();
		public MapMetadataObjects metadataObjects = new MapMetadataObjects();
		public CoverAreaSprite[] coverAreas = new CoverAreaSprite[0];
		private List<DealerSpotInstance> dealerSpots = new ArrayList<DealerSpotInstance>();
		ClippedAreaDrawable[] clippingAreas = new ClippedAreaDrawable[0];
		List<PropSprite> props = new ArrayList<>();

		List<PropertyInstance> properties = new ArrayList<>();
		private ObstacleGrid graph; 
		/**
		 * Starts as an unmodifiable empty list, so AIs are supplied by replacing the list, not by
		 * adding to it.
		 */
		List<AI> ais = Collections.unmodifiableList(new ArrayList<>());
		Map<String, PedestrianRouteStats> pedestrianRouteStats;
		Map<String, List<MapArea.Plot>> pedestrianRouteAccessiblePlots = new HashMap<String, List<MapArea.Plot>>();
		List<Powerline> powerlines;
		List<PropertyIconHolder> propertyIconHolders; 
		private HashMap<WeaponType, ArrayList<String>> _accessibleEnemySprites;
		private Set<VehicleInstance> vehicles = new HashSet<>();
		/**
		 * Guards vehicles. release iterates the set while holding this lock.
		 */
		Object lockVehicles = new Object();
		Set<Shape> customDamageAreasAlreadyHit = new HashSet<>();
		List<Deformation2> deformations = new ArrayList<>();
		/**
		 * Lock object associated with deformations.
		 */
		Object lockDeformations = new Object();
		private RectangleMutable _r = new RectangleMutable();
		
		public MapTile[][] getRenderedSections() {
			return renderedSections;
		}
		
		public boolean intersectsWithSectors(int x, int y, int width, int height) {
			// Reuses the single scratch rectangle in _r instead of allocating one per call, so
			// calls that overlap on the same sector data would overwrite each other's bounds.
			RectangleMutable r = _r;
			r.setBounds(x, y, width, height);
			return intersectsWithSectors(r);
		}

		/**
		 * Releases what this sector data holds; the accompanying workers and the player's
		 * vehicle given in the settings are kept.
		 * 
		 * @param mia
		 */
		public void release(MapInstanceAbstract mia, CrossSectorSettings cs) {
			for (AI ai : ais) {
				// A null cs keeps nothing, so every AI is destroyed.
				if (cs == null || !cs.accompanyingWorkers.contains(ai))
					ai.destroy();
			}

			ArrayList<PropertyInstance> _props = new ArrayList<PropertyInstance>(properties);
			for (PropertyInstance ai : _props) {
				mia.removeProperty(ai.getProperty());
			}

			// renderedSections must be set before release is called. Rows may differ in length,
			// and null entries are skipped.
			for (int i = 0; i < renderedSections.length; i++) {
				for (int j = 0; j < renderedSections[i].length; j++) {
					if (renderedSections[i][j] != null)
						renderedSections[i][j].invalidate();
				}
			}
			
			// The player's vehicle is kept when crossing sectors
			synchronized (lockVehicles) {
				for (VehicleInstance vi : vehicles) {
					// If cs has no playerVehicle, equals with null is false and every vehicle is
					// released.
					if (cs == null || !vi.equals(cs.playerVehicle))
						vi.dispose();
				}
			}

			// propertyIconHolders may still be null, and a holder's icon stays null until its
			// addIcon callback has run.
			if (propertyIconHolders != null) {
				for (PropertyIconHolder propertyIconHolder : propertyIconHolders) {
					if (propertyIconHolder.getIcon() != null) {
						propertyIconHolder.getIcon().release();
					}
				}
			}
			
			for (PropSprite propInstance : props) {
				propInstance.releaseSprites();
			}
		}

		/**
		 * True as soon as any sector overlaps the shape. With no sectors this is always false.
		 */
		public boolean intersectsWithSectors(Shape r) {
			for (Rectangle sector: sectors) {
				if (sector.intersects(r)) {
					return true;
				}
			}
			return false;
		}
	}

	public interface DeformationGraphicDrawCallback {
		void draw(ICanvas cx, int xCanvas, int yCanvas, Rectangle rect);
		int getHeight();
		int getWidth();
	}

	/**
	 * An object placed on the map that loads its resources before it is drawn.
	 */
	public interface MapObject extends Drawable {
		void load(Callback callback);
	}

	/**
	 * A route a player has paused and takes up again.
	 */
	public interface PausedRoute {
		void resume();
	}

	/**
	 * A map area together with the weapon type it was looked up for.
	 */
	public static class AreaEntry {
		private MapArea area;
		private WeaponType weaponType;

		public AreaEntry(MapArea area, WeaponType weaponType) {
			this.area = area;
			this.weaponType = weaponType;
		}

		public MapArea getArea() {
			return area;
		}
	}

	public static class DeformationGraphic {
		private double alpha = 1.0;
        private String image;
		private int imageWidth;
		private int imageHeight;
		private ICanvas imageRenderedOnCanvas;
		private DeformationGraphicDrawCallback imageDrawCallback;
		/**
		 * Applied by draw around the drawing position; draw itself takes no scale.
		 */
		private float scale = 1f;

		@Deprecated
		public DeformationGraphic() {
		}

		public DeformationGraphic setScale(float scale) {
			this.scale = scale;
			return this;
		}
		
		/**
		 * Width and height read 0 until the image manager reports the image as loaded.
		 */
		public DeformationGraphic(String image, CallbackParam<DeformationGraphic> cb) {
			this.image = image;
			PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady(image, new ImageManager.ImageLoadCallback() {
				@Override
				public void onImageLoaded(PlatformBitmap img) {
					imageWidth = img.getWidth();
					imageHeight = img.getHeight();
					// A zero width after loading is only logged. The graphic is still handed to
					// cb.
					if (imageWidth == 0) {
						String msg = "Creating invalid deformation graphic: " + DeformationGraphic.this.toString();
						MapScreen.logException(new Exception(msg));
					}
					if (cb != null) {
						cb.perform(DeformationGraphic.this);
					}
				}
			});
		}

		public void draw(final ICanvas cx, final int xCanvas, final int yCanvas, Rectangle clippingFrame) {
			if (scale != 1f) {
				cx.save();
				cx.translate(xCanvas, yCanvas);
				cx.scale(scale, scale);
				cx.translate(-xCanvas, -yCanvas);
			}
			if (imageRenderedOnCanvas != null) {
				if (!MapScreen.isCoreLoaded()) {
					CanvasDrawer.drawCanvasWithOpacity(imageRenderedOnCanvas, cx, xCanvas, yCanvas, clippingFrame, alpha);
				}
			} else if (imageDrawCallback != null) {
				imageDrawCallback.draw(cx, xCanvas, yCanvas, clippingFrame);
			} else {
				// With neither a canvas nor a callback, every draw waits on the image manager, so
				// the image may be painted after this call returns.
				PrivabexEngineCoreLoader.getPlatform().getImageManager().onReady(image, new ImageManager.ImageLoadCallback() {
					@Override
					public void onImageLoaded(PlatformBitmap img) {
						CanvasDrawer.drawBitmapWithOpacity(img, cx, xCanvas, yCanvas, clippingFrame, alpha);
					}
				});
			}
			if (scale != 1f) {
				cx.restore();
			}
		}

		public DeformationGraphic(ICanvas canvas) {
			this.imageRenderedOnCanvas = canvas;
		}

		public DeformationGraphic(DeformationGraphicDrawCallback cb) {
			this.imageDrawCallback = cb;
		}

		/**
		 * A pre-rendered canvas takes precedence over a draw callback, and a draw callback over
		 * the loaded image size.
		 */
		public int getHeight() {
			int height;
			if (imageRenderedOnCanvas != null) {
				height = imageRenderedOnCanvas.getHeight();
			} else if (imageDrawCallback != null) {
				height = imageDrawCallback.getHeight();
			} else {
				height = imageHeight;
			}
			return height;
		}
		
		public String getImage() {
			return image;
		}

		public int getWidth() {
			int width;
			if (imageRenderedOnCanvas != null) {
				width = imageRenderedOnCanvas.getWidth();
			} else if (imageDrawCallback != null) {
				width = imageDrawCallback.getWidth();
			} else {
				width = imageWidth;
			}
			return width;
		}

		/**
		 * A graphic built only from a draw callback reports no image.
		 */
		public boolean hasImage() {
			return image != null || imageRenderedOnCanvas != null;
		}
		
		public DeformationGraphic setAlpha(double alpha) {
			this.alpha = alpha;
			return this;
		}

		/**
		 * Redirect to
		 * {@link ImageManager#swap(String)}
		 * @return
		 */
		public boolean isLoading() {
			// Without an image name there is nothing to load, so this returns false.
			return image != null ? PrivabexEngineCoreLoader.getPlatform().getImageManager().swap(image) : false;
		}
		
		@Override
		public String toString() {
			return "image=[" + image + "], image width = " + imageWidth + ", canvas=[" + imageRenderedOnCanvas + "], callback = [" + imageDrawCallback + "]";
		}
	}

	public static final class PropertyIconHolder {
		private PropertyIcon icon;
		private PropertyInstance propertyInstance;
		private Position position;

		public PropertyIconHolder(PropertyInstance propertyInstance, Position position) {
			super();
			this.propertyInstance = propertyInstance;
			this.position = position;
		}

		public void addIcon(final Callback onClick, final Callback onReady) {
			// Places the icon's top-left corner 32 pixels left of and above the holder position.
			// The icon field stays null until the PropertyIcon is ready, and it fades in before
			// onReady runs.
			new PropertyIcon(position.getRoundedX() - 32, position.getRoundedY() - 32, propertyInstance, onClick, new CallbackParam<PropertyIcon>() {
				@Override
				public void perform(PropertyIcon leObj) {
					icon = leObj;
					icon.fadeIn();
					if (onReady != null) onReady.perform();
				}
				});
		}

		public void clearIcon() {
			this.icon = null;
		}

		public PropertyIcon getIcon() {
			return icon;
		}

		public Position getPosition() {
			return position;
		}

		public PropertyInstance getPropertyInstance() {
			return propertyInstance;
		}
		
		/**
		 * True only when the player's anchor is strictly less than 140 from the holder position.
		 */
		public boolean isInRange(HumanPlayer p) {
			// The two axis checks reject far-off players cheaply before the Euclidean test.
			// Offsets of 100 and 100 pass both axis checks, but their distance of about 141.4
			// fails the 140 limit.
			return Math.abs(p.getAnchorX() - position.getX()) < 140 &&
					Math.abs(p.getAnchorY() - position.getY()) < 140 &&
						GeometryUtil.distance(position.getX(), position.getY(), p.getAnchorX(), p.getAnchorY()) < 140;
		}
	}

	public interface DrawableLoadable extends Drawable {
		void onReady(Callback cb);
	}
}
