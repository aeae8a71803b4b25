/*
 * Abstract modal popup for a buy request. It shows who is asking (a profile link, or grey plain
 * text if there is no target info), the item icon, the count with an optional suffix, the unit
 * price and the total, above Accept and Decline buttons. Subclasses supply onAccept and onDecline,
 * and both the buttons and Enter/Escape go through the same two handlers. Accept reaches onAccept
 * at most once per popup, while Decline can fire each time. Nothing in this class hides the
 * dialog, so closing it is left to the subclass callbacks.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.Buyable;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public abstract class DealPopup extends BaseDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {

	protected TextElement headline;

	protected VerticalContainer text;

	protected HorizontalContainer buttonsPanel;

	private VoidCallback clickHandlerAccept;

	private VoidCallback clickHandlerDecline;

	public DealPopup(final TargetInfo targetInfo, final String sellerName, final Buyable itemToSell, final int countOfItems, final int pricePerSell, final String suffix) {
		super(null, (short) 50, (short) 50);
        String noSuffix = "";
		final Element.ElementContainer root = new VerticalContainer();

		headline = new TextElement("BUY REQUEST");
		headline.setAlignmentHorizontal(110);
		root.add(headline);

		root.add(new Element.SpacerElement(1, 10));

		text = new VerticalContainer();
		text.setAlignmentHorizontal(110);
		root.add(text);

		// A runtime failure while building the first line, such as a null itemToSell, is rethrown
		// wrapped in a message that names this step.
		try {
			final HorizontalContainer line1 = new HorizontalContainer();
			line1.setAlignmentHorizontal(110);
			text.add(line1);
			// This spacer and the next two are added to root after the text container. The two
			// text lines therefore sit together, and the spacers stack into a 25-high gap above
			// the buttons.
			root.add(new Element.SpacerElement(1, 10));

			// With a null targetInfo the seller name is shown as plain grey text instead of a
			// profile link.
			line1.add(
				PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/menus/highscore_avatar_silhouette.png"),
				new Element.SpacerElement(10, 1),
				((targetInfo == null) ? new TextElement(sellerName, "#CCCCCA") :
					new TextElement(new TextElement.TextProfileLink(targetInfo))),
				new TextElement(" is asking to buy ")
			);

			line1.add(
					PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/dialog/items/" + itemToSell.getIconItemSmall()),
					new Element.SpacerElement(3, 1)
			);
			// A count of 3 with suffix "kg" reads "3 x kg". A null suffix leaves just "3".
			line1.add(
					new TextElement("" + countOfItems + ((suffix != null) ? (" x " + suffix) : noSuffix), "#CCCCCA"),
					new TextElement(" at "),
					new TextElement("$" + pricePerSell, "#CCCCCA"),
					new TextElement(" / each!")
			);
		}
		catch (RuntimeException e) {
			throw new RuntimeException("Error creating trade request dialog: Adding text line 1", e);
		}

		root.add(new Element.SpacerElement(1, 5));

		final HorizontalContainer line2 = new HorizontalContainer();
		line2.setAlignmentHorizontal(110);
		text.add(line2);
		root.add(new Element.SpacerElement(1, 10));

		// The total is count times unit price in int arithmetic, for example 3 at $25 gives $75.
		// It wraps if the product passes Integer.MAX_VALUE.
		line2.add(
				new TextElement("Total: "),
				new TextElement("$" + countOfItems * pricePerSell, "#CCCCCA")
		);

		buttonsPanel = new HorizontalContainer();
		buttonsPanel.setAlignmentHorizontal(110);

		clickHandlerAccept = new VoidCallback() {

			// This per-handler flag makes a second Accept click, or Enter after a click, do
			// nothing.
			boolean clicked;

			@Override
			public void perform() {
				if (clicked) return;
				clicked = true;
				onAccept();
			}
		};
		buttonsPanel.add(new Element.ButtonElement(new ButtonV2("Accept", 100, clickHandlerAccept)));

		buttonsPanel.add(new Element.SpacerElement(15, 1));

		clickHandlerDecline = new VoidCallback() {

			@Override
			public void perform() {
				// Decline has no guard, so each click or Escape calls onDecline again.
				onDecline();
			}
		};
		buttonsPanel.add(new Element.ButtonElement(new ButtonV2("Decline", 100, clickHandlerDecline)));

		root.add(buttonsPanel);

		// Bottom padding below the buttons.
		root.add(new Element.SpacerElement(1, 20));

		setElementLayout(root);
	}

	protected abstract void onAccept();

	protected abstract void onDecline();

	@Override
	public void onKeyboardCancel() {
		clickHandlerDecline.perform();
	}

	@Override
	public void onKeyboardConfirm() {
		clickHandlerAccept.perform();
	}

	@Override
	protected double getBackgroundTransparency() {
		return 0.8;
	}
}
