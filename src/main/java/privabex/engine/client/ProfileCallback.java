/*
 * Receives a possibly null Profile, builds a ConfigurationGetRequest for the fixed configuration
 * id, and sends it through the shared dispatcher with a ConfigurationLoadCallback that holds this
 * callback, the request and the profile.
 */
package privabex.engine.client;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestDispatcher;
import privabex.engine.client.util.CallbackParam;

class ProfileCallback
    implements CallbackParam<Profile>
{

    final PrivabexEngineCoreLoader loader;

    ProfileCallback(PrivabexEngineCoreLoader coreLoader)
    {
        loader = coreLoader;
    }

    @Override
    public void perform(Profile profile)
    {
        ConfigurationGetRequest request;
        request = new ConfigurationGetRequest(GameConstants.CONFIGURATION_ID, profile);
        // For a null profile the request goes out without the dispatcher fields, user id or
        // profile id.
        if (profile != null) {
            RequestDispatcher.populateRequest(request);
            request.setUserId(0L);
            request.setProfileId(profile.getId());
        }
        PrivabexEngineCoreLoader.getRequestDispatcher().send(request, new ConfigurationLoadCallback(this, request, true, profile));

    }
}
