package privabex.engine.client.player;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {

	/**
	 * Inner rather than static because the StateDriving constructor needs the enclosing player.
	 * The shooting data lives in StateShootingCommon so the foot and vehicle variants behave
	 * alike.
	 */
	class StateShootingInVehicle extends StateDriving implements IStateShooting {

		public StateShootingInVehicle(WeaponType weaponType, VehicleInstance vehicleInstance, SeatPosition seatPosition) {
			super(AbstractPlayer.this, false, vehicleInstance, seatPosition);
			this.common = new StateShootingCommon(weaponType);
		}

		volatile StateShootingCommon common;

		@Override
		public ShotSequence getCurrentShotSequence() {
			return this.common.currentShotSequence;
		}

		@Override
		public boolean isMinimalAnimationComplete() {
			return this.common.isMinimalAnimationComplete(this.getSequence());
		}

		@Override
		public void setCurrentShotSequence(ShotSequence currentShotSequence) {
			this.common.currentShotSequence = currentShotSequence;
		}

		@Override
		public void startOrStopMachineGunSound(boolean isStart) {
			this.common.startOrStopMachineGunSound(isStart);

		}
	}

	/**
	 * Foot variant of shooting. It uses the same StateShootingCommon as the vehicle variant so
	 * both keep the current shot sequence and sound the same way.
	 */
	static class StateShootingNoVehicle extends CharacterState implements IStateShooting {

		public StateShootingNoVehicle(AbstractPlayer character, WeaponType weaponType) {
			super(character, false);
			this.common = new StateShootingCommon(weaponType);
		}


		volatile StateShootingCommon common;

		@Override
		public ShotSequence getCurrentShotSequence() {
			return this.common.currentShotSequence;
		}

		@Override
		public boolean isMinimalAnimationComplete() {
			return this.common.isMinimalAnimationComplete(this.getSequence());
		}

		@Override
		public void setCurrentShotSequence(ShotSequence currentShotSequence) {
			this.common.currentShotSequence = currentShotSequence;
		}

		@Override
		public void startOrStopMachineGunSound(boolean isStart) {
			this.common.startOrStopMachineGunSound(isStart);

		}

		
	}
	
	static class StateTransacting extends CharacterState {

		public StateTransacting(AbstractPlayer character, AbstractPlayer pedestrian2) {
			super(character, false);


		}



	}

	static class StateWaitingForTransaction extends CharacterState {

		public StateWaitingForTransaction(AbstractPlayer character, AbstractPlayer pedestrian2, Callback onTransactionStart, Route routeToFollow, Callback callBack) {
			super(character, false);
			// Only the two callbacks are kept. The other constructor arguments are not stored.
			this.onTransactionStart = onTransactionStart;
			this.onTimeout = callBack;
		}

	    long waitingForPlayerStart;
	    Callback onTransactionStart;
	    Callback onTimeout;


	}

	static class StateOffscreen extends CharacterState {

		public StateOffscreen(AbstractPlayer character) {
			super(character, false);
			this.originalState = character.getCurrentState();
			this.routeToFollow = character.getRoute4();
			this.speed = character.getMoveSpeed();
			this.vehicle = null;

			// when driving, follow the vehicle's route at the vehicle's speed
			if (character.getCurrentState() instanceof StateDriving) {
				this.vehicle = character.getVehicle2();
				// The speed comes from the vehicle handling values, maxSpeed times speedFactor,
				// instead of the character's move speed.
				this.speed = vehicle.getVehicle().type.getHandling().maxSpeed*vehicle.getVehicle().type.getHandling().speedFactor;

				this.routeToFollow = ((StateDriving) character.getCurrentState()).getRoute();
			}


			// With a null or empty route, setRoute is skipped and both distance fields stay 0.
			if (this.routeToFollow != null &&  !this.routeToFollow.getWaypoints().isEmpty()) {
				this.setRoute(this.routeToFollow);
			} 


			this.timestampLastPositionUpdate = PrivabexEngineCoreLoader.getInstance().getElapsedTime();
			// Driving characters are updated every 300 ms, characters on foot every 1000 ms.
			this.updateIntervalMS =  (vehicle != null) ? 300 : 1000;

			// Physics and map removal run after the state is entered, not in the constructor, so
			// building this state alone leaves the character and the vehicle untouched.
			this.addAfterEnterCallback(new CallbackParam<CharacterState>() {
				@Override
				public void perform(CharacterState param) {
					synchronized (WorkerProxyRef.proxyClass) {
						character.getPhysicsBody().E(false);
	
					}

					if (vehicle != null) {
						vehicle.setPhysicsEnabled(false);
						vehicle.setOnMap(MapScreen.getInstance().getMapSettings(),false);
					}
					

				}
			});



		}		
		
		/**
		 * The travelled distance resets on every call. The gap to the first waypoint is recomputed
		 * only for a non-empty route and otherwise keeps its previous value.
		 */
		void setRoute(Route routeToFollow) {

			this.routeToFollow = routeToFollow;

			this.distanceTravelledSinceLastWaypoint = 0;
			
			if (routeToFollow != null) {
				// The waypoint list is read under the route's own lock so the emptiness check and
				// get(0) see the same list.
				synchronized(routeToFollow.getWaypointLock()) {
					if (!this.routeToFollow.getWaypoints().isEmpty()) {
						this.distanceBetweenCurrentWaypoints = GeometryUtil.distanceBetween(character.getWorldPosition(),
								this.routeToFollow.getWaypoints().get(0).getPosition());
					}
				}
			}
		}

		long timestampLastPositionUpdate;
		long updateIntervalMS;

		float speed;

		int distanceTravelledSinceLastWaypoint;
		int distanceBetweenCurrentWaypoints;

		CharacterState originalState;
		Route routeToFollow;

		VehicleInstance vehicle;

	}

	static class CallbackSequence extends AnimationSequence {

		public CallbackSequence(DirectionalSprites sprite, AnimationSequence.SpriteSequenceFrame[] frames) {
			super(sprite,frames);
		}

	}

	static class StateHolsteringNoVehicle extends CharacterState implements IStateHolstering {

		public StateHolsteringNoVehicle(AbstractPlayer character) {
			super(character, false);
		}

	}
	
	static class StateIdleWithWeaponNoVehicle extends CharacterState implements IStateIdleWithWeapon {

		public StateIdleWithWeaponNoVehicle(AbstractPlayer character) {
			super(character, true);
		}

		/**
		 * Characters idling with a weapon on foot run instead of walk unless told otherwise.
		 */
		@Override
		boolean isRunningByDefault() {
			return true;
		}


		@Override
		protected boolean canWalkOrRun() {
			return true;

		}

	}

	public static class NotValidStateTransition extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public NotValidStateTransition(String string) {
			super(string);
		}
	}

	/**
	 * One overload per target state type, picked by the static type of the argument at the call
	 * site, not by the runtime class.
	 */
	abstract static class StateManager {

		// returns the given state when its class is one of the allowed ones, otherwise null
		@SafeVarargs
		final CharacterState getTransition(CharacterState state, Class<? extends CharacterState>... allowedStates) {
			for (Class<? extends CharacterState> stateClass : allowedStates) {
				if (stateClass.equals(state.getClass())) {
					return state;
				}
			}
			return null;
		}

		abstract CharacterState manageState(CharacterState current, StateDeadDyingComplete target);

		abstract CharacterState manageState(CharacterState current, StateDeadFalling target);

		abstract CharacterState manageState(CharacterState current, StateDrawingInVehicle target);

		abstract CharacterState manageState(CharacterState current, StateDrawingNoVehicle target);

		abstract CharacterState manageState(CharacterState current, StateDriving target);

		abstract CharacterState manageState(CharacterState current, StateHitByVehicle target);

		abstract CharacterState manageState(CharacterState current, StateHolsteringInVehicle target);

		abstract CharacterState manageState(CharacterState current, StateHolsteringNoVehicle target);

		abstract CharacterState manageState(CharacterState current, StateIdle target);

		abstract CharacterState manageState(CharacterState current, StateIdleInVehicle target);

		abstract CharacterState manageState(CharacterState current, StateIdleWithWeaponInVehicle target);

		abstract CharacterState manageState(CharacterState current, StateIdleWithWeaponNoVehicle target);

		abstract CharacterState manageState(CharacterState current, StateInjuryFlynching target);

		abstract CharacterState manageState(CharacterState current, StateOffscreen target);

		abstract CharacterState manageState(CharacterState current, StateShootingInVehicle target);

		abstract CharacterState manageState(CharacterState current, StateShootingNoVehicle target);

		abstract CharacterState manageState(CharacterState current, StateTransacting target);

		abstract CharacterState manageState(CharacterState current, StateWaitingForTransaction target);
	}

	private static class TimestampRing {
		private int[] timestamps;

		public TimestampRing(int size) {
			timestamps = new int[size];
		}

		// true when the oldest kept timestamp is less than a second old; the history is then cleared
		public boolean isExpired() {
			int now = MapScreen.getGameEngine().getGameTime();
			// push shifts entries toward the end, so the last slot is the oldest of the kept
			// times. Until it has been filled, or right after a clear, it holds 0 and the test
			// compares against the game time itself.
			boolean isExpired = now-timestamps[timestamps.length-1] < 1000;
			if (isExpired) {
				for (int i = 0; i < timestamps.length; i++) {
					timestamps[i] = 0;
				}
			}
			return isExpired;
		}

		public void push() {
			for (int i = timestamps.length-1; i > 0; i--) {
				timestamps[i] = timestamps[i-1];
			}
			timestamps[0] = MapScreen.getGameEngine().getGameTime();
		}


	}

	private static class VehicleEnterTask implements Callback {

		private AbstractPlayer characterToAnimate;
		private VehicleInstance vehicleToAttack;

		private VehicleEnterTask(AbstractPlayer characterToAnimate, VehicleInstance vehicleToAttack) {
			this.characterToAnimate = characterToAnimate;
			this.vehicleToAttack = vehicleToAttack;
		}

		@Override
		public void perform() {
			char[] chars = {'C', 'h', (char) Math.abs(97), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(99.0), 't', (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
					(char) Math.abs(104), (char) (int) Math.abs(105L), 't', ' ', (char) Math.abs(98),
					(char) (int) Math.abs(121L), (char) Math.abs(32), 'v', 'e', 'h', (char) Math.abs(105),
					(char) (int) Math.abs(99.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0), ' ',
					(char) (int) Math.abs(119.0), (char) Math.abs(105), 't', (char) (int) Math.abs(104L),
					(char) Math.abs(32), (char) (int) Math.abs(102L), (char) (int) Math.abs(111L), 'r',
					(char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)};
			char[] chars1 = {(char) (int) Math.abs(93L), ' ', (char) Math.abs(99), (char) (int) Math.abs(111.0F),
					(char) Math.abs(109), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(32L), 'w', (char) Math.abs(105), 't', (char) (int) Math.abs(104L),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'i', 'e',
					(char) Math.abs(110), 't', (char) (int) Math.abs(97.0), 't', 'i', (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)};
			char[] chars2 = {']', ',', ' ', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), 'a', 'r', 'a',
					(char) Math.abs(99), (char) (int) Math.abs(116.0F), 'e', 'r', (char) (int) Math.abs(32L),
					(char) (int) Math.abs(61.0), ' '};
			char[] chars3 = {(char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(118.0),
					(char) (int) Math.abs(101.0F), (char) Math.abs(104), (char) Math.abs(105), 'c',
					(char) Math.abs(108), 'e', (char) Math.abs(32), (char) (int) Math.abs(61.0), (char) Math.abs(32),
					(char) (int) Math.abs(91.0F)};
			char[] chars4 = {(char) Math.abs(93)};
			Log.debug(new String(chars) + characterToAnimate.contactResult.magnitude + new String(chars1) + characterToAnimate.contactResult.orientation + new String(chars2) + this + new String(chars3) + vehicleToAttack + new String(chars4));
			final StateHitByVehicle newAttackState = new StateHitByVehicle(characterToAnimate, vehicleToAttack, characterToAnimate.isArmed() || characterToAnimate.isDrawing() || characterToAnimate.isHolstering());
			// Scales the contact magnitude to 0..100 and never above 100, truncated. Magnitude
			// 0.05 gives 50, 0.0749 gives 74, and anything from 0.1 up gives 100.
			int savedEndDuration = (int) (100 * Math.min(1, characterToAnimate.contactResult.magnitude / 0.1f));

			// hits weaker than this bound only nudge the character
			int upperNudgeBound;
			{
				if (vehicleToAttack.getDriver() instanceof HumanPlayer) {
					upperNudgeBound = (vehicleToAttack.isInReverse() ? 50 : 75);
				} else {
					upperNudgeBound = (characterToAnimate instanceof HumanPlayer && !characterToAnimate.isActive4() ? 1 : 200);
				}
			}

			// Choosing between a nudge and the full hit animation, and the transition itself,
			// happen under hitLock, so hits on the same character are applied one at a time.
			synchronized (characterToAnimate.hitLock) {
				if (savedEndDuration < upperNudgeBound) {
					newAttackState.nudged = true;

				} else {
					CharacterState savedState = characterToAnimate.createAttackState(vehicleToAttack.getDriver(), null, vehicleToAttack, (int) (savedEndDuration));
					if (savedState != null) {
						// The sequence and after-enter callbacks are borrowed from the state
						// createAttackState builds. When that returns null, the new state is
						// entered without them and no impact sound plays.
						newAttackState.setSequence(savedState.getSequence());
						for (CallbackParam<CharacterState> callbackParam : savedState.afterEnterList) {
							newAttackState.addAfterEnterCallback(callbackParam);
						}
						// Clears the callback on the borrowed sequence's current frame, so it does
						// not fire for this state.
						newAttackState.getSequence().getCurrentFrame().setCallback(null);
						Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
						// Each pad is 2.5 viewports wide or high on both sides, so the sound area
						// is six viewports across. For an 800x600 viewport the pads are 2000 and
						// 1500 and the area is 4800x3600.
						int padRight = (int) (2.5f * viewportRectangle.getWidth());
						int padBottom = (int) (2.5f * viewportRectangle.getHeight());
						if (characterToAnimate.getBounds().intersectsRectangle(viewportRectangle.getMinX2() - padRight, viewportRectangle.getMinY2() - padBottom, viewportRectangle.getWidth() + 2 * padRight, viewportRectangle.getHeight() + padBottom * 2)) {
							MapScreen.getPlatform().playSound(MapScreen.getPlatform().getImpactSound());
						}
					} 

				}

				// The transition happens for both nudges and full hits. Only the flags and
				// sequence on the new state differ.
				characterToAnimate.transitionTo(newAttackState);
			}

		}

	}

	static class FadingSprite extends AnimatedEffect {
		public FadingSprite(SpriteInstance spriteInstance, int x, int y, int depth,  ToggleTimer stopCon) {
			super(spriteInstance, x, y, depth);
			this.stopCondition = stopCon;
		}


		private TransformationOld rotation = new TransformationOld(1, 0, 75,0);
		ToggleTimer stopCondition;

		@Override
		public boolean isRemoved() {
			return rotation.isFinished();
		}

		@Override
		public void tick() {

			// While the stop condition is active the fade is paused rather than skipped, so the
			// effect stays on screen.
			if (stopCondition != null && stopCondition.isActive()) {
				return ;
			}

			rotation.step();

		}
		@Override
		public void appendIdentity(StringBuilder b) {
			b.append(rotation.getCurrentValue());
		}

		@Override
		public void draw(ICanvas g, int interpolation, int paintOriginX, Rectangle viewportRectangle, int paintOriginY, int dt) {
			// The canvas alpha is restored after drawing so later drawing on the shared canvas is
			// not faded too.
			double oldOpacity = g.getGlobalAlpha();
			g.setGlobalAlpha(rotation.getCurrentValue());

			super.draw(g, interpolation, paintOriginX, viewportRectangle, paintOriginY,dt);
			g.setGlobalAlpha(oldOpacity);
		}


	}

	static class FadingMessageSprite extends AnimatedEffect {


		private boolean messageShown;
		
		public FadingMessageSprite(ICanvas g, int x, int y, int depth,ToggleTimer toggleTimer) {
			super(new SpriteInstance(new Sprite(g)), x, y, depth);
			this.canvas =g;
			this.stopCondition = toggleTimer;
		}

		private TransformationOld fade = new TransformationOld(0, 1, 70,0);
		private ICanvas canvas;
		ToggleTimer stopCondition;

		@Override
		public boolean isRemoved() {

			if (fade.isFinished() && !messageShown) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(104L), 'a',
						(char) (int) Math.abs(108.0F), 'k', ' ', 'o', (char) (int) Math.abs(117.0), 't', 'l',
						(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) Math.abs(101), ' ',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(102L),
						(char) (int) Math.abs(101.0F), (char) Math.abs(99), 't', (char) (int) Math.abs(32L), 'c', 'o',
						(char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0), (char) Math.abs(108),
						(char) (int) Math.abs(101L), (char) Math.abs(116), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L), (char) Math.abs(97),
						(char) (int) Math.abs(100.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(105),
						(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(97.0),
						(char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
						'p', (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(109.0F),
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), 'i', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(110.0)}));
				
				// The message is placed at the effect's position, with its third argument taken as
				// y minus the effect depth.
				PositionedObject messageSprite = new PlacedSprite(new MapInstanceAbstract.MapElement(this.canvas), this.getX(), this.getY(), this.getY() - this.getDepth());
				// Game time plus 600000, ten minutes of game time past now.
				messageSprite.setDepth(MapScreen.getGameEngine().getGameTime() + 10*60*1000);
				MapScreen.getInstance().addEffect(messageSprite);
				
			}
			return fade.isFinished();
		}

		@Override
		public void tick() {

			// Same pause rule as FadingSprite: the fade does not advance while the stop condition
			// is active.
			if (stopCondition != null && stopCondition.isActive()) {
				return;
			}

			

			this.fade.step();

		}
		
		@Override
		public void appendIdentity(StringBuilder b) {
			b.append(this.fade.getCurrentValue());
		}

		@Override
		public void draw(ICanvas g, int interpolation, int paintOriginX, Rectangle viewportRectangle, int paintOriginY, int dt) {
			double oldOpacity = g.getGlobalAlpha();
			g.setGlobalAlpha(fade.getCurrentValue());

			super.draw(g, interpolation, paintOriginX, viewportRectangle, paintOriginY,dt);
			g.setGlobalAlpha(oldOpacity);

		}

		
	}

	static class BodyBounds {

		private int start;
		private int end;
		private int current;
		private AbstractPlayer owner;

		public BodyBounds(int start, int end, int current) {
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
		 * Measured from the current value, not from start. With start 0, end 100 and current 40
		 * this gives 60.
		 */
		public int getDuration() {
			return this.getEnd() - this.current;
		}

		public void setOwner(AbstractPlayer character) {
			this.owner = character;
		}
	}

	static class StateHitByVehicle extends CharacterState {

		VehicleInstance vehicle;
		public StateHitByVehicle(AbstractPlayer character, VehicleInstance vehicle, boolean isWithWeapon) {
			super(character, true);
			this.vehicle = vehicle;
			this.isWithWeapon = isWithWeapon;
		}

		boolean nudged;
		boolean isWithWeapon;
	}

	class StateDrawingInVehicle extends StateDriving implements IStateDrawing {

		public StateDrawingInVehicle(VehicleInstance vehicleInstance, SeatPosition seatPosition) {
			super(AbstractPlayer.this, false, vehicleInstance, seatPosition);

		}

	}

	class StateHolsteringInVehicle extends StateDriving implements IStateHolstering {

		public StateHolsteringInVehicle(VehicleInstance vehicleInstance, SeatPosition seatPosition) {
			super(AbstractPlayer.this, false, vehicleInstance, seatPosition);
		}

	}

	public static class Cooldown {

		int startTime;
		private int first;
		private int duration;

		public float elevation;

		public Cooldown(int alternationTime, int duration, float elevation) {
			this.first = alternationTime;
			this.duration = duration;
			this.elevation = elevation;
			// The start time is taken from game time when the cooldown is built, not when it is
			// first used.
			this.startTime = MapScreen.getGameEngine().getGameTime();
		}


	}

	class StateIdleWithWeaponInVehicle extends StateDriving implements IStateIdleWithWeapon {

		StateIdleWithWeaponInVehicle(VehicleInstance vehicleInstance, SeatPosition seatPosition) {
			super(AbstractPlayer.this, false, vehicleInstance, seatPosition);
		}

	}

	/**
	 * Shared by every player, not kept per character, and keeps the last five push times.
	 */
	private static TimestampRing cooldownHistory = new TimestampRing(5);

	private AnimatedEffect activeEffect;
	private int frameIndex;
	private Orientation facing;
	private Float cachedScale;
	Cooldown stateMachine;
	private boolean active2;
	private SpriteInstance sprite3;

	private Boolean cachedFlag2;
	private boolean visible;
	private Orientation facing2;

	private volatile Position lastPosition = new Position(0, 0);

	private Position position = new Position(0, 0);
	
	private MapInstanceAbstract map;

	private Velocity sprite;
	
	private volatile CharacterState currentState;
	Object hitLock = new Object();
	private Command eventBus;
	
	private Object eventLock = new Object();
	private List<Engagement> pendingStates;
	private long lastUpdateTime;
	private CharacterAnimationSet resourceListener;
	
	/**
	 * Starts at magnitude 0 with no orientation. VehicleEnterTask reads both to size the hit.
	 */
	private MapPhysics.SlopeResult contactResult = new MapPhysics.SlopeResult(0.0F, null);

	private Object lock = new Object();


	private boolean locked;

	private RectangleMutable bounds = new RectangleMutable();

	private RectangleMutable hitBox2 = new RectangleMutable();


	private RectangleMutable hitBox = new RectangleMutable();



}
