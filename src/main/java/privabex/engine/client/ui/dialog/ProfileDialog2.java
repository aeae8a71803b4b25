/*
 * Popup with a fixed title that wraps a ProfileDialog and a single button below it. The inner
 * dialog's ready callback is forwarded with this popup instead, so callers receive the outer
 * window. The button closes the popup through WindowManager and then runs onDone.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

public class ProfileDialog2 extends PopupDialog {
    /**
     * Leaves title and content unset; the other constructor builds the whole popup.
     */
    @Deprecated
    public ProfileDialog2() {
    }

    public ProfileDialog2(final Profile profile, final MapInstanceAbstract mapInstance, final Callback onDone, final CallbackParam<ProfileDialog2> callback) {
        super(new String(new char[]{'P', 'l', (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                (char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(80L),
                (char) (int) Math.abs(114L), 'o', (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(108.0F),
                (char) Math.abs(101)}));
        enableFullScreen();
        LayoutElement.LayoutContainer panel = new StackLayout();
        setContent(panel);
        // callback is invoked without a null check when the inner dialog reports ready, so it must
        // be non-null.
        ProfileDialog dialog = new ProfileDialog(profile, mapInstance, new CallbackParam<ProfileDialog>() {
            @Override
            public void perform(ProfileDialog value) {
                callback.perform(ProfileDialog2.this);
            }
        });
        panel.add(dialog);
        panel.add(new LayoutElement.Spacer(-1, 10));
        LayoutElement.DialogWrapper wrapper = new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(83L),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), 't'}), 100, new Callback() {
            @Override
            public void perform() {
                // Closed before onDone runs, so onDone may open another window without this one
                // still showing.
                WindowManager.getInstance().close(ProfileDialog2.this);
                onDone.perform();
            }
        }));
        wrapper.setHAlign(110);
        panel.add(wrapper);
    }
}
