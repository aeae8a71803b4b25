/*
 * Reply carrying a user id; nothing in the class assigns it, so it reads 0 unless filled from
 * outside.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class AccountRegisterConfirmedResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;

	public long getUserId() {
		return userId;
	}

}
