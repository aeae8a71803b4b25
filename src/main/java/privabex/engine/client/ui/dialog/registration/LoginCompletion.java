/*
 * Runs once local game state has been synced after login, and sends the configuration request that
 * continues the login. It keeps the login reply, email, password and final callback so that
 * ConfigurationFetch, StartupLoad and MissionLoad can reach them later in the chain. perform
 * requires a null profile and a positive user id. Only then does it build, fill and send a
 * ConfigurationGetRequest, whose reply is handled by a new ConfigurationFetch.
 */
package privabex.engine.client.ui.dialog.registration;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

final class LoginCompletion implements CallbackParam<Profile> {
    final LoginResponse response;
    final String password;
    final String email;
    /**
     * MissionLoad runs this at the end of the chain when it is not null. completeLogin passes in
     * whatever callback its caller gave.
     */
    final Callback callback;

    LoginCompletion(LoginResponse loginResponse, String password, String email, Callback callback) {
        response = loginResponse;
        this.password = password;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void perform(Profile profile) {
        // Fails fast when a profile is already present or the login reply gave no positive user
        // id. The exception text includes whether the id was positive and the profile itself. For
        // example, user id 0 with a null profile throws, while user id 42 with a null profile goes
        // on to send the request.
        if (profile != null || response.getUserId() <= 0) {
            throw new IllegalStateException(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(115L),
                    (char) Math.abs(115), (char) (int) Math.abs(117.0), (char) Math.abs(109),
                    (char) (int) Math.abs(105.0), 'n', (char) Math.abs(103), (char) (int) Math.abs(32L), 'p',
                    (char) (int) Math.abs(108.0), (char) Math.abs(97), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0), ' ', 'i', 's',
                    (char) (int) Math.abs(32.0), (char) Math.abs(108), 'o', 'g', (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(101L), (char) Math.abs(100), (char) (int) Math.abs(32.0), 'i', 'n', ' ',
                    (char) (int) Math.abs(40.0)})
                                            + (response.getUserId() > 0) + new String(new char[]{(char) (int) Math.abs(41.0), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0), 'd', (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(97.0F), (char) Math.abs(110), (char) (int) Math.abs(121.0), ' ', 'l',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0F),
                    (char) Math.abs(108), (char) Math.abs(32), 's', 't', (char) (int) Math.abs(97L),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L), ' ', (char) Math.abs(104),
                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'b',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(101L), (char) (int) Math.abs(110.0), ' ',
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(121L), (char) Math.abs(110),
                    (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                    (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L),
                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0), 'r', (char) Math.abs(118),
                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) Math.abs(40)})
                                            + profile + new String(new char[]{(char) (int) Math.abs(41.0F)}));
        }

        // The request starts from GameConstants.DEFAULT_ID and null. populateRequest runs first,
        // and then the user id from the login reply and the typed password are set on the request.
        ConfigurationGetRequest configurationGet = new ConfigurationGetRequest(GameConstants.DEFAULT_ID, null);
        RequestDispatcher.populateRequest(configurationGet);
        configurationGet.setUserId(response.getUserId());
        configurationGet.setUserpassword(password);
        // The handler gets this object, so the email and password typed at login travel on to
        // onLogin, and the final callback reaches MissionLoad.
        PrivabexEngineCoreLoader.getPlatform().getNetworkManager().send(configurationGet, new ConfigurationFetch(LoginCompletion.this, configurationGet));
    }
}
