/*
 * Asks for the user's in-app purchases and carries no fields of its own.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class UserGetInAppPurchasesRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;
}
