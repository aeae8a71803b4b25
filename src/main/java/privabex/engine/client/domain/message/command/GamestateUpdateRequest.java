/*
 * Request that sends the client's Profile together with owner and target mission result ids,
 * applied arrest strings and locally stored in-app purchase requests.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import privabex.engine.client.domain.entity.Profile;

public class GamestateUpdateRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private Profile profile;

	/**
	 * The two mission result sets have no getters; only profile, appliedArrests and localStateIAPs
	 * can be read through this class.
	 */
	private Set<Long> missionResultsOwner;
	private Set<Long> missionResultsTarget;

	private Set<String> appliedArrests;

	/**
	 * Holds whole UserSaveInAppPurchaseRequest objects, so those requests travel nested inside
	 * this one.
	 */
	private List<UserSaveInAppPurchaseRequest> localStateIAPs;

	public GamestateUpdateRequest() {
	}

	public GamestateUpdateRequest(Profile profile, Set<Long> missionResultsOwner,
			Set<Long> missionResultsTarget, Set<String> appliedArrests,
			List<UserSaveInAppPurchaseRequest> localStateIAPs) {
		this.profile = profile;
		this.missionResultsOwner = missionResultsOwner;
		this.missionResultsTarget = missionResultsTarget;
		this.appliedArrests = appliedArrests;
		this.localStateIAPs = localStateIAPs;
	}

	public Set<String> getAppliedArrests() {
		return appliedArrests;
	}

	public List<UserSaveInAppPurchaseRequest> getLocalStateIAPs() {
		return localStateIAPs;
	}

	public Profile getProfile() {
		return profile;
	}


}
