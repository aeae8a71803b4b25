/*
 * Builds a framed window with a portrait slot on the left and text or other content beside it. It
 * can add a distance-marker block and an optional row of one or two buttons. The portrait is
 * filled in later: the constructor starts an image load with a BaseImageLoader, and that chain
 * ends in PortraitRenderer. The renderer draws into portWrapper, calls the caller's callback with
 * this dialog and, when a locatable was given, renders the marker into the dynamic stack. A null
 * Options gives no buttons and a window that closes on touch.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.sprite.WideDistanceMarker;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.TextUtils;

public class EntityDialog extends FramedWindow implements Widget.StateCallback, Widget.ActionCallback {
    /**
     * A suspendable dialog gets null options, meaning no buttons and dismiss on touch; otherwise
     * it gets DEFAULT_OPTIONS with one button. There is no warning label, no locatable, and
     * compact is false.
     */
    public EntityDialog(String portraitPath, String primaryContent, String secondaryContent, boolean suspendable, short innerWidth, final CallbackParam<EntityDialog> callback) {
        this(portraitPath, null, null, secondaryContent, suspendable ? null : DEFAULT_OPTIONS, innerWidth, false, callback,
                new HorizontalLayout(new TextElement(primaryContent)));
    }

    public EntityDialog(String portraitPath, String warningImage, DistanceMarker.Locatable locatable, String secondaryContent, Options options, short innerWidth, boolean compact, final CallbackParam<EntityDialog> callback, LayoutElement.LayoutContainer contents) {
        super(null, (short) 50, innerWidth);
        // marker and dynamic are both set or both null; the renderer relies on this when it adds
        // the marker canvas to markerHolder.
        final WideDistanceMarker marker;
        final StackLayout dynamic;
        if (locatable != null) {
            marker = new WideDistanceMarker(locatable);
            dynamic = new StackLayout();
        } else {
            marker = null;
            dynamic = null;
        }
        // Touch dismissal is on only when there are no buttons to close the window.
        setDismissOnTouch(options == null);
        final LayoutElement.LayoutContainer cont = new StackLayout();
        LayoutElement.LayoutContainer row = new HorizontalLayout();
        // 85 by 80 matches the canvas width and base height that PortraitRenderer draws into this
        // container.
        final StackLayout portWrapper = new StackLayout(new Size(85, 80));
        row.add(portWrapper);
        // With blank secondary text, contents sit beside the portrait, below the marker block when
        // there is a locatable; otherwise the secondary text is stacked above the contents.
        if (TextUtils.isBlank(secondaryContent)) {
            if (locatable == null) {
                row.add(contents);
            } else {
                // Marker canvas goes between two 5-pixel spacers, followed by the contents, offset
                // from the portrait by a 5-pixel spacer.
                final StackLayout markerBlock = new StackLayout();
                markerBlock.add(new LayoutElement.Spacer(1, 5));
                markerBlock.add(dynamic);
                markerBlock.add(new LayoutElement.Spacer(1, 5));
                markerBlock.add(contents);
                row.add(new LayoutElement.Spacer(5, 1));
                row.add(markerBlock);
            }
        } else {
            final StackLayout left = new StackLayout();
            TextElement text = new TextElement(secondaryContent, new String(new char[]{(char) (int) Math.abs(35.0F), '8', (char) Math.abs(48),
                    (char) (int) Math.abs(55.0F), 'd', (char) (int) Math.abs(54L), (char) (int) Math.abs(99.0F)}));
            left.add(text);
            left.add(contents);
            row.add(left);
        }
        cont.add(row);
        // Without Options no spacer or button row is added, so the content row is the whole
        // layout.
        if (options != null) {
            cont.add(new LayoutElement.Spacer(1, 10));
            final HorizontalLayout buttons = new HorizontalLayout();
            buttons.setHAlign(110);
            cont.add(buttons);
            if (options.hasPrimaryButton) {
                // Each button removes the window first and then runs its optional action; a null
                // action just closes.
                final TextButton primary = new TextButton(options.primaryLabel, 100, new Callback() {
                    @Override
                    public void perform() {
                        removeFromScreen();
                        if (options.primaryAction != null) {
                            options.primaryAction.perform();
                        }
                    }
                });
                LayoutElement.DialogWrapper wrapper = new LayoutElement.DialogWrapper(primary);
                wrapper.setHAlign(110);
                buttons.add(wrapper);
            }
            if (options.hasSecondaryButton) {
                // The 10-pixel gap is added only when both buttons are shown.
                if (options.hasPrimaryButton) {
                    buttons.add(new LayoutElement.Spacer(10, 1));
                }
                final TextButton secondary = new TextButton(options.secondaryLabel, 100, new Callback() {
                    @Override
                    public void perform() {
                        removeFromScreen();
                        if (options.secondaryAction != null) {
                            options.secondaryAction.perform();
                        }
                    }
                });
                LayoutElement.DialogWrapper wrapper = new LayoutElement.DialogWrapper(secondary);
                wrapper.setHAlign(110);
                buttons.add(wrapper);
            }
        }
        // The loader receives the portrait container, callback and marker pieces; the callback
        // fires only once the chain has drawn the portrait.
        MapScreen.getGameEngine().getImageManager().loadImage(portraitPath, new BaseImageLoader(this, warningImage, compact, portWrapper, callback, marker, dynamic));
        setLayout(cont);
    }

    /**
     * The anonymous Locatable reads the enemy's position on every call, so each marker render uses
     * the current coordinates. Options are null, so there are no buttons and touch dismisses.
     */
    public EntityDialog(final Enemy enemy, final CallbackParam<EntityDialog> callback, TextElement... contents) {
        this(enemy.getSpritePath(), null, new DistanceMarker.Locatable() {
            @Override
            public double getX() {
                return enemy.getPosition().getX();
            }

            @Override
            public double getY() {
                return enemy.getPosition().getY();
            }
        }, null, null, (short) 80, false, callback, new HorizontalLayout(contents));
    }

    /**
     * Both actions only close the window; no Options action runs through them.
     */
    @Override
    public void apply() {
        removeFromScreen();
    }

    @Override
    public void execute() {
        removeFromScreen();
    }

    /**
     * Each show flag is independent of its label; a button appears only when its flag is true, and
     * its action may be null.
     */
    public static class Options {
        private boolean hasPrimaryButton;
        private boolean hasSecondaryButton;
        private String primaryLabel;
        private String secondaryLabel;
        private Callback primaryAction;
        private Callback secondaryAction;

        public Options(boolean hasPrimary, boolean hasSecondary, String primary, String secondary, Callback primaryAction, Callback secondaryAction) {
            this.hasPrimaryButton = hasPrimary;
            this.hasSecondaryButton = hasSecondary;
            this.primaryLabel = primary;
            this.secondaryLabel = secondary;
            this.primaryAction = primaryAction;
            this.secondaryAction = secondaryAction;
        }
    }

    /**
     * A single primary button with a fixed label and no action, so pressing it only closes.
     * Options fields are private and set only in the constructor, so this shared instance cannot
     * be changed through this class.
     */
    public static final Options DEFAULT_OPTIONS = new Options(true, false, new String(new char[]{(char) Math.abs(79), (char) (int) Math.abs(75.0)}), null, null, null);
}
