package privabex.engine.client.player.vehicle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jbox2d.dynamics.contacts.d_2;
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
import privabex.engine.client.util.Timing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * Neither equals nor hashCode is overridden here, so as an ObstacleGrid shape key each instance
 * matches only itself.
 */
public class VehicleInstance implements MapPhysics.CollisionListener, CharacterPopup.Anchor, ObstacleGrid.ShapeKey {

	/**
	 * Vertical position follows the transition while x stays fixed; size and flip come from the
	 * wrapped sprite.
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
			// Depth is y shifted up by yOffset, so y 120 with yOffset 20 gives depth 100; a
			// negative yOffset puts depth below y instead.
			return getY() - yOffset;
		}

		@Override
		public boolean isFlipped() {
			return sprite.getSprite().isFlipped();
		}

		@Override
		public int getY() {
			// The cast truncates toward zero, so 99.7 becomes 99 and -0.5 becomes 0.
			return (int) transition.getValue();
		}

		@Override
		public int getX() {
			return (int) x;
		}

		@Override
		public int getHeight() {
			return sprite.getSprite().getHeight();
		}

		@Override
		public int getWidth() {
			return sprite.getSprite().getWidth();
		}

		@Override
		public void appendIdentity(StringBuilder builder) {
			builder.append(sprite.getIdentifier());
		}

		@Override
		public void draw(ICanvas canvas, int cullLeft, int cullTop, Rectangle cullViewport, int cullRight,
				int cullBottom) {
			sprite.draw(canvas, cullLeft, cullTop, cullViewport);
		}
	}

	/**
	 * Static, so these canvases are shared by every vehicle instance.
	 */
	private static ICanvas damageCanvas;
	private static ICanvas canvas;
	private static ICanvas bufferCanvas;
	static VehicleRenderCache vehicleHelper;


	private int health;
	private boolean damaged;
	private AbstractPlayer driver;
	private SpriteInstance bodySprite;
	private SpriteInstance frontRightSprite;
	private SpriteInstance rearLeftSprite;
	private SpriteInstance wheelSprite;
	private SpriteInstance damageSprite;
	private SpriteInstance fireSprite;
	private int damage;
	private int hitCount;
	private int damageTicks;
	private RemoteVehicleInfo remoteInfo;
	private MovingVehicleDrawable drawable;
	private boolean active;
	private Timing.Stopwatch skidSound;
	private int elevation;
	private boolean animating;
	private long lastUpdateTime;
	private int cellY;
	private int explosionFrame;
	private VehicleBody vehicleBody;
	private long instanceId;
	private Shape bounds5;
	private int damageStage;
	private d_2 physicsBody;
	private VehicleArrowSprite animation;
	private MapPhysics.ContactData listener;
	private ObstacleGrid.AgentFootprint listener2;
	private boolean active2;
	Shape boundingShape;
	Orientation facing;
	private SkidTrail frontLeftSkidTrail = new SkidTrail();
	private SkidTrail frontRightSkidTrail = new SkidTrail();
	private SkidTrail damageState2 = new SkidTrail();
	private SkidTrail bodyArea = new SkidTrail();
	private Position position = new Position(0, 0);
	private Set<Orientation> blockedDirections = new HashSet<>();
	/**
	 * Public and mutable; an orientation with no entry yields null from get, not an empty list.
	 */
	public Map<Orientation, List<DamagableAreaVehicle>> damagableAreas = new HashMap<>();
	private Map<Orientation, MapArea.BlockingFootprintArea> blockingAreas = new HashMap<>();
	private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
	private Map<Orientation, Position> exitPositions = new HashMap<>();
	private Map<Orientation, Map<SeatPosition, Position>> seatPositions = new HashMap<>();
	/**
	 * A set, so adding the same player twice keeps a single entry.
	 */
	private Set<AbstractPlayer> occupants = new HashSet<>();
	/**
	 * Unlike occupants, this list keeps insertion order and allows duplicates.
	 */
	private List<AbstractPlayer> players = new ArrayList<>();
	List<ShootingDamage> pendingShootingDamage = new ArrayList<>();
	/**
	 * Fixed at three slots, so valid indexes are 0 to 2, all starting at zero.
	 */
	private int[] ammoCounts = new int[3];
	private List<Skidmark> skidmarks = new ArrayList<>();
	private List<Skidmark> skidmarks2 = new ArrayList<>();
	/**
	 * This and stateLock are separate monitors; holding one does not block code synchronized on
	 * the other.
	 */
	private Object lock = new Object();
	private float scaleX = 1.0f;
	private float scale = 1.0f;
	private Object stateLock = new Object();
	private RectangleMutable bounds = new RectangleMutable();
	private RectangleMutable bounds2 = new RectangleMutable();
	private RectangleMutable areaRect = new RectangleMutable();
	private Position centerPos = new Position(0, 0);
	private Position offset = new Position(0, 0);
	private RectangleMutable bounds4 = new RectangleMutable();
	private RectangleMutable cullBounds = new RectangleMutable();
	private MapPhysics.SlopeResult depthInfo = new MapPhysics.SlopeResult(0.0f, null);
	private List<DustPuff> drawables = new ArrayList<>();
	private List<Skidmark> pendingSkidmarks = new ArrayList<>();
	private Throttle throttle = new Throttle(3000);
	private Vehicle vehicle;
	private VehicleMetaData metaData;
	private MapInstanceAbstract map;
	private int[] colorKeyPixels;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	private MotionPreset bounds3;
	private boolean initialized;
	private BodyDamageTracker damageState;


	/**
	 * Default Java serialization writes every non-transient field, so the objects held here must
	 * be serializable at runtime or writing throws NotSerializableException.
	 */
	static class ShootingDamage implements Serializable {

		/**
		 * Changing this value makes streams written before the change fail to read with
		 * InvalidClassException.
		 */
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

}
