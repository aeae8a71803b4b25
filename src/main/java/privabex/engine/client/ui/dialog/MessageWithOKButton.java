/*
 * Shows a modal, darkened message with a single OK button. The button, keyboard confirm and
 * keyboard cancel all run the same handler, which hides the dialog. onShow pauses the game unless
 * the engine is already darkened and records that in wasDarkened. onHide resumes the game only in
 * that case and then runs the optional hide callback. With keepsMapMode set, both steps leave the
 * pause state alone.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public class MessageWithOKButton extends BaseDialog implements Dialog.DialogKeyboardConfirmable, Dialog.DialogKeyboardCancelable {

	private boolean wasDarkened;
	private transient VoidCallback hideCallback;
	/**
	 * When this is true, showing and hiding never touch the pause state.
	 */
	private boolean keepsMapMode;
	
	public MessageWithOKButton(String message, final boolean keepsMapMode) {
		super(null, (short)50, (short)50);
		
		// Attributes
		this.keepsMapMode = keepsMapMode;
		
		// Main dialog
		setModalWithDarkness();
		
		final Element.ElementContainer content = new VerticalContainer();
		
		final Element messageText = new TextElement(message);
		messageText.setAlignmentHorizontal(110);
		content.add(messageText);
		content.add(new Element.SpacerElement(1, 20));
		final HorizontalContainer buttons = new HorizontalContainer();
		buttons.setAlignmentHorizontal(110);
		VoidCallback callback = new VoidCallback() {
			@Override
			public void perform() {
				hideDialog();
			}
		};
		// keep the handler so keyboard activation can reuse it
		this.okHandler = callback;
		buttons.add(new Element.ButtonElement(new ButtonV2("OK", 100, callback)));
		content.add(buttons);
		
		setElementLayout(content);
	}
	
	// ---------------------------------------------------
	// KEYBOARD ACTIONS
	// ---------------------------------------------------

	private VoidCallback okHandler;
	
	@Override
	public void onKeyboardCancel() {
		// Same as clicking button
		okHandler.perform();
	}

	@Override
	public void onKeyboardConfirm() {
		// Same as clicking button
		okHandler.perform();
	}
	
	// ---------------------------------------------------
	// DIALOG EVENTS
	// ---------------------------------------------------

	public MessageWithOKButton setHideCallback(final VoidCallback hideCallback) {
		this.hideCallback = hideCallback;
		return this;
	}
	
	@Override
	public final void onHide() {
		super.onHide();
		if(!keepsMapMode) {
			// The game resumes only if onShow paused it, which leaves a pause that came from an
			// earlier darkened state in place.
			if(!wasDarkened) {
				PrivabexEngineCore.getInstance().setPaused(false);
			}
		}
		if(hideCallback != null) {
			hideCallback.perform();
		}
	}
	
	@Override
	public final void onShow() {
		super.onShow();
		if(!keepsMapMode) {
			// The darkened state is captured at show time so onHide can match it, which relies on
			// onShow having run before onHide.
			wasDarkened = PrivabexEngineCoreLoader.getInstance().isDarkened();
			if(!wasDarkened) {
				PrivabexEngineCore.getInstance().setPausedState(true, true);
			}
		}
	}
}
