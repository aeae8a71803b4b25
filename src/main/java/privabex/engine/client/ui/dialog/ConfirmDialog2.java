/*
 * Shows a modal two-button confirmation that pauses the map while it is open. The constructor
 * stacks the content, a spacer and a row of two buttons. Each button runs a one-shot callback that
 * removes the window and then runs the caller's optional callback. apply and execute route to the
 * same two callbacks, so a key action and a click cannot run the same callback twice. onShow
 * records whether the game was already suspended, and onHide only unpauses when this dialog did
 * the pausing.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

public class ConfirmDialog2 extends FramedWindow implements Widget.ActionCallback, Widget.StateCallback {
    /**
     * Set in onShow; when true the game was already suspended before this dialog, so onHide leaves
     * the pause alone.
     */
    private boolean wasPaused;

    private Callback onConfirm;
    private Callback onCancel;

    private Callback confirmAction;
    private Callback cancelAction;

    /**
     * Convenience form that wraps plain text in a TextElement before delegating.
     */
    public ConfirmDialog2(String contentText, Callback onConfirm, Callback onCancel) {
        this(new TextElement(contentText), onConfirm, onCancel);
    }

    public ConfirmDialog2(LayoutElement contentElement, Callback onConfirm, Callback onCancel) {
        super(null, (short) 50, (short) 50);
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        enableFullScreen();
        LayoutElement.LayoutContainer main = new StackLayout();
        contentElement.setHAlign(110);
        main.add(contentElement);
        main.add(new LayoutElement.Spacer(1, 20));
        final HorizontalLayout buttons = new HorizontalLayout();
        buttons.setHAlign(110);
        confirmAction = new Callback() {
            // Each callback has its own flag, so confirm and cancel each run at most once; a click
            // followed by apply() returns early on the second call.
            boolean triggered;

            @Override
            public void perform() {
                if (triggered) {
                    return;
                }
                triggered = true;
                // The window is removed before the caller's callback runs, so the callback sees
                // this dialog already off screen.
                removeFromScreen();
                // A null onConfirm is allowed; the button then only closes the window.
                if (ConfirmDialog2.this.onConfirm != null) {
                    ConfirmDialog2.this.onConfirm.perform();
                }
            }
        };
        buttons.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(79.0),
                (char) Math.abs(75)}), 100, confirmAction)));
        buttons.add(new LayoutElement.Spacer(15, 1));
        cancelAction = new Callback() {
            boolean triggered;

            @Override
            public void perform() {
                if (triggered) {
                    return;
                }
                triggered = true;
                removeFromScreen();
                if (ConfirmDialog2.this.onCancel != null) {
                    ConfirmDialog2.this.onCancel.perform();
                }
            }
        };
        buttons.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) Math.abs(67),
                (char) (int) Math.abs(97.0), (char) Math.abs(110), (char) Math.abs(99), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(108.0F)}), 100, cancelAction)));
        main.add(buttons);
        setLayout(main);
    }

    @Override
    public void onHide() {
        // Unpauses only if onShow found the game running, which avoids clearing a pause that
        // something else set.
        if (!wasPaused) {
            MapScreen.getInstance().setPaused(false);
        }
        super.onHide();
    }

    @Override
    public void onShow() {
        // Captured before applying our own pause, otherwise the value would always read as
        // suspended.
        wasPaused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
        if (!wasPaused) {
            MapScreen.getInstance().applyPause(true, true);
        }
    }

    @Override
    public void apply() {
        // apply confirms and execute cancels, both through the guarded callbacks built in the
        // constructor.
        confirmAction.perform();
    }

    @Override
    public void execute() {
        cancelAction.perform();
    }
}
