/*
 * House is a saved entity holding a single HouseType, read through getType.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class House extends Persistable implements Serializable {

    private static final long serialVersionUID = 1L;

    private HouseType type;

    public HouseType getType() {
        return type;
    }
}
