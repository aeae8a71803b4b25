/*
 * Request carrying a single primitive payment id, which defaults to 0.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class PaymentMarkSettledRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;

    private long paymentId;
}
