/*
 * Groups the server-to-client websocket messages as static nested subclasses of one abstract type:
 * a join reply, notices that a player was added or removed, a cleared kill and a protocol check
 * reply. The subclasses that carry data keep it in private fields exposed only through getters,
 * and nothing in these classes assigns those fields. The deprecated no-argument constructors leave
 * every field at null, zero or false. Each subclass declares its own serialVersionUID.
 */
package privabex.engine.client.domain.message.websocket;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;

/**
 * A message that originates from the server and is sent to one or more clients.
 */
public abstract class CometMessageServer extends CometMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class JoinResponse extends CometMessageServer implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Outlines already present, held as CometMessagePlayer.AddChalkOutline messages in a Set,
		 * so entries that are equal by that type's equals appear once.
		 */
		private Set<CometMessagePlayer.AddChalkOutline> chalkOutlines;
		private String gameId;
		/**
		 * Maps each player's profile to that player's mission. Keys follow Profile's equals and
		 * hashCode.
		 */
		private Map<Profile, MissionInfo> players;
		private String rejectedReason;
		private boolean created;

		/**
		 * Whether the game was newly created.
		 */
		public boolean getCreated() {
			return created;
		}

		public Set<CometMessagePlayer.AddChalkOutline> getChalkOutlines() {
			return chalkOutlines;
		}

		public String getGameId() {
			return gameId;
		}

		public Map<Profile, MissionInfo> getPlayers() {
			return players;
		}

		public String getRejectedReason() {
			return rejectedReason;
		}

		@Deprecated
		public JoinResponse() {
		}

		@Override
		public String toString() {
			return "Join response, game id = " + gameId + ", players = " + players + ", rejected reason = "
					+ rejectedReason;
		}
	}

	/**
	 * Announces one player together with the mission attached to them.
	 */
	public static class PlayerAdded extends CometMessageServer implements Serializable {
		private static final long serialVersionUID = 1L;
		private Profile playerInfo;
		private MissionInfo mission;

		public MissionInfo getMission() {
			return mission;
		}

		public Profile getPlayerInfo() {
			return playerInfo;
		}

		@Deprecated
		public PlayerAdded() {
		}

		@Override
		public String toString() {
			return "Player added, profile = [" + playerInfo + "], mission = [" + mission + "]";
		}
	}

	public static class PlayerRemoved extends CometMessageServer implements Serializable {
		private static final long serialVersionUID = 1L;
		private long profileId;
		private boolean timedOut;

		public long getProfileId() {
			return profileId;
		}

		/**
		 * @return <code>true</code> if the player was removed because of a timeout.
		 */
		public boolean getTimedOut() {
			return timedOut;
		}

		@Deprecated
		public PlayerRemoved() {
		}

		@Override
		public String toString() {
			return "Removed id=" + profileId + ", timed out=" + timedOut;
		}
	}

	public static class KillCleared extends CometMessageServer implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Profile id and incarnation number together identify which kill of that profile is
		 * cleared.
		 */
		private long killedProfileId;
		private int killedIncarnation;
		private BaseCharacter killedBy;

		public BaseCharacter getKilledBy() {
			return killedBy;
		}

		public int getKilledIncarnation() {
			return killedIncarnation;
		}

		public long getKilledProfileId() {
			return killedProfileId;
		}

		@Deprecated
		public KillCleared() {
		}

		@Override
		public String toString() {
			// killedBy is not printed.
			return "Kill cleared for id " + killedProfileId + ", incarnation " + killedIncarnation;
		}
	}

	/**
	 * Carries no data; the type alone is the reply.
	 */
	public static class ProtocolCheckResponse extends CometMessageServer implements Serializable {
		private static final long serialVersionUID = 1L;
	}
}
