/*
 * Resolves an asset path to a file handle and hands it to a callback. It looks first in the
 * bundled internal files, then in local storage, and otherwise downloads the asset over HTTP into
 * local storage. On desktop a missing asset throws at once instead of downloading. On a successful
 * response the file is written locally and passed to the callback. Any other status, a failure or
 * a cancellation is reported later through a cleanup callback registered on the engine, and
 * failures and cancellations also delete the local file. The callback is not called when the
 * download does not succeed.
 */
package privabex.engine.client.platform.ui.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;

import privabex.engine.client.GameClientApp;
import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.android.LibgdxPlatform;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

public class AssetLoader2 {
	
	/**
	 * Passes the bundled or locally stored asset to the callback; otherwise
	 * downloads it into local storage first.
	 */
	public static void loadOrDownload(String path, String url, CallbackParam<FileHandle> callback) {
		
		// Internal files are the bundled read-only assets. Checking them first means a shipped
		// asset is used even if a downloaded copy exists.
		final FileHandle fileHandle = Gdx.files.internal(path);
		
		if (fileHandle.exists() == true) {
			// A null callback is allowed; the lookup or download still runs, but nothing is
			// notified.
			if (callback != null) {
				callback.perform(fileHandle);	
			}
			return;
		}
		
		// Local storage holds copies downloaded by earlier calls, stored under the same relative
		// path.
		final FileHandle localFileHandle = Gdx.files.local(path);
		if (localFileHandle.exists() == true) {
			if (callback != null) {
				callback.perform(localFileHandle);	
			}
			return;
		}
	
		// asset is not cached yet, check if allowed
		if (GameClientApp.isDesktop() == true) {
			throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(65.0), 's', 's',
					(char) Math.abs(101), 't', ' ', (char) (int) Math.abs(119L), (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(115.0F), (char) Math.abs(32), (char) (int) Math.abs(109L),
					(char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(58.0F), ' ', '\''}) + path + new String(new char[]{(char) Math.abs(39)}));
		}
		

		// A plain GET to the given URL; no headers or timeout are set here.
		final Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
		Log.info(new String(new char[]{(char) Math.abs(68), (char) Math.abs(111), (char) (int) Math.abs(119L),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(100.0F), (char) Math.abs(105), 'n', 'g', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 's', (char) (int) Math.abs(101.0),
				(char) Math.abs(116), ' ', (char) (int) Math.abs(39.0F)}) + path
				+ new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(32L),
				(char) Math.abs(102), (char) Math.abs(114), (char) Math.abs(111), 'm',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(85L), 'R', (char) (int) Math.abs(76L),
				(char) (int) Math.abs(58.0), (char) (int) Math.abs(32L)}) + url);
		request.setUrl(url);				
		// The request is sent from a runnable queued on the application loop, so this method
		// returns before any download starts.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				Gdx.net.sendHttpRequest(request,
						new Net.HttpResponseListener() {
							
							// Deletes the local file at the path so a later call does not find it
							// and skip the download. If the delete fails, only a warning with the
							// path and exception is logged.
							private void removeLocalCopy() {
								try {
									FileHandle localHandle = Gdx.files.local(path);
									if (localHandle.exists() == true) {
										localHandle.delete();
									}	
								} catch (Exception e) {
									Log.warn(new String(new char[]{(char) (int) Math.abs(67.0F), 'o',
											(char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(100L),
											(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0F), 'o', 't',
											(char) (int) Math.abs(32L), 'd', 'e', 'l', (char) (int) Math.abs(101.0),
											't', (char) (int) Math.abs(101.0), (char) Math.abs(32), 'f', 'i', 'l',
											(char) (int) Math.abs(101L), (char) Math.abs(32), '\''}) + path
											+ new String(new char[]{'\'', (char) (int) Math.abs(32L), 'a',
											(char) (int) Math.abs(102.0), (char) (int) Math.abs(116L),
											(char) Math.abs(101), 'r', (char) Math.abs(32),
											(char) (int) Math.abs(102.0), 'a', 'i', 'l', (char) Math.abs(101),
											(char) (int) Math.abs(100L), ' ', 'd', 'o', (char) (int) Math.abs(119.0),
											(char) (int) Math.abs(110.0F), 'l', (char) (int) Math.abs(111.0),
											(char) (int) Math.abs(97L), (char) (int) Math.abs(100L), ' ', '(',
											(char) (int) Math.abs(109.0), (char) (int) Math.abs(97L),
											(char) (int) Math.abs(121L), (char) Math.abs(32),
											(char) (int) Math.abs(110L), 'o', (char) (int) Math.abs(116L),
											(char) (int) Math.abs(32.0), (char) Math.abs(104), (char) Math.abs(97),
											(char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0), ' ',
											(char) Math.abs(98), (char) (int) Math.abs(101L), 'e',
											(char) (int) Math.abs(110.0), ' ', (char) Math.abs(99),
											(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
											(char) (int) Math.abs(97L), (char) (int) Math.abs(116L), 'e',
											(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), 'a',
											(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F),
											(char) (int) Math.abs(97.0), (char) Math.abs(108),
											(char) (int) Math.abs(108L), (char) (int) Math.abs(41.0),
											(char) Math.abs(58), (char) (int) Math.abs(32L)}) + e);
								}								
							}
							
							@Override
							public void handleHttpResponse(
									final Net.HttpResponse httpResponse) {
								
								// The status code is turned into decimal text so it can be tested
								// by its first character.
								final String status = String
										.valueOf(httpResponse
												.getStatus()
												.getStatusCode());
								// Only codes whose text starts with the given one-character prefix
								// count as success; every other code takes the error branch.
								if (status.startsWith(new String(new char[]{(char) Math.abs(50)})) == true) {

									FileHandle localHandle = Gdx.files.local(path);
									
									Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(97L),
											(char) (int) Math.abs(118L), (char) (int) Math.abs(105L),
											(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
											(char) (int) Math.abs(32L), 'a', 's', 's', (char) (int) Math.abs(101.0F), 't',
											(char) (int) Math.abs(32.0), (char) Math.abs(39)}) + path
											+ new String(new char[]{(char) Math.abs(39), ' ', (char) (int) Math.abs(116.0),
											'o', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0), 'a',
											(char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), ' ', '\''})
											+ localHandle.path() + new String(new char[]{(char) Math.abs(39)}));
									// Passing false means the file is overwritten rather than
									// appended to, with the response stream copied straight into
									// it.
									localHandle.write(httpResponse.getResultAsStream(), false);
									if (callback != null) {
										// Receives the local handle, which a later call would also
										// find through the local-storage check.
										callback.perform(localHandle);		
									}
								} else {
									// A non-success response is not reported directly; the error
									// is queued as a cleanup callback on the engine. This branch
									// deletes no local file.
									final LibgdxPlatform engine = (LibgdxPlatform) MapScreen.getGameEngine();
									engine.addCleanupCallback(new LibgdxPlatform.CleanupCallback() {
										
										@Override
										public void cleanup() {																					
											// Wraps a message built from the status code, path and
											// URL in a RuntimeException for the core loader's
											// handler.
											PrivabexEngineCoreLoader
											.getInstance()
											.handleException(
													new RuntimeException(new String(new char[]{(char) Math.abs(72),
															(char) Math.abs(84), (char) (int) Math.abs(84.0F),
															(char) (int) Math.abs(80.0), (char) (int) Math.abs(32L),
															(char) (int) Math.abs(101.0F), (char) Math.abs(114), 'r',
															(char) (int) Math.abs(111L), (char) Math.abs(114), ' ',
															(char) (int) Math.abs(40L)}) + httpResponse.getStatus().getStatusCode()
															+ new String(new char[]{')', (char) (int) Math.abs(32.0),
															(char) (int) Math.abs(100L), 'o', (char) (int) Math.abs(119.0), 'n',
															(char) (int) Math.abs(108L), (char) (int) Math.abs(111.0),
															(char) Math.abs(97), 'd', (char) Math.abs(105),
															(char) (int) Math.abs(110.0F), 'g', ' ',
															(char) (int) Math.abs(97.0F), 's', (char) (int) Math.abs(115.0),
															'e', 't', ' ', (char) Math.abs(39)}) + path
															+ new String(new char[]{(char) (int) Math.abs(39L),
															(char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L),
															(char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0F),
															(char) Math.abs(109), (char) (int) Math.abs(32.0F),
															(char) (int) Math.abs(85L), 'R', (char) (int) Math.abs(76L), ' ',
															'\''}) + url + new String(new char[]{(char) (int) Math.abs(39.0F)})));  
										}
									});
								}
							}

							@Override
							public void failed(final Throwable t) {
								// Transport failures are reported in the same deferred way, with
								// the cause attached.
								final LibgdxPlatform engine = (LibgdxPlatform) MapScreen.getGameEngine();
								engine.addCleanupCallback(new LibgdxPlatform.CleanupCallback() {
																
										@Override
										public void cleanup() {										
											PrivabexEngineCoreLoader
												.getInstance()
												.handleException(
														new RuntimeException(new String(new char[]{(char) (int) Math.abs(69L),
																(char) (int) Math.abs(114.0F), 'r', 'o', (char) (int) Math.abs(114L),
																(char) Math.abs(32), (char) (int) Math.abs(100.0F),
																(char) (int) Math.abs(111L), (char) (int) Math.abs(119L), 'n',
																(char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(97L),
																(char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), 'n',
																(char) Math.abs(103), ' ', 'a', (char) Math.abs(115), 's',
																(char) (int) Math.abs(101L), (char) Math.abs(116), ' ', '\''}) + path
																+ new String(new char[]{'\'', ' ', 'f', (char) Math.abs(114),
																(char) Math.abs(111), (char) (int) Math.abs(109.0), (char) Math.abs(32),
																(char) (int) Math.abs(85.0), 'R', (char) Math.abs(76), ' ', '\''}) + url
																+ new String(new char[]{(char) (int) Math.abs(39.0F)}),
																t));										
										}
									});

								// Deletes any local file at the path right away, before the queued
								// report runs.
								removeLocalCopy();
							}

							@Override
							public void cancelled() {
								// Cancellation is reported like a failure but with no cause
								// attached.
								final LibgdxPlatform engine = (LibgdxPlatform) MapScreen.getGameEngine();
								engine.addCleanupCallback(new LibgdxPlatform.CleanupCallback() {
										
										@Override
										public void cleanup() {										
											PrivabexEngineCoreLoader
												.getInstance()
												.handleException(
														new RuntimeException(new String(new char[]{'E',
																(char) (int) Math.abs(114L), (char) Math.abs(114),
																(char) (int) Math.abs(111.0), (char) Math.abs(114),
																(char) (int) Math.abs(32.0), '(', 'c', (char) (int) Math.abs(97L),
																(char) (int) Math.abs(110L), (char) (int) Math.abs(99L),
																(char) (int) Math.abs(101.0), 'l', (char) (int) Math.abs(108.0F),
																(char) (int) Math.abs(101L), 'd', ')', ' ', (char) (int) Math.abs(100L),
																(char) (int) Math.abs(111.0), (char) Math.abs(119), 'n', 'l',
																(char) (int) Math.abs(111.0), (char) (int) Math.abs(97.0F),
																(char) Math.abs(100), (char) (int) Math.abs(105.0F), 'n',
																(char) (int) Math.abs(103.0), ' ', (char) Math.abs(97), 's',
																(char) (int) Math.abs(115.0F), 'e', (char) Math.abs(116),
																(char) (int) Math.abs(32.0F), (char) (int) Math.abs(39L)}) + path
																+ new String(new char[]{(char) (int) Math.abs(39.0F),
																(char) Math.abs(32), (char) (int) Math.abs(102.0), 'r',
																(char) Math.abs(111), (char) Math.abs(109), ' ',
																(char) (int) Math.abs(85.0F), (char) (int) Math.abs(82.0),
																(char) Math.abs(76), (char) (int) Math.abs(32L), '\''}) + url
																+ new String(new char[]{(char) (int) Math.abs(39.0)})));										
										}
									});

								// As with failures, the local file is deleted right away.
								removeLocalCopy();
							}
							
						});
			}
		});                 
	}
}
