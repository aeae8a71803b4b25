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
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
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
 * Gangster behaviour on top of Enemy. Each instance owns stateManager3, whose manageState
 * overloads return the next state, or null for none.
 */
public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {

	/**
	 * Marker type: other code tests instanceof AmbushRoute to tell an ambush approach from any
	 * other route, so approach routes must keep this type.
	 */
	static class AmbushRoute extends Route {
		private static final long serialVersionUID = 1L;

		public AmbushRoute(List<Route.WayPoint> coordinates) {
			super(coordinates);
		}
	}

	/**
	 * Every homing route ignores obstacles from construction on.
	 */
	private static class HomingRoute extends Route {
		private static final long serialVersionUID = 1L;

		public HomingRoute(List<Route.WayPoint> coordinates) {
			super(coordinates);
			setIgnoreObstacles(true);
		}
	}

	/**
	 * Positioned soldier with the weapon out. It runs by default and does not follow the player,
	 * so the pursue step of the weapon-out handler is skipped.
	 */
	private static class GangsterStateSoldierPositionedWeaponOut extends GangsterStateFollowingPlayerWithWeaponOut {
		public GangsterStateSoldierPositionedWeaponOut(AbstractPlayer character) {
			super(character);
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
	 * Holstered counterpart of the positioned soldier: it runs by default and never follows or
	 * approaches the player.
	 */
	private class GangsterStateSoldierPositionedHolstered extends GangsterStateFollowingPlayerHolstered {
		public GangsterStateSoldierPositionedHolstered(AbstractPlayer character) {
			super(character);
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
	 * Runs by default and otherwise behaves like the home state. Its handler switches to the home
	 * state as soon as the gangster is busy.
	 */
	private class GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition {
		public GangsterStateMoveToOrderedPosition(AbstractPlayer character) {
			super(character);
		}

		@Override
		boolean isRunningByDefault() {
			return true;
		}
	}

	/**
	 * shouldFollowPlayer is the switch the handlers test before pursuing or approaching;
	 * subclasses turn it off.
	 */
	private static class GangsterStateFollowingPlayerWithWeaponOut extends AbstractPlayer.StateIdleWithWeaponNoVehicle {
		public GangsterStateFollowingPlayerWithWeaponOut(AbstractPlayer character) {
			super(character);
		}

		boolean shouldFollowPlayer() {
			return true;
		}
	}

	/**
	 * Home state. It runs rather than walks while the current route is a RouteTransactWithCar.
	 */
	private class GangsterStateInHomePosition extends AbstractPlayer.StateIdle
			implements AbstractPlayer.StateHasIdleAnimation {
		public GangsterStateInHomePosition(AbstractPlayer character) {
			super(character);
		}

		@Override
		boolean isRunningByDefault() {
			if (Gangster.this.getRoute4() instanceof RouteTransactWithCar) {
				return true;
			}
			return super.isRunningByDefault();
		}
	}

	/**
	 * NOTSTARTED and STARTED mean an ambush is in progress. ABORTED, FAILED and SUCCESSFUL are end
	 * states after which the gangster returns to its route or calls runAmbush.
	 */
	public enum AmbushState {
		NOTSTARTED,
		STARTED,
		ABORTED,
		FAILED,
		SUCCESSFUL
	}

	public static String typeName = new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y'});
	private EnemyGangInstance gangInstance;
	private boolean followRequested;
	private boolean pauseRequested;
	private HumanPlayer humanPlayer;
	private AmbushSession ambushTarget;
	/**
	 * Null means no ambush, and handlers check for null before comparing.
	 */
	private volatile AmbushState ambushState;
	private int ambushDistance;
	private Position ambushPosition;
	private boolean ambushInterrupted;
	private String label;
	private boolean alertRaised;
	private Callback callbackHolder;
	private MapInstanceAbstract.MapQueryAbstract mapQuery4;
	private String[] messages;
	private Integer routeIndex;
	private long ambushStartMillis;
	private boolean hostile;
	private boolean locked2;
	private int distanceToTarget;
	private boolean ambushStarted;
	private Boolean alerted;
	private Position orderedPosition;
	private Throttle attackThrottle3 = new Throttle(333);
	private Throttle actionThrottle = new Throttle(1500);
	private float moveSpeedFactor = 4.2652326F;
	private Throttle messageThrottle = new Throttle(1500);
	private Position lastPosition3;
	private Throttle homeCheckThrottle;
	private Throttle callThrottle;
	private Set<EnemyGangInstance> allowedInstances;
	private StateManagerGangster stateManager3;
	private List<AbstractPlayer> followers;
	private List<RemotePlayerAbstract> remotePlayers;
	private List<AbstractPlayer> nearbyPlayers3;
	private Throttle updateThrottle;
	private Route.WayPoint homePoint;

	protected Gangster(privabex.engine.client.domain.entity.Enemy enemy, PlayerGroup group,
			MapInstanceAbstract parent) {
		super(enemy, group, parent);
		lastPosition3 = new Position(0, 0);
		homeCheckThrottle = new Throttle(2000);
		callThrottle = new Throttle(1000);
		allowedInstances = new HashSet<>();
		// The manager and its throttles are created per gangster, so no throttle is shared between
		// gangsters.
		stateManager3 = new StateManagerGangster() {
			private Throttle routeThrottle = new Throttle(200);
			private Throttle vehicleCheckThrottle = new Throttle(500);
			private Throttle successCheckThrottle = new Throttle(500);
			private Throttle seatSwapThrottle = new Throttle(200);

			// Continues the given route from where it meets the vehicle, starting a short way ahead of it
			private Route buildResumeRoute(VehicleInstance instance, Route route) {
				// Searches within 800 of the vehicle centre and passes the vehicle itself in the
				// array. When nothing is hit, null is returned and the caller keeps the vehicle
				// where it is.
				MapInstanceAbstract.RouteHit intersection = Gangster.this.getMapInstance()
						.findRouteIntersection(route, instance.getCenter(), instance.getElevation(), 800,
								new VehicleInstance[]{instance});
				if (intersection == null) {
					return null;
				}
				// The waypoints are copied into a new ArrayList, so the removals and the insertion
				// below leave the given route's list untouched. Example: 10 waypoints with
				// waypointIndex 4 copy waypoints 4 to 9.
				Route resumed = new Route(new ArrayList(route.getWaypoints().subList(intersection.waypointIndex,
						route.getWaypoints().size())));
				// Leading waypoints within 256 of the vehicle centre are dropped. In the example,
				// if waypoints 4 and 5 are that close, the copy now starts at 6; if every waypoint
				// is that close, there is nothing to resume.
				while (!resumed.getWaypoints().isEmpty() && GeometryUtil.distanceBetween(instance.getCenter(),
						((Route.WayPoint) resumed.getWaypoints().get(0)).getPosition()) <= 256) {
					resumed.getWaypoints().remove(0);
				}
				if (resumed.getWaypoints().isEmpty()) {
					return null;
				}
				// A new first waypoint is placed 256 from the intersection point, on the line
				// through the first remaining waypoint. In the example this leaves five waypoints:
				// the new one plus 6 to 9.
				Position position = GeometryUtil.offsetPosition(intersection.point,
						GeometryUtil.angleBetween(((Route.WayPoint) resumed.getWaypoints().get(0)).getPosition(),
								intersection.point),
						256.0);
				resumed.getWaypoints().add(0, new Route.WayPoint(position.getRoundedX(), position.getRoundedY()));
				// The copy keeps the pedestrian route id and is marked not reversed, because it
				// runs forward through the stored order starting at the intersection.
				resumed.setPedestrianRouteId(route.getPedestrianRouteId());
				resumed.setReversed(Boolean.FALSE);
				return resumed;
			}

			// A route is set only when none is active, no waypoints remain and the rounded centre
			// is not already on the target, so calling this every pass does not restart the walk.
			// The waypoint carries the bounding-box minimum offset, the same offset the home
			// routes use.
			private void setRouteToPosition(Position position) {
				if (Gangster.this.getRoute4() == null && !Gangster.this.hasWayPoints()
						&& (Gangster.this.getCenterX3() != position.getRoundedX()
								|| Gangster.this.getCenterY() != position.getRoundedY())) {
					Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX()
							+ Gangster.this.getBoundingBox2().getMinX2(),
							position.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
					Gangster.this.setRoute2(route);
				}
			}

			// Precondition: ambushState must be STARTED, and any other value throws
			// IllegalStateException; every caller tests for STARTED first. SUCCESSFUL is set
			// either through a kill matched below or, in the fallback branch, when the target is
			// dead and this gangster has no companions left.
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
				if (Gangster.this.ambushTarget.isActive() && successCheckThrottle.isElapsed()) {
					// The loop never breaks, so every matching gangster is dismissed in the same
					// pass.
					for (Gangster gangster : Gangster.this.mapQuery4.findGangsters(Gangster.this.humanPlayer)) {
						if (gangster.isDead() && Gangster.this.equals(gangster.getKiller())
								|| Gangster.this.getGroup() != null && Gangster.this.getGroup().contains(gangster.getKiller())) {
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
							gangster.dismiss();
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
					Gangster.this.ambushState = AmbushState.SUCCESSFUL;
					// Here runAmbush follows SUCCESSFUL directly. The kill branch above leaves
					// what happens next to the caller.
					Gangster.this.runAmbush();
				}
			}

			// Precondition: ambushState must be NOTSTARTED, otherwise IllegalStateException. The
			// state becomes STARTED only if a companion link exists after joining. If none does, a
			// warning is logged and the state stays NOTSTARTED, so a later pass can try again.
			private void announceStart() {
				if (!Gangster.this.ambushState.equals(AmbushState.NOTSTARTED)) {
					char[] chars = {(char) (int) Math.abs(65.0), 'm', (char) (int) Math.abs(98L), 'u',
							(char) Math.abs(115), (char) Math.abs(104), ' ', 'w', (char) (int) Math.abs(97.0), 's', ' ',
							(char) (int) Math.abs(110.0F), (char) Math.abs(111), (char) (int) Math.abs(116L), ' ',
							(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
							(char) Math.abs(101), 'x', (char) (int) Math.abs(112L), 'e', 'c', 't',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ',
							(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(44.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(115L), (char) (int) Math.abs(58L), ' '};
					String message = new String(chars) + String.valueOf(Gangster.this.ambushState);
					throw new IllegalStateException(message);
				}
				// Joining has to come before the companion lookup. Callers only get here after
				// findCompanionFor returned null, so the lookup below succeeds only if joining
				// created the link.
				Gangster.this.joinTransaction(Gangster.this.humanPlayer);
				if (Gangster.this.getGroup() != null) {
					for (AbstractPlayer player : Gangster.this.getGroup().getPlayers()) {
						player.joinTransaction(Gangster.this.humanPlayer);
					}
				}
				if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) != null) {
					Gangster.this.ambushState = AmbushState.STARTED;
					// Without an enemy gang instance the generic GANG_LINES are spoken; with one,
					// a single greeting is built from the gang name and the label text.
					String[] lines = Gangster.this.getEnemyGangInstance() == null ? Utterances.GANG_LINES
							: new String[]{Utterances.buildGangGreeting(Gangster.this.gangInstance.getEnemyGang().getName(),
							Gangster.this.buildLabelText(), false)};
					MapScreen.getInstance().sendMessage(Gangster.this.speak(lines));
				} else {
					char[] chars = {'F', (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F),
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
					Log.warn(new String(chars));
				}
			}

			// Sets a two-waypoint AmbushRoute from the current centre to the goal. On completion
			// the gangster starts drawing at the target, unless it is already armed or drawing, so
			// a second completion does not restart the draw.
			private void routeToAmbushTarget(boolean stayInPlace) {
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
				// Either wait where we stand, or walk up to a point short of the target
				Position position = stayInPlace ? new Position(Gangster.this.getCenterPosition())
						: GeometryUtil.offsetPosition(Gangster.this.getCenterPosition(),
						GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition(), Gangster.this.getCenterPosition()),
						GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(), Gangster.this.humanPlayer.getCenterPosition()) - 150);
				// Example: with the target 400 away, the goal is 250 along the line, 150 short of
				// the target. The AmbushRoute type matters, because the idle handler aborts a
				// NOTSTARTED ambush only while the current route is not an AmbushRoute, and it
				// counts group members as busy while they hold one.
				Route route = new AmbushRoute(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(Gangster.this.getCenterPosition()),
						new Route.WayPoint(position)}));
				route.setCompletionCallback(new Callback() {
					@Override
					public void perform() {
						if (!Gangster.this.isArmed() && !Gangster.this.isDrawing()) {
							Gangster.this.transitionTo((AbstractPlayer.CharacterState) Gangster.this.createStateDrawing(
									Gangster.this.humanPlayer, false));
						}
					}
				});
				Gangster.this.setRoute2(route);
			}

			// Returns null when buildResumeRoute finds nothing. The in-vehicle handlers then
			// return null as well and ask again on their next pass.
			private VehicleRouteDriver ambushInVehicle(VehicleInstance instance) {
				Route route = buildResumeRoute(instance, Gangster.this.getPedestrianRoute());
				if (route == null) {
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
						(char) (int) Math.abs(91.0F)}) + String.valueOf(route.getWaypoints().get(0))
						+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(40.0), 'c', (char) Math.abs(117), (char) Math.abs(114),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 't',
						' ', (char) Math.abs(97), 'n', 'c', (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0),
						'r', ' ', (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 's', 'i',
						(char) (int) Math.abs(116.0), 'i', 'o', 'n', (char) (int) Math.abs(32.0), '=',
						(char) (int) Math.abs(32.0F)}) + instance.getCenter()
						+ new String(new char[]{(char) (int) Math.abs(41L)}));
				Gangster.this.getVehicle2().lockDoors();
				PrivabexEngineCoreLoader.getPlatform().getSoundManager().playTrack(SoundManager.vehicleTrackD);
				PrivabexEngineCoreLoader.getPlatform().scheduleTask(new GameLoop.LoopTask() {
					@Override
					public void run(GameLoop loop) {
						PrivabexEngineCoreLoader.getPlatform().getSoundManager()
								.playTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
					}
				}).withDelay(250);
				return new VehicleRouteDriver(Gangster.this, Gangster.this.getVehicle2(), route);
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AI.AIStateFollowingPedestrianRoute route) {
				if (state != null) {
					return getTransition(state, GangsterStateFollowingPlayerHolstered.class);
				}
				Position home = Gangster.this.getCharacter().getPositionHome();
				// Homing needs a home (rounded X above 0), a gangster that is not aggressive, and
				// no active multiplayer session unless one is pending. It is also limited by
				// actionThrottle. A home of (0, 0) counts as none, and the recruiting loop below
				// relies on this to clear other gangsters' homes.
				if (home.getRoundedX() > 0 && !Gangster.this.isAggressive()
						&& (MultiplayerManager.getInstance().getSession() == null
								|| MultiplayerManager.getInstance().getPendingSession() != null)
						&& Gangster.this.actionThrottle.isElapsed()) {
					// The homing route is started either when the gangster walks a route that does
					// not contain homePoint, or when it is within 150 of home.
					boolean offHomeRoute = Gangster.this.isRouteActive()
							&& !Gangster.this.getRoute4().getWaypoints().contains(Gangster.this.homePoint);
					if (offHomeRoute || GeometryUtil.distance(Gangster.this.getX(),
							Gangster.this.getY(), home.getRoundedX(), home.getRoundedY()) < 150) {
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
								.append(offHomeRoute
								? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(40L),
								(char) (int) Math.abs(111.0), 'v', 'e', 'r', (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(116.0F), ' ',
								(char) Math.abs(116), 'h', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
								(char) Math.abs(112), 'o', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(111.0F), 'n', ')'}) : new String(new char[0])).toString());
						// HomingRoute always ignores obstacles. The waypoint is home plus the
						// bounding-box minimum, the same offset used by the home-position state's
						// return route.
						Route homingRoute = new HomingRoute(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(home.getRoundedX()
								+ Gangster.this.getBoundingBox2().getMinX2(), home.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
						// On arrival the start time is stamped, the gangster faces its idle
						// orientation and nearby gangsters are alerted.
						homingRoute.setCompletionCallback(new Callback() {
							@Override
							public void perform() {
								Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) (int) Math.abs(101.0F),
										'a', (char) (int) Math.abs(99.0F), (char) Math.abs(104),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
										(char) (int) Math.abs(32.0F), (char) Math.abs(100),
										(char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0), 'g', ' ',
										(char) (int) Math.abs(115L), 'p', 'o', (char) (int) Math.abs(116L), ' ',
										(char) Math.abs(91)}) + String.valueOf(home)
										+ new String(new char[]{(char) (int) Math.abs(93L), ',', ' ',
										(char) (int) Math.abs(91L)}) + Gangster.this
										+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
								Gangster.this.ambushStartMillis = System.currentTimeMillis();
								Gangster.this.turnTo(Gangster.this.getCharacter().getIdleOrientation());
								Gangster.this.alertNearbyGangsters();
							}
						});
						Gangster.this.setRoute2(homingRoute);
						boolean alertedOthers = false;
						// This loop recruits gangsters that are aggressive, not leaders, have an
						// anchor, belong to no enemy gang instance and stand within 200 of this
						// home. Their home is set to (0, 0), which fails every X > 0 test, so they
						// stop homing on their own. Their ambushStartMillis is reset to 0 and they
						// are asked to follow.
						for (AI ai : MapScreen.getInstance().getMap().getAgents()) {
							if (!(ai instanceof Gangster)) {
								continue;
							}
							Gangster gangster = (Gangster) ai;
							if (gangster.getAnchorPosition() != null && gangster.isAggressive() && !gangster.isLeaderGangster()
									&& gangster.getEnemyGangInstance() == null
									&& GeometryUtil.distance(home.getRoundedX(), home.getRoundedY(), gangster.getX(),
									gangster.getY()) < 200) {
								gangster.getCharacter().setPositionHome(new Position(0, 0));
								gangster.ambushStartMillis = 0L;
								gangster.followRequested = true;
								alertedOthers = true;
							}
						}
						// A single shared line is spoken, and only if at least one gangster was
						// recruited.
						if (alertedOthers) {
							MapScreen.getInstance().sendMessage(Gangster.this.speak(Utterances.GANG_LINES));
						}
						return new GangsterStateInHomePosition(route.character);
					}
				}
				if (Gangster.this.pauseRequested) {
					Gangster.this.setPaused(true);
				}
				if (Gangster.this.isWithinGangZone() && !Gangster.this.isPanicked()) {
					// enemies is a scratch list shared by all handlers. Each one clears it before
					// collecting, so threats from an earlier pass never leak into this scan.
					Gangster.this.enemies.clear();
					Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
					Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
							Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state, AI.AIStatePanicked panicked) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateDeadDyingComplete complete) {
				// Applies when dying completes with an ambush in any state: FAILED is set when
				// there is no group or every group member reports allReady, and runAmbush runs
				// only once the gang is no longer active.
				if (Gangster.this.ambushState != null) {
					if (Gangster.this.getGroup() == null || Gangster.this.getGroup().allReady()) {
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
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateDeadFalling falling) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateDrawingInVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateDrawingNoVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateDriving driving) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateHitByVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateHolsteringInVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateHolsteringNoVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateIdle idle) {
				// Only the exact StateIdle class is redirected. The exact-class test keeps
				// subclasses such as GangsterStateInHomePosition and
				// GangsterStateMoveToOrderedPosition out of this redirect.
				if (state == null && idle.getClass().equals(AbstractPlayer.StateIdle.class)) {
					// Routing on a pass with no proposed state: leaders with an anchor and
					// aggressive non-leaders hold home; leaders without an anchor follow the
					// player, or take the positioned variant while an order exists; non-aggressive
					// non-leaders run the ambush logic or walk their pedestrian route.
					if (Gangster.this.isLeaderGangster() && Gangster.this.getAnchorPosition() != null
							|| !Gangster.this.isLeaderGangster() && Gangster.this.isAggressive()) {
						return new GangsterStateInHomePosition(idle.character);
					}
					if (Gangster.this.isLeaderGangster() && Gangster.this.getAnchorPosition() == null) {
						if (Gangster.this.orderedPosition != null) {
							return new GangsterStateSoldierPositionedHolstered(idle.character);
						}
						return new GangsterStateFollowingPlayerHolstered(idle.character);
					}
					if (!Gangster.this.isLeaderGangster() && !Gangster.this.isAggressive()) {
						// Null and the three end states all mean no ambush is in progress, so the
						// gangster goes back to its pedestrian route. Only NOTSTARTED and STARTED
						// continue below.
						if (Gangster.this.ambushState == null || Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
								|| Gangster.this.ambushState.equals(AmbushState.FAILED)
								|| Gangster.this.ambushState.equals(AmbushState.ABORTED)) {
							return new AI.AIStateFollowingPedestrianRoute(idle.character);
						}
						AmbushState current = Gangster.this.ambushState;
						AmbushState notStarted = AmbushState.NOTSTARTED;
						if (current.equals(notStarted)) {
							Route route = Gangster.this.getRoute4();
							// With no route yet, an approach is started only when the target is
							// within one viewport width.
							if (route == null) {
								if (GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
										Gangster.this.humanPlayer.getCenterPosition()) < MapScreen.getInstance().getHud().getViewport().getWidth()) {
									routeToAmbushTarget(false);
								}
							} else if (routeThrottle.isElapsed()) {
								// Re-planning is limited by routeThrottle. Within 150 of the
								// target the gangster stands still. Beyond that, a new approach is
								// planned when the route is empty or its end has drifted more than
								// 225 from the target. For example, the end is set 150 short; if
								// the target walks 80 straight away from it, the gap grows to 230
								// and a new route is set.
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
								} else if (route.getWaypoints().isEmpty() || GeometryUtil.distanceBetween(route.getEndWaypoint()
										.getPosition(), Gangster.this.humanPlayer.getCenterPosition()) > 225.0) {
									routeToAmbushTarget(false);
								}
							}
						}
						// A NOTSTARTED ambush is aborted when the gangster is not on an
						// AmbushRoute and is more than 180 from the target, unless a group member
						// holds an AmbushRoute or has companions. If the approach above was
						// skipped because the target was beyond the viewport width, no AmbushRoute
						// exists, so this can abort in the same pass.
						if (Gangster.this.ambushState.equals(notStarted) && !(Gangster.this.getRoute4() instanceof AmbushRoute)
								&& GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
								Gangster.this.humanPlayer.getCenterPosition()) > 180.0) {
							boolean companionBusy = false;
							if (Gangster.this.getGroup() != null) {
								for (AbstractPlayer player : Gangster.this.getGroup().getPlayers()) {
									if (player.getRoute4() instanceof AmbushRoute || !player.getCompanions().isEmpty()) {
										companionBusy = true;
										break;
									}
								}
							}
							if (!companionBusy) {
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
						// A STARTED ambush fails when the gangster has neither a group nor
						// companions, or when its group no longer has an enemy driving.
						if (Gangster.this.ambushState.equals(AmbushState.STARTED) && (Gangster.this.getGroup() == null
								&& Gangster.this.getCompanions().isEmpty()
								|| Gangster.this.getGroup() != null && !Gangster.this.getGroup().hasEnemyDriving())) {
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
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateIdleInVehicle vehicle) {
				// StateDrawingInVehicle is the only target class listed for a proposed transition.
				if (state != null) {
					return getTransition(state, AbstractPlayer.StateDrawingInVehicle.class);
				}
				if (Gangster.this.isLeaderGangster()) {
					// The leader reacts only while the human player is armed or drawing and sits
					// in the same vehicle. The seat test short-circuits: assignSeat is tried only
					// when the gangster is not already in FRONT_RIGHT and seatSwapThrottle has
					// elapsed.
					if ((Gangster.this.getMapInstance().getHumanPlayer().isArmed() || Gangster.this.getMapInstance().getHumanPlayer().isDrawing())
							&& vehicle.vehicle.equals(Gangster.this.getMapInstance().getHumanPlayer().getVehicle2())
							&& (SeatPosition.FRONT_RIGHT.equals(vehicle.seat)
							|| seatSwapThrottle.isElapsed() && vehicle.vehicle.assignSeat(Gangster.this, null))) {
						// attackRequested is cleared when it is used, so the same request cannot
						// produce a second draw.
						AbstractPlayer attackRequested = vehicle.attackRequested;
						if (attackRequested != null) {
							AbstractPlayer.IStateDrawing drawing = Gangster.this.createStateDrawing(attackRequested, false);
							vehicle.attackRequested = null;
							return (AbstractPlayer.CharacterState) drawing;
						}
						AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
						if (drawing != null) {
							return (AbstractPlayer.CharacterState) drawing;
						}
						Gangster.this.enemies.clear();
						Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
						// Only threats that have a companion link become pending targets.
						for (AbstractPlayer player : Gangster.this.enemies) {
							if (Gangster.this.findCompanionFor(player) != null) {
								Gangster.this.addPendingTarget(player);
							}
						}
						if (Gangster.this.isTargetingGangster() && SeatPosition.BACK_LEFT.equals(vehicle.seat)
								&& !MapScreen.getInstance().getPlayer().isExecuting()) {
							Gangster.this.addPendingTarget(null);
						}
					}
					// The leader leaves when it is not the driver, the vehicle is not the worker
					// player's, and the worker player is not boarding a vehicle. It leaves armed
					// exactly when the worker player is armed.
					if (!vehicle.driver && !vehicle.vehicle.equals(Gangster.this.getWorkerPlayer().getVehicle2())
							&& !(Gangster.this.getWorkerPlayer().getRoute4() instanceof AbstractPlayer.EnterVehicleRoute)) {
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
					// A pending target is handled before any ambush step below.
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
								String[] lines = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getEnemyGang().getName(),
										Gangster.this.buildLabelText(), false)};
								MapScreen.getInstance().sendMessage(Gangster.this.speak(lines));
							} else if (Gangster.this.ambushState.equals(started) && Gangster.this.getGroup() == null
									&& Gangster.this.getCompanions().isEmpty()
									|| Gangster.this.getGroup() != null && !Gangster.this.getGroup().hasEnemyDriving()) {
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
						// Once the state is SUCCESSFUL or FAILED, a resume route is requested, but
						// a state that already is a VehicleRouteDriver does not get another one. A
						// null result keeps the current state and the request is repeated on the
						// next pass.
						if ((Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
								|| Gangster.this.ambushState.equals(AmbushState.FAILED)) && !(vehicle instanceof VehicleRouteDriver)) {
							VehicleRouteDriver driver = ambushInVehicle(vehicle.vehicle);
							if (driver != null) {
								return driver;
							}
						}
					}
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateIdleWithWeaponInVehicle vehicle) {
				if (state == null) {
					// When this gangster targets a gangster and the worker player is on foot and
					// armed, it leaves the vehicle armed.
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
						// announceStart is reached only with a known target and no companion link
						// yet; this test also guarantees its NOTSTARTED precondition.
						if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED) && Gangster.this.humanPlayer != null) {
							if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) == null) {
								announceStart();
							}
						}
						AmbushState current = Gangster.this.ambushState;
						AmbushState started = AmbushState.STARTED;
						if (current.equals(started)) {
							checkAmbushSuccess();
							if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)) {
								String[] lines = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getEnemyGang().getName(),
										Gangster.this.buildLabelText(), false)};
								MapScreen.getInstance().sendMessage(Gangster.this.speak(lines));
							}
							// The ambush fails, and runAmbush runs at once, when it is still
							// STARTED, companions remain, the target is alive, and
							// getCharacterHeight() is below a third of getViewRange(). A view
							// range of 300 puts that cut at 100.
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
						// Both end states request a resume route for the vehicle. A null result
						// keeps this state and the request is made again on the next pass.
						if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
								|| Gangster.this.ambushState.equals(AmbushState.FAILED)) {
							VehicleRouteDriver driver = ambushInVehicle(vehicle.vehicle);
							if (driver != null) {
								return driver;
							}
						}
					}
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateIdleWithWeaponNoVehicle vehicle) {
				if (state == null) {
					if (Gangster.this.isLeaderGangster()) {
						// The exact-class test keeps the follow states in this file, which extend
						// StateIdleWithWeaponNoVehicle, out of this redirect.
						if (vehicle.getClass().equals(AbstractPlayer.StateIdleWithWeaponNoVehicle.class)) {
							if (Gangster.this.orderedPosition != null) {
								return new GangsterStateSoldierPositionedWeaponOut(vehicle.character);
							}
							return new GangsterStateFollowingPlayerWithWeaponOut(vehicle.character);
						}
					} else if (Gangster.this.ambushState != null) {
						// When a companion link already exists, NOTSTARTED moves straight to
						// STARTED without joining or speaking. Otherwise announceStart does both.
						if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED)) {
							if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) == null) {
								announceStart();
							} else {
								Gangster.this.ambushState = AmbushState.STARTED;
							}
						}
						if (Gangster.this.ambushState.equals(AmbushState.STARTED)) {
							checkAmbushSuccess();
						}
						// ABORTED does not leave this state here; only SUCCESSFUL and FAILED
						// return to the pedestrian route.
						if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)
								|| Gangster.this.ambushState.equals(AmbushState.FAILED)) {
							return new AI.AIStateFollowingPedestrianRoute(vehicle.character);
						}
					}
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateInjuryFlynching flynching) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateOffscreen offscreen) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateShootingInVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateShootingNoVehicle vehicle) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateTransacting transacting) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					AbstractPlayer.StateWaitingForTransaction transaction) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					Enemy.EnemyStateIdleAnimationPlaying playing) {
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateFollowingPlayerHolstered holstered) {
				if (state != null) {
					// Proposed transitions accepted here: panicked, moving to an ordered position,
					// and positioned holstered.
					return getTransition(state, AI.AIStatePanicked.class, GangsterStateMoveToOrderedPosition.class,
							GangsterStateSoldierPositionedHolstered.class);
				}
				boolean oldWalk = holstered.walk;
				// The gangster walks only when the human player's sprite set is not zero, the
				// target is closer than 110, and, for a leader, it is not on an EnterVehicleRoute.
				// In every other case it runs.
				holstered.walk = !Gangster.this.getMapInstance().getHumanPlayer().getSpriteSet().isZero() && Gangster.this.distanceToTarget < 110
						&& (!Gangster.this.isLeaderGangster() || !(Gangster.this.getRoute4() instanceof AbstractPlayer.EnterVehicleRoute));
				// Rescale the current movement when switching between walking and running
				if (oldWalk != holstered.walk && (Gangster.this.getSpriteSet().getX() != 0.0F || Gangster.this.getSpriteSet().getY() != 0.0F)) {
					float newSpeed;
					float oldSpeed;
					// Here getMoveSpeed is the walking speed and getBaseSpeed the running speed.
					// Both axes are scaled by the same ratio, so the direction is kept. Example:
					// base 4, move 2 and velocity (3, -4); switching to walk gives a factor of 0.5
					// and (1.5, -2).
					if (holstered.walk) {
						newSpeed = Gangster.this.getMoveSpeed();
						oldSpeed = Gangster.this.getBaseSpeed();
					} else {
						newSpeed = Gangster.this.getBaseSpeed();
						oldSpeed = Gangster.this.getMoveSpeed();
					}
					float factor = newSpeed / oldSpeed;
					float oldX = Gangster.this.getSpriteSet().getX();
					if (oldX != 0.0F) {
						Gangster.this.getSpriteSet().setX(oldX * factor);
					}
					float oldY = Gangster.this.getSpriteSet().getY();
					if (oldY != 0.0F) {
						Gangster.this.getSpriteSet().setY(oldY * factor);
					}
				}
				if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().isDead() && Gangster.this.getVehicle2() == null) {
					Gangster.this.alertAllies();
				}
				AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
				if (drawing != null) {
					// When a draw is returned, a following gangster that targets a gangster also
					// approaches the worker player. Positioned states do not, because their
					// shouldFollowPlayer is false.
					if (Gangster.this.isTargetingGangster() && holstered.shouldFollowPlayer()) {
						Gangster.this.approachPlayer(Gangster.this.getWorkerPlayer());
					}
					return (AbstractPlayer.CharacterState) drawing;
				}
				// Once no draw is pending, an anchor takes precedence over following.
				if (Gangster.this.getAnchorPosition() != null) {
					return new GangsterStateInHomePosition(holstered.character);
				}
				Gangster.this.enemies.clear();
				boolean threatsFound = Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
				if (!Gangster.this.collectTargets(Gangster.this.enemies, threatsFound)) {
					Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
							Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
					VehicleInstance instance;
					if (Gangster.this.getWorkerPlayer().getVehicle2() == null) {
						if (!(Gangster.this.getWorkerPlayer().getRoute4() instanceof AbstractPlayer.EnterVehicleRoute)) {
							// A zero timestamp means no boarding route has been set yet, and the
							// branches below rely on that. Both fields are reset whenever the
							// worker player is on foot and not boarding.
							holstered.enteringVehicleSetRouteTimestamp = 0L;
							holstered.enteringVehicleWaitingForPlayer = false;
							if (!Gangster.this.getWorkerPlayer().isInterruptible() && holstered.shouldFollowPlayer()) {
								Gangster.this.pursueTarget();
							}
							return null;
						}
						// A boarding route was already set for the worker player's
						// EnterVehicleRoute, so the gangster waits until the worker player is
						// seated.
						if (holstered.enteringVehicleSetRouteTimestamp != 0L) {
							return null;
						}
						instance = ((AbstractPlayer.EnterVehicleRoute) Gangster.this.getWorkerPlayer().getRoute4()).getVehicle3();
					} else {
						if (Gangster.this.getWorkerPlayer().isDead()) {
							return null;
						}
						// When the worker player's vehicle is moving faster than 2 and a seat has
						// already been chosen, the gangster boards directly instead of walking to
						// it.
						if (Gangster.this.getWorkerPlayer().getVehicle2().getSpeed() > 2.0F && holstered.enteringVehicleSeat != null) {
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
							return Gangster.this.boardVehicle(Gangster.this.getWorkerPlayer().getVehicle2(), holstered.enteringVehicleSeat);
						}
						if (holstered.enteringVehicleSetRouteTimestamp != 0L) {
							if (holstered.enteringVehicleWaitingForPlayer) {
								// The waiting callback runs once and is then cleared, so later
								// passes only wait.
								if (holstered.enteringVehicleWaitingForPlayerEnterCallback != null) {
									holstered.enteringVehicleWaitingForPlayerEnterCallback.perform();
									holstered.enteringVehicleWaitingForPlayerEnterCallback = null;
								}
								return null;
							}
							// Fallback timeout in milliseconds: 4000 while this gangster is itself
							// on an EnterVehicleRoute, 2000 otherwise. If the route was set at t
							// and the gangster is still not seated at t + 2500 with any other
							// route active, it boards directly.
							if (System.currentTimeMillis() - holstered.enteringVehicleSetRouteTimestamp
									> (Gangster.this.getRoute4() instanceof AbstractPlayer.EnterVehicleRoute ? 4000 : 2000)) {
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
								return Gangster.this.boardVehicle(Gangster.this.getWorkerPlayer().getVehicle2(), holstered.enteringVehicleSeat);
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
						// The worker player is seated and no boarding route exists yet, so the
						// gangster is routed to the worker player's vehicle.
						instance = Gangster.this.getWorkerPlayer().getVehicle2();
					}
					holstered.setRouteToVehicle(instance);
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateFollowingPlayerWithWeaponOut out) {
				if (state != null) {
					return getTransition(state, GangsterStateSoldierPositionedWeaponOut.class);
				}
				if (!Gangster.this.hasWayPoints()) {
					Gangster.this.enemies.clear();
					Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
					Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
							Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
				}
				// The following state pursues again when it has no waypoints, or when the worker
				// player is more than 280 away even mid-route. Positioned variants return false
				// from shouldFollowPlayer and skip this.
				if (out.shouldFollowPlayer() && (!Gangster.this.hasWayPoints()
						|| GeometryUtil.distance(Gangster.this.getX(), Gangster.this.getY(),
						Gangster.this.getWorkerPlayer().getX(), Gangster.this.getWorkerPlayer().getY()) > 280)) {
					Gangster.this.pursueTarget();
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateInHomePosition position) {
				if (state != null) {
					// Proposed transitions accepted here: panicked and moving to an ordered
					// position.
					return getTransition(state, AI.AIStatePanicked.class, GangsterStateMoveToOrderedPosition.class);
				}
				// Without an anchor the gangster drops to a plain StateIdle, which the StateIdle
				// handler then redirects.
				if (Gangster.this.getAnchorPosition() == null) {
					return new AbstractPlayer.StateIdle(position.character);
				}
				// The facing is corrected only when the hitbox is fully inside the viewport,
				// homeCheckThrottle has elapsed, the gangster is busy, it faces away from
				// getOrientation2, and, for a leader, the player is not executing.
				if (PrivabexEngineCoreLoader.getInstance().getViewport().containsRectangle(Gangster.this.getHitbox())
						&& Gangster.this.homeCheckThrottle.isElapsed()
						&& Gangster.this.isGangsterBusy() && !Gangster.this.getOrientation().equals(Gangster.this.getOrientation2())
						&& (!Gangster.this.isLeaderGangster() || !MapScreen.getInstance().getPlayer().isExecuting())) {
					Gangster.this.turnTo(Gangster.this.getOrientation2());
				}
				AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
				if (drawing != null) {
					return (AbstractPlayer.CharacterState) drawing;
				}
				// nearbyPlayers3 works as a queue: the head is taken first.
				if (!Gangster.this.nearbyPlayers3.isEmpty()) {
					if (Gangster.this.getOrientationLockFlag() != null) {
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
						if (Gangster.this.getOrientationLockFlag() != null) {
							AbstractPlayer.CharacterState animation = new Enemy.EnemyStateIdleAnimationPlaying(position.character);
							// The flag is cleared when the animation state is entered, so it is
							// not picked again on the next pass. The flag chooses the walk
							// sequence when true and the idle sequence when false.
							animation.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
								@Override
								public void perform(AbstractPlayer.CharacterState entered) {
									Gangster.this.setOrientationLockFlag(null);
								}
							});
							animation.setSequence(new AnimationSequence(Gangster.this.getOrientationLockFlag().booleanValue()
									? Gangster.this.getCachedResource().getWalkSequence()
									: Gangster.this.getCachedResource().getIdleSequence()));
							return animation;
						}
					} else {
						// The buyer is removed before the waiting check, so a buyer who is not
						// waiting is dropped from the queue without a transaction.
						AbstractPlayer buyer = (AbstractPlayer) Gangster.this.nearbyPlayers3.remove(0);
						if (buyer.isWaitingForTransaction()) {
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
									(char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(61.0), ' ', '['}) + buyer
									+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
							return Gangster.this.createTransactingState(buyer, new Callback() {
								@Override
								public void perform() {
									buyer.startTransaction();
								}
							}, null, new Callback() {
								@Override
								public void perform() {
									// After a transaction the gangster turns back only when nobody
									// else is queued, the anchor still exists and it is still
									// busy.
									if (Gangster.this.nearbyPlayers3.isEmpty() && Gangster.this.getAnchorPosition() != null
											&& Gangster.this.isGangsterBusy()) {
										Gangster.this.turnTo(Gangster.this.getOrientation2());
									}
								}
							}, true, null);
						}
					}
				}
				Position home = Gangster.this.getCharacter().getPositionHome();
				// createIdleState may return null, in which case handling continues below.
				if (home.getRoundedX() > 0 && Gangster.this.isGangsterBusy() && Gangster.this.nearbyPlayers3.isEmpty()) {
					AbstractPlayer.StateIdle idle = Gangster.this.createIdleState(PrivabexEngineCoreLoader.getInstance().getViewport()
							.containsRectangle(Gangster.this.getHitbox()));
					if (idle != null) {
						return idle;
					}
				}
				// The gangster returns home only with no route, a home set and not busy, and is
				// limited by messageThrottle.
				if (Gangster.this.getRoute4() == null && home.getRoundedX() > 0 && !Gangster.this.isGangsterBusy()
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
					// Uses the same bounding-box offset as the homing route.
					Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(home.getRoundedX()
							+ Gangster.this.getBoundingBox2().getMinX2(), home.getRoundedY() + Gangster.this.getBoundingBox2().getMinY2())}));
					// Nobody can see the trip home, so let the gangster walk straight through obstacles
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
						route.setIgnoreObstacles(true);
					}
					Gangster.this.setRoute2(route);
					Log.debug(new String(new char[]{(char) (int) Math.abs(69.0), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(109L), 'y', ' ',
							(char) (int) Math.abs(109L), 'o', (char) Math.abs(118), (char) Math.abs(105), 'n', 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), 'o', ' ',
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) Math.abs(112), 'o',
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0F), 't', 'i',
							(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(58.0F),
							(char) (int) Math.abs(32.0)}) + ((Route.WayPoint) route.getWaypoints().get(route.getWaypoints().size() - 1)).getX()
							+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L)})
							+ ((Route.WayPoint) route.getWaypoints().get(route.getWaypoints().size() - 1)).getY());
					// On arrival it faces its idle orientation.
					route.setCompletionCallback(new Callback() {
						@Override
						public void perform() {
							Gangster.this.turnTo(Gangster.this.getCharacter().getIdleOrientation());
						}
					});
				}
				// Target scanning is skipped on passes where alertAllies returns true.
				if (!Gangster.this.alertAllies()) {
					Gangster.this.enemies.clear();
					boolean threatsFound = Gangster.this.collectNearbyThreats(Gangster.this.enemies, true);
					if (!Gangster.this.collectTargets(Gangster.this.enemies, threatsFound)) {
						Gangster.this.scanForTargets(Gangster.this.enemies, Gangster.this.getMapInstance().getHumanPlayer().isArmed(),
								Gangster.this.getMapInstance().getHumanPlayer().isDrawing());
					}
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateMoveToOrderedPosition position) {
				// The only proposed transition accepted is to this same class. The gangster hands
				// over to the home state as soon as it is busy.
				if (state != null) {
					return getTransition(state, GangsterStateMoveToOrderedPosition.class);
				}
				if (Gangster.this.isGangsterBusy()) {
					return new GangsterStateInHomePosition(position.character);
				}
				return null;
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateSoldierPositionedHolstered holstered) {
				// Positioned states answer every proposed state with null instead of consulting
				// getTransition.
				if (state != null) {
					return null;
				}
				// The ordered position is kept while isNearPlayer(orderedPosition) holds;
				// otherwise the order is dropped and the gangster follows again. Clearing
				// orderedPosition matters, because the StateIdle and weapon-out redirects choose
				// positioned states only while it is non-null.
				if (Gangster.this.orderedPosition != null) {
					if (Gangster.this.isNearPlayer(Gangster.this.orderedPosition)) {
						setRouteToPosition(Gangster.this.orderedPosition);
						return null;
					}
				}
				Gangster.this.orderedPosition = null;
				return new GangsterStateFollowingPlayerHolstered(holstered.character);
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state,
					GangsterStateSoldierPositionedWeaponOut out) {
				if (state != null) {
					return null;
				}
				// Same rule as the holstered variant: the position is held while the gangster is
				// near it, otherwise the order is cleared and it returns to following with the
				// weapon out.
				if (Gangster.this.orderedPosition != null) {
					if (Gangster.this.isNearPlayer(Gangster.this.orderedPosition)) {
						setRouteToPosition(Gangster.this.orderedPosition);
						return null;
					}
				}
				Gangster.this.orderedPosition = null;
				return new GangsterStateFollowingPlayerWithWeaponOut(out.character);
			}

			@Override
			AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState state, VehicleRouteDriver routeDriver) {
				if (state == null) {
					// A non-ambush driver that has companions and no route left drops back to idle
					// in the same vehicle and seat.
					if (routeDriver.driver && !Gangster.this.hasRoute() && !Gangster.this.getCompanions().isEmpty()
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
						return new AbstractPlayer.StateIdleInVehicle(routeDriver.character, false, routeDriver.vehicle,
								routeDriver.getVehicleSeat());
					}
					if (Gangster.this.ambushState != null) {
						if (Gangster.this.ambushState.equals(AmbushState.NOTSTARTED) && Gangster.this.humanPlayer != null
								&& this.vehicleCheckThrottle.isElapsed()) {
							// Reached only while the ambush is NOTSTARTED with a known target and
							// once vehicleCheckThrottle has elapsed. The distance is measured from
							// the vehicle centre to the target.
							int distance = GeometryUtil.distanceBetween(routeDriver.vehicle.getCenter(),
									Gangster.this.humanPlayer.getCenterPosition2());
							// An ambush is set up only within one viewport width of the target.
							// The intersection search below uses half that width as its radius, so
							// a width of 1024 searches 512 around the target.
							if (distance < PrivabexEngineCoreLoader.getInstance().getViewportWidth()) {
								// The full pedestrian route is rebuilt by id, so it can be
								// compared with what is left of the driver's route when stepsTaken
								// is computed.
								Route route = Gangster.this.getMapInstance().buildRouteById(routeDriver.getRoute().getPedestrianRouteId());
								// Both the driven vehicle and the target's vehicle go into this
								// array, and the same array is reused for the findRoute fallback
								// below.
								VehicleInstance[] instances = {routeDriver.vehicle, Gangster.this.humanPlayer.getVehicle2()};
								MapInstanceAbstract.RouteHit intersection = Gangster.this.getMapInstance()
										.findRouteIntersection(route, Gangster.this.humanPlayer.getCenterPosition(),
												Gangster.this.humanPlayer.getElevation(),
												PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2, instances);
								if (intersection != null) {
									// stepsTaken is the number of waypoints of the full pedestrian
									// route the driver has already used up, minus one. For
									// example, a full route of 12 waypoints with 8 still ahead
									// gives 12 - 8 - 1 = 3, so only an intersection whose
									// stepCount is 3 lets the ambush go on.
									int stepsTaken = route.getWaypoints().size() - routeDriver.getRoute().getWaypoints().size() - 1;
									// Only ambush when the target's path crosses the next stretch of our own route
									if (intersection.stepCount == stepsTaken) {
										double angleDifference = GeometryUtil.angularDistance(routeDriver.vehicle.getHeadingDegrees(),
												GeometryUtil.angleBetween(intersection.point, routeDriver.vehicle.getCenter()));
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
												+ angleDifference);
										// The ambush is set up only when the vehicle heading and
										// the bearing between intersection point and vehicle
										// centre differ by less than 30 degrees; 29 passes, 30
										// does not.
										if (angleDifference < 30.0) {
											String message = new String(new char[]{(char) (int) Math.abs(70L),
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
											Log.debug(message + intersection.point + new String(new char[]{(char) (int) Math.abs(93L),
													(char) Math.abs(44), (char) (int) Math.abs(32.0),
													(char) (int) Math.abs(99.0), (char) Math.abs(117),
													(char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
													(char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L),
													' ', 'p', (char) (int) Math.abs(111L), (char) Math.abs(115),
													(char) (int) Math.abs(105.0F), 't', 'i',
													(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
													(char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F),
													(char) (int) Math.abs(32L)}) + Gangster.this.getCenterPosition2());
											// ambushPosition is stored before anything else,
											// because the completion callback further down reads
											// it again when the approach ends.
											Gangster.this.ambushPosition = intersection.point;
											// Every occupant that is a Gangster is switched to
											// drawing against the same target and routed toward
											// it. Occupants of any other type are left as they
											// are.
											routeDriver.vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
												@Override
												public void perform(AbstractPlayer player) {
													if (player instanceof Gangster) {
														Gangster gangster = (Gangster) player;
														gangster.transitionTo((AbstractPlayer.CharacterState) gangster.createStateDrawing(
																Gangster.this.humanPlayer, false));
														gangster.routeToPlayer(Gangster.this.humanPlayer);
													}
												}
											});
											Gangster.this.routeToPlayer(Gangster.this.humanPlayer);
											routeDriver.vehicle.lockDoors();
											PrivabexEngineCoreLoader.getPlatform().getSoundManager().playTrack(SoundManager.vehicleTrackD);
											PrivabexEngineCoreLoader.getPlatform().scheduleTask(new GameLoop.LoopTask() {
												@Override
												public void run(GameLoop loop) {
													PrivabexEngineCoreLoader.getPlatform().getSoundManager()
															.playTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
												}
											}).withDelay(250);
											// Stop one vehicle length before the ambush point
											Position attackPosition = GeometryUtil.offsetPosition(Gangster.this.ambushPosition,
													GeometryUtil.angleBetween(routeDriver.vehicle.getCenter(),
															Gangster.this.ambushPosition),
													((MapArea.BlockingFootprintArea) routeDriver.vehicle.getBlockingAreas()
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
													+ attackPosition);
											AbstractPlayer.StateDrawingInVehicle drawing = (AbstractPlayer.StateDrawingInVehicle) Gangster.this
													.createStateDrawing(Gangster.this.humanPlayer, false);
											// The approach is typed AmbushRoute and runs from the
											// vehicle's getX/getY to attackPosition, which lies
											// one vehicle footprint height short of the ambush
											// point.
											drawing.setRoute(new AmbushRoute(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(routeDriver.vehicle.getX(),
													routeDriver.vehicle.getY()), new Route.WayPoint(attackPosition.getRoundedX(), attackPosition.getRoundedY())})));
											drawing.getRoute().setCompletionCallback(new Callback() {
												@Override
												public void perform() {
													int health = routeDriver.vehicle.getHealthPercent();
													// Under 50 percent health the vehicle ends its
													// approach at the attack position and skips all the
													// side-on positioning below.
													if (health < 50) {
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
																(char) (int) Math.abs(40.0F)}) + health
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
													double heading = routeDriver.vehicle.getHeadingDegrees();
													// This is the bearing a quarter turn to the left of
													// the heading; a heading of 10 gives 10 - 90 = -80
													// before normalizing. The target counts as on the
													// left when its bearing lies within 90 degrees of
													// this, which is the whole half-plane on that side.
													double leftAngle = GeometryUtil.normalizeDegrees(heading - 90.0);
													double targetAngle = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition2(),
															routeDriver.vehicle.getCenter());
													boolean targetOnLeft;
													if (GeometryUtil.angularDistance(leftAngle, targetAngle) < 90.0) {
														targetOnLeft = true;
													} else {
														targetOnLeft = false;
													}
													// A disagreement with intersection.turnLeft is only
													// logged. From here on the side is taken from the
													// geometric targetOnLeft, not from the intersection.
													if (targetOnLeft != intersection.turnLeft) {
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
																.append(intersection.turnLeft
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
																.append(targetOnLeft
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
																.append(leftAngle)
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
																' '})).append(targetAngle)
																.append(new String(new char[]{(char) (int) Math.abs(41.0)}))
																.toString());
													}
													// straightAngle is the vehicle orientation turned a
													// quarter left (-90) or right (+90) toward the
													// target's side. The deviation below measures how
													// far the bearing from target to ambush point lies
													// from that perpendicular.
													double straightAngle = GeometryUtil.normalizeDegrees(routeDriver.vehicle.getOrientation()
															.getAngle() + (targetOnLeft ? -90 : 90));
													double angleToTarget = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition2(),
															Gangster.this.ambushPosition);
													double deviation = GeometryUtil.angularDistance(straightAngle, angleToTarget);
													// Deviation bands: above 70 degrees the code only
													// logs and the vehicle is left on its approach.
													// Below 15 degrees it also only logs, because the
													// vehicle is already lined up. Only a deviation from
													// 15 to 70 inclusive leads to steering, so 40 steers
													// while 12 and 75 do not.
													if (deviation > 70.0) {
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
																(char) (int) Math.abs(32.0)}) + deviation
																+ new String(new char[]{',',
																(char) (int) Math.abs(32.0F),
																(char) (int) Math.abs(116.0), 'a', (char) Math.abs(114),
																'g', (char) Math.abs(101),
																(char) (int) Math.abs(116.0F),
																(char) (int) Math.abs(32.0), (char) Math.abs(105), 's',
																' ', 'l', (char) (int) Math.abs(101.0F), 'f',
																(char) (int) Math.abs(116.0F),
																(char) (int) Math.abs(32.0F), '=',
																(char) (int) Math.abs(32.0F)}) + targetOnLeft
																+ new String(new char[]{(char) (int) Math.abs(44.0),
																(char) Math.abs(32), (char) (int) Math.abs(115.0F),
																(char) Math.abs(116), 'r', (char) (int) Math.abs(97.0),
																(char) (int) Math.abs(105.0F), 'g',
																(char) (int) Math.abs(104L),
																(char) (int) Math.abs(116.0F), ' ', 'a',
																(char) (int) Math.abs(110L), 'g', 'l', 'e',
																(char) Math.abs(32), (char) Math.abs(61), ' '}) + straightAngle
																+ new String(new char[]{(char) Math.abs(44), ' ', 'a',
																(char) (int) Math.abs(110.0F), 'g',
																(char) (int) Math.abs(108.0F),
																(char) (int) Math.abs(101.0F), 'T',
																(char) (int) Math.abs(111L),
																(char) (int) Math.abs(84.0F), (char) Math.abs(97),
																(char) (int) Math.abs(114.0F), 'g',
																(char) (int) Math.abs(101L), 't',
																(char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
																(char) (int) Math.abs(32L)}) + angleToTarget
																+ new String(new char[]{(char) Math.abs(41)}));
													} else if (deviation < 15.0) {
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
																(char) (int) Math.abs(61.0), (char) Math.abs(32)}) + deviation
																+ new String(new char[]{(char) Math.abs(44), ' ',
																(char) (int) Math.abs(116.0F),
																(char) (int) Math.abs(97.0F),
																(char) (int) Math.abs(114.0), 'g',
																(char) (int) Math.abs(101.0F), (char) Math.abs(116),
																(char) (int) Math.abs(32.0F), 'i', (char) Math.abs(115),
																' ', (char) (int) Math.abs(108L), 'e',
																(char) (int) Math.abs(102L), 't', ' ',
																(char) (int) Math.abs(61.0F),
																(char) (int) Math.abs(32L)}) + targetOnLeft
																+ new String(new char[]{(char) (int) Math.abs(44L), ' ',
																(char) Math.abs(115), (char) (int) Math.abs(116.0), 'r',
																(char) (int) Math.abs(97L), 'i',
																(char) (int) Math.abs(103L), 'h', 't',
																(char) Math.abs(32), 'a', (char) (int) Math.abs(110.0),
																(char) (int) Math.abs(103L),
																(char) (int) Math.abs(108L),
																(char) (int) Math.abs(101L), ' ', '=',
																(char) (int) Math.abs(32.0)}) + straightAngle
																+ new String(new char[]{',', ' ',
																(char) (int) Math.abs(97.0F),
																(char) (int) Math.abs(110.0), 'g',
																(char) (int) Math.abs(108.0), 'e', (char) Math.abs(84),
																'o', 'T', (char) Math.abs(97), (char) Math.abs(114),
																'g', (char) (int) Math.abs(101.0F),
																(char) (int) Math.abs(116L), ' ',
																(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
																+ angleToTarget + new String(new char[]{(char) Math.abs(41)}));
													} else {
														Orientation orientation;
														// Only crossesNorth together with a target on the
														// left picks a left rotation; every other case
														// inside the 15-70 band rotates right.
														if (GeometryUtil.crossesNorth(angleToTarget, straightAngle) && targetOnLeft) {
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
																	.append(deviation)
																	.append(new String(new char[]{(char) (int) Math.abs(44.0),
																	' ', 't', 'a', (char) (int) Math.abs(114.0),
																	(char) Math.abs(103), 'e', 't', ' ',
																	(char) (int) Math.abs(105.0F), 's',
																	(char) (int) Math.abs(32L), (char) Math.abs(108),
																	(char) (int) Math.abs(101.0),
																	(char) (int) Math.abs(102.0F),
																	(char) (int) Math.abs(116.0), (char) Math.abs(32),
																	(char) (int) Math.abs(61.0F), ' '})).append(targetOnLeft)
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
																	(char) Math.abs(32)})).append(straightAngle)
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
																	(char) Math.abs(32)})).append(angleToTarget)
																	.append(new String(new char[]{(char) (int) Math.abs(41.0F)}))
																	.toString());
															orientation = routeDriver.vehicle.getOrientation().rotateLeft();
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
																	(char) Math.abs(101), ' ', '=', ' '}) + deviation
																	+ new String(new char[]{',', (char) Math.abs(32),
																	(char) (int) Math.abs(116.0), 'a', 'r', 'g',
																	(char) (int) Math.abs(101.0F), 't',
																	(char) (int) Math.abs(32.0), 'i',
																	(char) Math.abs(115), (char) (int) Math.abs(32L),
																	'l', (char) (int) Math.abs(101.0),
																	(char) (int) Math.abs(102L),
																	(char) (int) Math.abs(116.0),
																	(char) (int) Math.abs(32L), '=',
																	(char) (int) Math.abs(32.0F)}) + targetOnLeft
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
																	(char) (int) Math.abs(32.0)}) + straightAngle
																	+ new String(new char[]{',', ' ',
																	(char) (int) Math.abs(97L),
																	(char) (int) Math.abs(110.0),
																	(char) (int) Math.abs(103.0), 'l', 'e',
																	(char) (int) Math.abs(84L), (char) Math.abs(111),
																	'T', 'a', (char) (int) Math.abs(114.0F),
																	(char) (int) Math.abs(103.0), (char) Math.abs(101),
																	(char) (int) Math.abs(116L), ' ',
																	(char) (int) Math.abs(61.0), ' '}) + angleToTarget
																	+ new String(new char[]{(char) Math.abs(41)}));
															orientation = routeDriver.vehicle.getOrientation().rotateRight();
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
																+ orientation
																+ new String(new char[]{(char) Math.abs(44),
																(char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
																(char) (int) Math.abs(117L), 'r',
																(char) (int) Math.abs(114.0), (char) Math.abs(101), 'n',
																(char) Math.abs(116), (char) (int) Math.abs(32.0F),
																(char) (int) Math.abs(61.0F), (char) Math.abs(32)})
																+ drawing.vehicle.getCenter()
																+ new String(new char[]{(char) (int) Math.abs(47L)})
																+ drawing.vehicle.getOrientation() + new String(new char[0]));
														// The ambush route is cleared before steering, so
														// the before-exit callback below has no route left
														// to pass on to a driving state.
														drawing.setRoute(null);
														// ambushPosition is moved back by half the vehicle's
														// width and half its height before it is passed to
														// steerTowards.
														drawing.vehicle.steerTowards(Gangster.this.ambushPosition.getRoundedX() - routeDriver.vehicle.getWidth() / 2,
																Gangster.this.ambushPosition.getRoundedY() - routeDriver.vehicle.getHeight() / 2,
																orientation);
														// (int)(Math.random() * 3.0 + 3.0) truncates a value
														// in [3.0, 6.0), so the turn delay is 3, 4 or 5,
														// each about equally likely.
														drawing.vehicle.setTurnDelay((int) (Math.random() * 3.0 + 3.0));
													}
												}
											});
											// The handover happens only while the ambush route is
											// still set and only into a StateDriving that has no
											// route, so a driving route that already exists is
											// never replaced.
											drawing.addBeforeExitCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
												@Override
												public void perform(AbstractPlayer.CharacterState next) {
													// Hand the unfinished ambush route over to the driving state
													if (drawing.getRoute() != null
															&& next instanceof AbstractPlayer.StateDriving) {
														AbstractPlayer.StateDriving driving = (AbstractPlayer.StateDriving) next;
														if (driving.getRoute() == null) {
															driving.setRoute(drawing.getRoute());
														}
													}
												}
											});
											return drawing;
										}
									}
								} else if (distance < 150.0F) {
									AbstractPlayer player = Gangster.this;
									if (player.mapQuery2.findRoute(player.getCenterX3(), Gangster.this.getCenterY(), Gangster.this.getElevation(),
											Gangster.this.humanPlayer.getCenterX3(), Gangster.this.humanPlayer.getCenterY(),
											Gangster.this.humanPlayer.getElevation(), instances) == null) {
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
										routeDriver.vehicle.forEachOccupant(new CallbackParam<AbstractPlayer>() {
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
							} else if (distance > Gangster.this.ambushDistance + 768) {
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
						// Uses the same 768 margin as the abort above: after a success, runAmbush
						// is called once the vehicle has pulled further away than ambushDistance +
						// 768.
						if (Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL) && this.vehicleCheckThrottle.isElapsed()
								&& GeometryUtil.distanceBetween(routeDriver.vehicle.getCenter(), Gangster.this.humanPlayer.getCenterPosition2())
								> Gangster.this.ambushDistance + 768) {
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
						// While the state stays ABORTED, runAmbush is called on every pass.
						if (Gangster.this.ambushState.equals(AmbushState.ABORTED)) {
							Gangster.this.runAmbush();
						}
					}
				}
				return null;
			}
		};
		followers = new ArrayList<>();
		remotePlayers = new ArrayList<>();
		nearbyPlayers3 = new ArrayList<>();
		updateThrottle = new Throttle(250);
		// Kept last: the state manager and all three lists are assigned by the time it runs.
		initGangster();
	}
}
