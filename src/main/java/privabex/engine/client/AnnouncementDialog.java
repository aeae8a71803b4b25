/*
 * Builds a modal, full-screen popup that shows one announcement's text beside an icon, a toggle
 * with a caption beneath it, and a centered button. The button's action is an
 * AnnouncementDismissAction that holds both this dialog and the toggle. When the button is
 * clicked, that action reads the toggle and reaches the filter and announcement stored here.
 */
package privabex.engine.client;

import privabex.engine.client.domain.entity.MessageAnnouncement;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;

class AnnouncementDialog extends PopupDialog
{
    /**
     * Filter task that the dismiss action updates and then continues through once the dialog has
     * closed.
     */
    final MessageFilterTask filter;
    /**
     * Announcement being shown; the dismiss action reads its id to suppress it and appends it to
     * its log line.
     */
    final MessageAnnouncement announcement;

    AnnouncementDialog(MessageFilterTask filter, String title, MessageAnnouncement announcement)
    {
        super(title);
        this.filter = filter;
        this.announcement = announcement;
        // The icon is fetched through getReady, and its width is used again further down to indent
        // the toggle row.
        PlatformBitmap icon = PrivabexEngineCoreLoader.getInstance().getPlatformBridge().getImageManager().getReady((new String(new char[] {(char)Math.abs(47L), (char)Math.abs(103L), (char)Math.abs(102.0D), (char)Math.abs(120L), (char)Math.abs(47.0D), (char)Math.abs(100.0D), (char)Math.abs((char)105), (char)Math.abs(97.0F), (char)Math.abs(108L), (char)Math.abs((char)111), (char)Math.abs(103.0F), (char)Math.abs(95.0D), (char)Math.abs(105.0F), (char)Math.abs((char)99), (char)Math.abs((char)111), (char)Math.abs((char)110), (char)Math.abs((char)115), (char)Math.abs(47L), (char)Math.abs((char)105), (char)Math.abs(110.0F), (char)Math.abs(102.0D), (char)Math.abs((char)111), (char)Math.abs(95L), (char)Math.abs(52.0D), (char)Math.abs(56.0F), (char)Math.abs(46.0D), (char)Math.abs(112.0D), (char)Math.abs((char)110), (char)Math.abs((char)103)})));
        LayoutElement iconElement = new LayoutElement.ImageButton(icon);
        iconElement.setVAlign(10);
        HorizontalLayout messageRow = new HorizontalLayout(new LayoutElement[] {iconElement, new LayoutElement.Spacer(6, 1), new TextElement(announcement.getText())});
        // The toggle is created before the dismiss action because the action keeps a reference to
        // it and reads its state only at click time.
        ToggleButton toggle = new ToggleButton();
        String buttonLabel = (new String(new char[] {(char)Math.abs((char)79), (char)Math.abs((char)75)}));
        AnnouncementDismissAction dismissAction = new AnnouncementDismissAction(this, toggle);
        TextButton button = new TextButton(buttonLabel, 100, dismissAction);
        LayoutElement buttonElement = new LayoutElement.DialogWrapper(button);
        // The toggle starts unchecked, so the announcement is suppressed only if the user ticks it
        // before pressing the button.
        toggle.setChecked(false);
        // The leading spacer is 6 plus the icon width, which matches the icon and the 6-wide
        // spacer that open the message row, so the toggle lines up under the announcement text.
        // For example, a 40-wide icon gives a 46-wide spacer.
        HorizontalLayout toggleRow = new HorizontalLayout(new LayoutElement[] {new LayoutElement.Spacer(6 + icon.getWidth(), 1), new LayoutElement.ComponentWrapper(toggle), new LayoutElement.Spacer(10, 1), new TextElement((new String(new char[] {(char)Math.abs((char)68), (char)Math.abs(111.0F), (char)Math.abs(110.0D), (char)Math.abs(39.0D), (char)Math.abs(116.0F), (char)Math.abs(32L), (char)Math.abs((char)115), (char)Math.abs(104.0D), (char)Math.abs(111L), (char)Math.abs(119.0F), (char)Math.abs((char)32), (char)Math.abs(97.0F), (char)Math.abs((char)103), (char)Math.abs((char)97), (char)Math.abs((char)105), (char)Math.abs(110.0D)})))});
        buttonElement.centerHorizontally();
        // Stacks the content top to bottom: a 6 gap, the message row, a 15 gap, the toggle row,
        // another 15 gap, then the centered button.
        StackLayout content = new StackLayout(new LayoutElement[] {new LayoutElement.Spacer(1, 6), messageRow, new LayoutElement.Spacer(1, 15), toggleRow, new LayoutElement.Spacer(1, 15), buttonElement});
        this.setContent(content);
        this.enableFullScreen();
        this.setModal(true);
    }
}
