package privabex.engine.server;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.WriteCallback;

/**
 * Part of the stand-in for the game server (not the real server): one client's comet websocket.
 * Frames going out are Atmosphere's: each message alone in a frame, its length ahead of it, as the
 * client's wasync request (protocol on, message length tracked) reads them.
 */
public class CometSocket extends WebSocketAdapter {
    /** sends the handshake a moment after the upgrade: one sent at once is lost on the client's side */
    private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "comet handshake");
        thread.setDaemon(true);
        return thread;
    });

    private final CometGames games;
    /** the game id the client put on its address when it connected */
    final String addressGameId;

    CometSocket(CometGames games, String addressGameId) {
        this.games = games;
        this.addressGameId = addressGameId;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        super.onWebSocketConnect(session);
        // Atmosphere's handshake, the first message: this connection's tracking id and the time
        LATER.schedule(() -> send(UUID.randomUUID() + "|" + System.currentTimeMillis()), 250, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onWebSocketText(String frame) {
        // the client's frame: a header line, a kind line, the length of the JSON, then the JSON
        String[] lines = frame.split("\n", 4);
        games.received(this, lines.length == 4 ? lines[3] : frame);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        System.out.println("comet: connection failed: " + cause);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        games.closed(this);
    }

    /**
     * sends one message in a frame of its own, led by its length and wasync's length delimiter; the
     * frame is queued, so a client slow to read holds up none of the others (nor the games' lock)
     */
    synchronized void send(String message) {
        if (!isConnected()) {
            return;
        }
        getRemote().sendString(message.length() + "|" + message, new WriteCallback() {
            @Override
            public void writeFailed(Throwable e) {
                System.out.println("comet: sending failed: " + e);
            }

            @Override
            public void writeSuccess() {
            }
        });
    }
}
