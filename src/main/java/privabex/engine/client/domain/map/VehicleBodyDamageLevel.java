/*
 * Three body damage grades, declared from none to heavy, so ordinal and compareTo follow that
 * order.
 */
package privabex.engine.client.domain.map;

public enum VehicleBodyDamageLevel {
    NONE,
    LIGHT,
    HEAVY;
}
