/*
 * A modal OK/Cancel question dialog that pauses the game while it is shown. Each button handler
 * runs at most once, hides the dialog and then calls the matching caller callback if one was
 * given. Keyboard confirm and cancel go through those same handlers. onShow records whether the
 * game was already suspended, and onHide unpauses only if this prompt did the pausing.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ButtonElement;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public class Prompt extends BaseDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {
    
    /**
     * Set in onShow and read in onHide, so a game that was already suspended stays paused when the
     * prompt closes.
     */
    private boolean wasAlreadyPaused;

    private VoidCallback okCallback;
    private VoidCallback cancelCallback;
    private VoidCallback okClickHandler;
    private VoidCallback cancelClickHandler;
    
    public Prompt(String question, VoidCallback okCallback, VoidCallback cancelCallback) {
        // Wraps plain text in a TextElement and delegates.
        this(new TextElement(question), okCallback, cancelCallback);
    }
    
    public Prompt(Element questionElement, final VoidCallback okCallback, VoidCallback cancelCallback) {
        // No layout is given to the base; it is set at the end through setElementLayout.
        super(null, (short) 50, (short) 50);
        
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        
        setModalWithDarkness();

        ElementContainer panel = new VerticalContainer();
        
        questionElement.setAlignmentHorizontal(110);
        panel.add(questionElement);
        panel.add(new SpacerElement(1, 20));
        
        HorizontalContainer row = new HorizontalContainer();
        row.setAlignmentHorizontal(110);
        
        okClickHandler = new VoidCallback() {
            // Per-handler guard: a second click or a repeated keyboard confirm returns early, so
            // okCallback fires at most once.
            boolean clicked;
            @Override
            public void perform() {
                if (clicked) {
                    return;
                }
                clicked = true;
                hideDialog();
                // Null callbacks are allowed; the button then only closes the prompt.
                if (Prompt.this.okCallback != null) {
                    Prompt.this.okCallback.perform();
                }
            }
        };
        row.add(new ButtonElement(new ButtonV2("OK", 100, okClickHandler)));

        row.add(new SpacerElement(15, 1));
        cancelClickHandler = new VoidCallback() {
            // Has its own flag, independent of the OK handler's flag.
            boolean clicked;
            @Override
            public void perform() {
                if (clicked) {
                    return;
                }
                clicked = true;
                hideDialog();
                if (Prompt.this.cancelCallback != null) {
                    Prompt.this.cancelCallback.perform();
                }
            }
        };
        row.add(new ButtonElement(new ButtonV2("Cancel",
            100,
            cancelClickHandler)));

        panel.add(row);

        setElementLayout(panel);
    }
    
    @Override
    public void onHide() {
        // Only a pause that this prompt made is undone.
        if (!wasAlreadyPaused) {
            PrivabexEngineCore.getInstance().setPaused(false);
        }
        
        super.onHide();
    }
    
    @Override
    public void onKeyboardCancel() {
        cancelClickHandler.perform();
    }
    
    @Override
    public void onKeyboardConfirm() {
        okClickHandler.perform();
    }
    
    @Override
    public void onShow() {
        // The suspended state is read through the loader, while pausing goes through the core.
        wasAlreadyPaused = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
        
        if (!wasAlreadyPaused) {
            PrivabexEngineCore.getInstance().setPausedState(true, true);
        }
    }
}
