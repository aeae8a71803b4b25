/*
 * IAPExclusive is a saved entity holding one IAPExclusiveType; as with EnemyGang, an id of zero or
 * below is registered with PendingRegistry for a temporary id.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class IAPExclusive extends Persistable implements Serializable {

    private static final long serialVersionUID = 1L;
    private IAPExclusiveType type;

    /**
     * Leaves type null and registers no temporary id.
     */
    public IAPExclusive() {
        super();
    }

    @SuppressWarnings("deprecation")
    public IAPExclusive(long id, IAPExclusiveType type) {
        super.id = id;
        if (id <= 0) {
            // Unsaved entries get a temporary id
            PendingRegistry.assignTemporaryId(this);
        }
        this.type = type;
    }

    public IAPExclusiveType getType() {
        return type;
    }
}
