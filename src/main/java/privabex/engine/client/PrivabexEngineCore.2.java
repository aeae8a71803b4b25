/*
 * Runs the game engine's core state, including the map, timers, UI, canvases and entity lists. Its
 * roaming worker spawns enemies along the map's pedestrian routes. On each worker run, every
 * route's countdown drops by one. When a countdown reaches zero, the worker may schedule extra
 * police after a delay and then spawns one enemy group under the engine lock. The spawn step makes
 * the enemy either police or a gangster. A gangster may be tied to a dealer spot and a gang,
 * chosen by gang expansion, by a chance-based new spot, or by whichever gang owns a random
 * waypoint. The result goes to the map's spawnEnemies and is announced with an EnemyAddedEvent.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.job.JobEngine;
import privabex.engine.client.engineaction.EngineAction;
import privabex.engine.client.event.general.EnemyAddedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinder.PathFinderThrottled;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.LoadedImage;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.CharacterSpawn;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite2;
import privabex.engine.client.ui.GameUi;
import privabex.engine.client.ui.dashboard.DashboardPanel;
import privabex.engine.client.ui.dashboard.DashboardV4;
import privabex.engine.client.ui.dashboard.MiniMap;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog.tutorial.Tutorial;
import privabex.engine.client.ui.dialog.tutorial.TutorialHitTarget;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.collection.CollectionUtil;
import privabex.engine.client.util.timer.DelayedTask;
import privabex.engine.client.util.timer.GametimeTracker;
import privabex.engine.client.worker.WorkerTask;

/**
 * Implements the pause dialog's game-instance interface and owns the engine state that the roaming
 * worker below reads through map and getMap().
 */
public class PrivabexEngineCore implements PauseDialog.GameInstanceInterface {

    private static final Integer ONE = 1;

    /**
     * The roaming worker queries this map for pedestrian routes, AIs, gangs, dealer spots, bounds
     * and territory, and spawns enemies into it; it is read both directly and through getMap().
     */
    private MapInstanceAbstract map;
    private boolean paused;
    private boolean started;
    private boolean stopped;

    private Timer gameTimer;
    private int frameCounter;
    private int lastSelectedIndex = -1;

    private GameUi gameUi;
    private EngineAction[] engineActions;
    private Tutorial tutorial;
    private TutorialHitTarget.TutorialTarget tutorialTarget;
    private DashboardV4 dashboard;
    private MiniMap miniMap;

    private ICanvas canvas;
    private ICanvas overlayCanvas;
    private ICanvas overlayCanvas2;
    private LoadedImage platformCanvasA;
    DashboardPanel dashboardPanel;
    private GametimeTracker gametimeTracker = new GametimeTracker(false);
    private JobEngine jobEngine = new JobEngine();
    private List<Police.Arrest> arrests = new ArrayList<>();

    private PrivabexEngineCoreLoader.ClickInfo clickInfo;
    private long lastEventTime;
    private long lastUpdateTime;

    private volatile float cameraZoom;
    private Position lastPosition = new Position(0, 0);
    private Position lastPosition2 = new Position(0, 0);
    private Position targetPosition = new Position(0, 0);
    private double minDistance = 3.4028234663852886E38;

    boolean firstFrame = true;
    private Map<Orientation, Sprite2> orientationSprites = new HashMap<>();

    private Map<Long, Enemy> enemiesById = new HashMap<>();
    private List<VehicleInstance> vehicles = new ArrayList<>();
    private Map<Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType, List<Drawable.DrawableAnimatedAndRemovable>> animatedDrawables = new HashMap<>();

    private MapInstanceAbstract.MapQueryAbstract mapQuery3;
    private Position intersectionPoint = new Position(0, 0);
    private List<Drawable> drawables = new ArrayList<>();

    // Periodically spawns roaming enemies (dealers, gang members and police) on the map's pedestrian routes.
    private WorkerTask roamingWorker = PrivabexEngineCoreLoader.getInstance().getWorkerPool().createTask(new VoidCallback() {
        /** countdown until the next roaming enemy per pedestrian route */
        private Map<Route, Long> timerMap = new HashMap<>();
        // Per-route timestamp lists, only handed to tryConsumeSpawnSlot together with the route
        // and 0.1f, always while this callback's lock is held.
        private Map<Route, List<Long>> timestampsMap = new HashMap<>();

        // Spawns one enemy group on the route: police, or a gangster who may get a dealer spot and
        // a gang. A new gang may be formed or an existing gang expanded on the way. Both callers
        // hold the PrivabexEngineCore lock while this runs.
        private void addRoamingEnemy(Route route, boolean police) {
            // The route id is saved first because finalRoute is a new Route built only from
            // waypoints, and the id is set on it again further down.
            final String pedestrianRouteId = route.getPedestrianRouteId();
            boolean reversed;
            final Route finalRoute;
            // Half the time the enemy walks the route backwards. The reversal is done on a fresh
            // ArrayList, so the source route's waypoint order is left unchanged.
            if(Math.random() > 0.5) {
                ArrayList<Route.WayPoint> waypoints = new ArrayList<Route.WayPoint>(route.getWaypoints());
                Collections.reverse(waypoints);
                finalRoute = new Route(waypoints);
                reversed = true;
            } else {
                finalRoute = new Route(route.getWaypoints());
                reversed = false;
            }

            // The id and the reversed flag are copied onto the new route so that it still
            // identifies which pedestrian route it came from and in which direction.
            finalRoute.setPedestrianRouteId(pedestrianRouteId);
            finalRoute.setPedestrianRouteReversed(reversed);

            // Both stay null for a police spawn and are passed to spawnEnemies as null in that
            // case.
            DealerSpotInstance dealerSpot = null;
            EnemyGangInstance gang = null;

            boolean enemyPoliceSpawn = false;
            // Police are only possible when the map has accessible weapon sprites. Otherwise
            // enemyPoliceSpawn stays false even when police is true, so a delayed police request
            // then spawns a gangster instead.
            if (!map.getAccessibleWeaponSprites().isEmpty()) {
                enemyPoliceSpawn = police || map.shouldAddPolice(route);
                if(enemyPoliceSpawn) {
                    Logger2.info("Adding roaming police");
                }
            }

            if (!enemyPoliceSpawn) {
                // Dealer spots near the route are sorted here into free spots and spots already
                // held by a gangster. The bounding box of the free ones starts at MAX_VALUE/-1, so
                // the first free spot sets all four bounds.
                final List<DealerSpot> spotsNearRoute = map.getQuery().getDrugSpots(route);
                final List<DealerSpotInstance> freeDrugSpots = new ArrayList<>();
                final Map<DealerSpot, Gangster> takenDrugSpotsAsGangster = new HashMap<>();
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxX = -1;
                int maxY = -1;
                for(DealerSpot aSpot : spotsNearRoute) {
                    DealerSpotInstance spot = (DealerSpotInstance) aSpot;
                    // Spots for which isInViewport reports true with a 100 by 100 size are skipped
                    // entirely, so they are counted neither as free nor as taken.
                    if (getMap().isInViewport(spot.getPosition().getX(), spot.getPosition().getY(), 100, 100)) {
                        continue;
                    }
                    boolean isFree = true;
                    Gangster takenBy = null;
                    // A spot is taken by the first living, non-worker gangster with a home
                    // position whose home rectangle intersects a 150 by 150 square that starts 25
                    // left of and above the spot. For a spot at (1000,1000), the test square
                    // covers 975 to 1125 on both axes.
                    for(AI ai : getMap().getAis()) {

                        if(ai instanceof Gangster && !ai.isDead()) {
                            Gangster aGangster = (Gangster) ai;
                            if(aGangster.isWorker()) {
                                continue;
                            }
                            if(aGangster.getHomePosition() == null) {
                                continue;
                            }
                            Rectangle gangsterTestRectangle = new Rectangle(aGangster.getHomePosition().getX(), aGangster.getHomePosition().getY(), aGangster.getWidth(), aGangster.getHeight());
                            if (gangsterTestRectangle.intersectsWith(new Rectangle(spot.getPosition().getX() - 25, spot.getPosition().getY() - 25, 150, 150))) {
                                isFree = false;
                                takenBy = aGangster;
                                takenDrugSpotsAsGangster.put(spot, takenBy);
                                break;
                            }
                        }
                    }
                    // Only free spots widen the bounding box. Later it is used solely when at
                    // least one free spot and one taken spot exist.
                    if(isFree) {
                        freeDrugSpots.add(spot);
                        if(spot.getPosition().getX() < minX) {
                            minX = spot.getPosition().getX();
                        }
                        if(spot.getPosition().getY() < minY) {
                            minY = spot.getPosition().getY();
                        }
                        if(spot.getPosition().getX() > maxX) {
                            maxX = spot.getPosition().getX();
                        }
                        if(spot.getPosition().getY() > maxY) {
                            maxY = spot.getPosition().getY();
                        }
                    }
                }

                // Collects the groups whose gangsters may form a new gang. A group qualifies
                // through any one member that passes every check below.
                final List<CharacterSpawn> newGangEligibleGroups = new ArrayList<>();
                for(AI ai : map.getAis()) {
                    if(!(ai instanceof Gangster)) {
                        continue;
                    }
                    Gangster gangster = (Gangster) ai;

                    if(gangster.getGang() != null) {
                        continue;
                    }
                    if(gangster.isWorker()) {
                        continue;
                    }
                    if(gangster.getHomePosition() == null) {
                        continue;
                    }
                    if(!gangster.isReachedHomeLocation()) {
                        continue;
                    }
                    if(gangster.getDTO().isExcludedFromGangs()) {
                        continue;
                    }

                    if(!map.getBounds().contains(ai.getPositionRectangle())) {
                        continue;
                    }
                    // If any qualifying gangster reached home less than 1,500,000 ms ago, the
                    // whole list is cleared and the scan stops. No new gang can form on this call,
                    // even for groups that already qualified. This check runs before the
                    // null-group check, so a gangster without a group can also block.
                    if (System.currentTimeMillis() - gangster.getReachedHomeLocationMS() < 1500000) {
                        newGangEligibleGroups.clear();
                        break;
                    }
                    if(gangster.getGroup() == null) {
                        continue;
                    }
                    // A group is added at most once, even when several of its members qualify.
                    if(newGangEligibleGroups.contains(gangster.getGroup())) {
                        continue;
                    }

                    // Counts the gangs whose territory intersects a 4000 by 3520 rectangle around
                    // the anchor. An anchor of (5000,5000) gives a rectangle from (3000,3240).
                    // Zero or one overlapping gang is allowed; two or more reject the group.
                    int ec = 0;
                    for(EnemyGangInstance egi : map.getGangs()) {
                        if(egi.getTerritory().getArea().intersects(new Rectangle(gangster.getAnchorX() - 2000, gangster.getAnchorY() - 1760, 4000, 3520))) {
                            ec++;
                        }
                    }
                    if(ec > 1) {
                        continue;
                    }

                    // A group is also rejected when any non-worker gangster of a different group
                    // stands within 600 on both axes and within a foot-position distance of 600.
                    // The per-axis checks run before the distance call.
                    boolean isNeighbouringEnemyGroup = false;
                    for(AI ai2 : map.getAis()) {

                        if(!(ai2 instanceof Gangster)) {
                            continue;
                        }
                        Gangster gangsterOther = (Gangster) ai2;

                        if(      !gangster.getGroup().equals(gangsterOther.getGroup())
                                && !((Gangster) ai2).isWorker()
                                && gangster.getHomePosition() != null
                                && Math.abs(ai.getX() - ai2.getX()) <= 600
                                && Math.abs(ai.getY() - ai2.getY()) <= 600
                                && GeometryUtil.distance(ai.getFootPosition(), ai2.getFootPosition()) <= 600
                                ) {
                            isNeighbouringEnemyGroup = true;
                            break;
                        }
                    }

                    if(!isNeighbouringEnemyGroup) {
                        newGangEligibleGroups.add(gangster.getGroup());
                    }
                }

                if (!newGangEligibleGroups.isEmpty()) {
                    // Picks one eligible group at random. Every member is cast to Gangster, and
                    // the one with the largest created time is passed as youngest.
                    final CharacterSpawn selectedGroup = new CollectionUtil<CharacterSpawn>().pickRandom(newGangEligibleGroups);

                    List<Gangster> newGangsters = new ArrayList<>();
                    Gangster youngest = null;
                    for(AbstractPlayer gangsterAI : selectedGroup.getMembers()) {
                        Gangster m = (Gangster) gangsterAI;
                        newGangsters.add(m);
                        if(youngest == null || youngest.getDTO().getCreatedTime() < m.getDTO().getCreatedTime()) {
                            youngest = m;
                        }
                    }

                    // Once the gang exists, every remaining gang-less, non-worker gangster that
                    // has a group and a home and has reached it gets its reached-home timestamp
                    // set to 0. Then restoreReachedHomeLocationTimestamp is called on it.
                    getMap().initEnemyGang(newGangsters, youngest, new CallbackParam<EnemyGangInstance>() {
                        @Override
                        public void perform(EnemyGangInstance newGang) {
                            Logger2.info("Created gang [" + newGang + "]");
                            Stats.increment(Stats.StatsResource.ENEMYGANG_CREATED);
                            for(AI ai : map.getAis()) {
                                if(!(ai instanceof Gangster)) {
                                    continue;
                                }
                                Gangster g = (Gangster) ai;
                                if(g.getGang() != null) {
                                    continue;
                                }
                                if(g.isWorker()) {
                                    continue;
                                }
                                if(g.getGroup() == null) {
                                    continue;
                                }
                                if(g.getHomePosition() == null) {
                                    continue;
                                }
                                if(!g.isReachedHomeLocation()) {
                                    continue;
                                }
                                g.getDTO().setReachedHomeTimestamp(0L);
                                g.restoreReachedHomeLocationTimestamp();
                            }
                        }
                    });
                }

                // Only gangs whose whole territory lies inside the map bounds are candidates for
                // expansion.
                List<EnemyGangInstance> gangsToExpand = new ArrayList<>();
                for(EnemyGangInstance aGang : map.getGangs()) {
                    if(map.getBounds().contains(aGang.getTerritory().getArea())) {
                        gangsToExpand.add(aGang);
                    }
                }

                // The required idle time in ms is 60000 × max(40, 50 − candidates). With 3
                // candidates this is 47 minutes, 2,820,000 ms. With 10 or more candidates it stays
                // at 40 minutes.
                final long minimumGroupBusyTimeForExpandedGang = 60000 * Math.max(40, 50 - gangsToExpand.size());
                // Every gang on the map is checked, not only the candidates. ts is the shortest
                // time since any member reached home, and a member with a home it has not reached
                // yet forces ts to 0. If any gang is below the threshold, or no member set ts,
                // expansion is cancelled for all gangs.
                for(EnemyGangInstance aGang : map.getGangs()) {
                    long ts = Long.MAX_VALUE;
                    for(final Gangster gangster : aGang.getGangsters(true)) {
                        if(gangster.isReachedHomeLocation()) {
                            long cts = System.currentTimeMillis() - gangster.getReachedHomeLocationMS();
                            ts = Math.min(ts, cts);
                        } else if (gangster.getHomePosition() != null) {
                            ts = 0;
                        }
                    }
                    if(ts < minimumGroupBusyTimeForExpandedGang || ts == Long.MAX_VALUE) {
                        Logger2.info("Enemy gang is below threshold for expansion, skipping expansion for any gang [" + aGang + "]");
                        gangsToExpand.clear();
                        break;
                    }
                }

                EnemyGangInstance userGang = null;

                // Candidate spots are the free ones plus those held by a non-worker gangster
                // without a gang, so such neutral dealers can be replaced.
                List<DealerSpot> availableSpots = new ArrayList<>(freeDrugSpots);
                for (Map.Entry<DealerSpot, Gangster> entry : takenDrugSpotsAsGangster.entrySet()) {
                    if (!entry.getValue().isWorker()) {
                        if (entry.getValue().getGang() == null) {
                            availableSpots.add(entry.getKey());
                        }
                    }
                }

                // try random gangs until one of them has a spot to expand to
                while (!gangsToExpand.isEmpty() && dealerSpot == null) {
                    // Each chosen gang is removed, so every candidate is tried at most once. The
                    // rounding weights the ends less: with 3 gangs, random×2 rounds to 0 for
                    // [0,0.5), 1 for [0.5,1.5) and 2 for [1.5,2), giving chances of 1/4, 1/2 and
                    // 1/4.
                    int spotIndex = (int) Math.round(Math.random() * (gangsToExpand.size() - 1));
                    userGang = gangsToExpand.remove(spotIndex);

                    // determine if a spot is available
                    List<DealerSpotInstance> availableInOwnTerritory = new ArrayList<>();
                    List<DealerSpotInstance> availableInNeutralTerritory = new ArrayList<>();
                    List<DealerSpotInstance> replaceableNeutralTerritory = new ArrayList<>();
                    List<DealerSpotInstance> enemyTerritory = new ArrayList<>();
                    for (DealerSpot poss : availableSpots) {
                        DealerSpotInstance dSpot = (DealerSpotInstance) poss;
                        boolean onOwnTerritory = userGang.getTerritory().contains(dSpot.getPosition().getX(), dSpot.getPosition().getY());

                        // Spots farther than 2000 from the gang leader's feet are never considered
                        // for this gang.
                        double spDist = GeometryUtil.distance(dSpot.getPosition(), userGang.getLeader().getFootPosition());
                        if (spDist > 2000) {
                            continue;
                        }

                        // A spot is blocked by any living gangster with a home that is outside
                        // this gang and within 500 of it. The neutral holder of a replaceable spot
                        // and that holder's group-mates are ignored, so a spot is not blocked by
                        // the dealer it would replace.
                        boolean nearbySpotTaken = false;
                        for (AI ai : map.getAis()) {
                            if(!(ai instanceof Gangster)) {
                                continue;
                            }
                            Gangster gangster = (Gangster) ai;
                            if(ai.isDead()) {
                                continue;
                            }
                            Gangster takenBy = takenDrugSpotsAsGangster.get(dSpot);
                            if (takenBy != null) {
                                if (gangster.equals(takenBy)) {
                                    continue;
                                }
                                if (StringUtil.equal(gangster.getGroup(), takenBy.getGroup())) {
                                    continue;
                                }
                            }
                            if (gangster.getHomePosition() != null) {
                                if(!userGang.equals(gangster.getGang())) {
                                    double eDist = GeometryUtil.distance(dSpot.getPosition(), gangster.getFootPosition());
                                    if (eDist < 500) {
                                        nearbySpotTaken = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (nearbySpotTaken) {
                            continue;
                        }

                        // Slot 0 holds the straight-line distance of the nearest member that has a
                        // path, and finalTarget holds that member. It starts at Integer.MAX_VALUE,
                        // so the first reachable member always wins.
                        final double[] shortestPathInfo = {Integer.MAX_VALUE, -1};
                        Gangster finalTarget = null;
                        // Members whose anchor lies inside another gang's territory cannot be sent
                        // to the spot.
                        for (final Gangster gangster : userGang.getGangsters(false)) {
                            boolean otherGangOnTile = false;
                            for (EnemyGangInstance otherGang : map.getGangs()) {
                                if (userGang.equals(otherGang)) {
                                    continue;
                                }
                                if (otherGang.getTerritory().contains(gangster.getAnchorX(), gangster.getAnchorY())) {
                                    otherGangOnTile = true;
                                    break;
                                }
                            }

                            if (otherGangOnTile) {
                                continue;
                            }
                            double dDist = GeometryUtil.distance(dSpot.getPosition(), gangster.getFootPosition());
                            // A path is only requested for a member nearer than the best so far.
                            // resultHolder.value is read right after requestPath returns, so the
                            // callback must have run by then; a null route leaves the best
                            // unchanged.
                            if(dDist < shortestPathInfo[0]) {
                                final Holder<PathFinderThrottled.RouteResult> resultHolder = new Holder<>();
                                PathFinderThrottled.getInstance().requestPath(dSpot.getPosition(), gangster.getFootPosition(), gangster, true, true, true, new CallbackParam<PathFinderThrottled.RouteResult>() {
                                            @Override
                                            public void perform(PathFinderThrottled.RouteResult result) {
                                                resultHolder.value = result;
                                            }
                                        }, true);

                                if(resultHolder.value.getRoute() != null) {
                                    shortestPathInfo[0] = dDist;
                                    finalTarget = gangster;
                                }
                            }
                        }
                        // The nearest member must be at least 600 away. Off the gang's own
                        // territory, it must also be no more than 900 away. For a nearest member
                        // at 1200, an own-territory spot is kept and a neutral one is dropped; at
                        // 750 the spot is kept in both cases.
                        if(shortestPathInfo[0] < 600 || (!onOwnTerritory && shortestPathInfo[0] > 900)) {
                            finalTarget = null;
                        }

                        if (finalTarget != null) {
                            // The spot is hostile if it lies in the map's territory or in any
                            // other gang's territory. Taken spots are classified first, then
                            // hostile, then neutral, then own, so a taken spot inside own
                            // territory still counts as replaceable.
                            boolean onEnemyTerritory = map.getTerritory().contains(dSpot.getPosition().getX(), dSpot.getPosition().getY());
                            if(!onEnemyTerritory) {
                                for (EnemyGangInstance otherEnemyGang : map.getGangs()) {
                                    if(otherEnemyGang.equals(userGang)) {
                                        continue;
                                    }
                                    if(otherEnemyGang.getTerritory().contains(dSpot.getPosition().getX(), dSpot.getPosition().getY())) {
                                        onEnemyTerritory = true;
                                        break;
                                    }
                                }
                            }
                            if(takenDrugSpotsAsGangster.containsKey(dSpot)) {
                                replaceableNeutralTerritory.add(dSpot);
                            } else if (onEnemyTerritory) {
                                enemyTerritory.add(dSpot);
                            } else if (!onOwnTerritory) {
                                availableInNeutralTerritory.add(dSpot);
                            } else {
                                availableInOwnTerritory.add(dSpot);
                            }
                        }
                    }

                    // When all four lists are empty, dealerSpot stays null and the loop tries
                    // another gang until the candidates run out.
                    if (!availableInOwnTerritory.isEmpty()) { // first preference is own territory
                        dealerSpot = new CollectionUtil<DealerSpotInstance>().pickRandom(availableInOwnTerritory);
                        Logger2.info("Found target spot for roaming enemy from gang [" + userGang + "] on own territory = " + dealerSpot.getPosition());
                        Stats.increment(Stats.StatsResource.ENEMYGANG_EXPANDING_TOEMPTYSPOTOWNTERRITORY);
                    } else if (!availableInNeutralTerritory.isEmpty()) {
                        dealerSpot = new CollectionUtil<DealerSpotInstance>().pickRandom(availableInNeutralTerritory);
                        Logger2.info("Found target spot for roaming enemy from gang [" + userGang + "] on neutral territory = " + dealerSpot.getPosition());
                        Stats.increment(Stats.StatsResource.ENEMYGANG_EXPANDING_TOEMPTYSPOTNEUTRALTERRITORY);
                    } else if (!replaceableNeutralTerritory.isEmpty()) {
                        dealerSpot = new CollectionUtil<DealerSpotInstance>().pickRandom(replaceableNeutralTerritory);
                        Logger2.info("Found target spot for roaming enemy from gang [" + userGang + "] replacing a neutral dealer = " + dealerSpot.getPosition());
                        Stats.increment(Stats.StatsResource.ENEMYGANG_EXPANDING_NEUTRALDEALERNEUTRALTERRITORY);
                    } else if (!enemyTerritory.isEmpty()) {
                        dealerSpot = new CollectionUtil<DealerSpotInstance>().pickRandom(enemyTerritory);
                        Logger2.info("Found target spot for roaming enemy from gang [" + userGang + "] on enemy territory = " + dealerSpot.getPosition());
                        Stats.increment(Stats.StatsResource.ENEMYGANG_EXPANDING_EMPTYSPOTHOSTILETERRITORY);
                    }
                }
                // The gang is assigned only together with a spot, so a gang that was tried without
                // success has no effect on the spawn.
                if (dealerSpot != null) {
                    gang = userGang;
                }

                // The base chance of a new spot depends on how many spots near the route are held
                // by a gangster. Three or more held spots leave it at 0, so no new spot is made.
                if (dealerSpot == null) { // possibly create a new drug spot
                    int controlPercent = getMap().getTerritory().getControlPercent();
                    float chance = 0;
                    if (takenDrugSpotsAsGangster.size() == 0) {
                        chance = 0.5f;
                    } else if (takenDrugSpotsAsGangster.size() == 1) {
                        chance = 0.43478262f;
                    } else if (takenDrugSpotsAsGangster.size() == 2) {
                        chance = 0.083333336f;
                    }

                    // Only the first matching branch scales the chance. Example: with no taken
                    // spots, 30% control and a crew of 1, the chance is 0.5, then ×1.2 is 0.6,
                    // then the halving below gives 0.3.
                    if (controlPercent < 45 && (getPlayer().hasWeapon(WeaponType.SHOTGUN) || getPlayer().getCrew().getMembers().size() < 2)) {
                        chance *= 1.2;
                    } else if (controlPercent > 80 && getPlayer().getCrew().getMembers().size() > 7) {
                        chance *= 0.35;
                    } else if (controlPercent > 80 && getPlayer().getCrew().getMembers().size() > 5) {
                        chance *= 0.4;
                    } else if (controlPercent > 80 && getPlayer().getCrew().getMembers().size() > 3) {
                        chance *= 0.5;
                    } else if (controlPercent > 45 && getPlayer().getCrew().getMembers().size() > 1) {
                        chance *= 0.7;
                    }

                    chance *= 0.5f;

                    // Free spots lying inside any gang's area are dropped before picking. The
                    // bounding box was already computed over all free spots.
                    for (Iterator<DealerSpotInstance> iterator = freeDrugSpots.iterator(); iterator.hasNext(); ) {
                        DealerSpot ds = iterator.next();
                        if (!map.getGangsAt(ds.getPosition()).isEmpty()) {
                            iterator.remove();
                        }
                    }

                    // At 10% control or less, no new spot is ever created.
                    if (controlPercent > 10) {
                        if (Math.random() < chance) {
                            if (!freeDrugSpots.isEmpty()) {
                                if(takenDrugSpotsAsGangster.isEmpty()) {
                                    // With nothing taken, a free spot is picked by the same
                                    // rounding scheme as above, so the first and last spots have
                                    // half the weight of the others.
                                    dealerSpot = freeDrugSpots.get((int) Math.round(Math.random() * (freeDrugSpots.size() - 1)));
                                } else {
                                    // The spacing threshold is the distanceXY between the
                                    // bounding-box corners divided by (taken + 1). Free spots are
                                    // tried in shuffled order, and the first one whose nearest
                                    // taken spot is at least that far wins.
                                    int totalArea = GeometryUtil.distanceXY(minX, minY, maxX, maxY);
                                    int nearbyAreaPerSpot = totalArea / (takenDrugSpotsAsGangster.size() + 1);
                                    new CollectionUtil<DealerSpotInstance>().shuffle(freeDrugSpots);
                                    do {
                                        for(DealerSpotInstance freeDrugSpot : freeDrugSpots) {
                                            int shortest = Integer.MAX_VALUE;
                                            for(DealerSpot takenDrugSpot : takenDrugSpotsAsGangster.keySet()) {
                                                int dis = GeometryUtil.distanceXY(freeDrugSpot.getPosition().getX(), freeDrugSpot.getPosition().getY(), takenDrugSpot.getPosition().getX(), takenDrugSpot.getPosition().getY());
                                                if(dis < shortest) {
                                                    shortest = dis;
                                                }
                                            }
                                            if(shortest >= nearbyAreaPerSpot) {
                                                dealerSpot = freeDrugSpot;
                                                break;
                                            }
                                        }
                                        // Each failed pass lowers the threshold by 100 while it
                                        // stays at or above 100. A start of 400 tries 400, 300,
                                        // 200 and 100, and a start below 100 gets only one pass.
                                        // If all passes fail, the warning below is logged.
                                        nearbyAreaPerSpot -= 100;
                                    } while(dealerSpot == null && nearbyAreaPerSpot >= 100);
                                }
                                if (dealerSpot == null) {
                                    Logger2.warn("Could not pick a drug spot, free spots = " + freeDrugSpots.size() + ", taken = " + takenDrugSpotsAsGangster.size() + ", total = " + spotsNearRoute.size());
                                }
                            }
                        }
                    }
                }

                // gang is still null at this point. It takes a random gang covering a random
                // waypoint of the chosen route, or stays null, and the enemy spawns without a
                // dealer spot.
                if(dealerSpot == null) { // pick the gang from a random point on the route
                    Route.WayPoint pt = new CollectionUtil<Route.WayPoint>().pickRandom(finalRoute.getWaypoints());
                    List<EnemyGangInstance> gangList = map.getGangsAt(pt.getPosition());
                    if(!gangList.isEmpty()) {
                        gang = CollectionUtil.randomElement(gangList);
                    }
                    Logger2.info("Gang for roaming (non-dealer) enemy = [" + gang + "]");
                }

                Logger2.info("Determined target spot for roaming enemy = " + (dealerSpot != null ? dealerSpot.getPosition().toString() : "null") + ", free spots = " + freeDrugSpots.size() + ", taken = " + takenDrugSpotsAsGangster.size() + ", total = " + spotsNearRoute.size());
            }


            // Police, dealer and plain roaming spawns all end here, and the enemies returned by
            // spawnEnemies are posted on the event bus.
            List<Enemy> enemies = getMap().spawnEnemies(dealerSpot, finalRoute, enemyPoliceSpawn, gang, false);
            EventBus.post(new EnemyAddedEvent(enemies));
        }

        // Each run counts every route down by one tick. When a route reaches zero, it is reset and
        // may spawn. The lock order is this callback's lock first and then the PrivabexEngineCore
        // lock, which the delayed police task takes on its own.
        @Override
        public void perform() {
            // This lock is the callback object and guards timerMap and timestampsMap. Spawning
            // itself runs under the PrivabexEngineCore lock, which the delayed police task also
            // takes.
            synchronized (this) {
                for (Route route : getMap().getPedestrianRoutes()) {
                    // maxMinutes falls between 12 and 47 and is redrawn for every route on every
                    // run.
                    long minMinutes = 12;
                    long maxMinutes = minMinutes + Math.round(35 * Math.random());
                    Long timer = timerMap.get(route);

                    if (timer != null) {
                        timer = timer - 1;
                    } else {
                        // A route seen for the first time starts at a random value from 0 to
                        // maxMinutes, which staggers the routes. A start of 0 fires on the same
                        // run.
                        timer = Math.round(maxMinutes * Math.random());
                    }

                    timerMap.put(route, timer);

                    if(timer <= 0) {
                        // The reset happens before the spawn decision, so a route that is refused
                        // waits a full cycle again.
                        timerMap.put(route, maxMinutes);

                        // Routes the map marks as forced skip the tryConsumeSpawnSlot check.
                        boolean createRoamingEnemy = map.isSpawnForced(route.getPedestrianRouteId());

                        if(!createRoamingEnemy) {
                            createRoamingEnemy = PrivabexEngineCore.this.tryConsumeSpawnSlot(route, timestampsMap, 0.1f);
                        }

                        if(createRoamingEnemy) {
                            // Extra police are considered with a chance of 0.20. With morePolice
                            // the bound is 1.0, and Math.random() is always below that, so they
                            // are always considered.
                            if(Math.random() <= (0.20 * (PrivabexEngineCore.getParameters().morePolice ? 5 : 1))) {

                                MapInstanceAbstract.PedestrianRouteStats routeStats = map.getPedestrianRouteStats(route.getPedestrianRouteId());
                                // Extra police are only added on routes with a nonzero
                                // middle-class or upper-class share.
                                if(routeStats.getMiddleClassPercent() > 0 || routeStats.getUpperClassPercent() > 0) {
                                    // The delay is 30000 to 90000 ms, as the log's division by
                                    // 1000 shows. With morePolice it is 3000 to 9000 ms.
                                    int secondsDelay = (int) (30000 + Math.random() * 60000);
                                    if (PrivabexEngineCore.getParameters().morePolice) {
                                        secondsDelay = secondsDelay / 10;
                                    }
                                    Logger2.info("Adding additional roaming police after " + (secondsDelay / 1000) + " seconds to route [" + route + "]");
                                    (new DelayedTask() {
                                        @Override
                                        public void doRun() {
                                            Logger2.info("Adding additional police to route [" + route + "]");
                                            synchronized (PrivabexEngineCore.this) {
                                                addRoamingEnemy(route, true);
                                            }
                                        }
                                    }).schedule(secondsDelay);
                                }
                            }
                            // The regular spawn happens whether or not extra police were
                            // scheduled. It passes police as false, but map.shouldAddPolice can
                            // still make it a police spawn.
                            synchronized (PrivabexEngineCore.this) {
                                addRoamingEnemy(route, false);
                            }
                        }
                    }
                }
            }
        }
    });

}
