/*
 * Sends JSON over HTTP POST to a server endpoint built from a configurable base URL, and returns
 * the results to request handlers. transport hands each Request to a RequestTask on the platform's
 * worker host. The task serializes the request with the platform's Jackson mapper, calls post and
 * parses the reply into a Response. It then parks the result or the exception in the static
 * responses or errors map, keyed by handler. deliverPending later drains those maps on the calling
 * thread and invokes the handlers, so it must be called for asynchronous results to arrive.
 * transmit skips the task and map machinery: it posts a small JSON object synchronously and passes
 * the raw reply text straight to its callback.
 */
package privabex.engine.client.platform.android;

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

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

/**
 * Dispatcher whose instances share the static hostname verifier and the two result maps, so
 * results from every instance's tasks are delivered by the one static deliverPending.
 */
public class HttpRequestClient
    extends RequestDispatcher
{
    /**
     * Created once, on the first post whose connection is HTTPS, and bound to the endpoint host at
     * that moment. Later posts reuse it, so they are verified against that first host even if
     * getBaseUrl starts returning another one.
     */
    private static HostnameVerifier hostnameVerifier;
    /**
     * Filled by worker tasks and emptied by deliverPending, with every access inside
     * synchronized(responses). Because it is keyed by handler, a second result for the same
     * handler that arrives before delivery replaces the first.
     */
    private static Map<RequestHandler, Response> responses =
        new HashMap<RequestHandler, Response>();
    /**
     * Failure counterpart of responses, guarded by synchronizing on this map. A handler can have
     * an entry here and in responses at once only if it was used for two requests.
     */
    private static Map<RequestHandler, Exception> errors =
        new HashMap<RequestHandler, Exception>();

    /**
     * Posts json to getEndpoint() and returns the whole response body as a string. Every failure,
     * including a non-success status, leaves as a RuntimeException whose message carries the
     * endpoint, the request body and the status code if one was read.
     */
    private String post(String json)
    {
        // Read once so the connection, the verifier's host and every error message use the same
        // URL even if the base URL settings change mid-call.
        final String endpoint = getEndpoint();
        HttpURLConnection con = null;
        InputStream gzipInputSteam = null;
        // Boxed so that it stays null when the failure happens before a status is read; the error
        // messages then print null for the code.
        Integer responseCode = null;
        try
        {
            // initSsl runs on each post until an HTTPS post creates the verifier. For an endpoint
            // that is plain HTTP it therefore runs on every post.
            if (hostnameVerifier == null)
            {
                initSsl();
            }
            URL url = new URL(endpoint);
            con = (HttpURLConnection) url.openConnection();

            // The request method comes from a char-built string. setDoOutput is needed next so
            // that getOutputStream can be used to send a body.
            con.setRequestMethod(new String(new char[] {(char) (int) Math.abs(80.0), (char) (int) Math.abs(79L), 'S',
                    'T' }));
            con.setDoOutput(true);
            // The length used for streaming is the UTF-8 byte count, not json.length(). For
            // example, "é" is one char but two bytes, and writing a different number of bytes than
            // declared makes the request fail.
            byte[] postData = json.getBytes(StandardCharsets.UTF_8);
            con.setFixedLengthStreamingMode(postData.length);
            // Two request headers are set from char-built names and values. This must happen
            // before connect(), because headers cannot change once the connection is open.
            con.setRequestProperty(new String(new char[] {(char) (int) Math.abs(67.0F), (char) (int) Math.abs(111L),
                    (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) Math.abs(101), 'n',
                    (char) (int) Math.abs(116L), '-', 'T', (char) (int) Math.abs(121.0), 'p',
                    (char) (int) Math.abs(101.0F) }),
                new String(new char[] {(char) (int) Math.abs(97.0), (char) (int) Math.abs(112L), 'p',
                    (char) (int) Math.abs(108.0F), 'i', 'c', 'a', (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(105L), 'o', 'n', (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(106.0), (char) (int) Math.abs(115.0),
                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(59L),
                    ' ', (char) (int) Math.abs(99.0F), (char) Math.abs(104), 'a', 'r',
                    (char) (int) Math.abs(115.0), 'e', 't', '=', (char) (int) Math.abs(85L),
                    (char) (int) Math.abs(84L), (char) (int) Math.abs(70.0), (char) Math.abs(45), '8' }));
            con.setRequestProperty(new String(new char[] {'A', (char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0F),
                    'e', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(45.0), (char) (int) Math.abs(69L), 'n',
                    (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F), 'd',
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                    (char) (int) Math.abs(103.0F) }),
                new String(new char[] {(char) (int) Math.abs(103L), 'z', (char) (int) Math.abs(105L), 'p' }));

            // Only HTTPS connections get the custom verifier and socket factory. Plain HTTP skips
            // both.
            if (con instanceof HttpsURLConnection)
            {
                if (hostnameVerifier == null)
                {
                    // The host is taken from the endpoint URI and captured by the verifier below.
                    // That makes it the only host name ever checked for this process.
                    final String host = new URI(endpoint).getHost();
                    Log.info(new StringBuilder().append(new String(new char[] {(char) (int) Math.abs(67.0), 'o',
                        (char) (int) Math.abs(110.0F), 'f', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(103.0F), 'u', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(100L), ' ', (char) (int) Math.abs(104.0),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(115), 't', (char) Math.abs(32), 'n',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0), (char) Math.abs(101), ' ',
                        (char) (int) Math.abs(118L), 'e', 'r', 'i', (char) (int) Math.abs(102L), 'i', 'c', 'a',
                        (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111), (char) (int) Math.abs(110.0),
                        ' ', (char) (int) Math.abs(102.0F), (char) Math.abs(111), (char) Math.abs(114), ' ',
                        (char) Math.abs(100), 'o', (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(105),
                        (char) (int) Math.abs(110.0), (char) Math.abs(32), '\''}))
                        .append(host).append(new String(new char[] {(char) (int) Math.abs(39L)})).toString());
                    // Certificates are checked against the endpoint host, whatever name the session reports
                    hostnameVerifier = new HostnameVerifier()
                    {

                        @Override
                        public boolean verify(final String s, final SSLSession sslSession)
                        {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
                        }
                    };
                }
                ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
                applySslFactory((HttpsURLConnection) con);
            }

            // The body is written and its stream closed by try-with-resources before
            // getResponseCode, which waits for the server's reply to the completed request.
            con.connect();
            try (OutputStream output = con.getOutputStream())
            {
                output.write(postData);
            }

            // Kept outside the try's local scope so the catch block can report it. It stays null
            // if the connection or the write failed.
            responseCode = con.getResponseCode();
            // The status is treated as an error when its decimal text does not start with the
            // one-character string built here. getResponseCode is called again, but it returns the
            // same cached status.
            boolean error = !String.valueOf(con.getResponseCode())
                .startsWith(new String(new char[] {(char) (int) Math.abs(50.0F) }));
            // The content-encoding header is compared by exact, case-sensitive equals. A missing
            // header (null) or any other value takes the else branch and is read uncompressed
            // after a warning.
            if (new String(new char[] {(char) (int) Math.abs(103L), (char) Math.abs(122), (char) (int) Math.abs(105.0F),
                    'p' })
                .equals(con.getContentEncoding()))
            {
                // On error the error stream is read instead, so the server's error body can go
                // into the exception message. Despite its name, the variable holds either this
                // gzip wrapper or the raw stream.
                gzipInputSteam = new GZIPInputStream(error ? con.getErrorStream() : con.getInputStream());
            }
            else
            {
                Log.warn(new String(new char[] {'U', 'n', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(109.0F), (char) (int) Math.abs(112L), 'r', 'e',
                    (char) (int) Math.abs(115.0), 's', 'e', (char) Math.abs(100),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(72L),
                    (char) (int) Math.abs(84.0), 'T', 'P', '/', (char) Math.abs(83),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), 'e',
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0), 'o',
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(115L), 'e' }));
                // getErrorStream returns null when the server sent no error body. The reader below
                // then fails and the failure is wrapped by the outer catch like any other.
                gzipInputSteam = error ? con.getErrorStream() : con.getInputStream();
            }
            StringBuilder builder = new StringBuilder();
            // The body is decoded as UTF-8 whatever charset the server declares. The try block
            // closes the reader and the stream beneath it.
            try (Reader reader = new BufferedReader(
                new InputStreamReader(gzipInputSteam, Charset.forName(StandardCharsets.UTF_8.name()))))
            {
                int c;
                // Reads one char at a time until -1 (end of stream). The BufferedReader keeps
                // these single reads from going to the network each time.
                while ((c = reader.read()) != -1)
                {
                    builder.append((char) c);
                }
            }
            String response = builder.toString();
            // The exception is thrown only after the body is read, so the message holds the
            // status, the sent JSON and the server's text. The catch below then wraps it once
            // more.
            if (error)
            {
                throw new RuntimeException(new StringBuilder()
                    .append(new String(new char[] {(char) (int) Math.abs(69L), 'r', (char) (int) Math.abs(114.0F), 'o',
                        (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(40.0F),
                        'H', 'T', 'T', (char) (int) Math.abs(80.0), (char) (int) Math.abs(32.0),
                        (char) Math.abs(115), (char) (int) Math.abs(116.0), 'a', 't', 'u',
                        (char) (int) Math.abs(115L), ' ', 'c', (char) (int) Math.abs(111.0),
                        (char) Math.abs(100), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0) }))
                    .append(con.getResponseCode()).append(new String(new char[] {')', (char) Math.abs(32), 'f',
                        (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ', (char) (int) Math.abs(65.0F),
                        (char) Math.abs(74), 'A', (char) (int) Math.abs(88.0F), ' ',
                        (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 'q', 'u',
                        (char) Math.abs(101), (char) Math.abs(115), (char) (int) Math.abs(116L), ' ',
                        (char) (int) Math.abs(91.0) }))
                    .append(json).append(new String(new char[] {(char) (int) Math.abs(93.0), (char) (int) Math.abs(44.0F),
                        ' ', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(112.0F), 'o',
                        (char) Math.abs(110), 's', (char) Math.abs(101), (char) Math.abs(32),
                        (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), 'x', 't',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0), ' ' }))
                    .append(response).toString());
            }
            // A body that was sent but empty comes back as "", not null, because the builder is
            // always turned into a string.
            return response;
        }
        catch (Throwable t)
        {
            // Any Throwable, including the status exception above and Errors, is rethrown as a
            // RuntimeException. It keeps the original as cause and adds the endpoint, the body and
            // responseCode.
            throw new RuntimeException(new StringBuilder()
                .append(
                    new String(new char[] {(char) (int) Math.abs(69L), (char) (int) Math.abs(114.0), (char) Math.abs(114),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(105.0),
                        (char) Math.abs(110), (char) Math.abs(118), 'o', 'k', (char) (int) Math.abs(105.0F),
                        (char) Math.abs(110), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(115L), 'e', (char) Math.abs(114), 'v', 'i', (char) (int) Math.abs(99L),
                        'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0),
                        (char) Math.abs(32), '\''}))
                .append(endpoint).append(new String(new char[] {'\'', (char) (int) Math.abs(32.0F), 'w',
                    (char) (int) Math.abs(105.0), 't', 'h', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(100), (char) Math.abs(121), ' ',
                    (char) (int) Math.abs(39.0)}))
                .append(json).append(new String(new char[] {(char) Math.abs(39), ' ', (char) (int) Math.abs(40.0), 'r',
                    'e', (char) (int) Math.abs(115.0), 'p', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), 'c', 'o',
                    'd', (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(102.0F), (char) Math.abs(32), 'a', (char) (int) Math.abs(118.0F),
                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0F), 'l', (char) (int) Math.abs(97.0F), 'b',
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
                    (char) (int) Math.abs(61.0), (char) (int) Math.abs(32L) }))
                .append(responseCode).append(new String(new char[] {(char) (int) Math.abs(41.0F) })).toString(), t);
        }
        finally
        {
            // Cleanup runs on success and on failure. A close failure is only logged, so it cannot
            // replace the returned value or the exception already in flight.
            if (gzipInputSteam != null)
            {
                try
                {
                    gzipInputSteam.close();
                }
                catch (Throwable t)
                {
                    Log.warn(new StringBuilder()
                        .append(new String(new char[] {(char) (int) Math.abs(69.0), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(114),
                            (char) Math.abs(32), (char) Math.abs(99), 'l', (char) Math.abs(111),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                            (char) (int) Math.abs(110L), 'p', 'u', 't', (char) (int) Math.abs(32L), 's',
                            (char) (int) Math.abs(116.0), 'r', 'e', (char) (int) Math.abs(97L), 'm', ' ',
                            (char) Math.abs(119), 'h', 'e', (char) Math.abs(110), ' ', (char) Math.abs(105),
                            (char) Math.abs(110), (char) Math.abs(118), (char) Math.abs(111),
                            (char) (int) Math.abs(107L), (char) Math.abs(105), 'n', 'g', (char) Math.abs(32), 's', 'e',
                            'r', (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F), 'c', 'e',
                            (char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(32.0F), '\''}))
                        .append(endpoint).append(new String(new char[] {(char) (int) Math.abs(39L), ' ',
                            (char) (int) Math.abs(119.0F), 'i', 't', (char) (int) Math.abs(104.0F),
                            (char) (int) Math.abs(32.0), 'b', 'o', 'd', (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32.0), (char) Math.abs(39)}))
                        .append(json).append(new String(new char[] {'\'', ' ', (char) Math.abs(40),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 's', (char) Math.abs(112),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L), 's', 'e', ' ',
                            (char) (int) Math.abs(99L), 'o', 'd', (char) (int) Math.abs(101L), ' ',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(32.0),
                            (char) Math.abs(97), 'v', 'a', (char) (int) Math.abs(105.0F), 'l', 'a', (char) Math.abs(98),
                            (char) (int) Math.abs(108L), 'e', (char) (int) Math.abs(32.0F), (char) Math.abs(61),
                            (char) (int) Math.abs(32L) }))
                        .append(responseCode).append(new String(new char[] {(char) (int) Math.abs(41L),
                            (char) (int) Math.abs(58L), (char) (int) Math.abs(32L) }))
                        .append(t).toString());
                }
            }

            // The connection is disconnected after every post, even a successful one. Each call to
            // post therefore opens a fresh connection.
            if (con != null)
            {
                try
                {
                    con.disconnect();
                }
                catch (Throwable t)
                {
                    Log.warn(new StringBuilder()
                        .append(new String(new char[] {'E', 'r', 'r', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), 'c', (char) Math.abs(108), 'o',
                            (char) Math.abs(115), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32L), 'c', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
                            (char) Math.abs(110), (char) (int) Math.abs(101.0F), 'c', 't', (char) (int) Math.abs(105.0),
                            (char) (int) Math.abs(111.0F), (char) Math.abs(110), ' ', (char) (int) Math.abs(119L),
                            (char) (int) Math.abs(104.0), 'e', 'n', ' ', (char) Math.abs(105),
                            (char) (int) Math.abs(110L), 'v', (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(107L), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103L),
                            (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(118.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0),
                            (char) Math.abs(101), (char) (int) Math.abs(32L), 'a', 't', ' ',
                            (char) (int) Math.abs(39L)}))
                        .append(endpoint).append(new String(new char[] {(char) (int) Math.abs(39.0), ' ',
                            (char) Math.abs(119), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F),
                            (char) Math.abs(104), (char) (int) Math.abs(32.0F), (char) Math.abs(98),
                            (char) (int) Math.abs(111.0), (char) Math.abs(100), (char) (int) Math.abs(121.0),
                            (char) (int) Math.abs(32.0F), (char) Math.abs(39)}))
                        .append(json).append(new String(new char[] {(char) Math.abs(39), ' ', (char) (int) Math.abs(40.0),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(112.0F), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(101L), ' ', 'c', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) Math.abs(32),
                            (char) (int) Math.abs(105L), 'f', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
                            (char) (int) Math.abs(118.0F), 'a', (char) Math.abs(105), (char) (int) Math.abs(108L),
                            (char) Math.abs(97), (char) (int) Math.abs(98.0F), (char) Math.abs(108),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L),
                            (char) (int) Math.abs(32.0F) }))
                        .append(responseCode).append(new String(new char[] {(char) Math.abs(41),
                            (char) (int) Math.abs(58.0F), (char) (int) Math.abs(32.0) }))
                        .append(t).toString());
                }
            }
        }
    }

    // Hands the results collected by background tasks over to their handlers
    public static void deliverPending()
    {
        // The isEmpty check outside the lock is a cheap skip for the usual empty case. It is
        // repeated inside the lock because a worker may change the map in between. A result put
        // just after the first check waits for the next call.
        if (!responses.isEmpty())
        {
            synchronized (responses)
            {
                if (!responses.isEmpty())
                {
                    // Each entry is removed before its handler runs. If a handler throws, its
                    // entry is not delivered again, but the remaining entries stay for the next
                    // call. Handlers run while the lock is held, so worker tasks that finish
                    // meanwhile wait to put their results.
                    for (Iterator<Map.Entry<RequestHandler, Response>> iterator =
                         responses.entrySet().iterator();
                         iterator.hasNext(); )
                    {
                        Map.Entry<RequestHandler, Response> entry = iterator.next();
                        iterator.remove();
                        entry.getKey().handleResponse(entry.getValue());
                    }
                }
            }
        }

        // Errors are drained after responses within one call. Within each map, the order in which
        // handlers are called follows HashMap iteration and is unspecified.
        if (!errors.isEmpty())
        {
            synchronized (errors)
            {
                if (!errors.isEmpty())
                {
                    for (Iterator<Map.Entry<RequestHandler, Exception>> iterator = errors.entrySet().iterator();
                        iterator.hasNext(); )
                    {
                        Map.Entry<RequestHandler, Exception> entry = iterator.next();
                        iterator.remove();
                        entry.getKey().handleError(entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Built on every call from getBaseUrl() plus a fixed char-built path and query. A changed base
     * URL setting therefore takes effect on the next post, apart from the host already captured by
     * the verifier.
     */
    @Override
    public String getEndpoint()
    {
        return getBaseUrl() + new String(new char[] {(char) (int) Math.abs(47.0), (char) (int) Math.abs(119.0F),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(98.0F), 'w', 'o', (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(107L), 's', (char) (int) Math.abs(46.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(46L), (char) (int) Math.abs(87L), (char) (int) Math.abs(101L),
                (char) (int) Math.abs(98.0), 'w', 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0F),
                (char) (int) Math.abs(115.0), 'E', 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(105.0F),
                (char) Math.abs(110), (char) Math.abs(101), (char) Math.abs(47), 's', 'e', 'r',
                (char) (int) Math.abs(118L), 'i', (char) (int) Math.abs(99.0), 'e', (char) (int) Math.abs(63.0F),
                (char) (int) Math.abs(106.0F), 's', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(61L), (char) (int) Math.abs(116L), 'r', 'u', 'e' });
    }

    /**
     * Same base URL as getEndpoint with a different char-built path, also recomputed on each call.
     */
    @Override
    public String getProtocol()
    {
        return getBaseUrl() + new String(new char[] {'/', (char) Math.abs(119), (char) Math.abs(101), 'b',
                (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0), (char) Math.abs(114),
                (char) (int) Math.abs(107L), (char) Math.abs(115), (char) (int) Math.abs(46.0),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(46.0), (char) Math.abs(87), 'e', (char) (int) Math.abs(98L),
                (char) (int) Math.abs(119.0F), 'o', (char) (int) Math.abs(114.0), 'k', 's', (char) (int) Math.abs(69.0),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(103L), (char) Math.abs(105), (char) Math.abs(110),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(47.0), 'c', 'o', 'm', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(116.0) });
    }

    /**
     * Runs on the caller's thread and blocks for the whole round trip. The callback gets either
     * handleError or handleResponse, but not both, because the catch returns early.
     */
    @Override
    protected void transmit(long userId, String apiAgent, RequestHandler<String, Void> callback)
    {
        String jsonResponse = null;
        try
        {
            // The cast assumes the platform is a LibgdxPlatform. Any other platform throws
            // ClassCastException, which is caught below and handed to callback.handleError.
            ObjectMapper mapper = ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper();
            // Three fields with char-built names go in: a boolean true, userId as a number and
            // apiAgent as a string. A null apiAgent is written as a JSON null.
            ObjectNode inputNode = mapper.createObjectNode();
            inputNode.put(new String(new char[] {(char) (int) Math.abs(118L), 'e', 'r', (char) (int) Math.abs(115.0),
                    'i', 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(67.0F), (char) Math.abs(104),
                    (char) Math.abs(101), 'c', 'k', (char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0F), 'q',
                    'u', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0) }),
                true);
            inputNode.put(new String(new char[] {'c', (char) (int) Math.abs(108.0F), (char) Math.abs(105), 'e',
                    (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), 'R', (char) Math.abs(101),
                    (char) (int) Math.abs(118L), (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(105),
                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F) }), userId);
            inputNode.put(new String(new char[] {(char) (int) Math.abs(117.0), (char) Math.abs(115),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) Math.abs(65), (char) Math.abs(103),
                    'e', (char) (int) Math.abs(110L), 't' }), apiAgent);
            // post throws on transport or status errors, so the catch below sees both
            // serialization failures and server failures.
            jsonResponse = post(mapper.writer().writeValueAsString(inputNode));
        }
        catch (final Exception e)
        {
            callback.handleError(e);
            return;
        }

        // A blank reply, or one starting with the four-character token built here, is passed on as
        // null. The callback must therefore accept null as a valid "no data" response.
        if (TextUtils.isBlank(jsonResponse)
            || jsonResponse.startsWith(new String(new char[] {'n', 'u', 'l', (char) (int) Math.abs(108L) })))
        {
            jsonResponse = null;
        }

        callback.handleResponse(jsonResponse);
    }

    /**
     * Returns right away. The outcome reaches the handler only when deliverPending is later
     * called, on whichever thread calls it.
     */
    @Override
    protected <T extends Response, R extends Request> void transport(R request,
        RequestHandler<T, R> handler)
    {
        Log.debug(new StringBuilder().append(
            new String(new char[] {(char) (int) Math.abs(83.0), (char) (int) Math.abs(116.0),
                    (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L), 'n',
                    'g', (char) Math.abs(32), (char) Math.abs(116), 'h', 'r', (char) Math.abs(101), 'a',
                    (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(102L), 'o', 'r', ' ',
                    (char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(110L), (char) Math.abs(100),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                    (char) Math.abs(74), (char) (int) Math.abs(83L), (char) (int) Math.abs(79.0), 'N',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(114L), (char) Math.abs(101),
                    (char) (int) Math.abs(113.0F), 'u', 'e', 's', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(32.0F), (char) Math.abs(91) }))
            .append(request.getClass().getName())
            .append(new String(new char[] {(char) Math.abs(93) })).toString());
        // The worker host is cast to TaskExecutor, so a platform whose worker host is another type
        // fails here with ClassCastException before any request is sent.
        TaskExecutor.ManagedTask task =
            new RequestTask<>((TaskExecutor) PrivabexEngineCoreLoader.getPlatform().getWorkerHost(), this,
                request, handler);
        task.execute();
        PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(task);
    }

    /**
     * Called by post on every call while the shared verifier is still unset, before the connection
     * is opened. It does nothing in this class.
     */
    void initSsl()
    {

    }

    /**
     * Each HTTPS connection gets the JVM-wide default SSLSocketFactory.
     */
    void applySslFactory(HttpsURLConnection httpsUrlConnection)
    {
        httpsUrlConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Lookup order: an environment variable with a char-built name, then a system property with a
     * char-built name, then privabex.baseUrl, then PRIVABEX_BASEURL, then a fixed default. The
     * first two are tested only for null, so a set but empty value is returned as is. The later
     * two skip empty values.
     */
    public String getBaseUrl()
    {
        String host = System.getenv(new String(new char[] {'W', (char) Math.abs(69), 'B', (char) Math.abs(87), 'O',
                'R', (char) (int) Math.abs(75L), 'S', (char) (int) Math.abs(95L), (char) (int) Math.abs(69L),
                (char) (int) Math.abs(78.0F), (char) (int) Math.abs(71L), (char) (int) Math.abs(73.0F),
                (char) Math.abs(78), 'E', (char) (int) Math.abs(95.0F), (char) (int) Math.abs(67L),
                (char) (int) Math.abs(76.0), (char) (int) Math.abs(73.0F), 'E', (char) (int) Math.abs(78.0F),
                (char) (int) Math.abs(84L), (char) (int) Math.abs(95.0), (char) (int) Math.abs(68.0F),
                (char) Math.abs(69), (char) (int) Math.abs(86.0), (char) (int) Math.abs(69.0), (char) Math.abs(76), 'O',
                (char) (int) Math.abs(80L), (char) (int) Math.abs(77.0F), (char) (int) Math.abs(69L),
                (char) Math.abs(78), (char) (int) Math.abs(84.0F), (char) (int) Math.abs(95L), 'B',
                (char) (int) Math.abs(65L), 'C', (char) (int) Math.abs(75.0), (char) (int) Math.abs(69.0F), 'N',
                (char) Math.abs(68), (char) (int) Math.abs(85.0), 'R', (char) (int) Math.abs(76L) }));
        if (host == null)
        {
            host = System.getProperty(new String(new char[] {'W', (char) (int) Math.abs(69L),
                    (char) (int) Math.abs(66.0), 'W', (char) (int) Math.abs(79L), 'R', (char) (int) Math.abs(75.0F),
                    (char) (int) Math.abs(83.0), (char) (int) Math.abs(95.0), (char) (int) Math.abs(69.0),
                    (char) (int) Math.abs(78L), (char) (int) Math.abs(71.0F), (char) (int) Math.abs(73L), 'N',
                    (char) (int) Math.abs(69.0F), '_', (char) (int) Math.abs(67.0), (char) Math.abs(76),
                    (char) (int) Math.abs(73.0), (char) Math.abs(69), (char) (int) Math.abs(78L),
                    (char) (int) Math.abs(84L), '_', (char) (int) Math.abs(68.0F), (char) (int) Math.abs(69.0F), 'V',
                    'E', 'L', (char) (int) Math.abs(79.0), (char) (int) Math.abs(80L), 'M', 'E',
                    (char) (int) Math.abs(78.0F), (char) Math.abs(84), '_', (char) (int) Math.abs(66.0),
                    (char) Math.abs(65), (char) Math.abs(67), (char) (int) Math.abs(75.0F), (char) (int) Math.abs(69.0),
                    'N', (char) Math.abs(68), (char) Math.abs(85), (char) (int) Math.abs(82.0F),
                    (char) (int) Math.abs(76.0F) }));
        }
        // Any non-null value from the first two lookups wins outright. The settings further down
        // are not consulted.
        if (host != null)
        {
            return host;
        }
        // Then the plain setting privabex.baseUrl (system property, else environment variable
        // PRIVABEX_BASEURL), so a run can point the client at a server of its choice.
        host = System.getProperty("privabex.baseUrl");
        if (host == null || host.isEmpty())
        {
            host = System.getenv("PRIVABEX_BASEURL");
        }
        if (host != null && !host.isEmpty())
        {
            return host;
        }
        // Fallback: a char-built prefix, GameConstants.DOMAIN and a char-built suffix joined
        // together. It is used only when all four settings are unset or, for the last two, empty.
        return new String(new char[] {(char) (int) Math.abs(104.0), (char) (int) Math.abs(116L),
                (char) (int) Math.abs(116.0), 'p', (char) (int) Math.abs(115.0), (char) Math.abs(58),
                (char) Math.abs(47), '/', (char) Math.abs(119), 'w', (char) (int) Math.abs(119L),
                (char) Math.abs(46) }) + GameConstants.DOMAIN + new String(new char[] {'/', 'p',
                (char) (int) Math.abs(108.0), (char) Math.abs(97), 'y' });
    }

    /**
     * One task per request. It holds the client for post and getEndpoint, and it reports only
     * through the static maps, never by calling the listener directly.
     */
    private static class RequestTask<T extends Response, R extends Request>
        extends TaskExecutor.ManagedTask
    {
        private HttpRequestClient owner;
        /**
         * volatile makes the constructor's writes to request and listener visible to the worker
         * thread that reads them in runTask.
         */
        private volatile R request;
        private volatile RequestHandler<T, R> listener;

        RequestTask(TaskExecutor runner, HttpRequestClient owner, R request,
            RequestHandler<T, R> listener)
        {
            super(runner, null);
            this.owner = owner;
            this.request = request;
            this.listener = listener;
        }

        @Override
        void runTask()
        {
            Log.debug(
                new StringBuilder().append(
                    new String(new char[] {(char) Math.abs(84), 'a', (char) Math.abs(115),
                            (char) (int) Math.abs(107L), ' ', (char) (int) Math.abs(115.0), 't', (char) Math.abs(97),
                            (char) (int) Math.abs(114L), 't', 'e', (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(102.0), 'o', 'r', ' ',
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L),
                            (char) (int) Math.abs(100L), (char) (int) Math.abs(105.0), 'n', (char) Math.abs(103),
                            (char) (int) Math.abs(32.0F), 'J', 'S', 'O', (char) Math.abs(78),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), 'e', 'q', 'u',
                            (char) Math.abs(101), (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
                            (char) Math.abs(32), (char) (int) Math.abs(91L) }))
                    .append(request.getClass().getName()).append(new String(new char[] {(char) Math.abs(93),
                        (char) (int) Math.abs(44L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117L), 'r', 'l',
                        ' ', (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0) }))
                    .append(owner.getEndpoint()).toString());
            try
            {
                // The request object itself is serialized as the whole body, with no wrapper added
                // around it.
                String json =
                    ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper().writer().writeValueAsString(request);
                // The body is logged through TextUtils.truncateWithEllipsis with a limit of 1000,
                // so long payloads are shortened in the debug log.
                Log.debug(
                    new StringBuilder()
                        .append(new String(new char[] {'R', (char) (int) Math.abs(101.0F), 'q',
                                (char) Math.abs(117), (char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(116.0),
                                (char) (int) Math.abs(32.0F), (char) Math.abs(97), (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(116L), 'r',
                                (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) Math.abs(103),
                                (char) (int) Math.abs(58.0F), (char) (int) Math.abs(32.0F) }))
                        .append(TextUtils.truncateWithEllipsis(json, 1000)).toString());

                String jsonResponse = owner.post(json);
                Log.debug(
                    new String(new char[] {(char) (int) Math.abs(71L), (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(74.0),
                            'S', 'O', (char) (int) Math.abs(78L), (char) Math.abs(32), (char) (int) Math.abs(114.0F),
                            'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), 's', (char) Math.abs(101) }));
                Response response = null;
                if (jsonResponse != null)
                {
                    // The reply is parsed against the Response base type. Whatever concrete class
                    // the mapper produces is what the listener receives, cast to T by the
                    // handler's own typing.
                    response = ((LibgdxPlatform) PrivabexEngineCoreLoader.getPlatform()).getJsonMapper()
                        .readValue(jsonResponse, Response.class);
                    Log.debug(new StringBuilder()
                        .append(new String(
                            new char[] {(char) (int) Math.abs(100.0F), 'e', (char) Math.abs(115),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), 'i', 'a', 'l',
                                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(122.0),
                                (char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32L), 't',
                                (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(91.0) }))
                        .append(response.getClass().getName())
                        .append(new String(new char[] {']', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61.0),
                            (char) (int) Math.abs(32.0) }))
                        .append(response).toString());
                }

                // The result is stored under the listener so deliverPending can call that
                // listener's handleResponse. The lock pairs with the one deliverPending holds
                // while draining.
                synchronized (responses)
                {
                    responses.put(listener, response);
                }
            }
            catch (final Exception e)
            {
                // The wrapping exception's message embeds request.toString() and keeps the
                // original failure as cause. The listener later receives it through handleError.
                synchronized (errors)
                {
                    errors.put(listener, new RuntimeException(new StringBuilder()
                        .append(new String(new char[] {'E', 'r', 'r', (char) (int) Math.abs(111.0F),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'd', 'u',
                                (char) (int) Math.abs(114L), 'i', (char) Math.abs(110), (char) (int) Math.abs(103.0F),
                                (char) Math.abs(32), 'A', (char) (int) Math.abs(74.0F), 'A',
                                (char) (int) Math.abs(88.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(105L),
                                'n', (char) (int) Math.abs(118L), (char) (int) Math.abs(111.0F), (char) Math.abs(99),
                                (char) (int) Math.abs(97L), (char) (int) Math.abs(116L), (char) Math.abs(105),
                                (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(32L), (char) Math.abs(91) }))
                        .append(request).append(new String(new char[] {(char) (int) Math.abs(93L) })).toString(), e));
                }
            }
        }

    }

}
