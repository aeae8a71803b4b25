/*
 * Asks the player to accept or decline a deal offered by the given buyer. The constructor installs
 * an empty horizontal layout at once; the deal icon, the message and the two buttons are added
 * only when PrivabexEngineCoreLoader runs its ready callback. Each button runs the caller's
 * callback first and then closes this dialog through DialogManager.
 */
package privabex.engine.client.ui.dialog.mission.deal;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

public class DealDialogRequestDealStart extends BaseDialog {

    public DealDialogRequestDealStart(final TextElement.TextProfileLink buyer, final VoidCallback onAccept, final VoidCallback onDecline) {
        // The cast selects the container overload of the base constructor when passing null.
        super((Element.ElementContainer)null);
        setModalWithDarkness();
        setDarkness(false);

        final HorizontalContainer content = new HorizontalContainer();
        // The layout is installed while still empty; the ready callback fills this same container
        // later.
        setElementLayout(content);

        PrivabexEngineCoreLoader.getInstance().runWhenReady(new VoidCallback() {
            public void perform() {
                final Size size = new Size(82, 71);
                // The fixed 82 by 71 holder reserves the icon's space, and the loaded canvas is
                // added into it when loadItemIcon calls back.
                final HorizontalContainer missionImageHolder = new HorizontalContainer(size);

                content.add(missionImageHolder);
                content.add(new Element.SpacerElement(15, 1));

                ItemPanel.loadItemIcon(Mission.DEAL.getItemIconSmall(), null, new CallbackParam<ICanvas>() {
                    public void perform(final ICanvas icanvas) {
                        missionImageHolder.add(new Element.CanvasElement(icanvas));
                    }
                });

                final Element.ElementContainer container = new VerticalContainer();
                content.add(container);
                // The buyer's profile link and the plain sentence share one text element, keeping
                // them on a single line.
                container.add(new TextElement(buyer, TextElement.plainText(" wants to do a deal.")));
                container.add(new Element.SpacerElement(1, 15));
                final Element.ElementContainer buttonRow = new HorizontalContainer();
                buttonRow.add(new Element.ButtonElement(new ButtonV2("Accept", 100, new VoidCallback() {
                    public void perform() {
                        // The caller's accept action runs before the dialog is closed; the decline
                        // button keeps the same order.
                        onAccept.perform();
                        DialogManager.getInstance().close(DealDialogRequestDealStart.this);
                    }
                })));
                buttonRow.add(new Element.SpacerElement(20, 1));
                buttonRow.add(new Element.ButtonElement(new ButtonV2("Decline", 100, new VoidCallback() {
                    public void perform() {
                        onDecline.perform();
                        DialogManager.getInstance().close(DealDialogRequestDealStart.this);
                    }
                })));
                container.add(buttonRow);
            }
        });

    }
}
