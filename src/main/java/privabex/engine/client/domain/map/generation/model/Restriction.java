/*
 * Serializable holder tying one CityBlockCluster to a restriction; MapModel keeps these in its
 * restrictions list.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Restriction implements Serializable {
    private static final long serialVersionUID = 1L;

    public CityBlockCluster blocks;
}
