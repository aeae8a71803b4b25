/*
 * Heartbeat reply holding a correlation id, incoming missions, online dealers and targets,
 * messages, discussion messages, trade asks, mission results, a skip flag, recent assisted
 * strength and a saturation modifier, all exposed through getters apart from the messages and
 * mission result lists.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.FacebookDiscussionMessage;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Message;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.TradeInfo;

public class HeartbeatResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private long correlationId;

	private List<MissionInfo> incomingMissions;
	private List<TargetInfo> onlineDealers;
	private List<TargetInfo> onlineTargets;

	/**
	 * Neither messages nor missionResults has a getter, so users of this class cannot read them
	 * directly.
	 */
	private List<Message> messages;

	private List<FacebookDiscussionMessage> facebookDiscussionMessages;

	private List<TradeInfo> tradeAsks;

	private List<MissionInfo> missionResults;

	/**
	 * No shown code assigns any field, so a default-built response reads false here and returns
	 * null, not empty lists, from every list getter.
	 */
	private boolean heartbeatSkippedPendingUnregisteredProfileUpdate;

	private int recentAssistedStrength;

	private float distributorSaturationModifier;

	public long getCorrelationId() {
		return correlationId;
	}

	public float getDistributorSaturationModifier() {
		return distributorSaturationModifier;
	}

	public List<FacebookDiscussionMessage> getFacebookDiscussionMessages() {
		return facebookDiscussionMessages;
	}

	public List<MissionInfo> getIncomingMissions() {
		return incomingMissions;
	}

	public List<TargetInfo> getOnlineTargets() {
		return onlineTargets;
	}

	public List<TargetInfo> getOnlineDealers() {
		return onlineDealers;
	}

	public int getRecentAssistedStrength() {
		return recentAssistedStrength;
	}

	public List<TradeInfo> getTradeAsks() {
		return tradeAsks;
	}

	public boolean isHeartbeatSkippedPendingUnregisteredProfileUpdate() {
		return heartbeatSkippedPendingUnregisteredProfileUpdate;
	}

}
