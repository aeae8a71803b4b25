/*
 * Request carrying a seller's answer to one trade: the trade id, a TradeAskResponse.SellerResponse
 * value and a free-text message, on top of the inherited Request fields.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class TradeAnswerRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private long tradeId;
    private TradeAskResponse.SellerResponse response;
    private String message;

    /**
     * Leaves tradeId at 0 and both response and message null.
     */
    public TradeAnswerRequest() {
        super();
    }

    /**
     * Stores all three values as given, with no null check on response or message.
     */
    public TradeAnswerRequest(final long tradeId, final TradeAskResponse.SellerResponse response, final String message) {
        super();
        this.tradeId = tradeId;
        this.response = response;
        this.message = message;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the inherited profile id, then tradeId, then response. The message is not
        // included, and a null response prints as null.
        return new String(new char[] { (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('I'), (char) Math.abs('D'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.getProfileId() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('I'), (char) Math.abs('D'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.tradeId + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('r'), (char) Math.abs('e'), (char) Math.abs('s'), (char) Math.abs('p'), (char) Math.abs('o'), (char) Math.abs('n'), (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.response + new String(new char[] {});
    }
}
