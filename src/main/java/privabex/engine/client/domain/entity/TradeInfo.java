/*
 * Holds one trade's amount, item name, buyer and trade id; the fields are private and have no
 * setters or explicit constructor, so they stay at their defaults until filled from outside.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

import privabex.engine.client.domain.TargetInfo;

public class TradeInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int amount;
	private String buyableName;
	private TargetInfo buyer;
	private long tradeId;
	
	public int getAmount() {
		return amount;
	}

	public TargetInfo getBuyer() {
		return buyer;
	}
	
	public long getTradeId() {
		return tradeId;
	}
}
