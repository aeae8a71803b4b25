/*
 * Serializable base for a building, holding its orientation, the plots it covers and its property
 * type. Jackson's identity info writes repeated references as generated integer ids.
 */
package privabex.engine.client.domain.map.generation.model;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.map.Orientation;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Structure implements Serializable {

  private static final long serialVersionUID = 1L;

  @Deprecated
  public Structure() {
    super();
  }

  public Orientation orientation;

  public List<Plot> plots;

  public PropertyType type;

}
