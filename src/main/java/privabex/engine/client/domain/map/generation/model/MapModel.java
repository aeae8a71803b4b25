/*
 * Root of the generated map that blocks, sectors and features point back to. CityBlock reads
 * blockGrid and streetGrid for street lookups and width searches, pixelMetrics for inner lengths,
 * and culdesacPlotOffset for cul-de-sac plots. The collections start empty, and the grids stay
 * null until assigned.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class MapModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public Plot playerHome;

    public int plotsPerBlockAcross;

    public CityBlock[][] blockGrid;

    /**
     * Indexed [x][y][0 or 1]. Each axis needs one more entry than blockGrid, since CityBlock reads
     * index + 1 for its south and east streets.
     */
    public StreetSection[][][] streetGrid;

    public int culdesacPlotOffset;

    public List<MapFeature> mapFeatures = new ArrayList<>();
    
    public Set<CityBlockCluster> blockClusters = new HashSet<>();

    public List<Fence> fences = new ArrayList<>();

    public MapSector[][] sectors;

    public List<Restriction> restrictions = new ArrayList<>();

    public PixelMetrics pixelMetrics;

    @Deprecated
    public MapModel() {
    }
}
