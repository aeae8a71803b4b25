/*
 * Response carrying nothing beyond the fields inherited from Response.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class PaymentSaveResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;
}
