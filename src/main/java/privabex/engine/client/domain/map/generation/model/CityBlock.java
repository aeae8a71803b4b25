/*
 * Serializable model of one city block in the generated map, holding a grid of plots and back
 * references to its MapModel and cluster. It looks up its four bordering street sections in the
 * map's shared streetGrid and derives street widths from them. When a side has no section, it
 * borrows from neighbouring blocks. From those widths and PixelMetrics it computes the leftover
 * inner length and the plot next to a cul-de-sac; equality and hashing use only the block index.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Jackson writes each instance once with an integer id and later references as that id, which lets
 * cycles such as block, map and cluster serialize.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class CityBlock implements Serializable {
    private static final long serialVersionUID = 1L;

    public MapModel map;

    /**
     * The cluster this block is a part of.
     */
    public CityBlockCluster cluster;

    public enum FencePlacement {
        PLOT1, PLOT2,
        BETWEEN
    }

    /**
     * The first index runs along x and the second along y, as getInnerLength and getCuldesacIndex
     * read plots.length for width and plots[0].length for height.
     */
    public Plot[][] plots;

    /**
     * The index of the block within its grid.
     */
    public Index index;

    /**
     * Determined zoning of this block.
     */
    public Zoning zoning;

    public float densityScore;

    public Integer plotIndexBufferAreaX;
    public Integer plotIndexBufferAreaY;

    @Deprecated
    public CityBlock() {
    }

    public StreetSection getStreetSection(Orientation orientation) {
        // The third streetGrid index is 0 for streets on the north and south edges and 1 for west
        // and east edges. For block (2,3), SOUTH reads [2][4][0], which is also block (2,4)'s
        // NORTH, so neighbours share sections; diagonal orientations throw.
        if (orientation.equals(Orientation.NORTH))
            return map.streetGrid[index.x][index.y][0];
        else if (orientation.equals(Orientation.SOUTH))
            return map.streetGrid[index.x][index.y + 1][0];

        else if (orientation.equals(Orientation.EAST))
            return map.streetGrid[index.x + 1][index.y][1];

        else if (orientation.equals(Orientation.WEST))
            return map.streetGrid[index.x][index.y][1];

        throw new IllegalArgumentException();
    }

    // Only accepts the four cardinal directions
    public int getStreetWidth(Orientation direction) {
        boolean flip;
        // flip is true for west and east streets, which run along y, so the neighbour search below
        // steps through y.
        if (direction.equals(Orientation.WEST) || direction.equals(Orientation.EAST))
            flip = true;
        else if (direction.equals(Orientation.NORTH) || direction.equals(Orientation.SOUTH))
            flip = false;
        else
            throw new IllegalArgumentException(direction.toString());

        StreetSection streetSection = getStreetSection(direction);

        int thisIndexAlongWall = flip ? index.x : index.y;
        int thisIndexAlongStreet = flip ? index.y : index.x;

        int wallLength = flip ? map.blockGrid[0].length : map.blockGrid.length;

        // With no section on this side, it checks the blocks one step before and after along the
        // street. Bounds checks keep both indices inside 0 to wallLength - 1.
        if (streetSection == null) {
            // Probe the previous block along the street
            if (thisIndexAlongStreet > 0) {
                CityBlock up = RandomPicker.pickCell(map.blockGrid, thisIndexAlongWall, thisIndexAlongStreet - 1, !flip);
                StreetSection upSection = up == null ? null : up.getStreetSection(direction);
                streetSection = upSection;
            }

            // Probe the next block along the street
            if (thisIndexAlongStreet < wallLength - 1) {
                CityBlock down = RandomPicker.pickCell(map.blockGrid, thisIndexAlongWall, thisIndexAlongStreet + 1, !flip);
                StreetSection downSection = down == null ? null : down.getStreetSection(direction);

                // The next block's section wins when none was found yet or when its excess width
                // is larger, so the wider neighbour is used.
                if (streetSection == null || downSection != null && downSection.getExcessWidth() > streetSection.getExcessWidth())
                    streetSection = downSection;
            }
        }

        // Integer halving rounds down: an excess width of 7 gives 3, and no section at all gives
        // 0.
        if (streetSection != null)
            return streetSection.getExcessWidth() / 2;
        else
            return 0;
    }

    /**
     * flip false measures horizontally, using width metrics, plots.length and the WEST and EAST
     * streets; true measures vertically. Example: block 1000 px, 4 plots of 200 px and street
     * widths 20 and 30 leave 1000 - 800 - 20 - 30 = 150. The result goes negative when plots and
     * streets exceed the block.
     */
    public int getInnerLength(boolean flip) {
        int lengthMapPixels = !flip ? map.pixelMetrics.getBlockSizeWidthPX() : map.pixelMetrics.getBlockSizeHeightPX();
        int sizePlots = !flip ? plots.length : plots[0].length;
        int lengthPlotPixels = !flip ? map.pixelMetrics.getPlotSizeWidthPX() : map.pixelMetrics.getPlotSizeHeightPX();
        int lengthBlockPixels = sizePlots * lengthPlotPixels;
        int lengthStreetAPixels = getStreetWidth(!flip ? Orientation.WEST : Orientation.NORTH);
        int lengthStreetBPixels = getStreetWidth(!flip ? Orientation.EAST : Orientation.SOUTH);
        return lengthMapPixels - lengthBlockPixels - lengthStreetAPixels - lengthStreetBPixels;
    }

    public Index getCuldesacIndex() {
        // Checks west, east, north, south in that order and returns the first match. Each side
        // counts only when its cul-de-sac lies on the side facing into this block, as given by
        // culdesacIsNorthOrWestOfIndex. The result is an edge plot offset culdesacPlotOffset along
        // that edge, or null when none matches.
        StreetSection west = getStreetSection(Orientation.WEST);
        if (west != null && west.culdesac != null && !west.culdesacIsNorthOrWestOfIndex)
            return new Index(0, map.culdesacPlotOffset);

        StreetSection east = getStreetSection(Orientation.EAST);
        if (east != null && east.culdesac != null && east.culdesacIsNorthOrWestOfIndex)
            return new Index(plots.length - 1, map.culdesacPlotOffset);

        StreetSection north = getStreetSection(Orientation.NORTH);
        if (north != null && north.culdesac != null && !north.culdesacIsNorthOrWestOfIndex)
            return new Index(map.culdesacPlotOffset, 0);

        StreetSection south = getStreetSection(Orientation.SOUTH);
        if (south != null && south.culdesac != null && south.culdesacIsNorthOrWestOfIndex)
            return new Index(map.culdesacPlotOffset, plots[0].length - 1);

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the index is compared, so blocks from different maps with the same index count as
        // equal.
        return obj instanceof CityBlock && ((CityBlock) obj).index.equals(index);
    }

    @Override
    public int hashCode() {
        // Matches equals by using only the index; (1,2) and (2,1) share hash 3, which is allowed
        // but collides.
        return index.x + index.y;
    }

    @Override
    public String toString() {
        // Joins fixed text with the index and whether getCuldesacIndex is non-null, so it needs
        // map and its street grid set.
        return new String(new char[]{(char) Math.abs(66), (char) (int) Math.abs(108.0),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0F), (char) Math.abs(107),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), (char) Math.abs(116), (char) Math.abs(32)})
                + index.toString()
                + new String(new char[]{',', ' ', (char) (int) Math.abs(104.0), 'a', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), (char) (int) Math.abs(117.0F),
                (char) Math.abs(108), (char) (int) Math.abs(45L), (char) (int) Math.abs(100.0F), 'e', '-',
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
                (char) Math.abs(61)}) + (getCuldesacIndex() != null);
    }
}
