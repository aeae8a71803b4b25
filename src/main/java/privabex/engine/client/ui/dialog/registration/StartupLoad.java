package privabex.engine.client.ui.dialog.registration;

import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.util.Callback;

/**
 * Runs after PrivabexEngineCoreLoader.login. It keeps the configuration response for its
 * force-applied results, and reaches the login callback through configurationFetch.
 */
class StartupLoad implements Callback {
    final ConfigurationFetch configurationFetch;
    final ConfigurationGetResponse response;

    StartupLoad(ConfigurationFetch configurationFetch, ConfigurationGetResponse response) {
        this.configurationFetch = configurationFetch;
        this.response = response;
    }

    /**
     * The timed dialog is given MissionLoad as its next step.
     */
    @Override
    public void perform() {
        // Game state synced, show the success dialog
        new TimedDialog(new String(new char[]{'L', 'o', (char) (int) Math.abs(103L), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(110L), (char) (int) Math.abs(32L), 's', (char) (int) Math.abs(117L),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0), 's',
                (char) (int) Math.abs(102.0), (char) Math.abs(117), (char) (int) Math.abs(108L), (char) Math.abs(33)}),
                        true,
                        new MissionLoad(this)).addToScreen();
    }
}
