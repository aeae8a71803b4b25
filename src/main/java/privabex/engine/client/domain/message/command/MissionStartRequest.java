/*
 * Request to start a mission by mission id and game id; assistanceDeclinedByHost is not in the
 * constructor, so it stays false until its setter is called.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class MissionStartRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private long missionId;

	private String gameId;

	private boolean assistanceDeclinedByHost;

	public MissionStartRequest() {
	}

	public MissionStartRequest(long missionId, String gameId) {
		this.missionId = missionId;
		this.gameId = gameId;
	}

	public void setAssistanceDeclinedByHost(boolean assistanceDeclinedByHost) {
		this.assistanceDeclinedByHost = assistanceDeclinedByHost;
	}

}
