/*
 * Serializable group of city blocks; each CityBlock points back to its cluster through its cluster
 * field, and Jackson identity ids let that cycle serialize.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.Set;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class CityBlockCluster implements Serializable {
    private static final long serialVersionUID = 1L;

    public Set<CityBlock> blocks;

    @Deprecated
    public CityBlockCluster() {
    }
}
