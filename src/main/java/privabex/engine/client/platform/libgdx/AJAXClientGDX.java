/*
 * Sends JSON commands to the game back end by HTTP or HTTPS POST and returns the answers through
 * callbacks. invokeImpl queues a worker task. The task serializes the request, getResponse posts
 * it and reads the body (usually gzip), and the task then parks the decoded Response or the
 * failure in one of two static maps keyed by callback. No callback runs until pullAsyncResults
 * drains those maps, so callbacks run on whichever thread calls it, not on the worker. The version
 * check posts synchronously on the calling thread and calls its callback directly. Back-end URLs
 * come from an environment variable, then a system property of the same name, then a default under
 * the game domain.
 */
package privabex.engine.client.platform.libgdx;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.ajax.AJAXClient;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;

public class AJAXClientGDX extends AJAXClient {

    /**
     * Created on the first HTTPS connection.
     */
    private static HostnameVerifier hostnameVerifier = null;

    /**
     * Finished results waiting for pullAsyncResults, keyed by callback; a second result for the
     * same callback that arrives before a drain replaces the first. Access is guarded by
     * synchronizing on the map itself.
     */
    private static Map<AJAXCallback, Response> responses = new HashMap<AJAXCallback, Response>();
    /**
     * Failures waiting for pullAsyncResults, keyed and guarded the same way as responses.
     */
    private static Map<AJAXCallback, Exception> errors = new HashMap<AJAXCallback, Exception>();

    /**
     * Posts the request text to getAjaxURL and returns the decoded response body. Any failure,
     * including a non-2xx status, is thrown as a RuntimeException carrying the URL, the body and
     * the status code if one was received.
     */
    private String getResponse(String request) {
        String urlText = getAjaxURL();

        Integer responseCode = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            // The extra HTTPS hook runs on every call until the first HTTPS connection creates the
            // verifier, so with a plain HTTP URL it runs on each request.
            if (AJAXClientGDX.hostnameVerifier == null) {
                doAdditionalHTTPSConfiguration();
            }
            URL url = new URL(urlText);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("POST");
            boolean isError = true;
            urlConnection.setDoOutput(true);
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes, not from the string, so multibyte characters
            // are counted correctly; for example "é" is one char but two bytes.
            urlConnection.setFixedLengthStreamingMode(bytes.length);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Encoding",
                "gzip" // Set this so that the back-end writes gzip compressed data
            );

            if (urlConnection instanceof HttpsURLConnection) {
                if (AJAXClientGDX.hostnameVerifier == null) {
                    // The verifier is built once. It checks the certificate against this host,
                    // taken from the URL at that moment, and ignores the hostname argument passed
                    // to verify, so later requests are still checked against this first host.
                    final String domain = new URI(urlText).getHost();
                    Logger2.info("Configured host name verification for domain '" + domain + "'");
                    AJAXClientGDX.hostnameVerifier = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(domain, session);
                        }
                    };
                }
                ((HttpsURLConnection)urlConnection).setHostnameVerifier(AJAXClientGDX.hostnameVerifier);
                doAdditionalHTTPSConnectionConfiguration((HttpsURLConnection)urlConnection);
            }

            // The body is written in try-with-resources, which closes the output stream and so
            // completes the fixed-length request before the response code is read.
            urlConnection.connect();

            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(bytes);
            }
            responseCode = urlConnection.getResponseCode();
            // Any status that does not begin with 2 is an error. For example, 204 counts as
            // success, while 304 or 500 select the error stream and lead to an exception below.
            isError = !String.valueOf(urlConnection.getResponseCode()).startsWith("2");

            // Only a Content-Encoding of exactly gzip is unzipped; any other or missing encoding
            // is read as plain text and logged as a warning.
            if ("gzip".equals(urlConnection.getContentEncoding())) {
                inputStream = new GZIPInputStream(isError ? urlConnection.getErrorStream() : urlConnection.getInputStream());
            } else {
                Logger2.warn("Uncompressed HTTP/S response");
                inputStream = isError ? urlConnection.getErrorStream() : urlConnection.getInputStream();
            }
            StringBuilder sb = new StringBuilder();
            try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
                int c = 0;
                // Reads one char at a time through the buffered reader until the end of the
                // stream.
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
            }
            String responseText = sb.toString();

            if (isError) {
                // Thrown inside the try, so the catch below wraps it again with the URL and the
                // status code.
                throw new RuntimeException("Error (HTTP status code " + urlConnection.getResponseCode() + ") for AJAX request [" + request + "], response text = " + responseText);
            }

            return responseText;
        } catch (Throwable th) {
            throw new RuntimeException("Error invoking service at '" + urlText + "' with body '" + request + "' (response code if available = " + responseCode + ")", th);
        } finally {
            // The stream is closed and the connection disconnected on both success and failure;
            // errors here are only logged, so they do not replace the returned result or the
            // exception being thrown.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th) {
                    Logger2.warn("Error closing input stream when invoking service at '" + urlText + "' with body '" + request + "' (response code if available = " + responseCode + "): " + th);
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Throwable th) {
                    Logger2.warn("Error closing connection when invoking service at '" + urlText + "' with body '" + request + "' (response code if available = " + responseCode + "): " + th);
                }
            }
        }
    }

    /**
     * Delivers each parked result to its callback's onSuccess, then each parked failure to
     * onFailure, removing entries as it goes. The unlocked isEmpty check skips the lock when
     * nothing is waiting, and the check is repeated under the lock before draining.
     */
    public static void pullAsyncResults() {

        if (!responses.isEmpty()) {
            synchronized (responses) {
                if (!responses.isEmpty()) {
                    Iterator<Map.Entry<AJAXCallback, Response>> iterator = responses.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<AJAXCallback, Response> slot = iterator.next();
                        // The entry is removed before the callback runs, so a callback that throws
                        // leaves its result already consumed.
                        iterator.remove();

                        slot.getKey().onSuccess(slot.getValue());
                    }
                }
            }
        }

        if (!errors.isEmpty()) {
            synchronized (errors) {
                if (!errors.isEmpty()) {
                    Iterator<Map.Entry<AJAXCallback, Exception>> iterator = errors.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<AJAXCallback, Exception> slot = iterator.next();
                        iterator.remove();

                        slot.getKey().onFailure(slot.getValue());
                    }
                }
            }
        }
    }

    /**
     * Empty hook, called before requests until the HTTPS verifier exists.
     */
    void doAdditionalHTTPSConfiguration() { }

    void doAdditionalHTTPSConnectionConfiguration(HttpsURLConnection connection) {
        // Applies the JVM's default SSL socket factory to each HTTPS connection.
        connection.setSSLSocketFactory((SSLSocketFactory)SSLSocketFactory.getDefault());
    }

    public String getAjaxURL() {
        return getBackendURL() + "/privabex.engine.PrivabexEngine/service?json=true";
    }

    public String getBackendURL() {
        // The environment variable takes precedence over the system property of the same name; the
        // game-domain default is used only when neither is set.
        String backendURL = System.getenv("PRIVABEX_ENGINE_CLIENT_DEVELOPMENT_BACKENDURL");
        if (backendURL == null) {
            backendURL = System.getProperty("PRIVABEX_ENGINE_CLIENT_DEVELOPMENT_BACKENDURL");
        }
        if (backendURL != null) {
            return backendURL;
        }

        return "https://www." + GameConstants.DOMAIN + "/play";
    }

    @Override
    public String getCometURL() {
        return getBackendURL() + "/privabex.engine.PrivabexEngine/comet";
    }

    @Override
    protected void getUpgradeURLIfClientVersionIncompatibleImpl(long clientRelease, String userAgent, final AJAXCallback<String, Void> callback) {
        String responseText;

        try {
            ObjectMapper mapper = ((PlatformLibGDX)PrivabexEngineCore.getPlatform()).getJsonMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put("versionCheckRequest", true);
            node.put("clientRevision", clientRelease);
            node.put("userAgent", userAgent);

            responseText = getResponse(
                mapper.writer().writeValueAsString(node)
            );
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }

        // An empty body, or one starting with "null" such as the JSON literal null, means no
        // upgrade URL and is passed on as null; otherwise the raw response text is the URL.
        callback.onSuccess(StringUtil.isEmpty(responseText) || responseText.startsWith("null") ? null : responseText);
    }

    @Override
    protected <T extends Response, R extends Request> void invokeImpl(R request, AJAXCallback<T, R> callback) {
        Logger2.debug("Starting thread for sending JSON request [" + request.getClass().getName() + "]");
        // The request is not sent here: a task is queued on the platform's worker host, and the
        // callback fires later from pullAsyncResults.
        PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(
            new InvokeTask<T, R>(
                (TaskExecutorGDX)PrivabexEngineCoreLoader.getPlatform().getWorkerHost(),
                this,
                request,
                callback
            )
        );
    }

    /**
     * Worker task that serializes one request, posts it through the owning client and parks the
     * outcome in the static maps.
     */
    private static class InvokeTask<T extends Response, R extends Request> extends TaskExecutorGDX.PreparedTaskGDX {

        private volatile R request;
        private volatile AJAXCallback<T, R> callback;
        private AJAXClientGDX ajaxClientGDX;

        InvokeTask(TaskExecutorGDX taskExecutorGDX, AJAXClientGDX ajaxClientGDX, R request, AJAXCallback<T, R> callback) {
            super(taskExecutorGDX, null);
            this.ajaxClientGDX = ajaxClientGDX;
            this.request = request;
            this.callback = callback;
        }

        @Override
        void doWork() {
            Logger2.debug("Task started for sending JSON request [" + request.getClass().getName() + "], url = " + ajaxClientGDX.getAjaxURL());
            try {
                String requestString = ((PlatformLibGDX)PrivabexEngineCore.getPlatform()).getJsonMapper().writer().writeValueAsString(request);
                Logger2.debug("Request as string: " + StringUtil.truncate(requestString, 1000));

                String responseText = ajaxClientGDX.getResponse(requestString);

                Logger2.debug("Got JSON response");
                Response result = null;
                if (responseText != null) {
                    // Decoded against the Response base type; the log shows the concrete class the
                    // mapper produced.
                    result = ((PlatformLibGDX)PrivabexEngineCore.getPlatform()).getJsonMapper().readValue(responseText, Response.class);
                    Logger2.debug("deserialized to [" + result.getClass().getName() + "] = " + result);
                }

                synchronized (responses) {
                    // Parked for pullAsyncResults, so the callback is not called from the worker
                    // thread.
                    responses.put(callback, result);
                }
            } catch (Exception e) {
                synchronized (errors) {
                    // Any serialization, transport or parsing failure is wrapped with the
                    // request's text and parked for onFailure.
                    errors.put(callback, new RuntimeException("Error during AJAX invocation [" + request + "]", e));
                }
            }
        }
    }
}
