/*
 * Backs a dialog text input with a libGDX scene2d TextField inside a Container placed on a Stage.
 * Listeners on the field pass value changes, focus changes and enter or escape keys to the
 * handlers set on the base class. They also ask the dialog to redraw its native inputs and send a
 * TextInputUpdateValueMessage to the worker. place adds the container to the stage and positions
 * it, and remove takes it off; the field's visibility records whether it is on the stage. The
 * position comes from the dialog layout, shifted for the on-screen keyboard, unless the worker has
 * set a non-zero position.
 */
package privabex.engine.client.platform.libgdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextFieldBugFixing;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.color.ColorParser;
import privabex.engine.client.worker.WorkerManager;
import privabex.engine.client.worker.message.frommain.TextInputUpdateValueMessage;

public class TextInputGDX extends TextInputNative {
    private Stage stage;
    private TextField textField;
    private Container<TextField> textContainer;
    /**
     * Black until setFontColor is called.
     */
    private Color fontColor = Color.BLACK;
    /**
     * Last position applied, so updatePosition moves and redraws only when it changes.
     */
    private float lastX, lastY;
    private boolean keyboardVisible;

    public TextInputGDX(Dialog dlg, final Element.ElementContainer container, int maxLength, boolean showDefaultInput, Stage stage, TextField.TextFieldStyle style) {
        super(dlg, container);
        this.stage = stage;
        this.textField = new TextFieldBugFixing(this, style);
        // The showDefaultInput flag switches password mode on.
        textField.setPasswordMode(showDefaultInput);
        textField.setFillParent(true);
        // A zero or negative maxLength leaves the field's own limit.
        if (maxLength > 0) textField.setMaxLength(maxLength);
        textField.setProgrammaticChangeEvents(true);  // For ChangeListener to get invoked from code
        textField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                try {
                    if (getValueChangeHandler() != null)
                        getValueChangeHandler().perform();
                    redraw();
                    WorkerManager manager = WorkerManager.getInstance();
                    // A null value is sent as empty text. The four flags line up with keyTyped's
                    // submit and cancel and the focus listener's focused and unfocused, all false
                    // for a value change.
                    TextInputUpdateValueMessage message = new TextInputUpdateValueMessage(getId(),
                            getValue() == null ? "" : getValue(), false, false,
                            false, false);
                    manager.sendMessage(message);
                } catch (Throwable t) {
                    reportError(t);
                }
            }
        });
        textField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                try {
                    // Keeps the default FocusListener behaviour before running this input's
                    // handlers.
                    super.keyboardFocusChanged(event, actor, focused);
                    if (focused) {
                        if (getFocusHandler() != null) getFocusHandler().perform();
                    } else {
                        if (getUnfocusHandler() != null) getUnfocusHandler().perform();
                    }
                    redraw();
                    WorkerManager manager = WorkerManager.getInstance();
                    // Focus messages carry no text; the last two flags say whether focus was
                    // gained or lost.
                    TextInputUpdateValueMessage message = new TextInputUpdateValueMessage(getId(),
                            null, false, false,
                            focused, !focused);
                    manager.sendMessage(message);
                } catch (Throwable t) {
                    reportError(t);
                }
            }
        });
        textField.setTextFieldListener(new TextField.TextFieldListener() {
            // Runs the enter or escape handler and tells the worker about it
            @Override
            public void keyTyped(TextField textField, char key) {
                try {
                    boolean submit = false;
                    boolean cancel = false;
                    // Enter is '\n' or '\r', and without an enter handler the platform's
                    // onTextInputEnter runs instead. Only enter and escape send a message here,
                    // since ordinary typing already reaches the worker through the change
                    // listener.
                    if (key == '\n' || key == '\r') {
                        if (getKeyEnterHandler() != null)
                            getKeyEnterHandler().perform();
                        else
                            ((PlatformLibGDX) PrivabexEngineCoreLoader.getPlatform()).onTextInputEnter();
                        submit = true;
                    } else if (key == '\u001b') {
                        if (getKeyEscapeHandler() != null)
                            getKeyEscapeHandler().perform();
                        cancel = true;
                    }
                    redraw();

                    if (submit || cancel) {
                        WorkerManager.getInstance().
                                sendMessage(new TextInputUpdateValueMessage(getId(), null, submit, cancel,
                                        false, false));
                    }
                } catch (Throwable t) {
                    reportError(t);
                }
            }
        });
        // Hidden until place runs; place and remove use this flag to tell whether the container is
        // on the stage.
        textField.setVisible(false);
        this.textContainer = new Container<TextField>();
        textContainer.setBackground(textField.getStyle().background);
        // Sized from the placeholder element, 4 units narrower.
        textContainer.setSize(container.getWidth() - 4, container.getHeight());
        textContainer.setActor(textField);
        textContainer.align(Align.left);
    }

    /**
     * Adds the element's offset inside the dialog to the dialog's origin in the viewport; a dialog
     * at (100, 50) with the element at (10, 20) gives (110, 70).
     */
    protected static Position computePosition(Dialog dialog, Element.ElementContainer container) {
        Rectangle rect = dialog.getElementRelativePosition(container);
        float x = dialog.getxInViewport() + rect.getX();
        float y = dialog.getyInViewport() + rect.getY();
        return new Position(x, y);
    }

    private void reportError(Throwable t) {
        PrivabexEngineCoreLoader.getInstance().onError(t);
    }

    private void updatePosition() {
        Position position;
        // A worker position with both coordinates 0 counts as unset, so the layout position is
        // used.
        if (getPositionFromWorkerLeft() == 0 && getPositionFromWorkerTop() == 0) {
            // Use default position
            position = computePosition(getDialog(), getPlaceholder());
            if (keyboardVisible && getDialog() instanceof BaseDialog) {
                // Moves the input by the negated keyboard offset on the y axis while the keyboard
                // shows.
                position.offset(0, -((BaseDialog)getDialog()).getOnScreenKeyboardOffsetY());
            }
        } else {
            // Use position set from the worker
            position = new Position(getPositionFromWorkerLeft(), getPositionFromWorkerTop());
        }
        if (position.getX() != lastX || position.getY() != lastY) {
            textContainer.setPosition(position.getX(), position.getY());
            lastX = position.getX();
            lastY = position.getY();
            redraw();
        }
    }

    public Color getFontColor() {
        return fontColor;
    }

    @Override
    public void defocus() {
        stage.setKeyboardFocus(null);
        redraw();
    }

    public boolean setKeyboardVisible(boolean visible) {
        // Acts only when the state changes and the input is placed; returns true when the position
        // was recomputed.
        if (keyboardVisible != visible && textField.isVisible()) {
            // A zero on-screen-keyboard offset leaves the position unchanged
            if (visible && getDialog() instanceof BaseDialog &&
                    ((BaseDialog)getDialog()).getOnScreenKeyboardOffsetY() == 0) {
                return false;
            }

            // When showing is refused above, keyboardVisible stays false and the position is not
            // recomputed.
            keyboardVisible = visible;
            updatePosition();
            return true;
        }
        return false;
    }

    @Override
    public void focusAndSelectAll() {
        stage.setKeyboardFocus(textField);
        // Puts the cursor at the end of the text before selecting all of it.
        textField.setCursorPosition(textField.getText().length());
        textField.selectAll();
        redraw();
    }

    public void redraw() {
        // Only asks the dialog to draw its native inputs again; nothing is drawn here.
        getDialog().setNativeTextInputsForceDraw();
    }

    @Override
    public String getValue() {
        return textField.getText();
    }

    @Override
    public void onObscuredByOtherDialog() {
        // Remove from the scene
        remove();
    }

    @Override
    public void place() {
        // Adds the container only on the first place, but recomputes the position on every call.
        if (!textField.isVisible()) {
            textField.setVisible(true);
            stage.addActor(textContainer);
        }
        updatePosition();
        redraw();
    }

    @Override
    public void remove() {
        // Does nothing when the input is not placed.
        if (!textField.isVisible()) return;
        textField.setVisible(false);
        textContainer.remove();
        redraw();
    }

    @Override
    public void setFontColor(String colorStr) {
        // The four parsed values are used as red, green and blue and then alpha. Only the stored
        // colour changes; the field's style is left as it is.
        float[] rgb = ColorParser.parse(colorStr, 1.0f);
        fontColor = new Color(rgb[0], rgb[1], rgb[2], rgb[3]);
    }

    @Override
    public void setValue(String value) {
        // With programmatic change events on, this fires the change listener, so setting the value
        // from code also notifies the worker.
        textField.setText(value);
    }
}
