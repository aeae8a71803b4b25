package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ValueHolder;

/**
 * Enemy AI whose decideState picks a target, returns a shooting or holstering state, or starts a
 * ChaseRoute toward an opponent it has lost sight of. The companion list is read under
 * companionsLock and the route is swapped under routeLock.
 */
@SuppressWarnings("serial")
public abstract class Enemy extends AI implements AI.StateHolder {	
	
	/**
	 * Rebuilt on every decideState call. A null add is reported through reportError and rejected
	 * with false, so the list never holds null.
	 */
	List<AbstractPlayer> enemies = new ArrayList<AbstractPlayer>() {
		@Override
		public boolean add(AbstractPlayer e) {
			if (e == null) {
				PrivabexEngineCoreLoader.reportError(new RuntimeException("null being added to enemies list"));
				return false;
			} else {
				return super.add(e);
			}
		}		
	};
	/**
	 * Companions keyed by distance in ascending order, so the first entry is the nearest. Two
	 * companions at the same distance share a key, and the one put later replaces the earlier.
	 */
	private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<>(new Comparator<Integer>() {
		@Override
		public int compare(Integer o1, Integer o2) {
			return o1 - o2;
		}
		
	});
	private PlayerGroup behavior;
	/**
	 * When there is no target, this throttle limits how often the player group is asked to update.
	 * It is constructed with 250.
	 */
	private Throttle attackThrottle2 = new Throttle(250);	
	private List<AbstractPlayer> nearbyPlayers2 = new ArrayList<>();
	private Map<Long, Integer>  attackCountsById = new HashMap<Long, Integer>();
	

	
	private volatile int alertLevel;
	private volatile AbstractPlayer target;
	private Position lastPosition2;
	private volatile int decisionTicks;
	private volatile int attackDelay;
	private volatile int dodgeCooldown;
	private volatile int cooldownTimer;
	private volatile int aimTicks;
	private volatile int burstCount;

	
	private int rangeLimit;


	/**
	 * Route used while chasing a given target.
	 */
	static class ChaseRoute extends Route {
		/**
		 * The no-argument constructor below leaves target null and started at zero.
		 */
		private static final long serialVersionUID = 1L;

		private AbstractPlayer target;
		private long started;

		@SuppressWarnings("unused")
		@Deprecated
		private ChaseRoute() {
		}
		
		/**
		 * started records wall-clock milliseconds when the route is created.
		 */
		public ChaseRoute(AbstractPlayer target, List<WayPoint> wayPoints) {
			super(wayPoints);
			this.target = target;
			started = System.currentTimeMillis();
		}
		
		@Override
		public boolean isRouteClosed() {
			// Every chase route reports itself as closed, whatever its waypoints are.
			return true; 
		}				
	}
	
	/**
	 * Picks a target, and either returns a shooting or holstering state, or starts a chase route.
	 * @return the state to switch to, or <code>null</code> to keep the current one.
	 */
	AbstractPlayer.CharacterState decideState() {
		// The threat list is rebuilt from scratch, so a target that is no longer a threat is
		// dropped on the next line.
		enemies.clear();
		collectNearbyThreats(enemies, false);
		if (target != null && !enemies.contains(target)) {
			target = null;
		}
		if (!enemies.isEmpty()) {
			// With a controller, the player group hands out the target. Without one, the nearest
			// eligible companion is picked locally.
			if (hasController()) {
				if (getPlayerGroup() != null) {
					boolean waitingForUpdate = false;
					// In a vehicle, a target that can no longer be interacted with is dropped, and
					// the group is updated straight away without waiting on the throttle.
					if (target != null && 	getVehicle2()!=null && !canInteractWith2(target)) {
						target = null;
						getPlayerGroup().update();
					} else if (target == null) {
						// With no target, the group is updated only when the throttle has elapsed.
						// Until then no assignment is fetched, so the target stays null for this
						// call.
						waitingForUpdate = !attackThrottle2.isElapsed();
						if (!waitingForUpdate) {
							getPlayerGroup().update();
						}
					}
					if (!waitingForUpdate && (target == null || target.isDead())) {
						target =  getPlayerGroup().getAssignment(this);
					}
				}
			} else { 
				// A live target is kept while it is still valid. Only a missing, dead or
				// unreachable one triggers a new nearest-target search.
				if (target == null || target.isDead() 
				|| getVehicle2()!=null && !canInteractWith2(target)) {
					target = null;
					// Cleared before refilling, so distances from earlier calls never leak in.
					playerSlots.clear();
					//Nearest target selection.
					synchronized (companionsLock) {
						for (Engagement c : getCompanions()) {
							// A candidate must be alive, in this call's threat list and, when in a
							// vehicle, reachable.
							if (!c.getPlayer().isDead() && enemies.contains(c.getPlayer()) && (getVehicle2() == null || canInteractWith2(c.getPlayer()))) {
								int distance = GeometryUtil.distance(getX(), getY(), c.getPlayer().getX(), c.getPlayer().getY());
								playerSlots.put(distance, c.getPlayer());
							}
						}
					}
					if (!playerSlots.isEmpty()) {
							Iterator<Map.Entry<Integer, AbstractPlayer>> i = playerSlots.entrySet().iterator();
							// The first entry in the ascending map is the smallest distance.
							target = i.next().getValue();
					}
				}
			}
			// && binds tighter than ||. The scan runs whenever there is no target, and also in a
			// multiplayer session once more than 1000 engine time units have passed since
			// decisionTicks.
			if (target == null || MultiplayerManager.getInstance().getSession() != null
					&& MapScreen.getGameEngine().getTime() - decisionTicks > 1000) {
				Rectangle view = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
				scanForTargets(enemies, view);
			}
			if (target != null) {
				boolean targetable = canTarget(target);
				synchronized(routeLock) {
					Route route = getRoute4();
					// A chase route is dropped when it follows another player or the target is no
					// longer targetable. A revised route built from a chase route is always
					// dropped.
					if (
						route instanceof ChaseRoute && (!((ChaseRoute)route).target.equals(target) || !targetable) || 
						route instanceof Route.RevisedRoute && ((Route.RevisedRoute)route).getOriginalRoute() instanceof ChaseRoute								
					) {
						setRoute2(null);
					}
				}
				// Runs before the route check below, so any route it sets stops the turn and the
				// attack in this call.
				updateEvasion();	
				if (getRoute4() == null) {
					// The enemy turns only when the target is moving or it has itself moved since
					// the last turn. While lastPosition2 is null, only target movement causes a
					// turn.
					if (target.getSpriteSet().getMoveX() != 0 || target.getSpriteSet().getMoveY() != 0 
							|| (lastPosition2 != null &&(lastPosition2.getX() != getX() || lastPosition2.getY() != getY()))) {									
						turnTo(Orientation.between(getCenterX2(), getCenterY2(), target.getCenterX2(), target.getCenterY2(), getOrientation()));
						lastPosition2 = new Position(getX(), getY());
					}
				}
				// Shooting is considered only with no route, once more than rangeLimit time units
				// have passed since attackDelay, and while the target is alive and not drawing.
				if (getRoute4()  == null && MapScreen.getGameEngine().getTime() - attackDelay > rangeLimit
						&& !targetable 
						&&  !target.isDead() && !target.isDrawing() ){
					// A new burst is planned only when the previous shots are used up. On foot,
					// aimTicks must also be zero, while a vehicle skips that check.
					if (dodgeCooldown <= 0 && 
						(getVehicle2() != null || aimTicks == 0)) {
						burstCount = 0;
						if ( getVehicle2() == null && 
						 MapScreen.getGameEngine().getTime() - cooldownTimer > 5000 ) {
							aimTicks = MapScreen.getGameEngine().getTime() + 1;
						} else {
							if (getWeaponType().equals(WeaponType.MACHINEGUN)) {
								dodgeCooldown = 1;
							} else {
								// Math.round(random * 2) gives 0, 1 or 2, so a shotgun fires 1 to
								// 3 shots. Math.round(random * 3) gives 0 to 3, so other weapons
								// fire 3 to 6.
								dodgeCooldown = getWeaponType().equals(WeaponType.SHOTGUN) ? (int)(1 + Math.round(Math.random() * 2d)) : (int)(3 + Math.round(Math.random() * 3d));
							}
							// The aim delay is 600 to 800 units from now. For example, random 0.5
							// gives 700.
							aimTicks = MapScreen.getGameEngine().getTime() + (int)Math.round(200d * Math.random() + 600d);
						}
					}
					// A shot is taken when shots remain and the aim delay has passed. In a vehicle
					// the delay is ignored.
					if (dodgeCooldown > 0 && (
							getVehicle2() != null ||
						MapScreen.getGameEngine().getTime() - aimTicks >= 0)) {
						nearbyPlayers2.clear();
						// Possible targets are the current threats plus every Pedestrian whose
						// ground rect intersects the viewport.
						nearbyPlayers2.addAll(enemies);					
						Rectangle view = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
						for (AbstractPlayer p : getMapInstance().getAIPlayers()) {
							if (view.intersects(p.getGroundRect()) && p instanceof Pedestrian) {
								nearbyPlayers2.add(p);
							}
						}
						AbstractPlayer.IStateShooting state = createShootingState(nearbyPlayers2, null);
						if (state != null) {
							// One shot is used up for each shooting state returned. A null state
							// keeps the count and falls through to the chase logic.
							dodgeCooldown--;
							// Precedence gives (burstCount == 2 and a 50% roll) or burstCount
							// above 2.
							if (burstCount == 2 && Math.random() > 0.5f || burstCount > 2) {
								//Resets the burst going on and the aim delay.
								dodgeCooldown = 0;
								aimTicks = MapScreen.getGameEngine().getTime() + 1;
							}
							return (AbstractPlayer.CharacterState) state;
						}
					}	
					
				}
				
			}
		}
		
		// Chase logic runs only on foot, with no route and at least one companion.
		if (getRoute4()  == null && !getCompanions().isEmpty() &&  getVehicle2() == null  ) {
			boolean anyEnemies = false;
			synchronized (companionsLock) {
				for (Engagement engagement: getCompanions()) {
					if (engagement.getPlayer().isDead()) continue;
					// A companion counts as seen when it is alive, closer than sight range and in
					// this call's threat list.
					if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getSightRange() && enemies.contains(engagement.getPlayer())) {
						anyEnemies = true;
						break;
					}
				}
			}
			
			if (!anyEnemies) {
				// Chasing is delayed while no companion is seen. The post-increment returns null
				// for counts 0 to 5, and the seventh call in a row sees 6, resets to zero and goes
				// on. Seeing an enemy returns null without resetting the count.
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
			// gang-member search and the anchor fallback still run.
			aggressiveOutOfBounds = isAggressive() && GeometryUtil.distanceBetween(getAnchorPosition(), getCurrentPosition()) > getAttackRange();
			if (getState() != null && !aggressiveOutOfBounds) {
				// The labelled break leaves both loops at the first group member that collidesWith
				// one of its own companions.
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
				// First, a companion the local player collidesWith is taken. Otherwise a companion
				// that another of the local player's workers collidesWith is taken, skipping this
				// enemy's own character.
				synchronized(companionsLock) {
					for (Engagement engagement : getCompanions()) {
						if (engagement.getPlayer().isDead()) continue;
						if (getMapInstance().getLocalPlayer().collidesWith(engagement.getPlayer())) {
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
							for (WorkerStatus soldierStatus : getMapInstance().getLocalPlayer().getPlayerCharacter().getWorkers()) {
								if (!soldierStatus.getEntity().equals(this.getCharacter())) {
									if (getMapInstance().getPlayerFor(soldierStatus.getEntity()).collidesWith(engagement.getPlayer())) {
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
										// This break only leaves the worker loop. The check below
										// leaves the companion loop.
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
				// The local player is chased only when alive, within attack range and linked to
				// this enemy through findCompanionFor.
				if (goal == null && !getMapInstance().getLocalPlayer().isDead() 
						&& GeometryUtil.distance(getX(), getY(), getMapInstance().getLocalPlayer().getX(), getMapInstance().getLocalPlayer().getY()) < getAttackRange()
						&& findCompanionFor(getMapInstance().getLocalPlayer()) != null) {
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
							(char) Math.abs(91)}) + getMapInstance().getLocalPlayer().getPlayerCharacter().getPosition()
							+ new String(new char[]{(char) Math.abs(93)}));				
					// If no hit rectangle is found, the goal stays null unless the anchor fallback
					// below applies.
					hitBox = findHitRectangle(getMapInstance().getLocalPlayer());
					if (hitBox != null) {
						goal = getMapInstance().getLocalPlayer();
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
						if (getAnchorPosition() != null && !isGangsterBusy()) {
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
							goal = getMapInstance().getLocalPlayer();
							// That fallback still targets the local player, but the path ends at
							// the anchor position offset by this enemy's own bounding box.
							hitBox = new Rectangle(getAnchorPosition().getX() + getBoundingBox2().getX(), getAnchorPosition().getY() + getBoundingBox2().getY(), getBoundingBox2().getWidth(), getBoundingBox2().getHeight());
						}
					}
				}
			
				// Next candidate is an in-range companion that does not collide with this enemy
				// and has a hit rectangle. The first match wins.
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
				
				if (goal == null && behavior != null) {
					synchronized(companionsLock) {
						for (Engagement engagement : getCompanions()) {
							if (engagement.getPlayer().isDead()) continue;
							if (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) < getAttackRange()
									&& !collidesWith(engagement.getPlayer())) {
								// The behavior group supplies the rectangle to head for. A null
								// rectangle moves on to the next companion.
								Rectangle safeZone = behavior.getRectangle(engagement.getPlayer());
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
			
			if (goal == null && (this instanceof Gangster)) {
				Gangster gangster = (Gangster)this;
				if (gangster.getEnemyGangInstance()!=null) {
					EnemyGangInstance instance = gangster.getEnemyGangInstance();
					AbstractPlayer.Engagement []companionsCopy;
					// The companions are copied under the lock, so companionsLock is released
					// before each companion's own lock is taken. The two locks are never held
					// together here.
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
								// A match is another gangster of the same enemy gang instance,
								// standing inside that gang's territory and colliding with the
								// companion.
								if (!nearEnemy.equals(this)
										&& instance.equals(nearEnemy.getEnemyGangInstance())
										&& instance.getTerritory().contains(nearEnemy.getCenterPosition())
										&& companion.getPlayer().collidesWith(nearEnemy)
										) {
									enemy = nearEnemy;
									break;
								}
							}
						}
						
						// The search radius is 2.5 times attack range, truncated. For example, a
						// range of 150 gives 375.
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
			
			// Last resort is to head to the anchor position. The hit box uses the goal's bounding
			// box size with no offset, unlike the fallback above.
			if (goal == null && getAnchorPosition() != null && !isGangsterBusy() ) {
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
							hitBox = new Rectangle(getAnchorPosition().getX(), getAnchorPosition().getY(), goal.getBoundingBox2().getWidth(), goal.getBoundingBox2().getHeight());
							break;
						}
					}
				}
			}
			
			if (goal == null) {
				// With no goal, the enemy holsters only if it is not the leader gangster or the
				// local player is not occupied.
				if (!isLeaderGangster() || !getMapInstance().getLocalPlayer().isOccupied()) {
					long lastActivity;
					// In a group, the group's last activity time is used instead of this enemy's
					// own.
					if (getState() != null) {
						lastActivity = getState().getLastActivityTime();
					} else {
						lastActivity = getLastActivityTime();
					}
					// The gap is in wall-clock milliseconds, so holstering starts after more than
					// 13 seconds without activity.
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
				// When the goal is in a vehicle and its hit box area is blocked, a free position
				// near it is searched. If none is found, the blocked hit box is used as is.
				if (goal.getVehicle2() != null && mapQuery2.isAreaBlocked(hitBox.getX(), hitBox.getY(), hitBox.getWidth(), hitBox.getHeight(), false, goal, null)) {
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
					Position spot = findFreePosition(getMapInstance(), new Position(hitBox.getX(), hitBox.getY()),100, 30, 0, true, false, hitBox, getCurrentPosition(), getBoundingBox2().getWidth(), getBoundingBox2().getHeight(), true, true,mapQuery2);
					if (spot != null) {
						hitBox = new Rectangle(spot.getX(), spot.getY(), hitBox.getWidth(), hitBox.getHeight());
					}
				}
				
				// The result is read right after the request. This relies on the callback having
				// run before requestPathWithFlags returns.
				final ValueHolder<PathRequestManager.PathResult> holder = new ValueHolder<>();
				PathRequestManager.getInstance().requestPathWithFlags(getX() + getBoundingBox2().getX(),getY() + getBoundingBox2().getY(),
						hitBox.getX(), hitBox.getY(), this, true, true, new CallbackParam<PathRequestManager.PathResult>() {
		
					@Override
					public void perform(PathRequestManager.PathResult param) {
						holder.value = param;
					}
					
				}, true);
				PathRequestManager.PathResult result = holder.value;
				// An empty path result sets no route, so the next call searches again.
				List<Route.WayPoint> wayPoints = result.isEmpty() ? null : result.getWayPoints();
				if (wayPoints == null) {
					result.isEmpty();
				} else  {
					synchronized(routeLock) {
						// Swapped under routeLock, like the route check at the top of the method.
						setRoute2(new ChaseRoute(goal, wayPoints));
						
					}
				}
			}
		}
	
		
		// Chasing acts through the route set above. The state itself is left unchanged.
		return null;
	}

	
}
