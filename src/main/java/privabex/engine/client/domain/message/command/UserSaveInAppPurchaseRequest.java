/*
 * Records an in-app purchase of an exclusive item with its order id, store and extra details. The
 * store is a plain string, and the STORE_ constants give the values defined here.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.entity.IAPExclusiveType;

public class UserSaveInAppPurchaseRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String STORE_GOOGLEPLAY = "GOOGLEPLAY";
	public static final String STORE_AMAZON = "AMAZON";
	public static final String STORE_APPSTORE = "APPLEAPPSTORE";
	public static final String STORE_FACEBOOK = "FACEBOOK";

	private IAPExclusiveType iap;
	private String orderId;
	private String store;
	private String additionalDetails;

	public UserSaveInAppPurchaseRequest() {
	}

	public UserSaveInAppPurchaseRequest(IAPExclusiveType iap, String orderId, String store, String additionalDetails) {
		this.iap = iap;
		this.orderId = orderId;
		this.store = store;
		this.additionalDetails = additionalDetails;
	}

	public IAPExclusiveType getIap() {
		return iap;
	}

	@Override
	public String toString() {
		// Reads iap.getName(), so iap must be set before printing. The user id and name come from
		// getters inherited from Request, and additionalDetails is not printed.
		return "[Save IAP purchase, item = " + iap.getName() + ", user id = " + getUserId() + "/" + getUsername() +
				", store = " + store + ", order id = " + orderId + "]";
	}
}
