/*
 * Structure subtype with no added state beyond its class.
 */
package privabex.engine.client.domain.map.generation.model;

public class StructureHighrise extends Structure {

  private static final long serialVersionUID = 1L;

  @Deprecated
  public StructureHighrise() {
    super();
  }

}
