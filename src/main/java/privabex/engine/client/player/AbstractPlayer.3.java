package privabex.engine.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.WeaponSpriteSet;
import privabex.engine.client.simulation.PhysicsWorld;
import privabex.engine.client.player.ActionData;
import privabex.engine.client.sprite.AnimationSequence;
import privabex.engine.client.sprite.DirectionalSprites;
import privabex.engine.client.sprite.ShellCasing;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.sprite.effect.PlacedSprite;
import privabex.engine.client.sprite.effect.PositionedObject;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ToggleTimer;
import privabex.engine.client.util.TransformationOld;

public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {
	private static int instanceCounter;
	/**
	 * This static ring of capacity 5 is shared by every player instance.
	 */
	private static TimestampRing _mowedAreas = new TimestampRing(5);

	private long elapsedTime;
	private AnimatedEffect placedEffect;
	private int stepCount;
	private Orientation facing;
	private int frameIndex;
	private Appearance appearance;
	private boolean active;
	/**
	 * The reference is volatile because the array is replaced and cleared from callbacks as well
	 * as the owning code.
	 */
	private volatile RectangleMutable[] collisionBoxes;
	private int attackCooldown;
	private boolean isMoving;
	private ActionData state;
	Cooldown stateMachine;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	private CharacterAnimationSet resourceListener;
	private org.jbox2d.dynamics.a_2 physicsBody;
	private SpriteStateView spriteState;
	private Boolean cachedFlag2;

	private Position position = new Position(0,0);
	private RectangleMutable bounds = new RectangleMutable();
	private volatile Position lastPosition = new Position(0, 0);

	Object routeLock = new Object();

	private Object spriteLock = new Object();

	private Object boundsLock = new Object();

	Object stateLock = new Object();

	private Object physicsLock = new Object();

	private TimestampRing halt = new TimestampRing(3);

	private Map<String, List<MapInstanceAbstract.PausedRoute>> pausedRoutes = new HashMap<String, List<MapInstanceAbstract.PausedRoute>>();

	private List<VehicleInstance> overlapBuffer = new ArrayList<VehicleInstance>();

	private Position lastCheckedPosition = new Position(0,0);

	private MapInstanceAbstract map;

	MapInstanceAbstract.MapQueryAbstract mapQuery2;

	private Velocity velocity;

	private List<Engagement> pendingStates;

	private void placeSprite(final Position p, final boolean blockArea) {
		// The effect is placed only once the sprite has loaded. placedEffect holds only the most
		// recently loaded one.
		SpriteFactory.loadSpriteAsync(new CallbackParam<Sprite>(){
			@Override
			public void perform(final Sprite _sprite) {
				// The sprite is centred on p. A 40x20 sprite at (100,100) is drawn from (80,90).
				final int X = p.getX() - _sprite.getWidth()/2;
				final int Y = p.getY() - _sprite.getHeight()/2;
				placedEffect = new AnimatedEffect(new SpriteInstance(_sprite), X, Y, Integer.valueOf(getElevation()));
				placedEffect.setActive(true);
				placedEffect.setTriggerFrame(_sprite.getFrameCount()-1);
				MapScreen.isEngineReady();
				MapScreen.getInstance().addDrawable(placedEffect);
				if (PrivabexEngineCoreLoader.getInstance().skipAnimations()) {
					// The effect ticks once per frame duration until one frame duration before the
					// trigger frame. With trigger 9 and duration 1 that is 8 ticks.
					for (float f = 0.0f; f < (placedEffect.getTriggerFrame() - _sprite.getFrameDuration()); f += _sprite.getFrameDuration()) {
						placedEffect.tick();
					}
				}
				if (blockArea) {
					// The obstacle keeps the middle 40% of each side. A 100x50 sprite gives a
					// 40x20 obstacle offset by (30,15).
					double INSET = 0.3;//30% inset
					int insetX = (int)(_sprite.getWidth() * INSET);
					int insetY = (int)(_sprite.getHeight() * INSET);
					MapScreen.getInstance().getGameState().addObstacle(
						new Rectangle(
							X + insetX,
							Y + insetY,
							_sprite.getWidth() - insetX*2, 
							_sprite.getHeight() - insetY*2
						)
					);
				}
			}
		});
	}

	private boolean isBodyMoving() {
		org.jbox2d.dynamics.a_2 body = physicsBody;
		// A missing body counts as not moving.
		return body != null && body.m()
			.h() > 0.0F;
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
		VehicleInstance getVehicle3() {
			return vehicle;
		}
	}

	static class BodyBounds {
		private int end;
		private int current;
		private int start;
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
		 * This is the time left from current to end, not the full span from start.
		 */
		public int getDuration() {
			return getEnd() - current;
		}

		public void setOwner(AbstractPlayer player) {
			owner = player;
		}
	}

	static class FadingSprite extends AnimatedEffect {

		private TransformationOld transform = new TransformationOld(1.0, 0.0, 75, 0);
		ToggleTimer stopCondition;

		public FadingSprite(SpriteInstance source, int X, int Y, int elevation, ToggleTimer stopCondition) {
			super(source, X, Y, Integer.valueOf(elevation));
			this.stopCondition = stopCondition;
		}

		@Override
		public boolean isRemoved() {
			return transform.isFinished();
		}

		@Override
		public void tick() {
			// The fade holds still while the stop condition is active.
			if (stopCondition != null && stopCondition.isActive()) {
				return;
			}
			transform.step();
		}

		@Override
		public void appendIdentity(StringBuilder sb) {
			sb.append(transform.getCurrentValue());
		}

		@Override
		public void draw(ICanvas g, int x, int y, Rectangle r, int offsetX, int offsetY) {
			// The previous alpha is restored so later drawables are not drawn faded.
			double restoreAlpha = g.getGlobalAlpha();
			g.setGlobalAlpha(transform.getCurrentValue());
			super.draw(g, x, y, r, offsetX, offsetY);
			g.setGlobalAlpha(restoreAlpha);
		}
	}

	static class CallbackSequence extends AnimationSequence {
		public CallbackSequence(DirectionalSprites sprites, AnimationSequence.SpriteSequenceFrame[] frames) {
			super(sprites, frames);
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

	private StateIdleInVehicle createVehicleState2(VehicleInstance vehicle, SeatPosition seat) {
		StateIdleInVehicle state = new StateIdleInVehicle(this, false, vehicle, seat);
		state.addAfterEnterCallback(new CallbackParam<CharacterState>() {
			@Override
			public void perform(CharacterState obj) {
				// The recent collision boxes are dropped on entering the vehicle, so earlier
				// positions no longer count.
				for (int i = 0; collisionBoxes != null && i < collisionBoxes.length; i++) {
					collisionBoxes[i] = null;
				}
				// Body changes happen under PhysicsWorld.lock. The value gains 8 only when the
				// player is not selectable.
				synchronized (PhysicsWorld.lock) {
					getPhysicsBody().k().h().b = (!isSelectable() ? 8 : 0) | 1;
					getPhysicsBody().E(false);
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
		if (getVehicle2() != null) {
			Position pos = WeaponSpriteSet.getFirePosition(
				getWeaponType(), 
				getCachedResource(), 
				getOrientation()
			);
			Position p2 = GeometryUtil.offsetPosition(new Position(getX() + pos.getX(), getY() + pos.getY()),
				getOrientation()
					.rotateClockwise()
					.rotateClockwise()
					.getDegrees(), 30.0);
			if (getVehicle2().getAreaBounds().containsPoint(p2.getX(), p2.getY())) {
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

	private void destroy() {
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
		for (AI ai : map.getAIs()) {
			if (ai instanceof Enemy) {
				((Enemy)ai).clearIgnoredPlayer(this);
			}
		}
		// The route is cleared under routeLock, like other route changes.
		synchronized (routeLock) {
			setRoute2(null);
		}
		pausedRoutes.clear();
	}

	private void updatePathing() {
		// The query is created lazily once and reused afterwards.
		if (mapQuery == null) {
			mapQuery = map.createQuery();
		}
		CharacterState state = getCurrentState();
		VehicleInstance vd = getVehicle2();
		if (vd != null) {
			if (state instanceof VehicleRouteDriver && MapScreen.getInstance().isRectangleVisible(getBounds())) {
				// mapQuery is shared, so every query on it is synchronized.
				synchronized (mapQuery) {
					Rectangle displayZoomRect = MapScreen.getInstance().getHud().getZoomRectangle();
					List<VehicleInstance> vehicles = mapQuery.queryVehicles(
									displayZoomRect.getX(),
									displayZoomRect.getY(),
									displayZoomRect.getWidth(),
									displayZoomRect.getHeight()
							);
					Rectangle vdBox = vd.getSpriteBounds();
					for (VehicleInstance v : vehicles) {
						// The player's own vehicle is never treated as an obstacle.
						if (v.equals(vd)) continue;
						MapArea area = ((MapArea)v.getAreas().get(v.getAreaKey()));
						if (vdBox != null && 
								RectangleUtil.rectanglesTouch(
										vdBox.getX(), vdBox.getY(), vdBox.getWidth(), vdBox.getHeight(),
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
		boolean inProximityToVehicle = !mapQuery2.queryVehiclesNear(
				getCollisionBounds()).isEmpty();
		if (!inProximityToVehicle) {
			return;
		}
		Rectangle viewport = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
		// The test area is the viewport grown by half its size on every side. An 800x600 viewport
		// at (0,0) becomes (-400,-300) with size 1600x1200.
		boolean playerOnScreen = RectangleUtil.rectanglesIntersect(viewport.getX() - viewport.getWidth()/2, viewport.getY() - viewport.getHeight()/2, viewport.getWidth()*2, viewport.getHeight()*2, getX(), getY(), getWidth(), getHeight());
		if (!playerOnScreen) return;
		synchronized (overlapBuffer) {
			overlapBuffer.clear();
			
			synchronized (mapQuery) {
				List<VehicleInstance> possibleVehicles = 
					mapQuery.
					queryVehicles(
						viewport.getX() - viewport.getWidth()/2, 
						viewport.getY() - viewport.getHeight()/2, 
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
					Rectangle vehicleBox = v.getBounds(true);
					if (vehicleBox == null || !vehicleBox.intersectsRectangle(getCollisionBounds())) {
						continue;
					}
					boolean vehicleOccupiedByRemotePlayer = v.getDriver() instanceof HumanPlayer;
					// A vehicle driven by a HumanPlayer always blocks. Any other vehicle is
					// ignored only when the player stands in a vehicle area and the vehicle's own
					// area bounds meet no vehicle area.
					boolean ignorable = !vehicleOccupiedByRemotePlayer
							&& (playerInVehicleArea = playerInVehicleArea != null ? playerInVehicleArea.booleanValue()
									: !mapQuery2.queryVehicleAreas(getCollisionBounds(), true).isEmpty())
							&& mapQuery2.queryVehicleAreas(v.getAreaBounds(), true).isEmpty();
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
						Rectangle vehicleBody = v.getBounds(true);
						// A vehicle counts as in the way when it touches the shifted box but does
						// not already overlap the player. A route driver yielding to this player
						// is left out only while its health is below 25.
						if (vehicleBounds != null && 
								RectangleUtil.rectanglesTouch(
									vehicleBounds.getX(), vehicleBounds.getY(), vehicleBounds.getWidth(), vehicleBounds.getHeight(),
									getCollisionBounds().getX() + dx, getCollisionBounds().getY() + dy, 
										getBodyRect().getWidth(), getBodyRect().getHeight())
								&& !vehicleBody.intersectsRectangle(getCollisionBounds())
								&& (v.getDriver() == null
										|| !(v.getDriver().getCurrentState() instanceof VehicleRouteDriver)
										|| !((VehicleRouteDriver)v.getDriver().getCurrentState()).isYieldingTo(this)
										|| v.getHealthPercent() >= 25)) {
							boolean vehicleOccupiedByRemotePlayer = v.getDriver() instanceof HumanPlayer;
							boolean ignorable = !vehicleOccupiedByRemotePlayer
									&& (playerInVehicleArea = playerInVehicleArea != null ? playerInVehicleArea.booleanValue()
											: !mapQuery2.queryVehicleAreas(getCollisionBounds(), true).isEmpty())
									&& mapQuery2.queryVehicleAreas(v.getAreaBounds(), true).isEmpty();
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
				queryVehicleAreas(vehicle.getAreaBounds(), true).isEmpty();
		// Inside a vehicle area only the collision bounds are tested, and elsewhere the full
		// bounds are.
		Rectangle rect = vehicleInArea ? getCollisionBounds() : getBoundsRect();
		if (vehicle.getBoundsRect() != null) {
			Rectangle vehicleBox = vehicle.getBounds(true);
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
		new MapInstanceAbstract.MapElement(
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
			new CallbackParam<MapInstanceAbstract.MapElement>() {
				@Override
				public void perform(MapInstanceAbstract.MapElement element) {
					// The cast truncates toward zero, so the offsets run from -9 to 9 and 0 is
					// about twice as likely as any other value.
					int _rx = (int)(Math.random() * 20.0 - 10.0);
					int _ry = (int)(Math.random() * 20.0 - 10.0);
					// Clamping at 0 keeps the sprite from starting left of or above the map
					// origin.
					int posX = Math.max(0, getCenterX3() - element.getWidth()/2 + _rx);
					int posY = Math.max(0, getCenterY() - element.getHeight()/2 + _ry);
					// Elevation is sampled at the centre of the placed element.
					int elevation = mapQuery2.getElevationAt(element.getWidth()/2 + posX, element.getHeight()/2 + posY);
					PositionedObject effect = new PlacedSprite(element, posX, posY, elevation);
					// The depth is the clock time plus 180000 ms, which is three minutes ahead.
					effect.setDepth(MapScreen.getInstance().getClock().getCurrentTime() + 3*60*1000);
					MapScreen.getInstance().addEffect(effect);
				}
		});
	}

	private void enterVehicleRoute(VehicleInstance vehicle, boolean overrideTarget, SeatPosition seat,
	PathRequestManager.PathResult r) {
		Route r2 = new EnterVehicleRoute(vehicle, r.getWayPoints());
		// Arriving at the end of the route runs the vehicle entry action for the given seat.
		r2.setCompletionCallback(new VehicleEntryAction(this, vehicle, overrideTarget, seat));
		setRoute2(r2);
	}
}
