/*
 * Response adding one read-only flag, emailSent, which defaults to false.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class PasswordRecoverResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean emailSent;

    public boolean isEmailSent() {
        return this.emailSent;
    }

}
