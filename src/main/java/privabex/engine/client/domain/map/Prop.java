/*
 * Places a prop type at x, y and an elevation. Coordinates arrive as ints but are kept as doubles.
 * translated returns a new instance instead of changing this one. getBounds gives the type's
 * footprint without adding x or y itself.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

import privabex.engine.client.domain.geometry.Rectangle;

public class Prop implements Serializable {

	private static final long serialVersionUID = 1L;

	private PropType type;
	private double x, y;
	private int elevation;

	public Prop() {
		super();
	}

	public Prop(PropType type, int x, int y, int elevation) {
		super();
		this.type = type;
		this.x = x;
		this.y = y;
		this.elevation = elevation;
	}

	/**
	 * Truncates the stored doubles before adding, so any fraction is dropped; this instance is
	 * left unchanged.
	 */
	public Prop translated(int dx, int dy) {
		return new Prop(type, ((int) x) + dx, ((int) y) + dy, elevation);
	}
	
	public int getElevation() {
		return elevation;
	}

	public Rectangle getBounds() {
		return type.getFootprint();
	}

	public PropType getType() {
		return type;
	}

	public int getRoundedX() {
		// Math.round on a double returns a long, so the cast narrows it; whole-number coordinates
		// come back unchanged.
		return (int) Math.round(x);
	}

	public int getRoundedY() {
		return (int) Math.round(y);
	}
	
	public String toString() {
		// Prefixes a label to the prop type's enum name, so it needs a non-null type.
		return new String(new char[]{(char) (int) Math.abs(115.0), (char) Math.abs(112), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(105.0), (char) Math.abs(116), 'e', ' ', (char) (int) Math.abs(102.0F), 'i',
				(char) (int) Math.abs(108L), (char) Math.abs(101), 'n', (char) Math.abs(97), 'm', (char) Math.abs(101),
				' ', '=', (char) (int) Math.abs(32.0F)}) + type.name() + new String(new char[0]);
	}
}
