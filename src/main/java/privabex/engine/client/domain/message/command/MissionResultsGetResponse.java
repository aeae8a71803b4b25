/*
 * Reply mapping Long keys to MissionInfoResults; nothing here assigns the map, so it is null
 * unless filled from outside.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.Map;

import privabex.engine.client.domain.entity.MissionInfoResults;

public class MissionResultsGetResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<Long, MissionInfoResults> results;

	public Map<Long, MissionInfoResults> getResults() {
		return results;
	}

}
