/*
 * Puts a chat bar near the bottom of the viewport: a 140-character text input next to a Talk
 * button. Sending shows the text as a speech bubble over the player, sends it as a speech message
 * and tracks a chat stat. When the box is empty it shows a grey "Click to talk" placeholder, which
 * the value-change handler maintains. The focus, blur and send paths either rerun that handler or
 * detach it while they rewrite the text. lastChangeTime records when that handler last ran.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class ChatDialogFixed extends BaseDialog {

	private long lastChangeTime;
	private TextInputNative chatInput;

	public ChatDialogFixed() {
		// The x position is half the viewport width minus 192 (217 - 25), and y is 70 above the
		// viewport's bottom edge.
		super(null, PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2 - 217 + 25, PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 70, 10);

		// Creating the send function:
		final VoidCallback talkCallback = new VoidCallback() {
			@Override
			public void perform() {
				String text = chatInput.getValue();
				Logger2.log("Send clicked in chat dialog, text = [" + text + "]");

				// The placeholder counts as empty, so pressing Talk on an untouched box shows a
				// hint instead of sending.
				if (StringUtil.isEmpty(text) || text.equals("Click to talk")) {
					new QuickMessageDialog("Type in the text box to talk.", true).show();
					return;
				}

				// Caps the message at 140 characters, the same limit given to the input.
				text = StringUtil.truncate(text, 140);
				PrivabexEngineCore.getInstance().createSpeechBubble(text, PrivabexEngineCore.getInstance().getPlayer());
				PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.Speech(text));
				Stats.track(Stats.StatsResource.MULTIPLAYER_CHAT);

				// While an on-screen keyboard is open, sending clears the box, drops focus and
				// closes the keyboard. Otherwise the box stays focused for the next message.
				if (PrivabexEngineCore.getPlatform().getSoftKeyboardHeight() > 0) {
					chatInput.setValue("");
					chatInput.defocus();
					PrivabexEngineCore.getPlatform().hideSoftKeyboard();
				}
				else {
					// The change handler is detached while the box is cleared, so it does not put
					// the grey placeholder back into a box that still has focus.
					final VoidCallback theChangeHandler = chatInput.getValueChangeHandler();
					chatInput.setValueChangeHandler(null);
					chatInput.setValue("");
					chatInput.focusAndSelectAll();
					chatInput.setValueChangeHandler(theChangeHandler);
				}
			}
		};

		// Chat input textbox container:
		final VerticalContainer chatInputContainer = new VerticalContainer(new Size(300, 30));

		// Chat input textbox:
		chatInput = Dialog.createTextInput(this, chatInputContainer, 140, false, true);
		chatInput.setKeyEnterHandler(new VoidCallback() {
			@Override
			public void perform() {
				Logger2.log("Enter clicked in chat dialog");
				talkCallback.perform();
			}
		});
		chatInput.setKeyEscapeHandler(new VoidCallback() {
			@Override
			public void perform() {
				Logger2.log("Escape clicked in chat dialog");
				chatInput.defocus();
			}
		});
		chatInput.setValueChangeHandler(new VoidCallback() {
			@Override
			public void perform() {
				// Focus loss and the constructor also call this handler, so the time marks the
				// latest of these calls, not only typed edits.
				lastChangeTime = System.currentTimeMillis();

				// The handler removes itself while it edits the value so its own setValue calls do
				// not re-enter it. The finally block reattaches it even if an edit throws.
				chatInput.setValueChangeHandler(null);
				try {
					// The checks below use this value read before any edit. For example, "Click to
					// talka" becomes "a" and, since the old value is not the bare placeholder, the
					// text turns black.
					String textboxContent = chatInput.getValue();

					// check remove "Click to talk" from string
					if (textboxContent != null && textboxContent.contains("Click to talk")) {
						// removes "Click to talk" from the string in the textbox
						chatInput.setValue(StringUtil.replace("Click to talk", "", textboxContent));
					}

					// check display "Click to talk"
					if (textboxContent == null || textboxContent.equals("")) {
						// A null or empty box gets the grey placeholder.
						chatInput.setFontColor("#aaaaaa");
						chatInput.setValue("Click to talk");
					}
					else if (!textboxContent.equals("Click to talk")) {
						// if textbox content is different from click to talk, we make it black
						chatInput.setFontColor("#000000");
					}
				}
				finally {
					chatInput.setValueChangeHandler(this);
				}
			}
		});
		chatInput.setFocusHandler(new VoidCallback() {
			@Override
			public void perform() {
				// check remove "Click to talk" from string
				if ("Click to talk".equals(chatInput.getValue())) {
					// Focusing on the placeholder clears it and sets black text. The change
					// handler is detached during this so it does not immediately refill the
					// placeholder.
					final VoidCallback theChangeHandler = chatInput.getValueChangeHandler();
					chatInput.setValueChangeHandler(null);
					chatInput.setValue("");
					chatInput.setFontColor("#000000");
					chatInput.setValueChangeHandler(theChangeHandler);
				}
			}
		});
		chatInput.setUnfocusHandler(new VoidCallback() {
			@Override
			public void perform() {
				// Losing focus reruns the change handler, so a box left empty gets the placeholder
				// back.
				chatInput.getValueChangeHandler().perform();
			}
		});
		// Running the handler once here fills the new, empty box with the placeholder and sets
		// lastChangeTime.
		chatInput.getValueChangeHandler().perform();

		final Element.ElementContainer rootContainer = new HorizontalContainer();
		rootContainer.add(chatInputContainer);
		rootContainer.add(new Element.SpacerElement(15, 1));

		final ButtonV2 talkBtn = new ButtonV2("Talk", 100, talkCallback);
		talkBtn.setSparkleHidden(true);
		final Element.ButtonElement talkBtnEl = new Element.ButtonElement(talkBtn);
		rootContainer.add(talkBtnEl);

		setElementLayout(rootContainer);
	}

	public void clearInput() {
		chatInput.setValue("");
	}

	/**
	 * Milliseconds from System.currentTimeMillis, set at construction, on each handler run and on
	 * focus loss.
	 */
	public long getLastChangeTime() {
		return lastChangeTime;
	}

}
