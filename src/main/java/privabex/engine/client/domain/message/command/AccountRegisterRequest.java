/*
 * Registration request holding a wished username, an email and a wished password; the no-argument
 * constructor leaves all three null, and the class offers no getters.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class AccountRegisterRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;
	private String usernameWish;
	private String email;
	private String passwordWish;

	public AccountRegisterRequest() {
	}

	public AccountRegisterRequest(String usernameWish, String email, String passwordWish) {
		this.usernameWish = usernameWish;
		this.email = email;
		this.passwordWish = passwordWish;
	}

}
