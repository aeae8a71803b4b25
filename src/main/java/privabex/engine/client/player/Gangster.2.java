package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

/**
 * This is the gang member AI. Each idle, vehicle, follow and home state has a manageState overload
 * in the state manager. Each one returns a state to switch to, or null to stay.
 */
public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {

    public static String typeName = new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y'});
    private EnemyGangInstance gangInstance;
    private boolean followRequested;
    private boolean ambushStarted;
    private HumanPlayer humanPlayer;
    private AmbushSession ambushTarget;
    private volatile AmbushState ambushState;
    private int ambushDistance;
    private Position ambushPosition;
    private String label;
    private MapInstanceAbstract.MapQueryAbstract mapQuery4;
    private String[] phrases;
    private Integer cachedNumber;
    private long ambushStartMillis;
    private int distanceToTarget;
    private Boolean cachedFlag;
    private Position orderedPosition;
    private Throttle actionThrottle = new Throttle(1500);
    private Throttle messageThrottle = new Throttle(1500);
    private Position lastPosition3;
    private Throttle homeCheckThrottle;
    private Throttle updateThrottle;
    private Set<EnemyGangInstance> knownGangs;
    private StateManagerGangster gangsterStateManager;
    private List<AbstractPlayer> trackedPlayers;
    private List<RemotePlayerAbstract> remotePlayers;
    private List<AbstractPlayer> nearbyPlayers3;
    private Throttle refreshThrottle;
    private Route.WayPoint homePoint;

    /**
     * This is a marker type. The idle checks use instanceof AmbushRoute to tell whether the
     * gangster or a group member is already heading to the ambush.
     */
    static class AmbushRoute extends Route {

        private static final long serialVersionUID = 1L;

        public AmbushRoute(List<Route.WayPoint> wayPoints) {
            super(wayPoints);
        }

    }

    /**
     * Homing routes ignore obstacles.
     */
    private static class HomingRoute extends Route {
        private static final long serialVersionUID = 1L;

        public HomingRoute(List<Route.WayPoint> wayPoints) {
            super(wayPoints);
            setIgnoreObstacles(true);
        }
    }

    /**
     * The soldier stays at its ordered position with the weapon out and runs there, instead of
     * following the player.
     */
    private static class GangsterStateSoldierPositionedWeaponOut extends GangsterStateFollowingPlayerWithWeaponOut {

        public GangsterStateSoldierPositionedWeaponOut(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            return true;
        }

        @Override
        boolean shouldFollowPlayer() {
            return false;
        }

    }

    /**
     * This is the holstered form of the positioned soldier. It runs to the ordered position and
     * does not follow the player.
     */
    private class GangsterStateSoldierPositionedHolstered extends GangsterStateFollowingPlayerHolstered {
        public GangsterStateSoldierPositionedHolstered(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            return true;
        }

        @Override
        boolean shouldFollowPlayer() {
            return false;
        }
    }

    /**
     * This state reuses the home-position handling, with running as the default gait.
     */
    private class GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition {
        public GangsterStateMoveToOrderedPosition(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            return true;
        }
    }

    private static class GangsterStateFollowingPlayerWithWeaponOut extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
        public GangsterStateFollowingPlayerWithWeaponOut(AbstractPlayer player) {
            super(player);
        }

        boolean shouldFollowPlayer() {
            return true;
        }
    }

    private class GangsterStateInHomePosition extends AbstractPlayer.StateIdle implements AbstractPlayer.StateHasIdleAnimation {

        public GangsterStateInHomePosition(AbstractPlayer player) {
            super(player);
        }

        @Override
        boolean isRunningByDefault() {
            // The gangster runs while its route is a RouteTransactWithCar.
            if (Gangster.this.getRoute3() instanceof RouteTransactWithCar) {
                return true;
            }
            return super.isRunningByDefault();
        }
    }

    /**
     * NOTSTARTED moves to STARTED through beginAmbush, or directly when a companion already
     * exists. STARTED ends as SUCCESSFUL or FAILED. NOTSTARTED can also end as ABORTED. A null
     * field means the gangster has no ambush role.
     */
    public enum AmbushState {
        NOTSTARTED, STARTED, ABORTED, FAILED, SUCCESSFUL
    }

    protected Gangster(DealerSpot spot, Route route, WeaponType weaponType, int emblemId, String emblemTextureName,
            MapInstanceAbstract map) {
        super(spot, route, weaponType, emblemId, emblemTextureName, map);
        this.lastPosition3 = new Position(0, 0);
        this.homeCheckThrottle = new Throttle(2000);
        this.updateThrottle = new Throttle(1000);
        this.knownGangs = new HashSet<>();
        // One StateManagerGangster exists per gangster, so its throttles are shared by all the
        // states it handles.
        this.gangsterStateManager = new StateManagerGangster() {
            private Throttle fireThrottle = new Throttle(200);

            private Throttle ambushThrottle = new Throttle(500);

            private Throttle checkThrottle = new Throttle(500);

            private Throttle announceThrottle = new Throttle(200);

            // This builds a route for this gangster's vehicle that joins route2 ahead of the
            // target vehicle. The intersection search radius is 800. It returns null when there is
            // no intersection or no waypoint further than 256 from the target.
            private Route computeInterceptRoute(VehicleInstance interceptTarget, Route route2) {
                MapInstanceAbstract.RouteIntersection intersection = Gangster.this.getMapInstance().findIntersection(route2,
                        interceptTarget.getCenter(), interceptTarget.getSyncFrame(), 800,
                        new VehicleInstance[]{interceptTarget});

                if (intersection == null) {
                    return null;
                }

                // The route is copied from the intersection's start index to the end. For example,
                // startIndex 3 in a 10-waypoint route keeps waypoints 3 to 9, which is seven
                // entries. The copy is a new ArrayList, so the removals below leave route2
                // unchanged.
                Route interceptRoute = new Route(new ArrayList<Route.WayPoint>(
                        route2.getWaypoints().subList(intersection.startIndex, route2.getWaypoints().size())));

                // This drops leading waypoints that are within 256 of the target vehicle's centre,
                // so the intercept does not start right on top of the target. If every waypoint is
                // that close, the list empties and the method returns null.
                while (!interceptRoute.getWaypoints().isEmpty() && GeometryUtil.distanceBetween(interceptTarget.getCenter(),
                        interceptRoute.getWaypoints().get(0).getPosition()) <= 256) {
                    interceptRoute.getWaypoints().remove(0);
                }

                if (interceptRoute.getWaypoints().isEmpty()) {
                    return null;
                }

                // A new first waypoint is placed 256 from the intersection point, along the angle
                // between the first remaining waypoint and that point. The route is therefore
                // entered at a fixed distance from where the paths cross.
                Position startPosition = GeometryUtil.offsetPosition(intersection.point,
                        GeometryUtil.angleBetween(interceptRoute.getWaypoints().get(0).getPosition(), intersection.point),
                        256.0);
                interceptRoute.getWaypoints().add(0, new Route.WayPoint(startPosition.getRoundedX(), startPosition.getRoundedY()));
                interceptRoute.setPedestrianRouteId(route2.getPedestrianRouteId());
                // The flag is set to FALSE whatever route2's own flag is. The pedestrian route id
                // is carried over unchanged.
                interceptRoute.setPedestrianRouteReversed(Boolean.FALSE);
                return interceptRoute;
            }

            // A new single-waypoint route is set only when the gangster has no route, no
            // waypoints, and its centre differs from the rounded position. Calling this every tick
            // therefore does not keep replacing the route.
            private void setRouteToPosition(Position position) {
                if (Gangster.this.getRoute3() == null && !Gangster.this.hasWayPoints()
                        && (Gangster.this.getCenterX3() != position.getRoundedX()
                        || Gangster.this.getCenterY() != position.getRoundedY())) {
                    // Like the home and homing routes, the waypoint is the position shifted by the
                    // bounding box minimum. For example, position (400, 300) with minimum (10, 20)
                    // gives (410, 320).
                    Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX()
                            + Gangster.this.getBoundingBox2().getMinX2(),
                            position.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
                    Gangster.this.setRoute2(route);
                }
            }

            // Callers must check for STARTED first, because any other state throws
            // IllegalStateException. The method can move the state to SUCCESSFUL in two ways.
            private void checkAmbushSuccess() {
                AmbushState current = Gangster.this.ambushState;
                AmbushState expected = AmbushState.STARTED;
                if (!current.equals(expected)) {
                    throw new IllegalStateException(new String(new char[]{'A', (char) (int) Math.abs(109.0F),
                            (char) Math.abs(98), (char) Math.abs(117), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(104), (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                            (char) Math.abs(116), 'a', (char) (int) Math.abs(116L), (char) Math.abs(101),
                            (char) (int) Math.abs(32.0), (char) Math.abs(119), (char) (int) Math.abs(97L),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                            (char) Math.abs(101), (char) (int) Math.abs(120L), (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116.0), 'e', 'd',
                            (char) Math.abs(44), ' ', 'w', (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(32L)})
                            + String.valueOf(Gangster.this.ambushState) + new String(new char[]{(char) (int) Math.abs(44.0),
                            (char) (int) Math.abs(32.0), 'e', (char) Math.abs(120), (char) (int) Math.abs(112L), 'e',
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                            (char) (int) Math.abs(100L), ' '}) + expected);
                }
                // With reinforcements, and at most once per checkThrottle period, each nearby
                // gangster around the human player is examined. The ambush succeeds when one of
                // them has died with this gangster, or a label in this gangster's group, as its
                // killer. That gangster is then notified.
                if (Gangster.this.ambushTarget.isWithReinforcements() && checkThrottle.isElapsed()) {
                    for (Gangster gangster : Gangster.this.mapQuery4.findNearbyGangsters(Gangster.this.humanPlayer)) {
                        if (gangster.isDead() && Gangster.this.equals(gangster.getKiller())
                                || Gangster.this.getState() != null && Gangster.this.getState().containsLabel(gangster.getKiller())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(114L), (char) Math.abs(103), (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(116.0), '\'', 's', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(108.0), (char) Math.abs(100), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) Math.abs(32), 'i',
                                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'd',
                                    (char) (int) Math.abs(101.0), 'a', (char) Math.abs(100),
                                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) Math.abs(109),
                                    (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(107.0F),
                                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F), 'm', 'u',
                                    (char) (int) Math.abs(114.0), 'd', (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                                    (char) Math.abs(109), 'b', (char) (int) Math.abs(117.0F), 's', (char) Math.abs(104),
                                    ' ', (char) (int) Math.abs(97L), 's', ' ', (char) (int) Math.abs(115.0F),
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(99.0), (char) Math.abs(99),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(115.0F), (char) Math.abs(44), (char) Math.abs(32), 'w',
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(109), (char) Math.abs(101),
                                    (char) Math.abs(32), (char) (int) Math.abs(114.0F), 'o',
                                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(101.0)}));
                            Gangster.this.ambushState = AmbushState.SUCCESSFUL;
                            gangster.notifyAmbushSuccess();
                        }
                    }
                } else if (Gangster.this.humanPlayer.isDead() && Gangster.this.getCompanions().isEmpty()) {
                    Log.debug(new String(new char[]{'A', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F),
                            ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(114L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(105), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F), 'e', (char) Math.abs(97),
                            (char) Math.abs(100), (char) (int) Math.abs(32.0F), 'a', 'n', (char) (int) Math.abs(100L),
                            ' ', 'f', (char) (int) Math.abs(105L), (char) Math.abs(103), (char) (int) Math.abs(104.0F),
                            (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'i', 's', (char) Math.abs(32),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(114L), (char) Math.abs(44), ' ', (char) (int) Math.abs(109.0),
                            (char) (int) Math.abs(97.0), (char) Math.abs(114), (char) (int) Math.abs(107L), 'i',
                            (char) Math.abs(110), 'g', (char) (int) Math.abs(32L), (char) Math.abs(106),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) Math.abs(107),
                            (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32L), (char) Math.abs(97), (char) (int) Math.abs(109L), 'b', 'u',
                            (char) (int) Math.abs(115L), 'h', (char) (int) Math.abs(32.0F), 'a',
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), 's', 'u', (char) Math.abs(99),
                            (char) (int) Math.abs(99.0), 'e', (char) Math.abs(115), (char) (int) Math.abs(115.0), ',',
                            ' ', (char) (int) Math.abs(119L), 'i', (char) Math.abs(108), (char) (int) Math.abs(108.0F),
                            ' ', (char) (int) Math.abs(114.0F), 'e', (char) Math.abs(115),
                            (char) (int) Math.abs(117.0F), (char) (int) Math.abs(109L), (char) Math.abs(101),
                            (char) Math.abs(32), 'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't',
                            (char) (int) Math.abs(101.0F)}));
                    // The state is set to SUCCESSFUL before runAmbush is called.
                    Gangster.this.ambushState = AmbushState.SUCCESSFUL;
                    Gangster.this.runAmbush();
                }
            }

            // Callers must check for NOTSTARTED first, because any other state throws. This
            // gangster and every member of its group join the human player's transaction before
            // the companion check.
            private void beginAmbush() {
                if (!Gangster.this.ambushState.equals(AmbushState.NOTSTARTED)) {
                    char[] message = {(char) (int) Math.abs(65.0), 'm', (char) (int) Math.abs(98L), 'u',
                            (char) Math.abs(115), (char) Math.abs(104), ' ', 'w', (char) (int) Math.abs(97.0), 's', ' ',
                            (char) (int) Math.abs(110.0F), (char) Math.abs(111), (char) (int) Math.abs(116L), ' ',
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                            (char) Math.abs(101), 'x', (char) (int) Math.abs(112L), 'e', 'c', 't',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ',
                            (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(44.0F),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(58L), ' '};
                    String text = new String(message) + String.valueOf(Gangster.this.ambushState);
                    throw new IllegalStateException(text);
                }

                Gangster.this.joinTransaction(Gangster.this.humanPlayer);

                if (Gangster.this.getState() != null) {
                    for (AbstractPlayer player : Gangster.this.getState().getMembers()) {
                        player.joinTransaction(Gangster.this.humanPlayer);
                    }
                }

                // STARTED is set only if joining the transaction produced a companion for the
                // human player. Otherwise the state stays NOTSTARTED and a warning is logged, so
                // the next tick that reaches a caller tries again.
                if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) != null) {
                    Gangster.this.ambushState = AmbushState.STARTED;

                    // Without an enemy gang instance, the generic greetings are used instead of a
                    // gang-specific line.
                    String[] utterances = Gangster.this.getEnemyGangInstance() == null ? Utterances.GREETINGS
                            : new String[]{Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
                            Gangster.this.buildLabelText(), false)};
                    MapScreen.getInstance().sendMessage(Gangster.this.speak(utterances));
                } else {
                    char[] message = {'F', (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101.0), (char) Math.abs(103), 'i', 's', (char) (int) Math.abs(116.0),
                            (char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                            (char) Math.abs(102), 'i', 'g', (char) Math.abs(104), 't', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(119L), (char) (int) Math.abs(105.0F), 't', 'h', ' ',
                            (char) Math.abs(97), (char) (int) Math.abs(109.0F), (char) Math.abs(98), 'u',
                            (char) Math.abs(115), 'h', (char) (int) Math.abs(32.0F), 't', 'a',
                            (char) (int) Math.abs(114.0F), (char) Math.abs(103), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(116.0F)};
                    Log.warn(new String(message));
                }
            }

            // With stationary set, the destination is the gangster's own centre, which produces a
            // two-point route that does not move. Otherwise the offset is the distance to the
            // human player minus 150: at 400 away it is 250, and under 150 it becomes negative.
            private void routeToAmbushTarget(boolean stationary) {
                Log.debug(new String(new char[]{(char) Math.abs(83), 'e', (char) (int) Math.abs(116L), 't', 'i',
                        (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) (int) Math.abs(102.0),
                        (char) Math.abs(111), (char) Math.abs(111), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                        (char) (int) Math.abs(97.0), 'm', (char) Math.abs(98), 'u', 's', (char) Math.abs(104),
                        (char) Math.abs(32), (char) Math.abs(114), 'o', (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101L), ' ', (char) Math.abs(116),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0), 'a', 'r',
                        (char) (int) Math.abs(100.0), (char) Math.abs(115), ' ', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(103.0), 'e',
                        (char) (int) Math.abs(116.0F)}));
                Position position = stationary ? new Position(Gangster.this.getCenterPosition())
                        : GeometryUtil.offsetPosition(Gangster.this.getCenterPosition(),
                        GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition(), Gangster.this.getCenterPosition()),
                        GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                Gangster.this.humanPlayer.getCenterPosition()) - 150);
                Route route2 = new AmbushRoute(Arrays.asList(new Route.WayPoint[]{
                        new Route.WayPoint(Gangster.this.getCenterPosition()), new Route.WayPoint(position)}));
                // On arrival the gangster starts drawing, but only if it is neither armed nor
                // already drawing. A drawing state in progress is not restarted.
                route2.setCompletionCallback(new Callback() {
                    @Override
                    public void perform() {
                        if (!Gangster.this.isArmed() && !Gangster.this.isDrawing()) {
                            Gangster.this.transitionTo(
                                    (AbstractPlayer.CharacterState) Gangster.this.createStateDrawing(Gangster.this.humanPlayer, false));
                        }
                    }
                });
                Gangster.this.setRoute2(route2);
            }

            // This returns null when no intercept route exists. The caller then keeps its current
            // state and retries on a later tick.
            private VehicleRouteDriver boardAmbushVehicle(VehicleInstance interceptTarget) {
                Route interceptRoute = computeInterceptRoute(interceptTarget, Gangster.this.getCurrentRoute());
                if (interceptRoute == null) {
                    Log.info(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) (int) Math.abs(117.0),
                            (char) (int) Math.abs(108.0F), 'd', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0),
                            (char) Math.abs(110), 'd', ' ', 'r', (char) Math.abs(111), (char) (int) Math.abs(117.0F),
                            (char) (int) Math.abs(116.0F), (char) Math.abs(101), ' ', (char) (int) Math.abs(116.0), 'o',
                            ' ', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) Math.abs(117),
                            'm', 'e', ' ', (char) Math.abs(112), 'e', (char) Math.abs(100), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'r',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), ' ',
                            'v', (char) Math.abs(101), 'h', (char) Math.abs(105), 'c', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), 'f',
                            (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) (int) Math.abs(114L),
                            (char) Math.abs(32), (char) Math.abs(97), 'm', 'b', 'u', (char) Math.abs(115), 'h',
                            (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(115.0F), 't', (char) Math.abs(97),
                            (char) (int) Math.abs(121L), (char) (int) Math.abs(105.0F), 'n', 'g', (char) Math.abs(32),
                            (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(32.0F),
                            (char) Math.abs(112), (char) Math.abs(108), 'a', (char) (int) Math.abs(99.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'a', 'n',
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0F),
                            'a', 'i', (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
                            (char) Math.abs(103), (char) (int) Math.abs(32.0), 't', (char) Math.abs(111),
                            (char) Math.abs(32), 'b', 'e', (char) Math.abs(32), (char) (int) Math.abs(104L),
                            (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(118.0),
                            (char) (int) Math.abs(101.0F), 's', 't', (char) Math.abs(101),
                            (char) (int) Math.abs(100.0F)}));
                    return null;
                }
                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0), 's',
                        (char) (int) Math.abs(117L), (char) (int) Math.abs(109L), 'i', 'n', 'g',
                        (char) (int) Math.abs(32L), 'o', (char) Math.abs(114), 'i', (char) Math.abs(103),
                        (char) Math.abs(105), (char) (int) Math.abs(110.0), (char) (int) Math.abs(97L),
                        (char) Math.abs(108), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(115L), 't',
                        (char) (int) Math.abs(114.0F), 'i', 'a', 'n', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(32L), 'a',
                        (char) (int) Math.abs(102.0), 't', (char) (int) Math.abs(101L), 'r', (char) Math.abs(32),
                        (char) (int) Math.abs(97.0F), 'm', 'b', (char) (int) Math.abs(117.0F),
                        (char) (int) Math.abs(115.0), 'h', (char) Math.abs(32), 'a', (char) Math.abs(116),
                        (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(105L),
                        (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(91.0F)}) + String.valueOf(interceptRoute.getWaypoints().get(0))
                        + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(40.0), 'c', (char) Math.abs(117), (char) Math.abs(114),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 't',
                        ' ', (char) Math.abs(97), 'n', 'c', (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0),
                        'r', ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 's', 'i',
                        (char) (int) Math.abs(116.0), 'i', 'o', 'n', (char) (int) Math.abs(32.0), '=',
                        (char) (int) Math.abs(32.0F)}) + interceptTarget.getCenter()
                        + new String(new char[]{(char) (int) Math.abs(41L)}));
                // The engine stops and the sound switches to the vehicle track right away. After a
                // 250 delay, the current track is set again.
                Gangster.this.getVehicle2().stopEngine();
                PrivabexEngineCoreLoader.getEngineRoot().getSoundManager().setCurrentTrack(SoundManager.VEHICLE_TRACK);
                PrivabexEngineCoreLoader.getEngineRoot().createSplashCallback(new GameLoop.LoopTask() {
                    @Override
                    public void run(GameLoop loop) {
                        PrivabexEngineCoreLoader.getEngineRoot().getSoundManager()
                                .setCurrentTrack(PrivabexEngineCoreLoader.getEngineRoot().getSoundManager().getCurrentTrack());
                    }
                }).setDelay(250);
                return new VehicleRouteDriver(Gangster.this, Gangster.this.getVehicle2(), interceptRoute);
            }

            // This homes in on the character's target position. A rounded x of 0 or less means no
            // target; line 519 clears a target by setting it to (0, 0). It runs only for
            // non-aggressive gangsters outside a multiplayer session, or while a session is
            // pending, and at most once per actionThrottle period of 1500.
            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AI.AIStateFollowingPedestrianRoute foundState) {
                if (overlay != null) {
                    return getTransition(overlay, GangsterStateFollowingPlayerHolstered.class);
                }
                Position targetPosition = Gangster.this.getCharacter().getTargetPosition();
                if (targetPosition.getRoundedX() > 0 && !Gangster.this.isAggressive()
                        && (MultiplayerManager.getInstance().getSession() == null
                        || MultiplayerManager.getInstance().getPendingSession() != null)
                        && Gangster.this.actionThrottle.isElapsed()) {
                    // A route that does not pass through homePoint is treated as having overshot
                    // the position. This triggers homing even when the gangster is farther than
                    // 150 away.
                    boolean ambushDetected = Gangster.this.isRouteActive()
                            && !Gangster.this.getRoute3().getWaypoints().contains(Gangster.this.homePoint);
                    if (ambushDetected || GeometryUtil.distance(Gangster.this.getX(), Gangster.this.getY(),
                            targetPosition.getRoundedX(), targetPosition.getRoundedY()) < 150) {
                        Log.debug(new StringBuilder()
                                .append(new String(new char[]{(char) (int) Math.abs(73.0), 'n', ' ',
                                (char) (int) Math.abs(118.0), 'i', (char) (int) Math.abs(99.0F),
                                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121.0F), ' ', 'o',
                                (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0), 't', 'a',
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(103.0), 'e',
                                (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(112L), (char) Math.abs(111),
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(104L),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) Math.abs(32),
                                (char) (int) Math.abs(105L), 'n', 't', 'o', (char) (int) Math.abs(32.0F), 's',
                                (char) Math.abs(112), 'o', (char) Math.abs(116)}))
                                .append(ambushDetected
                                ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(40L),
                                (char) (int) Math.abs(111.0), 'v', 'e', 'r', (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(116.0F), ' ',
                                (char) Math.abs(116), 'h', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                (char) Math.abs(112), 'o', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(111.0F), 'n', ')'}) : new String(new char[0])).toString());
                        // HomingRoute ignores obstacles, so homing cannot get stuck on map
                        // geometry.
                        Route route = new HomingRoute(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(
                                targetPosition.getRoundedX() + Gangster.this.getBoundingBox2().getMinX2(),
                                targetPosition.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
                        // On arrival the gangster records the time, turns to the target
                        // orientation and alerts nearby gangsters.
                        route.setCompletionCallback(new Callback() {
                            @Override
                            public void perform() {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F),
                                        'a', (char) (int) Math.abs(99.0F), (char) Math.abs(104),
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(100),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0), 'g', ' ',
                                        (char) (int) Math.abs(115L), 'p', 'o', (char) (int) Math.abs(116L), ' ',
                                        (char) Math.abs(91)}) + String.valueOf(targetPosition)
                                        + new String(new char[]{(char) (int) Math.abs(93L), ',', ' ',
                                        (char) (int) Math.abs(91L)}) + Gangster.this
                                        + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                                Gangster.this.ambushStartMillis = System.currentTimeMillis();
                                Gangster.this.turnTo(Gangster.this.getCharacter().getTargetOrientation());
                                Gangster.this.alertNearbyGangsters();
                            }
                        });
                        Gangster.this.setRoute2(route);
                        boolean ambushSpeech = false;
                        // This gangster never matches the test below, because this branch needs it
                        // to be non-aggressive. Nearby aggressive non-leaders with an anchor and
                        // no gang instance, within 200 of the target, lose their own target. They
                        // are set to follow, and a greeting is sent once if any of them matched.
                        for (AI ai : MapScreen.getInstance().getMap().getAllPlayers()) {
                            if (!(ai instanceof Gangster)) {
                                continue;
                            }
                            Gangster gangster = (Gangster) ai;
                            if (gangster.getAnchorPosition() != null && gangster.isAggressive() && !gangster.isLeaderGangster()
                                    && gangster.getEnemyGangInstance() == null
                                    && GeometryUtil.distance(targetPosition.getRoundedX(), targetPosition.getRoundedY(),
                                    gangster.getX(), gangster.getY()) < 200) {
                                gangster.getCharacter().setTargetPosition(new Position(0, 0));
                                gangster.ambushStartMillis = 0L;
                                gangster.followRequested = true;
                                ambushSpeech = true;
                            }
                        }
                        if (ambushSpeech) {
                            MapScreen.getInstance().sendMessage(Gangster.this.speak(Utterances.GREETINGS));
                        }
                        return new GangsterStateInHomePosition(foundState.character);
                    }
                }
                // The pause is applied on every tick that gets past the homing branch while
                // ambushStarted is set.
                if (Gangster.this.ambushStarted) {
                    Gangster.this.setPaused(true);
                }
                // The enemies list is reused. It is cleared before collecting so targets from
                // earlier ticks do not carry over.
                if (Gangster.this.isWithinGangZone() && !Gangster.this.isPanicked()) {
                    Gangster.this.enemies.clear();
                    Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
                    Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
                            Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay, AI.AIStatePanicked foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateDeadDyingComplete foundState) {
                // This only matters for gangsters with an ambush role. With no group, or a
                // defeated group, the ambush fails. runAmbush runs once the gang is no longer
                // active.
                if (Gangster.this.ambushState != null) {
                    if (Gangster.this.getState() == null || Gangster.this.getState().isDefeated()) {
                        Log.debug(new String(new char[]{'A', 'm', 'b', (char) (int) Math.abs(117L), (char) Math.abs(115),
                                (char) (int) Math.abs(104.0), (char) Math.abs(32), (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(114.0), 'o', 'u', (char) (int) Math.abs(112L), ' ',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) Math.abs(101), ' ',
                                'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0), (char) Math.abs(32),
                                (char) Math.abs(100), 'e', 'a', 'd', (char) (int) Math.abs(44.0),
                                (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(97L), 'i',
                                (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), ' ',
                                (char) (int) Math.abs(97L), (char) Math.abs(109), (char) Math.abs(98),
                                (char) Math.abs(117), (char) (int) Math.abs(115L), (char) (int) Math.abs(104.0F)}));
                        Gangster.this.ambushState = AmbushState.FAILED;
                    }
                    if (!Gangster.this.isGangActive()) {
                        Gangster.this.runAmbush();
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateDeadFalling foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateDrawingInVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateDrawingNoVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateDriving foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateHitByVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateHolsteringInVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateHolsteringNoVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateIdle foundState) {
                // This compares the exact class, so subclasses of StateIdle such as
                // GangsterStateInHomePosition are not replaced here; they are handled by their own
                // overloads. Branch order decides the role. First come leaders with an anchor and
                // aggressive non-leaders, then leaders without an anchor, then the ambush logic
                // for non-aggressive non-leaders.
                if (overlay == null && foundState.getClass().equals(AbstractPlayer.StateIdle.class)) {
                    if (Gangster.this.isLeaderGangster() && Gangster.this.getAnchorPosition() != null
                            || !Gangster.this.isLeaderGangster() && Gangster.this.isAggressive()) {
                        return new GangsterStateInHomePosition(foundState.character);
                    }
                    if (Gangster.this.isLeaderGangster() && Gangster.this.getAnchorPosition() == null) {
                        if (Gangster.this.orderedPosition != null) {
                            return new GangsterStateSoldierPositionedHolstered(foundState.character);
                        }
                        return new GangsterStateFollowingPlayerHolstered(foundState.character);
                    }
                    // For a non-aggressive non-leader, a null or finished ambush state sends it
                    // back to its pedestrian route.
                    if (!Gangster.this.isLeaderGangster() && !Gangster.this.isAggressive()) {
                        if (Gangster.this.ambushState == null || Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
                                || Gangster.this.ambushState.equals(AmbushState.FAILED)
                                || Gangster.this.ambushState.equals(AmbushState.ABORTED)) {
                            return new AI.AIStateFollowingPedestrianRoute(foundState.character);
                        }
                        AmbushState current = Gangster.this.ambushState;
                        AmbushState notStarted = AmbushState.NOTSTARTED;
                        if (current.equals(notStarted)) {
                            Route route2 = Gangster.this.getRoute3();
                            if (route2 == null) {
                                // With no route yet, the gangster starts moving toward the target
                                // only when it is closer than one viewport width.
                                if (GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                        Gangster.this.humanPlayer.getCenterPosition())
                                        < MapScreen.getInstance().getHud().getViewport().getWidth()) {
                                    routeToAmbushTarget(false);
                                }
                            } else if (fireThrottle.isElapsed()) {
                                if (GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                        Gangster.this.humanPlayer.getCenterPosition()) <= 150) {
                                    Log.debug(new String(new char[]{'C', (char) (int) Math.abs(108L),
                                            (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(101.0),
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(110.0F), 'o', 'u', (char) Math.abs(103),
                                            (char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(116.0), 'o',
                                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(97L), 'r', 'g', (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(116L), ' ', 'w', (char) (int) Math.abs(104.0F),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0F),
                                            (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                                            (char) (int) Math.abs(102L), (char) Math.abs(111), 'l', 'l', 'o',
                                            (char) Math.abs(119), (char) (int) Math.abs(105.0),
                                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ',
                                            (char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(98.0F),
                                            (char) (int) Math.abs(117L), (char) Math.abs(115), (char) Math.abs(104),
                                            ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L),
                                            (char) Math.abs(117), (char) Math.abs(116), 'e',
                                            (char) (int) Math.abs(44.0F), ' ', (char) Math.abs(115), 'e', 't',
                                            (char) (int) Math.abs(116.0F), (char) Math.abs(105),
                                            (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
                                            (char) (int) Math.abs(100.0F), (char) Math.abs(101), 's',
                                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                                            (char) Math.abs(110), 'a', (char) (int) Math.abs(116.0), 'i', 'o', 'n',
                                            (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111L),
                                            (char) Math.abs(32), 'c', (char) (int) Math.abs(117.0),
                                            (char) (int) Math.abs(114L), 'r', (char) (int) Math.abs(101.0), 'n',
                                            (char) Math.abs(116), (char) (int) Math.abs(32L),
                                            (char) (int) Math.abs(112L), (char) (int) Math.abs(111.0),
                                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F),
                                            (char) (int) Math.abs(116L), 'i', 'o', (char) Math.abs(110)}));
                                    routeToAmbushTarget(true);
                                } else if (route2.getWaypoints().isEmpty() || GeometryUtil.distanceBetween(
                                        route2.getEndWaypoint().getPosition(), Gangster.this.humanPlayer.getCenterPosition()) > 225.0) {
                                    routeToAmbushTarget(false);
                                }
                            }
                        }
                        // The ambush is abandoned when the gangster is still NOTSTARTED, not on an
                        // AmbushRoute, and more than 180 from the human player. No group member
                        // may be on an AmbushRoute or have companions.
                        if (Gangster.this.ambushState.equals(notStarted) && !(Gangster.this.getRoute3() instanceof AmbushRoute)
                                && GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                Gangster.this.humanPlayer.getCenterPosition()) > 180.0) {
                            boolean notified = false;
                            if (Gangster.this.getState() != null) {
                                for (AbstractPlayer member : Gangster.this.getState().getMembers()) {
                                    if (member.getRoute3() instanceof AmbushRoute || !member.getCompanions().isEmpty()) {
                                        notified = true;
                                        break;
                                    }
                                }
                            }
                            if (!notified) {
                                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(98.0),
                                        (char) Math.abs(111), 'r', (char) (int) Math.abs(116L), 'i',
                                        (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(98L),
                                        (char) (int) Math.abs(117.0F), 's', 'h', ',', (char) (int) Math.abs(32.0F),
                                        (char) Math.abs(115), 't', (char) (int) Math.abs(97L), (char) Math.abs(116),
                                        'e', ' ', 'w', (char) Math.abs(97), (char) (int) Math.abs(115.0F),
                                        (char) Math.abs(32)}) + String.valueOf(Gangster.this.ambushState));
                                Gangster.this.ambushState = AmbushState.ABORTED;
                            }
                        }
                        // A started ambush fails when this gangster has neither a group nor
                        // companions, or when its group is no longer active.
                        if (Gangster.this.ambushState.equals(AmbushState.STARTED) && (Gangster.this.getState() == null
                                && Gangster.this.getCompanions().isEmpty()
                                || Gangster.this.getState() != null && !Gangster.this.getState().isActive())) {
                            Log.debug(new String(new char[]{(char) Math.abs(65), 'm', (char) (int) Math.abs(98.0),
                                    (char) Math.abs(117), 's', (char) Math.abs(104), ' ', (char) Math.abs(116),
                                    (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) Math.abs(103), 'e',
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(105.0F), 's', ' ', 'u', (char) (int) Math.abs(110L), 'a',
                                    (char) Math.abs(118), 'a', (char) (int) Math.abs(105L), 'l', 'a',
                                    (char) Math.abs(98), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'd',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'i', 'g',
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(116.0), 'i',
                                    (char) (int) Math.abs(110.0F), (char) Math.abs(103), (char) (int) Math.abs(32L),
                                    (char) Math.abs(105), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
                                    (char) Math.abs(111), 'v', 'e', (char) Math.abs(114), (char) (int) Math.abs(44.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(109.0F), 'a', 'r', 'k',
                                    (char) (int) Math.abs(105.0), 'n', (char) Math.abs(103),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 'm', 'b',
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(115), (char) Math.abs(104),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), 's',
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(108.0F), 'e', 'd', ' ', (char) Math.abs(97),
                                    (char) (int) Math.abs(110.0), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(115L),
                                    (char) Math.abs(117), 'm', (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), (char) Math.abs(32),
                                    (char) Math.abs(114), (char) (int) Math.abs(111L), 'u', 't',
                                    (char) (int) Math.abs(101.0F)}));
                            Gangster.this.ambushState = AmbushState.FAILED;
                        }
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateIdleInVehicle foundState) {
                if (overlay != null) {
                    return getTransition(overlay, AbstractPlayer.StateDrawingInVehicle.class);
                }
                if (Gangster.this.isLeaderGangster()) {
                    // Thanks to short-circuiting, assignSeat is attempted only when the leader is
                    // not already in FRONT_RIGHT and announceThrottle has elapsed. That keeps its
                    // side effect, taking a seat, to at most one try per throttle period.
                    if ((Gangster.this.getMapInstance().getHumanPlayer().isArmed()
                            || Gangster.this.getMapInstance().getHumanPlayer().isDrawing())
                            && foundState.vehicle.equals(Gangster.this.getMapInstance().getHumanPlayer().getVehicle2())
                            && (SeatPosition.FRONT_RIGHT.equals(foundState.seat)
                            || announceThrottle.isElapsed() && foundState.vehicle.assignSeat(Gangster.this, null))) {
                        // A requested attack is used once and then cleared, so the same request
                        // does not trigger drawing again.
                        AbstractPlayer attackRequested = foundState.attackRequested;
                        if (attackRequested != null) {
                            AbstractPlayer.IStateDrawing drawing = Gangster.this.createStateDrawing(attackRequested, false);
                            foundState.attackRequested = null;
                            return (AbstractPlayer.CharacterState) drawing;
                        }
                        AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
                        if (drawing != null) {
                            return (AbstractPlayer.CharacterState) drawing;
                        }
                        // Every nearby threat that has a companion is queued as a pending target.
                        // The list is cleared first because it is shared between ticks.
                        Gangster.this.enemies.clear();
                        Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
                        for (AbstractPlayer enemy : Gangster.this.enemies) {
                            if (Gangster.this.findCompanionFor(enemy) != null) {
                                Gangster.this.addPendingTarget(enemy);
                            }
                        }
                        // Adding a null pending target is done only from the BACK_LEFT seat, while
                        // the player is not executing.
                        if (Gangster.this.isTargetingGangster() && SeatPosition.BACK_LEFT.equals(foundState.seat)
                                && !MapScreen.getInstance().getPlayer().isExecuting()) {
                            Gangster.this.addPendingTarget(null);
                        }
                    }
                    // A passenger leader leaves the vehicle when the worker player is in a
                    // different vehicle and not on the way into one. It takes an armed idle state
                    // when the worker is armed.
                    if (!foundState.driver && !foundState.vehicle.equals(Gangster.this.getWorkerPlayer().getVehicle2())
                            && !(Gangster.this.getWorkerPlayer().getRoute3() instanceof AbstractPlayer.EnterVehicleRoute)) {
                        Log.debug(new String(new char[]{(char) Math.abs(87), (char) Math.abs(111),
                                (char) (int) Math.abs(114.0), (char) Math.abs(107), (char) Math.abs(101), 'r',
                                (char) Math.abs(39), 's', (char) (int) Math.abs(32.0), 'b', 'o', 's',
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(105.0F), 's', ' ', (char) Math.abs(110),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) Math.abs(32), 'i', 'n',
                                ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0), ' ',
                                (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L), 'i',
                                (char) Math.abs(99), (char) Math.abs(108), (char) Math.abs(101), ',',
                                (char) Math.abs(32), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(120L),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(116), 'i', (char) Math.abs(110),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), (char) (int) Math.abs(118L),
                                (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105), 'c', (char) Math.abs(108),
                                (char) (int) Math.abs(101.0F)}));
                        return Gangster.this.createIdleAfterVehicleExit(null, Gangster.this.getWorkerPlayer().isArmed());
                    }
                } else {
                    // A pending target for a non-leader takes priority over the ambush checks
                    // below.
                    AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
                    if (drawing != null) {
                        return (AbstractPlayer.CharacterState) drawing;
                    }
                    if (Gangster.this.ambushState != null) {
                        AmbushState current = Gangster.this.ambushState;
                        AmbushState started = AmbushState.STARTED;
                        if (current.equals(started)) {
                            checkAmbushSuccess();
                            if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                                String[] utterances = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
                                        Gangster.this.buildLabelText(), false)};
                                MapScreen.getInstance().sendMessage(Gangster.this.speak(utterances));
                            } else if (Gangster.this.ambushState.equals(started) && Gangster.this.getState() == null
                                    && Gangster.this.getCompanions().isEmpty()
                                    || Gangster.this.getState() != null && !Gangster.this.getState().isActive()) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(109.0),
                                        (char) Math.abs(98), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115L),
                                        'h', ' ', 't', (char) (int) Math.abs(97.0), (char) Math.abs(114),
                                        (char) Math.abs(103), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), ' ',
                                        (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0F),
                                        (char) (int) Math.abs(97.0F), 'v', (char) Math.abs(97), (char) Math.abs(105),
                                        (char) Math.abs(108), (char) (int) Math.abs(97.0F), 'b', (char) Math.abs(108),
                                        (char) Math.abs(101), (char) (int) Math.abs(32L), 'a',
                                        (char) (int) Math.abs(110L), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(103), (char) (int) Math.abs(104.0F), 't', 'i', 'n',
                                        (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                                        'v', (char) (int) Math.abs(101L), 'r', (char) Math.abs(44),
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(109), (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0),
                                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(109.0), 'b', 'u', 's', (char) Math.abs(104),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'f',
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(105L), 'l', 'e',
                                        (char) (int) Math.abs(100.0), ' ', (char) Math.abs(97),
                                        (char) (int) Math.abs(110.0F), (char) Math.abs(100),
                                        (char) (int) Math.abs(32.0), 'r', (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(117.0), (char) Math.abs(109),
                                        (char) Math.abs(105), 'n', (char) Math.abs(103), (char) (int) Math.abs(32.0),
                                        (char) Math.abs(118), (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0),
                                        (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(108),
                                        (char) (int) Math.abs(101.0), ' ', (char) Math.abs(114), 'o',
                                        (char) Math.abs(117), (char) (int) Math.abs(116.0F),
                                        (char) (int) Math.abs(101L)}));
                                Gangster.this.ambushState = AmbushState.FAILED;
                            }
                        }
                        // A driver already in VehicleRouteDriver is skipped, so a finished ambush
                        // does not rebuild the intercept route every tick.
                        if ((Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
                                || Gangster.this.ambushState.equals(AmbushState.FAILED))
                                && !(foundState instanceof VehicleRouteDriver)) {
                            VehicleRouteDriver driverState = boardAmbushVehicle(foundState.vehicle);
                            if (driverState != null) {
                                return driverState;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateIdleWithWeaponInVehicle foundState) {
                if (overlay == null) {
                    // When the worker player has left on foot with a weapon out, this gangster
                    // leaves the vehicle armed.
                    if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().getVehicle2() == null
                            && Gangster.this.getWorkerPlayer().isArmed()) {
                        Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(111.0F), 'l', 'd', 'i',
                                (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(101), 'x',
                                (char) Math.abs(105), (char) (int) Math.abs(116.0), (char) Math.abs(105),
                                (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(118),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0), 'i',
                                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
                                ' ', 'a', (char) Math.abs(110), 'd', (char) Math.abs(32), (char) Math.abs(105),
                                (char) Math.abs(110), 's', 't', 'a', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(100.0F), 'r', 'a',
                                (char) (int) Math.abs(119L), (char) (int) Math.abs(105L), (char) Math.abs(110),
                                (char) Math.abs(103), ',', (char) (int) Math.abs(32.0), 'f', 'o',
                                (char) (int) Math.abs(108L), (char) Math.abs(108), (char) Math.abs(111),
                                (char) Math.abs(119), (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), ' ',
                                (char) (int) Math.abs(112.0F), 'l', 'a', 'y', (char) Math.abs(101),
                                (char) (int) Math.abs(114.0)}));
                        return Gangster.this.createIdleAfterVehicleExit(null, true);
                    }
                    if (Gangster.this.ambushState != null) {
                        // An ambush starts only when the human player has no companion yet.
                        // Otherwise the state stays NOTSTARTED here.
                        if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED) && Gangster.this.humanPlayer != null) {
                            if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) == null) {
                                beginAmbush();
                            }
                        }
                        AmbushState current = Gangster.this.ambushState;
                        AmbushState started = AmbushState.STARTED;
                        if (current.equals(started)) {
                            checkAmbushSuccess();
                            if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                                String[] utterances = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
                                        Gangster.this.buildLabelText(), false)};
                                MapScreen.getInstance().sendMessage(Gangster.this.speak(utterances));
                            }
                            // A started ambush fails when companions remain, the human player is
                            // alive, and getCharacterHeight is below a third of the view range.
                            // For example, a view range of 300 gives a limit of 100.
                            if (Gangster.this.ambushState.equals(started) && !Gangster.this.getCompanions().isEmpty()
                                    && !Gangster.this.humanPlayer.isDead()
                                    && Gangster.this.getCharacterHeight() < Gangster.this.getViewRange() / 3) {
                                Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(109.0F), 'b', 'u',
                                        's', (char) (int) Math.abs(104L), ' ', (char) (int) Math.abs(118.0), 'e',
                                        (char) (int) Math.abs(104L), (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(101L), (char) Math.abs(32), 'h',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0),
                                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(116.0F),
                                        (char) Math.abs(104), (char) Math.abs(32), (char) (int) Math.abs(108.0F),
                                        (char) (int) Math.abs(111L), (char) Math.abs(119), (char) (int) Math.abs(44.0),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(109L), 'a',
                                        (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(105.0), 'n',
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(97.0F), 'm', 'b', (char) (int) Math.abs(117.0F), 's',
                                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(97.0), (char) Math.abs(115), (char) (int) Math.abs(32L),
                                        'f', (char) (int) Math.abs(97.0F), 'i', (char) (int) Math.abs(108L),
                                        (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) Math.abs(44),
                                        (char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101L),
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(117.0F), 'm',
                                        (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                                        ' ', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L), 'c', 'l', 'e',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(111.0F), 'u', 't', 'e'}));
                                Gangster.this.ambushState = AmbushState.FAILED;
                                Gangster.this.runAmbush();
                            }
                        }
                        // A finished ambush, successful or failed, sends the vehicle back onto its
                        // route through boardAmbushVehicle.
                        if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
                                || Gangster.this.ambushState.equals(AmbushState.FAILED)) {
                            VehicleRouteDriver driverState = boardAmbushVehicle(foundState.vehicle);
                            if (driverState != null) {
                                return driverState;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateIdleWithWeaponNoVehicle foundState) {
                if (overlay == null) {
                    if (Gangster.this.isLeaderGangster()) {
                        // The exact-class check lets the follow and positioned subclasses keep
                        // their own handling.
                        if (foundState.getClass().equals(AbstractPlayer.StateIdleWithWeaponNoVehicle.class)) {
                            if (Gangster.this.orderedPosition != null) {
                                return new GangsterStateSoldierPositionedWeaponOut(foundState.character);
                            }
                            return new GangsterStateFollowingPlayerWithWeaponOut(foundState.character);
                        }
                    } else if (Gangster.this.ambushState != null) {
                        // On foot the ambush can go straight to STARTED when a companion already
                        // exists. Otherwise beginAmbush tries to create one.
                        if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED)) {
                            if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) == null) {
                                beginAmbush();
                            } else {
                                Gangster.this.ambushState = AmbushState.STARTED;
                            }
                        }
                        if (Gangster.this.ambushState.equals(AmbushState.STARTED)) {
                            checkAmbushSuccess();
                        }
                        // ABORTED is not handled on foot and leaves the state unchanged.
                        if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
                                || Gangster.this.ambushState.equals(AmbushState.FAILED)) {
                            return new AI.AIStateFollowingPedestrianRoute(foundState.character);
                        }
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateInjuryFlynching foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateOffscreen foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateShootingInVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateShootingNoVehicle foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateTransacting foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    AbstractPlayer.StateWaitingForTransaction foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    Enemy.EnemyStateIdleAnimationPlaying foundState) {
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateFollowingPlayerHolstered foundState) {
                if (overlay != null) {
                    return getTransition(overlay, AI.AIStatePanicked.class, GangsterStateMoveToOrderedPosition.class,
                            GangsterStateSoldierPositionedHolstered.class);
                }
                boolean oldWalk = foundState.walk;
                // Walking requires three things. The human player's sprite set must not be zero,
                // and the distance to target must be under 110. A leader must also not be entering
                // a vehicle.
                foundState.walk = !Gangster.this.getMapInstance().getHumanPlayer().getSpriteSet().isZero()
                        && Gangster.this.distanceToTarget < 110
                        && (!Gangster.this.isLeaderGangster() || !(Gangster.this.getRoute3() instanceof AbstractPlayer.EnterVehicleRoute));
                // Rescaling happens only on the tick where walk actually flips and the sprite is
                // moving. Without this guard the velocity would be multiplied again on every tick.
                if (oldWalk != foundState.walk
                        && (Gangster.this.getSpriteSet().getX() != 0.0F || Gangster.this.getSpriteSet().getY() != 0.0F)) {
                    float newSpeed;
                    float oldSpeed;
                    if (foundState.walk) {
                        newSpeed = Gangster.this.getMoveSpeed();
                        oldSpeed = Gangster.this.getBaseSpeed();
                    } else {
                        newSpeed = Gangster.this.getBaseSpeed();
                        oldSpeed = Gangster.this.getMoveSpeed();
                    }
                    // This rescales the sprite's current velocity rather than restarting its
                    // motion, so the gait change takes effect mid-step. With a base speed of 4, a
                    // move speed of 2 and switching to walk, the ratio is 2 / 4 = 0.5 and a dx of
                    // 4 becomes 2. Switching back gives 4 / 2 = 2 and restores 4.
                    float speedRatio = newSpeed / oldSpeed;
                    float currentDx = Gangster.this.getSpriteSet().getX();
                    if (currentDx != 0.0F) {
                        Gangster.this.getSpriteSet().setX(currentDx * speedRatio);
                    }
                    float currentDy = Gangster.this.getSpriteSet().getY();
                    if (currentDy != 0.0F) {
                        Gangster.this.getSpriteSet().setY(currentDy * speedRatio);
                    }
                }
                if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().isDead()
                        && Gangster.this.getVehicle2() == null) {
                    Gangster.this.isAtTarget();
                }
                AbstractPlayer.IStateDrawing drawingState = Gangster.this.processPendingTarget();
                if (drawingState != null) {
                    // Before drawing, a follower moves toward the worker player so it stays close.
                    if (Gangster.this.isTargetingGangster() && foundState.shouldFollowPlayer()) {
                        Gangster.this.approachPlayer(Gangster.this.getWorkerPlayer());
                    }
                    return (AbstractPlayer.CharacterState) drawingState;
                }
                // A gangster with an anchor goes back to its home position instead of following.
                if (Gangster.this.getAnchorPosition() != null) {
                    return new GangsterStateInHomePosition(foundState.character);
                }
                Gangster.this.enemies.clear();
                boolean reinforcements = Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
                // The vehicle-boarding steps below run only when collectTargets reports no
                // targets.
                if (!Gangster.this.collectTargets(Gangster.this.enemies, reinforcements)) {
                    Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
                            Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
                    VehicleInstance targetVehicle;
                    if (Gangster.this.getWorkerPlayer().getVehicle2() == null) {
                        if (!(Gangster.this.getWorkerPlayer().getRoute3() instanceof AbstractPlayer.EnterVehicleRoute)) {
                            // While the worker player is on foot and not entering a vehicle, the
                            // boarding bookkeeping is reset so a later entry starts fresh.
                            foundState.enteringVehicleSetRouteTimestamp = 0L;
                            foundState.enteringVehicleWaitingForPlayer = false;
                            if (!Gangster.this.getWorkerPlayer().isInterruptible() && foundState.shouldFollowPlayer()) {
                                Gangster.this.pursueTarget();
                            }
                            return null;
                        }
                        // A non-zero timestamp means a route to the vehicle is already set. The
                        // gangster waits instead of setting another.
                        if (foundState.enteringVehicleSetRouteTimestamp != 0L) {
                            return null;
                        }
                        targetVehicle = ((AbstractPlayer.EnterVehicleRoute) Gangster.this.getWorkerPlayer().getRoute3()).getVehicle3();
                    } else {
                        if (Gangster.this.getWorkerPlayer().isDead()) {
                            return null;
                        }
                        // Above speed 2.0, with a seat already chosen, the gangster is placed
                        // straight into the vehicle. It cannot catch a moving car on foot.
                        if (Gangster.this.getWorkerPlayer().getVehicle2().getSpeed() > 2.0F
                                && foundState.enteringVehicleSeat != null) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80L), (char) (int) Math.abs(108.0),
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(121), 'e', 'r',
                                    (char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F), 'n',
                                    (char) Math.abs(32), (char) (int) Math.abs(118.0), 'e', 'h', (char) Math.abs(105),
                                    'c', (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0), 'a',
                                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L), (char) Math.abs(32),
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0), 'v',
                                    (char) Math.abs(105), 'n', (char) Math.abs(103), ',', (char) Math.abs(32),
                                    (char) (int) Math.abs(97.0), 'd', 'd', (char) (int) Math.abs(105.0), 'n',
                                    (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(111.0), ' ', 'v', (char) (int) Math.abs(101L), 'h',
                                    (char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108L),
                                    (char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'i',
                                    'r', (char) Math.abs(101), 'c', (char) Math.abs(116), (char) Math.abs(108), 'y'}));
                            return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle2(),
                                    foundState.enteringVehicleSeat);
                        }
                        if (foundState.enteringVehicleSetRouteTimestamp != 0L) {
                            if (foundState.enteringVehicleWaitingForPlayer) {
                                // The waiting callback is run once and then cleared.
                                if (foundState.enteringVehicleWaitingForPlayerEnterCallback != null) {
                                    foundState.enteringVehicleWaitingForPlayerEnterCallback.perform();
                                    foundState.enteringVehicleWaitingForPlayerEnterCallback = null;
                                }
                                return null;
                            }
                            // This allows 4000 ms when the gangster's route is an
                            // EnterVehicleRoute and 2000 ms otherwise. After that, the gangster is
                            // placed in the vehicle directly.
                            if (System.currentTimeMillis() - foundState.enteringVehicleSetRouteTimestamp
                                    > (Gangster.this.getRoute3() instanceof AbstractPlayer.EnterVehicleRoute ? 4000 : 2000)) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(108.0),
                                        (char) Math.abs(97), 'y', (char) (int) Math.abs(101.0), 'r', ' ', 'i',
                                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L), 'v',
                                        (char) (int) Math.abs(101.0), 'h', (char) (int) Math.abs(105.0F),
                                        (char) Math.abs(99), 'l', (char) Math.abs(101), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'w', 'o', 'r',
                                        (char) Math.abs(107), (char) Math.abs(101), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115L),
                                        (char) Math.abs(32), (char) (int) Math.abs(110L), (char) Math.abs(111),
                                        (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(110L), 'r', 'o', (char) Math.abs(117), 't', 'e',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), 'o', ' ',
                                        (char) Math.abs(101), (char) (int) Math.abs(110.0F), (char) Math.abs(116), 'e',
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(44L),
                                        (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(114L), 'o',
                                        (char) Math.abs(98), 'a', (char) (int) Math.abs(98.0), (char) Math.abs(108),
                                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(101.0F), (char) Math.abs(110),
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) Math.abs(114),
                                        (char) (int) Math.abs(111.0F), 'u', 't', 'e', (char) (int) Math.abs(32L),
                                        (char) Math.abs(119), (char) Math.abs(97), (char) Math.abs(115),
                                        (char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                                        (char) Math.abs(116), 'e', (char) Math.abs(114), 'r',
                                        (char) (int) Math.abs(117.0), 'p', (char) Math.abs(116), 'e',
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(44L), ' ', 'a', 'd',
                                        (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), 'n', 'g', ' ',
                                        (char) (int) Math.abs(116.0), 'o', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F),
                                        (char) (int) Math.abs(104.0), (char) Math.abs(105), 'c', 'l',
                                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
                                        (char) (int) Math.abs(121.0F), 'w', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(121.0F)}));
                                return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle2(),
                                        foundState.enteringVehicleSeat);
                            }
                            return null;
                        }
                        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), 'y',
                                'e', (char) (int) Math.abs(114L), ' ', 'i', (char) (int) Math.abs(115L), ' ', 'i',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(99.0F),
                                (char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(32.0), 'b',
                                (char) Math.abs(117), 't', (char) Math.abs(32), 'w', 'o', 'r',
                                (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(114.0F), (char) Math.abs(32), 'h', (char) (int) Math.abs(97.0),
                                (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(110.0F), 'o',
                                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(97.0), (char) Math.abs(116),
                                (char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(109.0F),
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(116L), (char) Math.abs(101),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(110.0F), (char) Math.abs(116), (char) Math.abs(101),
                                (char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(40L),
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), 'o',
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(98.0F), 'l', (char) (int) Math.abs(121.0), ' ',
                                (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
                                'y', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) Math.abs(101), '-',
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F),
                                (char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
                                (char) Math.abs(100), ' ', (char) (int) Math.abs(119L), 'i', (char) Math.abs(116),
                                (char) (int) Math.abs(104.0F), (char) Math.abs(111), (char) (int) Math.abs(117.0), 't',
                                (char) Math.abs(32), 'm', (char) Math.abs(111), (char) (int) Math.abs(118.0),
                                (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0), ' ',
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' ',
                                (char) (int) Math.abs(119.0), (char) Math.abs(111), 'r', (char) (int) Math.abs(107.0F),
                                (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                                (char) (int) Math.abs(101L), 'x', (char) (int) Math.abs(105.0), (char) Math.abs(116),
                                (char) Math.abs(101), (char) (int) Math.abs(100.0), ' ', 'a', 'f',
                                (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(114), ' ',
                                (char) (int) Math.abs(112L), (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
                                (char) (int) Math.abs(101.0), 'r', ' ', (char) Math.abs(100),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(104L), (char) (int) Math.abs(41.0F), ',', ' ', 's',
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), 'r',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'n', (char) Math.abs(103),
                                (char) Math.abs(32), 'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), ' ',
                                (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(113.0F), (char) Math.abs(117),
                                (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(99L), 'e'}));
                        targetVehicle = Gangster.this.getWorkerPlayer().getVehicle2();
                    }
                    // This is reached only when a vehicle target was chosen above. Every other
                    // path has already returned.
                    foundState.setRouteToVehicle(targetVehicle);
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateFollowingPlayerWithWeaponOut foundState) {
                if (overlay != null) {
                    return getTransition(overlay, GangsterStateSoldierPositionedWeaponOut.class);
                }
                if (!Gangster.this.hasWayPoints()) {
                    Gangster.this.enemies.clear();
                    Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
                    Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
                            Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
                }
                // A follower re-pursues when it has no waypoints or is more than 280 from the
                // worker player. Its route is not reset while it is close and moving.
                if (foundState.shouldFollowPlayer() && (!Gangster.this.hasWayPoints()
                        || GeometryUtil.distance(Gangster.this.getX(), Gangster.this.getY(),
                        Gangster.this.getWorkerPlayer().getX(), Gangster.this.getWorkerPlayer().getY()) > 280)) {
                    Gangster.this.pursueTarget();
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateInHomePosition foundState) {
                if (overlay != null) {
                    return getTransition(overlay, AI.AIStatePanicked.class, GangsterStateMoveToOrderedPosition.class);
                }
                // Without an anchor there is no home to hold, so the gangster falls back to plain
                // idle.
                if (Gangster.this.getAnchorPosition() == null) {
                    return new AbstractPlayer.StateIdle(foundState.character);
                }
                // The gangster turns to its home orientation only while its hitbox is fully in the
                // viewport, and at most once per homeCheckThrottle period of 2000. A leader also
                // does not turn while the player is executing.
                if (PrivabexEngineCoreLoader.getInstance().getViewportRectangle().containsRectangle(Gangster.this.getHitbox())
                        && Gangster.this.homeCheckThrottle.isElapsed()
                        && Gangster.this.isGangsterBusy() && !Gangster.this.getOrientation().equals(Gangster.this.getOrientation2())
                        && (!Gangster.this.isLeaderGangster() || !MapScreen.getInstance().getPlayer().isExecuting())) {
                    Gangster.this.turnTo(Gangster.this.getOrientation2());
                }
                AbstractPlayer.IStateDrawing drawingState = Gangster.this.processPendingTarget();
                if (drawingState != null) {
                    return (AbstractPlayer.CharacterState) drawingState;
                }
                if (!Gangster.this.nearbyPlayers3.isEmpty()) {
                    if (Gangster.this.getAmbushPositionOrNull() != null) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(66L), 'u', (char) (int) Math.abs(121.0),
                                (char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(105L), 't', (char) (int) Math.abs(105L), 'n',
                                (char) (int) Math.abs(103L), ' ', (char) Math.abs(102), (char) (int) Math.abs(111.0F),
                                (char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'e',
                                'a', 'l', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ',',
                                (char) (int) Math.abs(32.0F), 'u', (char) (int) Math.abs(110.0F), 'i',
                                (char) (int) Math.abs(100.0), 'l', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0)}));
                        if (Gangster.this.getAmbushPositionOrNull() != null) {
                            AbstractPlayer.CharacterState state = new Enemy.EnemyStateIdleAnimationPlaying(foundState.character);
                            // Entering the idle animation state clears the draw-weapon override.
                            state.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
                                @Override
                                public void perform(AbstractPlayer.CharacterState param) {
                                    Gangster.this.setDrawWeaponOverride(null);
                                }
                            });
                            // A TRUE value from getAmbushPositionOrNull plays the locked sequence,
                            // and FALSE plays the unlocked one.
                            state.setSequence(new AnimationSequence(Gangster.this.getAmbushPositionOrNull().booleanValue()
                                    ? Gangster.this.getCachedResource().getLockedSequence()
                                    : Gangster.this.getCachedResource().getUnlockedSequence()));
                            return state;
                        }
                    } else {
                        // The head of the queue is removed whether or not a transaction starts. A
                        // candidate not waiting for a transaction is dropped from the queue.
                        final AbstractPlayer candidate = Gangster.this.nearbyPlayers3.remove(0);
                        if (candidate.isWaitingForTransaction()) {
                            Log.debug(new String(new char[]{'B', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(97.0F), 'i', 't', 'i',
                                    (char) (int) Math.abs(110L), 'g', ' ', (char) Math.abs(102),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), ' ',
                                    (char) Math.abs(100), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), 'r', ',', ' ',
                                    (char) (int) Math.abs(115.0), 't', 'a', 'r', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(105.0), 'n', 'g', (char) (int) Math.abs(32.0), 't', 'r',
                                    (char) (int) Math.abs(97.0F), 'n', 's', 'a', (char) Math.abs(99), 't',
                                    (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0), ',',
                                    (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(104.0F),
                                    (char) (int) Math.abs(105.0F), 's', ' ', '=', (char) Math.abs(32),
                                    (char) (int) Math.abs(91L)}) + String.valueOf(this)
                                    + new String(new char[]{(char) (int) Math.abs(93.0F), ',',
                                    (char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(117.0F), 'y', 'e',
                                    (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(61.0), ' ', '['}) + candidate
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            return Gangster.this.createTransactingState(candidate, new Callback() {
                                @Override
                                public void perform() {
                                    candidate.startTransaction();
                                }
                            }, null, new Callback() {
                                @Override
                                public void perform() {
                                    // After the transaction, the gangster turns back to its home
                                    // orientation, but only when the queue is empty, it is still
                                    // anchored and busy.
                                    if (Gangster.this.nearbyPlayers3.isEmpty() && Gangster.this.getAnchorPosition() != null
                                            && Gangster.this.isGangsterBusy()) {
                                        Gangster.this.turnTo(Gangster.this.getOrientation2());
                                    }
                                }
                            }, true, null);
                        }
                    }
                }
                Position homePosition = Gangster.this.getCharacter().getTargetPosition();
                // A home position with rounded x at or below 0 counts as unset, the same rule as
                // in the pedestrian-route state.
                if (homePosition.getRoundedX() > 0 && Gangster.this.isGangsterBusy() && Gangster.this.nearbyPlayers3.isEmpty()) {
                    AbstractPlayer.StateIdle idle = Gangster.this.createIdleState(PrivabexEngineCoreLoader.getInstance()
                            .getViewportRectangle().containsRectangle(Gangster.this.getHitbox()));
                    if (idle != null) {
                        return idle;
                    }
                }
                // Returning home is tried at most once per messageThrottle period of 1500, and
                // only while the gangster has no route.
                if (Gangster.this.getRoute3() == null && homePosition.getRoundedX() > 0 && !Gangster.this.isGangsterBusy()
                        && Gangster.this.messageThrottle.isElapsed()) {
                    Log.debug(String.valueOf(this) + new String(new char[]{(char) Math.abs(44), ' ', 'e',
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0), (char) Math.abs(109),
                            (char) (int) Math.abs(121L), (char) Math.abs(32), (char) (int) Math.abs(110.0),
                            (char) Math.abs(111), 't', (char) Math.abs(32), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), 'h', (char) (int) Math.abs(111.0),
                            (char) Math.abs(109), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) Math.abs(99),
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
                            'o', (char) (int) Math.abs(110L), ',', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0), 'y', 'i',
                            (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) (int) Math.abs(32.0F), 't',
                            (char) (int) Math.abs(111.0), (char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(116.0F),
                            (char) (int) Math.abs(117.0), (char) Math.abs(114), (char) Math.abs(110)}));
                    Route route2 = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(homePosition.getRoundedX()
                            + Gangster.this.getBoundingBox2().getMinX2(),
                            homePosition.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
                    // When neither the gangster nor a 100 by 100 box at its anchor is visible, and
                    // there is no multiplayer session, the walk home ignores obstacles. Off screen
                    // it cannot get stuck.
                    if (!MapScreen.getInstance().isRectangleVisible(Gangster.this.getBounds()) && !MapScreen.getInstance()
                            .isRectangleVisible(new Rectangle(Gangster.this.getAnchorPosition().getRoundedX(),
                                    Gangster.this.getAnchorPosition().getRoundedY(), 100, 100))
                            && MultiplayerManager.getInstance().getSession() == null) {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), 's', (char) Math.abs(32),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115.0F), 'i',
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), (char) Math.abs(32), 'm',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(105.0F), (char) Math.abs(109), 'a', (char) (int) Math.abs(112L),
                                (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(105.0F), 'g',
                                (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(105L), 'n', 'g', (char) (int) Math.abs(32.0), 'o', 'b',
                                (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), (char) Math.abs(97),
                                (char) (int) Math.abs(99L), (char) Math.abs(108), (char) (int) Math.abs(101.0F), 's'}));
                        route2.setIgnoreObstacles(true);
                    }
                    Gangster.this.setRoute2(route2);
                    Log.debug(new String(new char[]{(char) (int) Math.abs(69.0), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), 'y', ' ',
                            (char) (int) Math.abs(109L), 'o', (char) Math.abs(118), (char) Math.abs(105), 'n', 'g',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), 'o', ' ',
                            (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(112), 'o',
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't', 'i',
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(58.0F),
                            (char) (int) Math.abs(32.0)}) + route2.getWaypoints().get(route2.getWaypoints().size() - 1).getX()
                            + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L)})
                            + route2.getWaypoints().get(route2.getWaypoints().size() - 1).getY());
                    route2.setCompletionCallback(new Callback() {
                        @Override
                        public void perform() {
                            Gangster.this.turnTo(Gangster.this.getCharacter().getTargetOrientation());
                        }
                    });
                }
                // Threats are refreshed only while the gangster is away from its target.
                if (!Gangster.this.isAtTarget()) {
                    Gangster.this.enemies.clear();
                    boolean reinforcements = Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
                    if (!Gangster.this.collectTargets(Gangster.this.enemies, reinforcements)) {
                        Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
                                Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
                    }
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateMoveToOrderedPosition foundState) {
                if (overlay != null) {
                    return getTransition(overlay, GangsterStateMoveToOrderedPosition.class);
                }
                // Once busy, a gangster moving to an ordered position switches to its
                // home-position state.
                if (Gangster.this.isGangsterBusy()) {
                    return new GangsterStateInHomePosition(foundState.character);
                }
                return null;
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateSoldierPositionedHolstered foundState) {
                if (overlay != null) {
                    return null;
                }
                // An unreachable ordered position is discarded, and the soldier goes back to
                // following.
                if (Gangster.this.orderedPosition != null && Gangster.this.canReachPosition(Gangster.this.orderedPosition)) {
                    setRouteToPosition(Gangster.this.orderedPosition);
                    return null;
                }
                Gangster.this.orderedPosition = null;
                return new GangsterStateFollowingPlayerHolstered(foundState.character);
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    GangsterStateSoldierPositionedWeaponOut foundState) {
                if (overlay != null) {
                    return null;
                }
                if (Gangster.this.orderedPosition != null && Gangster.this.canReachPosition(Gangster.this.orderedPosition)) {
                    setRouteToPosition(Gangster.this.orderedPosition);
                    return null;
                }
                Gangster.this.orderedPosition = null;
                return new GangsterStateFollowingPlayerWithWeaponOut(foundState.character);
            }

            @Override
            AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState overlay,
                    final VehicleRouteDriver foundState) {
                if (overlay == null) {
                    // A driver with companions, no route left and no ambush role stops and idles
                    // in the vehicle.
                    if (foundState.driver && !Gangster.this.hasRoute() && !Gangster.this.getCompanions().isEmpty()
                            && Gangster.this.ambushState == null) {
                        Log.debug(new String(new char[]{(char) Math.abs(71), 'a', (char) Math.abs(110), (char) Math.abs(103),
                                's', (char) (int) Math.abs(116.0), 'e', 'r', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F), (char) Math.abs(105), 'v',
                                'i', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), 'h',
                                (char) (int) Math.abs(105.0F), 'c', 'l', (char) (int) Math.abs(101.0F), ' ',
                                (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(103L),
                                (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), (char) Math.abs(116), 'e',
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L),
                                (char) Math.abs(32), (char) Math.abs(97), (char) (int) Math.abs(32L), 'f',
                                (char) (int) Math.abs(105.0), (char) Math.abs(103), 'h', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                                'n', (char) (int) Math.abs(100L), (char) (int) Math.abs(105L), 'n',
                                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(114),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 't',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(110L),
                                (char) Math.abs(97), (char) (int) Math.abs(118.0F), 'i', (char) (int) Math.abs(103.0F),
                                (char) (int) Math.abs(97.0), 't', 'i', 'o', (char) (int) Math.abs(110.0)}));
                        return new AbstractPlayer.StateIdleInVehicle(foundState.character, false, foundState.vehicle,
                                foundState.getVehicleSeat());
                    }
                    if (Gangster.this.ambushState != null) {
                        // Ambush checks from the vehicle run at most once per ambushThrottle
                        // period of 500, and only while the human player is within one viewport
                        // width.
                        if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED) && Gangster.this.humanPlayer != null
                                && ambushThrottle.isElapsed()) {
                            int humanDistance = GeometryUtil.distanceBetween(foundState.vehicle.getCenter(),
                                    Gangster.this.humanPlayer.getCenterPosition2());
                            if (humanDistance < PrivabexEngineCoreLoader.getInstance().getViewportWidth()) {
                                // A fresh copy of the full pedestrian route is made so the
                                // intersection index can be compared with the remaining route. The
                                // search radius is half the viewport width.
                                Route route = Gangster.this.getMapInstance().createRouteFor(foundState.getRoute().getPedestrianRouteId());
                                VehicleInstance[] visibleVehicles = {foundState.vehicle, Gangster.this.humanPlayer.getVehicle2()};
                                MapInstanceAbstract.RouteIntersection intersection = Gangster.this.getMapInstance()
                                        .findIntersection(route, Gangster.this.humanPlayer.getCenterPosition(),
                                        Gangster.this.humanPlayer.getElevation(),
                                        PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2, visibleVehicles);
                                if (intersection != null) {
                                    // The fresh copy holds the whole pedestrian route, and the
                                    // driver's route holds only the waypoints not yet reached.
                                    // Their size difference minus one is the index of the waypoint
                                    // last passed. For example, 12 waypoints in full and 8 left
                                    // gives 12 - 8 - 1 = 3, so the attack goes ahead only if the
                                    // intersection lies on the segment after waypoint 3.
                                    int expectedOffset = route.getWaypoints().size() - foundState.getRoute().getWaypoints().size() - 1;
                                    if (intersection.pathOffset == expectedOffset) {
                                        double angleDelta = GeometryUtil.angularDistance(foundState.vehicle.getHeadingDegrees(),
                                                GeometryUtil.angleBetween(intersection.point, foundState.vehicle.getCenter()));
                                        Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(110.0),
                                                'g', (char) (int) Math.abs(108.0), (char) Math.abs(101),
                                                (char) (int) Math.abs(32L), (char) Math.abs(100),
                                                (char) (int) Math.abs(105.0F), (char) Math.abs(102),
                                                (char) Math.abs(102), (char) Math.abs(101), 'r',
                                                (char) (int) Math.abs(101L), 'n', 'c', 'e', (char) Math.abs(32), 'f',
                                                'r', (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
                                                (char) Math.abs(117), (char) (int) Math.abs(114L),
                                                (char) (int) Math.abs(114L), (char) Math.abs(101),
                                                (char) (int) Math.abs(110L), (char) (int) Math.abs(116L),
                                                (char) (int) Math.abs(32.0), 'p', (char) Math.abs(111),
                                                (char) (int) Math.abs(115.0F), (char) Math.abs(105), 't',
                                                (char) Math.abs(105), (char) (int) Math.abs(111.0),
                                                (char) (int) Math.abs(110L), (char) Math.abs(32), 't', 'o', ' ',
                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F),
                                                (char) Math.abs(116), (char) (int) Math.abs(97.0),
                                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0),
                                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
                                                (char) Math.abs(111), 's', (char) (int) Math.abs(105.0F), 't',
                                                (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110.0F),
                                                (char) (int) Math.abs(32.0), (char) Math.abs(61), (char) Math.abs(32)})
                                                + angleDelta);
                                        // The attack goes ahead only if the intersection lies
                                        // within 30 of the vehicle's heading.
                                        if (angleDelta < 30.0) {
                                            String foundMessage = new String(new char[]{(char) (int) Math.abs(70L),
                                                    (char) (int) Math.abs(111.0), (char) Math.abs(117),
                                                    (char) (int) Math.abs(110.0F), 'd', (char) Math.abs(32), 'a',
                                                    (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(97.0),
                                                    (char) Math.abs(99), (char) Math.abs(107),
                                                    (char) (int) Math.abs(32L), 'p', 'o', 's', (char) Math.abs(105),
                                                    (char) Math.abs(116), (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(111.0F), (char) Math.abs(110), ' ',
                                                    (char) Math.abs(102), (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(114.0F), (char) Math.abs(32),
                                                    (char) (int) Math.abs(118.0F), (char) Math.abs(101),
                                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0),
                                                    (char) (int) Math.abs(99.0F), 'l', 'e', (char) Math.abs(32),
                                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(109.0),
                                                    (char) (int) Math.abs(98L), 'u', 's', 'h',
                                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), 't', ' ',
                                                    (char) (int) Math.abs(91L)});
                                            final MapInstanceAbstract.RouteIntersection attackIntersection = intersection;
                                            Log.debug(foundMessage + attackIntersection.point + new String(new char[]{(char) (int) Math.abs(93L),
                                                    (char) Math.abs(44), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(99.0), (char) Math.abs(117),
                                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
                                                    (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L),
                                                    ' ', 'p', (char) (int) Math.abs(111L), (char) Math.abs(115),
                                                    (char) (int) Math.abs(105.0F), 't', 'i',
                                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F),
                                                    (char) (int) Math.abs(32L)}) + Gangster.this.getCenterPosition2());
                                            Gangster.this.ambushPosition = attackIntersection.point;
                                            foundState.vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
                                                @Override
                                                public void perform(AbstractPlayer player) {
                                                    // Only Gangster occupants draw and record the human
                                                    // player as ignored. Other occupants are left
                                                    // unchanged.
                                                    if (player instanceof Gangster) {
                                                        Gangster gangster = (Gangster) player;
                                                        gangster.transitionTo((AbstractPlayer.CharacterState) gangster.createStateDrawing(
                                                                Gangster.this.humanPlayer, false));
                                                        gangster.recordIgnoredPlayer(Gangster.this.humanPlayer);
                                                    }
                                                }
                                            });
                                            Gangster.this.recordIgnoredPlayer(Gangster.this.humanPlayer);
                                            foundState.vehicle.stopEngine();
                                            PrivabexEngineCoreLoader.getEngineRoot().getSoundManager().setCurrentTrack(SoundManager.VEHICLE_TRACK);
                                            PrivabexEngineCoreLoader.getEngineRoot().createSplashCallback(new GameLoop.LoopTask() {
                                                @Override
                                                public void run(GameLoop loop) {
                                                    PrivabexEngineCoreLoader.getEngineRoot().getSoundManager()
                                                            .setCurrentTrack(PrivabexEngineCoreLoader.getEngineRoot().getSoundManager().getCurrentTrack());
                                                }
                                            }).setDelay(250);
                                            // This point lies past the ambush point along the
                                            // angle between the vehicle centre and that point. The
                                            // offset is the height of the vehicle's NORTH blocking
                                            // footprint, so the approach ends about one vehicle
                                            // length away rather than on the point itself.
                                            Position roughPosition = GeometryUtil.offsetPosition(Gangster.this.ambushPosition,
                                                    GeometryUtil.angleBetween(foundState.vehicle.getCenter(), Gangster.this.ambushPosition),
                                                    ((MapArea.BlockingFootprintArea) foundState.vehicle.getBlockingAreas()
                                                    .get(Orientation.NORTH)).getHeight2());
                                            Log.debug(new String(new char[]{'A', (char) (int) Math.abs(109L),
                                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0), 's', 'h',
                                                    ' ', (char) Math.abs(114), 'o', (char) (int) Math.abs(117.0F),
                                                    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0),
                                                    'd', 'e', 's', (char) Math.abs(116), 'i', 'n',
                                                    (char) (int) Math.abs(97L), 't', 'i', (char) (int) Math.abs(111L),
                                                    (char) (int) Math.abs(110.0), (char) Math.abs(32),
                                                    (char) Math.abs(119), (char) (int) Math.abs(97.0F),
                                                    (char) (int) Math.abs(121L), 'p', (char) (int) Math.abs(111.0),
                                                    (char) Math.abs(105), (char) (int) Math.abs(110.0), 't', ' ',
                                                    (char) (int) Math.abs(40.0F), (char) (int) Math.abs(115L),
                                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'r',
                                                    't', (char) (int) Math.abs(101L), 'n', (char) Math.abs(101),
                                                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(41.0F),
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), ' '})
                                                    + roughPosition);
                                            // The cast assumes createStateDrawing returns the
                                            // in-vehicle drawing state, which holds while this
                                            // gangster is driving. A different state type would
                                            // throw ClassCastException here.
                                            final AbstractPlayer.StateDrawingInVehicle drawingState = (AbstractPlayer.StateDrawingInVehicle) Gangster.this
                                                    .createStateDrawing(Gangster.this.humanPlayer, false);
                                            drawingState.setRoute(new AmbushRoute(Arrays.asList(new Route.WayPoint[]{
                                                    new Route.WayPoint(foundState.vehicle.getX(), foundState.vehicle.getY()),
                                                    new Route.WayPoint(roughPosition.getRoundedX(), roughPosition.getRoundedY())})));
                                            drawingState.getRoute().setCompletionCallback(new Callback() {
                                                @Override
                                                public void perform() {
                                                    int vehicleHealthPercent = foundState.vehicle.getHealthPercent();
                                                    // Below 50 percent health, no extra positioning is
                                                    // done. The vehicle stays where the approach route
                                                    // ended.
                                                    if (vehicleHealthPercent < 50) {
                                                        Log.info(new String(new char[]{'R', 'e', 'a',
                                                                (char) (int) Math.abs(99L),
                                                                (char) (int) Math.abs(104.0), (char) Math.abs(101), 'd',
                                                                (char) (int) Math.abs(32L), 'a', (char) Math.abs(116),
                                                                't', (char) Math.abs(97), 'c', 'k', ' ',
                                                                (char) (int) Math.abs(112L), (char) Math.abs(111),
                                                                (char) Math.abs(115), (char) (int) Math.abs(105L), 't',
                                                                'i', (char) (int) Math.abs(111.0),
                                                                (char) (int) Math.abs(110L), ' ',
                                                                (char) (int) Math.abs(97.0),
                                                                (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(119.0), (char) Math.abs(32),
                                                                (char) Math.abs(115), 'p',
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(100.0F), ' ',
                                                                (char) (int) Math.abs(40.0F)}) + vehicleHealthPercent
                                                                + new String(new char[]{(char) (int) Math.abs(37.0),
                                                                ' ', 'o', (char) (int) Math.abs(102.0),
                                                                (char) (int) Math.abs(32L),
                                                                (char) (int) Math.abs(109.0),
                                                                (char) (int) Math.abs(97.0),
                                                                (char) (int) Math.abs(120.0F),
                                                                (char) (int) Math.abs(41L), (char) (int) Math.abs(44.0),
                                                                (char) Math.abs(32), (char) (int) Math.abs(110.0F),
                                                                (char) Math.abs(111), 't', (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(100.0), 'o', 'i',
                                                                (char) (int) Math.abs(110L), 'g', ' ',
                                                                (char) Math.abs(97), 'd', (char) (int) Math.abs(100L),
                                                                'i', (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(105.0F), (char) Math.abs(111),
                                                                (char) (int) Math.abs(110.0),
                                                                (char) (int) Math.abs(97L),
                                                                (char) (int) Math.abs(108.0), (char) Math.abs(32),
                                                                (char) (int) Math.abs(112L),
                                                                (char) (int) Math.abs(111L), 's', 'i',
                                                                (char) (int) Math.abs(116.0F), 'i',
                                                                (char) Math.abs(111), (char) (int) Math.abs(110.0F),
                                                                'i', (char) (int) Math.abs(110L),
                                                                (char) (int) Math.abs(103.0)}));
                                                        return;
                                                    }
                                                    double heading = foundState.vehicle.getHeadingDegrees();
                                                    // This takes the heading minus 90, brought back into
                                                    // range. For example, a heading of 180 gives 90 and
                                                    // a heading of 30 gives 300. isLeftPassing is true
                                                    // when the direction between the human player and
                                                    // the vehicle lies within 90 of that value.
                                                    double angleToTurn = GeometryUtil.normalizeDegrees(heading - 90.0);
                                                    double heightAngle = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition2(),
                                                            foundState.vehicle.getCenter());
                                                    boolean isLeftPassing = GeometryUtil.angularDistance(angleToTurn, heightAngle) < 90.0;
                                                    // A mismatch with the side predicted by the
                                                    // intersection search is only logged. The side
                                                    // actually used below is isLeftPassing.
                                                    if (isLeftPassing != attackIntersection.leftTurn) {
                                                        Log.debug(new StringBuilder()
                                                                .append(new String(new char[]{'T', 'a',
                                                                (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(103L), 'e',
                                                                (char) (int) Math.abs(116.0),
                                                                (char) (int) Math.abs(32.0F), 'c', 'h',
                                                                (char) (int) Math.abs(97.0),
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103.0),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(100L), (char) Math.abs(32),
                                                                (char) (int) Math.abs(118L), 'e', 'h',
                                                                (char) (int) Math.abs(105.0),
                                                                (char) (int) Math.abs(99.0F),
                                                                (char) (int) Math.abs(108.0),
                                                                (char) (int) Math.abs(101.0), (char) Math.abs(32),
                                                                (char) Math.abs(115), (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(100.0F),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(32L), 'w',
                                                                (char) (int) Math.abs(104L),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(108.0F), 'e', ' ', 'd',
                                                                (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(118.0),
                                                                (char) (int) Math.abs(105.0),
                                                                (char) (int) Math.abs(110.0F),
                                                                (char) (int) Math.abs(103.0), ' ',
                                                                (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(111.0), ' ',
                                                                (char) (int) Math.abs(97.0F), (char) Math.abs(109),
                                                                (char) Math.abs(98), (char) (int) Math.abs(117.0F), 's',
                                                                (char) Math.abs(104), ' ', 's',
                                                                (char) (int) Math.abs(112L),
                                                                (char) (int) Math.abs(111L), (char) Math.abs(116),
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(40.0F),
                                                                (char) (int) Math.abs(102.0),
                                                                (char) (int) Math.abs(114.0),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(109L),
                                                                (char) (int) Math.abs(32.0)}))
                                                                .append(attackIntersection.leftTurn
                                                                ? new String(new char[]{(char) Math.abs(108),
                                                                (char) (int) Math.abs(101L),
                                                                (char) (int) Math.abs(102L), 't'})
                                                                : new String(new char[]{'r',
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(103.0F), 'h',
                                                                (char) (int) Math.abs(116.0F)}))
                                                                .append(new String(new char[]{(char) (int) Math.abs(32.0),
                                                                (char) (int) Math.abs(116.0),
                                                                (char) (int) Math.abs(111.0F),
                                                                (char) (int) Math.abs(32.0)}))
                                                                .append(isLeftPassing
                                                                ? new String(new char[]{(char) Math.abs(108),
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(102L),
                                                                (char) (int) Math.abs(116.0F)})
                                                                : new String(new char[]{'r', (char) Math.abs(105),
                                                                (char) Math.abs(103), 'h',
                                                                (char) (int) Math.abs(116.0F)}))
                                                                .append(new String(new char[]{(char) (int) Math.abs(44L),
                                                                ' ', (char) Math.abs(118), (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(104L), 'i', (char) Math.abs(99),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101.0F), ' ',
                                                                (char) (int) Math.abs(97L), (char) (int) Math.abs(110L),
                                                                'g', 'l', 'e', (char) (int) Math.abs(32L), '=',
                                                                (char) (int) Math.abs(32.0)})).append(heading)
                                                                .append(new String(new char[]{',', (char) Math.abs(32),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101.0F), (char) Math.abs(102),
                                                                (char) (int) Math.abs(116.0), ' ',
                                                                (char) (int) Math.abs(97L),
                                                                (char) (int) Math.abs(110.0F), (char) Math.abs(103),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101.0), ' ',
                                                                (char) (int) Math.abs(61.0F), (char) Math.abs(32)}))
                                                                .append(angleToTurn)
                                                                .append(new String(new char[]{',',
                                                                (char) (int) Math.abs(32.0F), (char) Math.abs(116),
                                                                (char) (int) Math.abs(97.0), 'r',
                                                                (char) (int) Math.abs(103L),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                                                                (char) (int) Math.abs(97L),
                                                                (char) (int) Math.abs(110.0), (char) Math.abs(103),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101L), (char) Math.abs(32), '=',
                                                                ' '})).append(heightAngle)
                                                                .append(new String(new char[]{(char) (int) Math.abs(41.0)}))
                                                                .toString());
                                                    }
                                                    // The value is in degrees, despite the variable's
                                                    // name. It is the vehicle's orientation turned 90
                                                    // toward the passing side: for an orientation of 90,
                                                    // left gives 0 and right gives 180.
                                                    double targetOrientationRadians = GeometryUtil.normalizeDegrees(
                                                            foundState.vehicle.getOrientation().getDegrees() + (isLeftPassing ? -90 : 90));
                                                    double humanPositionAngle = GeometryUtil.angleBetween(
                                                            Gangster.this.humanPlayer.getCenterPosition2(), Gangster.this.ambushPosition);
                                                    double driverError = GeometryUtil.angularDistance(targetOrientationRadians, humanPositionAngle);
                                                    // There are three bands of angular error. Above 70
                                                    // the ambush is logged and the vehicle is left in
                                                    // place. Below 15 the vehicle already points well
                                                    // enough and nothing changes. Between the two, for
                                                    // example at 40, the vehicle rotates one orientation
                                                    // step and steers to the ambush point.
                                                    if (driverError > 70.0) {
                                                        Log.info(new String(new char[]{'A', (char) (int) Math.abs(98.0F),
                                                                'o', 'r', (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                                                                'g', (char) (int) Math.abs(32.0), (char) Math.abs(97),
                                                                'm', (char) (int) Math.abs(98L), 'u',
                                                                (char) (int) Math.abs(115.0), 'h', ',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(97.0F),
                                                                (char) (int) Math.abs(114.0F), 'g',
                                                                (char) (int) Math.abs(101.0),
                                                                (char) (int) Math.abs(116.0F), ' ',
                                                                (char) (int) Math.abs(105L), 's', ' ',
                                                                (char) (int) Math.abs(111.0F), (char) Math.abs(117),
                                                                't', ' ', (char) (int) Math.abs(111.0),
                                                                (char) (int) Math.abs(102.0F),
                                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                                                                (char) (int) Math.abs(103.0F), 'e',
                                                                (char) (int) Math.abs(32L), (char) Math.abs(102), 'r',
                                                                (char) (int) Math.abs(111.0F), 'm', ' ',
                                                                (char) (int) Math.abs(97.0), (char) Math.abs(116),
                                                                (char) Math.abs(116), (char) (int) Math.abs(97L),
                                                                (char) (int) Math.abs(99.0),
                                                                (char) (int) Math.abs(107.0F), ' ',
                                                                (char) (int) Math.abs(112.0),
                                                                (char) (int) Math.abs(111L), (char) Math.abs(115),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(105.0F),
                                                                (char) (int) Math.abs(111.0F), 'n', ' ',
                                                                (char) Math.abs(40), (char) Math.abs(97),
                                                                (char) Math.abs(110), (char) (int) Math.abs(103L),
                                                                (char) (int) Math.abs(108.0),
                                                                (char) (int) Math.abs(101.0), ' ',
                                                                (char) (int) Math.abs(61.0F),
                                                                (char) (int) Math.abs(32.0)}) + driverError
                                                                + new String(new char[]{',',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(116.0), 'a', (char) Math.abs(114),
                                                                'g', (char) Math.abs(101),
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(105), 's',
                                                                ' ', 'l', (char) (int) Math.abs(101.0F), 'f',
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(32.0F), '=',
                                                                (char) (int) Math.abs(32.0F)}) + isLeftPassing
                                                                + new String(new char[]{(char) (int) Math.abs(44.0),
                                                                (char) Math.abs(32), (char) (int) Math.abs(115.0F),
                                                                (char) Math.abs(116), 'r', (char) (int) Math.abs(97.0),
                                                                (char) (int) Math.abs(105.0F), 'g',
                                                                (char) (int) Math.abs(104L),
                                                                (char) (int) Math.abs(116.0F), ' ', 'a',
                                                                (char) (int) Math.abs(110L), 'g', 'l', 'e',
                                                                (char) Math.abs(32), (char) Math.abs(61), ' '})
                                                                + targetOrientationRadians
                                                                + new String(new char[]{(char) Math.abs(44), ' ', 'a',
                                                                (char) (int) Math.abs(110.0F), 'g',
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101.0F), 'T',
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(84.0F), (char) Math.abs(97),
                                                                (char) (int) Math.abs(114.0F), 'g',
                                                                (char) (int) Math.abs(101L), 't',
                                                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
                                                                (char) (int) Math.abs(32L)}) + humanPositionAngle
                                                                + new String(new char[]{(char) Math.abs(41)}));
                                                    } else if (driverError < 15.0) {
                                                        Log.debug(new String(new char[]{(char) (int) Math.abs(84L), 'a',
                                                                (char) Math.abs(114), 'g',
                                                                (char) (int) Math.abs(101.0F), 't',
                                                                (char) (int) Math.abs(32.0),
                                                                (char) (int) Math.abs(105.0F), 's',
                                                                (char) (int) Math.abs(32.0),
                                                                (char) (int) Math.abs(115.0), (char) Math.abs(116), 'r',
                                                                'a', 'i', (char) Math.abs(103),
                                                                (char) (int) Math.abs(104.0F), 't',
                                                                (char) (int) Math.abs(32L), (char) Math.abs(97),
                                                                (char) (int) Math.abs(104L),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(97.0), (char) Math.abs(100),
                                                                (char) (int) Math.abs(32L), 'f',
                                                                (char) (int) Math.abs(114L), (char) Math.abs(111),
                                                                (char) (int) Math.abs(109.0), ' ', 'a', 't',
                                                                (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(97.0),
                                                                (char) (int) Math.abs(99.0), 'k',
                                                                (char) (int) Math.abs(32L),
                                                                (char) (int) Math.abs(112.0), 'o',
                                                                (char) (int) Math.abs(115.0), (char) Math.abs(105),
                                                                (char) (int) Math.abs(116.0F), 'i',
                                                                (char) (int) Math.abs(111.0),
                                                                (char) (int) Math.abs(110.0), (char) Math.abs(44),
                                                                (char) Math.abs(32), (char) (int) Math.abs(110.0), 'o',
                                                                (char) (int) Math.abs(32.0),
                                                                (char) (int) Math.abs(112L),
                                                                (char) (int) Math.abs(111.0F),
                                                                (char) (int) Math.abs(115.0), 'i', 't',
                                                                (char) (int) Math.abs(105.0F),
                                                                (char) (int) Math.abs(111L), 'n', 'i',
                                                                (char) Math.abs(110), (char) (int) Math.abs(103L),
                                                                (char) (int) Math.abs(32.0F), 'n',
                                                                (char) (int) Math.abs(101.0), 'e', 'd',
                                                                (char) (int) Math.abs(101L), 'd',
                                                                (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(40.0),
                                                                (char) (int) Math.abs(97.0), 'n',
                                                                (char) (int) Math.abs(103.0F),
                                                                (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101L), ' ',
                                                                (char) (int) Math.abs(61.0), (char) Math.abs(32)}) + driverError
                                                                + new String(new char[]{(char) Math.abs(44), ' ',
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(97.0F),
                                                                (char) (int) Math.abs(114.0), 'g',
                                                                (char) (int) Math.abs(101.0F), (char) Math.abs(116),
                                                                (char) (int) Math.abs(32.0F), 'i', (char) Math.abs(115),
                                                                ' ', (char) (int) Math.abs(108L), 'e',
                                                                (char) (int) Math.abs(102L), 't', ' ',
                                                                (char) (int) Math.abs(61.0F),
                                                                (char) (int) Math.abs(32L)}) + isLeftPassing
                                                                + new String(new char[]{(char) (int) Math.abs(44L), ' ',
                                                                (char) Math.abs(115), (char) (int) Math.abs(116.0), 'r',
                                                                (char) (int) Math.abs(97L), 'i',
                                                                (char) (int) Math.abs(103L), 'h', 't',
                                                                (char) Math.abs(32), 'a', (char) (int) Math.abs(110.0),
                                                                (char) (int) Math.abs(103L),
                                                                (char) (int) Math.abs(108L),
                                                                (char) (int) Math.abs(101L), ' ', '=',
                                                                (char) (int) Math.abs(32.0)}) + targetOrientationRadians
                                                                + new String(new char[]{',', ' ',
                                                                (char) (int) Math.abs(97.0F),
                                                                (char) (int) Math.abs(110.0), 'g',
                                                                (char) (int) Math.abs(108.0), 'e', (char) Math.abs(84),
                                                                'o', 'T', (char) Math.abs(97), (char) Math.abs(114),
                                                                'g', (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(116L), ' ',
                                                                (char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
                                                                + humanPositionAngle + new String(new char[]{(char) Math.abs(41)}));
                                                    } else {
                                                        Orientation orientationSucc;
                                                        // The vehicle rotates counter-clockwise only when
                                                        // the two angles cross north and the target is on
                                                        // the left. Every other case in this band rotates
                                                        // clockwise.
                                                        if (GeometryUtil.crossesNorth(humanPositionAngle, targetOrientationRadians) && isLeftPassing) {
                                                            Log.debug(new StringBuilder()
                                                                    .append(new String(new char[]{'R',
                                                                    (char) Math.abs(111), (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(97.0),
                                                                    (char) (int) Math.abs(116.0F), 'i',
                                                                    (char) (int) Math.abs(110.0F), 'g', ' ',
                                                                    (char) Math.abs(116), 'o', ' ', 'g',
                                                                    (char) Math.abs(101), (char) (int) Math.abs(116.0F),
                                                                    ' ', (char) Math.abs(98), 'e', 't',
                                                                    (char) Math.abs(116), (char) Math.abs(101), 'r',
                                                                    ' ', (char) Math.abs(97),
                                                                    (char) (int) Math.abs(110.0F),
                                                                    (char) (int) Math.abs(103.0F), 'l', 'e',
                                                                    (char) (int) Math.abs(32.0F),
                                                                    (char) (int) Math.abs(116L), 'o', ' ',
                                                                    (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                                                    'r', (char) (int) Math.abs(103.0), 'e',
                                                                    (char) (int) Math.abs(116.0), ' ',
                                                                    (char) (int) Math.abs(102.0), 'r', 'o', 'm',
                                                                    (char) Math.abs(32), (char) Math.abs(97),
                                                                    (char) (int) Math.abs(116L),
                                                                    (char) (int) Math.abs(116.0F), 'a', 'c',
                                                                    (char) (int) Math.abs(107.0), (char) Math.abs(32),
                                                                    (char) Math.abs(112), 'o',
                                                                    (char) (int) Math.abs(115L),
                                                                    (char) (int) Math.abs(105.0F), 't',
                                                                    (char) (int) Math.abs(105.0),
                                                                    (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                                                    (char) (int) Math.abs(32.0F),
                                                                    (char) (int) Math.abs(40.0),
                                                                    (char) (int) Math.abs(114L),
                                                                    (char) (int) Math.abs(111.0),
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(97.0),
                                                                    (char) (int) Math.abs(116.0F), 'i',
                                                                    (char) (int) Math.abs(110.0), 'g',
                                                                    (char) (int) Math.abs(32.0F), 'l',
                                                                    (char) (int) Math.abs(101L),
                                                                    (char) (int) Math.abs(102.0F),
                                                                    (char) (int) Math.abs(116L), (char) Math.abs(44),
                                                                    ' ', (char) Math.abs(97), (char) Math.abs(110),
                                                                    (char) Math.abs(103), (char) (int) Math.abs(108.0F),
                                                                    (char) (int) Math.abs(101.0), ' ',
                                                                    (char) (int) Math.abs(61L), (char) Math.abs(32)}))
                                                                    .append(driverError)
                                                                    .append(new String(new char[]{(char) (int) Math.abs(44.0),
                                                                    ' ', 't', 'a', (char) (int) Math.abs(114.0),
                                                                    (char) Math.abs(103), 'e', 't', ' ',
                                                                    (char) (int) Math.abs(105.0F), 's',
                                                                    (char) (int) Math.abs(32L), (char) Math.abs(108),
                                                                    (char) (int) Math.abs(101.0),
                                                                    (char) (int) Math.abs(102.0F),
                                                                    (char) (int) Math.abs(116.0), (char) Math.abs(32),
                                                                    (char) (int) Math.abs(61.0F), ' '})).append(isLeftPassing)
                                                                    .append(new String(new char[]{(char) (int) Math.abs(44L),
                                                                    (char) (int) Math.abs(32L),
                                                                    (char) (int) Math.abs(115.0), 't', 'r',
                                                                    (char) (int) Math.abs(97.0F), (char) Math.abs(105),
                                                                    (char) (int) Math.abs(103.0), 'h',
                                                                    (char) (int) Math.abs(116L),
                                                                    (char) (int) Math.abs(32.0F),
                                                                    (char) (int) Math.abs(97.0F), (char) Math.abs(110),
                                                                    (char) Math.abs(103), (char) (int) Math.abs(108.0F),
                                                                    'e', ' ', (char) (int) Math.abs(61L),
                                                                    (char) Math.abs(32)})).append(targetOrientationRadians)
                                                                    .append(new String(new char[]{(char) (int) Math.abs(44L),
                                                                    (char) Math.abs(32), (char) Math.abs(97), 'n',
                                                                    (char) (int) Math.abs(103.0F), (char) Math.abs(108),
                                                                    'e', (char) (int) Math.abs(84.0F),
                                                                    (char) (int) Math.abs(111L), (char) Math.abs(84),
                                                                    (char) (int) Math.abs(97.0), 'r',
                                                                    (char) (int) Math.abs(103.0F),
                                                                    (char) (int) Math.abs(101L),
                                                                    (char) (int) Math.abs(116.0),
                                                                    (char) (int) Math.abs(32.0), '=',
                                                                    (char) Math.abs(32)})).append(humanPositionAngle)
                                                                    .append(new String(new char[]{(char) (int) Math.abs(41.0F)}))
                                                                    .toString());
                                                            orientationSucc = foundState.vehicle.getOrientation().counterClockwise();
                                                        } else {
                                                            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F),
                                                                    (char) Math.abs(111), 't', 'a',
                                                                    (char) Math.abs(116), (char) (int) Math.abs(105L),
                                                                    'n', (char) (int) Math.abs(103.0), ' ',
                                                                    (char) Math.abs(116), (char) Math.abs(111), ' ',
                                                                    'g', 'e', (char) (int) Math.abs(116.0),
                                                                    (char) (int) Math.abs(32.0), 'b',
                                                                    (char) Math.abs(101), (char) (int) Math.abs(116.0),
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(101.0F), 'r',
                                                                    (char) Math.abs(32), (char) Math.abs(97),
                                                                    (char) (int) Math.abs(110.0), 'g',
                                                                    (char) (int) Math.abs(108L),
                                                                    (char) (int) Math.abs(101L),
                                                                    (char) (int) Math.abs(32.0), 't',
                                                                    (char) (int) Math.abs(111.0), (char) Math.abs(32),
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(97.0F),
                                                                    (char) (int) Math.abs(114L), 'g',
                                                                    (char) Math.abs(101), (char) (int) Math.abs(116.0F),
                                                                    ' ', (char) Math.abs(102), (char) Math.abs(114),
                                                                    (char) Math.abs(111), (char) (int) Math.abs(109.0F),
                                                                    ' ', (char) (int) Math.abs(97.0F),
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(116.0),
                                                                    (char) (int) Math.abs(97L), 'c',
                                                                    (char) (int) Math.abs(107.0F),
                                                                    (char) (int) Math.abs(32L),
                                                                    (char) (int) Math.abs(112.0),
                                                                    (char) (int) Math.abs(111L),
                                                                    (char) (int) Math.abs(115.0F),
                                                                    (char) (int) Math.abs(105.0F), (char) Math.abs(116),
                                                                    (char) (int) Math.abs(105.0), (char) Math.abs(111),
                                                                    (char) (int) Math.abs(110.0F),
                                                                    (char) (int) Math.abs(32L), (char) Math.abs(40),
                                                                    (char) (int) Math.abs(114.0), 'o',
                                                                    (char) Math.abs(116), (char) (int) Math.abs(97.0F),
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(105.0F),
                                                                    (char) (int) Math.abs(110.0F),
                                                                    (char) (int) Math.abs(103.0),
                                                                    (char) (int) Math.abs(32.0), 'r',
                                                                    (char) (int) Math.abs(105.0F),
                                                                    (char) (int) Math.abs(103L), 'h', 't',
                                                                    (char) (int) Math.abs(44.0F),
                                                                    (char) (int) Math.abs(32L),
                                                                    (char) (int) Math.abs(97L), 'n',
                                                                    (char) (int) Math.abs(103.0), (char) Math.abs(108),
                                                                    (char) Math.abs(101), ' ', '=', ' '}) + driverError
                                                                    + new String(new char[]{',', (char) Math.abs(32),
                                                                    (char) (int) Math.abs(116.0), 'a', 'r', 'g',
                                                                    (char) (int) Math.abs(101.0F), 't',
                                                                    (char) (int) Math.abs(32.0), 'i',
                                                                    (char) Math.abs(115), (char) (int) Math.abs(32L),
                                                                    'l', (char) (int) Math.abs(101.0),
                                                                    (char) (int) Math.abs(102L),
                                                                    (char) (int) Math.abs(116.0),
                                                                    (char) (int) Math.abs(32L), '=',
                                                                    (char) (int) Math.abs(32.0F)}) + isLeftPassing
                                                                    + new String(new char[]{(char) (int) Math.abs(44L),
                                                                    (char) (int) Math.abs(32.0), 's',
                                                                    (char) (int) Math.abs(116.0F),
                                                                    (char) (int) Math.abs(114.0), 'a',
                                                                    (char) (int) Math.abs(105.0F),
                                                                    (char) (int) Math.abs(103L),
                                                                    (char) (int) Math.abs(104L),
                                                                    (char) (int) Math.abs(116.0F), ' ',
                                                                    (char) (int) Math.abs(97.0F),
                                                                    (char) (int) Math.abs(110.0),
                                                                    (char) (int) Math.abs(103L), 'l',
                                                                    (char) (int) Math.abs(101.0F), ' ',
                                                                    (char) (int) Math.abs(61.0),
                                                                    (char) (int) Math.abs(32.0)}) + targetOrientationRadians
                                                                    + new String(new char[]{',', ' ',
                                                                    (char) (int) Math.abs(97L),
                                                                    (char) (int) Math.abs(110.0),
                                                                    (char) (int) Math.abs(103.0), 'l', 'e',
                                                                    (char) (int) Math.abs(84L), (char) Math.abs(111),
                                                                    'T', 'a', (char) (int) Math.abs(114.0F),
                                                                    (char) (int) Math.abs(103.0), (char) Math.abs(101),
                                                                    (char) (int) Math.abs(116L), ' ',
                                                                    (char) (int) Math.abs(61.0), ' '}) + humanPositionAngle
                                                                    + new String(new char[]{(char) Math.abs(41)}));
                                                            orientationSucc = foundState.vehicle.getOrientation().clockwise();
                                                        }
                                                        Log.debug(new String(new char[]{'A', (char) (int) Math.abs(112.0),
                                                                (char) Math.abs(112), 'l',
                                                                (char) (int) Math.abs(121.0F),
                                                                (char) (int) Math.abs(105L), (char) Math.abs(110),
                                                                (char) (int) Math.abs(103.0), ' ', 'f',
                                                                (char) (int) Math.abs(111.0F), 'r', (char) Math.abs(99),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(32L), 'p',
                                                                (char) (int) Math.abs(111L), (char) Math.abs(115), 'i',
                                                                (char) (int) Math.abs(116.0), (char) Math.abs(105),
                                                                (char) (int) Math.abs(111.0F),
                                                                (char) (int) Math.abs(110.0F), 'i',
                                                                (char) (int) Math.abs(110.0),
                                                                (char) (int) Math.abs(103L), ' ',
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(111.0), ' ', (char) Math.abs(118),
                                                                'e', 'h', (char) (int) Math.abs(105L),
                                                                (char) Math.abs(99), (char) (int) Math.abs(108.0F),
                                                                (char) (int) Math.abs(101.0F),
                                                                (char) (int) Math.abs(32.0), (char) Math.abs(116),
                                                                (char) Math.abs(111), 'w', (char) (int) Math.abs(97.0),
                                                                (char) Math.abs(114), 'd', (char) (int) Math.abs(115.0),
                                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                                                                'o', (char) Math.abs(115), 'i',
                                                                (char) (int) Math.abs(116.0F),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(110L),
                                                                (char) (int) Math.abs(47.0F),
                                                                (char) (int) Math.abs(111.0),
                                                                (char) (int) Math.abs(114L),
                                                                (char) (int) Math.abs(105.0), 'e', 'n',
                                                                (char) (int) Math.abs(116.0F), 'a',
                                                                (char) (int) Math.abs(116L),
                                                                (char) (int) Math.abs(105L),
                                                                (char) (int) Math.abs(111L),
                                                                (char) (int) Math.abs(110.0), ' '})
                                                                + String.valueOf(Gangster.this.ambushPosition)
                                                                + new String(new char[]{(char) (int) Math.abs(47.0F)})
                                                                + orientationSucc
                                                                + new String(new char[]{(char) Math.abs(44),
                                                                (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
                                                                (char) (int) Math.abs(117L), 'r',
                                                                (char) (int) Math.abs(114.0), (char) Math.abs(101), 'n',
                                                                (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                                                                (char) (int) Math.abs(61.0F), (char) Math.abs(32)})
                                                                + drawingState.vehicle.getCenter()
                                                                + new String(new char[]{(char) (int) Math.abs(47L)})
                                                                + drawingState.vehicle.getOrientation() + new String(new char[0]));
                                                        // The approach route is cleared first so that
                                                        // steerTowards, not the route, drives the final
                                                        // placement.
                                                        drawingState.setRoute(null);
                                                        // The ambush point is shifted by half the vehicle's
                                                        // width and height before steering. For example, a
                                                        // point of (1000, 600) with a 120 by 60 vehicle
                                                        // gives (940, 570).
                                                        drawingState.vehicle.steerTowards(
                                                                Gangster.this.ambushPosition.getRoundedX() - foundState.vehicle.getWidth() / 2,
                                                                Gangster.this.ambushPosition.getRoundedY() - foundState.vehicle.getHeight() / 2,
                                                                orientationSucc);
                                                        // (int)(Math.random() * 3.0 + 3.0) yields 3, 4 or 5.
                                                        drawingState.vehicle.setWaitTime((int) (Math.random() * 3.0 + 3.0));
                                                    }
                                                }
                                            });
                                            drawingState.addBeforeExitCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
                                                @Override
                                                public void perform(AbstractPlayer.CharacterState param) {
                                                    // This hands the approach route on to the following
                                                    // driving state when that state has none of its own.
                                                    // The vehicle then keeps heading to the rough
                                                    // position after drawing ends.
                                                    if (drawingState.getRoute() != null
                                                            && param instanceof AbstractPlayer.StateDriving) {
                                                        AbstractPlayer.StateDriving beforeExitDrivingState = (AbstractPlayer.StateDriving) param;
                                                        if (beforeExitDrivingState.getRoute() == null) {
                                                            beforeExitDrivingState.setRoute(drawingState.getRoute());
                                                        }
                                                    }
                                                }
                                            });
                                            return drawingState;
                                        }
                                    }
                                } else if (humanDistance < 150.0F) {
                                    // This is reached when no usable intersection was found but
                                    // the human player is closer than 150. When findClearPath
                                    // returns null, every gangster occupant draws, and this
                                    // gangster draws from where it is.
                                    AbstractPlayer player = Gangster.this;
                                    if (player.mapQuery2.findClearPath(player.getCenterX3(), Gangster.this.getCenterY(),
                                            Gangster.this.getElevation(), Gangster.this.humanPlayer.getCenterX3(),
                                            Gangster.this.humanPlayer.getCenterY(), Gangster.this.humanPlayer.getElevation(),
                                            visibleVehicles) == null) {
                                        Log.debug(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(105.0F),
                                                (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(110L),
                                                (char) (int) Math.abs(111L), (char) Math.abs(116), (char) Math.abs(32),
                                                'f', (char) (int) Math.abs(105.0F), 'n', 'd', ' ', (char) Math.abs(97),
                                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(116.0),
                                                (char) (int) Math.abs(97.0), 'c', 'k', ' ', (char) (int) Math.abs(112L),
                                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L),
                                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
                                                (char) Math.abs(32), (char) (int) Math.abs(102L), 'o',
                                                (char) Math.abs(114), (char) (int) Math.abs(32.0),
                                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), 'h',
                                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F), 'l',
                                                (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(97.0),
                                                (char) (int) Math.abs(109.0F), (char) (int) Math.abs(98.0F),
                                                (char) (int) Math.abs(117.0F), 's', 'h', (char) Math.abs(32),
                                                (char) (int) Math.abs(98.0), 'u', (char) (int) Math.abs(116.0),
                                                (char) (int) Math.abs(32.0F), 'c', 'l', (char) (int) Math.abs(111.0),
                                                's', (char) (int) Math.abs(101.0F), ' ', 't', 'o', (char) Math.abs(32),
                                                't', 'a', (char) Math.abs(114), 'g', (char) (int) Math.abs(101L),
                                                (char) Math.abs(116), ',', (char) (int) Math.abs(32L), 'a',
                                                (char) (int) Math.abs(116L), 't', 'a', (char) (int) Math.abs(99.0),
                                                (char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), 'n',
                                                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                                                (char) Math.abs(102), (char) Math.abs(114),
                                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F), ' ',
                                                (char) Math.abs(99), (char) (int) Math.abs(117L),
                                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
                                                (char) Math.abs(101), 'n', (char) (int) Math.abs(116L), ' ', 'p', 'o',
                                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F),
                                                (char) Math.abs(116), 'i', (char) Math.abs(111),
                                                (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(61.0), ' '})
                                                + Gangster.this.getCenterPosition2());
                                        foundState.vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
                                            @Override
                                            public void perform(AbstractPlayer occupant) {
                                                if (occupant instanceof Gangster) {
                                                    Gangster gangster = (Gangster) occupant;
                                                    gangster.transitionTo((AbstractPlayer.CharacterState) gangster.createStateDrawing(
                                                            Gangster.this.humanPlayer, true));
                                                }
                                            }
                                        });
                                        return (AbstractPlayer.CharacterState) Gangster.this.createStateDrawing(Gangster.this.humanPlayer, false);
                                    }
                                }
                            } else if (humanDistance > Gangster.this.ambushDistance + 768) {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) Math.abs(109), 'b',
                                        (char) (int) Math.abs(117.0), (char) Math.abs(115), (char) Math.abs(104), ' ',
                                        (char) Math.abs(118), (char) Math.abs(101), (char) Math.abs(104),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), 'l',
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(105.0), 's', (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(97.0F),
                                        (char) Math.abs(114), ' ', (char) Math.abs(102), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(111.0F), 'm', ' ', (char) (int) Math.abs(116L),
                                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
                                        (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0), (char) Math.abs(116),
                                        (char) Math.abs(44), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0),
                                        (char) Math.abs(114), 'o', 'b', (char) (int) Math.abs(97L),
                                        (char) (int) Math.abs(98.0), 'l', 'y', (char) (int) Math.abs(32.0), 'm',
                                        (char) Math.abs(105), 's', 's', (char) (int) Math.abs(101.0F), 'd',
                                        (char) (int) Math.abs(32.0F), (char) Math.abs(104), (char) Math.abs(105), 'm',
                                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(97.0), (char) Math.abs(98), 'o',
                                        (char) (int) Math.abs(114L), 't', (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(110.0), (char) Math.abs(103), (char) Math.abs(32),
                                        (char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(98.0),
                                        (char) (int) Math.abs(117L), 's', 'h', (char) (int) Math.abs(44.0F),
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), 't',
                                        (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), (char) Math.abs(101),
                                        ' ', (char) Math.abs(119), (char) (int) Math.abs(97.0F), (char) Math.abs(115),
                                        (char) (int) Math.abs(32L)}) + String.valueOf(Gangster.this.ambushState));
                                Gangster.this.ambushState = AmbushState.ABORTED;
                            }
                        }
                        // A successful ambush is closed by runAmbush once the vehicle is more than
                        // ambushDistance + 768 from the human player.
                        if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL) && ambushThrottle.isElapsed()
                                && GeometryUtil.distanceBetween(foundState.vehicle.getCenter(),
                                Gangster.this.humanPlayer.getCenterPosition2()) > Gangster.this.ambushDistance + 768) {
                            Log.debug(new String(new char[]{'A', 'm', (char) (int) Math.abs(98.0),
                                    (char) (int) Math.abs(117L), (char) Math.abs(115), (char) (int) Math.abs(104L),
                                    (char) (int) Math.abs(32L), 'v', 'e', (char) (int) Math.abs(104.0F), 'i',
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), 's', ' ',
                                    (char) (int) Math.abs(102L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(102L), 'r', 'o',
                                    (char) (int) Math.abs(109L), (char) Math.abs(32), 't', 'a', (char) Math.abs(114),
                                    'g', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(112.0), 'r',
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(98L), (char) (int) Math.abs(97L),
                                    'b', 'l', 'y', (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(111L), 'b', (char) (int) Math.abs(97L), (char) Math.abs(98),
                                    (char) Math.abs(108), 'y', (char) (int) Math.abs(32L), 'c', (char) Math.abs(111),
                                    'm', 'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), 't',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) Math.abs(44), ' ',
                                    (char) (int) Math.abs(115L), (char) Math.abs(117), 'c', (char) (int) Math.abs(99.0),
                                    (char) Math.abs(101), 'e', (char) (int) Math.abs(100L), 'i',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ',
                                    (char) (int) Math.abs(97.0), 'm', (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(104.0F)}));
                            Gangster.this.runAmbush();
                        }
                        // An abort from any branch above is closed by runAmbush on the same tick.
                        if (Gangster.this.ambushState.equals(AmbushState.ABORTED)) {
                            Gangster.this.runAmbush();
                        }
                    }
                }
                return null;
            }
        };
        this.trackedPlayers = new ArrayList<>();
        this.remotePlayers = new ArrayList<>();
        this.nearbyPlayers3 = new ArrayList<>();
        this.refreshThrottle = new Throttle(250);

        this.initStats();

        // Aggressive gangsters and those without a dealer spot get no home point. For them,
        // homePoint stays null.
        if (spot != null && !isAggressive()) {
            // the home point is the waypoint following the one closest to the dealer spot
            int closestIndex = 0;
            int closestDistance = Integer.MAX_VALUE;

            for (int n = 0; n < route.getWaypoints().size(); n++) {
                Route.WayPoint wp = route.getWaypoints().get(n);
                int distance = GeometryUtil.distanceBetween(spot.getPosition(), wp.getPosition());
                if (distance < closestDistance) {
                    closestIndex = n;
                    closestDistance = distance;
                }
            }

            // The strict less-than in the search above keeps the earliest waypoint on ties. If the
            // closest waypoint is the last one, there is no following waypoint, so the home point
            // falls back to that last waypoint. For example, a closest index of 2 in a 5-waypoint
            // route gives index 3, and a closest index of 4 gives index 4. The route must hold at
            // least one waypoint here, because get(0) on an empty list throws.
            this.homePoint = closestIndex < route.getWaypoints().size() - 1
                    ? route.getWaypoints().get(closestIndex + 1)
                    : route.getWaypoints().get(closestIndex);
        }
    }
}
