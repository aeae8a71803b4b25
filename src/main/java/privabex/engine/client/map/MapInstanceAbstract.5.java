package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.AccessibleCharacter;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Neighborhood;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.event.general.TerritoryUnlockedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public abstract class MapInstanceAbstract
{
  private MapQueryAbstract mapQuery;
  private Map<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>> gangRelationships =
      new HashMap<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>>();
  protected MapSectorData sectorData;
  MultiplayerSession multiplayerSession;

  private boolean initialized;
  private HumanPlayer humanPlayer;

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

  private static class TrajectoryHit
  {
    private boolean characterHitWasKilled;
    private Position ricochetPosition;
    private Position propOrCharacter;
    private int elevation;
    private AbstractPlayer character;
    private Position edgeOfRange;
    private int edgeOfRangeElevation;

    private TrajectoryHit(Position ricochetPosition, Position propOrCharacter, int elevation,
        AbstractPlayer character, VehicleInstance vehicleHit, Position edgeOfRange, int edgeOfRangeElevation)
    {
      this.ricochetPosition = ricochetPosition;
      this.propOrCharacter = propOrCharacter;
      this.elevation = elevation;
      this.character = character;
      this.edgeOfRange = edgeOfRange;
      this.edgeOfRangeElevation = edgeOfRangeElevation;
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

  public static class PedestrianRouteStats
  {
    private float middleClassPercent;
    private float upperClassPercent;
    private float pedestriansPerMinuteOneDirection;

    public float getMiddleClassPercent()
    {
      return middleClassPercent;
    }

    public float getPedestriansPerMinuteOneDirection()
    {
      return pedestriansPerMinuteOneDirection;
    }

    public float getUpperClassPercent()
    {
      return upperClassPercent;
    }

    private PedestrianRouteStats(float middleClassPercent, float upperClassPercent,
        float pedestriansPerMinuteOneDirection)
    {
      this.middleClassPercent = middleClassPercent;
      this.upperClassPercent = upperClassPercent;
      this.pedestriansPerMinuteOneDirection = pedestriansPerMinuteOneDirection;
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
    return getMapMetadata().mapName;
  }

  public MapQueryAbstract getMapQuery()
  {
    // Each call creates a new query. The cached mapQuery field is not used here.
    return createQuery(this);
  }

  public String getNeighborhoodName(int x, int y)
  {
    MapArea.NeighborhoodArea neighborhoodArea = null;
    // The first neighborhood area containing the point wins. Overlapping areas are resolved by
    // list order.
    for(MapArea.NeighborhoodArea n : sectorData.metadataObjects.neighborhoods)
    {
      if(n.getShape().contains(x, y))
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
    for(Iterator<Neighborhood> i=humanPlayer.getPlayerProfile().getGameData().getNeighborhoods().iterator(); i.hasNext();)
    {
      neighborhood = i.next();
      // The area's id must match a neighborhood in the player's game data, otherwise this throws.
      if(neighborhood.getId()==neighborhoodArea.getNeighborhoodId())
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

  public MultiplayerSession getMultiplayerSession()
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
      knownRouteIds += (!StringUtil.isEmpty(knownRouteIds) ? ", " : "")+r.getPedestrianRouteId();
    }
    if(route==null)
    {
      throw new IllegalArgumentException("No pedestrian route found with route id '"+pedestrianRouteId+"' on map '"+
        getMapMetadata().mapName+"' (routes = "+knownRouteIds+")");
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
      routeAngle = GeometryUtil.getAngle(waypointA.getPosition(), waypointB.getPosition());
      // Both ends lie offsetLeftOfRoute away from the position, perpendicular to the segment. A
      // crossing is only found when the segment passes within that distance of the position.
      closestRouteVectorPositionA = GeometryUtil.getPositionAtAngle(
        position, GeometryUtil.normalizeAngle(routeAngle+90), offsetLeftOfRoute);
      closestRouteVectorPositionB = GeometryUtil.getPositionAtAngle(
        position, GeometryUtil.normalizeAngle(routeAngle-90), offsetLeftOfRoute);
      // crossing of the route segment with the line through the position perpendicular to it
      crossPosition = GeometryUtil.getIntersection(
        waypointA.getX(), waypointA.getY(), waypointB.getX(), waypointB.getY(),
        closestRouteVectorPositionA.getX(), closestRouteVectorPositionA.getY(),
        closestRouteVectorPositionB.getX(), closestRouteVectorPositionB.getY()
      );
      // The perpendicular line misses this segment, so the segment cannot supply a candidate.
      if(crossPosition==null)
      {
        continue;
      }
      crossDistance = GeometryUtil.getDistance(crossPosition, position);
      // A nearer crossing is accepted only if the straight path from the position to it is not
      // blocked. A blocked nearer crossing leaves the previous best in place.
      if(closestCrossPosition==null || crossDistance < closestCrossPositionDistance)
      {
        // The query is created on first need and kept in the field for later calls.
        if(mapQuery==null)
        {
          mapQuery = getQuery();
        }
        int elevation = mapQuery.getElevationAbsoluteForPoint(crossPosition.getX(), crossPosition.getY());
        if(mapQuery.getBlockedPosition(
            position.getX(),
            position.getY(),
            positionRadius,
            crossPosition.getX(),
            crossPosition.getY(),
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
      routeAngle = GeometryUtil.getAngle(waypointA.getPosition(), waypointB.getPosition());
      // The angle is taken from the later waypoint back to the earlier one, so "left" here is
      // judged against that reversed direction. The cross counts as left when the direction from
      // the position to it lies within 90 degrees of that angle minus 90.
      crossIsLeftOfRoute = GeometryUtil.getAngleDifference(GeometryUtil.normalizeAngle(routeAngle-90),
        GeometryUtil.getAngle(position, closestCrossPosition))<90;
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
    MapQueryAbstract mqa = getQuery();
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
        d = GeometryUtil.getDistance(w.getPosition(), position);
        // Ties keep the first waypoint found. A waypoint qualifies only if its own spot is free
        // and the path to it from the position is not obstructed.
        if(d<=maxDistance && d < shortestDistance)
        {
          elevation = mqa.getElevationAbsoluteForPoint(w.getX(), w.getY());
          if(!isPositionBlocked(w.getX(), w.getY(), 1, 1)
              && !mqa.isPathObstructed(
                 position.getX(), position.getY(), radius, w.getX(), w.getY(), elevation, 10, 10, true))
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
    Position hitPosition = new Position(characterHit.getPositionRectangleTargetableArea().getMiddleX(),
        characterHit.getPositionRectangleTargetableArea().getMiddleY()+29);
    int elevation = characterHit.getElevation()+29;
    boolean characterHitWasKilled = wasCharacterKilled(sourcePlayer, characterHit, hitPosition, elevation);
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
      Logger2.log("Finding plots along pedestrian routes");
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
              Logger2.log("Plot ["+plot+"] found on route ["+route+"]");
              accessiblePlots.add(plot);
              i3.remove();
            }
          }
        }
        Logger2.log(accessiblePlots.size()+" plots found along pedestrian route ["+route+"]");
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
        propertyInstance = getPropertyInstanceFor(plot);
        // Disabled properties count toward no class and no total.
        if(propertyInstance.getProperty().isDisabled())
        {
          continue;
        }
        totalNumberOfProperties++;
        if(propertyInstance==null ||
            propertyInstance.getProperty().getPropertyType().getPropertyLevel().equals(PropertyType.PropertyLevel.LOWERCLASS))
        {
          lowerClassProperties++;
        }
        else if(propertyInstance.getProperty().getPropertyType().getPropertyLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS))
        {
          middleClassProperties++;
        }
        else if(propertyInstance.getProperty().getPropertyType().getPropertyLevel().equals(PropertyType.PropertyLevel.UPPERCLASS))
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
      Logger2.log("Found "+totalNumberOfProperties+" properties on the pedestrian route ["+
        pedestrianRouteId+"]: "+lowerClassProperties+" lower class ("+lowerClassPercent+"%), "+
          middleClassProperties+" middle class ("+middleClassPercent+"%), "+ upperClassProperties+
          " upper class ("+upperClassPercent+"%)");

      // find all accessible properties and determine how many pedestrians pass them,
      // for each route they could be accessible from, divide the number of pedestrians which pass
      // by the number of routes which they can be accessed from.
      float pedestriansPerSecond = 0f;
      for(MapArea.Plot plot : plots)
      {
        propertyInstance = getPropertyInstanceFor(plot);
        if(propertyInstance!=null && propertyInstance.getProperty().getPropertyType().getPedestriansPerMinute()!=0)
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
          pedestriansPerSecond += propertyInstance.getProperty().getPropertyType().getPedestriansPerMinute()/numberOfRoutesToThisProperty;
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
      if(ai.getDTO().getId()==aiId)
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
    final Shape oldMapAreaBounds = getBounds().duplicate(0, 0);
    applyRestriction(restriction);
    Set<AccessibleCharacter> accessibleCharacters = humanPlayer.getPlayerProfile().getGameData().getAccessibleCharacters();
    Shape newMapAreaBounds = getBounds();
    // Every enemy now standing inside the enlarged bounds becomes an accessible character, created
    // with id 0.
    for(AbstractPlayer ai : getAis())
    {
      if(ai instanceof privabex.engine.client.player.Enemy && newMapAreaBounds.contains(ai.getPositionRectangle()))
      {
        accessibleCharacters.add(new AccessibleCharacter(0L, ai.getSpriteName(), ai.getWeapon()));
      }
    }
    updateTargeting();
    PrivabexEngineCore.getInstance().loadAssetsForNewGameState(new VoidCallback()
    {
      @Override
      public void perform()
      {
        // Fired only after the assets for the new game state have loaded. The sector reload is
        // then scheduled with a delay of 500.
        EventBus.fire(new TerritoryUnlockedEvent(oldMapAreaBounds));
        // reload the map
        PrivabexEngineCoreLoader.getPlatform().createTimer(new Timer.TimerRunnable()
        {
          @Override
          public void run(Timer timer)
          {
            PrivabexEngineCoreLoader.getMapRenderer().clear();
            loadSector(
                PrivabexEngineCoreLoader.getMapRenderer().getVisibleArea(), null, true, false
            );
          }
        }).schedule(500);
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
      if(ai.getDTO().equals(baseCharacter))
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
    if(getRestrictions()==null || getRestrictions().isEmpty())
    {
      return null;
    }
    boolean restrictionConditionMet;
    MapRestriction restrictionFound = null;
    for(MapRestriction r : getRestrictions())
    {
      if(r.isApplied())
      {
        // restriction has already been applied
        continue;
      }
      // An unapplied blocking restriction ends the search, so no restriction after it can be
      // returned until it is applied.
      if(r.isBlocking() && !r.isApplied())
      {
        restrictionFound = null;
        break;
      }
      // A restriction with neither enemies nor story events also ends the search with null.
      if((r.getEnemies()==null || r.getEnemies().isEmpty()) &&
          r.getStoryEvents().isEmpty())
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
      for(Iterator<StoryEvent> i4=r.getStoryEvents().iterator(); i4.hasNext();)
      {
        StoryEvent storyEvent = i4.next();
        if(!humanPlayer.getPlayerProfile().getGameData().getCompletedStoryEvents().contains(storyEvent))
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
      for(Iterator<AccessibleCharacter> i=getHumanPlayer().getPlayerProfile().getGameData().getAccessibleCharacters().iterator(); i.hasNext();)
      {
        AccessibleCharacter accessibleCharacter = i.next();
        // Only sprites with the gangster prefix are collected, each at most once per weapon type.
        if(!accessibleCharacter.getSpriteName().startsWith(Gangster.SPRITENAME_PREFIX))
        {
          continue;
        }
        ArrayList<String> sprites = sectorData._accessibleEnemySprites.get(accessibleCharacter.getWeaponType());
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
    return getMapMetadata().playerStartPosition.getOrientation();
  }
}
