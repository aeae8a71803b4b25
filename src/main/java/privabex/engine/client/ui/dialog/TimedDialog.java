/*
 * Shows a framed notice that closes itself. onShow schedules a game loop task with speed
 * displayDuration, and that task closes the window if it is still open. Every constructor funnels
 * into the five-argument one. Text-only variants use alignmentBottom 20, and picture variants use
 * 10. Compact narrows the inner width from 80 to 50.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

/**
 * Notice dialog that closes itself after its display duration.
 */
public final class TimedDialog extends FramedWindow {
    /**
     * Defaults to 2500 and is read only when onShow schedules the loop, so changes after showing
     * have no effect.
     */
    private int displayDuration;

    public TimedDialog(String contentText) {
        this(new HorizontalLayout(new TextElement(contentText)), false, 20, null, null);
    }

    public TimedDialog(String contentText, Callback onShow) {
        this(new HorizontalLayout(new TextElement(contentText)), false, 20, onShow, null);
    }

    public TimedDialog(String contentText, boolean compact) {
        this(new HorizontalLayout(new TextElement(contentText)), compact, 20, null, null);
    }

    public TimedDialog(String contentText, boolean compact, Callback onShow) {
        this(new HorizontalLayout(new TextElement(contentText)), compact, 20, onShow, null);
    }

    public TimedDialog(PlatformBitmap contentPicture, String contentText) {
        this(new StackLayout(createContent(contentPicture, contentText)), false, 10, null, null);
    }

    public TimedDialog(PlatformBitmap contentPicture, String contentText, Callback onShow) {
        this(new StackLayout(createContent(contentPicture, contentText)), false, 10, onShow, null);
    }

    public TimedDialog(PlatformBitmap contentPicture, String contentText, boolean compact) {
        this(new StackLayout(createContent(contentPicture, contentText)), compact, 10, null, null);
    }

    public TimedDialog(LayoutElement.LayoutContainer contents) {
        this(contents, false, 20, null, null);
    }

    public TimedDialog(LayoutElement.LayoutContainer contents, boolean compact) {
        this(contents, compact, 20, null, null);
    }

    /**
     * Central constructor; the onShow and onHide callbacks are passed to the FramedWindow setters
     * and may be null.
     */
    public TimedDialog(LayoutElement.LayoutContainer contents, boolean compact, int alignmentBottom, Callback onShow, Callback onHide) {
        super(contents, (short) 50, compact ? (short) 50 : (short) 80, alignmentBottom);
        setShowCallback(onShow);
        setHideCallback(onHide);
        displayDuration = 2500;
        setSuspendable(true);
    }

    public TimedDialog(LayoutElement contents) {
        this(new StackLayout(contents), false, 20, null, null);
    }

    public TimedDialog(LayoutElement contents, boolean compact) {
        this(new StackLayout(contents), compact, 20, null, null);
    }

    public TimedDialog(LayoutElement content, boolean compact, Callback onShow) {
        this(new StackLayout(content), compact, 20, onShow, null);
    }

    /**
     * Row of a 10-pixel spacer, the picture, a 15-pixel spacer, the text and a 10-pixel spacer;
     * NoticeDialog reuses it too.
     */
    public static LayoutElement.LayoutContainer createContent(PlatformBitmap contentPicture, String contentText) {
        return new HorizontalLayout(new LayoutElement.Spacer(10, -1), new LayoutElement.ImageButton(contentPicture), new LayoutElement.Spacer(15, -1), new TextElement(contentText), new LayoutElement.Spacer(10, -1));
    }

    /**
     * Returns this for chaining; it must be called before the dialog is shown.
     */
    public TimedDialog setDisplayDuration(int displayDuration) {
        this.displayDuration = displayDuration;
        return this;
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    /**
     * The close task is scheduled before super.onShow.
     */
    @Override
    public final void onShow() {
        // close the dialog once the display duration has passed, if it is still open
        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
            @Override
            public void run(GameLoop loop) {
                // The isOpen check covers the case where the user already closed the dialog before
                // the duration ran out.
                if (WindowManager.getInstance().isOpen(TimedDialog.this)) {
                    WindowManager.getInstance().close(TimedDialog.this);
                }
            }
        }).setSpeed(displayDuration);
        super.onShow();
    }
}
