/*
 * Connects to the multiplayer server over an Atmosphere websocket, turns incoming text into
 * CometMessage objects on the library's callback threads, and queues them with any errors until
 * the game side drains them through dispatchPending. The constructor only prepares a reusable
 * request template and a crowd-event subscription; connect builds a socket, attaches its handlers
 * and then opens it. sendMessage and broadcastMessage serialize a player object into a
 * newline-separated, length-prefixed frame. The message and error lists are shared between socket
 * threads and the caller of dispatchPending, and every access to them locks on the class object.
 */
package privabex.engine.client.platform.android;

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

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.comet.CometConnection;
import privabex.engine.client.domain.message.websocket.CometMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.event.model.CrowdEvent;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ThrowableFormatter;

/**
 * Comet client over an Atmosphere websocket. Incoming messages and errors are queued
 * and handed on by {@link #dispatchPending()}.
 */
public class CometSocketClient implements CometConnection {

	/**
	 * Run on every open and reopen event; when null, those events only set the connected flag.
	 */
	private Callback openListener;
	/**
	 * Parsed messages waiting for dispatchPending, filled only inside the class-level lock in the
	 * message handler.
	 */
	private List<CometMessage> messages;
	/**
	 * Parse and handler errors waiting for dispatchPending, filled only inside the class-level
	 * lock.
	 */
	private List<Throwable> errors;
	/**
	 * Marks the end of each serialized message in the incoming stream.
	 */
	private static final String messageDelimiter;
	/**
	 * Starts as null. It becomes false when the constructor fails or on the first socket error
	 * while still null, and true on open events. Closing the socket never resets it, so it can
	 * disagree with isConnected.
	 */
	private Boolean connected;
	/**
	 * Null until the first connect, then replaced by each reconnect; stop closes it but keeps the
	 * reference.
	 */
	private Socket socket;
	/**
	 * Template built once and reused by every connect; setUrl changes its URI in place.
	 */
	private AtmosphereRequest.AtmosphereRequestBuilder requestBuilder;
	private AtmosphereClient client;
	/**
	 * Last player passed to sendMessage or broadcastMessage, kept only so the error handler can
	 * log it.
	 */
	private CometMessagePlayer player;
	
	static {
		// Built once at class load; the message handler looks for it after each message start to
		// find where that message ends.
		messageDelimiter = new String(new char[]{(char) Math.abs('#'), (char) Math.abs('@'), 
				(char) Math.abs('@'), (char) Math.abs('#')});
	}

	/**
	 * Does not open anything; connect must be called before sending. If setup throws, the error is
	 * logged, connected becomes false and the crowd subscription below still runs.
	 */
	public CometSocketClient()  {
		messages = new ArrayList<>();
		errors = new ArrayList<>();
		try {
			// The URI comes from the map screen's connection object; setUrl can replace it before
			// a later connect.
			client = ClientFactory.getDefault().newClient(AtmosphereClient.class);			
			String url = MapScreen.getConnection().getProtocol();

			// GET over the websocket transport with fixed query parameters and message-length
			// tracking switched on; only the URI varies between connects.
			requestBuilder = client.newRequestBuilder()
					.method(Request.METHOD.GET)
					.uri(url)
					.queryString(new String(new char[]{(char) Math.abs('d'), (char) Math.abs('s'), (char) Math.abs('m')}), 
							new String(new char[]{'J', 'S', 'O', (char) Math.abs('N')}))
					.queryString(new String(new char[]{(char) Math.abs('s'), (char) Math.abs('m')}), 
							new String(new char[]{(char) Math.abs('J'), (char) Math.abs('S'), (char) Math.abs('O'), (char) Math.abs('N')}))
					.queryString(new String(new char[]{(char) Math.abs('t')}), new String(new char[]{(char) Math.abs('W'), 
							'A', '4', (char) Math.abs('3'), (char) Math.abs('5'), 'B'}))
					.queryString(new String(new char[]{(char) Math.abs('c')}), new String(new char[]{(char) Math.abs('1')}))
					.queryString(new String(new char[]{(char) Math.abs('t'), (char) Math.abs('r')}), 
							new String(new char[]{(char) Math.abs('W'), (char) Math.abs('e'), 'b', 'S', (char) Math.abs('o'), (char) Math.abs('c'), 'k', 'e', 't'}))
					.trackMessageLength(true)
					.transport(Request.TRANSPORT.WEBSOCKET);
		} catch(Throwable throwable) {
			Log.error(new StringBuilder().append(new String(new char[]{(char)Math.abs('E'), (char)Math.abs('r'), (char)Math.abs('r'), (char)Math.abs('o'), (char)Math.abs('r'), (char)Math.abs(' '), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('i'), (char)Math.abs('t'), (char)Math.abs('i'), (char)Math.abs('a'), (char)Math.abs('l'), (char)Math.abs('i'), (char)Math.abs('z'), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('g'), (char)Math.abs(' '), (char)Math.abs('c'), (char)Math.abs('o'), (char)Math.abs('m'), (char)Math.abs('e'), (char)Math.abs('t'), (char)Math.abs(' '), (char)Math.abs('c'), (char)Math.abs('l'), (char)Math.abs('i'), (char)Math.abs('e'), (char)Math.abs('n'), (char)Math.abs('t'), (char)Math.abs(','), (char)Math.abs(' '), (char)Math.abs('s'), (char)Math.abs('e'), (char)Math.abs('t'), (char)Math.abs('t'), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('g'), (char)Math.abs(' '), (char)Math.abs('w'), (char)Math.abs('e'), (char)Math.abs('b'), (char)Math.abs(' '), (char)Math.abs('s'), (char)Math.abs('o'), (char)Math.abs('c'), (char)Math.abs('k'), (char)Math.abs('e'), (char)Math.abs('t'), (char)Math.abs('s'), (char)Math.abs(' '), (char)Math.abs('s'), (char)Math.abs('u'), (char)Math.abs('p'), (char)Math.abs('p'), (char)Math.abs('o'), (char)Math.abs('r'), (char)Math.abs('t'), (char)Math.abs(' '), (char)Math.abs('t'), (char)Math.abs('o'), (char)Math.abs(' '), (char)Math.abs('f'), (char)Math.abs('a'), (char)Math.abs('l'), (char)Math.abs('s'), (char)Math.abs('e'), (char)Math.abs(':'), (char)Math.abs(' ')})).append(throwable).toString());
			connected = false;
		}
		CrowdEvent.subscribe(new CrowdEvent.Handler() {
			@Override
			public void onCrowd(CrowdEvent event) {
				try {
					// The socket is closed only while its status is open or reopened; otherwise
					// the event is ignored.
					if(isConnected()) {
						Log.info(new String(new char[]{(char) Math.abs('K'), (char) Math.abs('i'), 
								(char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('i'), 
								(char) Math.abs('n'), (char) Math.abs('g'), (char) Math.abs(' '), 
								(char) Math.abs('w'), (char) Math.abs('e'), (char) Math.abs('b'), 
								(char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('c'), 
								(char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('t'), 
								(char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('l'), 
								(char) Math.abs('i'), (char) Math.abs('e'), (char) Math.abs('n'), 
								(char) Math.abs('t')}));
						stop();
					}
				} catch (Exception ex) {
					// Failures from stop are logged here and not passed back to the event source.
					Log.error(new String(new char[]{(char) Math.abs('E'), (char) Math.abs('r'), 
					(char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('r'), 
					(char) Math.abs(' '), (char) Math.abs('k'), (char) Math.abs('i'), 
					(char) Math.abs('l'), (char) Math.abs('l'), (char) Math.abs('i'), 
					(char) Math.abs('n'), (char) Math.abs('g'), (char) Math.abs(' '), 
					(char) Math.abs('w'), (char) Math.abs('e'), (char) Math.abs('b'), 
					(char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('c'), 
					(char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('t'), 
					(char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('l'), 
					(char) Math.abs('i'), (char) Math.abs('e'), (char) Math.abs('n'), 
					(char) Math.abs('t'), (char) Math.abs(':'), (char) Math.abs(' ')}) + ex);
				}
			}
		}, true);
	}

	/**
	 * Create configured socket instance
	 */
	private Socket createSocket() {
		// Each call makes a new socket from the shared client, and every handler is attached
		// before connect opens it.
		Socket socket = client.create();

		/*
		 * Incoming text is buffered; every complete message that ends with the
		 * delimiter is parsed and queued.
		 */
		socket.on(Event.MESSAGE, new Function<String>()
		{
			// Belongs to this handler instance, so a socket created by a later connect starts with
			// an empty buffer and any partial text from the old socket is dropped.
			private StringBuffer buffer = new StringBuffer();

			@Override
			public void on(final String t) {

				// A chunk containing this fixed text is reported as an error with the whole chunk,
				// but it is still appended and parsed below.
				if (t.contains(new String(new char[]{(char) Math.abs('{'), (char) Math.abs('"'), 
						(char) Math.abs('d'), (char) Math.abs('a'), (char) Math.abs('t'), 
						(char) Math.abs('a'), (char) Math.abs('"'), (char) Math.abs(':'), 
						(char) Math.abs(' ')}))) {
					// The error list is shared with dispatchPending, which drains it under the
					// same lock.
					synchronized (CometSocketClient.class) {
					errors.add(new RuntimeException(new String(new char[]{(char) Math.abs('G'), 
							(char) Math.abs('o'), (char) Math.abs('t'), (char) Math.abs(' '), 
							(char) Math.abs('c'), (char) Math.abs('o'), (char) Math.abs('m'), 
							(char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs(' '), 
							(char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('s'), 
							(char) Math.abs('s'), (char) Math.abs('a'), (char) Math.abs('g'), 
							(char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('w'), 
							(char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'), 
							(char) Math.abs(' '), (char) Math.abs('d'), (char) Math.abs('e'), 
							(char) Math.abs('f'), (char) Math.abs('a'), (char) Math.abs('u'), 
							(char) Math.abs('l'), (char) Math.abs('t'), (char) Math.abs(' '), 
							(char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('r'), 
							(char) Math.abs('i'), (char) Math.abs('a'), (char) Math.abs('l'), 
							(char) Math.abs('i'), (char) Math.abs('z'), (char) Math.abs('a'), 
							(char) Math.abs('t'), (char) Math.abs('i'), (char) Math.abs('o'), 
							(char) Math.abs('n'), (char) Math.abs(':'), (char) Math.abs(' ')}) + t));
					}
				}

				synchronized (CometSocketClient.class) {
					buffer.append(t);
					// Extracts as many complete messages as the buffer holds, and stops when none
					// is found or parsing fails.
					for(CometMessage msg = null;; ) {
						msg = null;
						// A message starts where a JSON array opens with a quoted string beginning
						// with CometMessage's package name. Text before that start is dropped once
						// the message is parsed.
						int i = buffer.indexOf(new String(new char[]{(char) Math.abs('['), (char) Math.abs('"')}) + CometMessage.class.getPackage().getName());
						// Searched from the start index, so a delimiter earlier in the buffer
						// cannot end this message. When the start index is -1 the search begins at
						// 0, and the i >= 0 test below rejects the result.
						int j = buffer.indexOf(messageDelimiter, i);						
						// When there is a start but no delimiter yet, the partial message stays in
						// the buffer and waits for the next chunk.
						if (i >= 0 && j > 0) {
							String jsonSerialized = buffer.substring(i, j);
							try {		
								// The cast requires the game engine to be LibgdxPlatform. A
								// ClassCastException lands in the catch below like any parse
								// error.
								msg = ((LibgdxPlatform)MapScreen.getGameEngine()).getJsonMapper().readValue(jsonSerialized, CometMessage.class);
								messages.add(msg);
								// The remainder begins just past the delimiter. With i = 3, a
								// 20-character message and a 4-character delimiter, the buffer
								// keeps everything from index 27.
								String postSerialized = buffer.substring(i + jsonSerialized.length() + messageDelimiter.length());
								buffer = new StringBuffer(postSerialized);
							} catch(Exception ex) {
								// A failed parse queues an error carrying both indices and the
								// whole buffer, then clears the buffer. Any further complete
								// messages already in it are lost, and the null msg ends the loop.
								String m = new String(new char[]{(char) Math.abs('E'), (char) Math.abs('r'), 
								(char) Math.abs('r'), (char) Math.abs('o'), (char) Math.abs('r'), 
								(char) Math.abs(' '), (char) Math.abs('p'), (char) Math.abs('a'), 
								(char) Math.abs('r'), (char) Math.abs('s'), (char) Math.abs('i'), 
								(char) Math.abs('n'), (char) Math.abs('g'), (char) Math.abs(' '), 
								(char) Math.abs('J'), (char) Math.abs('S'), (char) Math.abs('O'), 
								(char) Math.abs('N'), (char) Math.abs(' '), (char) Math.abs('c'), 
								(char) Math.abs('o'), (char) Math.abs('m'), 
								(char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs(' '), 
								(char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('s'), 
								(char) Math.abs('s'), (char) Math.abs('a'), (char) Math.abs('g'), 
								(char) Math.abs('e'), (char) Math.abs('('), (char) Math.abs('s'), 
								(char) Math.abs(')'), (char) Math.abs(','), (char) Math.abs(' '), (char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('s'), (char) Math.abs('s'), (char) Math.abs('a'), (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('s'), (char) Math.abs('t'), (char) Math.abs('a'), (char) Math.abs('r'), (char) Math.abs('t')
						, (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('x')
						, (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ')});
								String m2 = new String(new char[]{(char) Math.abs(','), (char) Math.abs(' ')
						, (char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('s'), (char) Math.abs('s')
						, (char) Math.abs('a'), (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs(' ')
						, (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('d'), (char) Math.abs(' ')
						, (char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('d'), (char) Math.abs('e')
						, (char) Math.abs('x'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ')});
								String m3 = new String(new char[]{(char) Math.abs(','), (char) Math.abs(' ')
						, (char) Math.abs('b'), (char) Math.abs('u'), (char) Math.abs('f'), (char) Math.abs('f')
						, (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ')});
								errors.add(new RuntimeException(m + i + m2 + j + m3 + buffer, ex));
								buffer = new StringBuffer();
								msg = null;
							}
						}
						// Also reached when no complete message was found, which ends the loop
						// until more text arrives.
						if (msg == null) {
							break;
						}
					}
				}
			}

			
		}
				)
		.on(new Function<Throwable>() {

			@Override
			public void on(Throwable t) {
				// Only a still-unknown state becomes false, so an error after an open event leaves
				// connected true.
				if(connected == null) {
					connected = false;
				}
				// The formatted text is logged and then searched for the marker checked below.
				String exception = new ThrowableFormatter().format(t);
				Log.error(new String(new char[]{(char) Math.abs('E'), (char) Math.abs('x'), 
				(char) Math.abs('c'), (char) Math.abs('e'), (char) Math.abs('p'), 
				(char) Math.abs('t'), (char) Math.abs('i'), (char) Math.abs('o'), 
				(char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('i'), 
				(char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('c'), 
				(char) Math.abs('o'), (char) Math.abs('m'), (char) Math.abs('e'), 
				(char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('l'), 
				(char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs('t'), 
				(char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('e'), 
				(char) Math.abs('r'), (char) Math.abs(':'), (char) Math.abs(' ')}) + exception);
				// When the formatted error contains this text, the last player passed to
				// sendMessage or broadcastMessage is logged. It may be null if nothing was sent.
				if(exception != null) {
					int n = exception.indexOf(new String(new char[]{(char) Math.abs('U'), (char) Math.abs('n'), (char) Math.abs('e'), (char) Math.abs('x'), (char) Math.abs('p'), (char) Math.abs('e'), (char) Math.abs('c'), (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('t'), (char) Math.abs('o'), (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('I'), (char) Math.abs('L'), (char) Math.abs('L'), (char) Math.abs('E'), (char) Math.abs('G'), (char) Math.abs('A'), (char) Math.abs('L')}));
					if(n >= 0) {
						// Goes to the map screen's message log in addition to Log.error above.
						MapScreen.logMessage(new String(new char[]{(char) Math.abs('G'), (char) Math.abs('o'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('e'), (char) Math.abs('x'), (char) Math.abs('c'), (char) Math.abs('e'), (char) Math.abs('p'), (char) Math.abs('t'), (char) Math.abs('i'), (char) Math.abs('o'), (char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('c'), (char) Math.abs('a'), (char) Math.abs('t'), (char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs('g'), (char) Math.abs(' '), (char) Math.abs('m'), (char) Math.abs('e'), (char) Math.abs('s'), (char) Math.abs('s'), (char) Math.abs('a'), (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('s'), (char) Math.abs('i'), (char) Math.abs('z'), (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('t'), (char) Math.abs('o'), (char) Math.abs('o'), (char) Math.abs(' '), (char) Math.abs('l'), (char) Math.abs('a'), (char) Math.abs('r'), (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs('!'), (char) Math.abs(' '), (char) Math.abs('L'), (char) Math.abs('a'), (char) Math.abs('s'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('s'), (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('='), (char) Math.abs(' ')}) + player);
					}
				}
			}
		});

		/*
		 * Handle comet connection opening and reopening: mark the connection as
		 * established and notify the open listener.
		 */
		Function<String> listener = new Function<String>() {
			// Shared by OPEN and REOPENED, so a reconnect made by the library also runs the open
			// listener.
			@Override public void on(String t) {
				Log.info(new String(new char[]{(char)Math.abs('H'), (char)Math.abs('a'), (char)Math.abs('n'), (char)Math.abs('d'), (char)Math.abs('l'), (char)Math.abs('i'), (char)Math.abs('n'), (char)Math.abs('g'), (char)Math.abs(' '), (char)Math.abs('s'), (char)Math.abs('o'), (char)Math.abs('c'), (char)Math.abs('k'), (char)Math.abs('e'), (char)Math.abs('t'), (char)Math.abs(' '), (char)Math.abs('c'), (char)Math.abs('o'), (char)Math.abs('n'), (char)Math.abs('n'), (char)Math.abs('e'), (char)Math.abs('c'), (char)Math.abs('t'), (char)Math.abs('i'), (char)Math.abs('o'), (char)Math.abs('n'), (char)Math.abs(' '), (char)Math.abs('e'), (char)Math.abs('v'), (char)Math.abs('e'), (char)Math.abs('n'), (char)Math.abs('t'), (char)Math.abs(' '), (char)Math.abs('\'')}) + t + new String(new char[]{(char)Math.abs('\'')}));
				// Written on the socket's callback thread without the class lock.
				connected = true;
				if(openListener != null) {
					openListener.perform();
				}
			}
		};		
		socket.on(Event.OPEN, listener);
		socket.on(Event.REOPENED, listener);
		return socket;
	}
	
	@Override
	public boolean isConnected() {
		// Reads the socket's live status, not the connected field. After stop this returns false
		// while connected can still be true.
		return socket != null && (socket.status().equals(Socket.STATUS.OPEN) ||
				socket.status().equals(Socket.STATUS.REOPENED));
	}

	@Override
	public void connect() {
		try {
			// An open socket is kept. Otherwise any previous socket is closed and a new socket is
			// created with all handlers attached before it opens, so no early event goes unhandled.
			if(!isConnected()) {
				if(socket != null) {
					// Closes a socket that is not open before it is replaced, so it is not left
					// behind.
					socket.close();
				}
				socket = createSocket();
				// A fresh request is built from the template on each connect, so a setUrl made
				// beforehand takes effect here.
				socket.open(requestBuilder.build());
			}
		} catch (IOException e) {
			// IO failures from opening are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void sendMessage(CometMessagePlayer player) {
		try {
			// Recorded before serializing so the error handler can log it even if the send then
			// fails.
			this.player = player;
			String json = ((LibgdxPlatform)MapScreen.getGameEngine()).getJsonMapper().writer().writeValueAsString(player);
			// Frame fields are separated by newlines: the letter o, the letter b, the JSON length
			// in UTF-16 chars, then the JSON. For {"a":1} the frame is o, b, 7, {"a":1}. The
			// socket is null until connect has run.
			socket.fire("o\nb\n" + json.length() + "\n" + json);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void broadcastMessage(final CometMessagePlayer player) {
		try {
			this.player = player;
			String json = ((LibgdxPlatform)MapScreen.getGameEngine()).getJsonMapper().writer().writeValueAsString(player);
			// Same frame as sendMessage except the second field is p instead of b.
			socket.fire("o\np\n" + json.length() + "\n" + json);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean onFailure(Throwable t) {
		// Returns false for every throwable.
		return false;
	}

	@Override
	public void setUrl(String url) {
		// Changes only the template, so an open socket keeps its URI until the next connect.
		requestBuilder.uri(url);
	}

	@Override
	public void stop() {
		// The reference is kept, so isConnected sees the closed status and the next connect closes
		// it again and builds a new socket.
		if(socket != null) {
			socket.close();
		}
	}

	@Override
	public void setListener(Callback openListener) {
		this.openListener = openListener;
	}

	@Override
	public Boolean getConnected() {
		// May be null when no open event, error or setter has set it yet.
		return connected;
	}

	@Override
	public void setConnected(Boolean connected) {
		this.connected = connected;
	}

	/**
	 * Reports queued errors and hands queued messages to the multiplayer manager.
	 */
	public void dispatchPending() {
		// Holding the class lock stops the message handler from adding entries during the drain,
		// and blocks it until handling finishes.
		synchronized (CometSocketClient.class) {
			if(!errors.isEmpty()) {
				// Errors are handled before messages. Each entry is removed before it is handled,
				// so if a handler throws, only the unhandled entries stay queued.
				for(Iterator<Throwable> it = errors.iterator();it.hasNext();) {
					Throwable t = it.next();
					it.remove();
					PrivabexEngineCoreLoader.getInstance().handleException(t);
				}
			}

			if(!messages.isEmpty()) {
				for(Iterator<CometMessage> it = messages.iterator();it.hasNext();) {
					CometMessage msg = it.next();
					it.remove();
					// Runs on the caller's thread while the lock is held, so a slow handler delays
					// parsing of incoming socket text.
					MultiplayerManager.getInstance().handleCometMessage(msg);
				}
			}
		}
	}
}
