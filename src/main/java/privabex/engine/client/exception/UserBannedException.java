/*
 * An unchecked exception whose message is always GameConstants.USER_BANNED_MESSAGE, so callers
 * need not declare it.
 */
package privabex.engine.client.exception;

import privabex.engine.client.config.GameConstants;

public class UserBannedException extends RuntimeException {

    /**
     * Flag for determining java serialization
     */
    private static final long serialVersionUID = 1L;


    public UserBannedException() {
        super(GameConstants.USER_BANNED_MESSAGE);
    }


}
