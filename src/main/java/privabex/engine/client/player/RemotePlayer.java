/*
 * Represents another participant on the map as a remote character: either a human profile or one
 * of a boss's workers, whose character is taken from whichever of the two was given. Party
 * membership, meaning the profile or boss followed by its soldiers, is used in two places. Fight
 * registration spreads a fight to every living member found on the map. When this player's death
 * completes, dieCompleted reads the killer and both the local and remote sessions to update
 * mission progress, fix a murder target, award respect for killed attackers and schedule delayed
 * cash and product drops. A drug transaction is kept as an expiring flag plus seller, customer,
 * cash and product fields, which the getters expose only while the flag holds.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.FloatBonusInfo;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.resource.PlayerSprites;
import privabex.engine.client.resource.PlayerSpritesAdapter;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.OverheadInfo;
import privabex.engine.client.ui.floats.FloatBonus;
import privabex.engine.client.ui.floats.FloatIncrease;
import privabex.engine.client.util.ExpiringBoolean;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.timer.DelayedTask;

/**
 * Each public constructor supplies only one of profile or workerStatus and passes null for the
 * other, and most methods branch on which of the two is non-null.
 */
public class RemotePlayer extends RemotePlayerAbstract implements AbstractPlayer.LocalOrRemoteHumanDealer {
	private Profile profile;
	private WorkerStatus workerStatus;
	private MultiplayerSession mission;
	/**
	 * Set by startDrugTransaction together with the four fields below; the
	 * isPerformingDrugTransaction getters read those fields only while this flag still reads true.
	 */
	private volatile ExpiringBoolean drugTransactionFlag;
	private volatile AbstractPlayer seller;
	private volatile AbstractPlayer customer;
	private volatile int dealProduct;
	private volatile int dealCash;

	/**
	 * Created lazily by getNavigationPointer and then reused.
	 */
	private NavigationPointer navigationPointer;

	public RemotePlayer(Profile dto, MultiplayerSession mission, MapInstanceAbstract mapInstance) {
		this(dto, null, mission, mapInstance);
	}

	public RemotePlayer(WorkerStatus dto, MultiplayerSession mission, MapInstanceAbstract mapInstance) {
		this(null, dto, mission, mapInstance);
	}

	public String getDisplayName() {
		// A human shows its profile name; a worker shows its boss's name in brackets, so a boss
		// named "Ace" gives "[Ace]".
		return this.workerStatus == null ? ((Profile)this.getDTO()).getName() : "[" + this.workerStatus.getBoss().getName() + "]";
	}

	/**
	 * Returns the human player or boss followed by the characters of all soldiers in the party.
	 */
	public List<BaseCharacter> getPartyMembers() {
		List<BaseCharacter> members = new ArrayList();
		// The party owner is the human profile or, for a worker, its boss; the soldier list always
		// comes from the owner.
		Profile dto = this.profile == null ? this.workerStatus.getBoss() : this.profile;
		List<WorkerStatus> workerStatus = dto.getSoldiers();
		// The owner goes first so callers see it ahead of the soldiers.
		if (this.profile != null) {
			members.add(this.profile);
		} else if (this.workerStatus != null) {
			members.add(this.workerStatus.getBoss());
		}

		Iterator<WorkerStatus> iterator = workerStatus.iterator();

		while(iterator.hasNext()) {
			WorkerStatus status = iterator.next();
			// Soldiers are added whatever their health; callers such as registerFight filter on
			// health themselves.
			members.add(status.getCharacter());
		}

		return members;
	}

	public MultiplayerSession getMission() {
		return this.mission;
	}

	public NavigationPointer getNavigationPointer() {
		// The display name is captured once, at creation, while the position provider reads the
		// live anchor on every call.
		if (this.navigationPointer == null) {
			this.navigationPointer = new NavigationPointer(this.getDisplayName(), new NavigationPointer.PositionProvider() {
				public double getX() {
					return (double)RemotePlayer.this.getAnchorX();
				}

				public double getY() {
					return (double)RemotePlayer.this.getAnchorY();
				}
			});
		}

		return this.navigationPointer;
	}

	public Profile getProfile() {
		return this.profile;
	}

	public WorkerStatus getWorkerStatus() {
		return this.workerStatus;
	}

	public boolean isOnNonHostileMission() {
		// With no local outgoing session, only a remote player on an ASSIST mission counts as
		// non-hostile.
		if (MultiplayerManager.getInstance().getCurrentSession() == null && this.getMission() != null && this.getMission().getMissionType().equals(MissionType.ASSIST)) {
			return true;
		} else {
			// Otherwise a local session whose mission type is non-hostile is needed, and this
			// player must have no mission or be assisting.
			return MultiplayerManager.getInstance().getCurrentSession() != null && !Mission.getByType(MultiplayerManager.getInstance().getCurrentSession().getMissionType()).isHostile() && (this.getMission() == null || this.getMission().getMissionType().equals(MissionType.ASSIST));
		}
	}

	public void startDrugTransaction(boolean flag, AbstractPlayer seller, AbstractPlayer customer, int cash, int product) {
		// The flag is set through setValueExpiring, so the values stored below stay readable only
		// until it expires.
		this.drugTransactionFlag.setValueExpiring(flag);
		this.seller = seller;
		this.customer = customer;
		this.dealCash = cash;
		this.dealProduct = product;
	}

	OverheadInfo createOverheadInfo() {
		String displayName;
		// Soldier workers get no name text over their heads; humans and other workers show
		// getDisplayName.
		if (this.workerStatus != null && this.workerStatus.getType().equals(WorkerType.SOLDIER)) {
			displayName = null;
		} else {
			displayName = this.getDisplayName();
		}

		// Health is always shown for remote players
		OverheadInfo info = new OverheadInfo(this, displayName) {
			// Any later call to hide health is overridden, so health stays visible whatever
			// argument is passed.
			public void setShowHealth(boolean b) {
				super.setShowHealth(true);
			}
		};
		info.setShowHealth(true);
		info.setTextFillColor("#ff6767");
		return info;
	}

	public float getSpeedRunning() {
		return 3.0465949F;
	}

	public float getSpeedWalking() {
		return 1.2544802F;
	}

	public PlayerSprites createSprites() {
		Logger2.debug("Creating sprites, sprite name = " + this.getSpriteName() + ", (dto = " + ((BaseCharacter)this.getDTO()).getSpriteName() + ")");
		// Sprite names starting with "enemy" get enemy sprites built with the walking speed; every
		// other name shares the human player's sprites.
		return (PlayerSprites)(this.getSpriteName().startsWith("enemy") ? Enemy.createEnemySprites(this.getSpriteName(), this.getSpeedWalking()) : HumanPlayer.getPlayerSprites());
	}

	private RemotePlayer(Profile dto, WorkerStatus workerStatus, MultiplayerSession mission, MapInstanceAbstract mapInstance) {
		// The base character is the profile if given, else the worker's character; passing neither
		// would fail on workerStatus.
		super(dto != null ? dto : workerStatus.getCharacter(), mapInstance);
		this.profile = dto;
		this.workerStatus = workerStatus;
		this.mission = mission;
		this.setRemotePlayerInSight(false);
		// The drug transaction flag lapses after the period given to ExpiringBoolean, which ends
		// the window of startDrugTransaction.
		this.drugTransactionFlag = new ExpiringBoolean(4000);
	}

	public boolean isPotentialEnemy(AbstractPlayer otherPlayer) {
		// Every other player counts as a potential enemy, whatever its mission.
		return true;
	}

	public boolean isShowOverheadInfo() {
		return true;
	}

	/**
	 * Runs after the base death handling, and only acts when the killer qualifies, as checked
	 * below.
	 */
	void dieCompleted() {
		super.dieCompleted();
		Logger2.debug("Remote player dying complete [" + this + "], mission = " + this.mission + ", killed by = " + this.getKilledBy() + ", local outgoing mission = " + MultiplayerManager.getInstance().getCurrentSession());
		// drops collects the party members whose deaths count; dropCash and dropDrugs map the
		// player to drop loot at onto the amount to drop there.
		List<RemotePlayerAbstract> drops = null;
		final Map dropCash = new HashMap();
		final Map dropDrugs = new HashMap();
		MultiplayerSession currentMission = this.mission;
		int dropAmountCash = 0;
		int dropAmountDrugs = 0;
		// True when an Enemy other than a worker Gangster killed this player while it was on a
		// non-ASSIST mission.
		boolean attackerKilled = this.getKilledBy() instanceof Enemy && (!(this.getKilledBy() instanceof Gangster) || !((Gangster)this.getKilledBy()).isWorker()) && currentMission != null && !currentMission.getDetails().getType().equals(MissionType.ASSIST);
		boolean thisSoldierWasNpcKilled = attackerKilled;
		// Other killers cause no progress, rewards or loot at all.
		if (thisSoldierWasNpcKilled || this.getKilledBy() instanceof HumanPlayer || this.getKilledBy() instanceof Gangster && ((Gangster)this.getKilledBy()).isWorkerSoldier()) {
			drops = new ArrayList();
			Profile dto = this.profile == null ? this.workerStatus.getBoss() : this.profile;
			List<WorkerStatus> workerStatus = dto.getSoldiers();
			// Cleared as soon as the boss or any soldier is found alive.
			boolean allArmedDead = true;
			if (this.profile != null) {
				drops.add(PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(this.profile.getId()));
			} else if (this.workerStatus != null) {
				// For a worker, the boss joins drops only once it is dead.
				if (this.workerStatus.getBoss().getHealth() > 0) {
					allArmedDead = false;
					Logger2.debug("Boss is still alive");
				} else {
					drops.add(PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(this.workerStatus.getBoss().getId()));
				}
			}

			Iterator<WorkerStatus> soldierIterator = workerStatus.iterator();

			while(soldierIterator.hasNext()) {
				WorkerStatus status = soldierIterator.next();
				// The loop stops at the first living soldier, so dead soldiers after it are not
				// added: soldiers [dead, alive, dead] add only the first one and leave
				// allArmedDead false.
				if (status.getCharacter().getHealth() > 0) {
					allArmedDead = false;
					Logger2.debug("Soldier is still alive, health = " + status.getCharacter().getHealth() + ": [" + status.getCharacter() + "]");
					break;
				}

				drops.add(PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(status.getCharacter().getId()));
			}

			Logger2.debug("All armed members of party dead = " + allArmedDead);
			// With no remote mission this player is a defender; progress and loot then depend on
			// the local outgoing session.
			if (this.mission == null) {
				if (MultiplayerManager.getInstance().getCurrentSession() != null) {
					boolean hostile = Mission.getByType(MultiplayerManager.getInstance().getCurrentSession().getDetails().getType()).isHostile();
					// A dealer counts toward workersDefeated only when killed by the local human
					// or a worker soldier, and drops its own cash only if positive and the local
					// mission is hostile.
					if (this.workerStatus != null && this.workerStatus.isDealer()) {
						if (!(this.getKilledBy() instanceof HumanPlayer) && (!(this.getKilledBy() instanceof Gangster) || !((Gangster)this.getKilledBy()).isWorkerSoldier())) {
							dropAmountCash = 0;
						} else {
							dropAmountCash = 0;
							MultiplayerManager.getInstance().getCurrentSession().getProgress().workersDefeated++;
							if (this.getCash() > 0 && hostile) {
								dropAmountCash += this.getCash();
								dropCash.put(this, this.getCash());
							}
						}
					} else if (this.workerStatus == null || this.workerStatus.getType().equals(WorkerType.SOLDIER)) {
						dropAmountCash = 0;
						if (this.getKilledBy() instanceof HumanPlayer || this.getKilledBy() instanceof Gangster && ((Gangster)this.getKilledBy()).isWorkerSoldier()) {
							// Killing the human sets playerDefeated; killing a soldier worker adds
							// to workersDefeated.
							if (this.profile != null) {
								MultiplayerManager.getInstance().getCurrentSession().getProgress().playerDefeated = true;
							} else {
								MultiplayerManager.getInstance().getCurrentSession().getProgress().workersDefeated++;
							}
						}

						// The targetAndSoldiersDefeated flag makes the party loot count only once
						// per session, on the first death that finds all armed members dead.
						if (allArmedDead && !MultiplayerManager.getInstance().getCurrentSession().getProgress().targetAndSoldiersDefeated) {
							MultiplayerManager.getInstance().getCurrentSession().getProgress().targetAndSoldiersDefeated = true;
							if (hostile) {
								dto = this.profile != null ? this.profile : this.workerStatus.getBoss();
								// Owner loot comes from GameConstants.calculateCashLoot using the
								// owner's cash, the local player's level and the owner's level,
								// and drops at the owner's map entry.
								int cashLooted = GameConstants.calculateCashLoot(dto.getCash(), PrivabexEngineCore.getInstance().getPlayer().getPlayerProfile().getLevel(), dto.getLevel());
								dropAmountCash += cashLooted;
								if (cashLooted > 0) {
									dropCash.put(this.profile != null ? this : (AbstractPlayer)PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(this.workerStatus.getBoss().getId()), cashLooted);
								}

								Iterator<WorkerStatus> lootIterator = workerStatus.iterator();

								while(lootIterator.hasNext()) {
									WorkerStatus status = lootIterator.next();
									// Each soldier's cash is added to the total, but it is only
									// dropped when positive and the soldier is still on the map.
									dropAmountCash += status.getCharacter().getCash();
									if (status.getCharacter().getCash() > 0 && PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(status.getCharacter().getId()) != null) {
										dropCash.put(PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(status.getCharacter().getId()), status.getCharacter().getCash());
									}
								}
							}
						} else {
							dropAmountCash = 0;
						}
					} else {
						dropAmountCash = 0;
					}

					// On a murder mission the first killed worker becomes the murder target
					if ((this.workerStatus == null || !this.workerStatus.isDealer()) && (!allArmedDead || workerStatus.isEmpty()) || !MultiplayerManager.getInstance().getCurrentSession().getDetails().getType().equals(MissionType.MURDER) || MultiplayerManager.getInstance().getCurrentSession().getProgress().murderTarget != null) {
						// Reached unless this is a MURDER session with no target yet and either
						// this player is a dealer or every armed member is dead with at least one
						// soldier.
						dropAmountDrugs = 0;
					} else if (MultiplayerManager.getInstance().getCurrentSession().getFirstKillId() <= 0L) {
						// A missing or non-positive first kill id is logged as an exception and
						// nothing is dropped.
						dropAmountDrugs = 0;
						PrivabexEngineCore.logException(new IllegalStateException("First kill not marked for finalizing murder mission (" + MultiplayerManager.getInstance().getCurrentSession().getDetails().getId() + ")"));
					} else {
						// The target is the first killed player looked up by id, which may be a
						// different player from this one.
						RemotePlayer murderedPlayer = (RemotePlayer)PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(MultiplayerManager.getInstance().getCurrentSession().getFirstKillId());
						if (murderedPlayer == null) {
							dropAmountDrugs = 0;
							PrivabexEngineCore.logException(new IllegalStateException("Failed to lookup first killed remote player (" + MultiplayerManager.getInstance().getCurrentSession().getFirstKillId() + ") for finalizing murder mission (" + MultiplayerManager.getInstance().getCurrentSession().getDetails().getId() + ")"));
						} else {
							Logger2.info("Finalizing murder target as [" + murderedPlayer + "]");
							MultiplayerManager.getInstance().getCurrentSession().getProgress().murderTarget = murderedPlayer.getWorkerStatus();
							PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.MissionUpdateMurderSucceeded(murderedPlayer.getMultiplayerId()));
							// Only the murdered player's product is dropped, placed at that
							// player.
							if (murderedPlayer.getDTO().getProduct() > 0) {
								Logger2.info("Murdered worker dropping " + murderedPlayer.getDTO().getProduct() + " product");
								dropAmountDrugs += murderedPlayer.getDTO().getProduct();
								dropDrugs.put(murderedPlayer, murderedPlayer.getDTO().getProduct());
							}

							murderedPlayer.dieCompletedLineInChalk();
							// The life timer may only move earlier, to at most 30000 ms from now:
							// a timer due in 120 s is cut to 30 s, one due in 10 s stays.
							long completedLifeExpiryAt = Math.min(MultiplayerManager.getInstance().getLifeTimer().getExpiresAt(), System.currentTimeMillis() + 30000L);
							MultiplayerManager.getInstance().getLifeTimer().setExpiresAt(completedLifeExpiryAt);
							MultiplayerManager.getInstance().getLifeTimer().reschedule();
						}
					}
				} else {
					dropAmountCash = 0;
					dropAmountDrugs = 0;
				}
			} else {
				// This remote player was attacking; rewards apply only when the local player has
				// no outgoing session of its own.
				if (MultiplayerManager.getInstance().getCurrentSession() == null) {
					Logger2.debug("Attacking remote player killed, additional soldiers = " + workerStatus.size());
					if (allArmedDead) {
						// Respect is awarded only for hostile missions, and not when an NPC made
						// the kill.
						if (Mission.getByType(this.mission.getMissionType()).isHostile() && !attackerKilled) {
							int delay = 0;
							Iterator<RemotePlayerAbstract> dropIterator = drops.iterator();

							while(dropIterator.hasNext()) {
								final RemotePlayerAbstract remotePlayer = dropIterator.next();
								(new DelayedTask() {
									public void doRun() {
										PrivabexEngineCore.getInstance().getPlayer().addRespect(FloatBonusInfo.ATTACKER_KILLED.getAmount());
										PrivabexEngineCore.getInstance().addAnimatedDrawable(new FloatBonus(remotePlayer, FloatBonusInfo.ATTACKER_KILLED));
										final RemotePlayerAbstract remotePlayerFinal = remotePlayer;
										(new DelayedTask() {
											public void doRun() {
												PrivabexEngineCore.getInstance().addAnimatedDrawable(new FloatIncrease(remotePlayerFinal, FloatingBonusType.RESPECT, FloatBonusInfo.ATTACKER_KILLED.getAmount()));
											}
										}).schedule(1000);
										Stats.increment(Stats.StatsResource.MULTIPLAYER_ATTACKER_KILLED);
									}
								}).schedule(1500 * delay + 1);
								++delay;
							}
						}

						// Killed ids are registered only while the local player is alive and not
						// for NPC kills; members missing from the map are skipped.
						if (!PrivabexEngineCore.getInstance().getPlayer().isDead() && !attackerKilled) {
							List<Long> killedPlayerIds = new ArrayList();
							Iterator<RemotePlayerAbstract> killedIterator = drops.iterator();

							while(killedIterator.hasNext()) {
								RemotePlayerAbstract rpa = killedIterator.next();
								if (rpa != null) {
									killedPlayerIds.add(rpa.getMultiplayerId());
								}
							}

							PrivabexEngineCore.getInstance().getPlayer().registerKilledPlayers(killedPlayerIds);
						}
					}
				}

				// Nothing was added to the drop maps on this path, so the drop task below is not
				// scheduled.
				dropAmountCash = 0;
				dropAmountDrugs = 0;
			}

			// The drop task runs 1500 later and only when at least one map has an entry.
			if (!dropCash.isEmpty() || !dropDrugs.isEmpty()) {
				final int dropAmountCashFinal = dropAmountCash;
				final int dropAmountDrugsFinal = dropAmountDrugs;
				// Cash and product are dropped side by side when both are present
				(new DelayedTask() {
					public void doRun() {
						// When both totals are zero but a local session exists, a zero cash float
						// is shown instead of any drop.
						if (dropAmountCashFinal > 0 || dropAmountDrugsFinal > 0) {
							Iterator iterator;
							if (dropAmountCashFinal > 0) {
								iterator = dropCash.entrySet().iterator();

								while(iterator.hasNext()) {
									Map.Entry<AbstractPlayer, Integer> entry = (Map.Entry)iterator.next();
									int dropAtX = ((AbstractPlayer)entry.getKey()).getAnchorX();
									int dropAtY = ((AbstractPlayer)entry.getKey()).getAnchorY();
									// Inside a vehicle, loot drops at the vehicle position plus
									// the front-left wheel offset of the door positions for the
									// current orientation.
									if (((AbstractPlayer)entry.getKey()).getVehicle() != null) {
										VehicleMetaData.WheelPositions positions = ((AbstractPlayer)entry.getKey()).getVehicle().getMetaData().doorPositions.get(((AbstractPlayer)entry.getKey()).getVehicle().getOrientation());
										dropAtX = ((AbstractPlayer)entry.getKey()).getVehicle().getX() + positions.wheelFrontLeft.getX();
										dropAtY = ((AbstractPlayer)entry.getKey()).getVehicle().getY() + positions.wheelFrontLeft.getY();
									}

									if (dropAmountDrugsFinal > 0) {
										// When product also drops, cash moves 30 left and product
										// 30 right, so the two piles sit 60 apart; both are placed
										// 20 below the anchor.
										dropAtX -= 30;
									}

									PrivabexEngineCore.getInstance().dropLootAt((AbstractPlayer)entry.getKey(), (Integer)entry.getValue(), dropAtX, dropAtY + 20, MultiplayerManager.getInstance().getCurrentSession() != null).spawn();
								}
							}

							if (dropAmountDrugsFinal > 0) {
								iterator = dropDrugs.entrySet().iterator();

								while(iterator.hasNext()) {
									Map.Entry<AbstractPlayer, Integer> entry = (Map.Entry)iterator.next();
									int dropAtX = ((AbstractPlayer)entry.getKey()).getAnchorX();
									int dropAtY = ((AbstractPlayer)entry.getKey()).getAnchorY();
									if (((AbstractPlayer)entry.getKey()).getVehicle() != null) {
										VehicleMetaData.WheelPositions positions = ((AbstractPlayer)entry.getKey()).getVehicle().getMetaData().doorPositions.get(((AbstractPlayer)entry.getKey()).getVehicle().getOrientation());
										dropAtX = ((AbstractPlayer)entry.getKey()).getVehicle().getX() + positions.wheelFrontLeft.getX();
										dropAtY = ((AbstractPlayer)entry.getKey()).getVehicle().getY() + positions.wheelFrontLeft.getY();
									}

									if (dropAmountCashFinal > 0) {
										dropAtX += 30;
									}

									// Product uses dropLootSprite, while cash uses dropLootAt; the
									// last argument tells whether a local session exists.
									PrivabexEngineCore.getInstance().dropLootSprite((AbstractPlayer)entry.getKey(), (Integer)entry.getValue(), dropAtX, dropAtY + 20, MultiplayerManager.getInstance().getCurrentSession() != null).spawn();
								}
							}
						} else if (MultiplayerManager.getInstance().getCurrentSession() != null) {
							RemotePlayer.this.addFloatCashEarned(0);
						}

					}
				}).schedule(1500);
			}

		}
	}

	public String toString() {
		return "Remote player [" + this.getDTO() + "], sprite name=" + this.getSpriteName() + ", worker status=" + this.workerStatus;
	}

	public Rectangle getFootprint() {
		return HumanPlayer.FOOTPRINT;
	}

	public String getSpriteName() {
		return ((BaseCharacter)this.getDTO()).getSpriteName();
	}

	public Rectangle getTargetableAreaForSprite() {
		return PlayerSpritesAdapter.TARGETABLE_AREA;
	}

	public CharacterState injuredGetNewState(AbstractPlayer damagedByEntity, PositionAndElevation startPosition) {
		// Health is set from the weapon's damage for dealers outside of an attack
		if (this.mission == null && this.workerStatus != null && this.workerStatus.isDealer()) {
			this.setHealth(damagedByEntity.getWeapon().getDamage() - 1);
		}

		return super.injuredGetNewState(damagedByEntity, startPosition);
	}

	public boolean isPerformingDrugTransaction() {
		// The getters below return the stored deal values only while this reads true, and null or
		// 0 afterwards.
		return this.drugTransactionFlag.getValue();
	}

	public AbstractPlayer isPerformingDrugTransactionGetCustomer() {
		return this.isPerformingDrugTransaction() ? this.customer : null;
	}

	public int isPerformingDrugTransactionGetDealCash() {
		return this.isPerformingDrugTransaction() ? this.dealCash : 0;
	}

	public int isPerformingDrugTransactionGetDealProduct() {
		return this.isPerformingDrugTransaction() ? this.dealProduct : 0;
	}

	public AbstractPlayer isPerformingDrugTransactionGetSeller() {
		return this.isPerformingDrugTransaction() ? this.seller : null;
	}

	void registerFight(AbstractPlayer otherPlayer) {
		// A fight is ignored if the other player is dead or a fight with it is already registered.
		if (!otherPlayer.isDead() && this.getFightWith(otherPlayer) == null) {
			List<BaseCharacter> members = this.getPartyMembers();
			// Party members never fight each other; membership is tested on the other player's
			// character.
			if (!members.contains(otherPlayer.getDTO())) {
				super.registerFight(otherPlayer);
				Iterator<BaseCharacter> iterator = members.iterator();

				while(iterator.hasNext()) {
					BaseCharacter bc = iterator.next();
					// The fight is passed to each living member found on the map; members missing
					// from it are reported through the remote log.
					if (bc.getHealth() > 0) {
						RemotePlayerAbstract rpa = (RemotePlayerAbstract)PrivabexEngineCore.getInstance().getMap().getRemotePlayers().get(bc.getId());
						if (rpa != null) {
							rpa.registerFight(otherPlayer);
						} else {
							PrivabexEngineCore.sendRemoteLog("Remote player could not register fight with member of remote human player's party, not found on map, probably removed from game: [" + bc + "]");
						}
					}
				}

			}
		}
	}
}
