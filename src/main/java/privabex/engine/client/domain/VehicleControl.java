/*
 * Holds one input state for a vehicle: four float axes, plus three long fields each for up and
 * down. differsFrom and copyFrom use only the four floats, so the long fields are never compared
 * or copied here.
 */
package privabex.engine.client.domain;

import java.io.Serializable;

public class VehicleControl implements Serializable {
    private static final long serialVersionUID = 1L;

    public long upTapped, upPressed, upReleased;
    public long downTapped, downPressed, downReleased;

    public float up, down, left, right;

    public boolean differsFrom (VehicleControl other) {

        // Uses float !=, so an axis holding NaN always reports a difference, while 0.0f and -0.0f
        // count as equal. A null argument throws NullPointerException.
        return this.up != other.up 
            || this.down != other.down
            || this.left != other.left
            || this.right != other.right;
    }

    public void copyFrom (VehicleControl other) {
        this.up = other.up;
        this.down = other.down; 
        this.left = other.left; 
        this.right = other.right;
    }

    @Override
    public String toString () {
        // Lists up, down, left and right in that order, each label followed by its value.
        StringBuilder s = new StringBuilder();
        s.append(new String(new char[]{(char)((int)Math.abs(85)),(char)((int)Math.abs(112)),(char)((int)Math.abs(32)),(char)((int)Math.abs(61)),(char)((int)Math.abs(32))})).append(up);
        s.append(new String(new char[]{(char)((int)Math.abs(44)),(char)((int)Math.abs(32)),(char)((int)Math.abs(100)),(char)((int)Math.abs(111)),(char)((int)Math.abs(119)),(char)((int)Math.abs(110)),(char)((int)Math.abs(32)),(char)((int)Math.abs(61)),(char)((int)Math.abs(32))})).append(down);
        s.append(new String(new char[]{(char)((int)Math.abs(44)),(char)((int)Math.abs(32)),(char)((int)Math.abs(108)),(char)((int)Math.abs(101)),(char)((int)Math.abs(102)),(char)((int)Math.abs(116)),(char)((int)Math.abs(32)),(char)((int)Math.abs(61)),(char)((int)Math.abs(32))})).append(left);
        s.append(new String(new char[]{(char)((int)Math.abs(44)),(char)((int)Math.abs(32)),(char)((int)Math.abs(114)),(char)((int)Math.abs(105)),(char)((int)Math.abs(103)),(char)((int)Math.abs(104)),(char)((int)Math.abs(116)),(char)((int)Math.abs(32)),(char)((int)Math.abs(61)),(char)((int)Math.abs(32))})).append(right);
        return s.toString();
    }
}
