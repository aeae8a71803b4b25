/*
 * Response exposing three read-only collections: a map from Long keys to sets of Long values, a
 * TargetInfo list of targets, and a TargetInfo list of online dealers.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.domain.TargetInfo;

public class PlayersFindTargetsResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each getter returns the stored collection itself rather than a copy, and any of the three is
     * null if it was never filled.
     */
    private Map<Long, Set<Long>> hosts;
    private List<TargetInfo> targets;
    private List<TargetInfo> onlineDealers;

    public Map<Long, Set<Long>> getHosts() {
        return this.hosts;
    }

    public List<TargetInfo> getOnlineDealers() {
        return this.onlineDealers;
    }

    public List<TargetInfo> getTargets() {
        return this.targets;
    }

}
