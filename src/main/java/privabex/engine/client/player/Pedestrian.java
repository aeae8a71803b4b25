/*
 * Drives a roadside character that walks a fixed pedestrian route, may walk up to a nearby
 * gangster to buy drugs, flees from threats, and can start out driving a vehicle. The constructor
 * places the character on its route or in its vehicle and gives it a random stat bonus.
 * updateBehaviour then picks a target gangster, a payout and the armed flag. The anonymous state
 * manager reads those fields on each state update to follow the route, approach the dealer, pay
 * from offscreen or panic. Route changes go through setRoute or fleeFrom, which broadcast the
 * pedestrian's state in a hostless multiplayer session.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.camera.GangPlacer;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianB;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianC;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianD;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianA;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianB;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianC;
import privabex.engine.client.player.pedestrian.MiddleClassPedestrianD;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianA;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianB;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianC;
import privabex.engine.client.player.pedestrian.UpperClassPedestrianD;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.w.ScheduledTask;

/**
 * Pedestrian AI that layers its own state manager over the AI base class and keeps the home route
 * in route2 apart from whatever route it is following now. Concrete subclasses supply the property
 * level, and the static create and getResourceFor methods map a type name to a subclass or a
 * sprite factory.
 */
public abstract class Pedestrian extends AI implements RemotePlayerInfo {

	
	
	/**
	 * Range in pixels used for gangster sight checks. isGangsterNear compares it with the x and y
	 * distances separately, and handleGangsterProximity and updateBehaviour compare it with a
	 * straight distance. It is public, static and mutable, so changing it affects every
	 * pedestrian.
	 */
	public static int sightRange = 180;
	
	public static int nearRange = 40;
	
	/**
	 * Sprite factories keyed by subclass type name, filled lazily by registerFactories and shared
	 * by all pedestrians.
	 */
	private static Map<String, BiFunction<String, Float, SpriteSheet>> factoriesByType = new HashMap<String, BiFunction<String, Float, SpriteSheet>>();
	
	/**
	 * Number of kills credited through addKill. getKills reports it.
	 */
	private volatile int kills;
	
	private String resourceName;

	/**
	 * Set by setWantsDrive and returned by isHostile. A false value stops isGangsterNear from ever
	 * reporting a gangster, so the pedestrian never approaches one.
	 */
	private boolean armed;

	/**
	 * Gangster this pedestrian may buy from. setTarget2 sets it, and it is cleared when the target
	 * dies, loses its anchor or updateBehaviour decides against a deal.
	 */
	private Gangster target;

	/**
	 * Backs setFinished and isFinished2. While it is true, updateBehaviour returns at once.
	 */
	private volatile boolean suspended;
	
	/**
	 * Marks the pedestrian as done with its dealer encounter, or as given up on it. While it is
	 * set, updateBehaviour returns early, the proximity check in the route state is skipped, and
	 * isHidden returns true, which makes isGangsterNear false. setHidden writes the same flag.
	 */
	volatile boolean engaged;
	
	/**
	 * Number of drug units this pedestrian buys in one deal. updateBehaviour sets it from the
	 * property level and then may multiply it or zero it.
	 */
	int payout;

	/**
	 * One-second throttle shared by wander and the panicked-state handler, so route re-planning
	 * and flee checks from both paths draw on the same allowance.
	 */
	private Throttle routeThrottle2 = new Throttle(1000);

	/**
	 * Returned both by getRouteRetries and by getHitThreshold, so the two values stay equal at 15
	 * unless the field changes.
	 */
	private int routeRetries = 15;

	
	
	/**
	 * Route that remembers the route it replaced. fleeFrom swaps originalRoute back in before
	 * planning an escape, so the pedestrian does not keep heading to a dealer.
	 */
	public static class DrugBuyRoute extends Route {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Route to restore when this one is abandoned. fleeFrom reads it through setRoute, so the
		 * restore is also broadcast.
		 */
		Route originalRoute;

		public DrugBuyRoute(List<WayPoint> waypoints, Route originalRoute) {
			super(waypoints);
			this.originalRoute = originalRoute;
		}
		
	}
	
	
	/**
	 * Marker state for walking to a dealer. It extends StateIdle but is not equal to StateIdle by
	 * class, so the idle handler's exact-class test does not send it back to route following.
	 */
	static class PedestrianStateMovingToDealer extends StateIdle {
		
		/**
		 * Creation time in milliseconds. The moving-to-dealer handler compares it with the current
		 * time to abandon walks that last more than 10 seconds.
		 */
		volatile long startMS = System.currentTimeMillis();
		
		public PedestrianStateMovingToDealer(AbstractPlayer character) {
			super(character);
		}
		
	}
	
	
	
	
	/**
	 * Adds a manageState overload for PedestrianStateMovingToDealer, which the base AI manager has
	 * no case for. applyStateTransition dispatches to that overload.
	 */
	abstract static class StateManagerPedestrian extends StateManagerAI {
		
		/**
		 * Like the other overloads, it returns a replacement state or null when it proposes no
		 * change.
		 */
		abstract CharacterState manageState(CharacterState previousState, PedestrianStateMovingToDealer newState);
		
	}
	
	
	
	
	/**
	 * Per-pedestrian state manager. Each overload handles one state type. When previous is
	 * non-null it returns getTransition's answer for the listed state classes. When previous is
	 * null it runs that state's update logic and usually returns null to stay in the state.
	 */
	private StateManagerPedestrian stateManager = new StateManagerPedestrian() {
		
		// Limits the route re-pick in the route-following state to once per 500 ms.
		Throttle slowThrottle = new Throttle(500);
		
		// Limits the gangster proximity check in the route-following state to once per 100 ms.
		Throttle fastThrottle = new Throttle(100);

		// Route-following state: it re-picks a home route when idle, checks for a nearby dealer,
		// and then runs the threat scan in wander.
		@Override
		CharacterState manageState(CharacterState previous, AIStateFollowingPedestrianRoute followingRoute) {
			// From route following, the only changes allowed are to panicked, moving to a dealer
			// or driving a vehicle route.
			if(previous != null) {
				return getTransition(previous, AIStatePanicked.class, PedestrianStateMovingToDealer.class, VehicleRouteDriver.class);
			}
			// A new route is chosen only when none is active and the pedestrian is not paused,
			// with a 25% chance per elapsed throttle. Once a route completes, its callback pauses
			// the pedestrian, so no new route is picked until something unpauses it.
			if(slowThrottle.isElapsed() && getRoute() == null && !isPaused() && Math.random() > .75) {
				// Starts the new route from the point of route2 nearest to the pedestrian, so it
				// rejoins its home route instead of walking back to the start.
				Route newRoute = trimRouteFromNearest(route2, null);
				if(newRoute != null) {					
					// When this route finishes, the pedestrian pauses. isFinished then reports
					// true.
					newRoute.setCompletionCallback(new Callback() {
						@Override
						public void perform() {
							setPaused(true);
						}
					});
					// Copies the route id and reversed flag, which sendPedestrianUpdate's remote
					// info and getName rely on.
					newRoute.setPedestrianRouteId(route2.getPedestrianRouteId());
					newRoute.setPedestrianRouteReversed(route2.getPedestrianRouteReversed());
					setRoute(newRoute);						
				}
				else {
					// Logs a debug message when no trimmed route could be built. The pedestrian
					// then tries again on a later throttle tick.
					Log.debug(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0),
							't', 'r', (char) (int) Math.abs(105.0), (char) Math.abs(97), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(32.0), 'c', (char) Math.abs(111), 'u', (char) (int) Math.abs(108.0F),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'n',
							(char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) Math.abs(115),
							(char) Math.abs(117), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(32L), 'o', 'r', (char) (int) Math.abs(105L), 'g',
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 'r',
							(char) (int) Math.abs(111.0), 'u', 't', 'e', (char) Math.abs(33)}));
				}
			}
			// The dealer check runs only while the pedestrian is not engaged, the 100 ms throttle
			// has elapsed and an armed pedestrian sees its target within sightRange. The
			// pedestrian must also be fully inside the viewport, or target the leader gangster, or
			// have a player at its centre.
			if (!engaged
					&& fastThrottle.isElapsed()
					&& isNearGangster()
					&& target != null
					&& (PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsRectangle(getHitbox())
							|| target.isLeaderGangster() || !MapScreen.getInstance().findPlayersAt(getCenterX2(), getCenterY2()).isEmpty())) {
				if (!target.isDead() && target.getAnchorPosition() != null) {
					// Offscreen here means the hitbox is not fully contained in the viewport, so a
					// pedestrian half off the screen pays at once instead of walking up.
					handleGangsterProximity(! PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsRectangle(getHitbox()));
				} else {
					target = null;
				}
			}
			wander();
			return null;
		}

		// Decides whether to start a deal. The gangster must be within sightRange, and the
		// pedestrian must be closer to the gangster than the first waypoint of its current route
		// is. For example, at 120 px from the gangster with the first waypoint 150 px away it
		// proceeds, but with that waypoint 100 px away it does not. With no route, or a route
		// without waypoints, distanceToGangsterPosition is -1 and only the sightRange test
		// applies.
		private void handleGangsterProximity(boolean offscreen) {
			int distanceToGangster = GeometryUtil.distance(getX(), getY(), target.getX(), target.getY());
			int distanceToGangsterPosition;
			if (getRoute() == null || getRoute().getWaypoints().isEmpty()) {
				distanceToGangsterPosition = -1;
			} else {
				WayPoint furthestWaypoint = getRoute().getWaypoints().get(0);
				distanceToGangsterPosition = GeometryUtil.distance(furthestWaypoint.getX(), furthestWaypoint.getY(), target.getX(), target.getY());
			}
			if (distanceToGangster < sightRange && (distanceToGangsterPosition == -1 || distanceToGangster < distanceToGangsterPosition)) {
				// Visible pedestrians walk up to the dealer; offscreen ones pay right away.
				if (! offscreen) {
					approachGangster(target);
				} else {
					collectDrugPayment(target);
					// Marks the deal as done so this pedestrian does not pay again on later ticks.
					engaged = true;
				}
			}
		}

		// Panicked state. Once a flee route has run out, or the pedestrian is back at the end of
		// its home route, it returns to route following when no threats remain. Otherwise it plans
		// a new flee route.
		@Override
		CharacterState manageState(CharacterState previous, AIStatePanicked panickedState) {
			// The last waypoint is read before the previous-state check, but it is only used in
			// the update branch below.
			WayPoint lastWaypoint = null;
			Route currentRoute = getRoute();
			if(currentRoute != null) {
				lastWaypoint = currentRoute.getLastWaypoint();
			}
			// From panic the only changes allowed are to idle or to dying.
			if(previous != null) {
				return getTransition(previous, StateIdle.class, StateDeadFalling.class);
			}			
			// With no route, it rescans for threats. An empty scan ends the panic, and otherwise
			// it flees again from the fresh candidate list.
			if (currentRoute == null && routeThrottle2.isElapsed()) {
				candidates.clear();
				if(!collectNearbyThreats(candidates, true)) {
					return new AI.AIStateFollowingPedestrianRoute(panickedState.character);
				}
				fleeFrom(candidates);
			}
			else if(currentRoute != null && lastWaypoint != null && lastWaypoint.equals(route2.getLastWaypoint()) && routeThrottle2.isElapsed()) {
				candidates.clear();
				// Reaching the end of the home route ends the panic only when isNearThreat and a
				// fresh scan both find nothing.
				if(!isNearThreat() && !collectNearbyThreats(candidates, true)) {
					return new AI.AIStateFollowingPedestrianRoute(panickedState.character);
				}
			}
			return null;
		}

		// The overloads that return null here and below propose no change and do no update work
		// for that state, so the decision falls through to the base handling in
		// applyStateTransition.
		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateDeadDyingComplete dyingState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateDeadFalling fallState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateDrawingInVehicle drawingVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateDrawingNoVehicle drawingState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateDriving drivingState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateHitByVehicle hitByVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateHolsteringInVehicle holsteringVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateHolsteringNoVehicle holsteringState) {
			return null;
		}

		// Idle state: it only admits panic as a change and otherwise sends a plain idle pedestrian
		// back onto its route.
		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateIdle idle) {
			if(previous != null) {
				return getTransition(previous, AIStatePanicked.class);
			}
			// The exact-class test skips subclasses such as PedestrianStateMovingToDealer, whose
			// own overload handles them.
			if(idle.getClass().equals(StateIdle.class)) {
				return new AI.AIStateFollowingPedestrianRoute(idle.character);
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateIdleInVehicle idleInVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateIdleWithWeaponInVehicle idleWithWeaponInVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateIdleWithWeaponNoVehicle idleWithWeaponState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateInjuryFlynching injuryFlynchState) {
			return null;
		}

		// Offscreen state, used as a two-step switch on updateIntervalMS. At 1000 ms, a leader
		// gangster within three times sightRange (540 px on each axis) drops the interval to 100
		// ms. On the next update the interval is not 1000, so a pedestrian that is not engaged and
		// has a target runs handleGangsterProximity as offscreen and pays at once. Otherwise the
		// interval goes back to 1000 ms.
		@Override
		CharacterState manageState(CharacterState previous, AbstractPlayer.StateOffscreen offscreenState) {
			// Pedestrians riding in a vehicle skip the offscreen dealer logic entirely.
			if (offscreenState.vehicle != null) {
				return null;
			}
			// This is computed before the interval is changed below, so a switch to 100 ms takes
			// effect only on the next update.
			boolean effectivelyOffscreen = offscreenState.updateIntervalMS != 1000L;
			if (! effectivelyOffscreen && isGangsterNear(sightRange * 3, true)) {
				offscreenState.updateIntervalMS = 100L;
			}
			if (effectivelyOffscreen) {
				if (! engaged && target != null) {
					handleGangsterProximity(true);
				} else {
					offscreenState.updateIntervalMS = 1000L;
				}
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, StateShootingInVehicle shootingInVehicleState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, StateShootingNoVehicle shootingState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, StateTransacting transactingState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, StateWaitingForTransaction waitingState) {
			return null;
		}

		// Moving-to-dealer state. After 10 seconds with no other change requested it drops the
		// route and falls back to plain idle, which the idle handler then turns into route
		// following.
		@Override
		CharacterState manageState(CharacterState previous, PedestrianStateMovingToDealer movingState) {
			if(System.currentTimeMillis() - movingState.startMS > 10000 && previous == null) {
				Log.debug(new String(new char[]{(char) Math.abs(80), (char) (int) Math.abs(101L), 'd',
						(char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(116.0), 'r',
						(char) (int) Math.abs(105L), 'a', (char) (int) Math.abs(110.0F), ' ',
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), 'o', 'k', (char) Math.abs(32),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(32L), 'l',
						'o', 'n', (char) (int) Math.abs(103.0F), ' ', 'w', 'a', (char) (int) Math.abs(108L),
						(char) Math.abs(107), (char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(117L), 'p', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
						(char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(100.0), (char) (int) Math.abs(101.0F),
						'a', (char) Math.abs(108), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(44.0F), ' ', (char) Math.abs(115), 'k', 'i',
						(char) (int) Math.abs(112.0F), (char) (int) Math.abs(112L), (char) Math.abs(105), 'n', 'g'}));
				// Goes through setRoute, so the cleared route is also broadcast.
				setRoute(null);
				return new StateIdle(movingState.character);
			}
			// While walking to a dealer, the only changes allowed are back to route following or
			// to panic.
			if(previous != null) {
				return getTransition(previous, AIStateFollowingPedestrianRoute.class, AIStatePanicked.class);
			}
			// The threat scan still runs, so a threat during the walk can make the pedestrian
			// flee.
			wander();
			return null;
		}

		@Override
		CharacterState manageState(CharacterState previous, VehicleRouteDriver vehicleRouteDriver) {
			return null;
		}
		
	};
	
	/**
	 * Copy of the home route, with its id and reversed flag. Route re-picks trim from it, the
	 * panic handler compares against its last waypoint, updateBehaviour scans its waypoints for
	 * gangsters, and getName and getRoute3 return it.
	 */
	private Route route2;
	
	/**
	 * True only when the pedestrian was constructed inside a vehicle.
	 */
	private boolean drivesVehicle;

	/**
	 * Reused scratch list for collectNearbyThreats. It is cleared before each scan, and
	 * onVehicleTakenBy flees from whatever the last scan left in it.
	 */
	private List<AbstractPlayer> candidates;
			
	/**
	 * Foot pedestrian with separate local and remote routes, starting from a blank character at
	 * the origin facing east.
	 */
	protected Pedestrian(Route route, Route remoteRoute, MapInstanceAbstract mapInstance) {
		this(new BaseCharacter(0, new Position(0,0), null, Orientation.EAST, 0, 0), route, remoteRoute, null, mapInstance);
	}

	/**
	 * Like the constructor above, but a non-null vehicle puts the pedestrian in the driver's seat.
	 */
	protected Pedestrian(Route route, Route remoteRoute, VehicleInstance vehicle, MapInstanceAbstract mapInstance) {
		this(new BaseCharacter(0, new Position(0,0), null, Orientation.EAST, 0, 0), route, remoteRoute, vehicle, mapInstance);
	}
	
	/**
	 * Uses the same route as both the home route and the route that places the pedestrian.
	 */
	protected Pedestrian(Route route, final MapInstanceAbstract mapInstance) {
		this(new BaseCharacter(0, new Position(0,0), null, Orientation.EAST, 0, 0), route, route, null, mapInstance);
	}

	/**
	 * Full constructor. route becomes the home route2. remoteRoute gives the waypoints that are
	 * followed first, tagged with route2's id and reversed flag. It throws IllegalStateException
	 * for a foot pedestrian whose route lacks either of those tags.
	 */
	protected Pedestrian(BaseCharacter character, Route route, Route remoteRoute, VehicleInstance vehicle, MapInstanceAbstract mapInstance) {
		// The initial route-following state is built with a null character.
		super(character, new AIStateFollowingPedestrianRoute(null), mapInstance);
		// Wraps the waypoints in a new Route object so that later changes to route2's callbacks
		// and flags do not touch the caller's route.
		this.route2 = new Route(route.getWaypoints());
		this.route2.setPedestrianRouteId(route.getPedestrianRouteId());
		this.route2.setPedestrianRouteReversed(route.getPedestrianRouteReversed());
		// Takes its id and reversed flag from route2, not from remoteRoute.
		Route remoteRouteC = new Route(remoteRoute.getWaypoints());
		remoteRouteC.setPedestrianRouteId(route2.getPedestrianRouteId());
		remoteRouteC.setPedestrianRouteReversed(route2.getPedestrianRouteReversed());
		if(vehicle != null) {
			setX(vehicle.getCenterX());
			setY(vehicle.getCenterY());
			// Enters the vehicle right away and hands the remote route to the driving state
			// instead of the pedestrian itself.
			StateDriving driving = enterVehicle(vehicle, true);
			driving.setRoute(remoteRouteC);
			drivesVehicle = true;
			transitionTo(driving);
		}
		else {
			// Pedestrians on foot need both a route id and a reversed flag.
			if (route.getPedestrianRouteId() == null || route.getPedestrianRouteReversed() == null) {
				throw new IllegalStateException(new String(new char[]{'C', (char) (int) Math.abs(114L),
						(char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(110L), 'g', ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) (int) Math.abs(115L),
						(char) (int) Math.abs(116.0), (char) Math.abs(114), 'i', 'a', 'n', (char) Math.abs(32), 'w',
						(char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(104L),
						(char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), ' ',
						(char) (int) Math.abs(115L), (char) Math.abs(117), (char) (int) Math.abs(112L), 'p',
						(char) Math.abs(108), (char) (int) Math.abs(121.0), 'i', (char) (int) Math.abs(110.0), 'g',
						(char) (int) Math.abs(32L), 'r', 'o', 'u', (char) (int) Math.abs(116.0F),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0), 'd',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0F), 'e',
						(char) (int) Math.abs(114.0), 's', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
						' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
						(char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'n', 'g'}));
			}
			// Offsets by the bounds' minimum corner so that this corner lands exactly on the first
			// waypoint. approachGangster's path requests use the same offset convention.
			getCharacter().getPosition().setX(remoteRouteC.getWaypoints().get(0).getX() - getBounds2().getMinX2());
			getCharacter().getPosition().setY(remoteRouteC.getWaypoints().get(0).getY() - getBounds2().getMinY2());
			// Pauses the pedestrian when the route ends, which is what isFinished reports.
			remoteRouteC.setCompletionCallback(new Callback() {
				@Override
				public void perform() {
					setPaused(true);
				}
			});
			// local is true, so constructing a pedestrian does not broadcast a route update.
			setPedestrianRoute(remoteRouteC, true);
		}
		// Random stat bonus given with about a 34% chance (Math.random() > .66) and 0 otherwise.
		// Lower class gets 1 to 10, middle class 6 to 20, and any other level 12 to 40. For
		// example, a random value of 0.5 at middle class gives round(7.0) + 6 = 13.
		int adjustment = 0;
		if(getPropertyLevel().equals(PropertyType.PropertyLevel.LOWERCLASS)) {
			if(Math.random() > .66) {
				adjustment = (int) Math.round(Math.random() * 9d) + 1;
			}
		}
		else if(getPropertyLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS)) {
			if(Math.random() > .66) {
				adjustment = (int) Math.round(Math.random() * 14d) + 6;
			}
		}
		else {
			if(Math.random() > .66) {
				adjustment = (int) Math.round(Math.random() * 28d) + 12;
			}
		}
		adjustStat(adjustment);
		// Created last, after every route and stat call above has run.
		candidates = new ArrayList<AbstractPlayer>();
	}
	
			
	
	/**
	 * Broadcasts this pedestrian's remote info as a one-element update set. It sends only when the
	 * client is in a multiplayer session that reports no host and canSpawnRemote allows it.
	 */
	private void sendPedestrianUpdate() {
		if(MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() == null) {
			if(canSpawnRemote()) {
				RemotePedestrianInfo info = MultiplayerManager.getInstance().createRemotePedestrianInfo(this);
				CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<>(Arrays.asList(info))));
				// Logs a debug message only for pedestrians whose bounds touch the viewport.
				if(PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(getBounds())) {
					Log.debug(new String(new char[]{(char) Math.abs(66), 'r', (char) Math.abs(111), (char) Math.abs(97), 'd',
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0F), 'n', 'g',
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(100.0F),
							'e', (char) Math.abs(115), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), 'i',
							(char) (int) Math.abs(97.0F), (char) Math.abs(110), ' ', (char) (int) Math.abs(99L),
							(char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
							(char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32), (char) (int) Math.abs(115.0F),
							(char) (int) Math.abs(116.0F), (char) Math.abs(97), (char) Math.abs(116), 'e', ' ', '['}) + info
							+ new String(new char[]{(char) (int) Math.abs(93L)}));
				}
			}
		}
	}
	
	/**
	 * Threat scan run from the route and dealer states. When threats are found it may call out,
	 * always flees, and may play a delayed crowd sound. It returns early while panicked or while
	 * the shared route throttle has not elapsed.
	 */
	private void wander() {
		if(isPanicked() || !routeThrottle2.isElapsed()) {
			return;
		}
		candidates.clear();
		// Fills candidates in place. A true result means at least one threat was found.
		if(collectNearbyThreats(candidates, true)) {
			// Becomes false when any threat is drawing or armed and is not Police. Only in that
			// case can the pedestrian speak.
			boolean violent = true;
			for(AbstractPlayer candidate : candidates) {
				if((candidate.isDrawing() || candidate.isArmed()) && !(candidate instanceof Police)) {
					violent = false;
					break;
				}
			}
			if(!violent) {
				// Counts the pedestrians in the viewport, this one included if it is visible, to
				// scale the speech chance below.
				int nearbyPedestrians = 0;
				for(AbstractPlayer otherPlayer : mapQuery2.getCharactersIntersectingViewport()) {
					if(otherPlayer instanceof Pedestrian) {
						nearbyPedestrians++;
					}
				}
				// Speech chance is 1 / number of pedestrians in the viewport. With 0 or 1 it
				// always speaks, with 4 it speaks 25% of the time.
				if(Math.random() * nearbyPedestrians < 1) {
					sendSpeech();
				}
			}
			// Flees whether or not it spoke, which also ends any transaction and restores an
			// interrupted drug route.
			fleeFrom(candidates);
			// The delay runs from 800 to 2199 ms, and the sound is scheduled with a 10% chance.
			int delay = (int) (Math.random() * 1400) + 800;
			if(Math.random() > .9) {
				new ScheduledTask() {					
					@Override
					public void onTick() {
						Rectangle rectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
						// The test area grows by 2.5 viewport widths and heights on each side. For
						// an 800 by 600 viewport that is a 4800 by 3600 box centred on the
						// viewport.
						int xDelta = (int) (rectangle.getWidth() * 2.5f);
						int yDelta = (int) (rectangle.getHeight() * 2.5f);
						if(getBounds().intersectsRectangle(rectangle.getMinX2() - xDelta, rectangle.getMinY2() - yDelta, rectangle.getWidth() + xDelta * 2, rectangle.getHeight() + yDelta * 2)) {
							MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomCrowdPanicSound());
						}
					}
				}.scheduleIn(delay);
			}
		}
	}

	
	/**
	 * Builds the subclass whose typeName equals type. An unknown name throws
	 * IllegalArgumentException with the name in the message, and a null type throws
	 * NullPointerException from the equals call.
	 */
	public static Pedestrian create(String type, Route route, Route remoteRoute, VehicleInstance vehicle, MapInstanceAbstract mapInstance) {
		if(type.equals(LowerClassPedestrianA.typeName)) {
			return new LowerClassPedestrianA(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(LowerClassPedestrianB.typeName)) {
			return new LowerClassPedestrianB(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(LowerClassPedestrianC.typeName)) {
			return new LowerClassPedestrianC(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(LowerClassPedestrianD.typeName)) {
			return new LowerClassPedestrianD(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(MiddleClassPedestrianA.typeName)) {
			return new MiddleClassPedestrianA(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(MiddleClassPedestrianB.typeName)) {
			return new MiddleClassPedestrianB(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(MiddleClassPedestrianC.typeName)) {
			return new MiddleClassPedestrianC(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(MiddleClassPedestrianD.typeName)) {
			return new MiddleClassPedestrianD(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(UpperClassPedestrianA.typeName)) {
			return new UpperClassPedestrianA(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(UpperClassPedestrianB.typeName)) {
			return new UpperClassPedestrianB(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(UpperClassPedestrianC.typeName)) {
			return new UpperClassPedestrianC(route, remoteRoute, vehicle, mapInstance);
		}
		if(type.equals(UpperClassPedestrianD.typeName)) {
			return new UpperClassPedestrianD(route, remoteRoute, vehicle, mapInstance);
		}
		throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85.0),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(114.0), (char) Math.abs(101),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(111L), 'g', 'n', (char) (int) Math.abs(105L),
				(char) (int) Math.abs(122.0), (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0), 'p',
				(char) (int) Math.abs(101.0), (char) Math.abs(100), 'e', (char) Math.abs(115), 't', 'r',
				(char) (int) Math.abs(105.0F), 'a', 'n', (char) Math.abs(32), 't', 'y',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
				(char) Math.abs(39)}) + type + new String(new char[]{(char) (int) Math.abs(39.0F)}));
	}

		
	/**
	 * Returns the sprite sheet for a pedestrian type name at the given move speed. It registers
	 * factories first, so it works before any pedestrian exists. A name with no factory makes the
	 * map lookup return null, and the apply call then throws NullPointerException.
	 */
	public static SpriteSheet getResourceFor(String resourceName, float moveSpeed) {
		Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) Math.abs(97),
				(char) Math.abs(116), (char) (int) Math.abs(105L), (char) Math.abs(110), 'g',
				(char) (int) Math.abs(32.0F), (char) Math.abs(115), 'p', (char) (int) Math.abs(114.0F),
				(char) Math.abs(105), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 's',
				(char) (int) Math.abs(32L), (char) (int) Math.abs(39L)}) + resourceName
				+ new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(44.0),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(101.0), 'e', (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(61.0), ' '})
				+ moveSpeed);
		registerFactories();
		return factoriesByType.get(resourceName).apply(resourceName, moveSpeed);
	}

	
	/**
	 * Returns the map's key view of registered type names, registering them first if needed.
	 */
	public static Set<String> getRegisteredTypes() {
		registerFactories();
		return factoriesByType.keySet();
	}
	
	
	/**
	 * Lazily fills factoriesByType with one factory for each of the twelve pedestrian subclasses.
	 * A non-empty map counts as already registered, so later calls return at once.
	 */
	private static void registerFactories() {
		if(!factoriesByType.isEmpty()) {
			return;
		}
		factoriesByType.put(LowerClassPedestrianA.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return LowerClassPedestrianA.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(LowerClassPedestrianB.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return LowerClassPedestrianB.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(LowerClassPedestrianC.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return LowerClassPedestrianC.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(LowerClassPedestrianD.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return LowerClassPedestrianD.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(MiddleClassPedestrianA.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return MiddleClassPedestrianA.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(MiddleClassPedestrianB.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return MiddleClassPedestrianB.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(MiddleClassPedestrianC.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return MiddleClassPedestrianC.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(MiddleClassPedestrianD.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return MiddleClassPedestrianD.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(UpperClassPedestrianA.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return UpperClassPedestrianA.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(UpperClassPedestrianB.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return UpperClassPedestrianB.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(UpperClassPedestrianC.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return UpperClassPedestrianC.createResource(type, moveSpeed);
			}
			
		});
		factoriesByType.put(UpperClassPedestrianD.typeName, new BiFunction<String, Float, SpriteSheet>() {

			@Override
			public SpriteSheet apply(String type, Float moveSpeed) {
				return UpperClassPedestrianD.createResource(type, moveSpeed);
			}
			
		});
	}

	
	/**
	 * True when this armed, non-hidden pedestrian's target is alive, anchored, in its home
	 * position and within range on both the x and y axes. With the second parameter true, the
	 * target must also be the leader gangster. The test uses a box, so with range 180 an offset of
	 * 170 on each axis passes even though the straight distance is about 240.
	 */
	private boolean isGangsterNear(int range, boolean anchored) {
		if (isHostile() && ! isHidden() && target != null && target.getAnchorPosition() != null && (! anchored || target.isLeaderGangster()) && Math.abs(getX() - target.getX()) < range && Math.abs(getY() - target.getY()) < range && target.isInHomePosition() && ! target.isDead()) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Starts a walk to the gangster's dealing spot. It gives up, and sets engaged so it will not
	 * retry, when the gangster is flanking and GangPlacer reports a gangster near it, or when no
	 * spot or path is found. A null or empty current route is reported and the method returns
	 * without marking engaged.
	 */
	private void approachGangster(Gangster gangster) {
		Route route = getRoute();
		if (route == null) {
			PrivabexEngineCoreLoader.reportMessage(new String(new char[]{'C', 'u', (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) Math.abs(114),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'i', 's', (char) (int) Math.abs(32.0),
					'n', 'u', 'l', (char) Math.abs(108), (char) Math.abs(32), 'w', 'h', (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 'e',
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'n',
					'g', (char) (int) Math.abs(32.0), (char) Math.abs(100), 'r', 'u', 'g', (char) (int) Math.abs(32.0F),
					(char) Math.abs(98), (char) Math.abs(117), (char) (int) Math.abs(121.0F),
					(char) (int) Math.abs(32.0), 'r', (char) Math.abs(111), 'u', (char) (int) Math.abs(116.0F), 'e',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(112L),
					(char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(114.0), (char) Math.abs(105), (char) (int) Math.abs(97.0F), 'n'}));
			return;
		}
		if (route.getWaypoints().isEmpty()) {
			PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) Math.abs(67), 'u', (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 't',
					(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
					(char) Math.abs(104), (char) (int) Math.abs(97.0), 's', ' ', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(111L), ' ', 'w', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
					(char) (int) Math.abs(112.0F), 'o', (char) Math.abs(105), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(116L), 's', ',', (char) (int) Math.abs(32.0), 'w',
					(char) (int) Math.abs(104L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(32.0), 's', (char) Math.abs(101), (char) (int) Math.abs(116.0F), 't',
					(char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(32), (char) (int) Math.abs(100.0), 'r',
					(char) (int) Math.abs(117.0F), (char) Math.abs(103), (char) Math.abs(32),
					(char) (int) Math.abs(98.0F), 'u', (char) (int) Math.abs(121.0), (char) Math.abs(32),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 't', 'e',
					(char) (int) Math.abs(32.0F), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), ' ',
					'p', (char) Math.abs(101), (char) Math.abs(100), (char) (int) Math.abs(101L), (char) Math.abs(115),
					(char) (int) Math.abs(116L), 'r', (char) (int) Math.abs(105L), 'a', (char) (int) Math.abs(110.0F),
					',', (char) (int) Math.abs(32L), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(117.0F),
					't', 'e', (char) (int) Math.abs(32.0), (char) Math.abs(61), (char) Math.abs(32),
					(char) Math.abs(91)}) + route + new String(new char[]{(char) (int) Math.abs(93L),
					(char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(112.0F), 'e', (char) Math.abs(100),
					(char) (int) Math.abs(101.0F), (char) Math.abs(115), (char) (int) Math.abs(116.0),
					(char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F), 'n',
					(char) Math.abs(32), '=', (char) Math.abs(32), (char) (int) Math.abs(91L)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
			return;
		}
		// In this case the pedestrian shows a speech bubble, marks itself engaged so
		// updateBehaviour and the proximity checks leave it alone, and unpauses its route to walk
		// on.
		if (gangster.isFlankingGangster() && GangPlacer.isGangsterNear(gangster.getCharacter().getPosition(), getMapInstance())) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(69.0), (char) (int) Math.abs(110.0), 'e',
					(char) (int) Math.abs(109.0F), (char) (int) Math.abs(121.0F), (char) Math.abs(32), 'd',
					(char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'i', 's', ' ', (char) Math.abs(116),
					'o', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F), 'c', (char) Math.abs(108), 'o',
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(119L), (char) (int) Math.abs(111L), 'r', (char) Math.abs(107),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), 'd',
					(char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(108.0), 'e', 'r', '\'',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), 'n', ' ', 'f',
					(char) (int) Math.abs(111L), 'r', ' ', (char) (int) Math.abs(112.0F), 'e', 'd', 'e',
					(char) Math.abs(115), (char) Math.abs(116), 'r', 'i', (char) (int) Math.abs(97.0), 'n',
					(char) Math.abs(32), (char) Math.abs(116), (char) (int) Math.abs(111L), ' ', 'i',
					(char) (int) Math.abs(110L), 'i', (char) Math.abs(116), (char) Math.abs(105), (char) Math.abs(97),
					(char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
					(char) (int) Math.abs(114L), 'u', 'g', (char) Math.abs(32), (char) (int) Math.abs(98.0),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(114L), 'o',
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(44.0), (char) Math.abs(32), (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(107.0), (char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(103.0F)}));
			MapScreen.getInstance().createSpeechBubble(new String(new char[]{(char) Math.abs(63)}), this);
			engaged = true;
			route.setPaused(false);
			return;
		}
		// Spot next to the gangster that the path request aims for.
		Position position = getSpawnPosition(gangster);
		if (position != null) {
			PathRequestManager pathRequestManager = PathRequestManager.getInstance();
			// When path requests are throttled, the pedestrian stops on its route and stays
			// unengaged, so the next proximity check tries again.
			if (pathRequestManager.isThrottled(this)) {
				route.setPaused(true);
				return;
			}
			// Holder written by the path callback. The code reads result.value right after the
			// request returns, so it depends on the callback having run before
			// requestPathWithFlags returns.
			final ValueHolder<PathRequestManager.PathResult> result = new ValueHolder<PathRequestManager.PathResult>();
			// Start and end points are both shifted by the bounds' minimum corner, matching how
			// the constructor places the pedestrian on a waypoint.
			pathRequestManager.requestPathWithFlags(getX() + getBounds2().getMinX2(), getY() + getBounds2().getMinY2(), position.getRoundedX() + getBounds2().getMinX2(), position.getRoundedY() + getBounds2().getMinY2(), this, false, true, new CallbackParam<PathRequestManager.PathResult>() {

				@Override
				public void perform(PathRequestManager.PathResult param) {
					result.value = param;
				}
			}, true);
			List<WayPoint> wayPoints = result.value.getWayPoints();
			if (wayPoints != null) {
				// Last waypoint of the path, used only in the debug message.
				WayPoint wayPoint = wayPoints.get(wayPoints.size() - 1);
				Log.debug(new String(new char[]{(char) (int) Math.abs(71.0), (char) Math.abs(111), 't',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L), 't',
						(char) (int) Math.abs(104.0F), ' ', 't', (char) (int) Math.abs(111.0), ' ', 'd', 'e',
						(char) (int) Math.abs(97.0), (char) Math.abs(108), (char) Math.abs(101),
						(char) (int) Math.abs(114.0), ',', ' ', (char) Math.abs(99), (char) Math.abs(97),
						(char) (int) Math.abs(108L), 'c', (char) (int) Math.abs(117.0F), 'l',
						(char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ', 'n',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
						(char) Math.abs(101), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
						(char) Math.abs(32), (char) Math.abs(112), (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(115L), (char) Math.abs(105), (char) Math.abs(116),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32L),
						(char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)}) + position
						+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
						(char) Math.abs(116), (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(103L), 'e', 't',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F), (char) Math.abs(97),
						(char) (int) Math.abs(121.0F), (char) Math.abs(112), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(116L), (char) Math.abs(32),
						(char) (int) Math.abs(61L), (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + wayPoint.getX()
						+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0)}) + wayPoint.getY()
						+ new String(new char[]{']', ',', (char) Math.abs(32), 'd', 'e', (char) (int) Math.abs(97L),
						(char) Math.abs(108), 'e', (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(61.0),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + gangster.getX()
						+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F)}) + gangster.getY()
						+ new String(new char[]{(char) Math.abs(93)}));
				// The after-enter callback receives the current route, the path and the gangster.
				// The 10-second timeout in the moving state clears the route if the walk stalls.
				CharacterState state = new PedestrianStateMovingToDealer(this);
				state.addAfterEnterCallback(new DrugPurchaseCallback(this, route, wayPoints, gangster));
				transitionTo(state);
				return;
			}
			Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0), (char) Math.abs(100),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
					(char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) Math.abs(100), (char) Math.abs(32),
					(char) Math.abs(97), (char) Math.abs(32), (char) (int) Math.abs(112.0), (char) Math.abs(97),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(104.0), (char) Math.abs(32), 't',
					(char) (int) Math.abs(111.0F), (char) Math.abs(32), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), 'e',
					(char) Math.abs(114), (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(111L), ' ', 'p', 'e',
					(char) (int) Math.abs(114.0F), 'f', 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114.0F), 'u', 'g',
					(char) Math.abs(32), (char) (int) Math.abs(100L), 'e', (char) (int) Math.abs(97L),
					(char) (int) Math.abs(108L), (char) Math.abs(44), ' ', (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(107.0F), 'i', (char) Math.abs(112), (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(105.0F), 'n', 'g'}));
			MapScreen.getInstance().createSpeechBubble(new String(new char[]{(char) (int) Math.abs(63.0)}), this);
			// No path was found: the same give-up handling as the flanking case.
			engaged = true;
			route.setPaused(false);
		}
		else {
			// Logs a debug message when no position near the gangster could be found, then gives
			// up the same way.
			Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'o', (char) Math.abs(117),
					(char) (int) Math.abs(108.0), (char) Math.abs(100), (char) Math.abs(32),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), (char) Math.abs(116),
					(char) Math.abs(32), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F), (char) Math.abs(32), 'u', 'n',
					(char) (int) Math.abs(98.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(99L), 'k', 'e', 'd', (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0F), 'i', 't',
					'i', (char) (int) Math.abs(111.0), 'n', ' ', (char) Math.abs(110), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), ' ', 'd', (char) (int) Math.abs(101.0F),
					(char) Math.abs(97), (char) (int) Math.abs(108.0F), 'e', 'r', ' ', (char) Math.abs(116),
					(char) Math.abs(111), ' ', 'p', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
					(char) Math.abs(102), 'o', (char) Math.abs(114), (char) (int) Math.abs(109.0),
					(char) (int) Math.abs(32.0), 'd', 'r', (char) (int) Math.abs(117L), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32L), 'd', (char) Math.abs(101), 'a', (char) (int) Math.abs(108.0F), ',',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(115L), (char) (int) Math.abs(107.0F),
					(char) (int) Math.abs(105L), 'p', (char) (int) Math.abs(112.0), (char) (int) Math.abs(105L), 'n',
					(char) (int) Math.abs(103.0)}));
			MapScreen.getInstance().createSpeechBubble(new String(new char[]{(char) (int) Math.abs(63.0F)}), this);
			engaged = true;
			route.setPaused(false);
		}
	}

	
	/**
	 * Shares the engaged flag, so hiding a pedestrian also stops any dealer approach, and ending
	 * an encounter also hides it.
	 */
	@Override
	public void setHidden(boolean hidden) {
		engaged = hidden;
	}


	/**
	 * Every character may interact with a pedestrian.
	 */
	@Override
	public boolean canInteractWith(AbstractPlayer character) {
		return true;
	}


	/**
	 * finished maps to suspended, which isFinished2 returns. isFinished is the end of his route
	 * instead (isPaused).
	 */
	@Override
	public void setFinished(boolean finished) {
		suspended = finished;
	}

	
	/**
	 * Sells up to payout units from a leader gangster that still holds drugs, and does nothing for
	 * any other gangster. For example, with 5 units held and a payout of 3, the gangster keeps 2
	 * and gains 3 × DRUG_PRICE in cash. With a payout of 0 nothing changes except the hint cookie.
	 */
	public void collectDrugPayment(Gangster gangster) {
		if(gangster.isLeaderGangster() && gangster.getCharacter().getDrugs() > 0) {
			int drugAmount = Math.min(gangster.getCharacter().getDrugs(), payout);
			gangster.getCharacter().setDrugs(Math.max(0, gangster.getCharacter().getDrugs() - drugAmount));
			gangster.getCharacter().setCash(gangster.getCharacter().getCash() + GameConstants.DRUG_PRICE * drugAmount);
			// Once the player's profile has at least two workers, the profile also gains one cash
			// unit per unit sold, not multiplied by the price.
			if(MapScreen.getInstance().getPlayer().getProfile().getWorkers().size() >= 2) {
				MapScreen.getInstance().getPlayer().getProfile().setCash(MapScreen.getInstance().getPlayer().getProfile().getCash() + drugAmount);
			}
			// When the gangster runs out, it shows the enemy's message first and sets the hint
			// cookie only after the message's callback runs. Otherwise it sets the cookie
			// immediately.
			if(gangster.getCharacter().getDrugs() == 0) {
				MapScreen.getInstance().showEnemyMessageWithCallback(gangster.getCharacter(),
						new String(new char[]{(char) (int) Math.abs(73.0F), (char) (int) Math.abs(39.0F),
						(char) (int) Math.abs(109.0), ' ', (char) Math.abs(111), (char) Math.abs(117), 't', ' ',
						(char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(32.0F), 'p',
						'r', 'o', (char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(99L),
						(char) (int) Math.abs(116.0), '!'}), new Callback() {
					@Override
					public void perform() {
						CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT, Boolean.TRUE.toString());
					}
				});
			}
			else {
				CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_COLLECT, Boolean.TRUE.toString());
			}
		}
	}


	/**
	 * Always false for pedestrians.
	 */
	@Override
	public boolean isAnimationDone() {
		return false;
	}


	@Override
	public Gangster getTarget2() {
		return target;
	}


	@Override
	public int getKills() {
		return kills;
	}
	
	
	/**
	 * Returns 15 unless routeRetries changes, and getHitThreshold returns the same field.
	 */
	public int getRouteRetries() {
		return routeRetries;
	}
	
	
	/**
	 * Resolves the sprite through the static factory map using this pedestrian's resource name and
	 * move speed.
	 */
	@Override
	public SpriteSheet loadResource() {
		return getResourceFor(getResourceName(), getMoveSpeed());
	}
	
	
	/**
	 * Always true here. sendPedestrianUpdate checks it before broadcasting, and subclasses may
	 * override it.
	 */
	public boolean canSpawnRemote() {
		return true;
	}
	
	
	@Override
	public abstract PropertyType.PropertyLevel getPropertyLevel();

	
	/**
	 * Pedestrians do not support this search and always throw IllegalStateException.
	 */
	@Override
	protected BodyBounds computeSearchWindow(List<AbstractPlayer> candidates) {
		throw new IllegalStateException();
	}
		
				
	/**
	 * Increments the volatile counter read by getKills.
	 */
	public void addKill() {
		kills++;
	}
	
	
	/**
	 * Returns the flag written by setFinished.
	 */
	@Override
	public boolean isFinished2() {
		return suspended;
	}
	
	
	/**
	 * Checks for any anchored target within sightRange, without requiring it to be the leader
	 * gangster.
	 */
	public boolean isNearGangster() {
		return isGangsterNear(sightRange, false);
	}
	
	
	public boolean isDrivingVehicle() {
		return drivesVehicle;
	}
	
	
	/**
	 * Runs the base reset, counts a pedestrian kill, and schedules loot 500 ms later. Loot drops
	 * only when the killer is the player or one of the profile's workers, the pedestrian was on
	 * foot, the player has no companions and health remains above 0.
	 */
	@Override
	void resetState() {
		super.resetState();
		Stats.logResource(Stats.StatsResource.PEDESTRIAN_KILLED);
		if(getKiller() != null && getVehicle() == null && (getKiller().equals(MapScreen.getInstance().getPlayer()) || MapScreen.getInstance().getPlayer().getProfile().getWorkerById(getKiller().getEntityId()) != null)) {
			if(MapScreen.getInstance().getPlayer().getCompanions().isEmpty()) {
				if(getRemainingHealth() > 0) {
					new ScheduledTask() {	
						@Override
						public void onTick() {
							// Loot appears 20 px below the pedestrian's centre.
							MapScreen.getInstance().spawnLoot(Pedestrian.this, Pedestrian.this.getCenterX2(), Pedestrian.this.getCenterY2() + 20);
						}
					}.scheduleIn(500);
				}
			}
		}
	}
	
	
	/**
	 * Non-dispatched update, so updateBehaviour may pick a new random target.
	 */
	public void updateNearby(MapInstanceAbstract mapInstance) {
		updateBehaviour(mapInstance, false);
	}
	
	
	/**
	 * Uses the home route's id as the name.
	 */
	@Override
	public String getName() {
		return route2.getPedestrianRouteId();
	}
	
	
	/**
	 * Re-rolls the deal setup for a pedestrian on foot that is neither engaged nor suspended. It
	 * sets the pedestrian armed, derives a base payout, gathers gangsters near its home route, may
	 * pick one as the target, and may then scale the payout or cancel the deal.
	 */
	public void updateBehaviour(MapInstanceAbstract mapInstance, boolean dispatched) {
		if(engaged || suspended || getVehicle() != null) {
			return;
		}
		// Armed by default. The cancel branches below may clear it again.
		setWantsDrive(true);
		// Base payout is 1 for lower class, 2 for middle class and 3 for any other level.
		payout = getPropertyLevel().equals(PropertyType.PropertyLevel.LOWERCLASS) ? 1 : getPropertyLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS) ? 2 : 3;
		Set<Gangster> nearby = new HashSet<Gangster>();
		int gangNearby = 0;
		// Scans every pairing of home waypoint and AI. A follower near several waypoints is added
		// to the set once but counted once for each waypoint, so gangNearby counts pairs. For
		// example, one follower near 3 waypoints gives a set size of 1 and gangNearby 3.
		for(WayPoint waypoint : route2.getWaypoints()) {
			for(AI character : mapInstance.getAis()) {
				if(!(character instanceof Gangster) || character.isDead()) {
					continue;
				}
				Gangster gangster = (Gangster) character;
				Position followPosition = gangster.getAnchorPosition();
				// Only living gangsters with an anchor who stand in their home position are
				// considered.
				if(followPosition == null || ! gangster.isInHomePosition()) {
					continue;
				}
				// Measures from the waypoint to the anchor offset by HumanPlayer.bounds6's minimum
				// corner.
				int gangsterDistance = GeometryUtil.distance(waypoint.getX(), waypoint.getY(), followPosition.getRoundedX() + HumanPlayer.bounds6.getMinX2(), followPosition.getRoundedY() + HumanPlayer.bounds6.getMinY2());
				if(gangsterDistance < Pedestrian.sightRange) {
					// Followers only count when they belong to a gang.
					if(!gangster.isLeaderGangster() && gangster.getEnemyGangInstance() == null) {
						continue;
					}
					// Leaders for which GangPlacer.isGangsterNear reports true are skipped.
					// approachGangster uses the same test to turn away from a flanking gangster.
					if(gangster.isLeaderGangster() && GangPlacer.isGangsterNear(gangster.getCharacter().getPosition(), mapInstance)) {
						continue;
					}
					nearby.add(gangster);
					if( ! gangster.isLeaderGangster()) {
						gangNearby++;
					}
				}
			}
		}
		// Chance of picking a target is 1 − 0.8 / min(5, nearby + 1). It is 60% with one gangster
		// and 84% with four or more. Dispatched updates never pick a target here.
		if (! nearby.isEmpty() && ! dispatched && Math.random() > .8f/Math.min(5, (nearby.size() + 1))) {
			// Rounding a scaled random index makes the end entries half as likely as the middle
			// ones. With 3 gangsters, index 1 is chosen 50% of the time.
			setTarget2(new ArrayList<Gangster>(nearby).get((int) Math.round(Math.random() * (nearby.size() - 1))));
		}
		// May refer to a target kept from an earlier update when none was picked this time.
		boolean followerTarget = getTarget2() != null && ! getTarget2().isLeaderGangster();
		// A follower target has an even chance. Otherwise the chance is 1 / max(3, gangNearby):
		// one third with up to three pairs, and 0.2 with five.
		float encounterChance = followerTarget ? .5f : 1f/Math.max(3, gangNearby);
		if(Math.random() < encounterChance) {
			double rand = Math.random();
			// Multiplies the payout by 2 (60%), 3 (30%) or 4 (10%). For example, a middle-class
			// base of 2 becomes 4, 6 or 8.
			payout *= rand < .6 ? 2 : rand < .9 ? 3 : 4;
		}
		// Cancels the deal with a 20% chance when the target is a follower, or a 10% chance when
		// no followers were counted. Cancelling disarms the pedestrian, zeroes the payout and
		// drops the target.
		if(followerTarget && Math.random() < .2 || gangNearby == 0 && Math.random() < .1) {
			setWantsDrive(false);
			setPayout(0);
			setTarget2(null);
		}
		// Armed middle-class pedestrians cancel with a 17% chance and armed upper-class ones with
		// a 22% chance. Lower class is never cancelled here.
		if (armed && getPropertyLevel().equals(PropertyType.PropertyLevel.MIDDLECLASS) && Math.random() < .17 || armed && getPropertyLevel().equals(PropertyType.PropertyLevel.UPPERCLASS) && Math.random() < .22) {
			setWantsDrive(false);
			setPayout(0);
			setTarget2(null);
		}
		// Test mode overrides all of the above: armed, payout 1 and no target.
		if(MapScreen.getEngineConfig().testMode) {
			setWantsDrive(true);
			setPayout(1);
			setTarget2(null);
		}
	}


	/**
	 * Resolves an attempt by player to take this pedestrian's vehicle. It succeeds only when the
	 * vehicle is below 5% health and the player is within 80 px of the front-left door position or
	 * meets the side conditions. On success the pedestrian leaves and flees. On failure it stays
	 * armed and a failure dialog is shown.
	 */
	public void onVehicleTakenBy(AbstractPlayer player) {
		VehicleInstance vehicle = getVehicle();
		// Logs a warning and does nothing when this pedestrian has no vehicle.
		if(vehicle == null) {
			Log.warn(new String(new char[]{(char) (int) Math.abs(86.0F), (char) Math.abs(101), 'h', 'i', 'c',
					(char) Math.abs(108), 'e', (char) Math.abs(32), (char) (int) Math.abs(106.0F), 'a',
					(char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(105), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F),
					(char) Math.abs(116), (char) Math.abs(101), 'm', (char) Math.abs(112),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0),
					(char) Math.abs(103), (char) (int) Math.abs(105.0), 's', (char) (int) Math.abs(116L), 'e',
					(char) (int) Math.abs(114.0), 'e', 'd', ' ', (char) (int) Math.abs(98.0F), (char) Math.abs(117),
					(char) Math.abs(116), ' ', (char) (int) Math.abs(116.0), (char) Math.abs(104),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'c',
					(char) (int) Math.abs(104.0), (char) (int) Math.abs(97L), 'r', (char) Math.abs(97),
					(char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), 'e', 'r', ' ',
					(char) (int) Math.abs(105.0), (char) Math.abs(115), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(110L), (char) Math.abs(111), (char) Math.abs(116), ' ', 'd',
					(char) Math.abs(114), 'i', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
					(char) Math.abs(118), 'e', (char) (int) Math.abs(104L), (char) Math.abs(105),
					(char) (int) Math.abs(99L), 'l', 'e', (char) Math.abs(32), '['}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			return;
		}
		// Door offsets are looked up by the vehicle's current orientation, and the front-left
		// entry serves as the driver's door.
		VehicleMetaData.WheelPositions tDoor = vehicle.getMetaData().doorPositions.get(vehicle.getOrientation());
		int dist = GeometryUtil.distance(vehicle.getX() + tDoor.wheelFrontLeft.getRoundedX(), vehicle.getY() + tDoor.wheelFrontLeft.getRoundedY(), player.getCenterX2(), player.getCenterY2());
		// Angular gap between the vehicle's heading and the direction from the player's centre to
		// the vehicle's centre.
		double playerDist = GeometryUtil.angularDistance(GeometryUtil.angleBetween(player.getCenterPosition(), vehicle.getCenter()), vehicle.getOrientation().getDegrees());
		// Copies the vehicle position before translating it, so the vehicle itself does not move.
		Position exitPosition = new Position(vehicle.getPosition());
		exitPosition.translate(vehicle.getExitPosition());
		int exitDistance = GeometryUtil.distanceTo(exitPosition, player.getCenterX2(), player.getCenterY2());
		boolean doorOpen = player.getOrientation().rotate(4).equals(vehicle.getOrientation());
		// The side condition needs an angle under 20, an exit distance under 70 px and doorOpen.
		boolean canSideJack = (playerDist < 20 && exitDistance < 70 && doorOpen);
		Log.debug(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(105.0), 's',
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(99.0),
				(char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(102), (char) Math.abs(114),
				(char) (int) Math.abs(111.0F), 'm', ' ', 'j', (char) Math.abs(97), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(101.0), (char) Math.abs(114),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(105L), (char) (int) Math.abs(118.0), (char) Math.abs(101),
				(char) (int) Math.abs(114L), '\'', (char) Math.abs(115), (char) (int) Math.abs(32.0F),
				(char) Math.abs(100), 'o', 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), '=', ' '})
				+ dist
				+ new String(new char[]{',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(106.0F),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), 'e',
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'n', 't', (char) (int) Math.abs(32.0F),
				'=', (char) (int) Math.abs(32.0)}) + canSideJack
				+ (canSideJack ? "" : new String(new char[]{(char) (int) Math.abs(32.0), '(', 'a', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(103L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), 'i', (char) (int) Math.abs(102.0),
				(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114), 'e',
				(char) Math.abs(110), 'c', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
				(char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + playerDist
				+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
				(char) (int) Math.abs(102L), 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(114L), 'i', 'v', 'e', (char) (int) Math.abs(114.0F), (char) Math.abs(32),
				(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)}) + doorOpen
				+ new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(100),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 't', (char) Math.abs(111), ' ',
				(char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), 'c',
				'l', 'e', (char) Math.abs(32), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)}) + exitDistance
				+ new String(new char[]{(char) (int) Math.abs(41.0F)}))
				+ new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32), 's',
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(101.0F), 'd',
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)})
				+ vehicle.getSpeed());
		if(vehicle.getHealthPercent() < 5 && (dist < 80 || canSideJack)) {
			Log.debug(new String(new char[]{'A', (char) (int) Math.abs(98L), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(110.0), 'd', 'o', 'n', (char) Math.abs(105), (char) Math.abs(110), 'g',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(104L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(101L)}));
			Stats.logResource(Stats.StatsResource.VEHICLE_JACKING_SUCCESS);
			// Marks the vehicle as uninitialized before the pedestrian flees on foot.
			vehicle.setInitialized(false);
			setIdle(false);
			sendSpeech();
			// This local route2 is the flee route and hides the home-route field. It flees from
			// whatever the last threat scan left in candidates, and the result may be null.
			Route route2 = fleeFrom(candidates);
			if (route2 != null) {
				route2.setCompletionCallback(new Callback() {
					@Override
					public void perform() {
						setPaused(true);
					}
				});
			}
			new TimedDialog(new String(new char[]{'J', 'a', (char) (int) Math.abs(99.0F), 'k', 'i',
					(char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(115.0F),
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(99L), 'e', 's',
					(char) (int) Math.abs(115.0F), '!'})).addToScreen();
		}
		else {
			// On failure the pedestrian is set armed again and keeps the vehicle.
			Stats.logResource(Stats.StatsResource.VEHICLE_JACKING_FAILED);
			setWantsDrive(true);
			new TimedDialog(new String(new char[]{'J', (char) Math.abs(97), (char) (int) Math.abs(99.0F),
					(char) (int) Math.abs(107.0F), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), 'a', 'i', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) (int) Math.abs(46L)})).addToScreen();
		}
	}


	/**
	 * Only non-local changes are broadcast. setRoute always passes false, so every setRoute call
	 * sends an update.
	 */
	public void setPedestrianRoute(Route route, boolean local) {
		// Installs the route through the base class before any broadcast, so the update describes
		// the new route.
		super.setRoute(route);
		if(!local) {
			sendPedestrianUpdate();
		}
	}


	public int getPayout() {
		return payout;
	}


	/**
	 * Builds the base death state and, with a 20% chance, plays a crowd panic sound after 400 to
	 * 1099 ms. The sound plays only if the pedestrian is within the viewport grown by 2.5 times
	 * its size on each side.
	 */
	@Override
	AbstractPlayer.CharacterState createDeathState(AbstractPlayer killer, WeaponType weaponType, int damage) {
		final CharacterState state = super.createDeathState(killer, weaponType, damage);
		int delay = (int) (Math.random() * 700) + 400;
		if(Math.random() > .8) {
			new ScheduledTask() {					
				@Override
				public void onTick() {
					Rectangle rectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
					int xDelta = (int) (rectangle.getWidth() * 2.5f);
					int yDelta = (int) (rectangle.getHeight() * 2.5f);
					if(getBounds().intersectsRectangle(rectangle.getMinX2() - xDelta, rectangle.getMinY2() - yDelta, rectangle.getWidth() + xDelta * 2, rectangle.getHeight() + yDelta * 2)) {
						MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomCrowdPanicSound());
					}
				}
			}.scheduleIn(delay);
		}
		return state;
	}


	/**
	 * An armed pedestrian with a target on screen within sightRange on both axes does not respawn.
	 * Otherwise the base rule decides.
	 */
	@Override
	public boolean shouldRespawn() {
		if(isHostile() && target != null && !isOffscreen() && Math.abs(getX() - target.getX()) < sightRange && Math.abs(getY() - target.getY()) < sightRange) {
			return false;
		}
		return super.shouldRespawn();
	}


	public void setPayout(int payout) {
		this.payout = payout;
	}

	
	/**
	 * Always 1 for pedestrians.
	 */
	@Override
	public int getViewRange() {
		return 1;
	}


	@Override
	void joinTransaction(AbstractPlayer initiator) {}


	/**
	 * Tries this pedestrian's own manager first. When that manager returns null, the base
	 * resolution runs with the base class's own manager.
	 */
	@Override
	CharacterState resolveTransition(CharacterState previous, CharacterState newState) {
		CharacterState transition = applyStateTransition(previous, newState, stateManager);
		if(transition != null) {
			return transition;
		}
		return super.resolveTransition(previous, newState);
	}


	/**
	 * Hostile exactly when armed, which setWantsDrive sets.
	 */
	@Override
	public boolean isHostile() {
		return armed;
	}


	/**
	 * Returns the home route, not the route currently followed.
	 */
	@Override
	public Route getRoute3() {
		return route2;
	}


	@Override
	public void reset() {}

	
	/**
	 * Reads the engaged flag, so isGangsterNear ignores a pedestrian whose encounter is done.
	 */
	@Override
	public boolean isHidden() {
		return engaged;
	}
	
	
	/**
	 * Adds the case for PedestrianStateMovingToDealer, which only a StateManagerPedestrian can
	 * handle. Every other state, and any null answer, falls through to the base dispatch with the
	 * same manager.
	 */
	@Override
	AbstractPlayer.CharacterState applyStateTransition(CharacterState previous, CharacterState newState, StateManager manager) {
		CharacterState transition;
		if (manager instanceof StateManagerPedestrian) {
			StateManagerPedestrian pedestrianStateManager = (StateManagerPedestrian) manager;
			if (newState instanceof PedestrianStateMovingToDealer) {
				transition = pedestrianStateManager.manageState(previous, (PedestrianStateMovingToDealer) newState);
			} else {
				transition = null;
			}
		} else {
			transition = null;
		}
		if (transition != null) {
			return transition;
		}
		return super.applyStateTransition(previous, newState, manager);
	}
	
	
	/**
	 * Abandons any dealer trip and plans an escape. It first restores the pre-deal route, then
	 * ends the transactions on both sides. A null flee route triggers a broadcast of the current
	 * state, because no setRoute call happened to send one.
	 */
	@Override
	Route fleeFrom(List<? extends AbstractPlayer> threats) {
		if(getRoute() instanceof DrugBuyRoute) {
			setRoute(((DrugBuyRoute) getRoute()).originalRoute);
		}
		endTransaction();
		if(target != null) {
			target.endTransaction();
		}
		// The offline-access flag from MapScreen is passed through to the base flee planner.
		Route route = super.computeFleeRoute(threats, MapScreen.hasOfflineAccess());
		if(route == null) {
			sendPedestrianUpdate();
		}
		return route;
	}


	/**
	 * Every route set through this method is non-local, so sendPedestrianUpdate runs, subject to
	 * its session checks.
	 */
	@Override
	public void setRoute(Route route) {
		setPedestrianRoute(route, false);
	}


	/**
	 * Casts to Gangster, so passing a non-Gangster throws ClassCastException. Null clears the
	 * target.
	 */
	@Override
	public void setTarget2(AbstractPlayer target) {
		this.target = (Gangster) target;
	}


	/**
	 * Writes the armed flag that isHostile returns.
	 */
	@Override
	public void setWantsDrive(boolean hold) {
		armed = hold;
	}


	@Override
	public boolean isFinished() {
		// Finished once his route is done: its completion callback pauses him.
		return isPaused();
	}

	
	/**
	 * Joins the entity id, x and y, orientation, current state, remaining health, character
	 * height, resource name and current route into one line.
	 */
	@Override
	public String toString() {
		return new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(101.0),
				(char) Math.abs(100), (char) (int) Math.abs(101L), (char) Math.abs(115), 't',
				(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'a', (char) (int) Math.abs(110.0F), ',', ' ',
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(100.0), '='}) + getEntityId()
				+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(120L), (char) (int) Math.abs(47.0), 'y', (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0)}) + getX()
				+ new String(new char[]{(char) (int) Math.abs(47L)}) + getY()
				+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L), 'n',
				(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(116),
				(char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), 'n', (char) Math.abs(32),
				(char) (int) Math.abs(61.0), ' '}) + getOrientation()
				+ new String(new char[]{(char) (int) Math.abs(44.0),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
				(char) Math.abs(97), (char) Math.abs(116), 'e', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}) + getCurrentState()
				+ new String(new char[]{(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(99L),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), (char) Math.abs(104), '='}) + getRemainingHealth()
				+ new String(new char[]{',', (char) (int) Math.abs(32.0), 'h', (char) Math.abs(101),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(116.0F), 'h',
				(char) Math.abs(32), '=', (char) (int) Math.abs(32.0)}) + getCharacterHeight()
				+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
				(char) Math.abs(115), (char) Math.abs(112), (char) (int) Math.abs(114.0F), 'i',
				(char) (int) Math.abs(116.0), 'e', '='}) + getResourceName()
				+ new String(new char[]{(char) Math.abs(44),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'u',
				(char) (int) Math.abs(116L), (char) Math.abs(101), (char) (int) Math.abs(61L)}) + getRoute();
	}


	/**
	 * Pedestrians never allow a cell to be occupied.
	 */
	@Override
	boolean canOccupy(int x, int y) {
		return false;
	}
	
	
	/**
	 * Lazily picks a buy-response line matching the property level, caches it in resourceName and
	 * returns the same line on later calls.
	 */
	@Override
	public String getDisplayName() {
		if(resourceName == null) {
			resourceName = Utterances.pickLeveledUtterance(Utterances.buyResponses, getPropertyLevel());
		}
		return resourceName;
	}
	
	
	/**
	 * Speaks a victim cry locally and tags it with this pedestrian's id. It is sent to others only
	 * in a multiplayer session that reports no host.
	 */
	protected void sendSpeech() {
		CometMessagePlayer.Speech speech = speak(Utterances.victimCries);
		speech.setPedestrianId(getEntityId());
		if(MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() == null) {
			MapScreen.getInstance().sendMessage(speech);
		}
	}
	

	/**
	 * Bullets that hit this pedestrian while it drives; it takes no damage until the count
	 * reaches getHitThreshold().
	 */
	private int hitCount;

	/**
	 * Read alongside getHitThreshold. incrementHitCount is the only method here that changes the
	 * count.
	 */
	public int getHitCount() {
		return hitCount;
	}

	public void incrementHitCount() {
		hitCount++;
	}

	/**
	 * Returns routeRetries, so the threshold is 15 unless that field changes.
	 */
	public int getHitThreshold() {
		return routeRetries;
	}
}
