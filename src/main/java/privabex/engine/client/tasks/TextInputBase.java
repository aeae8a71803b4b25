/*
 * Base for a native text input whose position and state are driven by messages from a worker.
 * Unless built client-side, the constructor subscribes one listener that checks each message's
 * type and webworker id against this input's id. A matching place message stores the coordinates
 * and then calls onPlaced; value, focus, defocus and font-color messages go straight to the
 * abstract methods subclasses implement. The callbacks are only stored and handed out through
 * getters, and nothing here invokes them.
 */
package privabex.engine.client.tasks;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.event.worker.WorkerMessageEvent;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.worker.message.fromworker.TextInputDefocusMessage;
import privabex.engine.client.worker.message.fromworker.TextInputFocusAndSelectAllMessage;
import privabex.engine.client.worker.message.fromworker.TextInputPlaceMessage;
import privabex.engine.client.worker.message.fromworker.TextInputSetFontColorMessage;
import privabex.engine.client.worker.message.fromworker.TextInputSetValueMessage;

/**
 * Base of a native text input that is placed and controlled through worker messages.
 */
public abstract class TextInputBase {

  /**
   * Matched against each message's webworker id; it stays null until setInputId is called, so
   * messages sent earlier find no match.
   */
  private String inputId;
  private Callback onFocus;
  private Callback onBlur;
  private Callback onSubmit;
  private Callback onChange;
  private Callback onClick;
  /**
   * Written only by place messages, so x and y read 0 until the first one arrives.
   */
  private int x;
  private int y;
  /**
   * The layout and its container parameter are only stored and returned by getters here.
   */
  private Widget layout;
  private LayoutElement.LayoutContainer layoutParam;

  /**
   * constructor
   */
  public TextInputBase(Widget layout, LayoutElement.LayoutContainer layoutParam) {
    // The public constructor always passes false, so every input built through it listens for
    // worker messages.
    this(layout, layoutParam, false);
  }

  /**
   * constructor
   *
   * @param clientSide when true, no worker messages are listened to
   */
  protected TextInputBase(Widget layout, LayoutElement.LayoutContainer layoutParam, boolean clientSide) {
    this.layout = layout;
    this.layoutParam = layoutParam;

    /*
     * Listen to the worker messages addressed to this input
     */
    if (!clientSide) {
      // The subscription is made inside the constructor, so it is active as soon as the object
      // exists, even before an input id is assigned.
      WorkerMessageEvent.subscribe(new WorkerMessageEvent.WorkerMessageListener() {
        @Override
        public void onWorkerMessage(final WorkerMessageEvent event) {
          // Each branch handles one message class; a message of any other type falls through
          // without effect.
          if (event.getMessage() instanceof TextInputPlaceMessage) {
            final TextInputPlaceMessage message = (TextInputPlaceMessage) event.getMessage();

            // The comparison is called on the message's id, so a null inputId makes equals return
            // false instead of throwing.
            if (message.getWebworkerId().equals(getInputId())) {
              // The left and top values are stored before logging and before onPlaced, so both see
              // the new position.
              x = message.getLeft();
              y = message.getTop();

              // The debug line includes the x and y just stored.
              Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108.0), (char) (int) Math.abs(97L),
                  (char) (int) Math.abs(99.0), (char) (int) Math.abs(105.0), 'n',
                  (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 'n', (char) Math.abs(97),
                  (char) (int) Math.abs(116.0F), (char) Math.abs(105), (char) (int) Math.abs(118.0F),
                  (char) Math.abs(101), ' ', (char) Math.abs(116), 'e', (char) (int) Math.abs(120.0),
                  (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(105), 'n', 'p',
                  (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0F),
                  (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(116.0), (char) Math.abs(32),
                  (char) (int) Math.abs(40.0)}) + x
                  + new String(new char[]{(char) (int) Math.abs(44.0F)}) + y
                  + new String(new char[]{(char) (int) Math.abs(41.0)}));

              // Subclasses react here and can read the fresh position through getX and getY.
              onPlaced();

              // Marks this thread as a worker thread.
              PrivabexEngineCoreLoader.getPlatform().markWorkerThread();
            }
          } else if (event.getMessage() instanceof TextInputSetValueMessage) {
            final TextInputSetValueMessage message = (TextInputSetValueMessage) event.getMessage();

            // The id filter lets many inputs share one event stream, with each acting only on its
            // own messages.
            if (message.getWebworkerId().equals(getInputId())) {
              setValue(message.getValue());
            }
          } else if (event.getMessage() instanceof TextInputFocusAndSelectAllMessage) {
            final TextInputFocusAndSelectAllMessage message = (TextInputFocusAndSelectAllMessage) event.getMessage();

            if (message.getWebworkerId().equals(getInputId())) {
              focusAndSelectAll();
            }
          } else if (event.getMessage() instanceof TextInputDefocusMessage) {
            final TextInputDefocusMessage message = (TextInputDefocusMessage) event.getMessage();

            if (message.getWebworkerId().equals(getInputId())) {
              defocus();
            }
          } else if (event.getMessage() instanceof TextInputSetFontColorMessage) {
            final TextInputSetFontColorMessage message = (TextInputSetFontColorMessage) event.getMessage();

            if (message.getWebworkerId().equals(getInputId())) {
              setFontColor(message.getValue());
            }
          }
        }
      }, false);
    }
  }

  /**
   * set input value
   *
   * @param value
   */
  public abstract void setValue(String value);

  /**
   * set OnSubmit callBack
   *
   * @param onSubmit
   */
  public void setOnSubmit(Callback onSubmit) {
    this.onSubmit = onSubmit;
  }

  /**
   * remove focus from the input
   */
  public abstract void defocus();

  /**
   * set focus and select all the text
   */
  public abstract void focusAndSelectAll();

  /**
   * No-op by default; subclasses may override it to respond to layout changes.
   */
  public void onLayoutChanged() {

  }

  /**
   * return input Id
   */
  public String getInputId() {
    // Used by the message listener on every incoming message, so a change here redirects which
    // messages this input answers.
    return inputId;
  }

  /**
   * set input Id
   *
   * @param inputId
   */
  public void setInputId(String inputId) {
    // Must be set to the worker's id for this input before its messages arrive, or they are
    // ignored.
    this.inputId = inputId;
  }

  /**
   * current value
   */
  public abstract String getText();

  /**
   * get OnFocus callBack
   */
  public Callback getOnFocus() {
    return onFocus;
  }

  /**
   * set OnFocus callBack
   *
   * @param onFocus
   */
  public void setOnFocus(Callback onFocus) {
    this.onFocus = onFocus;
  }

  /**
   * get OnBlur callBack
   */
  public Callback getOnBlur() {
    return onBlur;
  }

  /**
   * set OnBlur callBack
   *
   * @param onBlur
   */
  public void setOnBlur(Callback onBlur) {
    this.onBlur = onBlur;
  }

  public Callback getOnSubmit() {
    return onSubmit;
  }

  /**
   * set OnChange callBack
   *
   * @param onChange
   */
  public void setOnChange(Callback onChange) {
    this.onChange = onChange;
  }

  public Widget getLayout() {
    return layout;
  }

  /**
   * set up font color
   *
   * @param color
   */
  public abstract void setFontColor(final String color);

  public Callback getOnChange() {
    return onChange;
  }

  /**
   * set OnClick callBack
   *
   * @param onClick
   */
  public void setOnClick(Callback onClick) {
    this.onClick = onClick;
  }

  /**
   * Returns the left coordinate from the last place message, or 0 if none has arrived.
   */
  protected int getX() {
    return x;
  }

  /**
   * Returns the top coordinate from the last place message, or 0 if none has arrived.
   */
  protected int getY() {
    return y;
  }

  /**
   * Left to subclasses, with no caller in this class.
   */
  public abstract void onUpdate();

  /**
   * Called after the input has been placed at a new position.
   */
  public abstract void onPlaced();

  public LayoutElement.LayoutContainer getLayoutParam() {
    return layoutParam;
  }

  /**
   * get OnClick callBack
   */
  public Callback getOnClick() {
    return onClick;
  }
}
