/*
 * Login request with a username and password; the fields have no getters and stay null after the
 * no-argument constructor.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class LoginRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginUsername;
	private String loginPassword;

	public LoginRequest() {
	}

	public LoginRequest(String loginUsername, String loginPassword) {
		this.loginUsername = loginUsername;
		this.loginPassword = loginPassword;
	}

}
