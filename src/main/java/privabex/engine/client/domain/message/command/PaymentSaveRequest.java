/*
 * Request describing one payment record: its id, the product bought and its Facebook payment
 * status, alongside the identity fields inherited from Request. toString combines these own fields
 * with several inherited getters to produce a single log line.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.entity.FacebookPaymentStatus;

public class PaymentSaveRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private long paymentId;
    /**
     * This must be non-null before toString is called. toString calls getCategory and getId on it
     * and would throw a NullPointerException otherwise.
     */
    private RealCashProduct item;
    /**
     * This field does not appear in toString output.
     */
    private FacebookPaymentStatus status;

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints paymentId, then the inherited userId and profileId, then the item's category and
        // id, then the inherited Facebook user id. The parts are comma separated with no
        // surrounding brackets, and status is left out.
        return new String(new char[] { (char) Math.abs('p'), (char) Math.abs('a'), (char) Math.abs('y'), (char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs('=') }) + this.paymentId + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('u'), (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.getUserId() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('p'), (char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('f'), (char) Math.abs('i'), (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.getProfileId() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('m'), (char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('a'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('g'), (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('y'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.item.getCategory() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('m'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.item.getId() + new String(new char[] { (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('f'), (char) Math.abs('a'), (char) Math.abs('c'), (char) Math.abs('e'), (char) Math.abs('b'), (char) Math.abs('o'), (char) Math.abs('o'), (char) Math.abs('k'), (char) Math.abs(' '), (char) Math.abs('u'), (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ') }) + this.getFacebookUserId();
    }

}
