/*
 * Builds a one-row chat bar near the bottom centre of the viewport, made of a text input with a
 * grey prompt, a spacer and a compact button. The button and the focus handler both run one send
 * action. That action posts non-blank text as a speech bubble over the local player and also sends
 * it through MapScreen.sendMessage, then clears the input. The input's submit callback manages the
 * prompt placeholder. The click handler reuses that callback, and the constructor runs it once at
 * the end. The other handlers detach it while they call setValue and reattach it afterwards.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

public class ChatInputDialog extends FramedWindow {

    /**
     * Shown as the placeholder while the input is empty. The send action also rejects text equal
     * to it, so the prompt itself can never be posted as chat.
     */
    public static final String defaultPrompt = new String(new char[]{'C', (char) (int) Math.abs(108d), (char) (int) Math.abs(105L), 'c', (char) Math.abs(107), (char) (int) Math.abs(32d), 't', 'o', (char) (int) Math.abs(32d), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108d), 'k'});
    private TextInputBase chatInput;
    /**
     * Epoch milliseconds of the last run of the submit (prompt) handler. The constructor runs that
     * handler once, so this is set from construction onward.
     */
    private long lastClickTime;

    public ChatInputDialog() {
        // Both positions come from the viewport at construction time and are not updated later.
        // With a 1280-pixel viewport width the second argument is 1280 / 2 - 217 + 25 = 448. With
        // an 800-pixel height the third is 800 - 70 = 730.
        super(null, PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2 - 217 + 25, PrivabexEngineCoreLoader.getInstance().getViewportHeight() - 70, 10);

        final String prompt = defaultPrompt;

        // Shared by the button and the focus handler. Text is posted only when it is not blank and
        // differs from the prompt. Anything else shows a timed hint dialog instead.
        final Callback sendAction = new Callback() {
            @Override
            public void perform() {
                final String text = chatInput.getText();
                Log.debug(new String(new char[]{(char) (int) Math.abs(83d), 'e', (char) Math.abs(110), (char) (int) Math.abs(100L), (char) Math.abs(32), (char) (int) Math.abs(99L), (char) (int) Math.abs(108L), (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) Math.abs(101), 'd', ' ', 'i', (char) Math.abs(110), ' ', (char) Math.abs(99), 'h', 'a', (char) (int) Math.abs(116d), ' ', (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(97f), (char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(103f), (char) (int) Math.abs(44d), ' ', (char) (int) Math.abs(116f), (char) (int) Math.abs(101f), (char) (int) Math.abs(120d), (char) (int) Math.abs(116f), (char) (int) Math.abs(32d), (char) Math.abs(61), ' ', '['}) + text + new String(new char[]{(char) (int) Math.abs(93d)}));
                if (!TextUtils.isBlank(text) && !text.equals(prompt)) {
                    // Capped with the same limit of 140 that is passed when the input is attached.
                    // The one truncated string goes to both the local bubble and the outgoing
                    // message, so both show identical text.
                    final String truncated = TextUtils.truncateWithEllipsis(text, 140);
                    MapScreen.getInstance().createSpeechBubble(truncated, MapScreen.getInstance().getPlayer());
                    MapScreen.getInstance().sendMessage(new CometMessagePlayer.Speech(truncated));
                    // Counted once for each posted message and never for rejected input.
                    Stats.logResource(Stats.StatsResource.MULTIPLAYER_CHAT);
                    // On mobile, the input loses focus and the on-screen keyboard is hidden after
                    // sending. On other platforms the input stays focused and selected, ready for
                    // the next message.
                    if (privabex.engine.client.PrivabexEngineCoreLoader.isMobile()) {
                        chatInput.setValue(new String(new char[0]));
                        chatInput.defocus();
                        MapScreen.getGameEngine().hideKeyboard();
                    } else {
                        // Clear and refocus without triggering the prompt handler
                        Callback saved = chatInput.getOnSubmit();
                        chatInput.setOnSubmit(null);
                        chatInput.setValue(new String(new char[0]));
                        chatInput.focusAndSelectAll();
                        // Restored only after focusAndSelectAll, so neither the clearing setValue
                        // nor the refocus runs with the prompt handler attached.
                        chatInput.setOnSubmit(saved);
                    }
                } else {
                    new TimedDialog(new String(new char[]{'T', (char) (int) Math.abs(121f), 'p', 'e', ' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(110L), ' ', 't', (char) (int) Math.abs(104d), 'e', ' ', 't', (char) (int) Math.abs(101f), (char) (int) Math.abs(120L), (char) (int) Math.abs(116f), ' ', (char) Math.abs(98), (char) (int) Math.abs(111f), 'x', ' ', (char) (int) Math.abs(116f), (char) Math.abs(111), ' ', 't', (char) (int) Math.abs(97f), (char) (int) Math.abs(108f), 'k', (char) (int) Math.abs(46d)}), true).addToScreen();
                }
            }
        };

        StackLayout stack = new StackLayout(new Size(300, 30));

        // The input is created inside the 300 by 30 stack, which is placed later as the first
        // element of the row layout.
        chatInput = Widget.attachDialogFull(this, stack, 140, false, true);
        chatInput.setOnFocus(new Callback() {
            @Override
            public void perform() {
                Log.debug(new String(new char[]{(char) Math.abs(69), (char) (int) Math.abs(110f), 't', (char) (int) Math.abs(101d), (char) (int) Math.abs(114f), (char) (int) Math.abs(32L), (char) Math.abs(99), 'l', (char) (int) Math.abs(105L), (char) (int) Math.abs(99f), (char) Math.abs(107), (char) (int) Math.abs(101d), (char) (int) Math.abs(100L), (char) (int) Math.abs(32d), (char) (int) Math.abs(105d), 'n', (char) (int) Math.abs(32f), (char) Math.abs(99), 'h', (char) Math.abs(97), 't', (char) (int) Math.abs(32L), (char) (int) Math.abs(100L), (char) (int) Math.abs(105L), (char) (int) Math.abs(97d), (char) (int) Math.abs(108d), 'o', (char) (int) Math.abs(103f)}));
                sendAction.perform();
            }
        });

        chatInput.setOnBlur(new Callback() {
            @Override
            public void perform() {
                Log.debug(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(115f), 'c', (char) (int) Math.abs(97L), (char) (int) Math.abs(112f), 'e', ' ', 'c', (char) Math.abs(108), (char) (int) Math.abs(105L), 'c', 'k', (char) (int) Math.abs(101f), 'd', (char) (int) Math.abs(32f), 'i', (char) Math.abs(110), (char) (int) Math.abs(32d), (char) (int) Math.abs(99L), (char) (int) Math.abs(104L), (char) (int) Math.abs(97f), (char) (int) Math.abs(116d), ' ', (char) (int) Math.abs(100f), 'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(108f), (char) (int) Math.abs(111d), (char) Math.abs(103)}));

                chatInput.defocus();
            }
        });

        final String placeholder = new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(97L), 'a', 'a', (char) Math.abs(97), 'a', (char) Math.abs(97)});
        // Shows the grey prompt while the input is empty and switches to normal text colour otherwise
        chatInput.setOnSubmit(new Callback() {
            @Override
            public void perform() {
                // Recorded before anything else, so the timestamp is updated even if the rest of
                // the handler throws.
                lastClickTime = System.currentTimeMillis();
                // Detached while setValue runs so that the handler cannot re-enter itself. The
                // finally block reattaches it on every exit path, including exceptions.
                chatInput.setOnSubmit(null);
                try {
                    String s = chatInput.getText();
                    // Removes any copy of the prompt inside the text. The tests below still use
                    // the old value s. So when s equals the prompt, the input becomes empty but
                    // the colour is left unchanged.
                    if (s != null && s.contains(prompt))
                        chatInput.setValue(TextUtils.replaceAll(prompt, new String(new char[0]), s));
                    if (s != null && !s.equals(new String(new char[0]))) {
                        if (!s.equals(prompt))
                            chatInput.setFontColor(new String(new char[]{(char) (int) Math.abs(35d), '0', (char) (int) Math.abs(48d), '0', (char) (int) Math.abs(48f), (char) (int) Math.abs(48d), (char) (int) Math.abs(48d)}));
                    } else {
                        // Empty or null text is replaced by the prompt in the placeholder colour.
                        // On the initial call from the constructor the input is empty, so the
                        // prompt appears at once.
                        chatInput.setFontColor(placeholder);
                        chatInput.setValue(prompt);
                    }
                } finally {
                    chatInput.setOnSubmit(this);
                }
            }
        });
        chatInput.setOnChange(new Callback() {
            @Override
            public void perform() {
                String s = chatInput.getText();
                // Acts only when the value becomes exactly the prompt. It then empties the field
                // and restores the normal colour, detaching the submit handler around the reset as
                // the other paths do.
                if (prompt.equals(s)) {
                    Callback saved = chatInput.getOnSubmit();
                    chatInput.setOnSubmit(null);
                    chatInput.setValue(new String(new char[0]));
                    chatInput.setFontColor(new String(new char[]{(char) Math.abs(35), (char) Math.abs(48), (char) (int) Math.abs(48d), (char) (int) Math.abs(48L), (char) (int) Math.abs(48f), '0', '0'}));
                    chatInput.setOnSubmit(saved);
                }
            }
        });

        chatInput.setOnClick(new Callback() {
            @Override
            public void perform() {
                // Runs whatever submit handler is attached at that moment. Tracing a click on the
                // prompt-filled input: s equals the prompt, so the prompt is stripped and the
                // field becomes empty.
                chatInput.getOnSubmit().perform();
            }
        });

        // Apply the initial prompt to the empty input
        chatInput.getOnSubmit().perform();

        // Row layout holds the input stack, a 15 by 1 spacer, and then the compact button of width
        // 100, which runs sendAction.
        LayoutElement.LayoutContainer chatLayout = new HorizontalLayout();
        chatLayout.add(stack);
        chatLayout.add(new LayoutElement.Spacer(15, 1));
        TextButton tb = new TextButton(new String(new char[]{'T', (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), (char) (int) Math.abs(107L)}), 100, sendAction);
        tb.setCompact(true);
        chatLayout.add(new LayoutElement.DialogWrapper(tb));
        setLayout(chatLayout);
    }

    public void clearInput() {
        // Empties the field directly. Unlike the send path, it neither detaches the submit handler
        // nor changes the font colour.
        this.chatInput.setValue(new String(new char[0]));
    }

    public long getLastClickTime() {
        return lastClickTime;
    }
}
