/*
 * Sets up a multiplayer map whose AIs and restrictions come from a multiplayer mission rather than
 * from the saved profile. The constructor turns each mission enemy into an ungrouped gangster AI
 * and copies the mission map state's restriction, if any, into its own list. The overriding
 * getters then return these lists, seven fixed start positions, an empty initial property list and
 * one shared player start point.
 */
package privabex.engine.client.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.RemoteMapState;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.MapRestriction;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.map.MapMetadata;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.PositionAndOrientation;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.Log;

@Deprecated
public class MultiplayerMap extends LoadedMapInstance {
	/**
	 * Static, so every instance reports the same player start position and orientation through the
	 * getters below.
	 */
	private static Position playerPosition = new Position(1237, 620);
	private static Orientation playerOrientation = Orientation.SOUTH;
	
	private ArrayList<AI> allAis;
	/**
	 * AIs built from the mission enemies; getAis returns this same list object.
	 */
	private ArrayList<AI> ais;
	private List<MapRestriction> restrictions;

	public MultiplayerMap(MapMetadata mapMetadata, Profile profile, MultiplayerMission multiplayerMission, boolean generateOrganicObjects) {
		// Passes false where StandardMap passes its checkpoint-recovery flag, so this map is
		// always built as a fresh load.
		super(profile, mapMetadata, null, false, multiplayerMission, generateOrganicObjects);

		Log.debug(new String(new char[] { (char) (int) Math.abs(67L), (char) (int) Math.abs(114L), 'e', (char) Math.abs(97),
				(char) (int) Math.abs(116.0), 'i', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(109.0F), 'u', (char) (int) Math.abs(108.0), (char) Math.abs(116),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(112.0F), 'l', (char) (int) Math.abs(97.0),
				(char) Math.abs(121), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F), ' ',
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(112L) }));

		allAis = new ArrayList<AI>();
		// allAis is still empty here, so ais starts empty and holds only the mission enemies added
		// below.
		ais = new ArrayList<AI>(allAis);

		// multiplayerMission must be non-null. Each enemy becomes a gangster with no player group,
		// in the mission's iteration order.
		Iterator<Enemy> iterator = multiplayerMission.getEnemies().iterator();
		while (iterator.hasNext()) {
			Enemy enemy = iterator.next();
			ais.add(Gangster.fromEnemy(enemy, null, this));
		}

		// Holds at most one entry, the mission map state's restriction. That map state must be
		// non-null because it is dereferenced without a check.
		restrictions = new ArrayList<MapRestriction>();
		RemoteMapState rms = multiplayerMission.getMapState();
		if (rms.getMapRestriction() != null) {
			Log.debug(new String(new char[] { 'A', (char) (int) Math.abs(100L), 'd', (char) Math.abs(105), 'n', 'g', ' ',
					(char) (int) Math.abs(109.0F), 'a', (char) (int) Math.abs(112L), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(114.0F), 'e', 's', (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(114.0F), (char) Math.abs(105), 'c', (char) Math.abs(116), 'i',
					(char) (int) Math.abs(111L), (char) Math.abs(110), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(91.0F) }) + rms.getMapRestriction() + new String(new char[] { (char) (int) Math.abs(93.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32.0F), 'm',
					(char) (int) Math.abs(117L), (char) (int) Math.abs(108.0F), 't', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(112L), (char) Math.abs(108), (char) Math.abs(97),
					(char) (int) Math.abs(121.0), 'e', (char) (int) Math.abs(114.0F), ' ', 'm',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0F) }));
			restrictions.add(rms.getMapRestriction());
		}
	}
	
	@Override
	List<Property> createInitialProperties() {
		// Multiplayer maps start with no properties; each call returns a new empty list.
		return new ArrayList<Property>();
	}

	@Override
	public List<MapRestriction> getMapRestrictions() {
		return restrictions;
	}
	
	@Override
	public List<PositionAndOrientation> getMultiplayerStartPositions() {
		// Seven fixed slots, all facing south. Arrays.asList gives a fixed-size list, so callers
		// cannot add or remove entries, and each call builds a new list.
		return Arrays.asList(new PositionAndOrientation[] { new PositionAndOrientation(1344, 1001, Orientation.SOUTH), new PositionAndOrientation(95, 1592, Orientation.SOUTH),
				new PositionAndOrientation(135, 2652, Orientation.SOUTH), new PositionAndOrientation(1300, 2788, Orientation.SOUTH),
				new PositionAndOrientation(1884, 2439, Orientation.SOUTH), new PositionAndOrientation(2150, 728, Orientation.SOUTH),
				new PositionAndOrientation(2921, 2480, Orientation.SOUTH) });
	}
	
	@Override
	public Orientation getPlayerStartOrientation() {
		return playerOrientation;
	}
	
	@Override
	public Position getPlayerStartPosition() {
		return playerPosition;
	}
	
	@Override
	public List<AI> getAis() {
		return ais;
	}
	
}
