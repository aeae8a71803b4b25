package privabex.engine.client.domain.map.generation.model;

import java.io.Serializable;

/**
 * Pixel sizes used to lay out the map. There are no setters, so values change only through the
 * full constructor. The deprecated constructor leaves every size at 0, which makes
 * CityBlock.getInnerLength reduce to minus the street widths.
 */
public class PixelMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    private int sidewalkWidthVerticalPX;
    private int sidewalkWidthHorizontalPX;
    private int plotSizeWidthPX;
    private int plotSizeHeightPX;
    private int blockSizeWidthPX;
    private int blockSizeHeightPX;

    @Deprecated
    public PixelMetrics() {
    }

    public PixelMetrics(int sidewalkWidthVerticalPX, int sidewalkWidthHorizontalPX, int plotSizeWidthPX, int plotSizeHeightPX, int blockSizeWidthPX, int blockSizeHeightPX) {
        this.sidewalkWidthVerticalPX = sidewalkWidthVerticalPX;
        this.sidewalkWidthHorizontalPX = sidewalkWidthHorizontalPX;
        this.plotSizeWidthPX = plotSizeWidthPX;
        this.plotSizeHeightPX = plotSizeHeightPX;
        this.blockSizeWidthPX = blockSizeWidthPX;
        this.blockSizeHeightPX = blockSizeHeightPX;
    }

    /**
     * @return the size in pixels of a block on the vertical axis
     */
    public int getBlockSizeHeightPX() {
        return blockSizeHeightPX;
    }

    /**
     * @return the size in pixels of a block on the horizontal axis
     */
    public int getBlockSizeWidthPX() {
        return blockSizeWidthPX;
    }

    /**
     * @return the size in pixels of a plot on the vertical axis
     */
    public int getPlotSizeHeightPX() {
        return plotSizeHeightPX;
    }

    /**
     * @return the size in pixels of a plot on the horizontal axis
     */
    public int getPlotSizeWidthPX() {
        return plotSizeWidthPX;
    }

    public int getSidewalkWidthHorizontalPX() {
        return sidewalkWidthHorizontalPX;
    }

    public int getSidewalkWidthVerticalPX() {
        return sidewalkWidthVerticalPX;
    }
}
