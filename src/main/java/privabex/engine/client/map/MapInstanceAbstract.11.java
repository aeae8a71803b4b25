package privabex.engine.client.map;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jbox2d.dynamics.Body;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.InitialProperty;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.GametimeTracker;

public abstract class MapInstanceAbstract {

  private Gangster gangster;

  private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;

  private Object lock = new Object();
  protected MapSectorData sectorData;
  private HumanPlayer humanPlayer;
  private Rectangle bounds;

  /**
   * Carries the escorting workers and the player's vehicle across a sector switch, so they survive
   * release of the old sector.
   */
  static class CrossSectorSettings {

    List<Gangster> accompanyingWorkers;
    VehicleInstance playerVehicle;

    public CrossSectorSettings(List<Gangster> accompanyingWorkers, VehicleInstance playerVehicle) {
      this.accompanyingWorkers = accompanyingWorkers;
      this.playerVehicle = playerVehicle;
    }

  }

  public static class AreaIntersection {

    public MapArea area;
    public Position intersection;
    public Integer elevation;

    public AreaIntersection(MapArea area, Position intersection, Integer elevation) {
      this.area = area;
      this.intersection = intersection;
      this.elevation = elevation;
    }

  }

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
    for (WorkerStatus workerStatus : humanPlayer.getProfile().getWorkerStatuses()) {
      if (workerStatus.getType().equals(WorkerType.SOLDIER) ||
          workerStatus.getType().equals(WorkerType.UNASSIGNED)) {
        accompanyingWorkersOverScenes.add((Gangster) getAIForCharacter(workerStatus.getCharacter()));
      }
    }

    CrossSectorSettings settings = new CrossSectorSettings(accompanyingWorkersOverScenes,
        humanPlayer.getVehicle());
    sectorData.release(this, settings);
    List<Body> bodiesToDestroy = new ArrayList<>();
    bodiesToDestroy.add(humanPlayer.getBox2dBody());
    // The vehicle is null when the player is on foot. In that case only the player and escort
    // bodies are destroyed.
    if (settings.playerVehicle != null) {
      settings.playerVehicle.addBox2dBodies(bodiesToDestroy);
    }
    for (Gangster gangster : settings.accompanyingWorkers) {
      bodiesToDestroy.add(gangster.getBox2dBody());
    }

    // All collected bodies are destroyed in a single batch.
    PrivabexEngineCore.getInstance().getBox2D().destroyBodies(bodiesToDestroy);
    applyCrossSectorSettings(currentRectangle, settings);
    // This requires applyCrossSectorSettings to leave at least one sector in the list, otherwise
    // get(0) throws. The first sector becomes the map bounds.
    bounds = sectorData.sectors.get(0);

    PrivabexEngineCore.getInstance().getBox2D().setMap(this);

  }

  /**
   * Builds a fresh list on each call. Every property starts with id 0, which means none of them
   * has been assigned an id yet.
   */
  List<Property> createInitialProperties() {
    List<Property> propertyList = new ArrayList<Property>();
    for (InitialProperty initialProperty : sectorData.metadataObjects.initialProperties) {
      propertyList.add(new Property(0L, initialProperty.getPropertyType(), initialProperty.getOrientation(),
          initialProperty.getX(), initialProperty.getY(), initialProperty.getName()));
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

  abstract void applyCrossSectorSettings(Rectangle currentRectangle,
                                         CrossSectorSettings crossSectorSettings);

  public abstract boolean isPlayerInVehicle();

  public abstract List<MapRestriction> getRestrictions();

  public abstract MapQueryAbstract getQuery();

  public abstract void enterSector(Rectangle currentRectangle, VoidCallback waterCallback,
                                   boolean removePlayer, boolean removeAIForWorkers);

  abstract MapQueryAbstract createQuery(MapInstanceAbstract mapInstance);

  public abstract void setCells(List<MapRenderable> cells);

  public abstract List<MapArea> getAreas();

  public abstract void paint(ICanvas canvas);

  public abstract List<Rectangle> collectOverlapping(Rectangle rectangle, boolean includeObjects,
                                                     List<Rectangle> result);

  public abstract Shape getBounds();

  public abstract List<MapArea.Plot> getPlots();

  abstract List<MapArea.Plot> getPlotsFor(Property metadata);

  public abstract boolean isPropPlaceable(PropInstance prop);

  abstract boolean isPropertyAllowed(Property property);

  public abstract List<MapArea.DamagableArea> getDamagableAreas();

  public abstract List<PropertyInstance> getPropertyInstances();

  public abstract PropertyInstance getPropertyInstanceFor(MapArea.Plot plot);

  abstract void applyDamage(Rectangle currentRectangle, VoidCallback callback,
                            Deformation2 registration, PropInstance pigeon,
                            List<PropInstance> pigeons, Set<MapRenderable> cells,
                            CallbackParam<Integer> damageCallback);

  public abstract PropertyMetadata getPropertyMetadata(PropertyType propertyType, Orientation orientation);

  public abstract List<MapArea.ElevationArea> getElevationAreas2();

  /**
   * Sub-sectors are 256 units, half of the 512 chunk width.
   */
  public final int getSubSectorWidth() {
    return 256;
  }

  public final int getSubSectorHeight() {
    return 256;
  }

  public abstract MapRenderable[][] getCells();

  public abstract void addProp(PropInstance prop);

  abstract PropertyInstance createPropertyInstance(Property property, boolean isSaveGame);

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
        Logger2.log("Unrecognized weapon type for shield: " + weaponType);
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

  public static class RouteAndWaypoint {

    public Route route;
    public Route.WayPoint waypoint;

    public RouteAndWaypoint(Route route, Route.WayPoint waypoint) {
      this.route = route;
      this.waypoint = waypoint;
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
            float areaSortOrder = x.getShapeWidth() * x.getShapeHeight() / 10000.0f;
            int slopeSortOrder = x.getSlopeFrom() != null ? 50000 : 0;
            return x.getStackNumberFromBase() * 100000 + slopeSortOrder + areaSortOrder;
          }

          @Override
          public int compare(MapArea.ElevationArea x, MapArea.ElevationArea y) {
            float xOrder = getSortOrder(x);
            float yOrder = getSortOrder(y);
            // On an exact tie the bottom edge (y2) decides, so lower-placed areas sort later. This
            // cast requires every elevation area shape to be a Rectangle.
            if (xOrder == yOrder) {
              xOrder += ((Rectangle) x.getShape()).getY2();
              yOrder += ((Rectangle) y.getShape()).getY2();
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
    RectangleMutable temp2 = new RectangleMutable();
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
    private List<RemotePlayer> _remotePlayersHuman;
    private List<Gangster> _soldiers;
    private List<VehicleInstance> _vehicles2;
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
          if (RectangleUtil.intersects(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2),
              Math.abs(y1 - y2), blockingFootprintArea.getShapeX(),
              blockingFootprintArea.getShapeY(),
              blockingFootprintArea.getShapeWidth(),
              blockingFootprintArea.getShapeHeight())) {
            out.add(blockingFootprintArea);
          }
        }
      }
    }

  }

}
