/*
 * A transient message dialog that closes itself after a delay. The constructors wrap text, an
 * image with text, a single element or a ready container into a layout, and every one ends in the
 * five-argument constructor. That constructor picks the third size argument from the compact flag,
 * sets 2500 as the default display time and turns queuing on. onShow starts a platform timer for
 * displayTime and, when it fires, hides the dialog through DialogManager if it is still showing.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.ImageElement;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public final class QuickMessageDialog extends BaseDialog {

    /**
     * Read only when onShow schedules the timer, so setDisplayTime must be called before the
     * dialog is shown to take effect.
     */
    private int displayTime;

    public QuickMessageDialog(String message) {
        // Text-only messages use a padding of 20.
        this(new HorizontalContainer(new TextElement(message)), false, 20, null, null);
    }

    /**
     * Lays out the image and the text in one row, with spacers 10, 15 and 10 wide around them.
     */
    public static ElementContainer buildImageMessageContainer(PlatformBitmap image, String message) {
        return new HorizontalContainer(
            new SpacerElement(10, -1),
            new ImageElement(image),
            new SpacerElement(15, -1),
            new TextElement(message),
            new SpacerElement(10, -1)
            );
    }

    public QuickMessageDialog setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
        
        // Returning this lets the call be chained onto a constructor.
        return this;
    }
    
    @Override
    public void onHide() {
        super.onHide();
    }
    
    @Override
    public final void onShow() {
        PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
            @Override
            public void run(Timer timer) {
                // Guards against the dialog having already been hidden before the timer fires.
                if (DialogManager.getInstance().isShowing(QuickMessageDialog.this)) {
                    DialogManager.getInstance().hide(QuickMessageDialog.this);
                }
            }
        }).schedule(displayTime);
        
        super.onShow();
    }

    public QuickMessageDialog(String message, VoidCallback onHideCallback) {
        this(new HorizontalContainer(new TextElement(message)), false, 20, onHideCallback, null);
    }

    public QuickMessageDialog(String message, boolean compact) {
        this(new HorizontalContainer(new TextElement(message)), compact, 20, null, null);
    }

    public QuickMessageDialog(String message, boolean compact, VoidCallback onHideCallback) {
        this(new HorizontalContainer(new TextElement(message)), compact, 20, onHideCallback, null);
    }

    public QuickMessageDialog(PlatformBitmap image, String message) {
        // Image variants use a padding of 10 instead of 20.
        this(new VerticalContainer(buildImageMessageContainer(image, message)), false, 10, null, null);
    }

    public QuickMessageDialog(PlatformBitmap image, String message, VoidCallback onHideCallback) {
        this(new VerticalContainer(buildImageMessageContainer(image, message)), false, 10, onHideCallback, null);
    }

    public QuickMessageDialog(PlatformBitmap image, String message, boolean compact) {
        this(new VerticalContainer(buildImageMessageContainer(image, message)), compact, 10, null, null);
    }
    
    public QuickMessageDialog(Element element) {
        this(new VerticalContainer(element), false, 20, null, null);
    }
    
    public QuickMessageDialog(Element element, boolean compact) {
        this(new VerticalContainer(element), compact, 20, null, null);
    }
    
    public QuickMessageDialog(Element element, boolean compact, VoidCallback onHideCallback) {
        this(new VerticalContainer(element), compact, 20, onHideCallback, null);
    }

    public QuickMessageDialog(ElementContainer elementLayout) {
        this(elementLayout, false, 20, null, null);
    }
    
    public QuickMessageDialog(ElementContainer elementLayout, boolean compact) {
        this(elementLayout, compact, 20, null, null);
    }

    public QuickMessageDialog(ElementContainer elementLayout, boolean compact, int padding, VoidCallback onHideCallback, VoidCallback onShowCallback) {
        // Compact dialogs pass 50 as the third size argument and others pass 80; the second
        // argument is 50 in both cases.
        super(
            elementLayout,
            (short) 50,
            compact ? (short) 50 : (short) 80,
            padding);
        
        // Either callback may be null, as most of the shorter constructors pass.
        setOnHide(onHideCallback);
        setOnShow(onShowCallback);

        displayTime = 2500;
        // Every constructor reaches this line, so queuing is on for every instance.
        setShouldQueue(true);
    }
}
