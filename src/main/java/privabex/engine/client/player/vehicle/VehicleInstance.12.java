package privabex.engine.client.player.vehicle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jbox2d.dynamics.contacts.d_2;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RemoteVehicleInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleBodyDamageLevel;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.physics.VehicleBody;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Navigable;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.VehicleArrowSprite;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * The Vehicle instance class.
 */
@SuppressWarnings({ "synthetic-access" })
public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener,
		ObstacleGrid.Obstacle {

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

		private MovingVehicleDrawable(VehicleInstance vehicle, Position start, Position end) {
			super();
			this.vehicle = vehicle;

			// Frame count shrinks as distance grows and is clamped to 5..25. A distance of 50
			// gives 25 frames, 100 gives 12 and 250 or more gives 5. A zero distance divides to
			// infinity and clamps to 25.
			int framesToDraw = (int) Math.min(25.0F, Math
					.max(5.0F, 50.0F / GeometryUtil.distance(start.getRoundedX(), start.getRoundedY(), end.getRoundedX(),
							end.getRoundedY()) * 25.0F));
			xTransition = new TransitionOld(start.getRoundedX(), end.getRoundedX(), framesToDraw, 0,
					Easing.LINEAR);
			yTransition = new TransitionOld(start.getRoundedY(), end.getRoundedY(), framesToDraw, 0,
					Easing.LINEAR);

			// Velocities are copied once, at construction, so later changes to the vehicle do not
			// affect this drawable.
			velocityX = vehicle.getVelocityX();
			velocityY = vehicle.getAngularVelocity();
		}

		@Override
		public boolean isFlipped() {
			return vehicle.isFlipped();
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
			// Offsets keep adding the captured velocities on every step, on top of the transition.
			// The drawn position therefore moves away from the straight path by velocity times the
			// steps taken.
			offsetX += velocityX;
			offsetY += velocityY;
		}

		@Override
		public void appendIdentity(StringBuilder identity) {
			// The identity joins orientation, damage flag, instance id and body sprite cache key
			// with separators. Drawables that match on all four produce the same identity, so
			// state that changes the picture but is not appended cannot tell them apart.
			identity.append(vehicle.vehicle.getOrientation());
			identity.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			identity.append(new String(new char[]{(char) Math.abs(95)}));
			identity.append(vehicle.damaged);
			identity.append(new String(new char[]{(char) (int) Math.abs(95.0F)}));
			identity.append(vehicle.instanceId);
			identity.append(new String(new char[]{(char) (int) Math.abs(95L)}));
			identity.append(vehicle.bodySprite.getCacheKey());
		}

		@Override
		public void draw(ICanvas canvas, int offsetX, int offsetY, Rectangle worldView, int x,
				int y) {
			vehicle.draw(canvas, offsetX, offsetY, worldView, x, y);
		}

	}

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

		private void applyDamage(int amount) {
			int previousHealth = vehicle.getHealth();

			// Area health has no lower bound and can go negative. previousHealth is read before
			// the subtraction, so the wreck message appears only on the hit that takes the vehicle
			// from above zero to zero or below.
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
				.show();
			}

			// The entity's health is rewritten after every hit, not only the wrecking one, so it
			// stays in step with the areas.
			vehicle.getVehicleEntity().setHealth(vehicle.getHealth());
		}

		/** @return the amount of health remaining in this component of the vehicle. */
		int getRemaining() {
			return health;
		}

	}

	private static class BodyDamageTracker {

		private Map<VehicleMetaData.VehicleBodyDamageArea, AreaHealth> areaHealth;

		public BodyDamageTracker(VehicleInstance vehicle) {
			areaHealth = new HashMap<>();

			for (VehicleMetaData.VehicleBodyDamageArea area : VehicleMetaData.VehicleBodyDamageArea.values()) {
				float healthForArea;

				// GENERAL gets 10% of the lifetime and the other areas share the remaining 90%
				// equally. For example, a lifetime of 1000 with five areas gives GENERAL 100 and
				// 225 to each of the rest. The int cast truncates, so the sum can fall a few
				// points below the lifetime. The division is only reached for non-GENERAL areas,
				// so it never divides by zero.
				if (area.equals(VehicleMetaData.VehicleBodyDamageArea.GENERAL)) {
					healthForArea = (vehicle.getEntityInfo().lifetime * .10f);
				} else {
					healthForArea = ((vehicle.getEntityInfo().lifetime * .90f) / (VehicleMetaData.VehicleBodyDamageArea
							.values().length - 1));
				}

				areaHealth.put(area, new AreaHealth(vehicle, (int) healthForArea));
			}
		}

		VehicleBodyDamageLevel getDamageLevel(VehicleMetaData.VehicleBodyDamageArea area) {
			AreaHealth aHealth = areaHealth.get(area);
			// Worked example: initialHealth 90 gives a scale of 360 and zones of 120. With damage
			// d = |90 - remaining|, d below 120 is NONE, 120 up to 240 is LIGHT, and 240 or more
			// is HEAVY. Remaining can go negative, so d can exceed the initial health.
			float calculatedHealth = aHealth.initialHealth * 4.0F;
			float percentageHealth = (float) calculatedHealth
					- Math.abs(aHealth.initialHealth - aHealth.getRemaining());
			float threeZones = (float) calculatedHealth / 3;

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

	/**
	 * A blocking area for a vehicle -- i.e., the vehicle itself.
	 *
	 */
	public static class BlockingAreaVehicle extends MapArea.BlockingFootprintArea {

	    // elevation heights
	    private static final int VEHICLE_BLOCKING_ELEVATION_HEIGHT = 150;

		private static final long serialVersionUID = 1L;

		/** Vehicle */
		private VehicleInstance vehicle;

    BlockingAreaVehicle(Shape shape, VehicleInstance vehicle) {
      super(shape, null);
      this.vehicle = vehicle;
      setElevationHeight(VEHICLE_BLOCKING_ELEVATION_HEIGHT);
    }

    /** @return <code>VehicleInstance</code> that represents this blocking area. */
    public VehicleInstance getVehicle() {
      return vehicle;
    }

  }

  /**
   * An out of bounds area for vehicles.
   */
  public static class OutOfBoundsAreaVehicle extends MapArea.BlockingFootprintArea {
    private VehicleInstance vehicle;
    public OutOfBoundsAreaVehicle(VehicleInstance vehicle, Shape shape) {
      super(shape, null);
      this.vehicle = vehicle;
    }

    /** @return <code>VehicleInstance</code> that represents this area. */
    public VehicleInstance getVehicle() {
      return vehicle;
    }
  }

	private static ICanvas canvas;

	private int health;
	private boolean damaged;
	private AbstractPlayer driver;
	private SpriteInstance bodySprite;
	private SpriteInstance wheelSprite;
	private RemoteVehicleInfo remoteInfo;
	private MovingVehicleDrawable drawable;
	private VehicleBody vehicleBody;
	private long instanceId;
	private Shape bounds5;
	private d_2 physicsBody;
	private VehicleArrowSprite arrowSprite;
	private MapPhysics.ContactData listener;
	private VehicleState vehicleState = new VehicleState();
	private Position position = new Position(0, 0);
	private Set<Orientation> blockedDirections = new HashSet<>();
	private Map<Orientation, MapArea> areasByOrientation = new HashMap<>();
	private Set<AbstractPlayer> occupants = new HashSet<>();
	private List<Skidmark> skidmarks = new ArrayList<>();
	private Object lock = new Object();
	private Object secondaryLock = new Object();
	private RectangleMutable bounds4 = new RectangleMutable();
	private Throttle throttle = new Throttle(3000);
	private Vehicle vehicle;
	private VehicleMetaData metaData;
	private MapInstanceAbstract map;
	private int[] colorKeyPixels;

	static class ShootingDamage implements Serializable {

		private static final long serialVersionUID = 1L;

		DamagableAreaVehicle area;
		Position positionArea;
		WeaponType weapon;

		public ShootingDamage(DamagableAreaVehicle area, Position positionArea, WeaponType weapon) {
			super();
			this.area = area;
			this.positionArea = positionArea;
			this.weapon = weapon;
		}

	}

	/**
	 * A damagable area built from a main area and transformation metadata. Hits on it are passed
	 * on to the main area.
	 */
	static class DamagableAreaVehicleTransformed extends DamagableAreaVehicle {

		private static final long serialVersionUID = 1L;

		/** The primary damage area. */
		private DamagableAreaVehicle main;

		/** The transformation metadata. */
		private VehicleMetaData.VehicleDamageAreaTransformationMetadata meta;

		public DamagableAreaVehicleTransformed(DamagableAreaVehicle main,
				VehicleMetaData.VehicleDamageAreaTransformationMetadata meta) {
			super(meta.getShape().translated(0, 0), main.vehicle, main.source, meta.orientation, main.horizontalSurface);
			this.main = main;
			this.meta = meta;
		}

		@Override public void damageAt(Position position, AbstractPlayer shooter,
				boolean reportRemotely) {
			// Hits are forwarded to the main area along with this transformed area, so the main
			// area keeps the damage.
			main.applyTransformedHit(position, this, shooter, reportRemotely);
		}
	}

  /**
   * Fills the remote info with the current state of this vehicle.
   *
   * @param updateRoutes when true, the occupants are only included once the throttle has elapsed
   */
  public RemoteVehicleInfo toRemoteInfo(boolean updateRoutes) {
		// One RemoteVehicleInfo is created lazily and then reused; each call overwrites it in
		// place, so a result kept from an earlier call changes too. Fields set only under a
		// condition, such as the Box2D values or the driver's control and route, keep the previous
		// call's values when that condition is false.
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
		if (vehicleBody != null) {
			remoteInfo.setBox2dAngle(ensureNavigator().body.h());
			remoteInfo.setBox2dAngularVelocity(ensureNavigator().body.i());
			remoteInfo.setBox2dLinearVelocityVec2(new Position(ensureNavigator().body.m().x,
					ensureNavigator().body.m().y));
			remoteInfo.setGearCurrent(ensureNavigator().getGear());
			remoteInfo.setGearCurrentForward(ensureNavigator().getForwardGear());
		}
		// With updateRoutes set, occupants are sent only once the throttle has elapsed; before
		// that, null is sent instead of an empty list. With updateRoutes false, occupants are
		// always included.
		if (updateRoutes && !throttle.isElapsed()) {
			remoteInfo.setOccupants(null);
		} else {
			List<RemoteVehicleInfo.RemoteVehicleOccupantInfo> occupantList = new ArrayList<>();
			// The driver is read once into a local so the null check and the add see the same
			// value. The driver always comes first, ahead of the other occupants.
			AbstractPlayer currentDriver = driver;
			if (currentDriver != null) {
				occupantList.add(buildOccupantInfo(currentDriver));
			}
			// Iteration holds lock, so changes to the occupant set made under the same lock cannot
			// interleave with building the list.
			synchronized (lock) {
				for (AbstractPlayer occupant : occupants) {
					occupantList.add(buildOccupantInfo(occupant));
				}
			}
			remoteInfo.setOccupants(occupantList);
		}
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
		// The two log branches above compare against the override flag from the previous call, so
		// this assignment must stay after them. They log only when the flag is about to change.
		remoteInfo.setOverrideRoute(getDriver() instanceof Navigable && ((Navigable) getDriver())
				.isIdle());
		if (getDriver() != null) {
			remoteInfo.setControl(getDriver().getVehicleControl());

			Route r = null;
			if (getDriver() instanceof Navigable) {
				r = ((Navigable) getDriver()).getRoute2();
			}

			// Without a Navigable driver that has a route, the route id is null and waypoints left
			// is 0.
			remoteInfo.setVehicleRouteId(r == null ? null : r.getPedestrianRouteId());
			remoteInfo.setVehicleRouteWaypointsLeft(r == null ? 0 : r.getWaypoints().size());
		}
		remoteInfo.setSkidmarks(skidmarks);
		// The list is emptied after being attached, so the next call carries only skidmarks added
		// since this one.
		skidmarks.clear();
		return remoteInfo;
	}

}
