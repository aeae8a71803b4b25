/*
 * Supplier that builds a map instance from the metadata in a ConfigLoadTask's response and the
 * loader's player profile, both resolved when perform is called.
 */
package privabex.engine.client;

import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Supplier;

class ResponseMapInstanceSupplier implements Supplier<MapInstanceAbstract> {

    final ConfigLoadTask configLoadTask;

    ResponseMapInstanceSupplier(ConfigLoadTask configLoadTask) {
        this.configLoadTask = configLoadTask;
    }

    @Override
    public MapInstanceAbstract perform() {
        // Makes the same choice as MapInstanceSupplier: loadRecoveredMap while shouldShowTutorial
        // is true, otherwise loadMap. The response is read at call time, not at construction.
        return MapScreen.shouldShowTutorial()
                ? PrivabexEngineCoreLoader.getPlatform().getMapInstanceFactory().loadRecoveredMap(this.configLoadTask.response.getMetadata(), configLoadTask.loadCallback.outer.loader.playerProfile.profile)
                : PrivabexEngineCoreLoader.getPlatform().getMapInstanceFactory().loadMap(configLoadTask.response.getMetadata(), configLoadTask.loadCallback.outer.loader.playerProfile.profile);
    }
}
