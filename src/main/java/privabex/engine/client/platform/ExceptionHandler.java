/*
 * Turns uncaught exceptions into log entries, remote reports and, when allowed, an in-game error
 * dialog. onUncaughtException formats the stack trace, counts how often the same text came up in
 * the last 15 seconds, and from that count decides whether to report it through
 * logExceptionToRemoteServer, ignore it, or build a dialog on the loader's task queue. Remote
 * reports and plain messages go out through the AJAX client with a one-second duplicate filter,
 * and both senders share the static timestamp. Subclasses can add to requests with prepareRequest
 * and silence known traces with isSuppressed.
 */
package privabex.engine.client.platform;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.message.StacktraceItem;
import privabex.engine.client.domain.message.command.ExceptionLogCommandRequest;
import privabex.engine.client.domain.message.command.ExceptionLogCommandResponse;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.resource.AssetLoader;
import privabex.engine.client.ui.dialog.DialogMarker2;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StackTraceFormatter;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public class ExceptionHandler {

	/**
	 * Dialog built by the last queued task; its hide callback sets it back to null, so null or not
	 * showing means a new dialog may open.
	 */
	private DialogMarker2 errorDialog;

	/**
	 * Screen snapshot taken as the dialog backdrop while the core is not loaded yet; kept until
	 * resetErrorDialogBackground releases it through the image manager.
	 */
	private ICanvas errorDialogBackground;
	
	/**
	 * Set by the Save & Exit button so the dialog's hide callback leaves the game paused; that
	 * callback clears it again.
	 */
	private boolean isExiting;

	
	public DialogMarker2 getErrorDialog() {
		return errorDialog;
	}
	
	public ICanvas getErrorDialogBackground() {
		return errorDialogBackground;
	}
	
	/**
	 * Formats the throwable into stack trace items; duplicate filtering and sending happen in the
	 * list overload.
	 */
	public void logExceptionToRemoteServer(Throwable t) {
		logExceptionToRemoteServer(new StackTraceFormatter().format(t));
	}
	
	public void logToRemoteServer(String msg) {
		Logger2.info("Logging to remote server: " + msg);
		
		// A message equal to the last one within 1000 ms is dropped and the timestamp refreshed,
		// so a repeat every 500 ms stays dropped for as long as it keeps coming. The timestamp is
		// also written by the stack trace sender, so a recent exception report keeps this window
		// open too.
		if (StringUtil.areEqual(msg, lastLogged) && System.currentTimeMillis() - lastLoggedTimestamp < 1000L) {
			lastLoggedTimestamp = System.currentTimeMillis();
			return;
		}
		lastLogged = msg;
		lastLoggedTimestamp = System.currentTimeMillis();
		// The message is sent as a single stack trace item with client info appended, and no
		// separate platform info.
		ExceptionLogCommandRequest request = new ExceptionLogCommandRequest(Arrays.asList(new StacktraceItem("Client: " + msg + "\n" + PrivabexEngineCoreLoader.getInstance().getClientInfo())), null);
		PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<ExceptionLogCommandResponse, ExceptionLogCommandRequest>(request, true) {
			@Override
			public String processOffline() {
				return null;
			}
		});
	}
	
	public void onUncaughtException(Throwable t) {
		onUncaughtException(t, new StackTraceFormatter().format(t));
	}
	
	/**
	 * Does nothing when no snapshot is held; clearing the field lets the next dialog take a fresh
	 * copy.
	 */
	public void resetErrorDialogBackground() {
		if (errorDialogBackground != null) {
			PrivabexEngineCore.getPlatform().getImageManager().release(errorDialogBackground);
			errorDialogBackground = null;
		}
	}
	
	/**
	 * One handled stack trace text and the time it was seen, used to count quick repeats.
	 */
	private static class ExceptionOccurrence {
		private long time;
		private String stacktrace;
		public ExceptionOccurrence(long time, String stacktrace) {
			this.time = time;
			this.stacktrace = stacktrace;
		}
	}
	/**
	 * Recent occurrences, oldest first, capped at 10; only read and changed inside the
	 * synchronized onUncaughtException.
	 */
	private LinkedList<ExceptionOccurrence> exceptions = new LinkedList<ExceptionOccurrence>();
	
	private void logExceptionToRemoteServer(List<StacktraceItem> stacktrace) {
		// Client info is fetched before the lock, so the synchronized block covers only the
		// duplicate check and update.
		String platformInfo = PrivabexEngineCoreLoader.getInstance().getClientInfo();
		synchronized (this) {
			// Same 1000 ms filter as logToRemoteServer, comparing the item list with the last one
			// sent; holding the lock keeps the check and the update together between threads.
			if (StringUtil.areEqual(stacktrace, lastLoggedStacktraceItems) && System.currentTimeMillis() - lastLoggedTimestamp < 1000L) {
				lastLoggedTimestamp = System.currentTimeMillis();
				return;
			}
			lastLoggedStacktraceItems = stacktrace;
			lastLoggedTimestamp = System.currentTimeMillis();
		}
		String stacktraceStr = new StackTraceFormatter().formatItems(stacktrace);
		Logger2.info("Logging exception to remote server, stacktrace: " + stacktraceStr);
		ExceptionLogCommandRequest request = new ExceptionLogCommandRequest(stacktrace, platformInfo);
		// Hook that lets a subclass add to the request before it is sent; the base class leaves it
		// as is.
		prepareRequest(request);
		PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<ExceptionLogCommandResponse, ExceptionLogCommandRequest>(request, true) {
			@Override
			public void processFailure(Throwable cause) {
				// A failed report is only logged here and not rethrown.
				Logger2.info("Failed to log exception to remote server");
			}

			@Override
			public String processOffline() {
				return null;
			}
		});
	}

	/**
	 * Synchronized so the occurrence list and the dialog decision are not interleaved between
	 * threads; the dialog itself is built later on the loader's task queue.
	 */
	public synchronized void onUncaughtException(final Throwable t, List<StacktraceItem> stacktrace) {
		final String stacktraceText = new StackTraceFormatter().formatItems(stacktrace);

		// Traces carrying the account-flagged marker stay out of the error log and stats and get a
		// locked-account message instead.
		final boolean flagged = stacktraceText.contains(GameConstants.ACCOUNT_FLAGGED_MARKER);
		
		final String logMsg = "Uncaught exception: " + stacktraceText;
		if (!flagged) {
			Logger2.error(logMsg);
		}
		// isSuppressed returns false in this class, so every trace reaches the counting below
		// unless a subclass overrides it.
		if (isSuppressed(stacktraceText)) {
			Logger2.warn("Suppressing whitelisted error message: " + stacktraceText);
		} else {
			boolean isForcedImageLoadingException = false;
			// These three texts count as forced image loading failures only while that mode is on,
			// and they get the slow-image message in the dialog.
			if (AssetLoader.instance.isForceLoadingImages()) {
				if (logMsg.indexOf("No sprite images loaded, sprite (north)") >= 0) {
					isForcedImageLoadingException = true;
				}
				else if (logMsg.indexOf("INDEX_SIZE_ERR") >= 0) {
					isForcedImageLoadingException = true;
				}
				else if (logMsg.indexOf("Non-bundled asset not found while using force loaded images") >= 0) {
					isForcedImageLoadingException = true;
				}
			}
			
			boolean saveAndExitOption = false;
			boolean isForcedInitializationFailure = isForcedImageLoadingException;
			
			// Count starts at 1 for this occurrence and adds each stored one with the same text
			// under 15 s old. Example: identical traces 2 s apart give counts 1, 2, 3, 4, then 5.
			// Only 10 entries are kept, so other errors in between can push old ones out and lower
			// the count.
			int exceptionCount = 1;
			for (ExceptionOccurrence eo : exceptions) {
				if (eo.stacktrace.equals(stacktraceText) && System.currentTimeMillis() - eo.time < 15000) {
					exceptionCount++;
				}
			}
			// Added after counting so the current occurrence is not counted against itself.
			exceptions.add(new ExceptionOccurrence(System.currentTimeMillis(), stacktraceText));
			if (exceptions.size() > 10) {
				exceptions.removeFirst();
			}
	
			boolean showErrorDialog;
			// First occurrence: a dialog only when the game is suspended, on the GWT platform or
			// in development; this is the only case tracked in stats and reported remotely.
			if (exceptionCount == 1) {
				showErrorDialog = PrivabexEngineCoreLoader.getInstance().isGameSuspended() || PrivabexEngineCoreLoader.getPlatform().getName().equals(PlatformName.GWT) || PrivabexEngineCoreLoader.getConfig().isDevelopment;
				if (!showErrorDialog) {
					Logger2.debug("Error dialog temporarily disabled");
				}
				if (!flagged) {
					Logger2.error(logMsg);
					Stats.track(Stats.StatsResource.ERROR);
				}
				if (!isForcedInitializationFailure && !flagged) { // forced initialization && flagged exceptions are not logged on the remote server
					logExceptionToRemoteServer(stacktrace);
				}
			} else if (exceptionCount > 1 && exceptionCount < 5) {
				Logger2.info("The same exception re-occured quickly, ignoring");
				return;
			} else if (exceptionCount < 5) {
				showErrorDialog = false;
			} else {
				saveAndExitOption = PrivabexEngineCoreLoader.getConfig().isDevelopment;
				showErrorDialog = true;
				if (!saveAndExitOption) {
					Logger2.debug("Error dialog save and exit option currently disabled");
				}
			}
			
			// Without a core instance there is no game to save, so the offer is dropped.
			if (PrivabexEngineCore.getInstance() == null) {
				saveAndExitOption = false;
			}
			
			// Keeps a second dialog from opening over one that is still showing.
			showErrorDialog = showErrorDialog && (this.errorDialog == null || !errorDialog.isShowing());
			
			// When the loader cannot show dialogs a platform alert is used instead, and the game
			// is not paused.
			if (showErrorDialog && !PrivabexEngineCoreLoader.getInstance().canShowDialogs()) {
				if (flagged) {
					PrivabexEngineCore.getPlatform().showAlert("This account is locked.");
					return;
				}
				PrivabexEngineCore.getPlatform().showAlert("Oops, there was some problem. Please try again later, or try updating the app.");
			} else if (showErrorDialog) {
				final boolean _saveAndExit = saveAndExitOption;
				final boolean _isForcedInitializationFailure = isForcedInitializationFailure;
				// The dialog is built later on the task queue, so the flags are copied into
				// finals; resume permission is read when the task runs.
				PrivabexEngineCoreLoader.getInstance().enqueueTask(new VoidCallback() {
					@Override
					public void perform() {
						final boolean _resumeAllowed = !PrivabexEngineCoreLoader.getInstance().isGameSuspended() && !flagged;
						ButtonV2 ok = null;
						final Element.ElementContainer container;
						// Flagged accounts get text only; ok stays null, so no click listener is
						// attached and the dialog has no button.
						if (flagged) {
							container = new VerticalContainer();
							container.add(new TextElement("This account is locked.", "#fffad7", "PrivabexLafayette", 16));
						} else if (_saveAndExit) {
							// Save & Exit is offered only with a game in progress and saving
							// enabled; otherwise the dialog shows text with no button.
							if (!PrivabexEngineCoreLoader.getInstance().isGameInProgress() || PrivabexEngineCoreLoader.getInstance().isSavingDisabled()) {
								container = new VerticalContainer();
								container.add(new TextElement("Hmm, there's some problem with the game. <br/>Try reloading, or try again later.", "#fffad7", "PrivabexLafayette", 16));
								container.add(new Element.SpacerElement(1, 10));
							} else {
								container = new VerticalContainer();
								container.add(new TextElement("This error does not seem to be recoverable. <br/>Would you like to save your game and exit?", "#fffad7", "PrivabexLafayette", 16));
								container.add(new Element.SpacerElement(1, 10));
								final HorizontalContainer hcont = new HorizontalContainer();
								hcont.setAlignmentHorizontal(110);
								container.add(hcont);
								ok = new ButtonV2("Save & Exit", 100, new VoidCallback() {
									@Override
									public void perform() {
										// Marks the exit so the hide callback does not unpause the
										// game if it runs after this.
										isExiting = true;
										PrivabexEngineCore.getInstance().setPausedState(true, true);
										new VoidCallback() {
											@Override
											public void perform() {
												Stats.track(Stats.StatsResource.ERROR_SAVE_AND_EXIT);
												
												// Single-player games are saved only when the
												// manager allows it; an active multiplayer session
												// is left instead.
												if (MultiplayerManager.getInstance().getCurrentSession() == null && MultiplayerManager.getInstance().isSaveAllowed()) {
													PrivabexEngineCore.getInstance().saveGamestate(null, false, true);
												}
												if (MultiplayerManager.getInstance().getCurrentSession() != null) {
													// quit multiplayer
													Stats.trackWithDetails(Stats.StatsResource.MULTIPLAYER_QUIT_DURING_MISSION, " - " + (MultiplayerManager.getInstance().getCurrentSession() == null ? "incoming" : "outgoing") + " (system error)");
													PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.Leave());
												}
												PrivabexEngineCore.getInstance().hideContinueButton();
												PrivabexEngineCore.getInstance().resumeGame(true);
											};
										}.perform();
									}
								});
								hcont.add(new Element.ButtonElement(ok));
								hcont.add(new Element.SpacerElement(15, 1));
							}
						} else {
							container = new VerticalContainer();
							String message;
							if (_isForcedInitializationFailure) {
								message = "Oops, there was a problem because some images took too long to load. <br/>If the problem persists try reloading the game.";
							} else {
								message = "Oops, there was some problem. <br/>If the problem persists, try reloading or try again later.";
							}
							container.add(new TextElement(message, "#fffad7", "PrivabexLafayette", 16));
							container.add(new Element.SpacerElement(1, 10));
							// No callback of its own; the click listener added below closes the
							// dialog, and its hide callback may resume the game.
							ok = new ButtonV2("Try to continue", 100, null);
							Element e = new Element.ButtonElement(ok);
							e.setAlignmentHorizontal(110);
							container.add(e);
						}
						
						// Hide callback: removes the dialog from the loader, clears the field so
						// the null checks stop repeat hides, unpauses only if resume was allowed
						// and no exit is under way, then resets isExiting.
						errorDialog = new DialogMarker2(container, new VoidCallback() {
							@Override
							public void perform() {
								if (errorDialog == null) {
									return;
								}
								Logger2.info("Hiding error dialog");

								PrivabexEngineCoreLoader.getInstance().removeDialog(errorDialog);
								errorDialog = null;
								
								if (_resumeAllowed && !isExiting && PrivabexEngineCore.getInstance() != null) {
									PrivabexEngineCore.getInstance().setPausedState(false, true);
								}
								isExiting = false;
							}
						});
						
						// Before the core loads, a copy of the screen canvas is kept as backdrop;
						// a copy already held is reused.
						if (!PrivabexEngineCore.isLoaded()) {
							errorDialogBackground = errorDialogBackground != null ? errorDialogBackground : ICanvasUtil.copyCanvas(PrivabexEngineCoreLoader.getInstance().getScreenCanvas(), 100.0, false, true);
						}
						
						if (ok != null) {
							ok.addClickListener(new VoidCallback() {
								@Override
								public void perform() {
									if (errorDialog == null) {
										return;
									}
									errorDialog.hideDialog();
								}
							});
						}
						// Pausing follows the show; with no core instance nothing is paused.
						errorDialog.show();
						if (PrivabexEngineCore.getInstance() != null) {
							PrivabexEngineCore.getInstance().setPausedState(true, true);
						}
					}
				});
			}
		}
	}
	
	protected void prepareRequest(ExceptionLogCommandRequest request) {
		
	}
	
	/**
	 * An override returning true for a trace text makes onUncaughtException only log a warning for
	 * it.
	 */
	protected boolean isSuppressed(String stacktrace) {
		return false;
	}

	/**
	 * Static, so shared by every handler and by both remote senders; volatile makes writes
	 * visible, but the check in logToRemoteServer is not locked.
	 */
	private static volatile String lastLogged;
	private static volatile long lastLoggedTimestamp;
	
	/**
	 * Last stack trace list sent, read and written only under this object's lock.
	 */
	private List<StacktraceItem> lastLoggedStacktraceItems;
	
}
