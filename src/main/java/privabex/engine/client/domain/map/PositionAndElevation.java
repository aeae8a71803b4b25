/*
 * Pairs a Position with an integer elevation. The integer constructor wraps the coordinates in a
 * new integer Position. The rounded getters delegate to that position. The no-argument constructor
 * leaves position null, so those getters then throw NullPointerException until a position is
 * present.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

public class PositionAndElevation implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Position position;
	private int elevation;
	
	public PositionAndElevation() {
		super();
	}

	public PositionAndElevation(int x, int y, int elevation) {
		this(new Position(x, y), elevation);
	}
	
	public PositionAndElevation(Position position, int elevation) {
		super();
		// Stores the given object itself, so later changes to that Position show through this
		// pair.
		this.position = position;
		this.elevation = elevation;
	}
	
	public int getElevation() {
		return elevation;
	}

	public Position getPosition() {
		return position;
	}
	
	public int getRoundedX() {
		return position.getRoundedX();
	}
	
	public int getRoundedY() {
		return position.getRoundedY();
	}
	
	public String toString() {
		// Builds a label for the position and one for the elevation and concatenates them around
		// each value's own string form.
		String string = new String(new char[]{(char) Math.abs(80), 'o', (char) (int) Math.abs(115.0), 'i',
				(char) (int) Math.abs(116L), (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0),
				(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0),
				(char) (int) Math.abs(32L)}) + position + new String(new char[]{',', ' ', (char) (int) Math.abs(101L),
				(char) (int) Math.abs(108L), 'e', 'v', 'a', (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
				'o', (char) Math.abs(110), (char) (int) Math.abs(32.0F), (char) Math.abs(61),
				(char) (int) Math.abs(32L)}) + elevation + new String(new char[0]);
		return string;
	}
}
