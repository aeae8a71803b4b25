/*
 * Resolves an asset file for the libGDX client. It looks first among bundled internal files, then
 * in local storage, and otherwise, outside desktop mode, downloads the asset from a given URL into
 * local storage. The callback gets the resulting FileHandle, synchronously before loadAsset
 * returns when the file already exists, or later from the HTTP listener once a download is saved.
 * Download errors never reach the callback. They are wrapped in RuntimeExceptions and registered
 * with the platform as async results, whose pullAsyncResults passes them to the core loader's
 * exception handler.
 */
package privabex.engine.client.platform.libgdx.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.PrivabexEngineGDX;
import privabex.engine.client.platform.libgdx.PlatformLibGDX;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Logger2;

public class GDXUtil {

    /**
     * callback may be null; the file is then still located or downloaded, but no one is told.
     */
    public static void loadAsset(String assetPath, String urlPath, CallbackParam<FileHandle> callback) {
        FileHandle internal = Gdx.files.internal(assetPath);
        if (internal.exists()) {
            if (callback != null) {
                callback.perform(internal);
            }
        }
        else {
            FileHandle local = Gdx.files.local(assetPath);
            if (local.exists()) {
                if (callback != null) {
                    callback.perform(local);
                }
            }
            else {
                // In desktop mode a missing asset is an immediate error and no request is made.
                if (PrivabexEngineGDX.isDesktopMode()) {
                    throw new RuntimeException("Asset was missing: '"+assetPath+"'");
                }
                // not bundled and not cached locally: download it into local storage
                final Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
                Logger2.info("Downloading asset '"+assetPath+"' from URL: "+urlPath);
                req.setUrl(urlPath);
                // The request goes out from a runnable posted to the application loop, so it is
                // sent on a later loop iteration rather than from inside this call.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener(){
                            public void handleHttpResponse(final Net.HttpResponse httpResponse){
                                // Any status whose decimal text starts with 2 counts as success:
                                // 200 or 204 are saved, while 404 or 500 are reported as errors.
                                if (!String.valueOf(httpResponse.getStatus().getStatusCode()).startsWith("2")) {
                                    PlatformLibGDX pgdx = (PlatformLibGDX) PrivabexEngineCore.getPlatform();
                                    // Queued as an async result so the engine's exception handler
                                    // receives it when the platform pulls results, instead of it
                                    // being thrown inside the listener.
                                    pgdx.registerAsyncResults(new PlatformLibGDX.HasAsyncResults(){
                                        public void pullAsyncResults() {
                                            PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException("HTTP error ("+httpResponse.getStatus().getStatusCode()+") downloading asset '"+assetPath+"' from URL '"+urlPath+"'"));
                                        }
                                    });
                                }
                                else {
                                    FileHandle dlFile = Gdx.files.local(assetPath);
                                    Logger2.debug("Saving asset '"+assetPath+"' to path '"+dlFile.path()+"'");
                                    // append is false, so an earlier local copy at the same path
                                    // is overwritten; the callback gets the handle only after the
                                    // whole stream is written.
                                    dlFile.write(httpResponse.getResultAsStream(), false);
                                    if (callback != null) {
                                        callback.perform(dlFile);
                                    }
                                }
                            }
                            
                            public void failed(final Throwable t){
                                PlatformLibGDX pgdx = (PlatformLibGDX) PrivabexEngineCore.getPlatform();
                                pgdx.registerAsyncResults(new PlatformLibGDX.HasAsyncResults(){
                                    public void pullAsyncResults() {
                                        PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException("Error downloading asset '"+assetPath+"' from URL '"+urlPath+"'", t));
                                    }
                                });
                                // Removes any partial local file so a later loadAsset call does
                                // not find it in local storage and treat it as complete.
                                tryDeleteFile();
                            }
                            
                            public void cancelled() {
                                PlatformLibGDX pgdx = (PlatformLibGDX) PrivabexEngineCore.getPlatform();
                                pgdx.registerAsyncResults(new PlatformLibGDX.HasAsyncResults(){
                                    public void pullAsyncResults() {
                                        PrivabexEngineCoreLoader.getInstance().handleException(new RuntimeException("Error (cancelled) downloading asset '"+assetPath+"' from URL '"+urlPath+"'"));
                                    }
                                });
                                tryDeleteFile();
                            }
                            
                            // Any exception from the lookup or the delete is logged and swallowed
                            // so it cannot escape the listener after the error has already been
                            // queued.
                            private void tryDeleteFile() {
                                try {
                                    FileHandle f = Gdx.files.local(assetPath);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                }
                                catch (Exception e) {
                                    Logger2.warn("Could not delete file '"+assetPath+"' after failed download (may not have been created at all): "+e);
                                }
                            }
                        });
                    }
                });
                
            }
        }
    }
}
