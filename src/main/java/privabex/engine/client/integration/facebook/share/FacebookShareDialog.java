/*
 * Builds a framed window that asks the player to share a message, and pauses the map while the
 * window is shown. The constructor stacks its content top to bottom: an icon beside the prompt's
 * message, a centred caption, a row of text and image around a reward amount, and two buttons. The
 * first button hands the dialog, prompt and player to ShareAcceptedAction, which later closes this
 * window through that reference; the second button logs a rejection and closes the window itself.
 * onShow and onHide bracket the window's visibility and share the loggedIn field to decide whether
 * to lift the pause.
 */
package privabex.engine.client.integration.facebook.share;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;

public class FacebookShareDialog extends FramedWindow {

    /**
     * Set in onShow to whether the game was already suspended before this window appeared; onHide
     * reads it so that it only lifts a pause this window applied. It stays false until onShow
     * runs, so onHide without a prior onShow still unpauses.
     */
    private boolean loggedIn;

    public FacebookShareDialog(FacebookPromptMessage prompt, HumanPlayer player) {
        // No layout exists yet at this point, so null is passed, and the finished stack is
        // installed by setLayout at the end of the constructor.
        super((LayoutElement.LayoutContainer)null);

        // Children appear top to bottom in the order they are added, so the sequence of stack.add
        // calls below fixes the on-screen order of rows and spacers.
        LayoutElement.LayoutContainer stack = new StackLayout();
        {
            HorizontalLayout row = new HorizontalLayout(new LayoutElement[0]);
            row.centerHorizontally();
            {
                ImageManager imageManager = MapScreen.getImageManager();
                // The icon is looked up by a path string through the map screen's shared image
                // manager and placed left of the prompt text.
                row.add(imageManager.loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F), 'x',
                        '/', (char) (int) Math.abs(102.0), (char) (int) Math.abs(98.0), (char) Math.abs(47), 'f', 'b', '_',
                        (char) (int) Math.abs(108.0), 'o', 'g', (char) Math.abs(111), (char) (int) Math.abs(95L), '3', '5', '.',
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F), 'g'})));
            }

            // A 15 by 1 spacer acts as a horizontal gap between icon and text; the 1 by 20 spacers
            // further down act as vertical gaps between rows.
            row.add(new LayoutElement.Spacer(15, 1));

            // The text comes from the same prompt object that the accept action later passes to
            // the share call, so what is shown matches what is shared.
            String promptText = prompt.getMessage();
            row.add(new TextElement(promptText));
            stack.add(row);
        }

        stack.add(new LayoutElement.Spacer(1, 20));

        {
            LayoutElement captionText = new TextElement(new String(new char[]{'W', (char) (int) Math.abs(111L), 'u', (char) Math.abs(108), (char) Math.abs(100),
                    (char) (int) Math.abs(32L), 'y', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(107.0F), (char) Math.abs(101), (char) (int) Math.abs(32L), (char) Math.abs(116),
                    (char) Math.abs(111), ' ', (char) (int) Math.abs(115L), (char) Math.abs(104),
                    (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L), 'y',
                    (char) (int) Math.abs(111.0F), 'u', (char) Math.abs(114), (char) Math.abs(32), 'p', 'r',
                    (char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(115.0), '?'}));
            captionText.centerHorizontally();
            stack.add(captionText);
        }

        {
            // The three slots are filled in display order (text, image, text) and the array is
            // then handed whole to the HorizontalLayout constructor, so every slot must be set
            // before the layout is built; an unset slot would reach the layout as null.
            LayoutElement[] row2Elements = new LayoutElement[3];
            {
                LayoutElement text = new TextElement(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(114L), (char) Math.abs(105), 'n', (char) Math.abs(103), ' ',
                        (char) (int) Math.abs(101.0F), 'a', (char) Math.abs(114), (char) (int) Math.abs(110.0), 's',
                        (char) (int) Math.abs(32.0), 'a', ' '}));
                row2Elements[0] = text;
            }
            {
                ImageManager imageManager = MapScreen.getImageManager();
                row2Elements[1] = imageManager.loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0), 'f', 'x', (char) (int) Math.abs(47L),
                        'r', (char) (int) Math.abs(101.0F), 's', (char) Math.abs(112), 'e', (char) (int) Math.abs(99.0F),
                        (char) Math.abs(116), '_', '2', (char) Math.abs(53), '.', 'p', (char) Math.abs(110), 'g'}));
            }
            {
                // The caption starts with the literal 10, the same amount that ShareSuccessAction
                // adds to the player's points and shows in its floating bonus icon.
                row2Elements[2] = new TextElement("10" + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 's', 'p',
                        'e', (char) Math.abs(99), (char) (int) Math.abs(116L), (char) Math.abs(32), (char) (int) Math.abs(98.0),
                        (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0), 's',
                        (char) (int) Math.abs(46.0)}));
            }
            LayoutElement row2 = new HorizontalLayout(row2Elements);
            row2.centerHorizontally();
            stack.add(row2);
        }

        stack.add(new LayoutElement.Spacer(1, 20));

        {
            HorizontalLayout row3 = new HorizontalLayout(new LayoutElement[0]);
            row3.centerHorizontally();
            {
                String shareLabel = new String(new char[]{'S', 'h', 'a', (char) Math.abs(114), (char) (int) Math.abs(101.0)});
                // The accept callback gets this window so that ShareSuccessAction can remove it
                // after a share; pressing the button does not close the window by itself.
                Callback shareAccepted = new ShareAcceptedAction(this, prompt, player);
                TextButton shareButton = new TextButton(shareLabel, 100, shareAccepted);
                row3.add(new LayoutElement.DialogWrapper(shareButton));
            }
            row3.add(new LayoutElement.Spacer(10, 1));
            {
                String cancelLabel = new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97L), (char) (int) Math.abs(110L),
                        (char) (int) Math.abs(99.0), 'e', (char) Math.abs(108)});
                // Declining only logs the rejection statistic and closes the window; no share or
                // login is attempted on this path.
                Callback cancelCallback = new Callback() {
                    @Override
                    public void perform() {
                        Stats.logResource(Stats.StatsResource.FACEBOOK_SHARE_REJECTED);
                        removeFromScreen();
                    }
                };

                TextButton cancelButton = new TextButton(cancelLabel, 100, cancelCallback);
                row3.add(new LayoutElement.DialogWrapper(cancelButton));
            }
            stack.add(row3);
        }
        // Installing the layout last gives the window the fully populated stack.
        setLayout(stack);
    }

    @Override
    public void onHide() {
        // Lifts the pause only when onShow found the game not yet suspended and therefore applied
        // the pause itself; if it was already suspended, that earlier pause is left in place.
        if(!loggedIn) MapScreen.getInstance().applyPause(false,true);
    }

    @Override
    public void onShow() {
        // The state is read before the pause is applied, so it reflects what was in effect before
        // this window appeared rather than the pause this window adds.
        loggedIn = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
        if(!loggedIn) MapScreen.getInstance().applyPause(true,true);
    }
}
