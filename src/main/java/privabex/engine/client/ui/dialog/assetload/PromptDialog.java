/*
 * Shows a dialog with a picture on the left and, on the right, a text above one button that
 * dismisses the dialog. It passes null to the TutorialDialog constructor and then installs its own
 * layout. It reports a display duration of 0 and a dismiss delay of 1, and its onShow2 hook calls
 * dismiss.
 */
package privabex.engine.client.ui.dialog.assetload;

import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

public class PromptDialog extends TutorialDialog {

    /**
     * The layout has to be built after super(null) returns, so setLayout is called here with the
     * content made from the picture and the text.
     */
    public PromptDialog(PlatformBitmap rewardPic, String text) {
        super(null);
        setLayout(buildContent(rewardPic, text));
    }

    private LayoutContainer buildContent(PlatformBitmap rewardPic, String txt) {
        // The button label is a fixed string. Pressing the button runs the callback, which calls
        // dismiss on this dialog.
        LayoutElement buttonElement = new DialogWrapper(new TextButton(new String(new char[]{(char) Math.abs(83), 't', (char) (int) Math.abs(97.0), 'r', (char) (int) Math.abs(116.0), (char) (int) Math.abs(33.0)}), 100, new Callback() {
                    @Override
                    public void perform() {
                        dismiss();
                    }
                }, -1, -1));
        buttonElement.setHAlign(110);
        // The text and the button are stacked vertically, with a spacer 20 high between them.
        StackLayout center = new StackLayout(
                new TextElement(txt),
                new Spacer(-1, 20),
                buttonElement
        );

        // The picture is vertically aligned with the value 10, as the layout code defines it, so
        // that it sits in line with the text column beside it.
        LayoutElement img = new ImageButton(rewardPic);
        img.setVAlign(10);

       // The picture comes first, then a spacer 15 wide, then the text column. The dialog is laid
       // out left to right in that order.
       return new HorizontalLayout(img, new Spacer(15, -1), center);

    }




    @Override
    public int getDisplayDuration() {
        return 0;
    }

    @Override
    public int getDismissDelay() {
        return 1;
    }

    /**
     * This hook calls dismiss as soon as it runs.
     */
    @Override
    public void onShow2() {
        dismiss();
    }
}
