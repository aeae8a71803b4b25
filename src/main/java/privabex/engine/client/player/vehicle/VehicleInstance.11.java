package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.d_2;
import privabex.engine.client.MapScreen;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.shape.ShapeIndex;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.util.transition.TransitionOld;

public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ShapeIndex.ShapeKey {
	
	private boolean active;
	private boolean animating;
	private boolean damaged;

	private AbstractPlayer driver;
	private boolean initialized;
	private MotionPreset bounds3;
	private d_2 physicsBody;
	private MapPhysics.ContactData listener;
	private int[] colorKeyPixels;
	Orientation facing;
	private SkidTrail frontRightSkidTrail = new SkidTrail();
	private List<Skidmark> skidmarks2 = new ArrayList<>();
	
	/**
	 * Shared by all instances. It must be assigned before appendIdentity, draw, isOnScreen or
	 * toString runs, since each calls isReady on it.
	 */
	static VehicleRenderCache vehicleHelper; 
	@Override
	public void appendIdentity(StringBuilder builder) {
		if(vehicleHelper.isReady(this)){
    		builder.append(vehicle.getOrientation()).append(new String(new char[]{(char) (int) Math.abs(95.0F)})).append(new String(new char[]{(char) Math.abs(95)})).append(damaged).append(new String(new char[]{(char) (int) Math.abs(95.0)})).append(instanceId).append(new String(new char[]{(char) (int) Math.abs(95L)}));
    		builder.append(bodySprite == null ? (Object) new String(new char[]{(char) (int) Math.abs(45.0)}) : (Object) Integer.valueOf(bodySprite.getStateId()));
		}
	}
	
	private int elevation;
	private long instanceId;
	private int explosionFrame;
	private SpriteInstance bodySprite;
	public Map<Orientation, List<DamagableAreaVehicle>> damagableAreas = new HashMap<Orientation, List<DamagableAreaVehicle>>();
	private Set<Orientation> blockedDirections = new HashSet<Orientation>();
	private Map<Orientation, MapArea.BlockingFootprintArea> blockingAreas = new HashMap<Orientation, MapArea.BlockingFootprintArea>();

	public Vehicle getVehicleEntity() {
		return vehicle;
	}

	private Vehicle vehicle;
	private Shape bounds5;
	private Set<AbstractPlayer> occupants = new HashSet<AbstractPlayer>();
	Shape boundingShape;
	
	/**
	 * Copies under the dustPuffs lock, so the caller gets a snapshot it can iterate without the
	 * lock. Passing dustPuffs itself would clear it first and leave it empty.
	 */
	public void copyDrawables(List<DustPuff> drawables) {
		synchronized (dustPuffs) {
			drawables.clear();
			drawables.addAll(dustPuffs);
		}
	}
	
    private RectangleMutable areaRect = new RectangleMutable();
    private int cellY;
    private float scaleX = 1;
    private float scale = 1;
    private Object stateLock = new Object();
    private MovingVehicleDrawable drawable;
    private VehicleArrowSprite animation;
    private Object occupantsLock = new Object();
    private VehicleBody vehicleBody;
    private Stopwatch skidSound;
    private ShapeIndex.Entry shapeEntry;
    private Position location = new Position(0, 0);
    private Position scratchPosition = new Position(0, 0);
    private RectangleMutable tempRect = new RectangleMutable();
    private RectangleMutable drawRect = new RectangleMutable();
    private RectangleMutable hitRect = new RectangleMutable();
    private MapPhysics.CollisionInfo collisionInfo = new MapPhysics.CollisionInfo(0.0F, null);
    private List<DustPuff> dustPuffs = new ArrayList<>();
    
	/**
	 * Drawable whose x is fixed at creation while y follows the transition each frame.
	 */
	public static class DustPuff implements Drawable {
		
		private SpriteInstance sprite;
		private float x;
		private TransitionOld transition;
		private int yOffset;

		public DustPuff(SpriteInstance sprite, float x, TransitionOld transition, int yOffset) {
			super();
			this.sprite = sprite;
			this.x = x;
			this.transition = transition;
			this.yOffset = yOffset;
		}

		@Override
		public void appendIdentity(StringBuilder builder) {
			builder.append(sprite.getStateId());
		}

		@Override
		public boolean isFlipped() {
			return sprite.getFrame().isFlipped();
		}

		@Override
		public int getDepth() {
			// Depth is the current y minus yOffset. A transition at 300 with yOffset 20 sorts at
			// 280.
			return getY() - yOffset;
		}

		@Override
		public void draw(
			ICanvas g, int drawX, int drawY, Rectangle clipX, int offsetX, int offsetY) {
			// Only drawX, drawY and the clip are used; the offsets are ignored.
			sprite.draw(g, drawX, drawY, clipX);
		}

		@Override
		public int getHeight() {
			return sprite.getFrame().getHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getFrame().getWidth();
		}

		@Override
		public int getX() {
			return (int)x;
		}

		@Override
		public int getY() {
			// The float value is truncated toward zero, so 12.9 becomes 12.
			return (int)transition.getValue();
		}

	}
	
	@Override
	public int getY() {
		return vehicle.getPositionY();
	}     
	
	public int[] getSeatIndices() {
        return colorKeyPixels;
    }
	
	/**
	 * Scaled pixel value divided by 60. A scaled value of 120 gives 2.0.
	 */
	public float getAngularVelocity() {
		return MapPhysics.toPixelsScaled(ensureNavigator().body.m().y, true) / 60.0F;
    }
	
	/**
	 * Delegates to the vehicle entity, so it throws if vehicle is still null.
	 */
	@Override
	public int hashCode() {
		return vehicle.hashCode();
	}
	
	public static enum RemotePositioningSyncStrategy {
		POSITIONING_STRATEGY_TELEPORT_INSTANT,
		POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE,
		POSITIONING_STRATEGY_PUSH,
		POSITIONING_STRATEGY_NONE,

	}

	/**
	 * Returns the shared offset instance, overwritten on every call. A caller that keeps the
	 * result across calls must copy it.
	 */
	public Position getCenter() {
		Position lastPlayerLoc = offset;
		lastPlayerLoc.setIntegerCoordinates(getCenterX(), getCenterY());
		return lastPlayerLoc;
	}
	
	private Position offset = new Position(0, 0);
	private RectangleMutable bounds4 = new RectangleMutable();

	/**
	 * Matches with equals, not identity, while holding occupantsLock.
	 */
	public boolean hasPassenger(AbstractPlayer player) {
		synchronized (occupantsLock) {
			for (AbstractPlayer player2 : occupants) {
				if (player2.equals(player)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Only the latest body and contact are kept; each pre-solve callback overwrites the previous
	 * pair.
	 */
	@Override
	public void onPreSolve(d_2 body, MapPhysics.ContactData contact) {
		this.physicsBody = body;
		this.listener = contact;
	}

	/**
	 * Integer division truncates. With x 100 and width 65 the center is 132.
	 */
	public int getCenterX() {
		return this.getX() + this.getWidth() / 2;
	}

	/**
	 * Returns true as soon as any occupant is a MultiplayerRemotePlayer. An empty set gives false.
	 */
	public boolean hasLocalPassenger() {
		synchronized (occupantsLock) {
    		for (AbstractPlayer p : occupants) {
    			if (p instanceof MultiplayerRemotePlayer) {
    				return true;
    			}
    		}
    		return false;
        }
	}

	/**
	 * Same truncation as getCenterX. With y 40 and height 31 the center is 55.
	 */
	public int getCenterY() {
		return this.getY() + this.getHeight() / 2;
	}

	public boolean hasAnyPassenger() {
		return  !occupants.isEmpty();
	}

	public float getHeadingRadians(){
		return ensureNavigator().body.h();
	}
	
	public boolean isSettled() {
		return ensureNavigator().isTweening();
	}

	/**
	 * Radians are converted to degrees and shifted by 90 before normalizing. A heading of 0 rad
	 * gives 90, and pi/2 gives 180.
	 */
	public float getHeadingDegrees(){
		return (float) GeometryUtil.normalizeDegrees((Math.toDegrees(getHeadingRadians())) + 90);
	}

	/**
	 * A player without a seat can never enter, and a front seat is always accepted. Any other seat
	 * depends on assignSeat.
	 */
	public boolean canPlayerEnter(AbstractPlayer player) {
		SeatPosition s = player.getSeat();
		if(s == null) {
			return false;
		}
		if (s.isFront()) {
			return true;
		}
		return assignSeat(player, null);
	}

	public Map<Orientation, MapArea.BlockingFootprintArea> getBlockingAreas() {
		return blockingAreas;
	}

	public boolean isInReverse() {
		return ensureNavigator().getForwardGear() == 2;
	}

	/**
	 * Tests this vehicle's center against each player's getCenterX2 and getCenterY2. An empty list
	 * gives false.
	 */
	public boolean isAnyPlayerInRange(List<? extends AbstractPlayer> players) {
		for (AbstractPlayer p : players) {
			if (MapScreen.isNearViewport(this.getCenterX(), this.getCenterY(), p.getCenterX2(), p.getCenterY2())) {
				return true;
			}
		}
		return false;
	}

	public boolean isHidden() {
		return initialized;
	}

	public boolean isOnScreen() {
		return vehicleHelper.isReady(this);
	}

	public Map<Orientation, List<DamagableAreaVehicle>> getDamagableAreas() {
		return damagableAreas;
	}

	public boolean isBodyAwake() {
		return ensureNavigator().isGrounded();
	}

	public boolean isActive() {
		return active;
	}

	public MotionPreset getEntityInfo() {
		return bounds3;
	}

	public boolean hasBlockedSide(Orientation direction) {
		return blockedDirections.contains(direction);
	}

	@Override
	public String toString() {
		return new String(new char[]{(char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(104.0F), 'i',
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32.0F),
				(char) Math.abs(61), (char) (int) Math.abs(32.0), '['}) + getVehicleEntity().getEffectiveId()
				+ new String(new char[]{(char) (int) Math.abs(93.0F), ',', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), ' ',
				(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0F)}) + vehicle
				+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F), (char) Math.abs(114), (char) Math.abs(105),
				(char) (int) Math.abs(118.0), (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(61.0), (char) (int) Math.abs(32L), '['}) + getDriver()
				+ new String(new char[]{(char) (int) Math.abs(93.0), ',', (char) Math.abs(32),
				(char) (int) Math.abs(102.0F), 'a', (char) Math.abs(115), (char) Math.abs(116), ' ', 'g', 'e',
				(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), '=', ' '})
				+ (vehicleBody == null ? (Object) new String(new char[]{(char) Math.abs(45)}) : (Object) Boolean.valueOf(isInReverse()))
				+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32), 'i',
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(105.0), 't', (char) Math.abs(105), 'a',
				(char) Math.abs(108), (char) (int) Math.abs(105.0F), 'z', (char) Math.abs(101),
				(char) (int) Math.abs(100L), ' ', '=', (char) (int) Math.abs(32L)}) + vehicleHelper.isReady(this)
				+ new String(new char[0]);
	}
	
	public AbstractPlayer getDriver() {
		return driver;
	}
	
	@Override
	public void draw(ICanvas g, int renderWidth, int renderHeight,
			Rectangle clipBounds, int maxWidth, int maxHeight) {
		// Nothing is drawn until the cache holds this vehicle. The warning text includes toString,
		// which calls isReady again.
		if (!vehicleHelper.isReady(this)) {
			Log.warn(new String(new char[]{(char) (int) Math.abs(84.0), 'r', (char) (int) Math.abs(121.0),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 'g', ' ', (char) (int) Math.abs(116.0F),
                    'o', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(97.0), 'w', ' ', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0F), 'l', 'e', ' ',
                    (char) (int) Math.abs(119.0), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(99),
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0),
                    (char) (int) Math.abs(97L), 's', (char) (int) Math.abs(32.0F), 'n', (char) (int) Math.abs(111.0),
                    't', ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0),
                    'n', (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(114L), 'e', '-', (char) Math.abs(114),
                    (char) Math.abs(101), 'n', 'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(91L)})
                    + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
			return;
		}
		// Pending setup runs at most once each time animating is set. It runs before the cache
		// position is read for this draw.
		if (animating) {
			applyPendingSetup();
			animating = false;
		}
		Position drawCoordinates = vehicleHelper.getPosition(this);
		// Copies a 256 by 256 region of the shared cache canvas at the position the cache reports
		// for this vehicle.
		CanvasDrawer.drawCanvasRegionScaled(vehicleHelper.getCanvas(), 
			g, renderWidth, renderHeight, 
    		drawCoordinates.getRoundedX(), drawCoordinates.getRoundedY(), 256, 256, clipBounds,
    		(int)100, 1.0);
	}

	/**
	 * Applies a remote snapshot. All body changes happen while holding the
	 * WorkerProxyRef.proxyClass lock. With no vehicleBody, only the driver handling at the end
	 * runs. NONE drops any tween. PUSH tweens from the current position to the remote one and
	 * discards a running glide. The two TELEPORT strategies snap the body to the remote position
	 * and orientation.
	 */
	public void applyRemoteUpdate(RemoteVehicleInfo info, RemotePositioningSyncStrategy strategy) {
		if (vehicleBody != null) {
        	synchronized (WorkerProxyRef.proxyClass) {
        		if (strategy.equals(RemotePositioningSyncStrategy.POSITIONING_STRATEGY_NONE)) {
        			ensureNavigator().setTween(null);
        		} else if (strategy.equals(RemotePositioningSyncStrategy.POSITIONING_STRATEGY_PUSH)) {
                	ensureNavigator().setTween(
                			new VehicleBody.PositionTween(this,  getPosition(), info.getPosition())
            		);
                	drawable = null;
        		} else {
                	if (strategy.equals(RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE)) {
                		// glide the image from where it is currently shown, if a glide is still running
                		Position from = drawable == null || drawable.isFinished() ? getPosition() : new Position(drawable.getX(), drawable.getY());
                		drawable = new MovingVehicleDrawable(this, from, info.getPosition());
                    	ensureNavigator().setTween(null);
                    	setPositionAndOrientation(info.getPosition().getRoundedX(), info.getPosition().getRoundedY(), info.getOrientation());
                	}
            		else if (strategy.equals(RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_INSTANT)) {
                    	setPositionAndOrientation(info.getPosition().getRoundedX(), info.getPosition().getRoundedY(), info.getOrientation());
                    	ensureNavigator().setTween(null);
            		}
                	// Only the local player's own vehicle pulls the camera, and only after a
                	// teleport.
                	if (MapScreen.getInstance().getPlayer().equals(getDriver())) {
                		MapScreen.getInstance().moveCamera(getCenterX(), getCenterY(), true);
                	}
                }
                
        		// Velocity fields can be absent. A position-only update leaves the body's angle,
        		// velocities and gears as they were.
        		if (info.getBox2dLinearVelocityVec2() != null) {
	        		ensureNavigator().body.K(ensureNavigator().body.s(), info.getBox2dAngle());
	        		ensureNavigator().body.G(info.getBox2dAngularVelocity());
	        		ensureNavigator().body.J(new Vec2(info.getBox2dLinearVelocityVec2().getX(), info.getBox2dLinearVelocityVec2().getY()));
	                ensureNavigator().setGear(info.getGearCurrent());
	                ensureNavigator().setForwardGear(info.getGearCurrentForward());
        		}
        	}
        	// Skidmarks from every update are appended without de-duplication, so a resent
        	// snapshot adds its marks twice.
        	skidmarks2.addAll(info.getSkidmarks());
        }
    	// Applies only when a blocked remote player is driving. Shooting is then paused exactly
    	// when the update overrides the route. The two debug logs fire only when the current
    	// shooting state and the override flag disagree.
    	if (getDriver() instanceof RemotePlayerAbstract && ((RemotePlayerAbstract)getDriver()).isBlocked()) {
			if (!((RemotePlayerAbstract)getDriver()).isShooting() && info.isOverrideRoute()) {
				Log.debug(new String(new char[]{'U', 'p', (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), 'i', 'n',
                        (char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(114.0), 'e', 'm',
                        (char) Math.abs(111), 't', (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101.0F), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
                        'l', 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(115.0F), ' ', 'r', (char) Math.abs(111), 'u',
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(105.0F),
                        'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                        'r', (char) (int) Math.abs(117.0), 'p', (char) (int) Math.abs(116.0), 'e', 'd',
                        (char) (int) Math.abs(32.0), (char) Math.abs(102), 'o', 'r', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0F), 'i',
                        (char) (int) Math.abs(99.0F), 'l', (char) (int) Math.abs(101L), ' ', (char) Math.abs(91)})
						+ this
						+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(47.0F),
                        (char) (int) Math.abs(91.0F)})
						+ info
						+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(44.0F),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'r', 'i', (char) (int) Math.abs(118L),
                        (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F), '['})
						+ getDriver()
						+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
				
			}else if (((RemotePlayerAbstract)getDriver()).isShooting() && !info.isOverrideRoute()) {
				Log.debug(new String(new char[]{(char) Math.abs(85), 'p', (char) (int) Math.abs(100.0),
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'n',
                        'g', ' ', (char) Math.abs(114), 'e', 'm', 'o', (char) (int) Math.abs(116L),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0), 'e',
                        (char) Math.abs(104), 'i', (char) Math.abs(99), (char) (int) Math.abs(108.0F),
                        (char) Math.abs(101), (char) (int) Math.abs(32.0), (char) Math.abs(97),
                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0), (char) (int) Math.abs(111L),
                        (char) Math.abs(32), (char) Math.abs(108), (char) (int) Math.abs(111.0), 'n',
                        (char) (int) Math.abs(103L), (char) Math.abs(101), 'r', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(117L), 't',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F),
                        (char) Math.abs(110), 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(114.0), 'u', (char) (int) Math.abs(112L), 't',
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(102L), (char) Math.abs(111), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(118L), 'e', 'h',
                        (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0)})
						+ this
						+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(47.0),
                        (char) (int) Math.abs(91.0)})
						+ info
						+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(44L),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0), 'i',
                        (char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                        (char) Math.abs(32), '['})
						+ getDriver()
						+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
				
			}
			((RemotePlayerAbstract)getDriver()).setShootingPaused(info.isOverrideRoute());
		}
	}

	/**
	 * The field is read once into a local, so a concurrent reset to null between the check and
	 * getTime cannot throw. A missing stopwatch gives 0.
	 */
	public long getSyncTimestamp() {
		Stopwatch stopwatch = skidSound;
		return stopwatch == null ? 0L : stopwatch.getTime();
	}

	public int getSyncFrame() {
		return elevation;
	}

	public float getScaleX() {
		return scaleX;
	}
	public float getScaleY() {
		return scale;
	}
}
