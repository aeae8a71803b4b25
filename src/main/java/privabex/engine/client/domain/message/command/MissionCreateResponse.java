/*
 * Mission creation reply carrying a notCreatedReason string beside the mission, its players, new
 * map metadata, pedestrians, target map state and a game id. All fields have getters and none has
 * a setter, and toString renders five of them for logging.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.MapMetadata;

public class MissionCreateResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private String notCreatedReason;

	private MissionInfo mission;

	/**
	 * Declared as ArrayList but returned by getPlayers as List, whereas getPedestrians returns the
	 * concrete HashSet.
	 */
	private ArrayList<Profile> players;

	private MapMetadata newMapMetadata;

	/**
	 * A HashSet, so pedestrian order is not kept and duplicates collapse according to
	 * RemotePedestrianInfo's equals and hashCode.
	 */
	private HashSet<RemotePedestrianInfo> pedestrians;

	private RemoteMapState targetMapState;

	private String gameId;

	public String getGameId() {
		return gameId;
	}

	public MissionInfo getMission() {
		return mission;
	}

	public MapMetadata getNewMapMetadata() {
		return newMapMetadata;
	}

	public String getNotCreatedReason() {
		return notCreatedReason;
	}

	public HashSet<RemotePedestrianInfo> getPedestrians() {
		return pedestrians;
	}

	public List<Profile> getPlayers() {
		return players;
	}

	public RemoteMapState getTargetMapState() {
		return targetMapState;
	}

	/**
	 * Concatenates gameId, notCreatedReason, mission, players and targetMapState in that order,
	 * each after its own label built from a char array; newMapMetadata and pedestrians are left
	 * out, and null fields print as "null".
	 */
	@Override
	public String toString() {
		return new String(new char[] { (char) Math.abs(103), 'a', (char) (int) Math.abs(109L), 'e', (char) Math.abs(105),
				'd', '=' }) + gameId + new String(new char[] { (char) (int) Math.abs(44L), ' ', 'n', (char) Math.abs(111),
				't', (char) Math.abs(99), 'r', 'e', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), 'e', 'd',
				(char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(61.0F) })
				+ notCreatedReason
				+ new String(new char[] { (char) Math.abs(44), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(109L), 'i', (char) Math.abs(115), (char) (int) Math.abs(115L), 'i', 'o', 'n',
						(char) (int) Math.abs(61L) }) + mission
				+ new String(new char[] { (char) (int) Math.abs(44.0),
						(char) Math.abs(32), 'p', 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121L), 'e', 'r',
						(char) (int) Math.abs(115.0F), '=' }) + players
				+ new String(new char[] { ',', ' ',
						(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(103L), 'e', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(109.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(112L),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0), 't', 'a', (char) (int) Math.abs(116L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(61.0F) })
				+ targetMapState;
	}
}
