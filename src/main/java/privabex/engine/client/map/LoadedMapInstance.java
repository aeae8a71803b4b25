/*
 * Turns map metadata and a player's profile into a loaded, drawable map that can be queried. The
 * constructor resolves the metadata, generating it first when the metadata carries a map model. It
 * copies the metadata objects into per-instance sector data, then loadArea builds the tile grid,
 * elevation footprints and clipping areas, neighborhoods and map state, property instances with
 * the areas derived from them, powerlines, fences and sprites, in that order. The accessible area
 * is computed from the map restrictions and cached under a lock until applyMapRestriction clears
 * it. Area loads are clipped to that area and handed to a lazily created renderer, and
 * LoadedMapQuery answers spatial lookups against the same sector data.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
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
import privabex.engine.client.event.model.SpriteEvent;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.map.generation.MetadataGenerator;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.NameGenerator;
import privabex.engine.client.sprite.ClippedAreaDrawable;
import privabex.engine.client.sprite.CoverAreaSprite;
import privabex.engine.client.sprite.Powerline;
import privabex.engine.client.sprite.PropSprite;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.VehicleProperty;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.ProgressDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.clipper.Clipper;
import privabex.engine.client.util.clipper.DefaultClipper;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.collection.RandomPicker;

public class LoadedMapInstance extends MapInstanceAbstract {

    /**
     * Set when loadMapArea starts a load. It is cleared either by the progress dialog's close
     * callback or directly in the finish callback when no dialog is open; while it is set, further
     * loadMapArea calls return at once.
     */
    boolean mapLoading;
    /**
     * Caller callback for the load in progress. Only one may wait at a time, and the finish
     * callback takes it and runs it once.
     */
    private Callback pendingCallback;
    /**
     * Guards cachedShape and positionedObjects, which readers such as
     * LoadedMapQuery.getPositionedObjects reach from other code paths.
     */
    private Object lock = new Object();
    /**
     * Fixed viewport-sized restriction set by the constructor. While it is non-null it replaces
     * the profile's restrictions in getMapRestrictions and getAccessibleArea.
     */
    private MapRestriction mapRestriction;

    /**
     * Accessible area computed by getAccessibleArea. Null means it has to be recomputed, and
     * applyMapRestriction resets it.
     */
    private Shape cachedShape;
    /**
     * Created on first use by getRenderer, since building it needs this map instance.
     */
    private MapRenderer renderer;
    /**
     * Subset of sectorData.properties that have parking slots. It is kept in step by
     * addPropertyInstance, rebuildProperties and removeProperty so that parkVehicles only scans
     * these.
     */
    private final List<VehicleProperty> vehicleProperties = new ArrayList<VehicleProperty>();
    /**
     * Marks placed on the map (PlacedSprite and the like). Full redraws draw them into the tiles
     * again.
     */
    private final List<PositionedObject> positionedObjects = new ArrayList<PositionedObject>();

    /**
     * Both super arguments are built from the resolved metadata, so a generated model is expanded
     * before the sector data is derived from it. With the example viewport 800x600 and a start
     * position of (1000, 700), the restriction below becomes the rectangle at (600, 400) with size
     * 800x600.
     */
    public LoadedMapInstance(Profile profile, MapMetadata metadata, Rectangle area, boolean fromSave, MultiplayerMission mission, boolean generateMapAndData) {
        super(resolveMetadata(metadata, generateMapAndData), buildInstanceState(resolveMetadata(metadata, generateMapAndData), profile, generateMapAndData, area), profile, fromSave, mission);

        Log.debug("Instantiating map '" + this.getMetadata().mapName + "' (tutorial = " + fromSave + ") for profile [" + profile + "]");
        Log.debug("New map = " + generateMapAndData + " (tutorial = " + fromSave + ", mapstate = " + profile.getMapState() + ")");

        // Runs after super, so sectorData and the metadata are in place. It uses this instance's
        // human player, whose profile receives the map state here.
        loadArea(area, fromSave, mission, generateMapAndData, null);

        // The viewport-sized restriction applies only to loads flagged fromSave on maps other than
        // the exempt one. It is centred on the player start position.
        if (!metadata.mapName.equals(GameConstants.TUTORIAL_EXEMPT_MAP) && fromSave) {
            int viewHeight = PrivabexEngineCoreLoader.getInstance().getViewportHeight();
            int viewWidth = PrivabexEngineCoreLoader.getInstance().getViewportWidth();
            int x = this.getPlayerStartPosition().getRoundedX() - viewWidth / 2;
            int y = this.getPlayerStartPosition().getRoundedY() - viewHeight / 2;
            Log.debug("Setting tutorial map restriction: [" + x + "/" + y + "] " + viewWidth + "x" + viewHeight);
            this.mapRestriction = MapInstanceAbstract.createRestriction(x, y, viewWidth, viewHeight);
        }

        // Every sprite event rebuilds powerlines from a copy of the metadata connections.
        // rebuildPowerlines throws IllegalStateException while there are no property instances, so
        // this handler skips the rebuild while there are none.
        SpriteEvent.subscribe(new SpriteEvent.Handler() {
            @Override
            public void onSprite(SpriteEvent e) {
                if (LoadedMapInstance.this.sectorData.properties.isEmpty()) {
                    return;
                }
                Log.debug("Resetting powerline connections");
                LoadedMapInstance.this.rebuildPowerlines(new ArrayList<>(LoadedMapInstance.this.sectorData.metadataObjects.powerlineConnections));
            }
        }, false);
    }


    /**
     * Wraps each metadata prop in a sprite and appends it. loadArea clears the list first, so a
     * reload does not duplicate props.
     */
    private void addProps(List<Prop> props) {
        for (Prop i : props) {
            sectorData.props.add(new PropSprite(i));
        }
    }

    /**
     * Metadata that carries a map model is replaced by metadata generated from that model.
     * Generation is only supported when generateMapAndData is true; otherwise the call fails with
     * UnsupportedOperationException. Metadata without a model is returned unchanged.
     */
    private static MapMetadata resolveMetadata(MapMetadata g, boolean generateMapAndData) {
        if (g.mapModel != null) {
            Log.debug("Creating map based on generated map data");
            if (generateMapAndData) {
                return new MetadataGenerator(g.mapModel).generateMapMetadata(g);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        return g;
    }

    /**
     * A map model is delegated to MetadataGenerator under the same generateMapAndData rule as
     * resolveMetadata. Otherwise each metadata collection is copied into a fresh MapSectorData.
     */
    private static MapInstanceAbstract.MapSectorData buildInstanceState(MapMetadata g, Profile profile, boolean generateMapAndData, Rectangle initialArea) {
        if (g.mapModel != null) {
            Log.debug("Creating map sector based on generated map data");
            if (generateMapAndData) {
                return new MetadataGenerator(g.mapModel).createSectorData(g, profile, initialArea);
            } else {
                throw new UnsupportedOperationException();
            }
        }

        MapInstanceAbstract.MapSectorData ls = new MapInstanceAbstract.MapSectorData();

        // Most collections are shallow-copied so that loadArea and addPropertyInstance can append
        // derived areas without changing the metadata's own lists.
        ls.metadataObjects.backgroundImageAreas = new ArrayList<>(g.customMetadataObjects.backgroundImageAreas);
        ls.metadataObjects.blockingFootprintAreas = new ArrayList<>(g.customMetadataObjects.blockingFootprintAreas);
        ls.metadataObjects.shieldAreas = new ArrayList<>(g.customMetadataObjects.shieldAreas);
        ls.metadataObjects.clippingAreas = new ArrayList<>(g.customMetadataObjects.clippingAreas);
        ls.metadataObjects.coverAreas = new ArrayList<>(g.customMetadataObjects.coverAreas);
        ls.metadataObjects.damagableAreas = new ArrayList<>(g.customMetadataObjects.damagableAreas);
        ls.metadataObjects.dealerSpots = new ArrayList<>(g.customMetadataObjects.dealerSpots);
        ls.metadataObjects.fenceFootprints = new ArrayList<>(g.customMetadataObjects.fenceFootprints);
        ls.metadataObjects.initialEnemies = new ArrayList<>(g.customMetadataObjects.initialEnemies);
        ls.metadataObjects.initialMapRestrictions = new ArrayList<>(g.customMetadataObjects.initialMapRestrictions);
        ls.metadataObjects.initialProperties = new ArrayList<>(g.customMetadataObjects.initialProperties);
        ls.metadataObjects.initialVehicles = new ArrayList<>(g.customMetadataObjects.initialVehicles);
        ls.metadataObjects.multiplayerStartPositions = new ArrayList<>(g.customMetadataObjects.multiplayerStartPositions);
        ls.metadataObjects.outOfBoundsAreas = new ArrayList<>(g.customMetadataObjects.outOfBoundsAreas);
        ls.metadataObjects.pedestrianRoutes = new ArrayList<>(g.customMetadataObjects.pedestrianRoutes);
        ls.metadataObjects.plots = new ArrayList<>(g.customMetadataObjects.plots);
        ls.metadataObjects.powerlineConnections = new ArrayList<>(g.customMetadataObjects.powerlineConnections);
        ls.metadataObjects.props = new ArrayList<>(g.customMetadataObjects.props);
        ls.metadataObjects.roadAreas = new ArrayList<>(g.customMetadataObjects.roadAreas);
        ls.metadataObjects.roadAreasWithNoSidewalk = new HashMap<>(g.customMetadataObjects.roadAreasWithNoSidewalk);
        // sidewalks, the two graphs and elevationAreas are assigned by reference rather than
        // copied. Changes made through this instance therefore reach the metadata object as well.
        ls.metadataObjects.sidewalks = g.customMetadataObjects.sidewalks;
        ls.metadataObjects.vehicleRoutes = new HashMap<>(g.customMetadataObjects.vehicleRoutes);
        ls.metadataObjects.zebraCrossings = new ArrayList<>(g.customMetadataObjects.zebraCrossings);

        ls.metadataObjects.mockVehicles = new ArrayList<>(g.customMetadataObjects.mockVehicles);
        ls.metadataObjects.neighborhoods = new ArrayList<>(g.customMetadataObjects.neighborhoods);
        ls.metadataObjects.driveways = new ArrayList<>(g.customMetadataObjects.driveways);

        ls.metadataObjects.terrainTypeAreas = new ArrayList<>(g.customMetadataObjects.terrainTypeAreas);

        ls.metadataObjects.pedestrianGraph = g.customMetadataObjects.pedestrianGraph;
        ls.metadataObjects.vehicleGraph = g.customMetadataObjects.vehicleGraph;


        ls.metadataObjects.elevationAreas = g.customMetadataObjects.elevationAreas;

        // The instance covers a single sector spanning the metadata's fixed origin to its max
        // corner. For example, origin (100, 50) and max (2100, 1050) give the rectangle (100, 50,
        // 2000, 1000).
        ls.sectors.add(new Rectangle(g.getXFixed(), g.getYFixed(), g.getMaxX() - g.getXFixed(), g.getMaxY() - g.getYFixed()));

        return ls;
    }

    /**
     * Lazily creates the renderer the first time it is needed.
     */
    private MapRenderer getRenderer() {
        if (this.renderer == null) {
            this.renderer = new MapRenderer(this);
        }
        return this.renderer;
    }

    /**
     * Builds everything the map needs after construction or regeneration. The callback is null
     * from the constructor and may be non-null from regenerate; only a null callback lets a new
     * map state be written to the profile.
     */
    private void loadArea(Rectangle totalArea, boolean fromSave, MultiplayerMission mission, boolean generateMapAndData, MapInstanceAbstract.CrossSectorSettings callback) {

        Log.debug("Initializing map sector " + totalArea + "");

        // The grid is sized from the origin 0, not from the fixed origin. For example, maxX 1000
        // with a sub-sector width of 256 gives ceil(3.9) = 4 columns.
        MapTile[][] renderer = new MapTile[(int) Math.ceil((float) getMetadata().getMaxX() / getSubSectorWidth())][(int) Math.ceil((float) getMetadata().getMaxY() / getSubSectorHeight())];
        for (int x = 0; x < renderer.length; x++) {
            for (int y = 0; y < renderer[x].length; y++) {
                int x2 = getSubSectorWidth() * x;
                int y2 = y * getSubSectorHeight();

                // Only tiles that intersect a sector are created; the other cells stay null, and
                // code walking the grid must allow for that.
                boolean in = this.sectorData.intersectsWithSectors(x2, y2, getSubSectorWidth(), getSubSectorHeight());
                if (in) {
                    renderer[x][y] = new MapTile(x2, y2, getSubSectorWidth(), getSubSectorHeight());
                }
            }
        }

        this.setTileGrid(renderer);


        // The sprite arrays and props are reset before any property is added, because
        // addPropertyInstance appends to these arrays.
        sectorData.coverAreas = new CoverAreaSprite[0];
        sectorData.clippingAreas = new ClippedAreaDrawable[0];
        sectorData.props.clear();
        // Each elevation area gets a blocking footprint with the same shape, linked both ways. Its
        // height spans from the area's elevation, or from the elevation of its slope's lower end,
        // down to the fixed base. For example, elevation 20 gives 20 + 1073741823.
        for (MapArea.ElevationArea i : this.sectorData.metadataObjects.elevationAreas) {
            // footprint reaching down to a fixed, very low base elevation
            int height = Math.abs((i.getSlopeDownTo() == null ? i.getElevationAbsolute() : i.getSlopeDownTo().getElevationAbsolute()) - (-1073741823));
            // translated(0, 0) gives the footprint its own shape object instead of sharing the
            // elevation area's shape.
            MapArea.BlockingFootprintArea b = new MapArea.BlockingFootprintArea(i.getShape().translated(0, 0), -1073741823);
            b.setSourceElevationArea(i);
            b.setElevationHeight(height);
            this.sectorData.metadataObjects.blockingFootprintAreas.add(b);
            i.setBlockingFootprintArea(b);
        }

        // Turns each elevation section returned by the query into a clipping area with an
        // elevation surface. Sections of east or west slopes become triangles, and all other
        // sections stay rectangles.
        List<MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape> slopeHits = createQuery().getElevationAreasForClipping();
        for (int i = 0; i < slopeHits.size(); i++) {
            MapInstanceAbstract.MapQueryAbstract.ElevationAreaAndShape h = slopeHits.get(i);

            Shape areaShape = null;
            boolean slopeSplit = false;

            if (Orientation.EAST.equals(h.elevationArea.getSlopeDirection()) || Orientation.WEST.equals(h.elevationArea.getSlopeDirection())) {
                // Computes how far down the section's left or right edge the slope begins. For
                // example, an area width of 100, a section width of 40 and a slope length of 30
                // give round(60 / 100 * 30) = 18.
                int slopeSectionLength = Math.round((float) (h.elevationArea.getWidth2() - h.shape.getWidth()) / (float) h.elevationArea.getWidth2() * (float) h.elevationArea.getSlopeLength());
                if (Orientation.EAST.equals(h.elevationArea.getSlopeDirection())) {
                    // On an east slope the triangle hangs from the west edge, starting
                    // slopeSectionLength below the top-left corner; on a west slope it starts from
                    // the east edge.
                    areaShape = new Polygon(new int[][]{{h.shape.getMinX2(), h.shape.getMinY2() + slopeSectionLength}, {h.shape.getMaxX2(), h.shape.getMaxY2()}, {h.shape.getMinX2(), h.shape.getMaxY2()}});
                } else {
                    areaShape = new Polygon(new int[][]{{h.shape.getMaxX2(), h.shape.getMinY2() + slopeSectionLength}, {h.shape.getMaxX2(), h.shape.getMaxY2()}, {h.shape.getMinX2(), h.shape.getMaxY2()}});
                }
            } else {
                areaShape = new Rectangle(h.shape.getMinX2(), h.shape.getMinY2(), h.shape.getWidth(), h.shape.getHeight());
            }

            int elevationAbsolute = h.elevationArea.getElevationAbsolute();
            if (h.elevationArea.getSlopeFrom() != null) {
                // A slope section is lifted by the height difference between its upper and lower
                // ends, takes the lower end's elevation, and is marked as ground level. For
                // example, ends at 40 and 10 lift the shape by 30 and use elevation 10.
                areaShape = areaShape.translated(0, -Math.abs(h.elevationArea.getSlopeFrom().getElevationAbsolute() - h.elevationArea.getSlopeDownTo().getElevationAbsolute()));
                elevationAbsolute = h.elevationArea.getSlopeDownTo().getElevationAbsolute();
                slopeSplit = true;
            }

            if (h.shape instanceof MapInstanceAbstract.MapQueryAbstract.ElevationAreaSectionNorthOfHorizontalSlopeHighEnd) {
                // Lowers the elevation of sections north of a horizontal slope's high end by the
                // relative elevation minus 1, capped at 100. A relative elevation of 50 subtracts
                // 49, and one of 300 subtracts 100.
                elevationAbsolute -= Math.min(h.elevationArea.getElevationRelative() - 1, 100);
            }

            // Added to the metadata clipping list, which is turned into sprites together with the
            // other clipping areas at the end of loadArea.
            MapArea.ClippingArea c = new MapArea.ClippingArea(areaShape, elevationAbsolute);
            c.withElevationSurface();
            c.setGroundLevel(slopeSplit);

            this.sectorData.metadataObjects.clippingAreas.add(c);
        }


        // Gives every neighborhood area a named Neighborhood. Names already used in the set are
        // removed from the generated pool. Each area whose id has no entry receives a random
        // unused name with database id 0, so ids that already exist keep their names.
        Mapper<Set<Neighborhood>, Set<Neighborhood>> m = new Mapper() {
            public Set<Neighborhood> assignNeighborhoods(Set<Neighborhood> neighborhoods) {
                List<String> neighborhoodNames = NameGenerator.generateNames();
                for (Neighborhood n : neighborhoods) {
                    neighborhoodNames.remove(n.getName());
                }
                for (MapArea.NeighborhoodArea n : LoadedMapInstance.this.sectorData.metadataObjects.neighborhoods) {
                    boolean found = false;
                    for (Neighborhood k : neighborhoods) {
                        if (n.getNeighborhoodId() == k.getNeighborhoodNumber()) {
                            found = true;
                            break;
                        }
                    }
                    // The chosen name is removed from the pool so that two new neighborhoods in
                    // one pass do not get the same name.
                    if (!found) {
                        String s = new RandomPicker<String>().randomItem(neighborhoodNames);
                        neighborhoodNames.remove(s);
                        neighborhoods.add(new Neighborhood(0L, n.getNeighborhoodId(), s));
                        Log.debug("Added neighborhood " + n.getNeighborhoodId() + " = " + s);
                    }
                }
                return neighborhoods;
            }

            @Override
            public Object perform(Object in) {
                Set<Neighborhood> neighborhoods = (Set<Neighborhood>) in;
                assignNeighborhoods(neighborhoods);
                return neighborhoods;
            }
        };

        // New maps, outside the regenerate-with-callback path, replace the profile's map state.
        // The new state has empty sets, the map's name and freshly named neighborhoods; the
        // profile's position and orientation are reset to the start as well.
        Profile p = getHumanPlayer().getProfile();
        if (generateMapAndData && callback == null) {
            if (p.getMapState() == null) {
                Log.debug("Profile map state was null");
            }
            Log.debug("Setting new map state on profile");
            p.setMapState(new MapState(0L, new HashSet(), new HashSet(), new HashSet(), new HashSet(), new ArrayList(), this.getMetadata().mapName, m.perform(new HashSet<Neighborhood>())));
            Log.debug("Setting player's start position to [" + getPlayerStartPosition() + "]");
            p.setPosition(new Position(getPlayerStartPosition()));
            p.setOrientation(fromSave ? this.getTutorialStartOrientation() : this.getPlayerStartOrientation());
        }

        // An existing map state is topped up when its neighborhoods are null, empty, or fewer than
        // the neighborhood areas. Entries already present keep their names.
        if (!generateMapAndData && (p.getMapState().getNeighborhoods() == null || p.getMapState().getNeighborhoods().isEmpty() || p.getMapState().getNeighborhoods().size() < sectorData.metadataObjects.neighborhoods.size())) {
            PrivabexEngineCoreLoader.reportMessage("Adding neighborhoods to existing map state for profile [" + p + "]");
            Set<Neighborhood> neighborhoods = p.getMapState().getNeighborhoods();
            if (neighborhoods == null) {
                neighborhoods = new HashSet<Neighborhood>();
            }
            p.getMapState().setNeighborhoods(m.perform(neighborhoods));
        }

        List<MapArea.PowerlineConnection> r = null;
        if (generateMapAndData) {
            Log.debug("Adding initial properties for new map");
            // Properties and powerlines are only built when the map has plots. rebuildPowerlines
            // would throw while no property instance exists.
            if (!sectorData.metadataObjects.plots.isEmpty()) {
                List<Property> newProperties = this.createInitialProperties();
                for (Property n : newProperties) {
                    p.getMapState().getProperties().add(n);
                }
                rebuildProperties(newProperties);
                r = new ArrayList<>(sectorData.metadataObjects.powerlineConnections);
                rebuildPowerlines(r);
            }
        } else {
            Log.debug("Existing map state");

            if (!sectorData.metadataObjects.plots.isEmpty()) {
                if (mission == null) {
                    Log.debug("Populating " + getMetadata().mapName + " map with initial properties");

                    // For single-player saves, each initial property whose plot is not yet taken
                    // by a saved property is added to the profile. The properties are matched by
                    // the plot found at the top-left corner of each footprint.
                    int added = 0;
                    List<Property> toAdd = new ArrayList<Property>();
                    for (Property i : this.createInitialProperties()) {
                        boolean found = false;
                        for (Property k : getHumanPlayer().getProfile().getMapState().getProperties()) {

                            PropertyMetadata ki = this.getPropertyMetadata(i);
                            PropertyMetadata kk = this.getPropertyMetadata(k);

                            // Each lookup point is the property's image position plus its
                            // footprint's top-left offset. For example, a position of (300, 400)
                            // with a footprint at (10, 20) probes (310, 420).
                            MapArea r1 = this.findPlotAt(new Position(i.getPositionImageArea().getRoundedX() + ki.footprint.getMinX2(), i.getPositionImageArea().getRoundedY() + ki.footprint.getMinY2()));
                            MapArea r2 = this.findPlotAt(new Position(k.getPositionImageArea().getRoundedX() + kk.footprint.getMinX2(), k.getPositionImageArea().getRoundedY() + kk.footprint.getMinY2()));

                            if (r1 == null || r2 == null) {
                                throw new IllegalStateException("Plot is null for property 1 (" + (r1 == null) + ", " + i + ") or 2 (" + (r2 == null) + ", " + k + ")");
                            }

                            // Plots are compared by shape equality, so two properties count as the
                            // same slot whenever their corner points fall on the same plot.
                            if (r1.getShape().equals(r2.getShape())) {
                                found = true;
                            }

                            if (found) {
                                break;
                            }
                        }

                        if (!found) {
                            toAdd.add(i);
                            added++;
                        }
                    }

                    if (added > 0) {
                        // Properties missing from the save are written back only for profiles with
                        // a positive id; other profiles still see instances of the saved
                        // properties only.
                        if (p.getId() > 0L) {
                            MapScreen.logMessage(new StringBuilder().append("Adding ").append(added).append(" ").append(added == 1 ? "property" : "properties").append(" to map state for profile ").append(p.getId()).append("/").append(p.getName()).append(", total = ").append(getHumanPlayer().getProfile().getMapState().getProperties().size()).toString());
                            for (Property i : toAdd) {
                                getHumanPlayer().getProfile().getMapState().getProperties().add(i);
                            }
                        }
                    }
                }
                // With a mission, instances come from the mission's map state instead of the
                // profile's. The list is copied so the rebuild does not iterate over the state it
                // belongs to.
                rebuildProperties(new ArrayList<Property>(mission == null ? getHumanPlayer().getProfile().getMapState().getProperties() : mission.getMapState().getProperties()));
                r = new ArrayList<>(sectorData.metadataObjects.powerlineConnections);
                rebuildPowerlines(r);
            }
        }

        // Fence footprints are generated for plots only on maps with pedestrian routes, or on the
        // map named level16.
        if (!sectorData.metadataObjects.pedestrianGraph.getGraphRoutes().isEmpty() || this.getMetadata().mapName.equals("level16")) {
            Log.debug("Auto-generating fence meta areas for plots");
            for (MapArea.Plot i : sectorData.metadataObjects.plots) {
                PropertyInstance pi = findPropertyOnPlot(i);
                FenceType recommendedFenceType = null;

                // The plot's fence override wins when it lists no levels or includes the
                // property's level. Empty plots are treated as lower class.
                if (i.getFenceOverride() != null && (i.getFenceOverride().getLevels() == null || i.getFenceOverride().getLevels().contains(pi == null ? PropertyType.PropertyLevel.LOWERCLASS : pi.getProperty().getType().getLevel()))) {
                    recommendedFenceType = i.getFenceOverride();
                } else {

                    PropertyType.PropertyCategory propertyCategory = pi == null ? PropertyType.PropertyCategory.RESIDENTIAL_VILLA : pi.getProperty().getType().getCategory();
                    PropertyType.PropertyLevel propertyLevel = pi == null ? PropertyType.PropertyLevel.LOWERCLASS : pi.getProperty().getType().getLevel();

                    List<FenceType> potential = new ArrayList<FenceType>();
                    for (FenceType t : FenceType.values()) {
                        if (t.getCategories() == null || t.getCategories().contains(propertyCategory)) {
                            if (t.getLevels() == null || t.getLevels().contains(propertyLevel)) {
                                potential.add(t);
                            }
                        }
                    }
                    if (potential.isEmpty()) {
                        throw new IllegalStateException();
                    }

                    // Picks deterministically from the matching fence types using the profile's
                    // creation value and the plot's corner. For example, 12345 + 200 + 300 =
                    // 12845, and 12845 % 3 = 2, which picks the third candidate.
                    recommendedFenceType = potential.get((Math.abs((int) p.getCreated()) + i.getX3() + i.getY3()) % potential.size());
                }

                // A fence is placed on each side unless the plot excludes that side or its
                // property faces it, which leaves the front open.
                if (i.getNoFence() == null || !i.getNoFence().contains(Orientation.EAST)) {
                    if (!(pi != null && pi.getProperty().getOrientation().equals(Orientation.EAST))) {
                        // Each fence strip is 2 units thick and straddles the plot edge by one
                        // unit. For a plot at x 100 with width 50, the east strip starts at x 149.
                        Rectangle r1 = new Rectangle(i.getX3() + i.getWidth2() - 1, i.getY3(), 2, i.getHeight2());
                        MapArea.FenceArea fa = new MapArea.FenceArea(r1, recommendedFenceType, Orientation.EAST, i.getElevation());
                        sectorData.metadataObjects.fenceFootprints.add(fa);
                    }
                }

                if (i.getNoFence() == null || !i.getNoFence().contains(Orientation.NORTH)) {
                    if (!(pi != null && pi.getProperty().getOrientation().equals(Orientation.NORTH))) {
                        Rectangle r1 = new Rectangle(i.getX3(), i.getY3() - 1, i.getWidth2(), 2);
                        MapArea.FenceArea fa = new MapArea.FenceArea(r1, recommendedFenceType, Orientation.NORTH, i.getElevation());
                        sectorData.metadataObjects.fenceFootprints.add(fa);
                    }
                }


                if (i.getNoFence() == null || !i.getNoFence().contains(Orientation.SOUTH)) {
                    if (!(pi != null && pi.getProperty().getOrientation().equals(Orientation.SOUTH))) {
                        Rectangle r1 = new Rectangle(i.getX3(), i.getY3() + i.getHeight2() - 1, i.getWidth2(), 2);
                        MapArea.FenceArea fa = new MapArea.FenceArea(r1, recommendedFenceType, Orientation.SOUTH, i.getElevation());
                        sectorData.metadataObjects.fenceFootprints.add(fa);
                    }
                }


                if (i.getNoFence() == null || !i.getNoFence().contains(Orientation.WEST)) {
                    if (!(pi != null && pi.getProperty().getOrientation().equals(Orientation.WEST))) {
                        Rectangle r1 = new Rectangle(i.getX3() - 1, i.getY3(), 2, i.getHeight2());
                        MapArea.FenceArea fa = new MapArea.FenceArea(r1, recommendedFenceType, Orientation.WEST, i.getElevation());
                        sectorData.metadataObjects.fenceFootprints.add(fa);
                    }
                }
            }
        }

        // Lays out the fence footprints collected above, including any supplied by the metadata.
        FenceLayout.layoutFences(sectorData.metadataObjects, null);

        // Sprites are built last so they include the elevation clipping areas and the areas of
        // every property added above. Copies are passed in, so the metadata lists stay independent
        // of the sprite arrays.
        addCoverSprites(new ArrayList<>(sectorData.metadataObjects.coverAreas));
        addClippingSprites(new ArrayList<>(sectorData.metadataObjects.clippingAreas));
        addProps(new ArrayList<>(sectorData.metadataObjects.props));
    }

    /**
     * The upgraded property's power pole may differ, so the powerlines are rebuilt.
     */
    @Override
    void applyPropertyUpgrade(Property property) {
        Log.debug("Resetting powerline connections");
        this.rebuildPowerlines(new ArrayList<>(this.sectorData.metadataObjects.powerlineConnections));
    }

    /**
     * Rebuilds the powerline list from the connections, grouped by name. Only names with exactly
     * two connections form a line. Because the grouping uses a HashMap, the order of the resulting
     * powerlines follows the map's iteration order.
     */
    private void rebuildPowerlines(List<MapArea.PowerlineConnection> allConnections) {

        if (sectorData.properties.isEmpty()) {
            throw new IllegalStateException("Properties not set on map");
        }

        // For example, connections named A, A, B produce one line for A; B, which has a single
        // end, is skipped.
        Map<String, List<MapArea.PowerlineConnection>> pairs = new HashMap<String, List<MapArea.PowerlineConnection>>();
        for (MapArea.PowerlineConnection i : allConnections) {
            List<MapArea.PowerlineConnection> current = pairs.get(i.getName());
            if (current == null) {
                current = new ArrayList<MapArea.PowerlineConnection>();
                pairs.put(i.getName(), current);
            }
            current.add(i);
        }

        sectorData.powerlines = new ArrayList<Powerline>();
        for (Map.Entry<String, List<MapArea.PowerlineConnection>> i : pairs.entrySet()) {
            List<MapArea.PowerlineConnection> list = i.getValue();
            if (list.size() != 2) {
                continue;
            }

            Position first = list.get(0).getPosition();
            Position second = list.get(1).getPosition();
            // An end inside a plot moves to the cable point of the power pole on the property
            // standing there. If there is no property or no pole type, that end is null; such
            // lines are still stored, and findPowerlines skips them.
            if (list.get(0).isInsidePlot()) {
                PropertyInstance p = findPropertyOnPlot(findPlotAt(first));
                if (p == null || p.getMetadata().powerpoleType == null) {
                    first = null;
                } else {
                    // The pole origin is the property position plus the pole footprint offset
                    // minus the pole type's own footprint offset. For example, 500 + 30 - 10 =
                    // 520; a cable point at x 4 then gives 524.
                    int x = p.getX() + p.getMetadata().powerpoleFootprint.getRoundedX() - p.getMetadata().powerpoleType.getFootprint().getRoundedX();
                    int y = p.getY() + p.getMetadata().powerpoleFootprint.getRoundedY() - p.getMetadata().powerpoleType.getFootprint().getRoundedY();

                    Position pp = p.getMetadata().powerpoleType.getCableConnection1();
                    first = new Position(x + pp.getRoundedX(), y + pp.getRoundedY());
                }
            }

            if (list.get(1).isInsidePlot()) {
                PropertyInstance p = findPropertyOnPlot(findPlotAt(second));
                if (p == null || p.getMetadata().powerpoleType == null) {
                    second = null;
                } else {
                    int x = p.getX() + p.getMetadata().powerpoleFootprint.getRoundedX() - p.getMetadata().powerpoleType.getFootprint().getRoundedX();
                    int y = p.getY() + p.getMetadata().powerpoleFootprint.getRoundedY() - p.getMetadata().powerpoleType.getFootprint().getRoundedY();

                    Position pp = p.getMetadata().powerpoleType.getCableConnection2();
                    second = new Position(x + pp.getRoundedX(), y + pp.getRoundedY());
                }
            }

            // The first end always uses cable connection 1 and the second end cable connection 2.
            sectorData.powerlines.add(new Powerline(first, second));
        }
    }

    /**
     * The array is replaced rather than changed in place, so code still holding the old array
     * keeps reading its old contents. The same applies to addCoverSprites.
     */
    private void addClippingSprites(List<MapArea.ClippingArea> i) {
        List<ClippedAreaDrawable> additions = new ArrayList<ClippedAreaDrawable>(Arrays.asList(sectorData.clippingAreas));
        for (MapArea.ClippingArea c : i) {
            additions.add(new ClippedAreaDrawable(c));
        }
        sectorData.clippingAreas = additions.toArray(new ClippedAreaDrawable[additions.size()]);
    }

    private void addCoverSprites(List<MapArea.CoverArea> i) {
        List<CoverAreaSprite> additions = new ArrayList<CoverAreaSprite>(Arrays.asList(sectorData.coverAreas));
        for (MapArea.CoverArea c : i) {
            additions.add(new CoverAreaSprite(c));
        }
        sectorData.coverAreas = additions.toArray(new CoverAreaSprite[additions.size()]);
    }

    /**
     * Discards the current sector data and rebuilds it with generation forced on. Because the
     * callback is passed through, loadArea does not reset the profile's map state when it is
     * non-null.
     */
    @Override
    void regenerate(Rectangle initialArea, MapInstanceAbstract.CrossSectorSettings callback) {
        this.sectorData = buildInstanceState(getMetadata(), getHumanPlayer().getProfile(), true, initialArea);
        loadArea(initialArea, false, multiplayerSession, true, callback);

        this.initializeMap(true, callback);
    }

    /**
     * Returns the first plot whose shape contains the point shifted by one unit on each axis; for
     * example, (100, 200) is tested as (101, 201). Returns null when no plot matches.
     */
    MapArea.Plot findPlotAt(Position pp) {
        for (MapArea.Plot p : sectorData.metadataObjects.plots) {
            if (p.getShape().containsPoint(pp.getRoundedX() + 1, pp.getRoundedY() + 1)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The cache is cleared under the lock that getAccessibleArea also uses, so the next call
     * recomputes the area with the new restriction.
     */
    @Override
    void applyMapRestriction(MapRestriction mapRestriction) {
        synchronized (lock) {
            this.cachedShape = null;
            super.applyMapRestriction(mapRestriction);
        }
    }

    @Override
    public boolean isLoading() {
        return this.mapLoading;
    }

    /**
     * Replaces all property instances and the vehicle subset, re-adding each property with its
     * derived areas.
     */
    void rebuildProperties(List<Property> properties) {
        this.sectorData.properties = new ArrayList<PropertyInstance>();
        this.vehicleProperties.clear();
        for (Property i : properties) {
            addPropertyInstance(i, false);
        }
    }

    protected void setTileGrid(MapTile[][] tileGrid) {
        sectorData.renderedSections = tileGrid;
    }

    /**
     * The fixed restriction is returned as a new one-element list; otherwise the profile's own
     * list is returned.
     */
    @Override
    public List<MapRestriction> getMapRestrictions() {
        if (mapRestriction != null) {
            return new ArrayList<MapRestriction>(Collections.singleton(mapRestriction));
        }

        return getHumanPlayer().getProfile().getMapState().getMapRestrictions();
    }

    @Override
    public MapInstanceAbstract.MapQueryAbstract createQuery() {
        // bound to this map: it is built and queried before any screen shows it
        return new LoadedMapQuery(this);
    }

    /**
     * Loads the part of the area that is accessible, on screen and not yet rendered. If another
     * load is running, the callback is only stored, and it runs when that load finishes. A second
     * caller callback while one is waiting throws IllegalStateException.
     */
    @Override
    public void loadMapArea(Rectangle area, Callback callback, boolean highlightProgress, boolean measureFootprintAreas) {
        if (callback != null) {
            if (this.pendingCallback != null) {
                throw new IllegalStateException("Map zone already loading");
            }
            this.pendingCallback = callback;
        }

        // This check comes after the callback is stored, so a callback passed during a running
        // load is still picked up by that load's finish callback.
        if (this.mapLoading) {
            return;
        }

        this.mapLoading = true;

        Log.debug("Loading map area [" + area + "] (streets only = " + measureFootprintAreas + ")");

        // A progress dialog is used only when highlightProgress is false. Closing it clears
        // mapLoading and unpauses the map screen.
        final ProgressDialog dialog = !highlightProgress ? new ProgressDialog(new Callback() {
            @Override
            public void perform() {
                mapLoading = false;
                MapScreen.getInstance().setPaused(false);
            }
        }) : null;

        final Rectangle finalArea = area;
        final boolean assessFootprint = measureFootprintAreas;
        // When the dialog is open, closing it does the reset through its own callback; otherwise
        // mapLoading is cleared here. The pending callback is cleared before it runs, so that
        // callback can start a new load.
        final Callback finishCallback = new Callback() {
            @Override
            public void perform() {
                if (dialog != null && WindowManager.getInstance().isOpen(dialog)) {
                    WindowManager.getInstance().close(dialog);
                } else {
                    mapLoading = false;
                }
                if (pendingCallback != null) {
                    Callback final2 = pendingCallback;
                    pendingCallback = null;
                    final2.perform();
                }
            }
        };

        Callback cb = new Callback() {
            @Override
            public void perform() {
                Rectangle currentViewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();

                // The region is the overlap of the accessible bounds, the requested area and the
                // viewport. For example, accessible x 0..2000, area x 100..900 and viewport x
                // 500..1300 give x 500..900.
                int left = Math.max(Math.max(getAccessibleArea().getBounds().getMinX2(), finalArea.getMinX2()), PrivabexEngineCoreLoader.getInstance().getViewportBounds().getMinX2());
                int top = Math.max(Math.max(getAccessibleArea().getBounds().getMinY2(), finalArea.getMinY2()), PrivabexEngineCoreLoader.getInstance().getViewportBounds().getMinY2());
                int right = Math.min(Math.min(getAccessibleArea().getBounds().getMinX2() + getAccessibleArea().getBounds().getWidth(), finalArea.getMinX2() + finalArea.getWidth()), currentViewport.getMinX2() + currentViewport.getWidth());
                int bottom = Math.min(Math.min(getAccessibleArea().getBounds().getMinY2() + getAccessibleArea().getBounds().getHeight(), finalArea.getMinY2() + finalArea.getHeight()), currentViewport.getMinY2() + currentViewport.getHeight());

                int w = right - left;
                int h = bottom - top;
                if (w <= 0 || h <= 0) {
                    Log.warn("Seems area is outside accessible map area, nothing to load");
                    finishCallback.perform();
                    return;
                }

                final Rectangle region = new Rectangle(left, top, w, h);

                Log.debug("Area adjusted to accessible map bounding box = [" + region + "]");

                final Set<MapTile> intersectingResults = new HashSet<MapTile>();

                // Tiles outside the accessible shape go into the out-of-bounds set. That set is
                // handed to loadSections as the tiles to leave out.
                List<CanvasDrawer.TileSlice<MapTile>> visibleTiles = CanvasDrawer.collectTilesBounded(sectorData.renderedSections,
                        getSubSectorWidth(), getSubSectorHeight(), region.getMinX2(), region.getMinY2(), region.getWidth(), region.getHeight());

                Log.debug("Sections in zone = " + visibleTiles.size());
                Set<MapTile> oob = new HashSet<MapTile>();

                LoadedMapQuery lmq = (LoadedMapQuery) createQuery();

                Iterator<CanvasDrawer.TileSlice<MapTile>> vi = visibleTiles.iterator();
                while (vi.hasNext()) {
                    CanvasDrawer.TileSlice<MapTile> t = vi.next();
                    // This test uses the exact accessible shape, not just its bounds, so tiles in
                    // notches of a non-rectangular area are excluded.
                    boolean inFocus = getAccessibleArea().intersects(t.value.getBounds());
                    if (!inFocus) {
                        oob.add(t.value);
                        vi.remove();
                    } else {
                        intersectingResults.add(t.value);
                    }
                }

                // In this mode each tile is limited to its road content. A tile keeps an existing
                // clip, or is given the bounding box of the rectangles rectangleUnion returns for
                // each road and the tile; tiles left with zero width are excluded.
                if (assessFootprint) {
                    List<MapArea> roads = lmq.findRoadAreas(region);
                    Iterator<MapTile> iter = intersectingResults.iterator();
                    int removed = 0;
                    while (iter.hasNext()) {
                        MapTile t = iter.next();

                        // A clip from an earlier pass is reused as it is; it is only checked for
                        // zero width.
                        if (t.getClip() != null) {
                            if (t.getClip().getWidth() == 0) {
                                removed++;
                                oob.add(t);
                                iter.remove();
                            }
                            continue;
                        }

                        RectangleMutable collisionArea = new RectangleMutable();
                        for (MapArea r : roads) {
                            // The cast assumes road area shapes are rectangles.
                            Rectangle c = RectangleUtil.rectangleUnion((Rectangle) r.getShape(), t.getBounds(), new RectangleMutable());
                            if (c != null && c.getWidth() > 0 && c.getHeight() > 0) {
                                if (collisionArea.getWidth() > 0) {
                                    int sx = Math.min(collisionArea.getMinX2(), c.getMinX2());
                                    int sy = Math.min(collisionArea.getMinY2(), c.getMinY2());
                                    int fex = Math.max(collisionArea.getMinX2() + collisionArea.getWidth(), c.getMinX2() + c.getWidth());
                                    int fey = Math.max(collisionArea.getMinY2() + collisionArea.getHeight(), c.getMinY2() + c.getHeight());
                                    collisionArea.setBounds(sx, sy, fex - sx, fey - sy);
                                } else {
                                    collisionArea.copyBounds(c);
                                }
                            }
                        }

                        // A tile with no road contact keeps an empty mutable rectangle as its
                        // clip. Its width of 0 then excludes it here and in later passes.
                        t.setClip(collisionArea);

                        if (t.getClip().getWidth() == 0) {
                            removed++;
                            oob.add(t);
                            iter.remove();
                        }
                    }

                    Log.debug("Excluded " + removed + " sections(s) because they had no street area on them");
                }

                Log.debug("Sections in zone = " + (intersectingResults.size() + oob.size()) + ", included = " + intersectingResults.size() + ", excluded " + oob.size() + " inaccessible section(s), new zone = " + region);
                int excluded = 0;
                Iterator<MapTile> iter = intersectingResults.iterator();
                while (iter.hasNext()) {
                    MapTile t = iter.next();
                    // Tiles already covered by their clip, or by the region, are dropped as
                    // already rendered. measureFootprintAreas holds the same value as
                    // assessFootprint.
                    boolean covered = measureFootprintAreas ? t.isCoveredBy(t.getClip()) : t.isCoveredBy(region);
                    if (covered) {
                        oob.add(t);
                        iter.remove();
                        excluded++;
                    }
                }

                Log.debug("Excluded additional " + excluded + " section(s) already rendered, total excluded = " + oob.size());
                Log.debug("Loading map section(s)");

                // After loading, each remaining tile is marked dirty for the region before the
                // caller is notified. Progress updates reach the dialog only when one exists.
                loadSections(region, new Callback() {
                    @Override
                    public void perform() {
                        Log.debug("All map sections loaded");
                        for (MapTile t : intersectingResults) {
                            t.addDirty(region);
                        }
                        finishCallback.perform();
                    }
                }, null, null, null, oob, dialog == null ? null : new CallbackParam<Integer>() {
                    @Override
                    public void perform(Integer i) {
                        dialog.setProgress(i);
                    }
                });
            }
        };


        // The dialog opens and the screen pauses before the load starts, because cb runs
        // synchronously on this call.
        if (dialog != null) {
            WindowManager.getInstance().open(dialog);
            MapScreen.getInstance().applyPause(true, true);
        }

        cb.perform();
    }

    /**
     * The query is always bound to this instance; the argument is not used.
     */
    @Override
    MapInstanceAbstract.MapQueryAbstract createQueryFor(MapInstanceAbstract m) {
        return new LoadedMapQuery(this);
    }

    /**
     * Loads the bounding box of the tiles without a caller callback, without a progress dialog and
     * without road limiting. For example, tiles at (0, 0) and (256, 0), each 256x256, give (0, 0,
     * 512, 256).
     */
    @Override
    public void loadTileArea(List<MapTile> list) {
        if (list.isEmpty()) {
            return;
        }
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        for (MapTile t : list) {
            Rectangle s = t.getBounds();
            top = Math.min(top, s.getMinX2());
            left = Math.min(left, s.getMinY2());
            right = Math.max(right, s.getMinX2() + s.getWidth());
            bottom = Math.max(bottom, s.getMinY2() + s.getHeight());
        }

        // top and left hold the smallest x and y, so this is the box's origin followed by its
        // width and height.
        Rectangle area = new Rectangle(top, left, right - top, bottom - left);
        this.loadMapArea(area, null, true, false);
    }

    @Override
    public List<MapArea> getOutOfBoundsAreas() {
        return this.sectorData.metadataObjects.outOfBoundsAreas;
    }

    @Override
    public void draw(ICanvas g) {
        AbstractPlayer p = this.getHumanPlayer();
        getRenderer().drawMap(g, p != null ? p.getCenterPosition() : null);
    }

    /**
     * Fills and returns h, which is cleared first, with rectangles covering a inside the
     * accessible area, or outside it when inverse is set. A result that cannot be expressed as a
     * rectangle is split into rectangles.
     */
    @Override
    public List<Rectangle> clipToAccessibleArea(Rectangle a, boolean inverse, List<Rectangle> h) {
        h.clear();

        Shape b = this.getAccessibleArea();

        // Fast paths: a lies wholly inside or wholly outside the accessible area, so it is either
        // kept whole or dropped whole.
        if (b.containsShape(a)) {
            if (!inverse) {
                h.add(a);
            }
            return h;
        }

        if (!b.intersects(a)) {
            if (inverse) {
                h.add(a);
            }
            return h;
        }

        // A rectangular accessible area allows a plain rectangle intersection. The inverse case
        // always goes through the polygon clipper.
        boolean rhc = !inverse && Rectangle.isRectangle(b.getPoints());
        if (rhc) {
            h.add(Rectangle.intersection(a, b.getBounds(), new RectangleMutable()));
            return h;
        }

        // a's points are read under its lock, which guards the point array while it is read. The
        // accessible shape is given to the clipper as the clip polygon.
        DefaultClipper clip = new DefaultClipper();
        Shape.Point[] points;
        synchronized (a.getLock()) {
            points = a.getPoints();
        }
        clip.addPath(PolygonOps.toPath(points), Clipper.PolyType.SUBJECT, true);
        clip.addPath(PolygonOps.shapeToPath(b), Clipper.PolyType.CLIP, true);
        Paths sol = new Paths();
        boolean clipped = clip.execute(inverse ? Clipper.ClipType.DIFFERENCE : Clipper.ClipType.INTERSECTION, sol);
        if (!clipped) {
            throw new IllegalStateException("Unable to clip rendering region to accessible area, render area = [" + a + "], accessible = [" + b + "]");
        }

        // The rectangles of a non-rectangular piece are offset by the polygon's bounds origin, so
        // they are taken as relative to that origin.
        for (Path i : sol) {
            Shape.Point[] r = PolygonOps.toPoints(i, false);
            boolean rect = Rectangle.isRectangle(r);
            if (rect) {
                h.add(new Rectangle(r));
            } else {
                OrthogonalPolygon p = new OrthogonalPolygon(r);
                for (Rectangle k : p.getRectangles()) {
                    h.add(new Rectangle(k.getMinX2() + p.getBounds().getMinX2(), k.getMinY2() + p.getBounds().getMinY2(), k.getWidth(), k.getHeight()));
                }
            }
        }
        return h;
    }

    /**
     * Returns the area the player may use. Without restrictions, or with all of them cleared, it
     * is the whole map bounds. Otherwise it is the union of the permitted restriction shapes,
     * cached until applyMapRestriction clears it.
     */
    @Override
    public Shape getAccessibleArea() {

        // A missing map state or tile grid is only logged; the method carries on.
        if (this.getHumanPlayer().getProfile().getMapState() == null || sectorData.renderedSections == null) {
            MapScreen.logException(new RuntimeException("mapState (" + this.getHumanPlayer().getProfile().getMapState() + ") or sections (" + sectorData.renderedSections + ") is null!"));
        }

        // The fixed restriction's shape is returned directly; the locked computation below is
        // skipped.
        if (mapRestriction != null) {
            if (cachedShape == null) {
                cachedShape = new Rectangle(getMetadata().getXFixed(), getMetadata().getYFixed(), getMetadata().getMaxX() - getMetadata().getXFixed(), getMetadata().getMaxY() - getMetadata().getYFixed());
            }
            return mapRestriction.getShape();
        }

        // The cache is checked and filled under the lock, so concurrent callers compute the shape
        // once.
        synchronized (lock) {
            if (this.cachedShape == null) {
                // unrestricted when there are no restrictions or all of them are cleared
                boolean unrestricted = this.getMapRestrictions() == null || this.getMapRestrictions().isEmpty();
                if (!unrestricted) {
                    unrestricted = true;
                    for (MapRestriction i : getMapRestrictions()) {
                        if (!i.isCleared()) {
                            unrestricted = false;
                            break;
                        }
                    }
                }
                if (!unrestricted) {
                    Set<MapRestriction> permittedRestrictions = new HashSet<MapRestriction>();
                    List<Shape> additionalSpectorAreas = new ArrayList<Shape>();
                    // In single player, restrictions numbered below 10 are permitted in list
                    // order. The walk stops at the first one without such a number, or just after
                    // the first one not cleared. For example, cleared 1, cleared 2, open 3 and 4
                    // permit 1, 2 and 3.
                    if (getMultiplayerSession() == null) {
                        for (MapRestriction i : getMapRestrictions()) {
                            InitialMapRestriction meta = findInitialRestriction(i);
                            boolean include = meta != null && meta.getNumber() < 10;
                            if (!include) {
                                break;
                            }
                            permittedRestrictions.add(i);
                            if (!i.isCleared()) {
                                break;
                            }
                        }

                        // Initial restrictions below 10 that are missing from the profile, matched
                        // by id or shape, still add their areas.
                        for (InitialMapRestriction i : getInitialMapRestrictions()) {
                            if (i.getNumber() < 10) {
                                boolean found = false;
                                for (MapRestriction k : getMapRestrictions()) {
                                    if (k.getMetadataId() == i.getNumber() || k.getShape().equals(i.getArea())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    additionalSpectorAreas.add(i.getArea());
                                }
                            }
                        }
                    }

                    // Restrictions outside the numbered set are permitted when they are activated
                    // or cleared, or, in single player, when they contain the start position.
                    for (MapRestriction i : getMapRestrictions()) {
                        InitialMapRestriction meta = findInitialRestriction(i);
                        boolean include = meta != null && meta.getNumber() < 10;
                        if (!include && ((getMultiplayerSession() == null && i.getShape().containsPoint(getPlayerStartPosition().getRoundedX(), getPlayerStartPosition().getRoundedY())) || i.isActivated() || i.isCleared())) {
                            permittedRestrictions.add(i);
                        }
                    }

                    // Some restriction has to be permitted; an empty set fails with
                    // IllegalStateException instead of returning an empty area.
                    if (permittedRestrictions.isEmpty()) {
                        throw new IllegalStateException("No current map restrictions found (out of " + getMapRestrictions().size() + " existing)");
                    }

                    List<Shape> allowedAreas = new ArrayList<Shape>();
                    for (MapRestriction i : permittedRestrictions) {
                        allowedAreas.add(i.getShape());
                    }
                    allowedAreas.addAll(additionalSpectorAreas);

                    // The union is stored as a Rectangle when it is one, and as an orthogonal
                    // polygon otherwise, so clipToAccessibleArea can use its rectangle fast path.
                    Shape.Point[] realShape = PolygonOps.unionShapes(allowedAreas);

                    this.cachedShape = Rectangle.isRectangle(realShape) ? new Rectangle(realShape) : new OrthogonalPolygon(realShape);

                    Log.debug("Cached accessible map area = [" + cachedShape + "]");

                } else {
                    Log.debug("No map restrictions or all cleared");
                    cachedShape = new Rectangle(getMetadata().getXFixed(), getMetadata().getYFixed(), getMetadata().getMaxX() - getMetadata().getXFixed(), getMetadata().getMaxY() - getMetadata().getYFixed());
                }
            }
        }


        return this.cachedShape;
    }

    @Override
    public List<MapArea.Plot> getPlots() {
        return this.sectorData.metadataObjects.plots;
    }

    /**
     * Returns every plot the property's footprint overlaps. The footprint is shrunk by one unit
     * per side so plots that only touch its edge are not counted; for example, (100, 200, 50, 40)
     * becomes (101, 201, 48, 38).
     */
    @Override
    List<MapArea.Plot> findPlotsForProperty(Property p) {
        if (sectorData.metadataObjects.plots.isEmpty()) {
            throw new IllegalStateException("Properties metadata not set on map object");
        }
        List<MapArea.Plot> list = new ArrayList<MapArea.Plot>();

        PropertyMetadata kk = this.getPropertyMetadata(p);
        // Requires metadata plots; with none, the method throws IllegalStateException.
        Rectangle mockFootprint = new Rectangle(p.getPositionImageArea().getRoundedX() + kk.footprint.getMinX2() + 1, p.getPositionImageArea().getRoundedY() + kk.footprint.getMinY2() + 1, kk.footprint.getWidth() - 2, kk.footprint.getHeight() - 2);

        for (MapArea.Plot i : sectorData.metadataObjects.plots) {
            boolean intersection = i.getShape().intersects(mockFootprint);
            if (intersection) {
                list.add(i);
            }
        }
        // A footprint inside the map sectors that finds no plot throws IllegalArgumentException,
        // except for the one rowhouse type. A footprint outside the sectors returns the empty
        // list.
        if (list.isEmpty()) {
            boolean anyProperties = sectorData.intersectsWithSectors(mockFootprint);
            if (anyProperties) {
                if (!p.getType().equals(PropertyType.RESIDENTIAL_ROWHOUSE_1_LEVEL_1)) {
                    throw new IllegalArgumentException("No plot found for property '" + p + "', metadata = " + kk + ", map sectors = " + this.sectorData.sectors);
                }
            }
        }

        return list;
    }

    @Override
    public boolean removeProp(PropSprite mp) {
        return sectorData.props.remove(mp);
    }

    @Override
    public List<PropertyInstance> getPropertyInstances() {
        return sectorData.properties;
    }

    /**
     * Removes the first instance of the property, then every derived area tagged with an instance
     * of that property. The areas are cleaned even when no instance was found, in which case that
     * is logged and false is returned.
     */
    @Override
    boolean removeProperty(Property property) {
        boolean removed = false;
        for (Iterator<PropertyInstance> iter = this.sectorData.properties.iterator(); iter.hasNext();) {
            PropertyInstance i = iter.next();
            if (i.getProperty().equals(property)) {
                iter.remove();
                this.vehicleProperties.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) {
            MapScreen.logMessage("Property not removed from existing properties: [" + property + "]");
        }

        // Untagged areas come from map metadata and are kept.
        for (Iterator<MapArea.BlockingFootprintArea> i = this.sectorData.metadataObjects.blockingFootprintAreas.iterator(); i.hasNext();) {
            MapArea j = i.next();
            PropertyInstance pi = (j.getPropertyInstance() != null) ? (PropertyInstance) j.getPropertyInstance() : null;
            if (pi == null) {
                continue;
            }
            if (pi.getProperty().equals(property)) {
                i.remove();
            }
        }


        // The sprite arrays are filtered through copies and then replaced, as addCoverSprites and
        // addClippingSprites do.
        List<CoverAreaSprite> covers = new ArrayList<CoverAreaSprite>(Arrays.asList(this.sectorData.coverAreas));
        for (Iterator<CoverAreaSprite> i = covers.iterator(); i.hasNext();) {
            CoverAreaSprite j = i.next();
            PropertyInstance pi = (j.getCoverArea().getPropertyInstance() != null) ? (PropertyInstance) j.getCoverArea().getPropertyInstance() : null;
            if (pi == null) {
                continue;
            }
            if (pi.getProperty().equals(property)) {
                i.remove();
            }
        }
        sectorData.coverAreas = covers.toArray(new CoverAreaSprite[covers.size()]);


        for (Iterator<MapArea.DamagableArea> i = this.sectorData.metadataObjects.damagableAreas.iterator(); i.hasNext();) {
            MapArea j = i.next();
            PropertyInstance pi = (j.getPropertyInstance() != null) ? (PropertyInstance) j.getPropertyInstance() : null;
            if (pi == null) {
                continue;
            }
            if (pi.getProperty().equals(property)) {
                i.remove();
            }
        }

        for (Iterator<MapArea> i = this.sectorData.metadataObjects.outOfBoundsAreas.iterator(); i.hasNext();) {
            MapArea j = i.next();
            PropertyInstance pi = (j.getPropertyInstance() != null) ? (PropertyInstance) j.getPropertyInstance() : null;
            if (pi == null) {
                continue;
            }
            if (pi.getProperty().equals(property)) {
                i.remove();
            }
        }

        List<ClippedAreaDrawable> clips = new ArrayList<ClippedAreaDrawable>(Arrays.asList(this.sectorData.clippingAreas));
        for (Iterator<ClippedAreaDrawable> i = clips.iterator(); i.hasNext();) {
            ClippedAreaDrawable j = i.next();
            PropertyInstance pi = (j.getClipArea().getPropertyInstance() != null) ? (PropertyInstance) j.getClipArea().getPropertyInstance() : null;
            if (pi == null) {
                continue;
            }
            if (pi.getProperty().equals(property)) {
                i.remove();
            }
        }
        sectorData.clippingAreas = clips.toArray(new ClippedAreaDrawable[clips.size()]);

        return removed;
    }

    @Override
    public List<MapArea.DamagableArea> getDamagableAreas() {
        return this.sectorData.metadataObjects.damagableAreas;
    }

    /**
     * Returns the first instance whose footprint lies wholly inside the plot's shape, or null. A
     * footprint reaching past the plot edge does not count.
     */
    @Override
    public PropertyInstance findPropertyOnPlot(MapArea.Plot p) {
        for (PropertyInstance i : this.sectorData.properties) {
            boolean found = p.getShape().containsShape(i.getFootprint());
            if (found) {
                return i;
            }
        }
        return null;
    }


    /**
     * Leaves a placed object on the map: it is kept for later full redraws and, with redraw set,
     * drawn into the tiles under it at once; callback runs once it is drawn.
     */
    public void removeSprite(PositionedObject sprite, boolean redraw, Callback callback) {
        // Recorded under the lock because LoadedMapQuery copies this list under the same lock.
        synchronized (lock) {
            positionedObjects.add(sprite);
        }
        if (redraw) {
            loadSections(sprite.getBounds(true), callback, sprite, null, null, null, null);
        }
    }

    /**
     * Clips the area to the accessible region and loads each resulting rectangle through the
     * renderer, passing the same callback to each. When nothing is accessible, the callback runs
     * at once so callers still see completion.
     */
    @Override
    void loadSections(Rectangle area, Callback finishCallback, MapInstanceAbstract.MapObject rangeObject, PropSprite focusProp, List<PropSprite> nearPropIgnoreList, Set<MapTile> tiles, CallbackParam<Integer> percentageCallback) {
        List<Rectangle> rectangles = new ArrayList<Rectangle>();
        this.clipToAccessibleArea(area, false, rectangles);
        if (!rectangles.isEmpty()) {
            for (Rectangle i : rectangles) {
                getRenderer().loadSprites(i, finishCallback, rangeObject, focusProp, nearPropIgnoreList, tiles, percentageCallback);
            }
        } else if (finishCallback != null) {
            finishCallback.perform();
        }
    }

    /**
     * Looks up the metadata for a property type facing a given orientation within this map's
     * property metadata.
     */
    @Override
    public PropertyMetadata getPropertyMetadata(PropertyType type, Orientation orientation) {
        return MapInstanceAbstract.findPropertyMetadata(this.getMetadata().properties, type, orientation);
    }

    @Override
    public List<MapArea.ElevationArea> getElevationAreas() {
        return this.sectorData.metadataObjects.elevationAreas;
    }

    @Override
    public MapTile[][] getTileGrid() {
        return sectorData.renderedSections;
    }

    @Override
    public void addProp(PropSprite p) {
        this.sectorData.props.add(p);
    }

    /**
     * A property holds vehicles when its metadata has parking slots.
     */
    private boolean isVehicleProperty(Property property) {
        return !this.getPropertyMetadata(property).parkingSlots.isEmpty();
    }

    /**
     * A vehicle is parked on a slot when its centre is the slot's centre (placed at the property's
     * image area); it goes under the slot's number.
     */
    @Override
    void parkVehicles(Set<VehicleInstance> vehicles) {
        for (VehicleProperty vp : this.vehicleProperties) {
            for (PropertyMetadata.ParkingSlot slot : vp.getMetadata().parkingSlots) {
                for (VehicleInstance vi : vehicles) {
                    if (vi.getCenterX() == vp.getPosition().getRoundedX() + slot.getPositionCenter().getRoundedX()
                            && vi.getCenterY() == vp.getPosition().getRoundedY() + slot.getPositionCenter().getRoundedY()) {
                        vp.getVehicles().put(slot.getNumber(), vi);
                    }
                }
            }
        }
    }

    /**
     * Creates the instance on the plots under the property. Unless the property is friendly, it
     * also copies every metadata area of the property, offset by the image position and elevation
     * and tagged with the new instance, so that removeProperty can find them later.
     */
    @Override
    PropertyInstance addPropertyInstance(Property property, boolean friendlyProperty) {
        PropertyMetadata kk = this.getPropertyMetadata(property);
        List<MapArea.Plot> list = this.findPlotsForProperty(property);
        PropertyInstance newInstance;
        // Vehicle properties (those with parking slots) are also added to vehicleProperties.
        if (this.isVehicleProperty(property)) {
            VehicleProperty vp = new VehicleProperty(property, kk, list.toArray(new MapArea.Plot[list.size()]));
            newInstance = vp;
            this.vehicleProperties.add(vp);
        } else {
            newInstance = new PropertyInstance(property, kk, list.toArray(new MapArea.Plot[list.size()]));
        }

        this.sectorData.properties.add(newInstance);

        // Friendly properties get an instance but no blocking, cover, damage, out-of-bounds or
        // clipping areas.
        if (friendlyProperty) {
            Log.debug("Skipping adding of metadata for property instance [" + newInstance + "]");
            return newInstance;
        }

        // Blocking, damagable and out-of-bounds copies go into the metadata lists, while cover and
        // clipping copies go into the sprite arrays.
        for (MapArea.BlockingFootprintArea b : kk.blockingFootprintAreas) {
            MapArea b2 = (MapArea.BlockingFootprintArea) b.copyOffset(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(), property.getElevation());
            b2.setPropertyInstance(newInstance);
            ((List) sectorData.metadataObjects.blockingFootprintAreas).add(b2);
        }

        List covers = new ArrayList<>();
        for (MapArea.CoverArea b : kk.coverAreas) {
            MapArea b2 = b.copyOffset(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(), property.getElevation());
            b2.setPropertyInstance(newInstance);
            covers.add(b2);
        }
        this.addCoverSprites(covers);

        for (MapArea.DamagableArea b : kk.damagableAreas) {
            MapArea b2 = b.copyOffset(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(), property.getElevation());
            b2.setPropertyInstance(newInstance);
            ((List) sectorData.metadataObjects.damagableAreas).add(b2);
        }

        for (MapArea b : kk.outOfBoundsAreas) {
            MapArea b2 = b.copyOffset(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(), property.getElevation());
            b2.setPropertyInstance(newInstance);
            sectorData.metadataObjects.outOfBoundsAreas.add(b2);
        }

        List clipAreas = new ArrayList<>();
        for (MapArea.ClippingArea b : kk.clippingAreas) {
            MapArea b2 = b.copyOffset(property.getPositionImageArea().getRoundedX(), property.getPositionImageArea().getRoundedY(), property.getElevation());
            b2.setPropertyInstance(newInstance);
            clipAreas.add(b2);
        }
        this.addClippingSprites(clipAreas);

        return newInstance;
    }

    /**
     * Spatial lookups over the sector data of its map. Each finder reuses one result list per
     * query object, which it clears and refills, so a returned list changes on the next call of
     * the same finder and must be copied to keep it.
     */
    public static class LoadedMapQuery extends MapInstanceAbstract.MapQueryAbstract {

        /**
         * Reused result lists, created on first use by their finders.
         */
        List<PropSprite> spriteResults;
        List<CoverAreaSprite> coverResults;
        List<ClippedAreaDrawable> clippingResults;
        List<Powerline> powerlineResults;
        private List<MapArea> roadResults;
        private List<MapArea> sidewalkResults;

        public LoadedMapQuery() {
            this(null);
        }

        public LoadedMapQuery(LoadedMapInstance m) {
            super(m);
        }

        /**
         * The objects placed on the map so far; a copy, so the map can take new ones meanwhile.
         */
        public List<PositionedObject> getPositionedObjects() {
            LoadedMapInstance map = (LoadedMapInstance) getMap();
            synchronized (map.lock) {
                return new ArrayList<PositionedObject>(map.positionedObjects);
            }
        }

        /**
         * Returns lines whose segment touches the area; lines missing an end are skipped.
         */
        @Override
        public List<Powerline> findPowerlines(Rectangle area) {
            if (this.powerlineResults == null) {
                this.powerlineResults = new ArrayList<Powerline>();
            } else {
                this.powerlineResults.clear();
            }
            for (Powerline i : getMap().sectorData.powerlines) {
                if (i.getStart() == null || i.getEnd() == null) {
                    continue;
                }
                boolean collision = GeometryUtil.segmentTouchesRect(i.getStart().getRoundedX(), i.getStart().getRoundedY(), i.getEnd().getRoundedX(), i.getEnd().getRoundedY(), area);
                if (collision) {
                    this.powerlineResults.add(i);
                }
            }
            return this.powerlineResults;
        }

        /**
         * onlyIntersecting selects overlap instead of full containment, and offset selects the
         * offset bounds of each sprite.
         */
        @Override
        public List<PropSprite> findProps(Rectangle area, boolean onlyIntersecting, boolean offset) {

            if (this.spriteResults == null) {
                this.spriteResults = new ArrayList<PropSprite>();
            } else {
                this.spriteResults.clear();
            }

            // A null area returns the map's own prop list, not a copy, so changing it changes the
            // map.
            if (area == null) {
                return getMap().sectorData.props;
            }

            for (PropSprite i : getMap().sectorData.props) {
                if (onlyIntersecting && area.intersectsRectangle(!offset ? i.getBounds() : i.getBoundsWithOffset()) || !onlyIntersecting && area.containsRectangle(!offset ? i.getBounds() : i.getBoundsWithOffset())) {
                    this.spriteResults.add(i);
                }
            }
            return this.spriteResults;
        }

        /**
         * A null shape yields an empty list.
         */
        @Override
        public List<MapArea> findRoadAreas(Shape points) {

            if (this.roadResults == null) {
                this.roadResults = new ArrayList<MapArea>();
            } else {
                this.roadResults.clear();
            }
            for (MapArea i : getMap().sectorData.metadataObjects.roadAreas) {
                if (points != null && points.intersects(i.getShape())) {
                    this.roadResults.add(i);
                }
            }
            return this.roadResults;
        }

        /**
         * Adds the cell when both it and the shape exist and they intersect; a missing corner or
         * end piece is simply skipped.
         */
        private void addIfIntersects(Shape shape, MapArea cell, List<MapArea> target) {
            if (shape == null || cell == null) {
                return;
            }
            if (shape.intersects(cell.getShape())) {
                target.add(cell);
            }
        }

        /**
         * Tests each sidewalk and up to eight of its corner and end pieces separately, so a hit on
         * a single corner piece is returned on its own.
         */
        @Override
        public List<MapArea> findSidewalkAreas(Shape shape) {
            if (this.sidewalkResults == null) {
                this.sidewalkResults = new ArrayList<MapArea>();
            } else {
                this.sidewalkResults.clear();
            }
            for (MapArea.Sidewalk i : getMap().sectorData.metadataObjects.sidewalks) {
                addIfIntersects(shape, i, this.sidewalkResults);
                addIfIntersects(shape, i.endOfStreetNorthOrWestCornerNorthOrWest, this.sidewalkResults);
                addIfIntersects(shape, i.endOfStreetNorthOrWestCornerSouthOrEast, this.sidewalkResults);
                addIfIntersects(shape, i.endOfStreetSouthOrEastCornerNorthOrWest, this.sidewalkResults);
                addIfIntersects(shape, i.endOfStreetSouthOrEastCornerSouthOrEast, this.sidewalkResults);
                addIfIntersects(shape, i.northEastCorner, this.sidewalkResults);
                addIfIntersects(shape, i.northWestCorner, this.sidewalkResults);
                addIfIntersects(shape, i.southEastCorner, this.sidewalkResults);
                addIfIntersects(shape, i.southWestCorner, this.sidewalkResults);
            }
            return this.sidewalkResults;
        }

        /**
         * With adjustForCliffs, the search rectangle is moved down by each sprite's clip top
         * before testing. For example, an area top of 100 and a clip top of 30 test from 130.
         */
        @Override
        public List<ClippedAreaDrawable> findClippingSprites(Rectangle area, boolean adjustForCliffs) {
            if (this.clippingResults == null) {
                this.clippingResults = new ArrayList<ClippedAreaDrawable>();
            } else {
                this.clippingResults.clear();
            }

            for (ClippedAreaDrawable i : getMap().sectorData.clippingAreas) {
                int yIntersectBegin = area.getMinY2() + (adjustForCliffs ? i.getClipTop() : 0);
                boolean collision = i.getClipArea().getShape().intersectsRectangle(area.getMinX2(), yIntersectBegin, area.getWidth(), area.getHeight());
                if (collision) {
                    this.clippingResults.add(i);
                }
            }

            return this.clippingResults;
        }

        /**
         * A null area returns every cover sprite.
         */
        @Override
        public List<CoverAreaSprite> findCoverSprites(Rectangle area, boolean adjustForCliffs) {

            if (this.coverResults == null) {
                this.coverResults = new ArrayList<CoverAreaSprite>();
            } else {
                this.coverResults.clear();
            }

            for (CoverAreaSprite i : getMap().sectorData.coverAreas) {
                if (area == null) {
                    this.coverResults.add(i);
                    continue;
                }
                // With adjustForCliffs, the search rectangle is moved down by the cover area's
                // elevation. For example, a top of 100 and an elevation of 25 test from 125.
                int yIntersectBegin = area.getMinY2() + (adjustForCliffs ? i.getCoverArea().getElevation().intValue() : 0);
                boolean collision = i.getCoverArea().getShape().intersectsRectangle(area.getMinX2(), yIntersectBegin, area.getWidth(), area.getHeight());
                if (collision) {
                    this.coverResults.add(i);
                }
            }
            return this.coverResults;
        }


    }

}
