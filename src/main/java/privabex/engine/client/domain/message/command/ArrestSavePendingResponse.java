/*
 * Reply with no fields of its own, only a serialVersionUID.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

public class ArrestSavePendingResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

}
