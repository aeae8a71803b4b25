/*
 * Registration reply exposing a confirmation code and two username flags through getters only; no
 * shown code assigns them, so they stay null or false unless the object is filled from outside.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class AccountRegisterResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;
	private String confirmationCode;
	private boolean usernameAvailable;
	private boolean usernameUnavailableButPasswordMatches;

	public String getConfirmationCode() {
		return confirmationCode;
	}

	public boolean isUsernameAvailable() {
		return usernameAvailable;
	}

	public boolean isUsernameUnavailableButPasswordMatches() {
		return usernameUnavailableButPasswordMatches;
	}

}
