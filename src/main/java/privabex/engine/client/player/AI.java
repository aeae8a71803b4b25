/*
 * Drives computer-controlled characters along pedestrian or vehicle routes and makes them panic
 * and run away from armed characters. A per-character state manager plugs extra transitions into
 * the base state machine: it turns idle vehicle drivers into route drivers, teleports offscreen
 * walkers along their pedestrian route, and leaves every other case to the base handling. Threat
 * detection gathers nearby characters under a throttle. The flee logic boxes in the armed ones,
 * probes positions just outside that box, and asks the path manager for a route there, which
 * becomes a PanicRoute. When a panic route is later revised, setRoute re-checks its destination
 * and may flee again, and leaving the panicked state clears the remembered threats.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.pathfinding.PathRequestManager.PathResult;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;

/**
 * Base class for computer-controlled characters. Follows pedestrian and vehicle routes and panics, fleeing from nearby armed threats.
 */
abstract public class AI extends AbstractPlayer implements Walker, Navigable {

	/**
	 * Set to true in onWeaponReady when the current route has a pedestrian route id; setRoute
	 * clears it again for a null route or one without that id.
	 */
	private boolean routeActive;

	/**
	 * Exposed through isPaused and setPaused; followRoute resets it to false.
	 */
	private boolean stopRequested;

	/**
	 * Throttle with a period of 3000, used only to space out the offscreen teleport along a
	 * pedestrian route.
	 */
	private Throttle routeThrottle = new Throttle(3000);

	/**
	 * Written by setBlocked and read back by isAtTargetPosition; nothing else here touches it.
	 */
	private boolean pathBlocked;

	/**
	 * Written by setMoving and returned by isMoving.
	 */
	private boolean avoidingPlayers;
	
	
	
	/**
	 * Perimeter sides that produced no waypoints in the last flee attempt; computeFleeRoute skips
	 * them and empties the set once it gets a usable route.
	 */
	private Set<PerimeterSide> blockedSides = new HashSet<PerimeterSide>();

	/**
	 * Side of the threat box on which the chosen flee position lies.
	 */
	private enum PerimeterSide {
		TOP, LEFT, BOTTOM, RIGHT
	};

	/**
	 * Panicked state: both overrides return true, so a panicking character may move and runs
	 * rather than walks.
	 */
	static class AIStatePanicked extends CharacterState {

		public AIStatePanicked(AbstractPlayer character) {
			super(character, true);
		}

		@Override
		protected boolean canWalkOrRun() {
			return true;
		}

		@Override
		boolean isRunningByDefault() {
			return true;
		}

	}

	/**
	 * Pair of accessors that get and set a PlayerGroup.
	 */
	static public interface StateHolder {

		void setState(PlayerGroup group);

		PlayerGroup getState();

	}

	/**
	 * No AI-specific state is set here; the speed fields are randomised by their initialisers for
	 * each instance.
	 */
	public AI(BaseCharacter character, CharacterState initialState, MapInstanceAbstract mapInstance) {
		super(character, initialState, mapInstance);
	}

	/**
	 * Returns the new position if it is unoccupied and closer to this character than the current closest position, otherwise the current closest position.
	 */
	private Position pickCloserPosition(Position newPosition, Position currentClosestPosition, MapInstanceAbstract mapInstance) {
		// if new position is closer to us than the old position and is not occupied, then pick it
		if ((currentClosestPosition == null
				|| Math.abs((newPosition.getRoundedX() - getCenterX2())) + Math.abs((newPosition.getRoundedY() - getCenterY2())) < Math.abs((currentClosestPosition.getRoundedX() - getCenterX2()))
						+ Math.abs((currentClosestPosition.getRoundedY() - getCenterY2())))
				&& mapQuery2.getContainingOutOfBoundsAreas(newPosition.getRoundedX(), newPosition.getRoundedY(), getBoundsRect().getWidth(), getBoundsRect().getHeight(), false, this, null, true).isEmpty()) {
			// Reached when there was no candidate yet, or the new one is strictly nearer by
			// Manhattan distance from this character's centre and its bounds-sized footprint hits
			// no out-of-bounds area. Example: with the centre at (100,100) and the current pick at
			// (130,100), which is 30 away, a free candidate at (100,120), which is 20 away,
			// replaces it. A tie keeps the earlier candidate.
			currentClosestPosition = newPosition;
		}

		return currentClosestPosition;
	}

	/**
	 * Because Math.random() is in [0,1), the result lies between about 3.016 and 3.077 (6.7328 to
	 * 6.8672, times 0.44802865).
	 */
	public static float randomRunSpeed() {
		return (float) (Math.random() * 0.13440859615802764 + 6.732795892655849) * 0.44802865F;
	}

	/**
	 * Same form as randomRunSpeed with a lower base, giving roughly 1.224 to 1.285.
	 */
	public static float randomWalkSpeed() {
		return (float) (Math.random() * 0.13440859615802764 + 2.7327956542372704) * 0.44802865F;
	}

	/**
	 * Answer from the last full scan in collectNearbyThreats, handed back while searchThrottle has
	 * not elapsed.
	 */
	private boolean hasCachedTarget;

	/**
	 * Only a vehicle route driver can report idle here, and it does so while a halt has been
	 * requested.
	 */
	@Override
	public boolean isIdle() {
		CharacterState state = getCurrentState();
		if (state instanceof VehicleRouteDriver) {
			VehicleRouteDriver driverState = (VehicleRouteDriver) state;
			return driverState.isHaltRequested();
		} else {
			return false;
		}
	}

	@Override
	void onWeaponReady() {
		super.onWeaponReady();

		// A route with a pedestrian route id marks routing active, which holds back the offscreen
		// teleport in the pedestrian-route transition.
		Route route = getRoute();

		if (route != null && route.getPedestrianRouteId() != null) {
			routeActive = true;
		}
	}

	@Override
	void onStateChanged(CharacterState oldState, CharacterState newState) {
		super.onStateChanged(oldState, newState);

		// Leaving panic forgets the remembered threats, so isNearThreat returns false until
		// computeFleeRoute records new ones.
		if (oldState instanceof AIStatePanicked) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) Math.abs(115),
					(char) (int) Math.abs(101.0), 't', (char) Math.abs(116), 'i', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(103L), (char) Math.abs(32), 'p', (char) (int) Math.abs(97.0F), 'n', 'i',
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));

			// The log call above only writes a debug message; clearing the list is the actual
			// effect.
			threats.clear();
		} else if (oldState instanceof AIStateFollowingPedestrianRoute) {
			((AIStateFollowingPedestrianRoute) oldState).runningOutOfVehiclePath = false;
		}
	}

	/**
	 * Only a vehicle route driver reacts, by starting a forced passage; setTarget also lands here.
	 */
	@Override
	public void onRefresh() {
		CharacterState state = getCurrentState();
		if (state instanceof VehicleRouteDriver) {
			VehicleRouteDriver driverState = (VehicleRouteDriver) state;
			driverState.beginForcedPassage();
		}
	}

	/**
	 * The AI manager gets first say, and the base resolution is used whenever it returns null.
	 */
	@Override
	CharacterState resolveTransition(CharacterState oldState, CharacterState newState) {
		CharacterState nextState = applyStateTransition(oldState, newState, panicStateManager);

		if (nextState == null) {
			return super.resolveTransition(oldState, newState);
		} else {
			return nextState;
		}
	}

	/**
	 * Adds overloads for the three AI-only states; applyStateTransition picks one by the runtime
	 * type of the new state.
	 */
	static abstract class StateManagerAI extends StateManager {
		abstract CharacterState manageState(CharacterState oldState, AIStateFollowingPedestrianRoute newState);

		abstract CharacterState manageState(CharacterState oldState, AIStatePanicked newState);

		abstract CharacterState manageState(CharacterState oldState, VehicleRouteDriver newState);
	}

	/**
	 * A null return from any overload means no AI-specific transition, so the base handling
	 * decides.
	 */
	private StateManagerAI panicStateManager = new StateManagerAI() {

		@Override
		CharacterState manageState(CharacterState oldState, final AIStatePanicked newState) {
			// When a state is already active, the choice goes through getTransition with
			// StateHitByVehicle; with no previous state the default applies.
			if (oldState != null) {
				return getTransition(oldState, StateHitByVehicle.class);
			} else {
				return null;
			}
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateDeadDyingComplete newState) {
			return null;
		}

		@Override
		CharacterState manageState(final CharacterState oldState, final StateDeadFalling newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateDrawingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateDrawingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateDriving newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateHitByVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateHolsteringInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateHolsteringNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateIdle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateIdleInVehicle newState) {
			// Only applies when no state precedes the new one.
			if (oldState == null) {
				// Characters due to respawn go offscreen instead of idling in the vehicle.
				if (newState.character.shouldRespawn()) {
					return new StateOffscreen(newState.character);
				} else if (newState.getClass().equals(StateIdleInVehicle.class) == true) {
					// Only a driver whose route carries a pedestrian route id is switched to route
					// driving along that route.
					if (newState.driver && newState.getRoute() != null && newState.getRoute().getPedestrianRouteId() != null) {
						return new VehicleRouteDriver(AI.this, newState.vehicle, newState.getRoute());
					}
				}
			}

			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateIdleWithWeaponInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateIdleWithWeaponNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateInjuryFlynching newState) {
			return null;
		}

		@Override
		CharacterState manageState(final CharacterState oldState, final StateOffscreen newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateShootingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateShootingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final StateTransacting newState) {
			return null;
		}

		@Override
		CharacterState manageState(final CharacterState oldState, final StateWaitingForTransaction newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, final VehicleRouteDriver newState) {
			// With no previous state, the route driver picks its own starting state through
			// updateRouteState.
			if (oldState == null) {
				return newState.updateRouteState();
			} else {
				return null;
			}
		}

		// Moves a walker that cannot be seen straight to its next waypoint, then still returns
		// null so the normal transition goes ahead.
		@Override
		CharacterState manageState(CharacterState oldState, AIStateFollowingPedestrianRoute newState) {
			// Held so that the route cannot be swapped by setRoute or computeFleeRoute while it is
			// read and the position is changed.
			synchronized (routeLock) {
				Route currentRoute = getRoute();
				// Every condition must hold: routing not active, own bounds off screen, a
				// pedestrian route with waypoints left, fewer waypoints than getRoute3() has, and
				// the throttle elapsed. The throttle is checked last, so it is queried only when
				// all other conditions hold.
				if (isRouteActive() == false && MapScreen.getInstance().isRectangleVisible(getBounds()) == false && currentRoute != null && currentRoute.getPedestrianRouteId() != null
						&& currentRoute.getWaypoints().isEmpty() == false && currentRoute.getWaypoints().size() < getRoute3().getWaypoints().size() && routeThrottle.isElapsed()) {
					// not onscreen: move straight to the next waypoint unless it is in the viewport
					WayPoint waypoint = currentRoute.getWaypoints().get(0);
					// The position is offset by the bounds origin so that the bounds corner, not
					// the sprite origin, lands on the waypoint; a waypoint inside the viewport is
					// left for normal walking so that no jump is seen.
					if (MapScreen.getInstance().isRectInViewport(waypoint.getX() - getBoundsRect().getMinX2(), waypoint.getY() - getBoundsRect().getMinY2(), getWidth(),
							getHeight()) == false) {
						Log.debug(new String(new char[]{(char) Math.abs(84), 'e', 'l', 'e', (char) (int) Math.abs(112L),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(116L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103L),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(98L), (char) Math.abs(97), 'c',
								(char) Math.abs(107), ' ', 't', 'o', (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(112.0F), (char) Math.abs(101), (char) (int) Math.abs(100L),
								(char) (int) Math.abs(101L), (char) Math.abs(115), 't', (char) Math.abs(114),
								(char) Math.abs(105), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L),
								(char) Math.abs(32), 'r', (char) Math.abs(111), (char) (int) Math.abs(117.0),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) Math.abs(44), ' ',
								(char) Math.abs(91)}) + AI.this + new String(new char[]{(char) (int) Math.abs(93L)}));
						setX(waypoint.getX() - getBoundsRect().getMinX2());
						setY(waypoint.getY() - getBoundsRect().getMinY2());
					}
				}
			}

			return null;
		}

	};

	/**
	 * Copy of the threat list from the last full scan, replayed to callers while searchThrottle
	 * has not elapsed.
	 */
	private List<AbstractPlayer> cachedNearby = new ArrayList<AbstractPlayer>();

	/**
	 * Throttle with a period of 300 that limits full scans in collectNearbyThreats.
	 */
	protected Throttle searchThrottle = new Throttle(300);

	/**
	 * Drawn once per instance so that characters move at slightly different paces; the setters
	 * override it.
	 */
	private float walkSpeed = randomWalkSpeed();
	private float runSpeed = randomRunSpeed();

	/**
	 * Marker for following a pedestrian route; it behaves as StateIdle apart from the
	 * runningOutOfVehiclePath flag read by isVehicleEntryBlocked.
	 */
	static class AIStateFollowingPedestrianRoute extends StateIdle {

		public AIStateFollowingPedestrianRoute(AbstractPlayer character) {
			super(character);
		}
	}

	@Override
	public boolean isMoving() {
		return avoidingPlayers;
	}

	/**
	 * @return true if following a vehicle route, or offscreen with a pedestrian route to follow
	 */
	@Override
	public boolean isBlocked() {
		CharacterState state = this.getCurrentState();
		if (state instanceof VehicleRouteDriver) {
			return true;
		} else if (state instanceof StateOffscreen) {
			StateOffscreen offscreenState = (StateOffscreen) state;
			if (offscreenState.routeToFollow != null && offscreenState.routeToFollow.getPedestrianRouteId() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Entry is refused while a pedestrian-route follower has runningOutOfVehiclePath set;
	 * onStateChanged clears that flag when the state is left.
	 */
	@Override
	boolean isVehicleEntryBlocked() {
		CharacterState state = getCurrentState();
		if (state instanceof AIStateFollowingPedestrianRoute && ((AIStateFollowingPedestrianRoute) state).runningOutOfVehiclePath) {
			return true;
		} else {
			return super.isVehicleEntryBlocked();
		}
	}

	/**
	 * Determines the combined bounds around all armed or drawing threats inside the map shape, clipped to the map. Falls back to the bounds around this character when there are none.
	 * 
	 * @return
	 */
	Rectangle findThreatBounds(List<? extends AbstractPlayer> threats) {
		// Threats and boxes are both limited to this shape and its bounds.
		Shape mapShape = getMapInstance().getAccessibleArea();

		// Sentinels: the min values start at MAX_VALUE and the max values at -1, so the first
		// counted threat sets all four.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = -1;
		int maxY = -1;

		for (AbstractPlayer threat : threats) {
			// Both the armed and the drawing check must fail for a threat to be skipped.
			if (threat.isArmed() == false && threat.isDrawing() == false) {
				// unarmed players are not considered threats
				continue;
			}

			// skip threats outside the map shape
			if (mapShape.containsShape(threat.getBounds()) == false) {
				continue;
			}

			// Each threat adds a box reaching 0.7 of the viewport height left and right and 0.7 of
			// the viewport width up and down, clamped to the map bounds. Example: with a viewport
			// height of 1000, a threat at x=2000 spans x 1300 to 2700.
			int renderMinX = (int) Math.max(mapShape.getBounds().getMinX2(), threat.getX() - PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.7f);
			int renderMinY = (int) Math.max(mapShape.getBounds().getMinY2(), threat.getY() - PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 0.7f);
			int renderMaxX = (int) Math.min(mapShape.getBounds().getMinX2() + mapShape.getBounds().getWidth() - 1, threat.getX() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.7f);
			int renderMaxY = (int) Math.min(mapShape.getBounds().getMinY2() + mapShape.getBounds().getHeight() - 1, threat.getY() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 0.7f);

			// The result is the union of all threat boxes.
			minX = Math.min(renderMinX, minX);
			minY = Math.min(renderMinY, minY);

			maxX = Math.max(renderMaxX, maxX);
			maxY = Math.max(renderMaxY, maxY);
		}

		// A negative maxX means no threat was counted, so the same box is built around this
		// character instead.
		if (maxX < 0) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L),
					(char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(105),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), ' ', 'w', (char) (int) Math.abs(105.0),
					't', 'h', ' ', (char) Math.abs(118), 'i', 's', 'i', (char) (int) Math.abs(98.0F),
					(char) Math.abs(108), 'e', ' ', (char) (int) Math.abs(119L), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(97.0), 'p', 'o', (char) Math.abs(110), (char) (int) Math.abs(44.0F),
					(char) (int) Math.abs(32.0F), (char) Math.abs(106), 'u', (char) Math.abs(115),
					(char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(110.0F), (char) Math.abs(32), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(119L), 'a', (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(102.0F),
					'r', (char) (int) Math.abs(111.0F), 'm', (char) (int) Math.abs(32L), 'c',
					(char) (int) Math.abs(117.0F), 'r', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0F),
					(char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
					(char) (int) Math.abs(111.0), 'n'}));

			int renderMinX = (int) Math.max(mapShape.getBounds().getMinX2(), getX() - PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.7f);
			int renderMinY = (int) Math.max(mapShape.getBounds().getMinY2(), getY() - PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 0.7f);
			int renderMaxX = (int) Math.min(mapShape.getBounds().getMinX2() + mapShape.getBounds().getWidth() - 1, getX() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 0.7f);
			int renderMaxY = (int) Math.min(mapShape.getBounds().getMinY2() + mapShape.getBounds().getHeight() - 1, getY() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 0.7f);

			minX = Math.min(renderMinX, minX);
			minY = Math.min(renderMinY, minY);

			maxX = Math.max(renderMaxX, maxX);
			maxY = Math.max(renderMaxY, maxY);
		}

		// Width and height are max minus min, so a box clamped at both map edges spans the map
		// bounds less one.
		Rectangle threatBounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);

		return threatBounds;
	}

	/**
	 * Returns the remainder of the route starting after the nearest waypoint, or null if the paths to the next, midway or final waypoint cross the supplied threat bounds.
	 * 
	 * @param threatBounds
	 * @return
	 */
	Route trimRouteFromNearest(Route originalRoute, Rectangle threatBounds) {
		// Nearest waypoint by Manhattan distance to this character's position; ties keep the
		// earlier waypoint.
		WayPoint nearestWaypoint = null;
		for (WayPoint waypoint : originalRoute.getWaypoints()) {
			if (nearestWaypoint == null
					|| Math.abs(waypoint.getX() - getX()) + Math.abs(waypoint.getY() - getY()) < Math.abs(nearestWaypoint.getX() - getX()) + Math.abs(nearestWaypoint.getY() - getY())) {
				nearestWaypoint = waypoint;
			}
		}

		// The route must have at least one waypoint; with none, indexOf gives -1 and the get call
		// below throws.
		int indexOfFirstTestWaypoint = originalRoute.getWaypoints().indexOf(nearestWaypoint);
		// Testing starts one past the nearest waypoint, unless the nearest is already the last.
		if (indexOfFirstTestWaypoint < originalRoute.getWaypoints().size() - 1) {
			indexOfFirstTestWaypoint++;
		}

		WayPoint testWaypoint = originalRoute.getWaypoints().get(indexOfFirstTestWaypoint);

		// Stays true when threatBounds is null, so the route is then trimmed with no checks.
		boolean pathVerified = true;

		{ // check the paths to the next, the midway and the final waypoint
			// Each of the three checks treats a null from getIntersectingAreaAny as the swept body
			// from here to the test waypoint not crossing the threat box; a later check runs only
			// if the earlier one passed.
			if (threatBounds != null) {
				int testElevation = mapQuery2.getElevationAbsoluteForPoint(testWaypoint.getX(), testWaypoint.getY());
				if (mapQuery2.getIntersectingAreaAny(new MapArea[] { new MapArea(threatBounds.getMinX2(), threatBounds.getMinY2(), threatBounds.getWidth(), threatBounds.getHeight(), null) },
						getX(), getY(), getElevation(), testWaypoint.getX(), testWaypoint.getY(), testElevation, getWidth(), getHeight()) == null) {
					pathVerified = true;
				} else {
					pathVerified = false;
				}

				if (pathVerified == true) {
					// Midway between the first test waypoint and the end. Example: 5 waypoints
					// with the nearest at index 1 give tests at 2, then 2 + (5 - 2) / 2 = 3, then
					// 4.
					int indexOfMidwayWaypoint = indexOfFirstTestWaypoint + (originalRoute.getWaypoints().size() - indexOfFirstTestWaypoint) / 2;
					// The clamp keeps the index in range when the first test waypoint is already
					// the last one.
					indexOfMidwayWaypoint = Math.min(indexOfMidwayWaypoint, originalRoute.getWaypoints().size() - 1);

					testWaypoint = originalRoute.getWaypoints().get(indexOfMidwayWaypoint);

					testElevation = mapQuery2.getElevationAbsoluteForPoint(testWaypoint.getX(), testWaypoint.getY());
					if (mapQuery2.getIntersectingAreaAny(new MapArea[] { new MapArea(threatBounds.getMinX2(), threatBounds.getMinY2(), threatBounds.getWidth(), threatBounds.getHeight(), null) },
							getX(), getY(), getElevation(), testWaypoint.getX(), testWaypoint.getY(), testElevation, getWidth(), getHeight()) == null) {
						pathVerified = true;
					} else {
						pathVerified = false;
					}
				}

				if (pathVerified == true) {
					// Last check runs from the current position straight to the route's final
					// waypoint.
					testWaypoint = originalRoute.getWaypoints().get(originalRoute.getWaypoints().size() - 1);

					testElevation = mapQuery2.getElevationAbsoluteForPoint(testWaypoint.getX(), testWaypoint.getY());
					if (mapQuery2.getIntersectingAreaAny(new MapArea[] { new MapArea(threatBounds.getMinX2(), threatBounds.getMinY2(), threatBounds.getWidth(), threatBounds.getHeight(), null) },
							getX(), getY(), getElevation(), testWaypoint.getX(), testWaypoint.getY(), testElevation, getWidth(), getHeight()) == null) {
						pathVerified = true;
					} else {
						pathVerified = false;
					}
				}
			}
		}

		// the remaining route starts at the first tested waypoint
		if (pathVerified == true) {
			// The new route keeps every waypoint from the first tested one to the end, so the
			// nearest waypoint itself is dropped unless it was the last.
			List<WayPoint> waypoints = new ArrayList<WayPoint>();
			for (int a = indexOfFirstTestWaypoint; a < originalRoute.getWaypoints().size(); a++) {
				waypoints.add(originalRoute.getWaypoints().get(a));
			}

			Route nearestTraversablePath = new Route(waypoints);

			return nearestTraversablePath;
		} else {
			return null;
		}
	}

	@Override
	public void setBlocked(boolean blocked) {
		this.pathBlocked = blocked;
	}

	/**
	 * Returns whether any counted character is armed or drawing and, if threats is non-null,
	 * appends every counted character to it, armed or not. With onlyHostiles set, each candidate
	 * must also pass canInteractWith2. A null list lets the scan stop at the first armed match.
	 */
	boolean collectNearbyThreats(List<AbstractPlayer> threats, boolean onlyHostiles) {
		// Between scans the cached result is replayed; the cache is only as fresh as the last call
		// that passed a list.
		if (searchThrottle.isElapsed() == false) {
			if (threats != null) {
				threats.addAll(cachedNearby);
			}
			return hasCachedTarget;
		}

		boolean result = false;

		// The local player is checked first and gates its workers: when the player is dead, out of
		// reach or out of screen distance, the workers are skipped too.
		HumanPlayer localPlayer = MapScreen.getInstance().getPlayer();
		if (localPlayer.isDead() == false && canInteractWith(localPlayer) && isWithinScreenDistance(localPlayer)) {
			if (collidesWith(localPlayer) && (onlyHostiles == false || canInteractWith2(localPlayer))) {
				if (threats != null) {
					threats.add(localPlayer);
				}
				// The local player counts as a threat only when armed or drawing, but is added to
				// the list either way.
				if (localPlayer.isArmed() || localPlayer.isDrawing()) {
					result = true;
				}
				// without a list to fill, one armed threat is enough
				if (result == true && threats == null) {
					hasCachedTarget = true;
					return true;
				}
			}

			// Workers with health left are looked up on the map and tested with
			// HumanPlayer.bounds6 placed at the worker's position, using isPathClear instead of
			// collidesWith.
			for (WorkerStatus worker : localPlayer.getProfile().getWorkers()) {
				if (worker.getWorker().getHealth() > 0) {
					AbstractPlayer workerRecord = getMapInstance().findAIById(worker.getWorker().resolveId(), true);
					if (isPathClear(
							new Rectangle(workerRecord.getX() + HumanPlayer.bounds6.getMinX2(), workerRecord.getY() + HumanPlayer.bounds6.getMinY2(), HumanPlayer.bounds6.getWidth(),
									HumanPlayer.bounds6.getHeight()),
							workerRecord.getElevation(), localPlayer.getVehicle()) && (onlyHostiles == false || canInteractWith2(workerRecord))) {
						if (threats != null) {
							threats.add(workerRecord);
						}
						// Once result is true it stays true for the rest of the scan.
						if (result == true || (workerRecord.isArmed() || workerRecord.isDrawing())) {
							result = true;
						}
						if (result == true && threats == null) {
							hasCachedTarget = true;
							return true;
						}
					}
				}
			}
		}

		// Other AIs need to be alive, within screen distance, open to interaction and colliding.
		for (AI aiRecord : getMapInstance().getAis()) {
			if (aiRecord instanceof Pedestrian) {
				// pedestrians are never threats
				continue;
			}

			if (aiRecord.isDead()) {
				continue;
			}

			if (isWithinScreenDistance(aiRecord) && canInteractWith(aiRecord) && collidesWith(aiRecord)
					&& (onlyHostiles == false || canInteractWith2(aiRecord))) {
				if (threats != null) {
					threats.add(aiRecord);
				}

				if (result == true || (aiRecord.isArmed() || aiRecord.isDrawing())) {
					result = true;
				}
				if (result == true && threats == null) {
					hasCachedTarget = true;
					return true;
				}
			}
		}

		// Remote players are checked only while a multiplayer session id is set.
		if (MultiplayerManager.getInstance().getSessionId() != null) {

			for (RemotePlayerAbstract remoteRecord : getMapInstance().getRemotePlayers().values()) {
				if (remoteRecord.isDead()) {
					continue;
				}

				if (isWithinScreenDistance(remoteRecord) && canInteractWith(remoteRecord) && collidesWith(remoteRecord)
						&& (onlyHostiles == false || canInteractWith2(remoteRecord))) {
					if (threats != null) {
						threats.add(remoteRecord);
					}

					if (result == true || (remoteRecord.isArmed() || remoteRecord.isDrawing())) {
						result = true;
					}
					if (result == true && threats == null) {
						hasCachedTarget = true;
						return true;
					}
				}
			}
		}

		// The cache is refreshed only when a list was filled; a call with a null list updates
		// hasCachedTarget alone.
		if (threats != null) {
			cachedNearby.clear();
			cachedNearby.addAll(threats);
		}
		hasCachedTarget = result;

		return result;
	}

	/**
	 * True only for a vehicle route driver with a yield requested.
	 */
	@Override
	public boolean isAtTarget() {
		CharacterState state = getCurrentState();
		if (state instanceof VehicleRouteDriver) {
			VehicleRouteDriver driverState = (VehicleRouteDriver) state;
			return driverState.isYieldRequested();
		} else {
			return false;
		}
	}

	/**
	 * The route comes from the vehicle route driver or, offscreen, from the pedestrian route
	 * waiting to be followed; any other state yields null, and hasRoute reports this.
	 */
	@Override
	public Route getRoute2() {
		CharacterState state = getCurrentState();
		if (state instanceof VehicleRouteDriver) {
			VehicleRouteDriver driverState = (VehicleRouteDriver) state;
			return driverState.getRoute();
		} else if (state instanceof StateOffscreen) {
			StateOffscreen offscreenState = (StateOffscreen) state;
			if (offscreenState.routeToFollow != null && offscreenState.routeToFollow.getPedestrianRouteId() != null) {
				return offscreenState.routeToFollow;
			}
		}

		return null;
	}

	@Override
	public boolean hasRoute() {
		return getRoute2() != null;
	}

	public boolean isRouteActive() {
		return routeActive;
	}

	@Override
	public boolean isPaused() {
		return stopRequested;
	}

	/**
	 * Armed or drawing threats recorded by computeFleeRoute; read by isNearThreat and cleared when
	 * the panicked state ends.
	 */
	private List<AbstractPlayer> threats = new ArrayList<AbstractPlayer>();

	/**
	 * @return true if any remembered threat is alive, within range and collides with this character.
	 */
	boolean isNearThreat() {
		for (AbstractPlayer threatRecord : threats) {
			// pedestrians react within a shorter distance
			final int maximumNearThreatDistance;
			// Example: a living, colliding threat 500 away counts for a non-pedestrian, whose
			// limit is 800, but not for a pedestrian, whose limit is 400.
			if (this instanceof Pedestrian) {
				maximumNearThreatDistance = 400;
			} else {
				maximumNearThreatDistance = 800;
			}

			if (threatRecord.isDead() == false && GeometryUtil.distance(getX(), getY(), threatRecord.getX(), threatRecord.getY()) < maximumNearThreatDistance
					&& collidesWith(threatRecord)) {
				return true;
			}
		}

		return false;
	}

	public boolean isPanicked() {
		CharacterState state = getCurrentState();

		return state instanceof AIStatePanicked;
	}

	/**
	 * Handles only the three AI-only state types; anything else, or a null from their overloads,
	 * is left to the base implementation.
	 */
	@Override
	CharacterState applyStateTransition(CharacterState currentState, CharacterState newState, StateManager stateManager) {
		CharacterState nextState = null;

		if (stateManager instanceof StateManagerAI) {
			StateManagerAI managerAI = (StateManagerAI) stateManager;

			if (newState instanceof AIStateFollowingPedestrianRoute) {
				nextState = managerAI.manageState(currentState, (AIStateFollowingPedestrianRoute) newState);
			} else if (newState instanceof AIStatePanicked) {
				nextState = managerAI.manageState(currentState, (AIStatePanicked) newState);
			} else if (newState instanceof VehicleRouteDriver) {
				nextState = managerAI.manageState(currentState, (VehicleRouteDriver) newState);
			}
		}

		if (nextState == null) {
			return super.applyStateTransition(currentState, newState, stateManager);
		} else {
			return nextState;
		}
	}

	@Override
	public void setPaused(boolean stopRequested) {
		this.stopRequested = stopRequested;
	}

	/**
	 * Flees with a computed route; the route is also returned, or null when none was found.
	 */
	Route fleeFrom(List<? extends AbstractPlayer> threats) {
		return computeFleeRoute(threats, false);
	}

	/**
	 * An AI always reports itself as its target; setTarget ignores its argument.
	 */
	@Override
	public AbstractPlayer getTarget() {
		return this;
	}

	/**
	 * Panics and sets a route away from the bounds of the armed threats.
	 * 
	 * @param threats
	 * @param remoteFlee if true, only panics and remembers the threats without computing a route
	 */
	Route computeFleeRoute(List<? extends AbstractPlayer> threats, boolean remoteFlee) {
		// Null on every path that fails to produce a route, and only a non-null route is set on
		// the character.
		Route updatedRoute = null;

		// Panic starts before any route exists, so the character is panicked even when this method
		// later returns null.
		CharacterState currentState = getCurrentState();
		if (currentState instanceof AIStatePanicked == false) {
			transitionTo(new AIStatePanicked(this));
		}

		// Built from the whole list; findThreatBounds does its own armed check and falls back to
		// this character's position.
		Rectangle perimeterRect = findThreatBounds(threats);

		// The armed and drawing filter is repeated here because isNearThreat reads this list.
		this.threats.clear();
		for (AbstractPlayer threat : threats) {
			if (threat.isArmed() == false && threat.isDrawing() == false) {
				// unarmed players are not considered threats
				continue;
			}

			this.threats.add(threat);
		}

		// A remote flee stops here with the state changed and the threats stored, and no path is
		// requested.
		if (remoteFlee == true) {
			return null;
		}

		MapInstanceAbstract mapInstance = getMapInstance();

		// Records the side of the best candidate so that a failed path can block that side.
		PerimeterSide perimeterSide = null;
		Position lastClosestPosition = null;
		// Samples every 20 units along the top and bottom edges, from 0 to the width inclusive.
		// Example: a width of 100 gives 6 samples per side. Top and bottom are scanned before left
		// and right, so equal distances favour them.
		for (int a = 0; a <= perimeterRect.getWidth(); a += 20) {
			if (blockedSides.contains(PerimeterSide.TOP) == false) {
				// Top candidates sit a body height plus 10 above the box, so the whole body clears
				// it.
				Position newPosition = new Position(perimeterRect.getMinX2() + a, perimeterRect.getMinY2() - getHeight() - 10);
				Position closestPosition = pickCloserPosition(newPosition, lastClosestPosition, mapInstance);
				// if the new position is preferable to the old position...
				if (closestPosition != null && closestPosition.equals(lastClosestPosition) == false) {
					lastClosestPosition = closestPosition;
					perimeterSide = PerimeterSide.TOP;
				}
			}

			if (blockedSides.contains(PerimeterSide.BOTTOM) == false) {
				// Bottom candidates sit 10 below the lower edge.
				Position newPosition = new Position(perimeterRect.getMinX2() + a, perimeterRect.getMinY2() + perimeterRect.getHeight() + 10);
				Position closestPosition = pickCloserPosition(newPosition, lastClosestPosition, mapInstance);
				if (closestPosition != null && closestPosition.equals(lastClosestPosition) == false) {
					lastClosestPosition = closestPosition;
					perimeterSide = PerimeterSide.BOTTOM;
				}
			}
		}

		// Left and right edges are sampled the same way, with left candidates placed a body width
		// plus 10 outside.
		for (int a = 0; a <= perimeterRect.getHeight(); a += 20) {
			if (blockedSides.contains(PerimeterSide.LEFT) == false) {
				Position newPosition = new Position(perimeterRect.getMinX2() - getWidth() - 10, perimeterRect.getMinY2() + a);
				Position closestPosition = pickCloserPosition(newPosition, lastClosestPosition, mapInstance);
				// if the new position is preferable to the old position...
				if (closestPosition != null && closestPosition.equals(lastClosestPosition) == false) {
					lastClosestPosition = closestPosition;
					perimeterSide = PerimeterSide.LEFT;
				}
			}

			if (blockedSides.contains(PerimeterSide.RIGHT) == false) {
				Position newPosition = new Position(perimeterRect.getMinX2() + perimeterRect.getWidth() + 10, perimeterRect.getMinY2() + a);
				Position closestPosition = pickCloserPosition(newPosition, lastClosestPosition, mapInstance);
				if (closestPosition != null && closestPosition.equals(lastClosestPosition) == false) {
					lastClosestPosition = closestPosition;
					perimeterSide = PerimeterSide.RIGHT;
				}
			}
		}

		if (lastClosestPosition != null) {
			// The callback writes into the holder, and the holder is read as soon as requestPath
			// returns, so this code depends on the callback having run during that call.
			final ValueHolder<PathResult> holder = new ValueHolder<PathResult>();
			PathRequestManager.getInstance().requestPath(getX() + getBoundsRect().getMinX2(), getY() + getBoundsRect().getMinY2(), lastClosestPosition.getRoundedX(),
					lastClosestPosition.getRoundedY(), this, new CallbackParam<PathResult>() {
						@Override
						public void perform(PathResult param) {
							holder.value = param;
						}
					}, true);
			PathResult result = holder.value;
			// An empty result returns null; the character stays panicked and keeps its old route.
			if (result.isEmpty() == true) {
				return null;
			}

			List<WayPoint> route = result.getWayPoints();
			if (route == null) {
				// No waypoints to that side, so later flee attempts skip it until a route is
				// found.
				blockedSides.add(perimeterSide);
			} else {
				// Wrapped in PanicRoute so setRoute can recognise revised versions of it.
				updatedRoute = new PanicRoute(route);
				Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F), (char) Math.abs(116), ' ',
						(char) Math.abs(112), (char) (int) Math.abs(97.0F), (char) Math.abs(110),
						(char) (int) Math.abs(105L), (char) (int) Math.abs(99.0), ' ', 'r',
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 't', 'e',
						(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(114.0F), (char) Math.abs(111),
						(char) Math.abs(109), (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0), 'e',
						(char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 's', 't',
						(char) (int) Math.abs(32.0), 'a', (char) Math.abs(118), 'a', (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(98L),
						(char) (int) Math.abs(108.0F), 'e', ' ', 'o', (char) Math.abs(102), (char) (int) Math.abs(102L),
						(char) (int) Math.abs(45L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
						(char) Math.abs(101), (char) Math.abs(97), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 's',
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L), (char) Math.abs(105),
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), ',', ' ',
						(char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(117.0F), 't',
						(char) Math.abs(101), ' ', (char) Math.abs(61), (char) (int) Math.abs(32L)}) + updatedRoute
						+ new String(new char[]{',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), 'h', 'i',
								's', (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)})
						+ this);
			}
		} else {
			// no perimeter position found, pick a random unblocked position inside the threat bounds
			Position newPosition;
			do {
				// The body size is taken off the span so the sampled point keeps the whole body
				// inside the box; sampling repeats until the footprint hits no out-of-bounds area.
				int testX = (int) (perimeterRect.getMinX2() + (Math.random() * (perimeterRect.getWidth() - getWidth())));
				int testY = (int) (perimeterRect.getMinY2() + (Math.random() * (perimeterRect.getHeight() - getHeight())));
				newPosition = new Position(testX, testY);
			} while (!mapQuery2.getContainingOutOfBoundsAreas(newPosition.getRoundedX(), newPosition.getRoundedY(), getBoundsRect().getWidth(), getBoundsRect().getHeight(), false, this, null, true).isEmpty());

			// Path request with the same holder pattern as above; a null waypoint list here just
			// leaves updatedRoute null without blocking any side.
			final ValueHolder<PathResult> holder = new ValueHolder<PathResult>();
			PathRequestManager.getInstance().requestPath(getX() + getBoundsRect().getMinX2(), getY() + getBoundsRect().getMinY2(), newPosition.getRoundedX(), newPosition.getRoundedY(), this,
					new CallbackParam<PathResult>() {
						@Override
						public void perform(PathResult param) {
							holder.value = param;
						}
					}, true);
			PathResult result = holder.value;
			if (result.isEmpty() == true) {
				return null;
			}

			List<WayPoint> route = result.getWayPoints();
			if (route != null) {
				updatedRoute = new PanicRoute(route);
				Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0F),
						(char) Math.abs(116), ' ', (char) (int) Math.abs(112.0F), (char) Math.abs(97),
						(char) Math.abs(110), (char) (int) Math.abs(105L), (char) Math.abs(99), ' ',
						(char) (int) Math.abs(114.0F), 'o', 'u', (char) (int) Math.abs(116L),
						(char) (int) Math.abs(101.0), (char) Math.abs(32), 'f', (char) Math.abs(114),
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(114L), 'a', (char) Math.abs(110), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(112.0F), 'o', (char) (int) Math.abs(115.0), (char) Math.abs(105),
						(char) (int) Math.abs(116L), (char) (int) Math.abs(105L), (char) (int) Math.abs(111L),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(44.0), ' ', 'r', 'o',
						(char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0F)}) + updatedRoute
						+ new String(new char[]{(char) Math.abs(44), ' ', (char) (int) Math.abs(116.0F), 'h', 'i', 's',
								(char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
						+ this);
			}
		}

		if (updatedRoute != null) {
			// Taken under the same lock used by the pedestrian-route transition.
			synchronized (routeLock) {
				setRoute(updatedRoute);
			}

			// since we got a fresh new route, we should reset all the blocked sides
			blockedSides.clear();
		}

		return updatedRoute;
	}

	@Override
	public void setTarget(AbstractPlayer target) {
		onRefresh();
	}

	/**
	 * A revised PanicRoute is accepted only while its original destination is still free of
	 * out-of-bounds areas; otherwise a new flee is started.
	 */
	@Override
	public void setRoute(Route route) {
		if (route instanceof Route.RevisedRoute && ((Route.RevisedRoute) route).getOriginalRoute() instanceof PanicRoute) {
			try {
				List<WayPoint> originalWayPoints = ((Route.RevisedRoute) route).getOriginalRoute().getWaypoints();
				// The destination is the last waypoint of the original route; an empty original
				// list throws here and is wrapped below.
				WayPoint destination = originalWayPoints.get(originalWayPoints.size() - 1);
				// flee again if the panic destination has become blocked
				if (!mapQuery2.getContainingOutOfBoundsAreas(destination.getX(), destination.getY(), getBoundsRect().getWidth(), getBoundsRect().getHeight(), false, this, null, true).isEmpty()) {
					Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) Math.abs(99), 'a',
							(char) (int) Math.abs(108L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(117L),
							(char) (int) Math.abs(108L), (char) (int) Math.abs(97L), (char) Math.abs(116),
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0),
							'n', (char) Math.abs(105), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(32.0F),
							(char) Math.abs(114), 'o', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116L),
							(char) Math.abs(101)}));
					List<AbstractPlayer> threats = new ArrayList<AbstractPlayer>();
					// Only hostile threats are collected; the new flee sets its own route through
					// this method, not the revised one.
					if (collectNearbyThreats(threats, true) == true) {
						fleeFrom(threats);
					} else {
						Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F), 'i', (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(111.0F), (char) Math.abs(116),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) Math.abs(100), ' ',
								'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(121.0F),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L), (char) Math.abs(110),
								(char) Math.abs(101), 'm', 'i', (char) (int) Math.abs(101.0F), (char) Math.abs(115),
								(char) Math.abs(32), 'w', (char) Math.abs(105), 't', 'h', ' ',
								(char) (int) Math.abs(119L), (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
								'p', 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0F), ' ', 'i',
								(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
								(char) Math.abs(105), (char) (int) Math.abs(103L), 'h', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F),
								(char) (int) Math.abs(104.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
								(char) Math.abs(32), (char) (int) Math.abs(114L), 'e', (char) Math.abs(118),
								(char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(112L), (char) (int) Math.abs(97.0F), 'n', (char) Math.abs(105),
								(char) (int) Math.abs(99.0F), ' ', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L)}));
					}
					// This return skips the routeActive update and super.setRoute, so the
					// previous route stays in place.
					return;
				}
			} catch (Exception e) {
				// Any exception in the re-check, including ones raised while fleeing again, is
				// rethrown unchecked with the cause attached.
				throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(114),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), 'h', (char) (int) Math.abs(105L),
						(char) Math.abs(108), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(114L), (char) Math.abs(101), (char) (int) Math.abs(118.0), 'i',
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g',
						(char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) (int) Math.abs(97.0),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(105.0), (char) Math.abs(99),
						(char) Math.abs(32), (char) Math.abs(114), (char) (int) Math.abs(111L), (char) Math.abs(117),
						't', (char) Math.abs(101)}), e);
			}
		}

		// Routes without a pedestrian route id turn off routeActive, so the offscreen teleport can
		// apply again.
		if (route == null || route.getPedestrianRouteId() == null) {
			routeActive = false;
		}

		super.setRoute(route);
	}

	/**
	 * Replaces the value drawn at construction; getBaseSpeed returns it.
	 */
	public void setRunSpeed(float runSpeed) {
		this.runSpeed = runSpeed;
	}

	public void setWalkSpeed(float walkSpeed) {
		this.walkSpeed = walkSpeed;
	}

	/**
	 * Stored into avoidingPlayers, which isMoving returns.
	 */
	@Override
	public void setMoving(boolean moving) {
		this.avoidingPlayers = moving;
	}

	public boolean isAtTargetPosition() {
		return pathBlocked;
	}

	/**
	 * Returns runSpeed, while getMoveSpeed returns walkSpeed.
	 */
	@Override
	public float getBaseSpeed() {
		return runSpeed;
	}

	@Override
	public float getMoveSpeed() {
		return walkSpeed;
	}

	/**
	 * Marks routes produced by fleeing, so setRoute can recheck their destination when they are
	 * revised.
	 */
	public static class PanicRoute extends Route {

		/**
		 * Needed because Route is serializable; the class adds no fields.
		 */
		private static final long serialVersionUID = 1L;

		public PanicRoute(List<WayPoint> route) {
			super(route);
		}

	}


	/**
	 * Hidden while the map keeps it out of the local player's sight.
	 */
	public boolean isHidden() {
		return !isVisible();
	}

	/**
	 * Occupied while engaged with another character.
	 */
	public boolean isOccupied() {
		return !getCompanions().isEmpty();
	}

	/**
	 * Takes up the route again after a stop.
	 */
	@Override
	public void followRoute() {
		// Only clears the paused flag; the route itself is not changed.
		setPaused(false);
	}
}
