/*
 * Shows a non-blocking, full-screen framed window offering a deal from the linked profile, with an
 * icon, a line of text and two buttons. The constructor only installs an empty horizontal layout.
 * The children are built in a task queued on PrivabexEngineCoreLoader, so they appear when that
 * task runs rather than when the constructor returns. Each button runs the caller's callback first
 * and then closes this window through WindowManager, so the callbacks run while the panel is still
 * open.
 */
package privabex.engine.client.ui.dialog.mission.choice;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

public class ActionPanel extends FramedWindow {

     public ActionPanel(final TextElement.TextProfileLink profileLink, final Callback accept, final Callback decline) {
         // No container is given to the superclass; setLayout below supplies the layout.
         super((LayoutContainer) null);
         enableFullScreen();
         setBlocking(false);
         final HorizontalLayout layout = new HorizontalLayout();
         setLayout(layout);
         // Icon, offer text and Accept/Decline buttons; each button closes the panel.
         PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback() {
             @Override
             public void perform() {
                 // The fixed 82 by 71 holder keeps the icon's slot in the row. The image is added
                 // to it only when loadImageByPath calls back.
                 final HorizontalLayout iconHolder = new HorizontalLayout(new Size(82, 71));
                 layout.add(iconHolder);
                 // A 15-wide spacer separates the icon from the text column.
                 layout.add(new LayoutElement.Spacer(15, 1));
                 MenuDialogs.loadImageByPath(MissionDefinition.DEAL.getResourcePath(), null, new CallbackParam<ICanvas>() {
                     @Override
                     public void perform(ICanvas param) {
                         iconHolder.add(new LayoutElement.CanvasElement(param));
                     }
                 });
                 // The text is stacked above the button row, with a 15-high spacer between them.
                 LayoutContainer layout2 = new StackLayout();
                 layout.add(layout2);

                 // Joins the profile link with a fixed suffix sentence into one text element.
                 layout2.add(new TextElement(profileLink, TextElement.component(new String ( new char[] {' ', 'w', 'a', 'n', 't', 's', 
' ', 't', 'o', ' ', 'd', 'o', ' ', 'a', ' ', 'd'
, 'e', 'a', 'l', '.'}))));
                 layout2.add(new LayoutElement.Spacer(1, 15));
                 LayoutContainer buttons = new HorizontalLayout();
                 // Each button is 100 wide, and a 20-wide spacer sits between the two.
                 buttons.add(new LayoutElement.DialogWrapper(new TextButton(new String ( new char[] {'A', 'c', 'c', 'e', 'p', 't'}), 100, new Callback() {
                    @Override
                    public void perform() {
                        // The caller's callback runs before the close, so if accept throws, the
                        // panel is not closed.
                        accept.perform();
                        WindowManager.getInstance().close(ActionPanel.this);
                    }
                 })));
                 buttons.add(new LayoutElement.Spacer(20, 1));
                 buttons.add(new LayoutElement.DialogWrapper(new TextButton(new String ( new char[] {'D', 'e', 'c', 'l', 'i', 'n', 'e'}), 100, new Callback() {
                    @Override
                    public void perform() {
                        decline.perform();
                        WindowManager.getInstance().close(ActionPanel.this);
                    }
                 })));
                 layout2.add(buttons);
             }
         });
    }
}
