/*
 * Shows a one-button notice. Unless it is persistent, it pauses the map while open. The button,
 * apply and execute all run the same callback, which removes the window. onShow records the prior
 * suspension state. onHide calls super, restores the pause state if this dialog changed it, and
 * then runs the optional onExit.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

/**
 * Simple notice dialog with an OK button.
 */
public class NoticeDialog extends FramedWindow implements Widget.StateCallback, Widget.ActionCallback {
    /**
     * Updated only for non-persistent notices; persistent ones never read it.
     */
    private boolean wasPaused;

    private Callback onOk;
    private transient Callback onExit;
    /**
     * When true, onShow and onHide skip all pause handling.
     */
    private boolean persistent;

    public NoticeDialog(String text, boolean makePersistent) {
        this(makePersistent, new LayoutElement[]{new TextElement(text)});
    }

    public NoticeDialog(boolean makePersistent, LayoutElement... contents) {
        super(null, (short) 50, (short) 50);
        persistent = makePersistent;
        enableFullScreen();
        final LayoutElement.LayoutContainer main = new StackLayout();
        for (LayoutElement content : contents) {
            content.setHAlign(110);
            main.add(content);
        }
        main.add(new LayoutElement.Spacer(1, 20));
        final HorizontalLayout buttons = new HorizontalLayout();
        buttons.setHAlign(110);
        // Unlike ConfirmDialog2 there is no once-only flag, so each call removes the window again.
        onOk = new Callback() { // allow re-use
            @Override
            public void perform() {
                removeFromScreen();
            }
        };

        buttons.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(79L),
                (char) (int) Math.abs(75L)}), 100, onOk)));

        main.add(buttons);
        setLayout(main);
    }

    /**
     * A notice showing the picture beside the text; onExit runs after it has been hidden.
     */
    public NoticeDialog(PlatformBitmap picture, String text, Callback onExit) {
        // Uses TimedDialog.createContent for the picture-and-text row; this form is never
        // persistent, so it pauses.
        this(false, TimedDialog.createContent(picture, text));
        this.onExit = onExit;
    }

    /**
     * Sets a callback that is run after the dialog has been hidden.
     */
    public NoticeDialog setOnExit(Callback onExit) {
        this.onExit = onExit;
        return this;
    }

    @Override
    public final void onHide() {
        // Order: super.onHide, then unpause, then onExit, so onExit sees the window hidden and the
        // pause restored.
        super.onHide();
        if (!persistent) {
            if (!wasPaused) {
                MapScreen.getInstance().setPaused(false);
            }
        }
        if (onExit != null) {
            onExit.perform();
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        if (!persistent) {
            // Read before pausing, otherwise it would always report suspended.
            wasPaused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
            if (!wasPaused) {
                MapScreen.getInstance().applyPause(true, true);
            }
        }
    }

    /**
     * apply and execute behave identically: both close the notice.
     */
    @Override
    public void apply() {
        onOk.perform();
    }

    @Override
    public void execute() {
        onOk.perform();
    }
}
