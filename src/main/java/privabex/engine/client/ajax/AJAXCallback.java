package privabex.engine.client.ajax;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.Stats;

/**
 * Wraps one request with its completion hooks. The final entry points end the wait state, run the
 * subclass hook, and in a finally block advance the shared queue when invokesNext is set, so a
 * throwing hook cannot stall later invocations.
 */
public class AJAXCallback<T, R> {

	private R request;
	private boolean supportsOffline;
	private boolean invokesNext = false;
	private boolean shouldEndWaitState;
	private long invocationStarted;
	private long invocationFinished;
	private AJAXClient.Invocation invocation;
	private int retries;

	public AJAXCallback(R request) {
		this(request, false);
	}

	public AJAXCallback(R request, boolean supportsOffline) {
		this.request = request;
		this.supportsOffline = supportsOffline;
	}
	
	public R getRequest() {
		return request;
	}
	
	public boolean isSupportsOffline() {
		return supportsOffline;
	}

	/**
	 * Called when an error occurs during invocation. This method is final, override
	 * {@link #processFailure(Throwable)} instead, which will be called if the invocation
	 * is not retried.
	 * 
	 * @param throwable exception details
	 */
	public final void onFailure(Throwable throwable) {

		// The wait state is ended even on the retry path, because the re-queued invocation calls
		// enterWaitState again, which keeps show and hide paired.
		if (shouldEndWaitState) {
			AJAXClient.endWaitState();
		}
		invocationFinished = System.currentTimeMillis();
		try {
			// Heartbeat and exception-log requests are never retried and go straight to
			// processFailure.
			boolean isHeartbeat = request instanceof HeartbeatRequest || request instanceof ExceptionLogCommandRequest;
			String s = new StackTraceFormatter().format(throwable);
		    // Only a trace containing "StatusCodeException: 0" is retried, up to 50 times, 800 ms
		    // apart. The count is never reset, so it caps the callback's whole lifetime.
		    if (!isHeartbeat && s != null && s.indexOf("StatusCodeException: 0") >= 0 && retries < 50) {
		    	retries++;
		    	PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
		    		public void run(Timer timer) {
		    			retry();
		    		}
		    	}).schedule(800);
		    } else {
				processFailure(throwable);
		    }
		} finally {
		    // This runs after a retry has been scheduled too, so other queued invocations proceed
		    // while the retry waits.
		    if (invokesNext) {
				AJAXClient.invokeNext();
			}
		}
	}

	final void onOffline() {
		if (shouldEndWaitState) {
			AJAXClient.endWaitState();
		}
		try {
			String offlineResult = processOffline();
			if (offlineResult != null) {
				Logger2.info("Offline invocation complete: " + offlineResult);
			}
		} finally {
		    if (invokesNext) {
				AJAXClient.invokeNext();
			}
		}
	}
	
	/**
	 * Called when a success result is received. This method is final, override
	 * {@link #processResult(Object)} instead, which will be called with the result.
	 * 
	 * @param result success result
	 */
	public final void onSuccess(T result) {
		// A success after at least one retry counts as a recovered error.
		if (retries > 0) {
			Stats.record(Stats.StatsResource.ERROR_RECOVERED_AFTER_RETRY);
		}
		if (shouldEndWaitState) {
			AJAXClient.endWaitState();
		}
		invocationFinished = System.currentTimeMillis();
		try {
			String processedResult = processResult(result);
			if (processedResult != null) {
				Logger2.info("AJAX call complete: " + processedResult);
			}
		} finally {
		    if (invokesNext) {
				AJAXClient.invokeNext();
			}
		}
	}

	/**
	 * Called when an exception occurs during invocation. To handle the failure
	 * override this method in subclasses. By default this method reports the
	 * exception.
	 *
	 * @param throwable exception details
	 */
	public void processFailure(Throwable throwable) {
		PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException("Error during AJAX invocation for request [" + getRequest().getClass().getName() + ", " + getRequest() + "], invocation duration = [" + (invocationFinished - invocationStarted) + " ms], number of retries = [" + retries + "]: " + throwable, throwable));
	}
	
	
	/**
	 * A callback constructed with supportsOffline true must override this, or the offline path
	 * throws. Otherwise it returns null and nothing is logged.
	 */
	public String processOffline() {
		if (isSupportsOffline()) {
			throw new UnsupportedOperationException("Must be implemented by subclass that is marked to support offline functionality");
		}
		return null;
	}
	
	/**
	 * Called when this invocation is successful. To process the result override
	 * this method in subclasses. If the returned value is not null it will be logged.
	 * 
	 * @param result success result
	 */
	public String processResult(T result) {
		return null;
	}

	/**
	 * Re-queues the invocation recorded by Invocation.invoke.
	 */
	protected void retry() {
		PrivabexEngineCore.getAjaxClient().queueInvocation(invocation);
	}
	
	public void setInvocation(AJAXClient.Invocation invocation) {
		this.invocation = invocation;
	}

	public void setInvocationStarted(long invocationStarted) {
		this.invocationStarted = invocationStarted;
	}
	
	void setInvokesNext(boolean invokesNext) {
		this.invokesNext = invokesNext;
	}

	public void setShouldEndWaitState(boolean shouldEndWaitState) {
		this.shouldEndWaitState = shouldEndWaitState;
	}
}
