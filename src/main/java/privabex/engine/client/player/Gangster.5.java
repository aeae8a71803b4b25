package privabex.engine.client.player;

import java.util.List;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.InitialMapRestriction;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ObjectUtil;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.w.ScheduledTask;

public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder {
	
	public static String TYPE_NAME = new String(new char[]{'e', 'n', (char) (int) Math.abs(101.0), (char) Math.abs(109), 'y'});

	private EnemyGangInstance gangInstance;
	private Set<EnemyGangInstance> allowedInstances;
	private Callback callbackHolder;
	private boolean followRequested;
	private String[] messages;
	private boolean ambushStarted;
	private boolean hostile;
	private long ambushStartMillis;
	private Position orderedPosition;
	private Boolean cachedFlag3;
	
	public boolean isTargetingGangster() {
		return isLeaderGangster() && getCharacter().getWorker().getType().equals(WorkerType.SOLDIER);
	}
	
	public boolean isUnassigned() {
		return hostile;
	}
	
	private class GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition {
		public GangsterStateMoveToOrderedPosition(AbstractPlayer player) {
			super(player);
		}
		/**
		 * Gangsters moving to an ordered position run there by default.
		 */
		@Override
		boolean isRunningByDefault() {
			return true;
		}
	}
	
	public enum AmbushState {
		NOTSTARTED, STARTED, ABORTED, FAILED, SUCCESSFUL
	}
	
	private volatile AmbushState ambushState;

	private Integer routeIndex;

	private Throttle actionThrottle = new Throttle(1500);

	private Throttle callThrottle;

	private List<RemotePlayerAbstract> remotePlayers;

	private List<AbstractPlayer> nearbyPlayers3;

	private Throttle attackThrottle3;
	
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
		nearbyPlayers3.add(player);
	}
	
	@Override
	void onPlayerInRange(AbstractPlayer player, Rectangle proximityRadius) {
		// && binds tighter than ||, so this means armed, or on foot and drawing.
		if (player.isArmed() || player.getVehicle2() == null && player.isDrawing()) {
			boolean targetingGangster = player instanceof Gangster && ((Gangster)player).isTargetingGangster();
			// Players that are neither human nor a targeting gangster count as close without a
			// hitbox overlap.
			boolean isCloseEnough = proximityRadius.intersectsRectangle(getHitbox()) || (!(player instanceof HumanPlayer) && !targetingGangster);
			boolean remote = player instanceof MultiplayerRemotePlayer;
			// In a multiplayer mission the hitbox test is replaced by plain distance: under 350
			// for timed missions, under 520 otherwise.
			if ((remote && MultiplayerManager.getInstance().getCurrentMission() == null) || (this instanceof RemoteGangster && player instanceof HumanPlayer &&
					MultiplayerManager.getInstance().getCurrentMission() != null)) {
				MultiplayerMission mission;
				if (remote) {
					mission = ((MultiplayerRemotePlayer)player).getMission();
				} else {
					mission = MultiplayerManager.getInstance().getCurrentMission();
				}
				if (mission != null) {
					isCloseEnough = MissionDefinition.forType(mission.getMissionType()).isTimed() ? GeometryUtil.distance(player.getX(), player.
							getY(), getX(), getY()) < 350 : GeometryUtil.distance(player.getX(), player.getY(), getX(), getY()) < 520.0;
				}
			}
			boolean facing = player instanceof HumanPlayer && player.getOrientation().equals(Orientation.between(player.getX(), 
					player.getY(), getX(), getY(), getOrientation())) && !(this instanceof RemoteGangster);
			boolean executing = player instanceof HumanPlayer && ((HumanPlayer)player).isExecuting();
			boolean hostileGang = (player instanceof HumanPlayer || targetingGangster) && getEnemyGangInstance() != null && getEnemyGangInstance().getRelationshipStatus().isPeaceful();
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
								if ((getState() != null && ObjectUtil.equalsNullSafe(getState(), enemy.getState())) || (getEnemyGangInstance() != 
										null && enemy instanceof Gangster && ObjectUtil.equalsNullSafe(getEnemyGangInstance(), ((Gangster)enemy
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
			if (!(player instanceof HumanPlayer) && !remote && !(targetingGangster && (getGameScreen().getActivePlayer(
					).isArmed() || getGameScreen().getActivePlayer().isDrawing()))
					|| !isAggressive() && !isProvoked()
					|| MultiplayerManager.getInstance().getSession() != null && !facing && !remote && !(this instanceof RemoteGangster)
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
					for (WorkerStatus workerStatus : ((HumanPlayer)player).getProfile().getWorkerStatuses()) {
						Chase pendingTarget = addPendingTarget(MapScreen.getInstance().getMap().findCharacter(workerStatus.getCharacterId()));
						if (pendingTarget != null) {
							pendingTarget.fromWorker = true;
						}
					}
				}
			}
		}
	}
	
	public boolean isLeaderGangster() {
		return getCharacter().getWorker() != null;
	}
	
	public void clearOrderedPosition() {
		this.orderedPosition = null;
	}
	
	@Override
	public boolean isAnimationDone() {
		// Because of operator precedence, any gangster with a gang instance always reports its
		// animation as done.
		return super.isAnimationDone() && (!isLeaderGangster() || isTargetingGangster() || getVehicle2() != null) || 
				this.getEnemyGangInstance() != null;
	}
	
	@Override
	void scanForTargets(List<AbstractPlayer> players, Rectangle proximityRadius) {
		// Territory scanning needs a HOSTILE or WAR gang, an elapsed attackThrottle3 and this
		// gangster standing inside the territory. The base scan always runs afterwards.
		if (getEnemyGangInstance() != null && (getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.HOSTILE) 
				|| getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.WAR)) && attackThrottle3.isElapsed(
				) && getEnemyGangInstance().getTerritory().contains(getCenterPosition())) {
			for (AbstractPlayer player : players) {
				if ((player instanceof HumanPlayer || (player instanceof Gangster && ((Gangster)player).isTargetingGangster())) && 
						player.getVehicle2() == null && !(player instanceof HumanPlayer && ((HumanPlayer)player).isActive4())) {
					Orientation orientation = Orientation.between(getX(), getY(), player.getX(), player.getY(), null);
					// The player must lie in the facing direction or one rotation step to either
					// side.
					if (getOrientation().equals(orientation) || getOrientation().rotateClockwise().equals(orientation) || getOrientation(
							).rotateCounterClockwise().equals(orientation)) {
						double distance = GeometryUtil.distanceBetween(getCurrentPosition(), player.getCurrentPosition());
						// A target qualifies when it is within 200 units or when both sit inside
						// the territory.
						if (distance < 200 || (getEnemyGangInstance().getTerritory().contains(getCenterPosition()) && getEnemyGangInstance().getTerritory(
								).contains(player.getCenterPosition()))) {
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
		if (!isLeaderGangster() || (!temporary && !getCharacter().getWorker().getType().equals(WorkerType.UNASSIGNED))) {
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
		getCharacter().setPosition(position);
		// Setting this timestamp makes isAggressive true and blocks canRetreat.
		ambushStartMillis = System.currentTimeMillis();
		// The type becomes DEALER, not SOLDIER, so the gangster does not turn into a targeting
		// gangster.
		getCharacter().getWorker().setType(WorkerType.DEALER);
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
	void addGroupListener(GroupListener<AbstractPlayer>  joinedQueue) {
		// Targeting gangsters register the listener on the worker player instead of on themselves.
		if (isTargetingGangster()) {
			getWorkerPlayer().registerGroupListener(joinedQueue);
		} else {
			super.addGroupListener(joinedQueue);
		}
	}
	
	@Override
	boolean collectTargets(List<AbstractPlayer> players, boolean proximityRadius) {
		// Leaders standing inside the safe area flee instead of engaging, unless they are
		// targeting gangsters or cannot move.
		if (isLeaderGangster() && MapScreen.getInstance().getMap().getSafeArea().contains(getHitbox()) && canMove()) {
			if (!isTargetingGangster()) {
				if (!isPanicked() && waypointThrottle.isElapsed()) {
					if (proximityRadius) {
						fleeFrom(players);
						return true;
					}
				} else if (isPanicked() && getRoute4() == null && proximityRadius) {
					fleeFrom(players);
					return true;
				}
			}
		} else if (!isProvoked() && (getAnchorPosition() == null || !isAggressive()) && (proximityRadius || followRequested
				|| !collectRemotePlayers().isEmpty()) && (
				(getRoute4() instanceof AI.PanicRoute || (getRoute4() instanceof Route.RevisedRoute && ((Route.RevisedRoute)getRoute4()).getOriginalRoute(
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
		if ((current instanceof StateIdle) && getAnchorPosition() != null && isGangsterBusy()) {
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
		MultiplayerMission multiplayerMission = MultiplayerManager.getInstance().getCurrentMission();
		boolean flag = false;
		if (multiplayerMission != null) {
			return false;
		}
		if (getEnemyGangInstance() != null && getEnemyGangInstance().getRelationshipStatus().equals(EnemyGangInstance.EnemyGangRelationshipStatus.ALLIED)) {
			return false;
		}
		// The result is worked out once and cached in cachedFlag3, so later calls return it even
		// after restrictions, territory or nearby gangsters change. The mission and ALLIED checks
		// above run before the cache and so apply on every call.
		if (cachedFlag3 == null) {
			cachedFlag3 = false;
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
						for (InitialMapRestriction r : MapScreen.getInstance().getMap().getInitialRestrictions()) {
							boolean blacklisted = false;
							for (MapRestriction activeRest : restrictions) {
								// A restriction matches by id or by equal area. A lifted match is
								// passed over, so only an active match blocks the initial
								// restriction.
								if (activeRest.getId() == r.getId() || activeRest.getArea().equals(r.getArea())) {
									if (activeRest.isLifted()) {
										continue;
									}
									blacklisted = true;
									break;
								}
							}
							if (!blacklisted && r.getArea().contains(hitbox)) {
								cachedFlag3 = true;
								break;
							}
						}
					} else {
						// With no map restrictions at all, a non-leader always passes.
						cachedFlag3 = true;
					}
				}
				// Leaders always reach here with the flag false. Any gangster that can act within
				// 800 units keeps it false.
				if (!cachedFlag3 && getAnchorPosition() != null) {
					for (AI ai : MapScreen.getInstance().getMap().getAIs()) {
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
						cachedFlag3 = true;
					}
				}
			}
		}
		
		return cachedFlag3;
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
}
