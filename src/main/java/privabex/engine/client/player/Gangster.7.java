package privabex.engine.client.player;

import java.util.Collection;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;

/**
 * An enemy gangster that can also be recruited as a worker, ordered into position as a soldier, or
 * set up for an ambush.
 */
public abstract class Gangster extends Enemy implements AbstractPlayer.AttackRecordHolder{

	/**
	 * Volatile, so a state written on one thread is seen by threads that read
	 * isVehicleEntryBlocked.
	 */
	private volatile AmbushState ambushState;
	private AmbushSession ambushTarget;
	private int ambushDistance;
	private HumanPlayer humanPlayer;

	public enum AmbushState { NOTSTARTED, STARTED, ABORTED, FAILED, SUCCESSFUL }

	private EnemyGangInstance gangInstance;
	private String label;
	private Position orderedPosition;
	private boolean alerted2;
	private boolean ambushInterrupted;
	private MapInstanceAbstract.MapQueryAbstract mapQuery4;
	private String[] messages;
	private Integer routeIndex;
	private long ambushStartMillis;

	private Throttle actionThrottle = new Throttle(1500);

	private Position lastPosition3;
	private List<AbstractPlayer> followers;
	private List<AbstractPlayer> nearbyPlayers3;
	private Throttle attackThrottle3;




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
        for (EnemyGangInstance enemyGangInstance : getMapInstance().statusForScore(friendly2.getCenterPosition())) {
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
			if(mapQuery4.queryFor(getMapInstance().getHumanPlayer()).size() == 0 || mapQuery4.queryFor(getMapInstance().getHumanPlayer()).size() == GameConstants.MAX_QUERY_RESULTS) {
				verbosity = 0.15f;
			} else if(mapQuery4.queryFor(getMapInstance().getHumanPlayer()).size() == 1){
				verbosity = 0.25f;
			} else if(mapQuery4.queryFor(getMapInstance().getHumanPlayer()).size() == 2){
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
					if(getCharacter().hasDisplayName()) {
						finalRet.setName(getCharacter().getDisplayName());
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
	boolean canRespawn() {
		if(alerted2) {
			return false;
		}
		if(isLeaderGangster() && MultiplayerManager.getInstance().getConnection() != null && MultiplayerManager.getInstance().getHostedMission() == null) {
			for(MultiplayerMission mission :  MultiplayerManager.getInstance().getMissions()) {
				if(mission.getTargetEntityId() == getEntityId()) {
					MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) MapScreen.getInstance().getMap().getRemotePlayers().get(mission.getOwner().getId());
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
		return super.canRespawn();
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
	void onStateChanged() {
		super.onStateChanged();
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
			return this.getWorkerPlayer().getSoldierGroup();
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
			((Gangster)MapScreen.getInstance().getMap().getAI(workerStatus.getCharacterId())).routeIndex = null;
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
					AI soldier = MapScreen.getInstance().getMap().getAI(ws.getCharacterId());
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
		setRoute2(null);
		if(getState() != null) {
			// The current state exits before transitionTo, so it can release whatever it holds
			// before the gangster becomes an idle worker.
			getState().exit(this);
		}
		// A home of (0, 0) means "no home" here. getAnchorPosition then returns null, and
		// checkRouteStart no longer resets the ambush timer.
		getCharacter().setHomePosition(new Position(0, 0));
		getCharacter().setWeapon(WeaponType.GUN.getId());
		getCharacter().setRank(0);
		clearRoutes();
		transitionTo(new AbstractPlayer.StateIdle(this));
		final CometMessagePlayer.WorkerRecruited recruited = new CometMessagePlayer.WorkerRecruited(workerStatus);
		MapScreen.getInstance().sendMessage(recruited);
		player.onWorkerRecruited();
	}

	/**
	 * Returns null when the home X is 0 or less, whatever Y is: a home at (0, 50) has no anchor.
	 * Otherwise the home coordinates are written into the single lastPosition3 object, which is
	 * returned. Every caller shares that object, and the next call overwrites it.
	 */
	public Position getAnchorPosition() {
		Position pos = getCharacter().getHomePosition();
		Position anchor;
		if(pos.getRoundedX() > 0) {
			anchor = lastPosition3;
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
		getCharacter().setEnemyGang(null);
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
		if(getCharacter().getHomePosition().getRoundedX() > 0 && (this.ambushStartMillis != 0 || this.isGangsterBusy())) {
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
		if(getEnemyGangInstance() != null && getEnemyGangInstance().getTerritory().contains(getCenterPosition2())) {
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

	/**
	 * Positioned soldiers hold their spot instead of following, and run when they move.
	 */
	private static class GangsterStateSoldierPositionedWeaponOut extends GangsterStateFollowingPlayerWithWeaponOut {

		public GangsterStateSoldierPositionedWeaponOut(AbstractPlayer subject) {
			super(subject);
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

	private class GangsterStateSoldierPositionedHolstered extends GangsterStateFollowingPlayerHolstered {

		public GangsterStateSoldierPositionedHolstered(AbstractPlayer subject) {
			super(subject);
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

	private class GangsterStateMoveToOrderedPosition extends GangsterStateInHomePosition {

		public GangsterStateMoveToOrderedPosition(AbstractPlayer subject) {
			super(subject);
		}

		@Override
  	boolean isRunningByDefault() {
  		return true;
  	}
	}

	private class GangsterStateInHomePosition extends StateIdle implements AbstractPlayer.StateHasIdleAnimation {

		public GangsterStateInHomePosition(AbstractPlayer subject) {
			super(subject);
		}
		/**
		 * The gangster runs while its route is a RouteTransactWithCar and otherwise moves at the
		 * idle default.
		 */
		@Override
  	boolean isRunningByDefault() {
  	 if(Gangster.this.getRoute4() instanceof RouteTransactWithCar) {
  	 	return true;
  	 } else {
  	 	return super.isRunningByDefault();
  	 }
  	}
	}

	private static class GangsterStateFollowingPlayerWithWeaponOut extends StateIdleWithWeaponNoVehicle {

		public GangsterStateFollowingPlayerWithWeaponOut(AbstractPlayer subject) {
			super(subject);
		}
	  boolean shouldFollowPlayer() {
	 	 return true;
	  }
	}

}
