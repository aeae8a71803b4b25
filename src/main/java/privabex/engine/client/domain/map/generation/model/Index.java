package privabex.engine.client.domain.map.generation.model;

import java.io.Serializable;

/**
 * A cell position in a grid of the generated map model (plots in a block, blocks in a sector):
 * column x, row y. Two indexes are equal when both numbers match.
 */
public class Index implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Index() {
    }

    public Index(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Index)) {
            return false;
        }
        Index other = (Index) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "[" + x + "/" + y + "]";
    }
}
