/*
 * Ties one map vehicle to its physics body, its cached images and the players riding in it. The
 * constructor expands the vehicle metadata into per-orientation tables of damageable, blocking and
 * out-of-bounds areas, exits and seats, mirroring east-side data onto the west side; later calls
 * look these up by the current orientation. onCollision maps an impact to a body area and passes
 * it to applyDamage, which lowers per-area health and repaints overlays into the shared render
 * cache. ensureNavigator creates the body lazily, updateFromPhysics pulls the pose back each step,
 * and toRemoteInfo and applyRemoteUpdate exchange state with peers.
 */
package privabex.engine.client.player.vehicle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.callbacks.ContactImpulse;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.transition.TransitionOld;
import static privabex.engine.client.domain.map.VehicleMetaData.mirrorShape;
import java.util.Map.Entry;
import privabex.engine.client.domain.geometry.AffineTransform;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.MapArea.BlockingFootprintArea;
import privabex.engine.client.domain.map.MapArea.DamagableArea;
import privabex.engine.client.domain.map.MapArea.DamagableAreaCustomDeformation;
import privabex.engine.client.domain.map.MapArea.ShapeAssigner;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleBodyDamageArea;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaMetadata;
import privabex.engine.client.domain.map.VehicleMetaData.VehicleDamageAreaTransformationMetadata;
import java.util.Locale;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.platform.BaseCanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import org.jbox2d.common.Vec2;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.player.RemotePlayerAbstract;
import java.util.Collections;
import java.util.Comparator;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.domain.geometry.Ellipse;
import privabex.engine.client.physics.VehicleBody2;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.util.ThrowableFormatter;
import privabex.engine.client.dispatch.WorkerProxyRef;
import java.util.Arrays;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sync.PhysicsSync;
import privabex.engine.client.util.w.Stopwatch;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.domain.Route;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.resource.SettingsStore;
import privabex.engine.client.pathfinding.SpatialGrid;
import privabex.engine.client.sprite.effect.AnimatedEffect;
import privabex.engine.client.sprite.effect.PlacedSprite;

/**
 * Plays the collision-listener, popup-anchor and obstacle-key roles for one vehicle. Several
 * getters return shared mutable objects (getBounds, getPosition, getCenter, getAreaBounds, the
 * skid area), so a caller that keeps one must copy it before the next call overwrites it.
 * Passenger collections are guarded by lock, the lazy physics body by stateLock, and the dust puff
 * list by synchronizing on the list itself.
 */
public class VehicleInstance implements MapPhysics.CollisionListener, CharacterPopup.Anchor, ObstacleGrid.ShapeKey {

	/**
	 * A smoke puff drawn at a damaged vehicle. Its x is fixed when it is made; its y comes from
	 * the transition, so the puff drifts as updateDustPuffs steps it, and it is dropped once the
	 * transition is done.
	 */
	public static class DustPuff implements Drawable {
		private SpriteInstance sprite;
		private float x;
		private TransitionOld transition;
		private int yOffset;

		public DustPuff(SpriteInstance sprite, float x, TransitionOld transition, int yOffset) {
			this.sprite = sprite;
			this.x = x;
			this.transition = transition;
			this.yOffset = yOffset;
		}

		@Override
		public int getDepth() {
			// Depth is the current y less the vehicle elevation captured at creation, so puffs
			// over a raised vehicle sort the way the vehicle does; y 300 with elevation 40 gives
			// depth 260.
			return getY() - yOffset;
		}

		@Override
		public boolean isLoading() {
			return sprite.getSprite().isLoading();
		}

		@Override
		public int getY() {
			// Truncates the transition's float value, so a value of 217.9 is drawn at 217.
			return (int) transition.getValue();
		}

		@Override
		public int getX() {
			return (int) x;
		}

		@Override
		public int getHeight() {
			return sprite.getSprite().getFrameHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getSprite().getFrameWidth();
		}

		@Override
		public void appendIdentity(StringBuilder builder) {
			builder.append(sprite.getFrame());
		}

		@Override
		public void draw(ICanvas canvas, int cullLeft, int cullTop, Rectangle cullViewport, int cullRight,
				int cullBottom) {
			// Only the left and top cull values and the viewport are passed to the sprite; the
			// right and bottom values are not read here.
			sprite.draw(canvas, cullLeft, cullTop, cullViewport);
		}
	}

	/**
	 * Scratch canvases shared by every instance and by the nested damage classes. They stay null
	 * until the first drawVehicleImage call creates them all at once, so any damage or light
	 * painting that reaches them has to run after some vehicle image has been requested.
	 */
	private static ICanvas damageCanvas;
	private static ICanvas canvas;
	private static ICanvas bufferCanvas;
	/**
	 * The shared render cache. contains, isReady, getPosition and touchAndGetPosition locate this
	 * vehicle's cell in its canvas, and the draw code reads 256 by 256 regions from it. Whichever
	 * instance is constructed first creates it.
	 */
	static VehicleRenderCache vehicleHelper;


	private int health;
	/**
	 * True while the light glows are painted into the cached image. switchLights reads it to
	 * ignore a request that matches the current state and sets it afterwards; both appendIdentity
	 * methods include it, so the drawable identity changes when the lights do.
	 */
	private boolean damaged;
	private AbstractPlayer driver;
	/**
	 * drawVehicleImage fills these six with rim sprites cut from one sheet: bodySprite faces east,
	 * frontRightSprite north-east, rearLeftSprite south-east, and wheelSprite, fireSprite and
	 * damageSprite are the mirrored east, north-east and south-east frames. drawWheelRims chooses
	 * one of them by the vehicle's orientation, and disposeSprites unloads them all.
	 */
	private SpriteInstance bodySprite;
	private SpriteInstance frontRightSprite;
	private SpriteInstance rearLeftSprite;
	private SpriteInstance wheelSprite;
	private SpriteInstance damageSprite;
	private SpriteInstance fireSprite;
	private int damage;
	private int hitCount;
	private int damageTicks;
	/**
	 * Reused by toRemoteInfo on every call, so each call refills and returns the same instance.
	 */
	private RemoteVehicleInfo remoteInfo;
	/**
	 * The image glide set by the TELEPORT_IMAGEGLIDE strategy and cleared by PUSH; while a glide
	 * is still running, the next glide starts from the position it is drawn at.
	 */
	private MovingVehicleDrawable drawable;
	private boolean active;
	/**
	 * Exists only while nobody drives: setDriver creates a fresh stopwatch when the driver is
	 * cleared and sets this to null when one is set, and getSyncTimestamp reports its elapsed
	 * time, or 0 while driven.
	 */
	private Stopwatch driverlessStopwatch;
	/**
	 * Ground elevation under the vehicle centre, refreshed by updateFromPhysics on forced updates.
	 * getDepth subtracts it and getSyncFrame returns it, and getSyncFrame is the dynamic elevation
	 * every area attached to this vehicle reports.
	 */
	private int elevation;
	/**
	 * Set by updateFromPhysics after it advances the rim sprites; draw repaints the rims once and
	 * clears it.
	 */
	private boolean animating;
	/**
	 * Wall-clock time of the last body creation or damage repaint; setPhysicsEnabled(false) only
	 * drops the body once more than 1000 ms have passed since then.
	 */
	private long lastUpdateTime;
	private int cellY;
	/**
	 * Together with skidAreaX, skidAreaBuffer and skidAreaOrientation this keys the cached
	 * rectangles of getSkidArea; a change in any of them forces a recompute.
	 */
	private int skidAreaY;
	/**
	 * Created on demand by ensureNavigator and set back to null by setPhysicsEnabled(false). Code
	 * that must not create a body reads this field directly and checks it for null instead of
	 * calling ensureNavigator.
	 */
	private VehicleBody vehicleBody;
	/**
	 * Set to the current time after every deformation painted into the cached image and included
	 * in appendIdentity, so the identity differs after each new deformation.
	 */
	private long instanceId;
	/**
	 * Built once by getBoundsShape from the area of the orientation current at that first call,
	 * then returned unchanged.
	 */
	private Shape bounds5;
	/**
	 * Set by setDamageStage; while above zero, updateSkidmarks lays marks at any speed and counts
	 * it down by one per mark laid.
	 */
	private int damageStage;
	/**
	 * The contact and contact data from the last onPreSolve; onCollision uses the stored
	 * velocities only when it is called for that same contact.
	 */
	private Contact physicsBody;
	/**
	 * Made lazily by getArrowSprite and kept for the life of the vehicle.
	 */
	private VehicleArrowSprite animation;
	private MapPhysics.ContactData listener;
	private ObstacleGrid.AgentFootprint listener2;
	private boolean active2;
	/**
	 * getShape caches the footprint shape here together with the orientation it was built for, and
	 * rebuilds only when the orientation differs.
	 */
	Shape boundingShape;
	Orientation facing;
	/**
	 * Skid trails per wheel: updateSkidmarks feeds the front two here and the rear two declared
	 * further down. leftSkidTrail refers to frontLeftSkidTrail, the only trail whose marks can
	 * start the tire screech.
	 */
	private SkidTrail frontLeftSkidTrail = new SkidTrail();
	private SkidTrail frontRightSkidTrail = new SkidTrail();
	private SkidTrail damageState2 = new SkidTrail();
	private SkidTrail bodyArea = new SkidTrail();
	/**
	 * Scratch position filled by the body's writePosition in alignToCenter and setPosition.
	 */
	private Position position = new Position(0, 0);
	/**
	 * Sides on which a crossing road runs beyond the current one, as last computed by
	 * updateBlockedDirections and read through hasBlockedSide.
	 */
	private Set<Orientation> blockedDirections = new HashSet<>();
	/**
	 * For each orientation, every damageable area drawn in that view: the metadata areas, their
	 * transformed and mirrored copies, and the effect areas. Transformed entries forward their
	 * hits to the main area they were made from.
	 */
	public Map<Orientation, List<DamagableAreaVehicle>> damagableAreas = new HashMap<>();
	/**
	 * Blocking footprints per orientation; their shapes follow the vehicle's position through an
	 * offset rather than being moved.
	 */
	private Map<Orientation, MapArea.BlockingFootprintArea> blockingAreas = new HashMap<>();
	/**
	 * Out-of-bounds area per orientation. The current orientation's entry serves as the vehicle's
	 * footprint for the skid area, damage positions, getShape, getBoundsShape and canMove, so
	 * every orientation the vehicle can take needs one.
	 */
	private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
	/**
	 * Per orientation, the midpoint between the two front wheel positions, relative to the vehicle
	 * position.
	 */
	private Map<Orientation, Position> exitPositions = new HashMap<>();
	/**
	 * Per orientation, the four seat positions derived from the door positions in the constructor.
	 */
	private Map<Orientation, Map<SeatPosition, Position>> seatPositions = new HashMap<>();
	/**
	 * Passengers other than the driver, who is held in driver. Changes and most reads go under
	 * lock; a few quick checks such as hasAnyPassenger read it without.
	 */
	private Set<AbstractPlayer> occupants = new HashSet<>();
	/**
	 * Back-seat passengers in seat order, rebuilt by sortPlayersBySeat; assignSeat spaces them
	 * between the two back seats by their index in this list.
	 */
	private List<AbstractPlayer> players = new ArrayList<>();
	/**
	 * Bullet hits kept so drawVehicleImage can repaint them after the cached image is rebuilt.
	 */
	List<ShootingDamage> pendingShootingDamage = new ArrayList<>();
	/**
	 * applyDamage keeps the ticks of the last three scrape sounds here, newest in slot 0.
	 */
	private int[] ammoCounts = new int[3];
	/**
	 * Skidmarks to send to peers; filled only while the vehicle is locally controlled, handed out
	 * by toRemoteInfo and cleared there.
	 */
	private List<Skidmark> skidmarks = new ArrayList<>();
	private List<Skidmark> skidmarks2 = new ArrayList<>();
	/**
	 * Guards occupants and players.
	 */
	private Object lock = new Object();
	/**
	 * Slope velocity factors on x and y from the elevation area under the vehicle; reset to 1
	 * whenever alignToCenter moves the vehicle, and read through getScaleX and getScaleY.
	 */
	private float scaleX = 1.0f;
	private float scale = 1.0f;
	/**
	 * Guards the lazy creation and the dropping of vehicleBody.
	 */
	private Object stateLock = new Object();
	/**
	 * Scratch rectangles handed out by getters: bounds and bounds2 back getSkidArea, bounds4 backs
	 * getBounds, areaRect getAreaBounds, cullBounds serves updateBlockedDirections, and centerPos
	 * and offset back getPosition and getCenter. Each call overwrites the previous result.
	 */
	private RectangleMutable bounds = new RectangleMutable();
	private RectangleMutable bounds2 = new RectangleMutable();
	private RectangleMutable areaRect = new RectangleMutable();
	private Position centerPos = new Position(0, 0);
	private Position offset = new Position(0, 0);
	private RectangleMutable bounds4 = new RectangleMutable();
	private RectangleMutable cullBounds = new RectangleMutable();
	/**
	 * Filled by MapPhysics.computeSlopeResult on each collision with the impulse magnitude and
	 * direction.
	 */
	private MapPhysics.SlopeResult depthInfo = new MapPhysics.SlopeResult(0.0f, null);
	/**
	 * Live dust puffs, oldest first; every access synchronizes on the list itself.
	 */
	private List<DustPuff> drawables = new ArrayList<>();
	/**
	 * Result list returned by computeSkidmarks and updateSkidmarks; each call clears it first, so
	 * callers must consume it before the next call.
	 */
	private List<Skidmark> pendingSkidmarks = new ArrayList<>();
	/**
	 * Limits how often toRemoteInfo includes occupants when it is asked to update routes.
	 */
	private Throttle throttle = new Throttle(3000);
	private Vehicle vehicle;
	private VehicleMetaData metaData;
	private MapInstanceAbstract map;
	/**
	 * Pixels decoded from the vehicle's alternate color; when not null, every draw into the cache
	 * sets the color key just before and resets it just after.
	 */
	private int[] colorKeyPixels;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	/**
	 * The type's motion preset; getEntityInfo returns it, and its lifetime is both the vehicle's
	 * mass and its total health pool.
	 */
	private MotionPreset motionPreset;
	/**
	 * Set true by the constructor and changed through setInitialized; isHidden returns it.
	 */
	private boolean initialized;
	/**
	 * Per-body-area health; built in the constructor after motionPreset is set, because it sizes
	 * each area from the preset's lifetime.
	 */
	private BodyDamageTracker damageState;


	/**
	 * One bullet hit recorded against an area, with the hit point in the area's own coordinates
	 * and the weapon, which chooses the deformation image.
	 */
	static class ShootingDamage implements Serializable {

		private static final long serialVersionUID = 1L;

		DamagableAreaVehicle area;
		Position positionArea;
		WeaponType weapon;

		public ShootingDamage(DamagableAreaVehicle area, Position positionArea, WeaponType weapon) {
			this.area = area;
			this.positionArea = positionArea;
			this.weapon = weapon;
		}
	}

	/**
	 * Builds every per-orientation table from the metadata. Field assignments come first because
	 * the damage tracker reads the motion preset and the area classes capture this instance. The
	 * damage areas are then expanded: each metadata area gives a main area in its own orientation
	 * and transformed copies in others, and east-side areas are mirrored onto the west side.
	 * Shapes it cannot handle throw. Blocking, out-of-bounds and effect areas get offsets that
	 * follow the vehicle, exits and seats are derived from wheel and door positions, and a stored
	 * health below full mass is charged to GENERAL.
	 */
	public VehicleInstance(final Vehicle vehicle2, final VehicleMetaData metaData2, final MapInstanceAbstract map) {
		// The shared cache is created by whichever instance is constructed first.
		if (VehicleInstance.vehicleHelper == null)
			VehicleInstance.vehicleHelper = new VehicleRenderCache();
		vehicle = vehicle2;
		metaData = metaData2;
		this.map = map;
		colorKeyPixels = Vehicle.decodeColor(vehicle2.getAlternateColor());
		mapQuery = map.getMapQuery();
		motionPreset = vehicle2.getType().getMotionPreset();
		initialized = true;
		// Must follow the motionPreset assignment, since the tracker sizes each area's health from
		// getEntityInfo().lifetime.
		damageState = new BodyDamageTracker(this);
		// Each metadata area becomes a main area, using the custom-deformation subclass when the
		// area carries its own deformation, filed under its own orientation.
		for (final VehicleDamageAreaMetadata damageAreaMetadata : metaData2.damageAreas) {
			final DamagableAreaVehicle damagableAreaVehicle;
			if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
				final DamagableAreaCustomDeformation area = (DamagableAreaCustomDeformation) damageAreaMetadata.area;
				damagableAreaVehicle = new DamagableAreaCustomDeformationVehicle(this, area, damageAreaMetadata.orientation, damageAreaMetadata.isHorizontal);
			} else {
				damagableAreaVehicle = new DamagableAreaVehicle(this, damageAreaMetadata.area, damageAreaMetadata.orientation, damageAreaMetadata.isHorizontal);
			}
			List<DamagableAreaVehicle> areas = this.damagableAreas.get(damageAreaMetadata.orientation);
			if (areas == null) {
				areas = new ArrayList();
				this.damagableAreas.put(damageAreaMetadata.orientation, areas);
			}
			areas.add(damagableAreaVehicle);
			// Every listed transformation becomes a copy shown in another orientation's view that
			// forwards its hits to the main area.
			for (final VehicleDamageAreaTransformationMetadata t : damageAreaMetadata.transformations) {
				final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed = new DamagableAreaVehicleTransformed(damagableAreaVehicle, t);
				// A copy is hidden when the main area is a side surface and the copy's orientation
				// is adjacent to its own, unless the transformation brings its own custom area.
				damagableAreaVehicleTransformed.notExposed = (isBlockedFrom(damagableAreaVehicle, t.orientation) && t.getCustomDamageArea() == null);
				damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed);
				List<DamagableAreaVehicle> list = this.damagableAreas.get(t.orientation);
				if (list == null) {
					list = new ArrayList();
					this.damagableAreas.put(t.orientation, list);
				}
				list.add(damagableAreaVehicleTransformed);
			}
			// North and south side surfaces are mirrored: their east, north-east and south-east
			// copies are repeated for west, north-west and south-west. Horizontal north or south
			// surfaces throw.
			if (damageAreaMetadata.orientation.equals(Orientation.NORTH) || damageAreaMetadata.orientation.equals(Orientation.SOUTH)) {
				if (!damageAreaMetadata.isHorizontal) {
					// Mirror the east-side transformations onto the west side
					for (final VehicleDamageAreaTransformationMetadata t2 : damageAreaMetadata.transformations) {
						// The side-surface test of isBlockedFrom already holds in this branch, so
						// adjacency and the custom area alone decide whether the mirrored copy is
						// hidden.
						final boolean hidden = VehicleMetaData.isAdjacentOrientation(damageAreaMetadata.orientation, t2.orientation) && t2.getCustomDamageArea() == null;
						Orientation mirroredOrientation;
						if (t2.orientation.equals(Orientation.EAST)) {
							mirroredOrientation = Orientation.WEST;
						} else if (t2.orientation.equals(Orientation.NORTHEAST)) {
							mirroredOrientation = Orientation.NORTHWEST;
						} else {
							// Transformations toward any other orientation have no mirror and are
							// skipped.
							if (!t2.orientation.equals(Orientation.SOUTHEAST))
								continue;
							mirroredOrientation = Orientation.SOUTHWEST;
						}
						final Shape mirrorShape0 = mirrorShape(t2.getShape());
						final VehicleDamageAreaTransformationMetadata t4;
						// A custom area is taken through copyOffset with zero offset and gets its
						// outline and deformation image area replaced by mirrored ones; a plain
						// area keeps its transform and takes the mirrored outline.
						if (t2.getCustomDamageArea() != null) {
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation = (DamagableAreaCustomDeformation) t2.getCustomDamageArea().copyOffset(0, 0, t2.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation, mirrorShape0);
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation, mirrorShape(damagableAreaCustomDeformation.getDeformationImageArea()));
							t4 = new VehicleDamageAreaTransformationMetadata(mirroredOrientation, damagableAreaCustomDeformation);
						} else {
							t4 = new VehicleDamageAreaTransformationMetadata(mirroredOrientation, mirrorShape0, t2.transform);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed2 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, t4);
						damagableAreaVehicleTransformed2.mirrored = true;
						damagableAreaVehicleTransformed2.notExposed = hidden;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed2);
						List<DamagableAreaVehicle> list2 = this.damagableAreas.get(mirroredOrientation);
						if (list2 == null) {
							list2 = new ArrayList();
							this.damagableAreas.put(mirroredOrientation, list2);
						}
						list2.add(damagableAreaVehicleTransformed2);
					}
				} else {
					// Horizontal north or south areas are not handled; the exception's message
					// carries the metadata's string form.
					char[] chars = {(char) Math.abs(68), (char) (int) Math.abs(105L), (char) (int) Math.abs(100L),
							(char) Math.abs(32), (char) Math.abs(110), (char) (int) Math.abs(111L), (char) (int) Math.abs(116L),
							' ', (char) (int) Math.abs(101.0F), 'x', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'a',
							(char) Math.abs(114), (char) Math.abs(101), 'a', (char) (int) Math.abs(32L),
							(char) (int) Math.abs(116.0F), (char) Math.abs(111), ' ', (char) (int) Math.abs(98.0F),
							(char) Math.abs(101), (char) (int) Math.abs(32.0), 'h', (char) Math.abs(111),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), (char) Math.abs(122), 'o',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L),
							(char) Math.abs(108), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115L),
							(char) (int) Math.abs(117.0), 'r', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
							(char) Math.abs(91)};
					String text = new String(chars);
					String detail = String.valueOf(damageAreaMetadata);
					char[] closingChars = {(char) Math.abs(93)};
					String message = text + detail + new String(closingChars);
					throw new RuntimeException(message);
				}
			} else if (damageAreaMetadata.orientation.equals(Orientation.EAST)) {
				if (damageAreaMetadata.isHorizontal) {
					final Shape shape = mirrorShape(damageAreaMetadata.area.getShape());
					final VehicleDamageAreaTransformationMetadata transformationMetadata5;
					if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
						final DamagableAreaCustomDeformation i = (DamagableAreaCustomDeformation) damageAreaMetadata.area.copyOffset(0, 0, damageAreaMetadata.area.getElevation());
						new ShapeAssigner().setShape(i, shape);
						new ShapeAssigner().setDeformationImageArea(i, mirrorShape(i.getDeformationImageArea()));
						transformationMetadata5 = new VehicleDamageAreaTransformationMetadata(Orientation.WEST, i);
					} else {
						// Half-turn rotation
						final double halfTurn = Math.toRadians(180.0D);
						final AffineTransform transform3 = new AffineTransform(Math.cos(halfTurn), Math.sin(halfTurn), -Math.sin(halfTurn), Math.cos(halfTurn), 0.0D, 0.0D);
						transformationMetadata5 = new VehicleDamageAreaTransformationMetadata(Orientation.WEST, shape, transform3);
					}
					final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed5 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata5);
					damagableAreaVehicleTransformed5.mirrored = true;
					damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed5);
					List<DamagableAreaVehicle> list4 = this.damagableAreas.get(Orientation.WEST);
					if (list4 == null) {
						list4 = new ArrayList();
						this.damagableAreas.put(Orientation.WEST, list4);
					}
					list4.add(damagableAreaVehicleTransformed5);
					// North-east and south-east copies of a horizontal east area are mirrored to
					// north-west and south-west, their transform turned a further −90 or +90
					// degrees.
					for (final VehicleDamageAreaTransformationMetadata t5 : damageAreaMetadata.transformations) {
						Orientation orientation;
						double n6;
						if (t5.orientation.equals(Orientation.NORTHEAST)) {
							orientation = Orientation.NORTHWEST;
							n6 = -90.0D;
						} else {
							if (!t5.orientation.equals(Orientation.SOUTHEAST))
								continue;
							orientation = Orientation.SOUTHWEST;
							n6 = 90.0D;
						}
						final double radians = Math.toRadians(n6);
						final Shape mirrorShape = mirrorShape(t5.getShape());
						final VehicleDamageAreaTransformationMetadata transformationMetadata;
						if (t5.getCustomDamageArea() != null) {
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation3 = (DamagableAreaCustomDeformation) t5.getCustomDamageArea().copyOffset(0, 0, t5.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation3, mirrorShape);
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation3, mirrorShape(damagableAreaCustomDeformation3.getDeformationImageArea()));
							transformationMetadata = new VehicleDamageAreaTransformationMetadata(orientation, damagableAreaCustomDeformation3);
						} else {
							// The rotation is applied to a new AffineTransform built from the
							// copy's transform before it goes into the new metadata.
							final AffineTransform transform4 = new AffineTransform(t5.transform);
							transform4.rotate(radians);
							transformationMetadata = new VehicleDamageAreaTransformationMetadata(orientation, mirrorShape, transform4);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed6 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata);
						damagableAreaVehicleTransformed6.mirrored = true;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed6);
						List<DamagableAreaVehicle> list5 = this.damagableAreas.get(orientation);
						if (list5 == null) {
							list5 = new ArrayList();
							this.damagableAreas.put(orientation, list5);
						}
						list5.add(damagableAreaVehicleTransformed6);
					}
				} else if (damageAreaMetadata.area.getShape() instanceof Rectangle) {
					// Shift that puts the rectangle as far from the right edge as it was from the
					// left. With WIDTH 200, x 40 and width 30, n is 200 − 70 − 40 = 90, so the
					// area shifted by n spans 130 to 160, 40 pixels short of the right edge just
					// as the original starts 40 in from the left.
					final int n = VehicleMetaData.WIDTH - (damageAreaMetadata.area.getX3() + damageAreaMetadata.area.getWidth2()) - damageAreaMetadata.area.getX3();
					final DamagableAreaVehicle damagableAreaVehicle2;
					if (damageAreaMetadata.area instanceof DamagableAreaCustomDeformation) {
						// The west side is its own main area built on the shifted area, so its
						// deformations are recorded apart from the east one's.
						final DamagableAreaCustomDeformation j = (DamagableAreaCustomDeformation) damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation());
						damagableAreaVehicle2 = new DamagableAreaCustomDeformationVehicle(this, j, Orientation.WEST, damageAreaMetadata.isHorizontal);
					} else {
						damagableAreaVehicle2 = new DamagableAreaVehicle(this, damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation()), Orientation.WEST, damageAreaMetadata.isHorizontal);
					}
					damagableAreaVehicle2.mirrored = true;
					List<DamagableAreaVehicle> list6 = this.damagableAreas.get(Orientation.WEST);
					if (list6 == null) {
						list6 = new ArrayList();
						this.damagableAreas.put(Orientation.WEST, list6);
					}
					list6.add(damagableAreaVehicle2);
					// The east area's north-east and south-east copies are repeated for the west
					// area as north-west and south-west, with mirrored outlines and the same
					// transform.
					for (final VehicleDamageAreaTransformationMetadata t6 : damageAreaMetadata.transformations) {
						Orientation orientation2;
						if (t6.orientation.equals(Orientation.NORTHEAST)) {
							orientation2 = Orientation.NORTHWEST;
						} else {
							if (!t6.orientation.equals(Orientation.SOUTHEAST))
								continue;
							orientation2 = Orientation.SOUTHWEST;
						}
						final Shape mirrorShape2 = mirrorShape(t6.getShape());
						final VehicleDamageAreaTransformationMetadata transformationMetadata2;
						if (t6.getCustomDamageArea() != null) {
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation4 = (DamagableAreaCustomDeformation) t6.getCustomDamageArea().copyOffset(0, 0, t6.getCustomDamageArea().getElevation());
							new ShapeAssigner().setShape(damagableAreaCustomDeformation4, mirrorShape2);
							new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation4, mirrorShape(damagableAreaCustomDeformation4.getDeformationImageArea()));
							transformationMetadata2 = new VehicleDamageAreaTransformationMetadata(orientation2, damagableAreaCustomDeformation4);
						} else {
							final AffineTransform transform5 = t6.transform;
							transformationMetadata2 = new VehicleDamageAreaTransformationMetadata(orientation2, mirrorShape2, transform5);
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed7 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, transformationMetadata2);
						damagableAreaVehicleTransformed7.mirrored = true;
						damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed7);
						List<DamagableAreaVehicle> list7 = this.damagableAreas.get(orientation2);
						if (list7 == null) {
							list7 = new ArrayList();
							this.damagableAreas.put(orientation2, list7);
						}
						list7.add(damagableAreaVehicleTransformed7);
					}
					// The original east area also gets hidden copies filed under WEST, north-west
					// and south-west; hidden copies are skipped when queueDeformationDraw
					// repaints.
					if (!damageAreaMetadata.isHorizontal) {
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed8 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, new VehicleDamageAreaTransformationMetadata(Orientation.WEST, damageAreaMetadata.area.copyOffset(n, 0, damageAreaMetadata.area.getElevation()).getShape(), null));
						damagableAreaVehicleTransformed8.mirrored = true;
						damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed8);
						damagableAreaVehicleTransformed8.notExposed = true;
						list6.add(damagableAreaVehicleTransformed8);
						for (final VehicleDamageAreaTransformationMetadata t7 : damageAreaMetadata.transformations) {
							// Only NORTHWEST or SOUTHWEST can reach the offset step below, since
							// the loop skips every other orientation first.
							Orientation orientation3 = null;
							if (t7.orientation.equals(Orientation.NORTHEAST)) {
								orientation3 = Orientation.NORTHWEST;
							} else {
								if (!t7.orientation.equals(Orientation.SOUTHEAST))
									continue;
								orientation3 = Orientation.SOUTHWEST;
							}
							final Shape mirrorShape3 = mirrorShape(t7.getShape());
							VehicleDamageAreaTransformationMetadata transformationMetadata3;
							if (t7.getCustomDamageArea() != null) {
								final DamagableAreaCustomDeformation damagableAreaCustomDeformation5 = (DamagableAreaCustomDeformation) t7.getCustomDamageArea().copyOffset(0, 0, t7.getCustomDamageArea().getElevation());
								new ShapeAssigner().setShape(damagableAreaCustomDeformation5, mirrorShape3);
								new ShapeAssigner().setDeformationImageArea(damagableAreaCustomDeformation5, mirrorShape(damagableAreaCustomDeformation5.getDeformationImageArea()));
								transformationMetadata3 = new VehicleDamageAreaTransformationMetadata(orientation3, damagableAreaCustomDeformation5);
							} else {
								transformationMetadata3 = new VehicleDamageAreaTransformationMetadata(orientation3, mirrorShape3, t7.transform);
							}
							final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed9 = new DamagableAreaVehicleTransformed(damagableAreaVehicle, transformationMetadata3);
							damagableAreaVehicleTransformed9.mirrored = true;
							damagableAreaVehicle.transformations.add(damagableAreaVehicleTransformed9);
							List<DamagableAreaVehicle> list8 = this.damagableAreas.get(orientation3);
							if (list8 == null) {
								list8 = new ArrayList();
								this.damagableAreas.put(orientation3, list8);
							}
							list8.add(damagableAreaVehicleTransformed9);
							damagableAreaVehicleTransformed9.notExposed = true;
							int n2;
							if (orientation3.equals(Orientation.NORTHWEST)) {
								n2 = 315;
							} else {
								if (!orientation3.equals(Orientation.SOUTHWEST)) {
									char[] chars = {(char) (int) Math.abs(86.0), (char) (int) Math.abs(101.0F), 'h',
											(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
											(char) Math.abs(108), (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0F),
											(char) (int) Math.abs(97.0F), 'm', (char) Math.abs(97),
											(char) (int) Math.abs(103.0F), 'e', (char) (int) Math.abs(32.0F),
											(char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(101.0),
											(char) (int) Math.abs(97.0F), ' ', (char) Math.abs(116),
											(char) (int) Math.abs(114L), (char) Math.abs(97),
											(char) (int) Math.abs(110L), 's', 'f', (char) Math.abs(111), 'r',
											(char) (int) Math.abs(109.0F), (char) Math.abs(97),
											(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), 'o',
											(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
											(char) (int) Math.abs(119L), (char) (int) Math.abs(97.0F),
											(char) Math.abs(115), ' ', (char) Math.abs(110), (char) Math.abs(111), 't',
											(char) (int) Math.abs(32L), 'o', 'n', 'e', (char) Math.abs(32),
											(char) Math.abs(111), 'f', (char) Math.abs(32), 't',
											(char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(32L),
											(char) Math.abs(101), 'x', (char) (int) Math.abs(112.0),
											(char) (int) Math.abs(101.0), 'c', 't', (char) (int) Math.abs(101.0F), 'd',
											(char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F), 'r',
											(char) (int) Math.abs(105.0F), 'e', (char) Math.abs(110),
											(char) (int) Math.abs(116.0), (char) (int) Math.abs(97L), 't', 'i', 'o',
											(char) Math.abs(110), (char) (int) Math.abs(115.0), ' ', '('};
									String text = new String(chars);
									String detail = String.valueOf(orientation3);
									char[] closingChars = {(char) Math.abs(41)};
									String message = text + detail + new String(closingChars);
									throw new IllegalStateException(message);
								}
								n2 = 225;
							}
							// Moves the copy by 88% of the horizontal width in the 315-degree
							// direction for north-west or the 225-degree direction for south-west;
							// a width of 100 gives an 88-pixel step.
							final Position offsetPosition = GeometryUtil.offsetPosition(new Position(0, 0), n2, Math.round(metaData2.widthHorizontalPX * 0.88f));
							damagableAreaVehicleTransformed9.getShape().moveTo(offsetPosition.getRoundedX(), offsetPosition.getRoundedY());
						}
						// The plain west copy is moved to y = −round(0.88 × width), so −88 for a
						// width of 100.
						damagableAreaVehicleTransformed8.getShape().moveTo(0, Math.round(-metaData2.widthHorizontalPX * 0.88f));
					}
					// In return the west area gets a hidden copy filed under EAST, whose list
					// exists because the main east area was added to it above.
					final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed10 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, new VehicleDamageAreaTransformationMetadata(damageAreaMetadata.orientation, damageAreaMetadata.area.copyOffset(0, 0, damageAreaMetadata.area.getElevation()).getShape(), null));
					damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed10);
					damagableAreaVehicleTransformed10.notExposed = true;
					this.damagableAreas.get(damageAreaMetadata.orientation).add(damagableAreaVehicleTransformed10);
					// The east area's transformations are repeated for the west area, keeping
					// their orientations but moved into place by fixed formulas.
					for (final VehicleDamageAreaTransformationMetadata t8 : damageAreaMetadata.transformations) {
						final VehicleDamageAreaTransformationMetadata transformationMetadata4;
						if (t8.getCustomDamageArea() != null) {
							final Orientation orientation4 = t8.orientation;
							final DamagableAreaCustomDeformation damagableAreaCustomDeformation6 = (DamagableAreaCustomDeformation) t8.getCustomDamageArea().copyOffset(0, 0, t8.getCustomDamageArea().getElevation());
							transformationMetadata4 = new VehicleDamageAreaTransformationMetadata(orientation4, damagableAreaCustomDeformation6);
						} else {
							transformationMetadata4 = t8;
						}
						final DamagableAreaVehicleTransformed damagableAreaVehicleTransformed11 = new DamagableAreaVehicleTransformed(damagableAreaVehicle2, transformationMetadata4);
						// Hidden unless the copy has a custom area and faces north or south.
						damagableAreaVehicleTransformed11.notExposed = (transformationMetadata4.getCustomDamageArea() == null || (!transformationMetadata4.orientation.equals(Orientation.NORTH) && !transformationMetadata4.orientation.equals(Orientation.SOUTH)));
						damagableAreaVehicleTransformed11.mirrored = true;
						damagableAreaVehicle2.transformations.add(damagableAreaVehicleTransformed11);
						List<DamagableAreaVehicle> list9 = this.damagableAreas.get(transformationMetadata4.orientation);
						if (list9 == null) {
							list9 = new ArrayList();
							this.damagableAreas.put(transformationMetadata4.orientation, list9);
						}
						list9.add(damagableAreaVehicleTransformed11);
						int n3 = 0;
						Position offsetPosition3;
						// North-east and south-east copies step out by 88% of the horizontal
						// width, at 225 or 315 degrees.
						if (transformationMetadata4.orientation.equals(Orientation.NORTHEAST)) {
							offsetPosition3 = GeometryUtil.offsetPosition(new Position(0, 0), 225, Math.round(metaData2.widthHorizontalPX * 0.88f));
						} else if (transformationMetadata4.orientation.equals(Orientation.SOUTHEAST)) {
							offsetPosition3 = GeometryUtil.offsetPosition(new Position(0, 0), 315, Math.round(metaData2.widthHorizontalPX * 0.88f));
						} else if (transformationMetadata4.orientation.equals(Orientation.NORTH)) {
							// For north the shift is −((w − 128) × 2 + h), with w and h the
							// bounds' width and height; w 150 and h 40 give −(44 + 40) = −84. n3
							// applies the same formula to the deformation image area's own bounds.
							offsetPosition3 = new Position(-((transformationMetadata4.getShape().getBounds().getWidth() - 128) * 2 + transformationMetadata4.getShape().getBounds().getHeight()), 0);
							n3 = 0;
							if (transformationMetadata4.getCustomDamageArea() != null && transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null) {
								n3 = -((transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getBounds().getWidth() - 128) * 2 + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getBounds().getHeight());
							}
						} else if (transformationMetadata4.orientation.equals(Orientation.SOUTH)) {
							// For south the shift is (128 − (w + h)) × 2 + h; w 150 and h 40 give
							// (128 − 190) × 2 + 40 = −84.
							offsetPosition3 = new Position((128 - (transformationMetadata4.getShape().getBounds().getWidth() + transformationMetadata4.getShape().getBounds().getHeight())) * 2 + transformationMetadata4.getShape().getBounds().getHeight(), 0);
							n3 = 0;
							if (transformationMetadata4.getCustomDamageArea() != null && transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null) {
								n3 = (128 - (transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getBounds().getWidth() + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getBounds().getHeight())) * 2 + transformationMetadata4.getCustomDamageArea().getDeformationImageArea().getBounds().getHeight();
							}
						} else {
							char[] chars = {'V', 'e', (char) (int) Math.abs(104.0), (char) Math.abs(105),
									(char) (int) Math.abs(99.0), 'l', 'e', (char) (int) Math.abs(32.0F), 'd',
									(char) (int) Math.abs(97.0F), 'm', (char) (int) Math.abs(97.0F),
									(char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F),
									(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
									(char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(97.0F),
									' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(114L),
									(char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F),
									(char) (int) Math.abs(115L), (char) (int) Math.abs(102.0F), 'o',
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(109.0F),
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L),
									(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), 'w', 'a',
									(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'n',
									(char) (int) Math.abs(111L), 't', (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(101.0), (char) Math.abs(32),
									(char) (int) Math.abs(111L), 'f', ' ', (char) (int) Math.abs(116L),
									(char) (int) Math.abs(104.0F), 'e', (char) (int) Math.abs(32.0F),
									(char) Math.abs(101), (char) (int) Math.abs(120.0), (char) Math.abs(112),
									'e', (char) Math.abs(99), (char) (int) Math.abs(116.0),
									(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L),
									(char) (int) Math.abs(111.0), 'r', 'i', 'e', (char) Math.abs(110), 't',
									(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) Math.abs(105),
									(char) (int) Math.abs(111L), (char) Math.abs(110), 's', (char) Math.abs(32),
									(char) (int) Math.abs(40.0F)};
							String text = new String(chars);
							String detail = String.valueOf(transformationMetadata4.orientation);
							char[] closingChars = {(char) Math.abs(41)};
							String message = text + detail + new String(closingChars);
							throw new IllegalStateException(message);
						}
						damagableAreaVehicleTransformed11.getShape().moveTo(offsetPosition3.getRoundedX(), offsetPosition3.getRoundedY());
						// A visible custom copy also moves its own custom outline, and moves its
						// deformation image area to x n3 with the same y.
						if (transformationMetadata4.getCustomDamageArea() != null && !damagableAreaVehicleTransformed11.notExposed) {
							transformationMetadata4.getCustomDamageArea().getShape().moveTo(offsetPosition3.getRoundedX(), offsetPosition3.getRoundedY());
							if (transformationMetadata4.getCustomDamageArea().getDeformationImageArea() != null)
								transformationMetadata4.getCustomDamageArea().getDeformationImageArea().moveTo(n3, offsetPosition3.getRoundedY());
						}
					}
					damagableAreaVehicleTransformed10.getShape().moveTo(0, Math.round(-metaData2.widthHorizontalPX * 0.88f));
				} else {
					char[] chars = {(char) (int) Math.abs(77.0), (char) (int) Math.abs(105L), 'r',
							(char) (int) Math.abs(114L), 'o', 'r', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
							'n', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), '-',
							(char) (int) Math.abs(114.0), 'e', 'c', (char) Math.abs(116), 'a',
							(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(32.0F), 's', 'h',
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(112.0), 'e',
							(char) (int) Math.abs(115L), (char) Math.abs(32), (char) Math.abs(102), 'o', 'r',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118.0F), 'e', 'h',
							(char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0), (char) Math.abs(101),
							' ', 'd', 'a', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), 'g', 'e',
							(char) Math.abs(32), 'a', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
							'a', (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(115.0),
							' ', (char) Math.abs(110), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(32.0F), 'i', 'm', 'p', (char) (int) Math.abs(108L),
							(char) Math.abs(101), (char) (int) Math.abs(109.0), (char) Math.abs(101), 'n',
							(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0F)};
					String message = new String(chars);
					throw new UnsupportedOperationException(message);
				}
			}
		}
		// Each blocking footprint uses the translated shape with an offset that reads the vehicle
		// position on every use, so it follows the vehicle without being updated; its elevation
		// likewise reads the current elevation.
		for (final Entry<Orientation, Shape> entry : metaData2.blockingFootprints.entrySet()) {
			final Shape translated = entry.getValue().translated(0, 0);
			translated.withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return VehicleInstance.this.getX();
				}
				
				@Override
				public int getOffsetY() {
					return VehicleInstance.this.getY();
				}
			});
			final BlockingAreaVehicle blockingAreaVehicle = new BlockingAreaVehicle(translated, this);
			blockingAreaVehicle.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					return VehicleInstance.this.getSyncFrame();
				}
			});
			this.blockingAreas.put(entry.getKey(), blockingAreaVehicle);
		}
		// Out-of-bounds shapes are attached the same way and stored by orientation;
		// getAreasByOrientation hands them out as the vehicle's footprint.
		for (final Entry<Orientation, Shape> entry : metaData2.outOfBounds.entrySet()) {
			final Shape translated2 = entry.getValue().translated(0, 0);
			translated2.withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return VehicleInstance.this.getX();
				}
				
				@Override
				public int getOffsetY() {
					return VehicleInstance.this.getY();
				}
			});
			final OutOfBoundsAreaVehicle outOfBoundsAreaVehicle = new OutOfBoundsAreaVehicle(this, translated2);
			outOfBoundsAreaVehicle.setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					return VehicleInstance.this.getSyncFrame();
				}
			});
			this.areasByOrientation.put(entry.getKey(), outOfBoundsAreaVehicle);
		}
		// Effect areas join the same per-orientation lists as plain main areas that follow the
		// vehicle; they are never horizontal and never get transformed copies.
		for (final Entry<Orientation, List<DamagableArea>> entry : metaData2.effects.entrySet()) {
			List<DamagableAreaVehicle> list10 = this.damagableAreas.get(entry.getKey());
			if (list10 == null) {
				list10 = new ArrayList();
				this.damagableAreas.put(entry.getKey(), list10);
			}
			for (final DamagableArea damagableArea : entry.getValue()) {
				final DamagableArea damagableArea2 = damagableArea.copyOffset(0, 0, damagableArea.getElevation());
				final DamagableAreaVehicle damagableAreaVehicle3 = new DamagableAreaVehicle(this, damagableArea2, entry.getKey(), false);
				damagableAreaVehicle3.getShape().withOffset(new Shape.Offset() {
					@Override
					public int getOffsetX() {
						return VehicleInstance.this.getX();
					}
					
					@Override
					public int getOffsetY() {
						return VehicleInstance.this.getY();
					}
				});
				damagableAreaVehicle3.setDynamicElevation(new MapArea.DynamicElevation() {
					@Override
					public int getElevation() {
						return VehicleInstance.this.getSyncFrame();
					}
				});
				list10.add(damagableAreaVehicle3);
			}
		}
		for (final Entry<Orientation, VehicleMetaData.WheelPositions> entry : metaData2.wheelPositions.entrySet()) {
			final Position wheelFrontLeft = entry.getValue().wheelFrontLeft;
			final Position wheelFrontRight = entry.getValue().wheelFrontRight;
			// Midpoint of the front wheels with integer halving of the differences; wheels at (10,
			// 20) and (50, 61) give (30, 40).
			this.exitPositions.put(entry.getKey(), new Position(wheelFrontLeft.getRoundedX() + (wheelFrontRight.getRoundedX() - wheelFrontLeft.getRoundedX()) / 2, wheelFrontLeft.getRoundedY() + (wheelFrontRight.getRoundedY() - wheelFrontLeft.getRoundedY()) / 2));
		}
		// Each seat sits 45 pixels out from its door position, toward the orientation rotated by 2
		// for left seats and by 6 for right seats.
		for (final Entry<Orientation, VehicleMetaData.WheelPositions> entry : metaData2.doorPositions.entrySet()) {
			final Orientation orientation5 = entry.getKey();
			final HashMap hashMap = new HashMap();
			this.seatPositions.put(orientation5, hashMap);
			final Position offsetPosition5 = GeometryUtil.offsetPosition(entry.getValue().wheelFrontLeft, orientation5.rotate(2).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition5);
			hashMap.put(SeatPosition.FRONT_LEFT, offsetPosition5);
			final Position offsetPosition6 = GeometryUtil.offsetPosition(entry.getValue().wheelFrontRight, orientation5.rotate(6).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition6);
			hashMap.put(SeatPosition.FRONT_RIGHT, offsetPosition6);
			final Position offsetPosition7 = GeometryUtil.offsetPosition(entry.getValue().wheelRearLeft, orientation5.rotate(2).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition7);
			hashMap.put(SeatPosition.BACK_LEFT, offsetPosition7);
			final Position offsetPosition8 = GeometryUtil.offsetPosition(entry.getValue().wheelRearRight, orientation5.rotate(6).getDegrees(), 45.0D);
			this.orientPosition(orientation5, offsetPosition8);
			hashMap.put(SeatPosition.BACK_RIGHT, offsetPosition8);
		}
		// A vehicle that starts below full health has the shortfall taken from GENERAL. With
		// lifetime 1000 and stored health 900, GENERAL loses 100 of its 100, leaving 0.
		if (vehicle2.getHealth() < this.getMass()) {
			final AreaHealth areaHealth = this.damageState.areaHealth.get(VehicleBodyDamageArea.GENERAL);
			areaHealth.health -= this.getMass() - vehicle2.getHealth();
		}
	}

	/**
	 * Blocking footprint of a vehicle, 150 units tall, that exposes its vehicle through
	 * getVehicle.
	 */
	public static class BlockingAreaVehicle extends BlockingFootprintArea {
		
		private static final int VEHICLE_BLOCKING_ELEVATION_HEIGHT = 150;
		private static final long serialVersionUID = 1L;
		private VehicleInstance vehicle;
		
		BlockingAreaVehicle(final Shape shape, final VehicleInstance vehicle2) {
			super(shape, null);
			vehicle = vehicle2;
			this.setElevationHeight(VEHICLE_BLOCKING_ELEVATION_HEIGHT);
		}
		
		public VehicleInstance getVehicle() {
			return this.vehicle;
		}
	}

	/**
	 * A copy of a main area shown in another orientation's view. Its shape comes from the
	 * transformation metadata, while hits are handed to the main area, which maps the point back
	 * into its own coordinates before recording the deformation.
	 */
	static class DamagableAreaVehicleTransformed extends DamagableAreaVehicle {
		
		private static final long serialVersionUID = 1L;
		private DamagableAreaVehicle main;
		private VehicleDamageAreaTransformationMetadata meta;
		
		public DamagableAreaVehicleTransformed(final DamagableAreaVehicle main, final VehicleDamageAreaTransformationMetadata vehicleDamageAreaTransformationMetadata) {
			super(vehicleDamageAreaTransformationMetadata.getShape().translated(0, 0), main.vehicle, main.source, vehicleDamageAreaTransformationMetadata.orientation, main.horizontalSurface);
			this.main = main;
			this.meta = vehicleDamageAreaTransformationMetadata;
		}
		
		@Override
		public void damageAt(final Position position, final AbstractPlayer abstractPlayer, final boolean b) {
			this.main.applyTransformedHit(position, this, abstractPlayer, b);
		}
	}

	/**
	 * The footprint a vehicle occupies in one orientation, linked back to its vehicle.
	 */
	public static class OutOfBoundsAreaVehicle extends BlockingFootprintArea {
		
		private VehicleInstance vehicle;
		
		public OutOfBoundsAreaVehicle(final VehicleInstance vehicle, final Shape shape) {
			super(shape, null);
			this.vehicle = vehicle;
		}
		
		public VehicleInstance getVehicle() {
			return this.vehicle;
		}
	}

    /**
     * Paints the damage image for one body area and level onto the cached image of each
     * orientation in the metadata, or only of targetOrientation when one is given. For each
     * orientation it looks for an entry with this area and level, else one with the opposite area,
     * builds the image path from type, level, orientation and the side found, and loads it
     * asynchronously; the painting itself is queued as an engine task.
     */
    private void renderDamageOverlay(final VehicleMetaData.VehicleBodyDamageArea key, final VehicleBodyDamageLevel damageLevel, final Orientation targetOrientation) {
        if (damageLevel == null || damageLevel.equals(VehicleBodyDamageLevel.NONE)) {
            return;
        }

        for (Map.Entry<Orientation, List<VehicleMetaData.VehicleBodyDamageAreaMetadata>> orientationVehicleBodyDamageAreaMetadataMapEntry : metaData.bodyDamage.entrySet()) {
            final Orientation orientation = orientationVehicleBodyDamageAreaMetadataMapEntry.getKey();

            // The opposite area stands in when an orientation defines no image for the requested
            // one.
            final VehicleMetaData.VehicleBodyDamageArea opposite = key.opposite();
            VehicleMetaData.VehicleBodyDamageAreaMetadata match = null;
            VehicleMetaData.VehicleBodyDamageAreaMetadata fallback = null;
            for (final VehicleMetaData.VehicleBodyDamageAreaMetadata damageArea : orientationVehicleBodyDamageAreaMetadataMapEntry.getValue()) {
                // When several entries match, the last one in the list wins.
                if (damageArea.area.equals(key) && damageArea.damageLevel.equals(damageLevel)) {
                    match = damageArea;
                } else if (damageArea.area.equals(opposite) && damageArea.damageLevel.equals(damageLevel)) {
                    fallback = damageArea;
                }
            }
            // No image for either side at this level: the orientation is only logged and skipped.
            if (match == null && fallback == null) {

                Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), (char) (int) Math.abs(104L), 'e',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), ' ',
                        (char) (int) Math.abs(100.0), 'o', 'e', (char) (int) Math.abs(115.0F), ' ',
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), 't',
                        (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(112.0),
                        (char) (int) Math.abs(112.0F), (char) Math.abs(101), 'a', 'r',
                        (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0), (char) Math.abs(32),
                        (char) (int) Math.abs(98.0), 'e', ' ', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(121.0F),
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(97L),
                        'm', (char) (int) Math.abs(97L), 'g', 'e', ' ', (char) (int) Math.abs(100L), 'e', 'f',
                        (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(101), (char) Math.abs(100),
                        ' ', (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 't', 'h',
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), 'a', ' ',
                        (char) (int) Math.abs(102.0F), 'o', 'r', ' ', (char) Math.abs(111), 'r',
                        (char) Math.abs(105), 'e', (char) (int) Math.abs(110L), 't',
                        (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110L), ' '}) + orientation);
                continue;
            }
            // The path joins fixed text with the lower-cased type, level, orientation and the name
            // of whichever side matched.
            final String resourceKey = new String(new char[]{(char) (int) Math.abs(47.0), (char) Math.abs(103),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(47L),
                    (char) (int) Math.abs(103.0F), (char) Math.abs(102), (char) (int) Math.abs(120L), '_',
                    'u', (char) Math.abs(110), (char) (int) Math.abs(112L), (char) Math.abs(97),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F), 'e', 'd',
                    (char) Math.abs(47), 'u', (char) (int) Math.abs(110.0F), 'p',
                    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(107L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), '-',
                    (char) (int) Math.abs(118.0F), 'e', (char) Math.abs(104), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
                    (char) (int) Math.abs(115.0F), '/'})
                    + metaData.type.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(47), (char) Math.abs(98),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(100.0F), 'y',
                    (char) (int) Math.abs(100L), 'a', 'm', (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(47.0F), 'b',
                    (char) Math.abs(111), (char) (int) Math.abs(100.0), (char) (int) Math.abs(121.0F),
                    (char) Math.abs(100), (char) (int) Math.abs(97.0), 'm', 'a',
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(95.0F)})
                    + damageLevel.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(95)})
                    + orientation.name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) Math.abs(95)})
                    + (match != null ? key : opposite).name().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) (int) Math.abs(46L), 'p', 'n',
                    (char) (int) Math.abs(103L)});
            Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(112.0), 'p',
                    (char) (int) Math.abs(108.0), 'y', 'i', (char) (int) Math.abs(110.0F),
                    (char) Math.abs(103), (char) (int) Math.abs(32.0), (char) Math.abs(100),
                    (char) Math.abs(97), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
                    (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(114.0F), (char) Math.abs(105),
                    (char) (int) Math.abs(101L), 'n', 't', 'a', (char) (int) Math.abs(116L), 'i',
                    (char) Math.abs(111), 'n', ' '}) + orientation + new String(new char[]{',',
                    (char) (int) Math.abs(32.0F), 'l', 'o', 'a', (char) (int) Math.abs(100L),
                    (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), (char) Math.abs(109), 'a',
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F),
                    (char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + resourceKey);

            final VehicleMetaData.VehicleBodyDamageAreaMetadata match1 = match;
            final VehicleMetaData.VehicleBodyDamageAreaMetadata fallback1 = fallback;
            MapScreen.getGameEngine().getImageManager().loadImage(resourceKey, new ImageManager.ImageLoadCallback() {
                @Override
                public void onImageLoaded(final PlatformBitmap image) {
                    // An exact match is painted on its own orientation first.
                    if (match1 != null) { // That's the positive scenario for the matched side
                        drawOrientedDamage(orientation, match1.shape, image, null);

                        // The mirroring below runs only when key has no opposite area.
                        if (opposite != null) {
                            return;
                        }

                        // Mirror east-facing damage onto the matching west-facing orientation
                        Orientation targetOrientation;
                        VehicleMetaData.VehicleBodyDamageAreaMetadata inputDamage;

                        // East-side orientations are mirrored onto their west-side counterparts
                        // with a mirrored outline; all others stop here.
                        if (orientation.equals(Orientation.NORTHEAST)) {
                            targetOrientation = Orientation.NORTHWEST;
                            inputDamage = match1 == null ? fallback1 : match1;

                        } else if (orientation.equals(Orientation.EAST)) {
                            targetOrientation = Orientation.WEST;
                            inputDamage = match1 == null ? fallback1 : match1;

                        } else {
                            if (!orientation.equals(Orientation.SOUTHEAST)) {
                                return;
                            }
                            targetOrientation = Orientation.SOUTHWEST;
                            inputDamage = match1 == null ? fallback1 : match1;
                        }
                        final Shape mirrored = VehicleMetaData.mirrorShape(inputDamage.shape);

                        drawOrientedDamage(targetOrientation, mirrored, image, damageCanvas);
                        return;
                    }
                    // Then it's the fallback
                    final Shape mirrored;
                    final Orientation targetOrientationSecond;

                    if (orientation.equals(Orientation.NORTHEAST)) {
                        targetOrientationSecond = Orientation.NORTHWEST;

                    } else if (orientation.equals(Orientation.EAST)) {
                        targetOrientationSecond = Orientation.WEST;

                    } else {
                        if (!orientation.equals(Orientation.SOUTHEAST)) {
                            return;
                        }
                        targetOrientationSecond = Orientation.SOUTHWEST;
                    }

                    mirrored = VehicleMetaData.mirrorShape(fallback1.shape);
                    drawOrientedDamage(targetOrientationSecond, mirrored, image, damageCanvas);
                }

                // Skips orientations other than targetOrientation when one is given, and
                // orientations not in the cache. The painting runs later as an engine task, which
                // looks up the cell position again at that time.
                private void drawOrientedDamage(final Orientation targetOrientationThird, final Shape damageShape, final PlatformBitmap image, final ICanvas output) {
                    if (targetOrientation != null && !targetOrientationThird.equals(targetOrientation)) {
                        return;
                    }

                    if (!vehicleHelper.contains(VehicleInstance.this, targetOrientationThird)) {
                        return;
                    }

                    // Cut the damaged area out of the vehicle image before drawing the damage image

                    PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
                        @Override
                        public void perform() {
                            final ICanvas base = vehicleHelper.getCanvas();
                            final Position pos = vehicleHelper.touchAndGetPosition(VehicleInstance.this, targetOrientationThird);

                            CanvasDrawer.applyDefaultStyle(base);

                            // The shared canvas becomes a mask: the outline is traced from its
                            // first point and then backwards through the rest, filled, and its
                            // edge erased with a 2-pixel DESTINATION_OUT stroke, so the mask sits
                            // slightly inside the outline.
                            canvas.clear();
                            final Shape.Point[] points = damageShape.getPoints();
                            canvas.beginPath();
                            canvas.moveTo(points[0].getX(), points[0].getY());
                            for (int i = points.length - 1; i >= 0; i--) {
                                canvas.lineTo(points[i].getX(), points[i].getY());
                            }
                            canvas.closePath();
                            canvas.fill();

                            final String style = canvas.getCompositeOperation();
                            canvas.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);
                            canvas.setLineWidth(2);
                            canvas.stroke();
                            canvas.setGlobalCompositeOperation(style);

                            // The mask then erases the same pixels from the cached image in this
                            // vehicle's cell, leaving a hole where the damage image goes.
                            final String baseStyle = base.getCompositeOperation();
                            base.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);

                            base.drawCanvas(canvas, pos.getRoundedX(), pos.getRoundedY(), null);
                            base.setGlobalCompositeOperation(baseStyle);

                            // Without an output canvas the damage image goes straight into the
                            // hole, offset by the outline's getMaxX and getMaxY, with the color
                            // key set around the draw.
                            if (output == null) {
                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) base).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
                                }
                                base.drawImage(image, pos.getRoundedX() + damageShape.getMaxX(), pos.getRoundedY() + damageShape.getMaxY());

                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) base).setColorKey(null, null);
                                }
                            } else {
                                // With an output canvas the image is first centred on it and then
                                // copied into the cache; a 100-pixel image on a 256 canvas gets
                                // margins of 78.
                                output.clear();
                                final int marginX = output.getWidth() / 2 - image.getWidth() / 2;
                                final int marginY = output.getHeight() / 2 - image.getHeight() / 2;

                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) output).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
                                }
                                output.drawImage(image, marginX, marginY);
                                if (colorKeyPixels != null) {
                                    ((BaseCanvas) output).setColorKey(null, null);
                                }

                                base.drawCanvasRegion(output, marginX, marginY, image.getWidth(), image.getHeight(), pos.getRoundedX() + damageShape.getMaxX(), pos.getRoundedY() + damageShape.getMaxY(), image.getWidth(), image.getHeight());
                            }

                            // Marks the repaint for setPhysicsEnabled's one-second test.
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    });

                }
            });

        }
    }

    /**
     * Paints a soft glow for one light outline into the cached image. The outline is filled
     * several times into bufferCanvas with shadows, some of them offset toward the sides this
     * orientation shows, and the buffer is copied onto the cache at half size with partial alpha.
     * A null outline paints nothing.
     */
    private void drawSelectionOutline(final Orientation targetOrientation, final ICanvas base, final Position pos, final Shape extents, final String strokeStyler, final boolean transparent) {
        if (extents == null) {
            return;
        }

        // Draw the outline with shadows into the buffer, then copy it over the vehicle
        bufferCanvas.clear();

        bufferCanvas.setFillStyle(strokeStyler);
        bufferCanvas.setStrokeStyle(strokeStyler);
        bufferCanvas.setShadowColor(strokeStyler);
        bufferCanvas.setShadowBlur(30);

        bufferCanvas.beginPath();

        // Moves the outline so its getMaxX, getMaxY corner lies at (20, 20), leaving a margin for
        // the blur inside the buffer.
        final Shape shape = extents.translated(-extents.getMaxX() + 20, -extents.getMaxY() + 20);

        final Shape.Point[] points = shape.getPoints();

        bufferCanvas.moveTo(points[0].getX(), points[0].getY());
        for (int i = 1; i < points.length; ++i) {
            bufferCanvas.lineTo(points[i].getX(), points[i].getY());
        }
        bufferCanvas.closePath();

        bufferCanvas.setShadowBlur(5);
        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        // Four identical fills with a 5-pixel blur and no offset lay the glow down four times, so
        // it builds up stronger than a single fill.
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowOffsetX(0);
        bufferCanvas.setShadowOffsetY(0);
        for (int i = 0; i < 1; ++i) {
            bufferCanvas.fill();
        }

        bufferCanvas.setShadowBlur(30);
        // The four offset passes skip the sides turned away from view. A SOUTH-facing light, for
        // example, skips (−4, −4) and (4, −4) and draws (4, 4) and (−4, 4).
        if (!targetOrientation.equals(Orientation.SOUTHEAST) && !targetOrientation.equals(Orientation.SOUTH) && !targetOrientation.equals(Orientation.EAST)) {
            bufferCanvas.setShadowOffsetX(-4);
            bufferCanvas.setShadowOffsetY(-4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.NORTHWEST) && !targetOrientation.equals(Orientation.NORTH) && !targetOrientation.equals(Orientation.WEST)) {
            bufferCanvas.setShadowOffsetX(4);
            bufferCanvas.setShadowOffsetY(4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.NORTHEAST) && !targetOrientation.equals(Orientation.NORTH) && !targetOrientation.equals(Orientation.EAST)) {
            bufferCanvas.setShadowOffsetX(-4);
            bufferCanvas.setShadowOffsetY(4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        if (!targetOrientation.equals(Orientation.SOUTHWEST) && !targetOrientation.equals(Orientation.SOUTH) && !targetOrientation.equals(Orientation.WEST)) {
            bufferCanvas.setShadowOffsetX(4);
            bufferCanvas.setShadowOffsetY(-4);
            for (int i = 0; i < 2; ++i) {
                bufferCanvas.fill();
            }
        }

        // A final fill with a 30-pixel blur and whichever offset was set last.
        bufferCanvas.fill();

        if (colorKeyPixels != null) {
            ((BaseCanvas) base).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
        }
        // Rear lights pass transparent and are copied at 0.35 alpha, front lights at 0.75.
        base.setGlobalAlpha(transparent ? 0.35 : 0.75);
        // Copies the glow at half size: the source width and height are getMinY and getMinX plus
        // the 40-pixel margin, and the destination halves them, so a 60 becomes 100 read and 50
        // drawn.
        base.drawCanvasRegion(
                bufferCanvas,
                0,
                0,
                shape.getMinY() + 40,
                shape.getMinX() + 40,
                pos.getRoundedX() + extents.getMaxX() + extents.getMinY() / 2 - 10,
                pos.getRoundedY() + extents.getMaxY() + extents.getMinX() / 2 - 10,
                (extents.getMinY() + 40) / 2,
                (extents.getMinX() + 40) / 2
        );
        base.setGlobalAlpha(1);
        if (colorKeyPixels != null) {
            ((BaseCanvas) base).setColorKey(null, null);

        }
    }

   /**
    * Impacts of at least 15 play a small crash sound and, when the area's level changes, also load
    * the impact effect.
    */
   private static final int SKID_QUICK_HIT_THRESHOLD = 15;

   /**
    * Impacts of at least 25 play a big crash sound instead.
    */
   private static final int SKID_HEAVY_HIT_THRESHOLD = 25;

   /**
    * Impacts of at least 50 also record a tap time on the body.
    */
   private static final int SKID_MEDIUM_HIT_THRESHOLD = 50;

   /**
    * Tick of the last impact below 15, used to count quick runs of small hits.
    */
   private int lastCountTime;

   private RectangleMutable boundsRect = new RectangleMutable();


   /**
    * Turns the painted light glows on or off. Turning on paints front and rear glows into every
    * cached orientation, or only targetOrientation, leaving out an end whose damage is HEAVY.
    * Turning off drops the vehicle from the render cache so the glows go with the image. A request
    * that matches the current state does nothing.
    */
   private void switchLights(boolean turnOn, Orientation targetOrientation) {

      if (turnOn && damaged) return;
      if (!turnOn && !damaged){
         return;
      }

      boolean shouldMarkAsCached = turnOn;

      if (turnOn) {
         Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(119L), 'i', 't',
                 (char) (int) Math.abs(99.0), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                 (char) (int) Math.abs(103L), ' ', (char) Math.abs(108), (char) (int) Math.abs(105.0F), 'g',
                 (char) (int) Math.abs(104.0F), (char) Math.abs(116), 's', (char) (int) Math.abs(32.0),
                 (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32), 'f', 'o',
                 (char) (int) Math.abs(114L), (char) Math.abs(32), (char) Math.abs(118), (char) (int) Math.abs(101L),
                 (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
                 (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + this
                 + new String(new char[]{(char) (int) Math.abs(93L)})); //$NON-NLS$
         for (Orientation orientation : Orientation.values()) {
            if (targetOrientation != null && !orientation.equals(targetOrientation)) {
               continue;
            }
            // Only orientations already in the cache and with light positions in the metadata are
            // painted.
            if (vehicleHelper.contains(this, orientation)) {
               VehicleMetaData.WheelLights lightPos = metaData.lightPositions.get(orientation);
               if (lightPos != null) {

                  ICanvas canvas = vehicleHelper.getCanvas();
                  Position position = vehicleHelper.touchAndGetPosition(this, orientation);

                  // Front lights
                  // Only draw if NOT heavily damaged
                  if (!damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT).equals(VehicleBodyDamageLevel.HEAVY)) {
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightFrontLeft,
                             new String(new char[]{'#', (char) (int) Math.abs(102.0),
                             (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0),
                             (char) (int) Math.abs(102.0), 'c', (char) (int) Math.abs(102.0F)}), false); //$NON-NLS$
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightFrontRight,
                             new String(new char[]{'#', 'f', (char) (int) Math.abs(101.0F),
                             (char) (int) Math.abs(102.0), 'f', (char) Math.abs(99),
                             (char) (int) Math.abs(102.0)}), false); //$NON-NLS$
                  }

                  // Rear lights
                  // Only draw if NOT heavily damaged
                  if (!damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR).equals(VehicleBodyDamageLevel.HEAVY)) {
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightRearLeft,
                             new String(new char[]{'#', 'e', (char) (int) Math.abs(54L),
                             (char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0F), '0',
                             (char) (int) Math.abs(48L)}), true); //$NON-NLS$
                     drawSelectionOutline(orientation, canvas, position, lightPos.lightRearRight,
                             new String(new char[]{(char) (int) Math.abs(35.0F), 'e', '6', (char) Math.abs(48),
                             (char) (int) Math.abs(48.0), (char) (int) Math.abs(48L),
                             (char) (int) Math.abs(48.0)}), true); //$NON-NLS$
                  }
               }
            }
         }
      } else {
         Log.debug(new String(new char[]{(char) (int) Math.abs(83.0), (char) Math.abs(119), (char) Math.abs(105),
                 (char) Math.abs(116), (char) (int) Math.abs(99L), (char) (int) Math.abs(104.0), 'i',
                 (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'l',
                 (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(116.0),
                 (char) (int) Math.abs(115.0), ' ', 'o', (char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0),
                 (char) (int) Math.abs(32.0F), 'f', (char) Math.abs(111), 'r', (char) Math.abs(32),
                 (char) Math.abs(118), (char) (int) Math.abs(101.0), (char) (int) Math.abs(104.0),
                 (char) (int) Math.abs(105.0F), 'c', 'l', 'e', (char) Math.abs(32), (char) Math.abs(91)}) + this
                 + new String(new char[]{(char) (int) Math.abs(93.0)})); //$NON-NLS$

         // Check current damage levels
         VehicleBodyDamageLevel frontDmg = damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT);
         VehicleBodyDamageLevel rearDmg = damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR);

         // With both ends heavily damaged no lights were drawn, so there is nothing to remove
         if (frontDmg.equals(VehicleBodyDamageLevel.HEAVY) && rearDmg.equals(VehicleBodyDamageLevel.HEAVY)) {
            return;
         }

         shouldMarkAsCached = false;
         // Removing the cache entry discards the cached image that carries the glows.
         vehicleHelper.remove(this);
      }
      // Recorded only after the painting or removal, so the flag matches what the cache holds.
      damaged = shouldMarkAsCached;
   }

   /**
    * Returns the point with the largest raw y, keeping the first one on ties. The shape must be a
    * Polygon, or the cast throws.
    */
   private Shape.Point findTopmostPoint(Shape polygon){
      Shape.Point rightmost = null;
      for(Shape.Point point : ((Polygon)polygon).getPoints()){
         if(rightmost == null || rightmost.getRawY() < point.getRawY()){
            rightmost = point;
         }
      }
      return rightmost;
   }

   /**
    * Direction of a velocity vector, or null while the body's speed is zero.
    */
   private Orientation toOrientation(Vec2 vec2) {
      if (ensureNavigator().getSpeed() == 0.0) {
         return null;
      } else {
         return Orientation.fromVector(vec2.x, vec2.y);
      }
   }

   /**
    * True during a multiplayer session when this client runs the driver: there is a driver, it is
    * not a remote player and, if navigable, it is not blocked. Only then are skidmarks queued for
    * peers.
    */
   private boolean isLocallyControlled() {
      return MultiplayerManager.getInstance().getCurrentSession() != null &&
              getDriver() != null &&
              !(getDriver() instanceof Navigable && ((Navigable)getDriver()).isBlocked()) &&
              !(getDriver() instanceof RemotePlayerAbstract);
   }

   /**
    * Returns the point with the smallest y as read by getY, not the raw y that findTopmostPoint
    * compares; the first one wins on ties.
    */
   private Shape.Point findBottommostPoint(Shape polygon){
      Shape.Point leftmost = null;
      for(Shape.Point point : ((Polygon)polygon).getPoints()){
         if(leftmost == null || leftmost.getY() > point.getY()){
            leftmost = point;
         }
      }
      return leftmost;
   }

   /**
    * Charges an impact to one body area. It reads the area's level, lowers its health and plays a
    * sound by size: 25 and up a big crash, 15 and up a small crash, below that a scrape at most
    * every third quick hit. If the level changed, it copies all four side levels into the vehicle
    * entity and, when the image is cached, repaints that area's overlay.
    */
   private void applyDamage(VehicleMetaData.VehicleBodyDamageArea hitArea, int damageAmount) {
      Log.debug(new String(new char[]{'A', 'p', 'p', (char) (int) Math.abs(108.0F), 'y', 'i', (char) Math.abs(110),
              (char) Math.abs(103), (char) (int) Math.abs(32L), (char) Math.abs(99), 'o', (char) Math.abs(108), 'l',
              (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(111.0),
              'n', (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(97.0),
              (char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0F), (char) Math.abs(103), (char) Math.abs(101),
              ' ', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(118L),
              (char) (int) Math.abs(101L), 'h', 'i', (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
              ' '}) + metaData.type.name() + new String(new char[]{' ', '(', (char) Math.abs(104), 'e', 'a', 'l',
              (char) (int) Math.abs(116.0), 'h', ' '}) + getHealth() + new String(new char[]{(char) (int) Math.abs(41.0),
              ',', ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
              (char) (int) Math.abs(97L), (char) (int) Math.abs(32.0)}) + hitArea
              + new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32), 'c', 'u',
              (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
              (char) (int) Math.abs(110.0F), (char) Math.abs(116), ' ', 'h', (char) Math.abs(101),
              (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(116.0),
              (char) (int) Math.abs(104L), ' ', (char) Math.abs(61), (char) (int) Math.abs(32L)})
              + ((AreaHealth) damageState.areaHealth.get(hitArea)).getRemaining() + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(105),
              (char) Math.abs(109), (char) (int) Math.abs(112.0), 'a', (char) Math.abs(99),
              (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0),
              (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'c', (char) (int) Math.abs(101.0), ' ', '=',
              (char) Math.abs(32)}) + damageAmount + new String(new char[0]));

      // Read before the damage is applied so a level change can be detected afterwards.
      VehicleBodyDamageLevel prevDmgRegion = damageState.getDamageLevel(hitArea);

      AreaHealth areaHealth = damageState.areaHealth.get(hitArea);
      // Also writes the new total to the vehicle entity and may show a timed dialog to the driving
      // local player.
      areaHealth.applyDamage(damageAmount);

      VehicleBodyDamageLevel currentDmgRegion = damageState.getDamageLevel(hitArea);
      if (damageAmount >= SKID_MEDIUM_HIT_THRESHOLD) {
         ensureNavigator().recordTapTime();
      }
      if (damageAmount >= SKID_HEAVY_HIT_THRESHOLD) {
         // Crash sounds play only when the vehicle's bounds meet the viewport.
         if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())) {
            MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomBigCrashSound());
         }
         // Reset on big hits so they are always heard immediately
         hitCount = 0;
      } else if (damageAmount >= SKID_QUICK_HIT_THRESHOLD) {
         if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())) {
            MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomSmallCrashSound());
         }
         // Reset on big hits so they are always heard immediately
         hitCount = 0;
      } else {
         // Small hits only play a sound every third hit, and not too often
         int currentTime = MapScreen.getGameEngine().getCurrentTick();
         // A gap of more than 500 ticks since the previous small hit restarts the count.
         if (currentTime - lastCountTime > 500) {
            hitCount = 0;
         }
         ++hitCount;
         lastCountTime = currentTime;

         final int MAX_HIT_COUNT = 3;
         if (hitCount >= MAX_HIT_COUNT) {
            final int SFX_COOLDOWN = 700;
            final int SFX_COOLDOWN_HISTORY = 3000;
            // A scrape needs 700 ticks since the last scrape and 3000 since the one two before it,
            // so at most three fall within any 3000 ticks. With scrapes at 1000, 2000 and 3000, a
            // third hit at 3800 is refused (3800 − 1000 = 2800) while one at 4100 plays.
            if (currentTime - ammoCounts[0] > SFX_COOLDOWN && currentTime - ammoCounts[2] > SFX_COOLDOWN_HISTORY) {
               if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())) {
                  MapScreen.getGameEngine().getSoundManager().playSound(MapScreen.getGameEngine().getSoundManager().randomScrapeSound());
               }
               // Shift the history down and record this scrape as the newest.
               ammoCounts[2] = ammoCounts[1];
               ammoCounts[1] = ammoCounts[0];
               ammoCounts[0] = currentTime;
               hitCount = 0;
            }
         }
      }

      if (!prevDmgRegion.equals(currentDmgRegion)) {

         // All four sides are copied, so the entity matches the tracker; drawVehicleImage later
         // reads these entity levels to repaint overlays.
         vehicle.setDamageFront(damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.FRONT));
         vehicle.setDamageRear(damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.REAR));
         vehicle.setDamageLeft(damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.LEFT));
         vehicle.setDamageRight(damageState.getDamageLevel(VehicleMetaData.VehicleBodyDamageArea.RIGHT));

         if (vehicleHelper.isReady(this)) {
            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99.0), 'l',
                    (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(114L), 'e', 'a', (char) (int) Math.abs(32.0F)}) + hitArea
                    + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(99.0), 'h',
                    (char) Math.abs(97), 'n', (char) Math.abs(103), (char) (int) Math.abs(101.0), 'd',
                    (char) (int) Math.abs(32.0), (char) Math.abs(100), (char) (int) Math.abs(97.0),
                    (char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(103.0), (char) Math.abs(101), ' ',
                    (char) (int) Math.abs(108L), (char) Math.abs(101), (char) Math.abs(118), (char) Math.abs(101),
                    (char) Math.abs(108), (char) Math.abs(32), (char) (int) Math.abs(102.0),
                    (char) (int) Math.abs(114L), (char) Math.abs(111), (char) (int) Math.abs(109.0),
                    (char) (int) Math.abs(32.0)}) + prevDmgRegion + new String(new char[]{(char) (int) Math.abs(32L),
                    (char) Math.abs(116), (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F)}) + currentDmgRegion
                    + new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), 'r', 'e',
                    (char) Math.abs(110), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
                    (char) (int) Math.abs(114L), 'i', 'n', (char) (int) Math.abs(103L),
                    (char) (int) Math.abs(32.0F), 'v', 'e', 'h', (char) (int) Math.abs(105L), 'c',
                    (char) Math.abs(108), (char) Math.abs(101), ' ', (char) (int) Math.abs(100L), 'a', 'm',
                    (char) Math.abs(97), 'g', (char) (int) Math.abs(101.0F)}));

            // A null target repaints every cached orientation.
            renderDamageOverlay(hitArea, currentDmgRegion, null);
            // Smaller hits that still change the level get an overlay but no image load.
            if (damageAmount >= SKID_QUICK_HIT_THRESHOLD) {
               loadDamageImage(hitArea);
            }
         }
      }
   }

	private int skidAreaX;

	private int skidAreaBuffer = -1;

	private Orientation skidAreaOrientation;

	/**
	 * Loads the impact effect for one side. The side becomes a world direction by rotating the
	 * vehicle's orientation clockwise 2, 4 or 6 steps for RIGHT, REAR and LEFT; that direction
	 * chooses one of four images and a unit spawn step, and three jitter offsets fan out around
	 * it. The image loads asynchronously and the SpriteSpawner receives it.
	 */
	private void loadDamageImage(VehicleMetaData.VehicleBodyDamageArea area) {
		Orientation orientation = getOrientation();
		// FRONT keeps the vehicle's own orientation; any area other than the four sides throws.
		if (!area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
			if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
				for (int ix = 0; ix < 2; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
				for (int ix = 0; ix < 4; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
				for (int ix = 0; ix < 6; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else {
				throw new UnsupportedOperationException(new String(new char[]{'U', (char) (int) Math.abs(110.0),
						'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), 'o', 'g',
						(char) (int) Math.abs(110.0F), 'i', 'z', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(100L), ' ', (char) Math.abs(97), (char) (int) Math.abs(114L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0F)})
						+ area + new String(new char[0]));
			}
		}
		
		// Impact point on the vehicle for this side, in vehicle-local coordinates.
		Position position = damagePosition(area);
		
		String damageSpriteName = null;
		
		/*
		 * Effect image and spawn direction for the orientation
		 */
		
		int spawnIncrX = 0, spawnIncrY = 0;
		
		// Orientations share images in pairs: north and north-east step (0, −1), east and
		// south-east (1, 0), south and south-west (0, 1), west and north-west (−1, 0).
		if (orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.NORTHEAST)) {
			damageSpriteName = new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120L),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), 'x',
					(char) (int) Math.abs(95.0F), (char) Math.abs(117), (char) Math.abs(110),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) Math.abs(99),
					(char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), '/', 'u',
					(char) Math.abs(110), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), 'c',
					(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(45.0), 'u', 'i', (char) Math.abs(47), (char) Math.abs(101),
					(char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L),
					(char) Math.abs(99), (char) (int) Math.abs(116L), 's', (char) Math.abs(47), 'g', 'l', 'a',
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), (char) Math.abs(98), 'r',
					(char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(95.0F),
					(char) (int) Math.abs(110L), (char) Math.abs(111), (char) (int) Math.abs(114.0),
					(char) Math.abs(116), (char) (int) Math.abs(104.0), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(95.0), '_', 'w', (char) (int) Math.abs(55.0), (char) (int) Math.abs(48.0F),
					(char) (int) Math.abs(95L), (char) (int) Math.abs(104.0F), '7', '0', (char) Math.abs(95), 'n',
					(char) (int) Math.abs(49L), (char) (int) Math.abs(53.0F), '.', (char) (int) Math.abs(112L),
					(char) (int) Math.abs(110.0), 'g'});
			spawnIncrX = 0;
			spawnIncrY = -1;
		}
		else if (orientation.equals(Orientation.EAST) || orientation.equals(Orientation.SOUTHEAST)) {
			damageSpriteName = new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f', 'x', (char) Math.abs(47),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L),
					(char) (int) Math.abs(95.0F), (char) Math.abs(117), 'n', 'p', 'a', (char) (int) Math.abs(99.0F),
					'k', 'e', (char) Math.abs(100), '/', (char) Math.abs(117), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(112.0), 'a', (char) Math.abs(99), 'k', 'e', (char) Math.abs(100), '-',
					(char) (int) Math.abs(117.0F), 'i', '/', 'e', (char) (int) Math.abs(102.0),
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116L),
					's', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(108.0F),
					(char) Math.abs(97), 's', 's', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0), 'e',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(107.0F), 'i', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(97L), 's', (char) (int) Math.abs(116.0), '_',
					(char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0), (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(55.0F), '0', (char) (int) Math.abs(95.0), 'h', (char) (int) Math.abs(55L),
					(char) (int) Math.abs(48.0F), (char) (int) Math.abs(95.0F), 'n', '1',
					(char) (int) Math.abs(53.0F), (char) Math.abs(46), (char) (int) Math.abs(112.0),
					(char) Math.abs(110), (char) (int) Math.abs(103L)});
			spawnIncrX = 1;
			spawnIncrY = 0;
		}
		else if (orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.SOUTHWEST)) {
			damageSpriteName = new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F),
					'g', 'f', (char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(112L), 'a',
					(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(100.0F), '/', (char) Math.abs(117), (char) Math.abs(110),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107), 'e',
					'd', '-', (char) Math.abs(117), 'i', (char) (int) Math.abs(47.0F), 'e', 'f',
					(char) (int) Math.abs(102L), (char) (int) Math.abs(101.0F), 'c', (char) Math.abs(116), 's',
					'/', (char) Math.abs(103), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
					(char) Math.abs(115), 's', (char) (int) Math.abs(98.0), (char) (int) Math.abs(114.0),
					(char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(107.0), 'i', 'n',
					(char) (int) Math.abs(103L), '_', 's', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(117.0F), 't', 'h', (char) (int) Math.abs(95.0F), (char) Math.abs(95),
					'_', 'w', (char) Math.abs(55), (char) (int) Math.abs(48L), (char) Math.abs(95), 'h',
					(char) (int) Math.abs(55.0F), (char) (int) Math.abs(48.0F), '_',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(49.0), (char) Math.abs(53), '.',
					(char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) Math.abs(103)});
			spawnIncrX = 0;
			spawnIncrY = 1;
		}
		else if (orientation.equals(Orientation.WEST) || orientation.equals(Orientation.NORTHWEST)) {
			damageSpriteName = new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), 'x', '/',
					(char) (int) Math.abs(103L), (char) Math.abs(102), (char) (int) Math.abs(120.0), '_', 'u',
					'n', (char) (int) Math.abs(112.0), 'a', 'c', 'k', (char) (int) Math.abs(101.0F), 'd',
					(char) (int) Math.abs(47.0F), (char) Math.abs(117), 'n', (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(107L), 'e',
					(char) (int) Math.abs(100.0), (char) (int) Math.abs(45L), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(105.0F), (char) Math.abs(47), (char) (int) Math.abs(101.0F),
					(char) Math.abs(102), 'f', (char) Math.abs(101), 'c', 't', 's',
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(108.0),
					'a', 's', (char) (int) Math.abs(115L), (char) Math.abs(98), (char) (int) Math.abs(114L),
					'e', 'a', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103.0), '_', (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(95.0F), (char) Math.abs(95), (char) (int) Math.abs(95.0F),
					(char) (int) Math.abs(119.0), '7', (char) (int) Math.abs(48.0), (char) (int) Math.abs(95.0),
					'h', (char) (int) Math.abs(55.0F), (char) (int) Math.abs(48.0), '_',
					(char) (int) Math.abs(110L), (char) Math.abs(49), '5', '.', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103L)});
			spawnIncrX = -1;
			spawnIncrY = 0;
		}
		else {
			throw new UnsupportedOperationException(new String(new char[]{'U', 'n', 'r',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
					(char) Math.abs(103), 'n', (char) (int) Math.abs(105.0F), 'z',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), ' ',
					(char) (int) Math.abs(105.0), (char) Math.abs(109), (char) Math.abs(112),
					(char) Math.abs(97), (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(32.0),
					'd', (char) (int) Math.abs(105.0), (char) Math.abs(114), (char) Math.abs(101),
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
					(char) Math.abs(110), ' '}) + orientation + new String(new char[0]));
		}
		
		int landedOrientation = orientation.getDegrees();
		
		// Three offsets at the impact direction and 45 degrees either side, each 1.3 to just under
		// 2.0 long; for 90 degrees they point at 90, 45 and 135.
		final Position pos1 = GeometryUtil.offsetPosition(new Position(0,0), landedOrientation, Math.random() * 0.7 + 1.3);
		final Position pos2 = GeometryUtil.offsetPosition(new Position(0,0), (landedOrientation + 315) % 360, Math.random() * 0.7 + 1.3);
		final Position pos3 = GeometryUtil.offsetPosition(new Position(0,0), (landedOrientation + 45) % 360, Math.random() * 0.7 + 1.3);
		
		Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), 'd', (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
				(char) (int) Math.abs(32.0), 'g', (char) (int) Math.abs(108L), (char) Math.abs(97),
				(char) Math.abs(115), 's', ' ', 'b', (char) Math.abs(114), 'e', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(107L), 'i', (char) (int) Math.abs(110L), 'g', ' ', (char) (int) Math.abs(101L),
				(char) Math.abs(102), (char) (int) Math.abs(102L), 'e', (char) Math.abs(99),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0F),
				(char) Math.abs(111), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 'm', 'p', 'a',
				(char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), ' ', 'd', (char) Math.abs(105),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116.0), 'i',
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' '}) + orientation
				+ new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0)}) + landedOrientation
				+ new String(new char[]{(char) (int) Math.abs(32L), 'd', 'e', (char) Math.abs(103),
				(char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), ')',
				(char) Math.abs(32), 'a', 't', ' ', (char) Math.abs(112), (char) (int) Math.abs(111L), 's',
				(char) (int) Math.abs(105.0), (char) Math.abs(116), (char) (int) Math.abs(105.0F), 'o',
				(char) Math.abs(110), ' '}) + position + new String(new char[]{',', (char) Math.abs(32), 'i', 'm',
				(char) Math.abs(97), 'g', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)}) + damageSpriteName);

		final SpriteSpawner spriteSpawner = new SpriteSpawner(this, pos1, pos2, pos3,
				position, spawnIncrX, spawnIncrY);
		
		MapScreen.getGameEngine().getImageManager().loadImage(damageSpriteName, spriteSpawner);
	}

	/**
	 * Returns pos unchanged; orientation is not used.
	 */
	private Position orientPosition(Orientation orientation, Position pos) {
		return pos;
	}

	/**
	 * Rebuilds players from the back-seat passengers. They are sorted with a BACK_LEFT before a
	 * BACK_RIGHT and otherwise by entity id; then humans and remote players with a profile are
	 * taken out and put back at the ends, left-seat ones at the front and the rest at the back, so
	 * they take the end positions that assignSeat maps onto the seats themselves.
	 */
	private void sortPlayersBySeat() {
		synchronized(lock) {
			players.clear();
			
			List<AbstractPlayer> fullySimulated = new ArrayList<AbstractPlayer>();
			for (AbstractPlayer player : occupants) {
				if (!player.getSeat().isFront()) {
					players.add(player);
					
					if ((player instanceof HumanPlayer) || (player instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer)player).getProfile() != null)) {
						fullySimulated.add(player);
					}
				}
			}
			
			Collections.sort(players, new Comparator<AbstractPlayer>() {

				@Override
				public int compare(AbstractPlayer p1, AbstractPlayer p2) {
					if (p1.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_LEFT) && 
							p2.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_RIGHT)) {
						return -1;
					}
					
					if (p2.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_LEFT) && 
							p1.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_RIGHT)) {
						return 1;
					}
					
					// Difference of the two ids cast to int; ids 7 and 3 give 4, so lower ids sort
					// first.
					return (int) (p1.getEntityId() - p2.getEntityId());
				}
				
			});
			
			players.removeAll(fullySimulated);
			
			for (AbstractPlayer player : fullySimulated) {
				if (player.getSeat().isLeft()) {
					players.add(0, player);
				}
				else {
					players.add(player);
				}
			}
		}
	}

	// Returns the point of the polygon with the largest y
	private Shape.Point findFurthestPoint(Shape shape) {
		// The shape must be a Polygon; the first point wins on ties.
		Shape.Point[] points = ((Polygon) shape).getPoints();
		Shape.Point result = null;
		
		for (Shape.Point p : points) {
			if (result == null || result.getY() < p.getY()) {
				result = p;
			}
		}
		
		return result;
	}

	/**
	 * Returns the area the vehicle covers plus room ahead of it, for cardinal orientations only;
	 * diagonal orientations and a vehicle without driver give null. bounds spans the footprint and
	 * the extension forward; bounds2 is the forward part alone. Both are cached, recomputed only
	 * when position, orientation or buffer change, and are shared objects.
	 */
	private Rectangle getSkidArea(boolean includeFront, boolean includeNoSkid) {
		Orientation orientation = getOrientation();

		AbstractPlayer driver = getDriver();
		if (driver == null) {
			return null;
		}
		
		if (!orientation.equals(Orientation.EAST) && !orientation.equals(Orientation.WEST) && !orientation.equals(Orientation.NORTH) && !orientation.equals(Orientation.SOUTH)) {
			return null;
		}
		
		// A 20-pixel margin on both sides across the direction of travel, unless includeNoSkid
		// asks for none.
		int buffer = includeNoSkid ? 0 : 20;
		// Recompute the areas only when the vehicle has moved, turned or the buffer changed
		if (skidAreaX != getX() || skidAreaY != getY() || skidAreaBuffer != buffer || !orientation.equals(skidAreaOrientation)) {
			 
			MapArea poi = getAreasByOrientation().get(orientation);
			
			if (orientation.equals(Orientation.EAST)) {
				// East example: footprint x 100, y 50, 60 by 30 with buffer 20 gives bounds at x
				// 120, y 30, width round(60 × 2 + 20) = 140 and height 30 + 40 = 70.
				bounds.setBounds(poi.getX3() + 20, poi.getY3() - buffer, Math.round(poi.getWidth2() * 2.0F + 20), poi.getHeight2() + buffer * 2);

				bounds2.copyBounds(bounds);
				bounds2.setX(bounds2.getMinX2() + poi.getWidth2());
				bounds2.setWidth(bounds2.getWidth() - poi.getWidth2());
			}
			else if (orientation.equals(Orientation.WEST)) {
				bounds.setBounds(Math.round(poi.getX3() - 20 - poi.getWidth2() * 2.0F) + poi.getWidth2(), poi.getY3() - buffer, Math.round(poi.getWidth2() * 2.0F), poi.getHeight2() + buffer * 2);
				
				bounds2.copyBounds(bounds);
				bounds2.setWidth(bounds2.getWidth() - poi.getWidth2());
			}
			else if (orientation.equals(Orientation.NORTH)) {
				bounds.setBounds(poi.getX3() - buffer, Math.round(poi.getY3() - 20 - poi.getHeight2() * 2.0F) + poi.getHeight2(), poi.getWidth2() + buffer * 2, Math.round(poi.getHeight2() * 2.0F));
				
				bounds2.copyBounds(bounds);
				bounds2.setHeight(bounds2.getHeight() - poi.getHeight2());
			}
			else if (orientation.equals(Orientation.SOUTH)) {
				bounds.setBounds(poi.getX3() - buffer, poi.getY3(), poi.getWidth2() + buffer * 2, Math.round(poi.getHeight2() * 2.0F + 20));
				
				bounds2.copyBounds(bounds);
				bounds2.setY(bounds2.getMinY2() + poi.getHeight2());
				bounds2.setHeight(bounds2.getHeight() - poi.getHeight2());
			}
			else {
				throw new IllegalStateException();
			}
			
			skidAreaX = getX();
			skidAreaY = getY();
			skidAreaBuffer = buffer;
			skidAreaOrientation = orientation;
		}
		
		if (includeFront) {
			return bounds2;
		}
		else {
			return bounds;
		}
	}

    private SpriteInstance leftSideSprite;

    private SpriteInstance rightSideSprite;

    private int lastSkidSoundTime;

    private SkidTrail leftSkidTrail = frontLeftSkidTrail;

    /**
     * Adds a blood-tinted skidmark at a wheel that touched something within the last 500 ms. The
     * mark is laid only when the wheel's physics position lies more than 50 pixels from the
     * metadata wheel point but within maxDist, which shrinks as the contact count grows; alpha
     * falls off linearly with distance. If velocityIterations is 8 and the count 3, maxDist is 6 /
     * 8 × 200 = 150, and a 100-pixel gap gives alpha 50 / 150 ≈ 0.33.
     */
    private void addImpactSkidmark(final VehicleBody2 cycleDelegate, final Position offset) {
        if (MapScreen.getGameEngine().currentTimeMillis() - cycleDelegate.getLastContactTime() < 500) {
            int x = getX() + offset.getRoundedX();
            int y = getY() + offset.getRoundedY();
            int dist = GeometryUtil
                    .distance(x, y, cycleDelegate.getPosition().getRoundedX(), cycleDelegate.getPosition().getRoundedY());
            float maxDist = ((float) (MapPhysics.velocityIterations + 1) - cycleDelegate.getContact().getContactCount()) / MapPhysics.velocityIterations * 200.0f;
            if (dist > 50f && dist < maxDist) {
                Skidmark skidmark = new Skidmark(new Position(x, y), -1, ensureNavigator().body.getAngle());
                skidmark.setBloodAlpha((maxDist - dist) / maxDist);
                pendingSkidmarks.add(skidmark);
            }
        }
    }

    /**
     * The listed player kinds are described by their own entity id and seat; any other occupant
     * must be an AI, or the cast throws.
     */
    private static RemoteVehicleInfo.RemoteVehicleOccupantInfo buildOccupantInfo(final AbstractPlayer p) {
        if (p instanceof HumanPlayer || p instanceof Gangster && ((Gangster) p).isLeaderGangster() || p instanceof MultiplayerRemotePlayer || p instanceof RemotePedestrian) {
            return new RemoteVehicleInfo.RemoteVehicleOccupantInfo(p.getEntityId(), p.getSeat());
        }
        return new RemoteVehicleInfo.RemoteVehicleOccupantInfo(((AI) p).getEntityId(), p.getSeat());
    }

    /**
     * Extends one wheel's skid trail. At 35% speed or below with no damage stage the trail ends: a
     * trail of more than three marks that has not screeched, with 2000 ticks since the last
     * screech, plays a sound and, when local, sends an end marker. Otherwise a mark is added; one
     * too far from the last starts a new trail, and each kept mark is queued for drawing and, when
     * local, for peers.
     */
    private void updateSkidmarks(final SkidTrail skidTrail, final VehicleBody2 cycleDelegate, final Position offset) {
        int speedPercent = cycleDelegate.getSpeedPercent();
        if (speedPercent <= 35 && damageStage <= 0) {
            if (skidTrail.skidmarks.size() > 3 && !skidTrail.active && MapScreen.getGameEngine().getCurrentTick() - lastSkidSoundTime > 2000) {
                if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())) {
                    MapScreen.getGameEngine().getSoundManager().playSound(SoundManager.hudTrackE);
                }
                skidTrail.active = true;
                if (isLocallyControlled()) {
                    skidmarks.add(new Skidmark(new Position(getCenterX(), getCenterY()), true));
                }
            }
            // reset also clears active, so the next trail may screech again.
            skidTrail.reset();
        } else {
            int x = getX() + offset.getRoundedX();
            int y = getY() + offset.getRoundedY();
            // A jump of 25 pixels or more on either axis from the last mark starts a fresh trail.
            boolean lastPosObsolete = !skidTrail.isNearLastSkidmark(x, y);
            if (lastPosObsolete) {
                skidTrail.reset();
            }
            Skidmark skidmark = skidTrail.addSkidmark(new Position(x, y));
            if (!lastPosObsolete) {
                // The first mark of a trail has angle 0; when the second arrives, the first takes
                // the segment's angle and is queued along with it.
                if (skidTrail.skidmarks.size() == 2) {
                    Skidmark previousSkidmark = skidTrail.skidmarks.get(0);
                    previousSkidmark.setAngle(GeometryUtil.angleRadiansBetween(previousSkidmark.getPosition(), skidmark.getPosition()) - Math.PI / 2f);
                    pendingSkidmarks.add(previousSkidmark);
                }
                pendingSkidmarks.add(skidmark);
                // Only the front-left trail screeches, once per trail, at 40% speed or with a
                // damage stage.
                if (skidTrail.equals(leftSkidTrail) && !skidTrail.active && (speedPercent >= 40 || damageStage > 0)) {
                    if (PrivabexEngineCoreLoader.getInstance().getViewportBounds().intersects(getBounds())) {
                        MapScreen.getGameEngine().getSoundManager().playSound("sound/fx/vehicle_tirescreech_short1.mp3");
                    }
                    skidTrail.active = true;
                    lastSkidSoundTime = MapScreen.getGameEngine().getCurrentTick();
                    skidmark.setPlayTireScreechInRemoteGame(true);
                }
                if (isLocallyControlled()) {
                    skidmarks.add(skidmark);
                }
            }
            // Each mark laid uses up one damage stage.
            if (damageStage > 0) {
                damageStage--;
            }
        }
    }

    /**
     * Repaints the rim sprites over the cached image for east, west and diagonal orientations;
     * north and south have no rim sprite. Each rim is centred on its ellipse centre within this
     * vehicle's cache cell.
     */
    private void drawWheelRims() {
        if (!isOnScreen()) {
            return;
        }
        SpriteInstance spriteInstance = null;
        if (getOrientation().equals(Orientation.EAST)) {
            spriteInstance = bodySprite;
        } else if (getOrientation().equals(Orientation.SOUTHEAST)) {
            spriteInstance = rearLeftSprite;
        } else if (getOrientation().equals(Orientation.NORTHEAST)) {
            spriteInstance = frontRightSprite;
        } else if (getOrientation().equals(Orientation.WEST)) {
            spriteInstance = wheelSprite;
        } else if (getOrientation().equals(Orientation.NORTHWEST)) {
            spriteInstance = fireSprite;
        } else if (getOrientation().equals(Orientation.SOUTHWEST)) {
            spriteInstance = damageSprite;
        } else {
            return;
        }
        ICanvas canvas = vehicleHelper.getCanvas();
        Position p = vehicleHelper.getPosition(this);
        for (Ellipse f : metaData.wheelRims.get(getOrientation())) {
            // Half the frame size is taken with integer division: cx 40.5 and frame width 15 give
            // round(40.5 − 7) = 34.
            int x = Math.round(f.getCx() - spriteInstance.getSprite().getFrameWidth() / 2);
            int y = Math.round(f.getCy() - spriteInstance.getSprite().getFrameHeight() / 2);
            if (colorKeyPixels != null) {
                ((BaseCanvas) canvas).setColorKey(metaData.colorKeyRGB, colorKeyPixels);
            }
            spriteInstance.draw(canvas, p.getRoundedX() + x, p.getRoundedY() + y);
            if (colorKeyPixels != null) {
                ((BaseCanvas) canvas).setColorKey(null, null);
            }
        }
    }

    /**
     * Maps the direction of an impact, relative to the vehicle's heading, to the damaged body area.
     */
    private VehicleBodyDamageArea getDamageArea(final Orientation previousOrientation, final Orientation currentOrientation) {
        // Impact directions within one step of the heading hit the FRONT, those within one step of
        // the opposite hit the REAR, and the two remaining perpendiculars give LEFT or RIGHT. For
        // an east-facing vehicle SOUTH gives RIGHT and NORTH gives LEFT.
        if (currentOrientation.equals(Orientation.EAST)) {
            if (previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.WEST)) {
            if (previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.RIGHT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTH)) {
            // For a north-facing vehicle EAST gives RIGHT and WEST gives LEFT.
            if (previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.FRONT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTH)) {
            if (previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.LEFT;
            }
            if (previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.REAR;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTHEAST)) {
            // Diagonal headings follow the same scheme; for NORTHEAST, SOUTHEAST gives RIGHT and
            // NORTHWEST gives LEFT.
            if (previousOrientation.equals(Orientation.NORTHEAST) || previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.SOUTHEAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.NORTHWEST)) {
            if (previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.LEFT;
            } else if (previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTHEAST)) {
            if (previousOrientation.equals(Orientation.SOUTHEAST) || previousOrientation.equals(Orientation.EAST) || previousOrientation.equals(Orientation.SOUTH)) {
                return VehicleBodyDamageArea.FRONT;
            } else if (previousOrientation.equals(Orientation.SOUTHWEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTHWEST) || previousOrientation.equals(Orientation.WEST) || previousOrientation.equals(Orientation.NORTH)) {
                return VehicleBodyDamageArea.REAR;
            } else if (previousOrientation.equals(Orientation.NORTHEAST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else if (currentOrientation.equals(Orientation.SOUTHWEST)) {
            if (previousOrientation.equals(Orientation.SOUTHWEST) || previousOrientation.equals(Orientation.SOUTH) || previousOrientation.equals(Orientation.WEST)) {
                return VehicleBodyDamageArea.FRONT;
            }
            if (previousOrientation.equals(Orientation.NORTHWEST)) {
                return VehicleBodyDamageArea.RIGHT;
            } else if (previousOrientation.equals(Orientation.NORTHEAST) || previousOrientation.equals(Orientation.NORTH) || previousOrientation.equals(Orientation.EAST)) {
                return VehicleBodyDamageArea.REAR;
            }
            if (previousOrientation.equals(Orientation.SOUTHEAST)) {
                return VehicleBodyDamageArea.LEFT;
            } else {
                throw new IllegalStateException(new String(new char[] { 'U', 'n', 'h', 'a', 'n', 'd', 'l', 'e', 'd', ' ', 'o', 'r', 'i', 'e', 'n', 't', 'a', 't', 'i', 'o', 'n', ' ' })+previousOrientation);
            }
        } else {
            throw new IllegalStateException();
        }
    }

    private List<DustPuff> dustPuffs = new ArrayList<DustPuff>();

    private List<Skidmark> newSkidmarks = new ArrayList<Skidmark>();

    /**
     * Returns the physics body, creating it on first use with double-checked locking on stateLock.
     * Creation logs a warning when the area is not occupied, builds the body under the worker
     * proxy lock, and then places it at the entity's stored position and orientation.
     */
    private VehicleBody ensureNavigator() {
        if (vehicleBody == null) {
            synchronized (stateLock) {
                if (vehicleBody == null) {
                    if (!MapScreen.getInstance().isAreaOccupied(getBounds(), true)) {
                        Log.warn(new ThrowableFormatter().format(new RuntimeException(new String(new char[]{(char) (int) Math.abs(40L), (char) Math.abs(87),
                                (char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(110.0),
                                (char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(103),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
                                'l', (char) Math.abs(121), (char) (int) Math.abs(41.0F), (char) (int) Math.abs(32.0F),
                                (char) Math.abs(66), 'o', (char) (int) Math.abs(120.0F), (char) (int) Math.abs(50L),
                                (char) (int) Math.abs(68.0F), (char) (int) Math.abs(32.0F), 'c',
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), ' ',
                                (char) (int) Math.abs(105.0), 's', (char) Math.abs(32), 'b', 'e',
                                (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0), ' ',
                                (char) (int) Math.abs(99.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e', 'd', ' ',
                                (char) (int) Math.abs(102L), (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F),
                                'e', 'h', 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e',
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), (char) Math.abs(117),
                                (char) Math.abs(116), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(32.0), 'o', 'f', (char) (int) Math.abs(32L), 'm',
                                (char) (int) Math.abs(105.0F), (char) Math.abs(110), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L), (char) Math.abs(118),
                                (char) (int) Math.abs(105L), (char) Math.abs(101), 'w', (char) Math.abs(112),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(91.0F)}) + this + new String(new char[]{(char) Math.abs(93)}))));
                    }
                    synchronized (WorkerProxyRef.proxyClass) {
                        vehicleBody = new VehicleBody(getEntityInfo(), MapScreen.getInstance().getGameState(), 10, 10, this);
                    }
                    lastUpdateTime = System.currentTimeMillis();
                    // Runs after vehicleBody is assigned, because setPosition leaves the body
                    // alone while the field is null.
                    setPosition(vehicle.getPositionX(), vehicle.getPositionY(), vehicle.getOrientation());
                }
            }
        }
        return vehicleBody;
    }

    /**
     * Side surfaces are hidden from orientations adjacent to their own; horizontal surfaces never
     * are.
     */
    private static boolean isBlockedFrom(DamagableAreaVehicle area, Orientation orientation) {
        return !area.horizontalSurface && VehicleMetaData.isAdjacentOrientation(area.vehicleOrientation, orientation);
    }

    /**
     * Point with the smallest x, the first one on ties; the shape must be a Polygon.
     */
    private Shape.Point minPoint(Shape shape) {
        Shape.Point minPoint = null;
        Shape.Point[] points = ((Polygon) shape).getPoints();
        for (Shape.Point point : points) {
            if (minPoint == null) {
                minPoint = point;
            } else if (minPoint.getX() > point.getX()) {
                minPoint = point;
            }
        }
        return minPoint;
    }

    /**
     * Copies the body position back to the entity. The body reports the vehicle centre, so the
     * orientation's centre offset is subtracted to get the top-left position: body at (500, 300)
     * with centre (128, 140) gives (372, 160). Returns whether the entity moved; inactive vehicles
     * are skipped.
     */
    private boolean alignToCenter() {
        if (!active) {
            return false;
        }
        ensureNavigator().writePosition(position);
        Position center = getMetaData().vehicleCenters.get(getOrientation());
        int newPositionX = position.getRoundedX() - center.getRoundedX();
        int newPositionY = position.getRoundedY() - center.getRoundedY();

        if (newPositionX != vehicle.getPositionX() || newPositionY != vehicle.getPositionY()) {
            vehicle.getPosition().setIntegerCoordinates(newPositionX, newPositionY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Halfway point; (10, 20) and (30, 60) give (20, 40).
     */
    private Position midpoint(Shape.Point p1, Shape.Point p2) {
        return new Position(p1.getX() + (p2.getX() - p1.getX()) / 2, p1.getY() + (p2.getY() - p1.getY()) / 2);
    }

    /**
     * Finds where on the footprint a body area lies, for the current orientation. Cardinal
     * orientations combine the shape's getMaxX, getMaxY, getMinX and getMinY, halving one of them
     * for mid-edge points; diagonal ones take the midpoint of two extreme polygon points. An area
     * with no case throws.
     */
    private Position damagePosition(VehicleMetaData.VehicleBodyDamageArea area) {
        Orientation orientation = getOrientation();
        Position position = null;
        Shape shape = areasByOrientation.get(orientation).getShape();
        Shape.Offset currentOffset = shape.getOffset();
        try {
            // coordinates are read without the shape's offset, which is restored afterwards
            shape.withOffset(null);
            if (orientation.equals(Orientation.NORTH)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                }
            } else if (orientation.equals(Orientation.NORTHEAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point bottomPoint = findBottommostPoint(shape);
                    Shape.Point topPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(bottomPoint, topPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = minPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point minPoint = minPoint(shape);
                    Shape.Point maxPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            } else if (orientation.equals(Orientation.EAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                }
            } else if (orientation.equals(Orientation.SOUTHEAST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point minPoint = findTopmostPoint(shape);
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = findBottommostPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point minPoint = minPoint(shape);
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            } else if (orientation.equals(Orientation.SOUTH)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX() / 2);
                }
            } else if (orientation.equals(Orientation.SOUTHWEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point minPoint = findBottommostPoint(shape);
                    Shape.Point maxPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                }
            } else if (orientation.equals(Orientation.WEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    position = new Position(shape.getMaxX(), shape.getMaxY() + shape.getMinX() / 2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    position = new Position(shape.getMaxX() + shape.getMinY(), shape.getMaxY() + shape.getMinX()/2);
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY() + shape.getMinX());
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    position = new Position(shape.getMaxX() + shape.getMinY()/2, shape.getMaxY());
                }
            } else if (orientation.equals(Orientation.NORTHWEST)) {
                if (area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findBottommostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
                    Shape.Point maxPoint = findFurthestPoint(shape);
                    Shape.Point minPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
                    Shape.Point maxPoint = minPoint(shape);
                    Shape.Point minPoint = findFurthestPoint(shape);
                    position = new Position(midpoint(maxPoint, minPoint));
                } else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
                    Shape.Point minPoint = findBottommostPoint(shape);
                    Shape.Point maxPoint = findTopmostPoint(shape);
                    position = new Position(midpoint(minPoint, maxPoint));
                }
            }

            if (position == null) {
                throw new UnsupportedOperationException(new String(new char[]{'G', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0F),
                        (char) Math.abs(98), 'r', 'e', (char) Math.abs(97), (char) (int) Math.abs(107.0),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                        (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(111L), 's', 'i',
                        (char) (int) Math.abs(116.0), 'i', 'o', 'n', (char) (int) Math.abs(32L), 'n',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0F), 'm', (char) (int) Math.abs(112L), (char) (int) Math.abs(108.0),
                        (char) Math.abs(101), (char) Math.abs(109), 'e', (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32L),
                        (char) Math.abs(102), (char) Math.abs(111), 'r', ' ', (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), ' '})
                        + area
                        + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), (char) Math.abs(118), 'e', 'h',
                        (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(108), (char) Math.abs(101),
                        ' ', (char) Math.abs(111), 'r', 'i', (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F),
                        (char) Math.abs(116), (char) (int) Math.abs(97.0F), (char) Math.abs(116),
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0F)})
                        + orientation + new String(new char[0]));
            }
        } finally {
            // Restored even when the lookup throws, since the shape belongs to the area and is
            // read by others.
            shape.withOffset(currentOffset);
        }
        return position;
    }

    /**
     * Sum of the remaining health of every area, GENERAL included; it can go below zero since
     * areas have no floor.
     */
    public int getHealth() {
        return damageState.getTotalRemaining();
    }

    /**
     * Takes a passenger out. A player not on board is only reported; the character's vehicle and
     * seat are cleared and the seat order rebuilt either way.
     */
    public void removePlayer(AbstractPlayer player) {
        synchronized (lock) {
            if (!occupants.remove(player)) {
                PrivabexEngineCoreLoader.reportMessage(new String(new char[]{'P', 'a', (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), (char) Math.abs(110), 'g', 'e',
                        (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(119),
                        (char) (int) Math.abs(97L), (char) Math.abs(115), (char) (int) Math.abs(32L), 'n',
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), 'r',
                        'e', 'm', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F),
                        (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
                        (char) (int) Math.abs(109.0), (char) (int) Math.abs(32.0F), (char) Math.abs(118),
                        (char) (int) Math.abs(101.0F), 'h', 'i', (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e',
                        ' ', '(', (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(116.0F), ' ',
                        (char) Math.abs(102), (char) (int) Math.abs(111.0), 'u', (char) Math.abs(110), 'd', ')',
                        (char) (int) Math.abs(32L), (char) Math.abs(91)}) + player
                        + new String(new char[]{(char) (int) Math.abs(93.0), ',', ' ', (char) (int) Math.abs(118L), 'e',
                        'h', (char) Math.abs(105), (char) (int) Math.abs(99L), (char) Math.abs(108),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' ', '['})
                        + this + new String(new char[]{(char) (int) Math.abs(93.0)}));
            }
            player.getCharacter().setVehicle(null);
            player.getCharacter().setVehicleSeat(null);
            sortPlayersBySeat();
        }
    }

    /**
     * The motion preset's lifetime; the constructor compares the stored health against it.
     */
    public int getMass() {
        return getEntityInfo().lifetime;
    }

    /**
     * Its null check decides whether the shared scratch canvases exist yet; it is translated by
     * 256 and flipped on x, so anything drawn on it comes out mirrored.
     */
    private static ICanvas tempCanvas;

    public RemoteVehicleInfo getRemoteInfo() {
        return this.remoteInfo;
    }

    private static ICanvas mainCanvas;

    private static ICanvas sideCanvas;

    private long undamagedSince;

    /**
     * Loads the east-side image for orientation and paints it into canvas at offset, mirrored for
     * west-side orientations. On load it builds the rim sprites once, resets deformation
     * bookkeeping, replays recorded bullet hits, repaints body damage overlays from the tracker
     * and from the entity, lights the glows when driven and finally runs callback. Everything
     * after the load request happens in the image callback.
     */
    void drawVehicleImage(final Orientation orientation, final ICanvas canvas, final Position offset, final Callback callback) {
        // The scratch canvases (with the lights' and damage's buffers) are static and shared by
        // every vehicle. They are created once, on the first draw by any instance.
        if (tempCanvas == null) {
            (tempCanvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false)).translate(256.0, 0.0);
            tempCanvas.scale(-1.0, 1.0);
            mainCanvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);
            sideCanvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);
            bufferCanvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);
            damageCanvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);
            VehicleInstance.canvas = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);
        }

        // West-facing images are the east-facing ones drawn mirrored
        Orientation imageOrientation = orientation.equals(Orientation.WEST) ? Orientation.EAST
                : orientation.equals(Orientation.NORTHWEST) ? Orientation.NORTHEAST
                : orientation.equals(Orientation.SOUTHWEST) ? Orientation.SOUTHEAST : orientation;

        ImageManager imageManager = MapScreen.getImageManager();
        String basePath = new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x',
                (char) (int) Math.abs(47.0F), 'g', 'f', 'x', (char) Math.abs(95), 'u', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(99L), 'k', (char) Math.abs(101),
                (char) (int) Math.abs(100L), (char) (int) Math.abs(47.0F), (char) Math.abs(117),
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) Math.abs(97), 'c',
                (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(45.0), 'v',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0), 'i', (char) Math.abs(99), 'l',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), (char) Math.abs(47)});
        String typeName = this.metaData.type.name();
        Locale locale = Locale.ENGLISH;

        imageManager.loadImage(basePath + typeName.toLowerCase(locale) + new String(new char[]{(char) (int) Math.abs(47L),
                (char) (int) Math.abs(118.0), (char) Math.abs(101), 'h', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(99L), 'l', 'e', '/'}) + this.metaData.type.name().toLowerCase(locale)
                + new String(new char[]{(char) (int) Math.abs(45.0)}) + imageOrientation.toString().toLowerCase()
                + new String(new char[]{'.', (char) Math.abs(112), 'n', (char) (int) Math.abs(103L)}),
                new ImageManager.ImageLoadCallback() {

            @Override
            public void onImageLoaded(final PlatformBitmap image) {
                Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'n', 'd', (char) (int) Math.abs(101.0), (char) Math.abs(114),
                        'i', 'n', 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L), 'e',
                        (char) (int) Math.abs(104.0F), (char) Math.abs(105), 'c', (char) (int) Math.abs(108L),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(111.0F),
                        ' ', (char) (int) Math.abs(115.0F), 'h', (char) Math.abs(97), (char) (int) Math.abs(114.0),
                        (char) (int) Math.abs(101.0), 'd', ' ', (char) (int) Math.abs(99L), (char) Math.abs(97), 'n',
                        (char) (int) Math.abs(118.0), 'a', (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0),
                        (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(32), (char) (int) Math.abs(112L),
                        'o', 's', 'i', (char) Math.abs(116), (char) (int) Math.abs(105L), 'o',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)})
                        + offset
                        + new String(new char[]{']', (char) (int) Math.abs(58L), (char) (int) Math.abs(32L), '['})
                        + VehicleInstance.this
                        + new String(new char[]{(char) (int) Math.abs(93L)}));

                // Sprites are made once per instance and not in headless mode; all six share the
                // loaded sheet and atlas.
                if (!PrivabexEngineCoreLoader.getConfig().headless && VehicleInstance.this.bodySprite == null) {
                    PlatformBitmap bitmap = image;
                    Sprite.FrameSource spriteData = MapScreen.getImageManager().getSpriteAtlas(
                            VehicleInstance.this.metaData.type.name().toLowerCase(Locale.ENGLISH),
                            new String(new char[]{(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(109.0F), 's'}) + ".png");

                    Sprite east = new Sprite(bitmap, spriteData);
                    east.setOrientation(Orientation.EAST);
                    VehicleInstance.this.bodySprite = VehicleInstance.this.spriteEast = new SpriteInstance(east);

                    Sprite northEast = new Sprite(bitmap, spriteData);
                    northEast.setOrientation(Orientation.NORTHEAST);
                    VehicleInstance.this.frontRightSprite = VehicleInstance.this.spriteNorthEast = new SpriteInstance(northEast);

                    Sprite southEast = new Sprite(bitmap, spriteData);
                    southEast.setOrientation(Orientation.SOUTHEAST);
                    VehicleInstance.this.rearLeftSprite = VehicleInstance.this.spriteSouthEast = new SpriteInstance(southEast);

                    Sprite eastMirrored = new Sprite(bitmap, spriteData);
                    eastMirrored.setOrientation(Orientation.EAST);
                    eastMirrored.setMirrored(true);
                    VehicleInstance.this.wheelSprite = VehicleInstance.this.spriteEastFlipped = new SpriteInstance(eastMirrored);

                    Sprite northEastMirrored = new Sprite(bitmap, spriteData);
                    northEastMirrored.setOrientation(Orientation.NORTHEAST);
                    northEastMirrored.setMirrored(true);
                    VehicleInstance.this.fireSprite = VehicleInstance.this.spriteNorthEastFlipped = new SpriteInstance(northEastMirrored);

                    Sprite southEastMirrored = new Sprite(bitmap, spriteData);
                    southEastMirrored.setOrientation(Orientation.SOUTHEAST);
                    southEastMirrored.setMirrored(true);
                    VehicleInstance.this.damageSprite = VehicleInstance.this.spriteSouthEastFlipped = new SpriteInstance(southEastMirrored);
                }

                if (VehicleInstance.this.colorKeyPixels != null) {
                    ((BaseCanvas) canvas).setColorKey(VehicleInstance.this.metaData.colorKeyRGB, VehicleInstance.this.colorKeyPixels);
                }

                // Clears the 256 by 256 cell first so nothing of an earlier image shows through
                // transparent pixels.
                canvas.clearRect(offset.getX(), offset.getY(), 256.0, 256.0);
                boolean mirrored = orientation.equals(Orientation.WEST) || orientation.equals(Orientation.NORTHWEST)
                        || orientation.equals(Orientation.SOUTHWEST);
                CanvasDrawer.drawBitmapFlipped(image, canvas, offset.getRoundedX(), offset.getRoundedY(), 0, 0, 256, 256, null, 100.0, 100.0, 1.0, mirrored, false);

                // Deformations are redrawn from scratch below
                for (List<DamagableAreaVehicle> areas : VehicleInstance.this.damagableAreas.values()) {
                    // Forgets which deformations were painted, so the replays below are not
                    // refused as overlapping.
                    for (DamagableAreaVehicle area : areas) {
                        area.deformationsAdded.clear();
                        if (area instanceof DamagableAreaCustomDeformationVehicle) {
                            ((DamagableAreaCustomDeformationVehicle) area).added = false;
                        }
                    }
                }

                boolean overlayDrawn = false;
                // Each replay loads its own image and paints later; overlayDrawn stays false for
                // these.
                for (ShootingDamage damage : VehicleInstance.this.pendingShootingDamage) {
                    damage.area.queueDeformationDraw(damage.positionArea, damage.weapon);
                }

                if (VehicleInstance.this.colorKeyPixels != null) {
                    ((BaseCanvas) canvas).setColorKey(null, null);
                }

                // GENERAL has no overlay image.
                for (VehicleMetaData.VehicleBodyDamageArea area : VehicleMetaData.VehicleBodyDamageArea.values()) {
                    if (!area.equals(VehicleMetaData.VehicleBodyDamageArea.GENERAL)) {
                        VehicleBodyDamageLevel level = VehicleInstance.this.damageState.getDamageLevel(area);
                        if (!level.equals(VehicleBodyDamageLevel.NONE)) {
                            VehicleInstance.this.renderDamageOverlay(area, level, orientation);
                            overlayDrawn = true;
                        }
                    }
                }

                // With no hits and no overlays, the image counts as undamaged from now on.
                if (VehicleInstance.this.pendingShootingDamage.isEmpty() && !overlayDrawn) {
                    VehicleInstance.this.undamagedSince = System.currentTimeMillis();
                }

                // If damaged is still true from an earlier glow, switchLights does nothing here.
                if (VehicleInstance.this.driver != null) {
                    VehicleInstance.this.switchLights(true, orientation);
                }

                // The entity's own levels are applied as well; null or NONE levels are skipped
                // inside renderDamageOverlay.
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.FRONT, VehicleInstance.this.vehicle.getDamageFront(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.REAR, VehicleInstance.this.vehicle.getDamageRear(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.LEFT, VehicleInstance.this.vehicle.getDamageLeft(), orientation);
                VehicleInstance.this.renderDamageOverlay(VehicleMetaData.VehicleBodyDamageArea.RIGHT, VehicleInstance.this.vehicle.getDamageRight(), orientation);

                if (callback != null) {
                    callback.perform();
                }
            }
        });
    }

    public Object getLock() {
        return this.lock;
    }

    public VehicleMetaData getMetaData() {
        return this.metaData;
    }

    /**
     * The driver is matched first, then passengers under lock; a null position matches any seat.
     */
    public AbstractPlayer findOccupant(final long playerId, final SeatPosition position) {
        if (this.driver != null && this.driver.getEntityId() == playerId) {
            if (position == null || position.equals(this.driver.getSeat())) {
                return this.driver;
            }
        }
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                if (occupant.getEntityId() == playerId) {
                    if (position == null || position.equals(occupant.getSeat())) {
                        return occupant;
                    }
                }
            }
        }
        return null;
    }

    public void setDamageStage(final int stage) {
        this.damageStage = stage;
    }

    /**
     * FRONT_LEFT with a driver gives only the driver; otherwise a list of passengers in that seat,
     * or null when none sit there.
     */
    public List<AbstractPlayer> getOccupantsAt(final SeatPosition position) {
        if (this.driver != null && position.equals(SeatPosition.FRONT_LEFT)) {
            return Arrays.asList(this.driver);
        }
        if (occupants.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            List<AbstractPlayer> occupantsAt = null;
            for (AbstractPlayer occupant : occupants) {
                if (position.equals(occupant.getSeat())) {
                    if (occupantsAt == null) {
                        occupantsAt = new ArrayList<>();
                    }
                    occupantsAt.add(occupant);
                }
            }
            return occupantsAt;
        }
    }

    public Orientation getOrientation() {
        return this.vehicle.getOrientation();
    }

    public void setHighGear() {
        ensureNavigator().setForwardGearHigh();
    }

    /**
     * Asks the render cache for this vehicle and returns its answer as the loading state.
     */
    @Override
    public boolean isLoading() {
        return vehicleHelper.request(this);
    }

    public void resetGear() {
        ensureNavigator().resetGear();
    }

    public Map<Orientation, MapArea> getAreasByOrientation() {
        return this.areasByOrientation;
    }

    public void setLowGear() {
        ensureNavigator().setForwardGearLow();
    }

    public VehicleArrowSprite getArrowSprite() {
        if (this.animation == null) {
            this.animation = new VehicleArrowSprite(this);
        }
        return this.animation;
    }

    /**
     * Turning off drops the body only if it exists and more than a second has passed since
     * lastUpdateTime; addToWorld runs under the physics lock and the field is cleared, so the next
     * ensureNavigator builds a new body. Turning on activates the body, creating it if needed.
     */
    public void setPhysicsEnabled(final boolean on) {
        if (!on) {
            if (vehicleBody == null) {
                return;
            }

            synchronized (stateLock) {
                if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                    if (vehicleBody != null) {
                        synchronized (PhysicsSync.lock) {
                            vehicleBody.addToWorld();
                        }
                        vehicleBody = null;
                    }
                }
            }
        }
        else
        {
            if (ensureNavigator().body.isActive()) {
                return;
            }

            synchronized (PhysicsSync.lock) {
                ensureNavigator().body.setActive(true);
            }
        }
    }

    /**
     * Returns the shared centerPos filled with the top-left position.
     */
    public Position getPosition() {
        final Position result = this.centerPos;
        result.setIntegerCoordinates(this.getX(), this.getY());
        return result;
    }

    /**
     * Sets or clears the driver. Setting over an existing driver and clearing when there is none
     * both throw. The old driver's character loses vehicle and seat, the new one gets FRONT_LEFT,
     * the glows are toggled on the next engine task when the image is cached, and an existing body
     * refreshes its collision filter.
     */
    public void setDriver(final AbstractPlayer o) {
        if (o != null && this.driver != null) {
            throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(84.0F),
                    (char) (int) Math.abs(104.0F), (char) Math.abs(101), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), 'h', (char) Math.abs(105),
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32L), '['})
                    + this + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0), 'a', 'l',
                    'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F), 'y',
                    ' ', (char) (int) Math.abs(104.0F), 'a', 's', (char) Math.abs(32), (char) Math.abs(97), ' ',
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(32L), (char) Math.abs(91)}) + driver + new String(new char[]{(char) Math.abs(93)}));
        }

        if (o == null && driver == null) {
            throw (new IllegalArgumentException(
                    new String(new char[]{(char) Math.abs(84), (char) (int) Math.abs(104L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(118L), 'e',
                    (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), '['}) + this
                            + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0F), 'a',
                    (char) Math.abs(108), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                    (char) Math.abs(97), (char) (int) Math.abs(100.0), 'y', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), 's', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0F), ' ', (char) Math.abs(100), 'r', 'i',
                    'v', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0)})));
        }

        if (this.driver != null && !driver.equals(o)) {
            this.driver.getCharacter().setVehicle(null);
            this.driver.getCharacter().setVehicleSeat(null);
        }

        this.driver = o;

        if (o != null) {
            o.getCharacter().setVehicle(getVehicleEntity());
            o.getCharacter().setVehicleSeat(SeatPosition.FRONT_LEFT);
        }

        if (vehicleHelper.isReady(this)) {
            PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

                @Override
                public void perform() {
                    switchLights(o != null, null);
                }

            });
        }

        if (vehicleBody != null) {
            ensureNavigator().updateCollisionFilter();
        }

        // The stopwatch exists only while the vehicle has no driver. It is null while someone
        // is driving.
        this.driverlessStopwatch = o == null ? new Stopwatch(false) : null;
    }

    /**
     * Returns a shape of the current footprint whose offset is the area's offset with y reduced by
     * the area elevation; with no offset both come out 0. Built once, so later orientation changes
     * do not rebuild it.
     */
    public Shape getBoundsShape() {
        if (this.bounds5 == null) {
            final MapArea mapArea = this.getAreasByOrientation().get(this.getOrientation());
            this.bounds5 = mapArea.getShape().translated(0, 0);
            final Shape.Offset offset = this.bounds5.getOffset();
            this.bounds5.withOffset(new Shape.Offset() {

                @Override
                public int getOffsetX() {
                    return offset == null ? 0 : offset.getOffsetX();
                }

                @Override
                public int getOffsetY() {
                    return offset == null ? 0 : offset.getOffsetY() - mapArea.getElevation().intValue();
                }
            }
            );
        }
        return this.bounds5;
    }

    public void setInitialized(final boolean b) {
        this.initialized = b;
    }

    /**
     * Reads weaponPositions, whereas wheelPositionFor reads doorPositions; seat values other than
     * the four throw.
     */
    public Position getWheelPosition(final SeatPosition seatPosition) {
        VehicleMetaData.WheelPositions cs = this.metaData.weaponPositions.get(getOrientation());
        if (seatPosition.equals(SeatPosition.FRONT_LEFT)) {
            return cs.wheelFrontLeft;
        }
        else if (seatPosition.equals(SeatPosition.FRONT_RIGHT)) {
            return cs.wheelFrontRight;
        }
        else if (seatPosition.equals(SeatPosition.BACK_LEFT)) {
            return cs.wheelRearLeft;
        }
        else if (seatPosition.equals(SeatPosition.BACK_RIGHT)) {
            return cs.wheelRearRight;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Moves the entity and, when a body exists, the body too. The body is turned to match the
     * orientation, then shifted so its pixel position lines up with the vehicle position plus the
     * orientation's centre offset.
     */
    public void setPosition(final int tx, final int ty, final Orientation anOrientation) {
        this.vehicle.setOrientation(anOrientation);
        this.vehicle.getPosition().setX(tx);
        this.vehicle.getPosition().setY(ty);

        if (vehicleBody == null) {
            return;
        }

        synchronized (PhysicsSync.lock) {
            // The physics angle is in radians, converted from the orientation vector's angle in
            // degrees, less 90: the hull's nose lies along its y axis, so angle 0 faces SOUTH (Orientation.fromRadians).
            ensureNavigator().body.setTransform(
                    ensureNavigator().body.getPosition(), (float) Math.toRadians(this.getOrientation().getDegrees() - 90));
        }

        // Shift the physics body so its pixel position matches the vehicle's center
        Position centerPos = getMetaData().vehicleCenters.get(this.getOrientation());

        int dx = vehicle.getPositionX() + centerPos.getRoundedX();
        int dy = vehicle.getPositionY() + centerPos.getRoundedY();

        ensureNavigator().writePosition(this.position);

        // px and py are the difference between writePosition's pixel coordinates and
        // toPixelsScaled of the raw body position; subtracting them turns the wanted pixel
        // position into the coordinates moveTo takes.
        float d = this.position.getX();

        float px = d - MapPhysics.toPixelsScaled(ensureNavigator().body.getPosition().x, false);

        float py = this.position.getY() - MapPhysics.toPixelsScaled(ensureNavigator().body.getPosition().y, true);

        int ddx = (int) (dx - px);

        int ddy = (int) (dy - py);

        ensureNavigator().moveTo(ddx, ddy);
    }

    static VehicleRenderCache rules;

    private int lastDustPuffTime;

    private SpriteInstance spriteEast;

    private SpriteInstance spriteNorthEast;

    private SpriteInstance spriteSouthEast;

    private SpriteInstance spriteEastFlipped;

    private SpriteInstance spriteSouthEastFlipped;

    private SpriteInstance spriteNorthEastFlipped;

    private int counter;

    private Shape boundsShape;

    public Position wheelPositionFor(SeatPosition seatPosition) {
        VehicleMetaData.WheelPositions doorPositions = getMetaData().doorPositions.get(getOrientation());

        if (seatPosition.equals(SeatPosition.FRONT_LEFT)) {
            return doorPositions.wheelFrontLeft;
        }else if (seatPosition.equals(SeatPosition.FRONT_RIGHT)) {
            return doorPositions.wheelFrontRight;
        }else if (seatPosition.equals(SeatPosition.BACK_LEFT)) {
            return doorPositions.wheelRearLeft;
        }else if (seatPosition.equals(SeatPosition.BACK_RIGHT)) {
            return doorPositions.wheelRearRight;
        }else{
            throw new IllegalArgumentException();
        }
    }

    /**
     * Pushes the body toward a target with a force and turns it toward movingOrientation with an
     * angular impulse. The desired speed is maxSpeed until the target is closer than maxSpeed /
     * 60, then scales down with distance: maxSpeed 12 gives a stop distance of 0.2, and a target
     * 0.1 away asks for speed 6.
     */
    public void steerTowards(int targetX, int targetY, Orientation movingOrientation) {
        Vec2 target = new Vec2(this.ensureNavigator().body.getPosition().x + (targetX - getX()), this.ensureNavigator().body.getPosition().y + (targetY - getY()));
        float maxSpeed = (float) ensureNavigator().getMaxSpeed();
        Vec2 desiredVel = target.sub(this.ensureNavigator().body.getPosition());
        float dist = desiredVel.normalize();
        float stopDist = maxSpeed / 60f;
        if (stopDist > dist) {
            dist = (maxSpeed * (dist / stopDist));
        }else {
            dist = maxSpeed;
        }
        // The force is the wanted velocity change times mass times 60, which reaches the desired
        // velocity over one 1/60 step.
        Vec2 vec2 = desiredVel.mul(dist).sub(this.ensureNavigator().body.getLinearVelocity());
        this.ensureNavigator().body.applyForce(vec2.mul(this.ensureNavigator().body.getMass() * 60), this.ensureNavigator().body.getWorldCenter());
        float currentAngle = this.ensureNavigator().body.getAngle();
        // Angle error against where the body will point after one 1/60 step of its current spin.
        float desiredAngle = (float)Math.toRadians(movingOrientation.getDegrees() - 90) - (currentAngle + ensureNavigator().body.getAngularVelocity() / 60);
        // wrap the angle difference into [-180, 180] degrees
        while(desiredAngle < Math.toRadians(-180)) desiredAngle+=Math.toRadians(360);
        while(desiredAngle > Math.toRadians(180)) desiredAngle-=Math.toRadians(360);
        // The wrapped error drives an impulse of error × 60 × inertia, damped by 7.5.
        float torque = desiredAngle * 60 * this.ensureNavigator().body.getInertia();
        this.ensureNavigator().body.applyAngularImpulse(torque / 7.5f);
        this.ensureNavigator().markResetTime();
    }

    /**
     * Finds the player's index among the back-seat players. If a position is given, it is set
     * along the line from the BACK_LEFT to the BACK_RIGHT seat by that index. Returns whether the
     * player sits at the end of the line matching its own seat.
     */
    public boolean assignSeat(AbstractPlayer player, Position position) {
        synchronized (lock) {
            int index = -1;
            for (int i=0; i<players.size(); i++) {
                if (players.get(i).equals(player)) {
                    index = i;
                    break;
                }
            }

            // A player not in the list gives false when only asked, and throws when a position was
            // to be filled.
            if(index == -1) {
                if (position == null) {
                    return false;
                }
                throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(104.0), (char) Math.abs(97),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0), 'c', 't',
                        (char) (int) Math.abs(101L), (char) Math.abs(114), ' ', (char) Math.abs(105),
                        (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
                        (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(32.0),
                        'p', (char) (int) Math.abs(97.0F), 's', 's', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(101.0F), ' ', 'r', 'e', (char) Math.abs(97), (char) (int) Math.abs(114L),
                        (char) Math.abs(32), 's', (char) Math.abs(101), (char) Math.abs(97), 't', ' ', 'i',
                        (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(104L),
                        (char) (int) Math.abs(105L), 's', ' ', (char) (int) Math.abs(118L), (char) Math.abs(101),
                        (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), (char) Math.abs(99), 'l', 'e', ' ',
                        (char) (int) Math.abs(40.0), 't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101L), (char) (int) Math.abs(32L),
                        (char) Math.abs(97), (char) (int) Math.abs(114L), 'e', (char) Math.abs(32)})
                        + players.size()
                        + new String(new char[]{(char) (int) Math.abs(41.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
                        + player
                        + new String(new char[]{(char) Math.abs(93)}));
            }

            if (position != null) {
                int deltaX;
                int deltaY;

                Position posLeft = getSeatPosition(SeatPosition.BACK_LEFT);
                Position posRight = getSeatPosition(SeatPosition.BACK_RIGHT);

                // Integer division comes before the multiply: seats at x 0 and 50, three players
                // and index 2 give 50 / 3 × 2 = 32.
                deltaX = (posRight.getRoundedX() - posLeft.getRoundedX()) / players.size() * index;
                deltaY = (posRight.getRoundedY() - posLeft.getRoundedY()) / players.size() * index;

                position.setIntegerCoordinates(posLeft.getRoundedX() + deltaX, posLeft.getRoundedY() + deltaY);
            }

            return (index == 0 && player.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_LEFT)) || (index == players.size() - 1 && player.getCharacter().getVehicleSeat().equals(SeatPosition.BACK_RIGHT));
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Shared rectangle; the vehicle always covers a 256 by 256 box at its position.
     */
    public Rectangle getBounds() {
        bounds4.setBounds(getX(), getY(), getWidth(), getHeight());
        return bounds4;
    }

    /**
     * Reads vehicleBody directly, so the body must exist before this is called.
     */
    public void addBodies(List<org.jbox2d.dynamics.Body> bodies) {
        this.vehicleBody.addBodies(bodies);
    }

    public Rectangle getAreaBounds() {
        MapArea area = getAreasByOrientation().get(getOrientation());
        this.areaRect.setBounds(area.getX3(), area.getY3(), area.getWidth2(), area.getHeight2());
        return this.areaRect;
    }

    /**
     * Runs once per physics step: drives the body with the living driver's controls, copies
     * orientation and position back to the entity and, on forced updates, refreshes elevation and
     * animates the rims. Returns whether orientation or position changed.
     */
    public boolean updateFromPhysics(boolean forceSet) {
        boolean changed = false;

        // Any driver makes the vehicle active; active is not cleared here.
        this.active = active || driver != null;
        ensureNavigator().drive(driver != null && !driver.isDead() ? driver.getVehicleControl() : null);
        Orientation inferredOrientation = Orientation.fromRadians(ensureNavigator().body.getAngle(), true);

        if (!inferredOrientation.equals(this.vehicle.getOrientation())) {
            this.vehicle.setOrientation(inferredOrientation);
            changed = true;
        }

        if (alignToCenter()) {
            scaleX = 1;
            scale = 1;
            if (forceSet) {
                // Elevation is looked up only on forced updates; a sloped area also supplies the
                // velocity factors.
                List<MapArea.ElevationArea> elevationAreas = mapQuery.getElevationAreas(getCenterX(), getCenterY());
                if (!elevationAreas.isEmpty()) {
                    MapArea.ElevationArea area = MapMetadata.findElevationArea(elevationAreas, getCenterX(), getCenterY());
                    if (area.getSlopeDirection() != null) {
                        elevation = area.getElevationAt(getCenterX(), getCenterY());
                        scaleX = area.getSlopeVelocityFactorX();
                        scale = area.getSlopeVelocityFactorY();
                    }else{
                        elevation = area.getElevationAbsolute();
                    }
                    elevation = (area.getSlopeDirection() == null) ? area.getElevationAbsolute() : area.getElevationAt(getCenterX(), getCenterY());
                }
            }
            changed = true;
        }

        // Rims turn only on forced updates, while cached, in east, west and diagonal views.
        if (forceSet && vehicleHelper.isReady(this) && spriteEast != null) {
            float speed = getSpeed();
            if (speed != 0 && !this.vehicle.getOrientation().equals(Orientation.NORTH) && !this.vehicle.getOrientation().equals(Orientation.SOUTH)) {
                // Animation speed follows body speed and runs backwards in reverse: speed 3 gives
                // 2, or −2 in reverse.
                float offset = speed / 1.5f * (isInReverse() ? -1 : 1);
                spriteEast.getSprite().setScale(offset);
                spriteNorthEast.getSprite().setScale(offset);
                spriteSouthEast.getSprite().setScale(offset);
                spriteEastFlipped.getSprite().setScale(offset);
                spriteSouthEastFlipped.getSprite().setScale(offset);
                spriteNorthEastFlipped.getSprite().setScale(offset);

                spriteEast.advance();
                spriteNorthEast.advance();
                spriteSouthEast.advance();
                spriteEastFlipped.advance();
                spriteSouthEastFlipped.advance();
                spriteNorthEastFlipped.advance();

                animating=true;
            }
        }

        return changed;
    }

    /**
     * Seats a passenger. A player already on board throws; that check is made before taking lock.
     */
    public void assignOccupant(AbstractPlayer player, SeatPosition seatPosition) {
        if (occupants.contains(player)) {
            throw new IllegalArgumentException(new String(new char[]{'C', (char) Math.abs(104),
                    (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(97L), 'c', (char) (int) Math.abs(116.0F),
                    (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(32.0), (char) Math.abs(105), 's',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) Math.abs(97), 'd',
                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0F), 'a', ' ', (char) Math.abs(112),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(115L), (char) Math.abs(115),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 'g', 'e', 'r',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) Math.abs(110),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', (char) Math.abs(104),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), 'l', (char) (int) Math.abs(101L),
                    (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + player
                    + new String(new char[]{(char) (int) Math.abs(93L)}));
        }

        synchronized (lock) {
            this.occupants.add(player);
            player.getCharacter().setVehicle(getVehicleEntity());
            player.getCharacter().setVehicleSeat(seatPosition);
            sortPlayersBySeat();
        }
    }

    public Position getSeatPosition(SeatPosition seatPosition) {
        return seatPositions.get(getOrientation()).get(seatPosition);
    }

    public Position getExitPosition() {
        return exitPositions.get(getOrientation());
    }

    /**
     * Marks sides of the current road that another road crosses, for cardinal headings. Diagonal
     * headings keep the last result, and gear 2 leaves the set empty. The road area that runs
     * along the heading and holds the vehicle centre is the base; any road meeting it that reaches
     * more than 256 pixels past one of its edges blocks that side.
     */
    public void updateBlockedDirections() {
        if (
            vehicle.getOrientation().equals(Orientation.NORTHEAST) ||
            vehicle.getOrientation().equals(Orientation.NORTHWEST) ||
            vehicle.getOrientation().equals(Orientation.SOUTHEAST) ||
            vehicle.getOrientation().equals(Orientation.SOUTHWEST)
        ) {
            return;
        }

        blockedDirections.clear();

        if (ensureNavigator().getGear() == 2) {
            return;
        }

        // only look at the half of the vehicle facing its direction of travel
        cullBounds.copyBounds(getBounds());
        // For EAST and SOUTH the copy is moved with moveTo by half the width; for WEST and NORTH
        // it is not. Either way one half is cut off.
        int partialAmount = getWidth() / 2;
        if (vehicle.getOrientation().equals(Orientation.EAST)) {
            cullBounds.moveTo(partialAmount,0);
            cullBounds.setWidth(cullBounds.getWidth() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.WEST)) {
            cullBounds.setWidth(cullBounds.getWidth() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.SOUTH)) {
            cullBounds.moveTo(0,partialAmount);
            cullBounds.setHeight(cullBounds.getHeight() - partialAmount);
        }else if (vehicle.getOrientation().equals(Orientation.NORTH)) {
            cullBounds.setHeight(cullBounds.getHeight() - partialAmount);
        }
        List<MapArea> areas = mapQuery.findRoadAreas(cullBounds);

        Position vehicleCenter = this.metaData.vehicleCenters.get(vehicle.getOrientation());
        MapArea baseArea = null;

        // the road area running along the vehicle's direction that holds its center
        for (MapArea area : areas) {
            if ((
                (vehicle.getOrientation().equals(Orientation.EAST) || vehicle.getOrientation().equals(Orientation.WEST)) && area.getWidth2() > area.getHeight2() ||
                (vehicle.getOrientation().equals(Orientation.SOUTH) || vehicle.getOrientation().equals(Orientation.NORTH)) && area.getWidth2() < area.getHeight2())
                &&
                area.getShape().containsPoint(
                    getX() + vehicleCenter.getRoundedX(),
                    getY() + vehicleCenter.getRoundedY()
                )) {
                baseArea = area;
                break;
            }
        }

        if (baseArea == null) {
            if (!MapScreen.getEngineConfig().muted) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(80L), 'l', 'a', (char) (int) Math.abs(121.0F), 'e',
                        (char) (int) Math.abs(114.0), '\'', (char) (int) Math.abs(115.0), ' ',
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0), (char) Math.abs(104),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L), (char) Math.abs(108),
                        (char) Math.abs(101), ' ', (char) (int) Math.abs(105.0F), (char) Math.abs(115),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L), 't',
                        (char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(110.0),
                        (char) (int) Math.abs(32.0), (char) Math.abs(116), 'h', 'e', (char) Math.abs(32),
                        (char) Math.abs(114), (char) (int) Math.abs(111.0F), 'a', 'd', (char) (int) Math.abs(44.0),
                        (char) Math.abs(32), (char) Math.abs(110), 'o', 't', (char) (int) Math.abs(32L),
                        (char) (int) Math.abs(99L), 'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(118L),
                        (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F), (char) Math.abs(108),
                        (char) (int) Math.abs(97.0), (char) Math.abs(98), (char) Math.abs(108),
                        (char) (int) Math.abs(101.0), ' ', (char) Math.abs(116), (char) Math.abs(117),
                        (char) (int) Math.abs(114.0F), 'n', (char) (int) Math.abs(115.0)}));
            }
            return;
        }

        for (MapArea area : areas) {
            if (!area.getShape().intersects(baseArea.getShape())) {
                continue;
            }

            // Base x 1000 to 1400: a crossing area starting at x 600 lies more than 256 to the
            // left (600 < 744), so WEST is added.
            if (area.getX3() < baseArea.getX3() - 256) {
                blockedDirections.add(Orientation.WEST);
            }
            if (area.getY3() < baseArea.getY3() - 256) {
                blockedDirections.add(Orientation.NORTH);
            }
            if (area.getY3() + area.getHeight2() > baseArea.getY3() + baseArea.getHeight2() + 256) {
                blockedDirections.add(Orientation.SOUTH);
            }
            if (area.getX3() + area.getWidth2() > baseArea.getX3() + baseArea.getWidth2() + 256) {
                blockedDirections.add(Orientation.EAST);
            }
        }
    }

    /**
     * Higher vehicles sort earlier: y 500 with elevation 40 gives depth 460.
     */
    @Override
    public int getDepth() {
        return getY() - elevation;
    }

    public MovingVehicleDrawable getRenderer() {
        return drawable;
    }

    /**
     * Ages the dust puffs and adds new ones. Finished puffs are removed from the front of the list
     * only, since new ones are appended at the end. When the vehicle is nearly still, smoke rises
     * at an interval set by health: every 250 ticks when at zero, 750 with a driver below 10% of
     * max health, 2000 below 30%.
     */
    public void updateDustPuffs() {
        synchronized (drawables) {
            while (!drawables.isEmpty() && drawables.get(0).transition.isDone()) {
                drawables.remove(0);
            }

            for (DustPuff dustPuff : drawables) {
                dustPuff.sprite.advance();
                dustPuff.transition.update();
            }

            if (getSpeed() / getMaxSpeed() < .1f) {
                int mod = 0;

                if (getHealth() <= 0) {
                    mod = 250;
                }else if (getDriver() != null && getHealth() < getVehicleEntity().getType().getStats().maxHealth * .1f) {
                    mod = 750;
                }else if (getDriver() != null && getHealth() < getVehicleEntity().getType().getStats().maxHealth * .3f) {
                    mod = 2000;
                }

                if (mod != 0 && MapScreen.getGameEngine().getCurrentTick() - lastDustPuffTime > mod) {

                    SpriteInstance sprite = new SpriteInstance(SpriteFactory.getSmokePuff64(), .2f);

                    VehicleMetaData.WheelPositions wheels = metaData.wheelPositions.get(getOrientation());

                    // Puff x and y start from the midpoint of the front wheels, shifted by half
                    // the sprite frame: wheels at x 80 and 120 with a 64-wide frame give getX() +
                    // 80 + 20 − 32.
                    int middleFront = getX() + Math.min(wheels.wheelFrontLeft.getRoundedX(), wheels.wheelFrontRight.getRoundedX()) + (Math.abs(wheels.wheelFrontLeft.getRoundedX() - wheels.wheelFrontRight.getRoundedX()) / 2) - sprite.getSprite().getFrameWidth() / 2;
                    int middleBack = getY() + Math.min(wheels.wheelFrontLeft.getRoundedY(), wheels.wheelFrontRight.getRoundedY()) + (Math.abs(wheels.wheelFrontLeft.getRoundedY() - wheels.wheelFrontRight.getRoundedY()) / 2) - sprite.getSprite().getFrameHeight() / 2;

                    // Up to 15 pixels of jitter either way on both axes.
                    float x = (float)(middleFront + (Math.random() * 30 - 15));
                    float y = (float)(middleBack + (Math.random() * 30 - 15));
                    int slide = (int)(sprite.getFrameDuration() * 5);

                    // Starts 25 pixels above that point and moves a further 10 to 20 over five
                    // frame durations.
                    y = y - 25;
                    TransitionOld transition = new TransitionOld(y, y - (10 + Math.random() * 10), slide, 0);
                    drawables.add(new DustPuff(sprite, x, transition, elevation));
                    lastDustPuffTime = MapScreen.getGameEngine().getCurrentTick();
                }
            }
        }
    }

    /**
     * The footprint plus forward room and the 20-pixel buffer, or null on diagonal headings or
     * without a driver.
     */
    public Rectangle getBoundsRect() {
        return getBodyBounds(false);
    }

    private int spriteW;

    private ObstacleGrid.AgentFootprint footprint;

    private boolean listening;

    private SkidTrail
            rearLeftSkidTrail = new SkidTrail(),
            rearRightSkidTrail = new SkidTrail();

    private List<Skidmark> remoteSkidmarks = new ArrayList<>();

    private RectangleMutable bodyRect = new RectangleMutable();

    private RectangleMutable spriteRect = new RectangleMutable();


    private boolean hidden;

    /**
     * Places the vehicle in the obstacle grid or takes it out. The footprint is made from the
     * first grid passed. Listening places it at the current position on every call; stopping
     * removes it only when it was listening and otherwise does nothing.
     */
    public void setListening(ObstacleGrid grid, boolean listen) {
        if (footprint == null)
            footprint = grid.createFootprint();
        boolean nowActive;
        if (listen) {
            footprint.place(this, getPosition());
            nowActive = true;
        } else if (listening) {
            footprint.place(this, null);
            nowActive = false;
        }
        else
            return;
        listening = nowActive;
    }

    /**
     * true gives only the forward part of the skid area.
     */
    public Rectangle getBodyBounds(boolean useNavigator) {
        return this.getSkidArea(useNavigator, false);
    }

    /**
     * The visitor runs under lock while the set is iterated, so it must not add or remove
     * passengers.
     */
    public void forEachOccupant(CallbackParam<AbstractPlayer> visitor) {
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                visitor.perform(occupant);
            }
        }
    }

    public void stopAllPlayers() {
        final AbstractPlayer driver = getDriver();
        if (driver != null && driver.getVelocity().isMoving()) {
            driver.getVelocity().setX(0);
            driver.getVelocity().setY(0);
        }
        synchronized (lock) {
            for (AbstractPlayer occupant : occupants) {
                if (occupant.getVelocity().isMoving()) {
                    occupant.getVelocity().setX(0);
                    occupant.getVelocity().setY(0);
                }
            }
        }

    }

    /**
     * The skid area without the side buffer.
     */
    public Rectangle getSpriteBounds() {
        return getSkidArea(false, true);
    }

    /**
     * The vehicle may move only on a road section whose long side lies along its heading, and only
     * if the map's parking-spot check for its footprint and centre allows it.
     */
    public boolean canMove(boolean accelOrDecel) {
        final Orientation orientation = getOrientation();
        final Rectangle bounds = getBounds();
        MapArea transformedArea = mapQuery.getVehiclesCurrentRoadSection(bounds, orientation);
        if (transformedArea == null)
            return false;
        boolean longAxis = (transformedArea.getHeight2() > transformedArea.getWidth2() && (orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.SOUTH)) || transformedArea.getHeight2() < transformedArea.getWidth2() && (orientation.equals(Orientation.EAST) || orientation.equals(Orientation.WEST)));
        return longAxis && mapQuery.getVehicleParkingSpotCheckSpot(this, this.getOrientation(),
                getAreasByOrientation().get(getOrientation()),
                getCenterX(), getCenterY(), accelOrDecel);
    }

    /**
     * Collects impact skidmarks for the four wheels, each physics wheel getter paired with the
     * metadata wheel point written beside it. The returned list is reused on the next call.
     */
    public List<Skidmark> computeSkidmarks() {
        pendingSkidmarks.clear();
        addImpactSkidmark(ensureNavigator().getFrontRightWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontLeft);
        addImpactSkidmark(ensureNavigator().getFrontLeftWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontRight);
        addImpactSkidmark(ensureNavigator().getRearRightWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearLeft);
        addImpactSkidmark(ensureNavigator().getRearLeftWheel(),
                metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearRight);
        return pendingSkidmarks;
    }

    /**
     * The six sprites are created together, so bodySprite stands for all of them.
     */
    public void disposeSprites() {
        if (this.bodySprite != null) {
            this.bodySprite.getSprite().unload();
            this.frontRightSprite.getSprite().unload();
            this.fireSprite.getSprite().unload();
            this.rearLeftSprite.getSprite().unload();
            this.damageSprite.getSprite().unload();
            this.wheelSprite.getSprite().unload();
        }
    }

    @Override
    public void onCollision(Object obstacle, boolean listenerPositionA, Contact bodyB, ContactImpulse manifold) {
        this.active = true;
        MapPhysics.computeSlopeResult(listenerPositionA, bodyB, manifold, depthInfo);
        Orientation collisionAngle = depthInfo.orientation == null ? null : depthInfo.orientation.rotate(4);
        float magnitude = depthInfo.magnitude;
        if (metaData.type.getMotionPreset().gain != 1)
            magnitude *= metaData.type.getMotionPreset().gain;
        // Uses the velocity recorded in onPreSolve when this is the same contact, else the body's
        // current velocity.
        Vec2 velocity =
                bodyB.equals(physicsBody) ? (listenerPositionA ? listener.velocityA : listener.velocityB) :
                        ensureNavigator().body.getLinearVelocity();
        Orientation orientation2 = toOrientation(velocity);
        // Head-on means the rotated impulse direction equals the travel direction or one step
        // either side.
        boolean facingObstacle = TextUtils.equalsNullSafe(collisionAngle,
                orientation2) || TextUtils.equalsNullSafe(collisionAngle,
                orientation2 != null ? orientation2.rotateClockwise() : null) || TextUtils.equalsNullSafe(collisionAngle, orientation2 != null ? orientation2.rotateCounterClockwise() : null);
        // Hatchback preset with originX 10 and damping 0.5 against this preset's 20 and 0.5,
        // driving forward: the magnitude is multiplied by 5 / 10 = 0.5. In reverse the damping
        // terms drop out of both sides.
        if (facingObstacle)
            // Scale the impulse relative to the standard hatchback
            magnitude *=
                    (VehicleType.STANDARD_HATCHBACK.getMotionPreset().originX *
                            (isInReverse() ? 1 : VehicleType.STANDARD_HATCHBACK.getMotionPreset().damping)) /
                            (motionPreset.originX *
                                    (isInReverse() ? 1 : motionPreset.damping));
        // getHealthPercent below 5, for this vehicle on head-on hits or for the other vehicle
        // otherwise, cuts the damage to a hundredth.
        if ((facingObstacle && getHealthPercent() < 5) || (!facingObstacle && obstacle instanceof VehicleInstance && ((VehicleInstance) obstacle).getHealthPercent() < 5))
            magnitude /= 100;
        else if (!isInReverse() && facingObstacle)
            magnitude /= 10;
        if (driver != null)
            driver.onOrientationChanged(collisionAngle, magnitude, obstacle);
        // Magnitudes below 0.5 round to 0 and do no damage.
        if (Math.round(magnitude) == 0)
            return;
        if (obstacle instanceof AbstractPlayer)
            return;
        // Compares the obstacle with a fixed string; any other obstacle, and drag rectangles, deal
        // damage.
        if (!(new String(new char[]{(char) (int) Math.abs(111.0), 'f', 'f', (char) (int) Math.abs(109.0),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112L)}).equals(obstacle)
                || obstacle instanceof MapPhysics.RectangleDrag)) {
            Log.debug(
                    new String(new char[]{'V', (char) (int) Math.abs(101.0), (char) Math.abs(104), 'i',
                            (char) Math.abs(99), 'l', 'e', ' ', (char) (int) Math.abs(40.0)}) + getX()
                            + new String(new char[]{(char) Math.abs(47)}) + getY()
                            + new String(new char[]{(char) (int) Math.abs(41L), ' ', (char) (int) Math.abs(99.0),
                            (char) Math.abs(111), (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), 'a',
                            (char) Math.abs(99), 't', (char) (int) Math.abs(32.0), (char) Math.abs(40)})
                            + (listenerPositionA ? new String(new char[]{(char) Math.abs(65)})
                            : new String(new char[]{(char) Math.abs(66)}))
                            + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(44L),
                            (char) (int) Math.abs(32.0F), (char) Math.abs(105), 'm', (char) (int) Math.abs(112.0),
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(110), 'g',
                            (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0), (char) Math.abs(32), '=',
                            (char) (int) Math.abs(32.0F)}) + magnitude
            );
            if (collisionAngle != null) {
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97.0),
                        (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), 'i',
                        'm', 'p', (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(116),
                        (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(115.0F),
                        'i', (char) (int) Math.abs(100L), (char) Math.abs(101), (char) (int) Math.abs(32.0), 'f',
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0F), (char) Math.abs(105), 'n',
                        (char) (int) Math.abs(103.0), ' '}) + collisionAngle);
                Orientation orientation = getOrientation();
                VehicleMetaData.VehicleBodyDamageArea damageArea =
                        getDamageArea(collisionAngle, orientation);
                Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97L),
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(32L), 'w', 'a', (char) (int) Math.abs(115.0),
                        ' ', (char) Math.abs(102), 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(110L), (char) Math.abs(103), (char) (int) Math.abs(32L)}) + orientation
                        + new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(97.0),
                        'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(32.0F),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0F), (char) Math.abs(32), 'o', 'n', ' ',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(97.0), ' ', '['}) + damageArea + new String(new char[]{(char) Math.abs(93)}));
                applyDamage(damageArea, Math.round(magnitude));
            }
            else
            {
                Log.warn(new String(new char[]{(char) (int) Math.abs(73L), (char) (int) Math.abs(109.0F),
                        (char) (int) Math.abs(112.0F), 'a', (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0),
                        (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(99.0),
                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0F)}) + magnitude
                        + new String(new char[]{' ', (char) (int) Math.abs(100.0F), 'i',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(32), (char) (int) Math.abs(110.0F), 'o',
                        (char) (int) Math.abs(116.0), ' ', (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                        (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(99.0), 'a', (char) Math.abs(116),
                        (char) Math.abs(101), (char) Math.abs(32), (char) Math.abs(99), (char) (int) Math.abs(111.0),
                        'l', (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(115.0), 'i',
                        (char) (int) Math.abs(111.0), 'n', (char) (int) Math.abs(32.0), (char) Math.abs(100), 'i',
                        (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), 'o', (char) (int) Math.abs(110.0F)}));
                applyDamage(VehicleMetaData.VehicleBodyDamageArea.GENERAL, Math.round(magnitude));
            }
        } else {
            if (!(getDriver() instanceof AI)) {
                Log.debug(new String(new char[]{'V', 'e', (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(99.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0),
                        (char) Math.abs(32), (char) (int) Math.abs(104.0), (char) (int) Math.abs(105.0), 't', ' ', 'o',
                        (char) Math.abs(102), (char) (int) Math.abs(102.0F), ' ', 'm', (char) (int) Math.abs(97.0F), 'p',
                        (char) (int) Math.abs(32L), 'b', 'l', 'o', (char) (int) Math.abs(99.0F),
                        (char) (int) Math.abs(107L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', 'a',
                        'r', (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(44L), (char) Math.abs(32),
                        (char) (int) Math.abs(115L), 'k', 'i', (char) Math.abs(112), 'p', (char) (int) Math.abs(105.0F),
                        (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(32), (char) (int) Math.abs(99.0), 'o',
                        (char) (int) Math.abs(108L), (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(115.0), 'i',
                        'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), (char) Math.abs(100), 'a',
                        (char) Math.abs(109), 'a', (char) Math.abs(103), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                        (char) (int) Math.abs(91L)}) + this + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                this.ensureNavigator().recordTapTime();
            }
        }
    }

    /**
     * Caches the current footprint with its offset removed, so the shape stays in vehicle-local
     * coordinates; it is rebuilt when the orientation changes.
     */
    @Override
    public Shape getShape() {
        if (facing != null && facing.equals(this.getOrientation()))
            return boundingShape;
        final int originY = 0, originX = originY;
        boundingShape =
                this.getAreasByOrientation().get(getOrientation()).getShape().translated(originX, originY);
        boundingShape.withOffset(null);
        facing = this.getOrientation();
        return boundingShape;
    }

    /**
     * Returns the skidmarks to draw this step. With a remote driver in a session it replays marks
     * received in applyRemoteUpdate, playing their sounds near the viewport; marks flagged to
     * screech only are not drawn. Otherwise the four wheel trails advance while the body is
     * neither slipping nor tweening and is in gear 2 or driven by a panicked AI.
     */
    public List<Skidmark> updateSkidmarks() {
        pendingSkidmarks.clear();
        if (MultiplayerManager.getInstance().getCurrentSession() != null &&
                this.getDriver() != null &&
                this.getDriver() instanceof RemotePlayerAbstract) {
            for (Skidmark skidmark : remoteSkidmarks) {
                if (skidmark.isPlayTireScreechInRemoteGameOnly() &&
                        PrivabexEngineCoreLoader.getInstance().getViewportBounds().
                                intersects(getBounds())) {
                    MapScreen.getGameEngine().getSoundManager().
                            playSound(SoundManager.hudTrackE);
                    continue;
                }
                if (skidmark.isPlayTireScreechInRemoteGame() &&
                        PrivabexEngineCoreLoader.getInstance().getViewportBounds().
                                intersects(getBounds()))
                    MapScreen.getGameEngine().getSoundManager().
                            playSound(MapScreen.getGameEngine().getSoundManager().randomTireScreechSound());
                pendingSkidmarks.add(skidmark);
            }
            remoteSkidmarks.clear();
        } else if (!ensureNavigator().isSlipping() &&
                !ensureNavigator().isTweening() &&
                (ensureNavigator().getGear() == 2 ||
                        (this.getDriver() instanceof AI && ((AI) this.getDriver()).isPanicked()))) {
            updateSkidmarks(frontLeftSkidTrail,
                    ensureNavigator().getFrontRightWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontLeft);
            updateSkidmarks(frontRightSkidTrail,
                    ensureNavigator().getFrontLeftWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelFrontRight);
            updateSkidmarks(rearLeftSkidTrail,
                    ensureNavigator().getRearRightWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearLeft);
            updateSkidmarks(rearRightSkidTrail,
                    ensureNavigator().getRearLeftWheel(),
                    metaData.wheelPositions.get(vehicle.getOrientation()).wheelRearRight);
        }
        return pendingSkidmarks;
    }

    public Shape getBoundingShapeCopy() {
        final int originY = 0, originX = originY;
        Shape transformedShape =
                this.getBoundsShape().translated(originX, originY);
        transformedShape.withOffset(null);
        return transformedShape;
    }

    /**
     * Unloads the sprites and passes the body to addToWorld when one exists.
     */
    public void dispose() {
        disposeSprites();
        if (this.vehicleBody != null)
            this.vehicleBody.addToWorld();
    }

    /**
     * Length of the pixel velocity per tick; components 3 and 4 give 5.
     */
    public float getSpeed() {
        return (float) Math.sqrt(Math.pow(this.getVelocityX(), 2) + Math.pow(this.getAngularVelocity(), 2));

    }

    public float getMaxSpeed() {
        return (float) ensureNavigator().getMaxSpeed();
    }

    /**
     * Type name and orientation joined by a separator, serving as the ShapeKey id for this
     * footprint.
     */
    @Override
    public String getId() {
        return metaData.type.name() + new String(new char[]{(char) (int) Math.abs(95.0F)}) + getOrientation();
    }

    /** True for the large body classes (SUV-sized and up), which steer and stop more widely. */
    public boolean isLarge() {
        return getEntityInfo() == MotionPreset.presetLarge || getEntityInfo() == MotionPreset.presetHuge;
    }

    /**
     * Body speed clamped to 0 through the preset's originX, as a whole percent: originX 20 and
     * speed 5 give 25.
     */
    public int getHealthPercent() {
        return (int) Math.round(Math.max(0.0, Math.min(this.getEntityInfo().originX, ensureNavigator().getSpeed())) / this.getEntityInfo().originX * 100.0);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VehicleInstance && ((VehicleInstance) obj).vehicle.getEffectiveId() == this.vehicle.getEffectiveId();
    }

    /**
     * Randomly applies a push in either direction, scaled by {@link #getHealthPercent()}.
     */
    public void applyRandomJolt() {
        // Above 15%, an angular impulse of percent / 100 × 30 in a random direction; 50% gives
        // ±15.
        int healthPercent = this.getHealthPercent();
        //If vehicle has more than 15%
        if (healthPercent > 15) {
            float impact = (healthPercent / 100f) * 30f *
                    (Math.random() > 0.5 ? 1 : -1);
            Log.debug(new String(new char[]{(char) (int) Math.abs(86.0F), (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(104.0), 'i', (char) (int) Math.abs(99.0F), 'l', 'e', ' ',
                    (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L), 't',
                    'a', (char) (int) Math.abs(105.0), (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(40.0F),
                    (char) (int) Math.abs(115.0F), (char) Math.abs(112), (char) Math.abs(101),
                    (char) (int) Math.abs(101.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(112.0), (char) Math.abs(101), 'r', (char) (int) Math.abs(99L),
                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L), (char) Math.abs(116),
                    (char) Math.abs(32), '=', ' '}) + healthPercent + new String(new char[]{')', (char) (int) Math.abs(32L),
                    (char) Math.abs(119), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0),
                    (char) Math.abs(32), 'a', (char) Math.abs(110), 'g', (char) (int) Math.abs(117.0F), 'l',
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0),
                    (char) (int) Math.abs(117.0), 'l', 's', (char) (int) Math.abs(101L), (char) (int) Math.abs(32L)})
                    + impact);
            ensureNavigator().body.applyAngularImpulse(impact);
        }
    }

    /**
     * Like getHealthPercent but against originX × damping: 20 × 0.5 = 10, so speed 5 gives 50.
     */
    public int getHealthPercentScaled() {
        final double damping = this.getEntityInfo().originX * this.getEntityInfo().damping;
        return (int) Math.round(Math.max(0f, Math.min(damping, ensureNavigator().getSpeed())) / damping * 100l);
    }

    public void applyThrottle(boolean brake, float throttle) {
        // Impulse is ±percent / 100 × 10 × throttle, negative when braking: 60% and throttle 0.5
        // give 3.
        float direction = (brake ? -1f : 1f) * ((float) getHealthPercent() / 100f) * 10f *
                throttle;
        ensureNavigator().body.applyAngularImpulse(direction);
    }

    public float getVelocityX() {
        // Body x velocity in pixels, divided by 60 for one tick.
        return MapPhysics.toPixelsScaled(ensureNavigator().body.getLinearVelocity().x, false) / 60f;
    }

    @Override
    public int getHeight() {
        return 256;
    }

    @Override
    public int getWidth() {
        return 256;
    }

    @Override
    public int getX() {
        return vehicle.getPositionX();
    }

	@Override
	public void appendIdentity(StringBuilder builder) {
		// Identity is built only while the vehicle is cached; it joins orientation, the light
		// flag, the last deformation time and the rim frame, so a change in any of them yields a
		// new identity.
		if(vehicleHelper.isReady(this)){
    		builder.append(vehicle.getOrientation()).append(new String(new char[]{(char) (int) Math.abs(95.0F)})).append(new String(new char[]{(char) Math.abs(95)})).append(damaged).append(new String(new char[]{(char) (int) Math.abs(95.0)})).append(instanceId).append(new String(new char[]{(char) (int) Math.abs(95L)}));
    		builder.append(bodySprite == null ? (Object) new String(new char[]{(char) (int) Math.abs(45.0)}) : (Object) Integer.valueOf(bodySprite.getFrame()));
		}
	}

	public Vehicle getVehicleEntity() {
		return vehicle;
	}

	/**
	 * Copies under the puff list's lock, so the caller gets a snapshot it can iterate without the
	 * lock. Passing the puff list itself would clear it first and leave it empty.
	 */
	public void copyDrawables(List<DustPuff> drawables) {
		synchronized (this.drawables) {
			drawables.clear();
			drawables.addAll(this.drawables);
		}
	}

    private Object occupantsLock = new Object();


    private Position location = new Position(0, 0);

    private Position scratchPosition = new Position(0, 0);

    private RectangleMutable tempRect = new RectangleMutable();

    private RectangleMutable drawRect = new RectangleMutable();

    private RectangleMutable hitRect = new RectangleMutable();

    private MapPhysics.SlopeResult collisionInfo = new MapPhysics.SlopeResult(0.0F, null);

	@Override
	public int getY() {
		return vehicle.getPositionY();
	}     

	/**
	 * Returns the decoded alternate-color pixels, which toRemoteInfo sends as the color.
	 */
	public int[] getSeatIndices() {
        return colorKeyPixels;
    }

	public float getAngularVelocity() {
		// Body y velocity in pixels per tick; getSpeed uses it as the y component.
		return MapPhysics.toPixelsScaled(ensureNavigator().body.getLinearVelocity().y, true) / 60.0F;
    }

	@Override
	public int hashCode() {
		return vehicle.hashCode();
	}

	/**
	 * How applyRemoteUpdate applies a peer's position: jump, jump while the image glides, tween
	 * the body, or leave the position alone.
	 */
	public static enum RemotePositioningSyncStrategy {
		POSITIONING_STRATEGY_TELEPORT_INSTANT,
		POSITIONING_STRATEGY_TELEPORT_IMAGEGLIDE,
		POSITIONING_STRATEGY_PUSH,
		POSITIONING_STRATEGY_NONE,

	}

	/**
	 * Shared Position filled with the centre of the 256 box.
	 */
	public Position getCenter() {
		Position lastPlayerLoc = offset;
		lastPlayerLoc.setIntegerCoordinates(getCenterX(), getCenterY());
		return lastPlayerLoc;
	}

	/**
	 * Matches with equals, not identity, while holding lock.
	 */
	public boolean hasPassenger(AbstractPlayer player) {
		synchronized (lock) {
			for (AbstractPlayer player2 : occupants) {
				if (player2.equals(player)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void onPreSolve(Contact body, MapPhysics.ContactData contact) {
		// Kept for onCollision, which runs for the same contact afterwards.
		this.physicsBody = body;
		this.listener = contact;
	}

	public int getCenterX() {
		// Half of the 256 box: x + 128.
		return this.getX() + this.getWidth() / 2;
	}

	public boolean hasLocalPassenger() {
		// True as soon as one passenger is a MultiplayerRemotePlayer.
		synchronized (lock) {
    		for (AbstractPlayer p : occupants) {
    			if (p instanceof MultiplayerRemotePlayer) {
    				return true;
    			}
    		}
    		return false;
        }
	}

	public int getCenterY() {
		return this.getY() + this.getHeight() / 2;
	}

	public boolean hasAnyPassenger() {
		return  !occupants.isEmpty();
	}

	public float getHeadingRadians(){
		return ensureNavigator().body.getAngle();
	}

	/**
	 * Returns the body's tweening state.
	 */
	public boolean isSettled() {
		return ensureNavigator().isTweening();
	}

	public float getHeadingDegrees(){
		// Undoes setPosition's −90: a body angle of 0 gives 90 degrees.
		return (float) GeometryUtil.normalizeDegrees((Math.toDegrees(getHeadingRadians())) + 90);
	}

	/**
	 * Front seats always accept; back seats accept only a player already in the back-seat list.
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
		// Forward gear 2 counts as reverse.
		return ensureNavigator().getForwardGear() == 2;
	}

	public boolean isAnyPlayerInRange(List<? extends AbstractPlayer> players) {
		for (AbstractPlayer p : players) {
			if (MapScreen.isNearViewport(this.getCenterX(), this.getCenterY(), p.getCenterX2(), p.getCenterY2())) {
				return true;
			}
		}
		return false;
	}

	public boolean isHidden() {
		// Returns initialized; toRemoteInfo sends it as the locked flag.
		return initialized;
	}

	public boolean isOnScreen() {
		// Same as the render cache being ready for this vehicle.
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
		return motionPreset;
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

	/**
	 * Copies this vehicle's 256 box from the cache to g. An uncached vehicle only logs a warning.
	 */
	@Override
	public void draw(ICanvas g, int renderWidth, int renderHeight,
			Rectangle clipBounds, int maxWidth, int maxHeight) {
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
		// The wheel rims are redrawn at most once each time animating is set. It runs before the cache
		// position is read for this draw.
		if (animating) {
			drawWheelRims();
			animating = false;
		}
		Position drawCoordinates = vehicleHelper.getPosition(this);
		CanvasDrawer.drawCanvasRegionScaled(vehicleHelper.getCanvas(), 
			g, renderWidth, renderHeight, 
    		drawCoordinates.getRoundedX(), drawCoordinates.getRoundedY(), 256, 256, clipBounds,
    		100, 1.0);
	}

	/**
	 * Applies a peer's update. With a body, NONE and PUSH only clear or set the body tween, the
	 * two teleports move the vehicle, the glide also starting an image glide, and the camera
	 * follows when the local player drives. Box2D angle, velocities and gears are copied when
	 * present, and received skidmarks are queued. A blocked remote driver then has shooting paused
	 * exactly while the update overrides its route.
	 */
	public void applyRemoteUpdate(RemoteVehicleInfo info, RemotePositioningSyncStrategy strategy) {
		if (vehicleBody != null) {
        	// The whole update runs under the worker proxy lock, as body creation in
        	// ensureNavigator does.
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
                    	setPosition(info.getPosition().getRoundedX(), info.getPosition().getRoundedY(), info.getOrientation());
                	}
            		else if (strategy.equals(RemotePositioningSyncStrategy.POSITIONING_STRATEGY_TELEPORT_INSTANT)) {
                    	setPosition(info.getPosition().getRoundedX(), info.getPosition().getRoundedY(), info.getOrientation());
                    	ensureNavigator().setTween(null);
            		}
                	if (MapScreen.getInstance().getPlayer().equals(getDriver())) {
                		MapScreen.getInstance().moveCamera(getCenterX(), getCenterY(), true);
                	}
                }
                
        		if (info.getBox2dLinearVelocityVec2() != null) {
	        		ensureNavigator().body.setTransform(ensureNavigator().body.getPosition(), info.getBox2dAngle());
	        		ensureNavigator().body.setAngularVelocity(info.getBox2dAngularVelocity());
	        		ensureNavigator().body.setLinearVelocity(new Vec2(info.getBox2dLinearVelocityVec2().getX(), info.getBox2dLinearVelocityVec2().getY()));
	                ensureNavigator().setGear(info.getGearCurrent());
	                ensureNavigator().setForwardGear(info.getGearCurrentForward());
        		}
        	}
        	// Queued for updateSkidmarks; marks are dropped when there is no body.
        	remoteSkidmarks.addAll(info.getSkidmarks());
        }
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

	public long getSyncTimestamp() {
		// 0 while driven, else the time since the driver left.
		Stopwatch stopwatch = driverlessStopwatch;
		return stopwatch == null ? 0L : stopwatch.elapsed();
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

	/**
	 * Draws a moving vehicle, transitioning it smoothly from a start position to an end position.
	 */
	public static class MovingVehicleDrawable implements Drawable {

		private VehicleInstance vehicle;
		private float offsetX;
		private float offsetY;

		private TransitionOld xTransition;
		private TransitionOld yTransition;
		private float velocityX;
		private float velocityY;

		/**
		 * Glide length is 50 / distance × 25 frames, kept between 5 and 25: distance 10 gives 25,
		 * 100 gives 12 and 500 gives 5.
		 */
		private MovingVehicleDrawable(VehicleInstance vehicle, Position start, Position end) {
			super();
			this.vehicle = vehicle;

			int framesToDraw = (int) Math.min(25.0F, Math
					.max(5.0F, 50.0F / GeometryUtil.distance(start.getRoundedX(), start.getRoundedY(), end.getRoundedX(),
							end.getRoundedY()) * 25.0F));
			xTransition = new TransitionOld(start.getRoundedX(), end.getRoundedX(), framesToDraw, 0,
					Easing.LINEAR);
			yTransition = new TransitionOld(start.getRoundedY(), end.getRoundedY(), framesToDraw, 0,
					Easing.LINEAR);

			// Body velocity at creation, added on every step so the glide drifts along with the
			// vehicle's motion.
			velocityX = vehicle.getVelocityX();
			velocityY = vehicle.getAngularVelocity();
		}

		@Override
		public boolean isLoading() {
			return vehicle.isLoading();
		}

		@Override
		public int getDepth() {
			return DrawableUtil.getDrawableY(this);
		}

		public VehicleInstance getVehicle() {
			return vehicle;
		}

		@Override
		public int getHeight() {
			return vehicle.getHeight();
		}

		@Override
		public int getWidth() {
			return vehicle.getWidth();
		}

		@Override
		public int getX() {
			// Transition value plus the drift gathered so far, rounded.
			return (int) Math.round(xTransition.getCurrent() + offsetX);
		}

		@Override
		public int getY() {
			return (int) Math.round(yTransition.getCurrent() + offsetY);
		}

		/** @return <code>true</code> if both transitions of this moving vehicle have finished. */
		public boolean isFinished() {
			return xTransition.isComplete() && yTransition.isComplete();
		}

		/** Advances the Vehicle forward along its current transition. */
		public void advance() {
			xTransition.step();
			yTransition.step();
			offsetX += velocityX;
			offsetY += velocityY;
		}

		@Override
		public void appendIdentity(StringBuilder identity) {
			// Same identity as the vehicle's own, except that it is always built and reads the rim
			// frame, so bodySprite must be set.
			identity.append(vehicle.vehicle.getOrientation());
			identity.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			identity.append(new String(new char[]{(char) Math.abs(95)}));
			identity.append(vehicle.damaged);
			identity.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			identity.append(vehicle.instanceId);
			identity.append(new String(new char[]{(char) (int) Math.abs(95L)}));
			identity.append(vehicle.bodySprite.getFrame());
		}

		@Override
		public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle worldView, int x,
				int y) {
			vehicle.draw(canvas, offsetX, offsetY, worldView, x, y);
		}

	}

	/**
	 * Health of one body area. initialHealth stays fixed for the level thresholds while health
	 * goes down without a floor.
	 */
	private static class AreaHealth {

		private VehicleInstance vehicle;
		int initialHealth;
		private int health;

		public AreaHealth(VehicleInstance vehicle, int initialHealth) {
			super();
			this.vehicle = vehicle;
			this.initialHealth = initialHealth;
			this.health = initialHealth;
		}

		/**
		 * Lowers this area's health. When the vehicle total crosses to zero or below while the
		 * local player drives, a timed dialog is shown; the entity's health is then set to the new
		 * total.
		 */
		private void applyDamage(int amount) {
			int previousHealth = vehicle.getHealth();

			health -= amount;

			// Tell the local player when the vehicle they drive has just been wrecked.
			if (previousHealth > 0 && MapScreen.getInstance().getPlayer().equals(
					vehicle.getDriver()) && vehicle.getHealth() <= 0) {
				new TimedDialog(new String(new char[]{'T', 'h', 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(118), 'e', 'h',
						(char) (int) Math.abs(105.0), (char) Math.abs(99), (char) Math.abs(108),
						(char) (int) Math.abs(101.0F), ' ', (char) Math.abs(105), 's', (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(119.0), (char) Math.abs(114), (char) (int) Math.abs(101.0F),
						(char) Math.abs(99), 'k', (char) Math.abs(101), (char) (int) Math.abs(100L),
						(char) (int) Math.abs(46.0F)}))
				.addToScreen();
			}

			vehicle.getVehicleEntity().setHealth(vehicle.getHealth());
		}

		/** @return the amount of health remaining in this component of the vehicle. */
		int getRemaining() {
			return health;
		}

	}

	/**
	 * Splits the preset's lifetime among body areas: GENERAL gets 10% and the other areas share
	 * 90% equally. With lifetime 1000 and five areas, GENERAL gets 100 and each other area 225,
	 * truncated to int.
	 */
	private static class BodyDamageTracker {

		private Map<VehicleMetaData.VehicleBodyDamageArea, AreaHealth> areaHealth;

		public BodyDamageTracker(VehicleInstance vehicle) {
			areaHealth = new HashMap<>();

			for (VehicleMetaData.VehicleBodyDamageArea area : VehicleMetaData.VehicleBodyDamageArea.values()) {
				float healthForArea;

				if (area.equals(VehicleMetaData.VehicleBodyDamageArea.GENERAL)) {
					healthForArea = (vehicle.getEntityInfo().lifetime * .10f);
				} else {
					healthForArea = ((vehicle.getEntityInfo().lifetime * .90f) / (VehicleMetaData.VehicleBodyDamageArea
							.values().length - 1));
				}

				areaHealth.put(area, new AreaHealth(vehicle, (int) healthForArea));
			}
		}

		/**
		 * Levels come from damage taken against four times the area's start health, split in
		 * thirds. For start health 225 the scale is 900 and a third is 300: NONE while the loss is
		 * below 300, LIGHT below 600, then HEAVY. The loss is the absolute gap, so health above
		 * the start value counts as well.
		 */
		VehicleBodyDamageLevel getDamageLevel(VehicleMetaData.VehicleBodyDamageArea area) {
			AreaHealth aHealth = areaHealth.get(area);
			float calculatedHealth = aHealth.initialHealth * 4.0F;
			float percentageHealth = calculatedHealth
					- Math.abs(aHealth.initialHealth - aHealth.getRemaining());
			float threeZones = calculatedHealth / 3;

			if (percentageHealth > threeZones * 2) {
				return VehicleBodyDamageLevel.NONE;

			} else {
				if (percentageHealth > threeZones) {
					return VehicleBodyDamageLevel.LIGHT;
				}

				return VehicleBodyDamageLevel.HEAVY;
			}
		}

		public int getTotalRemaining() {
			int result = 0;

			for (Map.Entry<VehicleMetaData.VehicleBodyDamageArea, AreaHealth> entry : areaHealth.entrySet()) {
				result += entry.getValue().getRemaining();
			}

			return result;
		}

	}

	private VehicleArrowSprite arrowSprite;


	private Object secondaryLock = new Object();

  /**
   * Fills the remote info with the current state of this vehicle.
   *
   * @param updateRoutes when true, the occupants are only included once the throttle has elapsed
   */
  public RemoteVehicleInfo toRemoteInfo(boolean updateRoutes) {
		// Reused across calls, so the returned object changes on the next call.
		if (remoteInfo == null) {
			remoteInfo = new RemoteVehicleInfo();
		}

		remoteInfo.setMultiplayerId(vehicle.getEffectiveId());
		remoteInfo.setType(getMetaData().type);
		remoteInfo.setColor(this.getSeatIndices());
		remoteInfo.setOrientation(getOrientation());
		remoteInfo.setPosition(getPosition());
		remoteInfo.setPanicked(getDriver() instanceof Navigable && ((Navigable) getDriver())
				.hasRoute());
		remoteInfo.setLocked(isHidden());
		// Body state is sent only if a body exists; reading it here does not create one.
		if (vehicleBody != null) {
			remoteInfo.setBox2dAngle(ensureNavigator().body.getAngle());
			remoteInfo.setBox2dAngularVelocity(ensureNavigator().body.getAngularVelocity());
			remoteInfo.setBox2dLinearVelocityVec2(new Position(ensureNavigator().body.getLinearVelocity().x,
					ensureNavigator().body.getLinearVelocity().y));
			remoteInfo.setGearCurrent(ensureNavigator().getGear());
			remoteInfo.setGearCurrentForward(ensureNavigator().getForwardGear());
		}
		// While the throttle has not elapsed, a route update sends null occupants; otherwise the
		// driver comes first, then passengers under lock.
		if (updateRoutes && !throttle.isElapsed()) {
			remoteInfo.setOccupants(null);
		} else {
			List<RemoteVehicleInfo.RemoteVehicleOccupantInfo> occupantList = new ArrayList<>();
			AbstractPlayer currentDriver = driver;
			if (currentDriver != null) {
				occupantList.add(buildOccupantInfo(currentDriver));
			}
			synchronized (lock) {
				for (AbstractPlayer occupant : occupants) {
					occupantList.add(buildOccupantInfo(occupant));
				}
			}
			remoteInfo.setOccupants(occupantList);
		}
		// Both logs compare the flag as last sent with the driver's current idle state, before the
		// flag is overwritten below.
		if (!remoteInfo.isOverrideRoute() && getDriver() instanceof Navigable
				&& ((Navigable) getDriver()).isIdle()) {
			Log.debug(new String(new char[]{'S', (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32.0F), 'u', 'p', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(116.0), 'e', ' ', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
					(char) Math.abs(118), 'e', (char) (int) Math.abs(104L), 'i', 'c', (char) (int) Math.abs(108L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L), (char) Math.abs(97),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114L), 'o', 'u',
					't', (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
					(char) Math.abs(116), (char) (int) Math.abs(101.0), 'r', 'r', 'u', (char) (int) Math.abs(112L),
					(char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), 'f',
					(char) Math.abs(111), 'r', (char) Math.abs(32), 'v', 'e', (char) (int) Math.abs(104.0F), 'i',
					(char) Math.abs(99), (char) Math.abs(108), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(91L)}) + this
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(47), (char) Math.abs(91)}) + remoteInfo
					+ new String(new char[]{']', (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0), 'd',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(118.0F),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), ' ', '['}) + getDriver()
					+ new String(new char[]{(char) (int) Math.abs(93L)}));

		} else if (remoteInfo.isOverrideRoute() && getDriver() instanceof Navigable
				&& !((Navigable) getDriver()).isIdle()) {
			Log.debug(new String(new char[]{(char) Math.abs(83), 'e', (char) Math.abs(110), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(32L), 'u', (char) Math.abs(112), (char) Math.abs(100),
					(char) (int) Math.abs(97L), (char) Math.abs(116), 'e', (char) Math.abs(32),
					(char) (int) Math.abs(102.0F), (char) Math.abs(111), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(32.0), 'v', (char) (int) Math.abs(101.0), (char) (int) Math.abs(104L),
					(char) (int) Math.abs(105.0F), 'c', 'l', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(97.0), (char) Math.abs(115), (char) (int) Math.abs(32L), 'n', 'o', ' ',
					(char) Math.abs(108), (char) (int) Math.abs(111.0F), 'n', 'g', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 'r', 'o', (char) (int) Math.abs(117.0F),
					(char) (int) Math.abs(116L), 'e', ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), 'r', (char) Math.abs(114),
					(char) (int) Math.abs(117.0F), 'p', 't', 'e', (char) Math.abs(100), (char) (int) Math.abs(32L), 'f',
					'o', (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(104L), 'i', 'c', 'l', (char) Math.abs(101), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(91.0)}) + this + new String(new char[]{(char) (int) Math.abs(93L),
					(char) (int) Math.abs(47L), (char) Math.abs(91)}) + remoteInfo
					+ new String(new char[]{(char) (int) Math.abs(93L), (char) (int) Math.abs(44.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L), (char) Math.abs(114),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0)}) + getDriver()
					+ new String(new char[]{(char) Math.abs(93)}));

		}
		remoteInfo.setOverrideRoute(getDriver() instanceof Navigable && ((Navigable) getDriver())
				.isIdle());
		if (getDriver() != null) {
			remoteInfo.setControl(getDriver().getVehicleControl());

			Route r = null;
			if (getDriver() instanceof Navigable) {
				r = ((Navigable) getDriver()).getRoute2();
			}

			// Route id and waypoints left describe the navigable driver's route, or null and 0.
			remoteInfo.setVehicleRouteId(r == null ? null : r.getPedestrianRouteId());
			remoteInfo.setVehicleRouteWaypointsLeft(r == null ? 0 : r.getWaypoints().size());
		}
		// Pending skidmarks go out with this info and the list is cleared.
		remoteInfo.setSkidmarks(skidmarks);
		skidmarks.clear();
		return remoteInfo;
	}

	/**
	 * A damageable area that follows a vehicle; hits leave deformations on the
	 * vehicle's cached images.
	 */
	public static class DamagableAreaVehicle extends MapArea.DamagableArea {

		private static final long serialVersionUID = 1L;
		/**
		 * Static scratch canvas for transformed deformations, shared by all areas.
		 */
		private static ICanvas deformationTransformed = CanvasDrawer.createCanvasWithFlags(256, 256, true, false);

		/**
		 * Records where a deformation was painted; the file name is not kept.
		 */
		private static class DeformationArea {
			Rectangle bounds;

			public DeformationArea(Rectangle bounds, String filename) {
				this.bounds = bounds;
			}
		}

		/**
		 * mirrored marks areas and copies made for the west side; notExposed marks copies that are
		 * skipped when deformations are repainted.
		 */
		boolean mirrored;
		boolean notExposed;

		/**
		 * Copies of this area in other views; filled by the outer constructor.
		 */
		Set<DamagableAreaVehicleTransformed> transformations = new HashSet<>();
		/**
		 * Rectangles already painted; drawDeformation refuses overlaps with them and
		 * drawVehicleImage clears the set on each rebuild.
		 */
		private Set<DeformationArea> deformationsAdded = new HashSet<DeformationArea>();
		VehicleInstance vehicle;
		MapArea.DamagableArea source;
		Orientation vehicleOrientation;
		boolean horizontalSurface;

		/**
		 * Takes its own translated shape whose offset follows the vehicle, and reports the
		 * vehicle's elevation.
		 */
		private DamagableAreaVehicle(Shape shape, VehicleInstance vehicle, MapArea.DamagableArea source, Orientation vehicleOrientation, boolean horizontalSurface) {
			super(shape.translated(0, 0), source.getEffectFilename(), source.getDeformationFilename(), source.getSoundFilename(), false, null);
			this.vehicle = vehicle;
			this.source = source;
			this.vehicleOrientation = vehicleOrientation;
			this.horizontalSurface = horizontalSurface;
			getShape().withOffset(new Shape.Offset() {
				@Override
				public int getOffsetX() {
					return vehicle.getX();
				}
				@Override
				public int getOffsetY() {
					return vehicle.getY();
				}
			});

			setDynamicElevation(new MapArea.DynamicElevation() {
				@Override
				public int getElevation() {
					return vehicle.getSyncFrame();
				}
			});
		}

		DamagableAreaVehicle(VehicleInstance vehicle, MapArea.DamagableArea source, Orientation vehicleOrientation, boolean horizontalSurface) {
			this(source.getShape(), vehicle, source, vehicleOrientation, horizontalSurface);
		}

		/**
		 * Handles one weapon hit: a navigable driver targets the shooter, the weapon's hit effect
		 * is centred on drawTo, the deformation image is loaded and painted at drawAt, and a hit
		 * on a hidden side costs GENERAL 20% of the weapon damage, so damage 37 costs round(7.4) =
		 * 7.
		 */
		private void applyWeaponHit(final Position drawTo, Position drawAt, AbstractPlayer p, Orientation vehicleOrientation, boolean exposed) {
			if (vehicle.getDriver() instanceof Navigable) {
				((Navigable) vehicle.getDriver()).setTarget(p);
			}
			WeaponType type = p.getWeaponType();
			if (getSoundFilename() != null) {
				SettingsStore.readLong(getSoundFilename());
			}
			vehicle.map.loadDamageEffect(this, type, new CallbackParam<Sprite>() {
				@Override
				public void perform(Sprite sprite) {
					int x = drawTo.getRoundedX() - (sprite.getFrameWidth() / 2);
					int y = drawTo.getRoundedY() - (sprite.getFrameHeight() / 2);
					AnimatedEffect effect = new AnimatedEffect(new SpriteInstance(sprite), x, y, vehicle.getSyncFrame());
					MapScreen.getInstance().addDrawable(effect);
				}
			});
			// Shotguns use their own deformation image when the area defines one, else the normal
			// one.
			String deformationFilename = type.equals(WeaponType.SHOTGUN) ? (TextUtils.isBlank(this.source.getDeformationShotgunFilename()) ? this.source.getDeformationFilename() : this.source.getDeformationShotgunFilename()) : this.source.getDeformationFilename();
			if (!TextUtils.isBlank(deformationFilename)) {
				MapScreen.getGameEngine().getImageManager().loadImage(deformationFilename, new ImageLoadedHandler(this, drawAt, vehicleOrientation, type));
			}
			if (!exposed) {
				vehicle.damageState.areaHealth.get(VehicleMetaData.VehicleBodyDamageArea.GENERAL).applyDamage(Math.round(type.getDamage() * 0.20f));
				Log.debug(new String(new char[]{(char) (int) Math.abs(86L), 'e', 'h', (char) Math.abs(105),
						(char) (int) Math.abs(99L), 'l', (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'h',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)}) + (vehicle.damageState.getTotalRemaining()));
			}

		}

		/**
		 * Repaints a recorded hit after a cache rebuild: loads the image, then on an engine task
		 * paints it in this area's view and on every exposed copy whose view is cached.
		 */
		private void queueDeformationDraw(final Position drawAt, final WeaponType type) {
			String filename = type.equals(WeaponType.SHOTGUN) ? (TextUtils.isBlank(source.getDeformationShotgunFilename()) ? source.getDeformationFilename() : source.getDeformationShotgunFilename()) : source.getDeformationFilename();
			MapScreen.getGameEngine().getImageManager().loadImage(filename, new ImageManager.ImageLoadCallback() {

				@Override
				public void onImageLoaded(final PlatformBitmap bitmap) {
					PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {

						@Override
						public void perform() {
							if (vehicleHelper.contains(vehicle, vehicleOrientation)) {
								drawDeformation(vehicleHelper.getCanvas(), vehicleHelper.touchAndGetPosition(vehicle, vehicleOrientation), bitmap, drawAt, null);
							}
							for (DamagableAreaVehicleTransformed transformation : transformations) {
								if (transformation.notExposed) {
									continue;
								}
								if (vehicleHelper.contains(vehicle, transformation.vehicleOrientation)) {
									drawTransformedDeformation(vehicleHelper.getCanvas(), vehicleHelper.touchAndGetPosition(vehicle, transformation.vehicleOrientation), bitmap, drawAt, transformation, null);
								}
							}
						}
					});
				}

			});
		}

		/**
		 * Places one deformation image. It is centred on drawAt, then clamped to stay at least 1
		 * pixel inside the area, and refused if it then misses the area or overlaps an earlier
		 * one. Otherwise the spot is recorded, the image drawn at the area's place in the cache
		 * cell when c is given, and instanceId updated.
		 */
		boolean drawDeformation(ICanvas c, Position position, PlatformBitmap bitmap, Position drawAt, Orientation transformedDirection) {
			// Center the bitmap on the hit, kept inside the area's bounds
			int x = Math.max(1, drawAt.getRoundedX() - (bitmap.getWidth() / 2));
			int y = Math.max(1, drawAt.getRoundedY() - (bitmap.getHeight() / 2));
			// Area 100 by 50, bitmap 20 by 20, hit at (95, 10): x goes 85, then min(85, 79) = 79;
			// y goes max(1, 0) = 1 and stays 1.
			x = Math.max(1, Math.min(x, getWidth2() - bitmap.getWidth() - 1));
			y = Math.max(1, Math.min(y, getHeight2() - bitmap.getHeight() - 1));
			Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), (char) Math.abs(32), 'a', 'f',
					(char) (int) Math.abs(116L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
					(char) Math.abs(32), 'b', 'o', 'u', (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) Math.abs(104),
					(char) (int) Math.abs(101.0F), (char) Math.abs(99), 'k', (char) Math.abs(105),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32),
					(char) (int) Math.abs(61L), ' '}) + x + new String(new char[]{(char) (int) Math.abs(47.0F)}) + y + new String(new char[0]));
			// A bitmap larger than the area can still lie outside after clamping, which this test
			// catches.
			if (!RectangleUtil.rectanglesIntersect(0, 0, getWidth2(), getHeight2(), x, y, bitmap.getWidth(), bitmap.getHeight())) {
				Log.debug(new String(new char[]{(char) (int) Math.abs(68L), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(102.0), (char) Math.abs(111), 'r', 'm', (char) (int) Math.abs(97.0F), 't',
						(char) (int) Math.abs(105L), 'o', 'n', ' ', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(118.0F), 'e', (char) (int) Math.abs(114.0), (char) Math.abs(102), 'l',
						(char) (int) Math.abs(111L), 'w', 's', (char) Math.abs(32), (char) (int) Math.abs(100.0F), 'a',
						'm', 'a', (char) Math.abs(103), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(97L),
						(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(44.0F),
						(char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(107L), 'i',
						(char) (int) Math.abs(112.0F), 'p', 'i', (char) (int) Math.abs(110L),
						(char) (int) Math.abs(103.0)}));
				return false;
			}

			for (DeformationArea i : deformationsAdded) {
				if (i.bounds.intersectsRectangle(x, y, bitmap.getWidth(), bitmap.getHeight())) {
					Log.debug(new String(new char[]{'D', (char) Math.abs(101), 'f', (char) (int) Math.abs(111.0F),
							(char) Math.abs(114), 'm', (char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), 'i',
							(char) Math.abs(111), (char) (int) Math.abs(110L), (char) Math.abs(32), (char) Math.abs(111),
							(char) Math.abs(118), (char) (int) Math.abs(101.0F), (char) Math.abs(114), 'l', 'a',
							(char) Math.abs(112), (char) (int) Math.abs(115L), (char) (int) Math.abs(32L), 'e',
							(char) (int) Math.abs(120.0F), (char) (int) Math.abs(105.0), 's', (char) Math.abs(116),
							(char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0),
							'd', (char) (int) Math.abs(101L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F),
							(char) Math.abs(114), (char) (int) Math.abs(109L), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(116L), (char) Math.abs(105), (char) Math.abs(111), 'n', ',',
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) Math.abs(107), 'i',
							(char) (int) Math.abs(112.0), 'p', 'i', (char) (int) Math.abs(110.0),
							(char) (int) Math.abs(103L)}));
					return false;
				}
			}
			// Recorded even without a canvas, so a call with c null reserves the spot.
			deformationsAdded.add(new DeformationArea(new Rectangle(x, y, bitmap.getWidth(), bitmap.getHeight()), bitmap.getPath()));
			if (c != null) {
				if (vehicle.colorKeyPixels != null) {
					((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
				}
				// Cell origin plus the area's offset from the vehicle plus the clamped point.
				c.drawImage(bitmap, (position.getRoundedX() + ((getX3() - vehicle.getX())) + x), (position.getRoundedY() + (((getY3() - vehicle.getY())) + y)));
				if (vehicle.colorKeyPixels != null) {
					((BaseCanvas) c).setColorKey(null, null);
				}
			}
			vehicle.instanceId = System.currentTimeMillis();
			return true;
		}

		/**
		 * Paints a deformation on a transformed copy: the bitmap is drawn through the copy's
		 * transform into the scratch canvas, which is then drawn at the copy's place in the cache
		 * cell. Side surfaces shift y when the transform flips them and negate the off-diagonal
		 * terms for mirrored copies; horizontal surfaces shift by the transformed outline's
		 * extent.
		 */
		void drawTransformedDeformation(ICanvas c, Position position, PlatformBitmap bitmap, Position drawAt, DamagableAreaVehicleTransformed transformed, Orientation transformedDirection) {

			deformationTransformed.clear();

			double m01 = transformed.meta.transform.getM01();
			double m10 = transformed.meta.transform.getM10();
			int offsetY = 0;
			int offsetX = 0;

			if (!horizontalSurface) {

				// A copy whose flip and mirroring disagree is shifted by the height difference;
				// mirroring negates the off-diagonal terms.
				if ((transformed.mirrored && transformed.meta.transform.getM10() > 0) || (!transformed.mirrored && transformed.meta.transform.getM10() < 0)) {
					offsetY = transformed.getHeight2() - getHeight2();
				}

				if (transformed.mirrored) {
					m01 = -1 * m01;
					m10 = -1 * m10;
				}
			} else {
				// Shift by the bounds of the area's shape once transformed
				final Shape.Offset offset = getShape().getOffset();
				// The outline is read without its offset and restored afterwards, since other code
				// reads this shape.
				getShape().withOffset(null);
				Shape.Point[] pos = getShape().translated(-getX3(), -getY3()).getPoints();
				Shape.Point[] pos2 = new Shape.Point[pos.length];
				for (int i = 0; i < pos.length; i++) {
					Position p = transformed.meta.transform.transform(new Position(pos[i].getRawX(), pos[i].getRawY()));
					pos2[i] = new Shape.Point(p.getRoundedX(), p.getRoundedY());
				}
				Shape shape = new Polygon(pos2);
				getShape().withOffset(offset);
				offsetX = -shape.getMaxX();
				offsetY = -shape.getMaxY();

			}

			deformationTransformed.setTransform(transformed.meta.transform.getM00(), m10, m01, transformed.meta.transform.getM11(), offsetX, offsetY);
			int x = Math.max(1, drawAt.getRoundedX() - (bitmap.getWidth() / 2));
			int y = Math.max(1, drawAt.getRoundedY() - (bitmap.getHeight() / 2));
			deformationTransformed.drawImage(bitmap, x, y);
			if (vehicle.colorKeyPixels != null) {
				((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
			}

			c.drawCanvas(deformationTransformed, (position.getRoundedX() + transformed.getX3() - vehicle.getX()), (position.getRoundedY() + transformed.getY3() - vehicle.getY()));
			if (vehicle.colorKeyPixels != null) {
				((BaseCanvas) c).setColorKey(null, null);
			}
			vehicle.instanceId = System.currentTimeMillis();
		}

		public VehicleInstance getVehicle() {
			return vehicle;
		}

		/**
		 * Converts the map point into this area's own coordinates by subtracting its position.
		 */
		public void damageAt(final Position drawTo, AbstractPlayer p, boolean exposed) {
			applyWeaponHit(drawTo, new Position(drawTo.getRoundedX() - getX3(), drawTo.getRoundedY() - getY3()), p, vehicleOrientation, exposed);
		}

		/**
		 * Maps a hit on a copy back into this area's coordinates with the inverse of the copy's
		 * adjusted transform, then records it. A copy without a transform keeps its own local
		 * point.
		 */
		void applyTransformedHit(final Position drawTo, final DamagableAreaVehicleTransformed transformed, final AbstractPlayer p, boolean exposed) {
			Position drawAt = new Position(drawTo.getRoundedX() - transformed.getX3(), drawTo.getRoundedY() - transformed.getY3());
			Log.debug(new String(new char[]{(char) (int) Math.abs(84.0F), 'r', 'a', 'n', (char) Math.abs(115), (char) Math.abs(102), 'o',
					'r', 'm', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(100.0), 'a', (char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(103L),
					(char) Math.abs(101), ' ', (char) Math.abs(97), (char) (int) Math.abs(114.0),
					(char) (int) Math.abs(101.0), (char) Math.abs(97), ' ', 'h', (char) Math.abs(105),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0F),
					(char) (int) Math.abs(111.0F), (char) Math.abs(114), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0), 't', 'a', (char) (int) Math.abs(116L),
					(char) Math.abs(105), 'o', (char) (int) Math.abs(110.0F), ' '}) + transformed.vehicleOrientation
					+ new String(new char[]{')', ' ', (char) Math.abs(97), 't', ' ', 'p', (char) (int) Math.abs(111L),
					(char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), 'o',
					(char) Math.abs(110), ' ', (char) (int) Math.abs(91.0)}) + (drawAt)
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) (int) Math.abs(32.0F), '(', 'm', (char) Math.abs(97),
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(112.0F), 'o',
					(char) (int) Math.abs(115.0F), 'i', (char) Math.abs(116), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' ', '['}) + (drawTo)
					+ new String(new char[]{(char) (int) Math.abs(93.0), (char) Math.abs(41), ',', (char) (int) Math.abs(32L),
					(char) Math.abs(116), (char) (int) Math.abs(114.0), 'a', (char) Math.abs(110),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 'g',
					(char) (int) Math.abs(32L), (char) Math.abs(116), (char) (int) Math.abs(111.0), (char) Math.abs(32),
					(char) (int) Math.abs(109.0F), (char) Math.abs(97), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110.0), ' ', (char) Math.abs(97), 'r', 'e', 'a'}));
			if (transformed.meta.transform != null) {
				double m01 = transformed.meta.transform.getM01();
				double m10 = transformed.meta.transform.getM10();
				int offsetY = 0;
				int offsetX = 0;

				if (!horizontalSurface) {

					if ((transformed.mirrored && transformed.meta.transform.getM10() > 0) || (!transformed.mirrored && transformed.meta.transform.getM10() < 0)) {
						offsetY = transformed.getHeight2() - getHeight2();
					}

					if (transformed.mirrored) {
						m01 = -1 * m01;
						m10 = -1 * m10;
					}
				} else {

					// Shift by the bounds of the area's shape once transformed
					final Shape.Offset offset = getShape().getOffset();
					getShape().withOffset(null);
					Shape.Point[] pos = getShape().translated(-getX3(), -getY3()).getPoints();
					Shape.Point[] pos2 = new Shape.Point[pos.length];
					for (int i = 0; i < pos.length; i++) {
						Position p2 = transformed.meta.transform.transform(new Position(pos[i].getRawX(), pos[i].getRawY()));
						pos2[i] = new Shape.Point(p2.getRoundedX(), p2.getRoundedY());
					}
					Shape shape = new Polygon(pos2);
					getShape().withOffset(offset);
					offsetX = -shape.getMaxX();
					offsetY = -shape.getMaxY();

				}
				// Map the hit back into the main area's coordinates
				AffineTransform tf = new AffineTransform(transformed.meta.transform.getM00(), m10, m01, transformed.meta.transform.getM11(), transformed.meta.transform.getM02() + offsetX, transformed.meta.transform.getM12() + offsetY);
				drawAt = tf.inverseTransform(drawAt);
			}

			applyWeaponHit(drawTo, drawAt, p, transformed.meta.orientation, exposed);
		}

	}

	private int frameIndex;

	/**
	 * An area with one fixed deformation image, painted once per rebuild and placed by its
	 * deformation image area instead of the hit point.
	 */
	private static class DamagableAreaCustomDeformationVehicle extends DamagableAreaVehicle {
		private static final long serialVersionUID = 1L;
		private boolean added;

		public DamagableAreaCustomDeformationVehicle(VehicleInstance instance, MapArea.DamagableAreaCustomDeformation customDamageArea,
				Orientation vehicleOrientation, boolean horizontalSurface) {
			super(customDamageArea.getShape(), instance, customDamageArea, vehicleOrientation, horizontalSurface);
		}
		@Override
		boolean drawDeformation(final ICanvas imageCanvas, final Position position, final PlatformBitmap deform,
				final Position vehiclePos, Orientation orientation) {
				// Once painted it refuses further hits until drawVehicleImage resets added.
				if (added) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) Math.abs(117),
							(char) (int) Math.abs(115L), 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L),
							(char) (int) Math.abs(32L), (char) Math.abs(100), 'a', (char) (int) Math.abs(109.0F), 'a',
							'g', 'e', (char) (int) Math.abs(32L), (char) Math.abs(97), 'l', 'r', (char) Math.abs(101),
							(char) Math.abs(97), (char) (int) Math.abs(100.0F), 'y', (char) (int) Math.abs(32.0F),
							(char) Math.abs(97), 'd', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100L)}));
					return false;
				}
				// A null canvas returns true without setting added.
				if (imageCanvas == null) {
					return true;
				}

				String originalComposite = imageCanvas.getCompositeOperation();
				try {
					// SOURCE_ATOP paints only over existing vehicle pixels, so the image cannot
					// spread past the body.
					imageCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_ATOP);
					if (vehicle.colorKeyPixels != null){
						((BaseCanvas) imageCanvas).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
					}
					int mX = 0;
					int mY = 0;
					if(!mirrored){
						imageCanvas.drawImage(deform,
								position.getRoundedX() + ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxX(),
								position.getRoundedY() + ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxY()
						);
					}
					else {
						Log.debug(new String(new char[]{'M', 'i', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(114.0F), 'o', 'r', 'e', (char) Math.abs(100), ' ',
								(char) (int) Math.abs(99L), (char) Math.abs(117), (char) (int) Math.abs(115.0),
								(char) Math.abs(116), 'o', (char) Math.abs(109), (char) (int) Math.abs(32.0),
								(char) (int) Math.abs(100.0), 'a', (char) Math.abs(109), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0F)}));
						// Mirrored areas go through mainCanvas, centred, and are copied from there
						// into the cache.
						mainCanvas.clear();
						mX = mainCanvas.getWidth() / 2 - deform.getWidth() / 2;
						mY = mainCanvas.getHeight() / 2 - deform.getHeight() / 2;
						mainCanvas.drawImage(deform, mX,
										mY);
						imageCanvas.drawCanvasRegion(
								mainCanvas,
								mX,
								mY,
								deform.getWidth(),
								deform.getHeight(),
								position.getRoundedX()+((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxX(),
								position.getRoundedY()+((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxY(),
								deform.getWidth(),
								deform.getHeight());
					}
					if (vehicle.colorKeyPixels != null){
						((BaseCanvas) imageCanvas).setColorKey(null, null);
					}
					// In its own view, the part of the image outside the vehicle is cut out on
					// sideCanvas and placed on the map as an effect at the vehicle's position.
					if (vehicleOrientation.equals(orientation)) {
						sideCanvas.clear();
						sideCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
						if(!mirrored){
							sideCanvas.drawImage(deform, ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxX(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxY());
						} else {
							sideCanvas.drawCanvasRegion(mainCanvas, mX, mY, deform.getWidth(), deform.getHeight(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxX(), ((MapArea.DamagableAreaCustomDeformation) source).getDeformationImageArea().getMaxY(), deform.getWidth(), deform.getHeight());
						}
						sideCanvas.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);
						// DESTINATION_OUT against the cached cell removes every pixel the vehicle
						// covers, leaving only what lies outside.
						sideCanvas.drawCanvasRegion(imageCanvas, position.getRoundedX(), position.getRoundedY(), 256.0, 256.0, 0.0, 0.0, 256.0, 256.0);
						MapScreen.getInstance().addEffect(new PlacedSprite(new MapInstanceAbstract.DeformationGraphic(sideCanvas), vehicle.getX(), vehicle.getY(), vehicle.getSyncFrame()));
					}
					vehicle.instanceId = System.currentTimeMillis();
				}
				finally {
					// Restores the composite mode even if drawing throws.
					imageCanvas.setGlobalCompositeOperation(originalComposite);
				}

				added = true;
				return true;
		}

		/**
		 * Loads the copy's own custom image and paints it the way drawDeformation does,
		 * asynchronously and without the added check.
		 */
		@Override
		void drawTransformedDeformation(ICanvas c, Position position, PlatformBitmap deform, Position vehiclePos,
				DamagableAreaVehicleTransformed dav, Orientation orientation) {
			// With no custom area or deformation image area there is nothing to place, so no image is loaded.
			if (dav.meta.getCustomDamageArea() == null || dav.meta.getCustomDamageArea().getDeformationImageArea() == null) {
				return;
			}
			Log.debug(new String(new char[]{(char) (int) Math.abs(76L), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(97.0F), (char) Math.abs(100), 'i', 'n', (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), 'm',
					(char) (int) Math.abs(32L), 'd', 'a', 'm', (char) Math.abs(97), (char) Math.abs(103), 'e', ' ', 'i',
					(char) Math.abs(109), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(103L), 'e',
					(char) Math.abs(32), (char) (int) Math.abs(39.0)}) + dav.meta.getCustomDamageArea().getDeformationFilename() + new String(new char[]{'\'',
					(char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(32.0F), 'a', 'p', (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0F),
					'y', (char) (int) Math.abs(32L), 't', (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(102.0),
					(char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), ' ', 'c', 'u',
					(char) (int) Math.abs(115.0), (char) Math.abs(116), (char) Math.abs(111),
					(char) (int) Math.abs(109L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
					(char) Math.abs(97), 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(101.0)}));
			MapScreen.getGameEngine().getImageManager().loadImage(
					dav.meta.getCustomDamageArea().getDeformationFilename(),
					new ImageManager.ImageLoadCallback() {
						@Override
						public void onImageLoaded(PlatformBitmap b) {
							String originalComposite = c.getCompositeOperation();
							try {
								c.setCompositeOperation(ICanvas.Composite.SOURCE_ATOP);
								if (vehicle.colorKeyPixels != null){
									((BaseCanvas) c).setColorKey(vehicle.metaData.colorKeyRGB, vehicle.colorKeyPixels);
								}
							int mX = 0;
							int mY = 0;
							if (!dav.mirrored) {
								c.drawImage(b, position.getRoundedX()+ dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxX(),
										position.getRoundedY()+ dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxY());
							} else {
								Log.debug(new String(new char[]{'M', (char) Math.abs(105), 'r', 'r',
										(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
										(char) (int) Math.abs(101L), 'd', (char) (int) Math.abs(32.0F), 't', 'r',
										'a', (char) (int) Math.abs(110.0), 's', (char) (int) Math.abs(102L), 'o',
										(char) (int) Math.abs(114.0), (char) Math.abs(109),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(116.0),
										(char) (int) Math.abs(105L), (char) Math.abs(111),
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F)})
										+ dav.vehicleOrientation);
								mainCanvas.clear();
								mX = mainCanvas.getWidth() / 2 - b.getWidth() / 2;
								mY = mainCanvas.getHeight() / 2 - b.getHeight() / 2;
								mainCanvas.drawImage(b, mX, mY);
								c.drawCanvasRegion(mainCanvas, mX, mY, b.getWidth(), b.getHeight(),
										position.getRoundedX() + dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxX(),
										position.getRoundedY() + dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxY(),
										b.getWidth(), b.getHeight());
							}
							if (vehicle.colorKeyPixels != null){
								((BaseCanvas) c).setColorKey(null, null);
							}
							if (dav.vehicleOrientation.equals(orientation)) {
								sideCanvas.clear();
								sideCanvas.setCompositeOperation(ICanvas.Composite.SOURCE_OVER);
								if(!dav.mirrored){
									sideCanvas.drawImage(b, dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxX(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxY());
								} else {
									sideCanvas.drawCanvasRegion(mainCanvas,
											mX, mY, b.getWidth(), b.getHeight(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxX(),
											dav.meta.getCustomDamageArea().getDeformationImageArea().getMaxY(),
											b.getWidth(), b.getHeight()
									);
								}
								sideCanvas.setCompositeOperation(ICanvas.Composite.DESTINATION_OUT);
								sideCanvas.drawCanvasRegion(c, position.getRoundedX(), position.getRoundedY(), 256.0, 256.0, 0.0, 0.0, 256.0, 256.0);
								MapScreen.getInstance().addEffect(new PlacedSprite(new MapInstanceAbstract.DeformationGraphic(sideCanvas), vehicle.getX(), vehicle.getY(),	vehicle.getSyncFrame()));
							}
							vehicle.instanceId = System.currentTimeMillis();
						} finally {
							c.setGlobalCompositeOperation(originalComposite);
						}
						}
					});
		}
	}

	/**
	 * Up to ten recent marks of one wheel, numbered from 1, plus whether the trail has screeched.
	 */
	public static final class SkidTrail {
		private List<Skidmark> skidmarks;
		private boolean active;

		public SkidTrail() {
			skidmarks = new ArrayList<Skidmark>(10);
		}

		/**
		 * Within 25 pixels on both axes of the last mark; an empty trail is never near.
		 */
		private boolean isNearLastSkidmark(int x, int y) {
			if (skidmarks.isEmpty()) {
				return false;
			}
			Skidmark last = skidmarks.get(skidmarks.size() - 1);
			return Math.abs(x - last.getPosition().getRoundedX()) < 25 && Math.abs(y - last.getPosition().getRoundedY()) < 25;
		}

		/**
		 * At ten marks the oldest is dropped and the rest renumbered down by one, so the new mark
		 * is numbered by its place, 10 again. Its angle points from the previous mark, less 90
		 * degrees; the first mark gets 0.
		 */
		public Skidmark addSkidmark(Position position) {
			if (skidmarks.size() == 10) {
				skidmarks.remove(0);
				for (Skidmark skidmark : skidmarks) {
					skidmark.setNumber(skidmark.getNumber() - 1);
				}
			}
			int number = skidmarks.size() + 1;
			// Compute the angle from the last skidmark (0.0 if there is none)
			double angle = skidmarks.isEmpty()
					? 0.0
					: GeometryUtil.angleRadiansBetween(
							skidmarks.get(skidmarks.size() - 1).getPosition(),
							position
					  )
				- Math.PI / 2;
			Skidmark skidmark = new Skidmark(position, number, angle);
			skidmarks.add(skidmark);
			return skidmark;
		}

		public void reset() {
			skidmarks.clear();
			active = false;
		}
	}

	private boolean enabled;

	private Vehicle entity;

	/**
	 * Midway between the front wheels, relative to the vehicle's position, for its current
	 * orientation.
	 */
	public Position getFrontOffset() {
		VehicleMetaData.WheelPositions wheels = metaData.wheelPositions.get(getOrientation());
		// Integer averages: front wheels at (80, 100) and (121, 140) give (100, 120).
		return new Position((wheels.wheelFrontLeft.getRoundedX() + wheels.wheelFrontRight.getRoundedX()) / 2,
				(wheels.wheelFrontLeft.getRoundedY() + wheels.wheelFrontRight.getRoundedY()) / 2);
	}

	private RectangleMutable projectedRect = new RectangleMutable();

	/**
	 * Where the vehicle's bounds come to lie once it has moved on by the distance from its centre
	 * to its front, the way it faces (backwards while reversing). Null while it stands still. The
	 * rectangle is a shared instance, like getBounds.
	 */
	public Rectangle getProjectedPosition() {
		if (getSpeed() == 0.0F) {
			return null;
		}
		Position center = getMetaData().vehicleCenters.get(getOrientation());
		Position front = getFrontOffset();
		// Centre (128, 140) and front (200, 140) give a shift of 72 on x, or −72 in reverse.
		int dx = front.getRoundedX() - center.getRoundedX();
		int dy = front.getRoundedY() - center.getRoundedY();
		if (isInReverse()) {
			dx = -dx;
			dy = -dy;
		}
		projectedRect.setBounds(getX() + dx, getY() + dy, getWidth(), getHeight());
		return projectedRect;
	}

	/** Set on a parked vehicle that stands on a spot the map reports as invalid. */
	private boolean relocate;

	public void setRelocate(boolean relocate) {
		this.relocate = relocate;
	}

	public boolean isRelocate() {
		return relocate;
	}
}
