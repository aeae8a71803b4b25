/*
 * A width and height pair with value equality and no setters.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

public class Size implements Serializable {

    private static final long serialVersionUID = 1L;

    private int width;
    private int height;

    /**
     * Leaves both width and height at 0.
     */
    @Deprecated
    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Equal only when both width and height match; null and other types give false, since
     * instanceof is false for null.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Size) {
            Size size = (Size) object;
            return size.width == this.width && size.height == this.height;
        } else
            return false;
    }

    /**
     * Sum of the two sides, so equal sizes always hash alike; sizes with swapped sides, such as 12
     * by 42 and 42 by 12, hash alike too.
     */
    @Override
    public int hashCode() {
        return width + height;
    }

    /**
     * Width and height joined by a one-character separator.
     */
    @Override
    public String toString() {
        return width + new String(new char[] { (char) (Math.abs(47)) }) + height;
    }

}
