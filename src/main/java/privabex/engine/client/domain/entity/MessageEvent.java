/*
 * A message to one receiving profile, with a received flag and a worker status.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class MessageEvent extends Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private Profile receiver;
	private boolean received;
	private WorkerStatus worker;
}
