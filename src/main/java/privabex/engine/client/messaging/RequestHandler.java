/*
 * Tracks one outgoing request and handles its outcome: handleResponse for success, handleError for
 * failure and logRequestState for offline completion. When the request is locked, each of the
 * three closes the lock dialog first. When this handler owns the lock, each drains the dispatcher
 * queue in a finally block, so the queue advances even if handling throws. Failures whose
 * formatted cause contains the status marker are retried by re-enqueuing the stored PendingSend,
 * and all others go to raiseError. Subclasses supply log text through getNote and
 * describeResponse.
 */
package privabex.engine.client.messaging;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ThrowableFormatter;

public class RequestHandler<T, R> {
	private boolean retryable;
	private R request;
	private RequestDispatcher.PendingSend pendingSend;
	private int retryCount;
	private long startTime;
	private long lastTime;
	private boolean locked;
	private boolean ownsLock = false;

	public RequestHandler( R request ) {
		this( request, false );
	}

	public RequestHandler( R request, boolean retryable ) {
		this.request = request;
		this.retryable = retryable;
	}

	public R getRequest() {
		return this.request;
	}

	public boolean isRetryable() {
		return this.retryable;
	}

	public final void handleError(Throwable cause) {
		if (locked) {
			RequestDispatcher.closeDialog();
		}
		// Stamped before the retry or error path so that the duration raiseError reports runs up
		// to this failure.
		this.lastTime = System.currentTimeMillis();
		
		try {
			// Heartbeat and exception-log requests are never retried, because this flag excludes
			// them from the retry test below.
			boolean requestSendFailure = (this.request instanceof HeartbeatRequest || this.request instanceof ExceptionLogCommandRequest);

			String string = new ThrowableFormatter().format( cause );

			boolean malformedResponse = ( (requestSendFailure != true) && (string != null)) && (string.indexOf( "StatusCodeException: 0" ) >= 0); //$NON-NLS-1$

			// Allows up to 50 retries, each started 800 ms later by a game loop. The retry
			// re-enqueues the stored PendingSend, so setPendingSend must have been called. The early
			// return skips raiseError, but the finally block still runs.
			if ( ( malformedResponse == true ) && ( this.retryCount < 50 ) ) {
				this.retryCount++;

				MapScreen.getGameEngine().createGameLoop( new GameLoop.LoopTask() {

					@Override
					public void run( GameLoop loop ) {
						retryRequest();
					}
				} ).setSpeed( 800 );

				return;
			}

			this.raiseError( cause );
		}
		finally {
			if (ownsLock){
				RequestDispatcher.drainQueue();				
			}
		}
	}

	/**
	 * Calls getNote, which throws for retryable handlers that do not override it; the queue is
	 * still drained.
	 */
	final void logRequestState() {
		if (locked) {
			RequestDispatcher.closeDialog();
		}
		try {
			String msg = this.getNote();
			if ( msg != null ) {
				Log.info( "Offline invocation complete: " + msg ); //$NON-NLS-1$
			}
		}finally {
			if (ownsLock){
				RequestDispatcher.drainQueue();				
			}
		}
	}

	public final void handleResponse(T response) {
		// A positive count means an earlier handleError scheduled at least one retry, so this
		// success is logged as a recovery.
		if (this.retryCount > 0) {
			Stats.logResource(
					Stats.StatsResource.ERROR_RECOVERED_AFTER_RETRY);
		}
		
		if (locked) {
			RequestDispatcher.closeDialog();
		}
		
		this.lastTime = System.currentTimeMillis();
		try {
			if (response instanceof Response) {
				Response resp = (Response) response;
				String synch = resp.getLockedProfileId();

				if (TextUtils.isBlank(synch)) {
					/*
					 * Some responses are just empty, in that case, do nothing
					 * and proceed with the response.
					 */
				} else {
					// Decode the token, then undo the character rotation.
					byte[] decodeBase64 = synch.getBytes();
					byte[] decodedBytes = PrivabexEngineCoreLoader
							.getPlatform().processBytes(decodeBase64, false);
					String decodedString = new String(decodedBytes);
					// Only the shift count modulo 100 is used: a count of 205 rotates the text
					// back by 5 characters.
					int index = resp.getLockedProfileIdShiftCount();
					int idx = index % 100;
					String stringTofix = TextUtils.rotateChars(decodedString,
							-idx);

					// Only a '+' prefix is acted on, and the rest must be a decimal long or
					// Long.parseLong throws; the finally block still drains the queue in that
					// case.
					if (stringTofix.startsWith(
							"+")) { //$NON-NLS-1$
						// Accept new start time.
						long startTime = Long.parseLong(
								stringTofix.substring(1));
						PrivabexEngineCoreLoader.getInstance()
								.setStartTime(startTime);
					}
				}
			}

			String msg = this.describeResponse(response);
			if (msg != null) {
				Log.info("AJAX call complete: " + msg); //$NON-NLS-1$ 
			}
		} finally {
			if (ownsLock) {
				RequestDispatcher.drainQueue();
			}
		}
	}

	/**
	 * The reported duration is lastTime minus startTime, so it assumes setStartTime was called
	 * before the send.
	 */
	public void raiseError(Throwable throwable) {
		PrivabexEngineCoreLoader.getInstance()
				.handleException(new RuntimeException(
						"Error during AJAX invocation for request [" + this.getRequest().getClass().getName()
						+ ", " + this.getRequest() + "], " +
								"invocation duration = [" + (this.lastTime - this.startTime) + " ms]" +
								", number of retries = [" + this.retryCount
								+ "]: " + throwable,
						throwable));
	}

	/**
	 * Retryable handlers must override this. The base version throws for them and returns null
	 * otherwise, which suppresses the offline log line.
	 */
	public String getNote() {
		if (this.isRetryable()) {
			throw new UnsupportedOperationException("Must be implemented by subclass that is marked to support offline functionality"); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returning null, as this base version does, suppresses the completion log line in
	 * handleResponse.
	 */
	public String describeResponse(T response) {
		return null;
	}

	protected void retryRequest() {
		MapScreen.getConnection().enqueue(pendingSend);
	}

	public void setPendingSend(RequestDispatcher.PendingSend pendingSend) {
		this.pendingSend = pendingSend;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	void setOwnsLock(boolean b) {
		this.ownsLock = b;
	}

	public void setLocked(boolean b) {
		this.locked = b;
	}
}
