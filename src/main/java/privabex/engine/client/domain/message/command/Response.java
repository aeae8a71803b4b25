/*
 * Shared base for the response classes, carrying the latest client revision, a locked profile id
 * and its shift count, all readable through getters only.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private long latestClientRevision;
    private String latestInternalVersion;
    /**
     * This count pairs with lockedProfileId, so readers should take the two together.
     */
    private int lockedProfileIdShiftCount;
    private String lockedProfileId;

    public long getLatestClientRevision() {
        return this.latestClientRevision;
    }

    public String getLockedProfileId() {
        return this.lockedProfileId;
    }

    public int getLockedProfileIdShiftCount() {
        return this.lockedProfileIdShiftCount;
    }

}
