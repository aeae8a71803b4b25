/*
 * Builds and keeps the client map for one profile. It derives metadata and sector data, either
 * generated from a map model or copied from the metadata's custom objects. It then lays out a grid
 * of renderable sections and adds elevation blocking and clipping areas, neighborhood names,
 * properties, powerlines and plot fences, all in the shared sectorData. createPropertyInstance
 * places each property's metadata areas into sectorData, and removeProperty takes them out again.
 * getBounds unions the accessible restriction shapes and caches the result until
 * updateMapRestriction clears it. loadZone, collectOverlapping and renderRegion use that shape to
 * render only accessible, not yet rendered sections, and MapQuery answers spatial lookups over the
 * same sectorData.
 */
package privabex.engine.client.map;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MapState;
import privabex.engine.client.domain.entity.Neighborhood;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.OrthogonalPolygon;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.FenceType;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Prop;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.event.general.PropertyUpgradedEvent;
import privabex.engine.client.map.generation.MetadataGenerator;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.resource.NameLocalizer;
import privabex.engine.client.sprite.ClippingArea;
import privabex.engine.client.sprite.CoverAreaInstance;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.ui.dialog.AssetsLoadingDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.clipper.Clipper;
import privabex.engine.client.util.clipper.DefaultClipper;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.collection.CollectionUtil;

/**
 * Holds all mutable map content in the inherited sectorData and the section grid in the platform
 * holder, so every method here reads and writes those two shared places rather than private
 * copies.
 */
public class MapInstance extends MapInstanceAbstract {

    /**
     * Callback of the caller waiting for the zone load in progress. Only one may be pending:
     * loadZone throws if another non-null callback arrives while this is set, and finish clears it
     * before invoking it.
     */
    private VoidCallback zoneLoadedCallback;
    /**
     * Lazily computed accessible area used by getBounds; null means it must be recomputed, and
     * updateMapRestriction resets it to null under restrictionLock.
     */
    private Shape cachedAccessibleArea;
    /**
     * True while a zone load runs. Later loadZone calls return early while it is set, after
     * storing their callback. It is cleared either by finish or by the loading dialog's callback.
     */
    boolean zoneLoading;

    /**
     * Created on first use by getRenderer.
     */
    private MapRenderer renderer;

    /**
     * Guards both the computation of cachedAccessibleArea in getBounds and its reset in
     * updateMapRestriction, so a reader never gets a union built from half-updated restrictions.
     */
    private Object restrictionLock = new Object();

    /**
     * Set only for a tutorial on a map other than the unrestricted one. While set, it replaces the
     * profile's restrictions in getRestrictions, and its shape is what getBounds returns.
     */
    private MapRestriction tutorialRestriction;

    /**
     * Throws UnsupportedOperationException from the static helpers when the metadata has a map
     * model but isNewMap is false, because generated maps can only be created fresh.
     */
    public MapInstance(Profile profile, MapMetadata mapMetadata, Rectangle targetSector, boolean isTutorial, MultiplayerSession multiplayerSession, boolean isNewMap) {
        // generateMetadataIfNeeded runs separately for each super argument, so with a map model
        // the generator produces metadata once for the superclass and once more as input to
        // createMapSectorData.
        super(generateMetadataIfNeeded(mapMetadata, isNewMap), createMapSectorData(generateMetadataIfNeeded(mapMetadata, isNewMap), profile, isNewMap, targetSector), profile, isTutorial, multiplayerSession);

        Logger2.info("Instantiating map '" + getMapMetadata().mapName + "' (tutorial = " + isTutorial + ") for profile [" + profile + "]");
        Logger2.info("New map = " + isNewMap + " (tutorial = " + isTutorial + ", mapstate = " + profile.getMapState() + ")");

        // Must run after the superclass has stored metadata and sectorData, since it reads both;
        // null crossSectorSettings marks a regular load, which may put a fresh map state on the
        // profile.
        initializeSectors(targetSector, isTutorial, multiplayerSession, isNewMap, null);

        if (!mapMetadata.mapName.equals(GameConstants.UNRESTRICTED_MAP_NAME) && isTutorial) {
            // Restrict the tutorial to an area centered on the player's start position
            final int mapWidth = PrivabexEngineCoreLoader.getConfig().getTutorialMapWidth();
            final int mapHeight = PrivabexEngineCoreLoader.getConfig().getTutorialMapHeight();
            // The tutorial restriction is centered on the start position, e.g. start (1000, 800)
            // with a 600x400 tutorial size gives x1 = 700, y1 = 600, covering 700..1300 by
            // 600..1000; integer division drops half a pixel for odd sizes.
            int x1 = getPlayerStartPosition().getX() - mapWidth / 2;
            int y1 = getPlayerStartPosition().getY() - mapHeight / 2;
            Logger2.info("Setting tutorial map restriction: [" + x1 + "/" + y1 + "] " + mapWidth + "x" + mapHeight);
            tutorialRestriction = createMapRestriction(x1, y1, mapWidth, mapHeight);
        }

        // Any property upgrade can change which powerpole metadata a property uses, so every
        // upgrade event rebuilds all powerlines from the connection list.
        PropertyUpgradedEvent.register(new PropertyUpgradedEvent.PropertyUpgradedEventHandler() {
            @Override
            public void handle(PropertyUpgradedEvent evt) {
                Logger2.info("Resetting powerline connections");
                // A copy of the connection list is passed so the rebuild walks a snapshot of
                // sectorData's list.
                rebuildPowerlines(new ArrayList<MapArea.PowerlineConnection>(sectorData.metadataObjects.powerlineConnections));
            }
        }, false);

    }

    /**
     * Groups connection endpoints by name, and each name with exactly two endpoints becomes one
     * Powerline. An endpoint inside a plot is moved onto the cable attachment point of that plot's
     * property powerpole. It becomes null when the plot has no property or the property metadata
     * has no pole type, and getPowerlines skips such lines.
     */
    private void rebuildPowerlines(List<MapArea.PowerlineConnection> powerlineConnections) {
        // Endpoints inside plots are resolved through property instances, so resetProperties must
        // have run first; calling this on a map without instances fails here.
        if (sectorData.properties.isEmpty()) {
            throw new IllegalStateException("Properties not set on map");
        }
        Map<String, List<MapArea.PowerlineConnection>> map = new HashMap<String, List<MapArea.PowerlineConnection>>();
        // find pairs
        for (MapArea.PowerlineConnection conn : powerlineConnections) {
            List<MapArea.PowerlineConnection> list = map.get(conn.getName());
            if (list == null) {
                list = new ArrayList<MapArea.PowerlineConnection>();
                map.put(conn.getName(), list);
            }
            list.add(conn);
        }
        // A new list replaces the old one, so rebuilding never accumulates duplicate lines.
        sectorData.powerlines = new ArrayList<Powerline>();
        for (Map.Entry<String, List<MapArea.PowerlineConnection>> entry : map.entrySet()) {
            List<MapArea.PowerlineConnection> list = entry.getValue();
            // Names with one endpoint or more than two cannot form a single cable and produce no
            // line.
            if (list.size() != 2) {
                continue;
            }
            Position position1 = list.get(0).getPosition();
            Position position2 = list.get(1).getPosition();

            if (list.get(0).isInsidePlot()) {
                PropertyInstance pi = getPropertyInstanceFor(findPlotAt(position1));
                if (pi == null || pi.getMetadata().powerpoleType == null) {
                    position1 = null;
                } else {
                    // The pole type's footprint is aligned onto the property's powerpole
                    // footprint, then offset by the cable point. For example, image x 200,
                    // property pole footprint x 50 and type footprint x 10 give base 240, and a
                    // cable point at x 12 ends at 252.
                    int byceX = pi.getImageArea().getX() + pi.getMetadata().powerpoleFootprint.getX() - pi.getMetadata().powerpoleType.getFootprint().getX();
                    int byceY = pi.getImageArea().getY() + pi.getMetadata().powerpoleFootprint.getY() - pi.getMetadata().powerpoleType.getFootprint().getY();
                    position1 = pi.getMetadata().powerpoleType.getCableConnection1();
                    position1 = new Position(byceX + position1.getX(), byceY + position1.getY());
                }
            }
            if (list.get(1).isInsidePlot()) {
                PropertyInstance pi = getPropertyInstanceFor(findPlotAt(position2));
                if (pi == null || pi.getMetadata().powerpoleType == null) {
                    position2 = null;
                } else {
                    int byceX = pi.getImageArea().getX() + pi.getMetadata().powerpoleFootprint.getX() - pi.getMetadata().powerpoleType.getFootprint().getX();
                    int byceY = pi.getImageArea().getY() + pi.getMetadata().powerpoleFootprint.getY() - pi.getMetadata().powerpoleType.getFootprint().getY();
                    // The second endpoint of a pair attaches to cable connection 2 and the first
                    // to connection 1, so list order decides which side of the pole each end uses.
                    position2 = pi.getMetadata().powerpoleType.getCableConnection2();
                    position2 = new Position(byceX + position2.getX(), byceY + position2.getY());
                }
            }
            // Either endpoint may be null here; the line is still stored and is filtered out only
            // when queried.
            sectorData.powerlines.add(new Powerline(position1, position2));
        }
    }

    /**
     * Appends wrapped clipping areas to the array in sectorData, keeping existing entries first;
     * the array is rebuilt through a list on every call.
     */
    private void addClippingAreas(List<MapArea.ClippingArea> clippingArea) {
        List<ClippingArea> list = new ArrayList<ClippingArea>(Arrays.asList(sectorData.clippingAreas));
        for (MapArea.ClippingArea ca : clippingArea) {
            list.add(new ClippingArea(ca));
        }
        sectorData.clippingAreas = list.toArray(new ClippingArea[list.size()]);
    }

    /**
     * Appends wrapped cover areas to the array in sectorData in the same way, existing entries
     * first, new ones after.
     */
    private void addCoverAreas(List<MapArea.CoverArea> coverAreas)
    {
        List<CoverAreaInstance> list = new ArrayList<CoverAreaInstance>(Arrays.asList(sectorData.coverAreas));
        for (MapArea.CoverArea coverArea : coverAreas) {
            list.add(new CoverAreaInstance(coverArea));
        }
        sectorData.coverAreas = list.toArray(new CoverAreaInstance[list.size()]);
    }

    /**
     * Wraps each Prop in a new PropInstance and appends it, with no check for props already
     * present.
     */
    private void addProps(List<Prop> props)
    {
        for (Prop prop : props) {
            PropInstance propInstance = new PropInstance(prop);
            sectorData.props.add(propInstance);
        }
    }



    /**
     * Returns the metadata unchanged unless it carries a map model, in which case
     * MetadataGenerator builds new metadata from it; existing maps with a model are rejected.
     */
    private static MapMetadata generateMetadataIfNeeded(MapMetadata metadata, boolean newMap) {
        if (metadata.mapModel != null) {
            Logger2.info("Creating map based on generated map data");
            if (!newMap) {
                throw new UnsupportedOperationException();
            }
            MetadataGenerator metadataGenerator = new MetadataGenerator(metadata.mapModel);
            return metadataGenerator.generateMetadata(metadata);
        }
        return metadata;
    }

    /**
     * With a map model the generator builds the sector data. Otherwise each metadata list or map
     * is wrapped in a new collection, so adding fences, elevation blocking areas or property areas
     * later does not grow the metadata's own lists.
     */
    private static MapSectorData createMapSectorData(MapMetadata metadata, Profile profile, boolean newMap, Rectangle targetSector) {
        if (metadata.mapModel != null) {
            Logger2.info("Creating map sector based on generated map data");
            if (!newMap) {
                throw new UnsupportedOperationException();
            }
            MetadataGenerator metadataGenerator = new MetadataGenerator(metadata.mapModel);
            return metadataGenerator.generateSectorData(metadata, profile, targetSector);
        }

        MapSectorData sectorData = new MapSectorData();
        sectorData.metadataObjects.backgroundImageAreas = new ArrayList<>(metadata.customMetadataObjects.backgroundImageAreas);
        sectorData.metadataObjects.blockingFootprintAreas = new ArrayList<>(metadata.customMetadataObjects.blockingFootprintAreas);
        sectorData.metadataObjects.shieldAreas = new ArrayList<>(metadata.customMetadataObjects.shieldAreas);
        sectorData.metadataObjects.clippingAreas = new ArrayList<>(metadata.customMetadataObjects.clippingAreas);
        sectorData.metadataObjects.coverAreas = new ArrayList<>(metadata.customMetadataObjects.coverAreas);
        sectorData.metadataObjects.damagableAreas = new ArrayList<>(metadata.customMetadataObjects.damagableAreas);
        sectorData.metadataObjects.dealerSpots = new ArrayList<>(metadata.customMetadataObjects.dealerSpots);
        sectorData.metadataObjects.fenceFootprints = new ArrayList<>(metadata.customMetadataObjects.fenceFootprints);
        sectorData.metadataObjects.initialEnemies = new ArrayList<>(metadata.customMetadataObjects.initialEnemies);
        sectorData.metadataObjects.initialMapRestrictions = new ArrayList<>(metadata.customMetadataObjects.initialMapRestrictions);
        sectorData.metadataObjects.initialProperties = new ArrayList<>(metadata.customMetadataObjects.initialProperties);
        sectorData.metadataObjects.initialVehicles = new ArrayList<>(metadata.customMetadataObjects.initialVehicles);
        sectorData.metadataObjects.multiplayerStartPositions = new ArrayList<>(metadata.customMetadataObjects.multiplayerStartPositions);
        sectorData.metadataObjects.outOfBoundsAreas = new ArrayList<>(metadata.customMetadataObjects.outOfBoundsAreas);
        sectorData.metadataObjects.pedestrianRoutes = new ArrayList<>(metadata.customMetadataObjects.pedestrianRoutes);
        sectorData.metadataObjects.plots = new ArrayList<>(metadata.customMetadataObjects.plots);
        sectorData.metadataObjects.powerlineConnections = new ArrayList<>(metadata.customMetadataObjects.powerlineConnections);
        sectorData.metadataObjects.props = new ArrayList<>(metadata.customMetadataObjects.props);
        sectorData.metadataObjects.roadAreas = new ArrayList<>(metadata.customMetadataObjects.roadAreas);
        sectorData.metadataObjects.roadAreasWithNoSidewalk = new HashMap<>(metadata.customMetadataObjects.roadAreasWithNoSidewalk);
        // Sidewalks, both graphs and elevation areas are assigned directly rather than wrapped, so
        // changes to them, such as the links set in initializeSectors, reach the metadata's
        // objects.
        sectorData.metadataObjects.sidewalks = metadata.customMetadataObjects.sidewalks;
        sectorData.metadataObjects.vehicleRoutes = new HashMap<>(metadata.customMetadataObjects.vehicleRoutes);
        sectorData.metadataObjects.zebraCrossings = new ArrayList<>(metadata.customMetadataObjects.zebraCrossings);
        sectorData.metadataObjects.mockVehicles = new ArrayList<>(metadata.customMetadataObjects.mockVehicles);
        sectorData.metadataObjects.neighborhoods = new ArrayList<>(metadata.customMetadataObjects.neighborhoods);
        sectorData.metadataObjects.driveways = new ArrayList<>(metadata.customMetadataObjects.driveways);
        sectorData.metadataObjects.terrainTypeAreas = new ArrayList<>(metadata.customMetadataObjects.terrainTypeAreas);
        sectorData.metadataObjects.pedestrianGraph = metadata.customMetadataObjects.pedestrianGraph;
        sectorData.metadataObjects.vehicleGraph = metadata.customMetadataObjects.vehicleGraph;
        sectorData.metadataObjects.elevationAreas = metadata.customMetadataObjects.elevationAreas;

        // A single sector spans the whole map extent, e.g. min (0, 0) and max (4096, 2048) give a
        // 4096x2048 rectangle, so every grid cell inside the map intersects it.
        sectorData.sectors.add(new Rectangle(metadata.getMapMinX(), metadata.getMapMinY(), metadata.getMapMaxX() - metadata.getMapMinX(), metadata.getMapMaxY() - metadata.getMapMinY()));
        return sectorData;
    }

    /**
     * Builds the renderer on first use so it is only created once the map is fully constructed.
     */
    private MapRenderer getRenderer() {
        if (renderer == null) {
            renderer = new MapRenderer(this);
        }
        return renderer;
    }

    /**
     * Lays out the section grid, derives elevation blocking and clipping areas, names
     * neighborhoods, sets up map state and properties, adds fences, runs post-processing, and
     * finally turns metadata cover areas, clipping areas and props into instances. Used by the
     * constructor and by applyCrossSectorSettings.
     */
    private void initializeSectors(Rectangle targetSector, boolean isTutorial, MultiplayerSession multiplayerSession, boolean isNewMap, CrossSectorSettings crossSectorSettings) {
        Logger2.info("Initializing map sector " + targetSector);

        // Cell counts are the map maximum divided by the section size, rounded up, e.g. max X 5000
        // with width 1024 gives 5 columns; counting starts at coordinate 0, not at the map
        // minimum.
        int sectorCountX = (int) Math.ceil((float) getMapMetadata().getMapMaxX() / (float) getSubSectorWidth());
        int sectorCountY = (int) Math.ceil((float) getMapMetadata().getMapMaxY() / (float) getSubSectorHeight());
        // Cells whose area touches no sector stay null, so consumers of the grid such as getCells
        // must handle null entries.
        MapRenderable[][] result = (MapRenderable[][]) Array.newInstance(MapRenderable.class, sectorCountX, sectorCountY);
        for (int x = 0; x < sectorCountX; x++) {
            for (int y = 0; y < sectorCountY; y++) {
                int sectionX = x * getSubSectorWidth();
                int sectionY = y * getSubSectorHeight();
                if (!sectorData.intersectsWithSectors(sectionX, sectionY, getSubSectorWidth(), getSubSectorHeight())) {
                    continue;
                }
                result[x][y] = new MapRenderable(sectionX, sectionY, getSubSectorWidth(), getSubSectorHeight());
            }
        }
        setRenderedSections(result);

        // The instance arrays and props are emptied first so that a re-run for another sector
        // starts clean. Properties created below through resetProperties then add their cover and
        // clipping instances before the metadata ones are appended at the end.
        sectorData.coverAreas = new CoverAreaInstance[0];
        sectorData.clippingAreas = new ClippingArea[0];
        sectorData.props.clear();

        // Create blocking areas for elevation.
        for (MapArea.ElevationArea elevationArea : sectorData.metadataObjects.elevationAreas) {
            // The height is the distance from the constant -1073741823 to the target elevation,
            // which is the low end for a slope and the area's own elevation otherwise. For
            // example, 20 gives |20 + 1073741823| = 1073741843.
            int elevation = Math.abs((elevationArea.getSlopeDownTo() == null ? elevationArea.getElevationAbsolute() : elevationArea.getSlopeDownTo().getElevationAbsolute()) - (-1073741823));
            // The blocking area uses the same constant as its elevation and is built from the
            // elevation area's shape duplicated with zero offset.
            MapArea.BlockingFootprintArea blockingArea = new MapArea.BlockingFootprintArea(elevationArea.getShape().duplicate(0, 0), -1073741823);
            blockingArea.setSourceElevationArea(elevationArea);
            blockingArea.setElevationHeight(elevation);
            sectorData.metadataObjects.blockingFootprintAreas.add(blockingArea);
            // The two-way link lets code holding either area reach the other.
            elevationArea.setBlockingFootprintArea(blockingArea);
        }

        // Create clipping areas for elevation.
        List<MapQueryAbstract.ElevationAreaAndShape> elevationAreasForClipping = getMapQuery().getElevationAreasForClipping();
        for (int i = 0; i < elevationAreasForClipping.size(); i++) {
            MapQueryAbstract.ElevationAreaAndShape elevationAreaAndShape = elevationAreasForClipping.get(i);
            Shape shape;
            if (Orientation.EAST.equals(elevationAreaAndShape.elevationArea.getSlopeDirectionHighToLow()) ||
                    Orientation.WEST.equals(elevationAreaAndShape.elevationArea.getSlopeDirectionHighToLow())) {
                // Slope
                int dy = Math.round((float) (elevationAreaAndShape.elevationArea.getShapeWidth() - elevationAreaAndShape.shape.getWidth()) / elevationAreaAndShape.elevationArea.getShapeWidth() * elevationAreaAndShape.elevationArea.getSlopeElevationDifference());
                // Both triangles share the bottom-right and bottom-left corners. An east-facing
                // slope raises the top-left point by dy and a west-facing one the top-right point,
                // giving a right angle on the bottom edge.
                int[][] points = (Orientation.EAST.equals(elevationAreaAndShape.elevationArea.getSlopeDirectionHighToLow()) ?
                        new int[][]{{elevationAreaAndShape.shape.getX(), elevationAreaAndShape.shape.getY() + dy}, {elevationAreaAndShape.shape.getX2(), elevationAreaAndShape.shape.getY2()}, {elevationAreaAndShape.shape.getX(), elevationAreaAndShape.shape.getY2()}} :
                        new int[][]{{elevationAreaAndShape.shape.getX2(), elevationAreaAndShape.shape.getY() + dy}, {elevationAreaAndShape.shape.getX2(), elevationAreaAndShape.shape.getY2()}, {elevationAreaAndShape.shape.getX(), elevationAreaAndShape.shape.getY2()}}); // 3-points polygon
                shape = new Polygon(points);
            } else {
                // Sections of flat areas or of slopes not facing east or west are clipped as plain
                // rectangles matching the section.
                shape = new Rectangle(elevationAreaAndShape.shape.getX(), elevationAreaAndShape.shape.getY(), elevationAreaAndShape.shape.getWidth(), elevationAreaAndShape.shape.getHeight());
            }

            int elevation = elevationAreaAndShape.elevationArea.getElevationAbsolute();
            boolean groundLevel = false;
            if (elevationAreaAndShape.elevationArea.getSlopeFrom() != null) {
                // If slope, clip area always start at low-end, regardless of cutoff.
                shape.offset(0, -Math.abs(elevationAreaAndShape.elevationArea.getSlopeFrom().getElevationAbsolute() - elevationAreaAndShape.elevationArea.getSlopeDownTo().getElevationAbsolute()));
                elevation = elevationAreaAndShape.elevationArea.getSlopeDownTo().getElevationAbsolute();
                groundLevel = true;
            }
            if (elevationAreaAndShape.shape instanceof MapQueryAbstract.ElevationAreaSectionNorthOfHorizontalSlopeHighEnd) {
                // Sections north of a horizontal slope's high end lower their elevation by the
                // relative elevation minus one, capped at 100, e.g. relative 150 subtracts 100 and
                // relative 40 subtracts 39.
                elevation -= Math.min(elevationAreaAndShape.elevationArea.getElevationRelative() - 1, 100);
            }

            MapArea.ClippingArea clippingArea = new MapArea.ClippingArea(shape, elevation);
            clippingArea.setElevationSurface();
            clippingArea.setGroundLevel(groundLevel);
            sectorData.metadataObjects.clippingAreas.add(clippingArea);
        }

        // Gives every neighborhood area missing from the set an unused name
        Transformer<Set<Neighborhood>, Set<Neighborhood>> neighborhoodTransformer = new Transformer<Set<Neighborhood>, Set<Neighborhood>>() {
            @Override
            public Set<Neighborhood> perform(Set<Neighborhood> value) {
                List<String> availableNeighborhoodPrefixes = NameLocalizer.getNeighborhoodNames();
                for (Neighborhood zone : (value)) {
                    availableNeighborhoodPrefixes.remove(zone.getName());
                }
                for (MapArea.NeighborhoodArea neighborhoodArea : sectorData.metadataObjects.neighborhoods) {
                    boolean found = false;
                    for (Neighborhood zone : value) {
                        if (neighborhoodArea.getNeighborhoodId() == zone.getNeighborhoodId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String name = new CollectionUtil<String>().pickOne(availableNeighborhoodPrefixes);
                        availableNeighborhoodPrefixes.remove(name);
                        value.add(new Neighborhood(0L, neighborhoodArea.getNeighborhoodId(), name));
                        Logger2.info("Added neighborhood " + neighborhoodArea.getNeighborhoodId() + " = " + name);
                    }
                }
                return value;
            }
        };

        // Requires the human player to exist already, since the map state lives on its profile.
        Profile profile = getHumanPlayer().getProfile();
        // Only a fresh, non-cross-sector map replaces the profile's map state, position and
        // orientation. A cross-sector load keeps the state the player already has.
        if (isNewMap && crossSectorSettings == null) {
            if (profile.getMapState() == null) {
                Logger2.info("Profile map state was null");
            }
            Logger2.info("Setting new map state on profile");
            // The neighborhoods start from an empty set, so every neighborhood area of the map
            // gets a newly picked name.
            profile.setMapState(new MapState(0L, new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>(), new ArrayList<>(), getMapMetadata().mapName, neighborhoodTransformer.perform(new HashSet<Neighborhood>())));
            Logger2.info("Setting player's start position to [" + getPlayerStartPosition() + "]");
            profile.setPosition(new Position(getPlayerStartPosition()));
            if (!isTutorial) {
                profile.setOrientation(getPlayerStartOrientation());
            } else {
                profile.setOrientation(getTutorialStartOrientation());
            }
        }

        // An existing state gets names added when it has none or fewer entries than the map has
        // neighborhood areas; a state with as many entries keeps its names as they are.
        if (!isNewMap && (profile.getMapState().getNeighborhoods() == null || profile.getMapState().getNeighborhoods().isEmpty() || profile.getMapState().getNeighborhoods().size() < sectorData.metadataObjects.neighborhoods.size())) {
            PrivabexEngineCoreLoader.log("Adding neighborhoods to existing map state for profile [" + profile + "]");
            Set<Neighborhood> zones = profile.getMapState().getNeighborhoods();
            if (zones == null) {
                zones = new HashSet<Neighborhood>();
            }
            profile.getMapState().setNeighborhoods(neighborhoodTransformer.perform(zones));
        }

        // Maps without plots create no property instances, so rebuildPowerlines, which needs
        // instances, is only called inside the plot checks.
        if (isNewMap) {
            // New map
            Logger2.info("Adding initial properties for new map");
            if (!sectorData.metadataObjects.plots.isEmpty()) {
                List<Property> initialProperties = getInitialProperties();
                for (Property property : initialProperties) {
                    profile.getMapState().getProperties().add(property);
                }
                resetProperties(initialProperties);
                rebuildPowerlines(new ArrayList<MapArea.PowerlineConnection>(sectorData.metadataObjects.powerlineConnections));
            }
        } else {
            Logger2.info("Existing map state");
            // Existing map
            if (!sectorData.metadataObjects.plots.isEmpty()) {
                // Only single-player states are topped up with initial properties; in multiplayer
                // the property list comes from the session's game state below.
                if (multiplayerSession == null) {
                    // Add initial properties whose plot has no property in the map state yet
                    Logger2.info("Populating " + getMapMetadata().mapName + " map with initial properties");
                    List<Property> propertiesToAdd = new ArrayList<Property>();
                    int namesAdded = 0;
                    for (Property property : getInitialProperties()) {
                        boolean found = false;
                        for (Property p : getHumanPlayer().getProfile().getMapState().getProperties()) {
                            PropertyMetadata metadata1 = getPropertyMetadata(property);
                            PropertyMetadata metadata2 = getPropertyMetadata(p);

                            // Each property's plot is found by probing at its position plus its
                            // footprint origin, e.g. position (100, 200) with footprint (10, 20)
                            // probes (110, 220), and findPlotAt adds one more to each axis.
                            MapArea plot1 = findPlotAt(new Position(property.getPosition().getX() + metadata1.footprint.getX(), property.getPosition().getY() + metadata1.footprint.getY()));
                            MapArea plot2 = findPlotAt(new Position(p.getPosition().getX() + metadata2.footprint.getX(), p.getPosition().getY() + metadata2.footprint.getY()));

                            if (plot1 == null || plot2 == null) {
                                throw new IllegalStateException("Plot is null for property 1 (" + (plot1 == null) + ", " + property + ") or 2 (" + (plot2 == null) + ", " + p + ")");
                            }

                            // Plots are matched by equal shapes rather than by identity, so an
                            // initial property counts as present when any stored property sits on
                            // the same plot.
                            if (plot1.getShape().equals(plot2.getShape())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            propertiesToAdd.add(property);
                            namesAdded++;
                        }
                    }
                    // Missing properties are only appended, and the remote log only sent, for
                    // profiles with a positive id; for other profiles the map state is left as it
                    // was.
                    if (namesAdded > 0 && profile.getId() > 0) {
                        PrivabexEngineCore.sendRemoteLog("Adding " + namesAdded + " " + (namesAdded == 1 ? "property" : "properties") + " to map state for profile " + profile.getId() + "/" + profile.getName() + ", total = " + getHumanPlayer().getProfile().getMapState().getProperties().size());
                        for (Property property : propertiesToAdd) {
                            getHumanPlayer().getProfile().getMapState().getProperties().add(property);
                        }
                    }
                }
                // A copy is passed so resetProperties works on a snapshot of the state's or
                // session's list.
                resetProperties(new ArrayList<Property>(multiplayerSession == null ? getHumanPlayer().getProfile().getMapState().getProperties() : multiplayerSession.getGameState().getProperties()));
                rebuildPowerlines(new ArrayList<MapArea.PowerlineConnection>(sectorData.metadataObjects.powerlineConnections));
            }
        }

        // Fences are only added when the pedestrian graph has nodes. Each is a 10-pixel strip
        // centered on a plot edge, e.g. a plot at x 100 and width 200 gets its east strip at x
        // 295..305, and plots without a property are fenced on all four sides.
        if (!sectorData.metadataObjects.pedestrianGraph.getNodes().isEmpty()) {
            for (MapArea.Plot plot : sectorData.metadataObjects.plots) {
                PropertyInstance propertyInstance = getPropertyInstanceFor(plot);
                FenceType fenceType = FenceType.RESIDENTIAL1_LEVEL1;
                // Fence every side of the plot except the one the property faces
                if (propertyInstance == null || !propertyInstance.getProperty().getOrientation().equals(Orientation.EAST)) {
                    Rectangle rect = new Rectangle(plot.getShapeX() + plot.getShapeWidth() - 5, plot.getShapeY(), 10, plot.getShapeHeight());
                    MapArea.FenceArea fenceArea = new MapArea.FenceArea(rect, fenceType, Orientation.EAST, plot.getElevation());
                    sectorData.metadataObjects.fenceFootprints.add(fenceArea);
                }
                if (propertyInstance == null || !propertyInstance.getProperty().getOrientation().equals(Orientation.NORTH)) {
                    Rectangle rect = new Rectangle(plot.getShapeX(), plot.getShapeY() - 5, plot.getShapeWidth(), 10);
                    MapArea.FenceArea fenceArea = new MapArea.FenceArea(rect, fenceType, Orientation.NORTH, plot.getElevation());
                    sectorData.metadataObjects.fenceFootprints.add(fenceArea);
                }
                if (propertyInstance == null || !propertyInstance.getProperty().getOrientation().equals(Orientation.SOUTH)) {
                    Rectangle rect = new Rectangle(plot.getShapeX(), plot.getShapeY() + plot.getShapeHeight() - 5, plot.getShapeWidth(), 10);
                    MapArea.FenceArea fenceArea = new MapArea.FenceArea(rect, fenceType, Orientation.SOUTH, plot.getElevation());
                    sectorData.metadataObjects.fenceFootprints.add(fenceArea);
                }
                if (propertyInstance == null || !propertyInstance.getProperty().getOrientation().equals(Orientation.WEST)) {
                    Rectangle rect = new Rectangle(plot.getShapeX() - 5, plot.getShapeY(), 10, plot.getShapeHeight());
                    MapArea.FenceArea fenceArea = new MapArea.FenceArea(rect, fenceType, Orientation.WEST, plot.getElevation());
                    sectorData.metadataObjects.fenceFootprints.add(fenceArea);
                }
            }
        }

        // Post-processing runs on the metadata objects before they are turned into instances, so
        // anything it adds or changes is included in the arrays built below.
        MetadataPostProcessor.process(sectorData.metadataObjects, null);

        // Copies are passed so the add methods iterate snapshots of the metadata lists.
        addCoverAreas(new ArrayList<MapArea.CoverArea>(sectorData.metadataObjects.coverAreas));
        addClippingAreas(new ArrayList<MapArea.ClippingArea>(sectorData.metadataObjects.clippingAreas));
        addProps(new ArrayList<Prop>(sectorData.metadataObjects.props));
    }

    @Override
    void applyCrossSectorSettings(Rectangle targetSector, CrossSectorSettings crossSectorSettings) {
        setSectorData(createMapSectorData(getMapMetadata(), getHumanPlayer().getProfile(), true, targetSector));
        initializeSectors(targetSector, false, multiplayerSession, true, crossSectorSettings);
        initializeMap(true, crossSectorSettings);
    }

    @Override
    void updateMapRestriction(MapRestriction mapRestriction) {
        // The cache is cleared and the superclass updated inside the same lock that getBounds
        // holds while computing, so a concurrent getBounds sees either the old or the new
        // restrictions.
        synchronized (restrictionLock) {
            cachedAccessibleArea = null;
            super.updateMapRestriction(mapRestriction);
        }
    }

    /**
     * Starts a new instance list and creates each instance with its metadata areas; properties
     * whose plots cannot be resolved make getPlotsFor throw and stop the loop.
     */
    void resetProperties(List<Property> properties) {
        sectorData.properties = new ArrayList<PropertyInstance>();
        for (Property property : properties) {
            createPropertyInstance(property, false);
        }
    }

    /**
     * The grid is kept on the platform holder, where getCells, loadZone and getBounds read it.
     */
    protected void setRenderedSections(MapRenderable[][] result) {
        getPlatformHolder().renderedSections = result;
    }

    @Override
    public boolean isZoneLoading() {
        return zoneLoading;
    }

    /**
     * A tutorial returns a new single-element list; otherwise the list on the profile's map state
     * is returned itself, so changes to it affect the map state.
     */
    @Override
    public List<MapRestriction> getRestrictions() {
        if (tutorialRestriction != null) {
            return new ArrayList<MapRestriction>(Collections.singleton(tutorialRestriction));
        }
        return getHumanPlayer().getProfile().getMapState().getMapRestrictions();
    }

    /**
     * Returns a new MapQuery made through the no-argument constructor on every call, unlike
     * createQuery, which binds this map.
     */
    @Override
    public MapQueryAbstract getQuery() {
        return new MapQuery();
    }

    @Override
    public void loadZone(final Rectangle targetRegion, VoidCallback doneCallback, boolean inBackground, final boolean streetsOnly) {
        // The callback is stored before the loading check, so a caller arriving during a load is
        // still notified when the running load finishes.
        if (doneCallback != null) {
            if (zoneLoadedCallback != null) {
                throw new IllegalStateException("Map zone already loading");
            }
            zoneLoadedCallback = doneCallback;
        }

        if (zoneLoading) {
            return;
        }
        zoneLoading = true;

        // Deformations whose expiry time has passed are removed under the same lock other users of
        // the list hold.
        synchronized (sectorData.lockDeformations) {
            Iterator<Deformation2> it = sectorData.deformations.iterator();
            while (it.hasNext()) {
                Deformation2 deformation2 = it.next();
                if (deformation2.getExpiryTimestampMS() < PrivabexEngineCore.getPlatform().getTimeMillis()) {
                    it.remove();
                }
            }
        }

        Logger2.info("Loading map area [" + targetRegion + "] (streets only = " + streetsOnly + ")");


        final VoidCallback finish;
        final VoidCallback load;
        final AssetsLoadingDialog loading;

        // In the foreground, the dialog's callback clears zoneLoading and unpauses the engine. In
        // the background there is no dialog, and finish clears the flag directly.
        if (!inBackground) {
            loading = new AssetsLoadingDialog(new VoidCallback() {
                @Override
                public void perform() {
                    zoneLoading = false;
                    PrivabexEngineCore.getInstance().setPaused(false);
                }
            });
        } else {
            loading = null;
        }

        finish = new VoidCallback() {
            @Override
            public void perform() {
                // While the dialog is still open, the flag is left to the dialog's callback;
                // otherwise finish clears it here.
                if (loading != null && DialogManager.getInstance().isOpen(loading)) {
                    DialogManager.getInstance().close(loading);
                } else {
                    zoneLoading = false;
                }
                if (zoneLoadedCallback != null) {
                    // The field is cleared before the call so the callback can start another load
                    // with its own callback without hitting the already-loading check.
                    final VoidCallback _zoneLoadedCallback = zoneLoadedCallback;
                    zoneLoadedCallback = null;
                    _zoneLoadedCallback.perform();
                }
            }
        };

        load = new VoidCallback() {
            @Override
            public void perform() {
                // Limit the area to the accessible area and the map bounding box
                Rectangle boundingRectangle = getBounds2();
                // The left edge is the largest of three left edges and the right edge the smallest
                // of three right edges. For example, a bounds box 0..2000, target 1500..2500 and
                // map box 0..3000 give x1 1500, x2 2000, w 500.
                int x1 = Math.max(Math.max(getBounds().getBoundingBox().getX(), targetRegion.getX()), getBounds2().getX());
                int y1 = Math.max(Math.max(getBounds().getBoundingBox().getY(), targetRegion.getY()), getBounds2().getY());
                int x2 = Math.min(Math.min(getBounds().getBoundingBox().getX() + getBounds().getBoundingBox().getWidth(), targetRegion.getX() + targetRegion.getWidth()), boundingRectangle.getX() + boundingRectangle.getWidth());
                int y2 = Math.min(Math.min(getBounds().getBoundingBox().getY() + getBounds().getBoundingBox().getHeight(), targetRegion.getY() + targetRegion.getHeight()), boundingRectangle.getY() + boundingRectangle.getHeight());
                int w = x2 - x1;
                int h = y2 - y1;
                // An empty overlap still runs finish, so the flag is reset and any waiting
                // callback fires.
                if (w <= 0 || h <= 0) {
                    Logger2.warn("Seems area is outside accessible map area, nothing to load");
                    finish.perform();
                    return;
                }
                final Rectangle targetSector = new Rectangle(x1, y1, w, h);

                Logger2.info("Area adjusted to accessible map bounding box = [" + targetSector + "]");

                final Set<MapRenderable> sectionsToLoad = new HashSet<MapRenderable>();
                // Collects the grid cells covering the clamped target, each wrapped with its
                // render position.
                List<ICanvasUtil.RenderPosition> sections2 = ICanvasUtil.computeTiles(getPlatformHolder().renderedSections, getSubSectorWidth(), getSubSectorHeight(), targetSector.getX(), targetSector.getY(), targetSector.getWidth(), targetSector.getHeight());
                Logger2.info("Sections in zone = " + sections2.size());
                Set<MapRenderable> inaccessibleSections = new HashSet<MapRenderable>();

                MapQuery query = (MapQuery) getQuery();
                Iterator<ICanvasUtil.RenderPosition> sectionIterator = sections2.iterator();
                while (sectionIterator.hasNext()) {
                    ICanvasUtil.RenderPosition renderPosition = sectionIterator.next();
                    MapRenderable section = (MapRenderable) renderPosition.renderable;
                    // Sections outside the accessible shape are skipped but kept in
                    // inaccessibleSections, which renderRegion receives.
                    if (!getBounds().intersects(section.getArea())) {
                        inaccessibleSections.add(section);
                        sectionIterator.remove();
                        continue;
                    }
                    sectionsToLoad.add(section);
                }
                if (streetsOnly) {
                    // Restrict each section to the part covered by roads
                    List<MapArea> roadAreas = query.getRoadAreas(targetSector);

                    int count = 0;
                    Iterator<MapRenderable> it = sectionsToLoad.iterator();
                    while (it.hasNext()) {
                        MapRenderable section = it.next();
                        // A section's street area, once computed, is cached on the section and
                        // reused; a zero width means a road-free section.
                        if (section.getStreetArea() != null) {
                            if (section.getStreetArea().getWidth() == 0) {
                                count++;
                                inaccessibleSections.add(section);
                                it.remove();
                            }
                        } else {
                            RectangleMutable targetRectangle = new RectangleMutable();
                            for (MapArea roadArea : roadAreas) {
                                // Road area shapes are cast to Rectangle, so this path needs
                                // rectangular road areas.
                                Rectangle intersectingRectangle = RectangleUtil.intersection((Rectangle) roadArea.getShape(), section.getArea(), new RectangleMutable());
                                if (intersectingRectangle != null && intersectingRectangle.getWidth() > 0 && intersectingRectangle.getHeight() > 0) {
                                    if (targetRectangle.getWidth() > 0) {
                                        int minX = Math.min(targetRectangle.getX(), intersectingRectangle.getX());
                                        int minY = Math.min(targetRectangle.getY(), intersectingRectangle.getY());
                                        // The two boxes merge into their common bounding box, e.g.
                                        // (0, 0, 100, 50) and (80, 40, 60, 30) give (0, 0, 140,
                                        // 70).
                                        targetRectangle.setBounds(minX, minY, Math.max(targetRectangle.getX() + targetRectangle.getWidth(), intersectingRectangle.getX() + intersectingRectangle.getWidth()) - minX, Math.max(targetRectangle.getY() + targetRectangle.getHeight(), intersectingRectangle.getY() + intersectingRectangle.getHeight()) - minY);
                                    } else {
                                        targetRectangle.copyFrom(intersectingRectangle);
                                    }
                                }
                            }
                            section.setStreetArea(targetRectangle);
                            if (section.getStreetArea().getWidth() == 0) {
                                count++;
                                inaccessibleSections.add(section);
                                it.remove();
                            }
                        }
                    }
                    Logger2.info("Excluded " + count + " sections(s) because they had no street area on them");
                }

                Logger2.info("Sections in zone = " + (sectionsToLoad.size() + inaccessibleSections.size()) + ", included = " + sectionsToLoad.size() + ", excluded " + inaccessibleSections.size() + " inaccessible section(s), new zone = " + targetSector);

                // Exclude sections already rendered
                int excluded = 0;
                Iterator<MapRenderable> it = sectionsToLoad.iterator();
                while (it.hasNext()) {
                    MapRenderable s = it.next();
                    // In street mode a section counts as done when its street area was rendered;
                    // otherwise when the whole target sector was.
                    if (streetsOnly ? s.isRendered(s.getStreetArea()) : s.isRendered(targetSector)) {
                        inaccessibleSections.add(s);
                        it.remove();
                        excluded++;
                    }
                }
                Logger2.info("Excluded additional " + excluded + " section(s) already rendered, total excluded = " + inaccessibleSections.size());

                Logger2.info("Loading map section(s)");

                // The loaded sections are marked rendered for the target only after rendering
                // completes, so a later call skips them; progress reaches the dialog only for
                // foreground loads.
                renderRegion(targetSector, new VoidCallback() {
                    @Override
                    public void perform() {
                        Logger2.info("All map sections loaded");
                        for (MapRenderable s : sectionsToLoad) {
                            s.setRendered(targetSector);
                        }
                        finish.perform();
                    }
                }, null, null, null, inaccessibleSections, loading == null ? null : new CallbackParam<Integer>() {
                    @Override
                    public void perform(Integer value) {
                        loading.setProgress(value);
                    }
                });
            }
        };
        // The dialog is shown and the engine paused before load runs.
        if (loading != null) {
            DialogManager.getInstance().show(loading);
            PrivabexEngineCore.getInstance().setPausedState(true, true);
        }
        load.perform();
    }

    @Override
    MapQueryAbstract createQuery(MapInstanceAbstract mapInstance) {
        return new MapQuery(this);
    }

    @Override
    public void loadSections(List<MapRenderable> mapRenderables) {
        if (mapRenderables.isEmpty()) {
            return;
        }
        // Bounding box of the given sections
        int x1 = Integer.MAX_VALUE;
        int y1 = Integer.MAX_VALUE;
        int x2 = 0;
        int y2 = 0;
        for (MapRenderable renderable : mapRenderables) {
            Rectangle rect = renderable.getArea();
            x1 = Math.min(x1, rect.getX());
            y1 = Math.min(y1, rect.getY());
            x2 = Math.max(x2, rect.getX() + rect.getWidth());
            y2 = Math.max(y2, rect.getY() + rect.getHeight());
        }
        // The load runs in the background without a callback and with full content, not streets
        // only.
        final Rectangle bounding = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        loadZone(bounding, null, true, false);
    }

    @Override
    public List<MapArea> getAreas() {
        return sectorData.metadataObjects.outOfBoundsAreas;
    }

    @Override
    public void paint(ICanvas canvas)
    {
        AbstractPlayer player = getHumanPlayer();
        getRenderer().drawMinimap(canvas, player == null ? null : player.getFootPosition());
    }

    @Override
    public List<Rectangle> collectOverlapping(Rectangle targetRegion, boolean inverse, List<Rectangle> output) {
        output.clear();
        final Shape allowedAccessibleAreas = getBounds();
        if (allowedAccessibleAreas.contains(targetRegion)) {
            if (!inverse) {
                output.add(targetRegion);
            }
            return output;
        } else if (!allowedAccessibleAreas.intersects(targetRegion)) {
            if (inverse) {
                output.add(targetRegion);
            }
            return output;
        } else if (!inverse && Rectangle.isAxisAlignedRectangle(allowedAccessibleAreas.getPoints())) {
            output.add(Rectangle.getIntersectingRectangle(targetRegion, allowedAccessibleAreas.getBoundingBox(), new RectangleMutable()));
            return output;
        } else {
            // The general case clips the target, as subject, against the accessible shape, as
            // clip: intersection normally and difference when inverse is set. A failed clip
            // throws.
            DefaultClipper clipper = new DefaultClipper();
            clipper.addPath(PolygonOps.shapeToPath(targetRegion), Clipper.PolyType.SUBJECT, true);
            clipper.addPath(PolygonOps.shapeToPath(allowedAccessibleAreas), Clipper.PolyType.CLIP, true);
            Paths paths0 = new Paths();
            if (!clipper.execute(inverse ? Clipper.ClipType.DIFFERENCE : Clipper.ClipType.INTERSECTION, paths0)) {
                throw new IllegalStateException("Unable to clip rendering region to accessible area, render area = [" + targetRegion + "], accessible = [" + allowedAccessibleAreas + "]");
            }
            for (Path pathi : paths0) {
                Shape.Point[] points = PolygonOps.toPoints(pathi, false);
                // Each result path is taken as a rectangle when axis-aligned. Otherwise it is
                // split as an orthogonal polygon whose rectangles are relative to the polygon
                // origin, e.g. a polygon at (300, 100) with a piece at (0, 50) yields (300, 150).
                if (Rectangle.isAxisAlignedRectangle(points)) {
                    Rectangle _rect = new Rectangle(points);
                    output.add(_rect);
                } else {
                    OrthogonalPolygon polygonx = new OrthogonalPolygon(points);
                    for (Rectangle _rect1 : polygonx.toRectangles()) {
                        _rect1 = new Rectangle(_rect1.getX() + polygonx.getShapeX(), _rect1.getY() + polygonx.getShapeY(), _rect1.getWidth(), _rect1.getHeight());
                        output.add(_rect1);
                    }
                }
            }
            return output;
        }


    }

    @Override
    public Shape getBounds() {
        // Missing state is only reported through the exception logger; execution continues
        // afterwards.
        if (getHumanPlayer().getProfile().getMapState() == null || getPlatformHolder().renderedSections == null) {
            PrivabexEngineCore.logException(new RuntimeException("mapState (" + getHumanPlayer().getProfile().getMapState() + ") or sections (" + getPlatformHolder().renderedSections + ") is null!"));
        }
        if (tutorialRestriction != null) {
            if (cachedAccessibleArea == null) {
                cachedAccessibleArea = new Rectangle(getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY());
            }
            return tutorialRestriction.getShape();
        }
        synchronized (restrictionLock) {
            if (cachedAccessibleArea == null) {
                // No restrictions, or all of them cleared, selects the whole-map rectangle further
                // below.
                boolean allCleared = getRestrictions() == null || getRestrictions().isEmpty();
                if (!allCleared) {
                    allCleared = true;
                    for (MapRestriction r : getRestrictions()) {
                        if (!r.isCleared()) {
                            allCleared = false;
                            break;
                        }
                    }
                }
                if (!allCleared) {
                    Set<MapRestriction> currentRestrictions = new HashSet<MapRestriction>();
                    List<Shape> additionalAccessibleAreas = new ArrayList<Shape>();
                    if (getMultiplayerSession() == null) {
                        // Add sequential restrictions up to and including the first one not cleared
                        for (MapRestriction mapRestriction : getRestrictions()) {
                            InitialMapRestriction initialMapRestriction = getInitialMapRestriction(mapRestriction);
                            // Restrictions with initial ids below 10 are walked in list order.
                            // Each is added, and the walk stops after the first uncleared one or
                            // at the first restriction without such an id. For example, ids 1 and
                            // 2 cleared and 3 not give 1, 2 and 3.
                            if ((initialMapRestriction != null && (initialMapRestriction.getId() < 10))) {
                                currentRestrictions.add(mapRestriction);
                                if (mapRestriction.isCleared()) {
                                    // Continue through successive restrictions
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // Sequential initial restrictions without a matching map restriction are accessible as well
                        for (InitialMapRestriction initialMapRestriction : getInitialMapRestrictions()) {
                            if (initialMapRestriction.getId() >= 10) {
                                continue;
                            }
                            boolean found = false;
                            for (MapRestriction mapRestriction : getRestrictions()) {
                                // An initial restriction counts as present when a map restriction
                                // refers to its id or has an equal shape.
                                if (mapRestriction.getInitialRestrictionId() == initialMapRestriction.getId() || mapRestriction.getShape().equals(initialMapRestriction.getShape())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                additionalAccessibleAreas.add(initialMapRestriction.getShape());
                            }
                        }

                    }

                    // Add the restriction containing the player's start position and all unlocked or cleared ones
                    for (MapRestriction r : getRestrictions()) {
                        InitialMapRestriction initialMapRestriction = getInitialMapRestriction(r);
                        if ((initialMapRestriction != null && (initialMapRestriction.getId() < 10))) {
                            continue;
                        }
                        // In single player the restriction containing the start position is always
                        // included; any other one is included when unlocked or cleared.
                        if (getMultiplayerSession() == null && r.getShape().contains(getPlayerStartPosition().getX(), getPlayerStartPosition().getY())) {
                            currentRestrictions.add(r);
                        } else if (r.isUnlocked() || r.isCleared()) {
                            currentRestrictions.add(r);
                        }
                    }
                    if (currentRestrictions.isEmpty()) {
                        // Every restriction list that is not all cleared must leave at least one
                        // current area, otherwise no accessible shape could be built.
                        throw new IllegalStateException("No current map restrictions found (out of " + getRestrictions().size() + " existing)");
                    }
                    List<Shape> areas = new ArrayList<Shape>();
                    for (MapRestriction r : currentRestrictions) {
                        areas.add(r.getShape());
                    }
                    areas.addAll(additionalAccessibleAreas);
                    // The union becomes a Rectangle when axis-aligned and an OrthogonalPolygon
                    // otherwise, so the restriction shapes are expected to union into right-angled
                    // outlines.
                    Shape.Point[] points = PolygonOps.unionShapes(areas);
                    if (Rectangle.isAxisAlignedRectangle(points)) {
                        cachedAccessibleArea = new Rectangle(points);
                    } else {
                        cachedAccessibleArea = new OrthogonalPolygon(points);
                    }

                    Logger2.info("Cached accessible map area = [" + cachedAccessibleArea + "]");
                } else {
                    // No restrictions or all cleared => whole map accessible
                    Logger2.info("No map restrictions or all cleared");
                    // Spans the map's minimum to maximum coordinates on both axes.
                    cachedAccessibleArea = new Rectangle(getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY());
                }
            }
            return cachedAccessibleArea;
        }
    }

    @Override
    public List<MapArea.Plot> getPlots() {
        return sectorData.metadataObjects.plots;
    }

    @Override
    List<MapArea.Plot> getPlotsFor(Property property) {
        if (sectorData.metadataObjects.plots.isEmpty()) {
            throw new IllegalStateException("Properties metadata not set on map object");
        }
        List<MapArea.Plot> propertyPlots = new ArrayList<MapArea.Plot>();
        PropertyMetadata metadata = getPropertyMetadata(property);
        Rectangle propAreaRect1 = new Rectangle(property.getPosition().getX() + metadata.footprint.getX() + 1, property.getPosition().getY() + metadata.footprint.getY() + 1, metadata.footprint.getWidth() - 2, metadata.footprint.getHeight() - 2); // We "shrink" by 1 pixel on each side
        for (MapArea.Plot plot : sectorData.metadataObjects.plots) {
            if (plot.getShape().intersects(propAreaRect1)) {
                propertyPlots.add(plot);
            }
        }
        if (propertyPlots.isEmpty() && sectorData.intersectsWithSectors(propAreaRect1)) {
            if (!property.getType().equals(PropertyType.RESIDENTIAL_ROWHOUSE_1_LEVEL_1)) {
                throw new IllegalArgumentException("No plot found for property '" + property + "', metadata = " + metadata + ", map sectors = " + sectorData.sectors);
            }
        }
        return propertyPlots;
    }

    @Override
    public boolean removeProp(PropInstance prop) {
        boolean success = sectorData.props.remove(prop);

        return success;
    }

    @Override
    boolean removeProperty(Property prop) {
        boolean success = false;
        Iterator<PropertyInstance> it = sectorData.properties.iterator();
        while (it.hasNext()) {
            PropertyInstance property = it.next();
            if (property.getProperty().equals(prop)) {
                it.remove();
                success = true;
                break;
            }
        }
        if (!success) {
            PrivabexEngineCore.sendRemoteLog("Property not removed from existing properties: [" + prop + "]");
        }

        for (Iterator<MapArea.BlockingFootprintArea> iterator = sectorData.metadataObjects.blockingFootprintAreas.iterator(); iterator.hasNext(); ) {
            MapArea blockingFootprintArea = iterator.next();
            PropertyInstance propertyInstance = blockingFootprintArea.getPropertyInstance() == null ? null : (PropertyInstance) blockingFootprintArea.getPropertyInstance();
            if (propertyInstance != null && propertyInstance.getProperty().equals(prop)) {
                iterator.remove();
            }
        }

        List<CoverAreaInstance> coverAreasList = new ArrayList<CoverAreaInstance>(Arrays.asList(sectorData.coverAreas));
        for (Iterator<CoverAreaInstance> iterator = coverAreasList.iterator(); iterator.hasNext(); ) {
            CoverAreaInstance coverAreaInstanceWrapper = iterator.next();
            MapArea coverArea = coverAreaInstanceWrapper.getCoverArea();
            PropertyInstance propertyInstance = coverArea.getPropertyInstance() == null ? null : (PropertyInstance) coverArea.getPropertyInstance();
            if (propertyInstance != null && propertyInstance.getProperty().equals(prop)) {
                iterator.remove();
            }
        }
        sectorData.coverAreas = coverAreasList.toArray(new CoverAreaInstance[coverAreasList.size()]);

        for (Iterator<MapArea.DamagableArea> iterator = sectorData.metadataObjects.damagableAreas.iterator(); iterator.hasNext(); ) {
            MapArea area = iterator.next();
            PropertyInstance propertyInstance = area.getPropertyInstance() == null ? null : (PropertyInstance) area.getPropertyInstance();
            if (propertyInstance != null && propertyInstance.getProperty().equals(prop)) {
                iterator.remove();
            }
        }

        for (Iterator<MapArea> iterator = sectorData.metadataObjects.outOfBoundsAreas.iterator(); iterator.hasNext(); ) {
            MapArea area = iterator.next();
            PropertyInstance propertyInstance = area.getPropertyInstance() == null ? null : (PropertyInstance) area.getPropertyInstance();
            if (propertyInstance != null && propertyInstance.getProperty().equals(prop)) {
                iterator.remove();
            }
        }

        List<ClippingArea> clippingAreasList = new ArrayList<ClippingArea>(Arrays.asList(sectorData.clippingAreas));
        for (Iterator<ClippingArea> iterator = clippingAreasList.iterator(); iterator.hasNext(); ) {
            ClippingArea clippingAreaInstanceWrapper = iterator.next();
            MapArea clippingArea = clippingAreaInstanceWrapper.getClippingArea();
            PropertyInstance propertyInstance = clippingArea.getPropertyInstance() == null ? null : (PropertyInstance) clippingArea.getPropertyInstance();
            if (propertyInstance != null && propertyInstance.getProperty().equals(prop)) {
                iterator.remove();
            }
        }
        sectorData.clippingAreas = clippingAreasList.toArray(new ClippingArea[clippingAreasList.size()]);

        return success;
    }

    @Override
    public List<MapArea.DamagableArea> getDamagableAreas() {
        return sectorData.metadataObjects.damagableAreas;
    }

    @Override
    public List<PropertyInstance> getPropertyInstances()
    {
        return sectorData.properties;
    }

    @Override
    public PropertyInstance getPropertyInstanceFor(MapArea.Plot plot) {
        PropertyInstance returnValue = null;
        for (PropertyInstance propertyInstance : sectorData.properties) {
            if (plot.getShape().contains(propertyInstance.getFootprint())) {
                returnValue = propertyInstance;
                break;
            }
        }
        return returnValue;
    }

    @Override
    void renderRegion(Rectangle targetRegion, VoidCallback doneCallback, Deformation2 deformation, PropInstance prop, List<PropInstance> props, Set<MapRenderable> inaccessibleSections, CallbackParam<Integer> progressCallback) {
        List<Rectangle> rectanglesToLoad = new ArrayList<Rectangle>();
        collectOverlapping(targetRegion, false, rectanglesToLoad);
        if (!rectanglesToLoad.isEmpty()) {
            for (Rectangle rectToLoad : rectanglesToLoad) {
                getRenderer().renderArea(rectToLoad, doneCallback, deformation, prop, props, inaccessibleSections, progressCallback);
            }
            return;
        } else if (doneCallback != null) {
            doneCallback.perform();
        }
    }

    @Override
    public PropertyMetadata getPropertyMetadataForType(final PropertyType propertyType, final Orientation orientation) {
        return findPropertyMetadata(getMapMetadata().properties, propertyType, orientation);
    }

    @Override
    public List<MapArea.ElevationArea> getElevationAreas() {
        return sectorData.metadataObjects.elevationAreas;
    }

    @Override
    public MapRenderable[][] getCells() {
        return getPlatformHolder().renderedSections;
    }

    @Override
    public void addProp(PropInstance prop) {
        sectorData.props.add(prop);
    }

    @Override
    PropertyInstance createPropertyInstance(Property property, boolean skipMetadataGeneration) {
        PropertyMetadata metadata = getPropertyMetadata(property);
        List<MapArea.Plot> plots = getPlotsFor(property);
        PropertyInstance propertyInstance = new PropertyInstance(property, metadata, plots.toArray(new MapArea.Plot[plots.size()]));
        sectorData.properties.add(propertyInstance);

        if (skipMetadataGeneration) {
            Logger2.info("Skipping adding of metadata for property instance [" + propertyInstance + "]");
            return propertyInstance;
        }
        // Place the property's metadata areas at the property's position
        for (MapArea.BlockingFootprintArea area : metadata.blockingFootprintAreas) {
            MapArea.BlockingFootprintArea instance = (MapArea.BlockingFootprintArea) area.duplicate(property.getPosition().getX(), property.getPosition().getY(), property.isFlipped());
            instance.setPropertyInstance(propertyInstance);
            sectorData.metadataObjects.blockingFootprintAreas.add(instance);
        }
        List<MapArea.CoverArea> coverAreas = new ArrayList<MapArea.CoverArea>();
        for (MapArea.CoverArea area : metadata.coverAreas) {
            MapArea.CoverArea instance = (MapArea.CoverArea) area.duplicate(property.getPosition().getX(), property.getPosition().getY(), property.isFlipped());
            instance.setPropertyInstance(propertyInstance);
            coverAreas.add(instance);
        }
        // Cover and clipping areas are gathered first and appended in one step, because each add
        // call rebuilds the whole array.
        addCoverAreas(coverAreas);
        for (MapArea.DamagableArea area : metadata.damagableAreas) {
            MapArea.DamagableArea instance = (MapArea.DamagableArea) area.duplicate(property.getPosition().getX(), property.getPosition().getY(), property.isFlipped());
            instance.setPropertyInstance(propertyInstance);
            sectorData.metadataObjects.damagableAreas.add(instance);
        }
        for (MapArea area : metadata.outOfBoundsAreas) {
            MapArea instance = area.duplicate(property.getPosition().getX(), property.getPosition().getY(), property.isFlipped());
            instance.setPropertyInstance(propertyInstance);
            sectorData.metadataObjects.outOfBoundsAreas.add(instance);
        }
        List<MapArea.ClippingArea> clippingAreas = new ArrayList<MapArea.ClippingArea>();
        for (MapArea.ClippingArea area : metadata.clippingAreas) {
            MapArea.ClippingArea instance = (MapArea.ClippingArea) area.duplicate(property.getPosition().getX(), property.getPosition().getY(), property.isFlipped());
            instance.setPropertyInstance(propertyInstance);
            clippingAreas.add(instance);
        }
        addClippingAreas(clippingAreas);

        return propertyInstance;
    }

    /**
     * Probes one pixel in on both axes, so a position on a plot's top-left corner counts as
     * inside. For example, (100, 100) tests (101, 101). The first matching plot wins, and null
     * means no plot contains it.
     */
    MapArea.Plot findPlotAt(Position position) {
        MapArea.Plot returnValue = null;
        for (MapArea.Plot plot : sectorData.metadataObjects.plots) {
            if (plot.getShape().contains(position.getX() + 1, position.getY() + 1)) {
                returnValue = plot;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Each lookup clears and refills one list kept per kind of result, so a list returned earlier
     * changes on the next call of the same method; callers keeping results must copy them.
     */
    public static class MapQuery extends MapQueryAbstract {
        List<CoverAreaInstance> _coverAreasByRectangle;
        List<ClippingArea> _clippingAreas;
        List<PropInstance> _props;
        List<Powerline> _powerlines;
        private List<MapArea> _roadAreas;
        private List<MapArea> _sidewalkAreas;

        public MapQuery() {
            this(null);
        }

        public MapQuery(MapInstance map) {
            super(map);
        }

        /**
         * Adds only when both the target and the area are non-null and they intersect, which lets
         * callers pass optional corner areas unchecked.
         */
        private void getSidewalkAreasAddIfIntersects(Shape targetArea, MapArea sidewalkArea, List<MapArea> sidewalkAreas) {
            if (targetArea != null && sidewalkArea != null && targetArea.intersects(sidewalkArea.getShape())) {
                sidewalkAreas.add(sidewalkArea);
            }
        }

        @Override
        public List<ClippingArea> getClippingAreas(Rectangle targetArea, boolean relative) {
            if (_clippingAreas == null) {
                _clippingAreas = new ArrayList<ClippingArea>();
            } else {
                _clippingAreas.clear();
            }
            MapInstanceAbstract map = getMap();
            for (ClippingArea clippingArea : map.sectorData.clippingAreas) {
                if (clippingArea.getClippingArea().getShape().intersects(targetArea.getX(), targetArea.getY() + (relative ? clippingArea.getElevationOffset() : 0), targetArea.getWidth(), targetArea.getHeight())) {
                    _clippingAreas.add(clippingArea);
                }
            }
            return _clippingAreas;
        }

        @Override
        public List<CoverAreaInstance> getCoverAreas(final Rectangle targetArea, boolean relative) {
            if (_coverAreasByRectangle == null) {
                _coverAreasByRectangle = new ArrayList<CoverAreaInstance>();
            } else {
                _coverAreasByRectangle.clear();
            }
            MapInstanceAbstract map = getMap();
            for (CoverAreaInstance coverAreaInstance : map.sectorData.coverAreas) {
                if (targetArea == null || coverAreaInstance.getCoverArea().getShape().intersects(targetArea.getX(), targetArea.getY() + (relative ? coverAreaInstance.getCoverArea().getElevation().intValue() : 0), targetArea.getWidth(), targetArea.getHeight())) {
                    _coverAreasByRectangle.add(coverAreaInstance);
                }
            }
            return _coverAreasByRectangle;
        }

        @Override
        public List<Powerline> getPowerlines(Rectangle targetArea) {
            if (_powerlines == null) {
                _powerlines = new ArrayList<Powerline>();
            } else {
                _powerlines.clear();
            }
            MapInstanceAbstract map = getMap();
            for (Powerline powerline : map.sectorData.powerlines) {
                if (powerline.getStart() != null && powerline.getEnd() != null && GeometryUtil.lineIntersectsRectangle(powerline.getStart().getX(), powerline.getStart().getY(), powerline.getEnd().getX(), powerline.getEnd().getY(), targetArea)) {
                    _powerlines.add(powerline);
                }
            }
            return _powerlines;
        }

        @Override
        public List<PropInstance> getProps(final Rectangle targetArea, boolean fullyContained, boolean withElevation) {
            if (_props == null) {
                _props = new ArrayList<PropInstance>();
            } else {
                _props.clear();
            }
            MapInstanceAbstract map = getMap();
            if (targetArea == null) {
                return (map.sectorData.props);
            }
            for (PropInstance prop : map.sectorData.props) {
                if (fullyContained && targetArea.contains(!withElevation ? prop.getBounds() : prop.getBoundsWithElevation()) || !fullyContained && targetArea.intersectsWith(!withElevation ? prop.getBounds() : prop.getBoundsWithElevation())) {
                    _props.add(prop);
                }
            }
            return _props;
        }

        @Override
        public List<MapArea> getRoadAreas(Shape targetArea) {
            if (_roadAreas == null) {
                _roadAreas = new ArrayList<MapArea>();
            } else {
                _roadAreas.clear();
            }
            MapInstanceAbstract map = getMap();
            for (MapArea roadArea : map.sectorData.metadataObjects.roadAreas) {
                if (targetArea != null && targetArea.intersects(roadArea.getShape())) {
                    _roadAreas.add(roadArea);
                }
            }
            return _roadAreas;
        }

        @Override
        public List<MapArea> getSidewalkAreas(Shape targetArea) {
            if (_sidewalkAreas == null) {
                _sidewalkAreas = new ArrayList<MapArea>();
            } else {
                _sidewalkAreas.clear();
            }
            MapInstanceAbstract map = getMap();
            for (MapArea.Sidewalk sidewalk : map.sectorData.metadataObjects.sidewalks) {
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.endOfStreetNorthOrWestCornerNorthOrWest, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.endOfStreetNorthOrWestCornerSouthOrEast, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.endOfStreetSouthOrEastCornerNorthOrWest, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.endOfStreetSouthOrEastCornerSouthOrEast, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.northEastCorner, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.northWestCorner, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.southEastCorner, _sidewalkAreas);
                getSidewalkAreasAddIfIntersects(targetArea, sidewalk.southWestCorner, _sidewalkAreas);
            }
            return _sidewalkAreas;
        }
    }

}
