/*
 * Periodic status request carrying a correlation id, product counts, total respect, the online
 * dealer flag, a discussion last-read timestamp and assisted strength.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

public class HeartbeatRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private long correlationId;
	private int productCarried;
	private int productHeldByDealers;
	private int respectTotal;
	private boolean onlineDealer;
	private long facebookDiscussionLastReadTimestamp;
	private int assistedStrength;

	/**
	 * These three fields are outside the constructor, so they keep null, false and 0 unless their
	 * setters are called before the request is used.
	 */
	private List<String> logBuffer;
	private boolean returnImmediately;
	private long unregisteredProfileId;

	public HeartbeatRequest() {
	}

	/**
	 * The communitiesLastReadTimestamp parameter lands in the discussion last-read timestamp field
	 * despite the different name.
	 */
	public HeartbeatRequest(long correlationId, int productCarried, int productHeldByDealers, int respectTotal, 
			boolean onlineDealer, long communitiesLastReadTimestamp, int assistedStrength) {
		this.correlationId = correlationId;
		this.productCarried = productCarried;
		this.productHeldByDealers = productHeldByDealers;
		this.respectTotal = respectTotal;
		this.onlineDealer = onlineDealer;
		this.facebookDiscussionLastReadTimestamp = communitiesLastReadTimestamp;
		this.assistedStrength = assistedStrength;
	}

	public List<String> getLogBuffer() {
		return logBuffer;
	}

	public void setLogBuffer(List<String> logBuffer) {
		this.logBuffer = logBuffer;
	}

	public void setReturnImmediately(boolean returnImmediately) {
		this.returnImmediately = returnImmediately;
	}

	public void setUnregisteredProfileId(long unregisteredProfileId) {
		this.unregisteredProfileId = unregisteredProfileId;
	}

}
