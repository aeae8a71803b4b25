/*
 * Adapts a scene2d text field to a TextInputWidget owner, whose colour, layout and redraw requests
 * it uses. Enter and carriage return go to the field's listener instead of being inserted. Other
 * keys use the base handling, and a StringIndexOutOfBoundsException there is logged and the key
 * dropped. Touches are refused while a modal window other than the owner's layout is open. Drawing
 * watches for changes in keyboard focus and draws text with the font shader. Insert failures are
 * reported and retried at the end of the text.
 */
package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.android.GdxCanvas;
import privabex.engine.client.platform.android.TextInputWidget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;

public class TextFieldBugFixing extends TextField {

  private TextInputWidget owner;
  private boolean focused;

  public TextFieldBugFixing(TextInputWidget owner, TextFieldStyle style) {
    super("", style);
    this.owner = owner;
    this.style = style;
  }

  @Override
  protected InputListener createInputListener() {
    return new TextFieldClickListener() {
      @Override
      public boolean keyTyped(InputEvent event, char character) {
        if (disabled) {
          return false;
        } else {
          // The return value true marks Enter and carriage return as consumed even though they
          // never reach the base key handling.
          if (character != '\n' && character != '\r') {
            try {
              return super.keyTyped(event, character);
            } catch (StringIndexOutOfBoundsException e1) {
              // the underlying text field failed on this key; just skip the keypress
              Log.error("Error in key handling, skipping: " + e1);
              e1.printStackTrace();
              return false;
            }
          } else {
            listener.keyTyped(TextFieldBugFixing.this, character);
          }
          return true;
        }
      }

      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // ignore touches while another window is the modal window
        if (WindowManager.getInstance().getModalWindow() != null && !owner.getLayout().equals(WindowManager.getInstance().getModalWindow())) {
          // Returning false leaves the touch unhandled, so the field neither takes focus nor moves
          // its cursor.
          return false;
        }
        return super.touchDown(event, x, y, pointer, button);
      }
    };
  }

  /**
   * Holds the batch's previous shader only while drawText runs.
   */
  ShaderProgram shader;

  @Override
  public void setStyle(TextFieldStyle style) {
    // The height is set after the super call, because an assignment made first would be replaced
    // when the base class applies the style.
    super.setStyle(style);
    // fix height...
    textHeight = 20;
  }

  @Override
  public void draw(Batch batch, float parentAlpha) {
    super.draw(batch, parentAlpha);

    // check for keyboard focus and invoke redraw if it has changed
    boolean hasFocus = getStage() != null && getStage().getKeyboardFocus() == this;
    // focused caches the last seen focus state, so a redraw is requested only on a change, once
    // when focus is gained and once when it is lost, not every frame.
    if (focused != hasFocus) {
      focused = hasFocus;
      owner.requestRedraw();
    }
  }

  @Override
  protected void drawText(Batch batch, BitmapFont font, float x, float y) {
    font.setColor(owner.getColor());

    // The current shader is saved and restored after the text is drawn, so later draws in the same
    // batch keep their original shader.
    shader = batch.getShader();
    batch.setShader(GdxCanvas.fontShader(false));

    super.drawText(batch, font, x, y);

    batch.setShader(shader);
  }

  @Override
  String insert(int position, CharSequence text, String to) {
    try {
      return super.insert(position, text, to);
    } catch (StringIndexOutOfBoundsException e) {
      // log the error
      MapScreen.getGameEngine().getInputDevice().reportClientMessage("Error in insert method in LibGDX TextField, position=" + position + ", to=[" + to + "], text=[" + text + "]");
      // now attempt a workaround in certain contexts, to prevent a crash...
      try {
        // When the position lies past the text, the cursor moves to the end and the insert is
        // retried there; position 7 with to "abc" retries at 3. Otherwise the text comes back
        // unchanged, or as "" if blank, and the typed text is dropped.
        if (position > to.length()) {
          final int oldcursor = cursor;
          final int newcursor = to.length();
          cursor = newcursor;
          MapScreen.getGameEngine().getInputDevice().reportClientMessage("Attempting workaround in LibGDX TextField, position=" + newcursor + ", to=[" + to + "], text=[" + text + "], cursor before/after=" + oldcursor + "/" + cursor);
          return super.insert(newcursor, text, to);
        }
        // fallback in case the workaround isn't applicable in this context...
        return TextUtils.isBlank(to) ? "" : to;
      } catch (Exception f) {
        // fallback in case the workaround isn't successful...
        MapScreen.getGameEngine().getInputDevice().reportThrowable(new RuntimeException("Error in workaround in insert method in LibGDX TextField, position=" + position + ", to=[" + to + "], text=[" + text + "]", f));
        return TextUtils.isBlank(to) ? "" : to;
      }
    }
  }
}
