/*
 * Structure subtype with no extra state; its class alone differs.
 */
package privabex.engine.client.domain.map.generation.model;

public class StructureRowhousesSinglePlot extends Structure {

  private static final long serialVersionUID = 1L;

  @Deprecated
  public StructureRowhousesSinglePlot() {
    super();
  }
}
