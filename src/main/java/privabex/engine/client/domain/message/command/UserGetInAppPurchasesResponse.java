/*
 * Returns the user's in-app exclusive items. The list is only read here and stays null if never
 * set.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.IAPExclusive;

public class UserGetInAppPurchasesResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<IAPExclusive> iapExclusives;

	public List<IAPExclusive> getIapExclusives() {
		return iapExclusives;
	}
}
