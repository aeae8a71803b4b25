package privabex.engine.server;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Part of the stand-in for the game server (not the real server): the comet websocket the client's
 * CometSocketClient connects to. StandInServer mounts it at the client's comet path.
 */
public class CometServlet extends WebSocketServlet {
    @Override
    public void configure(WebSocketServletFactory factory) {
    }
}
