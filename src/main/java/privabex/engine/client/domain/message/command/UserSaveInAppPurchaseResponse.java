/*
 * Reply to saving an in-app purchase, carrying the resulting IAPExclusive, which is only read
 * here.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.entity.IAPExclusive;

public class UserSaveInAppPurchaseResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private IAPExclusive iap;

	public IAPExclusive getIap() {
		return iap;
	}
}
