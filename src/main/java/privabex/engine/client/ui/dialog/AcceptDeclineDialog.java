/*
 * Builds a window offering an assistance mission from another player: a centred title, an icon
 * beside a profile link and message, then Accept and Decline buttons. Each button runs the
 * caller's callback, if one was given, and then closes the window. The apply and execute callbacks
 * reuse the same two actions, so they behave exactly like clicking Accept or Decline.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;

public class AcceptDeclineDialog extends FramedWindow implements Widget.ActionCallback, Widget.StateCallback {

	protected TextElement titleText;
	protected HorizontalLayout buttonRow;

	/**
	 * Wrapped actions are kept as fields so that apply and execute can run the same code as the
	 * buttons.
	 */
	private Callback acceptAction;
	private Callback declineAction;

	public AcceptDeclineDialog(TargetInfo viewModel, final Callback accept, final Callback decline) {
		super(null, (short) 50, (short) 50);

		LayoutElement.LayoutContainer root = new StackLayout();

		TextElement title = new TextElement("ASSIST OFFER");
		titleText = title;
		title.setHAlign(110);
		root.add(title);

		root.add(new LayoutElement.Spacer(1, 10));

		LayoutElement.LayoutContainer row = new HorizontalLayout();
		root.add(row);
		row.add(MapScreen.getGameEngine().getImageManager().loadLayoutImage("/gfx/dialog/items/missions/assist_small.png"));

		LayoutElement.LayoutContainer profileRow = new HorizontalLayout();
		profileRow.addAll(
				new LayoutElement.Spacer(15, 1),
				new TextElement(new TextElement.TextProfileLink(viewModel)),
				new TextElement(" is offering to help you"));
		row.add(new StackLayout(
				profileRow,
				new HorizontalLayout(
						new LayoutElement.Spacer(15, 1),
						new TextElement("with an assistance mission.")
				)
		));

		root.add(new LayoutElement.Spacer(1, 20));

		(buttonRow = new HorizontalLayout()).setHAlign(110);

		// Either caller callback may be null; the window still closes in that case.
		acceptAction = (new Callback() {
			@Override
			public void perform() {
				if (accept != null) {
					accept.perform();
				}
				// The window is removed only after the caller's callback has run, so the callback
				// still sees the dialog on screen.
				removeFromScreen();
			}
		});
		buttonRow.add(new LayoutElement.DialogWrapper(new TextButton("Accept", 100, acceptAction)));

		buttonRow.add(new LayoutElement.Spacer(15, 1));

		declineAction = (new Callback() {
			@Override
			public void perform() {
				if (decline != null) {
					decline.perform();
				}
				removeFromScreen();
			}
		});
		buttonRow.add(new LayoutElement.DialogWrapper(new TextButton("Decline", 100, declineAction)));

		root.add(buttonRow);

		this.setLayout(root);
	}

	@Override
	protected double getShadeOpacity() {
		// The shade drawn behind the window is 80% opaque.
		return 0.8;
	}

	@Override
	public void apply() {
		// Both actions are always assigned in the constructor, so this cannot find them null.
		acceptAction.perform();
	}

	@Override
	public void execute() {
		declineAction.perform();
	}
}
