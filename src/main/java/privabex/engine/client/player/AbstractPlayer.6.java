package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, privabex.engine.client.physics.MapPhysics.CollisionListener {

	public static class ActionData {
		private long time;
		private int count;

		public ActionData(long time, int count) {
			this.time = time;
			this.count = count;
		}

		public long getTime() {
			return time;
		}
	}

	/**
	 * This starts at (0, 0), so getPosition3 returns a value even before any position has been
	 * recorded.
	 */
	private volatile Position lastPosition = new Position(0, 0);

	private ActionData state;


	/*
	 * Keep track of all things attached to this player, and un-attach them when this player is disposed.
	 */
	private List<privabex.engine.client.eventbus.Command> eventListeners = new ArrayList<>();
	private Object lock = new Object();
	private List<Engagement> pendingStates;

	/**
	 * This is null until a hit has been recorded.
	 */
	public ActionData getLastHit() {
		return state;
	}

	private Velocity sprite;
	Object companionsLock = new Object();
	private org.jbox2d.dynamics.a_2 physicsBody;


	/**
	 * A linked player takes precedence. Otherwise the killer is read from the two dead states, and
	 * null is returned for any other state.
	 */
	public AbstractPlayer getKiller() {
		AbstractPlayer player = linkedPlayer;
		if (player != null)
			return player;
		if (getCurrentState() instanceof StateDeadFalling)
			return ((StateDeadFalling) getCurrentState()).killedBy;
		if (getCurrentState() instanceof StateDeadDyingComplete)
			return ((StateDeadDyingComplete) getCurrentState()).killedBy;
		return null;
	}


	/**
	 * Breaks an engagement from both sides. Every entry for the partner is removed under
	 * companionsLock. The return is false when none was found, which is what stops the mutual call
	 * from recursing forever.
	 */
	boolean disengage(AbstractPlayer parent) {
		boolean wasEngaged = false;
		synchronized (companionsLock) {
			for (Iterator<Engagement> it = pendingStates.iterator(); it.hasNext(); ) {
				Engagement engagement = it.next();
				if (engagement.player.equals(parent)) {
					wasEngaged = true;
					it.remove();
				}
			}
		}
		if (!wasEngaged) {
			return false;
		}
		// The mirror call runs after this player's lock is released, so two players' companion
		// locks are never held at once. Its own call back into this method finds nothing left and
		// returns false.
		parent.disengage(this);
		// The pair event fires only when both players are still alive. The mirror call fires its
		// own event with the roles swapped, so a live pair produces two events.
		if (!isDead() && !parent.isDead()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(68.0F), 'e', (char) (int) Math.abs(114.0), 'e', 'g',
					(char) Math.abs(105), (char) (int) Math.abs(115.0), (char) Math.abs(116), 'e', 'r', 'i',
					(char) (int) Math.abs(110.0), (char) Math.abs(103), ' ', (char) (int) Math.abs(102.0F),
					(char) Math.abs(105), 'g', 'h', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(119.0F), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
					(char) (int) Math.abs(111.0F), 't', 'h', (char) (int) Math.abs(32.0F), 'c', 'o',
					(char) Math.abs(109), 'b', 'a', 't', (char) (int) Math.abs(97.0), 'n', (char) Math.abs(116),
					(char) (int) Math.abs(115.0), (char) Math.abs(32), 'a', (char) (int) Math.abs(114L),
					(char) (int) Math.abs(101L), ' ', 's', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(32.0F), (char) Math.abs(97), 'l', 'i',
					(char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) Math.abs(44),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) Math.abs(101),
					(char) Math.abs(32), '=', (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(44), ' ',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), 'e', (char) Math.abs(109), 'y',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(91.0F)}) + parent + new String(new char[]{(char) Math.abs(93)}));
			EventSource.fire(new PlayerPairEvent(this, parent));
		}
		return true;
	}

	/**
	 * Drops every engagement that no longer meets all four keep conditions. Police engagements and
	 * null entries are always left in place.
	 */
	void pruneEngagements() {
		// This loops over a copy, so entries removed by disengage during the loop cannot disturb
		// the iteration.
		for (Engagement engagement : new ArrayList<>(getCompanions())) {
			if (engagement == null) continue;
			if (engagement.getPlayer() instanceof Police) {
				continue; // cops don't break off
			}

			// The reach is based on this player's run speed. For a remote multiplayer partner it
			// is 1.5 times that, so a run speed of 4 gives 6.
			double disengageDistanceFactor = getRunSpeed();
			if (engagement.getPlayer() instanceof MultiplayerRemotePlayer) {
				disengageDistanceFactor *= 1.5;
			}

			// The engagement is kept only if all of these hold. The partner is dead, or its
			// counter has not passed the recorded index. The partner is within the reach. Either
			// side is armed, or at most 7000 ms have passed since the later of the start and
			// primary times. At most getEnterDelay() ms have passed since the latest of all four
			// timestamps.
			if ((engagement.getPlayer().isDead() || engagement.getPlayer().getCounter() <= engagement.getIndex()) &&
					GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) <= disengageDistanceFactor &&
					(isArmed() || engagement.getPlayer().isArmed() || System.currentTimeMillis() - Math.max(engagement.getStartTime(), engagement.getPrimaryTime()) <= 7000L) &&
					(System.currentTimeMillis() - Math.max(engagement.tertiaryTime, Math.max(engagement.secondaryTime, Math.max(engagement.getStartTime(), engagement.getPrimaryTime()))) <= getEnterDelay())
			) {
				continue;
			}
			Log.info(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(101L),
					(char) Math.abs(114), (char) (int) Math.abs(101.0), 'g', (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
					' ', (char) (int) Math.abs(97L), 'p', 'p', 'a', (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0F), 'n', 't', (char) (int) Math.abs(108.0), 'y', (char) Math.abs(32),
					's', (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L),
					(char) (int) Math.abs(105L), 'g', (char) Math.abs(104), (char) Math.abs(116), ',',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
					(char) (int) Math.abs(105L), 's', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44L),
					(char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0),
					't', (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F), ' ', '['}) + engagement.getPlayer()
					+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32L)})
					+ new String(new char[]{(char) (int) Math.abs(100L), (char) (int) Math.abs(105L), 'f',
					'f', 'e', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), 'n',
					(char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(99.0), (char) (int) Math.abs(97L), 'r', 'n',
					(char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(61L),
					(char) (int) Math.abs(32.0F)}) + (engagement.getPlayer().getCounter() > engagement.getIndex())
					+ new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32L)})
					+ new String(new char[]{'f', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), 'w', (char) (int) Math.abs(97.0F),
					(char) Math.abs(121), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), ' '})
					+ (GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) > disengageDistanceFactor)
					+ new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L)})
					+ new String(new char[]{'n', (char) (int) Math.abs(111.0F), (char) Math.abs(32),
					(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(112L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(114.0F),
					(char) Math.abs(97), 'w', 'n', (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(109L), (char) Math.abs(101), (char) Math.abs(111), 'u', 't',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), (char) Math.abs(32)})
					+ (!isArmed() && !engagement.getPlayer().isArmed() && System.currentTimeMillis() - Math.max(engagement.getStartTime(), engagement.getPrimaryTime()) > 7000L)
					+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0)})
					+ new String(new char[]{(char) Math.abs(110), 'o', (char) (int) Math.abs(32.0), 'h', 'i',
					(char) Math.abs(116), 's', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(109L), (char) Math.abs(101), 'o',
					(char) Math.abs(117), (char) Math.abs(116), ' ', (char) (int) Math.abs(61.0F),
					(char) (int) Math.abs(32L)})
					+ (System.currentTimeMillis() - Math.max(engagement.tertiaryTime, Math.max(engagement.secondaryTime, Math.max(engagement.getStartTime(), engagement.getPrimaryTime()))) > getEnterDelay()));
			// A false result means this player had no pending entry for that partner, so nothing
			// was removed.
			if (!disengage(engagement.getPlayer())) {
				Log.warn(new String(new char[]{'F', (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F),
						(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0),
						' ', 't', (char) (int) Math.abs(111.0), ' ', 'd', 'e', (char) (int) Math.abs(114.0),
						(char) Math.abs(101), (char) (int) Math.abs(103.0), (char) (int) Math.abs(105.0F),
						(char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'e', (char) (int) Math.abs(110L),
						(char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(121.0F)}));
			}
		}
	}

	protected abstract BodyBounds computeSearchWindow(List<AbstractPlayer> pedestrians);

	static class BodyBounds {
		private AbstractPlayer owner;
		private int start;
		private int end;
		private int current;

		public BodyBounds(final int start, final int end, final int current) {
			this.start = start;
			this.end = end;
			this.current = current;
		}

		public int getCurrent() {
			return current;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		/**
		 * This is the span left from current to end, not the full span from start. For start 10,
		 * end 50 and current 30 it gives 20.
		 */
		public int getDuration() {
			return getEnd() - current;
		}

		public void setOwner(AbstractPlayer owner) {
			this.owner = owner;
		}
	}

	/**
	 * A vehicle is reported for driving, dying inside a vehicle and offscreen states. Every other
	 * state gives null.
	 */
	public VehicleInstance getVehicle2() {
		CharacterState characterState = getCurrentState();
		if (characterState instanceof StateDriving) {
			return ((StateDriving) characterState).vehicle;
		} else if (characterState instanceof StateDeadDyingComplete) {
			return ((StateDeadDyingComplete) characterState).inVehicle;
		} else if (characterState instanceof StateOffscreen) {
			return ((StateOffscreen) characterState).vehicle;
		} else {
			return null;
		}

	}

	public boolean isArmed() {
		return isArmedState(getCurrentState());
	}

	/**
	 * Flinching and being hit by a vehicle count as armed only when that state was created with a
	 * weapon.
	 */
	protected boolean isArmedState(CharacterState characterState) {
		return characterState instanceof IStateIdleWithWeapon ||
				characterState instanceof IStateShooting ||
				(characterState instanceof StateInjuryFlynching && ((StateInjuryFlynching) characterState).isWithWeapon) ||
				(characterState instanceof StateHitByVehicle && ((StateHitByVehicle) characterState).isWithWeapon);
	}

	public Position getPosition3() {
		return lastPosition;
	}

	private AbstractPlayer linkedPlayer;

	static class StateHitByVehicle extends CharacterState {
		boolean nudged;
		VehicleInstance vehicle;
		boolean isWithWeapon;

		public StateHitByVehicle(AbstractPlayer player, VehicleInstance vehicle, boolean isWithWeapon) {
			super(player, true);
			this.vehicle = vehicle;
			this.isWithWeapon = isWithWeapon;
		}

	}

	static class StateDeadFalling extends CharacterState {
		public AbstractPlayer killedBy;

		public StateDeadFalling(AbstractPlayer player, AbstractPlayer killedBy) {
			super(player, true);
			this.killedBy = killedBy;
		}

	}

	/**
	 * This is an inner class so that it can pass the enclosing player to the driving state it
	 * extends.
	 */
	class StateShootingInVehicle extends StateDriving implements IStateShooting {
		/**
		 * This is volatile so that a replaced common block is seen at once by every thread reading
		 * the shot sequence.
		 */
		volatile StateShootingCommon common;

		public StateShootingInVehicle(
				WeaponType weaponType,
				VehicleInstance actualVehicle,
				SeatPosition seat) {
			super(AbstractPlayer.this, false,
					actualVehicle,
					seat);
			common = new StateShootingCommon(weaponType);
		}

		@Override
		public ShotSequence getCurrentShotSequence() {
			return common.currentShotSequence;
		}

		@Override
		public boolean isMinimalAnimationComplete() {
			return common.isMinimalAnimationComplete(getSequence());
		}

		@Override
		public void setCurrentShotSequence(ShotSequence currentShotSequence) {
			common.currentShotSequence = currentShotSequence;
		}

		@Override
		public void startOrStopMachineGunSound(boolean fire) {
			common.startOrStopMachineGunSound(fire);
		}
	}

	static class StateShootingNoVehicle extends CharacterState implements AbstractPlayer.IStateShooting {
		volatile StateShootingCommon common;

		public StateShootingNoVehicle(AbstractPlayer player, WeaponType weaponType) {
			super(player, false);

			common = new StateShootingCommon(weaponType);
		}

		@Override
		public ShotSequence getCurrentShotSequence() {
			return common.currentShotSequence;
		}

		@Override
		public boolean isMinimalAnimationComplete() {
			return common.isMinimalAnimationComplete(getSequence());
		}

		@Override
		public void setCurrentShotSequence(ShotSequence currentShotSequence) {
			common.currentShotSequence = currentShotSequence;
		}

		@Override
		public void startOrStopMachineGunSound(boolean fire) {
			common.startOrStopMachineGunSound(fire);
		}

	}

	interface IStateIdleWithWeapon extends ICharacterState {
	}

	interface IStateShooting extends ICharacterState {
		ShotSequence getCurrentShotSequence();

		boolean isMinimalAnimationComplete();

		void setCurrentShotSequence(ShotSequence shotSequence);

		void startOrStopMachineGunSound(boolean start);
	}

	public boolean isDrawing() {
		return getCurrentState() instanceof IStateDrawing;
	}

	interface IStateDrawing extends ICharacterState {

	}

	/**
	 * The in-vehicle shooting variant is chosen whenever getVehicle2 reports a vehicle. Otherwise
	 * the on-foot variant is built.
	 */
	IStateShooting createShootingState(List<AbstractPlayer> pedestrians, ShotSequence shotSequence) {
		return initShootingState(pedestrians, shotSequence, getVehicle2() != null ? new StateShootingInVehicle(getWeaponType(), getVehicle2(), getSeat()) : new StateShootingNoVehicle(this, getWeaponType()));
	}

	/**
	 * This matches the state cases of getVehicle2, except that an offscreen player's seat comes
	 * from its character rather than the state.
	 */
	public SeatPosition getSeat() {
		CharacterState characterState = getCurrentState();
		if (characterState instanceof StateDriving) {
			return ((StateDriving) characterState).seat;
		} else if (characterState instanceof StateDeadDyingComplete) {
			return ((StateDeadDyingComplete) characterState).inVehicleSeat;
		} else if (characterState instanceof StateOffscreen) {
			return getCharacter().getSeatPosition();
		} else
			return null;
	}

	/**
	 * Teardown order: the registered detach commands run, then the eventBus command, then the
	 * physics body is removed from the game state, and finally the current state is destroyed.
	 */
	public void dispose() {
		for (privabex.engine.client.eventbus.Command x : eventListeners) {
			x.execute();
		}
		// The field is read into a local once, so the null check and the call see the same
		// command.
		privabex.engine.client.eventbus.Command w = eventBus;
		if (w != null)
			w.execute();

		if (physicsBody != null) {
			MapScreen.getInstance().getGameState().removeBody(physicsBody);
		}
		getCurrentState().destroyState();
	}

	private Command eventBus;

	public VehicleControl getVehicleControl() {
		return vehicleControl;
	}

	private MapInstanceAbstract map;
	private VehicleControl vehicleControl;
}
