/*
 * Wraps a native text input that sits over a placeholder element of a dialog, leaving the actual
 * widget work to subclasses through abstract methods. Unless built headless, each instance binds a
 * worker message handler that ignores messages whose text input id differs from its own. A
 * matching message is sent to place, setValue, focusAndSelectAll, defocus or setFontColor.
 * DialogManager drives the rest of the lifecycle: it calls remove when the owning dialog starts
 * closing, place on the next top dialog's inputs once a close finishes, and
 * onObscuredByOtherDialog when a newly shown dialog's frame intersects this dialog.
 */
package privabex.engine.client.ui.dialog2;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.worker.message.fromworker.TextInputDefocusMessage;
import privabex.engine.client.worker.message.fromworker.TextInputFocusAndSelectAllMessage;
import privabex.engine.client.worker.message.fromworker.TextInputPlaceMessage;
import privabex.engine.client.worker.message.fromworker.TextInputSetFontColorMessage;
import privabex.engine.client.worker.message.fromworker.TextInputSetValueMessage;

public abstract class TextInputNative {

  private Dialog dialog;
  private Element.ElementContainer placeholder;

  /**
   * Last left/top offsets sent by a TextInputPlaceMessage for this input; both stay 0 until such a
   * message arrives, and subclasses read them through the protected getters.
   */
  private int positionFromWorkerLeft;
  private int positionFromWorkerTop;

  /**
   * These callbacks are only stored and returned here; nothing in this class invokes them, so a
   * null handler is never checked at this level.
   */
  private VoidCallback keyEnterHandler;
  private VoidCallback keyEscapeHandler;
  private VoidCallback focusHandler;
  private VoidCallback unfocusHandler;
  private VoidCallback valueChangeHandler;
  private String id;

  public TextInputNative(Dialog dialog, Element.ElementContainer placeholder) {
    this(dialog, placeholder, false);
  }

  /**
   * With headless true no worker handler is bound, so worker messages never reach this instance
   * and only direct calls change it.
   */
  protected TextInputNative(Dialog dialog, Element.ElementContainer placeholder, boolean headless) {
    this.dialog = dialog;
    this.placeholder = placeholder;

    if (!headless) {
      WorkerMessageEvent.bindHandler(new WorkerMessageEvent.WorkerMessageEventHandler() {
        @Override
        public void handle(WorkerMessageEvent event) {
          if (event.getMessage() instanceof TextInputPlaceMessage) {
            TextInputPlaceMessage message = (TextInputPlaceMessage) event.getMessage();

            // Messages match on the id from setId, so an input whose id is still null matches none
            // that carry an id.
            if (message.getTextInputId().equals(TextInputNative.this.getId())) {
              // The offsets are saved before place() runs so the subclass positions itself with
              // the new values rather than the previous ones.
              TextInputNative.this.positionFromWorkerLeft = message.getLeft();
              TextInputNative.this.positionFromWorkerTop = message.getTop();
              Logger2.log("Placing native text input at (" + TextInputNative.this.positionFromWorkerLeft + "," + TextInputNative.this.positionFromWorkerTop + ")");
              TextInputNative.this.place();

              // After repositioning, the UI root is updated so the rest of the interface is
              // redrawn around the moved input.
              PrivabexEngineCoreLoader.getUiRoot().update(null);
            }
          } else if (event.getMessage() instanceof TextInputSetValueMessage) {
            TextInputSetValueMessage setValueMessage = ((TextInputSetValueMessage) event.getMessage());

            if (setValueMessage.getTextInputId().equals(TextInputNative.this.getId())) {
              TextInputNative.this.setValue(setValueMessage.getValue());
            }
          } else if (event.getMessage() instanceof TextInputFocusAndSelectAllMessage) {
            TextInputFocusAndSelectAllMessage message = ((TextInputFocusAndSelectAllMessage) event.getMessage());

            if (message.getTextInputId().equals(TextInputNative.this.getId())) {
              TextInputNative.this.focusAndSelectAll();
            }
          } else if (event.getMessage() instanceof TextInputDefocusMessage) {
            TextInputDefocusMessage message = ((TextInputDefocusMessage) event.getMessage());

            if (message.getTextInputId().equals(TextInputNative.this.getId())) {
              TextInputNative.this.defocus();
            }
          } else if (event.getMessage() instanceof TextInputSetFontColorMessage) {
            TextInputSetFontColorMessage message = ((TextInputSetFontColorMessage) event.getMessage());

            if (message.getTextInputId().equals(TextInputNative.this.getId())) {
              TextInputNative.this.setFontColor(message.getColor());
            }
          }
        }
      }, false);

    }
  }

  /**
   * Removes the native text input.
   */
  public abstract void remove();

  /**
   * Positions the native text input over the placeholder element.
   */
  public abstract void place();

  public abstract String getValue();

  public abstract void setFontColor(String color);

  public abstract void defocus();

  public abstract void setValue(String value);

  /** Called when another dialog opens over this one; does nothing by default. */
  public void onObscuredByOtherDialog() {
  }

  public abstract void focusAndSelectAll();

  public Dialog getDialog() {
    return this.dialog;
  }

  public VoidCallback getFocusHandler() {
    return this.focusHandler;
  }

  public String getId() {
    return this.id;
  }

  public VoidCallback getKeyEnterHandler() {
    return this.keyEnterHandler;
  }

  public VoidCallback getKeyEscapeHandler() {
    return this.keyEscapeHandler;
  }

  public Element.ElementContainer getPlaceholder() {
    return this.placeholder;
  }

  protected int getPositionFromWorkerLeft() {
    return this.positionFromWorkerLeft;
  }

  protected int getPositionFromWorkerTop() {
    return this.positionFromWorkerTop;
  }

  public VoidCallback getUnfocusHandler() {
    return this.unfocusHandler;
  }

  public VoidCallback getValueChangeHandler() {
    return this.valueChangeHandler;
  }

  public void setFocusHandler(VoidCallback focusHandler) {
    this.focusHandler = focusHandler;
  }

  /**
   * The id must equal the id carried by worker messages; changing it after construction takes
   * effect at once because the bound handler reads getId() on every message.
   */
  public void setId(String id) {
    this.id = id;
  }

  public void setKeyEnterHandler(VoidCallback keyEnterHandler) {
    this.keyEnterHandler = keyEnterHandler;
  }

  public void setKeyEscapeHandler(VoidCallback keyEscapeHandler) {
    this.keyEscapeHandler = keyEscapeHandler;
  }

  public void setUnfocusHandler(VoidCallback unfocusHandler) {
    this.unfocusHandler = unfocusHandler;
  }

  public void setValueChangeHandler(VoidCallback valueChangeHandler) {
    this.valueChangeHandler = valueChangeHandler;
  }
}
