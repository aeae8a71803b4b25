/*
 * Server reply to a mission update, exposing the mission results object and the alreadySaved flag
 * through getters only.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.entity.MissionInfoResults;

public class MissionUpdateResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private MissionInfoResults results;
    private boolean alreadySaved;

    /**
     * This is the only constructor, and its deprecation makes direct use warn at compile time. It
     * leaves results null and alreadySaved false.
     */
    @Deprecated
    public MissionUpdateResponse() {
        super();
    }

    public MissionInfoResults getResults() {
        return this.results;
    }

    public boolean isAlreadySaved() {
        return this.alreadySaved;
    }

}
