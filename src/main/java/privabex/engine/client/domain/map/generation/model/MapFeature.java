/*
 * Serializable record of one feature placed on the generated map: a submap name, block and plot
 * indices, a size in plots and in pixels, and an alignment. It is kept in MapModel.mapFeatures and
 * points back to that map.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Orientation;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class MapFeature implements Serializable {
    private static final long serialVersionUID = 1L;

    public MapModel map;
    public String submapName;
    public Index index;
    public Index indexPlot;
    public int sizePlotsX;
    public int sizePlotsY;
    public int submapWidthPixels;
    public int submapHeightPixels;
    public Orientation alignment;

    @Deprecated
    public MapFeature() {
    }
}
