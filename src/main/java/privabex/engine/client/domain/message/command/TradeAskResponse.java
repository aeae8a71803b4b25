/*
 * Holds the seller's answer to a trade ask, with a trade id, the online dealers and a message.
 * Nothing in the class assigns these fields.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.TargetInfo;

public class TradeAskResponse extends Response implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * The four possible outcomes of a trade ask.
	 */
	public static enum SellerResponse implements Serializable {
		ACCEPTED, REJECTED, BUSY, TIMEOUT
	}

	private long tradeId;
	private SellerResponse response;
	private List<TargetInfo> onlineDealers;
	private String message;

	public List<TargetInfo> getOnlineDealers() {
		return onlineDealers;
	}

	public SellerResponse getResponse() {
		return response;
	}

	public long getTradeId() {
		return tradeId;
	}
}
