/*
 * Builds a modal popup offering help from another player. It has a headline, a small icon beside a
 * two-line message that starts with that player's profile link, and Accept and Decline buttons.
 * Each button runs the matching caller callback if one was given and then hides the dialog. Enter
 * and Escape call the same two handlers, so keyboard and button choices behave alike.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public class AssistAskPopup extends BaseDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {

	protected TextElement headlineText;

	protected HorizontalContainer buttonsPanel;

	/**
	 * Kept as a field so onKeyboardConfirm runs exactly the Accept button's action.
	 */
	private VoidCallback acceptHandler;

	private VoidCallback declineHandler;

	public AssistAskPopup(final TargetInfo targetInfo, final VoidCallback onAccept, final VoidCallback onDecline) {
		super(null, (short) 50, (short) 50);

		final Element.ElementContainer root = new VerticalContainer();

		headlineText = new TextElement("ASSIST OFFER");
		headlineText.setAlignmentHorizontal(110);
		root.add(headlineText);

		root.add(new Element.SpacerElement(1, 10));

		final Element.ElementContainer textContainer = new HorizontalContainer();
		root.add(textContainer);

		// The icon sits to the left of the stacked text lines in the same horizontal row.
		textContainer.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/dialog/items/missions/assist_small.png"));

		final Element.ElementContainer mainTextLineContainer = new HorizontalContainer();
		mainTextLineContainer.add(
				new Element.SpacerElement(15, 1),
				new TextElement(new TextElement.TextProfileLink(targetInfo)),
				new TextElement(" is offering to help you")
		);

		// Both text lines start with a 15-wide spacer, so the second line lines up under the first
		// beside the icon.
		textContainer.add(new VerticalContainer(mainTextLineContainer, new HorizontalContainer(
				new Element.SpacerElement(15, 1),
				new TextElement("with an assistance mission."))
		));

		// Gap between the message and the button row.
		root.add(new Element.SpacerElement(1, 20));

		buttonsPanel = new HorizontalContainer();
		buttonsPanel.setAlignmentHorizontal(110);

		acceptHandler = new VoidCallback() {
			@Override
			public void perform() {
				// A null onAccept still closes the popup.
				if (onAccept != null) onAccept.perform();
				hideDialog();
			}
		};
		buttonsPanel.add(new Element.ButtonElement(new ButtonV2("Accept", 100, acceptHandler)));

		buttonsPanel.add(new Element.SpacerElement(15, 1));

		declineHandler = new VoidCallback() {
			@Override
			public void perform() {
				if (onDecline != null) onDecline.perform();
				hideDialog();
			}
		};
		buttonsPanel.add(new Element.ButtonElement(new ButtonV2("Decline", 100, declineHandler)));

		root.add(buttonsPanel);

		setElementLayout(root);
	}

	@Override
	public void onKeyboardCancel() {
		// Escape counts as Decline, so onDecline runs and the popup closes.
		declineHandler.perform();
	}

	@Override
	public void onKeyboardConfirm() {
		acceptHandler.perform();
	}

	@Override
	protected double getBackgroundTransparency() {
		return 0.8;
	}
}
