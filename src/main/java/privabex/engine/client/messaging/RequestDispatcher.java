/*
 * Sends client requests to the server through subclasses that supply the endpoint, the protocol
 * and the actual transport. Ordinary requests go from dispatch into a shared static FIFO queue.
 * drainQueue hands the oldest entry to scheduleSend, which starts a 100 ms game loop that waits
 * for the platform to be online before running it. Heartbeats skip the queue and go straight to
 * scheduleSend. Each send is a PendingSend whose run fills in the request's identity, version,
 * checksum and encoded client states through populateRequest before the subclass transport is
 * called. The queue and its busy flag are static, so every dispatcher instance shares one send
 * order.
 */
package privabex.engine.client.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.ClientState;
import privabex.engine.client.domain.entity.Persistable;
import privabex.engine.client.domain.message.command.GamestateUpdateRequest;
import privabex.engine.client.domain.message.command.HeartbeatRequest;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.snapshot.SnapshotFormat;

/**
 * RequestDispatchers are responsible for sending requests and other data to the server.
 * 
 */
public abstract class RequestDispatcher {
    /**
     * Shared by all dispatcher instances; drainQueue and enqueue both add to and take from it
     * inside synchronized(queue).
     */
    private static List<PendingSend> queue = new ArrayList<PendingSend>();
    /**
     * True from the moment drainQueue hands off an entry until a later drainQueue call finds the
     * queue empty; while it is true, enqueue only adds and does not start a send.
     */
    private static boolean busy = false;

    protected RequestDispatcher() {
        this(false, false);
    }

    // Both flags are currently ignored
    RequestDispatcher(boolean firstFlag, boolean secondFlag) {
    }

    /**
     * Releases the dialog that logMessage acquires for blocking calls, so the two calls should
     * stay paired.
     */
    static void closeDialog() {
        DialogManager.getInstance().release();
    }

    /**
     * The format text is only logged; a true showDialog, passed in from isBlockingCall by
     * dispatch, first acquires the shared dialog.
     */
    private void logMessage(final String format, final boolean showDialog) {
        if (showDialog) {
            DialogManager.getInstance().acquire();
        }
        Log.info("Invoking AJAX service: " + format);
    }

    /**
     * The pending send is wrapped in a Callback so the loop task can trigger it through resume;
     * the loop is created at a speed of 100.
     */
    private static void scheduleSend(final PendingSend pending) {
        final Callback resume = new Callback() {
            @Override
            public void perform() {
                pending.run();
            }
        };

        // Polls every 100 ms until the client is online again
        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            // Per-loop flag, so the unreachable message opens once per scheduled send rather than
            // on every offline tick.
            private boolean warned;

            @Override
            public void run(GameLoop loop) {
                // Runs every 100 ms. The pending send runs only once the client reports online.
                // While offline, each tick either logs request state (retryable) or, the first
                // time only, shows the unreachable message.
                if (!PrivabexEngineCoreLoader.getPlatform().isOnline()) {
                    // Retryable requests show no message; on every offline tick they are logged
                    // and asked to log their state.
                    if (pending.callback.isRetryable()) {
                        Log.info("App is offline, not sending AJAX request '" + String.valueOf((Object) pending.callback.getRequest()) + "' instead invoking offline functionality for the request");

                        pending.callback.logRequestState();
                    } else {
                        if (!warned) {
                            warned = true;
                            MapScreen.getGameEngine().openLink("Server is unreachable. \nPlease check your network connection.");
                        }
                        loop.setSpeed(100);
                    }
                } else {
                    resume.perform();
                }
            }
        }).setSpeed(100);
    }

    /**
     * Each call sends at most one entry, so further entries leave the queue only when this is
     * called again.
     */
    static void drainQueue() {
        synchronized(queue) {
            if (!queue.isEmpty()) {
                busy = true;
                // Takes the oldest entry, so queued requests go out in the order they were added.
                scheduleSend(queue.remove(0));
            } else {
                busy = false;
            }
        }
    }

    /**
     * The created timestamp doubles as a prepared marker, so a request that is run again, for
     * example after waiting offline, is not rebuilt or re-signed.
     */
    public static void populateRequest(final Request request) {
        long uid = request.getCreatedTimestamp();

        if (uid > 0) {
            Log.debug("Request has already been prepared, skipping prepare [" + request + "]");
            return;
        }

        // The user id is replaced only when it is not -1; a request carrying -1 keeps that value.
        if (request.getUserId() != -1) {
            request.setUserId(PrivabexEngineCoreLoader.getInstance().getUserId());
        }

        Persistable profile = PrivabexEngineCoreLoader.getInstance().getProfile();

        // The profile id falls back in two steps: no profile gives 0, and a profile whose
        // persisted id is not positive uses its unpersisted id, so id 0 with unpersisted id 42
        // sends 42.
        long profileId = 0;
        if (profile != null) {
            profileId = profile.getId() > 0 ? profile.getId() : profile.getUnpersistedId();
        }

        request.setProfileId(profileId);
        request.setUsername(PrivabexEngineCoreLoader.getInstance().getUsername());
        request.setUserpassword(PrivabexEngineCoreLoader.getInstance().getPassword());
        request.setUserAgent(MapScreen.getEngineConfig().userAgent);
        request.setClientVersion(String.valueOf(GameConstants.VERSION));
        request.setClientVersionInternal(GameConstants.VERSION_INTERNAL);
        // Setting this to a positive value is what makes later populateRequest calls on the same
        // request return early.
        request.setCreatedTimestamp(System.currentTimeMillis());
        request.setMobileApp(MapScreen.isCoreLoaded());
        request.setFacebookUserId((PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null) ?
                                  PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getId() : null);
        request.setMultiplayerEnabled(PrivabexEngineCoreLoader.getInstance().isMultiplayerEnabled());

        request.setClientFingerprint(PrivabexEngineCoreLoader.getPlatform().getLanguage());
        // The checksum format is looked up from the current protocol version, and that same number
        // is written into the request as its checksum version.
        final int version = SnapshotFormat.protocolVersion;
        final SnapshotFormat format = SnapshotFormat.forCode(version);

        request.setChecksumVersion(String.valueOf(version));
        request.setChecksum(format.serialize(request));  //should always be last

        PrivabexEngineCoreLoader.getInstance().setLastUpdateTime(System.currentTimeMillis());
        // Client states are attached only after the checksum is computed, so they are not part of
        // the input that serialize received.
        attachClientStates(request);
    }

    /**
     * Builds the encoded client-state list for the request's profile, mixes in DMY-tagged entries,
     * and shuffles the result before storing it with the shift.
     */
    public static void attachClientStates(final Request request) {
        // One shift from 100000 to 999999 is used for every entry of this request; a Math.random()
        // of 0.5 gives 449999.5 + 100000, which is cast down to 549999.
        final int shift = (int)(Math.random() * 899999D + 100000D);

        List<String> provided = new ArrayList<String>();
        // a random number of decoy states is mixed in with the real ones
        for(int i=0, len=(int)Math.round(Math.random() * 3d);i<len;i++) {
            // The loop runs round(random*3) times, giving 0 to 3 extra entries, with 1 and 2 twice
            // as likely as 0 or 3. Each value is, about 70% of the time, the first 5 to 13
            // characters of the current millisecond time, and otherwise the four letters null.
            String value = Math.random() > 0.3 ?
                    String.valueOf(System.currentTimeMillis()).substring(0, (int)Math.round(Math.random() * 8d) + 5) :
                    new String(new char[] {'n','u','l','l'});

            // Each entry goes through encodeState with the shared shift and a mapper that passes
            // the string's bytes through the platform's processBytes with true, then turns them
            // back into a String.
            provided.add(ClientState.encodeState(ClientState.StateID.DMY, value, shift, new Mapper<String, String>() {
                @Override
                public String perform(String str) {
                    return new String(PrivabexEngineCoreLoader.getPlatform().processBytes(str.getBytes(), true));
                }
            }));
        }

        // Real states are fetched by the profile id that populateRequest set; a null or empty list
        // adds nothing, so only the DMY entries remain.
        List<ClientState> stateList = PrivabexEngineCoreLoader.getInstance().getClientStates(request.getProfileId());
        if (stateList != null && !stateList.isEmpty()) {
            for (ClientState state : stateList) {

                provided.add(ClientState.encodeState(state.getStateId(),
                                                                                          state.getPayload(),
                                                                                          shift,
                                                                                          new Mapper<String, String>() {
                    @Override
                    public String perform(String str) {
                        return new String(PrivabexEngineCoreLoader.getPlatform().processBytes(str.getBytes(), true));
                    }
                }));
            }
        }

        // Shuffling mixes the real and DMY entries so they do not appear in insertion order.
        Collections.shuffle(provided);
        request.setClientStatesAndShiftCount(provided, shift);
    }

    public abstract String getEndpoint();

    public abstract String getProtocol();

    /*
     * Send raw data to the server at the given path
     */
    public final void requestRaw(long pathId, String data, RequestHandler<String,Void> handler) {
        // Raw transmission is refused when the engine runs as a worker; it never reaches transmit
        // in that case.
        if (MapScreen.isWorkerMode()) {
            throw new UnsupportedOperationException("This service call is not supported in the web worker environment!");
        }

        transmit(pathId, data, handler);
    }

    /**
     * Delivers raw string data for a path id and reports through callback; only requestRaw calls
     * it here, and it bypasses both the queue and populateRequest.
     */
    protected abstract void transmit(long pathId, String data, RequestHandler<String,Void> callback);

    /**
     * Non-blocking shortcut for dispatch with isBlockingCall false, so no dialog is acquired and
     * the handler's locked flag is set to false.
     */
    public final <T extends Response, R extends Request> void send(R data, RequestHandler<T,R> handler) {
        dispatch(data, handler, false);
    }


    /*
     * Heartbeats are sent right away; all other requests go through the queue.
     */
    public final <T extends Response, R extends Request> void dispatch(final R data,
                                                                       final RequestHandler<T,R> handler,
                                                                       final boolean isBlockingCall) {
        // Heartbeats bypass the FIFO queue and are scheduled at once, so they can go out while
        // other requests are still waiting.
        if (data instanceof HeartbeatRequest) {
            PendingSend heartbeat = new PendingSend(handler) {
                @Override
                void execute() {
                    logMessage("Sending heartbeat", isBlockingCall);

                    handler.setLocked(isBlockingCall);
                    transport(data, handler);
                }
            };
            // This must follow construction, because the PendingSend constructor sets ownsLock to
            // true; heartbeats end up not owning the lock.
            handler.setOwnsLock(false);
            submit(heartbeat);
            return;
        }

        enqueue(new PendingSend(handler) {
            @Override
            void execute() {
                logMessage("Invoking AJAX service for request [" + data.getClass().getName() + "]", isBlockingCall);

                handler.setLocked(isBlockingCall);
                // Game-state saves are refused while a multiplayer session is current or its
                // cleanup has not finished. In that case the refusal is logged as an exception,
                // the handler receives an IllegalStateException, and transport is skipped.
                if (data instanceof GamestateUpdateRequest && (MultiplayerManager.getInstance().getCurrentSession() != null || !MultiplayerManager.getInstance().isCleanupComplete())) {
                    MapScreen.logException(new RuntimeException("Saving during outgoing mission (mission = " + (MultiplayerManager.getInstance().getCurrentSession() != null) +
                                                                ", cleanup complete = " + (MultiplayerManager.getInstance().isCleanupComplete()) + ")"));
                    handler.handleError(new IllegalStateException("Saving during outgoing mission"));
                    return;
                }

                transport(data, handler);
            }
        });
    }


    /**
     * Default direct path used for heartbeats; it sends at once through scheduleSend, and
     * subclasses may override it.
     */
    protected void submit(PendingSend pending) {
        scheduleSend(pending);
    }

    protected abstract <T extends Response, R extends Request> void transport(R data, RequestHandler<T,R> callback);

    protected void enqueue(final PendingSend pending) {
        synchronized(queue) {
            queue.add(pending);
        }

        // busy is read outside the lock; when it is false, drainQueue takes the oldest entry at
        // once, which may be the one just added.
        if (!busy) {
            drainQueue();
        }
    }

    /**
     * One scheduled send bound to its handler; run prepares the request and then calls the
     * subclass-supplied execute.
     */
    protected static abstract class PendingSend {
        private RequestHandler<? extends Response, ? extends Request> callback;

        public PendingSend(RequestHandler<? extends Response, ? extends Request> handler) {
            this.callback = handler;

            // Every send owns the lock by default; dispatch switches this off for heartbeats after
            // construction.
            handler.setOwnsLock(true);
        }

        abstract void execute();

        /**
         * Order matters: populateRequest stamps the request before the start time is recorded and
         * before execute transports it. Any exception in these steps goes first to the core
         * loader's handler and then to handleError, so the caller still learns of the failure.
         */
        final void run() {
            try {
                populateRequest(callback.getRequest());
                callback.setStartTime(System.currentTimeMillis());
                callback.setPendingSend(this);
                execute();
            } catch(Exception e) {
                PrivabexEngineCoreLoader.getInstance().handleException(e);
                callback.handleError(e);
            }
        }
    }
}
