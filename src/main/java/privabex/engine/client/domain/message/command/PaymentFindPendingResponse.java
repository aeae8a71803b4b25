/*
 * Response holding a boxed payment id, which can be null rather than 0.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class PaymentFindPendingResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long paymentId;
}
