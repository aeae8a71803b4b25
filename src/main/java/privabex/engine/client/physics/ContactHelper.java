/*
 * Offers a static contact-handling entry point whose body performs no work.
 */
package privabex.engine.client.physics;

public final class ContactHelper {

    public static void handleContact(MapPhysics.CollisionListener collisionListener, org.jbox2d.dynamics.contacts.Contact contact,
                                     MapPhysics.ContactData contactData) {
    }

}
