/*
 * Configuration reply bundling map metadata, all-time and recent high score lists, profiles, a
 * login failure flag, shop items, messages and force-applied results. The full constructor stores
 * each argument as given, with no copying or null checks, and each getter returns that same
 * reference.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.Message;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ShopItems;
import privabex.engine.client.domain.map.MapMetadata;

public class ConfigurationGetResponse extends Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private MapMetadata metadata;

	private HighscoreList highscoresAllTime;
	private HighscoreList highscoresRecent;

	private List<Profile> profiles;

	/**
	 * A primitive, so a response built with the no-argument constructor reports false here while
	 * every object field is null.
	 */
	private boolean loginFailed;

	private ShopItems shopItems;

	private List<Message> messages;

	private ForceAppliedResults forceAppliedResults;

	public ConfigurationGetResponse() {
	}

	/**
	 * Arguments follow field order; swapping highscoresAllTime and highscoresRecent still
	 * compiles, since both are HighscoreList.
	 */
	public ConfigurationGetResponse(MapMetadata metadata, HighscoreList highscoresAllTime,
			HighscoreList highscoresRecent, List<Profile> profiles, boolean loginFailed, ShopItems shopItems,
			List<Message> messages, ForceAppliedResults forceAppliedResults) {
		this.metadata = metadata;
		this.highscoresAllTime = highscoresAllTime;
		this.highscoresRecent = highscoresRecent;
		this.profiles = profiles;
		this.loginFailed = loginFailed;
		this.shopItems = shopItems;
		this.messages = messages;
		this.forceAppliedResults = forceAppliedResults;
	}

	public ForceAppliedResults getForceAppliedResults() {
		return forceAppliedResults;
	}

	public HighscoreList getHighscoresAllTime() {
		return highscoresAllTime;
	}

	public HighscoreList getHighscoresRecent() {
		return highscoresRecent;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public MapMetadata getMetadata() {
		return metadata;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public ShopItems getShopItems() {
		return shopItems;
	}

	public boolean isLoginFailed() {
		return loginFailed;
	}

}
