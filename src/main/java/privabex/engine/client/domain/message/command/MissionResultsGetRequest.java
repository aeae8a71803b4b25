/*
 * Request for mission results by a list of Long ids, stored as given with no getter.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

public class MissionResultsGetRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> missionIds;

	public MissionResultsGetRequest() {
	}

	public MissionResultsGetRequest(List<Long> missionIds) {
		this.missionIds = missionIds;
	}

}
