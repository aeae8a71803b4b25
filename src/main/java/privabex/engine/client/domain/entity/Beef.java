/*
 * Serializable Persistable holding two Profile references, a count and an update time, with no
 * methods of its own.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class Beef extends Persistable implements Serializable {

	private static final long serialVersionUID = 1L;

	private Profile attacker;
	private Profile attacked;

	private int count;

	private long timeUpdated;

}
