/*
 * Builds a row widget: a fixed-size number field followed by up and down arrow images. Pressing an
 * arrow steps the value once at once and then every 250 ms until release. Each step first asks
 * attemptIncrease or attemptDecrease, and stops the timer on false or at a limit. The field's text
 * is the stored value. setValue writes it and registers a reader for it with ControlledValues
 * under "amount". getValue checks for a mismatch, reports an irregular client state with the
 * profile id if one is found, and then parses the text; both hold the ControlledValues lock.
 */
package privabex.engine.client.ui.dialog2.widget;

import java.io.Serializable;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.IrregularClientState;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.ResultCallback;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.memoryintegrity.ControlledValues;

/**
 * An input field with up and down arrows to change the value
 */
public final class AmountControl implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Consulted before every step; returning false cancels the repeating timer.
	 */
	private ResultCallback<Boolean> attemptIncrease;
	private ResultCallback<Boolean> attemptDecrease;
	private HorizontalContainer control;
	private TextElement amountDontAccessValueDirectly;
	private ControlledValues valueManager;
	/**
	 * Optional dialog shown when the next step would pass maxValue.
	 */
	private QuickMessageDialog maxReached;

	@Deprecated
	public AmountControl() {
		super();
		// The container's release also handles the dialog. A dialog still showing has manual
		// release turned off instead of being released at once.
		this.control = new HorizontalContainer() {
			/*
			 * Don't access the 'amount' field directly, always use the 'value'
			 * getter / setter (or at least synchronize on the ControlledValues
			 * lock object to work with the field).
			 */

			// need to override release for this element, it contains a
			// reference to another element that needs releasing
			@Override
			public void release() {
				super.release();
				if (maxReached != null) {
					if (maxReached.isShowing()) {
						maxReached.setManualRelease(false);
					} else {
						maxReached.release();
					}
				}
			}
		};
		this.valueManager = new ControlledValues();
	}

	// batchSize determines how many items we increase / decrease by,
	// a positive maxValue caps the value
	public AmountControl(int initialValue, final int batchSize, final int maxValue,
	                     String maxReachedMessage,
	                     ResultCallback<Boolean> attemptIncrease,
	                     ResultCallback<Boolean> attemptDecrease) {
		// Builds the container and value manager before anything is added to them.
		this();
		this.attemptIncrease = attemptIncrease;
		this.attemptDecrease = attemptDecrease;

		// The field's text is the value source from here on.
		TextElement afield = new TextElement("" + initialValue, "#000000");
		afield.setFontSize(24);
		afield.setBackgroundColor("#ffffff");
		afield.setFixedSize(new Size(110, 32));
		afield.setTextAlignment(200);
		afield.setBold(true);
		amountDontAccessValueDirectly = afield;
		control.add(amountDontAccessValueDirectly);
		control.add(new Element.SpacerElement(7, 1));

		// up arrow
		Element.ImageElement up = new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buy_arrowup.png"));
		control.add(up);

		if (maxReachedMessage != null) {
			maxReached = new QuickMessageDialog(maxReachedMessage, true);
			// Manual release stops the dialog from freeing itself; the container's release takes
			// care of it.
			maxReached.setManualRelease(true);
		}

		final Timer increaseTimer = PrivabexEngineCore.getPlatform().createTimer(
				new Timer.TimerRunnable() {
					@Override
					public void run(Timer timer) {
						int n = getValue();

						// A step is allowed only if the result stays at most 999999 and, for a
						// positive maxValue, at most maxValue. With n 95, batchSize 10 and
						// maxValue 100, 105 is too high, so the dialog may show and the timer
						// stops.
						if (n + batchSize <= 999999 && (maxValue <= 0 || n + batchSize <= maxValue)) {

							if (canIncrease()) {
								// getValue is read again here, and each read runs the tamper
								// check.
								Logger2.log("Amount control value being set to " + (getValue() + batchSize));
								setValue(getValue() + batchSize);
							} else {
								timer.cancel();
							}

						} else {
							// The dialog appears only for the maxValue limit, not the 999999 cap,
							// and only if it is not already showing or released.
							if (maxValue > 0 && n + batchSize > maxValue
									&& maxReached != null && !maxReached.isShowing() && !maxReached.isReleased()) {
								maxReached.show();
							}
							timer.cancel();
						}
					}
				});
		up.setClickStartHandler(new VoidCallback() {
			@Override
			public void perform() {
				Logger2.log("Amount control up arrow clicked");

				// Running once before scheduling makes a short click change the value by exactly
				// one step.
				increaseTimer.run();
				increaseTimer.scheduleRepeating(250);
			}

		});
		up.setClickEndHandler(new VoidCallback() {
			@Override
			public void perform() {
				Logger2.log("Amount control up arrow released");

				increaseTimer.cancel();
			}
		});

		control.add(new Element.SpacerElement(5, 1));

		// down arrow
		Element.ImageElement down = new Element.ImageElement(PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/buy_arrowdown.png"));
		control.add(down);

		final Timer decreaseTimer = PrivabexEngineCore.getPlatform().createTimer(
				new Timer.TimerRunnable() {
					@Override
					public void run(Timer timer) {
						int n = getValue();

						// Steps down only while n is above batchSize, so the arrows never take the
						// value to zero or below. With batchSize 5, 6 becomes 1, and 5 stops.
						if (n > batchSize) {
							if (canDecrease()) {
								setValue(n - batchSize);
							} else {
								timer.cancel();
							}
						} else {
							timer.cancel();
						}
					}
				});
		down.setClickStartHandler(new VoidCallback() {
			@Override
			public void perform() {
				decreaseTimer.run();
				decreaseTimer.scheduleRepeating(250);
			}

		});
		down.setClickEndHandler(new VoidCallback() {
			@Override
			public void perform() {
				decreaseTimer.cancel();
			}
		});

		// Registers the initial text with the value manager so later checks have something to
		// compare against.
		setValue(getValue());
	}

	/**
	 * Writes the text and re-registers the reader inside the lock, so a getValue check cannot fall
	 * between the two steps.
	 */
	private void setValue(int value) {
		synchronized (this.valueManager.getLock()) {

			amountDontAccessValueDirectly.setText(String.valueOf(value));
			this.valueManager.registerValue("amount", new ResultCallback<String>() {
				@Override
				public String perform() {
					return amountDontAccessValueDirectly.getText();
				}

			});

			Logger2.log("Amount control field value was set to " + value + ", registered control value = " + getValue());

		}
	}

	public boolean canDecrease() {
		return attemptDecrease.perform();
	}

	public boolean canIncrease() {
		return attemptIncrease.perform();
	}

	/**
	 * The element to place in a dialog layout.
	 */
	public Element.ElementContainer getControl() {
		return control;
	}

	public int getValue() {
		synchronized (this.valueManager.getLock()) {
			// check whether someone tampered with our "amount" field text
			this.valueManager.flagMismatch("amount");

			// A null description means no mismatch was found.
			String mismatches = valueManager.describeMismatches();
			if (mismatches != null) {
				mismatches = "[Amount control:" + mismatches + "]";

				PrivabexEngineCoreLoader.getInstance().reportIrregularClientState(
						PrivabexEngineCore.getInstance().getProfile().getId(),
						IrregularClientState.IrregularReason.MEMORYTAMPERING,
						mismatches);
			}

			// The text comes from an int written by setValue or the constructor, so it parses back
			// to that number.
			return Integer.parseInt(amountDontAccessValueDirectly.getText());
		}
	}
}
