/*
 * Builds the yes/no confirmation shown before a weapon upgrade is bought. The constructor stacks a
 * prompt, a spacer and a row holding OK and Cancel buttons, then installs that stack as the window
 * layout. OK runs ConfirmYesAction and Cancel runs ConfirmCancelAction, and both receive this
 * dialog, so they reach the pending choice through upgradeClick.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;

class ConfirmUpgradeDialog extends FramedWindow {

	/**
	 * Link back to the click that opened this dialog; ConfirmYesAction reads the weapon, cost and
	 * profile through it.
	 */
	final UpgradeClickAction upgradeClick;
	StackLayout contentLayout;
	
	ConfirmUpgradeDialog(UpgradeClickAction upgradeClick, LayoutContainer content, short xPercent, short yPercent) {
		super(content, xPercent, yPercent);
		this.upgradeClick = upgradeClick;
		
        enableFullScreen();
        contentLayout = new StackLayout();
        contentLayout.add(new TextElement(new String(new char[]{'P', 'l', 'e', 'a', 's', 'e', ' ', 'c', 'o', 'n', 'f', 'i', 'r', 'm', ' ', 't', 'h', 'a', 't', ' ', 'y', 'o', 'u', ' ', 'w', 'a', 'n', 't', ' ', 't', 'o', ' ', 'b', 'u', 'y', ' ', 't', 'h', 'i', 's', ' ', 'u', 'p', 'g', 'r', 'a', 'd', 'e', '.'})));

        contentLayout.add(new Spacer(1, 15));

        HorizontalLayout yesNo = new HorizontalLayout();
        yesNo.setHAlign(110);
        contentLayout.add(yesNo);

        TextButton yesButton = new TextButton(new String(new char[]{'O', 'K'}), 100, new ConfirmYesAction(this));

        yesNo.add(new DialogWrapper(yesButton));
        yesNo.add(new Spacer(15, 1));

        TextButton noButton = new TextButton(new String(new char[]{'C', 'a', 'n', 'c', 'e', 'l'}), 100, new ConfirmCancelAction(this));

        yesNo.add(new DialogWrapper(noButton));
        
        // The stack built above becomes the window layout; UpgradeClickAction passes null as the
        // constructor content.
        setLayout(contentLayout);
	}
}
