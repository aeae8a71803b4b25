package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.JobType;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.StoryCharacter;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.InitialVehicle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain2.CityHeat;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.event.fight.CharacterKilledEvent;
import privabex.engine.client.event.general.EnemyDealerTookPositionEvent;
import privabex.engine.client.event.general.GameUnpausedEvent;
import privabex.engine.client.event.general.PropertyUpgradedEvent;
import privabex.engine.client.event.general.TerritoryUnlockedEvent;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.pathfinder.GraphForMap;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.sprite.Gossip;
import privabex.engine.client.sprite.PropInstance;
import privabex.engine.client.sprite.damage.Deformation2;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.MessageWithOKButton;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;

public abstract class MapInstanceAbstract {

    private static int instanceCounter;
    private HumanPlayer humanPlayer;
    private Rectangle bounds;
    /**
     * Remote players currently on the map, keyed by multiplayer id.
     */
    private Map<Long, RemotePlayerAbstract> remotePlayers = Collections.unmodifiableMap(new HashMap<Long, RemotePlayerAbstract>());

    /**
     * The player's boss, set when the map has a map model.
     */
    private Gangster primaryGangster;
    /**
     * The boss's right hand, set when the map has a map model.
     */
    private Gangster secondaryGangster;

    /**
     * Enemy gangs on this map.
     */
    private Set<EnemyGangInstance> enemyGangs = new HashSet<>();

    private MapMetadata metadata;

    protected MapSectorData sectorData;
    private CityHeat cityHeat;
    MultiplayerSession multiplayerSession;

    private boolean initialized;

    private List<String> pedestrianRouteIds;

    @Deprecated
    private boolean legacyFlag;

    private List<MapQueryAbstract.ElevationAreaAndShape> elevationAreas;

    private List<MapQueryAbstract.ElevationAreaAndShape> elevationShapes;

    private boolean active;

    private static Map<Position, String[][]> mapDataCache = new HashMap<>();
    private static Map<Position, String[][]> blockedSliceCache = new HashMap<>();

    /**
     * Adds the vehicle to this map.
     *
     * @param vehicle
     * @return VehicleInstance
     */
    public VehicleInstance addVehicle(final Vehicle vehicle) {
        final VehicleMetaData vmd = this.getMetadata().getVehicleMetadata(vehicle.getMetadataName());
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
        return this.getGangsAt(position.getX(), position.getY());
    }

    public MapSectorData getSectorData() {
        return this.sectorData;
    }

    public void damageProp(final PropInstance prop) {
        this.applyDamage(
            prop.getBoundsWithElevation(),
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

    public GraphForMap getGraph() {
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
        if (PrivabexEngineCore.shouldShowTutorial()) {
            return;
        }
        Logger2.log("Populating map with random pedestrians");

        final Rectangle footprint = PlayerSpritesAdapter.PlayerSpritesAdapterPedestrian.FOOTPRINT;
        final MapQueryAbstract query = createQuery(this);
        for (Route route : getPedestrianRoutes()) {
            final String routeId = route.getPedestrianRouteId();
            // Spacing between pedestrians, scaled by the route's traffic where the route has its own stats
            int peopleAsteroidSpacing = 300;
            if (!isDefaultPedestrianRoute(routeId)) {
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
                this.addAi(this.createPedestrian(route, tail, humanPlayer, likelihoodReverse));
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
        final VehicleMetaData vehicleMetaData = this.getMetadata().getVehicleMetadata(intialVehicleDetails.getMetadataName());
        Vehicle vehicle = new Vehicle(0L, vehicleMetaData.type, position, orientation, VehicleInstance.createDefaultState());
        return addVehicle(vehicle);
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
        if (PrivabexEngineCore.shouldShowTutorial()) {
            return;
        }
        Logger2.log("Populating map with random vehicles");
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
                        GeometryUtil.pointAlongLine(currentPositionX, currentPositionY, nextWayPoint.getX(),
                            nextWayPoint.getY(), nextDistance, nextPosition);
                        currentPositionX = nextPosition.getX();
                        currentPositionY = nextPosition.getY();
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
                if (Rectangle.intersect(humanPlayer.getAnchorX() - MiniMap.VIEWPORT_WIDTH / 2, humanPlayer.getAnchorY() - MiniMap.VIEWPORT_HEIGHT / 2,
                    MiniMap.VIEWPORT_WIDTH, MiniMap.VIEWPORT_HEIGHT,
                    currentPositionX - 128,
                    currentPositionY - 128,
                    256, 256)) {
                    Logger2.log("Skipping initial roaming vehicle position because it is inside the viewport [" + currentPositionX + "/" + currentPositionY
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
                final Orientation orientation = Orientation.fromPoints(positionWayPoints.get(0).getX(), positionWayPoints.get(0).getY(),
                    positionWayPoints.get(1).getX(), positionWayPoints.get(1).getY(), Orientation.NORTH);
                // The driver gets the full route and the part from the spawn point onwards.
                // vehicleCounter counts only successful spawns, which lowers the likelihood for
                // later routes.
                this.addAi(createDriver(route, secondHalf, spawnVehicle(position, orientation), humanPlayer, 1.0f));
                vehicleCounter++;
                add = false;
            }
        }
        Logger2.log("Estimate to add = " + estimateToAddVehicles + ", actually added = " + vehicleCounter);
    }

    public boolean isRestrictionActive(final long restrictionId) {
        for (final MapRestriction restriction : this.getRestrictions()) {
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
        remotePlayers.put(player.getMultiplayerId(), player);
        this.remotePlayers = Collections.unmodifiableMap(remotePlayers);
        // Check that we have the necessary assets for this player
        final MultiplayerSession multiplayerSession = MultiplayerManager.getInstance().getSession();
        // Uses the manager's current session, not this map's multiplayerSession field. Nothing is
        // checked or reloaded while the loader is already loading.
        if (multiplayerSession != null && !PrivabexEngineCoreLoader.getInstance().isLoading()) {
            boolean reload = false;
            // Sprite names containing "pedestrian" go into the pedestrian list; all others go into
            // a list keyed by the player's weapon. A null pedestrian list adds nothing and
            // triggers no reload.
            if (player.getSpriteName().contains("pedestrian")) {
                final ArrayList<String> pedestrianSprites = multiplayerSession.getRequiredAssets().getPedestrianSprites();
                if (pedestrianSprites != null) {
                    if (!pedestrianSprites.contains(player.getSpriteName())) {
                        pedestrianSprites.add(player.getSpriteName());
                        reload = true;
                    }
                }
            } else {
                // A weapon with no entry gets a new list stored in the required assets, so later
                // players with that weapon find it.
                ArrayList<String> weaponSprites = (ArrayList<String>) multiplayerSession.getRequiredAssets().getWeaponSprites().get(player.getWeapon());
                if (weaponSprites == null) {
                    weaponSprites = new ArrayList<String>();
                    multiplayerSession.getRequiredAssets().getWeaponSprites().put(player.getWeapon(), weaponSprites);
                }
                if (!weaponSprites.contains(player.getSpriteName())) {
                    weaponSprites.add(player.getSpriteName());
                    reload = true;
                }
            }
            // Reloads only when a sprite was newly added, and then passes the whole required asset
            // set.
            if (reload) {
                PrivabexEngineCoreLoader.logProgress("Loading additional sprite assets during outgoing mission, for character ["
                    + player + "]");
                PrivabexEngineCore.getInstance().loadGameState(null, multiplayerSession.getRequiredAssets(), null);
            }
        }
    }

    void initialize(final boolean initializeObjectsAndAISQuickly) {
        final Profile profile = this.humanPlayer.getProfile();
        Logger2.log("Initializing map '" + this.getMetadata().mapName + "' (tutorial = " + this.isTutorial() + ", outgoing mission = " + this.multiplayerSession + ") for profile [" + profile + "]");

        // Must run first: the boss lookup below iterates getAis, and the handlers use sectorData.
        this.initializeMap(initializeObjectsAndAISQuickly, null);

        // A map model requires quick initialization. Every AI's DTO is cast to Enemy and each
        // match to Gangster. The map must contain a PLAYERSBOSSRIGHTHAND character, or line 389
        // dereferences null. With duplicates, the last match wins.
        if (this.metadata.mapModel != null) {
            if (!initializeObjectsAndAISQuickly) {
                throw new UnsupportedOperationException();
            }
            for (final AI ai : this.getAis()) {
                if (StoryCharacter.PLAYERSBOSS.equals(((Enemy) ai.getDTO()).getStoryCharacter())) {
                    this.primaryGangster = (Gangster) ai;
                } else if (StoryCharacter.PLAYERSBOSSRIGHTHAND.equals(((Enemy) ai.getDTO()).getStoryCharacter())) {
                    this.secondaryGangster = (Gangster) ai;
                }
            }
            // Talking to the right hand shows a dialog, and closing it starts the STORY_GO_TO_HQ
            // job.
            this.secondaryGangster.setGossip(new Gossip(this.secondaryGangster, new VoidCallback() {
                @Override
                public void perform() {
                    final Dialog dialog = new MessageWithOKButton("TODO: Cinematic", false);
                    dialog.setOnHide(new VoidCallback() {
                        @Override
                        public void perform() {
                            PrivabexEngineCore.getInstance().getJobEngine().startJob(JobType.STORY_GO_TO_HQ);
                        }
                    });
                    dialog.show();

                }
            }));
        }

        Logger2.log("Initialize territories while initializing map instance");
        // cityHeat must exist before the handlers below log or use it.
        this.cityHeat = new CityHeat(this, profile);
        this.updateGangTerritories(this.getEnemyGangs(), null, true);

        // Territory events are only handled outside multiplayer sessions
        if (this.multiplayerSession == null) {
            // Each call to initialize registers these handlers again.
            CharacterKilledEvent.register(new CharacterKilledEvent.CharacterKilledEventHandler() {
                @Override
                public void handle(final CharacterKilledEvent event) {
                    // Only non-worker Gangsters with a home position count, and only once their
                    // whole group is eliminated or they have none.
                    if (event.getPlayer() instanceof Gangster) {
                        final Gangster player = (Gangster) event.getPlayer();
                        if (player.getHomePosition() != null) {
                            if (!player.isWorker()) {
                                if (player.getGroup() == null || player.getGroup().isEliminated()) {
                                    Logger2.log("Enemy dealer(s) dead, updating territory [" + cityHeat + "]");
                                    final EnemyGangInstance ownerGang = player.getGang();
                                    if (ownerGang != null) {
                                        final Set<AbstractPlayer> dealersToHandle = new HashSet<>();
                                        dealersToHandle.add(player);
                                        if (player.getGroup() != null) {
                                            dealersToHandle.addAll(player.getGroup().getMembers());
                                        }
                                        // If the boss is among the dead, the whole gang is
                                        // removed. Otherwise only the dead leave the gang, and
                                        // each survivor's reached-home timestamp is zeroed and
                                        // then restored.
                                        if (dealersToHandle.contains(ownerGang.getBoss())) {
                                            Logger2.log("Boss of gang [" + ownerGang + "] was killed, disbanding gang");
                                            removeEnemyGang(ownerGang);
                                        } else {
                                            for (final AbstractPlayer dealer : dealersToHandle) {
                                                ((Gangster) dealer).removeFromGang();
                                            }
                                            for (final Gangster dealer2 : ownerGang.getMembers(false)) {
                                                dealer2.getDTO().setReachedHomeLocationTimestamp(0L);
                                                dealer2.restoreReachedHomeLocationTimestamp();
                                            }
                                        }
                                    }
                                    // The save is marked even when the dealer had no gang.
                                    PrivabexEngineCore.getInstance().markPendingSave();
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
                    if (event.getDealer().getGroup() == null || !event.getDealer().getGroup().isRelocating()) {
                        if (!PrivabexEngineCore.getInstance().getMap().isInLockedArea(
                            event.getDealer().getAnchorX(),
                            event.getDealer().getAnchorY(), 1, 1)) {
                            Logger2.log("New enemy dealer took up position, updating territory");
                            final List<EnemyGangInstance> list = new ArrayList<>();
                            // A dealer with no gang still triggers an update with an empty list,
                            // so the callback still fires TerritoryUpdatedEvent.
                            if (event.getDealer().getGang() != null) {
                                list.add(event.getDealer().getGang());
                            }
                            updateGangTerritories(list,
                                new VoidCallback() {
                                    @Override
                                    public void perform() {
                                        EventBus.fire(new TerritoryUpdatedEvent());
                                        if (event.getDealer().getGroup() != null) {
                                            event.getDealer().getGroup().setTerritoryUpdated(true);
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
                    Logger2.log("Territory unlocked, updating territory");
                    final List<EnemyGangInstance> list = new ArrayList<>();
                    for (final EnemyGangInstance enemyGang : enemyGangs) {
                        // Only gangs whose territory overlaps the accessible area are updated.
                        if (enemyGang.getTerritory().getArea().intersects(getAccessibleArea())) {
                            Logger2.log("Updating gang [" + enemyGang + "] territory as it overlaps with unlocked area");
                            list.add(enemyGang);
                        }
                    }
                    updateGangTerritories(list,
                        new VoidCallback() {
                            @Override
                            public void perform() {
                                EventBus.fire(new TerritoryUpdatedEvent());
                                for (final AI dealer : getAis()) {
                                    if (dealer instanceof Gangster) {
                                        if (((Gangster) dealer).isReachedHomeLocation()) {
                                            final EnemyGangInstance nearestGang = ((Gangster) dealer).getGang();
                                            final boolean inNonUnlockedArea = (nearestGang == null && !event.getTerritory().contains(((Gangster) dealer).getPositionRectangle()))
                                                || (((Gangster) dealer).getGang() != null && !event.getTerritory().contains(((Gangster) dealer).getGang().getTerritory().getArea()));
                                            final boolean inUnlockedArea = (nearestGang == null && getAccessibleArea().contains(((Gangster) dealer).getPositionRectangle()))
                                                || (((Gangster) dealer).getGang() != null && getAccessibleArea().contains(((Gangster) dealer).getGang().getTerritory().getArea()));
                                            // Resets the timestamp only for a dealer, or its
                                            // gang's territory, that was outside the unlocked
                                            // territory but is now inside the accessible area.
                                            if (inNonUnlockedArea && inUnlockedArea) {
                                                Logger2.log("Resetting position held timestamp for dealer that was previously not inside accessible area (in gang = "
                                                    + (((Gangster) dealer).getGang() == null ? "-" : ((Gangster) dealer).getGang()) + ") [" + ((Gangster) dealer) + "]");
                                                ((Gangster) dealer).restoreReachedHomeLocationTimestamp();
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
                Logger2.log("Handling property upgraded event");
                applyPropertyUpgrade(event.getProperty().getEntity());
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
                getHumanPlayer().updateFightTimers(event.getTimestamp());
                for (final AI ai : getAis()) {
                    ai.updateFightTimers(event.getTimestamp());
                }
                for (final RemotePlayerAbstract remotePlayer : getRemotePlayers().values()) {
                    remotePlayer.updateFightTimers(event.getTimestamp());
                }
            }
        }, false);
    }

}
