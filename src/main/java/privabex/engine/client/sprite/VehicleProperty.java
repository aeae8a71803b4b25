/*
 * Property instance that also keeps a map of vehicle instances keyed by integer, returned as the
 * live map so callers fill and change it directly.
 */
package privabex.engine.client.sprite;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.PropertyMetadata;
import privabex.engine.client.player.vehicle.VehicleInstance;

public class VehicleProperty extends PropertyInstance {

    private Map<Integer, VehicleInstance> vehicles
            = new HashMap<Integer, VehicleInstance>();

    public VehicleProperty(Property property,
                           PropertyMetadata metadataById,
                           MapArea.Plot... plots
    ) {
        super(property, metadataById, plots);
    }

    public Map<Integer, VehicleInstance> getVehicles() {
        return vehicles;
    }
}
