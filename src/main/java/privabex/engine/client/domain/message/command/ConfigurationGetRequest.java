/*
 * Configuration request carrying a default map name and a Profile named unregisteredLocalState;
 * the no-argument constructor leaves both null, and nothing in the class reads them.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;

import privabex.engine.client.domain.entity.Profile;

public class ConfigurationGetRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private String defaultMapName;

	private Profile unregisteredLocalState;

	public ConfigurationGetRequest() {
	}

	public ConfigurationGetRequest(String defaultMapName, Profile unregisteredLocalState) {
		this.defaultMapName = defaultMapName;
		this.unregisteredLocalState = unregisteredLocalState;
	}

}
