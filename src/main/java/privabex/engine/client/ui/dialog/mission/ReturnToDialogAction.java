/*
 * Acts as the exit callback of the mission-not-created notice and closes the mission dialog held
 * by the handler's confirm action.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Callback;

class ReturnToDialogAction implements Callback {

    final MissionCreateHandler handler;

    ReturnToDialogAction(MissionCreateHandler handler){
        this.handler = handler;
    }

    @Override
    public void perform() {
        WindowManager.getInstance().close(handler.action.confirm.dialog);
    }
}
