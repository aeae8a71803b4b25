/*
 * Enumerates zoning categories: ANY plus three specific building kinds.
 */
package privabex.engine.client.domain.map.generation.model;

public enum Zoning {

  ANY, RESIDENTIAL_ROWHOUSES, RESIDENTIAL_HIGHRISE, COMMERCIAL_SINGLE

}
