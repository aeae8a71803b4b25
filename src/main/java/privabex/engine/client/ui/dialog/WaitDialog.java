package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.map.Size;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.ui.dialog2.widget.ProgressIndicator;
import privabex.engine.client.util.VoidCallback;

/**
 * Modal dialog with optional content, a progress indicator and an optional cancel button. Every
 * constructor ends in the four-argument ElementContainer one.
 */
public class WaitDialog extends BaseDialog {

  private Element.ElementContainer progressContainer;

  private Element.ButtonElement cancelButton;

  /**
   * @param cancelable Whether there's a cancel button.
   * @param onCancel The callback to be executed when clicking the cancel
   *        button (Abort), after closing the popup. May be <code>null</code>.
   */
  public WaitDialog(boolean cancelable, final VoidCallback onCancel) {
    // The cast selects the ElementContainer overload. A bare null would also match the String
    // constructor and would not compile.
    this((Element.ElementContainer) null, cancelable, onCancel, "Abort");
  }

  /**
   * @param text The message's text. If this is <code>null</code> no message
   *        will be added.
   * @param cancelable Whether there's a cancel button.
   * @param onCancel The callback to be executed when clicking the cancel button, after
   *        closing the popup. May be <code>null</code>.
   * @param cancelLabeltext The cancel button's text.
   */
  public WaitDialog(String text, boolean cancelable, final VoidCallback onCancel, String cancelLabeltext) {
    this(
        text == null ? null
            : new VerticalContainer(new TextElement(TextElement.format(text))),
        cancelable,
        onCancel,
        cancelLabeltext);
  }

  public Element.ButtonElement getCancelButton() {
    return this.cancelButton;
  }

  /**
   * Returns the container where the progress indicator is placed.
   */
  public Element.ElementContainer getProgressContainer() {
    return this.progressContainer;
  }

  /**
   * @param content The message's content. If this is <code>null</code> no
   *        message will be added.
   * @param cancelable Whether there's a cancel button.
   * @param onCancel The callback to be executed when clicking the cancel
   *        button (Abort), after closing the popup. May be <code>null</code>.
   */
  public WaitDialog(Element.ElementContainer content, boolean cancelable,
      final VoidCallback onCancel) {
    this(content, cancelable, onCancel, "Abort");
  }

  /**
   * @param content The message's content. If this is <code>null</code> no
   *        message will be added.
   * @param cancelable Whether there's a cancel button.
   * @param onCancel The callback to be executed when clicking the cancel
   *        button, after closing the popup. May be <code>null</code>.
   * @param cancelLabeltext The cancel button's text.
   */
  public WaitDialog(Element.ElementContainer content, boolean cancelable,
      final VoidCallback onCancel, String cancelLabeltext) {
    // No size is given here. The panel below sets the width to 200.
    super((Size) null);

    setModalWithDarkness();

    // content panel
    Element firstElement;
    if (content == null) {
      // A 1 x 1 spacer fills the panel's first slot when no content is given.
      firstElement = new Element.SpacerElement(1, 1);
    } else {
      content.setAlignmentHorizontalCenter();
      firstElement = content;
    }
    VerticalContainer panel = new VerticalContainer(new Size(200, 1), firstElement);
    panel.setSpacing(10);
    panel.setPadding(10);

    Element progressIndicator = ProgressIndicator.getInstance();
    progressIndicator.setAlignmentHorizontalCenter();
    // Wrapped in its own container, which callers reach through getProgressContainer.
    this.progressContainer = new VerticalContainer(progressIndicator);
    panel.add(this.progressContainer);

    if (cancelable) {
      VoidCallback callback = new VoidCallback() {
        @Override
        public void perform() {
          // The dialog is hidden before onCancel runs. onCancel may be null.
          hideDialog();
          if (onCancel != null) {
            onCancel.perform();
          }
        }
      };

      ButtonV2 cancelLabel = new ButtonV2(
          cancelLabeltext,
          100,
          callback);
      // Stays null when the dialog is not cancelable, so getCancelButton then returns null.
      this.cancelButton = new Element.ButtonElement(cancelLabel);
      this.cancelButton.setAlignmentHorizontalCenter();
      panel.add(this.cancelButton);
    }

    setElementLayout(panel);
  }
}
