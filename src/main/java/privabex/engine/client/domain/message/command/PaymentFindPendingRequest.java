/*
 * Request naming one purchasable item by its id and category, on top of the inherited Request
 * fields.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.BuyableRealCashPurchaseableCategory;

public class PaymentFindPendingRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both item fields start at their defaults, with id 0 and category null. This class itself
     * never assigns either field.
     */
    private long itemId;
    private BuyableRealCashPurchaseableCategory itemCategory;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints the inherited profile id, then itemCategory, then itemId, inside square brackets.
        // A null category prints as null. Unlike Request.toString, it shows no user name, IP or
        // Facebook id.
        return new String(new char[] { (char) Math.abs('['), (char) Math.abs('P'), (char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('f'), (char) Math.abs('i'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.getProfileId() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('m'), (char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('a'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('g'), (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('y'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.itemCategory + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('m'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.itemId + new String(new char[] { (char) Math.abs(']') });
    }
}
