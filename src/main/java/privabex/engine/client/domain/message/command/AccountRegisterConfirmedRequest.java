/*
 * Carries the username, password and e-mail wished for in a registration to the server; the three
 * fields are set only through the three-argument constructor.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

/**
 * Confirms a registration; answered by AccountRegisterConfirmedResponse with the new user id.
 */
public class AccountRegisterConfirmedRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;
	private String usernameWish;
	private String passwordWish;
	private String email;

	/**
	 * Leaves all three fields null.
	 */
	public AccountRegisterConfirmedRequest() {
	}

	public AccountRegisterConfirmedRequest(String usernameWish, String passwordWish, String email) {
		this.usernameWish = usernameWish;
		this.passwordWish = passwordWish;
		this.email = email;
	}

}
