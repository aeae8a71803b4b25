package privabex.engine.client.sync;

import privabex.engine.client.dispatch.WorkerProxyRef;

/**
 * The one lock that guards the physics world's bodies: players and vehicles create, move and
 * remove their bodies while holding it. It is the object MapPhysics itself locks.
 */
public final class PhysicsSync {
    public static final Object lock = WorkerProxyRef.proxyClass;

    private PhysicsSync() {
    }
}
