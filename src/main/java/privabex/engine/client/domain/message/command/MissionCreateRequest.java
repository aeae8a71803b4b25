/*
 * Request to create a mission against a target profile, giving the mission type, chosen soldier
 * ids, the loaded map name and a Profile named unregisteredProfile.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.entity.Profile;

public class MissionCreateRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private Profile unregisteredProfile;

	private long targetProfileId;

	private MissionType type;

	private List<Long> soldierIds;

	private String currentlyLoadedMapName;

	public MissionCreateRequest() {
	}

	/**
	 * Stores each argument as given; no field has a getter, and the no-argument constructor leaves
	 * targetProfileId at 0 and the rest null.
	 */
	public MissionCreateRequest(Profile unregisteredProfile, long targetProfileId, MissionType type,
			List<Long> soldierIds, String currentlyLoadedMapName) {
		this.unregisteredProfile = unregisteredProfile;
		this.targetProfileId = targetProfileId;
		this.type = type;
		this.soldierIds = soldierIds;
		this.currentlyLoadedMapName = currentlyLoadedMapName;
	}

}
