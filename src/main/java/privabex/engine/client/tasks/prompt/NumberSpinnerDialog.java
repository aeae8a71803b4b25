package privabex.engine.client.tasks.prompt;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.ClientState;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Supplier;
import privabex.engine.client.util.v.ChecksumRegistry;

/**
 * Displays a spinning number where up/down buttons, held down, repeatedly increment or decrement
 * the number by a step. When an increment would pass the maximum, a dialog is displayed
 * if there is one provided.
 */
public final class NumberSpinnerDialog extends LayoutElement implements LayoutElement.PressListener {
  /**
   * this will hold the whole display
   */
  private HorizontalLayout container = new HorizontalLayout() {
    // Both repeat timers stop before the layout is released, so neither keeps changing the value
    // afterwards. A dialog still on screen is only made non-interactive, and one that is not
    // showing is disposed.
    @Override
    public void release() {
      upTimer.pause();
      downTimer.pause();
      super.release();

      if (dialog != null) {
        if (dialog.isActive()) {
          dialog.setInteractive(false);
        } else {
          dialog.dispose();
        }
      }
    }
  };
  /**
   * registry that watches the displayed value; reported changes are sent as client state
   */
  private ChecksumRegistry lock = new ChecksumRegistry();
  /**
   * supplier function that returns true/false to specify if can be incremented value
   */
  private Supplier<Boolean> canIncrement;
  /**
   * supplier function that returns true/false to specify if can be decremented value
   */
  private Supplier<Boolean> canDecrement;
  /**
   * label displays number
   */
  private TextElement valueLabel;
  /**
   * button manages up button
   */
  private LayoutElement.ImageButton upButton;
  /**
   * optional dialog, shown when the maximum would be passed
   */
  private TimedDialog dialog;
  /**
   * upTimer gets fired after x amount of time in order to update number
   */
  private GameLoop upTimer;
  /**
   * button manages down button
   */
  private LayoutElement.ImageButton downButton;
  /**
   * downTimer gets fired after x amount of time in order to update number
   */
  private GameLoop downTimer;

  /**
   * Constructor.
   *
   * @param value          The starting value.
   * @param step           The value to increment or decrement by.
   * @param max            The maximum value, none when not positive.
   * @param limitText      If provided, a dialog with this text will be displayed when the maximum would be passed.
   * @param canIncrement   Tells whether the value may currently be increased.
   * @param canDecrement   Tells whether the value may currently be decreased.
   * @param cancelCallback Receives a callback that stops both repeat timers.
   */
  public NumberSpinnerDialog(int value,
                             int step,
                             int max,
                             String limitText,
                             Supplier<Boolean> canIncrement,
                             Supplier<Boolean> canDecrement,
                             CallbackParam<Callback> cancelCallback) {

    // These are queried on timer ticks. A null supplier, or a null result when unboxed, throws.
    this.canIncrement = canIncrement;
    this.canDecrement = canDecrement;

    this.valueLabel = new TextElement(value + new String(new char[0]),
        new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(48.0F), (char) Math.abs(48),
            (char) Math.abs(48), (char) Math.abs(48), (char) Math.abs(48), (char) (int) Math.abs(48L)}));
    this.valueLabel.setFontSize(24);
    this.valueLabel.setBackgroundColor(new String(new char[]{'#', 'f', (char) (int) Math.abs(102L),
        (char) (int) Math.abs(102.0F), (char) Math.abs(102), 'f', (char) (int) Math.abs(102L)}));
    this.valueLabel.setPreferredSize(new Size(110, 32));
    this.valueLabel.setAlignment(200);
    this.valueLabel.setNoShadow(true);
    container.add(valueLabel);

    container.add(new LayoutElement.Spacer(7, 1));

    this.upButton = new LayoutElement.ImageButton(MapScreen.getGameEngine().getImageManager().
        getReady(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0),
            (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(100L),
            (char) (int) Math.abs(105L), 'a', (char) (int) Math.abs(108.0), (char) Math.abs(111),
            (char) (int) Math.abs(103L), (char) Math.abs(47), 's', (char) (int) Math.abs(104L), 'o',
            (char) (int) Math.abs(112L), (char) Math.abs(47), 'b', (char) (int) Math.abs(117.0),
            (char) (int) Math.abs(121.0), (char) (int) Math.abs(95L), 'a', (char) (int) Math.abs(114.0F), 'r',
            (char) (int) Math.abs(111.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(117.0F),
            (char) (int) Math.abs(112.0), '.', 'p', 'n', (char) (int) Math.abs(103.0F)})));
    container.add(upButton);

    // Without limitText there is no dialog, and reaching the maximum just pauses the up timer.
    if (limitText != null) {
      TimedDialog limitDialog = new TimedDialog(limitText, true);
      limitDialog.setInteractive(true);
      this.dialog = limitDialog;
    } else {
      this.dialog = null;
    }
    this.upTimer = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
      @Override
      public void run(GameLoop loop) {
        int v = NumberSpinnerDialog.this.getValue();

        // A positive max blocks any step that would pass it. Example: max 100, step 10, value 95
        // shows the dialog and then pauses the loop, so holding the button adds the dialog once,
        // and only if it is neither showing nor disposed.
        if (max > 0 && v + step > max) {
          if (dialog != null && !dialog.isActive() && !dialog.isDisposed()) {
            dialog.addToScreen();
          }
        } else if (v >= 999999 || max > 0 && v + step > max) {
          return;
        } else {
          // A successful step returns early so the loop keeps repeating. A refused step falls
          // through and pauses it.
          if (canIncrementValue()) {
            Log.debug(new String(new char[]{(char) Math.abs(65), 'm', 'o',
                (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(99.0), 'o', 'n', 't',
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) Math.abs(108), ' ',
                (char) (int) Math.abs(118.0F), 'a', 'l', 'u', (char) (int) Math.abs(101L), ' ',
                (char) (int) Math.abs(98L), (char) Math.abs(101), (char) (int) Math.abs(105.0F), 'n',
                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0),
                'e', 't', ' ', (char) (int) Math.abs(116.0), 'o', ' '}) + (NumberSpinnerDialog.this.getValue() + step));

            updateValue(NumberSpinnerDialog.this.getValue() + step);

            return;
          }
        }

        loop.pause();
      }
    });
    this.upButton.setPressAction(new Callback() {
      @Override
      public void perform() {
        Log.debug(new String(new char[]{'A', 'm', (char) (int) Math.abs(111.0F), 'u',
            (char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L), 'c', 'o',
            (char) (int) Math.abs(110.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(114.0), 'o',
            (char) Math.abs(108), (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0F), 'p', ' ',
            (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(114L), 'o', 'w',
            ' ', (char) (int) Math.abs(99.0F), (char) Math.abs(108), (char) Math.abs(105),
            (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0), 'e', 'd'}));

        // Pausing the opposite timer keeps only one direction active at a time.
        downTimer.pause();

        // Checking isRunning keeps a repeated press from restarting a loop that is already
        // ticking.
        if (!upTimer.isRunning()) {
          upTimer.run();
          upTimer.setFrameRate(180);
        }
      }
    });
    this.upButton.setReleaseAction(new Callback() {
      @Override
      public void perform() {
        Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(109L),
            (char) Math.abs(111), 'u', 'n', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'c',
            'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(114.0F),
            'o', (char) (int) Math.abs(108.0), ' ', (char) Math.abs(117), (char) (int) Math.abs(112.0F),
            ' ', (char) (int) Math.abs(97.0), (char) Math.abs(114), (char) (int) Math.abs(114.0), 'o',
            (char) (int) Math.abs(119L), (char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(108.0F), 'e',
            (char) Math.abs(97), (char) (int) Math.abs(115L), 'e', 'd'}));
        // Release only pauses, so the value reached is kept.
        upTimer.pause();
      }
    });

    container.add(new LayoutElement.Spacer(5, 1));

    this.downButton = new LayoutElement.ImageButton(MapScreen.getGameEngine().getImageManager().
        getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F),
            (char) Math.abs(102), (char) (int) Math.abs(120L), '/', (char) Math.abs(100),
            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), 'o', 'g', '/',
            (char) (int) Math.abs(115L), (char) Math.abs(104), (char) (int) Math.abs(111.0), 'p', '/', 'b',
            (char) (int) Math.abs(117L), (char) (int) Math.abs(121L), (char) (int) Math.abs(95.0), 'a', 'r',
            (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(119.0), 'd',
            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(110.0),
            (char) (int) Math.abs(46.0), (char) Math.abs(112), (char) (int) Math.abs(110.0), 'g'})));
    container.add(downButton);
    this.downTimer = MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
      @Override
      public void run(GameLoop loop) {
        int v = NumberSpinnerDialog.this.getValue();

        // Decrements only while the result stays above zero. Example: step 5 takes 12 to 7 and
        // then 2, then stops because 2 is not greater than 5.
        if (v > step) {
          if (NumberSpinnerDialog.this.canDecrementValue()) {
            updateValue(v - step);
          } else {
            loop.pause();
          }
        } else {
          loop.pause();
        }
      }
    });
    this.downButton.setPressAction(new Callback() {
      @Override
      public void perform() {
        // Mirror of the up button: the up timer stops first so the two never run together.
        upTimer.pause();

        if (!downTimer.isRunning()) {
          downTimer.run();
          downTimer.setFrameRate(180);
        }
      }
    });
    this.downButton.setReleaseAction(new Callback() {
      @Override
      public void perform() {
        downTimer.pause();
      }
    });
    // Registers the starting value so later reads in getValue have a baseline to verify against.
    this.updateValue(getValue());

    // The caller receives a callback that pauses both timers. Unlike release, it leaves the dialog
    // as it is.
    cancelCallback.perform(new Callback() {
      @Override
      public void perform() {
        upTimer.pause();
        downTimer.pause();
      }
    });
  }

  /**
   * shows the new value and registers it with the registry
   *
   * @param newValue the new value we want to update with
   */
  private void updateValue(int newValue) {
    // The label text and its registration change under the same lock, so getValue never verifies
    // between the two.
    synchronized (this.lock.getLock()) {
      this.valueLabel.setText(String.valueOf(newValue));
      // The supplier reads the label when the registry asks, so it checks the label's current text
      // rather than a stored number.
      this.lock.register(new String(new char[]{(char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0F),
          (char) Math.abs(111), (char) Math.abs(117), 'n', 't'}), new Supplier<String>() {
        @Override
        public String perform() {
          return valueLabel.getText();
        }
      });

      // The getValue call in this log line takes the same lock again. That works because Java
      // monitors are reentrant, and it also runs a verify right after registering.
      Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), 'm', 'o',
          (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), 't', (char) Math.abs(32),
          (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(116.0), 'r',
          (char) Math.abs(111), (char) (int) Math.abs(108.0), ' ', 'f', (char) Math.abs(105),
          (char) (int) Math.abs(101L), (char) (int) Math.abs(108L), (char) (int) Math.abs(100.0), ' ',
          (char) Math.abs(118), 'a', 'l', 'u', (char) Math.abs(101), (char) Math.abs(32),
          (char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
          (char) Math.abs(115), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0F),
          (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32.0F)}) + newValue
          + new String(new char[]{',', (char) Math.abs(32), (char) (int) Math.abs(114.0),
          (char) (int) Math.abs(101L), (char) (int) Math.abs(103L), (char) (int) Math.abs(105L),
          (char) Math.abs(115), 't', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), 'e', 'd',
          (char) Math.abs(32), 'c', 'o', 'n', (char) (int) Math.abs(116L), (char) Math.abs(114),
          (char) (int) Math.abs(111L), 'l', ' ', 'v', (char) Math.abs(97), 'l', 'u',
          (char) (int) Math.abs(101L), ' ', '=', (char) (int) Math.abs(32.0F)}) + getValue());

      this.invalidate();
    }
  }

  /**
   * when press on number value controlling
   *
   * @param x      x axis
   * @param y      y axis
   * @param width  width
   * @param height height
   */
  @Override
  public void onPress(int x, int y, int width, int height) {
    // Presses and releases go to the container, which routes them to the up and down buttons by
    // position.
    this.container.pressAt(x, y, width, height);
  }

  /**
   * when release on number value controlling
   *
   * @param x      x axis
   * @param y      y axis
   * @param width  width
   * @param height height
   */
  @Override
  public void onRelease(int x, int y, int width, int height) {
    this.container.releaseAt(x, y, width, height);
  }

  /**
   * is container hit
   *
   * @param x      x axis
   * @param y      y axis
   * @param width  width
   * @param height height
   * @return true if it contains them
   */
  @Override
  public boolean hitTest(int x, int y, int width, int height) {
    return this.container.hitTest(x, y, width, height);
  }

  /**
   * get preferred height
   *
   * @return get height
   */
  @Override
  public int getPreferredHeight() {
    return this.container.getPreferredHeight();
  }

  /**
   * get preferred width
   *
   * @return get preferred width
   */
  @Override
  public int getPreferredWidth() {
    return this.container.getPreferredWidth();
  }

  /**
   * paint canvas
   *
   * @param canvas canvas
   * @param area   area covered to paint on
   */
  @Override
  public void paint(ICanvas canvas, Rectangle area) {
    this.container.paint(canvas, area);
  }

  /**
   * is it possible to decrease number
   *
   * @return true if we can decrement
   */
  public boolean canDecrementValue() {
    // Asked on every down tick where the step fits. A false result pauses the down timer.
    return this.canDecrement.perform();
  }

  /**
   * is it possible to increase number
   *
   * @return true if we can increment
   */
  public boolean canIncrementValue() {
    // Asked on every up tick within the limits. A false result pauses the up timer.
    return this.canIncrement.perform();
  }

  /**
   * get current value holders number; changes reported by the registry are sent as client state
   *
   * @return number
   */
  public int getValue() {
    synchronized (lock.getLock()) {
      // Every read first checks the registered key. Any reported change is sent as client state
      // for the current profile under StateID.MTP, and the value is still returned.
      lock.verify(new String(new char[]{(char) (int) Math.abs(97.0F), (char) (int) Math.abs(109.0F),
          (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0), (char) Math.abs(110),
          (char) (int) Math.abs(116L)}));

      String changes = lock.describeChanges();

      if (changes != null) {
        String errorMsg = new String(new char[]{'[', (char) (int) Math.abs(65.0), 'm', (char) Math.abs(111),
            (char) (int) Math.abs(117.0), 'n', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F),
            'c', 'o', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), (char) Math.abs(114),
            (char) (int) Math.abs(111.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(58)}) + changes
            + new String(new char[]{(char) (int) Math.abs(93.0)});

        PrivabexEngineCoreLoader.getInstance().addClientState(MapScreen.getInstance().getProfile().getId(),
            ClientState.StateID.MTP,
            errorMsg);
      }

      // The label text is only ever set from an int here. Any other text would make parseInt throw
      // NumberFormatException.
      return Integer.parseInt(this.valueLabel.getText());
    }
  }
}
