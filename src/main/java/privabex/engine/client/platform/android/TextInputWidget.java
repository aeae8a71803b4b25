/*
 * Places a libgdx TextField, wrapped in a Container, onto a Stage over a layout widget and relays
 * the field's events to the worker side. A text change, a keyboard focus change, or an Enter or
 * Escape key each runs an optional action from the base class, requests a redraw of the layout and
 * may post a TextInputUpdateValueMessage through WorkerManager. onPlaced attaches and positions
 * the container, and onUpdate or onLayoutChanged detach it. The field's visibility serves as the
 * flag for whether it is attached. The position comes from explicit coordinates or from the
 * layout's child bounds, and is shifted when scrolled inside a FramedWindow.
 */
package privabex.engine.client.platform.android;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.ui.TextFieldBugFixing;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.utils.Align;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.dispatch.WorkerManager;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.util.u.ColorParser;
import privabex.engine.client.worker.message.frommain.TextInputUpdateValueMessage;

/**
 * Text input widget for libgdx.
 */
public class TextInputWidget extends TextInputBase {

	private Stage stage;
	
	private Color color = Color.BLACK;
		
	/**
	 * Adds the widget's offset to the minimum corner of the child bounds. Example: offset (10, 5)
	 * with bounds starting at (40, 100) gives (50, 105).
	 */
	protected static Position computePosition(Widget w, LayoutContainer d){
		Rectangle r = w.getChildBounds(d);
		float x = w.getOffsetX() + r.getMinX2();
		float y = w.getOffsetY() + r.getMinY2();
		return new Position(x, y);
	}
	
	private void reportError(Throwable t) {		
		PrivabexEngineCoreLoader.getInstance().handleException(t);
	}
	
	public TextInputWidget(final Widget taskWidget, LayoutContainer layoutParam, int maxLength, boolean passwordMode, Stage stage, TextFieldStyle style) {
		super(taskWidget, layoutParam);		
		this.stage = stage;
		// Created with this widget as its owner before any listeners are attached.
		this.textField = new TextFieldBugFixing(this, style);
		textField.setPasswordMode(passwordMode);
		textField.setFillParent(true);
		// A value of zero or below leaves the field's own length limit untouched.
		if (maxLength > 0) {
			textField.setMaxLength(maxLength);	
		}
		
		// With this set, programmatic changes such as setValue also fire the change listener, so
		// text set from outside is posted back as a message too.
		textField.setProgrammaticChangeEvents(true);
		
		textField.addListener(new ChangeListener() {
			
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				try {
					if (getOnSubmit() != null) {
						getOnSubmit().perform();
					}
					requestRedraw();
					
					// send the current text
					WorkerManager dispatcher = WorkerManager.getInstance();
					boolean submitClicked = false;
					boolean spaceClicked = false;
										
					// Null text is sent as an empty string, and all four flags are false for a
					// plain edit.
					final TextInputUpdateValueMessage message = new TextInputUpdateValueMessage(getInputId(), getText() == null ? new String() : getText(), submitClicked, spaceClicked, false, false);
					dispatcher.post(message);
				} catch (Throwable t) {
					reportError(t);
				}
			}
		});
		
		textField.addListener(new FocusListener() {
						
			@Override
			public void keyboardFocusChanged(final FocusEvent event,
					final Actor actor, final boolean focused) {
				try {
					super.keyboardFocusChanged(event, actor, focused);
					
					if (focused == true) {
						if (getOnChange() != null) {
							getOnChange().perform();
						}
					} else {
						if (getOnClick() != null) {
							getOnClick().perform();
						}
					}	
					
					requestRedraw();
					WorkerManager dispatcher = WorkerManager.getInstance();					
					// Text is omitted here; the last two flags carry whether focus was gained or
					// lost.
					final TextInputUpdateValueMessage message = new TextInputUpdateValueMessage(getInputId(), null, false, false, focused, !focused);
					dispatcher.post(message);
				} catch (Throwable t) {
					reportError(t);
				}
			}			
		});
		
		textField.setTextFieldListener(new TextFieldListener() {
						
			@Override
			public void keyTyped(TextField textField, char key) {
				try {
					boolean submit = false;
					boolean defocusing = false;
					
					// Newline and carriage return count as submit: onFocus runs if set,
					// otherwise the platform's enter handling. Escape runs onBlur and marks
					// defocusing.
					if (key == '\n' || key == '\r') {
						if (getOnFocus() != null) {
							getOnFocus().perform();							
						} else {
							((LibgdxPlatform)PrivabexEngineCoreLoader.getPlatform()).simulateEnterKey();
						}
						submit = true;
					} else if (key == '\u001b') {	
						if (getOnBlur() != null) {
							getOnBlur().perform();
						}
						defocusing = true;
					}
					
					requestRedraw();
					// Other keys only request a redraw. A message goes out only on submit or
					// defocus, and it carries no text.
					if (submit == true || defocusing == true) {
						WorkerManager.getInstance().post(new TextInputUpdateValueMessage(getInputId(), null, submit, defocusing, false, false));						
					}
				} catch (Throwable t) {
					reportError(t);
				}
			}
		});
		
		// Stays hidden until onPlaced; visibility doubles as the flag for whether the container is
		// on the stage.
		this.textField.setVisible(false);
		
		this.textContainer = new Container<TextField>();
		textContainer.setBackground(textField.getStyle().background);
		// The container is 4 units narrower than the preferred width; the preferred height is used
		// as is.
		textContainer.setSize(layoutParam.getPreferredWidth() - 4, layoutParam.getPreferredHeight());
		textContainer.setActor(textField);
		textContainer.align(Align.left);
		
	}
	
	/**
	 * Whether the field is shifted by the FramedWindow's Y offset; it changes only through
	 * setScrolled.
	 */
	private boolean scrolled;
	/**
	 * Last rounded position applied. An unchanged position skips setPosition and the redraw
	 * request.
	 */
	private float lastX;
	private float lastY;

	private Container<TextField> textContainer;
	
	private TextField textField;
	
	private void updatePosition() {
		Position position;
		// Explicit coordinates are used unless both are 0, in which case the position is derived
		// from the layout.
		if (this.getX() == 0 && this.getY() == 0) {
			position = computePosition(getLayout(), getLayoutParam());
			if (this.scrolled == true && (getLayout() instanceof FramedWindow)) {
				// Translates by the negated Y offset, so an offset of 30 turns y 200 into 170.
				position.translate(0, -((FramedWindow)getLayout()).getYOffset());
			}
		} else {
			position = new Position(this.getX(), this.getY());
		}		
		// Comparing rounded values means sub-unit movement neither repositions nor redraws.
		if (position.getRoundedX() != lastX || position.getRoundedY() != lastY) {				
			textContainer.setPosition(position.getRoundedX(), position.getRoundedY());
			lastX = position.getRoundedX();
			lastY = position.getRoundedY();
			requestRedraw();
		}			
	}
	
	@Override
	public void setValue(String val) {
		textField.setText(val);
	}


	public Color getColor() {
		return color;
	}	
	
	public boolean setScrolled(boolean b) {
		// Returns false and changes nothing when the state is already b or the field is not on the
		// stage.
		if (this.scrolled == b || (textField.isVisible() == false)) {
			return false;
		} else if (b == true && getLayout() instanceof FramedWindow) {
			if (((FramedWindow)getLayout()).getYOffset() == 0) { // cancel scrolling if framed window not yet scrolled!
				return false;
			}			
		}
		
		// Returns true only after storing the new state and repositioning.
		this.scrolled = b;
		updatePosition();
		return true;
	}

	public void requestRedraw() {
		// Every visual change in this class funnels through this reset of the layout's start time.
		this.getLayout().resetStartTime();
	}

	@Override
	public void defocus() {
		// Clearing the stage focus makes libgdx fire the focus listener with focused false, which
		// runs the blur path and posts its message.
		stage.setKeyboardFocus(null);
		requestRedraw();
	}

	@Override
	public void focusAndSelectAll() {
		stage.setKeyboardFocus(textField);
		// The cursor is moved to the end before the whole text is selected.
		textField.setCursorPosition(textField.getText().length());
		textField.selectAll();
		requestRedraw();
	}
	
	@Override
	public String getText() {
		return textField.getText();
	}

	@Override
	public void onLayoutChanged() {
		// A layout change detaches the field; it reappears on the next onPlaced.
		onUpdate();
	}
	
	@Override
	public void onPlaced() {
		// The visibility check keeps the container from being added to the stage twice.
		if (this.textField.isVisible() == false){
			this.textField.setVisible(true);			
			stage.addActor(textContainer);
		}						
		updatePosition();
		requestRedraw();
	}

	@Override
	public void onUpdate() {
		if (this.textField.isVisible() == false) {
			return;
		}	
		this.textField.setVisible(false);		
		// Removes the container from the stage but keeps the field and container objects for the
		// next onPlaced.
		this.textContainer.remove();
		requestRedraw();
	}
	
	@Override
	public void setFontColor(String fontColor) {
		// The first four entries of the parsed array become the red, green, blue and alpha of the
		// color stored for getColor.
		float[] res = ColorParser.parseColor(fontColor, 1f);
		color = new Color(res[0], res[1], res[2], res[3]);
	}
	
}
