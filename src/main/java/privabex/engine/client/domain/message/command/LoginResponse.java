/*
 * Login reply with a success flag and a user id, which read false and 0 unless filled from
 * outside.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class LoginResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private long userId;

	public long getUserId() {
		return userId;
	}

	public boolean isSuccess() {
		return success;
	}
}
