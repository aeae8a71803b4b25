/*
 * Holds a saved neighborhood's number and display name; when the given id is not positive, the
 * constructor also hands the new object to PendingRegistry.assignTemporaryId.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

/**
 * With an integer sequence generator, Jackson writes each instance once per document and replaces
 * later references with a generated integer.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Neighborhood extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;
	private int neighborhoodNumber;
	private String name;

	/**
	 * Leaves id at 0 and name null, and unlike the other constructor it does not call
	 * PendingRegistry.
	 */
	@Deprecated
	public Neighborhood() {
	}

	public Neighborhood(long id, int neighborhoodNumber, String name) {
		super();
		this.id = id;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.neighborhoodNumber = neighborhoodNumber;
		this.name = name;
	}

	public int getNeighborhoodNumber() {
		return neighborhoodNumber;
	}

	public String getName() {
		return name;
	}
}
