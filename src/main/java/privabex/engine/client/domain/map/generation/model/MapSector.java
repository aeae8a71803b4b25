/*
 * Serializable rectangular region of the map with a block index, a plot index, a size in plots and
 * a back reference to its MapModel. Instances live in MapModel.sectors, and Jackson identity ids
 * keep the shared map written once.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class MapSector implements Serializable {
    private static final long serialVersionUID = 1L;

    public MapModel map;
    public Index index;
    public Index indexPlot;
    public int sizePlotsX;
    public int sizePlotsY;

    @Deprecated
    public MapSector() {
    }
}
