/*
 * Builds a map instance for single-player, multiplayer or checkpoint-recovery loading by sending
 * all three public loaders through one private routine. That routine decides whether the map must
 * be regenerated. It then asks the subclass's createInstance for the concrete instance and calls
 * initialize with the same flag, so the decision reaches both construction and initialization.
 */
package privabex.engine.client.map;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.multiplayer.MultiplayerMission;

public abstract class MapInstanceFactory {
	private MapInstanceAbstract buildMapInstance(MapMetadata metadata, Profile profile, boolean restoreCheckpoint, MultiplayerMission multiplayerMission) {
		// Regenerate when recovering a checkpoint, when the profile has no map state, or when the
		// state looks untouched: id 0, no enemies and no properties. The null test comes first, so
		// the later getters never run on a null state. Example: id 0, no enemies and one property
		// gives false.
		boolean regenerate = restoreCheckpoint || (profile.getMapState() == null) || (profile.getMapState().getId() == 0L && profile.getMapState().getEnemies().isEmpty() && profile.getMapState().getProperties().isEmpty());

		// A map with a prebuilt model is always regenerated
		if (metadata.mapModel != null) {
			regenerate = true;
		}

		MapInstanceAbstract mapInstance = createInstance(metadata, null, profile, restoreCheckpoint, multiplayerMission, regenerate);
		mapInstance.initialize(regenerate);
		return mapInstance;
	}

	public abstract MapInstanceAbstract createInstance(MapMetadata metadata, Rectangle visibleRectangle, Profile profile, boolean restoreCheckpoint, MultiplayerMission multiplayerMission, boolean regenerate);

	public MapInstanceAbstract loadMap(MapMetadata metadata, Profile profile) {
		return buildMapInstance(metadata, profile, false, null);
	}
	
	public MapInstanceAbstract loadMultiplayerMap(MapMetadata metadata, Profile profile, MultiplayerMission multiplayerMission) {
		return buildMapInstance(metadata, profile, false, multiplayerMission);
	}
	
	public MapInstanceAbstract loadRecoveredMap(MapMetadata metadata, Profile profile) {
		return buildMapInstance(metadata, profile, true, null);
	}
}
