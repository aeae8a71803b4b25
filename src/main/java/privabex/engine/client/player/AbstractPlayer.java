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
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.PlayerMarker;
import privabex.engine.client.sprite.PlayerNameplate;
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
import java.util.HashSet;
import java.util.Set;
import org.jbox2d.dynamics.Filter;
import privabex.engine.client.dispatch.WorkerTask;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.event.model.DelayEvent;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.resource.WeaponSprites;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.sync.PhysicsSync;
import privabex.engine.client.sprite.ShellCasing;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.RandomPicker;
import privabex.engine.client.util.w.ScheduledTask;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.events.player.PlayerPairEvent;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.map.PositionAndElevation;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.sprite.OverlaySprite;
import privabex.engine.client.SpriteRenderer;
import privabex.engine.client.events.player.PlayerClashEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.events.player.VehicleOccupancyEvent;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.resource.EngineHolder;
import org.jbox2d.callbacks.ContactImpulse;
import java.util.Arrays;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.contacts.Contact;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.physics.ContactHelper;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.domain.FloatingBonusType;
import privabex.engine.client.bonus.FloatingBonusIcon;
import privabex.engine.client.resource.SoundPlayer;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.BoardGraphSprite;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.domain.map.MapMetadata;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {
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
			super(player.getHitBounds().translated(0, 0), null);
			this.player = player;
			// The hit box is copied and gets its offset from the player's live
			// position on every query. The area follows the player without being moved.
			getShape().withOffset(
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
		
		public TransitionOld getTransition() {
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
			boolean result = MapScreen.getGameEngine().getCurrentTick() - timestamps[timestamps.length - 1] < 1000;
			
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

			this.timestamps[0] = MapScreen.getGameEngine().getCurrentTick();
		}

        /**
         * Shifting drops the oldest time. After records at 100, 400 and 700, the ring is [700,
         * 400, 100], and at time 900 isExpired is true because 900 - 100 < 1000.
         */
        public void record() {
            int[] iArr = this.timestamps;
            for (int i = iArr.length - 1; i > 0; i--) {
                iArr[i] = iArr[i - 1];
            }
            iArr[0] = MapScreen.getGameEngine().getCurrentTick();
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
			this.startTime = MapScreen.getGameEngine().getCurrentTick();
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
	private Assignable activeTask;
	private Body physicsBody;
	private PlayerMarker marker;
	private boolean removed;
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
	private PlayerNameplate animation;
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
					return new StateIdleWithWeaponInVehicle(getVehicle(), getSeat());
				}
			};
			private RectangleMutable vehicleBounds = new RectangleMutable();
			private RectangleMutable frameBounds = new RectangleMutable();
			private List<VehicleInstance> nearbyVehicles = new ArrayList<VehicleInstance>();
			private List<VehicleInstance> nestedVehicles = new ArrayList<VehicleInstance>();

			// Nothing happens for an empty route, so a previous nextTurn survives. Otherwise
			// nextTurn is reset and stays null when no heading change over 10 degrees is found.
			private void chooseNextTurn(final Route route, final StateDriving driving) {
				if (route.getWaypoints().isEmpty()) {
					return;
				}

				driving.nextTurn = null;
				Route.WayPoint current = new Route.WayPoint(driving.getVehicle().getCenter());
				Route.WayPoint previous = null;
				
				// The vehicle center is the starting point, and the first waypoint only advances
				// the window. As a result, nextTurn is always a waypoint and never the vehicle's
				// own position.
				for (Route.WayPoint next : route.getWaypoints()) {
					// the next turn is the first waypoint where the heading changes by more than 10 degrees
					if (current == null || previous == null
							|| !(Math.abs(GeometryUtil.angleDegrees(previous.getX(), previous.getY(), current.getX(),
							current.getY()) + 360.0 - (GeometryUtil.angleDegrees(current.getX(), current.getY(),
							next.getX(), next.getY()) + 360.0)) > 10.0)) {
						previous = current;
						current = next;
						continue;
					}

					if (Log.isDebugEnabled() && MapScreen.getInstance().isRectInView(driving.vehicle.getBounds())) {
						Log.debug(new String(new char[]{'N', (char) Math.abs(101), 'x', (char) (int) Math.abs(116.0),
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
				if (!getCompanions().isEmpty()) {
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
					if ((current.isNoSequenceOrComplete() || (getRoute() != null
							|| getVelocity().getX() != 0.0F || getVelocity().getY() != 0.0F)
							&& state.isMinimalAnimationComplete()) && (state.getCurrentShotSequence().activeCount
							>= getWeaponType().getBurstSize() || state.getCurrentShotSequence().lockedFlag)) {
						return (CharacterState) idleWithWeaponFactory.perform(null);
					}

					// The next shot fires only after a completed sequence, more than 100 ms of
					// wall-clock time since the last shot, within the burst size, and never for
					// RemotePlayerAbstract. If shoot returns null, this returns null and no state
					// change happens.
					if (current.isNoSequenceOrComplete()
							&& state.getCurrentShotSequence().activeCount < getWeaponType().getBurstSize()
							&& !state.getCurrentShotSequence().lockedFlag
							&& System.currentTimeMillis() - state.getCurrentShotSequence().startTime > 100L
							&& !(AbstractPlayer.this instanceof RemotePlayerAbstract)) {
						Log.debug(new String(new char[]{'T', (char) Math.abs(114), (char) (int) Math.abs(105.0),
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
								MapInstanceAbstract.AreaIntersection intersects = 
									mapQuery2.getShieldPosition(
										getCenterX(), 
										getCenterY(), 
										getElevation(), 
										enemy.getCenterX(), 
										enemy.getCenterY(),
										enemy.getElevation()
									);			
								
								if (intersects != null && MapInstanceAbstract.isNearArea(enemy.getCenterX(), enemy.getCenterY(), intersects.area)) {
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
							getVehicle(),
							getSeat()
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
								for (Engagement engagement : getCompanions()) {
									if (engagement.getPlayer().isActive2() && !engagement.getPlayer().isFleeing()) {
										noActiveEngagement = false;
										break;
									}
								}
							}

							if (noActiveEngagement) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', 'a',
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
								recentAttack.index = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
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
					if (recentAttack != null && PrivabexEngineCoreLoader.getPlatform().getCurrentTick() - recentAttack.index > 5000) {
						Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(108), (char) (int) Math.abs(101L),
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
					boolean wasAnimating = getSpriteHolder().isVisible();
					boolean isAnimating = animation.isAnimating();

					// The health bar stays visible while the animation runs and for 300 ms after
					// it stops. The bar is handed to the display on the tick it changes from
					// visible to hidden.
					getSpriteHolder().setVisible(
						isAnimating || System.currentTimeMillis() - driving.healthbarLastAnimating < 300L
					);

					if (wasAnimating && !getSpriteHolder().isVisible()) {
						PrivabexEngineCoreLoader.getInstance().addDrawable(getSpriteHolder());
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
						getVehicleControl().up = 0.0F;
						getVehicleControl().down = 0.0F;
						getVehicleControl().left = 0.0F;
						getVehicleControl().right = 0.0F;
					}

					Route route = driving.getRoute();			

					if (route != null) {
						// A halted or immobile vehicle returns at once, before the offscreen check
						// at the end, so it cannot move to StateOffscreen while halted.
						if (driving.shouldHalt()) {
							return null;
						}

						if (driving.vehicle.getHealth() <= 0) {
							return null;
						}

						if (!isDead()) {
							// The vehicle counts as in view when it intersects a box twice the
							// viewport's size around it. For example, a 1000x600 viewport at (0,0)
							// gives (-500,-300, 2000x1200).
							Rectangle visibleRectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();

							// the area considered for obstacle detection is twice the viewport, centered on it
							boolean inView = 
								RectangleUtil.rectanglesIntersect(
									visibleRectangle.getMinX2() - visibleRectangle.getWidth() / 2,
									visibleRectangle.getMinY2() - visibleRectangle.getHeight() / 2,
									visibleRectangle.getWidth() * 2,
									visibleRectangle.getHeight() * 2,
									getVehicle().getX(),
									getVehicle().getY(),
									getVehicle().getWidth(),
									getVehicle().getHeight()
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

													if (!candidate.overlapsVehicle(getVehicle())) {
														i.remove();
														continue;
													}

													// onlyBlockedByBIP stays true only while every
													// candidate is a HumanPlayer, a hostile Gangster or
													// a MultiplayerRemotePlayer. Any other candidate
													// clears it, and these three types set hasHuman
													// instead.
													if (!(candidate instanceof HumanPlayer)
															&& (!(candidate instanceof Gangster) || !((Gangster) candidate).isUnassigned())
															&& !(candidate instanceof MultiplayerRemotePlayer)) {
														onlyBlockedByBIP = false;
													} else {
														hasHuman = true;
													}

													boundingBox.copyBounds(candidate.getBounds());

													// A human player's box is grown by 50 before the
													// obstacle query, so a human near an obstacle also
													// counts as standing on one.
													if (candidate instanceof HumanPlayer) {
														boundingBox.inflate(50);
													}

													if (!mapQuery2.getContainingOutOfBoundsAreas(boundingBox.getMinX2(), boundingBox.getMinY2(), boundingBox.getWidth(), boundingBox.getHeight(), true, candidate, null, false).isEmpty()) {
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
											vehicleBoundingBox.copyBounds(driving.vehicle.getBounds());
											// The vehicle box grows by its width times its speed
											// percentage. For example, width 80 at 50% gives
											// grow(40), so faster vehicles look further ahead for
											// obstacles.
											vehicleBoundingBox.inflate((int) (vehicleBounds.getWidth() * (driving.vehicle.getHealthPercent() / 100.0F * 1.0F)));
											vehicleBlocking = !mapQuery2.getContainingOutOfBoundsAreas(vehicleBounds.getMinX2(), vehicleBounds.getMinY2(), vehicleBounds.getWidth(), vehicleBounds.getHeight(), true, null, driving.vehicle, false).isEmpty();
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
												if (getVehicle().getProjectedPosition() != null && getVehicle().getProjectedPosition()
														.intersects(potentialVehicleBlocker.getAreasByOrientation().get(potentialVehicleBlocker.getOrientation()).getShape())) {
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

							if (!route.getWaypoints().isEmpty()) {
								// The yield threshold is maxSpeed * mass * 0.15. For example,
								// maxSpeed 20 and mass 2 give 6. It is separate from
								// driving.cruisingSpeed, which is used for acceleration.
								double cruisingSpeed = 
									getVehicle().getMaxSpeed() * getVehicle().getMass() * 0.15;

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
										(vehicleBlocking || getVehicle().getSpeed() > cruisingSpeed)
									)
								) {
									getVehicleControl().up = 0.0F;

									// Braking happens only between 0.2 and twice the yield
									// threshold, and never while reversing. A nearest blocker at
									// 200 gives a 50% chance of braking per tick. At 400 or more,
									// or with no measured blocker (Integer.MAX_VALUE), it always
									// brakes.
									if (getVehicle().getSpeed() > 0.2 && getVehicle().getSpeed() < cruisingSpeed * 2.0 && !getVehicle().isInReverse()) {
										// brake with a probability that grows with the distance to the closest blocker
										getVehicleControl().down = Math.random() < vehicleThreatProximity / 400.0 ? 1.0F : 0.0F;
									}

									driving.onHalt(hasHuman && getVehicle().getSpeed() < 1.0F, inView);
								} else {
									float speed = 
										driving.shouldNotLimitForwardSpeed() ? 
											getVehicle().getMaxSpeed() : driving.cruisingSpeed;
									// Parking caps the target speed at a third of
									// driving.cruisingSpeed, even when forward speed is otherwise
									// unlimited. For example, a cruising speed of 9 gives 3.
									float limitedSpeed = isDrivingParked() ? driving.cruisingSpeed / 3.0F : speed;

									// Throttle is all or nothing: full up below the limit and none
									// at or above it, so speed hovers around the limit.
									getVehicleControl().up = getVehicle().getSpeed() < limitedSpeed ? 1.0F : 0.0F;
								}				

								Route.WayPoint nextWayPoint = 
									route.getWaypoints().get(0);

								if (driving.nextTurn == null) {
									chooseNextTurn(route, driving);
								}

								int characterX, characterY;

								// Intermediate waypoints are aimed at from the vehicle's front
								// offset, while the first and last are measured from its center.
								// This makes reaching a middle waypoint depend on where the front
								// of the vehicle is.
								if (!nextWayPoint.equals(route.getFirstWaypoint()) && !nextWayPoint.equals(route.getLastWaypoint())) {
									Position offset = getVehicle().getFrontOffset();
									characterX = getVehicle().getX() + offset.getRoundedX();
									characterY = getVehicle().getY() + offset.getRoundedY();
								} else {
									characterX = getVehicle().getCenterX();
									characterY = getVehicle().getCenterY();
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
									route.getWaypoints().size() > 2
								) {
									Route.WayPoint nextNextWayPoint = route.getWaypoints().get(1);
									Route.WayPoint nextNextNextWayPoint = route.getWaypoints().get(2);

									boolean moveVerticallyFirst = 
										nextWayPoint.getX() == nextNextWayPoint.getX() && 
										nextNextWayPoint.getX() == nextNextNextWayPoint.getX();

									boolean moveHorizontallyFirst = 
										nextWayPoint.getY() == nextNextWayPoint.getY() && 
										nextNextWayPoint.getY() == nextNextNextWayPoint.getY();

									if (moveVerticallyFirst || moveHorizontallyFirst) {
										for (int i=3; i < route.getWaypoints().size(); i++) {
											Route.WayPoint nextNExtNext = route.getWaypoints().get(i);

											if ((!moveVerticallyFirst || nextNExtNext.getX() != nextNextNextWayPoint.getX())
													&& (!moveHorizontallyFirst || nextNExtNext.getY() != nextNextNextWayPoint.getY())) {
												break;
											}

											nextNextNextWayPoint = nextNExtNext;
										}

										Orientation nextNextNextDirection = 
											Orientation.between(
												nextWayPoint.getX(),
												nextWayPoint.getY(),
												nextNextNextWayPoint.getX(),
												nextNextNextWayPoint.getY(),
												null
											);

										if (getVehicle().getOrientation().equals(nextNextNextDirection)) {
											Log.debug(new String(new char[]{(char) (int) Math.abs(86L),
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

								if (isDrivingParked()) {
									overshootTolerance = 25;
								} else if (nextWayPoint.equals(route.getFirstWaypoint())) {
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
										driving.throttleAutoRouteCheckOvershotWaypoint.isElapsed() || isDrivingParked()
									)						
								) {
									boolean isMovingTowardsWayPoint;

									if (isDrivingParked()) {
										Position lastWayPoint = driving.getRoute().getWaypoints().get(driving.getRoute().getWaypoints().size() - 1).getPosition();

										// While parking, the flag is set when the heading differs
										// by more than 45 degrees from the angle that angleBetween
										// returns for the last waypoint and the vehicle center.
										isMovingTowardsWayPoint = GeometryUtil.angularDistance(getVehicle().getHeadingDegrees(),
												GeometryUtil.angleBetween(lastWayPoint, getVehicle().getCenter())) > 45.0;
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
											if (route.getWaypoints().size() == 1) {
												if (route.getAngleToLastWaypointIfAvailable() != null) {
													direction = route.getAngleToLastWaypointIfAvailable();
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
												direction = (int) GeometryUtil.angleBetween(route.getWaypoints().get(1).getPosition(), nextWayPoint.getPosition());
												overshotWayPoint = false;
											}
										} else {
											overshotWayPoint = true;
										}

										// direction stays -1 when no onward or final direction
										// applies, so this heading test only runs once one has
										// been found.
										if (direction >= 0 && GeometryUtil.angularDistance((int) driving.vehicle.getHeadingDegrees(), direction) < 45.0) {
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
									route.getWaypoints().remove(0);

									if (nextWayPoint.equals(driving.nextTurn) || (driving.nextTurn != null && !route.getWaypoints().contains(driving.nextTurn))) {
										chooseNextTurn(route, driving);
									}

									driving.onWaypointReached();											

									if (route.getWaypoints().isEmpty())  {
										Log.debug(new String(new char[]{(char) (int) Math.abs(86L), 'e',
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
												(char) (int) Math.abs(61L), ' '}) + getVehicleControl()
												+ new String(new char[]{(char) (int) Math.abs(41L)}));

										if (route.getCompletionCallback() != null) {
											route.getCompletionCallback().perform();								
										}

										return null;
									}

									nextWayPoint = route.getWaypoints().get(0);		
								} 							

								// The body angle is converted to a 0-360 heading shifted by 90
								// degrees. An angle of pi gives 90, and -pi/2 gives -180, which
								// wraps to 180.
								double heading = Math.toDegrees(getVehicle().getHeadingRadians()) - 90.0;

								while (heading < 0.0) {
									heading += 360.0;
								}

								heading %= 360.0;

								double directionToWayPoint = 
									GeometryUtil.angleDegrees(getVehicle().getCenterX(), getVehicle().getCenterY(), nextWayPoint.getX(), nextWayPoint.getY());									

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
										getVehicleControl().left = 0.0F;
										getVehicleControl().right = 1.0F;
									} else {
										getVehicleControl().left = 1.0F;
										getVehicleControl().right = 0.0F;
									}

									if (minOffset > 10.0 && !driving.shouldNotLimitForwardSpeed()) {
										// Steering strength is 75% distance, using min(1, 150/d),
										// and 25% angle, using minOffset/180, scaled by the
										// steering factor. For d = 300, minOffset = 90 and factor
										// 100 this gives 0.375 + 0.125 = 0.5. Values of 0.1 or
										// less are not applied, but steering still counts as true.
										float throttle = 
											(Math.min(1.0F, 150.0F / GeometryUtil.distance(getVehicle().getCenterX(), getVehicle().getCenterY(), nextWayPoint.getX(), nextWayPoint.getY())) * 0.75F
												+ Math.min(1.0F, (float) minOffset / 180.0F) * 0.25F)
											* (getVehicle().getHealthPercentScaled() / 100.0F);

										if (throttle > 0.1) {
											getVehicle().applyThrottle(getVehicleControl().left > 0.0F, throttle);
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
									reversing = route instanceof Gangster.AmbushRoute && nextWayPoint.equals(route.getLastWaypoint());
									distanceToTurn = driving.nextTurn != null
										? GeometryUtil.distance(getVehicle().getCenterX(), getVehicle().getCenterY(), driving.nextTurn.getX(), driving.nextTurn.getY())
										: Integer.MAX_VALUE;
								} else {
									reversing = false;
								}

								// Above an eighth of max speed, throttle is released while
								// steering, within 150 of the next turn or more than 25 degrees
								// off course. Above half max speed, down is also forced to 0.
								if (
									(steering || distanceToTurn < 150 && !reversing || minOffset > 25.0) && 
									getVehicle().getSpeed() > getVehicle().getMaxSpeed() / 8.0F
								) {
									getVehicleControl().up = 0.0F;

									if (getVehicle().getSpeed() > getVehicle().getMaxSpeed() * 0.5F) {
										getVehicleControl().down = 0.0F;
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

					getVelocity().setX(0.0F);
					getVelocity().setY(0.0F);

					if (!isDead()) {
						if (hitByVehicle.isWithWeapon) {
							return new StateIdleWithWeaponNoVehicle(hitByVehicle.character);
						}

						return new StateIdle(hitByVehicle.character);
					}

					if (hitByVehicle.isNoSequenceOrComplete()) {
						VehicleInstance vehicle = getVehicle();

						return 
							new StateDeadDyingComplete(
								hitByVehicle.character, 
								hitByVehicle.vehicle.getDriver(), 
								vehicle,
								vehicle != null ? getSeat() : null
							);
					}
				}

				// && binds tighter than ||, so this applies to un-nudged hits by a HumanPlayer's
				// vehicle, or to any hit at health 0 or below. The stagger chance per tick is
				// speed / 10: speed 4 gives 40%, and 10 or more always staggers. Speeds of 1 or
				// less never stagger.
				if (hitByVehicle.vehicle.getDriver() instanceof HumanPlayer && !hitByVehicle.nudged || getCharacterHeight() <= 0) {
					float chance = physicsBody.getLinearVelocity().length() / 10.0F;

					if (physicsBody.getLinearVelocity().length() > 1.0F && Math.random() < chance) {
						triggerWeakEffect();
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
				if (getCharacterHeight() < 0) {			
					if (state2 == null || !isDeadState(state2)) {
						synchronized (eventLock) {
							if (getCharacterHeight() < 0 && (state2 == null || !isDeadState(state2))) {
								MapScreen.logException(new RuntimeException(new String(new char[]{'K',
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

								return createDeathState(
									null,
									WeaponType.GUN,
									0
								);
							}
						}					
					}
				} else if (getCharacter().getVehicle() != null) {
					Log.debug(new String(new char[]{'C', 'h', (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0),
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

					VehicleInstance vehicleToEnter = mapQuery2.getVehicle(getCharacter().getVehicle().getId());

					if (vehicleToEnter != null) {
						try {
							StateIdleInVehicle idleInVehicle;

							// FRONT_LEFT enters as driver and every other seat as passenger.
							if (getCharacter().getVehicleSeat().equals(SeatPosition.FRONT_LEFT)) {
								idleInVehicle = enterVehicle(vehicleToEnter, true);
							} else {
								idleInVehicle = createIdleInVehicleState(vehicleToEnter, getCharacter().getVehicleSeat());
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
								vehicleToEnter.removePlayer(AbstractPlayer.this);
							} else {
								getCharacter().setVehicle(null);
								getCharacter().setVehicleSeat(null);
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
								Log.debug(new String(new char[]{(char) Math.abs(82), (char) (int) Math.abs(101.0F),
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
				if (!injuryFlynching.isNoSequenceOrComplete() && (getRoute() == null
						&& getVelocity().getX() == 0.0F && getVelocity().getY() == 0.0F
						|| !injuryFlynching.isMinimalAnimationComplete())) {
					if (injuryFlynching.isMinimalAnimationComplete() && injuryFlynching.currentShotSequence != null) {
						Log.debug(new String(new char[]{'R', (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(117.0),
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
				long time = PrivabexEngineCoreLoader.getInstance().getElapsedTime();

				// Offscreen updates are limited to one per updateIntervalMS of display time.
				// lastCheckTime belongs to this manager, so every offscreen tick of this player
				// shares it.
				if (time - lastCheckTime < offscreen.updateIntervalMS) {
					return null;
				}

				lastCheckTime = time;

				// when set, the character keeps moving offscreen along its route instead of returning to its original state
				boolean shiftAhead;

				if (!offscreen.character.shouldRespawn()) {
					Route routeToFollow;

					if (offscreen.vehicle != null && (routeToFollow = offscreen.routeToFollow) != null
							&& !routeToFollow.getWaypoints().isEmpty()) {
						// A vehicle that is already inside the viewport would appear in place, so
						// it is pushed further along its route instead of being restored where it
						// stands.
						shiftAhead = MapScreen.getInstance().isRectInView(offscreen.vehicle.getBounds());

						if (!shiftAhead) {
							if (mapQuery == null) {
								mapQuery = map.createQuery();
							}

							Rectangle visibleRect = PrivabexEngineCoreLoader.getInstance().getViewportBounds();

							for (VehicleInstance vehicleLocationCache : mapQuery.getVehicles(visibleRect.getMinX2(), visibleRect.getMinY2(), visibleRect.getWidth(), visibleRect.getHeight())) {
								if (vehicleLocationCache.equals(offscreen.vehicle)) {
									continue;
								}

								// Placing the vehicle where it overlaps another vehicle in view
								// also forces it further along the route.
								if (vehicleLocationCache.getBounds().intersects(offscreen.vehicle.getBounds())) {
									Log.debug(new String(new char[]{'S', 'h', 'i', (char) (int) Math.abs(102.0),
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
										Log.debug(new String(new char[]{'T', (char) (int) Math.abs(104.0F),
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
								&& MapScreen.getInstance().isInsideViewport(offscreen.routeToFollow.getLastWaypoint().getPosition(), false)) {
							Log.debug(new String(new char[]{(char) Math.abs(86), (char) (int) Math.abs(101.0F),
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
								offscreen.routeToFollow.getLastWaypoint().getPosition();

							Position previousPosition;

							if (offscreen.routeToFollow.getWaypoints().size() > 1) {
								previousPosition = offscreen.routeToFollow.getWaypoints().get(offscreen.routeToFollow.getWaypoints().size() - 2).getPosition();
							} else {
								previousPosition = offscreen.vehicle.getCenter();
							}

							int distance = GeometryUtil.distanceBetween(destination, previousPosition);

							// The search point is projected from the destination by min(distance,
							// 700) - 100. A distance of 300 gives 200, 1000 gives 600, and 50
							// gives -50.
							Position spawnPoint = 
								GeometryUtil.offsetPosition(
									destination, 
									GeometryUtil.angleBetween(previousPosition, destination), 
									Math.min(distance, 700) - 100
								);

							Rectangle location =
								new Rectangle(
									spawnPoint.getRoundedX() - 128,
									spawnPoint.getRoundedY() - 128,
									256,
									256
								);

							Orientation direction = 
								Orientation.between(
									previousPosition.getRoundedX(),
									previousPosition.getRoundedY(),
									destination.getRoundedX(),
									destination.getRoundedY(),
									null
								);

							PositionAndOrientation parkingSpot = 
								mapQuery.getVehicleParkingSpot(offscreen.vehicle, location, direction);

							Log.debug(new StringBuilder()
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
							vehicle.setInitialized(true);

							Route route = offscreen.routeToFollow;
							Orientation facing = route != null && !route.getWaypoints().isEmpty()
								? Orientation.between(
									offscreen.vehicle.getCenterX(),
									offscreen.vehicle.getCenterY(),
									offscreen.routeToFollow.getWaypoints().get(0).getX(),
									offscreen.routeToFollow.getWaypoints().get(0).getY(),
									Orientation.NORTH
								)
								: Orientation.NORTH;

							vehicle.setPosition(vehicle.getX(), offscreen.vehicle.getY(), facing);
						}

						offscreen.character.lastRespawnTime = System.currentTimeMillis();
						return offscreen.originalState;
					}
				} else {
					shiftAhead = false;
				}

				Route routeToFollow = offscreen.routeToFollow;

				if (routeToFollow != null && !routeToFollow.getWaypoints().isEmpty()) {
					// Elapsed display time is converted into 60-per-second frames. 500 ms gives 30
					// frames, and at speed 4 that is 120 units of travel.
					float frames = ((float) time - offscreen.timestampLastPositionUpdate) / 1000.0F * 60.0F;
					offscreen.timestampLastPositionUpdate = time;

					int distanceToTravel = (int) (frames * offscreen.speed);
					int x = getOffsetPosition().getRoundedX();
					int y = getOffsetPosition().getRoundedY();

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

						Route.WayPoint wayPoint = offscreen.routeToFollow.getWaypoints().get(0);

						if (d < distanceToWaypoint) {
							Position p = new Position(0, 0);
							GeometryUtil.setPointFromAngles(x, y, wayPoint.getX(), wayPoint.getY(), d, p);
							x = p.getRoundedX();
							y = p.getRoundedY();
							distanceTravelled += d;
							offscreen.distanceTravelledSinceLastWaypoint += d;
						} else {
							x = wayPoint.getX();
							y = wayPoint.getY();
							distanceTravelled += distanceToWaypoint;

							offscreen.routeToFollow.getWaypoints().remove(0);

							if (offscreen.routeToFollow.getWaypoints().isEmpty()) {
								if (offscreen.routeToFollow.getCompletionCallback() != null) {
									offscreen.routeToFollow.getCompletionCallback().perform();
								}								
							} else {
								// Segment tracking restarts at each reached waypoint. After the
								// last waypoint nothing is reset, because the loop ends when the
								// route is empty.
								offscreen.distanceBetweenCurrentWaypoints =
									GeometryUtil.distanceBetween(
										wayPoint.getPosition(),
										offscreen.routeToFollow.getWaypoints().get(0).getPosition()
									);

								offscreen.distanceTravelledSinceLastWaypoint = 0;
							}								
						}

						if (shiftAhead) {							
							MapScreen screen = MapScreen.getInstance();
							RectangleMutable cameraRel = frameBounds;
							cameraRel.setBounds(x - 200, y - 200, 400, 400);
							finishedTraveling = !screen.isAreaOccupied(cameraRel, false);
						} else {
							finishedTraveling = distanceTravelled >= distanceToTravel;
						}
					} while (!finishedTraveling && !offscreen.routeToFollow.getWaypoints().isEmpty());

					if (offscreen.vehicle == null) {
						// The collision box offset is subtracted so the collision point, not the
						// sprite origin, lands on the computed position. A vehicle is placed by
						// its top-left, which is the center minus half its size.
						setX(x - getHitBounds().getMinX2());								
						setY(y - getHitBounds().getMinY2());
					} else {
						offscreen.vehicle.getVehicleEntity().getPosition()
							.setIntegerCoordinates(x - offscreen.vehicle.getWidth() / 2, y - offscreen.vehicle.getHeight() / 2);
					}

					// Once a route with a target (a chase route on foot, any route driven) is used up,
					// a pedestrian is paused and a vehicle driver is blocked, as VehicleRouteDriver
					// blocks him on screen. A character of any other type is reported as an error.
					if (offscreen.routeToFollow.getWaypoints().isEmpty() && (offscreen.vehicle != null || offscreen.routeToFollow.isRouteClosed())) {					
						if (offscreen.vehicle == null) {
							if (offscreen.character instanceof Pausable) {
								((Pausable) offscreen.character).setPaused(true);
							} else {
								PrivabexEngineCoreLoader.reportMessage(new String(new char[]{'P', (char) Math.abs(101), 'd', (char) Math.abs(101),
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
								PrivabexEngineCoreLoader.reportMessage(new String(new char[]{(char) (int) Math.abs(86.0F), (char) Math.abs(101),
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
					setX(offscreen.vehicle.getX());								
					setY(offscreen.vehicle.getY());					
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
					if (state.getClass().equals(StateInjuryFlynching.class) && getWeaponType().getBurstSize() > 1
							&& shootingNoVehicle.getCurrentShotSequence() != null
							&& !(AbstractPlayer.this instanceof RemotePlayerAbstract)) {
						Log.debug(new String(new char[]{(char) (int) Math.abs(73.0), 'n', (char) (int) Math.abs(106L),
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
					Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101L), 's', 'e',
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
							+ getCharacter() + new String(new char[0]));

					Callback onTimeout = waitingForTransaction.onTimeout;

					if (onTimeout != null) {
						onTimeout.perform();
					}

					return new StateIdle(waitingForTransaction.character);
				}

				return null;
			}
		};

    /**
     * These rings are static, so shots from every player share one history of five timestamps
     * each.
     */
    private static TimestampRing pathBufferA = new TimestampRing(5);

    private static TimestampRing commandQueue = new TimestampRing(5);

    private static TimestampRing cooldownHistory = new TimestampRing(5);

    private TransitionOld transition;

    private boolean active;

    private TransitionHolder flashEffect;

    private long cooldownEnd;

    Cooldown stateMachine;

    private CharacterAnimationSet cachedAnimationSet;

    /**
     * Cached footprint, created on first use
     */
    private ObstacleGrid.AgentFootprint cachedLayer;

    private SpriteInstance sprite3;

    private boolean locked;

    private Orientation facing2;

    private RectangleMutable hitBox2 = new RectangleMutable();

    private RectangleMutable clipBox = new RectangleMutable();

    /**
     * Opacity to render the sprite
     */
    private double opacity = 1.0d;

    Object hitLock = new Object();

    Object lock = new Object();

    public interface PlayerHandle {

        AbstractPlayer getPlayer();

        int getIndex();

        int getCount();

        boolean isActive();

        AbstractPlayer getLeader();

    }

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

    /**
     * Applies the pending state under hitLock, then queues the follow-up tasks.
     */
    private Callback hitCheck = new Callback() {

        @Override
        public void perform() {

            /*
             * Offscreen players, and busy non-human players while the engine
             * is throttled or zoomed, are only updated some of the time.
             */
            boolean skipUpdate = isOffscreen() ? !(Math.random() < 0.1)
                    : !(getCurrentState().character instanceof HumanPlayer) && locked
                    && (PrivabexEngineCoreLoader.getInstance().isThrottled()
                    || PrivabexEngineCoreLoader.getInstance().isScaledViewport())
                    && !(Math.random() < 0.25);

            if (skipUpdate) {
                return;
            }

            locked = true;

            synchronized (hitLock) {
                CharacterState toState = null;

                // While the current state is a StateHitByVehicle, the pending state is not taken
                // as the target.
                if (!(getCurrentState() instanceof StateHitByVehicle)) {
                    toState = state2;
                }

                // When both the pending state and the current state are final, the pending state
                // is dropped and no target is taken, so the transition below gets null.
                if (isDeadState(state2) && isDeadState(getCurrentState())) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(107.0),
                            (char) (int) Math.abs(105.0), (char) Math.abs(112), (char) (int) Math.abs(112L),
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(103.0F), ' ', 'd', 'e', (char) (int) Math.abs(102L),
                            (char) Math.abs(101), 'r', (char) Math.abs(114), 'e', 'd', (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(115.0F), 't', 'a', (char) Math.abs(116),
                            (char) (int) Math.abs(101L), ' ', (char) Math.abs(102), 'r', (char) Math.abs(111),
                            (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32L), 'i',
                            (char) (int) Math.abs(110.0F), (char) (int) Math.abs(106.0F), (char) Math.abs(117), 'r',
                            (char) (int) Math.abs(121.0F), ' ', (char) (int) Math.abs(91.0F)})
                            + String.valueOf(state2) + new String(new char[]{']',
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(115.0), ' ', 'c', (char) Math.abs(117),
                            (char) (int) Math.abs(114.0), 'r', (char) (int) Math.abs(101.0), 'n', 't', ' ',
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F), 'a', 't',
                            (char) Math.abs(101), ' ', 'i', 's', (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                            'l', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(97.0), (char) Math.abs(100), 'y', (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(97.0F), 'd',
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + getCurrentState()
                            + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                    state2 = null;

                    toState = null;
                }

                // toState may be null here, either because nothing is pending or because it was
                // held back above.
                if (!getCurrentState().equals(toState)) {
                    transitionTo(toState);
                }

                // Clearing the pending state once it is reached, or once the current state is
                // final, stops it being applied again on the next run.
                if (getCurrentState().equals(state2) || isDeadState(
                        getCurrentState())) {
                    state2 = null;
                }
            }

            // The sight, collision and pathing tasks are queued only after the state change, and
            // only for onscreen players.
            if (!isOffscreen()) {
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(sightTask);
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(positionSubscription);
                PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(updateSubscription);
            }

        }
    };

    private WorkerTask hitCheckTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(hitCheck);

    private WorkerTask positionSubscription = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(
            new Callback() {

                @Override
                public void perform() {

                    Shape hitbox = map.getAccessibleArea();

                    handleShapeCollision(hitbox);

                }

            });

    private Position collisionPointA = new Position(0, 0);

    private Position targetPosition = new Position(0, 0);

    private RectangleMutable hitBox = new RectangleMutable();

    private WorkerTask sightTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new Callback() {

        @Override
        public void perform() {

            // The map's player update has already moved the character this step (queueStep
            // follows it); moving again here walked every character at twice its speed.
            boolean visible = MapScreen.getInstance().isRectangleVisible(
                    getHitbox());

            // Refresh the HUD when the player's visibility changed during the update
            if (getVelocity().isMoving() && visible != MapScreen.getInstance()
                    .isRectangleVisible(
                            getHitbox())) {
                MapScreen.getInstance().getMiniMap().requestRedraw();
            }

        }
    });

    private PositionAndOrientation placement = new PositionAndOrientation(0, 0, null);

    private MapPhysics.SlopeResult contactResult = new MapPhysics.SlopeResult(0.0f,
            null);

    private Set<Orientation> blockedDirections = new HashSet<Orientation>();

    private RectangleMutable areaNormal = new RectangleMutable();

    private RectangleMutable areaExtended = new RectangleMutable();

    private TimestampRing cacheSlots = new TimestampRing(3);

    private TimestampRing attackTimes = new TimestampRing(2);

    private Map<String, List<MapInstanceAbstract.AreaEntry>> areaCache = new HashMap<String, List<MapInstanceAbstract.AreaEntry>>();

    private RectangleMutable dirtyBounds = new RectangleMutable();

    private List<VehicleInstance> nearbyVehicles = new ArrayList<VehicleInstance>();

    private WorkerTask updateSubscription = PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(new Callback() {

        @Override
        public void perform() {

            updatePathing();

        }

    });

    private Position anchorPosition = new Position(0, 0);

    private Position offsetPosition = new Position(0, 0);

    private BaseCharacter character;

    private MapInstanceAbstract.MapQueryAbstract floorQuery;

    private MapInstanceAbstract.MapQueryAbstract areaQuery;

    private MapInstanceAbstract.MapQueryAbstract mapQuery3;


    private Set<AbstractPlayer> nearbyPlayers;

    private VehicleControl vehicleControl;

    private volatile CharacterState currentState;

    public AbstractPlayer(BaseCharacter player, CharacterState initialState, MapInstanceAbstract map) {

        character = player;
        // Values are refreshed before the sprite name and health are read from them.
        player.refreshValues();

        player.setSpriteName(player.getSpriteName() == null ? getResourceName()
                : player.getSpriteName());

        /**
         * Health
         */
        player
                .setHealth(player.getHealth() <= 0 && !(this instanceof RemotePlayerAbstract) ? getViewRange()
                        : player.getHealth());
        // Negative coordinates are clamped to 0 and the rest are rounded.
        player.getPosition().setX(Math.max(0, player.getPosition().getRoundedX()));
        player.getPosition().setY(Math.max(0, player.getPosition().getRoundedY()));
        this.map = map;
        mapQuery2 = map.createQuery();
        floorQuery = map.createQuery();
        areaQuery = map.createQuery();
        // the query of the approach and free-spot searches (computeApproachPosition)
        mapQuery = map.createQuery();
        mapQuery3 = map.createQuery();

        velocity = new Velocity() {

            // Any velocity change clears cooldownEnd. A stop is reported only when this component
            // goes from nonzero to zero and leaves both components zero. For example, from (3, 2),
            // setX(0) sends nothing and the following setY(0) sends one message.
            @Override
            public void setX(float x) {

                cooldownEnd = 0;

                float previousX = getX();

                super.setX(x);

                // Report a stop once the player has come to rest
                if (previousX != 0 && getX() == 0 && getY() == 0) {
                    if (AbstractPlayer.this instanceof HumanPlayer || (AbstractPlayer.this instanceof Gangster && ((Gangster) AbstractPlayer.this).isLeaderGangster())) {
                        // Only human players and leader gangsters report stops. The Enemy argument
                        // is this player when it is an Enemy, otherwise null.
                        MapScreen.getInstance()
                                .sendCometMessage(new CometMessagePlayer.UpdateMovementStopped(), AbstractPlayer.this instanceof Enemy ? (Enemy) AbstractPlayer.this : null);
                    }
                }

            }

            @Override
            public void setY(float y) {

                cooldownEnd = 0;

                float previousY = getY();

                super.setY(y);

                if (previousY != 0 && getX() == 0 && getY() == 0) {
                    if (AbstractPlayer.this instanceof HumanPlayer || (AbstractPlayer.this instanceof Gangster && ((Gangster) AbstractPlayer.this).isLeaderGangster())) {
                        MapScreen.getInstance()
                                .sendCometMessage(new CometMessagePlayer.UpdateMovementStopped(), AbstractPlayer.this instanceof Enemy ? (Enemy) AbstractPlayer.this : null);
                    }
                }

            }

        };

        pendingStates = new ArrayList<Engagement>();

        opacity = 1.0d;
        nearbyPlayers = new HashSet<AbstractPlayer>();

        vehicleControl = new VehicleControl();
        addListener(DelayEvent.subscribe(new DelayEvent.Handler() {

            @Override
            public void onDelay(DelayEvent event) {

                // Shift the companions' timestamps by the delay
                synchronized (companionsLock) {

                    for (Engagement engagement : AbstractPlayer.this
                            .getCompanions()) {
                        engagement.lastHitTime += event.getDelay();
                        engagement.lastAttackTime += event.getDelay();
                    }

                }

            }
        }, false));

        // The initial state must not be null; its character is pointed at this player.
        currentState = initialState;
        currentState.character = this;

    }

    /**
     * False when the resource name matches either of the two fixed names.
     */
    private boolean isGenericResource() {
        return !getResourceName()
                .equals(new String(new char[]{'e', 'n', (char) Math.abs(101), (char) Math.abs(109),
                (char) Math.abs(121), (char) (int) Math.abs(48.0F), (char) (int) Math.abs(49L)})) && !getResourceName()
                .equals(new String(new char[]{(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0),
                (char) Math.abs(108), (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'e', (char) Math.abs(111),
                (char) (int) Math.abs(102.0), 'f', (char) (int) Math.abs(105.0), (char) Math.abs(99), 'e',
                (char) Math.abs(114)}));
    }

    private void setCollisionFilter(MapPhysics physics, boolean
            collides) {

        // Only bodies that already exist and have a fixture are touched.
        if (physicsBody != null && createPhysicsBody(physics).getFixtureList() != null) {

            Filter fixtureFilter = createPhysicsBody(physics).getFixtureList().getFilterData();

            // With collides set, a selectable player gets mask 0x15 and any other player gets 0x8
            // | 0x15 = 0x1D. Without it the mask is 0, so the body is left out of these
            // collisions.
            fixtureFilter.maskBits = collides ? (isSelectable() ? 0x0 : 0x8)
                    | 0x15 : 0x0;

        }

    }

    private void setPlayerCollisionFilter(boolean collides) {
        setCollisionFilter(MapScreen.getInstance().getGameState(), collides);
    }

    /**
     * Sets the velocity that moves the character towards the given point.
     *
     * @param x The target x coordinate
     * @param y The target y coordinate
     */
    private Float aimTowards(int x, int y) {

        cooldownEnd = 0;

        float distanceX;

        // Distances are measured from the position plus the bounding box minimum offset, not from
        // the raw position.
        distanceX = x
                - (character.getPosition().getX() + this.getBounds2()
                .getMinX2());
        float absoluteDistanceX = Math.abs(distanceX);
        float distanceY;

        distanceY = y
                - (character.getPosition().getY() + this.getBounds2()
                .getMinY2());
        float absoluteDistanceY = Math.abs(distanceY);

        Float slope = Math.abs((y - (character.getPosition()
                .getY() + this.getBounds2().getMinY2()))
                / (x - (character.getPosition()
                .getX() + this
                .getBounds2().getMinX2())));

        float maxSpeed = getEffectiveSpeed();

        // Within one step on both axes, the speed shrinks to the larger remaining distance so the
        // target is reached without overshoot. For example, with speed 5 and 3 by 2 pixels left,
        // the step is 3 across and 2 down.
        if (absoluteDistanceX < getEffectiveSpeed()
                && absoluteDistanceY < getEffectiveSpeed()) {
            maxSpeed = Math.max(absoluteDistanceX, absoluteDistanceY);
        }
        // On the point itself the slope is 0/0 (NaN), and 0 / NaN made the step NaN (and the
        // position with it): any finite slope gives the zero step there.
        if (slope.isNaN()) {
            slope = 1.0F;
        }

        float calculatedX;

        // The dominant axis moves at full speed and the other is scaled by the slope. For example,
        // a distance of (10, -5) at speed 4 gives a slope of 0.5 and a velocity of (4, -2).
        if (absoluteDistanceX > absoluteDistanceY) {
            calculatedX = maxSpeed;
        } else {
            calculatedX = maxSpeed / slope;
        }

        if (distanceX < 0) {
            calculatedX *= -1;
        }

        float calculatedY;

        if (absoluteDistanceX > absoluteDistanceY) {
            calculatedY = maxSpeed * slope;
        } else {
            calculatedY = maxSpeed;
        }

        if (distanceY < 0) {
            calculatedY *= -1;
        }

        velocity.setX(calculatedX);
        velocity.setY(calculatedY);

        // Facing is changed only when the player is not already on the target point.
        if (getX() + this.getBounds2().getMinX2() != x
                || getY() + this.getBounds2().getMinY2() != y) {
            facing2 = Orientation
                    .between(getX() + this.getBounds2().getMinX2(),
                            getY() + this.getBounds2().getMinY2(), x, y, this
                                    .getOrientation());
        }

        return slope;

    }

    public ObstacleGrid.AgentFootprint getCollisionLayer() {

        if (cachedLayer == null) {
            cachedLayer = getMapInstance().getGraph().createFootprint();
        }

        return cachedLayer;
    }

    /**
     * Centres this player's bounding box on the vehicle position plus the reference offset.
     * Returns the box's top-left corner, or null when that area is blocked. For example, vehicle
     * (100, 50), offset (10, -4) and a 20 by 30 box give (100, 31).
     */
    private Position findExitPosition(VehicleInstance vehicle, Position reference, SeatPosition seat) {

        Position start = new Position(vehicle.getX() + reference.getRoundedX(),
                vehicle.getY() + reference.getRoundedY());

        Position rectangle = new Position(start.getRoundedX() - this.getBounds2().getWidth() / 2,
                start.getRoundedY() - this.getBounds2().getHeight() / 2);

        boolean collides = mapQuery2.isInOutOfBoundsArea(rectangle.getRoundedX(),
                rectangle.getRoundedY(), this.getBounds2()
                        .getWidth(),
                this.getBounds2().getHeight(), true, null,
                null);

        if (!collides) {
            return rectangle;
        } else {

            return null;

        }

    }

    private void fireWeapon(int x, int y, int kickOffset) {

        // A player with zero opacity fires nothing and records no timestamps.
        if (opacity == 0) {
            return;
        }

        // A shotgun fires five pellets and every other weapon fires one. Each pellet gets its own
        // on-screen indicator.
        int pelletNumber = (this.getWeaponType().equals(WeaponType.SHOTGUN)) ? 5
                : 1;

        for (int i = 0; i < pelletNumber; i++) {

            // kickOffset is subtracted from y for every aim point and for the angle below.
            Position sightPoint = new Position(x, y - kickOffset);

            if (this.getWeaponType().equals(WeaponType.SHOTGUN)) {

                // Each pellet's aim point is moved by a random amount between -25 and 0 on each
                // axis.
                sightPoint.setX((int) Math.round(sightPoint.getRoundedX()
                        - 25 + Math.random() * 25.0));
                sightPoint.setY((int) Math.round(sightPoint.getRoundedY()
                        - 25 + Math.random() * 25.0));

            }

            /**
             * Add a rendered part for each pellet
             */
            Position holdPoint = this.getOrLoadResource().getWeaponOffset(
                    this.getWeaponType(), this.getOrientation());
            Position firePoint = new Position(this.getX()
                    + holdPoint.getRoundedX(), this.getDepth() + holdPoint
                    .getRoundedY());

            MapScreen.getInstance().addPlayerIndicator(this,
                    firePoint,
                    sightPoint, this.getWeaponType().equals(
                            WeaponType.SHOTGUN
                    ));
        }

        // The muzzle effects start from the weapon set's hold point and use getY, whereas the
        // indicators above use the cached resource offset and getAdjustedY.
        Position holdPoint = WeaponSpriteSet.getHoldPosition(this
                .getWeaponType(), this.getOrLoadResource(), this
                .getOrientation());
        Position firePoint = new Position(this.getX() + holdPoint.
                getRoundedX(),
                this.getY() + holdPoint.getRoundedY()
        );
        double angle = GeometryUtil.angleDegrees(x, y - kickOffset,
                getCenterX3(), this.getCenterY());

        Position destination;
        Sprite bullet = SpriteFactory.getSmokePuff64();
        int distance = (int) (Math.random() * 4.0 + 8.0);
        double spread = Math.random() * 16.0 - 8.0;

        Sprite damageSprite = SpriteFactory.getMuzzleFlashPistol();
        int impactFrames = (int) Math.round(3 * Math.random()) + 3;

        int bulletSpeed = 6;
        int spreadWidth;
        int bulletLeeway;
        int bulletSpread;

        if (this.getWeaponType().equals(WeaponType.MACHINEGUN)) {

            bullet = SpriteFactory.getSmokePuff32();
            distance = (int) (Math.random() * 15.0 + 5.0);
            spread = Math.random() * 40.0 - 20.0;
            impactFrames = (int) Math.round(3 * Math.random()) + 3;

            bulletSpeed = 4;
            spreadWidth = 4;
            bulletSpread = 14;

            bulletLeeway = 25;

        } else if (this.getWeaponType().equals(WeaponType.SHOTGUN)) {

            bullet = SpriteFactory.getSmokePuff128();
            distance = (int) (Math.random() * 6.0 + 10.0);
            damageSprite = SpriteFactory.getMuzzleFlashShotgun();
            impactFrames = (int) (10 * Math.random()) + 6;

            spreadWidth = 15;
            bulletSpread = 20;

            bulletLeeway = 15;

        } else {

            bulletSpeed = 5;
            spreadWidth = 8;
            bulletSpread = 36;

            bulletLeeway = 0;

        }

        Position startLocation = new Position((int) ((float) firePoint
                .getRoundedX() - bullet.getFrameWidth() / 2), (int) ((float) firePoint
                .getRoundedY() - bullet.getFrameHeight() / 2));

        // One add or subtract brings the angle back into 0 to 360 because the spread is at most 20
        // degrees. For example, 350 + 15 = 365 becomes 5.
        double actualAngle = angle + spread;

        if (actualAngle < 0) {
            actualAngle += 360;
        }

        if (actualAngle > 360) {
            actualAngle -= 360;
        }

        destination = GeometryUtil.offsetPosition(startLocation, (int) actualAngle, distance);

        float bulletVelocityX = destination.getRoundedX() - startLocation.getRoundedX();
        float bulletVelocityY = destination.getRoundedY() - startLocation.getRoundedY();

        AnimatedEffect bulletEffect = new AnimatedEffect(
                new SpriteInstance(bullet), startLocation.getRoundedX(),
                startLocation.getRoundedY(), this.getElevation()
        );

        bulletEffect.getSprite().setVelocityProfile(
                new Sprite.SpriteVelocityProfile(bulletVelocityX,
                        bulletVelocityY, bulletLeeway, 90, true)
        );

        MapScreen.getInstance().addDrawable(bulletEffect);

        pathBufferA.record();

        AnimatedEffect effect = new AnimatedEffect(new SpriteInstance(damageSprite),
                firePoint.getRoundedX() - damageSprite.getFrameWidth() / 2,
                firePoint.getRoundedY() - damageSprite.getFrameHeight() / 2,
                this.getElevation()
        );

        // Every weapon except the machine gun gives the muzzle effect the bullet's velocity, so it
        // drifts with the shot.
        if (!this.getWeaponType().equals(WeaponType.MACHINEGUN)) {

            Sprite.SpriteVelocityProfile profile = new Sprite.SpriteVelocityProfile(bulletVelocityX,
                    bulletVelocityY, 0, 100, false);

            effect.getSprite().setVelocityProfile(profile);

        }

        // The muzzle effect keeps running only when the player faces north, northeast or
        // northwest.
        if (!this
                .getOrientation().equals(
                        Orientation.NORTH
                ) &&
                !this
                        .getOrientation().equals(
                                Orientation.NORTHEAST
                        )
                &&
                !this.getOrientation().equals(
                        Orientation.NORTHWEST
                )) {
            effect.stop();
        }

        MapScreen.getInstance().addDrawable(effect);

        cooldownHistory.record();

        for (int i = 0; i < impactFrames; i++) {

            // The angle drifts from particle to particle by up to half of bulletSpread either way.
            // The halves are exact for 14, 20 and 36: 7, 10 and 18.
            actualAngle += (Math.random() * bulletSpread - bulletSpread / 2);

            if (actualAngle < 0) {
                actualAngle += 360;
            }

            if (actualAngle > 360) {
                actualAngle -= 360;
            }

            double impactAngle = (int) actualAngle;

            // Each particle travels a random distance from bulletSpeed to bulletSpeed +
            // spreadWidth, for example 5 to 13 for the default weapon. The shotgun keeps the
            // default speed of 6.
            destination = GeometryUtil
                    .offsetPosition(firePoint, impactAngle,
                            (int) (Math.random()
                                    * spreadWidth
                                    +
                                    bulletSpeed));

            AnimatedEffect spriteInstance = new AnimatedEffect(new SpriteInstance(SpriteFactory.getParticleSpark()),
                    firePoint.getRoundedX(), firePoint.getRoundedY(), this.getElevation()
            );
            spriteInstance.getSprite().setVelocityProfile(
                    new Sprite.SpriteVelocityProfile(destination.getX() - firePoint.getRoundedX(),
                            destination.getY() - firePoint.getRoundedY(), 0, 90, true
                    ));

            MapScreen.getInstance().addDrawable(spriteInstance);

        }

        commandQueue.record();
    }

	/**
	 * This static ring of capacity 5 is shared by every player instance.
	 */
	private static TimestampRing _mowedAreas = new TimestampRing(5);

	private long elapsedTime;

	private AnimatedEffect placedEffect;

	private int stepCount;

	private Orientation facing;

	private int frameIndex;

	/**
	 * The reference is volatile because the array is replaced and cleared from callbacks as well
	 * as the owning code.
	 */
	private volatile RectangleMutable[] collisionBoxes;

	private int attackCooldown;

	private boolean isMoving;

	private ActionData state;

	private MapInstanceAbstract.MapQueryAbstract mapQuery;

	private SpriteStateView spriteState;

	private Boolean orientationLockFlag;

	private volatile Position lastPosition = new Position(0, 0);

	private Object boundsLock = new Object();

	private Object physicsLock = new Object();

	private TimestampRing halt = new TimestampRing(3);

	private Map<String, List<MapInstanceAbstract.PausedRoute>> pausedRoutes = new HashMap<String, List<MapInstanceAbstract.PausedRoute>>();

	private List<VehicleInstance> overlapBuffer = new ArrayList<VehicleInstance>();

	private Position lastCheckedPosition = new Position(0,0);

	private void placeSprite(final Position p, final boolean blockArea) {
		// The effect is placed only once the sprite has loaded. placedEffect holds only the most
		// recently loaded one.
		SpriteFactory.loadSpriteAsync(new CallbackParam<Sprite>(){
			@Override
			public void perform(final Sprite _sprite) {
				// The sprite is centred on p. A 40x20 sprite at (100,100) is drawn from (80,90).
				final int X = p.getRoundedX() - _sprite.getFrameWidth()/2;
				final int Y = p.getRoundedY() - _sprite.getFrameHeight()/2;
				placedEffect = new AnimatedEffect(new SpriteInstance(_sprite), X, Y, Integer.valueOf(getElevation()));
				placedEffect.setActive(true);
				placedEffect.setTriggerFrame(_sprite.getFrameCount()-1);
				MapScreen.isWorkerMode();
				MapScreen.getInstance().addDrawable(placedEffect);
				if (PrivabexEngineCoreLoader.getInstance().isFastMode()) {
					// The effect ticks once per frame duration until one frame duration before the
					// trigger frame. With trigger 9 and duration 1 that is 8 ticks.
					for (float f = 0.0f; f < (placedEffect.getTriggerFrame() - _sprite.getScale()); f += _sprite.getScale()) {
						placedEffect.tick();
					}
				}
				if (blockArea) {
					// The obstacle keeps the middle 40% of each side. A 100x50 sprite gives a
					// 40x20 obstacle offset by (30,15).
					double INSET = 0.3;//30% inset
					int insetX = (int)(_sprite.getFrameWidth() * INSET);
					int insetY = (int)(_sprite.getFrameHeight() * INSET);
					MapScreen.getInstance().getGameState().addRectangleBody(
						new Rectangle(
							X + insetX,
							Y + insetY,
							_sprite.getFrameWidth() - insetX*2, 
							_sprite.getFrameHeight() - insetY*2
						)
					);
				}
			}
		});
	}

	private boolean isBodyMoving() {
		Body body = physicsBody;
		// A missing body counts as not moving.
		return body != null && body.getLinearVelocity()
			.length() > 0.0F;
	}

	private void pushRecentRect(Rectangle recentRect) {
		if (collisionBoxes == null) {
			collisionBoxes = new RectangleMutable[getInteractionRange()];
		}
		// The oldest slot's rectangle object is reused instead of allocated, then every entry
		// shifts one place toward the end. The newest box always sits at index 0. The array size
		// is fixed by getInteractionRange() on first use.
		RectangleMutable mutableRectangle = collisionBoxes[collisionBoxes.length - 1];
		if (mutableRectangle == null) {
			mutableRectangle = new RectangleMutable();
		}
		mutableRectangle.setBounds(
			recentRect.getX(), 
			recentRect.getY(), 
			recentRect.getWidth(), 
			recentRect.getHeight()
		);
		for (int i = collisionBoxes.length - 1; i > 0; i--) {
			collisionBoxes[i] = collisionBoxes[i - 1];
		}
		collisionBoxes[0] = mutableRectangle;
	}

	private boolean hasRoutesFor(final AbstractPlayer player) {
		// This key must be built exactly as in runRoutesFor, or paused routes are never found.
		String string = player.getEntityId() + new String(new char[]{(char) Math.abs(95)}) + player.getCounter();
		List<MapInstanceAbstract.PausedRoute> cache = pausedRoutes.get(string);
		return cache != null && !cache.isEmpty();
	}

	/**
	 * Only the east-west part is mirrored and the north-south part is kept. Any orientation not
	 * listed returns null.
	 */
	public static Orientation oppositeOf(Orientation o) {
		if (o.equals(Orientation.NORTHWEST))return Orientation.NORTHEAST;
		if (o.equals(Orientation.WEST))return Orientation.EAST;
		if (o.equals(Orientation.SOUTHWEST))return Orientation.SOUTHEAST;
		if (o.equals(Orientation.SOUTHEAST))return Orientation.SOUTHWEST;
		if (o.equals(Orientation.EAST))return Orientation.WEST;
		if (o.equals(Orientation.NORTHEAST))return Orientation.NORTHWEST;
		return null;
	}

	public static class EnterVehicleRoute extends Route {
		private static final long serialVersionUID = 1L;
		private VehicleInstance vehicle;
		public EnterVehicleRoute(VehicleInstance vehicle, final List<WayPoint> l) {
			super(l);
			this.vehicle = vehicle;
		}
		VehicleInstance getVehicle() {
			return vehicle;
		}
	}

	static class StateIdle extends CharacterState implements ICharacterState, StateHasIdleAnimation{
		public StateIdle(AbstractPlayer agent, boolean revive) {
			super(agent, true);
			this.reviving = revive;
		}
		
		public StateIdle(AbstractPlayer agent) {
			this(agent, false);
		}

		@Override
		protected boolean canWalkOrRun() {
			return true;
		}

		boolean drawWeaponRequested;
		boolean routePausedHeadingIntoVehiclePath;
		boolean runningOutOfVehiclePath;
		private boolean reviving;
	}

	public static class StateIdleInVehicle extends StateDriving implements ICharacterState {
		StateIdleInVehicle(AbstractPlayer agent, boolean b, VehicleInstance vehicle, SeatPosition seat) {
			super(agent, b, vehicle, seat);
		}

		AbstractPlayer attackRequested;

		public void requestAttack(AbstractPlayer target) {
			attackRequested = target;
		}

	}

	StateIdleInVehicle createVehicleState(VehicleInstance vehicle, SeatPosition seat) {
		StateIdleInVehicle state = new StateIdleInVehicle(this, false, vehicle, seat);
		state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
			@Override
			public void perform(CharacterState obj) {
				// The recent collision boxes are dropped on entering the vehicle, so earlier
				// positions no longer count.
				for (int i = 0; collisionBoxes != null && i < collisionBoxes.length; i++) {
					collisionBoxes[i] = null;
				}
				// Body changes happen under PhysicsSync.lock. The value gains 8 only when the
				// player is not selectable.
				synchronized (PhysicsSync.lock) {
					getPhysicsBody().getFixtureList().getFilterData().maskBits = (!isSelectable() ? 8 : 0) | 1;
					getPhysicsBody().setActive(false);
				}
			}
		});
		return state;
	}

	private boolean isHorizontalDominant(double dx, double dy) {
		// This is true when either delta is zero, or when both share a sign and |dx| > |dy|. dx=3,
		// dy=2 gives true, and dx=3, dy=-2 gives false.
		return dy == 0 || dx == 0 || (Math.signum(dx) == Math.signum(dy) && Math.abs(dx) > Math.abs(dy));
	}

	private void fireShot() {
		// In a vehicle, no casing is made when the point 30 units from the fire position, two
		// orientation steps clockwise, falls inside the vehicle's area bounds.
		if (getVehicle() != null) {
			Position pos = WeaponSpriteSet.getFirePosition(
				getWeaponType(), 
				getOrLoadResource(), 
				getOrientation()
			);
			Position p2 = GeometryUtil.offsetPosition(new Position(getX() + pos.getX(), getY() + pos.getY()),
				getOrientation()
					.rotateClockwise()
					.rotateClockwise()
					.getDegrees(), 30.0);
			if (getVehicle().getAreaBounds().containsPoint(p2.getRoundedX(), p2.getRoundedY())) {
				return;
			}
		}
		// Machine guns skip the casing for about 30% of shots.
		if (getWeaponType().equals(WeaponType.MACHINEGUN) && Math.random() > 0.699999988079071) {
			return;
		}
		MapScreen.getInstance().addDrawable(
			new ShellCasing(this)
		);
	}

	public static int getInstanceCounter() {
		return instanceCounter;
	}

	public void destroy() {
		Log.debug(new String(new char[]{'d', 'i', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(67.0),
				(char) Math.abs(111), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(108L), (char) Math.abs(101), 't', (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(100.0), '(', (char) Math.abs(41), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
				(char) Math.abs(104), (char) Math.abs(111), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0),
				'f', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(91.0)})
				+ this + new String(new char[]{(char) (int) Math.abs(93.0)}));
		getCollisionLayer().moveBy(this, 0, 0);
		processEffects();
		for (AI ai : map.getAis()) {
			if (ai instanceof Enemy) {
				((Enemy)ai).clearIgnoredPlayer(this);
			}
		}
		// The route is cleared under routeLock, like other route changes.
		synchronized (routeLock) {
			setRoute(null);
		}
		pausedRoutes.clear();
	}

	private void updatePathing() {
		// The query is created lazily once and reused afterwards.
		if (mapQuery == null) {
			mapQuery = map.createQuery();
		}
		CharacterState state = getCurrentState();
		VehicleInstance vd = getVehicle();
		if (vd != null) {
			if (state instanceof VehicleRouteDriver && MapScreen.getInstance().isRectangleVisible(getBounds())) {
				// mapQuery is shared, so every query on it is synchronized.
				synchronized (mapQuery) {
					Rectangle displayZoomRect = MapScreen.getInstance().getMiniMap().getViewport();
					List<VehicleInstance> vehicles = mapQuery.getVehicles(
									displayZoomRect.getMinX2(),
									displayZoomRect.getMinY2(),
									displayZoomRect.getWidth(),
									displayZoomRect.getHeight()
							);
					Rectangle vdBox = vd.getSpriteBounds();
					for (VehicleInstance v : vehicles) {
						// The player's own vehicle is never treated as an obstacle.
						if (v.equals(vd)) continue;
						MapArea area = v.getAreasByOrientation().get(v.getOrientation());
						if (vdBox != null && 
								RectangleUtil.rectanglesTouch(
										vdBox.getMinX2(), vdBox.getMinY2(), vdBox.getWidth(), vdBox.getHeight(),
										area.getX3(), area.getY3(), area.getWidth2(), area.getHeight2())) {
							((VehicleRouteDriver)state).vehicleInPath(v);
						}
					}					
				}
			}
			return;
		}
		boolean idleState = state instanceof StateIdle;
		if (idleState && (((StateIdle)state).routePausedHeadingIntoVehiclePath ||
				((StateIdle)state).runningOutOfVehiclePath)) {
			// While either flag is set, the check reruns on only about 5% of calls. Otherwise the
			// flags stay as they are.
			if (!(Math.random() < 0.05)) {
				return;
			}
		}
		// Both flags are cleared before re-evaluation. An earlier pause is remembered so the
		// look-ahead below can use the longer distance.
		boolean wasPausedForVehiclePath = false;
		if (idleState) {
			wasPausedForVehiclePath = ((StateIdle)state).routePausedHeadingIntoVehiclePath;
			((StateIdle)state).routePausedHeadingIntoVehiclePath = false;
			((StateIdle)state).runningOutOfVehiclePath = false;
		}
		boolean inProximityToVehicle = !mapQuery2.getVehiclesWithProjectedPositionsIntersecting(
				getCollisionBounds().getMinX2(), getCollisionBounds().getMinY2(), getCollisionBounds().getWidth(), getCollisionBounds().getHeight()).isEmpty();
		if (!inProximityToVehicle) {
			return;
		}
		Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
		// The test area is the viewport grown by half its size on every side. An 800x600 viewport
		// at (0,0) becomes (-400,-300) with size 1600x1200.
		boolean playerOnScreen = RectangleUtil.rectanglesIntersect(viewport.getMinX2() - viewport.getWidth()/2, viewport.getMinY2() - viewport.getHeight()/2, viewport.getWidth()*2, viewport.getHeight()*2, getX(), getY(), getWidth(), getHeight());
		if (!playerOnScreen) return;
		synchronized (overlapBuffer) {
			overlapBuffer.clear();
			
			synchronized (mapQuery) {
				List<VehicleInstance> possibleVehicles = 
					mapQuery.
					getVehicles(
						viewport.getMinX2() - viewport.getWidth()/2, 
						viewport.getMinY2() - viewport.getHeight()/2, 
						viewport.getWidth()*2, 
						viewport.getHeight()*2
					);
				for (VehicleInstance vehicle : possibleVehicles) {
					if (vehicle == null) continue;
					AbstractPlayer driver = vehicle.getDriver();
					// Only moving vehicles with an on-screen driver are kept for the checks below.
					if (driver != null && 
							!driver.isOffscreen() && vehicle.getSpeed() > 0.0F) {
						overlapBuffer.add(vehicle);
					}
				}
			}
			if (!overlapBuffer.isEmpty()) {
				// computed at most once, on first need
				Boolean playerInVehicleArea = null;
				for (VehicleInstance vehicle : overlapBuffer) {
					if (overlapsVehicle(vehicle)) {
						if (vehicle.getDriver() != null && vehicle.getDriver().getCurrentState() instanceof VehicleRouteDriver) {
							((VehicleRouteDriver)vehicle.getDriver().getCurrentState()).pedestrianInPath(this);
						}
					}
				}
				boolean blocked = false;
				for (VehicleInstance v : overlapBuffer) {
					Rectangle vehicleBox = v.getBodyBounds(true);
					if (vehicleBox == null || !vehicleBox.intersectsRectangle(getCollisionBounds())) {
						continue;
					}
					boolean vehicleOccupiedByRemotePlayer = v.getDriver() instanceof HumanPlayer;
					// A vehicle driven by a HumanPlayer always blocks. Any other vehicle is
					// ignored only when the player stands in a vehicle area and the vehicle's own
					// area bounds meet no vehicle area.
					boolean ignorable = !vehicleOccupiedByRemotePlayer
							&& (playerInVehicleArea = playerInVehicleArea != null ? playerInVehicleArea.booleanValue()
									: !mapQuery2.getContainingVehicleOutOfBoundsAreas(getCollisionBounds(), true).isEmpty())
							&& mapQuery2.getContainingVehicleOutOfBoundsAreas(v.getAreaBounds(), true).isEmpty();
					if (!ignorable) {
						blocked = true;
						break;
					}
				}
				boolean vehicleInRoute = false;
				if (!blocked && (getVelocity().isMoving() || wasPausedForVehiclePath)) {
					// The look-ahead moves 20 units along the facing, or 30 after a pause, on both
					// axes for diagonals. For example, NORTHWEST after a pause gives dx=-30,
					// dy=-30.
					int distance = 20;
					if (wasPausedForVehiclePath)
						distance = 30;
					int dx = 0;
					int dy = 0;
					if (getOrientation().isWestward()){
						dx = -distance;
					} else if (getOrientation().isEastward()) {
						dx = distance;
					}
					if (getOrientation().isNorthward()) {
						dy = -distance;
					} else if (getOrientation().isSouthward()) {
						dy = distance;
					}
					for (VehicleInstance v : overlapBuffer) {
						Rectangle vehicleBounds = v.getBoundsRect();
						Rectangle vehicleBody = v.getBodyBounds(true);
						// A vehicle counts as in the way when it touches the shifted box but does
						// not already overlap the player. A route driver yielding to this player
						// is left out only while its health is below 25.
						if (vehicleBounds != null && 
								RectangleUtil.rectanglesTouch(
									vehicleBounds.getMinX2(), vehicleBounds.getMinY2(), vehicleBounds.getWidth(), vehicleBounds.getHeight(),
									getCollisionBounds().getMinX2() + dx, getCollisionBounds().getMinY2() + dy, 
										getCollisionBounds().getWidth(), getCollisionBounds().getHeight())
								&& !vehicleBody.intersectsRectangle(getCollisionBounds())
								&& (v.getDriver() == null
										|| !(v.getDriver().getCurrentState() instanceof VehicleRouteDriver)
										|| !((VehicleRouteDriver)v.getDriver().getCurrentState()).isYieldingTo(this)
										|| v.getHealthPercent() >= 25)) {
							boolean vehicleOccupiedByRemotePlayer = v.getDriver() instanceof HumanPlayer;
							boolean ignorable = !vehicleOccupiedByRemotePlayer
									&& (playerInVehicleArea = playerInVehicleArea != null ? playerInVehicleArea.booleanValue()
											: !mapQuery2.getContainingVehicleOutOfBoundsAreas(getCollisionBounds(), true).isEmpty())
									&& mapQuery2.getContainingVehicleOutOfBoundsAreas(v.getAreaBounds(), true).isEmpty();
							if (!ignorable) {
								vehicleInRoute = true;
								break;
							}
						}
					}
				}
				// A vehicle ahead takes precedence over a vehicle already overlapping the player.
				// Only StateIdle records either outcome.
				if (vehicleInRoute) {
					if (state instanceof StateIdle) {
						((StateIdle)state).routePausedHeadingIntoVehiclePath = true;
					}
				} else {
					if (blocked) {
						if (state instanceof StateIdle) {
							((StateIdle)state).routePausedHeadingIntoVehiclePath = false;
							((StateIdle)state).runningOutOfVehiclePath = true;
						}
					}
				}
			}
		}
	}

	private boolean overlapsVehicle(VehicleInstance vehicle) {
		boolean vehicleInArea = !mapQuery2.
				getContainingVehicleOutOfBoundsAreas(vehicle.getAreaBounds(), true).isEmpty();
		// Inside a vehicle area only the collision bounds are tested, and elsewhere the full
		// bounds are.
		Rectangle rect = vehicleInArea ? getCollisionBounds() : getBoundsRect();
		if (vehicle.getBoundsRect() != null) {
			Rectangle vehicleBox = vehicle.getBodyBounds(true);
			if (vehicleBox != null) {
				return vehicleBox.intersectsRectangle(rect);
			}
		}
		return false;
	}

	public static Position findFreePosition(MapInstanceAbstract map, Position pos, int width, int height, int avoidPlayers,
			boolean vehicles, boolean playerBoxes, Rectangle playerBody, Position playerPosition, int radius, int __elevation,
			boolean limitDensity, boolean npcs, MapInstanceAbstract.MapQueryAbstract queryAgent) {
		// This delegates to findNearestPosition with the last argument null.
		return findNearestPosition(map, pos, width, height, avoidPlayers, vehicles, playerBoxes, playerBody,
				playerPosition, radius, __elevation, limitDensity, npcs, queryAgent, null);
	}

	private void runRoutesFor(AbstractPlayer player) {
		// The key uses the same entity id, separator and counter layout as hasRoutesFor.
		String s = player.getEntityId() + new String(new char[]{(char) (int) Math.abs(95L)}) + player.getCounter();
		List<MapInstanceAbstract.PausedRoute> cache = pausedRoutes.get(s);
		// A player with no paused routes is a no-op.
		if (cache != null) {
			for (MapInstanceAbstract.PausedRoute cacher : cache) {
				cacher.resume();
			}
		}
	}

	private void spawnRandomEffect() {
		// Math.round over [0,5) plus 1 gives 1 to 6, with 1 and 6 each half as likely as the
		// others.
		int effectIndex = (int)(Math.round(Math.random() * 5.0) + 1L);
		new MapInstanceAbstract.DeformationGraphic(
				new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F),
				(char) (int) Math.abs(102L), (char) Math.abs(120), (char) (int) Math.abs(95L), 'u', 'n',
				(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) Math.abs(99),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(112.0), (char) Math.abs(97),
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), 'd',
				(char) Math.abs(45), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), 'p',
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(47L), 'd', (char) Math.abs(101), 'f', 'o',
				(char) (int) Math.abs(114.0), 'm', 'a', 't', (char) (int) Math.abs(105.0F), 'o',
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(98.0F), 'l', 'o', (char) Math.abs(111), (char) (int) Math.abs(100.0), '_', 's',
				(char) Math.abs(116), (char) (int) Math.abs(97.0F), 'i', (char) Math.abs(110),
				(char) (int) Math.abs(115.0F)}) + 
				effectIndex +
				new String(new char[]{'.', (char) (int) Math.abs(112.0), 'n', 'g'}),
			new CallbackParam<MapInstanceAbstract.DeformationGraphic>() {
				@Override
				public void perform(MapInstanceAbstract.DeformationGraphic element) {
					// The cast truncates toward zero, so the offsets run from -9 to 9 and 0 is
					// about twice as likely as any other value.
					int _rx = (int)(Math.random() * 20.0 - 10.0);
					int _ry = (int)(Math.random() * 20.0 - 10.0);
					// Clamping at 0 keeps the sprite from starting left of or above the map
					// origin.
					int posX = Math.max(0, getCenterX3() - element.getWidth()/2 + _rx);
					int posY = Math.max(0, getCenterY() - element.getHeight()/2 + _ry);
					// Elevation is sampled at the centre of the placed element.
					int elevation = mapQuery2.getElevationAbsoluteForPoint(element.getWidth()/2 + posX, element.getHeight()/2 + posY);
					PositionedObject effect = new PlacedSprite(element, posX, posY, elevation);
					// The depth is the clock time plus 180000 ms, which is three minutes ahead.
					effect.setDepth(MapScreen.getGameEngine().getCurrentTick() + 3*60*1000);
					MapScreen.getInstance().addEffect(effect);
				}
		});
	}

	private void enterVehicleRoute(VehicleInstance vehicle, boolean overrideTarget, SeatPosition seat,
	PathRequestManager.PathResult r) {
		Route r2 = new EnterVehicleRoute(vehicle, r.getWayPoints());
		// Arriving at the end of the route runs the vehicle entry action for the given seat.
		r2.setCompletionCallback(new VehicleEntryAction(this, vehicle, overrideTarget, seat));
		setRoute(r2);
	}

    /**
     * Paths to a door of the vehicle for the given seat. The callback runs only when no door can
     * be reached. When a path is found, enterVehicleRoute takes over instead. A hidden vehicle is
     * rejected before any path is requested.
     */
    private void hitAtSeat(final VehicleInstance vehicleInstance, final boolean forcePath, SeatPosition seat, final Callback callback) {
        if (vehicleInstance.isHidden()) {
            throw new IllegalStateException(new String(new char[]{'T', 'r', 'y', (char) Math.abs(105),
                    (char) (int) Math.abs(110.0F), 'g', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(101), (char) Math.abs(110),
                    (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), 'e',
                    (char) Math.abs(100), (char) Math.abs(32), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
                    'h', (char) (int) Math.abs(105.0F), 'c', 'l', 'e'}));
        }

        // Door positions are stored per vehicle orientation and are relative to the vehicle's own
        // coordinates.
        VehicleMetaData.WheelPositions positions = vehicleInstance.getMetaData().doorPositions.get(vehicleInstance.getOrientation());

        CallbackParam afterPath = new CallbackParam<PathRequestManager.PathResult>() {
            @Override
            public void perform(PathRequestManager.PathResult pathResult) {
                // The path arrives asynchronously. If the character got into a vehicle meanwhile,
                // the result is dropped and the callback is not run.
                if (getVehicle() != null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(65L), 'l', (char) (int) Math.abs(114.0F), 'e',
                            (char) (int) Math.abs(97L), 'd', 'y', (char) Math.abs(32), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(114.0F), 'e', 'd', (char) Math.abs(32), (char) Math.abs(118),
                            (char) (int) Math.abs(101.0F), 'h', 'i', 'c', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                            (char) (int) Math.abs(112.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(105L),
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)}));
                    return;
                }

                // tryEachPosition passes null once every door position has failed.
                if (pathResult == null || pathResult.getWayPoints() == null) {
                    Log.debug(new String(new char[]{(char) (int) Math.abs(78L), (char) (int) Math.abs(111L),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), (char) Math.abs(97),
                            (char) Math.abs(116), (char) Math.abs(104), (char) (int) Math.abs(32.0), 'f', 'o', 'u',
                            (char) (int) Math.abs(110.0), (char) (int) Math.abs(100L), (char) Math.abs(32),
                            (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ', (char) Math.abs(118),
                            (char) Math.abs(101), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(99.0), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
                            (char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(111L), 'o', 'r'}));
                    if (callback != null) {
                        callback.perform();
                    }
                } else {
                    enterVehicleRoute(vehicleInstance, forcePath, seat, pathResult);
                }
            }
        };

        Position position;

        // Only the four seat positions are handled. Any other value throws.
        if (seat.equals(SeatPosition.FRONT_LEFT)) {
            position = positions.wheelFrontLeft;
        } else if (seat.equals(SeatPosition.FRONT_RIGHT)) {
            position = positions.wheelFrontRight;
        } else if (seat.equals(SeatPosition.BACK_LEFT)) {
            position = positions.wheelRearLeft;
        } else if (seat.equals(SeatPosition.BACK_RIGHT)) {
            position = positions.wheelRearRight;
        } else {
            throw new IllegalArgumentException();
        }

        // The requested seat's door is tried first, followed by all four doors in a fixed order.
        tryEachPosition(afterPath, vehicleInstance, position, positions.wheelRearLeft, positions.wheelFrontRight, positions.wheelRearRight, positions.wheelFrontLeft);
    }

    /**
     * Picks a spot on a ring around the origin. With usePathBlocking, only spots with an unblocked
     * path to the target count. The acceptable callback filters spots except in the random pick
     * without path blocking. Returns null when nothing qualifies.
     */
    public static Position findNearestPosition(MapInstanceAbstract map, Position originPosition, int radius, int trialIncrement, int trialRangeMin, boolean randomize, boolean mustBeInViewport, Rectangle boundingRectangle, Position targetPosition, int trialRadiusWidth, int trialRadiusHeight, boolean isElevated, boolean usePathBlocking, MapInstanceAbstract.MapQueryAbstract query, Mapper<Position, Boolean> acceptableCallback) {
        if (usePathBlocking && targetPosition == null) {
            throw new IllegalArgumentException(new String(new char[]{'I', (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(32L), (char) Math.abs(102), (char) (int) Math.abs(105L), (char) Math.abs(110),
                    (char) (int) Math.abs(100.0), 'i', (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0), 'u',
                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(116.0F), 'r', (char) Math.abs(117), 'c', (char) Math.abs(116),
                    (char) Math.abs(101), 'd', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'o', 's', 'i',
                    (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(99L), 'u', 'r', (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0),
                    (char) Math.abs(110), (char) Math.abs(116), ' ', (char) (int) Math.abs(112L), 'o', 's', 'i',
                    (char) (int) Math.abs(116.0F), 'i', 'o', (char) (int) Math.abs(110.0F), ' ',
                    (char) (int) Math.abs(109.0F), 'u', 's', (char) Math.abs(116), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(98), 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), 'c', 'i',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(100L)}));
        }

        // trialRangeMin is the start angle, and trialIncrement is the step in degrees.
        List<Position> trials = findCandidatePositions(map, originPosition, radius, trialIncrement, trialRangeMin, mustBeInViewport, boundingRectangle, trialRadiusWidth, trialRadiusHeight, isElevated, query);

        if (randomize) {
            new RandomPicker<Position>().shuffle(trials);
        }

        Position best = null;

        int smallestDistance = Integer.MAX_VALUE;

        // Randomize without path blocking skips scoring entirely and picks at random below.
        if (!randomize || usePathBlocking) {
            MapInstanceAbstract.MapQueryAbstract mapQuery2 = map.createQuery();

            Integer targetPositionElevationPosition = null;
            for (Position trial : trials) {
                int currX = trial.getRoundedX();
                int currY = trial.getRoundedY();
                if (acceptableCallback == null || acceptableCallback.perform(trial)) {
                    if (usePathBlocking) {

                        // Get targetPosition point
                        int targetX = targetPosition.getRoundedX() + (boundingRectangle != null ? boundingRectangle.getMinX2() : 0);
                        int targetY = targetPosition.getRoundedY() + (boundingRectangle != null ? boundingRectangle.getMinY2() : 0);

                        // Elevation at the target point is looked up once
                        if (targetPositionElevationPosition == null) {
                            targetPositionElevationPosition = mapQuery2.getElevationAbsoluteForPoint(targetX, targetY);
                        }

                        int tempElevation = mapQuery2.getElevationAbsoluteForPoint(currX, currY);
                        // The path check always uses the human player's bounds, whatever the size
                        // of this character.
                        if (mapQuery2.isPathObstructed(targetX, targetY, targetPositionElevationPosition, currX, currY, tempElevation, HumanPlayer.bounds6.getWidth(), HumanPlayer.bounds6.getHeight(), true)) {
                            continue;
                        }
                        // With randomize, the first reachable spot in shuffled order wins rather
                        // than the nearest one.
                        if (randomize) {
                            return trial;
                        }
                    }

                    // Distance is measured from the target's own point, not the offset point used
                    // for blocking. targetPosition must therefore be non-null whenever a trial
                    // gets this far.
                    int distance = GeometryUtil.distance(targetPosition.getRoundedX(), targetPosition.getRoundedY(), currX, currY);
                    // On equal distances the earlier trial is kept.
                    if (best == null || distance < smallestDistance) {
                        best = trial;
                        smallestDistance = distance;
                    }
                }
            }
        }

        Position out;
        if (usePathBlocking) {
            out = best;
        } else {
            if (!randomize) {
                out = best;
            } else {
                // The ends of the list are half as likely. With 3 trials, rounding random*2 gives
                // indices 0, 1 and 2 with chances 25%, 50% and 25%.
                out = trials.isEmpty() ? null : trials.get((int) Math.round(Math.random() * (trials.size() - 1)));
            }
        }
        return out;
    }

    /**
     * The door offset is relative to the vehicle, and half the character's bounds is subtracted.
     * For example, vehicle (100,200), offset (10,40) and bounds 20x30 give target (100,225).
     */
    private void scheduleAtPosition(VehicleInstance vehicleInstance, Position position, CallbackParam<PathRequestManager.PathResult> param) {
        int targetX = vehicleInstance.getX() + position.getRoundedX() - getBounds2().getWidth() / 2;
        int targetY = vehicleInstance.getY() + position.getRoundedY() - getBounds2().getHeight() / 2;
        PathRequestManager.getInstance().requestPathWithFlag(getCenterX3(), getCenterY(), targetX, targetY, AbstractPlayer.this, true, param, false);
    }

    // Requests a path to each position in turn until one is found or all have been tried
    private void tryEachPosition(CallbackParam<PathRequestManager.PathResult> finalCallback, final VehicleInstance instance, final Position... positions) {
        // Counts the requests made so far and doubles as the index of the next position. positions
        // must not be empty.
        final ValueHolder<Integer> counter = new ValueHolder<>(0);

        CallbackParam next = new CallbackParam<PathRequestManager.PathResult>() {
            @Override
            public void perform(PathRequestManager.PathResult result) {
                // result must be non-null here, because its waypoints are read right away.
                counter.value++;
                PathRequestManager.PathResult actualResult = result;
                if (actualResult.getWayPoints() == null) {
                    // A position remains at index counter.value.
                    if (positions.length >= counter.value + 1) {
                        Position position = positions[counter.value];
                        scheduleAtPosition(instance, position, this);
                        return;
                    }
                    // A null result tells the final callback that every position failed.
                    actualResult = null;
                } else {
                    // The logged count is the number of requests made. A path found on the third
                    // position logs 3.
                    Log.debug(new String(new char[]{'F', 'o', 'u', (char) (int) Math.abs(110L), (char) Math.abs(100),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'a', 't', 'h',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) Math.abs(111),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
                            'l', (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), 'o',
                            'o', 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(97L), 'f',
                            (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(114.0), ' '})
                            + String.valueOf((Object) counter.value) + new String(new char[]{(char) Math.abs(32),
                            (char) Math.abs(97), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(116.0), 'e',
                            (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0F), (char) Math.abs(116),
                            (char) (int) Math.abs(40L), 's', ')', (char) (int) Math.abs(32L), (char) Math.abs(102),
                            (char) Math.abs(111), (char) (int) Math.abs(114L), ' ', (char) Math.abs(99),
                            (char) Math.abs(104), (char) (int) Math.abs(97L), (char) Math.abs(114),
                            (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(116L),
                            (char) Math.abs(101), 'r', ' ', '['}) + AbstractPlayer.this
                            + new String(new char[]{(char) (int) Math.abs(93L)}));
                }
                finalCallback.perform(actualResult);
            }
        };

        Position position = positions[counter.value];
        scheduleAtPosition(instance, position, next);
    }

    // Positions on a circle around the origin that are not blocked and, if required, lie in the viewport
    public static List<Position> findCandidatePositions(MapInstanceAbstract map, Position originPosition, int radius, int angleIncrement, int angle, boolean mustBeInViewport, Rectangle boundingRectangle, int viewportCheckWidth, int viewportCheckHeight, boolean isElevated, MapInstanceAbstract.MapQueryAbstract query) {
        List<Position> candidates = new ArrayList<>();
        // angleIncrement must be positive or the loop never ends. Starting at 0 with a step of 45
        // yields up to 8 candidates.
        for (; angle < 360; angle += angleIncrement) {
            Position candidate = GeometryUtil.offsetPosition(originPosition, angle, radius);
            int x = candidate.getRoundedX();
            int y = candidate.getRoundedY();
            int offsetY = 0;
            int offsetX = boundingRectangle != null ? boundingRectangle.getMinX2() : 0;
            if (boundingRectangle != null) {
                offsetY = boundingRectangle.getMinY2();
            }
            // The blocking test uses the candidate shifted by the bounding rectangle's minimum
            // corner and the rectangle's size, or a 1x1 area when there is no rectangle. The
            // viewport test uses the unshifted point. Candidates are returned unshifted.
            if (!query.isInOutOfBoundsArea(x + offsetX, y + offsetY, boundingRectangle != null ? boundingRectangle.getWidth() : 1, boundingRectangle != null ? boundingRectangle.getHeight() : 1,
                    isElevated, null, null) && (!mustBeInViewport || PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(new Rectangle(x, y, viewportCheckWidth, viewportCheckHeight)))) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    /**
     * && binds tighter than ||. Being hit by a vehicle counts as dead only when health is at or
     * below zero, while the two dead states always count.
     */
    protected boolean isDeadState(final CharacterState charState) {
        return charState instanceof StateDeadFalling || charState instanceof StateDeadDyingComplete
                || charState instanceof StateHitByVehicle && getCharacterHeight() <= 0;
    }

    static class StateDeadFalling extends CharacterState {

        /**
         * The character that caused this death.
         */
        public AbstractPlayer killedBy;

        public StateDeadFalling(AbstractPlayer context, AbstractPlayer killedBy) {
            super(context, true);
            this.killedBy = killedBy;
        }
    }

    // Whether the direction between the two points lies within 70 degrees of the side the seat is on
    public static boolean isFacingPosition(VehicleInstance vehicleInstance, SeatPosition seat, Position fromPoint, Position toPoint) {
        // The seat side is the vehicle orientation rotated two steps: counterclockwise for left
        // seats, clockwise for right seats.
        boolean left = seat.isLeft();
        Orientation seatOrientation;
        Orientation orientation = vehicleInstance.getOrientation();

        if (left) {
            seatOrientation = orientation.rotateCounterClockwise().rotateCounterClockwise();
        }  else {
            seatOrientation = orientation.rotateClockwise().rotateClockwise();
        }

        // The points go to angleBetween as (toPoint, fromPoint). The 70-degree limit is inclusive.
        return GeometryUtil.angularDistance(GeometryUtil.angleBetween(toPoint, fromPoint), seatOrientation.getDegrees()) <= 70.0;

    }

    /**
     * Position at which the collision areas were last computed.
     */
    private int cachedX;

    private int cachedY;

    // Area in front of the character, recalculated only after the character has moved
    private Rectangle updateCollisionArea(boolean resizable) {
        // The returned rectangles are the shared fields, so callers see them change on the next
        // recalculation.
        if (cachedX != getX() || cachedY != getY()) {
            Rectangle boundingRect = getCollisionBounds();
            Orientation cardinalOrientation = getOrientation();

            if (cardinalOrientation.isEastward()) {
                // For x=100 and width 20, the normal area runs from 75 with width 90. The extended
                // area starts one body width later at 95 with width 70.
                int width = Math.round(boundingRect.getWidth() * 3.0F + 30);
                areaNormal.setBounds(boundingRect.getMinX2() - 25, boundingRect.getMinY2() - 5, width, boundingRect.getHeight() + 10);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setX(areaExtended.getMinX2() + boundingRect.getWidth());
                areaExtended.setWidth(areaExtended.getWidth() - boundingRect.getWidth());
            } else if (cardinalOrientation.isWestward()) {
                // For x=100 and width 20, width is 85 and x is round(100-5-60)+20 = 55. The
                // extended area keeps x and drops 20 of the width.
                int width = Math.round(boundingRect.getWidth() * 3.0F) + 25;
                areaNormal.setBounds(Math.round(boundingRect.getMinX2() - 5 - boundingRect.getWidth() * 3.0F) + boundingRect.getWidth(), boundingRect.getMinY2() - 5, width, boundingRect.getHeight() + 10);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setWidth(areaExtended.getWidth() - boundingRect.getWidth());
            } else if (cardinalOrientation.isNorthward()) {
                int height = Math.round(boundingRect.getHeight() * 3.0F) + 25;
                areaNormal.setBounds(boundingRect.getMinX2() - 5, Math.round(boundingRect.getMinY2() - 5 - boundingRect.getHeight() * 3.0F) + boundingRect.getHeight(), boundingRect.getWidth() + 5, height);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setHeight(areaExtended.getHeight() - boundingRect.getHeight());
            } else if (cardinalOrientation.isSouthward()) {
                int height = Math.round(boundingRect.getHeight() * 3.0F + 30);
                areaNormal.setBounds(boundingRect.getMinX2(), boundingRect.getMinY2() - 25, boundingRect.getWidth() + 10, height);
                areaExtended.copyBounds(areaNormal);
                areaExtended.setY(areaExtended.getMinY2() + boundingRect.getHeight());
                areaExtended.setHeight(areaExtended.getHeight() - boundingRect.getHeight());
            } else {
                // Reached only when the orientation reports none of the four directions.
                throw new IllegalStateException();
            }
            cachedX = this.getX();
            cachedY = this.getY();
        }
        if (resizable) {
            return areaExtended;
        } else {
            return areaNormal;
        }
    }

    /**
     * Folds each diagonal onto its counterclockwise neighbour: NE to N, SE to E, SW to S and NW to
     * W.
     */
    public static Orientation toCardinalOrientation(Orientation orientation) {
        if (orientation.equals(Orientation.NORTH)) {
            return orientation;
        } else if (orientation.equals(Orientation.NORTHEAST)) {
            return Orientation.NORTH;
        } else if (orientation.equals(Orientation.EAST)) {
            return orientation;
        } else if (orientation.equals(Orientation.SOUTHEAST)) {
            return Orientation.EAST;
        } else if (orientation.equals(Orientation.SOUTH)) {
            return orientation;
        } else if (orientation.equals(Orientation.SOUTHWEST)) {
            return Orientation.SOUTH;
        } else if (orientation.equals(Orientation.WEST)) {
            return orientation;
        } else if (orientation.equals(Orientation.NORTHWEST)) {
            return Orientation.WEST;
        } else {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(85.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(107.0), 'n', (char) (int) Math.abs(111.0F), 'w',
                    (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(111.0), (char) Math.abs(114), 'i',
                    (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(116.0), 'i', (char) (int) Math.abs(111.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32L), '\''}) + orientation + new String(new char[]{(char) Math.abs(39)}));
        }
    }

    public static boolean isWestSide(Orientation cardinalOrientation) {
        // True for northwest, west and southwest.
        return cardinalOrientation.equals(Orientation.NORTHWEST) || cardinalOrientation.equals(Orientation.WEST)
                || cardinalOrientation.equals(Orientation.SOUTHWEST);
    }

    // Placement of the character in its vehicle, recalculated when orientations or the weapon state change
    private PositionAndOrientation updateSeatPosition() {
        // Must be called only while in a vehicle, because the vehicle is dereferenced right away.
        VehicleInstance vehicle = getVehicle();
        // Orientation is cleared on every call. It is set again only when the vehicle has turned
        // by exactly one step since the last recalculation.
        placement.setOrientation(null);
        boolean actionState = isDrawing() || isArmed() || isHolstering();

        // Compares against the vehicle orientation, character orientation and action state saved
        // at the last recalculation. When nothing differs, the previous position is returned
        // unchanged.
        boolean vehicleChanged = !vehicle.getOrientation().equals(facing) || !getOrientation().equals(targetOrientation);
        boolean actionChanged = actionState != isMoving;

        if (vehicleChanged || actionChanged) {
            if (facing != null) {
                // The vehicle turned one step counterclockwise, so the character turns the same
                // way.
                if (facing.equals(vehicle.getOrientation().rotateClockwise())) {
                    this.placement.setOrientation(getOrientation().rotateCounterClockwise());
                } else if (facing.equals(vehicle.getOrientation().rotateCounterClockwise())) {
                    this.placement.setOrientation(getOrientation().rotateClockwise());
                }
            }

            Position position;

            // While handling a weapon, the character is placed so that the weapon's reload offset
            // lands on the seat's world position.
            if (actionState) {
                Position offset = WeaponSpriteSet.getReloadPosition(getWeaponType(), getOrLoadResource(), getOrientation());
                position = getVehicle().getSeatPosition(getSeat());
                placement.getPosition().setIntegerCoordinates(
                        position.getRoundedX() - offset.getRoundedX(),
                        position.getRoundedY() - offset.getRoundedY()
                );
            } else {
                position = new Position(0, 0);
                if (SeatPosition.FRONT_LEFT.equals(getSeat()) || SeatPosition.FRONT_RIGHT.equals(getSeat())) {
                    // Front seats read a fixed seat position. Other seats give assignSeat a fresh
                    // (0,0) Position, and whatever it holds afterwards is used.
                    position = vehicle.getSeatPosition(getSeat());
                } else {
                    vehicle.assignSeat(this, position);
                }

                // Centres the character on the seat point. Seat (50,80) with size 20x40 gives
                // (40,60).
                placement.getPosition().setIntegerCoordinates(position.getRoundedX() - getWidth() / 2, position.getRoundedY() - getHeight() / 2);
            }

            // Saved last, because the comparisons above need the previous values.
            facing = vehicle.getOrientation();
            targetOrientation = getOrientation();
            isMoving = actionState;
        }
        return placement;
    }

    private static Map<String, SpriteSheet> resourceCache
            = new HashMap<String, SpriteSheet>();

    private Boolean cachedFlag;

    private int lastThrottleTime;

    private PlayerMarker sprite2;

    private boolean blinking;

    private boolean visible;

    private Orientation lastFacing;

    private List<Command> eventListeners = new ArrayList<Command>();

    interface IStateShooting extends ICharacterState {
        ShotSequence getCurrentShotSequence();

        boolean isMinimalAnimationComplete();

        void setCurrentShotSequence(ShotSequence sequence);

        void startOrStopMachineGunSound(boolean start);
    }

    /**
     * Turns the character to the given facing. While seated in a vehicle the facing is
     * clamped to the vehicle's orientation or one of its two neighbours.
     */
    private void setFacing(Orientation orientation, boolean force) {
        Orientation facing = orientation;
        Boolean lockFlag = orientationLockFlag;
        // With no lock flag set, turning is free. Once it is set, the call goes through only when
        // the flag is true, this is a Gangster, and the requested facing equals the Gangster's aim
        // orientation. Any other case returns without turning.
        if (lockFlag != null && (!lockFlag || !(this instanceof Gangster)
                || !orientation.equals(((Gangster) this).getOrientation2()))) {
            return;
        }
        // A dying character keeps its facing. The check is made under eventLock.
        synchronized (eventLock) {
            if (isDyingOrDead()) {
                return;
            }
        }
        // Unforced facing changes are ignored while idle if the last change was under 100 ms ago,
        // which keeps an idle character from flickering between facings.
        if (!force && MapScreen.getGameEngine().getCurrentTick() - lastMoveTime < 100 && getCurrentState() instanceof StateIdle) {
            return;
        }
        if (getVehicle() != null && (isDriving() || isRidingAsPassenger() || isLeavingVehicle())) {
            Orientation vehicleOrientation = getVehicle().getOrientation();
            // A seated, driving or exiting character may only face the vehicle's orientation or
            // one of its two neighbours. Any other request snaps to whichever neighbour is nearer
            // by angle, and a tie goes counter-clockwise.
            if (!orientation.equals(vehicleOrientation) && !orientation.equals(vehicleOrientation.rotateClockwise())
                    && !orientation.equals(vehicleOrientation.rotateCounterClockwise())) {
                double angle = orientation.getDegrees();
                if (GeometryUtil.angularDistance(angle, vehicleOrientation.rotateClockwise().getDegrees())
                        < GeometryUtil.angularDistance(angle, vehicleOrientation.rotateCounterClockwise().getDegrees())) {
                    facing = vehicleOrientation.rotateClockwise();
                } else {
                    facing = vehicleOrientation.rotateCounterClockwise();
                }
                Log.debug(new String(new char[]{'O', 'v', 'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L), 'i', 'n',
                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), (char) Math.abs(115), 'e', 't', ' ',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0), 'i', 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0F), 'w', 'i', (char) (int) Math.abs(116.0F), 'h', (char) Math.abs(32),
                        (char) Math.abs(119), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0),
                        (char) Math.abs(105), 'n', ' ', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F), 'r',
                        ',', (char) Math.abs(32)}) + orientation + new String(new char[]{' ',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)})
                        + facing + new String(new char[]{',', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0), 'r', ' ',
                        (char) (int) Math.abs(111.0), 'r', (char) Math.abs(105), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), ' ',
                        (char) (int) Math.abs(61.0), ' '}) + getVehicle().getOrientation()
                        + new String(new char[]{(char) (int) Math.abs(41.0F), ',', ' ', (char) (int) Math.abs(115L),
                        (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) Math.abs(116), ' ', '=', ' '}) + getSeat()
                        + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32),
                        (char) (int) Math.abs(91.0F)}) + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }
        character.setOrientation(facing);
        // This is stamped even when the facing did not change, so it restarts the 100 ms idle
        // window.
        lastMoveTime = MapScreen.getGameEngine().getCurrentTick();
    }

    public void setHighlighted(boolean b)
    {
    }

    public void startBlinking() {
        this.visible = true;

        // There are 14 toggles 200 ms apart, from 200 ms to 2800 ms. The count is even, so
        // blinking ends where it began, and the last toggle also clears visible.
        for (int i = 1; i <= 14; i++) {
            final int step = i;
            new ScheduledTask() {
                @Override
                public void onTick() {
                    blinking = !blinking;
                    if (step == 14) {
                        visible = false;
                    }
                }
            }.scheduleIn(i * 200);
        }
    }

    public abstract boolean canInteractWith(AbstractPlayer player);

    /**
     * A null target always passes. When this player is seated, its own vehicle is checked;
     * otherwise the target's seat is used. The seated side's vehicle must exist and admit that
     * player, then facing is checked from the seated side. With neither seated the result is true.
     */
    public boolean canInteractWith2(AbstractPlayer target) {
        if (target == null) {
            return true;
        }

        SeatPosition seat = getSeat();
        VehicleInstance vehicle = null;

        Position sourcePosition;
        Position targetPosition;

        if (seat != null) {
            vehicle = getVehicle();
            if (vehicle == null || !vehicle.canPlayerEnter(this)) {
                return false;
            }

            sourcePosition = getPosition();
            targetPosition = target.getPosition();
        }
        else {
            sourcePosition = null;
            targetPosition = null;
        }

        if (seat == null) {
            seat = target.getSeat();
            if (seat != null) {
                vehicle = target.getVehicle();
                if (vehicle == null || !vehicle.canPlayerEnter(target)) {
                    return false;
                }

                sourcePosition = target.getPosition();
                targetPosition = getPosition();
            }
        }

        if (seat != null) {
            return isFacingPosition(vehicle, seat, sourcePosition, targetPosition);
        }

        return true;
    }

    public void setFadeIn(boolean b) {
        this.cachedFlag = Boolean.valueOf(b);
        
        double currentOpacity = this.opacity;
        
        if (b) {
            // Fade In to Full (1.0)
            // Logic: If opacity is 0, we set it to 0 and fade to 1. 
            // If opacity is 0.5, we set it to 0.5 and fade to 1.
            double startOpacity = Math.max(currentOpacity, 0.0); 
            double targetOpacity = 1.0;
            // The duration is ten steps per unit of opacity. For example, starting from 0.5 gives
            // 5 steps, and starting from 1.0 gives 0 steps.
            int duration = (int) ((targetOpacity - startOpacity) * 10);
            
            this.transition = new TransitionOld(startOpacity, targetOpacity, duration, 0, Easing.LINEAR);
        } else {
            // Fade Out to Invisible (0.0)
            // Logic: If opacity is 1, we set it to 1 and fade to 0.
            // If opacity is 0.5, we set it to 0.5 (immediately) and fade to 0.
            double startOpacity = Math.min(currentOpacity, 1.0); 
            double targetOpacity = 0.0;
            // For example, fading out from 0.5 gives (int)(0.5 * 10) = 5 steps.
            int duration = (int) ((startOpacity - targetOpacity) * 10);
            
            this.transition = new TransitionOld(startOpacity, targetOpacity, duration, 0, Easing.LINEAR);
        }
    }

    protected abstract Rectangle getBoundingBox();

    public boolean isPersistent() {
        return false;
    }

    /**
     * Runs the per-tick animation work under hitLock. The opacity, flash and sprite-state steps
     * below still run after the dying animation has completed.
     */
    public final void handleShapeCollision(Shape shape) {
        synchronized (hitLock) {
            if (!isDeadComplete()) {
                boolean intersects;
                boolean inViewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(getBounds());
                // Anything overlapping the viewport counts as intersecting whatever the shape is,
                // so the shape test only decides for characters that are off screen.
                if (inViewport) { 
                    intersects = true;
                } else {
                    intersects = shape.intersects(getBounds());
                }
                if (intersects) {
                    AnimationSequence sequence = getCurrentState().getSequence();
                    if (sequence != null) {
                        // On the last frame the sequence is completed instead of advanced. The
                        // sprite instance is moved to its next frame in either case.
                        if (sequence.getSprite(getOrientation()).isFinished()) {
                            getCurrentState().completeSequence();
                        } else {
                            sequence.performForCurrentFrame();
                        }
                        sequence.getSprite(getOrientation()).advance();
                    }
                    if (getCurrentState().isNoSequenceOrComplete() && inViewport && getCurrentSprite() != null) {
                        // The plain sprite only animates when its sprite set has a non-zero speed,
                        // so a stationary sprite set holds its frame.
                        if (getVelocity().getX() != 0.0F || getVelocity().getY() != 0.0F) {
                            getCurrentSprite().advance();
                        }
                    }
                } else {
                    // A character that leaves the shape finishes any running sequence at once
                    // instead of playing it out.
                    if (getCurrentState().getSequence() != null) {
                        getCurrentState().completeSequence();
                    }
                }
            }
            if (transition != null) {
                // The value is read before stepping, so the start value is applied on the first
                // tick and the end value on the last. After that the transition is dropped.
                opacity = transition.getValue();
                if (getSpriteHolder() != null) {
                    // Opacity is applied to the sprite holder as its scale.
                    getSpriteHolder().setScale(opacity);
                }
                if (transition.isComplete()) {
                    this.transition = null;
                } else {
                    transition.step();
                }
            }
            if (flashEffect != null) {
                if (flashEffect.getTransition().isComplete()) {
                    flashEffect = null;
                } else {
                    flashEffect.getTransition().step();
                }
            }
            if (spriteState != null) {
                spriteState.advance();
            }
        }
    }

    public void setX(int x) {
        this.character.getPosition().setX(x);
        
    }

    /**
     * This is the bounds centre relative to the sprite origin. For example, minY 10 and height 40
     * give 30.
     */
    public int getCenterOffsetY() {
        Rectangle bb = getBoundingBox();
        return bb.getMinY2() + (bb.getHeight() / 2);
    }

    public abstract String getResourceName();

    public int getBoundsCenterX() {
        Rectangle bb = getBoundingBox();
        return bb.getMinX2() + (bb.getWidth() / 2);
    }

    public int getCenterY() {
        Rectangle bb = getBoundingBox();
        return getY() + (bb.getMinY2() + (bb.getHeight() / 2));
    }

    /** The top of the body box in map coordinates. */
    public int getHeadY() {
        return getY() + getBoundingBox().getMinY2();
    }

    /** The bottom of the body box in map coordinates, where the character stands. */
    public int getFootY() {
        return getY() + getBoundingBox().getMaxY2();
    }

    /**
     * The bounds centre in map coordinates: the position plus getBoundsCenterX.
     */
    public int getCenterX3() {
        return getX() + getBoundsCenterX();
    }

    public int getCenterX() {
        Rectangle bb = getBoundingBox();
        return getX() + (bb.getMinX2() + (bb.getWidth() / 2));
    }

    public Sprite getSpriteFor(Orientation orientation) {
        return getOrLoadResource().getStandSprite().getSprite(orientation).getSprite();
    }

    public final SpriteSheet getAnimationSet() {
        // The sheet is wrapped once. After that, getOrLoadResource returns this wrapper instead of
        // the cached sheet. The second argument depends on a prefix of the resource name.
        if (cachedAnimationSet == null) {
            SpriteSheet sheet = getOrLoadResource();
            cachedAnimationSet = new CharacterAnimationSet(sheet,
                    getResourceName()
                    .startsWith(new String(new char[]{(char) (int) Math.abs(112L), 'e', 'd', (char) Math.abs(101),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) Math.abs(114),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0), 'n'})));
        }
        return cachedAnimationSet;
    }

    public final SpriteSheet getOrLoadResource() {
        CharacterAnimationSet animationSet = cachedAnimationSet;
        if (animationSet != null) {
            return animationSet;
        }
        // The cache is static and keyed by resource name, so all players sharing a name share one
        // loaded sheet, and loadResource runs at most once per name.
        SpriteSheet sheet = resourceCache.get(getResourceName());
        if (sheet == null) {
            sheet = loadResource();
            resourceCache.put(getResourceName(), sheet);
        }
        return sheet;
    }

    public boolean isAnimationDone() {
        if (this instanceof RemotePlayerAbstract) {
            // True only for remote players whose most recent setFadeIn call passed true. It is
            // false before any call.
            Boolean fadeIn = cachedFlag;
            if (fadeIn != null && fadeIn) {
                return true;
            }
        }
        return false;
    }

    public boolean isShootingAnimationActive() {
        CharacterState current = getCurrentState();
        boolean shootingState = current instanceof IStateShooting;
        boolean active = false;
        if (shootingState) {
            IStateShooting shooting = (IStateShooting) current;
            // Because && binds tighter than ||, this reads as: the minimal animation is
            // incomplete, OR a burst is mid-way. With a burst size of 5, shots 2
            // to 4 keep it active.
            if (!shooting.isMinimalAnimationComplete() || shooting.getCurrentShotSequence().getCounter() > 1
                    && shooting.getCurrentShotSequence().getCounter() < getWeaponType().getBurstSize()) {
                active = true;
            }
        }
        return active;
    }

    public boolean canAct() {
        // A flinching character may act again only once its flinch state has finished its minimal
        // animation.
        return !isFlinching()
                || getCurrentState() instanceof StateInjuryFlynching
                && ((StateInjuryFlynching) getCurrentState()).isMinimalAnimationComplete();
    }

    public PlayerMarker getMarker() {
        return marker;
    }

    public CharacterState getCurrentState() {
        return currentState;
    }

    public boolean isSpriteReady() {
        return !getSpriteHolder().isAnimating();
    }

    protected void endTransaction() {
        if (getCurrentState() instanceof StateTransacting) {
            // Only an active transaction ends here. A character still waiting for one is left in
            // that state.
            transitionTo(new StateIdle(this));
        }
    }

    /** Hit area: shifted while riding with a two-handed weapon, enlarged by a quarter where the map screen asks for it. */
    public final Rectangle getHitBounds() {
        // Shifted and enlarged results are written into the shared dirtyBounds, so the next call
        // overwrites a returned rectangle. Copy it before keeping it.
        Rectangle rectangle = getBoundingBox();
        if (isRidingAsPassenger() && getWeaponKind().equals(WeaponSpriteSet.SHOTGUN)) {
            RectangleMutable mutable;
            int x;
            int y;
            // East and west shift the box 15 px horizontally. The diagonals shift it 8 px on both
            // axes. North and south keep it as it is. This case is returned before, and instead
            // of, the enlargement below.
            if (getOrientation().equals(Orientation.EAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 15;
                y = rectangle.getMinY2();
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.WEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 15;
                y = rectangle.getMinY2();
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.NORTHEAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 8;
                y = rectangle.getMinY2() + 8;
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.NORTHWEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 8;
                y = rectangle.getMinY2() + 8;
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.SOUTHEAST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() - 8;
                y = rectangle.getMinY2() - 8;
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
            if (getOrientation().equals(Orientation.SOUTHWEST)) {
                mutable = dirtyBounds;
                x = rectangle.getMinX2() + 8;
                y = rectangle.getMinY2() - 8;
                mutable.setBounds(x, y, rectangle.getWidth(), rectangle.getHeight());
                return mutable;
            }
        }
        if (MapScreen.isEnlargedHitAreas() && !(this instanceof Pedestrian)) {
            // The box grows by a quarter and stays centred. For example, 40x80 at (100, 200)
            // becomes 50x100 at (95, 190).
            int extraWidth = rectangle.getWidth() / 4;
            int extraHeight = rectangle.getHeight() / 4;
            RectangleMutable mutable = dirtyBounds;
            mutable.setBounds(rectangle.getMinX2() - extraWidth / 2, rectangle.getMinY2() - extraHeight / 2,
                    rectangle.getWidth() + extraWidth, rectangle.getHeight() + extraHeight);
            return mutable;
        }
        return rectangle;
    }

    public boolean isSelectable(){return true;}

    public Position getCenterPosition() {
        // The same Position object is reused, so each call overwrites what the previous call
        // returned.
        Position pos = anchorPosition;
        pos.setIntegerCoordinates(getCenterX3(), getCenterY());
        return pos;
    }

    public Sprite getDefaultSprite() {
        return getSpriteFor(Orientation.SOUTH);
    }

    /** Starts a new cooldown unless the current one is still inside its throttle window. */
    void tryStartEffect(final int cooldownEnd, final int throttleWindowMillis, final float elevation) {
        synchronized (lock) {
            // A request inside the gap since the last start is ignored, and the running cooldown
            // keeps its values.
            if (stateMachine == null || MapScreen.getGameEngine().getCurrentTick() - lastThrottleTime > stateMachine.first) {
                lastThrottleTime = MapScreen.getGameEngine().getCurrentTick();
                stateMachine = new Cooldown(cooldownEnd, throttleWindowMillis, elevation);
            }
        }
    }

    public void triggerStrongEffect() {
        // Active for 1 s. Further triggers are ignored until 2.5 s after this one starts.
        tryStartEffect(2500, 1000, 1.3f);
    }

    public void triggerWeakEffect() {
        tryStartEffect(2500, 1000, 0.7f);
    }

    /** True while the current cooldown's duration has not yet elapsed. */
    public boolean isThrottleActive() {
        // This unsynchronized check is a fast path. The test is repeated under the lock because
        // the field may be replaced in between.
        if (stateMachine == null)
            return false;
        synchronized (lock) {
            if (stateMachine == null)
                return false;
            return stateMachine != null && MapScreen.getGameEngine().getCurrentTick() - stateMachine.startTime < stateMachine.duration;
        }
    }

    public void moveTo(int x, int y, int elapsedMillis) {
        aimTowards(x, y);

        // The deadline only moves for a positive elapsed time. Zero or a negative value leaves it
        // as it was.
        if (elapsedMillis > 0) {
            cooldownEnd = MapScreen.getGameEngine().getCurrentTick() + elapsedMillis;
        }
        // The comparison uses the sprite bounds' top-left corner in map coordinates, not the
        // bounds centre.
        int centerX = getX() + getBoundingBox().getMinX2();
        int centerY = getY() + getBoundingBox().getMinY2();

        final boolean atTarget = centerX == x && centerY == y;
        // At the target the last facing is kept, because no direction can be derived from two
        // equal points.
        if (!atTarget) {
            lastFacing = Orientation.between(getX() + getBoundingBox().getMinX2(),
                    getY() + getBoundingBox().getMinY2(), x, y, getOrientation());
        }

    }

    void processEffects() {
        Engagement[] currentCompanions = null;
        synchronized (companionsLock) {
            // The loop runs over a copy, so companionsLock is not held while disengaging, and
            // changes to the list during the loop do not affect it.
            currentCompanions = pendingStates.toArray(new Engagement[0]);
        }
        for (Engagement e : currentCompanions) {
            disengage(e.player);
        }
    }

    public int getCharacterHeight() {
        return character.getHealth();
    }

    public boolean isTransacting()
    {
        return getCurrentState() instanceof StateWaitingForTransaction || getCurrentState() instanceof StateTransacting;

    }

    public void startTransaction(final AbstractPlayer b,final Callback afterEnter,Callback onTransactionStart,boolean waitForTransaction, Callback onTimeout) {
        if (waitForTransaction) {
            Route route = getRoute();
            StateWaitingForTransaction player = new StateWaitingForTransaction(this, b, onTransactionStart, route,onTimeout);
            // The wait start uses wall-clock time, not game-engine time.
            player.waitingForPlayerStart = System.currentTimeMillis();
            if (afterEnter != null) {
                // The callback only runs if the waiting state is entered.
                player.addAfterEnterCallback(new CallbackParam<CharacterState>() {
                    @Override
                    public void perform(CharacterState p) {
                        if (afterEnter != null) {
                            afterEnter.perform();
                        }
                    }

                });
            }

            transitionTo(player);

        } else {
            // Without waiting, the character goes straight to idle and none of the callbacks are
            // used.
            transitionTo(new StateIdle(this));

        }
    }

    @Override
    public boolean isLoading() {

        // A character with no current sprite is reported as not loading.
        return this.getCurrentSprite() == null ? false : this.getCurrentSprite().getSprite().isLoading();

    }

    PlayerNameplate createTransformer() {
        return new PlayerNameplate(this);
    }

    Boolean getOrientationLockFlag() {
        return orientationLockFlag;
    }

    void setOrientationLockFlag(Boolean flag) {
        orientationLockFlag = flag;
    }

    public Position getSpawnPosition(AbstractPlayer playerToApproach) {
        return computeApproachPositionDefault(playerToApproach, Pedestrian.nearRange, 45, false, false, true);

    }

    public boolean isWaitingForTransaction() {
        return getCurrentState() instanceof StateWaitingForTransaction;
    }

    void setWeapon(WeaponType weaponType) {
        character.setWeapon(weaponType);
        
    }

    public void setY(int y) {
            this.character.getPosition().setY(y);
            
        }

    public abstract SpriteSheet loadResource();

    public int getCounter() {
        return this.attackCooldown;

    }

 public boolean isStationary()
 {
     // A character counts as stationary only when vehicle entry is not blocked and its state does
     // not run by default.
     return !isVehicleEntryBlocked() && !getCurrentState().isRunningByDefault(); 
 }

	/**
	 * This is null until a hit has been recorded.
	 */
	public ActionData getLastHit() {
		return state;
	}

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
			// primary times. At most VEHICLE_USE_DELAY() ms have passed since the latest of all four
			// timestamps.
			if ((engagement.getPlayer().isDead() || engagement.getPlayer().getCounter() <= engagement.getCounter()) &&
					GeometryUtil.distance(getX(), getY(), engagement.getPlayer().getX(), engagement.getPlayer().getY()) <= disengageDistanceFactor &&
					(isArmed() || engagement.getPlayer().isArmed() || System.currentTimeMillis() - Math.max(engagement.getCreatedTime(), engagement.getFirstAttackTime()) <= 7000L) &&
					(System.currentTimeMillis() - Math.max(engagement.lastHitTime, Math.max(engagement.lastAttackTime, Math.max(engagement.getCreatedTime(), engagement.getFirstAttackTime()))) <= VEHICLE_USE_DELAY())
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
					(char) (int) Math.abs(32.0F)}) + (engagement.getPlayer().getCounter() > engagement.getCounter())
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
					+ (!isArmed() && !engagement.getPlayer().isArmed() && System.currentTimeMillis() - Math.max(engagement.getCreatedTime(), engagement.getFirstAttackTime()) > 7000L)
					+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0)})
					+ new String(new char[]{(char) Math.abs(110), 'o', (char) (int) Math.abs(32.0), 'h', 'i',
					(char) Math.abs(116), 's', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(109L), (char) Math.abs(101), 'o',
					(char) Math.abs(117), (char) Math.abs(116), ' ', (char) (int) Math.abs(61.0F),
					(char) (int) Math.abs(32L)})
					+ (System.currentTimeMillis() - Math.max(engagement.lastHitTime, Math.max(engagement.lastAttackTime, Math.max(engagement.getCreatedTime(), engagement.getFirstAttackTime()))) > VEHICLE_USE_DELAY()));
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

	/**
	 * A vehicle is reported for driving, dying inside a vehicle and offscreen states. Every other
	 * state gives null.
	 */
	public VehicleInstance getVehicle() {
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

	public boolean isDrawing() {
		return getCurrentState() instanceof IStateDrawing;
	}

	interface IStateDrawing extends ICharacterState {

	}

	/**
	 * The in-vehicle shooting variant is chosen whenever getVehicle reports a vehicle. Otherwise
	 * the on-foot variant is built.
	 */
	IStateShooting createShootingState(List<AbstractPlayer> pedestrians, ShotSequence shotSequence) {
		return createShootingState(pedestrians, shotSequence, getVehicle() != null ? new StateShootingInVehicle(getWeaponType(), getVehicle(), getSeat()) : new StateShootingNoVehicle(this, getWeaponType()));
	}

	/** Resumes a shot sequence: a shooting state for its weapon, aimed at its players. */
	IStateShooting shoot(WeaponType weaponType, ShotSequence shotSequence) {
		return createShootingState(shotSequence.players, shotSequence, getVehicle() != null ? new StateShootingInVehicle(weaponType, getVehicle(), getSeat()) : new StateShootingNoVehicle(this, weaponType));
	}

	/**
	 * This matches the state cases of getVehicle, except that an offscreen player's seat comes
	 * from its character rather than the state.
	 */
	public SeatPosition getSeat() {
		CharacterState characterState = getCurrentState();
		if (characterState instanceof StateDriving) {
			return ((StateDriving) characterState).seat;
		} else if (characterState instanceof StateDeadDyingComplete) {
			return ((StateDeadDyingComplete) characterState).inVehicleSeat;
		} else if (characterState instanceof StateOffscreen) {
			return getCharacter().getVehicleSeat();
		} else
			return null;
	}

	/** The driver sits in FRONT_LEFT. */
	public boolean isDriving() {
		return getVehicle() != null && SeatPosition.FRONT_LEFT.equals(getSeat());
	}

	public boolean isRidingAsPassenger() {
		return getVehicle() != null && getSeat() != null && !SeatPosition.FRONT_LEFT.equals(getSeat());
	}

	/**
	 * Teardown order: the registered detach commands run, then the occupancySubscription command, then the
	 * physics body is removed from the game state, and finally the current state is destroyed.
	 */
	public void dispose() {
		for (privabex.engine.client.eventbus.Command x : eventListeners) {
			x.execute();
		}
		// The field is read into a local once, so the null check and the call see the same
		// command.
		privabex.engine.client.eventbus.Command w = occupancySubscription;
		if (w != null)
			w.execute();

		if (physicsBody != null) {
			MapScreen.getInstance().getGameState().destroyBody(physicsBody);
		}
		getCurrentState().destroyState();
	}

	private Command occupancySubscription;

	public VehicleControl getVehicleControl() {
		return vehicleControl;
	}

    private static int dCounter;

    private int counter;

    private Orientation savedOrientation;

    private boolean enabled;

    private AnimationSequence currentAnimation;

    private int pointX;

    private int pointY;


    private SpriteRenderer renderer;

    private OverlaySprite overlay;

    private PlayerNameplate spriteGroup;

    static class StateHolsteringNoVehicle extends CharacterState implements IStateHolstering {
        public StateHolsteringNoVehicle( AbstractPlayer player ) {
            super( player, false );
        }
    }

    interface IStateHolstering extends ICharacterState {
    }

    IStateShooting createShootingState( final List<AbstractPlayer> playerHitCandidates,
                                        ShotSequence nextSequence, final IStateShooting shootingState ) {
        // Copy the candidates now: the frame callbacks below run later, and changes the caller
        // makes to its list meanwhile must not change who can be hit.
        final List<AbstractPlayer> safePlayerHitCandidates = new ArrayList<AbstractPlayer>( playerHitCandidates );
        // A new sequence replaces the current one. Without one, a burst weapon keeps its sequence
        // but retargets it at the fresh candidate snapshot. A single-shot weapon keeps it
        // untouched.
        if ( nextSequence != null ) {
            shootingState.setCurrentShotSequence( nextSequence );
        } else if ( getWeaponType().getBurstSize() > 1 ) {
            shootingState.getCurrentShotSequence().players = safePlayerHitCandidates;
        }
        // Burst weapons only. A ready sequence returns null instead of a state, so callers must
        // handle a null result.
        if ( getWeaponType().getBurstSize() > 1 ) {
            if ( !shootingState.getCurrentShotSequence().ready && canFireMachineGun() ) {
                // canFireMachineGun() returns false in this class, so this is reached only where
                // it is overridden.
                markShotSequenceDone();
            }
            if ( shootingState.getCurrentShotSequence().ready ) {
                Log.debug( new String( new char[] { (char) (int) Math.abs( 83.0F ), 'k', 'i', (char) (int) Math.abs( 112.0 ),
                        (char) (int) Math.abs( 112.0 ), 'i', (char) Math.abs( 110 ), (char) (int) Math.abs( 103.0F ),
                        (char) Math.abs( 32 ), (char) (int) Math.abs( 99L ), 'h', (char) (int) Math.abs( 97.0 ), 'n', 'g',
                        'e', (char) Math.abs( 32 ), (char) (int) Math.abs( 116L ), 'o', ' ', (char) (int) Math.abs( 115.0 ),
                        'h', (char) (int) Math.abs( 111L ), (char) (int) Math.abs( 111L ), (char) (int) Math.abs( 116.0F ),
                        (char) Math.abs( 105 ), 'n', (char) (int) Math.abs( 103L ), (char) Math.abs( 32 ),
                        (char) (int) Math.abs( 115.0F ), (char) (int) Math.abs( 116.0F ), 'a',
                        (char) (int) Math.abs( 116.0F ), 'e', (char) (int) Math.abs( 32.0F ), (char) (int) Math.abs( 98L ),
                        (char) Math.abs( 101 ), 'c', 'a', (char) Math.abs( 117 ), 's', 'e', (char) Math.abs( 32 ),
                        (char) Math.abs( 98 ), (char) (int) Math.abs( 117L ), 'r', (char) (int) Math.abs( 115.0 ), 't', ' ',
                        (char) (int) Math.abs( 119.0F ), (char) (int) Math.abs( 97L ), (char) (int) Math.abs( 115L ),
                        (char) Math.abs( 32 ), (char) (int) Math.abs( 115.0F ), (char) (int) Math.abs( 116L ),
                        (char) (int) Math.abs( 111.0 ), (char) (int) Math.abs( 112L ), (char) (int) Math.abs( 112.0 ),
                        (char) (int) Math.abs( 101.0F ), 'd' } ) );
                return null;
            }
        }

        // Three timed frames: the weapon's offset frame fires the shot, frame 5 plays the
        // shotgun's second sound, and frame 9 fires the shotgun's shot. The reload sprite differs
        // when the player is in a vehicle.
        shootingState.setSequence( new AnimationSequence( getWeaponKind().getReloadSprite( getOrLoadResource(), ( getVehicle() != null ) ), new AnimationSequence.SpriteSequenceFrame[] { new AnimationSequence.SpriteSequenceFrame( getWeaponKind().getOffset( getOrLoadResource() ),

                new Callback() {
                    @Override
                    public void perform() {
                        // activeCount 0 marks the first shot of a burst, the only time the firing
                        // sound is considered.
                        if ( shootingState.getCurrentShotSequence().activeCount == 0 ) {
                            // First shot in burst.
                            final Rectangle screen = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                            final float SAFETY_MARGIN_FACTOR = 2.5f;
                            // Sound only plays if the shooter is near the viewport, which is
                            // widened by 2.5 times its size on each side. With an 800 x 600
                            // viewport the margins are 2000 and 1500, so the tested area is 4800 x
                            // 3600.
                            int safetyMarginX = (int) ( screen.getWidth() * SAFETY_MARGIN_FACTOR );
                            int safetyMarginY = (int) ( screen.getHeight() * SAFETY_MARGIN_FACTOR );
                            if ( getBounds().intersectsRectangle(
                                    screen.getMinX2() - safetyMarginX, screen.getMinY2() - safetyMarginY,
                                    screen.getWidth() + safetyMarginX * 2, screen.getHeight() + safetyMarginY * 2 ) ) {
                                if ( getWeaponKind().equals( WeaponSpriteSet.SUBMACHINEGUN ) ) {
                                    shootingState.startOrStopMachineGunSound( false );
                                } else {
                                    SettingsStore.readLong( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ?
                                            SoundManager.assetPathFour :
                                            SoundManager.assetPathOne );
                                }
                                // Static, so it holds the engine tick of the last audible first
                                // shot by any player.
                                dCounter = PrivabexEngineCoreLoader.getPlatform().getCurrentTick();
                            }
                            // The first shot absorbs pendingCount and then counts itself. With
                            // pendingCount 2 it ends at 3.
                            shootingState.getCurrentShotSequence().activeCount += shootingState.getCurrentShotSequence().pendingCount;
                        }
                        shootingState.getCurrentShotSequence().activeCount++;
                        shootingState.getCurrentShotSequence().startTime = System.currentTimeMillis();

                        final BodyBounds shotBounds = computeSearchWindow( safePlayerHitCandidates );
                        shootingState.getCurrentShotSequence().state = shotBounds;
                        AbstractPlayer target = null;
                        lastShotTime = System.currentTimeMillis();
                        // Exact equality: elapsedTime is stamped only on the shot that reaches the
                        // burst size. If pendingCount pushes activeCount past it, this burst never
                        // stamps it.
                        if ( shootingState.getCurrentShotSequence().activeCount == getWeaponType().getBurstSize() ) {
                            elapsedTime = lastShotTime;
                        }
                        // A window of start 0 and end 0 means there is nothing to aim at. Turning
                        // and hit resolution are skipped, target stays null, and the flags keep
                        // their previous values.
                        if ( shotBounds.getStart() != 0 || shotBounds.getEnd() != 0 ) {
                            turnTo( Orientation.between(
                                    getCenterX3(), getCenterY(),
                                    shotBounds.getStart(), shotBounds.getDuration(),
                                    getOrientation() ) );
                            MapInstanceAbstract.HitPosition hitPosition;
                            // With a known owner, remote shooters and executing humans resolve
                            // straight against that player. Everyone else traces along the window
                            // and may hit any candidate.
                            if ( shotBounds.owner != null && ( AbstractPlayer.this instanceof RemotePlayerAbstract ||
                                    ( ( AbstractPlayer.this instanceof HumanPlayer ) &&
                                            ( (HumanPlayer) AbstractPlayer.this ).isExecuting() ) ) ) {
                                hitPosition = map.getShotHitPosition( AbstractPlayer.this, shotBounds.owner );
                            } else {
                                hitPosition = map.getTrajectoryHitPosition( AbstractPlayer.this,
                                        shotBounds.getStart(),
                                        shotBounds.getEnd() - 29,
                                        shotBounds.getCurrent() - 29, safePlayerHitCandidates );
                            }
                            target = hitPosition.characterHit;

                            // Remote players only apply the hit locally when forced to.
                            final boolean hitShouldBeExecuted = !( AbstractPlayer.this instanceof RemotePlayerAbstract ) ||
                                    isVehicleEntryBlocked();
                            if ( hitShouldBeExecuted ) {
                                final int x = hitPosition.getRoundedX();
                                final int y = hitPosition.getRoundedY();
                                final int elevation = hitPosition.elevation;
                                fireWeapon( x, y, elevation );
                                // The shotgun fires its shot in the frame 9 callback, so excluding
                                // it here keeps it to one shot per sequence.
                                if ( !(
                                        getWeaponType().equals( WeaponType.SHOTGUN ) ||
                                                ( getWeaponType().equals( WeaponType.GUN ) &&
                                                        !isCivilian() ) ) ) {
                                    fireShot();
                                }
                            }
                            // A miss resets every pending engagement's limit to -1. A hit raises
                            // the limit only while it is non-negative, so -1 stays until something
                            // else resets it.
                            if ( hitPosition.characterHit == null ) {
                                if ( shotBounds.owner != null ) {
                                    Log.warn( new String( new char[] { (char) Math.abs( 83 ), (char) Math.abs( 104 ), (char) Math.abs( 111 ),
                                            (char) (int) Math.abs( 116.0 ), (char) (int) Math.abs( 32.0 ), 'w', 'a',
                                            (char) (int) Math.abs( 115.0 ), (char) Math.abs( 32 ), (char) (int) Math.abs( 97L ),
                                            (char) (int) Math.abs( 32L ), 'm', (char) (int) Math.abs( 105.0F ),
                                            (char) (int) Math.abs( 115.0 ), 's', (char) (int) Math.abs( 44L ), ' ', 'a', 'l',
                                            (char) (int) Math.abs( 116.0F ), (char) Math.abs( 104 ), (char) (int) Math.abs( 111.0F ),
                                            'u', (char) Math.abs( 103 ), (char) (int) Math.abs( 104.0F ), ' ', 's',
                                            (char) (int) Math.abs( 104L ), 'o', 't', ' ', (char) (int) Math.abs( 112.0 ), 'o',
                                            (char) Math.abs( 115 ), (char) (int) Math.abs( 105L ), 't',
                                            (char) (int) Math.abs( 105.0F ), (char) (int) Math.abs( 111.0 ), 'n',
                                            (char) (int) Math.abs( 32L ), (char) (int) Math.abs( 119.0F ),
                                            (char) (int) Math.abs( 97.0F ), 's', (char) (int) Math.abs( 32L ),
                                            (char) (int) Math.abs( 115.0 ), (char) Math.abs( 117 ), (char) (int) Math.abs( 112.0F ),
                                            (char) Math.abs( 112 ), 'o', 's', (char) (int) Math.abs( 101.0 ), 'd',
                                            (char) (int) Math.abs( 32L ), (char) (int) Math.abs( 116L ),
                                            (char) (int) Math.abs( 111.0F ), ' ', (char) (int) Math.abs( 104.0F ),
                                            (char) (int) Math.abs( 105L ), (char) Math.abs( 116 ), (char) (int) Math.abs( 32L ), '[' } )
                                            + String.valueOf( shotBounds.owner ) + new String( new char[] { (char) Math.abs( 93 ) } ) );
                                }
                                // pendingStates is only touched under companionsLock, which is
                                // package-visible so other classes here can hold the same lock.
                                synchronized ( companionsLock ) {
                                    for ( final Engagement engagement : pendingStates ) {
                                        engagement.attackCount = -1;
                                    }
                                }
                            } else {
                                Engagement companionSequence =
                                        findCompanionFor( target );
                                if ( companionSequence != null ) {
                                    companionSequence.hitCount++;
                                    companionSequence.lastHitTime = System.currentTimeMillis();
                                    if ( companionSequence.attackCount >= 0 ) {
                                        companionSequence.attackCount++;
                                    }
                                }
                            }
                            // A kill locks the sequence. Killing a pedestrian also pauses it.
                            if ( hitPosition.characterHitWasKilled ) {
                                shootingState.getCurrentShotSequence().lockedFlag = true;
                                if ( ( target instanceof Pedestrian ) || ( target instanceof RemotePedestrian ) ) {
                                    shootingState.getCurrentShotSequence().pausedFlag = true;
                                }
                            }
                            // Both flags start set. legacyFlag clears if any other living
                            // non-pedestrian candidate can be interacted with. activeFlag clears
                            // if any other living pedestrian remains.
                            shootingState.getCurrentShotSequence().legacyFlag = true;
                            shootingState.getCurrentShotSequence().activeFlag = true;
                            for ( final AbstractPlayer otherCharacter : safePlayerHitCandidates ) {
                                if ( target != null && target.equals( otherCharacter ) ) {
                                    continue; // Ignore my target.
                                }
                                if ( otherCharacter.isDead() || otherCharacter.isDyingOrDead() ) {
                                    continue; // Ignore dead players.
                                }
                                if ( !( otherCharacter instanceof Pedestrian ) &&
                                        !( otherCharacter instanceof RemotePedestrian ) ) {
                                    if ( canInteractWith( otherCharacter ) ) {
                                        shootingState.getCurrentShotSequence().legacyFlag = false;
                                    }
                                } else {
                                    shootingState.getCurrentShotSequence().activeFlag = false;
                                }
                                if ( !shootingState.getCurrentShotSequence().legacyFlag &&
                                        !shootingState.getCurrentShotSequence().activeFlag ) {
                                    // If neither is set, then no point in checking more.
                                    break;
                                }
                            }
                        }
                        onShotResolved( target,
                                shootingState.getCurrentShotSequence().legacyFlag,
                                shootingState.getCurrentShotSequence().activeFlag );
                    }
                } ), new AnimationSequence.SpriteSequenceFrame( 5,
                new Callback() {
                    @Override
                    public void perform() {
                        // Second shotgun sound, limited to the same widened viewport area as the
                        // first.
                        if ( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ) {
                            final Rectangle screen = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                            final float SAFETY_MARGIN_FACTOR = 2.5f;
                            int safetyMarginX = (int) ( screen.getWidth() * SAFETY_MARGIN_FACTOR );
                            int safetyMarginY = (int) ( screen.getHeight() * SAFETY_MARGIN_FACTOR );
                            if ( getBounds().intersectsRectangle(
                                    screen.getMinX2() - safetyMarginX, screen.getMinY2() - safetyMarginY,
                                    screen.getWidth() + safetyMarginX * 2, screen.getHeight() + safetyMarginY * 2 ) ) {
                                SettingsStore.readLong( SoundManager.assetPathFive );
                            }
                        }
                    }
                } ), new AnimationSequence.SpriteSequenceFrame( 9,
                new Callback() {
                    @Override
                    public void perform() {
                        if ( getWeaponKind().equals( WeaponSpriteSet.SHOTGUN ) ) {
                            fireShot();
                        }
                    }
                } ) } ) );

        return shootingState;
    }

    int getPointX() {
        return pointX;
    }

    /**
     * Uses the standard hatchback body for every vehicle passed. A 40 x 20 body gives 40 * 20 *
     * 0.6 = 480.
     */
    float getVehicleReach( VehicleInstance vehicle ) {
        VehicleType vehicleType = VehicleType.STANDARD_HATCHBACK;
        return ( vehicleType.getBodyDefinition().width * vehicleType.getBodyDefinition().height ) * 0.6f;
    }

    public boolean isHolstering() {
        return getCurrentState() instanceof IStateHolstering;
    }

    public boolean isFlinching() {
        return getCurrentState() instanceof StateInjuryFlynching;
    }

    public void equipWeapon( AbstractPlayer impactedBy, WeaponType weaponType ) {
        transitionTo( createDeathState( impactedBy, weaponType, 0 ) );
    }

    public int getPointY() {
        return pointY;
    }

    /**
     * Throws ClassCastException unless the current state is StateDriving.
     */
    public Orientation getSeatOrientation() {
        AbstractPlayer.StateDriving driving = ( (AbstractPlayer.StateDriving) getCurrentState() );
        Orientation seatOrientation = null;
        boolean inPassengerSeat = !driving.seat.isLeft();

        final Orientation vehicleOrientation = driving.vehicle.getOrientation();
        // Passenger and driver turn two steps from the vehicle's heading, in opposite directions.
        if ( inPassengerSeat ) {
            seatOrientation = vehicleOrientation.rotateCounterClockwise().rotateCounterClockwise();
        } else {
            seatOrientation = vehicleOrientation.rotateClockwise().rotateClockwise();
        }
        return seatOrientation;
    }

    void onWeaponReady() {

    }

    protected void onShotSequenceEnd( ShotSequence shotSequence ) {

    }

    public abstract Rectangle getBounds2();

    /** Hook run by refresh(); subclasses override it. */
    public void onRefresh() {
    }

    void refresh() {
        onRefresh();
    }

    public WeaponType getWeaponType() {
        return character.getWeapon();
    }

    void onStateChanged( CharacterState previousState, CharacterState nextState ) {
        // Leaving a burst weapon's shooting state for any non-shooting state calls
        // startOrStopMachineGunSound(true).
        if ( previousState instanceof IStateShooting ) {
            boolean nextIsShooting = nextState instanceof IStateShooting;
            if ( !nextIsShooting && getWeaponType().getBurstSize() > 1 ) {
                ( (IStateShooting) previousState ).startOrStopMachineGunSound( true );
            }
            ShotSequence currentShotSequence = ( (IStateShooting) previousState ).getCurrentShotSequence();
            // The end of the sequence is reported only for these next states. Death states do not
            // trigger it.
            if ( nextState instanceof IStateIdleWithWeapon || nextState instanceof IStateHolstering || nextIsShooting
                    || nextState instanceof StateInjuryFlynching ) {
                onShotSequenceEnd( currentShotSequence );
            }
        }
        OverlaySprite currentOverlay = overlay;
        // The overlay comes off when the player starts dying, finishes dying or holsters outside a
        // vehicle. It is removed only if still attached, so a second call does nothing.
        if ( currentOverlay != null && currentOverlay.isAttached() && ( nextState instanceof StateDeadFalling
                || nextState instanceof StateDeadDyingComplete || nextState instanceof StateHolsteringNoVehicle ) ) {
            PrivabexEngineCoreLoader.getInstance().removeDrawable( overlay );
            overlay.setAttached( false );
        }
    }

    protected void onShotResolved( AbstractPlayer target, boolean legacyFlag, boolean activeFlag ) {
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public WeaponSpriteSet getWeaponKind() {
        return WeaponSpriteSet.forWeaponType( getWeaponType() );
    }

    public void onOrientationChanged( Orientation orientation, float amount, Object source ) {
    }

    /**
     * Casts the current state to IStateShooting, so call this only while shooting.
     */
    void sendShotMessage( AbstractPlayer target ) {
        // A miss is sent as id 0, health 0 and no target position.
        long targetId = target == null ? 0L : target.getEntityId();
        if ( target instanceof RemotePlayerAbstract && ( target.isDead() || target.isDyingOrDead() ) ) {
            Log.debug( new String( new char[] { (char) Math.abs( 75 ), (char) (int) Math.abs( 105.0F ), 'l',
                    (char) (int) Math.abs( 108.0F ), (char) Math.abs( 101 ), 'd', ' ', 'r', (char) (int) Math.abs( 101L ),
                    (char) (int) Math.abs( 109.0F ), (char) (int) Math.abs( 111.0 ), 't', (char) (int) Math.abs( 101.0F ),
                    ' ', (char) (int) Math.abs( 112.0F ), 'l', 'a', (char) Math.abs( 121 ), (char) (int) Math.abs( 101.0 ),
                    (char) Math.abs( 114 ), (char) (int) Math.abs( 32.0 ), 'w', 'i', (char) (int) Math.abs( 116.0 ),
                    (char) (int) Math.abs( 104.0 ), (char) (int) Math.abs( 32.0F ), (char) (int) Math.abs( 105.0 ),
                    (char) (int) Math.abs( 100.0F ), ' ' } ) + targetId );
        }
        int health = target != null ? target.getCharacterHeight() : 0;
        Enemy enemy = null;
        PositionAndElevation targetPosition = target == null ? null
                : new PositionAndElevation( target.getCenterX3(), target.getCenterY(), target.getElevation() + 29 );
        BodyBounds shotBounds = ( (IStateShooting) getCurrentState() ).getCurrentShotSequence().getState();
        // The window's start and end travel as a position, with its current value sent separately.
        // With no window both are empty.
        CometMessagePlayer.Shoot shoot = new CometMessagePlayer.Shoot( targetId, health,
                target != null && ( target.isDead() || target.isDyingOrDead() ), targetPosition,
                shotBounds == null ? null : new Position( shotBounds.getStart(), shotBounds.getEnd() ),
                shotBounds == null ? 0 : shotBounds.getCurrent() );
        // Only a killed pedestrian that was in a vehicle carries the vehicle id.
        if ( target != null && target.isDead() && target instanceof Pedestrian && target.getVehicle() != null ) {
            shoot.setHitKilledPedestrianDriverVehicleId( target.getVehicle().getVehicleEntity().getId() );
        }
        // Only an Enemy passes itself. Every other shooter sends null.
        MapScreen.getInstance().sendCometMessage( shoot, this instanceof Enemy ? (Enemy) this : enemy );
    }

    public long getLastShotTime() {
        return lastShotTime;
    }

    public boolean isAnimationPlaying() {
        // Read the field once so the null check and isFinished() see the same animation.
        AnimationSequence animation = currentAnimation;
        return animation != null && !animation.isComplete();
    }

    public void onPlayerEvent( AbstractPlayer player ) {
    }

    boolean canFireMachineGun() {
        return false;
    }

	private static TimestampRing timestampRing = new TimestampRing(5);

    private AnimatedEffect animatedEffect;

    private SpriteStateView spriteView;




    private boolean flagged;

    private int elevation;

    private Set<Orientation> orientations = new HashSet<>();


    /**
     * Draws the chalk outline of the dead character from the last frame of its death animation,
     * here and on every other client. Needs a current sprite.
     */
    public void addChalkOutline() {
        String path = getCurrentSprite().getSprite().getAsset().getPath();
        Orientation ori = AbstractPlayer.toCardinalOrientation(getOrientation());
        if (AbstractPlayer.isWestSide(ori)) {
            ori = AbstractPlayer.oppositeOf(ori);
        }
        Sprite.FrameRegion fr = getCurrentSprite().getSprite().getFrameSource().getFrame(ori, getCurrentSprite().getSprite().getFrameSource().getFrameCount() - 1);
        Rectangle source = new Rectangle(fr.getX(), fr.getY(), fr.getWidth(), fr.getHeight());
        int offy = fr.getOffsetY();
        // libGDX uses a y-up origin, so the offset is measured from the bottom instead.
        // For example, an animation height of 100, an offset of 10 and a frame height of
        // 40 give 100 - 50 = 50.
        if (MapScreen.getGameEngine().getPlatformName().equals(PlatformName.LIBGDX)) {
            offy = getCurrentSprite().getSprite().getFrameHeight() - (offy + fr.getHeight());
        }
        // The same outline message is sent out and also added locally, so every client
        // draws it at the same position.
        CometMessagePlayer.AddChalkOutline addChalkOutline = new CometMessagePlayer.AddChalkOutline(path, source, new Position(getX() + fr.getOffsetX(), getY() + offy), getElevation());
        MapScreen.getInstance().sendMessage(addChalkOutline);
        MapScreen.getInstance().addChalkOutline(addChalkOutline);
    }

	public void startDeathEffect(final int code) {
		// This needs both a dead character and a current sprite. Otherwise an error is reported
		// and nothing is queued or scheduled.
		if (isDead() && getCurrentSprite() != null) {
            // This is set before the load is queued. The ten-second check below warns only while
            // it is still true.
            this.active = true;

            // The loader receives the instance returned by copy(), not the current sprite instance
            // itself.
            SpriteInstance spriteInstance = getCurrentSprite().copy();
            String textureName = getCurrentSprite().getSprite().getAsset().getPath();

            // The facing is reduced to a cardinal orientation before it is used to look up the
            // on-ground frame.
            Orientation direction = toCardinalOrientation(getOrientation());
            // A west-side facing is swapped for its opposite, so the frame lookup only ever uses
            // the other side's frames.
            if (isWestSide(direction)) direction = oppositeOf(direction);

            // Last frame of the sequence, i.e. the character lying on the ground
            Sprite.FrameRegion onGroundFrameRegion = getCurrentSprite().getSprite().getFrameSource().getFrame(direction, getCurrentSprite().getSprite().getFrameSource().getFrameCount() - 1);
            Rectangle onGroundRegion
                    = new Rectangle(
                            onGroundFrameRegion.getX(),
                            onGroundFrameRegion.getY(),
                            onGroundFrameRegion.getWidth(),
                            onGroundFrameRegion.getHeight());

            int xoffset = onGroundFrameRegion.getOffsetX();
            // On libGDX the vertical offset is measured from the opposite edge: sprite height
            // minus (offsetY + frame height). For example, height 100, offsetY 10 and frame height
            // 30 give 60. Other platforms use offsetY unchanged.
            int yoffset =
                    MapScreen.getGameEngine().getPlatformName().equals(PlatformName.LIBGDX) ? getCurrentSprite().getSprite().getFrameHeight() - (onGroundFrameRegion.getOffsetY() + onGroundFrameRegion.getHeight()) :
                    onGroundFrameRegion.getOffsetY();

            // The code is passed through unchanged as the item offset for the load action.
            final int itemOffset = code;
            PrivabexEngineCoreLoader
                    .getInstance()
                    .enqueueTask(
                            new SpriteLoadAction(this, textureName,
                                    onGroundRegion, spriteInstance, itemOffset, xoffset, yoffset));

            // Resets the flag if it is still set after ten seconds
            ScheduledTask scheduledTask = new ScheduledTask() {
                @Override
                public void onTick() {
                    // Still true means nothing cleared the flag during the ten seconds.
                    if (AbstractPlayer.this.active) {
                        MapScreen.logMessage(new String(new char[]{(char) Math.abs(39),
                                (char) (int) Math.abs(67L), 'r', (char) (int) Math.abs(101L), 'a', 't',
                                (char) (int) Math.abs(105.0), (char) Math.abs(110), 'g', (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), 'a', 'l',
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), 't',
                                (char) (int) Math.abs(108.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0), 'e',
                                '\'', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), 'l', 'a',
                                (char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(111L), 't', ' ', (char) Math.abs(114), (char) Math.abs(101),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(116),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(102L),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
                                'e', (char) (int) Math.abs(110.0), ' ', 's', 'e', (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(100.0F), 's', (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), ' ', 'c',
                                (char) (int) Math.abs(104.0F), 'a', 'r', (char) (int) Math.abs(97L), 'c',
                                (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0), (char) Math.abs(32),
                                (char) (int) Math.abs(40.0)}) + AbstractPlayer.this.getEntityId()
                                + new String(new char[]{(char) (int) Math.abs(41.0), ',', (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(114.0), 'e', 's', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(105.0), 'n',
                                (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(109L),
                                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(117.0), (char) (int) Math.abs(97.0), (char) Math.abs(108), 'l',
                                (char) (int) Math.abs(121.0)}));
                        AbstractPlayer.this.deathEffectFlag = false;
                    }
                }
            };

            // The delay is 10000 ms, i.e. ten seconds after the load was queued.
            scheduledTask.scheduleIn(10000);
        } else {
            // The error is reported, not thrown, so the caller returns normally with no death
            // effect started.
            MapScreen.logException(new IllegalStateException(new StringBuilder()
                    .append(new String(new char[]{(char) (int) Math.abs(67.0F), (char) (int) Math.abs(97.0), 'n',
                    (char) (int) Math.abs(110.0), 'o', (char) Math.abs(116), (char) (int) Math.abs(32L), 'a',
                    (char) (int) Math.abs(100.0), 'd', ' ', (char) (int) Math.abs(99.0), 'h', 'a',
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(107.0), (char) (int) Math.abs(32.0), 'o', 'u',
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(108.0), (char) Math.abs(105),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'f',
                    (char) Math.abs(111), 'r', ' ', (char) (int) Math.abs(99L), 'h', (char) (int) Math.abs(97.0), 'r',
                    'a', (char) Math.abs(99), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0), 'c',
                    (char) (int) Math.abs(97L), (char) Math.abs(117), (char) (int) Math.abs(115L),
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), ' ',
                    'i', 's', (char) (int) Math.abs(32.0), 'n', (char) Math.abs(111), (char) Math.abs(116),
                    (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(100.0F), (char) Math.abs(32), '('})).append(!isDead())
                    .append(new String(new char[]{')', (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(114.0),
                    ' ', (char) (int) Math.abs(115.0F), 'p', (char) (int) Math.abs(114L), (char) Math.abs(105), 't',
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0), 'u', 'l',
                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(40.0)})).append(getCurrentSprite() == null)
                    .append(new String(new char[]{')', (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(99), (char) (int) Math.abs(104.0F), 'a', (char) (int) Math.abs(114L), 'a', 'c',
                    (char) (int) Math.abs(116.0F), 'e', 'r', ' ', (char) Math.abs(61), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(91.0F)})).append(this).append(new String(new char[]{(char) Math.abs(93)}))
                    .toString()));
        }
    }

    public Object getPlayerLock() {
		return playerLock;
	}

	Object playerLock = new Object();

	public void markShotSequenceDone() {
		final ShotSequence shotSequence;
		// A shot sequence comes only from a shooting or flinching state. Any other state leaves it
		// null and nothing changes.
		if (getCurrentState() instanceof IStateShooting) {
			shotSequence = ((IStateShooting) getCurrentState()).getCurrentShotSequence();
		} else if (getCurrentState() instanceof StateInjuryFlynching) {
			shotSequence = ((StateInjuryFlynching) getCurrentState()).getCurrentShotSequence();
		} else {
			shotSequence = null;
		}
		// This marks the sequence only while its counter is below the weapon's burst size. For
		// example, with burst size 3 a counter of 2 is marked, but a counter of 3 is left alone.
		if (shotSequence != null && shotSequence.getCounter() < this.getWeaponType().getBurstSize()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
                    'p', 'p', (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), 'u', (char) (int) Math.abs(114.0), 's',
                    (char) Math.abs(116), ' ', (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(32L), 'c',
                    'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0), 'c',
                    (char) (int) Math.abs(116.0F), (char) Math.abs(101), 'r', ' ', (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			shotSequence.ready = true;
		}
	}

	/**
	 * There are two branches: a character in a vehicle gets StateDeadDyingComplete with no
	 * sequence set here, and one on foot gets StateDeadFalling with a callback sequence. In both,
	 * placeSprite's flag is true only when itemOffset is positive.
	 */
	CharacterState createDeathState(final AbstractPlayer player, final WeaponType weaponType, final int itemOffset) {
		final CharacterState d;

        if (getVehicle() != null) {
			d = new StateDeadDyingComplete(this, player, getVehicle(), this.getSeat());
			// The sprite is placed here only when the vehicle is at 5 percent health or less.
			// Above that, the vehicle branch places nothing.
			if (getVehicle().getHealthPercent() <= 5) {
				int x;
				int y;
                Position playerPosition = getVehicle().wheelPositionFor(getSeat());
                Position attackerDestroyedVehiclePosition = getVehicle().getMetaData().vehicleCenters.get(getOrientation());
				// Halfway between the seat and the vehicle's center
				x = playerPosition.getRoundedX() + (attackerDestroyedVehiclePosition.getRoundedX() - playerPosition.getRoundedX()) / 2;
				// For example, seat (10,20) and center (30,60) give (20,40). Integer division
				// truncates odd differences toward zero.
				y = playerPosition.getRoundedY() + (attackerDestroyedVehiclePosition.getRoundedY() - playerPosition.getRoundedY()) / 2;
				// Seat and center positions are relative to the vehicle. Adding the vehicle's
				// position turns them into map coordinates.
				x += getVehicle().getX();
				y += getVehicle().getY();
				final Position finalOffset = new Position(x, y);
				Log.debug(new String(new char[]{'A', (char) (int) Math.abs(100.0F), 'd', 'i', 'n',
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'b', (char) Math.abs(108),
                        (char) Math.abs(111), (char) Math.abs(111), (char) Math.abs(100), (char) (int) Math.abs(32L),
                        'p', 'u', 'd', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) Math.abs(32), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(116.0), ' ', '['}) + finalOffset + new String(new char[]{']',
                        (char) (int) Math.abs(32.0F), '(', (char) Math.abs(118), 'e', (char) (int) Math.abs(104.0),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
                        (char) (int) Math.abs(111L), (char) Math.abs(115), (char) (int) Math.abs(105.0), 't',
                        (char) (int) Math.abs(105.0), 'o', 'n', (char) (int) Math.abs(32.0F), (char) Math.abs(61), ' ',
                        '['}) + getVehicle().getPosition()
						+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(41L)}));
				placeSprite(finalOffset, itemOffset > 0);
			}
		} else {
			final DirectionalSprites deadSprites;
			final WeaponSpriteSet weaponSprites;

			d = new StateDeadFalling(this, player);

			// itemOffset selects the death sprites: zero or less uses the given weapon type, 1 to
			// 69 uses GUN, and 70 or more uses SHOTGUN.
			if (itemOffset <= 0) {
				deadSprites = this.getWeaponSprite(weaponType);
				weaponSprites = WeaponSpriteSet.forWeaponType(weaponType);
			} else if (itemOffset < 70) {
				deadSprites = this.getWeaponSprite(WeaponType.GUN);
				weaponSprites = WeaponSpriteSet.forWeaponType(WeaponType.GUN);
			} else {
				deadSprites = this.getWeaponSprite(WeaponType.SHOTGUN);
				weaponSprites = WeaponSpriteSet.forWeaponType(WeaponType.SHOTGUN);
			}

			// The offset uses the orientation at state creation, but it is applied only when frame
			// 1000 runs.
			final Position position = weaponSprites.getPosition(this.getOrLoadResource(), this.getOrientation());

			final DirectionalSprites directionsCopy = deadSprites;

        	// The callbacks are keyed to sequence points 0, 10 and 1000 and run in that order.
        	d.setSequence(new CallbackSequence(deadSprites, new AnimationSequence.SpriteSequenceFrame[] {
        			new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
        				@Override public void perform() {
              				// The sprite is chosen by the orientation at the moment this callback
              				// runs, not at state creation.
              				spriteView = new SpriteStateView(directionsCopy.getSprite(getOrientation()));
        				}
        			}), new AnimationSequence.SpriteSequenceFrame(10, new Callback() {
        				@Override public void perform() {
        					Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(97.0F), 'y', ' ', (char) (int) Math.abs(102.0F),
                                    (char) (int) Math.abs(97.0F), 'l', 'l', (char) (int) Math.abs(105L), 'n',
                                    (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), 'd'}));
        					SettingsStore.readLong(SoundManager.ambientBridgeTrack);
        				}
        			}), new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
        				@Override public void perform() {
        					char[] cs = new char[31];
        					cs[0] = 'C';
        					cs[1] = (char) (int) Math.abs(111L);
        					cs[2] = (char) (int) Math.abs(109.0F);
        					cs[3] = 'p';
        					cs[4] = (char) (int) Math.abs(108.0F);
        					cs[5] = (char) Math.abs(101);
        					cs[6] = 't';
        					cs[7] = (char) Math.abs(105);
        					cs[8] = (char) (int) Math.abs(110L);
        					cs[9] = (char) Math.abs(103);
        					cs[10] = (char) (int) Math.abs(32.0F);
        					cs[11] = (char) (int) Math.abs(100.0);
        					cs[12] = 'e';
        					cs[13] = 'a';
        					cs[14] = 't';
        					cs[15] = (char) Math.abs(104);
        					cs[16] = (char) Math.abs(32);
        					cs[17] = (char) (int) Math.abs(115.0);
        					cs[18] = 'e';
        					cs[19] = 'q';
        					cs[20] = (char) Math.abs(117);
        					cs[21] = (char) (int) Math.abs(101L);
        					cs[22] = (char) Math.abs(110);
        					cs[23] = 'c';
        					cs[24] = (char) Math.abs(101);
        					cs[25] = ' ';
        					cs[26] = 'f';
        					cs[27] = (char) (int) Math.abs(111L);
        					cs[28] = (char) (int) Math.abs(114.0);
        					cs[29] = (char) Math.abs(32);
        					cs[30] = '[';
        					Log.debug(new String(cs) + AbstractPlayer.this + new String(new char[]{(char) (int) Math.abs(93L)}));
	        				final SpriteInstance sprite = getCurrentSprite();

        					setCurrentSprite(sprite);
        					// The sprite-set reset and the route clear happen together under
        					// routeLock. Other code locking routeLock never sees one without the
        					// other.
        					synchronized (routeLock) {
        						getVelocity().setX(0.0F);
        						getVelocity().setY(0.0F);
        						setRoute(null);
        					}
        					// The weapon draw override is cleared before the sprite is placed.
        					setDrawWeaponOverride(null);
                            // The placement is the player's map position plus the weapon-specific
                            // offset captured above.
                            int x = getX() + position.getRoundedX();
                            int y = getY() + position.getRoundedY();
                            placeSprite(new Position(x, y), itemOffset > 0);
        				}
        			}),
        	}));
		}

		d.addAfterEnterCallback(new CallbackParam<CharacterState>() {
			@Override public void perform(CharacterState status) {
				Log.info(AbstractPlayer.this + new String(new char[]{' ', (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(121L), 'i', (char) Math.abs(110), 'g'}));

				// The pending state is dropped on entry, so nothing queued earlier runs after
				// death.
				AbstractPlayer.this.state = null;

				// Only a Pedestrian with a positive itemOffset skips the alert music. Every other
				// case schedules it.
				if (!(AbstractPlayer.this instanceof Pedestrian) || itemOffset <= 0) {
					// The delay is 30 plus a random part below 300, so it falls between 30 and
					// 329.
					new ScheduledTask() {
						@Override
						public void onTick() {
							// Only when the character lies within 2.5 viewport sizes around the viewport
							Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
							// For example, an 800-wide viewport gives xscale 2000, so the tested
							// area spans x-2000 to x+2800 (width 4800). That is 2.5 widths beyond
							// each side.
							int xscale = (int) (viewportRectangle.getWidth() * 2.5f);
							int yscale = (int) (viewportRectangle.getHeight() * 2.5f);
							if (AbstractPlayer.this.getBounds().intersectsRectangle(
									viewportRectangle.getMinX2() - xscale,
									viewportRectangle.getMinY2() - yscale,
									viewportRectangle.getWidth() + xscale * 2,
									viewportRectangle.getHeight() + yscale * 2)) {
								MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomPathTrack());
							}
						}
					}.scheduleIn((int) ((Math.random() * 300) + 30) );
				}
				// The clash event fires on every entry into the state, whether or not music was
				// scheduled.
				EventSource.fire(new PlayerClashEvent(AbstractPlayer.this, player));
			}
		});
		d.addOnSequenceCompleteOrNoSequenceCallback(new Callback() {
			@Override public void perform() {
				// This also runs when the state has no sequence, as in the vehicle branch, so the
				// state is reset in both cases.
				AbstractPlayer.this.resetState();
				Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) Math.abs(121),
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                        (char) Math.abs(32), (char) (int) Math.abs(99L), 'o', (char) (int) Math.abs(109.0),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0), (char) Math.abs(101),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                        (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0), 'r', ' ', '['}) + AbstractPlayer.this
                        + new String(new char[]{(char) Math.abs(93)}));
			}
		});
        // The collision filter is changed only when a physics body exists. Characters without one
        // are left untouched.
        if (physicsBody != null) {
            setPlayerCollisionFilter(false);
        }
		// The marker is removed before the new state is handed back.
		setMarker(null);
		return d;
	}

    public MapInstanceAbstract getMapInstance() {
		return map;
	}

	/**
	 * This removes the hit-check task from the engine scheduler. It must be called, or the task
	 * keeps running after the character leaves the map.
	 */
	public void unregisterFromMap() {
		PrivabexEngineCoreLoader.getPlatform().getWorkerHost().remove(hitCheckTask);
	}

	/**
	 * Runs the character's state step (hitCheck: pending state, then it queues the sight, shape and
	 * route tasks) once a frame from MapScreen's player update, on that thread, where his route is
	 * walked too. On the worker pool the step (hitLock, then routeLock in a state's setRoute)
	 * deadlocked with an Enemy's route end (Enemy.moveAlongRoute holds routeLock while the route's
	 * completion callback waits for hitLock in transitionTo). Errors are reported as the pool did.
	 */
	public void queueStep() {
		try {
			hitCheck.perform();
		} catch (RuntimeException e) {
			PrivabexEngineCoreLoader.reportException(e);
		}
	}

	/**
	 * A human player never respawns, and a remote player never respawns while a multiplayer
	 * session exists. Anyone else also needs no companions and an unoccupied area.
	 */
	public boolean shouldRespawn() {
		if (this instanceof HumanPlayer) return false;
		if (MultiplayerManager.getInstance().getCurrentSession() != null) {
			if (this instanceof MultiplayerRemotePlayer) return false;
		}

		// Not within one second of the last respawn
		if ((System.currentTimeMillis() - lastRespawnTime) < 1000) {
			return false;
		}

        VehicleInstance veh = getVehicle();
        // In a vehicle, the vehicle's bounds are tested for occupancy instead of the character's.
        return (getCompanions().isEmpty() &&
                !MapScreen.getInstance().isAreaOccupied(veh != null ? veh.getBounds() : getBounds(), true));
	}

	@Override
	public int getDepth() {
		// Elevation lifts the character in draw order. For example, y 200 and elevation 30 give
		// depth 170.
		return getY() - elevation;
	}


    private boolean paused;

    private RectangleMutable groundBounds = new RectangleMutable();

    public int getViewRange() {
        return GameConstants.VIEW_RANGE;
    }

    public static class NotValidStateForTransaction extends Exception {
        private static final long serialVersionUID = 1;
    }

    public void performTransaction(AbstractPlayer buyer, Callback onTransactionStart, Callback onCreatureCreated, Callback onTransactionEnd, boolean isPurchase, PlayerRouteState type) throws NotValidStateForTransaction {
        StateTransacting transacting = createTransactingState(buyer, onTransactionStart, onCreatureCreated, onTransactionEnd, isPurchase, type);
        try {
            transitionTo(transacting);
        } catch (NotValidStateTransition e) {
            Log.warn(new String(new char[]{'T', 'r', 'a', 'n', 's', 'a', 'c', 't', 'i', 'o', 'n', ' ', 'n', 'o', 't', ' ', 'e', 'x', 'e', 'c', 'u', 't', 'e', 'd', ' ', 'b', 'e', 'c', 'a', 'u', 's', 'e', ' ', 'w', 'a', 's', ' ', 'n', 'o', 't', ' ', 'i', 'n', ' ', 'v', 'a', 'l', 'i', 'd', ' ', 's', 't', 'a', 't', 'e', ':', ' '}) + new ThrowableFormatter().format(e));
            throw new NotValidStateForTransaction();
        }
    }

    public void spawnAttackEffects(AbstractPlayer opponent, PositionAndElevation sourceElevation, int heightFromViewer, VehicleInstance onVehicle) {
        // The cheap viewport test runs first, so off-screen targets spend no random draws and
        // allocate nothing.
        if (!PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getGroundRect())) {
            Log.debug(new String(new char[]{'S', 'k', 'i', 'p', 'p', 'i', 'n', 'g', ' ', 'i', 'n', 'j', 'u', 'r', 'y', ' ', 'e', 'f', 'f', 'e', 'c', 't', 's', ' ', 'f', 'o', 'r', ' ', 't', 'a', 'r', 'g', 'e', 't', 'e', 'd', ' ', 'c', 'h', 'a', 'r', 'a', 'c', 't', 'e', 'r', ' ', 'o', 'u', 't', 's', 'i', 'd', 'e', ' ', 'v', 'i', 'e', 'w', 'p', 'o', 'r', 't', ' ', '['}) + this + new String(new char[]{']'}));
            return;
        }
        // Ground-level hits give one effect, or four or five for a shotgun. Elevated hits give
        // three above half of VIEW_RANGE, one above a quarter, and none below that. When the
        // character height is zero or less and the height exceeds a third of VIEW_RANGE, they give
        // four or five.
        int attacks;
        if (heightFromViewer <= 0) {
            if (!opponent.getWeaponKind().equals(WeaponSpriteSet.SHOTGUN)) {
                attacks = 1;
            } else {
                attacks = Math.random() > 0.5d ? 5 : 4;
            }
        } else if (getCharacterHeight() > 0 || heightFromViewer <= GameConstants.VIEW_RANGE / 3) {
            if (heightFromViewer > GameConstants.VIEW_RANGE / 2) {
                attacks = 3;
            } else if (heightFromViewer > GameConstants.VIEW_RANGE / 4) {
                attacks = 1;
            } else {
                attacks = 0;
            }
        } else {
            attacks = Math.random() > 0.5d ? 5 : 4;
        }
        // angle points from this character's foot to the opponent's foot, and nAngle is the
        // opposite bearing.
        float angle = (float) GeometryUtil.angleDegrees(getX(), getFootY(), opponent.getX(), opponent.getFootY());
        float nAngle = (float) GeometryUtil.normalizeDegrees(180.0f + angle);
        Position rPoint = null;
        if (sourceElevation != null) {
            Position end2 = new Position(0, 0);
            Position end1 = new Position(0, 0);
            // These two points lie 500 either side of the raised shot source, making a 1000-long
            // line along the attack direction.
            GeometryUtil.setPointOnCircle(sourceElevation.getRoundedX(), sourceElevation.getRoundedY() - sourceElevation.getElevation(), nAngle, 500.0d, end1);
            GeometryUtil.setPointOnCircle(sourceElevation.getRoundedX(), sourceElevation.getRoundedY() - sourceElevation.getElevation(), angle, 500.0d, end2);
            int r = 200;
            // This is a 200-long segment across the attack line, centred on the head. For angle 0,
            // w is 0 and h is 200, so it runs from headY-100 to headY+100.
            double bAngle = angle + 90.0f;
            float w = (float) (Math.abs(Math.cos(Math.toRadians(bAngle))) * r);
            float h = (float) (r * Math.abs(Math.sin(Math.toRadians(bAngle))));
            int x1 = (int) (getCenterX2() - (w / 2.0f));
            int y1 = (int) (getHeadY() - (h / 2.0f));
            int x2 = (int) (getCenterX2() + (w / 2.0f));
            int y2 = (int) (getHeadY() + (h / 2.0f));
            Position rPoint2 = new Position(0, 0);
            if (GeometryUtil.segmentIntersectionInto(end1.getRoundedX(), end1.getRoundedY(), end2.getRoundedX(), end2.getRoundedY(), x1, y1, x2, y2, rPoint2) == null) {
                Log.debug(new String(new char[]{'C', 'o', 'u', 'l', 'd', ' ', 'n', 'o', 't', ' ', 'f', 'i', 'n', 'd', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', 'f', 'o', 'r', ' ', 'i', 'n', 'j', 'u', 'r', 'y', ' ', 'e', 'f', 'f', 'e', 'c', 't', 's', ',', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' '}) + getX() + new String(new char[]{'/'}) + getY() + new String(new char[]{',', ' ', 'a', 't', 't', 'a', 'c', 'k', 'e', 'r', '\'', 's', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' '}) + opponent.getX() + new String(new char[]{'/'}) + opponent.getY() + new String(new char[]{',', ' ', 's', 'h', 'o', 't', ' ', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', ' ', '=', ' ', '['}) + sourceElevation + new String(new char[]{']', ' ', '('}) + end1.getX() + new String(new char[]{',', ' '}) + end1.getY() + new String(new char[]{',', ' '}) + end2.getX() + new String(new char[]{',', ' '}) + end2.getY() + new String(new char[]{',', ' '}) + x1 + new String(new char[]{',', ' '}) + y1 + new String(new char[]{',', ' '}) + x2 + new String(new char[]{',', ' '}) + y2 + new String(new char[]{',', ' '}) + rPoint2 + new String(new char[]{')'}));
                // If the lines do not cross, the effect falls back to the body centre rather than
                // the head.
                rPoint = new Position(getCenterX2(), getCenterY2());
            } else {
                rPoint = rPoint2;
            }
        } else {
            rPoint = new Position(getCenterX2(), getHeadY());
        }
        for (int i = 0; i < attacks; i++) {
            // The first effect lands exactly on rPoint. Later ones are shifted by -4 to 4 pixels
            // on each axis.
            int x3 = i > 0 ? (int) Math.round((Math.random() * 8.0d) - 4.0d) : 0;
            int y3 = i > 0 ? (int) Math.round((Math.random() * 8.0d) - 4.0d) : 0;
            int x4 = rPoint.getRoundedX() + x3;
            int y4 = rPoint.getRoundedY() + y3;
            if (this.opacity > 0.0d) {
                // This block and the next each call isExpired, and every call can clear
                // cacheSlots. Both blocks together are limited to about three records per second
                // unless the attacker is a HumanPlayer.
                if (i < 3 && (!this.cacheSlots.isExpired() || (opponent instanceof HumanPlayer))) {
                    SpriteInstance si1 = new SpriteInstance(SpriteFactory.getBloodSplatterSmall());
                    // When onVehicle is null, sourceElevation must be non-null here, or reading
                    // the elevation fails.
                    final AnimatedEffect iEffect = new AnimatedEffect(si1, x4 - (si1.getSprite().getFrameWidth() / 2), (y4 + (onVehicle != null ? onVehicle.getSyncFrame() : sourceElevation.getElevation())) - (si1.getSprite().getFrameHeight() / 2), Integer.valueOf(onVehicle != null ? onVehicle.getSyncFrame() : sourceElevation.getElevation()));
                    // The two effects use opposite depth rules. This one goes behind when the
                    // opponent is lower on screen, the next when the opponent is higher.
                    if (opponent.getY() > getY()) {
                        iEffect.setBehindCharacter();
                    }
                    // This effect is added after a 25-tick delay, while the second one is added at
                    // once.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.getInstance().addDrawable(iEffect);
                        }
                    }.scheduleIn(25);
                    this.cacheSlots.record();
                }
                if (i < 3 && heightFromViewer <= 0 && (!this.cacheSlots.isExpired() || (opponent instanceof HumanPlayer))) {
                    SpriteInstance si = new SpriteInstance(SpriteFactory.createOrientedSprite(Orientation.between(opponent.getCenterX2(), opponent.getCenterY2(), getCenterX2(), getCenterY2(), getOrientation())));
                    final AnimatedEffect iEffect2 = new AnimatedEffect(si, x4 - (si.getSprite().getFrameWidth() / 2), (y4 + (onVehicle != null ? onVehicle.getSyncFrame() : sourceElevation.getElevation())) - (si.getSprite().getFrameHeight() / 2), Integer.valueOf(onVehicle != null ? onVehicle.getSyncFrame() : sourceElevation.getElevation()));
                    if (opponent.getY() < getY()) {
                        iEffect2.setBehindCharacter();
                    }
                    // Effects after the first are spread by ±15 degrees and wrapped into 0 to 360.
                    // For example, 5 - 12 = -7 becomes 353.
                    double oAngle = angle;
                    if (i > 0) {
                        oAngle += (Math.random() * 30.0d) - 15.0d;
                    }
                    if (oAngle < 0.0d) {
                        oAngle += 360.0d;
                    }
                    if (oAngle > 360.0d) {
                        oAngle -= 360.0d;
                    }
                    Position vPosition = new Position(0, 0);
                    // The travel distance is 3 to 9 (3 to 12 for a shotgun), truncated to an int.
                    // The velocity is the offset from the foot to that point.
                    GeometryUtil.setPointOnCircle(getX(), getFootY(), (int) oAngle, (int) (3.0d + (Math.random() * (opponent.getWeaponType().equals(WeaponType.SHOTGUN) ? 9 : 6))), vPosition);
                    float dx = vPosition.getX() - getX();
                    float dy = vPosition.getY() - getFootY();
                    si.setVelocityProfile(new Sprite.SpriteVelocityProfile(Float.valueOf(dx), Float.valueOf(dy), 10, attacks > 1 ? 75 : 100, false));
                    MapScreen.getInstance().addDrawable(iEffect2);
                    this.cacheSlots.record();
                }
            }
            // Random effects are limited to two per second by attackTimes. Elevated hits qualify
            // only with four or five attacks. Shotgun pellets pass about 30% of the time, other
            // weapons about 70%.
            if (!this.attackTimes.isExpired()) {
                boolean showEffect;
                if (heightFromViewer > 0) {
                    showEffect = attacks > 3;
                } else if (opponent.getWeaponType().equals(WeaponType.SHOTGUN)) {
                    showEffect = Math.random() > 0.699999988079071d;
                } else {
                    showEffect = Math.random() > 0.30000001192092896d;
                }
                if (showEffect) {
                    spawnRandomEffect();
                    this.attackTimes.record();
                }
            }
        }
        // The flash restarts unless the hit is elevated and the character height is zero or less.
        if (heightFromViewer > 0) {
            if (getCharacterHeight() <= 0) {
                return;
            }
        }
        this.flashEffect = new TransitionHolder();
    }

    /**
     * Unchecked; performTransaction logs it and turns it into the checked
     * NotValidStateForTransaction.
     */
    public static class NotValidStateTransition extends RuntimeException {
        private static final long serialVersionUID = 1;

        public NotValidStateTransition(String s) {
            super(s);
        }
    }

    private int groupIndex;

    /**
     * The current state must be a StateWaitingForTransaction; any other state makes this cast
     * throw ClassCastException. Its onTransactionStart callback then runs on the caller's thread.
     */
    public void startTransaction() {
        ((StateWaitingForTransaction)getCurrentState()).onTransactionStart.perform();
    }

    void resetState() {
    }

    void onReset() {
    }

    /**
     * Adds the new companion and everyone tied to it to this player's pending engagements, then
     * asks each newly added player to join back. A companion with this player's entity id, or one
     * already dead, is ignored, so a player never engages itself.
     */
    void joinTransaction(AbstractPlayer newCompanion) {
        if (newCompanion.getEntityId() == getEntityId() || newCompanion.isDead()) {
            return;
        }
        // With no companions yet, the set of nearby players from any earlier engagement is dropped
        // before a new group forms.
        if (getCompanions().isEmpty()) {
            nearbyPlayers.clear();
        }

        // A HashSet, so a player reached through several branches below is collected once.
        Set<AbstractPlayer> relatedPlayers = new HashSet<>();
        relatedPlayers.add(newCompanion);
            if (newCompanion instanceof Enemy) {
                Enemy enemy = (Enemy) newCompanion;
                // find other possible players involved
                if (enemy.getState() != null) {
                    for (AbstractPlayer p : enemy.getState().getPlayers()) {
                        if (!p.isDead()) {
                            relatedPlayers.add(p);
                        }
                    }
                } else {
                    // Reached only when the enemy has no state. The local leader is added only
                    // with a character height above zero, and workers only with health above zero.
                    if (newCompanion instanceof Gangster && ((Gangster)newCompanion).isTargetingGangster()) {
                        // add leader
                        if (MapScreen.getInstance().getPlayer().getCharacterHeight() > 0) {
                            relatedPlayers.add(MapScreen.getInstance().getPlayer());
                        }
                        // add gangsters
                        for (WorkerStatus workerStatus : MapScreen.getInstance().getPlayer().getProfile().getWorkers()) {
                            if (workerStatus.getWorker().getHealth() > 0) {
                                relatedPlayers.add(map.getAIForCharacter(workerStatus.getWorker()));
                            }
                        }
                    }
                }
            } else if (newCompanion instanceof HumanPlayer) {
                HumanPlayer humanPlayer = (HumanPlayer) newCompanion;
                for (WorkerStatus workerStatus : humanPlayer.getProfile().getWorkers()) {
                    if (workerStatus.getWorker().getHealth() > 0) {
                        // Workers on a human profile are taken to map to Gangster players;
                        // anything else fails this cast.
                        Gangster gangster = (Gangster) map.getAIForCharacter(workerStatus.getWorker());
                        if (canTransactWith(humanPlayer, gangster)) {
                            relatedPlayers.add(gangster);
                        }
                    }
                }
                // Cleared only when the companion is a human player.
                setMarker(null);
            } else if (newCompanion instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) newCompanion;
                for (BaseCharacter character : remotePlayer.getCharacters()) {
                    // Skips the companion's own character, which is already in the set, and
                    // characters with no health left.
                    if (!character.equals(newCompanion.getCharacter()) && character.getHealth() > 0) {
                        RemotePlayerAbstract rpa = map.getRemotePlayers().get(character.resolveId());
                        // A character not found among the map's remote players is not added; a
                        // diagnostic listing the remote players is logged instead.
                        if (rpa != null) {
                            relatedPlayers.add(rpa);
                        } else {
                            String s1 = new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(109.0), (char) Math.abs(111), 't', 'e', (char) Math.abs(32), 'c',
                                    (char) (int) Math.abs(104.0), (char) Math.abs(97), (char) Math.abs(114),
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101L), 'r', '(', (char) (int) Math.abs(115.0),
                                    (char) (int) Math.abs(41.0F), (char) Math.abs(32), (char) (int) Math.abs(61.0),
                                    (char) (int) Math.abs(32.0F)}) + map.getRemotePlayers().size();
                            for (Map.Entry entry : map.getRemotePlayers().entrySet()) {
                                if (!(entry.getValue() instanceof MultiplayerRemotePlayer)) {
                                    continue;
                                }
                                s1 = s1 + new String(new char[]{(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L),
                                        (char) (int) Math.abs(91.0F)}) + entry.getKey()
                                        + new String(new char[]{(char) (int) Math.abs(47L)})
                                        + ((RemotePlayerAbstract) entry.getValue()).getClass().getName()
                                        + new String(new char[]{(char) Math.abs(93)});
                            }
                            MapScreen.logMessage(new String(new char[]{(char) Math.abs(67),
                                    (char) (int) Math.abs(111L), 'u', (char) Math.abs(108), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(114L), 'e',
                                    (char) (int) Math.abs(103.0), 'i', (char) Math.abs(115), 't',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(102.0), 'i', 'g', 'h', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), 'i',
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
                                    'm', (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(98.0),
                                    (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(32), (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(102), (char) (int) Math.abs(32L), 'r', (char) Math.abs(101),
                                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(111.0F), 't', 'e', ' ',
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(117L), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
                                    'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(121.0), (char) Math.abs(101), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(39.0F), (char) Math.abs(115), (char) Math.abs(32),
                                    (char) Math.abs(112), (char) (int) Math.abs(97.0), 'r', 't',
                                    (char) (int) Math.abs(121L), ' ', '(', 'n', (char) (int) Math.abs(111L), 't',
                                    (char) Math.abs(32), (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(117.0),
                                    (char) (int) Math.abs(110L), 'd', ' ', (char) (int) Math.abs(111.0F), 'n', ' ',
                                    (char) (int) Math.abs(109L), 'a', (char) (int) Math.abs(112L), ',', ' ', 'p',
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(98L),
                                    'a', 'b', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(32.0), 'r', 'e', (char) (int) Math.abs(109.0), 'o',
                                    (char) (int) Math.abs(118L), (char) Math.abs(101), (char) (int) Math.abs(100.0F), ' ',
                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109L), (char) Math.abs(32),
                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(97.0), (char) Math.abs(109),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(41.0), (char) (int) Math.abs(58L),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + character
                                    + new String(new char[]{']', ',', (char) (int) Math.abs(32.0F), 't',
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F), 's',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0F),
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + this
                                    + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
                                    (char) (int) Math.abs(32L), 'o', 'n', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(99L), 'u', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(114L), 'e', 'n', 't', (char) Math.abs(32), 'm',
                                    (char) Math.abs(97), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F)})
                                    + map.equals(MapScreen.getInstance().getMap())
                                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32)}) + s1);
                        }
                    }
                }
            } else if (newCompanion instanceof RemoteEnemy) {
                RemoteEnemy enemy = (RemoteEnemy) newCompanion;
                // find other possible players involved
                if (enemy.getState() != null) {
                    for (AbstractPlayer p : enemy.getState().getPlayers()) {
                        if (!p.isDead()) {
                            relatedPlayers.add(p);
                        }
                    }
                }
            }

            List<AbstractPlayer> waitingList = null;
            synchronized (companionsLock) {
            for (AbstractPlayer p : relatedPlayers) {
                if (p.isDead()) {
                    continue;
                }
                // Already pending players are matched by equals, so calling this again with the
                // same companion adds nothing twice.
                boolean noAdd = false;
                for (Engagement engagement : pendingStates) {
                    if (engagement.player.equals(p)) {
                        noAdd = true;
                        break;
                    }
                }
                if (!noAdd) {
                    // The flag is true only when the player's character height equals its view
                    // range.
                    pendingStates.add(new Engagement(p, p.getCharacterHeight() == p.getViewRange()));
                    // Created lazily, so a call that adds nobody allocates no list and skips the
                    // loop below.
                    if (waitingList == null) {
                        waitingList = new ArrayList<>();
                    }
                    waitingList.add(p);
                }
            }
            }

            // Runs after companionsLock is released, so this player's lock is not held while
            // another player takes its own. Only players newly added above are asked, and only if
            // they do not already list this player, so a pair that already know each other is not
            // asked again.
            if (waitingList != null) {
                for (AbstractPlayer other : waitingList) {
                    if (other.findCompanionFor(this) == null) {
                        other.joinTransaction(this);
                    }
                }
            }
    }

   public long getEntityId() {
        // A positive persisted id wins; otherwise the unpersisted id is used. For example, a
        // character with id 0 and unpersisted id 17 yields 17.
        return character.getId() > 0 ? character.getId() : character.getUnpersistedId();
    }

    boolean isBlocked2() {
        return false;
    }

    /**
     * This default lets every living gangster of a human companion join.
     */
    boolean canTransactWith(HumanPlayer player, Gangster gangster) {
        return true;
    }

    /**
     * Builds a transacting state whose animation fires callbacks at frames 0, 7 and 1000. Each of
     * onComplete, onFollowUp and onTimeout may be null and is then skipped.
     */
    StateTransacting createTransactingState(final AbstractPlayer other, final Callback onComplete, final Callback onFollowUp, final Callback onTimeout, final boolean notifyServer, final PlayerRouteState routeState) {
        StateTransacting t = new StateTransacting(this, other);
        t.setSequence(new AnimationSequence(getOrLoadResource().getTransactSprite(), new AnimationSequence.SpriteSequenceFrame[] {
                new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
                    @Override
                    public void perform() {
                        if (notifyServer) {
                            // Both values stay 0 without a route state, and the server still
                            // receives the sale with quantity 0. With a sale price of 5, a cost
                            // price of 2 and quantity 3, it sends 15 and 6.
                            int salesValue = 0;
                            int costValue = 0;
                            if (routeState != null) {
                                salesValue = routeState.getState().getTypeId() * routeState.getIndex();
                                costValue = routeState.getIndex() * routeState.getState().getAmount();
                            }
                            CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.TransactSell(AbstractPlayer.this.getEntityId(), other.getEntityId(),
                                    routeState != null ? routeState.getIndex() : 0, salesValue, costValue, other.getCharacter().getPosition()));
                        }
                        if (other != null) {
                            // Faces the other player before onComplete runs. The current
                            // orientation is passed in as well.
                            AbstractPlayer.this.turnTo(Orientation.between(AbstractPlayer.this.getX(), AbstractPlayer.this.getY(), other.getX(), other.getY(), AbstractPlayer.this.getOrientation()));
                        }
                        if (onComplete != null) {
                            onComplete.perform();
                        }
                    }
                }),
                new AnimationSequence.SpriteSequenceFrame(7, new Callback() {
                            @Override
                            public void perform() {
                                if (onFollowUp != null) {
                                    onFollowUp.perform();
                                }
                            }
                        }),
                new AnimationSequence.SpriteSequenceFrame(1000, new Callback() {
                    @Override
                    public void perform() {
                        if (onTimeout != null) {
                            onTimeout.perform();
                        }
                    }
                }),
       }));

        return t;
    }

    public void updateTransactionTimers(long delta) {
        // Returns early without taking the lock when there is nothing to update.
        if (getCompanions().isEmpty()) {
            return;
        }
        synchronized (companionsLock) {
        for (Engagement engagement : getCompanions()) {
            engagement.shiftTimes(delta);
        }
        }
    }

    interface AttackRecordHolder {

	public void setAttackRecord(AttackRecord record);

	public AttackRecord getAttackRecord();

    }

    /**
     * Moves the character to the state resolved for the request, in a fixed order. The steps are:
     * reset the sequence, run exit callbacks, run enter callbacks, notify, swap, run afterEnter
     * callbacks, destroy the old state, then run completion callbacks. Throws
     * NotValidStateTransition when a non-null request resolves to null or to another class.
     */
    final void transitionTo(CharacterState requestedState) {
	// Java monitors are reentrant. A callback that calls transitionTo on the same thread runs a
	// nested transition before this one finishes.
	synchronized (hitLock) {
	    CharacterState state = resolveTransition(
		    requestedState, currentState);

	    // The check compares classes, not instances, so the resolver may return a different object
	    // of the requested class. A null request skips the check and takes whatever the resolver
	    // returns.
	    if (requestedState != null
		    && (state == null || !state.getClass().equals(
		    requestedState.getClass())))
		throw new NotValidStateTransition(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(116.0F),
			(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
			(char) (int) Math.abs(91.0)}) + requestedState
			+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(32L),
			(char) Math.abs(119), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0),
			(char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(101L),
			(char) Math.abs(113), 'u', (char) Math.abs(101), (char) (int) Math.abs(115L),
			(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0F), ' ',
			(char) (int) Math.abs(119.0), (char) Math.abs(104), 'i', (char) Math.abs(108),
			(char) Math.abs(101), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
			(char) Math.abs(110), (char) Math.abs(32), (char) (int) Math.abs(115.0), 't',
			(char) (int) Math.abs(97.0F), (char) Math.abs(116), 'e', ' ', '['}) + currentState
			+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32.0),
			(char) (int) Math.abs(98L), (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(32.0F),
			(char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
			(char) Math.abs(32), (char) Math.abs(97), (char) (int) Math.abs(112L), 'p', 'l',
			(char) Math.abs(105), (char) (int) Math.abs(101L), 'd'})
			+ (state != null
			? new String(new char[]{(char) (int) Math.abs(32.0), '(', 'i', (char) Math.abs(110),
			(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L), 'w',
			'i', (char) (int) Math.abs(116.0), (char) (int) Math.abs(99L), 'h',
			(char) (int) Math.abs(105.0F), (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 't',
			'o', ' ', (char) (int) Math.abs(115L), (char) Math.abs(116), (char) (int) Math.abs(97.0F), 't',
			(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L)}) + state
			+ new String(new char[]{(char) Math.abs(41)}) : new String(new char[0]))
			+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
			(char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(32),
			(char) (int) Math.abs(99.0), 'h', 'a', 'r', (char) (int) Math.abs(97.0),
			(char) (int) Math.abs(99.0F), (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + this
			+ new String(new char[]{(char) (int) Math.abs(93.0)}));
	    // A null resolved state, possible only for a null request, leaves the character unchanged.
	    if (state != null) {
		// isDebugEnabled is tested first, so the visibility check on the screen is skipped when
		// debug logging is off.
		if (Log.isDebugEnabled()
			&& !(currentState instanceof StateOffscreen)
			&& !(state instanceof StateOffscreen)
			&& privabex.engine.client.MapScreen.getInstance()
				.isRectangleVisible(getBounds())) {
		    Log.debug(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(104.0F),
			    (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0),
			    (char) Math.abs(99), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), 'r',
			    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F),
			    'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L), 'i',
			    (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F),
			    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
			    (char) (int) Math.abs(116L), 'e', (char) Math.abs(32), (char) (int) Math.abs(102L),
			    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), 'm',
			    (char) (int) Math.abs(32.0), (char) Math.abs(91)}) + currentState
			    + new String(new char[]{']', (char) (int) Math.abs(32L), 't',
			    (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)})
			    + state + new String(new char[]{(char) (int) Math.abs(93.0)})
			    + (requestedState != null
			    ? new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F),
			    (char) (int) Math.abs(114L), 'e', 'q', 'u', (char) (int) Math.abs(101.0),
			    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
			    'd', (char) (int) Math.abs(41.0)}) : new String(new char[0]))
			    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(91.0F)})
			    + this + new String(new char[]{(char) (int) Math.abs(93L)}));
		}
		// The new state's sequence is reset before any callback runs.
		if (state.getSequence() != null)
		    state.getSequence().reset();
		// currentState is dereferenced without a null check, so a transition that resolves to a
		// non-null state needs an existing current state. A throwing beforeExit callback aborts
		// the transition before anything is swapped, and the rest of the list is skipped.
		if (currentState.beforeExitList != null)
		    for (CallbackParam callback : currentState.beforeExitList) {
			try {
			    callback.perform(state);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{'E', (char) (int) Math.abs(114.0),
				    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
				    (char) (int) Math.abs(114L), ' ', 'i', 'n', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(101.0), (char) (int) Math.abs(120.0F),
				    (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F), 'a', 'l',
				    (char) Math.abs(108), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(97L),
				    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0), ' ',
				    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L),
				    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
				    (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) (int) Math.abs(97.0F),
				    (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(32),
				    (char) (int) Math.abs(91.0)})
					    + currentState + new String(new char[]{(char) (int) Math.abs(93.0F)}), e);
			}
		    }
		// beforeEnter callbacks receive the outgoing state. A failure here also aborts before the
		// swap, but beforeExit callbacks that already ran are not undone.
		if (state.beforeEnterList != null)
		    for (CallbackParam callback : state.beforeEnterList) {
			try {
			    callback.perform(currentState);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69L),
				    (char) (int) Math.abs(114L), 'r', (char) Math.abs(111), (char) (int) Math.abs(114L),
				    (char) Math.abs(32), (char) Math.abs(105), (char) Math.abs(110),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(98L), 'e',
				    (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114.0), 'e',
				    (char) Math.abs(32), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
				    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
				    (char) (int) Math.abs(32L), 'c', 'a', (char) Math.abs(108),
				    (char) (int) Math.abs(108L), 'b', (char) Math.abs(97), (char) Math.abs(99),
				    (char) Math.abs(107), (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0F), 'r',
				    (char) (int) Math.abs(32.0F), 's', 't', (char) (int) Math.abs(97.0F),
				    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
				    (char) (int) Math.abs(32.0F), '['})
					    + state + new String(new char[]{(char) (int) Math.abs(93.0)}), e);
			}
		    }

		// before mutating currentState, notify of the state
		// transition
		onStateChanged(currentState, state);

		// The outgoing state is kept for the afterEnter callbacks and for destroyState.
		CharacterState previousState = currentState;
		currentState = state;
		
		// If an afterEnter callback throws, currentState already holds the new state. The previous
		// state is then never destroyed, and the completion callbacks do not run.
		if (currentState.afterEnterList != null)
		    for (CallbackParam callback : currentState.afterEnterList) {
			try {
			    callback.perform(previousState);
			} catch (Exception e) {
			    throw new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69L), 'r',
				    (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) Math.abs(114),
				    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
				    (char) (int) Math.abs(110.0), (char) Math.abs(32), (char) Math.abs(97), 'f',
				    (char) (int) Math.abs(116.0), (char) Math.abs(101), 'r', ' ',
				    (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0),
				    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(114L), ' ',
				    (char) (int) Math.abs(99.0), (char) Math.abs(97), (char) (int) Math.abs(108.0),
				    (char) (int) Math.abs(108.0F), 'b', (char) (int) Math.abs(97L),
				    (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) Math.abs(32), 'f',
				    (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
				    (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116.0),
				    (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
				    (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)}) + currentState
				    + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44L), ' ', 'p',
				    'r', (char) Math.abs(101), 'v', (char) (int) Math.abs(105L), 'o', 'u',
				    (char) (int) Math.abs(115.0F), (char) Math.abs(32), 's', 't',
				    (char) (int) Math.abs(97L), 't', 'e', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(91L)}) + previousState + new String(new char[]{']',
				    (char) (int) Math.abs(44.0F), ' ', 'r', (char) Math.abs(101), 'q',
				    (char) (int) Math.abs(117.0), (char) (int) Math.abs(101.0F), 's',
				    (char) (int) Math.abs(116.0), (char) Math.abs(101), 'd',
				    (char) (int) Math.abs(32.0), 's', (char) Math.abs(116), 'a', 't', 'e',
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)}) + requestedState
				    + new String(new char[]{']', ',', (char) (int) Math.abs(32.0), (char) Math.abs(110),
				    (char) (int) Math.abs(117L), 'm', 'b', (char) Math.abs(101), 'r',
				    (char) Math.abs(32), 'o', (char) Math.abs(102), (char) (int) Math.abs(32L), 'a',
				    (char) (int) Math.abs(102.0), (char) Math.abs(116), (char) Math.abs(101),
				    (char) Math.abs(114), ' ', 'e', (char) (int) Math.abs(110.0F), 't', 'e',
				    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(99.0F),
				    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
				    (char) (int) Math.abs(108L), (char) (int) Math.abs(98.0F),
				    (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0),
				    (char) (int) Math.abs(107.0), 's', (char) Math.abs(32), (char) (int) Math.abs(61.0),
				    ' '}) + currentState.afterEnterList.size() + new String(new char[0]), e);
			}
		    }

		// The previous state is destroyed only after afterEnter callbacks have run, so they can
		// still use it.
		previousState.destroyState();

		// A state without a sequence runs its completion callbacks right after entry. Failures
		// here are reported instead of thrown, so later callbacks still run and the transition
		// stands.
		if (currentState.sequence == null
			&& currentState.onSequenceCompleteOrNoSequenceList != null) {
		    for (Callback c : currentState.onSequenceCompleteOrNoSequenceList)
			try {
			    c.perform();
			} catch (Exception e) {
			    PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException(
				    new String(new char[]{(char) (int) Math.abs(69.0), 'r',
				    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0), 'r', (char) Math.abs(32),
				    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(32.0),
				    (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(83.0),
				    'e', 'q', (char) (int) Math.abs(117.0), (char) (int) Math.abs(101L), 'n',
				    (char) (int) Math.abs(99.0), (char) Math.abs(101), 'C', 'o',
				    (char) (int) Math.abs(109L), 'p', (char) Math.abs(108), 'e',
				    (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32L),
				    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97L), 'l',
				    (char) (int) Math.abs(108.0), (char) Math.abs(98), (char) Math.abs(97),
				    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), ' ',
				    (char) (int) Math.abs(102L), 'o', (char) (int) Math.abs(114.0F),
				    (char) (int) Math.abs(32L), (char) (int) Math.abs(115L),
				    (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), 't',
				    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
				    (char) (int) Math.abs(91.0)})
					    + currentState + new String(new char[]{(char) (int) Math.abs(93.0F), (char) Math.abs(44),
				    ' ', (char) (int) Math.abs(112L), (char) (int) Math.abs(114L),
				    (char) (int) Math.abs(101.0F), (char) Math.abs(118), (char) (int) Math.abs(105.0),
				    'o', (char) (int) Math.abs(117.0), 's', (char) (int) Math.abs(32.0F),
				    (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), 'a', 't', 'e',
				    (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) + previousState
				    + new String(new char[]{(char) (int) Math.abs(93.0F),
				    (char) (int) Math.abs(44L), (char) Math.abs(32), 's', (char) (int) Math.abs(107.0),
				    (char) Math.abs(105), 'p', 'p', (char) Math.abs(105), 'n',
				    (char) (int) Math.abs(103.0)}), e));
			}
		}
	    }
	}
    }

    /**
     * A null route leaves the driving state's route as enterVehicle set it. transitionTo can still
     * throw if the resolver does not yield a StateDriving.
     */
    public void startDriving(VehicleInstance vehicle, Route route) {
	StateDriving state = enterVehicle(vehicle, false);
	if (route != null) {
	    state.setRoute(route);
	}
	transitionTo(state);
    }

    /**
     * Resolves the state actually entered when the given state is requested
     * while in the current state.
     */
    CharacterState resolveTransition(CharacterState requestedState,
	    CharacterState currentState) {

	// The state actually entered is chosen by applyStateTransition with stateManager, so it may
	// differ from the request.
	return applyStateTransition(requestedState, currentState,
		stateManager);
    }

    /**
     * Stores the state created for the given player and position, if any,
     * and returns the stored state.
     */
    public CharacterState updateOffscreenState(AbstractPlayer player,
	    PositionAndElevation position) {
	// This method holds eventLock, not hitLock, and never touches currentState, so it does not
	// serialize with transitionTo.
	synchronized (eventLock) {
	    CharacterState state = createAttackState(player, position, null, 0);
	    if (state != null) {
		Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101.0F), 't', 't', 'i',
			(char) Math.abs(110), (char) Math.abs(103), (char) (int) Math.abs(32.0),
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(106),
			(char) (int) Math.abs(117L), 'r', 'y', (char) (int) Math.abs(32.0F), 's', 't',
			(char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
			(char) (int) Math.abs(102.0F), (char) Math.abs(111), (char) (int) Math.abs(114.0F), ' ', 'n',
			(char) Math.abs(101), (char) (int) Math.abs(120L), (char) (int) Math.abs(116.0F), ' ', 's',
			(char) Math.abs(116), 'a', 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 'm',
			(char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0),
			(char) (int) Math.abs(101.0), 'm', 'e', 'n', (char) Math.abs(116), (char) Math.abs(32),
			(char) (int) Math.abs(99L), (char) (int) Math.abs(121.0F), 'c', (char) (int) Math.abs(108L),
			(char) Math.abs(101), ' ', (char) (int) Math.abs(91.0)}) + state
			+ new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
			(char) (int) Math.abs(40.0F), (char) (int) Math.abs(119L), (char) Math.abs(97), 's',
			(char) (int) Math.abs(32.0F)}) + state2
			+ new String(new char[]{(char) Math.abs(41), (char) (int) Math.abs(32.0F),
			(char) (int) Math.abs(102L), 'o', (char) Math.abs(114), ' ', (char) (int) Math.abs(91.0)})
			+ this + new String(new char[]{(char) (int) Math.abs(93L)}));
		// Only a non-null result overwrites the pending state. A null result keeps the earlier
		// one.
		state2 = state;
	    }
	    // This returns the last stored state, which may be from an earlier call, or null if none
	    // was ever stored.
	    return state2;
	}
    }

    /**
     * Replaces the blocked part of the current route with a detour from the pathfinder to the
     * first waypoint that is clear again. If no detour is found, the route is flagged and the
     * player stops.
     */
    protected void reviseRoute() {
        Route route = getRoute();
        if (route == null) {
            Log.debug("Current route is null in reviseRoute, skipping");
            return;
        }
        if (route.isUnderRevision()) {
            throw new IllegalStateException("Trying to revise route [" + getRoute() + "] which is already under revision");
        }
        if (route.isIgnoreObstacles()) {
            throw new IllegalStateException(this + ", trying to revise forced route [" + getRoute() + "]!");
        }
        Log.debug(this + " trying to revise route (current route = " + route + ")");
        // A revised route is unwrapped so that a new detour replaces the old one instead of
        // stacking on it.
        if (route instanceof Route.RevisedRoute) {
            route = ((Route.RevisedRoute) route).getOriginalRoute();
            Log.debug(this + ", route was already revised, working off original route (" + route + ")");
        }
        List<Route.WayPoint> waypointsToRemainOnRoute = new ArrayList<Route.WayPoint>(route.getWaypoints());
        Route.RevisedRoute revisedRoute = null;
        // A throttled non-human player skips pathfinding and takes the stop branch below.
        if (PathRequestManager.getInstance().isThrottled(this) && !(this instanceof HumanPlayer)) {
            Log.debug("Pathfinder throttled for [" + getEntityId() + "]");
        } else {
            // Each checked waypoint is dropped except the last one. After a break, the list holds
            // only the waypoints past the detour target. For example, with A,B,C,D and a detour
            // found to B, C and D remain.
            for (Iterator<Route.WayPoint> wpIt = waypointsToRemainOnRoute.iterator(); wpIt.hasNext(); ) {
                Route.WayPoint wp = wpIt.next();
                if (wpIt.hasNext()) {
                    wpIt.remove();
                }
                if (mapQuery2.isInOutOfBoundsArea(wp.getX(), wp.getY(), getBounds2().getWidth(), getBounds2().getHeight(), route.isRouteClosed(), this, null)) {
                    final ValueHolder<PathRequestManager.PathResult> holder = new ValueHolder<PathRequestManager.PathResult>();
                    PathRequestManager.getInstance().requestPathWithFlags(getX() + getBounds2().getMinX2(), getY() + getBounds2().getMinY2(), wp.getX(), wp.getY(), this, this instanceof HumanPlayer, isPathfindingRestricted(), new CallbackParam<PathRequestManager.PathResult>() {
                        @Override
                        public void perform(PathRequestManager.PathResult value) {
                            holder.value = value;
                        }
                    }, true);
                    // This reads the result right after the request returns, so the callback must
                    // have run by then or pathResult is null.
                    PathRequestManager.PathResult pathResult = holder.value;
                    if (!pathResult.isEmpty() && pathResult.getWayPoints() != null) {
                        if (Log.isDebugEnabled()) {
                            Log.debug(this + ", pathfinder found a route: " + pathResult.getWayPoints());
                        }
                        List<Route.WayPoint> successCoords = pathResult.getWayPoints();
                        revisedRoute = new Route.RevisedRoute(successCoords, route);
                        break;
                    }
                    Log.debug(this + ", pathfinder did not find a route" + (pathResult.isEmpty() ? " (busy)" : ""));
                }
            }
        }
        if (revisedRoute != null) {
            synchronized (routeLock) {
                // The original route is cut down to the remaining waypoints under the lock, and
                // the revised route is set in the same step.
                route.getWaypoints().clear();
                route.getWaypoints().addAll(waypointsToRemainOnRoute);
                route.setUnderRevision(false);
                setRoute(revisedRoute);
            }
            updateRoute();
        } else {
            // While this flag is set, another call on the same route throws.
            route.setUnderRevision(true);
            getVelocity().setX(0.0F);
            getVelocity().setY(0.0F);
        }
    }

  /**
   * The per-tick route update the movement code calls; subclasses filter it (Enemy after a hit,
   * RemoteEnemy while dying) before the step in moveAlongRoute runs.
   */
  void updateRoute() {
    moveAlongRoute();
  }

  /**
   * Advances the character one step along its route; called once per tick. Returns without
   * touching velocity while movement is blocked. All route work runs under routeLock, but the
   * route's callback is only captured inside the lock and performed after it is released, at most
   * once per call and only when a route finished in this call.
   */
  void moveAlongRoute() {
    if (isMovementBlocked()) {
      return;
    }
    Callback callback = null;
    synchronized (routeLock) {
      Route route = getRoute();
      if (route != null) {
        // An empty waypoint list never counts as reached. Arrival compares the route end exactly
        // with the min corner of getBounds().
        boolean reachedDestination = !route.getWaypoints().isEmpty()
            && route.getEndWaypoint().getPosition().getRoundedX() == getBounds().getMinX2()
            && route.getEndWaypoint().getPosition().getRoundedY() == getBounds().getMinY2();
        if (reachedDestination && MapScreen.getEngineConfig().debug) {
          Log.debug(new String(new char[]{'R', (char) (int) Math.abs(111.0F), (char) Math.abs(117), 't', 'e', ' ',
              (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), 'a',
              (char) (int) Math.abs(99L), 'h', 'e', (char) (int) Math.abs(100.0),
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L),
              (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
              (char) (int) Math.abs(110.0F), (char) Math.abs(97), (char) (int) Math.abs(116.0F), 'i',
              (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) Math.abs(32),
              (char) (int) Math.abs(91.0)}) + route + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
        CharacterState state = getCurrentState();
        // A paused route, or an idle state flagged routePausedHeadingIntoVehiclePath, holds the
        // character still without advancing or dropping the route.
        if (route.isPaused() || state instanceof StateIdle && ((StateIdle) state).routePausedHeadingIntoVehiclePath) {
          if (MapScreen.getEngineConfig().debug) {
            Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(117),
                (char) (int) Math.abs(114.0F), 'r', 'e', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116.0), (char) Math.abs(101),
                (char) Math.abs(32), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'a',
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115L), 'e', (char) Math.abs(100),
                (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + route
                + new String(new char[]{(char) (int) Math.abs(93L)}));
          }
          // Velocity is zeroed on every paused call so the character stays put.
          getVelocity().setX(0.0F);
          getVelocity().setY(0.0F);
          return;
        }
        if (!reachedDestination && route.isUnderRevision()) {
          // frameIndex is incremented after the comparison and only reset here, so values 0 to 60
          // pass and the revise fires on the 62nd waiting call since the last reset. Waiting calls
          // do not need to be consecutive.
          if (frameIndex++ > 60) {
            if (MapScreen.getEngineConfig().debug) {
              Log.debug(new String(new char[]{'C', 'u', (char) (int) Math.abs(114.0), 'r',
                  (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
                  (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'u',
                  (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                  (char) Math.abs(105), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'u',
                  'n', (char) Math.abs(100), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(114.0),
                  (char) (int) Math.abs(101.0F), 'v', 'i', (char) (int) Math.abs(115.0),
                  (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), 'n',
                  (char) Math.abs(44), ' ', (char) Math.abs(114), (char) (int) Math.abs(101L),
                  (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F),
                  (char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(110L),
                  (char) (int) Math.abs(103.0F), ' ', 'a', 'g', (char) (int) Math.abs(97.0F),
                  (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(32),
                  (char) (int) Math.abs(91.0)}) + route
                  + new String(new char[]{(char) (int) Math.abs(93L)}));
            }
            frameIndex = 0;
            route.setUnderRevision(false);
            reviseRoute();
          }
          getVelocity().setX(0.0F);
          getVelocity().setY(0.0F);
          return;
        }
        // A route with no waypoints is logged and dropped, and the call ends with no callback.
        if (route.getWaypoints().isEmpty()) {
          Log.warn(new StringBuilder()
              .append(new String(new char[]{(char) (int) Math.abs(65L), (char) Math.abs(100),
              (char) (int) Math.abs(106.0), (char) (int) Math.abs(117L), (char) Math.abs(115),
              (char) Math.abs(116), (char) (int) Math.abs(84L), (char) (int) Math.abs(111.0F),
              (char) (int) Math.abs(82L), 'o', (char) Math.abs(117), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(99L), 'a',
              (char) (int) Math.abs(108L), 'l', 'e', (char) (int) Math.abs(100.0F),
              (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
              'r', (char) Math.abs(32), 'r', (char) (int) Math.abs(111.0F), 'u',
              (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(32L), 'w',
              (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F),
              (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0),
              ' ', 'w', (char) Math.abs(97), (char) (int) Math.abs(121L), (char) (int) Math.abs(112.0F),
              'o', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
              (char) (int) Math.abs(116L), (char) (int) Math.abs(115.0), (char) Math.abs(32), '['}))
              .append(route)
              .append(new String(new char[]{(char) (int) Math.abs(93L), ',', (char) Math.abs(32),
              (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), 't', (char) Math.abs(116),
              (char) Math.abs(105), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', 'r',
              (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
              (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0),
              (char) Math.abs(110), (char) (int) Math.abs(117.0F), (char) Math.abs(108), 'l',
              (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0), 'o', 'r',
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) Math.abs(104),
              (char) Math.abs(97), 'r', 'a', (char) (int) Math.abs(99.0), 't', 'e',
              (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0), '['}))
              .append(getClass().getName())
              .append(new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0)}))
              .append(toString()).append(new String(new char[]{(char) Math.abs(93)})).toString());
          setRoute(null);
          return;
        }
        Route.WayPoint point = route.getWaypoints().get(0);
        // Deltas use the character position plus the local bounds min corner as the reference
        // point. For example, waypoint x 120, position x 100 and local minX 8 give deltaX 12.
        float deltaX = point.getX() - (character.getPosition().getX() + getBounds2().getMinX2());
        float absDeltaX = Math.abs(deltaX);
        float deltaY = point.getY() - (character.getPosition().getY() + getBounds2().getMinY2());
        float absDeltaY = Math.abs(deltaY);
        boolean atWayPoint = absDeltaX == 0.0F && absDeltaY == 0.0F;
        // Moving away from the next waypoint on either axis means it was passed
        boolean overshot = !atWayPoint && (absDeltaX > 1.0F || absDeltaY > 1.0F) && (deltaX < 0.0F && velocity.getX() > 0.0F
            || (deltaX > 0.0F && velocity.getX() < 0.0F || (deltaY < 0.0F && velocity.getY() > 0.0F || deltaY > 0.0F && velocity.getY() < 0.0F)));
        if (atWayPoint || reachedDestination || overshot) {
          onWayPointReached();
          // Only an exact arrival removes the waypoint here. Overshoot removal happens below, and
          // reachedDestination alone removes nothing.
          if (atWayPoint) {
            synchronized (route.getWaypointLock()) {
              route.getWaypoints().remove(0);
            }
          }
          // Remote and simulated characters skip overshoot handling, so for them an overshot
          // waypoint is not removed here.
          if (overshot && !(this instanceof RemotePlayerAbstract)
              && !isOffscreen()) {
            if (route.isIgnoreObstacles()) {
              StringBuilder builder = new StringBuilder().append(this);
              Log.warn(builder.append(new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(111.0), 'v', (char) (int) Math.abs(101.0F), 'r',
                  (char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111L),
                  (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(114.0F), 'o',
                  (char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
                  (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L), 'p',
                  (char) (int) Math.abs(111.0), (char) Math.abs(105), (char) (int) Math.abs(110.0),
                  (char) Math.abs(116), ' ', 'o', (char) (int) Math.abs(110.0F),
                  (char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(111), 'r',
                  (char) (int) Math.abs(99.0), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(100L), (char) (int) Math.abs(32L), 'r', (char) Math.abs(111),
                  (char) (int) Math.abs(117L), (char) Math.abs(116), 'e', '!', ' ',
                  (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) Math.abs(117),
                  (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0),
                  (char) (int) Math.abs(32L)})).append(route).toString());
            }
            // An overshot waypoint is dropped only while others follow it. The last one is kept
            // and the route is marked forced instead, so the character keeps heading back to it.
            if (route.getWaypoints().size() > 1) {
              synchronized (route.getWaypointLock()) {
                route.getWaypoints().remove(0);
              }
            } else {
              Log.debug(new StringBuilder().append(this)
                  .append(new String(new char[]{',', (char) (int) Math.abs(32.0F), 'l', 'a',
                  (char) (int) Math.abs(115L), (char) (int) Math.abs(116L), ' ',
                  (char) (int) Math.abs(119L), 'a', (char) (int) Math.abs(121.0F),
                  (char) (int) Math.abs(112L), 'o', (char) (int) Math.abs(105.0F),
                  (char) (int) Math.abs(110L), (char) Math.abs(116), ' ', 'o', 'v',
                  (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(115.0), 'h',
                  (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L), ',',
                  (char) (int) Math.abs(32L), (char) Math.abs(115), (char) (int) Math.abs(101.0),
                  (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F),
                  (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                  (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), 'f', 'o', 'r',
                  (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L), 'd',
                  (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
                  (char) (int) Math.abs(111L), (char) Math.abs(117), (char) (int) Math.abs(116.0F),
                  (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
                  (char) (int) Math.abs(116.0), (char) Math.abs(111), (char) (int) Math.abs(32.0F),
                  (char) (int) Math.abs(108L), (char) Math.abs(97), 's', 't', ' ',
                  (char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F),
                  (char) (int) Math.abs(121.0), (char) Math.abs(112), (char) (int) Math.abs(111L),
                  (char) (int) Math.abs(105.0), 'n', 't'}))
                  .append(route.isIgnoreObstacles()
                  ? new String(new char[]{' ', '(', (char) Math.abs(119), 'a',
                  (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                  (char) (int) Math.abs(97.0F), 'l', 'r', 'e', (char) Math.abs(97),
                  (char) (int) Math.abs(100L), 'y', (char) (int) Math.abs(32.0F), 'f', 'o', 'r',
                  (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), 'd',
                  (char) (int) Math.abs(41.0F)}) : new String(new char[0])).toString());
              route.setIgnoreObstacles(true);
            }
          }
          // Cleared so the heading is recomputed for the next waypoint rather than reusing the old
          // one.
          cachedScale = null;
          if (route.getWaypoints().isEmpty() || reachedDestination) {
            // The route is cleared before chaining, so a RevisedRoute hands over to its next
            // route, and any other route leaves none. The callback still comes from the route that
            // just finished.
            setRoute(null);
            if (route instanceof Route.RevisedRoute) {
              setRoute(((Route.RevisedRoute) route).getOriginalRoute());
            }
            callback = route.getCompletionCallback();
            facing2 = null;
            // A null point skips the heading and cooldown step below for a finished route.
            point = null;
            velocity.setX(0.0F);
            velocity.setY(0.0F);
          } else {
            // Deltas are measured again against the head waypoint, which is a new one after a
            // removal and the same one when the last waypoint was kept.
            point = route.getWaypoints().get(0);
            deltaX = point.getX() - (character.getPosition().getX() + getBounds2().getMinX2());
            absDeltaX = Math.abs(deltaX);
            deltaY = point.getY() - (character.getPosition().getY() + getBounds2().getMinY2());
            absDeltaY = Math.abs(deltaY);
          }
        }
        if (point != null) {
          boolean cooldownExpired = false;
          if (stateMachine != null) {
            // Checked again under cooldownLock so only one caller clears the cooldown and sees it
            // expire.
            synchronized (cooldownLock) {
              if (stateMachine != null) {
                int time = MapScreen.getGameEngine().getCurrentTick();
                Cooldown cooldown = stateMachine;
                // Expiry is strict: with startTime 1000 and duration 500, the cooldown clears at
                // time 1501, not 1500.
                if (time - cooldown.startTime > cooldown.duration) {
                  stateMachine = null;
                  cooldownExpired = true;
                }
              }
            }
          }
          // A cached heading is reused while the character moves and no cooldown expired in this
          // call. Otherwise the heading is computed again and cached.
          if (cachedScale != null && (velocity.getX() != 0.0F || velocity.getY() != 0.0F) && !cooldownExpired) {
            // Within one move step on both axes, the velocity is set to the exact remaining delta.
            // This lands the character exactly on the waypoint, which the exact zero comparison
            // for atWayPoint needs. For example, with speed 4 and delta (3, -2) the velocity
            // becomes (3, -2).
            if (absDeltaX < getMoveSpeed() && absDeltaY < getMoveSpeed()) {
              velocity.setX(deltaX);
              velocity.setY(deltaY);
            }
          } else {
            cachedScale = aimTowards(point.getX(), point.getY());
          }
        }
      }
      // When the route ended during this call and velocity is already zero, it is zeroed
      // again.
      if (route != null && getRoute() == null && !getVelocity().isMoving()) {
        velocity.setX(0.0F);
        velocity.setY(0.0F);
      }
    }
    if (callback != null) {
      callback.perform();
    }
  }

    private int level;

    private Object lockPositionCache = new Object();

    /**
     * Enters the vehicle as its driver and returns the idle-in-vehicle state. Preconditions: the
     * vehicle has no driver and is within 500 units of this character; otherwise an
     * IllegalStateException is thrown. The driver is assigned later, in the after-enter callback,
     * not here.
     */
    StateIdleInVehicle enterVehicle(VehicleInstance vehicle, boolean suppressFocus) {
        if (vehicle.getDriver() != null) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(65.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(109), (char) (int) Math.abs(112L), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105L), 'n', (char) Math.abs(103), ' ', (char) Math.abs(116), 'o',
                    (char) Math.abs(32), (char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101L), 'h', 'i', (char) Math.abs(99), (char) (int) Math.abs(108L), 'e',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(98), (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(116.0F), (char) Math.abs(32), 'v', 'e', (char) (int) Math.abs(104.0F),
                    (char) Math.abs(105), 'c', 'l', (char) Math.abs(101), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), 'r', 'e', 'a',
                    (char) (int) Math.abs(100.0F), (char) Math.abs(121), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(100L),
                    (char) Math.abs(114), 'i', 'v', (char) Math.abs(101), (char) Math.abs(114), ',',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(32.0F), '=',
                    ' ', (char) (int) Math.abs(91L)}) + this + new String(new char[]{']', (char) (int) Math.abs(44.0),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'l', 'e',
                    (char) (int) Math.abs(32.0F), '=', ' '}) + vehicle + new String(new char[]{(char) Math.abs(44), ' ',
                    (char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(99.0),
                    (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0), 'd', (char) Math.abs(114), 'i',
                    (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) Math.abs(114),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(91.0F)}) + vehicle.getDriver() + new String(new char[]{(char) (int) Math.abs(93L)}));
        }
        // The distance is measured from this character's position to the vehicle's position.
        // Anything over 500 is rejected, and exactly 500 is allowed.
        if (GeometryUtil.distance(getX(), getY(), vehicle.getX(), vehicle.getY()) > 500) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(65.0F),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(109.0F), 'p', (char) Math.abs(116), 'i', (char) Math.abs(110), 'g',
                    (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0), 'e',
                    (char) (int) Math.abs(110.0), 't', 'e', 'r', (char) Math.abs(32), (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) Math.abs(101),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91L)}) + vehicle + new String(new char[]{']', ' ',
                    'b', (char) (int) Math.abs(117L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'v',
                    'e', (char) Math.abs(104), (char) Math.abs(105), (char) (int) Math.abs(99.0F), 'l',
                    (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(115L), (char) Math.abs(32), 't', (char) (int) Math.abs(111L), 'o',
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102.0F), (char) Math.abs(97),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'w',
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0)}));
        }
        // A driver always takes the FRONT_LEFT seat.
        StateIdleInVehicle idleState = createVehicleState(vehicle, SeatPosition.FRONT_LEFT);
        idleState.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(CharacterState state) {
                // An offscreen state skips everything below. No driver is assigned, there is no
                // camera follow or sound, and no occupancy handler is registered.
                if (state instanceof StateOffscreen) {
                    return;
                }
                // Until this runs, the vehicle still reports no driver, so the check at the top of
                // the method does not see this pending entry.
                vehicle.setDriver(AbstractPlayer.this);
                // The camera follows, and the engine sound plays, only when focus is not
                // suppressed and the character's bounds intersect the viewport. Entries outside
                // the view stay silent.
                if (!suppressFocus && PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(AbstractPlayer.this.getBounds())) {
                    PrivabexEngineCoreLoader.getInstance().followPlayer(AbstractPlayer.this);
                    // The engine sound is scheduled 500 ms after the camera starts following.
                    new ScheduledTask() {
                        @Override
                        public void onTick() {
                            MapScreen.getGameEngine().getSoundManager().playSound(vehicle.getMetaData().type.getSoundPath());
                        }
                    }.scheduleIn(500);
                }
                // React when another player takes over the vehicle this character is in
                AbstractPlayer.this.occupancySubscription = VehicleOccupancyEvent.subscribe(new VehicleOccupancyEvent.Handler() {
                    @Override
                    public void onVehicleOccupancy(VehicleOccupancyEvent event) {
                        // This reads the character's current vehicle when the event fires, not the
                        // vehicle passed to this method. An event for a vehicle the character has
                        // since left is ignored.
                        VehicleInstance instance = AbstractPlayer.this.getVehicle();
                        if (event.getVehicle().equals(instance)) {
                            Log.info(new String(new char[]{'C', 'h', 'a', (char) (int) Math.abs(114L), 'a',
                                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), 'e', 'r',
                                    (char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0F), (char) Math.abs(32),
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), ' ',
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0F), (char) Math.abs(105),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(106L), 'a', (char) Math.abs(99),
                                    'k', 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e',
                                    (char) (int) Math.abs(104.0F), 'i', 'c', (char) (int) Math.abs(108.0F),
                                    (char) Math.abs(101), ' ', (char) (int) Math.abs(61.0), '['}) + event.getVehicle()
                                    + new String(new char[]{']', ',', ' ', (char) (int) Math.abs(106.0),
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(107L),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) Math.abs(32),
                                    '=', (char) (int) Math.abs(32L), (char) Math.abs(91)}) + event.getDriver()
                                    + new String(new char[]{(char) Math.abs(93)}));
                            // A dead character only logs the event and does not react to the
                            // takeover.
                            if (AbstractPlayer.this.isDead()) {
                                Log.info(new String(new char[]{(char) (int) Math.abs(67L), 'h', (char) Math.abs(97),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(101.0),
                                        (char) Math.abs(114), (char) (int) Math.abs(32L), 'i',
                                        (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'd',
                                        (char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100L),
                                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                                        (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), 'j', 'a',
                                        (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0F), 'i', 'n',
                                        (char) (int) Math.abs(103.0)}));
                                return;
                            }
                            AbstractPlayer.this.onVehicleTakenBy(event.getDriver());
                        }
                    }
                }, false);
            }
        });
        return idleState;
    }

    /**
     * This is a package-private instance method rather than a constant, so subclasses in this
     * package can override the value.
     */
    long VEHICLE_USE_DELAY() {
        return 30000L;
    }

    public void assignTo(Assignable task) {
        this.activeTask = task;
    }

    public boolean isAssigned() {
        return activeTask != null;
    }

    /**
     * Stops the character where it stands: the route it follows is dropped.
     */
    public void halt() {
        setRoute(null);
    }

    /**
     * Sets the flag startDeathEffect raises while the outline sprite loads; the loader clears it
     * once the sprite is placed, so the ten-second check stays silent.
     */
    void setSpeed(boolean active) {
        this.active = active;
    }

    Object moveLock = new Object();

    private MapInstanceAbstract.MapQueryAbstract cachedMapQuery;

    private MapInstanceAbstract.MapQueryAbstract auxiliaryMapQuery;

    private boolean active2;

    private RectangleMutable groundRect = new RectangleMutable();

    private MapPhysics.SlopeResult contactState = new MapPhysics.SlopeResult(0.0F, null);

	/**
	 * Builds this character's state after a hit, and updates health as a side effect. It returns
	 * null when no state change follows, a death state on the killing hit, and otherwise an injury
	 * state.
	 */
	CharacterState createAttackState(
	        AbstractPlayer source, 
	        PositionAndElevation hitPoint, 
	        VehicleInstance directHitInto, 
	        int shootingDamage) {
		final AbstractPlayer sourcePlayer;

		// A character whose dying has finished takes no further hits. Nothing is applied and null
		// is returned.
		if (isDeadComplete()) {
			Log.debug(new String(new char[]{'S', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(112L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(106L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114L),
                    (char) Math.abs(121), (char) Math.abs(32), 'a', 's', (char) (int) Math.abs(32.0), 's',
                    (char) Math.abs(116), (char) (int) Math.abs(97.0), (char) Math.abs(116),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(115.0), (char) Math.abs(32), (char) Math.abs(110),
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(118L), 'a', (char) (int) Math.abs(108L), 'i', (char) Math.abs(100), ' ', '('})
                    + getCurrentState() + new String(new char[]{(char) (int) Math.abs(41.0)}));
			return null;
		} else if (source == null && directHitInto != null && directHitInto.getDriver() == null) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(73.0F), (char) (int) Math.abs(110.0F), 'j',
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0), (char) Math.abs(101), 'd',
                    (char) (int) Math.abs(32.0), 'b', 'y', (char) Math.abs(32), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(109.0F), (char) Math.abs(112), 't', 'y', ' ', (char) (int) Math.abs(118.0F),
                    'e', (char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(99L), 'l',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(112.0), (char) Math.abs(114), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(98.0), 'a', 'b', (char) Math.abs(108), 'y', ' ', (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(101.0), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112L), 'u', (char) (int) Math.abs(115.0F), 'h',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), ' ', (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(121.0F), (char) Math.abs(32), 'o', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(104.0F), 'e', 'r', ' ', (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105L), 'c', (char) Math.abs(108),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 'c', 'h',
                    (char) Math.abs(111), (char) Math.abs(111), (char) (int) Math.abs(115L), 'e',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), 't', 'a',
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107L), (char) Math.abs(101), 'r', ' ', 'f',
                    (char) Math.abs(114), (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(110), 'e', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                    (char) Math.abs(116), ' ', 'v', 'e', (char) (int) Math.abs(104.0), (char) Math.abs(105),
                    (char) Math.abs(99), 'l', 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(119), 'i',
                    (char) Math.abs(116), (char) (int) Math.abs(104L), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
                    (char) Math.abs(114), (char) (int) Math.abs(105.0), (char) (int) Math.abs(118L),
                    (char) Math.abs(101), (char) (int) Math.abs(114.0)}));
            // Nearest vehicle with a driver around this character
            List<VehicleInstance> results = mapQuery2.getVehicles(getCenterX2() - 300, getCenterY2() - 300, 600, 600);
            // The search box is 600×600, centred on this character. Only a strictly nearer driven
            // vehicle replaces the current pick, so on a tie the earlier result stays.
            VehicleInstance candidateVehicle = null;
	        if (!results.isEmpty()) {
	            for (int i = 0; i < results.size(); i++) {
	                VehicleInstance vehicleCandidate = results.get(i);
	                if (vehicleCandidate.getDriver() != null 
	                        && (
	                            candidateVehicle == null 
	                                || GeometryUtil.distance(candidateVehicle.getCenterX(), candidateVehicle.getCenterY(), getCenterX2(), getCenterY2()) > GeometryUtil.distance(vehicleCandidate.getCenterX(), vehicleCandidate.getCenterY(), getCenterX2(), getCenterY2()))) {
	                    candidateVehicle = vehicleCandidate;
	                            
	                }
	            }
	        }
	        // With no driven vehicle in the box, the hit ends with IllegalStateException and no
	        // damage is applied.
	        if (candidateVehicle == null) {
	            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(67.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), 'l', (char) Math.abs(100), ' ', 'n',
                        'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(100), 'e', 't',
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) Math.abs(109),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(32.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(116L), 't', (char) Math.abs(97), 'c',
                        (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), 'r', ' ', 'a',
                        (char) (int) Math.abs(102L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32L), (char) (int) Math.abs(98L),
                        (char) Math.abs(101), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                        (char) (int) Math.abs(106L), 'u', 'r', (char) (int) Math.abs(101L), 'd', ' ',
                        (char) Math.abs(98), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), 'e', 'm', 'p',
                        (char) (int) Math.abs(116.0F), 'y', (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0),
                        'e', (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0), 'l',
                        (char) (int) Math.abs(101.0), ' ', '['}) + directHitInto
                        + new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
                        (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(114L), 'a', 'c', (char) Math.abs(116), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(61L), ' ',
                        (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93L)}));
	        }
			sourcePlayer = candidateVehicle.getDriver();
		} else {
			sourcePlayer = source;
		}
		
		boolean sourceIsPedestrian = this instanceof Pedestrian;
        if (!sourceIsPedestrian) {
            // Only logs when the attacker is over 1.5 viewport heights away, for example more than
            // 900 for a 600-high viewport. The hit still goes on. Skipped when this character is a
            // Pedestrian.
            int distance = GeometryUtil.distance(getX(), getY(), sourcePlayer.getX(), sourcePlayer.getY());
            if (distance > PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 1.5) {
                MapScreen.logMessage(new String(new char[]{'C', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(98), 'e', (char) (int) Math.abs(105.0F), 'n',
                        (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(106.0F), (char) (int) Math.abs(117L),
                        (char) (int) Math.abs(114.0), (char) Math.abs(101), (char) Math.abs(100),
                        (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(97L),
                        (char) Math.abs(116), 't', (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(107.0), 'e',
                        'r', (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(104.0F),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(115L),
                        (char) Math.abs(32), (char) (int) Math.abs(118.0), (char) Math.abs(101), (char) Math.abs(114),
                        'y', (char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), (char) Math.abs(121), ' ',
                        (char) (int) Math.abs(40.0)}) + distance + new String(new char[]{(char) Math.abs(41),
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(104.0), (char) Math.abs(105), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(32.0F), (char) Math.abs(61), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(91.0)}) + this + new String(new char[]{(char) (int) Math.abs(93L),
                        (char) (int) Math.abs(44.0), (char) Math.abs(32), (char) (int) Math.abs(97.0), 't', 't', 'a',
                        (char) (int) Math.abs(99L), 'k', 'e', 'r', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(61.0), (char) Math.abs(32), '['}) + sourcePlayer
                        + new String(new char[]{(char) Math.abs(93)}));
            }
        }
		
		if (directHitInto != null) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(73L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(106.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0),
                    (char) Math.abs(101), (char) (int) Math.abs(100.0), ' ', (char) Math.abs(98), 'y',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e', (char) Math.abs(104), 'i',
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), ',',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(103), 'e', (char) Math.abs(32),
                    (char) (int) Math.abs(61.0), (char) Math.abs(32)}) + shootingDamage
                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0)}) + this);
		}

		boolean isHuman = this instanceof HumanPlayer;
		// True only when a HumanPlayer is struck by a vehicle driven by a Pedestrian or
		// RemotePedestrian. Such a hit takes half damage and skips facing, engagement, effects and
		// nearbyPlayers. It never yields an injury state.
		boolean sourceWasRunningOver = isHuman
				&& directHitInto != null
				&& (directHitInto.getDriver() instanceof Pedestrian 
                    || directHitInto.getDriver() instanceof RemotePedestrian);
        if (sourceWasRunningOver) {
            // int *= float truncates toward zero: 25 becomes 12, and 1 becomes 0.
            shootingDamage *= 0.5f;
        }
        if (!sourceWasRunningOver) {
            joinTransaction(sourcePlayer);
            
            Engagement engagement = findCompanionFor(sourcePlayer);
            if (engagement != null) {
                engagement.lastAttackTime = System.currentTimeMillis();
            }
            
            // Only a character on foot and not dead turns to face the attacker.
            if (this.getVehicle() == null && !isDead()) {
            	Orientation faceBefore = getOrientation();
                // Face the attacker
                setFacing(
                		Orientation.between(
	                			getCenterX2(), 
	                			getCenterY2(), 
	                			sourcePlayer.getCenterX2(), 
	                			sourcePlayer.getCenterY2(), 
	                			getOrientation()), 
                		true);
                Log.debug(new String(new char[]{(char) Math.abs(73), (char) (int) Math.abs(110.0), 'j',
                        (char) (int) Math.abs(117.0F), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F),
                        ',', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) Math.abs(111), (char) Math.abs(114),
                        'i', (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(116L), 'a',
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), 'n',
                        ' ', 't', (char) (int) Math.abs(111.0F), (char) Math.abs(119), 'a', 'r',
                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(97L),
                        (char) Math.abs(116), (char) (int) Math.abs(116L), (char) Math.abs(97),
                        (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0), 'r', (char) Math.abs(32),
                        (char) Math.abs(91)}) + faceBefore + new String(new char[]{(char) (int) Math.abs(93L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(45L), (char) (int) Math.abs(62.0), ' ',
                        (char) (int) Math.abs(91.0)}) + getOrientation() + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
        }
        // Captured before any damage is applied. At the end it keeps a character that was already
        // dead from getting a second death state.
        final boolean wasAlreadyDead = isDead() || (state2 != null && isDeadState(state2));
        // Read before health or state change. For an Enemy or RemoteEnemy hit by a weapon while
        // shooting, flinching or idle, it makes preferSpriteAnimation true, so no frame-0 sequence
        // is built below.
        boolean enemyWasShooting = directHitInto == null 
                && (this instanceof Enemy || this instanceof RemoteEnemy)
                && (
                    getCurrentState() instanceof StateShootingNoVehicle
                    || getCurrentState() instanceof StateInjuryFlynching || 
                      (!getVelocity().isMoving() && !isAnimationPlaying()));
        // A HumanPlayer in godMode takes no damage here, but still turns, gets hit effects and can
        // still get an injury state.
        if (!isHuman || !MapScreen.getEngineConfig().godMode) {
            Map<Long, Integer> attemptCounts = MultiplayerManager.getInstance().getAttemptCounts();
            long characterId = getCharacter().getId();
            Persistable character = getCharacter();
            // Attempt counts are keyed by the server id when it is positive, otherwise by the
            // local id.
            Integer alreadyAttacked = attemptCounts.get(characterId > 0L ? character.getId() : character.getUnpersistedId());
            // Damage is applied outside a session, when state is null, or once the recorded count
            // is at least getCounter(). Otherwise health is left as it is.
            if (MultiplayerManager.getInstance().getCurrentSession() == null || state == null
                    || alreadyAttacked != null && alreadyAttacked.intValue() >= getCounter()) {
                int appliedDamage;
                if (directHitInto == null) {
                    appliedDamage = sourcePlayer.getWeaponType().getDamage();
                    AttackRecord record;
                    if (sourcePlayer instanceof AttackRecordHolder) {
                        record = ((AttackRecordHolder) sourcePlayer).getAttackRecord();
                    } else {
                        record = null;
                    }
                    // Claims an unowned record for this character before the boost check, so that
                    // check never calls equals on a null player.
                    if (record != null && record.player == null) {
                        record.player = this;
                    }
                    // A recent attack record against this character triples the damage
                    if (record != null && PrivabexEngineCoreLoader.getPlatform().getCurrentTick() - record.index < 3000
                            && record.player.equals(this)) {
                        // The record's index is compared with the timer's current time, so the
                        // boost holds for under 3000 timer units. For example 20 damage becomes
                        // 60.
                        int boostedDamage = appliedDamage * 3;
                        Log.debug(new String(new char[]{(char) (int) Math.abs(86.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), 'c', 'l', 'e',
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), 't', 't', 'a',
                                (char) (int) Math.abs(99.0F), (char) Math.abs(107), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(115.0F),
                                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(105L), 's', ' ',
                                (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118L),
                                (char) (int) Math.abs(101.0), ' ', 'a', (char) (int) Math.abs(103.0), 'a',
                                (char) Math.abs(105), 'n', (char) Math.abs(115), (char) (int) Math.abs(116L), ' ',
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0), 'i',
                                (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(111L), (char) Math.abs(112),
                                'p', (char) Math.abs(111), 'n', (char) Math.abs(101), 'n',
                                (char) (int) Math.abs(116.0F), (char) Math.abs(44), (char) Math.abs(32),
                                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), 'o',
                                (char) (int) Math.abs(115.0F), 't', 'i', (char) Math.abs(110), 'g', (char) Math.abs(32),
                                'd', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0), (char) Math.abs(97),
                                'g', 'e', (char) Math.abs(32), (char) Math.abs(102), (char) (int) Math.abs(114.0), 'o',
                                'm', ' '}) + appliedDamage + new String(new char[]{' ', (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)}) + boostedDamage
                                + new String(new char[0]));
                        appliedDamage = boostedDamage;
                    } else {
                        Enemy enemy = null;
                        if (this instanceof Enemy) {
                            enemy = (Enemy) this;
                        }
                        // Pool order: this Enemy's squad, then this HumanPlayer's party, then the
                        // attacker's squad or party. If none applies the pool is null and damage
                        // is not reduced.
                        PlayerAssigner<AbstractPlayer> targetPool = enemy != null ? enemy.getPlayerGroup() : null;
                        targetPool = targetPool == null && isHuman ?  
                            ((HumanPlayer) this).getTargetPlayer() :
                            targetPool;
                        
                        if (targetPool == null && sourcePlayer instanceof Enemy) {
                            targetPool = ((Enemy) sourcePlayer).getPlayerGroup();
                        } else if (targetPool == null && sourcePlayer instanceof HumanPlayer) {
                            targetPool = ((HumanPlayer) sourcePlayer).getTargetPlayer();
                        }
                        
                        // Damage shrinks with every living group member, counting at most four
                        if (targetPool != null) {
                            int shootableCount = 0;
                            for (AbstractPlayer p : targetPool.getPlayers()) {
                                if ( ! p.isDead()) {
                                    shootableCount++;
                                }
                            }
                            int maxVariableCount = Math.min(4, shootableCount);
                            // n is the count of living members capped at 4, then capped again by
                            // getActiveCount(). A count of zero skips the reduction.
                            int realDamage = Math.min(maxVariableCount, targetPool.getPendingCount());
                            if (realDamage > 0) {
                                float realDamageF = (0.15f * realDamage);
                                float damageF = appliedDamage;
                                String messageHead = new String(new char[]{(char) (int) Math.abs(71.0),
                                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) Math.abs(117),
                                        (char) (int) Math.abs(112.0), (char) Math.abs(115),
                                        (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(105L),
                                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0),
                                        (char) Math.abs(116), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                                        (char) Math.abs(103), (char) (int) Math.abs(44.0), (char) Math.abs(32), 'm',
                                        'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(99.0), 'h',
                                        (char) Math.abs(101), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
                                        (char) Math.abs(112), (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(115L),
                                        (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0F), (char) Math.abs(32)});
                                String messageAfterCount = new String(new char[]{',', (char) Math.abs(32),
                                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(100.0F), (char) (int) Math.abs(117.0),
                                        (char) (int) Math.abs(99.0F), 'i', (char) Math.abs(110), 'g',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), 'a',
                                        (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F), (char) Math.abs(103),
                                        'e', ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(121L),
                                        (char) (int) Math.abs(32.0F)});
                                String messageAfterFactor = new String(new char[]{' ', (char) (int) Math.abs(112.0F),
                                        (char) Math.abs(101), 'r', (char) (int) Math.abs(99.0), (char) Math.abs(101),
                                        (char) (int) Math.abs(110.0), (char) Math.abs(116), ',',
                                        (char) (int) Math.abs(32.0), (char) Math.abs(102), (char) Math.abs(114), 'o',
                                        'm', (char) Math.abs(32)});
                                String messageAfterDamage = new String(new char[]{(char) Math.abs(32), 't', 'o', ' '});
                                // Each counted member takes off 15 percent. With 40 damage and n =
                                // 3: 40 − 0.45 × 40 = 22. At n = 4 at most 60 percent is removed.
                                float finalDamageF = damageF - realDamageF * damageF;
                                Log.debug(messageHead + realDamage + messageAfterCount + realDamageF + messageAfterFactor
                                        + appliedDamage + messageAfterDamage + finalDamageF + new String(new char[0]));
                                // Math.round rounds halves up, so 12.5 becomes 13.
                                appliedDamage = Math.round(finalDamageF);
                            }
                        }
                    }
                    // Only weapon hits reach this. A character in a vehicle keeps 85 percent,
                    // rounded: 22 becomes 19 (from 18.7).
                    if (getVehicle() != null) {
                        appliedDamage = Math.round(appliedDamage * 0.85f);
                    }
                    // Damage equal to current health takes it to exactly 0. The later cap,
                    // noDamage or the session clamp can still change that.
                    if (PrivabexEngineCoreLoader.getConfig().instantKills && sourcePlayer instanceof HumanPlayer) {
                        appliedDamage = getCharacterHeight();
                    }
                } else {
                    // Direct vehicle hits use the passed damage unchanged, apart from the halving
                    // for a run-over.
                    appliedDamage = shootingDamage;
                }
                // Applies to weapon and vehicle hits alike, after every other adjustment.
                if (isHuman && MapScreen.getEngineConfig().reducedDamage) { 
                    appliedDamage = Math.min(appliedDamage, 10);
                }
                int nextCharacterHeight;
                // With noDamage on, health stays unchanged unless this character is a Pedestrian.
                if (MapScreen.getEngineConfig().noDamage && ! sourceIsPedestrian) {
                    nextCharacterHeight = getCharacterHeight();
                } else {
                    nextCharacterHeight = getCharacterHeight() - appliedDamage;
                }
                // Runs after the noDamage choice, so a fatal last shot from a
                // MultiplayerRemotePlayer zeroes health even with noDamage on, but only if health
                // was above 0. The session clamp below can still lift it back to 1.
                if (getCharacterHeight() > 0 
                            && sourcePlayer instanceof MultiplayerRemotePlayer) {
                    RemotePlayerAbstract remotePlayer = (MultiplayerRemotePlayer) sourcePlayer;
                    if (remotePlayer.getPendingShoot() != null
                                && remotePlayer.getPendingShoot().isHitKilled()) {
                        Log.warn(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(109.0),
                                (char) Math.abs(111), (char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(32.0F),
                                (char) Math.abs(112), (char) (int) Math.abs(108L), (char) (int) Math.abs(97L),
                                (char) (int) Math.abs(121.0), (char) (int) Math.abs(101L), 'r',
                                (char) (int) Math.abs(39L), 's', ' ', 's', (char) (int) Math.abs(104.0),
                                (char) (int) Math.abs(111L), 'o', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
                                (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(115.0),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), (char) Math.abs(32), 'i',
                                'n', (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(99.0F),
                                (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0F), (char) Math.abs(115),
                                (char) Math.abs(32), 'h', (char) (int) Math.abs(101L), ' ',
                                (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(108.0F), 'l', (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(100.0F), ' ', 't', (char) (int) Math.abs(97L),
                                (char) Math.abs(114), (char) (int) Math.abs(103.0), 'e', 't',
                                (char) (int) Math.abs(32L), (char) Math.abs(91)}) + this
                                + new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44L),
                                (char) (int) Math.abs(32.0), (char) Math.abs(111), (char) (int) Math.abs(98L), 'l',
                                (char) (int) Math.abs(105L), (char) Math.abs(103), (char) (int) Math.abs(105.0F), 'n',
                                (char) (int) Math.abs(103L)}));
                        nextCharacterHeight = 0;
                    }
                }
                // Only set with a server connection, and only for a MultiplayerRemotePlayer whose
                // worker status is suspended. It exempts that character from the clamp below.
                boolean isWorker = MultiplayerManager.getInstance().getSessionId() != null && this instanceof MultiplayerRemotePlayer ?
                        ((MultiplayerRemotePlayer) this).getWorkerStatus() != null
                        && ((MultiplayerRemotePlayer) this).getWorkerStatus().isActive()
                        : false;
                boolean isAgentHiding = this instanceof Gangster 
                        && ((Gangster) this).isHidden()
                        && sourcePlayer instanceof HumanPlayer 
                        && ((HumanPlayer) sourcePlayer).isInStealth();
                // In a multiplayer game a kill is left to the server: keep the character alive until it confirms
                if (MultiplayerManager.getInstance().getCurrentSession() != null
                            && nextCharacterHeight <= 0
                            && ! sourceIsPedestrian
                            && ! (this instanceof RemotePedestrian)
                            && ! isWorker
                            && ! isAgentHiding
                            && (alreadyAttacked == null || alreadyAttacked.intValue() < getCounter())) {
                    bindPlayer(sourcePlayer);
                    nextCharacterHeight = 1;
                }
                setHealth(nextCharacterHeight);
            }
        }
        Log.debug(new String(new char[]{'I', (char) (int) Math.abs(110L), (char) (int) Math.abs(106L), (char) Math.abs(117),
                (char) (int) Math.abs(114L), (char) Math.abs(101), 'd', (char) (int) Math.abs(44.0F),
                (char) Math.abs(32), (char) Math.abs(104), (char) (int) Math.abs(101.0), (char) Math.abs(97),
                (char) Math.abs(108), 't', (char) Math.abs(104), ' ', (char) (int) Math.abs(61L),
                (char) (int) Math.abs(32L)}) + getCharacterHeight());
        // Hit effects need the character on foot. nearbyPlayers is a Set, so an attacker who hits
        // again is held once.
        if (! sourceWasRunningOver) {
            if (this.getVehicle() == null) {
                spawnAttackEffects(sourcePlayer, hitPoint, shootingDamage, directHitInto);
            }
            nearbyPlayers.add(sourcePlayer);
        }
        // Death is judged on health after this hit. linkedPlayer keeps the attacker that caused
        // it.
        if (getCharacterHeight() <= 0) {
            if (wasAlreadyDead) {
                return null;
            }
            linkedPlayer = sourcePlayer;
            return createDeathState(sourcePlayer, sourcePlayer.getWeaponType(), shootingDamage);
        } else if (sourceWasRunningOver 
                || this.getCurrentState() instanceof StateOffscreen) {
            return null;
        }
        CallbackParam<CharacterState> after = new CallbackParam<AbstractPlayer.CharacterState>() {
        	@Override
        	public void perform(CharacterState p1) {
               	// Repaints after a random delay, passed to scheduleIn, from 20 up to but not
               	// including 120. Off-area characters are not repainted.
               	new ScheduledTask() {
            		@Override
            		public void onTick() {
               	        Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
               	        // The margins add 2.5 viewports on each side. For an 800×600 viewport the
               	        // checked area is 4800×3600, centred on the viewport.
               	        int marginX = (int) (viewport.getWidth() * 2.5f);
               	        int marginY = (int) (viewport.getHeight() * 2.5f);
               	        
               	        // Only when the character is within the viewport widened by the margins
               	        if (AbstractPlayer.this.getBounds().intersectsRectangle(
       	    			                viewport.getMinX2() - marginX, 
       	    			                viewport.getMinY2() - marginY, 
       	    			                viewport.getWidth() + marginX * 2, 
       	    			                viewport.getHeight() + marginY * 2)) {
	                        PrivabexEngineCoreLoader.getInstance().redrawViewport();
               	        }
            		}
               	}.scheduleIn((int) (Math.random() * 100.0 + 20.0));
        	}
		};
    	// In a vehicle the repaint is scheduled at once and no injury state is returned.
    	if (getVehicle() != null) {
    		after.perform(null);
    		return null;
    	}
        boolean injuryWasArmed = isArmed() || isDrawing() || isHolstering();
        // For direct hits the fling type follows damage: under 30 gives GUN, otherwise SHOTGUN. A
        // run-over never reaches this line.
        WeaponType injuryFlingType = directHitInto == null ? sourcePlayer.getWeaponType() : shootingDamage < 30 ? WeaponType.GUN : WeaponType.SHOTGUN;
		CharacterState injuryFly = new StateInjuryFlynching(this, injuryWasArmed, injuryFlingType);
        injuryFly.addAfterEnterCallback(after);
 		boolean preferSpriteAnimation = false;
 		// Only weapon hits can skip the sequence. Direct vehicle hits always get the frame-0
 		// sequence built below.
 		if (directHitInto == null) {
 		    if (isHuman) {
 		        // For a HumanPlayer this is true only without offline access, with a non-shotgun
 		        // attacker, and on a 50 percent roll.
 		        preferSpriteAnimation = !(MapScreen.hasOfflineAccess()
 		                || sourcePlayer.getWeaponType().equals(WeaponType.SHOTGUN) 
 		                || !(Math.random() > 0.5));
 		    } else if (enemyWasShooting 
                    || Math.random() > 0.5) {
                preferSpriteAnimation = true;
            }
            // A blocked character hit by a machine gun gets a second 50 percent roll.
            if ( ! preferSpriteAnimation && isBlocked2() && sourcePlayer.getWeaponType().equals(WeaponType.MACHINEGUN)) {
                preferSpriteAnimation = Math.random() > 0.5;
            }
 		}
		if ( ! preferSpriteAnimation) {
			boolean armed = isArmed() || isDrawing() || isHolstering();
			boolean isEnemy = this instanceof Enemy;
			DirectionalSprites spriteResource;
			final DirectionalSprites sprites;
			
			// An unarmed non-Enemy uses the idle sprites. Anyone else, including an unarmed Enemy,
			// uses the weapon kind's sprites.
			if ( ! armed && ! isEnemy) {
			    spriteResource = getOrLoadResource().getInjured1Sprite();
			} else {
				spriteResource = getWeaponKind().getHoldSprite(getOrLoadResource());
			}
			if (directHitInto == null) {
                // Weapon hits pick the injury decorator by the attacker's weapon. Direct hits
                // leave the decorator unchanged.
                spriteResource.setVelocity(sourcePlayer.getWeaponType().equals(WeaponType.SHOTGUN)
                        ? EngineHolder.strongRiseProfile : EngineHolder.gentleRiseProfile);
			}
			sprites = spriteResource;
            injuryFly.setSequence(new AnimationSequence(spriteResource, new AnimationSequence.SpriteSequenceFrame[]{
                    new AnimationSequence.SpriteSequenceFrame(0, new Callback() {
                @Override
                public void perform() {
                    AbstractPlayer owner = AbstractPlayer.this;
                    // Reads the orientation when frame 0 plays, not when the state was built.
                    owner.spriteState = new SpriteStateView(sprites.getSprite(owner.getOrientation()));
                }
            })}));
		}
		return injuryFly;
	}

    private AbstractPlayer lastAttacker;

    private int reviveCount;

    private long lastEngagementTime;


    private Engagement engagement;

    private Body body;

    private boolean reviving;

    /**
     * Buffer returned by getCenterPosition, refilled on every call.
     */
    private Position centerPosition = new Position(0, 0);

    /**
     * Volatile for the same cross-thread visibility as route.
     */
    private volatile Position destination = new Position(0, 0);

    /**
     * Scratch impulse reused by onCollision to avoid an allocation per contact.
     */
    private MapPhysics.SlopeResult collisionImpulse = new MapPhysics.SlopeResult(0.0F, null);

    private MapInstanceAbstract mapInstance;


    private Set<AbstractPlayer> knownPlayers;

    static class PlayerEntry {
        int value;
        AbstractPlayer player;
    }

    public void setIdleInVehicle(VehicleInstance instance, SeatPosition position) {
        transitionTo(createIdleInVehicleState(instance, position));
    }

    public Orientation getOrientation() {
        return character.getOrientation();
    }

    boolean isVehicleEntryBlocked() {
        return false;
    }

    /**
     * Lane keeping applies to a driver steered by player input, that is the human player.
     */
    public boolean isLaneAssisted() {
        return this instanceof HumanPlayer;
    }

    /**
     * Precondition: the player must be dead, otherwise IllegalStateException. If canRevive() is
     * false, only a warning is logged and nothing changes. While still dying, the revive waits;
     * otherwise it runs at once on the calling thread.
     */
    public final void revive() {
        if (!isDead()) {
            throw new IllegalStateException(new String(new char[]{'C', (char) Math.abs(97),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(110L), (char) Math.abs(111),
                    (char) (int) Math.abs(116L), ' ', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F), 'v', (char) (int) Math.abs(101L), ' ',
                    'a', 's', (char) (int) Math.abs(32L), 'p', 'l', (char) (int) Math.abs(97L), (char) Math.abs(121),
                    (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0F), 'i', 's', ' ',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(32.0), (char) Math.abs(100), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(97.0), (char) Math.abs(100), ',', (char) (int) Math.abs(32L), '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
        if (!canRevive()) {
            Log.warn(new String(new char[]{(char) (int) Math.abs(82.0F), (char) Math.abs(101), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'n',
                    (char) Math.abs(111), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), 'a',
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(111), 'w',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0),
                    (char) Math.abs(102), 'o', 'r', (char) Math.abs(32), (char) (int) Math.abs(91L)}) + this
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
            return;
        }
        // Set before the action may be deferred, and cleared only inside the action.
        reviving = true;
        // Order matters here. Health is restored before the new state is set, and the state is
        // chosen by whether a vehicle is held. onRevived() runs last, so the hook sees a fully
        // reset player with reviveCount already incremented.
        Callback reviveAction = new Callback() {
            @Override
            public void perform() {
                setHealth(getViewRange());
                reviving = false;
                transitionTo(getVehicle() == null ? new StateIdle(AbstractPlayer.this, true)
                        : new StateIdleInVehicle(AbstractPlayer.this, true, getVehicle(), getSeat()));
                getSprite().refreshMaxLevel();
                lastAttacker = null;
                resetState();
                reviveCount++;
                // Collision stays on only for a player on foot; a player revived inside a vehicle
                // gets it off.
                setPlayerCollisionFilter(getVehicle() == null);
                if (body != null) {
                    // The body is only touched under the shared physics lock, and skipped entirely
                    // when no body exists.
                    synchronized (PhysicsSync.lock) {
                        getPhysicsBody().setActive(getVehicle() == null);
                    }
                }
                onRevived();
            }
        };
        if (isDyingOrDead()) {
            Log.info(new StringBuilder()
                    .append(new String(new char[]{'R', (char) (int) Math.abs(101L), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), (char) (int) Math.abs(118.0F), (char) Math.abs(101),
                    (char) (int) Math.abs(40.0), (char) (int) Math.abs(41L), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(99L), 'a', 'l', (char) Math.abs(108), (char) Math.abs(101), 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(119), 'h', (char) (int) Math.abs(105.0),
                    (char) Math.abs(108), 'e', ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0F),
                    (char) Math.abs(105), (char) Math.abs(108), 'l', (char) Math.abs(32), (char) Math.abs(100),
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(44.0F), ' ', 'p', (char) Math.abs(111),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(112.0), 'o',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(103L), ',', ' ', (char) (int) Math.abs(91L)})).append(this)
                    .append(new String(new char[]{(char) (int) Math.abs(93.0)})).toString());
            // Wait for the dying phase to finish, checking every 5 seconds for a limited number of attempts
            new ScheduledTask() {
                int attempts;

                @Override
                public void onTick() {
                    // If the player is no longer dead when the task runs, the task ends without
                    // reviving or rescheduling.
                    if (AbstractPlayer.this.isDead()) {
                        if (!AbstractPlayer.this.isDyingOrDead()) {
                            Log.info(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(121.0F),
                                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(115L), 'e', 'e', (char) Math.abs(109),
                                    ' ', (char) (int) Math.abs(116.0), (char) Math.abs(111), ' ',
                                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97L), 'v', 'e',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'o',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(100.0), (char) Math.abs(44), ' ',
                                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(114.0F), 'o',
                                    (char) (int) Math.abs(99.0F), (char) Math.abs(101), 'e', (char) Math.abs(100), 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F), (char) Math.abs(32),
                                    (char) Math.abs(114), 'e', (char) (int) Math.abs(118.0F), (char) Math.abs(105),
                                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) Math.abs(44), ' ',
                                    (char) Math.abs(91)}) + AbstractPlayer.this
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            reviveAction.perform();
                        } else if (attempts++ < 5) {
                            MapScreen.logMessage(new String(new char[]{(char) Math.abs(82), 'e',
                                    (char) (int) Math.abs(118.0F), (char) Math.abs(105), (char) Math.abs(118), 'e', ' ',
                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0), 'r',
                                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(109.0F), 'e', 'd', (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(101L), 'v', (char) (int) Math.abs(101.0),
                                    (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(97.0),
                                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(116.0F),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                                    'd', (char) Math.abs(101), 'l', (char) (int) Math.abs(97L),
                                    (char) (int) Math.abs(121.0), ' ', (char) Math.abs(40),
                                    (char) (int) Math.abs(116.0), (char) Math.abs(114), 'y', (char) Math.abs(32),
                                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(46.0F), ' '}) + attempts
                                    + new String(new char[]{(char) (int) Math.abs(41L), (char) (int) Math.abs(32.0),
                                    'a', 's', (char) Math.abs(32), 'p', (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(121.0),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ', 'm',
                                    (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(107.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(32L), (char) Math.abs(97), (char) (int) Math.abs(115.0), ' ',
                                    'd', (char) (int) Math.abs(121.0F), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(110L), (char) Math.abs(103), ' ', (char) (int) Math.abs(40L),
                                    (char) (int) Math.abs(115L), 't', (char) Math.abs(97), (char) Math.abs(116),
                                    (char) Math.abs(101), (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32L)})
                                    + AbstractPlayer.this.getCurrentState() + new String(new char[]{(char) Math.abs(41), '!', ' ',
                                    (char) (int) Math.abs(91.0F)}) + AbstractPlayer.this
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            scheduleIn(5000);
                        }
                    }
                }
            }.scheduleIn(5000);
        } else {
            reviveAction.perform();
        }
    }

    /**
     * The callback gets the first north-facing frame of each animation: 4 calls in low-memory
     * mode, otherwise 7. The death, reload and fire frames are skipped when memory is low.
     */
    public void preloadSprites(CallbackParam<Sprite> callback) {
        DirectionalSprites idle = getVehicle() != null ? getOrLoadResource().getOverlaySprite() : getWeaponKind().getIdleSprite(getOrLoadResource());
        Orientation orientation = Orientation.NORTH;
        callback.perform(idle.getSprite(orientation).getSprite());
        callback.perform(getWeaponKind().getHoldSprite(getOrLoadResource()).getSprite(orientation).getSprite());
        callback.perform(getOrLoadResource().getWalkSprite().getSprite(orientation).getSprite());
        callback.perform(getOrLoadResource().getRunSprite().getSprite(orientation).getSprite());
        if (!PrivabexEngineCoreLoader.isMobile()) {
            callback.perform(getOrLoadResource().getDie1Sprite().getSprite(orientation).getSprite());
            callback.perform(getWeaponKind().getReloadSprite(getOrLoadResource(), false).getSprite(orientation).getSprite());
            callback.perform(getWeaponKind().getFireSprite(getOrLoadResource(), false).getSprite(orientation).getSprite());
        }
    }

    /**
     * Only a moving vehicle (speed at least 1) with a nonzero impulse counts as a hit, and dead
     * players ignore contacts. The hit is posted to the task queue so it runs after the contact
     * callback returns, not inside it.
     */
    @Override
    public void onCollision(Object other, boolean firstBody, Contact contact, ContactImpulse impulse) {
        if (!(other instanceof VehicleInstance)) {
            return;
        }
        if (isDead()) {
            return;
        }
        VehicleInstance vehicle = (VehicleInstance) other;
        if (vehicle.getSpeed() < 1.0F) {
            return;
        }
        // collisionImpulse is one buffer per player, overwritten in place on every contact, so its
        // value is valid only until the next call.
        MapPhysics.computeSlopeResult(firstBody, contact, impulse, collisionImpulse);
        if (collisionImpulse.magnitude == 0.0F) {
            return;
        }
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new VehicleEnterTask(this, vehicle));
    }

    /**
     * FRONT_LEFT is rejected with IllegalArgumentException before any state is built.
     * setIdleInVehicle therefore throws for that seat without changing state.
     */
    StateIdleInVehicle createIdleInVehicleState(VehicleInstance vehicle, SeatPosition seat) {
        if (seat.equals(SeatPosition.FRONT_LEFT)) {
            throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(80.0F), 'a', 's',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 'n', (char) (int) Math.abs(103L),
                    (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(32), (char) (int) Math.abs(99L), 'a',
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(99L), 'c',
                    (char) Math.abs(117), (char) (int) Math.abs(112L), (char) Math.abs(121), ' ',
                    (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(97.0), 't', ' '}) + seat);
        }
        StateIdleInVehicle idleState = createVehicleState(vehicle, seat);
        // Take the seat once the state is entered, unless offscreen and already seated in this vehicle
        idleState.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override
            public void perform(CharacterState state) {
                // Any state other than offscreen always claims the seat. An offscreen state claims
                // it only if this player is not already an occupant of this vehicle.
                if (!(state instanceof StateOffscreen) || !vehicle.hasPassenger(AbstractPlayer.this)) {
                    vehicle.assignOccupant(AbstractPlayer.this, seat);
                }
            }
        });
        return idleState;
    }

    public Velocity getVelocity() {
        return velocity;
    }

    /**
     * The character's nameplate (name, health bar and icon), the one getSpriteHolder() creates.
     */
    public PlayerNameplate getSprite() {
        return getSpriteHolder();
    }

    /**
     * The nameplate is made by createTransformer on first use and reused afterwards.
     */
    public PlayerNameplate getSpriteHolder() {
        if (animation == null) {
            animation = createTransformer();
        }
        return animation;
    }

    public boolean isEngaged() {
        return engagement != null;
    }

    /**
     * Default allows every revive; when false, revive() only logs a warning and returns.
     */
    boolean canRevive() {
        return true;
    }

    public PlayerNameplate getSpriteGroup() {
        return spriteGroup;
    }

    /**
     * True while engaged, or for 3000 ms after lastEngagementTime. For example, 2999 ms after it
     * this is still true, and at 3000 ms it is false unless an engagement is active.
     */
    public boolean isEngagedRecently() {
        return System.currentTimeMillis() - lastEngagementTime < 3000L || isEngaged();
    }

    /**
     * Empty hook, called as the final step of a completed revive.
     */
    void onRevived() {}

    /**
     * Empty hook, called each time the character reaches a waypoint of its route.
     */
    void onWayPointReached() {}

    /**
     * Empty hook, called when another character takes over the vehicle this one sits in.
     */
    void onVehicleTakenBy(AbstractPlayer driver) {}

    @Override
    public Shape getShape() {
        return getBounds();
    }

    /**
     * Leaves the vehicle into the idle state at the default exit spot; the flag keeps the weapon drawn.
     */
    public void setIdle(boolean immediate) {
        transitionTo(createIdleAfterVehicleExit(null, immediate));
    }

    public boolean isSelected() {
        return selected;
    }

    interface StateInVehicle {
        VehicleInstance getVehicle();
        SeatPosition getVehicleSeat();
    }

    /**
     * Any argument that is not a CharacterState makes the cast throw ClassCastException.
     */
    public boolean isDeadStateObject(final Object charState) {
        return isDeadState((CharacterState) charState);
    }

    static class StateIdleWithWeaponNoVehicle extends CharacterState implements IStateIdleWithWeapon {
        public StateIdleWithWeaponNoVehicle(AbstractPlayer player) {
            super(player, true);
        }

        @Override protected boolean canWalkOrRun() {
            return true;
        }

        @Override boolean isRunningByDefault() {
            return true;
        }
    }

    StateIdle createIdleAfterVehicleExit(final PositionAndOrientation override, final boolean drawWeapon) {
        // The cast assumes the current state implements StateInVehicle and throws
        // ClassCastException otherwise. The vehicle and seat are captured here, so both callbacks
        // act on the seat held when this method ran, not when the state is entered.
        final StateInVehicle vehicleState = (StateInVehicle) getCurrentState();
        final StateIdle stateIdle = new StateIdle(this);

        // Runs before the idle state is entered. Under the vehicle lock it frees the seat:
        // FRONT_LEFT is the driver seat, so it clears the driver and refreshes the driver state,
        // while any other seat removes this player as a passenger. A pending
        // occupancySubscription command runs once and is then cleared so it cannot fire again.
        stateIdle.addBeforeEnterCallback(new CallbackParam<CharacterState>() {
            @Override public void perform(CharacterState from) {
                synchronized (vehicleState.getVehicle().getLock()) {
                    if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_LEFT)) {
                        vehicleState.getVehicle().setDriver(null);
                        vehicleState.getVehicle().resetGear();
                    } else {
                        vehicleState.getVehicle().removePlayer(AbstractPlayer.this);
                    }
                }
                if (occupancySubscription != null) {
                    occupancySubscription.execute();
                    occupancySubscription = null;
                }
            }
        });

        // Runs after the idle state is entered. Everything below stays inside the vehicle lock, so
        // the vehicle cannot change while the exit spot is picked and the update is sent.
        stateIdle.addAfterEnterCallback(new CallbackParam<CharacterState>() {
            @Override public void perform(CharacterState effect) {
                synchronized (vehicleState.getVehicle().getLock()) {
                    // Empties each slot but keeps the array and its length.
                    for (int i = 0; collisionBoxes != null && i < collisionBoxes.length; i++) {
                        collisionBoxes[i] = null;
                    }
                    synchronized (PhysicsSync.lock) {
                        // restore the collision mask of the player's body now that it is out of the vehicle
                        getPhysicsBody().getFixtureList().getFilterData().maskBits =
                                  (!isSelectable() ? 8 : 0) | 5;
                        getPhysicsBody().setAwake(true);
                    }
                    // The route and sprite velocity are reset together under routeLock, so route
                    // code never sees an old route with a zeroed velocity or the reverse.
                    synchronized (routeLock) {
                        setRoute(null);
                        getVelocity().setX(0.0F);
                        getVelocity().setY(0.0F);
                    }
                    // With no override, the exit point is worked out from the vehicle's door
                    // positions. With an override, its position and orientation are used as given.
                    if (override == null) {
                        MapScreen.getGameEngine().getSoundManager().playSound(SoundManager.garageTrack);
                        // Door positions are looked up by the vehicle's current orientation.
                        VehicleMetaData.WheelPositions seat = vehicleState.getVehicle().getMetaData().doorPositions.get(
                                vehicleState.getVehicle().getOrientation()
                        );
                        Position wheelPosition;
                        // Each seat maps to its own door position. A seat outside these four
                        // throws IllegalArgumentException.
                        if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_LEFT))
                            wheelPosition = seat.wheelFrontLeft;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.FRONT_RIGHT))
                            wheelPosition = seat.wheelFrontRight;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.BACK_LEFT))
                            wheelPosition = seat.wheelRearLeft;
                        else if (vehicleState.getVehicleSeat().equals(SeatPosition.BACK_RIGHT))
                            wheelPosition = seat.wheelRearRight;
                        else
                            throw new IllegalArgumentException();
                        // The seat's own door is tried first. After that the fallback order is
                        // fixed: rear-left, front-right, rear-right, front-left. The first
                        // non-null result wins.
                        Position freePosition = findExitPosition(vehicleState.getVehicle(), wheelPosition,
                                vehicleState.getVehicleSeat());
                        // fall back to the other doors when the seat's own door is blocked
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelRearLeft,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelFrontRight,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelRearRight,
                                    vehicleState.getVehicleSeat());
                        if (freePosition == null)
                            freePosition = findExitPosition(vehicleState.getVehicle(), seat.wheelFrontLeft,
                                    vehicleState.getVehicleSeat());
                        // All five doors are blocked. The exit fails with an IllegalStateException
                        // whose message includes the vehicle.
                        if (freePosition == null) {
                            StringBuilder builder = new StringBuilder();
                            char[] messageChars = {(char) (int) Math.abs(78.0), 'o', (char) (int) Math.abs(32.0),
                                    (char) Math.abs(118), 'a', 'l', 'i', (char) (int) Math.abs(100L),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0), (char) Math.abs(120), 'i',
                                    't', ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(115), (char) (int) Math.abs(105.0F), 't',
                                    (char) (int) Math.abs(105.0F), (char) Math.abs(111), (char) Math.abs(110), ' ',
                                    (char) Math.abs(102), (char) Math.abs(111), 'u', 'n', 'd',
                                    (char) (int) Math.abs(32.0), 'f', (char) (int) Math.abs(111.0F),
                                    (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(118),
                                    (char) Math.abs(101), (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99L),
                                    'l', (char) (int) Math.abs(101.0F), ' ', '['};
                            StringBuilder withVehicle = builder.append(new String(messageChars)).append(vehicleState.getVehicle());
                            char[] suffixChars = {(char) (int) Math.abs(93L)};
                            String message = withVehicle.append(new String(suffixChars)).toString();
                            throw new IllegalStateException(message);
                        }
                        // freePosition is where the hit box's top-left corner should go, so the
                        // hit-bound offset is subtracted to get the sprite origin. For example, a
                        // free x of 300 with a hit-bound minX of 35 gives x = 265.
                        setX(freePosition.getRoundedX() - getHitBounds().getMinX2());
                        setY(freePosition.getRoundedY() - getHitBounds().getMinY2());
                        // The player faces the vehicle's orientation turned six clockwise steps.
                        Orientation facing = vehicleState.getVehicle().getOrientation();
                        for (int i = 0; i < 6; i++)
                            facing = facing.rotateClockwise();
                        turnTo(facing);
                    } else {
                        setX(override.getRoundedX());
                        setY(override.getRoundedY());
                        turnTo(override.getOrientation());
                    }

                    // Only sent in a multiplayer session while not spectating. It pushes the
                    // vehicle's new state after the player has left it.
                    if (MultiplayerManager.getInstance().getCurrentSession() != null
                                && MultiplayerManager.getInstance().getHost() == null) {
                        CometMessageSender.getInstance().sendMessage(
                                    new CometMessagePlayer.UpdateVehicles(
                                                new HashSet<RemoteVehicleInfo>(Arrays.asList(
                                                            new RemoteVehicleInfo[]{vehicleState.getVehicle().toRemoteInfo(false)}))));
                    }
                    // Set last, after the player has been placed and turned.
                    if (drawWeapon)
                        stateIdle.drawWeaponRequested = true;

                }
            }
        });
        return stateIdle;
    }

    private SpeechBubble speechBubble;

    private Orientation previousFacing;

    private PlayerController controller;

    private DirectionalSprites directionalSprites;

    /**
     * Returns one shared Position that is overwritten on every call. Copy it if it must outlive
     * the next call.
     */
    public Position getPosition() {
        Position current = position;
        current.setIntegerCoordinates(getX(), getY());
        return current;
    }

    @Override
    public void onPreSolve(final Contact contact, final MapPhysics.ContactData contactData) {
        ContactHelper.handleContact(this, contact, contactData);
    }

    /**
     * Casting to the concrete type selects the matching manageState overload. StateDriving must be
     * tested after all the non-vehicle states, and its subtypes are tried only when the general
     * StateDriving overload returns null. Any other state type yields null.
     */
    CharacterState applyStateTransition(final CharacterState currentState, final CharacterState newState, final StateManager sceneManager) {
        CharacterState retVal;
        if (newState instanceof StateIdle)
            retVal = sceneManager.manageState(currentState, (StateIdle) newState);
        else if (newState instanceof StateDeadFalling)
            retVal = sceneManager.manageState(currentState, (StateDeadFalling) newState);
        else if (newState instanceof StateInjuryFlynching)
            retVal = sceneManager.manageState(currentState, (StateInjuryFlynching) newState);
        else if (newState instanceof StateHitByVehicle)
            retVal = sceneManager.manageState(currentState, (StateHitByVehicle) newState);
        else if (newState instanceof StateDrawingNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateDrawingNoVehicle) newState);
        else if (newState instanceof StateHolsteringNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateHolsteringNoVehicle) newState);
        else if (newState instanceof StateIdleWithWeaponNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateIdleWithWeaponNoVehicle) newState);
        else if (newState instanceof StateShootingNoVehicle)
            retVal = sceneManager.manageState(currentState, (StateShootingNoVehicle) newState);
        else if (newState instanceof StateTransacting)
            retVal = sceneManager.manageState(currentState, (StateTransacting) newState);
        else if (newState instanceof StateWaitingForTransaction)
            retVal = sceneManager.manageState(currentState, (StateWaitingForTransaction) newState);
        else if (newState instanceof StateDeadDyingComplete)
            retVal = sceneManager.manageState(currentState, (StateDeadDyingComplete) newState);
        else if (newState instanceof StateOffscreen)
            retVal = sceneManager.manageState(currentState, (StateOffscreen) newState);
        else if (newState instanceof StateDriving) {
            retVal = sceneManager.manageState(currentState, (StateDriving) newState);
            if (retVal == null) {
                if (newState instanceof StateIdleInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateIdleInVehicle) newState);
                else if (newState instanceof StateIdleWithWeaponInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateIdleWithWeaponInVehicle) newState);
                else if (newState instanceof StateDrawingInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateDrawingInVehicle) newState);
                else if (newState instanceof StateHolsteringInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateHolsteringInVehicle) newState);
                else if (newState instanceof StateShootingInVehicle)
                    retVal = sceneManager.manageState(currentState, (StateShootingInVehicle) newState);
            }
        } else
            retVal = null;
        return retVal;
    }

    public int getRemainingHealth() {
        return character.getCash();
    }

    /**
     * Creates the body from the current game state on first use.
     */
    public Body getPhysicsBody() {
        return createPhysicsBody(MapScreen.getInstance().getGameState());
    }

    /**
     * Width and height are both 100, so the centre is the rounded position plus 50. For example, x
     * 120 gives 170.
     */
    public int getCenterX2() {
        return character.getPosition().getRoundedX() + 50;
    }

    public int getCenterY2() {
        return character.getPosition().getRoundedY() + 50;
    }

    /**
     * Raising elevation moves the centre up on screen. For example, y 120 with elevation 10 gives
     * 160.
     */
    public int getElevatedCenterY() {
        return character.getPosition().getRoundedY() - elevation + 50;
    }

    /**
     * Shared instance that is overwritten on every call. The value is the sprite origin plus the
     * hit-bound offset. For example, x 200 with minX 35 gives 235.
     */
    public Position getOffsetPosition() {
        Position offset = offsetPosition;
        offset.setIntegerCoordinates(getX() + getHitBounds().getMinX2(), getY() + getHitBounds().getMinY2());
        return offset;
    }

    public boolean isActive2() {
        return active;
    }


    @Override
    public int getY() {
        return character.getPosition().getRoundedY();
    }

    @Override
    public int getX() {
        return character.getPosition().getRoundedX();
    }

    @Override
    public int getHeight() {
        return 100;
    }

    @Override
    public int getWidth() {
        return 100;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Returns a shared rectangle that the next call overwrites.
     */
    public Rectangle getBounds() {
        RectangleMutable bounds = this.bounds;
        bounds.setBounds(getX(), getY(), getWidth(), getHeight());
        return bounds;
    }

    /**
     * Shared collisionBounds, overwritten on every call: the getBounds2 footprint placed at the
     * player's position.
     */
    public Rectangle getCollisionBounds() {
        RectangleMutable rect = collisionBounds;
        rect.setBounds(getX() + getBounds2().getMinX2(), getY() + getBounds2().getMinY2(), getBounds2().getWidth(), getBounds2().getHeight());
        return rect;
    }

    /**
     * True when nothing on the map stands between this player and the other one (the callers'
     * name for hasClearPathTo: sight in threat scans, chases and police checks).
     */
    public boolean collidesWith(AbstractPlayer player) {
        return hasClearPathTo(player);
    }

    /**
     * Shared rectangle, overwritten on every call. It is placed at origin plus hit-bound min and
     * sized to the hit bounds.
     */
    public Rectangle getHitBox() {
        RectangleMutable box = hitBounds;
        box.setBounds(getX() + getHitBounds().getMinX2(), getY() + getHitBounds().getMinY2(),
                getHitBounds().getWidth(), getHitBounds().getHeight());
        return box;
    }

    /**
     * Same as computeApproachPosition with a minimum end distance of 0.
     */
    Position computeApproachPositionDefault(final AbstractPlayer player, final int maxDistantMeters,
                                            final int maxDistantPixels, final boolean start,
                                            final boolean endAssigningPoint, final boolean usePreviousPosition) {
        return computeApproachPosition(player, maxDistantMeters, maxDistantPixels, 0, start,
                endAssigningPoint, usePreviousPosition);
    }

    /**
     * The search starts from the target player's position and also uses this player's own
     * position, hit bounds and size.
     */
    Position computeApproachPosition(final AbstractPlayer player, final int maxDistantMeters,
                                     final int maxDistantNormally, final int endMinDistance, final boolean start,
                                     final boolean endCoordinateInterpolation, final boolean useLastPositionWhenPossible) {
        return findFreePosition(map,
                new Position(player.getX(), player.getY()),
                maxDistantMeters,
                maxDistantNormally, endMinDistance, start, endCoordinateInterpolation, getHitBounds(), new Position(getX(), getY()),
                getWidth(), getHeight(), useLastPositionWhenPossible, false, mapQuery);
    }

    /**
     * Always searches with start set to true and a minimum end distance of 0. The final flag is
     * true here but false in computeApproachPosition.
     */
    Position computeAlternatePosition(final AbstractPlayer player, final int maxDistantMeters,
                                      final int maxDistantNormally, final boolean randomTry, final boolean useLastPositionWhenPossible) {
        return findFreePosition(map,
                new Position(player.getX(), player.getY()),
                maxDistantMeters,
                maxDistantNormally, 0, true, randomTry, getHitBounds(),
                new Position(getX(), getY()),
                getWidth(), getHeight(), useLastPositionWhenPossible, true, mapQuery);
    }

    /**
     * Dead if the current state is a dead state. It is also dead if health is at or below zero and
     * state2 is a dead state.
     */
    public boolean isDead() {
        return isDeadState(getCurrentState()) || getCharacterHeight() <= 0 && isDeadState(state2);
    }

    /**
     * Only the final dying state counts as complete.
     */
    public boolean isDeadComplete() {
        return getCurrentState() instanceof StateDeadDyingComplete;
    }

    public boolean isSpeechBubbleVisible() {
        SpeechBubble bubble = speechBubble;
        return bubble != null && !bubble.isRemoved();
    }

    /**
     * Leaving and entering share hitAtSeat, and the boolean selects which one happens.
     */
    public void leaveVehicleSeat(final VehicleInstance vehicle, final SeatPosition seat,
                                 final Callback afterLeaving) {
        hitAtSeat(vehicle, false, seat, afterLeaving);
    }

    /**
     * A driver always takes FRONT_LEFT.
     */
    public void enterVehicleAsDriver(final VehicleInstance vehicle, final Callback afterEntering) {
        hitAtSeat(vehicle, true, SeatPosition.FRONT_LEFT, afterEntering);
    }

    /**
     * The passenger twin of enterVehicleAsDriver: paths to the door of the given seat.
     */
    public void enterVehicleAsPassenger(final VehicleInstance vehicle, final SeatPosition seat, final Callback afterEntering) {
        hitAtSeat(vehicle, false, seat, afterEntering);
    }

    void clearSprite() {
        this.animation = null;
    }

    void runCallback(final Callback callback, final boolean queued) {
        callback.perform();
    }

    /** Set while the player repairs a vehicle; read by isRepairing(). */
    private boolean repairing;

    /** Wall-clock time of the last activity, stamped by touchActivityAndCheckRoute(). */
    private long lastActivityTime;

    /** Cleared once the death effect has played. */
    boolean deathEffectFlag;

    /** True while the player follows a panic route, i.e. runs away from a threat. */
    public boolean isFleeing() {
        return getRoute() instanceof AI.PanicRoute;
    }

    /** Movement is blocked while the player is frozen. */
    public boolean isMovementBlocked() {
        return frozen;
    }

    /** Tick of the last facing change (setFacing stamps it). */
    public int getX2() {
        return (int) lastMoveTime;
    }

    /** The draw-weapon animation: the weapon kind's draw sprites, the in-vehicle set while seated. */
    AnimationSequence createAnimationSequence() {
        return new AnimationSequence(getWeaponKind().getFrontSprite(getOrLoadResource(), getVehicle() != null));
    }

    public PlayerController getController() {
        return controller;
    }

    boolean isRepairing() {
        return repairing;
    }

    public void setController(PlayerController controller) {
        this.controller = controller;
    }

    /**
     * Hash and equality both depend only on the character, so two players wrapping equal
     * characters are equal.
     */
    @Override public int hashCode() {
        return getCharacter().hashCode();
    }

    @Override public boolean equals(final Object other) {
        return other instanceof AbstractPlayer && ((AbstractPlayer) other).getCharacter().equals(getCharacter());
    }

    /**
     * The body is built once, under PhysicsSync.lock, and later calls return the same body. The second
     * null check stops two callers from both creating a body.
     */
    public Body createPhysicsBody(final MapPhysics mapPhysics) {
        if (physicsBody == null) {
            synchronized (PhysicsSync.lock) {
                if (physicsBody == null) {
                    BodyDef bodyDef = new BodyDef();
                    bodyDef.type = BodyType.DYNAMIC;
                    // The body is centred on the hit bounds. The y conversion passes true and the
                    // x conversion passes false, so the two axes are converted differently.
                    bodyDef.position.set(MapPhysics.toMeters(getCenterX3() + getHitBounds().getWidth() / 2, false),
                            MapPhysics.toMeters(getCenterY() + getHitBounds().getHeight() / 2, true));
                    bodyDef.angle = 0.0F;
                    (physicsBody = mapPhysics.world.createBody(bodyDef)).setLinearDamping(10.0F);
                    physicsBody.setAngularDamping(10.0F);
                    physicsBody.setUserData(this);

                    PolygonShape bodyBox = new PolygonShape();
                    // setAsBox takes half extents, so each converted size is halved. A hit box 40
                    // pixels wide gives a half-width of toMeters(40) / 2.
                    bodyBox.setAsBox(MapPhysics.toMeters(getHitBounds().getWidth(), false) / 2.0F,
                            MapPhysics.toMeters(getHitBounds().getHeight(), false) / 2.0F);
                    Fixture hitFixture = physicsBody.createFixture(bodyBox, 0.01F);
                    // This overrides the density of 0.01 passed to createFixture, so the fixture
                    // ends up with density 2.
                    hitFixture.setDensity(2.0F);
                    // This fixture is tagged with category bit 2.
                    hitFixture.getFilterData().categoryBits = 2;
                    setCollisionFilter(mapPhysics, true);
                }
            }
        }
        return physicsBody;
    }

    /**
     * Records the time of the latest activity. When a route exists, a debug message naming this
     * player is logged.
     */
    public void touchActivityAndCheckRoute() {
        lastActivityTime = System.currentTimeMillis();
        if (getRoute() != null) {
            Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0), (char) Math.abs(108),
                    (char) Math.abs(108), (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g',
                    (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(117.0), (char) Math.abs(114),
                    (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
                    (char) Math.abs(116), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114.0F),
                    (char) (int) Math.abs(111L), 'u', (char) Math.abs(116), 'e', (char) (int) Math.abs(32L), 'b',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(117L), (char) (int) Math.abs(115L), 'e', ' ', 'o',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'r',
                    (char) Math.abs(114), (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
                    (char) Math.abs(91)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
        }
    }

    /**
     * Same pattern as isDead, using dying states instead.
     */
    public boolean isDyingOrDead() {
        return isDyingState(getCurrentState()) || getCharacterHeight() <= 0 && isDyingState(state2);
    }

    /**
     * && binds tighter than ||. Falling dead always counts, but being hit by a vehicle counts
     * only at zero or less health; a completed death is no longer dying.
     */
    private boolean isDyingState(CharacterState state) {
        return state instanceof StateDeadFalling || state instanceof StateHitByVehicle && getCharacterHeight() <= 0;
    }

    private int seatIndex;

    private Orientation secondaryFacing;

    private CharacterAnimationSet animationSet;


    private SpriteInstance currentSprite;

    private Boolean drawWeaponOverride;

    /**
     * A route that also carries the pedestrian route id used when parking.
     */
    static class VehicleRouteParking extends Route {

        private static final long serialVersionUID = 1L;

        public VehicleRouteParking(String pedestrianRouteId, List<Route.WayPoint> points) {
            super(points);

            setPedestrianRouteId(pedestrianRouteId);
        }
    }

    /**
     * Rejects a change that would take cash below zero and throws before touching the character,
     * so cash is unchanged on failure. A result of exactly zero is allowed.
     */
    public void adjustStat(int amount) {
        if (getRemainingHealth() + amount < 0) {
            throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(116L), (char) Math.abs(116), 'i', 'n', 'g', (char) (int) Math.abs(32.0),
                    (char) Math.abs(99), (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) Math.abs(104),
                    ' ', 't', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0F), 'e', 'g', (char) (int) Math.abs(97.0), 't', 'i', 'v',
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) Math.abs(40), 'w', 'a', 's',
                    (char) (int) Math.abs(32.0)}) + getRemainingHealth() + new String(new char[]{',', (char) (int) Math.abs(32.0),
                    (char) Math.abs(97), (char) Math.abs(100), 'd', (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), ' '}) + amount + new String(new char[]{')',
                    ' ', (char) (int) Math.abs(102L), (char) (int) Math.abs(111L), (char) Math.abs(114),
                    (char) (int) Math.abs(32.0), 'c', 'h', (char) Math.abs(97), 'r', (char) (int) Math.abs(97.0), 'c',
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F), 'r', ' ', '['}) + this
                    + new String(new char[]{(char) (int) Math.abs(93.0)}));
        }

        getCharacter().setCash(getCharacter().getCash() + amount);
    }

    /**
     * Picks the sprite in priority order: hidden in a vehicle unless drawing, armed or holstering,
     * then the frozen death sprite, then a running sequence, then the last sprite while dead, then
     * the stance or movement sprite. Null means nothing is drawn on foot for this player.
     */
    public SpriteInstance getCurrentSprite() {
        CharacterState state = getCurrentState();
        AnimationSequence sequence = state.getSequence();

        if (getVehicle() != null && !isDrawing() && !isArmed() && !isHolstering()) {
            return null;
        }
        if (isDeadComplete()) {
            return currentSprite;
        }
        if (sequence != null && !state.isNoSequenceOrComplete()) {
            return sequence.getSprite(getOrientation());
        }
        if (isDead()) {
            SpriteInstance sprite = currentSprite;
            if (sprite != null) {
                return sprite;
            }
        }

        boolean hasWeapon = isArmed();

        Route route = getRoute();

        boolean moving = getVelocity().isMoving();

        // A motionless player takes the stance branch unless it follows a live FollowPlayerRoute.
        // Vehicle-hit, driving, stopping, drawing, holstering and shooting always take it, moving
        // or not.
        if (!moving && (!(route instanceof Enemy.FollowPlayerRoute) || route.isUnderRevision() || route.isPaused()
                || getCurrentState() instanceof StateIdle && ((StateIdle) getCurrentState()).routePausedHeadingIntoVehiclePath)
                || state instanceof StateHitByVehicle || state instanceof StateDriving
                || isTransacting() || isDrawing() || isHolstering() || isShootingAnimationActive()) {
            // Without a route, the walk, run and weapon idle sprites get their frame intervals
            // reset to 3 and 2.
            if (route == null) {
                getOrLoadResource().getWalkSprite().advanceFrame(3);
                getOrLoadResource().getRunSprite().advanceFrame(2);

                if (getWeaponType() != null) {
                    getWeaponKind().getIdleSprite(getOrLoadResource()).advanceFrame(2);
                }
            }

            if (hasWeapon) {
                return getWeaponKind().getFireSprite(getOrLoadResource(), getVehicle() != null).getSprite(getOrientation());
            }
            if (getVehicle() != null) {
                return null;
            }

            Boolean override = drawWeaponOverride;
            if (override == null) {
                return getOrLoadResource().getStandSprite().getSprite(getOrientation());
            }

            // A true override shows the idle1-to-standing sprite, false the idle2-to-standing sprite, and null falls back
            // to the stand sprite above.
            SpriteInstance sprite = (override.booleanValue() ? getOrLoadResource().getIdle1ToStandingSprite() : getOrLoadResource().getIdle2ToStandingSprite()).getSprite(getOrientation());
            // rewind to the first frame
            while (sprite.getFrame() != 0) {
                sprite.advance();
            }
            return sprite;
        }

        if (getVehicle() != null) {
            if (hasWeapon) {
                return getWeaponKind().getFireSprite(getOrLoadResource(), true).getSprite(getOrientation());
            }
            return null;
        }

        // Reached only on foot in the moving branch, before the movement sprite is chosen.
        onReset();

        if (hasWeapon) {
            return getWeaponKind().getIdleSprite(getOrLoadResource()).getSprite(getOrientation());
        }

        // A stationary player gets the walk sprite, otherwise the run sprite.
        return (isStationary() ? getOrLoadResource().getWalkSprite() : getOrLoadResource().getRunSprite()).getSprite(getOrientation());
    }

    /**
     * Returns the shared clipBox, overwritten on every call. Copy it if it must survive the next
     * call.
     */
    public Rectangle getHitbox() {
        // NOTE re-use rectangle for performance
        RectangleMutable rect = clipBox;

        rect.setBounds(getX() + getHitBounds().getMinX2(), getY() + getHitBounds().getMinY2(), getHitBounds().getWidth(), getHitBounds().getHeight());

        return rect;
    }

    /**
     * Silently ignored while dead or while routes are blocked. Clearing with null is allowed in a
     * vehicle, but a non-null route there throws.
     */
    public void setRoute(Route route) {
        if (isDead()) {
            return;
        }
        if (isMovementBlocked()) {
            return;
        }
        if (getVehicle() != null && route != null) {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(84.0F), 'r',
                    (char) (int) Math.abs(121L), (char) Math.abs(105), 'n', 'g', ' ', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0), 't',
                    (char) (int) Math.abs(32.0), 'r', 'o', (char) Math.abs(117), 't', 'e', ' ', (char) Math.abs(119),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0), 'l', (char) Math.abs(101),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(118), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), (char) (int) Math.abs(99.0), 'l', 'e',
                    (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(111.0), (char) Math.abs(117), (char) (int) Math.abs(116.0), 'e', ' ',
                    (char) Math.abs(61), (char) (int) Math.abs(32L), '['}) + route + new String(new char[]{']',
                    (char) (int) Math.abs(44L), (char) Math.abs(32), (char) (int) Math.abs(102L), 'o',
                    (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(91.0)}) + this
                    + new String(new char[]{(char) Math.abs(93)}));
        }

        // The route swap, the velocity reset and the cleared target orientation happen under one
        // lock, so no motion from the old route carries over to the new one.
        synchronized (routeLock) {
            this.route = route;
            velocity.setX(0.0F);
            velocity.setY(0.0F);
            targetOrientation = null;
        }
    }

    protected void addListener(Command eventListener) {
        eventListeners.add(eventListener);
    }

    public BaseCharacter getCharacter() {
        return character;
    }

    public CharacterTargetableAreaMapArea getTargetableArea() {
        // Created lazily, one per player, without synchronization.
        if (targetableArea == null) {
            targetableArea = new CharacterTargetableAreaMapArea(this);
        }
        return targetableArea;
    }

    /**
     * Per-axis box test with strict less-than against the viewport size; with width 800, dx 799 is
     * within and 800 is not.
     */
    public boolean isWithinScreenDistance(AbstractPlayer player) {
        float maxDistanceX = (float) (PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 1.0);
        float maxDistanceY = (float) (PrivabexEngineCoreLoader.getInstance().getViewportHeight() * 1.0);
        return Math.abs(getX() - player.getX()) < maxDistanceX && Math.abs(getY() - player.getY()) < maxDistanceY;
    }

    /**
     * Only works in the driving state. Otherwise it logs and returns without calling the callback.
     */
    public void parkVehicle(Position position, Orientation orientation, String pedestrianRouteId, Callback callback) {
        CharacterState state = getCurrentState();
        if (!(state instanceof StateDriving)) {
            Log.warn(new String(new char[]{'C', 'a', 'n', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), 't',
                    (char) (int) Math.abs(32L), 'd', (char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'v',
                    'e', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(112), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) Math.abs(116),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0), 'n', ' ', 'a', (char) Math.abs(115),
                    (char) Math.abs(32), (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(97.0F), 'y', (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
                    (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(32), 'n', 'o', (char) Math.abs(116),
                    (char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(100.0F),
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(118L),
                    (char) Math.abs(105), (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0), 's',
                    (char) Math.abs(116), (char) Math.abs(97), 't', 'e'}));
            return;
        }

        if (((StateDriving) state).getRoute() != null) {
            Log.info(new String(new char[]{'C', (char) Math.abs(104), 'a', (char) Math.abs(110), 'g', (char) Math.abs(105),
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'v',
                    (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0), 't',
                    (char) (int) Math.abs(111L), ' ', 'a', (char) (int) Math.abs(117.0), 't', 'o', ' ',
                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), ' ',
                    (char) Math.abs(112), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(107.0), 'i', 'n',
                    'g', (char) Math.abs(32), (char) (int) Math.abs(114.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(117L), 't', (char) (int) Math.abs(101L)}));
            // Auto-driving is stopped first so it cannot compete with the parking route.
            ((StateDriving) state).route = null;
        }

        StateDriving driving = (StateDriving) state;

        // a short route from the given position, 25 units ahead in the given orientation
        Position endPosition = GeometryUtil.offsetPosition(position, orientation.getDegrees(), 25.0);
        // Two rounded waypoints: the given position and a point 25 units ahead along the
        // orientation. The callback fires when the route completes.
        Route route = new VehicleRouteParking(pedestrianRouteId,
                Arrays.asList(new Route.WayPoint[]{new Route.WayPoint(position.getRoundedX(), position.getRoundedY()),
                        new Route.WayPoint(endPosition.getRoundedX(), endPosition.getRoundedY())}));
        route.setCompletionCallback(callback);
        driving.setRoute(route);
    }

    public void dropBonus(FloatingBonusType type, int amount) {
        for (int i = 0; i < 1; i++) {
            final FloatingBonusIcon icon = new FloatingBonusIcon(this, type, amount);

            if (i == 0) {
                MapScreen.getInstance().addDrawable(icon);
            }
            else {
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        MapScreen.getInstance().addDrawable(icon);
                    }
                }.scheduleIn(i * 700);
            }
        }
    }

    /**
     * The shotgun sprite set uses the die2 sprite; every other weapon uses the die1 sprite.
     */
    DirectionalSprites getWeaponSprite(WeaponType weaponType) {
        return !WeaponSpriteSet.forWeaponType(weaponType).equals(WeaponSpriteSet.SHOTGUN) ? getOrLoadResource().getDie1Sprite()
                : getOrLoadResource().getDie2Sprite();
    }

    /**
     * Same reuse as getHitbox, with its own rectangle, shifted up by the current elevation.
     */
    public Rectangle getGroundRect() {
        RectangleMutable rect = groundRect;
        rect.setBounds(getX() + getHitBounds().getMinX2(), getY() + getHitBounds().getMinY2() - getElevation(), getHitBounds().getWidth(), getHitBounds().getHeight());

        return rect;
    }

    /**
     * Is nothing on the map between this player and the center of the given rectangle, ignoring the given vehicle and
     * this player's own vehicle?
     */
    boolean isPathClear(Rectangle rect, int elevation, VehicleInstance other) {
        // Either ignored entry may be null when there is no such vehicle.
        VehicleInstance[] ignored = new VehicleInstance[2];
        ignored[0] = other;
        ignored[1] = getVehicle();
        // The query object is shared, so calls on it are serialized.
        synchronized (mapQuery) {
            // Checks the line from this player's center at its elevation to the rectangle's center
            // (integer halves) at the given elevation.
            return mapQuery.getBlockedPosition(getCenterX(), getCenterY(), getElevation(),
                    rect.getMinX2() + rect.getWidth() / 2, rect.getMinY2() + rect.getHeight() / 2, elevation,
                    ignored) == null;
        }
    }

    void setCurrentSprite(SpriteInstance sprite) {
        this.currentSprite = sprite.copy();
    }

    public void dropCash(int amount) {
        dropCash(amount, 1);
    }

    public int distanceTo(Position position) {
        return GeometryUtil.distance(getX(), getY(), position.getRoundedX(), position.getRoundedY());
    }

    Rectangle[] getCollisionRects() {
        return collisionBoxes;
    }

    public boolean hasClearPathTo(AbstractPlayer player) {
        // The target's own vehicle is ignored, so a seated target is not hidden by the car it sits
        // in.
        return isPathClear(player.getCollisionBounds(), player.getElevation(), player.getVehicle());
    }

    public void setMarker(PlayerMarker marker) {
        this.marker = marker;
        // A null marker just clears it; only a non-null marker gets a fresh timer.
        if (marker != null) {
            marker.setStopwatch(new Stopwatch(false));
        }
    }

    /**
     * The first icon appears at once and each later one is scheduled i * 700 after, e.g. count 3
     * gives delays 0, 700 and 1400. A count of zero or less drops nothing.
     */
    public void dropCash(int amount, int count) {
        for (int i = 0; i < count; i++) {
            final FloatingBonusIcon icon = new FloatingBonusIcon(this, FloatingBonusType.CASH, amount);

            if (i == 0) {
                MapScreen.getInstance().addDrawable(icon);
            }
            else {
                new ScheduledTask() {

                    @Override
                    public void onTick() {
                        MapScreen.getInstance().addDrawable(icon);
                    }
                }.scheduleIn(i * 700);
            }
        }
    }

    public int distanceTo(AbstractPlayer player) {
        return distanceTo(player.getCharacter().getPosition());
    }

    int getInteractionRange() {
        return 50;
    }

    /**
     * A positive difference means damage. The level animation runs before the new value is stored;
     * the stored value is capped at max health with no lower bound here.
     */
    public void setHealth(int health) {
        int difference = character.getHealth() - health;

        getSpriteHolder().animateLevel(difference, getViewRange());

        character.setHealth(Math.min(health, getViewRange()));
    }

    public CometMessagePlayer.Speech speak(String[] message) {
        return speakWith(message, new Mapper<String, SpeechBubble>() {

            @Override
            public SpeechBubble perform(String value) {
                return new SpeechBubble(value, AbstractPlayer.this);
            }
        });
    }

    AnimationSequence createShootSequence() {
        // The sound callback runs on frame 3 for the shotgun and frame 8 for other weapons.
        final boolean shotgun = getWeaponKind().equals(WeaponSpriteSet.SHOTGUN);
        AnimationSequence sequence = new AnimationSequence(getWeaponKind().getReloadSprite(getOrLoadResource(), getVehicle() != null),
                new AnimationSequence.SpriteSequenceFrame[]{new AnimationSequence.SpriteSequenceFrame(shotgun ? 3 : 8, new Callback() {

            @Override
            public void perform() {
                // only play the sound when the player is near the visible area
                Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
                // The sound plays only if the player lies within the viewport grown by 20% on each
                // side, e.g. 1000x600 gives margins 200 and 120 and a 1400x840 area.
                int marginX = (int) (viewport.getWidth() * 0.2F);
                int marginY = (int) (viewport.getHeight() * 0.2F);
                if (AbstractPlayer.this.getBounds()
                        .intersectsRectangle(viewport.getMinX2() - marginX, viewport.getMinY2() - marginY, viewport.getWidth() + marginX * 2, viewport.getHeight() + marginY * 2)) {
                    SoundPlayer.play(shotgun ? SoundManager.assetPathFour : SoundManager.assetPathOne);
                }
            }
        })});
        if (getVehicle() != null) {
            // Shooting from a vehicle plays with frame interval 6.
            sequence.getSprites().advanceFrame(6);
        }
        return sequence;
    }

    public void setDrawWeaponOverride(Boolean drawWeaponOverride) {
        this.drawWeaponOverride = drawWeaponOverride;
    }

    CometMessagePlayer.Speech speakWith(String[] message, Mapper<String, SpeechBubble> mapper) {
        return createSpeech(Utterances.pickRandomPair(message), mapper);
    }

    public int getElevation() {
        return elevation;
    }

    public Rectangle getBoundsRect() {
        return getBounds2();
    }

    public boolean containsPoint(int x, int y) {
        return MapScreen.isNearViewport(getX(), getY(), x, y);
    }

    void setSeatIndex(int seatIndex) {
        this.seatIndex = seatIndex;
    }

    CometMessagePlayer.Speech createSpeech(String[] message, Mapper<String, SpeechBubble> mapper) {
        // The message needs at least two entries: multiplayer shows the first, otherwise the
        // second, and both are sent in the Speech.
        SpeechBubble bubble = mapper.perform(PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled() ? message[0] : message[1]);
        MapScreen.getInstance().addSpeechBubble(bubble);

        CometMessagePlayer.Speech speech = new CometMessagePlayer.Speech(message[0], message[1]);
        // Bubbles that are BoardGraphSprite mark the speech as jagged.
        if (bubble instanceof BoardGraphSprite) {
            speech.setJagged(true);
        }

        return speech;
    }

    double getRunSpeed() {
        // Scales with the viewport, e.g. width 800 gives 1200.
        return PrivabexEngineCoreLoader.getInstance().getViewportWidth() * 1.5;
    }

    public boolean isHurt() {
        // Hurt covers both flinching and being hit by a vehicle.
        return getCurrentState() instanceof StateInjuryFlynching || getCurrentState() instanceof StateHitByVehicle;
    }

	private int lastIdleTime;

	private ActionData data;

	public void bindPlayer(AbstractPlayer player) {
		Log.info(new String(new char[]{(char) (int) Math.abs(80.0), (char) Math.abs(108), 'a', (char) (int) Math.abs(121.0F),
				(char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + this
				+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(107L), (char) (int) Math.abs(105L), 'l', (char) Math.abs(108),
				(char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0), 't', ' ', 'n', (char) Math.abs(111), 't',
				' ', 'c', (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(114.0), 'e', (char) Math.abs(100), ' ', (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(121L), (char) Math.abs(32), 's', (char) (int) Math.abs(101.0F),
				(char) Math.abs(114), (char) (int) Math.abs(118L), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(115.0),
				(char) Math.abs(101), (char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(105L),
				(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), 'h', (char) Math.abs(101),
				(char) (int) Math.abs(97.0F), 'l', 't', (char) Math.abs(104), (char) Math.abs(32), (char) Math.abs(116),
				'o', (char) (int) Math.abs(32.0), '1'}));
		// The counter is read before takeDamage, so the later check compares against the value
		// from before this binding's damage.
		data = new ActionData(System.currentTimeMillis(), getCounter());
		linkedPlayer = player;
		setHealth(1);
		if (isDead()) {
			MapScreen.logMessage(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(116L), 't', (char) Math.abs(105), 'n', (char) Math.abs(103),
					(char) Math.abs(32), (char) (int) Math.abs(39L), (char) (int) Math.abs(107L), 'i', 'l',
					(char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) Math.abs(32),
					(char) (int) Math.abs(98.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(116L), ' ',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(116.0), ' ',
					(char) Math.abs(99), (char) (int) Math.abs(108.0F), (char) Math.abs(101),
					(char) (int) Math.abs(97.0), (char) Math.abs(114), (char) (int) Math.abs(101.0), 'd',
					(char) Math.abs(39), (char) Math.abs(32), 'o', 'n', ' ', (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) Math.abs(100),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) Math.abs(104),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L),
					(char) Math.abs(99), (char) Math.abs(116), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0)}));
		}
		// After the delay, report when the counter has not changed since binding
		MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
			@Override
			public void run(GameLoop loop) {
				if (data != null) {
					// The task runs 6000 ms after binding, so elapsed time is normally over 5000.
					// If bindPlayer is called again before that, data holds the newer time and the
					// older task skips it. Example: bind at 0 and rebind at 3000; the first task
					// at 6000 sees 3000 ms and does nothing, and the second at 9000 sees 6000 ms
					// and checks.
					if (System.currentTimeMillis() - data.time > 5000) {
						// Reports only when the counter is unchanged, the player is alive and a
						// multiplayer connection exists.
						if (getCounter() == data.count && !isDead() && MultiplayerManager.getInstance().getSessionId() != null) {
							// A linked RemotePlayerAbstract is never reported.
							if (!(linkedPlayer instanceof RemotePlayerAbstract)) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(77.0), (char) Math.abs(97),
										(char) (int) Math.abs(110L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(97.0F),
										'l', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(121L),
										(char) (int) Math.abs(32L), 'r', (char) (int) Math.abs(101.0), (char) Math.abs(115),
										'e', 't', (char) Math.abs(116), (char) (int) Math.abs(105L),
										(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
										(char) (int) Math.abs(39.0F), 'k', (char) (int) Math.abs(105.0F), 'l',
										(char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(100L), ' ',
										(char) Math.abs(98), 'u', 't', ' ', (char) (int) Math.abs(110.0), 'o', 't',
										(char) (int) Math.abs(32.0F), 'c', (char) Math.abs(108), (char) (int) Math.abs(101L),
										(char) (int) Math.abs(97.0), 'r', 'e', 'd', (char) Math.abs(39), ' ',
										(char) (int) Math.abs(102.0), 'o', (char) Math.abs(114), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(91.0)}) + AbstractPlayer.this
										+ new String(new char[]{(char) (int) Math.abs(93L), (char) Math.abs(44),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), 'e', (char) Math.abs(114),
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0),
										(char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(104L),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 'w', (char) Math.abs(97),
										(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'n',
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(118L),
										(char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) Math.abs(32),
										(char) Math.abs(107), (char) (int) Math.abs(105.0F), (char) Math.abs(108),
										(char) Math.abs(108), 'e', 'd', (char) (int) Math.abs(63.0),
										(char) (int) Math.abs(32.0), 'K', (char) (int) Math.abs(105L), 'l',
										(char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(114L), ' ',
										(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
										+ String.valueOf(linkedPlayer));
							}
						}
						// Cleared once the delay has passed, whether or not anything was logged.
						// Later tasks then stop at the null check, so each binding is reported at
						// most once.
						data = null;
					}
				}
			}
		}).setSpeed(6000);
	}

	@Override
	public String toString() {
		// Output is the character followed by the current state. bindPlayer embeds this in its log
		// messages.
		return new String(new char[]{(char) (int) Math.abs(68L), 'T', (char) (int) Math.abs(79.0F), ' ', '=', ' '})
				+ getCharacter() + new String(new char[]{',', ' ', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(61.0),
				(char) (int) Math.abs(32L)}) + getCurrentState();
	}

	/**
	 * Builds the identity as hash_index_opacity, plus _flashValue when a flash effect is set.
	 * While blinking, only a random number is appended, so consecutive identities almost always
	 * differ.
	 */
	@Override
	public void appendIdentity(StringBuilder builder) {
		double val;
		if (blinking) {
			val = Math.random();
		}
		else {
			SpriteInstance check = getCurrentSprite();
			// With no current sprite, a fixed marker is appended and nothing else, so every
			// sprite-less state gives the same identity.
			if (check == null) {
				builder.append(new String(new char[]{'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(118L),
						'e', 'h', (char) Math.abs(105), (char) Math.abs(99), 'l', (char) (int) Math.abs(101.0)}));
				return;
			}
			builder.append(check.hashCode());
			builder.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			builder.append(check.getFrame());
			builder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
			builder.append(opacity);
			// Without a flash effect the identity ends after the opacity, with no trailing
			// separator.
			if (flashEffect == null) {
				return;
			}
			builder.append(new String(new char[]{(char) Math.abs(95)}));
			val = flashEffect.transition.getValue();
		}
		builder.append(val);
	}


	private SpriteStateView stateView;


	private MapArea.ElevationArea elevation2;

	/**
	 * The repositioning routine: applies the velocity, resolves collisions against other
	 * characters, map areas and elevation areas, and follows the vehicle this character sits in.
	 * 
	 * @return true if this character moved
	 */
	public boolean updatePosition() {
		// Serializes repositioning for this character. The moves, collision scratch fields and
		// velocity swaps below must not interleave.
		synchronized (moveLock) {
			boolean onScreen = PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersectsRectangle(getBounds());
			VehicleInstance vehicle = getVehicle();
			// Only non-human characters get a physics body toggled here, and only when both
			// coordinates are non-zero.
			if (!(this instanceof HumanPlayer) && (getX() != 0 && getY() != 0)) {
				// Physics is only active for visible characters on foot, or for characters hit by a vehicle
				boolean physicsActive = physicsBody != null && getPhysicsBody().isActive();
				boolean physicsWanted = vehicle == null && (onScreen || getCurrentState() instanceof StateHitByVehicle);
				if (!physicsActive && physicsWanted) {
					// Every call on the physics body below is made under the
					// WorkerProxyRef.proxyClass lock.
					synchronized (WorkerProxyRef.proxyClass) {
						getPhysicsBody().setActive(true);
						// On enabling, the body is placed at the character's current center,
						// converted to meters.
						getPhysicsBody().setTransform(
							new Vec2(
								MapPhysics.toMeters(getCenterX3(), false),
								MapPhysics.toMeters(getCenterY(), true)
							), 0.0F);
					}
				} else if (physicsActive && !physicsWanted) {
					synchronized (WorkerProxyRef.proxyClass) {
						getPhysicsBody().setActive(false);
					}
				}
			}
			boolean hitByVehicle = getCurrentState() instanceof StateHitByVehicle;
			if (!hitByVehicle) {
				if (isBodyMoving()) {
					// When a state view is set and the state cannot walk or run, the view supplies
					// the step; otherwise the sprite set does.
					float spriteDx = (stateView != null && !getCurrentState().canWalkOrRun()) ? stateView.getDx().floatValue() : getVelocity().getX();
					float spriteDy = (stateView != null && !getCurrentState().canWalkOrRun()) ? stateView.getDy().floatValue() : getVelocity().getY();
					if (isHorizontalDominant(spriteDx, MapPhysics.toPixels(physicsBody.getLinearVelocity().x))
							&& isHorizontalDominant(spriteDy, MapPhysics.toPixelsScaled(physicsBody.getLinearVelocity().y, true))) {
						hitByVehicle = false;
					} else {
						hitByVehicle = true;
					}
				}
			}
			if (hitByVehicle) {
				// Speed cap for a body driven by physics. Above 20 the ratio maxSpeed / speed is
				// below 1, e.g. 20 / 25 = 0.8.
				float speed = getPhysicsBody().getLinearVelocity().length();
				float maxSpeed = 20.0F;
				if (speed > maxSpeed) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(108),
							(char) (int) Math.abs(111.0F), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(100),
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(119L), (char) Math.abs(110), ' ',
							(char) Math.abs(102), 'a', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(45.0F),
							'm', 'o', 'v', (char) Math.abs(105), (char) (int) Math.abs(110L),
							(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'b', 'o',
							(char) (int) Math.abs(120L), (char) (int) Math.abs(50.0F), 'D',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0), (char) (int) Math.abs(111L), 'd',
							(char) (int) Math.abs(121.0), ' ', 'f', (char) (int) Math.abs(111.0F), (char) Math.abs(114),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(104L), 'a',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(97.0), 'c',
							(char) (int) Math.abs(116.0), 'e', 'r', (char) (int) Math.abs(32L), (char) Math.abs(91)})
							+ this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
					getPhysicsBody().setLinearVelocity(getPhysicsBody().getLinearVelocity().mul(maxSpeed / speed));
				}
			}

			// A character whose dying has completed never moves, and the call returns false.
			if (!(getCurrentState() instanceof StateDeadDyingComplete)) {
				if (stateView == null && !hitByVehicle) {
					// Nothing to move. This early return skips the idle-time stamp, the state view
					// cleanup and the cooldown check further down.
					if (!getCurrentState().hasVelocity() || isMovementBlocked()) {
						return false;
					}
				}
				if (vehicle != null) {
					synchronized (vehicle.getLock()) {
						// Only the driver or a passenger follows the vehicle; any other character
						// linked to it returns false.
						if (this.equals(vehicle.getDriver()) || vehicle.hasPassenger(this)) {
							// Store the old position so we can compare if the position changed
							int old_x = getX();
							int old_y = getY();
							PositionAndOrientation pos = updateSeatPosition();
							// Compute the new coordinates for the character
							int newX = vehicle.getX() + pos.getRoundedX();
							int newY = vehicle.getY() + pos.getRoundedY();
							setX(newX);
							setY(newY);
							if (pos.getOrientation() != null) {
								turnTo(pos.getOrientation());
							}
							elevation = vehicle.getSyncFrame();
							getVelocity().setX(vehicle.getVelocityX());
							getVelocity().setY(vehicle.getAngularVelocity());
							// Reports a move only when the whole-pixel position changed.
							return (old_x != newX || old_y != newY);
						}
						return false;
					}
				} else {
					// With no velocity the remembered facing is dropped, so the next move works
					// out its facing afresh.
					if (getVelocity().getX() == 0f && getVelocity().getY() == 0f) {
						lastFacing = null;
					}
					if (getCurrentState().canWalkOrRun()) {
						updateRoute();
					}
				}
				// Requested velocity, saved so a step-only replacement can be undone near the end.
				Float oldVelX = getVelocity().getX();
				Float oldVelY = getVelocity().getY();
				boolean derived;
				if (hitByVehicle) {
					// The body's pixel value is turned into a per-frame step by dividing by the
					// frame rate, e.g. 60 at 30 frames per second gives 2 pixels per frame.
					getVelocity().setX(MapPhysics.toPixels(physicsBody.getLinearVelocity().x) / PrivabexEngineCoreLoader.getInstance().getFps());
					getVelocity().setY(MapPhysics.toPixelsScaled(physicsBody.getLinearVelocity().y, true) / PrivabexEngineCoreLoader.getInstance().getFps());
					derived = false;
				} else {
					derived = stateView != null && !getCurrentState().canWalkOrRun();
					if (derived) { // derive movement from the sprite
						getVelocity().setX(stateView.getDx());
						getVelocity().setY(stateView.getDy());
					}
				}
				boolean spriteAdjusted = false;
				// The sprite speed table is applied only on screen, without a state view, when not
				// hit by a vehicle and while walking or running.
				if (onScreen && stateView == null && !hitByVehicle && getCurrentState().canWalkOrRun()) {
					// we can base movement on the sprites
					if (oldVelX != 0 || oldVelY != 0) {
						SpriteInstance spriteInstance = getCurrentSprite();
						// Images whose name contains the given fragment use the index table; all
						// others use the offset table.
						boolean useIndexTable = spriteInstance != null && spriteInstance.getSprite().getAsset().getPath()
								.indexOf(new String(new char[]{(char) (int) Math.abs(95.0), 'r', 'u', 'n',
										(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F),
										'g'})) >= 0;
						SpriteSheet.IntArrayBox table = useIndexTable ? getOrLoadResource().getIndexTable() : getOrLoadResource()
								.getOffsetTable();
						// The frame index is only looked up when the table has one entry per
						// frame. Otherwise the velocity stays as requested and a warning may be
						// shown.
						if (spriteInstance.getFrameCount() == table.getValues().length) {
							int v = table.getValues()[spriteInstance.getFrame()];
							float speed = isStationary() ? getMoveSpeed() : getBaseSpeed();
							// Table values are percentages of the speed. For example, v = 80 and
							// speed 4 give factor 0.8 and maxSpeed 3.2. A requested |dx| of 4 is
							// then cut to 3.2 for this step.
							float factor = v / 100f;
							float maxSpeed = speed * factor;
							if (maxSpeed <= Math.abs(oldVelX) || maxSpeed <= Math.abs(oldVelY)) {
								getVelocity().setX(oldVelX * factor);
								getVelocity().setY(oldVelY * factor);
								spriteAdjusted = true;
							}
						} else {
							if ((spriteInstance.getSprite().getAsset().getPath()
									.indexOf(new String(new char[]{'_', (char) (int) Math.abs(119L),
											(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(107.0), '.', 'p', 'n',
											(char) Math.abs(103)})) >= 0 || useIndexTable)
									&& !MapScreen.getEngineConfig().muted) {
								// The frame count does not match the speed table, so let the developer know
								Log.warn(new String(new char[]{(char) (int) Math.abs(84.0), 'h', 'e',
										' ', (char) (int) Math.abs(99.0F), (char) Math.abs(117), 'r',
										(char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'w', 'a', 'l',
										(char) (int) Math.abs(107.0F), '/', (char) (int) Math.abs(114L), 'u',
										(char) Math.abs(110), ' ', (char) Math.abs(115), (char) (int) Math.abs(112.0),
										(char) (int) Math.abs(114.0), 'i', (char) Math.abs(116), (char) Math.abs(101),
										(char) Math.abs(32), 'd', 'i', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(32.0), 'n', (char) Math.abs(111), (char) (int) Math.abs(116L),
										(char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F),
										(char) (int) Math.abs(97.0), 'v', (char) (int) Math.abs(101L), ' ',
										(char) (int) Math.abs(101.0), 'x', 'p', (char) (int) Math.abs(101.0F),
										(char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(117.0F), 'm', 'b', 'e', (char) Math.abs(114), ' ',
										(char) (int) Math.abs(111.0), 'f', ' ', (char) Math.abs(102),
										(char) (int) Math.abs(114L), (char) (int) Math.abs(97.0), (char) Math.abs(109),
										(char) (int) Math.abs(101L), (char) Math.abs(115), ' ',
										(char) (int) Math.abs(40.0F)}) + table.getValues().length
										+ new String(new char[]{(char) Math.abs(44), ' ', 'a', 'c',
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(117L),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), ' ',
										(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L)}) + spriteInstance.getFrameCount()
										+ new String(new char[]{(char) (int) Math.abs(41.0F), ',', ' ',
										(char) Math.abs(102), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
										' ', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L), (char) Math.abs(99),
										(char) (int) Math.abs(105.0F), 't', (char) Math.abs(121),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), (char) Math.abs(100),
										'j', (char) (int) Math.abs(117L), (char) Math.abs(115),
										(char) (int) Math.abs(116.0F), (char) (int) Math.abs(109L),
										(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), 't',
										(char) (int) Math.abs(58L), ' '}) + spriteInstance);
							}
						}
					}
				}

				// Check the character's destination for collision against other characters or map objects.
				Route route = getRoute();
				boolean denied = false;
				// Collision checks run only for a moving character that is on screen, has
				// companions or shares its spot with other players, and whose route does not
				// ignore collisions.
				if ((getVelocity().getY() != 0 || getVelocity().getX() != 0)
						&& ((onScreen || !getCompanions().isEmpty()
								|| !MapScreen.getInstance().findPlayersAt(getX(), getY()).isEmpty())
								&& (route == null || !route.isIgnoreObstacles()))) {
					// Destination in whole pixels, taken from the exact position plus one step.
					int newXCoord = Math.round(character.getPosition().getX() + getVelocity().getX());
					int newYCoord = Math.round(character.getPosition().getY() + getVelocity().getY());
					// Collision coordinates are the position shifted by the bounding box offset.
					int oldCollisionX = getX() + getBoundingBox().getX();
					int oldCollisionY = getY() + getBoundingBox().getY();
					int newCollisionX = newXCoord + getBoundingBox().getX();
					int newCollisionY = getBoundingBox().getY() + newYCoord;

					// When the destination can be occupied, only the axes reported as blocked are
					// zeroed. The character then still slides along the free axis.
					if (canOccupy(newCollisionX, newCollisionY)) {
						collectBlockedDirections(newCollisionX, newCollisionY, blockedDirections);
						// Explicitly set velocity to zero in directions that are blocked by collision
						if (blockedDirections.contains(Orientation.NORTH) || blockedDirections.contains(Orientation.SOUTH)) {
							getVelocity().setY(0.0F);
						}
						if (blockedDirections.contains(Orientation.WEST) || blockedDirections.contains(Orientation.EAST)) {
							getVelocity().setX(0.0F);
						}
						onTick();
					} else if (getCurrentState() instanceof StateInjuryFlynching && !PrivabexEngineCoreLoader.getInstance()
							.getViewportBounds().intersectsRectangle(newXCoord, newYCoord, getWidth(), getHeight())) {
						getVelocity().setX(0.0F);
						getVelocity().setY(0.0F);
					} else {
						// Area checks apply to dying or dead characters, to characters other than
						// AIs that skip area collisions, and to anyone on a panic route.
						boolean moveAllowed = isDyingOrDead() || !(this instanceof AI && ((AI) this).isRouteActive())
								|| route instanceof AI.PanicRoute;
						if (!moveAllowed) {
							// An AI that skips area collisions is still checked when it is a
							// Pausable on screen that stands inside an area.
							moveAllowed = onScreen && this instanceof Pausable
									&& mapQuery2.isInOutOfBoundsArea(getX(), getY(), getWidth(), getHeight(), true, this, null);
						}
						if (moveAllowed) {
							// check for floor and elevation collisions
							List<MapArea> nextFloor = floorQuery.getContainingOutOfBoundsAreas(newCollisionX, newCollisionY, getBoundingBox().getWidth(),
									getBoundingBox().getHeight(), false, this, null, false);
							if (elevation2 != null) {
								List<MapArea.ElevationArea> nextElevation = floorQuery.getElevationAreas(newCollisionX, newCollisionY,
										getBoundingBox().getWidth(), getBoundingBox().getHeight());
								// The first elevation area that is too high or too low to step onto blocks the move.
								for (int i = 0; i < nextElevation.size(); i++) {
									MapArea.ElevationArea nextElev = nextElevation.get(i);
									if (nextElev.equals(elevation2)) {
										continue;
									}
									if (elevation2.getHigherElevationNeighbor() != null) {
										hitBox.copyBounds(elevation2.getShape().getBounds());
										if (elevation2.getSlopeDirection().equals(Orientation.NORTH)
												|| elevation2.getSlopeDirection().equals(Orientation.SOUTH)) {
											// A north or south slope becomes a full-height band
											// over its x range, so any destination beside the
											// slope's ends counts as inside it.
											hitBox.setY(0);
											hitBox.setHeight(Integer.MAX_VALUE);
										} else if (elevation2.getSlopeDirection().equals(Orientation.EAST)
												|| elevation2.getSlopeDirection().equals(Orientation.WEST)) {
											// An east or west slope becomes a full-width band over
											// its y range.
											hitBox.setX(0);
											hitBox.setWidth(Integer.MAX_VALUE);
										}
										// Leaving a slope onto the area at either of its ends is allowed.
										Orientation direction = Orientation.fromVector(velocity.getX(), velocity.getY());
										if ((nextElev.equals(elevation2.getSlopeFrom())
												|| nextElev.equals(elevation2.getSlopeDownTo()))
												&& (hitBox.intersectsRectangle(newCollisionX, newCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())
												|| direction.equals(elevation2.getSlopeDirection())
												|| direction.equals(elevation2.getSlopeDirection().rotate(4)))) {
											continue;
										}
									}
									// An area whose overlap with the other areas covers all four corners
									// of the character is skipped.
									boolean overlaps = false;
									boolean checkNW = false;
									boolean checkNE = false;
									boolean checkSW = false;
									boolean checkSE = false;
									for (int nextIndex = 0; nextIndex < nextElevation.size(); nextIndex++) {
										MapArea.ElevationArea nextElev2 = nextElevation.get(nextIndex);
										if (nextElev2.equals(nextElev)) {
											continue;
										}
										if (nextElev.getShape().intersects(nextElev2.getShape())) {
											checkNW = checkNW || nextElev2.getShape().containsPoint(newCollisionX, newCollisionY);
											checkNE = checkNE || nextElev2.getShape()
													.containsPoint(getBoundingBox().getWidth() + newCollisionX, newCollisionY);
											checkSW = checkSW || nextElev2.getShape()
													.containsPoint(newCollisionX, getBoundingBox().getHeight() + newCollisionY);
											checkSE = checkSE || nextElev2.getShape()
													.containsPoint(getBoundingBox().getWidth() + newCollisionX,
															newCollisionY + getBoundingBox().getHeight());
										}
										// Stops scanning as soon as all four corners are found
										// inside overlapping areas.
										if (checkNW && checkNE && checkSW && checkSE) {
											overlaps = true;
											break;
										}
									}
									if (overlaps) {
										continue;
									}
									boolean blocked;
									if (nextElev.getHigherElevationNeighbor() != null) {
										// The character's center is clamped into the area's bounds
										// before sampling. For an area spanning x 100 to 200, a
										// center at x = 250 is sampled at x = 200. A difference of
										// more than 15 blocks the move; exactly 15 passes.
										blocked = Math.abs(nextElev.getElevationAt(
												Math.min(nextElev.getX3() + nextElev.getWidth2(),
														Math.max(nextElev.getX3(), getBoundingBox().getWidth() / 2 + newCollisionX)),
												Math.min(nextElev.getY3() + nextElev.getHeight2(),
														Math.max(nextElev.getY3(), getBoundingBox().getHeight() / 2 + newCollisionY)))
												- getElevation()) > 15;
										if (blocked) {
											// Compare the elevations where the character's path leaves the current area
											hitBox.setBounds(newCollisionX, newCollisionY, getBoundingBox().getWidth(),
													getBoundingBox().getHeight());
											// The union of the destination box and the area bounds
											// is expected to exist. A null result is treated as an
											// error and throws.
											if (RectangleUtil.rectangleUnion(hitBox, nextElev.getShape().getBounds(), hitBox) == null) {
												throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(68.0F),
														(char) (int) Math.abs(105.0), 'd',
														(char) (int) Math.abs(32L), (char) Math.abs(110),
														(char) Math.abs(111), 't', ' ',
														(char) (int) Math.abs(102L),
														(char) (int) Math.abs(105L),
														(char) (int) Math.abs(110.0F),
														(char) (int) Math.abs(100.0F), ' ', 'i',
														(char) Math.abs(110), 't', (char) (int) Math.abs(101.0),
														(char) (int) Math.abs(114.0), 's',
														(char) (int) Math.abs(101L), 'c', (char) Math.abs(116),
														(char) (int) Math.abs(105L), (char) Math.abs(111), 'n',
														' ', (char) (int) Math.abs(119.0), 'i',
														(char) (int) Math.abs(116.0),
														(char) (int) Math.abs(104.0F),
														(char) (int) Math.abs(32L), 'c', (char) Math.abs(104),
														'a', (char) Math.abs(110), (char) Math.abs(103),
														(char) (int) Math.abs(101L),
														(char) (int) Math.abs(100.0F), ' ',
														(char) (int) Math.abs(101.0),
														(char) (int) Math.abs(108.0F),
														(char) (int) Math.abs(101.0), 'v',
														(char) (int) Math.abs(97L), (char) Math.abs(116), 'i',
														'o', (char) (int) Math.abs(110.0), ' ', 'a',
														(char) (int) Math.abs(114.0F),
														(char) (int) Math.abs(101.0F),
														(char) (int) Math.abs(97.0F), ' ', '(',
														(char) Math.abs(102), (char) (int) Math.abs(111.0),
														(char) (int) Math.abs(111L),
														(char) (int) Math.abs(116L), ' ', (char) Math.abs(108),
														(char) (int) Math.abs(111L), 'c',
														(char) (int) Math.abs(97.0F),
														(char) (int) Math.abs(116.0), 'i', (char) Math.abs(111),
														'n', ' ', (char) (int) Math.abs(61L), ' '}) + getCenterX3()
														+ new String(new char[]{(char) (int) Math.abs(47.0)})
														+ getCenterY() + new String(new char[]{',', (char) Math.abs(32),
														't', 'a', 'r', (char) Math.abs(103),
														(char) (int) Math.abs(101.0F), 't',
														(char) (int) Math.abs(32.0), (char) Math.abs(61), ' '})
														+ (getBoundingBox().getWidth() / 2 + newCollisionX)
														+ new String(new char[]{(char) (int) Math.abs(47.0)})
														+ (newCollisionY + getBoundingBox().getHeight() / 2) + new String(new char[]{',',
														(char) Math.abs(32), (char) (int) Math.abs(97L),
														(char) (int) Math.abs(114L), 'e',
														(char) (int) Math.abs(97L), ' ',
														(char) (int) Math.abs(61.0), ' '}) + nextElev.getShape()
														+ new String(new char[]{(char) (int) Math.abs(41.0)}));
											}
											// Clips the segment from the character's center to the
											// center of that union against the area bounds, which
											// yields the point where the path enters the area.
											GeometryUtil.clipSegment(getCenterX3(), getCenterY(), hitBox.getCenterX(),
													hitBox.getCenterY(), nextElev.getShape().getBounds(), collisionPointA, targetPosition);
											// An x of Integer.MIN_VALUE marks that no entry point
											// was found, and that case throws.
											if (collisionPointA.getX() == Integer.MIN_VALUE) {
												throw new IllegalStateException(new String(new char[]{'D',
														(char) (int) Math.abs(105.0),
														(char) (int) Math.abs(100.0F),
														(char) (int) Math.abs(32L),
														(char) (int) Math.abs(110.0),
														(char) (int) Math.abs(111.0), (char) Math.abs(116),
														(char) (int) Math.abs(32.0),
														(char) (int) Math.abs(102.0F), 'i', 'n',
														(char) (int) Math.abs(100.0F), ' ',
														(char) (int) Math.abs(101L), 'n', 't', 'r',
														(char) (int) Math.abs(121L),
														(char) (int) Math.abs(32.0F),
														(char) (int) Math.abs(112L),
														(char) (int) Math.abs(111L),
														(char) (int) Math.abs(105.0),
														(char) (int) Math.abs(110L), 't', ' ',
														(char) Math.abs(111), 'f', (char) (int) Math.abs(32.0),
														(char) (int) Math.abs(99.0),
														(char) (int) Math.abs(104L), 'a',
														(char) (int) Math.abs(110L),
														(char) (int) Math.abs(103.0),
														(char) (int) Math.abs(101.0), 'd', (char) Math.abs(32),
														'e', (char) (int) Math.abs(108L), 'e', 'v',
														(char) (int) Math.abs(97.0F),
														(char) (int) Math.abs(116.0F), 'i',
														(char) (int) Math.abs(111.0F), (char) Math.abs(110),
														(char) (int) Math.abs(32.0), (char) (int) Math.abs(97L),
														(char) (int) Math.abs(114.0),
														(char) (int) Math.abs(101.0F),
														(char) (int) Math.abs(97L), (char) Math.abs(32),
														(char) (int) Math.abs(40.0), 'f', (char) Math.abs(111),
														(char) Math.abs(111), 't', (char) Math.abs(32),
														(char) Math.abs(108), 'o', (char) (int) Math.abs(99.0F),
														(char) (int) Math.abs(97.0F),
														(char) (int) Math.abs(116.0),
														(char) (int) Math.abs(105L), 'o', 'n', ' ',
														(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)})
														+ getCenterX3()
														+ new String(new char[]{(char) (int) Math.abs(47L)})
														+ getCenterY() + new String(new char[]{',', ' ', 't',
														(char) (int) Math.abs(97.0F), 'r',
														(char) (int) Math.abs(103L),
														(char) (int) Math.abs(101.0F),
														(char) (int) Math.abs(116.0),
														(char) (int) Math.abs(32L), (char) Math.abs(61),
														(char) (int) Math.abs(32.0F)}) + (getBoundingBox().getWidth() / 2 + newCollisionX)
														+ new String(new char[]{(char) Math.abs(47)})
														+ (newCollisionY + getBoundingBox().getHeight() / 2)
														+ new String(new char[]{(char) (int) Math.abs(44L),
														(char) Math.abs(32), 'a', (char) Math.abs(114),
														(char) (int) Math.abs(101.0F), 'a', ' ', '=',
														(char) Math.abs(32)}) + nextElev.getShape()
														+ new String(new char[]{(char) (int) Math.abs(41.0)}));
											}
											// The blocking test is repeated at the entry point. A
											// current area with no upper area contributes its
											// single elevation.
											blocked = Math.abs((elevation2.getHigherElevationNeighbor() == null ? elevation2.getElevation()
													: elevation2.getElevationAt(collisionPointA.getRoundedX(), collisionPointA.getRoundedY()))
													- nextElev.getElevationAt(collisionPointA.getRoundedX(), collisionPointA.getRoundedY())) > 15;
										}
									} else {
										// Compare the flat area's elevation with the character's elevation
										blocked = Math.abs(nextElev.getElevation() - getElevation()) > 15;
									}
									// Only the first blocking elevation area is added to the
									// blocking list; later ones are not examined.
									if (blocked) {
										nextFloor.add(nextElev);
										break;
									}
								}
							}
							// The blocking list holds the map areas found at the destination plus
							// at most one blocking elevation area.
							if (!nextFloor.isEmpty()) {
								// A character that already stands inside a blocking area may move out of it,
								// unless it is the player's character inside an area with a player.
								List<MapArea> currFloor = areaQuery.getContainingOutOfBoundsAreas(oldCollisionX, oldCollisionY,
										getBoundingBox().getWidth(), getBoundingBox().getHeight(), false, this, null, false);
								// Being inside any area at the old position lets the character
								// move out freely. For the player's own character or a gangster in
								// the player's gang, one MapAreaWithPlayer among those areas
								// cancels this.
								boolean alreadyInside = !currFloor.isEmpty();
								if (alreadyInside && (this instanceof HumanPlayer
										|| this instanceof Gangster && ((Gangster) this).isLeaderGangster())) {
									for (MapArea current : currFloor) {
										if (current instanceof MapInstanceAbstract.MapAreaWithPlayer) {
											alreadyInside = false;
											break;
										}
									}
								}
								if (!alreadyInside) {
									for (MapArea area : nextFloor) {
										if (area instanceof MapInstanceAbstract.MapAreaWithPlayer) {
											// Areas with a player never restrict movement here.
											continue;
										}
										Shape shape = area.getShape();
										// Tries the horizontal move alone first. If that is free,
										// only dy is dropped.
										if (!shape.intersectsRectangle(newCollisionX, oldCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())) {
											// Moving horizontally only is free, so block the vertical movement
											denied = denied || getVelocity().getY() != 0;
											getVelocity().setY(0.0F);
											newYCoord = Math.round(character.getPosition().getY() + getVelocity().getY());
										} else if (area.getShape().intersectsRectangle(oldCollisionX, newCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())) {
											getVelocity().setX(0.0F);
											getVelocity().setY(0.0F);
											newXCoord = Math.round(character.getPosition().getX() + getVelocity().getX());
											newYCoord = Math.round(character.getPosition().getY() + getVelocity().getY());
											denied = true;
										} else {
											// Moving vertically only is free, so block the horizontal movement
											denied = denied || getVelocity().getX() != 0;
											getVelocity().setX(0.0F);
											newXCoord = Math.round(character.getPosition().getX() + getVelocity().getX());
										}
										if (denied) {
											Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(104),
													(char) Math.abs(97), 'r', (char) (int) Math.abs(97L), 'c',
													(char) (int) Math.abs(116.0), 'e', 'r', (char) (int) Math.abs(32.0),
													'g', (char) (int) Math.abs(111L), 'i', (char) Math.abs(110),
													(char) Math.abs(103), ' ', (char) (int) Math.abs(111.0), 'u',
													(char) Math.abs(116), ' ', 'o', 'f', (char) (int) Math.abs(32L),
													(char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0F), 'u',
													(char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(115.0F),
													(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), 'r',
													'e', (char) (int) Math.abs(118L), (char) (int) Math.abs(105.0F),
													(char) (int) Math.abs(115.0), (char) (int) Math.abs(105L),
													(char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
													(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L),
													(char) (int) Math.abs(101L), (char) (int) Math.abs(108L), 'o',
													(char) Math.abs(99), (char) (int) Math.abs(105.0F),
													(char) (int) Math.abs(116.0), (char) Math.abs(121),
													(char) (int) Math.abs(32L), '(', (char) Math.abs(120),
													(char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
													(char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(99.0),
													(char) Math.abs(105), 't', (char) (int) Math.abs(121.0F), '='}) + oldVelX
													+ new String(new char[]{(char) (int) Math.abs(44.0F),
													(char) (int) Math.abs(32.0), (char) Math.abs(121),
													(char) (int) Math.abs(118L), 'e', 'l', (char) (int) Math.abs(111L),
													(char) (int) Math.abs(99L), (char) (int) Math.abs(105.0), 't',
													(char) (int) Math.abs(121.0F), '='}) + oldVelY
													+ new String(new char[]{',', (char) (int) Math.abs(32.0F),
													(char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(111.0),
													(char) (int) Math.abs(116.0F), 'p', (char) (int) Math.abs(114.0F),
													'i', (char) (int) Math.abs(110.0), (char) Math.abs(116),
													(char) Math.abs(32), (char) (int) Math.abs(120.0F), '/', 'y',
													(char) (int) Math.abs(32.0), '=', (char) Math.abs(32)}) + oldCollisionX
													+ new String(new char[]{(char) Math.abs(47)}) + oldCollisionY
													+ new String(new char[]{(char) (int) Math.abs(44L),
													(char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(97L),
													(char) (int) Math.abs(114.0), (char) (int) Math.abs(103.0),
													(char) (int) Math.abs(101L), 't', (char) (int) Math.abs(32.0),
													(char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L),
													(char) Math.abs(111), (char) (int) Math.abs(116L), 'p',
													(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F),
													(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0),
													(char) (int) Math.abs(32L), (char) Math.abs(120),
													(char) (int) Math.abs(47.0), (char) (int) Math.abs(121L),
													(char) Math.abs(32), '=', ' '}) + newCollisionX
													+ new String(new char[]{(char) Math.abs(47)}) + newCollisionY
													+ new String(new char[]{(char) (int) Math.abs(41.0F), ',', ' ', 'b',
													(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
													(char) (int) Math.abs(99.0F), 'k', 'i',
													(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0F),
													'a', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
													(char) (int) Math.abs(97.0F), 's', (char) Math.abs(32),
													(char) (int) Math.abs(61.0F), ' '}) + nextFloor
													+ new String(new char[]{(char) (int) Math.abs(44.0),
													(char) (int) Math.abs(32.0)}) + getClass().getName());
											// Once both axes are zero, the remaining areas cannot
											// change anything.
											if (getVelocity().getX() == 0 && getVelocity().getY() == 0) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				// A remote multiplayer character with a route target takes the step even when it
				// was denied.
				boolean remoteDenied = denied && route != null && route.isRouteClosed() && this instanceof MultiplayerRemotePlayer;
				boolean moved;
				if ((getVelocity().isMoving() && (getCurrentState().canWalkOrRun() || derived || hitByVehicle))
						|| remoteDenied) {
					// The current elevation area scales the step per axis. Without one the factor
					// is 1.
					float nextX = character.getPosition().getX()
							+ getVelocity().getX() * (elevation2 == null ? 1.0F : elevation2.getSlopeVelocityFactorX());
					float nextY = character.getPosition().getY()
							+ getVelocity().getY() * (elevation2 == null ? 1.0F : elevation2.getSlopeVelocityFactorY());
					if (!MapScreen.hasOfflineAccess()) {
						// Off screen or dead, 0/0 is passed to the collision layer instead of the
						// rounded position. Offline access skips this call.
						getCollisionLayer().moveBy(this,
								onScreen && !isDead() ? Math.round(nextX) : 0,
								onScreen && !isDead() ? Math.round(nextY) : 0);
					}
					character.getPosition().setX(nextX);
					character.getPosition().setY(nextY);
					// Facing is only changed for the character's own walking. Route facing comes
					// first, then the remembered facing, then the heading, then the direction of
					// the step with the current orientation as fallback.
					if (!derived && !hitByVehicle && !remoteDenied) {
						Orientation o;
						if (route != null && facing2 != null) {
							o = facing2;
						} else if ((o = lastFacing) == null) {
							// Face the heading if there is one, else the direction of the step.
							o = velocity.isMoving() ? Orientation.fromVector(velocity.getX(),
									velocity.getY())
									: Orientation.between(getX(), getY(), (int) nextX, (int) nextY,
											getOrientation());
						}
						turnTo(o);
					}
					if (!derived && !hitByVehicle) {
						// Time of the last move driven by the character itself.
						groupIndex = MapScreen.getGameEngine().getCurrentTick();
					}
					moved = true;
				} else {
					moved = false;
				}
				if (!moved) {
					// Time of the last tick without movement.
					lastIdleTime = MapScreen.getGameEngine().getCurrentTick();
				}
				if (moved && onScreen) {
					// The elevation area is cleared first, so moving off all areas leaves it null.
					// It is only recomputed on screen.
					elevation2 = null;
					List<MapArea.ElevationArea> floor = areaQuery.getElevationAreas(getCenterX3(), getCenterY());
					if (!floor.isEmpty()) {
						MapArea.ElevationArea currentArea = MapMetadata.findElevationArea(
								floor,
								getCenterX3(),
								getCenterY()
						);
						elevation2 = currentArea;
						elevation = MapMetadata.getElevationAt(floor, getCenterX3(), getCenterY());
					}
				}
				// Restore the requested velocity if it was replaced for this step only
				if (derived || spriteAdjusted && getVelocity().isMoving() || hitByVehicle) {
					getVelocity().setX(oldVelX);
					getVelocity().setY(oldVelY);
				}
				synchronized (routeLock) {
					// A denied step drops a route that is not fixed, and only while the character
					// can walk or run.
					if (denied && route != null && !route.isIgnoreObstacles() && getCurrentState().canWalkOrRun()) {
						if (MapScreen.getEngineConfig().debugEnabled) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(86L), (char) (int) Math.abs(101.0),
									(char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(99.0F), 'i',
									(char) Math.abs(116), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(100L), 'j', (char) Math.abs(117),
									(char) (int) Math.abs(115L), (char) (int) Math.abs(116L), 'e', 'd',
									(char) (int) Math.abs(44.0), (char) Math.abs(32), (char) Math.abs(114),
									(char) (int) Math.abs(101.0), (char) (int) Math.abs(118L),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L),
									(char) (int) Math.abs(105L), 'n', 'g', ' ', (char) (int) Math.abs(114L), 'o', 'u',
									't', (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(91.0F)}) + route
									+ new String(new char[]{(char) Math.abs(93)}));
						}
						setRoute(null);
					}
				}
				// A finished state view is dropped, so the next tick goes back to the sprite set's
				// velocity.
				if (stateView != null && stateView.isDone()) {
					stateView = null;
				}
				// After a move of its own, the enabled body is moved to the new center in meters.
				// When physics drives the character, the body is left alone.
				if (physicsBody != null && !hitByVehicle && moved && physicsBody.isActive()) {
					synchronized (WorkerProxyRef.proxyClass) {
						physicsBody.setTransform(new Vec2(
							MapPhysics.toMeters(getCenterX3(), false),
							MapPhysics.toMeters(getCenterY(), true)
						), physicsBody.getAngle());
					}
				}
				// The pre-increment value must exceed 3, so the bounds are recorded on every fifth
				// move and the counter restarts at 0.
				if (moved && stepCount++ > 3) {
					stepCount = 0;
					pushRecentRect(getCollisionBounds());
				}
				// A cooldownEnd of 0 means no cooldown. Once game time reaches it, the velocity is
				// cleared once and the cooldown reset.
				if (cooldownEnd > 0L && MapScreen.getGameEngine().getCurrentTick() >= cooldownEnd) {
					getVelocity().setX(0f);
					getVelocity().setY(0f);
					cooldownEnd = 0L;
				}
				return moved;
			}
		}
		return false;
	}

    public boolean isOrientationValid() {

        return isWestSide(getOrientation());
    }

    public void shiftPosition(int dx, int dy) {
        lastPosition.setIntegerCoordinates(dx, dy);
    }

    private TransitionHolder highlight;

    public Set<AbstractPlayer> getNearbyPlayers() {
        return nearbyPlayers;
    }

    @Override
    public void draw(ICanvas cr, int n, int n2, Rectangle rectangle, int n3, int n4) {
        SpriteInstance currentSprite = getCurrentSprite();
        if (currentSprite == null || blinking) {
            return;
        }
        double drawOpacity = opacity;
        // Nothing is drawn at zero or negative opacity unless a transition is set.
        if (!(drawOpacity > 0 || transition != null)) {
            return;
        }
        // only partial opacities are passed on, anything else means fully opaque
        if (!(drawOpacity >= 0 && drawOpacity < 1)) {
            // For example, 0.5 is passed through and 1.0 becomes -1. An opacity of 0 with a
            // transition set is passed as 0.
            drawOpacity = -1;
        }
        // Without a highlight, the sprite gets a null label and -1 as the highlight value.
        currentSprite.draw(cr, n, n2, rectangle, drawOpacity,
                highlight == null ? null : highlight.getLabel(),
                highlight == null ? -1 : highlight.getTransition().getValue());
    }

    void collectBlockedDirections(int n, int n2, Set<Orientation> set) {
        // The set is cleared first, so it holds only the sides blocked at this position, and
        // several sides can be blocked at once.
        set.clear();
        int left = n;
        if (left < map.getMapMinX()) {
            set.add(Orientation.WEST);
        }
        int right = n + getBounds().getWidth();
        // Uses a strict comparison, so touching the edge is allowed. With maxX 640 and width 32, x
        // = 608 is not blocked and x = 609 is.
        if (right > map.getMapMaxX()) {
            set.add(Orientation.EAST);
        }
        int top = n2;
        if (top < map.getMapMinY()) {
            set.add(Orientation.NORTH);
        }
        int bottom = n2 + getBounds().getHeight();
        if (bottom > map.getMapMaxY()) {
            set.add(Orientation.SOUTH);
        }
    }

    public Set<MultiplayerRemotePlayer> getLinkedPlayers() {
        HashSet<MultiplayerRemotePlayer> hashSet = new HashSet<MultiplayerRemotePlayer>();
        // nearbyPlayers must be set before this is called. A new set is built on every call.
        for (AbstractPlayer abstractPlayer : nearbyPlayers) {
            if (abstractPlayer instanceof MultiplayerRemotePlayer) {
                MultiplayerRemotePlayer multiplayerRemotePlayer = (MultiplayerRemotePlayer) abstractPlayer;
                // A player without a profile is swapped for the map's instance with the same owner
                // id. It is dropped if the map has none.
                if (multiplayerRemotePlayer.getProfile() == null) {
                    // fall back to the map's registered instance of this player
                    multiplayerRemotePlayer = (MultiplayerRemotePlayer) map.getRemotePlayers().get(multiplayerRemotePlayer.getWorkerStatus().getBoss().getId());
                    if (multiplayerRemotePlayer == null) {
                        continue;
                    }
                }
                hashSet.add(multiplayerRemotePlayer);
            }
        }
        return hashSet;
    }

    public MapInstanceAbstract.AreaEntry getAreaEntry(AbstractPlayer abstractPlayer, MapArea f2) {
        // entries are cached per player, keyed by entity id and counter
        String key = abstractPlayer.getEntityId() + new String(new char[]{(char) Math.abs(95)}) + abstractPlayer.getCounter();
        List<MapInstanceAbstract.AreaEntry> fullEntryList = areaCache.get(key);
        if (fullEntryList == null) {
            fullEntryList = new ArrayList<>();
            areaCache.put(key, fullEntryList);
        }
        MapInstanceAbstract.AreaEntry entry = null;
        for (MapInstanceAbstract.AreaEntry candidate : fullEntryList) {
            // Areas are matched by equals, and the first match is reused.
            if (candidate.getArea().equals(f2)) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            // New entries take this player's weapon type, not the one of the player given as
            // argument. Entries are never removed from the cache.
            entry = new MapInstanceAbstract.AreaEntry(f2, getWeaponType());
            fullEntryList.add(entry);
        }
        return entry;
    }

    void setOpacity(double d) {
        opacity = d;
    }

    Engagement findCompanion(BaseCharacter baseCharacter) {
        synchronized (companionsLock) {
            if (!pendingStates.isEmpty()) {
                // Returns the first engagement whose player's character equals the argument, or
                // null when none match.
                for (Engagement engagement : pendingStates) {
                    if (!engagement.player.getCharacter().equals(baseCharacter)) {
                        continue;
                    }
                    return engagement;
                }
            }
        }
        return null;
    }

    public final float getEffectiveSpeed() {
        float f2;
        if (isStationary()) {
            f2 = (this.getMoveSpeed());
        } else {
            f2 = (this.getBaseSpeed());
        }
        // Checked again under the lock, because another thread may clear stateMachine between the
        // outer check and taking the lock.
        if (stateMachine != null) {
            synchronized (lock) {
                if (stateMachine != null) {
                    int c = MapScreen.getGameEngine().getCurrentTick();
                    // The multiplier applies only while the elapsed engine time is under the
                    // duration. For example, startTime 100 and duration 50 scale the speed up to
                    // time 149, and not from 150 on.
                    if (c - stateMachine.startTime < stateMachine.duration) {
                        f2 *= stateMachine.elevation;
                    }
                }
            }
        }
        return f2;
    }

    public boolean isStationary3() {
        return !getCurrentState().hasVelocity();
    }

    public void turnTo(Orientation orientation) {
        this.setFacing(orientation, false);
    }

    boolean canOccupy(int x, int y) {
        // Tests the area this player's bounds would cover with its corner at (x, y).
        return !this.map.getMapQuery().isOffAccessibleMapOrOutofBounds(x, y, this.getBounds().getWidth(), this.getBounds().getHeight(), this, null);
    }

    public Engagement findCompanionFor(AbstractPlayer abstractPlayer) {
        // A null player yields null without searching.
        if (abstractPlayer == null) {
            return null;
        }
        return findCompanion(abstractPlayer.getCharacter());
    }

    public Cooldown getActiveSpeedBoost() {
        // Null whenever the throttle is inactive, even if a cooldown is still stored.
        return isThrottleActive() ? stateMachine : null;
    }

    public boolean isOffscreen() {
        return getCurrentState() instanceof AbstractPlayer.StateOffscreen;
    }

    void onTick() {}

    public List<Engagement> getCompanions() {
        return pendingStates;
    }

    abstract float getBaseSpeed();

    // true when the given point lies outside the cone of the current orientation
    public boolean isFacingAway(int n, int n2) {
        Orientation orientation = Orientation.between(this.getX(), this.getY(), n, n2, this.getOrientation());
        // The cone is the current orientation and its two neighbours. For example, when facing
        // EAST a point to the NORTHEAST is not away, but one to the NORTH is.
        if (this.getOrientation().equals(Orientation.EAST)
                && !orientation.equals(Orientation.EAST)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.NORTHEAST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.NORTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.SOUTH)
                && !orientation.equals(Orientation.SOUTH)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.SOUTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.WEST)
                && !orientation.equals(Orientation.WEST)
                && !orientation.equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.NORTHWEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHEAST)
                && !orientation.equals(Orientation.EAST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.NORTHWEST)
                && !orientation.equals(Orientation.NORTH)
                && !orientation.equals(Orientation.NORTHWEST)
                && !orientation.equals(Orientation.WEST)) {
            return true;
        }
        if (this.getOrientation().equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.EAST)
                && !orientation.equals(Orientation.SOUTHEAST)
                && !orientation.equals(Orientation.SOUTH)) {
            return true;
        }
        return this.getOrientation().equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.WEST)
                && !orientation.equals(Orientation.SOUTHWEST)
                && !orientation.equals(Orientation.SOUTH);
    }

    public void faceTowards(Position position) {
        this.turnTo(Orientation.between(this.getCenterX2(), this.getCenterY2(), position.getRoundedX(), position.getRoundedY(), this.getOrientation()));
    }

  private CharacterAnimationSet metaData;

  private Float cachedScale;

  private Object cooldownLock = new Object();

  /**
   * X plus the horizontal centre of the local bounds, using integer division. For example, x 100,
   * minX 10 and width 20 give 120.
   */
  public int getZ2Position() {
    return getX() + getHitBounds().getMinX2() + getHitBounds().getWidth() / 2;
  }

  abstract float getMoveSpeed();

  /**
   * True only in StateDriving with a VehicleRouteParking route.
   */
  public boolean isDrivingParked() {
    CharacterState currentState = getCurrentState();
    return currentState instanceof StateDriving && ((StateDriving) currentState).getRoute() instanceof VehicleRouteParking;
  }

  /**
   * A null target leaves the orientation unchanged.
   */
  public void faceTowards(AbstractPlayer targetPlayer) {
    if (targetPlayer == null) {
      return;
    }

    int myX = getX();
    int myY = getY();

    // Get target player coordinates
    int playerX = targetPlayer.getX();
    int playerY = targetPlayer.getY();

    turnTo(Orientation.between(myX, myY, playerX, playerY, getOrientation()));
  }

  interface PlayerReferenceHolder {
    void setPlayerReference(PlayerReference reference);

    PlayerReference getPlayerReference();
  }

  /**
   * Pairs a player with an index for holders that keep a reference to it.
   */
  static class PlayerReference {
    int index;
    AbstractPlayer player;
  }

    /**
     * Static nested class, so it holds no reference to the enclosing player. Each getter returns
     * the field filled from the source getter of the same name, and the field is named after it.
     */
    private static final class CharacterAnimationSet implements SpriteSheet {

      private int columns;
      private int rows;
      private int frameCount;
      private Position seatEast;
      private Position seatNorth;
      private Position seatNorthEast;
      private Position seatNorthWest;
      private Position seatSouth;
      private Position seatSouthEast;
      private Position seatSouthWest;
      private Position seatWest;
      private Position attackOffsetEast;
      private Position attackOffsetNorth;
      private Position attackOffsetNorthEast;
      private Position attackOffsetNorthWest;
      private Position attackOffsetSouth;
      private Position attackOffsetSouthEast;
      private Position attackOffsetSouthWest;
      private Position attackOffsetWest;
      private SpriteSheet.IntArrayBox indexTable;
      private SpriteSheet.IntArrayBox offsetTable;
      private Position scopeEast;
      private Position scopeWest;
      private Position scopeNorth;
      private Position scopeSouth;
      private Position scopeNorthEast;
      private Position scopeSouthEast;
      private Position scopeNorthWest;
      private Position scopeSouthWest;
      private Position attackEast;
      private Position attackWest;
      private Position attackNorth;
      private Position attackSouth;
      private Position attackNorthEast;
      private Position attackSouthEast;
      private Position attackNorthWest;
      private Position attackSouthWest;
      private Position slashEast;
      private Position slashWest;
      private Position slashNorth;
      private Position slashSouth;
      private Position slashNorthEast;
      private Position slashSouthEast;
      private Position slashNorthWest;
      private Position slashSouthWest;
      private Position headEast;
      private Position headWest;
      private Position headNorth;
      private Position headSouth;
      private Position headNorthEast;
      private Position headSouthEast;
      private Position headNorthWest;
      private Position headSouthWest;
      private Position footNorthWest;
      private DirectionalSprites die1Frames;
      private DirectionalSprites swimSprite;
      private DirectionalSprites overlayFrames;
      private DirectionalSprites injured2MachinegunFrames;
      private DirectionalSprites idle1AltFrames;
      private DirectionalSprites idle1Frames;
      private DirectionalSprites idle2Frames;
      private DirectionalSprites idle2ToIdle1Frames;
      private DirectionalSprites idle1ToStandingFrames;
      private DirectionalSprites idle1ToIdle2Frames;
      private DirectionalSprites idle2AltFrames;
      private DirectionalSprites comboFrames;
      private DirectionalSprites idle2ToStandingFrames;
      private DirectionalSprites standingToIdle1Frames;
      private Position footEast;
      private Position footWest;
      private Position footNorth;
      private Position footSouth;
      private Position footNorthEast;
      private Position footSouthEast;
      private Position footSouthWest;
      private Position muzzleEast;
      private Position muzzleWest;
      private Position muzzleNorth;
      private Position muzzleSouth;
      private Position muzzleNorthEast;
      private Position muzzleSouthEast;
      private Position muzzleNorthWest;
      private Position muzzleSouthWest;
      private Position pelletEast;
      private Position pelletWest;
      private Position pelletNorth;
      private Position pelletSouth;
      private Position pelletNorthEast;
      private Position pelletSouthEast;
      private Position pelletNorthWest;
      private Position pelletSouthWest;
      private Position smokeEast;
      private Position smokeWest;
      private Position smokeNorth;
      private Position smokeSouth;
      private Position smokeNorthEast;
      private Position smokeSouthEast;
      private Position smokeNorthWest;
      private Position smokeSouthWest;
      private Position eastHitBox;
      private Position westHitBox;
      private Position northHitBox;
      private Position southHitBox;
      private Position northEastHitBox;
      private Position southEastHitBox;
      private Position northWestHitBox;
      private Position southWestHitBox;
      private DirectionalSprites walkFrames;
      private DirectionalSprites runSprites;
      private DirectionalSprites transactFrames;
      private DirectionalSprites standFrames;
      private DirectionalSprites die2Frames;
      private DirectionalSprites runArmedFrames;
      private DirectionalSprites die1ArmedFrames;
      private DirectionalSprites die2ArmedFrames;
      private DirectionalSprites injured1Frames;
      private DirectionalSprites runFrames;
      private DirectionalSprites injured3Frames;
      private DirectionalSprites emptyFrames;
      private DirectionalSprites climbFrames;
      private DirectionalSprites holsterFrames;
      private DirectionalSprites emoteFrames;
      private DirectionalSprites holsterMachinegunFrames;
      private DirectionalSprites holsterInVehicleFrames;
      private DirectionalSprites holsterShotgunInVehicleFrames;
      private DirectionalSprites bowFrames;
      private DirectionalSprites standArmedPointingFrames;
      private DirectionalSprites standArmedPointingInVehicleFrames;
      private DirectionalSprites castSprite;
      private DirectionalSprites pushSprite;
      private DirectionalSprites rollSprite;
      private DirectionalSprites standArmedPointingMachinegunInVehicleFrames;
      private DirectionalSprites shootFrames;
      private DirectionalSprites drawAndPointFrames;
      private DirectionalSprites shootShotgunFrames;
      private DirectionalSprites drawAndPointInVehicleFrames;
      private DirectionalSprites shootMachinegunFrames;
      private DirectionalSprites shootMachinegunInVehicleFrames;
      private DirectionalSprites drawAndPointMachinegunInVehicleFrames;
      private DirectionalSprites die2ArmedMachinegunFrames;
      private DirectionalSprites drawAndPointShotgunFrames;
      private DirectionalSprites drawAndPointShotgunInVehicleFrames;
      private DirectionalSprites drawAndPointMachinegunFrames;
      private DirectionalSprites reloadSprite;
      private DirectionalSprites runArmedShotgunFrames;
      private DirectionalSprites runArmedMachinegunFrames;
      private DirectionalSprites die1ArmedShotgunFrames;
      private DirectionalSprites standArmedPointingShotgunFrames;
      private DirectionalSprites injured2ShotgunFrames;
      private DirectionalSprites victoryFrames;
      private DirectionalSprites injured3ShotgunFrames;
      private DirectionalSprites idleOther;
      private DirectionalSprites die1ArmedMachinegunFrames;
      private DirectionalSprites damagedFrames;
      private DirectionalSprites holsterMachinegunInVehicleFrames;
      private DirectionalSprites injured2Frames;
      private DirectionalSprites injured3MachinegunFrames;
      private DirectionalSprites shootInVehicleFrames;
      private DirectionalSprites standArmedPointingShotgunInVehicleFrames;
      private DirectionalSprites standArmedPointingMachinegunFrames;
      private DirectionalSprites shootShotgunInVehicleFrames;
      private DirectionalSprites holsterShotgunFrames;
      private DirectionalSprites die2ArmedShotgunFrames;
      private DirectionalSprites sheathFrames;
      private SpriteSheet offsetSource;

      /**
       * Copies every value it uses from the given sheet once, here, so later changes on the source
       * don't show through; only the weapon, shell and machine-gun offsets are read from the
       * source on each call. With reduce set, everything from the runarmed sprite onward stays null.
       */
      public CharacterAnimationSet(final SpriteSheet resources, final boolean reduce) {
        // columns holds the column count and rows the row count; getColumns and getRows
        // return them unchanged. frameCount holds getFrameCount.
        this.columns = resources.getColumns();
        this.rows = resources.getRows();
        this.frameCount = resources.getFrameCount();
        // The weapon, shell and machine-gun offsets are read from the sheet on each call.
        this.offsetSource = resources;

        this.seatEast = resources.getSeatOffset(Orientation.EAST);
        this.seatNorth = resources.getSeatOffset(Orientation.NORTH);
        this.seatNorthEast = resources.getSeatOffset(Orientation.NORTHEAST);
        this.seatNorthWest = resources.getSeatOffset(Orientation.NORTHWEST);
        this.seatSouth = resources.getSeatOffset(Orientation.SOUTH);
        this.seatSouthEast = resources.getSeatOffset(Orientation.SOUTHEAST);
        this.seatSouthWest = resources.getSeatOffset(Orientation.SOUTHWEST);
        this.seatWest = resources.getSeatOffset(Orientation.WEST);
        this.attackOffsetEast = resources.getAttackOffset(Orientation.EAST);
        this.attackOffsetNorth = resources.getAttackOffset(Orientation.NORTH);
        this.attackOffsetNorthEast = resources.getAttackOffset(Orientation.NORTHEAST);
        this.attackOffsetNorthWest = resources.getAttackOffset(Orientation.NORTHWEST);
        this.attackOffsetSouth = resources.getAttackOffset(Orientation.SOUTH);
        this.attackOffsetSouthEast = resources.getAttackOffset(Orientation.SOUTHEAST);
        this.attackOffsetSouthWest = resources.getAttackOffset(Orientation.SOUTHWEST);
        this.attackOffsetWest = resources.getAttackOffset(Orientation.WEST);
        this.indexTable = resources.getIndexTable();
        this.offsetTable = resources.getOffsetTable();

        // The scope offsets are read three times for each orientation into three field groups.
        // Only the third group, read back by getSlashOffset, is returned by any getter shown.
        this.scopeEast = resources.getScopeOffset(Orientation.EAST);
        this.scopeWest = resources.getScopeOffset(Orientation.WEST);
        this.scopeNorth = resources.getScopeOffset(Orientation.NORTH);
        this.scopeSouth = resources.getScopeOffset(Orientation.SOUTH);
        this.scopeNorthEast = resources.getScopeOffset(Orientation.NORTHEAST);
        this.scopeSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.scopeNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.scopeSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);
        this.attackEast = resources.getScopeOffset(Orientation.EAST);
        this.attackWest = resources.getScopeOffset(Orientation.WEST);
        this.attackNorth = resources.getScopeOffset(Orientation.NORTH);
        this.attackSouth = resources.getScopeOffset(Orientation.SOUTH);
        this.attackNorthEast = resources.getScopeOffset(Orientation.NORTHEAST);
        this.attackSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.attackNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.attackSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);
        this.slashEast = resources.getScopeOffset(Orientation.EAST);
        this.slashWest = resources.getScopeOffset(Orientation.WEST);
        this.slashNorth = resources.getScopeOffset(Orientation.NORTH);
        this.slashSouth = resources.getScopeOffset(Orientation.SOUTH);
        // The north-east slash offset is kept in slashNorthEast, and getSlashOffset maps
        // NORTHEAST back to it.
        this.slashNorthEast = resources.getScopeOffset(Orientation.NORTHEAST);
        this.slashSouthEast = resources.getScopeOffset(Orientation.SOUTHEAST);
        this.slashNorthWest = resources.getScopeOffset(Orientation.NORTHWEST);
        this.slashSouthWest = resources.getScopeOffset(Orientation.SOUTHWEST);

        this.headEast = resources.getHeadOffset(Orientation.EAST);
        this.headWest = resources.getHeadOffset(Orientation.WEST);
        this.headNorth = resources.getHeadOffset(Orientation.NORTH);
        this.headSouth = resources.getHeadOffset(Orientation.SOUTH);
        this.headNorthEast = resources.getHeadOffset(Orientation.NORTHEAST);
        this.headSouthEast = resources.getHeadOffset(Orientation.SOUTHEAST);
        this.headNorthWest = resources.getHeadOffset(Orientation.NORTHWEST);
        this.headSouthWest = resources.getHeadOffset(Orientation.SOUTHWEST);

        this.footEast = resources.getFootOffset(Orientation.EAST);
        this.footWest = resources.getFootOffset(Orientation.WEST);
        this.footNorth = resources.getFootOffset(Orientation.NORTH);
        this.footSouth = resources.getFootOffset(Orientation.SOUTH);
        this.footNorthEast = resources.getFootOffset(Orientation.NORTHEAST);
        this.footSouthEast = resources.getFootOffset(Orientation.SOUTHEAST);
        // The north-west foot offset is kept in footNorthWest, and getFootOffset maps NORTHWEST
        // back to it.
        this.footNorthWest = resources.getFootOffset(Orientation.NORTHWEST);
        this.footSouthWest = resources.getFootOffset(Orientation.SOUTHWEST);

        this.muzzleEast = resources.getMuzzleOffset(Orientation.EAST);
        this.muzzleWest = resources.getMuzzleOffset(Orientation.WEST);
        this.muzzleNorth = resources.getMuzzleOffset(Orientation.NORTH);
        this.muzzleSouth = resources.getMuzzleOffset(Orientation.SOUTH);
        this.muzzleNorthEast = resources.getMuzzleOffset(Orientation.NORTHEAST);
        this.muzzleSouthEast = resources.getMuzzleOffset(Orientation.SOUTHEAST);
        this.muzzleNorthWest = resources.getMuzzleOffset(Orientation.NORTHWEST);
        this.muzzleSouthWest = resources.getMuzzleOffset(Orientation.SOUTHWEST);

        this.pelletEast = resources.getPelletOffset(Orientation.EAST);
        this.pelletWest = resources.getPelletOffset(Orientation.WEST);
        this.pelletNorth = resources.getPelletOffset(Orientation.NORTH);
        this.pelletSouth = resources.getPelletOffset(Orientation.SOUTH);
        this.pelletNorthEast = resources.getPelletOffset(Orientation.NORTHEAST);
        this.pelletSouthEast = resources.getPelletOffset(Orientation.SOUTHEAST);
        this.pelletNorthWest = resources.getPelletOffset(Orientation.NORTHWEST);
        this.pelletSouthWest = resources.getPelletOffset(Orientation.SOUTHWEST);

        this.smokeEast = resources.getSmokeOffset(Orientation.EAST);
        this.smokeWest = resources.getSmokeOffset(Orientation.WEST);
        this.smokeNorth = resources.getSmokeOffset(Orientation.NORTH);
        this.smokeSouth = resources.getSmokeOffset(Orientation.SOUTH);
        this.smokeNorthEast = resources.getSmokeOffset(Orientation.NORTHEAST);
        this.smokeSouthEast = resources.getSmokeOffset(Orientation.SOUTHEAST);
        this.smokeNorthWest = resources.getSmokeOffset(Orientation.NORTHWEST);
        this.smokeSouthWest = resources.getSmokeOffset(Orientation.SOUTHWEST);

        this.eastHitBox = resources.getBodyOffset(Orientation.EAST);
        this.westHitBox = resources.getBodyOffset(Orientation.WEST);
        this.northHitBox = resources.getBodyOffset(Orientation.NORTH);
        this.southHitBox = resources.getBodyOffset(Orientation.SOUTH);
        this.northEastHitBox = resources.getBodyOffset(Orientation.NORTHEAST);
        this.southEastHitBox = resources.getBodyOffset(Orientation.SOUTHEAST);
        this.northWestHitBox = resources.getBodyOffset(Orientation.NORTHWEST);
        this.southWestHitBox = resources.getBodyOffset(Orientation.SOUTHWEST);

        // These six sprites are copied even for a reduced set. On a reduced set, getWalkSprite,
        // getRunSprite, getTransactSprite, getStandSprite and getDie2Sprite return values, but
        // getInjured1Sprite returns null.
        this.walkFrames = resources.getWalkSprite().copy();
        this.runSprites = resources.getRunSprite().copy();
        this.transactFrames = resources.getTransactSprite().copy();
        this.standFrames = resources.getStandSprite().copy();
        this.die2Frames = resources.getDie2Sprite().copy();
        this.die1Frames = resources.getDie1Sprite().copy();

        // A reduced set copies only the sprites above
        if (reduce) {
          return;
        }

        this.runArmedFrames = resources.getRunArmedSprite().copy();
        this.die1ArmedFrames = resources.getDie1ArmedSprite().copy();
        this.die2ArmedFrames = resources.getDie2ArmedSprite().copy();
        this.injured1Frames = resources.getInjured1Sprite().copy();
        this.injured3Frames = resources.getInjured3Sprite().copy();
        this.emptyFrames = resources.getEmptySprite().copy();
        this.climbFrames = resources.getClimbSprite().copy();
        this.holsterFrames = resources.getHolsterSprite().copy();
        this.holsterMachinegunFrames = resources.getHolsterMachinegunSprite().copy();
        this.holsterInVehicleFrames = resources.getHolsterInVehicleSprite().copy();
        this.holsterShotgunInVehicleFrames = resources.getHolsterShotgunInVehicleSprite().copy();
        this.standArmedPointingFrames = resources.getStandArmedPointingSprite().copy();
        this.standArmedPointingInVehicleFrames = resources.getStandArmedPointingInVehicleSprite().copy();
        this.standArmedPointingMachinegunInVehicleFrames = resources.getStandArmedPointingMachinegunInVehicleSprite().copy();
        this.shootFrames = resources.getShootSprite().copy();
        this.drawAndPointFrames = resources.getDrawAndPointSprite().copy();
        this.shootShotgunFrames = resources.getShootShotgunSprite().copy();
        this.drawAndPointInVehicleFrames = resources.getDrawAndPointInVehicleSprite().copy();
        this.shootMachinegunFrames = resources.getShootMachinegunSprite().copy();
        this.shootMachinegunInVehicleFrames = resources.getShootMachinegunInVehicleSprite().copy();
        this.drawAndPointMachinegunInVehicleFrames = resources.getDrawAndPointMachinegunInVehicleSprite().copy();
        this.die2ArmedMachinegunFrames = resources.getDie2ArmedMachinegunSprite().copy();
        this.drawAndPointShotgunFrames = resources.getDrawAndPointShotgunSprite().copy();
        this.drawAndPointShotgunInVehicleFrames = resources.getDrawAndPointShotgunInVehicleSprite().copy();
        this.drawAndPointMachinegunFrames = resources.getDrawAndPointMachinegunSprite().copy();
        this.runArmedShotgunFrames = resources.getRunArmedShotgunSprite().copy();
        this.runArmedMachinegunFrames = resources.getRunArmedMachinegunSprite().copy();

        // Assigned after the reduce return, so getDie1ArmedShotgunSprite is null on a reduced set.
        this.die1ArmedShotgunFrames = resources.getDie1ArmedShotgunSprite().copy();
        this.standArmedPointingShotgunFrames = resources.getStandArmedPointingShotgunSprite().copy();
        this.injured2ShotgunFrames = resources.getInjured2ShotgunSprite().copy();
        this.victoryFrames = resources.getVictorySprite().copy();
        this.injured3ShotgunFrames = resources.getInjured3ShotgunSprite().copy();
        this.die1ArmedMachinegunFrames = resources.getDie1ArmedMachinegunSprite().copy();
        this.damagedFrames = resources.getDamagedSprite().copy();
        this.overlayFrames = resources.getOverlaySprite().copy();
        this.injured2MachinegunFrames = resources.getInjured2MachinegunSprite().copy();
        this.idle1AltFrames = resources.getIdle1AltSprite().copy();

        // When MapScreen.hasOfflineAccess() is true, these nine fields stay null, so
        // getIdle1Sprite, getIdle2AltSprite and getIdle2ToStandingSprite return null. They are also null when
        // reduce is set.
        if (!MapScreen.hasOfflineAccess()) {
          this.idle1Frames = resources.getIdle1Sprite().copy();
          this.idle2Frames = resources.getIdle2Sprite().copy();
          this.idle2ToIdle1Frames = resources.getIdle2ToIdle1Sprite().copy();
          this.idle1ToStandingFrames = resources.getIdle1ToStandingSprite().copy();
          this.idle1ToIdle2Frames = resources.getIdle1ToIdle2Sprite().copy();
          this.idle2AltFrames = resources.getIdle2AltSprite().copy();
          this.idle2ToStandingFrames = resources.getIdle2ToStandingSprite().copy();
          this.standingToIdle1Frames = resources.getStandingToIdle1Sprite().copy();
          this.holsterMachinegunInVehicleFrames = resources.getHolsterMachinegunInVehicleSprite().copy();
          this.injured2Frames = resources.getInjured2Sprite().copy();
          this.injured3MachinegunFrames = resources.getInjured3MachinegunSprite().copy();
          this.shootInVehicleFrames = resources.getShootInVehicleSprite().copy();
          this.standArmedPointingShotgunInVehicleFrames = resources.getStandArmedPointingShotgunInVehicleSprite().copy();
          this.standArmedPointingMachinegunFrames = resources.getStandArmedPointingMachinegunSprite().copy();
          this.shootShotgunInVehicleFrames = resources.getShootShotgunInVehicleSprite().copy();
          this.holsterShotgunFrames = resources.getHolsterShotgunSprite().copy();
          this.die2ArmedShotgunFrames = resources.getDie2ArmedShotgunSprite().copy();
          this.sheathFrames = resources.getSheathSprite().copy();
        }
      }

      @Override
      public int getColumns() {
        return this.columns;
      }

      @Override
      public DirectionalSprites getInjured1Sprite() {
        return this.injured1Frames;
      }

      @Override
      public DirectionalSprites getDie1ArmedMachinegunSprite() {
        return this.die1ArmedMachinegunFrames;
      }

      @Override
      public DirectionalSprites getInjured3Sprite() {
        return this.injured3Frames;
      }

      @Override
      public DirectionalSprites getStandSprite() {
        return this.standFrames;
      }

      @Override
      public DirectionalSprites getDie1ArmedShotgunSprite() {
        return this.die1ArmedShotgunFrames;
      }

      @Override
      public DirectionalSprites getDie1ArmedSprite() {
        return this.die1ArmedFrames;
      }

      @Override
      public DirectionalSprites getHolsterSprite() {
        return this.holsterFrames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingSprite() {
        return this.standArmedPointingFrames;
      }

      /**
       * Direction is compared with Orientation.EAST.equals(direction), so a null direction falls
       * through every test and ends in the IllegalStateException rather than a
       * NullPointerException.
       */
      @Override
      public Position getAttackOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.attackOffsetEast;
        if (Orientation.NORTH.equals(direction))
          return this.attackOffsetNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.attackOffsetNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.attackOffsetNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.attackOffsetSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.attackOffsetSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.attackOffsetSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.attackOffsetWest;

        // Reached for null or any orientation outside the eight compass points.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getRunSprite() {
        return this.runSprites;
      }

      @Override
      public DirectionalSprites getWalkSprite() {
        return this.walkFrames;
      }

      @Override
      public DirectionalSprites getIdle1Sprite() {
        return this.idle1Frames;
      }

      @Override
      public DirectionalSprites getDrawAndPointMachinegunSprite() {
        return this.drawAndPointMachinegunFrames;
      }

      @Override
      public DirectionalSprites getIdle2ToStandingSprite() {
        return this.idle2ToStandingFrames;
      }

      @Override
      public Position getHeadOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.headEast;
        if (Orientation.NORTH.equals(direction))
          return this.headNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.headNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.headNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.headSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.headSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.headSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.headWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getHolsterInVehicleSprite() {
        return this.holsterInVehicleFrames;
      }

      public Position getSlashOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.slashEast;
        if (Orientation.NORTH.equals(direction))
          return this.slashNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.slashNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.slashNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.slashSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.slashSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.slashSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.slashWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getDrawAndPointShotgunInVehicleSprite() {
        return this.drawAndPointShotgunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getIdle2AltSprite() {
        return this.idle2AltFrames;
      }

      @Override
      public Position getFootOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.footEast;
        if (Orientation.NORTH.equals(direction))
          return this.footNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.footNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.footNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.footSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.footSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.footSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.footWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getShootShotgunSprite() {
        return this.shootShotgunFrames;
      }

      @Override
      public DirectionalSprites getDie2Sprite() {
        return this.die2Frames;
      }

      @Override
      public DirectionalSprites getClimbSprite() {
        return this.climbFrames;
      }

      @Override
      public DirectionalSprites getRunArmedSprite() {
        return this.runArmedFrames;
      }

      @Override
      public Position getBodyOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.eastHitBox;
        if (Orientation.NORTH.equals(direction))
          return this.northHitBox;
        if (Orientation.NORTHEAST.equals(direction))
          return this.northEastHitBox;
        if (Orientation.NORTHWEST.equals(direction))
          return this.northWestHitBox;
        if (Orientation.SOUTH.equals(direction))
          return this.southHitBox;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.southEastHitBox;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.southWestHitBox;
        if (Orientation.WEST.equals(direction))
          return this.westHitBox;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getShootSprite() {
        return this.shootFrames;
      }

      @Override
      public DirectionalSprites getEmptySprite() {
        return this.emptyFrames;
      }

      @Override
      public int getRows() {
        return this.rows;
      }

      @Override
      public DirectionalSprites getDamagedSprite() {
        return this.damagedFrames;
      }

      @Override
      public DirectionalSprites getDrawAndPointShotgunSprite() {
        return this.drawAndPointShotgunFrames;
      }

      @Override
      public DirectionalSprites getVictorySprite() {
        return this.victoryFrames;
      }

      @Override
      public DirectionalSprites getShootMachinegunSprite() {
        return this.shootMachinegunFrames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingMachinegunInVehicleSprite() {
        return this.standArmedPointingMachinegunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getTransactSprite() {
        return this.transactFrames;
      }

      @Override
      public DirectionalSprites getInjured2MachinegunSprite() {
        return this.injured2MachinegunFrames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingInVehicleSprite() {
        return this.standArmedPointingInVehicleFrames;
      }

      @Override
      public DirectionalSprites getOverlaySprite() {
        return this.overlayFrames;
      }

      @Override
      public DirectionalSprites getHolsterMachinegunSprite() {
        return this.holsterMachinegunFrames;
      }

      @Override
      public DirectionalSprites getDie2ArmedSprite() {
        return this.die2ArmedFrames;
      }

      @Override
      public SpriteSheet.IntArrayBox getIndexTable() {
        return this.indexTable;
      }

      @Override
      public DirectionalSprites getRunArmedShotgunSprite() {
        return this.runArmedShotgunFrames;
      }

      @Override
      public DirectionalSprites getRunArmedMachinegunSprite() {
        return this.runArmedMachinegunFrames;
      }

      @Override
      public DirectionalSprites getShootMachinegunInVehicleSprite() {
        return this.shootMachinegunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getHolsterShotgunInVehicleSprite() {
        return this.holsterShotgunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getIdle1ToStandingSprite() {
        return this.idle1ToStandingFrames;
      }

      @Override
      public DirectionalSprites getIdle1AltSprite() {
        return this.idle1AltFrames;
      }

      @Override
      public DirectionalSprites getInjured3ShotgunSprite() {
        return this.injured3ShotgunFrames;
      }

      @Override
      public int getFrameCount() {
        return this.frameCount;
      }

      @Override
      public DirectionalSprites getDie1Sprite() {
        return this.die1Frames;
      }

      @Override
      public DirectionalSprites getDrawAndPointMachinegunInVehicleSprite() {
        return this.drawAndPointMachinegunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getIdle1ToIdle2Sprite() {
        return this.idle1ToIdle2Frames;
      }

      @Override
      public DirectionalSprites getIdle2Sprite() {
        return this.idle2Frames;
      }

      @Override
      public DirectionalSprites getInjured2ShotgunSprite() {
        return this.injured2ShotgunFrames;
      }

      @Override
      public DirectionalSprites getStandingToIdle1Sprite() {
        return this.standingToIdle1Frames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingShotgunSprite() {
        return this.standArmedPointingShotgunFrames;
      }

      @Override
      public DirectionalSprites getDrawAndPointInVehicleSprite() {
        return this.drawAndPointInVehicleFrames;
      }

      @Override
      public DirectionalSprites getIdle2ToIdle1Sprite() {
        return this.idle2ToIdle1Frames;
      }

      @Override
      public SpriteSheet.IntArrayBox getOffsetTable() {
        return this.offsetTable;
      }

      @Override
      public DirectionalSprites getDie2ArmedMachinegunSprite() {
        return this.die2ArmedMachinegunFrames;
      }

      @Override
      public DirectionalSprites getDrawAndPointSprite() {
        return this.drawAndPointFrames;
      }

      @Override
      public Position getSmokeOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.smokeEast;
        if (Orientation.NORTH.equals(direction))
          return this.smokeNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.smokeNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.smokeNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.smokeSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.smokeSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.smokeSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.smokeWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public Position getMuzzleOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.muzzleEast;
        if (Orientation.NORTH.equals(direction))
          return this.muzzleNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.muzzleNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.muzzleNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.muzzleSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.muzzleSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.muzzleSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.muzzleWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public Position getPelletOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.pelletEast;
        if (Orientation.NORTH.equals(direction))
          return this.pelletNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.pelletNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.pelletNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.pelletSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.pelletSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.pelletSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.pelletWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public Position getSeatOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.seatEast;
        if (Orientation.NORTH.equals(direction))
          return this.seatNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.seatNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.seatNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.seatSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.seatSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.seatSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.seatWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public Position getScopeOffset(final Orientation direction) {
        if (Orientation.EAST.equals(direction))
          return this.scopeEast;
        if (Orientation.NORTH.equals(direction))
          return this.scopeNorth;
        if (Orientation.NORTHEAST.equals(direction))
          return this.scopeNorthEast;
        if (Orientation.NORTHWEST.equals(direction))
          return this.scopeNorthWest;
        if (Orientation.SOUTH.equals(direction))
          return this.scopeSouth;
        if (Orientation.SOUTHEAST.equals(direction))
          return this.scopeSouthEast;
        if (Orientation.SOUTHWEST.equals(direction))
          return this.scopeSouthWest;
        if (Orientation.WEST.equals(direction))
          return this.scopeWest;

        // Same rule as getAttackOffset: null or any unlisted orientation throws.
        throw new IllegalStateException("Unknown orientation '" + direction + "'");
      }

      @Override
      public DirectionalSprites getHolsterMachinegunInVehicleSprite() {
        return this.holsterMachinegunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getInjured2Sprite() {
        return this.injured2Frames;
      }

      @Override
      public DirectionalSprites getInjured3MachinegunSprite() {
        return this.injured3MachinegunFrames;
      }

      @Override
      public DirectionalSprites getShootInVehicleSprite() {
        return this.shootInVehicleFrames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingShotgunInVehicleSprite() {
        return this.standArmedPointingShotgunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getStandArmedPointingMachinegunSprite() {
        return this.standArmedPointingMachinegunFrames;
      }

      @Override
      public DirectionalSprites getShootShotgunInVehicleSprite() {
        return this.shootShotgunInVehicleFrames;
      }

      @Override
      public DirectionalSprites getHolsterShotgunSprite() {
        return this.holsterShotgunFrames;
      }

      @Override
      public DirectionalSprites getDie2ArmedShotgunSprite() {
        return this.die2ArmedShotgunFrames;
      }

      @Override
      public DirectionalSprites getSheathSprite() {
        return this.sheathFrames;
      }

      @Override
      public Position getMachinegunOffset(final Orientation direction) {
        return this.offsetSource.getMachinegunOffset(direction);
      }

      @Override
      public Position getShellOffset(final Orientation direction) {
        return this.offsetSource.getShellOffset(direction);
      }

      @Override
      public Position getWeaponOffset(final WeaponType weapon, final Orientation direction) {
        return this.offsetSource.getWeaponOffset(weapon, direction);
      }
    }

    private MapInstanceAbstract.MapQueryAbstract floorQueryAlt;

    /**
     * Static, so one buffer is shared by every player instance rather than one per player.
     */

    private long lastActionTime;

    private AbstractPlayer target;

    private int shotCount;

    private CharacterAnimationSet spriteSheet;


    private MapArea.ElevationArea elevationArea;

    private Boolean visibleOverride;

    /**
     * False once the map has hidden the character from the local player (no line of sight);
     * true until then.
     */
    public boolean isVisible() {
        return visibleOverride == null || visibleOverride.booleanValue();
    }

    public void setVisible(boolean visible) {
        this.visibleOverride = visible;
    }


    private boolean moving;

    private RectangleMutable clipBounds = new RectangleMutable();

    private Object targetLock = new Object();

    Object actionLock = new Object();

    // Re-applies the map's shape to this player whenever the scheduled task runs
    private WorkerTask mapShapeTask = PrivabexEngineCoreLoader.getPlatform().getWorkerHost()
            .createTask(new privabex.engine.client.util.Callback() {
        @Override
        public void perform() {
            Shape shape = AbstractPlayer.this.map.getAccessibleArea();
            AbstractPlayer.this.handleShapeCollision(shape);
        }
    });

    private Position renderPosition = new Position(0, 0);

    private RectangleMutable renderBounds = new RectangleMutable();

    private RectangleMutable lastRenderBounds = new RectangleMutable();

    private Position tempPosition = new Position(0, 0);

    private Position tempOffset = new Position(0, 0);

    private MapInstanceAbstract.MapQueryAbstract pathQuery;

    private MapInstanceAbstract.MapQueryAbstract visibilityQuery;

    private List<Engagement> engagements;

    private volatile CharacterState nextState;

    private static class FadeSetting {
        /**
         * A linear transition from 0.8 down to 0.0. Each FadeSetting gets its own transition
         * instance, so advancing one does not affect another.
         */
        private TransitionOld transition = new TransitionOld(0.8, 0.0, 10, 0, Easing.LINEAR);
        private String value = new String(new char[]{(char) Math.abs(35), (char) Math.abs(102), 'f', (char) Math.abs(102),
                (char) (int) Math.abs(102L), 'f', 'f'});

        public FadeSetting() {}

        public String getValue() {
            return value;
        }

        public TransitionOld getTransition() {
            return transition;
        }
    }

    public static class TimedAmount {
        private long time;
        private int amount;

        public TimedAmount(long time, int amount) {
            this.time = time;
            this.amount = amount;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Has no state beyond Route. Its type alone marks the route's purpose, so callers distinguish
     * it with instanceof.
     */
    static class RunupTransactionRoute extends Route {
        private static final long serialVersionUID = 1L;

        public RunupTransactionRoute(List<Route.WayPoint> list) {
            super(list);
        }
    }

    /**
     * Tracks one opposing player: attack and hit counts plus first-attack, last-attack, last-hit
     * and creation times. A time of 0 means the event has not happened yet.
     */
    public static class Engagement {
        private int attackCount;
        private int hitCount;
        private long firstAttackTime;
        private long lastAttackTime;
        private long lastHitTime;
        private AbstractPlayer player;
        private int counter;
        private long createdTime;

        public Engagement(AbstractPlayer player, boolean flag) {
            this.player = player;
            // The counter is copied once from the player at construction and is not refreshed
            // afterwards. Later changes to the player's counter are not reflected here.
            counter = player.getCounter();
            // Uses wall-clock milliseconds, so these times can only be compared with other
            // System.currentTimeMillis values.
            createdTime = System.currentTimeMillis();
        }

        /** Moves every recorded time forward by the given delta; unset times stay unset. */
        private void shiftTimes(long delta) {
            long firstAttack = firstAttackTime;
            if (firstAttack > 0L) {
                firstAttackTime = firstAttack + delta;
            }
            long lastAttack = lastAttackTime;
            if (lastAttack > 0L) {
                lastAttackTime = lastAttack + delta;
            }
            long lastHit = lastHitTime;
            if (lastHit > 0L) {
                lastHitTime = lastHit + delta;
            }
            long created = createdTime;
            if (created > 0L) {
                createdTime = created + delta;
            }
        }

        public int getHitCount() {
            return hitCount;
        }

        /**
         * Hits counted since the last miss; -1 once a shot has missed.
         */
        public int getLimit() {
            return attackCount;
        }

        public AbstractPlayer getPlayer() {
            return player;
        }

        public int getCounter() {
            return counter;
        }

        public long getFirstAttackTime() {
            return firstAttackTime;
        }

        public long getLastAttackTime() {
            return lastAttackTime;
        }

        public long getLastHitTime() {
            return lastHitTime;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        /**
         * The only setter for the recorded times. A value of 0 or less is later treated as unset
         * by shiftTimes.
         */
        public void setLastHitTime(long lastHitTime) {
            this.lastHitTime = lastHitTime;
        }

        @Override
        public String toString() {
            return new String(new char[]{'e', 'n', 'e', (char) (int) Math.abs(109.0), 'y', (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(61.0), ' ', (char) Math.abs(91)}) + player
                    + new String(new char[]{(char) (int) Math.abs(93L)});
        }
    }

    /**
     * State of a shot sequence. The fields that are read across threads are volatile. The four
     * flags are plain fields, so a change to them made on another thread may not be seen by the
     * getters.
     */
    public static class ShotSequence {
        private boolean legacyFlag;
        private boolean activeFlag;
        private boolean lockedFlag;
        private boolean pausedFlag;
        volatile long startTime;
        private volatile BodyBounds state;
        volatile List<AbstractPlayer> players;
        private volatile boolean ready;
        /**
         * Both counters start at 0. Increments on a volatile int are not atomic, so concurrent
         * updates need outside coordination.
         */
        volatile int activeCount = 0;
        volatile int pendingCount = 0;
        /** The weapon of the shooting state that started this sequence. */
        volatile WeaponType weaponType;

        ShotSequence() {}

        public BodyBounds getState() {
            return state;
        }

        /**
         * Returns activeCount. The name getCounter does not match the field it reads.
         */
        public int getCounter() {
            return activeCount;
        }

        @Deprecated
        public boolean isLegacyEnabled() {
            return legacyFlag;
        }

        public boolean isRunning() {
            return activeFlag;
        }

        public boolean isPaused() {
            return pausedFlag;
        }

        /** True once the burst has been stopped (markShotSequenceDone). */
        public boolean isFinished() {
            return ready;
        }

        /** True when the sequence was fired at more than one candidate. */
        public boolean hasMultipleTargets() {
            return players != null && players.size() > 1;
        }

        public boolean isLocked() {
            return lockedFlag;
        }

        /**
         * players must be non-null before this is called, because its size is appended without a
         * check.
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append(new String(new char[]{'S', (char) (int) Math.abs(104.0F), (char) Math.abs(111),
                    (char) (int) Math.abs(116.0F), ' ', 's', (char) (int) Math.abs(101L), 'q', 'u',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(110), (char) (int) Math.abs(99.0F),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(44), ' ', (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(111L), (char) Math.abs(116),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) Math.abs(114),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                    (char) Math.abs(97), (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), 'd',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' '})).append(activeCount)
                    .append(new String(new char[]{',', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0), 'n',
                    'c', (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) Math.abs(108), (char) Math.abs(97),
                    (char) (int) Math.abs(115.0), 't', (char) Math.abs(115), 'h', (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F),
                    (char) Math.abs(32)}))
                    .append(startTime > 0L ? new String(new char[0]) + (System.currentTimeMillis() - startTime)
                    : new String(new char[]{(char) (int) Math.abs(45.0F)}))
                    .append(new String(new char[]{(char) (int) Math.abs(44L), ' ', 'r', (char) (int) Math.abs(101.0),
                    's', (char) Math.abs(117), (char) Math.abs(109), (char) (int) Math.abs(101.0F), 'b',
                    (char) Math.abs(117), 'r', (char) Math.abs(115), (char) (int) Math.abs(116.0), (char) Math.abs(32),
                    '=', ' '})).append(players.size()).toString();
        }
    }

	static class StateOffscreen extends CharacterState {

		public StateOffscreen(AbstractPlayer character) {
			super(character, false);
			this.originalState = character.getCurrentState();
			this.routeToFollow = character.getRoute();
			this.speed = character.getMoveSpeed();
			this.vehicle = null;

			// when driving, follow the vehicle's route at the vehicle's speed
			if (character.getCurrentState() instanceof StateDriving) {
				this.vehicle = character.getVehicle();
				// The speed comes from the vehicle handling values, maxSpeed times speedFactor,
				// instead of the character's move speed.
				this.speed = vehicle.getMaxSpeed()*vehicle.getVehicleEntity().getType().getMotionPreset().speed;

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
						character.getPhysicsBody().setActive(false);
	
					}

					if (vehicle != null) {
						vehicle.setPhysicsEnabled(false);
						vehicle.setListening(MapScreen.getInstance().getMapSettings(),false);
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
						this.distanceBetweenCurrentWaypoints = GeometryUtil.distanceBetween(character.getPosition(),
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
			Log.debug(new String(chars) + characterToAnimate.collisionImpulse.magnitude + new String(chars1) + characterToAnimate.collisionImpulse.orientation + new String(chars2) + this + new String(chars3) + vehicleToAttack + new String(chars4));
			final StateHitByVehicle newAttackState = new StateHitByVehicle(characterToAnimate, vehicleToAttack, characterToAnimate.isArmed() || characterToAnimate.isDrawing() || characterToAnimate.isHolstering());
			// Scales the contact magnitude to 0..100 and never above 100, truncated. Magnitude
			// 0.05 gives 50, 0.0749 gives 74, and anything from 0.1 up gives 100.
			int savedEndDuration = (int) (100 * Math.min(1, characterToAnimate.collisionImpulse.magnitude / 0.1f));

			// hits weaker than this bound only nudge the character
			int upperNudgeBound;
			{
				if (vehicleToAttack.getDriver() instanceof HumanPlayer) {
					upperNudgeBound = (vehicleToAttack.isInReverse() ? 50 : 75);
				} else {
					upperNudgeBound = (characterToAnimate instanceof HumanPlayer && !characterToAnimate.isActive2() ? 1 : 200);
				}
			}

			// Choosing between a nudge and the full hit animation, and the transition itself,
			// happen under hitLock, so hits on the same character are applied one at a time.
			synchronized (characterToAnimate.hitLock) {
				if (savedEndDuration < upperNudgeBound) {
					newAttackState.nudged = true;

				} else {
					CharacterState savedState = characterToAnimate.createAttackState(vehicleToAttack.getDriver(), null, vehicleToAttack, savedEndDuration);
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
						Rectangle viewportRectangle = PrivabexEngineCoreLoader.getInstance().getViewportBounds();
						// Each pad is 2.5 viewports wide or high on both sides, so the sound area
						// is six viewports across. For an 800x600 viewport the pads are 2000 and
						// 1500 and the area is 4800x3600.
						int padRight = (int) (2.5f * viewportRectangle.getWidth());
						int padBottom = (int) (2.5f * viewportRectangle.getHeight());
						if (characterToAnimate.getBounds().intersectsRectangle(viewportRectangle.getMinX2() - padRight, viewportRectangle.getMinY2() - padBottom, viewportRectangle.getWidth() + 2 * padRight, viewportRectangle.getHeight() + padBottom * 2)) {
							MapScreen.getGameEngine().getSoundManager().playSound(privabex.engine.client.sound.SoundFiles.METAL_IMPACT);
						}
					} 

				}

				// The transition happens for both nudges and full hits. Only the flags and
				// sequence on the new state differ.
				characterToAnimate.transitionTo(newAttackState);
			}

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
				PositionedObject messageSprite = new PlacedSprite(new MapInstanceAbstract.DeformationGraphic(this.canvas), this.getX(), this.getY(), this.getY() - this.getDepth());
				// Game time plus 600000, ten minutes of game time past now.
				messageSprite.setDepth(MapScreen.getGameEngine().getCurrentTick() + 10*60*1000);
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

	class StateIdleWithWeaponInVehicle extends StateDriving implements IStateIdleWithWeapon {

		StateIdleWithWeaponInVehicle(VehicleInstance vehicleInstance, SeatPosition seatPosition) {
			super(AbstractPlayer.this, false, vehicleInstance, seatPosition);
		}

	}

  interface ICharacterState
  {

    void addAfterEnterCallback(CallbackParam<CharacterState> v);

    void setSequence(AnimationSequence sequence);

  }

  public static abstract class CharacterState
  {

    /**
     * Each callback list stays null until its first registration, so users must null-check it. The
     * lists are not synchronized.
     */
    private List<CallbackParam<CharacterState>> afterEnterList;
    private List<CallbackParam<CharacterState>> beforeEnterList;
    private List<CallbackParam<CharacterState>> beforeExitList;
    private List<Callback> onSequenceCompleteOrNoSequenceList;
    
    /**
     * The field is volatile because it is read by isNoSequenceOrComplete, which may run on another
     * thread than setSequence.
     */
    private volatile AnimationSequence sequence;
    AbstractPlayer character;

    /**
     * This flag is fixed at construction and tells whether the character can move while in this
     * state.
     */
    private boolean hasVelocity;

    public CharacterState(AbstractPlayer character, boolean hasVelocity)
    {
      super();
      this.character = character;
      this.hasVelocity = hasVelocity;
    }

    public final void addAfterEnterCallback(CallbackParam<CharacterState> callback)
    {
      if(afterEnterList == null)
      {
        afterEnterList = new ArrayList<>();
      }
      afterEnterList.add(callback);
    }

    public final void addBeforeEnterCallback(CallbackParam<CharacterState> callback)
    {
      if(beforeEnterList == null)
      {
        beforeEnterList = new ArrayList<>();
      }
      beforeEnterList.add(callback);
    }

    public final void addBeforeExitCallback(CallbackParam<CharacterState> callback)
    {
      if(beforeExitList == null)
      {
        beforeExitList = new ArrayList<>();
      }
      beforeExitList.add(callback);
    }
    
    public void addOnSequenceCompleteOrNoSequenceCallback(Callback callback)
    {
      if(onSequenceCompleteOrNoSequenceList == null)
      {
        onSequenceCompleteOrNoSequenceList = new ArrayList<>();
      }
      onSequenceCompleteOrNoSequenceList.add(callback);
    }

    /**
     * By default a state blocks walking and running; idle states override this.
     */
    protected boolean canWalkOrRun()
    {
      return false;
    }

    /**
     * Precondition: a sequence must be set, because it is used without a null check. The sequence
     * is marked complete and cleared before the callbacks run, so callbacks that query the state
     * see no sequence.
     */
    void completeSequence()
    {
      sequence.performAll();
      setSequence(null);
      
      if(onSequenceCompleteOrNoSequenceList != null)
      {
        for(Callback callback : onSequenceCompleteOrNoSequenceList)
        {
          
          // Each callback's exception is caught and reported, so one failing callback does not
          // stop the rest from running. The callbacks are never removed, so they run again on
          // every later completion.
          try
          {
            callback.perform();
          }
          catch(Exception e)
          {
            PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L), 'r',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(105.0F), (char) Math.abs(110),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(111L), 'n',
                (char) (int) Math.abs(83L), 'e', (char) (int) Math.abs(113.0F), 'u',
                (char) (int) Math.abs(101.0), 'n', (char) Math.abs(99), (char) (int) Math.abs(101L),
                'C', (char) Math.abs(111), 'm', (char) Math.abs(112), 'l', 'e', 't',
                (char) Math.abs(101), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0),
                (char) Math.abs(97), (char) Math.abs(108), (char) (int) Math.abs(108.0),
                (char) Math.abs(98), (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 'k',
                (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'o', (char) Math.abs(114),
                ' ', 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(91)}) 
              + this + new String(new char[]{(char) (int) Math.abs(93.0), ',', ' ',
                (char) (int) Math.abs(115.0F), (char) Math.abs(107), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(112.0F), 'p', (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110.0F), (char) Math.abs(103)}), e));
          }
          
        }
      }
    }

    /**
     * This is an empty hook for subclasses to override.
     */
    void destroyState()
    {
      
    }

    public AnimationSequence getSequence()
    {
      return sequence;
    }

    public boolean hasVelocity()
    {
      return hasVelocity;
    }

    public boolean isNoSequenceOrComplete()
    {
      // The volatile field is read once into a local. The null check and isComplete() then apply
      // to the same instance even if another thread replaces the sequence in between.
      AnimationSequence sequence = this.sequence;
      return sequence == null || sequence.isComplete();
    }

    boolean isRunningByDefault()
    {
      return false;
    }

    public void setSequence(AnimationSequence sequence)
    {
      this.sequence = sequence;
    }

    @Override
    public String toString()
    {
      return this.getClass().getSimpleName();
    }
  }

  static class StateDeadDyingComplete extends CharacterState implements StateInVehicle
  {
    public AbstractPlayer killedBy;
    public VehicleInstance inVehicle;
    public SeatPosition inVehicleSeat;
    
    public StateDeadDyingComplete(AbstractPlayer character, AbstractPlayer killedBy, VehicleInstance inVehicle, SeatPosition inVehicleSeat)
    {
      super(character, false);
      // A vehicle requires a seat; a seat without a vehicle is accepted. This state has no
      // velocity.
      if(inVehicle != null && inVehicleSeat == null)
      {
        throw new IllegalArgumentException(new String(new char[]{'N', (char) Math.abs(111),
            (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', (char) Math.abs(104),
            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101.0),
            ' ', 's', 'e', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), ' ',
            (char) (int) Math.abs(115L), 'p', (char) Math.abs(101), (char) (int) Math.abs(99.0),
            (char) (int) Math.abs(105.0F), 'f', (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
            (char) (int) Math.abs(100L)}));
      }
      this.killedBy = killedBy;
      this.inVehicle = inVehicle;
      this.inVehicleSeat = inVehicleSeat;
    }
    
    @Override
    public VehicleInstance getVehicle()
    {
      return inVehicle;
    }
    
    @Override
    public SeatPosition getVehicleSeat()
    {
      return inVehicleSeat;
    }

  }

  public static abstract class StateDriving extends CharacterState implements StateInVehicle
  {
    
    long healthbarLastAnimating;
    Route.WayPoint nextTurn;
    Route route;
    Set<AbstractPlayer> charactersInPathSynchronized;
    Set<VehicleInstance> vehiclesInPathSynchronized;
    Throttle throttleAutoRouteCheckOvershotWaypoint = new Throttle(1000);
    boolean reviving;
    VehicleInstance vehicle;
    SeatPosition seat;
    boolean driver;
    float cruisingSpeed;

    StateDriving(AbstractPlayer character, boolean reviving, VehicleInstance vehicle, SeatPosition seat)
    {
      super(character, true);
      this.charactersInPathSynchronized = new HashSet<>();
      this.vehiclesInPathSynchronized = new HashSet<>();
      
      // Both vehicle and seat are required. The seat is dereferenced below to decide whether this
      // character drives.
      if(vehicle == null)
      {
        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(86.0), 'e', 'h',
            (char) (int) Math.abs(105L), 'c', (char) (int) Math.abs(108.0F), 'e',
            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) Math.abs(97),
            (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F),
            (char) (int) Math.abs(108.0F), (char) Math.abs(108)}));
      }
      
      if(seat == null)
      {
        throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(86L),
            (char) (int) Math.abs(101.0), 'h', 'i', (char) (int) Math.abs(99.0), 'l', 'e',
            (char) Math.abs(32), 's', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), 't', ' ',
            'w', (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), 'n',
            'u', (char) Math.abs(108), 'l'}));
      }
      
      this.reviving = reviving;
      this.vehicle = vehicle;
      this.seat = seat;
      // Only the FRONT_LEFT seat is the driver. Only the driver gets a cruising speed from
      // getVehicleReach; other seats keep 0.
      this.driver = seat.equals(SeatPosition.FRONT_LEFT);
      
      if(driver)
      {
        cruisingSpeed = character.getVehicleReach(vehicle);
      }

      // Leaving for StateOffscreen drops the pending turn. Other next states keep it.
      this.addBeforeExitCallback(new CallbackParam<CharacterState>()
      {
        
        @Override
        public void perform(CharacterState nextState)
        {
          if(nextState instanceof StateOffscreen)
          {
            nextTurn = null;
          }
        }
        
      });


    }

    /**
     * This returns the live set, not a copy. Writers lock on the set itself, so callers that
     * iterate it should hold the same lock.
     */
    public Set<AbstractPlayer> getCharactersInPath()
    {
      return charactersInPathSynchronized;
    }

    Route getRoute()
    {
      return this.route;
    }

    @Override
    public VehicleInstance getVehicle()
    {
      return this.vehicle;
    }

    @Override
    public SeatPosition getVehicleSeat()
    {
      return this.seat;
    }

    boolean isYieldingTo(AbstractPlayer character)
    {
      return charactersInPathSynchronized.contains(character);
    }
    
    void onHalt(boolean yielding, boolean isByVehicle)
    {
      // to be overridden
    }
    
    void onWaypointReached()
    {
      // to be overridden 
    }
    
    
    /**
     * The lock is the set object, which is the same monitor vehicleInPath uses for its own set.
     * Duplicates are ignored by the set.
     */
    void pedestrianInPath(AbstractPlayer character)
    {
      synchronized(charactersInPathSynchronized)
      {
        charactersInPathSynchronized.add(character);
      }
    }
    
    /**
     * Setting the same route instance again is a no-op and keeps nextTurn. A different route,
     * including null, clears nextTurn so the old turn is not applied to the new route.
     */
    void setRoute(Route route)
    {
      if(route == this.route)
      {
        return;
      }
      this.route = route;
      this.nextTurn = null;
    }

    boolean shouldHalt()
    {
      //to override
      
      return false;
    }

    /**
     * For an AmbushRoute, this and the next two checks all switch off the normal driving limits:
     * forward speed cap, yielding and obstacle detection.
     */
    boolean shouldNotLimitForwardSpeed()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }
    
    boolean shouldNotYield()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }

    boolean shouldSkipObstacleDetection()
    {
      return this.getRoute() instanceof Gangster.AmbushRoute;
    }

    @Override
    public String toString()
    {
      return this.getClass().getName() + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32),
          (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), 't',
          (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) (int) Math.abs(61.0F),
          (char) (int) Math.abs(32.0)}) + this.route + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
          (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0),
          (char) (int) Math.abs(97.0F), (char) Math.abs(99), (char) (int) Math.abs(116.0F),
          (char) (int) Math.abs(101L), 'r', 's', (char) (int) Math.abs(73.0F), (char) Math.abs(110),
          (char) (int) Math.abs(80.0), (char) Math.abs(97), (char) (int) Math.abs(116.0F),
          (char) (int) Math.abs(104L), ' ', (char) Math.abs(61), (char) (int) Math.abs(32.0F)})
          + this.charactersInPathSynchronized.size() + new String(new char[]{',', ' ', (char) Math.abs(118),
          (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0), 'c', 'l',
          (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), (char) Math.abs(73), 'n',
          (char) (int) Math.abs(80.0F), (char) Math.abs(97), (char) (int) Math.abs(116.0), 'h', ' ',
          (char) (int) Math.abs(61.0), ' '}) + this.vehiclesInPathSynchronized.size();
    }
    
    void vehicleInPath(VehicleInstance vehicle)
    {
      synchronized(vehiclesInPathSynchronized)
      {
        vehiclesInPathSynchronized.add(vehicle);
      }
    }

  }

  static class StateDrawingNoVehicle extends CharacterState implements IStateDrawing
  {

    public StateDrawingNoVehicle(AbstractPlayer character)
    {
      super(character, false);
    }

  }

  interface StateHasIdleAnimation
  {
    
  }

  static class StateInjuryFlynching extends CharacterState
  {
    volatile ShotSequence currentShotSequence;
    boolean isWithWeapon;
    int minimalAnimationCompleteFrame;
    private boolean minimalAnimationComplete;
    
    public StateInjuryFlynching(AbstractPlayer character, boolean isWithWeapon, WeaponType weaponType)
    {
      super(character, true);
      this.isWithWeapon = isWithWeapon;
      // Frame threshold: 10 for SHOTGUN, otherwise 2 with offline access, otherwise 0. With 0, any
      // current frame passes, so the minimal animation counts as complete at once. A null
      // weaponType throws here.
      this.minimalAnimationCompleteFrame = weaponType.equals(WeaponType.SHOTGUN) 
        ? 10 
        : 
        MapScreen.hasOfflineAccess()
          ? 2 
          : 0;
    }
    
    public ShotSequence getCurrentShotSequence()
    {
      return currentShotSequence;
    }
    
    /**
     * The result is cached in minimalAnimationComplete once reached.
     */
    boolean isMinimalAnimationComplete()
    {
      // This is a latch: once true it stays true, even if the sequence is later replaced or
      // restarted. The NORTH orientation's frame is the reference for every orientation.
      minimalAnimationComplete = minimalAnimationComplete 
        || this.getSequence() == null
        || this.getSequence().getSprite(Orientation.NORTH).getFrame() >= minimalAnimationCompleteFrame;
      
      return minimalAnimationComplete;
    }
    
  }

  private static class StateShootingCommon
  {
    /**
     * These fields are volatile because the stop may run later from a scheduled loop task rather
     * than the caller's thread.
     */
    volatile long machineGunSoundId;
    volatile long machineGunSoundStarted;
    volatile boolean minimalAnimationComplete;

    volatile int minimalShootAnimationCompleteFrame;
    volatile ShotSequence currentShotSequence;
    public StateShootingCommon(WeaponType weaponType)
    {
      // The threshold is the frame count of the weapon's sprite set, so the whole shoot animation
      // must reach that frame before the latch sets.
      minimalShootAnimationCompleteFrame = WeaponSpriteSet
        .forWeaponType(weaponType)
        .getFrameCount();
        
      currentShotSequence = new ShotSequence();
      currentShotSequence.weaponType = weaponType;
    }

    /**
     * This writes the current id back and resets it to 0, so a second stop writes 0.
     */
    private void stopMachineGunSound()
    {
      SettingsStore.writeLong(SoundManager.assetPathSeven, machineGunSoundId);
      machineGunSoundId = 0;
    }

    public boolean isMinimalAnimationComplete(AnimationSequence sequence)
    {
      // Latched like the flinch check: a null sequence or a frame at or past the threshold sets it
      // for good.
      minimalAnimationComplete = minimalAnimationComplete || sequence == null || sequence.getSprite(Orientation.NORTH).getFrame() >= minimalShootAnimationCompleteFrame;
      return minimalAnimationComplete;
    }

    public void startOrStopMachineGunSound(boolean softNoImmediateSound)
    {
      // The false branch starts the sound: it reads the id and records the start time that a later
      // stop measures from. The true branch stops it, either now or after a delay.
      if(!softNoImmediateSound)
      {
        machineGunSoundId = SettingsStore.readLong(SoundManager.assetPathSeven);
        machineGunSoundStarted = System.currentTimeMillis();
      }
      else
      {
        long playedMs = System.currentTimeMillis() - machineGunSoundStarted;
        // A stop requested less than 250 ms after the start is deferred by the remainder, so the
        // sound plays for at least 250 ms. For example, a stop at 100 ms is scheduled for 150 ms
        // later; a stop at 300 ms happens now.
        if(playedMs < 250)
        {
          Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), 'c', (char) (int) Math.abs(104L),
              (char) Math.abs(101), (char) (int) Math.abs(100L), (char) (int) Math.abs(117.0F), 'l',
              (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g', ' ',
              (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0), (char) Math.abs(111),
              (char) Math.abs(112), (char) Math.abs(32), (char) (int) Math.abs(109L), 'a', 'c',
              (char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
              (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(103.0), 'u',
              'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0), (char) Math.abs(111), 'u',
              (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L)}));
          // let the sound play for at least 250 ms before stopping it
          PrivabexEngineCoreLoader.getPlatform().createGameLoop(new GameLoop.LoopTask()
          {

            @Override
            public void run(GameLoop loop)
            {
              stopMachineGunSound();
            }
            
          }).setSpeed((int)(250 - playedMs)); 
        }
        else
        {
          stopMachineGunSound();
        }
      }
    }
  }

    /** The lock every engagement list of this player is read and changed under. */
    public Object getEngagementLock() {
        return companionsLock;
    }

    /** The point the character stands on: the middle of its bounds at foot height. */
    public int getAnchorX() {
        return getCenterX3();
    }

    public int getAnchorY() {
        return getFootY();
    }

    /** Still in a vehicle by its state, but holding no seat any more. */
    public boolean isLeavingVehicle() {
        return getVehicle() != null && getSeat() == null;
    }

    /**
     * Whether the local player can see this character; the map screen refreshes it while on screen.
     * A remote character fades in and out with it (setFadeIn).
     */
    public boolean isInLineOfSight() {
        return cachedFlag != null && cachedFlag;
    }

    public void setInLineOfSight(boolean inLineOfSight) {
        setFadeIn(inLineOfSight);
    }

    public WeaponSprites getWeaponSprites() {
        return WeaponSprites.getSprites(getWeaponType());
    }

    /** True from startBlinking until its last toggle. */
    public boolean isBlinking() {
        return visible;
    }

    /**
     * The targetable area's bounds where the character stands now, in position space: the area
     * itself lies 29 lower, as shots are traced (callers add the 29 back for a hit position).
     */
    public Rectangle getPositionRectangleTargetableArea() {
        return (Rectangle) getTargetableArea().getShape().getBounds().translated(0, -29);
    }

    private final Map<AbstractPlayer, MapInstanceAbstract.ShieldEfficiency> shieldEfficiencies = new HashMap<>();

    /**
     * The shots this player's weapon has put into the shield covering the target. A shield other
     * than the one last seen for that target starts a fresh count.
     */
    public MapInstanceAbstract.ShieldEfficiency getShieldEfficiency(AbstractPlayer target, MapArea shield) {
        synchronized (shieldEfficiencies) {
            MapInstanceAbstract.ShieldEfficiency efficiency = shieldEfficiencies.get(target);
            if (efficiency == null || efficiency.getShieldArea() != shield) {
                efficiency = new MapInstanceAbstract.ShieldEfficiency(shield, getWeaponType());
                shieldEfficiencies.put(target, efficiency);
            }
            return efficiency;
        }
    }

    /** When bindPlayer recorded a kill the server has not cleared yet; null without one. */
    public Long getKilledButNotClearedTime() {
        ActionData binding = data;
        return binding == null ? null : binding.getTime();
    }

    /** The incarnation getCounter reports; a remote player takes it from the server's state. */
    public void setCounter(int counter) {
        this.attackCooldown = counter;
    }

    /** True from the start of a revive until the revived state is entered. */
    public boolean isReviving() {
        return reviving;
    }

    /** Pedestrians, local or remote, are the civilians. */
    boolean isCivilian() {
        return this instanceof Pedestrian || this instanceof RemotePedestrian;
    }

    /** An enemy held to a map restriction may only path inside it. */
    boolean isPathfindingRestricted() {
        return getCharacter() instanceof privabex.engine.client.domain.entity.Enemy
                && Enemy.findMapRestriction((privabex.engine.client.domain.entity.Enemy) getCharacter(), getMapInstance().getMapRestrictions()) != null;
    }

    /** Wall-clock time of the last activity touchActivityAndCheckRoute recorded. */
    public long getLastActionTime() {
        return lastActivityTime;
    }

    /** Engine tick of the last update in which the player did not move. */
    public int getLastIdleTime() {
        return lastIdleTime;
    }

    /**
     * Runs up to the other character and trades with it. With waitForOther the other waits for
     * the player (onWaitTimeout runs if that wait times out). On arrival both face each other;
     * beforeTransaction, when given, receives the continuation that starts the exchange (a dialog
     * performs it once the deal is agreed), otherwise the exchange starts at once. The exchange is
     * the transacting state: onTransactionStart at its first frame, onExchange at frame 7,
     * onTransactionEnd at its end, after which the other is released. Without a spot next to the
     * other, a path to it, or when in a vehicle, only onOutOfReach runs.
     */
    public void approachAndTransact(final AbstractPlayer other, final boolean notifyServer,
        final Callback onTransactionStart, final Callback onExchange, final Callback onTransactionEnd,
        final boolean waitForOther, final Callback onWaitTimeout,
        final CallbackParam<Callback> beforeTransaction, final Callback onOutOfReach) {
        Position target = getVehicle() == null ? getSpawnPosition(other) : null;
        if (target == null) {
            if (onOutOfReach != null) {
                onOutOfReach.perform();
            }
            return;
        }
        if (waitForOther) {
            other.startTransaction(this, null, null, true, onWaitTimeout);
        }
        final Callback release = new Callback() {
            @Override
            public void perform() {
                if (other.isTransacting()) {
                    other.startTransaction(null, null, null, false, null);
                }
            }
        };
        final Callback exchange = new Callback() {
            @Override
            public void perform() {
                faceTowards(other);
                other.faceTowards(AbstractPlayer.this);
                try {
                    performTransaction(other, onTransactionStart, onExchange, new Callback() {
                        @Override
                        public void perform() {
                            endTransaction();
                            release.perform();
                            if (onTransactionEnd != null) {
                                onTransactionEnd.perform();
                            }
                        }
                    }, notifyServer, null);
                } catch (NotValidStateForTransaction e) {
                    release.perform();
                }
            }
        };
        PathRequestManager.getInstance().requestPathWithFlag(getX() + getBounds2().getMinX2(),
            getY() + getBounds2().getMinY2(), target.getRoundedX() + getBounds2().getMinX2(),
            target.getRoundedY() + getBounds2().getMinY2(), this, true,
            new CallbackParam<PathRequestManager.PathResult>() {
                @Override
                public void perform(PathRequestManager.PathResult info) {
                    List<Route.WayPoint> wayPoints = info.getWayPoints();
                    if (wayPoints == null) {
                        release.perform();
                        if (onOutOfReach != null) {
                            onOutOfReach.perform();
                        }
                        return;
                    }
                    synchronized (routeLock) {
                        Route route = new RunupTransactionRoute(wayPoints);
                        route.setCompletionCallback(new Callback() {
                            @Override
                            public void perform() {
                                if (beforeTransaction != null) {
                                    beforeTransaction.perform(exchange);
                                } else {
                                    exchange.perform();
                                }
                            }
                        });
                        setRoute(route);
                    }
                }
            }, false);
    }
}
