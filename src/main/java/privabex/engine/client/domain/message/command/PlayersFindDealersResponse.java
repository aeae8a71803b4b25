/*
 * Response holding a list of TargetInfo entries. getOnlineDealers returns the stored list itself,
 * so changes made by a caller alter this response.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.TargetInfo;

public class PlayersFindDealersResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<TargetInfo> onlineDealers;

    public List<TargetInfo> getOnlineDealers() {
        return this.onlineDealers;
    }

}
