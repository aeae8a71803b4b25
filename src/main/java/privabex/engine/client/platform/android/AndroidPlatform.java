/*
 * Supplies the Android side of the LibgdxPlatform contract: store purchases through gdx-pay's
 * Google Billing manager, device and memory descriptions, Base64 conversion, exception reporting
 * and an HTTP request client. initPlatform must run before sendMessage, because sendMessage calls
 * purchaseManager without a null check, and the observer installed in initPlatform hands each
 * purchase outcome to the callback that sendMessage stored last. Store calls are posted to the
 * Android UI thread through the launcher, and observer results are posted back to the libGDX
 * thread with Gdx.app.postRunnable. The request client adds the app version and file names to
 * exception logs and, on API 25 and below, installs a process-wide socket factory that trusts a
 * bundled root certificate plus the system CAs.
 */
package privabex.engine.client.platform.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.pay.ItemAlreadyOwnedException;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import privabex.engine.client.AndroidLauncher;
import privabex.engine.client.DeviceInfo;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.entity.IAPExclusiveType;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;
import privabex.engine.client.domain.message.command.UserSaveInAppPurchaseRequest;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.platform.ExceptionReporter;
import privabex.engine.client.platform.PlatformName;
import privabex.engine.client.util.BiCallback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.MapScreen;

public class AndroidPlatform extends LibgdxPlatform {
    /**
     * Static, so it is shared by every AndroidPlatform and by every client that getNetworkManager
     * creates.
     */
    private static boolean sslConfigured;
    /**
     * Assigned on the UI thread inside initPlatform's runnable, so it stays null from
     * initPlatform's return until that runnable has run.
     */
    private PurchaseManager purchaseManager;
    /**
     * Only one pending callback is held: a second sendMessage before the first purchase resolves
     * replaces it, and the observer then answers the newer caller.
     */
    private BiCallback<String, String> purchaseCallback;
    /**
     * Set by setUserToken and returned by getPlatformVersion; null until setUserToken is called.
     */
    private String userToken;
    private AndroidLauncher launcher;

    public AndroidPlatform(AndroidLauncher launcher, boolean isDebugBuild) {
        super(isDebugBuild);
        this.launcher = launcher;
    }

    @Override
    public boolean isDebugBuild() {
        return true;
    }

    @Override
    public void sendMessage(final RealCashProduct product, final BiCallback<String, String> callback) {
        // Stored before the purchase is posted, so the observer's handlers find it when the store
        // answers.
        purchaseCallback = callback;
        launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The product's description string is the identifier handed to the store, the same
                // kind of string initPlatform registers as an offer identifier.
                purchaseManager.purchase(product.getDescription());
            }
        });
    }

    @Override
    public Pixmap.Format getPixelFormat() {
        // RGBA4444 uses 16 bits per pixel, half of RGBA8888, trading colour depth for texture
        // memory.
        return Pixmap.Format.RGBA4444;
    }

    @Override
    public void hideKeyboard() {
        launcher.hideKeyboard();
    }

    /**
     * Real-cash products are offered once the purchase manager is installed (initPlatform).
     */
    @Override
    public boolean isInAppPurchaseEnabled() {
        // Returns false until the manager exists and reports itself installed.
        return purchaseManager != null && purchaseManager.installed();
    }

    @Override
    public String getPlatformVersion() {
        return userToken;
    }

    @Override
    public String getDeviceId() {
        // Returns the Google Play store constant from UserSaveInAppPurchaseRequest, so every
        // Android install reports the same string.
        return UserSaveInAppPurchaseRequest.STORE_GOOGLEPLAY;
    }

    @Override
    public void initPlatform() {
        final boolean autoConfirmPurchases = true;

        // init PurchaseManager
        launcher.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the UI-thread runnable, so purchaseManager is null until this line
                // runs.
                purchaseManager = new PurchaseManagerGoogleBilling(launcher);
                PurchaseManagerConfig cfg = new PurchaseManagerConfig();
                // Registers a single entitlement offer, identified by the NINELIVES description
                // string.
                cfg.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(IAPExclusiveType.NINELIVES.getDescription()));
                purchaseManager.install(new PurchaseObserver() {
                    @Override
                    public void handleInstall() {
                        Log.debug("Store initialized");
                    }

                    @Override
                    public void handleInstallError(final Throwable e) {
                        // Each observer result is posted to the libGDX thread, so MapScreen
                        // logging and the purchase callback run with game code rather than on
                        // whichever thread the store calls back on.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                MapScreen.logException(new RuntimeException("Error initializing store", e));
                            }
                        });
                    }
                    @Override
                    public void handleRestore(final Transaction[] transactions) {
                    }

                    @Override
                    public void handleRestoreError(Throwable e) {
                    }

                    @Override
                    public void handlePurchase(final Transaction transaction) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Log.debug("Purchase successful, invoking callback");
                                // Together with the other handlers this gives the callback three
                                // shapes: order id plus transaction text on success, a synthetic
                                // id with null text when the item is already owned, and two nulls
                                // on cancel or any other error.
                                purchaseCallback.perform(transaction.getOrderId(), transaction.toString());
                            }
                        });
                    }

                    @Override
                    public void handlePurchaseCanceled() {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Log.debug("Purchase cancelled, invoking callback");
                                // To the callback, a cancellation looks the same as a failed
                                // purchase: both arguments are null.
                                purchaseCallback.perform(null, null);
                            }
                        });
                    }
                    @Override
                    public void handlePurchaseError(final Throwable e) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                String transactionId = null;
                                if (e instanceof ItemAlreadyOwnedException) {
                                    MapScreen.logMessage("IAP purchase response indicates user already bought the item, completing purchase");
                                    // The id is "alreadyowned-" followed by the current epoch
                                    // milliseconds; it lets the callback treat an owned item as
                                    // bought, but it is not a store order id.
                                    transactionId = "alreadyowned-" + System.currentTimeMillis();
                                } else {
                                    MapScreen.logException(new RuntimeException("IAP purchase failed", e));
                                }
                                // Reached from both branches, so each purchase error ends in
                                // exactly one callback call.
                                purchaseCallback.perform(transactionId, null);
                            }
                        });
                    }
                }, cfg, autoConfirmPurchases);
            }
        });
    }


    @Override
    public String getBuildId() {
        // Returns a device description followed by memory statistics; any Throwable, including a
        // NullPointerException from a null ActivityManager, yields an error string instead of
        // propagating.
        try {
            ActivityManager activityManager = (ActivityManager) launcher.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            Runtime runtime = Runtime.getRuntime();

            // The long division by 1048576 (bytes per MiB) happens before widening to float, so
            // each figure is truncated to whole megabytes: 157286399 bytes gives 149.0, not
            // 149.99.
            final float usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            final float maxMemory = runtime.maxMemory() / 1048576L;
            final float allocated = android.os.Debug.getNativeHeapSize() / 1048576L;
            final float freeAllocated = android.os.Debug.getNativeHeapFreeSize() / 1048576L;
            final float usedAllocated = (android.os.Debug.getNativeHeapSize() - android.os.Debug.getNativeHeapFreeSize()) / 1048576L;

            // lowMemory prints as true or false, and availMem and totalMem are also truncated to
            // whole MiB by long division.
            final String heapInfo = "Memory low/avail/total (MB) = "+ mi.lowMemory+"/"+ mi.availMem / 1048576L+"/"+mi.totalMem / 1048576L +", heap allocated/max (MB) = "+usedMemory+"/"+maxMemory+", native used/max/free (MB) = "+usedAllocated+"/"+allocated +"/"+freeAllocated+", JVM recycle count = " + AndroidLauncher.getLaunchCount() + "";
            return DeviceInfo.describeDevice(launcher) + " \n" +heapInfo;
        } catch (Throwable t) {
            return "Error getting Android device information: " + t;
        }

    }

    @Override
    public ExceptionReporter createExceptionReporter() {
        // Keeps the base reporting and additionally forwards to Firebase Crashlytics only
        // throwables whose message contains the image initialization text.
        return new ExceptionReporter() {
            @Override
            public void reportThrowable(Throwable thrwbl) {
                super.reportThrowable(thrwbl);

                // getMessage returns null for many exceptions, and contains would then throw
                // inside the reporter, so both null checks come first.
                if(thrwbl!=null && thrwbl.getMessage()!=null) {
                    if (thrwbl.getMessage().contains("Error initializing image (exists = ")) {
                        FirebaseCrashlytics.getInstance().recordException(thrwbl);
                    }
                }
            }
        };
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    @Override
    public boolean isOnline() {
        return DeviceInfo.isNetworkAvailable(launcher.getApplicationContext());
    }

    @Override
    public String getLanguage() {
        // Builds a string of build properties: an empty prefix, then BOARD, BOOTLOADER, BRAND,
        // DEVICE, DISPLAY, HARDWARE, MANUFACTURER, MODEL, PRODUCT and ID, each preceded by an
        // underscore, so the result starts with '_'. Starting from a String keeps each '_' char
        // appended as text rather than added as a number.
        return "" + "_" + Build.BOARD + "_" + Build.BOOTLOADER + '_' + Build.BRAND + '_' + Build.DEVICE
                + '_' + Build.DISPLAY + '_' + Build.HARDWARE + '_' + Build.MANUFACTURER + '_' + Build.MODEL
                + '_' + Build.PRODUCT + '_' + Build.ID;
    }

    @Override
    public byte[] processBytes(byte[] bytes, boolean encode) {
        // Encoding uses NO_WRAP, so the output has no line breaks; decoding with DEFAULT accepts
        // that output, so bytes encoded here decode back to the same bytes.
        return encode ? Base64.encode(bytes, Base64.NO_WRAP) : Base64.decode(bytes, Base64.DEFAULT);
    }

    @Override
    public String getDeviceModel() {
        // Only in debug mode does this return a native heap summary; otherwise it returns null,
        // which callers must handle. With 60 MB used of 80 MB allocated and 20 MB free it returns
        // "60.0MB of 80.0MB used (75%, 20.0MB free)".
        if(AndroidLauncher.isDebugMode()){
            float allocated = android.os.Debug.getNativeHeapSize() / 1048576L;
            float freeAllocated = android.os.Debug.getNativeHeapFreeSize() / 1048576L;
            float usedAllocated = (android.os.Debug.getNativeHeapSize() - android.os.Debug.getNativeHeapFreeSize()) / 1048576L;
            return usedAllocated + "MB of " +  allocated + "MB used (" + (int) ((usedAllocated / allocated) * 100) + "%, " + freeAllocated + "MB free)";
        }
        return null;
    }

    @Override
    public RequestDispatcher getNetworkManager() {
        // A new client is created on each call; the only state shared between clients is the
        // static sslConfigured flag.
        return new HttpRequestClient() {

            /**
             * Builds a TrustManagerFactory that trusts the system CAs plus the ISRG Root X1 (Let's Encrypt) certificate.
             */
            private TrustManagerFactory createTrustManagerFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
                String letsEncryptCertificateString=
                        "-----BEGIN CERTIFICATE-----\n"+
                        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n"+
                        "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n"+
                        "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n"+
                        "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n"+
                        "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n"+
                        "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n"+
                        "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n"+
                        "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n"+
                        "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n"+
                        "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n"+
                        "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n"+
                        "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n"+
                        "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n"+
                        "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n"+
                        "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n"+
                        "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n"+
                        "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n"+
                        "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n"+
                        "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n"+
                        "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n"+
                        "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n"+
                        "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n"+
                        "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n"+
                        "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n"+
                        "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n"+
                        "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n"+
                        "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n"+
                        "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n"+
                        "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n"+
                        "-----END CERTIFICATE-----";
                // Parses the embedded PEM text into a certificate and places it in a fresh
                // in-memory key store.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream is = new ByteArrayInputStream(letsEncryptCertificateString.getBytes(StandardCharsets.UTF_8));
                Certificate isrg = cf.generateCertificate(is);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) initializes an empty store; setCertificateEntry throws
                // KeyStoreException on a store that was never loaded.
                keyStore.load(null, null);
                // Create a KeyStore containing our trusted CAs
                keyStore.setCertificateEntry("isrg_root", isrg); // alias name for the certificate

                // Also trust the system's standard CA certificates
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initializing with a null KeyStore yields the platform default trust managers,
                // whose accepted issuers are the system CAs.
                tmf.init((KeyStore) null);
                // The first trust manager is cast to X509TrustManager; if it is another type, the
                // resulting ClassCastException is outside the exceptions initSsl catches.
                X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                int index = 0;
                for (X509Certificate caCertificate: trustManager.getAcceptedIssuers()) {
                    // System CAs are stored under the aliases 0, 1, 2 and so on, which cannot
                    // clash with "isrg_root", so no entry overwrites another.
                    keyStore.setCertificateEntry(Integer.toString(index), caCertificate);
                    index++;
                }
                // Create a TrustManager that trusts the CAs in our KeyStore
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The returned factory trusts exactly what keyStore holds: the bundled root plus
                // the copied system CAs.
                trustManagerFactory.init(keyStore);
                return trustManagerFactory;
            }

            @Override
            protected void transmit(long port, String type, RequestHandler<String, Void> assetHandler) {
                super.transmit(port, type, assetHandler);
            }

            @Override
            protected <T extends Response, R extends Request> void transport(final R request, RequestHandler<T, R> responseHandler) {
                // Only exception log requests are altered; every other request goes unchanged to
                // super.transport.
                if(request instanceof ExceptionLogCommandRequest){
                    ExceptionLogCommandRequest exceptionLogCommandRequest = (ExceptionLogCommandRequest) request;
                    try {
                        // If the version lookup fails, the strong name is left as it was and the
                        // request is still sent.
                        int versionCode = launcher.getApplicationContext().getPackageManager().getPackageInfo(launcher.getPackageName(), 0).versionCode;
                        // For version code 42 the strong name is the LIBGDX constant's string form
                        // followed by "_42".
                        exceptionLogCommandRequest.setWebworkerStrongName(PlatformName.LIBGDX + "_" + versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.error("Unable to get app version code: " + e);
                    }

                    for (StacktraceItem stacktraceItem : exceptionLogCommandRequest.getStacktraceItems()) {
                        if(stacktraceItem.stacktraceElement!=null){
                            String fileName = TextUtils.defaultIfBlank(stacktraceItem.stacktraceElement.getFileName(), "")+'@'+stacktraceItem.stacktraceElement.getClassName();
                            stacktraceItem.stacktraceElement = new StackTraceElement(stacktraceItem.stacktraceElement.getClassName(), stacktraceItem.stacktraceElement.getMethodName(), fileName, stacktraceItem.stacktraceElement.getLineNumber());
                        }
                    }
                }
                super.transport(request, responseHandler);
            }

            @Override
            void initSsl() {
                // The custom setup runs only on API 25 (N_MR1) and below, and only while the
                // static flag is unset; newer versions keep the system default factory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !sslConfigured) {
                    Log.info("Setting up HTTPS configuration to support letsencrypt on older android");
                    // Set before the attempt, so an exception below still leaves the flag true and
                    // later calls do not retry.
                    sslConfigured = true;
                    try {
                        TrustManagerFactory trustManagerFactory = createTrustManagerFactory();
                        // Create an SSLContext that uses our TrustManager
                        SSLContext sslcontext = SSLContext.getInstance("TLS");
                        sslcontext.init(null, trustManagerFactory.getTrustManagers(), null);

                        // Replaces the default factory for every HttpsURLConnection created
                        // afterwards in the process, not only for this client's connections.
                        HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                    } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | IOException | CertificateException e) {
                        // Failures are logged and swallowed, and the default factory stays
                        // unchanged, so requests go ahead with the system's trust settings.
                        Log.error("Error setting up letsencrypt HTTPS configuration for older android: " + e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            void applySslFactory(HttpsURLConnection urlConnection) {
                // On API 25 and below the base class's factory step is skipped, so connections
                // keep the process default that initSsl set, or the system default if that setup
                // failed.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    super.applySslFactory(urlConnection);
                }
            }

            @Override
            public String getBaseUrl() {
                return super.getBaseUrl();
            }
        };
    }
}
