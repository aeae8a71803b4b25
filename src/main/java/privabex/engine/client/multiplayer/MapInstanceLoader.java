/*
 * Supplier that builds a map instance on demand: it reads the map metadata of the mission held by
 * the outer start callback's exit task and asks the game engine's map instance factory to load it
 * with the core loader's current profile.
 */
package privabex.engine.client.multiplayer;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.Supplier;

class MapInstanceLoader implements Supplier<MapInstanceAbstract> {

	MapInstanceLoader(MissionInfoStartCallback outer) {
		this.outer = outer;
	}

	final MissionInfoStartCallback outer;

	@Override
	public MapInstanceAbstract perform() {
		// The mission is read when perform runs, not when the supplier is built.
		MapMetadata metadata = outer.exitTask.mission.getMapMetadata();
		return MapScreen.getGameEngine().getMapInstanceFactory().loadMap(metadata,
				PrivabexEngineCoreLoader.getInstance().getProfile());
	}
}
