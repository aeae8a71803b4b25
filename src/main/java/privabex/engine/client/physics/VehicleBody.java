/*
 * Simulates a vehicle as one JBox2D dynamic hull body with four wheel bodies pinned to it by
 * rotation-locked revolute joints. The constructor builds a six-point hull from the vehicle's
 * SOUTH bounds, places each wheel from the metadata wheel positions, and sets collision masks.
 * drive() is then called once per step with the current VehicleControl, or null. It updates gear
 * and timing fields kept on the instance, applies wheel or tween forces, and snaps the heading to
 * a turning increment with angular impulses; lane assist and road-section centring can adjust that
 * steering. Most methods that touch the physics world lock on WorkerProxyRef.proxyClass.
 */
package privabex.engine.client.physics;

import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.joints.RevoluteJoint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.entity.MotionPreset;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.Transition;

public class VehicleBody {

	/**
	 * Current gear: 0 at construction and after resetGear, -1 while reversing, or the forwardGear
	 * value when throttle is pressed.
	 */
	int gear;

	/**
	 * Gear used when throttle is pressed; 2 counts as the fast gear for the gear selector and for
	 * arming road-section centring.
	 */
	int forwardGear = 1;

	/**
	 * drive() uses originX as the top-speed divisor, release for the backward-motion correction
	 * force and speed as a multiplier on the steering interval.
	 */
	MotionPreset stats;

	VehicleInstance vehicle;

	public Body body;

	public VehicleBody2 rearLeftWheel;

	public VehicleBody2 rearRightWheel;

	public VehicleBody2 frontLeftWheel;

	public VehicleBody2 frontRightWheel;

	/**
	 * Time (ms) at which drive() last saw the vehicle orientation change; compared against the
	 * steering start times.
	 */
	private long lastHeadingChange;

	private Orientation lastOrientation;

	/**
	 * Length of the hull's linear velocity, recomputed on each drive() call.
	 */
	private double speed;

	private long lastTapTime;

	/**
	 * While non-null, drive() applies tween forces instead of wheel friction and drive.
	 */
	private PositionTween tween;

	/**
	 * Platform time set by markResetTime; for the next 1000 ms drive() returns before any steering
	 * logic.
	 */
	private long resetTime;

	/**
	 * Time the left input was first seen held, kept across calls while held and reset to 0 on
	 * release.
	 */
	long leftStartTime;

	long rightStartTime;

	/**
	 * Start of a straight full-throttle run in gear 2; 0 disables road-section centring.
	 */
	private long turnStartTime;

	/**
	 * Road section used for centring, looked up lazily and cleared whenever steering is pressed or
	 * throttle drops below 0.9.
	 */
	private MapArea targetArea;

	/**
	 * Result of the last overlap check, refreshed at most every 200 ms.
	 */
	private boolean blocked;

	private long lastBlockCheck;

	/**
	 * Map query taken from the driver's map instance on first use and reused afterwards.
	 */
	private MapInstanceAbstract.MapQueryAbstract queryCache;

	/**
	 * Time of the last steering impulse attempt; the next one waits baseRate ms.
	 */
	private long lastSteerTime;

	/**
	 * Builds the hull at (x, y) and four wheels around it. Each wheel joint has its limit enabled
	 * with both angles at 0, so the wheels cannot rotate relative to the hull. The metadata must
	 * hold SOUTH entries in both outOfBounds and wheelPositions.
	 */
	public VehicleBody(MotionPreset type, MapPhysics world, int x, int y,
			VehicleInstance v) {
		synchronized (WorkerProxyRef.proxyClass) {
			this.stats = type;
			this.vehicle = v;
			BodyDef bd = new BodyDef();
			bd.type = BodyType.DYNAMIC;
			bd.position.set(x, y);
			bd.angle = 0f;

			body = world.world.createBody(bd);
			body.setUserData(v);

			Shape shape = v.getMetaData().outOfBounds.get(Orientation.SOUTH);
			// Width comes from the shape's min Y and height from its min X, each converted with
			// its own axis flag.
			float width = MapPhysics.toMeters(shape.getMinY(), false);
			float height = MapPhysics.toMeters(shape.getMinX(), true);

			// The hull has pointed tips 0.45 beyond each end and sides inset 0.3 from each end.
			// For width 2 and height 4 this gives (0,-0.45), (1,0.3), (1,3.7), (0,4.45), (-1,3.7),
			// (-1,0.3). The loop below then shifts every y by -2, so the hull spans -2.45 to 2.45.
			Vec2[] vertices = new Vec2[] {

						new Vec2(0, -0.45f),
						new Vec2(width / 2, 0.3f),
						new Vec2(width / 2, height - 0.3f),
						new Vec2(0, height + 0.45f),
						new Vec2(-width / 2, height - 0.3f),
						new Vec2(-width / 2, 0.3f)

			};

			// center the hull vertically on the body origin
			for (Vec2 vector : vertices) {
				vector.y -= height / 2;
			}

			PolygonShape collisionShape = new PolygonShape();
			collisionShape.set(vertices, vertices.length);
			// Density 0.1 and friction 1 on the hull fixture.
			Fixture fixture = body.createFixture(collisionShape, 0.1f);
			fixture.setFriction(1);

			// Category 4 marks the hull; updateCollisionFilter sets the mask bits.
			fixture.getFilterData().categoryBits = 4;

			// One joint definition is reused for all four wheels, and only bodyB and localAnchorA
			// change between createJoint calls. localAnchorB is zero, so each wheel's own origin
			// sits on its anchor.
			RevoluteJointDef rwj = new RevoluteJointDef();
			rwj.bodyA = body;
			rwj.enableLimit = true;
			rwj.lowerAngle = 0;
			rwj.upperAngle = 0;
			rwj.localAnchorB.setZero();

			VehicleMetaData.WheelPositions positions = v.getMetaData().wheelPositions.get(Orientation.SOUTH);

			// X offset is maxX + minY/2 minus the wheel's pixel x, converted to meters. Y is
			// measured from maxY, minus half the height to match the centred hull. Left wheels
			// negate X to mirror the right-side position.
			float startX = MapPhysics.toMeters(shape.getMaxX() + (shape.getMinY() / 2) - positions.wheelRearRight.getRoundedX(), false);
			float startY = MapPhysics.toMeters(positions.wheelRearRight.getRoundedY() - shape.getMaxY(), true) - (height / 2);
			startX = -startX;

			// The wheel starts at the same world point as its anchor, so the joint begins
			// satisfied.
			VehicleBody2 wheel = new VehicleBody2(world.world, this, x + startX, y + startY);
			rwj.bodyB = wheel.body;
			rwj.localAnchorA.set(startX, startY);
			world.world.createJoint(rwj);
			rearLeftWheel = wheel;

			// Rear right uses the same rear-right data without negation.
			startX = MapPhysics.toMeters(shape.getMaxX() + (shape.getMinY() / 2) - positions.wheelRearRight.getRoundedX(), false);
			startY = MapPhysics.toMeters(positions.wheelRearRight.getRoundedY() - shape.getMaxY(), true) - (height / 2);

			wheel = new VehicleBody2(world.world, this, x + startX, y + startY);
			rwj.bodyB = wheel.body;
			rwj.localAnchorA.set(startX, startY);
			world.world.createJoint(rwj);
			rearRightWheel = wheel;

			// Front wheels repeat the pattern with wheelFrontRight.
			startX = MapPhysics.toMeters(shape.getMaxX() + (shape.getMinY() / 2) - positions.wheelFrontRight.getRoundedX(), false);
			startY = MapPhysics.toMeters(positions.wheelFrontRight.getRoundedY() - shape.getMaxY(), true) - (height / 2);
			startX = -startX;
			wheel = new VehicleBody2(world.world, this, x + startX, y + startY);
			rwj.bodyB = wheel.body;
			rwj.localAnchorA.set(startX, startY);
			RevoluteJoint joint2 = (RevoluteJoint) world.world
					.createJoint(rwj);
			frontLeftWheel = wheel;

			startX = MapPhysics.toMeters(shape.getMaxX() + (shape.getMinY() / 2) - positions.wheelFrontRight.getRoundedX(), false);
			startY = MapPhysics.toMeters(positions.wheelFrontRight.getRoundedY() - shape.getMaxY(), true) - (height / 2);

			wheel = new VehicleBody2(world.world, this, x + startX, y + startY);
			rwj.bodyB = wheel.body;
			rwj.localAnchorA.set(startX, startY);
			joint2 = (RevoluteJoint) world.world.createJoint(rwj);
			frontRightWheel = wheel;
			gear = 0;

			// Must run after all four wheel fields are assigned, because it reads each wheel's
			// fixture list.
			updateCollisionFilter();
		}
	}

	/**
	 * Puts a wheel where its joint holds it on the car, turned as the car is (the car may have been
	 * moved and turned at once).
	 */
	private void alignBody(Body body, int dx, int dy) {
		synchronized (WorkerProxyRef.proxyClass) {
			Vec2 anchor = new Vec2();
			// getAnchorA gives the anchor's world point on the hull. The hull therefore has to be
			// moved first, as moveTo does, before the wheel is snapped onto it.
			body.getJointList().joint.getAnchorA(anchor);
			body.setTransform(anchor, this.body.getAngle());
		}
	}

	/**
	 * Runs once per step. It caps speed, applies the vehicle scales, adds automatic throttle or
	 * brake, and updates gear and timers. It then computes the heading, applies wheel or tween
	 * forces, waits out the reset window, and runs lane assist, centring, rate-limited steering
	 * and the 22.4-degree clamp. It may write control.up, down, left and right, changing the
	 * caller's object.
	 */
	public void drive(VehicleControl control) {
		synchronized (WorkerProxyRef.proxyClass) {
			boolean player = vehicle.getDriver() instanceof HumanPlayer;

			float f = body.getLinearVelocity().length();

			// Above a velocity length of 50, a message is logged and the velocity is rescaled to
			// length 20. For example, f = 60 multiplies it by 20/60.
			if (f > 50) {
				Log.info(new String(new char[]{(char) (int) Math.abs(83L), 'l', (char) (int) Math.abs(111.0F), 'w',
						(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
						(char) (int) Math.abs(32.0F), 'd', 'o', (char) (int) Math.abs(119L), 'n', ' ', 'f',
						(char) Math.abs(97), 's', (char) Math.abs(116), '-', (char) (int) Math.abs(109.0),
						(char) (int) Math.abs(111L), 'v', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
						(char) Math.abs(103), ' ', (char) (int) Math.abs(98.0), (char) Math.abs(111),
						(char) (int) Math.abs(120.0), (char) Math.abs(50), 'D', (char) (int) Math.abs(32L), 'b',
						(char) (int) Math.abs(111.0), 'd', (char) (int) Math.abs(121.0), ' ', (char) Math.abs(102),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
						(char) Math.abs(118), (char) (int) Math.abs(101.0F), 'h', 'i', (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(32L), '['}) + this
						+ new String(new char[]{(char) (int) Math.abs(93L)}));
				body.setLinearVelocity(body.getLinearVelocity().mul(20 / f));
			}

			// Each scale that is not 1 multiplies the velocity on every call, so the effect
			// compounds: a scaleY of 0.5 halves the velocity each step.
			if (vehicle.getScaleY() != 1f) {
				body.setLinearVelocity(body.getLinearVelocity().mul(vehicle.getScaleY()));
			}

			if (vehicle.getScaleX() != 1f) {
				body.setLinearVelocity(body.getLinearVelocity().mul(vehicle.getScaleX()));
			}

			// When a human player steers without throttle or brake, the code supplies one.
			// Throttle is forced to 1 when airborne or below 10% health and slower than 30% of
			// originX. Otherwise brake is forced to 1 when grounded and equally slow.
			if (player && control != null
					&& (control.left > 0 || control.right > 0)) {
				boolean flooredIt = false;
				if (control.down == 0 && control.up < 0.3f && (!isGrounded() || vehicle.getHealthPercent() < 10) && getSpeed() / stats.originX < 0.3f) {
					control.up = 1;
					flooredIt = true;
				}

				if (!flooredIt && control.up == 0 && control.down < 0.3f && isGrounded() && getSpeed() / stats.originX < 0.3f) {
					control.down = 1;
				}
			}

			// Below 0.1 with no throttle or brake, the velocity is zeroed so the body does not
			// creep.
			if (body.getLinearVelocity().length() < 0.1 && (control == null || control.up == 0 && control.down == 0)) {
				body.setLinearVelocity(new Vec2(0f, 0f));
			}

			long now = System.currentTimeMillis();
			if (control != null) {
				// Vehicles driven by a RemotePlayerAbstract keep their gear. For the others,
				// throttle selects forwardGear and takes priority over brake, which selects -1;
				// with neither pressed the gear stays.
				if (!(vehicle.getDriver() instanceof RemotePlayerAbstract)) {
					gear = (control.up > 0) ? forwardGear
							: ((control.down > 0) ? -1 : gear);
					if (player && !MapScreen.getInstance().getGearSelector().isDragging()) {
						MapScreen.getInstance().getGearSelector()
								.setFast(forwardGear == 2);
					}
				}

				if (control.left > 0) {
					// Pressing either direction also cancels centring by clearing turnStartTime
					// and targetArea.
					leftStartTime = (leftStartTime > 0) ? leftStartTime : now;
					turnStartTime = 0;
					targetArea = null;
				}
				else {
					leftStartTime = 0;
				}
				if (control.right > 0) {
					rightStartTime = (rightStartTime > 0) ? rightStartTime : now;
					turnStartTime = 0;
					targetArea = null;

				}
				else {
					rightStartTime = 0;
				}
				if (control.up < 0.9) {
					turnStartTime = 0;
					targetArea = null;
				}

				// Centring is armed only for a player on a finished map screen, in gear 2 at full
				// throttle with no steering; gear 2 requires forwardGear 2.
				if (player && turnStartTime == 0 && MapScreen.getInstance().isFinished() && gear == 2 && control.up == 1 && control.left == 0 && control.right == 0) {
					turnStartTime = now;
				}

				if (!vehicle.getOrientation().equals(lastOrientation)) {
					lastOrientation = vehicle.getOrientation();
					lastHeadingChange = now;
				}
			}

			// Converts the body angle to degrees in [0, 360). For example, -30 becomes 330, 0
			// becomes 360 then 0, and 720 stays 720 then becomes 0 through the modulo.
			double angle = Math.toDegrees(body.getAngle());
			while (angle <= 0) {
				angle += 360;
			}
			double heading = angle % 360;

			float xx = body.getLinearVelocity().x;

			speed = Math.sqrt(Math.pow(xx, 2) + Math.pow(body.getLinearVelocity().y, 2));
			if (tween == null) {
				// In forward gears, velocity is projected onto the body's local (0,1) axis. A
				// negative dot means the hull is moving backwards along that axis.
				if (gear == 1 || gear == 2) {
					Vec2 right = body.getWorldVector(new Vec2(0, 1));
					Vec2 projection = right.mul(Vec2.dot(right, body.getLinearVelocity()));
					Vec2 forward = body.getWorldVector(new Vec2(0, 1));
					float dot = Vec2.dot(projection, forward);

					if (dot < 0) {
						MapPhysics.debugText = new String(new char[]{'m', 'o', (char) Math.abs(118), 'i',
								'n', 'g', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0),
								(char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'k', (char) Math.abs(119),
								(char) Math.abs(97), (char) Math.abs(114), 'd', (char) (int) Math.abs(115.0F)});
						// normalize() returns the projection's length, so the force is release *
						// 10 * backward speed. For release 2 and speed 3, that is 60 along the
						// forward axis.
						float percentage = projection.normalize();
						float s = stats.release * 10 * percentage;
						body.applyForce(forward.mul(s).mul(1), body.getWorldCenter());
					}
					else {
						MapPhysics.debugText = new String(new char[0]);
					}
				}
				// Every wheel gets friction, but only the front wheels get drive.
				rearRightWheel.applyFriction(control);
				rearLeftWheel.applyFriction(control);

				frontRightWheel.applyFriction(control);
				frontRightWheel.applyDrive(control);

				frontLeftWheel.applyFriction(control);
				frontLeftWheel.applyDrive(control);
			}
			else {
				// The tween's x and y values are applied as a force until both transitions finish.
				// Then an opposing force scaled by each transition's factor is applied once, and
				// the tween is dropped.
				if (!tween.isFinished()) {
					body.applyForce(new Vec2((float) tween.xTween.getValue(), (float) tween.yTween.getValue()), body.getWorldCenter());
				}
				tween.step();
				if (tween.isFinished()) {
					body.applyForce(new Vec2((float) (tween.xTween.getValue() * -tween.xTween.getFactor()),
							(float) (tween.yTween.getValue() * -tween.yTween.getFactor())), body.getWorldCenter());
					tween = null;
				}
			}

			// Forces above still apply during the 1000 ms window; only the steering below is
			// skipped. This uses the platform clock, not System.currentTimeMillis.
			if (resetTime > 0) {
				if (PrivabexEngineCoreLoader.getPlatform().currentTimeMillis()
						- resetTime > 1000) {
					resetTime = 0;
				}
				else {
					return;
				}
			}

			if (control != null) {

				// Expresses the right-axis speed as a fraction of originX.
				float rightVelocity = MapPhysics.getRightAxis(body).length()
						/ stats.originX;

				// An impulse of -0.15 * inertia * omega cuts spin by 15% per call. For example,
				// omega 2 becomes 1.7.
				if (Math.abs(body.getAngularVelocity()) > 0.1 && rightVelocity > 0.1) {
					body.applyAngularImpulse(0.15f * body.getInertia() * -body.getAngularVelocity());
				}

				// True for a player on a straight road who has throttle pressed, or whose
				// orientation changed after both steering start times. It seeds scalingLane.
				boolean performDelayedAutomation = player && isOnStraightRoad() && (control.up > 0 || lastHeadingChange > Math.max(leftStartTime, rightStartTime));

				Float delta = null;
				boolean scalingLane = performDelayedAutomation;

				// cancel a lane change when the neighbouring lane overlaps more than one area
				if (vehicle.getDriver() != null && vehicle.getDriver().isLaneAssisted()) {
					// Lane assist always turns on the 22.4-degree limit below.
					scalingLane = true;
					Rectangle laneRect = null;
					if (control.left > 0) {
						// The rectangle starts from the current area's bounds at the vehicle
						// position. It is then moved by a fixed pair for each cardinal
						// orientation; diagonal orientations skip the check.
						laneRect = new Rectangle(vehicle.getAreasByOrientation().get(vehicle.getOrientation()).getShape().getBounds());
						laneRect.moveTo(vehicle.getX(), vehicle.getY());

						if (vehicle.getOrientation().equals(Orientation.EAST)) {
							laneRect.moveTo(100, -50);
						}
						else if (vehicle.getOrientation().equals(Orientation.NORTH)) {
							laneRect.moveTo(-50, -100);
						}
						else if (vehicle.getOrientation().equals(Orientation.SOUTH)) {
							laneRect.moveTo(50, 100);
						}
						else if (vehicle.getOrientation().equals(Orientation.WEST)) {
							laneRect.moveTo(-100, 50);
						}
						else {
							laneRect = null;
						}
					}
					else if (control.right > 0) {
						laneRect = new Rectangle(vehicle.getAreasByOrientation().get(vehicle.getOrientation()).getShape().getBounds());
						laneRect.moveTo(vehicle.getX(), vehicle.getY());

						if (vehicle.getOrientation().equals(Orientation.EAST)) {
							laneRect.moveTo(100, 50);
						}
						else if (vehicle.getOrientation().equals(Orientation.NORTH)) {
							laneRect.moveTo(50, -100);
						}
						else if (vehicle.getOrientation().equals(Orientation.SOUTH)) {
							laneRect.moveTo(-50, 100);
						}
						else if (vehicle.getOrientation().equals(Orientation.WEST)) {
							laneRect.moveTo(-100, -50);
						}
						else {
							laneRect = null;
						}
					}

					if (laneRect != null) {
						if (queryCache == null) {
							queryCache = vehicle.getDriver().getMapInstance()
									.getMapQuery();
						}
						// More than one vehicle in that rectangle clears both steering inputs for
						// this call and logs a message.
						if (queryCache.getVehicles(laneRect.getMinX2(), laneRect.getMinY2(), laneRect.getWidth(), laneRect.getHeight()).size() > 1) {
							Log.debug(new String(new char[]{(char) (int) Math.abs(79.0), (char) (int) Math.abs(118.0F), 'e',
									(char) Math.abs(114), (char) (int) Math.abs(114.0), (char) Math.abs(105),
									(char) (int) Math.abs(100L), 'i', 'n', 'g', (char) (int) Math.abs(32L), 't',
									(char) Math.abs(117), 'r', 'n', (char) (int) Math.abs(105.0F),
									(char) (int) Math.abs(110L), 'g', (char) Math.abs(32),
									(char) (int) Math.abs(100.0F), (char) (int) Math.abs(117L),
									(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'n',
									(char) (int) Math.abs(103.0F), (char) Math.abs(32), 'p',
									(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114L), 'k',
									(char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0F),
									(char) Math.abs(32), 't', (char) Math.abs(111), ' ', (char) (int) Math.abs(97.0),
									(char) Math.abs(118), (char) (int) Math.abs(111.0F), 'i',
									(char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(104.0F), 'i',
									(char) (int) Math.abs(116.0), (char) Math.abs(116), (char) Math.abs(105), 'n', 'g',
									(char) Math.abs(32), 'o', 'b', (char) Math.abs(115), (char) (int) Math.abs(116.0F),
									'a', 'c', 'l', (char) (int) Math.abs(101.0)}));
							control.left = 0;
							control.right = 0;
						}
					}
				}
				// after a second of straight full throttle, steer towards the desired offset in the target area
				if (turnStartTime > 0 && now - turnStartTime > 1000) {
					// Looked up once per centring run and kept until it is cleared.
					if (targetArea == null) {
						if (queryCache == null) {
							queryCache = vehicle.getDriver().getMapInstance()
									.getMapQuery();
						}
						targetArea = queryCache.getVehiclesCurrentRoadSection(vehicle.getBounds(), vehicle.getOrientation());
					}

					// Only cardinal orientations are centred.
					if (targetArea != null
							&& vehicle.getOrientation().getDegrees() % 90 == 0) {
						// The cast relies on turnStartTime being set only when the driver is a
						// HumanPlayer.
						int desiredOffset = ((HumanPlayer) vehicle.getDriver()).computeOffsetInArea(targetArea, vehicle.getOrientation());
						// An area wider than tall is centred on Y, otherwise on X, with both
						// offsets measured from the area start. For example, Y3 100, desired 140
						// and centre Y 120 give offset 40, areaOffset 20 and deviation -20.
						boolean vertical = targetArea.getWidth2() > targetArea.getHeight2();
						int offset = desiredOffset
								- (vertical ? targetArea.getY3() : targetArea.getX3());

						int areaOffset = (vertical ? vehicle.getCenterY() : vehicle.getCenterX())
								- (vertical ? targetArea.getY3() : targetArea.getX3());
						if (areaOffset != offset) {
							int deviation = areaOffset - offset;
							float fdev = deviation;
							// Deviation d up to 70 px maps to 90 * (1 - cos(d/70 * 90°)), and
							// |d| above 70 maps to 90. For example d = 35 gives about 26.4
							// degrees and d = 70 gives 90.
							float rotation = (float) (Math.abs(fdev) > 70 ? 1 : 1.0 - Math.cos(Math.toRadians(fdev / 70f * 90)));
							rotation *= 90;

							// The sign follows the deviation and is flipped again for NORTH and
							// EAST.
							if (deviation < 0) {
								rotation *= -1;
							}

							if (vehicle.getOrientation().equals(Orientation.NORTH) || vehicle.getOrientation().equals(Orientation.EAST)) {
								rotation *= -1;
							}

							// More than one vehicle overlapping the vehicle's own bounds marks it
							// blocked and suppresses the centring delta.
							if (now - lastBlockCheck > 200) {
								lastBlockCheck = now;
								Rectangle rect = vehicle.getBoundsRect();
								if (queryCache.getVehiclesIncludePositioningImages(rect.getMinX2(), rect.getMinY2(), rect.getWidth(), rect.getHeight()).size() > 1) {
									blocked = true;
								}
								else {
									blocked = false;
								}
							}

							if (!blocked) {
								// The target heading is the orientation minus 90, normalized, plus
								// the rotation. The shortest angular distance to the current
								// heading becomes delta, and its sign is flipped when the turn
								// does not cross north.
								Float lerpDegree = (float) GeometryUtil.normalizeDegrees(
										vehicle.getOrientation().getDegrees() - 90)
										+ rotation;

								float shortestDistance = (float) GeometryUtil.angularDistance(
										lerpDegree, heading);

								if (!GeometryUtil.crossesNorth(heading, lerpDegree)) {
									shortestDistance *= -1;
								}

								delta = shortestDistance;
								scalingLane = true;
							}
						}

					}
				}

				float durability = vehicle.getHealthPercent();

				// Sets the minimum ms between steering impulses: 200 - 40*sqrt(h) + 2h + 10. For
				// example, h = 100 gives 10, h = 25 gives 60 and h = 0 gives 210. The result is
				// multiplied by stats.speed.
				float baseRate = (float) (200f - Math.sqrt(durability)
						* 40
						+ durability * 2) + 10;

				baseRate *= stats.speed;

				boolean reversing = gear == -1;

				// AI drivers divide the interval by 5 and reversing divides it by 2. Otherwise,
				// any gear but 2 without lane scaling doubles it.
				if (vehicle.getDriver() instanceof AI) {
					baseRate /= 5;
				}
				else if (reversing) {
					baseRate /= 2;
				}
				else if (gear != 2 && !scalingLane) {
					baseRate *= 2;
				}

				if (speed > 1) {
					if (now - lastSteerTime > baseRate) {
						// An increment of 90 snaps the heading to cardinal directions. A finished
						// player instead uses the gap between the heading and the entity angle +
						// 270, mod 360. At 25% health or less without lane scaling, the increment
						// is 5.
						float turningIncrement = 90;

						if (player && MapScreen.getInstance().isFinished()) {
							turningIncrement = Math.abs((float) (heading - (MapScreen.getInstance().getControlledEntity().getAngle() + 270) % 360));
						}
						else if (durability <= 25 && !scalingLane) {
							turningIncrement = 5;
						}

						long index;
						// Left rounds the heading index down and right rounds it up, swapped when
						// reversing. For example, heading 100 steering left gives floor(1.11) = 1,
						// a target of 90 and delt -10; steering right gives 180 and delt 80.
						if (control.left > 0) {
							if (!reversing) {
								index = (long) Math.floor(heading
										/ turningIncrement);
							}
							else {
								index = (long) Math.ceil(heading
										/ turningIncrement);
							}
						}
						else if (control.right > 0) {
							if (reversing) {
								index = (long) Math.floor(heading
										/ turningIncrement);
							}
							else {
								index = (long) Math.ceil(heading
										/ turningIncrement);
							}

						}
						else if (delta != null) {
							// With a centring delta, the increment is 1 and the target is heading
							// plus the truncated delta.
							float turningIncrement2 = 1f;

							index = (long) (delta.longValue() + heading);

							turningIncrement = turningIncrement2;
						}
						else if (player && MapScreen.getInstance().isFinished()) {
							double facing = MapScreen.getInstance().getControlledEntity().getAngle();

							// An entity angle of -1 returns from drive() here, skipping the clamp
							// below.
							if (facing != -1) {
								boolean crossesNorth = GeometryUtil.crossesNorth(
										heading,
										(facing + 270) % 360);
								if (!crossesNorth) {
									if (reversing) {
										index = (long) Math.ceil(heading
												/ turningIncrement);
									}
									else {
										index = (long) Math.floor(heading
												/ turningIncrement);
									}
								}
								else {
									if (!reversing) {
										index = (long) Math.ceil(heading
												/ turningIncrement);
									}
									else {
										index = (long) Math.floor(heading
												/ turningIncrement);
									}
								}
							}
							else {
								return;
							}
						}
						else {
							// With no input the heading settles to the nearest multiple of the
							// increment.
							index = Math.round(heading / turningIncrement);
						}

						double desired = index * turningIncrement;

						double delt = desired - heading;

						// When already within 1 degree while steering, one more increment is added
						// so held keys keep turning. For example, heading 90 steering left gives
						// delt 0, then -90.
						if (Math.abs(delt) <= 1 && (control.left > 0 || control.right > 0)) {
							delt += delt < 0 ? -turningIncrement : turningIncrement;
						}

						if (Math.abs(delt) > 1) {
							// Below a 10-degree gap the impulse ramps up as |delt| / (30 -
							// 2|delt|). For example delt = 5 gives 0.25, times 1.2 is 0.3, then
							// scaled by body.getInertia() with the sign of delt. The denominator stays
							// above 10 for |delt| under 10.
							float magnitude = (float) (Math.abs(delt) >= 10 ? 1.2f
									: Math.abs(delt) / (30 - (Math.abs(delt) * 2)));
							// For |delt| of 10 or more, this gives 1.44 times the inertia.
							magnitude *= 1.2f;
							magnitude = body.getInertia()
									* (delt < 0 ? -magnitude : magnitude);

							if (vehicle.getDriver() instanceof AI) {
								magnitude = magnitude * 2;
							}

							boolean allowed = true;

							// don't steer more than 22.4 degrees past the nearest cardinal direction
							if (scalingLane) {

								// The heading is predicted one 1/60 s frame ahead from body.getAngularVelocity(). A
								// refused impulse also calls body.setAngularVelocity(0f), and lastSteerTime is
								// still updated.
								double facingDeg = Math.round(heading / 90) * 90;

								double rotPerFrame = Math.toDegrees(body.getAngularVelocity()
										* (1f / 60f));
								double nextDeg = heading + rotPerFrame;

								// The turn direction comes from the keys or from the sign of the
								// centring delta. For example, at heading 100 the nearest cardinal
								// is 90, so a right turn is refused once the predicted heading
								// passes 112.4.
								boolean turningRight = (control.right > 0)
										|| (delta != null && delta > 0);
								boolean turningLeft = (control.left > 0)
										|| (delta != null && delta < 0);

								if ((turningRight && nextDeg > facingDeg
										+ 22.4)
										|| ((turningLeft && nextDeg < facingDeg
												- 22.4))) {
									allowed = false;
									body.setAngularVelocity(0f);
								}
							}

							if (allowed) {
								body.applyAngularImpulse(magnitude);
							}
							lastSteerTime = now;
						}
					}
				}

				// Runs after steering on every call with lane scaling. The limit is the nearest
				// cardinal direction plus 22.4 when right is held, otherwise minus 22.4. Crossing
				// it applies an impulse of minus the angular velocity, then zeroes the angular
				// velocity.
				if (scalingLane) {
					double facingDeg = Math.round(heading / 90) * 90;
					boolean right = control.right > 0;
					double dige = facingDeg;
					if (right) {
						dige += 22.4;
					}
					else {
						dige -= 22.4;
					}

					double rotPerFrame = Math.toDegrees(body.getAngularVelocity()
							* (1f / 60f));
					double nextDeg = heading + rotPerFrame;

					if (right && nextDeg > dige || control.left > 0 && nextDeg < dige) {
						body.applyAngularImpulse(body.getAngularVelocity() * -1);
						body.setAngularVelocity(0f);
					}
				}
			}
		}
	}

	/**
	 * The mask is 0x17 plus bit 8 when the driver is not selectable. It is written to the first
	 * fixture of the hull and of each wheel. Because the driver is read at call time, it must be
	 * called again if the driver changes.
	 */
	public void updateCollisionFilter() {
		int base = 0x17;
		if (vehicle.getDriver() != null && !vehicle.getDriver().isSelectable()) {
			base |= 8;
		}
		body.getFixtureList().getFilterData().maskBits = base;
		frontRightWheel.body.getFixtureList().getFilterData().maskBits = base;
		frontLeftWheel.body.getFixtureList().getFilterData().maskBits = base;
		rearRightWheel.body.getFixtureList().getFilterData().maskBits = base;
		rearLeftWheel.body.getFixtureList().getFilterData().maskBits = base;
	}

	/**
	 * Appends five bodies: hull, front right, front left, rear right, rear left.
	 */
	public void addBodies(List<Body> list) {
		list.add(body);
		list.add(frontRightWheel.body);
		list.add(frontLeftWheel.body);
		list.add(rearRightWheel.body);
		list.add(rearLeftWheel.body);
	}

	/**
	 * Passes each of the five bodies to the game state's destroyBody.
	 */
	public void addToWorld() {
		MapScreen.getInstance().getGameState().destroyBody(body);
		MapScreen.getInstance().getGameState().destroyBody(frontRightWheel.body);
		MapScreen.getInstance().getGameState().destroyBody(frontLeftWheel.body);
		MapScreen.getInstance().getGameState().destroyBody(rearRightWheel.body);
		MapScreen.getInstance().getGameState().destroyBody(rearLeftWheel.body);
	}

	/**
	 * Writes the hull position, converted from meters to scaled pixels.
	 */
	public void writePosition(Position position) {
		position.setDecimalCoordinates(
				MapPhysics.toPixelsScaled(body.getPosition().x,
						false),
				MapPhysics.toPixelsScaled(body.getPosition().y,
						true));
	}

	public int getGear() {
		return gear;
	}

	public int getForwardGear() {
		return forwardGear;
	}

	/**
	 * Right-axis speed as a truncated percentage of originX. For example, 7.5 of 10 gives 75.
	 */
	public int getSpeedPercent() {
		return (int) (MapPhysics.getRightAxis(body).length() / stats.originX * 100);
	}

	public double getSpeed() {
		// Value from the last drive() call; 0 before the first.
		return speed;
	}

	/**
	 * The top forward speed of this vehicle's preset, in the units of getSpeed().
	 */
	public double getMaxSpeed() {
		return stats.originX;
	}

	public VehicleBody2 getFrontRightWheel() {
		return frontRightWheel;
	}

	public VehicleBody2 getFrontLeftWheel() {
		return frontLeftWheel;
	}

	public VehicleBody2 getRearRightWheel() {
		return rearRightWheel;
	}

	public VehicleBody2 getRearLeftWheel() {
		return rearLeftWheel;
	}

	public boolean isTweening() {
		return tween != null;
	}

	boolean wasRecentlyTapped() {
		// True within 500 ms of recordTapTime.
		return System.currentTimeMillis() - lastTapTime < 500;
	}

	public boolean isSlipping() {
		return frontRightWheel.isSlipping() || frontLeftWheel.isSlipping()
				|| rearRightWheel.isSlipping()
				|| rearLeftWheel.isSlipping();
	}

	public boolean isGrounded() {
		// True when MapPhysics.getVerticalSpeed reports a value above 0.
		return MapPhysics.getVerticalSpeed(body) > 0;
	}

	/**
	 * Drives the hull towards another position by force over a fixed number of steps. drive()
	 * applies it while set through setTween.
	 */
	public static class PositionTween {

		private boolean finished;

		private Transition xTween;

		private Transition yTween;

		private Callback onFinished;

		public PositionTween(VehicleInstance vehicle, Position v1,
				Position v2) {
			super();
			// The pixel difference is scaled by 14/15 into a per-step offset, with Y first
			// multiplied by 1.1363636. For example, dx 30 gives 28.
			int width = v2.getRoundedX() - v1.getRoundedX();
			int height = (int) ((v2.getRoundedY() - v1.getRoundedY())
					* 1.1363636f);

			int tweenLength = 15;
			int speedMs = 14;

			double xOffset = width / (double) tweenLength
					* speedMs;
			double yOffset = height / (double) tweenLength
					* speedMs;

			// Each transition gets the offset as both of its first two arguments, a length of 15
			// and linear easing.
			xTween = new Transition(xOffset,
					xOffset, tweenLength, 0,
					Easing.LINEAR);
			yTween = new Transition(yOffset,
					yOffset, tweenLength, 0,
					Easing.LINEAR);
		}

		private boolean isFinished() {
			return xTween.isDone() && yTween.isDone();
		}

		private void step() {
			xTween.advance();
			yTween.advance();
			// The finished flag makes the callback run at most once.
			if (onFinished != null && !finished) {
				if (isFinished()) {
					finished = true;
					onFinished.perform();
				}
			}
		}

	}

	public void recordTapTime() {
		lastTapTime = System.currentTimeMillis();
	}

	public void moveTo(int x, int y) {
		synchronized (WorkerProxyRef.proxyClass) {
			// The hull is moved first, keeping its angle, because alignBody reads the hull's
			// anchor to place each wheel.
			int roundedX = Math.round(x
					- MapPhysics.toPixelsScaled(body.getPosition().x, false));
			int roundedY = Math.round(y
					- MapPhysics.toPixelsScaled(body.getPosition().y, true));

			body.setTransform(new Vec2(MapPhysics.toMeters(x, false),
					MapPhysics.toMeters(y, true)), body.getAngle());
			alignBody(frontRightWheel.body, roundedX, roundedY);
			alignBody(frontLeftWheel.body, roundedX, roundedY);
			alignBody(rearRightWheel.body, roundedX, roundedY);
			alignBody(rearLeftWheel.body, roundedX, roundedY);
		}
	}

	public void setForwardGearHigh() {
		forwardGear = 2;
	}

	public void setForwardGearLow() {
		forwardGear = 1;
	}

	public void setGear(int i) {
		this.gear = i;
	}

	public void setForwardGear(int i) {
		this.forwardGear = i;
	}

	public void resetGear() {
		gear = 0;
	}

	public void setTween(PositionTween t) {
		this.tween = t;
	}

	public void markResetTime() {
		// Starts the 1000 ms window during which drive() skips steering.
		resetTime = PrivabexEngineCoreLoader.getPlatform().currentTimeMillis();
	}

	public boolean isOnStraightRoad() {
		// True only when not grounded and the orientation is none of the four diagonals.
		return !isGrounded() && !vehicle.getOrientation().equals(Orientation.NORTHEAST) && !vehicle.getOrientation().equals(Orientation.NORTHWEST) && !vehicle.getOrientation().equals(Orientation.SOUTHEAST) && !vehicle.getOrientation().equals(Orientation.SOUTHWEST);
	}
}
