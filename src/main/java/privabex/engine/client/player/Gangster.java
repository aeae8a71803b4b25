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
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import java.util.Iterator;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.ui.dialog.EnemyGangDialog;
import privabex.engine.client.ui.dialog.mission.MissionInfoDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.GangsterEvent;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.resource.NameTable;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.domain.map.PositionAndElevation;
import java.util.Collection;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.sprite.PlayerNameplate;

/**
 * Gangster behaviour on top of Enemy. Each instance owns gangsterStateManager, whose manageState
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
			if (Gangster.this.getRoute() instanceof RouteTransactWithCar) {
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
	private Throttle territoryScanThrottle = new Throttle(333);
	private Throttle actionThrottle = new Throttle(1500);
	private float moveSpeedFactor = 4.2652326F;
	private Throttle messageThrottle = new Throttle(1500);
	private Position homeAnchor;
	private Throttle homeCheckThrottle;
	private Throttle callThrottle;
	private Set<EnemyGangInstance> allowedInstances;
	private StateManagerGangster gangsterStateManager;
	private List<AbstractPlayer> followers;
	private List<RemotePlayerAbstract> remotePlayers;
	private List<AbstractPlayer> buyerQueue;
	private Throttle updateThrottle;
	private Route.WayPoint homePoint;

	protected Gangster(privabex.engine.client.domain.entity.Enemy enemy, PlayerGroup group,
			MapInstanceAbstract parent) {
		super(enemy, group, parent);
		homeAnchor = new Position(0, 0);
		homeCheckThrottle = new Throttle(2000);
		callThrottle = new Throttle(1000);
		allowedInstances = new HashSet<>();
		// The manager and its throttles are created per gangster, so no throttle is shared between
		// gangsters.
		gangsterStateManager = new StateManagerGangster() {
			private Throttle routeThrottle = new Throttle(200);
			private Throttle vehicleCheckThrottle = new Throttle(500);
			private Throttle successCheckThrottle = new Throttle(500);
			private Throttle seatSwapThrottle = new Throttle(200);

			// Continues the given route from where it meets the vehicle, starting a short way ahead of it
			private Route buildResumeRoute(VehicleInstance instance, Route route) {
				// Searches within 800 of the vehicle centre and passes the vehicle itself in the
				// array. When nothing is hit, null is returned and the caller keeps the vehicle
				// where it is.
				MapInstanceAbstract.PositionOnRouteNearTarget intersection = Gangster.this.getMapInstance()
						.findPositionOnRouteNearTarget(route, instance.getCenter(), instance.getSyncFrame(), 800,
								new VehicleInstance[]{instance});
				if (intersection == null) {
					return null;
				}
				// The waypoints are copied into a new ArrayList, so the removals and the insertion
				// below leave the given route's list untouched. Example: 10 waypoints with
				// waypointIndex 4 copy waypoints 4 to 9.
				Route resumed = new Route(new ArrayList(route.getWaypoints().subList(intersection.waypointIndexA,
						route.getWaypoints().size())));
				// Leading waypoints within 256 of the vehicle centre are dropped. In the example,
				// if waypoints 4 and 5 are that close, the copy now starts at 6; if every waypoint
				// is that close, there is nothing to resume.
				while (!resumed.getWaypoints().isEmpty() && GeometryUtil.distanceBetween(instance.getCenter(),
						resumed.getWaypoints().get(0).getPosition()) <= 256) {
					resumed.getWaypoints().remove(0);
				}
				if (resumed.getWaypoints().isEmpty()) {
					return null;
				}
				// A new first waypoint is placed 256 from the intersection point, on the line
				// through the first remaining waypoint. In the example this leaves five waypoints:
				// the new one plus 6 to 9.
				Position position = GeometryUtil.offsetPosition(intersection.position,
						GeometryUtil.angleBetween(resumed.getWaypoints().get(0).getPosition(),
								intersection.position),
						256.0);
				resumed.getWaypoints().add(0, new Route.WayPoint(position.getRoundedX(), position.getRoundedY()));
				// The copy keeps the pedestrian route id and is marked not reversed, because it
				// runs forward through the stored order starting at the intersection.
				resumed.setPedestrianRouteId(route.getPedestrianRouteId());
				resumed.setPedestrianRouteReversed(Boolean.FALSE);
				return resumed;
			}

			// A route is set only when none is active, no waypoints remain and the rounded centre
			// is not already on the target, so calling this every pass does not restart the walk.
			// The waypoint carries the bounding-box minimum offset, the same offset the home
			// routes use.
			private void setRouteToPosition(Position position) {
				if (Gangster.this.getRoute() == null && !Gangster.this.hasWayPoints()
						&& (Gangster.this.getCenterX3() != position.getRoundedX()
								|| Gangster.this.getCenterY() != position.getRoundedY())) {
					Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX()
							+ Gangster.this.getBounds2().getMinX2(),
							position.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
					Gangster.this.setRoute(route);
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
				if (Gangster.this.ambushTarget.isTriggered() && successCheckThrottle.isElapsed()) {
					// The loop never breaks, so every matching gangster is dismissed in the same
					// pass.
					for (Gangster gangster : Gangster.this.mapQuery4.getWorkerSoldiers(Gangster.this.humanPlayer)) {
						if (gangster.isDead() && Gangster.this.equals(gangster.getKiller())
								|| Gangster.this.getState() != null && Gangster.this.getState().contains(gangster.getKiller())) {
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
				if (Gangster.this.getState() != null) {
					for (AbstractPlayer player : Gangster.this.getState().getPlayers()) {
						player.joinTransaction(Gangster.this.humanPlayer);
					}
				}
				if (Gangster.this.findCompanionFor(Gangster.this.humanPlayer) != null) {
					Gangster.this.ambushState = AmbushState.STARTED;
					// Without an enemy gang instance the group territory warnings are spoken; with one,
					// a single greeting is built from the gang name and the label text.
					String[] lines = Gangster.this.getEnemyGangInstance() == null ? Utterances.groupTerritoryWarnings
							: new String[]{Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
							Gangster.this.getLeaderZoneName(), false)};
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
				Gangster.this.setRoute(route);
			}

			// Returns null when buildResumeRoute finds nothing. The in-vehicle handlers then
			// return null as well and ask again on their next pass.
			private VehicleRouteDriver ambushInVehicle(VehicleInstance instance) {
				Route route = buildResumeRoute(instance, Gangster.this.getRoute3());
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
				Gangster.this.getVehicle().setInitialized(true);
				PrivabexEngineCoreLoader.getPlatform().getSoundManager().setCurrentTrack(SoundManager.vehicleTrackD);
				PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
					@Override
					public void run(GameLoop loop) {
						PrivabexEngineCoreLoader.getPlatform().getSoundManager()
								.setCurrentTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
					}
				}).setSpeed(250);
				return new VehicleRouteDriver(Gangster.this, Gangster.this.getVehicle(), route);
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
						&& (MultiplayerManager.getInstance().getCurrentSession() == null
								|| MultiplayerManager.getInstance().getPendingSession() != null)
						&& Gangster.this.actionThrottle.isElapsed()) {
					// The homing route is started either when the gangster walks a route that does
					// not contain homePoint, or when it is within 150 of home.
					boolean offHomeRoute = Gangster.this.isRouteActive()
							&& !Gangster.this.getRoute().getWaypoints().contains(Gangster.this.homePoint);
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
								+ Gangster.this.getBounds2().getMinX2(), home.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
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
						Gangster.this.setRoute(homingRoute);
						boolean alertedOthers = false;
						// This loop recruits gangsters that are aggressive, not leaders, have an
						// anchor, belong to no enemy gang instance and stand within 200 of this
						// home. Their home is set to (0, 0), which fails every X > 0 test, so they
						// stop homing on their own. Their ambushStartMillis is reset to 0 and they
						// are asked to follow.
						for (AI ai : MapScreen.getInstance().getMap().getAis()) {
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
							MapScreen.getInstance().sendMessage(Gangster.this.speak(Utterances.groupTerritoryWarnings));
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
					if (Gangster.this.getState() == null || Gangster.this.getState().allReady()) {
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
							Route route = Gangster.this.getRoute();
							// With no route yet, an approach is started only when the target is
							// within one viewport width.
							if (route == null) {
								if (GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
										Gangster.this.humanPlayer.getCenterPosition()) < MapScreen.getInstance().getMiniMap().getViewport().getWidth()) {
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
						if (Gangster.this.ambushState.equals(notStarted) && !(Gangster.this.getRoute() instanceof AmbushRoute)
								&& GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
								Gangster.this.humanPlayer.getCenterPosition()) > 180.0) {
							boolean companionBusy = false;
							if (Gangster.this.getState() != null) {
								for (AbstractPlayer player : Gangster.this.getState().getPlayers()) {
									if (player.getRoute() instanceof AmbushRoute || !player.getCompanions().isEmpty()) {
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
						if (Gangster.this.ambushState.equals(AmbushState.STARTED) && (Gangster.this.getState() == null
								&& Gangster.this.getCompanions().isEmpty()
								|| Gangster.this.getState() != null && !Gangster.this.getState().hasEnemyDriving())) {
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
							&& vehicle.vehicle.equals(Gangster.this.getMapInstance().getHumanPlayer().getVehicle())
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
					if (!vehicle.driver && !vehicle.vehicle.equals(Gangster.this.getWorkerPlayer().getVehicle())
							&& !(Gangster.this.getWorkerPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute)) {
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
								String[] lines = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
										Gangster.this.getLeaderZoneName(), false)};
								MapScreen.getInstance().sendMessage(Gangster.this.speak(lines));
							} else if (Gangster.this.ambushState.equals(started) && Gangster.this.getState() == null
									&& Gangster.this.getCompanions().isEmpty()
									|| Gangster.this.getState() != null && !Gangster.this.getState().hasEnemyDriving()) {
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
					if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().getVehicle() == null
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
								String[] lines = {Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
										Gangster.this.getLeaderZoneName(), false)};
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
				// A posted dealer plays his idle animation at home: he takes a new order there too.
				return state != null ? getTransition(state, GangsterStateMoveToOrderedPosition.class) : null;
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
				holstered.walk = Gangster.this.getMapInstance().getHumanPlayer().getVelocity().isMoving() && Gangster.this.distanceToTarget < 110
						&& (!Gangster.this.isLeaderGangster() || !(Gangster.this.getRoute() instanceof AbstractPlayer.EnterVehicleRoute));
				// Rescale the current movement when switching between walking and running
				if (oldWalk != holstered.walk && (Gangster.this.getVelocity().getX() != 0.0F || Gangster.this.getVelocity().getY() != 0.0F)) {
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
					float oldX = Gangster.this.getVelocity().getX();
					if (oldX != 0.0F) {
						Gangster.this.getVelocity().setX(oldX * factor);
					}
					float oldY = Gangster.this.getVelocity().getY();
					if (oldY != 0.0F) {
						Gangster.this.getVelocity().setY(oldY * factor);
					}
				}
				if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().isDead() && Gangster.this.getVehicle() == null) {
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
					if (Gangster.this.getWorkerPlayer().getVehicle() == null) {
						if (!(Gangster.this.getWorkerPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute)) {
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
						instance = ((AbstractPlayer.EnterVehicleRoute) Gangster.this.getWorkerPlayer().getRoute()).getVehicle();
					} else {
						if (Gangster.this.getWorkerPlayer().isDead()) {
							return null;
						}
						// When the worker player's vehicle is moving faster than 2 and a seat has
						// already been chosen, the gangster boards directly instead of walking to
						// it.
						if (Gangster.this.getWorkerPlayer().getVehicle().getSpeed() > 2.0F && holstered.enteringVehicleSeat != null) {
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
							return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle(), holstered.enteringVehicleSeat);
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
									> (Gangster.this.getRoute() instanceof AbstractPlayer.EnterVehicleRoute ? 4000 : 2000)) {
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
								return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle(), holstered.enteringVehicleSeat);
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
						instance = Gangster.this.getWorkerPlayer().getVehicle();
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
				if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsRectangle(Gangster.this.getHitbox())
						&& Gangster.this.homeCheckThrottle.isElapsed()
						&& Gangster.this.isInHomePosition() && !Gangster.this.getOrientation().equals(Gangster.this.getOrientation2())
						&& (!Gangster.this.isLeaderGangster() || !MapScreen.getInstance().getPlayer().isExecuting())) {
					Gangster.this.turnTo(Gangster.this.getOrientation2());
				}
				AbstractPlayer.IStateDrawing drawing = Gangster.this.processPendingTarget();
				if (drawing != null) {
					return (AbstractPlayer.CharacterState) drawing;
				}
				// buyerQueue works as a queue: the head is taken first.
				if (!Gangster.this.buyerQueue.isEmpty()) {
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
									? Gangster.this.getOrLoadResource().getIdle1ToStandingSprite()
									: Gangster.this.getOrLoadResource().getIdle2ToStandingSprite()));
							return animation;
						}
					} else {
						// The buyer is removed before the waiting check, so a buyer who is not
						// waiting is dropped from the queue without a transaction.
						AbstractPlayer buyer = Gangster.this.buyerQueue.remove(0);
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
									if (Gangster.this.buyerQueue.isEmpty() && Gangster.this.getAnchorPosition() != null
											&& Gangster.this.isInHomePosition()) {
										Gangster.this.turnTo(Gangster.this.getOrientation2());
									}
								}
							}, true, null);
						}
					}
				}
				Position home = Gangster.this.getCharacter().getPositionHome();
				// createIdleState may return null, in which case handling continues below.
				if (home.getRoundedX() > 0 && Gangster.this.isInHomePosition() && Gangster.this.buyerQueue.isEmpty()) {
					AbstractPlayer.StateIdle idle = Gangster.this.createIdleState(PrivabexEngineCoreLoader.getInstance().getViewportBounds()
							.containsRectangle(Gangster.this.getHitbox()));
					if (idle != null) {
						return idle;
					}
				}
				// The gangster returns home only with no route, a home set and not busy, and is
				// limited by messageThrottle.
				if (Gangster.this.getRoute() == null && home.getRoundedX() > 0 && !Gangster.this.isInHomePosition()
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
							+ Gangster.this.getBounds2().getMinX2(), home.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
					// Nobody can see the trip home, so let the gangster walk straight through obstacles
					if (!MapScreen.getInstance().isRectangleVisible(Gangster.this.getBounds()) && !MapScreen.getInstance()
							.isRectangleVisible(new Rectangle(Gangster.this.getAnchorPosition().getRoundedX(),
									Gangster.this.getAnchorPosition().getRoundedY(), 100, 100))
							&& MultiplayerManager.getInstance().getCurrentSession() == null) {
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
					Gangster.this.setRoute(route);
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
				if (Gangster.this.isInHomePosition()) {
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
									Gangster.this.humanPlayer.getCenterPosition());
							// An ambush is set up only within one viewport width of the target.
							// The intersection search below uses half that width as its radius, so
							// a width of 1024 searches 512 around the target.
							if (distance < PrivabexEngineCoreLoader.getInstance().getViewportWidth()) {
								// The full pedestrian route is rebuilt by id, so it can be
								// compared with what is left of the driver's route when stepsTaken
								// is computed.
								Route route = Gangster.this.getMapInstance().getPedestrianRouteById(routeDriver.getRoute().getPedestrianRouteId());
								// Both the driven vehicle and the target's vehicle go into this
								// array, and the same array is reused for the findRoute fallback
								// below.
								VehicleInstance[] instances = {routeDriver.vehicle, Gangster.this.humanPlayer.getVehicle()};
								MapInstanceAbstract.PositionOnRouteNearTarget intersection = Gangster.this.getMapInstance()
										.findPositionOnRouteNearTarget(route, Gangster.this.humanPlayer.getCenterPosition(),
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
									if (intersection.waypointIndexA == stepsTaken) {
										double angleDifference = GeometryUtil.angularDistance(routeDriver.vehicle.getHeadingDegrees(),
												GeometryUtil.angleBetween(intersection.position, routeDriver.vehicle.getCenter()));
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
											Log.debug(message + intersection.position + new String(new char[]{(char) (int) Math.abs(93L),
													(char) Math.abs(44), (char) (int) Math.abs(32.0),
													(char) (int) Math.abs(99.0), (char) Math.abs(117),
													(char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
													(char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L),
													' ', 'p', (char) (int) Math.abs(111L), (char) Math.abs(115),
													(char) (int) Math.abs(105.0F), 't', 'i',
													(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
													(char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F),
													(char) (int) Math.abs(32L)}) + Gangster.this.getCenterPosition());
											// ambushPosition is stored before anything else,
											// because the completion callback further down reads
											// it again when the approach ends.
											Gangster.this.ambushPosition = intersection.position;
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
														gangster.approachPlayer(Gangster.this.humanPlayer);
													}
												}
											});
											Gangster.this.approachPlayer(Gangster.this.humanPlayer);
											routeDriver.vehicle.setInitialized(true);
											PrivabexEngineCoreLoader.getPlatform().getSoundManager().setCurrentTrack(SoundManager.vehicleTrackD);
											PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
												@Override
												public void run(GameLoop loop) {
													PrivabexEngineCoreLoader.getPlatform().getSoundManager()
															.setCurrentTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
												}
											}).setSpeed(250);
											// Stop one vehicle length before the ambush point
											Position attackPosition = GeometryUtil.offsetPosition(Gangster.this.ambushPosition,
													GeometryUtil.angleBetween(routeDriver.vehicle.getCenter(),
															Gangster.this.ambushPosition),
													routeDriver.vehicle.getBlockingAreas()
															.get(Orientation.NORTH).getHeight2());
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
													double targetAngle = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition(),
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
													if (targetOnLeft != intersection.targetIsLeftOfRoute) {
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
																.append(intersection.targetIsLeftOfRoute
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
															.getDegrees() + (targetOnLeft ? -90 : 90));
													double angleToTarget = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition(),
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
															orientation = routeDriver.vehicle.getOrientation().rotateCounterClockwise();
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
															orientation = routeDriver.vehicle.getOrientation().rotateClockwise();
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
														drawing.vehicle.setDamageStage((int) (Math.random() * 3.0 + 3.0));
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
									if (player.mapQuery2.getBlockedPosition(player.getCenterX3(), Gangster.this.getCenterY(), Gangster.this.getElevation(),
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
												+ Gangster.this.getCenterPosition());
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
								&& GeometryUtil.distanceBetween(routeDriver.vehicle.getCenter(), Gangster.this.humanPlayer.getCenterPosition())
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
		buyerQueue = new ArrayList<>();
		updateThrottle = new Throttle(250);
		// Kept last: the state manager and all three lists are assigned by the time it runs.
		initStats();
	}

    private String[] phrases;

    private Integer cachedNumber;

    private Boolean cachedFlag;

    protected Gangster(DealerSpot spot, Route route, WeaponType weaponType, int emblemId, String emblemTextureName,
            MapInstanceAbstract map) {
        super(spot, route, weaponType, emblemId, emblemTextureName, map);
        this.homeAnchor = new Position(0, 0);
        this.homeCheckThrottle = new Throttle(2000);
        this.callThrottle = new Throttle(1000);
        this.allowedInstances = new HashSet<>();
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
                MapInstanceAbstract.PositionOnRouteNearTarget intersection = Gangster.this.getMapInstance().findPositionOnRouteNearTarget(route2,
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
                        route2.getWaypoints().subList(intersection.waypointIndexA, route2.getWaypoints().size())));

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
                Position startPosition = GeometryUtil.offsetPosition(intersection.position,
                        GeometryUtil.angleBetween(interceptRoute.getWaypoints().get(0).getPosition(), intersection.position),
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
                if (Gangster.this.getRoute() == null && !Gangster.this.hasWayPoints()
                        && (Gangster.this.getCenterX3() != position.getRoundedX()
                        || Gangster.this.getCenterY() != position.getRoundedY())) {
                    // Like the home and homing routes, the waypoint is the position shifted by the
                    // bounding box minimum. For example, position (400, 300) with minimum (10, 20)
                    // gives (410, 320).
                    Route route = new Route(Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX()
                            + Gangster.this.getBounds2().getMinX2(),
                            position.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
                    Gangster.this.setRoute(route);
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
                    for (Gangster gangster : Gangster.this.mapQuery4.getWorkerSoldiers(Gangster.this.humanPlayer)) {
                        if (gangster.isDead() && Gangster.this.equals(gangster.getKiller())
                                || Gangster.this.getState() != null && Gangster.this.getState().contains(gangster.getKiller())) {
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
                    for (AbstractPlayer player : Gangster.this.getState().getPlayers()) {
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
                    String[] utterances = Gangster.this.getEnemyGangInstance() == null ? Utterances.greetings
                            : new String[]{Utterances.buildGangGreeting(Gangster.this.gangInstance.getGang().getName(),
                            Gangster.this.getLeaderZoneName(), false)};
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
                Gangster.this.setRoute(route2);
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
                Gangster.this.getVehicle().resetGear();
                PrivabexEngineCoreLoader.getPlatform().getSoundManager().setCurrentTrack(SoundManager.vehicleTrackD);
                PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
                    @Override
                    public void run(GameLoop loop) {
                        PrivabexEngineCoreLoader.getPlatform().getSoundManager()
                                .setCurrentTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
                    }
                }).setSpeed(250);
                return new VehicleRouteDriver(Gangster.this, Gangster.this.getVehicle(), interceptRoute);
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
                Position targetPosition = Gangster.this.getCharacter().getPositionHome();
                if (targetPosition.getRoundedX() > 0 && !Gangster.this.isAggressive()
                        && (MultiplayerManager.getInstance().getCurrentSession() == null
                        || MultiplayerManager.getInstance().getPendingSession() != null)
                        && Gangster.this.actionThrottle.isElapsed()) {
                    // A route that does not pass through homePoint is treated as having overshot
                    // the position. This triggers homing even when the gangster is farther than
                    // 150 away.
                    boolean ambushDetected = Gangster.this.isRouteActive()
                            && !Gangster.this.getRoute().getWaypoints().contains(Gangster.this.homePoint);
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
                                targetPosition.getRoundedX() + Gangster.this.getBounds2().getMinX2(),
                                targetPosition.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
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
                                Gangster.this.turnTo(Gangster.this.getCharacter().getIdleOrientation());
                                Gangster.this.alertNearbyGangsters();
                            }
                        });
                        Gangster.this.setRoute(route);
                        boolean ambushSpeech = false;
                        // This gangster never matches the test below, because this branch needs it
                        // to be non-aggressive. Nearby aggressive non-leaders with an anchor and
                        // no gang instance, within 200 of the target, lose their own target. They
                        // are set to follow, and a greeting is sent once if any of them matched.
                        for (AI ai : MapScreen.getInstance().getMap().getAis()) {
                            if (!(ai instanceof Gangster)) {
                                continue;
                            }
                            Gangster gangster = (Gangster) ai;
                            if (gangster.getAnchorPosition() != null && gangster.isAggressive() && !gangster.isLeaderGangster()
                                    && gangster.getEnemyGangInstance() == null
                                    && GeometryUtil.distance(targetPosition.getRoundedX(), targetPosition.getRoundedY(),
                                    gangster.getX(), gangster.getY()) < 200) {
                                gangster.getCharacter().setPositionHome(new Position(0, 0));
                                gangster.ambushStartMillis = 0L;
                                gangster.followRequested = true;
                                ambushSpeech = true;
                            }
                        }
                        if (ambushSpeech) {
                            MapScreen.getInstance().sendMessage(Gangster.this.speak(Utterances.greetings));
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
                    if (Gangster.this.getState() == null || Gangster.this.getState().allDefeated()) {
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
                            Route route2 = Gangster.this.getRoute();
                            if (route2 == null) {
                                // With no route yet, the gangster starts moving toward the target
                                // only when it is closer than one viewport width.
                                if (GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                        Gangster.this.humanPlayer.getCenterPosition())
                                        < MapScreen.getInstance().getMiniMap().getViewport().getWidth()) {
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
                        if (Gangster.this.ambushState.equals(notStarted) && !(Gangster.this.getRoute() instanceof AmbushRoute)
                                && GeometryUtil.distanceBetween(Gangster.this.getCenterPosition(),
                                Gangster.this.humanPlayer.getCenterPosition()) > 180.0) {
                            boolean notified = false;
                            if (Gangster.this.getState() != null) {
                                for (AbstractPlayer member : Gangster.this.getState().getPlayers()) {
                                    if (member.getRoute() instanceof AmbushRoute || !member.getCompanions().isEmpty()) {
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
                                || Gangster.this.getState() != null && Gangster.this.getState().isFinished())) {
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
                            && foundState.vehicle.equals(Gangster.this.getMapInstance().getHumanPlayer().getVehicle())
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
                    if (!foundState.driver && !foundState.vehicle.equals(Gangster.this.getWorkerPlayer().getVehicle())
                            && !(Gangster.this.getWorkerPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute)) {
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
                                        Gangster.this.getLeaderZoneName(), false)};
                                MapScreen.getInstance().sendMessage(Gangster.this.speak(utterances));
                            } else if (Gangster.this.ambushState.equals(started) && Gangster.this.getState() == null
                                    && Gangster.this.getCompanions().isEmpty()
                                    || Gangster.this.getState() != null && Gangster.this.getState().isFinished()) {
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
                    if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().getVehicle() == null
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
                                        Gangster.this.getLeaderZoneName(), false)};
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
                return overlay != null ? getTransition(overlay, GangsterStateMoveToOrderedPosition.class) : null;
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
                foundState.walk = Gangster.this.getMapInstance().getHumanPlayer().getVelocity().isMoving()
                        && Gangster.this.distanceToTarget < 110
                        && (!Gangster.this.isLeaderGangster() || !(Gangster.this.getRoute() instanceof AbstractPlayer.EnterVehicleRoute));
                // Rescaling happens only on the tick where walk actually flips and the sprite is
                // moving. Without this guard the velocity would be multiplied again on every tick.
                if (oldWalk != foundState.walk
                        && (Gangster.this.getVelocity().getX() != 0.0F || Gangster.this.getVelocity().getY() != 0.0F)) {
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
                    float currentDx = Gangster.this.getVelocity().getX();
                    if (currentDx != 0.0F) {
                        Gangster.this.getVelocity().setX(currentDx * speedRatio);
                    }
                    float currentDy = Gangster.this.getVelocity().getY();
                    if (currentDy != 0.0F) {
                        Gangster.this.getVelocity().setY(currentDy * speedRatio);
                    }
                }
                if (Gangster.this.isTargetingGangster() && Gangster.this.getWorkerPlayer().isDead()
                        && Gangster.this.getVehicle() == null) {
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
                    if (Gangster.this.getWorkerPlayer().getVehicle() == null) {
                        if (!(Gangster.this.getWorkerPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute)) {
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
                        targetVehicle = ((AbstractPlayer.EnterVehicleRoute) Gangster.this.getWorkerPlayer().getRoute()).getVehicle();
                    } else {
                        if (Gangster.this.getWorkerPlayer().isDead()) {
                            return null;
                        }
                        // Above speed 2.0, with a seat already chosen, the gangster is placed
                        // straight into the vehicle. It cannot catch a moving car on foot.
                        if (Gangster.this.getWorkerPlayer().getVehicle().getSpeed() > 2.0F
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
                            return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle(),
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
                                    > (Gangster.this.getRoute() instanceof AbstractPlayer.EnterVehicleRoute ? 4000 : 2000)) {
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
                                return Gangster.this.createVehicleState(Gangster.this.getWorkerPlayer().getVehicle(),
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
                        targetVehicle = Gangster.this.getWorkerPlayer().getVehicle();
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
                if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().containsRectangle(Gangster.this.getHitbox())
                        && Gangster.this.homeCheckThrottle.isElapsed()
                        && Gangster.this.isInHomePosition() && !Gangster.this.getOrientation().equals(Gangster.this.getOrientation2())
                        && (!Gangster.this.isLeaderGangster() || !MapScreen.getInstance().getPlayer().isExecuting())) {
                    Gangster.this.turnTo(Gangster.this.getOrientation2());
                }
                AbstractPlayer.IStateDrawing drawingState = Gangster.this.processPendingTarget();
                if (drawingState != null) {
                    return (AbstractPlayer.CharacterState) drawingState;
                }
                if (!Gangster.this.buyerQueue.isEmpty()) {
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
                            AbstractPlayer.CharacterState state = new Enemy.EnemyStateIdleAnimationPlaying(foundState.character);
                            // Entering the idle animation state clears the draw-weapon override.
                            state.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
                                @Override
                                public void perform(AbstractPlayer.CharacterState param) {
                                    Gangster.this.setDrawWeaponOverride(null);
                                }
                            });
                            // A TRUE value from getOrientationLockFlag plays the locked sequence,
                            // and FALSE plays the unlocked one.
                            state.setSequence(new AnimationSequence(Gangster.this.getOrientationLockFlag().booleanValue()
                                    ? Gangster.this.getOrLoadResource().getIdle1ToStandingSprite()
                                    : Gangster.this.getOrLoadResource().getIdle2ToStandingSprite()));
                            return state;
                        }
                    } else {
                        // The head of the queue is removed whether or not a transaction starts. A
                        // candidate not waiting for a transaction is dropped from the queue.
                        final AbstractPlayer candidate = Gangster.this.buyerQueue.remove(0);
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
                                    if (Gangster.this.buyerQueue.isEmpty() && Gangster.this.getAnchorPosition() != null
                                            && Gangster.this.isInHomePosition()) {
                                        Gangster.this.turnTo(Gangster.this.getOrientation2());
                                    }
                                }
                            }, true, null);
                        }
                    }
                }
                Position homePosition = Gangster.this.getCharacter().getPositionHome();
                // A home position with rounded x at or below 0 counts as unset, the same rule as
                // in the pedestrian-route state.
                if (homePosition.getRoundedX() > 0 && Gangster.this.isInHomePosition() && Gangster.this.buyerQueue.isEmpty()) {
                    AbstractPlayer.StateIdle idle = Gangster.this.createIdleState(PrivabexEngineCoreLoader.getInstance()
                            .getViewportBounds().containsRectangle(Gangster.this.getHitbox()));
                    if (idle != null) {
                        return idle;
                    }
                }
                // Returning home is tried at most once per messageThrottle period of 1500, and
                // only while the gangster has no route.
                if (Gangster.this.getRoute() == null && homePosition.getRoundedX() > 0 && !Gangster.this.isInHomePosition()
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
                            + Gangster.this.getBounds2().getMinX2(),
                            homePosition.getRoundedY() + Gangster.this.getBounds2().getMinY2())}));
                    // When neither the gangster nor a 100 by 100 box at its anchor is visible, and
                    // there is no multiplayer session, the walk home ignores obstacles. Off screen
                    // it cannot get stuck.
                    if (!MapScreen.getInstance().isRectangleVisible(Gangster.this.getBounds()) && !MapScreen.getInstance()
                            .isRectangleVisible(new Rectangle(Gangster.this.getAnchorPosition().getRoundedX(),
                                    Gangster.this.getAnchorPosition().getRoundedY(), 100, 100))
                            && MultiplayerManager.getInstance().getCurrentSession() == null) {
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
                    Gangster.this.setRoute(route2);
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
                            Gangster.this.turnTo(Gangster.this.getCharacter().getIdleOrientation());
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
                if (Gangster.this.isInHomePosition()) {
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
                if (Gangster.this.orderedPosition != null && Gangster.this.canOccupy(Gangster.this.orderedPosition.getRoundedX(), Gangster.this.orderedPosition.getRoundedY())) {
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
                if (Gangster.this.orderedPosition != null && Gangster.this.canOccupy(Gangster.this.orderedPosition.getRoundedX(), Gangster.this.orderedPosition.getRoundedY())) {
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
                                    Gangster.this.humanPlayer.getCenterPosition());
                            if (humanDistance < PrivabexEngineCoreLoader.getInstance().getViewportWidth()) {
                                // A fresh copy of the full pedestrian route is made so the
                                // intersection index can be compared with the remaining route. The
                                // search radius is half the viewport width.
                                Route route = Gangster.this.getMapInstance().getPedestrianRouteById(foundState.getRoute().getPedestrianRouteId());
                                VehicleInstance[] visibleVehicles = {foundState.vehicle, Gangster.this.humanPlayer.getVehicle()};
                                MapInstanceAbstract.PositionOnRouteNearTarget intersection = Gangster.this.getMapInstance()
                                        .findPositionOnRouteNearTarget(route, Gangster.this.humanPlayer.getCenterPosition(),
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
                                    if (intersection.waypointIndexA == expectedOffset) {
                                        double angleDelta = GeometryUtil.angularDistance(foundState.vehicle.getHeadingDegrees(),
                                                GeometryUtil.angleBetween(intersection.position, foundState.vehicle.getCenter()));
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
                                            final MapInstanceAbstract.PositionOnRouteNearTarget attackIntersection = intersection;
                                            Log.debug(foundMessage + attackIntersection.position + new String(new char[]{(char) (int) Math.abs(93L),
                                                    (char) Math.abs(44), (char) (int) Math.abs(32.0),
                                                    (char) (int) Math.abs(99.0), (char) Math.abs(117),
                                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(114.0),
                                                    (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116L),
                                                    ' ', 'p', (char) (int) Math.abs(111L), (char) Math.abs(115),
                                                    (char) (int) Math.abs(105.0F), 't', 'i',
                                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F),
                                                    (char) (int) Math.abs(32L)}) + Gangster.this.getCenterPosition());
                                            Gangster.this.ambushPosition = attackIntersection.position;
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
                                            foundState.vehicle.resetGear();
                                            PrivabexEngineCoreLoader.getPlatform().getSoundManager().setCurrentTrack(SoundManager.vehicleTrackD);
                                            PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
                                                @Override
                                                public void run(GameLoop loop) {
                                                    PrivabexEngineCoreLoader.getPlatform().getSoundManager()
                                                            .setCurrentTrack(PrivabexEngineCoreLoader.getPlatform().getSoundManager().getCurrentTrack());
                                                }
                                            }).setSpeed(250);
                                            // This point lies past the ambush point along the
                                            // angle between the vehicle centre and that point. The
                                            // offset is the height of the vehicle's NORTH blocking
                                            // footprint, so the approach ends about one vehicle
                                            // length away rather than on the point itself.
                                            Position roughPosition = GeometryUtil.offsetPosition(Gangster.this.ambushPosition,
                                                    GeometryUtil.angleBetween(foundState.vehicle.getCenter(), Gangster.this.ambushPosition),
                                                    foundState.vehicle.getBlockingAreas()
                                                    .get(Orientation.NORTH).getHeight2());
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
                                                    double heightAngle = GeometryUtil.angleBetween(Gangster.this.humanPlayer.getCenterPosition(),
                                                            foundState.vehicle.getCenter());
                                                    boolean isLeftPassing = GeometryUtil.angularDistance(angleToTurn, heightAngle) < 90.0;
                                                    // A mismatch with the side predicted by the
                                                    // intersection search is only logged. The side
                                                    // actually used below is isLeftPassing.
                                                    if (isLeftPassing != attackIntersection.targetIsLeftOfRoute) {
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
                                                                .append(attackIntersection.targetIsLeftOfRoute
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
                                                            Gangster.this.humanPlayer.getCenterPosition(), Gangster.this.ambushPosition);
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
                                                            orientationSucc = foundState.vehicle.getOrientation().rotateCounterClockwise();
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
                                                            orientationSucc = foundState.vehicle.getOrientation().rotateClockwise();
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
                                                        drawingState.vehicle.setDamageStage((int) (Math.random() * 3.0 + 3.0));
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
                                    if (player.mapQuery2.getBlockedPosition(player.getCenterX3(), Gangster.this.getCenterY(),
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
                                                + Gangster.this.getCenterPosition());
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
                                Gangster.this.humanPlayer.getCenterPosition()) > Gangster.this.ambushDistance + 768) {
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
        this.followers = new ArrayList<>();
        this.remotePlayers = new ArrayList<>();
        this.buyerQueue = new ArrayList<>();
        this.updateThrottle = new Throttle(250);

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

    /**
     * Limits sight checks in pursueTarget to one per 333 throttle interval.
     */
    private Throttle sightThrottle = new Throttle(333);

    /**
     * Starts at the same fast value that pursueTarget sets for a running, distant player.
     */
    private float moveSpeed = 4.2652326F;

    private List<AbstractPlayer> nearbyPlayers;

    private Throttle attackThrottle;

    /**
     * Acts only once the ambush has ended as ABORTED, FAILED or SUCCESSFUL; NOTSTARTED and STARTED
     * return at once. ambushState must be set before this runs, because a null state throws at
     * this first equals call.
     */
    private void runAmbush() {
        if (this.ambushState.equals(AmbushState.NOTSTARTED) || this.ambushState.equals(AmbushState.STARTED)) {
            return;
        }

        // Several gangsters can share one session, so the check and the startAmbush call below
        // both run under this lock. Only the first caller to get here reports. A return inside the
        // block leaves the method, so the stats line at the end also runs only for that caller.
        synchronized (this.ambushTarget) {
            // the result of this ambush has already been reported
            if (this.ambushTarget.hasAmbushTimer()) {
                return;
            }

            Log.debug(new StringBuilder()
                    .append(new String(new char[]{'A', (char) (int) Math.abs(112L), 'p', 'l', (char) (int) Math.abs(121.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ', 'a', 'm', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(115L), (char) Math.abs(104), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(117L), 'l', 't', 's', (char) (int) Math.abs(44L), ' ', 't', (char) (int) Math.abs(121L), 'p', (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L)}))
                    .append(this.ambushTarget.isWithReinforcements() ? new String(new char[]{'m', (char) Math.abs(117), (char) (int) Math.abs(114L), 'd', (char) Math.abs(101), 'r'}) : new String(new char[]{'j', 'a', (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) Math.abs(103)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', 'm', (char) (int) Math.abs(101.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(111L), (char) Math.abs(100), (char) (int) Math.abs(32L), '=', ' '}))
                    .append(this.ambushTarget.isInitiatedByPlayer() ? new String(new char[]{(char) Math.abs(118), (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(99), (char) Math.abs(108), (char) (int) Math.abs(101L)}) : new String(new char[]{'f', 'o', 'o', (char) (int) Math.abs(116L)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44.0F), ' ', (char) Math.abs(111), (char) Math.abs(117), (char) (int) Math.abs(116.0), 'c', (char) Math.abs(111), (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}))
                    .append(this.ambushState)
                    .append(new String(new char[]{}))
                    .toString());

            // an aborted ambush ends without mission results
            if (!this.ambushState.equals(AmbushState.ABORTED)) {
                final MissionType missionType = this.ambushTarget.isWithReinforcements() ? MissionType.MURDER : MissionType.JACKING;
                // Only the gang name is meaningful here; the other fields are zero, null, false or
                // empty.
                final TargetInfo targetInfo = new TargetInfo(0, this.ambushTarget.getEnemyGang().getGang().getName(), 0, null, null, null, null, 0, false, 0, 0, new ArrayList<>());
                final MissionInfoResults missionInfoResults = new MissionInfoResults(0, targetInfo, null, missionType, 0);
                Gangster randomKilledWorker = null;

                if (this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                    // Murder takes no cash. For jacking, the player's cash (getRemainingHealth) is
                    // held between half and all of the profile's total value, the player's level.
                    // With a total value of 1001 the two bounds are 500 and 1001, because of
                    // integer division.
                    final int jackedCash = this.ambushTarget.isWithReinforcements() ? 0 : GameConstants.clampAmount(this.humanPlayer.getRemainingHealth(), this.humanPlayer.getProfile().getTotalValue() / 2, this.humanPlayer.getProfile().getTotalValue());

                    // The stat and cash changes are skipped when nothing was taken.
                    if (jackedCash != 0) {
                        this.humanPlayer.adjustStat(-jackedCash);
                        this.humanPlayer.dropCash(-jackedCash);
                    }

                    if (this.ambushTarget.isWithReinforcements()) {
                        // Works on a copy, so removing living members does not change the list the
                        // map query returned. Removal goes through the iterator to avoid a
                        // ConcurrentModificationException.
                        final List<Gangster> killedMembers = new ArrayList<>(this.mapQuery4.getWorkerSoldiers(this.humanPlayer));
                        final Iterator<Gangster> iterator = killedMembers.iterator();
                        while (iterator.hasNext()) {
                            if (!iterator.next().isDead()) {
                                iterator.remove();
                            }
                        }

                        // Only dead members remain in the list, so the chosen worker is always one
                        // already dead.
                        randomKilledWorker = RandomPicker.randomOf(killedMembers);
                        Log.debug(new StringBuilder()
                                .append(new String(new char[]{(char) (int) Math.abs(80.0), 'e', (char) (int) Math.abs(114.0F), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(101L), (char) Math.abs(110), 't', 'l', (char) (int) Math.abs(121.0F), ' ', (char) Math.abs(107), (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(108), (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0F), 'd', 'i', (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(109L), (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(91.0)}))
                                .append(randomKilledWorker)
                                .append(new String(new char[]{(char) Math.abs(93)}))
                                .toString());

                        randomKilledWorker.markWorkerKilled();

                        MapScreen.getInstance().getMiniMap().requestRedraw();
                    }

                    missionInfoResults.setJackedCash(jackedCash);
                    // One worker counts as defeated only for a successful murder.
                    missionInfoResults.setWorkersDefeated(this.ambushTarget.isWithReinforcements() ? 1 : 0);
                }

                // This cleanup runs after every murder ambush that is not aborted, whether it
                // succeeded or not. Since && binds tighter than ||, any gangster whose leader is
                // in this squad is reset whatever its state. The other branch needs a dead,
                // dismissed gangster led by this one, other than the worker just killed.
                if (this.ambushTarget.isWithReinforcements()) {
                    for (Gangster g : this.mapQuery4.getWorkerSoldiers(this.humanPlayer)) {
                        if (!g.equals(randomKilledWorker) && g.isDead() && g.isDismissed() && equals(g.getKiller())
                                || getPlayerGroup() != null && getPlayerGroup().getPlayers().contains(g.getKiller())) {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e',
                                    (char) (int) Math.abs(115.0F), 't', (char) Math.abs(111),
                                    (char) (int) Math.abs(114L), (char) Math.abs(105), (char) Math.abs(110),
                                    (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(100L), (char) Math.abs(105), 'e',
                                    (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(109),
                                    (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32L),
                                    'f', 'o', 'r', (char) Math.abs(32), 'p', (char) (int) Math.abs(101L), 'r', 'm',
                                    'a', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L),
                                    (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    'd', (char) (int) Math.abs(101.0), (char) Math.abs(97),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L),
                                    (char) (int) Math.abs(32L), 'i', (char) Math.abs(110),
                                    (char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(117.0F), 'r',
                                    (char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(109.0F), 'b', (char) (int) Math.abs(117.0),
                                    (char) Math.abs(115), (char) (int) Math.abs(104L)}));
                            g.clearAlert();
                            g.resetNavigation();
                        }
                    }
                }

                // Only SUCCESSFUL is reported as a win; FAILED reaches here with false.
                missionInfoResults.setResult(this.ambushState.equals(AmbushState.SUCCESSFUL));

				MissionInfoDialog missionInfoDialog = new MissionInfoDialog(missionInfoResults) {
					@Override
					protected boolean showsTimer() {
						return false;
					}

					@Override
					protected TextElement.TextLink createProfileLink(final MissionInfoResults missionInfoResults) {
						// The link always opens the gang of this ambush session, not a gang found
						// from the target info.
						final EnemyGangInstance escortGang = Gangster.this.ambushTarget.getEnemyGang();
						return new TextElement.TextLink(escortGang.getGang().getName(), new TextElement.ClickHandler() {
							@Override
							public void onClick(Position pos, Position clickedRelative) {
								new EnemyGangDialog(escortGang).addToScreen();
							}
						});
					}

					@Override
					public String getMissionTypeLabel() {
						// Reads ambushState each time the label is requested, not when the dialog
						// is built.
						if (!Gangster.this.ambushState.equals(AmbushState.SUCCESSFUL)) {
							return new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103L),
                                    'f', 'x', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(47.0),
                                    (char) (int) Math.abs(105L), (char) Math.abs(116), 'e', 'm', (char) (int) Math.abs(115.0F), '/', 'g',
                                    (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(45L),
                                    (char) (int) Math.abs(115L), (char) Math.abs(109), (char) (int) Math.abs(97.0), (char) Math.abs(108),
                                    'l', (char) (int) Math.abs(46L), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0), 'g'});
						}

						return super.getMissionTypeLabel();
					}
				};

                missionInfoDialog.setPausesGame(false);

                // The dialog is built now but shown only after the 4000 delay passed to
                // scheduleIn. Meanwhile the game keeps running, because the dialog does not pause
                // it.
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        WindowManager.getInstance().open(missionInfoDialog);
                    }
                }.scheduleIn(4000);

                // Every outcome that is not aborted counts as an attack on the player. A success
                // adds a second action: murder of a soldier or a successful jacking.
                this.getMapInstance().changeGangHostility(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_ATTACK_PLAYER, 1);

                if (this.ambushState.equals(AmbushState.SUCCESSFUL)) {
                    if (this.ambushTarget.isWithReinforcements()) {
                        this.getMapInstance().changeGangHostility(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_MURDER_SOLDIER, 1);
                    }
                    else {
                        this.getMapInstance().changeGangHostility(this.getEnemyGangInstance(), EnemyGangInstance.EnemyGangRelationshipAction.BYENEMYGANG_JACK_PLAYER_SUCCESS, 1);
                    }
                }
            }

            // This runs for ABORTED too. An aborted ambush is still marked as reported, but it
            // gets no dialog, mission results or relationship changes.
            this.ambushTarget.startAmbush(this.ambushState);
        }

        // SUCCESSFUL and ABORTED map to their own resources. Any other state reaching here, in
        // practice FAILED, is logged as a failure.
        Stats.logResourceDetail(this.ambushState.equals(AmbushState.SUCCESSFUL) ? Stats.StatsResource.ENEMYGANG_AMBUSH_SUCCESS : this.ambushState.equals(AmbushState.ABORTED) ? Stats.StatsResource.ENEMYGANG_AMBUSH_ABORTED : Stats.StatsResource.ENEMYGANG_AMBUSH_FAILED,
                new StringBuilder()
                        .append(this.ambushTarget.isWithReinforcements() ? new String(new char[]{(char) (int) Math.abs(109.0), (char) (int) Math.abs(117L), (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(101L), 'r'}) : new String(new char[]{(char) (int) Math.abs(106.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), 'k', (char) Math.abs(105), (char) (int) Math.abs(110L), 'g'}))
                        .append(new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32), (char) (int) Math.abs(98L), (char) (int) Math.abs(121.0F), (char) Math.abs(32)}))
                        .append(this.ambushTarget.isInitiatedByPlayer() ? new String(new char[]{'v', (char) (int) Math.abs(101L), 'h', (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)}) : new String(new char[]{'f', 'o', (char) Math.abs(111), (char) (int) Math.abs(116L)}))
                        .toString());
    }

    /**
     * Pursuit stops while the player is in a vehicle, heading to one, or busy.
     */
    private void pursueTarget() {
        if ((this.getMapInstance().getHumanPlayer().getVehicle() != null)
                || (this.getMapInstance().getHumanPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute)) {
            return;
        }

        if (this.getMapInstance().getHumanPlayer().isTransacting()) {
            return;
        }

        // Distance and sight are recomputed at most once per throttle interval. Between checks
        // distanceToTarget keeps its last value.
        if (this.sightThrottle.isElapsed()) {
            // check if player is within gangster's sight
            this.distanceToTarget = GeometryUtil.distance(this.getX(), this.getY(), this.getMapInstance().getHumanPlayer().getX(), this.getMapInstance().getHumanPlayer().getY());

            // The method already returns when the player's route is an EnterVehicleRoute. So here
            // only this gangster's own route can make this true.
            final boolean isOutboundPlayerInVehicle = ((getRoute() instanceof AbstractPlayer.EnterVehicleRoute) || (this.getMapInstance().getHumanPlayer().getRoute() instanceof AbstractPlayer.EnterVehicleRoute));

            if (this.getRoute() == null) {
                if (!isOutboundPlayerInVehicle) {
                    // With no route, the gangster holds position when within 110 and on the route
                    // index the player records for this entity. Otherwise it starts approaching.
                    if ((this.distanceToTarget <= 110)
                            && (TextUtils.equalsNullSafe(this.routeIndex, this.getMapInstance().getHumanPlayer().getDamageByTarget().get(this.getEntityId())))) {
                        return;
                    }

                    this.approachPlayer(this.getMapInstance().getHumanPlayer());
                }
            }
            else {
                try {
                    if ((!this.isStationary3())
                            && (!isOutboundPlayerInVehicle)) {
                        this.engagePlayer(PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(this.getHitbox()), this.getMapInstance().getHumanPlayer());
                    }

                    // The fast speed applies only when the player is running and beyond sight
                    // radius plus 50. For example, a radius of 200 gives a threshold of 250.
                    // Otherwise the slower speed is used.
                    if (!this.isStationary()) {
                        if ((this.distanceToTarget > this.getMapInstance().getHumanPlayer().getInteractionRange() + 50)
                                && (this.getMapInstance().getHumanPlayer().getCurrentState().isRunningByDefault())) {
                            this.moveSpeed = 4.2652326F;
                        }
                        else {
                            this.moveSpeed = 2.7419353F;
                        }
                    }
                }
                catch (RuntimeException e) {
                    MapScreen.logException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(114.0), 'r', (char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), 'd', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103L), ' ', 'w', 'o', (char) (int) Math.abs(114L), 'k', (char) (int) Math.abs(101.0F), 'r', ' ', (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(119L), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(116.0), 'e'}), e));
                }
            }
        }
    }

    /**
     * Picks the subclass from the sprite name prefix. Prefixes are tested in order and the first
     * match wins. An unknown prefix throws IllegalArgumentException carrying the sprite name, and
     * a null sprite name throws a NullPointerException.
     */
    public static Gangster fromEnemy(final privabex.engine.client.domain.entity.Enemy enemy, final PlayerGroup enemyGang, final MapInstanceAbstract mapInstance) {
        final String spriteName = enemy.getSpriteName();

        Gangster gangster;
        if (spriteName.startsWith(new String(new char[]{'e', 'n', (char) (int) Math.abs(101L), 'm', 'y', (char) (int) Math.abs(48L), (char) (int) Math.abs(49L)}))) {
            gangster = new ThugGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{'e', 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121.0), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(50.0F)}))) {
            gangster = new SniperGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y', (char) (int) Math.abs(48.0), (char) (int) Math.abs(51L)}))) {
            gangster = new BruteGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{'e', (char) Math.abs(110), 'e', (char) Math.abs(109), (char) (int) Math.abs(121.0), '0', '4'}))) {
            gangster = new HeavyGangster(enemy, enemyGang, mapInstance);
        }
        else if (spriteName.startsWith(new String(new char[]{(char) Math.abs(101), 'n', (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(121.0), '0', '5'}))) {
            gangster = new EnemyGangster(enemy, enemyGang, mapInstance);
        }
        else {
            throw new IllegalArgumentException(spriteName);
        }

        return gangster;
    }

    /**
     * Builds a domain Enemy with id 0, the given point as two separate Position objects, and the
     * same orientation for both orientation arguments. The prefixes here come from each subclass's
     * static field, while fromEnemy uses literal prefixes, so changing one does not change the
     * other.
     */
    public static Gangster createByType(final String spriteName, final int x, final int y, final WeaponType weaponType, final int direction, final Orientation orientation, final PlayerGroup group, final MapInstanceAbstract mapInstance) {
        if (spriteName.startsWith(ThugGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            // The group id is turned into a String; a null group leaves that argument null.
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new ThugGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(SniperGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new SniperGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(BruteGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new BruteGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(HeavyGangster.variantSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new HeavyGangster(enemy, group, mapInstance);
        }

        if (spriteName.startsWith(EnemyGangster.spriteSuffix)) {
            final Position position = new Position(x, y);
            final privabex.engine.client.domain.entity.Enemy enemy = new privabex.engine.client.domain.entity.Enemy(0, spriteName, position, new Position(x, y), weaponType, direction, orientation, orientation, group != null ? new String(new char[]{}) + group.getId() : null, 0, 0, 0);

            return new EnemyGangster(enemy, group, mapInstance);
        }

        // Thrown when no subclass prefix matches; the message quotes the sprite name.
        throw new IllegalArgumentException(new String(new char[]{'U', (char) (int) Math.abs(110.0F), 'r', (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(111.0), 'g', (char) Math.abs(110), (char) (int) Math.abs(105L), 'z', (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(32L), (char) (int) Math.abs(101L), 'n', 'e', (char) Math.abs(109), 'y', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), '\''}) + spriteName + new String(new char[]{(char) (int) Math.abs(39.0)}));
    }

    private Boolean cachedCanEngage;

    /**
     * The same list is cleared and refilled on every call, so a caller must not keep the result
     * across calls. The list stays empty unless there is a multiplayer session without a direct
     * opponent. It holds only remote players who are armed or drawing.
     */
    private List<RemotePlayerAbstract> collectRemotePlayers() {
        remotePlayers.clear();
        if (MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getHost() == null) {
            for (AbstractPlayer tmp : mapQuery2.getCharactersIntersectingViewport()) {
                if (!(tmp instanceof RemotePlayerAbstract)) {
                    continue;
                }
                RemotePlayerAbstract rpo = (RemotePlayerAbstract) tmp;
                if (rpo.isArmed() || rpo.isDrawing()) {
                    remotePlayers.add(rpo);
                }
            }
        }
        return remotePlayers;
    }

    /**
     * The roll spans 70 to 470 and is scaled by the accuracy percentage, multiplying
     * before the integer division. For example, a roll of 200 with 50 gives 100. The result is
     * floored at MIN_DAMAGE, then multiplied by 1.5 for a shotgun or 2 for a machine gun and
     * truncated, so the shotgun case gives 150.
     */
    private int computeDamage() {
        int roll = (int) Math.round(Math.random() * 400.0) + 70;
        int log = Math.max(GameConstants.MIN_DAMAGE, roll * getCharacter().getAccuracyPercent() / 100);
        return (int) (log * (WeaponType.SHOTGUN.equals(getWeaponType()) ? 1.5 : WeaponType.MACHINEGUN.equals(getWeaponType()) ? 2 : 1));
    }

    /**
     * Takes the leader's anchor offset by the centre of this gangster's own bounding box. This
     * requires a gang instance with a leader.
     */
    private String getLeaderZoneName() {
        return getMapInstance().getNeighborhoodName(getEnemyGangInstance().getGangster().getAnchorPosition().getRoundedX() + getBounds2().getMinX2() + getBounds2().getWidth() / 2,
                getEnemyGangInstance().getGangster().getAnchorPosition().getRoundedY() + getBounds2().getMinY2() + getBounds2().getHeight() / 2);
    }

    /**
     * The flag is set for a character that already has an id, a worker status or remaining
     * seconds. Its damage is kept as is, and only a fresh character gets new damage. A fresh
     * character is rolled full damage when armed and busy, otherwise a low 10 to 25.
     */
    private void initStats() {
        checkRouteStart();
        boolean preventSpawnLoop = getCharacter().getId() > 0 || getCharacter().getWorkerStatus() != null || getCharacter().getPositionHomeHeldSeconds() > 0;
        if (!preventSpawnLoop) {
            if (getCharacter().getWeapon().getCount() > 0 && getCharacter().getPositionHome().getRoundedX() > 0 && isInHomePosition()) {
                getCharacter().setCash(computeDamage());
            } else {
                int low = (int) Math.round(Math.random() * 15.0) + 10;
                getCharacter().setCash(low);
            }
        }
        // An existing armed character has its ambush timer backdated only while the start stamp is
        // still 0, so a running timer is never restarted.
        if (preventSpawnLoop && getCharacter().getWeapon().getCount() > 0 && ambushStartMillis == 0) {
            resetAmbushTimer();
        }
        // The name table is assigned only when missing, so an existing table survives
        // re-initialisation.
        if (getCharacter().getWorkerName() == null) {
            getCharacter().setWorkerName(NameTable.getTable());
        }
        mapQuery4 = getMapInstance().getMapQuery();
        messages = Utterances.pickRandomPair(Utterances.betrayalLines);
    }

    /**
     * False when there is no gang; otherwise the test uses this gangster's centre point.
     */
    private boolean isWithinGangZone() {
        return getEnemyGangInstance() != null && getEnemyGangInstance().getTerritory().containsPoint(getCenterX2(), getCenterY2());
    }

    /**
     * Inactive characters, and those not yet placed on the map, cannot act.
     */
    public boolean canAct() {
        return !isDead() && getAnchorPosition() != null;
    }

    /**
     * && binds tighter than ||, so the trigger check applies only to SUCCESSFUL. That state
     * requires ambushTarget to be set. A null state, ABORTED, FAILED or a dead gangster always
     * counts as inactive.
     */
    private boolean isAmbushActive() {
        return !isDead() && ambushState != null && (ambushState.equals(AmbushState.NOTSTARTED) ||
                ambushState.equals(AmbushState.STARTED) ||
                ambushState.equals(AmbushState.SUCCESSFUL) && !ambushTarget.isTriggered());
    }

    private boolean shouldSkipAmbush() {
        return false;
    }

    /**
     * A non-leader divides its rolled damage by count - 1 when the state count is above 2. For
     * example, 300 damage with a count of 4 gives 100; a count of 2 or less, or no state, keeps
     * the full roll. Routes are then cleared and a GangsterEvent is published, whether or not any
     * leader was found.
     */
    private void alertNearbyGangsters() {
        if (!isLeaderGangster()) {
            getCharacter().setCash(computeDamage() / (getState() != null && getState().getPlayerCount() > 2 ? getState().getPlayerCount() - 1 : 1));
            if (getCurrentRoute() != null) {
                List<Gangster> calls = new ArrayList<Gangster>();
                for (Route.WayPoint wp : getCurrentRoute().getWaypoints()) {
                    for (AI tmp : MapScreen.getInstance().getMap().getAis()) {
                        if (!(tmp instanceof Gangster)) {
                            continue;
                        }
                        Gangster g = (Gangster) tmp;
                        Position pos = g.getAnchorPosition();
                        if (pos == null || !g.isLeaderGangster()) {
                            continue;
                        }
                        float zoo = wp.getX();
                        float zooY = wp.getY();
                        // The distance is measured from the waypoint to the leader's anchor offset
                        // by the HumanPlayer bounds, not by this gangster's own box.
                        if (GeometryUtil.distance(zoo, zooY, pos.getRoundedX() + HumanPlayer.bounds6.getMinX2(), pos.getRoundedY() + HumanPlayer.bounds6.getMinY2()) < Pedestrian.sightRange) {
                            calls.add(g);
                            // This break leaves only the inner loop, so one leader can be added
                            // once per waypoint it is near. The first entry in the list is the one
                            // that speaks.
                            break;
                        }
                    }
                }
                // The message is shown and the state paused only when the state is not already
                // busy, which keeps a running state from being interrupted.
                if (!calls.isEmpty() && (getState() == null || !getState().isPaused())) {
                    if (getEnemyGangInstance() != null) {
                        TextElement element = new TextElement(new TextElement.TextLink(getEnemyGangInstance().getGang().getName(), new TextElement.ClickHandler() {
                            @Override
                            public void onClick(Position pressedH, Position pressedG) {
                                new EnemyGangDialog(getEnemyGangInstance()).addToScreen();
                            }
                        }), TextElement.component(Utterances.pickUtterance(Utterances.setUpShopPlainLines)));
                        MapScreen.getInstance().showEnemyDialog(calls.get(0).getCharacter(), element, null);
                    } else {
                        MapScreen.getInstance().showEnemyMessageWithCallback(calls.get(0).getCharacter(), Utterances.pickUtterance(Utterances.setUpShopSpeakerLines), null);
                    }
                    if (getState() != null) {
                        getState().setPaused(true);
                    }
                }
            }
            clearRoutes();
            EventSource.fire(new GangsterEvent(this));
        } else {
            // For a leader, the only effect is a message at zero health, whose callback shows the
            // equip hint.
            if (getCharacter().getHealth() == 0) {
                MapScreen.getInstance().showEnemyMessageWithCallback(getCharacter(), new String(new char[]{(char) (int) Math.abs(73.0), (char) Math.abs(39),
                        (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(100.0), (char) Math.abs(117), 'c', (char) (int) Math.abs(116L),
                        (char) Math.abs(33)}), new Callback() {
                    @Override
                    public void perform() {
                        MapScreen.getInstance().getHintManager().enableHint(CookiesUtil.EngineCookie.COOKIE_HINT_EQUIP);
                    }
                });
            }
        }
    }

    /**
     * Stops at the first gang member that already has a companion for this player. The
     * relationship action depends on this gangster's aggression, not on the member being looked
     * at. Requires an enemy gang instance.
     */
    private void attackPlayer(AbstractPlayer rp) {
        for (Gangster g : getEnemyGangInstance().getGangsters(true)) {
            if (g.findCompanionFor(rp) != null) {
                break;
            }
            EnemyGangInstance.EnemyGangRelationshipAction action = isAggressive() ? EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_ATTACK_ENEMY_DEALER : EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_ATTACK_ENEMY_ROAMING;
            if (getMapInstance().changeGangHostility(getEnemyGangInstance(), action, 1)) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                        (char) Math.abs(32), (char) (int) Math.abs(40.0), (char) Math.abs(111),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(104.0),
                        (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                        (char) Math.abs(119), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
                        (char) Math.abs(107), (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(41.0), ' ',
                        (char) Math.abs(105), 'n', 'i', (char) Math.abs(116), 'i', 'a', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(102.0),
                        (char) (int) Math.abs(105.0F), 'g', (char) Math.abs(104), (char) (int) Math.abs(116.0F), ' ',
                        'w', (char) Math.abs(105), (char) Math.abs(116), 'h', (char) Math.abs(32),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0F), 'b',
                        'e', (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(111L), (char) Math.abs(102),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(101), (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32L), 'g',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
                        (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + getEnemyGangInstance().getGang().getName()
                        + new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
                        (char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(115.0F), 't',
                        (char) (int) Math.abs(101L), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                        (char) Math.abs(100), ' ', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0F), 'n',
                        'g', ' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'l', (char) Math.abs(97),
                        (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0), 'i', 'p', (char) Math.abs(32),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o',
                        (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(91.0)}) + action
                        + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0), (char) Math.abs(32),
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(103.0F),
                        ' ', 'm', 'e', (char) Math.abs(109), 'b', (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                        ' ', (char) (int) Math.abs(61.0F), ' '}) + this + new String(new char[0]));
                ambushInterrupted = true;
            }
        }
    }

    /**
     * Backdates the start by the remaining seconds; for example, 30 seconds remaining puts the
     * start 30000 ms in the past. The 1000L factor makes the product a long, so large values do
     * not overflow int.
     */
    private void resetAmbushTimer() {
        ambushStartMillis = System.currentTimeMillis() - getCharacter().getPositionHomeHeldSeconds() * 1000L;
    }

    /**
     * Moves this gangster to a spot around the player. The slot angle is read from the player's
     * damage-by-target map, keyed by this entity's id. If there is no entry, the player arranges
     * its workers once and the map is read again. If there is still no entry, the method logs and
     * returns without moving.
     */
    private void approachPlayer(final HumanPlayer p) {
        routeIndex = p.getDamageByTarget().get(getEntityId());
        if (routeIndex == null) {
            p.arrangeWorkers();
            routeIndex = p.getDamageByTarget().get(getEntityId());
        }
        if (routeIndex == null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(102), (char) (int) Math.abs(111L), (char) Math.abs(114),
                    'm', 'a', 't', (char) Math.abs(105), (char) Math.abs(111), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L), 's',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'i', (char) Math.abs(111),
                    (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(97), 'v', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(105.0F), 'l', 'a', (char) (int) Math.abs(98L), 'l', (char) Math.abs(101),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), 'o', ' ', (char) (int) Math.abs(115.0),
                    (char) Math.abs(101), (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) Math.abs(102),
                    (char) Math.abs(111), (char) Math.abs(108), (char) Math.abs(108), (char) (int) Math.abs(111.0),
                    (char) Math.abs(119), (char) (int) Math.abs(32.0F), 'p', 'l', (char) (int) Math.abs(97.0), 'y', 'e',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) Math.abs(114),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(101L)}));
            return;
        }
        // Turn the assigned angle by the player's facing; an unmatched facing leaves it as is
        int angle = routeIndex;
        boolean rotated = true;
        if (Orientation.SOUTHEAST.equals(p.getOrientation())) {
            angle += 45;
        } else {
            if (Orientation.SOUTH.equals(p.getOrientation())) {
                angle += 90;
            } else {
                if (Orientation.SOUTHWEST.equals(p.getOrientation())) {
                    angle += 135;
                } else {
                    if (Orientation.WEST.equals(p.getOrientation())) {
                        angle += 180;
                    } else {
                        if (Orientation.NORTHWEST.equals(p.getOrientation())) {
                            angle += 225;
                        } else {
                            if (Orientation.NORTH.equals(p.getOrientation())) {
                                angle += 270;
                            } else {
                                if (Orientation.NORTHEAST.equals(p.getOrientation())) {
                                    angle += 315;
                                } else {
                                    rotated = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a rotated angle is reduced modulo 360; for example, 300 + 90 gives 390, which
        // becomes 30. With an unmatched facing the assigned angle is used exactly as read.
        if (rotated) {
            angle %= 360;
        }
        int travel = p.getShotCount();
        int i = 0;
        Position tmp;
        // Widen the distance until a usable spot is found, then fall back to a default approach position
        while (true) {
            Position target = GeometryUtil.offsetPosition(p.getCharacter().getPosition(), angle, travel);
            tmp = AbstractPlayer.findFreePosition(MapScreen.getInstance().getMap(), target, 10, 45, 0, true, false, getBounds2(), null, 0, 0, true, false, mapQuery2);
            // If no free position is found near the projection, the raw projected point is used as
            // the candidate.
            if (tmp == null) {
                tmp = target;
            }
            travel += 15;
            if (i > 3) {
                tmp = computeApproachPositionDefault(p, p.getShotCount() + 25, 30, false, false, true);
                if (tmp != null && mapQuery2.isInOutOfBoundsArea(tmp.getRoundedX() + getBounds2().getMinX2(), tmp.getRoundedY() + getBounds2().getMinY2(), getBounds2().getWidth(), getBounds2().getHeight(), true, this, null)) {
                    break;
                }
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(111.0F), 'u', 'l',
                        (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0), (char) Math.abs(110),
                        (char) (int) Math.abs(111.0), 't', (char) Math.abs(32), (char) (int) Math.abs(102.0), 'i',
                        'n', (char) (int) Math.abs(100.0), (char) Math.abs(32), (char) Math.abs(102),
                        (char) (int) Math.abs(111L), 'r', 'm', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
                        'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(111L),
                        's', (char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(111.0), (char) Math.abs(110), ' ', 'f', (char) (int) Math.abs(111L),
                        (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0),
                        (char) Math.abs(111), 'r', 'k', 'e', (char) (int) Math.abs(114.0)}));
                return;
            }
            // The loop ends once isAreaFree returns false for the candidate, or the candidate
            // equals the current position. Otherwise it widens the distance and tries again.
            if (mapQuery2.isInOutOfBoundsArea(tmp.getRoundedX() + getBounds2().getMinX2(), tmp.getRoundedY() + getBounds2().getMinY2(), getBounds2().getWidth(), getBounds2().getHeight(), true, this, null) || (tmp.getRoundedX() == getX() && tmp.getRoundedY() == getY())) {
                break;
            }
            i++;
        }
        // Once the route completes, the method runs again while the player's sprite set is
        // available. The angle is recomputed from the player's current facing, so the gangster
        // keeps following.
        buildFollowRoute(p, tmp).setCompletionCallback(new Callback() {
            @Override
            public void perform() {
                if (p.getVelocity().isMoving()) {
                    approachPlayer(p);
                }
            }
        });
    }

    /**
     * Near the player, or while in the shop, the gangster approaches only if it can be assigned.
     * Further away, it is moved to the player's visible target before approaching, and nothing
     * happens if there is no visible target.
     */
    private void engagePlayer(boolean inShop, final HumanPlayer p) {
        if (inShop || GeometryUtil.distance(getX(), getY(), p.getX(), p.getY()) <= PrivabexEngineCoreLoader.getInstance().getViewportHeight()) {
            if (!canAssign(p)) {
                return;
            }
        } else {
            Rectangle vt = p.findVisibleTarget();
            if (vt == null) {
                return;
            }
            setX(vt.getMinX2() - p.getBounds2().getMinX2());
            setY(vt.getMinY2() - p.getBounds2().getMinY2());
        }
        approachPlayer(p);
    }

    /**
     * Removes the worker status from the local player's profile. A failed removal is logged as an
     * exception, but the clean-up still continues.
     */
    private void clearWorkerAssignment(int delay, boolean deathMark) {
        // The flanking check is read before the worker status and vehicle assignment are cleared
        // below.
        boolean triggerLock = isFlankingGangster();
        WorkerStatus ws = getCharacter().getWorkerStatus();
        if (!MapScreen.getInstance().getPlayer().getProfile().getWorkers().remove(ws)) {
            MapScreen.logException(new IllegalStateException(new StringBuilder()
                    .append(new String(new char[]{(char) (int) Math.abs(67L), 'o', (char) (int) Math.abs(117.0), 'l',
                    (char) Math.abs(100), (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'o',
                    (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), 'o', (char) Math.abs(118),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(114.0F), ' ',
                    (char) (int) Math.abs(91L)})).append(this)
                    .append(new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0), 'f', 'r',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102.0F), 'i',
                    (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(32), 'o', 'n', ' ',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(97.0), (char) Math.abs(108), 'i', 'z', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'e',
                    'r', (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32L), 'd', 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'h'}))
                    .toString()));
        }
        ws.setBoss(null);
        getCharacter().setVehicle(null);
        locked2 = true;
        if (triggerLock) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(68.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), (char) Math.abs(101), 'r',
                    (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(110), 'e', (char) (int) Math.abs(110.0), 't',
                    (char) (int) Math.abs(108.0), (char) Math.abs(121), ' ', 'k', (char) (int) Math.abs(105L), 'l',
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(44.0F), ' ', 'u', (char) (int) Math.abs(112.0), 'd', 'a', 't',
                    (char) Math.abs(105), (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32), 't',
                    (char) Math.abs(101), 'r', (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(116L), 'o', 'r', 'y'}));
            MapScreen.getInstance().markClosing();
        }
        // The death effect and chalk outline only run when a sprite is present. The outline uses
        // the last frame of the death animation in a cardinal facing, and west-side facings are
        // swapped for their opposite before the lookup.
        if (getCurrentSprite() != null) {
            startDeathEffect(delay);
            if (deathMark) {
                addChalkOutline();
            }
        }
    }

    /**
     * An unset stamp (0) is left unchanged, so this has no effect before the timer starts.
     * Otherwise the start stamp is moved later by millis.
     */
    public void extendAmbushTime(long millis) {
        long start = ambushStartMillis;
        if (start == 0) {
            return;
        }
        long end = start + millis;
        this.ambushStartMillis = end;
    }

	public static String TYPE_NAME = new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y'});

	public boolean isTargetingGangster() {
		return isLeaderGangster() && getCharacter().getWorkerStatus().getType().equals(WorkerType.SOLDIER);
	}

	public boolean isUnassigned() {
		return hostile;
	}

	@Override
	public boolean canInteractWith(AbstractPlayer player) {
		if (player instanceof Enemy) {
			Enemy other = (Enemy)player;
			
			if (other.isPanicked()) {
				return false;
			}
			// Among enemies, leaders never interact with other leaders, and non-leaders interact
			// only with leader gangsters that are not flanking.
			if (isLeaderGangster() && other instanceof Gangster && ((Gangster)other).isLeaderGangster()) {
				return false;
			} else if (!isLeaderGangster() && !(other instanceof Gangster && ((Gangster)other).isLeaderGangster())) {
				return false;
			}
			if (!isLeaderGangster() && other instanceof Gangster && ((Gangster) other).isFlankingGangster()) {
				return false;
			}
			return true;
		} else if (player instanceof HumanPlayer) {
			// Human players interact only with non-leader gangsters.
			return !isLeaderGangster();
		} else if (player instanceof MultiplayerRemotePlayer) {
			return true;
		} else if (player instanceof RemoteEnemy) {
			return true;
		}
		return super.canInteractWith(player);
	}

	@Override
	public boolean isAggressive() {
		return ambushStartMillis > 0L;
	}

	public void addPlayer(AbstractPlayer player) {
		buyerQueue.add(player);
	}

	@Override
	void onPlayerInRange(AbstractPlayer player, Rectangle proximityRadius) {
		// && binds tighter than ||, so this means armed, or on foot and drawing.
		if (player.isArmed() || player.getVehicle() == null && player.isDrawing()) {
			boolean targetingGangster = player instanceof Gangster && ((Gangster)player).isTargetingGangster();
			// Players that are neither human nor a targeting gangster count as close without a
			// hitbox overlap.
			boolean isCloseEnough = proximityRadius.intersectsRectangle(getHitbox()) || (!(player instanceof HumanPlayer) && !targetingGangster);
			boolean remote = player instanceof MultiplayerRemotePlayer;
			// In a multiplayer mission the hitbox test is replaced by plain distance: under 350
			// for timed missions, under 520 otherwise.
			if ((remote && MultiplayerManager.getInstance().getCurrentSession() == null) || (this instanceof RemoteGangster && player instanceof HumanPlayer &&
					MultiplayerManager.getInstance().getCurrentSession() != null)) {
				MultiplayerMission mission;
				if (remote) {
					mission = ((MultiplayerRemotePlayer)player).getMission();
				} else {
					mission = MultiplayerManager.getInstance().getCurrentSession();
				}
				if (mission != null) {
					isCloseEnough = MissionDefinition.forType(mission.getMissionType()).isTimed() ? GeometryUtil.distance(player.getX(), player.
							getY(), getX(), getY()) < 350 : GeometryUtil.distance(player.getX(), player.getY(), getX(), getY()) < 520.0;
				}
			}
			boolean facing = player instanceof HumanPlayer && player.getOrientation().equals(Orientation.between(player.getX(), 
					player.getY(), getX(), getY(), getOrientation())) && !(this instanceof RemoteGangster);
			boolean executing = player instanceof HumanPlayer && ((HumanPlayer)player).isExecuting();
			boolean hostileGang = (player instanceof HumanPlayer || targetingGangster) && getEnemyGangInstance() != null && getEnemyGangInstance().getRelationshipStatus().isFriendlyOrAllied();
			boolean allied = false;
			// allied starts true whenever the player has companions. It becomes false as soon as
			// one companion shares this gangster's state or gang instance.
			if (player instanceof HumanPlayer || targetingGangster || remote && ((MultiplayerRemotePlayer)player).getProfile() != null) {
				allied = !player.getCompanions().isEmpty();
				if (getState() != null || getEnemyGangInstance() != null) {
					synchronized (player.companionsLock) {
						for (Engagement associate : player.getCompanions()) {
							if (associate.getPlayer() instanceof Enemy) {
								Enemy enemy = (Enemy)associate.getPlayer();
								if ((getState() != null && TextUtils.equalsNullSafe(getState(), enemy.getState())) || (getEnemyGangInstance() != 
										null && enemy instanceof Gangster && TextUtils.equalsNullSafe(getEnemyGangInstance(), ((Gangster)enemy
										).getEnemyGangInstance()))) {
									allied =  false;
									break;
								}
							}
						}
					}
				}
			}
			// If any of these holds there is no direct attack. A leader may still queue the player
			// when a companion is the map's player (for Police, only if that player is armed or
			// drawing) or is a leader gangster.
			if (!(player instanceof HumanPlayer) && !remote && !(targetingGangster && (MapScreen.getInstance().getPlayer(
					).isArmed() || MapScreen.getInstance().getPlayer().isDrawing()))
					|| !isAggressive() && !isGangFlagged()
					|| MultiplayerManager.getInstance().getCurrentSession() != null && !facing && !remote && !(this instanceof RemoteGangster)
					|| !isCloseEnough || executing || allied || hostileGang) {
				if (isLeaderGangster()) {
					synchronized (player.companionsLock) {
						for (Engagement associate : player.getCompanions()) {
							if (associate.getPlayer().equals(MapScreen.getInstance().getPlayer()) && (!(player instanceof Police) ||
									MapScreen.getInstance().getPlayer().isArmed() || MapScreen.getInstance().getPlayer().isDrawing(
									)) || associate.getPlayer() instanceof Gangster && ((Gangster)associate.getPlayer()).isLeaderGangster(
									)) {
								addPendingTarget(player);
								break;
							}
						}
					}
				}
			} else {
				// attackPlayer is called only when there is a gang instance and no companion entry
				// exists for the player yet. The pending target is added either way.
				if (getEnemyGangInstance() != null && (player instanceof HumanPlayer || targetingGangster) && findCompanionFor(
						player) == null) {
					attackPlayer(player);
				}
				addPendingTarget(player);
				// A human facing this gangster also makes each of their workers a pending target.
				// Chases that come back null are skipped.
				if (facing) {
					for (WorkerStatus workerStatus : ((HumanPlayer)player).getProfile().getWorkers()) {
						Chase pendingTarget = addPendingTarget(MapScreen.getInstance().getMap().findAI(workerStatus.getWorker().resolveId()));
						if (pendingTarget != null) {
							pendingTarget.engaged = true;
						}
					}
				}
			}
		}
	}

	public boolean isLeaderGangster() {
		return getCharacter().getWorkerStatus() != null;
	}

	public void clearOrderedPosition() {
		this.orderedPosition = null;
	}

	@Override
	public boolean isAnimationDone() {
		// Because of operator precedence, any gangster with a gang instance always reports its
		// animation as done.
		return super.isAnimationDone() && (!isLeaderGangster() || isTargetingGangster() || getVehicle() != null) || 
				this.getEnemyGangInstance() != null;
	}

	@Override
	void scanForTargets(List<AbstractPlayer> players, Rectangle proximityRadius) {
		// Territory scanning needs a HOSTILE or WAR gang, an elapsed territoryScanThrottle and this
		// gangster standing inside the territory. The base scan always runs afterwards.
		if (getEnemyGangInstance() != null && (getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.HOSTILE) 
				|| getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.WAR)) && territoryScanThrottle.isElapsed(
				) && getEnemyGangInstance().getTerritory().containsPosition(getCenterPosition())) {
			for (AbstractPlayer player : players) {
				if ((player instanceof HumanPlayer || (player instanceof Gangster && ((Gangster)player).isTargetingGangster())) && 
						player.getVehicle() == null && !(player instanceof HumanPlayer && ((HumanPlayer)player).isActive2())) {
					Orientation orientation = Orientation.between(getX(), getY(), player.getX(), player.getY(), null);
					// The player must lie in the facing direction or one rotation step to either
					// side.
					if (getOrientation().equals(orientation) || getOrientation().rotateClockwise().equals(orientation) || getOrientation(
							).rotateCounterClockwise().equals(orientation)) {
						double distance = GeometryUtil.distanceBetween(getPosition(), player.getPosition());
						// A target qualifies when it is within 200 units or when both sit inside
						// the territory.
						if (distance < 200 || (getEnemyGangInstance().getTerritory().containsPosition(getCenterPosition()) && getEnemyGangInstance().getTerritory(
								).containsPosition(player.getCenterPosition()))) {
							Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110L), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(109.0), (char) (int) Math.abs(121L), (char) Math.abs(32),
									(char) (int) Math.abs(97L), (char) Math.abs(103), (char) Math.abs(103),
									(char) (int) Math.abs(114L), 'o', 'i', (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111L), 'n',
									(char) Math.abs(32), (char) Math.abs(112), (char) (int) Math.abs(108.0F),
									(char) (int) Math.abs(97.0F), 'y', 'e', (char) (int) Math.abs(114.0),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(98L), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(99L), (char) (int) Math.abs(97L), 'u', 's', (char) (int) Math.abs(101L),
									(char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(102L), (char) (int) Math.abs(32L), 'h',
									(char) Math.abs(111), (char) (int) Math.abs(115.0F), 't', (char) Math.abs(105),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'g',
									(char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F),
									'a', (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(110L), 's'}));
							addPendingTarget(player);
							continue;
						}
					}
				}
			}
		}
		super.scanForTargets(players, proximityRadius);
	}

	public boolean isFlankingGangster() {
		// Flanking requires an anchor with a rounded x above zero, so an anchor at x 0 does not
		// count.
		return isLeaderGangster() && getAnchorPosition() != null && getAnchorPosition().getRoundedX() > 0;
	}

	@Override
	public void recordIgnoredPlayer(AbstractPlayer player) {
		super.recordIgnoredPlayer(player);
	}

	@Override
	public void setAttackRecord(AttackRecord attackRecord) {
		// The record lives on the worker player, so it is dropped for gangsters that are not
		// targeting gangsters.
		if (isTargetingGangster()) {
			getWorkerPlayer().setAttackRecord(attackRecord);
		}
	}

	public void setOrderedPosition(Position position, Orientation orientation, boolean temporary) {
		// Only leaders can take an order. Permanent orders also require the worker type to be
		// UNASSIGNED; temporary ones skip that check.
		if (!isLeaderGangster() || (!temporary && !getCharacter().getWorkerStatus().getType().equals(WorkerType.UNASSIGNED))) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0), (char) Math.abs(104),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(105.0F), 's',
					(char) (int) Math.abs(32L), 'n', (char) (int) Math.abs(111L), 't', (char) Math.abs(32),
					(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(97.0F),
					'l', 'i', 'd', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 't',
					(char) (int) Math.abs(97.0), 't', 'e', (char) Math.abs(32), (char) (int) Math.abs(102L), 'o',
					(char) Math.abs(114), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'h',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), ' ', 'o',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111L), 'n',
					(char) (int) Math.abs(58.0), (char) (int) Math.abs(32.0)}) + this);
		}
		getCharacter().setPositionHome(position);
		// Setting this timestamp makes isAggressive true and blocks canRetreat.
		ambushStartMillis = System.currentTimeMillis();
		// The type becomes DEALER, not SOLDIER, so the gangster does not turn into a targeting
		// gangster.
		getCharacter().getWorkerStatus().setType(WorkerType.DEALER);
		getCharacter().setOrientation(orientation);
		transitionTo(new GangsterStateMoveToOrderedPosition(this));
		// Workers are rearranged 500 ms later rather than inline, after the state transition
		// above.
		new ScheduledTask() {
			@Override
			public void onTick() {
				Gangster.this.getWorkerPlayer().arrangeWorkers();
			}
		}.scheduleIn(500);
	}

	@Override
	boolean canMove() {
		// This is the inverse of isUnassigned, because both read the hostile field.
		return !hostile;
	}

	HumanPlayer getWorkerPlayer() {
		// Only leaders have a worker player. For them it is always the map screen's player.
		if (!isLeaderGangster()) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0), (char) Math.abs(104),
					'a', 'r', (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), (char) Math.abs(116),
					(char) (int) Math.abs(101.0), (char) Math.abs(114), ' ', (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(111L), (char) Math.abs(116), (char) (int) Math.abs(32.0), 'a', ' ', 'w',
					(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(107), 'e',
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		} else {
			return MapScreen.getInstance().getPlayer();
		}
	}

	@Override
	boolean canRetreat() {
		return !isAggressive();
	}

	public EnemyGangInstance getEnemyGangInstance() {
		return gangInstance;
	}

	@Override
	public void dispose() {
		// Before disposal the ambush is run when this member is still alive and either the ambush
		// succeeded or the gang is no longer active.
		if (ambushState != null && !isDead() && (ambushState.equals(AmbushState.SUCCESSFUL) || !isGangActive())) {
			Log.debug(new String(new char[]{'M', (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(98L),
					(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) Math.abs(111), 'f',
					(char) Math.abs(32), (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0F),
					(char) (int) Math.abs(98.0), 'u', (char) (int) Math.abs(115.0F), 'h', ' ', 'g',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0F), 'i', (char) Math.abs(115), ' ',
					(char) (int) Math.abs(98.0), (char) Math.abs(101), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 'r', 'e',
					'm', (char) (int) Math.abs(111L), 'v', (char) (int) Math.abs(101.0F), 'd', (char) Math.abs(32), 'f',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'm', (char) Math.abs(32), 'm',
					(char) (int) Math.abs(97L), (char) Math.abs(112), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(119.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0),
					(char) Math.abs(108), (char) (int) Math.abs(101.0), ' ', (char) Math.abs(115),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), 'l', (char) (int) Math.abs(108.0F),
					(char) Math.abs(32), (char) Math.abs(97), 'l', (char) (int) Math.abs(105.0), (char) Math.abs(118),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'a',
					(char) (int) Math.abs(115L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(109.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L), (char) Math.abs(109), 'b',
					(char) Math.abs(117), 's', (char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(99.0), 'o',
					(char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0), 'e',
					(char) (int) Math.abs(116L), 'e', 'd', (char) (int) Math.abs(32.0), (char) Math.abs(40),
					(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(116L), (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(61),
					' '}) + ambushState + new String(new char[]{(char) (int) Math.abs(41.0F)}));
			runAmbush();
		}
		super.dispose();
	}

	public Callback getGangsterBehavior() {
		return callbackHolder;
	}

	@Override
	void addGroupListener(PlayerAssigner<AbstractPlayer>  joinedQueue) {
		// Targeting gangsters register the listener on the worker player instead of on themselves.
		if (isTargetingGangster()) {
			getWorkerPlayer().setCallbackTarget(joinedQueue);
		} else {
			super.addGroupListener(joinedQueue);
		}
	}

	@Override
	boolean collectTargets(List<AbstractPlayer> players, boolean proximityRadius) {
		// Leaders standing inside the safe area flee instead of engaging, unless they are
		// targeting gangsters or cannot move.
		if (isLeaderGangster() && MapScreen.getInstance().getMap().getAccessibleArea().containsShape(getHitbox()) && canMove()) {
			if (!isTargetingGangster()) {
				if (!isPanicked() && waypointThrottle.isElapsed()) {
					if (proximityRadius) {
						fleeFrom(players);
						return true;
					}
				} else if (isPanicked() && getRoute() == null && proximityRadius) {
					fleeFrom(players);
					return true;
				}
			}
		} else if (!isGangFlagged() && (getAnchorPosition() == null || !isAggressive()) && (proximityRadius || followRequested
				|| !collectRemotePlayers().isEmpty()) && (
				(getRoute() instanceof AI.PanicRoute || (getRoute() instanceof Route.RevisedRoute && ((Route.RevisedRoute)getRoute()).getOriginalRoute(
				) instanceof AI.PanicRoute)) == false) && callThrottle.isElapsed() && ((getCompanions().isEmpty() && proximityRadius)
				|| followRequested)) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(85L), 'p', (char) Math.abs(100), 'a', 't', 'i',
					(char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'p',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(105.0F),
					(char) Math.abs(99), (char) Math.abs(32), (char) (int) Math.abs(102L), 'o', 'r',
					(char) (int) Math.abs(32.0F), '['}) + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
			processEffects();
			// When the proximity flag is false, remote players are the ones fled from.
			// followRequested is cleared only when a route was actually found.
			if (computeFleeRoute(!proximityRadius ? remotePlayers : players, !followRequested) != null) {
				followRequested = false;
				ambushStarted = true;
			}
			return true;
		}
		return false;
	}

	public long getOrderTimestamp() {
		return ambushStartMillis;
	}

	@Override
	void onStateChanged(CharacterState old, CharacterState current) {
		super.onStateChanged(old, current);
		// When the gangster goes idle at an anchor while busy, it turns back to the character's
		// stored orientation.
		if ((current instanceof StateIdle) && getAnchorPosition() != null && isInHomePosition()) {
			turnTo(getCharacter().getOrientation());
		}
	}

	public String[] getPhrases() {
		return messages;
	}

	@Override
	boolean canDodgeRoute() {
		if (shouldSkipAmbush()) {
			return false;
		} else {
			return super.canDodgeRoute();
		}
	}

	@Override
	boolean canEngage() {
		MultiplayerMission multiplayerMission = MultiplayerManager.getInstance().getCurrentSession();
		boolean flag = false;
		if (multiplayerMission != null) {
			return false;
		}
		if (getEnemyGangInstance() != null && getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.ALLIED)) {
			return false;
		}
		// The result is worked out once and cached in cachedCanEngage, so later calls return it even
		// after restrictions, territory or nearby gangsters change. The mission and ALLIED checks
		// above run before the cache and so apply on every call.
		if (cachedCanEngage == null) {
			cachedCanEngage = false;
			// Non-leaders also count as actionable while their center lies inside their own gang's
			// territory; a null gangInstance skips that test.
			boolean isActionable = canAct() || (!isLeaderGangster() && gangInstance != null && gangInstance.getTerritory().containsPoint(getCenterX2(
					), getCenterY2()));
			if (!isActionable) {
				if (!isLeaderGangster()) {
					List<MapRestriction> restrictions = MapScreen.getInstance().getMap().getMapRestrictions();
					if (!restrictions.isEmpty()) {
						Rectangle hitbox = new Rectangle(getCharacter().getPosition().getRoundedX(), getCharacter().getPosition().getRoundedY(), getWidth(), getHeight());
						// an initial restriction counts unless an active, not lifted restriction matches it
						for (InitialMapRestriction r : MapScreen.getInstance().getMap().getInitialMapRestrictions()) {
							boolean blacklisted = false;
							for (MapRestriction activeRest : restrictions) {
								// A restriction matches by id or by equal area. A lifted match is
								// passed over, so only an active match blocks the initial
								// restriction.
								if (activeRest.getId() == r.getNumber() || activeRest.getShape().equals(r.getArea())) {
									if (activeRest.isCleared()) {
										continue;
									}
									blacklisted = true;
									break;
								}
							}
							if (!blacklisted && r.getArea().containsShape(hitbox)) {
								cachedCanEngage = true;
								break;
							}
						}
					} else {
						// With no map restrictions at all, a non-leader always passes.
						cachedCanEngage = true;
					}
				}
				// Leaders always reach here with the flag false. Any gangster that can act within
				// 800 units keeps it false.
				if (!cachedCanEngage && getAnchorPosition() != null) {
					for (AI ai : MapScreen.getInstance().getMap().getAis()) {
						if (!(ai instanceof Gangster)) {
							continue;
						}
						Gangster other = (Gangster)ai;
						
						if (other.canAct() && GeometryUtil.distance(other.getX(), other.getY(), getX(), getY()) < 800) {
							flag = true;
							break;
						}
					}
					if (!flag) {
						cachedCanEngage = true;
					}
				}
			}
		}
		
		return cachedCanEngage;
	}

	public boolean isInstanceAllowed(EnemyGangInstance gangInstance2) {
		return allowedInstances.contains(gangInstance2);
	}

	@Override
	public AttackRecord getAttackRecord() {
		if (isTargetingGangster()) {
			return getWorkerPlayer().getAttackRecord();
		} else {
			return null;
		}
	}


	private List<AbstractPlayer> players;

	@Override
	AbstractPlayer.CharacterState createDeathState(AbstractPlayer attacker2, WeaponType weapon, int damage) {
		// The amount is set only for a reward-eligible kill outside a multiplayer session, while
		// the human player's profile total value is still zero. The double is truncated, so with a BASE_AMOUNT of
		// 20 the result is an integer from 20 to 29.
		if (isEligibleForReward() && MultiplayerManager.getInstance().getCurrentSession() == null && MapScreen.getInstance().getMap().getHumanPlayer().getProfile().getTotalValue() == 0) {
			Log.debug(new String(new char[]{(char) Math.abs(70), (char) Math.abs(105), (char) Math.abs(114),
					(char) (int) Math.abs(115.0), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(110.0), 'e', 'm', (char) Math.abs(121), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) (int) Math.abs(97L), 'l',
					(char) (int) Math.abs(101L), 'r', (char) Math.abs(32), 'k', 'i', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(100),
					(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(101.0), 't',
					't', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104.0F),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), 'o', (char) Math.abs(32), 'b',
					(char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(101.0), (char) Math.abs(110),
					(char) Math.abs(111), 'u', (char) (int) Math.abs(103.0), 'h', ' ', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(105L), 'n', 'i', (char) (int) Math.abs(116.0), 'i',
					(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(32.0F), 'b', 'u', 'y'}));
			getCharacter().setDrugs((int) (Math.random() * 10.0 + GameConstants.BASE_AMOUNT));
		}

		// The relationship change is applied once per group, when its last living member dies.
		if (getEnemyGangInstance() != null) {
			// Starts true, so a gangster with no group state counts as the last member and can
			// trigger the relationship change by itself.
			boolean alreadyDead = true;
			
			if (getState() != null) {
				for (AbstractPlayer player : getState().getPlayers()) {
					if (player.equals(this)) continue;
					if (!player.isDead()) {
						alreadyDead = false;
						break;
					}
				}
			}
			
			if (alreadyDead) {
				// the flag counts if any member of the group has it set
				boolean interrupted = ambushInterrupted;
				if (!interrupted && getState() != null) {
					for (AbstractPlayer player : getState().getPlayers()) {
						if (player instanceof Gangster && ((Gangster)player).ambushInterrupted) {
							interrupted = true;
							break;
						}
					}
				}

				// With no interrupted flag anywhere in the group, the death leaves the gang
				// relationship unchanged.
				if (interrupted) {
					EnemyGangInstance.EnemyGangRelationshipAction action;
					
					// The choice goes by isAggressive(), not by isAggressive2() below.
					if (isAggressive()) {
				    	action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_KILL_ENEMY_DEALER;
					} else {
				    	action = EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_KILL_ENEMY_ROAMING;
					}

					// Logged only when the map instance reports that the action was added.
					if (getMapInstance().changeGangHostility(getEnemyGangInstance(), action, 1)) {
						Log.debug(new String(new char[]{(char) Math.abs(80), 'l', 'a', 'y', (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(40L), 'o',
								(char) Math.abs(114), (char) (int) Math.abs(32.0), 'h', 'i', 's',
								(char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(114.0F), (char) Math.abs(107), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(41.0), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0F),
								'l', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), ' ',
								(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L),
								'b', 'e', 'r', (char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(102L), ' ',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
								'm', (char) Math.abs(121), (char) (int) Math.abs(32L), 'g', (char) (int) Math.abs(97L),
								'n', 'g', (char) (int) Math.abs(32.0), '['}) + getEnemyGangInstance().getGang().getName()
								+ new String(new char[]{']', (char) (int) Math.abs(44L), ' ',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'g',
								(char) (int) Math.abs(105L), (char) Math.abs(115), (char) (int) Math.abs(116.0F),
								(char) Math.abs(101), (char) Math.abs(114), 'e', (char) Math.abs(100), ' ',
								(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32.0F), (char) Math.abs(114), 'e', 'l', (char) Math.abs(97),
								(char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111.0F), 'n', 's',
								(char) Math.abs(104), 'i', (char) Math.abs(112), (char) (int) Math.abs(32.0), 'a',
								(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) Math.abs(105),
								(char) Math.abs(111), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(91.0)}) + action
								+ new String(new char[]{(char) (int) Math.abs(93L), ',', ' ',
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(97L), 'n', 'g', ' ',
								(char) (int) Math.abs(109.0), 'e', 'm', (char) (int) Math.abs(98.0),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(32.0), (char) Math.abs(61), (char) Math.abs(32)}) + this
								+ new String(new char[0]));
					}
				}
			}
		}

		// The base death state is always returned, whatever the gang bookkeeping above did.
		return super.createDeathState(attacker2, weapon, damage);
	}

	@Override
	IStateDrawing createStateDrawing(AbstractPlayer defender, boolean shotgun) {
		// A flanking gangster must never reach the weapon-drawing path; it throws instead of
		// getting a drawing state.
		if (isFlankingGangster()) throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(68.0F), (char) Math.abs(101),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + this + new String(new char[]{']',
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'r', 'y', (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32L),
				(char) Math.abs(100), (char) (int) Math.abs(114.0), 'a', (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(32L), (char) Math.abs(119), 'e', (char) Math.abs(97),
				(char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(110L)}));
		return super.createStateDrawing(defender, shotgun);
	}

	@Override
	boolean isAggressive2() {
		Position position = getCharacter().getPosition();
		// True when there is no gang instance, or the gang is hostile or neutral.
		boolean weCrossFire = (getEnemyGangInstance() == null || getEnemyGangInstance().getRelationshipStatus().isHostileOrWar() || getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.NEUTRAL));
		boolean friends = getEnemyGangInstance() != null && getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.FRIENDLY);

		// All of these are required: not the leader, no active sequencer, a positive x position,
		// busy, and not friendly.
		boolean aggressive = (!isLeaderGangster() && getMarker() == null && position.getX() > 0 && isInHomePosition() && !friends);
		// A flagged group suppresses aggression, but only while the relationship also permits
		// crossfire.
		if (aggressive && weCrossFire && isGangFlagged()) aggressive = false;
		
		return aggressive;		
	}

	@Override
	void joinTransaction(AbstractPlayer attacker2) {
		// With fights disabled, no gangster joins anything, so nothing spreads through the gang
		// either.
		if (MapScreen.getEngineConfig().fightsDisabled) return;
		
		// A leader whose worker is unassigned stays out of fights.
		if (isLeaderGangster() && getCharacter().getWorkerStatus().getType().equals(WorkerType.UNASSIGNED)) return;
		
		// A targeting gangster does not join a police fight while its worker player is unarmed and
		// not drawing.
		if (isTargetingGangster() && attacker2 instanceof Police && !getWorkerPlayer().isArmed() && !getWorkerPlayer().isDrawing()) {			
			Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(107), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(103.0F), 'i', 's', (char) Math.abs(116),
					(char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(112L), 'o', 'l', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F),
					(char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(98.0), 'e',
					(char) (int) Math.abs(99L), (char) (int) Math.abs(97.0F), (char) Math.abs(117),
					(char) Math.abs(115), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(115L), 's', ' ',
					'd', (char) Math.abs(111), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
					(char) Math.abs(32), (char) (int) Math.abs(110.0F), (char) Math.abs(111),
					(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(104),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F), (char) Math.abs(101),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(111),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) Math.abs(100),
					(char) (int) Math.abs(114.0F), 'a', (char) Math.abs(119), 'n'}));
			return;
		}
		
		// A leader does not fight the owner of its own worker.
		if (isLeaderGangster() && getCharacter().getWorkerStatus().getBoss().equals(attacker2.getCharacter())) {			
			Log.debug(new String(new char[]{'S', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0F), ' ',
					(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(103L),
					(char) Math.abs(105), 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(105),
					(char) (int) Math.abs(103L), 'h', (char) (int) Math.abs(116L), ' ', (char) Math.abs(119),
					(char) Math.abs(105), 't', 'h', (char) (int) Math.abs(32L), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(110.0F), ' ', (char) Math.abs(104),
					(char) Math.abs(117), (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0F), 's',
					(char) (int) Math.abs(115L)}));
			return;
		}

		super.joinTransaction(attacker2);
		
		// Spreading to the gang goes on only if the base join made the attacker a companion.
		if (findCompanion(attacker2.getCharacter()) == null) return;

		// Only a human attacker lifts the suspension.
		if (attacker2 instanceof HumanPlayer) setSuspended(false);

		// Reads the field directly rather than getEnemyGangInstance().
		EnemyGangInstance instance = gangInstance;
		if (instance != null) {
			for (Gangster gangster : instance.getGangsters(true)) {
				if (gangster.equals(this)) continue;					
				// Each skip here also ends the recursion below. A gangster already fighting the
				// attacker, already grouped with this one, or already busy with companions is not
				// pulled in again.
				if (gangster.findCompanion(attacker2.getCharacter()) != null) continue;
				if (getState() != null && getState().equals(gangster.getState())) continue;
				if (!gangster.getCompanions().isEmpty()) continue;
			
				// Within 1000, a member joins if both stand in the territory or they are under 350
				// apart. At 1000 or more it never joins.
				if (GeometryUtil.distanceBetween(getCenterPosition(), gangster.getCenterPosition()) < 1000) {
					// nearby members join when both stand in the gang's territory or are very close
					if (!(gangInstance.getTerritory().containsPosition(getCenterPosition()) && gangInstance.getTerritory().containsPosition(gangster.getCenterPosition())
							|| GeometryUtil.distanceBetween(getCenterPosition(), gangster.getCenterPosition()) < 350)) {
						continue;
					}
				} else {
					// A distant member inside the territory records the attacker as ignored
					// instead of joining.
					if (gangInstance.getTerritory().containsPosition(getCenterPosition()) && gangInstance.getTerritory().containsPosition(gangster.getCenterPosition())) {
						gangster.recordIgnoredPlayer(attacker2);
					}
					
					continue;
				}
				
				Log.debug(new String(new char[]{(char) (int) Math.abs(71L), (char) (int) Math.abs(97.0),
						'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(109L), (char) (int) Math.abs(101L), 'm',
						(char) (int) Math.abs(98L), (char) Math.abs(101), 'r',
						(char) (int) Math.abs(32L), 'j', (char) Math.abs(111), 'i',
						(char) (int) Math.abs(110.0F), (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F),
						(char) Math.abs(105), (char) Math.abs(103), (char) (int) Math.abs(104L),
						't', (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(101L),
						(char) (int) Math.abs(116.0), 'w', (char) (int) Math.abs(101.0), 'e', 'n',
						' ', (char) Math.abs(91)}) + this
						+ new String(new char[]{(char) (int) Math.abs(93.0F), ' ',
						(char) (int) Math.abs(97L), (char) (int) Math.abs(110L),
						(char) Math.abs(100), (char) (int) Math.abs(32L), (char) Math.abs(91)})
						+ attacker2 + new String(new char[]{(char) (int) Math.abs(93L),
						(char) Math.abs(44), ' ', (char) Math.abs(103), 'a', 'n', 'g',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0),
						(char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(98),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
						(char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(91.0)}) + gangster
						+ new String(new char[]{(char) Math.abs(93)}));
				// Recursive. Each recruit runs this same spread from its own position, so one
				// attack can cascade through the gang.
				gangster.joinTransaction(attacker2);
			}
		}
	}

	/**
	 * Not a pure getter: it may set this gangster's alertRaised as a side effect.
	 */
	public boolean isGangFlagged() {
		// once another member of the group is flagged, this one stays flagged too
		if (!alertRaised && getState() != null) {
			for (AbstractPlayer gangster2 : getState().getPlayers()) {
				if (gangster2.equals(this)) continue;
				if (!(gangster2 instanceof Gangster)) continue;
				if (!((Gangster)gangster2).alertRaised) continue;
				alertRaised = true;
				break;
			}
		}
		return alertRaised;
	}

	@Override
	boolean hasController() {		
		// A targeting gangster always counts as controlled.
		return isTargetingGangster() || super.hasController();
	}

	/**
	 * True if this gangster or any member of its group has an active ambush.
	 */
	public boolean isGangActive() {
		if (isAmbushActive()) return true;
		
		if (getState() != null) {
			for (AbstractPlayer player : getState().getPlayers()) {
				// Every member is cast to Gangster, so groups reaching this method must hold only
				// gangsters.
				if (((Gangster)player).isAmbushActive()) return true;
			}
		}
		
		return false;
	}

	@Override
	public void startDriving(VehicleInstance vehicleInstance, Route route) {
		// Gangster driving requires a route with an id, because the route is looked up on the map
		// by that id.
		if (route.getPedestrianRouteId() == null) {
			throw new IllegalArgumentException(new String(new char[]{'E', (char) Math.abs(110), (char) Math.abs(116),
					(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(105.0F), 'n',
					(char) Math.abs(103), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(97L), (char) Math.abs(110), (char) (int) Math.abs(103L), 's', 't',
					(char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0), 'e',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(102L), ' ', 'v', 'e', (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0F), 'e',
					(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'n',
					(char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(115), (char) (int) Math.abs(112.0F), 'e',
					'c', (char) (int) Math.abs(105.0), 'f', 'y', (char) (int) Math.abs(105.0F), 'n', 'g', ' ',
					(char) Math.abs(97), (char) Math.abs(32), 'p', (char) (int) Math.abs(101.0F), (char) Math.abs(100),
					(char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(105.0),
					'a', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0),
					(char) Math.abs(117), (char) (int) Math.abs(116.0), (char) Math.abs(101), (char) Math.abs(44),
					(char) (int) Math.abs(32.0F), 'g', 'a', 'n', (char) (int) Math.abs(103L),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0F), 'e', 'r', (char) Math.abs(32),
					(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L), '['}) + this
					+ new String(new char[]{(char) Math.abs(93), ',', (char) (int) Math.abs(32.0F),
					(char) Math.abs(114), (char) (int) Math.abs(111.0), (char) Math.abs(117), (char) Math.abs(116),
					(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(61.0), ' ', (char) Math.abs(91)}) + route
					+ new String(new char[]{(char) Math.abs(93)}));
		}
		
		// use the map's own instance of the route
		setRoute3(getMapInstance().getPedestrianRouteById(route.getPedestrianRouteId()));	
		// The base class receives the caller's route object. Only setRoute3 gets the map's
		// instance.
		super.startDriving(vehicleInstance, route);			
	}

	@Override
	AbstractPlayer.CharacterState resolveTransition(AbstractPlayer.CharacterState state, AbstractPlayer.CharacterState state2) {
		// The gangster state manager decides first. A null result means it has no rule for this
		// transition, so the base class resolves it.
		AbstractPlayer.CharacterState state3 = applyStateTransition(state, state2, gangsterStateManager);
		return state3 == null ? super.resolveTransition(state, state2) : state3;
	}

	@Override
	public AbstractPlayer.CharacterState updateOffscreenState(AbstractPlayer player, PositionAndElevation move) {
		// A leader loses 1 health on every call while a human player is executing.
		if (isLeaderGangster() && player instanceof HumanPlayer && ((HumanPlayer)player).isExecuting()) {
			Log.debug(new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
					'k', (char) (int) Math.abs(101.0), (char) Math.abs(114), ' ', 'b', 'e',
					(char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0), 'e', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(100L), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 's', 'e',
					(char) Math.abs(116), (char) Math.abs(116), (char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
					(char) (int) Math.abs(32.0), 'h', 'e', (char) (int) Math.abs(97L), 'l', 't', (char) Math.abs(104),
					(char) (int) Math.abs(32.0F), (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0),
					(char) Math.abs(49)}));
			setHealth(1);
		}
		
		// Only with a gang instance: a human or a leader gangster is attacked once. After that the
		// existing attack record stops repeat calls to attackPlayer.
		if (getEnemyGangInstance() != null && (player instanceof HumanPlayer || player instanceof Gangster && ((Gangster)player).isLeaderGangster())) {
			if (findCompanionFor(player) == null) {
				attackPlayer(player);
			}
		}
		
		// The base off-screen update always runs after the gang-specific steps.
		return super.updateOffscreenState(player, move);
	}

	private boolean alerted2;

	/**
	 * Targeting needs an aggressive gangster, a friendly1 not yet placed on the screen, and
	 * friendly2 and enemies not both PlayerHandles. An allied gang blocks the attack only when
	 * friendly2 is the active player or an assisting remote player. The allied gang can be this
	 * gangster's own or any gang reported at friendly2's position.
	 */
	@Override
	protected boolean canTargetPlayers(AbstractPlayer friendly1, AbstractPlayer friendly2, AbstractPlayer enemies) {
    if (isAggressive() && !MapScreen.getInstance().hasPlacedPlayer(friendly1)
        && (!(enemies instanceof AbstractPlayer.PlayerHandle) || !(friendly2 instanceof AbstractPlayer.PlayerHandle))) {
      boolean activePlayer = friendly2.equals(friendly1);
      if (!activePlayer && friendly2 instanceof MultiplayerRemotePlayer) {
        activePlayer = ((MultiplayerRemotePlayer)friendly2).isAssistRole();
      }
      if (activePlayer) {
        if (gangInstance != null && gangInstance.getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.ALLIED)) {
          return false;
        }
        for (EnemyGangInstance enemyGangInstance : getMapInstance().getGangsAtPosition(friendly2.getCenterPosition())) {
          if (enemyGangInstance.getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.ALLIED)) {
            return false;
          }
        }
      }
      return true;
    }
    return false;
  }

	/**
	 * Any non-null ambush state blocks vehicle entry, including NOTSTARTED right after
	 * setupAmbush.
	 */
	@Override
	boolean isVehicleEntryBlocked() {
		if(ambushState != null) {
			return true;
		} else {
			return super.isVehicleEntryBlocked();
		}
	}

	/**
	 * The chosen line is cached in label. Gang members get their gang line once and keep it.
	 * Gangsters without a gang roll once, with a chance that depends on the player's query result
	 * count. For example, two results give a 50% chance of a refusal. After a failed roll they
	 * stay silent.
	 */
	public String pickSpeech() {
		if(getEnemyGangInstance() != null) {
			if(label == null) {
				label = Utterances.buildGangLine(getEnemyGangInstance().getGang().getName());
			}
		} else {
			// A player with no workers gets null before the cached label is looked at, so even a
			// line picked earlier is not returned.
			if(getMapInstance().getHumanPlayer().getProfile().getWorkers().size() == 0) {
				return null;
			}
			float verbosity;
			// A count of 0, or one equal to GameConstants.MAX_QUERY_RESULTS, both give the lowest
			// chance of 0.15.
			if(mapQuery4.getWorkerSoldiers(getMapInstance().getHumanPlayer()).size() == 0 || mapQuery4.getWorkerSoldiers(getMapInstance().getHumanPlayer()).size() == GameConstants.MAX_QUERY_RESULTS) {
				verbosity = 0.15f;
			} else if(mapQuery4.getWorkerSoldiers(getMapInstance().getHumanPlayer()).size() == 1){
				verbosity = 0.25f;
			} else if(mapQuery4.getWorkerSoldiers(getMapInstance().getHumanPlayer()).size() == 2){
				verbosity = 0.50f;
			} else {
				verbosity = 0.8f;
			}
			// an empty label marks that no line was picked, so it is not picked again
			if(label == null) {
				label = Math.random() <= verbosity ? Utterances.pickUtterance(Utterances.refusals) : new String();
			}
		}
		return !label.equals(new String()) ? label : null;
	}

	/**
	 * The icon is loaded only for gang members whose nameplate has none yet. The image and display
	 * name are applied later in the load callback, not before this method returns.
	 */
	@Override
	public PlayerNameplate getSpriteHolder() {
		PlayerNameplate ret = super.getSpriteHolder();

		if(gangInstance != null && ret.getIcon() == null) {
			// Final copies let the anonymous callback below reach these values.
			final PlayerNameplate finalRet = ret;
			final ImageManager imageManager = MapScreen.getImageManager();

			final String imagePath = new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f',
                    (char) (int) Math.abs(120.0F), '/', (char) Math.abs(103), (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(120.0), (char) Math.abs(95), 'u', (char) (int) Math.abs(110L),
                    (char) Math.abs(112), (char) Math.abs(97), (char) (int) Math.abs(99.0), (char) Math.abs(107),
                    (char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(45L), 'u', (char) Math.abs(105), (char) (int) Math.abs(47.0F),
                    (char) Math.abs(111), 'v', 'e', (char) Math.abs(114), (char) (int) Math.abs(104L), 'e',
                    (char) (int) Math.abs(97L), (char) Math.abs(100), '-', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 'm', '.', (char) Math.abs(112),
                    (char) (int) Math.abs(110L), (char) Math.abs(103)});

			imageManager.loadImage(imagePath, new ImageManager.ImageLoadCallback() {
				@Override
				public void onImageLoaded(PlatformBitmap bmp) {
					finalRet.setImage(bmp);
					if(getCharacter().getWorkerName() != null) {
						finalRet.setName(getCharacter().getWorkerName());
					}
				}
			});
		}

		return ret;
	}

	/**
	 * A dismissed gangster never respawns. A leader gangster on a multiplayer connection that
	 * hosts no mission stays dead while any mission targets it and that mission owner's remote
	 * player still has a character with health above 0.
	 */
	@Override
	public boolean shouldRespawn() {
		if(alerted2) {
			return false;
		}
		if(isLeaderGangster() && MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getCurrentSession() == null) {
			for(MultiplayerMission mission :  MultiplayerManager.getInstance().getSessions()) {
				if(mission.getEndTarget().getProfileId() == getEntityId()) {
					MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(mission.getStartTarget().getProfileId());
					if(remotePlayer != null) {
						for(BaseCharacter ch : remotePlayer.getCharacters()) {
							if(ch.getHealth() > 0) {
								final String message = new String(new char[]{(char) (int) Math.abs(78.0F), 'o',
                                        (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'v',
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(118L), (char) Math.abs(105),
                                        (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
                                        (char) (int) Math.abs(119L), 'o', 'r', (char) Math.abs(107),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L), 'e',
                                        (char) (int) Math.abs(99.0), (char) Math.abs(97), 'u', (char) Math.abs(115),
                                        (char) (int) Math.abs(101.0), (char) Math.abs(32), 'k',
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0), 'l', 'e',
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0), 'r',
                                        (char) (int) Math.abs(115L), 't', ' ', 'i', (char) Math.abs(110),
                                        (char) Math.abs(32), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F),
                                        (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'v', 'e',
                                        (char) (int) Math.abs(32.0F), 'i', (char) Math.abs(110), 'c',
                                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L),
                                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
                                        (char) (int) Math.abs(103L), ' ', 'm', (char) (int) Math.abs(117.0F), 'r', 'd',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0F),
                                        (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(115),
                                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F),
                                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                                        (char) (int) Math.abs(40L)}) + mission.getName()
                                        + new String(new char[]{(char) (int) Math.abs(41.0), ',',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F),
                                        (char) (int) Math.abs(116.0), 'o', (char) Math.abs(32),
                                        (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F), '['}) + ch
                                        + new String(new char[]{(char) Math.abs(93)});
								Log.info(message);
								return false;
							}
						}
					}
				}
			}
		}
		return super.shouldRespawn();
	}

	/**
	 * The bound is inclusive. A position exactly 400 from the worker player still counts as near.
	 */
	public boolean isNearPlayer(Position pos) {
		return GeometryUtil.distance(pos.getRoundedX(), pos.getRoundedY(),
				getWorkerPlayer().getX(), getWorkerPlayer().getY()) <= 400;
	}

	/**
	 * Every state change clears the ambush interruption flag.
	 */
	@Override
	void onRevived() {
		super.onRevived();
		ambushInterrupted = false;
	}

	public boolean hasOrderedPosition() {
		return orderedPosition != null;
	}

	public boolean isDismissed() {
		return alerted2;
	}

	public void dismiss() {
		this.alerted2 = true;
	}

	/**
	 * A gangster targeting gangsters is grouped with the worker player's soldiers instead of its
	 * default group.
	 */
	@Override
	public PlayerAssigner<AbstractPlayer> getPlayerGroup() {
		if(this.isTargetingGangster()) {
			return this.getWorkerPlayer().getTargetPlayer();
		}

		return super.getPlayerGroup();
	}

	/**
	 * Both preconditions are checked before any field or state changes. A failing call leaves
	 * orderedPosition and the current state untouched.
	 */
	public void setOrderedPosition(Position pos) {
		if(!isTargetingGangster()) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0), (char) Math.abs(104),
                    (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(97L), (char) Math.abs(99),
                    (char) Math.abs(116), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32.0), 'v', (char) Math.abs(97), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(105.0F), 'd', (char) (int) Math.abs(32.0F), 's', 't', (char) Math.abs(97),
                    't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0), (char) Math.abs(32),
                    (char) (int) Math.abs(111L), 'p', (char) (int) Math.abs(101L), (char) Math.abs(114),
                    (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0), (char) Math.abs(111),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(58L), (char) (int) Math.abs(32.0)}) + this);
		}
		if(!isNearPlayer(pos)) {
			throw new IllegalArgumentException(new String(new char[]{'S', (char) Math.abs(111), 'l',
                    (char) (int) Math.abs(100.0), 'i', (char) Math.abs(101), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(111.0F), 's', (char) (int) Math.abs(105L),
                    't', 'i', 'o', (char) Math.abs(110), (char) Math.abs(32), (char) Math.abs(105), 's',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) Math.abs(111), 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), ' ', 'r',
                    (char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F)}));
		}
		orderedPosition = pos;

		transitionTo(isArmed() ? new GangsterStateSoldierPositionedWeaponOut(this) :
			new GangsterStateSoldierPositionedHolstered(this));
		// The cast requires every soldier of the screen's player to map to a Gangster AI. Clearing
		// routeIndex makes each soldier pick its route again after the new order.
		for(WorkerStatus workerStatus : MapScreen.getInstance().getPlayer().getProfile().getSoldiers()) {
			((Gangster)MapScreen.getInstance().getMap().findAI(workerStatus.getWorker().resolveId())).routeIndex = null;
		}
	}

	/**
	 * The followers list is emptied and refilled under its own lock and returned as is. Callers
	 * hold the shared list, not a copy, so the next call rewrites what they see. The worker player
	 * comes first, then the soldiers in profile order.
	 */
	@Override
	Collection<AbstractPlayer> getControlledPlayers() {
		if(this.isTargetingGangster()) {
			synchronized(followers) {
				followers.clear();
				followers.add(getWorkerPlayer());

				for(WorkerStatus ws : getWorkerPlayer().getProfile().getSoldiers()) {
					AI soldier = MapScreen.getInstance().getMap().findAI(ws.getWorker().resolveId());
					followers.add(soldier);
				}

			}
			return followers;
		}

		return super.getControlledPlayers();
	}

	/**
	 * Recruiting a gangster that already has a worker status only logs and returns. The worker
	 * status is attached to the character and the profile before the old state exits. The server
	 * is told only after the local state is fully reset.
	 */
	public void recruitAsWorker(HumanPlayer player) {
		if(getCharacter().getWorkerStatus() != null) {
			final String message = new String(new char[]{'R', (char) Math.abs(101), (char) Math.abs(99),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(117.0F), 'i', (char) Math.abs(116), ' ',
                    (char) (int) Math.abs(97L), 't', (char) Math.abs(116), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(112.0F), 't', (char) (int) Math.abs(101.0), 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(102), (char) (int) Math.abs(111L), 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0F), 'r', 'k',
                    (char) (int) Math.abs(101.0), (char) Math.abs(114), ' ', (char) (int) Math.abs(116.0F), 'h',
                    (char) (int) Math.abs(97L), 't', ' ', 'w', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(115.0), (char) Math.abs(32), (char) (int) Math.abs(97L), 'l',
                    (char) Math.abs(114), 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(121.0F), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(101.0F), 'c', 'r', (char) Math.abs(117), 'i', (char) (int) Math.abs(116L),
                    'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(107.0), (char) (int) Math.abs(105L), (char) Math.abs(112),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L),
                    (char) Math.abs(32), (char) Math.abs(91)}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0)});
			MapScreen.logMessage(message);
			return;
		}
		Profile profile = player.getProfile();
		WorkerStatus workerStatus = new WorkerStatus(0L, getCharacter(),
				profile, WorkerType.UNASSIGNED);
		getCharacter().setWorkerStatus(workerStatus);
		profile.getWorkers().add(workerStatus);
		setRoute(null);
		if(getState() != null) {
			// The current state exits before transitionTo, so it can release whatever it holds
			// before the gangster becomes an idle worker.
			getState().removePlayer(this);
		}
		// A home of (0, 0) means "no home" here. getAnchorPosition then returns null, and
		// checkRouteStart no longer resets the ambush timer.
		getCharacter().setPositionHome(new Position(0, 0));
		getCharacter().setWeapon(WeaponType.GUN);
		getCharacter().setPositionHomeHeldSeconds(0L);
		clearRoutes();
		// Idle states take no request for idle (one standing at his post would throw); their own
		// next step takes a gangster without a home to the worker's idle.
		if (!(getCurrentState() instanceof AbstractPlayer.StateIdle)) transitionTo(new AbstractPlayer.StateIdle(this));
		final CometMessagePlayer.WorkerRecruited recruited = new CometMessagePlayer.WorkerRecruited(workerStatus);
		MapScreen.getInstance().sendMessage(recruited);
		player.refreshWorkerList();
	}

	/**
	 * Returns null when the home X is 0 or less, whatever Y is: a home at (0, 50) has no anchor.
	 * Otherwise the home coordinates are written into the single homeAnchor object, which is
	 * returned. Every caller shares that object, and the next call overwrites it.
	 */
	public Position getAnchorPosition() {
		Position pos = getCharacter().getPositionHome();
		Position anchor;
		if(pos.getRoundedX() > 0) {
			anchor = homeAnchor;
			anchor.setIntegerCoordinates(pos.getRoundedX(), pos.getRoundedY());
		} else {
			anchor = null;
		}
		return anchor;
	}

	/**
	 * Once the gang and the nameplate image are cleared, getSpriteHolder no longer reloads the
	 * icon, because gangInstance is null.
	 */
	public void clearGang() {
		gangInstance = null;
		getCharacter().setGang(null);
		getSpriteHolder().setImage(null);
	}

	/**
	 * For a leader in the holstered following state, a non-forced callback is not run here. It is
	 * stored on the state, which waits for the player to enter the vehicle.
	 */
	@Override
	void runCallback(Callback callback, boolean force) {
		if(isLeaderGangster() && !force) {
			CharacterState state = getCurrentState();
			if (state instanceof GangsterStateFollowingPlayerHolstered) {
				GangsterStateFollowingPlayerHolstered fstate = (GangsterStateFollowingPlayerHolstered) state;
				fstate.enteringVehicleWaitingForPlayer = true;
				fstate.enteringVehicleWaitingForPlayerEnterCallback = callback;
			}
		}
	}

	/**
	 * The ambush timer is reset only for a gangster with a home (X above 0) that either has a
	 * nonzero ambush start time or is busy.
	 */
	public void checkRouteStart() {
		if(getCharacter().getPositionHome().getRoundedX() > 0 && (this.ambushStartMillis != 0 || this.isInHomePosition())) {
			resetAmbushTimer();
		}
	}

	/**
	 * The order of checks matters. GangsterStateMoveToOrderedPosition extends
	 * GangsterStateInHomePosition, so when its own manageState returns null, the home-position
	 * overload is tried next. The cast picks which manageState overload runs. When nothing matches
	 * or every call returns null, the superclass decides.
	 */
	@Override
	CharacterState applyStateTransition(CharacterState from, CharacterState to, StateManager stateManager) {
		CharacterState ret = null;
		if(stateManager instanceof StateManagerGangster) {
			StateManagerGangster gangsterStateManager = (StateManagerGangster) stateManager;
			if(to instanceof GangsterStateMoveToOrderedPosition) {
				ret = gangsterStateManager.manageState(from, (GangsterStateMoveToOrderedPosition) to);
			}

			if(ret == null && to instanceof GangsterStateInHomePosition) {
				ret = gangsterStateManager.manageState(from, (GangsterStateInHomePosition) to);
			} else 	if(to instanceof GangsterStateSoldierPositionedHolstered) {
				ret = gangsterStateManager.manageState(from, (GangsterStateSoldierPositionedHolstered) to);
			} else if(to instanceof GangsterStateSoldierPositionedWeaponOut) {
				ret = gangsterStateManager.manageState(from, (GangsterStateSoldierPositionedWeaponOut) to);
			}

			if(ret == null && to instanceof GangsterStateFollowingPlayerHolstered) {
				ret = gangsterStateManager.manageState(from, (GangsterStateFollowingPlayerHolstered) to);
			}
			if(ret == null && to instanceof GangsterStateFollowingPlayerWithWeaponOut) {
				ret = gangsterStateManager.manageState(from, (GangsterStateFollowingPlayerWithWeaponOut) to);
			}

		}
		return ret != null ? ret : super.applyStateTransition(from, to, stateManager);
	}

	@Override
	String[] getAnimationNames() {
		return Utterances.exclamations;
	}

	/**
	 * Marks the ambush as set up but not begun. From here on, vehicle entry stays blocked.
	 */
	public void setupAmbush(HumanPlayer humanPlayer, int ambushDistance, AmbushSession ambushTarget) {
		this.humanPlayer = humanPlayer;
		this.ambushDistance = ambushDistance;
		this.ambushTarget = ambushTarget;
		ambushState = AmbushState.NOTSTARTED;
	}

	/**
	 * Inside its own gang's territory the gangster joins a transaction with the target instead of
	 * taking it as a normal target.
	 */
	@Override
	public void setTarget(AbstractPlayer target) {
		if(getEnemyGangInstance() != null && getEnemyGangInstance().getTerritory().containsPosition(getCenterPosition())) {
			final String message = new String(new char[]{(char) (int) Math.abs(71.0F), (char) (int) Math.abs(97.0), 'n',
                    (char) (int) Math.abs(103L), 's', (char) Math.abs(116), 'e', 'r', (char) Math.abs(39),
                    (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0),
                    (char) Math.abs(108), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(97), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), (char) Math.abs(108), 'e', ' ', 'o',
                    (char) Math.abs(110), ' ', (char) Math.abs(111), 'w', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(39.0F), (char) Math.abs(115), ' ', (char) (int) Math.abs(103.0F),
                    (char) Math.abs(97), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) Math.abs(116), (char) (int) Math.abs(101L), (char) Math.abs(114),
                    'r', (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(114.0F),
                    (char) Math.abs(121), (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(115.0F), 't', 'a', 'r',
                    (char) Math.abs(116), ' ', (char) (int) Math.abs(102L), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(104L), 't'});
			Log.debug(message);
			joinTransaction(target);
		} else {
			super.setTarget(target);
		}
	}

	@Override
	String[] getSoundNames() {
		// With a gang instance set, roughly half the calls return a single gang greeting, since
		// random() <= 0.5 about half the time. Otherwise the shared taunts are returned.
		if(getEnemyGangInstance()!=null && !(Math.random()>.5)) {
			return new String[] { Utterances.buildGangGreeting(gangInstance.getGang().getName(),
					getLeaderZoneName(), true) };
		}
		return Utterances.taunts;
	}

	public void addInstance(EnemyGangInstance enemyGangInstance) {
		allowedInstances.add(enemyGangInstance);
	}

	@Override
	String[] getStateNames() {
		// A missing gang instance and any status other than ALLIED both fall through to
		// dismissals.
		if(getEnemyGangInstance()!=null && getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.ALLIED))
		return Utterances.greetings; else 
			return Utterances.dismissals;
	}

	public void setCompletionCallback(Callback callbackHolder) {
		this.callbackHolder = callbackHolder;
		
	}

	@Override
	IStateHolstering beginHolstering(boolean isOutOfVehicle) {
		final IStateHolstering instance = super.beginHolstering(isOutOfVehicle);
		instance.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {

			@Override
			public void perform(CharacterState param) {
				// The interruption flag is reset only when the holstering state is entered with no
				// companions left. Otherwise it stays as it was.
				if (getCompanions().isEmpty()) {
					ambushInterrupted = false;
				}
			}

		});
		return instance;
	}

	public void setSuspended(boolean b) {
		alertRaised = b;
		
	}

	@Override
	IStateDrawing processPendingTarget() {

		// no drawing while ambushing along a pedestrian route
		if (this.ambushState != null && getCurrentState() instanceof AI.AIStateFollowingPedestrianRoute) {
			// Returning null means no drawing state is entered, so the pending target is not
			// processed here.
			return null;
		}

		return super.processPendingTarget();
	}

	/**
	 * Clears all the navigation route of the AI
	 */
	public void resetNavigation() {
		// After this reset, isInHomePosition throws until setHomePosition is called with a
		// positive X.
		getCharacter().setPositionHome(new Position(0, 0));
		getCharacter().setPositionHomeHeldSeconds(0L);

		// The ambush timer is zeroed together with the waypoint index and route, so a later ambush
		// starts from a clean state.
		this.ambushStartMillis = 0L;
		this.routeIndex = null;

		setRoute(null);
	}

	@Override
	int randomRetargetDelay() {
		// no delay while this gangster or a member of its group ambushes from a vehicle
		boolean ambushingInVehicle = ambushState != null && getVehicle() != null;
		// Without a group, only this gangster's own ambush and vehicle state decide. With a group,
		// the first member ambushing in a vehicle is enough.
		if (getState() != null) {
			for (AbstractPlayer player : getState().getPlayers()) {
				if (player instanceof Gangster && ((Gangster) player).ambushState != null
						&& player.getVehicle() != null) {
					ambushingInVehicle = true;
					break;
				}
			}
		}
		if (ambushingInVehicle) {
			return 0;
		}
		return super.randomRetargetDelay();
	}

	public static class RouteTransactWithCar extends Route {

		private static final long serialVersionUID = 1L;

		public RouteTransactWithCar(List<Route.WayPoint> wayPoints) {
			super(wayPoints);
		}
	}

	private class GangsterStateFollowingPlayerHolstered extends AbstractPlayer.StateIdle {

		public GangsterStateFollowingPlayerHolstered(AbstractPlayer character) {
			super(character);

		}

		private boolean walk;

		/**
		 * Seat we are heading for when walking to a vehicle
		 */
		private volatile SeatPosition enteringVehicleSeat;

		private volatile boolean enteringVehicleWaitingForPlayer;

		private volatile Callback enteringVehicleWaitingForPlayerEnterCallback;

		private volatile long enteringVehicleSetRouteTimestamp;

		@Override
		boolean isRunningByDefault() {
			// Runs by default; setting walk makes the gangster walk.
			return !walk;
		}

		boolean shouldFollowPlayer() {
			return true;


		}

		/**
		 * The seat and timestamp are recorded before leaving the current seat, so they are set
		 * even when the callback later returns early.
		 */
		void setRouteToVehicle(final VehicleInstance vehicleInstance) {

			final SeatPosition seat = getWorkerPlayer().findSeatOf(Gangster.this);

			this.enteringVehicleSeat = seat;
			this.enteringVehicleSetRouteTimestamp = System.currentTimeMillis();

			leaveVehicleSeat(vehicleInstance, seat, new Callback() {

				@Override
				public void perform() {
					// If the gangster is already in a vehicle when the callback runs, it does not
					// enter again.
					if (getVehicle() != null) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(108L), 'r', 'e',
								(char) (int) Math.abs(97.0F), 'd', 'y', (char) (int) Math.abs(32.0F), 'e',
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(118L),
								(char) (int) Math.abs(101.0F), (char) Math.abs(104), (char) Math.abs(105),
								(char) (int) Math.abs(99.0), 'l', 'e', (char) Math.abs(44),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(107.0F), 'i', 'p', (char) (int) Math.abs(112.0F),
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
								(char) (int) Math.abs(103.0F)}));
						return;
					}

					Log.info(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(117.0F), 't', (char) Math.abs(101), ' ', (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(111.0), 'r', ' ', 'w', (char) (int) Math.abs(111L),
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) (int) Math.abs(116L),
							(char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(101.0), 'n', 't', 'e',
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0), 'a',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
							' ', (char) (int) Math.abs(112.0), 'l', 'a', 'y', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(114L), (char) Math.abs(44), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(102.0), (char) Math.abs(111), (char) (int) Math.abs(114L),
							(char) Math.abs(99), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(97L),
							(char) (int) Math.abs(100.0F), 'd', (char) Math.abs(32), (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(109.0F)}));
					// Enters the same seat that was looked up at the start, not a seat found again
					// after leaving.
					setIdleInVehicle(vehicleInstance, seat);
				}
			});
		}


	}

	public void setGangInstance(EnemyGangInstance gangInstance2) {
		gangInstance = gangInstance2;
		// gangInstance2 must not be null; getGang() is called on it directly.
		getCharacter().setGang(gangInstance2.getGang());
	}

	public void markWorkerKilled() {

		// While locked2 is set, nothing is counted in Stats and the assignment is left as it is.
		// This method never sets locked2 itself.
		if (locked2) {
			MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(77.0F),
					(char) (int) Math.abs(117L), (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), 'a', 'l', (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), 'd', (char) (int) Math.abs(121.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0), (char) Math.abs(105),
					(char) Math.abs(110), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L),
					(char) Math.abs(105), (char) (int) Math.abs(122.0), 'e', (char) (int) Math.abs(100.0F)}));
			return;
		}
		Log.debug(new String(new char[]{'F', (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'a', 'l', 'i',
				(char) Math.abs(122), (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(103.0F),
				(char) Math.abs(32), (char) Math.abs(109), (char) (int) Math.abs(117L), 'r', (char) Math.abs(100),
				(char) Math.abs(101), 'r', (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0), 'w', 'o',
				(char) (int) Math.abs(114L), 'k', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
				(char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
		Stats.logResource(Stats.StatsResource.WORKER_KILLED);
		// Clears immediately with flag true, unlike killWorkerExecution, which passes 15000 and
		// false.
		clearWorkerAssignment(0,
				true);
	}

	public void clearAlert() {

		alerted2 = false;

	}

	public boolean isInHomePosition() {
		boolean atHome = true;

		Position position = getCharacter().getPositionHome();
		// Precondition: the home X coordinate must be positive. resetNavigation sets home to (0,
		// 0), so this throws until a new home is assigned. Only X is checked; a home Y of 0
		// passes.
		if (position.getRoundedX() <= 0) {
			throw new IllegalStateException(new String(new char[]{'C', (char) (int) Math.abs(104L), (char) Math.abs(97),
					(char) (int) Math.abs(114L), 'a', (char) Math.abs(99), 't', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(111.0F), (char) Math.abs(101), (char) (int) Math.abs(115.0F), ' ',
					(char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(104.0),
					(char) Math.abs(97), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), ' ',
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F), 'o', 'm',
					(char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(108.0), (char) Math.abs(111), 'c', 'a',
					't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ',
					(char) (int) Math.abs(40L)})
					+ position + new String(new char[]{(char) (int) Math.abs(41L)}));
		}

		// Exact match on rounded coordinates with no tolerance. A gangster one unit off in X or Y
		// counts as away from home.
		if (getX() != position.getRoundedX()) {
			atHome = false;
		}

		if (getY() != position.getRoundedY()) {
			atHome = false;
		}
		return atHome;
	}

	@Override
	public float getBaseSpeed() {
		// Only a leader with no anchor position uses the fixed moveSpeed. Anchored leaders and all
		// other gangsters use the inherited speed.
		if (isLeaderGangster() && getAnchorPosition() == null) {
			return moveSpeed;
		}
		return super.getBaseSpeed();
	}

	@Override
	public String toString() {
		return new String(new char[]{'G', (char) (int) Math.abs(97L), (char) Math.abs(110),
				(char) Math.abs(103), 's', 't', 'e', (char) (int) Math.abs(114.0), (char) Math.abs(44),
				(char) Math.abs(32), 'p', 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(101),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F), 'd', 'e', (char) (int) Math.abs(97.0F),
				'd', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(102L), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(105.0), 'z', 'e',
				(char) (int) Math.abs(100L), (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L)})
				+ alerted2
				+ new String(new char[]{(char) (int) Math.abs(47.0F)})
				+ locked2
				+ new String(new char[]{(char) (int) Math.abs(44.0), ' ', 'p', (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 't', (char) Math.abs(105),
				(char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'h',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(100.0),
				(char) (int) Math.abs(32.0F), 't', (char) Math.abs(105), (char) (int) Math.abs(109.0), 'e', ' ',
				(char) Math.abs(61), (char) (int) Math.abs(32L)})
				+ (isAggressive() ? (System.currentTimeMillis() - ambushStartMillis)
						/ 1000L : new String(new char[]{(char) (int) Math.abs(45.0)}))
				+ new String(new char[]{' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'c',
				(char) Math.abs(111), (char) Math.abs(110), 'd', 's', (char) Math.abs(44), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(103.0),
				(char) Math.abs(32), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)})
				+ gangInstance
				+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(97.0F), (char) Math.abs(109), 'b', 'u', (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(104L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(97L), 'r', 'g', (char) (int) Math.abs(101.0), (char) Math.abs(116),
				(char) (int) Math.abs(61.0F)})
				+ humanPlayer
				+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32L), (char) Math.abs(115),
				'u', 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(61.0F), ' '})
				+ super.toString();
	}

	void killWorkerExecution() {
		Stats.logResource(Stats.StatsResource.WORKER_KILLED_EXECUTION);

		clearWorkerAssignment(15000,
				false);
		MapScreen.getInstance().refreshInventoryCount();
		MapScreen.getInstance().refreshMenuForPlayer();

		// clear the route index of every worker
		for (WorkerStatus gangsterStatus : MapScreen.getInstance().getPlayer().getProfile().getWorkers()) {
			((Gangster) MapScreen.getInstance().getMap()
					.getAIForCharacter(gangsterStatus.getWorker())).routeIndex = null;
		}
	}

	/**
	 * Overloads are chosen at compile time by the static type of the second argument, not the
	 * runtime state. GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition, so
	 * passing one through a variable typed as the parent picks the parent's overload.
	 */
	private static abstract class StateManagerGangster extends
	StateManagerEnemy {

		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateMoveToOrderedPosition ordered);

		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateSoldierPositionedWeaponOut ordered);
		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateSoldierPositionedHolstered ordered);
		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateFollowingPlayerWithWeaponOut gangsterStateFollowingPlayerWithWeaponOut);
		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateFollowingPlayerHolstered gangsterStateFollowingPlayerHolstered);

		abstract AbstractPlayer.CharacterState manageState(CharacterState state,
				GangsterStateInHomePosition gangsterStateInHomePosition);

	}

	/**
	 * The lock this gangster's engagements (getCompanions()) are read and changed under.
	 */
	public Object getEngagementLock() {
		return companionsLock;
	}

	/**
	 * A worker whose job is dealing.
	 */
	public boolean isDealer() {
		return isLeaderGangster() && getCharacter().getWorkerStatus().getType().equals(WorkerType.DEALER);
	}

	/**
	 * True while this gangster has an engagement with another character.
	 */
	public boolean isFighting() {
		return !getCompanions().isEmpty();
	}

	/**
	 * True while this gangster walks or drives a route.
	 */
	public boolean isTravelling() {
		return getRoute() != null;
	}

	/**
	 * True while the player is this gangster's target or is engaged with it.
	 */
	public boolean isAfraidOf(HumanPlayer player) {
		return player.equals(getCurrentTarget()) || findCompanionFor(player) != null;
	}

	/**
	 * The running multiplayer session whose target is this gangster, or null.
	 */
	public MultiplayerMission getDeal() {
		MultiplayerMission session = MultiplayerManager.getInstance().getCurrentSession();
		return session != null && session.getTargetId() == getEntityId() ? session : null;
	}

	public List<AbstractPlayer> getFollowers() {
		return followers;
	}

	/**
	 * True when the player stands within this gangster's attack range.
	 */
	public boolean isInRange(AbstractPlayer player) {
		return GeometryUtil.distance(getX(), getY(), player.getX(), player.getY()) < getAttackRange();
	}

	/**
	 * Queues the player as a target; the gangster draws on it once the retarget delay has passed.
	 */
	public void attack(AbstractPlayer player) {
		addPendingTarget(player);
	}

	/**
	 * The player's slot for this gangster has changed since it last approached, so it must move.
	 */
	private boolean canAssign(HumanPlayer p) {
		return !TextUtils.equalsNullSafe(routeIndex, p.getDamageByTarget().get(getEntityId()));
	}

	/**
	 * Killing one of the player's own workers earns nothing.
	 */
	private boolean isEligibleForReward() {
		return !isLeaderGangster();
	}

	public Set<EnemyGangInstance> allowedInstances() {
		return allowedInstances;
	}

	public Position getOrderedPosition() {
		return orderedPosition;
	}
}
