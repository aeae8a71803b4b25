/*
 * Takes the composed item canvas and builds the menu layout, then passes the result to the task's
 * callback. A top stack holds a row 225 wide made of the clickable canvas, a spacer and a bottom
 * stack. When the task has a menu item, the bottom stack gets the name, a price row and possibly a
 * badge row. Without an item, it gets the name, an optional amount label and a badge row. The top,
 * canvas and bottom are wrapped in a MenuContent, and task.callback receives it as the final step.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.RealCashProduct;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.TextUtils;

class MenuContentBuilder implements CallbackParam<ICanvas> {
    final ShowMenuTask task;

    MenuContentBuilder(ShowMenuTask task) {
        this.task = task;
    }

    @Override
    public void perform(final ICanvas item) {

        StackLayout top = new StackLayout();
        // Setting the stretch height to 10 lets this row grow vertically together with the bottom
        // stack added to it later.
        HorizontalLayout mainStack = new HorizontalLayout(new Size(225, 1));
        mainStack.setStretchHeight(10);
        top.add(mainStack);

        // The click handler keeps a reference to this builder, so a click on the canvas reaches
        // task.item through it.
        CanvasElement element = new CanvasElement(item, new ButtonClickHandler(this));

        mainStack.add(element);
        mainStack.add(new Spacer(5, 1));


        StackLayout bottom = new StackLayout();
        bottom.setStretchHeight(10);


        // The product name is drawn in a fixed colour string defined here, which is not the shared
        // MenuDialogs.textColor.
        TextElement nameText = new TextElement(task.product.getName(), new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(100.0), 'c',
                (char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(57.0)}));


        nameText.setFontSize(15);

        bottom.add(nameText);

        // A menu item is present only for item dialogs. Simple dialogs pass null and take the else
        // branch further down.
        if (task.item != null) {
            LayoutContainer labelLayout = new HorizontalLayout();
            int price, kiloPrice;
            String priceSg = new String(new char[0]);
            // When cost is 0 or less, the price comes from the product's type id. For example,
            // openItemDialogSimple passes cost -1, so the type id is shown. If the product is a
            // RealCashProduct and that id is 0 or less, its stack limit is used instead and a
            // fixed suffix is added after the number.
            if (task.cost <= 0) {
                price = task.product.getTypeId();
                if (task.product instanceof RealCashProduct && price <= 0) {
                    price = ((RealCashProduct) task.product).getStackLimit();
                    priceSg = new String(new char[]{(char) (int) Math.abs(32L), 'U', 'S', 'D'});
                }
                String priceText = TextUtils.formatThousands(price);
                // The tag is a fixed one-character prefix, then the formatted number, then the
                // suffix. The suffix is empty unless the stack-limit case above set it.
                String priceTag = new String(new char[]{(char) Math.abs(36)}) + priceText + priceSg;

                TextElement priceLabel = new TextElement(priceTag, MenuDialogs.textColor);
                priceLabel.setFontSize(14);
                labelLayout.add(priceLabel);
            } else {
                // A positive cost leads here. A positive kiloCost picks one coin image and the
                // shared text colour. Any other kiloCost picks a second image and a fixed colour
                // of its own.
                kiloPrice = task.kiloCost;

                String coinImg, txtColor;

                if (kiloPrice > 0) {
                    coinImg = new String(new char[]{(char) (int) Math.abs(47L), (char) Math.abs(103),
                            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0F),
                            (char) (int) Math.abs(100.0), 'i', 'a', (char) (int) Math.abs(108.0F), 'o',
                            (char) (int) Math.abs(103.0F), (char) Math.abs(47), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0F), 'p', '/', 'l',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), '-', 'g', 'r',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110L),
                            '-', (char) Math.abs(111), (char) Math.abs(110), (char) (int) Math.abs(45.0F), '1',
                            (char) Math.abs(54), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0F),
                            (char) (int) Math.abs(110.0F), 'g'});
                    txtColor = MenuDialogs.textColor;
                } else {
                    coinImg = new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102L),
                            (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), 'd',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(97.0F), 'l',
                            (char) (int) Math.abs(111L), 'g', (char) (int) Math.abs(47.0F),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0F),
                            (char) (int) Math.abs(112L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(45.0F),
                            (char) Math.abs(119), (char) (int) Math.abs(104.0F), 'i', 't', 'e', (char) Math.abs(45),
                            'o', 'f', (char) (int) Math.abs(102.0F), '-', '1', (char) (int) Math.abs(54.0),
                            (char) (int) Math.abs(46L), (char) Math.abs(112), 'n', 'g'});
                    txtColor = new String(new char[]{'#', '9', (char) (int) Math.abs(55.0), (char) (int) Math.abs(57L), '7',
                            (char) (int) Math.abs(57L), '7'});
                }
                // The coin icon sits under a spacer 3 high, which pushes it down a little relative
                // to the price text next to it.
                labelLayout.add(new StackLayout(new Spacer(1,3), new ImageButton(MapScreen.getImageManager().getReady(coinImg))));
                labelLayout.add(new Spacer(3, 1));

                // This branch formats task.cost itself, not the type id, and always appends the
                // same fixed suffix.
                String priceText = TextUtils.formatThousands(task.cost);
                String priceTag = new String(new char[]{(char) Math.abs(36)}) + priceText + new String(new char[]{' ', 'O', (char) (int) Math.abs(110L), (char) Math.abs(108),
                        (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), 'e'});
                TextElement priceLabel = new TextElement(priceTag, txtColor);
                priceLabel.setFontSize(14);
                labelLayout.add(priceLabel);
            }

            bottom.add(labelLayout);

            // A positive badge value places the item's own element in the top stack, below the
            // whole row. Without a badge, the element goes at the end of the bottom stack after a
            // spacer 10 high.
            if (task.badgeValue > 0) {
                HorizontalLayout badgeLayout = new HorizontalLayout();

                ImageButton badgeIcon = new ImageButton(MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), 'f',
                        (char) (int) Math.abs(120.0), '/', 'd', (char) (int) Math.abs(105.0),
                        (char) (int) Math.abs(97L), 'l', 'o', 'g', (char) Math.abs(47), (char) (int) Math.abs(112.0),
                        'r', (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), 'i', 'l', 'e',
                        (char) (int) Math.abs(47.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 's',
                        'p', (char) (int) Math.abs(101.0), (char) (int) Math.abs(99.0), (char) Math.abs(116),
                        (char) Math.abs(46), 'p', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)})));
                badgeLayout.add(badgeIcon);

                TextElement badgeLabel = new TextElement(new String(new char[0]) + task.badgeValue + new String(new char[]{(char) (int) Math.abs(32L), 'b', (char) (int) Math.abs(111.0), 'n', 'u',
                        's'}), MenuDialogs.textColor);
                // Item dialogs draw the badge text at size 18, while the no-item branch below uses
                // 16.
                badgeLabel.setFontSize(18);
                badgeLayout.add(badgeLabel);

                bottom.add(new Spacer(1, 5));
                bottom.add(badgeLayout);

               top.add(new Spacer(1,5));
                top.add(task.item.element);
            } else {
                bottom.add(new Spacer(1, 10));
               bottom.add(task.item.element);
            }
        } else {

            // A count of 0 or less shows no amount label. A WeaponType with a count of exactly 1
            // gets a single-space label, so the line keeps its height while showing no number.
            // Every other positive count is shown after a fixed prefix, for example 3 gives the
            // prefix followed by "3".
            if (task.count > 0) {

                TextElement availLabel;
                if (task.product instanceof WeaponType && task.count == 1) {
                    availLabel = new TextElement(new String(new char[]{(char) (int) Math.abs(32.0)}), MenuDialogs.textColor);
                } else {
                    availLabel = new TextElement(new String(new char[]{'A', (char) (int) Math.abs(109L), 'o',
                            (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 't', ':',
                            (char) (int) Math.abs(32L)}) + task.count, MenuDialogs.textColor);
                }
                availLabel.setFontSize(15);

                bottom.add(availLabel);
            }

            // The badge row is the same as in the item branch except for the font size. There is
            // also no item element to place.
            if (task.badgeValue > 0) {
                HorizontalLayout badgeLayout = new HorizontalLayout();

                ImageButton badgeIcon = new ImageButton(MapScreen.getImageManager().getReady(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103L),
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0F), '/', (char) Math.abs(100),
                        (char) Math.abs(105), (char) Math.abs(97), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(111.0), (char) (int) Math.abs(103.0F), '/', (char) (int) Math.abs(112.0F),
                        'r', (char) (int) Math.abs(111.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0F),
                        (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(47),
                        (char) Math.abs(114), 'e', (char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F), '.',
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L), 'g'})));
                badgeLayout.add(badgeIcon);

                TextElement badgeLabel = new TextElement(new String(new char[0]) + task.badgeValue + new String(new char[]{(char) (int) Math.abs(32.0F), 'b', 'o', (char) (int) Math.abs(110.0),
                        'u', 's'}), MenuDialogs.textColor);
                badgeLabel.setFontSize(16);
                badgeLayout.add(badgeLabel);
                bottom.add(new Spacer(1, 5));
                bottom.add(badgeLayout);
            }
        }


        // The bottom stack is added last, so the row reads canvas, spacer 5 wide, details.
        mainStack.add(bottom);
        // The canvas element is handed out on its own as well as inside top. This lets the
        // receiver reach the clickable part directly.
        MenuDialogs.MenuContent menu = new MenuDialogs.MenuContent(top, element, bottom);


        task.callback.perform(menu);
    }
}
