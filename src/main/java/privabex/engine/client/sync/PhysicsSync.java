package privabex.engine.client.sync;

/**
 * The one lock that guards the physics world's bodies: players and vehicles create, move and
 * remove their bodies while holding it.
 */
public final class PhysicsSync {
    public static final Object lock = new Object();

    private PhysicsSync() {
    }
}
