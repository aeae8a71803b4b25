/*
 * Request with no fields beyond those inherited from Request.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class PlayersFindDealersRequest extends Request implements Serializable {
    private static final long serialVersionUID = 1L;
}
