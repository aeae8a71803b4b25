/*
 * Builds a full-screen framed window that stacks optional content, a loading spinner and, when
 * infinite is true, a single button. The convenience constructors all funnel into the
 * four-argument one, which assembles the layout once. The getters expose the button and the
 * spinner container so callers can change them after construction.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.prompt.LoadingSpinner;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

public class MessageDialog extends FramedWindow {

    private LayoutContainer contentElement;
    private DialogWrapper buttonElement;

    public MessageDialog(String message, boolean infinite, final Callback callback, String buttonLabel) {
    	// A null message yields null content, which the main constructor replaces with a 1x1
    	// spacer so the stack's first slot is never empty.
    	this(message == null ? null : new StackLayout(new TextElement(TextElement.component(message))), infinite, callback, buttonLabel);
    }
    
    public MessageDialog(LayoutContainer content, boolean infinite, final Callback callback) {
    	this(content, infinite, callback, new String(new char[] {(char) Math.abs(65l), 'b', 'o', (char) Math.abs(114d), 't'}));
    }
    
    public MessageDialog(LayoutContainer content, boolean infinite, final Callback callback, String buttonLabel) {
        super((Size) null);
        LayoutElement element = content;
        enableFullScreen();
        if (content == null) {
            element = new Spacer(1, 1);
        } else {
            content.centerHorizontally();
        }
        StackLayout stack = new StackLayout(new Size(200, 1), element);
        stack.setStretchWidth(10);
        stack.setStretchHeight(10);
        LayoutElement spinnerElement = LoadingSpinner.getInstance();
        spinnerElement.centerHorizontally();
        // contentElement wraps the spinner, not the passed content, so getContent returns this
        // spinner container.
        contentElement = new StackLayout(spinnerElement);
        stack.add(contentElement);
        // Only infinite dialogs get a button; otherwise buttonElement stays null and getButton
        // returns null.
        if (infinite) {
            buttonElement = new DialogWrapper(new TextButton(buttonLabel, 100, new Callback() {
                public void perform() {
                    // The dialog is removed before the callback runs; with a null callback the
                    // button just closes it.
                    removeFromScreen();
                    if (callback != null) {
                        callback.perform();
                    }
                }
            }));
            buttonElement.centerHorizontally();
            stack.add(buttonElement);
        }
        setLayout(stack);
    }
    
    public MessageDialog(boolean infinite, final Callback callback) {
    	this((LayoutContainer) null, infinite, callback, new String(new char[] {(char) Math.abs(65l), 'b', 'o', (char) Math.abs(114d), (char) Math.abs(116f)}));
    }

    public DialogWrapper getButton() {
        return buttonElement;
    }

    /**
     * Returns the spinner container built in the constructor, not the content that was passed in.
     */
    public LayoutContainer getContent() {
        return contentElement;
    }

}
