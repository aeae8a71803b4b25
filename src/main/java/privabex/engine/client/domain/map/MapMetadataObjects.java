/*
 * Holds the serializable set of metadata lists and maps describing one map: areas, props, routes,
 * spots, initial entities and start positions, all public and mutated directly by callers. Every
 * collection starts empty, so readers can iterate without null checks, except the two route
 * graphs, which stay null until assigned. The two transient connection lists are skipped by Java
 * serialization, so after deserializing they are null rather than empty and must be rebuilt before
 * use.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;

public class MapMetadataObjects implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<MapArea> outOfBoundsAreas = new ArrayList<>();
    public List<MapArea.BlockingFootprintArea> blockingFootprintAreas = new ArrayList<>();
    public List<MapArea> shieldAreas = new ArrayList<>();
    public List<MapArea.DamagableArea> damagableAreas = new ArrayList<>();
    public List<MapArea.CoverArea> coverAreas = new ArrayList<>();
    public List<MapArea.ClippingArea> clippingAreas = new ArrayList<>();
    public List<MapArea.BackgroundImageArea> backgroundImageAreas = new ArrayList<>();
    public List<MapArea> roadAreas = new ArrayList<>();
    /**
     * Keyed by a string name, each entry holding the positions and orientations listed under that
     * key.
     */
    public Map<String, List<PositionAndOrientation>> roadAreasWithNoSidewalk = new HashMap<>();
    public List<MapArea.FenceArea> fenceFootprints = new ArrayList<>();
    public List<Prop> props = new ArrayList<>();
    public List<Route> pedestrianRoutes = new ArrayList<>();
    /**
     * Not serialized: after deserialization this field is null, because field initializers do not
     * run for a Serializable class being read back.
     */
    public transient List<RouteGraphConnection> pedestrianGraphConnectionsTransient = new ArrayList<>();
    public List<DealerSpot> dealerSpots = new ArrayList<>();
    public List<MapArea.PowerlineConnection> powerlineConnections = new ArrayList<>();
    public List<MapArea.Plot> plots = new ArrayList<>();
    public @Deprecated List<InitialEnemy> initialEnemies = new ArrayList<>();
    public Map<String, List<WeaponType>> initialEnemySpriteNamesAndDefaultWeapons = new HashMap<>();
    public List<InitialMapRestriction> initialMapRestrictions = new ArrayList<>();
    public List<InitialProperty> initialProperties = new ArrayList<>();
    public List<InitialVehicle> initialVehicles = new ArrayList<>();
    public List<PositionAndOrientation> multiplayerStartPositions = new ArrayList<>();
    /**
     * Routes are looked up by string key here, while pedestrian routes are kept as a plain list.
     */
    public Map<String, Route> vehicleRoutes = new HashMap<>();
    /**
     * Transient like the pedestrian connections, so it is null after deserialization until it is
     * rebuilt.
     */
    public transient List<RouteGraphConnection> vehicleGraphConnectionsTransient = new ArrayList<>();
    public List<MapArea.Sidewalk> sidewalks = new ArrayList<>();
    public List<MapArea.Driveway> driveways = new ArrayList<>();
    public List<MapArea.ZebraCrossing> zebraCrossings = new ArrayList<>();
    public List<MapArea> mockVehicles = new ArrayList<>();
    public List<MapArea.NeighborhoodArea> neighborhoods = new ArrayList<>();
    public List<MapArea.TerrainTypeArea> terrainTypeAreas = new ArrayList<>();
    public List<MapArea.ElevationArea> elevationAreas = new ArrayList<>();
    /**
     * No initializer, so both graphs are null until assigned and must be checked or set before
     * use.
     */
    public RouteGraph pedestrianGraph;
    public RouteGraph vehicleGraph;
}
