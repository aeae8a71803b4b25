/*
 * Drives a character from remote messages. moveTo reconciles each reported position with the local
 * one by snapping, by planning a route or by requesting a path. drawWeapon, holsterWeapon and
 * shoot start state transitions, and an inner state manager decides which proposed transitions are
 * accepted. Shot messages turn into shooting states through createRemoteShootingState, which
 * resolves the hit target and stores the message in pendingShoot. computeSearchWindow later reads
 * pendingShoot to place the impact, and onShotResolved clears it after the last shot of a burst.
 * The shooting path shares the queue waitingShotStates and the burst fields shotCount,
 * shotTimestamp and reloadRequested, while setX, setY and setRoute stamp lastUpdateTime5 for
 * followRoute.
 */
package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;

/**
 * A player whose movement, weapon handling and shots are driven by messages from a remote source.
 */
abstract public class RemotePlayerAbstract extends AbstractPlayer implements Navigable {

	/**
	 * Duration handed to the cooldown ToggleTimer. While that timer is active, moveTo ignores
	 * every position report.
	 */
	private static final int COOLDOWN_DURATION = 7000;
	
	/**
	 * Combines Pausable with a single followRoute operation; this class provides a followRoute
	 * with the same signature.
	 */
	public interface RouteFollower extends Pausable {
		
		public void followRoute();
		
	}
	
	/**
	 * Empty subclass that only gives the anonymous stateManager field a named type.
	 */
	abstract static class StateManagerRemotePlayerAbstract extends StateManager {
		
	}
	
	/**
	 * The shot message currently being rendered. createRemoteShootingState sets it just before
	 * building the shooting state, computeSearchWindow reads it to place the impact, and
	 * onShotResolved sets it back to null once the shot sequence counter reaches the weapon's
	 * burst size.
	 */
	private volatile CometMessagePlayer.Shoot pendingShoot;
	
	/**
	 * Wall-clock milliseconds of the last setX, setY or setRoute call; followRoute measures its
	 * delay from this value.
	 */
	private long lastUpdateTime5;
	/**
	 * Backs isPaused and setPaused; followRoute sets it to true when the stored route target
	 * cannot be adopted.
	 */
	private volatile boolean pathFollowing;
	/**
	 * Route held back until followRoute finds its first waypoint close enough to take it over as
	 * the active route.
	 */
	private volatile Route moveRouteTarget;
	
	/**
	 * Number of resolved shots in the current burst. It restarts at zero once it reaches the burst
	 * size or when more than 2000 ms pass between shots.
	 */
	private volatile int shotCount;
	/**
	 * Time of the last resolved burst shot, used for the 2000 ms gap test in onShotResolved.
	 */
	private volatile long shotTimestamp;
	/**
	 * Set when the burst sound is reset in the middle of a burst, so that the next resolved shot
	 * calls readLong again even though shotCount is not zero.
	 */
	private volatile boolean reloadRequested;
	
	/**
	 * FIFO of shot messages that arrived while the current shot animation had not reached its
	 * minimal point. Entries are taken one at a time from the front by dequeueShootingState, and
	 * the list is cleared on holstering or death.
	 */
	private List<CometMessagePlayer.Shoot> waitingShotStates = new ArrayList<CometMessagePlayer.Shoot>();
	
	/**
	 * Reported position from the previous moveTo call. It starts at (-1, -1) so the first message
	 * never counts as a repeat.
	 */
	private Position lastMessagePosition;
	
	/**
	 * Passed to applyStateTransition by resolveTransition. Each overload receives the proposed
	 * state as the first argument and the typed state as the second. When the first argument is
	 * non-null, the overload returns it only if getTransition accepts its class. When it is null,
	 * the overload may offer the next queued shot. A null result hands the decision to the
	 * superclass.
	 */
	private StateManagerRemotePlayerAbstract stateManager = new StateManagerRemotePlayerAbstract() {
		
		// Every branch with a non-null candidate returns that candidate unchanged; the branches
		// differ only in whether the burst sound is stopped. For a burst weapon, the sound is
		// stopped when the candidate holsters, when it is idle-with-weapon after a full burst, or
		// when it is StateDeadFalling. Example: burst size 3, shotCount 3, idle candidate gives a
		// log, a sound reset and reloadRequested set to true. With shotCount 2 the sound is left
		// alone. A null candidate yields the next queued shot, but only once the current shot
		// animation allows it.
		private CharacterState defaultTransition(CharacterState currentState, IStateShooting stateShooting) {
			if (currentState != null) {
				if (currentState instanceof IStateHolstering) {
					if (getWeaponType().getBurstSize() <= 1) {
						return currentState;
					}
				} else if (currentState instanceof IStateIdleWithWeapon) {
					if (getWeaponType().getBurstSize() <= 1 || shotCount < getWeaponType().getBurstSize()) {
						return currentState;
					}
					
					Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(109.0F), 'o',
							(char) (int) Math.abs(116.0F), 'e', ' ', (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(104.0F), (char) Math.abs(97), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(97.0F), (char) Math.abs(99), 't', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0),
							(char) (int) Math.abs(105.0), 'r', (char) Math.abs(101), (char) Math.abs(100), ' ',
							(char) Math.abs(108), (char) Math.abs(97), (char) Math.abs(115), 't', ' ',
							(char) (int) Math.abs(115.0F), 'h', 'o', 't', (char) Math.abs(32), (char) Math.abs(111),
							(char) (int) Math.abs(102.0), (char) Math.abs(32), (char) (int) Math.abs(98.0F), 'u',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
							',', ' ', 's', (char) Math.abs(116), 'o', (char) (int) Math.abs(112.0F), 'p', 'i',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103L), ' ', 'm', 'a',
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F),
							'g', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), (char) Math.abs(32),
							(char) (int) Math.abs(115L), 'o', (char) (int) Math.abs(117L), (char) Math.abs(110), 'd'}));
					
					if (getWeaponType().getBurstSize() <= 1) {
						return currentState;
					}
				} else if (!currentState.getClass().equals(StateDeadFalling.class) || getWeaponType().getBurstSize() <= 1) {
					return currentState;
				}
				
				// Stop the burst sound; the next burst restarts it.
				SettingsStore.reset(SoundManager.assetPathSeven);
				reloadRequested = true;
				
				return currentState;
			}
			
			// Either the minimal part of the shot animation has played, or the state has no
			// sequence left, so a queued shot may start now.
			if (stateShooting.isMinimalAnimationComplete() ||
						((CharacterState)stateShooting).isNoSequenceOrComplete()) {
				IStateShooting stateToEnter = dequeueShootingState();
				
				if (stateToEnter != null) {
					return (CharacterState)stateToEnter;
				}
			}
			
			return null;
		}
		
		// Removes the oldest queued message and turns it into a state. If
		// createRemoteShootingState finds a shot animation still running, it appends the message
		// again at the end of the list and returns null, so the caller gets null.
		private IStateShooting dequeueShootingState() {
			if (!waitingShotStates.isEmpty()) {
				Log.debug(new String(new char[]{'T', 'r', (char) (int) Math.abs(105.0), (char) (int) Math.abs(103L),
						(char) (int) Math.abs(103L), 'e', 'r', 'i', (char) (int) Math.abs(110L),
						(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 'n', (char) Math.abs(101),
						(char) (int) Math.abs(120.0), (char) Math.abs(116), (char) Math.abs(32), 's',
						(char) Math.abs(104), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), 'n', ' ',
						(char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(109.0), 'o',
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), ' ', 'p',
						(char) (int) Math.abs(108L), 'a', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(101.0),
						'r', ' ', (char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(113.0F),
						(char) Math.abs(117), (char) (int) Math.abs(101.0), (char) Math.abs(117),
						(char) (int) Math.abs(101.0)}));
				
				CometMessagePlayer.Shoot shoot = waitingShotStates.remove(0);
				return createRemoteShootingState(shoot);
			}
			
			return null;
		}

		/*
		 * State manager implementation
		 */
		
		
		@Override
		CharacterState manageState(CharacterState currentState, StateIdle state) {
			// Returning null for every input leaves all decisions about StateIdle to the
			// superclass.
			return null;
		}

		// While drawing on foot, only a shooting or holstering state on foot is accepted.
		@Override
		CharacterState manageState(CharacterState currentState, StateDrawingNoVehicle state) {
			if (currentState != null) {
				return getTransition(currentState, StateShootingNoVehicle.class, StateHolsteringNoVehicle.class);
			} else {
				return null;
			}
		}

		// The same rule as drawing on foot, using the in-vehicle shooting and holstering classes.
		@Override
		CharacterState manageState(CharacterState currentState, StateDrawingInVehicle state) {
			if (currentState != null) {
				return getTransition(currentState, StateShootingInVehicle.class, StateHolsteringInVehicle.class);
			} else {
				return null;
			}
		}

		// The result of defaultTransition only survives when the candidate is null. Otherwise it
		// is replaced by the getTransition result, but its burst-sound side effects still happen.
		@Override
		CharacterState manageState(CharacterState currentState, StateShootingNoVehicle state) {
			CharacterState newState = defaultTransition(currentState, state);
			
			if (currentState != null) {
				newState = getTransition(currentState, StateHolsteringNoVehicle.class, StateShootingNoVehicle.class, StateInjuryFlynching.class, StateIdleWithWeaponNoVehicle.class,
						StateDeadFalling.class);

				// A flinch interrupting a burst weapon also stops the burst sound and marks it for
				// a restart on the next shot.
				if (currentState.getClass().equals(StateInjuryFlynching.class) && getWeaponType().getBurstSize() > 1) {
					SettingsStore.reset(SoundManager.assetPathSeven);
					reloadRequested = true;
				}
			}
			
			return newState;
		}

		// In-vehicle shooting keeps defaultTransition's sound handling but accepts a narrower set
		// of candidates, with no flinch state.
		@Override
		CharacterState manageState(CharacterState currentState, StateShootingInVehicle state) {
			CharacterState newState = defaultTransition(currentState, state);
			
			if (currentState != null) {
				newState = getTransition(currentState, StateHolsteringInVehicle.class, StateShootingInVehicle.class, StateIdleWithWeaponInVehicle.class, StateDeadFalling.class);
			}
			
			return newState;
		}

		// While flinching, the character may resume shooting, draw or holster.
		@Override
		CharacterState manageState(CharacterState currentState, StateInjuryFlynching state) {
			if (currentState != null) {
				return getTransition(currentState, StateShootingNoVehicle.class, StateDrawingNoVehicle.class, StateHolsteringNoVehicle.class);
			} else {
				return null;
			}
		}

		// A holstering character can only be interrupted by drawing again.
		@Override
		CharacterState manageState(CharacterState currentState, StateHolsteringNoVehicle state) {
			if (currentState != null) {
				return getTransition(currentState, StateDrawingNoVehicle.class);
			} else {
				return null;
			}
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateHolsteringInVehicle state) {
			if (currentState != null) {
				return getTransition(currentState, StateDrawingInVehicle.class);
			} else {
				return null;
			}
		}

		// Offscreen characters may only come back as idle or driving.
		@Override
		CharacterState manageState(CharacterState currentState, StateOffscreen state) {
			if (currentState != null) {
				return getTransition(currentState, StateIdle.class, StateDriving.class);
			} else {
				return null;
			}
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDriving state) {
			return null;
		}

		// Only the automatic case is handled. A null candidate starts the next queued shot if
		// there is one; any explicit candidate is left to the superclass.
		@Override
		CharacterState manageState(CharacterState currentState, StateIdleWithWeaponNoVehicle state) {
			if (currentState == null) {
				IStateShooting stateToEnter = dequeueShootingState();
				
				if (stateToEnter != null) {
					return (CharacterState)stateToEnter;
				}
			}
			
			return null;
		}

		// The in-vehicle counterpart of the on-foot idle-with-weapon rule.
		@Override
		CharacterState manageState(CharacterState currentState, StateIdleWithWeaponInVehicle state) {
			if (currentState == null) {
				IStateShooting stateToEnter = dequeueShootingState();
				
				if (stateToEnter != null) {
					return (CharacterState)stateToEnter;
				}
			}
			
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDeadDyingComplete state) {
			// No other state is possible
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateDeadFalling state) {
			// No other state is possible
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateIdleInVehicle state) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateTransacting state) {
			return null;
		}

		// Handled like StateInjuryFlynching: shooting, drawing or holstering may follow.
		@Override
		CharacterState manageState(CharacterState currentState, StateHitByVehicle state) {
			if (currentState != null) {
				return getTransition(currentState, StateShootingNoVehicle.class, StateDrawingNoVehicle.class, StateHolsteringNoVehicle.class);
			} else {
				return null;
			}
		}

		@Override
		CharacterState manageState(CharacterState currentState, StateWaitingForTransaction state) {
			return null;
		}
		
	};
	
	/**
	 * Creates the shooting state for a shot message.
	 * @param shoot
	 * 
	 * @return Shooting state, or null if the shot was queued because the current shot animation is still running.
	 */
	private IStateShooting createRemoteShootingState(CometMessagePlayer.Shoot shoot) {
		
		// While the active shooting state has not reached its minimal animation point, the message
		// is queued instead of being turned into a state.
		if (getCurrentState() instanceof IStateShooting && !((IStateShooting)getCurrentState()).isMinimalAnimationComplete()) {
			// Queue the shot while the current shot animation is running.
			
			Log.debug(new String(new char[]{(char) Math.abs(81), 'u', (char) (int) Math.abs(101.0), 'u', 'e', 'i',
					(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(101L), (char) Math.abs(109), 'o', (char) Math.abs(116), 'e', ' ',
					(char) Math.abs(112), (char) (int) Math.abs(108.0), 'a', 'y', (char) (int) Math.abs(101.0F),
					(char) Math.abs(114), (char) (int) Math.abs(39.0F), 's', (char) Math.abs(32), 's',
					(char) Math.abs(104), (char) (int) Math.abs(111.0F), 't'}));
			
			waitingShotStates.add(shoot);
			return null;
		}
		
		/*
		 * Looking up the hit target
		 */
		AbstractPlayer hitTarget = null;
		
		/*
		 * The hit target is the driver of the vehicle given in the shoot message.
		 */
		if (shoot.getHitKilledPedestrianDriverVehicleId() > 0) {
			// When a vehicle id is given, the first vehicle on the map with a matching entity id
			// is taken, and its driver becomes the target.
			VehicleInstance vehicle = null;
			
			// mapQuery2 is used here as it stands; the lookup is a linear scan over its vehicles.
			for (VehicleInstance vehicleInstance : mapQuery2.getVehicles()) {
				if (vehicleInstance.getVehicleEntity().getId() == shoot.getHitKilledPedestrianDriverVehicleId()) {
					vehicle = vehicleInstance;
					break;
				}
			}
			
			if (vehicle != null) {
				hitTarget = vehicle.getDriver();
				
				Log.debug(new String(new char[]{'P', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(116.0), 'r',
						(char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), ' ',
						(char) (int) Math.abs(118.0), (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', 'c',
						(char) Math.abs(108), 'e', (char) Math.abs(32), (char) (int) Math.abs(100.0),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'v', 'e',
						(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(107L), 'i',
						(char) (int) Math.abs(108L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
						(char) Math.abs(100), (char) Math.abs(44), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(118.0), (char) Math.abs(101), 'h', 'i', (char) Math.abs(99),
						(char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0), 'i',
						(char) (int) Math.abs(110.0), (char) Math.abs(115), 't', (char) (int) Math.abs(97.0F),
						(char) Math.abs(110), (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
						(char) Math.abs(32), '=', (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + vehicle
						+ new String(new char[]{']', (char) (int) Math.abs(44.0F), (char) Math.abs(32),
						(char) (int) Math.abs(100L), (char) Math.abs(114), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91L)})
						+ hitTarget + new String(new char[]{(char) (int) Math.abs(93.0)}));
			} else {
				// No vehicle matched, so hitTarget stays null and the shot is built with an empty
				// target list.
				Log.warn(new String(new char[]{(char) Math.abs(80), 'e', 'd', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0),
						(char) Math.abs(105), (char) (int) Math.abs(97.0F), (char) Math.abs(110), ' ',
						(char) Math.abs(118), (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0),
						(char) (int) Math.abs(105L), (char) Math.abs(99), (char) (int) Math.abs(108L), 'e',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'r', (char) Math.abs(105),
						(char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), ' ',
						(char) (int) Math.abs(107L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0F), 'l',
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(44.0F),
						(char) (int) Math.abs(32L), 'v', 'e', 'h', (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(99L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(73.0), (char) Math.abs(68),
						(char) Math.abs(32)}) + shoot.getHitKilledPedestrianDriverVehicleId() + new String(new char[]{(char) Math.abs(44), ' ',
						(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(104.0F),
						(char) Math.abs(105), (char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) Math.abs(101),
						' ', (char) (int) Math.abs(119L), (char) (int) Math.abs(97.0), (char) Math.abs(115), ' ', 'n',
						(char) (int) Math.abs(111.0), 't', (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0F),
						(char) Math.abs(117), (char) (int) Math.abs(110L), (char) (int) Math.abs(100.0F)}));
			}
		} else if (shoot.getHitId() > 0) {
			// A positive hit id is resolved through MultiplayerManager; ids of zero or below skip
			// target lookup entirely.
			hitTarget = MultiplayerManager.findPlayerById(shoot.getHitId());
			
			if (hitTarget == null) {
				// The warning includes the local player's persisted and unpersisted ids to help
				// match them against the message.
				Log.warn(new String(new char[]{(char) (int) Math.abs(84.0), 'a', (char) (int) Math.abs(114.0F), 'g',
						(char) Math.abs(101), (char) (int) Math.abs(116.0F), (char) Math.abs(32),
						(char) (int) Math.abs(111.0F), (char) Math.abs(102), ' ', 's', (char) (int) Math.abs(104.0F),
						(char) Math.abs(111), 't', (char) (int) Math.abs(32.0F), (char) Math.abs(104),
						(char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L),
						(char) Math.abs(32), (char) (int) Math.abs(102.0), (char) Math.abs(111),
						(char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), 'd', (char) Math.abs(32), 'u',
						(char) (int) Math.abs(115L), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0), 'i',
						(char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F)}) + shoot.getHitId()
						+ new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(40), (char) Math.abs(104),
						'u', (char) (int) Math.abs(109L), (char) (int) Math.abs(97L), (char) Math.abs(110),
						(char) Math.abs(32), 'p', (char) (int) Math.abs(108.0F), 'a', (char) (int) Math.abs(121L),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
						(char) Math.abs(105), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0)})
						+ MapScreen.getInstance().getPlayer().getCharacter().getId() + new String(new char[]{'/',
						(char) (int) Math.abs(117.0F), 'n', 'p', 'e', (char) (int) Math.abs(114.0), 's',
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
						(char) Math.abs(101), 'd', ' ', 'i', (char) Math.abs(100), '='})
						+ MapScreen.getInstance().getPlayer().getCharacter().getUnpersistedId()
						+ new String(new char[]{(char) (int) Math.abs(41.0F)}));
			} else if (hitTarget.isArmed() || !(hitTarget instanceof AI)) {
				// Hit target is fine
			} else if (!(this instanceof MultiplayerRemotePlayer) || (hitTarget.isWithinScreenDistance(this) && hitTarget.collidesWith(this))) {
				// Hit target is accepted
			} else {
				// An unarmed AI that is not near and touching this player counts as a miss.
				
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) (int) Math.abs(101.0), 'm', 'o', 't',
						(char) (int) Math.abs(101.0), ' ', (char) Math.abs(112), (char) (int) Math.abs(108L), 'a', 'y',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), (char) Math.abs(32), 'h', 'i',
						(char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(65.0F),
						(char) Math.abs(73), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)}) + hitTarget
						+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(102L), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
						(char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(111),
						(char) (int) Math.abs(117.0), 't', 's', 'i', (char) (int) Math.abs(100.0F), 'e',
						(char) (int) Math.abs(32L), (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(115),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(105), 'g',
						(char) (int) Math.abs(104.0), (char) (int) Math.abs(116.0), 'i', 'n', 'g',
						(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
						'g', (char) (int) Math.abs(101.0), (char) Math.abs(44), ' ', 't', 'r',
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't', 'i',
						(char) (int) Math.abs(110.0F), 'g', ' ', (char) (int) Math.abs(97.0F), (char) Math.abs(115),
						(char) (int) Math.abs(32.0F), 'a', ' ', (char) (int) Math.abs(109.0), (char) Math.abs(105),
						(char) (int) Math.abs(115.0), 's'}));
				// Clearing the target here makes the shot a miss, while pendingShoot still holds
				// the message so computeSearchWindow draws it.
				hitTarget = null;
			}
		}
		
		// Stored before the state is built so that computeSearchWindow and onShotResolved work on
		// this message.
		pendingShoot = shoot;
		
		// With no target, the list is empty rather than holding null.
		return super.createShootingState(hitTarget == null ? new ArrayList<AbstractPlayer>() : Arrays.asList(hitTarget), null);
	}
	
	/**
	 * Every coordinate change refreshes lastUpdateTime5, which delays followRoute.
	 */
	@Override
	public void setY(int value) {
		super.setY(value);
		lastUpdateTime5 = System.currentTimeMillis();
	}
	
	/**
	 * Idle here means the current state is a VehicleRouteDriver with a halt requested; every other
	 * state reports false.
	 */
	@Override
	public boolean isIdle() {
		CharacterState currentState = getCurrentState();
		
		return currentState instanceof VehicleRouteDriver && ((VehicleRouteDriver)currentState).isHaltRequested();
	}
	
	@Override
	public void setWeapon(WeaponType weaponType) {
		super.setWeapon(weaponType);
	}
	
	@Override
	public void setX(int value) {
		super.setX(value);
		lastUpdateTime5 = System.currentTimeMillis();
	}
	
	/**
	 * Toggled through setCooldownActive and checked by moveTo through isCooldownActive.
	 */
	private volatile ToggleTimer cooldown = new ToggleTimer(COOLDOWN_DURATION);
	
	/**
	 * When set to false, isVehicleEntryBlocked reports true.
	 */
	private boolean manualControl = true;
	
	/**
	 * A character whose health is zero or below starts in StateDeadDyingComplete; any other
	 * character starts in StateIdle.
	 */
	public RemotePlayerAbstract(BaseCharacter character, MapInstanceAbstract mapQuery) {
		super(character, character.getHealth() <= 0 ? new StateDeadDyingComplete(null, null, null, null) : new StateIdle(null), mapQuery);
		
		// A character created dead gets the final frame of its death sprite straight away, without
		// playing the animation.
		if (getCurrentState() instanceof StateDeadDyingComplete) {
			Log.debug(new StringBuilder()
					.append(new String(new char[]{(char) Math.abs(82), 'e', (char) (int) Math.abs(109L), 'o',
					(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'c',
					(char) (int) Math.abs(104L), 'a', (char) (int) Math.abs(114.0F), 'a', 'c', 't',
					(char) (int) Math.abs(101.0F), (char) Math.abs(114), ' ', 'w', (char) (int) Math.abs(97L),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), 'c', (char) (int) Math.abs(114.0), 'e',
					(char) Math.abs(97), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(100.0F), ' ', (char) Math.abs(105), (char) (int) Math.abs(110L), ' ',
					(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(100L),
					(char) (int) Math.abs(32.0F), 'i', 'n', (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F),
					'i', (char) (int) Math.abs(97.0), 'l', ' ', 's', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), ',',
					(char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(105L),
					(char) Math.abs(116), (char) (int) Math.abs(105.0), (char) Math.abs(97), 'l',
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(122L), 'i', 'n', (char) Math.abs(103), ' ',
					'd', (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(32L), 's', 'p', 'r', (char) Math.abs(105), (char) (int) Math.abs(116.0F), 'e',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)})).append(this)
					.append(new String(new char[]{(char) Math.abs(93)})).toString());
			
			// Set initial sprite.
			SpriteInstance deadSprite = getWeaponSprite(WeaponType.GUN).getSprite(getOrientation());
			
			// Advance the animation to its last frame.
			while (!deadSprite.isFinished()) {
				// Runs the GUN sprite for the current orientation frame by frame until it reports
				// finished.
				deadSprite.advance();
			}
			
			setCurrentSprite(deadSprite);
		}
	}
	
	/**
	 * The position depends on the pending message. A hit on a listed target uses that target's
	 * hitbox centre. A hit whose target is not in the list uses the message's impact position. Any
	 * other message uses its missed-shot position. With no pending message at all, the result is
	 * (0, 0) at this player's elevation.
	 */
	@Override
	protected BodyBounds computeSearchWindow(List<AbstractPlayer> hitTargets) {
		BodyBounds position = null;
		
		if (pendingShoot == null) {
			MapScreen.logMessage(new String(new char[]{'c', (char) (int) Math.abs(117.0F), 'r', 'r',
					(char) (int) Math.abs(101.0), (char) Math.abs(110), (char) (int) Math.abs(116.0F),
					(char) Math.abs(83), (char) (int) Math.abs(104L), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(111.0F), (char) Math.abs(116), (char) (int) Math.abs(77L), 'e', 's',
					(char) (int) Math.abs(115.0F), 'a', (char) (int) Math.abs(103.0), (char) Math.abs(101), ' ',
					(char) Math.abs(105), 's', ' ', (char) (int) Math.abs(110.0F), (char) Math.abs(117),
					(char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(32), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(111.0), (char) Math.abs(114), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'o', 't',
					'e', (char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) (int) Math.abs(108.0), 'a', 'y',
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L), ',', (char) (int) Math.abs(32L),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), 's',
					'h', 'o', (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(111.0), (char) Math.abs(117), 't',
					's', (char) Math.abs(105), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(99.0F),
					(char) Math.abs(114), 'e', (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F)}));
			
			// Fallback behaviour, cannot render shoot at this moment.
			position = new BodyBounds(0, 0, getElevation());
		} else if (pendingShoot.getHitId() > 0) {
			// A positive hit id means the message reported a hit; the target is searched for among
			// the supplied hitTargets.
			Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101L), 'm',
					(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(32.0), (char) Math.abs(112), (char) Math.abs(108),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0F), (char) Math.abs(101), 'r', ' ', 'h',
					(char) Math.abs(105), (char) Math.abs(116), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F),
					'p', 'r', (char) (int) Math.abs(111.0), (char) Math.abs(102), (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0)}) + pendingShoot.getHitId());
			
			
			List<AbstractPlayer> relevantPlayers = hitTargets;
			Iterator<AbstractPlayer> it = relevantPlayers.iterator();
			
			while (it.hasNext()) {
				AbstractPlayer hitTarget = it.next();
				
				// Targets are matched by the resolved character id; the first match wins.
				if (hitTarget.getCharacter().resolveId() == pendingShoot.getHitId()) {
					// The impact is shifted 29 down from the hitbox centre and 29 up in elevation.
					// Example: centre (100, 200) at elevation 10 gives (100, 229, 39).
					position = new BodyBounds(hitTarget.getHitbox().getCenterX(), hitTarget.getHitbox().getCenterY() + 29, hitTarget.getElevation() + 29);
					position.setOwner(hitTarget);
					break;
				}
			}
			
			if (position == null) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83L), 'h', (char) Math.abs(111), 't',
						(char) Math.abs(32), (char) (int) Math.abs(116.0), (char) Math.abs(97),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(103.0), (char) Math.abs(101),
						(char) Math.abs(116), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F), 'o',
						(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(117L), 'n', (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
						'u', (char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(110.0), (char) Math.abs(103),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(32.0)}) + pendingShoot.getHitId() + new String(new char[]{(char) (int) Math.abs(44L),
						(char) (int) Math.abs(32.0F), 'm', (char) (int) Math.abs(105L),
						(char) (int) Math.abs(103.0F), 'h', 't', (char) (int) Math.abs(32L), 'b',
						(char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(102.0),
						(char) (int) Math.abs(111.0F), 'r', (char) Math.abs(99), 'e', (char) (int) Math.abs(100.0F),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L), (char) Math.abs(105),
						(char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(44.0),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'e',
						' ', (char) Math.abs(112), 'r', (char) Math.abs(101), 'v', 'i',
						(char) (int) Math.abs(111.0), (char) Math.abs(117), 's', ' ', (char) (int) Math.abs(108.0F),
						(char) Math.abs(111), 'g', (char) (int) Math.abs(32L), (char) Math.abs(101),
						(char) (int) Math.abs(110.0F), 't', 'r', 'i', (char) (int) Math.abs(101.0),
						(char) Math.abs(115)}));
				
				// No player found to hit, still need to draw shot.
				position = new BodyBounds(pendingShoot.getHitImpactPositionIfHit().getRoundedX(), pendingShoot.getHitImpactPositionIfHit().getRoundedY(), pendingShoot.getHitImpactPositionIfHit().getElevation());
			}
		}
		
		// Reached only when a message is pending but reports no hit, because every other branch
		// has already set a position.
		if (position == null) {
			// Missed shot.
			position = new BodyBounds(pendingShoot.getMissedShotPosition().getRoundedX(), pendingShoot.getMissedShotPosition().getRoundedY(), pendingShoot.getMissedShotElevation());
		}
		
		return position;
	}
	
	/**
	 * Runs only when more than 7 ms have passed since the last position or route update. If a
	 * route target exists, has waypoints and its first waypoint lies less than 500 away, it
	 * becomes the active route and the target is cleared. Otherwise the player is paused; that
	 * includes having no target at all.
	 */
	public void followRoute() {
		long delta = System.currentTimeMillis() - getLastUpdateTime();
		
		if (delta > 7) {
			if (getRouteTarget() != null && !getRouteTarget().getWaypoints().isEmpty() &&
					GeometryUtil.distance(getX(), getY(), getRouteTarget().getWaypoints().get(0).getX(), getRouteTarget().getWaypoints().get(0).getY()) < 500) {
				Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F), 't', 't', (char) Math.abs(105), 'n', 'g',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(114.0F), (char) Math.abs(97), 'y', (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(114L), 'e', (char) Math.abs(109), 'o', (char) Math.abs(116),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112L), 'e',
						'd', (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(97.0), (char) Math.abs(110), ' ',
						(char) (int) Math.abs(91.0)}) + this + new String(new char[]{(char) Math.abs(93), ' ',
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(104.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(115.0F),
						(char) Math.abs(32), 'r', 'e', (char) Math.abs(109), 'a', (char) Math.abs(105), 'n',
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g', ' ',
						(char) (int) Math.abs(112.0), 'e', (char) Math.abs(100), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), 'r', (char) (int) Math.abs(105L),
						(char) (int) Math.abs(97L), 'n', ' ', (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 't', (char) Math.abs(101), ' ',
						(char) Math.abs(40)}) + getRouteTarget() + new String(new char[]{(char) Math.abs(41)}));
				
				// setRoute stamps lastUpdateTime5, so the next call within 7 ms does nothing.
				setRoute(getRouteTarget());
				setRouteTarget(null);
			} else {
				Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), (char) Math.abs(101),
						(char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(118.0F), (char) Math.abs(105),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) Math.abs(32), 's',
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
						(char) (int) Math.abs(121L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
						(char) Math.abs(101), 'm', (char) Math.abs(111), (char) Math.abs(116),
						(char) (int) Math.abs(101.0), (char) Math.abs(32), 'p', (char) Math.abs(101),
						(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), 't',
						(char) Math.abs(114), (char) Math.abs(105), (char) (int) Math.abs(97.0F),
						(char) (int) Math.abs(110.0), (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + this
						+ new String(new char[]{(char) Math.abs(93)}));
				
				setPaused(true);
			}
		}
	}
	
	/**
	 * The superclass handler runs first; this override only adds queue cleanup.
	 */
	@Override
	void onStateChanged(CharacterState currentState, CharacterState newState) {
		super.onStateChanged(currentState, newState);
		
		// Drop queued shots when the weapon is put away or the player is dead.
		if (newState instanceof IStateHolstering || newState instanceof StateDeadDyingComplete) {
			// Queued shots would otherwise start after the weapon is away or the character is
			// dead.
			waitingShotStates.clear();
		}
	}
	
	/**
	 * Assumes the current state is an IStateShooting, because of the cast. Example with burst size
	 * 3: three shots 100 ms apart count 1, 2 and 3. The fourth shot sees 3 >= 3, resets to 0,
	 * restarts the sound and counts 1. A gap longer than 2000 ms also starts a new burst.
	 */
	@Override
	protected void onShotResolved(AbstractPlayer hitTarget, boolean hitBlocked, boolean killing) {
		super.onShotResolved(hitTarget, hitBlocked, killing);
		
		CharacterState nonTransitionalState = getCurrentState();
		
		if (((IStateShooting)nonTransitionalState).getCurrentShotSequence().getCounter() >= getWeaponType().getBurstSize()) {
			// Remove pending shot after the last shot of sequence.
			pendingShoot = null;
		}
		
		// Single-shot weapons skip burst counting and the burst sound entirely.
		if (getWeaponType().getBurstSize() > 1) {
			if (shotCount >= getWeaponType().getBurstSize() || System.currentTimeMillis() - shotTimestamp > 2000) {
				// Start counting a new burst.
				shotCount = 0;
			}
			
			if (shotCount == 0 || reloadRequested) {
				// First shot of a burst, or the burst sound was stopped before.
				SettingsStore.readLong(SoundManager.assetPathSeven);
				reloadRequested = false;
			}
			
			shotCount++;
			shotTimestamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Only a VehicleRouteDriver reacts; in every other state the call does nothing.
	 */
	@Override
	public void onRefresh() {
		CharacterState nonTransitionalState = getCurrentState();
		
		if (nonTransitionalState instanceof VehicleRouteDriver) {
			((VehicleRouteDriver)nonTransitionalState).beginForcedPassage();
		}
	}
	
	/**
	 * Example: at (10, 10) with velocity (0.5, 0), the target point is (60, 10), so the character
	 * faces along its motion. Nothing happens when it is stopped or off screen.
	 */
	@Override
	void onReset() {
		if (getVelocity().isMoving()
				&& MapScreen.getInstance().intersectsBounds(getBounds().getMinX2(), getBounds().getMinY2(), getBounds().getWidth(), getBounds().getHeight())) {
			// Face the current direction of movement.
			turnTo(Orientation.between(getX(), getY(), (int)(getX() + (getVelocity().getX() * 100)), (int)(getY() + (getVelocity().getY() * 100)), getOrientation()));
		}
	}
	
	/**
	 * The local manager is asked first; only a null answer falls back to the superclass rules.
	 */
	@Override
	CharacterState resolveTransition(CharacterState currentState, CharacterState newState) {
		CharacterState state = applyStateTransition(currentState, newState, stateManager);
		
		if (state == null) {
			state = super.resolveTransition(currentState, newState);
		}
		
		return state;
	}
	
	/**
	 * Always false, whatever the velocity is.
	 */
	@Override
	public boolean isMoving() {
		return false;
	}
	
	/**
	 * Moving onto the vehicle's coordinates first means the entry starts from the vehicle's spot,
	 * and it also stamps lastUpdateTime5.
	 */
	@Override
	StateIdleInVehicle enterVehicle(VehicleInstance vehicleInstance, boolean animate) {
		setX(vehicleInstance.getX());
		setY(vehicleInstance.getY());
		
		return super.enterVehicle(vehicleInstance, animate);
	}
	
	/**
	 * Blocked while driving a route, or while offscreen with a route that carries a pedestrian
	 * route id.
	 */
	@Override
	public boolean isBlocked() {
		boolean blocked;
		
		CharacterState currentState = getCurrentState();
		
		if (currentState instanceof VehicleRouteDriver) {
			blocked = true;
		} else if (currentState instanceof StateOffscreen) {
			Route range = ((StateOffscreen)currentState).routeToFollow;
			
			blocked = range != null && range.getPedestrianRouteId() != null;
		} else {
			blocked = false;
		}
		
		return blocked;
	}
	
	/**
	 * Entry is blocked exactly when manual control is off.
	 */
	@Override
	boolean isVehicleEntryBlocked() {
		return !manualControl;
	}
	
	/**
	 * The weapon is holstered instantly, without animation, before blinking starts.
	 */
	@Override
	public void startBlinking() {
		holsterWeapon(true);
		
		super.startBlinking();
	}
	
	/**
	 * Ignores its argument, so the blocked status comes only from isBlocked's state checks.
	 */
	@Override
	public void setBlocked(boolean blocked) {
	}
	
	/**
	 * True only when a VehicleRouteDriver has a yield requested.
	 */
	@Override
	public boolean hasRoute() {
		return (getCurrentState() instanceof VehicleRouteDriver) && ((VehicleRouteDriver)getCurrentState()).isYieldRequested();
	}
	
	/**
	 * Reports are ignored during a RunupTransactionRoute, an active cooldown, or an active timed
	 * mission for a MultiplayerRemotePlayer. A report more than 700 away, or any report while the
	 * game is suspended, snaps the player there. Nearer reports are approached with a route or
	 * path instead. Example: local (0, 0), reported (200, 0) triggers the strong effect and, on a
	 * first report with no delayed start, leads to moveTo of the offset point with 1000.
	 */
	public void moveTo(int x, int y, Orientation orientation, boolean instant, Route.WayPoint delayedRouteStart) {
		MultiplayerMission mission = MultiplayerManager.getInstance().getCurrentSession();
		
		boolean inTimeTrialRace = mission != null && MissionDefinition.forType(mission.getMissionType()).isTimed() && (this instanceof MultiplayerRemotePlayer) &&
				((MultiplayerRemotePlayer)this).getWorkerStatus() != null && ((MultiplayerRemotePlayer)this).getWorkerStatus().isActive();
		
		if (!(getRoute() instanceof RunupTransactionRoute) && !isCooldownActive() && !inTimeTrialRace) {
			// Snap to the reported position when it is far away or the map is idle.
			int distance = GeometryUtil.distance(x, y, getX(), getY());
			
			// Between 151 and 700 away and not suspended, the strong effect plays but the position
			// is not snapped.
			if (distance <= 700 && !PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
				if (distance > 150) {
					triggerStrongEffect();
				}
			} else {
				// The warning is skipped while suspended, but the snap still happens.
				if (!PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
					Log.warn(new String(new char[]{(char) (int) Math.abs(77L), (char) Math.abs(101), 's',
							(char) (int) Math.abs(115.0), 'a', (char) (int) Math.abs(103L),
							(char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(97L), (char) Math.abs(121), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101.0), 'm',
							(char) (int) Math.abs(111.0F), (char) Math.abs(116), 'e', ' ', 'p',
							(char) (int) Math.abs(108L), 'a', 'y', 'e', (char) (int) Math.abs(114.0),
							(char) Math.abs(32)}) + MultiplayerManager.getInstance().getCurrentSession() + new String(new char[]{(char) (int) Math.abs(32.0),
							(char) Math.abs(112), (char) Math.abs(111), (char) Math.abs(115),
							(char) (int) Math.abs(105.0), 't', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(111L), 'n', ' ', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0), 'a', 'r',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) Math.abs(114),
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F),
							'c', (char) (int) Math.abs(117L), (char) (int) Math.abs(114.0F), 'r',
							(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), (char) Math.abs(116),
							(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), 's',
							(char) (int) Math.abs(110.0), 'a', 'p', (char) Math.abs(112), 'i',
							(char) (int) Math.abs(110L), 'g', ' ', (char) (int) Math.abs(116.0), 'o',
							(char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(115.0F), (char) Math.abs(105), 't', (char) (int) Math.abs(105L),
							(char) Math.abs(111), (char) (int) Math.abs(110L)}));
				}
				
				// After a snap, the gap test below sees no difference, so no route or path is
				// planned for this message.
				setX(x);
				setY(y);
				
				if (delayedRouteStart == null) {
					setRoute(null);
				} else {
					// When a delayed route start is given, the snapped player gets a one-waypoint
					// route to it.
					setRoute(new Route(Arrays.asList(delayedRouteStart)));
				}
				
				getVelocity().setX(0);
				getVelocity().setY(0);
			}
			
			if (lastMessagePosition == null) {
				// Created lazily so the first comparison always fails.
				lastMessagePosition = new Position(-1, -1);
			}
			
			if (Math.abs(x - getX()) > 2 || Math.abs(y - getY()) > 2) {
				// Same position as in the previous message.
				boolean targetMoveArrived = x == lastMessagePosition.getRoundedX() && y == lastMessagePosition.getRoundedY();
				
				if (instant || targetMoveArrived) {
					
					getVelocity().setX(0);
					getVelocity().setY(0);
					
					// Waypoint coordinates add the reported x and y to the minimum of getBounds2.
					setRoute(new Route(Arrays.asList(new Route.WayPoint(getBounds2().getMinX2() + x, getBounds2().getMinY2() + y))));
				} else {
					// A path is requested only when there is a delayed start, no current route,
					// and the start lies more than 2 away on either axis from the collision bounds
					// minimum.
					if (delayedRouteStart != null && getRoute() == null
							&& (Math.abs(delayedRouteStart.getX() - getCollisionBounds().getMinX2()) > 2 || Math.abs(delayedRouteStart.getY() - getCollisionBounds().getMinY2()) > 2)) {
						// Plan route to first waypoint of requested route.
						PathRequestManager.getInstance().requestPathWithFlag(getCenterX3(), getCenterY(), delayedRouteStart.getX(), delayedRouteStart.getY(), this, true,
								new CallbackParam<PathRequestManager.PathResult>() {
									
									@Override
									public void perform(PathRequestManager.PathResult result) {
										// The result arrives asynchronously. Without waypoints,
										// the player falls back to a direct route to the delayed
										// start.
										if (result.getWayPoints() != null) {
											setRoute(new Route(result.getWayPoints()));
										} else {
											setRoute(new Route(Arrays.asList(delayedRouteStart)));
										}
										
									}
								}, false);
					} else if (delayedRouteStart == null) {
						// When there is a delayed start but a route already exists, or the start
						// is close, neither branch runs and the current route is kept.
						setRoute(null);
						moveTo(getBounds2().getMinX2() + x, getBounds2().getMinY2() + y, 1000);
					}
				}
			}
			
			// The reported orientation is applied only while standing, so a moving player keeps
			// facing its motion.
			if (!getVelocity().isMoving()) {
				turnTo(orientation);
			}
			
			lastMessagePosition.setX(x);
			lastMessagePosition.setY(y);
		}
	}
	
	/**
	 * Works under hitLock. It only acts when the character is unarmed, not already drawing and not
	 * dead or dying. The in-vehicle or on-foot drawing state is chosen by whether a vehicle is
	 * set.
	 */
	public void drawWeapon(boolean instantly) {
		synchronized (hitLock) {
			if (!isArmed() && !isDrawing() && !isDead() && !isDyingOrDead()) {
				CharacterState newState = null;
				CharacterState commandedState;
				
				if (getVehicle() != null) {
					commandedState = newState = new StateDrawingInVehicle(getVehicle(), getSeat());
				} else {
					commandedState = newState = new StateDrawingNoVehicle(RemotePlayerAbstract.this);
				}
				
				// Once the drawing state is entered, the character stops and drops its route.
				newState.addAfterEnterCallback(new CallbackParam<CharacterState>() {
					
					@Override
					public void perform(CharacterState state) {
						setRoute(null);
						getVelocity().setX(0);
						getVelocity().setY(0);
					}
				});
				
				if (!instantly) {
					// Without a sequence the state does not animate, which is what drawing
					// instantly means here.
					newState.setSequence(createAnimationSequence());
				}
				
				transitionTo(commandedState);
			}
		}
	}
	
	/**
	 * Package-level access to the message currently being rendered; it may be null.
	 */
	CometMessagePlayer.Shoot getPendingShoot() {
		return pendingShoot;
	}
	
	/**
	 * Only a route driver or an offscreen state carries a route; every other state gives null.
	 */
	@Override
	public Route getRoute2() {
		Route route = null;
		
		CharacterState currentState = getCurrentState();
		
		if (currentState instanceof VehicleRouteDriver) {
			route = ((VehicleRouteDriver)currentState).getRoute();
		} else if (currentState instanceof StateOffscreen) {
			route = ((StateOffscreen)currentState).routeToFollow;
		}
		
		return route;
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime5;
	}
	
	public boolean isPaused() {
		return pathFollowing;
	}
	
	Route getRouteTarget() {
		return moveRouteTarget;
	}
	
	/**
	 * Works under hitLock. It acts only when the character is armed, neither drawing nor
	 * holstering, and not dead or dying.
	 */
	public void holsterWeapon(boolean instantly) {
		synchronized (hitLock) {
			if (isArmed() && !isDrawing() && !isHolstering() && !isDead() && !isDyingOrDead()) {
				CharacterState newState = null;
				CharacterState commandedState;
				
				if (getVehicle() != null) {
					commandedState = newState = new StateHolsteringInVehicle(getVehicle(), getSeat());
				} else {
					commandedState = newState = new StateHolsteringNoVehicle(RemotePlayerAbstract.this);
				}
				
				if (!instantly) {
					// Shotgun sprites fire the frame callback at 1, all others at 3.
					boolean shotgun = getWeaponKind().equals(WeaponSpriteSet.SHOTGUN);
					
					// Play the holster sound when the player is near the viewport.
					newState.setSequence(new AnimationSequence(getWeaponKind().getBackSprite(getOrLoadResource(), getVehicle() != null),
							new AnimationSequence.SpriteSequenceFrame[] { new AnimationSequence.SpriteSequenceFrame(shotgun ? 1 : 3, new Callback() {
																
								@Override
								public void perform() {
									Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
									// The test area is the viewport grown by 2.5 times its size on
									// every side. Example: an 800x600 viewport at (0, 0) gives the
									// rectangle (-2000, -1500, 4800, 3600).
									int expansionX = (int)(viewport.getWidth() * 2.5f);
									int expansionY = (int)(viewport.getHeight() * 2.5f);
									
									if (getBounds().intersectsRectangle(viewport.getMinX2() - expansionX, viewport.getMinY2() - expansionY,
											viewport.getWidth() + expansionX * 2, viewport.getHeight() + expansionY * 2)) {
										// SoundManager holds no holster sound, so nothing plays here.
									}
								}
							}) }));
				}
				
				transitionTo(commandedState);
			}
		}
	}
	
	@Override
	CharacterState applyStateTransition(CharacterState currentState, CharacterState newState, StateManager manager) {
		return super.applyStateTransition(currentState, newState, manager);
	}
	
	@Override
	public boolean isStationary3() {
		return super.isStationary3();
	}
	
	/**
	 * The same test as hasRoute: a VehicleRouteDriver with a yield requested.
	 */
	public boolean isShooting() {
		CharacterState currentState = getCurrentState();
		
		return currentState instanceof VehicleRouteDriver && ((VehicleRouteDriver)currentState).isYieldRequested();
	}
	
	/**
	 * A remote player always reports itself as its target.
	 */
	@Override
	public AbstractPlayer getTarget() {
		return this;
	}
	
	public boolean isCooldownActive() {
		return cooldown.isActive();
	}
	
	/**
	 * The argument is ignored; the call only triggers onRefresh.
	 */
	@Override
	public void setTarget(AbstractPlayer target) {
		onRefresh();
	}
	
	/**
	 * Negative changes are capped at the current cash. Example: cash 50 and diff -80 pass -50.
	 * Positive changes pass through unchanged.
	 */
	@Override
	public void adjustStat(int diff) {
		super.adjustStat((diff < 0 && getCharacter().getCash() + diff < 0) ? -getCharacter().getCash() : diff);
	}
	
	@Override
	public void setRoute(Route routeToSet) {
		super.setRoute(routeToSet);
		
		// Stamping here makes followRoute wait again after every route change.
		lastUpdateTime5 = System.currentTimeMillis();
	}
	
	/**
	 * Has an effect only in a VehicleRouteDriver state; in all other states it does nothing.
	 */
	public void setShootingPaused(boolean paused) {
		CharacterState currentState = getCurrentState();
		
		if (currentState instanceof VehicleRouteDriver) {
			((VehicleRouteDriver)currentState).setYieldRequested(paused);
		}
	}
	
	/**
	 * Toggling the cooldown turns the position-report filter in moveTo on or off.
	 */
	public void setCooldownActive(boolean active) {
		this.cooldown.setActive(active);
	}
	
	public void setRouteTarget(Route moveRouteTarget) {
		this.moveRouteTarget = moveRouteTarget;
	}
	
	/**
	 * Offscreen states simply take the new route. A route driver either takes it, or with null is
	 * replaced by idle-in-vehicle in the same vehicle and seat. Any other state throws
	 * NotValidStateTransition.
	 */
	public void setOffscreenRoute(Route routeToSet) {
		CharacterState currentState = getCurrentState();
		
		if (currentState instanceof StateOffscreen) {
			((StateOffscreen)currentState).setRoute(routeToSet);
		} else if (currentState instanceof VehicleRouteDriver) {
			if (routeToSet == null) {
				VehicleInstance vehicle = getVehicle();
				SeatPosition seat = getSeat();
				
				// Remove old route driver.
				transitionTo(new StateIdleInVehicle(this, false, vehicle, seat));
			} else {
				((VehicleRouteDriver)currentState).setRoute(routeToSet);
			}
		} else {
			throw new NotValidStateTransition(new String(new char[]{'A', (char) (int) Math.abs(73.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 't', (char) (int) Math.abs(32L), 'i',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F), 'e',
					(char) (int) Math.abs(104L), (char) Math.abs(105), 'c', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116.0F), 'a', 't',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)})
					+ String.valueOf(currentState) + new String(new char[]{(char) (int) Math.abs(93L)}));
		}
	}
	
	public void setManualControl(boolean manualControl) {
		this.manualControl = manualControl;
	}
	
	/**
	 * A null result means the shot was queued and will start later through the state manager.
	 */
	public void shoot(CometMessagePlayer.Shoot shot) {
		IStateShooting potentialState = createRemoteShootingState(shot);
		
		if (potentialState != null) {
			transitionTo((CharacterState)potentialState);
		}
	}
	
	@Override
	public void setMoving(boolean moving) {
	}
	
	@Override
	public void setSeatIndex(int seatIndex) {
		super.setSeatIndex(seatIndex);
	}
	
	/**
	 * The flag is read back through isPaused.
	 */
	public void setPaused(boolean pathFollowing) {
		this.pathFollowing = pathFollowing;
	}
	
	/**
	 * Only an offscreen state is restored, to the state it saved; in every other state nothing
	 * changes.
	 */
	public void restoreOriginalState() {
		CharacterState currentState = getCurrentState();
		
		if (currentState instanceof StateOffscreen) {
			transitionTo(((StateOffscreen)currentState).originalState);
		}
	}
	
	/**
	 * A remote player never reports reaching its target.
	 */
	@Override
	public boolean isAtTarget() {
		return false;
	}
	
}
