/*
 * Declares platform dialog hooks: showing and hiding a dialog, showing a prompt, and asking for a
 * yes-or-no confirmation answered through a Boolean callback.
 */
package privabex.engine.client.platform;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

/**
 * Platform-specific dialogs etc
 */
public interface PlatformUi {

	void init();

	void showDialog(Callback dialog);

	void hideDialog();
	
	void showPrompt(Callback prompt);

	void confirm(String message, CallbackParam<Boolean> confirmCallback);
	
}
