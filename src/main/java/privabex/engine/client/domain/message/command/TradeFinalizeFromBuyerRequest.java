/*
 * Asks to finalize the trade with the given id between a buyer and a seller profile. The fields
 * have no getters and travel as serialized state.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class TradeFinalizeFromBuyerRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private long buyerProfileId;
	private long sellerProfileId;
	private long tradeId;

	public TradeFinalizeFromBuyerRequest() {}

	public TradeFinalizeFromBuyerRequest(long buyerProfileId, long sellerProfileId, long tradeId) {
		this.buyerProfileId = buyerProfileId;
		this.sellerProfileId = sellerProfileId;
		this.tradeId = tradeId;
	}
}
