/*
 * Structure subtype adding no fields; only its class sets it apart.
 */
package privabex.engine.client.domain.map.generation.model;

public class StructureRowhousesTriplePlot extends Structure {

  private static final long serialVersionUID = 1L;

  @Deprecated
  public StructureRowhousesTriplePlot() {
    super();
  }

}
