/*
 * Models one street segment between two grid indices of a map. It holds the segment's type, an
 * optional cul-de-sac end and a link to the MapModel that supplies pixel metrics, plot counts and
 * the street grid. Most methods work out orientation from the two endpoints: equal y means
 * horizontal. Width, sidewalk and cul-de-sac lookups branch on that test. Width methods add the
 * StreetType's road width to sidewalk lanes scaled by the map's pixel metrics, and intersection
 * checks read neighbouring cells of map.streetGrid. Equality and hashing depend only on the two
 * endpoints.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Mapper;

// street segment between two grid indices
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class StreetSection implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Sets up only the connecting-street set. Endpoints, type and map stay null and must be assigned
   * before equals, hashCode or any width method runs.
   */
  @Deprecated
  public StreetSection() {
    super();
    this._connectingStreets = new HashSet<>();
  }

  /**
   * Subtracts a LOCAL street's road width from this section's total width. The LOCAL width has no
   * sidewalks, so even a LOCAL section returns its two sidewalks. For example, a horizontal AVENUE
   * gives 592 + 4 sidewalk widths - 327, which is 265 plus four horizontal sidewalk widths.
   */
  public int getExcessWidth() {
    return this.getTotalWidth() - ((this.indexNorthOrWest.y == this.indexSouthOrEast.y) ? StreetType.LOCAL.widthWhenHorizontalPX : StreetType.LOCAL.widthWhenVerticalPX);
  }

  // plot index of the cul-de-sac within the given block, or null if there is none on that side
  public Index getCuldesacIndex(final CityBlock block) {
    // Returns null when there is no cul-de-sac or no block.
    if (this.culdesac == null || block == null) {
      return null;
    } else {
      if (this.indexNorthOrWest.y == this.indexSouthOrEast.y) {
        // horizontally oriented
        if (this.equals(block.getStreetSection(Orientation.NORTH))) {
          // This section is the block's north street, so the block lies south of it. A cul-de-sac
          // flagged north/west of the street gives null for this block.
          if (this.culdesacIsNorthOrWestOfIndex) {
            return null;
          } else {
            // A cul-de-sac at the west endpoint takes column culdesacPlotOffset, otherwise the
            // mirrored column from the east edge, in row 0. With 6 plots across and offset 1, that
            // is column 1 or column 4.
            if (this.culdesac.equals(this.indexNorthOrWest)) {
              return new Index(this.map.culdesacPlotOffset, 0); //north-west corner
            } else {
              return new Index(this.map.plotsPerBlockAcross - (this.map.culdesacPlotOffset + 1), 0); //north-east corner
            }
          }
        } else if (this.equals(block.getStreetSection(Orientation.SOUTH))) {
          if (this.culdesacIsNorthOrWestOfIndex) {
            if (this.culdesac.equals(this.indexNorthOrWest)) {
              // Row plotsPerBlockAcross - 1 is the block's last row, and the column follows the
              // same west/east mirroring.
              return new Index(this.map.culdesacPlotOffset, this.map.plotsPerBlockAcross - 1); //south-west corner
            } else {
              return new Index(this.map.plotsPerBlockAcross - (this.map.culdesacPlotOffset + 1), this.map.plotsPerBlockAcross - 1); //south-east corner
            }
          } else {
            return null;
          }
        } else {
          // Reached when the block has this section as neither its north nor its south street.
          throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(83L),
              (char) (int) Math.abs(117.0F), 'p', 'p', (char) (int) Math.abs(108.0F),
              (char) Math.abs(105), (char) (int) Math.abs(101.0), (char) Math.abs(100), ' ',
              (char) (int) Math.abs(98.0), (char) (int) Math.abs(108L), 'o', (char) Math.abs(99), 'k',
              (char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(115L),
              (char) Math.abs(32), 'n', 'o', 't', (char) (int) Math.abs(32.0), (char) Math.abs(111),
              (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F),
              'h', 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(115.0F),
              (char) (int) Math.abs(105L), 'd', (char) (int) Math.abs(101.0), ' ',
              (char) (int) Math.abs(111L), (char) (int) Math.abs(102L), (char) (int) Math.abs(32L),
              (char) Math.abs(116), (char) (int) Math.abs(104.0F), (char) Math.abs(105),
              (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116L),
              'r', (char) (int) Math.abs(101L), (char) Math.abs(101), 't'}));
        }
      } else {
        // vertically oriented
        if (this.equals(block.getStreetSection(Orientation.EAST))) {
          // This section is the block's east street, so only a cul-de-sac flagged north/west maps
          // into it. It goes in the last column, at row offset or the mirrored row, by which
          // endpoint holds the cul-de-sac.
          if (this.culdesacIsNorthOrWestOfIndex) {
            if (this.culdesac.equals(this.indexNorthOrWest)) {
              return new Index(this.map.plotsPerBlockAcross - 1, this.map.culdesacPlotOffset); //north-east corner
            } else {
              return new Index(this.map.plotsPerBlockAcross - 1, (this.map.plotsPerBlockAcross - (this.map.culdesacPlotOffset + 1))); //south-east corner
            }
          } else {
            return null;
          }
        } else if (this.equals(block.getStreetSection(Orientation.WEST))) {
          // As the block's west street, a north/west-flagged cul-de-sac belongs to the other
          // block, so null is returned.
          if (this.culdesacIsNorthOrWestOfIndex) {
            return null;
          } else {
            if (this.culdesac.equals(this.indexNorthOrWest)) {
              return new Index(0, this.map.culdesacPlotOffset); //north-west corner
            } else {
              return new Index(0, this.map.plotsPerBlockAcross - (this.map.culdesacPlotOffset + 1)); //south-west corner
            }
          }
        } else {
          // Reached when the block has this section as neither its east nor its west street.
          throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(83.0),
              (char) (int) Math.abs(117.0F), (char) (int) Math.abs(112.0), 'p', 'l',
              (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L), (char) Math.abs(100), ' ',
              (char) (int) Math.abs(98.0), 'l', (char) Math.abs(111), (char) (int) Math.abs(99.0F),
              (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
              (char) Math.abs(115), ' ', 'n', 'o', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
              'o', 'n', ' ', (char) (int) Math.abs(116.0F), 'h', (char) (int) Math.abs(101.0), ' ',
              (char) Math.abs(115), (char) Math.abs(105), 'd', (char) (int) Math.abs(101.0),
              (char) (int) Math.abs(32L), (char) Math.abs(111), 'f', (char) (int) Math.abs(32L),
              (char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(105L),
              (char) (int) Math.abs(115L), (char) Math.abs(32), (char) (int) Math.abs(115.0), 't',
              (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101.0F),
              (char) (int) Math.abs(116.0)}));
        }
      }
    }
  }

  /**
   * Width of one side's sidewalk, measured across the street: the horizontal sidewalk width for horizontal sections,
   * the vertical sidewalk width for vertical ones.
   */
  public int getSidewalkWidth() {
    // Covers one side only, lane count times the per-lane pixel width. An AVENUE has two lanes, so
    // it is twice the sidewalk width.
    if (this.indexNorthOrWest.y == this.indexSouthOrEast.y) {
      // horizontally oriented
      return this.type.sidewalkLanes * this.map.pixelMetrics.getSidewalkWidthHorizontalPX();
    } else {
      // vertically oriented
      return this.type.sidewalkLanes * this.map.pixelMetrics.getSidewalkWidthVerticalPX();
    }
  }

  /**
   * Road width for the orientation plus sidewalk lanes on both sides. A vertical BOULEVARD gives
   * 1110 + 8 vertical sidewalk widths.
   */
  public int getTotalWidth() {
    int widthWhile, lanes;
    if (this.indexNorthOrWest.y == this.indexSouthOrEast.y) {
      // horizontally oriented
      widthWhile = this.type.widthWhenHorizontalPX;
      // sidewalks on both sides
      lanes = this.type.sidewalkLanes * 2;
      return widthWhile + (lanes * this.map.pixelMetrics.getSidewalkWidthHorizontalPX());
    } else {
      // vertically oriented
      widthWhile = this.type.widthWhenVerticalPX;
      // sidewalks on both sides
      lanes = this.type.sidewalkLanes * 2;
      return widthWhile + (lanes * this.map.pixelMetrics.getSidewalkWidthVerticalPX());
    }
  }

  // whether at least two other non-local streets meet this section at [index]
  public boolean isIntersectionAt(final Index index) {
    // Precondition: index must be one of this section's two endpoints. Otherwise the exception
    // message includes both the index and this section.
    if (index == null || !(index.equals(this.indexNorthOrWest) || index.equals(this.indexSouthOrEast))) {
      throw new IllegalArgumentException(new String(new char[]{(char) (int) Math.abs(84L), 'h', 'e', ' ',
          (char) (int) Math.abs(115.0F), (char) (int) Math.abs(117.0), (char) Math.abs(112),
          (char) (int) Math.abs(112.0), 'l', (char) Math.abs(105), (char) (int) Math.abs(101.0), 'd',
          (char) (int) Math.abs(32.0F), 'i', 'n', 'd', (char) (int) Math.abs(101.0F),
          (char) (int) Math.abs(120L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(91.0F)}) + index
          + new String(new char[]{']', (char) Math.abs(32), (char) Math.abs(105),
          (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0), 'o',
          (char) Math.abs(116), (char) (int) Math.abs(32L), 'p', (char) (int) Math.abs(97L),
          (char) (int) Math.abs(114L), (char) Math.abs(116), (char) (int) Math.abs(32.0F),
          (char) (int) Math.abs(111.0), 'f', (char) Math.abs(32), 't', (char) Math.abs(104),
          (char) Math.abs(105), (char) (int) Math.abs(115.0), (char) Math.abs(32),
          (char) (int) Math.abs(115.0), (char) Math.abs(116), (char) Math.abs(114), 'e',
          (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), ' ', 's', (char) (int) Math.abs(101L),
          'c', (char) Math.abs(116), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F),
          (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + this
          + new String(new char[]{(char) Math.abs(93)}));
    } else if (this.type.equals(StreetType.LOCAL)) {
      // A LOCAL section never counts as an intersection, whatever meets it.
      return false;
    } else {
      // A neighbour qualifies when it is present, is not this section (compared by endpoints) and
      // is not LOCAL.
      final Mapper<StreetSection, Boolean> connects = new Mapper<StreetSection, Boolean>() {

        @Override
        public Boolean perform(final StreetSection streetSection) {
          return streetSection != null && !streetSection.equals(StreetSection.this) && !streetSection.type.equals(StreetType.LOCAL);
        }
      };
      // count qualifying streets in the grid cells around the index
      int connectedStreets = 0;
      // Reads four grid slots at the index: layer 0 at x-1 and at x, and layer 1 at y-1 and at y.
      // Both coordinates must therefore be at least 1.
      if (connects.perform(this.map.streetGrid[index.x - 1][index.y][0])) {
        ++connectedStreets;
      }
      if (connects.perform(this.map.streetGrid[index.x][index.y - 1][1])) {
        ++connectedStreets;
      }
      if (connects.perform(this.map.streetGrid[index.x][index.y][0])) {
        ++connectedStreets;
      }
      if (connects.perform(this.map.streetGrid[index.x][index.y][1])) {
        ++connectedStreets;
      }
      // Needs at least two qualifying neighbours besides this one. A lone straight continuation
      // gives 1, so false; that continuation plus one cross street gives 2, so true.
      return connectedStreets >= 2;
    }
  }

  /**
   * Vertical when both endpoints share x.
   */
  public boolean isVertical() {
    return this.indexNorthOrWest.x == this.indexSouthOrEast.x;
  }

  @Override
  public boolean equals(final Object o) {
    // Also returns false for null.
    if (!(o instanceof StreetSection)) {
      return false;
    }
    final StreetSection section = (StreetSection) o;
    // Compares only the endpoints in order, ignoring type, cul-de-sac and map.
    return section.indexNorthOrWest.equals(this.indexNorthOrWest) && section.indexSouthOrEast.equals(this.indexSouthOrEast);
  }

  @Override
  public int hashCode() {
    // Sums the endpoint hashes, so equal sections always hash alike.
    return this.indexNorthOrWest.hashCode() + this.indexSouthOrEast.hashCode();
  }

  @Override
  public String toString() {
    // Joins the type, one of two fixed labels chosen by the equal-y test, and both endpoints.
    return new StringBuilder()
      .append(this.type)
      .append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40.0)}))
      .append(this.indexNorthOrWest.y == this.indexSouthOrEast.y
          ? new String(new char[]{(char) Math.abs(104), (char) Math.abs(111), (char) (int) Math.abs(114.0),
          (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0), 'o', (char) (int) Math.abs(110.0),
          (char) (int) Math.abs(116.0), (char) Math.abs(97), 'l'})
          : new String(new char[]{'v', 'e', 'r', (char) (int) Math.abs(116.0F), (char) Math.abs(105), 'c',
          (char) (int) Math.abs(97.0F), 'l'}))
      .append(new String(new char[]{(char) Math.abs(41), (char) Math.abs(32)}))
      .append(new String(new char[]{(char) (int) Math.abs(32L), 'f', (char) (int) Math.abs(114L),
          (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0),
          (char) (int) Math.abs(91L)}))
      .append(this.indexNorthOrWest)
      .append(new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0),
          (char) Math.abs(116), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0F),
          (char) (int) Math.abs(91L)}))
      .append(this.indexSouthOrEast)
      .append(new String(new char[]{(char) (int) Math.abs(93L)}))
      .toString();
  }

  /**
   * Endpoint holding the cul-de-sac, or null if none. It is compared against indexNorthOrWest to
   * pick the plot column or row.
   */
  public Index culdesac;
  /**
   * Which side of the street the cul-de-sac lies on. It decides which bordering block gets a plot
   * index.
   */
  public boolean culdesacIsNorthOrWestOfIndex;

  public Index indexNorthOrWest;

  public Index indexSouthOrEast;

  /**
   * Supplies pixel metrics, plotsPerBlockAcross, culdesacPlotOffset and the street grid.
   */
  public MapModel map;

  /**
   * Created empty by the constructor.
   */
  Set<StreetSection> _connectingStreets;

  /**
   * Coordinate across the section: x when vertical, y when horizontal.
   */
  private transient BiFunction<StreetSection, Index, Integer> getOffset = new BiFunction<StreetSection, Index, Integer>() {

    @Override
    public Integer apply(final StreetSection section, final Index index) {
      if (section.isVertical()) {
        return index.x;
      } else {
        return index.y;
      }
    }
  };

  /**
   * Coordinate along the section: y when vertical, x when horizontal.
   */
  private transient BiFunction<StreetSection, Index, Integer> getPosition = new BiFunction<StreetSection, Index, Integer>() {

    @Override
    public Integer apply(final StreetSection section, final Index index) {
      if (section.isVertical()) {
        return index.y;
      } else {
        return index.x;
      }
    }
  };

  /**
   * Drives the road width, the sidewalk lane count and the LOCAL checks.
   */
  public StreetType type;

}
