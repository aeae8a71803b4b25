/*
 * Response with two boolean flags that both default to false; only buyerReceivedResponse has a
 * getter.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class TradeAnswerResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean buyerReceivedResponse;
    private boolean outOfCommissionBecauseOfRejection;

    public boolean isBuyerReceivedResponse() {
        return this.buyerReceivedResponse;
    }

}
