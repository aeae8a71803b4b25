/*
 * Runs a sign-in flow that happens in a separate window by polling subclass hooks and properties
 * on a repeating game loop, with an optional full-screen waiting dialog that pauses the game while
 * it is open. start builds the polling loop and, unless told to skip it, shows the dialog. Each
 * tick first notes when a login is seen, then treats a lost login with no completion flag as the
 * user closing the window, or a set completion flag as the end of the flow. finishFlow is the
 * shared teardown: it stops polling, hides any dialog and calls onFinished, so start must run
 * before it.
 */
package privabex.engine.client.integration.facebook;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

/**
 * Polls for the completion of a Facebook flow that runs in a separate window,
 * optionally showing a waiting dialog, and reports the outcome to callbacks.
 */
public abstract class FacebookLoginFlow {
	/**
	 * Waiting dialog built in start; stays null when the dialog is skipped, which finishFlow
	 * checks before removing it.
	 */
	private FramedWindow dialog;
	/**
	 * Polling loop created by start; finishFlow pauses it, so calling finishFlow before start
	 * fails on a null reference.
	 */
	private GameLoop task;
	/**
	 * Set once the hook first reports a login; later ticks use it to tell a login that went away
	 * from one that never happened.
	 */
	private boolean loggedIn;

	/**
	 * Ends the flow from any path (window closed, completion flag, Cancel button): stops polling
	 * first so no later tick can report the outcome again, then hides the dialog and lets the
	 * subclass react.
	 */
	public void finishFlow() {
		task.pause();
		if (dialog != null) {
			dialog.removeFromScreen();
		}
		onFinished();
	}

	/**
	 * Called only by the dialog's Cancel button, and only when the subclass reports a login at
	 * that moment.
	 */
	protected abstract void onLoggedIn();

	protected abstract void onFinished();

	/**
	 * Supplies the flag values the loop compares against a fixed marker to learn about completion,
	 * result and status.
	 */
	protected abstract String getProperty(String key);

	protected abstract boolean isLoggedIn();

	protected abstract void onError();

	/**
	 * onCancel and onFallback may be null and are checked, while onSuccess is called without a
	 * check on the success path. The loop and the dialog share the same callbacks, so either can
	 * end the flow.
	 */
	void start(final Callback onSuccess, final Callback onCancel, final Callback onFallback, boolean skipDialog) {
		task = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
			@Override
			public void run(GameLoop loop) {
				try {
					// On the tick where a login is first seen, only the field is set and the
					// completion flag is left for the next tick.
					if (!loggedIn && isLoggedIn()) {
						loggedIn = true;
					} else if (loggedIn && !isLoggedIn() &&
							!new String(new char[] {'t','r','u',(char)Math.abs('e')}).equals(getProperty(GameConstants.PROPERTY_KEY_LOGIN))) {
						// Reached when a login seen earlier has gone and the login property does
						// not hold the marker value, which the code treats as the window closed
						// before the flow finished.
						Log.debug(new String(new char[] {
								'U',
								's',
								(char)Math.abs('e'),
								(char)Math.abs('r'),
								(char)Math.abs(' '),
								'c',
								(char)Math.abs('l'),
								(char)Math.abs('o'),
								(char)Math.abs('s'),
								(char)Math.abs('e'),
								'd',
								(char)Math.abs(' '),
								(char)Math.abs('f'),
								(char)Math.abs('a'),
								(char)Math.abs('c'),
								'e',
								(char)Math.abs('b'),
								(char)Math.abs('o'),
								'o',
								(char)Math.abs('k'),
								(char)Math.abs(' '),
								'w',
								(char)Math.abs('i'),
								'n',
								(char)Math.abs('d'),
								(char)Math.abs('o'),
								(char)Math.abs('w'),
								(char)Math.abs(' '),
								(char)Math.abs('w'),
								(char)Math.abs('i'),
								(char)Math.abs('t'),
								(char)Math.abs('h'),
								(char)Math.abs('o'),
								(char)Math.abs('u'),
								(char)Math.abs('t'),
								(char)Math.abs(' '),
								'c',
								'o',
								(char)Math.abs('m'),
								(char)Math.abs('p'),
								'l',
								'e',
								(char)Math.abs('t'),
								(char)Math.abs('i'),
								(char)Math.abs('n'),
								'g',
								(char)Math.abs(' '),
								(char)Math.abs('f'),
								(char)Math.abs('l'),
								(char)Math.abs('o'),
								'w'
								}));
						// Counts the closed window as a stats resource before teardown.
						Stats.logResource(Stats.StatsResource.FACEBOOK_FLOW_CLOSED);
						// Teardown runs before onCancel, so the cancel handler sees polling
						// stopped and the dialog gone.
						finishFlow();
						if (onCancel != null) {
							onCancel.perform();
						}
					} else {
						// Also reached while no login has been seen yet, so a completion flag can
						// end the flow even if the hook never reported a login.
						if (new String(new char[] {(char)Math.abs('t'),'r','u',(char)Math.abs('e')}).equals(getProperty(GameConstants.PROPERTY_KEY_LOGIN))) {
							Log.debug(new String(new char[] {
									'F',
									(char)Math.abs('a'),
									(char)Math.abs('c'),
									'e',
									(char)Math.abs('b'),
									'o',
									'o',
									(char)Math.abs('k'),
									(char)Math.abs(' '),
									(char)Math.abs('f'),
									'l',
									(char)Math.abs('o'),
									'w',
									(char)Math.abs(' '),
									(char)Math.abs('c'),
									(char)Math.abs('o'),
									(char)Math.abs('m'),
									(char)Math.abs('p'),
									'l',
									'e',
									(char)Math.abs('t'),
									'e'
									}));
							// Stops the polling loop before the outcome is delivered; the outcome
							// itself is handled on a separate loop, not inside this tick.
							finishFlow();
							// A second loop created by the engine reads the outcome flags and
							// picks exactly one callback: success, then cancel, then fallback.
							MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
								@Override
								public void run(GameLoop loop) {
									Log.debug(new String(new char[] {
											(char)Math.abs('I'),
											(char)Math.abs('n'),
											(char)Math.abs('v'),
											(char)Math.abs('o'),
											(char)Math.abs('k'),
											'i',
											'n',
											(char)Math.abs('g'),
											(char)Math.abs(' '),
											'f',
											'l',
											(char)Math.abs('o'),
											'w',
											(char)Math.abs(' '),
											(char)Math.abs('c'),
											(char)Math.abs('a'),
											'l',
											(char)Math.abs('l'),
											(char)Math.abs('b'),
											(char)Math.abs('a'),
											(char)Math.abs('c'),
											'k',
											(char)Math.abs('s')
											}));
									
									// A success result wins even if the status flag is also set.
									boolean ok = new String(new char[] {
											't',
											(char)Math.abs('r'),
											(char)Math.abs('u'),
											(char)Math.abs('e')
									}).equals(getProperty(GameConstants.PROPERTY_KEY_RESULT));
									Log.debug(new String(new char[] {
										'S',
										'u',
										(char)Math.abs('c'),
										(char)Math.abs('c'),
										(char)Math.abs('e'),
										(char)Math.abs('s'),
										(char)Math.abs('s'),
										(char)Math.abs(' '),
										(char)Math.abs('='),
										(char)Math.abs(' ')
										}) + ok);
									// Example: result holds the marker and onSuccess runs; result
									// missing but status holds it and onCancel runs; neither holds
									// it and onFallback runs.
									if (ok) {
										onSuccess.perform();
									} else if (new String(new char[] {(char)Math.abs('t'),'r','u',(char)Math.abs('e')}).equals(getProperty(GameConstants.PROPERTY_KEY_STATUS))) {
										if (onCancel != null) {
											onCancel.perform();
										}
									} else {
										if (onFallback != null) {
											onFallback.perform();
										}
									}
									Log.debug(new String(new char[] {
											'D',
											(char)Math.abs('o'),
											'n',
											(char)Math.abs('e')
											}));
								}
							}).setSpeed(500);
						}
					}
				} catch (Throwable t) {
					// Pauses this loop before rethrowing so a failing hook does not throw again on
					// every later tick; the cause is kept in the wrapped exception.
					loop.pause();
					throw new RuntimeException(new String(new char[] {
							(char)Math.abs('E'),
							'r',
							(char)Math.abs('r'),
							(char)Math.abs('o'),
							(char)Math.abs('r'),
							(char)Math.abs(' '),
							(char)Math.abs('p'),
							(char)Math.abs('o'),
							(char)Math.abs('l'),
							(char)Math.abs('l'),
							(char)Math.abs('i'),
							'n',
							'g',
							(char)Math.abs(' '),
							(char)Math.abs('f'),
							(char)Math.abs('o'),
							(char)Math.abs('r'),
							(char)Math.abs(' '),
							(char)Math.abs('F'),
							(char)Math.abs('a'),
							'c',
							'e',
							(char)Math.abs('b'),
							(char)Math.abs('o'),
							'o',
							(char)Math.abs('k'),
							(char)Math.abs(' '),
							'f',
							(char)Math.abs('l'),
							(char)Math.abs('o'),
							'w',
							(char)Math.abs(' '),
							(char)Math.abs('c'),
							(char)Math.abs('o'),
							(char)Math.abs('m'),
							(char)Math.abs('p'),
							'l',
							'e',
							(char)Math.abs('t'),
							(char)Math.abs('i'),
							(char)Math.abs('o'),
							(char)Math.abs('n'),
							',',
							(char)Math.abs(' '),
							(char)Math.abs('t'),
							(char)Math.abs('e'),
							(char)Math.abs('r'),
							(char)Math.abs('m'),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							(char)Math.abs('a'),
							(char)Math.abs('t'),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							'g',
							(char)Math.abs(' '),
							(char)Math.abs('p'),
							(char)Math.abs('o'),
							'l',
							(char)Math.abs('l'),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							'g'
						}), t);
				}
			}
		});
		// Sets the polling rate of the loop; both loops in this class are given the value 500.
		task.setFrameRate(500);

		// With skipDialog set, the flow runs with no visible dialog and no Cancel button, so it
		// ends only through the polling loop or an outside call to finishFlow.
		if (!skipDialog) {
			// Full-screen dialog whose layout stacks text, a spacer, a progress image, a Cancel
			// button and another spacer, centred horizontally.
			dialog = new FramedWindow(null, (short)50, (short)50) {
				// Remembers whether the game was already suspended when the dialog appeared, so
				// closing it undoes only a pause this dialog made.
				private boolean frozen;

				{
					enableFullScreen();
					
					StackLayout rl = new StackLayout();
					rl.centerHorizontally();
					rl.add(new TextElement(new String(new char[] {
							'W',
							(char)Math.abs('a'),
							(char)Math.abs('i'),
							(char)Math.abs('t'),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							(char)Math.abs('g'),
							(char)Math.abs(' '),
							(char)Math.abs('f'),
							(char)Math.abs('o'),
							(char)Math.abs('r'),
							(char)Math.abs(' '),
							(char)Math.abs('F'),
							(char)Math.abs('a'),
							(char)Math.abs('c'),
							(char)Math.abs('e'),
							(char)Math.abs('b'),
							(char)Math.abs('o'),
							(char)Math.abs('o'),
							(char)Math.abs('k'),
							(char)Math.abs(' '),
							(char)Math.abs('.'),
							'.',
							'.',
							(char)Math.abs('<'),
							(char)Math.abs('b'),
							(char)Math.abs('r'),
							(char)Math.abs('/'),
							(char)Math.abs('>'),
							(char)Math.abs('('),
							(char)Math.abs('O'),
							(char)Math.abs('p'),
							(char)Math.abs('e'),
							(char)Math.abs('n'),
							(char)Math.abs('s'),
							(char)Math.abs(' '),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							(char)Math.abs(' '),
							(char)Math.abs('a'),
							(char)Math.abs(' '),
							(char)Math.abs('n'),
							(char)Math.abs('e'),
							(char)Math.abs('w'),
							(char)Math.abs(' '),
							(char)Math.abs('w'),
							(char)Math.abs('i'),
							(char)Math.abs('n'),
							(char)Math.abs('d'),
							(char)Math.abs('o'),
							(char)Math.abs('w'),
							(char)Math.abs(')')
							})));
					rl.add(new TextElement(new String(new char[] {
							'<',
							'b',
							(char)Math.abs('r'),
							(char)Math.abs('/'),
							(char)Math.abs('>')
							})));
					rl.add(MapScreen.getImageManager().loadLayoutImage(new String(new char[] {
							(char)Math.abs('/'),
							(char)Math.abs('g'),
							(char)Math.abs('f'),
							(char)Math.abs('x'),
							(char)Math.abs('/'),
							'p',
							(char)Math.abs('r'),
							(char)Math.abs('o'),
							(char)Math.abs('g'),
							'r',
							'e',
							(char)Math.abs('s'),
							's',
							'_',
							'b',
							(char)Math.abs('a'),
							(char)Math.abs('r'),
							(char)Math.abs('.'),
							(char)Math.abs('g'),
							(char)Math.abs('i'),
							(char)Math.abs('f')
							})));
					rl.add(new TextElement(new String(new char[] {
							(char)Math.abs('<'),
							(char)Math.abs('b'),
							(char)Math.abs('r'),
							(char)Math.abs('/'),
							(char)Math.abs('>')
							})));
					// The Cancel button lets the user stop waiting while the polling loop is still
					// running.
					rl.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[] {
							(char)Math.abs('C'),
							(char)Math.abs('a'),
							(char)Math.abs('n'),
							(char)Math.abs('c'),
							(char)Math.abs('e'),
							'l'
							}), 100, new Callback() {
						@Override
						public void perform() {
							// A login present when Cancel is pressed is passed to onLoggedIn
							// before teardown, so it is not dropped just because the flow was
							// cancelled.
							if (isLoggedIn()) {
								onLoggedIn();
							}
							// Teardown runs before onCancel, matching the order used when the
							// polling loop sees the window closed.
							finishFlow();
							if (onCancel != null) {
								onCancel.perform();
							}
						}
					})));
					rl.add(new TextElement(new String(new char[] {
							(char)Math.abs('<'),
							(char)Math.abs('b'),
							(char)Math.abs('r'),
							(char)Math.abs('/'),
							(char)Math.abs('>')
							})));
					setLayout(rl);
				}
				
				@Override
				public void addToScreen() {
					// Reads the engine's suspended state at the moment of showing, not when the
					// dialog was built.
					frozen = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
					if (!frozen) {
						// Pauses only when the game was running, leaving a suspension made
						// elsewhere in place.
						MapScreen.getInstance().applyPause(true, true);
					}
					super.addToScreen();
				}
				
				@Override
				public void removeFromScreen() {
					// Removes the dialog first, then resumes the game only if addToScreen paused
					// it; if the game was already suspended, it stays suspended.
					super.removeFromScreen();
					if (!frozen) {
						MapScreen.getInstance().applyPause(false, true);
					}
				}
			};
			// Shown right after the polling loop is created, so the loop may already be running
			// while the dialog appears.
			dialog.addToScreen();
		}
	}
}
