/*
 * Tracks the open widgets in a list kept in the order they were added, with the last one treated
 * as the top, and manages one shared fading overlay behind the blocking widgets. show adds a
 * widget, runs its opening transition, gives it a new layer and counts blocking widgets in
 * modalCount; each blocking widget brings the shade in under it. removeWindow plays a closing
 * transition while the widget is dimmed, then removes it, fades the shade out once modalCount
 * reaches zero, places the shade under the topmost remaining blocking widget and closes the
 * widget's children. Suspendable widgets wait in a pending queue unless the game is suspended, and
 * processPending shows them one at a time. The lists are guarded by synchronizing on the lists
 * themselves.
 */
package privabex.engine.client.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.camera.AccountDialog;
import privabex.engine.client.camera.FadingOverlay;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

public class WindowManager {
	/**
	 * Null when no blocking widget needs it; it is set to null only after a fade-out ends with
	 * modalCount still zero.
	 */
	private FadingOverlay shade;
	/**
	 * Count of blocking widgets added and not yet removed; it is incremented in show and
	 * decremented in the removal continuation.
	 */
	private volatile int modalCount;
	/**
	 * Grows by two on every show, so the odd layer directly beneath each widget is free for the
	 * shade.
	 */
	private volatile int serial;

	/**
	 * Order of insertion, not of layer: showing an already open widget raises its layer but does
	 * not move it in this list.
	 */
	private List<Widget> windows = new ArrayList<Widget>();
	/**
	 * Filled by the opening callback for transparent widgets, keyed by widget id.
	 */
	private Map<String, Widget> namedWindows = new HashMap<String, Widget>();

	/**
	 * The head is the widget being shown or about to be shown; a widget leaves the queue only
	 * through its wrapped hide callback.
	 */
	private List<Widget> pending = new ArrayList<Widget>();

	public static WindowManager getInstance() {
		return PrivabexEngineCoreLoader.getInstance().getWindowManager();
	}


	private void removeWindow(final Widget window, boolean quick) {
		if (window == null) {
			return;
		}

		// A dimmed widget is already closing, so a second close during its transition is ignored.
		if (windows.contains(window) && !window.isDimmed()) {
			// runs once the closing transition has finished, or right away
			final Callback continuation = new Callback() {
				@Override
				public void perform() {
					PrivabexEngineCoreLoader.getInstance().redraw(window);

					synchronized (windows) {
						windows.remove(window);
					}

					window.setDimmed(false);
					window.setTransition(null);
					window.onHide();

					// Widgets that are not blocking never touch modalCount or the shade.
					if (window.isBlocking() && shade != null) {
						modalCount --;
						if (modalCount == 0) {
							shade.startFadeOut(new Callback() {
								@Override
								public void perform() {
									PrivabexEngineCoreLoader.getInstance().redraw(shade);

									// Checked again because a blocking widget may have been shown
									// during the fade, and in that case it keeps the shade.
									if (modalCount == 0) {
										shade = null;
									}
								}
							});
						}
					}

					// Moves the shade to one layer below the topmost blocking widget still open.
					if (shade != null && !windows.isEmpty()) {
						Widget topBlocking = null;
						synchronized (windows) {
							for (Widget wnd : windows) {
								if (wnd.isBlocking() && (topBlocking == null || wnd.getLayer() > topBlocking.getLayer())) {
									topBlocking = wnd;
								}
							}
						}
						if (topBlocking != null) {
							shade.setAlpha(topBlocking.getLayer() - 1);
						}
					}

					// Children are closed after the parent has left the list, and each goes
					// through the same removal path.
					if (window.getChildren() != null) {
						for (Widget child : window.getChildren()) {
							close(child);
						}
					}

					if (!windows.isEmpty()) {
						// Once the list has shrunk, the attachments of the new last widget are
						// told they are placed again.
						for (TextInputBase input : WindowManager.this.getTop().getAttachments()) {
							input.onPlaced();
						}
					}

					// Interactive widgets are left undisposed, so show can accept them again; show
					// rejects disposed widgets.
					if (!window.isInteractive()) {
						window.dispose();
					}
				}
			};

			// Attachments are notified before the transition starts, while the widget is still
			// fully shown.
			for (TextInputBase text : window.getAttachments()) {
				text.onUpdate();
			}

			if (window.isUpdatable()) {
				TransitionOld transition = new TransitionOld(100.0, 5.0, 8, 0, Easing.CUBIC_OUT);
				transition.setOnComplete(continuation);
				window.setTransition(transition);

				window.setDimmed(true);
				// drawn once now: each draw steps the transition (nothing else may repaint a paused map)
				PrivabexEngineCoreLoader.getInstance().redraw(window);
			} else {
				// Without a transition the widget is removed synchronously, within this call.
				continuation.perform();
			}
		}
	}


	private void show(final Widget window, final boolean quick) {
		// Throws IllegalArgumentException on null, and below IllegalStateException if the widget
		// was disposed.
		if (window == null) {
			throw new IllegalArgumentException(new String(new char[]{'D', (char) Math.abs(105),
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
					(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L), 'w', 'a', (char) Math.abs(115), ' ',
					(char) Math.abs(110), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0),
					(char) (int) Math.abs(108.0F)}));
		}

		if (window.isDisposed()) {
			throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(68.0),
					(char) (int) Math.abs(105.0), 'a', (char) Math.abs(108), 'o', (char) (int) Math.abs(103.0), ' ',
					'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'b',
					(char) Math.abs(101), (char) (int) Math.abs(101.0), (char) Math.abs(110), (char) Math.abs(32),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 'l', (char) Math.abs(101), 'a', 's',
					(char) Math.abs(101), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(91.0)}) + window + new String(new char[]{(char) (int) Math.abs(93.0F),
					(char) Math.abs(44), (char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(111L), 'n', (char) Math.abs(116), (char) (int) Math.abs(101.0F),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(100.0), 'u', (char) Math.abs(109), (char) (int) Math.abs(112.0),
					(char) Math.abs(32), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91.0)}) + window.describeParent()
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
		}

		// A widget that is still closing is reused: its transition is cancelled until it is no
		// longer both listed and dimmed.
		while (windows.contains(window) && window.isDimmed()) {
			Log.debug(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(114.0F), (char) Math.abs(121),
					(char) (int) Math.abs(105.0), 'n', 'g', (char) Math.abs(32), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(32.0), (char) Math.abs(115),
					(char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(119.0), (char) Math.abs(32),
					(char) (int) Math.abs(100L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), 'l',
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0F), (char) Math.abs(32), 'w',
					(char) (int) Math.abs(104L), 'i', (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(32.0F), 'i', 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(119.0F),
					'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), (char) Math.abs(97), 'n',
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0),
					(char) Math.abs(116), (char) (int) Math.abs(105.0), 'n', 'g', (char) (int) Math.abs(32.0), 'c', 'l',
					(char) (int) Math.abs(111L), 's', 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(44.0F), (char) Math.abs(32), (char) (int) Math.abs(102.0),
					(char) Math.abs(105), (char) (int) Math.abs(110L), (char) Math.abs(105),
					(char) (int) Math.abs(115.0), (char) Math.abs(104), 'i', 'n', (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L),
					(char) (int) Math.abs(111L), 's', 'e', (char) (int) Math.abs(32.0), 'a', 'n',
					(char) (int) Math.abs(105.0), (char) Math.abs(109), (char) (int) Math.abs(97L),
					(char) Math.abs(116), (char) (int) Math.abs(105.0), (char) Math.abs(111), 'n', (char) Math.abs(32),
					'a', (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0), ' ', 's', 'h',
					(char) (int) Math.abs(111L), (char) (int) Math.abs(119.0), 'i', 'n', 'g',
					(char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(103.0F), 'a', 'i',
					(char) (int) Math.abs(110L), (char) (int) Math.abs(32.0), '['}) + window
					+ new String(new char[]{(char) (int) Math.abs(93.0F)}));
			window.cancelTransition();
		}

		// A shade that is still fading out after the last blocking widget closed is faded in again.
		final boolean shadeLeaving = shade != null && modalCount == 0;

		if (!windows.contains(window)) {
			synchronized (windows) {
				windows.add(window);
			}

			// Cleared each time the widget is added, and set again below only while the home
			// screen is visible.
			window.setModal(false);

			final Callback opening = new Callback() {
				@Override
				public void perform() {

					for (TextInputBase text : window.getAttachments()) {
						text.onPlaced();
					}

					window.onShow();
					window.setTransition(null);

					if (window.isTransparent()) {
						namedWindows.put(window.id, window);
					}
				}
			};

			// The opening callback either runs at the end of the transition or right away; in both
			// cases the transition is cleared afterwards.
			if (window.isAnimatedOpen()) {
				TransitionOld transition = new TransitionOld(5.0, 100.0, 8, 0, Easing.CUBIC_OUT);
				transition.setOnComplete(opening);
				window.setTransition(transition);
			} else {
				opening.perform();
			}

			if (window.isBlocking()) {
				modalCount ++;
			}
		}

		window.setTimestamp(System.currentTimeMillis());
		// Example: with serial at 4 the widget gets layer 6, and a blocking widget places the
		// shade at 5.
		window.setLayer(serial += 2);

		if (window.isBlocking()) {
			if (shade == null || shadeLeaving) {
				// A leaving shade is replaced, as its fade-out would resume once the fade-in is done.
				shade = new FadingOverlay();

				if (window.getTransition() != null) {
					// The opening callback is wrapped so that the shade fades in only after the
					// widget has finished opening, then the original callback runs.
					final Callback previous = window.getTransition().getOnComplete();

					window.getTransition().setOnComplete(new Callback() {
						@Override
						public void perform() {
							// The fade-in is skipped if the widget was closed, or began closing,
							// during its opening transition.
							if (isOpen(window) && !window.isDimmed()) {
								shade.startFadeIn();
							}

							if (previous != null) {
								previous.perform();
							}
						}
					});
				} else {
					shade.startFadeIn();
				}
			}

			// This runs on every show of a blocking widget, so bringing one to the front pulls the
			// shade up with it.
			shade.setAlpha(window.getLayer() - 1);
		}

		synchronized (windows) {
			for (Widget wnd : windows) {
				if (wnd.equals(window)) {
					continue;
				}

				// Only widgets whose screen rectangle overlaps the shown one have their
				// attachments notified.
				if ((new Rectangle(wnd.getX(), wnd.getY(), wnd.getWidth(), wnd.getHeight())).intersectsRectangle(
						new Rectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight()))) {
					for (TextInputBase edit : wnd.getAttachments()) {
						edit.onLayoutChanged();
					}
				}
			}
		}

		// While the home screen shows, the widget is marked modal (drawn above the home screen)
		// and the shade is forced visible.
		if (PrivabexEngineCoreLoader.getInstance().isHomeScreenVisible()) {
			window.setModal(true);

			if (window.isBlocking()) {
				if (shade != null) {
					shade.setVisible(true);
				}
			}
		}
	}

	public void closeAll() {
		synchronized (windows) {
			// Iterates over a copy, so callbacks fired by the cancellations may change the list
			// safely.
			Widget[] wnds = windows.toArray(new Widget[windows.size()]);
			for (Widget wnd : wnds) {
				wnd.cancelTransition();
			}
		}
	}


	public void dragWithin(Position start, Position end) {
		synchronized (windows) {
			// Walks from the last added widget down and stops after the first full-screen one, so
			// widgets beneath it get no drag.
			for (int j = windows.size() - 1; j >= 0; j--) {
				Widget wnd = windows.get(j);

				if (wnd instanceof LayoutHost && isOpen(wnd)) {
					// Converts screen positions to widget-local ones; for example a start x of
					// 500, a widget x of 300 and a viewport x of 100 give 300.
					int x0 = start.getRoundedX() - (wnd.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX());
					int y0 = start.getRoundedY() - (wnd.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY());
					int x1 = end.getRoundedX() - (wnd.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX());
					int y1 = end.getRoundedY() - (wnd.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY());

					wnd.setBounds(new Position(x0, y0), new Position(x1, y1));
				}

				if (wnd.isFullScreen()) {
					break;
				}
			}
		}
	}


	public void setOffsets(int yOffset) {
		synchronized (windows) {
			for (Widget wnd : windows) {
				if (wnd instanceof LayoutHost && isOpen(wnd)) {
					wnd.setOffset(yOffset);
				}
			}
		}
	}


	public FadingOverlay getShade() {
		return shade;
	}


	/**
	 * Returns the last added full-screen widget, or null if none is open.
	 */
	public Widget getModalWindow() {
		synchronized (windows) {
			for (int j = windows.size() - 1; j >= 0; j--) {
				Widget wnd = windows.get(j);
				if (wnd.isFullScreen()) {
					return wnd;
				}
			}
		}

		return null;
	}


	public Widget getTop() {
		synchronized (windows) {
			// This is the last one added, which is not always the one with the highest layer.
			return windows.isEmpty() ? null : windows.get(windows.size() - 1);
		}
	}


	public boolean hasWindows() {
		return !windows.isEmpty();
	}


	public void close(Widget window) {
		removeWindow(window, false);
	}


	public void closeAllExceptBase() {
		synchronized (windows) {
			// A copy is needed because close can remove entries from the list synchronously.
			List<Widget> copy = new ArrayList<Widget>(windows);

			for (Widget wnd : copy) {
				if (wnd instanceof AccountDialog) {
					continue;
				}

				close(wnd);
			}
		}
	}


	public boolean isOpen(Widget window) {
		if (window == null) {
			return false;
		}

		return windows.contains(window);
	}


	public void requestOpen(Widget window) {
		// Widgets are shown immediately only while the game is suspended; otherwise they wait for
		// processPending.
		if (PrivabexEngineCoreLoader.getInstance().isGameSuspended()) {
			show(window, false);
		} else {
			synchronized (pending) {
				pending.add(window);
			}
		}
	}


	public void open(Widget window) {

		// Suspendable widgets are subject to the pending queue; all others are shown at once.
		if (window.isSuspendable()) {
			requestOpen(window);
		} else {
			show(window, false);
		}
	}


	public void processPending() {
		synchronized (pending) {
			if (pending.isEmpty()) {
				return;
			}

			// the next pending window is shown only while none of the pending ones is open
			boolean allow = true;

			synchronized (windows) {
				for (Widget wnd : windows) {
					// While any pending widget is open, nothing else from the queue is shown.
					if (pending.contains(wnd)) {
						allow = false;
						break;
					}
				}
			}

			if (allow) {
				final Widget window = pending.get(0);
				final Callback hideCallback = window.getHideCallback(); 

				// The wrapper removes the widget from the queue before running any hide callback
				// it already had.
				window.setHideCallback(new Callback() {
					@Override
					public void perform() {
						synchronized (pending) {
							pending.remove(window);
						}

						if (hideCallback != null) {
							hideCallback.perform();
						}
					}
				});

				if (window.isDisposed()) {
					MapScreen.logMessage(new String(new char[]{(char) (int) Math.abs(81.0F),
							(char) Math.abs(117), (char) (int) Math.abs(101.0), 'u', (char) Math.abs(101),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), 'd', (char) Math.abs(105),
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(103L), ' ', (char) Math.abs(119), (char) (int) Math.abs(97.0F), 's',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L),
							'l', (char) (int) Math.abs(101L), (char) Math.abs(97), 's', (char) (int) Math.abs(101L),
							(char) (int) Math.abs(100.0), ' ', (char) Math.abs(119), (char) Math.abs(104),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(116L), 'r', 'y', 'i', (char) Math.abs(110), 'g',
							(char) (int) Math.abs(32L), (char) (int) Math.abs(116L), (char) Math.abs(111),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(104L),
							(char) (int) Math.abs(111.0), (char) Math.abs(119), ',', ' ', 's',
							(char) (int) Math.abs(107L), (char) (int) Math.abs(105.0), (char) Math.abs(112),
							(char) Math.abs(112), (char) Math.abs(105), (char) (int) Math.abs(110L), 'g',
							(char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
							'c', (char) Math.abs(111), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(101.0F), 'n', (char) Math.abs(116), (char) (int) Math.abs(32L), 'd',
							'u', 'm', (char) (int) Math.abs(112L), ' ', (char) (int) Math.abs(61L), ' ',
							(char) Math.abs(91)}) + window.describeParent() + new String(new char[]{(char) (int) Math.abs(93.0)}));

					// A disposed head runs its wrapped hide callback instead, which removes it
					// from the queue so the next call can move on.
					window.getHideCallback().perform();
				} else {
					show(window, false);
				}
			}
		}
	}


	public void forEachWindow(Mapper<Widget, Boolean> mapper) {
		synchronized (windows) {
			for (Widget wnd : windows) {
				// Visits widgets in the order they were added and stops at the first one for which
				// the mapper returns true.
				if (mapper.perform(wnd).booleanValue()) {
					return;
				}
			}
		}
	}


}
