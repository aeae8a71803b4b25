/*
 * Lazily builds a dynamic JBox2D box body centred on the owner's clip rectangle and copies its
 * simulated position back to the owner as offsets. getBody creates the body once; this class takes
 * the lock on WorkerProxyRef.proxyClass for that creation and for each later change it makes to
 * the body. Velocity getters report zero until the body exists. syncPosition makes the body's
 * active flag match filterActive, caps its speed, then turns the body centre back into the owner's
 * top-left pixel position. Subclasses may override getBody and filterActive.
 */
package privabex.engine.client.sprite;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;

import privabex.engine.client.MapScreen;
import privabex.engine.client.dispatch.WorkerProxyRef;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.util.Log;

/**
 * Physics body of a sprite, created on first use; the simulated position is copied back to the owner.
 */
public class PhysicsBody {

  /**
   * Volatile so the double-checked null test in getBody sees a body only after it has been fully
   * configured.
   */
  private volatile Body body;
  private Drawable.Sizable owner;

  public PhysicsBody(Drawable.Sizable owner) {
    this.owner = owner;
  }

  public Body getBody() {
    if (body == null) {
      synchronized (WorkerProxyRef.proxyClass) {
        if (body == null) {
          // define the body
          BodyDef bodyDef = new BodyDef();
          bodyDef.type = BodyType.DYNAMIC;
          // The body starts at the clip centre in map pixels: owner x 100, clip minX 0, width 10
          // gives 105, then converted to meters. The flag is false for x and true for y.
          bodyDef.position.set(MapPhysics.toMeters(owner.getX() + owner.getClip().getMinX2() + owner.getClip().getWidth() / 2, false),
              MapPhysics.toMeters(owner.getY() + owner.getClip().getMinY2() + owner.getClip().getHeight() / 2, true));
          bodyDef.angle = 0;
          // create the body
          Body newBody = MapScreen.getInstance().getGameState().world.createBody(bodyDef);
          // High damping makes free motion die out quickly once impulses stop.
          newBody.setLinearDamping(10);
          newBody.setAngularDamping(10);
          // Lets code that holds only the Body reach the owning sprite.
          newBody.setUserData(owner);
          // define the shape
          PolygonShape shape = new PolygonShape();
          // setAsBox takes half extents, hence the halving; both sizes are converted with the x
          // flag.
          shape.setAsBox(MapPhysics.toMeters(owner.getClip().getWidth(), false) / 2, MapPhysics.toMeters(owner.getClip().getHeight(), false) / 2);
          // define the fixture
          newBody.createFixture(shape, 0.01f).setFriction(2f);
          // Published only after the fixture exists, so no caller can see a half-built body.
          body = newBody;
        }
      }
    }
    return body;
  }

  public float getSpeed() {
    // Magnitude of the pixel velocity: vx 3 and vy 4 give 5.
    return (float) Math.sqrt(Math.pow(getVelocityX(), 2) + Math.pow(getVelocityY(), 2));
  }

  public float getVelocityX() {
    // Tests the field, not getBody, so asking for velocity never creates a body.
    return body == null ? 0.0F : MapPhysics.toPixelsScaled(getBody().getLinearVelocity().x, false) / 60.0F;
  }

  public float getVelocityY() {
    return body == null ? 0.0F : MapPhysics.toPixelsScaled(getBody().getLinearVelocity().y, true) / 60.0F;
  }

  /**
   * The base rule passes the flag through unchanged; subclasses override it to force a value.
   */
  boolean filterActive(boolean allowNonCollidable) {
    return allowNonCollidable;
  }

  /**
   * @return {@code true} if the simulation moved the owner.
   */
  public boolean syncPosition(boolean allowNonCollidable) {

    // The null check short-circuits, so a missing body counts as disabled without being created;
    // activating at the next step does create it.
    boolean bodyEnabled = body != null && getBody().isActive();
    boolean active = filterActive(allowNonCollidable);

    // Enable or disable the body to match the filter
    if (!bodyEnabled && active) {
      synchronized (WorkerProxyRef.proxyClass) {
        getBody().setActive(true);
      }
    } else if (bodyEnabled && !active) {
      synchronized (WorkerProxyRef.proxyClass) {
        getBody().setActive(false);
      }
    }

    // Set the position of the sprite to the location of the physics body
    int x = owner.getX();
    int y = owner.getY();
    boolean movedDueToCollision = false;
    if (active) {

      // Clamp the speed of fast moving bodies
      float speed = getBody().getLinearVelocity().length();
      if (speed > 20) {
        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(108),
            (char) Math.abs(111), (char) Math.abs(119), (char) (int) Math.abs(105.0), 'n',
            (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0),
            (char) (int) Math.abs(111.0), 'w', 'n', ' ', (char) (int) Math.abs(102.0F), 'a', 's', 't',
            (char) (int) Math.abs(45.0F), (char) Math.abs(109), 'o', (char) (int) Math.abs(118L),
            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
            (char) (int) Math.abs(32.0), 'b', 'o', (char) (int) Math.abs(120L), '2', 'D',
            (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0), (char) Math.abs(111),
            (char) (int) Math.abs(100L), (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0),
            (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(32.0), (char) Math.abs(91)})
            + this + new String(new char[]{(char) (int) Math.abs(93L)}));
        // Scales the velocity back to length 20: speed 40 gives factor 0.5, which halves each
        // component.
        float factor = 20 / speed;
        synchronized (WorkerProxyRef.proxyClass) {
          getBody().setLinearVelocity(getBody().getLinearVelocity().mul(factor));
        }
      }

      // Get the map xy based on the physics body
      float simulationX = MapPhysics.toPixelsScaled(body.getPosition().x, false);
      float simulationY = MapPhysics.toPixelsScaled(body.getPosition().y, true);
      // Inverts the creation formula: a body centre at 105 px with clip minX 0 and width 10 gives
      // x 100.
      x = Math.round(simulationX - (owner.getClip().getMinX2() + owner.getClip().getWidth() / 2));
      y = Math.round(simulationY - (owner.getClip().getMinY2() + owner.getClip().getHeight() / 2));
      // A move is reported only when the rounded position differs from the owner's current one.
      movedDueToCollision = !(x == owner.getX() && y == owner.getY());
    }
    // When inactive, x and y still hold the owner's own position, so the offsets are rewritten
    // unchanged.
    owner.setOffsetX(x);
    owner.setOffsetY(y);
    return movedDueToCollision;
  }
}
