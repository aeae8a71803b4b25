/*
 * Wraps a dynamic JBox2D box body for a vehicle and applies its per-step friction and drive
 * forces. notifyContact receives contact user data. Drag zones are pushed onto or removed from a
 * deque, and its most recent entry shapes applyFriction. Cached bodies are rate-limited, counted
 * and recorded as the last contact, or removed from the game state once they are used up or
 * expired. applyFriction damps sideways motion with a capped impulse and adds forward drag, while
 * applyDrive pushes along the body's forward axis toward a speed derived from the controls and
 * gear. Both read stats, gear and vehicle from the owning VehicleBody.
 */
package privabex.engine.client.physics;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.VehicleControl;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Navigable;

public class VehicleBody2 implements MapPhysics.ContactNotifier {

    public Body body;

    /**
     * Drag zones that are currently touched. push puts the newest at the head, so peek in
     * applyFriction returns the zone entered most recently.
     */
    public Deque<MapPhysics.DragData> contacts;

    /**
     * lastContact, lastContactTime and contactPosition change only when a CachedBody contact is
     * accepted.
     */
    MapPhysics.CachedBody lastContact;

    long lastContactTime;

    Position contactPosition;

    private boolean slipping;
    private VehicleBody vehicle;

    VehicleBody2(World world, VehicleBody vehicle, float x, float y) {
        this.vehicle = vehicle;
        contacts = new ArrayDeque<>();

        BodyDef bd = new BodyDef();
        bd.type = BodyType.DYNAMIC;
        bd.position.set(x, y);
        body = world.createBody(bd);

        PolygonShape box = new PolygonShape();

        // setAsBox takes half extents, so the box is 0.3 by 0.9 world units.
        box.setAsBox(0.15f, 0.45f);

        // A density of 0.217 sets the body's mass from the box area, and the fixture's user data
        // is this notifier.
        body.createFixture(box, 0.217f).setUserData(this);

    }

    @Override
    public void notifyContact(Object data, boolean ended) {
        if (data instanceof MapPhysics.DragData) {
            if (ended) {
                // remove takes out the entry for the zone being left, wherever it sits in the
                // deque. slipping follows RectangleDrag entries only.
                contacts.remove(data);
                if (data instanceof MapPhysics.RectangleDrag) {
                    slipping = false;
                    for (MapPhysics.DragData remaining : contacts) {
                        if (remaining instanceof MapPhysics.RectangleDrag) {
                            slipping = true;
                        }
                    }
                }
            } else {
                // Entering the same zone twice without an end adds two entries, and
                // Deque.remove(Object) drops only the first occurrence.
                contacts.push((MapPhysics.DragData) data);
                if (data instanceof MapPhysics.RectangleDrag) {
                    slipping = true;
                }
            }

        } else if (data instanceof MapPhysics.CachedBody) {
            MapPhysics.CachedBody cachedBody = (MapPhysics.CachedBody) data;

            // This uses the engine clock, while applyFriction and applyDrive use
            // System.currentTimeMillis.
            long time = MapScreen.getGameEngine().currentTimeMillis();

            // Accepted when over 1000 time units have passed since the last contact, contactCount
            // is below velocityIterations, and the body is younger than cacheTimeout.
            if (time - cachedBody.lastContactTime > 1000
                    && cachedBody.contactCount < MapPhysics.velocityIterations
                    && time - cachedBody.createdAt < MapPhysics.cacheTimeout) {

                lastContact = cachedBody;
                // Both contact times, contactCount and position are updated together under this
                // object's lock.
                synchronized (this) {
                    lastContactTime = time;
                    cachedBody.lastContactTime = time;
                    ++cachedBody.contactCount;
                    contactPosition = new Position(cachedBody.rectangle.getMinX2() + cachedBody.rectangle.getWidth() / 2,
                            cachedBody.rectangle.getMinY2() + cachedBody.rectangle.getHeight() / 2);
                }

                // Once contactCount reaches velocityIterations after this contact, the body falls
                // through to removal.
                if (cachedBody.contactCount < MapPhysics.velocityIterations) {
                    return;
                }
            } else if (time - cachedBody.createdAt <= MapPhysics.cacheTimeout) {
                return;
            }

            // too many contacts or expired: drop the cached body
            MapScreen.getInstance().getGameState().removeRectangle(cachedBody.rectangle);
        }
    }

    /**
     * multiplier starts at 1. Inside a RectangleDrag zone with a non-AI driver it becomes drag
     * times a factor from health and heading. A Navigable driver with a route overrides it to
     * 0.25, and the final value scales both the impulse and the forward force.
     */
    void applyFriction(VehicleControl control) {

        float multiplier = 1.0f;

        MapPhysics.DragData drag = contacts.peek();
        if (drag instanceof MapPhysics.RectangleDrag && !(vehicle.vehicle.getDriver() instanceof AI)) {
            Rectangle rect = ((MapPhysics.RectangleDrag) drag).rectangle;

            // A percent of 50 gives 0.5.
            float radius = (float) vehicle.vehicle.getHealthPercent() / 100;

            float deg = vehicle.vehicle.getHeadingDegrees();
            double edge = GeometryUtil.angleDegrees(rect.getMinX2(),
                    rect.getMinY2(), rect.getMaxX2(), rect.getMaxY2());

            double edge2 = GeometryUtil.normalizeDegrees(180 + edge);
            // accuracy is the smaller difference between the heading and the rectangle diagonal in
            // either direction, then its distance from 90. Heading across the diagonal gives 0, so
            // dragScale equals radius: with health 50 that is 0.5. Heading along the diagonal
            // gives 90, so dragScale is 0.
            double accuracy = Math.min(Math.abs(deg - edge), Math.abs(deg - edge2));
            accuracy = Math.abs(accuracy - 90);
            double dragScale = radius * (1 - accuracy / 90);

            multiplier = (float) (drag.getDrag() * dragScale);
        }

        if (vehicle.vehicle.getDriver() instanceof Navigable) {
            if (((Navigable) vehicle.vehicle.getDriver()).hasRoute())
                multiplier = 0.25f;
        }

        float oldWeirdScale = multiplier;

        Vec2 currentForwardNormal = MapPhysics.getUpAxis(body);
        Vec2 currentRightNormal = MapPhysics.getRightAxis(body);
        // Vec2.mul returns a new vector, so this yields the right axis scaled by the negative mass
        // as a sideways impulse.
        currentRightNormal = currentRightNormal.mul(-body.getMass());




        // speed is the ratio of the current speed to stats.originX. A null control forces it to 1,
        // so attack is halved unless the gear is 1.
        float speed = (float) (vehicle.getSpeed() / vehicle.stats.originX);

        if (control == null) {
            speed = 1.0f;
        }
        float attack = vehicle.stats.attack;
        // Gear 1 doubles attack. Otherwise attack falls linearly with the speed ratio: full at 0,
        // half at 1 and zero at 2.
        if (vehicle.gear == 1) {
            attack = attack * 2.0f;
        } else {
            attack = attack * (1.0f - speed / 2.0f);
        }


        Vec2 impulse;
        // When length() exceeds attack, the vector is scaled by attack divided by length().
        if (currentRightNormal.length() > attack) {
            impulse = currentRightNormal.mul(attack / currentRightNormal.length());
        } else {
            impulse = currentRightNormal;
        }


        impulse = impulse.mul(oldWeirdScale);

        this.body.applyLinearImpulse(impulse, body.getWorldCenter());


        // Vec2.normalize makes the vector unit length in place and returns its former length,
        // which becomes the forward speed.
        float currentForwardSpeed = currentForwardNormal.normalize();
        float dragForce = -vehicle.stats.release * currentForwardSpeed;

        // boost if not steering and not accelerating for some time
        if (vehicle.gear == 0 || (control != null && control.up == 0 && control.left == 0 && control.right == 0 &&
                System.currentTimeMillis() - control.upReleased > 500)) {
            dragForce = dragForce * 5;
        }

        this.body.applyForce(currentForwardNormal.mul(dragForce)
                .mul(oldWeirdScale), body.getWorldCenter());



    }

    public MapPhysics.CachedBody getContact() {
        return lastContact;
    }

    public Position getPosition() {
        return contactPosition;
    }

    public long getLastContactTime() {
        return lastContactTime;
    }

    /**
     * This is a percent of stats.originX: a length of 6 with an originX of 12 gives 50.
     */
    public int getSpeedPercent() {
        return (int) (MapPhysics.getRightAxis(body).length() / vehicle.stats.originX * 100);
    }

    boolean isSlipping() {
        return slipping;
    }

    void applyDrive(VehicleControl control) {
        // No force is applied without a control or once health is 0 or below; the same holds later
        // when neither up nor down is pressed.
        if (control == null || vehicle.vehicle.getHealth() <= 0) {
            return;
        }

        float desiredSpeed = 0;

        Vec2 worldAxis = this.body.getWorldVector(new Vec2(0.0f, 1.0f));
        float angularVelocity = 0.0f;

        Vec2 currentNormal = MapPhysics.getUpAxis(body);

        float currentSpeed = Vec2.dot(currentNormal, worldAxis);

        // Up is ignored while wasRecentlyTapped holds. Gear 2 targets the full originX, and other
        // gears scale it by damping. Throttle below 0.5 scales the target in proportion, while 0.5
        // and above uses the full target.
        if (control.up > 0 && !vehicle.wasRecentlyTapped()) {
            if (vehicle.gear == 2) {
                desiredSpeed = vehicle.stats.originX;
            } else {
                desiredSpeed = vehicle.stats.originX * vehicle.stats.damping;
            }
            if (control.up < 0.5) {
                desiredSpeed = desiredSpeed * control.up;
            }
        } else if (control.down > 0) {
            // While moving forward, both braking branches give a desired speed of zero, so the
            // force below pushes backward.
            if (currentSpeed > 0) {
                int fuel = vehicle.vehicle.getHealthPercent();
                if (fuel < 50 || control.down > 0.85f) {
                    desiredSpeed = (fuel < 1 ? 0 : control.down) * 0.0f;
                } else {
                    desiredSpeed = 0;
                }
            } else {
                // From rest or in reverse the target is originY, scaled by down only when down is
                // below 0.2.
                desiredSpeed = vehicle.stats.originY;
                if (control.down < 0.2) {
                    desiredSpeed = desiredSpeed * control.down;
                }
            }
        } else {
            return;
        }


        float inc = 1.0f;
        if (control.left == 0 && control.right == 0) {
            // A boost applies with no steering, up held for over 1000 ms, below 75% of the target
            // and under 60 percent speed. inc is 5 at rest, 2.5 at half of maxSpeed and 0.5 at
            // nine tenths.
            if (control.upPressed > 0) {
                long diff = System.currentTimeMillis() - control.upPressed;
                float maxSpeed = desiredSpeed * 0.75f;
                if (diff > 1000 && currentSpeed < maxSpeed
                        && vehicle.getSpeedPercent() < 60 && !vehicle.wasRecentlyTapped()) {
                    inc = 5 - (currentSpeed / maxSpeed) * 5;
                }
            }
        }


        // Below the target the body is pushed forward with radius times inc; above it, backward
        // with radius; at exactly the target no force is applied.
        if (desiredSpeed > currentSpeed) {
            angularVelocity = vehicle.stats.radius * inc;
        } else if (desiredSpeed < currentSpeed) {
            angularVelocity = -vehicle.stats.radius;
        } else {
            return;
        }

        body.applyForce(worldAxis.mul(angularVelocity), body.getWorldCenter());
    }
}
