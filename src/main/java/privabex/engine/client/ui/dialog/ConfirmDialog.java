/*
 * Abstract modal that presents an offer and lets the player accept or decline it; subclasses
 * supply the reaction through onAccept and onDecline. The constructor builds a vertical stack: a
 * heading, then a body, then a row of two buttons. The body has two rows. The first shows an icon,
 * the requester as a profile link or plain message, the product sprite, the quantity and a
 * per-unit amount; the second shows units times quantity as a total. Both buttons and the Widget
 * callbacks apply and execute route into the same two stored callbacks, so responses through those
 * interfaces behave exactly like button presses.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;

public abstract class ConfirmDialog extends FramedWindow implements Widget.ActionCallback, Widget.StateCallback {

    /**
     * Left accessible to subclasses, which can alter the heading, the body or the button row after
     * the constructor has built them.
     */
    protected TextElement messageText;
    protected StackLayout bodyLayout;
    protected HorizontalLayout buttonLayout;
    /**
     * Held in fields so that apply and execute can run the same callbacks as the buttons.
     */
    private Callback confirmAction;
    private Callback cancelAction;

    /**
     * targetInfo chooses the first text. When it is null, msg is shown in the highlight colour.
     * Otherwise a profile link to the target takes its place and msg is not used. productType must
     * be non-null because its sprite path is read, while pluralify may be null.
     */
    public ConfirmDialog(TargetInfo targetInfo, String msg, ProductType productType, int quantity, int units, String pluralify) {
        super(null, (short) 50, (short) 50);

        LayoutElement.LayoutContainer layout = new StackLayout();

        messageText = new TextElement(new String(new char[]{(char) (int) Math.abs(66L), (char) (int) Math.abs(85L), (char) Math.abs(89), (char) (int) Math.abs(32f), (char) Math.abs(82), (char) (int) Math.abs(69L), (char) Math.abs(81), (char) (int) Math.abs(85L), (char) (int) Math.abs(69f), 'S', 'T'}));
        messageText.setHAlign(110);
        layout.add(messageText);

        layout.add(new LayoutElement.Spacer(1, 10));

        bodyLayout = new StackLayout();
        bodyLayout.setHAlign(110);
        layout.add(bodyLayout);
        // Any RuntimeException while the offer row is built, such as the NullPointerException from
        // a null productType, is rethrown wrapped with a message and keeps the original as its
        // cause.
        try {

            HorizontalLayout internalLayout = new HorizontalLayout(new LayoutElement[0]);
            internalLayout.setHAlign(110);
            bodyLayout.add(internalLayout);

            // This spacer and the later ones are added to the outer layout, not to the body. So
            // between the body and the buttons there are spacers 10, 5 and 10 high, 25 in all.
            layout.add(new LayoutElement.Spacer(1, 10));

            internalLayout.addAll(new LayoutElement[]{
                    MapScreen.getGameEngine().getImageManager().loadLayoutImage(new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), 'x', '/', (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110L), 'u', (char) Math.abs(115), (char) (int) Math.abs(47f), (char) (int) Math.abs(104L), (char) (int) Math.abs(105L), (char) Math.abs(103), 'h', (char) (int) Math.abs(115f), (char) Math.abs(99), 'o', (char) (int) Math.abs(114f), (char) (int) Math.abs(101d), (char) (int) Math.abs(95L), (char) (int) Math.abs(97d), (char) (int) Math.abs(118f), (char) Math.abs(97), 't', (char) (int) Math.abs(97f), (char) Math.abs(114), (char) (int) Math.abs(95L), (char) (int) Math.abs(115L), (char) (int) Math.abs(105f), 'l', (char) Math.abs(104), (char) (int) Math.abs(111d), (char) Math.abs(117), (char) (int) Math.abs(101L), (char) Math.abs(116), 't', 'e', '.', (char) Math.abs(112), (char) Math.abs(110), (char) (int) Math.abs(103L)})), new LayoutElement.Spacer(10, 1), targetInfo == null
                            ? new TextElement(msg, new String(new char[]{'#', 'C', (char) (int) Math.abs(67L), (char) (int) Math.abs(67f), (char) (int) Math.abs(67L), (char) (int) Math.abs(67d), (char) (int) Math.abs(65f)}))
                            : new TextElement(new TextElement.TextElementComponent[]{new TextElement.TextProfileLink(targetInfo)}), new TextElement(new String(new char[]{' ', (char) Math.abs(105), (char) (int) Math.abs(115f), (char) (int) Math.abs(32f), (char) (int) Math.abs(97f), (char) (int) Math.abs(115f), (char) (int) Math.abs(107L), (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103d), (char) (int) Math.abs(32f), (char) (int) Math.abs(116d), 'o', ' ', (char) Math.abs(98), 'u', (char) Math.abs(121), (char) (int) Math.abs(32f)}))
            });
            internalLayout.addAll(new LayoutElement[]{
                    MapScreen.getGameEngine().getImageManager().loadLayoutImage(new String(new char[]{(char) Math.abs(47), 'g', (char) Math.abs(102), (char) Math.abs(120), (char) (int) Math.abs(47d), (char) (int) Math.abs(100d), 'i', (char) Math.abs(97), 'l', 'o', 'g', (char) (int) Math.abs(47d), (char) (int) Math.abs(105d), 't', (char) (int) Math.abs(101L), (char) (int) Math.abs(109f), (char) (int) Math.abs(115L), (char) (int) Math.abs(47d)}) + productType.getSpritePath()), new LayoutElement.Spacer(3, 1)
            });
            // Quantity text: with quantity 3 and a non-null pluralify, the 3 is followed by a
            // three-character separator and then pluralify. With pluralify null, the text is just
            // 3.
            internalLayout.addAll(new LayoutElement[]{
                    new TextElement(new StringBuilder().append(new String(new char[0])).append(quantity).append(pluralify != null ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(120d), (char) (int) Math.abs(32d)}) + pluralify : new String(new char[0])).toString(), new String(new char[]{'#', (char) Math.abs(67), 'C', (char) Math.abs(67), (char) (int) Math.abs(67d), 'C', (char) (int) Math.abs(65L)})), new TextElement(new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(97f), 't', (char) (int) Math.abs(32L)})), new TextElement(new String(new char[]{(char) (int) Math.abs(36d)}) + units, new String(new char[]{(char) (int) Math.abs(35f), (char) (int) Math.abs(67L), 'C', (char) (int) Math.abs(67f), (char) (int) Math.abs(67f), 'C', (char) Math.abs(65)})), new TextElement(new String(new char[]{(char) (int) Math.abs(32f), '/', ' ', (char) (int) Math.abs(101f), (char) (int) Math.abs(97f), (char) (int) Math.abs(99f), 'h', (char) (int) Math.abs(33L)}))
            });
        } catch (RuntimeException e) {
            throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69d), 'r', (char) (int) Math.abs(114L), (char) (int) Math.abs(111L), (char) (int) Math.abs(114d), ' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(114d), (char) (int) Math.abs(101f), 'a', (char) (int) Math.abs(116f), (char) (int) Math.abs(105L), (char) (int) Math.abs(110f), (char) (int) Math.abs(103L), ' ', (char) (int) Math.abs(116L), 'r', 'a', 'd', (char) (int) Math.abs(101d), (char) Math.abs(32), (char) Math.abs(114), (char) Math.abs(101), (char) (int) Math.abs(113f), (char) Math.abs(117), 'e', 's', (char) (int) Math.abs(116f), (char) (int) Math.abs(32L), (char) (int) Math.abs(100d), (char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108d), 'o', 'g', (char) (int) Math.abs(58d), (char) Math.abs(32), 'A', 'd', (char) (int) Math.abs(100d), (char) Math.abs(105), (char) (int) Math.abs(110d), (char) (int) Math.abs(103f), (char) (int) Math.abs(32d), (char) Math.abs(116), (char) (int) Math.abs(101L), (char) (int) Math.abs(120d), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(110d), (char) (int) Math.abs(101f), (char) (int) Math.abs(32d), (char) (int) Math.abs(49L)}), e);
        }

        layout.add(new LayoutElement.Spacer(1, 5));

        // Second body row. It sits under the offer row because it is added to bodyLayout
        // afterwards.
        HorizontalLayout units1 = new HorizontalLayout(new LayoutElement[0]);
        units1.setHAlign(110);
        bodyLayout.add(units1);

        layout.add(new LayoutElement.Spacer(1, 10));

        // The total is units times quantity in int arithmetic, so 25 and 4 give 100. Products
        // beyond Integer.MAX_VALUE wrap around.
        units1.addAll(new LayoutElement[]{
                new TextElement(new String(new char[]{(char) Math.abs(84), 'o', (char) Math.abs(116), (char) (int) Math.abs(97d), (char) (int) Math.abs(108d), (char) (int) Math.abs(58L), (char) (int) Math.abs(32f)})),
                new TextElement(new StringBuilder().append(new String(new char[]{(char) (int) Math.abs(36L)})).append(units * quantity).toString(), new String(new char[]{(char) (int) Math.abs(35f), 'C', 'C', (char) (int) Math.abs(67d), 'C', (char) Math.abs(67), (char) (int) Math.abs(65d)}))
        });

        buttonLayout = new HorizontalLayout(new LayoutElement[0]);
        buttonLayout.setHAlign(110);

        // Accepting is only acted on once
        confirmAction = new Callback() {
            // Flag for each dialog, starting false and never reset, so every press or apply call
            // after the first is ignored.
            boolean fired;

            @Override
            public void perform() {
                if (fired) return;
                fired = true;
                onAccept();
            }
        };
        buttonLayout.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(65d), (char) (int) Math.abs(99L), 'c', (char) Math.abs(101), (char) (int) Math.abs(112f), 't'}), 100, confirmAction)));
        buttonLayout.add(new LayoutElement.Spacer(15, 1));
        // Unlike the confirm action, this has no guard, so every press or execute call reaches
        // onDecline.
        cancelAction = new Callback() {
            @Override
            public void perform() {
                onDecline();
            }
        };
        buttonLayout.add(new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(68d), 'e', (char) Math.abs(99), (char) (int) Math.abs(108L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110d), (char) (int) Math.abs(101L)}), 100, cancelAction)));

        layout.add(buttonLayout);

        layout.add(new LayoutElement.Spacer(1, 20));

        setLayout(layout);
    }

    @Override
    protected double getShadeOpacity() {
        // Replaces the base window's shade opacity with 0.8.
        return .8d;
    }

    /**
     * Runs at most once per dialog, from whichever comes first: a button press or an apply call.
     */
    protected abstract void onAccept();

    /**
     * May run several times, since the decline path has no guard.
     */
    protected abstract void onDecline();

    @Override
    public void apply() {
        // Entry point for Widget.ActionCallback. It goes through the same guarded action as the
        // button, so it cannot trigger a second accept.
        confirmAction.perform();
    }

    @Override
    public void execute() {
        // Entry point for Widget.StateCallback. It behaves exactly like pressing the decline
        // button.
        cancelAction.perform();
    }
}
