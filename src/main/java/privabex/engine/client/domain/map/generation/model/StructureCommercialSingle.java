/*
 * Structure subtype adding no fields; only its class distinguishes it.
 */
package privabex.engine.client.domain.map.generation.model;

public class StructureCommercialSingle extends Structure {

  private static final long serialVersionUID = 1L;

  @Deprecated
  public StructureCommercialSingle() {
    super();
  }

}
