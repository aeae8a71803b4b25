/*
 * Carries a buyer's request to trade a given amount of a named item from a seller profile. The
 * fields have no getters and travel as serialized state.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class TradeAskRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private long buyerProfileId;
	private String nonRegisteredBuyerProfileName;
	private long sellerProfileId;
	private String buyableName;
	private int amount;

	public TradeAskRequest() {}

	public TradeAskRequest(long buyerProfileId, long sellerProfileId, String buyableName, int amount) {
		this(buyerProfileId, null, sellerProfileId, buyableName, amount);
	}

	/**
	 * Private so that each public caller picks one buyer identity: the id constructor passes a
	 * null name, and the name constructor passes buyer id 0.
	 */
	private TradeAskRequest(long buyerProfileId, String nonRegisteredBuyerProfileName, long sellerProfileId,
			String buyableName, int amount) {
		this.buyerProfileId = buyerProfileId;
		this.nonRegisteredBuyerProfileName = nonRegisteredBuyerProfileName;
		this.sellerProfileId = sellerProfileId;
		this.buyableName = buyableName;
		this.amount = amount;
	}

	public TradeAskRequest(String nonRegisteredBuyerProfileName, long sellerProfileId, String buyableName, int amount) {
		this(0, nonRegisteredBuyerProfileName, sellerProfileId, buyableName, amount);
	}

	@Override
	public String toString() {
		// Leaves out the unregistered buyer's name, so a request from such a buyer prints as Buyer
		// = 0.
		return "Buyer = " + buyerProfileId + ", seller = " + sellerProfileId + ", item = " + buyableName + ", amount = "
				+ amount;
	}
}
