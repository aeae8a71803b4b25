package privabex.engine.client.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.junit.AfterClass;
import org.junit.Test;

import privabex.engine.client.PlayWorld;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.HumanPlayer;

/**
 * J30/J31 (drive a vehicle, step out): the physics world the screen builds on entering a map
 * (new MapPhysics, load(map), the player's body), with a car hull as VehicleBody makes it
 * (category 4, nose along its local y axis) driven forward under throttle.
 */
public class DriveJobsTest {

    @AfterClass
    public static void leave() throws Exception {
        PlayWorld.leave();
    }

    @Test
    public void aDrivenCarStopsAtTheMapsBlockedAreasAndEdgesAndPushesThePlayer() throws Exception {
        // blocked x 400..500, y 600..700 on a 1000 x 1000 map
        MapInstanceAbstract map = PlayWorld.map(1000, 200, new MapArea(400, 600, 100, 100, 0));
        MapPhysics physics = new MapPhysics();
        physics.load(map);
        HumanPlayer player = map.getHumanPlayer();
        Body playerBody = player.createPhysicsBody(physics);
        assertTrue(playerBody == player.createPhysicsBody(physics));
        float playerStartY = playerBody.getPosition().y;

        Body blocked = car(physics, 450, 300);
        Body free = car(physics, 800, 300);
        Body intoPlayer = car(physics, Math.round(MapPhysics.toPixels(playerBody.getPosition().x)), 50);
        for (int i = 0; i < 300; i++) {
            for (Body car : new Body[] {blocked, free, intoPlayer}) {
                car.setLinearVelocity(car.getWorldVector(new Vec2(0, 1)).mul(6));
            }
            physics.step();
        }
        // the nose (45 px plus its 0.45 m point ahead of the centre) rests at the area's top edge, y 600
        float nose = 45 + MapPhysics.toPixelsScaled(0.45f, true);
        float blockedY = MapPhysics.toPixelsScaled(blocked.getPosition().y, true);
        assertEquals(600 - nose, blockedY, 4);
        assertEquals(450, MapPhysics.toPixels(blocked.getPosition().x), 4);
        // beside the area the car drives on to the map's lower edge (a wall 10 px thick around y 1000)
        float freeY = MapPhysics.toPixelsScaled(free.getPosition().y, true);
        assertEquals(1000 - 10 - nose, freeY, 4);
        // a car driving into the player shoves the player's body ahead of it
        assertTrue(playerBody.getPosition().y > playerStartY + MapPhysics.toMeters(100, true));
    }

    /** A car hull as VehicleBody builds it: 40 x 90 px, nose and tail points 0.45 m out. */
    private static Body car(MapPhysics physics, int x, int y) {
        BodyDef def = new BodyDef();
        def.type = BodyType.DYNAMIC;
        def.position.set(MapPhysics.toMeters(x, false), MapPhysics.toMeters(y, true));
        Body body = physics.world.createBody(def);
        float width = MapPhysics.toMeters(40, false);
        float height = MapPhysics.toMeters(90, true);
        Vec2[] hull = {new Vec2(0, -0.45f), new Vec2(width / 2, 0.3f), new Vec2(width / 2, height - 0.3f),
                new Vec2(0, height + 0.45f), new Vec2(-width / 2, height - 0.3f), new Vec2(-width / 2, 0.3f)};
        for (Vec2 v : hull) {
            v.y -= height / 2;
        }
        PolygonShape shape = new PolygonShape();
        shape.set(hull, hull.length);
        Fixture fixture = body.createFixture(shape, 0.1f);
        fixture.setFriction(1);
        fixture.getFilterData().categoryBits = 4;
        return body;
    }
}
