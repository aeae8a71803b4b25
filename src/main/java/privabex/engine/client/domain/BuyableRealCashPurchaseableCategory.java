/*
 * Enum of seven purchasable item categories, serializable by constant name.
 */
package privabex.engine.client.domain;

import java.io.Serializable;

public enum BuyableRealCashPurchaseableCategory implements Serializable {

	CAR, HOUSE, WEAPON, AMMO, DRUGS, DRUGSKILO, IAPEXCLUSIVE, 
}
