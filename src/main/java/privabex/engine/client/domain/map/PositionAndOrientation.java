/*
 * Pairs a Position with an Orientation for placements such as multiplayer start positions and road
 * areas without sidewalk. The position is kept by reference, and the orientation can be replaced
 * later through setOrientation. The rounded getters delegate to the position and need it to be
 * non-null, which the no-argument constructor does not ensure.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

public class PositionAndOrientation implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Position position;
	private Orientation orientation;
	
	public PositionAndOrientation() {
		super();
	}

	public PositionAndOrientation(int x, int y, Orientation orientation) {
		// The coordinates become an integer Position, whose decimal flags stay false until a
		// setter or translate touches it.
		this(new Position(x, y), orientation);
	}
	
	public PositionAndOrientation(Position position, Orientation orientation) {
		super();
		this.position = position;
		this.orientation = orientation;
	}

	public Orientation getOrientation() {
		return orientation;
	}
	
	/**
	 * Returns the stored object, so callers who move it move this placement too.
	 */
	public Position getPosition() {
		return position;
	}
	
	public int getRoundedX() {
		return position.getRoundedX();
	}
	
	public int getRoundedY() {
		return position.getRoundedY();
	}
	
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
	
	public String toString() {
		// Labels the position and the orientation and joins both values into one string.
		String string = new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F),
				(char) (int) Math.abs(105L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(61L), (char) Math.abs(32)}) + position
				+ new String(new char[]{(char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(79L),
				(char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 't',
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), (char) Math.abs(105), 'o', 'n',
				(char) Math.abs(32), (char) Math.abs(61), (char) (int) Math.abs(32.0)}) + orientation
				+ new String(new char[0]);
		return string;
	}
}
