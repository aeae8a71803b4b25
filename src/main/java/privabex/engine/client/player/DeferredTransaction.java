/*
 * Captures everything needed to start a transaction between self and other at a later time.
 * perform wraps the request in a TransactionStartCallback and either runs it at once or passes it
 * to hook.
 */
package privabex.engine.client.player;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

class DeferredTransaction implements Callback {
	final AbstractPlayer self;
	final AbstractPlayer other;
	final boolean forced;
	final Callback afterwards;
	final Callback onSuccess;
	final Callback onFailure;
	final CallbackParam hook;
	
	DeferredTransaction(AbstractPlayer self, AbstractPlayer other, boolean forced, Callback afterwards,
			Callback onSuccess, Callback onFailure, CallbackParam hook) {
		this.self = self;
		this.other = other;
		this.forced = forced;
		this.afterwards = afterwards;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		this.hook = hook;
	}

	@Override
	public void perform() {
		TransactionStartCallback startCb = new TransactionStartCallback(this);

		// With a hook, running startCb is left to the hook, which receives it as its parameter;
		// this method then does not start the transaction itself.
		if (hook != null) {
			hook.perform(startCb);
			
		} else {
			startCb.perform();
		}
	}
}
