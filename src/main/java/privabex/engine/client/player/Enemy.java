package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

public abstract class Enemy extends AI implements AI.StateHolder {

	private volatile int cooldownTimer;
	private Position lastPosition2;
	private volatile int decisionTicks;
	private CometMessagePlayer.PlayerInfoProvider cometListener;
	private Throttle routeCheckThrottle = new Throttle(10000);
	private static Object lock2 = new Object();
	private long creationTime;
	private boolean alerted;

	/**
	 * Idle state that carries an idle animation; StateManagerEnemy gives it its own handler.
	 */
	static class EnemyStateIdleAnimationPlaying extends AbstractPlayer.StateIdle implements AbstractPlayer.StateHasIdleAnimation {
		public EnemyStateIdleAnimationPlaying(AbstractPlayer character) {
			super(character);
		}
	}

	abstract static class StateManagerEnemy extends AI.StateManagerAI {
		abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s,
				EnemyStateIdleAnimationPlaying sita);
	}

	// Player faced while armed.
	private volatile AbstractPlayer target;
	private volatile int burstCount;
	private volatile int attackDelay;
	private volatile int aimTicks;
	private volatile int dodgeCooldown;
	private Throttle scanThrottle = new Throttle(2000);
	private Throttle groupPaceThrottle = new Throttle(2000);

	private volatile int alertLevel;
	private Throttle approachThrottle = new Throttle(5000);
	private Throttle panicThrottle = new Throttle(4000);
	private volatile int cooldownEnd2;
	private Map<Long, Integer> attackCountsById = new HashMap<Long, Integer>();
	private Map<AbstractPlayer, Long> lastSeenTimes;
	private Route lastPanicRoute;
	private Route mainRoute;

	static class ChaseRoute extends Route {
		private static final long serialVersionUID = 1L;
		private long started;
		private AbstractPlayer target;
		/**
		 * Leaves target null and started at 0; only the two-argument constructor sets them.
		 */
		@Deprecated
		private ChaseRoute() {
		}
		public ChaseRoute(AbstractPlayer target, List<WayPoint> waypoints) {
			super(waypoints);
			this.target = target;
			// Creation time, used to keep a chase route at least one second before it can be
			// dropped for a dead target.
			started = System.currentTimeMillis();
		}

		@Override
		public boolean isRouteClosed() {
			return true;
		}
	}

	/**
	 * Constructor is private but reachable from Enemy, since nested-class access is shared with
	 * the enclosing class.
	 */
	static class Chase {
		private Chase(AbstractPlayer p, long dueTime) {
			player = p;
			this.dueTime = dueTime;
		}
		AbstractPlayer player;
		boolean active;
		long dueTime;
		boolean engaged;
	}

	Throttle waypointThrottle = new Throttle(1000);

	/**
	 * Null entries are reported through reportError and not stored. add returns false instead of
	 * throwing, so the caller goes on.
	 */
	List<AbstractPlayer> enemies = new ArrayList<AbstractPlayer>() {
		@Override
		public boolean add(AbstractPlayer e) {
			if (e == null) {
				PrivabexEngineCoreLoader.reportError(new RuntimeException("null being added to enemies list"));
				return false;
			}
			return super.add(e);
		}
	};

	private Map<AbstractPlayer, Chase> chases = new HashMap<AbstractPlayer, Chase>();

	private StateManagerEnemy stateManager = new StateManagerEnemy() {

		private Throttle attackThrottle = new Throttle(100);
		private List<AbstractPlayer> threatBuffer = new ArrayList<AbstractPlayer>();

		private AbstractPlayer.CharacterState idleWithWeaponStateTransition() {
			// A pending target takes priority: drawing the weapon for it overrides route decisions
			// and attack planning.
			AbstractPlayer.IStateDrawing stateDrawing = Enemy.this.processPendingTarget();
			if (stateDrawing != null) {
				return (AbstractPlayer.CharacterState) stateDrawing;
			}
			if (Enemy.this.hasWayPoints()) {
				AbstractPlayer.CharacterState newState = Enemy.this.decideState();
				if (newState != null) {
					return newState;
				}
				// About 95% of ticks re-face the target while standing without a route; the other
				// 5% leave the facing unchanged.
				if (Enemy.this.target != null && Enemy.this.getRoute() == null && Math.random() > 0.05) {
					Enemy.this.faceTowards(Enemy.this.target);
				}
			}
			// Attack planning runs at most once per 100-unit attackThrottle interval, not on every
			// tick.
			if (attackThrottle.isReady()) {
				Enemy.this.planAttack();
			}
			return null;
		}

		private AbstractPlayer.CharacterState shootingStateTransition(AbstractPlayer.IStateShooting sws) {
			AbstractPlayer.IStateDrawing stateDrawing = Enemy.this.processPendingTarget();
			if (stateDrawing != null) {
				return (AbstractPlayer.CharacterState) stateDrawing;
			}
			// Route decisions wait until the minimal shooting animation is complete, so a shot is
			// not cut off by a state change.
			if (Enemy.this.hasWayPoints() && sws.isMinimalAnimationComplete()) {
				AbstractPlayer.CharacterState state = Enemy.this.decideState();
				if (state != null) {
					return state;
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AI.AIStateFollowingPedestrianRoute sfpr) {
			if (s != null) {
				return getTransition(s, AbstractPlayer.StateIdle.class, AI.AIStatePanicked.class);
			}
			// In this state the pending-target result is expected to be the on-foot drawing state;
			// any other drawing state makes the cast throw.
			AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
			if (sdnv != null) {
				return sdnv;
			}
			Route r = Enemy.this.getRoute();
			// A missing route counts as zero waypoints left, so a routeless enemy is treated as
			// ahead of every member that still has waypoints.
			int wayPointsLeft = (r == null ? 0 : r.getWayPoints().size());
			EnemyGroup group = Enemy.this.getGroup();
			if (group != null && Enemy.this.groupPaceThrottle.isReady() && group.isKeepingTogether()) {
				// Slow down when ahead of a distant group member and let that member catch up.
				for (AbstractPlayer p : group.getMembers()) {
					// Every group member is cast to Enemy, so a group must hold only Enemy
					// instances or this throws ClassCastException.
					Enemy member = (Enemy) p;
					Route memberRoute = member.getRoute();
					int memberWayPointsLeft = (memberRoute == null ? 0 : memberRoute.getWayPoints().size());
					// Fewer waypoints left than a member means this enemy is further along its
					// route. Its own entry never matches, since the counts are equal. The break
					// means only the first distant member that is behind is adjusted.
					if (wayPointsLeft < memberWayPointsLeft) {
						int distance = Enemy.this.distanceTo(member);
						if (distance >= 150) {
							// Worked example: distance 280 gives factor min(3, 280/140) = 2, so
							// this enemy moves at 0.5 and the member at 2.0 for 2000. From
							// distance 420 up, the factor is capped at 3 (1/3 and 3); at the 150
							// threshold it is about 1.07.
							float factor = Math.min(3.0F, distance / 140.0F);
							Enemy.this.setSpeedModifier(0, 2000, 1.0F / factor);
							member.setSpeedModifier(0, 2000, factor);
							break;
						}
					}
				}
			}
			synchronized (Enemy.this.routeLock) {
				// When the route has run out, fall back to mainRoute so the enemy resumes its main
				// patrol.
				if (r == null && Enemy.this.mainRoute != null) {
					char[] cs = {'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(117L), 'm', 'i', (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(112L), 'e',
							(char) (int) Math.abs(100.0F), 'e', (char) Math.abs(115), (char) (int) Math.abs(116.0), 'r',
							(char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) Math.abs(110),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), 'o', 'u',
							(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), (char) Math.abs(58),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)};
					char[] cs1 = {(char) (int) Math.abs(93.0F)};
					Log.debug(new StringBuilder().append(new String(cs)).append(this).append(new String(cs1)).toString());
					Enemy.this.setRoute2(Enemy.this.mainRoute);
				}
			}
			// Only checked when no target position is set, and at most once per approachThrottle
			// interval.
			if (group != null && Enemy.this.getTargetPosition() == null && Enemy.this.approachThrottle.isReady()) {
				boolean farFromGroup = true;
				for (AbstractPlayer p : group.getMembers()) {
					// The neighbour test is a box, not a radius: strictly under 800 on x and under
					// 560 on y. A group whose only member is this enemy always counts as far, so a
					// lone member removes itself.
					if (!p.equals(Enemy.this) && Math.abs(Enemy.this.getX() - p.getX()) < 800
							&& Math.abs(Enemy.this.getY() - p.getY()) < 560) {
						farFromGroup = false;
						break;
					}
				}
				if (farFromGroup) {
					char[] cs = {(char) (int) Math.abs(69L), 'n', 'e', (char) (int) Math.abs(109.0),
							(char) (int) Math.abs(121.0), (char) Math.abs(32), (char) (int) Math.abs(102.0F), 'a',
							'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'r',
							(char) Math.abs(111), (char) (int) Math.abs(109.0), (char) Math.abs(32), 'o', 't',
							(char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0), (char) Math.abs(114),
							(char) Math.abs(32), (char) Math.abs(103), 'r', (char) Math.abs(111),
							(char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), (char) Math.abs(32), 'm',
							(char) (int) Math.abs(101.0), (char) Math.abs(109), (char) (int) Math.abs(98L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(115.0F), ',', (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'm', 'o',
							(char) (int) Math.abs(118.0), 'i', (char) Math.abs(110), (char) (int) Math.abs(103L),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F),
							(char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(109.0),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(103L), 'r',
							(char) (int) Math.abs(111.0), (char) Math.abs(117), 'p', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(91.0)};
					char[] cs1 = {(char) Math.abs(93)};
					Log.debug(new String(cs) + String.valueOf(Enemy.this) + new String(cs1));
					group.removeMember(Enemy.this);
				}
			}
			// The pedestrian route only advances on ticks where no threat reaction took place.
			if (!Enemy.this.reactToThreats()) {
				Enemy.this.continuePedestrianRoute();
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AI.AIStatePanicked sip) {
			if (s != null) {
				return getTransition(s, AbstractPlayer.StateDeadFalling.class, AbstractPlayer.StateIdle.class, AbstractPlayer.StateInjuryFlynching.class, AbstractPlayer.StateDrawingNoVehicle.class);
			}
			AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
			if (sdnv != null) {
				return sdnv;
			}

			Route r = Enemy.this.getRoute();

			Route.WayPoint p = (r == null ? null : r.getLastWaypoint());
			// && binds tighter than ||: this branch runs while following a non-panic route, or
			// whenever panicThrottle is not ready. The else branch runs only with no route or a
			// PanicRoute and a ready throttle.
			if (r != null && !(r instanceof AI.PanicRoute) || !Enemy.this.panicThrottle.isReady()) {
				// Stop panicking once the end of the last panic route is reached and no threats remain.
				if (p != null && Enemy.this.lastPanicRoute != null && p.equals(Enemy.this.lastPanicRoute.getLastWaypoint())
						&& Enemy.this.waypointThrottle.isReady() && !Enemy.this.findThreats(null, true) && !Enemy.this.isNearThreat()) {
					return new AbstractPlayer.StateIdle(sip.character);
				}
			} else {
				threatBuffer.clear();
				boolean threatsFound = Enemy.this.findThreats(threatBuffer, true);
				if (!threatsFound && !Enemy.this.isNearThreat()) {
					synchronized (Enemy.this.routeLock) {
						// Only a panic route is dropped here; any other route is left in place.
						// The check uses the route read before the lock was taken.
						if (r instanceof AI.PanicRoute) {
							Enemy.this.setRoute2(null);
						}
					}
					return new AbstractPlayer.StateIdle(sip.character);
				}
				// Flee only when there is no route yet, so an existing panic route is not replaced
				// on every tick.
				if (r == null && threatsFound && Enemy.this.isNearThreat()) {
					Enemy.this.fleeFrom(threatBuffer);
				}
			}

			// Reached on every tick that does not end in a state change, so threats are refreshed
			// even while the panic route is still running.
			Enemy.this.updateThreats();
			Enemy.this.reactToThreats();
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateDeadDyingComplete sddc) {
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateDeadFalling sdf) {
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateDrawingInVehicle sdiv) {
			if (s == null) {
				AbstractPlayer.StateDrawingInVehicle sdiv2 = (AbstractPlayer.StateDrawingInVehicle) Enemy.this.processPendingTarget();
				if (sdiv2 != null) {
					return sdiv2;
				}
			}

			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateDrawingNoVehicle sdnv) {
			if (s == null) {
				AbstractPlayer.StateDrawingNoVehicle sdnv2 = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
				if (sdnv2 != null) {
					return sdnv2;
				}
			}

			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateDriving sd) {
			Enemy.this.updateThreats();
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateHitByVehicle syde) {
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateHolsteringInVehicle shiv) {
			if (s != null) {
				return getTransition(s, AbstractPlayer.StateDrawingInVehicle.class);
			}
			AbstractPlayer.StateDrawingInVehicle sdiv = (AbstractPlayer.StateDrawingInVehicle) Enemy.this.processPendingTarget();
			if (sdiv != null) {
				return sdiv;
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateHolsteringNoVehicle shnv) {
			if (s != null) {
				return getTransition(s, AbstractPlayer.StateDrawingNoVehicle.class);
			}
			AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
			if (sdnv != null) {
				return sdnv;
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateIdle si) {
			// Only an explicit draw request leads to drawing here; otherwise the idle enemy just
			// refreshes threats.
			if (s == null && si.drawWeaponRequested) {
				return (AbstractPlayer.CharacterState) Enemy.this.drawWeapon(null, false);
			}
			Enemy.this.updateThreats();
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateIdleInVehicle siv) {
			// A passenger leaves the car only when the driver is missing or dead, the car moves at
			// speed 2.0 or less, and there are companions. The isEmpty check runs outside
			// companionsLock; the loop below runs inside it.
			if (s == null
					&& !siv.driver
					&& (siv.vehicle.getDriver() == null || siv.vehicle.getDriver().isDead())
					&& !Enemy.this.getCompanions().isEmpty()
					&& siv.vehicle.getSpeed() <= 2.0F) {
				boolean found = false;
				synchronized (Enemy.this.companionsLock) {
					for (AbstractPlayer.Engagement c : Enemy.this.getCompanions()) {
						if (!c.getPlayer().isDead() && Enemy.this.canInteractWith2(c.getPlayer())) {
							found = true;
							break;
						}
					}
				}
				// No living companion can be interacted with, so get out of the vehicle on foot.
				if (!found) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), 'h', 'e', (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(100L), (char) Math.abs(114), (char) (int) Math.abs(105.0),
							(char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(102.0F),
							(char) (int) Math.abs(32.0F), 't', (char) Math.abs(104), (char) (int) Math.abs(101.0F),
							(char) Math.abs(32), 'c', 'a', (char) Math.abs(114), ' ', (char) (int) Math.abs(105.0F),
							(char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(100L), 'e', 'a', 'd',
							(char) (int) Math.abs(32.0F), 'd', (char) Math.abs(117), (char) (int) Math.abs(114.0),
							(char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32.0F), 'f',
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(104L),
							't', 'i', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(44.0),
							(char) (int) Math.abs(32L), (char) Math.abs(101), 'x', (char) (int) Math.abs(105L), 't',
							(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), 'g', ' ', 'v',
							(char) Math.abs(101), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), 'c',
							(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), ' ', 't',
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(106.0),
							(char) (int) Math.abs(111L), (char) Math.abs(105), (char) (int) Math.abs(110.0F), ' ',
							(char) (int) Math.abs(102L), 'i', 'g', (char) (int) Math.abs(104.0F), (char) Math.abs(116)}));
					return Enemy.this.createIdleAfterVehicleExit(null, true);
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateIdleWithWeaponInVehicle siwwiv) {

			if (s == null) {
				AbstractPlayer.CharacterState state;
				if ((state = idleWithWeaponStateTransition()) != null) {
					return state;
				}
			}

			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateIdleWithWeaponNoVehicle siwwnv) {

			if (s == null) {
				AbstractPlayer.CharacterState state;
				if ((state = idleWithWeaponStateTransition()) != null) {
					return state;
				}
			}

			synchronized (Enemy.this.routeLock) {
				// Clears a chase route only when its target is dead and the route is more than
				// 1000 ms old. Because of the 5% roll per tick, on average this takes about 20
				// further ticks after that point.
				if (Math.random() < 0.05 && Enemy.this.getRoute() instanceof ChaseRoute && ((ChaseRoute) Enemy.this.getRoute()).target.isDead() && System.currentTimeMillis() - ((ChaseRoute) Enemy.this.getRoute()).started > 1000L) {
					Enemy.this.setRoute2(null);
				}
			}

			Enemy.this.updateThreats();

			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateInjuryFlynching sss) {
			if (s == null) {
				AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
				if (sdnv != null) {
					return sdnv;
				}
				// Route decisions during a flinch apply only when armed and after the minimal
				// flinch animation has played.
				if (Enemy.this.hasWayPoints() && sss.isWithWeapon && sss.isMinimalAnimationComplete()) {
					AbstractPlayer.CharacterState state = Enemy.this.decideState();
					if (state != null) {
						return state;
					}
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateOffscreen sos) {
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateShootingInVehicle ssiv) {
			if (s == null) {
				AbstractPlayer.CharacterState state = shootingStateTransition(ssiv);
				if (state != null) {
					return state;
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateShootingNoVehicle ssnv) {
			if (s == null) {
				AbstractPlayer.CharacterState state = shootingStateTransition(ssnv);
				if (state != null) {
					return state;
				}
				if (Enemy.this.target != null && Math.random() > 0.05) {
					Enemy.this.faceTowards(Enemy.this.target);
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateTransacting sst) {
			if (s == null) {
				AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
				if (sdnv != null) {
					return sdnv;
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateWaitingForTransaction swft) {
			if (s == null) {
				AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
				if (sdnv != null) {
					return sdnv;
				}
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, EnemyStateIdleAnimationPlaying sita) {
			if (s != null) {
				return getTransition(s, AI.AIStatePanicked.class, EnemyStateIdleAnimationPlaying.class);
			}
			AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
			if (sdnv != null) {
				return sdnv;
			}
			// Return to plain idle once the idle animation has finished or there is none.
			if (sita.isNoSequenceOrComplete()) {
				return new AbstractPlayer.StateIdle(sita.character);
			}
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, VehicleRouteDriver svrd) {
			return null;
		}
	};

	private List<AbstractPlayer> trackedPlayers = new ArrayList<AbstractPlayer>();

}
