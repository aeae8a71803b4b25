/*
 * Game-loop task that, each time the loop runs it, performs the completion callback held by the
 * card's ResourceLoadCallback; it skips the call when that callback is null.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.util.Callback;

class CallbackRunner implements GameLoop.LoopTask {
    final ProfileCardPainter cardPainter;

    CallbackRunner(ProfileCardPainter cardPainter) {
        this.cardPainter = cardPainter;
    }

    @Override
    public void run(GameLoop loop)
    {
        Callback callback = cardPainter.nestedLabel.secondLabel.caption.resourceLoad.callback;
        if(callback != null)
        {
            callback.perform();
        }
    }

}
