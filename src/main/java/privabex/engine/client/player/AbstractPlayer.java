package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ai.behavior.Behavior;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.eventbus.Command;
import privabex.engine.client.focus.FocusRegistry;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.PlayerNameplate;
import privabex.engine.client.sprite.SpriteAnimation;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public abstract class AbstractPlayer implements CharacterPopup.Subject, FocusRegistry.Focusable {
	private Map<String, List<MapInstanceAbstract.AreaListener>> areaListenersByKey = new HashMap<>();
	private Position cachedPosition = new Position(0, 0);
	private MapInstanceAbstract map;
	MapInstanceAbstract.MapQueryAbstract mapQuery2;
	private MapInstanceAbstract.MapQueryAbstract shootingMapQuery;
	private MapInstanceAbstract.MapQueryAbstract pathMapQuery;
	private MapInstanceAbstract.MapQueryAbstract visibilityMapQuery;
	private Velocity velocity;
	private List<Engagement> pendingStates;

	public static class CharacterTargetableAreaMapArea extends MapArea implements MapArea.ElevationProvider {
		private static final long serialVersionUID = 1L;
		private AbstractPlayer player;
		
		private CharacterTargetableAreaMapArea(final AbstractPlayer player) {
			super(player.getTargetableShape().copyAt(0, 0), null);
			this.player = player;
			// The shape is copied at the origin and gets its offset from the player's live
			// position on every query. The area follows the player without being moved.
			getShape().setOffset(
				new Shape.Offset() {							
					@Override
					public int getOffsetX() {
						return player.getX();
					}
					
					@Override
					public int getOffsetY() {
						return player.getY() + 29;
					}
				}
			);
			// Elevation is read from the player on each call, never stored.
			setDynamicElevation(
				new MapArea.DynamicElevation() {
					@Override
					public int getElevation() {
						return player.getElevation();
					}
				}
			);
		}	
		
		@Override
		public int getElevationHeight() {
			return 55;
		}

		@Override
		public MapArea.ElevationArea getSourceElevationArea() {
			return null;
		}
		
		public AbstractPlayer getPlayer() {
			return player;
		}
	}

	static class AttackRecord {
		int index;
		AbstractPlayer player;
	}
	
	private static class TransitionHolder {
		private TransitionOld transition = new TransitionOld(0.8, 0.0, 10, 0, Easing.LINEAR);
		
		private String color = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f', (char) Math.abs(102),
				(char) (int) Math.abs(102L), 'f', 'f'});
		
		public TransitionHolder() {			
		}
		
		public String getLabel() {
			return color;
		}
		
		public TransitionOld getTransition2() {
			return transition;
		}
		
	}
	
	public static class ActionData {
		private long time;
		private int count;

		public ActionData(final long time, final int count) {
			this.time = time;
			this.count = count;
		}

		public long getTime() {
			return time;
		}
	}
	
	static class BodyBounds {
		private int start;
		private int end;
		private int current;
		private AbstractPlayer owner;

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
		 * The duration counts from current, not from start. Start 0, end 10 and current 4 give 6.
		 */
		public int getDuration() {
			return getEnd() - current;
		}

		public void setOwner(final AbstractPlayer owner) {
			this.owner = owner;
		}
	}

	static class FadingSprite extends AnimatedEffect {
		private TransformationOld rotation = 
			new TransformationOld(1.0, 0.0, 75, 0);
		
		ToggleTimer stopCondition;
		
		public FadingSprite(
			final SpriteInstance sprite, 
			final int x,
			final int y,
			final int elevation,
			final ToggleTimer stopCondition
		) {
			super(sprite, x, y, elevation);
			this.stopCondition = stopCondition;
		}
		
		@Override
		public boolean isRemoved() {
			return rotation.isFinished();
		}

		@Override
		public void tick() {
			// The fade pauses while stopCondition is active, and a null condition never pauses it.
			// The sprite is removed only when the transformation finishes.
			if (stopCondition == null || !stopCondition.isActive()) {
				rotation.step();	
			}			
		}
		
		@Override
		public void appendIdentity(final StringBuilder identity) {
			identity.append(rotation.getCurrentValue());
		}
		
		@Override
		public void draw(final ICanvas canvas, final int x, final int y, final Rectangle drawing, final int scale, final int elevation) {
			// The previous global alpha is restored after drawing, so the fade does not affect
			// later draws on the same canvas.
			double opacity = canvas.getGlobalAlpha();
			
			canvas.setGlobalAlpha(rotation.getCurrentValue());
			
			super.draw(canvas, x, y, drawing, scale, elevation);
			
			canvas.setGlobalAlpha(opacity);
		}

	}

	static class CallbackSequence extends AnimationSequence {
		public CallbackSequence(final DirectionalSprites sprites, final AnimationSequence.SpriteSequenceFrame[] frames) {
			super(sprites, frames);
		}
	}

	private static class TimestampRing {
		private int[] timestamps;

		public TimestampRing(final int size) {
			timestamps = new int[size];
		}

		/**
		 * True when the oldest stored timestamp is less than a second old; the ring is cleared in that case.
		 */
		public boolean isExpired() {
			// The ring starts all zeros, so before five pushes this is true only while engine time
			// is below 1000. With pushes at 100..900, a check at 1050 sees 950 and returns true,
			// but a check at 1150 sees 1050 and returns false.
			boolean result = MapScreen.getGameEngine().getTime() - timestamps[timestamps.length - 1] < 1000;
			
			if (result) {
				for (int i=0; i < timestamps.length; i++) {
					timestamps[i] = 0;
				}
			}

			return result;
		}

		public void push() {
			// The newest time goes in slot 0 and every older one moves up, so the oldest of the
			// five drops out of the last slot.
			for (int i = timestamps.length - 1; i > 0; i--) {
				timestamps[i] = timestamps[i - 1];
			}

			this.timestamps[0] = MapScreen.getGameEngine().getTime();
		}
	}

	public static class Cooldown {
		private int first;
		private int duration;
		public float elevation;
		int startTime;
		
		public Cooldown(final int delay, final int duration, final float elevation) {
			this.first = delay;
			this.duration = duration;
			this.elevation = elevation;		
			// The start time is taken from the engine clock when the cooldown is created.
			this.startTime = MapScreen.getGameEngine().getTime();
		}
	}

	static class StateWaitingForTransaction extends CharacterState {
		Callback onTransactionStart;
		Callback onTimeout;
		long waitingForPlayerStart;
		
		public StateWaitingForTransaction(final AbstractPlayer character, final AbstractPlayer other, final Callback onTransactionStart, final Route route, final Callback onTimeout) {
			super(character, false);
			this.onTransactionStart = onTransactionStart;
			this.onTimeout = onTimeout;
		}
	}

	static class StateTransacting extends CharacterState {		
		public StateTransacting(final AbstractPlayer character, final AbstractPlayer other) {
			super(character, false);
		}
	}

	static class StateShootingNoVehicle extends CharacterState implements IStateShooting {
		/**
		 * The shot sequence and sound handling are delegated to a shared StateShootingCommon built
		 * for the given weapon type.
		 */
		volatile StateShootingCommon common;

		public StateShootingNoVehicle(final AbstractPlayer character, final WeaponType weaponType) {
			super(character, false);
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
		public void setCurrentShotSequence(final ShotSequence currentShotSequence) {
			common.currentShotSequence = currentShotSequence;
		}

		@Override
		public void startOrStopMachineGunSound(final boolean start) {
			common.startOrStopMachineGunSound(start);
		}
	}

	interface IStateIdleWithWeapon extends ICharacterState {
	
	}

	private static int instanceCounter;
	/**
	 * These limiters are static, so every player shares their five-slot history.
	 */
	private static TimestampRing shootingRateLimiter = new TimestampRing(5);
	private static TimestampRing injuryRateLimiter = new TimestampRing(5);
	private static TimestampRing soundRateLimiter = new TimestampRing(5);
	/**
	 * The cache is static and shared by all players.
	 */
	private static Map<String, SpriteSheet> spriteSheetCache = new HashMap<>();
	private long lastUpdateTime;
	private long lastMoveTime;
	private AnimatedEffect activeEffect;
	private int animationFrame;
	private AbstractPlayer linkedPlayer;
	private Orientation lastOrientation;
	private int animationTick;
	private Orientation targetOrientation;
	private ActionData lastAction;
	private boolean initialized;
	private Boolean visibleCache;
	private TransitionOld fadeTransition;
	private Float elevationOverride;
	private volatile RectangleMutable[] hitBoxes;
	private int ammo;
	private boolean selected;
	private int targetX;
	private TransitionHolder labelTransition;
	private int targetY;
	private PlayerNameplate nameplate;
	private long lastShotTime;
	Cooldown cooldown;
	private int shotsFired;
	private MapInstanceAbstract.MapQueryAbstract offscreenMapQuery;
	private int offsetX;
	private int offsetY;
	private int baseElevation;
	private long lastDamageTime;
	private CharacterAppearance appearance;
	private Task activeTask;
	private Body physicsBody;
	private PlayerMarker marker;
	private boolean removed;
	private Behavior behavior;
	private volatile CharacterState state2;
	private CharacterTargetableAreaMapArea targetableArea;
	private int zIndex;
	private SpriteInstance spriteInstance;
	private MapArea.ElevationArea currentElevationArea;
	private boolean hidden;
	private Boolean onScreenCache;
	private boolean frozen;
	private Command pendingCommand;
	private volatile Route route;
	private boolean respawning;
	private Orientation orientation;
	private long lastRespawnTime;
	private Orientation previousOrientation;
	private SpriteAnimation animation;
	private Position drawPosition = new Position(0, 0);
	private Position lastDrawPosition = new Position(0, 0);
	private RectangleMutable bounds = new RectangleMutable();
	private RectangleMutable collisionBounds = new RectangleMutable();
	private RectangleMutable drawBounds = new RectangleMutable();
	private RectangleMutable hitBounds = new RectangleMutable();
	private volatile Position position = new Position(0, 0);
	private double scale = 1.0;
	private List<Command> commands = new ArrayList<>();
	Object stateLock = new Object();
	Object routeLock = new Object();
	private Object eventLock = new Object();
	private Object effectLock = new Object();
	Object companionsLock = new Object();
	private Object spriteLock = new Object();

	private StateManager stateManager =
		new StateManager() {
			private long lastCheckTime;
			private MapInstanceAbstract.MapQueryAbstract mapQuery;
			// Gates pruneEngagements to once per 250 ms.
			Throttle throttle = new Throttle(250);
			// The factories build the idle-with-weapon state to return to once a burst ends, one
			// for on foot and one in a vehicle.
			Mapper<Void, IStateIdleWithWeapon> noVehicleFactory = new Mapper<Void, IStateIdleWithWeapon>() {
				@Override
				public IStateIdleWithWeapon perform(final Void t) {
					return new StateIdleWithWeaponNoVehicle(getCurrentState().character);
				}
			};
			Mapper<Void, IStateIdleWithWeapon> inVehicleFactory = new Mapper<Void, IStateIdleWithWeapon>() {
				@Override
				public IStateIdleWithWeapon perform(final Void t) {
					return new StateIdleWithWeaponInVehicle(getCurrentVehicle(), getCurrentSeat());
				}
			};
			private RectangleMutable vehicleBounds = new RectangleMutable();
			private RectangleMutable frameBounds = new RectangleMutable();
			private List<VehicleInstance> nearbyVehicles = new ArrayList<VehicleInstance>();
			private List<VehicleInstance> nestedVehicles = new ArrayList<VehicleInstance>();

			// Nothing happens for an empty route, so a previous nextTurn survives. Otherwise
			// nextTurn is reset and stays null when no heading change over 10 degrees is found.
			private void chooseNextTurn(final Route route, final StateDriving driving) {
				if (route.getWayPoints().isEmpty()) {
					return;
				}

				driving.nextTurn = null;
				Route.WayPoint current = new Route.WayPoint(driving.getVehicle().getCenter());
				Route.WayPoint previous = null;
				
				// The vehicle center is the starting point, and the first waypoint only advances
				// the window. As a result, nextTurn is always a waypoint and never the vehicle's
				// own position.
				for (Route.WayPoint next : route.getWayPoints()) {
					// the next turn is the first waypoint where the heading changes by more than 10 degrees
					if (current == null || previous == null
							|| !(Math.abs(GeometryUtil.angleTo(previous.getX(), previous.getY(), current.getX(),
							current.getY()) + 360.0 - (GeometryUtil.angleTo(current.getX(), current.getY(),
							next.getX(), next.getY()) + 360.0)) > 10.0)) {
						previous = current;
						current = next;
						continue;
					}

					if (Log.isEnabled() && MapScreen.getInstance().isInViewport(driving.vehicle.getBounds())) {
						Log.log(new String(new char[]{'N', (char) Math.abs(101), 'x', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) (int) Math.abs(117.0), 'r',
								'n', (char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), 't', (char) Math.abs(32), 'w',
								(char) (int) Math.abs(97L), (char) Math.abs(121), 'p', (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L),
								(char) (int) Math.abs(32.0), (char) Math.abs(91)}) + current
								+ new String(new char[]{(char) (int) Math.abs(93.0)}));
					}

					driving.nextTurn = current;
					break;
				}
			}

			private void pruneIfEngaged() {
				if (!getEngagements().isEmpty()) {
					pruneEngagements();
				}
			}

			// The list is always cleared first. Only a stationary vehicle whose driver is in
			// StateDriving adds that driver's vehicles in path, copied while holding that list's
			// lock.
			private void collectVehiclesInPath(final VehicleInstance vehicle, final List<VehicleInstance> addTo) {
				addTo.clear();
				
				if (vehicle.getSpeed() != 0) {
					return;
				}				
	
				AbstractPlayer vehicleDriver = vehicle.getDriver();
				
				if (vehicleDriver != null) {
					CharacterState state = vehicleDriver.getCurrentState();
					
					if (state instanceof StateDriving) {
						synchronized(((StateDriving)state).vehiclesInPathSynchronized) {
							addTo.addAll(((StateDriving)state).vehiclesInPathSynchronized);
						}
					}
				}
			}

			// If a state was requested, this only checks that a shot cannot follow another shot
			// before the minimal animation has finished, and it returns null. Without a request,
			// it decides whether to return to the idle-with-weapon state or fire the next shot in
			// the burst.
			private CharacterState resolveShootingState(final CharacterState newState, final IStateShooting state, final Mapper<Void, IStateIdleWithWeapon> idleWithWeaponFactory) {			
				if (newState != null) {
					if (newState instanceof IStateShooting && !state.isMinimalAnimationComplete()) {
						throw new IllegalStateException(new String(new char[]{(char) Math.abs(84), (char) Math.abs(114),
								'y', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0F),
								(char) Math.abs(111), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(104.0), 'o', (char) Math.abs(111), (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(32.0), (char) Math.abs(98), (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F), 'r', 'e',
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(114L),
								(char) Math.abs(101), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0),
								(char) Math.abs(111), (char) Math.abs(117), (char) Math.abs(115),
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
								(char) Math.abs(115), (char) Math.abs(101), 'q', 'u', (char) (int) Math.abs(101L),
								(char) (int) Math.abs(110L), 'c', 'e', (char) (int) Math.abs(32L), 'i', 's',
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F),
								'm', (char) Math.abs(112), (char) Math.abs(108), 'e', (char) (int) Math.abs(116L),
								(char) Math.abs(101)}));
					}
				} else {
					pruneEngagements();

					CharacterState current = (CharacterState) state;

					// && binds tighter than ||, so this reads as: (sequence complete, or moving
					// with the minimal animation done) and (burst fully fired or interrupted).
					if ((current.isNoSequenceOrComplete() || (getMoveTarget() != null
							|| getMoveVelocity().getX() != 0.0F || getMoveVelocity().getY() != 0.0F)
							&& state.isMinimalAnimationComplete()) && (state.getCurrentShotSequence().shotsFired
							>= getWeaponConfig().getBurstSize() || state.getCurrentShotSequence().interrupted)) {
						return (CharacterState) idleWithWeaponFactory.perform(null);
					}

					// The next shot fires only after a completed sequence, more than 100 ms of
					// wall-clock time since the last shot, within the burst size, and never for
					// RemotePlayerAbstract. If shoot returns null, this returns null and no state
					// change happens.
					if (current.isNoSequenceOrComplete()
							&& state.getCurrentShotSequence().shotsFired < getWeaponConfig().getBurstSize()
							&& !state.getCurrentShotSequence().interrupted
							&& System.currentTimeMillis() - state.getCurrentShotSequence().lastShotTime > 100L
							&& !(AbstractPlayer.this instanceof RemotePlayerAbstract)) {
						Log.log(new String(new char[]{'T', (char) Math.abs(114), (char) (int) Math.abs(105.0),
								(char) (int) Math.abs(103.0), 'g', (char) (int) Math.abs(101.0), (char) Math.abs(114),
								(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0),
								't', ' ', 's', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111.0F),
								(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(105L), 'n', (char) Math.abs(32),
								(char) (int) Math.abs(98L), (char) (int) Math.abs(117L), 'r', (char) Math.abs(115),
								(char) (int) Math.abs(116.0), ',', (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(115.0), 'e', 'q', (char) (int) Math.abs(117L),
								(char) (int) Math.abs(101L), (char) Math.abs(110), (char) Math.abs(99),
								(char) Math.abs(101), ' ', (char) (int) Math.abs(61.0), ' '})
								+ state.getCurrentShotSequence());

						IStateShooting shootingState = 
							shoot(
								state.getCurrentShotSequence().weaponType,
								state.getCurrentShotSequence()
							);

						if (shootingState != null) {
							return (CharacterState) shootingState;
						}
					}
				}

				return null;
			}

			// The throttle allows this work only once per 250 ms. An engagement with an enemy that
			// has routes is kept only while an obstruction found toward the enemy contains the
			// enemy's center. Otherwise that enemy is disengaged.
			private void pruneEngagements() {
				if (throttle.isElapsed()) {
					synchronized(companionsLock) {
						for (Iterator<Engagement> i = pendingStates.iterator(); i.hasNext(); ) {
							Engagement engagement = i.next();
							AbstractPlayer enemy = engagement.getPlayer();
							
							if (hasRoutesFor(enemy)) {					
								MapInstanceAbstract.Obstruction intersects = 
									mapQuery2.findObstruction(
										getCenterX(), 
										getCenterY(), 
										getElevation(), 
										enemy.getCenterX(), 
										enemy.getCenterY(),
										enemy.getElevation()
									);			
								
								if (intersects != null && MapInstanceAbstract.isInside(enemy.getCenterX(), enemy.getCenterY(), intersects.area)) {
									continue;
								}

								disengage(enemy);
							}
						}
					}
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateDeadDyingComplete deadDyingComplete) {
				if (state != null) {
					CharacterState transitionTo = 
						getTransition(state, StateIdle.class, StateIdleInVehicle.class);

					if (StateIdle.class.equals(state.getClass())) {
						if (((StateIdle) state).reviving) {
							return state;
						}
					} else {
						if (!StateDriving.class.equals(state.getClass())) {
							return transitionTo;
						}

						if (((StateDriving) state).reviving) {
							return state;
						}
					}
				} 

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateDeadFalling deadFalling) {			
				// A finished fall becomes dying-complete, even if another state was requested in
				// the same tick.
				if (deadFalling.isNoSequenceOrComplete()) {
					return
						new StateDeadDyingComplete(
							deadFalling.character,
							deadFalling.killedBy,
							getCurrentVehicle(),
							getCurrentSeat()
						);				
				} else if (state != null) {
					return getTransition(state, StateHitByVehicle.class);
				} else {			
					return null;
				}			
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateDrawingInVehicle drawingInVehicle) {
				if (state != null) {
					return getTransition(state, StateDeadDyingComplete.class);
				}

				// When the draw finishes with no attack record, the record is stamped with engine
				// time only if no engaged enemy is both active and not fleeing. The character then
				// becomes idle with weapon in the same vehicle and seat.
				if (drawingInVehicle.isNoSequenceOrComplete()) {
					if (AbstractPlayer.this instanceof AttackRecordHolder) {
						AttackRecordHolder holder = (AttackRecordHolder) AbstractPlayer.this;

						if (holder.getAttackRecord() == null) {
							boolean noActiveEngagement = true;

							synchronized(companionsLock) {
								for (Engagement engagement : getEngagements()) {
									if (engagement.getPlayer().isActive() && !engagement.getPlayer().isFleeing()) {
										noActiveEngagement = false;
										break;
									}
								}
							}

							if (noActiveEngagement) {
								Log.log(new String(new char[]{(char) (int) Math.abs(80L), 'l', 'a',
										(char) (int) Math.abs(121.0F), 'e', 'r', (char) Math.abs(32), 'd',
										(char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 'w', (char) Math.abs(32),
										(char) (int) Math.abs(119.0F), (char) (int) Math.abs(101L),
										(char) (int) Math.abs(97.0), (char) Math.abs(112), 'o',
										(char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(111L), 'n', ' ',
										(char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(101L), (char) (int) Math.abs(109.0),
										(char) (int) Math.abs(121.0F), (char) Math.abs(47), (char) Math.abs(101),
										(char) (int) Math.abs(110.0F), 'e', 'm', 'i', (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(105.0F),
										(char) Math.abs(110), ' ', 's', (char) Math.abs(117), (char) (int) Math.abs(114L),
										'p', 'r', 'i', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(116.0F),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(99L),
										(char) (int) Math.abs(107.0F), ' ', (char) (int) Math.abs(102.0F), 'r', 'o',
										(char) (int) Math.abs(109.0), ' ', (char) (int) Math.abs(118L),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i',
										(char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), 'd', 'i',
										(char) (int) Math.abs(110L), 'g', (char) Math.abs(32), 'a', (char) Math.abs(116),
										(char) Math.abs(116), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F),
										'k', ' ', 'b', (char) (int) Math.abs(111L), (char) (int) Math.abs(111.0),
										(char) (int) Math.abs(115.0), (char) Math.abs(116)}));
								// AttackRecord.index is filled with engine time here, and the
								// driving state compares it against the current time.
								AttackRecord recentAttack = new AttackRecord();
								recentAttack.index = PrivabexEngineCoreLoader.getEngine().getTime();
								holder.setAttackRecord(recentAttack);
							}
						}
					}

					return new StateIdleWithWeaponInVehicle(drawingInVehicle.vehicle, drawingInVehicle.seat);
				}

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateDrawingNoVehicle drawingNoVehicle) {
				if (state != null) {
					CharacterState transition =
						getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateHitByVehicle.class);

					// An injury during a draw is accepted and marked as with weapon, so recovery
					// returns to the armed idle state.
					if (state.getClass().equals(StateInjuryFlynching.class)) {
						StateInjuryFlynching injuryFlynching = (StateInjuryFlynching) state;
						injuryFlynching.isWithWeapon = true;
						return injuryFlynching;
					} else {
						return transition;
					}
				} else if (drawingNoVehicle.isNoSequenceOrComplete()) {
					return new StateIdleWithWeaponNoVehicle(drawingNoVehicle.character);
				} else {
					return null;
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateDriving driving) {
				if (state != null) {
					return getTransition(state, StateDeadDyingComplete.class, StateIdle.class, StateDrawingInVehicle.class);
				}

				if (AbstractPlayer.this instanceof AttackRecordHolder) {
					AttackRecord recentAttack = ((AttackRecordHolder) AbstractPlayer.this).getAttackRecord();

					// An attack record older than 5000 ms of engine time is cleared on the next
					// driving tick. A record stamped at 12000 is dropped on the first tick after
					// 17000.
					if (recentAttack != null && PrivabexEngineCoreLoader.getEngine().getTime() - recentAttack.index > 5000) {
						Log.log(new String(new char[]{(char) Math.abs(67), (char) Math.abs(108), (char) (int) Math.abs(101L),
								'a', (char) (int) Math.abs(114.0), 'i', 'n', (char) (int) Math.abs(103.0),
								(char) (int) Math.abs(32L), 'v', 'e', (char) (int) Math.abs(104.0F),
								(char) (int) Math.abs(105.0F), (char) Math.abs(99), (char) Math.abs(108),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(116.0),
								(char) (int) Math.abs(116L), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(107L),
								(char) Math.abs(32), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), 'o',
								(char) Math.abs(115), (char) (int) Math.abs(116.0F)}));
						((AttackRecordHolder) AbstractPlayer.this).setAttackRecord(null);
					}
				}

				if (animation != null) {
					boolean wasAnimating = getHealthBar().isVisible();
					boolean isAnimating = animation.isAnimating();

					// The health bar stays visible while the animation runs and for 300 ms after
					// it stops. The bar is handed to the display on the tick it changes from
					// visible to hidden.
					getHealthBar().setVisible(
						isAnimating || System.currentTimeMillis() - driving.healthbarLastAnimating < 300L
					);

					if (wasAnimating && !getHealthBar().isVisible()) {
						PrivabexEngineCoreLoader.getDisplay().addDrawable(getHealthBar());
					}						

					if (isAnimating) {
						driving.healthbarLastAnimating =
							System.currentTimeMillis();
					}
				}

				if (driving.driver) {
					// Controls are reset for Navigable drivers and small vehicles, so each tick
					// sets only what it decides. Large vehicles with other drivers keep the
					// previous tick's values.
					if (driving.character instanceof Navigable || !driving.vehicle.isLarge()) {
						getControls().up = 0.0F;
						getControls().down = 0.0F;
						getControls().left = 0.0F;
						getControls().right = 0.0F;
					}

					Route route = driving.getRoute();			

					if (route != null) {
						// A halted or immobile vehicle returns at once, before the offscreen check
						// at the end, so it cannot move to StateOffscreen while halted.
						if (driving.shouldHalt()) {
							return null;
						}

						if (driving.vehicle.isImmobile()) {
							return null;
						}

						if (!isDead()) {
							// The vehicle counts as in view when it intersects a box twice the
							// viewport's size around it. For example, a 1000x600 viewport at (0,0)
							// gives (-500,-300, 2000x1200).
							Rectangle visibleRectangle = MapScreen.getInstance().getViewport().getBounds();

							// the area considered for obstacle detection is twice the viewport, centered on it
							boolean inView = 
								RectangleUtil.intersects(
									visibleRectangle.getX() - visibleRectangle.getWidth() / 2,
									visibleRectangle.getY() - visibleRectangle.getHeight() / 2,
									visibleRectangle.getWidth() * 2,
									visibleRectangle.getHeight() * 2,
									getCurrentVehicle().getX(),
									getCurrentVehicle().getY(),
									getCurrentVehicle().getWidth(),
									getCurrentVehicle().getHeight()
								);

							boolean onlyBlockedByBIP;
							boolean characterBlocking;
							boolean hasHuman;
							boolean vehicleBlocking;
							boolean characterOnObstacle;
							boolean vehiclesInPath;
							int vehicleThreatProximity;

							// This labelled block ends early through break once detection has run.
							// Every other path falls through to the defaults at its end, which
							// describe a clear road. Those are no blockers, onlyBlockedByBIP true,
							// and proximity Integer.MAX_VALUE.
							obstacleDetection: {
								if (!driving.shouldSkipObstacleDetection()) {
									// Out of view, both path lists are cleared so stale blockers
									// are not reused when the vehicle comes back into view. With
									// detection skipped, the lists are left as they are.
									if (inView) {
										synchronized(driving.charactersInPathSynchronized) {
											vehicleThreatProximity = Integer.MAX_VALUE;
											characterOnObstacle = false;
											hasHuman = false;
											onlyBlockedByBIP = true;

											if (!driving.charactersInPathSynchronized.isEmpty()) {
												RectangleMutable boundingBox = new RectangleMutable();

												// Characters that are no longer in the vehicle's
												// path are removed from the shared list while it is
												// scanned, so the list only keeps current blockers.
												for (Iterator<AbstractPlayer> i = driving.charactersInPathSynchronized.iterator(); i.hasNext(); ) {
													final AbstractPlayer candidate = i.next();

													if (!candidate.isInPathOf(getCurrentVehicle())) {
														i.remove();
														continue;
													}

													// onlyBlockedByBIP stays true only while every
													// candidate is a HumanPlayer, a hostile Gangster or
													// a MultiplayerRemotePlayer. Any other candidate
													// clears it, and these three types set hasHuman
													// instead.
													if (!(candidate instanceof HumanPlayer)
															&& (!(candidate instanceof Gangster) || !((Gangster) candidate).isHostile())
															&& !(candidate instanceof MultiplayerRemotePlayer)) {
														onlyBlockedByBIP = false;
													} else {
														hasHuman = true;
													}

													boundingBox.setTo(candidate.getBounds());

													// A human player's box is grown by 50 before the
													// obstacle query, so a human near an obstacle also
													// counts as standing on one.
													if (candidate instanceof HumanPlayer) {
														boundingBox.grow(50);
													}

													if (!mapQuery2.findObstacles(boundingBox, true).isEmpty()) {
														characterOnObstacle = true;
													}

													int candidateDistance = GeometryUtil.distanceBetween(driving.getVehicle().getCenter(), candidate.getCenterPosition());

													if (candidateDistance < vehicleThreatProximity) {
														vehicleThreatProximity = candidateDistance;
													}
												}
											}
										}

										if (characterOnObstacle) {
											RectangleMutable vehicleBoundingBox = vehicleBounds;
											vehicleBoundingBox.setTo(driving.vehicle.getBounds());
											// The vehicle box grows by its width times its speed
											// percentage. For example, width 80 at 50% gives
											// grow(40), so faster vehicles look further ahead for
											// obstacles.
											vehicleBoundingBox.grow((int) (vehicleBounds.getWidth() * (driving.vehicle.getSpeedPercentage() / 100.0F * 1.0F)));
											vehicleBlocking = !mapQuery2.findObstacles(vehicleBounds, true).isEmpty();
										} else {
											vehicleBlocking = false;
										}

										characterBlocking = !driving.charactersInPathSynchronized.isEmpty();

										synchronized(driving.vehiclesInPathSynchronized) {
											for (Iterator<VehicleInstance> i = driving.vehiclesInPathSynchronized.iterator(); i.hasNext(); ) {
												VehicleInstance potentialVehicleBlocker = i.next();

												// Only vehicles that intersect this vehicle's
												// lookahead shape, in their current orientation,
												// stay in the list and count toward the
												// nearest-threat distance. The rest are removed.
												if (getCurrentVehicle().getLookaheadShape() != null && getCurrentVehicle().getLookaheadShape()
														.intersects(((MapArea) potentialVehicleBlocker.getAreasByOrientation().get(potentialVehicleBlocker.getOrientation())).getShape())) {
													int blockerDistance = GeometryUtil.distanceBetween(driving.getVehicle().getCenter(), potentialVehicleBlocker.getCenter());

													if (blockerDistance < vehicleThreatProximity) {
														vehicleThreatProximity = blockerDistance;
													}

													continue;
												}

												i.remove();
											}

											vehiclesInPath = !driving.vehiclesInPathSynchronized.isEmpty();
											break obstacleDetection;
										}
									}

									synchronized(driving.charactersInPathSynchronized) {
										driving.charactersInPathSynchronized.clear();

										synchronized(driving.vehiclesInPathSynchronized) {
											driving.vehiclesInPathSynchronized.clear();
										}
									}
								}

								vehicleThreatProximity = Integer.MAX_VALUE;
								characterOnObstacle = false;
								vehicleBlocking = false;
								vehiclesInPath = false;
								characterBlocking = false;
								hasHuman = false;
								onlyBlockedByBIP = true;
							}

							if (!route.getWayPoints().isEmpty()) {
								// The yield threshold is maxSpeed * mass * 0.15. For example,
								// maxSpeed 20 and mass 2 give 6. It is separate from
								// driving.cruisingSpeed, which is used for acceleration.
								double cruisingSpeed = 
									getCurrentVehicle().getSpecs().maxSpeed * getCurrentVehicle().getSpecs().mass * 0.15;

								// Yielding needs obstacle detection and yielding to be enabled.
								// Then either a vehicle is in the path, or characters are in the
								// path and three things hold. First, some character is on an
								// obstacle, or not every blocker is a human, hostile gangster or
								// multiplayer remote player. Second, a character standing on an
								// obstacle only counts if the grown vehicle box also hits one.
								// Third, the vehicle is itself blocked or is faster than cruising
								// speed.
								if (!driving.shouldSkipObstacleDetection() && 
									!driving.shouldNotYield() && 
									(vehiclesInPath || 
										characterBlocking && 
										(characterOnObstacle || !onlyBlockedByBIP) &&
										(!characterOnObstacle || vehicleBlocking) && 
										(vehicleBlocking || getCurrentVehicle().getSpeed() > cruisingSpeed)
									)
								) {
									getControls().up = 0.0F;

									// Braking happens only between 0.2 and twice the yield
									// threshold, and never while reversing. A nearest blocker at
									// 200 gives a 50% chance of braking per tick. At 400 or more,
									// or with no measured blocker (Integer.MAX_VALUE), it always
									// brakes.
									if (getCurrentVehicle().getSpeed() > 0.2 && getCurrentVehicle().getSpeed() < cruisingSpeed * 2.0 && !getCurrentVehicle().isReversing()) {
										// brake with a probability that grows with the distance to the closest blocker
										getControls().down = Math.random() < vehicleThreatProximity / 400.0 ? 1.0F : 0.0F;
									}

									driving.onHalt(hasHuman && getCurrentVehicle().getSpeed() < 1.0F, inView);
								} else {
									float speed = 
										driving.shouldNotLimitForwardSpeed() ? 
											getCurrentVehicle().getSpecs().maxSpeed : driving.cruisingSpeed;
									// Parking caps the target speed at a third of
									// driving.cruisingSpeed, even when forward speed is otherwise
									// unlimited. For example, a cruising speed of 9 gives 3.
									float limitedSpeed = isParking() ? driving.cruisingSpeed / 3.0F : speed;

									// Throttle is all or nothing: full up below the limit and none
									// at or above it, so speed hovers around the limit.
									getControls().up = getCurrentVehicle().getSpeed() < limitedSpeed ? 1.0F : 0.0F;
								}				

								Route.WayPoint nextWayPoint = 
									route.getWayPoints().get(0);

								if (driving.nextTurn == null) {
									chooseNextTurn(route, driving);
								}

								int characterX, characterY;

								// Intermediate waypoints are aimed at from the vehicle's front
								// offset, while the first and last are measured from its center.
								// This makes reaching a middle waypoint depend on where the front
								// of the vehicle is.
								if (!nextWayPoint.equals(route.getFirstWayPoint()) && !nextWayPoint.equals(route.getLastWayPoint())) {
									Position offset = getCurrentVehicle().getFrontOffset();
									characterX = getCurrentVehicle().getX() + offset.getX();
									characterY = getCurrentVehicle().getY() + offset.getY();
								} else {
									characterX = getCurrentVehicle().getCenterX();
									characterY = getCurrentVehicle().getCenterY();
								}

								int dx = nextWayPoint.getX() - characterX;
								int dxAbs = Math.abs(dx);

								int dy = nextWayPoint.getY() - characterY;
								int dyAbs = Math.abs(dy);							

								// Reaching a waypoint uses a square, not a circle. dx = 24 with dy
								// = -24 counts as reached, but dx = 25 does not.
								boolean reachedWayPoint = dxAbs < 25 && dyAbs < 25;

								// Corner cutting applies only to a HumanPlayer in a small vehicle
								// within 150 on both axes, with at least three waypoints left. If
								// the next three share an x or a y, further waypoints on that line
								// are absorbed. If the vehicle already faces from the next
								// waypoint toward the farthest absorbed one, the next waypoint is
								// treated as reached.
								if (
									!reachedWayPoint && 
									dxAbs < 150 && 
									dyAbs < 150 &&
									(AbstractPlayer.this instanceof HumanPlayer) && !driving.vehicle.isLarge() &&
									route.getWayPoints().size() > 2
								) {
									Route.WayPoint nextNextWayPoint = route.getWayPoints().get(1);
									Route.WayPoint nextNextNextWayPoint = route.getWayPoints().get(2);

									boolean moveVerticallyFirst = 
										nextWayPoint.getX() == nextNextWayPoint.getX() && 
										nextNextWayPoint.getX() == nextNextNextWayPoint.getX();

									boolean moveHorizontallyFirst = 
										nextWayPoint.getY() == nextNextWayPoint.getY() && 
										nextNextWayPoint.getY() == nextNextNextWayPoint.getY();

									if (moveVerticallyFirst || moveHorizontallyFirst) {
										for (int i=3; i < route.getWayPoints().size(); i++) {
											Route.WayPoint nextNExtNext = route.getWayPoints().get(i);

											if ((!moveVerticallyFirst || nextNExtNext.getX() != nextNextNextWayPoint.getX())
													&& (!moveHorizontallyFirst || nextNExtNext.getY() != nextNextNextWayPoint.getY())) {
												break;
											}

											nextNextNextWayPoint = nextNExtNext;
										}

										Orientation nextNextNextDirection = 
											Orientation.fromDirection(
												nextWayPoint.getX(),
												nextWayPoint.getY(),
												nextNextNextWayPoint.getX(),
												nextNextNextWayPoint.getY(),
												null
											);

										if (getCurrentVehicle().getOrientation().equals(nextNextNextDirection)) {
											Log.log(new String(new char[]{(char) (int) Math.abs(86L),
													(char) (int) Math.abs(101.0), 'h', 'i', (char) (int) Math.abs(99.0),
													(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F),
													(char) Math.abs(32), 'c', (char) (int) Math.abs(108.0F), 'o',
													(char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0),
													(char) (int) Math.abs(32.0F), (char) Math.abs(116),
													(char) (int) Math.abs(111.0), (char) Math.abs(32), 'w',
													(char) (int) Math.abs(97L), 'y', 'p', (char) (int) Math.abs(111L), 'i',
													(char) (int) Math.abs(110.0F), 't', ' ', 'a',
													(char) (int) Math.abs(110L), (char) (int) Math.abs(100.0),
													(char) Math.abs(32), 'p', 'o', (char) (int) Math.abs(105.0),
													(char) Math.abs(110), (char) Math.abs(116), 'e',
													(char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F),
													(char) (int) Math.abs(105L), 'n', (char) Math.abs(32),
													(char) (int) Math.abs(114L), 'i', (char) (int) Math.abs(103.0),
													(char) (int) Math.abs(104.0), 't', ' ', (char) (int) Math.abs(100.0F),
													'i', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'c',
													(char) (int) Math.abs(116L), (char) Math.abs(105), 'o', 'n',
													(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
													(char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0),
													(char) (int) Math.abs(114.0F), (char) (int) Math.abs(107.0F),
													(char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), 's',
													(char) Math.abs(32), (char) (int) Math.abs(114.0F),
													(char) Math.abs(101), (char) (int) Math.abs(97L),
													(char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0),
													(char) (int) Math.abs(101L), (char) Math.abs(100)}));
											reachedWayPoint = true;
										}
									}
								}						

								// The tolerance is 25 while parking, 350 for the route's first
								// waypoint, 100 for large vehicles and 50 otherwise. Parking is
								// checked first, so it overrides the others.
								int overshootTolerance;

								if (isParking()) {
									overshootTolerance = 25;
								} else if (nextWayPoint.equals(route.getFirstWayPoint())) {
									overshootTolerance = 350;
								} else if (driving.vehicle.isLarge()) {
									overshootTolerance = 100;
								} else {
									overshootTolerance = 50;
								}

								boolean overshotWayPoint;

								// The overshoot test runs only once the waypoint lies outside
								// overshootTolerance on some axis. Outside parking it runs only
								// when the throttle has elapsed. While parking it runs every tick.
								// With the 50 tolerance, dx = -60 and dy = 10 qualifies, while dx
								// = 40 and dy = 40 does not.
								if (
									!reachedWayPoint && 
									(
										dxAbs > overshootTolerance || 
										dyAbs > overshootTolerance
									) &&
									(
										driving.throttleAutoRouteCheckOvershotWaypoint.isElapsed() || isParking()
									)						
								) {
									boolean isMovingTowardsWayPoint;

									if (isParking()) {
										Position lastWayPoint = driving.getRoute().getWayPoints().get(driving.getRoute().getWayPoints().size() - 1).getPosition();

										// While parking, the flag is set when the heading differs
										// by more than 45 degrees from the angle that angleBetween
										// returns for the last waypoint and the vehicle center.
										isMovingTowardsWayPoint = GeometryUtil.angleDifference(getCurrentVehicle().getHeadingDegrees(),
												GeometryUtil.angleBetween(lastWayPoint, getCurrentVehicle().getCenter())) > 45.0;
									} else {
										// Despite its name, this is true when the velocity on some
										// axis exceeds 5 away from the waypoint. For example, dx <
										// 0 puts the waypoint to the left, and an x velocity above
										// 5 means the vehicle is moving right.
										isMovingTowardsWayPoint =
											(dx < 0 && velocity.getX() > 5.0F) ||
											(dx > 0 && velocity.getX() < -5.0F) ||
											(dy < 0 && velocity.getY() > 5.0F) ||
											(dy > 0 && velocity.getY() < -5.0F);
									}

									if (isMovingTowardsWayPoint) {
										int direction = -1;

										// If the waypoint is 200 or more away on some axis, it is
										// skipped only when the heading is within 45 degrees of
										// the route's onward direction. If it is closer than 200
										// on both axes, moving away from it is enough to skip it.
										if (dxAbs >= 200 || dyAbs >= 200) {
											if (route.getWayPoints().size() == 1) {
												if (route.getFinalDirection() != null) {
													direction = route.getFinalDirection();
													overshotWayPoint = false;
												} else if (dxAbs < 200 && dyAbs < 200) {
													overshotWayPoint = true;
												} else {
													overshotWayPoint = false;
												}
											} else {
												// The onward direction is the angle between the
												// second and first remaining waypoints. It is cast
												// to int, so with a negative angle direction stays
												// below zero and the 45 degree test below is
												// skipped.
												direction = (int) GeometryUtil.angleBetween(route.getWayPoints().get(1).getPosition(), nextWayPoint.getPosition());
												overshotWayPoint = false;
											}
										} else {
											overshotWayPoint = true;
										}

										// direction stays -1 when no onward or final direction
										// applies, so this heading test only runs once one has
										// been found.
										if (direction >= 0 && GeometryUtil.angleDifference((int) driving.vehicle.getHeadingDegrees(), direction) < 45.0) {
											overshotWayPoint = true;
										}
									} else {
										overshotWayPoint = false;
									}
								} else {
									overshotWayPoint = false;
								}

								// The reached waypoint is removed first. The next turn is
								// re-chosen if it was this waypoint or is no longer on the route.
								// An empty route then runs onComplete and returns, which skips the
								// offscreen check for this tick.
								if (reachedWayPoint || overshotWayPoint) {							
									route.getWayPoints().remove(0);

									if (nextWayPoint.equals(driving.nextTurn) || (driving.nextTurn != null && !route.getWayPoints().contains(driving.nextTurn))) {
										chooseNextTurn(route, driving);
									}

									driving.onWaypointReached();											

									if (route.getWayPoints().isEmpty())  {
										Log.log(new String(new char[]{(char) (int) Math.abs(86L), 'e',
												(char) (int) Math.abs(104.0), 'i', 'c', (char) (int) Math.abs(108.0),
												(char) (int) Math.abs(101L), ' ', 'r', (char) (int) Math.abs(111.0F),
												(char) (int) Math.abs(117L), 't', 'e', ' ', (char) (int) Math.abs(99.0F),
												'o', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0),
												(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
												(char) Math.abs(116), (char) (int) Math.abs(101.0),
												(char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F), '(',
												(char) Math.abs(99), (char) (int) Math.abs(117L), (char) Math.abs(114), 'r',
												(char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 't', ' ', 'c',
												(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), 't', 'r', 'o',
												(char) Math.abs(108), (char) (int) Math.abs(115.0F), ' ',
												(char) (int) Math.abs(61L), ' '}) + getControls()
												+ new String(new char[]{(char) (int) Math.abs(41L)}));

										if (route.getOnComplete() != null) {
											route.getOnComplete().perform();								
										}

										return null;
									}

									nextWayPoint = route.getWayPoints().get(0);		
								} 							

								// The body angle is converted to a 0-360 heading shifted by 90
								// degrees. An angle of pi gives 90, and -pi/2 gives -180, which
								// wraps to 180.
								double heading = Math.toDegrees(getCurrentVehicle().getAngle()) - 90.0;

								while (heading < 0.0) {
									heading += 360.0;
								}

								heading %= 360.0;

								double directionToWayPoint = 
									GeometryUtil.angleTo(getCurrentVehicle().getCenterX(), getCurrentVehicle().getCenterY(), nextWayPoint.getX(), nextWayPoint.getY());									

								// minOffset is the smallest of the three differences, so headings
								// on either side of 0 and 360 compare correctly. Heading 350
								// against direction 10 gives 20.
								double minOffset = Math.min(
									Math.min(Math.abs(heading - directionToWayPoint), Math.abs(heading + 360.0 - directionToWayPoint)),
									Math.abs(heading - (360.0 + directionToWayPoint))
								);

								boolean steering;

								// The dead band is 25 degrees when forward speed is unlimited and
								// 1 degree otherwise, so unlimited vehicles correct their course
								// less often.
								if (minOffset > (driving.shouldNotLimitForwardSpeed() ? 25 : 1)) {
									double offset = directionToWayPoint - heading;

									// Steer right when the waypoint lies 0-180 degrees clockwise,
									// or when the raw difference wraps below -180. Heading 350
									// with direction 10 gives -340, so the vehicle turns right.
									if ((offset > 0.0 && offset < 180.0) || offset < -180.0) {
										getControls().left = 0.0F;
										getControls().right = 1.0F;
									} else {
										getControls().left = 1.0F;
										getControls().right = 0.0F;
									}

									if (minOffset > 10.0 && !driving.shouldNotLimitForwardSpeed()) {
										// Steering strength is 75% distance, using min(1, 150/d),
										// and 25% angle, using minOffset/180, scaled by the
										// steering factor. For d = 300, minOffset = 90 and factor
										// 100 this gives 0.375 + 0.125 = 0.5. Values of 0.1 or
										// less are not applied, but steering still counts as true.
										float throttle = 
											(Math.min(1.0F, 150.0F / GeometryUtil.distance(getCurrentVehicle().getCenterX(), getCurrentVehicle().getCenterY(), nextWayPoint.getX(), nextWayPoint.getY())) * 0.75F
												+ Math.min(1.0F, (float) minOffset / 180.0F) * 0.25F)
											* (getCurrentVehicle().getSteeringFactor() / 100.0F);

										if (throttle > 0.1) {
											getCurrentVehicle().steer(getControls().left > 0.0F, throttle);
										}

										steering = true;
									} else {
										steering = false;
									}
								} else {
									steering = false;
								}

								int distanceToTurn = Integer.MAX_VALUE;
								boolean reversing;

								// Distance to the next turn is only measured when not steering. On
								// an ambush route heading for its last waypoint, it is ignored so
								// the approach keeps its throttle.
								if (!steering) {
									reversing = route instanceof Gangster.AmbushRoute && nextWayPoint.equals(route.getLastWayPoint());
									distanceToTurn = driving.nextTurn != null
										? GeometryUtil.distance(getCurrentVehicle().getCenterX(), getCurrentVehicle().getCenterY(), driving.nextTurn.getX(), driving.nextTurn.getY())
										: Integer.MAX_VALUE;
								} else {
									reversing = false;
								}

								// Above an eighth of max speed, throttle is released while
								// steering, within 150 of the next turn or more than 25 degrees
								// off course. Above half max speed, down is also forced to 0.
								if (
									(steering || distanceToTurn < 150 && !reversing || minOffset > 25.0) && 
									getCurrentVehicle().getSpeed() > getCurrentVehicle().getSpecs().maxSpeed / 8.0F
								) {
									getControls().up = 0.0F;

									if (getCurrentVehicle().getSpeed() > getCurrentVehicle().getSpecs().maxSpeed * 0.5F) {
										getControls().down = 0.0F;
									}
								}
							}
						}
					}
				}

				if (driving.character.isOffscreen()) {
					return new StateOffscreen(driving.character);
				}

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateHitByVehicle hitByVehicle) {
				if (state != null) {
					return getTransition(state, StateHitByVehicle.class, StateDeadFalling.class);
				}

				// Below 0.1 the body is stopped outright, and both body and move velocity are
				// zeroed. A living character then stands up at once. A dead one waits for the
				// sequence to finish and is credited to the vehicle's driver.
				float vSpeed = physicsBody.getLinearVelocity().length();

				if (vSpeed < 0.1F) {
					synchronized (WorkerProxyRef.proxyClass) {
						physicsBody.setLinearVelocity(new Vec2(0.0F, 0.0F));
					}

					getMoveVelocity().setX(0.0F);
					getMoveVelocity().setY(0.0F);

					if (!isDead()) {
						if (hitByVehicle.isWithWeapon) {
							return new StateIdleWithWeaponNoVehicle(hitByVehicle.character);
						}

						return new StateIdle(hitByVehicle.character);
					}

					if (hitByVehicle.isNoSequenceOrComplete()) {
						VehicleInstance vehicle = getCurrentVehicle();

						return 
							new StateDeadDyingComplete(
								hitByVehicle.character, 
								hitByVehicle.vehicle.getDriver(), 
								vehicle,
								vehicle != null ? getCurrentSeat() : null
							);
					}
				}

				// && binds tighter than ||, so this applies to un-nudged hits by a HumanPlayer's
				// vehicle, or to any hit at health 0 or below. The stagger chance per tick is
				// speed / 10: speed 4 gives 40%, and 10 or more always staggers. Speeds of 1 or
				// less never stagger.
				if (hitByVehicle.vehicle.getDriver() instanceof HumanPlayer && !hitByVehicle.nudged || getHealth() <= 0) {
					float chance = physicsBody.getLinearVelocity().length() / 10.0F;

					if (physicsBody.getLinearVelocity().length() > 1.0F && Math.random() < chance) {
						stagger();
					}
				}

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateHolsteringInVehicle holsteringInVehicle) {
				if (state != null) {
					return getTransition(state, StateDeadFalling.class);
				} else if (holsteringInVehicle.isNoSequenceOrComplete()) {
					// Holstering in a vehicle ends in the same vehicle and seat, without a weapon.
					return new StateIdleInVehicle(AbstractPlayer.this, false, holsteringInVehicle.vehicle, holsteringInVehicle.seat);
				}

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateHolsteringNoVehicle holsteringNoVehicle) {
				if (state != null) {
					CharacterState transition =
						getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateHitByVehicle.class);

					// An injury during holstering recovers to the unarmed idle state.
					if (state.getClass().equals(StateInjuryFlynching.class)) {
						StateInjuryFlynching injuryFlynching = (StateInjuryFlynching) state;
						injuryFlynching.isWithWeapon = false;
						return injuryFlynching;
					} else {
						return transition;
					}
				} else if (holsteringNoVehicle.isNoSequenceOrComplete()) {
					return new StateIdle(holsteringNoVehicle.character);
				} else {
					return null;
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateIdle idle) {
				// A task that can no longer be assigned to this character is dropped before any
				// transition is considered.
				if (activeTask != null && !activeTask.canAssign(AbstractPlayer.this)) {
					activeTask = null;
				}		

				if (state != null) {
					return 
						getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateDrawingNoVehicle.class, StateWaitingForTransaction.class, StateTransacting.class, StateHitByVehicle.class, StateIdleInVehicle.class);
				}

				// Health is checked again inside eventLock. If two threads see negative health,
				// only the first to get the lock calls die. Exactly 0 health does not trigger
				// this.
				if (getHealth() < 0) {			
					if (state2 == null || !isDeadState(state2)) {
						synchronized (eventLock) {
							if (getHealth() < 0 && (state2 == null || !isDeadState(state2))) {
								MapScreen.reportError(new RuntimeException(new String(new char[]{'K',
										(char) (int) Math.abs(105.0), 'l', (char) Math.abs(108), 'i', (char) Math.abs(110),
										(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) Math.abs(99), 'h',
										(char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(99.0), 't', (char) (int) Math.abs(101.0),
										(char) Math.abs(114), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0),
										(char) Math.abs(32), 's', (char) Math.abs(116), (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(100L),
										(char) Math.abs(108), 'e', (char) Math.abs(32), 'b', (char) Math.abs(101), 'c',
										(char) (int) Math.abs(97.0F), 'u', (char) Math.abs(115),
										(char) (int) Math.abs(101L), ' ', 'h', (char) Math.abs(101), (char) Math.abs(97),
										'l', (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(32), 'i', 's',
										(char) (int) Math.abs(32.0), 'l', 'e', (char) (int) Math.abs(115.0F),
										(char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(116.0F),
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(110.0F), (char) Math.abs(32), (char) (int) Math.abs(122L),
										'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0),
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + AbstractPlayer.this
										+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44.0),
										(char) (int) Math.abs(32L), 'k', 'i', 'l', (char) Math.abs(108),
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), (char) Math.abs(121),
										(char) Math.abs(32), '=', ' '}) + String.valueOf(linkedPlayer)
										+ new String(new char[]{(char) (int) Math.abs(44.0F), ' ',
										(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(106.0F), (char) Math.abs(117), (char) (int) Math.abs(114.0F),
										'e', 'd', (char) (int) Math.abs(78.0F), (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(119L), 'S', (char) (int) Math.abs(116L), (char) Math.abs(97),
										(char) (int) Math.abs(116.0), 'e', ' ', (char) (int) Math.abs(61L),
										(char) (int) Math.abs(32L)}) + String.valueOf(state2)));

								return die(
									null,
									WeaponType.GUN,
									0
								);
							}
						}					
					}
				} else if (getCharacterData().getEnteringVehicle() != null) {
					Log.log(new String(new char[]{'C', 'h', (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(97.0), (char) Math.abs(99), 't', (char) (int) Math.abs(101.0F),
							(char) Math.abs(114), ' ', (char) (int) Math.abs(101.0), (char) Math.abs(110),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), 'r', (char) Math.abs(105), 'n',
							(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(99),
							(char) Math.abs(108), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'f',
							(char) Math.abs(114), (char) (int) Math.abs(111.0), 'm', ' ', 'i',
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(32.0), (char) Math.abs(115), (char) (int) Math.abs(116L),
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(98L), 'e', 'c', (char) (int) Math.abs(97.0), 'u',
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), ' ', 't',
							(char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(115L), (char) Math.abs(32),
							(char) Math.abs(105), (char) Math.abs(115), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), (char) Math.abs(100), 'i',
							(char) Math.abs(99), 'a', (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(100L), ' ',
							'o', 'n', (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'h',
							(char) (int) Math.abs(101L), ' ', (char) Math.abs(101), (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(116.0), (char) Math.abs(105), 't', 'y', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(91.0F)}) + AbstractPlayer.this
							+ new String(new char[]{(char) (int) Math.abs(93.0)}));

					VehicleInstance vehicleToEnter = mapQuery2.findVehicleById(getCharacterData().getEnteringVehicle().getVehicleId());

					if (vehicleToEnter != null) {
						try {
							StateIdleInVehicle idleInVehicle;

							// FRONT_LEFT enters as driver and every other seat as passenger.
							if (getCharacterData().getEnteringSeat().equals(SeatPosition.FRONT_LEFT)) {
								idleInVehicle = enterVehicleAsDriver(vehicleToEnter, true);
							} else {
								idleInVehicle = enterVehicleAsPassenger(vehicleToEnter, getCharacterData().getEnteringSeat());
							}

							return idleInVehicle;
						} catch (Exception e) {
							PrivabexEngineCoreLoader.reportException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(70.0F),
									'a', (char) Math.abs(105), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
									(char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
									(char) (int) Math.abs(100L), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(97L), (char) Math.abs(114), 'a',
									'c', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
									'o', ' ', 'c', (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(114L),
									(char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), ' ',
									(char) (int) Math.abs(68L), 'T', (char) (int) Math.abs(79L),
									(char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(116.0F),
									(char) (int) Math.abs(97L), (char) Math.abs(116), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0F),
									(char) (int) Math.abs(116.0), 'i', 'n', (char) Math.abs(103), (char) Math.abs(32),
									(char) (int) Math.abs(99L), (char) Math.abs(104), 'a', (char) (int) Math.abs(114.0),
									'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
									(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
									(char) Math.abs(117), 'r', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(110L), (char) Math.abs(116), (char) (int) Math.abs(32.0), 'v',
									(char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(99L), 'l', 'e', ' ', (char) (int) Math.abs(116.0F),
									(char) (int) Math.abs(111.0F), ' ', (char) Math.abs(110), 'u', (char) Math.abs(108),
									(char) (int) Math.abs(108.0F)}), e));

							// On failure, the character is removed from the vehicle as driver or
							// passenger. The entering vehicle and seat are cleared only when
							// neither applies, so in the other cases they remain for the next idle
							// tick.
							if (AbstractPlayer.this.equals(vehicleToEnter.getDriver())) {
								vehicleToEnter.setDriver(null);
							} else if (vehicleToEnter.hasPassenger(AbstractPlayer.this)) {
								vehicleToEnter.removePassenger(AbstractPlayer.this);
							} else {
								getCharacterData().setEnteringVehicle(null);
								getCharacterData().setEnteringSeat(null);
							}
						}
					} else if (!(AbstractPlayer.this instanceof RemotePlayerAbstract)) {
						throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67L), 'h',
								(char) (int) Math.abs(97.0F), 'r', (char) Math.abs(97), (char) Math.abs(99),
								(char) (int) Math.abs(116L), 'e', 'r', (char) (int) Math.abs(39.0F), 's',
								(char) (int) Math.abs(32L), (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
								(char) Math.abs(116), ' ', (char) Math.abs(118), (char) Math.abs(101), 'h',
								(char) (int) Math.abs(105L), (char) (int) Math.abs(99.0F), 'l', 'e', ' ',
								(char) (int) Math.abs(119L), 'a', (char) Math.abs(115), (char) (int) Math.abs(32L), 'n',
								(char) Math.abs(111), (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'f', 'o', 'u',
								(char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(32.0), (char) Math.abs(91)})
								+ AbstractPlayer.this + new String(new char[]{(char) Math.abs(93)}));
					}
				}

				if (idle.character.isOffscreen()) {
					return new StateOffscreen(idle.character);
				} else {
					return null;
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateIdleInVehicle idleInVehicle) {
				// This override accepts no requested state and never changes state.
				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateIdleWithWeaponInVehicle idleWithWeaponInVehicle) {
				if (state != null) {
					return
						getTransition(state, StateDeadFalling.class, StateHolsteringInVehicle.class, StateShootingInVehicle.class);
				} else {
					pruneIfEngaged();			
					return null;
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateIdleWithWeaponNoVehicle idleWithWeaponNoVehicle) {
				if (activeTask != null && !activeTask.canAssign(AbstractPlayer.this)) {
					activeTask = null;
				}

				if (state != null) {
					return
						getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateHolsteringNoVehicle.class, StateShootingNoVehicle.class, StateHitByVehicle.class);
				} else {
					pruneIfEngaged();			
					return null;
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateInjuryFlynching injuryFlynching) {
				if (state != null) {
					CharacterState transition =
						getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateDrawingNoVehicle.class, StateShootingNoVehicle.class, StateHitByVehicle.class);

					// A requested draw or shot is accepted only after the injury's minimal
					// animation. Until then the request is dropped and the code below runs
					// instead. An accepted shot keeps the interrupted shot sequence, and the
					// machine gun sound is stopped.
					if (state.getClass().equals(StateDrawingNoVehicle.class)) {
						if (injuryFlynching.isMinimalAnimationComplete()) {
							return state;
						}
					} else if (state.getClass().equals(StateShootingNoVehicle.class)) {
						if (injuryFlynching.isMinimalAnimationComplete()) {
							if (injuryFlynching.currentShotSequence != null) {
								Log.log(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(115L), 'u', (char) (int) Math.abs(109L), (char) Math.abs(105),
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
										(char) (int) Math.abs(32.0F), 's', (char) Math.abs(104), 'o',
										(char) (int) Math.abs(111.0), (char) Math.abs(116), (char) (int) Math.abs(105.0),
										'n', 'g', (char) (int) Math.abs(32.0F), 'b', (char) (int) Math.abs(117.0F), 'r',
										(char) (int) Math.abs(115.0), (char) (int) Math.abs(116L),
										(char) (int) Math.abs(32.0F), 'a', (char) Math.abs(102),
										(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(105L),
										(char) (int) Math.abs(110.0), (char) (int) Math.abs(106.0F),
										(char) (int) Math.abs(117L), 'r', 'y', (char) Math.abs(44),
										(char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(113.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(101),
										'n', (char) (int) Math.abs(99.0F), 'e', (char) Math.abs(32),
										(char) (int) Math.abs(61.0F), ' '}) + injuryFlynching.currentShotSequence);

								StateShootingNoVehicle shootingState = (StateShootingNoVehicle)state;
								shootingState.setCurrentShotSequence(injuryFlynching.currentShotSequence);
								shootingState.startOrStopMachineGunSound(false);
							}

							return state;
						}
					} else {
						// Any other requested injury state takes over the pending shot sequence,
						// so a second injury does not lose the burst.
						if (state.getClass().equals(StateInjuryFlynching.class) && injuryFlynching.currentShotSequence != null) {
							((StateInjuryFlynching)state).currentShotSequence = injuryFlynching.currentShotSequence;
						}

						return transition;
					}
				}

				// A finished injury with a pending burst goes straight back to shooting. If shoot
				// returns null, the result is null and no state change happens.
				if (injuryFlynching.isNoSequenceOrComplete() && injuryFlynching.currentShotSequence != null) {
					return (CharacterState) shoot(injuryFlynching.currentShotSequence.weaponType, injuryFlynching.currentShotSequence);
				}

				// While the injury animation runs, the state is kept if the character stands still
				// or the minimal animation is not done. The burst resumes early only once the
				// minimal animation has finished. A character that is moving after the minimal
				// animation, or whose sequence has finished, returns to idle.
				if (!injuryFlynching.isNoSequenceOrComplete() && (getMoveTarget() == null
						&& getMoveVelocity().getX() == 0.0F && getMoveVelocity().getY() == 0.0F
						|| !injuryFlynching.isMinimalAnimationComplete())) {
					if (injuryFlynching.isMinimalAnimationComplete() && injuryFlynching.currentShotSequence != null) {
						Log.log(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(117.0),
								(char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), 'n', 'g',
								(char) (int) Math.abs(32L), (char) Math.abs(98), 'u', (char) (int) Math.abs(114L),
								(char) Math.abs(115), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), 'a', 'f',
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), 'r',
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(110), 'j', 'u',
								'r', (char) Math.abs(121), ' ', (char) (int) Math.abs(97.0), 'n',
								(char) (int) Math.abs(105.0), 'm', (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(116.0F), (char) (int) Math.abs(105L), (char) Math.abs(111),
								(char) (int) Math.abs(110.0F)}));

						IStateShooting shootingState = 
							shoot(
								injuryFlynching.currentShotSequence.weaponType,
								injuryFlynching.currentShotSequence
							);

						if (shootingState != null) {
							return (CharacterState)shootingState;
						}
					}

					return null;
				}

				if (injuryFlynching.isWithWeapon) {
					return new StateIdleWithWeaponNoVehicle(injuryFlynching.character);
				} else {
					return new StateIdle(injuryFlynching.character);
				}
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateOffscreen offscreen) {
				long time = PrivabexEngineCoreLoader.getDisplay().getTimeMillis();

				// Offscreen updates are limited to one per updateIntervalMS of display time.
				// lastCheckTime belongs to this manager, so every offscreen tick of this player
				// shares it.
				if (time - lastCheckTime < offscreen.updateIntervalMS) {
					return null;
				}

				lastCheckTime = time;

				// when set, the character keeps moving offscreen along its route instead of returning to its original state
				boolean shiftAhead;

				if (!offscreen.character.isOffscreen()) {
					Route routeToFollow;

					if (offscreen.vehicle != null && (routeToFollow = offscreen.routeToFollow) != null
							&& !routeToFollow.getWayPoints().isEmpty()) {
						// A vehicle that is already inside the viewport would appear in place, so
						// it is pushed further along its route instead of being restored where it
						// stands.
						shiftAhead = MapScreen.getInstance().isInViewport(offscreen.vehicle.getBounds());

						if (!shiftAhead) {
							if (mapQuery == null) {
								mapQuery = map.createQuery();
							}

							Rectangle visibleRect = MapScreen.getInstance().getViewport().getBounds();

							for (VehicleInstance vehicleLocationCache : mapQuery.findVehicles(visibleRect.getX(), visibleRect.getY(), visibleRect.getWidth(), visibleRect.getHeight())) {
								if (vehicleLocationCache.equals(offscreen.vehicle)) {
									continue;
								}

								// Placing the vehicle where it overlaps another vehicle in view
								// also forces it further along the route.
								if (vehicleLocationCache.getBounds().intersects(offscreen.vehicle.getBounds())) {
									Log.log(new String(new char[]{'S', 'h', 'i', (char) (int) Math.abs(102.0),
											(char) (int) Math.abs(116.0F), (char) Math.abs(105),
											(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
											(char) (int) Math.abs(32.0F), 'f', (char) Math.abs(114),
											(char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), ' ',
											(char) Math.abs(111), 'f', (char) (int) Math.abs(102.0F), 's',
											(char) (int) Math.abs(99L), (char) (int) Math.abs(114.0F),
											(char) (int) Math.abs(101L), (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(110.0F), ' ', (char) Math.abs(115),
											(char) (int) Math.abs(116.0F), 'a', 't', (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0),
											(char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 'l', 'd',
											(char) (int) Math.abs(32.0F), (char) Math.abs(112),
											(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F),
											(char) (int) Math.abs(99.0F), (char) Math.abs(101), ' ', (char) Math.abs(118),
											(char) Math.abs(101), 'h', (char) (int) Math.abs(105.0), 'c', 'l', 'e',
											(char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
											(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0), 't', 'o',
											(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0),
											(char) (int) Math.abs(111.0), (char) Math.abs(102), (char) Math.abs(32), 'o',
											(char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), 'e', 'r',
											(char) Math.abs(32), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0F),
											(char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(44.0),
											(char) Math.abs(32), (char) (int) Math.abs(115.0F), 'k',
											(char) (int) Math.abs(105L), (char) (int) Math.abs(112L), 'p', 'i',
											(char) (int) Math.abs(110.0F), 'g', (char) Math.abs(32), 'a', 'h', 'e',
											(char) Math.abs(97), 'd', (char) Math.abs(32), (char) (int) Math.abs(112.0F),
											(char) Math.abs(97), (char) (int) Math.abs(115.0), 't',
											(char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F), 'i', 'e',
											(char) (int) Math.abs(119.0), (char) (int) Math.abs(112.0), 'o',
											(char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0F),
											(char) (int) Math.abs(32L), '['}) + offscreen.vehicle
											+ new String(new char[]{(char) Math.abs(93)}));
									shiftAhead = true;
									break;
								}

								// Two stationary vehicles that each list the other in their path
								// are treated as stuck in traffic, and the offscreen vehicle is
								// pushed further along the route.
								collectVehiclesInPath(vehicleLocationCache, nearbyVehicles);

								for (VehicleInstance nearbyVehicle : nearbyVehicles) {
									collectVehiclesInPath(nearbyVehicle, nestedVehicles);

									if (nestedVehicles.contains(vehicleLocationCache)) {
										Log.log(new String(new char[]{'T', (char) (int) Math.abs(104.0F),
												(char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
												(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 's',
												(char) (int) Math.abs(101L), 'e', 'm', 's', (char) Math.abs(32),
												(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
												(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F),
												(char) (int) Math.abs(97.0), (char) (int) Math.abs(32L),
												(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114L), 'a',
												(char) (int) Math.abs(102.0F), (char) (int) Math.abs(102.0F), 'i',
												(char) (int) Math.abs(99.0F), (char) Math.abs(32),
												(char) (int) Math.abs(106.0F), 'a', 'm', (char) Math.abs(32), 'i',
												(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), 't',
												(char) (int) Math.abs(104.0F), 'e', (char) (int) Math.abs(32.0), 'v',
												(char) Math.abs(105), (char) (int) Math.abs(101.0F), 'w',
												(char) Math.abs(112), (char) (int) Math.abs(111L), (char) Math.abs(114),
												't', (char) Math.abs(44), (char) (int) Math.abs(32.0),
												(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0), 'h', 'i',
												(char) (int) Math.abs(99L), 'l', 'e', (char) (int) Math.abs(32.0F),
												(char) (int) Math.abs(115.0F), 'k', 'i', (char) (int) Math.abs(112.0F), 'p',
												(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
												(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'a',
												(char) Math.abs(104), (char) (int) Math.abs(101.0F),
												(char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), ' ', 'p',
												(char) Math.abs(97), (char) (int) Math.abs(115.0),
												(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(118.0F),
												(char) (int) Math.abs(105L), (char) Math.abs(101), (char) Math.abs(119),
												(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), 'r',
												(char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(91.0)})
												+ offscreen.vehicle + new String(new char[]{(char) (int) Math.abs(93.0F)}));
										shiftAhead = true;
										break;
									}
								}

								if (shiftAhead) {
									break;
								}
							}
						}

						// A short route, shorter than the minimap's width plus height, that ends
						// inside the viewport first looks for a parking spot. Finding no spot sets
						// shiftAhead.
						if (!shiftAhead && offscreen.routeToFollow.getLength()
								< MiniMap.PANEL_WIDTH + MiniMap.PANEL_HEIGHT
								&& MapScreen.getInstance().isInsideViewport(offscreen.routeToFollow.getLastWayPoint().getPosition(), false)) {
							Log.log(new String(new char[]{(char) Math.abs(86), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L),
									(char) Math.abs(108), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(114), 'o',
									(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F),
									(char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(110.0), (char) Math.abs(100), (char) Math.abs(115), ' ', 'i',
									(char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(105),
									(char) (int) Math.abs(100.0), 'e', (char) (int) Math.abs(32.0), 't',
									(char) Math.abs(104), 'e', (char) (int) Math.abs(32.0F), 'v',
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(119L),
									(char) Math.abs(112), 'o', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0),
									',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
									(char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F), 'c',
									(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(105.0),
									(char) (int) Math.abs(102.0F), (char) Math.abs(32), (char) Math.abs(115),
									(char) (int) Math.abs(104.0F), (char) Math.abs(111), 'u', (char) (int) Math.abs(108.0F),
									(char) (int) Math.abs(100L), (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
									(char) (int) Math.abs(107.0), 'i', 'p', ' ', (char) (int) Math.abs(112.0),
									(char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(116.0F), ' ',
									'v', (char) (int) Math.abs(105.0F), (char) Math.abs(101), 'w',
									(char) (int) Math.abs(112L), (char) (int) Math.abs(111L), (char) Math.abs(114),
									(char) (int) Math.abs(116L), (char) Math.abs(32), 'i', 'n', 's',
									(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(97.0F), 'd',
									(char) Math.abs(32), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'h',
									(char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g', ' ',
									(char) (int) Math.abs(102.0), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(111.0F), 'm', (char) (int) Math.abs(32L),
									(char) (int) Math.abs(111.0F), 'f', 'f', (char) (int) Math.abs(45L),
									(char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), ' ',
									(char) (int) Math.abs(111.0F), 'n', '-', (char) (int) Math.abs(115.0),
									(char) Math.abs(99), (char) (int) Math.abs(114.0F), 'e', 'e',
									(char) (int) Math.abs(110L), (char) Math.abs(32), (char) (int) Math.abs(115.0F), 't',
									'a', (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(91L)}) + offscreen.vehicle
									+ new String(new char[]{(char) (int) Math.abs(93.0F)}));

							Position destination = 
								offscreen.routeToFollow.getLastWayPoint().getPosition();

							Position previousPosition;

							if (offscreen.routeToFollow.getWayPoints().size() > 1) {
								previousPosition = offscreen.routeToFollow.getWayPoints().get(offscreen.routeToFollow.getWayPoints().size() - 2).getPosition();
							} else {
								previousPosition = offscreen.vehicle.getCenter();
							}

							int distance = GeometryUtil.distanceBetween(destination, previousPosition);

							// The search point is projected from the destination by min(distance,
							// 700) - 100. A distance of 300 gives 200, 1000 gives 600, and 50
							// gives -50.
							Position spawnPoint = 
								GeometryUtil.project(
									destination, 
									GeometryUtil.angleBetween(previousPosition, destination), 
									Math.min(distance, 700) - 100
								);

							Rectangle location =
								new Rectangle(
									spawnPoint.getX() - 128,
									spawnPoint.getY() - 128,
									256,
									256
								);

							Orientation direction = 
								Orientation.fromDirection(
									previousPosition.getX(),
									previousPosition.getY(),
									destination.getX(),
									destination.getY(),
									null
								);

							PositionAndOrientation parkingSpot = 
								mapQuery.findParkingSpot(offscreen.vehicle, location, direction);

							Log.log(new StringBuilder()
									.append(new String(new char[]{'P', 'a', (char) (int) Math.abs(114.0), 'k',
									(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) Math.abs(103),
									(char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(112), 'o',
									(char) (int) Math.abs(116.0), ' ', 'a', 'v', (char) Math.abs(97), (char) Math.abs(105),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0),
									(char) (int) Math.abs(98.0F), (char) Math.abs(108), (char) (int) Math.abs(101L),
									(char) Math.abs(32), (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F), '['}))
									.append(parkingSpot == null
									? (Object) new String(new char[]{'n', (char) (int) Math.abs(111L),
									(char) (int) Math.abs(110.0F), (char) Math.abs(101)}) : (Object) parkingSpot)
									.append(new String(new char[]{(char) (int) Math.abs(93L)})).toString());

							if (parkingSpot == null) {
								shiftAhead = true;
							}
						}
					} else {
						shiftAhead = false;
					}

					// The vehicle is locked and placed facing the first remaining waypoint, or
					// NORTH when there is none. The respawn time is recorded and the state before
					// going offscreen is restored.
					if (!shiftAhead) {
						VehicleInstance vehicle = offscreen.vehicle;

						if (vehicle != null) {
							vehicle.setLocked(true);

							Route route = offscreen.routeToFollow;
							Orientation facing = route != null && !route.getWayPoints().isEmpty()
								? Orientation.fromDirection(
									offscreen.vehicle.getCenterX(),
									offscreen.vehicle.getCenterY(),
									offscreen.routeToFollow.getWayPoints().get(0).getX(),
									offscreen.routeToFollow.getWayPoints().get(0).getY(),
									Orientation.NORTH
								)
								: Orientation.NORTH;

							vehicle.setPlacement(vehicle.getX(), offscreen.vehicle.getY(), facing);
						}

						offscreen.character.lastRespawnTime = System.currentTimeMillis();
						return offscreen.originalState;
					}
				} else {
					shiftAhead = false;
				}

				Route routeToFollow = offscreen.routeToFollow;

				if (routeToFollow != null && !routeToFollow.getWayPoints().isEmpty()) {
					// Elapsed display time is converted into 60-per-second frames. 500 ms gives 30
					// frames, and at speed 4 that is 120 units of travel.
					float frames = ((float) time - offscreen.timestampLastPositionUpdate) / 1000.0F * 60.0F;
					offscreen.timestampLastPositionUpdate = time;

					int distanceToTravel = (int) (frames * offscreen.speed);
					int x = getFootPosition().getX();
					int y = getFootPosition().getY();

					if (offscreen.vehicle != null) {
						x = offscreen.vehicle.getCenterX();
						y = offscreen.vehicle.getCenterY();
					}

					int distanceTravelled = 0;
					boolean finishedTraveling;

					// When shiftAhead is set, the character moves in 100-unit steps until a
					// 400x400 box around it no longer overlaps the viewport. Otherwise it covers
					// exactly distanceToTravel. Both stop when the route runs out.
					do {						
						int d = shiftAhead ? 100 : distanceToTravel - distanceTravelled;
						int distanceToWaypoint = offscreen.distanceBetweenCurrentWaypoints - offscreen.distanceTravelledSinceLastWaypoint;

						// This enforces the invariant that the distance travelled since the last
						// waypoint never exceeds the current segment length.
						if (distanceToWaypoint < 0) {
							throw new IllegalStateException();
						}

						Route.WayPoint wayPoint = offscreen.routeToFollow.getWayPoints().get(0);

						if (d < distanceToWaypoint) {
							Position p = new Position(0, 0);
							GeometryUtil.moveTowards(x, y, wayPoint.getX(), wayPoint.getY(), d, p);
							x = p.getX();
							y = p.getY();
							distanceTravelled += d;
							offscreen.distanceTravelledSinceLastWaypoint += d;
						} else {
							x = wayPoint.getX();
							y = wayPoint.getY();
							distanceTravelled += distanceToWaypoint;

							offscreen.routeToFollow.getWayPoints().remove(0);

							if (offscreen.routeToFollow.getWayPoints().isEmpty()) {
								if (offscreen.routeToFollow.getOnComplete() != null) {
									offscreen.routeToFollow.getOnComplete().perform();
								}								
							} else {
								// Segment tracking restarts at each reached waypoint. After the
								// last waypoint nothing is reset, because the loop ends when the
								// route is empty.
								offscreen.distanceBetweenCurrentWaypoints =
									GeometryUtil.distanceBetween(
										wayPoint.getPosition(),
										offscreen.routeToFollow.getWayPoints().get(0).getPosition()
									);

								offscreen.distanceTravelledSinceLastWaypoint = 0;
							}								
						}

						if (shiftAhead) {							
							MapScreen screen = MapScreen.getInstance();
							RectangleMutable cameraRel = frameBounds;
							cameraRel.setBounds(x - 200, y - 200, 400, 400);
							finishedTraveling = !screen.overlapsViewport(cameraRel, false);
						} else {
							finishedTraveling = distanceTravelled >= distanceToTravel;
						}
					} while (!finishedTraveling && !offscreen.routeToFollow.getWayPoints().isEmpty());

					if (offscreen.vehicle == null) {
						// The collision box offset is subtracted so the collision point, not the
						// sprite origin, lands on the computed position. A vehicle is placed by
						// its top-left, which is the center minus half its size.
						setPositionX(x - getCollisionBox().getX());								
						setPositionY(y - getCollisionBox().getY());
					} else {
						offscreen.vehicle.getVehicleEntity().getPosition()
							.setIntegerCoordinates(x - offscreen.vehicle.getWidth() / 2, y - offscreen.vehicle.getHeight() / 2);
					}

					// Once a route with a target is used up, a pedestrian is paused and a vehicle
					// driver is blocked. A character of any other type is reported as an error.
					if (offscreen.routeToFollow.getWayPoints().isEmpty() && offscreen.routeToFollow.getTarget() != null) {					
						if (offscreen.vehicle == null) {
							if (offscreen.character instanceof Pausable) {
								((Pausable) offscreen.character).setPaused(true);
							} else {
								PrivabexEngineCoreLoader.reportError(new String(new char[]{'P', (char) Math.abs(101), 'd', (char) Math.abs(101),
										(char) (int) Math.abs(115.0F), 't', (char) (int) Math.abs(114.0F), 'i',
										(char) (int) Math.abs(97.0F), 'n', ' ', (char) (int) Math.abs(114L), 'o',
										(char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(101L),
										(char) Math.abs(32), 'w', (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0),
										(char) (int) Math.abs(32.0), 'c', 'o', 'm', (char) (int) Math.abs(112.0F),
										(char) (int) Math.abs(108L), 'e', 't', 'e', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0),
										(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F),
										(char) (int) Math.abs(108L), 'e', ' ', (char) (int) Math.abs(111.0F),
										(char) (int) Math.abs(102L), (char) (int) Math.abs(102.0), (char) Math.abs(115),
										'c', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
										(char) Math.abs(101), (char) (int) Math.abs(110L), (char) Math.abs(32), 'b',
										(char) (int) Math.abs(117L), (char) (int) Math.abs(116L), (char) Math.abs(32),
										(char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0),
										(char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(97L), 'c',
										(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'r',
										(char) (int) Math.abs(32.0F), 'i', 's', (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(110.0F), (char) Math.abs(111), 't', (char) Math.abs(32), 'a',
										(char) (int) Math.abs(32.0), (char) Math.abs(112), (char) (int) Math.abs(101L),
										(char) Math.abs(100), 'e', (char) (int) Math.abs(115.0F), 't', 'r',
										(char) (int) Math.abs(105.0), (char) Math.abs(97), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)})
										+ offscreen.character
										+ new String(new char[]{(char) (int) Math.abs(93L), ',', (char) (int) Math.abs(32.0),
										'r', 'o', (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), ' '})
										+ offscreen.routeToFollow);
							}
						} else {
							if (offscreen.character instanceof Navigable) {
								((Navigable) offscreen.character).setBlocked(true);
							} else {
								PrivabexEngineCoreLoader.reportError(new String(new char[]{(char) (int) Math.abs(86.0F), (char) Math.abs(101),
										(char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0F), 'l', 'e',
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
										(char) (int) Math.abs(111L), 'u', 't', (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(32L), (char) Math.abs(119), 'a', 's', (char) Math.abs(32),
										(char) (int) Math.abs(99.0F), (char) (int) Math.abs(111L),
										(char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(108.0), 'e',
										(char) Math.abs(116), 'e', (char) (int) Math.abs(100.0F), (char) Math.abs(32),
										(char) (int) Math.abs(119L), (char) (int) Math.abs(104L), (char) Math.abs(105),
										(char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0), ' ',
										(char) (int) Math.abs(111L), (char) Math.abs(102), 'f', (char) Math.abs(115), 'c',
										(char) (int) Math.abs(114.0F), 'e', 'e', (char) (int) Math.abs(110L), ' ',
										(char) (int) Math.abs(98L), (char) Math.abs(117), (char) Math.abs(116),
										(char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), (char) Math.abs(104),
										(char) (int) Math.abs(97.0), (char) (int) Math.abs(114L),
										(char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F),
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'r',
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105.0), 's', ' ',
										(char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(116.0), ' ',
										(char) (int) Math.abs(97L), ' ', (char) Math.abs(118), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0),
										(char) (int) Math.abs(108.0), 'e', (char) Math.abs(32),
										(char) (int) Math.abs(100.0), (char) (int) Math.abs(114L), 'i',
										(char) (int) Math.abs(118L), 'e', (char) Math.abs(114), ' ', '['})
										+ offscreen.character
										+ new String(new char[]{']', ',', (char) (int) Math.abs(32L), 'r',
										(char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(61.0), (char) Math.abs(32)})
										+ offscreen.routeToFollow);
							}
						}
					}
				}

				// A character in a vehicle always follows the vehicle's x and y, even when this
				// tick did no travel.
				if (offscreen.vehicle != null) {
					setPositionX(offscreen.vehicle.getX());								
					setPositionY(offscreen.vehicle.getY());					
				}

				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateShootingInVehicle shootingInVehicle) {
				// The shot guard runs even when a state was requested, so an early shooting
				// request throws before the transition is worked out.
				CharacterState returnState = resolveShootingState(state, shootingInVehicle, inVehicleFactory);
				
				if (state != null) {
					return getTransition(state, StateDeadFalling.class, StateHolsteringInVehicle.class, StateShootingInVehicle.class);	
				} else {
					return returnState;
				}		
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateShootingNoVehicle shootingNoVehicle) {
				CharacterState returnState = resolveShootingState(state, shootingNoVehicle, noVehicleFactory);
				
				if (state != null) {
					CharacterState transitionTo = 
						getTransition(state, StateDeadFalling.class, StateHolsteringNoVehicle.class, StateInjuryFlynching.class, StateShootingNoVehicle.class, StateHitByVehicle.class);

					// When an injury interrupts a local multi-shot burst, the current shot
					// sequence passes to the injury state so the burst can resume afterwards.
					if (state.getClass().equals(StateInjuryFlynching.class) && getWeaponConfig().getBurstSize() > 1
							&& shootingNoVehicle.getCurrentShotSequence() != null
							&& !(AbstractPlayer.this instanceof RemotePlayerAbstract)) {
						Log.log(new String(new char[]{(char) (int) Math.abs(73.0), 'n', (char) (int) Math.abs(106L),
								(char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(121.0),
								(char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(110L),
								(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(114.0), 'r',
								(char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), (char) Math.abs(116),
								(char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) Math.abs(32),
								(char) (int) Math.abs(98L), (char) Math.abs(117), (char) (int) Math.abs(114.0),
								(char) Math.abs(115), 't', ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L),
								'o', (char) (int) Math.abs(116.0), ',', (char) (int) Math.abs(32.0F), 's', 'h',
								(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101L), 'q',
								(char) (int) Math.abs(117.0), (char) (int) Math.abs(101.0F), 'n',
								(char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(32.0),
								(char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + shootingNoVehicle.getCurrentShotSequence());
						((StateInjuryFlynching)state).currentShotSequence = shootingNoVehicle.getCurrentShotSequence();
					}

					return transitionTo;
				} else {
					return returnState;
				}		
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateTransacting transacting) {	
				if (state != null) {
					return getTransition(state, StateDeadFalling.class, StateIdle.class, StateInjuryFlynching.class, StateDrawingNoVehicle.class, StateHitByVehicle.class);
				} else if (transacting.isNoSequenceOrComplete()) {
					return new StateIdle(transacting.character);
				}
				
				return null;
			}

			@Override
			CharacterState manageState(final CharacterState state, final StateWaitingForTransaction waitingForTransaction) {
				if (state != null) {
					return getTransition(state, StateDeadFalling.class, StateInjuryFlynching.class, StateIdle.class, StateDrawingNoVehicle.class, StateWaitingForTransaction.class, StateTransacting.class, StateHitByVehicle.class);
				}

				// A value of 0 means the wait has not started. After 10 seconds of wall-clock
				// time, onTimeout runs once and the character returns to idle.
				if (waitingForTransaction.waitingForPlayerStart > 0L
						&& System.currentTimeMillis() - waitingForTransaction.waitingForPlayerStart > 10000L) {
					Log.log(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101L), 's', 'e',
							(char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(97L),
							'i', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110L), 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111L), 'r',
							(char) (int) Math.abs(32L), 'p', (char) Math.abs(108), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) Math.abs(114),
							(char) (int) Math.abs(32L), 'o', (char) (int) Math.abs(110.0), ' ',
							(char) (int) Math.abs(116.0), 'i', (char) Math.abs(109), (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), 't', ' ', 'f',
							(char) (int) Math.abs(111.0), (char) Math.abs(114), (char) (int) Math.abs(32.0), 'c',
							(char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(97.0),
							(char) (int) Math.abs(99.0), 't', 'e', 'r', (char) (int) Math.abs(32.0F)})
							+ getDisplayName() + new String(new char[0]));

					Callback onTimeout = waitingForTransaction.onTimeout;

					if (onTimeout != null) {
						onTimeout.perform();
					}

					return new StateIdle(waitingForTransaction.character);
				}

				return null;
			}
		};
}
