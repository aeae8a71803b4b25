/*
 * A message with no fields beyond the inherited text and time.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class MessageAnnouncement extends Message implements Serializable {
	private static final long serialVersionUID = 1L;

}
