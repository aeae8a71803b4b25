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
import privabex.engine.client.domain2.CityHeat;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

public abstract class MapInstanceAbstract {
	
	private static int instanceCounter = 0;
	private static Map<Position, String[][]> mapDataCache = new HashMap<Position, String[][]>();   
	private static Map<Position, String[][]> blockedSliceCache = new HashMap<Position, String[][]>();
	private Gangster primaryGangster;
	private Gangster secondaryGangster;
	private CityHeat cityHeat;
	private List<String> pedestrianRouteIds;
	
	@Deprecated
	private boolean legacyFlag;
	
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationShapes;
	private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;
	private MapQueryAbstract mapQuery;
	
	private boolean active;
	 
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
	MultiplayerSession multiplayerSession; 
	
	private boolean initialized;
	
	private HumanPlayer humanPlayer;
	
	private Rectangle bounds;
 
	public MapInstanceAbstract(MapMetadata metadata, MapSectorData sectorData, 
			Profile player, boolean initialized, MultiplayerSession multiplayerSession) {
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
	private static void createPedestrianRoutes(List<Route> routes, RouteGraph graph, final Transformer<InitialProperty, PropertyMetadata> transformer) {
		int counter = 0;
		
		for (RouteGraphRoute graphRoute : graph.getRoutes()) {
			final List<Shape.Point> points = new ArrayList<Shape.Point>();
			 
			// Start property points go ahead of the graph nodes and end property points after
			// them, using the first and last connection, so point order follows the route's
			// direction.
			if (graphRoute.getStartProperty() != null) {				
				addConnectionPoints(points, graphRoute.getStartProperty(), (RouteGraphConnection) graphRoute.getConnections().get(0), false, transformer);
			}
			
			graphRoute.forEachNode(new CallbackParam<RouteGraphNode>() {
				@Override
				public void perform(RouteGraphNode p) {				 
					points.add(new Shape.Point(p.getX(), p.getY()));
				}
			});
			
			if (graphRoute.getEndProperty() != null) {
				addConnectionPoints(points, graphRoute.getEndProperty(), (RouteGraphConnection) graphRoute.getConnections().get(graphRoute.getConnections().size() - 1), true, transformer);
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
		
		Logger2.info("Created " + counter + " pedestrian route(s) from metadata");
	}	
	
	//Maps the route's middle and upper class share to two density levels.
	private void applyRouteDensity(Route route, Holder<Integer> combatantsPrimary, Holder<Integer> combatantsSecondary) {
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
		if (new Rectangle(plot.getShapeX() - distance, plot.getShapeY() - distance, plot.getShapeWidth() + distance * 2, plot.getShapeHeight() + distance * 2)
				.contains(waypoint1.getX(), waypoint1.getY(), mapCellWidth, mapCellHeight)) {
		
			List<Position> positions = new ArrayList<Position>();
			
			// Only the plot side facing the waypoint is sampled, one cell inside its edge. Above
			// and below are tested before left and right, so a diagonal waypoint samples the top
			// or bottom edge. A waypoint within the plot's extent on both axes gets no samples,
			// and the method returns false.
			if (waypoint1.getY() < plot.getShapeY()) {
				for (int iX = 0; iX < plot.getShapeWidth(); iX += mapCellWidth) {
					positions.add(new Position(plot.getShapeX() + iX, plot.getShapeY() + mapCellHeight));
				}
			}
			else if (waypoint1.getY() > plot.getShapeY() + plot.getShapeHeight()) {
				for (int iX = 0; iX < plot.getShapeWidth(); iX += mapCellWidth) {
					positions.add(new Position(plot.getShapeX() + iX, plot.getShapeY() + plot.getShapeHeight() - mapCellHeight));
				}
			}
			else if (waypoint1.getX() < plot.getShapeX()) {
				for (int iY = 0; iY < plot.getShapeHeight(); iY += mapCellHeight) {
					positions.add(new Position(plot.getShapeX() + mapCellWidth, plot.getShapeY() + iY));
				}
			}
			else if (waypoint1.getX() > plot.getShapeX() + plot.getShapeWidth()) {
				for (int iY = 0; iY < plot.getShapeHeight(); iY += mapCellHeight) {
					positions.add(new Position(plot.getShapeX() + plot.getShapeWidth() - mapCellWidth, plot.getShapeY() + iY));
				}
			}
			
			MapQueryAbstract path = createQuery(this);
						
			for (Position position : positions) {                                      
				int elevation1_1 = path.getElevationAbsoluteForPoint(position.getX(), position.getY());
				int elevation1_2 = path.getElevationAbsoluteForPoint(waypoint1.getX(), waypoint1.getY());
				
				// One unobstructed line from the waypoint to any sampled edge position, each at
				// its own elevation, is enough.
				if (path.getBlockedPosition(
						waypoint1.getX(), waypoint1.getY(), elevation1_2,
						position.getX(), position.getY(), elevation1_1,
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
		
		int centerX = mapArea.getShapeX() + mapArea.getShapeWidth() / 2;
		int centerY = mapArea.getShapeY() + mapArea.getShapeHeight() / 2;
		
		// Distance is tested per axis against the area's center, so the near zone is a 240 by 240
		// square. With center 50, x = 169 is near and 170 is not.
		return Math.abs(x - centerX) < distance && Math.abs(y - centerY) < distance;
	}
	 
	public static String[][] buildSliceUrls(int sectorX, int sectorY, int gangsterX, int gangsterY, String mapName, String extension, Position[] exceptions) {
		final int sliceWidth = getChunkWidth();
		final int sliceHeight = getChunkHeight();		
		
		// Column and row counts are the far coordinates divided by 512 and rounded up, so
		// gangsterX 1100 gives 3 columns. Slices that are skipped stay null in the result.
		int maxXChunks = (int)Math.ceil(gangsterX / 512.0F);
		int maxYChunks = (int)Math.ceil(gangsterY / 512.0F);
		String result[][] = new String[maxXChunks][maxYChunks];
		
		for (int iX = 0; iX < maxXChunks; iX++) {
			for (int iY = 0; iY < maxYChunks; iY++) {
				int offsetX = iX * sliceWidth;
				int offsetY = iY * sliceHeight;
				
				//Do not load slice if it's totally out of map max bounds.
				if (offsetX + sliceWidth < sectorX || offsetY + sliceHeight < sectorY || offsetX > gangsterX || offsetY > gangsterY) {					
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
	
	public static String[][] buildPngSliceUrls(int sectorX, int sectorY, int gangsterX, int gangsterY, String mapName, Position[] exceptions) {
		return buildSliceUrls(sectorX, sectorY, gangsterX, gangsterY, mapName, "png", exceptions);
	}
	
	private EnemyGang createEnemyGang(List<Gangster> gangsters, Gangster captain) {
		// Creates the profile's enemy gang set on first use so the add below never meets null.
		if (humanPlayer.getProfile().getPlayerData().getEnemyGangs() == null) {
			humanPlayer.getProfile().getPlayerData().setEnemyGangs(new HashSet<EnemyGang>());
		}			 
		
		// The gang is named after the first gangster's foot location, so gangsters must not be
		// empty.
		EnemyGang gang = new EnemyGang(0L, generateGangName(gangsters.get(0).getFootLocationX(), gangsters.get(0).getFootLocationY()), captain.getDTO());
		humanPlayer.getProfile().getPlayerData().getEnemyGangs().add(gang);		
		
		for (Gangster gangster : gangsters) {			
			gangster.getDTO().setEnemyGang(gang);
		}
		 
		return gang;
	}
	
	private EnemyGangInstance createEnemyGangInstance(final EnemyGang gang, List<Gangster> gangsters, Gangster captain,
			final CallbackParam<EnemyGangInstance> onTerritoryInitialized
			) {
		final EnemyGangInstance gangInstance = new EnemyGangInstance(gang, this, captain);		

		for (Gangster gangster : gangsters) {			
			gangster.addToGang(gangInstance);
			// Each member's status timestamp is reset to 0 when it joins the gang.
			gangster.getDTO().setStatusTimestamp(0L);
			gangster.restoreReachedHomeLocationTimestamp();
		}
		
		gangInstance.getTerritory().initialize(new VoidCallback() {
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
}
