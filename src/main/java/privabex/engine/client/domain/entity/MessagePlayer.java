/*
 * A message from a sender profile to a receiver profile, with a received flag.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class MessagePlayer extends Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private Profile sender;
	private Profile receiver;
	private boolean received;
}
