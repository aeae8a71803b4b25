package privabex.engine.client.player;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.RectangleUtil;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.maps.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.resource.SpriteSheet;
import privabex.engine.client.sprite.SpriteInstance;
import privabex.engine.client.sprite.SpriteOverlay;
import privabex.engine.client.sprite.SpriteStateView;
import privabex.engine.client.sprite.Velocity;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;

/**
 * Base for characters on the map. It moves them each tick, resolves their collisions and keeps the
 * physics body in step with the sprite. The fields below are shared by every call of
 * updatePosition, which runs under moveLock.
 */
public abstract class AbstractPlayer implements CharacterPopup.Anchor, MapPhysics.CollisionListener {
	private PlayerAttachment attachment;

	private int stepCount;

	private boolean active;

	private SpriteStateView stateView;

	private long cooldownEnd;

	private int groupIndex;

	private int lastIdleTime;

	private Body physicsBody;

	private SpriteOverlay spriteOverlay;

	private int elevation;

	private MapArea.ElevationArea elevation2;

	private Orientation facing2;

	private Orientation lastFacing;

	/**
	 * Volatile, so other threads see a newly assigned Position instance without taking moveLock.
	 */
	private volatile Position lastPosition = new Position(0, 0);

	/**
	 * Lock that guards route updates.
	 */
	Object routeLock = new Object();

	private Object moveLock = new Object();

	/**
	 * Scratch output of GeometryUtil.clipSegment, reused on every tick instead of allocating a new
	 * one. It is only touched under moveLock.
	 */
	private Position collisionPointA = new Position(0, 0);

	private Position targetPosition = new Position(0, 0);

	/**
	 * Scratch rectangle for the slope band and union tests. It is overwritten before each use and
	 * only touched under moveLock.
	 */
	private RectangleMutable hitBox = new RectangleMutable();

	/**
	 * Reused on every tick. collectBlockedDirections receives this set, and its contents after
	 * that call decide which velocity axes are zeroed.
	 */
	private Set<Orientation> blockedDirections = new HashSet<>();

	private BaseCharacter character;

	private MapInstanceAbstract map;

	MapInstanceAbstract.MapQueryAbstract mapQuery2;

	private MapInstanceAbstract.MapQueryAbstract floorQuery;

	private MapInstanceAbstract.MapQueryAbstract areaQuery;

	private Velocity heading;

	/**
	 * State of a character that was hit by a vehicle.
	 */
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
	 * The repositioning routine: applies the velocity, resolves collisions against other
	 * characters, map areas and elevation areas, and follows the vehicle this character sits in.
	 * 
	 * @return true if this character moved
	 */
	public boolean updatePosition() {
		// Serializes repositioning for this character. The moves, collision scratch fields and
		// velocity swaps below must not interleave.
		synchronized (moveLock) {
			boolean onScreen = PrivabexEngineCoreLoader.getInstance().getViewportRectangle().intersectsRectangle(getBounds());
			VehicleInstance vehicle = getVehicle2();
			// Only non-human characters get a physics body toggled here, and only when both
			// coordinates are non-zero.
			if (!(this instanceof HumanPlayer) && (getX() != 0 && getY() != 0)) {
				// Physics is only active for visible characters on foot, or for characters hit by a vehicle
				boolean physicsActive = physicsBody != null && getPhysicsBody().A();
				boolean physicsWanted = vehicle == null && (onScreen || getCurrentState() instanceof StateHitByVehicle);
				if (!physicsActive && physicsWanted) {
					// Every call on the physics body below is made under the
					// WorkerProxyRef.proxyClass lock.
					synchronized (WorkerProxyRef.proxyClass) {
						getPhysicsBody().E(true);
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
						getPhysicsBody().E(false);
					}
				}
			}
			boolean hitByVehicle = getCurrentState() instanceof StateHitByVehicle;
			if (!hitByVehicle) {
				if (isBodyMoving()) {
					// When a state view is set and the state cannot walk or run, the view supplies
					// the step; otherwise the sprite set does.
					float spriteDx = (stateView != null && !getCurrentState().canWalkOrRun()) ? stateView.getDx().floatValue() : getSpriteSet().getDx();
					float spriteDy = (stateView != null && !getCurrentState().canWalkOrRun()) ? stateView.getDy().floatValue() : getSpriteSet().getDy();
					if (isHorizontalDominant(spriteDx, MapPhysics.toPixels(physicsBody.m().x))
							&& isHorizontalDominant(spriteDy, MapPhysics.toPixelsScaled(physicsBody.m().y, true))) {
						hitByVehicle = false;
					} else {
						hitByVehicle = true;
					}
				}
			}
			if (hitByVehicle) {
				// Speed cap for a body driven by physics. Above 20 the ratio maxSpeed / speed is
				// below 1, e.g. 20 / 25 = 0.8.
				float speed = getPhysicsBody().m().h();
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
					getPhysicsBody().J(getPhysicsBody().m().l(maxSpeed / speed));
				}
			}

			// A character whose dying has completed never moves, and the call returns false.
			if (!(getCurrentState() instanceof StateDeadDyingComplete)) {
				if (stateView == null && !hitByVehicle) {
					// Nothing to move. This early return skips the idle-time stamp, the state view
					// cleanup and the cooldown check further down.
					if (!getCurrentState().hasVelocity() || isMovementSuspended()) {
						return false;
					}
				}
				if (vehicle != null) {
					synchronized (vehicle.getDamageCanvas()) {
						// Only the driver or a passenger follows the vehicle; any other character
						// linked to it returns false.
						if (this.equals(vehicle.getDriver()) || vehicle.hasPassenger(this)) {
							// Store the old position so we can compare if the position changed
							int old_x = getX();
							int old_y = getY();
							PositionAndOrientation pos = updateSeatPosition();
							// Compute the new coordinates for the character
							int newX = vehicle.getX() + pos.getOffsetX();
							int newY = vehicle.getY() + pos.getOffsetY();
							setX(newX);
							setY(newY);
							if (pos.getOrientation() != null) {
								turnTo(pos.getOrientation());
							}
							elevation = vehicle.getSyncFrame();
							getSpriteSet().setDx(vehicle.getVelocityX());
							getSpriteSet().setDy(vehicle.getAngularVelocity());
							// Reports a move only when the whole-pixel position changed.
							return (old_x != newX || old_y != newY);
						}
						return false;
					}
				} else {
					// With no velocity the remembered facing is dropped, so the next move works
					// out its facing afresh.
					if (getSpriteSet().getDx() == 0f && getSpriteSet().getDy() == 0f) {
						lastFacing = null;
					}
					if (getCurrentState().canWalkOrRun()) {
						updateRoute();
					}
				}
				// Requested velocity, saved so a step-only replacement can be undone near the end.
				Float oldVelX = getSpriteSet().getDx();
				Float oldVelY = getSpriteSet().getDy();
				boolean derived;
				if (hitByVehicle) {
					// The body's pixel value is turned into a per-frame step by dividing by the
					// frame rate, e.g. 60 at 30 frames per second gives 2 pixels per frame.
					getSpriteSet().setDx(MapPhysics.toPixels(physicsBody.m().x) / PrivabexEngineCoreLoader.getInstance().getFrameRate());
					getSpriteSet().setDy(MapPhysics.toPixelsScaled(physicsBody.m().y, true) / PrivabexEngineCoreLoader.getInstance().getFrameRate());
					derived = false;
				} else {
					derived = stateView != null && !getCurrentState().canWalkOrRun();
					if (derived) { // derive movement from the sprite
						getSpriteSet().setDx(stateView.getDx());
						getSpriteSet().setDy(stateView.getDy());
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
						boolean useIndexTable = spriteInstance != null && spriteInstance.getSprite().getImage().getName()
								.indexOf(new String(new char[]{(char) (int) Math.abs(95.0), 'r', 'u', 'n',
										(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F),
										'g'})) >= 0;
						SpriteSheet.IntArrayBox table = useIndexTable ? getOrLoadResource().getIndexTable() : getOrLoadResource()
								.getOffsetTable();
						// The frame index is only looked up when the table has one entry per
						// frame. Otherwise the velocity stays as requested and a warning may be
						// shown.
						if (spriteInstance.getFrameCount() == table.getValues().length) {
							int v = table.getValues()[spriteInstance.getFrameIndex()];
							float speed = isStationary() ? getMoveSpeed() : getBaseSpeed();
							// Table values are percentages of the speed. For example, v = 80 and
							// speed 4 give factor 0.8 and maxSpeed 3.2. A requested |dx| of 4 is
							// then cut to 3.2 for this step.
							float factor = v / 100f;
							float maxSpeed = speed * factor;
							if (maxSpeed <= Math.abs(oldVelX) || maxSpeed <= Math.abs(oldVelY)) {
								getSpriteSet().setDx(oldVelX * factor);
								getSpriteSet().setDy(oldVelY * factor);
								spriteAdjusted = true;
							}
						} else {
							if ((spriteInstance.getSprite().getImage().getName()
									.indexOf(new String(new char[]{'_', (char) (int) Math.abs(119L),
											(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(107.0), '.', 'p', 'n',
											(char) Math.abs(103)})) >= 0 || useIndexTable)
									&& !map.getMode().equals(GameConstants.SILENT_MODE)) {
								// The frame count does not match the speed table, so let the developer know
								MapScreen.showWarning(new String(new char[]{(char) (int) Math.abs(84.0), 'h', 'e',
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
				Route route = getRoute4();
				boolean denied = false;
				// Collision checks run only for a moving character that is on screen, has
				// companions or shares its spot with other players, and whose route does not
				// ignore collisions.
				if ((getSpriteSet().getDy() != 0 || getSpriteSet().getDx() != 0)
						&& ((onScreen || !getCompanions().isEmpty()
								|| !MapScreen.getInstance().findPlayersAt(getX(), getY()).isEmpty())
								&& (route == null || !route.ignoresCollisions()))) {
					// Destination in whole pixels, taken from the exact position plus one step.
					int newXCoord = Math.round(character.getPosition().getExactX() + getSpriteSet().getDx());
					int newYCoord = Math.round(character.getPosition().getExactY() + getSpriteSet().getDy());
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
							getSpriteSet().setDy(0.0F);
						}
						if (blockedDirections.contains(Orientation.WEST) || blockedDirections.contains(Orientation.EAST)) {
							getSpriteSet().setDx(0.0F);
						}
						onTick();
					} else if (getCurrentState() instanceof StateInjuryFlynching && !PrivabexEngineCoreLoader.getInstance()
							.getViewportRectangle().intersects(newXCoord, newYCoord, getWidth(), getHeight())) {
						getSpriteSet().setDx(0.0F);
						getSpriteSet().setDy(0.0F);
					} else {
						// Area checks apply to dying or dead characters, to characters other than
						// AIs that skip area collisions, and to anyone on a panic route.
						boolean moveAllowed = isDyingOrDead() || !(this instanceof AI && ((AI) this).skipsAreaCollisions())
								|| route instanceof AI.PanicRoute;
						if (!moveAllowed) {
							// An AI that skips area collisions is still checked when it is a
							// Pausable on screen that stands inside an area.
							moveAllowed = onScreen && this instanceof Pausable
									&& mapQuery2.findArea(getX(), getY(), getWidth(), getHeight(), true) != null;
						}
						if (moveAllowed) {
							// check for floor and elevation collisions
							List<MapArea> nextFloor = floorQuery.findAreas(newCollisionX, newCollisionY, getBoundingBox().getWidth(),
									getBoundingBox().getHeight(), false, this, null, false);
							if (elevation2 != null) {
								List<MapArea.ElevationArea> nextElevation = floorQuery.findElevationAreas(newCollisionX, newCollisionY,
										getBoundingBox().getWidth(), getBoundingBox().getHeight());
								// The first elevation area that is too high or too low to step onto blocks the move.
								for (int i = 0; i < nextElevation.size(); i++) {
									MapArea.ElevationArea nextElev = nextElevation.get(i);
									if (nextElev.equals(elevation2)) {
										continue;
									}
									if (elevation2.getUpperArea() != null) {
										hitBox.copyFrom(elevation2.getShape().getBounds());
										if (elevation2.getDirection().equals(Orientation.NORTH)
												|| elevation2.getDirection().equals(Orientation.SOUTH)) {
											// A north or south slope becomes a full-height band
											// over its x range, so any destination beside the
											// slope's ends counts as inside it.
											hitBox.setY(0);
											hitBox.setHeight(Integer.MAX_VALUE);
										} else if (elevation2.getDirection().equals(Orientation.EAST)
												|| elevation2.getDirection().equals(Orientation.WEST)) {
											// An east or west slope becomes a full-width band over
											// its y range.
											hitBox.setX(0);
											hitBox.setWidth(Integer.MAX_VALUE);
										}
										// Leaving a slope onto the area at either of its ends is allowed.
										Orientation direction = Orientation.fromVector(heading.getDx(), heading.getDy());
										if ((nextElev.equals(elevation2.getUpperArea())
												|| nextElev.equals(elevation2.getLowerArea()))
												&& (hitBox.intersects(newCollisionX, newCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())
												|| direction.equals(elevation2.getDirection())
												|| direction.equals(elevation2.getDirection().rotate(4)))) {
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
										if (nextElev.getShape().overlaps(nextElev2.getShape())) {
											checkNW = checkNW || nextElev2.getShape().contains(newCollisionX, newCollisionY);
											checkNE = checkNE || nextElev2.getShape()
													.contains(getBoundingBox().getWidth() + newCollisionX, newCollisionY);
											checkSW = checkSW || nextElev2.getShape()
													.contains(newCollisionX, getBoundingBox().getHeight() + newCollisionY);
											checkSE = checkSE || nextElev2.getShape()
													.contains(getBoundingBox().getWidth() + newCollisionX,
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
									if (nextElev.getUpperArea() != null) {
										// The character's center is clamped into the area's bounds
										// before sampling. For an area spanning x 100 to 200, a
										// center at x = 250 is sampled at x = 200. A difference of
										// more than 15 blocks the move; exactly 15 passes.
										blocked = Math.abs(nextElev.getElevationAt(
												Math.min(nextElev.getX() + nextElev.getWidth(),
														Math.max(nextElev.getX(), getBoundingBox().getWidth() / 2 + newCollisionX)),
												Math.min(nextElev.getY() + nextElev.getHeight(),
														Math.max(nextElev.getY(), getBoundingBox().getHeight() / 2 + newCollisionY)))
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
											blocked = Math.abs((elevation2.getUpperArea() == null ? elevation2.getElevation()
													: elevation2.getElevationAt(collisionPointA.getX(), collisionPointA.getY()))
													- nextElev.getElevationAt(collisionPointA.getX(), collisionPointA.getY())) > 15;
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
								List<MapArea> currFloor = areaQuery.findAreas(oldCollisionX, oldCollisionY,
										getBoundingBox().getWidth(), getBoundingBox().getHeight(), false, this, null, false);
								// Being inside any area at the old position lets the character
								// move out freely. For the player's own character or a gangster in
								// the player's gang, one MapAreaWithPlayer among those areas
								// cancels this.
								boolean alreadyInside = !currFloor.isEmpty();
								if (alreadyInside && (this instanceof HumanPlayer
										|| this instanceof Gangster && ((Gangster) this).isInPlayerGang())) {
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
										if (!shape.intersects(newCollisionX, oldCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())) {
											// Moving horizontally only is free, so block the vertical movement
											denied = denied || getSpriteSet().getDy() != 0;
											getSpriteSet().setDy(0.0F);
											newYCoord = Math.round(character.getPosition().getExactY() + getSpriteSet().getDy());
										} else if (area.getShape().intersects(oldCollisionX, newCollisionY,
												getBoundingBox().getWidth(), getBoundingBox().getHeight())) {
											getSpriteSet().setDx(0.0F);
											getSpriteSet().setDy(0.0F);
											newXCoord = Math.round(character.getPosition().getExactX() + getSpriteSet().getDx());
											newYCoord = Math.round(character.getPosition().getExactY() + getSpriteSet().getDy());
											denied = true;
										} else {
											// Moving vertically only is free, so block the horizontal movement
											denied = denied || getSpriteSet().getDx() != 0;
											getSpriteSet().setDx(0.0F);
											newXCoord = Math.round(character.getPosition().getExactX() + getSpriteSet().getDx());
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
											if (getSpriteSet().getDx() == 0 && getSpriteSet().getDy() == 0) {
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
				boolean remoteDenied = denied && route != null && route.getTarget() != null && this instanceof MultiplayerRemotePlayer;
				boolean moved;
				if ((getSpriteSet().hasMovement() && (getCurrentState().canWalkOrRun() || derived || hitByVehicle))
						|| remoteDenied) {
					// The current elevation area scales the step per axis. Without one the factor
					// is 1.
					float nextX = character.getPosition().getExactX()
							+ getSpriteSet().getDx() * (elevation2 == null ? 1.0F : elevation2.getSpeedFactorX());
					float nextY = character.getPosition().getExactY()
							+ getSpriteSet().getDy() * (elevation2 == null ? 1.0F : elevation2.getSpeedFactorY());
					if (!MapScreen.hasOfflineAccess()) {
						// Off screen or dead, 0/0 is passed to the collision layer instead of the
						// rounded position. Offline access skips this call.
						getCollisionLayer().moveCharacterTo(this,
								onScreen && !isDead() ? Math.round(nextX) : 0,
								onScreen && !isDead() ? Math.round(nextY) : 0);
					}
					character.getPosition().setExactX(nextX);
					character.getPosition().setExactY(nextY);
					// Facing is only changed for the character's own walking. Route facing comes
					// first, then the remembered facing, then the heading, then the direction of
					// the step with the current orientation as fallback.
					if (!derived && !hitByVehicle && !remoteDenied) {
						Orientation o;
						if (route != null && facing2 != null) {
							o = facing2;
						} else if ((o = lastFacing) == null) {
							// Face the heading if there is one, else the direction of the step.
							o = heading.hasMovement() ? Orientation.fromVector(heading.getDx(),
									heading.getDy())
									: Orientation.between(getX(), getY(), (int) nextX, (int) nextY,
											getOrientation());
						}
						turnTo(o);
					}
					if (!derived && !hitByVehicle) {
						// Time of the last move driven by the character itself.
						groupIndex = MapScreen.getGameEngine().getTime();
					}
					moved = true;
				} else {
					moved = false;
				}
				if (!moved) {
					// Time of the last tick without movement.
					lastIdleTime = MapScreen.getGameEngine().getTime();
				}
				if (moved && onScreen) {
					// The elevation area is cleared first, so moving off all areas leaves it null.
					// It is only recomputed on screen.
					elevation2 = null;
					List<MapArea.ElevationArea> floor = areaQuery.findElevationAreasAt(getCenterX3(), getCenterY());
					if (!floor.isEmpty()) {
						MapArea.ElevationArea currentArea = MapMetadata.findTopArea(
								floor,
								getCenterX3(),
								getCenterY()
						);
						elevation2 = currentArea;
						elevation = MapMetadata.getElevationAt(currentArea, getCenterX3(), getCenterY());
					}
				}
				// Restore the requested velocity if it was replaced for this step only
				if (derived || spriteAdjusted && getSpriteSet().hasMovement() || hitByVehicle) {
					getSpriteSet().setDx(oldVelX);
					getSpriteSet().setDy(oldVelY);
				}
				synchronized (routeLock) {
					// A denied step drops a route that is not fixed, and only while the character
					// can walk or run.
					if (denied && route != null && !route.isFixed() && getCurrentState().canWalkOrRun()) {
						if (MapScreen.getAudioManager().debugEnabled) {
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
						clearRoute();
					}
				}
				// A finished state view is dropped, so the next tick goes back to the sprite set's
				// velocity.
				if (stateView != null && stateView.isDone()) {
					stateView = null;
				}
				// After a move of its own, the enabled body is moved to the new center in meters.
				// When physics drives the character, the body is left alone.
				if (physicsBody != null && !hitByVehicle && moved && physicsBody.A()) {
					synchronized (WorkerProxyRef.proxyClass) {
						physicsBody.setTransform(new Vec2(
							MapPhysics.toMeters(getCenterX3(), false),
							MapPhysics.toMeters(getCenterY(), true)
						), physicsBody.h());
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
				if (cooldownEnd > 0L && MapScreen.getGameEngine().getTime() >= cooldownEnd) {
					getSpriteSet().setDx(0f);
					getSpriteSet().setDy(0f);
					cooldownEnd = 0L;
				}
				return moved;
			}
		}
		return false;
	}
}
