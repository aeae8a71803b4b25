/*
 * Callback given to the loader's enterGame by MapMetadataHandler. When performed, it hands the
 * loader a supplier for the map instance instead of a built map, then logs a debug message.
 */
package privabex.engine.client;

import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class MapLoadAction implements Callback {

    final MapMetadataHandler metadataHandler;
    final MapMetadata metadata;

    MapLoadAction(MapMetadataHandler handler, MapMetadata metadata) {
        this.metadataHandler = handler;
        this.metadata = metadata;
    }

    @Override
    public void perform() {
        // Only a MapInstanceSupplier is stored, so both the choice between a recovered and a
        // normal map and the map building wait until the supplier is performed. The supplier
        // reaches the metadata and the player profile through this action and its handler.
        metadataHandler.loader.setMapInstance(new MapInstanceSupplier(this));
        Log.debug(new String(new char[]{'P', (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(99L), 'e',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                (char) (int) Math.abs(119L), (char) (int) Math.abs(105.0F), 't', 'h', (char) (int) Math.abs(32L),
                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(97.0), (char) Math.abs(114), (char) (int) Math.abs(116.0F),
                (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F), (char) (int) Math.abs(105.0F), 't',
                (char) Math.abs(104), ' ', (char) (int) Math.abs(110.0F), 'e', 'w', (char) Math.abs(32), 'p', 'r', 'o',
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(108L),
                (char) (int) Math.abs(101.0)}));
    }
}
