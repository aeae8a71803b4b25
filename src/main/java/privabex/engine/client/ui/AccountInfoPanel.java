/*
 * Builds a small main-menu panel showing an avatar next to either login and registration links or
 * the signed-in user's name with a logout link. The constructor configures the dialog and installs
 * one vertical layout, then calls rebuild. rebuild empties that layout and refills it from the
 * loader's current user state, so it can be called again whenever that state changes. Link clicks
 * open the login or registration dialog, or start a logout whose completion callback restarts the
 * loader.
 */
package privabex.engine.client.ui;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.dialog.login.LoginDialog;
import privabex.engine.client.ui.dialog.login.RegistrationDialog;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;

public class AccountInfoPanel extends BaseDialog {

    /**
     * Created once in the constructor and reused; rebuild clears and refills this same object
     * rather than replacing it.
     */
    private VerticalContainer layout;

    public AccountInfoPanel() {
        super(null, 15, 15, 0);

        setBackgroundTransparency(0);
        setAnimatedOpen(false);
        setAnimatedClose(true);
        setInMainMenu(true);


        layout = new VerticalContainer();
        setElementLayout(layout);

        // The layout must already be installed here, because rebuild clears and fills it.
        rebuild();
    }

    public void rebuild() {
        // Clearing first means calling rebuild twice still leaves a single row rather than two.
        layout.clear();

        Element.ElementContainer hrz = new HorizontalContainer();
        // Spacers of height 10 above and below frame the single horizontal row that holds all of
        // the content.
        layout.add(new Element.SpacerElement(1, 10));
        layout.add(hrz);
        layout.add(new Element.SpacerElement(1, 10));


        hrz.add(new Element.SpacerElement(10, 1));
        hrz.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/menus/highscore_avatar_silhouette.png"));
        hrz.add(new Element.SpacerElement(10, 1));

        // not logged in: offer login / registration links
        if (PrivabexEngineCoreLoader.getInstance().getUserId() <= 0) {
            hrz.add(new TextElement(new TextElement.TextLink("Login", new TextElement.LinkClickedCallback() {
                @Override
                public void onClick(Position linkPosition, Position absolutePosition) {
                    new LoginDialog().show();
                }
            })));

            hrz.add(new TextElement(" or "));
            hrz.add(new TextElement(new TextElement.TextLink("register", new TextElement.LinkClickedCallback() {

                @Override
                public void onClick(Position linkPosition, Position absolutePosition) {
                    // The registration-started event is tracked on every click, before the dialog
                    // opens.
                    Stats.track(Stats.StatsResource.REGISTRATION_STARTED);
                    new RegistrationDialog().show();
                }
            })));
        } else {
            // Prefers the profile's display name and falls back to the username only when no
            // profile is loaded.
            String name = PrivabexEngineCoreLoader.getInstance().getProfile() != null ? PrivabexEngineCoreLoader.getInstance().getProfile().getDisplayName() : PrivabexEngineCoreLoader.getInstance().getUsername();
            hrz.add(new TextElement(name));
            hrz.add(new Element.SpacerElement(10, 1));
            hrz.add(new TextElement(new TextElement.TextLink("Logout", new TextElement.LinkClickedCallback() {
                @Override
                public void onClick(Position linkPosition, Position absolutePosition) {
                    // Logout is asynchronous, so the stats event and the restart happen only when
                    // the callback runs; the Profile passed to it is not used here.
                    PrivabexEngineCoreLoader.getInstance().logout(PrivabexEngineCoreLoader.getInstance().getUserId(), new CallbackParam<Profile>() {
                        @Override
                        public void perform(Profile profile) {
                            Stats.track(Stats.StatsResource.LOGOUT);
                            PrivabexEngineCoreLoader.getInstance().start();
                        }
                    });
                }
            })));
        }

        // This trailing spacer mirrors the 10-wide spacer before the avatar, so both ends of the
        // row get the same padding.
        hrz.add(new Element.SpacerElement(10, 1));
    }


}
