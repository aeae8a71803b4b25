package privabex.engine.server;

import java.util.List;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import privabex.engine.client.config.GameConstants;

/**
 * Part of the stand-in for the game server (not the real server): the comet websocket the client's
 * CometSocketClient connects to. StandInServer mounts it at the client's comet path. Each connection
 * is a {@link CometSocket}; the games they join are kept in {@link CometGames}.
 */
public class CometServlet extends WebSocketServlet {
    private static final long serialVersionUID = 1L;

    private final CometGames games;

    /** the games tell the state of a mission's game its owner dropped from */
    CometServlet(StandInState state) {
        games = new CometGames(state);
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // a game's creation carries the whole map state; a game stays open while nobody talks
        factory.getPolicy().setMaxTextMessageSize(64 * 1024 * 1024);
        factory.getPolicy().setIdleTimeout(24L * 60 * 60 * 1000);
        factory.setCreator((request, response) -> {
            List<String> gameId = request.getParameterMap().get(GameConstants.GAME_ID_PARAMETER);
            return new CometSocket(games, gameId == null || gameId.isEmpty() ? null : gameId.get(0));
        });
    }
}
