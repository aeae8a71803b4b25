/*
 * Four constants distinguishing the kinds of floating bonus.
 */
package privabex.engine.client.domain;

public enum FloatingBonusType {

	CASH, RESPECT, PRODUCT, PRODUCT_KILO
}
