package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import privabex.engine.client.ClientContext;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.resource.SpeechLines;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.collection.RandomPicker;

public abstract class Enemy extends AI implements AI.StateHolder {

	private boolean alerted;
	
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
	
	/**
	 * Takes at most one pending chase per call and returns null when nothing is due. Once the due
	 * time has passed, the finally block always drops that player's entry, so each chase is
	 * handled at most once. Entries not yet due stay queued.
	 */
	AbstractPlayer.IStateDrawing processPendingTarget() {
		if (chaserInfo.isEmpty()) return null;
		// A null key is dropped only when another entry exists, so the next pick lands on a real
		// player.
		if (chaserInfo.size() > 1) {
			chaserInfo.remove(null);
		}
		Chase chase = null;
		// The map is a plain HashMap read without a lock, so an empty map or a concurrent change
		// just skips this tick. Which entry comes first follows hash order, not insertion order.
		try {
			chase = chaserInfo.values().iterator().next();
		} catch (NoSuchElementException nosuch) {
			return null;
		} catch (ConcurrentModificationException ex) {
			return null;
		}
		if (System.currentTimeMillis() < chase.dueTime) {
			return null;
		}
		AbstractPlayer player = chase.player;
		try {
			boolean ruh = chase.active;
			// A chase more than 4000 ms past its due time is stale. It returns null here, and the
			// finally block still removes it.
			if (System.currentTimeMillis() - chase.dueTime > 4000) {
				return null;
			}
			if (player != null) {
				recordIgnoredPlayer(player);
			}
	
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
					setRoute2(null);
				}
				
				// The active flag is read before any state changes in this call.
				if (!ruh && !isLeaderGangster() && player != null) {
					// whether the target is the human player or a leader that the human player can interact with
					boolean noticed = (player instanceof HumanPlayer || (player instanceof Enemy && ((Enemy) player).isLeaderGangster())) && ClientContext.getInstance().getPlayer().canInteractWith2(this);
					if (getState() == null) {
						if (!noticed || !canEngage() || (!ClientContext.getInstance().getPlayer().isArmed() && !ClientContext.getInstance().getPlayer().isDrawing())) {
							ClientContext.getInstance().sendCometMessage(speak(getAnimationNames()), this);
						} else if (!ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses().isEmpty() && !(Math.random() > ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses().size() * .15)) {
							RandomPicker<WorkerStatus> picker = new RandomPicker<WorkerStatus>();
							WorkerStatus status = picker.pick(ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses());
							AbstractPlayer bro = ClientContext.getInstance().getPlayerManager().findPlayer(status.getWorker());
							ClientContext.getInstance().sendMessage(bro.speak(SpeechLines.groupTerritoryWarnings));
						} else {
							ClientContext.getInstance().sendMessage(ClientContext.getInstance().getPlayer().speak(SpeechLines.territoryWarnings));
						}
					} else if (System.currentTimeMillis() - behavior.getTimestamp() > 5000) {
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
						
						if (!noticed || !canEngage() || (!ClientContext.getInstance().getPlayer().isArmed() && !ClientContext.getInstance().getPlayer().isDrawing())) {
							// Every member of behavior.getPlayers() must be an Enemy, or this cast
							// throws.
							Enemy randEnemy = (Enemy) new RandomPicker<AbstractPlayer>().pickFrom(behavior.getPlayers());
							ClientContext.getInstance().sendCometMessage(randEnemy.speak(getAnimationNames()), randEnemy);
						} else {
							if (!ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses().isEmpty() && !(Math.random() > ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses().size() * .15)) {
								RandomPicker<WorkerStatus> picker = new RandomPicker<WorkerStatus>();
								WorkerStatus status = picker.pick(ClientContext.getInstance().getPlayer().getProfile().getWorkerStatuses());
								AbstractPlayer bro = ClientContext.getInstance().getPlayerManager().findPlayer(status.getWorker());
								ClientContext.getInstance().sendMessage(bro.speak(SpeechLines.groupTerritoryWarnings));
							} else {
								ClientContext.getInstance().sendMessage(ClientContext.getInstance().getPlayer().speak(SpeechLines.territoryWarnings));
							}							
						}
						behavior.setTimestamp(System.currentTimeMillis());
					}
				}
				// A drawing is created only for an in-range target while this enemy is neither
				// armed nor drawing. Otherwise the method returns null.
				drawing = createStateDrawing(player, chase.engaged);
			}
			// This runs whether or not the target was in range.
			if (player != null && findCompanionFor(player) == null) {
				joinTransaction(player);
			}
			return drawing;
			} finally {
				chaserInfo.remove(player);
			}
	}

	
	
	@Override
	public boolean isFinished() {
		// Null-safe check of the Boolean, so a missing flag counts as not finished.
		return route3 != null && route3.getPedestrianRouteReversed() != null && route3.getPedestrianRouteReversed();
	}

	
	private volatile int cooldownTimer;

	private volatile int dodgeCooldown;
	
	private volatile int attackDelay;
	
	/**
	 * The result is 200 ms, plus under 300 ms, plus under 300 ms per group player. With 3 players
	 * it falls between 200 and just under 1400 ms.
	 */
	int randomRetargetDelay() {
		int delay = 200;
		delay += (int) (Math.random() * 300);
		if (behavior != null) {
			// add random time depending on how many players are involved
			delay +=  (int) (Math.random() * (behavior.getPlayerCount() * 300));
		}
		return delay;
	}

	final Chase addPendingTarget(AbstractPlayer target) {
		// Returns null, and queues nothing, when dead or when the target is already pending. An
		// existing due time is never pushed back.
		if (isDead()) return null; // dead people can't pay attention
		
		// check for existing player in pending target list
		if (chaserInfo.containsKey(target)) {
			return null;
		}
		Chase chase = new Chase(target, System.currentTimeMillis() + randomRetargetDelay());
		chaserInfo.put(target, chase);
		return chase;
		
	}

	private static class DodgeRoute extends Route {
		private static final long serialVersionUID = 1L;

		public DodgeRoute(List<WayPoint> list) {
			super(list);
		}
	}	
	
	/**
	 * Remembers where the followed player stood when the route was built. isFarFromFollowedPlayer
	 * measures drift from that point.
	 */
	static class FollowPlayerRoute extends Route {

		private static final long serialVersionUID = 1L;
		/**
		 * Taken from the player's position in the constructor.
		 */
		private Position playerPosition;

		private FollowPlayerRoute(List<WayPoint> list, AbstractPlayer player) {
			super(list);
			playerPosition = new Position(player.getCharacter().getPosition());
		}

		@Override
		public boolean isRouteClosed() {
			return true;
		}
		
	}
	
	static class ChaseRoute extends Route {
		private static final long serialVersionUID = 1L;

		private AbstractPlayer target;
		
		@Deprecated 
		private ChaseRoute() {
			
		}
		
		public ChaseRoute(AbstractPlayer player,  List<WayPoint> points) {
			super(points);
			target = player;
			this.started = System.currentTimeMillis();
		}

		
		private long started;

		@Override
		public boolean isRouteClosed() {
			return true;
		}
	}

	public boolean isTargetable(AbstractPlayer player) {
		return canTargetPlayer(player, false);
	}	

	@Override
	public String toString() {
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
			getSpriteSet().setVelocityX(0f);
			getSpriteSet().setVelocityY(0f);
		}
		return super.updatePosition();
	}	
	
	abstract static class StateManagerEnemy extends StateManagerAI {

		abstract AbstractPlayer.CharacterState manageState(AbstractPlayer.CharacterState currentState, EnemyStateIdleAnimationPlaying state);
		
	}
	
	
	static class EnemyStateIdleAnimationPlaying extends StateIdle implements StateHasIdleAnimation {

		public EnemyStateIdleAnimationPlaying(AbstractPlayer player) {
			super(player);
		}
		
		
	}

	
	static class Chase {
		
		boolean active;
		
		boolean engaged;
		
		AbstractPlayer player;
		
		private Chase(AbstractPlayer player, long dueTime) {
			super();
			this.player = player;
			this.dueTime = dueTime;
		}

		long dueTime;
	}
	private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<AbstractPlayer, Chase>();

	private Throttle throttle = new Throttle(1000);

	/**
	 * Without the group flag, a grouped enemy asks its group members with group=true. That skips
	 * this branch, so the recursion goes only one level deep.
	 */
	public boolean canTargetPlayer(AbstractPlayer player, boolean group) {
		if (behavior != null && !group) {
			// Once the whole group is ready, no member picks new targets.
			if (behavior.allReady()) return false;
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
		// Only players recorded in lastSeenTimes can be targeted.
		if (!lastSeenTimes.containsKey(player)) {
			return false;
		}
		return true;
	}

	@Override
	boolean canOccupy(int x, int y) {
		return false;
	}

	private int frameRate;

	public boolean isEngaged() {
		return alerted;
	}

	public boolean hasWayPoints() {
		return !getCompanions().isEmpty();
	}

	@Override
	public float getBaseSpeed() {
		// A grouped enemy uses the group's minimum speed as base speed and the maximum as move
		// speed, so members keep a shared pace.
		return behavior != null ? behavior.getMinSpeed() : super.getBaseSpeed();
	}
	
	private Map<AbstractPlayer, Long> lastSeenTimes;

	private PlayerGroup behavior;
	
	protected boolean isFarFromFollowedPlayer(AbstractPlayer player) {
		Route route = getRoute4();
		Position lastPosition = null;
		// A revised route wraps its original. The follow position is read from the original, and
		// any other route type leaves it null.
		if (route instanceof Route.RevisedRoute) {
			Route.RevisedRoute r = (Route.RevisedRoute) route;
			if (r.getOriginalRoute() instanceof FollowPlayerRoute) {
				route = r.getOriginalRoute();
				lastPosition = ((FollowPlayerRoute) route).playerPosition;
			}
		} else if (route instanceof FollowPlayerRoute) {
			lastPosition = ((FollowPlayerRoute) route).playerPosition;
		}
		// With no known follow position, the player counts as far. Otherwise the threshold is 100
		// units, inclusive.
		return lastPosition == null || GeometryUtil.distance(lastPosition.getRoundedX(), lastPosition.getRoundedY(), player.getX(), player.getY()) >= 100;
	}
	
	private Route route3;

	@Override
	void updateRoute() {
		if (getLastHit() != null && (System.currentTimeMillis() - getLastHit().getTime() < 4000)) {
			return;
		}
		super.updateRoute();
	}	

	@Override
	public float getMoveSpeed() {
		return behavior == null ? super.getMoveSpeed() : behavior.getMaxSpeed();
	}
	
}
