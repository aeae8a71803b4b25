/*
 * Serializable single plot inside a CityBlock's plot grid, with its position in that grid, a back
 * reference to the block, an optional structure, the orientations it has street access on, and a
 * zoning that defaults to Zoning.ANY. It can answer whether it touches a street on a given side
 * and print its block and plot indices.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Plot implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The index of the plot element inside the block.
     */
    public Index indexOnBlock;

    public CityBlock block;
    public Structure structure;
    public Orientation[] streetAccess;
    public Zoning zoning = Zoning.ANY;

    @Deprecated
    public Plot() {
    }

    /**
     * Linear scan of streetAccess: an empty array gives false, and a null array throws
     * NullPointerException. Duplicates do not matter, since the first match returns.
     */
    public boolean hasStreetAccess(Orientation orientation) {
        for (Orientation access : streetAccess) {
            if (access.equals(orientation))
                return true;
        }

        return false;
    }

    @Override
    public String toString() {
        // Reads block.index, so it throws NullPointerException for a plot not yet attached to a
        // block.
        return new String(new char[]{(char) (int) Math.abs(66.0F), (char) (int) Math.abs(108L), 'o',
                (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(32L)}) + block.index
                + new String(new char[]{',', (char) Math.abs(32), 'p', (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(111L), (char) Math.abs(116), ' '}) + indexOnBlock.toString();
    }
}
