package privabex.engine.client.player;

import java.util.List;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;

public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {


	private Throttle actionThrottle = new Throttle(1500);

	private HumanPlayer humanPlayer;
	private float moveSpeed = 4.2652326F;

	private EnemyGangInstance gangInstance;

	private long ambushStartMillis;

	/**
	 * The checks in this class treat any non-null value, including NOTSTARTED, as an ambush in
	 * progress. Only null means no ambush.
	 */
	private volatile AmbushState ambushState;
	private Throttle callThrottle;
	private boolean ambushInterrupted;
	private boolean alertRaised;
	private Set<EnemyGangInstance> allowedInstances;
	private Callback callbackHolder;
	private String[] messages;
	private Integer routeIndex;

	private boolean alerted2;

	private boolean locked2;

	@Override
	String[] getSoundNames() {
		// With a gang instance set, roughly half the calls return a single gang greeting, since
		// random() <= 0.5 about half the time. Otherwise the shared taunts are returned.
		if(getEnemyGangInstance()!=null && !(Math.random()>.5)) {
			return new String[] { Utterances.buildGangGreeting(gangInstance.getGang().getName(),
					buildLabelText(), true) };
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



	private static class HomingRoute extends Route {

		private static final long serialVersionUID = 1L;

		public HomingRoute(List<Route.WayPoint> wayPoints) {
			super(wayPoints);
			// Homing routes are followed straight through obstacles. AmbushRoute and
			// RouteTransactWithCar keep the default obstacle handling.
			setIgnoreObstacles(true);
		}

	}

	static class AmbushRoute extends Route {

		private static final long serialVersionUID = 1L;

		public AmbushRoute(List<Route.WayPoint> wayPoints) {
			super(wayPoints);
		}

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
		getCharacter().setHomePosition(new Position(0, 0));
		getCharacter().setTimestamp(0L);

		// The ambush timer is zeroed together with the waypoint index and route, so a later ambush
		// starts from a clean state.
		this.ambushStartMillis = 0L;
		getCharacter().setWaypointIndex(0);

		setRoute2(null);
	}

	@Override
	int getReactionDelay() {
		// no delay while this gangster or a member of its group ambushes from a vehicle
		boolean ambushingInVehicle = ambushState != null && getVehicle2() != null;
		// Without a group, only this gangster's own ambush and vehicle state decide. With a group,
		// the first member ambushing in a vehicle is enough.
		if (getGroup() != null) {
			for (AbstractPlayer player : getGroup().getMembers()) {
				if (player instanceof Gangster && ((Gangster) player).ambushState != null
						&& player.getVehicle2() != null) {
					ambushingInVehicle = true;
					break;
				}
			}
		}
		if (ambushingInVehicle) {
			return 0;
		}
		return super.getReactionDelay();
	}

	public enum AmbushState {
		NOTSTARTED,

		STARTED,

		ABORTED,

		FAILED,

		SUCCESSFUL
	}


	private class GangsterStateInHomePosition extends AbstractPlayer.StateIdle implements
			AbstractPlayer.StateHasIdleAnimation {

		public GangsterStateInHomePosition(AbstractPlayer character) {
			super(character);

		}


		@Override
		boolean isRunningByDefault() {
			// if we are following a transact route, return true
			if (getRoute4() instanceof RouteTransactWithCar) {
				return true;
			}

			return super.isRunningByDefault();
		}

	}

	private class GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition {

		public GangsterStateMoveToOrderedPosition(
				AbstractPlayer character) {
			super(character);

		}

		@Override
		boolean isRunningByDefault() {
			// Moving to an ordered position always runs, whatever the route.
			return true;
		}

	}

	private static class GangsterStateFollowingPlayerWithWeaponOut extends AbstractPlayer.StateIdleWithWeaponNoVehicle {

		public GangsterStateFollowingPlayerWithWeaponOut(AbstractPlayer character) {
			super(character);
		}

		boolean shouldFollowPlayer() {
			return true;
		}


	}

	private static class GangsterStateSoldierPositionedWeaponOut extends GangsterStateFollowingPlayerWithWeaponOut {

		public GangsterStateSoldierPositionedWeaponOut(AbstractPlayer character) {
			super(character);
		}

		@Override
		boolean isRunningByDefault() {
			return true;
		}

		/**
		 * Positioned soldiers hold their spot instead of following the player, and they always
		 * run.
		 */
		@Override
		boolean shouldFollowPlayer() {
			return false;
		}

	}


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
					if (getVehicle2() != null) {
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
					enterVehicle(vehicleInstance, seat);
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

		Position position = getCharacter().getHomePosition();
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
		MapScreen.getInstance().refreshIngameMenu();

		// clear the route index of every worker
		for (WorkerStatus gangsterStatus : MapScreen.getInstance().getPlayer().getProfile().getWorkerStatuses()) {
			((Gangster) MapScreen.getInstance().getMap()
					.findPlayer(gangsterStatus.getWorker())).routeIndex = null;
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

}
