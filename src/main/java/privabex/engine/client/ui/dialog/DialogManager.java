package privabex.engine.client.ui.dialog;

import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;

/**
 * Shows a shared "please wait" overlay while at least one caller has
 * acquired it, and removes it once all have released it.
 */
public class DialogManager {
	private int count;
	private static DialogManager instance;
	private FramedWindow overlay;

	private DialogManager() {
		// Layout overlay.
		HorizontalLayout content = new HorizontalLayout(
				new TextElement(new String(new char[] {  'P', 'l', 'e', 'a', 's', 'e', ' ', 'w', 'a', 'i', 't', '.', '.', '.'}))
		);

		overlay = new FramedWindow(content, (short) 50, (short) 50);
		overlay.enableFullScreen();
		overlay.setInteractive(true);
	}

	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}

		return instance;
	}

	public void release() {
		// The overlay is removed when the count drops to zero or below.
		if (--count <= 0) {
			overlay.removeFromScreen();
		}
	}

	public void acquire() {
		// Only the first acquire shows the overlay. Nested acquires only increment the count.
		if (count == 0) {
			overlay.addToScreen();
		}

		count++;
	}
}
