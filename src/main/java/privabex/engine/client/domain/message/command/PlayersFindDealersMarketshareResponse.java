/*
 * Response holding one OnlineDealerRankings value. getRankings returns the stored object itself,
 * and it is null unless set.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.OnlineDealerRankings;

public class PlayersFindDealersMarketshareResponse extends Response implements Serializable {
    private static final long serialVersionUID = 1L;

    private OnlineDealerRankings rankings;

    public OnlineDealerRankings getRankings() {
        return this.rankings;
    }

}
