/*
 * Lists street classes with vertical road width in pixels, centre-stripe flag and sidewalk lane
 * count. Horizontal width is 78% of the vertical width, truncated: STRIPED's 520 becomes 405.
 */
package privabex.engine.client.domain.map.generation.model;

public enum StreetType {

  LOCAL(420, false, 1), STRIPED(520, true, 1), AVENUE(760, true, 2), BOULEVARD(1110, false, 4);

  private StreetType(final int wpx, final boolean stripes, final int squares) {
    this.widthWhenVerticalPX = wpx;
    this.hasCenterStripes = stripes;
    this.sidewalkLanes = squares;
    this.widthWhenHorizontalPX = (int) (this.widthWhenVerticalPX * 0.78F);
  }

  public final boolean hasCenterStripes;

  public final int sidewalkLanes;

  public final int widthWhenHorizontalPX;

  public final int widthWhenVerticalPX;
}
