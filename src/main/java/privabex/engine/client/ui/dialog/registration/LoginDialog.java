/*
 * Builds and runs the login popup: an email field, a password field, login and cancel buttons, a
 * link that swaps to the registration dialog and a link that asks for password recovery. Pressing
 * login, or calling apply, checks both fields, normalizes the email in place and dispatches a
 * LoginRequest. A successful reply starts completeLogin, which syncs local game state and begins
 * the LoginCompletion, ConfigurationFetch, StartupLoad, MissionLoad chain. The dialog holds a
 * DialogManager lock from the successful reply until that chain runs the final callback, which
 * releases the lock and removes the dialog. Messages to the user in this dialog are passed to
 * openLink on the game engine.
 */
package privabex.engine.client.ui.dialog.registration;

import java.util.Locale;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.domain.message.command.PasswordRecoverRequest;
import privabex.engine.client.domain.message.command.PasswordRecoverResponse;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

/**
 * Sign-in dialog, with the option to cancel.
 */
public class LoginDialog extends PopupDialog implements Widget.ActionCallback, Widget.StateCallback {

    /**
     * Root layout, built once in the constructor, set as content and returned by getLayout.
     */
    private StackLayout layout;
    /**
     * Read by the login and recovery actions. getNormalizedEmail may rewrite its value.
     */
    private TextInputBase emailField;
    private TextInputBase passwordField;

    /**
     * Kept as fields so that apply and execute run the same actions as the login and cancel
     * buttons.
     */
    private Callback loginAction;
    private Callback cancelAction;

    /**
     * UI for logging in.
     */
    public LoginDialog() {
        // The title is a fixed string passed to PopupDialog.
        super(new String(new char[]{(char) Math.abs(76), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103L),
                'i', 'n'}));

        enableFullScreen();

        layout = new StackLayout();
        layout.add(new LayoutElement.Spacer(1, 15));

        // Each form row is a horizontal container: a label box 140 wide, a spacer 10 wide and a
        // 210 by 30 box holding the input. Because both rows use these sizes, the two rows line
        // up.
        LayoutElement.LayoutContainer emailContainer = new HorizontalLayout();
        layout.add(emailContainer);
        HorizontalLayout emailLabelBox = new HorizontalLayout(new Size(140, 1),
                new TextElement(new String(new char[]{(char) (int) Math.abs(69.0), (char) (int) Math.abs(109.0F), 'a',
                (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(32), 'a', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(100.0F), (char) Math.abs(114), (char) (int) Math.abs(101.0), 's', 's'})));
        emailLabelBox.setStretchHeight(10);
        emailContainer.add(emailLabelBox);
        emailContainer.add(new LayoutElement.Spacer(10, 1));

        StackLayout entryBox = new StackLayout(new Size(210, 30));
        // showDialog places the input inside entryBox and returns it. The returned field is what
        // the actions read later.
        emailField = this.showDialog(entryBox, 30);
        emailContainer.add(entryBox);

        layout.add(new LayoutElement.Spacer(1, 15));

        LayoutElement.LayoutContainer passwordContainer = new HorizontalLayout();
        layout.add(passwordContainer);

        HorizontalLayout passwordLabelBox =
            new HorizontalLayout(new Size(140, 1),
                                 new TextElement(new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(97.0F),
                (char) Math.abs(115), (char) (int) Math.abs(115.0), (char) (int) Math.abs(119.0),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0F)})));
        passwordLabelBox.setStretchHeight(10);
        passwordContainer.add(passwordLabelBox);
        passwordContainer.add(new LayoutElement.Spacer(10, 1));

        StackLayout passwordBox = new StackLayout(new Size(210, 30));
        // Unlike the email row, the password input comes from showDialogFull with an extra true
        // argument. The same 30 is passed as for the email input.
        passwordField = this.showDialogFull(passwordBox, 30, true);
        passwordContainer.add(passwordBox);


        layout.add(new LayoutElement.Spacer(1, 25));

        // Buttons.
        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setHAlign(110);

        // Shared by the Login button and apply. The checks run in order: a blank password is
        // reported first, then a blank normalized email. A request is sent only when both checks
        // pass, so each press shows at most one message.
        loginAction = new Callback() {
            /** {@inheritDoc} */
            @Override
            public void perform() {
                // Check the password and e-mail address are set:
                if (TextUtils.isBlank(passwordField.getText())) {
                    String message = new String(new char[]{(char) (int) Math.abs(80L), 'l', 'e', 'a',
                            (char) (int) Math.abs(115L), 'e', ' ', 'e', (char) Math.abs(110),
                            (char) (int) Math.abs(116L), 'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(121.0F), 'o', (char) (int) Math.abs(117.0F), (char) Math.abs(114),
                            (char) (int) Math.abs(32.0F), 'p', 'a', (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(115.0F), (char) Math.abs(119), (char) Math.abs(111),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(46.0F)});
                    MapScreen.getGameEngine().openLink(message);
                } else if (TextUtils.isBlank(getNormalizedEmail())) {
                    String message = new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(108.0), 'e',
                            (char) Math.abs(97), (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                            (char) (int) Math.abs(32.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), 't',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) Math.abs(97),
                            (char) (int) Math.abs(105.0F), 'l', (char) Math.abs(45), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(100.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(114L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(46.0F)});
                    MapScreen.getGameEngine().openLink(message);
                } else {
                    // emailField.getText() already holds the normalized form at this point. The
                    // password is sent as typed, without trimming.
                    final LoginRequest loginRequest = new LoginRequest(emailField.getText(), passwordField.getText());
                    MapScreen.getConnection().dispatch(loginRequest, new RequestHandler<LoginResponse, LoginRequest>(loginRequest) {

                        /** {@inheritDoc} */
                        @Override
                        public String describeResponse(final LoginResponse response) {
                            // A failed reply logs LOGIN_FAILED and leaves the dialog open so the
                            // user can correct the fields.
                            if (!response.isSuccess()) {
                                Stats.logResource(Stats.StatsResource.LOGIN_FAILED);
                                MapScreen.getGameEngine()
                                    .openLink("Login failed, please check that the email-address and password are correct.\n\nIf you have not registered an account please do that first.");
                            } else {
                                // Login successful:
                                DialogManager.getInstance().acquire();
                                // Email and password are read again from the fields after the
                                // reply arrives, not taken from loginRequest.
                                LoginDialog.completeLogin(response, emailField.getText(), passwordField.getText(), new Callback() {
                                    /** {@inheritDoc} */
                                    @Override
                                    public void perform() {
                                        DialogManager.getInstance().release();
                                        removeFromScreen();
                                    }
                                });
                            }
                            // The returned text describes the reply and includes its success flag.
                            return new String(new char[]{(char) (int) Math.abs(76.0), (char) (int) Math.abs(111.0),
                                (char) (int) Math.abs(103L), (char) Math.abs(105), (char) (int) Math.abs(110.0F), ' ',
                                'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F), 'u',
                                (char) (int) Math.abs(101.0F), 's', (char) Math.abs(116), ' ', 'r',
                                (char) (int) Math.abs(101L), 't', (char) Math.abs(117), (char) (int) Math.abs(114.0F),
                                'n', 'e', (char) (int) Math.abs(100L), (char) (int) Math.abs(44.0F),
                                (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0F), 'e', 's', 's',
                                (char) (int) Math.abs(32.0F), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0)})
                                    + response.isSuccess() + new String(new char[]{(char) Math.abs(46)});
                        }
                    }, true);
                }
            }
        };

        // Both buttons are 120 wide, with a spacer 15 wide between them.
        LayoutElement.DialogWrapper startButton =
            new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(76L),
                'o', 'g', (char) (int) Math.abs(105.0F), (char) Math.abs(110)}),
                                                           120,
                                                           loginAction));
        buttons.add(startButton);
        buttons.add(new LayoutElement.Spacer(15, 1));

        // execute also runs this, so that path closes the dialog the same way the Cancel button
        // does.
        cancelAction = new Callback() {
            /** {@inheritDoc} */
            @Override
            public void perform() {
                LoginDialog.this.removeFromScreen();
            }
        };

        TextButton cancelButton =
            new TextButton(new String(new char[]{'C',
                (char) Math.abs(97), (char) (int) Math.abs(110.0F), 'c', (char) Math.abs(101), 'l'}), 120, cancelAction);
        buttons.add(new LayoutElement.DialogWrapper(cancelButton));
        layout.add(buttons);

        // Register:
        layout.add(new LayoutElement.Spacer(1, 20));
        HorizontalLayout registerInfo= new HorizontalLayout();
        registerInfo.setHAlign(110);

        registerInfo.add(new TextElement(new String(new char[]{(char) (int) Math.abs(68.0), 'o', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(39.0F), 't', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(104.0F),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), ' ', 'a', 'n',
                (char) Math.abs(32), 'a', 'c', (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(117L), 'n', 't', '?', (char) Math.abs(32)})));
        TextElement.TextLink registerLink =
            new TextElement.TextLink(new String(new char[]{'R', (char) (int) Math.abs(101.0),
                (char) (int) Math.abs(103.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(114.0), ' ', 'n', (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(119L)}),
                                     new TextElement.ClickHandler() {
                                         /** {@inheritDoc} */
                                         @Override
                                         public void onClick(Position pos, Position tpos) {
                                             // This dialog is removed first, and then a new
                                             // RegistrationDialog is added.
                                             removeFromScreen();
                                             new RegistrationDialog().addToScreen();
                                         }
                                     });

        registerInfo.add(new TextElement(registerLink));
        layout.add(registerInfo);

        //Password forgotten
        layout.add(new LayoutElement.Spacer(1, 10));
        HorizontalLayout forgottenInfo= new HorizontalLayout();
        forgottenInfo.setHAlign(110);

        forgottenInfo.add(new TextElement(new String(new char[]{'F', (char) (int) Math.abs(111L), 'r', (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(32L),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(119.0), (char) (int) Math.abs(111L), 'r', 'd',
                (char) (int) Math.abs(63L), ' '})));
        TextElement.TextLink forgottenLink =
            new TextElement.TextLink(new String(new char[]{(char) (int) Math.abs(67.0F),
                (char) (int) Math.abs(108L), (char) Math.abs(105), (char) (int) Math.abs(99L),
                (char) (int) Math.abs(107L), (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), 'e'}),
                                     new TextElement.ClickHandler() {
     /** {@inheritDoc} */
     @Override
     public void onClick(Position pos, Position tpos) {
         // Recovery needs an email. A blank one shows a message and sends nothing.
         if (TextUtils.isBlank(getNormalizedEmail())) {
             String message = new String(new char[]{'F', (char) (int) Math.abs(105.0), 'r', 's', 't',
                            (char) Math.abs(32), (char) (int) Math.abs(101.0F), 'n', (char) (int) Math.abs(116.0F), 'e',
                            (char) (int) Math.abs(114.0), ' ', 'y', (char) (int) Math.abs(111.0F), (char) Math.abs(117),
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), 'e', 'm', 'a',
                            (char) (int) Math.abs(105L), 'l', (char) (int) Math.abs(45.0), (char) (int) Math.abs(97.0),
                            (char) Math.abs(100), (char) Math.abs(100), 'r', (char) (int) Math.abs(101.0), 's',
                            (char) (int) Math.abs(115.0F), (char) (int) Math.abs(46L)});
             MapScreen.getGameEngine().openLink(message);
         } else {
             // The attempt is logged before the request is dispatched, whatever the reply turns
             // out to be.
             Stats.logResource(Stats.StatsResource.LOGIN_PASSWORDRECOVERY);
             // getNormalizedEmail has already rewritten the field. The extra trim and English
             // lowercasing keep the sent value in that form.
             final PasswordRecoverRequest passwordRecoverRequest =
                 new PasswordRecoverRequest(getNormalizedEmail().trim().toLowerCase(Locale.ENGLISH));

             MapScreen.getConnection().dispatch(passwordRecoverRequest, new RequestHandler<PasswordRecoverResponse, PasswordRecoverRequest>(passwordRecoverRequest) {

                 /** {@inheritDoc} */
                 @Override
                 public String describeResponse(final PasswordRecoverResponse response) {
                     // When the email was sent, the success is logged and the dialog closes.
                     // Otherwise NOTFOUND is logged and the dialog stays open, with the typed
                     // email quoted in the message so the user can fix it or register.
                     if (response.isEmailSent()) {
                         Stats.logResource(Stats.StatsResource.LOGIN_PASSWORDRECOVERY_SUCCESS);
                         MapScreen.getGameEngine().openLink(new String(new char[]{(char) (int) Math.abs(89.0F), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'c', (char) Math.abs(99),
                                    (char) (int) Math.abs(111.0F), (char) Math.abs(117), (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0F), 'd',
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(97.0), (char) (int) Math.abs(105L), (char) Math.abs(108), 's',
                                    (char) Math.abs(32), 'w', (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), ' ', 's',
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0),
                                    (char) (int) Math.abs(116.0), ' ', 't', (char) Math.abs(111),
                                    (char) (int) Math.abs(32.0)}) + getNormalizedEmail());
                         removeFromScreen();
                     } else {
                         Stats.logResource(Stats.StatsResource.LOGIN_PASSWORDRECOVERY_NOTFOUND);
                         MapScreen.getGameEngine().openLink("The email address '" + getNormalizedEmail() + "' was either not found or invalid.\r\n" +
                                 "Try to fix it, or create a new account.");
                     }
                     // The returned text is a fixed description of the completed recovery request.
                     return new String(new char[]{(char) (int) Math.abs(80.0), 'a', (char) (int) Math.abs(115L),
                                (char) (int) Math.abs(115L), (char) Math.abs(119), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(114.0), 'd', ' ', (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101.0), (char) Math.abs(99), 'o', (char) (int) Math.abs(118L),
                                (char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(121L), ' ',
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0F), 'm', 'p',
                                (char) (int) Math.abs(108.0), (char) Math.abs(101), (char) Math.abs(116),
                                (char) (int) Math.abs(101.0)});
                 }
             }, true);
         }
     }
                                 });
        forgottenInfo.add(new TextElement(forgottenLink));
        layout.add(forgottenInfo);

        setContent(layout);
    }

    /**
     * Complete login.
     */
    public static void completeLogin(final LoginResponse loginResponse, final String email, final String password, final Callback callback) {
        // Logs LOGIN_COMPLETE, then asks the core loader to sync local state for the reply's user
        // id. It hands the loader a LoginCompletion that holds the reply, password, email and
        // callback. The LoginCompletion constructor takes the password before the email.
        Stats.logResource(Stats.StatsResource.LOGIN_COMPLETE);
        PrivabexEngineCoreLoader.getInstance().syncLocalGameState(loginResponse.getUserId(), new LoginCompletion(loginResponse, password, email, callback));
    }

    /**
     * Trims the input, then walks it one character at a time. Each character is lowercased with
     * Locale.ENGLISH, so the result does not depend on the default locale. Every lowercased
     * character that differs from a fixed one-character string is kept.
     */
    private String stripSpaces(String input) {
        input = input.trim();
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            final String character = input.substring(i, i + 1).toLowerCase(Locale.ENGLISH);
            if (!character.equals(new String(new char[]{(char) (int) Math.abs(32L)}))) {
                output.append(character);
            }
        }
        return output.toString();
    }

    /**
     * Returns null for a blank field. Otherwise it normalizes the text with stripSpaces and writes
     * the result back only when it differs, then returns the field's text, so callers get the
     * value the field now shows. Both the login action and the recovery link call it, and each
     * call has this side effect.
     */
    private String getNormalizedEmail() {
        if (!TextUtils.isBlank(emailField.getText())) {
            String email = emailField.getText();
            String stripped = stripSpaces(email);
            if (!email.equals(stripped)) {
                emailField.setValue(stripped);
            }
            return emailField.getText();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void onShow() {
        // Whenever the dialog is shown, focus goes to the email field with its text selected, so
        // typing replaces any earlier entry.
        emailField.focusAndSelectAll();
    }

    /** {@inheritDoc} */
    @Override
    public void apply() {
        // apply runs the same checks and request as the Login button.
        loginAction.perform();
    }

    /** {@inheritDoc} */
    @Override
    public LayoutElement.LayoutContainer getLayout() {
        return layout;
    }

    /** {@inheritDoc} */
    @Override
    public void execute() {
        // execute closes the dialog through the same action as Cancel.
        cancelAction.perform();
    }
}
