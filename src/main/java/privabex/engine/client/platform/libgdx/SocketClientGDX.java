/*
 * Keeps a websocket connection to the comet URL through the wAsync Atmosphere client, sends player
 * data and status as framed strings, and buffers what arrives. The constructor prepares a request
 * builder that is kept for reuse and registers a shutdown hook. open2 then builds a fresh socket
 * with its listeners and opens it. Listener callbacks run on the library's threads and add parsed
 * messages and errors to two lists. dispatchPending drains those lists under the same class-object
 * lock that guards parsing, and hands them on to the loader and the multiplayer manager.
 * webSocketsSupported stays null until the socket opens (true) or fails (false), unless set
 * explicitly.
 */
package privabex.engine.client.platform.libgdx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Function;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.Socket;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.atmosphere.wasync.impl.AtmosphereRequest;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.comet.CometClient2;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.event.general.ApplicationShutdownEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.VoidCallback;

public class SocketClientGDX implements CometClient2 {
    private VoidCallback openHandler;
    /**
     * Parsed messages, added by the message listener on socket threads and removed by
     * dispatchPending, both while holding the SocketClientGDX.class lock.
     */
    private List<CometMessage> incomingMessages = new ArrayList<>();
    /**
     * Errors noticed by the message listener, reported to the loader by dispatchPending.
     */
    private List<Throwable> errors = new ArrayList<>();
    private AtmosphereClient client;
    private AtmosphereRequest.AtmosphereRequestBuilder requestBuilder;
    private Socket socket;
    /**
     * Three states: null while no outcome is known, true after an open or reopen event, false if
     * construction fails or the error listener fires before any open.
     */
    private Boolean webSocketsSupported;
    private CometMessagePlayer lastSentMessage;

    public SocketClientGDX() {
        try {
            // Any Throwable from building the client or the request is caught below and marks
            // websockets unsupported; requestBuilder then remains null.
            client = ClientFactory.getDefault().newClient(AtmosphereClient.class);
            String url = PrivabexEngineCore.getAjaxClient().getCometURL();
            // The builder is kept and built again by each open2, so a URL changed through setUrl
            // applies to the next connection.
            requestBuilder = client.newRequestBuilder()
                    .method(Request.METHOD.GET)
                    .uri(url)
                    .queryString("dsm", "JSON")
                    .queryString("sm", "JSON")
                    .queryString("t", "WA435B")
                    .queryString("c", "1")
                    .queryString("tr", "WebSocket")
                    .trackMessageLength(true)
                    .transport(Request.TRANSPORT.WEBSOCKET);
        } catch (Throwable t) {
            Logger2.warn("Error initializing comet client, setting web sockets support to false: " + t);
            webSocketsSupported = false;
        }

        // The handler closes the socket at shutdown only when it is open or reopened; a failure is
        // only logged, so shutdown goes on.
        ApplicationShutdownEvent.register(new ApplicationShutdownEvent.ApplicationShutdownEventHandler() {
            @Override
            public void handle(ApplicationShutdownEvent event) {
                try {
                    // Close the websocket client when the application shuts down
                    if (isOpen()) {
                        Logger2.info("Killing websocket client");
                        stop();
                    }
                } catch (Exception e) {
                    Logger2.warn("Error killing websocket client: " + e);
                }
            }
        }, true);
    }

    private Socket createSocket() {
        Socket socket = client.create();
        socket.on(Event.MESSAGE, new Function<String>() {
            // The buffer belongs to this listener, so each socket made by open2 starts with an
            // empty one; frames can split or join messages, so text accumulates here until a whole
            // message is present.
            private StringBuffer buffer = new StringBuffer();

            @Override
            public void on(String message) {
                // Such a message is reported as an error, but it is still appended and parsed
                // below.
                if (message.contains("{\"data\": ")) {
                    errors.add(new RuntimeException("Got comet message with default serialization: " + message));
                }
                synchronized (SocketClientGDX.class) {
                    buffer.append(message);
                    CometMessage msg;
                    // Pulls out every complete message in the buffer. A message starts at a JSON
                    // array whose first string begins with the CometMessage package name, and it
                    // ends at the next "#@@#". With one full message followed by half of another,
                    // the loop parses the first, keeps the second's start, and stops when no end
                    // marker follows.
                    do {
                        msg = null;
                        int startMarker = buffer.indexOf("[\"" + CometMessage.class.getPackage().getName());
                        // With no start marker, startMarker is -1 and the search runs from the
                        // beginning; the startMarker >= 0 check below rejects that case.
                        int endMarker = buffer.indexOf("#@@#", startMarker);
                        if (startMarker >= 0 && endMarker > 0) {
                            String messageJSON = buffer.substring(startMarker, endMarker);
                            try {
                                msg = ((PlatformLibGDX) PrivabexEngineCore.getPlatform())
                                        .getJsonMapper().readValue(messageJSON, CometMessage.class);
                                incomingMessages.add(msg);
                                // Keeps only the text after the 4-character delimiter; anything
                                // before startMarker is dropped along with the message.
                                buffer = new StringBuffer(buffer.substring(startMarker + messageJSON.length() + 4));
                            } catch (Exception e) {
                                errors.add(new RuntimeException("Error parsing JSON comet message(s), message start index = " + startMarker + ", message end index = " + endMarker + ", buffer = " + buffer, e));
                                // On a parse failure the whole buffer is discarded and msg stays
                                // null, so the loop ends and the next frame starts fresh.
                                buffer = new StringBuffer();
                            }
                        }
                    } while (msg != null);
                }
            }
        }).on(new Function<Throwable>() {
            @Override
            public void on(Throwable t) {
                // An error before any open event marks websockets unsupported; after a successful
                // open the flag stays true.
                if (webSocketsSupported == null)
                    webSocketsSupported = false;
                String error = new StackTraceFormatter().format(t);
                Logger2.warn("Exception in comet listener: " + error);
                if (error != null && error.indexOf("Unexpected token ILLEGAL") >= 0) {
                    // This may indicate that the message size was too large
                    PrivabexEngineCore.sendRemoteLog("Got exception indicating message size too large! Last sent = " + lastSentMessage);
                }
            }
        });

        // The same listener serves open and reopen events; each one marks websockets supported and
        // runs the open handler if one is set.
        Function openListener = new Function<String>() {
            @Override
            public void on(String e) {
                Logger2.info("Handling socket connection event '" + e + "'");
                webSocketsSupported = true;
                if (openHandler != null) openHandler.perform();
            }
        };
        socket.on(Event.OPEN, openListener);
        socket.on(Event.REOPENED, openListener);

        return socket;
    }

    @Override
    public void open2() {
        try {
            // Calling this while open does nothing; otherwise a new socket with new listeners
            // replaces the previous reference.
            if (!isOpen()) {
                socket = createSocket();
                socket.open(requestBuilder.build());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sendPlayerData(CometMessagePlayer player) {
        try {
            String data = ((PlatformLibGDX) PrivabexEngineCore.getPlatform())
                    .getJsonMapper().writer().writeValueAsString(player);
            // Frame lines are "o", a type letter ("b" here, "p" for status), the JSON length in
            // characters, then the JSON; for data "{}" this sends "o\nb\n2\n{}". socket is null
            // until open2 has run.
            socket.fire("o" + "\n" + "b" + "\n" + data.length() + "\n" + data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setSupported(Boolean supported) {
        webSocketsSupported = supported;
    }

    @Override
    public void sendPlayerStatus(CometMessagePlayer player) {
        try {
            String data = ((PlatformLibGDX) PrivabexEngineCore.getPlatform())
                    .getJsonMapper().writer().writeValueAsString(player);
            socket.fire("o" + "\n" + "p" + "\n" + data.length() + "\n" + data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isOpen() {
        // Only OPEN and REOPENED count as open; before the first open2 the socket is null.
        return socket != null &&
                (socket.status().equals(Socket.STATUS.OPEN) ||
                        socket.status().equals(Socket.STATUS.REOPENED));
    }

    @Override
    public void setOpenHandler(VoidCallback openHandler) {
        this.openHandler = openHandler;
    }

    @Override
    public Boolean isSupported() {
        return webSocketsSupported;
    }

    /**
     * Dispatches the errors and messages collected by the socket listeners since the last call.
     */
    public void dispatchPending() {
        // Uses the lock the message listener holds while parsing. Each item is removed before it
        // is handed on, so if a handler throws, that item is gone and the rest wait for the next
        // call.
        synchronized (SocketClientGDX.class) {
            if (!errors.isEmpty()) {
                Iterator<Throwable> iterator = errors.iterator();
                while (iterator.hasNext()) {
                    Throwable e = iterator.next();
                    iterator.remove();
                    PrivabexEngineCoreLoader.getInstance().onError(e);
                }
            }
            if (!incomingMessages.isEmpty()) {
                Iterator<CometMessage> iterator = incomingMessages.iterator();
                while (iterator.hasNext()) {
                    CometMessage message = iterator.next();
                    iterator.remove();
                    MultiplayerManager.getInstance().handleCometMessage(message);
                }
            }
        }
    }

    @Override
    public void setUrl(String url) {
        // Changes only the builder; a socket that is already open keeps its old URL until open2
        // makes a new one.
        requestBuilder.uri(url);
    }

    @Override
    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Handles client errors.
     *
     * @param t The exception thrown.
     * @return Flag indicating if the error was handled or not.
     */
    @Override
    public boolean handleError(Throwable t) {
        // Every error is reported back as unhandled.
        return false;
    }
}
