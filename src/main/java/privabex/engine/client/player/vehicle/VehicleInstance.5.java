package privabex.engine.client.player.vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.Skidmark;
import privabex.engine.client.domain.entity.SeatPosition;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Polygon;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.RectangleMutable;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.VehicleMetaData;
import privabex.engine.client.physics.MapPhysics;
import privabex.engine.client.pathfinding.ObstacleGrid;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.ui.dialog.CharacterPopup;
import privabex.engine.client.util.Log;

public class VehicleInstance implements CharacterPopup.Anchor, MapPhysics.CollisionListener, ObstacleGrid.ShapeKey {

	private boolean active;
	private int screenwob2;
	private int explosionFrame;

	private MapPhysics.ContactData listener;
	
	private Set<AbstractPlayer> occupants = new HashSet<AbstractPlayer>();
	/**
	 * Derived from occupants by sortPlayersBySeat and ordered by seat.
	 */
	private List<AbstractPlayer> players = new ArrayList<AbstractPlayer>();
	
	private List<Skidmark> skidmarks = new ArrayList<Skidmark>();
	private List<Skidmark> skidmarks2 = new ArrayList<Skidmark>();
	
	private Object lock = new Object();
	
	/**
	 * bounds and bounds2 are reused by getSkidArea on every call instead of being reallocated.
	 */
	private RectangleMutable bounds = new RectangleMutable();
	private RectangleMutable bounds2 = new RectangleMutable();
		
	private List<DustPuff> drawables = new ArrayList<DustPuff>();
	
	/**
	 * RIGHT, REAR and LEFT take two, four and six clockwise steps from the vehicle orientation;
	 * FRONT keeps it unchanged. The resolved orientation picks the effect sprite, the spawn step
	 * and the spread angles.
	 */
	private void loadDamageImage(VehicleMetaData.VehicleBodyDamageArea area) {
		Orientation orientation = getOrientation();
		if (!area.equals(VehicleMetaData.VehicleBodyDamageArea.FRONT)) {
			if (area.equals(VehicleMetaData.VehicleBodyDamageArea.RIGHT)) {
				for (int ix = 0; ix < 2; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.REAR)) {
				for (int ix = 0; ix < 4; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else if (area.equals(VehicleMetaData.VehicleBodyDamageArea.LEFT)) {
				for (int ix = 0; ix < 6; ix++) {
					orientation = orientation.rotateClockwise();
				}
			}
			else {
				// Any damage area other than the four handled ones is rejected here, with the area
				// appended to the message.
				throw new UnsupportedOperationException(new String(new char[]{'U', (char) (int) Math.abs(110.0),
						'r', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(99.0), 'o', 'g',
						(char) (int) Math.abs(110.0F), 'i', 'z', (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(100L), ' ', (char) Math.abs(97), (char) (int) Math.abs(114L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(32.0F)})
						+ area + new String(new char[0]));
			}
		}
		
		Position position = damagePosition(area);
		
		String damageSpriteName = null;
		
		/*
		 * Effect image and spawn direction for the orientation
		 */
		
		int spawnIncrX = 0, spawnIncrY = 0;
		
		// Each cardinal direction shares its sprite and unit spawn step with the diagonal one step
		// clockwise of it. NORTH steps y by -1, EAST steps x by +1, SOUTH steps y by +1 and WEST
		// steps x by -1.
		if (orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.NORTHEAST)) {
			damageSpriteName = new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120L),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), 'x',
					(char) (int) Math.abs(95.0F), (char) Math.abs(117), (char) Math.abs(110),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0), (char) Math.abs(99),
					(char) (int) Math.abs(107.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), '/', 'u',
					(char) Math.abs(110), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0), 'c',
					(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
					(char) (int) Math.abs(45.0), 'u', 'i', (char) Math.abs(47), (char) Math.abs(101),
					(char) (int) Math.abs(102.0), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L),
					(char) Math.abs(99), (char) (int) Math.abs(116L), 's', (char) Math.abs(47), 'g', 'l', 'a',
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(115L), (char) Math.abs(98), 'r',
					(char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(95.0F),
					(char) (int) Math.abs(110L), (char) Math.abs(111), (char) (int) Math.abs(114.0),
					(char) Math.abs(116), (char) (int) Math.abs(104.0), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(95.0), '_', 'w', (char) (int) Math.abs(55.0), (char) (int) Math.abs(48.0F),
					(char) (int) Math.abs(95L), (char) (int) Math.abs(104.0F), '7', '0', (char) Math.abs(95), 'n',
					(char) (int) Math.abs(49L), (char) (int) Math.abs(53.0F), '.', (char) (int) Math.abs(112L),
					(char) (int) Math.abs(110.0), 'g'});
			spawnIncrX = 0;
			spawnIncrY = -1;
		}
		else if (orientation.equals(Orientation.EAST) || orientation.equals(Orientation.SOUTHEAST)) {
			damageSpriteName = new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f', 'x', (char) Math.abs(47),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L),
					(char) (int) Math.abs(95.0F), (char) Math.abs(117), 'n', 'p', 'a', (char) (int) Math.abs(99.0F),
					'k', 'e', (char) Math.abs(100), '/', (char) Math.abs(117), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(112.0), 'a', (char) Math.abs(99), 'k', 'e', (char) Math.abs(100), '-',
					(char) (int) Math.abs(117.0F), 'i', '/', 'e', (char) (int) Math.abs(102.0),
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101L), 'c', (char) (int) Math.abs(116L),
					's', (char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(108.0F),
					(char) Math.abs(97), 's', 's', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0), 'e',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(107.0F), 'i', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(97L), 's', (char) (int) Math.abs(116.0), '_',
					(char) (int) Math.abs(95.0F), (char) (int) Math.abs(95.0), (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(55.0F), '0', (char) (int) Math.abs(95.0), 'h', (char) (int) Math.abs(55L),
					(char) (int) Math.abs(48.0F), (char) (int) Math.abs(95.0F), 'n', '1',
					(char) (int) Math.abs(53.0F), (char) Math.abs(46), (char) (int) Math.abs(112.0),
					(char) Math.abs(110), (char) (int) Math.abs(103L)});
			spawnIncrX = 1;
			spawnIncrY = 0;
		}
		else if (orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.SOUTHWEST)) {
			damageSpriteName = new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F),
					'g', 'f', (char) (int) Math.abs(120.0), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(112L), 'a',
					(char) Math.abs(99), (char) Math.abs(107), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(100.0F), '/', (char) Math.abs(117), (char) Math.abs(110),
					(char) (int) Math.abs(112.0), (char) (int) Math.abs(97.0F), 'c', (char) Math.abs(107), 'e',
					'd', '-', (char) Math.abs(117), 'i', (char) (int) Math.abs(47.0F), 'e', 'f',
					(char) (int) Math.abs(102L), (char) (int) Math.abs(101.0F), 'c', (char) Math.abs(116), 's',
					'/', (char) Math.abs(103), (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
					(char) Math.abs(115), 's', (char) (int) Math.abs(98.0), (char) (int) Math.abs(114.0),
					(char) Math.abs(101), (char) (int) Math.abs(97.0), (char) (int) Math.abs(107.0), 'i', 'n',
					(char) (int) Math.abs(103L), '_', 's', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(117.0F), 't', 'h', (char) (int) Math.abs(95.0F), (char) Math.abs(95),
					'_', 'w', (char) Math.abs(55), (char) (int) Math.abs(48L), (char) Math.abs(95), 'h',
					(char) (int) Math.abs(55.0F), (char) (int) Math.abs(48.0F), '_',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(49.0), (char) Math.abs(53), '.',
					(char) (int) Math.abs(112L), (char) (int) Math.abs(110L), (char) Math.abs(103)});
			spawnIncrX = 0;
			spawnIncrY = 1;
		}
		else if (orientation.equals(Orientation.WEST) || orientation.equals(Orientation.NORTHWEST)) {
			damageSpriteName = new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), 'x', '/',
					(char) (int) Math.abs(103L), (char) Math.abs(102), (char) (int) Math.abs(120.0), '_', 'u',
					'n', (char) (int) Math.abs(112.0), 'a', 'c', 'k', (char) (int) Math.abs(101.0F), 'd',
					(char) (int) Math.abs(47.0F), (char) Math.abs(117), 'n', (char) (int) Math.abs(112.0),
					(char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(107L), 'e',
					(char) (int) Math.abs(100.0), (char) (int) Math.abs(45L), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(105.0F), (char) Math.abs(47), (char) (int) Math.abs(101.0F),
					(char) Math.abs(102), 'f', (char) Math.abs(101), 'c', 't', 's',
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L), (char) (int) Math.abs(108.0),
					'a', 's', (char) (int) Math.abs(115L), (char) Math.abs(98), (char) (int) Math.abs(114L),
					'e', 'a', 'k', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103.0), '_', (char) (int) Math.abs(119.0),
					(char) (int) Math.abs(101L), 's', (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(95.0F), (char) Math.abs(95), (char) (int) Math.abs(95.0F),
					(char) (int) Math.abs(119.0), '7', (char) (int) Math.abs(48.0), (char) (int) Math.abs(95.0),
					'h', (char) (int) Math.abs(55.0F), (char) (int) Math.abs(48.0), '_',
					(char) (int) Math.abs(110L), (char) Math.abs(49), '5', '.', (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(110L), (char) (int) Math.abs(103L)});
			spawnIncrX = -1;
			spawnIncrY = 0;
		}
		else {
			// Reached only by an orientation outside these eight values.
			throw new UnsupportedOperationException(new String(new char[]{'U', 'n', 'r',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
					(char) Math.abs(103), 'n', (char) (int) Math.abs(105.0F), 'z',
					(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), ' ',
					(char) (int) Math.abs(105.0), (char) Math.abs(109), (char) Math.abs(112),
					(char) Math.abs(97), (char) (int) Math.abs(99.0F), 't', (char) (int) Math.abs(32.0),
					'd', (char) (int) Math.abs(105.0), (char) Math.abs(114), (char) Math.abs(101),
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
					(char) Math.abs(110), ' '}) + orientation + new String(new char[0]));
		}
		
		int landedOrientation = orientation.getDegrees();
		
		// Three offsets from the origin spread around the impact direction: straight along it, 45
		// degrees to one side (315 is -45 mod 360) and 45 degrees to the other. Each distance is
		// random in [1.3, 2.0). For landedOrientation 90 the angles are 90, 45 and 135; for 315
		// they are 315, 270 and 0, since the modulo keeps every angle in 0..359.
		final Position pos1 = GeometryUtil.offsetPosition(new Position(0,0), landedOrientation, Math.random() * 0.7 + 1.3);
		final Position pos2 = GeometryUtil.offsetPosition(new Position(0,0), (landedOrientation + 315) % 360, Math.random() * 0.7 + 1.3);
		final Position pos3 = GeometryUtil.offsetPosition(new Position(0,0), (landedOrientation + 45) % 360, Math.random() * 0.7 + 1.3);
		
		Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), 'd', (char) (int) Math.abs(100.0F),
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
				(char) (int) Math.abs(32.0), 'g', (char) (int) Math.abs(108L), (char) Math.abs(97),
				(char) Math.abs(115), 's', ' ', 'b', (char) Math.abs(114), 'e', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(107L), 'i', (char) (int) Math.abs(110L), 'g', ' ', (char) (int) Math.abs(101L),
				(char) Math.abs(102), (char) (int) Math.abs(102L), 'e', (char) Math.abs(99),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(102.0F),
				(char) Math.abs(111), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 'm', 'p', 'a',
				(char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), ' ', 'd', (char) Math.abs(105),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116.0), 'i',
				(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), ' '}) + orientation
				+ new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0)}) + landedOrientation
				+ new String(new char[]{(char) (int) Math.abs(32L), 'd', 'e', (char) Math.abs(103),
				(char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0F), ')',
				(char) Math.abs(32), 'a', 't', ' ', (char) Math.abs(112), (char) (int) Math.abs(111L), 's',
				(char) (int) Math.abs(105.0), (char) Math.abs(116), (char) (int) Math.abs(105.0F), 'o',
				(char) Math.abs(110), ' '}) + position + new String(new char[]{',', (char) Math.abs(32), 'i', 'm',
				(char) Math.abs(97), 'g', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(61L), (char) (int) Math.abs(32L)}) + damageSpriteName);

		// The spawner is the image-load callback, so it carries everything the effect needs once
		// the sprite is available.
		final SpriteSpawner spriteSpawner = new SpriteSpawner(this, pos1, pos2, pos3,
				position, spawnIncrX, spawnIncrY);
		
		MapScreen.getGameEngine().getImageLoader().loadImage(damageSpriteName, spriteSpawner);
	}
	
	private Position orientPosition(Orientation orientation, Position pos) {
		return pos;
	}

	/**
	 * Rebuilds players from occupants under lock. Only non-front seats are kept. BACK_LEFT sorts
	 * before BACK_RIGHT, otherwise by ascending entity id, and then human or profiled remote
	 * players are moved to the ends.
	 */
	private void sortPlayersBySeat() {
		synchronized(lock) {
			players.clear();
			
			List<AbstractPlayer> fullySimulated = new ArrayList<AbstractPlayer>();
			for (AbstractPlayer player : occupants) {
				// Front-seat occupants never appear in players.
				if (!player.getSeat().isFront()) {
					players.add(player);
					
					// A remote player counts as fully simulated only when it has a profile.
					if ((player instanceof HumanPlayer) || (player instanceof MultiplayerRemotePlayer && ((MultiplayerRemotePlayer)player).getProfile() != null)) {
						fullySimulated.add(player);
					}
				}
			}
			
			Collections.sort(players, new Comparator<AbstractPlayer>() {

				@Override
				public int compare(AbstractPlayer p1, AbstractPlayer p2) {
					if (p1.getCharacter().getSeatPosition().equals(SeatPosition.BACK_LEFT) && 
							p2.getCharacter().getSeatPosition().equals(SeatPosition.BACK_RIGHT)) {
						return -1;
					}
					
					if (p2.getCharacter().getSeatPosition().equals(SeatPosition.BACK_LEFT) && 
							p1.getCharacter().getSeatPosition().equals(SeatPosition.BACK_RIGHT)) {
						return 1;
					}
					
					// Falls back to entity id order when the seat rule does not decide.
					return (int) (p1.getEntityId() - p2.getEntityId());
				}
				
			});
			
			// Fully simulated players are taken out of the sorted order and re-added by seat side.
			// Left-seat ones are inserted at index 0 and the rest appended. Several left-seat
			// entries end up in reverse of their order in fullySimulated, which follows the
			// HashSet iteration of occupants.
			players.removeAll(fullySimulated);
			
			for (AbstractPlayer player : fullySimulated) {
				if (player.getSeat().isLeft()) {
					players.add(0, player);
				}
				else {
					players.add(player);
				}
			}
		}
	}
	
	// Returns the point of the polygon with the largest y
	private Shape.Point findFurthestPoint(Shape shape) {
		// The shape must be a Polygon or the cast throws. On a tie the first point with the
		// largest y is kept, and an empty point array yields null.
		Shape.Point[] points = ((Polygon) shape).getPoints();
		Shape.Point result = null;
		
		for (Shape.Point p : points) {
			if (result == null || result.getY() < p.getY()) {
				result = p;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null without a driver or for a diagonal orientation. The result is one of the shared
	 * bounds instances, so callers should not keep or modify it.
	 */
	private Rectangle getSkidArea(boolean includeFront, boolean includeNoSkid) {
		Orientation orientation = getOrientation();

		AbstractPlayer driver = getDriver();
		if (driver == null) {
			return null;
		}
		
		if (!orientation.equals(Orientation.EAST) && !orientation.equals(Orientation.WEST) && !orientation.equals(Orientation.NORTH) && !orientation.equals(Orientation.SOUTH)) {
			return null;
		}
		
		// Recompute the areas only when the vehicle has moved
		if (screenwob2 != getX() || explosionFrame != getY()) {
			// Without includeNoSkid the area is widened by 20 on each side across the direction of
			// travel.
			int buffer = includeNoSkid ? 0 : 20;
			 
			MapArea poi = getAreasByOrientation().get(orientation);
			
			if (orientation.equals(Orientation.EAST)) {
				// Example with poi x3=100, y3=50, width2=30, height2=40 and buffer 20: bounds is
				// x=120, y=30, w=80, h=80. bounds2 starts width2 further along and is width2
				// narrower.
				bounds.setBounds(poi.getX3() + 20, poi.getY3() - buffer, Math.round(poi.getWidth2() * 2.0F + 20), poi.getHeight2() + buffer * 2);

				bounds2.copyBounds(bounds);
				bounds2.setX(bounds2.getMinX2() + poi.getWidth2());
				bounds2.setWidth(bounds2.getWidth() - poi.getWidth2());
			}
			else if (orientation.equals(Orientation.WEST)) {
				// Same poi heading WEST gives bounds x=round(100-20-60)+30=50, w=60. bounds2 keeps
				// x=50 and drops the last width2, leaving w=30.
				bounds.setBounds(Math.round(poi.getX3() - 20 - poi.getWidth2() * 2.0F) + poi.getWidth2(), poi.getY3() - buffer, Math.round(poi.getWidth2() * 2.0F), poi.getHeight2() + buffer * 2);
				
				bounds2.copyBounds(bounds);
				bounds2.setWidth(bounds2.getWidth() - poi.getWidth2());
			}
			else if (orientation.equals(Orientation.NORTH)) {
				// NORTH mirrors WEST on the y axis: bounds2 keeps the top and loses height2 from
				// the bottom.
				bounds.setBounds(poi.getX3() - buffer, Math.round(poi.getY3() - 20 - poi.getHeight2() * 2.0F) + poi.getHeight2(), poi.getWidth2() + buffer * 2, Math.round(poi.getHeight2() * 2.0F));
				
				bounds2.copyBounds(bounds);
				bounds2.setHeight(bounds2.getHeight() - poi.getHeight2());
			}
			else if (orientation.equals(Orientation.SOUTH)) {
				// SOUTH mirrors EAST: bounds2 is moved down by height2 and shortened by the same
				// amount.
				bounds.setBounds(poi.getX3() - buffer, poi.getY3(), poi.getWidth2() + buffer * 2, Math.round(poi.getHeight2() * 2.0F + 20));
				
				bounds2.copyBounds(bounds);
				bounds2.setY(bounds2.getMinY2() + poi.getHeight2());
				bounds2.setHeight(bounds2.getHeight() - poi.getHeight2());
			}
			else {
				// Reached only if the diagonal guard above is changed, because the four cardinal
				// cases cover everything it lets through.
				throw new IllegalStateException();
			}
			
			screenwob2 = getX();
			explosionFrame = getY();
		}
		
		if (includeFront) {
			return bounds2;
		}
		else {
			return bounds;
		}
	}
}
