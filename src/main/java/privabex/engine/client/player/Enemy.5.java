package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Scheduler.ScheduledTask;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Throttle;

public abstract class Enemy extends AI implements AI.StateHolder {

	/**
	 * Per-player chase record kept in chaserInfo. It is emptied whenever the state is reset.
	 */
	static class Chase {
		boolean active;
		boolean engaged;
		AbstractPlayer player;
		long dueTime;

		private Chase(AbstractPlayer player, long dueTime) {
			this.player = player;
			this.dueTime = dueTime;
		}
	}

	private boolean alerted;

	private Map<AbstractPlayer, Long> lastSeenTimes;

	private Route mainRoute;

	private Route route3;

	private PlayerGroup behavior;

	private volatile AbstractPlayer target;

	private volatile int cooldownEnd2;

	private volatile int decisionTicks;

	private Throttle scanThrottle = new Throttle(2000);

	private Throttle attackThrottle = new Throttle(2000);

	private Map<AbstractPlayer, Chase> chaserInfo = new HashMap<AbstractPlayer, Chase>();

	private Throttle moveThrottle = new Throttle(1000);

	/**
	 * Slots are iterated in ascending key order.
	 */
	private Map<Integer, AbstractPlayer> playerSlots = new TreeMap<Integer, AbstractPlayer>(
			new Comparator<Integer>() {
				@Override
				public int compare(Integer i1, Integer i2) {
					return i1 - i2;
				}
			});

	private Throttle attackThrottle2 = new Throttle(250);
	private List<AbstractPlayer> nearbyPlayers2 = new ArrayList<AbstractPlayer>();

	/**
	 * Marker type that lets onShotResolved tell a dodge route apart from any other route.
	 */
	private static class DodgeRoute extends Route {
		private static final long serialVersionUID = 1L;

		public DodgeRoute(List<WayPoint> wayPointList) {
			super(wayPointList);
		}
	}

	@Override
	public java.lang.String getName2() {
		// Null when no route has been set through setRoute3 or after clearRoutes.
		return route3 == null ? null : route3.getName();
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
		// Kept final because the tasks scheduled below read this set 500 ms later. It is filled
		// before chaserInfo, the base state and combat state are reset.
		final Set<MultiplayerRemotePlayer> workers = new HashSet<MultiplayerRemotePlayer>();

		boolean islocalHumanPlayerNearby = false;

		// A nearby human player or leader gangster counts as local presence, which lets the loot
		// branch run even when there are workers.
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
		// Any linked player on a non-assist mission sets isMission, which skips the whole loot and
		// reward branch. That player is never added to workers.
		for (final MultiplayerRemotePlayer remote : getLinkedPlayers()) {
			if ((remote.getMission() != null && !remote.getMission().getType()
					.equals(MissionType.ASSIST))) {
				// This isn't an assist mission
				isMission = true;
				continue;
			}

			if (remote.getProfile() == null) {
				// A linked player without a profile is credited through its owner's remote player.
				// If the owner is not on the map, nobody is added.
				final MultiplayerRemotePlayer mappedRemote = (MultiplayerRemotePlayer) MapScreen.getInstance().getMap()
						.getRemotePlayers().get(remote.getWorkerStatus().getOwner().getId());
				if (mappedRemote != null) {
					workers.add(mappedRemote);
				}
			} else {
				workers.add(remote);
			}
		}

		// Chase records are per life and must not carry over into the next one.
		chaserInfo.clear();

		super.resetState();
		clearThreatTimes();

		clearCombatState();

		boolean isNewAssistMission = false;

		// Only a plain, unalerted enemy outside a mission drops loot and rewards. Leader gangsters
		// fall through to the flanking branch.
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

			// No loot while in a vehicle or with no health left. Health is the amount that gets
			// split.
			if (getVehicle2() == null && getRemainingHealth() > 0) {

				if (behavior == null) {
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
							// Health is read when the task runs, not when it was scheduled. The
							// divisor counts this enemy plus each worker and is at least 1. For
							// example, 300 with 2 workers gives 100; 100 with 2 workers gives 33,
							// and the remainder is dropped.
							final int dividedHealth2 = Enemy.this.getRemainingHealth()
									/ (workers.size() + 1);

							MapScreen mapScreen = MapScreen.getInstance();
							// Only one share is spawned as loot. Each worker is shown the same
							// share as a floating cash icon.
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
				} else if (behavior.allReady() && !behavior.isPaused()) {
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
					behavior.setPaused(true);
					final Set<AbstractPlayer> groupPlayers = behavior
							.getPlayers();
					new ScheduledTask() {
						@Override
						public void onTick() {
							// Each member contributes its own share, and the total is shown to
							// every worker. For example, members with 90 and 60 and 2 workers give
							// 30 + 20 = 50 per worker.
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

			// Runs whenever the outer condition holds, even when no loot task was scheduled.
			MapScreen.getInstance().getPlayer()
					.distributeKillReward(getCharacter(), getState(), workers);
		} else if (isFlankingGangster()) {
			if (getKiller() instanceof MultiplayerRemotePlayer) {
				if (((MultiplayerRemotePlayer) getKiller()).getMission() != null) {
					final boolean timed = MissionDefinition
							.forType(((MultiplayerRemotePlayer) getKiller())
									.getMission().getType()).isTimed();
					if (timed) {
						// This flag delays the product drop further down by 1500 ms.
						isNewAssistMission = true;

						// Cash is read before it is zeroed, so the mission collects the full
						// amount.
						int bounty2 = getCharacter().getCash();
						((MultiplayerRemotePlayer) getKiller())
								.getMission().collectCash(Enemy.this, bounty2);
						getCharacter().setCash(0);
						dropCash(bounty2 * -1);
					} else {
						Stats.logResourceDetail(
								Stats.StatsResource.MULTIPLAYER_NONHOSTILEMISSION_TARGETWORKER_KILLED,
								((MultiplayerRemotePlayer) getKiller())
										.getMission().getType().toString());
					}

					// The line is shown only when this enemy is outside the viewport or not
					// touching the local player.
					if (!PrivabexEngineCoreLoader.getInstance().getViewport().intersects(getBounds())	|| !collidesWith(MapScreen.getInstance().getPlayer())) {
						final String str2 = timed ? Utterances.pickUtterance(Utterances.robbedLines) : Utterances.pickUtterance(Utterances.shotLines);
						MapScreen.getInstance().showEnemyMessage(
								getCharacter(), str2);
					}

					// Respawn in 30 seconds
					new ScheduledTask() {
						@Override
						public void onTick() {
							// Checked again when the task runs, because the enemy may have been
							// revived, or lost the ability to respawn, during the 30 s wait.
							if (Enemy.this.isDead() && Enemy.this.canRespawn()) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101L), 'v',
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F), 'i',
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), ' ', (char) Math.abs(119),
										(char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0), (char) Math.abs(107),
										(char) Math.abs(101), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
										(char) (int) Math.abs(91L)}) + this
										+ new String(new char[]{(char) (int) Math.abs(93.0)}));
								Enemy.this.respawn();
								// Position and facing are reset to the anchor before the Revive
								// message, so the message carries the reset coordinates.
								Enemy.this.setY(Enemy.this.getAnchorPosition().getY());
								Enemy.this.setX(Enemy.this.getAnchorPosition().getX());
								Enemy.this.turnTo(Enemy.this.getOrientation2());

								// Velocity is cleared so the revived sprite does not keep
								// drifting.
								Enemy.this.getSpriteSet().setDeltaX(0.0f);
								Enemy.this.getSpriteSet().setDeltaY(0.0f);

								MapScreen.getInstance().sendCometMessage(
										new CometMessagePlayer.Revive(Enemy.this.getX(), Enemy.this.getY(), Enemy.this.getOrientation()),
										Enemy.this);
							}
						}
					}.scheduleIn(30000);
				}
			}
		}

		// The murder target is set only once. A target id of zero or less means it is still unset,
		// so later kills do not overwrite it.
		if (isLeaderGangster()
				&& getKiller() instanceof MultiplayerRemotePlayer
				&& ((MultiplayerRemotePlayer) getKiller()).getMission() != null
				&& ((MultiplayerRemotePlayer) getKiller()).getMission().getType()
						.equals(MissionType.MURDER)
				&& ((MultiplayerRemotePlayer) getKiller()).getMission().getTargetId() <= 0L) {
			((MultiplayerRemotePlayer) getKiller()).getMission().setTargetId(
					getEntityId());
			// Product is read before it is zeroed, so the mission collects the full amount and the
			// drop below uses the same value.
			final int drugs2 = getCharacter().getProduct();
			((MultiplayerRemotePlayer) getKiller()).getMission().collectProduct(
					Enemy.this, drugs2);
			getCharacter().setProduct(0);

			PrivabexEngineCoreLoader.getGameLoop().createTask(new GameLoop.LoopTask() {
				@Override
				public void run(GameLoop gameLoop) {
					Enemy.this.dropBonus(FloatingBonusType.PRODUCT, drugs2 * -1);
				}
			}).runAfter(isNewAssistMission ? 1500 : 0);
		}

		// Runs with no group, or once the whole group is ready, and only while not alerted. The
		// promo dialog follows 4 s later.
		if (behavior == null || behavior.allReady()) {
			if (!alerted) {
				final MapRestriction unlocked2 = MapScreen.getInstance().getMap().getUnlockedRestriction();
				if (unlocked2 != null) {
					Stats.logResourceDetail(
							Stats.StatsResource.TERRITORY_UNLOCKED,
							new String(new char[]{' ', '-', ' ', (char) Math.abs(98), (char) (int) Math.abs(111L), 'u',
							(char) Math.abs(110), (char) (int) Math.abs(100.0), 's', (char) (int) Math.abs(32L), '=', ' ',
							'['}) + unlocked2.getRegion().getLabel() + new String(new char[]{(char) (int) Math.abs(93L)}));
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
		// The weapon override is cleared only when an orientation lock is set and the new state
		// has no idle animation.
		if (this.getOrientationLockFlag() != null
				&& !(newState instanceof StateHasIdleAnimation)) {
			this.setDrawWeaponOverride(null);
		}

		// Leaving a drawing state starts a 2000-unit cooldown measured on the game engine clock.
		if (oldState instanceof IStateDrawing) {
			cooldownEnd2 = MapScreen.getGameEngine()
					.getCurrentTime() + 2000;
		}
	}

	@Override
	protected void onShotResolved(AbstractPlayer player, boolean changed,
			boolean checkReflexes) {
		super.onShotResolved(player, changed, checkReflexes);

		if (shouldReportShots()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), 'e', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(100.0F), (char) Math.abs(105), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) Math.abs(115),
					(char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F), 'o', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'e', (char) Math.abs(115),
					(char) (int) Math.abs(115.0F), (char) Math.abs(97), (char) (int) Math.abs(103.0F), 'e', ' ',
					(char) Math.abs(102), 'o', (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(101.0),
					(char) Math.abs(110), (char) (int) Math.abs(101.0), (char) Math.abs(109), (char) Math.abs(121),
					(char) (int) Math.abs(32L)}) + this);
			reportShot(player);
		}

		// A changed outcome abandons a dodge route. This is done under routeLock so route reads
		// and writes do not interleave, and velocity is zeroed so the sprite stops at once.
		if (changed) {
			synchronized (routeLock) {
				if (this.getRoute4() instanceof DodgeRoute) {
					this.setRoute2(null);
					this.getSpriteSet().setDeltaX(0.0f);
					this.getSpriteSet().setDeltaY(0.0f);
				}
			}
		}

		// A dead player is dropped by this enemy, or by every member of its group
		if (player != null && player.isDead()) {
			if (behavior == null) {

				disengage(player);
				clearIgnoredPlayer(player);
			} else {
				// Every player in the state disengages. Only Enemy members also clear the dead
				// player from their ignored list.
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

		if (!isHolstering() && MapScreen.getInstance().getMap().getPlayableArea().contains(this.getHitbox())
				&& canMove()) {

			// Leader gangsters search for targets only while they are targeting gangsters.
			if (!isLeaderGangster() || isTargetingGangster()) {
				findTargets(nearbyPlayers, PrivabexEngineCoreLoader.getInstance().getViewport());
			}
			// Skipped while the local player is executing, even when forced.
			if (isTargetingGangster() && (playerVisibility || forced)
					&& !MapScreen.getInstance().getPlayer().isExecuting()) {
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
		// The machine gun is allowed only while no target is held.
		return target == null;
	}

	abstract boolean canEngage();

}
