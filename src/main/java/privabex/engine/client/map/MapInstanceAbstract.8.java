package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.bus.EventBus;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Neighborhood;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.CityHeat;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.GangTerritory;
import privabex.engine.client.event.general.PropertyUpgradedEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Distributor;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.NameLocalizer;
import privabex.engine.client.sprite.PropertyInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.CollectionUtil;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.GametimeTracker;

public abstract class MapInstanceAbstract {
    // Number of sales required before a distributor may appear; 0 means not yet computed
    private static int instanceCounter;
    private Gangster primaryGangster;
    private Gangster secondaryGangster;
    private CityHeat cityHeat;

    /**
     * When set, the next distributor threshold is cut to a fifth. It is cleared whenever a
     * distributor is added.
     */
    @Deprecated
    private boolean legacyFlag;
    private MapQueryAbstract mapQuery;
    /**
     * Starts as an empty unmodifiable map, so callers of getRemotePlayers cannot change it through
     * this reference.
     */
    private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());
    // Time since the last distributor appearance
    private GametimeTracker distributorTimer = new GametimeTracker(false);
    private Set<EnemyGangInstance> enemyGangs = new HashSet<EnemyGangInstance>();
    private Map<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>> gangRelationships =
            new HashMap<EnemyGangInstance, Map<EnemyGangInstance.EnemyGangRelationshipAction, Long>>();
    /**
     * Held while creating pedestrians, so the distributor threshold, the sales reset and the timer
     * reset happen together.
     */
    private Object lock = new Object();
    private MapMetadata metadata;
    protected MapSectorData sectorData;
    MultiplayerSession multiplayerSession;
    private boolean initialized;
    private HumanPlayer humanPlayer;
    private Rectangle bounds;

    /**
     * Percentages are on a 0 to 100 scale, matching the Math.random() * 100 roll. The middle-class
     * value is used as a cumulative threshold above the upper-class value.
     */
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

        private PedestrianRouteStats(float middleClassPercent, float upperClassPercent, float pedestriansPerMinuteOneDirection) {
            this.middleClassPercent = middleClassPercent;
            this.upperClassPercent = upperClassPercent;
            this.pedestriansPerMinuteOneDirection = pedestriansPerMinuteOneDirection;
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
                if (instanceCounter == 0) {
                    instanceCounter = 280;
                }
                if (legacyFlag) {
                    // With legacyFlag set the threshold drops to a fifth, for example 280 becomes
                    // 56 sales.
                    instanceCounter = instanceCounter / 5;
                } else {
                    // The threshold is scaled by the player's score. A score of 0.5 turns 280 into
                    // 140, and any score of 0 or below forces the threshold to 5 sales.
                    instanceCounter = playerScore > 0 ? (int) (instanceCounter * playerScore) : 5;
                }
                // The sales threshold is not enough alone. More than 300000 ms of game time must
                // also have passed since the last distributor, because distributorTimer is reset
                // only when one is added.
                if (player.getSalesCount() >= instanceCounter && distributorTimer.getElapsedTime() > 300000L) {
                    // Check that the pedestrian route has enough waypoints inside the accessible area of the map
                    int numWaypointsInside = 0;
                    for (Route.WayPoint wp : walkPedestrianRoute.getWaypoints()) {
                        if (!isOutsideAccessibleArea(wp.getX(), wp.getY(), player.getWidth(), player.getHeight())) {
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
                        Logger2.info("Adding distributor, added after " + instanceCounter + " sales (quick reappear was: " + legacyFlag + ")");
                        Stats.increment(Stats.StatsResource.DISTRIBUTOR_APPEARANCE);
                        instanceCounter = 0;
                        player.resetSalesCount();
                        legacyFlag = false;
                        pedestrian = new Distributor(route, walkPedestrianRoute, this);
                        distributorTimer.reset();
                    } else {
                        Logger2.info("Don't add distributor to this route, is not in accessible area (accessible = " + numWaypointsInside + ", total waypoints = " + walkPedestrianRoute.getWaypoints().size() + ")");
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
                    pedestrianType = new CollectionUtil<String>().pickRandom(upperClassPedestrians);
                } else if (rand < routeStats.middleClassPercent) {
                    List<String> middleClassPedestrians = getPedestriansByPropertyLevel().get(PropertyType.PropertyLevel.MIDDLECLASS);
                    pedestrianType = new CollectionUtil<String>().pickRandom(middleClassPedestrians);
                } else {
                    List<String> lowerClassPedestrians = getPedestriansByPropertyLevel().get(PropertyType.PropertyLevel.LOWERCLASS);
                    pedestrianType = new CollectionUtil<String>().pickRandom(lowerClassPedestrians);
                }
                pedestrian = Pedestrian.create(pedestrianType, route, walkPedestrianRoute, parkingSpot, this);
                pedestrian.setMap(this);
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
        Logger2.info("Probability of adding police to route [" + route + "] = " + 100.0 * probability + "%, route property score = " + rstatsIndexer);
        Logger2.info("Route stats object = [" + routeStats + "], middle percent = " + routeStats.middleClassPercent + ", upper percent = " + routeStats.upperClassPercent);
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
                if (gangInstance.equals(gangster.getGang()) &&
                        (includeAll || gangster.isReachedHomeLocation())) {
                    gangsters.add(gangster);
                }
            }
        }
        return gangsters.toArray(new Gangster[gangsters.size()]);
    }

    /*
     * Updates the territories of the given gangs, then the city heat, and calls onReady when all are done.
     */
    public void updateGangs(final Collection<EnemyGangInstance> gangsToUpdate, final VoidCallback onReady, final boolean dontRunAsTask) {
        final VoidCallback updateCompleted = new VoidCallback() {
            int complete;

            @Override
            public void perform() {
                // Each territory calls back once when its update is done. City heat is updated
                // only after the last gang reports, and onReady runs only after that.
                if (++complete >= gangsToUpdate.size()) {
                    if (cityHeat != null) {
                        cityHeat.update(new VoidCallback() {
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
                enemyGang.getTerritory().update(updateCompleted, dontRunAsTask);
            }
        } else {
            // With no gangs there are no territory callbacks, so completion is triggered directly.
            // ++complete gives 1, which is at least 0, so the city heat update and onReady still
            // run.
            updateCompleted.perform();
        }
    }

    public void addDeformation(Deformation2 deformation, final VoidCallback onDrawingFinished) {
        if (isOutsideAccessibleArea(deformation.getX(), deformation.getY(), deformation.getWidth(), deformation.getHeight())) {
            Logger2.warn("Trying to add deformation outside accessible area at " + deformation.getPositionRectangle(false) + ", skipping, deformation = [" + deformation + "]");
            return;
        }
        synchronized (sectorData.lockDeformations) {
            for (Deformation2 deformation2 : sectorData.deformations) {
                if (deformation2.getWidth() == deformation.getWidth() && deformation2.getHeight() == deformation.getHeight()) {
                    if (!deformation2.isAllowOverlappingOfSameType() &&
                            Rectangle.intersect(deformation2.getX(), deformation2.getY(), deformation2.getWidth(), deformation2.getHeight(),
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
            deformation.setExpiryTimestampMS(PrivabexEngineCore.getPlatform().getCurrentTimeMS() + 300000);
        }
        synchronized (sectorData.lockDeformations) {
            sectorData.deformations.add(deformation);
        }

        try {
            Rectangle rect = deformation.getPositionRectangle(true);
            redrawArea(rect, onDrawingFinished, deformation, null, null, null, null);
        } catch (Exception ex) {
            // Redraw failures are rethrown with the deformation's position and details attached.
            throw new RuntimeException("Error adding deformation at " + deformation.getPositionRectangle(false) + ", deformation = [" + deformation + "]", ex);
        }
    }

    public String generateGangName(int gangX, int gangY) {
        MapArea.NeighborhoodArea neighborhoodAreaFound = null;
        for (MapArea.NeighborhoodArea neighborhoodArea : sectorData.metadataObjects.neighborhoods) {
            if (neighborhoodArea.getShape().contains(gangX, gangY)) {
                neighborhoodAreaFound = neighborhoodArea;
                break;
            }
        }
        if (neighborhoodAreaFound == null) {
            // A gang name can only be generated for a position inside some neighborhood area.
            throw new IllegalStateException("No neighborhood area found for position " + gangX + "/" + gangY);
        }
        int neighborhoodCentreX = neighborhoodAreaFound.getShapeX() + neighborhoodAreaFound.getShapeWidth() / 2;
        int neighborhoodCentreY = neighborhoodAreaFound.getShapeY() + neighborhoodAreaFound.getShapeHeight() / 2;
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
        for (EnemyGang enemyGang : humanPlayer.getProfile().getCity().getEnemyGangs()) {
            if (neighborhoodAreaFound.getShape().contains(enemyGang.getHideout().getPosition().getX(), enemyGang.getHideout().getPosition().getY())) {
                numGangsInNeighborhood++;
            }
        }
        String neighborhoodName = null;
        for (Neighborhood neighborhood : humanPlayer.getProfile().getCity().getNeighborhoods()) {
            if (neighborhood.getId() == neighborhoodAreaFound.getNeighborhoodId()) {
                neighborhoodName = neighborhood.getName();
                break;
            }
        }
        if (neighborhoodName == null) {
            throw new IllegalStateException("No neighborhood entity found for ID '" + neighborhoodAreaFound.getNeighborhoodId() + "'");
        }
        Logger2.info("New gang is in " + neighborhoodName + " neighborhood (" + neighborhoodSide + " side), " + numGangsInNeighborhood + " existing gang(s) in area");
        boolean repeatedNeighborhoodNames = true;
        String gangName = null;
        do {
            gangName = "";
            // A side prefix is only possible when the neighborhood already has gangs, and then
            // only half the time. In 15% of those cases "side" is appended, giving for example
            // "Eastside " plus the neighborhood name.
            if (numGangsInNeighborhood > 0 && Math.random() > 0.50) {
                String side = neighborhoodSide.toString();
                side = StringUtil.capitalize(side.toLowerCase(Locale.ENGLISH));
                gangName += side + (Math.random() > 0.85f ? "side" : "") + " ";
            }
            gangName += neighborhoodName;
            // The name is localized before the uniqueness check, so it is compared against
            // existing gang names in localized form. The loop draws again until no existing gang
            // has the same name.
            gangName = NameLocalizer.localize(gangName);
            repeatedNeighborhoodNames = false;
            for (EnemyGang enemyGang : humanPlayer.getProfile().getCity().getEnemyGangs()) {
                if (enemyGang.getName().equals(gangName)) {
                    repeatedNeighborhoodNames = true;
                    break;
                }
            }
        }
        while (repeatedNeighborhoodNames);
        Logger2.info("New gang name = " + gangName);
        return gangName;
    }

    /**
     * Update territories for this sector based on information provided in a multiplayer session
     */
    public void updateTerritories(CometMessagePlayer.UpdateTerritory message) {
        // Without shape points the player's territory is left unchanged.
        if (message.getCurrentTerritoryShapePoints() != null) {
            multiplayerSession.setPlayerTerritory(new GangTerritory(message.getCurrentTerritoryShapePoints(), null));
        }
        // Only replace enemy gangs etc. if enemy gang info is provided by the message
        if (message.getEnemyGangs() != null) {
            Map<CometMessagePlayer.RemoteEnemyGangInfo, GangTerritory> remoteGangTerritories = new HashMap<CometMessagePlayer.RemoteEnemyGangInfo, GangTerritory>();
            for (CometMessagePlayer.RemoteEnemyGangInfo gangInfo : message.getEnemyGangs()) {
                GangTerritory gangTerritory = new GangTerritory(gangInfo.currentTerritoryShapePoints, gangInfo);
                remoteGangTerritories.put(gangInfo, gangTerritory);
            }
            // The enemy gang territories are replaced as a whole by those in the message. Gangs
            // absent from the message are not kept.
            multiplayerSession.setEnemyGangTerritories(remoteGangTerritories);
        }
    }

    void addRestriction(MapRestriction mapRestriction) {
        Rectangle mapBounds = new Rectangle(this.getMinX(), this.getMinY(), (this.getMaxX() - this.getMinX()), (this.getMaxY() - this.getMinY()));
        // The restriction's bounding box must lie fully inside the map's min/max extent, or
        // nothing is added.
        if (!mapBounds.contains(mapRestriction.getShape().getBoundingBox())) {
            throw new IllegalArgumentException("Cannot add map restriction with shape outside the defined map total area" +
                    ", map = [" + mapBounds + "]" +
                    ", restriction = [" + mapRestriction.getShape().getBoundingBox() + "]"
            );
        }
        this.getRestrictions().add(mapRestriction);
    }

    /**
     * Territories may overlap, so several gangs can be returned for one point. The list is empty
     * if no territory contains it.
     */
    public List<EnemyGangInstance> getGangsAt(int x, int y) {
        List<EnemyGangInstance> gangInstances = new ArrayList<EnemyGangInstance>();
        for (EnemyGangInstance enemyGangInstance : this.enemyGangs) {
            if (enemyGangInstance.getTerritory().contains(x, y)) {
                gangInstances.add(enemyGangInstance);
            }
        }
        return gangInstances;
    }

    public void upgradeProperty(final Property property, final VoidCallback onComplete) {
        Logger2.info("Upgrading property [" + property + "] on map plots [" + getPlotsFor(property) + "]");
        // The current instance and its icon holders are removed before the type changes, so
        // nothing for the old type stays on the map.
        removePropertyInstance(property);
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
        Rectangle oldElevatedImageArea = new Rectangle(property.getLocation().getX(), property.getLocation().getY(),
                oldPropertyMetadata.imagearea.getWidth(),
                oldPropertyMetadata.imagearea.getHeight());

        Logger2.info("Metadata for old property = " + oldPropertyMetadata);
        property.setType(property.getType().getUpgradedType());
        if (property.getUpgradeStatus() != null) {
            property.getUpgradeStatus().setUpgradeTime(System.currentTimeMillis());
        }
        PropertyMetadata newMetadata = getPropertyMetadata(property);
        Logger2.info("Metadata for new property = " + newMetadata);
        // The location is shifted by the footprint difference so that the footprint stays on the
        // same map spot. If the old footprint x is 10 and the new one is 4, the location moves by
        // +6.
        property.getLocation().offset(
                oldPropertyMetadata.footprint.getX() - newMetadata.footprint.getX(),
                oldPropertyMetadata.footprint.getY() - newMetadata.footprint.getY());

        // Nullify map caches since property has upgraded
        if (!property.isCommercial()) {
            Logger2.info("Property upgraded, flushing pedestrian route stats cache and adding pedestrian sprites");
            // Route stats are cleared so they are recomputed with the upgraded residential
            // property. Commercial properties leave them as they are.
            sectorData.pedestrianRouteStats = null;
        }

        // A temporary instance is shown while assets load. It must still be removable afterwards,
        // or the upgrade fails with an exception.
        final PropertyInstance tempInstance = createPropertyInstance(property, true);
        PrivabexEngineCore.getInstance().loadAssetsForNewGameState(new VoidCallback() {
            @Override
            public void perform() {
                if (!removePropertyInstance(property)) {
                    throw new IllegalStateException("Could not remove temporary property instance during upgrade [" + tempInstance + "]");
                }
                final PropertyInstance newInstance = createPropertyInstance(property, false);
                if (sectorData.propertyIconHolders != null) {
                    addPropertyIconHolders(newInstance);
                }
                int minX = Math.min(newInstance.getElevatedImageArea().getX(), oldElevatedImageArea.getX());
                int minY = Math.min(newInstance.getElevatedImageArea().getY(), oldElevatedImageArea.getY());
                int maxX = Math.max(
                        newInstance.getElevatedImageArea().getX() + newInstance.getElevatedImageArea().getWidth(),
                        oldElevatedImageArea.getX() + oldElevatedImageArea.getWidth());
                int maxY = Math.max(
                        newInstance.getElevatedImageArea().getY() + newInstance.getElevatedImageArea().getHeight(),
                        oldElevatedImageArea.getY() + oldElevatedImageArea.getHeight());
                // The redraw covers the union of the old and new image areas so that pixels of a
                // larger old image are cleared too. Old (0,0,100,80) and new (-10,0,90,120) give
                // (-10,0,110,120).
                Rectangle redrawArea = new Rectangle(minX, minY, maxX - minX, maxY - minY);
                redrawArea(redrawArea, new VoidCallback() {
                    @Override
                    public void perform() {
                        Logger2.info("Rendered property on map [" + property + "]");
                        // No pedestrian is spawned here while a multiplayer connection exists.
                        if (!property.isCommercial() && MultiplayerManager.getInstance().getConnection() == null) { // don't spawn "fake" pedestrians if connected to a multiplayer server
                            Logger2.info("Adding pedestrian for upgraded property");
                            // determine the list of possible pedestrians for this property
                            final List<String> candidatePedestrians = getPedestriansByPropertyLevel().get(property.getType().getLevel());
                            String pedestrianType = new CollectionUtil<String>().pickRandom(candidatePedestrians);
                            Logger2.info("Adding pedestrian type '" + pedestrianType + "' in front of upgraded property");
                            List<MapArea.Plot> plots = getPlotsFor(property);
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
                                    Logger2.info("Reversing route");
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
                                Logger2.info("Route id = " + candidateRoute.getPedestrianRouteId() + ", reversed = " + candidateRoute.isPedestrianRouteReversed());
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
                                pedestrian.placeOnMap(MapInstanceAbstract.this, true);
                                // Add the pedestrian after a short delay
                                new DelayedTask() {
                                    @Override
                                    public void doRun() {
                                        addAi(pedestrian);
                                        // Pause the route so the pedestrian stands still for a moment
                                        final Route route = pedestrian.getCurrentRoute();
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
                                PrivabexEngineCore.sendRemoteLog("Could not add new pedestrian in front of upgraded property [" + property + "], no route found");
                            }
                        }
                        // The event and onComplete run once rendering finishes, whether or not a
                        // pedestrian was added.
                        EventBus.fire(new PropertyUpgradedEvent(newInstance));
                        if (onComplete != null) {
                            onComplete.perform();
                        }
                    }
                }, null, null, null, null, null);
            }
        });
    }
}
