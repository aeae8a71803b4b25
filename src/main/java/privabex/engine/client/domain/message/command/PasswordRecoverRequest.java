package privabex.engine.client.domain.message.command;

import java.io.Serializable;

/**
 * Asks the server to mail a password reset to the account with the given e-mail address.
 */
public class PasswordRecoverRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;

	public PasswordRecoverRequest() {
	}

	public PasswordRecoverRequest(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

}
