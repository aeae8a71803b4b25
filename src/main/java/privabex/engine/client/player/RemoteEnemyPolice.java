/*
 * Models a remote police enemy that can hold a player under arrest and drive a vehicle along a
 * route. handlePlayer moves the character into an arrest state that records the target and a start
 * time. canAssign answers true only for that target while the state lasts, and leaving the state
 * releases the target and sets manual control. State changes go first through the police-specific
 * state manager; any handler that returns null hands the decision to the RemoteEnemy logic with
 * the same arguments.
 */
package privabex.engine.client.player;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.ScheduledTask;

public class RemoteEnemyPolice extends RemoteEnemy implements Assignable {
	
	/**
	 * Set through setHighlighted and read back by isInvulnerable, so highlighting this character
	 * is what makes it report itself invulnerable.
	 */
	private boolean arrestPending;
	
	public boolean isInvulnerable() {
		return arrestPending;
	}
	
	@Override
	public void setHighlighted(boolean highlighted) {
		this.arrestPending = highlighted;
	}

	/**
	 * Private and only assigned here, so getViewRange always returns the default view range.
	 */
	private int viewDistance = GameConstants.DEFAULT_VIEW_RANGE;

	/**
	 * Arrest state. It extends the armed, on-foot idle state, so the character behaves as idle
	 * with a drawn weapon while holding the target. The start time is wall-clock milliseconds and
	 * is compared with System.currentTimeMillis in the arrest handler.
	 */
	private static class RemotePoliceStateArrestCompleting extends StateIdleWithWeaponNoVehicle {
		AbstractPlayer target;
		long started;
		
		public RemotePoliceStateArrestCompleting(AbstractPlayer character, AbstractPlayer target) {
			super(character);
			
			this.target = target;
			started = System.currentTimeMillis();
		}
	}

	public RemoteEnemyPolice(MapInstanceAbstract mapInstance, privabex.engine.client.domain.entity.Enemy enemy, float x, float y, Position startingPosition, Orientation facingOrientation) {
		super(mapInstance, enemy, x, y, startingPosition, facingOrientation);
	}
	
	@Override
	void onStateChanged(CharacterState oldState, CharacterState newState) {
		// The superclass runs first, so the base state bookkeeping is done before the target is
		// released.
		super.onStateChanged(oldState, newState);
		
		// leaving the arrest state releases the target
		if (oldState instanceof RemotePoliceStateArrestCompleting) {
			Log.debug(new String(new char[]{(char) Math.abs(82), (char) Math.abs(101), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(111L), 't', 'e', ' ', (char) Math.abs(112), 'o', (char) Math.abs(108), 'i',
					(char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(32.0F), 'o', 'f',
					(char) (int) Math.abs(102L), 'i', 'c', 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F), 'c',
					'o', 'm', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), 'e',
					(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), (char) Math.abs(114), 'e',
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), ',', (char) (int) Math.abs(32L), 'r',
					(char) Math.abs(101), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), 'a',
					(char) (int) Math.abs(115.0F), 'i', 'n', 'g', (char) (int) Math.abs(32L), 's',
					(char) (int) Math.abs(117.0), 's', 'p', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0F),
					't'}));
			
			((RemotePoliceStateArrestCompleting)oldState).target.assignTo(null);
			
			// After an arrest ends, control goes to the manual path, set after the target has been
			// released.
			setManualControl(true);
		}
	}
	
	@Override
	CharacterState createDeathState(AbstractPlayer killer, WeaponType killingWeapon, int injuries) {
		// The death state comes from the superclass unchanged; this override only adds a task
		// scheduled after death.
		CharacterState res = super.createDeathState(killer, killingWeapon, injuries);
		// runs 800 ms after death
		new ScheduledTask() {
			@Override
			public void onTick() {
				SettingsStore.readLong(MapScreen.getGameEngine().getSoundManager().randomDeathSound());
			}
		}.scheduleIn(800);
		return res;
	}
	
	@Override
	public int getViewRange() {
		return viewDistance;
	}
	
	/**
	 * Police handlers keyed by state type. A null return means "no decision here", and
	 * resolveTransition and applyStateTransition then defer to the superclass.
	 */
	private StateManagerRemotePolice policeStateManager = new StateManagerRemotePolice() {
		
		@Override
		CharacterState manageState(CharacterState oldState,
				VehicleRouteDriver driver) {
			// Only for a fresh transition with no old state, the driver computes its next route
			// state itself.
			if (oldState == null) {
				return driver.updateRouteState();
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateIdleInVehicle idle) {
			// The exact-class check keeps subclasses of the in-vehicle idle state out. For
			// example, an armed in-vehicle idle is not turned into a route driver, and neither is
			// a passenger (driver false).
			if (oldState == null && idle.getClass().equals(StateIdleInVehicle.class) && idle.driver) {
				return new VehicleRouteDriver(RemoteEnemyPolice.this, idle.vehicle, idle.getRoute());
			}
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				RemotePoliceStateArrestCompleting newState) {
			// The comparison is strict. With started = 1000, a check at 61000 gives 60000, which
			// is not > 60000, so nothing happens; at 61001 the time runs out. Any companion
			// present also blocks it.
			if (oldState == null && System.currentTimeMillis() - newState.started > 60000
					&& getCompanions().isEmpty()) { // 60 seconds passed
				MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(82.0F),
						(char) (int) Math.abs(101.0F), (char) Math.abs(109), 'o', (char) (int) Math.abs(116L),
						(char) (int) Math.abs(101.0), ' ', 'p', (char) Math.abs(111), (char) (int) Math.abs(108L), 'i',
						(char) (int) Math.abs(99.0F), 'e', (char) Math.abs(32), 'a', (char) Math.abs(114),
						(char) (int) Math.abs(114.0), 'e', 's', (char) (int) Math.abs(116L), ' ',
						(char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F),
						(char) (int) Math.abs(112.0), 'l', (char) (int) Math.abs(101.0), 't', 'i', 'o',
						(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F), 'i',
						(char) Math.abs(109), (char) Math.abs(101), (char) Math.abs(100), ' ',
						(char) (int) Math.abs(111.0), 'u', (char) Math.abs(116)}));
				holsterWeapon(false);
			}
			
			// Returns null even when time runs out, so the state change itself is left to the
			// superclass. Only the message and the holster call happen here.
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState, StateIdle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateIdleWithWeaponNoVehicle newState) {
			// When leaving an earlier state into armed idle, the arrest-state class is passed to
			// getTransition. A fresh entry with no old state gets no police decision.
			if (oldState != null) {
				return getTransition(oldState, RemotePoliceStateArrestCompleting.class);
			}
			
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateIdleWithWeaponInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateDriving newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateDrawingNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateDrawingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateShootingInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateShootingNoVehicle newState) {
			// Same rule as armed idle: shooting on foot after a prior state is routed through
			// getTransition toward the arrest-state class.
			if (oldState != null) {
				return getTransition(oldState, RemotePoliceStateArrestCompleting.class);
			}
			
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateWaitingForTransaction newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateTransacting newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateOffscreen newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateHolsteringNoVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateHolsteringInVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateHitByVehicle newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateInjuryFlynching newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateDeadFalling newState) {
			return null;
		}

		@Override
		CharacterState manageState(CharacterState oldState,
				StateDeadDyingComplete newState) {
			return null;
		}
	};
	
	@Override
	public void handlePlayer(AbstractPlayer player) {
		// The arrest state stores this player as the target, which canAssign and onStateChanged
		// later read.
		transitionTo(new RemotePoliceStateArrestCompleting(this, player));
	}
	
	@Override
	CharacterState resolveTransition(CharacterState oldState,
			CharacterState newState) {
		// Police handlers are consulted before any inherited handling, so they win whenever they
		// return a state.
		CharacterState res = applyStateTransition(oldState, newState, policeStateManager);
		return res == null ? super.resolveTransition(oldState, newState) : res;
	}
	
	@Override
	CharacterState applyStateTransition(CharacterState oldState,
			CharacterState newState, StateManager manager) {
		CharacterState res = null;
		// Only the police manager knows the two police-only overloads. Any other manager, and any
		// other new-state type, goes straight to the superclass dispatch.
		if (manager instanceof StateManagerRemotePolice) {
			if (newState instanceof RemotePoliceStateArrestCompleting) {
				res = ((StateManagerRemotePolice)manager).manageState(oldState, (RemotePoliceStateArrestCompleting)newState);
			} else if (newState instanceof VehicleRouteDriver) {
				res = ((StateManagerRemotePolice)manager).manageState(oldState, (VehicleRouteDriver)newState);
			}
		}
		// A null from a police handler falls through to the superclass with the same manager and
		// states.
		return res == null ? super.applyStateTransition(oldState, newState, manager) : res;
	}

	@Override
	public boolean canAssign(AbstractPlayer player) {
		// False whenever the character is not in the arrest state. Otherwise it compares the
		// stored target with the given player using equals.
		return getCurrentState() instanceof RemotePoliceStateArrestCompleting && ((RemotePoliceStateArrestCompleting)getCurrentState()).target.equals(player);
	}
	
	/**
	 * Adds an arrest-state overload to the remote-enemy manager, so the policeStateManager
	 * instance must implement it along with every inherited handler.
	 */
	private static abstract class StateManagerRemotePolice extends RemoteEnemy.StateManagerRemoteEnemy {
		/**
		 * Handles the arrest-completing state.
		 */
		abstract CharacterState manageState(CharacterState oldState, RemotePoliceStateArrestCompleting newState);
	}
}
