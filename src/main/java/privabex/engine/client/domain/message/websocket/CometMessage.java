/*
 * Serializable root for websocket messages such as CometMessageServer; it holds no state.
 */
package privabex.engine.client.domain.message.websocket;

import java.io.Serializable;

public abstract class CometMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public CometMessage() {
	}
}
