/*
 * Runs a hostile AI character as a set of per-state handlers. An anonymous StateManagerEnemy
 * answers each CharacterState with either a replacement state or null, and applyStateTransition
 * and resolveTransition fall back to the AI superclass whenever it returns null. Players are first
 * queued in chaserInfo with a random delay. processPendingTarget later turns a due entry into a
 * drawing state. decideState then picks a target among the engaged companions and returns a
 * shooting or holstering state or sets a ChaseRoute, and planAttack holsters once nobody is left
 * to fight. Enemies that share a PlayerGroup coordinate walking pace, target assignment, loot and
 * revival. Routes are mostly changed while holding routeLock, companion lists are copied or walked
 * under companionsLock, and lastSeenTimes is guarded by its own monitor.
 */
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import privabex.engine.client.MapScreen;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MapClearedPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.enemy.BruteGangster;
import privabex.engine.client.player.enemy.EnemyGangster;
import privabex.engine.client.player.enemy.HeavyGangster;
import privabex.engine.client.player.enemy.SniperGangster;
import privabex.engine.client.player.enemy.ThugGangster;
import privabex.engine.client.player.policeunits.PoliceUnitA;
import privabex.engine.client.player.policeunits.PoliceUnitB;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.util.Callback;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.util.w.ScheduledTask;
import java.util.Collection;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.sprite.Velocity;
import java.util.Set;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Stats;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.PlayerMarker;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;
import privabex.engine.client.util.collection.RandomPicker;

public abstract class Enemy extends AI implements AI.StateHolder {

	/**
	 * Game tick at which updateEvasion last started a move. decideState compares the current tick
	 * against it: more than 5000 ticks later, an on-foot enemy schedules another evasion instead
	 * of a burst.
	 */
	private volatile int cooldownTimer;
	/**
	 * Where the enemy stood when it last turned toward its target. It stays null until the first
	 * such turn, and while it is null decideState turns only for a moving target.
	 */
	private Position lastTurnPosition;
	/**
	 * Tick stamped at the end of scanForTargets. In a multiplayer session, decideState scans again
	 * once more than 1000 ticks have passed since this stamp, even while it still has a target.
	 */
	private volatile int decisionTicks;
	/**
	 * Created on the first call to getRemotePlayerInfo and returned on every later call.
	 */
	private CometMessagePlayer.PlayerInfoProvider cometListener;
	/**
	 * Ten-second gate that keeps updateThreats from calling pruneEngagements on every pass.
	 */
	private Throttle routeCheckThrottle = new Throttle(10000);
	/**
	 * Static, so one monitor is shared by every Enemy. Only one enemy at a time can run the notice
	 * check-and-record in scanForTargets.
	 */
	private static Object noticeLock = new Object();
	/**
	 * Despite its name, this is set in onShotSequenceEnd to the time this enemy last spoke. Group
	 * members read it through getCreationTime and stay silent if anyone spoke within the last 1000
	 * ms.
	 */
	private long creationTime;
	/**
	 * Set in createDeathState when remote players helped with the kill. While set, resetState
	 * drops no loot and shows no promo dialog, and no cleared spot is added. onRevived clears it
	 * and isEngaged reports it.
	 */
	private boolean alerted;

	/**
	 * Idle state that carries an idle animation sequence. createIdleState builds it, and the state
	 * manager returns to a plain StateIdle once the sequence is absent or complete.
	 */
	static class EnemyStateIdleAnimationPlaying extends AbstractPlayer.StateIdle implements AbstractPlayer.StateHasIdleAnimation {
		public EnemyStateIdleAnimationPlaying(AbstractPlayer character) {
			super(character);
		}
	}

	/**
	 * Adds the idle-animation overload to the AI state manager. Only applyStateTransition in this
	 * class calls that overload.
	 */
	abstract static class StateManagerEnemy extends AI.StateManagerAI {
		abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s,
				EnemyStateIdleAnimationPlaying sita);
	}

	// Player faced while armed.
	private volatile AbstractPlayer target;
	/**
	 * Counts consecutive shots aimed to miss beside the target while allowInvert holds in
	 * computeSearchWindow. It resets to 0 on any other shot. decideState ends the burst at 2 with
	 * a 50% chance, or always above 2.
	 */
	private volatile int burstCount;
	/**
	 * Tick of the last computeSearchWindow call. For a GUN it is sometimes pushed 50 to 199 ticks
	 * later. decideState shoots only once more than rangeLimit ticks have passed since it.
	 */
	private volatile int attackDelay;
	/**
	 * Tick from which the next evasion (updateEvasion) or shot (decideState) may happen; 0 means
	 * nothing is pending. Set to the current tick + 1 to evade at once, or 600 to 800 ticks ahead
	 * for a burst.
	 */
	private volatile int aimTicks;
	/**
	 * Shots left in the current burst. decideState sets it to 1 for a MACHINEGUN, 1 to 3 for a
	 * SHOTGUN and 3 to 6 otherwise, then lowers it by one per shooting state. updateEvasion runs
	 * only while it is 0 or less.
	 */
	private volatile int dodgeCooldown;
	/**
	 * Two-second gate on the holster check in planAttack. It is reset right after it passes, so
	 * the following check waits another two seconds.
	 */
	private Throttle scanThrottle = new Throttle(2000);
	private Throttle groupPaceThrottle = new Throttle(2000);

	/**
	 * Counts consecutive decideState calls in which no engaged player is in sight. The chase
	 * search runs only when the count passes 5, which then resets it to 0.
	 */
	private volatile int alertLevel;
	private Throttle approachThrottle = new Throttle(5000);
	private Throttle panicThrottle = new Throttle(4000);
	private volatile int cooldownEnd2;
	/**
	 * Entity id mapped to the platform tick of its last accepted joinTransaction. A repeat within
	 * 1000 ticks is ignored. clearCombatState empties it.
	 */
	private Map<Long, Integer> attackCountsById = new HashMap<Long, Integer>();
	/**
	 * Players this enemy holds a grudge against, each with the time it was last stamped.
	 * canTargetPlayer and scanForTargets treat presence here as hostility. Entries expire in
	 * updateThreats, are moved forward by DelayEvent, and are changed only inside synchronized
	 * blocks on this map.
	 */
	private Map<AbstractPlayer, Long> lastSeenTimes;
	private Route lastPanicRoute;
	/**
	 * Route given to the route-based constructor; its completion callback pauses the enemy. The
	 * pedestrian-route handler restores it when the enemy has no route, and onRevived restores it
	 * when canRetreat allows.
	 */
	private Route mainRoute;

	/**
	 * Route that decideState sets toward a chase goal. It remembers the goal player and its start
	 * time, so decideState can drop it when the target changes, and the armed-idle handler can
	 * drop it once that player is dead.
	 */
	static class ChaseRoute extends Route {
		private static final long serialVersionUID = 1L;
		private long started;
		private AbstractPlayer target;
		@Deprecated
		private ChaseRoute() {
		}
		public ChaseRoute(AbstractPlayer target, List<WayPoint> waypoints) {
			super(waypoints);
			this.target = target;
			started = System.currentTimeMillis();
		}

		@Override
		public boolean isRouteClosed() {
			return true;
		}
	}

	/**
	 * Pending reaction to a player, created by addPendingTarget. processPendingTarget ignores it
	 * before dueTime and discards it more than 4000 ms after. active suppresses the spoken
	 * warning, and engaged is passed on as the instant flag of createStateDrawing.
	 */
	public static class Chase {
		private Chase(AbstractPlayer p, long dueTime) {
			player = p;
			this.dueTime = dueTime;
		}
		AbstractPlayer player;
		boolean active;
		long dueTime;
		boolean engaged;
	}

	/**
	 * One-second gate on leaving the panicked state at the end of a panic route.
	 */
	Throttle waypointThrottle = new Throttle(1000);

	/**
	 * Scratch list that refreshEnemies and decideState clear and refill on each call. The
	 * overridden add reports a null and returns false, so the list never holds nulls.
	 */
	List<AbstractPlayer> enemies = new ArrayList<AbstractPlayer>() {
		@Override
		public boolean add(AbstractPlayer e) {
			if (e == null) {
				PrivabexEngineCoreLoader.reportException(new RuntimeException("null being added to enemies list"));
				return false;
			}
			return super.add(e);
		}
	};

	private Map<AbstractPlayer, Chase> chases = new HashMap<AbstractPlayer, Chase>();

	/**
	 * Each overload returns the state to switch to, or null to leave the decision to the
	 * superclass. A non-null s is only passed to getTransition together with the listed state
	 * classes; the per-tick logic runs when s is null.
	 */
	private StateManagerEnemy stateManager = new StateManagerEnemy() {

		// Limits planAttack from the armed-idle states to once per 100 ms.
		private Throttle attackThrottle = new Throttle(100);
		// Reused by the panicked handler so that each tick does not allocate a new list.
		private List<AbstractPlayer> threatBuffer = new ArrayList<AbstractPlayer>();

		// Checks in priority order. A due pending target wins first. An enemy with engagements
		// then gets decideState, and if that keeps the state it faces its target 95% of the time
		// while standing without a route. Finally planAttack may holster, at most every 100 ms.
		private AbstractPlayer.CharacterState idleWithWeaponStateTransition() {
			AbstractPlayer.IStateDrawing stateDrawing = Enemy.this.processPendingTarget();
			if (stateDrawing != null) {
				return (AbstractPlayer.CharacterState) stateDrawing;
			}
			if (Enemy.this.hasWayPoints()) {
				AbstractPlayer.CharacterState newState = Enemy.this.decideState();
				if (newState != null) {
					return newState;
				}
				if (Enemy.this.target != null && Enemy.this.getRoute() == null && Math.random() > 0.05) {
					Enemy.this.faceTowards(Enemy.this.target);
				}
			}
			if (attackThrottle.isElapsed()) {
				Enemy.this.planAttack();
			}
			return null;
		}

		// Like the armed-idle path, except that decideState is consulted only after the minimal
		// shot animation has played, so a shot is not cut off by a new decision.
		private AbstractPlayer.CharacterState shootingStateTransition(AbstractPlayer.IStateShooting sws) {
			AbstractPlayer.IStateDrawing stateDrawing = Enemy.this.processPendingTarget();
			if (stateDrawing != null) {
				return (AbstractPlayer.CharacterState) stateDrawing;
			}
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
			AbstractPlayer.StateDrawingNoVehicle sdnv = (AbstractPlayer.StateDrawingNoVehicle) Enemy.this.processPendingTarget();
			if (sdnv != null) {
				return sdnv;
			}
			Route r = Enemy.this.getRoute();
			// The number of waypoints left stands in for progress: fewer waypoints left means
			// further along the route.
			int wayPointsLeft = (r == null ? 0 : r.getWaypoints().size());
			PlayerGroup group = Enemy.this.getState();
			if (group != null && Enemy.this.groupPaceThrottle.isElapsed() && group.isReady()) {
				// Slow down when ahead of a distant group member and let that member catch up.
				for (AbstractPlayer p : group.getPlayers()) {
					// Each group member must be an Enemy here; the cast throws for any other
					// player.
					Enemy member = (Enemy) p;
					Route memberRoute = member.getRoute();
					int memberWayPointsLeft = (memberRoute == null ? 0 : memberRoute.getWaypoints().size());
					if (wayPointsLeft < memberWayPointsLeft) {
						int distance = Enemy.this.distanceTo(member);
						if (distance >= 150) {
							// The distance sets the pace factor. At 210 units the factor is 1.5;
							// at 420 units or more it is capped at 3, so for 2000 ms this enemy
							// runs at 1/3 speed and the member at 3 times speed.
							float factor = Math.min(3.0F, distance / 140.0F);
							Enemy.this.tryStartEffect(0, 2000, 1.0F / factor);
							member.tryStartEffect(0, 2000, factor);
							// At most one pair of members is adjusted per pass.
							break;
						}
					}
				}
			}
			synchronized (Enemy.this.routeLock) {
				// r was read before the lock was taken. If the enemy had no route at that point
				// and still holds a main route, it is put back on it and a debug line is logged.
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
					Enemy.this.setRoute(Enemy.this.mainRoute);
				}
			}
			// Only when no ordered position is set, and at most every 5 s. A member counts as near
			// when it is within 800 horizontally and 560 vertically; with no near member, or no
			// other member at all, the enemy leaves the group.
			if (group != null && Enemy.this.getTargetPosition() == null && Enemy.this.approachThrottle.isElapsed()) {
				boolean farFromGroup = true;
				for (AbstractPlayer p : group.getPlayers()) {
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
					group.removePlayer(Enemy.this);
				}
			}
			// With no threat to react to, the enemy keeps walking its pedestrian route.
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
			// Precedence makes this (r != null and r is not a PanicRoute) or panicThrottle has not
			// elapsed. The else branch therefore runs only with no route or a PanicRoute, and at
			// most every 4 s.
			if (r != null && !(r instanceof AI.PanicRoute) || !Enemy.this.panicThrottle.isElapsed()) {
				// Stop panicking once the end of the last panic route is reached and no threats remain.
				if (p != null && Enemy.this.lastPanicRoute != null && p.equals(Enemy.this.lastPanicRoute.getLastWaypoint())
						&& Enemy.this.waypointThrottle.isElapsed() && !Enemy.this.collectNearbyThreats(null, true) && !Enemy.this.isNearThreat()) {
					return new AbstractPlayer.StateIdle(sip.character);
				}
			} else {
				// Cleared first, because collectNearbyThreats appends to the list it is given.
				threatBuffer.clear();
				boolean threatsFound = Enemy.this.collectNearbyThreats(threatBuffer, true);
				if (!threatsFound && !Enemy.this.isNearThreat()) {
					synchronized (Enemy.this.routeLock) {
						// Only a PanicRoute is dropped; any other route set meanwhile is kept.
						if (r instanceof AI.PanicRoute) {
							Enemy.this.setRoute(null);
						}
					}
					return new AbstractPlayer.StateIdle(sip.character);
				}
				// A panic route is started only while the enemy stands without a route.
				if (r == null && threatsFound && Enemy.this.isNearThreat()) {
					Enemy.this.fleeFrom(threatBuffer);
				}
			}

			// Runs on every tick that stays panicked: stale threat entries are pruned first, then
			// the enemy reacts to whatever threats remain.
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
			// A requested draw has no target and is not instant, so createStateDrawing attaches
			// the drawing animation.
			if (s == null && si.drawWeaponRequested) {
				return (AbstractPlayer.CharacterState) Enemy.this.createStateDrawing(null, false);
			}
			Enemy.this.updateThreats();
			return null;
		}

		@Override
		AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState s, AbstractPlayer.StateIdleInVehicle siv) {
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
				// Runs with a 5% chance per tick. It drops a ChaseRoute whose target is dead, once
				// the route is more than 1000 ms old.
				if (Math.random() < 0.05 && Enemy.this.getRoute() instanceof ChaseRoute && ((ChaseRoute) Enemy.this.getRoute()).target.isDead() && System.currentTimeMillis() - ((ChaseRoute) Enemy.this.getRoute()).started > 1000L) {
					Enemy.this.setRoute(null);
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

    /**
     * Pending targets, at most one per player because addPendingTarget refuses a player that is
     * already present. processPendingTarget takes one entry per call, PlayerClashEvent removes
     * entries and resetState clears the map. It is accessed without a lock.
     */
    private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<AbstractPlayer, Chase>();

    /**
     * One-second gate for updateThreats.
     */
    private Throttle moveThrottle = new Throttle(1000);

    /**
     * Companion candidates keyed by distance, in ascending order. Two companions at the same
     * distance keep only the later one. With distances 120 and 300, the first entry and so the
     * target is the player at 120.
     */
    private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<Integer, AbstractPlayer>(new Comparator<Integer>() {
        @Override
        public int compare(Integer integer, Integer integer1) {
            return integer - integer1;
        }
    });

    /**
     * Limits group reassignment in decideState to once per 250 ms while the enemy has no target.
     */
    private Throttle groupUpdateThrottle = new Throttle(250);

    /**
     * Scratch list of shooting candidates: the current threats plus the pedestrians on screen.
     */
    private List<AbstractPlayer> possibleTargets = new ArrayList<AbstractPlayer>();

    private privabex.engine.client.domain.entity.Enemy entity;

    /**
     * Weapon rate of fire, read once at construction. decideState lets a shot start only after
     * more ticks than this have passed since attackDelay.
     */
    private int rangeLimit;

    /**
     * Players already noticed, each with the time of notice. scanForTargets skips them, and
     * updateThreats drops an entry once it is older than getDodgeTimeout.
     */
    private Map<AbstractPlayer, Long> noticeTimes;

    private PlayerGroup playerGroup;

    /**
     * Group size times 25000, or 25000 without a group. Both the random start of idleTicks and the
     * idle animation threshold frameRate/60 derive from it: with 2 members it is 50000 and the
     * threshold is 833.
     */
    private int frameRate;

    /**
     * Counts createIdleState calls since the last idle animation. It starts at a random value
     * below frameRate.
     */
    private int idleTicks;

    /**
     * Both constructors set this to true. createIdleState plays idle animations only while it is
     * false, and setPaused2 and setNeverIdle write it.
     */
    private boolean enabled;

    /**
     * Copy of the pedestrian route. continuePedestrianRoute walks fresh copies of it, getName
     * returns its route id, and clearRoutes sets it to null.
     */
    private Route route3;

    /**
     * The group is joined before getPlayerCount is read, so the count used for frameRate includes
     * this enemy.
     */
    Enemy(privabex.engine.client.domain.entity.Enemy character, PlayerGroup playerGroup, MapInstanceAbstract mapInstance) {
        super(character, new AbstractPlayer.StateIdle(null), mapInstance);
        this.entity = character;
        this.rangeLimit = getWeaponType().getRateOfFireMS(false);
        this.lastSeenTimes = new HashMap<>();
        this.noticeTimes = new HashMap<>();

        this.playerGroup = playerGroup;
        if (playerGroup != null) playerGroup.addPlayer(this);

        this.frameRate = (playerGroup != null ? playerGroup.getPlayerCount() : 1) * 25000;
        this.idleTicks = (int)(Math.random() * this.frameRate);
        this.enabled = true;

        // A clash with anyone other than a pedestrian cancels that player's pending reaction and
        // runs scanForAttackers, which only acts while this enemy is dead.
        addListener(PlayerClashEvent.subscribe(new PlayerClashEvent.Handler() {
            @Override
            public void onPlayerClash(PlayerClashEvent event) {
                if (!(event.getPlayer() instanceof Pedestrian) && !(event.getPlayer() instanceof RemotePedestrian)) {
                    chaserInfo.remove(event.getPlayer());
                    scanForAttackers();
                }
            }
        }, false));

        addListener(PlayerPairEvent.subscribe(new PlayerPairEvent.Handler() {
            @Override
            public void onPlayerPair(PlayerPairEvent event) {
                scanForAttackers();
            }
        }, false));

        // Without this shift, time spent in a delay would count toward the expiry of the entries.
        // For example, an entry stamped at 10000 becomes 13000 after a 3000 ms delay and so
        // expires 3 s later.
        addListener(DelayEvent.subscribe(new DelayEvent.Handler() {
            @Override
            public void onDelay(DelayEvent event) {
                synchronized (lastSeenTimes) {
                    // The entries are copied to an array first, and each value is then replaced
                    // through put.
                    Object[] entries = lastSeenTimes.entrySet().toArray(new Object[0]);
                    for (int i = 0; i < entries.length; i++) {
                        Map.Entry<AbstractPlayer, Long> entry = (Map.Entry<AbstractPlayer, Long>)entries[i];
                        // shift each last-seen time by the reported delay
                        lastSeenTimes.put(entry.getKey(), entry.getValue() + event.getDelay());
                    }
                }
            }
        }, false));
    }

    /**
     * Places the enemy at the route's first waypoint, so the route needs at least one waypoint.
     * Without a dealer spot, the second position is (-1, -1) and the idle orientation is null.
     * This constructor creates no group.
     */
    Enemy(DealerSpot dealerSpot, Route route, WeaponType weaponType, int characterSkill, String enemyName, MapInstanceAbstract mapInstance) {
        this(new privabex.engine.client.domain.entity.Enemy(0L, enemyName, new Position(route.getWaypoints().get(0).getX(), route.getWaypoints().get(0).getY()), new Position(dealerSpot != null ? dealerSpot.getPosition().getX() : -1, dealerSpot != null ? dealerSpot.getPosition().getY() : -1), weaponType, characterSkill,
                Orientation.EAST, dealerSpot != null ? dealerSpot.getOrientation() : null, null, 0, 0, 0), null, mapInstance);

        this.enabled = true;

        // route3 gets its own list, so the waypoints that the walk along mainRoute uses up stay in
        // route3.
        route3 = new Route(new ArrayList<Route.WayPoint>(route.getWaypoints()));
        route3.setPedestrianRouteId(route.getPedestrianRouteId());
        route3.setPedestrianRouteReversed(route.getPedestrianRouteReversed());

        mainRoute = route;
        // Finishing the main route pauses the enemy, and isFinished reports that pause.
        mainRoute.setCompletionCallback(new Callback() {
            @Override
            public void perform() {
                setPaused(true);
            }
        });

        mainRoute.setPedestrianRouteId(route3.getPedestrianRouteId());
        mainRoute.setPedestrianRouteReversed(route3.getPedestrianRouteReversed());

        // setRoute also broadcasts a pedestrian update when the session conditions in
        // sendPedestrianUpdate hold.
        setRoute(mainRoute);
    }

    private boolean isMultiplayerSession() {
        return MultiplayerManager.getInstance().getSessionId() != null;
    }

    private boolean isLeaderGangster() {
        return this instanceof Gangster && ((Gangster)this).isLeaderGangster();
    }

    private boolean isFlankingGangster() {
        return this instanceof Gangster && ((Gangster)this).isFlankingGangster();
    }

    private boolean isTargetingGangster() {
        return this instanceof Gangster && ((Gangster)this).isTargetingGangster();
    }

    /**
     * Broadcasts this enemy's state only in a session without a host, and never for a leader
     * gangster. The state goes out as a one-element set, and a debug line is logged only while the
     * enemy is within the viewport.
     */
    private void sendPedestrianUpdate() {
        if (MultiplayerManager.getInstance().getSessionId() != null) {
            if (MultiplayerManager.getInstance().getHost() == null && !isLeaderGangster()) {
                RemotePedestrianInfo info = MultiplayerManager.getInstance().createRemotePedestrianInfo(this);
                CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.UpdatePedestrians(new HashSet<RemotePedestrianInfo>(Arrays.asList(info))));

                if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(getBounds())) {
                    Log.debug(new String(new char[]{'B', (char) Math.abs(114), 'o', (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(99.0F), 'a', (char) Math.abs(115),
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), 'n', 'g',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(121L),
                            (char) Math.abs(32), (char) Math.abs(99), (char) (int) Math.abs(104.0F),
                            (char) (int) Math.abs(97.0F), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0F), 't', (char) Math.abs(101),
                            (char) Math.abs(32), '['}) + info + new String(new char[]{(char) (int) Math.abs(93L)}));
                }
            }
        }
    }

    /**
     * Housekeeping, at most once per second. Notices expire after getDodgeTimeout. Grudges expire
     * after getIdleTimeout for a player on foot or getDecisionInterval for one in a vehicle, but
     * only if this enemy is no longer engaged with that player.
     */
    private void updateThreats() {
        if (!moveThrottle.isElapsed()) return;

        // Iterates noticeTimes without a lock, so expired notices are removed here outside
        // noticeLock.
        for (Iterator<Map.Entry<AbstractPlayer, Long>> it = noticeTimes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<AbstractPlayer, Long> entry = it.next();
            if (System.currentTimeMillis() - entry.getValue() > getDodgeTimeout()) {
                it.remove();
            }
        }

        synchronized (lastSeenTimes) {
            for (Iterator<Map.Entry<AbstractPlayer, Long>> it = lastSeenTimes.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<AbstractPlayer, Long> entry = it.next();

                // The timeout depends on whether the remembered player is in a vehicle: 90 s on
                // foot, 20 s in a vehicle with the base values.
                long idleTimeout = entry.getKey().getVehicle() == null ? getIdleTimeout() : getDecisionInterval();
                if (System.currentTimeMillis() - entry.getValue() > idleTimeout) {
                    // drop the stale entry unless a companion is still found for it
                    if (findCompanionFor(entry.getKey()) == null) {
                        Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 'm', 'o',
                                (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105L), (char) Math.abs(110),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 'o',
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(100.0), ' ', 'a', 'g',
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(32L), (char) Math.abs(97), 'g', (char) Math.abs(97),
                                (char) Math.abs(105), 'n', (char) Math.abs(115), 't', ' ', (char) Math.abs(91)})
                                + entry.getKey() + new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(32),
                                (char) (int) Math.abs(40L), (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(61.0), ' '}) + this
                                + new String(new char[]{(char) (int) Math.abs(41.0F)}));
                        it.remove();
                    }
                }
            }
        }

        // Stale engagements are pruned at most every 10 s, and only while there are any.
        if (!getCompanions().isEmpty() && routeCheckThrottle.isElapsed()) {
            pruneEngagements();
        }
    }

    /**
     * Armed and not in any transitional animation. planAttack requires this before holstering and
     * checks it again inside the delayed holster task.
     */
    private boolean isReadyToMove() {
        return isArmed() && !isDrawing() && !isHolstering() && !isShootingAnimationActive() && !isHurt();
    }

    /**
     * Builds a PlayerAssigner from the group members only when none is installed. Callers reach
     * this only when a state exists, which getControlledPlayers requires and would otherwise
     * throw.
     */
    private void ensurePathGroup() {
        if (getPlayerGroup() == null) {
            Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'g', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), 'p', ' ', (char) (int) Math.abs(102.0F),
                    'i', 'g', (char) (int) Math.abs(104L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r', ' ', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), 'y',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            // build the group from the controlled players
            PlayerAssigner assignments = new PlayerAssigner(new ArrayList<AbstractPlayer>(getControlledPlayers()));
            assignments.update();
            addGroupListener(assignments);
        }
    }

    private void updateEvasion() {
        // Fires once per scheduled evasion: the enemy needs engagements, a weapon, no route, to be
        // on foot, and aimTicks reached with no burst shots left. Clearing aimTicks and stamping
        // cooldownTimer keeps it from firing again until decideState schedules another one.
        if (hasWayPoints() && isArmed() && getRoute() == null && getVehicle() == null && aimTicks > 0 && MapScreen.getGameEngine().getCurrentTick() - aimTicks >= 0 && dodgeCooldown <= 0) {
            aimTicks = 0;
            cooldownTimer = MapScreen.getGameEngine().getCurrentTick();

            DodgeRoute dodgeRoute = null;

            // first try a nearby position if the current area is flagged
            if (mapQuery2.isInOutOfBoundsArea(getX() + getBounds2().getMinX2(), getY() + getBounds2().getMinY2(), getBounds2().getWidth(), getBounds2().getHeight(), true, null, null)) {
                Position approachPosition = computeApproachPositionDefault(this, 50, 30, true, true, false);
                if (approachPosition != null) {
                    dodgeRoute = new DodgeRoute(Arrays.asList(new Route.WayPoint(approachPosition.getRoundedX() + getBounds2().getMinX2(), approachPosition.getRoundedY() + getBounds2().getMinY2())));
                }
            }

            if (dodgeRoute == null && !isTargetingGangster()) {
                // need to find a new spot that works
                int moveAttempts = 0;

                do {
                    Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                    int range = 2;
                    int sx = getHitBounds().getWidth() * range;
                    int sy = getHitBounds().getHeight() * range;
                    // Offsets range from twice the hitbox up to a fifth of the viewport. With an
                    // 800x600 viewport and a 30x50 hitbox, dx falls in 60..160 and dy in 100..120,
                    // each in a random direction.
                    int width = viewport.getWidth() / 5 - sx;
                    int height = viewport.getHeight() / 5 - sy;
                    int dx = (int)(Math.round(Math.random() * width) + sx);
                    int dy = (int)(Math.round(Math.random() * height) + sy);

                    int oldx = getX();
                    int oldy = getY();

                    // randomize x/y directions to move to, relative to this enemy
                    oldx += dx * (Math.random() > 0.5 ? -1 : 1);
                    oldy += dy * (Math.random() > 0.5 ? -1 : 1);

                    // The more members in the group, the tighter the leash: with 4 members,
                    // candidates must lie within 100 of the anchor.
                    int allowDistance = 400 / (getState() != null ? getState().getPlayers().size() : 1);
                    if (getAnchorPosition() != null && GeometryUtil.distance(getAnchorPosition().getX(), getAnchorPosition().getY(), oldx, oldy) > allowDistance) {
                        // stay close to the anchor position
                        continue;
                    }

                    // skip spots beyond both the right and the bottom edge of the viewport
                    if (oldx - viewport.getMinX2() > (viewport.getWidth() - (getWidth() + 140)) && oldy - viewport.getMinY2() > (viewport.getHeight() - (getHeight() + 100))) continue;

                    boolean canMoveAwayFrom;

                    AbstractPlayer seenPlayer = null;

                    // In a session, the first remote player among the companions changes the
                    // acceptance test from on-screen to near-the-opponent.
                    if (MultiplayerManager.getInstance().getSessionId() != null) {
                        // first remote player among the companions
                        synchronized (companionsLock) {
                            for (AbstractPlayer.Engagement enemy : getCompanions()) {
                                if (enemy.getPlayer() instanceof RemotePlayerAbstract) {
                                    seenPlayer = ((RemotePlayerAbstract)enemy.getPlayer());
                                    break;
                                }
                            }
                        }
                    }

                    // Without a remote opponent, the candidate must fit inside the viewport.
                    // Otherwise it must lie within 800 of the current target, or of that remote
                    // player when there is no target.
                    if (seenPlayer == null) {
                        canMoveAwayFrom = viewport.containsRectangle(oldx, oldy, getWidth(), getHeight());
                    } else {
                        if (target != null) seenPlayer = target;
                        canMoveAwayFrom = GeometryUtil.distance(oldx, oldy, seenPlayer.getX(), seenPlayer.getY()) < 800;
                    }

                    if (canMoveAwayFrom) {
                        // Both values stay at Integer.MAX_VALUE when there are no companions, so
                        // canMoveNear passes.
                        int myMinDistance = Integer.MAX_VALUE;
                        int leaderMinDistance = Integer.MAX_VALUE;

                        BaseCharacter leader = isTargetingGangster() ? getCharacter().getWorkerStatus().getBoss() : null;

                        synchronized (companionsLock) {
                            for (AbstractPlayer.Engagement seenEnemy : getCompanions()) {
                                myMinDistance = Math.min(myMinDistance, GeometryUtil.distance(seenEnemy.getPlayer().getX(), seenEnemy.getPlayer().getY(), oldx, oldy));
                                if (leader != null) {
                                    leaderMinDistance = Math.min(leaderMinDistance, GeometryUtil.distance(seenEnemy.getPlayer().getX(), seenEnemy.getPlayer().getY(), leader.getPosition().getX(), leader.getPosition().getY()));
                                } else {
                                    // reset value if we are not targeting anyone
                                    leaderMinDistance = 0;
                                }
                            }
                        }

                        // don't get too close
                        boolean canMoveNear = myMinDistance >= 140;
                        // A targeting gangster must not end up farther from the nearest engaged
                        // player than its boss is from that player.
                        boolean canMoveCloser = !isTargetingGangster() || myMinDistance <= leaderMinDistance;

                        if (canMoveNear && canMoveCloser) {
                            // elevation at the center of the candidate spot
                            int elevation = mapQuery2.getElevationAbsoluteForPoint(getBounds2().getMinX2() + oldx + getBounds2().getWidth() / 2, getBounds2().getMinY2() + oldy + getBounds2().getHeight() / 2);
                            // The candidate must be reachable from the current collision bounds at
                            // the current elevation, using the elevation measured at the
                            // candidate's centre.
                            boolean canMoveInto = !mapQuery2.isPathObstructedCurrently(getCollisionBounds().getMinX2(), getCollisionBounds().getMinY2(), getElevation(), getBounds2().getMinX2() + oldx, getBounds2().getMinY2() + oldy, elevation, getBounds2().getWidth(), getBounds2().getHeight(), true, this);

                            if (canMoveInto) {
                                // For example, a height of 30 with a view range of 60 gives 0.5,
                                // so the line-of-sight check below is skipped. At 0.6 or more, the
                                // spot needs an unblocked line to some companion.
                                boolean canMoveFarFrom = (float)getCharacterHeight() / getViewRange() < 0.6;
                                boolean canMoveAroundInto = false;

                                if (!canMoveFarFrom) {
                                    // slot 0 holds the companion's vehicle, slot 1 our own
                                    VehicleInstance[] vehicles = new VehicleInstance[2];
                                    vehicles[1] = getVehicle();
                                    synchronized (companionsLock) {
                                        for (AbstractPlayer.Engagement companion : getCompanions()) {
                                            vehicles[0] = companion.getPlayer().getVehicle();
                                            if (mapQuery2.getBlockedPosition(companion.getPlayer().getCenterX3(), companion.getPlayer().getCenterY(), companion.getPlayer().getElevation(), oldx + getBounds2().getMinX2() + getBounds2().getWidth() / 2, getBounds2().getMinY2() + oldy + getBounds2().getHeight() / 2, elevation, vehicles) == null) {
                                                canMoveAroundInto = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Accepts the spot if it is open or visible, but a targeting
                                // gangster also rejects spots that are farther from its boss than
                                // from the nearest engaged player.
                                if ((canMoveFarFrom || canMoveAroundInto) && !(isTargetingGangster() && GeometryUtil.distance(oldx, oldy, leader.getPosition().getX(), getCharacter().getWorkerStatus().getBoss().getPosition().getY()) > myMinDistance)) {
                                    dodgeRoute = new DodgeRoute(Arrays.asList(new Route.WayPoint(oldx + getBounds2().getMinX2(), oldy + getBounds2().getMinY2())));

                                    if (dodgeRoute != null) break;
                                }
                            }
                        }
                    }
                } while (moveAttempts++ < 6);
            }

            if (dodgeRoute != null) {
                // The dodge starts with a 200 ms speed boost that rises with accuracy: 1.2 below
                // 40, 1.3 below 60, 1.4 below 80, otherwise 1.5. An accuracy of 55 gives 1.3.
                synchronized (routeLock) {
                    setRoute(dodgeRoute);
                    tryStartEffect(0, 200, getEntityValue() <  40 ? 1.2f : getEntityValue() < 60 ? 1.3f : getEntityValue() < 80 ? 1.4f : 1.5f);
                }
            }
        }
    }

    private void clearThreatTimes() {
        synchronized (lastSeenTimes) {
            lastSeenTimes.clear();
        }
    }

    /**
     * The name prefixes are tested in this order and the first match wins. A name matching none
     * throws IllegalArgumentException. Every variant gets 0.75 as a fixed argument and
     * completedPercent passed through.
     */
    static SpriteSheet createResource(String name, float completedPercent) {
        Log.debug(new String(new char[]{'C', (char) (int) Math.abs(114L), 'e', 'a', (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103L), ' ', 's',
                (char) (int) Math.abs(112.0F), (char) Math.abs(114), 'i', 't', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(39.0)}) + name
                + new String(new char[]{(char) (int) Math.abs(39.0), ',', (char) (int) Math.abs(32.0), 's',
                (char) Math.abs(112), (char) (int) Math.abs(101.0), (char) Math.abs(101), (char) (int) Math.abs(100.0),
                ' ', '=', (char) (int) Math.abs(32L)}) + completedPercent);
        if (name.startsWith(ThugGangster.variantSuffix)) return ThugGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(SniperGangster.variantSuffix)) return SniperGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(BruteGangster.variantSuffix)) return BruteGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(HeavyGangster.variantSuffix)) return HeavyGangster.createAnimation(name, 0.75f, completedPercent);
        else if (name.startsWith(EnemyGangster.spriteSuffix)) return EnemyGangster.createSprite(name, 0.75f, completedPercent);
        else if (name.startsWith(PoliceUnitA.unitName)) return PoliceUnitA.createResource(name, 0.75f, completedPercent);
        else if (name.startsWith(PoliceUnitB.unitName)) return PoliceUnitB.createResource(name, 0.75f, completedPercent);
        else throw new IllegalArgumentException(new String(new char[]{(char) Math.abs(85), 'n', 'r', 'e',
                (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(103L), 'n', (char) (int) Math.abs(105L),
                (char) Math.abs(122), (char) Math.abs(101), (char) (int) Math.abs(100L), ' ', 'e',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L), 'm', 'y', (char) Math.abs(32),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0),
                (char) Math.abs(101), (char) Math.abs(32), (char) (int) Math.abs(39.0)}) + name
                + new String(new char[]{(char) (int) Math.abs(39.0F)}));
    }

    /**
     * Records the centre of the enemy's bounds placed at its anchor in the local player's map
     * state. The anchor must be non-null; createDeathState checks it before calling.
     */
    private void addClearedSpot() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), 'n', (char) Math.abs(105), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
                (char) Math.abs(32), (char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(101.0),
                'm', (char) (int) Math.abs(121L), ' ', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0), 'l',
                'l', (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(44.0F),
                (char) (int) Math.abs(32L), (char) Math.abs(97), 'd', 'd', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(116L), (char) Math.abs(111), ' ', (char) Math.abs(99),
                (char) (int) Math.abs(108.0F), 'e', (char) Math.abs(97), 'r', (char) (int) Math.abs(101L),
                (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(112.0), 'o', 's', 'i',
                (char) (int) Math.abs(116L), 'i', 'o', 'n', (char) Math.abs(115)}));
        int centerX = getAnchorPosition().getRoundedX() + getBounds2().getMinX2() + getBounds2().getWidth() / 2;
        int centerY = getAnchorPosition().getRoundedY() + getBounds2().getMinY2() + getBounds2().getHeight() / 2;
        MapScreen.getInstance().getPlayer().getProfile().getMapState().getClearedPositions().add(new MapClearedPosition(0L, new Position(centerX, centerY)));
    }

    /**
     * Marker type for evasion moves. onShotResolved, updateOffscreenState and moveAlongRoute each
     * clear a route of this type and stop the enemy.
     */
    private static class DodgeRoute extends Route {
        private static final long serialVersionUID = 1L;

        public DodgeRoute(List<Route.WayPoint> wayPoints) {
            super(wayPoints);
        }
    }

	private Throttle attackThrottle = new Throttle(2000);

	/**
	 * Walks the player's collision rectangles in order and returns the one just before the first
	 * rectangle with a clear path; that is the collision bounds when the first one is clear. For
	 * [A, B, C] with A blocked and B clear, the result is A. It returns null when there are no
	 * rectangles, a null slot comes first, or none is clear.
	 */
	private Rectangle findHitRectangle(AbstractPlayer player)
	{
		Rectangle hitRect = null;
		
		if (player.getCollisionRects() == null)
		{
			return null;
		}
		
		Rectangle lastRect = player.getCollisionBounds();
		for (int i = 0; i < player.getCollisionRects().length; i++)
		{
			Rectangle rect = player.getCollisionRects()[i];
			
			if (rect == null)
			{
				break;
			}
			
			if (isPathClear(rect, player.getElevation(), player.getVehicle()))
			{
				hitRect = lastRect;
				break;
			}
			
			lastRect = rect;
		}
		
		return hitRect;
	}

	/**
	 * Only a Gangster has an anchor; any other enemy returns null, which disables the anchor-based
	 * rules.
	 */
	private Position getAnchorPosition()
	{
		return this instanceof Gangster ? ((Gangster) this).getAnchorPosition() : null;
	}

	private boolean isGangsterAtHome()
	{
		return this instanceof Gangster ? ((Gangster) this).isInHomePosition() : false;
	}

	/**
	 * True when any player known to the group's assigner still has an engagement.
	 */
	private boolean hasPendingInteractions()
	{
		if (getPlayerGroup() != null)
		{
			for (AbstractPlayer player : getPlayerGroup().getPlayers())
			{
				if (!player.getCompanions().isEmpty())
				{
					return true;
				}
			}
		}
		
		return false;
	}

	public String getResourceName()
	{
		return entity.getSpriteName();
	}

	public boolean isIdleAnimationPlaying()
	{
		return getCurrentState() instanceof EnemyStateIdleAnimationPlaying;
	}

	/**
	 * Returns false for every argument.
	 */
	@Override
	public boolean canInteractWith(AbstractPlayer player)
	{
		if (player.equals(this))
		{
			return false;
		}
		else if (this.getState() != null && player instanceof Enemy)
		{
			final Enemy enemy = (Enemy)player;
			if (enemy.getState() != null && enemy.getState().getId() == this.getState().getId())
			{
			}
		}
		return false;
	}

	public boolean isAggressive()
	{
		return this instanceof Gangster ? ((Gangster) this).isAggressive2() : false;
	}

	/**
	 * A gangster whose gang stands neutral to the player; any other enemy is not neutral.
	 */
	public boolean isNeutral()
	{
		EnemyGangInstance instance = this instanceof Gangster ? ((Gangster) this).getEnemyGangInstance() : null;
		return instance != null && instance.getRelationshipStatus() == EnemyGangInstance.EnemyGangRelationshipStatus.NEUTRAL;
	}

	public AbstractPlayer getCurrentTarget()
	{
		return target;
	}

	/**
	 * Whether the main route may be taken up again after a revive; Gangster narrows it.
	 */
	boolean canRetreat()
	{
		return true;
	}

	/**
	 * The base version returns false. In decideState, false both permits shooting and drops any
	 * ChaseRoute.
	 */
	boolean canTarget(AbstractPlayer enemy)
	{
		return false;
	}

	/**
	 * Hook called from scanForTargets for each armed or drawing player; it does nothing here.
	 */
	void onPlayerInRange(AbstractPlayer enemy, Rectangle hitRect)
	{
	}

	/**
	 * Reacts to each nearby player: queues targets, starts fights with dealing players and lets the group notice
	 * passers-by.
	 */
	void scanForTargets(List<AbstractPlayer> nearbyPlayers, Rectangle hitRect)
	{
		// The range within which passers-by are noticed: 150 for a lone enemy.
		int limit;
		if (playerGroup == null)
		{
			limit = 150;
		}
		else
		{
			// grouped enemies notice players at a shorter range
			limit = 100;
		}
		
		for (AbstractPlayer enemy : nearbyPlayers)
		{
			// A player already under grudge, or one engaged while this enemy is still unarmed, is
			// queued to draw on.
			if (lastSeenTimes.containsKey(enemy) || (findCompanionFor(enemy) != null && !isArmed() && !isDrawing()))
			{
				addPendingTarget(enemy);
			}
			else if (enemy.isArmed() || enemy.isDrawing())
			{
				onPlayerInRange(enemy, hitRect);
			}
			else
			{
				AbstractPlayer enemy2 = null;
				AbstractPlayer leader = null;
				// An active PlayerHandle supplies the player and the leader passed to
				// canTargetPlayers.
				if (enemy instanceof PlayerHandle && ((PlayerHandle) enemy).isActive())
				{
					PlayerHandle handle = (PlayerHandle) enemy;
					enemy2 = handle.getPlayer();
					leader = handle.getLeader();
				}
				
				// The aggro is confirmed 250 ms later, and only if no engagement has started in
				// the meantime and the map has no placed player for this one. The base
				// canTargetPlayers returns false, so this branch needs an override.
				if (getCompanions().isEmpty() && enemy2 != null && leader != null && canTargetPlayers(enemy, enemy2, leader))
				{
					Log.debug("Spotted player [" + enemy + "] dealing, start timer for aggroing");
					new ScheduledTask()
					{
						@Override
						public void onTick()
						{
							if (getCompanions().isEmpty() && !MapScreen.getInstance().hasPlacedPlayer(enemy))
							{
								Log.debug("Still no arrest started, start fight with dealing player");
								addPendingTarget(enemy);
							}
							else
							{
								Log.debug("Skipping dealer aggro, arrest or fight was started");
							}
						}
					}.scheduleIn(250);
				}
				else if (!noticeTimes.containsKey(enemy) && getMarker() == null && enemy.getVehicle() == null)
				{
					// Requires a human player or a remote player without worker status, no grudge,
					// a non-leader observer, distance under limit, more than 300 ticks since the
					// player's getX2 value, and more than 5000 of elapsed time.
					if ((enemy instanceof HumanPlayer ||
							(enemy instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer) enemy).getWorkerStatus() == null)) &&
							(!lastSeenTimes.containsKey(enemy) && canNoticePlayers() && GeometryUtil.distance(
							enemy.getX(), enemy.getY(), getX(), getY()) < limit && MapScreen.getGameEngine().getCurrentTick() - enemy.getX2() > 300 && PrivabexEngineCoreLoader.getInstance().getElapsedTime() > 5 * 1000))
					{
						synchronized (noticeLock)
						{
							// Checked again under the shared lock, so that two enemies cannot both
							// record the same player at once.
							if (!noticeTimes.containsKey(enemy))
							{
								boolean recorded = false;

								// An enemy that can engage reacts only when the player faces it,
								// directly or one rotation step either side, within the limit. The
								// player then speaks a threat line.
								if (canEngage() && !(enemy instanceof MultiplayerRemotePlayer))
								{
									Orientation enemyGazeTarget = Orientation.between(
											enemy.getX(), enemy.getY(), getX(), getY(), null);

									if ((enemy.getOrientation().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateClockwise().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateCounterClockwise().equals(enemyGazeTarget)) &&
											GeometryUtil.distance(enemy.getX(), enemy.getY(), getX(), getY()) < limit)
									{
										CometMessagePlayer.Speech message = enemy.speak(Utterances.threats);
										MapScreen.getInstance().sendMessage(message);
										recorded = true;
									}
								}
								else
								{
									Orientation enemyGazeTarget = Orientation.between(
											enemy.getX(), enemy.getY(), getX(), getY(), null);

									Orientation targetGazeEnemy = Orientation.between(
											getX(), getY(), enemy.getX(), enemy.getY(), null);

									if ((enemy.getOrientation().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateClockwise().equals(enemyGazeTarget) ||
											enemy.getOrientation().rotateCounterClockwise().equals(enemyGazeTarget)) &&
											(getOrientation().equals(targetGazeEnemy) ||
											getOrientation().rotateClockwise().equals(targetGazeEnemy) ||
											getOrientation().rotateCounterClockwise().equals(targetGazeEnemy) ||
											getOrientation().rotate(2).equals(targetGazeEnemy) ||
											getOrientation().rotateCounterClockwise().rotateCounterClockwise().equals(targetGazeEnemy)))
									{
										CometMessagePlayer.Speech message = speak(getStateNames());
										if (!(enemy instanceof HumanPlayer))
										{
											MapScreen.getInstance().sendCometMessage(message, this);
										}
										recorded = true;
									}
								}
								
								// Once a notice is recorded, every group member records it too, so
								// the whole group ignores that player for later notices.
								if (recorded)
								{
									Log.debug("Disrespecting [" + enemy + "], distance = " + GeometryUtil.distance(enemy.getX(), enemy.getY(), getX(), getY()) + ", dis range = " + limit);
									
									PlayerGroup group = playerGroup;
									if (group != null)
									{
										for (AbstractPlayer enemy2_ : group.getPlayers())
										{
											if (enemy2_ instanceof Enemy)
											{
												Enemy enemy_ = (Enemy) enemy2_;
												enemy_.recordNotice(enemy);
											}
										}
									}
									else
									{
										recordNotice(enemy);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Stamped even when nothing was noticed; decideState reads it for its session rescan.
		decisionTicks = MapScreen.getGameEngine().getCurrentTick();
	}

	/**
	 * Adding or refreshing an entry keeps the grudge from expiring in updateThreats for another
	 * idle timeout.
	 */
	void recordIgnoredPlayer(AbstractPlayer player)
	{
		synchronized (lastSeenTimes)
		{
			lastSeenTimes.put(player, System.currentTimeMillis());
		}
	}

	/**
	 * Every enemy shares the same static rectangle.
	 */
	@Override
	public Rectangle getBoundingBox()
	{
		return EngineHolder.hitBounds;
	}

	@Override
	public Rectangle getBounds2()
	{
		return HumanPlayer.bounds6;
	}

	@Override
	PlayerNameplate createTransformer()
	{
		return super.createTransformer();
	}

	/**
	 * The move speed goes in as the completedPercent argument of createResource.
	 */
	@Override
	public SpriteSheet loadResource()
	{
		return createResource(getResourceName(), getMoveSpeed());
	}

	boolean canMove()
	{
		return true;
	}

	/**
	 * Logs only when an entry was actually removed.
	 */
	public void clearIgnoredPlayer(AbstractPlayer enemy)
	{
		synchronized (lastSeenTimes)
		{
			if (lastSeenTimes.remove(enemy) != null)
			{
				Log.info("Character [" + this + "] removed aggro against player [" + enemy + "]");
			}
		}
	}

	@Override
	boolean disengage(AbstractPlayer target)
	{
		// The target is cleared only after the last engagement is gone.
		final boolean disengaged = super.disengage(target);
		if (getCompanions().isEmpty())
		{
			this.target = null;
		}
		
		if (getPlayerGroup() != null)
		{
			// A group with an enemy driving, or a targeting gangster whose group still has
			// engagements, keeps its assigner and only reassigns when the dropped player was
			// assigned; any other group's assigner is removed.
			boolean gang = getState() != null && getState().hasEnemyDriving();
			if (gang || (isTargetingGangster() && hasPendingInteractions()))
			{
				if (getPlayerGroup().isAssigned(target))
				{
					getPlayerGroup().update();
				}
			}
			else
			{
				Log.debug("Clearing group fight for character [" + this + "]");
				addGroupListener(null);
			}
		}
		return disengaged;
	}

    private List<AbstractPlayer> groupMembers = new ArrayList<>();

    /**
     * game time until which no holstering is attempted
     */
    private volatile int cooldownEnd;

    @Override
    protected AbstractPlayer.BodyBounds computeSearchWindow(List<AbstractPlayer> players) {
        // Every shot restarts the shot delay. A GUN adds 50 to 199 ticks 35% of the time and stops
        // walking.
        attackDelay = MapScreen.getGameEngine().getCurrentTick();
        if (getWeaponType().equals(WeaponType.GUN)
                && Math.random() > 0.65) {
            attackDelay += (int) (Math.random() * 150 + 50);
            synchronized (routeLock) {
                setRoute(null);
            }
        }
        AbstractPlayer target = this.target;
        AbstractPlayer.BodyBounds startEnd = null;
        if (target != null) {
            // Shooting at the target refreshes the grudge and the hit time of the matching
            // engagement, so neither expires mid-fight.
            recordIgnoredPlayer(target);
            AbstractPlayer.Engagement keeper = findCompanionFor(target);
            if (keeper != null) {
                keeper.setLastHitTime(System.currentTimeMillis());
            }
        }
        if (target == null) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(114), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(102), 'o',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 's', 'h', 'o', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0), (char) Math.abs(105), 's', (char) Math.abs(32),
                    (char) (int) Math.abs(110.0F), 'u', (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(102.0), 'i', 'r',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 't', ' ', 'g', (char) Math.abs(114),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
                    (char) Math.abs(114), (char) (int) Math.abs(32.0), (char) Math.abs(99), 'h',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r',
                    (char) Math.abs(32), '['}) + this + new String(new char[]{(char) Math.abs(93)}));
            // Falling back to itself forces a miss below, because shootFromPlayer is always false
            // when the target is this enemy.
            target = this;
        } else if (playerGroup != null) {
            // The group stores the target's rectangle, which decideState later uses as a chase
            // destination.
            playerGroup.putRectangle(target, target.getBounds2());
        }

        int targetDistance = GeometryUtil.distance(target.getCenterX2(), target.getCenterY2(), getCenterX2(), getCenterY2());
        // The hit chance in percent starts at accuracy. Against a moving, executing or recently
        // active human on foot who was idle more than 200 ticks ago, it drops to 10% of that and
        // enables cover shots. Against a human inactive for more than 2000 ticks it rises by half,
        // up to 100. An accuracy of 60 gives 6 or 90.
        int targetSkew = getEntityValue();
        boolean targetDrawn = target.getVelocity().isMoving() && !target.isStationary();
        boolean allowInvert = false;
        if (target instanceof HumanPlayer) {
            int absDX = MapScreen.getGameEngine().getCurrentTick() - target.getX2();
            if ((targetDrawn
                    || ((HumanPlayer) target).isExecuting()
                    || absDX < 50)
                    && MapScreen.getGameEngine().getCurrentTick() - target.getLastIdleTime() > 200
                    && target.getVehicle() == null) {
                targetSkew = (int) Math.round(targetSkew * .10D);
                allowInvert = true;
            } else if (absDX > 2000) {
                targetSkew = Math.min(100, (int) Math.round(targetSkew * 1.5D));
            }
        } else if (isTargetingGangster()) {
            // A targeting gangster also cuts its chance to 10% against a moving or shooting
            // opponent, but takes no cover shots.
            if (targetDrawn
                    || target.getCurrentState() instanceof IStateShooting) {
                targetSkew = (int) Math.round(targetSkew * .10D);
            }
        }
        boolean shootFromPlayer = Math.random() * 100D <= targetSkew;
        shootFromPlayer = target == this ? false : shootFromPlayer;
        Rectangle playerBounds = target.getCollisionBounds();
        if (shootFromPlayer) {
            // A hit aims at the centre of the target's hitbox, 29 units lower on screen and 29
            // units higher in elevation.
            startEnd = new AbstractPlayer.BodyBounds(target.getHitBox().getCenterX(), target.getHitBox().getCenterY() + 29, target.getElevation() + 29);
            startEnd.setOwner(target);
            burstCount = 0;
        } else {
            // The spread shrinks with accuracy and is at least 8. At distance 300 with a chance of
            // 20 it is 30, so the drift is 1..31: an odd drift lands left of or above the bounds,
            // an even drift right of or below them.
            int fw = Math.max(8, targetDistance / 6 - targetSkew);
            int xDrift = (int) Math.round(Math.random() * fw) + 1;
            int dx = xDrift % 2 == 1 ? target.getX() + playerBounds.getMinX2() - xDrift : target.getX() + playerBounds.getMinX2() + playerBounds.getWidth() + xDrift;
            int yDrift = (int) Math.round(Math.random() * fw) + 1;
            int dy = yDrift % 2 == 1 ? target.getY() + playerBounds.getMinY2() - yDrift : target.getY() + playerBounds.getMinY2() + playerBounds.getHeight() + yDrift;
            startEnd = new AbstractPlayer.BodyBounds(dx, dy, target.getElevation() + 29);
            if (allowInvert) {
                burstCount++;
                Rectangle cover = null;
                // Among the first 5 rectangles, cover is the first one, replaced by any later one
                // at a distance of 1 to 100. The scan stops at the first rectangle more than 100
                // away.
                for (int idx = 0; idx < Math.min(5, target.getCollisionRects() == null ? 0 : target.getCollisionRects().length); idx++) {
                    Rectangle near = target.getCollisionRects()[idx];
                    if (near != null) {
                        int distance = GeometryUtil.distance(near.getMinX2(), near.getMinY2(), target.getBounds2().getMinX2(), target.getBounds2().getMinY2());
                        if (distance > 100) {
                            break;
                        } else if (cover == null || distance > 0) {
                            cover = near;
                        }
                    }
                }
                if (cover != null) {
                    List<AbstractPlayer> sims = Arrays.asList(target);
                    // If the miss line would still hit the target, the shot stops 30 to 60 short
                    // along the line toward the cover. Otherwise it goes to the cover centre at an
                    // elevation offset between -5 and 15.
                    if (mapQuery2.getIntersectingCharacter(getCenterX3(), getCenterY(), getElevation() + 29, startEnd.getStart(), startEnd.getEnd(), target.getElevation() + 29, null, sims) != null) {
                        Position go = new Position(0, 0);
                        GeometryUtil.setPointFromAngles(getCenterX3(), getCenterY(), cover.getCenterX(), cover.getCenterY(), (int) (targetDistance - (Math.random() * 30D + 30D)), go);
                        return new AbstractPlayer.BodyBounds(go.getRoundedX(), go.getRoundedY(), target.getElevation() - 2);
                    } else {
                        return new AbstractPlayer.BodyBounds(cover.getCenterX(), cover.getCenterY(), (int) (target.getElevation() + (Math.random() * 20D - 5D)));
                    }
                }
            } else {
                burstCount = 0;
            }
        }
        return startEnd;
    }

    @Override
    IStateShooting createShootingState(List<AbstractPlayer> playerList, AbstractPlayer.ShotSequence sequence) {
        if (target != null) {
            // Turning before creating the state makes the shot leave in the target's direction.
            turnTo(Orientation.between(getCenterX2(), getCenterY2(), target.getCenterX2(), target.getCenterY2(), getOrientation()));
        }
        return super.createShootingState(playerList, sequence);
    }

    /**
     * Holsters the weapon once no companion needs to be fought anymore.
     */
    protected void planAttack() {
        boolean canAttack = false;
        // Set when the local player holds a weapon and is not holstering; no vehicle is checked.
        boolean targetInVehicle = false;
        AbstractPlayer player = MapScreen.getInstance().getPlayer();
        if (player.isArmed() && !player.isHolstering()) {
            targetInVehicle = true;
        }
        if (isReadyToMove()) {
            // true when none of the companions can be interacted with
            boolean companionsOutOfReach = false;
            // A leader gangster in a vehicle marks its fight as out of reach when no engaged
            // player can be reached, unless it sits back left as a passenger while the player is
            // armed.
            if (isLeaderGangster()
                    && getVehicle() != null) {
                boolean waitingForDriver = SeatPosition.BACK_LEFT.equals(getSeat())
                        && getVehicle().hasPassenger(this)
                        && targetInVehicle;
                if (!waitingForDriver) {
                    companionsOutOfReach = true;
                    synchronized (companionsLock) {
                        for (AbstractPlayer.Engagement canInteract : getCompanions()) {
                            if (canInteractWith2(canInteract.getPlayer())) {
                                companionsOutOfReach = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (!isLeaderGangster() || !targetInVehicle || companionsOutOfReach) {
                boolean allDead = false;
                // Stops at the first engaged player that is neither dying nor dead. Before that, a
                // dead one sets the flag. With no engagements the flag stays false, and [dead,
                // alive] ends up false.
                synchronized (companionsLock) {
                    for (AbstractPlayer.Engagement companion : getCompanions()) {
                        if (!companion.getPlayer().isDyingOrDead()) {
                            allDead = false;
                            break;
                        }
                        if (companion.getPlayer().isDead()) {
                            allDead = true;
                        }
                    }
                }
                if (!allDead) {
                    boolean driverWentUnresponsive = false;
                    // In a vehicle, any engagement that was hit, attacked or created within the
                    // last 10 s blocks holstering.
                    if (getVehicle() != null
                            && (!isLeaderGangster() || targetInVehicle)) {
                        long lastAgro = 0;
                        synchronized (companionsLock) {
                            for (AbstractPlayer.Engagement a : getCompanions()) {
                                lastAgro = Math.max(lastAgro, a.getLastHitTime());
                                lastAgro = Math.max(lastAgro, a.getLastAttackTime());
                                lastAgro = Math.max(lastAgro, a.getCreatedTime());
                            }
                        }
                        driverWentUnresponsive = System.currentTimeMillis() - lastAgro < 10_000;
                    }
                    // cooldownEnd is set 3000 ticks ahead when a shot sequence ends, so the enemy
                    // does not holster right after firing.
                    if (!driverWentUnresponsive
                            && !isDrawing()
                            && !isHolstering()
                            && scanThrottle.isElapsed()
                            && MapScreen.getGameEngine().getCurrentTick() > cooldownEnd) {
                        scanThrottle.reset();
                        AbstractPlayer.Engagement[] engagements;
                        synchronized (companionsLock) {
                            // Copied first, because disengage changes the engagement list while
                            // the loop runs.
                            engagements = getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);
                        }
                        canAttack = true;
                        // Dying or dead players are dropped. An armed player, or one within attack
                        // range, keeps the weapon out, except when out of reach or when a leader
                        // sits in a vehicle while the local player is unarmed and alive.
                        for (AbstractPlayer.Engagement ghoul : engagements) {
                            if (ghoul.getPlayer().isDyingOrDead()) {
                                disengage(ghoul.getPlayer());
                            } else if (ghoul.getPlayer().isArmed()
                                    || GeometryUtil.distance(getX(), getY(), ghoul.getPlayer().getX(), ghoul.getPlayer().getY()) < getAttackRange()) {
                                if (!companionsOutOfReach
                                        && (!isLeaderGangster() || getVehicle() == null || targetInVehicle || player.isDyingOrDead())) {
                                    canAttack = false;
                                    break;
                                }
                            }
                        }
                    } else {
                        canAttack = false;
                    }
                }
            }
        }
        if (canAttack) {
            int holsterClippingPrevention = 700;
            int size;
            if (playerGroup != null) {
                size = playerGroup.getPlayerCount();
            } else if (isTargetingGangster()) {
                size = getCharacter().getWorkerStatus().getBoss().getWorkers().size();
            } else {
                size = 1;
            }
            // With several group members, holstering is staggered by a random delay of 1 to
            // size*200+700 ms: up to 1300 ms for 3 members. Readiness is checked again under
            // hitLock when the delay ends.
            if (size > 1) {
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        synchronized (Enemy.this.hitLock) {
                            if (isReadyToMove()) {
                                IStateHolstering state = beginHolstering(false);
                                transitionTo((AbstractPlayer.CharacterState) state);
                            }
                        }
                    }
                }.scheduleIn((int) (Math.random() * (size * 200 + holsterClippingPrevention)) + 1);
            } else {
                IStateHolstering state = beginHolstering(false);
                transitionTo((AbstractPlayer.CharacterState) state);
            }
        }
    }

    void recordNotice(AbstractPlayer player) {
        noticeTimes.put(player, System.currentTimeMillis());
    }

    /**
     * Returns false while this enemy is armed or drawing, has a reaction pending, has no
     * engagements, or has no one to ask. Otherwise it joins the first armed ally fighting a player
     * that this enemy is also engaged with; the chase is marked active, so no warning is spoken.
     */
    boolean alertAllies() {
        Collection<AbstractPlayer> notified = null;
        if (getState() != null) {
            notified = getState().getPlayers();
        } else if (isTargetingGangster()) {
            // The worker list is rebuilt into the reused scratch list on every call.
            groupMembers.clear();
            for (WorkerStatus status : ((Gangster) this).getWorkerPlayer().getProfile().getWorkers()) {
                groupMembers.add(getMapInstance().getAIForCharacter(status.getWorker()));
            }
            notified = groupMembers;
        }
        if (notified == null
                || isArmed()
                || isDrawing()
                || !chaserInfo.isEmpty()
                || getCompanions().isEmpty()) {
            return false;
        }
        boolean notifiedAlly = false;
        for (AbstractPlayer player : notified) {
            if ((player.isArmed() || player.isDrawing())
                    && !player.getCompanions().isEmpty()) {
                AbstractPlayer.Engagement[] engagements;
                synchronized (player.companionsLock) {
                    engagements = player.getCompanions().toArray(new AbstractPlayer.Engagement[player.getCompanions().size()]);
                }
                for (AbstractPlayer.Engagement possible : engagements) {
                    if (findCompanionFor(possible.getPlayer()) != null) {
                        Log.debug(new String(new char[]{'J', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(105.0F),
                                (char) Math.abs(110), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'g', 'r', (char) Math.abs(111),
                                'u', (char) Math.abs(112), (char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0F), 'e',
                                (char) (int) Math.abs(109.0), 'b', (char) (int) Math.abs(101L), 'r', (char) Math.abs(32),
                                'b', (char) Math.abs(121), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(97.0F), 'w', (char) Math.abs(105), (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(101L),
                                'a', 'p', (char) (int) Math.abs(111L), 'n', ' ', 'i', (char) (int) Math.abs(110.0),
                                (char) Math.abs(32), 'f', 'i', (char) (int) Math.abs(103.0F), 'h', 't', (char) Math.abs(32),
                                (char) Math.abs(97), (char) (int) Math.abs(103.0), 'a', (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0), 't', ' ',
                                (char) (int) Math.abs(91.0)}) + possible.getPlayer() + new String(new char[]{(char) (int) Math.abs(93.0)}));
                        Chase chaser = addPendingTarget(possible.getPlayer());
                        if (chaser != null) {
                            chaser.active = true;
                        }
                        notifiedAlly = true;
                        break;
                    }
                }
                if (notifiedAlly) {
                    break;
                }
            }
        }
        return notifiedAlly;
    }

    protected FollowPlayerRoute buildFollowRoute(AbstractPlayer player, Position next2) {
        synchronized (routeLock) {
            // The waypoint is offset by the bounding box origin so that the enemy's bounds land on
            // the given position.
            FollowPlayerRoute follow = new FollowPlayerRoute(Arrays.asList(new Route.WayPoint(next2.getRoundedX() + getBoundingBox().getMinX2(), next2.getRoundedY() + getBoundingBox().getMinY2())), player);
            setRoute(follow);
            // The completion callback is detached while updateRoute runs and reattached
            // afterwards.
            Callback callback = follow.getCompletionCallback();
            follow.setCompletionCallback(null, true);
            updateRoute();
            follow.setCompletionCallback(callback);
            return follow;
        }
    }

    void refreshEnemies() {
        // Cleared first because collectNearbyThreats appends; the list reports and rejects nulls.
        enemies.clear();
        boolean haveEnemies = collectNearbyThreats(enemies, true);
        // collectTargets gets the list and whether any threats were found.
        collectTargets(enemies, haveEnemies);
    }

    /**
     * Remembers where the followed player stood when the route was made. isFarFromFollowedPlayer
     * measures against this position, and moveAlongRoute drops the route while the enemy is off
     * screen.
     */
    static class FollowPlayerRoute extends Route {
        private static final long serialVersionUID = 1L;
        private Position playerPosition;

        private FollowPlayerRoute(List<WayPoint> waypoints, AbstractPlayer chasing) {
            super(waypoints);
            playerPosition = new Position(chasing.getCharacter().getPosition());
        }

        @Override
        public boolean isRouteClosed() {
            return true;
        }
    }

    /**
     * A null assigner removes the group's assignment. Without a state, nothing happens.
     */
    void addGroupListener(PlayerAssigner<AbstractPlayer> assigner) {
        if (getState() != null) {
            getState().setTargets(assigner);
        }
    }

    @Override
    protected void onShotSequenceEnd(AbstractPlayer.ShotSequence sequence) {
        super.onShotSequenceEnd(sequence);
        if (sequence.isLegacyEnabled()) {
            synchronized (routeLock) {
                if (getRoute() != null) {
                    setRoute(null);
                    getVelocity().setX(0.0F);
                    getVelocity().setY(0.0F);
                }
            }
            cooldownEnd = MapScreen.getGameEngine().getCurrentTick() + 3000; //wait after finishing
            boolean engaged = sequence.isLocked();
            if (isVisible()) {
                new ScheduledTask() {
                    @Override
                    public void onTick() {
                        if (engaged) {
                            // stay silent if a group member reacted within the last second
                            boolean someoneSaw = false;
                            // A regular enemy stays silent if any group member spoke within the
                            // last second; each member is cast to Enemy.
                            if (!isLeaderGangster()) {
                                if (getState() != null) {
                                    for (AbstractPlayer dude : getState().getPlayers()) {
                                        if (System.currentTimeMillis() - ((Enemy) dude).getCreationTime() < 1000) {
                                            someoneSaw = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A leader stays silent if the local player spoke within the last
                                // second, or if one of that player's workers did.
                                if (!(System.currentTimeMillis() - MapScreen.getInstance().getPlayer().getLastSpeechTime() < 1000)) {
                                    for (WorkerStatus status : MapScreen.getInstance().getPlayer().getProfile().getWorkers()) {
                                        Enemy member = (Enemy) MapScreen.getInstance().getMap().getAIForCharacter(status.getWorker());
                                        if (System.currentTimeMillis() - member.getCreationTime() < 1000) {
                                            someoneSaw = true;
                                            break;
                                        }
                                    }
                                } else {
                                    someoneSaw = true;
                                }
                            }
                            if (!someoneSaw) {
                                MapScreen.getInstance().sendCometMessage(speak(getSoundNames()), Enemy.this);
                                // Stamps the time of this line, which the checks above read for
                                // the other members.
                                Enemy.this.creationTime = System.currentTimeMillis();
                            }
                        }
                    }
                }.scheduleIn(800);
            }
        }
    }

    abstract boolean collectTargets(List<AbstractPlayer> enemies, boolean force);

    /**
     * Stores the argument directly, so passing true turns idle animations off.
     */
    public void setPaused2(boolean paused) {
        this.enabled = paused;
    }

	@Override
	public java.lang.String getName() {
		return route3 == null ? null : route3.getPedestrianRouteId();
	}

	boolean canDodgeRoute() {
		return true;
	}

	void setRoute3(Route route) {
		this.route3 = route;
	}

	// Shares loot and reports the kill to missions; killed workers are revived later
	@Override
	void resetState() {
		final Set<MultiplayerRemotePlayer> workers = new HashSet<MultiplayerRemotePlayer>();

		boolean islocalHumanPlayerNearby = false;

		// A human player, or a leader gangster, among the nearby players counts as a local human
		// being nearby.
		for (AbstractPlayer p : getNearbyPlayers()) {
			if (p instanceof HumanPlayer) {
				islocalHumanPlayerNearby = true;
				break;
			} else if (p instanceof Gangster
					&& ((Gangster) p).isLeaderGangster()) {
				islocalHumanPlayerNearby = true;
				break;
			}
		}

		Log.debug(getLinkedPlayers().size() + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), 'e',
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0F), (char) Math.abs(116),
				(char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(112.0F), (char) Math.abs(108),
				(char) Math.abs(97), (char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0), (char) Math.abs(114),
				(char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(97.0F), (char) Math.abs(114), (char) (int) Math.abs(116.0), 'i',
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(105.0F), 'p', 'a', (char) Math.abs(116), 'e',
				(char) Math.abs(100), (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(110L),
				' ', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L), 'l'}));

		boolean isMission = false;
		// Collects the remote players to share loot with. One on a mission other than ASSIST marks
		// the kill as a mission kill instead. One without a profile is replaced by its boss from
		// the map's remote players, and the set removes duplicates.
		for (final MultiplayerRemotePlayer remote : getLinkedPlayers()) {
			if ((remote.getMission() != null && !remote.getMission().getMissionType()
					.equals(MissionType.ASSIST))) {
				// This isn't an assist mission
				isMission = true;
				continue;
			}

			if (remote.getProfile() == null) {
				final MultiplayerRemotePlayer mappedRemote = (MultiplayerRemotePlayer) MapScreen.getInstance().getMap()
						.getRemotePlayers().get(remote.getWorkerStatus().getBoss().getId());
				if (mappedRemote != null) {
					workers.add(mappedRemote);
				}
			} else {
				workers.add(remote);
			}
		}

		// Pending reactions are dropped before the superclass reset.
		chaserInfo.clear();

		super.resetState();
		clearThreatTimes();

		clearCombatState();

		boolean isNewAssistMission = false;

		// Loot is shared only for a non-leader enemy that is not alerted and not a mission kill,
		// with a local human nearby or no assisting workers.
		if (!isLeaderGangster() && !alerted
				&& !isMission
				&& (islocalHumanPlayerNearby || workers.isEmpty())) {
			if (!workers.isEmpty()) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(104.0), (char) Math.abs(97),
						'r', 'i', (char) (int) Math.abs(110L), 'g', (char) Math.abs(32), (char) Math.abs(108),
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), ' ',
						(char) (int) Math.abs(119.0), (char) (int) Math.abs(105.0F), 't', 'h',
						(char) (int) Math.abs(32L)}) + workers.size() + new String(new char[]{(char) (int) Math.abs(32.0F),
						(char) Math.abs(97), (char) (int) Math.abs(115L), 's', (char) (int) Math.abs(105L), 's',
						(char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), (char) Math.abs(108), 'a',
						(char) (int) Math.abs(121L), (char) (int) Math.abs(101L), (char) Math.abs(114),
						(char) (int) Math.abs(40L), 's', (char) Math.abs(41)}));
			}

			if (getVehicle() == null && getRemainingHealth() > 0) {

				if (playerGroup == null) {
					Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110L), (char) Math.abs(101),
							(char) (int) Math.abs(109.0), 'y', (char) Math.abs(32), (char) (int) Math.abs(119L), 'i',
							(char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(103L), 'r', 'o', 'u', (char) Math.abs(112),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(100L), 'r', (char) Math.abs(111),
							(char) (int) Math.abs(112.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), (char) (int) Math.abs(108.0F), 'o',
							(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0)}));
					// Splits this enemy's cash between itself and the assisting workers
					new ScheduledTask() {
						@Override
						public void onTick() {
							// The remaining health is split between the enemy's own drop and each
							// worker: 90 with 2 workers gives 30 to each.
							final int dividedHealth2 = Enemy.this.getRemainingHealth()
									/ (workers.size() + 1);

							MapScreen mapScreen = MapScreen.getInstance();
							mapScreen.spawnLootAt(Enemy.this, dividedHealth2,
									Enemy.this.getCenterX2(), Enemy.this.getCenterY2() + 20, false);

							for (final MultiplayerRemotePlayer multiplayerPlayer : workers) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), (char) (int) Math.abs(100.0),
										(char) Math.abs(100), (char) (int) Math.abs(105.0), (char) Math.abs(110),
										(char) (int) Math.abs(103L), ' ', (char) Math.abs(102),
										(char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(97L),
										(char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(102.0),
										(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), ' ',
										(char) (int) Math.abs(36L)}) + dividedHealth2 + new String(new char[]{(char) Math.abs(32),
										(char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), 'r',
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0), 'o',
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(108.0), 'a',
										(char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(91L)}) + multiplayerPlayer + new String(new char[]{(char) Math.abs(93)}));
								MapScreen.getInstance().addDrawable(new FloatingBonusIcon(multiplayerPlayer,
										FloatingBonusType.CASH, dividedHealth2));
							}

						}
					}.scheduleIn(500);
				} else if (playerGroup.allReady() && !playerGroup.isPaused()) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(69.0F), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'y',
							(char) (int) Math.abs(32.0F), (char) Math.abs(103), (char) (int) Math.abs(114.0), 'o',
							(char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0), ' ', 'd',
							(char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(112.0F), 'p',
							(char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32.0), (char) Math.abs(108),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(111L), 't', (char) (int) Math.abs(32.0F),
							(char) Math.abs(115), 'i', 'n', (char) (int) Math.abs(99.0), (char) Math.abs(101), ' ', 'a',
							'l', (char) (int) Math.abs(108.0F), (char) Math.abs(32), 'i', (char) (int) Math.abs(110L),
							(char) Math.abs(32), (char) (int) Math.abs(103.0), 'r', (char) (int) Math.abs(111L),
							(char) (int) Math.abs(117.0), (char) Math.abs(112), (char) (int) Math.abs(32.0F),
							(char) Math.abs(97), (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(100.0F)}));
					// Marks the group so its loot is dropped only once
					playerGroup.setPaused(true);
					final Set<AbstractPlayer> groupPlayers = playerGroup
							.getPlayers();
					new ScheduledTask() {
						@Override
						public void onTick() {
							// The total shown to each worker sums each member's share: members
							// with 60 and 30 and 1 worker give 30 + 15 = 45.
							int detectedHealth = 0;
							for (AbstractPlayer otherPlayer : groupPlayers) {
								final int dividedHealth2 = otherPlayer
										.getRemainingHealth()
										/ (workers.size() + 1);
								detectedHealth += dividedHealth2;
								MapScreen.getInstance().spawnLootAt(otherPlayer,
										dividedHealth2, otherPlayer
												.getCenterX2(),
										otherPlayer.getCenterY2() + 20, false);
							}

							final int share2 = detectedHealth;
							for (final MultiplayerRemotePlayer multiplayerPlayer : workers) {

								Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0F), 'd',
										(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
										(char) Math.abs(103), ' ', (char) (int) Math.abs(102L), 'l',
										(char) (int) Math.abs(111.0F), (char) Math.abs(97), 't',
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F),
										(char) (int) Math.abs(111.0F), (char) Math.abs(114), ' ', '$'}) + share2
										+ new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
										(char) Math.abs(111), (char) (int) Math.abs(114L), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(114L), (char) Math.abs(101), 'm', 'o',
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), ' ',
										(char) (int) Math.abs(112.0), (char) (int) Math.abs(108L),
										(char) (int) Math.abs(97L), 'y', (char) (int) Math.abs(101.0F), 'r',
										(char) Math.abs(32), (char) Math.abs(91)}) + multiplayerPlayer
										+ new String(new char[]{(char) (int) Math.abs(93.0)}));

								MapScreen.getInstance().addDrawable(
										new FloatingBonusIcon(multiplayerPlayer,
												FloatingBonusType.CASH, share2));
							}

						}
					}.scheduleIn(500);
				}
			}

			MapScreen.getInstance().getPlayer()
					.distributeKillReward(getCharacter(), getState(), workers);
		} else if (isFlankingGangster()) {
			// A flanking gangster killed by a remote player on a mission: on a timed mission, its
			// cash moves into that mission and the drop is negative; otherwise only a statistic is
			// logged.
			if (getKiller() instanceof MultiplayerRemotePlayer) {
				if (((MultiplayerRemotePlayer) getKiller()).getMission() != null) {
					final boolean timed = MissionDefinition
							.forType(((MultiplayerRemotePlayer) getKiller())
									.getMission().getMissionType()).isTimed();
					if (timed) {
						isNewAssistMission = true;

						int bounty = getCharacter().getCash();
						((MultiplayerRemotePlayer) getKiller())
								.getMission().addCash(Enemy.this, bounty);
						getCharacter().setCash(0);
						dropCash(bounty * -1);
					} else {
						Stats.logResourceDetail(
								Stats.StatsResource.MULTIPLAYER_NONHOSTILEMISSION_TARGETWORKER_KILLED,
								((MultiplayerRemotePlayer) getKiller())
										.getMission().getMissionType().toString());
					}

					// A line is shown when the enemy is outside the viewport or not touching the
					// local player.
					if (!PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())	|| !collidesWith(MapScreen.getInstance().getPlayer())) {
						final String utterance = timed ? Utterances.pickUtterance(Utterances.robbedLines) : Utterances.pickUtterance(Utterances.shotLines);
						MapScreen.getInstance().showEnemyMessage(
								getCharacter(), utterance);
					}

					// Respawn in 30 seconds
					new ScheduledTask() {
						@Override
						public void onTick() {
							// Revives only if still dead and allowed to respawn, at the anchor, so
							// the anchor must be set. Facing is the idle orientation, the enemy
							// stands still, and the revive is broadcast.
							if (Enemy.this.isDead() && Enemy.this.shouldRespawn()) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101L), 'v',
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F), 'i',
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ', (char) Math.abs(119),
										(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) Math.abs(107),
										(char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
										(char) (int) Math.abs(91L)}) + this
										+ new String(new char[]{(char) (int) Math.abs(93.0)}));
								Enemy.this.revive();
								Enemy.this.setY(Enemy.this.getAnchorPosition().getRoundedY());
								Enemy.this.setX(Enemy.this.getAnchorPosition().getRoundedX());
								Enemy.this.turnTo(Enemy.this.getOrientation2());

								Enemy.this.getVelocity().setX(0.0f);
								Enemy.this.getVelocity().setY(0.0f);

								MapScreen.getInstance().sendCometMessage(
										new CometMessagePlayer.Revive(Enemy.this.getX(), Enemy.this.getY(), Enemy.this.getOrientation()),
										Enemy.this);
							}
						}
					}.scheduleIn(30000);
				}
			}
		}

		// A leader gangster killed on a MURDER mission with no target yet becomes that target. Its
		// drugs go to the mission, and a negative product drop plays through a game loop, at speed
		// 1500 after a timed kill and 0 otherwise.
		if (isLeaderGangster()
				&& getKiller() instanceof MultiplayerRemotePlayer
				&& ((MultiplayerRemotePlayer) getKiller()).getMission() != null
				&& ((MultiplayerRemotePlayer) getKiller()).getMission().getMissionType()
						.equals(MissionType.MURDER)
				&& ((MultiplayerRemotePlayer) getKiller()).getMission().getTargetId() <= 0L) {
			((MultiplayerRemotePlayer) getKiller()).getMission().setTargetId(
					getEntityId());
			final int drugs = getCharacter().getDrugs();
			((MultiplayerRemotePlayer) getKiller()).getMission().collectProduct(
					Enemy.this, drugs);
			getCharacter().setDrugs(0);

			PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask() {
				@Override
				public void run(GameLoop gameLoop) {
					Enemy.this.dropBonus(FloatingBonusType.PRODUCT, drugs * -1);
				}
			}).setSpeed(isNewAssistMission ? 1500 : 0);
		}

		// With no group, or a group in which everyone is ready, a non-alerted death under an
		// active restriction logs the unlock and shows the promo dialog 4 s later.
		if (playerGroup == null || playerGroup.allReady()) {
			if (!alerted) {
				final MapRestriction unlocked2 = MapScreen.getInstance().getMap().getActiveRestriction();
				if (unlocked2 != null) {
					Stats.logResourceDetail(
							Stats.StatsResource.TERRITORY_UNLOCKED,
							new String(new char[]{' ', '-', ' ', (char) Math.abs(98), (char) (int) Math.abs(111L), 'u',
							(char) Math.abs(110), (char) (int) Math.abs(100.0), 's', (char) (int) Math.abs(32L), '=', ' ',
							'['}) + unlocked2.getMetadataId() + new String(new char[]{(char) (int) Math.abs(93L)}));
					new ScheduledTask() {
						@Override
						public void onTick() {
							MapScreen.getInstance().showPromoDialog();
						}
					}.scheduleIn(4000);
				}
			}
		}
	}

	@Override
	void onStateChanged(CharacterState oldState, CharacterState newState) {
		super.onStateChanged(oldState, newState);
		// Leaving for a state without an idle animation clears the draw-weapon override that idle
		// animations set.
		if (this.getOrientationLockFlag() != null
				&& !(newState instanceof StateHasIdleAnimation)) {
			this.setDrawWeaponOverride(null);
		}

		if (oldState instanceof IStateDrawing) {
			cooldownEnd2 = MapScreen.getGameEngine()
					.getCurrentTick() + 2000;
		}
	}

	@Override
	protected void onShotResolved(AbstractPlayer player, boolean changed,
			boolean checkReflexes) {
		super.onShotResolved(player, changed, checkReflexes);

		// In a session, each resolved shot is sent to the other players.
		if (isMultiplayerSession()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 'e', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(100.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) Math.abs(115),
					(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), 'o', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'e', (char) Math.abs(115),
					(char) (int) Math.abs(115.0F), (char) Math.abs(97), (char) (int) Math.abs(103.0F), 'e', ' ',
					(char) Math.abs(102), 'o', (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(101.0),
					(char) Math.abs(110), (char) (int) Math.abs(101.0), (char) Math.abs(109), (char) Math.abs(121),
					(char) (int) Math.abs(32L)}) + this);
			sendShotMessage(player);
		}

		// A changed result interrupts any evasion move and stops the enemy.
		if (changed) {
			synchronized (routeLock) {
				if (this.getRoute() instanceof DodgeRoute) {
					this.setRoute(null);
					this.getVelocity().setX(0.0f);
					this.getVelocity().setY(0.0f);
				}
			}
		}

		// A dead player is dropped by this enemy, or by every member of its group
		if (player != null && player.isDead()) {
			if (playerGroup == null) {

				disengage(player);
				clearIgnoredPlayer(player);
			} else {
				// getState() returns playerGroup, so this walks the same group that was just
				// checked for null.
				for (final AbstractPlayer loser : getState().getPlayers()) {
					loser.disengage(player);
					if (loser instanceof Enemy) {
						((Enemy) loser).clearIgnoredPlayer(player);
					}
				}
			}
		}
	}

	// Looks for targets while standing on the playable area and able to move
	void scanForTargets(List<AbstractPlayer> nearbyPlayers,
			boolean playerVisibility, boolean forced) {

		// Scans only while not holstering, while the hitbox lies inside the accessible area, and
		// while able to move.
		if (!isHolstering() && MapScreen.getInstance().getMap().getAccessibleArea().containsShape(this.getHitbox())
				&& canMove()) {

			// A leader gangster skips the scan unless it is also a targeting gangster.
			if (!isLeaderGangster() || isTargetingGangster()) {
				scanForTargets(nearbyPlayers, PrivabexEngineCoreLoader.getInstance().getViewportBounds());
			}
			if (isTargetingGangster() && (playerVisibility || forced)
					&& !MapScreen.getInstance().getPlayer().isExecuting()) {
				// Queues a pending reaction keyed by null. processPendingTarget removes that key
				// whenever other entries exist.
				addPendingTarget(null);
			}
		}
	}

	void clearRoutes() {
		this.mainRoute = null;
		this.route3 = null;
	}

	@Override
	boolean canFireMachineGun() {
		// A machine gun may fire only while no target is set.
		return target == null;
	}

	abstract boolean canEngage();

    @Override
    CharacterState createDeathState(AbstractPlayer killer, WeaponType killerWeaponType, int bloodIntensity) {
        // set when a linked remote player is on a mission of their own rather than only assisting
        boolean killerMission;
        // Only in a session without a current session object do linked players on a non-ASSIST
        // mission mark the kill as a mission kill.
        if (MultiplayerManager.getInstance().getSessionId() != null && MultiplayerManager.getInstance().getCurrentSession() == null) {
            killerMission = false;
            for (MultiplayerRemotePlayer context : getLinkedPlayers()) {
                if (context.getMission() != null && !context.getMission().getMissionType().equals(MissionType.ASSIST)) {
                    killerMission = true;
                    break;
                }
            }
        } else {
            killerMission = false;
        }

        if (getNearbyPlayers() == null) {
            MapScreen.logMessage("getFightInjuredBy() is null in die()!");
        }

        boolean hostileNearby = false;
        for (AbstractPlayer player : getNearbyPlayers()) {
            if (player == null) {
                MapScreen.logMessage("getFightInjuredBy() contained a null entry in die()!");
            }
            // A human player, or a leader gangster, among the nearby players counts as hostile and
            // present.
            if (player instanceof HumanPlayer || player instanceof Gangster && ((Gangster) player).isLeaderGangster()) {
                hostileNearby = true;
                break;
            }
        }

        boolean nearAmbush;
        MapRestriction mapRestriction = getMapRestriction();
        // Only an enemy in a map restriction can count as an ambush kill: it needs linked remote
        // players and no hostile nearby.
        if (mapRestriction != null) {
            nearAmbush = !getLinkedPlayers().isEmpty() && !hostileNearby;
        } else {
            nearAmbush = false;
        }

        if (nearAmbush) {
            // not counted once the local player or one of their workers has hurt any enemy of the restriction group
            HumanPlayer human = MapScreen.getInstance().getPlayer();
            // Each restriction enemy is looked up and cast to Enemy; one that is not found is
            // logged and skipped.
            for (BaseCharacter tmp : mapRestriction.getEnemies()) {
                Enemy ally = (Enemy) MapScreen.getInstance().getMap().findAIById(tmp.resolveId(), true);
                if (ally != null) {
                    for (AbstractPlayer ai : ally.getNearbyPlayers()) {
                        if (ai.equals(human) || ai instanceof Gangster && ((Gangster) ai).isTargetingGangster() && ((Gangster) ai).getWorkerPlayer().equals(human)) {
                            nearAmbush = false;
                            break;
                        }
                    }
                } else {
                    MapScreen.logMessage("Error looking up other enemy in map restriction group while dying, this = [" + this + "], other enemy DTO = [" + tmp + "]");
                }
            }
        }

        // Marks the enemy as alerted, which blocks its cleared spot and loot. If every restriction
        // enemy's health is 0 or less, a dialog appears 3 s later.
        if (!isLeaderGangster() && getAnchorPosition() != null && (killerMission || nearAmbush)) {
            Log.debug("AI enemy killed with help of remote player(s), marking as not permanently dead = [" + this + "]");
            alerted = true;
            if (nearAmbush) {
                boolean allDead = true;
                for (privabex.engine.client.domain.entity.Enemy enemy : mapRestriction.getEnemies()) {
                    if (enemy.getHealth() > 0) {
                        allDead = false;
                    }
                }

                if (allDead) {
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.getGameEngine().getImageManager().loadImage("/gfx/gfx_unpacked/unpacked-ui/lock_64.png", new ImageManager.ImageLoadCallback() {
                                @Override
                                public void onImageLoaded(PlatformBitmap bmp) {
                                    String dialogue = "Territory cannot be unlocked by assisting players alone.";
                                    new TimedDialog(new HorizontalLayout(new LayoutElement.ImageButton(bmp), new LayoutElement.Spacer(10, -1), new TextElement(dialogue)), true).addToScreen();
                                }
                            });
                        }
                    }.scheduleIn(3000);
                }
            }
        }

        Log.debug("Dead enemy is initial enemy = " + getCharacter().isInitial() + ", has home position = " + (getAnchorPosition() != null));
        // Only an initial, non-leader enemy with an anchor, in no group or a fully ready group,
        // and not alerted, adds a cleared position.
        if (getCharacter().isInitial() && getAnchorPosition() != null && !isLeaderGangster() && (playerGroup == null || playerGroup.allReady()) && !alerted) {
            addClearedSpot();
        }

        // An execution by the human player always counts as a shotgun kill.
        if (isLeaderGangster() && killer instanceof HumanPlayer && ((HumanPlayer) killer).isExecuting()) {
            Log.debug("Worker being executed, setting kill weapon to shotgun");
            killerWeaponType = WeaponType.SHOTGUN;
        }
        return super.createDeathState(killer, killerWeaponType, bloodIntensity);
    }

    AbstractPlayer.IStateDrawing createStateDrawing(final AbstractPlayer target, final boolean instant)
    {
        Log.debug(new String(new char[]{'E', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F), 'm',
                (char) (int) Math.abs(121L), ' ', 'd', (char) Math.abs(114), (char) (int) Math.abs(97.0F),
                (char) Math.abs(119), (char) (int) Math.abs(105L), 'n', 'g', ' ', (char) (int) Math.abs(119.0F),
                (char) Math.abs(101), 'a', (char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(110L),
                (char) Math.abs(32), (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        final AbstractPlayer.IStateDrawing drawing;
        // The variant depends on whether the enemy sits in a vehicle; processPendingTarget's
        // callers cast the result to the matching state type.
        if (getVehicle() != null)
        {
            drawing = new AbstractPlayer.StateDrawingInVehicle(getVehicle(), getSeat());
        }
        else
        {
            drawing = new AbstractPlayer.StateDrawingNoVehicle(this);
        }
        drawing.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>()
        {
            @Override
            public void perform(AbstractPlayer.CharacterState result)
            {
                // With a target, the enemy turns to it and stamps lastTurnPosition. Without one in
                // a vehicle, it faces out of its seat's side: counter-clockwise from the vehicle
                // for a left seat.
                if (target != null)
                {
                    turnTo(Orientation.between(getCenterX2(), getCenterY2(),
                                               target.getCenterX2(), target.getCenterY2(), getOrientation()));
                    lastTurnPosition = new Position(getX(), getY());
                }
                else if (getVehicle() != null)
                {
                    turnTo(getSeat().isLeft() ?
                           getVehicle().getOrientation().rotateCounterClockwise() :
                           getVehicle().getOrientation().rotateClockwise());
                }
                if (instant)
                {
                    Log.debug(new String(new char[]{'I', (char) Math.abs(110), (char) Math.abs(115), 't',
                            (char) (int) Math.abs(97L), 'n', (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
                            'w', 'i', (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
                            (char) (int) Math.abs(119L), (char) (int) Math.abs(101L), 'a', (char) Math.abs(112),
                            (char) Math.abs(111), (char) (int) Math.abs(110.0)}));
                    Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                    // The sound plays within 2.5 viewports of margin: for an 800-wide viewport,
                    // 2000 on each side.
                    int horizontal = (int) (viewport.getWidth() * 2.5f);
                    int vertical = (int) (viewport.getHeight() * 2.5f);

                    // only play the sound when the enemy is near the visible area
                    if (getBounds().intersectsRectangle(viewport.getMinX2() - horizontal,
                                                        viewport.getMinY2() - vertical,
                                                        viewport.getWidth() + horizontal * 2,
                                                        viewport.getHeight() + vertical * 2))
                    {
                        SoundPlayer.play(SoundManager.assetPathTwo);
                    }
                }
                if (Enemy.this.isMultiplayerSession())
                {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'e', (char) (int) Math.abs(110L), 'd', 'i',
                            (char) Math.abs(110), (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), 'w',
                            (char) Math.abs(101), (char) Math.abs(97), 'p', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(100L),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), 'w', (char) Math.abs(32),
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(102),
                            (char) Math.abs(111), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 'e', 'n',
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), 'y', ' '}) + this);
                    MapScreen mapScreen = MapScreen.getInstance();
                    mapScreen.sendCometMessage(new CometMessagePlayer.Draw(
                            getWeaponType(), getOrientation()), Enemy.this);
                }
            }
        });
        // An instant draw skips the animation sequence.
        if (!instant)
        {
            drawing.setSequence(createAnimationSequence());
        }
        return drawing;
    }

    abstract boolean isAggressive2();

    @Override
    void joinTransaction(final AbstractPlayer player)
    {
        // Returns at once when the engine config's driver flag is set.
        if (MapScreen.getEngineConfig().driver)
        {
            return;
        }
        Integer lastAttack = attackCountsById.get(player.getEntityId());
        int now = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
        // ignore repeated registrations for the same player within a second
        if (lastAttack != null && now - lastAttack < 1000)
        {
            Log.debug(new String(new char[]{'S', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(112.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(116.0), 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(102), 'i', 'g', (char) (int) Math.abs(104.0F), (char) Math.abs(116), ' ',
                    (char) (int) Math.abs(102.0), 'o', 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                    'a', 'm', (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(110L), (char) Math.abs(101), (char) (int) Math.abs(109.0F),
                    (char) Math.abs(121), ' ', (char) (int) Math.abs(119L), 'i', 't', 'h', (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110.0), ' ', 's', (char) (int) Math.abs(104L), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                    (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L)}));
            return;
        }
        attackCountsById.put(player.getEntityId(), now);
        super.joinTransaction(player);
        // After joining, a living enemy that is not a flanking gangster queues an active reaction,
        // so it draws without a warning line.
        if (!isDead() && !getCompanions().isEmpty() && !isFlankingGangster())
        {
            Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', ' ', (char) (int) Math.abs(101L), 'n',
                    (char) Math.abs(101), (char) (int) Math.abs(109L), (char) Math.abs(121), (char) Math.abs(32),
                    (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0), 't',
                    (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(116), 'o', (char) Math.abs(32),
                    'f', (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116L),
                    (char) Math.abs(105), 'n', 'g', (char) Math.abs(32), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            Enemy.Chase chase = addPendingTarget(player);
            if (chase != null)
            {
                chase.active = true;
            }
        }
        // A state exists on both paths here, so ensurePathGroup can build the assigner.
        // Reassignment runs only when the player is not yet assigned.
        if (getPlayerGroup() != null || hasController())
        {
            ensurePathGroup();
            if (!getPlayerGroup().isAssigned(player))
            {
                getPlayerGroup().update();
            }
        }
    }

    /**
     * Accuracy in percent, used as the hit chance and for the dodge speed boost.
     */
    public int getEntityValue()
    {
        return entity.getAccuracyPercent();
    }

	/**
	 * Picks a target, and either returns a shooting or holstering state, or starts a chase route.
	 * @return the state to switch to, or <code>null</code> to keep the current one.
	 */
	AbstractPlayer.CharacterState decideState() {
		enemies.clear();
		// Rebuilds the threat list without force each call. A target that drops out of it is
		// forgotten.
		collectNearbyThreats(enemies, false);
		if (target != null && !enemies.contains(target)) {
			target = null;
		}
		if (!enemies.isEmpty()) {
			if (hasController()) {
				// Grouped enemies take their target from the assigner. An unreachable target in a
				// vehicle forces reassignment. Without a target, reassignment is throttled to 250
				// ms, and the assignment is read only when no update is pending.
				if (getPlayerGroup() != null) {
					boolean waitingForUpdate = false;
					if (target != null && 	getVehicle()!=null && !canInteractWith2(target)) {
						target = null;
						getPlayerGroup().update();
					} else if (target == null) {
						waitingForUpdate = !groupUpdateThrottle.isElapsed();
						if (!waitingForUpdate) {
							getPlayerGroup().update();
						}
					}
					if (!waitingForUpdate && (target == null || target.isDead())) {
						target =  getPlayerGroup().getAssignment(this);
					}
				}
			} else { 
				// Alone, the enemy picks the nearest living engaged player that is also a threat
				// and, in a vehicle, reachable from the seat.
				if (target == null || target.isDead() 
				|| getVehicle()!=null && !canInteractWith2(target)) {
					target = null;
					playerSlots.clear();
					//Nearest target selection.
					synchronized (companionsLock) {
						for (Engagement c : getCompanions()) {
							if (!c.getPlayer().isDead() && enemies.contains(c.getPlayer()) && (getVehicle() == null || canInteractWith2(c.getPlayer()))) {
								int distance = GeometryUtil.distance(getX(), getY(), c.getPlayer().getX(), c.getPlayer().getY());
								playerSlots.put(distance, c.getPlayer());
							}
						}
					}
					if (!playerSlots.isEmpty()) {
							Iterator<Map.Entry<Integer, AbstractPlayer>> i = playerSlots.entrySet().iterator();
							target = i.next().getValue();
					}
				}
			}
			// Precedence makes this: no target, or a session with more than 1000 ticks since the
			// last scan.
			if (target == null || MultiplayerManager.getInstance().getSessionId() != null
					&& MapScreen.getGameEngine().getCurrentTick() - decisionTicks > 1000) {
				Rectangle view = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
				scanForTargets(enemies, view);
			}
			if (target != null) {
				boolean targetable = canTarget(target);
				synchronized(routeLock) {
					Route route = getRoute();
					// A chase is dropped when it follows a different player or the target is
					// targetable, and always when it is a revised copy of a ChaseRoute.
					if (
						route instanceof ChaseRoute && (!((ChaseRoute)route).target.equals(target) || !targetable) || 
						route instanceof Route.RevisedRoute && ((Route.RevisedRoute)route).getOriginalRoute() instanceof ChaseRoute								
					) {
						setRoute(null);
					}
				}
				// This may set a DodgeRoute, which then suppresses the turn and the shot below.
				updateEvasion();	
				if (getRoute() == null) {
					// The enemy turns only when the target is moving or it has itself moved since
					// the last turn. While lastTurnPosition is null, only target movement causes a
					// turn.
					if (target.getVelocity().getX() != 0 || target.getVelocity().getY() != 0 
							|| (lastTurnPosition != null &&(lastTurnPosition.getX() != getX() || lastTurnPosition.getY() != getY()))) {									
						turnTo(Orientation.between(getCenterX2(), getCenterY2(), target.getCenterX2(), target.getCenterY2(), getOrientation()));
						lastTurnPosition = new Position(getX(), getY());
					}
				}
				// A shot window opens only without a route, after the fire delay, when canTarget
				// is false, and against a living target who is not drawing.
				if (getRoute()  == null && MapScreen.getGameEngine().getCurrentTick() - attackDelay > rangeLimit
						&& !targetable 
						&&  !target.isDead() && !target.isDrawing() ){
					// A new burst begins when none is left, in a vehicle or with no aim pending.
					// On foot, more than 5000 ticks after the last evasion, it first schedules an
					// evasion for the next tick; after that evasion, the next call sets a burst
					// with a 600 to 800 tick aim delay.
					if (dodgeCooldown <= 0 && 
						(getVehicle() != null || aimTicks == 0)) {
						burstCount = 0;
						if ( getVehicle() == null && 
						 MapScreen.getGameEngine().getCurrentTick() - cooldownTimer > 5000 ) {
							aimTicks = MapScreen.getGameEngine().getCurrentTick() + 1;
						} else {
							if (getWeaponType().equals(WeaponType.MACHINEGUN)) {
								dodgeCooldown = 1;
							} else {
								dodgeCooldown = getWeaponType().equals(WeaponType.SHOTGUN) ? (int)(1 + Math.round(Math.random() * 2d)) : (int)(3 + Math.round(Math.random() * 3d));
							}
							aimTicks = MapScreen.getGameEngine().getCurrentTick() + (int)Math.round(200d * Math.random() + 600d);
						}
					}
					// Fires when shots remain and, on foot, the aim time has come. On-screen
					// pedestrians are added as possible targets.
					if (dodgeCooldown > 0 && (
							getVehicle() != null ||
						MapScreen.getGameEngine().getCurrentTick() - aimTicks >= 0)) {
						possibleTargets.clear();
						possibleTargets.addAll(enemies);					
						Rectangle view = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
						for (AbstractPlayer p : getMapInstance().getAis()) {
							if (view.intersects(p.getGroundRect()) && p instanceof Pedestrian) {
								possibleTargets.add(p);
							}
						}
						AbstractPlayer.IStateShooting state = createShootingState(possibleTargets, null);
						if (state != null) {
							// One burst shot is used. Two evasion-free cover shots end it half the
							// time, and a third always does, which reschedules an immediate aim.
							dodgeCooldown--;
							if (burstCount == 2 && Math.random() > 0.5f || burstCount > 2) {
								//Resets the burst going on and the aim delay.
								dodgeCooldown = 0;
								aimTicks = MapScreen.getGameEngine().getCurrentTick() + 1;
							}
							return (AbstractPlayer.CharacterState) state;
						}
					}	
					
				}
				
			}
		}
		
		// The chase search needs an enemy on foot with engagements and no route.
		if (getRoute()  == null && !getCompanions().isEmpty() &&  getVehicle() == null  ) {
			boolean anyEnemies = false;
			synchronized (companionsLock) {
				for (Engagement engagement: getCompanions()) {
					if (engagement.getPlayer().isDead()) continue;
					// Any living engaged threat within sight range keeps the enemy where it is.
					if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getSightRange() && enemies.contains(engagement.getPlayer())) {
						anyEnemies = true;
						break;
					}
				}
			}
			
			if (!anyEnemies) {
				// Post-increment: calls with values 0 to 5 return, and the 7th call resets the
				// count and searches, so an out-of-sight enemy searches every 7th call.
				if (alertLevel++ > 5) {
					alertLevel = 0;
				} else {
					return null;
				}
			} else {
				return null;
			}				
			
			AbstractPlayer goal = null;
			Rectangle hitBox = null;
			
		
			boolean aggressiveOutOfBounds;
			// An aggressive enemy farther from its anchor than attack range skips the group search
			// and the local-player and in-range searches. The targeting-gangster branch, the
			// gang-member search and the anchor fallback still run. One without an anchor (a soldier
			// following the player) is never out of bounds.
			aggressiveOutOfBounds = isAggressive() && getAnchorPosition() != null && GeometryUtil.distanceBetween(getAnchorPosition(), getPosition()) > getAttackRange();
			// Group first: the first engaged player that collides with any member becomes the
			// goal, using that player's collision bounds.
			if (getState() != null && !aggressiveOutOfBounds) {
				lp: for (AbstractPlayer p : getState().getPlayers()) {
					synchronized(p.companionsLock) {
						for (Engagement engagement : p.getCompanions()) {
							if (p.collidesWith(engagement.getPlayer())) {
								goal = engagement.getPlayer();
								hitBox = engagement.getPlayer().getCollisionBounds();
								break lp;
							}
						}
					}
				}
				if (goal != null) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), 'h', (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
							(char) Math.abs(103), ' ', (char) Math.abs(101), (char) Math.abs(110), 'e',
							(char) Math.abs(109), (char) (int) Math.abs(121.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(115.0F), (char) Math.abs(112), (char) Math.abs(111), 't', 't',
							'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(98.0F), 'y', (char) (int) Math.abs(32.0F), 'g',
							(char) Math.abs(114), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
							(char) (int) Math.abs(112.0F), (char) Math.abs(32), (char) (int) Math.abs(109.0F),
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0F),
							(char) (int) Math.abs(98L), (char) (int) Math.abs(101L), 'r', ':', ' '}) + goal);
				}
			} else if (isTargetingGangster()) {				
				// A targeting gangster chases a living engaged player touching the human player,
				// or else one touching another of that player's workers.
				synchronized(companionsLock) {
					for (Engagement engagement : getCompanions()) {
						if (engagement.getPlayer().isDead()) continue;
						if (getMapInstance().getHumanPlayer().collidesWith(engagement.getPlayer())) {
							Log.debug(new String(new char[]{'S', (char) (int) Math.abs(111L), (char) Math.abs(108),
									'd', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
									(char) Math.abs(99), (char) (int) Math.abs(104.0F),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(115L),
									(char) Math.abs(105), (char) (int) Math.abs(110.0F),
									(char) (int) Math.abs(103.0), (char) Math.abs(32),
									(char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116L),
									(char) (int) Math.abs(45.0), (char) Math.abs(111),
									(char) (int) Math.abs(102.0F), '-', (char) (int) Math.abs(115L),
									(char) (int) Math.abs(105.0F), 'g', (char) (int) Math.abs(104.0),
									(char) (int) Math.abs(116.0), ' ', 'e', (char) (int) Math.abs(110.0F),
									(char) (int) Math.abs(101.0F), (char) Math.abs(109), 'y', ' ',
									(char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), ' ',
									(char) (int) Math.abs(98.0), (char) (int) Math.abs(121.0F),
									(char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(117.0F),
									(char) Math.abs(109), 'a', 'n', (char) Math.abs(32), 'p',
									(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0F), 'y',
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L)}));
							goal = engagement.getPlayer();
							hitBox = engagement.getPlayer().getCollisionBounds();
							break;
						} else if (goal == null) {
							for (WorkerStatus soldierStatus : getMapInstance().getHumanPlayer().getProfile().getWorkers()) {
								if (!soldierStatus.getWorker().equals(this.getCharacter())) {
									if (getMapInstance().getAIForCharacter(soldierStatus.getWorker()).collidesWith(engagement.getPlayer())) {
										Log.debug(new String(new char[]{'S', 'o', 'l', (char) Math.abs(100), 'i',
												(char) (int) Math.abs(101.0), 'r', (char) Math.abs(32), 'c', 'h',
												'a', (char) (int) Math.abs(115.0), (char) (int) Math.abs(105L),
												(char) (int) Math.abs(110.0F), (char) Math.abs(103), ' ',
												(char) (int) Math.abs(111.0F), (char) Math.abs(117),
												(char) (int) Math.abs(116.0), '-', 'o', (char) Math.abs(102),
												(char) (int) Math.abs(45.0F), 's', (char) (int) Math.abs(105.0),
												(char) Math.abs(103), 'h', (char) Math.abs(116),
												(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
												(char) (int) Math.abs(110L), (char) (int) Math.abs(101L),
												(char) Math.abs(109), (char) Math.abs(121), ' ',
												(char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
												(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L),
												(char) (int) Math.abs(32L), 'b', 'y', (char) Math.abs(32),
												(char) (int) Math.abs(111L), 't', (char) Math.abs(104),
												(char) (int) Math.abs(101.0), (char) Math.abs(114),
												(char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), 'o',
												(char) (int) Math.abs(108L), (char) Math.abs(100), 'i', 'e',
												(char) Math.abs(114)}));
										goal = engagement.getPlayer();						
										hitBox = engagement.getPlayer().getCollisionBounds();
										break;
									}
								}
							}
							if (goal != null) {
								break;
							}
						}						
					}
				}
			}
			if (goal == null 
					&& !aggressiveOutOfBounds) {
				// The human player is chased while alive, engaged and within attack range, toward
				// the rectangle found by findHitRectangle. Without one, an enemy away from home
				// heads back to its anchor.
				if (goal == null && !getMapInstance().getHumanPlayer().isDead() 
						&& GeometryUtil.distance(getX(), getY(), getMapInstance().getHumanPlayer().getX(), getMapInstance().getHumanPlayer().getY()) < getAttackRange()
						&& findCompanionFor(getMapInstance().getHumanPlayer()) != null) {
					Log.debug(new String(new char[]{'T', 'r', (char) (int) Math.abs(121L),
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(116.0), 'o',
							' ', 'c', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F),
							(char) Math.abs(115), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(116.0), 'h', 'e', ' ', (char) (int) Math.abs(104.0F),
							(char) (int) Math.abs(117.0), 'm', (char) Math.abs(97), 'n',
							(char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(108L), 'a',
							(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), (char) Math.abs(32), 'o',
							(char) (int) Math.abs(117L), 't', (char) (int) Math.abs(45L),
							(char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(45.0), 's',
							(char) Math.abs(105), (char) (int) Math.abs(103L), (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(99.0F), 'a', 't', (char) Math.abs(105),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), (char) Math.abs(32),
							(char) Math.abs(91)}) + getMapInstance().getHumanPlayer().getProfile().getPosition()
							+ new String(new char[]{(char) Math.abs(93)}));				
					hitBox = findHitRectangle(getMapInstance().getHumanPlayer());
					if (hitBox != null) {
						goal = getMapInstance().getHumanPlayer();
					} else {
						Log.info(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(100L), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't', ' ',
								(char) Math.abs(102), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
								(char) Math.abs(100), (char) Math.abs(32), 'a', 'n',
								(char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) Math.abs(115), 's',
								(char) (int) Math.abs(117L), 'm', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(108L), 'o',
								(char) (int) Math.abs(99L), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F),
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(32.0F), 'f', 'o', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(32.0), 't', (char) Math.abs(104), 'e',
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F),
								(char) (int) Math.abs(117.0), 'm', (char) Math.abs(97),
								(char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(112L),
								(char) Math.abs(108), (char) (int) Math.abs(97L), 'y',
								(char) (int) Math.abs(101.0), 'r', (char) Math.abs(32),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), ' ',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(117.0),
								(char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(116L),
								(char) Math.abs(111), (char) (int) Math.abs(32L), (char) (int) Math.abs(102L),
								'r', (char) Math.abs(111), (char) (int) Math.abs(109.0), ' ',
								(char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0),
								(char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L),
								(char) (int) Math.abs(39.0F), (char) Math.abs(115), ' ',
								(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n',
								(char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(114L),
								(char) (int) Math.abs(97L), (char) Math.abs(105), (char) (int) Math.abs(108.0)}));
						if (getAnchorPosition() != null && !isGangsterAtHome()) {
							Log.info(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(117L),
									(char) Math.abs(110), 'n', 'i', 'n', (char) (int) Math.abs(103L),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0), 'a',
									(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(116.0), (char) Math.abs(111), (char) Math.abs(32),
									'h', 'o', (char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(32L), 'l', (char) (int) Math.abs(111.0), 'c',
									(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0),
									(char) Math.abs(105), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
									(char) Math.abs(32), (char) (int) Math.abs(119.0F), 'h',
									(char) (int) Math.abs(105L), (char) Math.abs(108), (char) Math.abs(101),
									' ', 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(107.0F), (char) (int) Math.abs(105L),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), ' ',
									(char) (int) Math.abs(102.0), 'o', (char) Math.abs(114),
									(char) (int) Math.abs(32.0), (char) Math.abs(112), 'l', (char) Math.abs(97),
									(char) Math.abs(121), (char) (int) Math.abs(101L), 'r'}));
							goal = getMapInstance().getHumanPlayer();
							hitBox = new Rectangle(getAnchorPosition().getRoundedX() + getBounds2().getMinX2(), getAnchorPosition().getRoundedY() + getBounds2().getMinY2(), getBounds2().getWidth(), getBounds2().getHeight());
						}
					}
				}
			
				// Next, the first living engaged player in range and not colliding with this enemy
				// that has a hit rectangle.
				if (goal == null) {
					synchronized(companionsLock) {
						for (Engagement engagement : getCompanions()) {
							if (engagement.getPlayer().isDead()) continue;
							if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getAttackRange()
									&& !collidesWith(engagement.getPlayer())) {								
									hitBox = findHitRectangle(engagement.getPlayer());
									if (hitBox != null) {
										goal = engagement.getPlayer();
										break;
								}
							}
						}
					}
				}
				
				// Then the rectangle the group recorded for such a player in computeSearchWindow
				// or createAttackState.
				if (goal == null && playerGroup != null) {
					synchronized(companionsLock) {
						for (Engagement engagement : getCompanions()) {
							if (engagement.getPlayer().isDead()) continue;
							if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getAttackRange()
									&& !collidesWith(engagement.getPlayer())) {
								// The player group supplies the rectangle to head for. A null
								// rectangle moves on to the next companion.
								Rectangle safeZone = playerGroup.getRectangle(engagement.getPlayer());
								if (safeZone != null) {
									Log.debug(new String(new char[]{'C', (char) (int) Math.abs(104L), 'a',
											(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0),
											(char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F),
											(char) (int) Math.abs(111.0F), (char) (int) Math.abs(112.0), 'p',
											(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), 'e', 'n',
											(char) Math.abs(116), ' ', 'a', (char) (int) Math.abs(116L),
											(char) Math.abs(32), (char) Math.abs(112), 'o',
											(char) (int) Math.abs(115.0), (char) Math.abs(105), 't',
											(char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F),
											(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
											(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0), 's', 't',
											' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
											(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) Math.abs(32),
											(char) (int) Math.abs(98.0), 'y', ' ', (char) (int) Math.abs(103.0F),
											(char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(117L),
											(char) (int) Math.abs(112.0), ' ', (char) (int) Math.abs(91L)})
											+ safeZone + new String(new char[]{(char) Math.abs(93)}));
									goal = engagement.getPlayer();
									hitBox = safeZone;
									break;									
								}
							}
						}
					}
				}
			}
			
			// A gangster also chases an engaged player who is fighting a fellow member of the same
			// gang inside that gang's territory, within 2.5 times attack range: 1250 with the base
			// range.
			if (goal == null && (this instanceof Gangster)) {
				Gangster gangster = (Gangster)this;
				if (gangster.getEnemyGangInstance()!=null) {
					EnemyGangInstance instance = gangster.getEnemyGangInstance();
					AbstractPlayer.Engagement []companionsCopy;
					synchronized(companionsLock) {
						companionsCopy = getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);
					}
					for (AbstractPlayer.Engagement companion : companionsCopy) {
						if (companion.getPlayer().isDead() || collidesWith(companion.getPlayer())) {
							continue;
						}
						AbstractPlayer enemy = null;
						synchronized(companion.getPlayer().companionsLock) {
							for (AbstractPlayer.Engagement enemyCompanion : companion.getPlayer().getCompanions()) {
								if (!(enemyCompanion.getPlayer() instanceof Gangster)) {
									continue;
								}
								Gangster nearEnemy = (Gangster)enemyCompanion.getPlayer();
								if (!nearEnemy.equals(this)
										&& instance.equals(nearEnemy.getEnemyGangInstance())
										&& instance.getTerritory().containsPosition(nearEnemy.getCenterPosition())
										&& companion.getPlayer().collidesWith(nearEnemy)
										) {
									enemy = nearEnemy;
									break;
								}
							}
						}
						
						int nearbyDistance = (int)(getAttackRange() * 2.5f);
						if (enemy != null && GeometryUtil.distance(getX(), getY(), enemy.getX(), enemy.getY()) < nearbyDistance) {
							Log.debug(new String(new char[]{'C', (char) Math.abs(104), (char) (int) Math.abs(97L),
									's', (char) Math.abs(105), (char) Math.abs(110),
									(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F), 'e',
									(char) (int) Math.abs(109.0), (char) Math.abs(121), ' ',
									(char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
									(char) Math.abs(103), (char) (int) Math.abs(104.0F), 't',
									(char) (int) Math.abs(105L), 'n', (char) Math.abs(103),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'e',
									(char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(119L), ' ', 'g', 'a',
									(char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(109L), (char) Math.abs(101), 'm',
									(char) (int) Math.abs(98L), (char) (int) Math.abs(101.0F), 'r',
									(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(116.0),
									(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F),
									(char) Math.abs(115), (char) (int) Math.abs(32.0), '=', ' ',
									(char) Math.abs(91)}) + this
									+ new String(new char[]{(char) Math.abs(93),
									(char) (int) Math.abs(44.0), ' ', 'e', 'n', (char) Math.abs(101), 'm',
									(char) Math.abs(121), (char) (int) Math.abs(32.0), (char) Math.abs(61),
									(char) (int) Math.abs(32.0), '['}) + companion.getPlayer() + new String(new char[]{']',
									(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), 'f',
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(108.0),
									(char) (int) Math.abs(108.0), (char) Math.abs(111),
									(char) Math.abs(119), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(103L), 'a', (char) Math.abs(110), 'g',
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(109L),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0),
									(char) Math.abs(98), (char) (int) Math.abs(101L), (char) Math.abs(114),
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F),
									(char) (int) Math.abs(32.0), '['}) + enemy
									+ new String(new char[]{(char) (int) Math.abs(93.0)}));
							goal = companion.getPlayer();
							hitBox = companion.getPlayer().getCollisionBounds();
							break;
						}
					}
					
				}
			}
			
			// Last resort: head back to the anchor while an engaged player is in range.
			if (goal == null && getAnchorPosition() != null && !isGangsterAtHome() ) {
				synchronized(companionsLock) {
					for (Engagement engagement : getCompanions()) {
						if (engagement.getPlayer().isDead()) continue;
						if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getAttackRange()
								&& !collidesWith(engagement.getPlayer())) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(78L), (char) (int) Math.abs(111.0F),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L),
									(char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F),
									(char) (int) Math.abs(115.0F), 'e', (char) Math.abs(32),
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), 'u', 't', 'e',
									(char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0), 'e',
									(char) (int) Math.abs(115.0F), 'o', (char) (int) Math.abs(108.0F),
									(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(100.0F), (char) Math.abs(44), ' ',
									(char) Math.abs(114), (char) (int) Math.abs(117.0), 'n', 'n',
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
									(char) Math.abs(103), (char) (int) Math.abs(32.0F), 'b',
									(char) Math.abs(97), 'c', (char) (int) Math.abs(107.0F), ' ', 't',
									(char) (int) Math.abs(111.0), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F),
									(char) Math.abs(109), (char) (int) Math.abs(101L), ' ',
									(char) Math.abs(108), (char) (int) Math.abs(111.0), 'c',
									(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i', 'o',
									(char) (int) Math.abs(110.0F)}));
							goal = engagement.getPlayer();
							hitBox = new Rectangle(getAnchorPosition().getRoundedX(), getAnchorPosition().getRoundedY(), goal.getBounds2().getWidth(), goal.getBounds2().getHeight());
							break;
						}
					}
				}
			}
			
			// With no goal, the enemy holsters after more than 13 s without fight activity: the
			// group's latest time, or getLastActivityTime when alone.
			if (goal == null) {
				if (!isLeaderGangster() || !!getMapInstance().getHumanPlayer().getCompanions().isEmpty()) {
					long lastActivity;
					if (getState() != null) {
						lastActivity = getState().getLatestTime();
					} else {
						lastActivity = getLastActivityTime();
					}
					if (System.currentTimeMillis() - lastActivity > 13000L) {
						Log.info(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(111.0), 'u',
								'l', 'd', (char) Math.abs(32), 'n', (char) Math.abs(111),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) Math.abs(102),
								(char) Math.abs(105), (char) (int) Math.abs(110L), 'd', (char) Math.abs(32), 'e',
								(char) Math.abs(110), 'e', (char) Math.abs(109), (char) (int) Math.abs(121.0F), ' ',
								't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32.0), 'c', 'h', 'a',
								(char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(101L), 'v', (char) (int) Math.abs(101L),
								(char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(104L), (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(117.0F), (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(97.0),
								(char) (int) Math.abs(99.0), (char) Math.abs(116), (char) (int) Math.abs(105L), 'v',
								(char) (int) Math.abs(101.0), (char) Math.abs(32), 'o', 'p',
								(char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(115.0F), ' ', 'a', (char) (int) Math.abs(114.0), 'e',
								(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'l',
								(char) (int) Math.abs(108.0), ' ', (char) (int) Math.abs(111.0F),
								(char) Math.abs(117), 't', (char) (int) Math.abs(32.0), (char) Math.abs(111),
								(char) (int) Math.abs(102L), ' ', 's', (char) (int) Math.abs(105L),
								(char) (int) Math.abs(103.0), 'h', (char) (int) Math.abs(116L), ',',
								(char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(114.0F), 'o',
								(char) (int) Math.abs(98L), (char) Math.abs(97), (char) (int) Math.abs(98.0F), 'l',
								(char) (int) Math.abs(121.0), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(116L),
								(char) Math.abs(32), (char) (int) Math.abs(111.0), (char) (int) Math.abs(102L), ' ',
								'r', 'a', (char) Math.abs(110), (char) (int) Math.abs(103L),
								(char) (int) Math.abs(101.0F), (char) (int) Math.abs(44L), (char) Math.abs(32),
								(char) (int) Math.abs(104.0), (char) (int) Math.abs(111L), 'l',
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) Math.abs(101),
								(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
								(char) Math.abs(103), (char) Math.abs(32), '(', (char) Math.abs(76), 'a',
								(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) Math.abs(32),
								(char) (int) Math.abs(102L), 'i', (char) (int) Math.abs(103L), 'h',
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'a',
								(char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(105L), 'v', 'i', (char) Math.abs(116),
								(char) (int) Math.abs(121.0F), (char) Math.abs(32), (char) (int) Math.abs(61L), ' '})
								+ (System.currentTimeMillis() - lastActivity) + new String(new char[]{(char) Math.abs(109),
								's', (char) Math.abs(32), 'a', (char) Math.abs(103), (char) (int) Math.abs(111L),
								(char) Math.abs(41)}));
						return (AbstractPlayer.CharacterState) beginHolstering(false);
					}
				}
			}	else {
				Log.debug(new String(new char[]{(char) (int) Math.abs(67L), 'h', (char) (int) Math.abs(97.0),
						(char) Math.abs(115), 'i', (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32),
						(char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't',
						(char) (int) Math.abs(45.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F),
						(char) (int) Math.abs(45.0), 's', 'i', (char) (int) Math.abs(103.0F), 'h',
						(char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), 'm', (char) Math.abs(121),
						(char) Math.abs(58), (char) Math.abs(32)}) + goal
						+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(108.0), 'a', 's', (char) (int) Math.abs(116.0F),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0),
						(char) Math.abs(101), (char) Math.abs(110), (char) (int) Math.abs(32.0F), 'a',
						(char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(115L), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) Math.abs(111),
						(char) Math.abs(110), ' ', (char) (int) Math.abs(39.0F)}) + hitBox
						+ new String(new char[]{(char) Math.abs(39)}));
				// A goal in a vehicle standing in an out-of-bounds area is replaced by a free
				// position found near that area.
				if (goal.getVehicle() != null && mapQuery2.isInOutOfBoundsArea(hitBox.getMinX2(), hitBox.getMinY2(), hitBox.getWidth(), hitBox.getHeight(), false, goal, null)) {
					Log.debug(new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(97.0F), 's', 'e', 'd', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(109.0F), 'y', ' ', 'i',
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) Math.abs(105),
							(char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(118.0F), 'e',
							(char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99L), 'l', 'e', ',',
							(char) Math.abs(32), 'f', (char) (int) Math.abs(105L), 'n', 'd',
							(char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) Math.abs(103), ' ',
							(char) (int) Math.abs(110L), 'e', 'a', (char) Math.abs(114), (char) Math.abs(101), 's',
							(char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(112.0), 'o',
							(char) (int) Math.abs(115L), 'i', 't', (char) Math.abs(105),
							(char) (int) Math.abs(111.0), 'n', ' ', (char) (int) Math.abs(102.0),
							(char) Math.abs(111), (char) Math.abs(114), ' ', 'c', (char) (int) Math.abs(104.0),
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(101L),
							' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) Math.abs(117),
							(char) (int) Math.abs(116.0F), (char) Math.abs(101)}));
					Position spot = findFreePosition(getMapInstance(), new Position(hitBox.getMinX2(), hitBox.getMinY2()),100, 30, 0, true, false, hitBox, getPosition(), getBounds2().getWidth(), getBounds2().getHeight(), true, true,mapQuery2);
					if (spot != null) {
						hitBox = new Rectangle(spot.getRoundedX(), spot.getRoundedY(), hitBox.getWidth(), hitBox.getHeight());
					}
				}
				
				// The result is read right after the request returns, so it relies on the callback
				// having run by then.
				final ValueHolder<PathRequestManager.PathResult> holder = new ValueHolder<>();
				PathRequestManager.getInstance().requestPathWithFlags(getX() + getBounds2().getMinX2(),getY() + getBounds2().getMinY2(),
						hitBox.getMinX2(), hitBox.getMinY2(), this, true, true, new CallbackParam<PathRequestManager.PathResult>() {
		
					@Override
					public void perform(PathRequestManager.PathResult param) {
						holder.value = param;
					}
					
				}, true);
				PathRequestManager.PathResult result = holder.value;
				List<Route.WayPoint> wayPoints = result.isEmpty() ? null : result.getWayPoints();
				if (wayPoints == null) {
					result.isEmpty();
				} else  {
					synchronized(routeLock) {
						// The chase route remembers the goal, so the armed-idle handler can drop
						// it once that player dies.
						setRoute(new ChaseRoute(goal, wayPoints));
						
					}
				}
			}
		}
	
		
		return null;
	}

    long getIdleTimeout() {
        return 90000L;
    }

    StateIdle createIdleState(final boolean calculateTransitions) {
        // Only when transitions are wanted, with no route, with idle animations allowed and
        // without offline access.
        if (calculateTransitions && getRoute() == null && !enabled) {
            turnTo(getCharacter().getIdleOrientation());

            if (!MapScreen.hasOfflineAccess()) {
                final EnemyStateIdleAnimationPlaying enemyIdle;
                AnimationSequence animSequence;

                // The first idle animation moves from standing to idle 1 and resets idleTicks.
                if (getOrientationLockFlag() == null) {
                    enemyIdle = new EnemyStateIdleAnimationPlaying(Enemy.this);
                    enemyIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                        @Override
                        public void perform(final CharacterState ignored) {
                            setDrawWeaponOverride(true);
                            idleTicks = 0;
                        }
                    });
                    animSequence = new AnimationSequence(getOrLoadResource().getStandingToIdle1Sprite(), null);
                } else if (idleTicks++ > frameRate / 60 && Math.random() < 0.005) {
                    enemyIdle = new EnemyStateIdleAnimationPlaying(Enemy.this);
                    enemyIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                        @Override
                        public void perform(final CharacterState ignored) {
                            setDrawWeaponOverride(getOrientationLockFlag() != null && !getOrientationLockFlag());
                            turnTo(getCharacter().getIdleOrientation());
                        }
                    });
                    animSequence = new AnimationSequence(getOrientationLockFlag() ? getOrLoadResource().getIdle1ToIdle2Sprite()
                            : getOrLoadResource().getIdle2ToIdle1Sprite(), null);
                } else {
                    return null;
                }

                enemyIdle.setSequence(animSequence);

                return enemyIdle;
            }
        }

        return null;
    }

    @Override
    public void setState(final PlayerGroup state) {
        if (state != null) {
            // The enemy moves between groups. Passing null leaves the current group, which must
            // then be set. The group id is stored as a string on the character.
            if (playerGroup != null && playerGroup != state) {
                playerGroup.removePlayer(this);
            }
            state.addPlayer(this);
        } else {
            playerGroup.removePlayer(this);
        }

        playerGroup = state;

        getCharacter().setGroup(state != null ? String.valueOf(state.getId()) : null);
    }

    int getDecisionInterval() {
        return 20000;
    }

    boolean hasController() {
        return getState() != null;
    }

    @Override
    public PlayerGroup getState() {
        return playerGroup;
    }

    @Override
    CharacterState resolveTransition(final CharacterState previousState, final CharacterState mostRecentState) {
        // The Enemy handlers run first, and the superclass decides when they return null.
        final CharacterState transition = applyStateTransition(previousState, mostRecentState, stateManager);

        return transition == null ? super.resolveTransition(previousState, mostRecentState) : transition;
    }

    @Override
    public CharacterState updateOffscreenState(final AbstractPlayer player, final PositionAndElevation positionAndElevation) {
        synchronized (routeLock) {
            // Going off screen ends an evasion move and records a grudge against the player
            // involved.
            if (getRoute() instanceof DodgeRoute) {
                setRoute(null);
                getVelocity().setX(0.0F);
                getVelocity().setY(0.0F);
            }
        }

        recordIgnoredPlayer(player);

        return super.updateOffscreenState(player, positionAndElevation);
    }

    @Override
    protected void moveAlongRoute() {
        // A DodgeRoute is cleared here and the enemy stops. A FollowPlayerRoute is walked only
        // while the hitbox intersects the viewport and is dropped otherwise. Every other route is
        // walked.
        synchronized (routeLock) {
            if (getRoute() instanceof DodgeRoute) {
                setRoute(null);
                getVelocity().setX(0.0F);
                getVelocity().setY(0.0F);
            } else if (!(getRoute() instanceof FollowPlayerRoute)
                    || PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getHitbox())) {
                super.moveAlongRoute();
            } else {
                setRoute(null);
                getVelocity().setX(0.0F);
                getVelocity().setY(0.0F);
            }
        }
    }

    /**
     * Returns false here, so the delayed aggro against a dealing player in scanForTargets never
     * starts unless overridden.
     */
    protected boolean canTargetPlayers(final AbstractPlayer player, final AbstractPlayer thisPlayer,
            final AbstractPlayer weapon) {
        return false;
    }

    @Override
    CharacterState createAttackState(final AbstractPlayer player, final PositionAndElevation source,
            final VehicleInstance projectile, int projectileId) {
        // While the vehicle's navigable driver is blocked, the count becomes a random 1 to 5.
        if (projectile != null && projectile.getDriver() instanceof Navigable
                && ((Navigable) projectile.getDriver()).isBlocked()) {
            // Random count between 1 and 5 while the vehicle's driver is blocked
            projectileId = Math.max(1, (int) Math.round(Math.random() * 5.0));
        }

        // playerGroup is read once so that the null check and the use see the same group.
        final PlayerGroup group = playerGroup;
        if (group != null) {
            group.putRectangle(player, player.getCollisionBounds());
        }

        return super.createAttackState(player, source, projectile, projectileId);
    }

    public CometMessagePlayer.PlayerInfoProvider getRemotePlayerInfo() {
        if (cometListener == null) {
            // Reports this enemy to the network as a pedestrian with no profile (-1). A leader
            // gangster reports the local profile as its boss.
            cometListener = new CometMessagePlayer.PlayerInfoProvider() {
                @Override
                public long getProfileId() {
                    return -1;
                }

                @Override
                public long getMultiplayerId() {
                    // The persisted id when positive, otherwise the unpersisted one.
                    return getCharacter().getId() > 0 ? getCharacter().getId() : getCharacter().getUnpersistedId();
                }

                @Override
                public CometMessagePlayer.RemotePlayerState getPlayerState() {
                    final Route route = getRoute();
                    final Route.WayPoint lastPoint = route == null ? null : route.getLastWaypoint();

                    return new CometMessagePlayer.RemotePlayerState(getCounter(), getX(), getY(), getOrientation(),
                            getCharacterHeight(), isArmed() ? Long.valueOf(getWeaponType().getId()) : null,
                            getRemainingHealth(), getCharacter().getDrugs(), lastPoint, isStationary(),
                            getVehicle() == null ? 0L : getVehicle().getVehicleEntity().getType().getTypeId(), getSeat());
                }

                @Override
                public String getGameId() {
                    return MultiplayerManager.getInstance().getSessionId();
                }

                @Override
                public long getBossId() {
                    return isLeaderGangster() ? MapScreen.getInstance().getProfile().getId() > 0 ? MapScreen.getInstance()
                            .getProfile().getId() : MapScreen.getInstance().getProfile().getUnpersistedId() : -1;
                }
            };
        }

        return cometListener;
    }

    @Override
    boolean isVehicleEntryBlocked() {
        // Workers cannot enter vehicles during a session.
        return getCharacter().getWorkerStatus() != null && MultiplayerManager.getInstance().getSessionId() != null
                || super.isVehicleEntryBlocked();
    }

    @Override
    public privabex.engine.client.domain.entity.Enemy getCharacter() {
        return entity;
    }

    public Orientation getOrientation2() {
        return entity.getIdleOrientation();
    }

    @Override
    void onRevived() {
        Log.debug(new String(new char[]{(char) (int) Math.abs(82L), (char) Math.abs(101), (char) (int) Math.abs(118.0),
                (char) Math.abs(105), 'v', (char) Math.abs(105), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(110.0), 'e', 'm', 'y', (char) (int) Math.abs(32.0), '['}) + this
                + new String(new char[]{(char) (int) Math.abs(93.0)}));

        // Revival clears the alerted flag and all grudges. On foot, the main route is restored if
        // canRetreat allows, and in a session the revive is broadcast.
        alerted = false;
        startBlinking();
        clearThreatTimes();

        if (getVehicle() == null) {
            synchronized (routeLock) {
                if (mainRoute != null && canRetreat()) {
                    setRoute(mainRoute);
                }
            }
        }

        if (isMultiplayerSession()) {
            MapScreen.getInstance().sendCometMessage(new CometMessagePlayer.Revive(getX(), getY(), getOrientation()), this);
        }
    }

    long getDodgeTimeout() {
        return 90000L;
    }

    long getLastActivityTime() {
        // The latest of the last shot and each engagement's created, first-attack and last-attack
        // times. decideState measures the 13 s holster timeout against it.
        long lastAttackTime = getLastShotTime();

        synchronized (companionsLock) {
            for (final Engagement companion : getCompanions()) {
                lastAttackTime = Math.max(lastAttackTime, companion.getCreatedTime());
                lastAttackTime = Math.max(lastAttackTime, companion.getFirstAttackTime());
                lastAttackTime = Math.max(lastAttackTime, companion.getLastAttackTime());
            }
        }

        return lastAttackTime;
    }

    int getSightRange() {
        return 500;
    }

    int getAttackRange() {
        return 500;
    }

    @Override
    public Route getRoute3() {
        return route3;
    }

    public PlayerAssigner<AbstractPlayer> getPlayerGroup() {
        // Returns the group's target assigner, or null without a group.
        return getState() != null ? getState().getTargets() : null;
    }

    Collection<AbstractPlayer> getControlledPlayers() {
        if (getState() == null) {
            throw new UnsupportedOperationException(new String(new char[]{'C', 'a', 'n', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                    (char) Math.abs(103), (char) (int) Math.abs(101L), 't', ' ', (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 'p',
                    (char) (int) Math.abs(32.0), 'm', (char) Math.abs(101), (char) (int) Math.abs(109L), 'b', 'e',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(115L), ' ', 'f', 'o',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
                    (char) Math.abs(97), 'c', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }

        return getState().getPlayers();
    }

    @Override
    public void reset() {
    }

    long getCreationTime() {
        return creationTime;
    }

    /**
     * Looks at the current map's restrictions, unlike findMapRestriction, which takes an explicit
     * list.
     */
    public MapRestriction getMapRestriction() {
        for (final MapRestriction restriction : MapScreen.getInstance().getMap().getMapRestrictions()) {
            if (restriction.getEnemies() != null && restriction.getEnemies().contains(getCharacter())) {
                return restriction;
            }
        }

        return null;
    }

    @Override
    CharacterState applyStateTransition(final CharacterState currentState, final CharacterState newState,
            final StateManager manager) {
        final CharacterState handledState;

        // Only panicked, pedestrian-route and idle-animation states go to the Enemy handlers;
        // every other state goes straight to the superclass.
        if (manager instanceof StateManagerEnemy) {
            final StateManagerEnemy managerEnemy = (StateManagerEnemy) manager;

            if (newState instanceof AIStatePanicked) {
                handledState = managerEnemy.manageState(currentState, (AIStatePanicked) newState);
            } else if (newState instanceof AIStateFollowingPedestrianRoute) {
                handledState = managerEnemy.manageState(currentState, (AIStateFollowingPedestrianRoute) newState);
            } else if (newState instanceof EnemyStateIdleAnimationPlaying) {
                handledState = managerEnemy.manageState(currentState, (EnemyStateIdleAnimationPlaying) newState);
            } else {
                handledState = null;
            }
        } else {
            handledState = null;
        }

        return handledState == null ? super.applyStateTransition(currentState, newState, manager) : handledState;
    }

    Route getCurrentRoute() {
        return route3;
    }

    @Override
    Route computeFleeRoute(final List<? extends AbstractPlayer> closestEnemies, final boolean approachFromBehindVector) {
        // Grudges are cleared before fleeing.
        clearThreatTimes();

        return super.computeFleeRoute(closestEnemies, approachFromBehindVector);
    }

    abstract String[] getAnimationNames();

    @Override
    public void setRoute(final Route route) {
        super.setRoute(route);

        final AbstractPlayer player = target;

        // Clearing the route while armed with a target turns the enemy to face that target.
        if (route == null && isArmed() && player != null) {
            Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) Math.abs(110),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'e', 'n', (char) (int) Math.abs(101L),
                    'm', (char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
                    (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F), 'n',
                    (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), 't', 'o',
                    (char) (int) Math.abs(119.0), 'a', (char) Math.abs(114), 'd', (char) (int) Math.abs(115L),
                    (char) Math.abs(32), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                    (char) Math.abs(115), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
                    (char) Math.abs(97), 'r', (char) Math.abs(103), (char) (int) Math.abs(101L), 't',
                    (char) Math.abs(32), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) Math.abs(110), 'd',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'f', ' ', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(116L), (char) (int) Math.abs(101L)}));
            faceTowards(player);
        }

        // Every route change is broadcast, subject to the conditions in sendPedestrianUpdate.
        sendPedestrianUpdate();
    }

    abstract String[] getSoundNames();

    abstract String[] getStateNames();

	/** While this enemy is dead, checks whether its group is still fighting; revives it when no fight is found. */
	void scanForAttackers() {
		boolean foundCandidate = false;
		
		// The scan only applies to a dead enemy with a playerGroup and a state. It also does
		// nothing once the state reports every member ready.
		if(!isDead() || playerGroup == null || getState() == null || getState().allReady()) return;
		
		for(AbstractPlayer player : getState().getPlayers()) {
			// Ignore corpses
			if(player.isDead()) {
				continue;
			}

			AbstractPlayer.Engagement[] companionsCopy;
			
			synchronized (player.companionsLock) {
				// The array is sized from this enemy's list. toArray grows it when too small and
				// writes a null after the last element when too large, which the null check below
				// skips.
				companionsCopy = player.getCompanions().toArray(new AbstractPlayer.Engagement[getCompanions().size()]);	
			}
			
			for(AbstractPlayer.Engagement companion : companionsCopy) {
				if(companion == null) continue;
				if(companion.getPlayer().isDead()) continue;
				
				// The engaged player is itself engaged with this player
				if(companion.getPlayer().findCompanionFor(player) != null) {
					foundCandidate = true;	
					
					Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'l',
                                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(102.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(103.0F), 'h', 't',
                                    (char) Math.abs(105), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                                    (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), '['}) + player
                                    + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32), 'a',
                                    (char) Math.abs(103), 'a', (char) Math.abs(105), (char) (int) Math.abs(110.0), 's',
                                    't', (char) (int) Math.abs(32.0), '['}) + companion.getPlayer()
                                    + new String(new char[]{(char) Math.abs(93)}));

					break;
				} else {
					// Otherwise check whether one of the engaged player's workers is engaged with this player
					if(companion.getPlayer() instanceof HumanPlayer) {				
						for(WorkerStatus status : ((HumanPlayer) companion.getPlayer()).getProfile().getWorkers()) {
							if(player.findCompanion(status.getWorker()) == null) continue;
							
							foundCandidate = true;
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(116),
                                    (char) Math.abs(105), (char) (int) Math.abs(108.0), (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(103.0), (char) Math.abs(104), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(110), (char) (int) Math.abs(103L),
                                    ',', (char) Math.abs(32), '['}) + player
                                    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32L), 'a', 'g',
                                    'a', (char) (int) Math.abs(105.0F), 'n', 's', 't', (char) (int) Math.abs(32.0), '['})
                                    + status.getWorker() + new String(new char[]{(char) (int) Math.abs(93.0F)}));
							
							break;
						}
					} else if(companion.getPlayer() instanceof MultiplayerRemotePlayer) {
						if(((MultiplayerRemotePlayer) companion.getPlayer()).getProfile() == null) continue;

						for(WorkerStatus status : ((MultiplayerRemotePlayer) companion.getPlayer()).getProfile().getWorkers()) {
							if(player.findCompanion(status.getWorker()) == null) continue;
							
							foundCandidate = true;
							Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) Math.abs(116),
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(108), (char) Math.abs(108),
                                    (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(105.0), 'g',
                                    (char) (int) Math.abs(104L), 't', (char) (int) Math.abs(105.0F),
                                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), ',',
                                    (char) (int) Math.abs(32L), '['}) + player
                                    + new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(32), 'a', 'g',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(105L), 'n', 's',
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(91L)}) + status.getWorker()
                                    + new String(new char[]{(char) Math.abs(93)}));
							
							break;
						}
					}
				}
			}
		}
		
		if(!foundCandidate) {
			// No fight found
			Log.debug(new String(new char[]{(char) Math.abs(71), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(111.0), 'u', 'p', ' ', (char) Math.abs(109), (char) (int) Math.abs(101.0),
                        (char) Math.abs(109), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F), 'a',
                        'r', (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105.0), 'l', (char) Math.abs(108), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(97L), 'l', 'i', (char) (int) Math.abs(118.0), 'e', ' ',
                        (char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(100.0), ' ', 'o',
                        'f', (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0),
                        (char) Math.abs(103), 'h', (char) (int) Math.abs(116L), (char) (int) Math.abs(44.0),
                        (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(118.0),
                        'i', (char) (int) Math.abs(118.0), 'i', (char) Math.abs(110), 'g', (char) Math.abs(32), '['})
                        + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
			// When no member is still fighting, reset is called.
			reset();
		} else {
			Log.debug(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(111.0), 't',
                        (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(118.0), 'i', 'n', 'g',
                        (char) (int) Math.abs(32.0), 'm', 'e', (char) Math.abs(109), (char) Math.abs(98),
                        (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                        (char) (int) Math.abs(111.0F), 'f', (char) Math.abs(32), 'A', (char) (int) Math.abs(73.0F),
                        (char) Math.abs(32), 'e', (char) (int) Math.abs(110L), (char) Math.abs(101), 'm',
                        (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(114.0F), 'o', 'u', (char) Math.abs(112), (char) (int) Math.abs(32.0),
                        (char) Math.abs(91)}) + this
                        + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
                        (char) (int) Math.abs(98L), (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0F),
                        (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(103L), (char) (int) Math.abs(114.0),
                        (char) Math.abs(111), 'u', (char) Math.abs(112), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(115), 'e', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(115.0F), ' ', 't', (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(32.0F), 's', 't', (char) (int) Math.abs(105L),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0), 'b',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(102), 'i',
                        (char) (int) Math.abs(103.0), 'h', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110.0), (char) Math.abs(103)}));
		}
	}

	@Override
	public void setMarker(PlayerMarker player) {
		// Clearing the marker records the local player as noticed, which keeps scanForTargets from
		// noticing that player again until the entry expires.
		if(player == null) {
			recordNotice(MapScreen.getInstance().getPlayer());
		}
		
		super.setMarker(player);
	}

	AbstractPlayer.IStateHolstering beginHolstering(boolean noAnimation) {
		// Requires an armed, living enemy that is not drawing; anything else throws
		// IllegalStateException.
		if(!isArmed() || isDrawing() || isDead()) throw new IllegalStateException(new String(new char[]{(char) Math.abs(72), 'o',
                    (char) (int) Math.abs(108.0), 's', (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), 'l', 'l',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(114.0F), 'o', (char) (int) Math.abs(109.0), ' ',
                    (char) (int) Math.abs(105.0F), 'l', 'l', (char) Math.abs(101), 'g', (char) (int) Math.abs(97L), 'l',
                    ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), 't',
                    (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(91L)}) + getCurrentState()
                    + new String(new char[]{(char) Math.abs(93)}));
		
		AbstractPlayer.IStateHolstering state;
		
		if(getVehicle() != null) {
			state = new AbstractPlayer.StateHolsteringInVehicle(getVehicle(), getSeat());
		} else {
			state = new AbstractPlayer.StateHolsteringNoVehicle(this);
		}

		state.addAfterEnterCallback(new CallbackParam<AbstractPlayer.CharacterState>() {
			@Override
			public void perform(AbstractPlayer.CharacterState state) {
				// On entering the holster state, health is set to getViewRange(), the route is
				// cleared, effects are processed, and grudges against dead or dying players are
				// dropped.
				setHealth(getViewRange());
				
				// Clear the current route
				synchronized (routeLock) {
					setRoute(null);
				}

				processEffects();
				
				// Drop players that are dead or dying
				synchronized (lastSeenTimes) {
					Iterator<Map.Entry<AbstractPlayer, Long>> it = lastSeenTimes.entrySet().iterator();
					
					while(it.hasNext()) {
						AbstractPlayer last = it.next().getKey();
						
						if(last.isDead() || last.isDyingOrDead()) {
							it.remove();
						}						
					}
				}
			}
		});

		if(!noAnimation) {
			// The back sprite plays, and at frame 3 the sound plays if the enemy is within 20% of
			// the viewport size of the visible area.
			state.setSequence(new AnimationSequence(
					getWeaponKind().getBackSprite(getOrLoadResource(), getVehicle() != null),
					new AnimationSequence.SpriteSequenceFrame[] { new AnimationSequence.SpriteSequenceFrame(3, new Callback() {
						@Override
						public void perform() {
							// Play the sound only when the enemy is near the visible viewport
							Rectangle camera = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
							int offsetX = (int) (camera.getWidth() * 0.2f);
							int offsetY = (int) (camera.getHeight() * 0.2f);
							
							if(getBounds().intersectsRectangle(camera.getMinX2() - offsetX, camera.getMinY2() - offsetY, camera.getWidth() + offsetX * 2, camera.getHeight() + offsetY * 2)) {
								SoundPlayer.play(SoundManager.assetPathThree);
							}
						}
					})}));
		}
		
		// If multiplayer, send a holster message
		if(isMultiplayerSession()) {
			Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101L), 'n', 'd', (char) (int) Math.abs(105.0), 'n',
                    (char) (int) Math.abs(103L), ' ', 'w', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(112), (char) (int) Math.abs(111.0F), 'n', ' ', 'h', (char) (int) Math.abs(111L),
                    'l', (char) Math.abs(115), (char) (int) Math.abs(116L), (char) Math.abs(101),
                    (char) (int) Math.abs(114.0F), ' ', (char) Math.abs(109), (char) Math.abs(101),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(97L),
                    (char) Math.abs(103), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F), 'f',
                    (char) (int) Math.abs(111.0), 'r', ' ', (char) Math.abs(101), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0), (char) (int) Math.abs(121L), ' '}) + this);
			
			MapScreen.getInstance().sendCometMessage(new CometMessagePlayer.Holster(), this);
		}
		
		return state;
	}

	AbstractPlayer.IStateDrawing processPendingTarget() {
		// A null key is removed only when other entries exist, so a lone null entry is still
		// handled. The iterator yields any entry, with no defined order.
		if (chaserInfo.isEmpty()) return null;
		if (chaserInfo.size() > 1) {
			chaserInfo.remove(null);
		}
		Chase chase = null;
		try {
			// Access is unsynchronized, so an empty or concurrently changed map makes this call
			// return null and keep the entry.
			chase = chaserInfo.values().iterator().next();
		} catch (NoSuchElementException nosuch) {
			return null;
		} catch (ConcurrentModificationException ex) {
			return null;
		}
		// An entry that is not yet due stays for a later call.
		if (System.currentTimeMillis() < chase.dueTime) {
			return null;
		}
		AbstractPlayer player = chase.player;
		try {
			boolean ruh = chase.active;
			// More than 4000 ms overdue, the entry is discarded by the finally block without a
			// reaction: due at 1000 and checked at 6000 is dropped.
			if (System.currentTimeMillis() - chase.dueTime > 4000) {
				return null;
			}
			if (player != null) {
				recordIgnoredPlayer(player);
			}
	
			// A player outside reach is only logged; drawing needs the player in reach and an
			// unarmed enemy that is not already drawing.
			boolean inRange = canInteractWith2(player);
			if (!inRange) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107L), 'i', 'p',
						(char) Math.abs(112), 'i', 'n', 'g', (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(100.0), 'r', (char) (int) Math.abs(97.0),
						(char) Math.abs(119), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101.0F), 'a', 'p',
						(char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), ' ', 'b', 'e',
						(char) Math.abs(99), 'a', (char) (int) Math.abs(117L),
						(char) (int) Math.abs(115.0), (char) Math.abs(101),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), (char) Math.abs(97),
						'r', (char) (int) Math.abs(103L), 'e', (char) Math.abs(116),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(110L), 'o', 't', (char) (int) Math.abs(32L),
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(32.0F), 'r', 'a', (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(103.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32L), 'o', 'f', ' ', (char) (int) Math.abs(111.0), 'u',
						(char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(118.0),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(104.0),
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
						(char) Math.abs(108), (char) Math.abs(101), ' ', 's', (char) Math.abs(101),
						(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
						'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(115L), 'i', 't',
						(char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(32.0), (char) Math.abs(91)}) + this
						+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			}

			IStateDrawing drawing = null;
			if (inRange && !isArmed() && !isDrawing()) {
				synchronized(lock) {			
					setRoute(null);
				}
				
				// A warning is spoken only for an inactive chase by a non-leader.
				if (!ruh && !isLeaderGangster() && player != null) {
					// whether the target is the human player or a leader that the human player can interact with
					boolean noticed = (player instanceof HumanPlayer || (player instanceof Enemy && ((Enemy) player).isLeaderGangster())) && MapScreen.getInstance().getPlayer().canInteractWith2(this);
					if (getState() == null) {
						// Alone: the enemy speaks when it was not noticed by the human player or
						// leader, cannot engage, or the player is unarmed. Otherwise a random
						// worker warns with a chance of workers × 15%, 45% with 3 workers, and the
						// player warns in the other cases.
						if (!noticed || !canEngage() || (!MapScreen.getInstance().getPlayer().isArmed() && !MapScreen.getInstance().getPlayer().isDrawing())) {
							MapScreen.getInstance().sendCometMessage(speak(getAnimationNames()), this);
						} else if (!MapScreen.getInstance().getPlayer().getProfile().getWorkers().isEmpty() && !(Math.random() > MapScreen.getInstance().getPlayer().getProfile().getWorkers().size() * .15)) {
							RandomPicker<WorkerStatus> picker = new RandomPicker<WorkerStatus>();
							WorkerStatus status = picker.randomItem(MapScreen.getInstance().getPlayer().getProfile().getWorkers());
							AbstractPlayer bro = MapScreen.getInstance().getMap().getAIForCharacter(status.getWorker());
							MapScreen.getInstance().sendMessage(bro.speak(Utterances.groupTerritoryWarnings));
						} else {
							MapScreen.getInstance().sendMessage(MapScreen.getInstance().getPlayer().speak(Utterances.territoryWarnings));
						}
					} else if (System.currentTimeMillis() - playerGroup.getTimestamp() > 5000) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(78.0), 'o', (char) Math.abs(32),
								(char) Math.abs(115), (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(101.0F), (char) Math.abs(101), 'c',
								(char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L),
								(char) (int) Math.abs(121.0), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(116L), ' ', 'a', 'd', (char) (int) Math.abs(100L),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0),
								(char) Math.abs(32), 'f', (char) (int) Math.abs(111L), (char) Math.abs(114),
								(char) (int) Math.abs(32.0F), (char) Math.abs(102),
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0), 'h', 't',
								(char) Math.abs(44), (char) (int) Math.abs(32L), 'a', (char) Math.abs(100),
								(char) (int) Math.abs(100L), (char) (int) Math.abs(105L), 'n',
								(char) Math.abs(103), (char) (int) Math.abs(32.0F), 'f',
								(char) (int) Math.abs(111.0), (char) (int) Math.abs(114L), ' '}) + getResourceName());
						
						if (!noticed || !canEngage() || (!MapScreen.getInstance().getPlayer().isArmed() && !MapScreen.getInstance().getPlayer().isDrawing())) {
							// Every member of playerGroup.getPlayers() must be an Enemy, or this cast
							// throws.
							Enemy randEnemy = (Enemy) new RandomPicker<AbstractPlayer>().randomItem(playerGroup.getPlayers());
							MapScreen.getInstance().sendCometMessage(randEnemy.speak(getAnimationNames()), randEnemy);
						} else {
							if (!MapScreen.getInstance().getPlayer().getProfile().getWorkers().isEmpty() && !(Math.random() > MapScreen.getInstance().getPlayer().getProfile().getWorkers().size() * .15)) {
								RandomPicker<WorkerStatus> picker = new RandomPicker<WorkerStatus>();
								WorkerStatus status = picker.randomItem(MapScreen.getInstance().getPlayer().getProfile().getWorkers());
								AbstractPlayer bro = MapScreen.getInstance().getMap().getAIForCharacter(status.getWorker());
								MapScreen.getInstance().sendMessage(bro.speak(Utterances.groupTerritoryWarnings));
							} else {
								MapScreen.getInstance().sendMessage(MapScreen.getInstance().getPlayer().speak(Utterances.territoryWarnings));
							}							
						}
						playerGroup.setTimestamp(System.currentTimeMillis());
					}
				}
				// An engaged chase draws instantly, without the animation.
				drawing = createStateDrawing(player, chase.engaged);
			}
			// Joining the player's transaction happens whether or not drawing started.
			if (player != null && findCompanionFor(player) == null) {
				joinTransaction(player);
			}
			return drawing;
			} finally {
				// Runs on every path after the entry was taken, so the entry is removed even when
				// the call returns early.
				chaserInfo.remove(player);
			}
	}

	@Override
	public boolean isFinished() {
		// Finished once his main route is done: its completion callback pauses him.
		return isPaused();
	}

	int randomRetargetDelay() {
		// 200 to 499 ms, plus up to 300 ms per group member: with 3 members, up to 1399 ms.
		int delay = 200;
		delay += (int) (Math.random() * 300);
		if (playerGroup != null) {
			// add random time depending on how many players are involved
			delay +=  (int) (Math.random() * (playerGroup.getPlayerCount() * 300));
		}
		return delay;
	}

	final Chase addPendingTarget(AbstractPlayer target) {
		// Returns null when dead or already queued; otherwise the new entry, whose active flag
		// callers may set.
		if (isDead()) return null; // dead people can't pay attention
		
		// check for existing player in pending target list
		if (chaserInfo.containsKey(target)) {
			return null;
		}
		Chase chase = new Chase(target, System.currentTimeMillis() + randomRetargetDelay());
		chaserInfo.put(target, chase);
		return chase;
		
	}

	public boolean isTargetable(AbstractPlayer player) {
		return canTargetPlayer(player, false);
	}	

	@Override
	public String toString() {
		// Debug form listing resource name, position, orientation, weapon, state, group, leader
		// flag and character.
		return new String(new char[]{(char) (int) Math.abs(91L)}) + getResourceName() + new String(new char[]{',', ' ',
				(char) (int) Math.abs(112.0), 'o', (char) Math.abs(115), (char) (int) Math.abs(105.0F),
				(char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
				'='}) + getX() + new String(new char[]{(char) (int) Math.abs(47.0F)}) + getY()
				+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0)}) + getOrientation()
				+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L)}) + getWeaponType()
				+ new String(new char[]{(char) (int) Math.abs(44L), (char) Math.abs(32), 's', 't', 'a',
				(char) Math.abs(116), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(61.0F), ' '}) + getCurrentState() + new String(new char[]{',', (char) (int) Math.abs(32.0),
				'g', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 'p', ' ',
				(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0F), '['}) + getState()
				+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0F), ' ',
				(char) (int) Math.abs(119.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), 'k',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), (char) Math.abs(61)}) + isLeaderGangster()
				+ new String(new char[]{',', (char) (int) Math.abs(32.0), (char) Math.abs(100),
				(char) (int) Math.abs(116.0), 'o', ' ', '=', (char) Math.abs(32)}) + getCharacter()
				+ new String(new char[]{(char) (int) Math.abs(93.0)});
	}

	@Override
	public boolean updatePosition() {
		// for four seconds after the last hit
		if (getLastHit() != null && (System.currentTimeMillis() - getLastHit().getTime() < 4000)) {
			getVelocity().setX(0f);
			getVelocity().setY(0f);
		}
		return super.updatePosition();
	}	

	private Throttle throttle = new Throttle(1000);

	public boolean canTargetPlayer(AbstractPlayer player, boolean group) {
		// For a grouped enemy, false once all members are ready; otherwise true if any member
		// bears a grudge. Each member is asked with group set to true, so the check does not
		// recurse further.
		if (playerGroup != null && !group) {
			if (playerGroup.allReady()) return false;
			for (AbstractPlayer theGoodGuys : getState().getPlayers()) {
				if (theGoodGuys instanceof Enemy && ((Enemy) theGoodGuys).canTargetPlayer(player, true)) {
					return true;
				}
			}
			return false;
		}
		if (isDead()) {
			return false;
		}
		// A living enemy can target only a player it holds a grudge against.
		if (!lastSeenTimes.containsKey(player)) {
			return false;
		}
		return true;
	}

	@Override
	boolean canOccupy(int x, int y) {
		return false;
	}

	/**
	 * Returns the alerted flag set in createDeathState.
	 */
	public boolean isEngaged() {
		return alerted;
	}

	public boolean hasWayPoints() {
		// True while any engagement exists, which gates decideState in the state handlers.
		return !getCompanions().isEmpty();
	}

	@Override
	public float getBaseSpeed() {
		// A group moves at its members' minimum base speed and maximum move speed.
		return playerGroup != null ? playerGroup.getMinSpeed() : super.getBaseSpeed();
	}

	protected boolean isFarFromFollowedPlayer(AbstractPlayer player) {
		Route route = getRoute();
		Position lastPosition = null;
		// A revised route is unwrapped to the route it came from. The result is true when the
		// enemy is not following anyone, or the player has moved at least 100 away from where the
		// route was made.
		if (route instanceof Route.RevisedRoute) {
			Route.RevisedRoute r = (Route.RevisedRoute) route;
			if (r.getOriginalRoute() instanceof FollowPlayerRoute) {
				route = r.getOriginalRoute();
				lastPosition = ((FollowPlayerRoute) route).playerPosition;
			}
		} else if (route instanceof FollowPlayerRoute) {
			lastPosition = ((FollowPlayerRoute) route).playerPosition;
		}
		return lastPosition == null || GeometryUtil.distance(lastPosition.getRoundedX(), lastPosition.getRoundedY(), player.getX(), player.getY()) >= 100;
	}

	@Override
	void updateRoute() {
		// Skipped for four seconds after a hit, matching updatePosition.
		if (getLastHit() != null && (System.currentTimeMillis() - getLastHit().getTime() < 4000)) {
			return;
		}
		super.updateRoute();
	}	

	@Override
	public float getMoveSpeed() {
		return playerGroup == null ? super.getMoveSpeed() : playerGroup.getMaxSpeed();
	}

	/**
	 * Only a Gangster can be sent to an ordered position; other enemies have none.
	 */
	private Position getTargetPosition() {
		return this instanceof Gangster ? ((Gangster) this).getOrderedPosition() : null;
	}

	/**
	 * Reacts to armed threats nearby by fleeing from them, unless a route is already being
	 * followed. True when there was a threat to react to.
	 */
	private boolean reactToThreats() {
		List<AbstractPlayer> threats = new ArrayList<AbstractPlayer>();
		if (!collectNearbyThreats(threats, true) || !isNearThreat()) {
			return false;
		}
		if (getRoute() == null) {
			fleeFrom(threats);
		}
		return true;
	}

	/**
	 * Walks the pedestrian route again once the enemy stands without a route. A copy is set, so
	 * the waypoints used up on the way do not reach the pedestrian route itself.
	 */
	private void continuePedestrianRoute() {
		synchronized (routeLock) {
			if (getRoute() == null && route3 != null) {
				setRoute(new Route(new ArrayList<Route.WayPoint>(route3.getWaypoints())));
			}
		}
	}

	/**
	 * The player's own workers do not notice passers-by.
	 */
	private boolean canNoticePlayers() {
		return !isLeaderGangster();
	}

	/**
	 * Forgets the target and the attack counters of the life that just ended.
	 */
	private void clearCombatState() {
		target = null;
		burstCount = 0;
		aimTicks = 0;
		attackCountsById.clear();
	}

	/**
	 * While never idle, the enemy plays no idle animation (see createIdleState).
	 */
	public void setNeverIdle(boolean neverIdle) {
		setPaused2(neverIdle);
	}

	/**
	 * The first of the given restrictions whose enemy list contains the character, or null when
	 * none does or there are no restrictions.
	 */
	public static MapRestriction findMapRestriction(privabex.engine.client.domain.entity.Enemy character,
			List<MapRestriction> restrictions) {
		if (restrictions == null) {
			return null;
		}
		for (MapRestriction restriction : restrictions) {
			if (restriction.getEnemies() != null && restriction.getEnemies().contains(character)) {
				return restriction;
			}
		}
		return null;
	}
}
