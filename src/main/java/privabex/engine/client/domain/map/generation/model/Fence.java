/*
 * Plain serializable holder for one fence, with a block index, a plot index, a length in plots, a
 * vertical flag, a FenceType and a CityBlock.FencePlacement. Three boolean flags complete it, all
 * set by direct assignment.
 */
package privabex.engine.client.domain.map.generation.model;

import java.io.Serializable;

import privabex.engine.client.domain.map.FenceType;

public class Fence implements Serializable {
    private static final long serialVersionUID = 1L;

    public Index indexBlock;
    public Index indexPlot;
    public int lengthPlots;
    public boolean vertical;
    public FenceType type;
    public CityBlock.FencePlacement placement;
    public boolean parallelFenceAtBuffer;

    public boolean extendAcrossStreetAtStart;
    public boolean extendAcrossStreetAtEnd;

    @Deprecated
    public Fence() {
    }
}
