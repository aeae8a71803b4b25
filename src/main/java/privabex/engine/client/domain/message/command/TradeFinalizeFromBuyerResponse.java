/*
 * Reply to a buyer-side trade finalization, reporting only whether it timed out.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class TradeFinalizeFromBuyerResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean timedOut;

	public boolean getTimedOut() {
		return timedOut;
	}
}
