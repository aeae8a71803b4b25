/*
 * Builds a message dialog with a portrait slot on the left and, on the right, the message with an
 * optional title, navigation arrow and OK or cancel buttons. The layout is set synchronously, but
 * the portrait is drawn later. The mug image and the speech bubble sheet are loaded in turn, and
 * then a timer draws both onto a canvas that is added to the reserved icon slot. The caller's
 * callback runs only after that drawing, so that is the point where the popup is complete. When a
 * position provider is given, an arrow sprite is attached and also updated from a timer.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.sprite.NavigationPointer;
import privabex.engine.client.sprite.NavigationPointerSprite;
import privabex.engine.client.sprite.OverheadInfo;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class MessagePopup extends BaseDialog implements Dialog.DialogKeyboardConfirmable, Dialog.DialogKeyboardCancelable {

	/**
	 * This is an OK button with no callback, so pressing it only hides the dialog.
	 */
	public static final Buttons okOnly = new Buttons(true, false, "OK", null, null, null);
	
	/**
	 * The navigation arrow reads the enemy's position on each call, so it follows the enemy's
	 * current position. There is no title and no Buttons, so the popup auto closes; the height is
	 * 80 percent.
	 */
	public MessagePopup(final Enemy enemy, final CallbackParam<MessagePopup> callback, final TextElement... content) {
		this(enemy.getMugImagePath(), null, new NavigationPointer.PositionProvider() {
			@Override public double getX() { return enemy.getPosition().getX(); }
			@Override public double getY() { return enemy.getPosition().getY(); }
		}, null, null, (short)80, false, callback, new HorizontalContainer(content));
	}

	@Override
	public void onKeyboardConfirm() {
		hideDialog();
	}
	
	@Override
	public void onKeyboardCancel() {
		hideDialog();
	}
	
	public MessagePopup(final String mugImagePath, final String content, final String title, final boolean autoClose, final short dialogHeightPercentage, final CallbackParam<MessagePopup> callback) {
		// When autoClose is true, no buttons are passed, which makes the main constructor enable
		// auto close; when it is false, okOnly is passed instead.
		this(mugImagePath, null, null, title, autoClose ? null : okOnly, dialogHeightPercentage, false, callback,
			new HorizontalContainer(new TextElement(content)));
	}
	
	public MessagePopup(final String mugImagePath, final String mugCaption, final NavigationPointer.PositionProvider positionProvider, final String title, final Buttons buttons, final short dialogHeightPercentage, final boolean noSpeechbubbles, 
			final CallbackParam<MessagePopup> callback, final Element.ElementContainer message) {
		// The width percentage is fixed at 50; only the height can be configured.
		super(null, (short)50, dialogHeightPercentage);

		// Attributes
		final Buttons bs = buttons;
		final NavigationPointerSprite pointer;
		final Element.ElementContainer navigationHolder;
		// The pointer and its holder are either both created or both null, so later code checks
		// only pointer before using navigationHolder.
		if(positionProvider != null) {
			pointer = new NavigationPointerSprite(positionProvider);
			navigationHolder = new VerticalContainer();
		}
		else {
			pointer = null;
			navigationHolder = null;
		}
		// Any non-null Buttons turns auto close off, even one with both flags false.
		setAutoClose(bs == null); // default auto close without buttons
		
		// Layout elements
		final Element.ElementContainer vertContainer = new VerticalContainer();
		final Element.ElementContainer textAndMugHoriz = new HorizontalContainer();
		// This fixed 85 by 80 slot reserves room for the portrait canvas that the timer adds
		// later.
		final VerticalContainer iconHolder = new VerticalContainer(new Size(85, 80));
		textAndMugHoriz.add(iconHolder);

		// A non-empty title takes precedence: this branch places the title above the message and
		// does not put navigationHolder into the layout.
		if(!StringUtil.isEmpty(title)) {
			final Element.ElementContainer textAndEnemyVert = new VerticalContainer();
			textAndEnemyVert.add(new TextElement(title, "#807d6c"));
			textAndEnemyVert.add(message);
			textAndMugHoriz.add(textAndEnemyVert);
		}
		else if(positionProvider == null) {
			textAndMugHoriz.add(message);
		}
		else {
			// with Navigator
			final Element.ElementContainer messageVert = new VerticalContainer();
			messageVert.add(new Element.SpacerElement(1, 5));
			messageVert.add(navigationHolder);
			messageVert.add(new Element.SpacerElement(1, 5));
			messageVert.add(message);
			textAndMugHoriz.add(new Element.SpacerElement(5, 1));
			textAndMugHoriz.add(messageVert);
		}
		
		vertContainer.add(textAndMugHoriz);
		// The buttons row goes below the text after a 10-high spacer; a 10-wide spacer separates
		// OK and cancel only when both are present.
		if(bs != null) {
			vertContainer.add(new Element.SpacerElement(1, 10));
			final HorizontalContainer vertHoriz = new HorizontalContainer();
			vertHoriz.setAlignmentHorizontal(110);
			vertContainer.add(vertHoriz);
			if(bs.okButton) {
				final ButtonV2 okButton = new ButtonV2(bs.okButtonLabel, 100, new VoidCallback() {
					@Override
					public void perform() {
						// The dialog is hidden first and the optional callback runs after, so the
						// callback sees the dialog already hidden.
						hideDialog();
						if(bs.onOKButton != null) {
							bs.onOKButton.perform();
						}
					}
				});
				final Element.ButtonElement okButtonElem = new Element.ButtonElement(okButton);
				okButtonElem.setAlignmentHorizontal(110);
				vertHoriz.add(okButtonElem);
			}
			if(bs.cancelButton) {
				if(bs.okButton) {
					vertHoriz.add(new Element.SpacerElement(10, 1));
				}
				final ButtonV2 cancelButton = new ButtonV2(bs.cancelButtonLabel, 100, new VoidCallback() {
					@Override
					public void perform() {
						hideDialog();
						if(bs.onCancelButton != null) {
							bs.onCancelButton.perform();
						}
					}
				});
				final Element.ButtonElement cancelButtonElem = new Element.ButtonElement(cancelButton);
				cancelButtonElem.setAlignmentHorizontal(110);
				vertHoriz.add(cancelButtonElem);
			}
		}
		
		// Load mug and speech bubbles
		PrivabexEngineCore.getPlatform().getImageManager().onReady(mugImagePath, new ImageManager.ImageCallback() {
			@Override
			public void perform(final PlatformBitmap mug) {
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/interface/messages/messages.png", new ImageManager.ImageCallback() {
					@Override
					public void perform(final PlatformBitmap speechbubbles) {
						// Drawing is deferred by a timer scheduled with 100, and only once both
						// images are ready.
						PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
							@Override
							public void run(final Timer timer) {
								// Mug canvas
								final int mugHeaderHeight = (mugCaption != null) ? 20 : 0;
								final int mugHeight = 80 + mugHeaderHeight;
								final ICanvas mugCanvas = ICanvasUtil.createCanvas(85, mugHeight);
								mugCanvas.setFillStyle("#4b473d");
								mugCanvas.setLineWidth(2.0);
								final int mugWidth = 50;
								final int realMugHeight;
								// Because the check is indexOf > 0, the marker must appear after
								// the first character. For such paths only the top 125 source rows
								// are drawn, instead of the whole bitmap height.
								if(mug.getPath().indexOf("sprites_mugs") > 0) {
									realMugHeight = 125;
								}
								else {
									realMugHeight = mug.getHeight();
								}
								// The portrait is scaled to 50 wide and keeps its proportions. A
								// 100-wide mug gives a ratio of 0.5, so 125 source rows are drawn
								// 62.5 high, starting at y 15.
								final float ratio = (float)mugWidth / mug.getWidth();
								final float calcImageHeight = realMugHeight * ratio;
								ICanvasUtil.fillRect(mugCanvas, 0, 15, mugWidth, (int)calcImageHeight, 5);
								// Speech bubble
								if(!noSpeechbubbles) {
									// The shape is filled with the background colour only when
									// speech bubbles are shown.
									mugCanvas.fill();
								}
								// The save and restore around clip confine the clip to the
								// portrait draw, so the speech bubble and caption drawn afterwards
								// are not clipped.
								mugCanvas.save();
								mugCanvas.clip();
								mugCanvas.drawImageRegion(mug, 0, 0, mug.getWidth(), realMugHeight, 0, 15, mugWidth, calcImageHeight);
								mugCanvas.restore();
								if(!noSpeechbubbles) {
									// The bubble sheet is drawn right-aligned at the top of the
									// 85-wide canvas.
									mugCanvas.drawImage(speechbubbles, mugCanvas.getWidth() - speechbubbles.getWidth(), 0);
								}
								// Mug caption
								if(mugCaption != null) {
									OverheadInfo.renderText(mugCanvas, mugCaption, (mug.getWidth() / 2) - mugWidth, (int)(calcImageHeight + 15 + 15), "#ffffff");
								}
								iconHolder.add(new Element.CanvasElement(mugCanvas));
								
								// The caller receives the popup only now, after the portrait is in
								// place; if either image never loads, this callback never runs.
								callback.perform(MessagePopup.this);

								// Init enemy nav arrow
								if(pointer != null) {
									// The pointer is updated once before its canvas is added, so
									// the canvas has current content, and a timer scheduled with
									// 100 updates it again.
									pointer.update();
									navigationHolder.add(new Element.CanvasElement(pointer.getCanvas()));
									PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
										@Override
										public void run(Timer timer) {
											pointer.update();
										}
									}).schedule(100);
								}
							}
						}).schedule(100);
					}
				});
			}
		});
		
		// Header and message text
		setElementLayout(vertContainer);
	}
	
	/**
	 * These options control the buttons row: which of OK and cancel appear, their labels, and the
	 * optional callbacks that run after the dialog is hidden.
	 */
	public static class Buttons {
		private boolean okButton;
		private boolean cancelButton;
		private String okButtonLabel;
		private String cancelButtonLabel;
		private VoidCallback onOKButton;
		private VoidCallback onCancelButton;

		public Buttons(boolean okButton, boolean cancelButton, String okButtonLabel, String cancelButtonLabel, VoidCallback onOKButton, VoidCallback onCancelButton) {
			this.okButton = okButton;
			this.cancelButton = cancelButton;
			this.okButtonLabel = okButtonLabel;
			this.cancelButtonLabel = cancelButtonLabel;
			this.onOKButton = onOKButton;
			this.onCancelButton = onCancelButton;
		}
	}
}
