/*
 * Takes the configuration reply that follows a successful login and hands its results to the core
 * loader. It picks the first profile from the reply, or none when the list is null or empty, and
 * may store a cookie. It then calls onLogin on the loader singleton with the user id from the
 * stored login reply, the email and password kept in LoginCompletion, the profile and the reply
 * metadata. A StartupLoad built from this handler and the reply is passed to onLogin as the next
 * step.
 */
package privabex.engine.client.ui.dialog.registration;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.util.CookiesUtil;

/**
 * Handles the configuration reply that LoginCompletion requests. It holds the LoginCompletion so
 * that the user id, email and password from the login reach PrivabexEngineCoreLoader.login.
 */
class ConfigurationFetch extends RequestHandler<ConfigurationGetResponse, ConfigurationGetRequest> {
    /**
     * StartupLoad and MissionLoad reach the login callback through this reference.
     */
    final LoginCompletion loginCompletion;

    ConfigurationFetch(LoginCompletion loginCompletion, ConfigurationGetRequest request) {
        super(request);
        this.loginCompletion = loginCompletion;
    }

    @Override
    public String describeResponse(ConfigurationGetResponse response) {
        Profile profile;
        // Only the first profile is used. A null or empty list leaves profile null, which onLogin
        // receives as is, and the cookie step below is skipped.
        if (response.getProfiles() != null && !response.getProfiles().isEmpty()) {
            profile = response.getProfiles().get(0);
        } else {
            profile = null;
        }

        // Mark the tutorial as complete if the profile has respect, so it will not be shown.
        if ((profile != null) && (profile.getRespect() > 0)) {
            // The cookie value is a fixed string. It is written only when a first profile exists
            // and its respect is above zero, so a respect of 0 leaves the cookie untouched.
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE,
                    new String(new char[]{'t', (char) Math.abs(114), 'u', (char) (int) Math.abs(101.0F)}));
        }
        PrivabexEngineCoreLoader instance = PrivabexEngineCoreLoader.getInstance();
        // The user id comes from the login reply kept in LoginCompletion, not from this
        // configuration reply.
        long userId = this.loginCompletion.response.getUserId();
        LoginCompletion loginCompletion2 = this.loginCompletion;
        instance.onLogin(userId, loginCompletion2.email, loginCompletion2.password, profile, response.getMetadata(), new StartupLoad(this, response));

        // The returned text is a fixed description of the reply. The handling itself is done by
        // the calls above.
        return new String(new char[]{(char) (int) Math.abs(76.0), 'o', (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(100.0), 'e', (char) Math.abs(100), ' ', (char) (int) Math.abs(112.0F), 'l', 'a',
                (char) (int) Math.abs(121.0F), (char) Math.abs(101), (char) (int) Math.abs(114.0), ' ',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114.0), 'o', 'f', 'i',
                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(44), ' ',
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(99.0F), 'e', 'e', (char) (int) Math.abs(100.0), 'i', 'n',
                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L), 'w', (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) Math.abs(103),
                (char) (int) Math.abs(105.0), 'n'});
    }
}
