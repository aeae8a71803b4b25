/*
 * Supplier that builds the map instance for MapLoadAction's metadata and the loader's player
 * profile when it is performed, not when it is created.
 */
package privabex.engine.client;

import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Supplier;

class MapInstanceSupplier implements Supplier<MapInstanceAbstract> {

    final MapLoadAction mapLoadAction;

    MapInstanceSupplier(MapLoadAction action) {
        this.mapLoadAction = action;
    }

    @Override
    public MapInstanceAbstract perform() {
        // shouldShowTutorial is checked at each perform call: true picks loadRecoveredMap, false
        // picks loadMap, both with the same metadata and profile.
        return MapScreen.shouldShowTutorial()
                ? PrivabexEngineCoreLoader.getPlatform().getMapInstanceFactory().loadRecoveredMap(mapLoadAction.metadata, mapLoadAction.metadataHandler.loader.playerProfile.profile)
                : PrivabexEngineCoreLoader.getPlatform().getMapInstanceFactory().loadMap(mapLoadAction.metadata, mapLoadAction.metadataHandler.loader.playerProfile.profile);
    }
}
