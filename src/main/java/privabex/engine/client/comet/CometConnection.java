/*
 * Declares the operations of a comet-style message connection: sending and broadcasting player
 * messages, tracking the connected flag, setting the URL and listener, starting, stopping and
 * handling failures.
 */
package privabex.engine.client.comet;

import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.util.Callback;

public interface CometConnection {


	void sendMessage(CometMessagePlayer notification);


	boolean isConnected();


	void setConnected(Boolean b);


	void setUrl(String url);

	Boolean getConnected();

	void connect();

	void stop();

	void setListener(Callback player);

	void broadcastMessage(CometMessagePlayer messagePlayer);


	boolean onFailure(Throwable error);

}
